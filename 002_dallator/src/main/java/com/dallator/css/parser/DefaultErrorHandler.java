/*
 * Reports SAC warnings, errors and fatal errors by printing them to standard error and never
 * throws. A notice is printed only while both the per-instance log flag and the static globalLog
 * flag are true.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;

public class DefaultErrorHandler implements ErrorHandler
{
  /**
   * Static, so setting it to false silences every instance at once.
   */
  public static boolean globalLog = true;
  public boolean log = true;
  /**
   * One shared instance; clearing its log flag affects every user of it.
   */
  public static final DefaultErrorHandler defaultErrorHandler = new DefaultErrorHandler();

  /**
   * Receive notification of a warning.
   */
  @Override
  public void warning(CSSParseException aEx) throws CSSException {
    if (log && globalLog)
      System.err.println("Warning: " + aEx.getMessage());
  }

  /**
   * Receive notification of an error.
   */
  @Override
  public void error(CSSParseException aEx) throws CSSException {
    if (log && globalLog)
      System.err.println("Error: " + aEx.getMessage());
  }

  /**
   * Receive notification of a fatal error.
   */
  @Override
  public void fatalError(CSSParseException aEx) throws CSSException {
    if (log && globalLog)
      System.err.println("Fatal Error: " + aEx.getMessage());
  }
}
