/*
 * Base type for the web service endpoints: subclasses supply the servlet request and response and
 * implement each operation (synchronous, binary and asynchronous conversion, progress, retrieval,
 * deletion, version and status). The only shared behaviour is reaching the ConfigurationManager
 * through an injected ContextResolver and, from it, the ConversionManager that does the conversion
 * work.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

public abstract class AbstractWebservice {

  public static final String SERVICE_NAME = "PDFreactor";

  public static final String APPLICATION_NAME = "PDFreactorWebservice";

  public static final String PORT_NAME = "Port";
  public static final String TARGET_NAMESPACE = "http://webservice.pdfreactor.example/";

  /**
   * Concatenates SERVICE_NAME, " Web Service " and the legacy VERSION value once, at class load.
   */
  public static final String NAME_WITH_VERSION = SERVICE_NAME + " Web Service " + PDFreactor.VERSION.toString();

  /**
   * Injected by the container through both annotations; getConfiguration depends on it being set
   * before any operation runs.
   */
  @Context @Resource
  private ContextResolver<ConfigurationManager> configResolver;

  protected abstract HttpServletResponse getResponse();

  protected abstract HttpServletRequest getRequest();

  public abstract Object convert(WebserviceConfiguration configurationData) throws WebserviceFault;

  public abstract Object convertAsBinary(WebserviceConfiguration configurationData) throws WebserviceFault;

  public abstract Object convertAsync(WebserviceConfiguration configurationData) throws WebserviceFault;

  public abstract Object getProgress(String id) throws WebserviceFault;

  public abstract Object getDocument(String id) throws WebserviceFault;

  public abstract Object getDocumentAsBinary(String id) throws WebserviceFault;

  public abstract Object getDocumentArrayAsBinary(String id, int pageIndex) throws WebserviceFault;

  public abstract Object deleteDocument(String id) throws WebserviceFault;

  public abstract Object getVersion();

  public abstract Object getStatus() throws WebserviceFault;

  /**
   * Asks the resolver on every call rather than caching the result, so each call sees whatever
   * configuration the resolver currently provides.
   */
  protected ConfigurationManager getConfiguration() {
    return configResolver.getContext(ConfigurationManager.class);
  }

  protected ConversionManager getConversionManager() {
    return getConfiguration().getService();
  }
}
