package com.dallator.xml.core.util;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssPageConstants;
import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.css.dom.shorthand.ShorthandRegistry;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.SvgLoader;

import java.awt.color.ColorSpace;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Class loading concurrency helper.
 * <p/>
 * Loads the sRGB color space and touches a number of commonly used classes on low-priority daemon
 * threads in order to force their static initialization. The preloading runs once, from the static
 * initializer of one of the nested holder classes, which is triggered by {@link #initAll(boolean)}.
 */
public final class ParallelInit {

    /**
     * Each holder class runs preloadClasses from its static initializer, so each runs at most once
     * per class loader. Calling this with both flags runs the preload twice, once per holder.
     */
    public static final void initAll(boolean verbose) {
        if (verbose) {
            LoggingInit.init();
        } else {
            SequentialInit.init();
        }
    }

    /**
     * In verbose mode failures are logged and rethrown. Otherwise they are swallowed and
     * preloading stops.
     */
    private static final void preloadClasses(boolean verbose) {
        try {
            // default color profile, e.g. if we insert any sRGB color
            ColorSpace.getInstance(ColorSpace.CS_sRGB);
            // "touch" a few classes in order to force static init
        } catch (Throwable e) {
            if (verbose) {
                System.err.println("ParallelInit: safe init:");
                System.err.println(e);
                e.printStackTrace(System.err);
                if (e instanceof Error) {
                    throw (Error) e;
                } else if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                } else {
                    throw new RuntimeException(e);
                }
            } else {
                // kill silently
                return;
            }
        }
        ;
        try {
            // One processor is left for the calling thread. On one or two cores this gives zero or
            // one worker.
            int threadCount = Runtime.getRuntime().availableProcessors() - 1;
            if (threadCount < 1) {
                // we will only have a base thread available anyway, no reason
                // to create oversubscription
                return;
            }
            Runnable[] stuff = new Runnable[]{
                    () -> ValueFactoryImpl.plainFactory.createIdent(CssKeyword.GOLD),
                    () -> CssPropertyValidator.isStrictMode(),
                    () -> CssPageConstants.SIZE_A4.isValueList(),
                    () -> ShorthandRegistry.processors.size(),
                    () -> new HTMLDocumentImpl(),
                    () -> new CSSStyledDocument(),
                    () -> new ViewRoot(),
                    () -> {
                        try {
                            SvgLoader.checkRendering();
                        } catch (Throwable e) {
                            // ignored
                        }
                    },
            };
            // Never more threads than tasks: min(threadCount, 8).
            ExecutorService es = Executors.newFixedThreadPool(Math.min(threadCount, stuff.length), new PreinitThreadFactory(verbose));
            for (Runnable r : stuff) {
                es.submit(r);
            }
            // Does not wait. Tasks keep running in the background on daemon threads, which do not
            // keep the JVM alive.
            es.shutdown();
        } catch (Throwable t) {
            if (verbose) {
                if (t instanceof Error) {
                    throw (Error) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                } else {
                    throw new RuntimeException(t);
                }
            } else {
                return;
            }
        }
        ;
    }

    private final static class SequentialInit {

        static {
            preloadClasses(false);
        }

        /**
         * Does nothing.
         */
        private static void touch() {
        }

        /**
         * Init trigger method; calling it runs the static initializer of this class once.
         */
        static void init() {
            touch();
        }
    }


    private final static class LoggingInit {

        static {
            preloadClasses(true);
        }

        /**
         * see {@link SequentialInit#touch()}
         */
        private static void touch() {
        }

        /**
         * see {@link SequentialInit#init()}
         */
        static void init() {
            touch();
        }
    }

    /**
     * Creates named, minimum-priority daemon threads. Uncaught throwables are printed only in
     * verbose mode.
     */
    private static final class PreinitThreadFactory implements ThreadFactory {
        private final boolean verbose;

        public PreinitThreadFactory(boolean verbose) {
            super();
            this.verbose = verbose;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("PDFreactor preinit");
            t.setPriority(Thread.MIN_PRIORITY);
            t.setDaemon(true);
            if (verbose) {
                t.setUncaughtExceptionHandler((thread, throwable) -> {
                    System.err.println("Uncaught Throwable in ParallelInit Thread:");
                    System.err.println(throwable);
                    throwable.printStackTrace(System.err);
                });
            } else {
                t.setUncaughtExceptionHandler((thread, throwable) -> {
                    // nop
                });
            }
            return t;
        }
    }
}
