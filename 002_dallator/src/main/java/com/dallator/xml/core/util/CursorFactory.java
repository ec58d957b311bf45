/*
 * Turns a CSS cursor value into an AWT Cursor. A primitive identifier is mapped to a predefined
 * AWT cursor by its numeric code; a value list is walked in order and its first item that yields a
 * cursor wins; URIs and other value kinds yield null. DEFAULT_CURSOR is built once from the same
 * code table.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;

import java.awt.Cursor;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

public class CursorFactory {

	/**
	 * Through the switch in getPredefinedCursor this resolves to AWT's default cursor.
	 */
	public static final Cursor DEFAULT_CURSOR = getPredefinedCursor((short)192);
	
	// --------------------------------------------------------

	private static Cursor cursorFromValue(final CSSValueImpl value) {
		Cursor result;
		switch (value.getCssValueType()) {
			case CSSValue.CSS_PRIMITIVE_VALUE: {
				switch (value.getPrimitiveType()) {
					case CSSPrimitiveValue.CSS_IDENT: {
						// The identifier's numeric code from getNumericalStringValue picks the
						// cursor.
						result = getPredefinedCursor(value.getNumericalStringValue());
						break;
					}
					case CSSPrimitiveValue.CSS_URI: {
						// TODO: not implemented
						result = null;
						break;
					}
					default: {
						result = null;
						break;
					}
				}
				break;
			}
			case CSSValue.CSS_VALUE_LIST: {
				result = null;
				// Stops at the first non-null result; nested lists recurse the same way, and an
				// empty list gives null.
				for (int i=0; result == null && i<value.getLength(); i++) {
					result = cursorFromValue((CSSValueImpl)value.item(i));
				}
				break;
			}
			default: {
				result = null;
				break;
			}
		}
		return result;
	}

	// --------------------------------------------------------
	
	public static Cursor getCursor(final CSSValueImpl cursor) {
		return cursorFromValue(cursor);
	}
	
	/**
	 * Codes 2 and 192 both give AWT's default cursor; any code outside the listed cases gives
	 * null, which callers must handle.
	 */
	public static Cursor getPredefinedCursor(final short cursorType) {
		switch (cursorType) {
			case 2: {
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
			case 191: {
				return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			}
			case 192: {
				return Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			}
			case 193: {
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			}
			case 194: {
				return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
			}
			case 195: {
				return Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
			}
			case 196: {
				return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
			}
			case 197: {
				return Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
			}
			case 198: {
				return Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
			}
			case 199: {
				return Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
			}
			case 200: {
				return Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
			}
			case 201: {
				return Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
			}
			case 202: {
				return Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
			}
			case 203: {
				return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
			}
			case 204: {
				return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			}
			default: {
				break;
			}
		}
		return null;
	}
	
}
