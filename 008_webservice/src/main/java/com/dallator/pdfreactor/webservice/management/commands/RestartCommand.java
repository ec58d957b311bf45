/*
 * Ends maintenance at once, logs a five-second warning and waits; then, under the task manager
 * lock, it calls the restart helper unless cancelled during the wait.
 */
package com.dallator.pdfreactor.webservice.management.commands;

public class RestartCommand extends ServerCommand {

    public RestartCommand() {
    }

    @Override
    public void run() {
        endMaintenance();
        getLogger().severe("Server will restart in " + delaySeconds + " seconds.");
        sleepDelay();
        synchronized (getLock()) {
            if (!isCancelled()) {
                getHelper().restart();
                getLogger().severe("Restarting...");
            }
        }
    }

}
