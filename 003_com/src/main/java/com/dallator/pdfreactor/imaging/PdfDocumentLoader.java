/*
 * Decodes image bytes as a PDF document and wraps the parsed reader, together with the output
 * writer, in a PdfPageImportView.
 */
package com.dallator.pdfreactor.imaging;

import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageDecoder;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.net.URL;

/**
 * Every view this decoder creates shares the writer given at construction.
 */
public class PdfDocumentLoader implements ImageDecoder {

    // **************************************************************************************************************************************
    // ** Constants **
    // **************************************************************************************************************************************

    private final PdfWriter writer;

    // **************************************************************************************************************************************
    // ** Constructors **
    // **************************************************************************************************************************************

    public PdfDocumentLoader(PdfWriter writer) {
	this.writer = writer;
    }

    // **************************************************************************************************************************************
    // ** Public Methods **
    // **************************************************************************************************************************************

    @Override
    public LoadedImage decode(URL url, byte[] data, ViewRoot context, LazyImage.ImageInfoSink sink) {
	try {
	    // Any failure while parsing the bytes or building the view yields null instead of an
	    // exception.
	    PdfReader reader = new PdfReader(data);
	    // The URL is passed as a string, which is the text "null" when no URL is given.
	    return new PdfPageImportView(reader, writer, context, url + "");
	} catch (Exception e) {
	}
	return null;
    }

}
