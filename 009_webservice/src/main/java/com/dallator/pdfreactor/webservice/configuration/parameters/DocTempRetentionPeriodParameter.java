/*
 * Holds the retention period for temporary documents in days, with a default of 5.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name="docTempRetentionPeriod", unit = Unit.DAYS)
public class DocTempRetentionPeriodParameter extends ConfigurationParameter<Integer> {
    @Override
    protected Integer getDefaultValue() {
        return 5;
    }

    @Override
    protected Integer getValue() throws Exception {
        // parseInt rejects non-integer text. Zero and negative values are not checked here.
        return Integer.parseInt(getStringValue());
    }
}
