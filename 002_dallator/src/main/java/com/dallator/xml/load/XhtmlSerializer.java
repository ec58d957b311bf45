/*
 * Serializes a DOM node as XHTML text into a String, an OutputStream or a Writer. Each public
 * entry point goes through writeNode, which builds a fresh Printer for layout (line separator,
 * indenting, width, offset list) and a fresh DOMTreeSerializer that writes the XHTML 1.0
 * Transitional doctype, then flushes the printer. The settings kept in the fields are read at that
 * moment, so changing them affects only later calls. Three helpers are created once for the class
 * and shared. EndTagInfo says which elements must or must not get end tags, TagStyleProvider gives
 * per-tag display and whitespace values, and EntityTranslator maps characters to named entities.
 */
package com.dallator.xml.load;

import com.dallator.cyberneko.html.HTMLEntities;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.model.dom.save.DOMTreeSerializer;
import com.dallator.xml.core.model.dom.save.DTDInfo;
import com.dallator.xml.core.model.dom.save.EntityConverter;
import com.dallator.xml.core.model.dom.save.Printer;
import com.dallator.xml.core.model.dom.save.StyleProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializerFilter;

/**
 * Instances are configured through the setters and can be reused; nothing is reset between calls.
 */
public class XhtmlSerializer {

  /**
   * Fallback separator, read once when the class loads; resolveLineSeparator uses it whenever
   * lineSeparator is unset or is not one of the three accepted values.
   */
  private static final String defaultLineSeparator = GeneralUtils.getLineSeparator();

  /**
   * These three helpers are shared by every serializer instance; once their constructors have
   * filled their tables, they are only read.
   */
  private static final DTDInfo endTagInfo = new EndTagInfo();
  private static final StyleProvider styleProvider = new TagStyleProvider();
  private static final EntityConverter entityConverter = new EntityTranslator();

  /**
   * Passed both to the OutputStreamWriter in serialize(Node, OutputStream) and to
   * DOMTreeSerializer, so the encoding the serializer is told matches the bytes the stream
   * receives.
   */
  private String encoding = "UTF-8";
  private boolean indenting;
  private int lineWidth = 120;
  /**
   * Null by default, which selects the fallback separator.
   */
  private String lineSeparator;
  private boolean xmlDeclarationEnabled = true;

  /**
   * When false, the serializer is given no entity converter at all.
   */
  private boolean entityConversion = true;
  /**
   * Passed unchanged to DOMTreeSerializer on each call; null unless set.
   */
  private List updateList;
  /**
   * Passed unchanged to the Printer on each call; null unless set.
   */
  private List offsetList;
  private LSSerializerFilter filter = null;

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public String getEncoding() {
    return encoding;
  }

  public void setIndenting(boolean indenting) {
    this.indenting = indenting;
  }

  public boolean isIndenting() {
    return indenting;
  }

  /**
   * Negative widths are clamped to zero, so setLineWidth(-5) stores 0; zero and positive values
   * are kept as given.
   */
  public void setLineWidth(int lineWidth) {
    this.lineWidth = Math.max(lineWidth, 0);
  }

  public int getLineWidth() {
    return lineWidth;
  }

  /**
   * Any string is stored, but only "\r\n", "\r" or "\n" is used when writing. Anything else, null
   * included, makes writeNode fall back to the default separator.
   */
  public void setLineSeparator(String lineSeparator) {
    this.lineSeparator = lineSeparator;
  }

  public String getLineSeparator() {
    return lineSeparator;
  }

  public void setXmlDeclarationEnabled(boolean xmlDeclarationEnabled) {
    this.xmlDeclarationEnabled = xmlDeclarationEnabled;
  }

  public boolean isXmlDeclarationEnabled() {
    return xmlDeclarationEnabled;
  }

  public void setEntityConversion(boolean entityConversion) {
    this.entityConversion = entityConversion;
  }

  public boolean isEntityConversion() {
    return entityConversion;
  }

