/*
 * Builds runtime exceptions for a failed JavaScript setup, always prefixing one fixed message and
 * attaching a cause only when one is given.
 */
package com.dallator.xml.core.javascript;

import com.dallator.util.TextUtils;

public class JsInitException extends RuntimeException {

  static final long serialVersionUID = -6272569878111394004L;

  private final static String DEFAULT_MESSAGE = "JavaScript could not be initialized";

  private JsInitException(final String msg, final Throwable th) {
    super(msg, th);
  }

  private JsInitException(final String msg) {
    super(msg);
  }

  public static JsInitException create(final String msg, final Throwable th) {
    // For example, the detail "no engine" gives "JavaScript could not be initialized: no engine".
    final String message = TextUtils.isEmpty(msg) ? DEFAULT_MESSAGE : DEFAULT_MESSAGE + ": " + msg;
    return th == null ? new JsInitException(message) : new JsInitException(message, th);
  }

}
