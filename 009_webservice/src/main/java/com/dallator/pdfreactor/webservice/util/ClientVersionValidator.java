package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidClientFault;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Checks if a request is compatible with the service, based on client info that are transmitted in a request.
 * 
 *
 */
public class ClientVersionValidator {
	
	/**
	 * Rules per client type; a client with no entry is never rejected.
	 */
	private final Map<WebserviceToolkit.Client, List<VersionRule>> clientRules = new HashMap<WebserviceToolkit.Client, List<VersionRule>>();
	
	public ClientVersionValidator() {
		registerDefaults();
	}
	
	private void registerDefaults() {
		// .NET clients below version 4 are rejected.
		addRule(WebserviceToolkit.Client.DOTNET, new MinimumVersionRule(4));
	}
	
	private void addRule(WebserviceToolkit.Client client, VersionRule rule) {
		if (!clientRules.containsKey(client)) 
			clientRules.put(client, new LinkedList<VersionRule>());
		clientRules.get(client).add(rule);
	}
	
	/**
	 * Throws a exception if the client info are not supported by the service.
	 * 
	 * @param clientString
	 *           the name of the client type
	 * @param clientVersion
	 *           the version of the client
	 * @throws InvalidClientFault
	 *           if the client is not compatible with the service.
	 */
	public void validateClient(String clientString, int clientVersion) throws InvalidClientFault {
		String message = null;

		WebserviceToolkit.Client client;
		try {
			// An unknown or null client name is not validated at all; valueOf throws and the
			// request is accepted.
			client = WebserviceToolkit.Client.valueOf(clientString);
		} catch (Exception e) {
			// ignore, if client string cannot be parsed, no validation
			return;
		}

		if (client != null) {
			if (clientRules.containsKey(client)) {
				// Rules run in the order they were added, and the first one that fails decides the
				// fault message.
				for (VersionRule rule : clientRules.get(client)) {
					if (!rule.isSupported(clientVersion)) {
						throw FaultFactory.newInvalidClientFault(rule.describeMismatch(client, clientVersion));
					}
				}
			}
		}
	}

	public interface VersionRule {

		public boolean isSupported(int version);

		public String describeMismatch(WebserviceToolkit.Client clientType, int version);

	}

	public class MinimumVersionRule implements VersionRule {

		private static final String VERSION_MISMATCH_MESSAGE = "Version mismatch: The required version for the PDFreactor %s client is %s or above. You are using version %s. Please update your client.";

		private final int requiredVersion;

		public MinimumVersionRule(int requiredVersion) {
			this.requiredVersion = requiredVersion;
		}

		@Override
		public boolean isSupported(int version) {
			// The bound is inclusive, so with a minimum of 4, version 4 passes and 3 fails.
			return version >= requiredVersion;
		}

		@Override
		public String describeMismatch(WebserviceToolkit.Client clientType, int version) {
			return String.format(VERSION_MISMATCH_MESSAGE, clientType.getDescription(), requiredVersion, version);
		}

	}

}
