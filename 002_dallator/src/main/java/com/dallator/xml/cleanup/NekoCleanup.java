/*
 * Turns the content into XHTML with JTidy. Any text before an XML declaration is removed first,
 * unless that text holds a CDATA opener. Tidy is then set to a loose doctype, XHTML output, forced
 * output, and one encoding for both input and output. Tidy messages are copied into the
 * ProcessingResult as log entries, with severities 3 to 0 and a label taken from the last snapshot
 * or "Global". Tidy's own error stream is discarded, and the output buffer is decoded with the
 * source's encoding.
 */
package com.dallator.xml.cleanup;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.load.ProcessingResult;
import com.dallator.xml.load.Snapshot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;
import org.xml.sax.SAXException;

/**
 * Cleans up HTML with help of JTidy.
 */
public class NekoCleanup extends CleanupProcessor {

  @Override
  public String cleanup(ProcessingResult processingResult, XMLSource source) throws IOException, SAXException {
    if(processingResult != null) {
      log.finer("Cleanup with JTidy.");

      // This must run before toReader below, because it reassigns content and the reader is
      // created from the current value.
      stripLeadingGarbage(processingResult);

      final String encoding = source.getEncoding();
      final Tidy tidy = new Tidy();
      tidy.setDocType("loose");
      tidy.setXHTML(true);
      // Forced output makes Tidy write a document even when it reports errors, so the caller still
      // gets a result.
      tidy.setForceOutput(true);
      tidy.setInputEncoding(encoding);
      tidy.setOutputEncoding(encoding);
      tidy.setMessageListener(new TidyMessageAdapter(processingResult));

      tidy.setIndentContent(true);
      tidy.setTabsize(1);
      tidy.setWord2000(true);

      // Messages already reach the ProcessingResult through the listener, so Tidy's error stream
      // goes to a writer that drops everything.
      tidy.setErrout(new PrintWriter(new NullWriter()));
      final ByteArrayOutputStream doc = new ByteArrayOutputStream();
      tidy.parse(toReader(), doc);

      final String result = new String(doc.toByteArray(), encoding);
      return result;
    }
    return null;
  }

  /**
   * The content is cut only when "<?xml" occurs after position 0. For example, "abc<?xml ..."
   * gives pos 3 and keeps "<?xml ...". If pos is 0 or -1, nothing changes. The cut is also skipped
   * when the text before the declaration contains "<![CDATA[".
   */
  private void stripLeadingGarbage(ProcessingResult processingResult) {
    if(content != null && processingResult != null) {
      int pos = content.indexOf("<?xml");
      if(pos > 0) {
        String beforeDec = content.substring(0, pos);
        if(beforeDec.indexOf("<![CDATA[") == -1) {
          log.finer("Cleanup XML declaration. Content before \"<?xml\" was removed.");
          processingResult.addLogEntry(3, 0, 0, describeSource(processingResult), "SourceLoader", "Content before \"<?xml\" was removed.");
          content = content.substring(pos);
        }
      }
    }
  }

  private class TidyMessageAdapter implements TidyMessageListener {

    private ProcessingResult target = null;

    public TidyMessageAdapter(ProcessingResult processingResult) {
      target = processingResult;
    }

    public void messageReceived(TidyMessage message) {
      target.addLogEntry(toSeverity(message.getLevel()), message.getLine(), message.getColumn(), describeSource(target), "JTidy", message.getMessage());
    }

    /**
     * ERROR maps to 3, WARNING to 2 and INFO to 1, and every other level maps to 0.
     */
    private int toSeverity(TidyMessage.Level level) {
      if(level == TidyMessage.Level.ERROR) {
        return 3;
      }
      else if(level == TidyMessage.Level.WARNING) {
        return 2;
      }
      else if(level == TidyMessage.Level.INFO) {
        return 1;
      }
      return 0;
    }
  }

  /**
   * Uses the label of the result's last snapshot as the source name, falling back to "Global" when
   * there is no result or no snapshot.
   */
  private String describeSource(ProcessingResult processingResult) {
    if(processingResult != null) {
      Snapshot snapshot = processingResult.getLastSnapshot();
      if(snapshot != null) {
        return snapshot.getLabel();
      }
    }
    return "Global";
  }

  private static class NullWriter extends Writer {

    public void close() throws IOException {
    }

    public void flush() throws IOException {
    }

    public void write(char[] characters, int offset, int length) throws IOException {
    }
  }
}
