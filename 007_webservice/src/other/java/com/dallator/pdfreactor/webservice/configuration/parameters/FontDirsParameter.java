/*
 * Server parameter fontDirs, turned into a list of File objects by the superclass's path-list
 * parser. Without a value the default is null.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;
import java.util.List;

/**
 * Parameter for specifying font directories.
 */
@ServerParameter(name = "fontDirs")
public class FontDirsParameter extends ConfigurationParameter<List<File>> {

    @Override
    protected List<File> getDefaultValue() {
        return null;
    }

    @Override
    protected List<File> getValue() throws Exception {
        return getStringValueAsPathList();
    }

}
