/*
 * Turns a webservice configuration into a PDFreactor Configuration by writing it to JSON with
 * Jackson and reading that JSON back as a Configuration. Mix-ins on Configuration and its
 * OutputIntent adapt how the properties map. After the round trip, the output intent identifier
 * and the page order are copied straight across if the JSON pass left them unset. Any failure
 * returns null, and the JSON and stack trace are printed only in debug mode.
 */
package com.dallator.pdfreactor.webservice.clients;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.jaxb.ConfigurationMixIn;
import com.dallator.pdfreactor.webservice.jaxb.OutputIntentMixIn;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

/**
 * Maps service Configuration elements to PDFreactor configuration elements.
 *
 */

public class ConfigurationMapper {

  /**
   * Converts a service configuration into a PDFreactor configuration.
   * 
   * @param data the service configuration
   * @return the PDFreactor configuration
   */
  public Configuration convert(WebserviceData.WebserviceConfiguration data) {
    return convertViaJson(data);
  }

  private Configuration convertViaJson(WebserviceData.WebserviceConfiguration data) {
    ObjectMapper mapper = new ObjectMapper();
    // Service-only properties are skipped instead of failing, and empty arrays or strings read
    // back as null.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    mapper.configure(DeserializationFeature.ACCEPT_EMPTY_ARRAY_AS_NULL_OBJECT, true);
    mapper.configure(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
    // Properties equal to their default are left out of the JSON, so the Configuration keeps its
    // own value for them.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
    mapper.addMixIn(Configuration.class, ConfigurationMixIn.class);
    mapper.addMixIn(Configuration.OutputIntent.class, OutputIntentMixIn.class);

    try {
      Configuration config = mapper.readValue(mapper.writeValueAsString(data), Configuration.class);
      // The identifier is copied only when the JSON pass left it null, so a value that did map is
      // kept.
      if (data.getOutputIntent() != null && data.getOutputIntent().getIdentifier() != null) {
        if (config.getOutputIntent() == null) {
          config.setOutputIntent(new Configuration.OutputIntent());
        }
        if (config.getOutputIntent().getIdentifier() == null) {
          config.getOutputIntent().setIdentifier(data.getOutputIntent().getIdentifier());
        }
      }
      if (data.getPageOrder() != null && config.getPageOrder() == null) {
        config.setPageOrder(data.getPageOrder());
      }
      return config;
    } catch (Exception e) {
      if (WebserviceContext.getConfiguration().isDebug()) {
        try {
          System.err.println(mapper.writeValueAsString(data));
        } catch (Exception e2) {
          e2.printStackTrace();
        }
        e.printStackTrace();
      }
      // Failures give null rather than an exception, whether or not debug output ran.
      return null;
    }
  }
}
