package com.dallator.pdfreactor.webservice;

/**
 * This class represents data for user style sheets and integration style sheets.
 *
 */
public class PDFreactorWebserviceStyleSheetData extends PDFreactorWebserviceXSLTStyleSheetData {

    private String media = null;
    private String title = null;

    /**
     * Gets the &quot;media&quot; attribute for the style sheet.
     * 
     * @return The &quot;media&quot; attribute for the style sheet.
     */
    public String getMedia() {
        return this.media;
    }

    /**
     * Sets the &quot;media&quot; attribute for the style sheet.
     * 
     * @param media
     *            The &quot;media&quot; attribute for the style sheet.
     */
    public void setMedia(final String media) {
        this.media = media;
    }


    /**
     * Gets the &quot;title&quot; attribute for the style sheet.
     * 
     * @return The &quot;title&quot; attribute for the style sheet.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Sets the &quot;title&quot; attribute for the style sheet.
     * 
     * @param title
     *            The &quot;title&quot; attribute for the style sheet.
     */
    public void setTitle(final String title) {
        this.title = title;
    }

}
