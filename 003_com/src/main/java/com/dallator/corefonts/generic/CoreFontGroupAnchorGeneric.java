/*
 * Lists descriptors for general-purpose families: Noto Sans in OpenType, plus Tinos, Arimo,
 * Cousine, Dancing Script and Orbitron in TrueType, with one entry per style file. Each family's
 * alias list starts with a "-ro-" generic name, such as -ro-serif, -ro-sans-serif, -ro-monospace,
 * -ro-cursive, -ro-fantasy or -ro-latin, followed by its readable family name. getFontDescriptors
 * hands out the whole table at once.
 */
package com.dallator.corefonts.generic;

import com.dallator.corefonts.CoreFontDescriptor;
import com.dallator.corefonts.CoreFontGroupAnchor;

import java.util.Arrays;

public class CoreFontGroupAnchorGeneric implements CoreFontGroupAnchor {

	/**
	 * The bold and italic flags follow the file name, and weights are 400f for regular, 500f for
	 * Medium, 600f for SemiBold and 700f for bold. Arimo SemiBold files set the bold flag while
	 * Medium files do not, so two entries can both be marked bold yet differ in weight, 600f
	 * against 700f. Medium and SemiBold entries carry an extra alias, "Arimo Medium" or "Arimo
	 * SemiBold". Entries within a family are not ordered by style; Tinos, for example, lists Bold
	 * before Regular. All entries use -1 after the aliases. Noto Sans ends with the flags
	 * true/true/false, while every other family ends with true/true/true.
	 */
	private static final CoreFontDescriptor[] DESCRIPTORS = {

		new CoreFontDescriptor("NotoSans-Regular.otf", "DallaTor core extra Noto Sans", Arrays.asList("-ro-latin", "Noto Sans"), -1, false, false, "opentype", 3884, 400f, null, true, true, false),
		new CoreFontDescriptor("NotoSans-Bold.otf", "DallaTor core extra Noto Sans", Arrays.asList("-ro-latin", "Noto Sans"), -1, true, false, "opentype", 3884, 700f, null, true, true, false),

		new CoreFontDescriptor("NotoSans-Italic.otf", "DallaTor core extra Noto Sans", Arrays.asList("-ro-latin", "Noto Sans"), -1, false, true, "opentype", 3895, 400f, null, true, true, false),
		new CoreFontDescriptor("NotoSans-BoldItalic.otf", "DallaTor core extra Noto Sans", Arrays.asList("-ro-latin", "Noto Sans"), -1, true, true, "opentype", 3895, 700f, null, true, true, false),

		new CoreFontDescriptor("Tinos-Bold.ttf", "DallaTor core serif", Arrays.asList("-ro-serif", "Tinos"), -1, true, false, "truetype", 2504, 700f, null, true, true, true),
		new CoreFontDescriptor("Tinos-Regular.ttf", "DallaTor core serif", Arrays.asList("-ro-serif", "Tinos"), -1, false, false, "truetype", 2503, 400f, null, true, true, true),
		new CoreFontDescriptor("Tinos-Italic.ttf", "DallaTor core serif", Arrays.asList("-ro-serif", "Tinos"), -1, false, true, "truetype", 2503, 400f, null, true, true, true),
		new CoreFontDescriptor("Tinos-BoldItalic.ttf", "DallaTor core serif", Arrays.asList("-ro-serif", "Tinos"), -1, true, true, "truetype", 2503, 700f, null, true, true, true),

		new CoreFontDescriptor("Arimo-Regular.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo"), -1, false, false, "truetype", 3237, 400f, null, true, true, true),
		new CoreFontDescriptor("Arimo-MediumItalic.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo", "Arimo Medium"), -1, false, true, "truetype", 3240, 500f, null, true, true, true),
		new CoreFontDescriptor("Arimo-Bold.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo"), -1, true, false, "truetype", 3237, 700f, null, true, true, true),
		new CoreFontDescriptor("Arimo-SemiBold.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo", "Arimo SemiBold"), -1, true, false, "truetype", 3237, 600f, null, true, true, true),
		new CoreFontDescriptor("Arimo-Medium.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo", "Arimo Medium"), -1, false, false, "truetype", 3237, 500f, null, true, true, true),
		new CoreFontDescriptor("Arimo-SemiBoldItalic.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo", "Arimo SemiBold"), -1, true, true, "truetype", 3240, 600f, null, true, true, true),
		new CoreFontDescriptor("Arimo-BoldItalic.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo"), -1, true, true, "truetype", 3240, 700f, null, true, true, true),
		new CoreFontDescriptor("Arimo-Italic.ttf", "DallaTor core sans-serif", Arrays.asList("-ro-sans-serif", "Arimo"), -1, false, true, "truetype", 3240, 400f, null, true, true, true),

		new CoreFontDescriptor("Cousine-BoldItalic.ttf", "DallaTor core monospace", Arrays.asList("-ro-monospace", "Cousine"), -1, true, true, "truetype", 2333, 700f, null, true, true, true),
		new CoreFontDescriptor("Cousine-Italic.ttf", "DallaTor core monospace", Arrays.asList("-ro-monospace", "Cousine"), -1, false, true, "truetype", 2333, 400f, null, true, true, true),
		new CoreFontDescriptor("Cousine-Bold.ttf", "DallaTor core monospace", Arrays.asList("-ro-monospace", "Cousine"), -1, true, false, "truetype", 2332, 700f, null, true, true, true),
		new CoreFontDescriptor("Cousine-Regular.ttf", "DallaTor core monospace", Arrays.asList("-ro-monospace", "Cousine"), -1, false, false, "truetype", 2333, 400f, null, true, true, true),

		new CoreFontDescriptor("DancingScript-Bold.ttf", "DallaTor core cursive", Arrays.asList("-ro-cursive", "Dancing Script"), -1, true, false, "truetype", 643, 700f, null, true, true, true),
		new CoreFontDescriptor("DancingScript-Regular.ttf", "DallaTor core cursive", Arrays.asList("-ro-cursive", "Dancing Script"), -1, false, false, "truetype", 643, 400f, null, true, true, true),

		new CoreFontDescriptor("Orbitron-Bold.ttf", "DallaTor core fantasy", Arrays.asList("-ro-fantasy", "Orbitron"), -1, true, false, "truetype", 269, 700f, null, true, true, true),
		new CoreFontDescriptor("Orbitron-Regular.ttf", "DallaTor core fantasy", Arrays.asList("-ro-fantasy", "Orbitron"), -1, false, false, "truetype", 269, 400f, null, true, true, true),
	};

	@Override
	public CoreFontDescriptor[] getFontDescriptors() {
        // Returns the same static array instance on every call.
        return DESCRIPTORS;
    }

}
