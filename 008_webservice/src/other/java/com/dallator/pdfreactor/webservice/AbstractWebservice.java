/*
 * Base class for the web service endpoints. Subclasses implement the conversion operations
 * (synchronous, binary, asynchronous, plus progress, document retrieval, deletion, version and
 * status) and supply the servlet request, the response and the converter helper. The configuration
 * is never stored; it is fetched from the injected ContextResolver on each getConfiguration call,
 * and the conversion manager is read through it the same way. API key checks go through the static
 * WebserviceContext instead, so they depend on WebserviceContext.register having run.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.clients.ConverterHelper;
import com.dallator.pdfreactor.webservice.configuration.WebServiceApplication;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.UnauthorizedFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

public abstract class AbstractWebservice {

    public static final String SERVICE_NAME = "PDFreactor";
    public static final String APPLICATION_NAME = "PDFreactorWebservice";
    public static final String PORT_NAME = "Port";
    public static final String TARGET_NAMESPACE = "http://webservice.pdfreactor.dallator.com/";
    /**
     * Built once when the class initializes: the fixed prefix followed by the string form of
     * PDFreactor.VERSION.
     */
    public static final String NAME_WITH_VERSION = "PDFreactor Web Service " + PDFreactor.VERSION.toString();

    protected abstract HttpServletResponse getResponse ();
    protected abstract HttpServletRequest getRequest ();

    /**
     * Set by the container through injection. getConfiguration and getConversionManager3
     * dereference it, so they cannot be used before injection has happened.
     */
    @Context
    @Resource
    private ContextResolver<WebServiceApplication> configurationResolver;

    public abstract Object convert(WebserviceData.WebserviceConfiguration webServiceConfiguration, String webServiceConverterName) throws WebserviceFault;

    public abstract Object convertAsBinary(WebserviceData.WebserviceConfiguration webServiceConfiguration, String webServiceConverterName) throws WebserviceFault;

    public abstract Object convertAsync (WebserviceData.WebserviceConfiguration webServiceConfiguration, String webServiceConverterName) throws WebserviceFault;
    
    public abstract Object getProgress(String status, String webServiceConverterName) throws WebserviceFault;

    public abstract Object getDocument(String status, String webServiceConverterName) throws WebserviceFault;
    
    public abstract Object getDocumentAsBinary(String status, String webServiceConverterName) throws WebserviceFault;
    
    public abstract Object getDocumentArrayAsBinary(String status, int documentIndex, String webServiceConverterName) throws WebserviceFault;

    public abstract Object deleteDocument(String status, String webServiceConverterName) throws WebserviceFault;

    public abstract Object getVersion(String webServiceConverterName);

    public abstract Object getStatus(String webServiceConverterName) throws WebserviceFault;

    protected abstract ConverterHelper getConverterHelper();

    protected WebServiceApplication getConfiguration () {
        return configurationResolver.getContext(WebServiceApplication.class);
    }

    protected ConversionManager getConversionManager3 () {
        return getConfiguration().getConversionManager();
    }

    /**
     * Returns normally when the key passes. When no API keys are configured, any value passes,
     * null included. Otherwise it throws UnauthorizedFault with a fixed message, and it throws
     * ApplicationError if no context has been registered.
     */
    protected void checkApiKey (String apiKey) throws UnauthorizedFault {
        if (WebserviceContext.isApiKeyValid(apiKey)) {
            return;
        }
        throw FaultFactory.createUnauthorizedFault("API key is missing or incorrect.");
    }
}
