package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.Strings;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * The <code>AttributeFormat</code> class allows to specify formatting based on
 * node attribute values.
 */
public class AttributeFormat extends FormatBase {

    /**
     * Single empty-string entry used by the two-argument constructor, so the value list is never
     * null for that path and only an attribute whose value is empty, compared ignoring case,
     * matches.
     */
    public static final String[] EMPTY_VALUES = {
            ""
    };

    final String nodeName;
    /**
     * Always true; kept in the equality check so the field takes part in equals without varying.
     */
    final boolean enabled = true;
    final String attributeName;
    final String[] attributeValues;
    final boolean negated;
    final boolean valueEnabled = true;
    final boolean attributeEnabled = true;
    /**
     * Value returned by getFlags: 2 without a node name, 3 with one; bit 1 is the flag bit tested
     * by FormatBase.
     */
    final int typeCode;

    /**
     * Lazily computed hash; 0 means not yet computed, so a computed 0 is stored as 1.
     */
    private int hashCache;

    /**
     * Creates a format for an attribute. The attribute must exist for any
     * element.
     */
    public AttributeFormat(String attributeName) {
        this((String) null, attributeName);
    }

    /**
     * Creates a format for an attribute. The attribute must exist for elements
     * of the given node name.
     */
    public AttributeFormat(String nodeName, String attributeName) {
        // Passes negated as true with EMPTY_VALUES, so the format accepts any value of the
        // attribute except the empty string.
        this(nodeName, attributeName, EMPTY_VALUES, true);
    }

    /**
     * Creates a format for an attribute with the given value. The attribute
     * must exist for elements of the given node name and its value must match
     * one of the given values.
     */
    public AttributeFormat(String nodeName, String attributeName, String[] attributeValues) {
        this(nodeName, attributeName, attributeValues, false);
    }

    /**
     * Creates a format for an attribute with the given value. The attribute
     * must exist for elements of the given node name and its value must match
     * the given value.
     * 
     * If <code>negated</code> is <code>false</code> then the attribute's
     * value must match one of the given values otherwise its value must not
     * match any of the given values.
     * 
     * @param nodeName    the node name the format is restricted to
     * @param attributeName    the attribute name of this format
     * @param attributeValues   the values this format will match
     * @param negated   whether the values will be inclusive or exclusive
     */
    public AttributeFormat(String nodeName, String attributeName, String[] attributeValues, boolean negated) {
        if (Strings.isEmpty(attributeName)) {
            throw new IllegalArgumentException("attribute name must be specified");
        }

        this.nodeName = nodeName;
        this.attributeName = attributeName;
        // The array is cloned so later changes to the caller's array cannot alter matching or the
        // cached hash.
        this.attributeValues = attributeValues != null ? (String[]) attributeValues.clone() : null;
        this.negated = negated;
        // Bit 1 of the type code is set when the format is tied to a node name; see
        // FormatBase.isFlagSet.
        typeCode = nodeName != null ? 3 : 2;
    }

    /**
     * Returns whether this format accepts other values rather than the ones
     * specified.
     */
    public boolean isNegated() {
        return negated;
    }

