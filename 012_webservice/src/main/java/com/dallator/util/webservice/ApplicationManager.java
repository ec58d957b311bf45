/*
 * Provides the base for a hosted web service application. Subclasses supply its identity, logger,
 * configuration sources and parameter, plugin and task managers. The base class registers with and
 * unregisters from a management service whose URL and token come from configuration parameters,
 * tracks an application state that is logged when it changes, and builds the ApplicationInfo that
 * describes the service. postInit is meant to be called after startup and preDestroy before
 * shutdown. preDestroy only contacts the service when a management key was stored by a successful
 * registration.
 */
package com.dallator.util.webservice;

import com.dallator.pdfreactor.webservice.client.Version;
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
import com.dallator.util.webservice.utils.IOToolkit;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

public abstract class ApplicationManager {

  /**
   * Resource paths passed with the management service URL to ConnectionToolkit.post.
   */
  private static final String RESOURCE_REGISTER = "/register";
  private static final String RESOURCE_UNREGISTER = "/unregister";
  /**
   * A prefix match, so both "http" and "https" URLs pass, while schemes such as "file" make
   * registration and unregistration skip the network call.
   */
  private static final String PROTOCOL_HTTP = "http";

  /**
   * Starts as OK; volatile so a state set by one thread is seen by readers on other threads.
   */
  private volatile State state = State.OK;
  /**
   * Stays null until registration returns a non-empty key; preDestroy uses it to decide whether to
   * unregister.
   */
  private volatile String managementKey;
  /**
   * Guards the one-time construction of serviceInfo in getInfo.
   */
  private final ReentrantLock lock = new ReentrantLock();
  private ApplicationInfo serviceInfo;

  public abstract String getApplicationName();

  public abstract String getApplicationId();

  public abstract String getId();

  public abstract String getServerName();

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

  public abstract Path getConfigDefaultPath();

  public abstract void initLogger(Logger logger);

  public abstract boolean supportsRestart();

