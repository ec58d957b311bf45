// Stand-in for install4j's installer API (a host program that no registry serves): called members only.
package com.install4j.api.context;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The installer's state that its scripts read and change: the installer variables, the compiler
 * variables fixed when the installer was built, and the installation components.
 */
public class InstallerContext {

    private final Map<String, Object> variables = new HashMap<>();
    private final Map<String, String> compilerVariables;
    private final Map<String, InstallationComponent> components = new LinkedHashMap<>();

    /**
     * @param compilerVariables the compiler variables
     * @param componentIds      the ids of the installation components, each selected at first
     */
    public InstallerContext(Map<String, String> compilerVariables, String... componentIds) {
        this.compilerVariables = new HashMap<>(compilerVariables);
        for (String id : componentIds) {
            components.put(id, new InstallationComponent(id));
        }
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /**
     * @return whether the variable holds true, as a Boolean or as the text "true"; false when it is not set
     */
    public boolean getBooleanVariable(String name) {
        return Boolean.parseBoolean(String.valueOf(variables.get(name)));
    }

    /**
     * @return the compiler variable, or null when the installer has none of that name
     */
    public String getCompilerVariable(String name) {
        return compilerVariables.get(name);
    }

    /**
     * @return the installation component, or null when the installer has none of that id
     */
    public InstallationComponent getInstallationComponentById(String id) {
        return components.get(id);
    }
}
