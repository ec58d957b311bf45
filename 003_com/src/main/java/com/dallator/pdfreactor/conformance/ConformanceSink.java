/*
 * Contract for a PDF conformance check: a sink is obtained from newBuilder, fed through connect or
 * process, then asked to report. isSupported checks a flavour code against the builder's table.
 */
package com.dallator.pdfreactor.conformance;

import com.dallator.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public interface ConformanceSink extends Closeable {

    static boolean isSupported(int flavourCode) {
        return ConformanceValidatorBuilder.isSupported(flavourCode);
    }

    static ConformanceValidatorBuilder newBuilder() {
        return new ConformanceValidatorBuilder();
    }

    OutputStream connect(OutputStream output) throws IOException;

    void process(byte[] pdf);

    void report(Log log);

    boolean isCompliant();

}
