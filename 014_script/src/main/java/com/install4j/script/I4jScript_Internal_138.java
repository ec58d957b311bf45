/*
 * Reports the value of the installer context's boolean variable instServ, checked on behalf of an
 * install action.
 */
package com.install4j.script;

import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_138 extends com.install4j.runtime.installer.helper.Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {

        return (context.getBooleanVariable("instServ"));

    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // The context comes from args[0] and the action from args[1]; the variable's value is
        // wrapped as an Object for the caller.
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.actions.InstallAction) args[1]));
    }
}
