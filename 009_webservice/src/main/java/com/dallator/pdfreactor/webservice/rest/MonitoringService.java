/*
 * Provides JAX-RS GET endpoints under /monitor that report service information and conversion
 * statistics. Each method first checks the adminKey query parameter against the configured admin
 * key and throws an unauthorized fault before reading any data. It then reads from ServiceContext,
 * mostly the conversion manager, and wraps the value through ResponseFactoryRest, so headers, CORS
 * entries and any response filter plugin apply to it. The count endpoints produce text/plain, and
 * the others produce JSON or XML.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.UnauthorizedFault;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfoWrapper;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.util.ServiceClass;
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

import org.apache.cxf.jaxrs.ext.ResponseStatus;
import org.apache.cxf.jaxrs.model.wadl.Description;
import org.apache.cxf.jaxrs.model.wadl.Descriptions;
import org.apache.cxf.jaxrs.model.wadl.DocTarget;

/**
 * Helper service for monitoring the service.
 *
 */
@Path(MonitoringService.BASE_PATH)
public class MonitoringService {

	/**
	 * Paths combine with the base path; for example, getSuccessfulConversions is served at
	 * /monitor/conversions/finished/successful.
	 */
	public static final String BASE_PATH = "/monitor";
	public static final String CONVERSIONS_PATH = "/conversions";
	public static final String RUNNING_PATH = "/running";
	public static final String FINISHED_PATH = "/finished";
	public static final String SUCCESS_PATH = "/finished/successful";
	public static final String FAIL_PATH = "/finished/failed";
	public static final String QUEUED_PATH = "/queued";
	public static final String SERVER_PATH = "/server";
	public static final String STATE_PATH = "/state";

	/**
	 * Name of the query parameter that every endpoint requires.
	 */
	private static final String ADMIN_KEY_PARAM = "adminKey";

	/**
	 * Injected per request by the JAX-RS runtime. Only headers is read here, by
	 * createResponseFactory.
	 */
	@Context
	private HttpServletRequest request;

	@Context
	private HttpServletResponse response;

	@Context
	private HttpHeaders headers;

	@Context
	private UriInfo uriInfo;

	/**
	 * A public no-argument constructor lets the JAX-RS runtime create the resource.
	 */
	public MonitoringService() {
		super();
	}

	@GET
	@Path(SERVER_PATH)
	@Produces({"text/json", "text/xml", "application/json", "application/xml"})
	@Descriptions({
			@Description(value = "Retrieves information about the PDFreactor Web Service.", target = DocTarget.METHOD), @Description(value = "An object containing information about the service.", target = DocTarget.RESPONSE)
	})
	@ServiceClass(ApplicationInfo.class)
	@ResponseStatus(Response.Status.OK)
	public Response getServiceInfo(@Description("The admin key.") @QueryParam(ADMIN_KEY_PARAM) String adminKey) throws UnauthorizedFault {
		// The key is checked before any data is read, so an unauthorized caller gets nothing from
		// the service.
		checkAdminKey(adminKey);

		ApplicationInfo info = ServiceContext.getApplicationInfo();

		return createResponseFactory().ok(info);
	}

	@GET
	@Path(CONVERSIONS_PATH)
	@Produces({"text/json", "text/xml", "application/json", "application/xml"})
	@Descriptions({
			@Description(value = "Retrieves information about conversions.", target = DocTarget.METHOD), @Description(value = "An object containing information about the conversions.", target = DocTarget.RESPONSE)
	})
	@ServiceClass(TaskInfoWrapper.class)
	@ResponseStatus(Response.Status.OK)
	public Response getConversions(@Description("The admin key.") @QueryParam(ADMIN_KEY_PARAM) String adminKey) throws UnauthorizedFault {
		checkAdminKey(adminKey);

		// Returns the conversion manager's statistics object as produced, without changing it.
		TaskInfoWrapper info = ServiceContext.getConfiguration().getConversionManager().getStatistics();
		return createResponseFactory().ok(info);
	}

	@GET
	@Path(CONVERSIONS_PATH + RUNNING_PATH)
	@Produces({"text/json", "text/xml", "application/json", "application/xml"})
	@Descriptions({
			@Description(value = "Retrieves information about running conversions.", target = DocTarget.METHOD), @Description(value = "An object containing information about running conversions.", target = DocTarget.RESPONSE)
	})
	@ServiceClass(TaskInfo.class)
	@ResponseStatus(Response.Status.OK)
	public Response getRunningConversions(@Description("The admin key.") @QueryParam(ADMIN_KEY_PARAM) String adminKey) throws UnauthorizedFault {
		checkAdminKey(adminKey);

		// Only conversions that are running now; queued ones are served by getQueuedConversions.
		TaskInfo info = ServiceContext.getConfiguration().getConversionManager().getRunningInfo();
		return createResponseFactory().ok(info);
	}

