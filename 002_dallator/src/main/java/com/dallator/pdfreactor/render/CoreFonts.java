package com.dallator.pdfreactor.render;

import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.util.FontFaceRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class providing access to the core fonts as FontFaceRules.
 */
public class CoreFonts {

  /**
   * The class to look for when generic font mapping is available.
   */
  private static final String CORE_FONTS_ANCHOR_CLASS = "com.dallator.pdfreactor.core.fonts.CoreFontsAnchor";

  /**
   * The public family name for the DallaTor core serif fonts.
   */
  public static final String SERIF_FAMILY = "DallaTor core serif";

  /**
   * The public family name for the DallaTor core sans-serif fonts.
   */
  public static final String SANS_FAMILY = "DallaTor core sans-serif";

  /**
   * The public family name for the DallaTor core mono fonts.
   */
  public static final String MONO_FAMILY = "DallaTor core monospace";

  /**
   * The base name of the serif font files.
   */
  private static final String SERIF_FONT = "Tinos";

  /**
   * The serif regular font file.
   */
  private static final String SERIF_REGULAR_FILE = SERIF_FONT + "-Regular.ttf";

  /**
   * The serif bold font file.
   */
  private static final String SERIF_BOLD_FILE = SERIF_FONT + "-Bold.ttf";

  /**
   * The serif italic font file.
   */
  private static final String SERIF_ITALIC_FILE = SERIF_FONT + "-Italic.ttf";

  /**
   * The serif bold italic font file.
   */
  private static final String SERIF_BOLD_ITALIC_FILE = SERIF_FONT + "-BoldItalic.ttf";

  /**
   * The base name of the sans-serif font files.
   */
  private static final String SANS_FONT = "Roboto";

  /**
   * The sans-serif regular font file.
   */
  private static final String SANS_REGULAR_FILE = SANS_FONT + "-Regular.ttf";

  /**
   * The sans-serif bold font file.
   */
  private static final String SANS_BOLD_FILE = SANS_FONT + "-Bold.ttf";

  /**
   * The sans-serif italic font file.
   */
  private static final String SANS_ITALIC_FILE = SANS_FONT + "-Italic.ttf";

  /**
   * The sans-serif bold italic font file.
   */
  private static final String SANS_BOLD_ITALIC_FILE = SANS_FONT + "-BoldItalic.ttf";

  /**
   * The base name of the monospace font files.
   */
  private static final String MONO_FONT = "Anonymous_Pro";

  /**
   * The monospace regular font file.
   */
  private static final String MONO_REGULAR_FILE = MONO_FONT + ".ttf";

  /**
   * The monospace bold font file.
   */
  private static final String MONO_BOLD_FILE = MONO_FONT + "_B.ttf";

  /**
   * The monospace italic font file.
   */
  private static final String MONO_ITALIC_FILE = MONO_FONT + "_I.ttf";

  /**
   * The monospace bold italic font file.
   */
  private static final String MONO_BOLD_ITALIC_FILE = MONO_FONT + "_BI.ttf";

  /**
   * True if the core fonts anchor class could be loaded, otherwise false.
   */
  public static final boolean CORE_FONTS_AVAILABLE = isCoreFontsAvailable();

  /**
   * The predefined FontFaceRules for the core fonts.
   */
  public static final List<FontFaceRule> FONTS = loadFonts();

  /**
   * Maps the generic CSS serif/sans-serif/monospace family names to the core
   * font families.
   * 
   * @param family
   *          the name of the generic family
   * 
   * @return the name of the core font family or the argument value, if it is a
   *         specialized font family name
   */
  public static String mapGenericFamily(String family) {
    if (family.equals("serif")) {
      return SERIF_FAMILY;
    } else if (family.equals("sansserif")) {
      return SANS_FAMILY;
    } else if (family.equals("monospaced")) {
      return MONO_FAMILY;
    }
    return family;
  }

  /**
   * Initializes the core fonts into a List.
   * 
   * This method is called statically on class load.
   * 
   * @return an unmodifiable list containing the core fonts
   */
  private static List<FontFaceRule> loadFonts() {
    ArrayList<FontFaceRule> fonts = new ArrayList<FontFaceRule>(20);

    if (CORE_FONTS_AVAILABLE) {
      addFont(fonts, createFont(SERIF_REGULAR_FILE, SERIF_FAMILY, false, false));
      addFont(fonts, createFont(SERIF_BOLD_FILE, SERIF_FAMILY, true, false));
      addFont(fonts, createFont(SERIF_ITALIC_FILE, SERIF_FAMILY, false, true));
      addFont(fonts, createFont(SERIF_BOLD_ITALIC_FILE, SERIF_FAMILY, true, true));
      addFont(fonts, createFont(SANS_REGULAR_FILE, SANS_FAMILY, false, false));
      addFont(fonts, createFont(SANS_BOLD_FILE, SANS_FAMILY, true, false));
      addFont(fonts, createFont(SANS_ITALIC_FILE, SANS_FAMILY, false, true));
      addFont(fonts, createFont(SANS_BOLD_ITALIC_FILE, SANS_FAMILY, true, true));
      addFont(fonts, createFont(MONO_REGULAR_FILE, MONO_FAMILY, false, false));
      addFont(fonts, createFont(MONO_BOLD_FILE, MONO_FAMILY, true, false));
      addFont(fonts, createFont(MONO_ITALIC_FILE, MONO_FAMILY, false, true));
      addFont(fonts, createFont(MONO_BOLD_ITALIC_FILE, MONO_FAMILY, true, true));
    }

    return Collections.unmodifiableList(fonts);
  }

  /**
   * Checks, if the core fonts anchor class can be loaded.
   * 
   * @return true, if the anchor class was found, otherwise false
   */
  private static boolean isCoreFontsAvailable() {
    try {
      Class.forName(CORE_FONTS_ANCHOR_CLASS);
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * Adds this font to the candidates. If the FontFaceRule is not null, it
   * will be simply added. Otherwise it will be skipped.
   * 
   * @param candidates
   *          the FontFaceRules to be added to
   * @param candidate
   *          the FontFaceRule to test and (if not null) add
   */
  private static void addFont(List<FontFaceRule> candidates,
                              FontFaceRule candidate) {
    if (candidate != null) {
      candidates.add(candidate);
    }
  }

  /**
   * Creates a FontFaceRule for the provided parameters and adds the
   * corresponding source.
   * 
   * @param resource
   *          the font file name
   * @param family
   *          the family name
   * @param bold
   *          is this a bold font
   * @param italic
   *          is this an italic font
   * 
   * @return the FontFaceRule or null on error
   */
  private static FontFaceRule createFont(String resource,
                                         String family,
                                         boolean bold,
                                         boolean italic) {
    FontFaceRule result = new FontFaceRule(family);
    result.setBold(bold);
    result.setItalic(italic);

    String url = null;
    try {
      url = UrlUtil.findResource(CORE_FONTS_ANCHOR_CLASS, resource).toString();
    } catch (Exception ex) {
      return null;
    }
    result.addSource(url, "truetype", true);

    return result;
  }

}
