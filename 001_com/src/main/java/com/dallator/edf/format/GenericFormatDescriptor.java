/*
 * Describes a generic format by a non-empty array of NodePropertyTuples. The constructor validates
 * the array and sorts a copy by descending property count. It then indexes each identifier to its
 * sorted position and ORs the tuples' property types into one mask; GenericFormat reads the sorted
 * array and the index directly. Reading a node returns a format for the first matching tuple in
 * sorted order. Text lookups create GenericFormats and fall back to the empty format for unknown
 * text.
 */
package com.dallator.edf.format;

import com.dallator.util.SystemToolkit;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

public class GenericFormatDescriptor extends FormatDescriptor {


    //=========================================
    //   Class Fields
    //=========================================

    private static final Comparator comparator = new TupleComparator();


    //=========================================
    //   Instance Fields
    //=========================================

    final NodePropertyTuple[] tuples;
    /**
     * If two tuples share an identifier, the later one in sorted order overwrites the earlier
     * entry.
     */
    final HashMap identifierIndex;
    final int nodePropertyTypes;


    //=========================================
    //   Constructors
    //=========================================

    public GenericFormatDescriptor(NodePropertyTuple[] propertyTuples) {
        // Order matters here: the array is checked before sorting, and the index is built from the
        // sorted array so that its positions match tuples.
        validateTuples(propertyTuples, "propertyTuples");
        tuples = sortTuples(propertyTuples);
        identifierIndex = createIdentifierIndex();
        nodePropertyTypes = computeNodePropertyTypes();
    }


    //=========================================
    //   Instance Methods
    //=========================================

    public GenericFormat getGenericFormat(String valueText) {
        GenericFormat format;

        // Unknown text yields the empty format (type 1, "[Default]"), not null.
        if (identifierIndex.containsKey(valueText)) {
            format = new GenericFormat(this, valueText);
        } else {
            format = (GenericFormat) getEmptyFormat();
        }

        return format;
    }

    public int getNodePropertyTypes() {
        return nodePropertyTypes;
    }

    public Format getEmptyFormat() {
        return new GenericFormat(this);
    }

    public Format getUndefinedFormat() {
        // Null text gives a type 0 format with no value text.
        return new GenericFormat(this, null);
    }

    /**
     * Tuples are tried in descending property count. When a 2-property tuple and a 1-property
     * tuple both match a node, the 2-property tuple's identifier becomes the value. Returns null
     * when none match, unlike the text lookups.
     */
    public Format getFormat(Node node) {
        int tupleCount = tuples.length;
        for (int i = 0; i < tupleCount; i++) {
            NodePropertyTuple tuple = tuples[i];
            if (tuple.isFormatted(node)) {
                return new GenericFormat(this, tuple.getIdentifier());
            }
        }
        return null;
    }

    public Format getFormat(String valueText) {
        return getGenericFormat(valueText);
    }

    /**
     * Runs the same scan as getFormat but only answers whether any tuple matches.
     */
    public boolean isSameFormat(Node node) {
        int tupleCount = tuples.length;
        for (int i = 0; i < tupleCount; i++) {
            NodePropertyTuple tuple = tuples[i];
            if (tuple.isFormatted(node)) {
                return true;
            }
        }
        return false;
    }

    public void removeFormat(Node node) {
        int tupleCount = tuples.length;
        for (int i = 0; i < tupleCount; i++) {
            NodePropertyTuple tuple = tuples[i];
            tuple.removeFormat(node);
        }
    }

    private void validateTuples(NodePropertyTuple[] tuples, String fieldName) {
        if (tuples == null) {
            throw new RuntimeException(fieldName + " may not be null");
        }

        int size = tuples.length;
        if (size == 0) {
            throw new RuntimeException(fieldName + " may not be empty");
        }

        for (int i = 0; i < size; i++) {
            if (tuples[i] == null) {
                throw new RuntimeException(fieldName + " may not have null entries");
            }
        }
    }

    private NodePropertyTuple[] sortTuples(NodePropertyTuple[] tuples) {
        // Sorting a clone leaves the caller's array order untouched; the tuple objects themselves
        // are shared.
        NodePropertyTuple[] copy = tuples.clone();
        Arrays.sort(copy, comparator);
        return copy;
    }

    private HashMap createIdentifierIndex() {
        int tupleCount = tuples.length;

        // Example: 4 tuples request capacity ceil(5.0) = 5. HashMap rounds that up to 8, whose
        // threshold at load factor 0.75 is 6, so the 4 entries fit without a resize.
        HashMap index = new HashMap((int) Math.ceil(tupleCount * 1.25f), 0.75f);
        for (int i = 0; i < tupleCount; i++) {
            NodePropertyTuple tuple = tuples[i];
            index.put(tuple.getIdentifier(), new Integer(i));
        }

        return index;
    }

    private int computeNodePropertyTypes() {
        int mask = 0;
        int tupleCount = tuples.length;
        for (int i = 0; i < tupleCount; i++) {
            NodePropertyTuple tuple = tuples[i];
            mask = mask | tuple.getNodePropertyTypes();
        }
        return mask;
    }

    public boolean equals(Object that) {
        return (that == this) ||
                ((that instanceof GenericFormatDescriptor) &&
                SystemToolkit.arrayEquals(tuples, ((GenericFormatDescriptor) that).tuples));
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(SystemToolkit.getSimpleClassName(getClass()));
        buffer.append("[");
        int tupleCount = tuples.length;
        // The constructor rejects empty arrays, so tuples[0] exists.
        buffer.append(tuples[0]);
        for (int i = 1; i < tupleCount; i++) {
            buffer.append(", ");
            buffer.append(tuples[i]);
        }
        buffer.append("]");
        return buffer.toString();
    }


    //=========================================
    //   Subclasses
    //=========================================

    // Sorts tuples by descending property count.
    static final class TupleComparator implements Comparator {

        public int compare(Object thisObj, Object thatObj) {
            NodePropertyTuple thisTuple = (NodePropertyTuple) thisObj;
            NodePropertyTuple thatTuple = (NodePropertyTuple) thatObj;
            // Example: counts of 3 and 1 give compare = 1 - 3 = -2, so the 3-property tuple sorts
            // first.
            return thatTuple.getPropertyCount() - thisTuple.getPropertyCount();
        }

    }

}
