/*
 * Defines the unlogged string option fontCacheDir, null by default; when set, its value comes from
 * the getRawAbsolutePath helper of ConfigurationOption instead of the raw text.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "fontCacheDir")
public class FontCacheDirSetting extends ConfigurationOption<String> {

    @Override
	protected String getDefault() {
        return null;
	}

    @Override
	public String parseValue() throws Exception {
        return getRawAbsolutePath();
	}
}
