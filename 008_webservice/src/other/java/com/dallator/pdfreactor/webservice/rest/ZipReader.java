/*
 * Reads an application/zip request body into a WebserviceConfiguration. It first rejects a
 * declared Content-Length above the configured maximum, then extracts the archive with
 * AssetPackage and reads the configuration from it. If the named input document is inside the
 * package, the configuration's asset location points at the extracted directory. Problems found
 * after the configuration was read are recorded on it as a read error; earlier problems become an
 * unprocessable-configuration fault.
 */
package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.clients.AssetPackage;
import com.dallator.pdfreactor.webservice.clients.WebserviceUtils;
import com.dallator.pdfreactor.webservice.configuration.IntervalParam;
import com.dallator.pdfreactor.webservice.WebserviceContext;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData.WebserviceConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

@Consumes("application/zip")
@Provider
public class ZipReader implements MessageBodyReader<WebserviceConfiguration> {

    @Override
    public boolean isReadable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) { return true; }

    @Override
    public WebserviceConfiguration readFrom(Class<WebserviceConfiguration> type, Type genericType, Annotation[] annotations,
                    MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {

        // A limit of zero or less turns the size check off.
        final long maxContentLength = WebserviceContext.getConfiguration().getParam(IntervalParam.class).valueAsLong();
        WebserviceConfiguration wsc = null;
        AssetPackage assetPackage = null;
        int contentLength = 0;
        // A missing or non-numeric header, or one too large for an int, leaves contentLength at 0
        // and skips the size check. Example: with a limit of 1000, a header of 1500 throws, while
        // no header at all proceeds.
        try { contentLength = Integer.parseInt(httpHeaders.getFirst("Content-Length")); } catch (Exception x) { }
        if (contentLength > 0 && maxContentLength > 0 && contentLength > maxContentLength) {
            throw FaultFactory.createUnprocessableConfigurationFaultFromMessage("ZIP package is larger than the maximum allowed size. Allowed: " + String.format("%s bytes.", maxContentLength));
        }
        // Returns null without reading the stream when no usable temp folder exists.
        if (!AssetPackage.isTempFolderUsable2()) { return wsc; }
        try {
            assetPackage = new AssetPackage();
            assetPackage.extract(entityStream);

            wsc = assetPackage.getConfiguration();
            if (wsc != null) {
                if (assetPackage.existsInPackage(wsc.getDocument())) {
                    wsc.setAssetLocation(assetPackage.getDirectory());
                } else {
                    // The package is released with true and the reference cleared, so the
                    // release(false) at the end is skipped for it. The configuration is still
                    // returned, carrying the read error.
                    assetPackage.release(true);
                    assetPackage = null;
                    wsc.setReadError("Input document could not be found in asset package. Document: \"" + wsc.getDocument() + "\"");
                }
            }
        } catch (Exception e) {
            // The stream is closed and the package released with true before the error is
            // reported. Whether this becomes a fault or a read error depends on whether
            // getConfiguration had already produced a configuration.
            try { entityStream.close(); } catch (IOException iox) { }
            assetPackage.release(true);
            assetPackage = null;
            final String errorMessage = WebserviceUtils.getErrorMessage(e);
            if (wsc == null) {
                throw FaultFactory.createUnprocessableConfigurationFaultFromMessage(errorMessage);
            } else {
                wsc.setReadError(errorMessage);
            }
        }
        // keep assetPackage only, if wsc is filled and there is a valid document
        if (assetPackage != null) { assetPackage.release(false); }
        return wsc;
    }
}
