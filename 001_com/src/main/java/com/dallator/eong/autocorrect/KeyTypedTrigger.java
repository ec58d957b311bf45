/*
 * Turns typed-character actions into TypedCharEvent notifications. While enabled, an action
 * observer sits on the editor kit. For each DefaultKeyTypedAction that carries an action event,
 * and only if a listener is registered, the observer stores the action command and calls
 * analyzeAndTrigger. analyzeAndTrigger fires an event with that single character and the caret's
 * dot and dot index at that moment.
 */
package com.dallator.eong.autocorrect;

import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.action.ActionObserver;
import com.dallator.edf.action.ActionPerformedEvent;
import com.dallator.edf.autocorrect.trigger.AbstractTrigger;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;

/**
 * Trigger that reacts on a character typed into the view
 */
public class KeyTypedTrigger extends AbstractTrigger {
    // flag if this trigger is enabled
    private boolean enabled = false;

    // current character that was typed
    private String typedText;

    // observer
    private KeyTypedObserver observer = null;

    public KeyTypedTrigger(XMLEditorKit editorKit) {
        super(editorKit);

        observer = new KeyTypedObserver();
    }

    /**
     * @see com.dallator.edf.autocorrect.trigger.AbstractTrigger#analyzeAndTrigger()
     */
    @Override
    public void analyzeAndTrigger() {
        // typedText is set only by the observer before this call; commands longer or shorter than
        // one character, such as pasted text, fire nothing.
        if (typedText.length() == 1) {
            XMLEditorKit editorKit = getEditorKit();
            int dotIndex = editorKit.getCaret().getDotIndex();
            BoundaryPoint dot = editorKit.getCaret().getDot();
            TypedCharEvent typedCharEvent = new TypedCharEvent(editorKit, typedText.charAt(0), dot, dotIndex);
            fireEvent(typedCharEvent);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acting only on a change of state keeps repeated setEnabled(true) calls from adding the
        // observer twice, and setEnabled(false) from removing an observer that was never added.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            if (this.enabled) {
                getEditorKit().addActionObserver(observer);
            } else {
                getEditorKit().removeActionObserver(observer);
            }
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * ActionObserver which listens for typed chars
     */
    private class KeyTypedObserver implements ActionObserver {

        /**
         * @see com.dallator.edf.action.ActionObserver#performed(com.dallator.edf.action.ActionPerformedEvent)
         */
        public void performed(ActionPerformedEvent e) {
            if (e.getAction() instanceof InlineToolkit.DefaultKeyTypedAction) {
                ActionEvent actionEvent = e.getActionEvent();
                // Skipping the work when no listener is registered avoids reading the caret and
                // building events nobody receives.
                if (actionEvent != null && hasRegisteredListener()) {
                    typedText = actionEvent.getActionCommand();
                    analyzeAndTrigger();
                }
            }
        }

        public boolean filter(XMLAction parent, ActionEvent e) {
            return false;
        }
    }
}
