package com.dallator.xml.core.color;

import com.dallator.xml.core.color.ColorSpaces2.ColorSpaceType;
import com.dallator.xml.core.color.ColorSpaces2.RenderingIntent;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;

/**
 * Settings for mapping colors to the output color space: the output space
 * (sRGB or CMYK), whether colors are converted, the color space from an
 * optional ICC profile, whether that profile is included and the rendering
 * intent.
 */

public class OutputColorConfig {

    /**
     * The color space type of the output document.
     */
    private final ColorSpaceType outputSpace;

    private final boolean convertColors;

    /**
     * The color space of the given ICC profile, or the default one if no
     * profile was given.
     */
    private final ColorSpace colorSpace;

    private final boolean includeProfile;

    private final RenderingIntent renderingIntent;

    /**
     * The defaults are sRGB output, no conversion, no profile, and PERCEPTIVE, so isCmykAllowed
     * returns true.
     */
    protected OutputColorConfig() {
        outputSpace = ColorSpaceType.SRGB;
        convertColors = false;
        colorSpace = ColorSpaces2.CUSTOM_SPACE;
        includeProfile = false;
        renderingIntent = RenderingIntent.PERCEPTIVE;
    }

    public OutputColorConfig(ColorSpaceType outputSpace, boolean convertColors,
                             ICC_Profile profile, boolean includeProfile,
                             RenderingIntent renderingIntent) {
        // Only SRGB and CMYK pass. A null outputSpace ends in a NullPointerException from
        // toString.
        if (outputSpace != ColorSpaceType.SRGB && outputSpace != ColorSpaceType.CMYK)
            throw new IllegalArgumentException("Output color space " +
                                                       outputSpace.toString() + " is not allowed.");
        this.outputSpace = outputSpace;
        this.convertColors = convertColors;
        // Without a profile, the shared CUSTOM_SPACE is used. Otherwise each config wraps the
        // profile in its own ICC_ColorSpace.
        colorSpace = profile == null ? ColorSpaces2.CUSTOM_SPACE : new ICC_ColorSpace(profile);
        this.includeProfile = includeProfile;
        // A null intent falls back to PERCEPTIVE, matching the default constructor.
        this.renderingIntent = renderingIntent != null ? renderingIntent : RenderingIntent.PERCEPTIVE;
    }

    public final boolean isConvertColors() {
        return convertColors;
    }

    public final ColorSpace getColorSpace() {
        return colorSpace;
    }

    public final boolean isIncludeProfile() {
        return includeProfile;
    }

    /**
     * Colors that are not converted pass through in any space. With conversion on, CMYK is allowed
     * only for CMYK output, so SRGB output with conversion returns false.
     */
    public boolean isCmykAllowed() {
        return !convertColors || outputSpace == ColorSpaceType.CMYK;
    }

    public RenderingIntent getRenderingIntent() {
        return renderingIntent;
    }

    public ColorSpaceType getOutputSpace() {
        return outputSpace;
    }

}
