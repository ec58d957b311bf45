/*
 * Reports whether the installer context's boolean variable sys.confirmedUpdateInstallation is set,
 * checked on behalf of an install action.
 */
package com.install4j.script;

import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_127 extends com.install4j.runtime.installer.helper.Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {

        return (context.getBooleanVariable("sys.confirmedUpdateInstallation"));

    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // The args array must hold the context first and the action second, otherwise the casts
        // throw; the boolean is wrapped so it can be returned as an Object.
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.actions.InstallAction) args[1]));
    }
}
