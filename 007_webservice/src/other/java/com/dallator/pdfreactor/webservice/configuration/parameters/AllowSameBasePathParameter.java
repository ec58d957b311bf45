/*
 * Server parameter allowSameBasePath in the securitySettings.defaults namespace, parsed as a
 * boolean. Its default is null rather than false.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

/**
 * Default security setting for allowing the same base path.
 */
@ServerParameter(name = "allowSameBasePath", namespace = "securitySettings.defaults")
public class AllowSameBasePathParameter extends ConfigurationParameter<Boolean> {

    @Override
    protected Boolean getDefaultValue() {
        return null;
    }

    @Override
    protected Boolean getValue() throws Exception {
        // Boolean.parseBoolean yields true only for "true" in any letter case; all other text
        // gives false.
        return Boolean.parseBoolean(getStringValue());
    }
    
}
