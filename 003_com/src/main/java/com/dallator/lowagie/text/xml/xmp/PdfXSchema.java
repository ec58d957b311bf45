/*
 * Builds an XMP schema that declares the pdfxid namespace and records the PDF/X version string
 * under the `pdfxid:GTS_PDFXVersion` property.
 */
package com.dallator.lowagie.text.xml.xmp;

/**
 * Meta information pertaining to the PDF/X standard.
 */
public class PdfXSchema extends XmpSchema {

    private static final long serialVersionUID = 5300646169332948168L;

    public static final String DEFAULT_XPATH_ID = "pdfxid";

    public static final String DEFAULT_XPATH_URI = "http://www.npes.org/pdfx/ns/id/";

    public static final String GTS_PDF_X_VERSION = DEFAULT_XPATH_ID + ":" + "GTS_PDFXVersion";

    public PdfXSchema(String gtsPdfXVersion) {
        // The superclass receives the full namespace declaration attribute text, and the version
        // property is set right after.
        super("xmlns:" + DEFAULT_XPATH_ID + "=\"" + DEFAULT_XPATH_URI + "\"");
        addGtsPdfXVersion(gtsPdfXVersion);
    }

	/**
	 * Uses `setProperty`, so calling this again is expected to replace the earlier version value.
	 */
	public void addGtsPdfXVersion(String gtsPdfXVersion) {
		setProperty(GTS_PDF_X_VERSION, gtsPdfXVersion);
	}

}
