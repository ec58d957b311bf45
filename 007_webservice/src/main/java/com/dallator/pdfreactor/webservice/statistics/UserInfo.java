package com.dallator.pdfreactor.webservice.statistics;

/**
 * The user a conversion request was made for, handed to the authentication plugin.
 */
public class UserInfo {

	private String userId;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
