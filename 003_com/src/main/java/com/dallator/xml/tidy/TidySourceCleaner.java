package com.dallator.xml.tidy;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.html.NamePair;
import com.dallator.xml.htmlmodel.ParseState;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;
import org.xml.sax.SAXException;

/**
 * Cleaner that uses JTidy.
 */
public class TidySourceCleaner extends Cleaner {


    /**
     * Message listener that redirects log messages to the specified log.
     */
    private class TidyMessageAdapter implements TidyMessageListener {

        private ParseState log = null;

        /**
         * Constructs new TidyMessageAdapter.
         *
         * @param log The log.
         */
        public TidyMessageAdapter(ParseState log) {
            this.log = log;
        }

        /**
         * Gets notified for each message.
         *
         * @param message Contains message information.
         */
        @Override
        public void messageReceived(TidyMessage message) {
            log.addRecord(severityOf(message.getLevel()),
                    message.getLine(), message.getColumn(), sourceName(log),
                    "JTidy", message.getMessage());
        }

        /**
         * Converts to log entry severity.
         *
         * @param level Tidy Level.
         * @return Severity value for the log (3 error, 2 warning, 1 info, 0 otherwise).
         */
        private int severityOf(TidyMessage.Level level) {
            if (level == TidyMessage.Level.ERROR) {
                return 3;
            }
            else if (level == TidyMessage.Level.WARNING) {
                return 2;
            }
            else if (level == TidyMessage.Level.INFO) {
                return 1;
            }
            else {
                // Any other level, such as a summary, maps to 0.
                return 0;
            }
        }
    }

    /**
     * This writer swallow all output.
     */
    private static class NullWriter extends Writer {

        /**
         * Swallow.
         */
        @Override
        public void close() throws IOException {
            // Swallow.
        }

        /**
         * Swallow.
         */
        @Override
        public void flush() throws IOException {
            // Swallow.
        }

        /**
         * Swallow.
         */
        @Override
        public void write(char[] chars, int offset, int length) throws IOException {
            // swallow.
        }
    }

    /**
     * Cleanup content with JTidy and update log.
     *
     * @param log The log that is updated with information about
     *            possible wrong html elements.
     * @param source The source to clean.
     * @return Newly generated XML-Content. Null if no log was given.
     */
    @Override
    public String clean(ParseState log, XMLSource source) throws IOException, SAXException {
        if (log != null) {
            this.log.debug("Cleanup with JTidy.");
            //  Strip content before the XML declaration
            stripBeforeXmlDeclaration(log);
            String encoding = source.getEncoding();
            Tidy tidy = new Tidy();
            tidy.setDocType("loose");
            tidy.setXHTML(true);
            // This makes Tidy write output even when it finds errors, so the writer is not left
            // empty.
            tidy.setForceOutput(true);
            // Input and output use the source's encoding, so the result keeps the same encoding.
            tidy.setInputEncoding(encoding);
            tidy.setOutputEncoding(encoding);
            tidy.setMessageListener(new TidyMessageAdapter(log));
            tidy.setIndentContent(true);
            tidy.setTabsize(1);
            tidy.setWord2000(true);
            // Tidy's own report text is discarded; messages still reach the log through the
            // listener set above.
            tidy.setErrout(new PrintWriter(new NullWriter()));
            StringWriter writer = new StringWriter();
            tidy.parse(asReader(), writer);
            return writer.toString();
        }
        else {
            // Without a log, nothing is parsed and the content is left as is.
            return null;
        }
    }

    /**
     * Removes any content before "<?xml", unless that content contains
     * a CDATA section.
     *
     * @param log The log for messages.
     */
    private void stripBeforeXmlDeclaration(ParseState log) {
        if ((content != null) && (log != null)) {
            int xmlDeclarationStart = content.indexOf("<?xml");
            // Index 0 means nothing precedes the declaration and -1 means there is none, so both
            // are left alone. Text before a "<![CDATA[" is kept because that "<?xml" may be
            // literal text inside the section. Example: "ab<?xml ..." gives index 2, and "ab" is
            // dropped.
            if ((xmlDeclarationStart > 0) &&
                    (content.substring(0, xmlDeclarationStart).indexOf("<![CDATA[") == -1)) {
                this.log.debug("Cleanup XML declaration. Content before \"<?xml\" was removed.");
                log.addRecord(3, 0, 0, sourceName(log),
                        "SourceLoader", "Content before \"<?xml\" was removed.");
                content = content.substring(xmlDeclarationStart);
            }
        }
    }

    /**
     * Gets the current source name from log.
     *
     * @param log The log.
     * @return The name.
     */
    private String sourceName(ParseState log) {
        if (log != null) {
            NamePair lastPair = log.lastPair();
            if (lastPair != null) {
                return lastPair.getName();
            }
        }
        // This is used when there is no log or no last pair.
        return "Global";
    }
}
