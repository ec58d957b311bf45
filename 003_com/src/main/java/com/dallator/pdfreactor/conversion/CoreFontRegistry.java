package com.dallator.pdfreactor.conversion;

import com.dallator.corefonts.CoreFontDescriptor;
import com.dallator.corefonts.CoreFontGroupAnchor;
import com.dallator.corefonts.CoreFontsBundle;
import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.xml.core.util.FontFace2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CoreFontRegistry {

  private static final String CORE_FONT_ANCHOR_CLASS = "com.dallator.corefonts.generic.CoreFontGroupAnchorGeneric";

  /**
   * The core font family name used in order to resolve the "serif" generic
   * font family.
   */
  public static final String SERIF_FAMILY = "DallaTor core serif";

  /**
   * The core font family name used in order to resolve the "sansserif"
   * generic font family.
   */
  public static final String SANS_SERIF_FAMILY = "DallaTor core sans-serif";

  /**
   * The core font family name used in order to resolve the "monospaced"
   * generic font family.
   */
  public static final String MONOSPACE_FAMILY = "DallaTor core monospace";

  /**
   * The core font family name used in order to resolve the "cursive"
   * generic font family.
   */
  public static final String CURSIVE_FAMILY = "DallaTor core cursive";

  /**
   * The core font family name used in order to resolve the "fantasy"
   * generic font family.
   */
  public static final String FANTASY_FAMILY = "DallaTor core fantasy";

  /**
   * Matches exact, case-sensitive names only, and a null family throws NullPointerException. For
   * example "Serif" is returned unchanged.
   */
  public static String resolveGenericFamily(String family) {
    if (family.equals("serif")) {
      return SERIF_FAMILY;
    } else if (family.equals("sansserif")) {
      return SANS_SERIF_FAMILY;
    } else if (family.equals("cursive")) {
      return CURSIVE_FAMILY;
    } else if (family.equals("fantasy")) {
      return FANTASY_FAMILY;
    } else if (family.equals("monospaced")) {
      return MONOSPACE_FAMILY;
    } else {
      // no generic family
      return family;
    }
  }

  /**
   * Evaluated once, when the class is loaded.
   */
  public static final boolean CORE_FONTS_AVAILABLE = isAnchorClassPresent();

  private CoreFontsBundle bundle;
  /**
   * Side effect: loadFonts() also assigns bundle and aliasMap. aliasMap is declared after this
   * field, so giving it an initializer would overwrite the map built here.
   */
  private final List<FontFace2> fonts = loadFonts();
  private HashMap<String, List<String>> aliasMap;

  private List<FontFace2> loadFonts() {
    bundle = new CoreFontsBundle();
    aliasMap = new HashMap<String, List<String>>();
    List<CoreFontDescriptor> descriptors = bundle.getInFallbackOrder();
    List<FontFace2> fonts = new ArrayList<FontFace2>(descriptors.size());
    for (CoreFontDescriptor descriptor : descriptors) {
      FontFace2 font = null;
      // skip fonts that are not meant to be loaded on the running Java version
      if (
          (ClassNames.getJavaMajorVersion() == 8 && !descriptor.isLoadForJava8())
          ||
          (ClassNames.getJavaMajorVersion() >= 9 && !descriptor.isLoadForJava9Plus()))
      {
        // Versions below 8 match neither test, so no font is skipped for them.
        continue;
      }
      // On Java 8 the fallback descriptor supplies the font file, but the aliases below still
      // point at the family name of the original descriptor.
      if (descriptor.getJava8Fallback() != null && ClassNames.getJavaMajorVersion() == 8) {
        font = createFont(descriptor.getJava8Fallback());
      } else {
        font = createFont(descriptor);
      }
      // createFont returns null when the resource cannot be resolved. Such a font is skipped and
      // adds no aliases.
      if (font == null) {
        continue;
      }
      fonts.add(font);
      if (descriptor.getAliases() != null) {
        for (String alias : descriptor.getAliases()) {
          List<String> sequence = aliasMap.get(alias);
          if (sequence == null) {
            sequence = new ArrayList<String>(4);
            aliasMap.put(alias,sequence);
          }
          // Each alias lists family names once, in fallback order, because descriptors arrive in
          // that order.
          if(!sequence.contains(descriptor.getFamilyName()))
          {
            sequence.add(descriptor.getFamilyName());
          }
        }
      }
    }
    // Callers cannot modify the returned list.
    return Collections.unmodifiableList(fonts);
  }

  private static boolean isAnchorClassPresent() {
    try {
      // A missing anchor class throws ClassNotFoundException, which yields false. The anchor class
      // ships apart from its font files, so the fonts count only when its first font is there too.
      final Class<?> anchor = Class.forName(CORE_FONT_ANCHOR_CLASS);
      final CoreFontDescriptor first = ((CoreFontGroupAnchor) anchor.getDeclaredConstructor().newInstance()).getFontDescriptors()[0];
      return anchor.getResource(first.getFileName()) != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  private FontFace2 createFont(CoreFontDescriptor descriptor) {
    FontFace2 font = new FontFace2(descriptor.getFamilyName());
    font.setUsed(true);
    font.setBold(descriptor.isBold());
    font.setItalic(descriptor.isItalic());
    font.setFaceIndex(descriptor.getCollectionIndex());
    String url = null;
    try {
      url = SecurityContext.trusted().getResourceRef(descriptor.getAnchorClass(), descriptor.getFileName()).toString();
    } catch (Exception ignored) {
      return null;
    }
    font.addSource(url, descriptor.getFontFormat(), true);
    font.setFaceCount(descriptor.getGlyphCount());
    font.setWeight(descriptor.getWeight());
    return font;
  }

  public List<FontFace2> getFonts() {
    return fonts;
  }

  public HashMap<String, List<String>> getAliases(){
    return aliasMap;
  }

  public String[] getDefaultFallbackFamilies() {
    return bundle.getAvailableDefaultFontFallbackFamilies().toArray(new String[0]);
  }
}
