package com.dallator.xml.core.view;

/**
 * A FontMapper can translate an arbitrary font name into a supported AWT font name.
 * It allows you to change between different font sets by simply replacing the FontMapper.
 */
public interface FontMapper {

    /**
     * Translate a given font name into an AWT font name.
     * @param sourceFontName the font name to translate
     * @return the AWT font name
     */
    String getFontName(String sourceFontName);

    /**
     * Returns the AWT name of the default font.
     * The default font is used whenever another font is to be set but the target font was not found.
     * @return the default font name
     */
    String getDefaultFontName();

    /**
     * This method can be used to specifically set a font mapping, for instance to
     * introduce shortcuts.
     * @param sourceFontName the font name to map
     * @param targetFontName the AWT font name it maps to
     */
    void setFontMapping(String sourceFontName, String targetFontName);

}
