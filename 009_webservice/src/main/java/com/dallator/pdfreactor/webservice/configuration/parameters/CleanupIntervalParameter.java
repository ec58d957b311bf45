/*
 * Holds the cleanup interval in days, with a default of 5, and rejects any parsed value outside a
 * fixed positive range.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name="cleanupInterval", hidden = false, unit = Unit.DAYS)
public class CleanupIntervalParameter extends ConfigurationParameter<Integer> {
    @Override
    protected Integer getDefaultValue() {
        return 5;
    }

    @Override
    protected Integer getValue() throws Exception {
        Integer iVal = Integer.parseInt(getStringValue());
        // Only 1 through 1000000 pass. For example, 0 or -3 fail the first check and 1000001 fails
        // the second. Text that is not an integer already fails in parseInt with
        // NumberFormatException.
        if (iVal <= 0) {
            throw new ConfigurationParameterException("Number must be positive integer.");
        }
        else if (iVal > 1000000) {
            throw new ConfigurationParameterException("Number must be 1 Million or less.");
        }
        return iVal;
    }
}
