package com.dallator.edf.action;

import com.dallator.editor.BaseEditorAction;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretState;
import com.dallator.edf.caret.CaretStateListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class EditorAction extends BaseEditorAction {

  /**
   * Bit flags, combined with OR, that choose which component and caret checks must pass before the
   * action is enabled.
   */
  public static final int REQUIRE_DOCUMENT = 0x01;

  public static final int REQUIRE_ENABLED = 0x02;

  public static final int REQUIRE_EDITABLE = 0x04;

  public static final int REQUIRE_DOT_ONLY = 0x08;

  public static final int REQUIRE_SELECTION = 0x10;

  public static final int REQUIRE_DOT_OR_SELECTION = 0x20;

  XMLDocumentView textComponent;

  Caret caret;

  private int flags;

  private DocumentStateListener2 documentStateListener;

  private CaretChangeHandler caretStateListener;

  boolean componentReady;

  boolean caretReady;
  
  private boolean formatUpdateEnabled = true;

  public EditorAction(String key, boolean standalone, XMLEditorKit editorKit, String id, int flags) {
    super(key, standalone, editorKit, id);
    setActionId(id);
    this.flags = flags;
    setEnabled(false);
  }

  public void setFormatUpdateEnabled2(boolean formatUpdateEnabled) {
    this.formatUpdateEnabled = formatUpdateEnabled;
  }
  
  public boolean isFormatUpdateEnabled2() {
    return this.formatUpdateEnabled;
  }
  
  @Override
  protected void beginUpdate() {
    super.beginUpdate();
    textComponent = getComponent2();
    caret = getCaret2();
    // Listeners are added only once; a null component or caret leaves them unregistered until a
    // later update.
    if(documentStateListener==null && textComponent!=null) {
      documentStateListener = new DocumentStateListener2();
      textComponent.addPropertyChangeListener("document", documentStateListener);
      textComponent.addPropertyChangeListener("enabled", documentStateListener);
      textComponent.addPropertyChangeListener("editable", documentStateListener);
    }
    if(caretStateListener==null && caret!=null) {
      caretStateListener = new CaretChangeHandler();
      caret.addCaretListener(false, caretStateListener);
    }
    componentReady = checkComponent();
    caretReady = checkCaret();
    // Both cached readiness flags are computed before enabling, because shouldBeEnabled reads
    // them.
    setEnabled(shouldBeEnabled());
  }
  
  @Override
  protected void endUpdate() {
    if(documentStateListener!=null) {
      XMLDocumentView component = getComponent2();
      // If the component is gone, the listener field stays set and the action will not register a
      // new one on the next update.
      if(component!=null) {
        component.removePropertyChangeListener("document", documentStateListener);
        component.removePropertyChangeListener("enabled", documentStateListener);
        component.removePropertyChangeListener("editable", documentStateListener);
        documentStateListener = null;
      }
    }
    if(caretStateListener!=null) {
      Caret caret = getCaret2();
      if(caret!=null) {
        caret.removeCaretListener(false, caretStateListener);
        caretStateListener = null;
      }
    }
    // Outside an update cycle the action is always disabled.
    setEnabled(false);
    super.endUpdate();
  }
  
  /**
   * Implementation of ActionListener interface to redirect to subclass
   * performAction method.
   * @param ev ActionEvent
   */
  @Override
  public void actionPerformed(ActionEvent ev) {
    try {
      if(isEnabled()) {
        XMLEditorKit editor = getEditorKit2();
        // Runs only when enabled and not handled by dispatch; a failure in performAction is caught
        // so that format updates are switched back on, the caret is prompted and the run is still
        // recorded with its error and elapsed time.
        if(editor!=null && !dispatch(this, ev)) {
          long startTime = System.currentTimeMillis();
          Throwable error = null;
          // Format updating is turned off only for the duration of the action when the flag is
          // false; it is always restored to true afterwards.
          editor.setFormatUpdateEnabled(formatUpdateEnabled);
          try {
            performAction(ev);
          } catch(Throwable throwable) {
            throwable.printStackTrace();
            error = throwable;
          }
          editor.setFormatUpdateEnabled(true);
          Caret caret = getCaret2();
          if(caret!=null) caret.prompt();
          long endTime = System.currentTimeMillis();
          addAction(new ActionContext(this, ev, error, endTime-startTime));
        }
      }
    } catch(Throwable throwable) {
      throwable.printStackTrace();
    }
  }

  /**
   * Reimplementation point for subclasses.
   * @param ev ActionEvent
   */
  protected void performAction(ActionEvent ev) {}

  /**
   * Returns the set of flags (<code>REQUIRE_xxx</code>)
   * @return int
   */
  public final int getFlags() {
    return flags;
  }

  /**
   * Returns true if at least one document should exist for this command to be enabled.
   * @return boolean
   */
  public final boolean requiresDocument() {
    return (flags & REQUIRE_DOCUMENT)!=0;
  }

  /**
   * Returns true if the component must be enabled.
   * @return boolean
   */
  public final boolean requiresEnabled() {
    return (flags & REQUIRE_ENABLED)!=0;
  }

  /**
   * Returns true if the component must be editable.
   * @return boolean
   */
  public final boolean requiresEditable() {
    return (flags & REQUIRE_EDITABLE)!=0;
  }

  /**
   * Returns true if the caret must have a dot but no selection for this command to be enabled.
   * @return boolean
   */
  public final boolean requiresDotOnly() {
    return (flags & REQUIRE_DOT_ONLY)!=0;
  }

  /**
   * Returns true if there must be a selection for this command to be enabled.
   * @return boolean
   */
  public final boolean requiresSelection() {
    return (flags & REQUIRE_SELECTION)!=0;
  }

  /**
   * Returns true if the caret must have a dot or a selection for this command to be enabled.
   * @return boolean
   */
  public final boolean requiresDotOrSelection() {
    return (flags & REQUIRE_DOT_OR_SELECTION)!=0;
  }

  /**
   * Returns true if the action should be enabled.
   * @return boolean
   */
  protected boolean shouldBeEnabled() {
    return componentReady && caretReady && areRequirementsMet();
  }

  final boolean checkComponent() {
    return textComponent!=null &&
    ((flags & REQUIRE_DOCUMENT)==0 || textComponent.getDocument()!=null) &&
    ((flags & REQUIRE_ENABLED)==0 || textComponent.isEnabled()) &&
    ((flags & REQUIRE_EDITABLE)==0 || textComponent.isEditable());
  }

  final boolean checkCaret() {
    if(caret!=null) {
      boolean hasDot = caret.hasDot();
      boolean hasSelection = caret.hasSelection();
      // Each requested condition must hold; flags not set impose nothing. With no caret the check
      // always fails.
      return ((flags & REQUIRE_SELECTION)==0 || hasSelection) &&
      ((flags & REQUIRE_DOT_ONLY)==0 || (hasDot && !hasSelection)) &&
      ((flags & REQUIRE_DOT_OR_SELECTION)==0 || hasDot || hasSelection);
    }
    return false;
  }

  /**
   * Keeps componentReady current when the document, enabled or editable state of the component
   * changes.
   */
  final class DocumentStateListener2 implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      componentReady = checkComponent();
      setEnabled(shouldBeEnabled());
    }

  }

  /**
   * Keeps caretReady current when the caret moves or the selection changes.
   */
  final class CaretChangeHandler implements CaretStateListener {

    @Override
    public void onCaretStateChanged(CaretState ev) {
      caretReady = checkCaret();
      setEnabled(shouldBeEnabled());
    }

  }

}
