/*
 * Reads the security flag that hides version information, with a default of false.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name="hideVersionInfo", namespace="securitySettings")
public class HideVersionInfoParameter extends ConfigurationParameter<Boolean> {
    @Override
    protected Boolean getDefaultValue() {
        return false;
    }

    @Override
    protected Boolean getValue() throws Exception {
        // parseBoolean never throws, and unrecognised text counts as false.
        return Boolean.parseBoolean(getStringValue());
    }
}
