package com.dallator.edf.format;

import com.dallator.util.GeneralUtils;
import com.dallator.util.Strings;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * The <code>PropertyFormat</code> class allows to specify formatting based on
 * node property values.
 */
public class PropertyFormat extends FormatBase {

    /**
     * Shared default accessor used whenever no value matcher is given.
     */
    private static final NodeAccessor DEFAULT_VALUE_MATCHER = new NodeAccessor.DomNodeAccessor();

    final NodeAccessor valueMatcher;
    final String nodeName;
    /**
     * Always true; kept in the equality check so the field takes part in equals without varying.
     */
    final boolean enabled = true;
    final String propertyName;
    final String[] propertyValues;
    final boolean multiValued;
    final boolean valueEnabled = true;
    /**
     * Value returned by getFlags: 4 without a node name, 5 with one; bit 1 is the flag bit tested
     * by FormatBase.
     */
    final int typeCode;

    private int hashCache;

    /**
     * Creates a format for a property. The property must exist for any
     * element.
     */
    public PropertyFormat(String propertyName) {
        this((String) null, propertyName);
    }

    /**
     * Creates a format for a property. The property must exist for elements
     * of the given node name.
     */
    public PropertyFormat(String nodeName, String propertyName) {
        // Unlike AttributeFormat, the value list is null here, so any non-empty property value
        // matches.
        this(nodeName, propertyName, null);
    }

    /**
     * Creates a format for a property with the given value. The property must
     * exist for elements of the given node name and its value must match one
     * of the given values.
     */
    public PropertyFormat(String nodeName, String propertyName, String[] propertyValues) {
        this(nodeName, propertyName, propertyValues, false);
    }

    /**
     * Creates a format for a property with the given value. The property must
     * exist for elements of the given node name and its value must match one
     * of the given values.
     */
    public PropertyFormat(String nodeName, String propertyName, String[] propertyValues, boolean multiValued) {
        this(nodeName, propertyName, propertyValues, multiValued, DEFAULT_VALUE_MATCHER);
   }

    /**
     * Creates a format for a property with the given value. The property must
     * exist for elements of the given node name and its value must match one
     * of the given values.
     */
    public PropertyFormat(String nodeName, String propertyName, String[] propertyValues, boolean multiValued, NodeAccessor valueMatcher) {
        if (Strings.isEmpty(propertyName)) {
            throw new IllegalArgumentException("property name must be specified");
        }

        this.nodeName = nodeName;
        this.propertyName = propertyName;
        // The array is cloned so later changes to the caller's array cannot alter matching or the
        // cached hash.
        this.propertyValues = propertyValues != null ? (String[]) propertyValues.clone() : null;
        typeCode = nodeName != null ? 5 : 4;
        this.multiValued = multiValued;
        // The matcher is not checked for null here, but fromNode, matches, removeFrom and equals
        // all call it.
        this.valueMatcher = valueMatcher;
    }

    public NodeAccessor getValueMatcher() {
        return valueMatcher;
    }

