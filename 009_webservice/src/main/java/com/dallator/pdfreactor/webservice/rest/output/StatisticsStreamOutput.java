/*
 * Runs a synchronous conversion while the response body is written, recording into the given
 * statistics record.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;
import com.dallator.pdfreactor.webservice.statistics.StatisticsRecord;
import com.dallator.pdfreactor.webservice.util.NonClosingOutputStream;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

/**
 * Streams a conversion result for the synchronous case.
 */
public class StatisticsStreamOutput extends ConversionOutput {

    private final WebserviceConfiguration configuration;
    
    private final StatisticsRecord statistics;

    public StatisticsStreamOutput(ConversionManager conversionManager, WebserviceConfiguration configuration, StatisticsRecord statistics) {
        super(conversionManager);
        this.configuration = configuration;
        this.statistics = statistics;
    }

    @Override
    public void write(final OutputStream output) throws IOException, WebApplicationException {
        // The conversion itself happens here, not at construction, so its result goes straight
        // into the response stream. That stream is wrapped in a NonClosingOutputStream before
        // being passed on.
        conversionManager.convertToStream(configuration, statistics, new NonClosingOutputStream(output));
    }
    
}
