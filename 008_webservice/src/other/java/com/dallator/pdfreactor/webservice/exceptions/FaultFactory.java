/*
 * Static factory methods for the webservice faults, giving code outside this package a way to
 * create them; the constructors of CommandRejectedFault and ConversionFailureFault, for example,
 * are package-private. Most methods call a constructor directly. The conversion-aborted and
 * unprocessable-configuration methods delegate to static create methods on those fault classes.
 * Each method returns the fault rather than throwing it, so the caller decides where to throw.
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

    public static CommandRejectedFault createCommandRejectedFault(String message) {
        return new CommandRejectedFault(message);
    }

    /**
     * Passes the conversion metadata, test mode and log unchanged to
     * ConversionAbortedFault.create.
     */
    public static ConversionAbortedFault createConversionAbortedFault(ConversionMetadata metadata, int testMode, WebserviceLog log) {
        return ConversionAbortedFault.create(metadata, testMode, log);
    }

    /**
     * Creating this fault also logs the original exception's stack trace, as its constructor does.
     */
    public static ConversionFailureFault createConversionFailureFault(Exception originalException) {
        return new ConversionFailureFault(originalException);
    }

    public static DocumentNotFoundFault createDocumentNotFoundFault(String fileName) {
        return new DocumentNotFoundFault(fileName);
    }

    /**
     * Same fault type as createDocumentNotFoundFault, with an index added to the file name.
     */
    public static DocumentNotFoundFault createIndexedDocumentNotFoundFault(String fileName, int index) {
        return new DocumentNotFoundFault(fileName, index);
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
     * Each of the three unprocessable-configuration methods has its own name for a different set
     * of inputs: metadata with a cause and a log, metadata with an exception, or only a message.
     */
    public static UnprocessableConfigurationFault createUnprocessableConfigurationFaultWithLog(ConversionMetadata metadata, Throwable cause, WebserviceLog log) {
        return UnprocessableConfigurationFault.create(metadata, cause, log);
    }

    public static UnprocessableConfigurationFault createUnprocessableConfigurationFaultFromException(ConversionMetadata metadata, Exception cause) {
        return UnprocessableConfigurationFault.create(metadata, cause);
    }

    public static UnprocessableConfigurationFault createUnprocessableConfigurationFaultFromMessage(String message) {
        return UnprocessableConfigurationFault.create(message);
    }
    
}
