/*
 * Groups root block services for one editor kit: a caret-driven list of the current root blocks,
 * registered root block formats, formatting rules, element filters, and collectors that gather
 * root blocks around ranges. A single ElementSiblingCollector, set up in the constructor with the
 * DOCUMENT_ROOT ancestor level and the filter list, serves the plain collect calls. Overloads that
 * take an extra filter, and the format search, work on a clone built by createRootBlockCollector,
 * so the shared collector is left unchanged. The inner RootBlockElementList fills itself through
 * those collect calls, using the caret's selection or dot, and reports each change as a
 * currentRootBlocks property change. The two nested action classes bind a formatting or format
 * iteration operation to that list and add an ElementEditabilityRequirement to their enabled
 * state.
 */
package com.dallator.edf.rootblock;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatIterationAction;
import com.dallator.edf.action.FormattingAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementFormatProvider;
import com.dallator.edf.editop.ElementHandler;
import com.dallator.edf.editop.ElementHandlerList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.ElementSiblingCollector;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatIterator;
import com.dallator.edf.format.FormatList;
import com.dallator.edf.format.FormatProvider;
import com.dallator.edf.format.FormatSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.ranges.Range;

//------------------------------------------------------------------------------

public class RootBlockToolkit
  extends BaseToolkit {

  /**
   * Name under which fireCurrentRootBlocks reports the new root block list; the old value it
   * passes is always null.
   */
  public static final String CURRENT_ROOT_BLOCKS_PROPERTY_NAME = "currentRootBlocks";

  /**
   * Stays null when the constructor receives null. getFormatForRootBlock and findFirstRootFormat
   * dereference it, so they need a non-null kit.
   */
  private XMLEditorKit kit;

  /**
   * Shared by rootFormats and returned by getRootBlockFormatProvider, so actions and the format
   * list use the same provider.
   */
  private ElementFormatProvider rootFormatProvider = new ElementFormatProvider();
  private ElementSiblingCollector siblingCollector = new ElementSiblingCollector();

  /**
   * Null until the first addRootBlockFormat call; removals never set it back to null.
   */
  private FormatList rootFormats;
  private RootBlockElementList rootBlockList = new RootBlockElementList();
  /**
   * Ordered rule list, created on the first add and kept even after it becomes empty.
   */
  private ArrayList rootBlockFormattingRules;

  /**
   * Registered filters, consulted by the collectors and by filterRootBlock.
   */
  private ElementHandlerList filterHandlers = new ElementHandlerList();

//------------------------------------------------------------------------------

  public RootBlockToolkit(XMLEditorKit editorKit) {
    super(editorKit);

    // With a null kit, neither the shared collector nor the root block list is configured.
    if (editorKit != null) {
      kit = editorKit;
      siblingCollector.setEditorKit(editorKit);
      siblingCollector.setAncestorConfig(BlockLevelConfig.DOCUMENT_ROOT);
      // The filter list itself is attached as one filter of the shared collector.
      siblingCollector.addElementFilter(filterHandlers);

      rootBlockList.setEditorKit(editorKit);
    }
  }

//------------------------------------------------------------------------------
//  Root Format
//------------------------------------------------------------------------------

  public FormatProvider getRootBlockFormatProvider() {
    return rootFormatProvider;
  }

//------------------------------------------------------------------------------

  public final void addRootBlockFormat(Format format) {
    if (format != null) {
      if (rootFormats == null) {
        // The list is wired to the root block list and the shared provider only once, when it is
        // created.
        rootFormats = new FormatList();
        rootFormats.setElementList(rootBlockList);
        rootFormats.setFormatProvider(rootFormatProvider);
      }

      rootFormats.addFormat(format);
    }
  }

//------------------------------------------------------------------------------

  public final void removeRootBlockFormat(Format format) {
    if (rootFormats != null) {
      // Removing the last format leaves an empty list in place, so the count can be 0 while
      // rootFormats is non-null.
      rootFormats.removeFormat(format);
    }
  }

//------------------------------------------------------------------------------

  public final int getRootBlockFormatCount() {
    if (rootFormats != null) {
      return rootFormats.getFormatCount();
    }

    return 0;
  }

//------------------------------------------------------------------------------

  public final Format getRootBlockFormat(int index) {
    if (rootFormats != null) {
      return rootFormats.getFormat(index);
    }

    return null;
  }

//------------------------------------------------------------------------------

  public Format getFormatForRootBlock(Range element, FormatDescriptor descriptor) {
    // Looks up the format of one element through the kit, for the given descriptor.
    return kit.getFormatForElement(element, descriptor);
  }

//------------------------------------------------------------------------------

  public Format getFormatForRootBlockList(List elements, FormatDescriptor descriptor) {
    // Both list overloads need rootFormats to exist, which means at least one addRootBlockFormat
    // call must come first.
    return rootFormats.getFormat(elements, descriptor);
  }

//------------------------------------------------------------------------------

  public Format getFormatForRootBlockList(ElementList elements, FormatDescriptor descriptor) {
    return rootFormats.getFormat(elements, descriptor);
  }

//------------------------------------------------------------------------------
//  Formatting Rules
//------------------------------------------------------------------------------

  public final void addRootBlockFormattingRule(RootBlockFormattingRule rule) {
    if (rule != null) {
      if (rootBlockFormattingRules == null) {
        rootBlockFormattingRules = new ArrayList();
      }

      // Duplicates are allowed, and rules stay in registration order.
      rootBlockFormattingRules.add(rule);
    }
  }

//------------------------------------------------------------------------------

  public final void removeRootBlockFormattingRule(RootBlockFormattingRule rule) {
    if ((rule != null) && (rootBlockFormattingRules != null)) {
      // Removes only the first equal occurrence of the rule.
      rootBlockFormattingRules.remove(rule);
    }
  }

//------------------------------------------------------------------------------

  public final int getRootBlockFormattingRuleCount() {
    if (rootBlockFormattingRules != null) {
      return rootBlockFormattingRules.size();
    }

    return 0;
  }

//------------------------------------------------------------------------------

  public final RootBlockFormattingRule getRootBlockFormattingRule(int index) {
    if (rootBlockFormattingRules != null) {
      // An index out of range throws once the list exists; null is returned only before any rule
      // has been added.
      return (RootBlockFormattingRule)rootBlockFormattingRules.get(index);
    }

    return null;
  }

//------------------------------------------------------------------------------
//  Filter
//------------------------------------------------------------------------------

  public boolean addRootBlockFilter(ElementHandler filter) {
    return filterHandlers.add(filter);
  }

//------------------------------------------------------------------------------

  public boolean removeRootBlockFilter(ElementHandler filter) {
    return filterHandlers.remove(filter);
  }

//------------------------------------------------------------------------------

  public void removeAllRootBlockFilters() {
    filterHandlers.removeAll();
  }

//------------------------------------------------------------------------------

  public int getRootBlockFilterCount() {
    return filterHandlers.getSize();
  }

//------------------------------------------------------------------------------

  public ElementHandler getRootBlockFilter(int index) {
    return filterHandlers.get(index);
  }

//------------------------------------------------------------------------------

  public boolean filterRootBlock(Range element) {
    // The result comes from the filter list's handleElement for this one range.
    return filterHandlers.handleElement(element);
  }

//------------------------------------------------------------------------------
//  Element List
//------------------------------------------------------------------------------

  public ElementList getRootBlocks() {
    return rootBlockList;
  }

//------------------------------------------------------------------------------

  public List getCurrentRootBlocks() {
    // Returns the elements the root block list currently holds.
    return rootBlockList.getElements();
  }

//------------------------------------------------------------------------------

  public final ElementSiblingCollector createRootBlockCollector() {
    // Cloning carries over the shared configuration, such as the kit and ancestor level. The
    // filters are then replaced by a single handler built from the current filter list, while the
    // shared collector itself is not modified.
    ElementSiblingCollector collector = (ElementSiblingCollector)siblingCollector.clone();
    collector.removeAllElementFilters();
    collector.addElementFilter(filterHandlers.toElementHandler());

    return collector;
  }

//------------------------------------------------------------------------------

  public final void collectRootBlocks(Range element,
                                      Collection target,
                                      boolean inclusive) {
    // Uses the shared collector with the registered filters only; inclusive is passed through
    // unchanged.
    siblingCollector.collect(element, target, inclusive);
  }

//------------------------------------------------------------------------------

  public final void collectRootBlocks(Range element,
                                      Collection target,
                                      boolean inclusive,
                                      ElementHandler filter) {
    ElementSiblingCollector collector = createRootBlockCollector();
    // The caller's filter is added on top of the registered ones, and only for this call, because
    // it goes onto a fresh clone.
    collector.addElementFilter(filter);
    collector.collect(element, target, inclusive);
  }

//------------------------------------------------------------------------------

  public final void collectRootBlocks(Range[] elements,
                                      Collection target,
                                      boolean inclusive) {
    siblingCollector.collect(elements, target, inclusive);
  }

//------------------------------------------------------------------------------

  public final void collectRootBlocks(Range[] elements,
                                      Collection target,
                                      boolean inclusive,
                                      ElementHandler filter) {
    ElementSiblingCollector collector = createRootBlockCollector();
    collector.addElementFilter(filter);
    collector.collect(elements, target, inclusive);
  }

//------------------------------------------------------------------------------

  public final void collectAllRootBlocks(Collection target, boolean continuous) {
    // Collects without a starting range through the shared collector; continuous is passed through
    // unchanged.
    siblingCollector.collect(target, continuous);
  }

//------------------------------------------------------------------------------

  public final void collectAllRootBlocks(Collection target,
                                         boolean continuous,
                                         ElementHandler filter) {
    ElementSiblingCollector collector = createRootBlockCollector();
    collector.addElementFilter(filter);
    collector.collect(target, continuous);
  }

//------------------------------------------------------------------------------
//  Find
//------------------------------------------------------------------------------

  public Format findFirstRootFormat(Range startElement,
                                    FormatSet formatSet,
                                    boolean backwards) {

    // A null start element or a null format set returns null without searching.
    if ((startElement != null) && (formatSet != null)) {
      ElementSiblingCollector collector = createRootBlockCollector();
      // Return type, direction and format set are set on the clone only, so none of these settings
      // reach the shared collector.
      collector.setReturnType(2);
      // The collector direction and the searched side follow backwards, and the boundary point
      // is taken from the start element on the side given by backwards.
      collector.setBackwards(backwards);
      collector.setElementFormatSet(formatSet);

      // The search begins at the kit's boundary point of startElement, and the result is cast to
      // Format.
      return (Format)
        collector.findFirst(kit.getBoundaryPoint(startElement,
                                                 backwards,
                                                 true),
                            backwards);
    }

    return null;
  }

//------------------------------------------------------------------------------

  public Format findFirstRootFormat(Range startElement,
                                    FormatDescriptor descriptor,
                                    boolean backwards) {
    // The descriptor must be non-null; its valid set becomes the set searched for.
    return findFirstRootFormat(startElement, descriptor.getValidSet(), backwards);
  }

//------------------------------------------------------------------------------
//  FireEvents
//------------------------------------------------------------------------------

  final void fireCurrentRootBlocks(List blocks) {
    // Because null is passed as the old value, every call announces the list as a new value.
    firePropertyChange(CURRENT_ROOT_BLOCKS_PROPERTY_NAME, null, blocks);
  }


//------------------------------------------------------------------------------
// Helper Class - Root Block Element List
//------------------------------------------------------------------------------

  final class RootBlockElementList
    extends AbstractCaretElementList {

    //--------------------------------------------------------------------------
    //  AbstractCaretElementList
    //--------------------------------------------------------------------------

    protected void collectForSelection(Caret caret, List target) {
      // Gathers the root blocks of all ranges in the caret's selection list through the shared
      // collector, non-inclusive.
      collectRootBlocks(caret.getSelectionList(),
                        target,
                        false);
    }

    //--------------------------------------------------------------------------

    protected void collectForDot(Caret caret, List target) {
      // Uses the caret's dot element as the single starting range, with the same shared collector.
      collectRootBlocks(caret.getDotElement(),
                        target,
                        false);
    }

    //--------------------------------------------------------------------------

    protected void listChanged(List elements) {
      // Each change of the list is forwarded to listeners as a currentRootBlocks property change.
      fireCurrentRootBlocks(elements);
    }

  }

//------------------------------------------------------------------------------
// Helper Class - Root Block Formatting Action
//------------------------------------------------------------------------------

  public static class RootBlockFormattingAction
    extends FormattingAction {

    /**
     * Added to the enabled-state requirements; it has an element list only between init and
     * release.
     */
    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    //--------------------------------------------------------------------------

    public RootBlockFormattingAction(String name,
                                     boolean supportsDynamicDescription,
                                     XMLEditorKit editorKit,
                                     String description,
                                     Format formatToApply,
                                     Format removeFormat,
                                     boolean supportsRemove) {
      // Supplies a new RootBlockFormattingOperation, so each action owns its own operation
      // instance.
      this(name,
           supportsDynamicDescription,
           editorKit,
           description,
           formatToApply,
           removeFormat,
           supportsRemove,
           new RootBlockFormattingOperation());
    }

    //--------------------------------------------------------------------------

    public RootBlockFormattingAction(String name,
                                     boolean supportsDynamicDescription,
                                     XMLEditorKit editorKit,
                                     String description,
                                     Format formatToApply,
                                     Format removeFormat,
                                     boolean supportsRemove,
                                     FormattingOperation operation) {
      // editorKit must be non-null here, since the toolkit's root block list is read from it. The
      // recorder comes from the change toolkit, so the action's edits are recorded there.
      super(name,
            supportsDynamicDescription,
            editorKit,
            description,
            formatToApply,
            removeFormat,
            supportsRemove,
            operation,
            editorKit.getRootBlockToolkit().getRootBlocks());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //--------------------------------------------------------------------------

    public RootBlockFormattingAction(String name,
                                     boolean supportsDynamicDescription,
                                     XMLEditorKit editorKit,
                                     String description,
                                     Format formatToApply,
                                     Format removeFormat,
                                     boolean supportsRemove,
                                     FormattingOperation operation,
                                     FormatSet supportedSet) {
      // Same as the constructor above, but it also passes the toolkit's shared root format
      // provider and the supported format set to the base action.
      super(name,
            supportsDynamicDescription,
            editorKit,
            description,
            formatToApply,
            removeFormat,
            supportsRemove,
            operation,
            editorKit.getRootBlockToolkit().getRootBlocks(),
            editorKit.getRootBlockToolkit().getRootBlockFormatProvider(),
            supportedSet);
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //--------------------------------------------------------------------------
    //  FormattingAction
    //--------------------------------------------------------------------------

    public void init() {
      super.init();
      // The requirement watches the root block list only after init; release detaches it again.
      editabilityRequirement.setElementList(getEditorKit().getRootBlockToolkit().getRootBlocks());
    }

    //--------------------------------------------------------------------------

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

//------------------------------------------------------------------------------
// Helper Class - Root Block Format Iteration Action
//------------------------------------------------------------------------------

  public static class RootBlockFormatIterationAction
    extends FormatIterationAction {

    private ElementEditabilityRequirement editabilityRequirement = new ElementEditabilityRequirement();

    //--------------------------------------------------------------------------

    public RootBlockFormatIterationAction(String name,
                                          boolean supportsDynamicDescription,
                                          XMLEditorKit editorKit,
                                          String description,
                                          Format format,
                                          FormatIterator formatIterator) {
      // Always creates a new RootBlockFormattingOperation and works on the toolkit's root block
      // list; editorKit must be non-null.
      super(name,
            supportsDynamicDescription,
            editorKit,
            description,
            format,
            formatIterator,
            new RootBlockFormattingOperation(),
            editorKit.getRootBlockToolkit().getRootBlocks());
      getFormatting().setRecorder(editorKit.getChangeToolkit().getRecorder());

      editabilityRequirement.setEditorKit(editorKit);
      addEnabledStateRequirement(editabilityRequirement);
    }

    //--------------------------------------------------------------------------
    //  FormatIterationAction
    //--------------------------------------------------------------------------

    public void init() {
      super.init();
      // The root block list is attached here and removed in release, just as in the formatting
      // action.
      editabilityRequirement.setElementList(getEditorKit().getRootBlockToolkit().getRootBlocks());
    }

    //--------------------------------------------------------------------------

    public void release() {
      super.release();
      editabilityRequirement.setElementList(null);
    }

  }

}
