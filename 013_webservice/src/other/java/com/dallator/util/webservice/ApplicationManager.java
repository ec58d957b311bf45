/*
 * Base class for a service's lifecycle. Subclasses supply names, version, logger, and the
 * parameter, plugin and task managers. This class builds the shared ApplicationInfo, tracks the
 * application State and handles registration with a management service. postInit posts a
 * RegisterInfo to the configured management URL and keeps the returned key. preDestroy posts to
 * the unregister resource only when a key is held. Registration errors are logged as warnings and
 * never thrown.
 */
package com.dallator.util.webservice;

import com.dallator.util.webservice.management.RegisterInfo;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.parameters.ParameterManager;
import com.dallator.util.webservice.parameters.ServerParameterInfo;
import com.dallator.util.webservice.parameters.defaults.ManagementServiceTokenParam;
import com.dallator.util.webservice.parameters.defaults.ManagementServiceUrlParam;
import com.dallator.util.webservice.parameters.defaults.ServiceUrlParam;
import com.dallator.util.webservice.plugins.PluginInfo;
import com.dallator.util.webservice.plugins.PluginManager;
import com.dallator.util.webservice.task.TaskManager;
import com.dallator.util.webservice.utils.ConnectionToolkit;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class ApplicationManager {

	private static final String RESOURCE_REGISTER = "/register";

	private static final String RESOURCE_UNREGISTER = "/unregister";

	private static final String PROTOCOL_HTTP = "http";

	/**
	 * Set only by a registration response in postInit. While it is null, preDestroy skips
	 * unregistering. Volatile because getManagementKey reads it without a lock.
	 */
	private volatile String managementKey;

	/**
	 * Starts as OK and changes only through setState, which logs each transition.
	 */
	private volatile State state = State.OK;

	/**
	 * Built on the first getInfo call and reused afterwards; only its runtime fields change on
	 * later calls.
	 */
	private ApplicationInfo serviceInfo;

	public synchronized State getState() {
		return state;
	}

	public abstract String getApplicationName();

	public abstract String getApplicationId();

	public abstract String getId();

	public abstract Version getVersion();

	public abstract Logger getLogger();

	public abstract boolean isDebug();

	public abstract HandlerFactory getHandlerFactory();

	public abstract ParameterManager getParameterManager();

	public abstract PluginManager getPluginManager();

	public abstract TaskManager getTaskManager();

	public abstract String getDefaultParameterPackage();

	public abstract String getDefaultPluginPackage();

	public abstract List<String> getPluginPackages();

	public abstract String getParamEnvVarPrefix();

	public abstract String getParamSysPropPrefix();

	public abstract String getConfigFileName();

	public abstract String getConfigDefaultPath();

	public abstract void initLogger(Logger logger);

	public abstract boolean supportsRestart();

	/**
	 * Shuts down the task manager before the plugin manager. A null manager is skipped, so
	 * subclasses without one can still call destroy.
	 */
	public void destroy() {
		if (getTaskManager() != null) {
			getTaskManager().destroy();
		}
		if (getPluginManager() != null) {
			getPluginManager().destroy();
		}
	}

	/**
	 * Reads the service URL, management URL and token from the parameter manager, which must hold
	 * entries for all three parameter classes. Only management URLs whose protocol starts with
	 * http, including https, are contacted; a null URL skips registration.
	 */
	public synchronized void postInit() {
		URL serviceUrl = (URL) ((ConfigurationParameter) getParameterManager().getParameters()
				.get(ServiceUrlParam.class)).value();
		URL managementUrl = (URL) ((ConfigurationParameter) getParameterManager().getParameters()
				.get(ManagementServiceUrlParam.class)).value();
		String token = ((ConfigurationParameter) getParameterManager().getParameters()
				.get(ManagementServiceTokenParam.class)).valueAsString();

		if (managementUrl != null
				&& managementUrl.getProtocol().startsWith(PROTOCOL_HTTP)) {
			if (getLogger() != null) {
				getLogger().config("Registering with management service...");
			}
			try {
				ConnectionToolkit.Response response = ConnectionToolkit.post(
						managementUrl, RESOURCE_REGISTER, new RegisterInfo(
								getId(), getApplicationId(), serviceUrl, token));
				// An error response and any status other than 200 both become IOExceptions, so the
				// single catch below logs them the same way.
				if (response.isError()) {
					throw new IOException(String.format(
							"Server responded with error (status code %s): %s",
							response.getCode(), response.getMessage()));
				}
				if (response.getCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(
							String.format(
									"Server responsed with status code %s (expected 200)",
									response.getCode()));
				}
				// The response body is taken as the management key; an empty or missing body is
				// logged as a failed registration.
				managementKey = response.getMessage();
				if (managementKey == null || managementKey.length() == 0) {
					throw new Exception(
							"No management key received from server");
				}
				if (getLogger() != null) {
					getLogger().config("...OK");
				}
			} catch (Exception e) {
				if (getLogger() != null) {
					getLogger().config("...Failed");
					getLogger().warning(
							String.format(
									"Could not register with management service (URL: %s): %s",
									managementUrl.toExternalForm(),
									e.getMessage()));
				}
			}
		}
	}

	/**
	 * Posts the same RegisterInfo fields as postInit, this time to /unregister. Like registration,
	 * any failure is logged and not thrown.
	 */
	public void preDestroy() {
		if (getManagementKey() != null) {
			URL serviceUrl = (URL) ((ConfigurationParameter) getParameterManager().getParameters()
					.get(ServiceUrlParam.class)).value();
			URL managementUrl = (URL) ((ConfigurationParameter) getParameterManager().getParameters()
					.get(ManagementServiceUrlParam.class)).value();
			String token = ((ConfigurationParameter) getParameterManager().getParameters()
					.get(ManagementServiceTokenParam.class)).valueAsString();
			if (managementUrl != null
					&& managementUrl.getProtocol().startsWith(PROTOCOL_HTTP)) {
				if (getLogger() != null) {
					getLogger().config(
							"Unregistering from management service...");
				}
				try {
					ConnectionToolkit.Response response = ConnectionToolkit
							.post(managementUrl, RESOURCE_UNREGISTER,
									new RegisterInfo(getId(),
											getApplicationId(), serviceUrl,
											token));
					if (response.isError()) {
						throw new IOException(String.format(
								"Server responded with error (status code %s): %s",
								response.getCode(), response.getMessage()));
					}
					if (response.getCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException(
								String.format(
										"Server responsed with status code %s (expected 200)",
										response.getCode()));
					}
					if (getLogger() != null) {
						getLogger().config("...OK");
					}
				} catch (Exception e) {
					if (getLogger() != null) {
						getLogger().config("...Failed");
						getLogger().warning(
								String.format(
										"Could not unregister from management service (URL: %s): %s",
										managementUrl.toExternalForm(),
										e.getMessage()));
					}
				}
			}
		}
	}

	/**
	 * Logs at severe level on each change, with a recovery message when the state returns to OK.
	 * Setting the current state again does nothing.
	 */
	public synchronized void setState(State state) {
		if (getState() != state) {
			if (getLogger() != null) {
				if (state == State.OK) {
					getLogger()
							.severe(String
									.format("Application state is %s again",
											state.getDescription()));
				} else {
					getLogger().severe(
							String.format("Application state is '%s'!",
									state.getDescription()));
				}
			}
			this.state = state;
		}
	}

	/**
	 * Builds the info once from the name, id, version and registered plugins, plus one
	 * ServerParameterInfo for each preference with a non-null value. It then refreshes the runtime
	 * fields on every call.
	 */
	public synchronized ApplicationInfo getInfo() {
		if (serviceInfo == null) {
			synchronized (ApplicationManager.class) {
				if (serviceInfo == null) {
					ApplicationInfo info = new ApplicationInfo();
					PluginInfo[] registeredPlugins = getPluginManager()
							.getRegisteredPlugins();
					List<ServerParameterInfo> parameterInfos = new LinkedList<ServerParameterInfo>();

					info.setName(getApplicationName());
					info.setId(getId());
					info.setVersion(getVersion());
					info.setPlugins(registeredPlugins);

					for (Map.Entry<?, ?> parameter : getParameterManager()
							.getPreferences().entrySet()) {
						if (parameter.getValue() != null) {
							ServerParameterInfo value = new ServerParameterInfo();
							// Keys are cast to String, so every preference key must be a string.
							value.setName((String) parameter.getKey());
							Object obj = WebserviceToolkit.toSimpleObject(
									parameter.getValue());

							// toSimpleObject returns a String array only for list values, which go
							// to setValues. Other results go to setValue. Example: a preference
							// holding the list [a, b] becomes values {"a", "b"}.
							if (obj.getClass().isArray()) {
								value.setValues((String[]) obj);
							} else {
								value.setValue(obj);
							}

							parameterInfos.add(value);
						}
					}
					info.setParameters(parameterInfos
							.toArray(new ServerParameterInfo[0]));
					// When restart is unsupported, supportsRestart stays null rather than false.
					if (supportsRestart()) {
						info.setSupportsRestart(true);
					}
					this.serviceInfo = info;
				}
			}
		}

		// Runs on every call, so the cached info always carries a fresh timestamp, the current
		// state and refreshed server data.
		serviceInfo.refreshRuntime(this);

		return serviceInfo;
	}

	public String getManagementKey() {
		return managementKey;
	}

}
