package com.dallator.edf.format;

import com.dallator.util.Strings;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * The <code>AttributeMatcher</code> class is used to match attribute values.
 */
public final class AttributeMatcher extends NodeProperty {

    /** The name of the attribute. */
    private final String attributeName;
    
    /** The value of the attribute. */
    private final String attributeValue;

    /** Indicates whether the namespace form of attribute access should be used. */
    private final boolean namespaceAware;

    /** Indicates whether the attribute value match is case insensitive. */
    private final boolean caseInsensitive;

    /**
     * Lazily computed hash; 0 means not yet computed, so a computed 0 is stored as 1.
     */
    private int hashCache;

    /**
     * Creates a new <code>AttributeMatcher</code> with the given attribute
     * name and expected value.
     * 
     * @param attributeName the attribute's name
     * @param attributeValue  the value to match
     */
    public AttributeMatcher(String attributeName, String attributeValue) {
        this(attributeName, attributeValue, true, true);
    }

    /**
     * Creates a new <code>AttributeMatcher</code> with the given preference.
     * 
     * @param attributeName the attribute's name
     * @param attributeValue  the value to match
     * @param namespaceAware  whether to use namespace aware attribute access
     * @param caseInsensitive whether the value comparison is case insensitive 
     */
    public AttributeMatcher(String attributeName, String attributeValue, boolean namespaceAware, boolean caseInsensitive) {
        // Passes 2 to NodeProperty.
        super(2);

        if (Strings.isEmpty(attributeName)) {
            // An empty or null name is rejected so lookups and hashCode always have a name to use.
            throw new RuntimeException("attribute name must be specified");
        }

        this.attributeName = attributeName;
        this.attributeValue = attributeValue;
        this.namespaceAware = namespaceAware;
        this.caseInsensitive = caseInsensitive;
    }

    /**
     * Returns the attribute name used by this matcher.
     */
    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Returns the attribute value used by this matcher.
     */
    public String getAttributeValue() {
        return attributeValue;
    }

    /**
     * Returns whether this matcher acts in a namespace aware mode.
     */
    public boolean isNamespaceAware() {
        return namespaceAware;
    }

    /**
     * Returns whether value comparisons done by this matcher are case
     * insensitive.
     */
    public boolean isCaseInsensitive() {
        return caseInsensitive;
    }

    /**
     * @see NodeProperty#matches(org.w3c.dom.Node)
     */
    public boolean matches(Node node) {
        String value = DomUtil.getAttributeValue(node, attributeName, null, namespaceAware);
        if (value != null) {
            // A null expected value matches any present attribute, whatever its value.
            if (attributeValue != null) {
                if (caseInsensitive) {
                    return value.equalsIgnoreCase(attributeValue);
                } else {
                    return value.equals(attributeValue);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * @see NodeProperty#applyTo(org.w3c.dom.Node)
     */
    public void applyTo(Node node) {
        // Writes the expected value back, so applying and then matching succeeds.
        DomUtil.setAttribute(node, attributeName, attributeValue, namespaceAware);
    }

    /**
     * @see NodeProperty#removeFrom(org.w3c.dom.Node)
     */
    public void removeFrom(Node node) {
        DomUtil.removeAttribute(node, attributeName, namespaceAware);
    }

    /**
     * @see NodeProperty#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof AttributeMatcher) {
            AttributeMatcher m = (AttributeMatcher) o;
            // Value comparison ignores case only when caseInsensitive is set, and name comparison
            // ignores case only when namespaceAware is set; hashCode lowercases the same way so
            // equal matchers hash equally.
            return m.caseInsensitive == caseInsensitive
                && Strings.stringsEqualOrSame(attributeValue, m.attributeValue, caseInsensitive)
                && m.namespaceAware == namespaceAware
                && Strings.stringsEqualOrSame(attributeName, m.attributeName, namespaceAware);
        }

        return false;
    }

    /**
     * @see NodeProperty#hashCode()
     */
    @Override
    public int hashCode() {
        if (hashCache == 0) {
            int hash = 0;
            // Names are lowercased in namespace-aware mode to agree with the case-insensitive name
            // check in equals.
            if (namespaceAware) {
                hash = attributeName.toLowerCase().hashCode();
            } else {
                hash = attributeName.hashCode();
            }
            if (attributeValue != null) {
                if (caseInsensitive) {
                    hash = (hash * 2011) + attributeValue.toLowerCase().hashCode();
                } else {
                    hash = (hash * 2011) + attributeValue.hashCode();
                }
            }
            // 0 is reserved as the not-yet-computed marker, so a computed 0 is stored as 1.
            hashCache = hash != 0 ? hash : 1;
        }
        return hashCache;
    }

    /**
     * @see NodeProperty#toString()
     */
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("[");
        s.append("attr=\"");
        s.append(attributeName);
        s.append("\",value=\"");
        s.append(attributeValue);
        s.append("\",");
        s.append(namespaceAware);
        s.append(",");
        s.append(caseInsensitive);
        s.append("]");
        return s.toString();
    }
}
