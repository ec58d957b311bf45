/*
 * Collects conversion entries into an array for JAXB and Jackson output. Callers add entries one
 * at a time into a lazily created list, then call build, which copies the list into the
 * conversions array and sets amount to its size. Until build runs, the getters still show the
 * previous array and count. The pending list has no accessor, so it is never serialized.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.dallator.pdfreactor.webservice.statistics.ConversionInfo;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of {@link ConversionInfo}s.
 * 
 * 
 */
@XmlRootElement(name = TaskInfo.ELEMENT_NAME)
@XmlType(name = TaskInfo.CLASS_NAME)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public class TaskInfo {

    public static final String ELEMENT_NAME = "conversionInfo";
    public static final String CLASS_NAME = "ConversionInfo";

    private ConversionInfo[] conversions;
    private int amount;
    private String serviceId;
    /**
     * Stays null until the first add; build leaves conversions and amount unchanged while it is
     * null.
     */
    private List<ConversionInfo> pendingConversions = null;

    public TaskInfo() {
        super();
    }

    public TaskInfo(String serviceId) {
        this();
        setServiceId(serviceId);
    }

    public void add(ConversionInfo taskInfo) {
        if (pendingConversions == null) {
            pendingConversions = new LinkedList<>();
        }
        pendingConversions.add(taskInfo);
    }

    /**
     * Example: three adds then build give an array of length 3 and amount 3; one more add and a
     * second build re-copy all four entries. Returns this for chaining.
     */
    public TaskInfo build() {
        if (pendingConversions != null) {
            conversions = pendingConversions.toArray(new ConversionInfo[0]);
            setAmount(pendingConversions.size());
        }
        return this;
    }

    public ConversionInfo[] getConversions() {
        return conversions;
    }

    public void setConversions(ConversionInfo[] conversions) {
        this.conversions = conversions;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

}
