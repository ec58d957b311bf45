/*
 * Keeps the marker of a list item box: its ordinal, its text or image, its font and gap, and its
 * position. refresh reads the CSS values and computes the gap. measure then rebuilds the text from
 * the previous marker's ordinal and sizes the marker. layout places the marker against the item's
 * first line using the sizes from measure, so the three run in that order. Ordinals chain
 * backwards through previous siblings and parents' previous twins, and a changed ordinal is passed
 * on to following items. release drops the image and the box reference.
 */
package com.dallator.xml.core.view.css;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.counterstyle.CounterStyleRegistry;
import com.dallator.xml.core.view.css.image.CssImage;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

public class ListItemMarker {

    private BlockBox layoutBox;

    /**
     * Starts empty. It becomes null after measure when the previous marker belongs to the same
     * node, which suppresses the marker and gives it zero size.
     */
    String text = "";

    private int ordinal;

    /**
     * Compared with 326 in isOutside.
     */
    short position;

    private String styleType;

    private CssImage image;

    private Color color;

    /**
     * Font used for drawing, which may be a substitute found for the marker text. cachedFont holds
     * the box's own font for change detection.
     */
    private TextFont font;

    private TextFont cachedFont;

    private CSSValueImpl listItemValue;

    /**
     * True only when an image with positive width and height sizes the marker.
     */
    private boolean hasExtent;

    private float x;
    private float y;
    private float width;
    private float height;
    private float ascent;
    private float gap;

    /**
     * Marker box including the gap, rewritten by layout; getRect hands out this instance.
     */
    final BoxRect rect = new BoxRect();

    public ListItemMarker(BlockBox layoutBox) {
        this.layoutBox = layoutBox;
    }

    public BlockBox getLayoutBox() {
        return layoutBox;
    }

    public final int getOrdinal() {
        return ordinal;
    }

    public final boolean isOutside() {
        return position == 326;
    }

