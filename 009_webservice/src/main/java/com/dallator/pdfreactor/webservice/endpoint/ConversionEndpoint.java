package com.dallator.pdfreactor.webservice.endpoint;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.OverrideConfigMergeModeParameter;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceInfo;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.ConfigurationProcessorProvider;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.util.ConversionContext;

/**
 * Supports the execution of a conversion.
 */
public class ConversionEndpoint {
	private final ConfigurationProcessorProvider processorProvider;
	
	public ConversionEndpoint() {
		processorProvider = ServiceContext.getProvider(ConfigurationProcessorProvider.class);
	}
	
	/**
	 * Creates a conversion task for the specified configuration. The configuration is filtered, merged with the
	 * override configuration and validated first; a fault is thrown if it is missing or invalid.
	 *
	 * @param configuration The configuration to use.
	 * @return The conversion task object.
	 */
	public ConversionTask createConversion(final WebserviceData.WebserviceConfiguration configuration) throws InvalidConfigurationFault, NoInputDocumentFault {
		// The configuration is reassigned below, so the parameter itself is kept final and a
		// working reference is used instead.
		WebserviceData.WebserviceConfiguration config = configuration;
		if (processorProvider != null) {
			// A provider may replace the configuration; a null result means "keep the incoming
			// one", so a filter cannot erase it.
			WebserviceData.WebserviceConfiguration filteredConfig = processorProvider.filter(config);
			if (filteredConfig != null) {
				config = filteredConfig;
			}
		}
		// Checked after filtering, so a provider that returns a replacement can still rescue a
		// null request.
		if (config == null) {
			throw FaultFactory.newNoConfigurationFault();
		}
		WebserviceData.WebserviceConfiguration overrideConfig = ServiceContext.getConfiguration().getOverrideConfiguration();
		// The merge mode defaults to SHALLOW when the server parameter is unset.
		boolean shallowMerge = ServiceContext.getConfiguration().getParam(OverrideConfigMergeModeParameter.class)
			.value() == OverrideConfigMergeModeParameter.MergeMode.SHALLOW;
		if (overrideConfig != null) {
			// The override is merged into the request before validation, so the validator sees the
			// final values.
			WebserviceToolkit.overrideConfig(config, overrideConfig, shallowMerge);
		}
		if (processorProvider != null) {
			try {
				processorProvider.validate(config);
			} catch (Exception e) {
				// Any validation exception, checked or not, is reported to the client as an
				// invalid configuration carrying only its message.
				throw FaultFactory.newInvalidConfigurationFault(e.getMessage());
			}
		}
		// The input document is checked last, after the override merge, so an override
		// configuration can supply the document.
		if (WebserviceToolkit.isEmpty(config.getDocument())) {
			throw FaultFactory.newNoInputDocumentFault();
		}
		return ConversionTask.createTask(new ConversionContext(config));
	}
		
	/**
	 * Returns the conversion documents for the specified task.
	 *
	 * @param task The conversion task.
	 * @return The conversion documents.
	 * @see ConversionTask#getResult()
	 */
	public WebserviceResult getResult(final ConversionTask task) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		// The metadata is copied first and the documents are added afterwards, so one response
		// carries both.
		WebserviceResult result = task.getMetadata().toPartialResult();
		result.setDocument(task.getResult());
		result.setDocumentArray(task.getResultDocuments());
		return result;
	}
	
	/**
	 * Returns some conversion metrics for the specified task (without any actual document contents).
	 *
	 * @param task The conversion task.
	 * @return The metrics.
	 * @see ConversionTask#getMetadata()
	 */
	public WebserviceResult getPartialResult(final ConversionTask task) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		return task.getMetadata().toPartialResult();
	}
	
	/**
	 * Returns some conversion metrics for the specified task.
	 *
	 * @param task The conversion task.
	 * @return The metrics.
	 * @see ConversionTask#getMetadata()
	 */
	public WebserviceInfo getInfo(final ConversionTask task) {
		return task.getMetadata().toInfo();
	}
	
	/**
	 * Returns the progress and conversion log for the specified task.
	 *
	 * @param task The conversion task.
	 * @return The progress.
	 * @see ConversionTask#getProgress()
	 * @see ConversionTask#getConversionLog()
	 */
	public WebserviceProgress getProgress(final ConversionTask task) {
		WebserviceProgress result = new WebserviceProgress();
		
		// The metadata fields are filled in before progress, log and finished state, which then
		// take precedence over anything the metadata set.
		task.getMetadata().setData(result);
		
		result.setProgress(getProgressPercent(task));
		result.setLog(task.getConversionLog());
		result.setFinished(isFinished(task));
		
		return result;
	}
	
	// Progress in percent; 100 is only reported once the task is finished.
	public int getProgressPercent(final ConversionTask task) {
		if (isFinished(task)) {
			return 100;
		}
		// Example: a progress of 0.995 gives 99; the cap keeps an unfinished task from ever
		// showing 100.
		return Math.min((int) (task.getProgress() * 100F), 99);
	}

	private boolean isFinished(final ConversionTask task) {
		return getConversionManager().isQueued(task);
	}

	private ConversionManager getConversionManager() {
		return ServiceContext.getConfiguration().getConversionManager();
	}
}
