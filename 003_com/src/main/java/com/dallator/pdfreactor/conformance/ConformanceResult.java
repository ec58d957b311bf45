package com.dallator.pdfreactor.conformance;

/**
 * The <code>ConformanceResult</code> value object encompasses the result
 * of a PDF conformance validation run.
 *
 */
public class ConformanceResult {

    private final Violation[] violations;
    private final String profileName;

    /**
     * A null violations array marks the document as compliant. An empty array does not.
     */
    public ConformanceResult(String profileName, Violation[] violations) {
        this.profileName = profileName;
        this.violations = violations;
    }

    /**
     * List of violations that have been found during the conformance validation.
     *
     * @return List of violations
     */
    public Violation[] getViolations() {
        return violations;
    }

    /**
     * Name of the validated conformance profile
     *
     * @return Name of the validated conformance profile
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * Indicates if the document has passed the conformance validation.
     *
     * @return <code>true</code> indicates that the conformance validation has been passed, <code>false</code>
     * means it has failed
     */
    public boolean isCompliant() {
        // Only null counts as compliant, so a passed validation must pass null rather than an
        // empty array.
        return violations == null;
    }
}
