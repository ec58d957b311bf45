/*
 * Response body that writes a conversion bundle through the conversion manager when the container
 * streams the output.
 */
package com.dallator.pdfreactor.webservice.rest.output;

import com.dallator.pdfreactor.webservice.ConversionManager;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceBundle;

import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.WebApplicationException;

/**
 * Streams a conversion bundle.
 */
public class BundleStreamOutput extends ConversionOutput {

    private WebserviceBundle bundle;

    public BundleStreamOutput(ConversionManager conversionManager, WebserviceBundle bundle) {
        super(conversionManager);
        this.bundle = bundle;
    }

    @Override
    public void write(final OutputStream output) throws IOException, WebApplicationException {
        // Nothing is produced at construction; the bundle is only written once write is called
        // with the response stream.
        conversionManager.writeBundle(bundle, output);
    }

}
