package com.dallator.pdfreactor.webservice.controller;

import com.dallator.pdfreactor.webservice.ConversionTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.DocumentNotFoundFault;
import com.dallator.pdfreactor.webservice.exceptions.InvalidConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoConfigurationFault;
import com.dallator.pdfreactor.webservice.exceptions.NoInputDocumentFault;
import com.dallator.pdfreactor.webservice.exceptions.UnprocessableConfigurationFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.plugin.ConfigurationProcessorPlugin;
import com.dallator.pdfreactor.webservice.support.ConversionJob;
import com.dallator.pdfreactor.webservice.support.WebserviceUtils;

/**
 * Conversion controller.
 * Assembles and transforms the request and response objects
 * required to run conversion requests against the service.
 * 
 */
public class ConversionService {
	
	/**
	 * The processor plugin is used for taking a configuration object as input
	 * and returning a configuration object. Any processor logic will be inserted
	 * between these stages. */
	private final ConfigurationProcessorPlugin processor;
	
	/**
	 * Creates the controller
	 */
	public ConversionService() {
		processor = (ConfigurationProcessorPlugin) ServiceContext.getPlugin(ConfigurationProcessorPlugin.class);
	}
	
	/**
	 * Runs a number of checks on the submitted configuration and creates a
	 * resource object for the conversion queue
	 * @param rawConfig The conversion configuration
	 * @return A correctly validated conversion task
	 * @throws InvalidConfigurationFault If the configuration is not valid
	 * @throws NoInputDocumentFault If no document source is present in the configuration
	 */
	public ConversionTask createJob(WebserviceData.WebserviceConfiguration rawConfig)
			throws InvalidConfigurationFault, NoInputDocumentFault {
		// The filter may replace the configuration; a null result keeps the input.
		WebserviceData.WebserviceConfiguration config = rawConfig;
		// attempt to convert the user-supplied configuration to something the conversion may use
		if (processor != null) {
			WebserviceData.WebserviceConfiguration processed = processor.filter(config);
			if (processed != null) {
				config = processed;
			}
		}
		// check that the configuration is not null
		if (config == null) {
			throw FaultFactory.newNoConfigurationFault();
		}
		// check if any other validation needs to run on the configuration
		if (processor != null) {
			// Any exception from the validator is reported as an invalid configuration carrying
			// its message.
			try {
				processor.validate(config);
			} catch (Exception e) {
				throw FaultFactory.newInvalidConfigurationFault(e.getMessage());
			}
		}
		// check that a source was specified in the final configuration
		if (WebserviceUtils.isNullOrEmpty(config.getDocument())) {
			throw FaultFactory.newNoInputDocumentFault();
		}
		// the configuration is ready now, create the object for the conversion queue
		return ConversionTask.forRequest(new ConversionJob(config));
	}
	
	/**
	 * Transforms a completed conversion task to the response format of the service
	 * @param task Completed conversion task
	 * @return Response object
	 * @throws UnprocessableConfigurationFault If the result cannot be assembled
	 * @throws DocumentNotFoundFault If the document cannot be retrieved
	 */
	public WebserviceResult toResult(ConversionTask task) throws UnprocessableConfigurationFault, DocumentNotFoundFault {
		// The metadata builds a partial result, and the document and page bytes are added to it
		// afterwards.
		WebserviceResult result = task.getMetadata().toPartialResult();
		result.setDocument(task.getDocumentBytes());
		result.setDocumentArray(task.getAllPageBytes());
		return result;
	}
	
}
