/*
 * A Format whose value is one of the identifiers of its descriptor's NodePropertyTuples. Value
 * text is normalised into a type code, the stored text and the active tuple. addFormat then
 * applies the active tuple to a DOM node after removing every other tuple of the descriptor, and
 * isFormatted asks the active tuple whether a node carries it. Only setValueText fires a change
 * event, and only when the state actually changes; the constructors apply their text silently.
 */
package com.dallator.edf.format;

import com.dallator.util.StringToolkit;
import com.dallator.util.SystemToolkit;

import org.w3c.dom.Node;

public class GenericFormat extends Format {


    //=========================================
    //   Instance Fields
    //=========================================

    final GenericFormatDescriptor descriptor;
    String valueText;
    /**
     * Non-null only in type 2, where it is the descriptor's tuple at the index found for the value
     * text.
     */
    NodePropertyTuple activeTuple;
    int type = 0;


    //=========================================
    //   Constructors
    //=========================================

    public GenericFormat(GenericFormatDescriptor descriptor) {
        // Yields type 1 with the text "[Default]" and no active tuple; the descriptor's
        // getEmptyFormat uses this constructor.
        this(descriptor, "[Default]");
    }

    public GenericFormat(GenericFormatDescriptor descriptor, String valueText) {
        this.descriptor = descriptor;
        applyValueText(valueText, false);
    }


    //=========================================
    //   Instance Methods
    //=========================================

    public GenericFormatDescriptor getDescriptor() {
        return descriptor;
    }

    public FormatDescriptor getFormatDescriptor() {
        return descriptor;
    }

    public String getNodeName() {
        if (activeTuple != null) {
            NameProperty nameProperty = activeTuple.getNameProperty();
            if (nameProperty != null) {
                return nameProperty.getName();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public int getType() {
        return type;
    }

    public boolean isFormatted(Node node) {
        // Without an active tuple (types 0 and 1), no node counts as formatted.
        if ((activeTuple == null) || !activeTuple.isFormatted(node)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Does nothing when there is no active tuple. The other tuples are removed first and the
     * active one is applied last, so no removal runs after it on the same node.
     */
    public void addFormat(Node node) {
        if (activeTuple != null) {
            NodePropertyTuple[] tuples = descriptor.tuples;
            for (int i = 0, size = tuples.length; i < size; i++) {
                NodePropertyTuple tuple = tuples[i];
                if (tuple != activeTuple) {
                    tuple.removeFormat(node);
                }
            } // for
            activeTuple.addFormat(node);
        }
    }

    public void setValueText(String newValueText) {
        applyValueText(newValueText, true);
    }

    // Type 0: no value text, 1: default or unknown value text, 2: value text of a known tuple.
    private void applyValueText(String newValueText, boolean fireEvent) {
        if (newValueText == null) {
            updateState(0, null, -1, fireEvent);
        } else if (newValueText.equals("[Default]") ||
                (newValueText.length() == 0)) {
            updateState(1, "[Default]", -1, fireEvent);
        } else {
            // The index maps an identifier to its position in the descriptor's sorted tuples
            // array.
            Object value = descriptor.identifierIndex.get(newValueText);
            if (value != null) {
                updateState(2, newValueText, ((Integer) value).intValue(), fireEvent);
            } else {
                updateState(1, "[Default]", -1, fireEvent);
            }
        }
    }

    private void updateState(int type, String valueText, int activeIndex, boolean fireEvent) {
        // The state counts as changed only when the type or the text differs. Applying the same
        // text again leaves the fields as they are and fires nothing.
        if ((type != this.type) ||
                !StringToolkit.objectEquals(valueText, this.valueText, false)) {
            this.type = type;
            this.valueText = valueText;
            if (activeIndex != -1) {
                activeTuple = descriptor.tuples[activeIndex];
            } else {
                activeTuple = null;
            }

            if (fireEvent) {
                fireChangeEvent(new FormatChangeEvent());
            }
        }

    }

    public String getValueText() {
        return valueText;
    }

    public boolean equals(Object that) {
        return (that == this) ||
                ((that instanceof GenericFormat) &&
                equals((GenericFormat) that));
    }

    public final boolean equals(GenericFormat that) {
        // Equality uses only the value text and the descriptor; type and active tuple are derived
        // from them by applyValueText.
        return (that == this) ||
                (SystemToolkit.objectEquals(valueText, that.valueText) &&
                SystemToolkit.objectEquals(descriptor, that.descriptor));
    }

}
