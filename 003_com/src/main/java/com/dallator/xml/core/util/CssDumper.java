/*
 * Turns a laid-out document view into one JSON object holding the DOM tree, the pages, reader
 * settings, options and a table of Unicode character names. write stores the writer, view root and
 * a default-table style in fields, then writeBody emits the top-level keys in a fixed order.
 * writeNode walks the DOM recursively and writes each element's computed style, inline style,
 * matching rules, layout boxes and generated content. Each box goes through writeBoxDetails, which
 * adds its rectangles, font character counts, columns, regions and grid cells. collectFont gathers
 * code points while boxes are written, so the unicode table has to come after every box. pageStart
 * and pageEnd trim both nodes and boxes to a page range.
 */
package com.dallator.xml.core.util;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.PropertyAliases;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSMarginOrDeclarationImpl;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.SupportsRule;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.DeclaredValue;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.css.CssValues;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.json.JsonStreamWriter;
import com.dallator.util.json.JsonWriter;
import com.dallator.w3c.dom.css.CSSImportRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.core.bom.ResolvedComputedStyle;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.model.style.PageStyleResolver;
import com.dallator.xml.core.model.style.SelectorBucket;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.b.column.ColumnStyle;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.events.HitIndex;
import com.dallator.xml.core.view.flow.NamedElement;
import com.dallator.xml.core.view.flow.RegionBox;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.grid.GridLayout3;
import com.dallator.xml.core.view.grid.GridPlacement;
import com.dallator.xml.core.view.grid.GridTrack;
import com.dallator.xml.core.view.grid.GridTrackList;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.sidenote.SidenoteArea;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.WidthSolver;
import com.dallator.xml.core.view.table2.TableRow;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Every writer method reads the fields that write sets, so these methods only work during a write
 * call. propertyMap is rebuilt on each run, but the value cache and the collected code points stay
 * filled from earlier runs of the same instance.
 */
public class CssDumper {

  private static final boolean debugEnabled = false;

  /**
   * Access-ordered LinkedHashMap (third constructor argument true) used as a least-recently-used
   * cache from property value text to its parsed value. Repeated values across many elements are
   * parsed only once. The initial capacity of 256 with load factor 1.0 keeps the table from
   * resizing while the size limit of 250 holds.
   */
  private final Map<String, CSSValueImpl> valueCache = new LinkedHashMap<String, CSSValueImpl>(256, 1.0f, true) {
    private static final long serialVersionUID = -5681964773117335181L;

    // Called after each insertion. Returning true drops the least recently accessed entry, so a
    // 251st distinct string evicts the oldest one and the map settles at 250 entries.
    @Override
    protected boolean removeEldestEntry(final Map.Entry<String, CSSValueImpl> eldest) {
      return size() > 250;
    }
  };

  /**
   * Lowest page number to include, inclusive; 0 means no lower bound. writeNode and
   * writeBoxDetails compare it with page numbers.
   */
  protected int pageStart = 0;

  /**
   * Highest page number to include, inclusive; 0 means no upper bound.
   */
  protected int pageEnd = 0;

  /**
   * Protected so the writeExtraHeader and writeExtraFooter hooks in subclasses can write into the
   * same JSON stream; it is set only by write.
   */
  protected JsonWriter writer;

  private ViewRoot context;

  /**
   * Style resolved with no element against the default style tables. isNonDefaultValue compares
   * values against it to tell whether a property differs from the default.
   */
  private CSSStyleDeclaration rootStyle;

  /**
   * Computed properties of the document element, keyed by name. When checkDefault is set,
   * writePropertyValue drops any property whose entry equals the one stored here.
   */
  private HashMap<String, PropertyEntry> propertyMap;

  /**
   * Set when the document is an HTMLDocument and passed on to the breadcrumb builder.
   */
  private boolean isHtml;

  /**
   * Page sequence written under opts.pageOrder when non-null; the array is stored as given.
   */
  private int[] pageOrder;

  /**
   * Code points seen in text that carries actual text, kept in first-seen order without repeats;
   * writeUnicodeNames writes their names at the end.
   */
  private Set<Integer> unicodeCodePoints = new LinkedHashSet<>();


  /**
   * Must be called before write, because the filters read this field while nodes and boxes are
   * being written.
   */
  public void setPageStart(int pageStart) {
    this.pageStart = pageStart;
  }


  public void setPageEnd(int pageEnd) {
    this.pageEnd = pageEnd;
  }


  /**
   * A null order leaves pageOrder out of the output.
   */
  public void setPageOrder(int[] pageOrder) {
    this.pageOrder = pageOrder;
  }


  /**
   * All fields must be set before writeBody, because every writer method reads them. The JSON
   * writer is closed when the try block ends.
   */
  public void write(final ViewRoot viewRoot, final OutputStream out) throws IOException {
    try (final JsonWriter writer = new JsonStreamWriter(out)) {
      this.writer = writer;
      this.context = viewRoot;
      isHtml = viewRoot.getDocument() instanceof HTMLDocument;
      rootStyle = new ResolvedComputedStyle(viewRoot, null, DefaultStyleTables.DEFAULT_TABLES);
      writeBody();
      writer.close();
    }
  }


  /**
   * Hook for subclasses. It runs right after the top-level object opens and before "dom", so it
   * may write its own name and value pairs.
   */
  protected void writeExtraHeader() throws IOException {
  }


  /**
   * Keys come in the order dom, pages (only for paged views), roPreferences, opts, unicode.
   * unicode must stay last because collectFont records code points while the boxes under dom and
   * pages are written.
   */
  private void writeBody() throws IOException {
    writer.beginObject();

    writeExtraHeader();

    writer.name("dom");
    writeDom();

    if (context.isPaged()) {
      writer.name("pages");
      writePages();
    }

    writer.name("roPreferences");
    writeDocumentSettings();

    writer.name("opts");
    writeOptions();

    writer.name("unicode");
    writeUnicodeNames();

    writer.endObject();
  }


  /**
   * computeRootProperties has to run before any node is written, because writeStyle with
   * checkDefault set reads propertyMap.
   */
  private void writeDom() throws IOException {
    computeRootProperties();
    final Element rootElement = context.getDocumentElement3();
    writeNode(rootElement);
  }


  /**
   * Each root property is stored with important false and relevant set by isNonDefaultValue. This
   * is the same shape writeStyle builds later, so PropertyEntry.equals can compare the two
   * directly.
   */
  private void computeRootProperties() {
    final ResolvedComputedStyle rootStyle = new ResolvedComputedStyle(context, context.getDocumentElement3(),
      context.getModel().getComputedStyle2(context.getDocumentElement3()));
    propertyMap = new HashMap<>(rootStyle.getLength());
    for (int i = 0; i < rootStyle.getLength(); i++) {
      String name = rootStyle.item(i);
      String value = rootStyle.getPropertyValue(name);
      propertyMap.put(name,
        new PropertyEntry(cachedValue(value), false, rootStyle.getSourceInfo(name), isNonDefaultValue(name, value, rootStyle)));
    }
  }


  /**
   * Writes one node, its boxes and its children recursively. A node skipped at either early return
   * takes its whole subtree with it.
   */
  private void writeNode(Node node) throws IOException {
    // Only elements and text are written. Text is also dropped when it is empty after trimming and
    // no box of any scope was laid out for it.
    if (!(node instanceof Element) && (!(node instanceof Text)
        || (node.getNodeValue().trim().replaceAll("\\s+", " ").isEmpty()
            && CollectionUtils.isNullOrEmpty(context.getHitIndex().collectHits(node, HitIndex.Scope.ALL, null))))) {
      return;
    }
    // Main-scope boxes, first box first. When a page range is set, the node is kept if its boxes
    // overlap the range. Example: with pages 3 to 5, boxes on pages 1 to 2 fail because the last
    // box is on page 2, while boxes on pages 4 to 7 pass. A node without boxes is never filtered.
    final List<LayoutBox> bl = context.getHitIndex().collectHits(node, HitIndex.Scope.MAIN, null);
    // Nodes whose boxes lie outside the page range are skipped
    if ((pageStart > 0 || pageEnd > 0) && !CollectionUtils.isNullOrEmpty(bl)
        && !((!(pageStart > 0) || bl.get(bl.size() - 1).getPageArea().getPageNumber() >= pageStart)
            && (!(pageEnd > 0) || bl.get(0).getPageArea().getPageNumber() <= pageEnd))) {
      return;
    }
    writer.beginObject();
    if (node instanceof Text) {
      writer.name("type");
      writer.value("text");
      writeText(node.getNodeValue());
    } else if (node instanceof Element) {
      final Element element = (Element) node;
      writer.name("type");
      writer.value("element");
      writer.name("tag");
      writer.value(element.getNodeName());
      // The source line is only known for parser elements of this type and is written only when
      // positive.
      if (element instanceof PSVIElementNSImplExt) {
        final int startLine = ((PSVIElementNSImplExt) element).getSourceLocationStartLine();
        if (startLine > 0) {
          writer.name("line");
          writer.value(startLine);
        }
      }
      writer.name("breadcrumb");
      writer.value(breadcrumbOf(element));
      // A selector is only built when the element has an id or class attribute.
      String selector = cssSelectorOf(element);
      if (!TextUtils.isEmpty(selector)) {
        writer.name("selector");
        writer.value(selector);
      }
      if (element.hasAttributes()) {
        writer.name("attributes");
        writeAttributes(element);
      }
      writer.name("style");
      final CascadedStyle cascadedStyle = context.getModel().getComputedStyle2(element);
      // checkDefault is false only for the document element, so the root's style is written in
      // full while other elements leave out properties that equal the root's.
      writeStyle(new ResolvedComputedStyle(context, element, cascadedStyle), element != element.getOwnerDocument().getDocumentElement());
      // inlineStyle appears only when the element carries a non-empty style declaration.
      if (element instanceof ElementCSSInlineStyle && ((ElementCSSInlineStyle) element).getStyle() != null
          && ((ElementCSSInlineStyle) element).getStyle().getLength() > 0) {
        writer.name("inlineStyle");
        writeDeclaration(((ElementCSSInlineStyle) element).getStyle(), cascadedStyle);
      }
      // A null pseudo combination keeps only selectors that target the element itself rather than
      // a pseudo-element.
      final ArrayList<ExtendedSimpleSelector> rules = matchingSelectors(element, null);
      if (!CollectionUtils.isNullOrEmpty(rules)) {
        writer.name("rules");
        writeRules(rules, cascadedStyle);
      }
    }
    // gb gathers generated-content boxes that the hit index does not report in its GC scope: a
    // first-letter box and footnote areas of columns and regions.
    List<LayoutBox> gb = null;
    if (!CollectionUtils.isNullOrEmpty(bl)) {
      // Takes the first child of the twin head of the first main box, and keeps it only when that
      // child is a first-letter pseudo box.
      LayoutBox fc = bl.get(0).getTwinHead().getFirstChild();
      if (fc != null && fc.getPseudoCombination() != PseudoClassCombination.FIRST_LETTER) {
        // Don't take non-first-letter content from the first box
        fc = null;
      }
      if (fc != null) {
        if (gb == null) {
          gb = new LinkedList<>();
        }
        gb.add(fc);
      }
      // Footnote areas hang off column boxes in multi-column boxes and off region flow content in
      // regions; each one found is added as generated content.
      for (final LayoutBox box : bl) {
        if (box.isMultiColumn()) {
          for (LayoutBox col = box.getFirstChild(); col != null; col = col.getNextSibling()) {
            if (col.isColumn()) {
              final FootnoteArea foot = ((ColumnBox) col).getFootnoteArea();
              if (foot != null) {
                if (gb == null) {
                  gb = new LinkedList<>();
                }
                gb.add(foot);
              }
            }
          }
        } else if (box.isRegion()) {
          final LayoutBox contentBox = box.getFirstChild();
          if (contentBox != null && contentBox.isRegionFlowContent()) {
            final FootnoteArea foot = ((RegionBox) contentBox).getFootnoteArea();
            if (foot != null) {
              if (gb == null) {
                gb = new LinkedList<>();
              }
              gb.add(foot);
            }
          }
        }
      }
      writer.name("boxes");
      writeBoxes(bl);
    }
    // When both lists have boxes, the ones found above come first, followed by the GC-scope hits.
    // When gb is empty, the GC list is used as it is, even if it is null.
    final List<LayoutBox> gc = context.getHitIndex().collectHits(node, HitIndex.Scope.GC, null);
    if (!CollectionUtils.isNullOrEmpty(gb)) {
      if (!CollectionUtils.isNullOrEmpty(gc)) {
        final List<LayoutBox> stronggc = gc;
        final List<LayoutBox> extra = gb;
        gb = new ArrayList<>(stronggc.size() + extra.size());
        gb.addAll(extra);
        gb.addAll(stronggc);
      }
    } else {
      gb = gc;
    }
    if (!CollectionUtils.isNullOrEmpty(gb)) {
      writer.name("generatedContent");
      writeGeneratedContent(gb);
    }
    // Children are written even when the node itself had no boxes.
    final Node firstChild = node.getFirstChild();
    if (firstChild != null) {
      writer.name("children");
      writeChildren(firstChild);
    }
    writer.endObject();
  }


