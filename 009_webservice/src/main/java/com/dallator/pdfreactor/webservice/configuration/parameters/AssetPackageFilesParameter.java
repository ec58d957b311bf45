/*
 * Holds a count of asset package files as an Integer, with a default of 1000.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;
import com.dallator.util.webservice.parameters.Unit;

@ServerParameter(name="assetPackageFiles", unit = Unit.AMOUNT)
public class AssetPackageFilesParameter extends ConfigurationParameter<Integer> {
    @Override
    protected Integer getDefaultValue() {
        return 1000;
    }

    @Override
    protected Integer getValue() throws Exception {
        // Integer.parseInt throws NumberFormatException for text that is not a whole number. No
        // range is checked, so zero and negative counts pass through.
        return Integer.parseInt(getStringValue());
    }
}
