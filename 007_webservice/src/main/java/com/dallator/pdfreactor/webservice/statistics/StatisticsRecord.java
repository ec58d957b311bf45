package com.dallator.pdfreactor.webservice.statistics;

public class StatisticsRecord {

	private String conversionId;

	private ConversionInfo conversionInfo;

	private ClientInfo clientInfo;
	
	private UserInfo userInfo;

	public StatisticsRecord() {
		super();

		this.clientInfo = new ClientInfo();
		this.conversionInfo = new ConversionInfo();
		this.userInfo = new UserInfo();
	}

	public StatisticsRecord(String conversionId) {
		this();

		this.setConversionId(conversionId);
	}

	public ConversionInfo getConversionInfo() {
		return conversionInfo;
	}

	public void setConversionInfo(ConversionInfo conversionInfo) {
		this.conversionInfo = conversionInfo;
	}

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	public String getConversionId() {
		return conversionId;
	}

	public void setConversionId(String conversionId) {
		this.conversionId = conversionId;
	}

	/**
	 * Gets the value of the userInfo property.
	 * 
	 * @return possible object is {@link UserInfo }
	 * 
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * Sets the value of the userInfo property.
	 * 
	 * @param value allowed object is {@link UserInfo }
	 * 
	 */
	public void setUserInfo(UserInfo value) {
		this.userInfo = value;
	}
}
