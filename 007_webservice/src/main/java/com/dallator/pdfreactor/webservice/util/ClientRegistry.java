/*
 * Checks a client's declared version against the rules stored for its client kind and throws an
 * InvalidClientFault on the first rule that fails. The constructor registers the defaults, which
 * require version 4 or higher for DOTNET. Requirements are kept per client in insertion order.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidClientFault;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ClientRegistry {

	private final Map<WebserviceToolkit.Client, List<VersionRequirement>> requirements = new HashMap<WebserviceToolkit.Client, List<VersionRequirement>>();

	public ClientRegistry() {
		registerDefaults();
	}

	private void registerDefaults() {
		addRequirement(WebserviceToolkit.Client.DOTNET, new MinimumVersionRequirement(4));
	}

	private void addRequirement(WebserviceToolkit.Client client, VersionRequirement requirement) {
		if (!requirements.containsKey(client)) {
			requirements.put(client, new LinkedList<VersionRequirement>());
		}
		requirements.get(client).add(requirement);
	}

	public void checkVersion(String client, int version) throws InvalidClientFault {
		WebserviceToolkit.Client knownClient = null;
		try {
			// valueOf throws for a name that matches no constant and for null. Both cases are
			// caught below and return without any check.
			knownClient = WebserviceToolkit.Client.valueOf(client);
		} catch (Exception e) {
			return;
		}
		if (knownClient != null && requirements.containsKey(knownClient)) {
			for (VersionRequirement requirement : requirements.get(knownClient)) {
				if (!requirement.isSatisfiedBy(version)) {
					// Example: DOTNET with version 3 fails 3 >= 4, so the fault carries the
					// mismatch message naming 4 as the minimum and 3 as the version in use.
					throw FaultFactory.newInvalidClientFault(requirement.describeMismatch(knownClient, version));
				}
			}
		}
	}

	public interface VersionRequirement {

		boolean isSatisfiedBy(int version);

		String describeMismatch(WebserviceToolkit.Client client, int version);
	}

	/**
	 * A non-static inner class, so each instance is bound to the ClientRegistry that creates it.
	 */
	public class MinimumVersionRequirement implements VersionRequirement {

		private static final String MISMATCH_MESSAGE = "Version mismatch: The required version for the PDFreactor %s client is %s or above. You are using version %s. Please update your client.";

		private final int minimumVersion;

		public MinimumVersionRequirement(int minimumVersion) {
			this.minimumVersion = minimumVersion;
		}

		@Override
		public boolean isSatisfiedBy(int version) {
			return version >= minimumVersion;
		}

		@Override
		public String describeMismatch(WebserviceToolkit.Client client, int version) {
			return String.format(MISMATCH_MESSAGE, client.getDescription(), minimumVersion, version);
		}
	}
}
