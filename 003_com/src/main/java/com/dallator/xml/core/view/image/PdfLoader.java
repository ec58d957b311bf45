package com.dallator.xml.core.view.image;

import com.dallator.sun.pdfview.PDFFile;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.net.URL;
import java.nio.ByteBuffer;

public class PdfLoader implements ImageDecoder {

	@Override
	public ImageContent load(URL _imageUrl, byte[] _imageData, ViewRoot _rootBox, LoadedImage.LoadContext _loadContext) {
        // Any exception or LinkageError returns null, and the caller substitutes the null image.
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(_imageData);
            final PDFFile file = new PDFFile(buffer);
            return new PdfPageSource(file);
        } catch (Exception | LinkageError e) {
            // Image could not be loaded => exceptions are swallowed because the null image is substituted
        }
        return null;

	}
}
