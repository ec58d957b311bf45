package com.dallator.util.url.connection;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Specialised {@link IOException} for reporting that an HTTP request was aborted.
 */
public class RequestAbortedException extends IOException {

  private static final long serialVersionUID = -3659001882096047467L;
  
  private static final String ABORTED_MESSAGE = "HTTP request aborted";

  /**
   * Wraps the cancellation so that callers catching IOException also see aborted requests.
   */
  public RequestAbortedException(CancellationException cause) {
    super(ABORTED_MESSAGE, cause);
  }

}
