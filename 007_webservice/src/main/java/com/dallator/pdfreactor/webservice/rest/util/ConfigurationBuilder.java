/*
 * Parses a JSON configuration string into a WebserviceData.WebserviceConfiguration when
 * constructed, then lets callers add request values to that same object through chained calls.
 * Document and license key are replaced only by non-null values. User style sheets, user scripts
 * and merge documents are wrapped as new resources and placed ahead of any resources the JSON
 * already held. Output intent data is attached only when the JSON already defined an output
 * intent. getConfiguration returns the live object, so later builder calls still change a
 * configuration that was fetched earlier.
 */
package com.dallator.pdfreactor.webservice.rest.util;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.ws.rs.WebApplicationException;

/**
 * Builds a web service configuration from JSON and adds further values and resources to it.
 */
public class ConfigurationBuilder {


  private final WebserviceData.WebserviceConfiguration configuration;


  /**
   * The string is encoded as UTF-8 bytes before parsing. A read failure is rethrown as
   * WebApplicationException, so the JAX-RS runtime turns it into an error response.
   */
  public ConfigurationBuilder(String config) throws WebApplicationException {
    WebserviceData.WebserviceConfiguration cfg = null;
    try {
      cfg = WebserviceToolkit.unmarshalConfigurationFromJson(new ByteArrayInputStream(config.getBytes(WebserviceToolkit.UTF_8)));
    } catch (IOException e) {
      throw new WebApplicationException(e);
    }
    this.configuration = cfg;
  }


  public ConfigurationBuilder document(String document) {
    if (document != null)  configuration.setDocument(document);
    return this;
  }


  public ConfigurationBuilder licenseKey(String licenseKey) {
    if (licenseKey != null)  configuration.setLicenseKey(licenseKey);
    return this;
  }


  public ConfigurationBuilder userStyleSheets(String... userStyleSheets) {
    configuration.setUserStyleSheets(toResourcesFromContent(configuration.getUserStyleSheets(), userStyleSheets));
    return this;
  }


  public ConfigurationBuilder userScripts(String... userScripts) {
    configuration.setUserScripts(toResourcesFromContent(configuration.getUserScripts(), userScripts));
    return this;
  }


  public ConfigurationBuilder mergeDocuments(byte[]... mergeDocuments) {
    configuration.setMergeDocuments(toResourcesFromData(configuration.getMergeDocuments(), mergeDocuments));
    return this;
  }


  public ConfigurationBuilder outputIntentData(byte[] outputIntentData) {
    // No output intent is created here. When the JSON defines none, the data is dropped without
    // notice.
    if ((outputIntentData != null) && (configuration.getOutputIntent() != null)) {
      configuration.getOutputIntent().setData(outputIntentData);
    }
    return this;
  }


  public WebserviceData.WebserviceConfiguration getConfiguration() {
    return this.configuration;
  }


  // Helpers


  private WebserviceData.Resource[] toResourcesFromContent(WebserviceData.Resource[] existingResources, String... content) {
    // The cast to Object[] passes the String array as the varargs array itself, not as one single
    // element.
    return toResources(existingResources, false, (Object[])content);
  }


  private WebserviceData.Resource[] toResourcesFromData(WebserviceData.Resource[] existingResources, byte[]... data) {
    return toResources(existingResources, true, (Object[])data);
  }


  /**
   * Resources built from items come first, then the existing ones. For existing [A] and items "x",
   * "y" the result is [x, y, A]. When items is null or empty, the existing array is returned
   * unchanged, and that may be null. isData selects setData with a byte[] cast or setContent with
   * a String cast, and each caller passes the flag that matches its array type.
   */
  private WebserviceData.Resource[] toResources(WebserviceData.Resource[] existingResources, boolean isData, Object... items) {
    if ((items != null) && (items.length > 0)) {
      List<WebserviceData.Resource> newResources = new ArrayList<WebserviceData.Resource>();
      for (Object item : items) {
        final WebserviceData.Resource resource = new WebserviceData.Resource();
        if (isData) {
          resource.setData((byte[])item);
        } else {
          resource.setContent((String)item);
        }
        newResources.add(resource);
      }
      if ((existingResources != null) && (existingResources.length != 0)) {
        newResources.addAll(Arrays.asList(existingResources));
        return newResources.toArray(new WebserviceData.Resource[newResources.size()]);

      } else {
        return newResources.toArray(new WebserviceData.Resource[newResources.size()]);
      }

    }
    return existingResources;
  }


}
