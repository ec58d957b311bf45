package com.dallator.edf.inline;

/**
 * Descriptor for the names and description of a format. All methods return
 * null by default.
 */
public class InlineDescriptor {
    /**
     * Returns the names of the format.
     *
     * @return names of the format or null for default names
     */
    public String[] getNames() {
        // Every method returns null, so subclasses override only the parts they provide.
        return null;
    }

    public String getName() {
        return null;
    }

    /**
     * Returns the alias names of the format.
     *
     * @return  an array with alias names for the format or null
     */
    public String[] getAliases() {
        return null;
    }

    /**
     * Returns a description of the format.
     *
     * @return description of the format or null for the default description
     */
    public String getDescription() {
        return null;
    }
}
