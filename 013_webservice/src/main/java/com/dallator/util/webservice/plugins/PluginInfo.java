package com.dallator.util.webservice.plugins;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Transfer view of one registered plugin interface: the plugin's id, vendor and version, the
 * interface it serves, whether it is a provider or a listener, and whether it is in use.
 */
@XmlRootElement(name = PluginInfo.ELEMENT_NAME)
@XmlType(name = PluginInfo.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class PluginInfo {

	public static final String CLASS_NAME = "Plugin";
	public static final String ELEMENT_NAME = "plugin";

	private String type;
	private String id;
	private String vendor;
	private String version;
	private String pluginInterface;
	private boolean used;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPluginInterface() {
		return pluginInterface;
	}

	public void setPluginInterface(String pluginInterface) {
		this.pluginInterface = pluginInterface;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}
}
