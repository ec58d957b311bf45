/*
 * Turns the DOM or generated text of a text box into the strings layout uses. layoutText fetches
 * the source, applies replacement, white-space, transform, bidi and replacement stages in that
 * order, and caches the results in the box's TextStyle, from which it then derives the line text
 * and its soft-hyphen-free form. takeText, trimLine and removeSoftHyphens work on that processed
 * text. countSoftHyphens maps offsets in it to offsets without soft hyphens and caches how far the
 * text is known to hold none.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.css.CssProperty;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.CssWhitespaceCursor;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.layout.TextStyle;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class TextHelper {

    /**
     * Entry i holds a string of i spaces, for i from 0 to 32, so common tab widths need no new
     * builder.
     */
    private static final String[] SPACES;


    static {
        final String[] temp = new String[33];
        final StringBuilder cache = new StringBuilder();
        for (int i = 0; i < temp.length; ++i) {
            temp[i] = cache.toString();
            cache.append(' ');
        }
        SPACES = temp;
    }


    /**
     * Works on two cache levels. A null transformed text reruns the whole pipeline and clears the
     * cached text; a null cached text then recomputes only the line text and its hyphenated form,
     * so clearing the cached text alone skips the costly stages.
     */
    public static final void layoutText(final BlockBox box) {
        final TextStyle style = box.getTextData();
        final ViewRoot viewRoot = box.getViewRoot();

        if (style.getTransformedText() == null) {
            final String sourceText = fetchSourceText(box);
            String shapedText = style.applyReplacements(sourceText, TextStyle.ReplaceScope.SOURCE);

            shapedText = applyWhiteSpace(box, shapedText);
            shapedText = style.applyReplacements(shapedText, TextStyle.ReplaceScope.WHITE_SPACE);

            shapedText = style.applyTransform(shapedText);
            shapedText = style.applyReplacements(shapedText, TextStyle.ReplaceScope.TEXT_TRANSFORM);

            if (viewRoot.getBidiProcessor() != null && box.getFontData().isBidi()) {
                shapedText = viewRoot.getBidiProcessor().reorder(shapedText);
            }

            shapedText = style.applyReplacements(shapedText, TextStyle.ReplaceScope.SHAPED);

            storeText(box, sourceText, shapedText);
            // The transformed text field holds the untouched source, while the processed text
            // holds the fully shaped result that takeText reads.
            style.setTransformedText(sourceText);
            style.setProcessedText(shapedText);
            style.setCachedText(null);
        }
        if (style.getCachedText() == null) {
            style.setCachedText(takeText(box, true));
            style.setHyphenatedText(trimLine(style.getCachedText(), viewRoot.isVisualiseSoftHyphen(), true));
        }
    }


    private static String fetchSourceText(final BlockBox box) {
        if (box.isGeneratedTextFormattingContext()) {
            // Generated text comes from the formatter's pending text; other boxes read their DOM
            // text node, which is stored on the style, and a missing node gives an empty string.
            return ((GeneratedText) box.getFormatter()).consumePendingText();
        } else {
            final TextStyle style = box.getTextData();
            final CharacterData sourceText =
                box.getViewRoot().getFormatterFactory().findTextNode((InlineBox) box);
            style.setCharacterData(sourceText);

            return sourceText != null ? sourceText.getData() : "";
        }
    }


    private static final String applyWhiteSpace(final BlockBox box, String text) {

        // A hidden inline keeps its text unchanged.
        if (box.isInline()
            && ((InlineBox) box).isHidden()) {

            return text;
        } else {
            Node whiteSpaceNode = box.getTextData().getStoredCharacterData();
            if (whiteSpaceNode == null) {
                whiteSpaceNode = box.getNodeOrAnonymousNode();
            }

            // -1 for ::before, 1 for other generated content
            short context = 0;
            if (box.isDOMGeneratedContent()) {
                if (box.isDOMBeforeGeneratedContent()) {
                    context = -1;
                } else {
                    context = 1;
                }
            }

            text =
                box.getViewRoot()
                    .getWhiteSpaceManager()
                    .getTrimmedText(whiteSpaceNode, context, text, ((InlineBox) box).getWhiteSpaceMode(),
                        CssProperty.RO_DISPLAY);

            // Tabs are expanded only when the white-space mode does not preserve space; a tab-size
            // that does not parse as an integer falls back to 8, so each tab becomes eight spaces.
            if (!CssWhitespaceCursor.preservesSpace(((InlineBox) box).getWhiteSpaceMode())
                && text.indexOf("\t") > -1) {

                int tabSize = 8;
                try {
                    tabSize =
                        Integer.parseInt(box.getInlineFormattingContext(true)
                            .getComputedStyle().getPropertyValueSimple(CssProperty.RO_TAB_SIZE));
                } catch (NumberFormatException nfe) {
                    // use the default tab size;
                }

                text =
                    StringUtils.replaceChars(text, new StringUtils.CharSetMatcher('\t'), spaces(tabSize))
                        .toString();
            }

            return text;
        }
    }


    /**
     * Lengths below 33 come from the shared table, for example 8 returns SPACES[8]; longer runs
     * are built on each call.
     */
    private static final CharSequence spaces(int length) {
        if (length < SPACES.length) {
            return SPACES[length];
        } else {
            final StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; ++i) {
                sb.append(' ');
            }
            return sb;
        }
    }


    private static void storeText(final BlockBox box, final String sourceText,
            final String shapedText) {

        box.getTextData().getAligner()
            .setText(sourceText,
                trimLine(shapedText, box.getViewRoot().isVisualiseSoftHyphen(), true));
    }


    /**
     * With start 0 and an end offset at or past the text length, the whole processed text is
     * returned. Otherwise, for a text of length 10 with start 4 and end 7, includeLineBreak true
     * gives substring(4, 7) and false gives substring(4, 10). The start is clamped to the end, so
     * a start past the end gives an empty string.
     */
    public static final String takeText(final BlockBox box, final boolean includeLineBreak) {
        String text;
        final TextStyle style = box.getTextData();

        final String nodeText = style.getProcessedText();
        final int nodeTextLength = nodeText.length();
        if (style.getStartOffset() == 0
            && style.getEndOffset() >= nodeTextLength) {
            text = nodeText;
        } else {
            int start = style.getStartOffset();
            int end = nodeTextLength;

            if (includeLineBreak && style.getEndOffset() < nodeTextLength) {
                end = style.getEndOffset();
            }
            start = Math.min(start, end);

            text = nodeText.substring(start, end);
        }

        // The adjusted start offset removes the soft hyphens that lie before the start.
        style.setAdjustedStartOffset(style.getStartOffset()
            - countSoftHyphens(box, style.getStartOffset(), false));

        return text;
    }


    public static final String trimLine(final String text, final boolean visualiseSoftHyphen,
            final boolean trimLineBreak) {

        return trimLine(text, text, visualiseSoftHyphen, trimLineBreak);
    }


    /**
     * text and result run in parallel: the trailing newline check and the soft hyphen positions
     * come from text, while the cuts are made in result, which must be at least as long as text.
     */
    public static final String trimLine(String text, String result,
            final boolean visualiseSoftHyphen, final boolean trimLineBreak) {

        // drop a trailing line break
        final int length = text.length();
        if (length > 0) {
            if (text.charAt(length - 1) == '\n') {
                text = text.substring(0, length - 1);
                result = result.substring(0, length - 1);
            }

            if (!visualiseSoftHyphen) {
                result = removeSoftHyphens(text, result, trimLineBreak);
            }
        }

        return result;
    }


    public static final String removeSoftHyphens(final String text, final boolean trimLineBreak) {
        return removeSoftHyphens(text, text, trimLineBreak);
    }


    /**
     * Deletes soft hyphens from the last one backwards, so each earlier position stays valid in
     * result. With trimLineBreak false the search starts at the second-to-last character, so a
     * soft hyphen in the last position is kept; for text a, b, SHY, c, SHY this deletes only the
     * SHY at index 2.
     */
    public static final String removeSoftHyphens(final String text, final String result,
            final boolean trimLineBreak) {

        if (text.length() > 0) {
            int pos =
                text.lastIndexOf('\u00AD', trimLineBreak ? Integer.MAX_VALUE : text.length() - 2);
            if (pos >= 0) {
                final StringBuffer psResult = new StringBuffer(result);
                while (pos >= 0) {
                    psResult.deleteCharAt(pos);
                    pos = text.lastIndexOf('\u00AD', pos - 1);
                }

                return psResult.toString();
            }
        }

        return result;
    }


    /**
     * Returns 0 when offset is at most 0, when soft hyphens are shown, or when offset does not
     * exceed the cached hyphen-free offset; otherwise it counts soft hyphens from that cached
     * offset up to offset.
     */
    public static final int countSoftHyphens(final BlockBox box, final int offset,
            final boolean beyondOffset) {

        if (offset > 0 && !box.getViewRoot().isVisualiseSoftHyphen()) {
            int startOffset = box.getTextData().getHyphenFreeOffset();
            if (offset > startOffset) {

                int hyphenCount = 0;

                String text = box.getTextData().getProcessedText();
                if (text == null) {
                    layoutText(box);
                    text = box.getTextData().getProcessedText();
                }

                int length = text.length();
                int readOffset = offset;

                // An offset past the text is clamped to the text length, and only a log message
                // records it.
                if (offset > length) {
                    box.getViewRoot().getLog()
                        .fine("[ViewTextHelper.countSoftHyphens] The text offset is larger than the available text.");
                    readOffset = length;
                }

                for (int i = startOffset; i < readOffset; i++) {
                    if ((int) text.charAt(i) == 173) {
                        hyphenCount++;
                    }
                }

                // A hyphen-free range moves the cached offset forward, so the next call starts
                // scanning there; any hit resets it to 0, so later calls rescan from the start.
                if (hyphenCount == 0) {
                    // no soft hyphens up to this offset
                    box.getTextData().setHyphenFreeOffset(readOffset);
                } else {
                    box.getTextData().setHyphenFreeOffset(0);
                    // The beyond-offset scan always checks the character at readOffset, then goes
                    // on while the step count is below hyphenCount - 1; that bound grows with each
                    // hyphen found. For example, a count of 1 and no hyphen at readOffset stops
                    // after one character, and the result is 1.
                    if (beyondOffset && readOffset < length) {
                        int ho2 = 0;
                        // check soft hyphens beyond the offset
                        do {
                            if ((int) text.charAt(readOffset + ho2) == 173) {
                                hyphenCount++;
                            }
                            ho2++;
                        } while (ho2 < hyphenCount - 1 && readOffset + ho2 < length);
                    }
                }

                return hyphenCount;
            }
        }

        return 0;
    }
}
