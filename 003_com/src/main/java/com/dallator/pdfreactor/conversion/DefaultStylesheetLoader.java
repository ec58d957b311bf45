/*
 * Font registry seeded from one static CoreFontRegistry shared by every instance: the constructor
 * registers each face that registry holds, and the alias map and fallback family names are read
 * from that shared registry, not from this instance.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.xml.core.util.FontFace2;
import com.dallator.xml.core.util.FontRegistry;

import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;

public class DefaultStylesheetLoader extends FontRegistry {

  private static CoreFontRegistry DEFAULT_STYLESHEETS = new CoreFontRegistry();

  public DefaultStylesheetLoader(URLStreamHandler urlStreamHandler, String resourcesBaseUri, Logger log) {
    super(urlStreamHandler, resourcesBaseUri, log);

    for (FontFace2 font : DEFAULT_STYLESHEETS.getFonts()) {
      addFontFace(font);
    }
  }

  public HashMap<String, List<String>> getStylesheetMap() {
    return DEFAULT_STYLESHEETS.getAliases();
  }

  @Override
  public String[] getFamilyNames() {
    return DEFAULT_STYLESHEETS.getDefaultFallbackFamilies();
  }
}
