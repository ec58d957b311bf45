/*
 * Exposes the editor kit's actions to assistive technology by counting, describing and running
 * them by index. Each call looks up the kit again through the inherited accessors, so a missing
 * component or kit gives zero, null or false instead of an error.
 */
package com.dallator.edf.accessibility;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.awt.AWTToolkit;

import javax.swing.Action;

public class AccessibleActionImpl extends AccessibleImpl {

    public AccessibleActionImpl(EditorComponent component) {
        super(component);
    }

    public int getAccessibleActionCount() {
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            // The count is capped at 255 even when the kit holds more actions, so 300 actions are
            // reported as 255.
            return Math.min(kit.getActionCount(), 255);
        } else {
            return 0;
        }
    }

    public String getAccessibleActionDescription(int index) {
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            XMLAction action = kit.getAction(index);
            if (action != null) {
                return action.getAccessibleDescription();
            }
        }
        return null;
    }

    public boolean doAccessibleAction(int index) {
        XMLEditorKit kit = getEditorKit();
        if (kit != null) {
            Action action = kit.getAction(index);
            if (action != null) {
                // Runs the action with an event built for the editor component and reports true
                // once it has been invoked.
                action.actionPerformed(AWTToolkit.createActionEvent(getComponent(), null));
                return true;
            }
        }
        return false;
    }

}
