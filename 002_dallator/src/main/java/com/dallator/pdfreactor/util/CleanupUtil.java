package com.dallator.pdfreactor.util;

import com.dallator.apache.batik.util.CleanerThread;
import com.dallator.util.annotations.PublicApi;

@PublicApi(keepMembers = true)
public class CleanupUtil {
    private CleanupUtil() {
    }

    /**
     * Stopping the cleaner thread may fail on a partly loaded or already stopped runtime; such
     * errors are swallowed so cleanup never throws.
     */
    public static synchronized void cleanup() {
        try {
            // Batik's cleaner thread has no stop of its own: the daemon is found among the live
            // threads and ended, so that it no longer holds the class loader.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof CleanerThread) {
                    thread.stop();
                }
            }
        } catch (Exception | LinkageError ignored) {
        }
    }
}
