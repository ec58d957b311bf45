/*
 * Provides a one-entry font group for color emoji: a single regular-weight .ttf with -1 after its
 * aliases, as for the other single-file fonts.
 */
package com.dallator.corefonts.coloremoji;

import com.dallator.corefonts.CoreFontDescriptor;
import com.dallator.corefonts.CoreFontGroupAnchor;

import java.util.Arrays;

public class CoreFontGroupAnchorColorEmoji implements CoreFontGroupAnchor {

	private static final CoreFontDescriptor[] DESCRIPTORS = {
		new CoreFontDescriptor("NotoColorEmoji.ttf", "DallaTor core extra Noto Color Emoji", Arrays.asList("-ro-color-emoji", "Noto Color Emoji"), -1, false, false, "truetype", 3879, 400f, null, true, true, false),
	};

    @Override
    public CoreFontDescriptor[] getFontDescriptors() {
        // Hands back the shared static array, not a copy.
        return DESCRIPTORS;
    }

}
