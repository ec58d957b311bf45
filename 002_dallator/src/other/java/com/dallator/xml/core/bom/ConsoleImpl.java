/*
 * Console object that turns each call into one prefixed line. The prefix names the level, and the
 * arguments are joined with ", ". The line goes to the given Log at info level, or to standard
 * output when no Log was given.
 */
package com.dallator.xml.core.bom;

import com.dallator.util.Log;

/**
 * Implementation of the console browser object model object.
 */
public class ConsoleImpl extends AbstractBomObject {

  private Log logger;

  public ConsoleImpl(Log logger) {
    this.logger = logger;
  }

  public void log(Object... msgs) {
    logMessage("JSlog:     ", msgs);
  }

  public void debug(Object... msgs) {
    logMessage("JSdebug:   ", msgs);
  }

  public void info(Object... msgs) {
    logMessage("JSinfo:    ", msgs);
  }

  public void warn(Object... msgs) {
    logMessage("JSwarn:    ", msgs);
  }

  public void error(Object... msgs) {
    logMessage("JSerror:   ", msgs);
  }

  /**
   * With no arguments, only the prefix is emitted. With one argument, it is appended directly.
   * With several, each is followed by ", " and the final two characters are cut off. For example,
   * log("a", 1) emits "JSlog:     a, 1".
   */
  private void logMessage(String prefix, Object[] msgs) {
    if (msgs == null || msgs.length == 0) {
      emit(prefix);
    } else if (msgs.length == 1) {
      emit(prefix + msgs[0]);
    } else {
      final StringBuilder builder = new StringBuilder(prefix);
      for (Object msg : msgs) {
        builder.append(msg);
        builder.append(", ");
      }
      // Cut off last comma and space:
      emit(builder.substring(0, builder.length() - 2));
    }
  }

  void emit(String message) {
    if (logger != null) {
      logger.info(message);
    } else {
      System.out.println(message);
    }
  }
}
