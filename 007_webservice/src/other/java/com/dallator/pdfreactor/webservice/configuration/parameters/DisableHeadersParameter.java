/*
 * Hidden server parameter disableHeaders, turned into a list of strings by the superclass's
 * lower-casing list parser. Without a value the default is null.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.List;

@ServerParameter(hidden = true, name = "disableHeaders")
public class DisableHeadersParameter extends ConfigurationParameter<List<String>> {

    @Override
    protected List<String> getDefaultValue() {
        return null;
    }

    @Override
    protected List<String> getValue() throws Exception {
        return getStringValueAsListLowerCase();
    }

}
