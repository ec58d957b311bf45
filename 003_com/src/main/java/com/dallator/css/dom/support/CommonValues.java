/*
 * Holds constants shared by CSS value code: a ready-made "auto" value, a run of small kind codes,
 * and a table that maps CSS system color keywords to white, gray or black. Both lookups lowercase
 * the name first, so "ButtonFace" and "buttonface" give the same answer. A null name yields false
 * or null instead of throwing.
 */
package com.dallator.css.dom.support;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;

import java.util.HashMap;

public abstract class CommonValues {

  /**
   * A single shared instance, so every caller gets the same object.
   */
  public static final CSSValueImpl autoValue =
      new CSSValueImpl(LexicalUnitImpl.createString
                       (null, CssKeyword.AUTO.toString()));
  
  /**
   * The codes count up from kindNone, so kindNumberValue is 1, kindIdentValue 2, kindLengthValue
   * 3, kindPercentValue 4 and kindStringValue 5.
   */
  public static final short kindUnknown = -1;
  
  public static final short kindNone = 0;
  
  public static final short kindNumberValue = kindNone + 1;

  public static final short kindIdentValue = kindNumberValue + 1;

  public static final short kindLengthValue = kindIdentValue + 1;
  
  public static final short kindPercentValue = kindLengthValue + 1;
  
  public static final short kindStringValue = kindPercentValue + 1;

  /**
   * Filled once by the static block below and only read after that. Keys are lowercase, which is
   * why the lookups lowercase their input.
   */
  private final static HashMap<String, String> systemColors =
      new HashMap<String, String>();
  
  static {
    systemColors.put("activecaption", "white");
    systemColors.put("appworkspace", "white");
    systemColors.put("background", "white");
    systemColors.put("buttonface", "white");
    systemColors.put("highlight", "white");
    systemColors.put("inactivecaption", "white");
    systemColors.put("infobackground", "white");
    systemColors.put("menu", "white");
    systemColors.put("scrollbar", "white");
    systemColors.put("threedface", "white");
    systemColors.put("window", "white");
    systemColors.put("windowframe", "white");
    systemColors.put("activeborder", "gray");
    systemColors.put("buttonhighlight", "gray");
    systemColors.put("buttonshadow", "gray");
    systemColors.put("inactiveborder", "gray");
    systemColors.put("threeddarkshadow", "gray");
    systemColors.put("threedhighlight", "gray");
    systemColors.put("threedlightshadow", "gray");
    systemColors.put("threedshadow", "gray");
    systemColors.put("graytext", "gray");
    systemColors.put("inactivecaptiontext", "gray");
    systemColors.put("buttontext", "black");
    systemColors.put("captiontext", "black");
    systemColors.put("highlighttext", "black");
    systemColors.put("infotext", "black");
    systemColors.put("menutext", "black");
    systemColors.put("windowtext", "black");
  }
  
  public static final boolean isSystemColor(String color) {
    // A lowercase match is needed, so "WindowText" is found as "windowtext".
    return color != null ? systemColors.containsKey(color.toLowerCase()) : false;
  }
  
  public static final String systemColorValue(String color) {
    // Returns null both for a null name and for a name that is not in the table. For example,
    // "GrayText" gives "gray".
    return color == null ? null : systemColors.get(color.toLowerCase());
  }
  
}
