/*
 * Renders an audio element as a control strip with no picture of its own: it picks the audio
 * source, reports a 300 by 32 base size to the media superclass, and paints a placeholder plus an
 * overlay through an inner painter. The inherited sourceUrl decides both the link target and
 * whether controls may be shown. The inherited controlsVisible flag decides whether the element
 * has any size and whether anything is painted. The inner AudioControlsPainter draws a play
 * triangle and the source text, using the owning element's view root, colour converter and font.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.font.TextFont;
import com.dallator.util.TextUtil;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.decoration.TextBox;

import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.geom.GeneralPath;
import java.text.AttributedString;

public class AudioReplacedElement extends MediaReplacedElement {

    /**
     * Base size handed to the superclass through getBaseWidth and getBaseHeight.
     */
    public static final float DEFAULT_INTRINSIC_WIDTH = 300f;
    public static final float DEFAULT_INTRINSIC_HEIGHT = 32f;
    
    /**
     * One painter per element; it keeps this element as its owner so the overlays can reach the
     * element's view root and font.
     */
    private AudioControlsPainter controlsPainter = new AudioControlsPainter(this);

    @Override
    protected CSSValueImpl getSourceValue() {
        CSSValueImpl result = super.getSourceValue();
        // An inherited value that is a string but empty is treated as absent and replaced by what
        // buildSourceChildValue derives; null or non-string values pass through unchanged.
        if (result != null && result.isString() && TextUtil.isEmpty((CharSequence) result.getStringValue())) {
            // empty string value: use the value built from the element instead
            result = buildSourceChildValue();
        }
        return result;
    }

    @Override
    public String getLinkTarget() {
        // Returns null rather than an empty string, so an audio element without a URL yields no
        // link.
        return TextUtil.isEmpty((CharSequence) sourceUrl) ? null : sourceUrl;
    }

    @Override
    protected boolean hasControls(CSSValueImpl controls) {
        // Without a source URL no controls are reported, whatever the controls value says;
        // otherwise the superclass decides.
        return !TextUtil.isEmpty((CharSequence) sourceUrl) && super.hasControls(controls);
    }

    // ---------------------------------------------------------------------
    // sizing
    // ---------------------------------------------------------------------

    @Override
    protected float getMediaWidth() {
        // Audio has no picture, so its media size is 0 by 0; this is also the intrinsic size
        // whenever controls are hidden.
        return 0;
    }

    @Override
    protected float getMediaHeight() {
        return 0;
    }

    @Override
    protected float getDefaultWidth() {
        return -1f;
    }

    @Override
    protected float getDefaultHeight() {
        return -1f;
    }

    @Override
    protected float getBaseWidth() {
        return DEFAULT_INTRINSIC_WIDTH;
    }

    @Override
    protected float getBaseHeight() {
        return DEFAULT_INTRINSIC_HEIGHT;
    }

    @Override
    public float getIntrinsicWidth() {
        // Hidden controls collapse the element to width 0 via getMediaWidth; visible controls
        // defer to the superclass sizing.
        return controlsVisible ? super.getIntrinsicWidth() : getMediaWidth();
    }

    @Override
    public float getIntrinsicHeight() {
        return controlsVisible ? super.getIntrinsicHeight() : getMediaHeight();
    }

    // ---------------------------------------------------------------------
    // painting
    // ---------------------------------------------------------------------

    @Override
    public void paintContent(Graphics2D g2) {
        // Nothing is painted while controls are hidden, which matches the 0 by 0 intrinsic size;
        // the placeholder is drawn before the overlay so the overlay lands on top.
        if (!controlsVisible) return;
        controlsPainter.paintPlaceholder(g2);
        controlsPainter.paintMediaOVerlay(g2);
    }

    class AudioControlsPainter extends MediaPainter {

        public AudioControlsPainter(AudioReplacedElement owner) {
            super(owner);
        }

        @Override
        protected void drawPlaceholderOverlay(Graphics2D g2, float w, float h) {
            ColorConverter cc = owner.getBoxView().getViewRoot().getColorConverter();
            // The triangle sits in an h-by-h square at the left edge and ignores w; for h = 32 the
            // centre is (16,16) and the points are (12,8), (24,16) and (12,24).
            float cx = h / 2;
            float cy = h / 2;
            float size = h;
            GeneralPath triangle = new GeneralPath();
            triangle.moveTo(cx - size/8, cy - size/4);
            triangle.lineTo(cx + size/4, cy);
            triangle.lineTo(cx - size/8, cy + size/4);
            triangle.closePath();
            g2.setColor(cc.parseColor("lightgray"));
            g2.fill(triangle);
        }

        @Override
        protected void drawSourceOverlay(Graphics2D g2, float w, float h, String text) {
            ViewRoot root = owner.getBoxView().getViewRoot();
            TextFont font = AudioReplacedElement.this.getTextFont();
            // Text size is capped at 15, so a font of size 20 is drawn at 15 while one of 12 keeps
            // 12; the text box then gets a base size of the capped size plus the margin, e.g. 15 +
            // 5 = 20.
            float fontSize = Math.min(font.getFontSize(), 15.0F);
            TextFont sizedFont = font.deriveSize(fontSize);

            ColorConverter cc = root.getColorConverter();
            final int MARGIN = 5;

            AttributedString attributedText = new AttributedString(text);
            attributedText.addAttribute(TextAttribute.FOREGROUND, cc.parseColor("lightgray"));
            attributedText.addAttribute(TextAttribute.FONT, sizedFont);
            TextBox textLayout = root.getTextToolkit().createTextLayout();
            textLayout.setText(attributedText);
            // The layout takes the view root's font render context and transform so its text
            // metrics match the current rendering.
            textLayout.setRenderingState(root.getFontRenderContext(), root.getTransform());
            textLayout.setFontSize(h);
            textLayout.setBaseSize(fontSize + MARGIN);
            textLayout.paint(g2);
        }
    }

}
