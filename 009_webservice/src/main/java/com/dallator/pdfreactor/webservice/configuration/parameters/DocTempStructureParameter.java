/*
 * Picks one of two layouts, DATETIME or FLAT, for temporary documents, with FLAT as the default.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

@ServerParameter(name="docTempStructure")
public class DocTempStructureParameter extends ConfigurationParameter<DocTempStructureParameter.Structure> {

    public enum Structure {
        DATETIME, FLAT
    }

    @Override
    protected Structure getDefaultValue() {
        return Structure.FLAT;
    }

    @Override
    protected Structure getValue() throws Exception {
        // The text is upper-cased, so "flat" or "Datetime" map to the constants. Any other name
        // makes Enum.valueOf throw IllegalArgumentException.
        return Enum.valueOf(Structure.class, getStringValueUpperCase());
    }
}
