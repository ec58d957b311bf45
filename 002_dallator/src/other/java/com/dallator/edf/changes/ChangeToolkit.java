/*
 * Connects tracked-change handling to an XML editor kit. It follows the kit's caret and component
 * properties, holds the current ChangeList and the ChangeConfig that list supplies, and offers
 * actions and methods that accept, reject, select or navigate changes. Changes are located through
 * the list's ChangeCollector: at a caret point, inside a selection, or nearest to the caret. Each
 * found Section is either turned into a CaretRange and selected on the caret, or handed to a
 * ChangeApplier together with a finalization mode. Finalization handlers, keyed by the type string
 * the config reports for a section, decide which changes a mode may finalize. Call setChangeList
 * before relying on these operations, because the config, the collector and recorder enabling all
 * depend on it.
 */
package com.dallator.edf.changes;

import com.dallator.editor.BaseToolkit;
import com.dallator.editor.RangeFinder;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.BooleanStateAction;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretLocator;
import com.dallator.edf.caret.CaretSelection;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.changes.ChangeCollector;
import com.dallator.xml.core.view.changes.ChangeManager;
import com.dallator.xml.core.view.changes.ChangeQuery;
import com.dallator.xml.core.view.changes.ChangeTextResolver;
import com.dallator.xml.core.view.css.Box;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The inner classes read changeList, changeConfig, caret and editorKit directly. setChangeList and
 * refreshChangeConfig keep changeList and changeConfig in step, and updateCaretListener does the
 * same for caret and its locator.
 */
public class ChangeToolkit extends BaseToolkit {
  // ----------------------------------------------------- Inner classes
  
  public static class RecorderToggleAction extends BooleanStateAction {
    public RecorderToggleAction(String name, XMLEditorKit editorKit, String value) {
      super(name, true, editorKit, value, 3, "enabled", false);
    }
    
    @Override
    protected Object getValueTarget() {
      return getChangeToolkit().getRecorder();
    }
  }
  
