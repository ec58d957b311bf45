/*
 * Expands border in two stages. The whole value is first copied to the four side shorthands, then
 * each side's processor splits its copy into width, style and color. The triples are packed into
 * one 12-slot array in top, right, bottom, left order. The array is created only once some side
 * expands, so null means no side did.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.dom.NonOMProperty;

class BorderShortHandProcessor extends ShortHandProcessor {

	private static final String[] SIDE_NAMES = new String[] {
			"border-top", "border-right", "border-bottom", "border-left"};

	/**
	 * These instances are also registered in DefaultShortHandProcessor; entry i must match
	 * SIDE_NAMES[i], since the loop pairs them by index.
	 */
	static final AbstractShortHandProcessor[] SIDE_PROCESSORS =
		new AbstractShortHandProcessor[] {
			new BorderStyleShortHandProcessor("border-top",
					new String[] {"border-top-width", "border-top-style", "border-top-color"}),
			new BorderStyleShortHandProcessor("border-right",
					new String[] {"border-right-width", "border-right-style", "border-right-color"}),
			new BorderStyleShortHandProcessor("border-bottom",
					new String[] {"border-bottom-width", "border-bottom-style", "border-bottom-color"}),
			new BorderStyleShortHandProcessor("border-left",
					new String[] {"border-left-width", "border-left-style", "border-left-color"})
		};

	BorderShortHandProcessor() {
		super("border");
	}

	public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
		NonOMProperty[] borderSideProperties =
				DuplicatingShortHandProcessor.duplicateToAll(property, SIDE_NAMES);
		NonOMProperty[] borderProperties = null;
		for (int i = borderSideProperties.length - 1; i >= 0; i--) {
			NonOMProperty[] subProperties =
					SIDE_PROCESSORS[i].resolveShortHandProperty(borderSideProperties[i]);
			if (subProperties != null) {
				if (borderProperties == null) {
					borderProperties = new NonOMProperty[SIDE_NAMES.length * 3];
				}
				assert subProperties.length == 3;
				// Side i occupies slots i*3 to i*3+2; e.g. left (i = 3) fills 9..11.
				System.arraycopy(subProperties, 0, borderProperties, i * 3, 3);
			}
		}
		return borderProperties;
	}


}
