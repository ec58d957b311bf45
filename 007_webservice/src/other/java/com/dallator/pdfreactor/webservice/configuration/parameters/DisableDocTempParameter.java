/*
 * Boolean server parameter disableDocTemp, false by default. Unlike its siblings, getValue is
 * public here, and any text other than "true" in any case parses as false.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name = "disableDocTemp")
public class DisableDocTempParameter extends ConfigurationParameter<Boolean> {

    @Override
    protected Boolean getDefaultValue() {
        return false;
    }

    @Override
    public Boolean getValue() throws Exception {
        return Boolean.parseBoolean(getStringValue());
    }

}
