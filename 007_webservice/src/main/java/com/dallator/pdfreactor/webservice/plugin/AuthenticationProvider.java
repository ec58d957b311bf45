/*
 * Contract, marked with the Provider annotation, whose single method receives a UserInfo and may
 * throw any exception.
 */
package com.dallator.pdfreactor.webservice.plugin;

import com.dallator.pdfreactor.webservice.statistics.UserInfo;
import com.dallator.util.webservice.plugins.Provider;

@Provider
public interface AuthenticationProvider {
	void authenticate(UserInfo userInfo) throws Exception;
}
