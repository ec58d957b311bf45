/*
 * Bundles conversion state for one service into a single XML or JSON document: two TaskInfo lists
 * for running and queued conversions, and plain counters for finished and failed ones. It only
 * stores what callers set; nothing is computed or checked, so the counters and the lists are not
 * tied to each other in any way.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Container for information about running, queued, finished and failed conversions.
 * 
 * 
 */
@XmlRootElement(name = TaskInfoWrapper.ELEMENT_NAME)
@XmlType(name = TaskInfoWrapper.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TaskInfoWrapper {

    /**
     * Used by the class-level XmlRootElement and XmlType annotations, so changing them changes the
     * XML element and type names clients see.
     */
    public static final String ELEMENT_NAME = "conversionInfoContainer";
    public static final String CLASS_NAME = "ConversionInfoContainer";

    private TaskInfo runningConversions;
    private TaskInfo queuedConversions;
    /**
     * Finished and failed are counts only, held as long, while running and queued carry
     * per-conversion detail.
     */
    private long finishedConversions;
    private long failedConversions;
    private String serviceId;
    
    public TaskInfoWrapper() {
        super();
    }

    /**
     * Delegates to the no-argument constructor, which JAXB needs to create instances, then sets
     * serviceId through its setter.
     */
    public TaskInfoWrapper(String serviceId) {
        this();
        setServiceId(serviceId);
    }

    public TaskInfo getRunningConversions() {
        return runningConversions;
    }

    public void setRunningConversions(TaskInfo runningConversions) {
        this.runningConversions = runningConversions;
    }

    public TaskInfo getQueuedConversions() {
        return queuedConversions;
    }

    public void setQueuedConversions(TaskInfo queuedConversions) {
        this.queuedConversions = queuedConversions;
    }

    public long getFinishedConversions() {
        return finishedConversions;
    }

    public void setFinishedConversions(long finishedConversions) {
        this.finishedConversions = finishedConversions;
    }

    public long getFailedConversions() {
        return failedConversions;
    }

    public void setFailedConversions(long failedConversions) {
        this.failedConversions = failedConversions;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
    
}
