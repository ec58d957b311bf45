/*
 * Rejects client versions below a minimum set per client language. Requirements are lists keyed by
 * language, filled in the constructor with a single rule that DOTNET clients need version 4 or
 * higher. checkVersion runs the list for the given language and throws a fault built from the
 * message of the first unmet rule.
 */
package com.dallator.pdfreactor.webservice.support;

import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.InvalidClientFault;
import com.dallator.pdfreactor.webservice.support.ClientInfo.ClientLanguage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VersionChecker {

    private final Map<ClientLanguage, List<VersionRequirement>> requirementsByPlatform = new HashMap<ClientLanguage, List<VersionRequirement>>();

    public VersionChecker() {
        registerDefaultRequirements();
    }

    private void registerDefaultRequirements() {
        addRequirement(ClientLanguage.DOTNET, new MinimumVersionRequirement(4));
    }

    /**
     * Creates the list the first time a language is used, so several requirements can stack for
     * one language.
     */
    private void addRequirement(ClientLanguage platform, VersionRequirement requirement) {
        if (!requirementsByPlatform.containsKey(platform)) {
            requirementsByPlatform.put(platform, new LinkedList<VersionRequirement>());
        }
        requirementsByPlatform.get(platform).add(requirement);
    }

    public void checkVersion(String platform, int version) throws InvalidClientFault {
        ClientLanguage clientLanguage = null;
        try {
            // A null or unrecognized platform name makes valueOf throw; the error is dropped and
            // the version goes unchecked.
            clientLanguage = ClientLanguage.valueOf(platform);
        } catch (Exception ex) {
            // ignore
        }
        // Languages with no registered requirements also pass.
        if (clientLanguage != null && requirementsByPlatform.containsKey(clientLanguage)) {
            for (VersionRequirement versionRequirement : requirementsByPlatform.get(clientLanguage)) {
                if (!versionRequirement.isSatisfiedBy(version)) {
                    throw FaultFactory.create(versionRequirement.describeMismatch(clientLanguage, version));
                }
            }
        }
    }

    public interface VersionRequirement {

        boolean isSatisfiedBy(int version);

        String describeMismatch(ClientLanguage platform, int version);
    }

    /**
     * This is an inner class, so instances need an enclosing VersionChecker, as in
     * registerDefaultRequirements.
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
        public String describeMismatch(ClientLanguage platform, int version) {
            // Example: DOTNET at version 3 fails 3 >= 4, and the message names minimum 4 and
            // version 3.
            return String.format(MISMATCH_MESSAGE, platform.getDisplayName(), minimumVersion, version);
        }
    }
}
