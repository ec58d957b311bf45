package com.dallator.eong;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * <code>Logger</code> for edit-on NG.
 */
public class EditorLogger
  extends Logger
{
  public EditorLogger()
  {
    // An anonymous logger, not registered with the LogManager.
    super(null, null);

    setParent(LogManager.getLogManager().getLogger(""));
    // Parent handlers are switched off so each record is printed once, by the stdout handler only.
    setUseParentHandlers(false);
    setLevel(Level.INFO);
    addHandler(new StdoutHandler());
  }

  /**
   * Sets log level from string.
   * @param level new log level
   */
  public void setLogLevel(String level)
  {
    try {
      // Accepts level names in any case and with surrounding spaces, e.g. " fine " becomes FINE; a
      // null or unknown name logs a warning and keeps the current level.
      setLevel(Level.parse(level.trim().toUpperCase()));
    }
    catch(Exception e) {
      warning("Could not set log level \"" + level + "\"");
    }
  }

  /**
   * A <code>Handler</code> to be added to <code>Logger</code> to redirect output to <code>stdout</code>.
   */
  private class StdoutHandler
    extends Handler
  {

    public void close() throws java.lang.SecurityException
    {
    }

    public void flush()
    {
    }

    public void publish(LogRecord record)
    {
      // Prints only the level and raw message; parameters and attached exceptions are not shown.
      System.out.println("[" + record.getLevel().getName() + "] " + record.getMessage());
    }
  }
}
