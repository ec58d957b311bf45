package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;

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
      // The paragraph is long enough to wrap in the 800 pixel wide frame.
      String paragraph = "<p>probe text" + " that wraps".repeat(60) + "</p>";
      do {
        editor.getAPIWrapper().setBodyFragment(paragraph);
        Thread.sleep(500);
      } while (System.currentTimeMillis() < end && !editor.getAPIWrapper().getBodyFragment().contains("probe text"));
      assertTrue(editor.getAPIWrapper().getBodyFragment().contains("probe text"), editor.getAPIWrapper().getDocument());

      // Its lines stack: each line of the view starts where the line before it ends.
      boolean[] stacked = new boolean[1];
      do {
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> stacked[0] = linesStack(editor.getXMLComponent().getViewRoot()));
      } while (System.currentTimeMillis() < end && !stacked[0]);
      assertTrue(stacked[0], "the wrapped paragraph's lines do not stack");

    } finally {
      applet.stop();
      applet.destroy();
      SwingUtilities.invokeAndWait(frame::dispose);
    }
  }

  /** True when some box holds several lines and each of its lines starts at the bottom of the one before. */
  private static boolean linesStack(BlockBox box) {
    if (box.hasInlineFormattingData()) {
      LineBox line = box.getInlineFormattingData().getFirstLine();
      if (line != null && line.getNextLine() != null) {
        for (; line.getNextLine() != null; line = line.getNextLine()) {
          if (line.getHeight() <= 0 || line.getNextLine().getYPos() != line.getBottom()) {
            return false;
          }
        }
        return true;
      }
    }
    for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (linesStack(child)) {
        return true;
      }
    }
    return false;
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
