/*
 * Gives true when the boolean variable sys.programGroupDisabled is false, checked on behalf of an
 * install action.
 */
package com.install4j.script;

import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_132 extends com.install4j.runtime.installer.helper.Script {

    private static final long serialVersionUID = 1L;

    private boolean eval(com.install4j.api.context.InstallerContext context, com.install4j.api.actions.InstallAction action) throws Exception {

        return (!context.getBooleanVariable("sys.programGroupDisabled"));

    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        // Casts the two arguments in order, context then action, and wraps the negated flag as an
        // Object.
        return PrimitiveWrapper.wrap(eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.actions.InstallAction) args[1]));
    }
}
