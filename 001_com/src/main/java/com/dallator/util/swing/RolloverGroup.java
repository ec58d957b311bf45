/*
 * Links two buttons so that rollover on either one shows on both: each button's change listener
 * copies its rollover state into the other button's model.
 */
package com.dallator.util.swing;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RolloverGroup {

  //--------------------------------------------------------------------------
  // constructors
  //--------------------------------------------------------------------------

  public RolloverGroup(AbstractButton button1, AbstractButton button2) {
    // The echo from the second button sets the first to the value it already holds, so models that
    // fire only on real changes stop there.
    button1.addChangeListener(new RolloverListener(button2));
    button2.addChangeListener(new RolloverListener(button1));
  }

  //--------------------------------------------------------------------------
  // inner classes
  //--------------------------------------------------------------------------

  private static class RolloverListener implements ChangeListener {
    private AbstractButton button;

    public RolloverListener(AbstractButton button) {
      this.button = button;
    }

    public void stateChanged(ChangeEvent evt) {
      button.getModel().setRollover(((AbstractButton)evt.getSource()).getModel().isRollover());
    }
  }
}
