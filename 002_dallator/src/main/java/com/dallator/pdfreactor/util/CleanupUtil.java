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
            CleanerThread.stopCleanerThread();
        } catch (Exception | LinkageError ignored) {
        }
    }
}
