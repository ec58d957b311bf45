package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Collects siblings at a boundary depending on configuration settings.
 * A conditional return type can be used to switch which data is returned.
 * The collector can finally return elements, element nodes, format objects
 * or text values. Depending on the return type specific configuration
 * options might be needed to help resolve ambiguous conditions.
 * The collector can be configured with different BlockLevelConfig's,
 * ElementHandler's, FormatSet's, etc.
 *
 * @see #setAncestorConfig
 * @see #setElementConfig
 * @see #setElementFormatSet
 * @see #setReturnType
 */
public class ElementSiblingCollector
    extends AbstractCollector {

    // return types
    public static final int RETURN_TYPE_ELEMENT = 0;
    /**
     * Only RETURN_TYPE_ELEMENT and RETURN_TYPE_ELEMENT_AS_NODE produce results without an element
     * format set; FORMAT and STRING need one.
     */
    public static final int RETURN_TYPE_ELEMENT_AS_NODE = 1;
    public static final int RETURN_TYPE_FORMAT = 2;
    public static final int RETURN_TYPE_STRING = 3;

    // configuring parameters
    BlockLevelConfig ancestorConfig = BlockLevelConfig.EDIT_ROOTS_EXCEPT_CAPTIONS;
    BlockLevelConfig elementConfig = BlockLevelConfig.ALL;
    ElementHandlerList elementFilters;
    FormatSet elementFormatSet;
    int returnType = RETURN_TYPE_ELEMENT;

    // internal vars
    BlockLevelIterator blockLevelIterator;
    /**
     * Created lazily by initHandler and then reused by every later collect and findFirst call.
     */
    private ElementHandler elementHandler;

    // temporary results and states
    Collection results;
    /**
     * While true, addResult returns true after the first hit, which is what lets findFirst end the
     * iteration early.
     */
    boolean stopAfterFirst;

    /**
     * Constructs an empty uninitialized collector.
     *
     * @see #setEditorKit
     */
    public ElementSiblingCollector() {
    }

    /**
     * Constructs a collector with the given editor kit.
     */
    public ElementSiblingCollector(XMLEditorKit editorKit) {
        setEditorKit(editorKit);
    }

    /**
     * Copy-constructor.
     *
     * @see #clone
     */
    public ElementSiblingCollector(ElementSiblingCollector src) {
        // The filters are copied one at a time into a new list, so later adding or removing
        // filters on either collector does not affect the other.
        setEditorKit(src.getEditorKit());
        setBackwards(src.getBackwards());

        setAncestorConfig(src.getAncestorConfig());
        setElementConfig(src.getElementConfig());
        int filterCount = src.getElementFilterCount();
        for (int i = 0; i < filterCount; i++) {
            addElementFilter(src.getElementFilter(i));
        }
        setElementFormatSet(src.getElementFormatSet());
        setReturnType(src.getReturnType());
    }

    /**
     * Caches the kit's block level iterator; without a kit it is null, and collect or findFirst
     * would then fail.
     */
    protected void setEditorKitImpl(XMLEditorKit editorKit) {
        super.setEditorKitImpl(editorKit);
        if (editorKit != null) {
            blockLevelIterator = editorKit.getBlockLevelIterator();
        } else {
            blockLevelIterator = null;
        }
    }

    /**
     * Sets the configuration to use when finding the parent
     * ancestor to obtain the sibling iterator from.
     *
     * @see #getAncestorConfig
     */
    public void setAncestorConfig(BlockLevelConfig config) {
        ancestorConfig = config;
    }

    /**
     * Returns the configuration to use when finding the parent
     * ancestor to obtain the sibling iterator from.
     *
     * @see #setAncestorConfig
     */
    public BlockLevelConfig getAncestorConfig() {
        return ancestorConfig;
    }

    /**
     * Sets the configuration to use when iterating over all siblings.
     *
     * @see #getElementConfig
     */
    public void setElementConfig(BlockLevelConfig config) {
        elementConfig = config;
    }

    /**
     * Returns the configuration to use when iterating over all siblings.
     *
     * @see #setElementConfig
     * @see #getElementFilterCount
     */
    public BlockLevelConfig getElementConfig() {
        return elementConfig;
    }

    /**
     * Adds an element filter which can be used to work around ambiguous
     * situations.
     *
     * @see #removeElementFilter
     * @see #getElementFilterCount
     * @see #getElementFilter
     */
    public boolean addElementFilter(ElementHandler elementFilter) {
        if (elementFilter != null) {
            if (elementFilters == null) {
                elementFilters = new ElementHandlerList();
            }
            return elementFilters.add(elementFilter);
        } else {
            return false;
        }
    }

    /**
     * Removes an element filter so it can be used to work around ambiguous
     * situations.
     *
     * @see #addElementFilter
     */
    public boolean removeElementFilter(ElementHandler elementFilter) {
        if (elementFilters != null) {
            return elementFilters.remove(elementFilter);
        } else {
            return false;
        }
    }

    /**
     * Removes all element filters so they don't have any effect on this
     * collector.
     *
     * @see #addElementFilter
     */
    public boolean removeAllElementFilters() {
        if (elementFilters != null) {
            return elementFilters.removeAll();
        } else {
            return false;
        }
    }

    /**
     * Returns the number of currently registered element filters.
     */
    public int getElementFilterCount() {
        if (elementFilters != null) {
            return elementFilters.getSize();
        } else {
            return 0;
        }
    }

    /**
     * Returns the specified element filter in the current list of
     * registered element filters.
     */
    public ElementHandler getElementFilter(int index) {
        if (elementFilters != null) {
            return elementFilters.get(index);
        } else {
            return null;
        }
    }

    /**
     * Sets the new element format set to use when checking each visited
     * element. If this is non-null then several return values will
     * be possible which expect a format to return.
     *
     * @see #getElementFormatSet
     * @see #setReturnType
     */
    public void setElementFormatSet(FormatSet fmtSet) {
        elementFormatSet = fmtSet;
    }

    /**
     * Returns the currently set element format set.
     */
    public FormatSet getElementFormatSet() {
        return elementFormatSet;
    }

    /**
     * Sets the new return type. Note that only certain return types will
     * work without an element format set.
     */
    public void setReturnType(int returnType) {
        this.returnType = returnType;
    }

    /**
     * Returns the return type.
     *
     * @see #setReturnType
     */
    public int getReturnType() {
        return returnType;
    }

    /**
     * Collects the next siblings starting at the given range.
     * The resulting collection will be filled with the results and is also
     * returned.
     */
    public Collection collect(Range range,
                              Collection collection,
                              boolean clearCollection) {
        // Clearing only happens on request; otherwise new results are appended to whatever the
        // collection already holds.
        if (clearCollection && (collection != null)) {
            collection.clear();
        }
        try {
            // results is an instance field, so concurrent or nested calls on the same collector
            // would interfere. The finally block resets it so it never holds on to the caller's
            // collection.
            results = collection;

            initHandler();
            blockLevelIterator.iterateSiblings(range, // range start
                                               ancestorConfig, elementConfig,
                                               elementHandler, // element handler
                                               getBackwards());
            // If a null collection was passed, addResult creates an ArrayList on the first hit,
            // and that list is what gets returned; with no hits this returns null.
            return results;
        } finally {
            results = null;
        }
    }

    /**
     * Collects the next siblings in the form of a boundary
     * enclosing the given block ranges.
     * The resulting collection will be filled with the results and is also
     * returned.
     */
    public Collection collect(Range[] ranges,
                              Collection collection,
                              boolean clearCollection) {
        if (clearCollection && (collection != null)) {
            collection.clear();
        }
        try {
            results = collection;

            initHandler();
            blockLevelIterator.iterateSiblings(toBoundaryRange(ranges), // range start
                                               ancestorConfig, elementConfig,
                                               elementHandler, // element handler
                                               getBackwards());
            return results;
        } finally {
            results = null;
        }
    }

    /**
     * Returns the first matching sibling.
     *
     * @see #collect(Range, Collection, boolean)
     */
    public Object findFirst(Range range) {
        // results is not set beforehand, so addResult always creates a fresh ArrayList; the cast
        // in the next step depends on that.
        try {
            stopAfterFirst = true;

            initHandler();
            blockLevelIterator.iterateSiblings(range, // range start
                                               ancestorConfig, elementConfig,
                                               elementHandler, // element handler
                                               getBackwards());
            // A null result means nothing matched; otherwise element 0 is the only entry, because
            // iteration stops after the first hit.
            if (results == null) {
                return null;
            } else {
                return ((ArrayList)results).get(0);
            }
        } finally {
            stopAfterFirst = false;
            results = null;
        }
    }

    /**
     * Returns the first matching sibling using the given block list as
     * an enclosing boundary.
     * @see #collect(Range[], Collection, boolean)
     */
    public Object findFirst(Range[] ranges) {
        try {
            stopAfterFirst = true;

            initHandler();
            blockLevelIterator.iterateSiblings(toBoundaryRange(ranges), // range start
                                               ancestorConfig, elementConfig,
                                               elementHandler, // element handler
                                               getBackwards());
            if (results == null) {
                return null;
            } else {
                return ((ArrayList)results).get(0);
            }
        } finally {
            stopAfterFirst = false;
            results = null;
        }
    }

    void initHandler() {
        if (elementHandler == null) {
            elementHandler = new ElementHandlerImpl();
        }
    }

    /**
     * Builds one range from the start of the first range to the end of the last, for example a
     * start at (p1, 0) and an end at (p3, 5). Returns null for a null array or when either end
     * range is null; an empty array throws.
     */
    Range toBoundaryRange(Range[] ranges) {
        if (ranges != null) {
            Range startRange = ranges[0];
            Range endRange = ranges[ranges.length - 1];
            if ((startRange != null) && (endRange != null)) {
                return new BoundaryContainer(startRange.getStartContainer(), startRange.getStartOffset(),
                                             endRange.getEndContainer(), endRange.getEndOffset());
            }
        }
        return null;
    }

    /**
     * stopAfterFirst and results are left out because they are only temporary state during a call.
     * The editor kit is compared by identity.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other instanceof ElementSiblingCollector) {
            ElementSiblingCollector anotherCollector = (ElementSiblingCollector)other;

            return ((anotherCollector.getEditorKit() == getEditorKit())
                    && (anotherCollector.getBackwards() == getBackwards())
                    && (anotherCollector.returnType == returnType)
                    && SystemToolkit.objectEquals(anotherCollector.ancestorConfig, ancestorConfig)
                    && SystemToolkit.objectEquals(anotherCollector.elementConfig, elementConfig)
                    && SystemToolkit.objectEquals(anotherCollector.elementFilters, elementFilters)
                    && SystemToolkit.objectEquals(anotherCollector.elementFormatSet, elementFormatSet)
                   );
        } else {
            return false;
        }
    }

    public Object clone() {
        return new ElementSiblingCollector(this);
    }

    //###############################################################################
    /**
     * Generic handler for retrieving and optionally filtering the elements.
     */
    final class ElementHandlerImpl
        implements ElementHandler {
        /**
         * A filter that returns true excludes the element; a false return means keep iterating.
         */
        public boolean handleElement(Range element) {
            if ((elementFilters != null) && elementFilters.handleElement(element)) {
                // ignore unrelated elements
                return false;
            }

            Format format = null;

            // If no format set is given, the FORMAT and STRING return types fall through and
            // nothing is added.
            if (elementFormatSet == null) {
                // no format handling needed
                switch (returnType) {
                case RETURN_TYPE_ELEMENT:
                    return addResult(element);
                case RETURN_TYPE_ELEMENT_AS_NODE:
                    // Elements that are not a single node are skipped instead of being added as
                    // null.
                    Node node = RangeToolkit.getSingleNodeFragmentNode(element);
                    if (node != null) {
                        return addResult(node);
                    }
                    break;
                }
            } else {
                // this handler effectively acts as an element format filter
                format = getEditorKit().getFormatForElement(element, elementFormatSet.getFormatDescriptor());
                // Only elements whose format is in the set are collected, so the set works as a
                // filter.
                if (elementFormatSet.contains(format)) {
                    switch (returnType) {
                    case RETURN_TYPE_ELEMENT:
                        return addResult(element);
                    case RETURN_TYPE_ELEMENT_AS_NODE:
                        Node node = RangeToolkit.getSingleNodeFragmentNode(element);
                        if (node != null) {
                            return addResult(node);
                        }
                        break;
                    case RETURN_TYPE_FORMAT:
                        return addResult(format);
                    case RETURN_TYPE_STRING:
                        return addResult(format.getValueText());
                    }
                }
            }
            return false;
        }

        private boolean addResult(Object object) {
            if (results == null) {
                results = new ArrayList();
            }
            results.add(object);
            return stopAfterFirst;
        }
    }
}