    /**
     * Returns the node name associated with this format or <code>null</code>
     * if no node name is used.
     */
    public String getNodeName() {
        return nodeName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * Returns the internal array itself; changing its entries would break the cached hash and
     * equality.
     */
    public String[] getAttributeValues() {
        return attributeValues;
    }

    /**
     * Creates a format for the attribute associated with this format and the
     * given value.
     * 
     * @param attributeValue the attribute value for the new format to create
     */
    public NamedFormat forValue(String attributeValue) {
        // A null value yields a NamedFormat holding null, which differs from the default format
        // built without a value.
        if (attributeValue == null) {
            return (NamedFormat) createNullFormat();
        }
        if (attributeValues != null) {
            int count = attributeValues.length;
            for (int i = 0; i < count; ++i) {
                // Values are compared ignoring case, so "Left" matches a configured "left" and the
                // given spelling is kept in the result.
                if (Strings.stringsEqual(attributeValue, attributeValues[i], true)) {
                    // found a specified value
                    if (negated) {
                        return (NamedFormat) createDefaultFormat();
                    }
                    return new NamedFormat(this, attributeValue);
                }
            }
            // not found
            if (negated) {
                return new NamedFormat(this, attributeValue);
            }
            return (NamedFormat) createDefaultFormat();
        }
        // With no value list any non-null value is accepted as given.
        return new NamedFormat(this, attributeValue);
    }

    /**
     * @see com.dallator.edf.format.FormatBase#getFlags()
     */
    public int getFlags() {
        return typeCode;
    }

    /**
     * @see com.dallator.edf.format.FormatBase#createDefaultFormat()
     */
    public FormatValue createDefaultFormat() {
        return new NamedFormat(this);
    }

    /**
     * @see com.dallator.edf.format.FormatBase#createNullFormat()
     */
    public FormatValue createNullFormat() {
        return new NamedFormat(this, null);
    }

    /**
     * @see com.dallator.edf.format.FormatBase#fromNode(org.w3c.dom.Node)
     */
    public FormatValue fromNode(Node node) {
        // A null node name accepts elements of any name; otherwise names are compared ignoring
        // case.
        if (nodeName == null || Strings.stringsEqual(DomUtil.getNodeName(node), nodeName, true)) {
            // The attribute is read with the namespace-aware form, matching removeFrom.
            String attributeValue = DomUtil.getAttributeValue(node, attributeName, null, true);
            if (attributeValue != null) {
                // Same accept and reject rules as forValue, but a missing attribute or a wrong
                // element name falls through to the default format.
                if (attributeValues != null) {
                    int count = attributeValues.length;
                    for (int i = 0; i < count; ++i) {
                        if (Strings.stringsEqual(attributeValue, attributeValues[i], true)) {
                            // found a specified value
                            if (negated) {
                                return createDefaultFormat();
                            }
                            return new NamedFormat(this, attributeValue);
                        }
                    }
                    // not found
                    if (negated) {
                        return new NamedFormat(this, attributeValue);
                    }
                } else {
                    return new NamedFormat(this, attributeValue);
                }
            }
        }
        return createDefaultFormat();
    }

    /**
     * @see com.dallator.edf.format.FormatBase#fromValue(java.lang.String)
     */
    public FormatValue fromValue(String value) {
        return forValue(value);
    }

    /**
     * @see com.dallator.edf.format.FormatBase#matches(org.w3c.dom.Node)
     */
    public boolean matches(Node node) {
        // Returns true only when the node has the attribute and it passes the value list; with
        // negated, a value absent from the list matches.
        if (nodeName == null || Strings.stringsEqual(DomUtil.getNodeName(node), nodeName, true)) {
            String attributeValue = DomUtil.getAttributeValue(node, attributeName, null, true);
            if (attributeValue != null) {
                if (attributeValues != null) {
                    int count = attributeValues.length;
                    for (int i = 0; i < count; ++i) {
                        if (Strings.stringsEqual(attributeValue, attributeValues[i], true)) {
                            // found a specified value
                            return !negated;
                        }
                    }
                    // not found
                    return negated;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @see com.dallator.edf.format.FormatBase#removeFrom(org.w3c.dom.Node)
     */
    public void removeFrom(Node node) {
        DomUtil.removeAttribute(node, attributeName, true);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof AttributeFormat) {
            AttributeFormat a = (AttributeFormat) o;
            // The fixed flags are included so equals and hashCode stay consistent; names and
            // values compare ignoring case, as hashCode lowercases them.
            return a.enabled == enabled
                && a.valueEnabled == valueEnabled
                && a.attributeEnabled == attributeEnabled
                && a.negated == negated
                && Strings.stringsEqualOrSame(attributeName, a.attributeName, true)
                && Strings.stringsEqualOrSame(nodeName, a.nodeName, true)
                && Strings.arraysEqual(attributeValues, a.attributeValues, true);
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        if (hashCache == 0) {
            int hash = attributeName.toLowerCase().hashCode();
            if (attributeValues != null) {
                for (int i = 0; i < attributeValues.length; ++i) {
                    // Values are folded in order, so the same values in a different order give a
                    // different hash; this agrees with an order-sensitive arraysEqual.
                    hash = (hash * 31) + attributeValues[i].toLowerCase().hashCode();
                }
            }
            if (nodeName != null) {
                hash = hash ^ nodeName.toLowerCase().hashCode();
            }
            // Fixed constants keep this hash apart from PropertyFormat hashes built from the same
            // names.
            hash = hash ^ 0xf000f ^ 0xf000f0 ^ 0xf000f00;
            if (negated) {
                // Negation flips the top nibbles so otherwise equal inclusive and exclusive
                // formats hash differently.
                hash = hash ^ 0xf000f000;
            }
            // 0 is reserved as the not-yet-computed marker, so a computed 0 is stored as 1.
            hashCache = hash != 0 ? hash : 1;
        }
        return hashCache;
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(GeneralUtils.getClassSimpleName(getClass()));
        s.append("[");
        if (nodeName != null) {
            s.append("nodeName=");
            s.append(nodeName);
            s.append(",");
        }
        s.append("attributeName=");
        s.append(attributeName);
        s.append(",");
        s.append("attributeValues=[");
        if (attributeValues != null) {
            int count = attributeValues.length;
            if (count > 0) {
                s.append(attributeValues[0]);
                for (int i = 1; i < count; ++i) {
                    s.append(",");
                    s.append(attributeValues[i]);
                }
            }
        } else {
            s.append("null");
        }
        s.append("]");
        s.append("]");
        return s.toString();
    }
}
