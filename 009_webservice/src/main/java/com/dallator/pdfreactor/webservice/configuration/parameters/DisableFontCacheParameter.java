/*
 * Reads the font cache switch as a Boolean, which is false unless configured.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name="disableFontCache")
public class DisableFontCacheParameter extends ConfigurationParameter<Boolean> {
    @Override
    protected Boolean getDefaultValue() {
        return false;
    }

    @Override
    public Boolean getValue() throws Exception {
        // Only "true", ignoring case, turns the switch on.
        return Boolean.parseBoolean(getStringValue());
    }
}
