/*
 * Reads the color-stop part of a gradient's CSS value list into ColorStop objects on the given
 * descriptor. The box view resolves the colors and lengths.
 */
package com.dallator.xml.core.view.css.gradients;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;

import java.awt.Color;

public class GradientParser extends CSSValueListExt {

    private final BoxView boxView;
    private final GradientDescriptor gradient;

    public GradientParser(CSSValueImpl[] values, BoxView boxView, GradientDescriptor gradient) {
        super(values);

        if (boxView == null) {
            throw new IllegalArgumentException("box view may not be null");
        }
        if (gradient == null) {
            throw new IllegalArgumentException("gradient may not be null");
        }

        this.boxView = boxView;
        this.gradient = gradient;
    }

    public BoxView getBoxView() {
        return boxView;
    }

    public GradientDescriptor getGradient() {
        return gradient;
    }

    /**
     * Reads a color and then an optional length or percentage, repeating until the next value is
     * not a color. It returns how many values it consumed. Example: red, 20%, blue from index 0
     * adds two stops and returns 3. A list with one value or fewer gives 0.
     */
    public int parseColorStops(int startIndex) {
        if (getLength() > 1) {
            Color color;
            LengthProperty position;
            int i = 0;
            while ((color = getColor(startIndex + i, boxView)) != null) {
                i++;
                position = getLengthOrPercentage(startIndex + i, boxView);
                if (position != null) {
                    i++;
                }
                gradient.addColorStop(new ColorStop(position, color));
            }
            return i;
        }
        return 0;
    }
}
