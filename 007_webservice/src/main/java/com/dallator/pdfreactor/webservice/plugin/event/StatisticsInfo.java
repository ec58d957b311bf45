/*
 * JAXB-bindable record of one conversion for statistics providers: its id, client and conversion
 * info, and a lastResort flag.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

import com.dallator.pdfreactor.webservice.statistics.ClientInfo;
import com.dallator.pdfreactor.webservice.statistics.ConversionInfo;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class StatisticsInfo {
	
	private String id;
	private ClientInfo clientInfo;
	private ConversionInfo conversionInfo;
	private boolean lastResort;
	
	/**
	 * A public no-argument constructor lets JAXB instantiate the class when unmarshalling.
	 */
	public StatisticsInfo() {
		
	}
	
	/**
	 * id comes from the record's getConversionId, and unlike ConversionEvent no UserInfo is
	 * copied. A null record throws NullPointerException.
	 */
	StatisticsInfo(StatisticsRecord statisticsRecord, boolean lastResort) {
		this.id = statisticsRecord.getConversionId();
		setClientInfo(statisticsRecord.getClientInfo());
		setConversionInfo(statisticsRecord.getConversionInfo());
		setLastResort(lastResort);
	}
	
	public ClientInfo getClientInfo() {
		return clientInfo;
	}
	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}
	public ConversionInfo getConversionInfo() {
		return conversionInfo;
	}
	public void setConversionInfo(ConversionInfo conversionInfo) {
		this.conversionInfo = conversionInfo;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public boolean isLastResort() {
		return lastResort;
	}
	public void setLastResort(boolean lastResort) {
		this.lastResort = lastResort;
	}
}
