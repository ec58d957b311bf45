package com.dallator.edf;

import com.dallator.edf.editop.AbstractCollector;
import com.dallator.edf.editop.ElementFragmentHandler;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementHandlerList;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A block-level collector may be used for finding a document elements
 * in general or a block-level or block formatting context in particular
 * in a given range in a document tree.
 */
public final class BlockLevelCollector extends AbstractCollector {

  //-------------------------------------------------------------------
  // Constants

  public static final int RETURN_TYPE_NODE          = 0;
  /**
   * FORMAT and STRING results are produced only when a format set is configured; without one, only
   * NODE and NODE_AS_RANGE yield results.
   */
  public static final int RETURN_TYPE_NODE_AS_RANGE = 1;
  public static final int RETURN_TYPE_FORMAT        = 2;
  public static final int RETURN_TYPE_STRING        = 3;



  //////////////////////////////////////////////////////////////////////////////
  // Fields
  
  /**
   * A set of constraints used by an iterator on block
   * fragments to distinguish those nodes it is intested in.
   */
  BlockLevelConfig elementConfig;

  ElementHandlerList elementFilters;

  FormatSet elementFormatSet;

  /**
   * Defines the result type that this collector yields.
   */
  int returnType = RETURN_TYPE_NODE;

  /**
   * The handler invoked by the block level iterator for
   * each block fragment.
   */
  private ElementFragmentHandler fragmentHandler;

  /**
   * A reference to the block level iterator instance of 
   * the associated editor kit instance.
   */
  BlockLevelIterator blockIterator;

  /**
   * A collection used for saving the collected elements.
   */
  Collection collected;

  /**
   * A set of visited elements.
   */
  HashSet visitedAncestors;

  /**
   * Indicates if the first collected result should be
   * the only one returned; if it is true the collecftion
   * process should stop. Otherwiese it should continue.
   */
  boolean stopAfterFirst;


  //-------------------------------------------------------------------
  // Constructors

  /**
   * Creates a new collector object of type
   * <code>BlockLevelCollector</code>.
   *
   */
  public BlockLevelCollector() {
    super();
  }

  /**
   * Creates a new collector object of type
   * <code>BlockLevelCollector</code>.
   *
   */
  public BlockLevelCollector(XMLEditorKit editorKit) {
    super();
    setEditorKit(editorKit);
  }

  /**
   * Creates a new instance of <code>BlockLevelCollector</code>;
   * copies the properties of the argument collector object.
   */
  public BlockLevelCollector(BlockLevelCollector collector) {
    // Copies the settings but not the per-run state, such as collected results and visited
    // ancestors. Filters are added one by one, so the copy gets its own filter list.
    super();
    setEditorKit(collector.getEditorKit());
    setBackwards(collector.getBackwards());
    setElementConfig(collector.getElementConfig());
    final int filterCount = collector.getElementFilterCount();
    for (int i = 0; i<filterCount; i++) {
      addElementFilter(collector.getElementFilter(i));
    }
    setElementFormatSet(collector.getElementFormatSet());
    setReturnType(collector.getReturnType());
  }


  /**
   * The iterator is cached from the kit; with no kit, collect and findFirst throw
   * NullPointerException.
   */
  protected void setEditorKitImpl(XMLEditorKit editorKit) {
    super.setEditorKitImpl(editorKit);
    if (editorKit != null) {
      blockIterator = editorKit.getBlockLevelIterator();
    } else {
      blockIterator = null;
    }
  }


  //-------------------------------------------------------------------
  // Methods

  public void setElementConfig(BlockLevelConfig elementConfig) {
    this.elementConfig = elementConfig;
  }

  /**
   * Gets the element configuration for this collector.
   */
  public BlockLevelConfig getElementConfig() {
    return elementConfig;
  }

  /**
   * Adds a new element handler to the list of filters.
   */
  public boolean addElementFilter(ElementHandler handler) {
    if (handler != null) {
      if (elementFilters == null) {
        elementFilters = new ElementHandlerList();
      }
      return elementFilters.add(handler);
    } else {
      return false;
    }
  }

  /**
   * Removes an element handler to the list of filters.
   */
  public boolean removeElementFilter(ElementHandler handler) {
    if (elementFilters != null) {
      return elementFilters.remove(handler);
    } else {
      return false;
    }
  }

  /**
   * Removes all element handler from the list of filters.
   */
  public boolean removeAllElementFilters() {
    if (elementFilters != null) {
      return elementFilters.removeAll();
    } else {
      return false;
    }
  }

  /**
   * Gets the number of element filters currenmtly set.
   */
  public int getElementFilterCount() {
    return (elementFilters != null) ? elementFilters.getSize() : 0;
  }

  /**
   * Gets the element filter with the given index.
   */
  public ElementHandler getElementFilter(int idx) {
    return (elementFilters != null) ? elementFilters.get(idx) : null;
  }

  /**
   * Sets a format set used by this collector for determining if
   * an element meets a particular format criterion.
   */
  public void setElementFormatSet(FormatSet formatSet) {
    this.elementFormatSet = formatSet;
  }

  /**
   * Gets the format set used by this collector for a format-based
   * element search.
   */
  public FormatSet getElementFormatSet() {
    return elementFormatSet;
  }

  /**
   * Sets the result type of this collector. The possible
   * types are defined in terms of integer constants with
   * the prefix <code>RETURN_TYPE</code>.
   */
  public void setReturnType(int type) {
    this.returnType = type;
  }

