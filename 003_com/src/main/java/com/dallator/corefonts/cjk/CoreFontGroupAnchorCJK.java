/*
 * Supplies a fixed table of twelve font descriptors for CJK text through the CoreFontGroupAnchor
 * interface, so other code can fetch the whole group in one call. Ten entries share two .ttc
 * collection files, one Regular and one Bold, with one entry per language variant in each. The
 * other two are single-file fallback fonts. The table is built once when the class loads, and
 * nothing in this class changes it afterwards.
 */
package com.dallator.corefonts.cjk;

import com.dallator.corefonts.CoreFontDescriptor;
import com.dallator.corefonts.CoreFontGroupAnchor;

import java.util.Arrays;

public class CoreFontGroupAnchorCJK implements CoreFontGroupAnchor {

	/**
	 * Entries that share a second argument differ only in file, bold flag and weight: the Regular
	 * file has false and 400f, and the Bold file has true and 700f. The int after the alias list
	 * runs 0 to 4 within each .ttc file and matches across both files, so JP is 0 and HK is 4 in
	 * each; the two .ttf fallbacks use -1. The fallbacks also reverse the last three flags,
	 * true/false/true against false/true/false for the collection entries.
	 */
	private static final CoreFontDescriptor[] DESCRIPTORS = {
		new CoreFontDescriptor("NotoSansCJK-Regular.ttc", "DallaTor core extra CJK JP", Arrays.asList("-ro-japanese", "Noto Sans JP"), 0, false, false, "truetype", 0xffff, 400f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Regular.ttc", "DallaTor core extra CJK KR", Arrays.asList("-ro-korean", "Noto Sans KR"), 1, false, false, "truetype", 0xffff, 400f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Regular.ttc", "DallaTor core extra CJK SC", Arrays.asList("-ro-chinese-simplified", "Noto Sans SC"), 2, false, false, "truetype", 0xffff, 400f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Regular.ttc", "DallaTor core extra CJK TC", Arrays.asList("-ro-chinese-traditional", "Noto Sans TC"), 3, false, false, "truetype", 0xffff, 400f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Regular.ttc", "DallaTor core extra CJK HK", Arrays.asList("-ro-chinese-hong-kong", "Noto Sans HK"), 4, false, false, "truetype", 0xffff, 400f, null, false, true, false),

		new CoreFontDescriptor("NotoSansCJK-Bold.ttc", "DallaTor core extra CJK JP", Arrays.asList("-ro-japanese", "Noto Sans JP"), 0, true, false, "truetype", 0xffff, 700f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Bold.ttc", "DallaTor core extra CJK KR", Arrays.asList("-ro-korean", "Noto Sans KR"), 1, true, false, "truetype", 0xffff, 700f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Bold.ttc", "DallaTor core extra CJK SC", Arrays.asList("-ro-chinese-simplified", "Noto Sans SC"), 2, true, false, "truetype", 0xffff, 700f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Bold.ttc", "DallaTor core extra CJK TC", Arrays.asList("-ro-chinese-traditional", "Noto Sans TC"), 3, true, false, "truetype", 0xffff, 700f, null, false, true, false),
		new CoreFontDescriptor("NotoSansCJK-Bold.ttc", "DallaTor core extra CJK HK", Arrays.asList("-ro-chinese-hong-kong", "Noto Sans HK"), 4, true, false, "truetype", 0xffff, 700f, null, false, true, false),
		
		new CoreFontDescriptor("NanumGothic-Regular.ttf", "DallaTor core extra Fallback Korean1", Arrays.asList("-ro-fallback-korean1", "Nanum Gothic", "NanumGothic"), -1, false, false, "truetype", 0x33f1, 400f, null, true, false, true),

		new CoreFontDescriptor("DroidSansFallbackFull.ttf", "DallaTor core extra Droid Sans Fallback", Arrays.asList(" -ro-droid-sans", "-ro-droid--fallback", "Droid Sans Fallback Full", "Droid Sans Fallback"), -1, false, false, "truetype", 0xc0e6, 400f, null, true, false, true),
	};

    @Override
    public CoreFontDescriptor[] getFontDescriptors() {
        // Returns the static array itself rather than a copy, so every call yields the same
        // instance.
        return DESCRIPTORS;
    }

}
