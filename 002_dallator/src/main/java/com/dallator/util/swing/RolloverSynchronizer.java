package com.dallator.util.swing;

import javax.swing.AbstractButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small utility class that copies the rollover state from one button
 * to another and back.
 */
public class RolloverSynchronizer {
    /**
     * Add rollover listeners for both buttons. This listener simply sets the
     * rollover state of the partner button to the current state.
     *
     * @param button1
     *            the first button.
     * @param button2
     *            the second button.
     */
    public RolloverSynchronizer(AbstractButton button1, AbstractButton button2) {
        // Each button gets a listener that pushes its rollover state to the other. The loop stops
        // because ButtonModel only fires when the value actually changes.
        button1.addChangeListener(new RolloverChangeListener(button2));
        button2.addChangeListener(new RolloverChangeListener(button1));
    }

    private static class RolloverChangeListener implements ChangeListener {
        private AbstractButton partner;

        public RolloverChangeListener(AbstractButton partner) {
            this.partner = partner;
        }

        public void stateChanged(ChangeEvent e) {
            // Fires on every model change, not just rollover, and copies the current rollover
            // state each time.
            partner.getModel().setRollover(((AbstractButton) e.getSource()).getModel().isRollover());
        }
    }
}
