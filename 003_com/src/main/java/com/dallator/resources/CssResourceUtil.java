/*
 * Static helpers for CSS output: they map a layout box to a ClassNames element-type code, and they
 * turn CSS url references into data URIs by reading the file relative to a base URL and choosing a
 * MIME type from its extension. resolveCssUrl drives the data URI path through imageMimeType,
 * toDataUri and toLocalFile, while fontMimeType serves font references.
 */
package com.dallator.resources;

import com.dallator.viewer.constants.ClassNames;
import com.dallator.security.SecurityContext;
import com.dallator.util.StringUtils;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;

public class CssResourceUtil {
  public static final String elementType(final BlockBox box)
    throws Exception {

    // The checks run in this order and the first match wins, so a box that is both a table cell
    // and a list item gets the table cell code.
    if (box.isTableRowGroup()) {
      return ClassNames.ELEMENT_TYPE_TABLE_ROW_GROUP.getCode();
    }

    if (box.isTableRow()) {
      return ClassNames.ELEMENT_TYPE_TABLE_ROW.getCode();
    }

    if (box.isTableCell()) {
      return ClassNames.ELEMENT_TYPE_TABLE_CELL.getCode();
    }

    if (box.isTableCaption()) {
      return ClassNames.ELEMENT_TYPE_TABLE_CAPTION.getCode();
    }

    if (box.isTableFormattingContext()) {
      return ClassNames.ELEMENT_TYPE_TABLE.getCode();
    }

    if (box.getListItemMarker() != null) {
      return ClassNames.ELEMENT_TYPE_LIST_ITEM.getCode();
    }

    if (box.isAnonymous() && box.isInlineFormattingContext()) {
      return ClassNames.ELEMENT_TYPE_ANONYMOUS_PARAGRAPH.getCode();
    }

    if (box.isPageMarginBox() && ((MarginBox) box).getMarginCode() == 578) {
      return ClassNames.ELEMENT_TYPE_BUBBLE_AREA.getCode();
    }

    if (box.isContinuousBox() || box.isPageBox()) {
      return ClassNames.ELEMENT_TYPE_PAGE.getCode();
    }

    return ClassNames.ELEMENT_TYPE_UNKNOWN.getCode();
  }

  public static String resolveCssUrl(String baseUrl, String cssUrl, boolean embedUrls)
    throws MalformedURLException, IOException, URISyntaxException {
    // Without embedding, the reference is returned unchanged.
    if (!embedUrls) {
      return cssUrl;
    }
    String url = cssUrl;
    if (url.startsWith("url(")) {
      // Removes the "url(" prefix and the final character, so "url(img/a.svg)" becomes "img/a.svg"
      // and is given the type image/svg+xml.
      url = url.substring("url(".length(), url.length() - 1);
    }
    if (isDataUri(url)) {
      // An inline data URI is returned as given, still inside its url( wrapper.
      return cssUrl;
    }
    String mimeType = imageMimeType(url);
    return "url(" + toDataUri(baseUrl, url, mimeType) + ")";
  }

  public static File toLocalFile(String resourceBaseUrl, String cssUrl)
    throws MalformedURLException, URISyntaxException {
    URL fontUrl = SecurityContext.trusted().newURL(resourceBaseUrl, cssUrl);
    // The resolved URL must use the file scheme, since File(URI) rejects any other scheme.
    return new File(fontUrl.toURI());
  }

  public static String toDataUri(String resourceBaseUrl, String cssUrl, String mimeType)
    throws MalformedURLException, IOException, URISyntaxException {
    imageMimeType(cssUrl);
    return UrlUtils.toDataUrlWithType(Files.readAllBytes(toLocalFile(resourceBaseUrl, cssUrl).toPath()), mimeType);
  }

  public static boolean isDataUri(String string) {
    // The match ignores case, so a string starting with "DATA:" also counts.
    return string.toLowerCase().startsWith("data:");
  }

  public static String fontMimeType(String url) {
    switch (fileExtension(url)) {
      case ".ttf":
        return "x-font-ttf";
      case ".woff":
        return "application/font-woff";
      default:
        // Any other extension, including none, falls back to the OpenType type.
        return "x-font-opentype";
    }
  }

  public static String imageMimeType(String url) {
    switch (fileExtension(url)) {
      case ".svg":
        return "image/svg+xml";
      default:
        return "image/png";
    }
  }

  private static String fileExtension(String url) {
    // Takes the text from the last dot and lower-cases it, so "Fonts/A.TTF" gives ".ttf"; empty or
    // dotless input gives "", which lands in the default cases of both MIME lookups.
    return !StringUtils.isEmpty(url) && url.contains(".") ? url.substring(url.lastIndexOf(".")).toLowerCase() : "";
  }

}
