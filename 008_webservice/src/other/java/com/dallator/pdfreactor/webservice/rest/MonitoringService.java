/*
 * Exposes read-only admin endpoints under /monitor that report server info and conversion
 * statistics. Every handler first passes the adminKey query parameter to checkAdminKey. It then
 * reads from the conversion manager of the current web service configuration and wraps the value
 * with a response factory chosen from the request headers. Structured data is offered as JSON or
 * XML, while counts are returned as plain text.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.clients.ResponseBuilders;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfoWrapper;
import com.dallator.util.webservice.ApplicationInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path(MonitoringService.BASE_PATH)
public class MonitoringService {
	
	public static final String BASE_PATH = "/monitor";
	public static final String CONVERSIONS_PATH = "/conversions";
	public static final String RUNNING_PATH = "/running";
	public static final String FINISHED_PATH = "/finished";
	/**
	 * Relative to CONVERSIONS_PATH, so the full path is /monitor/conversions/finished/successful.
	 */
	public static final String SUCCESS_PATH = "/finished/successful";
	public static final String FAIL_PATH = "/finished/failed";
	public static final String QUEUED_PATH = "/queued";
	public static final String SERVER_PATH = "/server";
	public static final String STATE_PATH = "/state";
	
	private static final String ADMIN_KEY_PARAM = "adminKey";
	
	@Context
    private HttpServletRequest request;
	@Context
    private HttpServletResponse response;
	@Context
	private HttpHeaders headers;
	@Context
	private UriInfo uriInfo;
	
	  @GET
	  @Path(SERVER_PATH)
	  @Produces({ "text/json", "text/xml", "application/json", "application/xml" })
	  public Response getServiceInfo(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
		  checkAdminKey(adminKey);
		  
		  ApplicationInfo info = WebserviceContext.getInfo2();
		  
		  return getResponseFactory().ok(info);
	  }
	
	@GET
    @Path(CONVERSIONS_PATH)
    @Produces({ "text/json", "text/xml", "application/json", "application/xml" })
    public Response getConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
		checkAdminKey(adminKey);
		
    	// Combined view of all conversions, as opposed to the running and queued subsets served
    	// below.
    	TaskInfoWrapper result = WebserviceContext.getConfiguration().getConversionManager().getConversions();
    	
    	return getResponseFactory().ok(result);
    }

    
    @GET
    @Path(CONVERSIONS_PATH + RUNNING_PATH)
    @Produces({ "text/json", "text/xml", "application/json", "application/xml" })
    public Response getRunningConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
    	checkAdminKey(adminKey);
    	
        TaskInfo result = WebserviceContext.getConfiguration().getConversionManager().getRunningConversions();
        
    	return getResponseFactory().ok(result);
    }
    
    @GET
    @Path(CONVERSIONS_PATH + QUEUED_PATH)
    @Produces({ "text/json", "text/xml", "application/json", "application/xml" })
    public Response getQueuedConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
    	checkAdminKey(adminKey);
    	
        TaskInfo result = WebserviceContext.getConfiguration().getConversionManager().getQueuedConversions();
        
    	return getResponseFactory().ok(result);
    }    

    /**
     * Counts are plain-text longs, so a value such as 42 becomes the whole response body.
     */
    @GET
    @Path(CONVERSIONS_PATH + FINISHED_PATH)
    @Produces("text/plain")
    public Response getFinishedConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
    	checkAdminKey(adminKey);
    	
    	// This total includes failed conversions, since the successful endpoint below subtracts
    	// failures from it.
    	long result = WebserviceContext.getConfiguration().getConversionManager().getFinishedConversionCount(); 
        
    	return getResponseFactory().ok(result);
    }
     
    @GET
    @Path(CONVERSIONS_PATH + SUCCESS_PATH)
    @Produces("text/plain")
    public Response getSuccessfulConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
    	checkAdminKey(adminKey);
    	
    	long finished = WebserviceContext.getConfiguration().getConversionManager().getFinishedConversionCount(); 
    	long failed = WebserviceContext.getConfiguration().getConversionManager().getFailedConversionCount(); 
        
    	// Derived, not stored: 10 finished and 3 failed give 7. The two counts are separate reads,
    	// not a single snapshot.
    	long result = finished - failed;
    	
    	return getResponseFactory().ok(result);
    }
    
    @GET
    @Path(CONVERSIONS_PATH + FAIL_PATH)
    @Produces("text/plain")
    public Response getFailedConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
    	checkAdminKey(adminKey);
    	
    	long result = WebserviceContext.getConfiguration().getConversionManager().getFailedConversionCount(); 
    	
    	return getResponseFactory().ok(result);
    }
    
    /**
     * Chooses the response format from the injected request headers on each call.
     */
    protected ResponseFactoryRest getResponseFactory() {
		return ResponseBuilders.getResponseFactory(headers);
	}
    
    /**
     * Throws an unauthorized fault when the key is absent or differs, and also when no admin key
     * is configured at all. The monitor therefore stays closed until a key is set. The comparison
     * is exact and case-sensitive.
     */
    private void checkAdminKey(String adminKey) throws WebserviceFault {
    	String adminKeyConfigured = WebserviceContext.getConfiguration().getAdminKey();
    	if (adminKeyConfigured == null || adminKey == null || !adminKeyConfigured.equals(adminKey)) { 
    		throw FaultFactory.createUnauthorizedFault("Admin key is missing or incorrect."); 
    	} 
    }
}
