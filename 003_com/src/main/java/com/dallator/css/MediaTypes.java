package com.dallator.css;

/**
 * This interface holds the names of media types and media groups.
 */
public interface MediaTypes {

    /**
     * This media is intended for Braille tactile feedback devices.
     */
    public static final String brailleType = "braille";

    /**
     * This media is intended for paged Braille printers.
     */
    public static final String embossedType = "embossed";

    /**
     * This media is intended for hand-held devices.
     */
    public static final String handheldType = "handheld";

    /**
     * This media is intended for paged material and for documents viewed on screen in print preview mode.
     */
    public static final String printType = "print";

    /**
     * This media is intended for projected presentations.
     */
    public static final String projectionType = "projection";

    /**
     * This media is intended primarily for color computer screens.
     */
    public static final String screenType = "screen";

    /**
     * This media is intended for speech synthesizers.
     */
    public static final String speechType = "speech";

    /**
     * This media is intended for media using a fixed-pitch character grid, such as teletypes and terminals.
     */
    public static final String ttyType = "tty";

    /**
     * This media is intended for television screens.
     */
    public static final String tvType = "tv";

    /**
     * This type is special. It describes all media types.
     */
    public static final String allType = "all";

    /**
     * Media group of continuous media.
     */
    public static final String continuousType = "continuous";

    /**
     * Media group of paged media.
     */
    public static final String pagedType = "paged";

    /**
     * Media group of visual media.
     */
    public static final String visualType = "visual";

    /**
     * Media group of audio media.
     */
    public static final String audioType = "audio";

    /**
     * Media group of tactile media.
     */
    public static final String tactileType = "tactile";

    /**
     * Media group of grid media.
     */
    public static final String gridType = "grid";

    /**
     * Media group of bitmap media.
     */
    public static final String bitmapType = "bitmap";

    /**
     * Media group of interactive media.
     */
    public static final String interactiveType = "interactive";

    /**
     * Media group of static media.
     */
    public static final String staticType = "static";

    /**
     * The proprietary "-ro-martha" media type.
     */
    public static final String roMarthaType = "-ro-martha";

    /**
     * A second constant for the screen media type.
     */
    public static final String screenAlias = "screen";

    /**
     * Checks whether the given type is a media type.
     *
     * @param type the string representation of a type that should be checked for whether it is a valid media type.
     * @return true if the given type name is a known media type, else false.
     */
    public boolean isMediaType(String type);
}
