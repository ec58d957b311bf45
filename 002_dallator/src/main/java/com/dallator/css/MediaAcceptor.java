package com.dallator.css;

/**
 * Defines an entity which will accept media type when evaluating CSS Parser instance.
 */
public interface MediaAcceptor {

    /**
     * Keyword values as they appear in media rules.
     */
    public static final String BRAILLE_MEDIATYPE = "braille";
    public static final String EMBOSSED_MEDIATYPE = "embossed";
    public static final String HANDHELD_MEDIATYPE = "handheld";
    public static final String PRINT_MEDIATYPE = "print";
    public static final String PROJECTION_MEDIATYPE = "projection";
    public static final String SCREEN_MEDIATYPE = "screen";
    public static final String SPEECH_MEDIATYPE = "speech";
    public static final String TTY_MEDIATYPE = "tty";
    public static final String TV_MEDIATYPE = "tv";
    /**
     * Matches every media type.
     */
    public static final String ALL_MEDIATYPES = "all";
    /**
     * The keywords from here on name media groups rather than single media types.
     */
    public static final String CONTINUOUS_MEDIATYPE = "continuous";
    public static final String PAGED_MEDIATYPE = "paged";
    public static final String VISUAL_MEDIATYPE = "visual";
    public static final String AUDIO_MEDIATYPE = "audio";
    public static final String TACTILE_MEDIATYPE = "tactile";
    /**
     * Together with "bitmap", describes how the medium shows content.
     */
    public static final String GRID_MEDIATYPE = "grid";
    public static final String BITMAP_MEDIATYPE = "bitmap";
    /**
     * Together with "static", describes whether the medium can respond to the user.
     */
    public static final String INTERACTIVE_MEDIATYPE = "interactive";
    public static final String STATIC_MEDIATYPE = "static";

    /**
     * Tells whether the given media type is accepted by the MediaAcceptor.
     *
     * @return true if the media type is accepted
     */
    public boolean acceptMediaType(String mediaType);
}
