package com.dallator.edf.xhtml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.css.CssProperty;
import com.dallator.edf.EditorComponent;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.load.DocumentLoader2;
import com.dallator.xml.sourceloader.XMLContainer;

import org.junit.jupiter.api.Test;

/**
 * The view of the inspector and the editor applet: an editor component with the XHTML kit alone, styled by the
 * kit's default HTML sheet (the preview adds the converter's sheet to it).
 */
class KitSheetViewTest {

  private static BlockBox view(String style, String body) throws Exception {
    XMLSource source = new XMLSource();
    source.setDocument("<html><head><style>" + style + "</style></head><body>" + body + "</body></html>");
    DocumentLoader2 loader = new DocumentLoader2();
    loader.setParseMode(2);
    loader.setCleanupLevel(2);
    XMLContainer container = new XMLContainer();
    container.setDocument(loader.process(source).getDocument());
    container.setDocumentType(XMLContainer.DOCUMENT_TYPE_XHTML);
    EditorComponent view = new EditorComponent();
    view.setEditorKit(new XHTMLEditorKit());
    view.setSize(1000, 800);
    view.init(container);
    return view.getViewRoot();
  }

  private static BlockBox box(BlockBox box, String element) {
    if (box.getNode() != null && box.getNode().getNodeName().equals(element)) {
      return box;
    }
    for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      BlockBox found = box(child, element);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  private static String text(BlockBox box) {
    StringBuilder text = new StringBuilder();
    if (box instanceof InlineBox && ((InlineBox) box).getTextData() != null) {
      text.append(box.getTextData().getLayoutText());
    }
    for (BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
      text.append(text(child));
    }
    return text.toString();
  }

  /** The target is looked up by its -ro-anchor; without one named by the id both gave the cross-reference error. */
  @Test
  void targetCounterAndTargetTextFindTheElementWithTheId() throws Exception {
    BlockBox root = view("h1 { counter-increment: chap } a::after { content: ' (' target-counter(attr(href), chap) ') [' target-text(attr(href)) ']' }",
        "<p>See <a href='#two'>two</a>.</p><h1>Apples</h1><h1 id='two'>Bananas</h1>");
    assertTrue(text(root).contains("two (2) [Bananas]."), text(root));
  }

  /** :link rules apply to an element that has -ro-link; without it the link had the colour of the text around it. */
  @Test
  void aLinkIsDrawnInTheLinkColourAndUnderlined() throws Exception {
    BlockBox a = box(view("", "<p>See <a href='#two'>two</a>.</p>"), "a");
    assertEquals("blue", a.getCSSValue(CssProperty.COLOR).getCssText());
    assertEquals("underline", a.getCSSValue(CssProperty.TEXT_DECORATION_LINE).getCssText().trim());
  }
}
