/*
 * XMP schema that declares the pdfxid namespace and stores the GTS_PDFXVersion property, whose
 * value the constructor takes directly.
 */
package com.dallator.lowagie.text.xml.xmp;

public class PdfXSchema extends XmpSchema {

	private static final long serialVersionUID = 5300646169332948168L;

	public static final String DEFAULT_XPATH_URI = "http://www.npes.org/pdfx/ns/id/";
	public static final String DEFAULT_XPATH_ID = "pdfxid";

	public static final String GTS_PDF_X_VERSION = "pdfxid:GTS_PDFXVersion";

	public PdfXSchema(final String version) {

		// Passes the declaration as an xmlns attribute string that binds the pdfxid prefix to the
		// namespace URI.
		super("xmlns:" + DEFAULT_XPATH_ID + "=\"" + DEFAULT_XPATH_URI + "\"");

		addGtsPdfXVersion(version);

	}

	public void addGtsPdfXVersion(final String version) {

		setProperty(GTS_PDF_X_VERSION, version);

	}

}
