/*
 * Groups the editor's root-block services: a shared element collector set up with text iteration
 * options and a filter group, a caret-driven list of the current root blocks, and a format manager
 * built on demand that resolves formats over that list. It also keeps a list of formatting rules.
 * The caret list fills itself by running the collector over the caret's selection or dot and
 * reports each change as a currentRootBlocks property change. Collections that need an extra
 * filter run on a cloned collector, so the shared one keeps its own filters. Two nested actions
 * tie formatting operations to the root block list and require those elements to be editable while
 * they update.
 */
package com.dallator.edf.rootblock;

import com.dallator.editor.BaseToolkit;
import com.dallator.editor.IterationMode;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.FormatAction;
import com.dallator.edf.action.ListBackedAction;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.EditOpGroup;
import com.dallator.edf.editop.ElementCollector;
import com.dallator.edf.editop.FormatResolver;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatManager;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.ranges.Range;

public class RootBlockToolkit extends BaseToolkit
{
  // Constants
  public static final String CURRENT_ROOT_BLOCKS_PROPERTY = "currentRootBlocks";
  
  
  // Internal
  private XMLEditorKit editorKit;
  /**
   * Exposed as the root block format factory and used by the format manager as its resolver.
   */
  private FormatResolver formatProvider;
  /**
   * The shared collector, used directly by the collection overloads that take no extra filter and
   * by the caret list.
   */
  private ElementCollector collector;
  /**
   * Stays null until the first addRootBlockFormat call.
   */
  private FormatManager formatCollection;
  private ArrayList formattingRules;
  /**
   * The same group object is given to the shared collector, so adding or removing a filter here
   * changes what that collector accepts.
   */
  private EditOpGroup filters;
  
  /**
   * Exposed as getRootBlocks and used as the format manager's selection.
   */
  private RootBlockElementList rootBlockList;
  
  
  /**
   * With a null kit the helper objects are still built but are not linked to any kit, and the
   * editorKit field stays null.
   */
  public RootBlockToolkit(XMLEditorKit editorKit)
  {
    super(editorKit);
    
    this.filters = new EditOpGroup();
    this.formatProvider = new FormatResolver();
    this.collector = new ElementCollector();
    this.rootBlockList = new RootBlockElementList();
    
    if (editorKit != null)
    {
      this.editorKit = editorKit;
      collector.setEditorKit(editorKit);
      collector.setOptions(IterationMode.TEXT_OPTIONS);
      collector.setFilters(filters);
      rootBlockList.setEditorKit(editorKit);
    }
  }
  
  
  public FormatFactory getRootBlockFormatProvider()
  {
    return formatProvider;
  }
  
  
  /**
   * Ignores null. On first use it creates the manager, wired to the root block list as its
   * selection and to formatProvider as its resolver.
   */
  public final void addRootBlockFormat(FormatValue format)
  {
    if (format != null)
    {
      if (formatCollection == null)
      {
        formatCollection = new FormatManager();
        formatCollection.setSelection(rootBlockList);
        formatCollection.setResolver(formatProvider);
      }
      formatCollection.addFormat(format);
    }
  }
  
  
  public final void removeRootBlockFormat(FormatValue format)
  {
    if (formatCollection != null)
    {
      formatCollection.removeFormat(format);
    }
  }
  
  
  /**
   * Returns 0 before any format is added; getRootBlockFormat likewise returns null then.
   */
  public final int getRootBlockFormatCount()
  {
    if (formatCollection != null)
    {
      return formatCollection.getFormatCount();
    }
    return 0;
  }
  
  
  public final FormatValue getRootBlockFormat(int index)
  {
    if (formatCollection != null)
    {
      return formatCollection.getFormat(index);
    }
    return null;
  }
  
  
  public FormatValue getFormatForRootBlock(Range rootBlock, FormatBase base)
  {
    return editorKit.getFormatForElement(rootBlock, base);
  }
  
  
  /**
   * Both list overloads delegate to the format manager, so they require an earlier
   * addRootBlockFormat, which is where the manager is created.
   */
  public FormatValue getFormatForRootBlockList(List rootBlocks, FormatBase base)
  {
    return formatCollection.resolveFromList(rootBlocks, base);
  }
  
  
  public FormatValue getFormatForRootBlockList(SelectionListModel rootBlocks, FormatBase base)
  {
    return formatCollection.resolveFromSelection(rootBlocks, base);
  }
  
  
  /**
   * Ignores null; the same rule added twice is stored twice, and removal drops one occurrence at a
   * time.
   */
  public final void addRootBlockFormattingRule(RootBlockFormattingRule rule)
  {
    if (rule != null)
    {
      if (formattingRules == null)
      {
        formattingRules = new ArrayList();
      }
      formattingRules.add(rule);
    }
  }
  
  
  public final void removeRootBlockFormattingRule(RootBlockFormattingRule rule)
  {
    if (rule != null && formattingRules != null)
    {
      formattingRules.remove(rule);
    }
  }
  
  
  public final int getRootBlockFormattingRuleCount()
  {
    if (formattingRules != null)
    {
      return formattingRules.size();
    }
    return 0;
  }
  
  
  /**
   * Returns null before any rule is added; afterwards an index outside the list throws, as
   * ArrayList.get does.
   */
  public final RootBlockFormattingRule getRootBlockFormattingRule(int index)
  {
    if (formattingRules != null)
    {
      return (RootBlockFormattingRule)formattingRules.get(index);
    }
    return null;
  }
  
  
  public boolean addRootBlockFilter(EditFilter filter)
  {
    return filters.add(filter);
  }
  
  
  public boolean removeRootBlockFilter(EditFilter filter)
  {
    return filters.remove(filter);
  }
  
  
  public void removeAllRootBlockFilters()
  {
    filters.clear();
  }
  
  
  public int getRootBlockFilterCount()
  {
    return filters.size();
  }
  
  
  public EditFilter getRootBlockFilter(int index)
  {
    return filters.get(index);
  }
  
  
  /**
   * Reports whether the current filter group matches the given range.
   */
  public boolean filterRootBlock(Range rootBlock)
  {
    return filters.matches(rootBlock);
  }
  
  
  