	@GET
	@Path(CONVERSIONS_PATH + QUEUED_PATH)
	@Produces({"text/json", "text/xml", "application/json", "application/xml"})
	@Descriptions({
			@Description(value = "Retrieves information about queued conversions.", target = DocTarget.METHOD), @Description(value = "An object containing information about queued conversions.", target = DocTarget.RESPONSE)
	})
	@ServiceClass(TaskInfo.class)
	@ResponseStatus(Response.Status.OK)
	public Response getQueuedConversions(@Description("The admin key.") @QueryParam(ADMIN_KEY_PARAM) String adminKey) throws UnauthorizedFault {
		checkAdminKey(adminKey);

		// Conversions waiting to run, taken from the same conversion manager as the other
		// endpoints.
		TaskInfo info = ServiceContext.getConfiguration().getConversionManager().getQueuedInfo();
		return createResponseFactory().ok(info);
	}

	@GET
	@Path(CONVERSIONS_PATH + FINISHED_PATH)
	@Produces("text/plain")
	@Descriptions({
			@Description(value = "Retrieves the number of finished conversions.", target = DocTarget.METHOD), @Description(value = "The number of finished conversions.", target = DocTarget.RESPONSE)
	})
	@ServiceClass(Integer.class)
	@ResponseStatus(Response.Status.OK)
	public Response getFinishedConversions(@Description("The admin key.") @QueryParam(ADMIN_KEY_PARAM) String adminKey) throws UnauthorizedFault {
		checkAdminKey(adminKey);

		// The count is a long, and the response factory passes it on unchanged as the entity.
		long result = ServiceContext.getConfiguration().getConversionManager().getFinishedCount();
		return createResponseFactory().ok(result);
	}

	@GET
	@Path(CONVERSIONS_PATH + SUCCESS_PATH)
	@Produces("text/plain")
	@Descriptions({
			@Description(value = "Retrieves the number of successful conversions.", target = DocTarget.METHOD), @Description(value = "The number of successful conversions.", target = DocTarget.RESPONSE)
	})
	@ServiceClass(Integer.class)
	@ResponseStatus(Response.Status.OK)
	public Response getSuccessfulConversions(@Description("The admin key.") @QueryParam(ADMIN_KEY_PARAM) String adminKey) throws UnauthorizedFault {
		checkAdminKey(adminKey);

		// There is no separate success counter: successful is finished minus failed. For example,
		// 10 finished and 3 failed gives 7.
		long finishedConversions = ServiceContext.getConfiguration().getConversionManager().getFinishedCount();
		long failedConversions = ServiceContext.getConfiguration().getConversionManager().getFailedCount();
		return createResponseFactory().ok(finishedConversions - failedConversions);
	}

	@GET
	@Path(CONVERSIONS_PATH + FAIL_PATH)
	@Produces("text/plain")
	@Descriptions({
			@Description(value = "Retrieves the number of failed conversions.", target = DocTarget.METHOD), @Description(value = "The number of failed conversions.", target = DocTarget.RESPONSE)
	})
	@ServiceClass(Integer.class)
	@ResponseStatus(Response.Status.OK)
	public Response getFailedConversions(@Description("The admin key.") @QueryParam(ADMIN_KEY_PARAM) String adminKey) throws UnauthorizedFault {
		checkAdminKey(adminKey);

		// The failed count is also the value subtracted by getSuccessfulConversions.
		long result = ServiceContext.getConfiguration().getConversionManager().getFailedCount();
		return createResponseFactory().ok(result);
	}

	/**
	 * Creates a new factory for each response from the current request headers. It is protected so
	 * a subclass can replace it.
	 */
	protected ResponseFactoryRest createResponseFactory() {
		return ResponseCreator.create(headers);
	}

	/**
	 * Access is refused when no admin key is configured, when the parameter is absent, or when the
	 * two differ. The comparison is exact and case-sensitive.
	 */
	private void checkAdminKey(String adminKey) throws WebserviceFault {
		String adminKeyConfig = ServiceContext.getConfiguration().getAdminKey();
		if ((adminKeyConfig == null) || (adminKey == null) || !adminKeyConfig.equals(adminKey)) {
			throw FaultFactory.newUnauthorizedFault("Admin key is missing or incorrect.");
		}
	}
}
