/*
 * Tests once, when the class loads, whether three optional libraries can be used and stores each
 * answer in a static map. The check method reads that map and can log a message naming the missing
 * library. Jackson and Okapi are tested by touching class literals, and Batik by parsing a small
 * SVG document.
 */
package com.dallator.util.logging;

import com.dallator.util.Log;
import com.dallator.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks which optional libraries are available in the class path.
 */
public class LibraryAvailability {

    public enum OptionalLibrary {
        JACKSON("Jackson"), OKAPI("Okapi"), BATIK("Batik");

        private String label;

        private OptionalLibrary(final String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * The static initializer fills this for every OptionalLibrary constant, and it is only read
     * afterwards.
     */
    private static final Map<OptionalLibrary, Boolean> AVAILABILITY = new HashMap<OptionalLibrary, Boolean>();

    private static final String NOT_FOUND_FORMAT = "Optional library '%s' not found in class path.";

    private static final String NOT_FOUND_REQUIRED_FORMAT = "Optional library '%s' not found in class path. It is required for %s.";

    static {
        boolean available = true;
        // A missing class shows up as NoClassDefFoundError, a LinkageError, when its literal is
        // first resolved; any one failure marks the whole library unavailable.
        try {
            com.fasterxml.jackson.annotation.JsonFilter.class.getCanonicalName();
            com.fasterxml.jackson.annotation.JsonInclude.class.getCanonicalName();
            com.fasterxml.jackson.core.JsonGenerator.class.getCanonicalName();
            com.fasterxml.jackson.databind.ObjectMapper.class.getCanonicalName();
            com.fasterxml.jackson.databind.SerializerProvider.class.getCanonicalName();
            com.fasterxml.jackson.databind.module.SimpleModule.class.getCanonicalName();
            com.fasterxml.jackson.databind.ser.BeanPropertyWriter.class.getCanonicalName();
            com.fasterxml.jackson.databind.ser.FilterProvider.class.getCanonicalName();
            com.fasterxml.jackson.databind.ser.PropertyWriter.class.getCanonicalName();
            com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter.class.getCanonicalName();
            com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider.class.getCanonicalName();
            com.fasterxml.jackson.databind.ser.std.StdSerializer.class.getCanonicalName();
        } catch (LinkageError | Exception e) {
            available = false;
        }
        AVAILABILITY.put(OptionalLibrary.JACKSON, available);

        available = true;
        try {
            uk.org.okapibarcode.backend.Symbol.class.getCanonicalName();
            uk.org.okapibarcode.backend.QrCode.class.getCanonicalName();
        } catch (LinkageError | Exception e) {
            available = false;
        }
        AVAILABILITY.put(OptionalLibrary.OKAPI, available);

        available = true;
        try {
            final String buildSvg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><g><circle r=\"10\" cy=\"10\" cx=\"10\" fill=\"#ff00ff icc-color(RO-CMYK,1,0,1,0.5)\"/></g></svg>";
            // Batik counts as available only if this parse returns a document; a null result, or
            // any error or exception thrown, marks it absent.
            if (com.dallator.xml.core.view.css.image.SvgImageLoader.parseDocument(buildSvg.getBytes(), "http://localhost", null) == null) {
                available = false;
            }
        } catch (LinkageError | Exception e) {
            available = false;
        }
        AVAILABILITY.put(OptionalLibrary.BATIK, available);
    }

    public static boolean check(final OptionalLibrary library, final Log log, final String reason) {
        final Boolean info = AVAILABILITY.get(library);
        // The identity comparison works because the stored values were autoboxed, which gives the
        // shared Boolean.TRUE and Boolean.FALSE instances.
        if (info == null || info == Boolean.FALSE) {
            if (log != null) {
                // With a non-empty reason the message also says what needs the library; a null log
                // only suppresses the message, not the false result.
                final String message = StringUtils.isNotEmpty(reason) ? String.format(NOT_FOUND_REQUIRED_FORMAT, library.getLabel(), reason) : String.format(NOT_FOUND_FORMAT, library.getLabel());
                log.config(message, true);
            }
            return false;
        }
        return true;
    }

    /**
     * This form does no logging and only returns the answer.
     */
    public static boolean check(final OptionalLibrary library) {
        return check(library, null, null);
    }
}
