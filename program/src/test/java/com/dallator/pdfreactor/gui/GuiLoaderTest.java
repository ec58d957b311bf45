package com.dallator.pdfreactor.gui;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.pdfreactor.legacy.PDFreactor;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/** The preview GUI: its PDF export path, and (with a display only) its start through launch. */
class GuiLoaderTest {

  /** What the GUI's "create PDF" dialog does with the edited source (CreatePdfDialog's render thread): runs headless. */
  @Test
  void exportsEditedSourceToPdf() throws Exception {
    String content = "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>T</title></head><body><p>Preview</p></body></html>";
    InputSource source = new InputSource();
    source.setByteStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    source.setSystemId("file:/preview/index.html");
    source.setEncoding("UTF-8");
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    new PDFreactor().renderDocument(source, out);

    assertTrue(out.toString(StandardCharsets.ISO_8859_1).startsWith("%PDF"));
  }

  /** The dialog's "no cleanup" choice: ill-formed XHTML is parsed as it stands, not repaired. */
  @Test
  void noCleanupLeavesIllFormedXhtmlUnrepaired() {
    PDFreactor reactor = new PDFreactor();
    reactor.setDocumentType(PDFreactor.DOCTYPE_XHTML);
    reactor.setCleanupTool(PDFreactor.CLEANUP_NONE);
    assertThrows(SAXParseException.class, () -> reactor.renderDocumentFromContent("<html><body><p>One<br>Two</p></body></html>"));
  }

  @Test
  void launchShowsMainFrame() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the preview GUI needs a display");
    GuiLoader.launch(new String[0]);
    try {
      long end = System.currentTimeMillis() + 60_000;
      while (System.currentTimeMillis() < end && Arrays.stream(Frame.getFrames()).noneMatch(Frame::isShowing)) {
        Thread.sleep(200);
      }
      assertTrue(Arrays.stream(Frame.getFrames()).anyMatch(Frame::isShowing), "no frame shown after launch");
    } finally {
      SwingUtilities.invokeAndWait(() -> Arrays.stream(Frame.getFrames()).forEach(Frame::dispose));
    }
  }
}
