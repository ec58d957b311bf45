/*
 * Splits the grid, grid-template, grid-column, grid-row and grid-area shorthands into arrays of
 * longhand properties, with one class serving all five. Each static factory fixes `variant`, and
 * resolveShortHandProperty dispatches on it. The resolvers cut a value into slash-separated parts
 * with splitBySlash, and they return null whenever the shape of the value is not recognised, so
 * callers must handle null. The grid resolver reuses the grid-template resolver and
 * resolveAutoTracks. The template resolver builds its area and row lists through
 * resolveTemplateLines and addLineName. Each longhand is a copy of the input property that carries
 * a new name and value.
 */
package com.dallator.css.dom.shorthands;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.NonOMProperty;

import java.util.ArrayList;

/**
 * Processor for grid, grid-template, grid-column, grid-row and grid-area.
 */
public class GridShortHandProcessor extends ShortHandProcessor {

   /**
    * Variant codes used only by the switch in resolveShortHandProperty; each factory passes a
    * different one.
    */
   private static final int GRID_KIND = 0;
   private static final int GRID_TEMPLATE_KIND = 1;
   private static final int GRID_COLUMN_KIND = 2;
   private static final int GRID_ROW_KIND = 3;
   private static final int GRID_AREA_KIND = 4;

   /**
    * Selects which shorthand this instance resolves; it is set once at construction and never
    * changes.
    */
   private final int variant;


   /**
    * Private, so instances come only from the five factories, which keeps `variant` within the
    * five known codes.
    */
   private GridShortHandProcessor(CssProperty property, int variant) {
      super(property);
      this.variant = variant;
   }


   /**
    * Creates the grid shorthand processor.
    */
   public static ShortHandProcessor createGridProcessor() {
      return new GridShortHandProcessor(CssProperty.GRID, GRID_KIND);
   }


   /**
    * Creates the grid-template shorthand processor.
    */
   public static ShortHandProcessor createGridTemplateProcessor() {
      return new GridShortHandProcessor(CssProperty.GRID_TEMPLATE, GRID_TEMPLATE_KIND);
   }


   /**
    * Creates the grid-column shorthand processor.
    */
   public static ShortHandProcessor createGridColumnProcessor() {
      return new GridShortHandProcessor(CssProperty.GRID_COLUMN, GRID_COLUMN_KIND);
   }


   /**
    * Creates the grid-row shorthand processor.
    */
   public static ShortHandProcessor createGridRowProcessor() {
      return new GridShortHandProcessor(CssProperty.GRID_ROW, GRID_ROW_KIND);
   }


   /**
    * Creates the grid-area shorthand processor.
    */
   public static ShortHandProcessor createGridAreaProcessor() {
      return new GridShortHandProcessor(CssProperty.GRID_AREA, GRID_AREA_KIND);
   }


   @Override
   public NonOMProperty[] resolveShortHandProperty(NonOMProperty property) {
      switch (variant) {
         case GRID_KIND:
            return resolveGridShorthand(property);
         case GRID_TEMPLATE_KIND:
            return resolveGridTemplateShorthand(property);
         case GRID_COLUMN_KIND:
            return resolveGridColumnShorthand(property);
         case GRID_ROW_KIND:
            return resolveGridRowShorthand(property);
         case GRID_AREA_KIND:
            return resolveGridAreaShorthand(property);
         default:
            // Not reachable through the factories; an unknown variant is reported as unresolvable,
            // like any other failure.
            return null;
      }
   }


