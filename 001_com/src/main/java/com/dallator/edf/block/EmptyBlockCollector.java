/*
 * Finds or gathers the empty block elements inside one or more DOM ranges. It walks them with the
 * editor kit's editable-element iterator, passing each element to an inner handler. Each collect
 * or find call stores the caller's config, and prepare resolves the format set and return type,
 * falling back to the default config. Then the iteration runs, and reset clears the per-call state
 * in a finally block. The handler skips filtered elements and, when a format set is given,
 * elements whose format is outside it. It adds a range, node, format or value text to the shared
 * collected collection.
 */
package com.dallator.edf.block;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.util.dom.Collector;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

final class EmptyBlockCollector extends Collector {

  
  /**
   * Default settings: return type NODE, no format set and no filters; used wherever the caller's
   * config leaves a value unset.
   */
  private static final EmptyBlockCollectorConfig DEFAULT_CONFIG = EmptyBlockCollectorConfig.createDefaultConfig();

  
  XMLEditorKit editorKit;
  
  EmptyBlockCollectorConfig config;
  
  ElementHandler elementHandler;
  
  FormatSet formatSet;
  
  /**
   * One of the EmptyBlockCollectorConfig return type constants, resolved again by prepare on every
   * call.
   */
  int returnType;
  
  /**
   * Holds the caller's result collection, or an ArrayList that addResult creates on the first item
   * when none was given; null after reset.
   */
  Collection collected;
  
  /**
   * Deduplicates FORMAT and STRING results within one call; reset clears it but keeps the set for
   * reuse.
   */
  HashSet seenValues;
  
  /**
   * True only while find runs, and it becomes the handler's return value after an item is added.
   */
  boolean finding;
  

