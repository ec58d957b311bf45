package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDMarkedContent;
import com.dallator.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureElement;
import com.dallator.apache.pdfbox.pdmodel.documentinterchange.logicalstructure.PDStructureNode;
import com.dallator.apache.pdfbox.text.PDFMarkedContentExtractor;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tagged PDF of plain HTML: the default sheet gives the elements their roles. */
class TaggedPdfTest {

  private static void collect(PDStructureNode node, List<String> types) {
    for (Object kid : node.getKids()) {
      if (kid instanceof PDStructureElement) {
        types.add(((PDStructureElement) kid).getStructureType());
        collect((PDStructureElement) kid, types);
      }
    }
  }

  @Test
  void htmlElementsGetTheirTags() throws Exception {
    // the second paragraph starts with its link, so that its own text follows an element kid
    String html = "<html><body><h1>One</h1><p>Text with a <a href='https://example.org/'>link</a>.</p>"
        + "<h2>Two</h2><p><a href='https://example.org/'>Link</a> first.</p><ul><li>Item</li></ul>"
        + "<table><tr><th>Head</th></tr><tr><td>Cell</td></tr></table></body></html>";
    Result result = new PDFreactor().convert(new Configuration().setDocument(html).setAddTags(true));
    List<String> types = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      collect(document.getDocumentCatalog().getStructureTreeRoot(), types);
    }
    String tree = String.join(" ", types);
    // up to the evaluation page's structure
    assertEquals("Document H1 P Link H2 P Link L LI Table TR TH TR TD", tree.substring(0, tree.indexOf(" Div")), tree);
  }

  @Test
  void cellsOfTheHeaderAreHeaderCells() throws Exception {
    String html = "<html><body><table><thead><tr><td>Head</td></tr></thead><tbody><tr><td>Cell</td></tr></tbody></table></body></html>";
    Result result = new PDFreactor().convert(new Configuration().setDocument(html).setAddTags(true));
    List<String> types = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      collect(document.getDocumentCatalog().getStructureTreeRoot(), types);
    }
    String tree = String.join(" ", types);
    assertEquals("Document Table THead TR TH TBody TR TD", tree.substring(0, tree.indexOf(" Div")), tree);
  }

  @Test
  void footnotesAreTagged() throws Exception {
    String html = "<html><body><p>Text<span style='float:footnote'>Note</span> end.</p></body></html>";
    Result result = new PDFreactor().convert(new Configuration().setDocument(html).setAddTags(true));
    List<String> types = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      collect(document.getDocumentCatalog().getStructureTreeRoot(), types);
    }
    assertEquals("Document P", String.join(" ", types.subList(0, 2)), types.toString());
  }

  private static PDStructureElement find(PDStructureNode node, String type) {
    for (Object kid : node.getKids()) {
      if (kid instanceof PDStructureElement) {
        PDStructureElement element = (PDStructureElement) kid;
        PDStructureElement found = type.equals(element.getStructureType()) ? element : find(element, type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  void elementsHoldTheirTextAndImagesTheirAlt() throws Exception {
    // the paragraph's text comes before its image's element
    String html = "<html><body><h1>Heading One</h1><p>Dot: <img alt='A red dot' src='data:image/png;base64,"
        + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC'></p></body></html>";
    Result result = new PDFreactor().convert(new Configuration().setDocument(html).setAddTags(true));
    StringBuilder heading = new StringBuilder();
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      PDFMarkedContentExtractor extractor = new PDFMarkedContentExtractor();
      extractor.processPage(document.getPage(0));
      for (PDMarkedContent content : extractor.getMarkedContents()) {
        for (Object item : content.getContents()) {
          if ("H1".equals(content.getTag()) && item instanceof TextPosition) {
            heading.append(((TextPosition) item).getUnicode());
          }
        }
      }
      PDStructureElement figure = find(document.getDocumentCatalog().getStructureTreeRoot(), "Figure");
      assertEquals("A red dot", figure == null ? null : figure.getAlternateDescription());
    }
    assertEquals("Heading One", heading.toString());
  }

  @Test
  void aControlLabelledByItsContainerIsTagged() throws Exception {
    // the button's name comes from the div around it, whose content holds the button again
    String html = "<html><body><div id='x'>Label <button aria-labelledby='x'>Go</button></div></body></html>";
    Result result = new PDFreactor().convert(new Configuration().setDocument(html).setAddTags(true));
    List<String> types = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      collect(document.getDocumentCatalog().getStructureTreeRoot(), types);
    }
    assertEquals("Document P Form", String.join(" ", types.subList(0, 3)), types.toString());
  }
}
