/*
 * Holds one validation profile's name and the violations found for it.
 */
package com.dallator.pdfreactor.validation;

public class FlavourResult {

	private final Violation[] violations;
	private final String profileName;

	public FlavourResult(String profileName, Violation[] violations) {
		this.profileName = profileName;
		this.violations = violations;
	}

	public Violation[] getViolations() {
		return violations;
	}

	public String getProfileName() {
		return profileName;
	}

	/**
	 * Only a null array means compliant, so an empty array counts as non-compliant.
	 */
	public boolean isCompliant() {
		return violations == null;
	}
}
