/*
 * Validates a PDF against one veraPDF flavour, either by reading the piped stream in call
 * (inherited from StreamPipingTask) or from a byte array in process. Both paths create a parser,
 * run validate, and close the parser in finally. Parsing, encryption and validation exceptions are
 * stored in failure instead of being thrown. report then logs either each violation with the
 * compliance verdict, or the stored failure, and it is the only place that sets compliant. Because
 * of that, isCompliant stays false until report has run.
 */
package com.dallator.pdfreactor.conformance;

import com.dallator.pdfreactor.util.StreamPipingTask;
import com.dallator.util.Log;
import com.dallator.util.LogLevel;
import com.dallator.util.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.verapdf.core.EncryptedPdfException;
import org.verapdf.core.ModelParsingException;
import org.verapdf.core.ValidationException;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.TestAssertion;
import org.verapdf.pdfa.results.ValidationResult;

public class ConformanceValidator extends StreamPipingTask<ConformanceResult> implements ConformanceSink {

    private static final String PREFIX = "[Conformance Validation] ";
    private final PDFAFlavour flavour;

    /**
     * Set only by process. When it is null, report falls back to getResult() from the base task.
     */
    private ConformanceResult result;
    /**
     * Becomes true only inside report, when the result has no violations, and is never reset.
     */
    private boolean compliant = false;
    /**
     * The exception caught in call or process. report looks at it only when no usable result
     * exists.
     */
    private Exception failure = null;

    ConformanceValidator(PDFAFlavour flavour) {
        this.flavour = flavour;
    }

    @Override
    public void report(Log log) {
        // A result from process takes precedence over the result of the piped task.
        ConformanceResult resultToUse = result != null ? result : getResult();
        // A null flavour or a missing result falls through to the failure branch, and then to the
        // generic warning.
        if (flavour != null && resultToUse != null) {
            List<String> compliantParts = new ArrayList<>();
            List<String> nonCompliantParts = new ArrayList<>();

            if (resultToUse.isCompliant()) {
                compliant = true;
                compliantParts.add(resultToUse.getProfileName());
            } else {
                nonCompliantParts.add(resultToUse.getProfileName());
                // The violations come from a TreeSet, so they are logged by page and then by rule
                // id.
                for (Violation v : resultToUse.getViolations()) {
                    log.error(PREFIX + resultToUse.getProfileName() + " validation error: " + v.toString());
                }
            }
            if (compliantParts.size() > 0) {
                log.info(PREFIX + "Document is compliant with " +
                        String.join(" & ", compliantParts));
            }
            if (nonCompliantParts.size() > 0) {
                log.error(PREFIX + "Document is not compliant with " +
                        String.join(" & ", nonCompliantParts));
            }
        } else if (failure != null) {
            log.warn(PREFIX + "An error occurred during validation which might indicate that " +
                    "the PDF has an illegal tag structure");
            // The trace walks the whole cause chain, joining each description with " | ", and it
            // is built inside a supplier passed to logConditionally at TRACE level.
            log.logConditionally(LogLevel.TRACE, () -> {
                StringBuilder sb = new StringBuilder();
                sb.append(PREFIX);
                sb.append("Error trace: ");
                Throwable cause = failure;
                do {
                    sb.append(TextUtils.describeExceptionWith(cause, false, ": "));
                    cause = cause.getCause();
                    if (cause != null) {
                        sb.append(" | ");
                    }
                } while (cause != null);
                return sb.toString();
            });
            // The full throwable is logged only for a ValidationException that wraps a cause,
            // since that cause is the internal error.
            if (failure instanceof ValidationException && failure.getCause() != null) {
                log.throwable(failure.getCause(), PREFIX + "PDF conformance validation encountered an " +
                        "unexpected internal exception");
            }
        } else {
            log.warn(PREFIX + "Could not validate document");
        }
    }

    @Override
    public boolean isCompliant() {
        return compliant;
    }

    @Override
    public ConformanceResult call() {
        try {
            PDFAParser parser = Foundries.defaultInstance().createParser(getInputStream());
            try {
                return validate(parser);
            } finally {
                closeParser(parser);
            }
        } catch (ModelParsingException | EncryptedPdfException | ValidationException e) {
            // Returning null leaves no result, so report takes the failure branch.
            failure = e;
            return null;
        }
    }

    private ConformanceResult validate(PDFAParser parser) throws ValidationException {
        ValidationResult result = Foundries.defaultInstance()
                .createValidator(flavour, false)
                .validate(parser);
        // The value stays null for a compliant result, and ConformanceResult reads null as
        // compliant. A non-compliant result with no FAILED assertions yields an empty array, which
        // counts as non-compliant.
        Set<Violation> violations = null;
        if (!result.isCompliant()) {
            // Ordering follows Violation.compareTo (page, then rule id). Entries that compare
            // equal are dropped, so two failures of the same rule on the same page collapse into
            // one.
            violations = new TreeSet<>();
            for (TestAssertion a : result.getTestAssertions()) {
                if (a.getStatus() == TestAssertion.Status.FAILED) {
                    Violation violation = new Violation();
                    // Only the clause of the rule id is kept as the rule identifier.
                    violation.setRuleId(a.getRuleId().getClause());
                    violation.setMessage(TextUtils.collapseSpaces(a.getMessage()));
                    violation.setContext(a.getLocation().getContext());
                    violations.add(violation);
                }
            }
        }
        return new ConformanceResult(result.getProfileDetails().getName(),
                violations == null ? null :
                violations.toArray(new Violation[violations.size()]));
    }

    @Override
    public void process(byte[] pdf) {
        try {
            InputStream stream = new ByteArrayInputStream(pdf);
            PDFAParser parser = Foundries.defaultInstance().createParser(stream);
            try {
                result = validate(parser);
            } finally {
                closeParser(parser);
            }
        } catch (ModelParsingException | EncryptedPdfException | ValidationException e) {
            failure = e;
        }
    }

    /**
     * Exceptions from close are swallowed, so a failing close never replaces a result or failure
     * that was already recorded.
     */
    private static void closeParser(PDFAParser parser) {
        try {
            parser.close();
        } catch (Exception e) {
            // Closing does not affect the validation outcome.
        }
    }

    @Override
    protected int getPipeSize() {
        // 1024 * 1024 = 1,048,576.
        return 1024 * 1024;
    }
}