  /**
   * Walks the sibling chain from the given node. writeNode may skip some siblings, so the array
   * can hold fewer entries than the node has children.
   */
  private void writeChildren(Node node) throws IOException {
    writer.beginArray();
    while (node != null) {
      writeNode(node);
      node = node.getNextSibling();
    }
    writer.endArray();
  }


  private void writeBoxes(List<LayoutBox> boxes) throws IOException {
    writer.beginArray();
    for (final LayoutBox box : boxes) {
      writeBox(box);
    }
    writer.endArray();
  }


  /**
   * Sorting by the joined pseudo-class names makes boxes of the same combination adjacent, and
   * each combination becomes one key holding style, rules and a boxes array. List.sort is stable,
   * so boxes keep their order within a group. Example: before, after, before gives key "after"
   * with one box and key "before" with two. Boxes with an empty combination are skipped.
   */
  private void writeGeneratedContent(final List<LayoutBox> boxes) throws IOException {
    boxes.sort(Comparator.comparing(box -> String.join(",", box.getPseudoCombination().getPseudoClassNames())));
    writer.beginObject();
    String lastPseudoCombination = null;
    for (final LayoutBox box : boxes) {
      final String pseudoCombination = String.join(",", box.getPseudoCombination().getPseudoClassNames());
      if (!TextUtils.isEmpty(pseudoCombination)) {
        // A box with the same combination as the previous one only adds another entry to the open
        // boxes array.
        final boolean continuation = pseudoCombination.equals(lastPseudoCombination);
        if (!continuation) {
          // Closes the previous group's boxes array and its object before opening a new key.
          if (lastPseudoCombination != null) {
            writer.endArray();
            writer.endObject();
          }
          Element contextElement = box.findElementAncestor();
          // A first-letter box takes its style and rules from the element of the nearest ancestor
          // that has a first-letter style, instead of the element directly around the box.
          if (box.getPseudoCombination() == PseudoClassCombination.FIRST_LETTER) {
            final LayoutBox letterBox = box.findAncestor(b -> b.getFirstLetterStyle() != null);
            if (letterBox != null) {
              contextElement = letterBox.findElementAncestor();
            }
          }
          writer.name(pseudoCombination);
          writer.beginObject();
          writer.name("style");
          final CascadedStyle cascadedStyle = context.getModel().getComputedStyleFor(contextElement, box.getPseudoCombination());
          writeStyle(new ResolvedComputedStyle(context, contextElement, cascadedStyle), true);
          final ArrayList<ExtendedSimpleSelector> rules = matchingSelectors(contextElement, box.getPseudoCombination());
          if (!CollectionUtils.isNullOrEmpty(rules)) {
            writer.name("rules");
            writeRules(rules, cascadedStyle);
          }
          writer.name("boxes");
          writer.beginArray();
        }
        lastPseudoCombination = pseudoCombination;
        writeBox(box);
      }
    }
    // Closes the last open group, if any box was written.
    if (lastPseudoCombination != null) {
      writer.endArray();
      writer.endObject();
    }
    writer.endObject();
  }


  private void writeRules(List<ExtendedSimpleSelector> rules, CascadedStyle contextStyle) throws IOException {
    writer.beginArray();
    for (final ExtendedSimpleSelector rule : rules) {
      writeRule(rule, contextStyle);
    }
    writer.endArray();
  }


  /**
   * matchingSelector is the one selector of the rule that matched. The full selector list is added
   * only when the rule has more than one selector.
   */
  private void writeRule(ExtendedSimpleSelector selector, CascadedStyle contextStyle) throws IOException {
    writer.beginObject();
    SelectorListImpl selectorList = selector.getSelectorList();
    CSSStyleRuleImpl selectorRule = selectorList.getParentRule();
    if (selectorRule.hasSourceInfo()) {
      writer.name("source");
      writeSourceInfo(selectorRule.getSourceInfo(), null);
    }
    writer.name("matchingSelector");
    writer.value(selector.toString());
    if (selectorList.getLength() > 1) {
      writer.name("selectorList");
      writeSelectorList(selectorList);
    }
    if (selectorRule.getStyle().getLength() > 0) {
      writer.name("properties");
      writeDeclaration(selectorRule.getStyle(), contextStyle);
    }
    // Lists the enclosing at-rules of the style rule that owns the selector.
    writeAncestorRules(selector.getSelectorList().getParentRule());
    writer.endObject();
  }


  /**
   * A column is written only together with a line. omText is written only when a comparison text
   * is given and the stored source text differs from it, which shows the source wording where it
   * differs from the normalized "name: value" form.
   */
  private void writeSourceInfo(SourceInfo si, String text) throws IOException {
    writer.beginObject();
    writer.name("origin");
    writer.value(String.valueOf(si.getOrigin()));
    if (!TextUtils.isEmpty(si.getIdentifier())) {
      writer.name("identifier");
      writer.value(si.getIdentifier());
    }
    if (si.getStartLineDoc() > 0) {
      writer.name("line");
      writer.value(si.getStartLineDoc());
      if (si.getStartColDoc() > 0) {
        writer.name("col");
        writer.value(si.getStartColDoc());
      }
    }
    if (text != null) {
      if (!TextUtils.isEmpty(si.getOmText())) {
        if (!text.equals(si.getOmText())) {
          writer.name("omText");
          writer.value(si.getOmText());
        }
      }
    }
    writer.endObject();
  }


  /**
   * Keeps only properties that are CSS nodes and orders them by source position. -ro-priority is
   * left out only for rules from the internal user-agent sheet.
   */
  private void writeDeclaration(CSSStyleDeclaration style, CascadedStyle contextStyle) throws IOException {
    final boolean forUACSS = style.getParentRule() instanceof AbstractCSSNode && ((AbstractCSSNode) style.getParentRule()).hasSourceInfo()
        && ((AbstractCSSNode) style.getParentRule()).getSourceInfo().getOrigin() == SourceInfo.SourceOrigin.USER_AGENT_INTERNAL;
    List<AbstractCSSNode> props = new ArrayList<>();
    Iterator<PropertyInterface> it = ((CSSStyleDeclarationImpl) style).getPropertyIterator();
    while (it.hasNext()) {
      PropertyInterface prop = it.next();
      if (prop instanceof AbstractCSSNode) {
        if (!forUACSS || !prop.getName().equals("-ro-priority")) {
          props.add((AbstractCSSNode) prop);
        }
      }
    }
    CollectionUtils.sortList(props, sourceOrder);
    writeProperties(props, contextStyle);
  }


  private void writeSelectorList(SelectorListImpl rule) throws IOException {
    writer.beginArray();
    for (int i = 0; i < rule.getLength(); i++) {
      writer.value(rule.item(i).toString());
    }
    writer.endArray();
  }


  private void writeProperties(List<AbstractCSSNode> properties, CascadedStyle contextStyle) throws IOException {
    writer.beginArray();
    for (final AbstractCSSNode property : properties) {
      writeProperty((PropertyInterface) property, contextStyle);
    }
    writer.endArray();
  }


