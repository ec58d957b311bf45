/*
 * Sorts the selectors of every style rule in a rule list into a four-level tree, so that for a
 * given element only selectors whose rightmost compound could match it are returned. The
 * constructor numbers each selector by its position and adds it at the root. Each SelectorNode
 * level files the selector under a normalized key (element name, class, attribute name or ID) or
 * under its fallback child, and the walk ends in SelectorLeaf lists. getMatchingSelectors builds
 * an ElementKey, visits each fallback and each branch whose key the element has, sorts only when
 * leaves arrived out of order, and caches the bucket by ElementKey.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ReferenceCache;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Index over the selectors of the style rules in a rule list.
 * <p>
 * For each element, this index returns the candidate selectors in a {@link SelectorBucket}.
 * <p>
 * Selectors are sorted into a tree that is keyed, level by level, by element local name,
 * class name, attribute name and ID. Selectors that have no key for a level are put into
 * the fallback branch of that level.
 * <pre>
 * element name
 *   -&gt; class name
 *     -&gt; attribute name
 *       -&gt; ID
 *         -&gt; (a list of selectors)
 * </pre>
 * Only the rightmost compound selector of each selector is used for the keys. Keys are
 * compared in lower case.
 * <p>
 * Each selector keeps its ordinal position in the rule list, so that the candidates for an
 * element can be returned in order of appearance. Only style rules are indexed.
 * <p>
 * Results of {@link #getMatchingSelectors(Element)} are cached.
 * 
 * @see CSSStyleRuleImpl
 */
public class SelectorIndex {

  private static enum SelectorKeyKind {
    ID, CLASS, ATTR_NAME
  };

  private final SelectorNode root = new ElementNameNode();
  /**
   * Buckets are cached by ElementKey, so elements with equal name, ID, class list and
   * attribute-name list share one bucket; no other element data affects the lookup.
   */
  private final ReferenceCache<ElementKey, SelectorBucket> cache = ReferenceCache.createBounded(-1);

  public SelectorIndex(CSSRuleList rules) {
    if (rules != null) {
      // order counts selectors, not rules. For "a, b {}" followed by "c {}", a gets 0, b gets 1
      // and c gets 2, and leaves rely on it rising with each add.
      int order = 0;
      for (int i = 0; i < rules.getLength(); i++) {
        CSSRule rule = rules.item(i);
        if (rule instanceof CSSStyleRuleImpl) {
          SelectorList selectors = ((CSSStyleRuleImpl) rule).getSelectorList();
          for (int j = 0; j < selectors.getLength(); j++) {
            this.root.add(selectors.item(j), order++);
          }
        }
      }
    }
  }

  /**
   * Compiles the candidate selectors for an element in ascending order of appearance in the rule list
   * (<code>IndexedSelector.order</code>).
   * 
   * @param element Element to find candidate selectors for
   * @return Selectors that may match the input element
   */
  public SelectorBucket getMatchingSelectors(Element element) {
    ElementKey key = new ElementKey(element);
    SelectorBucket bucket = this.cache.get(key);
    if (bucket != null) {
      return bucket;
    }

    List<IndexedSelector> rules = new ArrayList<>(16);
    // true means some leaf was appended out of order and the list needs sorting; false means it is
    // already ascending.
    boolean sortRequired = this.root.collectMatches(key, rules);
    bucket = new SelectorBucket(rules.size());
    // An element with no candidates still gets an empty bucket, which is cached like any other.
    if (rules.size() > 0) {
      if (sortRequired) {
        CollectionUtils.sortList(rules);
      }

      for (IndexedSelector rule : rules) {
        bucket.add(rule.selector);
      }
    }

    this.cache.put(key, bucket);
    return bucket;
  }

  /**
   * Checks only the root level, the element names of rightmost compounds, and matches exactly, so
   * the caller must pass a trimmed, lowercased name.
   */
  public boolean hasIndexKey(String key) {
    return this.root.hasKey(key);
  }

