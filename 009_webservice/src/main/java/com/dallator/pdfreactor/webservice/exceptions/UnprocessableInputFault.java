/*
 * Reports input that was accepted but could not be processed as a 422 fault with id
 * "unprocessableInput". It exposes its result both as the REST response and as the SOAP fault
 * detail.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.ConversionMetadata;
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
@ErrorId(value = "unprocessableInput", status = 422)
@WSDLDocumentation(value = "The supplied input data was accepted by PDFreactur but could not "
    + "be processed for some reason. See the error message for details.")
public class UnprocessableInputFault
    extends WebserviceFault {

  /**
   * The result holds only the message; no conversion metadata or log is attached.
   */
  UnprocessableInputFault(String message) {
    super(message);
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
   * Uses only the stored error text, so page counts, log and connections from the metadata are not
   * carried over.
   */
  public static WebserviceFault restore(ConversionMetadata metadata) {
    return new UnprocessableInputFault(metadata.getError());
  }

}
