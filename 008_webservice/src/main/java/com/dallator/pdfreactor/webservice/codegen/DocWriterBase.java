package com.dallator.pdfreactor.webservice.codegen;

import com.esotericsoftware.yamlbeans.YamlReader;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dallator.documentation.Container;
import com.dallator.pdfreactor.webservice.cli.ApiGenerator;
import com.dallator.util.ResourceToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.url.URLToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Base of the API documentation pages (package apidoc): reads the documentation model (api-doc.json), the service
 * operations with their faults (doc.yaml) and the client methods (pdfreactor.yaml), writes one HTML page through
 * {@link #writePage()} when constructed and saves it in the output folder.
 */
public abstract class DocWriterBase {

  /** The binding of the documented client: REST, SOAP, or none for the overview pages. */
  public static enum BindingStyle {
    SOAP, REST
  }

  protected final StringBuilder out = new StringBuilder();

  /** The documented types and constants. */
  protected Container model;

  /** The service operations, each with its "faults". */
  protected List<Map<String, Object>> operations;

  /** The client methods, each with "name", "params", "returns", "text". */
  protected List<Map<String, Object>> methods;

  private final File outputDir;

  /** The open lists, "ul" or "dl"; a list that {@link #writeItem(String)} opened is closed by {@link #endList()}. */
  private final Deque<String> lists = new ArrayDeque<String>();

  public DocWriterBase() {
    this(null);
  }

  /**
   * @param io the output folder, or null for the current directory
   */
  public DocWriterBase(String io) {
    outputDir = new File(io != null ? io : "").getAbsoluteFile();
    model = (Container) load("api-doc.json");
    operations = (List<Map<String, Object>>) load("doc.yaml");
    methods = (List<Map<String, Object>>) load("pdfreactor.yaml");
    if (model == null) {
      model = new Container();
    }
    if (operations == null) {
      operations = new ArrayList<Map<String, Object>>();
    }
    if (methods == null) {
      methods = new ArrayList<Map<String, Object>>();
    }

    out.append("<!DOCTYPE HTML>\n<html>\n<head>\n");
    out.append("<meta charset=\"UTF-8\"/>\n");
    out.append("<link rel=\"stylesheet\" href=\"stylesheets/main.css\"/>\n");
    out.append("</head>\n<body>\n");
    writePage();
  }

  private Object load(String filename) {
    URL url = URLToolkit.getResource(ApiGenerator.class, filename);
    try {
      String content = url == null ? null : ResourceToolkit.getTextFile(url, "UTF-8");
      if (!StringToolkit.hasContent(content)) {
        return null;
      }
      if (filename.endsWith(".json")) {
        return new ObjectMapper().readValue(content, Container.class);
      }
      return new YamlReader(content).read();
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /** Writes the page; it ends with {@link #saveAs(String)}. */
  protected abstract void writePage();

  protected abstract BindingStyle binding();

  /** The binding of this page, null for a page that documents no binding. */
  protected BindingStyle apiType() {
    return binding();
  }

  /** The name as shown at an anchor: a member heading (root) or a term. */
  protected String formatAnchor(String name, boolean root) {
    return name;
  }

  protected void appendRaw(String string) {
    out.append(string);
  }

  protected void write(String string) {
    appendRaw(string);
  }

  protected void writeTag(String tag) {
    appendRaw(tag);
  }

  protected void beginPage(String name) {
    appendRaw("<div class=\"page " + name + "\">\n");
  }

  protected void writeFooter() {
    appendRaw("</div>\n");
  }

  protected void writeTitle(String text) {
    appendRaw("<h1>" + text + "</h1>\n");
  }

  protected void writeHeading(String text) {
    appendRaw("<h2>" + text + "</h2>\n");
  }

  protected void writeSubheading(String text) {
    appendRaw("<h3>" + text + "</h3>\n");
  }

  protected void writeMemberHeading(String text, String anchor, String clazz) {
    appendRaw("<h3 id=\"" + anchor + "\"" + classAttr(clazz) + ">" + formatAnchor(text, true) + "</h3>\n");
  }

  protected void writeLabel(String text) {
    appendRaw("<h4>" + text + "</h4>\n");
  }

  protected void writeLink(String label, String href) {
    appendRaw("<a href=\"" + href + "\">" + label + "</a>");
  }

  protected void writeText(String text) {
    if ("dl".equals(lists.peek())) {
      appendRaw("<dd>" + text + "</dd>\n");
    } else {
      appendRaw("<p>" + text + "</p>\n");
    }
  }

  protected void openBlock(String clazz) {
    appendRaw("<div" + classAttr(clazz) + ">");
  }

  protected void closeBlock() {
    appendRaw("</div>\n");
  }

  protected void openSection(String clazz, String id) {
    appendRaw("<section" + classAttr(clazz) + (id != null ? " id=\"" + id + "\"" : "") + ">\n");
  }

  protected void closeSection() {
    appendRaw("</section>\n");
  }

  protected void writeSection(String clazz) {
    appendRaw("<div" + classAttr(clazz) + ">");
  }

  /** Closes the element that {@link #writeSection(String)} opened. */
  protected void closeTag() {
    appendRaw("</div>");
  }

  protected void openList() {
    openListWithClass(null);
  }

  protected void openListWithClass(String clazz) {
    lists.push("ul");
    appendRaw("<ul" + classAttr(clazz) + ">\n");
  }

  protected void openDefinitionList() {
    lists.push("dl");
    appendRaw("<dl>\n");
  }

  protected void closeList() {
    closeCurrentList();
  }

  protected void closeDefinitionList() {
    closeCurrentList();
  }

  /** Closes the list that {@link #writeItem(String)} opened, if any. */
  protected void endList() {
    closeCurrentList();
  }

  private void closeCurrentList() {
    String tag = lists.poll();
    if (tag != null) {
      appendRaw("</" + tag + ">\n");
    }
  }

  /** An item of the open list; outside a list it opens a definition list, which {@link #endList()} closes. */
  protected void writeItem(String text) {
    if (lists.isEmpty()) {
      openDefinitionList();
    }
    if ("ul".equals(lists.peek())) {
      appendRaw("<li>" + text + "</li>\n");
    } else {
      writeTerm(text);
    }
  }

  protected void writeTerm(String text) {
    appendRaw("<dt>" + text + "</dt>\n");
  }

  protected void writeAnchoredTerm(String text, String anchor) {
    appendRaw("<dt id=\"" + anchor + "\">" + formatAnchor(text, false) + "</dt>\n");
  }

  protected void writeDescription(String text) {
    appendRaw("<dd>" + text + "</dd>\n");
  }

  /** Saves the page (closed by the document's end tags) as the given file of the output folder. */
  protected void saveAs(String fileName) {
    File file = new File(outputDir, fileName);
    file.getParentFile().mkdirs();
    try (OutputStream stream = new FileOutputStream(file)) {
      stream.write((out + "</body>\n</html>\n").getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private static String classAttr(String clazz) {
    return clazz != null && clazz.length() > 0 ? " class=\"" + clazz + "\"" : "";
  }
}
