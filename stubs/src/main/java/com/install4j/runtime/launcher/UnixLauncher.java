// Stand-in for install4j's launcher (a host program that no registry serves): called members only.
package com.install4j.runtime.launcher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Starts an application as the generated launcher classes ask: loads the named class and calls its
 * named static method with the command line arguments. The host's own launcher settings (splash
 * screen, log redirection) are not rebuilt.
 */
public final class UnixLauncher {

    private UnixLauncher() {
    }

    /**
     * @param className  the class to start
     * @param methodName its static method taking a String[], or null for main
     * @param id         the launcher's id
     * @param properties the launcher's settings
     * @param args       the command line arguments, handed on untouched
     */
    public static void start(String className, String methodName, String id, Properties properties, String[] args) {
        try {
            Method method = Class.forName(className).getMethod(methodName == null ? "main" : methodName, String[].class);
            method.invoke(null, (Object) args);
        } catch (ReflectiveOperationException e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            System.err.println("Launcher " + id + " could not start " + className + ":");
            cause.printStackTrace();
            System.exit(1);
        }
    }
}