   /**
    * Takes one of two paths. If no top-level item is found by indexOfAuto, the value is treated as
    * a grid-template value, and the auto longhands are set to auto with a row flow. Otherwise the
    * value must be two slash halves, where exactly one half starts with the matched item. That
    * half feeds resolveAutoTracks and the other half becomes the explicit template.
    */
   public NonOMProperty[] resolveGridShorthand(NonOMProperty property) {
      CSSValueImpl value = property.getValue();
      if (indexOfAuto(value) == -1) {
         NonOMProperty[] template = resolveGridTemplateShorthand(property);
         // resolveGridTemplateShorthand returns either null or three entries, so this also passes
         // its null through.
         if (template != null && template.length == 3) {
            NonOMProperty[] result = new NonOMProperty[6];
            result[0] = template[0];
            result[1] = template[1];
            result[2] = template[2];
            CSSValueImpl auto = autoValue();
            result[3] = property.copy(CssProperty.GRID_AUTO_COLUMNS, auto);
            result[4] = property.copy(CssProperty.GRID_AUTO_ROWS, auto);
            result[5] = property.copy(CssProperty.GRID_AUTO_FLOW, rowValue());
            return result;
         }
         return null;
      }

      // Only the form "left / right" is accepted; no slash, or more than one slash, gives null.
      CSSValueImpl[] parts = splitBySlash(value, CSSValueImpl.DelimiterType.SLASH);
      if (parts == null || parts.length != 2) {
         return null;
      }

      CSSValueImpl left = parts[0];
      CSSValueImpl right = parts[1];
      int leftAuto = indexOfAuto(left);
      int rightAuto = indexOfAuto(right);

      // The left half has no matched item and the right half starts with one. The left half
      // becomes the template rows, and the right half drives grid-auto-columns (columns = true).
      // The branch below is the mirror case with rows and columns swapped.
      if (leftAuto == -1 && rightAuto == 0) {
         NonOMProperty[] autoTracks = resolveAutoTracks(property, right, true);
         if (autoTracks == null) {
            return null;
         }
         NonOMProperty[] result = new NonOMProperty[6];
         CSSValueImpl none = noneValue();
         // Slot 0 holds the rows here but the columns in the mirror branch, so callers must not
         // read these results by position.
         result[0] = property.copy(CssProperty.GRID_TEMPLATE_ROWS, left);
         result[1] = property.copy(CssProperty.GRID_TEMPLATE_COLUMNS, none);
         result[2] = property.copy(CssProperty.GRID_TEMPLATE_AREAS, none);
         result[3] = autoTracks[0];
         result[4] = autoTracks[1];
         result[5] = autoTracks[2];
         return result;
      }

      if (leftAuto == 0 && rightAuto == -1) {
         NonOMProperty[] autoTracks = resolveAutoTracks(property, left, false);
         if (autoTracks == null) {
            return null;
         }
         NonOMProperty[] result = new NonOMProperty[6];
         CSSValueImpl none = noneValue();
         result[0] = property.copy(CssProperty.GRID_TEMPLATE_COLUMNS, right);
         result[1] = property.copy(CssProperty.GRID_TEMPLATE_ROWS, none);
         result[2] = property.copy(CssProperty.GRID_TEMPLATE_AREAS, none);
         result[3] = autoTracks[0];
         result[4] = autoTracks[1];
         result[5] = autoTracks[2];
         return result;
      }

      // Both halves match, neither does, or the match is not at index 0; all give null.
      return null;
   }


   /**
    * Returns three entries in the order [primary auto-track size, secondary auto size, auto-flow].
    * It gives null if the value is empty or its first item does not carry code 467.
    */
   private NonOMProperty[] resolveAutoTracks(NonOMProperty property, CSSValueImpl autoValue, boolean columns) {
      int count = autoValue.getItemCount();
      if (count == 0) {
         return null;
      }
      if (autoValue.getItemAt(0).getNumericalStringValue() != 467) {
         return null;
      }

      boolean dense = false;
      CSSValueImpl trackSize = null;

      // An optional second item with code 463 turns on dense. The track size is then taken from
      // the CSS text after the keyword string. For example, text ending in "dense 1fr" gives
      // "1fr".
      if (count > 1) {
         CSSValueImpl second = autoValue.getItemAt(1);
         String valueAfterKeyword = "auto-flow";
         int startIndex = 1;
         if (second.getNumericalStringValue() == 463) {
            dense = true;
            valueAfterKeyword = "dense";
            startIndex = 2;
         }
         // Reads a size only when at least one item follows the keyword or keywords; otherwise the
         // size stays null and falls back to auto below.
         if (startIndex < count) {
            trackSize = valueAfterKeyword(autoValue, valueAfterKeyword);
         }
      }

      CSSValueImpl auto = autoValue();
      if (trackSize == null) {
         trackSize = auto;
      }

      CssProperty primary;
      CssProperty secondary;
      // columns is true when the matched half was on the right of the slash, so the sized track is
      // the auto column.
      if (columns) {
         primary = CssProperty.GRID_AUTO_COLUMNS;
         secondary = CssProperty.GRID_AUTO_ROWS;
      } else {
         primary = CssProperty.GRID_AUTO_ROWS;
         secondary = CssProperty.GRID_AUTO_COLUMNS;
      }

      NonOMProperty[] result = new NonOMProperty[3];
      result[0] = property.copy(primary, trackSize);
      result[1] = property.copy(secondary, auto);
      // The flow is "column" or "row", with "dense" added as a second item when dense was seen.
      result[2] = property.copy(CssProperty.GRID_AUTO_FLOW, autoFlowValue(columns, dense));
      return result;
   }


