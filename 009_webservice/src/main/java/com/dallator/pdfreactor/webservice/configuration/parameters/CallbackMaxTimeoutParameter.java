/*
 * Holds the callback maximum timeout in milliseconds as an Integer, with a default of 0.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name="callbackMaxTimeout", unit = Unit.MILLISECONDS)
public class CallbackMaxTimeoutParameter extends ConfigurationParameter<Integer> {
    @Override
    protected Integer getDefaultValue() {
        return 0;
    }

    @Override
    protected Integer getValue() throws Exception {
        // Values beyond the int range, for example 3000000000, fail in parseInt. Negative values
        // are accepted unchanged.
        return Integer.parseInt(getStringValue());
    }
}
