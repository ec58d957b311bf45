/*
 * Parses the server log level into a java.util.logging Level, with a default of CONFIG.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.logging.Level;

@ServerParameter(name="serverLogLevel", hidden = false)
public class ServerLogLevelParameter extends ConfigurationParameter<Level> {
    @Override
    protected Level getDefaultValue() {
        return Level.CONFIG;
    }

    @Override
    protected Level getValue() throws Exception {
        Level level;
        try {
            // Level.parse accepts level names such as WARNING as well as numeric values. Any
            // exception, including one caused by null text, is rethrown as
            // ConfigurationParameterException.
            level = Level.parse(getStringValueUpperCase());
        }
        catch (Exception e) {
            throw new ConfigurationParameterException("Unparsable string");
        }
        return level;
    }
}
