/*
 * Defines the boolean option disableFontCache, not logged and false by default; parsing follows
 * Boolean.parseBoolean, so "TRUE" enables it while "on" or "1" leave it false.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "disableFontCache")
public class DisableFontCacheSetting extends ConfigurationOption<Boolean> {

    @Override
	protected Boolean getDefault() {
        return false;
	}

    @Override
	public Boolean parseValue() throws Exception {
        return Boolean.parseBoolean(getRawValue());
	}
}
