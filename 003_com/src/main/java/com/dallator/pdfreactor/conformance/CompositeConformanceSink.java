/*
 * Passes every ConformanceSink call on to one ConformanceValidator per given PDFAFlavour, so a
 * single document is checked against several profiles in one pass. The validators keep their
 * constructor order in every loop.
 */
package com.dallator.pdfreactor.conformance;

import com.dallator.util.Log;

import java.io.IOException;
import java.io.OutputStream;

import org.verapdf.pdfa.flavours.PDFAFlavour;

public class CompositeConformanceSink implements ConformanceSink {

    private final ConformanceValidator[] sinks;

    CompositeConformanceSink(PDFAFlavour... flavours) {
        sinks = new ConformanceValidator[flavours.length];
        for (int i = 0; i < flavours.length; ++i) {
            sinks[i] = new ConformanceValidator(flavours[i]);
        }
    }

    @Override
    public void close() throws IOException {
        for (ConformanceValidator sink : sinks) {
            sink.close();
        }
    }

    @Override
    public OutputStream connect(OutputStream output) throws IOException {
        // Each validator's connect receives the stream returned by the previous validator, and the
        // last one's result is handed back to the caller.
        OutputStream resultingOutput = output;
        for (ConformanceValidator sink : sinks) {
            resultingOutput = sink.connect(resultingOutput);
        }
        return resultingOutput;
    }

    @Override
    public void process(byte[] pdf) {
        for (ConformanceValidator sink : sinks) {
            sink.process(pdf);
        }
    }

    @Override
    public void report(Log log) {
        for (ConformanceValidator sink : sinks) {
            sink.report(log);
        }
    }

    @Override
    public boolean isCompliant() {
        // Stops at the first non-compliant validator and returns true when there are no
        // validators. A ConformanceValidator only becomes compliant inside report, so report has
        // to run before this is meaningful.
        for (ConformanceValidator sink : sinks) {
            if (!sink.isCompliant()) {
                return false;
            }
        }
        return true;
    }

}
