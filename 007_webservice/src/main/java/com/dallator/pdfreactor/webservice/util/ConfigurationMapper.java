/*
 * Builds a Configuration from a request by writing the request to JSON with Jackson and reading
 * that JSON back as a Configuration. Mix-ins and the visibility settings decide which properties
 * take part. The output intent identifier and the page order are then copied straight from the
 * request when the round trip left them empty. Any failure becomes an IllegalArgumentException.
 */
package com.dallator.pdfreactor.webservice.util;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.ConfigurationMixIn;
import com.dallator.pdfreactor.webservice.jaxb.OutputIntentMixIn;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

public class ConfigurationMapper {

	public Configuration toConfiguration(WebserviceData.WebserviceConfiguration request) {
		return mapConfiguration(request);
	}

	private Configuration mapConfiguration(WebserviceData.WebserviceConfiguration request) {
		// A new mapper is built and configured on every call.
		ObjectMapper mapper = new ObjectMapper();

		// Request properties that Configuration lacks are skipped instead of failing the read.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
		mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		// Properties holding their type's default value are left out of the JSON, so Configuration
		// keeps its own initial values for them.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);

		// The mix-ins add Jackson annotations to these classes without changing them.
		mapper.addMixIn(Configuration.class, ConfigurationMixIn.class);
		mapper.addMixIn(Configuration.OutputIntent.class, OutputIntentMixIn.class);
		
		// make getters and setters visible for serialization
		mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
				.withFieldVisibility(JsonAutoDetect.Visibility.NONE)
				.withGetterVisibility(JsonAutoDetect.Visibility.NON_PRIVATE)
				.withSetterVisibility(JsonAutoDetect.Visibility.NON_PRIVATE)
				.withCreatorVisibility(JsonAutoDetect.Visibility.NONE));

		try {
			Configuration config = mapper.readValue(mapper.writeValueAsString(request), Configuration.class);
			// The identifier is copied only when the request has one and the mapped result lacks
			// it, creating the output intent first if needed.
			if (request.getOutputIntent() != null && request.getOutputIntent().getIdentifier() != null) {
				if (config.getOutputIntent() == null) {
					config.setOutputIntent(new Configuration.OutputIntent());
				}
				if (config.getOutputIntent().getIdentifier() == null) {
					config.getOutputIntent().setIdentifier(request.getOutputIntent().getIdentifier());
				}
			}
			// restore the page order if it was lost during mapping
			if (request.getPageOrder() != null && config.getPageOrder() == null) {
				config.setPageOrder(request.getPageOrder());
			}
			return config;
		} catch (Exception e) {
			// Any mapping failure is rethrown. Details are printed only in debug mode.
			if (ServiceContext.getConfiguration().isDebug()) {
				try {
					System.err.println(mapper.writeValueAsString(request));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
			throw new IllegalArgumentException("Could not map the request configuration", e);
		}
	}

}
