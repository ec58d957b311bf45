/*
 * Collects match parts into tuples and turns the finished tuples into one format. The add methods
 * wrap their arguments in a selector or matcher and append it to the pending parts;
 * setPropertyName or flush closes those parts into a NodePropertySet tagged with the current
 * property name. build flushes once more, then tries four inner builders in a fixed order, each of
 * which accepts only a uniform list of unnamed tuples and returns a compact format; if none fits,
 * all tuples go into a PropertyTupleSet. The inner builders read the outer tuples list directly,
 * and by default parts and tuples are cleared after each build.
 */
package com.dallator.edf.format;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import com.dallator.util.StringUtils;

public class FormatBuilder  {

    /**
     * Parts of the tuple being built; isHigherOnly creates the list on first use, and each flush
     * clears it.
     */
    ArrayList parts;
    /**
     * Finished NodePropertySet tuples in the order they were flushed; getDeletionSet creates the
     * list, and the inner builders read it directly.
     */
    ArrayList tuples;
    /**
     * Name given to the next flushed tuple; every flush resets it to null.
     */
    String propertyName;
    /**
     * Each of these builders is created by its private helper the first time build needs it and is
     * reused by later builds.
     */
    private PlainTupleBuilder plainBuilder;
    private PairTupleBuilder pairBuilder;
    private FlaggedTupleBuilder flaggedBuilder;
    private SingleTupleBuilder singleBuilder;

    public FormatBuilder() {
    }



    /**
     * Even with no pending parts this resets propertyName to null, because getAdditionSet always
     * ends in createDefaultFormat.
     */
    public void flush() {
        getAdditionSet();
    }

    public void setPropertyName(String propertyName) {
        // finishs all formats that are added to the builder
        flush();
        // Assigned after the flush, because the flush resets propertyName; the new name therefore
        // tags the parts added next, not the ones just flushed.
        this.propertyName = propertyName;
    }

    public void fromValue(String nodeName) {
        addPart(new QualifiedNodeSelector(nodeName));
    }


    public void addSimpleWithFlag(String nodeName, boolean ignoreCase) {
        addPart(new QualifiedNodeSelector(nodeName, ignoreCase));
    }

    public void addNamedPair(String propertyName, String propertyValue) {
        addPart(new AttributeMatcher(propertyName, propertyValue));
    }

    public void addPairWithFlags(String propertyName, String propertyValue, boolean ignoreValueCase, boolean tokenize) {
        addPart(new AttributeMatcher(propertyName, propertyValue, ignoreValueCase, tokenize));
    }

    public void addPair(String propertyName, String propertyValue) {
        addPart(new CssPropertyMatcher(propertyName, propertyValue));
    }

    public void addPairWithFlag(String propertyName, String propertyValue, boolean ignoreValueCase) {
        addPart(new CssPropertyMatcher(propertyName, propertyValue, ignoreValueCase));
    }

    public void addNamedPairWithFlags(String propertyName, String propertyValue, boolean ignoreValueCase, boolean tokenize) {
        addPart(new CssPropertyMatcher(propertyName, propertyValue, ignoreValueCase, tokenize));
    }

    public void addSingle(String className) {
        addPart(new ClassNameProperty(className));
    }

    public void addSingleWithFlag(String className, boolean isCaseSensitive) {
        addPart(new ClassNameProperty(className, isCaseSensitive));
    }

    /**
     * Null parts are ignored; the others keep call order, which is the order they reach the
     * NodePropertySet.
     */
    public void addPart(NodeProperty part) {
        if (part != null) {
            isHigherOnly().add(part);
        }
    }

    /**
     * Returns the number of pending parts, or 0 when the parts list was never created.
     */
    public int createNullFormat() {
        return parts != null ? parts.size() : 0;
    }

    /**
     * Reads a pending part by position; when the list exists, an index outside its range throws
     * IndexOutOfBoundsException.
     */
    public NodeProperty getPart(int index) {
        return parts != null ? (NodeProperty)parts.get(index) : null;
    }

    /**
     * Drops the pending parts and the property name but keeps the list object for reuse.
     */
    public final void createDefaultFormat() {
        propertyName = null;
        if (parts != null) {
            parts.clear();
        }
    }