  /**
   * The declaration is marked when the element's cascaded value for this property comes from
   * another SourceInfo instance than this declaration, compared by identity, so the winning
   * declaration is not marked. The flag goes into the last argument of writePropertyValue and
   * shows up as "overridden"; no cascaded value means no mark.
   */
  private void writeProperty(PropertyInterface property, CascadedStyle contextStyle) throws IOException {
    boolean relevant = false;
    if (contextStyle != null && property instanceof AbstractCSSNode && ((AbstractCSSNode) property).hasSourceInfo()) {
      final DeclaredValue decl = contextStyle.getLocalCascadedValue(property.getProperty());
      if (decl != null) {
        final SourceInfo compare = ((AbstractCSSNode) property).getSourceInfo();
        if (decl.getSourceInfo() != compare) {
          relevant = true;
        }
      }
    }
    writePropertyValue(property.getName(), property.getValue(), property.isImportant(),
      property instanceof AbstractCSSNode && ((AbstractCSSNode) property).hasSourceInfo()
          ? ((AbstractCSSNode) property).getSourceInfo()
          : null,
      false, false, relevant);
  }


  private void writeAttributes(Element element) throws IOException {
    writer.beginArray();
    final NamedNodeMap map = element.getAttributes();
    for (int i = 0; i < map.getLength(); i++) {
      Node attr = map.item(i);
      writeAttribute(attr);
    }
    writer.endArray();
  }


  /**
   * Long data URIs are shortened. truncated is set only when dataUriPreview returned a shortened
   * text; otherwise the raw value is written.
   */
  private void writeAttribute(final Node node) throws IOException {
    writer.beginObject();
    writer.name("name");
    writer.value(node.getNodeName());
    // truncate long data uris, if present
    final String truncatedValue = dataUriPreview(node.getNodeValue());
    if (truncatedValue != null) {
      writer.name("truncated");
      writer.value(true);
    }
    writer.name("value");
    writer.value(truncatedValue != null ? truncatedValue : node.getNodeValue());
    writer.endObject();
  }


  /**
   * Every child of the view root is cast to PageBox; this runs only for paged views.
   */
  private void writePages() throws IOException {
    writer.beginArray();
    PageBox page = (PageBox) context.getFirstChild();
    while (page != null) {
      writePage(page);
      page = (PageBox) page.getNextSibling();
    }
    writer.endArray();
  }


  /**
   * The page name is left out when empty or "auto". writePageRules must run before
   * writeMarginBoxes because it returns the matching rules that carry margin rules.
   */
  private void writePage(PageBox page) throws IOException {
    writer.beginObject();
    if (!TextUtils.isEmpty(page.getPageName2()) && !page.getPageName2().equals("auto")) {
      writer.name("name");
      writer.value(page.getPageName2());
    }
    if (!CollectionUtils.isNullOrEmpty(page.getPageNames())) {
      writer.name("groups");
      writePageGroups(page);
    }
    writer.name("left");
    writer.value(page.isRightPage());
    if (page.getFirstChildBox() == null) {
      writer.name("blank");
      writer.value(true);
    }
    writer.name("style");
    writeStyle(new ResolvedComputedStyle(context, null, page, page.getBoxInfo()), true);
    writer.name("rules");
    List<CSSPageRuleImpl> marginRules = writePageRules(page);
    writer.name("box");
    writeBox(page);
    writeMarginBoxes(page, marginRules);
    writer.endObject();
  }


  /**
   * The TreeSet sorts the group names and drops repeats.
   */
  private void writePageGroups(PageBox page) throws IOException {
    writer.beginArray();
    final SortedSet<String> groups = new TreeSet<>(page.getPageNames());
    for (final String groupName : groups) {
      writer.value(groupName);
    }
    writer.endArray();
  }


  /**
   * flipped is true when the page side differs from the RTL setting; a right page in an RTL
   * document gives false. Rules that match the page name and pseudo-classes are written if they
   * have properties and returned if they have margin rules, so one rule can land in both lists.
   * Properties are written in pageRuleOrder, highest precedence first.
   */
  private List<CSSPageRuleImpl> writePageRules(PageBox page) throws IOException {
    writer.beginArray();
    final String name = page.getPageName2();
    final int pageNumber = page.getPageNumber();
    final boolean right = page.isRightPage();
    final boolean flipped = right != context.getModel().getMediaContext().isRtl();
    final boolean blank = page.getFirstChildBox() == null;
    final PageBox.PageBoxState state = page.getState();
    final ArrayList<CSSPageRuleImpl> rules = context.getModel().getPageRules();
    final List<CSSPageRuleImpl> matchingProps = new ArrayList<>(rules.size());
    final List<CSSPageRuleImpl> matchingMargins = new ArrayList<>(rules.size());
    for (final CSSPageRuleImpl rule : rules) {
      if (rule.checkPageName(name) && rule.checkPseudoClasses(pageNumber, right, flipped, blank, state)) {
        CSSMarginOrDeclarationImpl style = (CSSMarginOrDeclarationImpl) rule.getStyle();
        if (style.getPropertyIterator().hasNext()) {
          matchingProps.add(rule);
        }
        if (style.getMarginIterator().hasNext()) {
          matchingMargins.add(rule);
        }
      }
    }
    CollectionUtils.sortList(matchingProps, pageRuleOrder);
    for (final CSSPageRuleImpl rule : matchingProps) {
      writePageRule(rule, page.getBoxInfo());
    }
    writer.endArray();
    return matchingMargins;
  }


  /**
   * contextStyle is the page's own box info, so writeProperty can mark page declarations that lost
   * the cascade.
   */
  private void writePageRule(CSSPageRuleImpl rule, final CascadedStyle contextStyle) throws IOException {
    writer.beginObject();
    if (rule.hasSourceInfo()) {
      writer.name("source");
      writeSourceInfo(rule.getSourceInfo(), null);
    }
    if (!TextUtils.isEmpty(rule.getSelectorText())) {
      writer.name("matchingSelector");
      writer.value(rule.getSelectorText());
    }
    if (((CSSMarginOrDeclarationImpl) rule.getStyle()).getPropertyIterator().hasNext()) {
      writer.name("properties");
      writeDeclaration(rule.getStyle(), contextStyle);
    }
    writeAncestorRules(rule);
    writer.endObject();
  }


  /**
   * Looks only at direct children of the page: margin boxes, footnote areas and sidenote areas.
   * The marginBoxes object is opened at the first such box and closed only if it was opened.
   * Sidenote keys carry a :left or :right suffix.
   */
  private void writeMarginBoxes(PageBox page, final List<CSSPageRuleImpl> rules) throws IOException {
    boolean any = false;
    LayoutBox box = page.getFirstChild();
    while (box != null) {
      String name = null;
      String sub = null;
      if (box.isPageMargin()) {
        name = ((PageMarginBox) box).getTypeName();
      } else if (box.isFootnoteArea()) {
        name = "footnote";
      } else if (box.isSidenoteArea()) {
        name = SidenoteArea.SIDENOTE_RULE;
        sub = name + (((SidenoteArea) box).isLeft() ? ":left" : ":right");
      }
      if (name != null) {
        if (!any) {
          any = true;
          writer.name("marginBoxes");
          writer.beginObject();
        }
        writer.name(sub != null ? sub : name);
        // Rules are looked up by the base name, not by the suffixed sidenote key.
        writeMarginBox(box, name, rules);
      }
      box = box.getNextSibling();
    }
    if (any) {
      writer.endObject();
    }
  }


  /**
   * content lists the first child of a page margin box and all of that child's following siblings.
   */
  private void writeMarginBox(LayoutBox box, final String name, final List<CSSPageRuleImpl> rules) throws IOException {
    writer.beginObject();
    writer.name("style");
    writeStyle(new ResolvedComputedStyle(context, null, box, box.getBoxInfo()), true);
    writer.name("rules");
    writeMarginRules(box, name, rules);
    writer.name("box");
    writeBox(box);
    if (box instanceof SidenoteArea) {
      writer.name("pseudoClass");
      writer.value(((SidenoteArea) box).isLeft() ? "left" : "right");
    }
    if (box.isPageMargin()) {
      final LayoutBox content = box.getFirstChild();
      if (content != null) {
        writer.name("content");
        writeContent(content);
      }
    }
    writer.endObject();
  }


  /**
   * getMarginRules may return null. For sidenote areas the rules are narrowed to those whose
   * pseudo-classes match this page and side. Only rules with declarations are kept, and they are
   * written in marginRuleOrder.
   */
  private void writeMarginRules(final LayoutBox box, final String name, final List<CSSPageRuleImpl> rules) throws IOException {
    writer.beginArray();
    final List<CSSMarginRuleImpl> selectedRules = new ArrayList<>(rules.size());
    for (final CSSPageRuleImpl pageRule : rules) {
      CSSMarginRuleImpl[] marginRules = pageRule.getMarginRules(name);
      if (marginRules != null && box instanceof SidenoteArea) {
        marginRules = Arrays.stream(marginRules)
            .filter(r -> SidenoteArea.matchesAll(box.getPageArea(), r.getPseudoClasses(), ((SidenoteArea) box).isLeft()))
            .toArray(CSSMarginRuleImpl[]::new);
      }
      if (marginRules != null) {
        for (final CSSMarginRuleImpl rule : marginRules) {
          if (rule.getStyle().getLength() > 0) {
            selectedRules.add(rule);
          }
        }
      }
    }
    CollectionUtils.sortList(selectedRules, marginRuleOrder);
    for (final CSSMarginRuleImpl rule : selectedRules) {
      writeMarginRule(rule, box.getBoxInfo());
    }
    writer.endArray();
  }


  /**
   * The selector text is rebuilt from the rule's pseudo-classes; first and left give
   * ":first:left".
   */
  private void writeMarginRule(CSSMarginRuleImpl rule, final CascadedStyle contextStyle) throws IOException {
    writer.beginObject();
    if (rule.hasSourceInfo()) {
      writer.name("source");
      writeSourceInfo(rule.getSourceInfo(), null);
    }
    if (!CollectionUtils.isNullOrEmpty(rule.getPseudoClasses())) {
      writer.name("matchingSelector");
      writer.value(rule.getPseudoClasses().stream().map(n -> ":" + n).collect(Collectors.joining()));
    }
    if (rule.getStyle().getLength() > 0) {
      writer.name("properties");
      writeDeclaration(rule.getStyle(), contextStyle);
    }
    writeAncestorRules(rule);
    writer.endObject();
  }


  /**
   * Writes the given box and all its following siblings as one array.
   */
  private void writeContent(LayoutBox box) throws IOException {
    writer.beginArray();
    while (box != null) {
      writeBox(box);
      box = box.getNextSibling();
    }
    writer.endArray();
  }


