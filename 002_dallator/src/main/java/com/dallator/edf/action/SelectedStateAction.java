/*
 * Passes an action, a property name and a button to ButtonBinding; the first constructor fixes the
 * property name as "SelectedState" for a SelectableAction.
 */
package com.dallator.edf.action;

import com.dallator.editor.SelectableAction;
import com.dallator.util.action.ButtonBinding;

import javax.swing.AbstractButton;
import javax.swing.Action;

public class SelectedStateAction extends ButtonBinding {

  public SelectedStateAction(SelectableAction action, AbstractButton button) {
    super(action, "SelectedState", button);
  }

  public SelectedStateAction(Action action, String propertyName, AbstractButton button) {
    super(action, propertyName, button);
  }

}
