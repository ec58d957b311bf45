/*
 * Forwards JUL logging to SLF4J only when the library is available; otherwise install does
 * nothing.
 */
package com.dallator.pdfreactor.text.logging;

import com.dallator.util.logging.LibraryToolkit;

import java.util.logging.Logger;

/**
 * Bridges PDFreactor's default logging to SLF4J.
 */
public class Slf4jBridge {
    /**
     * Checked once when the class loads.
     */
    private static final boolean slf4jAvailable = LibraryToolkit.isAvailable(LibraryToolkit.Lib.SLF4J);

    public static void install(Logger l) {
        if(slf4jAvailable) {
            HandlerInstaller.installHandler(l);
        }
    }
}
