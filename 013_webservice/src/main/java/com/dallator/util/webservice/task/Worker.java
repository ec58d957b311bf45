/*
 * Base class for background loops: run calls init, repeats execute until the thread is
 * interrupted, then calls destroy, logging start and stop in debug mode. A subclass supplies
 * execute, and its WorkerTask annotation, if present, sets the name used as log prefix and whether
 * routine messages are hidden.
 */
package com.dallator.util.webservice.task;

import com.dallator.util.webservice.ApplicationManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class Worker implements Runnable {

    protected final boolean debug;
    protected final Logger logger;

    private final String logPrefix;

    protected Worker(final ApplicationManager applicationManager) {
        logger = applicationManager.getLogger();
        // Debug is read from the application only when it has a parameter manager; otherwise it
        // stays false.
        debug = applicationManager.getParameterManager() != null
            ? applicationManager.isDebug()
            : false;
        logPrefix = "[" + getName() + "] ";
  }

    protected Logger getLogger() {
        return logger;
    }

    protected boolean isDebug() {
        return debug;
    }

    @Override
    public void run() {
        init();
        try {
            // Thread.interrupted clears the flag while testing it; an InterruptedException thrown
            // from execute also ends the loop, silently, and both paths still reach destroy.
            while (!Thread.interrupted()) {
                execute();
            }
        } catch (final InterruptedException e) {
            // ignored...
        } catch (final Exception e) {
            // Any other exception ends the worker for good: it is logged as SEVERE and the loop is
            // not restarted.
            getLogger().log(Level.SEVERE, logPrefix + "Stopped after an error", e);
            if (debug) {
                e.printStackTrace();
            }
        }
        destroy();
    }

    protected void init() {
        if (debug) {
            log("Started");
        }
    }

    protected void destroy() {
        if (debug) {
            log("Stopped");
        }
    }

    protected void log(final String message) {
        // Messages are logged at FINE, so they appear only when the logger level allows it; a
        // hidden worker logs them only in debug mode.
        if (!isHidden() || debug) {
            getLogger().fine(logPrefix + message);
        }
    }

    /**
     * Logs for a worker that could not be created, under the worker's name.
     */
    protected static void log(final Class<? extends Worker> workerClass, final ApplicationManager applicationManager, final Level level, final String message) {
        final WorkerTask workerTask = workerClass.getAnnotation(WorkerTask.class);
        applicationManager.getLogger().log(level, "[" + (workerTask != null ? workerTask.name() : workerClass.getSimpleName()) + "] " + message);
    }

    protected abstract void execute() throws InterruptedException;

    private String getName() {
        final WorkerTask workerTask = getClass().getAnnotation(WorkerTask.class);
        if (workerTask != null) {
            return workerTask.name();
        }
        return getClass().getSimpleName();
    }

    private boolean isHidden() {
        final WorkerTask workerTask = getClass().getAnnotation(WorkerTask.class);
        if (workerTask != null) {
            return workerTask.hidden();
        }
        return false;
    }

}
