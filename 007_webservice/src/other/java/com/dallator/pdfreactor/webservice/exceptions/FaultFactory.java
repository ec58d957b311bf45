/*
 * Public entry point for creating the fault types of this package, whose constructors are
 * package-private or private. Apart from the public restore methods, code outside the package
 * creates faults here. Each method forwards its arguments unchanged to a constructor or to a
 * static create method. Where a fault needs a WebserviceResult built from conversion metadata and
 * a log, the fault class's own create method does that work.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.util.annotations.Obfuscation;

/**
 * Factory for creating {@link WebserviceFault} instances.
 */
@Obfuscation(exclude=true)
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
	 * Timeout variant, whose fault message states the delay in seconds.
	 */
	public static ConversionAbortedFault newConversionAbortedFault(ConversionMetadata metadata, int delay, WebserviceLog log) {
		return ConversionAbortedFault.create(metadata, delay, log);
	}

	public static ConversionAbortedFault newConversionAbortedFault(ConversionMetadata metadata, String message, WebserviceLog log) {
		return ConversionAbortedFault.create(metadata, message, log);
	}

	/**
	 * Building this fault logs the exception's stack trace at once, so each call produces one log
	 * entry.
	 */
	public static ConversionFailureFault newConversionFailureFault(Exception originalException) {
		return new ConversionFailureFault(originalException);
	}

	/**
	 * Same as passing contentIndex 0, so the message names no page.
	 */
	public static DocumentNotFoundFault newDocumentNotFoundFault(String documentId) {
		return new DocumentNotFoundFault(documentId);
	}

	public static DocumentNotFoundFault newDocumentNotFoundFault(String documentId, int contentIndex) {
		return new DocumentNotFoundFault(documentId, contentIndex);
	}

	public static InvalidClientFault newInvalidClientFault(String message) {
		return new InvalidClientFault(message);
	}

	public static InvalidConfigurationFault newInvalidConfigurationFault(String message) {
		return new InvalidConfigurationFault(message);
	}

	/**
	 * The returned fault is also an InvalidConfigurationFault and shares its badRequest response.
	 */
	public static NoConfigurationFault newNoConfigurationFault() {
		return new NoConfigurationFault();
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
	 * Turns a thrown exception into a message prefixed with a readable form of its class name. The
	 * two-argument overload below passes a null log.
	 */
	public static UnprocessableConfigurationFault newUnprocessableConfigurationFault(ConversionMetadata metadata, Throwable exception, WebserviceLog log) {
		return UnprocessableConfigurationFault.create(metadata, exception, log);
	}

	public static UnprocessableConfigurationFault newUnprocessableConfigurationFault(ConversionMetadata metadata, Exception exception) {
		return UnprocessableConfigurationFault.create(metadata, exception);
	}

	/**
	 * Wraps the message in the exact exception type that create passes through without a prefix,
	 * with null metadata and log, so the message is used verbatim.
	 */
	public static UnprocessableConfigurationFault newUnprocessableConfigurationFault(String message) {
		return UnprocessableConfigurationFault.create(message);
	}

}
