/*
 * Shows a video element as its poster image, taken from the -ro-poster style property, or as a
 * placeholder, with a media overlay drawn over either one. Without a video source, nothing is
 * painted. Both source dimensions report -1, and the default size is 300 by 150. The inner painter
 * draws a play button, a light gray circle with a translucent triangle, and a dark bar across the
 * top with the media name.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.decoration.TextBlock;
import com.dallator.xml.core.view.css.raster.GenericBox;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

/**
 * ReplacedElement for video replacement.
 */
public class VideoReplacedElement extends ImageReplacedElement {

    // property for poster image
    public static final String RO_POSTER_PROPERTY = "-ro-poster";

    public static final int DEFAULT_INTRINSIC_WIDTH = 300;
    public static final int DEFAULT_INTRINSIC_HEIGHT = 150;

    private VideoControlsPainter controlsPainter = new VideoControlsPainter(this);

    /**
     * Returns the image resource configured using -ro-poster style property.
     */
    @Override
    protected GenericBox createImageResource() {
        // With no -ro-poster value, or one whose string value is empty, this returns null and no
        // image is made from the poster.
        final BoxView boxView = getBoxView();
        final CSSValueImpl posterValue = getPosterValue();
        return
            posterValue != null && !StringUtils.isEmpty((CharSequence) posterValue.getStringValue()) ?
                boxView.getViewRoot().getImageFactory().createImage(
                    boxView, imageResource, posterValue, true, 5) :
                null;
    }

    protected CSSValueImpl getPosterValue() {
        return getCssValue(RO_POSTER_PROPERTY);
    }

    @Override
    protected int getSourceSize() {
        // Reports -1 for both source dimensions, here and in getSourceHeight.
        return -1;
    }

    @Override
    protected int getSourceHeight() {
        return -1;
    }

    @Override
    protected int getMediaWidth() {
        return super.getMediaWidth();
    }

    @Override
    protected int getMediaHeight() {
        return super.getMediaHeight();
    }

    @Override
    protected int getDefaultWidth2() {
        return DEFAULT_INTRINSIC_WIDTH;
    }

    @Override
    protected int getDefaultHeight() {
        return DEFAULT_INTRINSIC_HEIGHT;
    }

    @Override
    public void paintContent(Graphics2D g) {
        // No source means nothing at all is painted, not even the overlay.
        if (StringUtils.isEmpty((CharSequence) sourceFile)) {
            return;
        }
        if (hasResource()) {
            paintImage(g);
        } else {
            controlsPainter.paintPlaceholder(g);
        }
        controlsPainter.paintMediaOVerlay(g);
    }

    class VideoControlsPainter extends MediaReplacedElement.MediaPainter {

        public VideoControlsPainter(VideoReplacedElement element) {
            super(element);
        }

        @Override
        protected void paintControls(Graphics2D g, int w, int h) {
            final BoxView boxView = element.getBoxView();
            final ColorConverter colorConverter = boxView.getViewRoot().getColorConverter();
            final int cx = w/2;
            final int cy = h/2;

            // Both sides use w/5, so the outline is a circle. E.g. for 300 by 150: width 60,
            // centre (150,75), circle bounds starting at (120,45).
            final int width = w/5;
            final int height = w/5;
            final int x1 = cx - width/2;
            final int y1 = cy - height/2;
            // paint a circle with a triangle
            // the center of the triangle is slightly move to the right

            final int xPoints[] = {cx - width/8, cx + width/4, cx - width/8};
            // The triangle points right, with its tip at cx + width/4 and its back edge at cx -
            // width/8; for width 60 the x values are 143, 165, 143 and the y values are 60, 75,
            // 90.
            final int yPoints[] = {cy - width/4, cy          , cy + width/4};

            final Polygon triangle = new Polygon(xPoints, yPoints, yPoints.length);

            // The outline stroke is a tenth of the circle's width, 6 for a 300-wide box; the
            // triangle is filled before the outline is drawn in the same translucent color.
            final Stroke s0 = new BasicStroke(width/10);
            g.setStroke(s0);

            g.setColor(colorConverter.parseColor("lightgray"));
            g.fillOval(x1, y1, width, height);
            g.setColor(colorConverter.parseColor("rgba(0,0,0,0.25)"));
            g.fillPolygon(triangle);
            g.drawOval(x1, y1, width, height);
        }

        @Override
        protected void paintMedia(Graphics2D g, int w, int h, String name) {
            final BoxView boxView = element.getBoxView();
            final ViewRoot viewroot = boxView.getViewRoot();
            final Font defaultFont = boxView.getFont();
            // The font size is the box font's size capped at 15.
            final float fontSize = Math.min(defaultFont.getSize2D(), 15.0f);
            final Font f0 = defaultFont.deriveFont(fontSize);
            final ColorConverter colorConverter = viewroot.getColorConverter();
            final int margin = 5; // margin around the text

            final AttributedString as = new AttributedString(name);
            as.addAttribute(TextAttribute.FONT, f0);

            g.setColor(colorConverter.parseColor("rgba(0,0,0,0.5)"));
            // The bar spans the full width and is the font size plus a margin above and below,
            // e.g. 15 + 10 = 25.
            g.fillRect(0, 0, w, (int) fontSize + 2 * margin);
            as.addAttribute(TextAttribute.FOREGROUND, colorConverter.parseColor("lightgray"));
            final TextBlock tb = viewroot.getTextToolkit().createTextBlock();
            tb.setText(as.getIterator());
            tb.setRenderContextValue(viewroot.getPaintFontRenderContext());
            tb.setFontSize(margin);
            tb.setLetterSpacing(fontSize + margin);
            tb.paint(g);
        }
    }

}