  /**
   * Registered for the kit's "caret" property in the constructor. Whenever the caret is replaced,
   * it moves the selection locator from the old caret to the new one.
   */
  final class CaretChangeListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      refreshCaretListener();
    }
  }
  
  /**
   * Locator installed on the caret's selection manager. When a hit box lies inside a displayed
   * change node, it returns a selection spanning that whole change. It returns null when there is
   * no box, no change list, no style range, or no change for the node.
   */
  final class CaretSelectionListener implements CaretLocator {
    @Override
    public CaretSelection locate(int dot, int mark, Box location) {
      if (location != null) {
        ChangeListStyleRange changeListStyleRange = getChangeListStyleRange();
        if ((changeList != null) && (changeListStyleRange != null)) {
          // The box is mapped to its enclosing change node, and that node is then mapped to the
          // Section the change list keeps for it.
          Node node = changeListStyleRange.getContainingChangeNode(location);
          Section change = changeList.getSection(node);
          if (change != null) {
            CaretRange[] changeRanges = new CaretRange[1];
            // The change's extent is written into a fresh CaretRange and wrapped as a one-element
            // selection.
            changeRanges[0] = (CaretRange)change.fillRange(new CaretRange(), false, false);
            return caret.getSelectionManager().createSelection(changeRanges, true);
          }
        }
      }
      return null;
    }
  }
  
  /**
   * Listens to "sectionConfig" on the current change list, so changeConfig is derived again
   * whenever the list's config is replaced.
   */
  final class SectionConfigListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      refreshChangeConfig();
    }
  }
  
  /**
   * Follows the kit's "component" property. The new view gets a ChangeDescriber bound to this
   * toolkit. The old view is reset to a plain ChangeTextResolver only when no new view replaces
   * it; when one view replaces another, the old view's resolver is left as it is.
   */
  final class ComponentChangeListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      if (evt.getOldValue() != null) {
        XMLDocumentView displayView = (XMLDocumentView)evt.getOldValue();
        ChangeManager changeManager = displayView.getCSSRenderer().getChangesManager();
        if (evt.getNewValue() == null) {
          changeManager.setResolver(new ChangeTextResolver(changeManager));
        }
      }
      if (evt.getNewValue() != null) {
        XMLDocumentView displayView = (XMLDocumentView)evt.getNewValue();
        ChangeManager changeManager = displayView.getCSSRenderer().getChangesManager();
        changeManager.setResolver(new ChangeDescriber(ChangeToolkit.this));
      }
    }
  }
  
  /**
   * List model of the changes that apply at the caret, used by the accept/reject current-changes
   * actions. A bare dot yields the change at that point. A selection list yields every change
   * collected from its ranges. A single selection yields the one change spanning it, or else every
   * change inside it.
   */
  final class CurrentChangesElementList extends AbstractCaretElementList {
    @Override
    protected void collectForDot(Caret caret, List list) {
      Section change = getChangeAtPoint(caret.getDot());
      if (change != null) {
        list.add(change);
      }
    }
    @Override
    protected void collectForSelection(Caret caret, List list) {
      ChangeCollector changeCollector = getChangeCollector();
      if (changeCollector != null) {
        if (caret.hasSelectionList()) {
          CaretRange[] selectionList = caret.getSelectionList();
          if (selectionList != null) {
            int length = selectionList.length;
            for (int i=0; i < length; i++) {
              // Each range is shrunk by the inline toolkit before the collector scans it.
              ChangeToolkit.this.editorKit.getInlineToolkit().minimizeRange(selectionList[i]);
            }
            changeCollector.collectChanges(selectionList, false, list, false, null);
          }
        } else if (caret.hasSelection()) {
          CaretRange range = caret.getSelection();
          // A selection whose two ends fall in the same change is reported as that change alone,
          // and the collector is skipped.
          Section change = getSectionForRange(range);
          if (change != null) {
            list.add(change);
          } else {
            ChangeToolkit.this.editorKit.getInlineToolkit().minimizeRange(range);
            changeCollector.collectChangesInRange(range, false, list, false, null);
          }
        }
      }
    }
    /**
     * The end node is read at endOffset-1 so that it is the last node inside the range rather than
     * the one after it; for example, end offset 3 reads child index 2. The method returns a change
     * only when the start and end nodes map to the same Section.
     */
    private Section getSectionForRange(Range range) {
      Node startNode = DomUtil.getNodeAt(range.getStartContainer(), range.getStartOffset());
      Node endNode = DomUtil.getNodeAt(range.getEndContainer(), range.getEndOffset()-1);
      
      Section change = ChangeToolkit.this.changeList.getSection(startNode);
      if (change != null) {
        if (ChangeToolkit.this.changeList.getSection(endNode) == change) {
          return change;
        }
      }
      return null;
    }
    /**
     * Intentionally empty; nothing reacts here when the collected list changes.
     */
    @Override
    protected void listChanged(List list) {
    }
  }
  
  /**
   * Requests to disable always pass through. A request to enable is silently ignored while
   * changeConfig is null. setChangeConfig also switches the recorder off when the config goes
   * away.
   */
  final class DefaultRecorderExt extends DefaultRecorder {
    @Override
    public void setEnabled(boolean enabled) {
      // cannot enable the recorder unless a config is installed
      if (!enabled || (changeConfig != null)) {
        super.setEnabled(enabled);
      }
    }
  }
  
  /**
   * accept returns true for sections that cannot be finalized in the given mode, either because no
   * handler exists for their type or because the handler lacks that capability. createChangeFilter
   * attaches it to navigation queries.
   */
  final class FinalizationFilter implements NodeAcceptor {
    private final int mode;
    public FinalizationFilter(int mode) {
      this.mode = mode;
    }
    @Override
    public boolean accept(Section section) {
      ChangeType type = getFinalizationHandler(section);
      return ((type == null) || !type.hasCapability(mode));
    }
  }
  
  /**
   * Query that uses the intersecting range relation and registers itself as its own change filter.
   * For example, with insertions shown and deletions hidden, accept returns false for an insertion
   * and true for a deletion, a formatting change or an untyped section.
   */
  final class ChangeDisplayFilter extends ChangeQuery 
                                  implements NodeAcceptor {
    private final boolean insertionsShown;
    private final boolean deletionsShown;
    
    public ChangeDisplayFilter(boolean insertionsShown, boolean deletionsShown) {
      this.insertionsShown = insertionsShown;
      this.deletionsShown  = deletionsShown;
      setRangeRelation(DomNodeTypes.INTERSECTING);
      addChangeFilter(this);
    }
    @Override
    public boolean accept(Section node) {
      // changeConfig is read on each call; hasChangeInRange builds this filter only after checking
      // that the config is non-null.
      String type = changeConfig.getTypeValue(node);
      if (type != null) {
        if (type.equals(INSERTION_TYPE)) {
          return !insertionsShown;
        }
        if (type.equals(DELETION_TYPE)) {
          return !deletionsShown;
        }
      }
      return true;
    }
  }
  
  /**
   * Acceptance is bound to the current-changes list model and ACCEPT_MODE, so the requirement
   * considers only the changes at the caret.
   */
  public static class AcceptCurrentChangesAction extends EditorAction {
    public AcceptCurrentChangesAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      // The kit's change toolkit must already exist when the action is built, because the list
      // model is fetched here once.
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getCurrentChangeList(), ACCEPT_MODE));
    }
    
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.acceptCurrentChanges();
      }
    }
  }

  /**
   * Rejection counterpart of AcceptCurrentChangesAction; it is bound to REJECT_MODE.
   */
  public static class RejectCurrentChangesAction extends EditorAction {
    public RejectCurrentChangesAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getCurrentChangeList(), REJECT_MODE));
    }
    
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.rejectCurrentChanges();
      }
    }
  }

  /**
   * The requirement receives the change list reference held at construction time. A later
   * setChangeList call does not alter the reference passed here.
   */
  public static class AcceptAllChangesAction extends EditorAction {
    public AcceptAllChangesAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), ACCEPT_MODE));
    }
    
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.acceptAllChanges();
      }
    }
  }

  /**
   * Rejection counterpart of AcceptAllChangesAction, bound to the full change list and
   * REJECT_MODE.
   */
  public static class RejectAllChangesAction extends EditorAction {
    public RejectAllChangesAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), REJECT_MODE));
    }
    
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.rejectAllChanges();
      }
    }
  }

  /**
   * Passes false as the direction flag to selectChange. It requires only the change list, with no
   * finalization mode.
   */
  public static class SelectPreviousChangeAction extends EditorAction {
    public SelectPreviousChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
    }
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.selectChange(false);
      }
    }
  }

  /**
   * Passes true as the direction flag to selectChange.
   */
  public static class SelectNextChangeAction extends EditorAction {
    public SelectNextChangeAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
    }
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.selectChange(true);
      }
    }
  }

  /**
   * Adds only the change-list requirement; what it performs comes from EditorAction.
   */
  public static class ChangeListRequirementAction extends EditorAction {
    public ChangeListRequirementAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
    }
  }
  
  /**
   * Acceptance runs first, so the following search starts from the caret as left by the
   * ChangeApplier. The search then filters by ACCEPT_MODE.
   */
  public static class AcceptAndSelectNextAction extends EditorAction {
    public AcceptAndSelectNextAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), ACCEPT_MODE));
    }
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.acceptCurrentChanges();
        changeToolkit.selectChange(false, ACCEPT_MODE);
      }
    }
  }
  
  /**
   * Same sequence as AcceptAndSelectNextAction, using rejection and REJECT_MODE.
   */
  public static class RejectAndSelectNextAction extends EditorAction {
    public RejectAndSelectNextAction(String name, boolean enabled, XMLEditorKit editorKit, String value) {
      super(name, enabled, editorKit, value, 39);
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(), REJECT_MODE));
    }
    @Override
    protected void performAction(ActionEvent e) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.rejectCurrentChanges();
        changeToolkit.selectChange(false, REJECT_MODE);
      }
    }
  }
  
  // ----------------------------------------------------- Properties
  
  public static final int NO_FINALIZATION = 0;
  /**
   * Mode values passed to ChangeType.hasCapability and ChangeApplier.setMode. NO_FINALIZATION
   * makes createChangeFilter add no finalization filter.
   */
  public static final int ACCEPT_MODE = 1;
  public static final int REJECT_MODE = 2;
  
  /**
   * Type strings compared against changeConfig.getTypeValue. Insertion and deletion drive the
   * display filter. Both formatting types count as content only when property changes are
   * recorded.
   */
  public static final String INSERTION_TYPE           = "ro-edf-insertion";
  public static final String DELETION_TYPE            = "ro-edf-deletion";
  public static final String INLINE_FORMATTING_TYPE   = "ro-edf-inline-formatting";
  public static final String BLOCK_FORMATTING_TYPE    = "ro-edf-block-formatting";
  public static final String CHANGE_TYPE              = "ro-edf-change";

  /**
   * Property names fired through firePropertyChange by setChangeConfig and
   * setEnableReadOnlyFinalizations.
   */
  public static final String CHANGE_CONFIG_PROPERTY               = "changeConfig";
  public static final String ENABLE_READ_ONLY_FINALIZATIONS_PROPERTY = "enableReadOnlyFinalizations";
  
  /**
   * Range relation used by selectChange for searches with the direction flag true and for every
   * fallback search; searches with the flag false use DomNodeTypes.FOLLOWING instead.
   */
  private static final DomNodeTypes changeNodeKinds = new DomNodeTypes(1, 3, 4, 0);
  
  // ----------------------------------------------------- Data members
  XMLEditorKit editorKit;
  /**
   * Changed only through setChangeList, so that the "sectionConfig" listener moves with it.
   */
  ChangeList changeList;
  /**
   * Derived from changeList's section config. It is null when there is no list or the list
   * supplies no config.
   */
  ChangeConfig changeConfig;
  /**
   * Created when the first non-null list is set, reused across later lists, and dropped when the
   * list becomes null.
   */
  private SectionConfigListener sectionConfigListener;
  /**
   * Created eagerly; the constructor gives it the editor kit.
   */
  private CurrentChangesElementList currentChangesList = new CurrentChangesElementList();
  /**
   * Created lazily by getRecorder.
   */
  private DefaultRecorder recorder;
  /**
   * Maps type strings to ChangeType; it stays null until the first handler is put.
   */
  private HashMap<String, ChangeType> finalizationHandlers;
  /**
   * Copied into every ChangeApplier this class creates.
   */
  private boolean readOnlyFinalizationsEnabled;
  
  /**
   * The caret that currently carries caretSelectionListener; the two are always updated together.
   */
  Caret caret;
  private CaretLocator caretSelectionListener;
  
  private ComponentChangeListener componentListener;

  // ----------------------------------------------------- Creation and cleanup
  
  /**
   * Constructs a new ChangeToolkit for the given editor kit.
   * @param editorKit the owning kit
   */
  public ChangeToolkit(XMLEditorKit editorKit) {
    // With a null kit, no listener is registered and the editorKit field stays null.
    // refreshCaretListener runs once right away so that a caret already present is covered; later
    // caret replacements arrive through the listener. A ChangeDescriber is installed only when the
    // component changes after construction.
    super(editorKit);
    if (editorKit != null) {
      this.editorKit = editorKit;
      currentChangesList.setEditorKit(editorKit);
      refreshCaretListener();
      editorKit.addPropertyChangeListener("caret", new CaretChangeListener());
    }
    if (editorKit != null) {
      componentListener = new ComponentChangeListener();
      editorKit.addPropertyChangeListener("component", componentListener);
    }
  }
  
  // ----------------------------------------------------- Caret privileged operations

  /**
   * Refreshes the caret listener for the caret currently
   * installed in the parent editor kit.
   */
  final void refreshCaretListener() {
    // getCaret comes from the base toolkit and may return null, in which case no locator is
    // installed.
    Caret newCaret = getCaret();
    updateCaretListener(newCaret);
  }
    
  private void updateCaretListener(Caret newCaret) {
    // Unchanged carets are skipped. The locator is removed from the old caret before a new one is
    // added, so at most one caret carries this toolkit's locator.
    if (!GeneralUtils.isEqual(newCaret, caret)) {
      if (caret != null) {
        caret.getSelectionManager().removeCaretLocator(caretSelectionListener);
        caretSelectionListener = null;
      }
      caret = newCaret;
      if (caret != null) {
        caretSelectionListener = new CaretSelectionListener();
        caret.getSelectionManager().addCaretLocator(caretSelectionListener);
      }
    }
  }
  
  // ----------------------------------------------------- Change list operations

  /**
   * Sets the given list as current change list.
   */
  public final void setChangeList(ChangeList newChangeList) {
    // Setting the same list again does nothing, not even a config refresh.
    if (!GeneralUtils.isEqual(newChangeList, changeList)) {      
      if (changeList != null) {
        // remove old list listener
        changeList.removePropertyChangeListener("sectionConfig", sectionConfigListener);
      }      
      changeList = newChangeList;
      if (changeList != null) {
        // register new list listener
        if (sectionConfigListener == null) {
          sectionConfigListener = new SectionConfigListener();
        }
        changeList.addPropertyChangeListener("sectionConfig", sectionConfigListener);
      } else {
        // no list, no listener
        sectionConfigListener = null;
      }      
      // Runs after the swap so that the config is derived from the new list. It may disable the
      // recorder and fire changeConfig.
      refreshChangeConfig();
    }
  }

  /**
   * Refreshes the ChangeConfig object.
   * The config is retrieved from the most recently set ChangeList.
   */
  final void refreshChangeConfig() {
    ChangeConfig newChangeConfig = null;
    if (changeList != null)
    {
      // The list's section config must be a ChangeConfig, or this cast throws ClassCastException.
      newChangeConfig = (ChangeConfig)changeList.getSectionConfig();
    }
    setChangeConfig(newChangeConfig);
  }

  /**
   * Gets the current ChangeList.
   */
  public final ChangeList getChangeList() {
    return changeList;
  }

  /**
   * Sets the given config.
   */
  final void setChangeConfig(ChangeConfig newChangeConfig) {
    // Fires only on a real change. The recorder is switched off before listeners are told, so they
    // already see it disabled. Restoring a config does not enable the recorder again.
    if (!GeneralUtils.isEqual(newChangeConfig, changeConfig)) {
      ChangeConfig old = changeConfig;
      changeConfig = newChangeConfig;
      // turn off the recorder if no change config has been installed
      if ((changeConfig == null) && (recorder != null)) {
        recorder.setEnabled(false);
      }
      firePropertyChange(CHANGE_CONFIG_PROPERTY, old, newChangeConfig);
    }
  }
  
  /**
   * Gets the currently installed ChangeConfig object.
   */
  public final ChangeConfig getChangeConfig() {
    return changeConfig;
  }
  
  public final ChangeCollector getChangeCollector() {
    // Null when no change list is set; callers such as selectChange check for this.
    if (changeList != null) {
      return changeList.getChangeCollector();
    }
    return null;
  }
  
  /**
   * Null for a null location or no change list. A non-block editable range is looked up as a
   * whole. For a block range, the inline range ending at the location is tried first, so a caret
   * just after a change's text reports that change. The inline range starting there is tried next,
   * and the block element's own change is used when nothing starts at the location.
   */
  final Section getChangeAtPoint(BoundaryPoint location) {
    Section change = null;
    if ((location != null) && (changeList != null)) {
      Range range = editorKit.getEditableBlockElement(location);
      if (range != null) {
        if (!(range instanceof BlockRange)) {
          // no block range: look up the change covering the whole range
          change = (Section)getChangeCollector().findChange(range, true, null);
        } else {
          // in all other cases, we need to check inline ranges
          // adjacent to the caret position
          BlockRange blockRange = (BlockRange)range;
          // A block holding only an NBSP has no useful inline range, so its element's change is
          // used.
          if (blockRange.isSingleNBSPBlock()) {
            change = getBlockChange(blockRange);
          } else {
            CaretRange inlineRange = blockRange.getRangeEndingAt(location);
            if (inlineRange != null) {
              change = (Section)getChangeCollector().findChange(inlineRange, true, null);
              if (change != null) {
                return change;
              }
            }
            inlineRange = blockRange.getRangeStartingAt(location);
            if (inlineRange == null) {
              change = getBlockChange(blockRange);
            } else {
              change = (Section)getChangeCollector().findChange(inlineRange, true, null);
            }
          }
        }
      }
    }
    return change;
  }
  
  /**
   * Selects the block's single element as a range and finds the change covering it. Returns null
   * when the block is not a single element.
   */
  private Section getBlockChange(BlockRange blockRange) {
    if (blockRange != null) {
      Element element = blockRange.getSingleElement();
      if (element != null) {
        CaretRange elementRange = new CaretRange();
        elementRange.selectElement(element);
        return (Section)getChangeCollector().findChange(elementRange, true, null);
      }
    }
    return null;
  }
  
  public final SelectionListModel getCurrentChangeList() {
    return currentChangesList;
  }

  public final DefaultRecorder getRecorder() {
    // The Ext subclass is what blocks enabling while no config is installed.
    if (recorder == null) {
      recorder = new DefaultRecorderExt();
    }
    return recorder;
  }
  
  // ----------------------------------------------------- Finalization related operations
  
  public void putFinalizationHandler(String type, ChangeType finalizationHandler) {
    // A null handler is ignored and does not remove an existing entry. Putting the same type again
    // replaces the earlier handler.
    if (finalizationHandler != null) {
      if (finalizationHandlers == null) {
        finalizationHandlers = new HashMap<String, ChangeType>();
      }
      finalizationHandlers.put(type, finalizationHandler);
    }
  }
  
  public void removeFinalizationHandler(String type) {
    if (finalizationHandlers != null) {
      finalizationHandlers.remove(type);
    }
  }
  
  /**
   * Null for a null role or when no handler has been put yet.
   */
  public ChangeType getFinalizationHandler(String role) {
    if ((role != null) && (finalizationHandlers != null)) {
      return (ChangeType)finalizationHandlers.get(role);
    } else {
      return null;
    }
  }
  
  /**
   * The section's type comes from changeConfig; without a config there is no handler.
   */
  public ChangeType getFinalizationHandler(Section section) {
    if (changeConfig != null) {
      return getFinalizationHandler(changeConfig.getTypeValue(section));
    } else {
      return null;
    }
  }
  
  /**
   * False when there is no config, no handler for the type, or the handler lacks the mode.
   */
  public boolean canBeFinalized(Section change, int mode) {
    ChangeType type = getFinalizationHandler(change);
    return (type != null) && type.hasCapability(mode);
  }
  
  /**
   * Stops at the first element that can be finalized. A null or empty model gives false. Every
   * element must be a Section, or the cast throws.
   */
  public boolean canBeFinalized(ListModel model, int mode) {
    if (model != null) {
      int count = model.getSize();
      for (int i=0; i<count; i++) {
        if (canBeFinalized((Section)model.getElementAt(i), mode)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Fires only when the value flips; since the value is boolean, the old value is always !enable.
   */
  public void setEnableReadOnlyFinalizations(boolean enable) {
    if (enable != readOnlyFinalizationsEnabled) {
      readOnlyFinalizationsEnabled = enable;
      firePropertyChange(ENABLE_READ_ONLY_FINALIZATIONS_PROPERTY, !enable, enable);
    }
  }
  
  public boolean getEnableReadOnlyFinalizations() {
    return readOnlyFinalizationsEnabled;
  }
  
  // ----------------------------------------------------- Change list operations
  
  public void acceptCurrentChanges() {
    // Finalizes the changes found at the caret by CurrentChangesElementList.
    acceptChangeList(getCurrentChangeList());
  }
  
  public void rejectCurrentChanges() {
    rejectChangeList(getCurrentChangeList());
  }
  
  public void acceptAllChanges() {
    // Passes the whole change list, which is a ListModel.
    acceptChangeList(changeList);
  }
  
  public void rejectAllChanges() {
    rejectChangeList(changeList);
  }
  
  /**
   * The parameter hides the field of the same name. A null or empty model does nothing. Otherwise
   * a fresh ChangeApplier gets the changes, the mode and the read-only flag before it executes.
   */
  public void acceptChangeList(ListModel changeList) {
    if ((changeList != null) && (changeList.getSize() > 0)) {
      ChangeApplier applier = new ChangeApplier(getEditorKit());
      applier.setChanges(changeList);
      applier.setMode(ACCEPT_MODE);
      applier.setEnableReadOnlyFinalizations(readOnlyFinalizationsEnabled);
      applier.execute();
    }
  }
  
  /**
   * Same steps as acceptChangeList, with REJECT_MODE.
   */
  public void rejectChangeList(ListModel changeList) {
    if ((changeList != null) && (changeList.getSize() > 0)) {
      ChangeApplier applier = new ChangeApplier(getEditorKit());
      applier.setChanges(changeList);
      applier.setMode(REJECT_MODE);
      applier.setEnableReadOnlyFinalizations(readOnlyFinalizationsEnabled);
      applier.execute();
    }
  }
  
  /**
   * Single-change form: the applier receives one Section instead of a model; a null change does
   * nothing.
   */
  public void acceptSingleChange(Section change) {
    if (change != null) {
      ChangeApplier applier = new ChangeApplier(getEditorKit());
      applier.setChange(change);
      applier.setMode(ACCEPT_MODE);
      applier.setEnableReadOnlyFinalizations(readOnlyFinalizationsEnabled);
      applier.execute();
    }
  }

  /**
   * Same as acceptSingleChange, with REJECT_MODE.
   */
  public void rejectSingleChange(Section change) {
    if (change != null) {
      ChangeApplier applier = new ChangeApplier(getEditorKit());
      applier.setChange(change);
      applier.setMode(REJECT_MODE);
      applier.setEnableReadOnlyFinalizations(readOnlyFinalizationsEnabled);
      applier.execute();
    }
  }
  
  // ----------------------------------------------------- Change navigation operations

  public void selectNextChange() {
    // Passes false as the direction flag; selectPreviousChange passes true.
    selectChange(false);
  }
  
  public void selectPreviousChange() {
    selectChange(true);
  }
  
  public void selectChange(boolean secondary) {
    // The flag is forwarded as the first argument of the two-argument form, with no finalization
    // filter.
    selectChange(secondary, NO_FINALIZATION);
  }
  
  /**
   * Does nothing without a collector or a caret. The search starts at the caret's minimum boundary
   * point and runs over the whole root. It goes first in the flag's direction, then in the other
   * direction with changeNodeKinds. The mode adds a FinalizationFilter unless it is
   * NO_FINALIZATION. When both searches fail, selectSingleChange receives null and the caret stays
   * put.
   */
  public void selectChange(boolean primary, int mode) {
    ChangeCollector changeCollector = getChangeCollector();
    Caret caret = getCaret();
    if ((changeCollector != null) && (caret != null)) {
      // A caret with a selection passes true, letting getCaretPoint step past a node end onto a
      // following change node.
      BoundaryPoint location = getCaretPoint(caret, !caret.hasDotOnly());
      // check if there is a change at the current cursor position
      // that is not skipped according to navigation mode
      CaretRange rootRange = CaretRange.forNode(changeCollector.getRootNode());
      // first check for a change in the current primary navigation direction
      Object result = changeCollector.findNearestChange(
          rootRange, 
          location, 
          primary,
          primary,
          createChangeFilter(mode, primary ? changeNodeKinds : DomNodeTypes.FOLLOWING));
      if (result == null) {
        // no change found, search in opposite direction
        result = changeCollector.findNearestChange(
            rootRange, 
            location,
            !primary,
            primary,
            createChangeFilter(mode, changeNodeKinds));
      }

      // if found, select change
      selectSingleChange((Section)result);
    }
  }

  /**
   * Only the minimum boundary point is used. When leadingDot is set and the point sits at its
   * container's maximum offset, the point moves onto the next sibling if that sibling is a change
   * node; for example, offset 5 in a 5-character text node qualifies.
   */
  private BoundaryPoint getCaretPoint(Caret point, boolean leadingDot) {
    BoundaryPoint location = point.getMinBoundaryPoint();
    if (leadingDot && location != null) {
      Node container = location.getContainer();
      if (location.getOffset() == BoundaryPoint.getMaxOffset(container)) {
        // the dot marks the end of a node, collect the next node instead
        if (container != null) {
          Node next = container.getNextSibling();
          // Skipped when changeConfig is null; selectChange only reaches this path with a
          // collector, which needs a change list, but the config can still be null when the list
          // supplies none.
          if ((changeConfig != null) && changeConfig.isChangeNode(next)) {
            location.moveToNode(next);
          }
        }
      }
    }
    return location;
  }
  
  /**
   * A fresh query on every call, with no shared state. Only ACCEPT_MODE or REJECT_MODE adds the
   * finalization filter.
   */
  private ChangeQuery createChangeFilter(int mode, DomNodeTypes rangeRelation) {
    ChangeQuery searchParams = new ChangeQuery();
    searchParams.setRangeRelation(rangeRelation);
    if (mode != NO_FINALIZATION) {
      searchParams.addChangeFilter(new FinalizationFilter(mode));
    }
    return searchParams;
  }
  
  /**
   * One range per model element, selected all at once on the caret. A null element leaves its slot
   * in the array null.
   */
  public void selectChangeList(ListModel changeList) {
    if (changeList != null) {
      int count = changeList.getSize();
      if (count > 0) {
        Caret caret = getCaret();
        if (caret != null) {
          CaretRange[] changeRanges = new CaretRange[count];
          for (int i=0; i<count; i++) {
            Section change = (Section)changeList.getElementAt(i);
            if (change != null) {
              changeRanges[i] = (CaretRange)change.fillRange(new CaretRange(), false, false);
            }
          }
          caret.select(changeRanges);
        }
      }
    }
  }
  
  /**
   * Selects the change's full extent as one caret range; null changes and a missing caret are
   * ignored.
   */
  public void selectSingleChange(Section change) {
    if (change != null) {
      Caret caret = getCaret();
      if (caret != null) {
        caret.select(change.fillRange(new CaretRange(), false, false));
      }
    }
  }
  
  // ----------------------------------------------------- Change state operations
  
  public final boolean isEmpty(Section change) {
    // A null change counts as not empty, so isEmpty(null) is false while hasContent(null) is also
    // false.
    return (change != null) && !hasContent(change);
  }
  
  /**
   * False for a null or collapsed change, when there is no config, or when the change has no type.
   * Formatting types need recorded property entries plus any editable element, and a lone NBSP
   * counts. Every other type needs an editable element other than a single leading NBSP.
   */
  public boolean hasContent(Section change) {
    boolean hasContent = false;
    
    // content = range is non-empty and text elements are found
    // property record = change record exists
    if ((change != null) && !change.isCollapsed() && (changeConfig != null)) {
      String type = changeConfig.getTypeValue(change);
      if (type != null) {
        if (type.equals(INLINE_FORMATTING_TYPE) || type.equals(BLOCK_FORMATTING_TYPE)) {
          // formatting counts only with recorded property changes
          hasContent = hasPropertyChanges(change) && hasVisibleContent(change, false);
        } else {
          // other types have real content
          hasContent = hasVisibleContent(change, true);
        }
      }
    }
    return hasContent;
  }

  /**
   * Determines whether the given section contains an editable element.
   * If checkSpecialElements is set, a single NBSP alone does not count
   * as content.
   */
  private boolean hasVisibleContent(Section section, boolean checkSpecialElements) {
    boolean status = false;
    // The section's range is filled with both flags true before searching between its start and
    // end.
    Range range = section.fillRange(new CaretRange(), true, true);
    Node endContainer = range.getEndContainer();
    int endOffset = range.getEndOffset();
    // look for an editable element within the section range
    RangeFinder finder = editorKit.getEditableElementIterator();
    CaretRange rangeResult = finder.findNextElement(
        range.getStartContainer(), 
        range.getStartOffset(), 
        endContainer,
        endOffset,
        true);
    
    if (rangeResult != null) {
      if (checkSpecialElements) {
        // A first hit that is just an NBSP is skipped by searching again from its end. A section
        // with only an NBSP gives false, while an NBSP followed by a letter gives true.
        if (editorKit.getInlineToolkit().isSingleNBSP(rangeResult)) {
          rangeResult = finder.findNextElement(
              rangeResult.getEndContainer(), 
              rangeResult.getEndOffset(), 
              endContainer,
              endOffset,
              true);
          status = rangeResult != null;
        } else {
          status = true;
        }
      } else {
        status = true;
      }
    }
    return status;
  }
  
  private boolean hasPropertyChanges(Section change) {
    if (changeList != null) {
      // Entries recorded for the change in the list's property list; null or a count of zero means
      // no property changes.
      ChangeEntryList changesForElement = changeList.getPropertyList().getEntries(change);
      return (changesForElement != null) && (changesForElement.getCount() > 0);
    }
    return false;
  }
  
  // ----------------------------------------------------- Change state operations

  public String getPresentableType(Section change) {
    if ((change != null) && (changeConfig != null)) {
      // The section's type string is resolved through the role overload.
      return getPresentableType(changeConfig.getTypeValue(change));
    } else {
      return null;
    }
  }
  
  public String getPresentableType(String role) {
    if (role != null) {
      ChangeType finalizationHandler = getFinalizationHandler(role);
      // A known role without a handler yields "Unknown Change"; only a null role yields null.
      return ((finalizationHandler != null) ? finalizationHandler.getDescription() : "Unknown Change");
    } else {
      return null;
    }
  }
  
  public String getChangeText(Section section) {
    // Requires the kit to have a component. The resolver is the ChangeDescriber that
    // ComponentChangeListener installed, or whatever the changes manager holds otherwise.
    ChangeTextResolver resolver = editorKit.getComponent().getCSSRenderer().getChangesManager().getResolver();
    if (resolver != null) {
      return resolver.getChangeText(section);
    } else {
      return null;
    }
  }
  
  // ----------------------------------------------------- Display oriented operations

  final boolean hasChangeInRange(Range range) {
    // True only when a list, a config and a style range exist, at least one of the insertion or
    // deletion display modes is shown, and the collector finds a change in the range that the
    // display filter lets through. For example, insertion mode 3 with deletion mode 0 builds the
    // filter with (true, false).
    boolean hasChangesInRange = false;
    if (range != null) {
      if ((changeList != null) && (changeConfig != null)) {
        ChangeListStyleRange changeRange = getChangeListStyleRange();
        if (changeRange != null) {
          boolean insertionShown = isInsertionShown(changeRange);
          boolean deletionShown  = isDeletionShown(changeRange);
          if (insertionShown || deletionShown) {
            ChangeCollector changeCollector = changeList.getChangeCollector();
            ChangeDisplayFilter filter = new ChangeDisplayFilter(insertionShown, deletionShown);
            Object result = changeCollector.findChange(range, false, filter);
            hasChangesInRange = (result != null);
          }
        }
      }
    }
    return hasChangesInRange;
  }

  private boolean isInsertionShown(ChangeListStyleRange range) {
    // Display modes 3 and 4 count as shown; every other mode does not.
    switch (range.getInsertionDisplayMode()) {
      case 3:
      case 4:
        return true;
      default:
        return false;
    }
  }

  private boolean isDeletionShown(ChangeListStyleRange range) {
    // Same rule as isInsertionShown, applied to the deletion display mode.
    switch (range.getDeletionDisplayMode()) {
      case 3:
      case 4:
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns a copy of the given range whose boundaries are moved to the
   * editable elements found around the start and the end of the range.
   */
  public final CaretRange maximizeRange(Range range) {
    // Works on a copy, so the argument is left untouched. Each boundary keeps its original value
    // when its search finds nothing.
    CaretRange newRange = new CaretRange(range);
    RangeFinder finder = editorKit.getEditableElementIterator();
    // look up the editable element at the start position
    CaretRange rangeResult = finder.findPreviousElement(range.getStartContainer(), range.getStartOffset(), null, 0, true);
    if (rangeResult != null) {
      newRange.setStart(rangeResult.getEndContainer(),  rangeResult.getEndOffset());
    }
    // look up the editable element at the end position
    rangeResult = finder.findNextElement(range.getEndContainer(), range.getEndOffset(), null, 0, true);
    if (rangeResult != null) {
      newRange.setEnd(rangeResult.getStartContainer(), rangeResult.getStartOffset());
    }
    return newRange;
  }

  /**
   * Differs from maximizeRange only in passing false to the start search, so an element right at
   * the start is not included.
   */
  public final CaretRange getNormalizedRange(Range range) {
    CaretRange newRange = new CaretRange(range);
    RangeFinder finder = editorKit.getEditableElementIterator();
    // mark first position in range, not including the first element
    CaretRange rangeResult = finder.findPreviousElement(
        range.getStartContainer(), 
        range.getStartOffset(), 
        null, 
        0, 
        false);
    if (rangeResult != null) {
      newRange.setStart(rangeResult.getEndContainer(),  rangeResult.getEndOffset());
    }
    // mark last position, including the last element
    rangeResult = finder.findNextElement(
        range.getEndContainer(), 
        range.getEndOffset(), 
        null, 
        0, 
        true);
    if (rangeResult != null) {
      newRange.setEnd(rangeResult.getStartContainer(), rangeResult.getStartOffset());
    }
    return newRange;
  }

  public final Range [] getNormalizedRanges(Range [] ranges) {
    // The result has the same length and order as the input, with each entry newly built. A null
    // array throws.
    Range [] normalizedRanges = new Range[ranges.length];
    for (int i = 0; i < ranges.length; ++i) {
      normalizedRanges[i] = getNormalizedRange(ranges[i]);
    }
    return normalizedRanges;
  }
  
  public final CaretRange getNormalizedRange(Range range, boolean includeStart, boolean includeEnd) {
    // The start boundary is adjusted with canIncludeLast set to !includeStart, and the end
    // boundary with includeEnd.
    CaretRange newRange = new CaretRange(range);
    adjustRangeBoundary(newRange, false, !includeStart);
    adjustRangeBoundary(newRange, true,  includeEnd);
    return newRange;
  }

  /**
   * Searches with canIncludeLast and, on a hit, takes the hit's end when including and its start
   * otherwise. When that search fails, it retries with the opposite flag and takes the opposite
   * edge. For example, with canIncludeLast true and a first hit spanning A..B, the boundary
   * becomes B; if only the retry hits C..D, the boundary becomes C.
   */
  private void adjustRangeBoundary(Range range, boolean end, boolean canIncludeLast) {
    Node boundaryNode = null;
    int boundaryOffset = 0;
    if (end) {
      boundaryNode = range.getEndContainer();
      boundaryOffset = range.getEndOffset();
    } else {
      boundaryNode = range.getStartContainer();
      boundaryOffset = range.getStartOffset();
    }
    RangeFinder elementIterator = editorKit.getEditableElementIterator();
    // try one direction first, then the opposite one
    CaretRange rangeResult = elementIterator.findElement(
        boundaryNode, 
        boundaryOffset, 
        null, 
        0, 
        canIncludeLast);
    if (rangeResult != null) {
      if (canIncludeLast) {
        boundaryNode = rangeResult.getEndContainer();
        boundaryOffset = rangeResult.getEndOffset();
      } else {
        boundaryNode = rangeResult.getStartContainer();
        boundaryOffset = rangeResult.getStartOffset();
      }
    } else {
      rangeResult = elementIterator.findElement(
          boundaryNode, 
          boundaryOffset, 
          null, 
          0, 
          !canIncludeLast);
      if (rangeResult != null) {
        if (canIncludeLast) {
          boundaryNode = rangeResult.getStartContainer();
          boundaryOffset = rangeResult.getStartOffset();
        } else {
          boundaryNode = rangeResult.getEndContainer();
          boundaryOffset = rangeResult.getEndOffset();
        }
      }
    }
    // The boundary is written back even when neither search found anything, which leaves it at its
    // original position.
    if (end) {
      range.setEnd(boundaryNode, boundaryOffset);
    } else {
      range.setStart(boundaryNode, boundaryOffset);
    }
  }

  
  /**
   * Null when the kit has no component.
   */
  final ChangeListStyleRange getChangeListStyleRange() {
    ChangeListStyleRange range = null;
    XMLDocumentView displayView = getComponent();
    if (displayView != null) {
      range = displayView.getChangeListStyleRange();
    }
    return range;
  }
}
