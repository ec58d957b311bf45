/*
 * Decodes raw bytes as a PDF into a PdfPageSource. Any Exception or LinkageError thrown while
 * parsing makes decode return null, with no error reported.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.sun.pdfview.PDFFile;
import com.dallator.xml.core.view.css.ViewRoot;

import java.net.URL;
import java.nio.ByteBuffer;

public class PdfImageLoader implements ImageDecoder {

   @Override
   public LoadedImage decode(URL url, byte[] bytes, ViewRoot viewRoot, LazyImage.ImageInfoSink sink) {
      try {
         return new PdfPageSource(new PDFFile(ByteBuffer.wrap(bytes)));
      }
      catch (Exception | LinkageError e) {
         return null;
      }
   }

}
