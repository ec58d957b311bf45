package com.dallator.xml.core.javascript;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.PDFreactor;
import com.dallator.pdfreactor.Result;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * With JavaScript enabled, a document script changes the DOM before layout, a user script's console output is logged,
 * and nothing is printed to standard output.
 */
class DocumentScriptTest {

  @ParameterizedTest
  @EnumSource(Configuration.JavaScriptEngine.class)
  void documentScriptChangesTheTextAndConsoleOutputIsLogged(Configuration.JavaScriptEngine engine) throws Exception {
    Configuration config = new Configuration()
        // the change after a script's layout reaches the PDF; listeners added with two arguments: the element's click
        // (K; a removed one adds no R), the document's DOMContentLoaded (C), the window's load once, at the window (W)
        .setDocument("<html><body><p id=\"x\">A</p><script>var x = document.getElementById('x'); x.getBoundingClientRect(); x.textContent='B';"
            + "x.addEventListener('click', function() { x.textContent += 'K' });"
            + "var r = function() { x.textContent += 'R' }; x.addEventListener('click', r); x.removeEventListener('click', r);"
            + "var e = document.createEvent('Event'); e.initEvent('click', true, true); x.dispatchEvent(e);"
            + "document.addEventListener('DOMContentLoaded', function() { x.textContent += 'C' });"
            + "window.addEventListener('load', function(ev) { x.textContent += ev.currentTarget === window ? 'W' : 'D' });"
            + "</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true).setJavaScriptEngine(engine))
        // childNodes hands the bridge's own node list wrapper to the script
        .setUserScripts(new Configuration.Resource().setContent("console.log('from user script', document.body.childNodes.length)"))
        .setLogLevel(Configuration.LogLevel.DEBUG);
    // nothing may reach standard output: the command line writes the document there with -o stdout
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    Result result;
    System.setOut(new PrintStream(printed, true));
    try {
      result = new PDFreactor().convert(config);
    } finally {
      System.setOut(stdout);
    }
    assertEquals("", printed.toString());
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("BKCW\n"), text);
      assertFalse(text.contains("A\n"), text);
    }
    assertTrue(result.getLog().toString().contains("from user script"), result.getLog().toString());
  }

  /** A shape's position given vertical first ("top center") reads back at the top, as 50% 0%. */
  @Test
  void aShapePositionGivenVerticalFirstReadsBackInPlace() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><div id=\"s\" style=\"clip-path: circle(10px at top center)\"></div><p id=\"x\">A</p>"
            + "<script>document.getElementById('x').textContent = document.getElementById('s').style.clipPath;</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("circle(10px at 50% 0%)"), text);
    }
  }

  @Test
  void aStyleSheetLeavesTheDocumentWithTheElementHoldingIt() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><div id=\"w\"><style>p::before { content: 'Styled ' }</style></div><p>Text</p>"
            + "<script>var w = document.getElementById('w'); w.parentNode.removeChild(w);</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("Text") && !text.contains("Styled"), text);
    }
  }

  @Test
  void aStoredItemReadsAsAPropertyOfTheStorage() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><p id=\"x\">A</p><script>localStorage.setItem('k', 'v');"
            + "document.getElementById('x').textContent = 'S' + localStorage.k + ('z' in localStorage);</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true)
            .setJavaScriptEngine(Configuration.JavaScriptEngine.RHINO));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("Svfalse"), text);
    }
  }

  @Test
  void aQueryKeepsItsEmptyValuesAndTheEqualsSignsInItsValues() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><a id=\"a\" href=\"http://h/p?a=&amp;b=1=2\">A</a><p id=\"x\">X</p><script>"
            + "document.getElementById('x').textContent = 'Q' + document.getElementById('a').search + '|'"
            + " + new URL('http://h/p?b=1=2').searchParams.get('b');</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("Q?a=&b=1=2|1=2"), text);
    }
  }

  @ParameterizedTest
  @EnumSource(Configuration.JavaScriptEngine.class)
  void aHashAssignedWithItsMarkerIsNotDoubled(Configuration.JavaScriptEngine engine) throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><p id=\"x\">X</p><script>var u = new URL('http://h/p'); u.hash = '#s';"
            + "document.getElementById('x').textContent = 'H' + u.href;</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true).setJavaScriptEngine(engine));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("Hhttp://h/p#s\n"), text);
    }
  }

  @ParameterizedTest
  @EnumSource(Configuration.JavaScriptEngine.class)
  void base64TakesEachCharacterAsOneByte(Configuration.JavaScriptEngine engine) throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><p id=\"x\">X</p><script>document.getElementById('x').textContent ="
            + " 'B' + btoa('\u00e9') + '|' + atob('6Q==').charCodeAt(0);</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true).setJavaScriptEngine(engine));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("B6Q==|233"), text);
    }
  }

  @Test
  void anEmptyClassNameFindsNoElements() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><p id=\"x\" class=\"c\">A</p><script>document.getElementById('x').textContent = 'N'"
            + " + document.getElementsByClassName('').length + document.getElementsByClassName('c').length;</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("N01"), text);
    }
  }

  @Test
  void searchParamsDropTheLeadingQuestionMarkAndKeepAppendedValuesAsGiven() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><p id=\"x\">X</p><script>var p = new URLSearchParams('?a=1'); p.append('b', '50%+1');"
            + "document.getElementById('x').textContent = 'P' + p.get('a') + '|' + p.get('b');</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("P1|50%+1"), text);
    }
  }

  @Test
  void anOptionMovedToTheLastPlaceStaysInItsSelect() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><select id=\"s\"><option>A</option><option id=\"o\">B</option><option>C</option></select>"
            + "<p id=\"x\">X</p><script>document.getElementById('o').index = 2; var s = document.getElementById('s'), t = 'O';"
            + "for (var i = 0; i < s.options.length; i++) t += s.options[i].text; document.getElementById('x').textContent = t;</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("OACB"), text);
    }
  }

  /** A canvas miter limit below one is valid and still lets a path be stroked. */
  @Test
  void aCanvasStrokesWithAMiterLimitBelowOne() throws Exception {
    Configuration config = new Configuration()
        .setDocument("<html><body><canvas id=\"c\" width=\"100\" height=\"50\"></canvas><p id=\"x\">X</p>"
            + "<script>var c = document.getElementById('c').getContext('2d'); c.miterLimit = 0.5; c.lineWidth = 4;"
            + "c.beginPath(); c.moveTo(10, 10); c.lineTo(50, 30); c.lineTo(10, 40); c.stroke();"
            + "document.getElementById('x').textContent = 'Stroked';</script></body></html>")
        .setJavaScriptSettings(new Configuration.JavaScriptSettings().setEnabled(true));
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(config).getDocument())) {
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("Stroked"), text);
    }
  }
}
