/*
 * Holds one chosen value for an attribute-based format and applies it to DOM nodes. The
 * AttributeFormat supplies the attribute name, an optional node name, an optional list of values
 * and a negated flag. applyFormat maps an input string onto one of three states through setState,
 * which fires an event only on a change and only when reached through setValueText. matches and
 * removeFrom act only in the explicit state.
 */
package com.dallator.edf.format;

import org.w3c.dom.Node;

import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomUtil;

public class NamedFormat extends FormatValue {

    final AttributeFormat definition;

    String name;

    // 0: no value, 1: default value, 2: explicit value
    int state = 0;

    /**
     * Lazily computed hash, where 0 means not yet computed; setState resets it whenever state or
     * name changes.
     */
    private int cachedHash;

    /**
     * Starts in state 1, since "[Default]" maps to the default state.
     */
    public NamedFormat(String attributeName) {
        this(attributeName, "[Default]");
    }

    public NamedFormat(String attributeName, String initialValue) {
        this(new AttributeFormat(attributeName), initialValue);
    }

    public NamedFormat(String attributeName, String initialValue, String nodeName) {
        this(new AttributeFormat(nodeName, attributeName), initialValue);
    }

    public NamedFormat(AttributeFormat definition) {
        this(definition, "[Default]");
    }

    public NamedFormat(AttributeFormat definition, String initialValue) {
        this.definition = definition;
        // The initial value is applied without firing events.
        applyFormat(initialValue, false);
    }

    @Override
    public FormatBase getBaseFormat() {
        return definition;
    }

    public AttributeFormat getDefinition() {
        return definition;
    }

    public String getPropertyName() {
        return definition.attributeName;
    }
    
    @Override
    public String getName() {
        return definition.nodeName;
    }

    @Override
    public int getType() {
        return state;
    }

    @Override
    public boolean matches(Node node) {
        // Only state 2 can match: the node name, when the definition has one, must agree, and the
        // node's attribute value must equal name ignoring case.
        if (state == 2) {
            if (definition.nodeName != null) {
                if (!StringUtils.stringsEqual(DomUtil.getNodeName(node),
                        definition.nodeName, true)) {
                    return false;
                }
            }
            String thisValue = DomUtil.getAttributeValue(node,
                definition.attributeName, null,
                true);
            return (thisValue != null) &&
                thisValue.equalsIgnoreCase(name);
        } else {
            return false;
        }
    }

    @Override
    public void removeFrom(Node pivotNode) {
        // Only an explicit value is removed from the node; states 0 and 1 leave it untouched.
        if (state == 2) {
            DomUtil.removeAttributeValue(pivotNode,
                definition.attributeName, name,
                true);
        }
    }

    @Override
    public void setValueText(String newValue) {
        applyFormat(newValue, true);
    }

    /**
     * Null gives state 0 and the literal "[Default]" gives state 1. Any other text is looked up in
     * definition.attributeValues. Example with values {"bold","italic"}: if not negated, "bold"
     * gives state 2 named "bold" and "x" gives state 1; if negated, "bold" gives state 1 and "x"
     * gives state 2 named "x". With no value list every such input becomes state 2.
     */
    private void applyFormat(String inputValue, boolean fireEvents) {
        if (inputValue == null) {
            setState(0, null, fireEvents);
        } else if (inputValue.equals("[Default]")) {
            setState(1, "[Default]", fireEvents);
        } else {
            String[] attributeValues = definition.attributeValues;
            if (attributeValues != null) {
                int optionCount = attributeValues.length;
                for (int i = 0; i < optionCount; i++) {
                    if (StringUtils.stringsEqual(inputValue, attributeValues[i], true)) {
                        if (definition.negated) {
                            setState(1, "[Default]", fireEvents);
                        } else {
                            setState(2, inputValue, fireEvents);
                        }
                        return;
                    }
                }
                if (definition.negated) {
                    setState(2, inputValue, fireEvents);
                } else {
                    setState(1, "[Default]", fireEvents);
                }
            } else {
                // open vocabulary
                setState(2, inputValue, fireEvents);
            }
        }
    }

    /**
     * Fields change only when state or name differ, by stringsEqualOrSame; then cachedHash is
     * cleared and, with fireEvents, a new EmptyEvent is sent.
     */
    private void setState(int newState, String newName, boolean fireEvents) {
        if ((newState != state) || !StringUtils.stringsEqualOrSame(newName, name,
                true)) {
            state = newState;
            name = newName;
            cachedHash = 0;
            if (fireEvents) {
                notifyListeners(new EmptyEvent());
            }
        }
    }

    @Override
    public String getValueText() {
        return name;
    }
    
    public String getName2() {
        return name;
    }

    @Override
    public String getAddedDescription() {
        if (isValid()) {
            return "Added Format \"" + definition.attributeName + ": " + name + "\"";
        } else if (isEmpty()) {
            return "Removed Format \"" + definition.attributeName + "\"";
        } else {
            return super.getAddedDescription();
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (other instanceof NamedFormat) {
            NamedFormat namedStyle = (NamedFormat)other;
            return (StringUtils.stringsEqualOrSame(name, namedStyle.name, true) &&
                GeneralUtils.isEqual(definition, namedStyle.definition));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = cachedHash;
        if (result == 0) {
            // The name is lowercased before hashing and then XORed with the definition's hash.
            result = (name != null ? name.toLowerCase().hashCode() : 0) ^ definition.hashCode();
            if (result == 0) {
                result = 1; // avoid 0, which corresponds to uninitialized value
            }
            cachedHash = result;
        }
        return result;
    }
}
