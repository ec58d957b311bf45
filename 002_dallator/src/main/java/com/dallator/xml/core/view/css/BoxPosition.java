/*
 * Builds the styled text of one box as a java.text AttributedString and hands it to a StyleApplier
 * for drawing. buildString lazily creates a base string from the box's text and computed style:
 * plain font attributes or small-caps font runs, then foreground colour, bidi direction and
 * shadow. getDerivedString makes one cached copy of that base string, and addAttributeRange writes
 * only onto the copy. setText drops the base string and clearDerivedString drops the copy, so the
 * next read rebuilds from the current text and style.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.decoration.DecorationSettings;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.StyleApplier;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

public final class BoxPosition {
    /**
     * A negative BIDI_EMBEDDING value is read by java.awt.font as an override at that level: -1
     * forces level 1 (right-to-left) and -2 forces level 2 (left-to-right).
     */
    private static final Integer EMBEDDING_RTL = new Integer(-1);

    private static final Integer EMBEDDING_LTR = new Integer(-2);

    private final BoxModel source;

    private String text;

    private AttributedString baseString;

    private AttributedString derivedString;

    public BoxPosition(BoxModel source) {
        this.source = source;
    }

    public BoxModel getSource() {
        return source;
    }

    void setText(String text) {
        this.text = text;
        // Only the base string is dropped; a derived copy made from the old text stays until
        // clearDerivedString is called.
        baseString = null;
    }

    public AttributedString getDerivedString() {
        if (derivedString == null) {
            // Copies the base string through its iterator, so attributes added to this copy never
            // reach baseString.
            derivedString = new AttributedString(buildString().getIterator());
        }
        return derivedString;
    }

    public AttributedString getCurrentString() {
        // Without a derived copy this returns the base string itself, not a copy.
        return (derivedString != null ? derivedString : buildString());
    }

    private AttributedString buildString() {
        // Built at most once per text; returns null while no text has been set.
        if (baseString == null && text != null) {
            InlineBoxView inlineVisual = source.getComputedStyle3();
            FontResolver fontResolver = inlineVisual.getFontData();
            if (fontResolver.getSmallCapsFont() == null) {
                baseString = new AttributedString(text, fontResolver.getFontAttributes());
                if (source.getFont4() != null) {
                    baseString.addAttribute(TextAttribute.FAMILY, source.getFont4().getFamily());
                    baseString.addAttribute(TextAttribute.FONT, source.getFont4());
                }
            } else {
                // Small caps: the text is upper-cased character by character, so it keeps its
                // length, and the small font goes only where upper-casing changed a character,
                // e.g. "aB" gets it on index 0 only.
                char[] upperChars = text.toCharArray();
                for (int i = 0; i < upperChars.length; i++) {
                    upperChars[i] = Character.toUpperCase(upperChars[i]);
                }
                String upperText = new String(upperChars);
                baseString = new AttributedString(upperText, fontResolver.getFontAttributes());
                // match the small caps font against the source font's family
                Font smallCaps = fontResolver.getSmallCapsFont();
                if (source.getFont4() != null) {
                    smallCaps = inlineVisual.getViewRoot().getFontMatcher().matchFont(source.getFont4().getFamily(),
                            smallCaps.getSize2D(), smallCaps.isBold(), smallCaps.isItalic());
                }
                applyFontRuns(baseString, text, upperText, smallCaps);
            }
            baseString.addAttribute(TextAttribute.FOREGROUND, inlineVisual.getTextData().getForegroundColor());
            // A hidden source gets a left-to-right override, and any other source a right-to-left
            // override, over the whole string.
            if (source.isHidden()) {
                baseString.addAttribute(TextAttribute.BIDI_EMBEDDING, EMBEDDING_LTR);
                baseString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
            } else {
                baseString.addAttribute(TextAttribute.BIDI_EMBEDDING, EMBEDDING_RTL);
                baseString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
            }
            baseString.addAttribute(DecorationSettings.SHADOW, inlineVisual.getTextData().getTextShadow());
        }
        return baseString;
    }

    /**
     * Walks the two strings in step and adds smallFont to each maximal run of indices where
     * upper-casing changed the character. Index 0 is read before the loop, so text needs at least
     * one character. Trace "aBc" to "ABC": i=1 ends run [0,1), which gets the font; i=2 ends the
     * unchanged run [1,2) with no font; i=3 equals the length and closes [2,3), which gets the
     * font.
     */
    private void applyFontRuns(AttributedString aText, String text, String upperText, Font smallFont) {
        int start = 0;
        int length = text.length();
        int i = 0;
        boolean changeFont = (upperText.charAt(i) != text.charAt(i));
        do {
            // The i >= length test comes first, so charAt is never read at the end index; that
            // final pass closes the last run.
            if (i >= length || changeFont != (upperText.charAt(i) != text.charAt(i))) {
                if (changeFont && start < i) {
                    // set small caps font on the range [start..i)
                    aText.addAttribute(TextAttribute.FONT, smallFont, start, i);
                }
                // switch to new range and style
                changeFont = !changeFont;
                start = i;
            }
        } while (++i <= length);
    }

    public void drawTo(StyleApplier styleApplier) {
        if (styleApplier != null) {
            // A null applier makes this a no-op.
            styleApplier.apply(getDerivedString());
        }
    }

    public void drawRange(StyleApplier styleApplier, int start, int end) {
        // range must not be negative or beyond text length
        if (start < 0)
            start = 0;
        // text must be set, since its length bounds the range; a range that is empty or inverted
        // after clamping draws nothing.
        int textLength = text.length();
        if (end > textLength)
            end = textLength;
        if (start < end) {
            styleApplier.applyRange(getDerivedString(), start, end);
        }
    }

    public void addAttributeRange(int start, int end, AttributedCharacterIterator.Attribute attribute, Object value) {
        // range must not be negative or beyond text length
        if (start < 0)
            start = 0;
        int textLength = text.length();
        if (end > textLength)
            end = textLength;
        if (start < end) {
            // Attributes land on the derived copy, so they last until clearDerivedString and never
            // change the base string.
            getDerivedString().addAttribute(attribute, value, start, end);
        }
    }

    public void clearDerivedString() {
        derivedString = null;
    }

}
