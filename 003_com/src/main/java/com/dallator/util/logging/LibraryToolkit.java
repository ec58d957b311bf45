/*
 * Decides whether optional third-party libraries are present, caching each answer, and runs a
 * registered setup routine for a library on demand. The static block registers a presence check
 * for most libraries before any lookup, so the first isAvailable call for a library runs its check
 * once and stores the result for the life of the class. Initializers are kept only for libraries
 * found available when they are registered, so a check must be registered before its initializer.
 */
package com.dallator.util.logging;

import com.dallator.util.Log;
import com.dallator.util.TextUtils;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.util.dependencies.FeatureChecks;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Checks the availability of optional libraries and runs their initializers.
 */
@CodeMarker(enabled = true)
public class LibraryToolkit {

    /**
     * Cached results per library; once an entry is stored, later checker registrations no longer
     * change it.
     */
    private static final ConcurrentHashMap<Lib, Boolean> AVAILABILITIES = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Lib, Supplier<Boolean>> CHECKERS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Lib, Runnable> INITIALIZERS = new ConcurrentHashMap<>();
    private static final String MESSAGE = "Dependency '%s' not found in class path.";
    private static final String MESSAGE_WITH_INFO = "Dependency '%s' not found in class path. It is required for %s.";

    static {
        // VERA_PDF and SLF4J_MARTHA get no checker here; until one is registered from outside,
        // isAvailable throws for them.
        registerChecker(Lib.JTIDY, FeatureChecks::isTidyAvailable);
        registerChecker(Lib.TAGSOUP, FeatureChecks::isTagSoupAvailable);
        registerChecker(Lib.JACKSON, FeatureChecks::isJacksonAvailable);
        registerChecker(Lib.OKAPI, FeatureChecks::isOkapiBarcodeAvailable);
        registerChecker(Lib.GRAALJSRO, FeatureChecks::isJavaScriptAvailable);
        registerChecker(Lib.HTTP_CLIENT, FeatureChecks::isHttpClientAvailable);
        registerChecker(Lib.BATIK, FeatureChecks::isSvgAvailable);
        registerChecker(Lib.SLF4J, FeatureChecks::isSlf4jAvailable);
        registerChecker(Lib.BARCODE4J, FeatureChecks::isBarcode4jAvailable);
        registerChecker(Lib.ZXING, FeatureChecks::isZxingAvailable);
        // Must follow the SLF4J checker registration, since it runs the availability check
        // immediately; without a checker SLF4J would count as unavailable and the initializer
        // would be dropped.
        registerInitializer(Lib.SLF4J, FeatureChecks::initLogging);
    }

    /**
     * The libraries. {@link #getArtifact()} delivers the artifact ID, e.g. <code>org.slf4j.slf4j-api</code>.
     */
    public enum Lib {
        JTIDY("JTidy", "com.github.jtidy.jtidy"),
        TAGSOUP("Tagsoup", "org.ccil.cowan.tagsoup.tagsoup"),
        JACKSON("Jackson", "com.fasterxml.jackson.core.jackson-databind"),
        OKAPI("Okapi", "uk.org.okapibarcode.okapibarcode"),
        /**
         * No artifact ID, so getArtifact returns null for Batik.
         */
        BATIK("Batik", null),
        HTTP_CLIENT("HTTP Client", "org.apache.httpcomponents.client5.httpclient5"),
        SLF4J("SLF4J", "org.slf4j.slf4j-api"),
        GRAALJSRO("GraalJSro", "com.dallator.oracle.truffle.js"),
        BARCODE4J("Barcode4J", "org.krysalis.barcode4j"),
        ZXING("ZXING", "com.google.zxing"),
        /**
         * The third argument marks libraries whose availability cannot be decided without a
         * checker registered from outside.
         */
        VERA_PDF("VeraPDF", "org.verapdf.validation-model", true),
        SLF4J_MARTHA("SLF4J Martha", "com.dallator.logging.slf4j-martha", true);

        private final String libName;
        private final String artifact;
        private final boolean requiresExternalChecker;

        Lib(String libName, String artifact) {
            this(libName, artifact, false);
        }

        Lib(String libName, String artifact, boolean requiresExternalChecker) {
            this.libName = libName;
            this.artifact = artifact;
            this.requiresExternalChecker = requiresExternalChecker;
        }

        public String getLibName() {
            return libName;
        }

        public String getArtifact() {
            return artifact;
        }

        public boolean requiresChecker() {
            return requiresExternalChecker;
        }
    }

    public static void registerChecker(Lib lib, Supplier<Boolean> checker) {
        CHECKERS.put(lib, checker);
    }

    /**
     * Checks availability now (and caches it), so an initializer for a missing library is silently
     * ignored and init does nothing for it.
     */
    public static void registerInitializer(Lib lib, Runnable initializer) {
        if (isAvailable(lib)) {
            INITIALIZERS.put(lib, initializer);
        }
    }

    /**
     * Logs if not available and returns availability
     */
    public static boolean isAvailable(Lib lib, Log logger, String reason) {
        // computeIfAbsent runs the checker at most once per stored result; a null return stores
        // nothing and an exception stores nothing either.
        Boolean availability = AVAILABILITIES.computeIfAbsent(lib, l -> {
            Supplier<Boolean> checker = CHECKERS.get(l);
            if (checker != null) {
                Boolean isAvailable = checker.get();
                // A checker returning null is treated as unavailable and that false result is
                // cached.
                return isAvailable != null && isAvailable;
            } else {
                if (lib.requiresChecker()) {
                    throw new IllegalArgumentException("Could not verify dependency. You need to register a checker.");
                } else {
                    // no mapping is stored, so the availability is checked again next time
                    return null;
                }
            }
        });
        // Both a cached false and an uncached null end here, so every negative call logs again.
        // Example: JACKSON with reason "JSON output" logs "Dependency 'Jackson' not found in class
        // path. It is required for JSON output."
        if (availability != null && availability) {
            return true;
        } else {
            if (logger != null) {
                String msg = TextUtils.isNotEmpty(reason) ?
                        String.format(MESSAGE_WITH_INFO, lib.getLibName(), reason) :
                        String.format(MESSAGE, lib.getLibName());
                logger.info(msg, true);
            }
            return false;
        }
    }

    public static boolean isAvailable(Lib lib) {
        return isAvailable(lib, null, null);
    }

    /**
     * Runs the initializer stored by registerInitializer, if any; a library without one is a
     * no-op.
     */
    public static void init(Lib lib) throws Exception {
        Runnable initializer = INITIALIZERS.get(lib);
        if (initializer != null) {
            initializer.run();
        }
    }
}
