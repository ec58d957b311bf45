/*
 * Turns the client's JAXB web service configuration into an engine Configuration. It marshals the
 * configuration to JSON into the stream that a StreamPipingTask returns, and parses that JSON back
 * in the task's call. Returns null when an IOException occurs, printing its trace only in debug
 * mode.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.util.JsonUtil;
import com.dallator.pdfreactor.util.StreamPipingTask;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts jaxb configurations to json config 
 *
 */
public class JsonConfigConverter {

	public JsonConfigConverter() {
	}

	public Configuration convert(WebserviceData.WebserviceConfiguration configuration) {
		return convertViaStream(configuration);
	}

	private Configuration convertViaStream(WebserviceData.WebserviceConfiguration webserviceConfig) {
		StreamPipingTask<Configuration> pipingTask = new StreamPipingTask<Configuration>() {

			@Override
			public Configuration call() throws Exception {
				try {
					// Parse errors are printed only in debug mode and are rethrown rather than
					// swallowed here.
					return JsonUtil.parseConfig(true, getInputStream());
				} catch (Exception e) {
					if(ServiceContext.getConfiguration().isDebug()) {
						e.printStackTrace();
					}
					throw e;
				}
			}

		};

		try (OutputStream outputStream = pipingTask.connect(new ByteArrayOutputStream(1024));) {
			WebserviceToolkit.marshalConfigurationToJsonStream(webserviceConfig, outputStream);
			return pipingTask.getResult();
		} catch (IOException e) {
			if(ServiceContext.getConfiguration().isDebug()) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
