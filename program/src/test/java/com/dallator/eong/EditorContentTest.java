package com.dallator.eong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.MediaTracker;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import com.dallator.eong.api.APIWrapper;
import com.dallator.eong.dialog.InfoDialog;
import com.dallator.eong.inplacetoolbar.InplaceToolbar;
import com.dallator.eong.util.ui.ContextMenu;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.tables.TableCellSplit;
import com.dallator.edf.xhtml.XHTMLEditorKit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.edf.xhtml.MSOfficeListConverter;
import com.dallator.edf.XMLEditorKit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.swing.FindPanel;
import com.dallator.util.swing.ScrollableMenu;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.invalidation.BoxRegistry;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.sourceloader.XMLProcessor;
import com.dallator.xml.sourceloader.XMLSerializer;
import com.eltefen.StoreException;
import com.eltefen.ThesaurusFile;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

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
    Main applet = open(codeBase, "<html><head><title>T</title></head><body><p>Caf\u00e9 cr\u00e8me</p><h2>Next</h2></body></html>");
    try {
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
      close(applet);
    }
  }

  @Test
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void imagesShowAtTheirSizeAndInsertedOnesToo(@TempDir Path codeBase) throws Exception {
    ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", codeBase.resolve("red.png").toFile());
    Main applet = open(codeBase, "<html><body><p>A <img src=\"red.png\" width=\"80\" height=\"60\"> B <img src=\"red.png\"> C</p><h2>Next</h2></body></html>");
    try {
      waitForImages(applet.editor, "80x60 40x30");
      // A loaded image lays its box out once, not again on every layout: the event thread gets idle.
      long[] eventThread = new long[1];
      SwingUtilities.invokeAndWait(() -> eventThread[0] = Thread.currentThread().getId());
      ThreadMXBean threads = ManagementFactory.getThreadMXBean();
      long cpu = threads.getThreadCpuTime(eventThread[0]);
      Thread.sleep(3000);
      assertTrue(threads.getThreadCpuTime(eventThread[0]) - cpu < 1_000_000_000L, "the images are laid out without end");
      applet.editor.getAPIWrapper().moveCaret("//html:h2", true);
      applet.editor.getAPIWrapper().insertImage("red.png", "15", "20", "0", "x");
      waitForImages(applet.editor, "80x60 40x30 20x15");
    } finally {
      close(applet);
    }
  }

  @Test
  void importLegacyDocumentWithoutContainerElementsKeepsTheContent(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>Start</p><h2>Next</h2></body></html>");
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      api.importLegacyDocument("<html><body><h1>Imported</h1><p>Text</p></body></html>");
      assertTrue(api.getBodyFragment().startsWith("<h1>Imported</h1>"), api.getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void wordListsKeepTheirNumberFormatAndTheItemsOnLinesOfTheirOwn() throws Exception {
    // Word declares each list level's number format in an @list rule and writes each item on a line of its own.
    Document document = parseFragment("<html><head><style>@list l0:level1 {mso-level-number-format: lower-roman;}</style></head><body>"
        + "<p style='mso-list:l0 level1 lfo1'><span>i.</span>One</p><p style='mso-list:l0 level1 lfo1'><span>ii.</span>Two</p>"
        + "<ul>\n<li style='mso-list:l1 level1 lfo2'>A</li>\n<li style='mso-list:l1 level1 lfo2'>B</li>\n</ul></body></html>");
    new MSOfficeListConverter().convert(document);
    assertEquals("<body><ol type=\"i\"><li>One</li><li>Two</li></ol><ul><li>A</li><li>B</li></ul></body>",
        serialize(document.getElementsByTagName("body").item(0), "UTF-8").replace("\n", ""));
  }

  @Test
  void pastedPlainTextKeepsACharacterOutsideTheBasicPlane(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>One</p><h2>Next</h2></body></html>");
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      assertTrue(api.moveCaret("//html:p", true));
      // The emoji is a surrogate pair: neither half alone is a character of XML.
      SwingUtilities.invokeAndWait(() -> applet.editor.getXMLComponent().pasteString(" smile \uD83D\uDE00", "text/plain"));
      assertEquals("<p>One smile &#x1f600;</p><h2>Next</h2>", api.getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void caretPathsThatTheApiWritesAreReadBack(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>First</p><h2>Next</h2><p>Last</p></body></html>");
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      assertTrue(api.moveCaret("//h2", true));
      String heading = api.getCaretPosition();
      assertEquals("[\"//html:body/html:h2[1]\"]", heading);
      assertTrue(api.moveCaret("//p[2]"));
      assertTrue(api.moveCaret(heading.substring(2, heading.length() - 2), true));
      assertEquals(heading, api.getCaretPosition());
      assertTrue(api.select("//html:p[1]"));
      assertEquals("<p>First</p>", api.getSelectionContent());
      // The selected paragraph's ends lie in the body itself, whose path is the body's.
      assertEquals("[\"//html:body\",\"//html:body\"]", api.getCaretPosition());
      assertTrue(api.moveCaret("//html:body") && api.select("//html:body"));
    } finally {
      close(applet);
    }
  }

  @Test
  void aClickOnALaterLineOfAParagraphPutsTheCaretAndTheTypedTextThere(@TempDir Path codeBase) throws Exception {
    StringBuilder words = new StringBuilder();
    for (int i = 10; i < 70; i++) {
      words.append(" word").append(i);
    }
    Main applet = open(codeBase, "<html><body><p>" + words.substring(1) + "</p><h2>Next</h2></body></html>");
    try {
      EditorComponent component = applet.editor.getXMLComponent();
      BoxRect[] line = new BoxRect[1];
      String[] firstWord = new String[1];
      SwingUtilities.invokeAndWait(() -> {
        ViewRoot view = component.getViewRoot();
        Node text = ((Document) view.getDocument()).getElementsByTagName("p").item(0).getFirstChild();
        InlineBox box = (InlineBox) view.getNodeMap().collectBoxes(text, BoxRegistry.Scope.MAIN, new ArrayList<>()).get(0);
        BaseFragment third = box.getFirstFragment().getParentBox().getParentBox();
        line[0] = third.getContentBox();
        firstWord[0] = third.getText().substring(0, 6);
        // A press at the start of the paragraph's third line, as the mouse hands it to the editor.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_PRESSED, 0, 0,
            Math.round(line[0].x) + 1, Math.round(line[0].y + line[0].height / 2), 1, false, MouseEvent.BUTTON1));
      });
      // Each letter goes in where the one before it left the caret, which stays on that line.
      APIWrapper api = applet.editor.getAPIWrapper();
      for (String letter : new String[] {"X", "Y", "Z"}) {
        api.insertContent(letter);
      }
      assertTrue(api.getBodyFragment().contains(" XYZ" + firstWord[0]), api.getBodyFragment());
      int caretY = component.getCaret().getDotPosition().y;
      assertTrue(caretY >= line[0].y && caretY <= line[0].y + line[0].height, caretY + " is not on the line at " + line[0]);
    } finally {
      close(applet);
    }
  }

  @Test
  void theStyleSheetsActionListsReachTheContextMenuAndTheInplaceToolbar(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>One word</p><h2>Next</h2></body></html>", Map.of("CONFIG", "{\"enableinplacetoolbar\":\"true\"}",
        "UICONFIG", "{\"ui\":{\"inplacetoolbar\":{\"0\":{\"row1\":{\"0000\":\"bold\",\"0001\":\"italic\"}}}}}"));
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      JXMLComponentExt component = applet.editor.getXMLComponent();
      InplaceToolbar toolbar = component.getInplaceToolbar();
      assertTrue(api.select("//html:p[1]"));
      SwingUtilities.invokeAndWait(() -> {
        // contextActionXhtml.css lists them with commas: "cut, copy, paste, ..., bold, italic, ..."
        Set<?> actions = applet.editor.getXHTMLEditorKitExt().getContextActionManager().getContextActions(component.getCaret().getSelection());
        assertTrue(actions.containsAll(List.of("cut", "copy", "bold", "italic")), actions.toString());
        // The release of the mouse over a selection shows the toolbar; no CUSTOMJAVAICON jar gives it icons.
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 20, 1, false, MouseEvent.BUTTON1));
      });
      assertTrue(toolbar.isVisible() && toolbar.getComponentCount() == 2, "the in-place toolbar is not shown");
      SwingUtilities.invokeAndWait(((AbstractButton) toolbar.getComponent(1))::doClick);
      assertEquals("<p><i>One word</i></p><h2>Next</h2>", api.getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void aTypedWebAddressBecomesALinkToTheAddressAsTyped(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>Go</p><h2>Next</h2></body></html>", Map.of("CONFIG", "{\"autocorrect\":{\"enabled\":\"true\"}}"));
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      JXMLComponentExt component = applet.editor.getXMLComponent();
      api.moveCaret("//p", true);
      // Typed key by key; the space after the address makes it a link, whose path keeps its case.
      for (char typed : " www.Example.com/Products ".toCharArray()) {
        SwingUtilities.invokeAndWait(() -> component.dispatchEvent(
            new KeyEvent(component, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, typed)));
      }
      assertEquals("<p>Go <a href=\"http://www.Example.com/Products\">www.Example.com/Products</a> </p><h2>Next</h2>", api.getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void replaceAllWithTextHoldingTheFoundTextReplacesEachMatchOnce(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>a b a</p><h2>Next</h2></body></html>");
    try {
      FindPanel panel = applet.editor.getXHTMLEditorKitExt().getFindPanel();
      SwingUtilities.invokeAndWait(() -> {
        panel.setCurrentPosition(0);
        panel.getReplaceTextField().setText("aa");
        // Typing the find text selects its first match, where Replace All starts.
        panel.getFindTextField().setText("a");
        panel.getReplaceAllButton().doClick();
      });
      // Replace All replaces one match per turn of the event queue and unselects its button when done.
      boolean[] running = {true};
      long end = System.currentTimeMillis() + 30_000;
      while (System.currentTimeMillis() < end && running[0]) {
        Thread.sleep(200);
        SwingUtilities.invokeAndWait(() -> running[0] = panel.getReplaceAllButton().isSelected());
      }
      SwingUtilities.invokeAndWait(() -> panel.getReplaceAllButton().setSelected(false));
      assertFalse(running[0], "Replace All does not end");
      assertEquals("<p>aa b aa</p><h2>Next</h2>", applet.editor.getAPIWrapper().getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void aGroupInANamedSubmenuOfTheContextMenuGivesItsEntries(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>One word</p><h2>Next</h2></body></html>", Map.of("UICONFIG",
        "{\"ui\":{\"contextmenu\":{\"a\":{\"submenus\":{\"g\":{\"m\":{\"name\":\"Fonts\",\"group-font\":{\"actions\":{\"01\":\"font-family-context\"}}}}}}}}}"));
    try {
      assertTrue(applet.editor.getAPIWrapper().select("//html:p[1]"));
      List<String> entries = new ArrayList<>();
      SwingUtilities.invokeAndWait(() -> {
        ContextMenu menu = applet.editor.getXMLComponent().getContextMenu();
        menu.createMenu();
        for (Component part : menu.getComponents()) {
          if (part instanceof JMenu) {
            entries.add(((JMenu) part).getText() + " " + ((JMenu) part).getItemCount());
          }
        }
      });
      // The submenu, kept only with more than two entries, holds the default and the configured font families.
      assertEquals(1, entries.size(), entries.toString());
      assertTrue(entries.get(0).startsWith("Fonts "), entries.toString());
    } finally {
      close(applet);
    }
  }

  @Test
  void aLongSubmenuWithASeparatorShowsItsFirstEntries() {
    ScrollableMenu menu = new ScrollableMenu("Long");
    for (int i = 0; i < 200; i++) {
      if (i == 100) {
        menu.addSeparator();
      }
      menu.add(new JMenuItem("Entry " + i));
    }
    // Placed in a menu, it scrolls to its first entry; the separator, which is no menu item, made that throw.
    new JMenuBar().add(menu);
    assertTrue(menu.getMenuComponent(1).isVisible());
    assertFalse(menu.getMenuComponent(101).isVisible());
  }

  @Test
  void theContentOfAnEmptyElementAtTheCaretIsEmpty(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>One</p><hr/><p>Two</p><h2>Next</h2></body></html>");
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      assertTrue(api.moveCaret("//html:hr", true));
      assertEquals("<hr/>", api.getCurrentElement());
      assertEquals("", api.getCurrentElementContent());
    } finally {
      close(applet);
    }
  }

  @Test
  void aBackgroundImageWhoseAddressCleansToNothingLeavesTheDocumentLaidOut(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><div style=\"background-image: url('http:')\">Box text</div><h2>Next</h2></body></html>");
    try {
      // the image cache gives no image for url('http:'); the view is laid out without the background
      float[] y = new float[2];
      SwingUtilities.invokeAndWait(() -> {
        ViewRoot view = applet.editor.getXMLComponent().getViewRoot();
        Document document = (Document) view.getDocument();
        for (int i = 0; i < 2; i++) {
          Node text = document.getElementsByTagName(i == 0 ? "div" : "h2").item(0).getFirstChild();
          y[i] = view.getNodeMap().collectBoxes(text, BoxRegistry.Scope.MAIN, new ArrayList<>()).get(0).getContentBox().y;
        }
      });
      assertTrue(y[1] > y[0] + 10, "heading at " + y[1] + ", box text at " + y[0]);
    } finally {
      close(applet);
    }
  }

  @Test
  @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
  void theInformationDialogOpensWithItsLogoTextsAndButtons(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>One</p><h2>Next</h2></body></html>");
    InfoDialog[] dialog = new InfoDialog[1];
    try {
      // Ctrl+Alt+I runs this action; the dialog is modal, so the action returns once it is closed.
      SwingUtilities.invokeLater(() -> applet.editor.getActionPool().getAction(MainPanel.INFORMATION_DIALOG_ACTION).actionPerformed(null));
      long end = System.currentTimeMillis() + 30_000;
      while (System.currentTimeMillis() < end && (dialog[0] == null || !dialog[0].isShowing())) {
        Thread.sleep(200);
        for (Window window : Window.getWindows()) {
          if (window instanceof InfoDialog) {
            dialog[0] = (InfoDialog) window;
          }
        }
      }
      assertTrue(dialog[0] != null && dialog[0].isShowing(), "the information dialog did not open");
      List<Component> parts = new ArrayList<>();
      SwingUtilities.invokeAndWait(() -> collect(dialog[0].getContentPane(), parts));
      List<String> texts = new ArrayList<>();
      boolean logo = false;
      JButton ok = null;
      for (Component part : parts) {
        if (part instanceof JLabel) {
          texts.add(((JLabel) part).getText());
          Icon icon = ((JLabel) part).getIcon();
          logo |= icon instanceof ImageIcon && ((ImageIcon) icon).getImageLoadStatus() == MediaTracker.COMPLETE && icon.getIconWidth() > 0;
        } else if (part instanceof JButton && ((JButton) part).getText().equals(applet.editor.getLocaleCodeFromString("L_OK_BUTTON"))) {
          ok = (JButton) part;
        }
      }
      assertTrue(logo, "no logo");
      assertTrue(texts.contains("Example edit-on NG") && texts.stream().anyMatch(text -> text != null && text.startsWith("Version: ")), texts.toString());
      assertTrue(texts.contains("The license key is invalid or missing."), texts.toString());
      SwingUtilities.invokeAndWait(ok::doClick);
      assertFalse(dialog[0].isShowing(), "OK did not close the dialog");
    } finally {
      if (dialog[0] != null) {
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
      }
      close(applet);
    }
  }

  @Test
  void splittingATableWithACaptionRepeatsItsHeaderInTheSecondTable(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><table><caption>Cap</caption><thead><tr><th>H</th></tr></thead>"
        + "<tbody><tr><td>a</td></tr><tr><td>b</td></tr></tbody></table><h2>Next</h2></body></html>");
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      assertTrue(api.moveCaret("//html:tbody/html:tr[2]/html:td"));
      // The table is split before the caret's row.
      SwingUtilities.invokeAndWait(() -> applet.editor.getXHTMLEditorKitExt().getAction(XHTMLEditorKit.SPLIT_TABLE_ACTION).actionPerformed(null));
      String body = api.getBodyFragment();
      assertTrue(body.endsWith("<table><thead><tr><th>H</th></tr></thead><tbody><tr><td>b</td></tr></tbody></table><h2>Next</h2>"), body);
    } finally {
      close(applet);
    }
  }

  @Test
  void splittingASpanningCellAfterAnotherSpanningCellKeepsTheRowsColumns(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><table><tbody><tr><td colspan=\"2\">a</td><td colspan=\"2\">b</td></tr>"
        + "<tr><td>1</td><td>2</td><td>3</td><td>4</td></tr></tbody></table><h2>Next</h2></body></html>");
    try {
      XMLEditorKit kit = applet.editor.getXHTMLEditorKitExt();
      SwingUtilities.invokeAndWait(() -> {
        TableCellSplit split = new TableCellSplit(kit);
        split.setBlocks(new BoundaryContainer[] {new BoundaryContainer(kit.getDocument().getElementsByTagName("td").item(1))});
        split.setColumnSplitCount(2);
        split.setRowSplitCount(1);
        split.perform();
      });
      // The second cell's clone follows it as the row's last child, not at its grid column 3.
      assertEquals("<table><tbody><tr><td colspan=\"2\">a</td><td>b</td><td>\u00a0</td></tr>"
          + "<tr><td>1</td><td>2</td><td>3</td><td>4</td></tr></tbody></table><h2>Next</h2>", applet.editor.getAPIWrapper().getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void mergingTablesWidensASpanningCellToTheColumnsOfTheOtherTable(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><table><tbody><tr><td colspan=\"2\">a</td></tr></tbody></table>"
        + "<table><tbody><tr><td>b</td><td>c</td><td>d</td><td>e</td></tr></tbody></table><h2>Next</h2></body></html>");
    try {
      JXMLComponentExt component = applet.editor.getXMLComponent();
      SwingUtilities.invokeAndWait(() -> {
        NodeList tables = ((Document) component.getViewRoot().getDocument()).getElementsByTagName("table");
        BoundaryContainer both = new BoundaryContainer();
        both.setStartBefore(tables.item(0));
        both.setEndAfter(tables.item(1));
        component.getCaret().select(new BoundaryContainer[] {both});
      });
      Action merge = applet.editor.getXHTMLEditorKitExt().getAction(XHTMLEditorKit.MERGE_TABLE_ACTION);
      long end = System.currentTimeMillis() + 10_000;
      while (System.currentTimeMillis() < end && !merge.isEnabled()) {
        Thread.sleep(100);
      }
      SwingUtilities.invokeAndWait(() -> merge.actionPerformed(null));
      // The spanning cell of the narrower row takes all four columns of the other row.
      assertEquals("<table><tbody><tr><td colspan=\"4\">a</td></tr></tbody>"
          + "<tbody><tr><td>b</td><td>c</td><td>d</td><td>e</td></tr></tbody></table><h2>Next</h2>", applet.editor.getAPIWrapper().getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void deleteAfterAnEmptyBlockRemovesTheEmptyBlockThatFollows(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>A</p><hr/><hr/><p>B</p><h2>Next</h2></body></html>");
    try {
      EditorComponent component = applet.editor.getXMLComponent();
      XMLEditorKit kit = applet.editor.getXHTMLEditorKitExt();
      SwingUtilities.invokeAndWait(() -> {
        Node body = kit.getDocument().getElementsByTagName("body").item(0);
        kit.getCaret().select(new BoundaryPoint(body, 1, true));
        // Right from the start of the first rule leaves the caret at its end, facing it.
        kit.invokeAction("move-right");
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
      });
      assertEquals("<p>A</p><hr/><p>B</p><h2>Next</h2>", applet.editor.getAPIWrapper().getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void deletingTheBreakBeforeAnEmptyBlockAfterAListKeepsWhatFollows(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><ul><li>A</li></ul><hr/><p>B</p><h2>Next</h2></body></html>");
    try {
      XMLEditorKit kit = applet.editor.getXHTMLEditorKitExt();
      SwingUtilities.invokeAndWait(() -> {
        Node body = kit.getDocument().getElementsByTagName("body").item(0);
        kit.getCaret().select(new BoundaryPoint(body, 1, true));
        kit.invokeAction("delete-previous-paragraph-break");
      });
      assertTrue(applet.editor.getAPIWrapper().getBodyFragment().endsWith("<p>B</p><h2>Next</h2>"), applet.editor.getAPIWrapper().getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void upAndDownOutOfABlockGoToTheNearLineOfTheBlockBeforeOrAfter(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>A1<br/>A2</p><p>B1<br/>B2</p><h2>Next</h2></body></html>");
    try {
      XMLEditorKit kit = applet.editor.getXHTMLEditorKitExt();
      APIWrapper api = applet.editor.getAPIWrapper();
      SwingUtilities.invokeAndWait(() -> {
        kit.getCaret().select(kit.getDocument().getElementsByTagName("p").item(1).getFirstChild(), 0);
        kit.invokeAction("move-up");
      });
      api.insertContent("X");
      SwingUtilities.invokeAndWait(() -> {
        kit.getCaret().select(kit.getDocument().getElementsByTagName("p").item(0).getLastChild(), 0);
        kit.invokeAction("move-down");
      });
      api.insertContent("Y");
      assertEquals("<p>A1<br/>XA2</p><p>YB1<br/>B2</p><h2>Next</h2>", api.getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void aToolbarFieldKeepsTheTypedTextWhenItsActionChangesAnotherProperty(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p>One</p><h2>Next</h2></body></html>");
    try {
      // The editor kit's actions are bound once the document is loaded.
      long end = System.currentTimeMillis() + 30_000;
      while (System.currentTimeMillis() < end && applet.editor.getXMLAction("font-size") == null) {
        Thread.sleep(200);
      }
      SwingUtilities.invokeAndWait(() -> {
        // The in-place toolbar's font size field follows its action's string state.
        JTextField field = applet.editor.createXMLTextField("font-size");
        field.setText("23");
        field.getAction().setEnabled(!field.getAction().isEnabled());
        assertEquals("23", field.getText());
      });
    } finally {
      close(applet);
    }
  }

  @Test
  void aCrossReferenceGoesInWithTheNumbersTheClientGetsBack(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><h1>Intro</h1><p>See</p><h2>Next</h2></body></html>");
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      String[] blocks = new String[1];
      SwingUtilities.invokeAndWait(() -> blocks[0] = api.getCrossReferenceBlockList());
      assertEquals("{\"Heading\":[\"Intro\\n\",\"Next\\n\"],\"Paragraph\":[\"See\\n\"]}", blocks[0]);
      // The indices come back as the JSON numbers that getCurrentCrossReferenceProperties gives.
      api.moveCaret("//html:p", true);
      api.insertCrossReference("{\"elementTypeIndex\":0,\"referenceElementIndex\":0,\"insertAsHyperlink\":false,\"insertedContentType\":0}");
      assertEquals("<h1 id=\"id1\">Intro</h1><p>See<ro:crossref class=\"crElementNumber\" href=\"#id1\"/></p><h2>Next</h2>", api.getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void elementListAttributesReachTheElementOfAnAttributePath(@TempDir Path codeBase) throws Exception {
    Main applet = open(codeBase, "<html><body><p class=\"a\">One</p><h2>Next</h2></body></html>");
    try {
      APIWrapper api = applet.editor.getAPIWrapper();
      assertEquals("[{\"class\":\"a\"}]", api.getElementListAttributes("//html:p/@class"));
      api.setElementListAttributes("//html:p/@class", "{\"class\":\"b\"}");
      assertEquals("<p class=\"b\">One</p><h2>Next</h2>", api.getBodyFragment());
    } finally {
      close(applet);
    }
  }

  @Test
  void eachSpellCheckerAndThesaurusKeepsOnlyItsOwnLanguages(@TempDir Path codeBase) throws Exception {
    String engines = "[{\"options\":{\"engine\":\"a\"},\"languages\":[{\"language\":\"en\",\"dictionary\":\"en.dic\",\"version\":\"1\"}]},"
        + "{\"options\":{\"engine\":\"b\"},\"languages\":[{\"language\":\"de\",\"dictionary\":\"de.dic\",\"version\":\"1\"}]}]";
    Main applet = open(codeBase, "<html><body><p>Next</p></body></html>",
        Map.of("CONFIG", "{\"spellchecker\":" + engines + ",\"thesaurus\":" + engines + "}"));
    try {
      EditorConfiguration configuration = applet.editor.getEditorConfiguration();
      assertEquals("de.dic", configuration.getSpellDictionary("b", "de"));
      assertEquals(null, configuration.getSpellDictionary("b", "en"));
      assertEquals("de.dic", configuration.getThesaurusDictionary("b", "de"));
      assertEquals(null, configuration.getThesaurusDictionary("b", "en"));
    } finally {
      close(applet);
    }
  }

  @Test
  void aThesaurusWordThatCannotBeSavedIsReportedAndTakenBack(@TempDir Path dir) throws Exception {
    File file = dir.resolve("user.ths").toFile();
    ThesaurusFile thesaurus = new ThesaurusFile(file.getPath());
    thesaurus.addSynonym("/colour", "red");
    // A folder takes the file's place, older than the last save, so the next saves fail.
    assertTrue(file.delete() && file.mkdir() && file.setLastModified(0));
    assertThrows(StoreException.class, () -> thesaurus.addSynonym("/colour", "blue"));
    assertThrows(StoreException.class, () -> thesaurus.removeSynonym("/colour", "red"));
    Enumeration<?> words = thesaurus.getSynonyms("/colour");
    assertEquals("red", words.nextElement());
    assertFalse(words.hasMoreElements());
  }

  private static void collect(Container container, List<Component> parts) {
    for (Component part : container.getComponents()) {
      parts.add(part);
      if (part instanceof Container) {
        collect((Container) part, parts);
      }
    }
  }

  private static Main open(Path codeBase, String template) throws Exception {
    return open(codeBase, template, Map.of());
  }

  /** Starts the applet as its host page does, with the template as its document, and waits for the document. */
  private static Main open(Path codeBase, String template, Map<String, String> parameters) throws Exception {
    // JApplet's constructor throws HeadlessException without a display.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the applet needs a display");
    URL base = codeBase.toUri().toURL();
    Main applet = new Main();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return base; }
      public URL getCodeBase() { return base; }
      public String getParameter(String name) {
        return "ACTIONMAP".equals(name) ? "{}" : "TEMPLATE".equals(name) ? template : parameters.get(name);
      }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    SwingUtilities.invokeAndWait(() -> {
      JFrame frame = new JFrame();
      frame.add(applet);
      frame.setSize(800, 600);
      frame.setVisible(true);
    });
    applet.init();
    applet.start();
    long end = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < end && !bodyOf(applet.editor).contains("Next")) {
      Thread.sleep(200);
    }
    return applet;
  }

  private static void close(Main applet) throws Exception {
    Window frame = SwingUtilities.getWindowAncestor(applet);
    applet.stop();
    applet.destroy();
    SwingUtilities.invokeAndWait(frame::dispose);
  }

  /** Waits until the images of the editor's view, in document order, are loaded and laid out at the sizes given. */
  private static void waitForImages(Editor editor, String sizes) throws Exception {
    String shown = "";
    long end = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < end && !shown.equals(sizes)) {
      Thread.sleep(200);
      StringBuilder sb = new StringBuilder();
      SwingUtilities.invokeAndWait(() -> {
        ViewRoot view = editor.getXMLComponent().getViewRoot();
        NodeList images = ((Document) view.getDocument()).getElementsByTagName("img");
        for (int i = 0; i < images.getLength(); i++) {
          BlockBox box = view.getNodeMap().collectBoxes(images.item(i), BoxRegistry.Scope.MAIN, new ArrayList<>()).get(0);
          boolean loaded = box.getReplacedElement() instanceof ImageReplacedElement && ((ImageReplacedElement) box.getReplacedElement()).hasImage();
          sb.append(i > 0 ? " " : "").append(loaded ? Math.round(box.getWidth()) + "x" + Math.round(box.getHeight()) : "none");
        }
      });
      shown = sb.toString();
    }
    assertEquals(sizes, shown);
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
