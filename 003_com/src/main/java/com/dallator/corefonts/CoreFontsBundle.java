/*
 * Collects font descriptors from a fixed list of optional anchor classes loaded by reflection,
 * always appends a built-in last-resort descriptor, and orders both the descriptors and their
 * family names by a fixed default fallback list. The constructor fills coreFonts and
 * availableDefaultFontFallbackFamilies in anchor load order. Ordering waits until
 * getInFallbackOrder is first called, which runs sort once and replaces both lists. Because
 * getAvailableDefaultFontFallbackFamilies does not sort, the family order it returns depends on
 * whether getInFallbackOrder ran first. Anchors that cannot be instantiated are skipped, so the
 * bundle works with whichever groups are present at runtime.
 */
package com.dallator.corefonts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class CoreFontsBundle {

    /**
     * Tried in this order by loadCoreFontsFromAnchors, so until sort runs, descriptors from
     * earlier groups come before those from later ones; an entry containing the substring "CJK" is
     * what sets hasCJK.
     */
    private final String[] anchorClassNames = new String[] {
        "com.dallator.corefonts.generic.CoreFontGroupAnchorGeneric",
        "com.dallator.corefonts.cjk.CoreFontGroupAnchorCJK",
        "com.dallator.corefonts.symbols.CoreFontGroupAnchorSymbols",
        "com.dallator.corefonts.othersliving.CoreFontGroupAnchorOthersLiving",
        "com.dallator.corefonts.othershistoric.CoreFontGroupAnchorOthersHistoric",
        "com.dallator.corefonts.coloremoji.CoreFontGroupAnchorColorEmoji"
    };

    /**
     * Holds anchor descriptors in load order followed by lastResort; sort replaces it with an
     * ArrayList in fallback order.
     */
    private List<CoreFontDescriptor> coreFonts = new LinkedList<>();
    /**
     * Set only by sort and never cleared, so sorting happens at most once per instance.
     */
    private boolean isOrdered = false;
    /**
     * Equals the final entry of DEFAULT_FONT_FALLBACK_FAMILIES, which is what lets sort keep the
     * last-resort font and family at the end of both lists.
     */
    private static final String LAST_RESORT_FAMILY_NAME = "DallaTor core extra Noto Sans Last Resort";
    /**
     * Built in the constructor rather than by an anchor, so it is present even when no anchor
     * class loads.
     */
    private final CoreFontDescriptor lastResort;

    /**
     * Priority order for sort. Each name here pulls matching descriptors and matching available
     * family names forward, in this sequence, and a name with no match adds nothing. The
     * "-ro-cjk-auto" entry is also added to the family list when a CJK anchor loaded.
     */
    private static final String[] DEFAULT_FONT_FALLBACK_FAMILIES = new String[] {
        "DallaTor core extra Noto Sans",
        "DallaTor core extra Noto Color Emoji",
        "-ro-cjk-auto",
        "DallaTor core extra Fallback Korean1",
        "DallaTor core extra Noto Sans Arabic",
        "DallaTor core extra Noto Nastaliq Urdu",
        "DallaTor core extra Noto Sans Devanagari",
        "DallaTor core extra Noto Sans Bengali",
        "DallaTor core extra Noto Sans Telugu",
        "DallaTor core extra Noto Sans Tamil",
        "DallaTor core extra Noto Sans Tamil Supplement",
        "DallaTor core extra Noto Sans Gujarati",
        "DallaTor core extra Noto Sans Kannada",
        "DallaTor core extra Noto Sans Myanmar",
        "DallaTor core extra Noto Sans Malayalam",
        "DallaTor core extra Noto Sans Thai",
        "DallaTor core extra Noto Sans Gurmukhi",
        "DallaTor core extra Noto Sans Lao",
        "DallaTor core extra Noto Sans Oriya",
        "DallaTor core extra Noto Sans Ethiopic",
        "DallaTor core extra Noto Sans Sinhala",
        "DallaTor core extra Noto Sans Hebrew",
        "DallaTor core extra Noto Sans Armenian",
        "DallaTor core extra Noto Sans Khmer",
        "DallaTor core extra Noto Serif Tibetan",
        "DallaTor core extra Noto Sans Georgian",
        "DallaTor core extra Noto Sans Mongolian",
        "DallaTor core extra Noto Sans Canadian Aboriginal",
        "DallaTor core extra Noto Sans Thaana",
        "DallaTor core extra Noto Sans Adlam Unjoined",
        "DallaTor core extra Noto Sans Adlam",
        "DallaTor core extra Noto Sans NKo Unjoined",
        "DallaTor core extra Noto Sans NKo",
        "DallaTor core extra Noto Sans Sundanese",
        "DallaTor core extra Noto Sans Ol Chiki",
        "DallaTor core extra Noto Sans Balinese",
        "DallaTor core extra Noto Sans Yi",
        "DallaTor core extra Noto Sans Mende Kikakui",
        "DallaTor core extra Noto Sans Nag Mundari",
        "DallaTor core extra Noto Sans Hanifi Rohingya",
        "DallaTor core extra Noto Sans Meetei Mayek",
        "DallaTor core extra Noto Sans Lisu",
        "DallaTor core extra Noto Sans Sign Writing",
        "DallaTor core extra Noto Sans Tai Le",
        "DallaTor core extra Noto Sans Bamum",
        "DallaTor core extra Noto Sans Coptic",
        "DallaTor core extra Noto Sans Limbu",
        "DallaTor core extra Noto Sans New Tai Lue",
        "DallaTor core extra Noto Sans Cham",
        "DallaTor core extra Noto Sans Pahawh Hmong",
        "DallaTor core extra Noto Sans Chakma",
        "DallaTor core extra Noto Sans Kayah Li",
        "DallaTor core extra Noto Sans Saurashtra",
        "DallaTor core extra Noto Sans Vai",
        "DallaTor core extra Noto Sans Lepcha",
        "DallaTor core extra Noto Sans Mro",
        "DallaTor core extra Noto Sans Sora Sompeng",
        "DallaTor core extra Noto Sans Hanunoo",
        "DallaTor core extra Noto Sans Cherokee",
        "DallaTor core extra Noto Sans Buhid",
        "DallaTor core extra Noto Sans Mandaic",
        "DallaTor core extra Noto Sans Tifinagh",
        "DallaTor core extra Noto Sans Tai Tham",
        "DallaTor core extra Noto Sans Tai Viet",
        "DallaTor core extra Noto Sans Buginese",
        "DallaTor core extra Noto Sans Javanese",
        "DallaTor core extra Noto Sans Syloti Nagri",
        "DallaTor core extra Noto Sans Batak",
        "DallaTor core extra Noto Sans Shavian",
        "DallaTor core extra Noto Sans Rejang",
        "DallaTor core extra Noto Sans Tagbanwa",
        "DallaTor core extra Noto Sans Syriac",
        "DallaTor core extra Noto Sans Newa",
        "DallaTor core extra Noto Sans Grantha",
        "DallaTor core extra Noto Sans Miao",
        "DallaTor core extra Noto Sans Tirhuta",
        "DallaTor core extra Noto Sans Osage",
        "DallaTor core extra Noto Sans Sharada",
        "DallaTor core extra Noto Sans Warang Citi",
        "DallaTor core extra Noto Sans Khojki",
        "DallaTor core extra Noto Sans Duployan",
        "DallaTor core extra Noto Sans Pau Cin Hau",
        "DallaTor core extra Noto Sans Bassa Vah",
        "DallaTor core extra Noto Sans Gunjala Gondi",
        "DallaTor core extra Noto Sans Masaram Gondi",
        "DallaTor core extra Noto Sans Medefaidrin",
        "DallaTor core extra Noto Sans Modi",
        "DallaTor core extra Noto Sans Nushu",
        "DallaTor core extra Noto Sans Tangsa",
        "DallaTor core extra Noto Sans Wancho",
        "DallaTor core extra Noto Serif Dives Akuru",
        "DallaTor core extra Noto Serif Nyiakeng Puachue Hmong",
        "DallaTor core extra Noto Serif Toto",
        "DallaTor core extra Noto Serif Yezidi",
        "DallaTor core extra Droid Sans Fallback",
        "DallaTor core extra Noto Music",
        "DallaTor core extra Noto Sans Math",
        "DallaTor core extra Noto Sans Symbols",
        "DallaTor core extra Noto Sans Symbols2",
        "DallaTor core extra Noto Emoji",
        "DallaTor core extra Noto Serif Khitan Small Script",
        "DallaTor core extra Noto Serif Tangut",
        "DallaTor core extra Noto Sans Cuneiform",
        "DallaTor core extra Noto Sans Egyptian Hieroglyphs",
        "DallaTor core extra Noto Sans Bhaiksuki",
        "DallaTor core extra Noto Sans Marchen",
        "DallaTor core extra Noto Sans Nandinagari",
        "DallaTor core extra Noto Sans Anatolian Hieroglyphs",
        "DallaTor core extra Noto Sans Siddham",
        "DallaTor core extra Noto Sans Phags Pa",
        "DallaTor core extra Noto Sans Old Hungarian",
        "DallaTor core extra Noto Sans LinearA",
        "DallaTor core extra Noto Sans Sogdian",
        "DallaTor core extra Noto Sans Soyombo",
        "DallaTor core extra Noto Sans Kaithi",
        "DallaTor core extra Noto Sans LinearB",
        "DallaTor core extra Noto Sans Brahmi",
        "DallaTor core extra Noto Znamenny Musical Notation",
        "DallaTor core extra Noto Sans Caucasian Albanian",
        "DallaTor core extra Noto Sans Kawi",
        "DallaTor core extra Noto Sans Zanabazar Square",
        "DallaTor core extra Noto Sans Kharoshthi",
        "DallaTor core extra Noto Sans Manichaean",
        "DallaTor core extra Noto Serif Dogra",
        "DallaTor core extra Noto Sans Glagolitic",
        "DallaTor core extra Noto Sans Meroitic",
        "DallaTor core extra Noto Serif Old Uyghur",
        "DallaTor core extra Noto Sans Chorasmian",
        "DallaTor core extra Noto Sans Khudawadi",
        "DallaTor core extra Noto Sans Cypro Minoan",
        "DallaTor core extra Noto Sans Vithkuqi",
        "DallaTor core extra Noto Sans Psalter Pahlavi",
        "DallaTor core extra Noto Sans Runic",
        "DallaTor core extra Noto Sans Indic Siyaq Numbers",
        "DallaTor core extra Noto Sans Takri",
        "DallaTor core extra Noto Sans Deseret",
        "DallaTor core extra Noto Sans Old Turkic",
        "DallaTor core extra Noto Sans Elbasan",
        "DallaTor core extra Noto Sans Avestan",
        "DallaTor core extra Noto Serif Ahom",
        "DallaTor core extra Noto Sans Mahajani",
        "DallaTor core extra Noto Sans Samaritan",
        "DallaTor core extra Noto Sans Old Italic",
        "DallaTor core extra Noto Serif Ottoman Siyaq",
        "DallaTor core extra Noto Sans Cypriot",
        "DallaTor core extra Noto Sans Old Sogdian",
        "DallaTor core extra Noto Sans Palmyrene",
        "DallaTor core extra Noto Sans Old Permic",
        "DallaTor core extra Noto Sans Old Persian",
        "DallaTor core extra Noto Sans Carian",
        "DallaTor core extra Noto Sans Multani",
        "DallaTor core extra Noto Sans Inscriptional Parthian",
        "DallaTor core extra Noto Sans Osmanya",
        "DallaTor core extra Noto Sans Nabataean",
        "DallaTor core extra Noto Sans Elymaic",
        "DallaTor core extra Noto Sans Gothic",
        "DallaTor core extra Noto Sans Old North Arabian",
        "DallaTor core extra Noto Sans Old South Arabian",
        "DallaTor core extra Noto Sans Imperial Aramaic",
        "DallaTor core extra Noto Sans Ugaritic",
        "DallaTor core extra Noto Sans Inscriptional Pahlavi",
        "DallaTor core extra Noto Sans Lycian",
        "DallaTor core extra Noto Sans Ogham",
        "DallaTor core extra Noto Sans Phoenician",
        "DallaTor core extra Noto Sans Lydian",
        "DallaTor core extra Noto Sans Hatran",
        "DallaTor core extra Noto Sans Tagalog",
        "DallaTor core extra Noto Serif Makasar",
        "DallaTor core extra Noto Sans Mayan Numerals",
        "DallaTor core extra Noto Sans Hebrew Droid",
        "DallaTor core serif",
        "DallaTor core sans-serif",
        "DallaTor core monospace",
        "DallaTor core cursive",
        "DallaTor core fantasy",
        "DallaTor core extra Noto Sans Last Resort"
    };

    /**
     * Distinct family names from the loaded anchors in first-seen order, followed by the
     * last-resort family that the constructor appends; sort replaces it with the ordered list.
     */
    private List<String> availableDefaultFontFallbackFamilies = new LinkedList<>();

    /**
     * True once an anchor whose class name contains "CJK" was instantiated; read only by sort.
     */
    private boolean hasCJK = false;

    /**
     * Sorts on the first call and returns the live internal list, not a copy, so a caller's
     * changes show up in later calls. The first call also reorders the family list as a side
     * effect.
     */
    public List<CoreFontDescriptor> getInFallbackOrder() {
        if(!isOrdered) {
            sort();
        }
        return coreFonts;
    }

    public CoreFontsBundle() {
        lastResort = new CoreFontDescriptor("NotoSans-Regular.otf", LAST_RESORT_FAMILY_NAME, null,
            -1, false, false, "opentype", 3884, 400.0f, null, true, true, true);
        // Tags the built-in descriptor with this class, in the same way loadCoreFontsFromAnchors
        // tags each descriptor with its anchor class name.
        lastResort.setAnchorClass(CoreFontsBundle.class.getName());
        // Anchors load before lastResort is added, so even the unsorted descriptor list ends with
        // lastResort.
        loadCoreFontsFromAnchors();
        //make sure Last Resort is Last resort
        coreFonts.add(lastResort);
        // Appended after the anchor families, so the unsorted family list also ends with the
        // last-resort name.
        availableDefaultFontFallbackFamilies.add(LAST_RESORT_FAMILY_NAME);
    }

    /**
     * Builds new descriptor and family lists in default fallback order, then inserts anything the
     * default list does not name just before the final element. For example, with Noto Sans, an
     * unlisted family X and Last Resort, the ordered list [Noto Sans, Last Resort] becomes [Noto
     * Sans, X, Last Resort].
     */
    private void sort() {
        List<CoreFontDescriptor> inFallbackOrder = new ArrayList<>(coreFonts.size());
        // Working copy from which matched descriptors are removed, leaving only those whose family
        // is not in the default list.
        List<CoreFontDescriptor> newItems = new ArrayList<>(coreFonts.size());
        newItems.addAll(coreFonts);
        List<String> inFallbackFamiliesOrder = new ArrayList<>(availableDefaultFontFallbackFamilies.size());
        List<String> newFamilies = new ArrayList<>(inFallbackFamiliesOrder.size());
        // Same role as newItems, for family names.
        newFamilies.addAll(availableDefaultFontFallbackFamilies);

        for(String familyName : DEFAULT_FONT_FALLBACK_FAMILIES) {
            // Takes every descriptor of this family, keeping their relative order, so one family
            // can contribute several descriptors in a row.
            for(CoreFontDescriptor item : coreFonts) {
                if(familyName.equals(item.getFamilyName())) {
                    inFallbackOrder.add(item);
                    newItems.remove(item);
                }
            }
            // Family names are distinct in the unsorted list, apart from the last-resort name if
            // an anchor also uses it, so this usually adds at most one name.
            for(String family : availableDefaultFontFallbackFamilies) {
                if(familyName.equals(family)) {
                    inFallbackFamiliesOrder.add(family);
                    newFamilies.remove(family);
                }
            }
            // This name is added on the strength of the flag alone, not of any loaded descriptor,
            // and it lands at the same position it holds in the default list.
            if(hasCJK && familyName.equals("-ro-cjk-auto")) {
                inFallbackFamiliesOrder.add("-ro-cjk-auto");
            }
        }

        // entries not in the default order go before the last entry
        if(inFallbackFamiliesOrder.size() > 0) {
            // The last element here is always the last-resort family, because it is always
            // available and is the final default entry, so unlisted families go just before it.
            inFallbackFamiliesOrder.addAll(inFallbackFamiliesOrder.size() - 1, newFamilies);
        } else {
            // Reached only when no available family matched any default entry.
            inFallbackFamiliesOrder.addAll(newFamilies);
        }
        if(inFallbackOrder.size() > 0) {
            // The last element is a descriptor with the last-resort family, since lastResort is
            // always in coreFonts and matches the final default entry, so unlisted descriptors go
            // just before it.
            inFallbackOrder.addAll(inFallbackOrder.size() - 1, newItems);
        } else {
            inFallbackOrder.addAll(newItems);
        }

        // Both lists are swapped in together with the flag, so later calls see the same order
        // without sorting again.
        coreFonts = inFallbackOrder;
        availableDefaultFontFallbackFamilies = inFallbackFamiliesOrder;
        isOrdered = true;
    }

    /**
     * Creates an instance through the public no-arg constructor. Any failure returns null,
     * including a missing class, a failing constructor, or a class that is not a
     * CoreFontGroupAnchor (the cast throws inside the try), and the caller then skips that group.
     */
    private CoreFontGroupAnchor getAnchor(String name) {
        try {
            Class<?> anchorClass = Class.forName(name);
            return (CoreFontGroupAnchor) anchorClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Visits anchors in anchorClassNames order. It records each new family name once and appends
     * all of an anchor's descriptors, so coreFonts may hold several descriptors per family while
     * the family list holds each name once.
     */
    private void loadCoreFontsFromAnchors() {
        for(String anchorClassName : anchorClassNames) {
            CoreFontGroupAnchor anchor = getAnchor(anchorClassName);
            if (anchor != null) {
                // hasCJK comes from the anchor's class name, not from its descriptors, so it is
                // set even when the CJK anchor returns no descriptors.
                if(anchorClassName.contains("CJK")) {
                    hasCJK = true;
                }
                CoreFontDescriptor[] descriptors = anchor.getFontDescriptors();
                for(CoreFontDescriptor item : descriptors) {
                    // The tag records which group a descriptor came from; the last-resort
                    // descriptor gets this class's name instead.
                    item.setAnchorClass(anchorClassName);
                    // The contains check keeps family names distinct when an anchor has several
                    // descriptors, such as weights or styles, in one family.
                    if(!availableDefaultFontFallbackFamilies.contains(item.getFamilyName())) {
                        availableDefaultFontFallbackFamilies.add(item.getFamilyName());
                    }
                }
                coreFonts.addAll(Arrays.asList(anchor.getFontDescriptors()));
            }
        }
    }

    /**
     * Returns the live list. Before getInFallbackOrder has run, it is in anchor load order with no
     * "-ro-cjk-auto" entry. Afterwards it is in default fallback order, with "-ro-cjk-auto"
     * present when a CJK anchor loaded.
     */
    public List<String> getAvailableDefaultFontFallbackFamilies() {
        return availableDefaultFontFallbackFamilies;
    }
}
