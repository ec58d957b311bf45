package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Map;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Matches an element having an attribute with the given name, namespace and, when a value is set,
 * exact value.
 */
public class AttributeConditionImpl extends ExtendedSelector implements AttributeCondition, Serializable {
  private final String localName;
  private final String value;
  private final String namespaceUri; // null means no namespace, "*" means any namespace

  // case sensitivity used when no configuration is given
  public static final boolean CASE_SENSITIVE_DEFAULT = true;

  // constructors
  public AttributeConditionImpl(String namespaceUri, String localName, String value) {
    // All strings are interned so that "*" and equal pattern and value strings can be compared by
    // identity.
    this.namespaceUri = namespaceUri != null ? namespaceUri.intern() : null;
    this.localName = localName != null ? localName.intern() : null;
    this.value = value != null ? value.intern() : null;
  }

  public short getConditionType() {
    return Condition.SAC_ATTRIBUTE_CONDITION;
  }

  // only returns an explicitly stored namespace, no mapping, no default check
  public final String getNamespaceURI() {
    return getStoredNamespaceUri();
  }

  private final String getStoredNamespaceUri() {
    return namespaceUri;
  }

  public final String getLocalName() {
    return localName;
  }

  public final boolean getSpecified() {
    return true;
  }

  // null means just the attribute exists
  public final String getValue() {
    return value;
  }

  public SpecificityImpl getSpecificity() {
    // Fixed specificity weight of 256 for every attribute condition.
    return new SpecificityImpl(256);
  }

  public final boolean isAttributeSelector() {
    return true;
  }

  static final boolean isCaseSensitive(Node context, CSSConfiguration cfg) {
    return cfg != null ? cfg.useCaseSensitiveSelector(context) : CASE_SENSITIVE_DEFAULT;
  }

  static final boolean matchesValue(String pattern, String value, Node context, CSSConfiguration cfg) {
    // Identity check first for interned strings, then a cheap length check before the case-aware
    // comparison.
    return pattern == value ||
        pattern.length() == value.length() &&
        matchString(pattern, value, isCaseSensitive(context, cfg));
  }

  public static final boolean matchString(String pattern, Attr attr, CSSConfiguration cfg) {
    // Compares the attribute's local name (or its name when no local name is set) with the pattern;
    // note the argument order makes the attribute name the pattern passed to matchesValue.
    return matchesValue(attr.getLocalName() != null ? attr.getLocalName() : attr.getName(),
        pattern, attr, cfg);
  }

  public static final boolean matchString(String pattern, String value, boolean caseSensitive) {
    return caseSensitive ?
        value.equals(pattern) :
        value.equalsIgnoreCase(pattern);
  }

  boolean valueMatches(String attValue, Attr attr, CSSConfiguration cfg) {
    // A missing attribute value never matches; a null condition value matches any present value.
    return attValue != null &&
        (value == null || matchesValue(attValue, value, attr, cfg));
  }

  boolean nameMatches(Attr attr, CSSConfiguration cfg) {
    return matchString(localName, attr, cfg);
  }

  // checks the attribute's namespace against the namespace of this condition, resolved through namespaceMap
  private final boolean namespaceMatches(Attr attr, Map namespaceMap) {
    // No namespace on the condition accepts only attributes with a null or empty namespace.
    if (namespaceUri == null) {
      String nsUri = attr.getNamespaceURI();
      return (nsUri == null || nsUri.length() == 0);
    } else if (namespaceUri == "*") { // both strings are interned
      return true;
    } else if (namespaceMap == null) {
      return false;
    } else {
      // The stored namespace is a key into namespaceMap; an unmapped key never matches, and a
      // mapping to "" means no namespace.
      String testUri = (String) namespaceMap.get(namespaceUri);
      if (testUri == null) {
        return false;
      } else {
        String nsUri = attr.getNamespaceURI();
        if (testUri.length() == 0 ) {
          return (nsUri == null || nsUri.length() == 0);
        } else {
          return testUri.equals(nsUri);
        }
      }
    }
  }

  private final boolean attributeMatches(Attr attr, CSSConfiguration cfg, Map namespaceMap) {
    return nameMatches(attr, cfg) && namespaceMatches(attr, namespaceMap);
  }

  // determines whether this selector may possibly cover this node
  // in general it does in case there is at least one attribute matching the condition
  public final boolean coversNode(Element node, MutationEvent event,
                                  CSSConfiguration cfg,
                                  Map namespaceMap, String pseudo) {
    // Attribute-changed events are not handled here; they go through attributeChangeValue instead.
    assert (event == null || event.getType().hashCode() != ModificationData.ATTRIBUTE_CHANGED);
    if (node.hasAttributes()) {
      // check whether any of the attributes matches the bill:
      NamedNodeMap atts = node.getAttributes();
      // start from the end
      for (int i = atts.getLength() - 1; i >= 0; i--) {
        Attr attr = (Attr) atts.item(i);
        if ( attributeMatches(attr, cfg, namespaceMap) &&
             valueMatches(attr.getValue(), attr, cfg) ) {
          return true;
        }
      }
    }
    return false;
  }

  // compares whether the changed attribute matched before and after the change
  final int attributeChangeValue(MutationEvent event, CSSConfiguration cfg,
                           Map namespaceMap, String pseudo) {
    Attr attr = ModificationData.changedAttribute(event);
    if (attributeMatches(attr, cfg, namespaceMap)) {
      // Returns the before/after difference only for attributes matching this condition's name and
      // namespace, otherwise 0.
      assert event.getPrevValue() != event.getNewValue();
      boolean oldMatches = valueMatches(event.getPrevValue(), attr, cfg);
      boolean newMatches = valueMatches(event.getNewValue(), attr, cfg);
      return compareBooleans(oldMatches, newMatches);
    } else {
      return 0;
    }
  }

  void appendSelectorText(StringBuffer text) {
    text.append('[')
        .append(getLocalName());
    if (value != null) {
      text.append("=\"")
          .append(value)
          .append('"');
    }
    text.append(']');
  }
}
