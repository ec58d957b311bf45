/*
 * Server command that logs at fine level and asks the conversion manager to clean up its storage.
 */
package com.dallator.pdfreactor.webservice.management.commands;

import com.dallator.pdfreactor.webservice.ServiceContext;

public class CleanupCommand extends ServerCommand {

    public CleanupCommand() {
    }

    @Override
    public void run() {
	getLogger().fine("Cleaning temporary files");
	ServiceContext.getConfiguration().getConversionManager()
		.cleanupStorage();
    }
}
