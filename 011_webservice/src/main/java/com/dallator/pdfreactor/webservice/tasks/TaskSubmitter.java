/*
 * Runs each submitted request on a fixed thread pool and cancels a timed request once its timeout
 * passes. submit hands the request to the pool; if it has a positive timeout, it also becomes
 * currentJob and wakes the waiting execute. execute reads currentJob and its timeout under lock,
 * then waits until that job is replaced, cleared by remove, or its deadline is reached. If the
 * same job is still current at the deadline, it is cancelled. All shared state is guarded by lock.
 */
package com.dallator.pdfreactor.webservice.tasks;

import com.dallator.pdfreactor.webservice.callback.ConversionRequest;
import com.dallator.pdfreactor.webservice.callback.ConversionResult;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Submits requests to a pool of worker threads and cancels the current one once its timeout has
 * passed.
 */
@WorkerTask(name = "Caller")
public class TaskSubmitter extends Worker {

  private final ExecutorService executor;
  private ConversionRequest currentJob;
  private final Object lock = new Object();

  /**
   * Creates a new worker.
   *
   * @param manager
   *          the application calling and operating this worker
   */
  public TaskSubmitter(ApplicationManager manager) {
    super(manager);
    // The pool gets one thread per WebserviceData.CallbackType constant.
    executor = Executors.newFixedThreadPool(WebserviceData.CallbackType.values().length);
  }

  protected void execute() throws InterruptedException {
    ConversionRequest job;
    long timeout;
    synchronized (lock) {
      job = currentJob;
      timeout = getTimeoutMillis();
    }

    if (timeout > 0) {
      // Seconds were converted to milliseconds by getTimeoutMillis; e.g. a 30 s timeout gives
      // 30000 ms and a deadline 30,000,000,000 ns ahead.
      long deadline = System.nanoTime() + timeout * 1000000L;
      synchronized (lock) {
        long remaining = timeout;
        // Comparing identity detects a replaced or removed job; remaining is recomputed after each
        // wake so early wakeups keep the same deadline.
        while (currentJob == job && remaining > 0) {
          lock.wait(remaining);
          remaining = (deadline - System.nanoTime()) / 1000000L;
        }
        // Only a job that stayed current for its whole timeout is cancelled.
        if (currentJob == job) {
          cancelCurrentJob();
        }
      }
    } else {
      // With no timed job, it sleeps until submit notifies.
      synchronized (lock) {
        lock.wait();
      }
    }
  }

  public Future<ConversionResult> submit(ConversionRequest request) {

    synchronized (lock) {
      if (request != null) {
        // Untimed requests still run but are never tracked for cancellation.
        if (request.getTimeout() > 0) {
          currentJob = request;
          lock.notify();
        }
        return executor.submit(request);
      } else {
        return null;
      }
    }
  }

  public void remove(ConversionRequest request) {
    synchronized (lock) {
      if (request == currentJob) {
        currentJob = null;
      }
    }
  }

  @Override
  public void destroy() {
    synchronized (lock) {
      executor.shutdownNow();
    }
  }

  private void cancelCurrentJob() {
    synchronized (lock) {
      if (currentJob != null) {
        synchronized (currentJob) {
          currentJob.cancel();
        }
      }
    }
  }

  private long getTimeoutMillis() {
    synchronized (lock) {
      if (currentJob != null) {
        return currentJob.getTimeout() * 1000L;
      } else {
        return 0;
      }
    }
  }
}
