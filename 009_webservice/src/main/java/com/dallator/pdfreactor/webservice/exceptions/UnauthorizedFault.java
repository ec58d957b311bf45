/*
 * Signals a failed authorization check as both a SOAP fault and a REST error. The @ErrorId
 * annotation supplies the id "unauthorized" and status 401, which WebserviceFault reads back. The
 * result built from the message serves as the SOAP fault detail and the REST response body.
 */
package com.dallator.pdfreactor.webservice.exceptions;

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
@ErrorId(value = "unauthorized", status = 401)
@WSDLDocumentation(value = "The client failed an authorization check, e.g. because a supplied API key was invalid.")
public class UnauthorizedFault
    extends WebserviceFault {

  /**
   * Package-private, so only this package creates instances; super(message) also wraps the message
   * in a new WebserviceResult.
   */
  UnauthorizedFault(String message) {
    super(message);
  }

  @Override
  public WebserviceResult getFaultInfo() {
    return getResult();
  }

  @Override
  public Response toResponse(HttpHeaders headers) {
    return ResponseCreator.create(headers).error(this, this.getResult());
  }
}
