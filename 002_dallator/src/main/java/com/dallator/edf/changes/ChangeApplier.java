package com.dallator.edf.changes;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.ObjectUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

/**
 * This operation class finalize an existing change. This means that the change is either accepted or rejected by the
 * finalization handler of the change.
 */
final class ChangeApplier extends EditOperation {
  //~ Instance fields --------------------------------------------------------------------------------------------------

  // arguments

  /**
   * The single change marker set that has been specified for finalization.
   */
  private Section singleChange;

  /**
   * The model of change marker sets that have been specified for finalization.
   */
  private ListModel changeModel;

  /**
   * The action type to be applied (1 accepts, 2 rejects, 0 does nothing).
   */
  private int action = 0;

  // results

  /**
   * <code>true</code> if the operation has changed the document in a way it has a conclusive result.
   */
  private boolean finalized;

  /**
   * The range of the last successfully finalized change if any.
   */
  private BoundaryPoint acceptedRange;

  // resources

  /**
   * The currently associated editor kit.
   */
  private XMLEditorKit activeKit;

  /**
   * The change toolkit for the currently edited editor kit.
   */
  private ChangeToolkit changeToolkit;

  // transient states

  /**
   * The internal list of all sources that have been specified for the editing operation.
   */
  private ArrayList sourceList;

  /**
   * The internal range to be handled in changes.
   */
  private BoundaryPoint pendingRange;

  //~ Constructors -----------------------------------------------------------------------------------------------------

  /**
   * Creates a new {@link ChangeApplier} instance that is not associated to any {@link
   * XMLEditorKit} that is to be edited.
   */
  public ChangeApplier() {
    this(null);
  }

  /**
   * Creates a new {@link ChangeApplier} instance that is associated to the specified {@link XMLEditorKit}
   * that is to be edited.
   *
   * @param  editorKit  The {@link XMLEditorKit} that is to be edited by this operation.
   */
  public ChangeApplier(XMLEditorKit editorKit) {
    super(editorKit, "Change Finalization");
  }

  //~ Methods ----------------------------------------------------------------------------------------------------------

  /**
   * Specifies the change marker that is to be finalized.
   *
   * @param  change  The change marker to be finalized.
   */
  public void setChange(Section change) {
    // Setting a single change clears the model; setting the model clears the single change.
    this.singleChange = change;
    changeModel = null;
  }

  /**
   * Returns the single set of change marker that has been specified for the operation.
   *
   * @return  The single set of change marker.
   */
  public Section getChange() {
    return singleChange;
  }

  /**
   * Specifies the change marker to be finalized.
   *
   * @param  changes  The list model of change marker to be finalized.
   */
  public void setChangeModel(ListModel changes) {
    this.changeModel = changes;
    singleChange = null;
  }

  /**
   * Returns the set of change marker that has been specified for the editing operation.
   *
   * @return  The set of change marker.
   */
  public ListModel getChangeModel() {
    return changeModel;
  }

  /**
   * Specifies the finalization action to be applied.
   *
   * @param  action  The action to be applied.
   */
  public void setAction(int action) {
    this.action = action;
  }

  /**
   * Returns the action to be applied.
   *
   * @return  The action to be applied.
   */
  public int getAction() {
    return action;
  }

  /**
   * Returns <code>true</code> if the specified change has been changed in a finalizing edit operation.
   *
   * @return  <code>true</code> if the operation has changed the document in a way it has a conclusive result.
   */
  public boolean isFinalized() {
    return finalized;
  }

  /**
   * Returns the range of the last successfully finalized change. If no change has been finalized the result is
   * <code>null</code>.
   *
   * @return  The range of the finalized change or <code>null</code>.
   */
  public BoundaryPoint getAcceptedRange() {
    return acceptedRange;
  }

  // services

  /**
   * Does the finalization of all specified change marker.
   */
  @Override
  public void doEdit() {
    resetResults();

    try {
      activeKit = getEditorKit();
      changeToolkit = (activeKit != null) ? activeKit.getChangeToolkit() : null;

      // With action 0, or with no kit or toolkit, nothing is finalized and finalized stays false.
      if ((activeKit != null) && (changeToolkit != null) && (action != 0)) {
        // try to finish the specified change marker if there is handler for the type
        if (singleChange != null) {
            finalizeChange(singleChange);
        } else if (changeModel != null) {
          // Changes are finalized in model order. In the end, acceptedRange holds the range of the
          // last change that succeeded, and finalized is true if any change succeeded.
          Object[] changeArray = ObjectUtils.toObjectArray(changeModel);

          // the changes are finalized one after another
          for (Object aChangeArray : changeArray) {
              finalizeChange((Section) aChangeArray);
          }
        }
      }
    } finally {
      // Only temporary resources are released here. finalized and acceptedRange stay readable
      // until the next doEdit resets them.
      releaseResources();
    }
  }