  private void writeDocumentSettings() throws IOException {
    writer.beginObject();
    final PageStyleResolver settings = context.getModel().getMediaContext();
    writer.name("firstPageLeft");
    writer.value(settings.isFirstPageLeft());
    writer.name("pagesCounterOffset");
    writer.value(settings.getPagesCounterOffset());
    writer.name("rtl");
    writer.value(settings.isRtl());
    writer.name("layout");
    writeLayoutSettings(settings);
    if (!CollectionUtils.isNullOrEmpty(settings.getPageStyles())) {
      writer.name("styles");
      writeStyles(settings.getPageStyles());
    }
    writer.endObject();
  }


  private void writeStyles(Map<CssProperty, CssValueExt> styles) throws IOException {
    writer.beginArray();
    for (Map.Entry<CssProperty, CssValueExt> entry : styles.entrySet()) {
      writePropertyValue(entry.getKey().toString(), entry.getValue(), false, null, false, false, false);
    }
    writer.endArray();
  }


  /**
   * continuousScroll is the negation of isPagesLayout.
   */
  private void writeLayoutSettings(PageStyleResolver settings) throws IOException {
    writer.beginObject();
    writer.name("continuousScroll");
    writer.value(!settings.isPagesLayout());
    writer.name("twoColumn");
    writer.value(settings.isTwoPage());
    writer.endObject();
  }


  /**
   * The six values come in the order scaleX, shearY, shearX, scaleY, translateX, translateY, which
   * is the order of AffineTransform.getMatrix and the a to f order of a CSS matrix(). A
   * translation by (10, 20) gives [1, 0, 0, 1, 10, 20].
   */
  private void writeTransform(AffineTransform transform) throws IOException {
    writer.beginArray();
    writer.value((float) transform.getScaleX());
    writer.value((float) transform.getShearY());
    writer.value((float) transform.getShearX());
    writer.value((float) transform.getScaleY());
    writer.value((float) transform.getTranslateX());
    writer.value((float) transform.getTranslateY());
    writer.endArray();
  }


  /**
   * The footer hook writes inside the opts object, after pageOrder.
   */
  private void writeOptions() throws IOException {
    writer.beginObject();
    if (pageOrder != null) {
      writer.name("pageOrder");
      writePageOrderValues();
    }
    writeExtraFooter();
    writer.endObject();
  }


  private void writePageOrderValues() throws IOException {
    writer.beginArray();
    for (final int page : pageOrder) {
      writer.value(page);
    }
    writer.endArray();
  }


  /**
   * Keys are decimal code points as strings and values are ICU extended names, so 65 gives "65":
   * "LATIN CAPITAL LETTER A".
   */
  private void writeUnicodeNames() throws IOException {
    writer.beginObject();
    for (final int code : unicodeCodePoints) {
      writer.name(code + "");
      writer.value(UCharacter.getExtendedName(code));
    }
    writer.endObject();
  }


  /**
   * Hook for subclasses; it runs inside the opts object.
   */
  protected void writeExtraFooter() throws IOException {
  }


  private void writeBox(LayoutBox box) throws IOException {
    writeBoxDetails(box, null);
  }


  private void writeBoxDetails(LayoutBox box, final Collection<AbstractLayoutBox> fragments) throws IOException {
    if (fragments == null && box.isInline() && ((InlineTextBox) box).isLineSplitted()) {
      // Fragmented text is written in runs that share line, direction and font
      AbstractLayoutBox lb = ((InlineTextBox) box).getFirstFragment();
      // pieces holds the current run. It is written and cleared when the next fragment differs,
      // and the final run is written after the loop.
      ArrayList<AbstractLayoutBox> pieces = new ArrayList<>();
      AbstractLayoutBox last = null;
      while (lb != null) {
        if (last != null) {
          if (!Objects.equals(last.getLineBreakState(), lb.getLineBreakState()) || !Objects.equals(last.isLtrDirection(), lb.isLtrDirection())
              || !Objects.equals(last.getLocale(), lb.getLocale())) {
            if (pieces.size() > 0) {
              writeBoxDetails(box, pieces);
              pieces.clear();
            }
          }
        }
        pieces.add(lb);
        last = lb;
        lb = lb.getNextFragment();
      }
      if (pieces.size() > 0) {
        writeBoxDetails(box, pieces);
      }
      return;
    }
    // Skip boxes on pages outside the range; page boxes and all but the first box of a page are not checked
    if (pageStart > 0 || pageEnd > 0) {
      // Example: with pageStart 2, a box on page 1 returns before anything is written, so the
      // caller's array just has no entry for it.
      if (!box.isPage2() && (!box.getParent().isPage2() || box.getPageArea().getFirstChildBox() == box)) {
        final int page = box.getPageArea().getPageNumber();
        if ((pageStart > 0 && page < pageStart) || (pageEnd > 0 && page > pageEnd)) {
          return;
        }
      }
    }
    writer.beginObject();
    // rtl is written only for right-to-left content. For a run, the first fragment decides, since
    // every fragment in a run has the same direction.
    if (!(fragments != null ? CollectionUtils.firstOrNull(fragments).isLtrDirection()
        : (box.isInline() ? ((InlineTextBox) box).isLtrDirection() : box.isDirectionLtr()))) {
      writer.name("rtl");
      writer.value(true);
    }
    // pageIndex is the page's position among its siblings, taken from getSiblingIndex, not its
    // page number.
    if (context.isPaged()) {
      writer.name("pageIndex");
      writer.value(box.getPageArea().getSiblingIndex());
    }
    // Counts the lines before this run's line: i starts at -1 and rises once per step back, so the
    // first line gives 0 and the third gives 2.
    if (fragments != null && box.isInline()) { // If not inlineText, fragments would be null
      writer.name("lineIndex");
      LineBox line = (fragments != null ? (AbstractLayoutBox) CollectionUtils.firstOrNull(fragments)
          : (InlineTextBox) box).getLineBreakState();
      int i = -1;
      while (line != null) {
        line = line.getPrevLine();
        i += 1;
      }
      writer.value(i);
    }
    writeRects(box, fragments);
    TextAccumulator tma = null;
    // A single box is measured through collectFonts. A run counts each fragment with actual text
    // turned on.
    if (fragments == null) {
      tma = collectFonts(box, tma);
    } else {
      for (AbstractLayoutBox fragment : fragments) {
        tma = collectFont(fragment, tma, true);
      }
    }
    if (tma != null && tma.hasFonts()) {
      writer.name("fonts");
      writeCharCounts(tma.getCharCounts());
    }
    // Column, region and grid data are added when the box has them; each writer checks for itself
    // whether anything applies.
    if (box.isMultiColumn()) {
      writer.name("multiColumn");
      writeColumns(box);
    }
    writeRegionData(box);
    writeGridData(box);
    writeGrid(box);
    // The content property's function decides the type: element() gives runningElement, the two
    // XHTML functions give runningDocument, and any other function gives generatedContent. A value
    // without a function writes no type.
    if (box.isPageMargin()) {
      final CssFunction function = box.getCssValue(CssProperty.CONTENT).getFunctionType();
      if (function != null) {
        writer.name("type");
        if (function == CssFunction.ELEMENT) {
          writer.value("runningElement");
        } else if (function == CssFunction.XHTML || function == CssFunction.XHTMLURL) {
          writer.value("runningDocument");
        } else {
          writer.value("generatedContent");
        }
      }
    } else if (box.isGeneratedText() || box.hasMarkerPseudoElement()) {
      // Generated text and marker boxes write their own text. For a break pseudo box the text
      // comes from its first child.
      writeTextContent(box);
    } else if (box.hasBreakPseudo()) {
      writeTextContent(box.getFirstChild());
    }
    // Base64 actual text is written only when all counted text used one font.
    if (tma != null && tma.hasActualText()) {
      writer.name("actualText");
      writeActualText(tma.getActualText());
    }
    writer.endObject();
  }


  private void writeCharCounts(Map<String, Integer> charCounts) throws IOException {
    writer.beginArray();
    // Fonts with the most characters first, then by name
    List<Map.Entry<String, Integer>> entries = new ArrayList<>(charCounts.entrySet());
    // Example: counts A 10, B 10, C 30 come out in the order C, A, B.
    entries.sort(charCountOrder);
    for (final Map.Entry<String, Integer> entry : entries) {
      writeCharCount(entry.getKey(), entry.getValue());
    }
    writer.endArray();
  }


  private void writeCharCount(String font, int count) throws IOException {
    writer.beginObject();
    writer.name("name");
    writer.value(font);
    writer.name("charCount");
    writer.value(count);
    writer.endObject();
  }


  /**
   * balance is written when column-fill is anything but auto. width and gap come from the
   * formatter, not from the style.
   */
  private void writeColumns(LayoutBox box) throws IOException {
    writer.beginObject();
    final ColumnStyle cs = box.getMultiColumnData();
    writer.name("count");
    writer.value(cs.getColumnCount());
    writer.name("width");
    writer.value(((MultiColumnFormatter) box.getLayoutNode()).getColumnWidth());
    writer.name("gap");
    writer.value(((MultiColumnFormatter) box.getLayoutNode()).getColumnGap());
    if (cs.getColumnFill() != CssKeyword.AUTO) {
      writer.name("balance");
      writer.value(true);
    }
    if (cs.hasVisibleRule()) {
      writer.name("rule");
      writer.value(cs.getRule().value);
    }
    writer.name("columns");
    writeColumnList(box);
    writer.endObject();
  }


  private void writeColumnList(LayoutBox box) throws IOException {
    writer.beginArray();
    LayoutBox child = box.getFirstChild();
    while (child != null) {
      if (child.isColumn()) {
        writeColumn((ColumnBox) child);
      }
      child = child.getNextSibling();
    }
    writer.endArray();
  }


  /**
   * Spanning columns are flagged instead of numbered. The others get the 1-based number
   * indexAmongSpanning(true) + 1.
   */
  private void writeColumn(ColumnBox col) throws IOException {
    writer.beginObject();
    if (col.isSpanning()) {
      writer.name("span");
      writer.value(true);
    } else {
      writer.name("number");
      writer.value(col.indexAmongSpanning(true) + 1);
    }
    writer.name("rect");
    writeRect(col.getContentRectangle(), col);
    writer.endObject();
  }


