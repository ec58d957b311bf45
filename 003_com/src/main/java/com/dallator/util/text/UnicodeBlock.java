/*
 * Maps UTF-16 char values to named Unicode blocks, and looks blocks up by a numeric index. Each
 * block is a CharMatcher.CharSet built over a start–end range and carries a full name and a
 * shorter display name. The 153 blocks are built lazily: the first call to forIndex or forChar
 * runs initialize, which fills a static list through createBlock. For that reason the int
 * constants, the list positions and the ranges must stay in the same ascending order. forIndex
 * reads the list directly by index, while forChar binary-searches it by range and returns null for
 * characters that fall between blocks.
 */
package com.dallator.util.text;

import com.dallator.util.CharMatcher;

import java.util.ArrayList;

/**
 * Both constructors are private and only createBlock calls them, so each block exists as one
 * shared object in the static list once initialize has run.
 */
public final class UnicodeBlock extends CharMatcher.CharSet {

	/**
	 * Zero is below FIRST_BLOCK, so forIndex(UNKNOWN) returns null and no list position holds a
	 * block for this value.
	 */
	public static final int UNKNOWN = 0x0;
	/**
	 * Block indices run consecutively from 1 in the same order as the ranges built in createBlock.
	 * forIndex subtracts one from an index to reach a list position, and forChar's binary search
	 * depends on that ascending order.
	 */
	public static final int BASIC_LATIN = 0x01;
	public static final int LATIN_1_SUPPLEMENT = 0x02;
	public static final int LATIN_EXTENDED_A = 0x03;
	public static final int LATIN_EXTENDED_B = 0x04;
	public static final int IPA_EXTENSIONS = 0x05;
	public static final int SPACING_MODIFIER_LETTERS = 0x06;
	public static final int COMBINING_DIACRITICAL_MARKS = 0x07;
	public static final int GREEK_AND_COPTIC = 0x08;
	public static final int CYRILLIC = 0x09;
	public static final int CYRILLIC_SUPPLEMENT = 0x0a;
	public static final int ARMENIAN = 0x0b;
	public static final int HEBREW = 0x0c;
	public static final int ARABIC = 0x0d;
	public static final int SYRIAC = 0x0e;
	public static final int ARABIC_SUPPLEMENT = 0x0f;
	public static final int THAANA = 0x10;
	public static final int NKO = 0x11;
	public static final int SAMARITAN = 0x12;
	public static final int MANDAIC = 0x13;
	public static final int DEVANAGARI = 0x14;
	public static final int BENGALI = 0x15;
	public static final int GURMUKHI = 0x16;
	public static final int GUJARATI = 0x17;
	public static final int ORIYA = 0x18;
	public static final int TAMIL = 0x19;
	public static final int TELUGU = 0x1a;
	public static final int KANNADA = 0x1b;
	public static final int MALAYALAM = 0x1c;
	public static final int SINHALA = 0x1d;
	public static final int THAI = 0x1e;
	public static final int LAO = 0x1f;
	public static final int TIBETAN = 0x20;
	public static final int MYANMAR = 0x21;
	public static final int GEORGIAN = 0x22;
	public static final int HANGUL_JAMO = 0x23;
	public static final int ETHIOPIC = 0x24;
	public static final int ETHIOPIC_SUPPLEMENT = 0x25;
	public static final int CHEROKEE = 0x26;
	public static final int UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS = 0x27;
	public static final int OGHAM = 0x28;
	public static final int RUNIC = 0x29;
	public static final int TAGALOG = 0x2a;
	public static final int HANUNOO = 0x2b;
	public static final int BUHID = 0x2c;
	public static final int TAGBANWA = 0x2d;
	public static final int KHMER = 0x2e;
	public static final int MONGOLIAN = 0x2f;
	public static final int UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS_EXTENDED = 0x30;
	public static final int LIMBU = 0x31;
	public static final int TAI_LE = 0x32;
	public static final int NEW_TAI_LUE = 0x33;
	public static final int KHMER_SYMBOLS = 0x34;
	public static final int BUGINESE = 0x35;
	public static final int TAI_THAM = 0x36;
	public static final int BALINESE = 0x37;
	public static final int SUNDANESE = 0x38;
	public static final int BATAK = 0x39;
	public static final int LEPCHA = 0x3a;
	public static final int OL_CHIKI = 0x3b;
	public static final int VEDIC_EXTENSIONS = 0x3c;
	public static final int PHONETIC_EXTENSIONS = 0x3d;
	public static final int PHONETIC_EXTENSIONS_SUPPLEMENT = 0x3e;
	public static final int COMBINING_DIACRITICAL_MARKS_SUPPLEMENT = 0x3f;
	public static final int LATIN_EXTENDED_ADDITIONAL = 0x40;
	public static final int GREEK_EXTENDED = 0x41;
	public static final int GENERAL_PUNCTUATION = 0x42;
	public static final int SUPERSCRIPTS_AND_SUBSCRIPTS = 0x43;
	public static final int CURRENCY_SYMBOLS = 0x44;
	public static final int COMBINING_DIACRITICAL_MARKS_FOR_SYMBOLS = 0x45;
	public static final int LETTERLIKE_SYMBOLS = 0x46;
	public static final int NUMBER_FORMS = 0x47;
	public static final int ARROWS = 0x48;
	public static final int MATHEMATICAL_OPERATORS = 0x49;
	public static final int MISCELLANEOUS_TECHNICAL = 0x4a;
	public static final int CONTROL_PICTURES = 0x4b;
	public static final int OPTICAL_CHARACTER_RECOGNITION = 0x4c;
	public static final int ENCLOSED_ALPHANUMERICS = 0x4d;
	public static final int BOX_DRAWING = 0x4e;
	public static final int BLOCK_ELEMENTS = 0x4f;
	public static final int GEOMETRIC_SHAPES = 0x50;
	public static final int MISCELLANEOUS_SYMBOLS = 0x51;
	public static final int DINGBATS = 0x52;
	public static final int MISCELLANEOUS_MATHEMATICAL_SYMBOLS_A = 0x53;
	public static final int SUPPLEMENTAL_ARROWS_A = 0x54;
	public static final int BRAILLE_PATTERNS = 0x55;
	public static final int SUPPLEMENTAL_ARROWS_B = 0x56;
	public static final int MISCELLANEOUS_MATHEMATICAL_SYMBOLS_B = 0x57;
	public static final int SUPPLEMENTAL_MATHEMATICAL_OPERATORS = 0x58;
	public static final int MISCELLANEOUS_SYMBOLS_AND_ARROWS = 0x59;
	public static final int GLAGOLITIC = 0x5a;
	public static final int LATIN_EXTENDED_C = 0x5b;
	public static final int COPTIC = 0x5c;
	public static final int GEORGIAN_SUPPLEMENT = 0x5d;
	public static final int TIFINAGH = 0x5e;
	public static final int ETHIOPIC_EXTENDED = 0x5f;
	public static final int CYRILLIC_EXTENDED_A = 0x60;
	public static final int SUPPLEMENTAL_PUNCTUATION = 0x61;
	public static final int CJK_RADICALS_SUPPLEMENT = 0x62;
	public static final int KANGXI_RADICALS = 0x63;
	public static final int IDEOGRAPHIC_DESCRIPTION_CHARACTERS = 0x64;
	public static final int CJK_SYMBOLS_AND_PUNCTUATION = 0x65;
	public static final int HIRAGANA = 0x66;
	public static final int KATAKANA = 0x67;
	public static final int BOPOMOFO = 0x68;
	public static final int HANGUL_COMPATIBILITY_JAMO = 0x69;
	public static final int KANBUN = 0x6a;
	public static final int BOPOMOFO_EXTENDED = 0x6b;
	public static final int CJK_STROKES = 0x6c;
	public static final int KATAKANA_PHONETIC_EXTENSIONS = 0x6d;
	public static final int ENCLOSED_CJK_LETTERS_AND_MONTHS = 0x6e;
	public static final int CJK_COMPATIBILITY = 0x6f;
	public static final int CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A = 0x70;
	public static final int YIJING_HEXAGRAM_SYMBOLS = 0x71;
	public static final int CJK_UNIFIED_IDEOGRAPHS = 0x72;
	public static final int YI_SYLLABLES = 0x73;
	public static final int YI_RADICALS = 0x74;
	public static final int LISU = 0x75;
	public static final int VAI = 0x76;
	public static final int CYRILLIC_EXTENDED_B = 0x77;
	public static final int BAMUM = 0x78;
	public static final int MODIFIER_TONE_LETTERS = 0x79;
	public static final int LATIN_EXTENDED_D = 0x7a;
	public static final int SYLOTI_NAGRI = 0x7b;
	public static final int COMMON_INDIC_NUMBER_FORMS = 0x7c;
	public static final int PHAGS_PA = 0x7d;
	public static final int SAURASHTRA = 0x7e;
	public static final int DEVANAGARI_EXTENDED = 0x7f;
	public static final int KAYAH_LI = 0x80;
	public static final int REJANG = 0x81;
	public static final int HANGUL_JAMO_EXTENDED_A = 0x82;
	public static final int JAVANESE = 0x83;
	public static final int CHAM = 0x84;
	public static final int MYANMAR_EXTENDED_A = 0x85;
	public static final int TAI_VIET = 0x86;
	public static final int ETHIOPIC_EXTENDED_A = 0x87;
	public static final int MEETEI_MAYEK = 0x88;
	public static final int HANGUL_SYLLABLES = 0x89;
	public static final int HANGUL_JAMO_EXTENDED_B = 0x8a;
	public static final int HIGH_SURROGATES = 0x8b;
	public static final int HIGH_PRIVATE_USE_SURROGATES = 0x8c;
	public static final int LOW_SURROGATES = 0x8d;
	public static final int PRIVATE_USE_AREA = 0x8e;
	public static final int CJK_COMPATIBILITY_IDEOGRAPHS = 0x8f;
	public static final int ALPHABETIC_PRESENTATION_FORMS = 0x90;
	public static final int ARABIC_PRESENTATION_FORMS_A = 0x91;
	public static final int VARIATION_SELECTORS = 0x92;
	public static final int VERTICAL_FORMS = 0x93;
	public static final int COMBINING_HALF_MARKS = 0x94;
	public static final int CJK_COMPATIBILITY_FORMS = 0x95;
	public static final int SMALL_FORM_VARIANTS = 0x96;
	public static final int ARABIC_PRESENTATION_FORMS_B = 0x97;
	public static final int HALFWIDTH_AND_FULLWIDTH_FORMS = 0x98;
	/**
	 * Highest index, 0x99 or 153. Its range ends at FFFF, the largest char value, so no char lies
	 * above the last block.
	 */
	public static final int SPECIALS = 0x99;

