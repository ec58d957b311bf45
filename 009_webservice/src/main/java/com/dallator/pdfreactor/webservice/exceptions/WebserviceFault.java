/*
 * Base for the service's faults: a JAX-RS WebApplicationException that carries a WebserviceResult,
 * serialised as a JAXB element. Its error id and HTTP status come from the subclass's @ErrorId
 * annotation.
 */
package com.dallator.pdfreactor.webservice.exceptions;

import com.dallator.pdfreactor.webservice.jaxb.WebserviceResult;
import com.dallator.util.webservice.exceptions.ErrorId;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;

public abstract class WebserviceFault
    extends WebApplicationException {

  protected static final String SOAP_FAULT_NAMESPACE
      = "http://webservice.pdfreactor.dallator.com/";

  @XmlElement
  private WebserviceResult result;

  /**
   * Wraps the message in a new result, so getResult is not null for faults built this way.
   */
  WebserviceFault(String message) {
    this(message, new WebserviceResult(message));
  }

  WebserviceFault(String message, WebserviceResult result) {
    super(message);
    this.result = result;
  }

  /**
   * Leaves result null.
   */
  WebserviceFault() {
    super();
  }

  public abstract Response toResponse(HttpHeaders headers);

  public WebserviceResult getResult() {
    return result;
  }

  public String getErrorId() {
    Class<?> clazz = this.getClass();
    ErrorId annotation = clazz.getAnnotation(ErrorId.class);
    if (annotation != null) {
      return annotation.value();
    } else {
      return null;
    }
  }

  public int getStatusCode() {
    Class<?> clazz = this.getClass();
    ErrorId annotation = clazz.getAnnotation(ErrorId.class);
    if (annotation != null) {
      return annotation.status();
    } else {
      return 500;
    }
  }

  public abstract WebserviceResult getFaultInfo();

}
