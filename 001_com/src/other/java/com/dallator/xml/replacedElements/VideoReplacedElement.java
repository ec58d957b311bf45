/*
 * Paints a video element as a replaced box whose image is the poster named by the -ro-poster CSS
 * property, with a fallback intrinsic size of 300 by 150. Nothing is painted without a source.
 * Otherwise the poster or a placeholder is drawn, then an overlay. The inner painter draws a round
 * play button and a top band holding a given string.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageWrapper;
import com.dallator.xml.core.view.css.text.TextDescriptor;
import com.dallator.xml.core.view.css.text.TextFactory;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

public class VideoReplacedElement extends ImageReplacedElement {
    public static final String RO_POSTER_PROPERTY = "-ro-poster";
    /**
     * Fallback intrinsic size returned by getDefaultWidth and getDefaultHeight.
     */
    public static final int DEFAULT_INTRINSIC_WIDTH = 300;
    public static final int DEFAULT_INTRINSIC_HEIGHT = 150;

    private VideoControlsPainter controlsPainter = new VideoControlsPainter(this);

    /**
     * Asks the view root's image factory for the poster only when -ro-poster has a non-empty
     * string value, passing the inherited imageWrapper along; otherwise returns null.
     */
    @Override
    protected ImageWrapper getImageWrapper() {
        BoxView boxView = getBoxView();
        CSSValueImpl poster = getPosterPropertyValue();
        if (poster != null && !StringToolkit.isEmpty(poster.getStringValue())) {
            ImageWrapper poster1 = boxView.getViewRoot().getImageFactory().updateImage(boxView, imageWrapper, poster, true, 5);
            return poster1;
        } else {
            return null;
        }
    }

    protected CSSValueImpl getPosterPropertyValue() {
        return getCSSValue(RO_POSTER_PROPERTY);
    }

    protected int getEmptySourceWidth() {
        return -1;
    }

    protected int getEmptySourceHeight() {
        return -1;
    }

    protected int getSourceWidth() {
        return super.getSourceWidth();
    }

    protected int getSourceHeight() {
        return super.getSourceHeight();
    }

    protected int getDefaultWidth() {
        return DEFAULT_INTRINSIC_WIDTH;
    }

    protected int getDefaultHeight() {
        return DEFAULT_INTRINSIC_HEIGHT;
    }

    @Override
    public void paintContent(Graphics2D g) {
        // With an empty source, as StringToolkit judges it, even the overlay is skipped.
        if (StringToolkit.isEmpty(sourceFile)) {
            return;
        }
        if (isImagePaintable()) {
            paintImage(g);
        } else {
            controlsPainter.paintPlaceholder(g);
        }
        // Painted last so it lies over either the image or the placeholder.
        controlsPainter.paintMediaOVerlay(g);
    }

    class VideoControlsPainter extends MediaReplacedElement.MediaPainter {

        public VideoControlsPainter(VideoReplacedElement mre) {
            super(mre);
        }

        /**
         * Draws a light gray disc holding a translucent dark triangle and outline, centred in the
         * given area.
         */
        protected void paintControls(Graphics2D g2, int width, int height) {

            ViewRoot vroot = mre.getBoxView().getViewRoot();
            CSSColorConverter color = vroot.getColorConverter();
            int centerX = width / 2;
            int centerY = height / 2;
            int playWidth = width / 5;
            // Both sides come from the width, so the button is a circle; for width 300 and height
            // 150, playWidth is 60 and its box starts at (120, 45).
            int playHeight = width / 5;
            int x1 = centerX - playWidth / 2;
            int y1 = centerY - playHeight / 2;

            // paint play control
            int off = playWidth / 8;
            // For that example off is 7, so the right-pointing triangle has points (143,60),
            // (165,75) and (143,90).
            int xp[] = {centerX - off, centerX + playWidth / 4, centerX - off};
            int yp[] = {centerY - playWidth / 4, centerY, centerY + playWidth / 4};
            Polygon triangle = new Polygon(xp, yp, yp.length);
            // The stroke, here 6 wide, only shapes the drawOval outline; fills ignore it.
            g2.setStroke(new BasicStroke(playWidth / 10));
            g2.setColor(color.getColorFromString("lightgray"));
            g2.fillOval(x1, y1, playWidth, playHeight);
            g2.setColor(color.getColorFromString("rgba(0,0,0,0.25)"));
            g2.fillPolygon(triangle);
            g2.drawOval(x1, y1, playWidth, playHeight);
        }

        protected void paintSrcString(Graphics2D g2, int width, int height, String string) {
            BoxView box = mre.getBoxView();
            ViewRoot vroot = box.getViewRoot();
            Font font = box.getFont();
            float fontSize = Math.min(font.getSize2D(), 15);
            font = font.deriveFont(fontSize);
            CSSColorConverter color = vroot.getColorConverter();
            int border = 5;

            // An empty string makes addAttribute throw IllegalArgumentException.
            AttributedString as = new AttributedString(string);
            as.addAttribute(TextAttribute.FONT, font);
            vroot.getStyleRangeManager().annotate(as, box);

            g2.setColor(color.getColorFromString("rgba(0,0,0,0.5)"));

            // Band height is the size capped at 15 plus a 5 pixel margin on each side, truncated
            // to int: 15 gives 25.
            g2.fillRect(0, 0, width, (int) fontSize + 2 * border);
            // Added after annotate, so it replaces any foreground annotate set.
            as.addAttribute(TextAttribute.FOREGROUND, color.getColorFromString("lightgray"));
            TextFactory textFactory = vroot.getTextFactory();
            // The finally block clears the flag even if building or painting throws, so the shared
            // factory is not left ignoring transforms.
            textFactory.setIgnoreTransform(true);
            try {
                TextDescriptor textDescriptor = new TextDescriptor(box, as.getIterator(), border, border + fontSize);
                textFactory.createText(textDescriptor).paint(g2);
            } finally {
                textFactory.setIgnoreTransform(false);
            }
        }


    }
}
