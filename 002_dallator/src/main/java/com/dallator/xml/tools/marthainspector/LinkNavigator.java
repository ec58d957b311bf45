/*
 * Follows a link from the displayed document. A position beginning with "#" scrolls to the element
 * whose "name" attribute matches, so "#top" looks for name="top". Any other position is resolved
 * against the current document's base URI and opened: content reported as PDF goes to
 * ObjectUtils.openPath, and everything else is loaded by the source manager. A null position does
 * nothing, and failures only print a stack trace.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.edf.EditorComponent;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.urlhandler.UrlUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class LinkNavigator {

  public static void navigate(final String position, final EditorComponent componentHost,
                              final XMLSourceManager xmlSourceManager,
                              final XMLContainerManager xmlContainerManager) {
    if (position != null) {
      final String trimmedPosition = position.trim();
      if (trimmedPosition.startsWith("#")) {
        // Anchor within the current document: find the element by its "name" attribute
        componentHost.scrollToNode(DomUtil.findElementByAttribute(xmlContainerManager.getXMLContainer().getDocument().getDocumentElement(), "name", trimmedPosition.substring(1), true));
      } else {
        try {
          // Relative links are resolved against the base URI of the document currently shown.
          final URL url = UrlUtil.resolve(xmlContainerManager.getXMLContainer().getDocument().getBaseURI(), trimmedPosition);
          openUrl(url, xmlSourceManager);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  private static void openUrl(final URL url, final XMLSourceManager xmlSourceManager) {
    try {
      final URLConnection connection = url.openConnection();
      // Connecting first makes the content type available.
      connection.connect();
      final String contentType = connection.getContentType();
      // Only an exact "application/pdf" match, ignoring case, opens externally; a null type falls
      // through to loading.
      if (contentType != null && contentType.equalsIgnoreCase("application/pdf")) {
        ObjectUtils.openPath(url.toString());
      } else {
        xmlSourceManager.load(url, true);
      }
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

}