  /**
   * Example: " DIV " becomes "div". An empty key or the universal "*" becomes null, which sends
   * the selector to the fallback branch.
   */
  private static final String normalizeKey(String key) {
    if (key != null) {
      key = key.trim().toLowerCase();
      if (key.isEmpty() || key.equals("*")) {
        return null;
      }
    }

    return key;
  }

  private static final String extractKey(Selector selector, SelectorKeyKind kind) {
    while (true) {
      if (selector instanceof DescendantSelector) {
        // only the rightmost compound selector is indexed,
        // e.g. "C.D" in "A B C.D"
        selector = ((DescendantSelector) selector).getSimpleSelector();
      } else if (selector instanceof SiblingSelector) {
        // For a sibling combinator the right-hand selector is the one the element itself must
        // match, e.g. "B.x" in "A + B.x".
        selector = ((SiblingSelector) selector).getSiblingSelector();
      } else {
        break;
      }
    }

    // Only conditional selectors carry class, ID or attribute conditions; a bare type selector
    // such as "p" yields null and lands in this level's fallback.
    if (selector != null && selector.getSelectorType() == Selector.SAC_CONDITIONAL_SELECTOR) {
      return extractConditionKey(((ConditionalSelector) selector).getCondition(), kind);
    }

    return null;
  }

  static String normalizeName(String key) {
    return normalizeKey(key);
  }

  private static final String extractConditionKey(Condition condition, SelectorKeyKind kind) {
    String key;

    switch (condition.getConditionType()) {
    case Condition.SAC_AND_CONDITION: // the first key found wins
      // Keying on one part of a compound is enough: any element matching ".a.b" has class a and so
      // reaches the "a" branch.
      if ((key = normalizeKey(extractConditionKey(((CombinatorCondition) condition).getFirstCondition(), kind))) != null) {
        return key;
      }

      if ((key = normalizeKey(extractConditionKey(((CombinatorCondition) condition).getSecondCondition(), kind))) != null) {
        return key;
      }

      break;

    // any of the attribute conditions that matches the processed attribute
    case Condition.SAC_ATTRIBUTE_CONDITION:
    // Only the attribute's local name is used, so "[lang|=en]" and "[lang]" are both filed under
    // "lang".
    case Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION:
    case Condition.SAC_BEGIN_HYPHEN_ATTRIBUTE_CONDITION:
      if (kind == SelectorKeyKind.ATTR_NAME) {
        return ((AttributeCondition) condition).getLocalName();
      }
      break;

    case Condition.SAC_ID_CONDITION:
      if (kind == SelectorKeyKind.ID) {
        // The value is lowercased on insertion, so "#Main" and an element with id="main" meet in
        // the same branch.
        return ((AttributeCondition) condition).getValue();
      }
      break;

    case Condition.SAC_CLASS_CONDITION:
      if (kind == SelectorKeyKind.CLASS) {
        return ((AttributeCondition) condition).getValue();
      }
    }

    // Any other condition type gives no key, so such a selector goes to the fallback branch of
    // that level.
    return null;
  }

  private static interface IndexNode {

    void add(Selector selector, int order);

    /**
     * Appends the candidates for the element and returns true when the list may no longer be in
     * ascending order.
     */
    boolean collectMatches(ElementKey element, List<IndexedSelector> list);

  }

  private static final class IndexedSelector implements Comparable<IndexedSelector> {

    public final Selector selector;
    public final int order;

    public IndexedSelector(Selector selector, int order) {
      this.selector = selector;
      this.order = order;
    }

    @Override
    public int compareTo(IndexedSelector o) {
      // Subtraction cannot overflow, because orders start at 0 and only count upward.
      return this.order - o.order;
    }

    @Override
    public String toString() {
      return "" + this.order;
    }
  }

  private static abstract class SelectorNode implements IndexNode {

    /**
     * Created lazily; null means no selector had a key at this level.
     */
    private Map<String, IndexNode> keyed;
    private IndexNode fallback;

