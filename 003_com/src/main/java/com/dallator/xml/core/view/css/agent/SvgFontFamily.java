/*
 * Supplies fonts for one family name to the SVG text renderer by asking a FontEngine for a
 * matching AWT font. Attribute maps are reduced to bold and italic flags, and stretch is always
 * normal. The font is resolved at size 1 and then wrapped at the requested size.
 */
package com.dallator.xml.core.view.css.agent;

import com.dallator.apache.batik.gvt.font.AWTGVTFont;
import com.dallator.apache.batik.gvt.font.GVTFont;
import com.dallator.apache.batik.gvt.font.GVTFontFace;
import com.dallator.apache.batik.gvt.font.GVTFontFamily;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.util.FontFace.FontStretch;

import java.awt.Font;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.util.Map;

public class SvgFontFamily implements GVTFontFamily {

	private String familyName;
	private final FontEngine fontSource;

	public SvgFontFamily(String familyName, FontEngine fontSource) {
		this.familyName = familyName;
		this.fontSource = fontSource;
	}

	@Override
	public String getFamilyName() {
		return this.familyName;
	}

	@Override
	public GVTFontFace getFontFace() {
		return new GVTFontFace(this.familyName);
	}

	@Override
	public GVTFont deriveFont(float size, AttributedCharacterIterator aci) {
		return deriveFont(size, aci.getAttributes());
	}

	@Override
	public GVTFont deriveFont(float size, Map attributes) {
		boolean bold = false;
		boolean italic = false;

		// Only TextAttribute keys are read; italic needs the posture value to be the
		// POSTURE_OBLIQUE constant itself, and every other key is ignored.
		for (Object key : attributes.keySet()) {
			if (key instanceof TextAttribute) {
				// Weights from WEIGHT_MEDIUM (1.5) up count as bold, so WEIGHT_BOLD (2.0) does and
				// WEIGHT_REGULAR (1.0) does not; non-Float weights are ignored.
				if (key == TextAttribute.WEIGHT && attributes.get(key) instanceof Float) {
					if ((Float) attributes.get(key) >= TextAttribute.WEIGHT_MEDIUM) {
						bold = true;
					}
				} else if (key == TextAttribute.POSTURE && attributes.get(key) == TextAttribute.POSTURE_OBLIQUE) {
					italic = true;
				}
			}
		}
		return createFont(size, bold, italic, FontStretch.NORMAL);
	}

	@Override
	public boolean isComplex() {
		return false;
	}

	private GVTFont createFont(float size, boolean bold, boolean italic, FontStretch stretch) {
		Font f = this.fontSource.resolveFont(this.familyName, 1.0f, bold, italic, stretch).getFont();
		// Returns null when the engine's result holds no font.
		if (f != null) {
			return new AWTGVTFont(f, size);
		}
		return null;
	}
}
