/*
 * Builds one JavaScript text of polyfill scripts for either the Rhino or the GraalJS engine. Each
 * engine has a holder class whose static initializer reads its resource list once, on first use,
 * and keeps either the joined text or the exception that stopped the read. getPolyfills gets the
 * text through selectPolyfills, which turns a stored failure into a JsInitException, and then
 * appends any extra scripts.
 */
package com.dallator.xml.core.bom.script.polyfills;

import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.text.charset.DocumentDecoder2;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.xml.core.javascript.JsInitException;

import java.net.URL;
import java.net.URLConnection;

/**
 * Holds polyfill scripts to work around missing (i.e. unimplemented) features of the
 * Javascript engines. Scripts are loaded once and kept as text.
 */
public class Polyfills {


    /**
     * Goes between scripts: the newlines end any trailing line comment and the ";;" ends any
     * unterminated statement, so one script cannot run into the next.
     */
    private static final String separator = "\n\n\n\n\n;;\n\n\n\n\n;;\n\n\n\n\n";


    /**
     * With no extras the cached text is returned as is; otherwise a new string is built, e.g.
     * extras A and B give separator, polyfills, separator, A, separator, B, separator.
     */
    public static final String getPolyfills(final boolean rhino, final String ... extra) {

        final String polyfills = selectPolyfills(rhino);
        if (CollectionUtils.isNullOrEmpty(extra)) {
            return polyfills;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(separator);
        sb.append(polyfills);
        sb.append(separator);
        for (final String ext : extra) {
            sb.append(ext);
            sb.append(separator);
        }
        return sb.toString();
    }


    private static final String selectPolyfills(final boolean rhino) {
        // Reading POLYFILLS is what first initializes the chosen holder class, so only that
        // engine's files are ever read.
        final String polyfills = rhino ? LazyInitializerPolyfillsRhino.POLYFILLS : LazyInitializerPolyfillsGraalJs.POLYFILLS;
        if (polyfills != null) return polyfills;
        // After a failed load POLYFILLS stays null for good, so every later call for that engine
        // throws again with the same cause.
        throw JsInitException.create(
                "Polyfills could not be loaded.",
                rhino ? LazyInitializerPolyfillsRhino.LOADING_EXCEPION : LazyInitializerPolyfillsGraalJs.LOADING_EXCEPION
        );
    }


    /**
     * The text starts with a separator and has one after each file, so N files give N+1
     * separators.
     */
    private static final String readPolyfills(final String[] files) throws Exception {
        final StringBuilder sb = new StringBuilder();
        sb.append(separator);
        for (final String file : files) {
            sb.append(readResource(file));
            sb.append(separator);
        }
        return sb.toString();
    }


    private static final String readResource(final String file) throws Exception {

        final URL url = SecurityContext.trusted().getResource(Polyfills.class, file);
        final URLConnection conn = url.openConnection();

        return TextDecoder.newDecoder().fromConnection(conn).withScope(DocumentDecoder2.SniffMode.NONE).getText();
    }


    private static final class LazyInitializerPolyfillsGraalJs {

        private static final String[] files = new String[]{
                "intersection-observer.js"
                ,"fetch.js"
        };

        public static final String POLYFILLS;
        public static final Exception LOADING_EXCEPION;

        static {
            String polyfills = null;
            Exception error = null;
            // Any Exception, runtime ones included, is caught here, so class initialization
            // completes and the fields hold either the text or the cause.
            try {
                polyfills = readPolyfills(files);
            } catch (final Exception ex) {
                error = ex;
            }
            POLYFILLS = polyfills;
            LOADING_EXCEPION = error;
        }
    }


    private static final class LazyInitializerPolyfillsRhino {

        /**
         * Rhino also gets reflect.js, read ahead of the two scripts both engines share.
         */
        private static final String[] files = new String[]{
                "reflect.js"
                ,"intersection-observer.js"
                ,"fetch.js"
        };

        public static final String POLYFILLS;
        public static final Exception LOADING_EXCEPION;

        static {
            String polyfills = null;
            Exception error = null;
            try {
                polyfills = readPolyfills(files);
            } catch (final Exception ex) {
                error = ex;
            }
            POLYFILLS = polyfills;
            LOADING_EXCEPION = error;
        }
    }
}
