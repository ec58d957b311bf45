/*
 * Holds shared style-declaration constants: one "auto" identifier value, short codes for the
 * border, position, margin and padding groups, and a table that maps system colour keywords to
 * plain white, gray or black. Colour lookups lowercase their input, so keyword matching ignores
 * case.
 */
package com.dallator.css.dom.util;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.HashMap;

public abstract class CSSStyleDeclarationImplStatics extends CSSPropertyConstantsUtil {

	public static final CSSValueImpl VALUE_AUTO = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "auto"));

	/**
	 * BORDER_INVALID is -1, which lies outside the 0 to 5 range used by the other group codes.
	 */
	public static final short BORDER_INVALID = -1;
	public static final short BORDER_WIDTH = 0;
	public static final short BORDER_STYLE = 1;
	public static final short BORDER_COLOR = 2;
	public static final short POSITION = 3;
	public static final short MARGIN = 4;
	public static final short PADDING = 5;

	/**
	 * All keys are lowercase, because both lookups lowercase their argument before searching.
	 */
	private static final HashMap<String, String> systemColors = new HashMap<String, String>();
	static {
		systemColors.put("activecaption","white");
		systemColors.put("appworkspace","white");
		systemColors.put("background","white");				
		systemColors.put("buttonface","white");
		systemColors.put("highlight","white");
		systemColors.put("inactivecaption","white"); 
		systemColors.put("infobackground","white"); 
		systemColors.put("menu","white"); 
		systemColors.put("scrollbar","white"); 
		systemColors.put("threedface","white"); 
		systemColors.put("window","white");  
		systemColors.put("windowframe","white");  

		systemColors.put("activeborder","gray");
		systemColors.put("buttonhighlight","gray");
		systemColors.put("buttonshadow","gray");
		systemColors.put("inactiveborder","gray");  
		systemColors.put("threeddarkshadow","gray");  
		systemColors.put("threedhighlight","gray");  
		systemColors.put("threedlightshadow","gray");  
		systemColors.put("threedshadow","gray");  
		systemColors.put("graytext","gray");  
		systemColors.put("inactivecaptiontext","gray");  

		systemColors.put("buttontext","black");
		systemColors.put("captiontext","black");
		systemColors.put("highlighttext","black");
		systemColors.put("infotext","black");
		systemColors.put("menutext","black");
		systemColors.put("windowtext","black");
	}

	/**
	 * For example, "ButtonFace" matches, while null or an unlisted name returns false.
	 */
	public static final boolean isSystemColorName(final String colorValue) {
		return colorValue != null && systemColors.containsKey(colorValue.toLowerCase());
	}

	/**
	 * For example, "GrayText" maps to "gray". Null or an unlisted name returns null.
	 */
	public static final String getSystemColor(final String colorValue) {
		return colorValue == null ? null : systemColors.get(colorValue.toLowerCase());
	}

}
