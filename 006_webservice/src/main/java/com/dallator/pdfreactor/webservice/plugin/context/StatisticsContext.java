/*
 * JAXB root element that carries the id, client info and conversion info of one statistics record,
 * for serialization or for passing to plugins. All three values come from the record when the
 * factory creates the object, and the setters let JAXB or callers fill it field by field.
 */
package com.dallator.pdfreactor.webservice.plugin.context;

import com.dallator.pdfreactor.webservice.statistics.ClientInfo;
import com.dallator.pdfreactor.webservice.statistics.ConversionInfo;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StatisticsContext {
    private String id;
    private ClientInfo clientInfo;
    private ConversionInfo conversionInfo;

    /**
     * Public no-argument constructor, which JAXB needs to create an instance when unmarshalling.
     */
    public StatisticsContext() {}

    /**
     * Copies references from the record, which must not be null.
     */
    StatisticsContext(StatisticsRecord statisticsRecord) {
        this.id = statisticsRecord.getId();
        setClientInfo(statisticsRecord.getClientInfo());
        setConversionInfo(statisticsRecord.getConversionInfo());
    }

    public ClientInfo getClientInfo() {
        return clientInfo; // NOSONAR
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo; // NOSONAR
    }

    public ConversionInfo getConversionInfo() {
        return conversionInfo; // NOSONAR
    }

    public void setConversionInfo(ConversionInfo conversionInfo) {
        this.conversionInfo = conversionInfo; // NOSONAR
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