   /**
    * A whole value with numerical string code 1 sets all three template longhands to none. With no
    * string item, the value must be exactly "rows / columns", and the areas are set to none. With
    * string items, the value goes to resolveTemplateLines.
    */
   public NonOMProperty[] resolveGridTemplateShorthand(NonOMProperty property) {
      CSSValueImpl value = property.getValue();
      if (value.getNumericalStringValue() == 1) {
         NonOMProperty[] result = new NonOMProperty[3];
         CSSValueImpl none = noneValue();
         result[0] = property.copy(CssProperty.GRID_TEMPLATE_COLUMNS, none);
         result[1] = property.copy(CssProperty.GRID_TEMPLATE_ROWS, none);
         result[2] = property.copy(CssProperty.GRID_TEMPLATE_AREAS, none);
         return result;
      }

      if (!containsStringValue(value)) {
         CSSValueImpl[] parts = splitBySlash(value, CSSValueImpl.DelimiterType.SLASH);
         if (parts == null || parts.length != 2) {
            return null;
         }
         NonOMProperty[] result = new NonOMProperty[3];
         result[0] = property.copy(CssProperty.GRID_TEMPLATE_ROWS, parts[0]);
         result[1] = property.copy(CssProperty.GRID_TEMPLATE_COLUMNS, parts[1]);
         result[2] = property.copy(CssProperty.GRID_TEMPLATE_AREAS, noneValue());
         return result;
      }

      // When strings are present, a slash is optional. Without one, the columns stay null and
      // become none in resolveTemplateLines; with more than two slash parts the result is null.
      CSSValueImpl rowsValue = value;
      CSSValueImpl columnsValue = null;
      CSSValueImpl[] parts = splitBySlash(value, CSSValueImpl.DelimiterType.SLASH);
      if (parts != null) {
         if (parts.length != 2) {
            return null;
         }
         rowsValue = parts[0];
         columnsValue = parts[1];
      }

      return resolveTemplateLines(property, rowsValue, columnsValue);
   }


