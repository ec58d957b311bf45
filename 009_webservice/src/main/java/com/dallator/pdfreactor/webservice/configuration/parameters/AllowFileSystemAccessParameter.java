/*
 * Reads the file-system access security default as a Boolean; the null default leaves it unset.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name="allowFileSystemAccess", namespace="securitySettings.defaults")
public class AllowFileSystemAccessParameter extends ConfigurationParameter<Boolean> {
    @Override
    protected Boolean getDefaultValue() {
        return null;
    }

    @Override
    protected Boolean getValue() throws Exception {
        // Misspelled or unexpected text such as "yes" silently becomes false, because parseBoolean
        // accepts only "true".
        return Boolean.parseBoolean(getStringValue());
    }
}
