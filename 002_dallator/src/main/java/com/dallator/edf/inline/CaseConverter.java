/*
 * Maps one character of a TextSource2, picked by offset, to a replacement: lower, upper or swapped
 * case, sentence or word capitals, or a shift into the 0xF000 range. Each converter pairs
 * convertChar with isEligible, which judges a DOM node, and needsBoundaries, which reports whether
 * the result depends on text boundaries around the offset. Only the sentence and word converters
 * answer true there, and each keeps its own BreakIterator that StringUtils uses to find those
 * boundaries. Every converter except SymbolFontConverter returns false from isEligible.
 */
package com.dallator.edf.inline;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.StringUtils;
import com.dallator.util.textbreak.BreakIteratorFactory;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

interface CaseConverter
{

    boolean isEligible(TextSource2 source, Node n);


    /**
     * True when convertChar looks past the character itself to find sentence or word boundaries.
     */
    boolean needsBoundaries();


    char convertChar(TextSource2 source, int inlineOffset);


    class LowerCaseConverter implements CaseConverter
    {
        public boolean isEligible(TextSource2 source, Node n)
        {
            return false;
        }


        public boolean needsBoundaries()
        {
            return false;
        }


        public char convertChar(TextSource2 source, int inlineOffset)
        {
            return Character.toLowerCase(source.charAt(inlineOffset));
        }
    }


    class UpperCaseConverter implements CaseConverter
    {
        public boolean isEligible(TextSource2 source, Node n)
        {
            return false;
        }


        public boolean needsBoundaries()
        {
            return false;
        }


        public char convertChar(TextSource2 source, int inlineOffset)
        {
            return Character.toUpperCase(source.charAt(inlineOffset));
        }
    }


    class SwapCaseConverter implements CaseConverter
    {
        public boolean isEligible(TextSource2 source, Node n)
        {
            return false;
        }


        public boolean needsBoundaries()
        {
            return false;
        }


        public char convertChar(TextSource2 source, int inlineOffset)
        {
            char ch = source.charAt(inlineOffset);
            // Only letters typed exactly UPPERCASE_LETTER or LOWERCASE_LETTER are swapped, so 'a'
            // gives 'A' and 'B' gives 'b'; titlecase letters, digits and punctuation come back
            // unchanged.
            switch (Character.getType(ch))
			{
                case Character.UPPERCASE_LETTER:
                    ch = Character.toLowerCase(ch);
                    break;
                case Character.LOWERCASE_LETTER:
                    ch = Character.toUpperCase(ch);
                    break;
            }
            return ch;
        }
    }


    class SentenceCaseConverter implements CaseConverter
    {
        private BreakIterator boundaries = BreakIteratorFactory.getSentenceIterator();


        public boolean isEligible(TextSource2 source, Node n)
        {
            return false;
        }


        public boolean needsBoundaries()
        {
            return true;
        }


        public char convertChar(TextSource2 source, int inlineOffset)
        {
            // A character at a sentence break goes through toTitleCase and all others are lowered,
            // so "hELLO. wORLD" with breaks at 0 and 7 becomes "Hello. World".
            if (StringUtils.isBreakPoint(source, inlineOffset, boundaries))
            {
                return Character.toTitleCase(source.charAt(inlineOffset));
            }
            else
            {
                return Character.toLowerCase(source.charAt(inlineOffset));
            }
        }
    }


    class WordCaseConverter implements CaseConverter
    {
        private BreakIterator wordBoundaries = BreakIteratorFactory.getWordIterator();


        public boolean isEligible(TextSource2 source, Node n)
        {
            return false;
        }


        public boolean needsBoundaries()
        {
            return true;
        }


        public char convertChar(TextSource2 source, int inlineOffset)
        {
            if (isWordStart(source, inlineOffset))
            {
                return Character.toUpperCase(source.charAt(inlineOffset));
            }
            else
            {
                return Character.toLowerCase(source.charAt(inlineOffset));
            }
        }


        private boolean isWordStart(TextSource2 source, int inlineOffset)
        {
            // For "ab cd" with boundaries at 0, 2, 3 and 5, offset 3 goes forward to 5 and back to
            // 3, so 'c' is upper-cased; offset 4 also lands back on 3 and is lowered.
            int next = StringUtils.findNextWordBoundary(source, inlineOffset, wordBoundaries);
            int prev = StringUtils.findPreviousWordBoundary(source, next, wordBoundaries);
            return (inlineOffset == prev);
        }
    }


    class SymbolFontConverter implements CaseConverter
    {
        /**
         * Names are lower case and compared by equals with the lower-cased font-family, so
         * "Wingdings 2" matches but "Wingdings2" does not.
         */
        private static final Collection symbolFonts = createSymbolFonts();

        private XMLEditorKit editorKit;


        public SymbolFontConverter(XMLEditorKit editorKit)
        {
            this.editorKit = editorKit;
        }


        public boolean isEligible(TextSource2 source, Node n)
        {
            CSSValueImpl fontFamily = (CSSValueImpl) editorKit.getStyledDocument().getStyledElement(n)
                    .getPropertyCSSValue("font-family");
            // True unless font-family is a string naming a listed font; "Symbol" lowers to
            // "symbol", is found, and the result is false.
            return !fontFamily.isString() || !symbolFonts.contains(fontFamily.getStringValue().toLowerCase());
        }


        public boolean needsBoundaries()
        {
            return false;
        }


        public char convertChar(TextSource2 source, int inlineOffset)
        {
            char ch = source.charAt(inlineOffset);
            // Shift printable Latin-1 characters into the symbol font range.
            if (ch >= 0x20 && ch <= 0xFF)
            {
                // 'A' (0x41) becomes 0xF041 and 0xFF becomes 0xF0FF; characters below 0x20 or
                // above 0xFF are returned as they are.
                ch = (char) ((int) ch + 0xF000);
            }
            return ch;
        }


        private static Collection createSymbolFonts()
        {
            ArrayList list = new ArrayList();
            list.add("symbol");
            list.add("wingdings");
            list.add("wingdings 2");
            list.add("wingdings 3");
            list.add("webdings");
            return list;
        }
    }
}
