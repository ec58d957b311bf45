/*
 * Lays out and paints a MathML formula through a JEuclid view. updateStyle rebuilds the view only
 * when the box color or font size changes, and caches width, height, ascent and baseline in
 * fields. The getters return those cached values, which stay at their initial 16 until a layout
 * succeeds. paintContent draws the cached view, and falls back to the superclass painting when no
 * view exists or drawing throws.
 */
package com.dallator.xml.replacedElements;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.sourceforge.jeuclid.context.Display;
import com.dallator.sourceforge.jeuclid.context.LayoutContextImpl;
import com.dallator.sourceforge.jeuclid.context.Parameter;
import com.dallator.sourceforge.jeuclid.layout.JEuclidView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;

/**
 * Drawer for MathML replaced elements.
 */
public class MathMLReplacedElement extends AbstractReplacedElement {

    /**
     * A shared 1x1 image context used only for measuring during layout; nothing painted on it is
     * shown.
     */
    private static final Graphics2D measureGraphics =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    private JEuclidView layoutView = null;

    private Color lastColor = null;
    private CSSValueImpl lastFontSize = null;

    int intrinsicWidth = 16;
    int intrinsicHeight = 16;
    int baseline = 0;

    float ascent = 16;

    public MathMLReplacedElement() {
    }

    @Override
    public void updateStyle() {
        try {
            //create new renderer only if color or size changes
            BoxView boxView = getBoxView();
            Color mathColor = boxView.getColor();
            CSSValueImpl fontSizeValue = boxView.getCSSValue("font-size");

            // The null checks force a build on the first call; afterwards a rebuild needs a
            // changed color or font-size value.
            if (layoutView == null || lastColor == null || !lastColor.equals(mathColor) || lastFontSize == null ||
                    !lastFontSize.equals(fontSizeValue)) {
                lastColor = mathColor;
                lastFontSize = fontSizeValue;
                ViewRoot viewRoot = boxView.getViewRoot();

                LayoutContextImpl layoutContext = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
                // Reads font-size in CSS pixels, converts it with getCorePixel, then scales it by
                // the CSS-to-device resolution ratio to give the math size.
                layoutContext.setParameter(Parameter.MATHSIZE, (viewRoot.getCorePixel(fontSizeValue.getFloatValue((short) 5, viewRoot.getCssPixelResolution())) / viewRoot.getOutputDeviceResolution()) * viewRoot.getCssPixelResolution());
                layoutContext.setParameter(Parameter.MATHCOLOR, mathColor);
                layoutContext.setParameter(Parameter.DISPLAY, boxView.isInline() ? Display.INLINE : Display.BLOCK);
                // Each call puts the named font at the front of the default family list, so it is
                // tried first.
                addFontFamily(layoutContext, Parameter.FONTS_SANSSERIF, "Arial");
                addFontFamily(layoutContext, Parameter.FONTS_SERIF, "Times New Roman");
                addFontFamily(layoutContext, Parameter.FONTS_MONOSPACED, "Courier New");

                //initialize layout of the MathML

                layoutView = new JEuclidView(boxView.getNodeOrAnonymousNode(),
                        layoutContext, measureGraphics);
                ascent = layoutView.getAscentHeight();
                intrinsicWidth = Math.round(layoutView.getWidth());
                intrinsicHeight = Math.round(ascent + layoutView.getDescentHeight());
                // Converts the descent by the device-to-CSS resolution ratio. Example: descent 6,
                // CSS 96, device 72 gives 4.5, rounded to 5.
                baseline = Math.round(layoutView.getDescentHeight() / viewRoot.getCssPixelResolution() * viewRoot.getOutputDeviceResolution());
            }
        } catch (Exception e) {
            // On failure, the previous view and sizes are kept.
            e.printStackTrace(System.out);
        }
    }

    @Override
    public void paintContent(Graphics2D graphics) {
        if (layoutView != null) {
            try {
                // The clip reaches one box size beyond each side, so glyphs that overhang the box
                // are not cut. Example: width 40 and height 20 give clip (-40, -20, 120, 60).
                graphics.setClip(-getIntrinsicWidth(), -getIntrinsicHeight(), getIntrinsicWidth() * 3, getIntrinsicHeight() * 3);
                // Drawing at y = ascent places the baseline there, so the top of the formula sits
                // at 0.
                layoutView.draw(graphics, 0, ascent);
                return;
            } catch (Exception e) {
                //don't crash printing
                e.printStackTrace(System.out);
            }
        }
        super.paintContent(graphics);
    }

    /**
     * Get the width of the formula.
     *
     * @return the width of the formula in pixels.
     */
    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    /**
     * Get the height of the formula.
     *
     * @return the height of the formula in pixels.
     */
    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }


    @Override
    public int getBaseline() {
        return baseline;
    }

    private void addFontFamily(LayoutContextImpl layoutContext, Parameter fontParameter, String font) {
        // Copies the current list into a new one and sets that new list, so the default context's
        // list is not changed in place.
        List<String> oldFontFamilies = new LinkedList<String>((List) layoutContext.getParameter(fontParameter));
        oldFontFamilies.add(0, font);
        layoutContext.setParameter(fontParameter, oldFontFamilies);
    }

}
