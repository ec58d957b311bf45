package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.b.b.m;
import org.w3c.dom.Node;
import org.w3c.dom.e.b_2;
import org.w3c.dom.e.n;

/**
 * Maps CSS selector rules to keys.
 */
abstract class SelectorMap {

  //======================================================================
  // Member Variables

  /**
   * Selector lists grouped by name keys.
   * Map&ltString, NonOMSelectorListImpl&gt;
   */
  private Map selectorLists = new HashMap(4);

  //======================================================================
  // Public Methods

  /**
   * Clear this map of any items.
   */
  public void clear() {
    selectorLists.clear();
  }

  /**
   * @return {@code true} if this map is empty.
   */
  public boolean isEmpty() {
    return selectorLists.isEmpty();
  }

  int size() {
    return selectorLists.size();
  }

  /**
   * Add the selectors described in {@code ruleList}.
   * @param ruleList rule list.
   */
  public final void processRuleList(n ruleList) {
    // Processing always starts from an empty map, so a null or empty input leaves the map cleared.
    clear();
    if (ruleList == null) {
      return;
    }

    int rawCount = ruleList.getLength();
    if (rawCount <= 0) {
      return;
    }

    for (int i=0; i<rawCount; ++i) {
      b_2 rule = ruleList.item(i);
      // only style rules carry selectors
      if (rule.getType() == 1) {
        addRuleSelectors((CSSStyleRuleImpl)rule);
      }
    }

  }

  private void addRuleSelectors(CSSStyleRuleImpl rule) {
    m selectorList = rule.getSelectorList();
    int count = selectorList.getLength();
    for (int i=0; i<count; i++) {
      ExtendedSimpleSelector simpleSelector = (ExtendedSimpleSelector)selectorList.item(i);
      addSelector(simpleSelector);
    }
  }

  /**
   * Add the selectors described in {@code selectorList}.
   * @param selectorList selector list.
   */
  public final void processSelectorList(m selectorList) {
    clear();
    if (selectorList == null) {
      return;
    }

    int count = selectorList.getLength();
    if (count <= 0) {
      return;
    }

    for (int i=0; i<count; i++) {
      ExtendedSimpleSelector simpleSelector = (ExtendedSimpleSelector)selectorList.item(i);
      addSelector(simpleSelector);
    }
  }

  //======================================================================
  // Abstract Methods

  /**
   * Insert {@code simpleSelector} into groups.
   */
  abstract void addSelector(ExtendedSimpleSelector simpleSelector);

  /**
   * Puts the set of selectors {@code selectors} to the map and associates them
   * with the key {@code nameKey}. This key is used when getting the style simple
   * selectors calling {@link #getStyleSimpleSelectors(Node)} with a node with the
   * same name.
   *
   * @param nameKey the key to which the map entry should be associated.
   * @param selectors the set of simple selectors to be put to the map.
   */
  void putSelectorList(String nameKey, NonOMSelectorListImpl selectors) {
    selectorLists.put(nameKey, selectors);
  }

  /**
   * Puts a selector to the map and associates is with the specified key.
   * @param nameKey the key to which the set of simple selectors which are associated
   * with the key {@code nameKey} is to be updated.
   * @param simpleSelector the simple selector to be added to the old set of selectors.
   */
  void addSelectorForName(String nameKey,
                          ExtendedSimpleSelector simpleSelector) {
    // Keys are lower-cased on insert, so lookups must pass lower-case names;
    // getStyleSimpleSelectors(String) does not lower-case. A null key is kept as is.
    if (nameKey != null) {
      nameKey = nameKey.toLowerCase();
    }
    NonOMSelectorListImpl selectors = ((NonOMSelectorListImpl)selectorLists.get(nameKey));
    if (selectors == null) {
      // Fresh lists come from createSelectorList, which subclasses may pre-fill.
      selectors = createSelectorList();
      putSelectorList(nameKey, selectors);
      selectors.add(simpleSelector);
    } else {
      int count = selectors.getLength();
      // Only an immediate repeat of the last selector is skipped, which covers a chain naming the
      // same element twice in a row.
      if (count<=0 || selectors.item(count-1)!=simpleSelector) {
        selectors.add(simpleSelector);
      }
    }
  }

  /**
   * Create a new selector list.
   * @return new instance.
   */
  NonOMSelectorListImpl createSelectorList() {
    return new NonOMSelectorListImpl();
  }

  /**
   * Key iterator.
   * @return iterator over all existing keys (of type String.)
   */
  final Iterator keyIterator() {
    return selectorLists.keySet().iterator();
  }

  /**
   * Get the style simple selectors for {@code node}.
   * @param node node to get selectors for.
   * @return the style simple selectors for the given node.
   * @see #getStyleSimpleSelectors(String)
   */
  public NonOMSelectorListImpl getStyleSimpleSelectors(Node node) {
    // Throws NullPointerException for nodes without a local name.
    return getStyleSimpleSelectors(node.getLocalName().toLowerCase());
  }

  /**
   * Get the style simple selectors that are for {@code name}.
   * @param name of the node to get selectors for.
   * @return the style simple selectors for the given node. May be {@code null}.
   */
  public NonOMSelectorListImpl getStyleSimpleSelectors(String name) {
    return (NonOMSelectorListImpl)selectorLists.get(name);
  }

  /**
   * Return {@code true} if this map has any selectors for {@code name}.
   * @param name selector key.
   * @return {@code true} if there are selectors for {@code name}.
   */
  public boolean hasSelector(String name) {
    return selectorLists.containsKey(name.toLowerCase());
  }

}
