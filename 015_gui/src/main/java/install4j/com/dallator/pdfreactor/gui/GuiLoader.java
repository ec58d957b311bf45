/*
 * Acts as the program's entry point: main sets two system properties, then passes a target class
 * name, a mode string, an identifier, the fixed settings from getProperties and the unchanged
 * command-line arguments to UnixLauncher.start. getProperties builds a new Properties object on
 * each call, so no state is shared.
 */
package install4j.com.dallator.pdfreactor.gui;

import com.install4j.runtime.launcher.UnixLauncher;

public final class GuiLoader {

    /**
     * The private constructor blocks instantiation, since only static members are used.
     */
    private GuiLoader() {
    }

    public static void main(String[] args) {
        // These are set before start is called, so any read of them during start sees these
        // values.
        System.setProperty("install4j.launcherId", "5");
        System.setProperty("install4j.swt", "false");

        
        // The args array is passed through as received, without parsing.
        UnixLauncher.start("com.dallator.pdfreactor.gui.GuiLoader", "launch", "1ac8859", getProperties(), args);
    }
    
    private static java.util.Properties getProperties() {
        // Every key and value is a string because setProperty accepts only strings.
        java.util.Properties properties = new java.util.Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("10109", "22");
        properties.setProperty("10110", "169");
        properties.setProperty("10111", "Initializing...");
        properties.setProperty("10113", "8");
        properties.setProperty("10114", "0,0,0");
        properties.setProperty("10115", "500");
        properties.setProperty("10116", "139");
        properties.setProperty("10117", "169");
        properties.setProperty("10118", "Version 10.2.10722 20200917");
        properties.setProperty("10120", "8");
        properties.setProperty("10121", "0,0,0");
        properties.setProperty("10122", "500");
        properties.setProperty("102", "1");
        properties.setProperty("103", "error.log");
        properties.setProperty("104", "1");
        properties.setProperty("105", "output.log");
        properties.setProperty("106", "1");
        properties.setProperty("108", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("163", "1");
        properties.setProperty("164", "1");
        // This value is a relative path that contains a space.
        properties.setProperty("executablePath", "bin/PDFreactor Preview");
        return properties;
    }
}
