/*
 * Holds a list of header names, lower-cased by the inherited helper. The null default means no
 * list is set.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.util.List;

@ServerParameter(name="disableHeaders", hidden=true)
public class DisableHeadersParameter extends ConfigurationParameter<List<String>> {
    @Override
    protected List<String> getDefaultValue() {
        return null;
    }

    @Override
    protected List<String> getValue() throws Exception {
        // The helper returns the entries already lower-cased, so stored names do not keep their
        // configured case.
        return getStringValueAsListLowerCase();
    }
}
