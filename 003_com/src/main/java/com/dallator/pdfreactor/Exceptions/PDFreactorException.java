package com.dallator.pdfreactor.Exceptions;

import com.dallator.pdfreactor.Result;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.util.TextUtils;

/**
 * A common superclass of the Exceptions thrown by PDFreactor.
 */
public class PDFreactorException extends DallaTorException {

    private static final long serialVersionUID = 1323724744621262558L;

    /**
     * Read once when the class loads, and only "true" in any case enables traces. Changing the
     * property afterwards has no effect.
     */
    private static final boolean PDFREACTOR_EXCEPTION_HAS_STACK_TRACE = "true".equalsIgnoreCase(System.getProperty("com.dallator.pdfreactor.pdfreactorExceptionHasStackTrace"));

    private Result result = null;

    private String conversionName = null;


    public PDFreactorException(final String message, final Throwable cause) {
        super(message, cause);
    }


    public PDFreactorException(final String message) {
        super(message);
    }


    public PDFreactorException(final Throwable cause) {
        super(cause);
    }


    /**
     * Fills in the stack trace only if the system property
     * "com.dallator.pdfreactor.pdfreactorExceptionHasStackTrace" is "true".
     */
    @Override
    public synchronized Throwable fillInStackTrace() {
        // Without the property the trace stays empty, which saves the cost of capturing it.
        if (PDFREACTOR_EXCEPTION_HAS_STACK_TRACE) {
            return super.fillInStackTrace();
        } else {
            return this;
        }
    }


    public void setResult(final Result result) {
        this.result = result;
    }


    @Override
    public final String getMessage() {
        // Final, so every subclass gets the suffix. For example "Timed out" with name "job1"
        // becomes "Timed out [Conversion: job1]".
        return super.getMessage() + (conversionName != null ? " [Conversion: " + conversionName + "]" : "");
    }


    public PDFreactorException withConversionName(final String conversionName) {
        // A null or empty name is ignored, and any earlier name is kept.
        if (TextUtils.isNotEmpty((CharSequence) conversionName)) {
            this.conversionName = conversionName;
        }
        return this;
    }


    public Result getResult() {
        return result;
    }


    /**
     * A plain PDFreactorException (thrown as such by the web service) has no type of its own; the
     * subclasses report theirs.
     */
    public ExceptionType getType() {
        return null;
    }
}
