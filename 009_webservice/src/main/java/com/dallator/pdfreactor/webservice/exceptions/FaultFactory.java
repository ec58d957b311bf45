/*
 * Gathers public static builders for the faults of this package, since many fault constructors are
 * package-private and code elsewhere must come through here. Each method only forwards its
 * arguments: simple faults are built with new, while ConversionAbortedFault,
 * UnprocessableConfigurationFault and NotAcceptableFault come from their static create methods,
 * which assemble messages or results first. The returned fault is not thrown here; the caller
 * decides when to throw it.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.util.annotations.Obfuscation;

import java.util.List;

@Obfuscation(exclude = true)
public class FaultFactory {

    public static AsyncUnavailableFault newAsyncUnavailableFault() {
        return new AsyncUnavailableFault();
    }

    public static BadRequestFault newBadRequestFault(String message) {
        return new BadRequestFault(message);
    }

    public static CommandRejectedFault newCommandRejectedFault(String message) {
        return new CommandRejectedFault(message);
    }

    /**
     * Timeout overload; the fault message names the limit in seconds.
     */
    public static ConversionAbortedFault newConversionAbortedFault(ConversionMetadata metadata, int timeoutSeconds, WebserviceLog log) {
        return ConversionAbortedFault.create(metadata, timeoutSeconds, log);
    }

    /**
     * A null message yields the generic server-termination text.
     */
    public static ConversionAbortedFault newConversionAbortedFault(ConversionMetadata metadata, String message, WebserviceLog log) {
        return ConversionAbortedFault.create(metadata, message, log);
    }

    /**
     * Both ConversionFailureFault builders write the original stack trace to the service log as
     * the fault is constructed, so call them only when that log entry is wanted.
     */
    public static ConversionFailureFault newConversionFailureFault(Exception originalException) {
        return new ConversionFailureFault(originalException);
    }

    public static ConversionFailureFault newConversionFailureFault(Exception originalException, String message) {
        return new ConversionFailureFault(originalException, message);
    }

    public static DocumentNotFoundFault newDocumentNotFoundFault(String id) {
        return new DocumentNotFoundFault(id);
    }

    /**
     * A page number above 0 names the page in the message; 0 or less reports only the document.
     */
    public static DocumentNotFoundFault newDocumentNotFoundFault(String id, int pageNumber) {
        return new DocumentNotFoundFault(id, pageNumber);
    }

    public static InvalidClientFault newInvalidClientFault(String message) {
        return new InvalidClientFault(message);
    }

    public static InvalidConfigurationFault newInvalidConfigurationFault(String message) {
        return new InvalidConfigurationFault(message);
    }

    public static NoConfigurationFault newNoConfigurationFault() {
        return new NoConfigurationFault();
    }

    /**
     * Null details give the same message as the no-argument builder.
     */
    public static NoConfigurationFault newNoConfigurationFault(String details) {
        return new NoConfigurationFault(details);
    }

    public static NoInputDocumentFault newNoInputDocumentFault() {
        return new NoInputDocumentFault();
    }

    public static RequestRejectedFault newRequestRejectedFault(String message) {
        return new RequestRejectedFault(message);
    }

    public static ServiceUnavailableFault newServiceUnavailableFault() {
        return new ServiceUnavailableFault();
    }

    public static UnauthorizedFault newUnauthorizedFault(String message) {
        return new UnauthorizedFault(message);
    }

    /**
     * These three overloads differ in what the fault is built from: metadata with a cause and a
     * log, metadata with an exception, or a message alone.
     */
    public static UnprocessableConfigurationFault newUnprocessableConfigurationFault(ConversionMetadata metadata, Throwable cause, WebserviceLog log) {
        return UnprocessableConfigurationFault.create(metadata, cause, log);
    }

    public static UnprocessableConfigurationFault newUnprocessableConfigurationFault(ConversionMetadata metadata, Exception originalException) {
        return UnprocessableConfigurationFault.create(metadata, originalException);
    }

    public static UnprocessableConfigurationFault newUnprocessableConfigurationFault(String message) {
        return UnprocessableConfigurationFault.create(message);
    }

    public static UnprocessableInputFault newUnprocessableInputFault(String message) {
        return new UnprocessableInputFault(message);
    }

    /**
     * The accepted types are joined with ", " into the message, so the list must not be null.
     */
    public static NotAcceptableFault newNotAcceptableFault(String resultMimeType, List<String> acceptedMimeTypes) {
        return NotAcceptableFault.create(resultMimeType, acceptedMimeTypes);
    }

    public static ResourceNotFoundFault newResourceNotFoundFault(String resourceName) {
        return new ResourceNotFoundFault(resourceName);
    }

}
