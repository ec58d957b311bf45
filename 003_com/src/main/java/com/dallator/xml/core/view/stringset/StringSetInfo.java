/*
 * Parses a box's string-set computed value into an ordered map from string name to string value,
 * and exposes the map's keys as the inherited names. The constructor first fetches the comment
 * keys from the view root's StringSetManager, because parseValues passes them to
 * CssValues.applyContentItem. StringSetBuilder and StringSetEntry read the resulting map through
 * getValueMap.
 */
package com.dallator.xml.core.view.stringset;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.scope.NameHolder;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds the values computed from a 'string-set' property value.
 *
 */
public class StringSetInfo extends NameHolder {

  private Map<String, String> valueMap;

  /**
   * Stays null when the box has no view root or the root has no string-set manager, and is passed
   * on unchanged.
   */
  private String[] commentKeys = null;


  public StringSetInfo(LayoutBox box) {
    super();

    ViewRoot renderer = box.getLayoutContext();
    if (renderer != null) {
      StringSetManager manager = renderer.getStringSetManager();
      if (manager != null) {
        commentKeys = manager.getCommentKeys();
      }
    }

    valueMap = parseValues(box);
    names = toKeyArray(valueMap);
  }

  private Map<String, String> parseValues(LayoutBox box) {
    ComputedValue value = box.getCssValue(CssProperty.STRING_SET);
    int count = value.getItemCount();
    // With no items the map and the names are both null rather than empty.
    if (count == 0) {
      return null;
    }
    Map<String, String> result = new LinkedHashMap<String, String>();  // preserve ordering of map contents
    String name = null;
    StringBuilder builder = new StringBuilder();
    ComputedValue itemValue;
    for (int i = 0; i < count; i++) {
      itemValue = value.getItemAt(i);
      // Comma items are skipped, as are items that hold more than one value; only single,
      // non-comma items reach applyContentItem.
      if (itemValue.getOperator() != CssValueExt.OperatorType.COMMA && itemValue.getItemCount() == 1) {
        switch (CssValues.applyContentItem(itemValue, builder, box, commentKeys)) {
        // Each ADDED stores the builder's current text under the current name, so the last ADDED
        // for a name wins. A duplicate name overwrites the value but keeps its first insertion
        // position in the LinkedHashMap.
        case ADDED:
          if (name != null) {
            result.put(name, builder.toString());
          }  // else ignored
          break;
        case NEW_NAME:
          builder = new StringBuilder(StringSetEntry.EMPTY_VALUE);
          name = itemValue.getStringValue();
          break;
        // NONE stores an empty string for the current name, then clears the name so later content
        // is dropped until the next NEW_NAME.
        case NONE:
          if (name != null) {
            result.put(name, StringSetEntry.EMPTY_VALUE);
              // reset the string value
          }
          builder = new StringBuilder(StringSetEntry.EMPTY_VALUE);
          name = null;
          break;
        }
      }
    }
    return result;
  }

  private String[] toKeyArray(Map<String, String> map) {
    if (map == null || map.isEmpty()) {
      return null;
    }
    // Keys come out in insertion order; a null or empty map gives null instead of an empty array.
    String[] keys = new String[map.size()];
    Set set = map.keySet();
    int i = 0;
    for (Iterator it = set.iterator(); it.hasNext(); i++) {
      keys[i] = (String) it.next();
    }
    return keys;
  }

  public Map<String, String> getValueMap() {
    return valueMap;
  }

}
