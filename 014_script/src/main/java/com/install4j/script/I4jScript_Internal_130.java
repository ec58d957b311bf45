/*
 * Gives the opposite of the boolean variable sys.confirmedUpdateInstallation, checked on behalf of
 * an installer screen.
 */
package com.install4j.script;

import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_130 extends com.install4j.runtime.installer.helper.Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception {

        // The result is true only when the variable reads false.
        return (!context.getBooleanVariable("sys.confirmedUpdateInstallation"));

    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // Casts args[0] to the context and args[1] to the screen, then wraps the boolean result as
        // an Object.
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.screens.InstallerScreen) args[1]));
    }
}
