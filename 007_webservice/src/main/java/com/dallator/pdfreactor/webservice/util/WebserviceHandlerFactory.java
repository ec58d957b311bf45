package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.util.annotations.Obfuscation;
import com.dallator.util.webservice.HandlerFactory;
import com.dallator.util.webservice.utils.RollingLogHandler;
import com.dallator.util.webservice.utils.WrappingPrintStream;

import java.io.PrintStream;
import java.util.logging.Handler;

/**
 * A simple HandlerFactory for the web service.
 */
@Obfuscation( exclude = true)
public class WebserviceHandlerFactory extends HandlerFactory {

    /**
     * The output the {@link Handler}s write to.
     */
    public static final PrintStream DEFAULT_PRINT_STREAM = System.err;

    /**
     * The internal name of this java application.
     */
    private static final String WEB_SERVICE_ID = "Web Service";

    /**
     * PrintStream to write into.
     */
    private final PrintStream stream;

    /**
     * Creates a new WebserviceHandlerFactory.
     */
    public WebserviceHandlerFactory(RollingLogHandler logHandler) {
        // The stream is picked once here and shared by every handler this factory creates.
        super();
        // With a log handler, output goes to standard error wrapped with that handler; without
        // one, to standard error alone.
        if (logHandler != null) {
            stream = new WrappingPrintStream(DEFAULT_PRINT_STREAM, logHandler);
        } else {
            stream = DEFAULT_PRINT_STREAM;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Handler createHandler(String logId) {
        Handler result = null;
        // A null log ID falls back to the fixed "Web Service" name, so a handler is always
        // created.
        if (logId == null) {
            result = new DefaultHandler(stream, WEB_SERVICE_ID);
        } else {
            result = new DefaultHandler(stream, logId);
        }
        return result;
    }
}
