/*
 * Holds the colors a color bar is painted with, converted from fixed CMYK specifications through
 * the color converter of the given ViewRoot. createColors fills the border color and the two color
 * arrays. Until it runs, or after reset, the arrays are null and isColorsAvailable reports false.
 * ColorBarPainter checks isColorsAvailable and reads the border color from here when it paints.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;

public class ColorBarPainterData {
    private static final CSSValueImpl borderColorSpec = new CSSValueImpl("cmyk(0%, 0%, 0%, 80%)");
    private static final CSSValueImpl[] gradientTintSpecs = new CSSValueImpl[] {
        new CSSValueImpl("cmyk(100%, 100%, 100%, 0%)"),
        new CSSValueImpl("cmyk( 90%,  90%,  90%, 0%)"),
        new CSSValueImpl("cmyk( 80%,  80%,  80%, 0%)"),
        new CSSValueImpl("cmyk( 70%,  70%,  70%, 0%)"),
        new CSSValueImpl("cmyk( 60%,  60%,  60%, 0%)"),
        new CSSValueImpl("cmyk( 50%,  50%,  50%, 0%)"),
        new CSSValueImpl("cmyk( 40%,  40%,  40%, 0%)"),
        new CSSValueImpl("cmyk( 30%,  30%,  30%, 0%)"),
        new CSSValueImpl("cmyk( 20%,  20%,  20%, 0%)"),
        new CSSValueImpl("cmyk( 10%,  10%,  10%, 0%)"),
        new CSSValueImpl("cmyk( 0%,    0%,   0%, 0%)")
    };
    private static final CSSValueImpl[] progressiveColorSpecs = new CSSValueImpl[] {
        new CSSValueImpl("cmyk(   0%,   0%, 100%,   0%)"),
        new CSSValueImpl("cmyk(   0%, 100%,   0%,   0%)"),
        new CSSValueImpl("cmyk( 100%,   0%,   0%,   0%)"),
        new CSSValueImpl("cmyk( 100%, 100%,   0%,   0%)"),
        new CSSValueImpl("cmyk( 100%,   0%, 100%,   0%)"),
        new CSSValueImpl("cmyk(   0%, 100%, 100%,   0%)"),
        new CSSValueImpl("cmyk(   0%,   0%,   0%, 100%)"),
        new CSSValueImpl("cmyk( 0%,  0%, 50%,  0%)"),
        new CSSValueImpl("cmyk( 0%, 50%,  0%,  0%)"),
        new CSSValueImpl("cmyk(50%,  0%,  0%,  0%)"),
        new CSSValueImpl("cmyk( 0%,  0%,  0%, 50%)")
    };

    private Color borderColor;                  // 80% black; used for painting the frame of the colorbar
    private Color[] gradientTint;               // gradient of 100..0% CMY tints
    private Color[] progressiveColor;           // process and secondary colors, black and 50% tints via cmyk

    private ViewRoot viewRoot;


    public ColorBarPainterData(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    /**
     * Converts each spec in array order, so index i of gradientTint or progressiveColor matches
     * index i of its spec array. A spec that fails to convert leaves null at its index.
     */
    public void createColors() {
        borderColor = parseColor(borderColorSpec);
        gradientTint = new Color[gradientTintSpecs.length];
        for(int i=0; i<gradientTint.length; i++) {
            gradientTint[i] = parseColor(gradientTintSpecs[i]);
        }
        progressiveColor = new Color[progressiveColorSpecs.length];
        for(int i=0; i<progressiveColor.length; i++) {
            progressiveColor[i] = parseColor(progressiveColorSpecs[i]);
        }
    }

    /**
     * Passes null as the converter's second argument. On a DallaTorException, the exception is
     * handed to the converter's setTerminatingException together with the view root, and null is
     * returned instead of throwing. Callers therefore see a failure only as a null color.
     */
    public Color parseColor(CSSValueImpl colorSpec) {
        Color result;
        try {
            result = viewRoot.getColorConverter().parseColor(colorSpec, null);
        }
        catch(DallaTorException e) {
            viewRoot.getColorConverter().setTerminatingException(viewRoot, e);
            result = null;
        }
        return result;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color[] getGradientTint() {
        return gradientTint;
    }

    public Color[] getProgressiveColor() {
        return progressiveColor;
    }

    /**
     * Checks only that the two arrays exist, not borderColor or the arrays' entries, so it can be
     * true while individual colors are null.
     */
    public boolean isColorsAvailable() {
        return gradientTint!=null && progressiveColor!=null;
    }

    /**
     * Clears the two arrays, so isColorsAvailable turns false until createColors runs again.
     * borderColor keeps its last value.
     */
    public void reset() {
        gradientTint = null;
        progressiveColor = null;
    }

}
