/*
 * Receives reports of resources that could not be loaded and logs each one at trace level.
 * Depending on the two constructor flags, it also keeps a list of them and records an exception
 * for the first one. onResource and getMissingResources share the list under one lock.
 * hasMissingResources and getFirstException read the exception field.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.pdfreactor.Exceptions.MissingResourceException;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.ResourceListener;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * To collect missing resources
 */
public class MissingResourceCollector implements ResourceListener {

    private static final String LOG_PREFIX = "[Resource Manager] ";

    /**
     * Filled with the resource, the type name and the message, in that order.
     */
    private static final String logMessageFormat = LOG_PREFIX + "Could not load resource %s of type %s: %s";

    private final boolean collectMissing;
    private final boolean failOnMissing;

    private final Log log;

    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Set once, on the first report while failOnMissing is true; later reports do not replace it.
     */
    private MissingResourceException firstMissingException = null;
    /**
     * Stays null until the first collected report, so getMissingResources gives null when nothing
     * was collected or collecting is off.
     */
    private List<MissingResource> missingResources = null;

    public MissingResourceCollector(Log log, boolean collectMissingResources, boolean failOnMissingResource) {
        this.log = log;
        collectMissing = collectMissingResources;
        failOnMissing = failOnMissingResource;
    }

    // interface ResourceListener -->

    @Override
    public void onResource(com.dallator.util.ResourceType type,
                           String resource, String message) {
        try {
            lock.lock();
            // The message is passed as a lambda, so its formatting can be skipped when trace
            // output is off.
            log.logConditionally(LogLevel.TRACE,
                    () -> String.format(logMessageFormat, resource, type.name(), message));
            if (collectMissing) {
                if (this.missingResources == null) {
                    missingResources = new LinkedList<>();
                }
                // The type is mapped to this package's enum; names without a match become UNKNOWN.
                missingResources.add(new MissingResource(ResourceTypeMapper.toLocalResourceType(type), resource, message));
            }
            if (failOnMissing && firstMissingException == null) {
                firstMissingException = new MissingResourceException(
                                "Missing resource " + resource + " (" + type + "): " + message);
            }
        } finally {
            lock.unlock();
        }
    }

    // <--

    public MissingResource[] getMissingResources() {
        try {
            lock.lock();
            if (missingResources == null) {
                return null;
            }
            // Copies the list in report order, so callers get a separate array.
            MissingResource[] resources = new MissingResource[missingResources.size()];
            int i = 0;
            for (MissingResource missingResource : missingResources) {
                resources[i++] = missingResource;
            }
            return resources;
        } finally {
            lock.unlock();
        }
    }

    /**
     * True only when failOnMissing is set and a resource was reported; collecting alone does not
     * make it true.
     */
    public boolean hasMissingResources() {
        return firstMissingException != null;
    }

    public MissingResourceException getFirstException() {
        return firstMissingException;
    }
}
