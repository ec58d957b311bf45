/*
 * Picks a file to open or save. When GeneralUtils.isMac reports true it uses the AWT FileDialog;
 * otherwise it uses a Swing JFileChooser. setFilter fills the shared extension list and
 * description, and both inner filter classes read them when a dialog runs, so call setFilter
 * before a choose method. The start location comes from setCurrentFile if one was given, else from
 * the last path stored in the application's XML source manager. Each confirmed choice is written
 * back there. Both choose methods return null when the user cancels.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * <p>
 * Helper to access native dialog or, if native is not wanted or possible, a JFileChooser dialog.
 * </p>
 */
public class FileDialogHelper {
    private Application application = null;
    /**
     * Holds lower-cased extensions without the dot, as parsed by setFilter. When it is empty, both
     * filters accept every file.
     */
    private Vector extensions = new Vector();
    /**
     * This is the label the Swing filter shows. It stays null until setFilter has run.
     */
    private String description = null;
    private File currentFile = null;

    public FileDialogHelper(Application application) {
        this.application = application;
    }

    public void setCurrentFile(File file) {
        // Rebuilds the File from its path string. A null argument throws NullPointerException
        // here.
        currentFile = new File(file.toString());
    }

    /**
     * Example: extensions " XML, Xsl ,," with description "XML files" store xml and xsl and set
     * the description to "XML files (*.xml,*.xsl)". The tokenizer skips the empty pieces, and the
     * empty-string check drops any token that trims to nothing.
     */
    public void setFilter(String extensions, String description) {
        this.extensions.clear();
        StringTokenizer tokens = new StringTokenizer(extensions, ",");
        while (tokens.hasMoreTokens()) {
            String extension = tokens.nextToken().toLowerCase().trim();
            if (!extension.equals("")) {
                this.extensions.add(extension);
            }
        }
        int count = this.extensions.size();
        String extensionsText = "";
        for (int i = 0; i < count; i++) {
            extensionsText += "*." + (String) this.extensions.get(i);
            // Puts a comma only between entries, so the list has no trailing comma.
            if (i < count - 1) {
                extensionsText += ",";
            }
        }
        this.description = description + " (" + extensionsText + ")";
    }

    public File chooseOpenFile(Frame frame, String title) {
        if (isNativeOpenDialog()) {
            FileDialog fileDialog = new FileDialog(frame, title, FileDialog.LOAD);
            // This may be the path of a file rather than a directory, depending on what was stored
            // by setCurrentFile or rememberFile.
            fileDialog.setDirectory(getDialogDirectory());
            fileDialog.setFilenameFilter(new ExtensionNameFilter());
            fileDialog.setVisible(true);
            String fileName = fileDialog.getFile();
            String directory = fileDialog.getDirectory();
            // FileDialog returns a null file name on cancel, so this branch runs only for a
            // confirmed choice.
            if (fileName != null && directory != null) {
                File file = new File(directory, fileName);
                rememberFile(file.toString());
                return file;
            }
        } else {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(title);
            // The catch-all filter stays in the list next to the extension filter, so the user can
            // still pick files with other extensions.
            fileChooser.setAcceptAllFileFilterUsed(true);
            fileChooser.addChoosableFileFilter(new ExtensionFileFilter());
            fileChooser.setCurrentDirectory(new File(getDialogDirectory()));
            int result = fileChooser.showOpenDialog(frame);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                if (file != null) {
                    rememberFile(file.toString());
                    return file;
                }
            }
        }
        return null;
    }

    public File chooseSaveFile(Frame frame, String title, String fileName) {
        if (isNativeSaveDialog()) {
            FileDialog fileDialog = new FileDialog(frame, title, FileDialog.SAVE);
            fileDialog.setDirectory(getDialogDirectory());
            // Pre-fills the suggested name, which the user may edit before confirming.
            fileDialog.setFile(fileName);
            fileDialog.setFilenameFilter(new ExtensionNameFilter());
            fileDialog.setVisible(true);
            String selectedFileName = fileDialog.getFile();
            String directory = fileDialog.getDirectory();
            if (selectedFileName != null && directory != null) {
                File file = new File(directory, selectedFileName);
                rememberFile(file.toString());
                return file;
            }
        } else {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(title);
            fileChooser.setAcceptAllFileFilterUsed(true);
            fileChooser.addChoosableFileFilter(new ExtensionFileFilter());
            // Seeds the chooser with the suggested name. The current directory is set on the next
            // line.
            fileChooser.setSelectedFile(new File(fileName));
            fileChooser.setCurrentDirectory(new File(getDialogDirectory()));
            int result = fileChooser.showSaveDialog(frame);
            if (result == JFileChooser.APPROVE_OPTION) {
                File file = fileChooser.getSelectedFile();
                if (file != null) {
                    rememberFile(file.toString());
                    return file;
                }
            }
        }
        return null;
    }

    /**
     * Order of precedence: the file given to setCurrentFile, then the last stored dialog file,
     * then an empty string when neither exists.
     */
    private String getDialogDirectory() {
        if (currentFile != null) {
            return currentFile.toString();
        }
        String lastFile = application.getXMLSourceManager().getLastDialogFile();
        if (lastFile != null) {
            return lastFile;
        }
        return "";
    }

    /**
     * Stores the chosen path in the source manager, which is where getDialogDirectory reads it
     * back on the next dialog.
     */
    private void rememberFile(String file) {
        application.getXMLSourceManager().setLastDialogFile(file);
    }

    private boolean isNativeOpenDialog() {
        return GeneralUtils.isMac();
    }

    private boolean isNativeSaveDialog() {
        return GeneralUtils.isMac();
    }

    /**
     * Filter for the AWT dialog, which passes only the directory and the name. Matching compares
     * the lower-cased name with "." plus each extension, so "Report.XML" passes for xml while
     * "notes.xmlx" does not.
     */
    private class ExtensionNameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            int count = extensions.size();
            if (count > 0) {
                name = name.toLowerCase();
                for (int i = 0; i < count; i++) {
                    if (name.endsWith("." + (String) extensions.get(i))) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Filter for the Swing chooser. Directories always pass so the user can still navigate into
     * folders. Files go through the same case-insensitive suffix test as the AWT filter.
     */
    private class ExtensionFileFilter extends FileFilter {
        public boolean accept(File file) {
            if (file.isDirectory()) {
                return true;
            } else {
                int count = extensions.size();
                if (count > 0) {
                    String name = file.getName().toLowerCase();
                    for (int i = 0; i < count; i++) {
                        if (name.endsWith("." + (String) extensions.get(i))) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    return true;
                }
            }
        }

        /**
         * Returns the text built by setFilter, for example "XML files (*.xml,*.xsl)".
         */
        public String getDescription() {
            return description;
        }
    }

}
