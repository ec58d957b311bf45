package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.editop.ElementList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.NodeRange;

/**
 * Special ElementListRequirement implementation that allows or prohibits the
 * execution of the action according to whether any of the listed changes can be
 * finalized in the current finalization mode.
 */
class FinalizationRequirement extends ElementListRequirement {

  /**
   * The XMLEditorKit associated with this requirement
   */
  private XMLEditorKit editorKit;

  /**
   * Current finalization mode
   */
  private int finalizationMode;

  /**
   * Create new requirement instance that tests the given list of element for
   * being able to be finalized
   * 
   * @param editorKit The editor kit
   * @param elementList the list of elements to be tested
   * @param finalizationMode the finalization mode
   */
  public FinalizationRequirement(XMLEditorKit editorKit, ElementList elementList, int finalizationMode) {
    super(elementList);
    // The editor kit is set before the mode, so the recomputation triggered by the mode already
    // sees the kit.
    setEditorKit(editorKit);
    setFinalizationMode(finalizationMode);
  }

  /**
   * Set the editor kit and update the requirement's value if it changed
   * 
   * @param editorKit The editor kit
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    // The value is recomputed only when the kit actually changes, which also covers a change to or
    // from null.
    if (!SystemToolkit.objectEquals(editorKit, this.editorKit)) {
      this.editorKit = editorKit;
      updateBooleanValue();
    }
  }

  /**
   * Get current XMLEditorKit instance
   * 
   * @return the current XMLEditorKit instance
   */
  public final XMLEditorKit getEditorKit() {
    return this.editorKit;
  }

  /**
   * Set current finalization mode
   * 
   * @param finalizationMode The finalization mode
   */
  public void setFinalizationMode(int finalizationMode) {
    // During construction the field starts at 0, so a mode of 0 does not trigger a recomputation
    // here.
    if (finalizationMode != this.finalizationMode) {
      this.finalizationMode = finalizationMode;
      updateBooleanValue();
    }
  }

  /**
   * Get the current finalization mode
   * 
   * @return Current finalization mode
   */
  public final int getFinalizationMode() {
    return this.finalizationMode;
  }

  /**
   * Internal helper method that determines if the action may be executed
   * 
   * @return {@code true} if the action may be executed, {@code false} otherwise
   * @see #getBooleanValue
   * @see #updateBooleanValue
   */
  protected boolean determineBooleanValue() {
    // The base requirement must hold first; only then are the listed elements checked for
    // finalizability.
    if (super.determineBooleanValue()) {
      ElementList elementList = getElementList();
      ChangeToolkit changeToolkit = getChangeToolkit();
      // A missing element list or change toolkit makes the requirement false rather than failing.
      if ((elementList != null) && (changeToolkit != null)) {
        ChangeConfig changeConfig = getChangeConfig();
        if (changeConfig != null) {
          int length = elementList.getSize();
          // One finalizable element is enough: the loop returns true at the first match, so order
          // only affects cost, not the result.
          for (int i = 0; i < length; i++) {
            // Every listed element is cast to NodeRange, so a list holding other element types fails
            // here with a ClassCastException.
            NodeRange elem = (NodeRange) elementList.getElementAt(i);

            FinalizationHandler finalizationHandler = changeToolkit.getFinalizationHandler(changeConfig.getType(elem));
            // A change type without a handler is skipped, not treated as finalizable.
            if ((finalizationHandler != null) && finalizationHandler.canBeFinalized(finalizationMode)) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Get current ChangeToolkit instance. This is a convenience method that simply
   * delegates the call to the editor kit and returns it's change toolkit.
   * 
   * @return current ChangeToolkit instance
   */
  private ChangeToolkit getChangeToolkit() {
    if (editorKit != null) {
      return editorKit.getChangeToolkit();
    }
    return null;
  }

  /**
   * Get current ChangeConfig instance. This is a convenience method that simply
   * delegates the call to the change toolkit and returns it's change config.
   * 
   * @return current ChangeConfig instance, may be {@code null}
   */
  private ChangeConfig getChangeConfig() {
    if (editorKit != null) {
      ChangeToolkit changeToolkit = editorKit.getChangeToolkit();
      if (changeToolkit != null) {
        return changeToolkit.getChangeConfig();
      }
    }
    return null;
  }
}
