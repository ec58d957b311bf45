/*
 * Parses the raw bytes as an SVG document with Batik, using the URL as the document URI, and wraps
 * the result in an SVGImg; any exception while parsing or wrapping yields null instead of an
 * image.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import com.dallator.apache.batik.bridge.DocumentLoader;
import com.dallator.apache.batik.bridge.UserAgentAdapter;
import org.w3c.dom.Document;

/**
 * An ImageCreator for SVG images.
 */
public class SVGImageCreator implements ImageCreator {

  @Override
  public Image createImage(URL url, byte[] data, ViewRoot viewRoot) {
    try {
      Document document = createSVGDocument(data, url.toString());
      return new SVGImg(document, viewRoot, url.toString());
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * Uses a fixed local base URI for callers that have no URL of their own, such as the placeholder
   * document in SVGImg.
   */
  public static Document createSVGDocument(byte[] data) throws IOException {
    return createSVGDocument(data, "http://localhost/");
  }

  private static Document createSVGDocument(byte[] data, String uri) throws IOException {
    DocumentLoader loader = new DocumentLoader(new UserAgentAdapter());
    return loader.loadDocument(uri, new ByteArrayInputStream(data));
  }
}