    /**
     * Turns the pending parts into one tuple: a single part uses the single-part constructor, two
     * or more are copied into an array in order, and zero parts add nothing.
     */
    private final void getAdditionSet() {
        try {
            if (parts != null) {
                int inputCount = parts.size();
                if (inputCount == 1) {
                    getDeletionSet().add(new NodePropertySet(propertyName, (NodeProperty)parts.get(0)));
                } else if (inputCount > 1) {
                    NodeProperty[] selectors = new NodeProperty[inputCount];
                    for (int i = 0; i < inputCount; i++) {
                        selectors[i] = (NodeProperty)parts.get(i);
                    }
                    getDeletionSet().add(new NodePropertySet(propertyName, selectors));
                }
            }
        } finally {
            // Placed in finally, so the parts and name are cleared even if building the tuple
            // throws.
            createDefaultFormat();
        }
    }

    public FormatBase build() {
        return buildAndReset(true);
    }

    public FormatBase buildAndReset(boolean resetOnModify) {
        try {
            // Pending parts are flushed first, so a caller does not need to call flush before
            // building.
            getAdditionSet();
            // An empty result still passes through the finally block, so the reset also happens
            // when no format is built.
            if (tuples == null) {
                return null;
            }
            int tupleCount = tuples.size();
            if (tupleCount <= 0) {
                return null;
            }

            // identify simple formats

            // plain node name
            hasBothFlags();
            FormatBase result = plainBuilder.collect();
            if (result != null) {
                return result;
            }

            // node name and single attribute
            getFlags();
            result = pairBuilder.collect();
            if (result != null) {
                return result;
            }

            // node name and single css
            isFlagOnly();
            result=flaggedBuilder.collect();
            if (result != null) {
                return result;
            }

            // class selector
            isFlagSet();
            result =singleBuilder.collect();
            if (result != null) {
                return result;
            }

            // Fallback for mixed tuples: the list is copied into an array in flush order, and
            // PropertyTupleSet sorts its own copy.
            NodePropertySet[] tupleArray = new NodePropertySet[tupleCount];
            for (int i = 0; i < tupleCount; i++) {
                tupleArray[i] = (NodePropertySet)tuples.get(i);
            }

            return new PropertyTupleSet(tupleArray);
        } finally {
            // With resetOnModify false the tuples stay, so a later build sees them again together
            // with any tuples added since.
            if (resetOnModify) {
                hasHigherFlags();
            }
        }
    }

    /**
     * Clears the pending parts, the property name and every finished tuple.
     */
    public final void hasHigherFlags() {
        createDefaultFormat();
        if (tuples != null) {
            tuples.clear();
        }
    }

    private final ArrayList getDeletionSet() {
        return tuples != null ? tuples : (tuples=new ArrayList());
    }

    private final ArrayList isHigherOnly() {
        return parts != null ? parts : (parts=new ArrayList());
    }

    /**
     * Creates plainBuilder on first need; the three helpers below do the same for the other
     * builders.
     */
    private final void hasBothFlags() {
        if (plainBuilder == null) {
            plainBuilder = new PlainTupleBuilder();
        }
    }

    private final void getFlags() {
        if (pairBuilder == null) {
            pairBuilder = new PairTupleBuilder();
        }
    }

    private final void isFlagOnly() {
        if (flaggedBuilder == null) {
            flaggedBuilder = new FlaggedTupleBuilder();
        }
    }

    private final void isFlagSet() {
        if (singleBuilder == null) {
            singleBuilder = new SingleTupleBuilder();
        }
    }

    /**
     * Gives null when the tuple has no name selector, so builders compare null node names like any
     * other value.
     */
    final static String stringOf(QualifiedNodeSelector nodeName) {
        return nodeName != null ? nodeName.getNodeName() : null;
    }


    /**
     * Shared base of the four builders. It keeps a set of distinct non-empty names gathered from
     * the tuples, and collect runs build between two clears, so names from one build never carry
     * over to the next.
     */
    abstract static class NameSetBuilder {

        private HashSet names;

