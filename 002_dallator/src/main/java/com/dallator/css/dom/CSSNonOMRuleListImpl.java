package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;

/**
 * Default implementation of <code>org.w3c.dom.css.CSSRuleList</code> used for application of style rules.
 */
public class CSSNonOMRuleListImpl extends AbstractCSSObjectList implements CSSRuleList, Serializable {

  private static final long SERIAL_VERSION = -7914087129417235852L;

  /**
   * Created on the first add or insert; until then every reader must treat null as an empty list.
   */
  private ArrayList rules = null;

  /**
   * Cache built by getNamespacePrefixMap. Only fireEvent with this list as source clears it; add,
   * insert and delete leave it as it was built.
   */
  private Map namespacePrefixMap = null;

  /**
   * Creates a new empty CSSNonOMRuleListImpl object.
   */
  public CSSNonOMRuleListImpl() {
  }

  /**
   * Creates a new CSSNonOMRuleListImpl object containing the given rule.
   * 
   * @param rule The first rule in this list.
   */
  public CSSNonOMRuleListImpl(CSSRule rule) {
    add(rule);
  }

  /**
   * Creates a new CSSNonOMRuleListImpl object by copying the given list.
   * 
   * @param list The list to copy.
   */
  public CSSNonOMRuleListImpl(CSSNonOMRuleListImpl list) {
    add(list);
  }

  //-------------------------------------------------------------------------------------------------
  // Implementation of CSSRuleList
  //-------------------------------------------------------------------------------------------------

  /**
   * The number of {@link CSSRule}s in the list. The range of valid child rule indices is 0 to
   * <code>length-1</code> inclusive.
   * 
   * @return The number of {@link CSSRule}s in the list.
   */
  public int getLength() {
    return (rules != null) ? rules.size() : 0;
  }

  /**
   * Used to retrieve a {@link CSSRule} by ordinal index. Returns <code>null</code> if the list has never
   * held any rules.
   * 
   * @param index the index into the collection.
   * @return the i'th rule in the collection.
   */
  public CSSRule item(int index) {
    // If rules has never been created, this returns null for any index. Once it exists, an
    // out-of-range index throws IndexOutOfBoundsException.
    return (rules != null) ? (CSSRule) rules.get(index) : null;
  }

  /**
   * Adds the page styles of the page rules in this list, in list order.
   */
  @Override
  public Map getPageStyles(Map pageStyles) {
    for (int i = 0; i < getLength(); i++) {
      if (item(i) instanceof CSSObject) {
        pageStyles = ((CSSObject) item(i)).getPageStyles(pageStyles);
      }
    }
    return pageStyles;
  }

  /**
   * Used to retrieve a {@link AbstractCSSNode} by ordinal index.
   * 
   * @param index the index into the collection.
   * @return the i'th rule in the collection.
   */
  public AbstractCSSNode getItem(int index) {
    return (AbstractCSSNode) item(index);
  }

  /**
   * Retrieve the index of the given rule.
   * 
   * @param rule The rule.
   * @return the index.
   */
  int indexOfRule(CSSRule rule) {
    return rules.indexOf(rule);
  }

  /**
   * Append a rule to this list.
   * 
   * @param rule The rule to append.
   */
  public void add(CSSRule rule) {
    if (rules == null) {
      rules = new ArrayList(2);
    }
    rules.add(rule);
  }

  /**
   * Append the given rule list to this rule list.
   * 
   * @param list The list to append.
   */
  public void add(CSSNonOMRuleListImpl list) {
    if (list != null && list.rules != null) {
      if (rules == null) {
        // Copies the ArrayList so later adds to either list do not affect the other. The rule
        // objects themselves are shared.
        rules = new ArrayList(list.rules);
      } else {
        rules.addAll(list.rules);
      }
    }
  }

  /**
   * Used to insert a new {@link CSSRule} into the collection at the specified index.
   * 
   * @param rule the rule to insert into the collection.
   * @param index the index at which to insert the rule.
   */
  public void insert(CSSRule rule, int index) {
    if (rules == null) {
      rules = new ArrayList(2);
    }
    // index must lie between 0 and the current length, inclusive, or ArrayList throws.
    rules.add(index, rule);
  }

  /**
   * Used to remove the {@link CSSRule} at a given index from the collection.
   * 
   * @param index The index of the {@link CSSRule} that is to be removed from the list.
   */
  public void delete(int index) {
    if (rules != null) {
      rules.remove(index);
    }
  }