  /**
   * Writes regionData when the box flows into a named flow, takes content from one, or both. The
   * flowFrom rectangle is added only when the region's first child is region flow content.
   */
  private void writeRegionData(LayoutBox box) throws IOException {
    String flowInto = null;
    boolean intoContent = false;
    if (box.getFlowIntoDefinition() != null) {
      final NamedElement loc = box.getFlowIntoDefinition();
      if (loc != null) {
        flowInto = loc.getName();
        intoContent = loc.isContent();
      }
    }
    String flowFrom = null;
    RegionBox flowFromRegionFlow = null;
    if (box.isRegion()) {
      flowFrom = box.getFlowFromName();
      final LayoutBox flowContent = box.getFirstChild();
      if (flowContent != null && flowContent.isRegionFlowContent()) {
        flowFromRegionFlow = (RegionBox) flowContent;
      }
    }
    final boolean shouldDump = flowFrom != null || flowInto != null;
    if (shouldDump) {
      writer.name("regionData");
      writeRegion(flowFrom, flowFromRegionFlow, flowInto, intoContent);
    }
  }


  private void writeRegion(String flowFrom, RegionBox flowFromRegionFlow, String flowInto, boolean content) throws IOException {
    writer.beginObject();
    if (flowFrom != null) {
      writer.name("flowFrom");
      writer.value(flowFrom);
      if (flowFromRegionFlow != null) {
        writer.name("rect");
        writeRect(flowFromRegionFlow.getContentRectangle(), flowFromRegionFlow);
      }
    }
    if (flowInto != null) {
      writer.name("flowInto");
      writer.value(flowInto);
      if (content) {
        writer.name("flowIntoType");
        writer.value("content");
      }
    }
    writer.endObject();
  }


  /**
   * Only grid items with an absolute grid placement get gridData.
   */
  private void writeGridData(LayoutBox box) throws IOException {
    if (box.isGridItemBox()) {
      final GridPlacement placement = box.getAbsPosGridItemData();
      if (placement != null) {
        writer.name("gridData");
        writeGridPlacement((GridItem) box, placement);
      }
    }
  }


  /**
   * Placement indices are 0-based with exclusive ends, and are written as 1-based grid line
   * numbers; primary is the column and secondary the row. Start 0 and end 2 give colStart 1 and
   * colEnd 3, covering two tracks.
   */
  private void writeGridPlacement(GridItem box, GridPlacement placement) throws IOException {
    writer.beginObject();
    writer.name("colStart");
    writer.value(placement.getPrimaryStart() + 1);
    writer.name("colEnd");
    writer.value(placement.getPrimaryEnd() + 1);
    writer.name("rowStart");
    writer.value(placement.getSecondaryStart() + 1);
    writer.name("rowEnd");
    writer.value(placement.getSecondaryEnd() + 1);
    writer.endObject();
  }


  /**
   * The grid key is written only when computeGridRects finds at least one non-empty cell.
   */
  private void writeGrid(LayoutBox box) throws IOException {
    final List<FloatRect> rects = computeGridRects(box);
    if (rects != null) {
      writer.name("grid");
      writer.beginArray();
      for (final FloatRect rect : rects) {
        writeRect(rect, box);
      }
      writer.endArray();
    }
  }


  /**
   * Returns cell rectangles for a grid container or a table, or null when there are none. For
   * grids it takes the smallest start and largest end over all grid items, then emits one
   * rectangle per column and row track in that range. Vertical tracks are rows and horizontal
   * tracks are columns.
   */
  private List<FloatRect> computeGridRects(LayoutBox box) throws IOException {
    List<FloatRect> rects = null;
    if (box.isGridContainer()) {
      final GridLayout3 layout = box.getGridData();
      final GridTrackList verticalTracks = layout.getVerticalTracks();
      final GridTrackList horizontalTracks = layout.getHorizontalTracks();
      float x1 = box.getContentX();
      float y1 = box.getContentY();
      // -1 marks an unset bound. Without grid items the bounds stay at -1 and both loops run zero
      // times.
      int rowStart = -1;
      int colStart = -1;
      int rowEnd = -1;
      int colEnd = -1;
      LayoutBox child = box.getFirstChild();
      while (child != null) {
        if (child.isGridItemBox()) {
          final GridPlacement placement = child.getAbsPosGridItemData();
          // Ends are exclusive, so an item covering columns 1 to 3 takes tracks 1 and 2.
          rowStart = rowStart < 0 ? placement.getSecondaryStart() : Math.min(rowStart, placement.getSecondaryStart());
          colStart = colStart < 0 ? placement.getPrimaryStart() : Math.min(colStart, placement.getPrimaryStart());
          rowEnd = rowEnd < 0 ? placement.getSecondaryEnd() : Math.max(rowEnd, placement.getSecondaryEnd());
          colEnd = colEnd < 0 ? placement.getPrimaryEnd() : Math.max(colEnd, placement.getPrimaryEnd());
        }
        child = child.getNextSibling();
      }
      // Moves the origin back by the outer start of the first occupied track, so the first cell
      // begins at the content corner. A start of 0 makes no shift.
      if (rowStart > 0) {
        y1 -= verticalTracks.getTrack(rowStart).getOuterStart();
      }
      if (colStart > 0) {
        x1 -= horizontalTracks.getTrack(colStart).getOuterStart();
      }
      // Each cell is one column track crossed with one row track. Two columns by two rows give
      // four rectangles, and empty ones are dropped.
      for (int col = colStart; col < colEnd; col++) {
        final GridTrack colTrack = horizontalTracks.getTrack(col);
        float x = colTrack.getOuterStart();
        float w = colTrack.getOuterEnd() - colTrack.getOuterStart();
        for (int row = rowStart; row < rowEnd; row++) {
          final GridTrack rowTrack = verticalTracks.getTrack(row);
          float y = rowTrack.getOuterStart();
          float h = rowTrack.getOuterEnd() - rowTrack.getOuterStart();
          final FloatRect r = new FloatRect(x1 + x, y1 + y, w, h);
          if (!r.isEmpty()) {
            if (rects == null) {
              rects = new LinkedList<>();
            }
            rects.add(r);
          }
        }
      }
    } else if (box.isBorderBox() || box.isAnyTableWrapper()) {
      // A table wrapper is replaced by its table container. Cells are the intersections of every
      // column rectangle with every row rectangle. A box that is neither kind of table leaves the
      // list empty, and the method then returns null.
      if (box.isAnyTableWrapper()) {
        box = box.getTableContainer();
      }
      if (box != null) {

        rects = new LinkedList<>();
        final List<FloatRect> cols = new LinkedList<>();
        final List<FloatRect> rows = new LinkedList<>();
        if (box.isTable()) {
          final WidthSolver tcl = ((TableBox) box).getSharedData().getWidthSolver();
          for (int i = 0; i < tcl.getColumnCount(); i++) {
            final com.dallator.xml.core.view.table2.ColumnBox col = tcl.getColumn(i);
            // A column's layout width is its start position, its width value its width.
            FloatRect colRect = new FloatRect(col.getLayoutWidth() + box.getContentX(), box.getContentY(), col.getWidthValue(), box.getContentHeight());
            if (!colRect.isEmpty()) {
              cols.add(colRect);
            }
          }
        } else if (box.isFastTable2()) {
          // Column i starts at the sum of the widths before it; widths 50, 30 and 20 give x
          // offsets 0, 50 and 80.
          final float[] cw = box.getFastTableData().getColumnWidths();
          float w = 0;
          for (int i = 0; i < cw.length; i++) {
            float c = cw[i];
            if (i > 0) {
              w += cw[i - 1];
            }
            FloatRect colRect = new FloatRect(box.getContentX() + w, box.getContentY(), c, box.getContentHeight());
            if (!colRect.isEmpty()) {
              cols.add(colRect);
            }
          }
        }
        if (box.isTable()) {
          TableRow row = ((TableBox) box).getEdgeCell(true, false);
          while (row != null) {
            FloatRect rowRect = row.getRectangle();
            if (!rowRect.isEmpty()) {
              rows.add(rowRect);
            }
            row = row.nextRow(false);
          }
        } else if (box.isFastTable2()) {
          // Rows are stripes of one height, hf, stacked from the content top until they cover the
          // content height. Height 100 with hf 30 gives rows at 0, 30, 60 and 90, and the last one
          // reaches past the content.
          final float hf = box.getFastTableData().getRightEdge().getExtra(false);
          float y = 0;
          while (y < box.getContentHeight()) {
            FloatRect rowRect = new FloatRect(box.getContentX(), box.getContentY() + y, box.getContentWidth(), hf);
            y += hf;
            if (!rowRect.isEmpty()) {
              rows.add(rowRect);
            }
          }
        }

        for (final FloatRect colRect : cols) {
          for (final FloatRect rowRect : rows) {
            // createIntersection returns a Rectangle2D, which is wrapped in a FloatRect before the
            // emptiness check.
            final FloatRect cell = new FloatRect(colRect.createIntersection(rowRect));
            if (!cell.isEmpty()) {
              rects.add(cell);
            }
          }
        }
      }
    }
    if (CollectionUtils.isNullOrEmpty(rects)) {
      return null; // Null indicates empty so this field is omitted
    } else {
      return rects;
    }
  }


  /**
   * A single fragment returns fn's rectangle as it is. Several fragments are unioned over their
   * non-empty rectangles, and the result is null if the union stayed equal to a fresh empty
   * FloatRect.
   */
  private FloatRect unionRects(Collection<AbstractLayoutBox> fragments, final Function<AbstractLayoutBox, FloatRect> fn) {
    if (fragments.size() == 1) {
      return fn.apply(CollectionUtils.firstOrNull(fragments));
    } else {
      final FloatRect r = new FloatRect();
      for (final AbstractLayoutBox frag : fragments) {
        final FloatRect fr = fn.apply(frag);
        GraphicsUtil.addNonEmpty(r, fr);
      }
      return !r.equals(new FloatRect()) ? r : null;
    }
  }


