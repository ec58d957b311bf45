/*
 * Sizes and paints the replaced box of an audio element. When there is no source, or the controls
 * are hidden, the box is 0 by 0 and nothing is painted. Otherwise it uses the parent's sizing with
 * a default of 300 by 32. Painting goes through an inner painter that draws a placeholder and an
 * overlay. The painter also draws a light gray play triangle sized from the box height and renders
 * the source string in a font capped at 15 points.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.util.CSSColorConverter;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.TextDescriptor;
import com.dallator.xml.core.view.css.text.TextFactory;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

/**
 * Replaced element for the MediaElement for Audio.
 */
public class AudioReplacedElement extends MediaReplacedElement {

    public static final int DEFAULT_INTRINSIC_WIDTH= 300;
    public static final int DEFAULT_INTRINSIC_HEIGHT= 32;

    private AudioControlsPainter controlsPainter= new AudioControlsPainter(this);

    /**
     * Returns false whenever sourceFile is empty, whatever the CSS value says, so an audio element
     * without a source never gets controls.
     */
    protected boolean isShowControls(CSSValueImpl showControls) {
        // no src, no controls
        return !StringToolkit.isEmpty(sourceFile)&& super.isShowControls(showControls);
    }

    protected int getEmptySourceWidth() {
        // no visible box if no source
        return 0;
    }

    protected int getEmptySourceHeight() {
        // no visible box if no source
        return 0;
    }

    /**
     * Returns -1 for both source dimensions, since audio has no visual size of its own.
     */
    protected int getSourceWidth() {
        // no own source size
        return -1;
    }

    protected int getSourceHeight() {
        // no own source size
        return -1;
    }

    protected int getDefaultWidth() {
        return DEFAULT_INTRINSIC_WIDTH;
    }

    protected int getDefaultHeight() {
        return DEFAULT_INTRINSIC_HEIGHT;
    }


    public int getIntrinsicWidth() {
        // The inherited showControls flag decides the size; when it is false, the box collapses to
        // getEmptySourceWidth, which is 0.
        if (!showControls) {
            return getEmptySourceWidth();
        }
        return super.getIntrinsicWidth();
    }

    public int getIntrinsicHeight() {
        if (!showControls) {
            return getEmptySourceHeight();
        }
        return super.getIntrinsicHeight();
    }

    public void paintContent(Graphics2D g) {
        if (!showControls) {
            return;
        }
        // The placeholder goes first, so the overlay is drawn on top of it.
        controlsPainter.paintPlaceholder(g);
        controlsPainter.paintMediaOVerlay(g);
    }


    class AudioControlsPainter extends MediaPainter {

        public AudioControlsPainter(AudioReplacedElement mre) {
            super(mre);
        }


        protected void paintControls(Graphics2D g, int width, int height) {
            CSSColorConverter colorConverter = mre.getBoxView().getViewRoot().getColorConverter();

            // Centers the triangle in a height-by-height square at the left edge. For a height of
            // 32 the center is (16,16), the x points are 12, 24, 12 and the y points are 8, 16,
            // 24, giving a triangle that points right.
            int arrowCenterX= height/2;
            int arrowCenterY= height/2;

            int arrowSize= height;
            int[] xPoints= new int[]{arrowCenterX-arrowSize/8, arrowCenterX+arrowSize/4, arrowCenterX-arrowSize/8};
            int[] yPoints= new int[]{arrowCenterY-arrowSize/4, arrowCenterY, arrowCenterY+arrowSize/4};
            Polygon arrow= new Polygon(xPoints, yPoints, yPoints.length);

            g.setColor(colorConverter.getColorFromString("lightgray"));
            g.fillPolygon(arrow);
        }


        /**
         * Paints the source string.
         *
         * @param destination the destination graphics
         * @param x the x coordinate
         * @param y the y coordinate the string is painted at
         * @param string the string to paint
         */
        protected void paintSrcString(Graphics2D destination, int x, int y, String string) {
            BoxView boxView= mre.getBoxView();
            ViewRoot viewRoot= boxView.getViewRoot();

            Font oldFont= AudioReplacedElement.this.getFont();
            // font size is limited to 15
            float smallerFontSize= Math.min(oldFont.getSize2D(), 15);
            Font smallerFont= oldFont.deriveFont(smallerFontSize);

            CSSColorConverter colorConverter = viewRoot.getColorConverter();

            // Added to the font size to give the line height passed to the descriptor; for a
            // 20-point font that is 15 + 5 = 20.
            int extraSpace= 5;
            AttributedString attString= new AttributedString(string);
            attString.addAttribute(TextAttribute.FOREGROUND, colorConverter.getColorFromString("lightgray"));
            attString.addAttribute(TextAttribute.FONT, smallerFont);
            viewRoot.getStyleRangeManager().annotate(attString, boxView);
            TextFactory textFactory= viewRoot.getTextFactory();
            // The finally block restores the flag even if creating or painting the text throws, so
            // later text on the shared factory is not left untransformed.
            textFactory.setIgnoreTransform(true); // transform already applied
            try {
                textFactory.createText(
                        new TextDescriptor(boxView, attString.getIterator(), y, smallerFontSize+extraSpace)).paint(destination);
            } finally {
                textFactory.setIgnoreTransform(false); // restore value for further calls...
            }
        }

    }

}
