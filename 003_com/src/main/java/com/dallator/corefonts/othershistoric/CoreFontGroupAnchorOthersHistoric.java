/*
 * Supplies a fixed set of 70 font descriptors to code that works with group anchors, each
 * descriptor naming one OpenType file. All of the data lives in a single static array, which the
 * class initializer builds once. The one accessor then hands that same array back on every call,
 * so no file is opened and nothing is computed when it is called. Callers see the descriptors in
 * the order of the array literal. Changing the group means editing that literal, which is one
 * positional constructor call per file.
 */
package com.dallator.corefonts.othershistoric;

import com.dallator.corefonts.CoreFontDescriptor;
import com.dallator.corefonts.CoreFontGroupAnchor;

import java.util.Arrays;

/**
 * Holds no instance fields and declares no constructor, so Java supplies a public no-argument one.
 * Every instance therefore answers with the same table, which belongs to the class and not to any
 * instance. The class keeps no mutable state of its own, so the order in which instances are
 * created or the accessor is called has no effect on what comes back. Adding a font to this group
 * takes no new method or field here, only another element in the array literal below.
 */
public class CoreFontGroupAnchorOthersHistoric implements CoreFontGroupAnchor {

  /**
   * Holds 70 descriptors, one per .otf file, each built from 13 arguments. In every entry the 4th
   * argument is -1, the 6th is false, the 7th is "opentype", the 10th is null and the last three
   * are true, true, false. The 2nd argument is "DallaTor core extra " followed by the family name.
   * The alias list starts with a "-ro-" token and then gives the family name, and a few families
   * add a third spelling, such as "Noto Sans EgyptHiero". Only Kawi and Vithkuqi have Bold files.
   * Each Bold entry matches its Regular twin except for the file name, a 5th argument of true, and
   * 700 where the Regular entry has 400.
   */
  private static final CoreFontDescriptor[] DESCRIPTORS =
          new CoreFontDescriptor[] {
                  new CoreFontDescriptor("NotoSerifKhitanSmallScript-Regular.otf", "DallaTor core extra Noto Serif Khitan Small Script", Arrays.asList("-ro-khitan-small-script", "Noto Serif Khitan Small Script"), -1, false, false, "opentype", 11365, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSerifTangut-Regular.otf", "DallaTor core extra Noto Serif Tangut", Arrays.asList("-ro-tangut", "Noto Serif Tangut"), -1, false, false, "opentype", 7142, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansCuneiform-Regular.otf", "DallaTor core extra Noto Sans Cuneiform", Arrays.asList("-ro-cuneiform", "Noto Sans Cuneiform"), -1, false, false, "opentype", 1239, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansEgyptianHieroglyphs-Regular.otf", "DallaTor core extra Noto Sans Egyptian Hieroglyphs", Arrays.asList("-ro-egyptian-hieroglyphs", "Noto Sans Egyptian Hieroglyphs", "Noto Sans EgyptHiero"), -1, false, false, "opentype", 1086, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansBhaiksuki-Regular.otf", "DallaTor core extra Noto Sans Bhaiksuki", Arrays.asList("-ro-bhaiksuki", "Noto Sans Bhaiksuki"), -1, false, false, "opentype", 863, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansMarchen-Regular.otf", "DallaTor core extra Noto Sans Marchen", Arrays.asList("-ro-marchen", "Noto Sans Marchen"), -1, false, false, "opentype", 748, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansNandinagari-Regular.otf", "DallaTor core extra Noto Sans Nandinagari", Arrays.asList("-ro-nandinagari", "Noto Sans Nandinagari"), -1, false, false, "opentype", 677, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansAnatolianHieroglyphs-Regular.otf", "DallaTor core extra Noto Sans Anatolian Hieroglyphs", Arrays.asList("-ro-anatolian-hieroglyphs", "Noto Sans Anatolian Hieroglyphs"), -1, false, false, "opentype", 589, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansSiddham-Regular.otf", "DallaTor core extra Noto Sans Siddham", Arrays.asList("-ro-siddham", "Noto Sans Siddham"), -1, false, false, "opentype", 507, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansPhagsPa-Regular.otf", "DallaTor core extra Noto Sans Phags Pa", Arrays.asList("-ro-phags-pa", "Noto Sans Phags Pa", "Noto Sans PhagsPa"), -1, false, false, "opentype", 385, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldHungarian-Regular.otf", "DallaTor core extra Noto Sans Old Hungarian", Arrays.asList("-ro-old-hungarian", "Noto Sans Old Hungarian"), -1, false, false, "opentype", 360, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansLinearA-Regular.otf", "DallaTor core extra Noto Sans LinearA", Arrays.asList("-ro-linear-a", "Noto Sans LinearA", "Noto Sans Linear A"), -1, false, false, "opentype", 346, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansSogdian-Regular.otf", "DallaTor core extra Noto Sans Sogdian", Arrays.asList("-ro-sogdian", "Noto Sans Sogdian"), -1, false, false, "opentype", 345, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansSoyombo-Regular.otf", "DallaTor core extra Noto Sans Soyombo", Arrays.asList("-ro-soyombo", "Noto Sans Soyombo"), -1, false, false, "opentype", 323, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansKaithi-Regular.otf", "DallaTor core extra Noto Sans Kaithi", Arrays.asList("-ro-kaithi", "Noto Sans Kaithi"), -1, false, false, "opentype", 327, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansLinearB-Regular.otf", "DallaTor core extra Noto Sans LinearB", Arrays.asList("-ro-linear-b", "Noto Sans LinearB", "Noto Sans Linear B"), -1, false, false, "opentype", 273, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansBrahmi-Regular.otf", "DallaTor core extra Noto Sans Brahmi", Arrays.asList("-ro-brahmi", "Noto Sans Brahmi"), -1, false, false, "opentype", 271, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansCaucasianAlbanian-Regular.otf", "DallaTor core extra Noto Sans Caucasian Albanian", Arrays.asList("-ro-caucasian-albanian", "Noto Sans Caucasian Albanian"), -1, false, false, "opentype", 172, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansKawi-Regular.otf", "DallaTor core extra Noto Sans Kawi", Arrays.asList("-ro-kawi", "Noto Sans Kawi"), -1, false, false, "opentype", 158, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansKawi-Bold.otf", "DallaTor core extra Noto Sans Kawi", Arrays.asList("-ro-kawi", "Noto Sans Kawi"), -1, true, false, "opentype", 158, 700, null, true, true, false),
                  new CoreFontDescriptor("NotoSansZanabazarSquare-Regular.otf", "DallaTor core extra Noto Sans Zanabazar Square", Arrays.asList("-ro-zanabazar-square", "Noto Sans Zanabazar Square"), -1, false, false, "opentype", 154, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansKharoshthi-Regular.otf", "DallaTor core extra Noto Sans Kharoshthi", Arrays.asList("-ro-kharoshthi", "Noto Sans Kharoshthi"), -1, false, false, "opentype", 155, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansManichaean-Regular.otf", "DallaTor core extra Noto Sans Manichaean", Arrays.asList("-ro-manichaean", "Noto Sans Manichaean"), -1, false, false, "opentype", 154, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSerifDogra-Regular.otf", "DallaTor core extra Noto Serif Dogra", Arrays.asList("-ro-dogra", "Noto Serif Dogra"), -1, false, false, "opentype", 143, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansGlagolitic-Regular.otf", "DallaTor core extra Noto Sans Glagolitic", Arrays.asList("-ro-glagolitic", "Noto Sans Glagolitic"), -1, false, false, "opentype", 149, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansMeroitic-Regular.otf", "DallaTor core extra Noto Sans Meroitic", Arrays.asList("-ro-meroitic", "Noto Sans Meroitic"), -1, false, false, "opentype", 133, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSerifOldUyghur-Regular.otf", "DallaTor core extra Noto Serif Old Uyghur", Arrays.asList("-ro-old-uyghur", "Noto Serif Old Uyghur"), -1, false, false, "opentype", 132, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansChorasmian-Regular.otf", "DallaTor core extra Noto Sans Chorasmian", Arrays.asList("-ro-chorasmian", "Noto Sans Chorasmian"), -1, false, false, "opentype", 125, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansKhudawadi-Regular.otf", "DallaTor core extra Noto Sans Khudawadi", Arrays.asList("-ro-khudawadi", "Noto Sans Khudawadi"), -1, false, false, "opentype", 110, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansCyproMinoan-Regular.otf", "DallaTor core extra Noto Sans Cypro Minoan", Arrays.asList("-ro-cypro-minoan", "Noto Sans Cypro Minoan"), -1, false, false, "opentype", 105, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansVithkuqi-Regular.otf", "DallaTor core extra Noto Sans Vithkuqi", Arrays.asList("-ro-vithkuqi", "Noto Sans Vithkuqi"), -1, false, false, "opentype", 103, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansVithkuqi-Bold.otf", "DallaTor core extra Noto Sans Vithkuqi", Arrays.asList("-ro-vithkuqi", "Noto Sans Vithkuqi"), -1, true, false, "opentype", 103, 700, null, true, true, false),
                  new CoreFontDescriptor("NotoSansPsalterPahlavi-Regular.otf", "DallaTor core extra Noto Sans Psalter Pahlavi", Arrays.asList("-ro-psalter-pahlavi", "Noto Sans Psalter Pahlavi", "Noto Sans PsaPahlavi"), -1, false, false, "opentype", 98, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansRunic-Regular.otf", "DallaTor core extra Noto Sans Runic", Arrays.asList("-ro-runic", "Noto Sans Runic"), -1, false, false, "opentype", 96, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansIndicSiyaqNumbers-Regular.otf", "DallaTor core extra Noto Sans Indic Siyaq Numbers", Arrays.asList("-ro-indic-siyaq-numbers", "Noto Sans Indic Siyaq Numbers"), -1, false, false, "opentype", 95, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansTakri-Regular.otf", "DallaTor core extra Noto Sans Takri", Arrays.asList("-ro-takri", "Noto Sans Takri"), -1, false, false, "opentype", 97, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansDeseret-Regular.otf", "DallaTor core extra Noto Sans Deseret", Arrays.asList("-ro-deseret", "Noto Sans Deseret"), -1, false, false, "opentype", 85, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldTurkic-Regular.otf", "DallaTor core extra Noto Sans Old Turkic", Arrays.asList("-ro-old-turkic", "Noto Sans Old Turkic"), -1, false, false, "opentype", 80, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansElbasan-Regular.otf", "DallaTor core extra Noto Sans Elbasan", Arrays.asList("-ro-elbasan", "Noto Sans Elbasan"), -1, false, false, "opentype", 80, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansAvestan-Regular.otf", "DallaTor core extra Noto Sans Avestan", Arrays.asList("-ro-avestan", "Noto Sans Avestan"), -1, false, false, "opentype", 76, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSerifAhom-Regular.otf", "DallaTor core extra Noto Serif Ahom", Arrays.asList("-ro-ahom", "Noto Serif Ahom"), -1, false, false, "opentype", 83, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansMahajani-Regular.otf", "DallaTor core extra Noto Sans Mahajani", Arrays.asList("-ro-mahajani", "Noto Sans Mahajani"), -1, false, false, "opentype", 69, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansSamaritan-Regular.otf", "DallaTor core extra Noto Sans Samaritan", Arrays.asList("-ro-samaritan", "Noto Sans Samaritan"), -1, false, false, "opentype", 68, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldItalic-Regular.otf", "DallaTor core extra Noto Sans Old Italic", Arrays.asList("-ro-old-italic", "Noto Sans Old Italic"), -1, false, false, "opentype", 65, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSerifOttomanSiyaq-Regular.otf", "DallaTor core extra Noto Serif Ottoman Siyaq", Arrays.asList("-ro-ottoman-siyaq", "Noto Serif Ottoman Siyaq"), -1, false, false, "opentype", 63, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansCypriot-Regular.otf", "DallaTor core extra Noto Sans Cypriot", Arrays.asList("-ro-cypriot", "Noto Sans Cypriot"), -1, false, false, "opentype", 60, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldSogdian-Regular.otf", "DallaTor core extra Noto Sans Old Sogdian", Arrays.asList("-ro-old-sogdian", "Noto Sans Old Sogdian", "Noto Sans OldSogdian"), -1, false, false, "opentype", 61, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansPalmyrene-Regular.otf", "DallaTor core extra Noto Sans Palmyrene", Arrays.asList("-ro-palmyrene", "Noto Sans Palmyrene"), -1, false, false, "opentype", 57, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldPermic-Regular.otf", "DallaTor core extra Noto Sans Old Permic", Arrays.asList("-ro-old-permic", "Noto Sans Old Permic"), -1, false, false, "opentype", 56, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldPersian-Regular.otf", "DallaTor core extra Noto Sans Old Persian", Arrays.asList("-ro-old-persian", "Noto Sans Old Persian"), -1, false, false, "opentype", 55, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansCarian-Regular.otf", "DallaTor core extra Noto Sans Carian", Arrays.asList("-ro-carian", "Noto Sans Carian"), -1, false, false, "opentype", 54, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansMultani-Regular.otf", "DallaTor core extra Noto Sans Multani", Arrays.asList("-ro-multani", "Noto Sans Multani"), -1, false, false, "opentype", 53, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansInscriptionalParthian-Regular.otf", "DallaTor core extra Noto Sans Inscriptional Parthian", Arrays.asList("-ro-inscriptional-parthian", "Noto Sans Inscriptional Parthian"), -1, false, false, "opentype", 46, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOsmanya-Regular.otf", "DallaTor core extra Noto Sans Osmanya", Arrays.asList("-ro-osmanya", "Noto Sans Osmanya"), -1, false, false, "opentype", 45, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansNabataean-Regular.otf", "DallaTor core extra Noto Sans Nabataean", Arrays.asList("-ro-nabataean", "Noto Sans Nabataean"), -1, false, false, "opentype", 45, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansElymaic-Regular.otf", "DallaTor core extra Noto Sans Elymaic", Arrays.asList("-ro-elymaic", "Noto Sans Elymaic"), -1, false, false, "opentype", 44, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansGothic-Regular.otf", "DallaTor core extra Noto Sans Gothic", Arrays.asList("-ro-gothic", "Noto Sans Gothic"), -1, false, false, "opentype", 41, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldNorthArabian-Regular.otf", "DallaTor core extra Noto Sans Old North Arabian", Arrays.asList("-ro-old-north-arabian", "Noto Sans Old North Arabian"), -1, false, false, "opentype", 37, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOldSouthArabian-Regular.otf", "DallaTor core extra Noto Sans Old South Arabian", Arrays.asList("-ro-old-south-arabian", "Noto Sans Old South Arabian"), -1, false, false, "opentype", 37, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansImperialAramaic-Regular.otf", "DallaTor core extra Noto Sans Imperial Aramaic", Arrays.asList("-ro-imperial-aramaic", "Noto Sans Imperial Aramaic", "Noto Sans ImpAramaic"), -1, false, false, "opentype", 36, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansUgaritic-Regular.otf", "DallaTor core extra Noto Sans Ugaritic", Arrays.asList("-ro-ugaritic", "Noto Sans Ugaritic"), -1, false, false, "opentype", 36, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansInscriptionalPahlavi-Regular.otf", "DallaTor core extra Noto Sans Inscriptional Pahlavi", Arrays.asList("-ro-inscriptional-pahlavi", "Noto Sans Inscriptional Pahlavi", "Noto Sans InsPahlavi"), -1, false, false, "opentype", 35, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansLycian-Regular.otf", "DallaTor core extra Noto Sans Lycian", Arrays.asList("-ro-lycian", "Noto Sans Lycian"), -1, false, false, "opentype", 34, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansOgham-Regular.otf", "DallaTor core extra Noto Sans Ogham", Arrays.asList("-ro-ogham", "Noto Sans Ogham"), -1, false, false, "opentype", 34, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansPhoenician-Regular.otf", "DallaTor core extra Noto Sans Phoenician", Arrays.asList("-ro-phoenician", "Noto Sans Phoenician"), -1, false, false, "opentype", 34, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansLydian-Regular.otf", "DallaTor core extra Noto Sans Lydian", Arrays.asList("-ro-lydian", "Noto Sans Lydian"), -1, false, false, "opentype", 33, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansHatran-Regular.otf", "DallaTor core extra Noto Sans Hatran", Arrays.asList("-ro-hatran", "Noto Sans Hatran"), -1, false, false, "opentype", 32, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansTagalog-Regular.otf", "DallaTor core extra Noto Sans Tagalog", Arrays.asList("-ro-tagalog", "Noto Sans Tagalog"), -1, false, false, "opentype", 35, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSerifMakasar-Regular.otf", "DallaTor core extra Noto Serif Makasar", Arrays.asList("-ro-makasar", "Noto Serif Makasar"), -1, false, false, "opentype", 31, 400, null, true, true, false),
                  new CoreFontDescriptor("NotoSansMayanNumerals-Regular.otf", "DallaTor core extra Noto Sans Mayan Numerals", Arrays.asList("-ro-mayan-numerals", "Noto Sans Mayan Numerals"), -1, false, false, "opentype", 25, 400, null, true, true, false),
          };

  /**
   * Implements the interface accessor that gives out this group's whole descriptor set in one
   * array. Regular and Bold files of one family appear as separate entries that sit next to each
   * other. Both entries of a pair share the same display name, alias list and 8th-argument value,
   * for example 158 for both Kawi files and 103 for both Vithkuqi files. Any code that picks
   * between the two of a pair must therefore go by the arguments that differ, not by names or
   * aliases. The method takes no input, so there is no empty, null or out-of-range case to handle
   * here.
   */
  @Override
  public CoreFontDescriptor[] getFontDescriptors() {
    // Returns the static field itself, not a copy. Each call, on any instance, yields the same
    // array object with the same 70 elements. Because Java arrays are mutable, an element that any
    // caller assigns is what every later call will see. The array is never null once the class has
    // loaded. If building any descriptor threw during static initialization, the class would fail
    // to initialize, and this method could not be reached at all. A caller that needs its own
    // ordering or subset should build it from the elements rather than reorder this array in
    // place.
    return DESCRIPTORS;
  }

}
