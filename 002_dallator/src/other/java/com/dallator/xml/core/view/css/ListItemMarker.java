/*
 * Computes, measures and places the marker of one list item for a box view. updateStyle reads the
 * colour, font, list-style type, position and image, and sets the gap. measure recomputes the
 * number and text from the nearest earlier marker and sizes the marker from its image or its text.
 * position then places it against the line box of the enclosing inline formatting context. release
 * drops the image and the box, after which methods that use the box fail.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.raster.GenericBox;
import com.dallator.xml.core.view.css.raster.LoadedImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedHashSet;

public class ListItemMarker {

    private BoxView box;

    private Font font;

    private Font lastFont;

    private CSSValueImpl listItemValue;

    /**
     * Null when this box shares its node with the previous marker's box, in which case the marker
     * has zero size.
     */
    String markerText = "";

    private short listStyleType;

    short listStylePosition;

    private Color color;

    private int ordinal;

    private GenericBox image;

    /**
     * True only when an image with positive width and height sets the size; otherwise the text
     * ascent stands in for the height when positioning.
     */
    private boolean hasSize = true;

    private int markerX;

    private int markerY;

    private int markerWidth;

    private int markerHeight;

    private int ascent;

    private int gap;

    /**
     * Marker area including the gap, refreshed by position().
     */
    final Rectangle bounds = new Rectangle();

    public ListItemMarker(BoxView box) {
        super();
        this.box = box;
    }

    public BoxView getBox() {
        return box;
    }

    public final int getOrdinal() {
        return ordinal;
    }

    public final boolean isOutside() {
        return listStylePosition == 300;
    }

    public final Color getColor() {
        // A view-root override colour wins over the colour read from the style.
        Color overrideColor = box.getViewRoot().getOverrideColor();
        return overrideColor != null ? overrideColor : color;
    }

    public int getMarkerX() {
        return markerX;
    }

    public int getMarkerY() {
        return markerY;
    }

    public int getMarkerWidth() {
        return markerWidth;
    }

    public int getMarkerHeight() {
        return markerHeight;
    }

    public boolean hasSize() {
        return hasSize;
    }

    public void release() {
        if (image != null) {
            image.release();
            image = null;
        }
        box = null;
    }

    public void updateStyle() {
        color = box.parseColor("color");
        updateFont(false);
        listStyleType = box.getCSSNumericalStringValue("list-style-type");
        listStylePosition = box.getCSSNumericalStringValue("list-style-position");

        image = box.getViewRoot().getImageFactory().updateImage(box, image, box.getCSSValue("list-style-image"), isOutside(), 2);
        listItemValue = box.getCSSValue("-ro-listitem-value");
        // Only a value of primitive type 1 is kept as an explicit item number.
        if (listItemValue != null && listItemValue.getPrimitiveType() != 1) {
            listItemValue = null;
        }

        if (isOutside()) {
            // Outside markers use the rounded width of one space in the marker font as the gap.
            // The other branch adds a tenth of the font size to a core-pixel value of 7 before
            // rounding, e.g. 2.0 for a 20-point font.
            gap = (int) Math.round(font.getStringBounds(" ", box.getViewRoot().getFontRenderContext()).getWidth());
        } else { // inside
            gap = Math.round(box.getViewRoot().getCorePixel(7.0f) + (font.getSize2D() / 10.0f));
        }
    }

    public void measure() {
        // previousOrdinal is read before updateFont, because computeText overwrites ordinal.
        int previousOrdinal = ordinal;
        hasSize = false;
        updateFont(true);

        if (markerText != null) {
            if (image != null) {
                markerWidth = image.getWidth();
                markerHeight = image.getHeight();
                hasSize = markerWidth > 0 && markerHeight > 0;
            }

            if (!hasSize) {
                FontRenderContext fontRenderContext = box.getViewRoot().getFontRenderContext();
                Rectangle2D bounds = font.getStringBounds(markerText, fontRenderContext);
                markerWidth = (int) Math.round(bounds.getWidth());
                markerHeight = (int) Math.round(bounds.getHeight());
                // The ascent comes from the font's line metrics and does not depend on the text.
                ascent = Math.round(font.getLineMetrics("", fontRenderContext).getAscent());
            }
        } else {
            markerWidth = 0;
            markerHeight = 0;
            ascent = 0;
        }

        // A changed number means the following items must be renumbered, starting at the next
        // sibling.
        if (ordinal != previousOrdinal) {
            box.updateFollowingListItem(box.getNextSibling());
        }
    }

    void position() {
        boolean isLTR = box.isLeftToRightDirection();
        LineBox lineBox = getInlineData(false);
        Rectangle borderBounds = box.getBorderBounds();
        Rectangle contentBounds = box.getContentBounds();
        // Starts at the left border edge and the content top.
        markerX = borderBounds.x;
        markerY = contentBounds.y;
        if (isLTR) {
            if (lineBox != null) {
                markerX += lineBox.getIndent();
            }
            if (!isOutside()) {
                // When isOutside() is false, the marker moves left of the start by its width plus
                // the gap.
                markerX -= markerWidth + gap;
            }
        } else { // RTL
            // Right-to-left places it past the right border edge plus the gap, then pulls it back
            // by the line's unused width: fullWidth minus width2 and indent.
            markerX += borderBounds.width + gap;
            if (lineBox != null) {
               markerX -= (lineBox.getFullWidth() - (lineBox.getWidth2() + lineBox.getIndent()));
            }
        }

        if (lineBox != null) {
            int myOffset = getOffsetFrom(lineBox.getBoxView());
            // Moves down by the offset from the line's box to this box plus the line's y and
            // baseline, then up by the image height or text ascent, so the image bottom or text
            // baseline sits on the line's baseline.
            markerY += myOffset + lineBox.getYPos() + lineBox.getBaseline2() - (hasSize ? markerHeight : ascent);
        }
        bounds.setBounds(markerX, markerY, markerWidth + gap, markerHeight);

        if (!isLTR) {
            // The gap then lies on the left of the marker instead of its right.
            bounds.x -= gap;
        }
    }

    public final int getFullWidth() {
        return markerWidth + gap;
    }

    public int getContentHeight() {
        return markerHeight;
    }

    public String getText() {
        return markerText;
    }

    public LoadedImage getImage() {
        return image.getImage();
    }

    public int getGap() {
        return gap;
    }

    public Font getFont() {
        return font;
    }

    public int getLeft() {
        return markerX;
    }

    public int getTop() {
        return markerY;
    }

    public int getAscent3() {
        return ascent;
    }

    /*
     * Returns the line box of the enclosing inline formatting context, or null if there is none.
     */
    public LineBox getInlineData(boolean inside) {
        if (box != null) {
            BoxView inlineParent = box.findInlineFormattingContext(inside, true);
            if (inlineParent != null) {
                return inlineParent.getInlineData().getLineBox();
            }
        }
        return null;
    }

    private int getOffsetFrom(BoxView container) {
        // Sums each box's y offset and top surrounding area while walking up from container to
        // this box; if this box is not an ancestor of container, the walk runs past the root.
        if (container != box) {
            int offset = 0;
            for (BoxView source = container; source != null && source != box; source = (BoxView) source.getParent()) {
                offset += source.getBoxOffset().y + source.getSurroundingAreaTop();
            }
            return offset;
        } else {
            return 0;
        }
    }

    private String computeText() {
        // the first marker of a list starts at 1
        ordinal = 1;

        // Numbering continues from the nearest earlier marker: after ordinal 3 this marker gets 4,
        // and a -ro-listitem-value of 10 replaces that with 10.
        ListItemMarker previousMarker = findPreviousMarker();
        if (previousMarker != null) {
            ordinal = previousMarker.getOrdinal();
            if (previousMarker.box.getNode() == box.getNode()) {
                // The same node means this box continues the previous marker's item, so it keeps
                // that ordinal but gets no text.
                return null; // same node as the previous marker
            } else {
                ordinal++;
            }
        }
        if (listItemValue != null) {
            ordinal = Math.round(listItemValue.getFloatValue((short) 1));
        }

        String text = ListNumbering.format(ordinal, listStyleType, true, box.isLeftToRightDirection());

        if (listStyleType == 297) { // remove possible soft hyphens - U+00AD
            StringBuffer stripped = new StringBuffer();

            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c != 173) {
                    stripped.append(c);
                }
            }

            return stripped.toString();
        }

        return text;
    }

    private BoxView getPreviousBox(BoxView box) {
        // A first child continues from the last normal-flow child of its parent's previous twin,
        // so numbering carries across a split parent; with no twin the search stops.
        if (box.isFirstChild()) {
            Box previousTwin = box.getParent().getPreviousTwin();
            if (previousTwin != null) {
                return (BoxView) previousTwin.getLastNormalFlowChild();
            } else {
                return null;
            }
        } else {
            return (BoxView) box.getPreviousNormalFlowSibling();
        }
    }

    private ListItemMarker findPreviousMarker() {
        BoxView previousBox = box;
        // Walks back through earlier boxes until one has a marker, and returns null if none does.
        do {
            previousBox = getPreviousBox(previousBox);
            if (previousBox != null) {
                ListItemMarker previousMarker = previousBox.getListItemMarker();
                if (previousMarker != null) {
                    return previousMarker;
                }
            }
        } while (previousBox != null);

        return null;
    }

    private void updateFont(boolean updateText) {
        boolean changed = false;

        Font font = box.getFont();
        // Font.equals compares the font's attributes, so an equal font object does not count as a
        // change.
        if (lastFont == null || !lastFont.equals(font)) {
            changed = true;
            lastFont = font;
            this.font = font;
        }

        if (updateText) {
            String newText = computeText();

            if (markerText == null || !markerText.equals(newText)) {
                changed = true;
                markerText = newText;
            }
        }

        // Fallback runs only when font fallback is enabled, the font or text changed, and there is
        // text; it starts again from the style's font.
        if (box.getViewRoot().isFontFallbackEnabled() && changed && !StringUtils.isEmpty((CharSequence) markerText)) {
            this.font = lastFont;

            if (markerText.length() == 1) {
                // A marker that already has an image keeps the style's font.
                if (image != null) {
                    return;
                }

                if (this.font == null || !this.font.canDisplay(markerText.charAt(0))) {
                    // A single character the font cannot display gets a fallback font and a
                    // ListMarkerBox image.
                    this.font = box.getFontData().getFallbackFont(markerText.charAt(0), this.font);
                    image = ListMarkerBox.create(box);
                }
            } else { // pick the fallback font that can display the most characters of the text
                // Each character's fallback is chained from the previous choice, and the set keeps
                // the distinct fonts in first-seen order.
                LinkedHashSet fontsForString = new LinkedHashSet(markerText.length(), 1.0f);
                for (int i = 0; i < markerText.length(); i++) {
                    this.font = box.getFontData().getFallbackFont(markerText.charAt(i), this.font);
                    fontsForString.add(this.font);
                }
                // With only one distinct font, that font stays chosen. With more, the font that
                // displays the most characters wins, earlier fonts winning ties, and the scan
                // stops once a font covers the whole text. For example, with three characters, a
                // font covering 2 followed by one covering 3 ends with the second.
                if (fontsForString.size() > 1) {
                    int charactersSupported = 0;

                    Iterator iterator = fontsForString.iterator();
                    while (iterator.hasNext() && charactersSupported < markerText.length()) {
                        int tmpSupported = 0;
                        Font tmpFont = (Font) iterator.next();
                        for (int i = 0; i < markerText.length(); i++) {
                            if (tmpFont.canDisplay(markerText.charAt(i))) {
                                tmpSupported++;
                            }
                        }
                        if (tmpSupported > charactersSupported) {
                            charactersSupported = tmpSupported;
                            this.font = tmpFont;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ListItemMarker";
    }

    public Rectangle getBounds() {
        return bounds;
    }
}
