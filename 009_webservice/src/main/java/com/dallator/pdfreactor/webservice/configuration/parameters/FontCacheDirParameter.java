/*
 * Resolves the font cache directory as a Path through the inherited directory lookup; the null
 * default means none is set.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.nio.file.Path;

@ServerParameter(name="fontCacheDir")
public class FontCacheDirParameter extends ConfigurationParameter<Path> {
    @Override
    protected Path getDefaultValue() {
        return null;
    }

    @Override
    public Path getValue() throws Exception {
        return getDirectoryPathValue();
    }
}