	/**
	 * Lower bound checked by forIndex; minus one, it is also the first list position forChar
	 * searches.
	 */
	public static final int FIRST_BLOCK = BASIC_LATIN;
	/**
	 * Upper bound for forIndex and forChar. A block added after SPECIALS also needs this constant
	 * and the literal 153 in initialize moved to it, since the list size and both searches depend
	 * on them.
	 */
	public static final int LAST_BLOCK = SPECIALS;
	/**
	 * Equals the number of blocks only because indices start at 1: indices 1 through 153 give 153
	 * blocks.
	 */
	public static final int BLOCK_COUNT = LAST_BLOCK;

	// Blocks sorted by range; the block with index n is stored at position n - 1.
	private static ArrayList BLOCKS;
	/**
	 * Full block name returned by getName, for example "Combining Diacritical Marks".
	 */
	private final String blockName;
	/**
	 * Display name returned by getShortName. It is often the same as the full name and shorter for
	 * long ones, for example "Combining Marks".
	 */
	private final String shortName;

	/**
	 * Hands the range to CharMatcher.CharSet. forChar later compares against getMinimum and
	 * getMaximum and treats both ends as inclusive.
	 */
	private UnicodeBlock(char start, char end, String name, String shortName) {
		super(start, end);
		this.blockName = name;
		this.shortName = shortName;
	}

