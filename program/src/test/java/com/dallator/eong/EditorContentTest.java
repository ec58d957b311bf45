package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.dallator.eong.api.APIWrapper;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** What the editor's API reads back: a document in its own encoding, and content set or inserted with its markup. */
class EditorContentTest {

  /** Parses markup as the editor parses a fragment (XHTML, else cleaned up as HTML). */
  private static Document parseFragment(String html) throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument(html);
    source.setEncoding("UTF-8");
    XMLProcessor processor = new XMLProcessor();
    processor.setCleanup(2);
    processor.setDocumentType(2);
    return processor.process(source).getDocument();
  }

  private static String serialize(Node node, String encoding) {
    XMLSerializer serializer = new XMLSerializer();
    serializer.setPrettyPrint(false);
    serializer.setXMLDeclaration(false);
    serializer.setEncoding(encoding);
    return serializer.serialize(node);
  }

  @Test
  void nonAsciiTextIsWrittenInTheDocumentEncoding() throws Exception {
    // Writing checks each character against the encoding, which the WHATWG encoding labels name.
    Node body = parseFragment("<html><body><p>Caf\u00e9\u00a0\u20ac</p></body></html>").getElementsByTagName("body").item(0);
    assertEquals("<body><p>Caf\u00e9\u00a0&euro;</p></body>", serialize(body, "ISO-8859-1"));
    assertEquals("<body><p>Caf\u00e9\u00a0\u20ac</p></body>", serialize(body, "windows-1252"));
  }

  @Test
  void htmlFragmentKeepsItsElements() throws Exception {
    assertEquals("<html><head></head><body>plain <em>em</em> <strong>strong</strong></body></html>",
        serialize(parseFragment("plain <em>em</em> <strong>strong</strong>").getDocumentElement(), "UTF-8"));
    assertEquals("<html><head></head><body><h2>Replaced</h2><p>New body <b>content</b>.</p></body></html>",
        serialize(parseFragment("<h2>Replaced</h2><p>New body <b>content</b>.</p>").getDocumentElement(), "UTF-8"));
  }

  @Test
  void apiReadsBackNonAsciiAndInsertsContentWithItsMarkup(@TempDir Path codeBase) throws Exception {
    // JApplet's constructor throws HeadlessException without a display.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the applet needs a display");
    URL base = codeBase.toUri().toURL();
    String template = "<html><head><title>T</title></head><body><p>Caf\u00e9 cr\u00e8me</p><h2>Next</h2></body></html>";
    Main applet = new Main();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) {
        return "ACTIONMAP".equals(name) ? "{}" : "TEMPLATE".equals(name) ? template : null;
      }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    JFrame frame = new JFrame();
    SwingUtilities.invokeAndWait(() -> {
      frame.add(applet);
      frame.setSize(800, 600);
      frame.setVisible(true);
    });
    try {
      applet.init();
      applet.start();
      long end = System.currentTimeMillis() + 60_000;
      while (System.currentTimeMillis() < end && !bodyOf(applet.editor).contains("Next")) {
        Thread.sleep(200);
      }
      APIWrapper api = applet.editor.getAPIWrapper();
      // The template declares no encoding, so the document is written as ISO-8859-1.
      assertTrue(api.getDocument().contains("<p>Caf\u00e9 cr\u00e8me</p>"), api.getDocument());
      assertEquals("<p>Caf\u00e9 cr\u00e8me</p><h2>Next</h2>", api.getBodyFragment());

      // Each insertion goes where the one before it left the caret: at the end of what it inserted.
      api.moveCaret("//p", true);
      api.insertContent("<b>INS</b>");
      api.insertContent("<p>Block</p>");
      api.insertImage("pic.png", "20", "30", "0", "A");
      assertEquals("<p>Caf\u00e9 cr\u00e8me<b>INS</b></p>"
          + "<p>Block<img alt=\"A\" border=\"0\" height=\"20\" src=\"pic.png\" width=\"30\"/></p><h2>Next</h2>",
          api.getBodyFragment());
    } finally {
      applet.stop();
      applet.destroy();
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }

  /** The loader thread of init builds the document manager, the API and the document in turn. */
  private static String bodyOf(Editor editor) {
    try {
      return editor.getAPIWrapper().getBodyFragment();
    } catch (RuntimeException stillLoading) {
      return "";
    }
  }
}
