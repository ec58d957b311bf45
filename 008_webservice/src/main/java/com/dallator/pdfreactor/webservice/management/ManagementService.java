/*
 * Exposes server administration over REST under /manage: shutting down, cancelling a shutdown,
 * restarting and killing the server, reading info, logs, settings and conversion queues, and
 * updating settings, the license key, API keys and registration. Every endpoint first passes its
 * adminKey query parameter through authorize. That check accepts either the configured admin key
 * or the management key, and for every endpoint except kill it also refuses requests once
 * ServiceContext reports itself destroyed. Longer actions become ServerCommand objects handed to
 * the command manager, and a false result from submit is turned into a command-rejected fault.
 * Everything else reads or writes ServiceContext's configuration directly, and replies are built
 * through respond().
 */
package com.dallator.pdfreactor.webservice.management;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.TaskInfo;
import com.dallator.pdfreactor.webservice.management.commands.CleanupCommand;
import com.dallator.pdfreactor.webservice.management.commands.KillCommand;
import com.dallator.pdfreactor.webservice.management.commands.RestartCommand;
import com.dallator.pdfreactor.webservice.management.commands.ShutdownCommand;
import com.dallator.pdfreactor.webservice.rest.ResponseFactoryRest;
import com.dallator.util.webservice.State;
import com.dallator.util.webservice.management.ServerSettingsData;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/manage")
public class ManagementService implements
	com.dallator.util.webservice.management.ManagementService {

    //-------------------------------------------------------------------------
    // Members
    //-------------------------------------------------------------------------

    @Context
    private HttpServletRequest request;

    @Context
    private HttpServletResponse response;

    @Context
    private HttpHeaders headers;

    @Context
    private UriInfo uriInfo;

    //-------------------------------------------------------------------------
    // API Methods
    //-------------------------------------------------------------------------

    @Override
    @Path("/server/shutdown")
    @DELETE
    public Response deleteShutdown(
	    @QueryParam("adminKey") String adminKey,
	    @QueryParam("time") int time)
	    throws WebserviceFault {
	// Authorization runs before submitting, so a request with a wrong key, or one arriving after
	// the service is destroyed, never schedules a shutdown.
	authorizeAdminKey(adminKey);
	// ShutdownCommand clamps time to at least one second, so time=0 still waits one second before
	// ending maintenance.
	if (ServiceContext.getCommandManager().submit(new ShutdownCommand(time)))
	    return respond().ok("Service shutdown in " + time + " seconds.");
	else
	    throw FaultFactory
		    .newCommandRejectedFault("Command is already running.");
    }

    @Override
    @Path("/server/cancel-shutdown")
    @DELETE
    public Response deleteCancelShutdown(
	    @QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	// State goes back to OK before the command is cancelled. A ShutdownCommand that wakes in
	// between sees OK and skips endMaintenance, so the shutdown is stopped even if the cancel
	// reaches it late.
	ServiceContext.setState(State.OK);
	ServiceContext.getCommandManager().cancel(ShutdownCommand.class);
	// The response is the same whether or not a shutdown was actually pending.
	return respond().noContent();
    }

    @Override
    @Path("/server/restart")
    @DELETE
    public Response deleteRestart(
	    @QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	// When the configuration does not support restart, nothing is changed and a not-implemented
	// response is returned.
	if (ServiceContext.getConfiguration().supportsRestart()) {
	    // SHUTDOWN is set before submitting, so the state is already in place when RestartCommand
	    // starts.
	    ServiceContext.setState(State.SHUTDOWN);
	    if (ServiceContext.getCommandManager().submit(new RestartCommand()))
		return respond().noContent();
	    else
		throw FaultFactory
			.newCommandRejectedFault("Command is already running.");
	} else
	    return respond().notImplemented();
    }

    @Override
    @Path("/server/kill")
    @DELETE
    public Response deleteKill(
	    @QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	// Kill passes skipShutdownCheck=true, so unlike every other endpoint here it is still accepted
	// after ServiceContext.isDestroyed2() turns true; KillCommand then waits its delay and exits
	// the JVM.
	authorize(adminKey, true);
	if (ServiceContext.getCommandManager().submit(new KillCommand()))
	    return respond().noContent();
	else
	    throw FaultFactory
		    .newCommandRejectedFault("Command is already running.");
    }

    @Override
    @Path("/server/info")
    @GET
    @Produces({ "text/json", "text/xml", "application/json",
	    "application/xml" })
    public Response getInfo(@QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	return respond().ok(ServiceContext.getConfiguration().getInfo());
    }

    @Override
    @Path("/server/log")
    @GET
    @Produces({ "text/json", "text/xml", "application/json",
	    "application/xml" })
    public Response getLog(
	    @QueryParam("adminKey") String adminKey,
	    @QueryParam("index") Integer index)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	// With no rolling log handler configured, log retrieval is answered as not implemented instead
	// of failing.
	if (ServiceContext.getConfiguration().getRollingLogHandler() != null)
	    return respond().ok(
		    ServiceContext.getConfiguration().getRollingLogHandler()
			    .getMessages(index));
	else
	    return respond().notImplemented();
    }

    @Override
    public Response getLog(String adminKey) throws WebserviceFault {
	// This overload carries no path annotation; it delegates with a null index, which the
	// two-argument getLog forwards unchanged to getMessages.
	return getLog(adminKey, null);
    }

    @Override
    @Path("/server/settings")
    @PUT
    @Consumes({ "text/json", "application/json" })
    public Response putSettings(
	    @QueryParam("adminKey") String adminKey,
	    ServerSettingsData data) throws WebserviceFault {
	authorizeAdminKey(adminKey);
	ServiceContext.getConfiguration().updateSettings(data);
	return respond().noContent();
    }

    @Path("/server/settings")
    @GET
    @Produces({ "text/json", "text/xml", "application/json",
	    "application/xml" })
    public Object getSettings(
	    @QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	return respond().ok(ServiceContext.getConfiguration().getSettings());
    }

    @Override
    @Path("/register")
    @PUT
    public Response putRegister(
	    @QueryParam("adminKey") String adminKey,
	    @QueryParam("serviceUrl") String serviceUrl,
	    @QueryParam("token") String token) {
	authorizeAdminKey(adminKey);
	// Any exception from registration, whatever its kind, reaches the caller as an unauthorized
	// fault carrying the original message.
	try {
	    ServiceContext.getConfiguration().registerWithManagementService(
		    serviceUrl, token);
	} catch (Exception e) {
	    throw FaultFactory.newUnauthorizedFault(e.getMessage());
	}
	return respond().ok();
    }

    @Override
    @Path("/server/licensekey")
    @PUT
    @Consumes("application/octet-stream")
    public Response putLicenseKey(
	    @QueryParam("adminKey") String adminKey,
	    String licensekey) {
	authorizeAdminKey(adminKey);
	// A null or empty body is rejected with a bad-request fault before the configuration is
	// touched.
	if (WebserviceUtils.isNullOrEmpty(licensekey))
	    throw FaultFactory
		    .newBadRequestFault("No license key was received");
	else {
	    ServiceContext.getConfiguration().setLicenseKey(licensekey);
	    return respond().ok();
	}
    }

    @Override
    @Path("/server/apikeys")
    @PUT
    @Consumes({ "text/json", "application/json" })
    public Response putApiKeys(
	    @QueryParam("adminKey") String adminKey, String[] apiKeys) {
	authorizeAdminKey(adminKey);
	ServiceContext.getConfiguration().setApiKeys(apiKeys);
	return respond().ok();
    }

    public Object getHealthCheck(
	    @QueryParam("adminKey") String adminKey) {
	authorizeAdminKey(adminKey);
	// checkAvailable is called only for its effect; any exception it throws propagates in place of
	// the OK reply.
	ServiceContext.getConfiguration().getConversionManager()
		.checkAvailable();
	return respond().ok("OK");
    }

    @Path("/conversions/running")
    @GET
    @Produces({ "text/json", "text/xml", "application/json",
	    "application/xml" })
    public Response getRunningConversions(
	    @QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	TaskInfo info = ServiceContext.getConfiguration()
		.getConversionManager().getRunningInfo();
	return respond().ok(info);
    }

    @Path("/conversions/queued")
    @GET
    @Produces({ "text/json", "text/xml", "application/json",
	    "application/xml" })
    public Response getQueuedConversions(
	    @QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	TaskInfo info = ServiceContext.getConfiguration()
		.getConversionManager().getQueuedInfo();
	return respond().ok(info);
    }

    @DELETE
    @Path("/cleanup")
    public Response cleanup(@QueryParam("adminKey") String adminKey)
	    throws WebserviceFault {
	authorizeAdminKey(adminKey);
	// The 204 reply only confirms that submit accepted the command, not that storage has already
	// been cleaned.
	if (ServiceContext.getCommandManager().submit(new CleanupCommand()))
	    return respond().noContent();
	else
	    throw FaultFactory
		    .newCommandRejectedFault("Command is already running.");
    }

    //-------------------------------------------------------------------------
    // Internal
    //-------------------------------------------------------------------------

    protected ResponseFactoryRest respond() {
	// Every endpoint builds its reply through this factory, which ResponseCreator derives from the
	// injected request headers.
	return ResponseCreator.create(headers);
    }

    /**
     * Accepts adminKey if it equals the configured admin key or, failing that, the management key,
     * and both grant identical access. A null adminKey never matches, and neither does a
     * configured key that is null, so a request without a key always ends in the unauthorized
     * fault below. When skipShutdownCheck is false, even a matching key fails with
     * service-unavailable once the service is destroyed.
     */
    private void authorize(String adminKey, boolean skipShutdownCheck) {
	String ak = ServiceContext.getConfiguration().getAdminKey();
	String mk = ServiceContext.getConfiguration().getManagementKey();
	if (adminKey != null)
	    if (ak != null && ak.equals(adminKey)) {
		if (!skipShutdownCheck)
		    checkNotShutdown();
		return; // Authorized with AdminKey
	    } else if (mk != null && mk.equals(adminKey)) {
		if (!skipShutdownCheck)
		    checkNotShutdown();
		return; // Authorized with ManagementKey
	    }
	// fell through authorization -> Deny authorization.
	throw FaultFactory
		.newUnauthorizedFault("Admin key is missing or incorrect.");
    }

    private void authorizeAdminKey(String adminKey) throws WebserviceFault {
	authorize(adminKey, false);
    }

    /**
     * Turns a destroyed service (isDestroyed2) into a service-unavailable fault, so authorized
     * callers get that instead of acting on a stopped service.
     */
    private void checkNotShutdown() {
	if (ServiceContext.isDestroyed2())
	    throw FaultFactory.newServiceUnavailableFault();
    }
}
