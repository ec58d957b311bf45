/*
 * Holds the maximum asset package size in bytes as a Long, with a default of 0.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name="assetPackageMaxSize", unit = Unit.BYTES)
public class AssetPackageMaxSizeParameter extends ConfigurationParameter<Long> {
    @Override
    protected Long getDefaultValue() {
        return 0L;
    }

    @Override
    protected Long getValue() throws Exception {
        // Long.parseLong rejects non-numeric text with NumberFormatException. Negative values are
        // not rejected here.
        return Long.parseLong(getStringValue());
    }
}
