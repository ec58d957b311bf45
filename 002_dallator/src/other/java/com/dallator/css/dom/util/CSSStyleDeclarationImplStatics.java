package com.dallator.css.dom.util;

import com.dallator.css.CSSPropertyConstantsUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;

public abstract class CSSStyleDeclarationImplStatics extends CSSPropertyConstantsUtil {

    /**
     * One shared instance, so it must not be modified by callers.
     */
    public static final CSSValueImpl VALUE_AUTO = new CSSValueImpl(LexicalUnitImpl.createIdent(null, "auto"));

    /**
     * Selector codes; -1 marks a property that belongs to no group.
     */
    public static final short BORDER_INVALID = -1;
    public static final short BORDER_WIDTH = 0;
    public static final short BORDER_STYLE = 1;
    public static final short BORDER_COLOR = 2;
    public static final short POSITION = 3;
    public static final short MARGIN = 4;
    public static final short PADDING = 5;


    /**
     * Case-insensitive, because getSystemColorIndex compares with equalsIgnoreCase.
     */
    public static final boolean isSystemColorName(final String name) {
        return getSystemColorIndex(name) >= 0;
    }

    /**
     * Returns the position in SYSTEM_COLOR_NAMES, or -1 for null or an unknown name.
     */
    public static final int getSystemColorIndex(final String name) {
        if (name != null) {
            // Names are unique, so searching backwards gives the same index as searching forwards.
            for (int i = SYSTEM_COLOR_NAMES.length - 1; i >= 0; i--) {
                if (SYSTEM_COLOR_NAMES[i].equalsIgnoreCase(name)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** CSS2: The `ActiveBorder' system color. */
    public static final String ACTIVEBORDER = "activeborder";
    /** CSS2: The `ActiveCaption' system color. */
    public static final String ACTIVECAPTION = "activecaption";
    /** CSS2: The `AppWorkspace' system color. */
    public static final String APPWORKSPACE = "appworkspace";
    /** CSS2: The `Background' system color. */
    public static final String BACKGROUND = "background";
    /** CSS2: The `ButtonFace' system color. */
    public static final String BUTTONFACE = "buttonface";
    /** CSS2: The `ButtonHighlight' system color. */
    public static final String BUTTONHIGHLIGHT = "buttonhighlight";
    /** CSS2: The `ButtonShadow' system color. */
    public static final String BUTTONSHADOW = "buttonshadow";
    /** CSS2: The `ButtonText' system color. */
    public static final String BUTTONTEXT = "buttontext";
    /** CSS2: The `CaptionText' system color. */
    public static final String CAPTIONTEXT = "captiontext";
    /** CSS2: The `GrayText' system color. */
    public static final String GRAYTEXT = "graytext";
    /** CSS2: The `Highlight' system color. */
    public static final String HIGHLIGHT = "highlight";
    /** CSS2: The `HighlightText' system color. */
    public static final String HIGHLIGHTTEXT = "highlighttext";
    /** CSS2: The `InactiveBorder' system color. */
    public static final String INACTIVEBORDER = "inactiveborder";
    /** CSS2: The `InactiveCaption' system color. */
    public static final String INACTIVECAPTION = "inactivecaption";
    /** CSS2: The `InactiveCaptionText' system color. */
    public static final String INACTIVECAPTIONTEXT = "inactivecaptiontext";
    /** CSS2: The `InfoBackground' system color. */
    public static final String INFOBACKGROUND = "infobackground";
    /** CSS2: The `InfoText' system color. */
    public static final String INFOTEXT = "infotext";
    /** CSS2: The `Menu' system color. */
    public static final String MENU = "menu";
    /** CSS2: The `MenuText' system color. */
    public static final String MENUTEXT = "menutext";
    /** CSS2: The `Scrollbar' system color. */
    public static final String SCROLLBAR = "scrollbar";
    /** CSS2: The `ThreeDDarkShadow' system color. */
    public static final String THREEDDARKSHADOW = "threeddarkshadow";
    /** CSS2: The `ThreeDFace' system color. */
    public static final String THREEDFACE = "threedface";
    /** CSS2: The `ThreeDHighlight' system color. */
    public static final String THREEDHIGHLIGHT = "threedhighlight";
    /** CSS2: The `ThreeDLightShadow' system color. */
    public static final String THREEDLIGHTSHADOW = "threedlightshadow";
    /** CSS2: The `ThreeDShadow' system color. */
    public static final String THREEDSHADOW = "threedshadow";
    /** CSS2: The `Window' system color. */
    public static final String WINDOW = "window";
    /** CSS2: The `WindowFrame' system color. */
    public static final String WINDOWFRAME = "windowframe";
    /** CSS2: The `WindowText' system color. */
    public static final String WINDOWTEXT = "windowtext";

    /**
     * The order of this array defines the indices returned by getSystemColorIndex, so appending is
     * safe for callers that keep indices but reordering is not.
     */
    public static final String SYSTEM_COLOR_NAMES[] = {
        ACTIVEBORDER,
        ACTIVECAPTION,
        APPWORKSPACE,
        BACKGROUND,
        BUTTONFACE,
        BUTTONHIGHLIGHT,
        BUTTONSHADOW,
        BUTTONTEXT,
        CAPTIONTEXT,
        GRAYTEXT,
        HIGHLIGHT,
        HIGHLIGHTTEXT,
        INACTIVEBORDER,
        INACTIVECAPTION,
        INACTIVECAPTIONTEXT,
        INFOBACKGROUND,
        INFOTEXT,
        MENU,
        MENUTEXT,
        SCROLLBAR,
        THREEDDARKSHADOW,
        THREEDFACE,
        THREEDHIGHLIGHT,
        THREEDLIGHTSHADOW,
        THREEDSHADOW,
        WINDOW,
        WINDOWFRAME,
        WINDOWTEXT
    };
}
