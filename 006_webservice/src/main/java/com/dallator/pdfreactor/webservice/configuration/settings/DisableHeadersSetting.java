/*
 * Defines the logged list option disableHeaders; its default is null rather than an empty list,
 * and a configured value is turned into a list by the splitLowerList helper of
 * ConfigurationOption.
 */
package com.dallator.pdfreactor.webservice.configuration.settings;

import com.dallator.pdfreactor.webservice.configuration.ConfigProperty;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationOption;

import java.util.List;

@ConfigProperty(name = "disableHeaders", logged = true)
public class DisableHeadersSetting extends ConfigurationOption<List<String>> {

    @Override
    protected List<String> getDefault() {
        return null;
    }

    @Override
    protected List<String> parseValue() throws Exception {
        return splitLowerList();
    }
}
