package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.CleanupIntervalParameter;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

/**
 * Removes finished conversions a fixed delay after being woken up by
 * {@link #wakeup()}.
 */
@WorkerTask(name = "Cleaner")
public class CacheCleaner extends Worker {

    /**
     * The delay in milliseconds before a cleanup.
     */
    private final long intervalMillis;

    /**
     * Lock for wake up and sleep.
     */
    private final Object monitor = new Object();

    /**
     * Set when a wakeup arrived while the cleaner was not waiting.
     */
    private boolean wakeupPending = false;

    /**
     * @param manager the application manager
     */
    public CacheCleaner(ApplicationManager manager) {
        super(manager);
        // The parameter is in seconds, for example 60 gives 60000 ms. The product is computed in
        // int before widening to long.
        intervalMillis = ServiceContext.getConfiguration().getParam(CleanupIntervalParameter.class).valueAsInteger()
                * 1000;
    }

    /**
     * {@inheritDoc}
     * @see com.dallator.util.webservice.task.Worker#execute()
     */
    @Override
    protected void execute() throws InterruptedException {
        synchronized (monitor) {
            // The flag keeps a wakeup that came while the worker was sleeping or cleaning. Several
            // wakeups in that window merge into a single cleanup.
            if (!wakeupPending) {
                monitor.wait();
            }
            wakeupPending = false;
        }
        // Cleanup happens only after this delay following a wakeup; finished conversions stay
        // until then.
        Thread.sleep(intervalMillis);

        if (debug)
            log("Cleaning...");

        ServiceContext.getConfiguration().getConversionManager().removeFinished();
    }

    /**
     * Call this method to wake up the cleaner if not active already.
     */
    public void wakeup() {
        synchronized (monitor) {
            // Setting the flag inside the same synchronized block makes notify and the flag atomic
            // with respect to the wait check.
            monitor.notify();
            wakeupPending = true;
        }
    }

}
