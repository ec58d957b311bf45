/*
 * Defines the operations every concrete web service subclass must offer: synchronous and binary
 * conversion, asynchronous submission, then retrieval by task id of progress, the whole document
 * or single pages, plus deletion, version and status. Subclasses supply the current servlet
 * request and response. The shared configuration comes from an injected ContextResolver, and the
 * conversion manager is reached through that configuration. Both helpers therefore work only after
 * the container has injected the resolver.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.webservice.configuration.ConfigurationManager;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.support.HeaderCookieSetter;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.ContextResolver;

public abstract class AbstractWebservice {
	public static final String SERVICE_NAME = "PDFreactor";
	public static final String APPLICATION_NAME = "PDFreactorWebservice";
	public static final String PORT_NAME = "Port";
	
	  /**
	   * The target namespace for this web service.
	   */
	public static final String TARGET_NAMESPACE = "http://webservice.vendor.example/";
	/**
	 * Concatenates a non-constant version value, so it is computed when the class initializes
	 * rather than inlined at compile time.
	 */
	public static final String NAME_WITH_VERSION = "PDFreactor Web Service " + PDFreactor.VERSION.toString();


    @Context
    @Resource
	private ContextResolver<ConfigurationManager> contextResolver;
	
	protected abstract HttpServletResponse getResponse();
	
	protected abstract HttpServletRequest getRequest();
	
	public abstract Object convert(WebserviceConfiguration configuration) throws WebserviceFault;
	
	public abstract Object convertAsBinary(WebserviceConfiguration configuration) throws WebserviceFault;
	
	public abstract Object convertAsync(WebserviceConfiguration configuration) throws WebserviceFault;
	
    public abstract Object getProgress(String taskId) throws WebserviceFault;
	
	public abstract Object getDocument(String taskId) throws WebserviceFault;
	
	public abstract Object getDocumentAsBinary(String taskId) throws WebserviceFault;
	
	/**
	 * In ConversionManager, page numbers start at 1, and a page of zero or less falls back to the
	 * whole document.
	 */
	public abstract Object getDocumentArrayAsBinary(String taskId, int page) throws WebserviceFault;
	
	public abstract Object deleteDocument(String taskId) throws WebserviceFault;
	
	public abstract Object getVersion();
	
	public abstract Object getStatus() throws WebserviceFault;

	protected abstract HeaderCookieSetter getServiceStatus();
	
	protected ConfigurationManager getConfiguration() {
        // Asks the resolver for its context for the ConfigurationManager type on every call;
        // nothing is cached here.
        return this.contextResolver.getContext(ConfigurationManager.class);
	}
	
	protected ConversionManager getConversionManager() {
	    // Delegates through getConfiguration each time, so it returns the manager held by the
	    // configuration currently resolved.
	    return this.getConfiguration().getServiceRunner();
	}

}
