/*
 * Runs callback tasks on a thread pool with one thread per callback type. A task with a positive
 * interval also becomes the pending request. The worker loop then sleeps that many seconds and
 * waits for the task's completion while holding the task's monitor. With nothing pending, the loop
 * blocks on lock until submit notifies it.
 */
package com.dallator.pdfreactor.webservice.workers;

import com.dallator.pdfreactor.webservice.callback.CallbackTask;
import com.dallator.pdfreactor.webservice.callback.CallbackResponse;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@WorkerTask(name = "Caller")
public class CallbackCaller extends Worker {

	private final ExecutorService executor;
	private CallbackTask pendingRequest;
	private final Object lock = new Object();

	public CallbackCaller(ApplicationManager manager) {
		super(manager);
		executor = Executors.newFixedThreadPool(WebserviceData.CallbackType.values().length);
	}

	protected void execute() throws InterruptedException {
		long timeoutMillis = getTimeoutMillis();
		// A zero result means nothing is pending, so the loop waits here until submit stores an
		// interval task.
		if (timeoutMillis > 0) {
			Thread.sleep(timeoutMillis);
			waitAndCancel();
		} else {
			synchronized (lock) {
				lock.wait();
			}
		}
	}

	public Future<CallbackResponse> submit(CallbackTask request) {
		synchronized (lock) {
			if (request != null) {
				// Only tasks with a positive interval become pending, and a newer one replaces any
				// earlier pending task.
				if (request.getInterval() > 0) {
					pendingRequest = request;
					lock.notify();
				}
				return executor.submit(request);
			} else {
				return null;
			}
		}
	}

	public void remove(CallbackTask request) {
		synchronized (lock) {
			// Compared by identity, so the field is cleared only if this exact task is still the
			// pending one.
			if (request == pendingRequest) {
				pendingRequest = null;
			}
		}
	}

	@Override
	public void destroy() {
		synchronized (lock) {
			executor.shutdownNow();
		}
	}

	private void waitAndCancel() {
		synchronized (lock) {
			if (pendingRequest != null) {
				// gain lock on potentially currently executed task
				synchronized (pendingRequest) {
					pendingRequest.awaitCompletion();
				}
			}
		}
	}

	private long getTimeoutMillis() {
		synchronized (lock) {
			if (pendingRequest != null) {
				// The interval is in seconds, so 5 becomes 5000 milliseconds.
				return pendingRequest.getInterval() * 1000L;
			} else {
				return 0;
			}
		}
	}

}
