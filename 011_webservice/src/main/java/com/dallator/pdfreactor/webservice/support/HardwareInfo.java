/*
 * Reports how many processors to use. It prefers the number printed by the nproc command when the
 * file /proc/self/cgroup exists, and otherwise uses the JVM's own count.
 */
package com.dallator.pdfreactor.webservice.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class HardwareInfo {
    
    /**
     * Checked once, when the class loads.
     */
    private static final boolean CGROUP_AVAILABLE = new File("/proc/self/cgroup").isFile();
    
    public static int availableProcessorCount() {
        int processorCount = -1;
        if (CGROUP_AVAILABLE) {
            processorCount = readNprocCount();
        }
        if (processorCount < 0) {
            processorCount = Runtime.getRuntime().availableProcessors();
        }
        // Floors the result at 1, so a reported 0 still yields 1.
        return Math.max(processorCount, 1);
    }
    
    private static final int readNprocCount() {
        BufferedReader rd = null;
        try {
            Process p = Runtime.getRuntime().exec("nproc");
            rd = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")));
            String line = rd.readLine();
            // A missing command, empty output (a null line) or non-numeric text throws and ends in
            // -1, which makes the caller fall back to the JVM count; output "4" returns 4.
            int count = Integer.parseInt(line);
            p.waitFor();
            return count;
        } catch (Exception ex) {
            return -1;
        } finally {
            if (rd != null) {
                try { rd.close(); } catch (IOException ex) { }
            }
        }
    }
    
}
