/*
 * Snapshot of the application sent to clients, as XML through JAXB properties or as JSON through
 * Jackson. It holds the name, id, version, plugins, parameters and restart support, plus runtime
 * data. ApplicationManager.getInfo fills the static parts once and calls refreshRuntime on every
 * request, which updates the timestamp, the state name and the server info. Jackson leaves out
 * empty values and writes properties in alphabetical order.
 */
package com.dallator.util.webservice;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.util.webservice.parameters.ServerParameterInfo;
import com.dallator.util.webservice.plugins.PluginInfo;
import com.dallator.util.webservice.server.ServerInfo;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Property access means JAXB reads and writes through the getters, so the element names come from
 * the annotations on those getters.
 */
@XmlRootElement(name = ApplicationInfo.ELEMENT_NAME)
@XmlType(name = ApplicationInfo.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ApplicationInfo {

    public final static String CLASS_NAME = "ApplicationInfo";

    public final static String ELEMENT_NAME = "applicationInfo";

    private String name;

    private String id;

    /**
     * Name of the manager's State constant, or UNKNOWN's name when the manager reports no state.
     */
    private String state;

    private Version version;

    /**
     * Epoch milliseconds of the last refreshRuntime call; 0 until that first call.
     */
    private long date;

    private ServerInfo serverInfo;

    private PluginInfo[] plugins;

    private ServerParameterInfo[] parameters;

    /**
     * Boxed, so it stays null when restart is unsupported and the NON_EMPTY rule drops it from the
     * JSON.
     */
    private Boolean supportsRestart;

    @XmlElement(name = "server")
    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    public void setServerInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Locks this info, then the manager, the same lock that the manager's synchronized getState
     * and setState use.
     */
    public synchronized void refreshRuntime(ApplicationManager manager) {
        setDate(new Date().getTime());
        synchronized (manager) {
            // getState is read twice, but both reads run under the manager lock, so setState
            // cannot change the value between them.
            if (manager.getState() != null) {
                this.setState(manager.getState().name());
            } else {
                setState(State.UNKNOWN.name());
            }
        }
        // Double-checked lazy creation under the ServerInfo class lock; the server info is then
        // refreshed on every call.
        if (serverInfo == null) {
            synchronized (ServerInfo.class) {
                if (serverInfo == null) {
                    serverInfo = new ServerInfo();
                }
            }
        }
        serverInfo.refreshRuntime();
    }

    public Boolean getSupportsRestart() {
        return supportsRestart;
    }

    public void setSupportsRestart(Boolean supportsRestart) {
        this.supportsRestart = supportsRestart;
    }

}
