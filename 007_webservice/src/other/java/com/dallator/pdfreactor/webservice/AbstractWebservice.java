/*
 * Defines the common base of the web service's API implementations: subclasses supply the current
 * request and response, the response factory and each conversion, document, status and cleanup
 * operation, while this class provides the shared lookups. The Configuration is fetched through
 * the injected context resolver, and the conversion manager is taken from it. API key checks go
 * through the WebserviceRuntime singleton, so that runtime must have been initialized first, or
 * getInstance throws ApplicationError.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.UnauthorizedFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.util.ResponseFactory;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

/**
 * Base class for specific API implementations.
 *
 */
public abstract class AbstractWebservice {

  public static final String SERVICE_NAME = "PDFreactor";
  public static final String APPLICATION_NAME = "PDFreactorWebservice";
  public static final String PORT_NAME = "Port";
  public static final String TARGET_NAMESPACE = "http://webservice.pdfreactor.dallator.com/";
  /**
   * Built once when the class loads, by appending the toString of PDFreactor.VERSION to the
   * service title.
   */
  public static final String NAME_WITH_VERSION = "PDFreactor Web Service " + PDFreactor.VERSION.toString();

  /**
   * The underlying ContextResolver
   */
  @Context
  @Resource
  private ContextResolver<Configuration> configResolver;


  /**
   * Returns the current (Http) response.
   *
   * @return the current (Http) response.
   */
  protected abstract HttpServletResponse getResponse();

  /**
   * Returns the current (Http) request.
   *
   * @return the current (Http) request.
   */
  protected abstract HttpServletRequest getRequest();

  public abstract Object convert(final WebserviceData.WebserviceConfiguration configuration, final String returnMode) throws WebserviceFault;

  public abstract Object convertAsBinary(final WebserviceData.WebserviceConfiguration configuration, final String binaryFormat) throws
      WebserviceFault;

  public abstract Object convertAsync(final WebserviceData.WebserviceConfiguration configuration, String returnUrl) throws WebserviceFault;

  public abstract Object getProgress(final String id, final String apiKey) throws WebserviceFault;

  public abstract Object getDocument(final String id, final String apiKey) throws WebserviceFault;

  public abstract Object getDocumentAsBinary(final String id, final String apiKey) throws WebserviceFault;

  public abstract Object getDocumentArrayAsBinary(final String id, final int index, final String apiKey) throws
      WebserviceFault;

  public abstract Object deleteDocument(final String id, final String apiKey) throws WebserviceFault;

  public abstract Object getVersion(final String apiKey);

  public abstract Object getStatus(final String apiKey) throws WebserviceFault;

  public abstract Object cleanup(final String apiKey) throws WebserviceFault;

  protected abstract ResponseFactory getResponseFactory();

  /**
   * The resolver is asked again on every call rather than the result being kept in a field, so
   * callers get whatever Configuration the resolver returns at that moment.
   */
  protected Configuration getConfiguration() {
    return this.configResolver.getContext(Configuration.class);
  }

  protected ConversionManager getConversionManager() {
    return this.getConfiguration().getConversionManager();
  }

  /**
   * Keys are checked against the runtime singleton's configuration, not the one returned by
   * getConfiguration here.
   */
  protected void checkApiKey(String apiKey) throws UnauthorizedFault {
    // When the runtime has no API key list, every key passes, including null; otherwise the key
    // must be contained in the list, or UnauthorizedFault is thrown.
    if (!WebserviceRuntime.checkApiKey(apiKey)) {
      throw FaultFactory.newUnauthorizedFault("API key is missing or incorrect.");
    }
  }
}