  public SelectionListModel getRootBlocks()
  {
    return rootBlockList;
  }
  
  
  public List getCurrentRootBlocks()
  {
    return rootBlockList.getElements();
  }
  
  
  
  /**
   * Clones the shared collector, resets the copy and gives it a snapshot of the filter group. A
   * filter added to the copy therefore never reaches the shared group.
   */
  public final ElementCollector createRootBlockCollector()
  {
    ElementCollector copy = (ElementCollector)collector.clone();
    copy.reset();
    
    copy.setFilters(filters.takeSnapshot());
    
    return copy;
  }
  
  
  /**
   * Uses the shared collector with whatever filters are currently registered.
   */
  public final void collectRootBlocks(Range target, Collection collected, boolean initial)
  {
    collector.collect(target, collected, initial);
  }
  
  
  /**
   * Each filtered overload builds a fresh copy per call, adds the extra filter to it and collects
   * with that copy.
   */
  public final void collectRootBlocks(Range target, Collection collected, boolean initial, EditFilter filter)
  {
    ElementCollector collector = createRootBlockCollector();
    collector.addFilter(filter);
    collector.collect(target, collected, initial);
  }
  
  
  public final void collectRootBlocks(Range[] targets, Collection collected, boolean initial)
  {
    collector.collect(targets, collected, initial);
  }
  
  
  public final void collectRootBlocks(Range[] targets, Collection collected, boolean initial, EditFilter filter)
  {
    ElementCollector collector = createRootBlockCollector();
    collector.addFilter(filter);
    collector.collect(targets, collected, initial);
  }
  
  
  public final void collectAllRootBlocks(Collection collected, boolean initial)
  {
    collector.collect(collected, initial);
  }
  
  
  public final void collectAllRootBlocks(Collection collected, boolean initial, EditFilter filter)
  {
    ElementCollector collector = createRootBlockCollector();
    collector.addFilter(filter);
    collector.collect(collected, initial);
  }
  
  
  /**
   * Returns null when the target or the set is null. Otherwise a fresh copy is switched to mode 2,
   * searches forward unless backward is set, and matches formats from the given set. It starts
   * from the boundary point the kit computes for the target and direction, and the first hit is
   * cast to FormatValue.
   */
  public FormatValue findFirstRootFormat(Range target, FormatSet set, boolean backward)
  {
    if (target != null && set != null)
    {
      ElementCollector collector = createRootBlockCollector();
      collector.setMode(2);
      
      collector.setForward(!backward);
      collector.setFormatSet(set);
      
      return (FormatValue)collector.findFirst(editorKit.getBoundaryPoint(target, backward, true), !backward);
    }
    return null;
  }
  
  
  /**
   * Searches with the base's deletion set, so base must not be null.
   */
  public FormatValue findFirstRootFormat(Range target, FormatBase base, boolean backward)
  {
    return findFirstRootFormat(target, base.getDeletionSet(), backward);
  }
  
  
  /**
   * Fires with null as the old value and the new list as the new value.
   */
  final void fireRootBlocksChanged(List rootBlocks)
  {
    firePropertyChange(CURRENT_ROOT_BLOCKS_PROPERTY, null, rootBlocks);
  }
  
  
  
  
  /*
   * Backs the root block list.
   */
  final class RootBlockElementList extends AbstractCaretElementList
  {
    /**
     * The selection case collects over the caret's selection list, the dot case over its dot
     * element, both with initial set to false.
     */
    @Override
    protected void collectForSelection(Caret caret, List collect)
    {
      collectRootBlocks(caret.getSelectionList(), collect, false);
    }
    
    
    @Override
    protected void collectForDot(Caret caret, List collect)
    {
      collectRootBlocks(caret.getDotElement(), collect, false);
    }
    
    
    @Override
    protected void listChanged(List elements)
    {
      fireRootBlocksChanged(elements);
    }
  }
  
  
  
