/*
 * Turns an application/zip request body into a WebserviceConfiguration by unpacking it as an asset
 * package. The declared Content-Length is checked against the configured maximum before anything
 * is read. The archive is then extracted, its configuration read, and the named input document
 * imported so the configuration points at the package directory. Failures become faults, or a read
 * error on an already parsed configuration, and any package that was created is cleaned up in the
 * finally block.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.parameters.AssetPackageMaxSizeParameter;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.exceptions.WebserviceFault;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;
import com.dallator.pdfreactor.webservice.util.AssetPackage;
import com.dallator.pdfreactor.webservice.util.WebserviceToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

@Provider
@Consumes("application/zip")
public class ZipReader implements MessageBodyReader<WebserviceData.WebserviceConfiguration> {

    @Override
    public boolean isReadable(Class<?> arg0, Type arg1, Annotation[] arg2, MediaType arg3) {
        // Accepts every type and media type; the Consumes annotation decides which request bodies
        // reach this reader.
        return true;
    }

    @Override
    public WebserviceData.WebserviceConfiguration readFrom(Class<WebserviceData.WebserviceConfiguration> configurationClass, Type arg1, Annotation[] arg2, MediaType arg3, MultivaluedMap<String, String> httpHeaders, InputStream inputStream) throws IOException {
        long maxSize = ServiceContext.getConfiguration().getParam(AssetPackageMaxSizeParameter.class).valueAsLong();
        WebserviceData.WebserviceConfiguration configuration = null;
        AssetPackage assetPackage = null;
        int size = 0;
        boolean canceled = false;
        try {
            // A missing or non-numeric header leaves size at 0, which skips the limit check below.
            size = Integer.parseInt(httpHeaders.getFirst("Content-Length"));
        } catch (Exception e) {
            // ignore invalid content-length
        }
        // Both values must be positive. With a maximum of 1000 and a header of 1500 the request
        // fails here, and a maximum of 0 disables the check.
        if (size > 0 && maxSize > 0 && size > maxSize) {
            throw FaultFactory.newUnprocessableConfigurationFault(String.format("ZIP package is larger than the maximum allowed size. Allowed: %s bytes.", maxSize));
        }
        
        // Check if ZIP can be converted
        if (AssetPackage.isTempFolderUsable()) {
        
            try {
                assetPackage = AssetPackage.create();
                assetPackage.extract(inputStream);
                configuration = assetPackage.getConfiguration();
                if (configuration != null) {
                    if (assetPackage.importFile(configuration.getDocument())) {
                        configuration.setAssetLocation(assetPackage.getDirectory());
                    } else {
                        // The configuration is still returned, carrying this read error, and
                        // cleanup is told the package was canceled.
                        canceled = true;
                        configuration.setReadError("Input document could not be found in asset package. Document: \"" + configuration.getDocument() + "\"");
                    }
                }
                // A missing configuration only becomes a fault when the package reported warnings;
                // otherwise null is returned. This throw is caught by the handler below, which
                // closes the stream first.
                if (configuration == null && assetPackage.getWarnings() != null) {
                    throw FaultFactory.newNoConfigurationFault(assetPackage.getWarnings() + " Configuration file must be located in root directory.");
                }
            } catch (Exception e) {
                canceled = true;
                try {
                    inputStream.close();
                } catch (IOException ee) {
                    // nothing to do
                }
                // Faults pass through unchanged and other runtime exceptions become conversion
                // failures, so only checked exceptions reach the message handling below.
                if (e instanceof WebserviceFault) {
                    throw (WebserviceFault)e;
                } else if (e instanceof RuntimeException) {
                    throw FaultFactory.newConversionFailureFault(e, e.getMessage());
                }
                String error = WebserviceToolkit.getCleanUnmarshallingMessage(e);
                // Without a parsed configuration the error must be thrown; with one, it is
                // recorded and the configuration is returned normally.
                if (configuration == null) {
                    throw FaultFactory.newUnprocessableConfigurationFault(error);
                }
                configuration.setReadError(error);
            } finally {
                if (assetPackage != null) {
                    assetPackage.cleanup(canceled);
                    assetPackage = null;
                }
            }
        }
        return configuration;
    }

}
