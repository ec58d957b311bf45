/*
 * Builds a fixed, read-only list of built-in font faces whose files are looked up relative to an
 * anchor class, and maps five generic family keywords to the family names those faces use. During
 * class initialization, available is set first by trying to load the anchor class by name.
 * fontList is built next by createFontList. When available is true, each face gets a family name,
 * bold and italic flags and an optional collection index, its file name is resolved through the
 * anchor class, and the face is appended unless that lookup failed. Otherwise the list stays
 * empty. resolveFamily does not touch the list; it only translates keywords into the public family
 * constants. All fields are static and final and set once at class load.
 */
package com.dallator.pdfreactor.support;

import com.dallator.security.SecurityContext;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.util.FontFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CoreFontRegistry {

  /**
   * This name is used in two places: loading it decides available, and createFont passes it to
   * getResourceRef for every font file. Renaming or moving the class therefore changes both the
   * presence check and every file lookup.
   */
  private static final String anchorClassName = "com.dallator.pdfreactor.corefonts.CoreFontsAnchor"; //NON-NLS

  /**
   * Computed once during class initialization, and it must stay declared above fontList. Static
   * fields initialize in textual order, so if fontList came first, createFontList would read the
   * default false here and return an empty list even with the fonts present.
   */
  public static final boolean available = isAnchorPresent();

  /**
   * Each public family constant is the family name given to a group of faces in createFontList.
   * serifFamily groups four faces that differ only in their bold and italic flags, so within a
   * family the faces are told apart by style, not by name.
   */
  public static final String serifFamily = "DallaTor core serif"; //NON-NLS
  private static final String tinosFamily = "Tinos"; //NON-NLS
  private static final String tinosRegularFile = "Tinos-Regular.ttf"; //NON-NLS
  private static final String tinosBoldFile = "Tinos-Bold.ttf"; //NON-NLS
  private static final String tinosItalicFile = "Tinos-Italic.ttf"; //NON-NLS
  private static final String tinosBoldItalicFile = "Tinos-BoldItalic.ttf"; //NON-NLS

  /**
   * resolveFamily reaches this family through the keyword sansserif, written without a hyphen.
   */
  public static final String sansSerifFamily = "DallaTor core sans-serif"; //NON-NLS
  private static final String arimoFamily = "Arimo"; //NON-NLS
  private static final String arimoRegularFile = "Arimo-Regular.ttf"; //NON-NLS
  private static final String arimoBoldFile = "Arimo-Bold.ttf"; //NON-NLS
  private static final String arimoItalicFile = "Arimo-Italic.ttf"; //NON-NLS
  private static final String arimoBoldItalicFile = "Arimo-BoldItalic.ttf"; //NON-NLS

  /**
   * resolveFamily reaches this family through the keyword monospaced, not monospace.
   */
  public static final String monospaceFamily = "DallaTor core monospace"; //NON-NLS
  private static final String cousineFamily = "Cousine"; //NON-NLS
  private static final String cousineRegularFile = "Cousine-Regular.ttf"; //NON-NLS
  private static final String cousineBoldFile = "Cousine-Bold.ttf"; //NON-NLS
  private static final String cousineItalicFile = "Cousine-Italic.ttf"; //NON-NLS
  private static final String cousineBoldItalicFile = "Cousine-BoldItalic.ttf"; //NON-NLS

  public static final String cursiveFamily = "DallaTor core cursive"; //NON-NLS
  private static final String dancingScriptFile = "DancingScript-Regular.ttf"; //NON-NLS

  public static final String fantasyFamily = "DallaTor core fantasy"; //NON-NLS
  private static final String orbitronRegularFile = "Orbitron-Regular.ttf"; //NON-NLS
  private static final String orbitronBoldFile = "Orbitron-Bold.ttf"; //NON-NLS

  /**
   * resolveFamily maps no keyword to symbolFamily, so it comes back from that method only when
   * passed in as is.
   */
  public static final String symbolFamily = "DallaTor core symbol"; //NON-NLS
  private static final String quiviraFile = "Quivira.otf"; //NON-NLS

  /**
   * Holds up to 159 faces, or 164 where the CJK block below runs. It has fewer when some resources
   * fail to resolve, and none when the anchor class is absent.
   */
  public static final List<FontFace> fontList = createFontList();

  /**
   * Maps exactly five generic keywords to the matching public family constants and returns every
   * other name unchanged. Matching uses equals, so it is case-sensitive, and a null name throws
   * NullPointerException from name.equals. Example: sansserif becomes sansSerifFamily, while
   * SansSerif or sans-serif come back exactly as given.
   */
  public static String resolveFamily(String name) {
    if (name.equals("serif")) {
      return serifFamily;
    } else
    if (name.equals("sansserif")) {
      return sansSerifFamily;
    } else
    if (name.equals("cursive")) {
      return cursiveFamily;
    } else
    if (name.equals("fantasy")) {
      return fantasyFamily;
    } else
    if (name.equals("monospaced")) {
      return monospaceFamily;
    }
    // Fallthrough for anything unmatched, including names already resolved, so resolving a result
    // again returns it unchanged; for instance serifFamily maps to itself.
    return name;
  }

  /**
   * Builds the faces in a fixed call order, which the returned list keeps. A failed resource
   * lookup drops only that one face, so a missing file does not stop the rest of the list from
   * being built.
   */
  private static List<FontFace> createFontList() {
    // 20 is only the starting capacity; the ArrayList grows as needed, and a full build adds 159
    // or more entries.
    List<FontFace> result = new ArrayList<FontFace>(20);
    // Reads the field initialized just before fontList. When the anchor class was not found, no
    // resource lookup is attempted and an empty unmodifiable list is returned.
    if (CoreFontRegistry.available) {
      // Serif, sans-serif and monospace each get four faces covering every bold/italic
      // combination, added in the order regular, bold, italic, bold-italic.
      addFont(result, createFont(tinosRegularFile, serifFamily, false, false));
      addFont(result, createFont(tinosBoldFile, serifFamily, true, false));
      addFont(result, createFont(tinosItalicFile, serifFamily, false, true));
      addFont(result, createFont(tinosBoldItalicFile, serifFamily, true, true));

      addFont(result, createFont(arimoRegularFile, sansSerifFamily, false, false));
      addFont(result, createFont(arimoBoldFile, sansSerifFamily, true, false));
      addFont(result, createFont(arimoItalicFile, sansSerifFamily, false, true));
      addFont(result, createFont(arimoBoldItalicFile, sansSerifFamily, true, true));

      addFont(result, createFont(cousineRegularFile, monospaceFamily, false, false));
      addFont(result, createFont(cousineBoldFile, monospaceFamily, true, false));
      addFont(result, createFont(cousineItalicFile, monospaceFamily, false, true));
      addFont(result, createFont(cousineBoldItalicFile, monospaceFamily, true, true));

      // Cursive gets one regular face, so the list holds no bold or italic face in this family.
      addFont(result, createFont(dancingScriptFile, cursiveFamily, false, false));

      // Fantasy gets a regular and a bold face but no italic one.
      addFont(result, createFont(orbitronRegularFile, fantasyFamily, false, false));
      addFont(result, createFont(orbitronBoldFile, fantasyFamily, true, false));

      // The symbol family is a single .otf file, yet it goes through the same createFont path, so
      // it is registered with the same truetype format string as the rest.
      addFont(result, createFont(quiviraFile, symbolFamily, false, false));

      // From here on every face is regular, neither bold nor italic. Each has a family name
      // distinct from the others and from the public constants, and resolveFamily maps no keyword
      // to any of them, so these faces are found only by their exact names.
      addFont(result, createFont("NanumGothic-Regular.ttf", "DallaTor core extra Fallback Korean1", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("DroidSansFallbackFull.ttf", "DallaTor core extra Fallback", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoEmoji-Regular.ttf", "DallaTor core extra Emoji", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoKufiArabic-Regular.ttf", "DallaTor core extra Kufi Arabic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoMusic-Regular.ttf", "DallaTor core extra Music", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoNaskhArabic-Regular.ttf", "DallaTor core extra Naskh Arabic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoNastaliqUrdu-Regular.ttf", "DallaTor core extra Nastaliq Urdu", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSans-Regular.ttf", "DallaTor core extra", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansAdlam-Regular.ttf", "DallaTor core extra Adlam", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansAnatolianHieroglyphs-Regular.ttf", "DallaTor core extra Anatolian Hieroglyphs", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansArabic-Regular.ttf", "DallaTor core extra Arabic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansArmenian-Regular.ttf", "DallaTor core extra Armenian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansAvestan-Regular.ttf", "DallaTor core extra Avestan", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBamum-Regular.ttf", "DallaTor core extra Bamum", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBassaVah-Regular.ttf", "DallaTor core extra Bassa Vah", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBatak-Regular.ttf", "DallaTor core extra Batak", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBengali-Regular.ttf", "DallaTor core extra Bengali", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBhaiksuki-Regular.ttf", "DallaTor core extra Bhaiksuki", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBrahmi-Regular.ttf", "DallaTor core extra Brahmi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBuginese-Regular.ttf", "DallaTor core extra Buginese", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansBuhid-Regular.ttf", "DallaTor core extra Buhid", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCanadianAboriginal-Regular.ttf", "DallaTor core extra Canadian Aboriginal", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCarian-Regular.ttf", "DallaTor core extra Carian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCaucasianAlbanian-Regular.ttf", "DallaTor core extra Caucasian Albanian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansChakma-Regular.ttf", "DallaTor core extra Chakma", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCham-Regular.ttf", "DallaTor core extra Cham", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCherokee-Regular.ttf", "DallaTor core extra Cherokee", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCoptic-Regular.ttf", "DallaTor core extra Coptic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCuneiform-Regular.ttf", "DallaTor core extra Cuneiform", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansCypriot-Regular.ttf", "DallaTor core extra Cypriot", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansDeseret-Regular.ttf", "DallaTor core extra Deseret", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansDevanagari-Regular.ttf", "DallaTor core extra Devanagari", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansDisplay-Regular.ttf", "DallaTor core extra Display", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansDuployan-Regular.ttf", "DallaTor core extra Duployan", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansEgyptianHieroglyphs-Regular.ttf", "DallaTor core extra Egyptian Hieroglyphs", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansElbasan-Regular.ttf", "DallaTor core extra Elbasan", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansEthiopic-Regular.ttf", "DallaTor core extra Ethiopic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansGeorgian-Regular.ttf", "DallaTor core extra Georgian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansGlagolitic-Regular.ttf", "DallaTor core extra Glagolitic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansGothic-Regular.ttf", "DallaTor core extra Gothic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansGrantha-Regular.ttf", "DallaTor core extra Grantha", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansGujarati-Regular.ttf", "DallaTor core extra Gujarati", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansGurmukhi-Regular.ttf", "DallaTor core extra Gurmukhi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansHanifiRohingya-Regular.ttf", "DallaTor core extra Hanifi Rohingya", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansHanunoo-Regular.ttf", "DallaTor core extra Hanunoo", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansHatran-Regular.ttf", "DallaTor core extra Hatran", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansHebrew-Regular.ttf", "DallaTor core extra Hebrew", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansImperialAramaic-Regular.ttf", "DallaTor core extra Imperial Aramaic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansIndicSiyaqNumbers-Regular.ttf", "DallaTor core extra Indic Siyaq Numbers", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansInscriptionalPahlavi-Regular.ttf", "DallaTor core extra Inscriptional Pahlavi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansInscriptionalParthian-Regular.ttf", "DallaTor core extra Inscriptional Parthian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansJavanese-Regular.ttf", "DallaTor core extra Javanese", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansKaithi-Regular.ttf", "DallaTor core extra Kaithi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansKannada-Regular.ttf", "DallaTor core extra Kannada", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansKayahLi-Regular.ttf", "DallaTor core extra Kayah Li", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansKharoshthi-Regular.ttf", "DallaTor core extra Kharoshthi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansKhmer-Regular.ttf", "DallaTor core extra Khmer", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansKhojki-Regular.ttf", "DallaTor core extra Khojki", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansKhudawadi-Regular.ttf", "DallaTor core extra Khudawadi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLao-Regular.ttf", "DallaTor core extra Lao", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLepcha-Regular.ttf", "DallaTor core extra Lepcha", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLimbu-Regular.ttf", "DallaTor core extra Limbu", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLinearA-Regular.ttf", "DallaTor core extra Linear A", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLinearB-Regular.ttf", "DallaTor core extra Linear B", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLisu-Regular.ttf", "DallaTor core extra Lisu", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLycian-Regular.ttf", "DallaTor core extra Lycian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansLydian-Regular.ttf", "DallaTor core extra Lydian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMahajani-Regular.ttf", "DallaTor core extra Mahajani", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMalayalam-Regular.ttf", "DallaTor core extra Malayalam", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMandaic-Regular.ttf", "DallaTor core extra Mandaic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansManichaean-Regular.ttf", "DallaTor core extra Manichaean", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMarchen-Regular.ttf", "DallaTor core extra Marchen", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMath-Regular.ttf", "DallaTor core extra Math", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMayanNumerals-Regular.ttf", "DallaTor core extra Mayan Numerals", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMeeteiMayek-Regular.ttf", "DallaTor core extra Meetei Mayek", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMendeKikakui-Regular.ttf", "DallaTor core extra Mende Kikakui", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMeroitic-Regular.ttf", "DallaTor core extra Meroitic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMiao-Regular.ttf", "DallaTor core extra Miao", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansModi-Regular.ttf", "DallaTor core extra Modi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMongolian-Regular.ttf", "DallaTor core extra Mongolian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMono-Regular.ttf", "DallaTor core extra Mono", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMro-Regular.ttf", "DallaTor core extra Mro", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMultani-Regular.ttf", "DallaTor core extra Multani", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansMyanmar-Regular.ttf", "DallaTor core extra Myanmar", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansNabataean-Regular.ttf", "DallaTor core extra Nabataean", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansNewa-Regular.ttf", "DallaTor core extra Newa", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansNewTaiLue-Regular.ttf", "DallaTor core extra New Tai Lue", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansNKo-Regular.ttf", "DallaTor core extra NKo", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOgham-Regular.ttf", "DallaTor core extra Ogham", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOlChiki-Regular.ttf", "DallaTor core extra Ol Chiki", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldHungarian-Regular.ttf", "DallaTor core extra Old Hungarian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldItalic-Regular.ttf", "DallaTor core extra Old Italic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldNorthArabian-Regular.ttf", "DallaTor core extra Old North Arabian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldPermic-Regular.ttf", "DallaTor core extra Old Permic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldPersian-Regular.ttf", "DallaTor core extra Old Persian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldSogdian-Regular.ttf", "DallaTor core extra Old Sogdian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldSouthArabian-Regular.ttf", "DallaTor core extra Old South Arabian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOldTurkic-Regular.ttf", "DallaTor core extra Old Turkic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOriya-Regular.ttf", "DallaTor core extra Oriya", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOsage-Regular.ttf", "DallaTor core extra Osage", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansOsmanya-Regular.ttf", "DallaTor core extra Osmanya", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansPahawhHmong-Regular.ttf", "DallaTor core extra Pahawh Hmong", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansPalmyrene-Regular.ttf", "DallaTor core extra Palmyrene", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansPauCinHau-Regular.ttf", "DallaTor core extra Pau Cin Hau", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansPhagsPa-Regular.ttf", "DallaTor core extra Phags Pa", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansPhoenician-Regular.ttf", "DallaTor core extra Phoenician", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansPsalterPahlavi-Regular.ttf", "DallaTor core extra Psalter Pahlavi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansRejang-Regular.ttf", "DallaTor core extra Rejang", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansRunic-Regular.ttf", "DallaTor core extra Runic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSamaritan-Regular.ttf", "DallaTor core extra Samaritan", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSaurashtra-Regular.ttf", "DallaTor core extra Saurashtra", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSharada-Regular.ttf", "DallaTor core extra Sharada", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansShavian-Regular.ttf", "DallaTor core extra Shavian", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSiddham-Regular.ttf", "DallaTor core extra Siddham", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSinhala-Regular.ttf", "DallaTor core extra Sinhala", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSoraSompeng-Regular.ttf", "DallaTor core extra Sora Sompeng", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSundanese-Regular.ttf", "DallaTor core extra Sundanese", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSylotiNagri-Regular.ttf", "DallaTor core extra Syloti Nagri", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSymbols-Regular.ttf", "DallaTor core extra Symbols", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSymbols2-Regular.ttf", "DallaTor core extra Symbols 2", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansSyriac-Regular.ttf", "DallaTor core extra Syriac", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTagalog-Regular.ttf", "DallaTor core extra Tagalog", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTagbanwa-Regular.ttf", "DallaTor core extra Tagbanwa", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTaiLe-Regular.ttf", "DallaTor core extra Tai Le", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTaiTham-Regular.ttf", "DallaTor core extra Tai Tham", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTaiViet-Regular.ttf", "DallaTor core extra Tai Viet", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTakri-Regular.ttf", "DallaTor core extra Takri", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTamil-Regular.ttf", "DallaTor core extra Tamil", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTamilSupplement-Regular.ttf", "DallaTor core extra Tamil Supplement", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTelugu-Regular.ttf", "DallaTor core extra Telugu", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansThaana-Regular.ttf", "DallaTor core extra Thaana", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansThai-Regular.ttf", "DallaTor core extra Thai", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTibetan-Regular.ttf", "DallaTor core extra Tibetan", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTifinagh-Regular.ttf", "DallaTor core extra Tifinagh", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansTirhuta-Regular.ttf", "DallaTor core extra Tirhuta", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansUgaritic-Regular.ttf", "DallaTor core extra Ugaritic", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansVai-Regular.ttf", "DallaTor core extra Vai", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansWarangCiti-Regular.ttf", "DallaTor core extra Warang Citi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSansYi-Regular.ttf", "DallaTor core extra Yi", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSerifAhom-Regular.ttf", "DallaTor core extra Ahom", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSerifBalinese-Regular.ttf", "DallaTor core extra Balinese", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSerifDogra-Regular.ttf", "DallaTor core extra Dogra", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      addFont(result, createFont("NotoSerifTangut-Regular.ttf", "DallaTor core extra Tangut", false, false)); //$NON-NLS-1$ //$NON-NLS-2$

      // The five CJK faces are added only when the running Java major version is anything other
      // than 8; on 8 the list leaves them out entirely.
      if (SystemUtils.JAVA_MAJOR_VERSION != 8) {
        // All five faces come from one .ttc collection file, each picking a different face by
        // index 0 to 4 through the five-argument createFont. The same resource is looked up again
        // on every call.
        addFont(result, createFont("NotoSansCJK-Regular.ttc", 0, "DallaTor core extra CJK JP", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
        addFont(result, createFont("NotoSansCJK-Regular.ttc", 1, "DallaTor core extra CJK KR", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
        addFont(result, createFont("NotoSansCJK-Regular.ttc", 2, "DallaTor core extra CJK SC", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
        addFont(result, createFont("NotoSansCJK-Regular.ttc", 3, "DallaTor core extra CJK TC", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
        addFont(result, createFont("NotoSansCJK-Regular.ttc", 4, "DallaTor core extra CJK HK", false, false)); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    // Wrapped so that add, remove or set on fontList throw UnsupportedOperationException. The
    // backing ArrayList is held only by the local result, so once this returns the shared static
    // list cannot change.
    return Collections.unmodifiableList(result);
  }

  // The core fonts are present when their anchor class is on the classpath.
  private static boolean isAnchorPresent() {
    // Class.forName also runs the anchor class's static initializer the first time it loads. Only
    // Exception is caught, so ClassNotFoundException yields false, while an Error raised during
    // loading propagates out of this class's own initialization.
    try {
      Class.forName(anchorClassName);
      return true;
    } catch (Exception e) {
      // With false here, available stays false for the life of the class and fontList stays empty.
      return false;
    }
  }

  /**
   * Append used for every face. createFont returns null when the resource lookup fails, and this
   * drops it, so the list never holds null entries.
   */
  private static void addFont(List<FontFace> list, FontFace fontFace) {
    if (fontFace != null) {
      list.add(fontFace);
    }
  }

  // An index of -1 means the file is not a font collection.
  private static FontFace createFont(String fileName, int index, String family, boolean bold, boolean italic) {
    // The face is fully configured before its resource is looked up; if the lookup fails, this
    // object is discarded and null is returned instead.
    FontFace result = new FontFace(family);
    // Every face built here is flagged as built-in, whatever its family.
    result.setBuiltIn(true);
    result.setBold(bold);
    result.setItalic(italic);
    // Only collection files get an index. For the -1 sentinel the setter is never called, so the
    // face keeps whatever collection index it had after construction.
    if (index != -1) {
      result.setCollectionIndex(index);
    }
    String url = null;
    try {
      // Resolves the file name against the anchor class. Any Exception, including the
      // NullPointerException from calling toString on a null reference, makes this return null.
      // addFont then skips the face instead of class initialization failing.
      url = SecurityContext.trusted().getResourceRef(anchorClassName, fileName).toString();
    } catch (Exception e) {
      return null;
    }
    // The source always carries the format string truetype, also for the .otf and .ttc files
    // passed in above, and the third argument is true for every face.
    result.addSource(url, "truetype", true); //NON-NLS
    return result;
  }

  /**
   * Shortcut for single-font files: it passes -1 so no collection index is set. Example:
   * createFont(tinosBoldFile, serifFamily, true, false) yields a built-in bold, non-italic serif
   * face with one source, or null when the file cannot be resolved.
   */
  private static FontFace createFont(String fileName, String family, boolean bold, boolean italic) {
    return createFont(fileName, -1, family, bold, italic);
  }

}
