/*
 * Decodes PDF bytes into image content: the bytes are parsed with PdfReader, and the reader is
 * wrapped in a PdfPageRenderer bound to this writer and render context and named by the URL's
 * text.
 */
package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfWriter;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.ImageDecoder;
import com.dallator.xml.core.view.image.LoadedImage;

import java.net.URL;

public class PdfResourceFactory implements ImageDecoder {

    private final PdfWriter writer;

    public PdfResourceFactory (PdfWriter writer) {
        this.writer = writer;
    }

    /**
     * Parsing or renderer failures return null; the URL and load context take no part in parsing.
     */
    @Override
    public ImageContent load (URL url, byte[] bytes, ViewRoot renderContext,
                    LoadedImage.LoadContext loadContext) {
        try {
            PdfReader r = new PdfReader(bytes);
            return new PdfPageRenderer(r, writer, renderContext, url + "");
        } catch (Exception e) {
            return null;
        }
    }

}
