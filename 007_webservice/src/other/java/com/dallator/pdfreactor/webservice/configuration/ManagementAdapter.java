/*
 * Exposes management operations over a single Configuration held for the adapter's lifetime. The
 * conversion methods each forward to the conversion manager, fetched from that configuration on
 * every call. The log level is read from the registered server log level parameter, and destroy
 * hands shutdown to the configuration itself.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogLevelParam;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.util.annotations.Obfuscation;
import com.dallator.util.webservice.parameters.ConfigurationParameter;

import java.util.logging.Level;

/**
 * <p>
 * Gives management access to the conversion manager and the configuration.
 * </p>
 */
@Obfuscation(exclude = true)
public class ManagementAdapter {

	private final Configuration config;

	public ManagementAdapter(Configuration config) {
		this.config = config;
	}

	public Configuration getConfiguration() {
		return config;
	}

	public void checkResponsive() throws WebserviceFault {
		config.getConversionManager().checkResponsive();
	}

	public TaskInfo getRunningConversions() {
		return config.getConversionManager().getRunningConversions();
	}

	public TaskInfo getQueuedConversions() {
		return config.getConversionManager().getQueuedConversions();
	}

	public TaskInfo getFinishedConversions() {
		return config.getConversionManager().getFinishedConversions();
	}

	public void deleteAllTempFiles() {
		config.getConversionManager().deleteAllTempFiles();
	}

	public Level getLogLevel() {
		// Looks up the ServerLogLevelParam instance by its class key in the parameter manager,
		// casts it to a Level parameter and returns its current value().
		return ((ConfigurationParameter<Level>) config.getParameterManager().getParameters().get(ServerLogLevelParam.class)).value();
	}

	public void destroy() {
		config.destroy();
	}
}
