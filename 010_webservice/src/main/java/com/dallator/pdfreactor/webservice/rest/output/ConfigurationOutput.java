/*
 * A streaming response body that runs the conversion for one configuration only when the runtime
 * calls write, sending the output straight to the response stream.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

/**
 * Sends the streaming result of a document conversion.
 *
 */
public class ConfigurationOutput extends ConversionOutput {
    private final WebserviceData.WebserviceConfiguration configuration;

    public ConfigurationOutput(ConversionManager conversionManager, WebserviceData.WebserviceConfiguration configuration) {
        super(conversionManager);
        this.configuration = configuration;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        // The conversion runs here while the body is written, after okWithBody has already built
        // the 200 response around this object.
        conversionManager.convertToStream(configuration, outputStream);
    }
}
