/*
 * Combines several NodePropertySet tuples into one format whose values are tuple names. The
 * constructor validates the array, keeps a copy sorted most specific first, indexes the tuple
 * names and ORs the tuple flags; none of these fields change afterwards. fromNode returns a
 * selector for the first matching tuple in sorted order, lookup and fromValue turn a name into a
 * selector, and matches and removeFrom test or strip a node against the tuples.
 */
package com.dallator.edf.format;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Node;

import com.dallator.util.GeneralUtils;

public class PropertyTupleSet extends FormatBase {

    /**
     * Orders tuples by descending getPropertyCountWithName.
     */
    private final static Comparator depthOrder = new TupleDepthComparator();

    final NodePropertySet[] tuples;

    /**
     * Maps each tuple name to its position in the sorted array; when names repeat, the later
     * position overwrites the earlier one.
     */
    final HashMap indexByName;

    final int flags;

    private int hash;

    public PropertyTupleSet(NodePropertySet[] propertyTuples) {
        // Validation runs first, so a null, empty or null-containing array fails with a named
        // message before the copy and index are built.
        validateTuples(propertyTuples, "propertyTuples");
        tuples = copySorted(propertyTuples);
        indexByName = buildIndex();
        flags = computeFlags();
    }

    /**
     * A null name gives a selector with a null name, a known name gives a selector for that name,
     * and any other name gives the default selector.
     */
    public NamedStyleSelector lookup(String name) {
        if (name == null) {
            return (NamedStyleSelector)createNullFormat();
        }
        if (indexByName.containsKey(name)) {
            return new NamedStyleSelector(this, name);
        } else {
            return (NamedStyleSelector)createDefaultFormat();
        }
    }

    @Override
    public int getFlags() {
        return flags;
    }

    @Override
    public FormatValue createDefaultFormat() {
        return new NamedStyleSelector(this);
    }

    @Override
    public FormatValue createNullFormat() {
        return new NamedStyleSelector(this, null);
    }

    @Override
    public FormatValue fromNode(Node node) {
        int arrayLength = tuples.length;
        for (int i = 0; i < arrayLength; i++) {
            // Tuples are in most-specific-first order, so the most specific matching tuple decides
            // the returned name.
            if (tuples[i].matchesNode(node)) {
                return new NamedStyleSelector(this, tuples[i].getName());
            }
        }

        // With no matching tuple the result is null, not the default selector.
        return null;
    }

    @Override
    public FormatValue fromValue(String value) {
        return lookup(value);
    }

    @Override
    public boolean matches(Node node) {
        int arrayLength = tuples.length;
        for (int i = 0; i < arrayLength; i++) {
            if (tuples[i].matchesNode(node)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void removeFrom(Node node) {
        int arrayLength = tuples.length;
        for (int i = 0; i < arrayLength; i++) {
            // Every tuple is asked to remove itself from the node, not only the ones that match
            // it.
            tuples[i].removeNode(node);
        }
    }

    /***************************  PRIVATE  *******************************/

    private void validateTuples(NodePropertySet[] propertyTuples, String name) {
        if (propertyTuples == null) {
            throw new RuntimeException(name + " may not be null");
        }

        int length = propertyTuples.length;
        if (length == 0) {
            throw new RuntimeException(name + " may not be empty");
        }

        for (int i = 0; i < length; i++) {
            if (propertyTuples[i] == null) {
                throw new RuntimeException(name + " may not have null entries");
            }
        }

    }

    /**
     * Arrays.sort on objects is stable, so tuples with the same depth keep their input order.
     */
    private NodePropertySet[] copySorted(NodePropertySet[] propertyTuples) {
        // make a copy to avoid aliasing problems
        NodePropertySet[] tuplesCopy = (NodePropertySet[])propertyTuples.clone();
        // sort by most specific first
        Arrays.sort(tuplesCopy, depthOrder);
        return tuplesCopy;
    }

    private HashMap buildIndex() {
        int length = tuples.length;
        // Capacity is ceil(length * 1.25) at load factor 0.75; for 4 tuples that gives 5.
        HashMap result = new HashMap((int)Math.ceil(length * 1.25F), 0.75F);
        for (int i = 0; i < length; i++) {
            result.put(tuples[i].getName(), new Integer(i));
        }
        return result;
    }

    private int computeFlags() {
        int length = tuples.length;
        int result = 0;
        for (int i = 0; i < length; i++) {
            // Example: tuple flags 1 and 4 combine to 5.
            result |= tuples[i].getFlags();
        }
        return result;
    }

    // ***********************  intrinsics ************************************

    public NodePropertySet[] getTuples() {
         // Returns the sorted internal array itself, most specific tuple first.
         return tuples;
    }

    @Override
    public boolean equals(Object other) {
        // Arrays are compared in sorted order, so two sets built from the same tuples in different
        // input order can still be equal.
        return (other == this) ||
            ((other instanceof PropertyTupleSet) &&
             GeneralUtils.arraysEqual(tuples, ((PropertyTupleSet)other).tuples));
    }

    @Override
    public int hashCode() {
        int result = hash;
        if (result == 0) {

            result = 0;
            for (int i = 0; i < tuples.length; i++) {
                // Hashes the sorted array with a multiplier of 31, so the value depends on tuple
                // order.
                result = (result * 31) + tuples[i].hashCode();
            }
            // the result of zero corresponds to uninitialized hash code value
            // therefore it is replaced by 1.
            if (result==0) result = 1;

            hash = result;
        }
        return result;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();
        sb.append(GeneralUtils.getClassSimpleName(getClass()));
        sb.append("[");

        int length = tuples.length;
        // The constructor rejects empty arrays, so a first tuple always exists.
        sb.append(tuples[0]);
        for (int i = 1; i < length; i++) {
            sb.append(", ");
            sb.append(tuples[i]);
        }

        sb.append("]");

        return sb.toString();
    }

     // ************************************* inner classes *****************

     static final class TupleDepthComparator implements Comparator {

         @Override
         public int compare(Object a, Object b) {
             // Descending order: if a has a count of 1 and b has a count of 3, the result is 3 - 1
             // = 2, so a sorts after b.
             return ((NodePropertySet)b).getPropertyCountWithName() -
                 ((NodePropertySet)a).getPropertyCountWithName();
         }
     }


}