    @Override
    public void add(Selector selector, int order) {
      // Normalizing here also covers keys that keyOf returns without normalization, such as
      // element local names and single attribute names.
      String key = normalizeName(keyOf(selector));
      if (key == null) {
        if (this.fallback == null) {
          this.fallback = this.createChild();
        }

        this.fallback.add(selector, order);
      } else {
        if (this.keyed == null) {
          this.keyed = new HashMap<>();
        }

        // A child is always created together with its first add, so every leaf below holds at
        // least one entry.
        IndexNode child = this.keyed.get(key);
        if (child != null) {
          child.add(selector, order);
        } else {
          child = this.createChild();
          child.add(selector, order);
          this.keyed.put(key, child);
        }
      }
    }

    @Override
    public boolean collectMatches(ElementKey element, List<IndexedSelector> list) {
      // The fallback is visited first, so its entries are in the list before any keyed branch adds
      // to it.
      boolean mixed = false;
      if (this.fallback != null) {
        mixed = this.fallback.collectMatches(element, list);
      }

      if (this.keyed != null) {
        String[] elementKeys = this.keysOf(element);
        if (!CollectionUtils.isNullOrEmpty(elementKeys)) {
          for (String key : elementKeys) {
            // Element keys are lowercased to meet the stored keys. At the class and attribute
            // levels one element can follow several branches, one per value.
            IndexNode child = this.keyed.get(key.toLowerCase());
            if (child != null) {
              // Once any child reports disorder, the flag stays true for the rest of the walk.
              mixed = child.collectMatches(element, list) || mixed;
            }
          }
        }
      }

      return mixed;
    }

    public boolean hasKey(String key) {
      return this.keyed != null && this.keyed.containsKey(key);
    }

    protected abstract IndexNode createChild();

    protected abstract String keyOf(Selector selector);

    protected abstract String[] keysOf(ElementKey element);
  }

  private static final class SelectorLeaf implements IndexNode {

    private final List<IndexedSelector> entries = new ArrayList<>();

    /**
     * Adds a selector. Order is the ordinal position of that selector among all style rule selectors of the rule list.
     */
    @Override
    public void add(Selector selector, int order) {
      this.entries.add(new IndexedSelector(selector, order));
    }

    @Override
    public boolean collectMatches(ElementKey element, List<IndexedSelector> list) {
      // With an empty list these bounds force the prepend path, which then equals an append.
      int leafMin = Integer.MAX_VALUE;
      int leafMax = -1;
      if (list.size() > 0) {
        leafMin = list.get(0).order;
        leafMax = list.get(list.size() - 1).order;
      }

      // Entries are ascending. Example: list [5,7] and entries [1,3] give 5 >= 3, so the list
      // becomes [1,3,5,7] and false is returned.
      if (leafMin >= this.entries.get(this.entries.size() - 1).order) {
        list.addAll(0, this.entries);
        return false;
      }
      // Example: list [5,7] and entries [6,9] give [5,7,6,9], and 7 > 6 returns true so the caller
      // sorts. Entries [8,9] give false, as [5,7,8,9] is in order.
      list.addAll(this.entries);
      return leafMax > this.entries.get(0).order;
    }
  }

  private static final class ElementNameNode extends SelectorNode {

    @Override
    protected String[] keysOf(ElementKey element) {
      // A null local name yields no key, so only fallback entries are collected at this level.
      return element.localName == null ? null : new String[] { element.localName };
    }

    @Override
    protected String keyOf(Selector selector) {
      // Selectors of any other type, and "*" after normalization, have no element-name key.
      return selector instanceof ExtendedSimpleSelector ? ((ExtendedSimpleSelector) selector).getLocalName() : null;
    }

    @Override
    protected IndexNode createChild() {
      return new ClassNode();
    }
  }

  private static final class ClassNode extends SelectorNode {

    @Override
    protected String[] keysOf(ElementKey element) {
      return element.classNames;
    }