   /**
    * Walks the string items, which are the area rows, collecting them into the areas list. It also
    * builds the row track list from the items between and after them, inserting auto wherever a
    * row has no explicit size.
    */
   private NonOMProperty[] resolveTemplateLines(NonOMProperty property, CSSValueImpl value, CSSValueImpl columns) {
      int count = value.getItemCount();
      if (count == 0) {
         return null;
      }

      int firstStringIndex = indexOfStringFrom(value, 0);
      // The first string must be at index 0, or at index 1 directly after a bracket group of line
      // names.
      if (firstStringIndex == -1 || firstStringIndex > 1) {
         return null;
      }
      if (firstStringIndex == 1 && !value.getItemAt(0).isSquareBracketGroup()) {
         return null;
      }

      ArrayList<CSSValueImpl> areaValues = new ArrayList<CSSValueImpl>();
      ArrayList<CSSValueImpl> rowValues = new ArrayList<CSSValueImpl>();
      if (firstStringIndex == 0) {
         areaValues.add(value.getItemAt(0));
      } else {
         areaValues.add(value.getItemAt(1));
         addLineName(rowValues, value.getItemAt(0));
      }

      // Up to three items may sit between two strings. If none do, the row gets an auto size. If
      // the first of them is a bracket group, no size was written, so auto goes in first. Example:
      // "a" [x] "b" yields the rows auto [x] auto.
      int previousStringIndex = firstStringIndex;
      int nextStringIndex = indexOfStringFrom(value, firstStringIndex + 1);
      while (nextStringIndex != -1) {
         int betweenCount = nextStringIndex - previousStringIndex - 1;
         if (betweenCount > 3) {
            return null;
         }

         if (betweenCount == 0) {
            addLineName(rowValues, autoValue());
         } else {
            CSSValueImpl rowSize = value.getItemAt(previousStringIndex + 1);
            if (rowSize.isSquareBracketGroup()) {
               addLineName(rowValues, autoValue());
            }
            for (int i = previousStringIndex + 1; i < nextStringIndex; i++) {
               addLineName(rowValues, value.getItemAt(i));
            }
         }

         areaValues.add(value.getItemAt(nextStringIndex));
         previousStringIndex = nextStringIndex;
         nextStringIndex = indexOfStringFrom(value, nextStringIndex + 1);
      }

      // At most two items may follow the last string. A lone bracket group again means the size
      // was left out, so auto is added before it. If nothing follows, the last row is auto.
      int trailingCount = count - previousStringIndex - 1;
      if (trailingCount > 2) {
         return null;
      }
      if (trailingCount == 2) {
         addLineName(rowValues, value.getItemAt(count - 2));
         addLineName(rowValues, value.getItemAt(count - 1));
      } else if (trailingCount == 1) {
         CSSValueImpl lastLine = value.getItemAt(count - 1);
         if (lastLine.isSquareBracketGroup()) {
            addLineName(rowValues, autoValue());
         }
         addLineName(rowValues, lastLine);
      } else {
         addLineName(rowValues, autoValue());
      }

      NonOMProperty[] result = new NonOMProperty[3];
      result[0] = property.copy(CssProperty.GRID_TEMPLATE_AREAS, joinToValue(areaValues));
      result[1] = property.copy(CssProperty.GRID_TEMPLATE_ROWS, joinToValue(rowValues));
      result[2] = property.copy(CssProperty.GRID_TEMPLATE_COLUMNS, columns == null ? noneValue() : columns);
      return result;
   }


   /**
    * Adds a value to the row values, merging adjacent square bracket groups of line names into one.
    */
   private void addLineName(ArrayList<CSSValueImpl> rowValues, CSSValueImpl value) {
      // When the list is empty there is nothing to merge with, so the value is appended directly.
      int lastIndex = rowValues.size();
      if (lastIndex == 0) {
         rowValues.add(value);
         return;
      }

      CSSValueImpl last = rowValues.get(lastIndex - 1);
      // Two adjacent bracket groups become a single group, so "a" [x] [y] "b" produces auto [x y]
      // auto rather than two separate groups.
      if (last.isSquareBracketGroup() && value.isSquareBracketGroup()) {
         CSSValueImpl leftGroup = last.getSquareBracketGroup();
         CSSValueImpl rightGroup = value.getSquareBracketGroup();
         if (leftGroup != null || rightGroup != null) {
            // Rebuilds the group text with single spaces between the names. For example, [a] and
            // [b c] give "[a b c]". The space between the two halves is added only when both
            // groups have items.
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            if (leftGroup != null) {
               for (int i = 0; i < leftGroup.getItemCount(); i++) {
                  sb.append(leftGroup.getItemAt(i));
                  if (i < leftGroup.getItemCount() - 1) {
                     sb.append(" ");
                  }
               }
            }
            if (leftGroup != null && leftGroup.getItemCount() > 0 && rightGroup != null
                  && rightGroup.getItemCount() > 0) {
               sb.append(" ");
            }
            if (rightGroup != null) {
               for (int i = 0; i < rightGroup.getItemCount(); i++) {
                  sb.append(rightGroup.getItemAt(i));
                  if (i < rightGroup.getItemCount() - 1) {
                     sb.append(" ");
                  }
               }
            }
            sb.append("]");
            // Replaces the last entry with the merged group instead of appending a second group.
            rowValues.remove(lastIndex - 1);
            rowValues.add(new CSSValueImpl(sb.toString()));
         }
         return;
      }

      rowValues.add(value);
   }


