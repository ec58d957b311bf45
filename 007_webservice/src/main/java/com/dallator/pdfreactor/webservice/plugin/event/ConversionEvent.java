/*
 * Mutable bean that describes one conversion for the conversion listeners: its id, plus the
 * client, conversion and user info taken from a StatisticsRecord.
 */
package com.dallator.pdfreactor.webservice.plugin.event;

import com.dallator.pdfreactor.webservice.statistics.ClientInfo;
import com.dallator.pdfreactor.webservice.statistics.ConversionInfo;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.statistics.UserInfo;

public class ConversionEvent {
	private String id;
	private ClientInfo clientInfo;
	private ConversionInfo conversionInfo;
	private UserInfo userInfo;
	
	/**
	 * Leaves every field null until the setters fill it.
	 */
	public ConversionEvent() {
	
	}
	
	/**
	 * Reads the three info objects from the record once, so later setter calls change only this
	 * event. A null record throws NullPointerException.
	 */
	public ConversionEvent(StatisticsRecord statisticsRecord, String id) {
		setClientInfo(statisticsRecord.getClientInfo());
		setConversionInfo(statisticsRecord.getConversionInfo());
		setUserInfo(statisticsRecord.getUserInfo());
		setId(id);
	}
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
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
	public UserInfo getUserInfo() {
		return userInfo;
	}
	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