  /**
   * Writes the box's nested rectangles from inside out. Each one is left out when it equals the
   * last one written, so a box with no padding gets contentRect and then borderRect, with
   * borderRect compared against contentRect. A fragment run uses the union of its fragments'
   * rectangles.
   */
  private void writeRects(LayoutBox box, final Collection<AbstractLayoutBox> fragments) throws IOException {
    FloatRect previousRect = null;
    final FloatRect contentRect = fragments == null ? box.getContentRectangle()
        : unionRects(fragments, AbstractLayoutBox::getContentRectCopy);
    if (contentRect != null) {
      writer.name("contentRect");
      writeRect(contentRect, box);
      previousRect = contentRect;
    }
    final FloatRect paddingRect = differenceRect(fragments == null ? box.getPaddingRectangle()
        : unionRects(fragments, AbstractLayoutBox::getPaddedRect), previousRect);
    if (paddingRect != null) {
      writer.name("paddingRect");
      writeRect(paddingRect, box);
      previousRect = paddingRect;
    }
    final FloatRect borderRect = differenceRect(fragments == null ? box.getRectangle()
        : unionRects(fragments, AbstractLayoutBox::getBorderRectCopy), previousRect);
    if (borderRect != null) {
      writer.name("borderRect");
      writeRect(borderRect, box);
      previousRect = borderRect;
    }
    // A page writes its trim, bleed and media areas as marginRect, bleedRect and mediaRect through
    // the same equality chain. Other boxes write their margin rectangle instead.
    if (box != null && box.isPage2()) {
      final PageBox page = (PageBox) box;
      final FloatRect marginRect = differenceRect(page.getTrimArea(), previousRect);
      if (marginRect != null) {
        writer.name("marginRect");
        writeRect(marginRect, box);
        previousRect = marginRect;
      }
      final FloatRect bleedRect = differenceRect(page.getBleedArea(), previousRect);
      if (bleedRect != null) {
        writer.name("bleedRect");
        writeRect(bleedRect, box);
        previousRect = bleedRect;
      }
      final FloatRect mediaRect = differenceRect(page.getPageArea2(), previousRect);
      if (mediaRect != null) {
        writer.name("mediaRect");
        writeRect(mediaRect, box);
      }
      // Crop and art areas are written whenever present, without comparing them to the other
      // rectangles.
      final FloatRect cropRect = page.getCropOrTrimArea();
      if (cropRect != null) {
        writer.name("cropRect");
        writeRect(cropRect, box);
      }
      final FloatRect artRect = page.getArtArea();
      if (artRect != null) {
        writer.name("artRect");
        writeRect(artRect, box);
      }
    } else {
      final FloatRect outerRect = differenceRect(fragments == null ? box.getMarginRectangle()
          : unionRects(fragments, AbstractLayoutBox::getMarginRect), previousRect);
      if (outerRect != null) {
        writer.name("marginRect");
        writeRect(outerRect, box);
        previousRect = outerRect;
      }
    }
  }


  /**
   * The transform is computed relative to the rectangle's top-left corner and is left out when
   * there is none.
   */
  private void writeRect(FloatRect rect, LayoutBox box) throws IOException {
    writer.beginObject();
    writer.name("left");
    writer.value(rect.x);
    writer.name("top");
    writer.value(rect.y);
    writer.name("width");
    writer.value(rect.width);
    writer.name("height");
    writer.value(rect.height);
    if (box != null) {
      final AffineTransform transform = transformOf(box, rect.x, rect.y);
      if (transform != null) {
        writer.name("transform");
        writeTransform(transform);
      }
    }
    writer.endObject();
  }


  /**
   * Empty values and -ro-priority are skipped. Each value text is parsed through the cache, and
   * the non-default test goes into the relevant flag.
   */
  private void writeStyle(ResolvedComputedStyle style, boolean checkDefault) throws IOException {
    writer.beginArray();
    for (int i = 0; i < style.getLength(); i++) {
      String name = style.item(i);
      String value = style.getPropertyValue(name);
      if (!TextUtils.isEmpty(value) && !name.equals("-ro-priority")) {
        writePropertyValue(name, cachedValue(value), false, style.getSourceInfo(name), isNonDefaultValue(name, value, style), checkDefault,
          false);
      }
    }
    writer.endArray();
  }


  /**
   * A value counts as non-default only if it differs from the default-table value and from the
   * property alias text, the name contains neither "inline-" nor "block-", and a -ro- property
   * does not repeat the value of the same name without the prefix. So "-ro-x" with the same value
   * as "x" counts as default.
   */
  private boolean isNonDefaultValue(final String name, final String value, final ResolvedComputedStyle style) {
    return !value.equals(rootStyle.getPropertyValue(name))
        && !value.equals(CssPropertyValidator.getPropertyAlias(PropertyAliases.propertyByName(name)))
        && !name.contains("inline-")
        && !name.contains("block-")
        && !(name.startsWith("-ro-") && value.equals(style.getPropertyValue(name.substring(4))));
  }


  /**
   * relevant is written as "relevant" and decorate as "overridden". With checkDefault set, the
   * property is dropped only when the root entry for the name equals this one in value,
   * importance, source and relevance, so an equal value from another source is still written.
   */
  private void writePropertyValue(String name, CssValueExt value, boolean important, SourceInfo si, boolean relevant, boolean checkDefault,
      boolean decorate) throws IOException {
    if (checkDefault) {
      // Properties equal to those of the root element are left out
      final PropertyEntry parentEntry = propertyMap.get(name);
      if (parentEntry != null) {
        if (parentEntry.equals(new PropertyEntry(value, important, si, relevant))) {
          return;
        }
      }
    }
    writer.beginObject();
    writer.name("name");
    writer.value(name);
    writer.name("value");
    writeValue(value);
    if (important) {
      writer.name("important");
      writer.value(true);
    }
    if (si != null) {
      writer.name("source");
      // The comparison text is the name and the value's text joined by ": ", against which
      // writeSourceInfo checks the stored source text.
      writeSourceInfo(si, name + ": " + value);
    }
    if (relevant) {
      writer.name("relevant");
      writer.value(true);
    }
    if (decorate) {
      writer.name("overridden");
      writer.value(true);
    }
    writer.endObject();
  }


  /**
   * Operators become delimiter objects. A SPACE delimiter goes between two plain values in a row
   * but never next to an operator. Example: 1px, solid, an operator, red give 1px, SPACE, solid,
   * the operator, red.
   */
  private void writeValue(CssValueExt value) throws IOException {
    writer.beginArray();
    boolean lastWasValue = false;
    for (int i = 0, len = value.getItemCount(); i < len; i++) {
      CssValueExt item = value.getItemAt(i);
      if (item.getOperator() != null) {
        writeOperator(item.getOperator());
        lastWasValue = false;
      } else {
        if (lastWasValue) {
          writeDelimiter(" ", "SPACE");
        }
        writeValueItem(item);
        lastWasValue = true;
      }
    }
    writer.endArray();
  }


  /**
   * The text is the operator's string form, and the key is its enum constant name.
   */
  private void writeOperator(CssValueExt.OperatorType operator) throws IOException {
    writeDelimiter(operator.toString(), operator.name());
  }


  private void writeDelimiter(String text, String key) throws IOException {
    writer.beginObject();
    writer.name("text");
    writer.value(text);
    writer.name("type");
    writer.value("delimiter");
    writer.name("delimiter");
    writer.value(key);
    writer.endObject();
  }


  /**
   * Data URIs are replaced by a shortened summary and flagged truncated. Colors other than
   * currentColor are resolved through the view's color context to RGB, and any failure just leaves
   * the color out. function is written when the item has a function name or parameters.
   */
  private void writeValueItem(CssValueExt item) throws IOException {
    writer.beginObject();
    final String imageDataUri = dataUriSummary(item);
    writer.name("text");
    writer.value(imageDataUri != null ? imageDataUri : item.getCssText());
    if (imageDataUri != null) {
      writer.name("truncated");
      writer.value(true);
    }
    writer.name("type");
    writer.value(valueType(item));
    if (item.isColor() && item.getIdentValue() != CssKeyword.CURRENTCOLOR) {
      try {
        final SpotColor2 rgb = context.getColorContext().getColorFactory().parseValue(item);
        final Color fx = context.getColorContext().getColorConverter().cachedColor(rgb);
        if (fx != null) {
          writer.name("color");
          writeColor(fx);
        }
      } catch (Exception e) {
        // Colors that cannot be resolved are left out
      }
    }
    String functionName = item.getFunctionName();
    CssValueExt params = item.getFunctionParams();
    if (!TextUtils.isEmpty(functionName) || params != null) {
      writer.name("function");
      writeFunction(functionName, params);
    }
    writer.endObject();
  }


  /**
   * Alpha is scaled from 0 to 255 down to 0 to 1, so 255 becomes 1.0.
   */
  private void writeColor(Color fx) throws IOException {
    writer.beginObject();
    writer.name("red");
    writer.value(fx.getRed());
    writer.name("green");
    writer.value(fx.getGreen());
    writer.name("blue");
    writer.value(fx.getBlue());
    writer.name("alpha");
    writer.value(fx.getAlpha() / 255.0f);
    writer.endObject();
  }


  private void writeFunction(String functionName, CssValueExt params) throws IOException {
    writer.beginObject();
    if (!TextUtils.isEmpty(functionName)) {
      writer.name("name");
      writer.value(functionName);
    }
    if (params != null) {
      writer.name("parameters");
      writeValue(params);
    }
    writer.endObject();
  }


  /**
   * Walks the rule's parents, not the rule itself, and writes the header of each enclosing rule,
   * innermost first. Parents that are not CSS rules are passed over, and the walk stops at an
   * import rule. The ancestorRules array is opened at the first header and closed only if it was
   * opened.
   */
  private void writeAncestorRules(AbstractCSSNode rule) throws IOException {
    AbstractCSSNode parent = rule.getParent();
    boolean atStart = true;
    String text = "";
    while (parent != null) {
      if (parent instanceof CSSRule) {
        if (parent instanceof CSSPageRuleImpl) {
          text = ((CSSPageRuleImpl) parent).getHead();
        } else if (parent instanceof CSSMediaRuleImpl) {
          text = ((CSSMediaRuleImpl) parent).getHead();
        } else if (parent instanceof SupportsRule) {
          text = ((SupportsRule) parent).getHead();
        } else if (parent instanceof CSSImportRule) {
          break;
        } else {
          // Other rules use their text with whitespace collapsed and everything from the first "{"
          // cut off.
          text = parent.getCssText().replaceAll("\\s+", " ");
          text = text.substring(0, text.indexOf("{"));
        }
        text = text.trim();
        if (atStart) {
          atStart = false;
          writer.name("ancestorRules");
          writer.beginArray();
        }
        writer.value(text);
      }
      parent = parent.getParent();
    }
    if (!atStart) {
      writer.endArray();
    }
  }


