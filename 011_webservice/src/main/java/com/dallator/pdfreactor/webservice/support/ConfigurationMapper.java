/*
 * Turns a webservice configuration object into a library Configuration by serializing it to JSON
 * with Jackson and reading that JSON back as Configuration. Mix-ins shape how Configuration and
 * its output intent are mapped. After the round trip, the output intent identifier and the page
 * order are copied over directly when the JSON pass left them unset. Any failure yields null, and
 * in debug mode the source JSON and the stack trace are printed to standard error.
 */
package com.dallator.pdfreactor.webservice.support;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.jaxb.ConfigurationMixIn;
import com.dallator.pdfreactor.webservice.jaxb.OutputIntentMixIn;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

public class ConfigurationMapper {

	public Configuration toConfiguration(WebserviceData.WebserviceConfiguration configuration) {
		return convertConfiguration(configuration);
	}

	private Configuration convertConfiguration(WebserviceData.WebserviceConfiguration jaxbConfiguration) {
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON properties are skipped instead of failing, and empty strings or empty
		// arrays are read as null objects.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
		mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
		// Properties holding their type's default value are left out of the intermediate JSON.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
		mapper.addMixIn(Configuration.class, ConfigurationMixIn.class);
		mapper.addMixIn(Configuration.OutputIntent.class, OutputIntentMixIn.class);
		try {
			Configuration configuration = mapper.readValue(mapper.writeValueAsString(jaxbConfiguration), Configuration.class);
			// Only fills gaps: a value the round trip already set is kept, and a missing output
			// intent object is created first so the identifier has somewhere to go.
			if (jaxbConfiguration.getOutputIntent() != null && jaxbConfiguration.getOutputIntent().getIdentifier() != null) {
				if (configuration.getOutputIntent() == null) configuration.setOutputIntent(new Configuration.OutputIntent());
				if (configuration.getOutputIntent().getIdentifier() == null) configuration.getOutputIntent().setIdentifier(jaxbConfiguration.getOutputIntent().getIdentifier());
			}
			if (jaxbConfiguration.getPageOrder() != null && configuration.getPageOrder() == null) {
				configuration.setPageOrder(jaxbConfiguration.getPageOrder());
			}
			return configuration;
		} catch (Exception e) {
			if (ServiceContext.getConfiguration().isDebug()) {
				try {
					System.err.println(mapper.writeValueAsString(jaxbConfiguration));
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			}
		}
		// Reached only when conversion threw, so callers must handle a null result.
		return null;
	}

}
