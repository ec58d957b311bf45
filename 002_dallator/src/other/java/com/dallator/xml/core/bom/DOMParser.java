/*
 * DOM parser object for scripts. A string is parsed with DocumentLoader2, using a parse mode
 * chosen from the MIME type, and the resulting Document is wrapped for the calling scope. The
 * script-facing entry passes a null scope, and any exception during parsing or wrapping becomes a
 * null result.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.DocumentLoader2;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Parser implementation for the browser object model.
 */
public class DOMParser extends WrappingScriptableObject {

  public static final String xmlDocType = "application/xml";
  public static final String htmlDocType = "text/html";

  @Override public String getClassName() {
    return "DOMParser";
  }

  public Object jsFunction_parseFromString(String xml, String mimeType) {
    return parseFromString(xml, mimeType, null);
  }

  public Object parseFromString(String xml, String mimeType, Scriptable scope) {
    try {
      // Any exception from loading or wrapping is caught, so scripts get null instead of an error.
      return wrap(parseFromString(xml, mimeType), scope);
    } catch(Exception e) {
      // Parsing failures yield null.
      return null;
    }
  }

  public Document parseFromString(String xml, String mimeType) throws IOException, SAXException, TransformerException {
    XMLSource source = new XMLSource();
    source.setDocument(xml);
    DocumentLoader2 loader = new DocumentLoader2();
    // The match ignores case. "application/xml" selects mode 1 and "text/html" selects mode 3. Any
    // other value, including null, sets HTML handling 3 and mode 0.
    if(xmlDocType.equalsIgnoreCase(mimeType)) {
      loader.setParseMode(1);
    } else if(htmlDocType.equalsIgnoreCase(mimeType)) {
      loader.setParseMode(3);
    } else {
      loader.setHtmlHandling(3);
      loader.setParseMode(0);
    }
    return loader.process(source).getDocument();
  }
}
