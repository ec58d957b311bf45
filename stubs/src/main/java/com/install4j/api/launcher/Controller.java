// Stand-in for install4j's launcher API (a host program that no registry serves): called members only.
package com.install4j.api.launcher;

/**
 * Lets a started application talk to its launcher. The stand-in launcher has no splash screen, so
 * a status message goes to the error stream.
 */
public final class Controller {

    private Controller() {
    }

    public static void writeMessage(String message) {
        System.err.println(message);
    }
}
