/*
 * Parses SVG bytes into a DOM document against the render context's base URI and wraps it in a
 * CachedTemplateImage, whose PDF templates are then reused. Any failure, including a null URL,
 * yields null instead of an exception.
 */
package com.dallator.pdfreactor.image;

import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.SvgLoader;

import java.net.URL;
import java.util.function.Function;

import org.w3c.dom.Document;

@Deprecated
public class TemplateImageLoader extends SvgLoader {

   public TemplateImageLoader(Function<String, DallaTorException> exceptionSupplier) {
      super(exceptionSupplier);
   }

   public ImageContent loadTemplate(URL url, byte[] data, ViewRoot renderContext) {
      try {
         String uri = url.toString();
         Document document = parseDocument(data, uri, renderContext.getBaseUri());
         return new CachedTemplateImage(document, renderContext, uri);
      } catch(Exception e) {
         return null;
      }
   }
}
