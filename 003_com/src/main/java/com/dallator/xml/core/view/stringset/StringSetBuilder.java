/*
 * Turns the string-set values computed for an updated box into entries of the matching
 * named-string scopes. For each name in the box's StringSetInfo map, in map order, it looks the
 * scope up through the manager, creates it if none is visible from the box, and reseeds it if it
 * has been emptied. It then appends a StringSetEntry for this box.
 */
package com.dallator.xml.core.view.stringset;

import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.scope.HandlerRegistry;
import com.dallator.xml.core.view.scope.ScopeHandler;
import com.dallator.xml.core.view.scope.ScopeManager;

import java.util.Iterator;
import java.util.Map;

/**
 * Scope Builder for the named string functionality.
 */
class StringSetBuilder extends ScopeHandler<StringSetValue> {



  public StringSetBuilder(ScopeManager<StringSetValue> manager) {
    super(manager);
  }

  @Override
  public void update(LayoutBox box) {
    HandlerRegistry layoutData = box.getLayoutData();
    StringSetInfo stringsHandler = (StringSetInfo) layoutData.getDefaultHandler(StringSetManager.NAMED_STRING_KEY);
    Map map = stringsHandler.getValueMap();
    // The map is null when the box's string-set value has no items, so there is nothing to record.
    if (map == null) {
      return;
    }
    ViewRoot renderer = box.getLayoutContext();
    Map.Entry entry;
    String name;
    for (Iterator iterator = map.entrySet().iterator(); iterator.hasNext();) {
      entry = (Map.Entry) iterator.next();
      name = (String) entry.getKey();
      StringSetValue item = getOrCreateEntry(manager.getScope(box, name), name, renderer);
      item.addValue(new StringSetEntry(box, (String) entry.getValue()), true);
    }
  }

  private StringSetValue getOrCreateEntry(StringSetValue item, String name, ViewRoot renderer) {
    if (item == null) {
      item = manager.createScope(renderer, name);
    }
    // An emptied scope would have no entry at index 0 to act as the default value, so it is
    // reseeded before this box's entry is appended.
    if (item.hasNoValues()) {
      item.initialize(renderer);
    }
    return item;
  }

}
