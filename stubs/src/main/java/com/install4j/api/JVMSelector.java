// Stand-in for install4j's installer API (a host program that no registry serves): called members only.
package com.install4j.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Finds the Java installations of the running system: the running JVM, the one that JAVA_HOME
 * names and any further homes that the caller gives.
 */
public final class JVMSelector {

    private JVMSelector() {
    }

    /**
     * @param minVersion the lowest Java version, such as "1.8" or "11"; empty for no limit
     * @param maxVersion the highest Java version; empty for no limit
     * @param jdkOnly    whether only installations with a compiler count
     * @param extraHomes further Java homes to look at, or null
     * @return the homes of the installations that fit
     */
    public static File[] getJVMLocations(String minVersion, String maxVersion, boolean jdkOnly, File[] extraHomes) {
        Set<File> homes = new LinkedHashSet<>();
        homes.add(canonical(new File(System.getProperty("java.home"))));
        String javaHome = System.getenv("JAVA_HOME");
        if (javaHome != null && !javaHome.isEmpty()) {
            homes.add(canonical(new File(javaHome)));
        }
        if (extraHomes != null) {
            for (File home : extraHomes) {
                homes.add(canonical(home));
            }
        }
        List<File> found = new ArrayList<>();
        for (File home : homes) {
            String version = versionOf(home);
            if (version != null
                    && (minVersion.isEmpty() || compare(version, minVersion) >= 0)
                    && (maxVersion.isEmpty() || compare(version, maxVersion) <= 0)
                    && (!jdkOnly || new File(home, "bin/javac").isFile() || new File(home, "bin/javac.exe").isFile())) {
                found.add(home);
            }
        }
        return found.toArray(new File[0]);
    }

    private static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * The version from the home's release file, or the running JVM's version for its own home;
     * null when the home holds no Java.
     */
    private static String versionOf(File home) {
        if (home.equals(canonical(new File(System.getProperty("java.home"))))) {
            return System.getProperty("java.version");
        }
        Properties release = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "release"))) {
            release.load(in);
        } catch (IOException e) {
            return null;
        }
        String version = release.getProperty("JAVA_VERSION");
        return version == null ? null : version.replace("\"", "");
    }

    /**
     * Compares two versions number by number, reading the old "1.N" as N.
     */
    private static int compare(String a, String b) {
        String[] x = numbers(a);
        String[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(number(x, i), number(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String[] numbers(String version) {
        String v = version.startsWith("1.") ? version.substring(2) : version;
        return v.split("[^0-9]+");
    }

    private static int number(String[] parts, int i) {
        return i < parts.length && !parts[i].isEmpty() ? Integer.parseInt(parts[i]) : 0;
    }
}
