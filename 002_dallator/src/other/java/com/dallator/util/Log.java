package com.dallator.util;

import com.dallator.util.beans.BeanObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;

/**
 * A simple class for logging messages
 * 
 */
public class Log extends BeanObject implements ErrorHandler {

  /**
   * Name of the bound property fired when setLogger replaces the logger with a different one.
   */
  public static final String LOGGER_PROPERTY = "logger";
  public static final Logger defaultLogger = null;

  private static final boolean DEBUG         = false;

  /**
   * Starts as null, so every logging method below is a no-op until setLogger supplies a logger.
   */
  private Logger logger                      = defaultLogger;

  public void setLogger(Logger logger) {
    if (!ObjectUtils.isEqual(logger, this.logger)) {
      Logger oldValue = this.logger;
      this.logger = logger;
      firePropertyChange(LOGGER_PROPERTY, oldValue, this.logger);
    }
  }

  public Logger getLogger() {
    return logger;
  }
  
  public void severe(String msg) {
    if (logger != null) {
      logger.severe(msg);
    }
  }
  
  public void warning(String msg) {
    if (logger != null) {
      logger.warning(msg);
    }
  }

  public void info(String msg) {
    if (logger != null) {
      logger.info(msg);
    }
  }
  
  public boolean isLogInfo() {
    return logger != null && logger.isLoggable(Level.INFO);
  }
  
  public void config(String msg) {
    if (logger != null) {
      logger.config(msg);
    }
  }

  public void fine(String msg) {
    if (logger != null) {
      logger.fine(msg);
    }
  }

  public void finer(String msg) {
    if (logger != null) {
      logger.finer(msg);
    }
  }

  public void finest(String msg) {
    if (logger != null) {
      logger.finest(msg);
    }
  }

  /**
   * The full stack trace is logged at FINER, so it appears only when that level is enabled; a null
   * throwable throws NullPointerException.
   */
  public void throwable(Throwable t) {
    StringWriter sw = new StringWriter();
    t.printStackTrace(new PrintWriter(sw));
    finer(sw.toString());
  }

  
  /**
   * Logs a generic warning about an error accessing a resource, appending the resource
   * url and causes if given.
   * 
   * @param resource A template for the resource. May contain a macro "%%url%%" which will be
   *                 replaced by the URL.
   * @param url      The URL of the resource the warning is based on.
   * @param throwable An optional throwable to log.
   */
  public void resourceWarning(String resource, String url, Throwable throwable) {
    // An empty template falls back to just the quoted URL.
    if (!Strings.isNotEmpty(resource)) {
      resource = "%%url%%";
    }
    if (!Strings.isNotEmpty(url)) {
      url = "unknown url";
    } else {
      // Data URLs carry their content inline, so only a placeholder is logged instead of the
      // payload.
      if (url.startsWith("data:")) {
        url = "data url";
      } else if (url.length() > 250) {
        url = url.substring(0, 120) + " ... " + url.substring(url.length() - 120);
      }
    }
    // Replaces every occurrence of the macro; 7 is the macro's length. Scanning resumes after each
    // inserted URL, so a URL containing the macro itself is not expanded again.
    int macroIndex = resource.indexOf("%%url%%");
    while(macroIndex >= 0) {
      resource = resource.substring(0, macroIndex) + "\"" + url + "\"" + resource.substring(macroIndex + 7);
      macroIndex = resource.indexOf("%%url%%", macroIndex + url.length() + 2);
    }
    if (throwable != null) {
      StringBuffer buffer = new StringBuffer(resource);
      // Walks the whole cause chain, appending each class name and any non-empty message,
      // separated by commas.
      do {
        buffer.append(", ").append(throwable.getClass().getName());
        if (Strings.isNotEmpty(throwable.getLocalizedMessage())) {
          buffer.append(": ").append(throwable.getLocalizedMessage());
        }
        throwable = throwable.getCause();
      } while (throwable != null);
      if (buffer.length() != resource.length()) {
        resource = buffer.toString();
      }
    }
    warning(resource);
  
  }
  
  // 
  // ErrorHandler
  //

  @Override
  public void warning(CSSParseException exception) throws CSSException {
    // All three CSS severities are logged as warnings; none of them throws, so parsing continues.
    warning("CSS Warning: " + exception.getMessage());
  }

  @Override
  public void error(CSSParseException exception) throws CSSException {
    warning("CSS Error: " + exception.getMessage());
  }

  @Override
  public void fatalError(CSSParseException exception) throws CSSException {
    warning("CSS Fatal Error: " + exception.getMessage());
  }
}
