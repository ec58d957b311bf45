/*
 * Runs one conversion at a time on a single-thread executor and reports whether it produced a
 * document. Callers of execute() that arrive while a conversion is running wait for it and return
 * its outcome through the shared succeeded flag instead of starting their own. The cancelled flag
 * makes every later execute() return false, and shutdown() stops the executor, so that runTask and
 * therefore attempt return null and false. scheduleExit() ends the process on a separate executor
 * after a delay and a ServiceContext teardown.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.endpoint.ConversionEndpoint;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class ConversionRunner {
    
    /**
     * Held by the thread running attempt; threads that find it taken block on it and then reuse
     * succeeded.
     */
    private final Lock conversionLock = new ReentrantLock();
    /**
     * Starts true and always holds the outcome of the most recent attempt, which waiting callers
     * read.
     */
    private final AtomicBoolean succeeded = new AtomicBoolean(true);
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created once by the synchronized scheduleExit, so at most one exit is ever scheduled.
     */
    private ExecutorService exitExecutor = null;

    public ConversionRunner() {
    }

    public boolean execute(    
        final Logger logger,
        final boolean verbose,
        final IntFunction<ConversionTask> taskFactory,
        final Supplier<ConversionEndpoint> endpointFactory,
        final Consumer<Throwable> exceptionHandler)
    {
        // A cancelled runner returns false without touching the lock or the executor.
        if (cancelled.get()) return false;
        
        if (conversionLock.tryLock()) {
            try {
                // The number 30 is passed unchanged to taskFactory. Any Throwable, including one
                // thrown by exceptionHandler, counts as failure.
                succeeded.set(Boolean.TRUE.equals(attempt(30, logger, verbose, taskFactory, endpointFactory, exceptionHandler)));
            } catch (Throwable ex) {
                succeeded.set(false);
            } finally {
                conversionLock.unlock();
            }
        } else {
            // Waits for the running conversion to finish
            try {
                // Locking and then unlocking right away just blocks until the running conversion
                // ends, after which succeeded holds its result.
                conversionLock.lock();
            } finally {
                conversionLock.unlock();
            }
        }

        return !cancelled.get() && succeeded.get();   // Last success flag
    }
    
    /**
     * Success needs a non-null result with a document and no error. A WebserviceFault is logged,
     * with its stack trace when verbose; any other Throwable goes to exceptionHandler. Both cases
     * return false.
     */
    public boolean attempt(
        int time,
        final Logger logger,
        final boolean verbose,
        final IntFunction<ConversionTask> taskFactory,
        final Supplier<ConversionEndpoint> endpointFactory,
        final Consumer<Throwable> exceptionHandler)
    {
        try {
            WebserviceResult result = runTask(taskFactory.apply(time), endpointFactory);
            return result != null && result.getDocument() != null && result.getError() == null;
        } catch (WebserviceFault ex) {
            if (verbose) ex.printStackTrace();
            logger.severe("Error: " + ex.getMessage());
        } catch (Throwable t) {
            exceptionHandler.accept(t);
        }
        
        return false;
    }

    public void cancel() {
        cancelled.set(true);
    }

    /**
     * A later call, even with a different exit code, is ignored. The exit waits 2 s, destroys the
     * ServiceContext, and waits 0.5 s more; an interrupt skips the remaining steps but System.exit
     * still runs.
     */
    public synchronized void scheduleExit(final Logger logger, final int exitCode) {
        if (exitExecutor == null) {
            exitExecutor = Executors.newSingleThreadExecutor();
            
            exitExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    logger.severe("Preparing shutdown");
                    try {
                        Thread.sleep(2000L);
                        logger.severe("Exit code: " + exitCode);
                        ServiceContext.destroy2();
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        if (ServiceContext.getConfiguration().isDebug())
                            e.printStackTrace();
                    }
                    
                    System.exit(exitCode);
                }
            });
        }
    }
    
    public void shutdown() {
        // Interrupts a running task. Afterwards runTask skips submission and returns null, so
        // attempt reports failure.
        executor.shutdownNow();
    }
    
    private WebserviceResult runTask(
        ConversionTask task,
        Supplier<ConversionEndpoint> endpointFactory)
    {
        if (! executor.isShutdown()) {
            // Fetched before submission so that the finally block can always remove the task,
            // whatever happens on the way.
            ConversionManager manager = ServiceContext.getConfiguration().getConversionManager();
            
            try {
                Future<?> future = executor.submit(task);
                // The task gets its own Future, presumably so awaitCompletion and cancellation can
                // act on it.
                task.setFuture(future);
    
                try {
                    task.awaitCompletion();
                } catch (CancellationException e) {
                    // Cancellation is ignored here; failures are checked below.
                } catch (Exception e) {
                    // A WebserviceFault wrapped as the cause is unwrapped so its own message
                    // reaches attempt; anything else becomes a conversion-failure fault.
                    if (e.getCause() instanceof WebserviceFault)
                        throw (WebserviceFault) e.getCause();
                    
                    throw FaultFactory.newConversionFailureFault(e);
                }
    
                // A cancelled or failed task ends here with its own fault, and the endpoint is not
                // asked for a result.
                if (task.isFailed())
                    throw task.getFault();
    
                // Obtains the result from the endpoint
                return endpointFactory.get().getResult(task);
            } finally {
                manager.removeTask(task, false);
            }
        }
        
        return null;
    }
}
