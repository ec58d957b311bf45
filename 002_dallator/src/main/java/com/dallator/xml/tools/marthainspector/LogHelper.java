/*
 * Builds a private console logger at the constructor's end and converts between logging levels and
 * small integer codes. The logger accepts every level, sends records only to its own console
 * handler, and formats each record as a bracketed, padded level name followed by the message.
 * levelToInt and intToLevel are static and map the same nine levels in the same order, so known
 * levels round-trip through 0 to 8.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.util.ObjectUtils;

import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogHelper {

  private Logger  logger = Logger.getAnonymousLogger();
  private String  name;

  public LogHelper(String name) {
    logger.setLevel(Level.ALL);
    // Stops records from also reaching the root logger's handlers, so each message is printed
    // once, by the handler added below.
    logger.setUseParentHandlers(false);
    ConsoleHandler consoleHandler = new ConsoleHandler();
    consoleHandler.setLevel(Level.ALL);
    consoleHandler.setFormatter(new LogFormatter());
    logger.addHandler(consoleHandler);
    setName(name);
  }

  public Logger getLogger() {
    return logger;
  }

  public void setName(String name) {
    if (!ObjectUtils.isEqual(name, this.name)) {
      this.name = name;
    }
  }

  public String getName() {
    return name;
  }

  private static String[] levelNames() {
    return new String[]{"None", "Severe", "Warning", "Info", "Config", "Fine", "Finer", "Finest", "All"};
  }

  /**
   * Null and any level outside the nine standard ones map to 0, the same code as OFF, so such
   * levels do not survive a round trip through intToLevel.
   */
  public static int levelToInt(Level level) {
    if (level != null) {
      if (level.equals(Level.OFF)) {
        return 0;
      }
      else if (level.equals(Level.SEVERE)) {
        return 1;
      }
      else if (level.equals(Level.WARNING)) {
        return 2;
      }
      else if (level.equals(Level.INFO)) {
        return 3;
      }
      else if (level.equals(Level.CONFIG)) {
        return 4;
      }
      else if (level.equals(Level.FINE)) {
        return 5;
      }
      else if (level.equals(Level.FINER)) {
        return 6;
      }
      else if (level.equals(Level.FINEST)) {
        return 7;
      }
      else if (level.equals(Level.ALL)) {
        return 8;
      }
      else {
        return 0;
      }
    }
    else {
      return 0;
    }
  }

  /**
   * Any value outside 0 to 8, negative ones included, yields OFF.
   */
  public static Level intToLevel(int i) {
    switch (i) {
      case 0: { return Level.OFF;    }
      case 1: { return Level.SEVERE; }
      case 2: { return Level.WARNING; }
      case 3: { return Level.INFO;    }
      case 4: { return Level.CONFIG; }
      case 5: { return Level.FINE;    }
      case 6: { return Level.FINER;  }
      case 7: { return Level.FINEST; }
      case 8: { return Level.ALL;    }
      default: { return Level.OFF;   }
    }
  }

  final class LogFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
      StringBuffer result = new StringBuffer();
      String level = record.getLevel().getName();
      result.append("[");
      result.append(level);
      result.append("] ");
      // Pads the bracketed name to seven characters so messages line up: "INFO" gets 3 spaces
      // ("[INFO]    - msg"), "WARNING" none, and longer names are clamped to 0 spaces.
      int length = Math.max(0, 7 - level.length());
      for (int i = 0; i < length; i++) {
        result.append(" ");
      }
      result.append("- ");
      result.append(record.getMessage());
      result.append(ObjectUtils.getLineSeparator());
      return result.toString();
    }

  }

}