  /**
   * Used to remove a given {@link CSSRule} from the collection.
   * 
   * @param rule The {@link CSSRule} that is to be removed from the list.
   */
  public void delete(CSSRule rule) {
    if ((rules != null) && (rule != null)) {
      // Removes only the first equal occurrence; any further duplicates stay.
      rules.remove(rule);
    }
  }

  /**
   * Completely remove all rules in the given list.
   * 
   * @param list The rule List which to remove from the list.
   */
  public void removeAll(CSSNonOMRuleListImpl list) {
    // Walks the given list from its end, removing one equal occurrence per entry. It stops early
    // once this list is empty.
    if (list != null) {
      int j = list.getLength();
      while (--j >= 0) {
        if (getLength() > 0) {
          delete(list.item(j));
        } else {
          break;
        }
      }
    }
  }

  /**
   * Remove all rules in this list.
   */
  public void clear() {
    if (rules != null) {
      rules.clear();
    }
  }

  /**
   * Retrieve the map for the prefix definitions (inner scope).
   * 
   * @return the map of prefix definitions.
   */
  public Map getNamespacePrefixMap() {
    if (namespacePrefixMap != null) {
      return namespacePrefixMap;
    }
    namespacePrefixMap = new HashMap();

    // Only the leading run of unknown, @charset, @import and @namespace rules is scanned. For
    // [@import, @namespace p "u", style rule, @namespace q "v"] the map is {p=u}. The default
    // namespace is stored under a null key, and a later rule with the same prefix overwrites an
    // earlier one.
    int i_end = getLength(); // Position to save the next rule index
    CSSRule currentRule;
    loop:
    for (int i = 0; i < i_end; i++) {
      currentRule = item(i);

      switch (currentRule.getType()) {

        case CSSRule.UNKNOWN_RULE: {
          continue loop;
        }

        case CSSRule.CHARSET_RULE: {
          continue loop;
        }

        case CSSRule.IMPORT_RULE: {
          continue loop;
        }

        case CSSNamespaceRuleImpl.NAMESPACE_RULE: {
          CSSNamespaceRuleImpl namespaceRule = (CSSNamespaceRuleImpl) currentRule;
          namespacePrefixMap.put(namespaceRule.getPrefix(), namespaceRule.getHref());
          continue loop;
        }

        default: { // Namespace rules are only recognized before the first other rule
          i_end = i;
          break loop;
        }

      }
    }
    return namespacePrefixMap;
  }

  public void fireEvent(StyleChangeEvent event) {
    if (event.getSource() == this) {
      // Events from other sources keep the cache; the next getNamespacePrefixMap call rebuilds it
      // after it is cleared.
      namespacePrefixMap = null;
    }
  }

  /**
   * Returns a CSS text serialization of this object.
   *
   * @param buffer This buffer the CSS text is output to.
   */
  void appendCssText(StringBuilder buffer) {
    int length = getLength();
    for (int i = 0; i < length; i++) {
      ((AbstractCSSNode)item(i)).appendCssText(buffer);
      // Every rule, including the last, is followed by CRLF.
      buffer.append("\r\n");
    }
  }

  //--------------------------------------------------------------------------------------------------------
  // Extensions to DOM spec
  //--------------------------------------------------------------------------------------------------------

  /**
   * Return the parent of this object.
   * 
   * @return Return the parent of this object.
   * @see com.dallator.css.dom.AbstractCSSNode#getParent()
   */
  public AbstractCSSNode getParent() {
    // This list is a flat container for rule application, not a tree node, so it has no parent and
    // no children in traversal.
    return null;
  }

  /**
   * Does nothing; this list does not attach nodes.
   * 
   * @param node The node to attach.
   */
  void attachNode(AbstractCSSNode node) {
  }

  // These methods allow for a slightly more efficient traversal since we do not need the NodeList objects
  /**
   * Retrieve the first child.
   * 
   * @return the first child.
   * @see com.dallator.css.dom.AbstractCSSNode#getFirstChild()
   */
  public AbstractCSSNode getFirstChild() {
    return null;
  }

  /**
   * Retrieve the last child.
   * 
   * @return the last child.
   * @see com.dallator.css.dom.AbstractCSSNode#getFirstChild()
   */
  public AbstractCSSNode getLastChild() {
    return getFirstChild();
  }

  /**
   * Retrieve the CSSOMType.
   * 
   * @return the CSSOMType.
   * @see CSSObject#getApplyingRules(CSSNonOMRuleListImpl, CSSConfiguration, MediaAcceptor)
   */
  public int getCSSOMType() {
    return -1;
  }

}
