package com.dallator.xml.core.view.css;

import com.dallator.util.awt.StringPainter;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.annotate.Annotator;
import com.dallator.xml.core.view.css.text.AbstractViewCharSequence;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.ranges.Range;

/**
 * An AttributedText is some or all of the attributed text represented in a {@link LineFragment}.
 *
 * @see LineFragment
 */
public class AttributedText {

    /**
     * Annotation tag for overlay texts over addressed characters.
     * The attribute value should be a String consisting of the overlay's text.
     */
    public static final AbstractViewCharSequence.CharSequenceAttribute TEXT_OVERLAY = new AbstractViewCharSequence.CharSequenceAttribute("text overlay");

    /**
     * Annotation tag for the color of overlay texts.
     * If set, it replaces the foreground color of the overlay text.
     *
     * @see #TEXT_OVERLAY
     */
    public static final AbstractViewCharSequence.CharSequenceAttribute TEXT_OVERLAY_COLOR = new AbstractViewCharSequence.CharSequenceAttribute("text overlay color");

    /**
     * These objects are the BIDI_EMBEDDING values given to the whole string, chosen from the
     * fragment's direction.
     */
    private static final Integer RTL_EMBEDDING = new Integer(-1);

    private static final Integer LTR_EMBEDDING = new Integer(-2);

    private final LineFragment fragment;

    private final TextFormatter formatter;

    private String text;

    private AttributedString attributedString;

    private AttributedString annotatedString;

    public AttributedText(final LineFragment fragment) {
        this.fragment = fragment;
        formatter = (TextFormatter) fragment.getInlineBoxView().getFormatter();
    }

    private ViewRoot getViewRoot() {
        return formatter.getView().getViewRoot();
    }

    /**
     * Resets the text to be shown, invalidating the basic attributed string.
     *
     * @param text the new text
     */
    void setText(final String text) {
        this.text = text;
        attributedString = null;
    }

