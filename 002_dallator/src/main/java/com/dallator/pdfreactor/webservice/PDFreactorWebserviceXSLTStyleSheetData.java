package com.dallator.pdfreactor.webservice;

/**
 * This class represents data for XSLT style sheets.
 *
 */
public class PDFreactorWebserviceXSLTStyleSheetData {

    private String content = null;
    private String uri = null;


    /**
     * Gets the contents of the XSL or CSS style sheet.
     * 
     * @return The contents of the XSL or CSS style sheet.
     */
    public String getContent() {
        return this.content;
    }

    /**
     * Sets the contents of the XSL or CSS style sheet.
     * 
     * @param content
     *            The contents of the XSL or CSS style sheet.
     */
    public void setContent(final String content) {
        this.content = content;
    }


    /**
     * Gets the URI of an XSL or CSS style sheet.
     *
     * @return The URI of an XSL or CSS style sheet.
     */
    public String getURI() {
        return this.uri;
    }

    /**
     * Sets the URI of an XSL or CSS style sheet.
     * 
     * @param uri
     *          The URI of an XSL or CSS style sheet.
     */
    public void setURI(final String uri) {
        this.uri = uri;
    }

}