  /**
   * Finalizes the specified change marker. If there is a matching handler for the specified change type the finalizing
   * operation is applied if supported.
   *
   * @param  change  The change marker to be finalized.
   */
  private void finalizeChange(Section change) {
    // we must have a change marker to be worked on
    if (change != null) {
      // we can only apply a finalizing operation if we have working handler
      ChangeType changeType = changeToolkit.getFinalizationHandler(change);

      // if we have changing operation and request matches the specified action
      if ((changeType != null) && (changeType.hasCapability(action))) {
        // Only an action the handler reports as supported gets this far.
        switch (action) {
          // accept the change marker
          case 1: {
            // Names are cleared for each change, so names set for an earlier change in this run do
            // not remain. When no operation is available, only the default name applies.
            setUndoPresentationName(null);
            setRedoPresentationName(null);
            setPresentationName(null);
            setDefaultPresentationName("Acception");

            ChangeAcceptOperation op = changeType.createOperation();

            if (op != null) {
              // store the range of the change for later access
              pendingRange = BoundaryPoint.of(change.getBoundary());

              // set the list of sources for the acceptance operation
              prepareSources();
              op.setEditorKit(activeKit);
              op.setItems(sourceList);
              op.setRecording(isRecording());
              op.setSilent(isSilent());
              op.setChange(change);

              // take the presentation names from the inner operation
              setUndoPresentationName(op.getUndoPresentationName());
              setRedoPresentationName(op.getRedoPresentationName());
              setPresentationName(op.getPresentationName());

              // let the subsequent manipulation be done
              op.doEdit();

              // the operation has done something successfully
              if (op.isFinalized()) {
                // acceptedRange changes only on success, so a later failing change keeps the
                // previous result.
                acceptedRange = pendingRange;
                pendingRange = null;

                finalized = true;
              }
            }

            break;
          }

          // reject the change marker
          case 2: {
            setUndoPresentationName(null);
            setRedoPresentationName(null);
            setPresentationName(null);
            setDefaultPresentationName("Rejection");

            ChangeOperation op = changeType.getOperation();

            if (op != null) {
              // store the range of the change for later access
              pendingRange = BoundaryPoint.of(change.getBoundary());

              // set the list of sources for the rejection operation
              prepareSources();
              op.setEditorKit(activeKit);
              op.setItems(sourceList);
              op.setRecording(isRecording());
              op.setSilent(isSilent());
              op.setRange(change);

              // take the presentation names from the inner operation
              setUndoPresentationName(op.getUndoPresentationName());
              setRedoPresentationName(op.getRedoPresentationName());
              setPresentationName(op.getPresentationName());

              // let the subsequent manipulation be done
              op.doEdit();

              // the operation has done something successfully
              if (op.isApplicable()) {
                acceptedRange = pendingRange;
                pendingRange = null;

                finalized = true;
              }
            }

            break;
          }

          default: {
            // nothing to do
          }
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected CaretEditObserver createCaretLink() {
    return new ChangeCaretOperation();
  }

  /**
   * Resets all state switches and results to be fresh for a new editing operation.
   */
  private void resetResults() {
    finalized = false;
    acceptedRange = null;
  }

  /**
   * Cleans all temporary resources as the list of sources that have been specified for this operation.
   */
  private void releaseResources() {
    activeKit = null;
    changeToolkit = null;
    pendingRange = null;

    if (sourceList != null) {
      sourceList.clear();
    }
  }

  /**
   * Creates and prepares the internal list of sources that have been specified for the editing operation.
   */
  private void prepareSources() {
    // prepare the helper array for sources
    if (sourceList == null) {
      sourceList = new ArrayList();
    } else {
      sourceList.clear();
    }

    // add sources
    List items = getItems();

    if (items != null) {
      sourceList.add(items);
    }

    // add the ranges
    if (pendingRange != null) {
      sourceList.add(pendingRange);
    }

    // The range accepted by an earlier change in this run is passed on as a source as well.
    if (acceptedRange != null) {
      sourceList.add(acceptedRange);
    }
  }
}
