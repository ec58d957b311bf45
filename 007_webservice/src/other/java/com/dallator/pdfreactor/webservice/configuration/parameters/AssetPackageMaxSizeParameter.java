/*
 * Server parameter assetPackageMaxSize, given in bytes, parsed as a long and defaulting to 0.
 * Long.parseLong throws NumberFormatException on non-numeric text, and getValue passes it on.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(unit = Unit.BYTES, name = "assetPackageMaxSize")
public class AssetPackageMaxSizeParameter extends ConfigurationParameter<Long> {

    @Override
    protected Long getDefaultValue() {
        return 0L;
    }

    @Override
    protected Long getValue() throws Exception {
        return Long.parseLong(getStringValue());
    }

}
