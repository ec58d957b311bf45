/*
 * Holds the worker thread pool size. The default depends on the CPU count, and a configured value
 * must fall in a fixed range.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name="threadPoolSize", unit = Unit.AMOUNT)
public class ThreadPoolSizeParameter extends ConfigurationParameter<Integer> {
    @Override
    protected Integer getDefaultValue() {
        // The default is twice the CPU count, capped at 16. For example, 4 CPUs give 8, while 12
        // CPUs give 24, which becomes 16.
        return Math.min(ServiceContext.getCpuCount() * 2, 16);
    }

    @Override
    public Integer getValue() throws Exception {
        Integer iVal = Integer.parseInt(getStringValue());
        // Only values from 1 to 1000000 pass. For example, 0 fails here and 2000000 fails the next
        // check. A configured value may exceed the default cap of 16.
        if (iVal <= 0) {
            throw new ConfigurationParameterException("Number must be positive integer.");
        }
        else if (iVal > 1000000) {
            throw new ConfigurationParameterException("Number must be 1 Million or less.");
        }
        return iVal;
    }

}
