/*
 * Creates and updates GenericBox image references for CSS values, and builds gradient objects from
 * CSS gradient functions. updateImage reuses or creates a GenericBox, loads the value into it and
 * returns null whenever nothing usable results. createBackgroundImage maps the function name, in
 * any case and with or without the -ro- prefix, to a linear or radial gradient, repeating or not,
 * and fills it by running a parser over the function's arguments.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.FunctionImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.gradient.DirectionParser;
import com.dallator.xml.core.view.css.gradient.Gradient;
import com.dallator.xml.core.view.css.gradient.LinearGradient;
import com.dallator.xml.core.view.css.gradient.RadialGradient;
import com.dallator.xml.core.view.css.gradient.RadialGradientParser;

import java.net.MalformedURLException;

public class ImageReferenceFactory {

    private final ViewRoot viewRoot;

    public ImageReferenceFactory(ViewRoot viewRoot) {
        this.viewRoot =viewRoot;
    }

    /**
     * Returns either a GenericBox that holds an image or null; a passed-in reference that is not
     * kept is released on every path. Only a loadable URL or a function value is attempted.
     */
    public GenericBox updateImage(BoxView box, GenericBox imgRef,
            CSSValueImpl value, boolean revalidateOnLoad, int sizeMode)
    {
        if (value.isLoadableDestination() || (value.getFunctionValue()!=null)) {
            try {
                if (imgRef == null) {
                    imgRef = new GenericBox(box, sizeMode);
                } else {
                    // A reused reference keeps its original box and size mode; the box and
                    // sizeMode arguments are used only for a new one.
                    imgRef.release();
                }
                imgRef.load(value, revalidateOnLoad);
                // Happens for a function that is not a recognised gradient, or when a load failed
                // at once inside load().
                if (imgRef.getImage() == null) {
                    imgRef = null;
                }
                return imgRef;
            } catch (MalformedURLException e) {
                viewRoot.getLog().resourceWarning("Image URL %%url%% is invalid", value.toString(), e);
            }
        }
        if (imgRef != null) {
            imgRef.release();
        }
        return null;
    }


    /**
     * Returns null for a null value, a value without a function, a function without arguments, an
     * unknown function name, or arguments the parser rejects.
     */
    public Gradient createBackgroundImage(BoxView box, CSSValueImpl val) {
        Gradient ret = null;
        if (val != null) {
            FunctionImpl gradientFunction = val.getFunctionValue();
            if (gradientFunction != null && (gradientFunction.getLength() > 0)) {

                String name = gradientFunction.getFunctionName();
                if (name != null) {
                    if ((name.equalsIgnoreCase("-ro-linear-gradient") ||
                            name.equalsIgnoreCase("linear-gradient"))) {
                        ret = createLinearGradient(box, gradientFunction, false);
                    } else if ((name.equalsIgnoreCase("-ro-radial-gradient") ||
                            name.equalsIgnoreCase("radial-gradient"))) {
                        ret = createRadialGradient(box, gradientFunction, false);
                    } else if ((name.equalsIgnoreCase("-ro-repeating-linear-gradient") ||
                            name.equalsIgnoreCase("repeating-linear-gradient"))) {
                        ret = createLinearGradient(box, gradientFunction, true);
                    } else if ((name.equalsIgnoreCase("-ro-repeating-radial-gradient") ||
                            name.equalsIgnoreCase("repeating-radial-gradient"))) {
                        ret = createRadialGradient(box, gradientFunction, true);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Parsing starts at argument 0; a non-positive parser result discards the gradient.
     */
    private LinearGradient createLinearGradient(BoxView box, FunctionImpl funcImpl, boolean repeating) {
        LinearGradient result =null;

        CSSValueImpl[] cssValues =toCssValueArray(funcImpl);
        if (cssValues != null) {
            result = new LinearGradient();
            result.setRepeating(repeating);

            final DirectionParser directionParser = new DirectionParser(cssValues, box, result);

            if (directionParser.parse(0) <= 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Mirrors createLinearGradient, but uses RadialGradient and its parser.
     */
    private RadialGradient createRadialGradient(BoxView box, FunctionImpl funcImpl, boolean repeating) {
        RadialGradient result =null;

        CSSValueImpl[] cssValues =toCssValueArray(funcImpl);
        if (cssValues != null) {
            result = new RadialGradient();
            result.setRepeating(repeating);

            final RadialGradientParser directionParser = new RadialGradientParser(cssValues, box, result);

            if (directionParser.parse(0) <= 0) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Copies the function's arguments into an array, casting each item to CSSValueImpl; gives null
     * for a missing function or one without arguments.
     */
    private CSSValueImpl[] toCssValueArray(FunctionImpl funcImpl) {
        if (funcImpl != null) {
            int len = funcImpl.getLength();
            if (len > 0) {
                CSSValueImpl[] result = new CSSValueImpl[len];
                for (int i = 0; i < len; i++) {
                    result[i] = (CSSValueImpl) funcImpl.item(i);
                }
                return result;
            }
        }
        return null;
    }
}
