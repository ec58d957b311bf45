/*
 * Server parameter callbackMaxTimeout, given in seconds, parsed as an int and defaulting to 0.
 * CallbackTask treats 0 or a negative value as no cap and otherwise clamps both the default and
 * requested timeouts to it.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

/**
 * Parameter for defining the maximum callback timeout.
 */
@ServerParameter(unit = Unit.SECONDS, name = "callbackMaxTimeout")
public class CallbackMaxTimeoutParameter extends ConfigurationParameter<Integer> {

    @Override
    protected Integer getDefaultValue() {
        return 0;
    }

    @Override
    protected Integer getValue() throws Exception {
        return Integer.parseInt(getStringValue());
    }

}
