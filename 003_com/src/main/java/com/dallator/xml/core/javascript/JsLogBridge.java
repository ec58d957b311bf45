/*
 * Routes a GraalJS context's standard output, standard error and engine log records into the
 * application Log, all at info level and only while info logging is on. configureBuilder has to be
 * applied to a Context.Builder before the context is built. reportTermination forwards to whatever
 * EventLoop setHandler stored.
 */
package com.dallator.xml.core.javascript;

import com.dallator.graalvm.polyglot.Context;
import com.dallator.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class JsLogBridge {

  private static final int FINE_LEVEL = Level.FINE.intValue();

  private final Log log;
  private EventLoop handler;

  public JsLogBridge(final Log log) {
    this.log = log;
  }

  public void setHandler(final EventLoop handler) {
    this.handler = handler;
  }

  /**
   * Requires setHandler to have been called first; with no handler stored, this call fails with a
   * NullPointerException.
   */
  public void reportTermination(TerminationReason reason, String msg) {
    handler.terminateWith(reason, msg);
  }

  public void configureBuilder(final Context.Builder b) {
    b.out(new LogStream(log, false));
    b.err(new LogStream(log, true));
    b.logHandler(new LogHandler(log));
  }

  // -----------------------------------------------------------------------------------------------------------------

  private static final class LogHandler extends Handler {

    private final Log log;

    private LogHandler(final Log log) {
      this.log = log;
    }

    @Override
    public void publish(LogRecord record) {
      if (!log.isLogInfo()) {
        return;
      }
      // Only records above FINE pass, so CONFIG, INFO, WARNING and SEVERE all become info entries
      // tagged with the lowercased level, as in "JS: warning: text".
      if (record.getLevel().intValue() > FINE_LEVEL) {
        log.info("JS: " + record.getLevel().toString().toLowerCase() + ": " + record.getMessage());
      }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() throws SecurityException {
    }

  }

  // --------------------------------------------------------------------------

  private static final class LogStream extends OutputStream {

    private final Log log;
    private final String prefix;

    private LogStream(final Log log, final boolean err) {
      this.log = log;
      prefix = err ? "JS: err: " : "JS: out: ";
    }

    @Override
    public void write(final int b) throws IOException {
      if (!log.isLogInfo()) {
        return;
      }
      write(new byte[] { (byte) b });
    }

    @Override
    public void write(final byte[] b) throws IOException {
      if (!log.isLogInfo()) {
        return;
      }
      write(b, 0, b.length);
    }

    @Override
    public void write(final byte[] b, final int off, final int len)
        throws IOException {
      if (!log.isLogInfo()) {
        return;
      }
      // Each write call becomes one log entry, decoded as UTF-8 and trimmed, so a trailing newline
      // is dropped; a byte written alone through write(int) forms an entry of its own.
      log.info(prefix + new String(b, off, len, StandardCharsets.UTF_8).trim());
    }

  }

}