   public NonOMProperty[] resolveGridColumnShorthand(NonOMProperty property) {
      return resolveGridPlacementShorthand(property, CssProperty.GRID_COLUMN_START, CssProperty.GRID_COLUMN_END);
   }


   public NonOMProperty[] resolveGridRowShorthand(NonOMProperty property) {
      return resolveGridPlacementShorthand(property, CssProperty.GRID_ROW_START, CssProperty.GRID_ROW_END);
   }


   /**
    * Without a slash, an identifier fills both start and end, while any other value, such as "2",
    * fills the start and leaves the end as auto. Exactly two slash parts map to start and end in
    * order. Three or more parts give null.
    */
   public NonOMProperty[] resolveGridPlacementShorthand(NonOMProperty property, CssProperty startProperty, CssProperty endProperty) {
      CSSValueImpl value = property.getValue();
      CSSValueImpl[] parts = splitBySlash(value, CSSValueImpl.DelimiterType.SLASH);
      if (parts == null) {
         NonOMProperty[] result = new NonOMProperty[2];
         if (value.isIdentifier()) {
            result[0] = property.copy(startProperty, value);
            result[1] = property.copy(endProperty, value);
         } else {
            result[0] = property.copy(startProperty, value);
            result[1] = property.copy(endProperty, autoValue());
         }
         return result;
      }

      if (parts.length == 2) {
         NonOMProperty[] result = new NonOMProperty[2];
         result[0] = property.copy(startProperty, parts[0]);
         result[1] = property.copy(endProperty, parts[1]);
         return result;
      }
      return null;
   }


   /**
    * Slash parts are assigned in the order row-start, column-start, row-end, column-end. A missing
    * end copies its matching start if that start is a single identifier, and is auto otherwise.
    * More than four parts gives null.
    */
   public NonOMProperty[] resolveGridAreaShorthand(NonOMProperty property) {
      CSSValueImpl value = property.getValue();
      CSSValueImpl[] parts = splitBySlash(value, CSSValueImpl.DelimiterType.SLASH);
      // A single identifier fills all four longhands; any other single value fills only row-start
      // and leaves the rest as auto.
      if (parts == null) {
         NonOMProperty[] result = new NonOMProperty[4];
         result[0] = property.copy(CssProperty.GRID_ROW_START, value);
         if (value.isIdentifier()) {
            result[1] = property.copy(CssProperty.GRID_COLUMN_START, value);
            result[2] = property.copy(CssProperty.GRID_ROW_END, value);
            result[3] = property.copy(CssProperty.GRID_COLUMN_END, value);
         } else {
            CSSValueImpl auto = autoValue();
            result[1] = property.copy(CssProperty.GRID_COLUMN_START, auto);
            result[2] = property.copy(CssProperty.GRID_ROW_END, auto);
            result[3] = property.copy(CssProperty.GRID_COLUMN_END, auto);
         }
         return result;
      }

      if (parts.length == 2) {
         NonOMProperty[] result = new NonOMProperty[4];
         result[0] = property.copy(CssProperty.GRID_ROW_START, parts[0]);
         result[1] = property.copy(CssProperty.GRID_COLUMN_START, parts[1]);
         result[2] = property.copy(CssProperty.GRID_ROW_END, identifierOrAuto(parts[0]));
         result[3] = property.copy(CssProperty.GRID_COLUMN_END, identifierOrAuto(parts[1]));
         return result;
      }

      if (parts.length == 3) {
         NonOMProperty[] result = new NonOMProperty[4];
         result[0] = property.copy(CssProperty.GRID_ROW_START, parts[0]);
         result[1] = property.copy(CssProperty.GRID_COLUMN_START, parts[1]);
         result[2] = property.copy(CssProperty.GRID_ROW_END, parts[2]);
         result[3] = property.copy(CssProperty.GRID_COLUMN_END, identifierOrAuto(parts[1]));
         return result;
      }

      if (parts.length == 4) {
         NonOMProperty[] result = new NonOMProperty[4];
         result[0] = property.copy(CssProperty.GRID_ROW_START, parts[0]);
         result[1] = property.copy(CssProperty.GRID_COLUMN_START, parts[1]);
         result[2] = property.copy(CssProperty.GRID_ROW_END, parts[2]);
         result[3] = property.copy(CssProperty.GRID_COLUMN_END, parts[3]);
         return result;
      }

      return null;
   }