        /**
         * Null and empty strings, as StringUtils.isNotEmpty judges them, are skipped, and a
         * repeated name leaves the set unchanged.
         */
        public final void addName(String newValue) {
            if (StringUtils.isNotEmpty(newValue)) {
                if (names == null) {
                    names = new HashSet();
                }
                names.add(newValue);
            }
        }

        public final int nameCount() {
            return names != null ? names.size() : 0;
        }

        /**
         * Returns null when no names are held; the array order follows HashSet iteration, not the
         * order in which names were added.
         */
        public final String[] namesArray() {
            if (names != null) {
                int thisCount = names.size();
                if (thisCount > 0) {
                    String[] result = new String[thisCount];
                    int count = 0;
                    Iterator i = names.iterator();
                    while (i.hasNext()) {
                        result[count++] = (String)i.next();
                    }
                    return result;
                }
            }
            return null;
        }

        /**
         * Tells whether the last addName grew the set by exactly one, given the count saved before
         * it. Example: with {"a"} the caller saves 1, and adding "b" gives 2 = 1 + 1, so true;
         * adding "a" again leaves 1, so false and the builder gives up. A saved count of 0 instead
         * requires the set to still be empty.
         */
        public final boolean isSizeConsistent(int limit) {
            if (limit == 0) {
               if (nameCount() == 0) {
                   return true;
               }
            } else if (nameCount() == limit + 1) {
               return true;
            }
            return false;
        }

        public void clearNames() {
            if (names != null) {
                names.clear();
            }
        }

        public final FormatBase collect() {
            clearNames();
            try {
                return build();

            } finally {
                clearNames();
            }
        }

        public abstract FormatBase build();
    }

    /**
     * Accepts only tuples with no property name and no properties whose name selector has
     * isIgnoreCase true and whose node names are all distinct; the names become a NodeNameMatcher.
     */
    final class PlainTupleBuilder extends NameSetBuilder {


        @Override
        public FormatBase build() {

            int tupleCount = tuples.size();
            for (int i = 0; i < tupleCount; i++) {
                NodePropertySet thisTuple = (NodePropertySet)tuples.get(i);
                if ((thisTuple.getName() != null) || (thisTuple.getPropertyCount() != 0)) {
                    return null;
                }
                QualifiedNodeSelector thisSelector = thisTuple.getNameProperty();
                if (thisSelector.isIgnoreCase()) {
                    // The first name is added without a size check; every later name must be new
                    // to the set.
                    if (i == 0) {
                        addName(thisSelector.getNodeName());
                    } else {
                        int nameCount = nameCount();
                        addName(thisSelector.getNodeName());
                        if (!isSizeConsistent(nameCount)) {
                            return null;
                        }
                    }
                } else {
                    return null;
                }
            }

            // namesArray returns null here when every node name was empty.
            return new NodeNameMatcher(namesArray());
        }
    }


    /**
     * Accepts unnamed tuples that each hold one property passing isTypeEight, used as a
     * ClassNameProperty with isCaseSensitive true, all with the first tuple's node name; the
     * distinct class names become a ClassSelector.
     */
    final class SingleTupleBuilder extends NameSetBuilder {



