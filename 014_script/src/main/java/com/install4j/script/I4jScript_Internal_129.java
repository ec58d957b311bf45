/*
 * Locks a fixed set of installation components when the compiler variable sys.withJre is empty and
 * no matching JVM is found. Each listed component is deselected and then made unchangeable, so the
 * user cannot select it again. The method returns nothing, and evaluate runs it for a screen and
 * returns null.
 */
package com.install4j.script;

import com.install4j.api.JVMSelector;

public class I4jScript_Internal_129 extends com.install4j.runtime.installer.helper.Script {

    private static final long serialVersionUID = 1L;

    private void eval(com.install4j.api.context.InstallerContext context, com.install4j.api.screens.InstallerScreen screen) throws Exception {

        {
            // BEGIN_SCRIPT
if (context.getCompilerVariable("sys.withJre").equals("")) {
    // getJVMLocations returns an array, so a length below one means no location matched the "1.8"
    // version argument.
    if (JVMSelector.getJVMLocations("1.8", "",false,null).length < 1) {
        // For every id, selection is cleared before changeability is turned off, and the same pair
        // of calls repeats for each id below.
        context.getInstallationComponentById("com.dallator.PDFreactorRIO").setSelected(false);
        context.getInstallationComponentById("com.dallator.PDFreactorRIO").setChangeable(false);
        context.getInstallationComponentById("131").setSelected(false);
        context.getInstallationComponentById("131").setChangeable(false);
        context.getInstallationComponentById("132").setSelected(false);
        context.getInstallationComponentById("132").setChangeable(false);
        context.getInstallationComponentById("558").setSelected(false);
        context.getInstallationComponentById("558").setChangeable(false);
        context.getInstallationComponentById("559").setSelected(false);
        context.getInstallationComponentById("559").setChangeable(false);
        context.getInstallationComponentById("560").setSelected(false);
        context.getInstallationComponentById("560").setChangeable(false);
        context.getInstallationComponentById("1404").setSelected(false);
        context.getInstallationComponentById("1404").setChangeable(false);
        context.getInstallationComponentById("1479").setSelected(false);
        context.getInstallationComponentById("1479").setChangeable(false);
        context.getInstallationComponentById("130").setSelected(false);
        context.getInstallationComponentById("130").setChangeable(false);
        context.getInstallationComponentById("1699").setSelected(false);
        context.getInstallationComponentById("1699").setChangeable(false);
        context.getInstallationComponentById("2110").setSelected(false);
        context.getInstallationComponentById("2110").setChangeable(false);
    }
}
            // END_SCRIPT
        }

    }

    @Override
    protected Object evaluate(Object[] args) throws Exception {
        eval((com.install4j.api.context.InstallerContext) args[0], (com.install4j.api.screens.InstallerScreen) args[1]);
        // eval produces no value, so the caller always gets null.
        return null;
    }
}
