package com.dallator.pdfreactor.webservice.rest;

import com.dallator.pdfreactor.webservice.WebserviceRuntime;
import com.dallator.pdfreactor.webservice.configuration.parameters.AssetPackageMaxSizeParameter;
import com.dallator.pdfreactor.webservice.exceptions.FaultFactory;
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

/**
 * ZIP package reader for configuration objects. This reader supports reading
 * {@link WebserviceData.WebserviceConfiguration} objects from a ZIP request body.
 * The configuration DOES need to provide an item 'document' with the file
 * path to the main input document inside the ZIP package.
 *
 * @see AssetPackage
 */

@Provider
@Consumes("application/zip")
public class ZipReader implements MessageBodyReader<WebserviceData.WebserviceConfiguration> {


  public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
    // Every ZIP body is accepted here; its content is checked in readFrom() below.
    return true;
  }


  @Override
  public WebserviceData.WebserviceConfiguration readFrom(Class<WebserviceData.WebserviceConfiguration> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
    long assetPackageMaxSize= WebserviceRuntime.getConfiguration().getParam(AssetPackageMaxSizeParameter.class).valueAsLong();
    int contentLength = 0;
    try {
      contentLength = Integer.parseInt(httpHeaders.getFirst("Content-Length"));
    } catch (Exception ignored) { }
    if ((contentLength > 0) && (assetPackageMaxSize > 0) && (contentLength > assetPackageMaxSize)) {
      throw FaultFactory.newUnprocessableConfigurationFault(String.format("ZIP package is larger than the maximum allowed size. Allowed: %s bytes.", assetPackageMaxSize));
    }

    AssetPackage assetPackage = null;
    WebserviceData.WebserviceConfiguration configuration = null;
    if (AssetPackage.isTempFolderUsable2()) {
      // Open asset package from input stream and check that it contains the main document:
      try {
        assetPackage = new AssetPackage();
        assetPackage.extract(entityStream);
        configuration = assetPackage.getConfiguration();
        if (configuration != null) {
          if (assetPackage.hasFile(configuration.getDocument())) {
            // Pass the path of the extracted asset package on with the configuration.
            configuration.setAssetLocation(assetPackage.getDirectory());
          } else {
            assetPackage.dispose(true);
            assetPackage = null;

            final String error = "Input document could not be found in asset package. Document: \"" + configuration.getDocument() + "\"";
            configuration.setReadError(error);
          }
        }
      } catch (Exception e) {
        // If the asset package is corrupted, clean up the input stream and our temporary folder:
        try { entityStream.close(); } catch (IOException ignored) { }
        assetPackage.dispose(true);
        assetPackage = null;

        final String cleanedMigratedError = WebserviceToolkit.getCleanUnmarshallingMessage(e);
        if (configuration != null) {
          configuration.setReadError(cleanedMigratedError);
        } else {
          throw FaultFactory.newUnprocessableConfigurationFault(cleanedMigratedError);
        }
      }
    }
    if (assetPackage != null) {
      assetPackage.dispose(false);
    }
    return configuration;
  }


}
