/*
 * Turns a CSS cursor value into an AWT Cursor, or null when it cannot be resolved. cursorFor
 * delegates to resolveCursor, which recurses through value lists and, for one primitive type,
 * hands its short code to cursorForCode, the table mapping codes to predefined cursors.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;

import java.awt.Cursor;

public class CssCursors
{

   /**
    * Built once at class load; code 210 traces to the predefined default cursor, the same one code
    * 2 yields.
    */
   public static final Cursor defaultCursor = cursorForCode((short)210);

   private static Cursor resolveCursor(CSSValueImpl value)
   {
      Cursor cursor = null;
      // The label lets the inner switch leave both switches at once, so no path falls into the
      // outer default; every path reaches the single return, possibly with null.
      loop:
      switch (value.getCssValueType())
      {
         // Value list: first resolvable entry wins.
         case 2:
         {
            // Stops at the first child that resolves to non-null; nested lists recurse. An empty
            // list, or one where no entry resolves, returns null.
            for (int i = 0; (cursor == null) && (i < value.getLength()); i++)
            {
               CSSValueImpl child = (CSSValueImpl)value.item(i);
               cursor = resolveCursor(child);
            }
            break;
         }

         // Primitive value.
         case 1:
         {
            switch (value.getPrimitiveType())
            {
               case 20:
                  // URL cursors are not supported.
                  break loop;
               case 21:
                  // An unmapped code gives null, so an enclosing list moves on to its next entry.
                  cursor = cursorForCode(value.getNumericalStringValue());
                  break loop;
               default:
                  break loop;
            }
         }

         default:
            break loop;
      }

      return cursor;
   }

   public static Cursor cursorFor(CSSValueImpl value)
   {
      return resolveCursor(value);
   }

   // Maps CSS cursor identifier codes to predefined AWT cursors.
   public static Cursor cursorForCode(short code)
   {
      switch (code)
      {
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