    @Override
    protected String keyOf(Selector selector) {
      return extractKey(selector, SelectorKeyKind.CLASS);
    }

    @Override
    protected IndexNode createChild() {
      return new AttributeNameNode();
    }
  }

  private static final class AttributeNameNode extends SelectorNode {

    @Override
    protected String[] keysOf(ElementKey element) {
      return element.attributeNames;
    }

    @Override
    protected String keyOf(Selector selector) {
      return extractKey(selector, SelectorKeyKind.ATTR_NAME);
    }

    @Override
    protected IndexNode createChild() {
      return new IdNode();
    }
  }

  private static final class IdNode extends SelectorNode {

    @Override
    protected String[] keysOf(ElementKey element) {
      return element.idValue == null ? null : new String[] { element.idValue };
    }

    @Override
    protected String keyOf(Selector selector) {
      return extractKey(selector, SelectorKeyKind.ID);
    }

    @Override
    protected IndexNode createChild() {
      return new SelectorLeaf();
    }
  }

  private static final class ElementKey {

    /**
     * Matches a single whitespace character. The class value is trimmed before the split, so no
     * empty token appears at either end.
     */
    private static final String WHITESPACE_PATTERN = "[ \r\n\t\f]";

    public final String localName;
    public final String idValue;
    public final String[] classNames;
    public final String[] attributeNames;

    private final int hash;

    public ElementKey(Element element) {
      this.localName = normalizeName(element.getLocalName());

      // index the values that we need to query multiple times
      String idValue = null;
      String[] classNames = null;

      // delay allocation until we have attributes
      String[] attributeNames = null;

      NamedNodeMap attributes = element.getAttributes();
      int length = attributes.getLength();
      if (length > 0) {
        // One slot per attribute in DOM order, and that order takes part in equals and hashCode.
        attributeNames = new String[length];
        for (int i = 0; i < length; i++) {
          attributeNames[i] = normalizeName(NodeUtils.getNodeLocalNameOrName(attributes.item(i)));

          // The names "id" and "class" are matched literally here, independent of any configured
          // attribute names, and their values are trimmed and lowercased.
          if (attributeNames[i].equals("id")) {
            idValue = normalizeName(attributes.item(i).getNodeValue());
          } else if (attributeNames[i].equals("class")) {
            String classValue = normalizeName(attributes.item(i).getNodeValue());
            if (!TextUtils.isEmpty((CharSequence) classValue)) {
              // Example: class="Note Warn" gives ["note", "warn"].
              classNames = classValue.split(WHITESPACE_PATTERN);
            }
          }
        }
      }

      this.idValue = idValue;
      this.classNames = classNames;
      this.attributeNames = attributeNames;

      // Computed once, since every field is final and the key is probed on each cache lookup.
      this.hash = this.computeHash();
    }

    private int computeHash() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(attributeNames);
      result = prime * result + Arrays.hashCode(classNames);
      result = prime * result + ((idValue == null) ? 0 : idValue.hashCode());
      result = prime * result + ((localName == null) ? 0 : localName.hashCode());

      return result;
    }

    @Override
    public int hashCode() {
      return this.hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }

      if (obj == null) {
        return false;
      }

      if (getClass() != obj.getClass()) {
        return false;
      }

      ElementKey other = (ElementKey) obj;
      if (idValue == null) {
        if (other.idValue != null) {
          return false;
        }
      } else if (!idValue.equals(other.idValue)) {
        return false;
      }

      if (localName == null) {
        if (other.localName != null) {
          return false;
        }
      } else if (!localName.equals(other.localName)) {
        return false;
      }

      // Arrays must match element by element and in order, so class="a b" and class="b a" give
      // different keys and separate cache entries.
      if (!Arrays.equals(attributeNames, other.attributeNames)) {
        return false;
      }

      if (!Arrays.equals(classNames, other.classNames)) {
        return false;
      }

      return true;
    }
  }
}
