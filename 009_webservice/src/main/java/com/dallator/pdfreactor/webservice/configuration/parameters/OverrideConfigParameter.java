/*
 * Turns the override-config setting into a URL, accepting either a URL string or a local file
 * path.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.security.SecurityContext;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;
import java.net.URL;

@ServerParameter(name="overrideConfig")
public class OverrideConfigParameter extends ConfigurationParameter<URL> {
    @Override
    protected URL getDefaultValue() {
        return null;
    }

    @Override
    protected URL getValue() throws Exception {
        String val = getStringValue();
        // Values that WebserviceToolkit.isUrl accepts are built through
        // SecurityContext.trusted().newURL. Everything else is treated as a file path, and
        // File.toURI makes a relative path absolute against the working directory.
        if (WebserviceToolkit.isUrl(val)) {
            return SecurityContext.trusted().newURL(val);
        }
        else {
            return new File(val).toURI().toURL();
        }
    }
}
