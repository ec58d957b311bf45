/*
 * Runs an HTML source through JTidy to produce loose-doctype XHTML and returns it as a string in
 * the source's own encoding. Any text before an XML declaration is dropped first, unless it
 * contains a CDATA start. JTidy's diagnostics reach the container as messages through a listener,
 * each tagged with the name of the latest source stage. JTidy's own error stream goes to a writer
 * that discards everything.
 */
package com.dallator.xml.sourceloader.cleanup;

import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.SourceStage;
import com.dallator.xml.sourceloader.XMLContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

import org.w3c.tidy.Tidy;
import org.w3c.tidy.TidyMessage;
import org.w3c.tidy.TidyMessageListener;
import org.xml.sax.SAXException;

/**
 * Cleans up a <code>HTML</code> document using JTidy.
 */
public class Jtidy extends Cleanup {

    /**@inheritDoc*/
    public String cleanup(XMLContainer container, XMLSource xmlSource) 
                                    throws IOException, SAXException {
        if (container != null) {
            log.finer("Cleanup with JTidy.");

            stripContentBeforeXmlDeclaration(container);   
            String encoding = xmlSource.getEncoding();
            
            Tidy tidy = new Tidy();
            tidy.setDocType("loose");
            tidy.setXHTML(true);
            tidy.setForceOutput(true);
            // Input and output use the same encoding, so decoding the result bytes with that
            // encoding on return gives back the text JTidy wrote.
            tidy.setInputEncoding(encoding);
            tidy.setOutputEncoding(encoding);
            tidy.setMessageListener(new TidyListener(container));
            tidy.setIndentContent(true);
            tidy.setTabsize(1);
            tidy.setWord2000(true);
            // Errors written to this stream are thrown away, but JTidy still reports each
            // diagnostic to the listener set above.
            tidy.setErrout(new PrintWriter(new EmptyWriter()));

            Reader source = getReader();
            // JTidy writes its XHTML into this buffer as bytes in the output encoding.
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            tidy.parse(source, result);
            return new String(result.toByteArray(), encoding);
        }
        return null;
    }
    
    private void stripContentBeforeXmlDeclaration(XMLContainer container) {
        if ((currentContent != null) && (container != null)) {
            int start = currentContent.indexOf("<?xml");
            // Content is only trimmed when the declaration starts after position 0; -1 (no
            // declaration) and 0 (declaration already first) leave it alone. Example: "ab<?xml
            // ..." gives start 2, the prefix "ab" has no CDATA, so the content becomes "<?xml
            // ...".
            if (start > 0) {
                if (currentContent.substring(0, start).indexOf("<![CDATA[") == -1) { // content containing CDATA is kept
                    log.finer("Cleanup XML declaration. Content before \"<?xml\" was removed.");
                    // Reported with severity 3, the same value toSeverity gives JTidy errors, and
                    // with line and column 0.
                    container.addMessage(3, 0, 0, currentStageName(container), "SourceLoader", "Content before \"<?xml\" was removed.");
                    currentContent = currentContent.substring(start);
                }
            }
        }
    }
    
    private String currentStageName(XMLContainer container) {
        if (container != null) {
            SourceStage sourceStage = container.getLastSourceStage();
            if (sourceStage != null) {
                return sourceStage.getName();
            }
        }
        // "Global" is used when there is no container or it has no source stage yet.
        return "Global";
    }

    private class TidyListener implements TidyMessageListener {
    
        // members
        private XMLContainer container = null;
        
        // construction
        public TidyListener(XMLContainer container) {
            this.container = container;
        }
        
        // implementation callback
        public void messageReceived(TidyMessage message) {
            // The container is never null here, because the listener is only created inside
            // cleanup's null check.
            container.addMessage(toSeverity(message.getLevel()),
                                 message.getLine(),
                                 message.getColumn(),
                                 currentStageName(container),
                                 "JTidy",
                                 message.getMessage());
        }

        // helpers
        private int toSeverity(TidyMessage.Level level) {
            // Levels map in descending order, ERROR 3, WARNING 2, INFO 1; any other level becomes
            // 0.
            if (level == TidyMessage.Level.ERROR) {
                return 3;
            }
            else if (level == TidyMessage.Level.WARNING) {
                return 2;
            }
            else if (level == TidyMessage.Level.INFO) {
                return 1;
            }
            return 0;
        }
    
    }

    /**
     * Accepts every write and keeps nothing; flush and close do nothing either.
     */
    private static class EmptyWriter extends Writer {

        public void close() throws IOException {
        }

        public void flush() throws IOException {
        }

        public void write(char[] buffer, int offset, int length) 
                                            throws IOException {
        }
        
    }
}
