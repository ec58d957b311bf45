/*
 * Turns an exception raised while processing a request's configuration into a fault whose message
 * names the exception type. create derives the text, and fromMessage wraps it with an optional log
 * in a WebserviceResult. The fault then takes its message from that result's error, so the two
 * agree. REST clients get an unprocessable response. The protected constructor lets
 * ConversionAbortedFault supply its own result.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceLog;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.pdfreactor.webservice.rest.output.ResponseFactory;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.ws.WebFault;

/**
 * Fault indicating a problem with the configuration supplied in the request
 * parameters that prevented it from being processed.
 *
 */
@WebFault(targetNamespace = "http://webservice.pdfreactor.dallator.com/")
@XmlAccessorType(XmlAccessType.NONE)
public class UnprocessableConfigurationFault extends WebserviceFault {

    protected UnprocessableConfigurationFault(String message, WebserviceResult result) {
        super(message, result);
    }

    public static UnprocessableConfigurationFault create(Exception cause, WebserviceLog log) {
        // Only an exact PDFreactorException keeps its bare message; a subclass takes the
        // class-name path below.
        if (cause.getClass().equals(PDFreactorException.class)) {
            return fromMessage(cause.getMessage(), log);
        } else {
            String localizedMessage = cause.getClass().getSimpleName();
            String name = "";
            // split the class name into words at capital letters, dropping a trailing "Exception"
            String[] localizedString = localizedMessage.split("(?<!^)(?=[A-Z])");
            // For example, IllegalStateException splits into Illegal, State and Exception, and
            // blanking the last part gives "Illegal State". A class named just Exception has one
            // part and keeps it.
            if (localizedString.length > 1 && localizedString[localizedString.length - 1].equalsIgnoreCase("Exception")) {
                localizedString[localizedString.length - 1] = "";
            }
            for (String part : localizedString) {
                name += part;
                // One-letter parts get no space, so runs of capitals stay joined.
                // XMLParseException splits into X, M, L, Parse and yields "XMLParse".
                if (part.length() > 1) {
                    name += " ";
                }
            }
            name = name.trim();
            // The name is empty for an anonymous class, whose simple name is empty; only the
            // message is then used.
            if (name.length() == 0) {
                return fromMessage(cause.getMessage(), log);
            }
            // A null message is appended as the text "null".
            name += ": " + cause.getMessage();
            return fromMessage(name, log);
        }
    }

    public static UnprocessableConfigurationFault create(Exception cause) {
        return create(cause, null);
    }

    private static UnprocessableConfigurationFault fromMessage(String message, WebserviceLog log) {
        WebserviceResult result = new WebserviceResult(message, log);
        return new UnprocessableConfigurationFault(result.getError(), result);
    }

    @Override
    public Response toResponse(HttpHeaders headers) {
        return ResponseFactory.create(headers).unprocessable(this, this.getResult());
    }

    @Override
    public WebserviceResult getFaultInfo() {
        return this.getResult();
    }

}
