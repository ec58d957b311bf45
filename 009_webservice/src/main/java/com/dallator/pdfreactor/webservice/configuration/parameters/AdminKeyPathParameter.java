/*
 * Locates the admin key file by passing the fixed file name adminkey.txt to the inherited
 * file-path lookup. onInit then reads that file and keeps its trimmed text, which getKey returns.
 * The key stays null until onInit runs, and it also stays null when valueAsPath gives no path.
 */
package com.dallator.pdfreactor.webservice.configuration.parameters;

import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ServerParameter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;

@ServerParameter(name="adminKeyPath")
public class AdminKeyPathParameter extends ConfigurationParameter<Path> {
    private static final String adminKeyFileName = "adminkey.txt";

    /**
     * Set only by onInit, and only when a path is present.
     */
    private String adminKey = null;

    @Override
    protected Path getDefaultValue() {
        return null;
    }

    @Override
    public Path getValue() throws Exception {
        return getFilePathValue(adminKeyFileName);
    }

    public void onInit() throws Exception {
        Path adminKeyPath = valueAsPath();
        if (adminKeyPath != null) {
            File adminKeyFile = adminKeyPath.toFile();
            String adminKey = WebserviceToolkit.read(new FileInputStream(adminKeyFile));
            // The assignment inside the condition stores the trimmed key before its length is
            // tested. A file that is empty or holds only whitespace throws, so a configured path
            // must hold a real key.
            if (adminKey == null || (this.adminKey = adminKey.trim()).length() <= 0) {
                throw new IllegalArgumentException("No admin key found in file '" + adminKeyPath.toString() + "'");
            }
        }
    }

    public String getKey() {
        return adminKey;
    }
}
