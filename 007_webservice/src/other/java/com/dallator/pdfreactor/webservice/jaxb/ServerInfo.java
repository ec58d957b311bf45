/*
 * Captures facts about the running JVM and host for output as XML or JSON. The constructor records
 * static facts once: processor count, an optional label from a properties file, environment
 * variables and a string copy of system properties. Memory figures stay zero until refreshRuntime
 * is called, and each call replaces all three from the current Runtime.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.webservice.util.ProcessorCounter;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Information about the hardware and operating system of the running PDFreactor server.
 * 
 * 
 */
@XmlRootElement(name = ServerInfo.ELEMENT_NAME)
@XmlType(name = ServerInfo.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class ServerInfo {

    static final String ELEMENT_NAME = "serverInfo";
    static final String CLASS_NAME = "ServerInfo";

    private int numberOfCpuCores;
    private long maxMemory;
    private long usedMemory;
    private long availableMemory;
    private Map<String, String> environmentVariables;
    private Map<String, String> systemProperties;
    private String dockerLabel;

    public ServerInfo() {
        super();
        setNumberOfCpuCores(ProcessorCounter.getProcessorCount());
        Properties properties = new Properties();
        try {
            // Any failure, such as a missing file, is swallowed and leaves dockerLabel null; a
            // file without a label key also gives null.
            properties.load(new FileInputStream("/ro/internal/docker.properties"));
            setDockerLabel(properties.getProperty("label"));
        } catch (Exception ex) {
            //ignore
        }
        // System.getenv returns an unmodifiable map, which is stored as is.
        setEnvironmentVariables(System.getenv());
        // Sized to the current property count; toString converts each key and value, which cannot
        // be null because Properties is a Hashtable.
        Map<String, String> sysProps = new HashMap<String, String>(System.getProperties().size());
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            sysProps.put(entry.getKey().toString(), entry.getValue().toString());
        }
        setSystemProperties(sysProps);
    }
    
    /**
     * Synchronized so concurrent refreshes do not interleave the three writes. Example: max 4096
     * MB, total 1024 MB and free 256 MB give used 768 MB and available 3328 MB. If the JVM has no
     * memory limit, maxMemory is Long.MAX_VALUE and available is nearly that.
     */
    public synchronized void refreshRuntime() {
        Runtime runtime = Runtime.getRuntime();
        setMaxMemory(runtime.maxMemory());
        setUsedMemory(runtime.totalMemory() -  runtime.freeMemory());
        setAvailableMemory(getMaxMemory() - getUsedMemory());
    }

    public int getNumberOfCpuCores() {
        return numberOfCpuCores;
    }

    public void setNumberOfCpuCores(int numberOfCpuCores) {
        this.numberOfCpuCores = numberOfCpuCores;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory(long maxMemory) {
        this.maxMemory = maxMemory;
    }

    public long getUsedMemory() {
        return usedMemory;
    }

    public void setUsedMemory(long usedMemory) {
        this.usedMemory = usedMemory;
    }

    public long getAvailableMemory() {
        return availableMemory;
    }

    public void setAvailableMemory(long availableMemory) {
        this.availableMemory = availableMemory;
    }

    public String getDockerLabel() {
        return dockerLabel;
    }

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