  /**
   * Destroys the task manager before the plugin manager, and skips either one the subclass returns
   * as null.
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
   * Passes the configured URL and token to registerWithManagementService, so its match check
   * compares the configuration with itself. Any exception thrown by the registration path becomes
   * a null result, so a failed registration never stops startup.
   */
  public RegistrationData postInit() {
    URL managementServiceUrl = (URL) (getParameterManager().getParameters().get(ManagementServiceUrlParam.class)).value();
    String managementServiceToken = (getParameterManager().getParameters().get(ManagementServiceTokenParam.class)).valueAsString();
    try {
      return registerWithManagementService(managementServiceUrl.toExternalForm(), managementServiceToken);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Unregisters with the same identity data and token used for registration. Failures, including
   * non-200 responses, are only logged, so shutdown continues either way.
   */
  public void preDestroy() {
    if (getManagementKey() != null) {
      URL serviceUrl = (URL) (getParameterManager().getParameters().get(ServiceUrlParam.class)).value();
      URL managementServiceUrl = (URL) (getParameterManager().getParameters().get(ManagementServiceUrlParam.class)).value();
      String managementServiceToken = (getParameterManager().getParameters().get(ManagementServiceTokenParam.class)).valueAsString();
      if (managementServiceUrl != null && managementServiceUrl.getProtocol().startsWith(PROTOCOL_HTTP)) {
        if (getLogger() != null) {
          getLogger().config("Unregistering from management service...");
        }
        try {
          ConnectionToolkit.Response response = ConnectionToolkit.post(
            managementServiceUrl,
            RESOURCE_UNREGISTER,
            new RegisterInfo(getId(), getApplicationId(), getServerName(), serviceUrl, managementServiceToken)
          );
          if (response.isError()) {
            throw new IOException(String.format("Server responded with error (status code %s): %s", response.getCode(), response.getMessage()));
          }
          // Rejects any non-error status other than 200 as well; a 204, for example, is treated as
          // a failure.
          if (response.getCode() != 200) {
            throw new IOException(String.format("Server responsed with status code %s (expected 200)", response.getCode()));
          }
          if (getLogger() != null) {
            getLogger().config("...OK");
          }
        } catch (Exception e) {
          if (getLogger() != null) {
            getLogger().config("...Failed");
            getLogger().warning(String.format("Could not unregister from management service (URL: %s): %s", managementServiceUrl.toExternalForm(), e.getMessage()));
          }
        }
      }
    }
  }

  /**
   * Does nothing when the state is unchanged. Every real change is logged at SEVERE, including a
   * return to OK; for example, moving from OK to another state logs "Application state is
   * '<description>'!".
   */
  public void setState(State state) {
    if (getState() != state) {
      if (getLogger() != null) {
        if (state == State.OK) {
          getLogger().severe(String.format("Application state is %s again", state.getDescription()));
        } else {
          getLogger().severe(String.format("Application state is '%s'!", state.getDescription()));
        }
      }
      this.state = state;
    }
  }

  /**
   * Builds the static part of the info once under the lock, then refreshes the date, state and
   * server data on every call. Each caller gets the same shared instance back.
   */
  public ApplicationInfo getInfo() {
    if (serviceInfo == null) {
      try {
        lock.lock();
        if (serviceInfo == null) {
          ApplicationInfo si = new ApplicationInfo();
          PluginInfo[] plugins = getPluginManager().getRegisteredPlugins();
          List<ServerParameterInfo> parameters = new LinkedList<ServerParameterInfo>();
          si.setName(getApplicationName());
          si.setId(getId());
          si.setVersion(getVersion());
          si.setPlugins(plugins);
          for (Map.Entry<String, Object> param : getParameterManager().getPreferences().entrySet()) {
            // Preferences with a null value are left out of the published parameter list.
            if ((param.getValue() != null)) {
              ServerParameterInfo parameterInfo = new ServerParameterInfo();
              parameterInfo.setName(param.getKey());
              // The preference is converted to a simple object first. An array result is treated
              // as a String[] and stored as multiple values, and anything else is stored as a
              // single value.
              Object value = WebserviceToolkit.toSimpleObject(param.getValue());
              if (value.getClass().isArray()) {
                String[] values = (String[]) value;
                parameterInfo.setValues(values);
              } else {
                parameterInfo.setValue(value);
              }
              parameters.add(parameterInfo);
            }
          }
          si.setParameters(parameters.toArray(new ServerParameterInfo[0]));
          // Set only when true; otherwise the field stays null and is omitted from JSON.
          if (supportsRestart()) {
            si.setSupportsRestart(true);
          }
          // Published only after all fields are filled, so a caller that sees serviceInfo as
          // non-null never sees a half-built object from this path.
          serviceInfo = si;
        }
      } finally {
        lock.unlock();
      }
    }
    serviceInfo.refreshRuntime(this);
    return serviceInfo;
  }

  public String getManagementKey() {
    return managementKey;
  }

  public State getState() {
    return state;
  }

  /**
   * Registers only when the arguments equal the configured management URL and token; otherwise it
   * throws. A missing or non-http configured URL returns null without contacting the service. On
   * success it stores the management key and returns the decoded reply. Network, status and
   * decoding failures are logged and return null instead of propagating.
   */
  public RegistrationData registerWithManagementService(String managementServiceUrl, String managementServiceToken) throws Exception {
    URL serviceUrl = (URL) (getParameterManager().getParameters().get(ServiceUrlParam.class)).value();
    URL msu = (URL) (getParameterManager().getParameters().get(ManagementServiceUrlParam.class)).value();
    String mst = (getParameterManager().getParameters().get(ManagementServiceTokenParam.class)).valueAsString();
    if (msu != null && msu.getProtocol().startsWith(PROTOCOL_HTTP)) {
      if (msu.toExternalForm().equals(managementServiceUrl) && mst.equals(managementServiceToken)) {
        if (getLogger() != null) {
          getLogger().config("Registering with management service...");
        }
        try {
          ConnectionToolkit.Response response = ConnectionToolkit.post(
            msu,
            RESOURCE_REGISTER,
            new RegisterInfo(getId(), getApplicationId(), getServerName(), serviceUrl, mst)
          );
          if (response.isError()) {
            throw new IOException(String.format("Server responded with error (status code %s): %s", response.getCode(), response.getMessage()));
          }
          if (response.getCode() != 200) {
            throw new IOException(String.format("Server responsed with status code %s (expected 200)", response.getCode()));
          }
          // The response body is decoded into RegistrationData, and the management key is taken
          // from it.
          RegistrationData registrationData = (RegistrationData) IOToolkit.unmarshal(response.getInputStream(), RegistrationData.class, true);
          managementKey = registrationData.getManagementKey();
          // A missing or empty key counts as a failed registration, and the catch below turns it
          // into a null result.
          if (managementKey == null || managementKey.length() == 0) {
            throw new Exception("No management key received from server");
          }
          if (getLogger() != null) {
            getLogger().config("...OK");
          }
          return registrationData;
        } catch (Exception e) {
          if (getLogger() != null) {
            getLogger().config("...Failed");
            getLogger().warning(String.format("Could not register with management service (URL: %s): %s", msu.toExternalForm(), e.getMessage()));
          }
          return null;
        }
      } else {
        // Thrown outside the inner try, so a mismatch reaches the caller as an exception instead
        // of a null result.
        throw new Exception("Management Service URL or token do not match.");
      }
    }
    return null;
  }
}
