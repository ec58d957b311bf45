/*
 * Binds a formatting operation to an editor action so that triggering the action runs the
 * operation. While the action is active, between beginUpdate and endUpdate, the operation holds
 * the current editor kit and format value, and endUpdate resets both to null. The second
 * constructor also hands the selection list and format mapper to the operation. It uses the
 * document, enabled, editable and dot-or-selection flags, so the action is only enabled over an
 * editable document with a caret or selection.
 */
package com.dallator.edf.action;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatValue;

import java.awt.event.ActionEvent;

public class FormatAction extends EditorAction {

  private FormattingOperation editOp;

  private FormatValue formatHolder;

  private FormatMapper formatIterator;

  private SelectionListModel elementList;

  private FormatIterationRequirement formatRequirement;

  private FormatFactory formatProvider;

  public FormatAction(String key, boolean standalone, XMLEditorKit editorKit, String id, FormattingOperation editOp,
      FormatValue formatHolder, FormatMapper formatIterator, int flags) {
    super(key, standalone, editorKit, id, flags);
    this.editOp = editOp;
    this.formatHolder = formatHolder;
    this.formatIterator = formatIterator;
  }

  public FormatAction(String key, boolean standalone, XMLEditorKit editorKit, String id, FormatValue formatHolder,
      FormatMapper formatIterator, FormattingOperation editOp, SelectionListModel elementList) {
    // Unlike the first constructor, this one passes elementList and formatIterator to editOp
    // straight away, so editOp must not be null here or the calls throw NullPointerException.
    super(key, standalone, editorKit, id, REQUIRE_DOCUMENT | REQUIRE_ENABLED | REQUIRE_EDITABLE | REQUIRE_DOT_OR_SELECTION);
    this.formatHolder = formatHolder;
    this.formatIterator = formatIterator;
    this.editOp = editOp;
    this.elementList = elementList;
    editOp.setSelection(elementList);
    editOp.setFormatSet(formatIterator);
  }

  /**
   * A replacement operation gets the editor kit, format value, mapper and selection list again, so
   * it starts with the same state the old one had. A null operation is stored without any of this
   * setup.
   */
  public void setEditOp(FormattingOperation editOp) {
    this.editOp = editOp;
    if(this.editOp != null) {
      this.editOp.setEditorKit(getEditorKit2());
      this.editOp.setFormatValue(getFormatHolder());
      this.editOp.setFormatSet(getFormatIterator());
      this.editOp.setSelection(elementList);
    }
  }

  public FormattingOperation getEditOp() {
    return editOp;
  }

  public SelectionListModel getElementList() {
    return elementList;
  }

  public FormatValue getFormatHolder() {
    return formatHolder;
  }

  public FormatMapper getFormatIterator() {
    return formatIterator;
  }

  @Override
  protected void beginUpdate() {
    super.beginUpdate();
    try {
      // Exceptions are printed and swallowed here because super.beginUpdate has already added its
      // listeners and set the enabled state, and a failing operation should not escape from
      // beginUpdate.
      editOp.setEditorKit(getEditorKit2());
      editOp.setFormatValue(getFormatHolder());
      if(formatProvider!=null && formatRequirement==null) {
        formatRequirement = new FormatIterationRequirement();
        formatRequirement.setElementList(getElementList());
        formatRequirement.setFormatDescriptor(getFormatHolder().getDescriptor());
        formatRequirement.setFormatIterator(getFormatIterator());
        formatRequirement.setFormatProvider(formatProvider);
        addRequirement(formatRequirement);
      }
    } catch(Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  @Override
  protected void endUpdate() {
    try {
      // The casts decide which setter overload receives the null value.
      editOp.setEditorKit((XMLEditorKit)null);
      editOp.setFormatValue((FormatValue)null);
      if(formatRequirement!=null) {
        removeRequirement(formatRequirement);
        formatRequirement.setElementList(null);
        formatRequirement.setFormatDescriptor(null);
        formatRequirement.setFormatIterator(null);
        formatRequirement.setFormatProvider(null);
        formatRequirement = null;
      }
    } catch(Throwable throwable) {
      throwable.printStackTrace();
    }
    // This call sits after the try block, so EditorAction still removes its listeners and disables
    // the action even when detaching the operation throws.
    super.endUpdate();
  }

  /**
   * Implementation of EditorAction to perform the operation.
   * @param event ActionEvent
   */
  @Override
  protected void performAction(ActionEvent event) {
    // If there is no editor kit, nothing runs. Errors from execute are printed and swallowed here,
    // so the ActionContext that EditorAction.actionPerformed records for this run carries a null
    // error.
    if(getEditorKit2()!=null) {
      try {
        editOp.execute();
      } catch(Throwable throwable) {
        throwable.printStackTrace();
      }
    }
  }

}
