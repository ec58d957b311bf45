/*
 * Read-only monitoring endpoints under /monitor that report server info and the conversion
 * manager's task lists and counters. Every method first calls checkAdminKey with the adminKey
 * query parameter, so a missing or wrong key aborts with an unauthorized fault before any runtime
 * data is read. Results go through a response factory built from the request headers. Task lists
 * are produced as JSON or XML, and counts as plain text.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfoWrapper;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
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

@Path("/monitor")
public class MonitoringService {
    public static final String BASE_PATH = "/monitor";

    public static final String CONVERSIONS_PATH = "/conversions";
    public static final String RUNNING_PATH = "/running";
    public static final String FINISHED_PATH = "/finished";
    /**
     * SUCCESS_PATH and FAIL_PATH already include the "/finished" prefix, so they nest below
     * FINISHED_PATH, e.g. /monitor/conversions/finished/failed.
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
    /**
     * Per-request headers injected by the JAX-RS runtime. createResponseFactory uses them to shape
     * each response.
     */
    @Context
    private HttpHeaders headers;
    @Context
    private UriInfo uriInfo;

    @GET
    @Path(SERVER_PATH)
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    public Response getServiceInfo(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
        checkAdminKey(adminKey);
        ApplicationInfo info = WebserviceRuntime.getInfo2();
        return createResponseFactory().ok(info);
    }

    @GET
    @Path(CONVERSIONS_PATH)
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    public Response getConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
        checkAdminKey(adminKey);
        // Returns all tasks in one TaskInfoWrapper, whereas the running and queued endpoints each
        // return a single TaskInfo.
        TaskInfoWrapper info = WebserviceRuntime.getConfiguration().getConversionManager().getTasks();
        return createResponseFactory().ok(info);
    }

    @GET
    @Path(CONVERSIONS_PATH + RUNNING_PATH)
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    public Response getRunningConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
        checkAdminKey(adminKey);
        TaskInfo info = WebserviceRuntime.getConfiguration().getConversionManager().getRunningTasks();

        return createResponseFactory().ok(info);
    }

    @GET
    @Path(CONVERSIONS_PATH + QUEUED_PATH)
    @Produces({ "text/json",
            "text/xml",
            "application/json",
            "application/xml" })
    public Response getQueuedConversions(@QueryParam(ADMIN_KEY_PARAM) String adminKey) throws WebserviceFault {
        checkAdminKey(adminKey);
        TaskInfo info = WebserviceRuntime.getConfiguration().getConversionManager().getQueuedTasks();

        return createResponseFactory().ok(info);
    }

    @GET
    @Path(CONVERSIONS_PATH + FINISHED_PATH)
    @Produces("text/plain")
    public Response getFinishedConversions(@QueryParam(ADMIN_KEY_PARAM) final String adminKey) throws WebserviceFault {
        checkAdminKey(adminKey);
        // This count covers failed conversions as well as successful ones, as the subtraction in
        // getSuccessfulConversions relies on.
        long conversionCount = WebserviceRuntime.getConfiguration().getConversionManager().getFinishedCount();

        return createResponseFactory().ok(conversionCount);
    }

    @GET
    @Path(CONVERSIONS_PATH + SUCCESS_PATH)
    @Produces("text/plain")
    public Response getSuccessfulConversions(@QueryParam(ADMIN_KEY_PARAM) final String adminKey) throws WebserviceFault {
        checkAdminKey(adminKey);
        long conversionCount = WebserviceRuntime.getConfiguration().getConversionManager().getFinishedCount();
        long failCount = WebserviceRuntime.getConfiguration().getConversionManager().getFailedCount();

        // The successful count is derived as finished minus failed: 120 finished with 7 failed
        // reports 113. The two counters come from separate calls, not from one snapshot.
        return createResponseFactory().ok(conversionCount - failCount);
    }

    @GET
    @Path(CONVERSIONS_PATH + FAIL_PATH)
    @Produces("text/plain")
    public Response getFailedConversions(@QueryParam(ADMIN_KEY_PARAM) final String adminKey) throws WebserviceFault {
        checkAdminKey(adminKey);
        long failCount = WebserviceRuntime.getConfiguration().getConversionManager().getFailedCount();

        return createResponseFactory().ok(failCount);
    }

    /**
     * Builds a new factory on each call from the current request headers.
     */
    protected ResponseFactoryRest createResponseFactory() {
        return ResponseCreator.create(headers);
    }

    /**
     * Rejects when no admin key is configured, when the request carries none, or when the two
     * differ. With no configured key, every monitoring endpoint therefore answers with the
     * unauthorized fault. The comparison is exact and case-sensitive.
     */
    private void checkAdminKey(final String adminKey) throws WebserviceFault {
        String configKey = WebserviceRuntime.getConfiguration().getAdminKey();
        if (configKey == null || adminKey == null || !configKey.equals(adminKey)) {
            throw FaultFactory.newUnauthorizedFault("Admin key is missing or incorrect.");
        }

    }

}
