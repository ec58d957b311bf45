/*
 * Starts the program through a Unix launcher library. main sets two system properties, builds a
 * table of launcher settings, and passes the target class name, an identifier string, that table
 * and the unchanged command-line arguments to UnixLauncher.start.
 */
package install4j.org.eclipse.jetty.start;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class Main {

    /**
     * Private, so the class is never instantiated and only the static entry point is used.
     */
    private Main() {
    }

    public static void main(String[] args) {
        // These are set before the start call so they already exist when the launcher runs.
        System.setProperty("install4j.launcherId", "135");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("org.eclipse.jetty.start.Main", null, "10eb7511", getProperties(), args);
    }

    private static Properties getProperties() {
        // A new table is built on each call; every value is a string, as Properties expects.
        Properties properties = new Properties();
        properties.setProperty("10005", "1");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "0");
        properties.setProperty("164", "1");
        // The only entry with a readable key is a relative path.
        properties.setProperty("executablePath", "bin/pdfreactorwebservice");
        return properties;
    }
}
