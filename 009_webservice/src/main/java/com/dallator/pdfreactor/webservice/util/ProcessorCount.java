package com.dallator.pdfreactor.webservice.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * A utility for determining the number of logical processors available to a program instance.
 * If a cgroup is present, the result of {@code nproc} is used to take container restrictions into account.
 */
public class ProcessorCount {
    /**
     * Checked once at class load; nproc is only tried on systems that have this cgroup file.
     */
    private static final boolean cgroupAvailable = new File("/proc/self/cgroup").isFile();

    public static int getAvailableProcessors() {
        int count = -1;
        
        if (cgroupAvailable)
            count = queryNproc();
        
        if (count < 0)
            count = Runtime.getRuntime().availableProcessors();

        // The result is at least 1, even if nproc reports 0.
        return Math.max(count, 1);
    }
    
    /**
     * Returns -1 on any failure, such as a missing command or non-numeric output, so the caller
     * falls back to the JVM count.
     */
    private static final int queryNproc() {
        int result = -1;
        Process p;
        BufferedReader in = null;

        try {
            p = Runtime.getRuntime().exec("nproc");
            in = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("UTF-8")));
            result = Integer.parseInt(in.readLine());
            p.waitFor();
            
            return result;
        } catch (Exception e) {
            return -1;
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
    }
}