  private void writeText(String text) throws IOException {
    // Long text is shortened to its start and its end
    int len = 200;

    // With len 200, text longer than 220 characters keeps its first 150 and its last 50. A
    // 500-character text gives a 150-character text and a 50-character textEnd, while 220
    // characters stay whole. Whitespace is collapsed before measuring.
    String rem = null;
    text = text.trim().replaceAll("\\s+", " ");
    if (text.length() > Math.round(len * 1.1f)) {
      rem = text.substring(text.length() - Math.round(len * .25f));
      text = text.substring(0, Math.round(len * .75f));
    }
    writer.name("text");
    writer.value(text);
    if (rem != null) {
      writer.name("textEnd");
      writer.value(rem);
    }
  }


  /**
   * Marker text wins over pseudo content. When neither is present, nothing is written.
   */
  private void writeTextContent(LayoutBox box) throws IOException {
    if (box != null) {
      String text = null;
      if (box.hasMarkerPseudoElement()) {
        text = box.getMarkerText();
      } else {
        if (box.getPseudoContent() != null) {
          text = box.getPseudoContent().getText();
        }
      }
      if (text != null) {
        writeText(text);
      }
    }
  }


  /**
   * Encodes the UTF-8 bytes as Base64, so "Hi" is written as "SGk=".
   */
  private void writeActualText(String actualText) throws IOException {
    if (actualText != null) {
      writer.value(Base64.getEncoder().encodeToString(actualText.getBytes(TextUtils.UTF_8)));
    }
  }


  private String breadcrumbOf(Node element) {
    return CssValues.selectorPath(element, isHtml);
  }


  /**
   * Builds tag, #id and one .class per class name. A p element with id a and class " x  y " gives
   * "p#a.x.y". Returns null when neither attribute is set.
   */
  private String cssSelectorOf(Element element) {
    final String id = element.getAttribute("id");
    final boolean withId = !TextUtils.isEmpty(id);
    final String classAttr = element.getAttribute("class");
    final boolean withClasses = !TextUtils.isEmpty(classAttr);
    if (!withId && !withClasses) {
      return null;
    } else {
      return element.getNodeName() + (withId ? "#" + id : "") + (withClasses ? "." + classAttr.trim().replaceAll("\\s+", ".") : "");
    }
  }


  /**
   * The first test that passes decides the type, so an item that is both an identifier and a
   * function is reported as identifier.
   */
  private String valueType(CssValueExt item) {
    if (item.isIdent()) {
      return "identifier";
    } else if (item.isString()) {
      return "string";
    } else if (item.isNumber()) {
      return "number";
    } else if (item.isLength()) {
      return "length";
    } else if (item.isAngle()) {
      return "angle";
    } else if (item.isResolution()) {
      return "resolution";
    } else if (item.isPercentage()) {
      return "percentage";
    } else if (item.isFunction() || !TextUtils.isEmpty(item.getFunctionName()) || item.getFunctionParams() != null) {
      return "function";
    } else {
      return "unknown";
    }
  }


  /**
   * Equal value texts get the same parsed instance while it stays in the cache.
   */
  private CSSValueImpl cachedValue(String value) {
    return valueCache.computeIfAbsent(value, CSSValueImpl::new);
  }


  /**
   * Candidates come from the element's indexed rule bucket. A selector is kept when its pseudo
   * combination equals the one requested (null for the element itself), it matches under its
   * rule's namespace prefixes, and its rule has declarations. Sorting ascending by selectorOrder
   * and then reversing puts the highest specificity first.
   */
  private ArrayList<ExtendedSimpleSelector> matchingSelectors(final Element element, final PseudoClassCombination pseudoCombination) {
    final SelectorBucket bucket = (SelectorBucket) context.getModel().getIndexedRules(element);
    final ArrayList<ExtendedSimpleSelector> selectors = new ArrayList<>(bucket.getLength());
    final SelectorEvaluator evaluator = context.getModel().getSelectorEvaluator();
    for (int s = 0; s < bucket.getLength(); s++) {
      ExtendedSimpleSelector selectorlet = (ExtendedSimpleSelector) bucket.item(s);
      if (Objects.equals(selectorlet.getPseudoClass(), pseudoCombination)) {
        if (evaluator.matches(selectorlet, element, null, selectorlet.getSelectorList()
            .getParentRule()
            .getNamespacePrefixMap())) {
          if (selectorlet.getSelectorList().getParentRule().getStyle().getLength() > 0) {
            selectors.add(selectorlet);
          }
        }
      }
    }
    CollectionUtils.sortList(selectors, selectorOrder);
    Collections.reverse(selectors);
    return selectors;
  }


  /**
   * Unsplit inline text is counted with actual text, and split text fragment by fragment without
   * it. A box with inline formatting data adds every box on every line, with actual text only when
   * the box has a marker pseudo-element.
   */
  private TextAccumulator collectFonts(LayoutBox box, TextAccumulator tma) throws IOException {
    if (box.isInline() && box.isInlineText()) {
      if (((InlineTextBox) box).isLineSplitted()) {
        AbstractLayoutBox piece = ((InlineTextBox) box).getFirstFragment();
        while (piece != null) {
          tma = collectFont(piece, tma, false);
          piece = piece.getNextFragment();
        }
      } else {
        tma = collectFont((InlineTextBox) box, tma, true);
      }
    }
    if (box.isInline2()) {
      LineBox line = box.getInlineFormattingData().getFirstBox();
      while (line != null) {
        com.dallator.xml.core.view.inline.LayoutBox content = line.getFirstBox();
        while (content != null) {
          tma = collectFont(content, tma, box.hasMarkerPseudoElement());
          content = content.getNextBox();
        }
        line = line.getNextLine();
      }
    }
    return tma;
  }


  /**
   * Counts code points, not chars, so a letter plus one emoji counts 2. The font comes from
   * getLocale, falling back to the owner's font metrics, and text with no font is not counted.
   * Counts add to the earlier total under the font's full name. Actual text and code points are
   * recorded only when withActualText is set.
   */
  private TextAccumulator collectFont(com.dallator.xml.core.view.inline.LayoutBox content, TextAccumulator tma, boolean withActualText) throws IOException {
    content = TextHelper.unwrap(content);
    String text = TextUtils.toStringOrEmpty(content.getText());
    if (text.length() > 0) {
      int cnt = TextUtils.codePointLength(text);
      RenderableFont font = content.getLocale();
      if (font == null) {
        font = content.getOwner().getFontMetrics();
      }
      if (font != null) {
        if (tma == null) {
          tma = new TextAccumulator();
        }
        // Keyed by full font name, so boxes in the same font add up in one entry.
        String name = font.getFullName();
        Integer prev = tma.getCharCount(name);
        Integer now = cnt + (prev != null ? prev : 0);
        tma.putCharCount(name, now);
        if (withActualText) {
          if (now > 0) {
            tma.appendText(text);
            recordCodePoints(text);
          }
        }
      }
    }
    return tma;
  }


  private AffineTransform transformOf(final LayoutBox box, float tx, float ty) throws IOException {
    AffineTransform accumulateAt = null;
    LayoutBox accumulateBox = box;
    final List<LayoutBox> ancestry = new LinkedList<>();
    // Gathers the box and every ancestor, then reverses the list so matrices are concatenated from
    // the root down.
    do {
      ancestry.add(accumulateBox);
      accumulateBox = accumulateBox.getParent();
    } while (accumulateBox != null);
    Collections.reverse(ancestry);
    // Concatenates the transforms from the root down, relative to (tx, ty)
    for (final LayoutBox a : ancestry) {
      if (a.getTransformData() != null && a.getTransformData().getMatrix() != null) {
        if (accumulateAt == null) {
          accumulateAt = new AffineTransform();
          // The result is T(-tx, -ty) × M × T(tx, ty), which expresses the combined matrix M in
          // the rectangle's own frame. A scale by 2 at (10, 10) gives [2, 0, 0, 2, 10, 10], while
          // a pure translation stays unchanged.
          accumulateAt.translate(-tx, -ty);
        }
        accumulateAt.concatenate(a.getTransformData().getMatrix());
      }
    }
    if (accumulateAt != null) {
      accumulateAt.translate(tx, ty);
      // An identity result is turned into null, so boxes whose transforms cancel out get no
      // transform key.
      if (accumulateAt.isIdentity()) {
        accumulateAt = null;
      }
    }
    return accumulateAt;
  }


  /**
   * Returns r1 unless it equals r2; a null r1 returns null.
   */
  private FloatRect differenceRect(FloatRect r1, FloatRect r2) {
    if (r1 != null && r2 != null) {
      if (r2.equals(r1)) {
        return null;
      }
    }
    return r1;
  }


  // Collects the code points whose names are written to the unicode table
  private void recordCodePoints(final String text) {
    if (text != null) {
      final int len = text.length();
      for (int i = 0; i < len; ) {
        // Steps by charCount, so a surrogate pair is recorded as one code point; the set ignores
        // repeats.
        int c = UCharacter.codePointAt(text, i);
        unicodeCodePoints.add(c);
        i += UCharacter.charCount(c);
      }
    }
  }


  /**
   * Orders declarations by document line, then line, document column, column, and finally CSS text
   * to break ties.
   */
  private static final Comparator<AbstractCSSNode> sourceOrder = Comparator //
    .comparingInt((AbstractCSSNode node) -> node.getSourceInfo().getStartLineDoc()) //
    .thenComparingInt(node -> node.getSourceInfo().getStartLine()) //
    .thenComparingInt(node -> node.getSourceInfo().getStartColDoc()) //
    .thenComparingInt(node -> node.getSourceInfo().getStartCol()) //
    .thenComparing(AbstractCSSNode::getCssText);

  /**
   * Rules with declarations sort after those without, then by ascending specificity;
   * matchingSelectors reverses the result.
   */
  private static final Comparator<ExtendedSimpleSelector> selectorOrder = Comparator //
    .comparingInt((ExtendedSimpleSelector selector) -> selector.getSelectorList().getParentRule().getStyle().getLength() > 0 ? 1 : 0) //
    .thenComparing(ExtendedSimpleSelector::getSpecificity);