	private UnicodeBlock(String start, String end, String name, String shortName) {
		this((char) Integer.parseInt(start, 16), (char) Integer.parseInt(end,
				16), name, shortName);
	}

	public String getName() {
		return this.blockName;
	}

	public String getShortName() {
		return this.shortName;
	}

	/**
	 * Returns the block for the given index constant, or null for UNKNOWN or any value outside 1
	 * through 153. Example: forIndex(CYRILLIC) returns the block at list position 8, which covers
	 * 0400–04FF.
	 */
	public static UnicodeBlock forIndex(int index) {
		// The range check comes before initialize, so a rejected index never causes the list to be
		// built.
		if (index < FIRST_BLOCK || index > LAST_BLOCK) {
			return null;
		}
		initialize();
		// The position is the index minus one because index 1 is stored at position 0. initialize
		// has just run, so BLOCKS is non-null here.
		return (UnicodeBlock) BLOCKS.get(index - 1);
	}

	/**
	 * Finds the block whose range holds c by binary search over the list, which is sorted by
	 * range. It returns null when c lies in a gap between blocks. Only BMP char values can be
	 * passed, so surrogate halves resolve to the surrogate blocks. Example: 'A' (0x41) probes
	 * positions 76, 37, 18, 8, 3, 1 and then 0, where Basic Latin 0000–007F matches.
	 */
	public static UnicodeBlock forChar(char c) {
		initialize();
		// The search bounds are list positions 0 and 152, taken from the index constants minus
		// one.
		int lo = FIRST_BLOCK - 1;
		int hi = LAST_BLOCK - 1;
		// The loop ends with lo past hi only when no probed block contains c.
		while (lo <= hi) {
			// lo + hi is at most 304, so the sum cannot overflow.
			final int mid = (lo + hi) / 2;
			final UnicodeBlock block = (UnicodeBlock) BLOCKS.get(mid);
			// c is below this block's start, and every later block starts higher still, so the
			// upper half is dropped.
			if (c < block.getMinimum()) {
				hi = mid - 1;
			} else if (c <= block.getMaximum()) {
				return block;
			} else {
				// c is above this block's end, so only later positions can hold it.
				lo = mid + 1;
			}
		}
		// Reached for chars in gaps between blocks. For example, 0x0860 lies after Mandaic
		// (0840–085F) and before Devanagari (0900–097F).
		return null;
	}

