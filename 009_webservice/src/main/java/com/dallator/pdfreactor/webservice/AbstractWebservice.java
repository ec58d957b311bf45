package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.util.PDFreactorLegacy;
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
 * Provides access to methods for the relevant webservice operations, such as
 * synchronous and asynchronous conversion and document management.
 */
public abstract class AbstractWebservice {

    /**
     * The name of the WSDL service.
     */
    public static final String SERVICE_NAME = "PDFreactor";

    /**
     * The webapplication's context name.
     */
    public static final String APPLICATION_NAME = "PDFreactorWebservice";

    /**
     * The name of the WSDL port.
     */
    public static final String PORT_NAME = "Port";

    /**
     * The WSDL's target namespace.
     */
    public static final String TARGET_NAMESPACE = "http://webservice.pdfreactor.dallator.com/";

    /**
     * The name of the WSDL service.
     */
    public static final String NAME = "PDFreactor Web Service";

    /**
     * The name of the WSDL service followed by the version.
     */
    public static final String NAME_WITH_VERSION = NAME + (" " + PDFreactorLegacy.VERSION.toString());

    /**
     * Injected by the JAX-RS runtime; it stays null outside a container, so getConfiguration would
     * then fail with a NullPointerException.
     */
    @Context
    @Resource
    private ContextResolver<Configuration> configResolver;

    /**
     * Subclasses supply the current HTTP response, which the binary variants use to change the
     * Content-Type header.
     */
    protected abstract HttpServletResponse getResponse();

    /**
     * Subclasses supply the current HTTP request being served.
     */
    protected abstract HttpServletRequest getRequest();

    /**
     * Converts a document with the specified configuration.
     *
     * @param configuration a set of conversion parameters
     * @param apiKey        the key to utilize this web service (if required)
     * @return a conversion result
     * @throws WebserviceFault
     */
    public abstract Object convert(WebserviceData.WebserviceConfiguration configuration, String apiKey) throws WebserviceFault;

    /**
     * Converts a document with the specified configuration.
     * <p>
     * The conversion results are returned as raw data, i. e. a byte array.
     * The Content-Type header of the HTTP response will be altered accordingly.
     *
     * @param configuration a set of conversion parameters
     * @param apiKey        the key to utilize this web service (if required)
     * @return a conversion result as a byte array (or empty array if the file was sent directly)
     * @throws WebserviceFault
     */
    public abstract Object convertAsBinary(WebserviceData.WebserviceConfiguration configuration, String apiKey) throws WebserviceFault;

    /**
     * Converts a document with the specified configuration.
     *
     * @param configuration a set of conversion parameters
     * @param apiKey        the key to utilize this web service (if required)
     * @return a conversion result
     * @throws WebserviceFault
     */
    public abstract Object convertAsync(WebserviceData.WebserviceConfiguration configuration, String apiKey) throws WebserviceFault;

    /**
     * Returns the progress of a particular asynchronous conversion. A
     * conversion has been removed from the conversion cache if -1 is returned.
     *
     * @param id the conversion token
     * @return the progress percentage in the range of 0 - 100<br>
     * -1 if the conversion failed or has been removed from the
     * conversion cache
     * @throws WebserviceFault
     */
    public abstract Object getProgress(String id, String apiKey) throws WebserviceFault;

    /**
     * Returns the converted document specified by the given conversion ID.
     *
     * @param id     the conversion document ID
     * @param apiKey the key to utilize this web service (if required)
     * @return a document object
     * @throws WebserviceFault
     */
    public abstract Object getDocument(String id, String apiKey) throws WebserviceFault;

    /**
     * Returns the converted document specified by the given conversion ID.
     * <p>
     * The conversion results are returned as raw data, i. e. a byte array
     * The Content-Type header of the HTTP response will be altered accordingly.
     *
     * @param id     the conversion document ID
     * @param apiKey the key to utilize this web service (if required)
     * @return a document object
     * @throws WebserviceFault
     */
    public abstract Object getDocumentAsBinary(String id, String apiKey) throws WebserviceFault;

    /**
     * Returns part of the document specified by the given conversion ID.
     *
     * @param id        the conversion document ID
     * @param chunkSize the size of the chunk to be requested
     * @param apiKey    the key to utilize this web service (if required)
     * @return a document object
     * @throws WebserviceFault
     */
    public abstract Object getDocumentArrayAsBinary(String id, int chunkSize, String apiKey) throws WebserviceFault;

    /**
     * Deletes the converted document specified by the given conversion ID.
     *
     * @param id     the conversion document ID
     * @param apiKey the key to utilize this web service (if required)
     * @return the converted document instance
     * @throws WebserviceFault
     */
    public abstract Object deleteDocument(String id, String apiKey) throws WebserviceFault;

    /**
     * Returns the current version name of the conversion core.
     *
     * @param apiKey the key to utilize this web service (if required)
     * @return a version name
     */
    public abstract Object getVersion(String apiKey);

    /**
     * Returns the service status; the API key is handled as in the other operations.
     */
    public abstract Object getStatus(String apiKey) throws WebserviceFault;

    /**
     * Triggers a cleanup of the service's stored data; the API key is handled as in the other
     * operations.
     */
    public abstract Object cleanup(String apiKey) throws WebserviceFault;

    /**
     * Each subclass chooses how results are wrapped into responses.
     */
    protected abstract ResponseFactory getResponseFactory();

    /**
     * Resolved anew on every call rather than cached, so a Configuration replaced in the resolver
     * is picked up by the next request.
     */
    protected Configuration getConfiguration() {
        return configResolver.getContext(Configuration.class);
    }

    /**
     * Shorthand for the conversion manager held by the injected configuration.
     */
    protected ConversionManager getConversionManager() {
        return getConfiguration().getConversionManager();
    }

    /**
     * Throws an appropriate exception when the API key is invalid, unless no
     * API key set is configured.
     *
     * @param apiKey the key to check
     * @throws UnauthorizedFault
     */
    protected void checkApiKey(String apiKey) throws UnauthorizedFault {
        // Passes when the key is in the configured set, or whenever no key set is configured at
        // all.
        if (ServiceContext.isApiKeyValid(apiKey))
            return;
        // Missing and incorrect keys get the same message, so a caller cannot tell which case
        // applied.
        throw FaultFactory.newUnauthorizedFault("API key is missing or incorrect.");
    }

}
