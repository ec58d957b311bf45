/*
 * Defines the unlogged boolean option disableSystemFonts, defaulting to false;
 * Boolean.parseBoolean makes it true only for "true" in any case, so a misspelled value quietly
 * means false.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

@ConfigProperty(name = "disableSystemFonts")
public class DisableSystemFontsSetting extends ConfigurationOption<Boolean> {

    @Override
    protected Boolean getDefault() {
        return false;
    }

    @Override
    protected Boolean parseValue() throws Exception {
        return Boolean.parseBoolean(getRawValue());
    }
}
