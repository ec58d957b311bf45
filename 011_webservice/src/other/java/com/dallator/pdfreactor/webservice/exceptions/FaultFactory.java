/*
 * Public static factory with one method per web service fault type. Each method either calls the
 * fault's constructor or delegates to that fault's static create method, so callers outside the
 * package can obtain faults whose constructors or create methods are package-private, such as
 * UnprocessableConfigurationFault.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;

public class FaultFactory {

    public static AsyncUnavailableFault createAsyncUnavailableFault() {
        return new AsyncUnavailableFault();
    }

    public static BadRequestFault createBadRequestFault(String message) {
        return new BadRequestFault(message);
    }

    /**
     * The metadata, numeric code and log are passed through unchanged to
     * ConversionAbortedFault.create.
     */
    public static ConversionAbortedFault createConversionAbortedFault(ConversionMetadata metaData, int code,
                                                                      WebserviceLog webserviceLog) {
        return ConversionAbortedFault.create(metaData, code, webserviceLog);
    }

    public static ConversionFailureFault createConversionFailureFault(Exception e) {
        return new ConversionFailureFault(e);
    }

    public static DocumentNotFoundFault createDocumentNotFoundFault(String error) {
        return new DocumentNotFoundFault(error);
    }

    /**
     * Same as the single-argument form but also passes a status code to the fault.
     */
    public static DocumentNotFoundFault createDocumentNotFoundFault(String error, int statusCode) {
        return new DocumentNotFoundFault(error, statusCode);
    }

    public static InvalidClientFault createInvalidClientFault(String message) {
        return new InvalidClientFault(message);
    }

    public static InvalidConfigurationFault createInvalidConfigurationFault(String message) {
        return new InvalidConfigurationFault(message);
    }

    public static NoConfigurationFault createNoConfigurationFault() {
        return new NoConfigurationFault();
    }

    public static NoInputDocumentFault createNoInputDocumentFault() {
        return new NoInputDocumentFault();
    }

    public static RequestRejectedFault createRequestRejectedFault(String message) {
        return new RequestRejectedFault(message);
    }

    public static ServiceUnavailableFault createServiceUnavailableFault() {
        return new ServiceUnavailableFault();
    }

    public static UnauthorizedFault createUnauthorizedFault(String message) {
        return new UnauthorizedFault(message);
    }

    /**
     * The error text is the message, prefixed with the exception class name split into words
     * unless the class is exactly PDFreactorException.
     */
    public static UnprocessableConfigurationFault createUnprocessableConfigurationFault(ConversionMetadata metaData, Throwable exception,
                                                                                        WebserviceLog webserviceLog) {
        return UnprocessableConfigurationFault.create(metaData, exception, webserviceLog);
    }

    /**
     * Same conversion as above, with no log attached.
     */
    public static UnprocessableConfigurationFault createUnprocessableConfigurationFault(ConversionMetadata metaData, Exception exception) {
        return UnprocessableConfigurationFault.create(metaData, exception);
    }

    /**
     * No metadata or log; the message is wrapped so that it is used unchanged, without any
     * class-name prefix.
     */
    public static UnprocessableConfigurationFault createUnprocessableConfigurationFault(String message) {
        return UnprocessableConfigurationFault.create(message);
    }
}
