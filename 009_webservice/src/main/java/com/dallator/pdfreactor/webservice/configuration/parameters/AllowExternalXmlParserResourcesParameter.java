/*
 * Reads the XML-parser resources security flag as a Boolean; the null default leaves it unset.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name="allowExternalXmlParserResources", namespace="securitySettings")
public class AllowExternalXmlParserResourcesParameter extends ConfigurationParameter<Boolean> {
    @Override
    protected Boolean getDefaultValue() {
        return null;
    }

    @Override
    protected Boolean getValue() throws Exception {
        // Boolean.parseBoolean gives true only for "true" in any case. Any other text, null
        // included, gives false rather than an error.
        return Boolean.parseBoolean(getStringValue());
    }
}
