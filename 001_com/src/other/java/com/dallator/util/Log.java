package com.dallator.util;

import com.dallator.util.beans.BeanObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

/**
 * This LogBean class implements an interface to a logger that supports several
 * logging levels.
 * 
 * <p>
 * If a java.util.logging.Logger has been plugged in, the Log object forwards the
 * appropriate logging calls to the java.util.logging.Logger. If no java.util.logging.Logger is present, no
 * logging output is done.
 * 
 * <p>
 * The class also implements the CSS ErrorHandler interface and logs CSS parser
 * warnings and errors as warnings.
 */

public class Log extends BeanObject implements ErrorHandler {

  public final static String
      LOGGER_PROPERTY_NAME = "logger";
  
  public final static Logger
      LOGGER_DEFAULT_VALUE = null;
  
  private final static boolean
      verbose = false;

  private Logger logger = LOGGER_DEFAULT_VALUE;
  
  /**
   * One buffer is reused by throwable(), which empties it after each use.
   */
  private StringWriter writer = new StringWriter();
  private PrintWriter printWriter = new PrintWriter(writer);

  /**
   * Attaches the given <code>java.util.logging.Logger</code> object to this
   * object.
   * 
   * @param logger
   */
  public void setLogger(final Logger logger) {
    // Fires a change event only when the logger really changes.
    if (!SystemToolkit.objectEquals(logger, this.logger)) {
      Logger oldValue = this.logger;
      this.logger = logger;
      firePropertyChange(LOGGER_PROPERTY_NAME, oldValue, this.logger);
    }
  }
  
  public Logger getLogger() {
    return logger;
  }


  /**
   * @param message This method forwards
   *        calls to the logger's severe method.
   */
  public void severe(final String message) {
    // With no logger attached, every level is silently discarded.
    if (logger != null)
      logger.severe(message);
  }

  /**
   * @param message This method forwards
   *        calls to the logger's warning method.
   */
  public void warning(final String message) {
    if (logger != null)
      logger.warning(message);
  }

  /**
   * @param message This method forwards
   *        calls to the logger's info() method.
   */
  public void info(final String message) {
    if (logger != null)
      logger.info(message);
  }

  /**
   * @param message This method forwards
   *        calls to the logger's config() method.
   */
  public void config(final String message) {
    if (logger != null)
      logger.config(message);
  }

  /**
   * @param message This method forwards
   *        calls to the logger's fine() method.
   */
  public void fine(final String message) {
    if (logger != null)
      logger.fine(message);
  }

  /**
   * @param message This method forwards
   *        calls to the logger's finer() method.
   */
  public void finer(final String message) {
    if (logger != null)
      logger.finer(message);
  }

  /**
   * @param message This method forwards
   *        calls to the logger's finest() method.
   */
  public void finest(final String message) {
    if (logger != null)
      logger.finest(message);
  }

  /**
   * This method takes a Throwable (exception, error, ...) and logs its stack
   * trace with the finer level.
   * 
   * @param error
   */
  public void throwable(final Throwable error) {
    // Throws NullPointerException on a null error.
    error.printStackTrace(printWriter);
    finer(writer.toString());
    // Empties the shared buffer so the next stack trace does not include this one.
    writer.getBuffer().setLength(0);
  }

  /**
   * Logs a warning about a resource. The first occurrence of %%url%% in the
   * message is replaced by the quoted url. An empty url is written as
   * "unknown url", a data: url as "data url" and very long urls are shortened.
   * The class names and messages of the exception and all its causes are
   * appended to the message.
   * 
   * @param msg
   * @param url
   * @param exception
   */
  public void resourceWarning(String msg, final String url, Throwable exception) {
    // With an empty message, the output is just the quoted url.
    if (!StringToolkit.hasContent(msg))
      msg = "%%url%%";
    String substitute;
    if (!StringToolkit.hasContent(url))
      substitute = "unknown url";
    else if (url.startsWith("data:"))
      substitute = "data url";
    else if (url.length() > 250)
      substitute = url.substring(0, 120) + " ... " + url.substring(url.length()-120);
    else
      substitute = url;
    // If msg has no %%url%% placeholder, indexOf returns -1 and substring throws
    // StringIndexOutOfBoundsException. The "+7" is the length of the placeholder.
    msg = msg.substring(0, msg.indexOf("%%url%%")) + "\"" + substitute + "\"" +
    		msg.substring(msg.indexOf("%%url%%")+7);
    if (exception != null) {
      StringBuffer buffer = new StringBuffer(msg);
        // Walks the whole cause chain and appends each class name and any non-empty message, for
        // example ", java.io.IOException: timeout".
        do {
          buffer.append(", ").append(exception.getClass().getName());
          if (StringToolkit.hasContent(exception.getLocalizedMessage()))
              buffer.append(": ").append(exception.getLocalizedMessage());
          exception = exception.getCause();
          } while (exception != null);
        if (buffer.length() != msg.length())
            msg = buffer.toString();
    }
    warning(msg);
  }

  public void warning(final CSSParseException exception) throws CSSException {
    final StringBuffer msg = new StringBuffer("CSS Warning: ");
    msg.append(exception.getMessage());
    warning(msg.toString());
  }

  public void error(final CSSParseException exception) throws CSSException {
    final StringBuffer msg = new StringBuffer("CSS Error: ");
    msg.append(exception.getMessage());
    // CSS errors and fatal errors are logged only as warnings and never thrown, so parsing can
    // continue.
    warning(msg.toString());
  }

  public void fatalError(final CSSParseException exception) throws CSSException {
    final StringBuffer msg = new StringBuffer("CSS Fatal Error: ");
    msg.append(exception.getMessage());
    warning(msg.toString());
  }

}
