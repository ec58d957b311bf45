/*
 * Exposes management operations by delegating to the Configuration passed in at construction:
 * responsiveness checks, task listings and temp file cleanup go to its conversion manager, while
 * shutdown goes to the configuration itself.
 */
package com.dallator.pdfreactor.webservice.configuration;

import com.dallator.pdfreactor.webservice.configuration.parameters.ServerLogLevelParameter;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.util.annotations.Obfuscation;
import com.dallator.util.webservice.parameters.ConfigurationParameter;

import java.util.logging.Level;

@Obfuscation(exclude = true)
public class ManagementAdapter {

	private final Configuration config;
	
	public ManagementAdapter(final Configuration config) {
		this.config = config;
	}
	
	public Configuration getConfiguration() {
		return config;
	}
	
	public void checkResponsive() throws WebserviceFault {
		config.getConversionManager().checkAvailable();
	}
	
	public TaskInfo getRunningConversions() {
		return config.getConversionManager().getRunningInfo();
	}
	
	public TaskInfo getQueuedConversions() {
		return config.getConversionManager().getQueuedInfo();
	}
	
	public TaskInfo getFinishedConversions() {
		return config.getConversionManager().getFinishedInfo();
	}
	
	public void deleteAllTempFiles() {
		config.getConversionManager().cleanupStorage();
	}
	
	public Level getLogLevel() {
		// Looks up the ServerLogLevelParameter instance in the parameter manager's map, which is
		// keyed by class, and casts its value to a logging Level; that parameter must be
		// registered for this lookup to succeed.
		return (Level) ((ConfigurationParameter) config.getParameterManager().getParameters().get(ServerLogLevelParameter.class)).value();
	}
	
	public void destroy() {
		config.destroy();
	}
}
