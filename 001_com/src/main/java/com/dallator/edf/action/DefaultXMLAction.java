/*
 * Base editor action whose enabled state follows requirement bit flags checked against its editor
 * component and caret. init caches the component and caret and listens for document, enabled and
 * editable changes and for caret updates. Each event recomputes one half of the enabled state.
 * actionPerformed runs only when the action is enabled and not filtered. It wraps
 * actionPerformedImpl with a format-update switch, a caret prompt and timing, and then reports the
 * run as an ActionPerformedEvent. Subclasses put their work in actionPerformedImpl and may narrow
 * getEnabledState.
 */
package com.dallator.edf.action;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DefaultXMLAction extends XMLAction {

  /**
   * Bit flags combined with |, for example REQUIRES_DOCUMENT | REQUIRES_EDITABLE is 5.
   */
  public static final int REQUIRES_DOCUMENT = 1;
  public static final int REQUIRES_ENABLED = 2;
  public static final int REQUIRES_EDITABLE = 4;
  public static final int REQUIRES_CARET_ONLY = 8;
  public static final int REQUIRES_SELECTION_ONLY = 16;
  public static final int REQUIRES_CARET_OR_SELECTION = 32;

  /**
   * Cached by init and read by the requirement checks.
   */
  EditorComponent component;
  Caret caret;

  private int requirements;

  private ActionPropertyListener actionPropertyListener;
  private ActionCaretListener actionCaretListener;

  /**
   * The component half and the caret half of the enabled state; both stay false until init
   * computes them.
   */
  boolean enabledByComponent;
  boolean enabledByCaret;

  /**
   * Handed to the editor kit only while actionPerformedImpl runs.
   */
  private boolean formatUpdateEnabled = true;

  public DefaultXMLAction(String name, boolean enabled, XMLEditorKit editorKit, String shortDescription, int requirements) {
    super(name, enabled, editorKit, shortDescription);

    setShortDescription(shortDescription);
    this.requirements = requirements;
    // Actions start disabled until init has checked their requirements.
    setEnabled(false);
  }

  public void setFormatUpdateEnabled(boolean formatUpdateEnabled) {
    this.formatUpdateEnabled = formatUpdateEnabled;
  }

  public boolean isFormatUpdateEnabled() {
    return formatUpdateEnabled;
  }


  /**
   * The null checks on the listener fields prevent registering a second listener if init runs
   * again while one is still attached.
   */
  protected void init() {
    super.init();

    component = getComponent();
    caret = getCaret();

    if(actionPropertyListener == null && component != null) {
      actionPropertyListener = new ActionPropertyListener();
      component.addPropertyChangeListener("document", actionPropertyListener);
      component.addPropertyChangeListener("enabled", actionPropertyListener);
      component.addPropertyChangeListener("editable", actionPropertyListener);
    }

    if(actionCaretListener == null && caret != null) {
      actionCaretListener = new ActionCaretListener();
      caret.addCaretListener(false, actionCaretListener);
    }

    enabledByComponent = checkComponentRequirements();
    enabledByCaret = checkCaretRequirements();

    setEnabled(getEnabledState());
  }

  /**
   * Removes the listeners from the component and caret that getComponent and getCaret return now.
   * The action ends disabled, and super.release runs last.
   */
  protected void release() {
    if(actionPropertyListener != null) {
      EditorComponent component = getComponent();
      if(component != null) {
        component.removePropertyChangeListener("document", actionPropertyListener);
        component.removePropertyChangeListener("enabled", actionPropertyListener);
        component.removePropertyChangeListener("editable", actionPropertyListener);

        actionPropertyListener = null;
      }
    }

    if(actionCaretListener != null) {
      Caret caret = getCaret();
      if(caret != null) {
        caret.removeCaretListener(false, actionCaretListener);
        actionCaretListener = null;
      }
    }

    setEnabled(false);

    super.release();
  }

  public void actionPerformed(ActionEvent e) {  	
    try {
	    if(isEnabled()) {
	    	
		    XMLEditorKit editorKit = getEditorKit();
		    if(editorKit != null) {
		      // A filtered event skips the run entirely, and no performed event is fired.
		      if(!fireFilterEvent(this, e)) {
		        long startTime = System.currentTimeMillis();
		        // Restored to true afterwards; because the inner catch absorbs failures, the
		        // restore always runs.
		        editorKit.setFormatUpdateEnabled(formatUpdateEnabled);
		        
		        Throwable throwable = null;
		        try {
              	          
		      	  actionPerformedImpl(e);

		        } catch(Throwable t) {
		          // The failure is kept for the performed event instead of being propagated.
		          t.printStackTrace();
		          throwable = t;
		        }
		        
		        editorKit.setFormatUpdateEnabled(true);
		
		        Caret caret = getCaret();
		        if(caret != null) {
		          caret.prompt();   
		        }
		        
		        long endTime = System.currentTimeMillis();
		        // The duration covers the body plus the format reset and the caret prompt.
		        firePerformedEvent(new ActionPerformedEvent(this, e, throwable, endTime - startTime));
		      }
		    }
	    }
    } catch(Throwable t) {
      // Catches failures from filtering, observers or the editor kit calls, so the caller never
      // sees an exception.
      t.printStackTrace();
    }
  }

  protected void actionPerformedImpl(ActionEvent e) {
  }

  public final int getRequirements() {
    return requirements;
  }

  public final boolean requiresDocument() {
    return (requirements & REQUIRES_DOCUMENT) != 0;
  }

  public final boolean requiresEnabled() {
    return (requirements & REQUIRES_ENABLED) != 0;
  }

  public final boolean requiresEditable() {
    return (requirements & REQUIRES_EDITABLE) != 0;
  }

  public final boolean requiresCaretOnly() {
    return (requirements & REQUIRES_CARET_ONLY) != 0;
  }

  public final boolean requiresSelectionOnly() {
    return (requirements & REQUIRES_SELECTION_ONLY) != 0;
  }

  public final boolean requiresCaretOrSelection() {
    return (requirements & REQUIRES_CARET_OR_SELECTION) != 0;
  }

  /**
   * The action is enabled only when the component check, the caret check and
   * getEnabledStateRequirementsEnabled are all true.
   */
  protected boolean getEnabledState() {
    return enabledByComponent &&
            enabledByCaret &&
            getEnabledStateRequirementsEnabled();
  }

  /**
   * Example: requirements 5 with a component that has a document but is not editable gives false.
   * A null component always gives false.
   */
  final boolean checkComponentRequirements() {
    return component != null &&
            ((requirements & REQUIRES_DOCUMENT) == 0 || component.getDocument() != null) &&
            ((requirements & REQUIRES_ENABLED) == 0 || component.isEnabled()) &&
            ((requirements & REQUIRES_EDITABLE) == 0 || component.isEditable());
  }

  /**
   * Example: REQUIRES_CARET_ONLY while text is selected gives false. With no caret flags, the
   * result is true whenever a caret exists. Without a caret it is false even when no caret flag is
   * set.
   */
  final boolean checkCaretRequirements() {
    if(caret != null) {
      boolean hasDot = caret.hasDot();
      boolean hasSelection = caret.hasSelection();

      return ((requirements & REQUIRES_SELECTION_ONLY) == 0 || hasSelection) &&
              ((requirements & REQUIRES_CARET_ONLY) == 0 || (hasDot && !hasSelection)) &&
              ((requirements & REQUIRES_CARET_OR_SELECTION) == 0 || (hasDot || hasSelection));
    }

    return false;
  }

  /**
   * Rechecks only the component half when the document, enabled or editable property changes.
   */
  final class ActionPropertyListener implements PropertyChangeListener {

    public ActionPropertyListener() {
    }

    public void propertyChange(PropertyChangeEvent e) {
      enabledByComponent = checkComponentRequirements();
      setEnabled(getEnabledState());
    }
  }

  /**
   * Rechecks only the caret half on each caret update.
   */
  final class ActionCaretListener implements CaretListener {

    public ActionCaretListener() {
    }

    public void caretUpdate(CaretEvent e) {
      enabledByCaret = checkCaretRequirements();
      setEnabled(getEnabledState());
    }

  }
}
