/*
 * Command-line entry point: it switches AWT to headless mode, runs ParallelInit.initAll,
 * initialises SLF4J with its startup output suppressed, and then hands the arguments to
 * PdfReactorCommandLine.run, turning its boolean into the process exit status.
 */
package com.dallator.pdfreactor.commandline;

import com.dallator.util.ResourceIo;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.xml.core.util.ParallelInit;

import java.io.PrintStream;

public class PDFreactorCommandline {
    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        ParallelInit.initAll(true);
        initSlf4jQuietly();
        // A false result maps to exit status 1, and because System.exit does not return, the
        // exit(0) below is reached only when run succeeded.
        if (!new PdfReactorCommandLine().run(args)) {
            System.exit(1);
        }
        System.exit(0);
    }

    private static void initSlf4jQuietly() {
        // When SLF4J is not available, nothing is initialised and STDERR is never swapped.
        if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.SLF4J)) {
            // Discard anything SLF4J writes to STDERR while it is being initialized
            PrintStream systemErr = System.err;
            try (PrintStream quietStream = new PrintStream(new ResourceIo.NullOutputStream())) {
                System.setErr(quietStream);
                try {
                    LibraryToolkit.init(LibraryToolkit.Lib.SLF4J);
                } catch (Exception ignored) {
                }
            } finally {
                // Putting the saved stream back in finally restores the real STDERR even when an
                // Error escapes the init call, which the catch above does not cover.
                System.setErr(systemErr);
            }
        }
    }
}
