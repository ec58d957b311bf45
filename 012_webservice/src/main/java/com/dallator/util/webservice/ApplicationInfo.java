/*
 * Holds a snapshot of one application's identity, version, plugins, configuration parameters and
 * runtime status, which JAXB writes as XML through its getters and Jackson writes as JSON with
 * empty values left out, properties in alphabetical order and unknown input properties ignored.
 * The fixed parts are filled once through the setters. refreshRuntime is then called on every
 * request. It stamps the current time, copies the manager's state and builds the server
 * environment snapshot the first time it runs.
 */
package com.dallator.util.webservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.webservice.client.Version;
import com.dallator.util.webservice.parameters.ServerParameterInfo;
import com.dallator.util.webservice.plugins.PluginInfo;
import com.dallator.util.webservice.server.ServerInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = ApplicationInfo.ELEMENT_NAME)
@XmlType(name = ApplicationInfo.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ApplicationInfo {

  public static final String ELEMENT_NAME = "applicationInfo";
  public static final String CLASS_NAME = "ApplicationInfo";

  /**
   * Written in place of the value of any environment variable or system property whose name the
   * parameter manager reports as secure.
   */
  private static final String SECURED_PARAMETER_VALUE = "******";

  private String name;
  private String id;
  private String state;
  private Version version;
  /**
   * Milliseconds since the epoch, taken from the clock on each refreshRuntime call.
   */
  private long date;
  private ServerInfo serverInfo;
  private PluginInfo[] plugins;
  private ServerParameterInfo[] parameters;
  /**
   * A Boolean rather than a boolean so it can stay null; with NON_EMPTY inclusion a null is left
   * out of the JSON entirely.
   */
  private Boolean supportsRestart;

  public ApplicationInfo() {
  }

  /**
   * Synchronized on this instance, so concurrent callers sharing one ApplicationInfo refresh it
   * one at a time. The date and state change on every call, but the environment and system
   * property maps are captured only once.
   */
  public synchronized void refreshRuntime(ApplicationManager applicationManager) {
    setDate(new Date().getTime());
    synchronized (applicationManager) {
      if (applicationManager.getState() != null) {
        setState(applicationManager.getState().name());
      } else {
        // A manager with no state is reported as UNKNOWN instead of leaving the previous value in
        // place.
        setState(State.UNKNOWN.name());
      }
    }
    // Double-checked creation under the ServerInfo class lock, so the maps are built at most once
    // even if several ApplicationInfo instances refresh at the same time.
    if (serverInfo == null) {
      synchronized (ServerInfo.class) {
        if (serverInfo == null) {
          serverInfo = new ServerInfo();
          // Sized to the current number of environment variables to avoid rehashing while copying.
          Map<String, String> environmentVariables = new HashMap<String, String>(System.getenv().size());
          for (Map.Entry<String, String> e : System.getenv().entrySet()) {
            // Each key is checked by name, so if isSecure("DB_PASSWORD") is true the copy holds
            // DB_PASSWORD=****** instead of the real value.
            if (applicationManager.getParameterManager().isSecure(e.getKey())) {
              environmentVariables.put(e.getKey(), SECURED_PARAMETER_VALUE);
            } else {
              environmentVariables.put(e.getKey(), e.getValue());
            }
          }
          serverInfo.setEnvironmentVariables(environmentVariables);
          Map<String, String> systemProperties = new HashMap<String, String>(System.getProperties().size());
          // Properties keys and values are Objects, so both are turned into strings for the String
          // map.
          for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            if (applicationManager.getParameterManager().isSecure(e.getKey().toString())) {
              systemProperties.put(e.getKey().toString(), SECURED_PARAMETER_VALUE);
            } else {
              systemProperties.put(e.getKey().toString(), e.getValue().toString());
            }
          }
          serverInfo.setSystemProperties(systemProperties);
        }
      }
    }
    // Runs on every call, including when serverInfo was supplied earlier through setServerInfo.
    serverInfo.refreshRuntime();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * Serialized under the element name "server" instead of the property name.
   */
  @XmlElement(name = "server")
  public ServerInfo getServerInfo() {
    return serverInfo;
  }

  public void setServerInfo(ServerInfo serverInfo) {
    this.serverInfo = serverInfo;
  }

  /**
   * Written as a "plugins" wrapper element with one "plugin" child per array entry.
   */
  @XmlElementWrapper(name = "plugins")
  @XmlElement(name = "plugin")
  public PluginInfo[] getPlugins() {
    return plugins;
  }

  public void setPlugins(PluginInfo[] plugins) {
    this.plugins = plugins;
  }

  public String getState() {
    return state;
  }

  public void setState(String state) {
    this.state = state;
  }

  /**
   * Written as a "parameters" wrapper element with one "parameter" child per entry.
   */
  @XmlElementWrapper(name = "parameters")
  @XmlElement(name = "parameter")
  public ServerParameterInfo[] getParameters() {
    return parameters;
  }

  public void setParameters(ServerParameterInfo[] parameters) {
    this.parameters = parameters;
  }

  public Version getVersion() {
    return version;
  }

  public void setVersion(Version version) {
    this.version = version;
  }

  public long getDate() {
    return date;
  }

  public void setDate(long date) {
    this.date = date;
  }

  public Boolean getSupportsRestart() {
    return supportsRestart;
  }

  public void setSupportsRestart(Boolean supportsRestart) {
    this.supportsRestart = supportsRestart;
  }

}
