package com.dallator.lowagie.text.pdf;

import java.io.IOException;
import java.util.HashMap;

/**
 * What the converter reads from the PDF library that the library keeps to its own package: the
 * English names of a font, its PANOSE digits, its CFF flag and glyph count, the local go-to actions
 * of a document, the escaping of strings and the glyph map of the font in use.
 */
public final class LibraryAccess {

  private LibraryAccess() {
  }

  /** The English entry of a font's name table entries ({platform, encoding, language, name}), else the first. */
  public static String englishName(String[][] names) {
    if (names == null || names.length == 0) {
      return null;
    }
    for (String[] n : names) {
      // Windows en-US, or Macintosh/Unicode English
      if ("1033".equals(n[2]) || ("0".equals(n[2]) && ("1".equals(n[0]) || "0".equals(n[0])))) {
        return n[3];
      }
    }
    return names[0][3];
  }

  public static String getFullFontNameEngl(BaseFont font) {
    return englishName(font.getFullFontName());
  }

  public static String getFamilyFontNameEngl(BaseFont font) {
    return englishName(font.getFamilyFontName());
  }

  /** The typographic family (name ID 16), else the family. */
  public static String getTypographicFamilyFontNameEngl(BaseFont font) {
    String[][] all = font.getAllNameEntries();
    if (all != null) {
      java.util.List<String[]> typographic = new java.util.ArrayList<>();
      for (String[] e : all) {
        if ("16".equals(e[0])) {
          typographic.add(new String[] {e[1], e[2], e[3], e[4]});
        }
      }
      if (!typographic.isEmpty()) {
        return englishName(typographic.toArray(new String[0][]));
      }
    }
    return getFamilyFontNameEngl(font);
  }

  /** A digit of the font's PANOSE classification from its OS/2 table; 0 ("any") for fonts without one. */
  public static int getPanose(BaseFont font, int index) {
    if (font instanceof TrueTypeFont && ((TrueTypeFont) font).os_2 != null && ((TrueTypeFont) font).os_2.panose != null) {
      return ((TrueTypeFont) font).os_2.panose[index] & 0xff;
    }
    return 0;
  }

  /**
   * A descriptor value of the font as getFontDescriptor gives it, with the keys that the converter reads beyond
   * the library's own: 21 the OS/2 selection flags (bit 0 italic, bit 5 bold), 23 the weight class, 24 the width
   * class (0 for fonts without an OS/2 table), 26 to 28 the AWT ascent, descent and leading.
   */
  public static float getFontDescriptor(BaseFont font, int key, float fontSize) {
    if (key >= 26 && key <= 28) {
      return font.getFontDescriptor(key - 26 + BaseFont.AWT_ASCENT, fontSize);
    }
    if (key == 21 || key == 23 || key == 24) {
      if (!(font instanceof TrueTypeFont) || ((TrueTypeFont) font).os_2 == null) {
        return 0;
      }
      TrueTypeFont.WindowsMetrics os2 = ((TrueTypeFont) font).os_2;
      return key == 21 ? os2.fsSelection : key == 23 ? os2.usWeightClass : os2.usWidthClass;
    }
    return font.getFontDescriptor(key, fontSize);
  }

  /** Whether the font's outlines are CFF (an OpenType font with a CFF table). */
  public static boolean isCff(BaseFont font) {
    return font instanceof TrueTypeFont && ((TrueTypeFont) font).cff;
  }

  /** The number of glyphs from the font's maxp table; 0 for fonts without one. */
  public static int getNumGlyphs(BaseFont font) {
    if (!(font instanceof TrueTypeFont)) {
      return 0;
    }
    TrueTypeFont ttf = (TrueTypeFont) font;
    int[] maxp = (int[]) ttf.tables.get("maxp");
    if (maxp != null) {
      try {
        ttf.rf.reOpen();
        ttf.rf.seek(maxp[0] + 4);
        return ttf.rf.readUnsignedShort();
      } catch (IOException e) {
        // the horizontal metrics count the glyphs as well
      } finally {
        try {
          ttf.rf.close();
        } catch (IOException e) {
          // nothing left to release
        }
      }
    }
    return ttf.GlyphWidths == null ? 0 : ttf.GlyphWidths.length;
  }

  /** The action that goes to a named destination of the document. */
  public static PdfAction getLocalGotoAction(PdfDocument document, String name) {
    return document.getLocalGotoAction(name);
  }

  /** Writes bytes as an escaped PDF string. */
  public static void escapeString(byte[] bytes, ByteBuffer content) {
    PdfContentByte.escapeString(bytes, content);
  }

  /** The glyph map (glyph to {glyph, width, chars...}) of the Unicode TrueType font in use, null for other fonts. */
  public static HashMap getGraphicStateFontDetailsLongTag(PdfContentByte content) {
    return content.state.fontDetails == null ? null : content.state.fontDetails.longTag;
  }
}
