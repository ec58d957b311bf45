package com.dallator.pdfreactor.webservice.management.commands;

import com.dallator.pdfreactor.webservice.WebserviceContext;

public class CleanupCommand extends ServerCommand {

    public CleanupCommand() {
    }

    @Override
    public void run() {
	getLogger().fine("Cleaning temporary files");
	WebserviceContext.getConfiguration().getConversionManager()
		.cleanTemporaryFiles();
    }
}