  public EmptyBlockCollector(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
  }

  
  /**
   * If the kit is null, returns the caller's collection untouched apart from the optional clear.
   * If the collection is null and nothing is found, returns null. The config must be an
   * EmptyBlockCollectorConfig or null, or the cast throws ClassCastException.
   */
  public Collection collect(Range range, boolean forward, Collection result, boolean reset, Object config) {
    if (reset && result != null) {
      result.clear();
    }
    try {
      collected = result;
      if (editorKit != null) {
        this.config = (EmptyBlockCollectorConfig) config;
        prepare();
        editorKit.getEditableElementIterator().iterate(
        	range, EditableElementConfig.EMPTY_BLOCK, elementHandler, forward, false);
      }
      return collected;
    } finally {
      reset();
    }
  }

  
  public Collection collect(Range[] ranges, boolean forward, Collection result, boolean reset, Object config) {
    if (reset && result != null) {
      result.clear();
    }
    try {
      collected = result;
      if (editorKit != null) {
        this.config = (EmptyBlockCollectorConfig) config;
        prepare();
        editorKit.getEditableElementIterator().iterate(
        	ranges, EditableElementConfig.EMPTY_BLOCK, elementHandler, forward, false);
      }
      return collected;
    } finally {
      reset();
    }
  }

  
  /**
   * At this point collected is null because the previous call's reset cleared it, so any match
   * goes into a new ArrayList and the first item added is returned.
   */
  public Object find(Range range, boolean forward, Object config) {
    try {
      if (editorKit == null) {
        return null;
      }
      finding = true;
      this.config = (EmptyBlockCollectorConfig) config;
      prepare();
      editorKit.getEditableElementIterator().iterate(
        range, EditableElementConfig.EMPTY_BLOCK, elementHandler, forward, false);
      if (collected == null) {
        return null;
      } else {
        return ((ArrayList) collected).get(0);
      }
    } finally {
      // Cleared before reset so a later collect call does not see find behaviour.
      finding = false;
      reset();
    }
  }

  
  public Object find(Range[] ranges, boolean forward, Object config) {
    try {
      if (editorKit == null) {
        return null;
      }
      finding = true;
      this.config = (EmptyBlockCollectorConfig) config;
      prepare();
      editorKit.getEditableElementIterator().iterate(
        ranges, EditableElementConfig.EMPTY_BLOCK, elementHandler, forward, false);
      if (collected == null) {
        return null;
      } else {
        return ((ArrayList) collected).get(0);
      }
    } finally {
      finding = false;
      reset();
    }
  }

  
  public Node getDocumentRoot() {
    if (editorKit != null) {
      return editorKit.getDocumentRoot();
    } else {
      return null;
    }
  }

  
  /**
   * Creates the handler once and reuses it, because the handler reads the outer fields rather than
   * its own state.
   */
  private final void prepare() {
    if (elementHandler == null) {
      elementHandler = new ElementHandlerImpl();
    }
    this.formatSet = resolveFormatSet();
    this.returnType = resolveReturnType();
  }

  
  /**
   * The return type is not cleared here, since prepare recomputes it before every iteration.
   */
  private final void reset() {
    this.config = null;
    this.collected = null;
    formatSet = null;
    if (seenValues != null) {
      seenValues.clear();
    }
  }

  
  /**
   * The default config has no format set, so without a caller-supplied set this yields null and
   * format matching is skipped.
   */
  private final FormatSet resolveFormatSet() {
    if (config != null) {
      FormatSet result = config.getFormatSet();
      if (result != null) {
        return result;
      }
    }
    return DEFAULT_CONFIG.getFormatSet();
  }

  
  /**
   * UNDEFINED (0) falls back to the default NODE; for example, a config set to FORMAT (3) keeps 3.
   */
  private final int resolveReturnType() {
    if (config != null) {
      int result = config.getReturnType();
      if (result != EmptyBlockCollectorConfig.RETURN_TYPE_UNDEFINED) {
        return result;
      }
    }
    return DEFAULT_CONFIG.getReturnType();
  }

  
  final class ElementHandlerImpl implements ElementHandler {

    
    /**
     * A true result from the config's filters excludes the element.
     */
    public boolean handleElement(Range range) {
      // check configuration
      if (config != null && config.filterElement(range)) {
        return false;
      }
      // check format
      if (formatSet == null) {
        // Without a format set no format is computed, so the FORMAT and STRING return types add
        // nothing here.
        switch (returnType) {
          case EmptyBlockCollectorConfig.RETURN_TYPE_FRAGMENT:
            return addResult(range);
          case EmptyBlockCollectorConfig.RETURN_TYPE_NODE:
            return addResult(RangeToolkit.getSingleNodeFragmentNode(range));
          default:
            return false;
        }
      }
      // The element's format is looked up with the set's descriptor and must be non-null and a
      // member of the set.
      FormatDescriptor descriptor = formatSet.getFormatDescriptor();
      Format format = editorKit.getFormatForElement(range, descriptor);
      if (format == null || !formatSet.contains(format)) {
        return false;
      }
      // collect result
      switch (returnType) {
        case EmptyBlockCollectorConfig.RETURN_TYPE_FRAGMENT:
          return addResult(range);
        case EmptyBlockCollectorConfig.RETURN_TYPE_FORMAT:
          // FORMAT returns each distinct format once.
          if (addIfNew(format)) {
            return addResult(format);
          } else {
            return false;
          }
        case EmptyBlockCollectorConfig.RETURN_TYPE_NODE:
          return addResult(RangeToolkit.getSingleNodeFragmentNode(range));
        // Deduplicates by value text, so two different formats with equal text produce one entry.
        case EmptyBlockCollectorConfig.RETURN_TYPE_STRING:
          String value = format.getValueText();
          if (addIfNew(value)) {
            return addResult(value);
          } else {
            return false;
          }
      }
      return false;
    }

    
    /**
     * Returns true only the first time a value (by equals) is seen during the current call.
     */
    private boolean addIfNew(Object value) {
      if (seenValues == null) {
        seenValues = new HashSet();
      }
      return seenValues.add(value);
    }

    
    /**
     * Null items, such as a null node from getSingleNodeFragmentNode, are skipped and return
     * false.
     */
    private boolean addResult(Object newItem) {
      if (newItem != null) {
        if (collected == null) {
          collected = new ArrayList();
        }
        collected.add(newItem);
        return finding;
      } else {
        return false;
      }
    }

  }  // end of class ElementHandlerImpl

}
