package com.dallator.util.swing;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * This class filters the names of files using the extensions for files.
 * The filter recognizes files with the extensions that are passed while
 * creating the FileFilter object. All the extensions should be passed to
 * the file extension filter as a String array and the extension should not
 * have period at the beginning.
 */
public class FileNameExtensionFilter extends FileFilter {

    /**
     * Extensions are compared exactly against the lowercased file extension, so they must be given
     * in lowercase and without a leading dot.
     */
    private String extensions[] = null;
    private String description = null;
    private String fullDescription = null;

    /**
     * Create the filter with the file extensions. These extensions should be
     * passed as a string array with one extension per element.
     * Extension should also not have period at the beginning and all extensions
     * should be lowercase. A description for the files is used to display
     * types of files in the FileChooser that have this filter.
     *
     * @param extensions String array of extensions without period (eg. "png').
     * @param description A description for the group of files which have the extensions.
     */
    public FileNameExtensionFilter(String extensions[], String description) {
        this.extensions = extensions;
        this.description = description;
        this.fullDescription = buildFullDescription();
    }

    /**
     * Return true if the file should be displayed and false otherwise. Display
     * directories and the files that end with an extension in the list of extensions.
     *
     * @param file File to be checked for filter
     * @return true or false depending on result
     */
    public boolean accept(File file) {
        if (file != null) {
            if (file.isDirectory()) {
                return true;
            }
            String name = file.getName();
            int index = name.lastIndexOf('.');
            // index > 0 rejects names starting with a dot such as ".profile", and the upper bound
            // rejects a trailing dot. For "a.tar.gz" only "gz" is tested.
            if (index > 0 && index < name.length() - 1) {
                String extension = name.substring(index + 1).
                        toLowerCase(Locale.ENGLISH);
                int i = 0;
                while (i < extensions.length) {
                    if (extension.equals(extensions[i])) {
                        return true;
                    }
                    ++i;
                }
            }
        }
        return false;
    }

    /**
     * Returns the description for the category of the file.
     *
     * @return Description for the group of files that belong to the filter category
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the description for the category of the file with the file extensions
     * name.
     *
     * @return Full description of the group of files belonging to this filter category
     */
    public String getFullDescription() {
        return fullDescription;
    }

    /**
     * For {"png","jpg"} and "Images" this gives "Images (*.png,*.jpg)".
     */
    private String buildFullDescription() {
        StringBuffer fullDesc = new StringBuffer();
        fullDesc.append(description);
        fullDesc.append(" (");
        for (int i = 0; i < extensions.length; i++) {
            fullDesc.append("*.");
            fullDesc.append(extensions[i]);
            if (i < extensions.length - 1) {
                fullDesc.append(",");
            }
        }
        fullDesc.append(")");
        return fullDesc.toString();
    }

}
