/*
 * Adds the box used to resolve colors and lengths and the descriptor that receives the parsed
 * stops to the value reader; both are required at construction. parseStops reads a run of color
 * stops and returns how many values it used.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CssValue;

import java.awt.Color;

/**
 * CSS gradient parser.
 */
public class GradientParser extends ValueArgs {

    /** Box view */
    private final BlockBox boxView;

    /** The gradient descriptor */
    private final GradientDescriptor gradient;



    public GradientParser(CSSValueImpl[] values, BlockBox boxView, GradientDescriptor gradient) {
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



    public BlockBox getBoxView() {
        return boxView;
    }



    public GradientDescriptor getGradient() {
        return gradient;
    }



    /**
     * Parses color stops.
     */
    public int parseStops(int index) {
        // Each color may be followed by up to two lengths, and each length adds a stop of that
        // color. A missing length leaves the position to ColorStops. For example, red 10% 30% blue
        // yields three stops and returns 4, and fewer than two values return 0.
        int len = 0;
        if (size() > 1) {
            Color color = colorAt(index + len, boxView);
            while (color != null) {
                len++;

                CssValue length1, length2;
                length1 = lengthOrPercentageAt(index + len, boxView);
                if (length1 != null) {
                    len++;

                    // color length [length...]
                    gradient.addStop(new ColorStop(length1, color));
                } else {
                    // color [position ...]
                    gradient.addStop(new ColorStop(length1, color));
                }

                // Without a first length, len hasn't moved, so this reads the same value and finds
                // nothing; a second stop needs a first length.
                length2 = lengthOrPercentageAt(index + len, boxView);
                if (length2 != null) {
                    gradient.addStop(new ColorStop(length2, color));

                    len++;
                }

                color = colorAt(index + len, boxView);
            }
        }

        return len;
    }
}