    /**
     * Returns the node name associated with this format or <code>null</code>
     * if no node name is used.
     */
    public String getNodeName() {
        return nodeName;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public boolean isMultiValued() {
        return multiValued;
    }

    public String[] getPropertyValues() {
        return propertyValues;
    }

    public int getValueCount() {
        return propertyValues != null ? propertyValues.length : 0;
    }

    public String valueAt(int i) {
        // Throws ArrayIndexOutOfBoundsException when i is out of range and values are set.
        return propertyValues != null ? propertyValues[i] : null;
    }

    public String firstValue() {
        // Throws on an empty array; it returns null only when no values are set.
        return propertyValues != null ? propertyValues[0] : null;
    }

    public String lastValue() {
        return propertyValues != null ? propertyValues[propertyValues.length - 1] : null;
    }

    public int indexOfValue(String propertyValue) {
        if (propertyValues != null && propertyValue != null) {
            int count = propertyValues.length;
            for (int i = 0; i < count; ++i) {
                if (propertyValue.equalsIgnoreCase(propertyValues[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    public FormatAttribute formatForValue(String propertyValue) {
        if (propertyValue == null) {
            return (FormatAttribute) createNullFormat();
        }
        if (propertyValues != null) {
            int count = propertyValues.length;
            for (int i = 0; i < count; ++i) {
                if (Strings.stringsEqual(propertyValue, propertyValues[i], true)) {
                    // found a specified value
                    return new FormatAttribute(this, propertyValue);
                }
            }
            // not found
            return (FormatAttribute) createDefaultFormat();
        }
        return new FormatAttribute(this, propertyValue);
    }

    public FormatAttribute formatAt(int i) {
        // Requires a value list; a null list throws NullPointerException.
        return new FormatAttribute(this, propertyValues[i]);
    }

    public FormatAttribute firstValueFormat() {
        // With no value list this builds a format holding null, the same as createNullFormat.
        return new FormatAttribute(this, firstValue());
    }

    public FormatAttribute lastValueFormat() {
        return new FormatAttribute(this, lastValue());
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
        return new FormatAttribute(this);
    }

    /**
     * @see com.dallator.edf.format.FormatBase#createNullFormat()
     */
    public FormatValue createNullFormat() {
        return new FormatAttribute(this, null);
    }

    /**
     * @see com.dallator.edf.format.FormatBase#fromNode(org.w3c.dom.Node)
     */
    public FormatValue fromNode(Node node) {
        if (nodeName == null || Strings.stringsEqual(DomUtil.getNodeName(node), nodeName, true)) {
            // A multi-valued property is tested against each configured value in turn; the first
            // one the accessor finds wins, so the list order sets priority.
            if (multiValued) {
                // check for the given values but the property must be present
                if (propertyValues != null) {
                    int count = propertyValues.length;
                    for (int i = 0; i < count; ++i) {
                        if (valueMatcher.matches(node, propertyName, propertyValues[i], true)) {
                            // found a specified value
                            return new FormatAttribute(this, propertyValues[i]);
                        }
                    }
                }
            } else {
                String propertyValue = valueMatcher.getValue(node, propertyName);
                // An empty property value counts as absent and gives the default format.
                if (Strings.isNotEmpty(propertyValue)) {
                    if (propertyValues != null) {
                        int count = propertyValues.length;
                        for (int i = 0; i < count; ++i) {
                            if (Strings.stringsEqual(propertyValue, propertyValues[i], true)) {
                                // found a specified value
                                return new FormatAttribute(this, propertyValue);
                            }
                        }
                    } else {
                        return new FormatAttribute(this, propertyValue);
                    }
                }
            }
        }
        return createDefaultFormat();
    }

    /**
     * @see com.dallator.edf.format.FormatBase#fromValue(java.lang.String)
     */
    public FormatValue fromValue(String value) {
        return formatForValue(value);
    }

    /**
     * @see com.dallator.edf.format.FormatBase#matches(org.w3c.dom.Node)
     */
    public boolean matches(Node node) {
        if (nodeName == null || Strings.stringsEqual(DomUtil.getNodeName(node), nodeName, true)) {
            String propertyValue = valueMatcher.getValue(node, propertyName);
            // The property must be non-empty even in multi-valued mode before any value is
            // checked.
            if (Strings.isNotEmpty(propertyValue)) {
                if (propertyValues != null) {
                    if (multiValued) {
                        // must have one of the given values for this match
                        int count = propertyValues.length;
                        for (int i = 0; i < count; ++i) {
                            if (valueMatcher.matches(node, propertyName, propertyValues[i], true)) {
                                // found a specified value
                                return true;
                            }
                        }
                    } else {
                        // check for the given values
                        int count = propertyValues.length;
                        for (int i = 0; i < count; ++i) {
                            if (Strings.stringsEqual(propertyValue, propertyValues[i], true)) {
                                // found a specified value
                                return true;
                            }
                        }
                    }
                } else {
                    // no explicit values specified, so allow all values for the given property name
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @see com.dallator.edf.format.FormatBase#removeFrom(org.w3c.dom.Node)
     */
    public void removeFrom(Node node) {
        // In multi-valued mode the configured values are handed to setAttributes instead of
        // removing the whole property.
        if (multiValued && propertyValues != null) {
            valueMatcher.setAttributes(node, propertyName, propertyValues);
        } else {
            valueMatcher.removeAttribute(node, propertyName);
        }
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o instanceof PropertyFormat) {
            PropertyFormat a = (PropertyFormat) o;
            return a.enabled == enabled
                && a.valueEnabled == valueEnabled
                && a.multiValued == multiValued
                && Strings.stringsEqualOrSame(propertyName, a.propertyName, true)
                && Strings.stringsEqualOrSame(nodeName, a.nodeName, true)
                && Strings.arraysEqual(propertyValues, a.propertyValues, true)
                && a.valueMatcher.equals(valueMatcher);
        }
        return false;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        if (hashCache == 0) {
            int hash = propertyName.toLowerCase().hashCode();
            if (propertyValues != null) {
                for (int i = 0; i < propertyValues.length; ++i) {
                    // Values are folded in order, so the same values in a different order give a
                    // different hash.
                    hash = (hash * 31) + propertyValues[i].toLowerCase().hashCode();
                }
            }
            if (nodeName != null) {
                hash = hash ^ nodeName.toLowerCase().hashCode();
            }
            if (valueMatcher != null) {
                hash = hash ^ valueMatcher.hashCode();
            }
            // Fixed constants keep this hash apart from AttributeFormat hashes built from the same
            // names.
            hash = hash ^ 0xf000f00 ^ 0xf00f000f;
            if (multiValued) {
                hash = hash ^ 0xf0f0f0;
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
        s.append("propertyName=");
        s.append(propertyName);
        s.append(",");
        s.append("propertyValues=[");
        if (propertyValues != null) {
            int count = propertyValues.length;
            if (count > 0) {
                s.append(propertyValues[0]);
                for (int i = 1; i < count; ++i) {
                    s.append(",");
                    s.append(propertyValues[i]);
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
