package com.dallator.edf.changes;

import com.dallator.edf.BaseToolkit;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ChangeToolkitAction;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.action.ToggleAction;
import com.dallator.edf.block.BlockElement;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretSelectionHandler;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.EditableElementIterator;
import com.dallator.edf.EditorComponent;
import com.dallator.util.dom.ChangeFilter;
import com.dallator.util.dom.ChangeMask;
import com.dallator.util.dom.Change;
import com.dallator.util.dom.ElementRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangePoint;
import com.dallator.util.ObjectUtils;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.changes.ChangeCollector;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.changes.ChangeFilterSet;
import com.dallator.xml.core.view.changes.ChangeText;
import com.dallator.xml.core.view.changes.ChangesManager;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ChangeToolkit extends BaseToolkit {

  /**
   * Finalize skip mode: no changes are skipped. To be used with
   * {@link FinalizationFilter#FinalizationFilter}.
   */
  public static final int SKIP_MODE_NONE = 0;

  /**
   * Finalize skip mode for accepting changes, used by
   * {@link #selectChange(boolean, int)}.
   */
  public static final int SKIP_MODE_ACCEPTED = 1;

  /**
   * Finalize skip mode for rejecting changes, used by
   * {@link #selectChange(boolean, int)}.
   */
  public static final int SKIP_MODE_REJECTED = 2;

  /**
   * Change type for insertion changes.
   */
  public static final String INSERTION_TYPE = "ro-edf-insertion";

  /**
   * Change type for deletion changes.
   */
  public static final String DELETION_TYPE = "ro-edf-deletion";

  /**
   * Change type for formatting inline changes.
   */
  public static final String INLINE_FORMATTING_TYPE = "ro-edf-inline-formatting";

  /**
   * Change type for block formatting changes.
   */
  public static final String BLOCK_FORMATTING_TYPE = "ro-edf-block-formatting";

  /**
   * Change type for common changes.
   */
  public static final String CHANGE_TYPE = "ro-edf-change";

  /**
   * Property name for {@link ChangeConfig} modifications
   */
  public static final String CHANGE_CONFIG_PROPERTY = "changeConfig";

  /**
   * Property name for the
   * {@link #setEnableReadOnlyFinalizations(boolean)} property.
   */
  public final static String ENABLE_READ_ONLY_FINALIZATIONS_PROPERTY = "enableReadOnlyFinalizations";

  /**
   * This mask is used for backward searches and for the wrap-around retry in selectChange.
   */
  private final static ChangeMask CHANGE_MASK = new ChangeMask(1, 3, 4, 0);

  XMLEditorKit editorKit3;

  ChangeList changeList;

  ChangeConfig changeConfig;

  private ChangeConfigListener configListener;

  private CurrentChangesElementList currentChanges = new CurrentChangesElementList();

  private DefaultRecorder recorder;

  private HashMap<String, FinalizationHandler> finalizationHandlers;

  private boolean enableReadOnlyFinalizations;

  Caret caret;

  private CaretSelectionHandler caretSelectionListener;

  private ComponentListener2 componentListener;

  /**
   * Creates and sets up the toolkit. Does basic initialization, such as
   * attaching listeners.
   * 
   * @param editorKit
   *          the {@link XMLEditorKit} to which this toolkit is assigned
   */
  public ChangeToolkit(XMLEditorKit editorKit) {
    super(editorKit);

    if (editorKit != null) {
      this.editorKit3 = editorKit;

      currentChanges.setEditorKit(editorKit);

      // The caret is attached before the listener is registered, so a caret that already exists
      // gets its selection handler.
      refreshCaret();

      editorKit.addPropertyChangeListener("caret", new CaretListener());
    }

    if (editorKit != null) {
      componentListener = new ComponentListener2();
      editorKit.addPropertyChangeListener("component", componentListener);
    }
  }

  private void attachCaret(Caret caret2) {
    // Setting the same caret again does nothing, so the handler is never registered twice.
    if (!ObjectUtils.equal(caret2, this.caret)) {
      // remove the selection handler. This is crucial because, if there
      // are pending selection events posted and a new Caret is set (which
      // contains a new section selection handler), we may receive
      // events for the old section selection. We are only interested in
      // the last seen selection event, so remove the handler for the old
      // caret.
      if (this.caret != null) {
        // The handler is removed before the field is replaced, so a handler is only ever attached
        // to the current caret.
        this.caret.getSelectionManager().removeSelectionHandler(caretSelectionListener);
        caretSelectionListener = null;
      }

      this.caret = caret2;

      if (this.caret != null) {
        caretSelectionListener = new SectionSelectionHandler();
        this.caret.getSelectionManager().addSelectionHandler(caretSelectionListener);
      }
    }
  }

  final void refreshCaret() {
    attachCaret(getCaret());
  }

  public final void setChangeList(ChangeList changeList2) {
    // Only the listener is re-registered on a change. The config is then refreshed, so listeners
    // see a changeConfig property event whenever the new list's section config differs from the
    // current one.
    if (!ObjectUtils.equal(changeList2, this.changeList)) {
      if (this.changeList != null) {
        this.changeList.removePropertyChangeListener("sectionConfig", configListener);
      }

      this.changeList = changeList2;

      if (this.changeList != null) {
        if (configListener == null) {
          configListener = new ChangeConfigListener();
        }
        this.changeList.addPropertyChangeListener("sectionConfig", configListener);
      } else {
        // The listener is dropped together with the list and recreated lazily the next time a
        // non-null list is set.
        configListener = null;
      }

      refreshChangeConfig();
    }
  }

  public final ChangeList getChangeList() {
    return changeList;
  }

  final void setChangeConfig(ChangeConfig changeConfig2) {
    if (!ObjectUtils.equal(changeConfig2, this.changeConfig)) {
      ChangeConfig oldConfig = this.changeConfig;

      this.changeConfig = changeConfig2;

      // A null config forces recording off. DefaultRecorderExt also refuses to enable recording
      // until a config is present.
      if ((this.changeConfig == null) && (recorder != null)) {
        recorder.setEnabled(false);
      }

      firePropertyChange(CHANGE_CONFIG_PROPERTY, oldConfig, changeConfig2);
    }
  }

  final void refreshChangeConfig() {
    setChangeConfig(changeList != null ? (ChangeConfig) changeList.getSectionConfig() : null);
  }

  public final ChangeConfig getChangeConfig() {
    return changeConfig;
  }

  public final ChangeCollector getChangeCollector() {
    if (changeList != null) {
      return changeList.getChangeCollector();
    }

    return null;
  }

  /**
   * Returns the change at the given point.
   * 
   * @param point
   *          the point
   * 
   * @return the {@link Change} or null
   */
  final Change findChangeAt(RangePoint point) {

    if (point != null) {
      if (changeList != null) {
        // Three lookups are possible. A plain range is searched directly. A special block is
        // searched as its block node. A normal block is searched at the direct range at the point,
        // then at the indirect range, and finally falls back to the whole block node when there is
        // no indirect range.
        Range range = editorKit3.getEditableBlockElement(point);

        if (range != null) {
          if (!(range instanceof BlockElement)) {
            return (Change) getChangeCollector().findChange(range, true, null);
          }

          BlockElement block = (BlockElement) range;
          // handle special block elements case
          if (block.isSpecialBlock()) {
            return findBlockChange(block);
          }

          // first look for the changes directly at the point, then for the
          // indirect ones
          ElementRange direct = block.getDirectRange(point);
          if (direct != null) {
            Change change = (Change) getChangeCollector().findChange(direct, true, null);
            if (change != null) {
              return change;
            }
          }

          ElementRange indirectRange = block.getIndirectRange(point);

          if (indirectRange == null) {
            return findBlockChange(block);
          }

          // If nothing is found in the indirect range, the method returns null and does not fall
          // back to the block node.
          Change change = (Change) getChangeCollector().findChange(indirectRange, true, null);

          if (change != null) {
            return change;
          }
        }
      }
    }

    return null;
  }

  private Change findBlockChange(BlockElement block) {
    if (block != null) {
      Element blockNode = block.getBlockNode();

      if (blockNode != null) {
        ElementRange range = new ElementRange();
        range.selectNode(blockNode);
        return (Change) getChangeCollector().findChange(range, true, null);
      }
    }

    return null;
  }

  public final ElementList getCurrentChangeList() {
    return currentChanges;
  }

  public final DefaultRecorder getRecorder() {
    if (recorder == null) {
      // The recorder is created lazily on first access and is always the subclass that applies the
      // config rule.
      recorder = new DefaultRecorderExt();
    }

    return recorder;
  }

  /**
   * Registers a {@link FinalizationHandler} with this toolkit. If a handler with
   * the same type is already registered, the old handler gets replaced.
   * 
   * @param type
   *          the change type
   * @param handler
   *          the {@link FinalizationHandler}
   */
  public void putFinalizationHandler(String type, FinalizationHandler handler) {
    // A null handler is ignored, so it cannot be used to clear a type; use
    // removeFinalizationHandler for that.
    if (handler != null) {
      if (finalizationHandlers == null) {
        finalizationHandlers = new HashMap<String, FinalizationHandler>();
      }

      finalizationHandlers.put(type, handler);
    }
  }

  /**
   * Removes the {@link FinalizationHandler} from the given change type.
   * 
   * @param type
   *          the change type
   */
  public void removeFinalizationHandler(String type) {
    if (finalizationHandlers != null) {
      finalizationHandlers.remove(type);
    }
  }

  /**
   * Returns the {@link FinalizationHandler} registered for the given change
   * type.
   * 
   * @param type
   *          the change type
   * @return the handler or null
   */
  public FinalizationHandler getFinalizationHandler(String type) {
    if ((type != null) && (finalizationHandlers != null)) {
      return finalizationHandlers.get(type);
    }

    return null;
  }

  /**
   * Returns the {@link FinalizationHandler} registered for the given
   * {@link Change} type.
   * 
   * @param change
   *          the change
   * @return the handler or null
   */
  public FinalizationHandler getFinalizationHandler(Change change) {
    if (changeConfig != null) {
      return getFinalizationHandler(changeConfig.getChangeType(change));
    }

    return null;
  }

  /**
   * Returns whether the given {@link Change} can be finalized from within the
   * current toolkit.
   * 
   * @param change
   *          the {@link Change}
   * @param type
   *          the finalization type to check for ({@link #SKIP_MODE_ACCEPTED} or
   *          {@link #SKIP_MODE_REJECTED})
   * @return true if it can
   */
  public boolean canBeFinalized(Change change, int type) {
    FinalizationHandler handler = getFinalizationHandler(change);

    return (handler != null) && (handler.canFinalize(type));
  }

  /**
   * Returns whether any of the {@link Change Changes} in the {@link ListModel}
   * can be finalized from within the current toolkit.
   * 
   * @param model
   *          the {@link ListModel} (a {@link ElementList} may be used, too)
   * 
   * @param type
   *          the finalization type to check for ({@link #SKIP_MODE_ACCEPTED} or
   *          {@link #SKIP_MODE_REJECTED})
   * 
   * @return true if at least one change can be finalized
   * 
   * @see #canBeFinalized(Change, int)
   */
  public boolean canBeFinalized(ListModel model, int type) {
    if (model != null) {
      int count = model.getSize();

      for (int i = 0; i < count; i++) {
        if (canBeFinalized((Change) model.getElementAt(i), type)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Controls whether changes can be finalized even if they are in a read-only
   * area.
   * 
   * @param enable
   *          true if read-only regions should be ignored
   */
  public void setEnableReadOnlyFinalizations(boolean enable) {
    if (enable != enableReadOnlyFinalizations) {
      this.enableReadOnlyFinalizations = enable;

      // The old value is always the negation of the new one, because an event is fired only when
      // the value flips.
      firePropertyChange(ENABLE_READ_ONLY_FINALIZATIONS_PROPERTY, !enable, enable);
    }
  }

  /**
   * Gets whether read-only finalizations are enabled.
   * 
   * @return true if enabled
   * 
   * @see #setEnableReadOnlyFinalizations
   */
  public boolean getEnableReadOnlyFinalizations() {
    return enableReadOnlyFinalizations;
  }

  // Public API
  // -----------------------------------------------------------------------

  /**
   * Accepts all changes which are currently in the caret location.
   */
  public void acceptCurrentChanges() {
    acceptChangeList(getCurrentChangeList());
  }

  /**
   * Rejects all changes which are currently in the caret location.
   */
  public void rejectCurrentChanges() {
    rejectChangeList(getCurrentChangeList());
  }

  /**
   * Accepts all changes in the document.
   */
  public void acceptAllChanges() {
    acceptChangeList(getChangeList());
  }

  /**
   * Rejects all changes in the document.
   */
  public void rejectAllChanges() {
    rejectChangeList(getChangeList());
  }

  /**
   * Accepts all changes in the given {@link ListModel}.
   * 
   * @param changeList2
   *          the changes, a {@link ChangeList} may also be used
   */
  public void acceptChangeList(ListModel changeList2) {
    // Empty or null lists create no finalizer. Each call builds a new ChangeFinalizer that copies
    // the current read-only setting.
    if ((changeList2 != null) && (changeList2.getSize() > 0)) {
      ChangeFinalizer finalizer = new ChangeFinalizer(getEditorKit());

      finalizer.setChanges(changeList2);
      finalizer.setSkipMode(SKIP_MODE_ACCEPTED);
      finalizer.setEnableReadOnlyFinalizations(enableReadOnlyFinalizations);
      finalizer.execute();
    }
  }

  /**
   * Rejects all changes in the given {@link ListModel}.
   * 
   * @param changeList2
   *          the changes, a {@link ChangeList} may also be used
   */
  public void rejectChangeList(ListModel changeList2) {
    if ((changeList2 != null) && (changeList2.getSize() > 0)) {
      ChangeFinalizer finalizer = new ChangeFinalizer(getEditorKit());

      finalizer.setChanges(changeList2);
      finalizer.setSkipMode(SKIP_MODE_REJECTED);
      finalizer.setEnableReadOnlyFinalizations(enableReadOnlyFinalizations);
      finalizer.execute();
    }
  }

  /**
   * Accepts the given {@link Change}.
   * 
   * @param change
   *          the {@link Change}
   */
  public void acceptSingleChange(Change change) {
    if (change != null) {
      ChangeFinalizer finalizer = new ChangeFinalizer(getEditorKit());

      finalizer.setChange(change);
      finalizer.setSkipMode(SKIP_MODE_ACCEPTED);
      finalizer.setEnableReadOnlyFinalizations(enableReadOnlyFinalizations);
      finalizer.execute();
    }
  }

  /**
   * Rejects the given {@link Change}.
   * 
   * @param change
   *          the {@link Change}
   */
  public void rejectSingleChange(Change change) {
    if (change != null) {
      ChangeFinalizer finalizer = new ChangeFinalizer(getEditorKit());

      finalizer.setChange(change);
      finalizer.setSkipMode(SKIP_MODE_REJECTED);
      finalizer.setEnableReadOnlyFinalizations(enableReadOnlyFinalizations);
      finalizer.execute();
    }
  }

  /**
   * Selects the next change, starting at the current caret position.
   */
  public void selectNextChange() {
    selectChange(false);
  }

  /**
   * Selects the previous change, starting at the current caret position.
   */
  public void selectPreviousChange() {
    selectChange(true);
  }

  /**
   * Selects a change starting at the current caret position (depending on the
   * direction).
   * 
   * @param previous
   *          true for selecting the previous change, false for the next
   */
  public void selectChange(boolean previous) {
    selectChange(previous, SKIP_MODE_NONE);
  }

  /**
   * Selects a change starting at the current caret position (depending on the
   * direction).
   * 
   * @param previous
   *          true for selecting the previous change, false for the next
   * @param skipMode
   *          the mode to determine which changes should be skipped
   */
  public void selectChange(boolean previous, int skipMode) {
    ChangeCollector changeCollector = getChangeCollector();
    Caret caret = getCaret();

    if ((changeCollector != null) && (caret != null)) {
      // Strategy: We collect changes using the order dictated by skipMode,
      // starting at the caret position. If no change can be found, we
      // search again in the other direction.

      // Note: We need to expand the caret selection in order to find the origin.
      // This is because the caret may have a selection whose start is right
      // before the next or previous change. The expansion ensures that even
      // in such cases, the correct change is found.
      RangePoint originMinPoint = getSelectionStartPoint(caret, !caret.hasDotOnly());

      // search the complete document because at this moment we don't know
      // which change is the next or previous. The collector will stop
      // if its found.
      ElementRange range = ElementRange.of(changeCollector.getRoot());
      // The mask is chosen by direction: a backward search uses CHANGE_MASK and a forward search
      // uses NO_MASK. The fallback search below always uses CHANGE_MASK. skipMode adds a
      // FinalizationFilter, so changes that can already be accepted or rejected in that mode are
      // passed over.
      Object change =
          changeCollector.findAdjacentChange(range, originMinPoint, previous, previous, createSelectionFilter(skipMode, previous
              ? CHANGE_MASK : ChangeMask.NO_MASK));

      // we may not have a change after our current dot position, but
      // the document may contain one. Hence, search again in the other
      // direction
      if (change == null) {
        // This is the wrap-around search. It starts from the same origin but runs in the opposite
        // direction. If it also finds nothing, selectSingleChange receives null and the selection
        // stays as it is.
        change =
            changeCollector.findAdjacentChange(range, originMinPoint, !previous, previous, createSelectionFilter(skipMode,
                CHANGE_MASK));
      }

      selectSingleChange((Change) change);
    }
  }

  private RangePoint getSelectionStartPoint(Caret caret, boolean hasSelection) {
    // get the point of the caret selection which we will use as origin
    // TODO: perhaps we need another collector method which accepts more than
    // n point and seeks for the nearest change which lies behind these points
    // (rather than correcting the points outside the collector, as we do now)
    RangePoint originMinPoint = caret.getMinBoundaryPoint();

    // only do expansion on the origin when the caret has a selection
    if (hasSelection && (originMinPoint != null)) {
      Node originNode = originMinPoint.getNode();

      // the caret lies right behind the position of some change node.
      // We need to expand the origin to the part of that change node.
      // Otherwise, the collector would find this node again as nearest
      // change, thus making selection impossible.
      if (originMinPoint.getOffset() == RangePoint.getOffsetOfNode(originNode)) {
        if (originNode != null) {
          Node nodeBefore = originNode.getNextSibling();
          // The caret's own boundary node is not tested here, only its next sibling. If that
          // sibling is a change boundary, the origin moves onto it so the collector does not
          // return the same change again. changeConfig must be non-null at this point.
          if (changeConfig.isChangeBoundary(nodeBefore)) {
            originMinPoint.setNode(nodeBefore);
          }
        }
      }
    }

    return originMinPoint;
  }

  private final ChangeFilterSet createSelectionFilter(int skipMode, ChangeMask mask) {
    ChangeFilterSet filterSet = new ChangeFilterSet();
    filterSet.setMask(mask);
    if (skipMode != SKIP_MODE_NONE) {
      filterSet.addFilter(new FinalizationFilter(skipMode));
    }

    return filterSet;
  }

  /**
   * Selects the change list, i.e. all changes contained in it.
   * 
   * @param changeList2
   *          the change list
   */
  public void selectChangeList(ListModel changeList2) {
    if (changeList2 != null) {
      int count = changeList2.getSize();

      if (count > 0) {
        Caret caret = getCaret();

        if (caret != null) {
          ElementRange[] selection = new ElementRange[count];

          for (int i = 0; i < count; i++) {
            Change change = (Change) changeList2.getElementAt(i);

            if (change != null) {
              selection[i] = (ElementRange) change.toRange(new ElementRange(), false, false);
            }
          }

          caret.select(selection);
        }
      }
    }
  }

  /**
   * Selects the change.
   * 
   * @param change
   *          the change
   */
  public void selectSingleChange(Change change) {
    if (change != null) {
      Caret caret = getCaret();

      if (caret != null) {
        caret.select(change.toRange(new ElementRange(), false, false));
      }
    }
  }

  /**
   * Returns whether the change is an "empty" change, i.e. a change without
   * content.
   * 
   * @param change
   *          the {@link Change}
   * @return true if empty
   */
  public final boolean isEmpty(Change change) {
    return ((change != null) && (!hasContent(change)));
  }

  /**
   * Returns whether the change contains any "content", e.g. text or properties.
   * 
   * @param change
   *          the change
   * 
   * @return true if it has content
   */
  public boolean hasContent(Change change) {
    // Collapsed changes and changes whose type is unknown count as having no content.
    if ((change != null) && (!change.isCollapsed()) && (changeConfig != null)) {
      String type = changeConfig.getChangeType(change);

      if (type != null) {
        if (type.equals(INLINE_FORMATTING_TYPE) || (type.equals(BLOCK_FORMATTING_TYPE))) {
          // A formatting change needs both stored properties and some text. A text-only check here
          // would not ignore whitespace-only NBSP content.
          return hasProperties(change) && hasTextContent(change, false);
        } else {
          return hasTextContent(change, true);
        }

      }
    }

    return false;
  }

  private boolean hasTextContent(Change change, boolean matchNBSP) {
    // The range is asked for with both flags set. The first text range found between its start and
    // end decides whether the change has content.
    Range range = change.toRange(new ElementRange(), true, true);

    Node lastRangeNode = range.getEndContainer();
    int lastRangeOffset = range.getEndOffset();
    EditableElementIterator elementIterator = this.editorKit3.getEditableElementIterator();

    ElementRange textRange =
        elementIterator.findNextTextRange(range.getStartContainer(), range.getStartOffset(), lastRangeNode, lastRangeOffset,
            true);

    // The change contains text, but it may be just a single NBSP
    if (textRange != null) {
      if (matchNBSP) {
        // A single NBSP counts as content only if more text starts before the end of the change.
        // For example, a change holding just one NBSP and nothing after it is empty.
        if (editorKit3.getInlineToolkit().isSingleNBSP(textRange)) {
          ElementRange nextTextRange =
              elementIterator.findNextTextRange(textRange.getEndContainer(), textRange.getEndOffset(), null, 0, true);
          if ((nextTextRange != null)
              && (RangePoint.compare(lastRangeNode, lastRangeOffset, nextTextRange.getStartContainer(),
                  nextTextRange.getStartOffset()) > 0)) {
            return true;
          } else {
            return false;
          }
        }
      }

      return true;
    }

    return false;
  }

  private boolean hasProperties(Change change) {
    if (changeList != null) {
      ChangeProperties properties = changeList.getPropertyList().getPropertiesFor(change);

      return (properties != null) && (properties.size() > 0);
    }

    return false;
  }

  /**
   * Returns a presentable change type.
   * 
   * @param change
   *          the change
   * @return the name or null, if no change type is set
   */
  public String getPresentableType(Change change) {
    if ((change != null) && (changeConfig != null)) {
      return getPresentableType(changeConfig.getChangeType(change));
    }

    return null;
  }

  /**
   * Returns a presentable change type.
   * 
   * @param type
   *          the change type
   * 
   * @return the name or null, if no change type is set
   */
  public String getPresentableType(String type) {
    if (type != null) {
      FinalizationHandler handler = getFinalizationHandler(type);

      if (handler != null) {
        return handler.getPresentableName();
      } else {
        // A type with no registered handler still gets a label instead of null.
        return "Unknown Change";
      }
    }

    return null;
  }

  /**
   * Returns a presentable representation of the change, e.g. the text content in
   * a human readable format.
   * 
   * @param change
   *          the change
   * 
   * @return the text or null
   */
  public String getChangeText(Change change) {
    ChangeText textBuilder =
        editorKit3.getComponent().getViewRoot().getChangesManager().getChangeText();

    return (textBuilder != null) ? textBuilder.getText(change) : null;
  }

  final boolean containsVisibleChange(Range range) {
    if ((range != null) && (changeList != null) && (changeConfig != null)) {
      ChangeListStyleRange listStyle = getChangeListStyleRange();

      if (listStyle != null) {
        boolean showInsertions = isInsertionShown(listStyle);
        boolean showDeletions = isDeletionShown(listStyle);

        if (showInsertions || showDeletions) {
          ChangeCollector collector = changeList.getChangeCollector();

          return (collector.findChange(range, false, new InsertionDeletionFilter(showInsertions, showDeletions)) != null);
        }
      }
    }

    return false;
  }

  private boolean isInsertionShown(ChangeListStyleRange listStyle) {
    // Only display modes 3 and 4 count as visible. Every other mode hides that kind of change.
    switch (listStyle.getInsertionDisplayMode()) {
    case 3:
    case 4:
      return true;

    default:
      return false;
    }
  }

  private boolean isDeletionShown(ChangeListStyleRange listStyle) {
    switch (listStyle.getDeletionDisplayMode()) {
    case 3:
    case 4:
      return true;

    default:
      return false;
    }
  }

  /**
   * Maximizes the range to it's document bounds, e.g. skips all non-text nodes
   * at begin and end.
   * 
   * @param range
   *          the range
   * 
   * @return the modified range (the original range object is *not* changed)
   */
  public final ElementRange maximizeRange(Range range) {
    ElementRange resultRange = new ElementRange(range);
    EditableElementIterator iterator = editorKit3.getEditableElementIterator();

    // Both ends search with the last flag set to true. This is what separates this method from
    // getNormalizedRange, which passes false for the start search.
    ElementRange start =
        iterator.findPreviousTextRange(range.getStartContainer(), range.getStartOffset(), null, 0, true);

    if (start != null) {
      // The start moves to the end of the preceding text, and the end moves to the start of the
      // following text. This widens the range over the non-text nodes around it.
      resultRange.setStart(start.getEndContainer(), start.getEndOffset());
    }

    ElementRange end =
        iterator.findNextTextRange(range.getEndContainer(), range.getEndOffset(), null, 0, true);

    if (end != null) {
      resultRange.setEnd(end.getStartContainer(), end.getStartOffset());
    }

    return resultRange;
  }

  /**
   * Normalizes the range to it's document bounds, e.g. skips all non-text nodes
   * at begin and end.
   * 
   * @param range
   *          the range
   * 
   * @return the modified range (the original range object is *not* changed)
   */
  public final ElementRange getNormalizedRange(Range range) {
    ElementRange resultRange = new ElementRange(range);
    EditableElementIterator iterator = editorKit3.getEditableElementIterator();

    ElementRange start =
        iterator.findPreviousTextRange(range.getStartContainer(), range.getStartOffset(), null, 0, false);

    if (start != null) {
      resultRange.setStart(start.getEndContainer(), start.getEndOffset());
    }

    ElementRange end =
        iterator.findNextTextRange(range.getEndContainer(), range.getEndOffset(), null, 0, true);

    if (end != null) {
      resultRange.setEnd(end.getStartContainer(), end.getStartOffset());
    }

    return resultRange;
  }

  /**
   * Normalizes the range to it's document bounds, e.g. skips all non-text nodes
   * at begin and end.
   * 
   * @param ranges
   *          the ranges
   * 
   * @return the normalized ranges (the original range objects are *not* changed)
   */
  public final Range[] getNormalizedRanges(Range[] ranges) {
    // A null array throws here. Null elements are passed through to getNormalizedRange.
    Range[] normalized = new Range[ranges.length];

    for (int i = 0; i < ranges.length; i++) {
      normalized[i] = getNormalizedRange(ranges[i]);
    }

    return normalized;
  }

  public final ElementRange getNormalizedRange(Range range, boolean keepStart, boolean keepEnd) {
    ElementRange resultRange = new ElementRange(range);

    // start
    adjustBoundary(resultRange, false, !keepStart);

    // end

    adjustBoundary(resultRange, true, keepEnd);

    return resultRange;
  }

  private void adjustBoundary(Range range, boolean forEnd, boolean forward) {
    Node node;
    int offset;

    if (forEnd) {
      node = range.getEndContainer();
      offset = range.getEndOffset();
    } else {
      node = range.getStartContainer();
      offset = range.getStartOffset();
    }

    EditableElementIterator iterator = editorKit3.getEditableElementIterator();
    // The search first runs in the requested direction and snaps to the far side of the text it
    // finds. If nothing is found there, it searches the other way and snaps to the near side. If
    // neither search finds text, the boundary stays where it was.
    ElementRange searchResult = iterator.findTextRange(node, offset, null, 0, forward);

    if (searchResult != null) {
      if (forward) {
        node = searchResult.getEndContainer();
        offset = searchResult.getEndOffset();
      } else {
        node = searchResult.getStartContainer();
        offset = searchResult.getStartOffset();
      }
    } else {
      searchResult = iterator.findTextRange(node, offset, null, 0, !forward);

      if (searchResult != null) {
        if (forward) {
          node = searchResult.getStartContainer();
          offset = searchResult.getStartOffset();
        } else {
          node = searchResult.getEndContainer();
          offset = searchResult.getEndOffset();
        }
      }
    }

    if (forEnd) {
      range.setEnd(node, offset);
    } else {
      range.setStart(node, offset);
    }
  }

  final ChangeListStyleRange getChangeListStyleRange() {
    EditorComponent component = getComponent();

    if (component != null) {
      return component.getChangeListStyleRange();
    }

    return null;
  }

  // Inner Classes
  // -----------------------------------------------------------------------

  // Collects the changes at the caret's dot or selection.
  final class CurrentChangesElementList extends AbstractCaretElementList {

    @Override
    protected void collectForDot(Caret caret, List list) {
      Change change = findChangeAt(caret.getDot());
      if (change != null) {
        list.add(change);
      }
    }

    @Override
    protected void collectForSelection(Caret caret, List list) {
      ChangeCollector collector = getChangeCollector();

      if (collector != null) {
        if (caret.hasSelectionList()) {
          ElementRange[] selections = caret.getSelectionList();

          if (selections != null) {
            int count = selections.length;
            for (int i = 0; i < count; i++) {
              // Each range is minimized in place, so the caret's own selection objects are
              // modified.
              editorKit3.getInlineToolkit().minimizeRange(selections[i]);
            }

            collector.collectChanges(selections, false, list, false, null);
          }
        } else if (caret.hasSelection()) {
          ElementRange selection = caret.getSelection();
          // If the selection starts and ends in the same section, only that section is reported.
          // The range collection below is skipped.
          Change change = getSectionForRange(selection);
          if (change != null) {
            list.add(change);
          } else {
            editorKit3.getInlineToolkit().minimizeRange(selection);
            collector.collectChangesInRange(selection, false, list, false, null);
          }
        }
      }
    }

    @Override
    protected void listChanged(List list) {
    }

    private Change getSectionForRange(Range range) {
      Node start = NodeUtils.getNodeAt(range.getStartContainer(), range.getStartOffset());
      // The end offset minus one selects the last node inside the range. This assumes the range is
      // not empty at offset 0. changeList must be non-null here.
      Node last = NodeUtils.getNodeAt(range.getEndContainer(), range.getEndOffset() - 1);

      Change sectionStart = changeList.getSection(start);
      if (sectionStart != null) {
        Change sectionEnd = changeList.getSection(last);
        if (sectionEnd == sectionStart) {
          return sectionStart;
        }
      }

      return null;
    }
  }

  final class ChangeConfigListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      refreshChangeConfig();
    }
  }

  final class CaretListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      refreshCaret();
    }
  }

  final class DefaultRecorderExt extends DefaultRecorder {

    @Override
    public void setEnabled(boolean value) {
      // Disabling always goes through. Enabling goes through only while a ChangeConfig is set, so
      // recording never runs without a config.
      if (!value || (changeConfig != null)) {
        super.setEnabled(value);
      }
    }
  }

  final class FinalizationFilter implements ChangeFilter {

    private final int mode;

    /**
     * Creates a new filter which sorts out the finalized changes. A finalized
     * change is either accepted or rejected, depending on the mode.
     * 
     * @param mode
     *          the mode
     */
    public FinalizationFilter(int mode) {
      this.mode = mode;
    }

    @Override
    public boolean accept(Change change) {
      FinalizationHandler handler = getFinalizationHandler(change);

      // A change passes the filter when nothing could finalize it in this mode, meaning no handler
      // exists or the handler declines.
      return (handler == null) || (!handler.canFinalize(mode));
    }
  }

  final class SectionSelectionHandler implements CaretSelectionHandler {

    @Override
    public SelectionDescriptor createSelection(int x, int y, final BoxView view) {
      if (view != null) {
        ChangeListStyleRange listStyle = getChangeListStyleRange();

        if ((changeList != null) && (listStyle != null)) {
          // find the change which contains the view
          Change section = changeList.getSection(listStyle.getContainingChangeNode(view));

          if (section != null) {
            final ElementRange[] selection = new ElementRange[1];
            selection[0] = (ElementRange) section.toRange(new ElementRange(), false, false);

            // A click on a view inside a change selects the whole section as a single range.
            return caret.getSelectionManager().createSelection(selection, true);
          }
        }
      }

      return null;
    }
  }

  final class InsertionDeletionFilter extends ChangeFilterSet implements ChangeFilter {

    private final boolean insertionHidden;

    private final boolean deletionHidden;

    /**
     * Creates the filter.
     * 
     * @param showInsertions
     *          if insertions are shown
     * @param showDeletions
     *          if deletions are shown
     */
    public InsertionDeletionFilter(boolean showInsertions, boolean showDeletions) {
      // Despite the field names, these hold the "shown" flags as given: accept keeps an insertion
      // or deletion only while its flag is false, and changes of any other type are always kept.
      this.insertionHidden = showInsertions;
      this.deletionHidden = showDeletions;

      setMask(ChangeMask.DEFAULT_MASK);
      addFilter(this);
    }

    @Override
    public boolean accept(Change change) {
      String type = changeConfig.getChangeType(change);

      if (type != null) {
        if (type.equals(INSERTION_TYPE)) {
          return !insertionHidden;
        } else if (type.equals(DELETION_TYPE)) {
          return !deletionHidden;
        }
      }

      return true;
    }
  }

  final class ComponentListener2 implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      // For the old component, reset the provider of the changes manager
      // if no new component is set
      if (evt.getOldValue() != null) {
        ChangesManager manager = ((EditorComponent) evt.getOldValue()).getViewRoot().getChangesManager();

        // A detached old component gets a plain ChangeText provider only when nothing replaces it.
        // Otherwise the new component's provider is set below.
        if (evt.getNewValue() == null) {
          manager.setProvider(new ChangeText(manager));
        }
      }

      // If a new component is set, we must install our change presentation
      // provider
      if (evt.getNewValue() != null) {
        ChangesManager manager = ((EditorComponent) evt.getNewValue()).getViewRoot().getChangesManager();

        // The provider references this toolkit, so getChangeText on the component delegates back
        // here.
        manager.setProvider(new ChangeManagerListener(ChangeToolkit.this));
      }
    }
  }

  /**
   * Toggles the recorder.
   */
  public static class RecorderToggleAction extends ToggleAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public RecorderToggleAction(String name, XMLEditorKit editorKit, String iconClassName) {
      super(name, true, editorKit, iconClassName, 3, "enabled", false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Object getToggleTarget() {
      return getChangeToolkit().getRecorder();
    }
  }

  /**
   * Accepts all changes in the current caret selection.
   */
  public static class AcceptCurrentChangesAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public AcceptCurrentChangesAction(String name, boolean noOptionDialog, XMLEditorKit editorKit,
        String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      // The current change list is taken once, at construction. That works because
      // getCurrentChangeList always returns the same instance.
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getCurrentChangeList(),
          ChangeToolkit.SKIP_MODE_ACCEPTED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.acceptCurrentChanges();
      }
    }
  }

  /**
   * Rejects all changes in the current caret selection.
   */
  public static class RejectCurrentChangesAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public RejectCurrentChangesAction(String name, boolean noOptionDialog, XMLEditorKit editorKit,
        String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getCurrentChangeList(),
          ChangeToolkit.SKIP_MODE_REJECTED));
    }

    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.rejectCurrentChanges();
      }
    }
  }

  /**
   * Accepts all changes in the entire document.
   */
  public static class AcceptAllChangesAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public AcceptAllChangesAction(String name, boolean noOptionDialog, XMLEditorKit editorKit, String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      // The change list is read once at construction. If a later setChangeList swaps it, this
      // requirement still watches the old list.
      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(),
          ChangeToolkit.SKIP_MODE_ACCEPTED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.acceptAllChanges();
      }
    }
  }

  /**
   * Rejects all changes in the entire document.
   */
  public static class RejectAllChangesAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public RejectAllChangesAction(String name, boolean noOptionDialog, XMLEditorKit editorKit, String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(),
          ChangeToolkit.SKIP_MODE_REJECTED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.rejectAllChanges();
      }
    }
  }

  /**
   * Selects the next change.
   */
  public static class SelectNextChangeAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public SelectNextChangeAction(String name, boolean noOptionDialog, XMLEditorKit editorKit, String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      addRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.selectChange(false);
      }
    }
  }

  /**
   * Selects the previous change.
   */
  public static class SelectPreviousChangeAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public SelectPreviousChangeAction(String name, boolean noOptionDialog, XMLEditorKit editorKit, String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      addRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.selectChange(true);
      }
    }
  }

  /**
   * Accepts the current change selection and selects the next change.
   */
  public static class AcceptAndSelectNextAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public AcceptAndSelectNextAction(String name, boolean noOptionDialog, XMLEditorKit editorKit, String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(),
          ChangeToolkit.SKIP_MODE_ACCEPTED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        // The accept comes first, so the next search starts after the finalization. The accept
        // skip mode then passes over changes that could still be accepted.
        changeToolkit.acceptCurrentChanges();

        // select the next change using the accept skip mode
        changeToolkit.selectChange(false, SKIP_MODE_ACCEPTED);
      }
    }
  }

  /**
   * Rejects the current change selection and selects the next change.
   */
  public static class RejectAndSelectNextAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public RejectAndSelectNextAction(String name, boolean noOptionDialog, XMLEditorKit editorKit, String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      addRequirement(new FinalizationRequirement(editorKit, editorKit.getChangeToolkit().getChangeList(),
          ChangeToolkit.SKIP_MODE_REJECTED));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performAction(ActionEvent actionEvent) {
      ChangeToolkit changeToolkit = getChangeToolkit();
      if (changeToolkit != null) {
        changeToolkit.rejectCurrentChanges();

        // select the next change using the reject skip mode
        changeToolkit.selectChange(false, SKIP_MODE_REJECTED);
      }
    }
  }

  /**
   * Disables when no change list is available.
   */
  public static class ChangeListRequirementAction extends ChangeToolkitAction {

    /**
     * Creates the action.
     * 
     * @param name
     *          the name
     * @param noOptionDialog
     *          the option dialog flag passed to the base action
     * @param editorKit
     *          the editor kit
     * @param iconClassName
     *          the icon class name
     */
    public ChangeListRequirementAction(String name, boolean noOptionDialog, XMLEditorKit editorKit, String iconClassName) {
      super(name, noOptionDialog, editorKit, iconClassName, 39);

      addRequirement(new ElementListRequirement(editorKit.getChangeToolkit().getChangeList()));
    }
  }
}