    public final Color getColor() {
        // A view-root override color, when set, wins over the CSS color.
        Color override = layoutBox.getViewRoot().getOverrideColor();
        if (override != null) {
            return override;
        }
        return color;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean hasSize() {
        return hasExtent;
    }

    /**
     * After this, layoutBox is null. findFormattingData tolerates that; other methods would
     * dereference it.
     */
    public void release() {
        if (image != null) {
            image.unload();
            image = null;
        }
        layoutBox = null;
    }

    /**
     * updateFont sets font before the gap below is computed from it.
     */
    public void refresh() {
        color = layoutBox.parseColor(CssProperty.COLOR);
        updateFont(false);

        final CSSValueImpl value = layoutBox.getCSSValue(CssProperty.LIST_STYLE_TYPE);
        if (value.isString()) {
            styleType = value.getStringValue();
        } else {
            styleType = "none";
        }

        position = layoutBox.getCSSNumericalStringValue(CssProperty.LIST_STYLE_POSITION);

        image = layoutBox.getViewRoot().getImageFactory().resolve(layoutBox, image, layoutBox.getCSSValue(CssProperty.LIST_STYLE_IMAGE), isOutside(), CssImage.RenderContext.CONTEXT_LIST_STYLE_IMAGE);

        listItemValue = layoutBox.getCSSValue(CssProperty.RO_LISTITEM_VALUE);

        // Only a value with primitive type 1 is kept as an explicit ordinal; anything else falls
        // back to counting.
        if (listItemValue != null && listItemValue.getPrimitiveType() != 1) {
            listItemValue = null;
        }
        // Outside markers are separated by the width of one space in the marker font. Inside
        // markers use getCorePixel(7) plus a tenth of the font size, e.g. size 20 adds 2.
        if (isOutside()) {
            this.gap = font.getStringWidth(" ", layoutBox.getViewRoot().getFontRenderContext());
        } else {
            this.gap = layoutBox.getViewRoot().getCorePixel(7f) + (font.getSize2D() / 10f);
        }
    }

    public void measure() {
        // Saved to detect an ordinal change made by buildMarkerText inside updateFont.
        int prevOrdinal = ordinal;
        hasExtent = false;

        updateFont(true);

        if (text != null) {
            // An image wins when it has positive size. Otherwise the text bounds are measured, and
            // ascent comes from the font's line metrics, which layout uses to place text markers.
            if (image != null) {
                width = image.getWidth();
                height = image.getHeight();
                hasExtent = width > 0 && height > 0;

            }
            if (!hasExtent) {
                final FontRenderContext frc = layoutBox.getViewRoot().getFontRenderContext();

                final Rectangle2D bounds = font.getStringBounds(text, frc);

                width = (float) bounds.getWidth();
                height = (float) bounds.getHeight();

                ascent = font.getLineMetrics("", frc).getAscent();
            }
        } else {
            width = 0;
            height = 0;
            ascent = 0;
        }

        // Following items derive their ordinals from this one, so they are told to update.
        if (ordinal != prevOrdinal) {
            layoutBox.updateFollowingListItem(layoutBox.getNextSibling());
        }

    }

    /**
     * Starts at the border-box left and content-box top, then adjusts x for direction and marker
     * position and y for the first line's baseline. It needs measure to have set width, height and
     * gap.
     */
    void layout() {
        final boolean ltr = layoutBox.isLeftToRightDirection();
        final boolean outsideList = isOutside();

        final LineBox firstLine = findFormattingData(false);

        final BoxRect bb = layoutBox.getBorderBox();
        final BoxRect cb = layoutBox.getContentBox();

        x = bb.x;
        y = cb.y;

        if (outsideList) {
            final BoxLayoutInfo nextLine;
            if (firstLine != null) {
                if (ltr) {
                    nextLine = firstLine.getFirstInLine();
                } else {
                    nextLine = firstLine.getLastInLine();
                }
            } else {
                nextLine = null;
            }

            // With no edge item on the first line, x follows the text-align value, falling back to
            // text-align-last when the value is 2. Code 164 offsets by the content width minus the
            // marker box width, and 167 by half the content width. Other codes add the marker
            // width only in right-to-left.
            if (nextLine == null) {
                short textAlign = layoutBox.getInlineFormattingData().getTextAlignAll();
                if (textAlign == 2) {
                    textAlign = layoutBox.getInlineFormattingData().getTextAlignLast();
                }

                switch (textAlign) {
                case 164:
                    x += cb.width - getMarkerBoxWidth();
                    if (!ltr) {
                        x += gap;
                    }
                    break;
                case 167:
                    x += cb.width / 2f;
                    if (ltr) {
                        x -= getMarkerBoxWidth();
                    } else {
                        x += gap;
                    }
                    break;
                default:
                    if (!ltr) {
                        x += getMarkerBoxWidth();
                    }
                    break;
                }
            } else {
                // Placed against the edge item: left-to-right puts the marker box just before it,
                // right-to-left just after its inline width plus the gap.
                x += nextLine
                        .getXPos();
                if (!ltr) {
                    x += nextLine.getInlineWidth() + gap;
                } else {
                    x -= getMarkerBoxWidth();
                }
            }

        } else {
            // Inside markers in left-to-right end where the first line's start indent begins. In
            // right-to-left they start a gap past the border box's right edge, pulled back by the
            // line's unused width.
            if (ltr) {
                if (firstLine != null) {
                    x += firstLine.getStartIndent();
                }
                x -= getMarkerBoxWidth();
            } else {
                x += bb.width;

                x += gap;

                if (firstLine != null) {
                    x -= firstLine
                            .getAvailableWidth() - (firstLine.getConsumedWidth() + firstLine.getStartIndent());
                }
            }
        }

        // Lines up the marker's bottom (image) or ascent (text) with the first line's baseline,
        // measured from layoutBox. E.g. depth 0, line y 10, baseline offset 12 and ascent 9 add 13
        // to the content-box top.
        if (firstLine != null) {
            final float depth = getOffsetFrom(firstLine.getLayoutBox());
            y += depth + firstLine.getYPos() + firstLine
                    .getBaselineOffset() - (hasExtent ? height : ascent);
        }

        rect.setRect(x, y, getMarkerBoxWidth(), height);
        // In right-to-left the gap lies to the left of the marker, so the rect starts that much
        // earlier.
        if (!ltr) {
            rect.x -= gap;
        }

    }

    public final float getMarkerBoxWidth() {
        return width + gap;
    }

    public float getContentY() {
        return height;
    }

    public String getText() {
        return text;
    }

    public CssImage getImage() {
        return image;
    }

    public float getGap() {
        return gap;
    }

    public TextFont getFont() {
        return font;
    }


    public float getBorderX() {
        return x;
    }

    public float getBorderY() {
        return y;
    }

    public float getAscent3() {
        return ascent;
    }

    /**
     * Returns the first line of the inline formatting context found from layoutBox via
     * findInlineFormattingContext. Returns null when there is no such context or the marker was
     * released.
     */
    public LineBox findFormattingData(boolean end) {
        if (layoutBox != null) {
            BlockBox lastLine = layoutBox.findInlineFormattingContext(end, true);
            if (lastLine != null) {
                return lastLine.getInlineFormattingData().getFirstLine();
            }
        }
        return null;
    }

    /**
     * Sums each box's offset and surrounding top up the parent chain until layoutBox. If layoutBox
     * is never reached, the sum runs to the root.
     */
    private float getOffsetFrom(BlockBox startBox) {
        if (startBox != layoutBox) {
            float result = 0;

            BlockBox current = startBox;
            while (current != null && current != layoutBox) {
                result += current.getBoxOffsetY() + current.getSurroundingAreaTop();
                current = current.getParent();
            }
            return result;
        }
        return 0;
    }

    /**
     * The ordinal is 1 without a previous marker, else one more than the previous one. A previous
     * marker on the same node makes this return null with the ordinal left equal to that marker's.
     * An explicit value then overrides the ordinal, rounded, before the counter style formats it.
     */
    private String buildMarkerText() {
        ordinal = 1;

        final ListItemMarker lim = findPreviousMarker();

        if (lim != null) {
            ordinal = lim.getOrdinal();

            if (lim.layoutBox.getNode() == layoutBox.getNode()) {
                return null;
            }

            ordinal++;
        }

        if (listItemValue != null) {
            ordinal = Math.round(listItemValue.getFloatValue((short) 1));
        }

        final CounterStyleRegistry css = layoutBox.getViewRoot().getCounterStyleManager();

        final StringBuilder res = new StringBuilder();
        css.formatNumber(res, ordinal, styleType, true);

        // Soft hyphens are removed from this style's output. Scanning backwards keeps the indices
        // of unvisited characters valid after each deletion.
        if (styleType.equals("-ro-spelled-out-de")) {
            for (int i = res.length() - 1; i >= 0; i--) {
                if (res.charAt(i) == '\u00AD') {
                    res.deleteCharAt(i);
                }
            }
        }

        return res.toString();
    }

    /**
     * A first child continues from the last child of its parent's previous twin; this assumes
     * getParent is non-null.
     */
    private BlockBox findPreviousSibling(BlockBox layoutBox) {
        BlockBox sibling;
        if (layoutBox.isFirstChild()) {
            sibling = layoutBox.getParent().getPreviousTwin();
            if (sibling != null) {
                sibling = sibling.getLastChild();
            }
        } else {
            sibling = layoutBox.getPreviousSibling();
        }

        return sibling;
    }

    /**
     * Walks back until a box with a marker is found, or returns null when the chain ends.
     */
    private ListItemMarker findPreviousMarker() {
        BlockBox currentBox;
        currentBox = layoutBox;

        do {
            currentBox = findPreviousSibling(currentBox);
            if (currentBox != null) {
                final ListItemMarker lim = currentBox.getListItemMarker();
                if (lim != null) {
                    return lim;
                }
            }
        }
        while (currentBox != null);

        return null;
    }


    /**
     * Resets font when the box font changed and, when ordinalIncluded, rebuilds the text. On any
     * change with non-empty text, it picks a font that can show the text. If there is no image and
     * the text is one code point (one char or a surrogate pair) that the box font cannot display,
     * it creates a marker image instead.
     */
    private void updateFont(boolean ordinalIncluded) {
        boolean fontChanged = false;

        final TextFont currentFont = layoutBox.getFont();
        if (cachedFont == null || !cachedFont.equals(currentFont)) {
            fontChanged = true;
            cachedFont = currentFont;
            font = cachedFont;
        }

        if (ordinalIncluded) {
            final String currentText = buildMarkerText();
            if (text == null || !text.equals(currentText)) {
                fontChanged = true;
                text = currentText;
            }
        }

        if (fontChanged && !StringUtils.isEmpty((CharSequence) text)) {
            font = layoutBox.getFontData().findFontForString(text, cachedFont);

            if (image == null) {
                if ((text.length() == 1 || (text.length() == 2 && UCharacter.charCount(
                        UCharacter.codePointAt(text, 0)) == 2)) && (cachedFont == null || !cachedFont
                        .canDisplayChar(UCharacter.codePointAt(text, 0)))) {
                    image = ListMarkerImage.create(layoutBox);
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ListItemMarker";
    }

    /**
     * The same instance that layout rewrites, not a copy.
     */
    public BoxRect getRect() {
        return rect;
    }

}
