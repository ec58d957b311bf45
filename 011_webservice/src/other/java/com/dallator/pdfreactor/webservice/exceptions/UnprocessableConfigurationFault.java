/*
 * Fault for a configuration that cannot be processed, carrying a WebserviceResult built from
 * conversion metadata, an error text and an optional log. The create overloads turn a throwable
 * into that text, prefixing the exception class name split into words unless the throwable is
 * exactly a PDFreactorException. toResponse answers REST callers with a response chosen from the
 * request headers, and getFaultInfo exposes the same result. restore rebuilds the fault from
 * stored metadata.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.webservice.rest.ResponseFactory;
import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.util.webservice.exceptions.ErrorId;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

@ErrorId("unprocessableConfiguration")
@XmlAccessorType(XmlAccessType.NONE)
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
public class UnprocessableConfigurationFault extends WebserviceFault {
    /**
     * %s takes the document path when formatted with String.format.
     */
    public final static String MESSAGE_PATH = "Relative URLs or file system paths as input documents cannot be converted " +
            "(document path: \"%s\"). " +

            "Use an absolute URL (e.g. starting with \"http://\" to load a document from the network" +
            " or \"file://\" to load it from the file system).";

    /**
     * The message is always taken from the result's error, so both carry the same text.
     */
    UnprocessableConfigurationFault(String message, WebserviceResult result) {
        super(message, result);
    }

    static UnprocessableConfigurationFault create(final ConversionMetadata metaData, final Throwable exception,
                                                  WebserviceLog webserviceLog) {
        // The comparison is by exact class, so subclasses of PDFreactorException still get the
        // class-name prefix.
        if (exception.getClass().equals(PDFreactorException.class)) {
            return buildFault(metaData, exception.getMessage(), webserviceLog);
        }

        String excName = exception.getClass().getSimpleName();
        String result = "";

        // Split to insert a whitespace before each word that starts with an upper case letter
        String[] names = excName.split("(?<!^)(?=[A-Z])");

        // names.length > 1 keeps a class named just Exception whole, so the message becomes
        // "Exception: ...".
        if (names.length > 1 && names[names.length - 1].equalsIgnoreCase("Exception")) {
            // Remove "Exception" to enhance readability
            names[(names.length - 1)] = "";
        }

        for (String name : names) {
            result += name;

            // Single letters get no trailing space, which rejoins acronyms: Malformed, U, R, L
            // becomes "Malformed URL".
            if (name.length() > 1) {
                result += " ";
            }
        }

        result = result.trim();

        // An anonymous class has an empty simple name, so the message alone is used.
        if (result.length() == 0) {
            return buildFault(metaData, exception.getMessage(), webserviceLog);
        }

        // For example, "Malformed URL: " followed by the exception's message.
        return buildFault(metaData, result + ": " + exception.getMessage(), webserviceLog);

    }

    static UnprocessableConfigurationFault create(final ConversionMetadata metaData, final Exception exception) {
        return create(metaData, exception, null);
    }

    static UnprocessableConfigurationFault create(String message) {
        // Wrapping the message in an exact PDFreactorException makes create use it unchanged.
        return create(null, new PDFreactorException(message), null);
    }

    private static UnprocessableConfigurationFault buildFault(ConversionMetadata metaData, String error, WebserviceLog webserviceLog) {
        WebserviceResult result = new WebserviceResult(metaData, error, webserviceLog);
        return new UnprocessableConfigurationFault(result.getError(), result);
    }

    @Override
    public Response toResponse(HttpHeaders requestHeaders) {
        // Passes the result as the response entity alongside this fault.
        return ResponseFactory.forHeaders(requestHeaders).unprocessableEntity(this, getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return getResult();
    }

    public static WebserviceFault restore(ConversionMetadata metadata) {
        // Restores the fault from metadata, using the stored error as the message and the
        // metadata's partial result as the payload.
        return new UnprocessableConfigurationFault(metadata.getError(), metadata.toPartialResult());
    }
}
