/*
 * Sends log records to the systemd journal by starting one systemd-cat process per message.
 * publish only queues work on a shared single-thread daemon executor, which formats the record and
 * runs writeToJournal, so messages are written in submission order without blocking the caller. If
 * the process cannot be started, the shared available flag is cleared, which stops every instance,
 * and the handler detaches from the logger it was given through addTo. A shutdown hook waits for
 * queued writes to finish.
 */
package com.dallator.pdfreactor.webservice.logging;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * A log handler that writes its content to journalctl / systemd.
 *
 */
public class SystemdLogHandler extends Handler {

  /**
   * Static and shared by every instance: once a process start fails, all handlers in the JVM stop
   * writing.
   */
  private static boolean available = true;
  /**
   * One worker thread processes queued messages in order, and the daemon flag lets the JVM exit
   * even while messages are still queued.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable);
    thread.setDaemon(true);
    return thread;
  });

  private Logger logger;

  static {
    // On shutdown, waits up to one minute for already queued messages before the JVM exits.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      executor.shutdown();
      try {
        executor.awaitTermination(1, TimeUnit.MINUTES);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }));
  }

  /**
   * Closes the output. Empty method.
   * 
   * @see java.util.logging.Handler#close()
   */
  @Override
  public void close() throws SecurityException {
    // does nothing
  }

  /**
   * Flushes the output. Empty method.
   * 
   * @see java.util.logging.Handler#flush()
   */
  @Override
  public void flush() {
    // does nothing
  }

  /**
   * Pipes the message to <code>journalctl</code> or <i>systemd</i>.
   * 
   * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
   */
  @Override
  public synchronized void publish(LogRecord record) {
    // The message is formatted on the executor thread, not on the calling thread.
    if (available && isLoggable(record)) {
      executor.execute(() -> writeToJournal(LoggingToolkit.formatMessage(record), "pdfreactor", record.getLevel()));
    }
  }

  /**
   * Records the logger so that writeToJournal can report failures through it and remove this
   * handler. Failure handling uses this field, so attach the handler through this method.
   */
  public void addTo(Logger logger) {
    this.logger = logger;
    logger.addHandler(this);
  }

  private void detachHandler() {
    if (logger != null) {
      logger.removeHandler(this);
    }
  }

  /**
   * Synchronized on the instance; combined with the single executor thread, writes never overlap.
   */
  private synchronized void writeToJournal(String message, String identifier, Level level) {

    if (available) {
      try {
        int priority = toSyslogPriority(level);
        Process journal = new ProcessBuilder("systemd-cat", "-t", identifier, "-p", Integer.toString(priority))
            .redirectOutput(ProcessBuilder.Redirect.PIPE).start();

        // Closing the stream ends systemd-cat's input, so waitFor below can return once the
        // message is written.
        try (OutputStream outputStream = journal.getOutputStream()) {
          OutputStreamWriter writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
          writer.write(message);
          writer.close();
        } catch (IOException e) {
          logger.log(Level.WARNING, "SystemdLogger was unable to pipe message to journalctl / systemd log: \n" + e.getMessage());
          // A failed write detaches only this handler and leaves available set, unlike a failed
          // process start.
          detachHandler();
        }

        try {
          journal.waitFor();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      } catch (IOException e) {
        logger.log(Level.WARNING, "SystemdLogger could not initiate journactl / systemd logging: \n" + e.getMessage());
        available = false;
        detachHandler();
      }
    }
  }

  /**
   * Maps JDK levels to syslog priorities: SEVERE gives 2, WARNING 4, CONFIG 5, INFO 6. FINE and
   * every other level, for example FINEST, give 7.
   */
  private int toSyslogPriority(Level level) {
    // syslog priority numbers

    int priority = 7;
    if (level.equals(Level.SEVERE)) {
      // critical
      priority = 2;
    } else if (level.equals(Level.WARNING)) {
      // warning
      priority = 4;
    } else if (level.equals(Level.CONFIG)) {
      // notice
      priority = 5;
    } else if (level.equals(Level.INFO)) {
      // info
      priority = 6;
    } else {
      // debug
      priority = 7;
    }

    return priority;
  }
}