  /**
   * The whole chain is reversed, so precedence goes down the list. First come rules with
   * properties, then the higher origin in its natural order, higher style priority, higher
   * specificity, more !important declarations, more declarations, and finally the later source
   * position.
   */
  private static final Comparator<CSSPageRuleImpl> pageRuleOrder = Comparator //
    .comparingInt((CSSPageRuleImpl rule) -> ((CSSMarginOrDeclarationImpl) rule.getStyle()).getPropertyIterator().hasNext() ? 1 : 0) //
    .thenComparing(rule -> rule.getSourceInfo().getOrigin()) //
    .thenComparingInt(rule -> ((CSSStyleDeclarationImpl) rule.getStyle()).getStylePriority()) //
    .thenComparing(CSSPageRuleImpl::getSelectorSpecificity) //
    .thenComparingInt(rule -> countImportant(rule.getFirstChild())) //
    .thenComparingInt(rule -> rule.getStyle().getLength()) //
    .thenComparing(node -> node, sourceOrder) //
    .reversed();

  /**
   * Same scheme as pageRuleOrder, except that specificity is replaced by the presence of
   * pseudo-classes, so after reversal pseudo-classed margin rules come before plain ones of equal
   * standing.
   */
  private static final Comparator<CSSMarginRuleImpl> marginRuleOrder = Comparator //
    .comparingInt((CSSMarginRuleImpl rule) -> rule.getStyle().getLength() > 0 ? 1 : 0) //
    .thenComparing(rule -> rule.getSourceInfo().getOrigin()) //
    .thenComparingInt(rule -> rule.getStyle().getStylePriority()) //
    .thenComparingInt(rule -> countImportant(rule.getFirstChild())) //
    .thenComparingInt(rule -> rule.getPseudoClasses() == null ? 0 : 1) //
    .thenComparingInt(rule -> rule.getStyle().getLength()) //
    .thenComparing(node -> node, sourceOrder) //
    .reversed();

  /**
   * reversed applies only to the count, so counts go from high to low and equal counts go by name
   * A to Z.
   */
  private static final Comparator<Map.Entry<String, Integer>> charCountOrder = Comparator
    .<Map.Entry<String, Integer>> comparingInt(e -> e.getValue())
    .reversed()
    .thenComparing(e -> e.getKey());


  /**
   * Returns -1 when the first child is not a declaration, so such rules sort below rules with zero
   * !important declarations.
   */
  private static int countImportant(final AbstractCSSNode node) {
    if (!(node instanceof CSSStyleDeclarationImpl)) {
      return -1;
    } else {
      int count = 0;
      final Iterator<PropertyInterface> iter = ((CSSStyleDeclarationImpl) node).getPropertyIterator(true);
      while (iter.hasNext()) {
        if (iter.next().isImportant()) {
          count += 1;
        }
      }
      return count;
    }
  }


  /**
   * For url() items the URL string is checked against the full CSS text, so the length limit
   * allows for the url( ) wrapper. If that gives nothing, the CSS text itself is checked.
   */
  private static String dataUriSummary(CssValueExt item) {
    String summary = null;
    if (item.isURI()) {
      summary = dataUriPreview(item.getStringValue(), item.getCssText());
    }
    if (summary == null) {
      summary = dataUriPreview(item.getCssText());
    }
    return summary;
  }


  private static String dataUriPreview(String text) {
    return dataUriPreview(text, text);
  }


  // Shortens the text of a long data URI, else returns null
  private static String dataUriPreview(String uri, String text) {
    // Only strings that start with "data:" and parse to the data protocol through an inert URL
    // factory are considered; a malformed URL returns null.
    if (text != null && uri != null && uri.startsWith("data:")) {
      URL url = null;
      try {
        url = SecurityContext.inert().newURL(uri);
      } catch (MalformedURLException e) {
        // not a valid URL, so no preview
      }
      if (url != null && url.getProtocol().equals("data")) {
        // The limit is 128 plus the length of whatever wraps the URI. A bare URI is shortened when
        // longer than 128 characters, and url(...) with 5 extra characters is shortened past 133.
        // The full text goes to abbreviateMiddle with that limit.
        int maxLength = 128 + text.length() - uri.length();
        if (uri.length() > maxLength) {
          return TextUtils.abbreviateMiddle(text, maxLength);
        }
      }
    }
    return null;
  }


  /**
   * Value of one property as compared in writePropertyValue. equals requires the same class, equal
   * importance and relevance flags, and Objects.equals on value and source.
   */
  private static final class PropertyEntry {
    public CssValueExt value;
    public boolean important;
    public SourceInfo source;
    public boolean relevant;


    public PropertyEntry(CssValueExt value, boolean important, SourceInfo source, boolean relevant) {
      this.value = value;
      this.important = important;
      this.source = source;
      this.relevant = relevant;
    }


    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      } else if (obj == null) {
        return false;
      } else if (getClass() != obj.getClass()) {
        return false;
      } else {
        final PropertyEntry other = (PropertyEntry) obj;
        if (important != other.important) {
          return false;
        } else if (relevant != other.relevant) {
          return false;
        } else if (!Objects.equals(value, other.value)) {
          return false;
        } else {
          return Objects.equals(source, other.source);
        }
      }
    }
  }


  /**
   * Writes diagnostic keys of the form code__name, such as 01a__id, whose code keeps them in order
   * when sorted. Fragment entries are numbered from 1, and the letter is 98 plus the number, so
   * the first fragment uses c.
   */
  @SuppressWarnings("unused")
  private void writeDebugIds(LayoutBox box, final Collection<AbstractLayoutBox> fragments) throws IOException {
    writer.beginObject();
    writeEntry("01a", "id", box.getBoxId());
    writeEntry("01b", "node", box.getNode());
    writeEntry("01c", "pseudo", box.getPseudoCombination());
    writeEntry("02a", "boxClass", box.getClass().getSimpleName());
    writeEntry("02b", "formatterClass", box.getLayoutNode().getClass().getSimpleName());
    if (fragments != null) {
      int i = 1;
      for (final AbstractLayoutBox frag : fragments) {
        writeEntry("02" + (char) (98 + i), "fragment_" + i + "_Class", frag.getClass().getSimpleName());
        i += 1;
      }
    }
    writeMethodFlags(box, null, 0);
    if (fragments != null) {
      int i = 1;
      for (final AbstractLayoutBox frag : fragments) {
        writeMethodFlags(frag, "fragment_" + i + "_", i);
        i += 1;
      }
    }
    writeEntry("04a", "nodeValue", box.getNode() != null ? box.getNode().getNodeValue() : null);
    writeEntry("04b", "viewCharSequence", box.getChildCount() < 1 ? box.getStyleInfo() : null);
    if (fragments != null) {
      int i = 1;
      for (final AbstractLayoutBox frag : fragments) {
        writeEntry("04" + (char) (98 + i), "fragment_" + i + "_Text", frag.getText());
        i += 1;
      }
    }
    writer.endObject();
  }


  /**
   * Calls every public no-argument is* and has* method through reflection and keeps the names of
   * those that return true, with the prefix removed. hasGridData goes into hasData as "Grid". Each
   * failing call is logged and skipped.
   */
  private void writeMethodFlags(Object object, String prefix, int index) throws IOException {
    if (object == null) {
      return;
    }
    final SortedSet<String> hasData = new TreeSet<>();
    final SortedSet<String> hasOther = new TreeSet<>();
    final SortedSet<String> is = new TreeSet<>();
    for (final Method method : object.getClass().getMethods()) {
      try {
        if (method.getParameterCount() == 0 && (method.getName().startsWith("has") || method.getName().startsWith("is"))) {
          Object resp = method.invoke(object);
          if (Boolean.TRUE.equals(resp)) {
            String name = method.getName();
            if (method.getName().startsWith("is")) {
              is.add(name.substring(2));
            } else {
              if (name.endsWith("Data")) {
                hasData.add(name.substring(3, name.length() - 4));
              } else {
                hasOther.add(name.substring(3));
              }
            }
          }
        }
      } catch (Exception e) {
        context.getLogger().throwable(e, "roInternal reflection excpetion", true);
      }
    }
    prefix = TextUtils.toStringOrEmpty(prefix);
    // Key letters are 97 plus three times the index, so index 0 uses a, b and c and index 1 uses
    // d, e and f.
    writeEntry("03" + (char) (97 + index * 3), prefix + "hasData", hasData);
    writeEntry("03" + (char) (98 + index * 3), prefix + "hasOther", hasOther);
    writeEntry("03" + (char) (99 + index * 3), prefix + "is", is);
  }


  /**
   * Skips null, empty text and empty collections. Any other Iterable is joined with ", " before
   * being written.
   */
  private void writeEntry(String key, String name, Object value) throws IOException {
    if (value == null) {
      return;
    } else if (value instanceof CharSequence && ((CharSequence) value).length() < 1) {
      return;
    } else if (value instanceof Collection && ((Collection<?>) value).isEmpty()) {
      return;
    } else if (value instanceof Iterable) {
      value = TextUtils.join(", ", (Iterable<?>) value);
    }
    final String text = String.valueOf(value);
    if (text.isEmpty()) {
      return;
    }
    writer.name(key + "__" + name);
    writer.value(text);
  }


  /**
   * Collects, for one box or run, character counts per font name and the text that counts as
   * actual text.
   */
  private static class TextAccumulator {

    private Map<String, Integer> charCounts = null;

    private StringBuilder actualText = null;


    public TextAccumulator() {
    }


    /**
     * Replaces the stored count; the caller adds the earlier total first.
     */
    public void putCharCount(String name, int count) {
      if (charCounts == null) {
        charCounts = new HashMap<>();
      }
      charCounts.put(name, count);
    }


    public Map<String, Integer> getCharCounts() {
      return charCounts;
    }


    /**
     * Unknown names and an unused accumulator both give 0.
     */
    public int getCharCount(String name) {
      Integer value = null;
      if (charCounts != null) {
        value = charCounts.get(name);
      }
      if (value != null) {
        return value;
      } else {
        return 0;
      }
    }


    /**
     * Text is appended in the order collectFont sees it, with no separator.
     */
    public void appendText(String text) {
      if (actualText == null) {
        actualText = new StringBuilder();
      }
      actualText.append(text);
    }


    public String getActualText() {
      return actualText != null ? actualText.toString() : null;
    }


    /**
     * True once any font has a count entry.
     */
    public boolean hasFonts() {
      return !CollectionUtils.isNullOrEmpty(charCounts);
    }


    public boolean hasActualText() {
      // Only reported when all text uses a single font
      return actualText != null && charCounts != null && charCounts.size() == 1;
    }


    @Override
    public String toString() {
      return charCounts != null ? charCounts.toString() : "{}";
    }
  }

}
