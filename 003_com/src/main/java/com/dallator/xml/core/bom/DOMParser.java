/*
 * Parses a string into a DOM document for scripts and returns it wrapped for the given scope, or
 * null if anything throws. Before parsing, it takes a URL stream handler from the script window's
 * view root, falling back to the window's document. After parsing, an extended document that has
 * no logger gets one from those same two sources, prefixed and limited to the trace and warn
 * levels.
 */
package com.dallator.xml.core.bom;

import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.util.LogLevel;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

import org.w3c.dom.Document;

public class DOMParser extends WrappingScriptableObject {

  @Override
  public String getClassName() {
    return "DOMParser";
  }

  // Exposed to scripts as parseFromString(string, type)
  public Object jsFunction_parseFromString(String string, String type) {
    return parseFromString(string, type, null);
  }

  public Object parseFromString(String string, String type, Scriptable scope) {
    try {
      URLStreamHandler properURLStreamHandler = null;
      try {
        // Any step of this chain may throw; the empty catch leaves the handler null so the
        // document fallback below is tried.
        properURLStreamHandler = JavaScriptContext.getJavaScriptContext(this).getWindow().getViewRoot().getURLStreamHandler();
      } catch (Exception e2) {
      }
      if (properURLStreamHandler == null) {
        try {
          properURLStreamHandler = ((PSVIDocumentImplExt)JavaScriptContext.getJavaScriptContext(this).getWindow()
              .getDocument()).getURLStreamHandler();
        } catch (Exception e2) {
        }
      }
      // The handler may still be null here if neither source supplied one.
      final Document doc = NodeUtils.parseDocumentWithFlag(string, type, true, properURLStreamHandler);
      if (doc instanceof PSVIDocumentImplExt) {
        // Only a document without a logger gets one, so an existing logger is kept.
        if (((PSVIDocumentImplExt)doc).getLog().getLogger() == null) {
          Logger logger = null;
          try {
            logger = JavaScriptContext.getJavaScriptContext(this).getWindow().getViewRoot().getLog().getLogger();
          } catch (Exception e2) {
          }
          if (logger == null) {
            try {
              logger = ((PSVIDocumentImplExt)JavaScriptContext.getJavaScriptContext(this).getWindow().getDocument()).getLog().getLogger();
            } catch (Exception e2) {
            }
          }
          if (logger != null) {
            ((PSVIDocumentImplExt)doc).getLog().setLoggerPrefixed(logger, "Inner XHTML: ", LogLevel.TRACE, LogLevel.WARN);
          }
        }
      }
      return wrap(doc, scope);
    } catch (Exception e) {
      // ignore the exception
    }
    // Reached only after a caught exception, so scripts get null instead of an error.
    return null;
  }
}
