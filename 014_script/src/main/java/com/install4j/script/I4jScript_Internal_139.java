/*
 * Returns true only when none of the seven listed installation components is selected, checked on
 * behalf of an install action.
 */
package com.install4j.script;

import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_139 extends com.install4j.runtime.installer.helper.Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {

        // The ids are checked in order, and the chain stops at the first selected one and yields
        // false. For example, if "131" is unselected but "132" is selected, the result is false
        // and "558" onward are never looked up.
        return (!context.getInstallationComponentById("131").isSelected() && !context.getInstallationComponentById("132").isSelected() && !context.getInstallationComponentById("558").isSelected() && !context.getInstallationComponentById("559").isSelected() && !context.getInstallationComponentById("560").isSelected() && !context.getInstallationComponentById("1404").isSelected() && !context.getInstallationComponentById("1699").isSelected());

    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // Casts args[0] to the context and args[1] to the action, then wraps the result as an
        // Object.
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.actions.InstallAction) args[1]));
    }
}
