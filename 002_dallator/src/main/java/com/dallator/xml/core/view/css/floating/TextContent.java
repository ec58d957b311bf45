package com.dallator.xml.core.view.css.floating;

import com.dallator.util.bidi.BidiBase;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Builds and caches the displayed text of inline boxes in their TextStyle.
 */
public class TextContent {

    public static final void updateText(BoxView inlineBoxView) {
        TextStyle textStyle = inlineBoxView.getTextData();
        ViewRoot viewRoot = inlineBoxView.getViewRoot();
        // The full text is rebuilt only when no raw text is cached; rebuilding also drops the
        // chunk so it is taken again from the new text.
        if (textStyle.getRawText() == null) {
            String text = generateText(inlineBoxView);
            String textWS = applyWhiteSpace(inlineBoxView, text);
            // Hyphenation data is stored from the white-space processed text before the text
            // transform and bidi shaping.
            storeHyphenatedText(inlineBoxView, text, textWS);
            textWS = textStyle.transform(textWS);
            String textFinal = applyBidi(viewRoot.getBidiProcessor(), textWS);

            textStyle.setRawText( text);
            textStyle.setText( textFinal);
            textStyle.setChunk( null);  // reset the current chunk
        }
        if (textStyle.getChunk() == null) {
            textStyle.setChunk(takeTextChunk(inlineBoxView, true));
            textStyle.setDisplayChunk( stripTrailingBreak(textStyle.getChunk(), viewRoot.isVisualiseSoftHyphen(), true));
        }

        assert textStyle.getRawText() != null;
        assert textStyle.getText() != null;
        assert textStyle.getChunk() != null;
        assert textStyle.getDisplayChunk() != null;
        assert textStyle.getHyphenationData() != null;
    }

    /**
     * Generates the text of the box, either from its formatter or from its text node.
     * @return the plain, unformatted text.
     */
    private static String generateText(BoxView inlineBoxView) {
        String textFinal = null;
        if (inlineBoxView.isContentGeneratedText()) {
            textFinal = ((GeneratedContentFormatter) inlineBoxView.getFormatter()).getGeneratedText();
        }
        else {
            TextStyle textStyle = inlineBoxView.getTextData();
            CharacterData textNode = inlineBoxView.getViewRoot().getFormatterFactory().getCharacterData((InlineBoxView)inlineBoxView);
            textStyle.setTextNode( textNode);
            // A missing text node gives empty text, so the raw text is never null.
            textFinal = (textNode != null) ? textNode.getData() : "";
        }

        return textFinal;
    }

    /** Applies the 'white-space' processing to the text. */
    private final static String applyWhiteSpace(BoxView inlineBoxView, CharSequence text) {
        Node declarationNode = inlineBoxView.getTextData().getDeclarationNode();
        InlineBoxView box = (InlineBoxView)inlineBoxView;
        if (declarationNode == null) {
            declarationNode = box.getNodeOrAnonymousNode();
        }
        short pseudoSelector = 0;
        if (box.isDOMGeneratedContent()) {
            // Before generated content uses selector -1, after content 1, other boxes 0.
            pseudoSelector = (short) ((box.isDOMBeforeGeneratedContent()) ? -1 : 1);
        }
        return box.getViewRoot().getWhiteSpaceManager().apply(declarationNode, pseudoSelector, text, box.getDisplayKind(), "-ro-display");
    }

    private static void storeHyphenatedText(BoxView inlineBoxView, String rawText, String text) {
        inlineBoxView.getTextData().getHyphenationData().store( rawText, stripTrailingBreak(text, inlineBoxView.getViewRoot().isVisualiseSoftHyphen(), true));
    }

    private static String applyBidi(BidiBase bidiProcessor, String text) {
        if (bidiProcessor != null && bidiProcessor.isReverse()) {
            text = bidiProcessor.shape(text);
        }
        return text;
    }

    /**
     * Takes the next chunk from the current text.
     */
    public final static String takeTextChunk(BoxView inlineBoxView, boolean clipToEnd) {
        TextStyle textStyle = inlineBoxView.getTextData();
        String text = textStyle.getText();
        int length = text.length(), chunkEnd;

        // The chunk is cut only when the start or end index limits the text; without clipping it
        // runs to the text end.
        if (textStyle.getStartIndex() != 0 || textStyle.getEndIndex() < length) {
            chunkEnd = clipToEnd ? Math.min(length, textStyle.getEndIndex()) : length;
            text = text.substring(Math.min(textStyle.getStartIndex(), chunkEnd), chunkEnd);
        }

        // soft hyphens before the start index are not counted
        int skipped = countSoftHyphens(inlineBoxView, textStyle.getStartIndex(), false);
        textStyle.setChunkOffset( textStyle.getStartIndex() - skipped);
        return text;
    }

    /**
     * @return The string without a trailing line break and, unless soft hyphens are
     *         kept, without soft hyphens.
     */
    public final static String stripTrailingBreak( String text, boolean keepSoftHyphen, boolean countLastLogicalChar) {
        int length = text.length();
        if (length > 0) {
            // Only one trailing newline is removed.
            if (text.charAt(length - 1) == '\n') {     // ignore line breaks
                text = text.substring(0, length - 1);
            }

            if (!keepSoftHyphen) {
                text = removeSoftHyphens(text, countLastLogicalChar);
            }
        }
        return text;
    }

    /**
     * Removes soft hyphens in the string. Unless <code>countLastLogicalChar</code> is set,
     * the last character of the string is kept even if it is a soft hyphen.
     *
     * @param text the text to strip.
     * @param countLastLogicalChar whether the last character is included.
     */
    public final static String removeSoftHyphens(String text, boolean countLastLogicalChar) {
        StringBuffer stripped;
        int start;

        // Without countLastLogicalChar the search starts at length-2, so a soft hyphen in the last
        // position stays.
        if (text.length() > 0 && (start = text.lastIndexOf('\u00ad', countLastLogicalChar ? Integer.MAX_VALUE:text.length()-2)) >= 0) {
            stripped = new StringBuffer(text);
            do {
                stripped.deleteCharAt(start);
                // Indices refer to the unmodified text; deleting from the end backwards keeps
                // earlier indices valid in the buffer.
                start = text.lastIndexOf('\u00ad', start-1);
            } while (start >= 0);
            text = stripped.toString();
        }

        return text;
    }

    /**
     * Counts the soft hyphens before the given position. If requested, also counts
     * soft hyphens directly following the position.
     *
     * @return the number of soft hyphens
     */
    public final static int countSoftHyphens(BoxView inlineBoxView, int breakIndex, boolean stepAheadByHyphen) {
        int skipCount = 0;
        // When soft hyphens are visualised they stay in the text and nothing is skipped.
        if (!inlineBoxView.getViewRoot().isVisualiseSoftHyphen()) {
            String text = inlineBoxView.getTextData().getText();
            int start = text.lastIndexOf('\u00ad', breakIndex - 1);
            while (start >= 0) {
                skipCount++;
                start = text.lastIndexOf('\u00ad', start-1);
            }

            // Only when hyphens were found before, consecutive positions from breakIndex are also
            // checked, bounded by the text length.
            if (stepAheadByHyphen && skipCount > 0 && breakIndex < text.length()) {
                int i = 0, len = text.length();
                do {
                    if (text.charAt(breakIndex + i) == '\u00ad') {
                        skipCount++;
                    }
                } while (++i < skipCount - 1 && breakIndex + i < len);
            }
        }

        return skipCount;
    }

}
