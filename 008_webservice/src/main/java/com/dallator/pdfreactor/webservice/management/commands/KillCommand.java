/*
 * Waits the inherited five-second delay, then exits the JVM with status 0 unless cancelled
 * meanwhile.
 */
package com.dallator.pdfreactor.webservice.management.commands;

public class KillCommand extends ServerCommand {

    public KillCommand() {
    }

    @Override
    public void run() {
        sleepDelay();
        if (!isCancelled())
            System.exit(0);
    }

}
