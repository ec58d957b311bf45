package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The editor applet, hosted as an applet host does (stub, init, start): it loads its editor and takes content through its API. */
class MainTest {

  @Test
  void appletLoadsEditorAndTakesBodyContent(@TempDir Path codeBase) throws Exception {
    // JApplet's constructor throws HeadlessException without a display.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the applet needs a display");
    URL base = codeBase.toUri().toURL();
    Main applet = new Main();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      // A page hands the editor its action definitions; none are needed here.
      public String getParameter(String name) { return "ACTIONMAP".equals(name) ? "{}" : null; }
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
      Editor editor = applet.editor;
      long end = System.currentTimeMillis() + 60_000;
      while (System.currentTimeMillis() < end && !hasDocument(editor)) {
        Thread.sleep(200);
      }
      assertTrue(hasDocument(editor), "the editor did not load a document");

      // The loader thread may still be binding the document it made when the API first answers,
      // so the fragment is set again until it is read back (or the time is up).
      do {
        editor.getAPIWrapper().setBodyFragment("<p>probe text</p>");
        Thread.sleep(500);
      } while (System.currentTimeMillis() < end && !editor.getAPIWrapper().getBodyFragment().contains("probe text"));
      assertTrue(editor.getAPIWrapper().getBodyFragment().contains("probe text"), editor.getAPIWrapper().getDocument());
    } finally {
      applet.stop();
      applet.destroy();
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }

  /** The loader thread of init builds the document manager, the API and a new document in turn. */
  private static boolean hasDocument(Editor editor) {
    try {
      return editor.getDocumentManager() != null && editor.getAPIWrapper() != null
          && !editor.getAPIWrapper().getDocument().isEmpty();
    } catch (RuntimeException stillLoading) {
      return false;
    }
  }
}
