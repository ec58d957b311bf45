package com.dallator.xml.tools.marthainspector.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.pdfreactor.gui.GuiLoader;
import com.dallator.w3c.dom.stylesheets.LinkStyle;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The preview GUI started through GuiLoader with a document beside its linked sheet (needs a display). */
class PreviewGuiTest {

  private static JavaScriptConsole console;

  @BeforeAll
  static void launch() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the preview GUI needs a display");
    Path dir = Files.createTempDirectory("preview");
    Files.writeString(dir.resolve("sheet.css"), "p { color: green }");
    Path doc = dir.resolve("doc.html");
    Files.writeString(doc, "<html><head><title>Console Title</title><link rel=\"stylesheet\" href=\"sheet.css\"/></head><body><p>Text</p></body></html>");
    GuiLoader.launch(new String[] { doc.toUri().toString() });
    await(() -> {
      console = (JavaScriptConsole) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof JavaScriptConsole).findFirst().orElse(null);
      return console != null && view().getDocument() != null;
    });
  }

  @AfterAll
  static void close() throws Exception {
    SwingUtilities.invokeAndWait(() -> Arrays.stream(Frame.getFrames()).forEach(Frame::dispose));
  }

  private static ViewPanel view() {
    return console.app.getMultiView().getViewPanel1().getViewPanel();
  }

  private static boolean await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 30_000;
    boolean[] met = new boolean[1];
    while (!met[0] && System.currentTimeMillis() < end) {
      Thread.sleep(200);
      SwingUtilities.invokeAndWait(() -> {
        try {
          met[0] = condition.call();
        } catch (Exception e) {
          met[0] = false;
        }
      });
    }
    return met[0];
  }

  @Test
  void linkedSheetIsLoaded() throws Exception {
    int[] rules = new int[1];
    SwingUtilities.invokeAndWait(() -> {
      LinkStyle link = (LinkStyle) view().getDocument().getElementsByTagName("link").item(0);
      rules[0] = ((CSSStyleSheetImpl) link.getSheet()).getCssRules().getLength();
    });
    assertEquals(1, rules[0]);
  }

  @Test
  void javaScriptConsoleEvaluatesInTheDocument() throws Exception {
    Application app = console.app;
    SwingUtilities.invokeAndWait(() -> {
      app.getApplicationModule().setJavaScriptEnabled(true);
      app.getXMLSourceManager().reload();
    });
    await(() -> app.getJavaScriptContext() != null);
    SwingUtilities.invokeAndWait(() -> console.runScript("document.title"));
    assertTrue(console.outputArea.getText().contains("Successful: Console Title"), console.outputArea.getText());
  }

  @Test
  void systemConsoleShowsWhatIsWrittenToTheErrorStreamWhileEnabled() throws Exception {
    SystemConsole systemConsole = console.app.getSystemConsole();
    systemConsole.setExceptionsEnabled(true);
    try {
      System.err.println("written to the console");
    } finally {
      systemConsole.setExceptionsEnabled(false);
    }
    JScrollPane scroll = (JScrollPane) ((JPanel) systemConsole.getContentPane().getComponent(0)).getComponent(0);
    String text = ((JTextArea) scroll.getViewport().getView()).getText();
    assertTrue(text.contains("written to the console"), text);
  }
}
