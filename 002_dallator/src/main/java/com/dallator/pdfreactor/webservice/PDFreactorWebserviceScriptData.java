package com.dallator.pdfreactor.webservice;

/**
 * This class represents data for user scripts.
 *
 */
public class PDFreactorWebserviceScriptData extends PDFreactorWebserviceXSLTStyleSheetData {

    private boolean beforeDocumentScripts = false;


    /**
     * Gets if scripts should be run before document load.
     * 
     * (Default: false)
     * 
     * @return True if scripts should be run before document load.
     */
    public boolean isBeforeDocumentScripts() {
        return this.beforeDocumentScripts;
    }

    /**
     * Sets if scripts should be run before document load.
     * 
     * (Default: false)
     * 
     * @param beforeDocumentScripts
     *            True if scripts should be run before document load.
     */
    public void setBeforeDocumentScripts(final boolean beforeDocumentScripts) {
        this.beforeDocumentScripts = beforeDocumentScripts;
    }

}
