/*
 * Fault built from a thrown exception. The exception's class name is turned into a readable prefix
 * for its message, and that message is wrapped with conversion metadata and a log into a
 * WebserviceResult. REST callers get the unprocessableEntity response. ConversionAbortedFault
 * extends this class, reusing its constructor and getFaultInfo but choosing its own response.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.util.ResponseCreator;
import com.dallator.util.webservice.exceptions.ErrorId;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(XmlAccessType.NONE)
@ErrorId(ErrorIds.UNPROCESSABLE_CONFIGURATION)
public class UnprocessableConfigurationFault extends WebserviceFault {
	/**
	 * Format string with one %s for the offending document path, meant for String.format.
	 */
	public static final String MESSAGE_PATH = "Relative URLs or file system paths as input documents cannot be converted (document path: \"%s\"). Use an absolute URL (e.g. starting with \"http://\" to load a document from the network or \"file://\" to load it from the file system).";

	UnprocessableConfigurationFault(String message, WebserviceResult result) {
		super(message, result);
	}

	static UnprocessableConfigurationFault create(ConversionMetadata metadata, Throwable exception, WebserviceLog log) {
		// Only the exact base exception class passes its message through unchanged. Its subclasses
		// take the prefix branch below.
		if (exception.getClass().equals(PDFreactorException.class)) {
			return createFault(metadata, exception.getMessage(), log);
		} else {
			String simpleName = exception.getClass().getSimpleName();
			String errorName = "";
			// Splits before each uppercase letter except the first character, so
			// "IllegalArgumentException" becomes Illegal, Argument and Exception.
			String[] splitCamelCase = simpleName.split("(?<!^)(?=[A-Z])");

			// A trailing Exception word is blanked only when the name has more than one word, so a
			// class named just Exception keeps it.
			if (splitCamelCase.length > 1 && splitCamelCase[splitCamelCase.length - 1].equalsIgnoreCase("Exception")) {
				splitCamelCase[splitCamelCase.length - 1] = "";
			}

			for (String word : splitCamelCase) {
				errorName += word;
				if (word.length() > 1) {
					errorName += " ";
				}
			}

			// Trimming removes the space left after the last multi-letter word.
			errorName = errorName.trim();

			// An anonymous exception class has an empty simple name. That leaves errorName empty
			// and the message without a prefix.
			if (errorName.length() == 0) {
				return createFault(metadata, exception.getMessage(), log);
			} else {
				// For example, an IllegalArgumentException with message "x" gives "Illegal
				// Argument: x". A null message appears as "null".
				return createFault(metadata, errorName + ": " + exception.getMessage(), log);
			}
		}
	}

	static UnprocessableConfigurationFault create(ConversionMetadata metadata, Exception exception) {
		return create(metadata, exception, null);
	}

	/**
	 * Wrapping the message in the exact base exception class makes create use it verbatim, with no
	 * metadata or log.
	 */
	static UnprocessableConfigurationFault create(String message) {
		return create(null, new PDFreactorException(message), null);
	}

	private static UnprocessableConfigurationFault createFault(ConversionMetadata metadata, String message, WebserviceLog log) {
		WebserviceResult result = new WebserviceResult(metadata, message, log);
		return new UnprocessableConfigurationFault(result.getError(), result);
	}

	@Override
	public Response toResponse(HttpHeaders headers) {
		return ResponseCreator.create(headers).unprocessableEntity(this, getResult());
	}

	@Override
	public WebserviceResult getFaultInfo() {
		return getResult();
	}

	/**
	 * Rebuilds the fault from the metadata's stored error and partial result, so the class-name
	 * prefix is not applied again.
	 */
	public static WebserviceFault restore(ConversionMetadata metadata) {
		return new UnprocessableConfigurationFault(metadata.getError(), metadata.toPartialResult());
	}

}