        @Override
        public FormatBase build() {
            int tupleCount = tuples.size();
            String nodeName = null;

            for (int i = 0; i < tupleCount; i++) {
                NodePropertySet thisTuple = (NodePropertySet)tuples.get(i);
                if ((thisTuple.getName() != null) || (thisTuple.getPropertyCount() != 1)) {
                    return null;
                }

                NodeProperty thisSelector = thisTuple.getProperty(0);
                if (!thisSelector.isTypeEight()) {
                    return null;
                }
                ClassNameProperty classSelector = (ClassNameProperty)thisSelector;
                if (!classSelector.isCaseSensitive()) {
                    return null;
                }

                // The node name is null when the tuple has no name selector.
                String candidateNodeName = stringOf(thisTuple.getNameProperty());

                if (i == 0) {
                    nodeName = candidateNodeName;
                    String thisClassName = classSelector.getClassName();
                    addName(thisClassName);
                } else {
                    // A node name that differs from the first tuple's, by stringsEqualOrSame,
                    // rejects the whole list.
                    if (StringUtils.stringsEqualOrSame(nodeName, candidateNodeName, true)) {
                        int nameCount = nameCount();
                        addName(classSelector.getClassName());
                        if (!isSizeConsistent(nameCount)) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }

            return new ClassSelector(nodeName, namesArray());
        }
    }

    /**
     * Accepts unnamed single-property tuples holding an AttributeMatcher that is namespace aware
     * and case insensitive, with one node name and one attribute name throughout; the distinct
     * attribute values become an AttributeFormat.
     */
    final class PairTupleBuilder extends NameSetBuilder {

        @Override
        public FormatBase build() {
            int tupleCount = tuples.size();
            String attributeName = null;
            String nodeName = null;

            for (int i = 0; i < tupleCount; i++) {
                NodePropertySet thisTuple = (NodePropertySet)tuples.get(i);
                if ((thisTuple.getName() != null) || (thisTuple.getPropertyCount() != 1)) {
                    return null;
                }

                NodeProperty thisSelector = thisTuple.getProperty(0);
                if (!thisSelector.isValidType()) {
                    return null;
                }
                AttributeMatcher pairSelector = (AttributeMatcher)thisSelector;
                if (!pairSelector.isNamespaceAware()) {
                    return null;
                }
                if (!pairSelector.isCaseInsensitive()) {
                    return null;
                }

                String candidateNodeName = stringOf(thisTuple.getNameProperty());

                if (i == 0) {
                    nodeName = candidateNodeName;
                    // The first tuple fixes the node name and the attribute name, and later tuples
                    // are compared against both.
                    attributeName = pairSelector.getAttributeName();
                    addName(pairSelector.getAttributeValue());
                } else {
                    if (StringUtils.stringsEqualOrSame(nodeName, candidateNodeName, true)
                        && StringUtils.stringsEqualOrSame(attributeName, pairSelector.getAttributeName(), true))
                    {
                        int nameCount = nameCount();
                        addName(pairSelector.getAttributeValue());
                        if (!isSizeConsistent(nameCount)) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }

            return new AttributeFormat(nodeName, attributeName, namesArray());
        }
    }


    /**
     * Accepts unnamed single-property tuples holding a CssPropertyMatcher with isIgnoreValueCase
     * true that share node name, property name and isTokenize value; the distinct property values
     * become a PropertyFormat.
     */
    final class FlaggedTupleBuilder extends NameSetBuilder {

        @Override
        public FormatBase build() {
            int tupleCount = tuples.size();
            boolean ignoreCase = false;
            String cssStyle = null;
            String nodeName = null;

            // simple non-composite Css Tuples
            for (int i = 0; i < tupleCount; i++) {
                NodePropertySet thisTuple = (NodePropertySet)tuples.get(i);
                if ((thisTuple.getName() != null) || (thisTuple.getPropertyCount() != 1)) {
                    return null;
                }

                NodeProperty thisSelector = thisTuple.getProperty(0);
                if (!thisSelector.isTypeFour()) {
                    return null;
                }
                CssPropertyMatcher cssSelector = (CssPropertyMatcher)thisSelector;
                if (!cssSelector.isIgnoreValueCase()) {
                    return null;
                }

                String candidateNodeName = stringOf(thisTuple.getNameProperty());

                if (i == 0) {
                    nodeName = candidateNodeName;
                    cssStyle = cssSelector.getPropertyName();
                    // ignoreCase holds the first tuple's isTokenize value; every later tuple must
                    // have the same value, and it is passed as PropertyFormat's last argument.
                    ignoreCase = cssSelector.isTokenize();
                    addName(cssSelector.getPropertyValue());
                } else {
                    if (StringUtils.stringsEqualOrSame(nodeName, candidateNodeName, true)
                        && StringUtils.stringsEqualOrSame(cssStyle, cssSelector.getPropertyName(), true)
                        && (ignoreCase == cssSelector.isTokenize()))
                    {
                        int nameCount = nameCount();
                        addName(cssSelector.getPropertyValue());
                        if (!isSizeConsistent(nameCount)) {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            }

            return new PropertyFormat(nodeName, cssStyle, namesArray(), ignoreCase);
        }
    }




}
