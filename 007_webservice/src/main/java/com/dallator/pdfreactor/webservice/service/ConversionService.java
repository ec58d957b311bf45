/*
 * Turns a request configuration into a new conversion task and reads status back out of existing
 * tasks. createConversion lets an optional processor provider filter the configuration, applies
 * the server's override configuration, has the provider validate the result and requires an input
 * document before wrapping it in a task. The result, info and progress methods read the task's
 * metadata. getProgress adds a percentage, the task log and a finished flag, and both of those
 * last two come from the conversion manager held in ServiceContext.
 */
package com.dallator.pdfreactor.webservice.service;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceInfo;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceProgress;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.ConfigurationProcessorProvider;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;
import com.dallator.pdfreactor.webservice.util.ConfigurationHolder;

public class ConversionService {

	/**
	 * Null when no provider is registered. Every use checks for null, so filtering and validation
	 * are then skipped.
	 */
	private final ConfigurationProcessorProvider processorProvider;

	public ConversionService() {
		processorProvider = ServiceContext.getProvider(ConfigurationProcessorProvider.class);
	}

	public ConversionTask createConversion(final WebserviceConfiguration requestConfig) throws InvalidConfigurationFault, NoInputDocumentFault {
		final WebserviceConfiguration filteredConfig;
		if (processorProvider != null) {
			// A null return from filter keeps the original request configuration rather than
			// rejecting the request.
			final WebserviceConfiguration cleanConfig = processorProvider.filter(requestConfig);
			if (cleanConfig != null) {
				filteredConfig = cleanConfig;
			} else {
				filteredConfig = requestConfig;
			}
		} else {
			filteredConfig = requestConfig;
		}

		// Because a null filter result falls back to the request, this is reached only when the
		// request itself carried no configuration.
		if (filteredConfig == null) {
			throw FaultFactory.newNoConfigurationFault();
		}

		WebserviceConfiguration configuration = filteredConfig;
		WebserviceConfiguration overridingConfig = ServiceContext.getConfiguration().getOverrideConfiguration();
		if (overridingConfig != null) {
			// The return value is not used, so the overrides reach the task only through changes
			// made to configuration itself. Applying them before validation means the overridden
			// values are the ones validated.
			WebserviceToolkit.overrideConfig(configuration, overridingConfig);
		}

		if (processorProvider != null) {
			try {
				processorProvider.validate(configuration);
			} catch (Exception ex) {
				// Any exception from validate, runtime ones included, becomes an
				// InvalidConfigurationFault carrying only its message.
				throw FaultFactory.newInvalidConfigurationFault(ex.getMessage());
			}
		}
		// Checked after overriding and validation, so an override configuration can supply the
		// document.
		if (WebserviceToolkit.isEmpty(configuration.getDocument())) {
			throw FaultFactory.newNoInputDocumentFault();
		}
		return ConversionTask.fromRequest(new ConfigurationHolder(configuration));
	}

	public WebserviceResult getFullResult(final ConversionTask task) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		// The full result is the partial result plus the document bytes and the per-page arrays.
		WebserviceResult result = task.getMetadata().toPartialResult();
		result.setDocument(task.getDocumentBytes());
		result.setDocumentArray(task.getPageArrays());
		return result;
	}

	public WebserviceResult getPartialResult(final ConversionTask task) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		WebserviceResult result = task.getMetadata().toPartialResult();
		return result;
	}

	public WebserviceInfo getInfo(final ConversionTask task) {
		WebserviceInfo info = task.getMetadata().toInfo();
		return info;
	}

	public WebserviceProgress getProgress(final ConversionTask task) {
		WebserviceProgress progress = new WebserviceProgress();
		// Metadata fields are copied in first. The computed percent, log and finished flag are set
		// afterwards.
		task.getMetadata().setData(progress);
		progress.setProgress(getPercent(task));
		progress.setLog(task.getLog());
		progress.setFinished(isFinished(task));
		return progress;
	}

	/**
	 * A finished task reports 100. Otherwise the fraction is scaled and truncated, then capped at
	 * 99: 0.42 gives 42, and 1.0 on an unfinished task gives 99. So 100 appears only once the
	 * manager reports the task finished.
	 */
	public int getPercent(final ConversionTask task) {
		if (isFinished(task)) {
			return 100;
		} else {
			return Math.min((int) (task.getProgress() * 100.0f), 99);
		}
	}

	private boolean isFinished(final ConversionTask task) {
		return getConversionManager().isTaskFinished(task);
	}

	private ConversionManager getConversionManager() {
		return ServiceContext.getConfiguration().getConversionManager();
	}



}
