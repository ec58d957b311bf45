package com.dallator.xml.core.bom.script;

import com.dallator.util.exceptions.DallaTorException;

/**
 * Ends a conversion on request of a script (ro.terminate); the message is the reason the script gave.
 */
public class TerminatedByJavaScriptException extends DallaTorException {

  private static final long serialVersionUID = 1L;

  public TerminatedByJavaScriptException(final String message) {
    super(message);
  }
}
