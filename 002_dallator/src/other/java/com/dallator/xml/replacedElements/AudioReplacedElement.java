/*
 * Adapts the media replaced element for audio. It reports -1 for both media dimensions and uses a
 * 300 by 32 fallback size. When the inherited hasControls flag is off, the intrinsic size is 0 by
 * 0 and nothing is painted. With controls, painting draws the inherited placeholder and overlay
 * through an inner painter that supplies a light-grey play triangle and the media name as
 * light-grey text.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.decoration.TextBlock;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.font.TextAttribute;
import java.text.AttributedString;

public class AudioReplacedElement extends MediaReplacedElement {

    public static final int DEFAULT_INTRINSIC_WIDTH = 300;
    public static final int DEFAULT_INTRINSIC_HEIGHT = 32;

    private AudioControlsPainter controlsPainter = new AudioControlsPainter(this);

    @Override
    protected boolean isNonEmptyValue(CSSValueImpl value) {
        // A value counts as non-empty only when the inherited sourceFile is non-empty and the
        // superclass also accepts the value.
        return !StringUtils.isEmpty(sourceFile) && super.isNonEmptyValue(value);
    }

    @Override
    protected int getDefaultWidth() {
        return 0;
    }

    @Override
    protected int getSourceSize() {
        return 0;
    }

    @Override
    protected int getMediaWidth() {
        return -1;
    }

    @Override
    protected int getMediaHeight() {
        return -1;
    }

    @Override
    protected int getFallbackWidth() {
        return DEFAULT_INTRINSIC_WIDTH;
    }

    @Override
    protected int getFallbackHeight() {
        return DEFAULT_INTRINSIC_HEIGHT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Without controls, the width comes from getDefaultWidth and the height from
        // getSourceSize, both 0 here, so the element takes no space.
        if (!hasControls)
            return getDefaultWidth();

        return super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        if (!hasControls)
            return getSourceSize();

        return super.getIntrinsicHeight();
    }

    @Override
    public void paintContent(Graphics2D graphics) {
        if (!hasControls)
            return;

        // The placeholder is painted first, then the overlay is drawn over it.
        controlsPainter.paintPlaceholder(graphics);
        controlsPainter.paintMediaOVerlay(graphics);
    }

    class AudioControlsPainter extends MediaPainter {

        public AudioControlsPainter(AudioReplacedElement audioElement) {
            super(audioElement);
        }

        @Override
        protected void paintControls(Graphics2D graphics, int width, int height) {
            ColorConverter cc = element.getBoxView().getViewRoot().getColorConverter();
            // Example: height 32 gives centre (16,16) and size 32, so the points are (12,8),
            // (24,16) and (12,24): a right-pointing triangle 12 wide and 16 tall.
            int x = height / 2;
            int y = height / 2;
            int size = height;
            int xp[] = {x - size / 8, x + size / 4, x - size / 8};
            int yp[] = {y - size / 4, y, y + size / 4};

            Polygon triangle = new Polygon(xp, yp, yp.length);
            graphics.setColor(cc.parseColor("lightgray"));
            graphics.fillPolygon(triangle);
        }

        @Override
        protected void paintMedia(Graphics2D graphics, int width, int height, String mediaName) {
            ViewRoot vr = element.getBoxView().getViewRoot();
            Font font = AudioReplacedElement.this.getFont();
            // Caps the title font at 15. A 16-point box font is drawn at 15, while a 12-point font
            // stays 12.
            float fontSize = Math.min(font.getSize2D(), 15);
            Font df = font.deriveFont(fontSize);
            ColorConverter cc = vr.getColorConverter();

            int space = 5;

            AttributedString audioTitle = new AttributedString(mediaName);
            audioTitle.addAttribute(TextAttribute.FOREGROUND, cc.parseColor("lightgray"));
            audioTitle.addAttribute(TextAttribute.FONT, df);

            TextBlock tb = vr.getTextToolkit().createTextBlock();
            tb.setText(audioTitle.getIterator());
            tb.setFontRenderContext(vr.getPaintFontRenderContext());
            // Text starts at x = height, to the right of the triangle, which ends at three
            // quarters of the height (24 for 32). y is the font size plus the 5-pixel gap, e.g. 20
            // for a 15-point title.
            tb.setX(height);
            tb.setY(fontSize + space);
            tb.paint(graphics);
        }
    }
}