  /**
   * Gets the current return type setting of this collector.
   */
  public int getReturnType() {
    return returnType;
  }

  /**
   * The result collection is used as the target while the iterator runs. With a null result, a new
   * ArrayList is created only if something matches, so null can be returned. The finally block
   * resets the per-run state so it cannot leak into the next call, even on an exception.
   */
  public Collection collect(Range range, Collection result, boolean clear) {
    if (clear && (result != null)) {
      result.clear();
    }
    try {
      collected = result;
      ensureFragmentHandler();
      blockIterator.iterateBlockFragments(range, fragmentHandler, getBackwards());
      return collected;
    } finally {
      collected = null;
      if (visitedAncestors != null) {
        visitedAncestors.clear();
      }
    }
  }

  public Collection collect(Range[] range, Collection result, boolean clear) {
    if (clear && (result != null)) {
      result.clear();
    }
    try {
      collected = result;
      ensureFragmentHandler();
      blockIterator.iterateBlockFragments(range, fragmentHandler, getBackwards());
      return collected;
    } finally {
      collected = null;
      if (visitedAncestors != null) {
        visitedAncestors.clear();
      }
    }
  }

  /**
   * The handler returns true after the first result, which stops the iteration. Null means nothing
   * matched. The cast holds because collected starts as null here and so is always created as an
   * ArrayList.
   */
  public Object findFirst(Range range) {
    try {
      stopAfterFirst = true;
      ensureFragmentHandler();
      blockIterator.iterateBlockFragments(range, fragmentHandler, getBackwards());
      if (collected == null) {
        return null;
      } else {
        return ((ArrayList)collected).get(0);
      }
    } finally {
      stopAfterFirst = false;
      collected = null;
      if (visitedAncestors != null) {
        visitedAncestors.clear();
      }
    }
  }

  public Object findFirst(Range[] range) {
    try {
      stopAfterFirst = true;
      ensureFragmentHandler();
      blockIterator.iterateBlockFragments(range, fragmentHandler, getBackwards());
      if (collected == null) {
        return null;
      } else {
        return ((ArrayList)collected).get(0);
      }
    } finally {
      stopAfterFirst = false;
      collected = null;
      if (visitedAncestors != null) {
        visitedAncestors.clear();
      }
    }
  }

  /**
   * Created lazily and reused; the handler reads the collector's fields at call time, so setting
   * changes take effect on the next run.
   */
  void ensureFragmentHandler() {
    if (fragmentHandler == null) {
      fragmentHandler = new BlockFragmentHandlerImpl();
    }
  }

  // ·· Object implementation ·············································

  public boolean equals(Object obj) {
    // Compares the editor kit by identity and the rest by value; per-run state is ignored.
    // hashCode is not overridden here.
    if (! (obj instanceof BlockLevelCollector)) {
      return false;
    }
    BlockLevelCollector o = (BlockLevelCollector)obj;
    return o.getEditorKit() == getEditorKit()  &&
           o.getBackwards() == getBackwards() &&
           o.returnType == returnType &&
           SystemToolkit.objectEquals(o.elementConfig, elementConfig) &&
           SystemToolkit.objectEquals(o.elementFilters, elementFilters) &&
           SystemToolkit.objectEquals(o.elementFormatSet, elementFormatSet);
  }

  /**
   * Creates and returns a copy of this object.
   */
  public Object clone() {
    BlockLevelCollector clone = new BlockLevelCollector(this);
    return clone;
  }



  //-------------------------------------------------------------------
  // Classes

  final class BlockFragmentHandlerImpl implements ElementFragmentHandler {

    /**
     * Each block ancestor is processed once per run, even when several fragments share it.
     * Returning true asks the iterator to stop.
     */
    public boolean handleElementFragment(Range fragment, Node startNode, int startOffset, Node endNode, int endOffset) {
      final Node ancestor = blockIterator.getAncestorNode(fragment, elementConfig);

      if (ancestor != null) {
        if (visitedAncestors == null) {
          visitedAncestors = new HashSet();
        }
        if (visitedAncestors.add(ancestor)) {
          // A filter that handles the element consumes it, so nothing is stored for it.
          if ((elementFilters != null) && elementFilters.handleElement(new BoundaryContainer(ancestor))) {
            return false; // this filter will be applied immediately and not stored
          }
          if (elementFormatSet == null) {
            switch (returnType) {
            case RETURN_TYPE_NODE:
              return addResult(ancestor);
            case RETURN_TYPE_NODE_AS_RANGE:
              return addResult(new BoundaryContainer(ancestor));
            // Unsupported return types contribute nothing and iteration continues.
            default:
              break;
            }
          } else {
            final Format elementFormat = elementFormatSet.getFormatDescriptor().getFormat(ancestor);
            if (elementFormatSet.contains(elementFormat)) {
              switch (returnType) {
              case RETURN_TYPE_NODE:
                return addResult(ancestor);
              case RETURN_TYPE_NODE_AS_RANGE:
                return addResult(new BoundaryContainer(ancestor));
              case RETURN_TYPE_FORMAT:
                return addResult(elementFormat);
              case RETURN_TYPE_STRING:
                return addResult(elementFormat.getValueText());
              default:
                break;
              }
            }
          }
        }
      }
      return false;
    }

    /**
     * Returns stopAfterFirst, so collect keeps iterating while findFirst stops after the first
     * item.
     */
    private boolean addResult(Object result) {
      if (collected == null) {
        collected = new ArrayList();
      }
      collected.add(result);
      return stopAfterFirst;
    }
  }

}