   /**
    * Returns null when the value has fewer than two slash sub-lists, which callers treat as "no
    * slash". Otherwise each sub-list is wrapped as its own value.
    */
   private CSSValueImpl[] splitBySlash(CSSValueImpl value, CSSValueImpl.DelimiterType delimiterType) {
      int subListCount = value.getSubListCount(CSSValueImpl.DelimiterType.SLASH);
      if (subListCount < 2) {
         return null;
      }
      CSSValueImpl[] result = new CSSValueImpl[subListCount];
      for (int i = 0; i < subListCount; i++) {
         result[i] = new CSSValueImpl(value.getSubList(i, CSSValueImpl.DelimiterType.SLASH).toArray(), false);
      }
      return result;
   }


   /**
    * For example, a part holding only a custom identifier is returned as is, while "2" or "span 2"
    * gives auto.
    */
   private CSSValueImpl identifierOrAuto(CSSValueImpl value) {
      if (value.getItemCount() == 1) {
         CSSValueImpl item = value.getItemAt(0);
         if (item.isIdentifier()) {
            return item;
         }
      }
      return autoValue();
   }


   /**
    * Scans only top-level items and returns the index of the first identifier with code 467, or -1
    * if there is none.
    */
   private int indexOfAuto(CSSValueImpl value) {
      int count = value.getItemCount();
      for (int i = 0; i < count; i++) {
         CSSValueImpl item = value.getItemAt(i);
         if (item.isIdentifier() && item.getNumericalStringValue() == 467) {
            return i;
         }
      }
      return -1;
   }


   /**
    * Returns the index of the first string item at or after startIndex, or -1; a startIndex at or
    * past the end also gives -1.
    */
   private int indexOfStringFrom(CSSValueImpl value, int startIndex) {
      int count = value.getItemCount();
      for (int i = startIndex; i < count; i++) {
         if (value.getItemAt(i).isString()) {
            return i;
         }
      }
      return -1;
   }


   /**
    * Uses isStringValue, unlike indexOfStringFrom, which tests isString.
    */
   private boolean containsStringValue(CSSValueImpl value) {
      int count = value.getItemCount();
      for (int i = 0; i < count; i++) {
         if (value.getItemAt(i).isStringValue()) {
            return true;
         }
      }
      return false;
   }


   /**
    * A new instance on every call.
    */
   private CSSValueImpl noneValue() {
      return new CSSValueImpl("none");
   }


   private CSSValueImpl autoValue() {
      return new CSSValueImpl("auto");
   }


   private CSSValueImpl rowValue() {
      return new CSSValueImpl("row");
   }


   /**
    * A dense flow is a two-item value such as "column dense"; otherwise it is the single keyword.
    */
   private CSSValueImpl autoFlowValue(boolean columns, boolean dense) {
      if (dense) {
         CSSValueImpl direction = columns ? new CSSValueImpl("column") : new CSSValueImpl("row");
         return new CSSValueImpl(new CSSValueImpl[] {
               direction, new CSSValueImpl("dense")
         }, false);
      }
      return new CSSValueImpl(columns ? "column" : "row");
   }


   /**
    * A plain text search that uses the first occurrence of the keyword. It returns null when the
    * keyword is missing or nothing but whitespace follows it.
    */
   private CSSValueImpl valueAfterKeyword(CSSValueImpl keywordValue, String keyword) {
      String css = keywordValue.getCssText();
      int index = css.indexOf(keyword);
      if (index == -1) {
         return null;
      }
      String remainder = css.substring(index + keyword.length()).trim();
      if (remainder.isEmpty()) {
         return null;
      }
      return new CSSValueImpl(remainder);
   }


   /**
    * Wraps the collected items, in list order, as one multi-item value.
    */
   private CSSValueImpl joinToValue(ArrayList<CSSValueImpl> values) {
      return new CSSValueImpl(values.toArray(new CSSValueImpl[values.size()]), false);
   }
}
