package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;

import java.awt.Cursor;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

/**
 * This class matches the CSS2 cursor specification to AWTs.
 */
public class CursorMatcher {
    /**
     * 186 maps to the default AWT cursor below.
     */
    public static final Cursor DEFAULT_CURSOR = getAWTCursorNumerical((short) 210); // In case something fails

    /**
     * Returns the first cursor found in the given css value, or null if none was found.
     *
     * @param css the cursor value or value list.
     * @return the matching cursor or null.
     */
    private static Cursor resolveCursor(CSSValueImpl css) {
        Cursor cur = null;
        // Only identifiers are resolved; URIs and other primitives give null, so a list falls
        // through to its next entry.
        switch(css.getCssValueType()) {
            case CSSValue.CSS_PRIMITIVE_VALUE:
                switch(css.getPrimitiveType()) {
                    case CSSPrimitiveValue.CSS_IDENT:
                        cur = getAWTCursorNumerical(css.getNumericalStringValue());
                        break;
                }
                break;
            case CSSValue.CSS_VALUE_LIST:
                int i = 0;
                // The first item in the list that resolves wins.
                while(cur==null && i<css.getLength()) {
                    cur = resolveCursor((CSSValueImpl) css.item(i++));
                }
                break;
        }
        return cur;
    }

    /**
     * Returns the AWT cursor which matches the given css value or the DEFAULT_CURSOR if it can't be matched.
     *
     * @param css the cursor value or value list.
     *
     * @return the matching cursor.
     */
    public static Cursor getAWTCursor(CSSValueImpl css) {
        Cursor cur = resolveCursor(css);
        return cur!=null ? cur : DEFAULT_CURSOR;
    }

    /**
     * Returns the respective java.awt.Cursor for the given numerical IDOM cursor identifier; if
     * there is no appropriate cursor type, null is returned.
     *
     * @param cursorType numerical IDOM cursor identifier
     * @return the AWT cursor
     */
    public static Cursor getAWTCursorNumerical(short cursorType) {
        // Unknown identifiers give null; getAWTCursor then falls back to DEFAULT_CURSOR.
        switch(cursorType) {
            case 2:
                return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            case 209:
                return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            case 210:
                return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            case 211:
                return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            case 212:
                return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            case 213:
                return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            case 214:
                return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            case 215:
                return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            case 216:
                return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            case 217:
                return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            case 218:
                return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            case 219:
                return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            case 220:
                return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            case 221:
                return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            case 222:
                return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        default:
            return null;
        }
    }
}
