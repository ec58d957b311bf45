/*
 * Base for the management commands: each subclass implements run and uses the helpers here to
 * sleep, reach ServiceContext state and logging, and lock on the task manager's lock. Cancellation
 * is cooperative. cancel sets a volatile flag and, if a Future was attached with setFuture,
 * cancels it with interruption, while subclasses poll isCancelled after their waits. onCancel is
 * an empty hook that ShutdownCommand overrides.
 */
package com.dallator.pdfreactor.webservice.management.commands;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.management.control.RestartManager;
import com.dallator.util.webservice.State;

import java.util.concurrent.Future;
import java.util.logging.Logger;

public abstract class ServerCommand implements Runnable {

    /**
     * Fixed wait used by sleepDelay and announced by RestartCommand: 5 seconds, slept as 5 * 1000
     * = 5000 ms.
     */
    protected final int delaySeconds = 5;

    private volatile boolean cancelled = false;
    private volatile Future<ServerCommand> future = null;

    protected void sleep(long milliseconds) {
	try {
	    Thread.sleep(milliseconds);
	} catch (InterruptedException e) {
	}
    }

    protected void sleepDelay() {
	sleep(delaySeconds * 1000);
    }

    protected void setState(State state) {
	ServiceContext.setState(state);
    }

    protected State getState() {
	return ServiceContext.getState();
    }

    protected void endMaintenance() {
	ServiceContext.destroy2();
    }

    protected Logger getLogger() {
	return ServiceContext.getLogger();
    }

    protected RestartManager getHelper() {
	return ServiceContext.getConfiguration().getManagementHelper();
    }

    protected Object getLock() {
	return getHelper().getTaskManager().getLock();
    }

    protected boolean isCancelled() {
	return cancelled || Thread.currentThread().isInterrupted();
    }

    public ServerCommand setFuture(Future<ServerCommand> future) {
	this.future = future;
	return this;
    }

    public Future<ServerCommand> getFuture() {
	return future;
    }

    public synchronized void cancel() {
	this.cancelled = true;
	if (future != null) {
	    future.cancel(true);
	}
    }

    public void onCancel() {
    }
}