    /**
     * Builds (when necessary) and returns the basic attributed text output.
     * This implementation uses the font attributes of the formatter's view,
     * and if {@link LineFragment#getOverrideFont()} is set, the overriding font.
     * <p>
     * The result will be cached. It will only be rebuilt after a {@link #setText(String)}
     * invocation.
     * </p>
     *
     * @return the basic (non-annotated) attributed text output, or null if no text is set
     */
    private AttributedString buildAttributedString() {
        // The cache is reused until setText clears it; with no text this returns null.
        if ((attributedString == null) && (text != null)) {
            if (!formatter.isFontVariantSmallCaps()) {
                attributedString = new AttributedString(text, formatter.getView().getBoxData().getFontAttributes());
                if (fragment.getOverrideFont() != null) {
                    attributedString.addAttribute(TextAttribute.FAMILY, fragment.getOverrideFont().getFamily());
                    attributedString.addAttribute(TextAttribute.FONT, fragment.getOverrideFont());
                }
            } else {
                // we need to use different fonts for lowercase and uppercase text elements; the
                // text is uppercased character by character, so it keeps its length
                final char[] uppercaseChars = text.toCharArray();
                for (int i = 0; i < uppercaseChars.length; i++) {
                    uppercaseChars[i] = Character.toUpperCase(uppercaseChars[i]);
                }
                final String uppercaseText = new String(uppercaseChars);
                attributedString = new AttributedString(uppercaseText, formatter.getView().getBoxData().getFontAttributes());
                Font smallCapsFont = formatter.getSmallCapsFont();
                if (fragment.getOverrideFont() != null) {
                    // An override font keeps the small caps size and style but takes the
                    // override's family.
                    smallCapsFont = getViewRoot().getFontMatcher().getFont(fragment.getOverrideFont().getFamily(), (float) (smallCapsFont.getSize2D()), smallCapsFont.isBold(), smallCapsFont.isItalic());
                }
                // move among chunks of uppercase/lowercase letters:
                applySmallCapsFont(attributedString, text, uppercaseText, smallCapsFont);
            }

            // adjust text-specific attributes:
            attributedString.addAttribute(TextAttribute.FOREGROUND, formatter.determineTextColor());
            if (fragment.isLeftToRightTextDirection()) {
                attributedString.addAttribute(TextAttribute.BIDI_EMBEDDING, LTR_EMBEDDING);
                attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_LTR);
            } else {
                attributedString.addAttribute(TextAttribute.BIDI_EMBEDDING, RTL_EMBEDDING);
                attributedString.addAttribute(TextAttribute.RUN_DIRECTION, TextAttribute.RUN_DIRECTION_RTL);
            }
        }
        return attributedString;
    }

    /**
     * Returns an AttributedString that can be annotated.
     * If {@link #annotatedString} is already set, it is returned,
     * otherwise it is created with the {@link #buildAttributedString()} result as base.
     *
     * @return an AttributedString suitable for annotations
     */
    private AttributedString getAnnotatableString() {
        if (annotatedString == null) {
            // The annotated copy is built from the basic string's iterator, so annotations never
            // touch the cached basic string; this throws when no text is set.
            annotatedString = new AttributedString(buildAttributedString().getIterator());
        }
        return annotatedString;
    }

    /**
     * Returns the preferred AttributedString for output.
     * If {@link #annotatedString} is set, it is returned,
     * otherwise {@link #buildAttributedString()} is. This may be
     * null, if neither an annotated nor any ordinary string exists.
     *
     * @return the preferred AttributedString for output
     */
    public AttributedString getPaintAttributedString() {
        // An annotated string, once made, wins over the basic one until invalidateAnnotatedString
        // clears it.
        return (annotatedString != null) ? annotatedString : buildAttributedString();
    }

    /**
     * Top-level annotation method. Passes the annotatable string to the <b>annotator</b>.
     *
     * @param annotator the Annotator managing the annotation job. If null, a call on this method will be ignored.
     */
    public void annotate(final Annotator annotator) {
        if (annotator != null) {
            annotator.annotate(getAnnotatableString());
        }
    }

    /**
     * Annotates only a part of the contained text.
     * The arguments denote the requested part's begin and end inline text positions.
     *
     * @param annotator the Annotator managing the annotation job
     * @param begin     the 0-based start inline text position, inclusive.
     * @param end       the 0-based end inline text position, exclusive.
     */
    void annotateRange(final Annotator annotator, int begin, final int end) {
        // Positions are clamped to the text, e.g. begin -3, end 20 on 8 chars annotates 0..8; an
        // empty or inverted span is skipped.
        if (begin < 0) {
            begin = 0;
        }
        final int e = Math.min(end, text.length());
        if (begin < e) {
            annotator.annotate(getAnnotatableString(), begin, e);
        }
    }

    /**
     * Convenience method for annotating a text according to a collection of DOM Ranges.
     * This method calls {@link #annotateByRange(Annotator, Range)} for each range,
     * that subsequently may call {@link #annotateRange(Annotator, int, int)}.
     *
     * @param annotator the Annotator managing the annotation job
     * @param ranges    zero or more ranges, each of which will be processed separately.
     *                  If any range is null or collapsed, it will be ignored.
     */
    public void annotate(final Annotator annotator, final Range[] ranges) {
        if ((annotator != null) && (ranges != null)) {
            for (final Range range : ranges) {
                if (range != null) {
                    if (!range.getCollapsed()) {
                        annotateByRange(annotator, range);
                    }
                }
            }
        }
    }

    /**
     * Annotates all or part of this fragment, depending on how the range
     * relates to the box's range.
     *
     * @param annotator the Annotator managing the annotation job
     * @param range     the range to annotate
     */
    private void annotateByRange(final Annotator annotator, final Range range) {
        final InlineBoxView box = fragment.getInlineBoxView();
        final short comparison = RangeToolkit.compareRanges(range, box.getBoxViewRange());
        switch (comparison) {
            // Comparison 0 leaves the fragment untouched; 1 and 2 cover it whole, 3 to 5 cover
            // part of it.
            case 0:
                break;
            case 1:
            case 2:
                // the whole fragment is covered
                annotate(annotator);
                break;
            default:
                // Partial coverage is applied only to boxes with editable content, since it needs
                // DOM-to-view offset conversion.
                if (box.hasEditableContent()) {
                    final int offsetStartInBox = fragment.getFragmentTextOffset();
                    final int lengthInBox = fragment.getFragmentText().length();
                    switch (comparison) {
                        case 3: {
                            // range start and end both lie in the box
                            final int startDom = range.getStartOffset();
                            final int endDom = range.getEndOffset();
                            final int startText = formatter.convertDomToViewTextOffset(startDom);
                            // View offsets are relative to the whole box, so the fragment's start
                            // offset is subtracted to get positions inside this fragment.
                            if (startText <= lengthInBox + offsetStartInBox) {
                                final int endText = formatter.convertDomToViewTextOffset(endDom);
                                if ((endText >= offsetStartInBox) && (startText < endText)) {
                                    annotateRange(annotator,
                                            startText - offsetStartInBox, // pane text position, inclusive
                                            endText - offsetStartInBox // pane text position, exclusive
                                    );
                                }
                            }
                            break;
                        }
                        case 4: {
                            // range starts in the box
                            final int startDom = range.getStartOffset();
                            final int textEndInBox = formatter.convertDomToViewTextOffset(startDom);
                            // Only a start before the fragment's end marks anything; the run goes
                            // to the end of the fragment.
                            if (textEndInBox < (offsetStartInBox + lengthInBox)) {
                                annotateRange(annotator,
                                        textEndInBox - offsetStartInBox,
                                        lengthInBox
                                );
                            }
                            break;
                        }
                        case 5: {
                            // range ends in the box
                            final int endDom = range.getEndOffset();
                            final int textStartInBox = formatter.convertDomToViewTextOffset(endDom);
                            // Only an end after the fragment's start marks anything; the run
                            // starts at the fragment's beginning.
                            if (textStartInBox > offsetStartInBox) {
                                annotateRange(annotator, 0, textStartInBox - offsetStartInBox);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Applies the small caps font to every run of characters that were lowercase
     * in the original text.
     */
    private void applySmallCapsFont(final AttributedString ret, final String indentedText, final String uppercaseText, final Font smallCapsFont) {
        final int length = indentedText.length();
        int runLength = 0;
        int index = 0;
        // A character counts as small when uppercasing changed it; charAt(0) throws on empty text.
        boolean lastWasSmall = (uppercaseText.charAt(index) != indentedText.charAt(index));
        do {
            // The loop runs once past the last character so the final run is committed.
            if (index >= length) {
                // text end reached => commit run
                if (lastWasSmall && (runLength < index)) {
                    ret.addAttribute(TextAttribute.FONT, smallCapsFont, runLength, index);
                }
                break;
            } else {
                final boolean isSmall = (uppercaseText.charAt(index) != indentedText.charAt(index));
                if (lastWasSmall != isSmall) {
                    // case changed => commit run
                    if (lastWasSmall && (runLength < index)) {
                        ret.addAttribute(TextAttribute.FONT, smallCapsFont, runLength, index);
                    }
                    // runLength holds the start index of the current run, not a length.
                    runLength = index;
                    lastWasSmall = isSmall;
                }
            }
        } while (++index <= length);
    }

    /**
     * Clears this instance's annotated string.
     * <p>
     * The string will be recreated by {@link #getAnnotatableString()}.
     * </p>
     */
    void invalidateAnnotatedString() {
        annotatedString = null;
    }

    /**
     * Computes the horizontal caret position for a given text offset.
     * The result is valid for a cursor position in the text
     * (not a char in the text, but each position before it).
     * @param offset the text offset in the entire text, range 0 .. n.
     * @return the horizontal caret position
     */
    public final float getOffsetXCoordinate(final int offset) {
        return getCaretX(null, offset);
    }

    /**
     * Returns the caret x-position for an offset, using the trailing edge of the
     * preceding character when the offset is positive.
     */
    private float getCaretX(TextLayout layout, int offset) {
        if (layout == null) {
            layout = createLayout();
        }
        boolean leading = true;
        // A positive offset uses the trailing edge of the previous character, e.g. offset 3 asks
        // for trailing(2); offset 0 uses leading(0).
        if (offset > 0) {
            offset--;
            leading = false;
        }
        return layout.getCaretInfo(leading ? TextHitInfo.leading(offset) : TextHitInfo.trailing(offset))[0];
    }

    /**
     * Computes the insertion offset at a given x-position along this fragment's x-axis.
     *
     * @param xPos the text x-position
     * @return the 0-based character offset
     * @see #getOffsetXCoordinate(int)
     */
    public int getXCoordinateOffset(final float xPos) {
        final TextLayout layout = createLayout();
        final TextHitInfo hit = layout.hitTestChar(xPos, 0);
        return hit.getInsertionIndex();
    }

    /**
     * Helper method.
     *
     * @return a TextLayout for paint operations
     */
    private TextLayout createLayout() {
        return new TextLayout(getPaintAttributedString().getIterator(),
                getViewRoot().getFontRenderContext()
        );
    }

    /**
     * Paints this fragment's text and its overlays using a Graphics2D object.
     *
     * @param g       the context
     * @param xOffset the horizontal pixel offset on the canvas.
     * @param yOffset the vertical pixel offset on the canvas (applied at the text baseline).
     */
    public void paint(final Graphics2D g, final float xOffset, final float yOffset) {
        final AttributedString displayedAttributedText = getPaintAttributedString();
        if (displayedAttributedText != null) {
            final StringPainter stringPainter = getViewRoot().getStringPainter();
            stringPainter.drawString(g, displayedAttributedText.getIterator(), xOffset, yOffset);
            paintOverlays(g, stringPainter, xOffset, yOffset, displayedAttributedText);
        }
    }

    /**
     * Paints the overlays of {@link AttributedText#TEXT_OVERLAY} tagged text,
     * centered on each tagged character.
     *
     * @param g          the Graphics2D context
     * @param painter    the painter used to draw the overlays
     * @param xOffset    the horizontal translation offset
     * @param yOffset    the vertical translation offset
     * @param attributed the represented area's AttributedString
     */
    private void paintOverlays(final Graphics2D g, final StringPainter painter, final float xOffset, final float yOffset, final AttributedString attributed) {
        final AttributedCharacterIterator iterator = attributed.getIterator();
        final int totalLimit = iterator.getEndIndex();
        int charIndex = 0;
        TextLayout layout = null;
        Object attribute = iterator.getAttribute(TEXT_OVERLAY);
        int runLimit = iterator.getRunLimit();
        // Nothing is drawn when the string is a single run with no overlay.
        if ((attribute != null) || (runLimit < totalLimit)) {
            double xTranslation;
            double charXTranslation;
            Map overlayAttributes = null;
            while (true) {
                // Only String overlay values are painted; other values are skipped run by run.
                if ((attribute != null) && (attribute instanceof String)) {
                    if (layout == null) {
                        // created lazily, it is only needed when an overlay is painted
                        layout = createLayout();
                    }
                    final String overlayText = (String) attribute;
                    // Half the overlay width is taken off so the overlay is centred over each
                    // character.
                    xTranslation = -(formatter.getStringWidthDouble(overlayText)) / 2;
                    Map tempOverlayAttributes = iterator.getAttributes();
                    // an overlay color replaces the foreground color of the overlay text
                    Object overlayColorAttribute = tempOverlayAttributes.get(TEXT_OVERLAY_COLOR);
                    if (overlayColorAttribute != null) {
                        if (overlayAttributes == null) {
                            // One map is reused across runs so the iterator's own attribute map is
                            // never changed.
                            overlayAttributes = new HashMap(tempOverlayAttributes);
                        } else {
                            overlayAttributes.clear();
                            overlayAttributes.putAll(tempOverlayAttributes);
                        }
                        tempOverlayAttributes = overlayAttributes;
                        tempOverlayAttributes.put(TextAttribute.FOREGROUND, overlayColorAttribute);
                    }
                    // only the font and color (foreground) attributes are carried over
                    final AttributedString overlayAttributedString = new AttributedString(overlayText);
                    overlayAttributedString.addAttribute(TextAttribute.FONT, tempOverlayAttributes.get(TextAttribute.FONT));
                    overlayAttributedString.addAttribute(TextAttribute.FOREGROUND, tempOverlayAttributes.get(TextAttribute.FOREGROUND));
                    do {
                        // Each tagged character gets its own overlay, shifted by half its width;
                        // in right-to-left text the shift is reversed.
                        charXTranslation = (formatter.getStringWidthDouble(text.substring(charIndex, charIndex + 1))) / 2;
                        if (!fragment.isLeftToRightTextDirection()) {
                            charXTranslation = -charXTranslation;
                        }
                        final float x = (float) (getCaretX(layout, charIndex) + charXTranslation + xTranslation);
                        painter.drawString(g, overlayAttributedString.getIterator(), xOffset + x, yOffset);
                    } while (++charIndex < runLimit);
                }
                // Past the last run the method returns; otherwise it jumps to the next run
                // boundary.
                if (runLimit >= totalLimit) {
                    return;
                }
                charIndex = runLimit;
                iterator.setIndex(charIndex);
                runLimit = iterator.getRunLimit();
                attribute = iterator.getAttribute(TEXT_OVERLAY);
            }
        }
    }

}
