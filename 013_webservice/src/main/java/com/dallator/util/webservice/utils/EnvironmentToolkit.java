/*
 * Reports how many CPU cores the process can use, preferring the output of the nproc command when
 * /proc/self/cgroup exists and falling back to the JVM's processor count.
 */
package com.dallator.util.webservice.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class EnvironmentToolkit {

    /**
     * Checked once at class load; the file's presence is the only test made.
     */
    private static final boolean IS_CONTAINER = (new File("/proc/self/cgroup")).isFile();

    public static synchronized boolean isSelfControlGroup() {
        return IS_CONTAINER;
    }

    public static int getNumberOfAvailableCpuCores() {
        int availableProcessors = -1;
        if (isSelfControlGroup()) {
            availableProcessors = getNrOfControlGroupProcessors();
        }
        // -1 means no control group count was obtained, for example when nproc is missing or
        // prints no number.
        if (availableProcessors < 0) {
            availableProcessors = Runtime.getRuntime().availableProcessors();
        }
        return availableProcessors;
    }

    private static final int getNrOfControlGroupProcessors() {
        BufferedReader br = null;
        try {
            final Process process = Runtime.getRuntime().exec("nproc");
            br = new BufferedReader(new InputStreamReader(process.getInputStream(), Charset.forName("UTF-8")));
            // Only the first output line is parsed, so output "4" gives 4; a null or non-numeric
            // line throws, which yields -1.
            final int result = Integer.parseInt(br.readLine());
            process.waitFor();
            return result;
        } catch (final Exception e) {
            // Anything may happen here. If any exception occurs, handle it as if the statement cannot be executed.
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (final IOException e) {
                    // ignored...
                }
            }
        }
        return -1;
    }

}
