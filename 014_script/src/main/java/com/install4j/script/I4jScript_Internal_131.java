/*
 * Reports whether the installation component with id "130" is currently selected, checked on
 * behalf of an installer screen.
 */
package com.install4j.script;

import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_131 extends com.install4j.runtime.installer.helper.Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception {

        return (context.getInstallationComponentById("130").isSelected());

    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // args[0] must be the context and args[1] the screen; the selection state comes back
        // wrapped as an Object.
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.screens.InstallerScreen) args[1]));
    }
}