	/**
	 * Builds the list once. It is synchronized so that concurrent first callers do not both fill
	 * it. Both lookup methods call it on every use; after the first call, it only takes the lock
	 * and checks for null.
	 */
	private static synchronized void initialize() {
		// BLOCKS is assigned before it is filled. Other callers still reach it only after this
		// synchronized method returns, and by then filling is complete.
		if (null == BLOCKS) {
			// A capacity of 153 matches LAST_BLOCK, the number of blocks.
			BLOCKS = new ArrayList(153);
			for (int i = 0; i < 153; i++) {
				// Position i receives block i + 1, which keeps the index-to-position rule that
				// forIndex and forChar rely on. createBlock returns null only for numbers without
				// a case label, and a null stored here would make forChar fail when it calls
				// getMinimum at that position.
				BLOCKS.add(createBlock(i + 1));
			}
		}
	}

	/**
	 * Returns a new block for the given index constant, with its hexadecimal range and both names.
	 * Each case's range starts after the previous case's range ends, which is the order forChar's
	 * search requires. Numbers without a case fall through to null.
	 */
	private static UnicodeBlock createBlock(final int block) {
		switch (block) {
		// Basic Latin spans the seven-bit range 0000–007F, so every ASCII char resolves to this
		// first block.
		case BASIC_LATIN:
			return new UnicodeBlock("0000", "007F", "Basic Latin",
					"Basic Latin");
		case LATIN_1_SUPPLEMENT:
			return new UnicodeBlock("0080", "00FF", "Latin-1 Supplement",
					"Latin-1 Supplement");
		case LATIN_EXTENDED_A:
			return new UnicodeBlock("0100", "017F", "Latin Extended-A",
					"Latin Extended-A");
		case LATIN_EXTENDED_B:
			return new UnicodeBlock("0180", "024F", "Latin Extended-B",
					"Latin Extended-B");
		case IPA_EXTENSIONS:
			return new UnicodeBlock("0250", "02AF", "IPA Extensions",
					"IPA Extensions");
		case SPACING_MODIFIER_LETTERS:
			return new UnicodeBlock("02B0", "02FF", "Spacing Modifier Letters",
					"Spacing Modifier Letters");
		case COMBINING_DIACRITICAL_MARKS:
			// Here the short name drops the word "Diacritical"; this is one of several cases where
			// getShortName differs from getName.
			return new UnicodeBlock("0300", "036F",
					"Combining Diacritical Marks", "Combining Marks");
		case GREEK_AND_COPTIC:
			return new UnicodeBlock("0370", "03FF", "Greek and Coptic",
					"Greek and Coptic");
		case CYRILLIC:
			return new UnicodeBlock("0400", "04FF", "Cyrillic", "Cyrillic");
		case CYRILLIC_SUPPLEMENT:
			return new UnicodeBlock("0500", "052F", "Cyrillic Supplement",
					"Cyrillic Supplement");
		case ARMENIAN:
			return new UnicodeBlock("0530", "058F", "Armenian", "Armenian");
		case HEBREW:
			return new UnicodeBlock("0590", "05FF", "Hebrew", "Hebrew");
		case ARABIC:
			return new UnicodeBlock("0600", "06FF", "Arabic", "Arabic");
		case SYRIAC:
			return new UnicodeBlock("0700", "074F", "Syriac", "Syriac");
		case ARABIC_SUPPLEMENT:
			return new UnicodeBlock("0750", "077F", "Arabic Supplement",
					"Arabic Supplement");
		case THAANA:
			return new UnicodeBlock("0780", "07BF", "Thaana", "Thaana");
		case NKO:
			return new UnicodeBlock("07C0", "07FF", "N'Ko", "N'Ko");
		case SAMARITAN:
			return new UnicodeBlock("0800", "083F", "Samaritan", "Samaritan");
		case MANDAIC:
			return new UnicodeBlock("0840", "085F", "Mandaic", "Mandaic");
		case DEVANAGARI:
			return new UnicodeBlock("0900", "097F", "Devanagari", "Devanagari");
		case BENGALI:
			return new UnicodeBlock("0980", "09FF", "Bengali", "Bengali");
		case GURMUKHI:
			return new UnicodeBlock("0A00", "0A7F", "Gurmukhi", "Gurmukhi");
		case GUJARATI:
			return new UnicodeBlock("0A80", "0AFF", "Gujarati", "Gujarati");
		case ORIYA:
			return new UnicodeBlock("0B00", "0B7F", "Oriya", "Oriya");
		case TAMIL:
			return new UnicodeBlock("0B80", "0BFF", "Tamil", "Tamil");
		case TELUGU:
			return new UnicodeBlock("0C00", "0C7F", "Telugu", "Telugu");
		case KANNADA:
			return new UnicodeBlock("0C80", "0CFF", "Kannada", "Kannada");
		case MALAYALAM:
			return new UnicodeBlock("0D00", "0D7F", "Malayalam", "Malayalam");
		case SINHALA:
			return new UnicodeBlock("0D80", "0DFF", "Sinhala", "Sinhala");
		case THAI:
			return new UnicodeBlock("0E00", "0E7F", "Thai", "Thai");
		case LAO:
			return new UnicodeBlock("0E80", "0EFF", "Lao", "Lao");
		case TIBETAN:
			return new UnicodeBlock("0F00", "0FFF", "Tibetan", "Tibetan");
		case MYANMAR:
			return new UnicodeBlock("1000", "109F", "Myanmar", "Myanmar");
		case GEORGIAN:
			return new UnicodeBlock("10A0", "10FF", "Georgian", "Georgian");
		case HANGUL_JAMO:
			return new UnicodeBlock("1100", "11FF", "Hangul Jamo",
					"Hangul Jamo");
		case ETHIOPIC:
			return new UnicodeBlock("1200", "137F", "Ethiopic", "Ethiopic");
		case ETHIOPIC_SUPPLEMENT:
			return new UnicodeBlock("1380", "139F", "Ethiopic Supplement",
					"Ethiopic Supplement");
		case CHEROKEE:
			return new UnicodeBlock("13A0", "13FF", "Cherokee", "Cherokee");
		case UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS:
			// Long full names get shortened display names, such as "Canadian Syllabics" here.
			return new UnicodeBlock("1400", "167F",
					"Unified Canadian Aboriginal Syllabics",
					"Canadian Syllabics");
		case OGHAM:
			return new UnicodeBlock("1680", "169F", "Ogham", "Ogham");
		case RUNIC:
			return new UnicodeBlock("16A0", "16FF", "Runic", "Runic");
		case TAGALOG:
			return new UnicodeBlock("1700", "171F", "Tagalog", "Tagalog");
		case HANUNOO:
			return new UnicodeBlock("1720", "173F", "Hanunoo", "Hanunoo");
		case BUHID:
			return new UnicodeBlock("1740", "175F", "Buhid", "Buhid");
		case TAGBANWA:
			return new UnicodeBlock("1760", "177F", "Tagbanwa", "Tagbanwa");
		case KHMER:
			return new UnicodeBlock("1780", "17FF", "Khmer", "Khmer");
		case MONGOLIAN:
			return new UnicodeBlock("1800", "18AF", "Mongolian", "Mongolian");
		case UNIFIED_CANADIAN_ABORIGINAL_SYLLABICS_EXTENDED:
			return new UnicodeBlock("18B0", "18FF",
					"Unified Canadian Aboriginal Syllabics Extended",
					"Canadian Syllabics Ext.");
		case LIMBU:
			return new UnicodeBlock("1900", "194F", "Limbu", "Limbu");
		case TAI_LE:
			return new UnicodeBlock("1950", "197F", "Tai Le", "Tai Le");
		case NEW_TAI_LUE:
			return new UnicodeBlock("1980", "19DF", "New Tai Lue",
					"New Tai Lue");
		case KHMER_SYMBOLS:
			return new UnicodeBlock("19E0", "19FF", "Khmer Symbols",
					"Khmer Symbols");
		case BUGINESE:
			return new UnicodeBlock("1A00", "1A1F", "Buginese", "Buginese");
		case TAI_THAM:
			// Tai Tham ends at 1AAF and Balinese begins at 1B00, so chars 1AB0–1AFF resolve to
			// null in forChar.
			return new UnicodeBlock("1A20", "1AAF", "Tai Tham", "Tai Tham");
		case BALINESE:
			return new UnicodeBlock("1B00", "1B7F", "Balinese", "Balinese");
		case SUNDANESE:
			return new UnicodeBlock("1B80", "1BBF", "Sundanese", "Sundanese");
		case BATAK:
			return new UnicodeBlock("1BC0", "1BFF", "Batak", "Batak");
		case LEPCHA:
			return new UnicodeBlock("1C00", "1C4F", "Lepcha", "Lepcha");
		case OL_CHIKI:
			return new UnicodeBlock("1C50", "1C7F", "Ol Chiki", "Ol Chiki");
		// Vedic Extensions starts at 1CD0, which leaves 1C80–1CCF after Ol Chiki without a block.
		case VEDIC_EXTENSIONS:
			return new UnicodeBlock("1CD0", "1CFF", "Vedic Extensions",
					"Vedic Extensions");
		case PHONETIC_EXTENSIONS:
			return new UnicodeBlock("1D00", "1D7F", "Phonetic Extensions",
					"Phonetic Extensions");
		case PHONETIC_EXTENSIONS_SUPPLEMENT:
			return new UnicodeBlock("1D80", "1DBF",
					"Phonetic Extensions Supplement", "Phonetic Ext. Suppl.");
		case COMBINING_DIACRITICAL_MARKS_SUPPLEMENT:
			return new UnicodeBlock("1DC0", "1DFF",
					"Combining Diacritical Marks Supplement",
					"Combining Marks Suppl.");
		case LATIN_EXTENDED_ADDITIONAL:
			return new UnicodeBlock("1E00", "1EFF",
					"Latin Extended Additional", "Latin Additional");
		case GREEK_EXTENDED:
			return new UnicodeBlock("1F00", "1FFF", "Greek Extended",
					"Greek Extended");
		case GENERAL_PUNCTUATION:
			return new UnicodeBlock("2000", "206F", "General Punctuation",
					"General Punctuation");
		case SUPERSCRIPTS_AND_SUBSCRIPTS:
			return new UnicodeBlock("2070", "209F",
					"Superscripts and Subscripts", "Super-/Subscripts");
		case CURRENCY_SYMBOLS:
			return new UnicodeBlock("20A0", "20CF", "Currency Symbols",
					"Currency Symbols");
		case COMBINING_DIACRITICAL_MARKS_FOR_SYMBOLS:
			return new UnicodeBlock("20D0", "20FF",
					"Combining Diacritical Marks for Symbols",
					"Combining Symbol Marks");
		case LETTERLIKE_SYMBOLS:
			return new UnicodeBlock("2100", "214F", "Letterlike Symbols",
					"Letterlike Symbols");
		case NUMBER_FORMS:
			return new UnicodeBlock("2150", "218F", "Number Forms",
					"Number Forms");
		case ARROWS:
			return new UnicodeBlock("2190", "21FF", "Arrows", "Arrows");
		case MATHEMATICAL_OPERATORS:
			return new UnicodeBlock("2200", "22FF", "Mathematical Operators",
					"Mathematical Operators");
		case MISCELLANEOUS_TECHNICAL:
			return new UnicodeBlock("2300", "23FF", "Miscellaneous Technical",
					"Miscellaneous Technical");
		case CONTROL_PICTURES:
			return new UnicodeBlock("2400", "243F", "Control Pictures",
					"Control Pictures");
		case OPTICAL_CHARACTER_RECOGNITION:
			return new UnicodeBlock("2440", "245F",
					"Optical Character Recognition", "Character Recognition");
		case ENCLOSED_ALPHANUMERICS:
			return new UnicodeBlock("2460", "24FF", "Enclosed Alphanumerics",
					"Enclosed Alphanumerics");
		case BOX_DRAWING:
			return new UnicodeBlock("2500", "257F", "Box Drawing",
					"Box Drawing");
		case BLOCK_ELEMENTS:
			return new UnicodeBlock("2580", "259F", "Block Elements",
					"Block Elements");
		case GEOMETRIC_SHAPES:
			return new UnicodeBlock("25A0", "25FF", "Geometric Shapes",
					"Geometric Shapes");
		case MISCELLANEOUS_SYMBOLS:
			return new UnicodeBlock("2600", "26FF", "Miscellaneous Symbols",
					"Miscellaneous Symbols");
		case DINGBATS:
			return new UnicodeBlock("2700", "27BF", "Dingbats", "Dingbats");
		case MISCELLANEOUS_MATHEMATICAL_SYMBOLS_A:
			return new UnicodeBlock("27C0", "27EF",
					"Miscellaneous Mathematical Symbols-A",
					"Mathematical Symbols-A");
		case SUPPLEMENTAL_ARROWS_A:
			return new UnicodeBlock("27F0", "27FF", "Supplemental Arrows-A",
					"Supplemental Arrows-A");
		case BRAILLE_PATTERNS:
			return new UnicodeBlock("2800", "28FF", "Braille Patterns",
					"Braille Patterns");
		case SUPPLEMENTAL_ARROWS_B:
			return new UnicodeBlock("2900", "297F", "Supplemental Arrows-B",
					"Supplemental Arrows-B");
		case MISCELLANEOUS_MATHEMATICAL_SYMBOLS_B:
			return new UnicodeBlock("2980", "29FF",
					"Miscellaneous Mathematical Symbols-B",
					"Mathematical Symbols-B");
		case SUPPLEMENTAL_MATHEMATICAL_OPERATORS:
			return new UnicodeBlock("2A00", "2AFF",
					"Supplemental Mathematical Operators",
					"Suppl. Math. Operators");
		case MISCELLANEOUS_SYMBOLS_AND_ARROWS:
			return new UnicodeBlock("2B00", "2BFF",
					"Miscellaneous Symbols and Arrows",
					"Misc. Symbols and Arrows");
		case GLAGOLITIC:
			return new UnicodeBlock("2C00", "2C5F", "Glagolitic", "Glagolitic");
		case LATIN_EXTENDED_C:
			return new UnicodeBlock("2C60", "2C7F", "Latin Extended-C",
					"Latin Extended-C");
		case COPTIC:
			return new UnicodeBlock("2C80", "2CFF", "Coptic", "Coptic");
		case GEORGIAN_SUPPLEMENT:
			return new UnicodeBlock("2D00", "2D2F", "Georgian Supplement",
					"Georgian Supplement");
		case TIFINAGH:
			return new UnicodeBlock("2D30", "2D7F", "Tifinagh", "Tifinagh");
		case ETHIOPIC_EXTENDED:
			return new UnicodeBlock("2D80", "2DDF", "Ethiopic Extended",
					"Ethiopic Extended");
		case CYRILLIC_EXTENDED_A:
			return new UnicodeBlock("2DE0", "2DFF", "Cyrillic Extended-A",
					"Cyrillic Extended-A");
		case SUPPLEMENTAL_PUNCTUATION:
			return new UnicodeBlock("2E00", "2E7F", "Supplemental Punctuation",
					"Supplemental Punctuation");
		case CJK_RADICALS_SUPPLEMENT:
			return new UnicodeBlock("2E80", "2EFF", "CJK Radicals Supplement",
					"CJK Radicals Supplement");
		case KANGXI_RADICALS:
			return new UnicodeBlock("2F00", "2FDF", "Kangxi Radicals",
					"Kangxi Radicals");
		case IDEOGRAPHIC_DESCRIPTION_CHARACTERS:
			return new UnicodeBlock("2FF0", "2FFF",
					"Ideographic Description Characters",
					"Ideographic Characters");
		case CJK_SYMBOLS_AND_PUNCTUATION:
			return new UnicodeBlock("3000", "303F",
					"CJK Symbols and Punctuation", "CJK Symbols");
		case HIRAGANA:
			return new UnicodeBlock("3040", "309F", "Hiragana", "Hiraganan");
		case KATAKANA:
			return new UnicodeBlock("30A0", "30FF", "Katakana", "Katakana");
		case BOPOMOFO:
			return new UnicodeBlock("3100", "312F", "Bopomofo", "Bopomofo");
		case HANGUL_COMPATIBILITY_JAMO:
			return new UnicodeBlock("3130", "318F", "Hangul Compatibility Jamo",
					"Hangul Comp. Jamo");
		case KANBUN:
			return new UnicodeBlock("3190", "319F", "Kanbun", "Kanbun");
		case BOPOMOFO_EXTENDED:
			return new UnicodeBlock("31A0", "31BF", "Bopomofo Extended",
					"Bopomofo Extended");
		case CJK_STROKES:
			return new UnicodeBlock("31C0", "31EF", "CJK Strokes",
					"CJK Strokes");
		case KATAKANA_PHONETIC_EXTENSIONS:
			return new UnicodeBlock("31F0", "31FF", "Katakana Phonetic Extensions",
					"Katakana Phonetic Ext.");
		case ENCLOSED_CJK_LETTERS_AND_MONTHS:
			return new UnicodeBlock("3200", "32FF",
					"Enclosed CJK Letters and Months", "CJK Letters and Months");
		case CJK_COMPATIBILITY:
			return new UnicodeBlock("3300", "33FF", "CJK Compatibility",
					"CJK Compatibility");
		case CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A:
			return new UnicodeBlock("3400", "4DBF",
					"CJK Unified Ideographs Extension A",
					"CJK Ideographs Ext. A");
		case YIJING_HEXAGRAM_SYMBOLS:
			return new UnicodeBlock("4DC0", "4DFF", "Yijing Hexagram Symbols",
					"Yijing Hexagram Symbols");
		case CJK_UNIFIED_IDEOGRAPHS:
			// This is the widest range in the list: 4E00–9FFF holds 0x5200, or 20,992 chars.
			return new UnicodeBlock("4E00", "9FFF", "CJK Unified Ideographs",
					"CJK Ideographs");
		case YI_SYLLABLES:
			return new UnicodeBlock("A000", "A48F", "Yi Syllables",
					"Yi Syllables");
		case YI_RADICALS:
			return new UnicodeBlock("A490", "A4CF", "Yi Radicals",
					"Yi Radicals");
		case LISU:
			return new UnicodeBlock("A4D0", "A4FF", "Lisu", "Lisu");
		case VAI:
			return new UnicodeBlock("A500", "A63F", "Vai", "Vai");
		case CYRILLIC_EXTENDED_B:
			return new UnicodeBlock("A640", "A69F", "Cyrillic Extended-B",
					"Cyrillic Extended-B");
		case BAMUM:
			return new UnicodeBlock("A6A0", "A6FF", "Bamum", "Bamum");
		case MODIFIER_TONE_LETTERS:
			return new UnicodeBlock("A700", "A71F", "Modifier Tone Letters",
					"Modifier Tone Letters");
		case LATIN_EXTENDED_D:
			return new UnicodeBlock("A720", "A7FF", "Latin Extended-D",
					"Latin Extended-D");
		case SYLOTI_NAGRI:
			return new UnicodeBlock("A800", "A82F", "Syloti Nagri",
					"Syloti Nagri");
		case COMMON_INDIC_NUMBER_FORMS:
			return new UnicodeBlock("A830", "A83F", "Common Indic Number Forms",
					"Indic Number Forms");
		case PHAGS_PA:
			return new UnicodeBlock("A840", "A87F", "Phags-pa", "Phags-pa");
		case SAURASHTRA:
			return new UnicodeBlock("A880", "A8DF", "Saurashtra", "Saurashtra");
		case DEVANAGARI_EXTENDED:
			return new UnicodeBlock("A8E0", "A8FF", "Devanagari Extended",
					"Devanagari Extended");
		case KAYAH_LI:
			return new UnicodeBlock("A900", "A92F", "Kayah Li", "Kayah Li");
		case REJANG:
			return new UnicodeBlock("A930", "A95F", "Rejang", "Rejang");
		case HANGUL_JAMO_EXTENDED_A:
			return new UnicodeBlock("A960", "A97F", "Hangul Jamo Extended-A",
					"Hangul Jamo Extended-A");
		case JAVANESE:
			return new UnicodeBlock("A980", "A9DF", "Javanese", "Javanese");
		case CHAM:
			return new UnicodeBlock("AA00", "AA5F", "Cham", "Cham");
		case MYANMAR_EXTENDED_A:
			return new UnicodeBlock("AA60", "AA7F", "Myanmar Extended-A",
					"Myanmar Extended-A");
		case TAI_VIET:
			return new UnicodeBlock("AA80", "AADF", "Tai Viet", "Tai Viet");
		case ETHIOPIC_EXTENDED_A:
			return new UnicodeBlock("AB00", "AB2F", "Ethiopic Extended-A",
					"Ethiopic Extended-A");
		case MEETEI_MAYEK:
			// Meetei Mayek starts at ABC0, which leaves AB30–ABBF after Ethiopic Extended-A
			// without a block.
			return new UnicodeBlock("ABC0", "ABFF", "Meetei Mayek",
					"Meetei Mayek");
		case HANGUL_SYLLABLES:
			// Hangul Syllables covers AC00–D7AF, and the next block continues directly at D7B0.
			return new UnicodeBlock("AC00", "D7AF", "Hangul Syllables",
					"Hangul Syllables");
		case HANGUL_JAMO_EXTENDED_B:
			return new UnicodeBlock("D7B0", "D7FF", "Hangul Jamo Extended-B",
					"Hangul Jamo Extended-B");
		// The surrogate area D800–DFFF is split into three adjacent blocks. Because forChar takes
		// a single char, each half of a surrogate pair is looked up on its own. For example,
		// 0xD83D lies in High Surrogates and 0xDE00 in Low Surrogates.
		case HIGH_SURROGATES:
			return new UnicodeBlock("D800", "DB7F", "High Surrogates",
					"High Surrogates");
		case HIGH_PRIVATE_USE_SURROGATES:
			return new UnicodeBlock("DB80", "DBFF", "High Private Use Surrogates",
					"High Private Surrogates");
		case LOW_SURROGATES:
			return new UnicodeBlock("DC00", "DFFF", "Low Surrogates",
					"Low Surrogates");
		case PRIVATE_USE_AREA:
			// The Private Use Area E000–F8FF holds 0x1900, or 6,400 chars.
			return new UnicodeBlock("E000", "F8FF", "Private Use Area",
					"Private Use Area");
		case CJK_COMPATIBILITY_IDEOGRAPHS:
			return new UnicodeBlock("F900", "FAFF",
					"CJK Compatibility Ideographs", "CJK Comp. Ideographs");
		case ALPHABETIC_PRESENTATION_FORMS:
			return new UnicodeBlock("FB00", "FB4F",
					"Alphabetic Presentation Forms", "Alphabetic Forms");
		case ARABIC_PRESENTATION_FORMS_A:
			return new UnicodeBlock("FB50", "FDFF", "Arabic Presentation Forms-A",
					"Arabic Forms-A");
		case VARIATION_SELECTORS:
			return new UnicodeBlock("FE00", "FE0F", "Variation Selectors",
					"Variation Selectors");
		case VERTICAL_FORMS:
			return new UnicodeBlock("FE10", "FE1F", "Vertical Forms",
					"Vertical Forms");
		case COMBINING_HALF_MARKS:
			return new UnicodeBlock("FE20", "FE2F", "Combining Half Marks",
					"Combining Half Marks");
		case CJK_COMPATIBILITY_FORMS:
			return new UnicodeBlock("FE30", "FE4F", "CJK Compatibility Forms",
					"CJK Comp. Forms");
		case SMALL_FORM_VARIANTS:
			return new UnicodeBlock("FE50", "FE6F", "Small Form Variants",
					"Small Form Variants");
		case ARABIC_PRESENTATION_FORMS_B:
			return new UnicodeBlock("FE70", "FEFF", "Arabic Presentation Forms-B",
					"Arabic Forms-B");
		case HALFWIDTH_AND_FULLWIDTH_FORMS:
			// Halfwidth and Fullwidth Forms ends at FFEF, and Specials begins right after it at
			// FFF0.
			return new UnicodeBlock("FF00", "FFEF",
					"Halfwidth and Fullwidth Forms", "Half-/Fullwidth Forms");
		// Specials ends at FFFF, which is Character.MAX_VALUE, so it closes the searchable range.
		case SPECIALS:
			return new UnicodeBlock("FFF0", "FFFF", "Specials", "Specials");
		}
		// Only numbers outside the case labels reach this line, UNKNOWN among them; initialize
		// passes only 1 through 153.
		return null;
	}
}
