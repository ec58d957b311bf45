package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;
import com.dallator.css.dom.util.MarginPropertyIterator;

import java.util.Collection;
import java.util.Iterator;

/**
 * Default implementation of {@link CSSMarginOrDeclaration}.
 * {@link #properties} serves double duty in order to maintain one central property map.
 */
public class CSSMarginOrDeclarationImpl extends CSSStyleDeclarationImpl implements CSSMarginOrDeclaration {

  private static final long SERIAL_VERSION = 4376325556435076759L;

  /**
   * Creates a new margin or declaration object.
   */
  public CSSMarginOrDeclarationImpl() {
  }

  /**
   * Creates a new margin or declaration object.
   * 
   * @param parentRule The parent rule.
   */
  public CSSMarginOrDeclarationImpl(AbstractCSSRule parentRule) {
    super(parentRule);
  }

  /**
   * Add a margin rule.
   * 
   * @param marginRule The margin rule to add.
   */
  public void addMarginRule(CSSMarginRuleImpl marginRule) {
    // Read-only declarations ignore the call silently, with no exception and no event.
    if (isReadOnly()) {
      return;
    }
    // Key is '@' plus the lowercased margin name, e.g. "Top-Left" gives "@top-left". An existing
    // margin rule with the same name is replaced.
    properties.put(marginKey(marginRule), marginRule);
    marginRule.setParentDeclaration(this);
    fireEvent(new StyleChangeEvent(marginRule, (short) 4, this));
  }

  /**
   * Remove a margin rule.
   * 
   * @param marginRule The margin rule to remove.
   */
  public void removeMarginRule(CSSMarginRuleImpl marginRule) {
    if (isReadOnly()) {
      return;
    }
    removeMarginRule(marginKey(marginRule));
  }

  /**
   * Remove a margin rule.
   * 
   * @param marginName The properties map key of the margin rule to remove.
   */
  public void removeMarginRule(String marginName) {
    if (isReadOnly()) {
      return;
    }
    // marginName must be a key that is present, in the '@'-prefixed lowercase form produced by
    // marginKey.
    CSSMarginRuleImpl margin = (CSSMarginRuleImpl) properties.get(marginName);
    // The first event fires while the rule is still in the map and attached. The second fires
    // after it is removed and its parent is cleared.
    fireEvent(new StyleChangeEvent(margin, (short) 8, this));
    properties.remove(marginName);
    margin.setParentDeclaration((CSSMarginOrDeclarationImpl) null);
    fireEvent(new StyleChangeEvent(margin, (short) 9, this));
  }

  /**
   * Retrieve the properties map key for a specific margin rule.
   * 
   * @param marginRule The margin rule.
   * @return the properties map key for a specific margin rule
   */
  private String marginKey(CSSMarginRuleImpl marginRule) {
    return '@' + marginRule.getMargin().toLowerCase();
  }

  //-------------------------------------------------------------------------------------------------
  // Implementation of CSSMarginOrDeclaration interface
  //-------------------------------------------------------------------------------------------------

  /**
   * Retrieves an iterator over all property and margin definitions excluding margin styles.
   * 
   * @return iterator over {@link com.dallator.css.dom.CSSStyleDeclarationImpl.Property} objects.
   */
  public Iterator getPropertyIterator() {
    return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, false);
  }

  public Iterator getPropertyEntryIterator() {
    return new MarginPropertyIterator(super.getPropertyEntryIterator(), true, true);
  }

  /**
   * Retrieves an iterator over all margin definitions.
   *
   * @return iterator over {@link com.dallator.css.dom.CSSStyleDeclarationImpl.Property} objects.
   */
  public Iterator getMarginIterator() {
    return new MarginPropertyIterator(super.getPropertyEntryIterator(), false, false);
  }

  /**
   * Children are all map values, ordinary properties and margin rules alike, in map iteration
   * order. The walk is linear in index, and an out-of-range index gives null.
   */
  public AbstractCSSNode getChild(int index) {
    Iterator iter = properties.values().iterator();
    Object result = null;

    if ((index >= 0) && (index < properties.size())) {
      for (int i = 0; i <= index; i++) {
        result = iter.next();
      }
    }

    return (AbstractCSSNode) result;
  }

  /**
   * Counts in the same iteration order as getChild, so indexOf and getChild round-trip. Matching
   * uses equals, and an absent node gives -1.
   */
  public int indexOf(AbstractCSSNode node) {
    int result = 0;

     for (AbstractCSSNode nextChild : (Collection<AbstractCSSNode>) properties.values()) {
      if (nextChild.equals(node)) {
        return result;
      }
      result++;
    }
    return -1;
  }

  /**
   * Retrieve the property at the given index.
   * 
   * @param index The zero-based property index.
   * @return the property at the given index.
   */
  public String item(int index) {
    // An out-of-range index yields an empty string, not null.
    Property property = (Property) getProperty(index);
    return (property != null) ? property.getName() : ""; //$NON-NLS-1$
  }

  /**
   * Retrieve the number of properties of this object.
   *
   * @return the number of properties of this object.
   */
  public int getLength() {
    // Counts by walking the filtered iterator, which is linear, so the result can be smaller than
    // properties.size().
    Iterator iter = getPropertyIterator();
    int result = 0;

    while (iter.hasNext()) {
      iter.next();
      result++;
    }
    return result;
  }

  /**
   * Retrieve the {@link CSSMarginRule} for a specific margin.
   * 
   * @param margin The margin rule name.
   * @return the {@link CSSMarginRule} for a specific margin.
   */
  public CSSMarginRuleImpl getMarginRule(String margin) {
    // Lowercased and prefixed exactly like marginKey, so lookups ignore case. A null margin throws
    // NullPointerException.
    return (CSSMarginRuleImpl) properties.get('@' + margin.toLowerCase());
  }

  /**
   * Check whether this object contains a specific margin rule.
   * 
   * @param marginRule The margin rule.
   * @return a boolean value indicating that this object contains the margin rule.
   */
  public boolean hasMarginRule(CSSMarginRuleImpl marginRule) {
    // Linear scan over all values, using equals.
    return properties.containsValue(marginRule);
  }

  //-------------------------------------------------------------------------------------------------
  // Extensions to DOM spec
  //-------------------------------------------------------------------------------------------------

  // These methods allow for a slightly more efficient traversal since we do not need the NodeList objects

  /**
   * Retrieve the first child.
   * 
   * @return the first child.
   * @see com.dallator.css.dom.AbstractCSSNode#getFirstChild()
   */
  public AbstractCSSNode getFirstChild() {
    return getChild(0);
  }

  public AbstractCSSNode getLastChild() {
    // An empty declaration gives getChild(-1), which returns null.
    return getChild(properties.size() - 1);
  }

  /**
   * Retrieve the CSSOMType.
   * 
   * @return the CSSOMType.
   * @see CSSObject#getApplyingRules(CSSNonOMRuleListImpl, CSSConfiguration, MediaAcceptor)
   */
  public int getCSSOMType() {
    return 5;
  }
}
