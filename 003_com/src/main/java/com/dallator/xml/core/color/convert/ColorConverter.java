package com.dallator.xml.core.color.convert;

import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.SpotColor2;

/**
 * Base for converters into one color space. Each subclass sets targetSpace and dispatches on the
 * input type.
 */
public abstract class ColorConverter {
    protected ColorSpaces2.ColorSpaceType targetSpace = null;

    protected ColorConverterRegistry colorManager;

    /**
     * Converts a color into the target color space of this converter.
     *
     * @param input the color to convert
     * @return the SpotColor2 object representing the converted color
     */
    public abstract SpotColor2 convert(SpotColor2 input);

    /**
     * This must be set before convert runs. Subclasses use it for intermediate conversions and for
     * creating colors.
     */
    protected void setColorManager(ColorConverterRegistry colorManager) {
        this.colorManager = colorManager;
    }

    protected String conversionError(SpotColor2 input) {
        // targetSpace stays null unless the subclass constructor assigns it.
        return "Conversion from " + input.getType().toString() + " to " + targetSpace.toString() + " is not implemented";
    }
}
