// Stand-in for install4j's installer API (a host program that no registry serves): called members only.
package com.install4j.api;

/**
 * Answers questions about the running system.
 */
public final class Util {

    private Util() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
