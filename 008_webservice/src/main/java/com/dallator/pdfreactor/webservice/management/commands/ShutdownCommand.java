/*
 * Puts the service into MAINT under the task manager lock and waits the requested seconds. It then
 * ends maintenance unless the command was cancelled or the state was reset to OK meanwhile, which
 * is how the cancel-shutdown endpoint stops it.
 */
package com.dallator.pdfreactor.webservice.management.commands;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.util.webservice.State;

public class ShutdownCommand extends ServerCommand {

    private static final int DEFAULT_PRIORITY = 1;

    private final long seconds;

    public ShutdownCommand() {
        this(0);
    }

    public ShutdownCommand(long seconds) {
        super();
        // Clamped to at least one second: 0 or a negative value becomes 1, so the no-argument
        // constructor waits one second and logs no warning.
        this.seconds = Math.max(1, seconds);
    }

    @Override
    public void run() {
        synchronized (getLock()) {
            ServiceContext.setState(State.MAINT);
            if (seconds > 1)
                getLogger().severe(
                        "Server will shutdown in " + seconds + " seconds.");
        }
        sleep(seconds * 1000);
        synchronized (getLock()) {
            if (!isCancelled())
                if (getState() != State.OK) {
                    // Shutdown if no CANCEL-SHUTDOWN has happened.
                    endMaintenance();
                }
        }
    }

    @Override
    public void onCancel() {
        getLogger().severe("Shutdown cancelled.");
    }

}
