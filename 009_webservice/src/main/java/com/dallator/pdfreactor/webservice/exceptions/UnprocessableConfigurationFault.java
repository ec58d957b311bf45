/*
 * Turns a failed conversion into a 422 fault carrying a WebserviceResult built from the conversion
 * metadata, log and a readable message. create reduces any Throwable to that message: a plain
 * PDFreactorException keeps its own text, while other types get a phrase made from their split
 * simple class name. buildFault then wraps the text in a result whose error becomes the fault
 * message. restore rebuilds an equivalent fault from stored ConversionMetadata, and toResponse and
 * getFaultInfo expose the same result to REST and SOAP clients.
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

import org.apache.cxf.annotations.WSDLDocumentation;

@WebFault(targetNamespace = WebserviceFault.SOAP_FAULT_NAMESPACE)
@XmlAccessorType(value = XmlAccessType.NONE)
@ErrorId(value = "unprocessableConfiguration", status = 422)
@WSDLDocumentation(
    value = "The supplied configuration was accepted by PDFreactor but could not be converted for some reason. See the error message for details.")
public class UnprocessableConfigurationFault
    extends WebserviceFault {

  /**
   * Format with one %s placeholder for the rejected document path.
   */
  public static final String MESSAGE_PATH
      = "Relative URLs or file system paths as input documents cannot be converted "
      + "(document path: \"%s\"). "
      + "Use an absolute URL (e.g. starting with \"http://\" to load a document from the"
      + " network or \"file://\" to load it from the file system).";

  private static final String GENERIC_MESSAGE = "Error during conversion";

  private static final String DEFAULT_MESSAGE = "Error during conversion.";

  private static final String CAUSE_MESSAGE_FORMAT = "Error during conversion (cause: %s)";

  private static final String MESSAGE_FORMAT = "%s: %s";

  UnprocessableConfigurationFault(String message, WebserviceResult result) {
    super(message, result);
  }

  /**
   * Create an UnprocessableConfigurationFault from the given {@link Throwable}. If the throwable is
   * exactly a {@link PDFreactorException} the exception's message will be used as argument for a new
   * UnprocessableConfigurationFault. If it's another type of cause the exception will be looked at
   * more closely.
   *
   * @param configuration the conversion metadata of the failed conversion
   * @param cause the cause of the exception
   * @param log the {@link WebserviceLog}
   * @return The new instance of the UnprocessableConfigurationFault
   */
  static UnprocessableConfigurationFault create(ConversionMetadata configuration, Throwable cause,
                                                WebserviceLog log) {
    // Without this check the message would read "Error during conversion (cause: Null Pointer)";
    // here it becomes the default text instead, and because the call goes through create(String)
    // the configuration and log are dropped.
    if (cause instanceof NullPointerException && cause.getMessage() == null) {
      return create(DEFAULT_MESSAGE);
    }
    // Exact class match, so subclasses of PDFreactorException take the class-name path below.
    if (cause.getClass().equals(PDFreactorException.class)) {
      return buildFault(configuration, cause.getMessage(), log);
    } else {
      // Creating a sensible message out of the classname of the exception
      String className = cause.getClass().getSimpleName();
      String causeString = "";
      // Splits before every capital except the first: "IllegalArgumentException" gives Illegal,
      // Argument, Exception, and the trailing Exception is then blanked, leaving "Illegal
      // Argument".
      String[] causes = className.split("(?<!^)(?=[A-Z])");
      if (causes.length > 1 && causes[causes.length - 1].equalsIgnoreCase("Exception")) {
        causes[causes.length - 1] = "";
      }
      for (String s : causes) {
        causeString += s;
        // One-letter pieces get no space, so "IOException" (I, O, Exception) joins to "IO".
        if (s.length() > 1) {
          causeString += " ";
        }
      }
      causeString = causeString.trim();
      // Empty only when the simple class name is empty, as for an anonymous class; then the raw
      // message is used.
      if (causeString.length() == 0) {
        return buildFault(configuration, cause.getMessage(), log);
      }
      String message = null;
      // For example, a cause with no message yields "Error during conversion (cause: Illegal
      // Argument)", otherwise "Illegal Argument: bad value".
      if (cause.getMessage() == null) {
        message = String.format(CAUSE_MESSAGE_FORMAT, causeString);
      } else {
        message = String.format(MESSAGE_FORMAT, causeString, cause.getMessage());
      }

      return buildFault(configuration, message, log);

    }
  }

  static UnprocessableConfigurationFault create(ConversionMetadata configuration, Exception e) {
    return create(configuration, e, null);
  }

  static UnprocessableConfigurationFault create(String message) {
    return create(null, new PDFreactorException(message), null);
  }

  private static UnprocessableConfigurationFault buildFault(ConversionMetadata configuration,
                                                            String message, WebserviceLog log) {

    // A null message, as from a PDFreactorException without text, falls back to the default.
    if (message == null) {
      message = DEFAULT_MESSAGE;
    }
    WebserviceResult result
        = new WebserviceResult(configuration, message, log);
    // The fault message is read back from the result, so the exception text equals the result's
    // error at construction.
    return new UnprocessableConfigurationFault(result.getError(), result);
  }

  @Override
  public Response toResponse(HttpHeaders headers) {
    return ResponseCreator.create(headers).error(this, this.getResult());
  }

  @Override
  public WebserviceResult getFaultInfo() {
    return getResult();
  }


  /**
   * Reuses the stored error text and a partial result instead of building a fresh one.
   */
  public static WebserviceFault restore(ConversionMetadata metadata) {
    return new UnprocessableConfigurationFault(metadata.getError(), metadata.toPartialResult());
  }
}