  /**
   * Binds a formatting operation, by default RootBlockSelectionFormatting, to the root block list.
   * The operation records through the change toolkit's recorder, and an editability requirement is
   * added over the same list.
   */
  public static class RootBlockEditAction extends ListBackedAction
  {
    private ElementEditabilityRequirement editabilityRequirement;
    
    
    public RootBlockEditAction(String name, boolean iconified, XMLEditorKit editorKit, String acceleratorKey, FormatValue activeFormat, FormatValue inactiveFormat, boolean state)
    {
      this(name, iconified, editorKit, acceleratorKey, activeFormat, inactiveFormat, state, new RootBlockSelectionFormatting());
    }
    
    
    /**
     * Dereferences editorKit immediately, so the kit must not be null. The second long constructor
     * also passes the format provider and a format set to the parent.
     */
    public RootBlockEditAction(String name, boolean iconified, XMLEditorKit editorKit, String acceleratorKey, FormatValue activeFormat, FormatValue inactiveFormat, boolean state, FormattingOperation op)
    {
      super(name, iconified, editorKit, acceleratorKey, activeFormat, inactiveFormat, state, op, editorKit.getRootBlockToolkit().getRootBlocks());
      
      editabilityRequirement = new ElementEditabilityRequirement();
      
      getEditOperation().setRecorder(editorKit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }
    
    
    public RootBlockEditAction(String name, boolean iconified, XMLEditorKit editorKit, String acceleratorKey, FormatValue activeFormat, FormatValue inactiveFormat, boolean state, FormattingOperation op, FormatSet set)
    {
      super(name, iconified, editorKit, acceleratorKey, activeFormat, inactiveFormat, state, op, editorKit.getRootBlockToolkit().getRootBlocks(), editorKit.getRootBlockToolkit().getRootBlockFormatProvider(), set);
      
      editabilityRequirement = new ElementEditabilityRequirement();
      
      getEditOperation().setRecorder(editorKit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }
    
    
    /**
     * The requirement watches the root block list only between beginUpdate and endUpdate and is
     * unbound afterwards.
     */
    @Override
    public void beginUpdate()
    {
      super.beginUpdate();
      editabilityRequirement.setElementList(getEditorKit().getRootBlockToolkit().getRootBlocks());
    }
    
    
    @Override
    public void endUpdate()
    {
      super.endUpdate();
      editabilityRequirement.setElementList(null);
    }
  }
  
  
  
  /**
   * Like the edit action, but built on FormatAction with a format mapper; it uses the same
   * root-block operation, recorder and editability requirement.
   */
  public static class RootBlockRemoveAction extends FormatAction
  {
    private ElementEditabilityRequirement editabilityRequirement;
    
    
    public RootBlockRemoveAction(String name, boolean iconified, XMLEditorKit editorKit, String acceleratorKey, FormatValue activeFormat, FormatMapper mapper)
    {
      super(name, iconified, editorKit, acceleratorKey, activeFormat, mapper, new RootBlockSelectionFormatting(), editorKit.getRootBlockToolkit().getRootBlocks());
      
      editabilityRequirement = new ElementEditabilityRequirement();
      
      getEditOp().setRecorder(editorKit.getChangeToolkit().getRecorder());
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }
    
    
    @Override
    public void beginUpdate()
    {
      super.beginUpdate();
      editabilityRequirement.setElementList(getEditorKit().getRootBlockToolkit().getRootBlocks());
    }
    
    
    @Override
    public void endUpdate()
    {
      super.endUpdate();
      editabilityRequirement.setElementList(null);
    }
  }
}
