/*
 * Passes reported resources to registered ResourceHandler listeners in the order they were added,
 * and skips any report whose exception is a ParseException.
 */
package com.dallator.util.logging;

import com.dallator.css.parser.ParseException;
import com.dallator.util.ResourceHandler;
import com.dallator.util.ResourceType;

import java.util.LinkedList;
import java.util.List;

/**
 * A log that notifies listeners of resources that are logged.
 */
public class ResourceLogHub extends LogSink {

    private List<ResourceHandler> listeners = null;

    public void dispatch(final ResourceType type, final String source, final String message, final Throwable exception) {
        ResourceType resourceType = type != null ? type : ResourceType.UNKNOWN;
        if (!isParseError(exception)) {
            String fixedSource = source;
            // A null type is reported as UNKNOWN, and a source wrapped in double quotes is
            // unwrapped, so "\"a.css\"" becomes "a.css"; source must be non-null.
            if (fixedSource.startsWith("\"") && fixedSource.endsWith("\"")) {
                fixedSource = fixedSource.substring(1, fixedSource.length() - 1);
            }
            if (listeners != null) {
                for (ResourceHandler handler : listeners) {
                    handler.onResource(resourceType, fixedSource, message);
                }
            }
        }
    }

    public void addListener(final ResourceHandler handler) {
        // The list is created on first registration; duplicates are kept, and removal drops only
        // the first match.
        if (listeners == null) {
            listeners = new LinkedList<ResourceHandler>();
        }
        listeners.add(handler);
    }

    public void removeListener(final ResourceHandler handler) {
        if (listeners != null) {
            listeners.remove(handler);
        }
    }

    private boolean isParseError(final Throwable exception) {
        return exception instanceof ParseException;
    }
}
