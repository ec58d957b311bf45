/*
 * Bean describing the host that is serialized to XML and to JSON. The constructor captures the CPU
 * core count and an optional Docker label, and takes a reference to the environment. It also
 * copies the system properties as strings. The memory figures stay zero until refreshRuntime is
 * called, and each call overwrites all three from the current JVM Runtime.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.webservice.util.HardwareInfo;

import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The {@link ServerInfo} class holds data about the server.
 */
@XmlRootElement( name = ServerInfo.ELEMENT_NAME )
@XmlType( name = ServerInfo.CLASS_NAME )
@XmlAccessorType( XmlAccessType.PROPERTY )
@JsonInclude( JsonInclude.Include.NON_EMPTY )
@JsonIgnoreProperties( ignoreUnknown=true )
@JsonPropertyOrder( alphabetic=true )
public class ServerInfo {

    /**
     * These names feed the class annotations and are package-private, unlike the public constants
     * of the other beans.
     */
    static final String ELEMENT_NAME = "serverInfo";
    static final String CLASS_NAME = "ServerInfo";

    private int numberOfCpuCores;

    private long maxMemory;
    private long usedMemory;
    private long availableMemory;
    private Map<String,String> environmentVariables;
    private Map<String,String> systemProperties;

    private String dockerLabel;

    public ServerInfo() {
        setNumberOfCpuCores( HardwareInfo.getCpuCoreCount() );
        Properties props = new Properties();
        // The label is read from a fixed properties file. Any failure, such as a missing file, is
        // ignored and leaves dockerLabel null. If the file has no "label" key, the label is also
        // null.
        try( FileInputStream in = new FileInputStream( "/ro/internal/docker.properties" ) ) {
            props.load( in );
            setDockerLabel( props.getProperty( "label" ) );
        } catch( Exception e ) {
            // ignore
        }

        // This stores the map returned by System.getenv directly instead of copying it. That map
        // cannot be modified.
        environmentVariables = System.getenv();
        // This is a one-time String-to-String copy sized to the current property count, so
        // properties set later are not reflected.
        systemProperties = new HashMap<String,String>( System.getProperties().size() );
        for(Map.Entry<Object,Object> entry : System.getProperties().entrySet()){
            systemProperties.put( entry.getKey().toString(),
                                  entry.getValue().toString() );
        }
    }

    /**
     * Only this method is synchronized, so the three figures are written together under the lock;
     * the plain getters and setters read and write without it.
     */
    public synchronized void refreshRuntime() {
        final Runtime rt = Runtime.getRuntime();
        maxMemory = rt.maxMemory();
        // Used memory is heap allocated minus heap free; available memory also counts heap not yet
        // allocated. Example: max 1024 MB, total 512, free 128 gives used 384 and available 640.
        usedMemory = rt.totalMemory() - rt.freeMemory();
        availableMemory = maxMemory - usedMemory;
    }

    public int getNumberOfCpuCores() {
        return numberOfCpuCores;
    }

    public void setNumberOfCpuCores( int inNumberOfCpuCores ) {
        numberOfCpuCores = inNumberOfCpuCores;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    public void setMaxMemory( long inMaxMemory ) {
        maxMemory = inMaxMemory;
    }

    public long getUsedMemory() {
        return usedMemory;
    }

    public void setUsedMemory( long inUsedMemory ) {
        usedMemory = inUsedMemory;
    }

    public long getAvailableMemory() {
        return availableMemory;
    }

    public void setAvailableMemory( long inAvailableMemory ) {
        availableMemory = inAvailableMemory;
    }

    public String getDockerLabel() {
        return dockerLabel;
    }

    public void setDockerLabel( String dockerLabel ) {
        this.dockerLabel = dockerLabel;
    }

    public Map<String, String> getEnvironmentVariables() {
        return environmentVariables;
    }

    public void setEnvironmentVariables( final Map<String, String> environmentVariables ) {
        this.environmentVariables = environmentVariables;
    }

    public Map<String, String> getSystemProperties() {
        return systemProperties;
    }

    public void setSystemProperties( final Map<String, String> systemProperties ) {
        this.systemProperties = systemProperties;
    }
}