  public void setUpdateList(List updateList) {
    this.updateList = updateList;
  }

  public List getUpdateList() {
    return updateList;
  }

  public void setOffsetList(List offsetList) {
    this.offsetList = offsetList;
  }

  public List getOffsetList() {
    return offsetList;
  }

  public LSSerializerFilter getFilter() {
    return filter;
  }

  public void setFilter(LSSerializerFilter filter) {
    this.filter = filter;
  }

  /**
   * Returns null for a null node. It also returns null when anything thrown while writing, Errors
   * included, is caught and its stack trace printed, so a null result does not tell these two
   * cases apart.
   */
  public String serializeToString(Node node) {
    try {
      if (node == null) {
        return null;
      }

      // The estimate only sets the StringWriter's starting capacity, which grows as needed, so a
      // poor guess costs copying but never truncates output.
      StringWriter writer = new StringWriter(estimateBufferSize(node));
      writeNode(node, writer);
      return writer.toString();

    } catch (Throwable ex) {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * IO and encoding failures are rethrown, while any other Throwable is printed and swallowed,
   * leaving the stream with whatever was written before the failure. A null node writes nothing.
   * The caller keeps ownership of the stream: it is wrapped, filled through the printer's flush,
   * and left open.
   */
  public void serialize(Node node, OutputStream stream) throws IOException, UnsupportedEncodingException {
    try {
      if (node != null) {
        // An unknown encoding name makes the OutputStreamWriter constructor throw
        // UnsupportedEncodingException before anything is written.
        writeNode(node, new OutputStreamWriter(stream, encoding));
      }

    } catch (UnsupportedEncodingException ex) {
      throw ex;

    } catch (IOException ex) {
      throw ex;

    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Unlike the stream variant, a null node or null writer goes straight to writeNode, which then
   * writes nothing. IOException propagates; any other throwable is printed and dropped.
   */
  public void serialize(Node node, Writer writer) throws IOException {
    try {
      writeNode(node, writer);

    } catch (IOException ex) {
      throw ex;

    } catch (Throwable ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Chooses the starting capacity by node type: 8192 chars for a whole document, 1024 for a
   * fragment, and 64 for any other node or null. For example, an Element node gets 64.
   */
  private int estimateBufferSize(Node node) {
    int size;

    if (node != null) {
      switch (node.getNodeType()) {
        case Node.DOCUMENT_NODE:
          size = 8*1024;
          break;

        case Node.DOCUMENT_FRAGMENT_NODE:
          size = 1024;
          break;

        default:
          size = 64;
      }

    } else {
      size = 64;
    }

    return size;
  }

  /**
   * Does nothing unless both node and writer are non-null. The printer and serializer must be
   * fully configured before serialize runs. The flush must come after it so that text the printer
   * still holds reaches the writer; without it a caller reading the writer could see partial
   * output.
   */
  private void writeNode(Node node, Writer writer) throws IOException {
    if (node != null && writer != null) {
      Printer printer = new Printer(writer);
      printer.setLineSeparator(resolveLineSeparator());
      printer.setIndenting(indenting);
      printer.setLineWidth(lineWidth);
      printer.setOffsetList(offsetList);

      DOMTreeSerializer serializer = new DOMTreeSerializer();
      serializer.setXMLDeclarationEnabled(xmlDeclarationEnabled);
      serializer.setEncoding(encoding);
      // These doctype values are set on every call, independent of any doctype the node's own
      // document declares.
      serializer.setDocTypeName("html");
      serializer.setDocTypePublicId("-//W3C//DTD XHTML 1.0 Transitional//EN");
      serializer.setDocTypeSystemId("http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd");
      serializer.setDTDInfo(endTagInfo);
      serializer.setStyleProvider(styleProvider);
      // Null is handed over here when entity conversion is switched off.
      serializer.setEntityConverter(resolveEntityConverter());
      serializer.setUpdateList(updateList);
      serializer.setLSSerializerFilter(filter);
      serializer.serialize(node, printer);
      printer.flush();
    }
  }

  /**
   * For example, "\r\n" is returned as is, while "\n\n" or an empty string is not one of the
   * accepted three and yields the default.
   */
  private String resolveLineSeparator() {
    if (lineSeparator != null && (lineSeparator.equals("\r\n") || lineSeparator.equals("\r") || lineSeparator.equals("\n"))) {
      return lineSeparator;
    }

    return defaultLineSeparator;
  }

  private EntityConverter resolveEntityConverter() {
    if (entityConversion) {
      return entityConverter;

    } else {
      return null;
    }
  }



  // ========================================================================
  // == Inner classses =============================================


  static final class EndTagInfo implements DTDInfo {

    /**
     * Lowercase names of elements written without an end tag; isEndTagForbidden answers from this
     * set.
     */
    private final HashSet emptyElements = new HashSet();
    /**
     * Lowercase names of elements whose end tag is required; a name found in neither set makes
     * both queries return false.
     */
    private final HashSet requiredEndTags = new HashSet();

    /**
     * Names must be added in lowercase, because both queries lowercase their argument before the
     * lookup.
     */
    public EndTagInfo() {
      emptyElements.add("area");
      emptyElements.add("base");
      emptyElements.add("basefont");
      emptyElements.add("br");
      emptyElements.add("col");
      emptyElements.add("frame");
      emptyElements.add("hr");
      emptyElements.add("img");
      emptyElements.add("input");
      emptyElements.add("isindex");
      emptyElements.add("link");
      emptyElements.add("meta");
      emptyElements.add("param");

      requiredEndTags.add("a");
      requiredEndTags.add("abbr");
      requiredEndTags.add("acronym");
      requiredEndTags.add("address");
      requiredEndTags.add("applet");
      requiredEndTags.add("b");
      requiredEndTags.add("bdo");
      requiredEndTags.add("big");
      requiredEndTags.add("blockquote");
      requiredEndTags.add("body");
      requiredEndTags.add("button");
      requiredEndTags.add("caption");
      requiredEndTags.add("center");
      requiredEndTags.add("cite");
      requiredEndTags.add("code");
      requiredEndTags.add("colgroup");
      requiredEndTags.add("dd");
      requiredEndTags.add("del");
      requiredEndTags.add("dfn");
      requiredEndTags.add("dir");
      requiredEndTags.add("div");
      requiredEndTags.add("dl");
      requiredEndTags.add("dt");
      requiredEndTags.add("em");
      requiredEndTags.add("fieldset");
      requiredEndTags.add("font");
      requiredEndTags.add("form");
      requiredEndTags.add("frameset");
      requiredEndTags.add("h1");
      requiredEndTags.add("h2");
      requiredEndTags.add("h3");
      requiredEndTags.add("h4");
      requiredEndTags.add("h5");
      requiredEndTags.add("h6");
      requiredEndTags.add("head");
      requiredEndTags.add("html");
      requiredEndTags.add("i");
      requiredEndTags.add("iframe");
      requiredEndTags.add("ins");
      requiredEndTags.add("kbd");
      requiredEndTags.add("label");
      requiredEndTags.add("legend");
      requiredEndTags.add("li");
      requiredEndTags.add("map");
      requiredEndTags.add("menu");
      requiredEndTags.add("noframes");
      requiredEndTags.add("noscript");
      requiredEndTags.add("object");
      requiredEndTags.add("ol");
      requiredEndTags.add("optgroup");
      requiredEndTags.add("option");
      requiredEndTags.add("p");
      requiredEndTags.add("pre");
      requiredEndTags.add("q");
      requiredEndTags.add("s");
      requiredEndTags.add("samp");
      requiredEndTags.add("script");
      requiredEndTags.add("select");
      requiredEndTags.add("small");
      requiredEndTags.add("span");
      requiredEndTags.add("strike");
      requiredEndTags.add("strong");
      requiredEndTags.add("style");
      requiredEndTags.add("sub");
      requiredEndTags.add("sup");
      requiredEndTags.add("table");
      requiredEndTags.add("tbody");
      requiredEndTags.add("td");
      requiredEndTags.add("textarea");
      requiredEndTags.add("tfoot");
      requiredEndTags.add("th");
      requiredEndTags.add("thead");
      requiredEndTags.add("title");
      requiredEndTags.add("tr");
      requiredEndTags.add("tt");
      requiredEndTags.add("u");
      requiredEndTags.add("ul");
      requiredEndTags.add("var");
    }

    // ** DTDInfo implementation **

    @Override
    public boolean isEndTagForbidden(String tagName) {
      // The lookup ignores case: "BR" becomes "br" and is found. A null tag name throws
      // NullPointerException from toLowerCase.
      return emptyElements.contains(tagName.toLowerCase());
    }

    @Override
    public boolean isEndTagRequired(String tagName) {
      // Example: "TD" becomes "td" and returns true; "td" is not in emptyElements, so
      // isEndTagForbidden("td") is false.
      return requiredEndTags.contains(tagName.toLowerCase());
    }

  }


  static final class TagStyleProvider implements StyleProvider {

    /**
     * Maps each lowercase tag name to the boxed short stored for it by one of the add methods.
     */
    private final HashMap displayValues = new HashMap();
    /**
     * Tags for which getWhitespaceValue returns 369 instead of 4.
     */
    private final HashSet whitespaceTags = new HashSet();

    /**
     * Each tag is registered once here. Registering one name through two add methods would keep
     * only the later value, since registerTag overwrites the map entry.
     */
    public TagStyleProvider() {
      whitespaceTags.add("pre");
      whitespaceTags.add("script");
      whitespaceTags.add("style");

      addInlineTag("a");
      addInlineTag("abbr");
      addInlineTag("acronym");
      addInlineTag("address");
      addInlineTag("applet");
      addInlineTag("area");
      addInlineTag("b");
      addBlockTag("base");
      addInlineTag("basefont");
      addInlineTag("bdo");
      addInlineTag("big");
      addBlockTag("blockquote");
      addBlockTag("body");
      addInlineTag("br");
      addButtonTag("button");
      addCaptionTag("caption");
      addBlockTag("center");
      addInlineTag("cite");
      addInlineTag("code");
      addColumnTag("col");
      addColgroupTag("colgroup");
      addBlockTag("commentbody");
      addBlockTag("dd");
      addInlineTag("del");
      addInlineTag("dfn");
      addBlockTag("dir");
      addBlockTag("div");
      addBlockTag("dl");
      addBlockTag("dt");
      addInlineTag("em");
      addBlockTag("fieldset");
      addInlineTag("font");
      addBlockTag("form");
      addBlockTag("frame");
      addBlockTag("frameset");
      addBlockTag("h1");
      addBlockTag("h2");
      addBlockTag("h3");
      addBlockTag("h4");
      addBlockTag("h5");
      addBlockTag("h6");
      addBlockTag("head");
      addBlockTag("hr");
      addBlockTag("html");
      addInlineTag("i");
      addInlineTag("iframe");
      addInlineTag("img");
      addButtonTag("input");
      addInlineTag("ins");
      addBlockTag("isindex");
      addInlineTag("kbd");
      addInlineTag("label");
      addInlineTag("legend");
      addListItemTag("li");
      addBlockTag("link");
      addInlineTag("map");
      addBlockTag("menu");
      addBlockTag("meta");
      addBlockTag("noframes");
      addBlockTag("noscript");
      addButtonTag("object");
      addBlockTag("ol");
      addBlockTag("optgroup");
      addBlockTag("option");
      addBlockTag("p");
      addBlockTag("param");
      addBlockTag("pre");
      addInlineTag("q");
      addInlineTag("s");
      addInlineTag("samp");
      addScriptTag("script");
      addButtonTag("select");
      addInlineTag("small");
      addInlineTag("span");
      addInlineTag("strike");
      addInlineTag("strong");
      addScriptTag("style");
      addInlineTag("sub");
      addInlineTag("sup");
      addTableTag("table");
      addTableSectionTag("tbody");
      addDataCellTag("td");
      addButtonTag("textarea");
      addTableFootTag("tfoot");
      addDataCellTag("th");
      addTableHeadTag("thead");
      addBlockTag("title");
      addRowTag("tr");
      addInlineTag("tt");
      addInlineTag("u");
      addBlockTag("ul");
      addInlineTag("var");

      // for track changes:
      addBlockTag("trackchanges");
      addBlockTag("formattingchanges");
      addBlockTag("formatdescriptors");
      addBlockTag("change");
      addBlockTag("formatting");
      addBlockTag("value");
      addBlockTag("name");
      addBlockTag("attribute");
      addBlockTag("class");
      addBlockTag("generic");
    }

    // ** StyleProvider implementation **

    @Override
    public short getDisplayValue(Node node) {
      // A null name skips the lookup and goes straight to the default.
      String tagName = DomUtil.getElementName(node);

      if (tagName != null) {
        Object value = displayValues.get(tagName.toLowerCase());
        if (value != null) {
          return ((Short)value).shortValue();
        }
      }

      // Unregistered names fall back to 209, the same value addInlineTag stores, so an unknown tag
      // such as "blink" gets the same value as "span".
      return 209;
    }

    @Override
    public short getWhitespaceValue(Node node) {
      String tagName = DomUtil.getElementName(node);

      // Example: "PRE" is lowercased and found, returning 369; "div" is not listed and returns 4.
      if (tagName != null && whitespaceTags.contains(tagName.toLowerCase())) {
        return 369;
      }

      return 4;
    }

    // ** My own methods **

    private void addInlineTag(String tagName) {
      registerTag(tagName, (short) 209);
    }

    private void addButtonTag(String tagName) {
      registerTag(tagName, (short) 213);
    }

    private void addBlockTag(String tagName) {
      registerTag(tagName, (short) 210);
    }

    private void addScriptTag(String tagName) {
      registerTag(tagName, (short) 212);
    }

    private void addListItemTag(String tagName) {
      registerTag(tagName, (short) 211);
    }

    private void addTableTag(String tagName) {
      registerTag(tagName, (short) 214);
    }

    private void addDataCellTag(String tagName) {
      registerTag(tagName, (short) 222);
    }

    private void addRowTag(String tagName) {
      registerTag(tagName, (short) 218);
    }

    private void addTableSectionTag(String tagName) {
      registerTag(tagName, (short) 219);
    }

    private void addColumnTag(String tagName) {
      registerTag(tagName, (short) 220);
    }

    private void addColgroupTag(String tagName) {
      registerTag(tagName, (short) 221);
    }

    private void addTableHeadTag(String tagName) {
      registerTag(tagName, (short) 216);
    }

    private void addTableFootTag(String tagName) {
      registerTag(tagName, (short) 217);
    }

    private void addCaptionTag(String tagName) {
      registerTag(tagName, (short) 223);
    }

    /**
     * Stores the name exactly as given, while getDisplayValue lowercases before looking up, so a
     * name registered with capitals would never be found.
     */
    private void registerTag(String tagName, short displayValue) {
      displayValues.put(tagName, new Short(displayValue));
    }

  }


  /**
   * Adapts the inherited HTMLEntities lookups to the EntityConverter interface that writeNode
   * hands to DOMTreeSerializer.
   */
  static final class EntityTranslator extends HTMLEntities implements EntityConverter {

    // ** EntityConverter implementation **

    @Override
    public String charToString(char symbol) {
      // Delegates to the inherited get(char); what comes back for a character with no named entity
      // is decided by HTMLEntities.
      return get(symbol);
    }

    @Override
    public char stringToChar(String entityName) {
      // Whatever the inherited get(String) returns, including for an unknown name, is cast to char
      // here.
      return (char)get(entityName);
    }

  }

}
