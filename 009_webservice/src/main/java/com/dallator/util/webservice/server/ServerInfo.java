package com.dallator.util.webservice.server;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.util.webservice.utils.EnvironmentToolkit;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = ServerInfo.ELEMENT_NAME)
@XmlType(name = ServerInfo.CLASS_NAME)
@XmlAccessorType(value = XmlAccessType.PROPERTY)
/**
 * These annotations configure serialization for results in output formats other than XML
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ServerInfo {

  /**
   * The name of this XML element.
   */
  static final String ELEMENT_NAME = "serverInfo";

  /**
   * The name of the class of this element.
   */
  static final String CLASS_NAME = "ServerInfo";

  private int numberOfCpuCores;

  private long maxMemory;

  private long usedMemory;

  private long availableMemory;

  private Map<String, String> environmentVariables;

  private Map<String, String> systemProperties;

  private String dockerLabel;

  public ServerInfo() {

    // The core count is fixed when the object is built. The memory fields stay 0 until
    // refreshRuntime is called.
    this.setNumberOfCpuCores(EnvironmentToolkit.getNumberOfAvailableCpuCores());
    Properties properties = new Properties();
    try {
      // The stream is never closed. A missing or unreadable file just leaves dockerLabel null.
      properties.load(new FileInputStream("/ro/internal/docker.properties"));
      this.setDockerLabel(properties.getProperty("label"));
    } catch (Exception ignored) {
    }
    // Keeps the live unmodifiable map from System.getenv, so trying to change it through the
    // getter throws.
    this.environmentVariables = System.getenv();
    // Copied into a new String map, so later changes to the system properties are not seen here.
    this.systemProperties = new HashMap<>(System.getProperties().size());
    for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
      // toString is called on both key and value, so a property with a null value would throw
      // here.
      this.systemProperties.put(entry.getKey().toString(), entry.getValue().toString());
    }
  }

  /**
   * Update the runtime-determined memory information.
   */
  public synchronized void refreshRuntime() {
    Runtime runtime = Runtime.getRuntime();
    maxMemory = runtime.maxMemory();
    // Used memory means heap currently taken: allocated heap minus its free part. For example, 512
    // MB allocated with 200 MB free gives 312 MB.
    usedMemory = runtime.totalMemory() - runtime.freeMemory();
    // Measured against maxMemory, not totalMemory, so memory the heap can still grow into counts
    // as available.
    availableMemory = maxMemory - usedMemory;
  }

  /**
   * Return the number of CPU cores accessible by the JVM.
   */
  public int getNumberOfCpuCores() {
    return numberOfCpuCores;
  }

  /**
   * Set an arbitrary number of CPU cores for this ServerInfo instance. Note
   * that this does not change the actual number of CPU cores accessible
   * by the JVM, but only this ServerInfo instance's return value.
   */
  public void setNumberOfCpuCores(int numberOfCpuCores) {
    this.numberOfCpuCores = numberOfCpuCores;
  }

  /**
   * Return the JVM's maximum amount of memory that it will
   * try to use in bytes.
   */
  public long getMaxMemory() {
    return maxMemory;
  }

  /**
   * Set an arbitrary max memory for this ServerInfo instance. Note
   * that this does not change the actual memory available to
   * the JVM, but only this ServerInfo instance's return value.
   */
  public void setMaxMemory(long maxMemory) {
    this.maxMemory = maxMemory;
  }

  /**
   * Return the amount of memory currently used by the JVM in bytes.
   */
  public long getUsedMemory() {
    return usedMemory;
  }

  /**
   * Set an arbitrary used amount of memory for this ServerInfo
   * instance in bytes. Note that this does not change the actual
   * memory used by the JVM, but only this
   * ServerInfo instance's return value.
   */
  public void setUsedMemory(long usedMemory) {
    this.usedMemory = usedMemory;
  }

  /**
   * Return the maximum memory minus the used memory of the JVM in bytes.
   */
  public long getAvailableMemory() {
    return availableMemory;
  }

  /**
   * Set an arbitrary available amount of memory for this ServerInfo
   * instance in bytes. Note that this does not change the actual
   * memory available to the JVM, but only this
   * ServerInfo instance's return value.
   */
  public void setAvailableMemory(long availableMemory) {
    this.availableMemory = availableMemory;
  }

  /**
   * Return the label read from the Docker properties file, if present.
   */
  public String getDockerLabel() {
    return dockerLabel;
  }

  /**
   * Set an arbitrary Docker label for this ServerInfo instance.
   */
  public void setDockerLabel(String dockerLabel) {
    this.dockerLabel = dockerLabel;
  }

  public Map<String, String> getEnvironmentVariables() {
    return environmentVariables;
  }

  public void setEnvironmentVariables(Map<String, String> environmentVariables) {
    this.environmentVariables = environmentVariables;
  }

  public Map<String, String> getSystemProperties() {
    return systemProperties;
  }

  public void setSystemProperties(Map<String, String> systemProperties) {
    this.systemProperties = systemProperties;
  }
}
