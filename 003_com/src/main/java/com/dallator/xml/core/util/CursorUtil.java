/*
 * Maps computed CSS cursor values to AWT predefined cursors. getCursor goes through resolveCursor,
 * which handles a single identifier directly and a value list by recursing into each item and
 * taking the first one that resolves. Anything unresolved gives null, so callers can fall back to
 * DEFAULT_CURSOR.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.ComputedValue;

import java.awt.Cursor;

public class CursorUtil {

    /**
     * Built once at class load from the DEFAULT keyword.
     */
    public static final Cursor DEFAULT_CURSOR = cursorForKeyword(CssKeyword.DEFAULT);

    public static Cursor getCursor(ComputedValue n) {
        Cursor c = resolveCursor(n);
        return c;
    }

    /**
     * n must not be null. For the list url(x.cur), pointer, the URL item gives null and the
     * pointer item gives the hand cursor, which is returned.
     */
    private static Cursor resolveCursor(ComputedValue n) {
        Cursor c = null;
        if (n.isIdent()) {
            c = cursorForKeyword(n.getIdentValue());
        } else if (n.isURI()) {
            // TODO resolve uri
        } else if (n.isValueList()) {
            // find first known keyword
            for (int i = 0; i < n.getItemCount(); i++) {
                ComputedValue v = n.getItemAt(i);
                c = resolveCursor(v);
                if (c != null) {
                    return c;
                }
            }
        }
        return c;
    }

    /**
     * AUTO and DEFAULT both map to the platform default cursor and POINTER maps to the hand
     * cursor; null and any keyword not listed give null.
     */
    public static Cursor cursorForKeyword(CssKeyword k) {
        if (k == null) {
            return null;
        }

        switch (k) {
            case AUTO:
                return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
            case CROSSHAIR:
                return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            case POINTER:
                return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            case MOVE:
                return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
            case E_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            case NE_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            case NW_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            case N_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            case SE_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            case SW_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            case S_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            case W_RESIZE:
                return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            case TEXT:
                return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            case WAIT:
                return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
            case DEFAULT:
                return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
        }

        return null;
    }
}
