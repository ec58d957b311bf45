/*
 * Serializes a laid-out view into one JSON object through a JsonWriter. The output holds the DOM
 * tree with each element's computed style, inline style, matching rules, boxes and generated
 * content; for paged media, every page with its style, matching page rules, rectangles and margin
 * boxes; then page settings and an optional page order. write stores the writer, layout, HTML flag
 * and default style in fields that the other writers read, so it is the entry point and each call
 * resets that state. The root element's computed style is collected first as a baseline, and every
 * other computed-style list only carries values that differ from it. Box output is shared by DOM
 * nodes, pages and margin boxes, and can be limited to a page range through minPage and maxPage.
 */
package com.dallator.xml.core.util;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssProperty;
import com.dallator.css.CssPropertyToolkit;
import com.dallator.css.data.CssData;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSMarginOrDeclarationImpl;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.SupportsRule;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SelectorEvaluator;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dump.JsonStreamWriter;
import com.dallator.util.dump.JsonWriter;
import com.dallator.util.font.TextFont;
import com.dallator.w3c.dom.css.CSSImportRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.core.bom.ResolvedComputedStyle;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.model.style.PageSettings;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.FootnoteAreaBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.grid.GridPlacement;
import com.dallator.xml.core.view.css.grid.GridStyle;
import com.dallator.xml.core.view.css.grid.GridTrack;
import com.dallator.xml.core.view.css.grid.GridTrackList;
import com.dallator.xml.core.view.css.invalidation.BoxRegistry;
import com.dallator.xml.core.view.css.layout.ColumnRuleStyle;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableColumn;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.table2.TrackList;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Writes a render tree to JSON.
 *
 * <p>
 * The dump contains the DOM with computed styles, matching rules and boxes of every element and text node, the pages
 * with their rules and margin boxes, the page settings and the configured page order.</p>
 */
public class RenderTreeDumper {

    private static final boolean traceEnabled = false;

    /**
     * Elements with these names never get an :nth-child() suffix in the breadcrumb built by
     * selectorPath, even when they have element siblings.
     */
    private static final List<String> structuralTagNames = Arrays.asList("html", "head", "body", "base", "title");

    /**
     * Set by write for one dump. Every write method emits through it, so name and value calls must
     * stay balanced with their begin and end calls. It is protected so an onWriteStart override
     * can use it.
     */
    protected JsonWriter writer;
    /**
     * View being dumped; its document, node map and styled document supply the nodes, boxes,
     * styles and rules that are written.
     */
    private ViewRoot layout;
    /**
     * Computed style built with no element from the default initial style; isNonDefault compares
     * each property value against it.
     */
    private CSSStyleDeclaration defaultStyle;
    /**
     * Root element's computed values keyed by property name, filled by collectComputedStyles
     * before any node is written; writeNamedValue drops raw values that equal these entries.
     */
    private HashMap<String, ComputedValue> computedStyles;
    /**
     * True only for HTML documents; only then does selectorPath add #id and .class parts to the
     * breadcrumb.
     */
    private boolean htmlDocument;

    /**
     * Limit output to range of pages for dumping sizable output.
     */
    protected int minPage = 0;
    /**
     * Inclusive upper page number, compared with getPageNumber. Zero, like a zero minPage, means
     * no bound; when either is positive, writeNode and writeBoxDetails skip nodes and boxes on
     * pages outside the range.
     */
    protected int maxPage = 0;

    /**
     * Optional page sequence written as opts.pageOrder at the end of the dump; null leaves the
     * opts object empty.
     */
    private int[] pageOrder;

    /**
     * Access-ordered map, so every get or computeIfAbsent refreshes an entry and removeEldestEntry
     * evicts the least recently used string once the limit is passed. Repeated property strings
     * thus share one CSSValueImpl while they stay cached.
     */
    private final Map<String, CSSValueImpl> valueCache = new LinkedHashMap<String, CSSValueImpl>(256, 1.0f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CSSValueImpl> eldest) {
            // cache at most 250 values
            return size() > 250;
        }
    };

    /**
     * Only positive values are tested, so zero or a negative value leaves the lower bound off.
     */
    public void setMinPage(int minPage) {
        this.minPage = minPage;
    }

    public void setMaxPage(int max) {
        this.maxPage = max;
    }

    /**
     * The array is stored as given and read only when opts is written; null omits the pageOrder
     * key.
     */
    public void setPageOrder(int[] order) {
        this.pageOrder = order;
    }

    /**
     * Writes the dump of the given layout to the stream.
     */
    public void write(ViewRoot layout, OutputStream stream) throws IOException {
        // The try block closes the JsonStreamWriter even when a write throws, so a partial dump
        // still ends its writer.
        try (JsonWriter jsonWriter = new JsonStreamWriter(stream)) {
            writer = jsonWriter;
            // All shared state is reset here before writeDocument, so one instance can dump
            // several layouts in turn, but not two at once from different threads since the state
            // lives in fields.
            this.layout = layout;
            htmlDocument = layout.getDocument() instanceof HTMLDocument;
            // A null element yields a style made purely of default initial values; isNonDefault
            // uses it to tell set values from defaults.
            defaultStyle = new ResolvedComputedStyle(layout, null, ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE);

            writeDocument();

            writer.close();
        }
    }

    /**
     * Hook called just after the top-level object opens and before "dom" is named, so an override
     * may add its own name and value pairs at top level. The default writes nothing.
     */
    protected void onWriteStart() throws IOException {

    }

    /**
     * Top-level keys come out in the order dom, pages, roPreferences, opts; pages appears only for
     * paged media.
     */
    private void writeDocument() throws IOException {
        writer.beginObject();

        onWriteStart();

        writer.name("dom");
        writeDomTree();

        if (layout.isPagedMedia()) {
            writer.name("pages");
            writePages();
        }

        writer.name("roPreferences");
        writeSettings();

        writer.name("opts");
        writePageOrder();

        writer.endObject();
    }

    private void writeDomTree() throws IOException {
        // Must run before the first writeNode, because writeNamedValue reads computedStyles when
        // filtering raw style lists.
        collectComputedStyles();
        // Writing the dom structure
        writeNode(((Document) layout.getDocument())
                .getDocumentElement());
    }

    private void collectComputedStyles() {
        // Computes the root element's resolved style; it becomes the baseline later used to drop
        // unchanged values from descendants, pseudo-elements, pages and margin boxes.
        ResolvedComputedStyle style = new ResolvedComputedStyle(layout, ((Document) layout.getDocument()).getDocumentElement(),
                layout.getCSSStyledDocument().getComputedStyle(((Document) layout.getDocument()).getDocumentElement(), null));

        computedStyles = new HashMap<>(style.getLength());
        for (int i = 0; i < style.getLength(); i++) {
            String item = style.item(i);
            String propertyValue = style.getPropertyValue(item);
            // Each entry holds the cached value, important false, the source info and the
            // relevance flag, the same fields writeStyle later passes for that property, so an
            // unchanged value compares equal in writeNamedValue.
            computedStyles.put(item, new ComputedValue(cachedValue(propertyValue), false,
                    style.getSourceInfo(item), isNonDefault(item, propertyValue, style)));
        }
    }

    /**
     * Writes DOM tree into JSon.
     *
     * @param node
     *            the node to write
     * @throws IOException
     *             Exception
     */
    private void writeNode(Node node) throws IOException {
        // Only elements and text pass. A text node is also dropped when its whitespace-collapsed
        // value is empty and it has no boxes in any registry scope, so formatting whitespace does
        // not show up in the dump.
        if (!(node instanceof Element) && (!(node instanceof Text) || node.getNodeValue().trim().replaceAll("\\s+", " ").isEmpty() && CollectionUtils.isEmpty(layout.getNodeMap().collectBoxes(node, BoxRegistry.Scope.ALL, null)))) {
            return;
        }
        List<BlockBox> mainBoxes = layout.getNodeMap().collectBoxes(node, BoxRegistry.Scope.MAIN, null);
        // With a page range set, a node whose main boxes fall outside it is skipped together with
        // its whole subtree. The last box's page is tested against minPage and the first box's
        // page against maxPage; nodes without main boxes are not range-filtered.
        if (minPage > 0 || maxPage > 0) {
            if (!CollectionUtils.isEmpty(mainBoxes)) {
                int firstPage = mainBoxes.get(mainBoxes.size() - 1).getPageBox().getPageNumber();
                int lastPage = mainBoxes.get(0).getPageBox().getPageNumber();
                if (minPage > 0 && firstPage < minPage || maxPage > 0 && lastPage > maxPage) {
                    return;
                }
            }
        }

        writer.beginObject(); // Start of node
        if (node instanceof Text) {
            writer.name("type");
            writer.value("text");
            writeText(node.getNodeValue());
        } else if (node instanceof Element) {
            Element element = (Element) node;
            writer.name("type");
            writer.value("element");
            writer.name("tag");
            writer.value(element.getNodeName());
            if (element instanceof PSVIElementNSImplExt) {
                // The source start line is written only when it is known, that is positive.
                int line = ((PSVIElementNSImplExt) element).getSourceLocationStartLine();
                if (line > 0) {
                    writer.name("line");
                    writer.value(line);
                }
            }
            writer.name("breadcrumb");
            // The breadcrumb is always written, while the short selector appears only when the
            // element has an id or class attribute.
            writer.value(selectorPath(element));
            String elemSelector = elementSelector(element);
            if (!StringUtils.isEmpty(elemSelector)) {
                writer.name("selector");
                writer.value(elemSelector);
            }
            if (element.hasAttributes()) {
                writer.name("attributes");
                writeAttributes(element);
            }

            // Writes computed styles
            writer.name("style");
            // The root element writes its full computed style; every other element passes raw as
            // true, so only values differing from the root baseline are written.
            writeStyle(new ResolvedComputedStyle(layout, element, layout.getCSSStyledDocument()
                    .getComputedStyle(element, null)), element != element.getOwnerDocument()
                    .getDocumentElement());
            // Writes inline style
            if (element instanceof ElementCSSInlineStyle) {
                // Inline style is written only when the element has one with at least one
                // declaration.
                if (((ElementCSSInlineStyle) element).getStyle() != null && ((ElementCSSInlineStyle) element).getStyle()
                        .getLength() > 0) {
                    writer.name("inlineStyle");
                    writeDeclarations(((ElementCSSInlineStyle) element).getStyle());
                }
            }
            // A null pseudo selects rules aimed at the element itself rather than one of its
            // pseudo-elements.
            ArrayList<ExtendedSimpleSelector> rules = matchingRules(element, null);
            if (!CollectionUtils.isEmpty(rules)) {
                writer.name("rules");
                writeRuleList(rules);
            }
        }
        List<BlockBox> pseudoBoxes = null;

        if (!CollectionUtils.isEmpty(mainBoxes)) {
            // A ::first-letter box, if any, is the first child of the first twin of the first main
            // box; it is reported under generated content rather than among the element's boxes.
            BlockBox firstLetter = mainBoxes.get(0).getFirstTwin().getFirstChild();
            if (firstLetter != null && firstLetter
                    .getPseudoElement() != PseudoClassCombination.FIRST_LETTER) {
                firstLetter = null;
            }
            if (firstLetter != null) {
                if (pseudoBoxes == null) {
                    pseudoBoxes = new LinkedList<>();
                }
                pseudoBoxes.add(firstLetter);
            }
            // Footnote areas owned by this element's multi-column or region boxes are gathered
            // too, so they appear next to the element's generated content.
            for (BlockBox box : mainBoxes) {
                if (box.isMultiColumnFormattingContext()) {
                    // collect the footnote areas of the columns
                    for (BlockBox c = box.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c.isColumnBox()) {
                            FootnoteAreaBox footnoteArea = ((ColumnBox) c).getFootnoteArea();
                            if (footnoteArea != null) {
                                if (pseudoBoxes == null) {
                                    pseudoBoxes = new LinkedList<>();
                                }
                                pseudoBoxes.add(footnoteArea);
                            }
                        }
                    }
                } else if (box.isRegionFormattingContext()) {
                    BlockBox child = box.getFirstChild();
                    if (child != null && child.isRegionFlowContentBox()) {
                        FootnoteAreaBox footnoteArea = ((RegionFlowContent) child).getFootnoteArea();
                        if (footnoteArea != null) {
                            if (pseudoBoxes == null) {
                                pseudoBoxes = new LinkedList<>();
                            }
                            pseudoBoxes.add(footnoteArea);
                        }
                    }
                }
            }
            // Main boxes can belong to other nodes; only those whose node is this one are written
            // as its boxes.
            List<BlockBox> boxes = mainBoxes.stream().filter(b -> b.getNode() == node).collect(Collectors
                    .toList());
            if (CollectionUtils.isEmpty(boxes) && node instanceof Text && node
                    .getNextSibling() == null && node
                    .getPreviousSibling() == null) {
                /*
                 * A lone text child without own boxes falls back to the
                 * inline boxes of its parent.
                 */
                boxes = mainBoxes.stream().filter(b -> b.getNode() == node
                        .getParentNode() && b.isInline())
                        .collect(Collectors.toList());
            }
            if (!CollectionUtils.isEmpty(boxes)) {
                writer.name("boxes");
                writeBoxes(boxes);
            }
        }
        // Generated-content boxes come from the registry's GC scope. When both lists have entries
        // they are merged into a new list with the pseudo boxes first; otherwise whichever list
        // exists is passed on.
        List<BlockBox> gcBoxes = layout.getNodeMap().collectBoxes(node, BoxRegistry.Scope.GC, null);
        if (!CollectionUtils.isEmpty(pseudoBoxes)) {
            if (!CollectionUtils.isEmpty(gcBoxes)) {
                List<BlockBox> l2 = gcBoxes;
                gcBoxes = new ArrayList<>(l2.size() + pseudoBoxes.size());
                gcBoxes.addAll(pseudoBoxes);
                gcBoxes.addAll(l2);
            } else {
                gcBoxes = pseudoBoxes;
            }
        }
        if (!CollectionUtils.isEmpty(gcBoxes)) {
            writer.name("generatedContent");
            writeGeneratedContent(gcBoxes);
        }
        // Children are written after the node's own data, so the JSON nesting follows the document
        // tree.
        Node firstChild = node.getFirstChild();
        if (firstChild != null) {
            writer.name("children");
            writeChildren(firstChild);
        }
        writer.endObject(); // End of node
    }

    /**
     * Every sibling is visited, but writeNode emits nothing for comments, blank text or
     * out-of-range nodes, so the children array can end up empty.
     */
    private void writeChildren(Node firstChild) throws IOException {
        Node child = firstChild;
        writer.beginArray(); // Start of children

        // Loops over the children
        while (child != null) {
            // Recursive call
            writeNode(child);
            child = child.getNextSibling();
        }

        writer.endArray(); // End of children
    }

    private void writeBoxes(List<BlockBox> boxes) throws IOException {
        writer.beginArray(); // Start of boxes
        for (BlockBox layoutBox : boxes) {
            writeBox(layoutBox);
        }
        writer.endArray(); // End of boxes
    }

    private void writeGeneratedContent(List<BlockBox> boxes) throws IOException {
        // Sorting by the joined pseudo-class names puts boxes of the same pseudo-element next to
        // each other, so each name opens exactly one group; boxes named B, A, B are ordered A, B,
        // B and yield two groups.
        boxes.sort(Comparator.comparing(b -> String.join(",", b.getPseudoElement().getPseudoClassNames())));
        writer.beginObject(); // Start of GeneratedContent
        // Holds the name of the group currently open; null means none has been opened yet.
        String lastPseudo = null;
        for (BlockBox box : boxes) {
            String pseudo = String.join(",", box.getPseudoElement().getPseudoClassNames());
            // Boxes whose joined pseudo name is empty are skipped entirely.
            if (!StringUtils.isEmpty(pseudo)) {
                if (!pseudo.equals(lastPseudo)) {
                    // The previous group's boxes array and object are closed before the next group
                    // opens.
                    if (lastPseudo != null) {
                        writer.endArray(); // End of boxes
                        writer.endObject(); // End content box
                    }
                    // select the element to compute style/rules from
                    Element ancestorElement = box.getElementNode();
                    // A first-letter box takes its style and rules from the nearest ancestor box
                    // that carries a first-letter style, falling back to its own element when no
                    // such ancestor is found.
                    if (box
                            .getPseudoElement() == PseudoClassCombination.FIRST_LETTER) {
                        BlockBox firstLetterAncestor = box.getAncestor(b -> b
                                .getFirstLetterStyle() != null, false);
                        if (firstLetterAncestor != null) {
                            ancestorElement = firstLetterAncestor
                                    .getElementNode();
                        }
                    }
                    writer.name(pseudo);
                    writer.beginObject(); // Start of content box
                    writer.name("style");
                    // The style is computed for the chosen element with the pseudo name as second
                    // argument, and written raw so only values that differ from the root baseline
                    // appear.
                    writeStyle(new ResolvedComputedStyle(layout, ancestorElement, layout
                            .getCSSStyledDocument()
                            .getComputedStyle(ancestorElement, pseudo)), true);
                    // Rules are matched with the box's pseudo-element, so only selectors aimed at
                    // that pseudo-element are listed.
                    ArrayList<ExtendedSimpleSelector> rules = matchingRules(ancestorElement, box
                            .getPseudoElement());
                    if (!CollectionUtils.isEmpty(rules)) {
                        writer.name("rules");
                        writeRuleList(rules);
                    }
                    writer.name("boxes");
                    writer.beginArray(); // Start of boxes
                }
                lastPseudo = pseudo;
                writeBox(box);
            }
        }
        // Closes the last open group and then the generatedContent object.
        writer.endArray(); // End of boxes
        writer.endObject(); // End content box
        writer.endObject(); // End of GeneratedContent

    }

    private void writeRuleList(List<ExtendedSimpleSelector> rules) throws IOException {
        writer.beginArray(); // Start of rules
        for (ExtendedSimpleSelector esel : rules) {
            writeRule(esel);
        }
        writer.endArray(); // End of rules

    }

    /**
     * Writes one matched selector together with its parent style rule: source, the selector that
     * matched, the whole group when it has several selectors, the declarations and the enclosing
     * rule heads.
     */
    private void writeRule(ExtendedSimpleSelector esel) throws IOException {
        writer.beginObject(); // Start of rule
        SelectorListImpl selectorList = esel.getSelectorList();
        CSSStyleRuleImpl rule = selectorList.getParentRule();
        if (rule.hasSourceInfo()) {
            writer.name("source");
            writeSource(rule.getSourceInfo(), null);
        }
        writer.name("matchingSelector");
        writer.value(esel.toString());
        // The full selector list is written only when the rule's group has more than one selector;
        // matchingSelector already names the one that matched.
        if (selectorList.getLength() > 1) {
            writer.name("selectorList");
            writeSelectorList(selectorList);
        }
        if (rule.getStyle().getLength() > 0) {
            writer.name("properties");
            writeDeclarations(rule.getStyle());
        }
        writeAncestorRules(esel.getSelectorList().getParentRule());

        writer.endObject(); // End of rule
    }

    /**
     * decl is the declaration text of the value being written, or null for rules; omText is added
     * only when decl is given, the source text is non-empty and it differs from decl.
     */
    private void writeSource(SourceInfo source, String decl) throws IOException {
        writer.beginObject(); // Start of source
        writer.name("origin");
        writer.value(String.valueOf(source.getOrigin()));
        if (!StringUtils.isEmpty(source.getIdentifier())) {
            writer.name("identifier");
            writer.value(source.getIdentifier());
        }
        writer.name("line");
        writer.value(source.getStartLine());
        if (decl != null && !StringUtils.isEmpty(source.getOmText()) && !decl.equals(source.getOmText())) {
            writer.name("omText");
            writer.value(source.getOmText());
        }
        writer.endObject(); // End of source
    }

    /**
     * True only when the declaration's parent rule has user-agent-internal source info; in that
     * case -ro-priority entries are left out.
     */
    private void writeDeclarations(CSSStyleDeclaration style) throws IOException {
        boolean uaRule = style.getParentRule() instanceof AbstractCSSNode && ((AbstractCSSNode) style
                .getParentRule())
                .hasSourceInfo() && ((AbstractCSSNode) style
                        .getParentRule()).getSourceInfo()
                        .getOrigin() == SourceInfo.SourceOrigin.USER_AGENT_INTERNAL;
        List<AbstractCSSNode> declarations = new ArrayList<>();
        // Iteration needs a CSSStyleDeclarationImpl; the cast throws for any other declaration
        // type.
        Iterator<PropertyInterface> iter = ((CSSStyleDeclarationImpl) style).getPropertyIterator();
        while (iter.hasNext()) {
            PropertyInterface next = iter.next();
            if (next instanceof AbstractCSSNode && (!uaRule || !next.getName()
                    .equals("-ro-priority"))) {
                declarations.add((AbstractCSSNode) next);
            }
        }
        // Declarations are ordered by source line, then column, then CSS text, which requires
        // every collected declaration to have source info.
        CollectionUtils.sortList(declarations, declarationOrder);
        writeDeclarationList(declarations);
    }

    private void writeSelectorList(SelectorListImpl selectors) throws IOException {
        writer.beginArray(); // Start of selectors
        for (int i = 0; i < selectors.getLength(); i++) {
            writer.value(selectors.item(i).toString());
        }
        writer.endArray(); // End of selectors
    }

    private void writeDeclarationList(List<AbstractCSSNode> declarations) throws IOException {
        writer.beginArray(); // Start of declarations
        for (AbstractCSSNode node : declarations) {
            writeDeclaration((PropertyInterface) node);
        }
        writer.endArray(); // End of declarations
    }

    private void writeDeclaration(PropertyInterface node) throws IOException {
        // Declarations are never filtered against the root baseline and never flagged relevant;
        // source info is attached when the node has it.
        writeNamedValue(node.getName(), node.getValue(), node.isImportant(), node instanceof AbstractCSSNode && ((AbstractCSSNode) node)
                .hasSourceInfo() ? ((AbstractCSSNode) node).getSourceInfo() : null, false, false);
    }

    private void writeAttributes(Element element) throws IOException {
        // Loop over the attributes
        writer.beginArray(); // Start of attributes
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node attribute = attrs.item(i);
            writeAttribute(attribute);
        }
        writer.endArray(); // End of attributes
    }

    private void writeAttribute(Node attribute) throws IOException {
        writer.beginObject(); // Start of attribute
        writer.name("name");
        writer.value(attribute.getNodeName());
        // dataUrl returns abbreviated text only for long data: URLs and null otherwise; then the
        // full value is written without the truncated flag.
        String truncated = dataUrl(attribute.getNodeValue());
        if (truncated != null) {
            writer.name("truncated");
            writer.value(true);
        }
        writer.name("value");
        writer.value(truncated != null ? truncated : attribute.getNodeValue());
        writer.endObject(); // End of attribute
    }

    private void writePages() throws IOException {
        writer.beginArray(); // Start of pages
        // Pages are the layout root's children in order, and each child is cast to PageBox.
        PageBox page = (PageBox) layout.getFirstChild();
        while (page != null) {
            writePage(page);
            page = (PageBox) page.getNextSibling();
        }
        writer.endArray(); // End of pages
    }

    private void writePage(PageBox page) throws IOException {
        writer.beginObject(); // Start of page
        // The page name is omitted when it is empty or auto.
        if (!StringUtils.isEmpty(page.getPageName()) && !page.getPageName()
                .equals("auto")) {
            writer.name("name");
            writer.value(page.getPageName());
        }
        if (!CollectionUtils.isEmpty(page.getPageGroupNames())) {
            writer.name("groups");
            writePageGroups(page);
        }
        writer.name("left");
        writer.value(page.isLeftPage());
        // A page without a last content child is marked blank.
        if (page.getLastContentChild() == null) {
            writer.name("blank");
            writer.value(true);
        }
        writer.name("style");
        // Page styles are written raw, so only values differing from the root element's computed
        // style appear.
        writeStyle(new ResolvedComputedStyle(layout, null, page, page.getComputedStyle()), true);
        // The rules key is named here because collectPageRules writes the array itself as a side
        // effect; it returns the matching margin rules, which writeMarginBoxes needs after the
        // page box is written.
        writer.name("rules");
        List<CSSPageRuleImpl> marginRules = collectPageRules(page);
        writer.name("box");
        writeBox(page);
        writeMarginBoxes(page, marginRules);
        writer.endObject(); // End of page
    }

    /**
     * Collects the page rules. Only rules with properties are written to json.
     */
    private List<CSSPageRuleImpl> collectPageRules(PageBox page) throws IOException {
        writer.beginArray(); // Start of rules
        String name = page.getPageName();
        int index = page.getPageNumber();
        boolean isLeft = page.isLeftPage();
        // True when the page is left in a left-to-right layout or right in a right-to-left one,
        // i.e. whenever isLeft differs from the direction flag.
        boolean isFlippedSide = isLeft != layout.getCSSStyledDocument().getPageLayout().isDirectionRtl();
        boolean isBlank = page.getLastContentChild() == null;
        PageBox.PageState kind = page.getPageState();
        ArrayList<CSSPageRuleImpl> rules = layout.getCSSStyledDocument().getPageRules();
        List<CSSPageRuleImpl> declarationRules = new ArrayList<>(rules.size());
        List<CSSPageRuleImpl> marginRules = new ArrayList<>(rules.size());
        for (CSSPageRuleImpl rule : rules) {
            // A rule matches when its page name and pseudo-classes fit this page; it can enter
            // both lists, one for rules with declarations and one for rules with margin rules.
            if (rule.checkPageName(name) && rule.checkPseudoClasses(index, isLeft, isFlippedSide, isBlank, kind)) {
                if (((CSSMarginOrDeclarationImpl) rule.getStyle()).getPropertyIterator().hasNext()) {
                    declarationRules.add(rule);
                }
                if (((CSSMarginOrDeclarationImpl) rule.getStyle()).getMarginIterator().hasNext()) {
                    marginRules.add(rule);
                }
            }
        }
        // Only rules with declarations are written, in descending pageRuleOrder.
        CollectionUtils.sortList(declarationRules, pageRuleOrder);
        for (CSSPageRuleImpl rule : declarationRules) {
            writePageRule(rule);
        }
        writer.endArray(); // End of rules
        return marginRules;
    }

    private void writePageRule(CSSPageRuleImpl rule) throws IOException {
        writer.beginObject(); // Start of rule
        if (rule.hasSourceInfo()) {
            writer.name("source");
            writeSource(rule.getSourceInfo(), null);
        }
        if (!StringUtils.isEmpty(rule.getSelectorText())) {
            writer.name("matchingSelector");
            writer.value(rule.getSelectorText());
        }
        if (((CSSMarginOrDeclarationImpl) rule.getStyle()).getPropertyIterator().hasNext()) {
            writer.name("properties");
            writeDeclarations(rule.getStyle());
        }
        writeAncestorRules(rule);

        writer.endObject(); // End of rule
    }

    private void writePageGroups(PageBox page) throws IOException {
        writer.beginArray(); // Start of groups
        // The TreeSet sorts the group names and drops duplicates before writing.
        for (String group : new TreeSet<>(page.getPageGroupNames())) {
            writer.value(group);
        }
        writer.endArray(); // End of groups
    }

    private void writeMarginBoxes(PageBox page, List<CSSPageRuleImpl> marginRules) throws IOException {
        boolean started = false;
        // Only page children that are margin boxes or footnote areas are written, keyed by margin
        // type name or "footnote". The marginBoxes object opens lazily on the first one, so pages
        // without any omit the key.
        BlockBox child = page.getFirstChild();
        while (child != null) {
            String name = null;
            if (child.isPageMarginBox()) {
                name = ((MarginBox) child).getMarginTypeName();
            } else if (child.isFootnoteArea()) {
                name = "footnote";
            }
            if (name != null) {
                if (!started) {
                    writer.name("marginBoxes");
                    writer.beginObject(); // Start of marginBoxes
                    started = true;
                }
                writer.name(name);
                writeMarginBox(child, name, marginRules);
            }
            child = child.getNextSibling();
        }
        if (started) {
            writer.endObject(); // End of marginBoxes            
        }
    }

    private void writeMarginBox(BlockBox box, String name, List<CSSPageRuleImpl> marginRules) throws IOException {
        writer.beginObject(); // Start of marginBox
        writer.name("style");
        writeStyle(new ResolvedComputedStyle(layout, null, box, box.getComputedStyle()), true);
        writer.name("rules");
        writeMarginRules(box, name, marginRules);
        writer.name("box");
        writeBox(box);
        if (box.isPageMarginBox()) {
            // Only page margin boxes list content; their first child and all following siblings
            // are written. Footnote areas get no content key.
            BlockBox contentBox = box.getFirstChild();
            if (contentBox != null) {
                writer.name("content");
                writeMarginContent(contentBox);
            }
        }
        writer.endObject(); // End of marginBox
    }

    private void writeMarginRules(BlockBox marginBox, String boxName, List<CSSPageRuleImpl> marginRules)
            throws IOException {
        // collect relevant margin rules
        writer.beginArray(); // Start of rules
        List<CSSMarginRuleImpl> relevantMarginRules = new ArrayList<>(marginRules.size());
        for (CSSPageRuleImpl pageRule : marginRules) {
            // Only the first margin rule with this box name in each page rule is considered, and
            // only when it declares properties.
            CSSMarginRuleImpl[] namedRules = pageRule.getMarginRules(boxName);
            CSSMarginRuleImpl marginRule = namedRules != null ? namedRules[0] : null;
            if (marginRule != null && marginRule.getStyle().getLength() > 0) {
                relevantMarginRules.add(marginRule);
            }
        }
        // Matching margin rules are written in descending marginRuleOrder.
        CollectionUtils.sortList(relevantMarginRules, marginRuleOrder);
        for (CSSMarginRuleImpl rule : relevantMarginRules) {
            writeMarginRule(rule);
        }
        writer.endArray(); // End of rules
    }

    private void writeMarginRule(CSSMarginRuleImpl rule) throws IOException {
        writer.beginObject(); // Start of rule
        if (rule.hasSourceInfo()) {
            writer.name("source");
            writeSource(rule.getSourceInfo(), null);
        }
        if (rule.getStyle().getLength() > 0) {
            writer.name("properties");
            writeDeclarations((CSSStyleDeclaration) rule.getStyle());
        }
        writeAncestorRules(rule);

        writer.endObject(); // End of rule
    }

    private void writeMarginContent(BlockBox child) throws IOException {
        writer.beginArray(); // Start of marginBox content boxes
        while (child != null) {
            writeBox(child);
            child = child.getNextSibling();
        }
        writer.endArray(); // End of marginBox content boxes
    }

    private void writeSettings() throws IOException {
        writer.beginObject(); // Start of settings
        // Settings come from the styled document's page layout and are written in a fixed key
        // order.
        PageSettings settings = layout.getCSSStyledDocument().getPageLayout();
        writer.name("firstPageLeft");
        writer.value(settings.isFirstPageRight());
        writer.name("pagesCounterOffset");
        writer.value(settings.getPagesCounterOffset());
        writer.name("rtl");
        writer.value(settings.isDirectionRtl());
        writer.name("layout");
        writeViewSettings(settings);
        // The styles array appears only when the page layout holds CSS values.
        if (!CollectionUtils.isEmpty(settings.getCssValues())) {
            writer.name("styles");
            writeStyles(settings.getCssValues());
        }
        writer.endObject(); // End of settings
    }

    private void writeStyles(Map<CssProperty, CSSValueImpl> styles) throws IOException {
        // Loop over the styles
        writer.beginArray(); // Start of styles
        for (Map.Entry<CssProperty, CSSValueImpl> entry : styles.entrySet()) {
            // Settings styles are written unfiltered: not raw, not important, without source and
            // not flagged relevant.
            writeNamedValue(entry.getKey().toString(), entry.getValue(), false, null, false, false);
        }
        writer.endArray(); // End of styles
    }

    private void writeViewSettings(PageSettings settings) throws IOException {
        writer.beginObject(); // Start of layout
        writer.name("continuousScroll");
        // continuousScroll is the negation of the pages-layout-view flag.
        writer.value(!settings.isPagesLayoutView());
        writer.name("twoColumn");
        writer.value(settings.isTwoPageLayout());
        writer.endObject(); // End of layout
    }

    private void writeTransform(AffineTransform transform) throws IOException {
        writer.beginArray(); // Start of transform
        // The six values follow the flat matrix order of AffineTransform.getMatrix: m00, m10, m01,
        // m11, m02, m12, narrowed to float.
        writer.value((float) transform.getScaleX());
        writer.value((float) transform.getShearY());
        writer.value((float) transform.getShearX());
        writer.value((float) transform.getScaleY());
        writer.value((float) transform.getTranslateX());
        writer.value((float) transform.getTranslateY());
        writer.endArray(); // End of transform
    }

    private void writePageOrder() throws IOException {
        writer.beginObject(); // Start of opts
        if (pageOrder != null) {
            writer.name("pageOrder");
            writePageOrderValues();
        }
        writer.endObject(); // End of opts
    }

    private void writePageOrderValues() throws IOException {
        writer.beginArray(); // Start of pageOrder
        for (int page : pageOrder) {
            writer.value(page);
        }
        writer.endArray(); // End of pageOrder
    }

    private void writeBox(BlockBox box) throws IOException {
        writeBoxDetails(box, null);
    }

    private void writeBoxDetails(BlockBox box, Collection<BoxLayoutInfo> fragments) throws IOException {
        // Writes one JSON object per box, except for an inline box split over lines, which is
        // written as several objects, one per run of its fragments.
        if (fragments == null && box.isInline() && ((InlineBox) box).isLineSplitted()) {
            // Fragmented inline, written per run of fragments sharing line, direction and style.
            BaseFragment fragment = ((InlineBox) box).getFirstFragment();
            List<BoxLayoutInfo> currentFragments = new ArrayList<>();
            BaseFragment previous = null;
            // Fragments are walked through getParentBox, and a run is flushed whenever float info,
            // text direction or text style changes from the previous fragment. Fragments with
            // styles S, S, T become two objects: the first two fragments, then the last.
            while (fragment != null) {
                if (previous != null) {
                    if ((!Objects.equals(previous.getFloatInfo(), fragment
                            .getFloatInfo()) || !Objects
                                    .equals(previous
                                            .isLeftToRightTextDirection(), fragment
                                                    .isLeftToRightTextDirection()) || !Objects.equals(previous
                                                            .getTextStyle(), fragment.getTextStyle())) && !currentFragments
                                                                    .isEmpty()) {
                        // The recursive call passes the run as fragments, so it takes the else
                        // branch and writes a single object.
                        writeBoxDetails(box, currentFragments);
                        currentFragments.clear();
                    }
                }
                currentFragments.add(fragment);
                previous = fragment;
                fragment = fragment.getParentBox();
            }
            if (!currentFragments.isEmpty()) {
                writeBoxDetails(box, currentFragments);
            }
        } else {
            // Skips boxes outside the page range when not writing every page.
            if (minPage > 0 || maxPage > 0) {
                // Page boxes are never skipped. A direct child of a page is tested only when it is
                // that page's last content child; any other box is tested against its own page
                // number.
                if (!box.isPageBox() && (!box.getParent()
                        .isPageBox() || box.getPageBox()
                        .getLastContentChild() == box)) {
                    int pageNumber = box.getPageBox().getPageNumber();
                    if (minPage > 0 && pageNumber < minPage || maxPage > 0 && pageNumber > maxPage) {
                        return;
                    }

                }
            }
            writer.beginObject(); // Start of box
            // With fragments, the first fragment's direction decides; otherwise inline boxes use
            // their text direction and block boxes their layout direction. The key appears only
            // for right-to-left.
            if (fragments != null ? !CollectionUtils.firstOrNull(fragments).isLeftToRightTextDirection() : (box
                    .isInline() ? !((InlineBox) box)
                            .isLeftToRightTextDirection() : !box
                                    .isLeftToRightDirection())) {
                writer.name("rtl");
                writer.value(true);
            }
            if (layout.isPagedMedia()) {
                writer.name("pageIndex");
                // pageIndex is written only for paged media, where every box is expected to have a
                // page box.
                writer.value(box.getPageBox().getIndex());
            }
            // lineIndex counts the line boxes following the first fragment's line through
            // getNextLine; starting at -1 makes a fragment on the last line give 0, and one with
            // two lines after it give 2.
            if (fragments != null && box.isInline()) {
                writer.name("lineIndex");
                LineBox lineBox = (fragments != null ? (BoxLayoutInfo) CollectionUtils.firstOrNull(fragments) : (InlineBox) box)
                                .getFloatInfo();
                int lineCount = -1;
                while (lineBox != null) {
                    lineCount++;
                    lineBox = lineBox.getNextLine();
                }
                writer.value(lineCount);
            }
            writeRects(box, fragments);
            Map<String, Integer> fonts = null;
            // A whole box counts the fonts of all its text; a run of fragments counts only those
            // fragments.
            if (fragments == null) {
                fonts = collectFonts(box, fonts);
            } else {
                for (BoxLayoutInfo fragment : fragments) {
                    fonts = collectFont(fragment, fonts);
                }
            }
            if (!CollectionUtils.isEmpty(fonts)) {
                writer.name("fonts");
                writeFonts(fonts);
            }
            // Multi-column, region, grid item and grid keys are each added only when the box has
            // that kind of data.
            if (box.isMultiColumnFormattingContext()) {
                writer.name("multiColumn");
                writeMultiColumn(box);
            }
            writeRegion(box);
            writeGridItem(box);
            writeGrid(box);
            if (box.isPageMarginBox()) {
                // The content function name decides the type: element gives runningElement, xhtml
                // or xhtmlurl give runningDocument, any other function gives generatedContent; no
                // function writes no type.
                String contentType = box.getCSSValue("content").getFunctionName();
                if (contentType != null) {
                    writer.name("type");
                    if ("element".equals(contentType)) {
                        writer.value("runningElement");
                    } else if ("xhtml".equals(contentType) || "xhtmlurl".equals(contentType)) {
                        writer.value("runningDocument");
                    } else {
                        writer.value("generatedContent");
                    }
                }
            } else if (box.isGeneratedTextFormattingContext()) {
                writeTextData(box);
            } else if (box.isContinuationMarkerGeneratedContent()) {
                writeTextData(box.getFirstChild());
            }
            writer.endObject(); // End of box
        }
    }

    private void writeFonts(Map<String, Integer> fonts) throws IOException {
        writer.beginArray(); // Start of box/fonts
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(fonts.entrySet());
        // Fonts are written by descending character count, ties by name.
        entries.sort(fontOrder);
        for (Map.Entry<String, Integer> entry : entries) {
            writeFont(entry.getKey(), entry.getValue());
        }
        writer.endArray(); // End of box/fonts
    }

    private void writeFont(String name, int charCount) throws IOException {
        writer.beginObject(); // Start of font
        writer.name("name");
        writer.value(name);
        writer.name("charCount");
        writer.value(charCount);
        writer.endObject(); // End of font
    }

    private void writeMultiColumn(BlockBox box) throws IOException {
        writer.beginObject(); // Start of multiColumn
        ColumnRuleStyle style = box.getMultiColumnData();

        writer.name("count");
        writer.value(style.getColumnCount());
        writer.name("width");
        writer.value(style.getColumnWidth());
        writer.name("gap");
        writer.value(((MultiColumnFormatter) box.getFormatter()).getColumnGap());
        // Any column-fill code other than 2 is written as balance true; for 2 the key is left out.
        if (style.getColumnFill() != 2) {
            writer.name("balance");
            writer.value(true);
        }
        // The column rule length is written only when the rule style is visible.
        if (style.isVisible()) {
            writer.name("rule");
            writer.value(style.getColumnRuleLength().value);
        }
        writer.name("columns");
        writeColumns(box);

        writer.endObject(); // End of multiColumn
    }

    private void writeColumns(BlockBox box) throws IOException {
        writer.beginArray(); // Start of columns
        BlockBox child = box.getFirstChild();
        while (child != null) {
            if (child.isColumnBox()) {
                writeColumn((ColumnBox) child);
            }
            child = child.getNextSibling();
        }
        writer.endArray(); // End of columns
    }

    private void writeColumn(ColumnBox child) throws IOException {
        writer.beginObject(); // Start of column
        // A column flagged as column start carries span instead of a number. Other columns are
        // numbered from one by counting the columns before them: two preceding columns give number
        // 3.
        if (child.isColumnStart()) {
            writer.name("span");
            writer.value(true);
        } else {
            writer.name("number");
            writer.value(child.countPrecedingColumns(true) + 1);
        }
        writer.name("rect");
        writeRect(child.getContentBox(), child);
        writer.endObject(); // End of column
    }

    private void writeRegion(BlockBox box) throws IOException {
        String flowInto = null;
        String flowIntoType = null;
        // The flow-into definition holds the flow name first and an optional type second; shorter
        // arrays leave the missing parts null.
        if (box.getFlowIntoDefinition() != null) {
            String[] into = box.getFlowIntoDefinition();
            if (into != null) {
                if (into.length > 0) {
                    flowInto = into[0];
                }
                if (into.length > 1) {
                    flowIntoType = into[1];
                }
            }
        }
        String flowFrom = null;
        RegionFlowContent regionFlow = null;
        // Only region formatting contexts have a flow-from name, and their flow content rectangle
        // comes from a first child that is region flow content.
        if (box.isRegionFormattingContext()) {
            flowFrom = box.getFlowFromName();
            BlockBox child = box.getFirstChild();
            if (child != null && child.isRegionFlowContentBox()) {
                regionFlow = (RegionFlowContent) child;
            }
        }
        // regionData is written only when the box either receives or feeds a flow.
        if (flowFrom != null || flowInto != null) {
            writer.name("regionData");
            writeRegionData(flowFrom, regionFlow, flowInto, flowIntoType);
        }
    }

    private void writeRegionData(String flowFrom, RegionFlowContent regionFlow, String flowInto, String flowIntoType) throws IOException {
        writer.beginObject(); // Start of regionData
        if (flowFrom != null) {
            writer.name("flowFrom");
            writer.value(flowFrom);
            if (regionFlow != null) {
                writer.name("rect");
                writeRect(regionFlow.getContentBox(), regionFlow);
            }
        }
        if (flowInto != null) {
            writer.name("flowInto");
            writer.value(flowInto);
            if (flowIntoType != null) {
                writer.name("flowIntoType");
                writer.value(flowIntoType);
            }
        }
        writer.endObject(); // End of regionData
    }

    private void writeGridItem(BlockBox box) throws IOException {
        if (box.isGridItem()) {
            // gridData is written only for grid items that have placement data.
            GridPlacement placement = box.getGridItemData();
            if (placement != null) {
                writer.name("gridData");
                writeGridItemData((GridItemBox) box, placement);
            }
        }
    }

    private void writeGridItemData(GridItemBox item, GridPlacement placement) throws IOException {
        writer.beginObject(); // Start of gridData
        writer.name("colStart");
        // Placement offsets are zero-based and written one-based, so an item with column offsets 0
        // and 2 gives colStart 1 and colEnd 3; the other axis gives the rows.
        writer.value(placement.getStartOffset() + 1);
        writer.name("colEnd");
        writer.value(placement.getEndOffset() + 1);
        writer.name("rowStart");
        writer.value(placement.getOtherStartOffset() + 1);
        writer.name("rowEnd");
        writer.value(placement.getOtherEndOffset() + 1);
        writer.endObject(); // End of gridData
    }

    private void writeGrid(BlockBox box) throws IOException {
        // Cell rectangles are written with the container box, so its ancestors' transforms are
        // applied to each of them.
        List<BoxRect> grid = gridRects(box);
        if (grid != null) {
            writer.name("grid");
            writer.beginArray(); // Start of grid
            for (BoxRect rect : grid) {
                writeRect(rect, box);
            }
            writer.endArray(); // End of grid
        }
    }


    /**
     * Returns cell rectangles for grid containers and tables, or null when the box is neither or
     * when no non-empty cell results.
     */
    private List<BoxRect> gridRects(BlockBox box) throws IOException {
        List<BoxRect> grid = null;
        if (box.isGridContainer()) {
            GridStyle style = box.getGridData();
            GridTrackList rows = style.getRowTracks();
            GridTrackList columns = style.getColumnTracks();


            float left = box.getContentBoxX();
            float top = box.getContentBoxY();
            BlockBox child = box.getFirstChild();
            // extent of the grid items
            int minRow = -1;
            int minCol = -1;
            int maxRow = -1;
            int maxCol = -1;
            while (child != null) {
                if (child.isGridItem()) {
                    GridPlacement placement = child.getGridItemData();
                    // -1 marks an unset bound: the first grid item sets each bound and later ones
                    // widen it. If no child is a grid item, all stay -1, the loops below run zero
                    // times and null is returned.
                    minRow = minRow < 0 ? placement.getOtherStartOffset() : Math.min(minRow, placement.getOtherStartOffset());
                    minCol = minCol < 0 ? placement.getStartOffset() : Math.min(minCol, placement.getStartOffset());
                    maxRow = maxRow < 0 ? placement.getOtherEndOffset() : Math.max(maxRow, placement.getOtherEndOffset());
                    maxCol = maxCol < 0 ? placement.getEndOffset() : Math.max(maxCol, placement.getEndOffset());
                }
                child = child.getNextSibling();
            }

            // Track positions count from the grid's first track; when the used area starts later,
            // the origin is shifted back by that track's outer start so the first used cell lands
            // on the content box corner.
            if (minRow > 0) {
                top -= rows.getTrack(minRow).getOuterStart();
            }
            if (minCol > 0) {
                left -= columns.getTrack(minCol).getOuterStart();
            }

            // Bounds are half-open: items covering column offsets 1 to 3 produce cells for tracks
            // 1 and 2 only. Zero-size cells are dropped.
            for (int c = minCol; c < maxCol; c++) {
                GridTrack column = columns.getTrack(c);
                float cl = column.getOuterStart();
                float cw = column.getOuterEnd() - column.getOuterStart();

                for (int r = minRow; r < maxRow; r++) {
                    GridTrack row = rows.getTrack(r);
                    float cr = row.getOuterStart();
                    float ct = row.getOuterEnd() - row.getOuterStart();

                    BoxRect rect = new BoxRect(left + cl, top + cr, cw, ct);
                    if (!rect.isEmpty()) {
                        if (grid == null) {
                            grid = new LinkedList<>();
                        }
                        grid.add(rect);
                    }
                }
            }
        } else if (box.isTable() || box.isFastTable() || box.isTableWrapper() || box.isFastTableWrapper()) {

            // A table wrapper is replaced by its captioned content, which may be null, in which
            // case no grid is produced.
            if (box.isTableWrapper() || box.isFastTableWrapper()) {
                box = box.getCaptionedContent();
            }
            if (box != null) {
                grid = new LinkedList<>();

                List<BoxRect> columnRects = new LinkedList<>();
                List<BoxRect> rowRects = new LinkedList<>();

                if (box.isTable()) {
                    TrackList trackList = ((TableBox) box).getSharedTableData().getColumnTrackList();
                    // collect
                    for (int c = 0; c < trackList.getTrackCount(); c++) {
                        TableColumn column = trackList.getTrack(c);
                        // For table tracks getComputedWidth serves as the column's offset from the
                        // content box's left edge and getWidth as its width; each column rect
                        // spans the full content height.
                        BoxRect rect = new BoxRect(column.getComputedWidth() + box.getContentBoxX(),
                                box.getContentBoxY(),
                                column.getWidth(), box.getContentBoxHeight());
                        if (!rect.isEmpty()) {
                            columnRects.add(rect);
                        }
                    }
                } else if (box.isFastTableFormattingContext()) {
                    // For fast tables the array from getRowHeights is walked as column widths, x
                    // being the sum of the preceding entries: widths 10, 20 and 30 put columns at
                    // offsets 0, 10 and 30.
                    float[] columnWidths = box.getFastTableData().getRowHeights();
                    float x = 0.0f;
                    for (int c = 0; c < columnWidths.length; c++) {
                        float w = columnWidths[c];
                        if (c > 0) {
                            x += columnWidths[c - 1];
                        }
                        BoxRect rect = new BoxRect(box.getContentBoxX() + x, box.getContentBoxY(),
                                w, box.getContentBoxHeight());
                        if (!rect.isEmpty()) {
                            columnRects.add(rect);
                        }
                    }
                }

                if (box.isTable()) {
                    // Rows are walked from findRow(true, false) through getNextRow(false), each
                    // contributing its border box.
                    TableRowBox2 row = ((TableBox) box).findRow(true, false);
                    while (row != null) {
                        BoxRect rect = new BoxRect(row.getBorderBoxX(), row.getBorderBoxY(),
                             row.getBorderBoxWidth(), row.getBorderBoxHeight());
                        if (!rect.isEmpty()) {
                            rowRects.add(rect);
                        }
                        TableRowBox2 nextRow = row.getNextRow(false);
                        row = nextRow;
                    }
                } else if (box.isFastTableFormattingContext()) {
                    // Fast-table rows are strips of the body section's height stacked from the top
                    // while y is below the content height. With height 15 and content height 40
                    // strips start at 0, 15 and 30, the last reaching 45; a non-positive height
                    // gives no strips.
                    float h = box.getFastTableData().getBodySection(false).getHeight();
                    float y = 0.0f;
                    while (h > 0 && y < box.getContentBoxHeight()) {
                        BoxRect rect = new BoxRect(box.getContentBoxX(), box.getContentBoxY() + y,
                                box.getContentBoxWidth(), h);
                        y += h;
                        if (!rect.isEmpty()) {
                            rowRects.add(rect);
                        }
                    }
                }

                // Each cell is the intersection of a column rect with a row rect; empty
                // intersections are dropped.
                for (BoxRect colRect : columnRects) {
                    for (BoxRect rowRect : rowRects) {
                        BoxRect cell = new BoxRect(colRect.createIntersection(rowRect));
                        if (!cell.isEmpty()) {
                            grid.add(cell);
                        }
                    }
                }
            }
        }
        // An empty result becomes null, so writeGrid leaves out the grid key.
        return CollectionUtils.isEmpty(grid) ? null : grid;
    }

    /**
     * A single fragment returns its own rectangle unchanged, possibly null. Several fragments are
     * accumulated into one rectangle through AwtUtils.addNonEmptyRectangle.
     */
    private BoxRect unionRect(Collection<BoxLayoutInfo> infos, Function<BoxLayoutInfo, BoxRect> function) {
        if (infos.size() == 1) {
            return function.apply(CollectionUtils.firstOrNull(infos));
        } else {
            BoxRect result = new BoxRect();
            for (BoxLayoutInfo info : infos) {
                AwtUtils.addNonEmptyRectangle(result, function.apply(info));
            }
            // If nothing was added the result still equals a fresh BoxRect, and null is returned
            // so the key is omitted.
            return !result.equals(new BoxRect()) ? result : null;
        }
    }

    private void writeRects(BlockBox box, Collection<BoxLayoutInfo> fragments) throws IOException {

        BoxRect parentRect = null;
        // Rectangles are written from the innermost outward, each compared with the last one
        // written.
        BoxRect contentRect = fragments == null ? box.getContentBox() : unionRect(fragments, BoxLayoutInfo::getContentBox);
        if (contentRect != null) {
            writer.name("contentRect");
            writeRect(contentRect, box);
            parentRect = contentRect;
        }

        // An outer rectangle equal to the last one written is omitted. With no padding, the
        // padding rect equals the content rect and is skipped; the border rect is then compared
        // against the content rect.
        BoxRect paddingRect = nonRedundantRect(fragments == null ? box.getPaddingBox() : unionRect(fragments, BoxLayoutInfo::getPaddingBox), parentRect);
        if (paddingRect != null) {
            writer.name("paddingRect");
            writeRect(paddingRect, box);
            parentRect = paddingRect;
        }

        BoxRect borderRect = nonRedundantRect(fragments == null ? box.getBorderBox() : unionRect(fragments, BoxLayoutInfo::getBorderBox), parentRect);
        if (borderRect != null) {
            writer.name("borderRect");
            writeRect(borderRect, box);
            parentRect = borderRect;
        }

        // Pages continue outward with page area, bleed and sheet bounds, each dropped when equal
        // to the previous one.
        if (box != null && box.isPageBox()) {
            // write page rects in order
            PageBox page = (PageBox) box;
            
            BoxRect marginRect = nonRedundantRect(page.getPageAreaShape(), parentRect);
            if (marginRect != null) {
                writer.name("marginRect");
                writeRect(marginRect, box);
                parentRect = marginRect;
            }

            BoxRect bleedRect = nonRedundantRect(page.getBleedBounds(), parentRect);
            if (bleedRect != null) {
                writer.name("bleedRect");
                writeRect(bleedRect, box);
                parentRect = bleedRect;
            }

            parentRect = nonRedundantRect(page.getSheetBounds(), parentRect);
            if (parentRect != null) {
                writer.name("mediaRect");
                writeRect(parentRect, box);
            }

           // Crop and art bounds are written whenever present, without the equality check.
           BoxRect cropRect = page.getVisibleBounds();
            if (cropRect != null) {
                writer.name("cropRect");
                writeRect(cropRect, box);
            }

            BoxRect artRect = page.getArtBounds();
            if (artRect != null) {
                writer.name("artRect");
                writeRect(artRect, box);
            }
        } else {
            // Other boxes end with their margin rectangle, subject to the same equality check.
            BoxRect marginRect = nonRedundantRect(fragments == null ? box.getMarginBox() : unionRect(fragments, BoxLayoutInfo::getMarginBox), parentRect);
            if (marginRect != null) {
                writer.name("marginRect");
                writeRect(marginRect, box);
                parentRect = marginRect;
            }
        }
    }

    private void writeRect(BoxRect rect, BlockBox box) throws IOException {
        writer.beginObject(); // Start of *Rect
        writer.name("left");
        writer.value(rect.x);
        writer.name("top");
        writer.value(rect.y);
        writer.name("width");
        writer.value(rect.width);
        writer.name("height");
        writer.value(rect.height);
        if (box != null) {
            // The transform is built around this rect's origin, so the same box can yield
            // different transform values for different rectangles.
            AffineTransform transform = transformFor(box, rect.x, rect.y);
            if (transform != null) {
                writer.name("transform");
                writeTransform(transform);
            }
        }
        writer.endObject(); // End of *Rect
    }

    /**
     * raw true filters each property against the root element's values in writeNamedValue; raw
     * false writes every non-empty value.
     */
    private void writeStyle(ResolvedComputedStyle style, boolean raw) throws IOException {
        // Loop over the properties
        writer.beginArray(); // Start of style
        for (int i = 0; i < style.getLength(); i++) {
            String name = style.item(i);
            String value = style.getPropertyValue(name);
            // Empty values and -ro-priority are never written.
            if (!StringUtils.isEmpty(value) && !name.equals("-ro-priority")) {
                writeNamedValue(name, cachedValue(value), false, style.getSourceInfo(name), isNonDefault(name, value, style), raw);
            }
        }
        writer.endArray(); // End of style
    }

    private boolean isNonDefault(String name, String value, ResolvedComputedStyle style) {
        // relevant when differing from the default and the initial value
        return !value.equals(defaultStyle.getPropertyValue(name)) && !value.equals(CssData.getInitialValue(CssPropertyToolkit.parse(name))) && !name
                .contains("inline-") && !name.contains("block-") && !(name.startsWith("-ro-") && value.equals(style.getPropertyValue(name.substring(4))));
    }

    private void writeNamedValue(String name, CSSValueImpl value, boolean important, SourceInfo source, boolean nonDefault, boolean raw)
            throws IOException {

        // In raw mode a property is dropped when it matches the root's entry in value object,
        // importance, source and relevance; properties the root lacks are always written.
        if (raw) {
            ComputedValue computed = computedStyles.get(name);
            ComputedValue current = new ComputedValue(value, important, source, nonDefault);
            if (computed != null && computed.equals(current)) {
                return;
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
        if (source != null) {
            writer.name("source");
            // The declaration text, name plus ": " plus the value, lets writeSource decide whether
            // the source's own text is worth adding.
            writeSource(source, name + ": " + value);
        }
        if (nonDefault) {
            writer.name("relevant");
            writer.value(true);
        }

        writer.endObject();
    }

    private void writeValue(CSSValueImpl value) throws IOException {
        writer.beginArray();
        // A delimiter may precede the first item, at index -1; each item is then followed by its
        // own delimiter. Null delimiters write nothing.
        writeDelimiter(value.getDelimiter(-1));

        // CssValueUtil decides how many items the value has and returns each of them in order.
        for (int i = 0, e = CssValueUtil.getValueCount(value); i < e; i++) {
            writeValueItem(CssValueUtil.getValueAt(value, i));
            writeDelimiter(value.getDelimiter(i));
        }
        writer.endArray();
    }

    private void writeDelimiter(CSSValueImpl.DelimiterType delimiter) throws IOException {
        if (delimiter != null) {
            writer.beginObject(); // Start of delimiter
            writer.name("text");
            writer.value(delimiter.toString());
            writer.name("type");
            writer.value("delimiter");
            writer.name("delimiter");
            writer.value(delimiter.name());
            writer.endObject();
        }
    }

    private void writeValueItem(CSSValueImpl value) throws IOException {
        writer.beginObject(); // Start of value
        // valueText is non-null only for an abbreviated data: URL; then that text replaces the
        // full CSS text and truncated is set.
        String text = valueText(value);
        writer.name("text");
        writer.value(text != null ? text : value.getCssText());
        if (text != null) {
            writer.name("truncated");
            writer.value(true);
        }
        writer.name("type");
        writer.value(valueType(value));
        // Colors other than those whose numerical string value is 162 are converted through the
        // layout's color converter; a null result or any exception just leaves the color key out.
        if (value.isColor() && value.getNumericalStringValue() != 162) {
            try {
                Color color = layout.getColorConverter().parseCssValue(value);
                if (color != null) {
                    writer.name("color");
                    writeColor(color);
                }
            } catch (Exception ignored) {
            }
        }
        String fn = value.getFunctionName();
        CSSValueImpl params = value.getFunctionParams();
        if (!StringUtils.isEmpty(fn) || params != null) {
            writer.name("function");
            writeFunction(fn, params);
        }
        writer.endObject();
    }

    private void writeColor(Color color) throws IOException {
        writer.beginObject();
        writer.name("red");
        writer.value(color.getRed());
        writer.name("green");
        writer.value(color.getGreen());
        writer.name("blue");
        writer.value(color.getBlue());
        writer.name("alpha");
        // Alpha is scaled from 0..255 to 0..1, so 128 becomes about 0.502.
        writer.value(color.getAlpha() / 255.0f);
        writer.endObject();
    }

    private void writeFunction(String name, CSSValueImpl params) throws IOException {
        writer.beginObject();
        if (!StringUtils.isEmpty(name)) {
            writer.name("name");
            writer.value(name);
        }
        if (params != null) {
            writer.name("parameters");
            writeValue(params);
        }
        writer.endObject();
    }

    private void writeAncestorRules(AbstractCSSNode node) throws IOException {
        // started is true until the array is opened, so ancestorRules appears only when at least
        // one enclosing rule exists.
        boolean started = true;
        AbstractCSSNode parent = node.getParent();
        while (parent != null) {
            // Only ancestors that are CSS rules are listed, innermost first; page, media and
            // supports rules contribute their head text.
            if (parent instanceof CSSRule) {
                String text;
                if (parent instanceof CSSPageRuleImpl) {
                    text = ((CSSPageRuleImpl) (parent)).getHead();
                } else if (parent instanceof CSSMediaRuleImpl) {
                    text = ((CSSMediaRuleImpl) (parent)).getHead();
                } else if (parent instanceof SupportsRule) {
                    text = ((SupportsRule) (parent)).getHead();
                } else if (parent instanceof CSSImportRule) {
                    // An import rule ends the walk, so rules above it are not listed.
                    break;
                } else {
                    // Other rules use their CSS text with whitespace collapsed, cut before the
                    // first opening brace; the text must contain a brace.
                    text = parent.getCssText()
                            .replaceAll("\\s+", " ");
                    text = text.substring(0, text.indexOf("{"));
                }
                text = text.trim();
                if (started) {
                    writer.name("ancestorRules");
                    writer.beginArray();
                    started = false;
                }
                writer.value(text);
            }
            parent = parent.getParent();
        }
        if (!started) {
            writer.endArray();
        }
    }

    private void writeText(String text) throws IOException {
        String head = null;
        String tail = null;
        // Texts longer than 220 characters after trimming and collapsing whitespace keep the first
        // 150 and last 50 characters; a 300-character text gives text of 150 and textEnd of 50,
        // dropping the middle 100.
        int maxText = 200;
        text = text.trim()
                .replaceAll("\\s+", " ");
        if (text.length() > Math.round(maxText * 1.1f)) {
            tail = text.substring(text.length() - Math.round(maxText * 0.25f));
            head = text.substring(0, Math.round(maxText * 0.75f));
        }
        writer.name("text");
        writer.value(head != null ? head : text);
        if (tail != null) {
            writer.name("textEnd");
            writer.value(tail);
        }
    }

    private void writeTextData(BlockBox box) throws IOException {
        // Nothing is written when the box or its text data is missing, or when the layout text is
        // null.
        if (box != null && box.getTextData() != null) {
            String text = box.getTextData().getLayoutText();
            if (text != null) {
                writeText(text);
            }
        }
    }

    /**
     * Builds the element chain from the root down, joined by >. Each part is the tag name plus, in
     * HTML documents, #id and .class parts, and :nth-child(n) counted among element siblings; a
     * second div under body with id main and classes a b gives
     * html>body>div#main.a.b:nth-child(2).
     */
    private String selectorPath(Node node) {
        StringBuilder result = new StringBuilder();
        LinkedList<String> parts = new LinkedList<>();
        while (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                StringBuilder part = new StringBuilder();
                part.append(node.getNodeName());
                if (htmlDocument) {
                    Node idAttr = node.getAttributes()
                            .getNamedItem("id");
                    Node classAttr = node.getAttributes()
                            .getNamedItem("class");
                    if (idAttr != null && StringUtils.isNotEmpty(idAttr.getTextContent())) {
                        String id = idAttr.getTextContent()
                                .trim();
                        if (id.length() > 0) {
                            part.append("#");
                            part.append(id);
                        }
                    }
                    if (classAttr != null && StringUtils.isNotEmpty(classAttr.getTextContent())) {
                        String[] classes = classAttr.getTextContent()
                                .split(" ");
                        for (String cls : classes) {
                            cls = cls.trim();
                            if (cls.length() > 0) {
                                part.append(".");
                                part.append(cls);
                            }
                        }
                    }
                }

                Node count = node.getPreviousSibling();
                Node hasNext = node.getNextSibling();
                int position = 0;
                while (count != null) {
                    if (count.getNodeType() == Node.ELEMENT_NODE) {
                        position++;
                    }
                    count = count.getPreviousSibling();
                }
                // Position 0 means the first element child; following siblings are then searched
                // for an element, and only when none exists is the index left off, since the
                // element is an only child.
                if (position == 0) {
                    while (hasNext != null && hasNext.getNodeType() != Node.ELEMENT_NODE) {
                        hasNext = hasNext.getNextSibling();
                    }
                }
                // Structural elements never get an index; others get one unless they are the only
                // element child.
                if (!structuralTagNames.contains(node.getNodeName())) {
                    if (position != 0 || hasNext != null) {
                        part.append(":nth-child(");
                        part.append(position + 1);
                        part.append(")");
                    }
                }
                parts.addFirst(part.toString());
            }
            node = node.getParentNode();
        }
        result.append(String.join(">", parts));
        return result.toString();
    }

    /**
     * Returns null when the element has neither id nor class; otherwise the tag, #id and each
     * class as .name, so p with id x and class " a  b " gives p#x.a.b.
     */
    private String elementSelector(Element node) {
        String idAttr = node.getAttribute("id");
        boolean idSelector = !StringUtils.isEmpty(idAttr);
        String classAttr = node.getAttribute("class");
        boolean classSelector = !StringUtils.isEmpty(classAttr);
        return !idSelector && !classSelector ? null : node
                .getNodeName() + (idSelector ? "#" + idAttr : "") + (classSelector ? "." + classAttr.trim().replaceAll("\\s+", ".") : "");

    }

    /**
     * Checks run in order and the first match wins, so a value that is both an identifier and a
     * function is typed identifier.
     */
    private String valueType(CSSValueImpl value) {
        if (value.isIdentifier()) {
            return "identifier";
        } else if (value.isStringValue()) {
            return "string";
        } else if (value.isNumber()) {
            return "number";
        } else if (value.isLength()) {
            return "length";
        } else if (value.isAngle()) {
            return "angle";
        } else if (value.isResolution()) {
            return "resolution";
        } else if (value.isPercentage()) {
            return "percentage";
        } else if (value.isFunction() || !StringUtils.isEmpty(value.getFunctionName()) || value.getFunctionParams() != null) {
            return "function";
        } else {
            return "unknown";
        }
    }

    /**
     * URI values are checked against their string value first, then the whole CSS text; the result
     * is null unless a long data: URL was abbreviated.
     */
    private static String valueText(CSSValueImpl value) {
        String dataUrl = null;
        if (value.isURI()) {
            dataUrl = truncatedDataUrl(value.getStringValue(), value.getCssText());
        }
        if (dataUrl == null) {
            dataUrl = dataUrl(value.getCssText());
        }
        return dataUrl;
    }

    private static String dataUrl(String value) {
        return truncatedDataUrl(value, value);
    }

    private static String truncatedDataUrl(String url, String text) {
        if (text != null && url != null && url.startsWith("data:")) {
            URL result = null;
            try {
                result = SecurityContext.inert().newURL(url);
            } catch (MalformedURLException e) {
            }
            if (result != null && result.getProtocol().equals("data")) {
                // max keeps 128 characters of the URL plus whatever the text adds around it: a
                // 1000-character URL inside a 1005-character text gives max 133, so the text is
                // abbreviated in the middle with limit 133. Non-data URLs, parse failures and
                // short URLs give null.
                int max = 128 + text.length() - url.length();
                if (url.length() > max) {
                    return StringUtils.abbreviateMiddle(text, max);
                }
            }
        }
        return null;
    }

    private CSSValueImpl cachedValue(String value) {
        // Identical strings map to the same CSSValueImpl while they stay among the cached entries.
        return valueCache.computeIfAbsent(value, v -> new CSSValueImpl(v));
    }

    /**
     * Candidates come from the resolver's element object cast to a SelectorListImpl; each is
     * tested for pseudo-element equality, a match against the element with its rule's namespace
     * prefixes, and a rule with at least one declaration, then sorted by selectorOrder.
     */
    private ArrayList<ExtendedSimpleSelector> matchingRules(Element element, PseudoClassCombination pseudo) {
        StyleResolver resolver = layout.getCSSStyledDocument();
        SelectorListImpl bucket = (SelectorListImpl) resolver.getElementObject(element);
        SelectorEvaluator evaluator = new SelectorEvaluator(resolver.getConfiguration(), resolver.getLanguage());
        ArrayList<ExtendedSimpleSelector> rules = new ArrayList<>(bucket.getLength());
        for (int i = 0; i < bucket.getLength(); i++) {
            ExtendedSimpleSelector selector = (ExtendedSimpleSelector) bucket.item(i);
            if (Objects.equals(selector.getPseudoClass(), pseudo) && evaluator.matches(selector, element, null,
                    selector.getSelectorList().getParentRule().getNamespacePrefixMap())
                    && selector.getSelectorList().getParentRule().getStyle().getLength() > 0) {
                rules.add(selector);
            }
        }
        CollectionUtils.sortList(rules, selectorOrder);
        return rules;
    }

    /**
     * Orders nodes by source line, column and CSS text; every compared node must have source info.
     */
    private static final Comparator<AbstractCSSNode> declarationOrder = Comparator.comparingInt((AbstractCSSNode d) -> d
            .getSourceInfo().getStartLine())
            .thenComparingInt(d -> d.getSourceInfo().getStartCol())
            .thenComparing(d -> d.getCssText());

    /**
     * Keys in order: whether the rule has declarations, source origin, style priority,
     * specificity, number of !important declarations, declaration count, then source position. The
     * whole chain is reversed, so rules run from the greatest key to the smallest.
     */
    private static final Comparator<ExtendedSimpleSelector> selectorOrder = Comparator.comparingInt((ExtendedSimpleSelector s) -> s
            .getSelectorList().getParentRule().getStyle()
            .getLength() > 0 ? 1 : 0)
            .thenComparing(s -> s.getSelectorList().getParentRule().getSourceInfo()
                    .getOrigin())
            .thenComparingInt(s -> ((CSSStyleDeclarationImpl) s.getSelectorList()
                    .getParentRule()
                    .getFirstChild()).getStylePriority())
            .thenComparing(s -> s.getSpecificity())
            .thenComparingInt(s -> importantCount(s.getSelectorList()
                    .getParentRule()
                    .getFirstChild()))
            .thenComparingInt(s -> s.getSelectorList().getParentRule().getStyle().getLength())
            .thenComparing(s -> s.getSelectorList().getParentRule(), declarationOrder).reversed();

    /**
     * Same scheme as selectorOrder, using the page selector's specificity; reversed, so the
     * greatest key is written first.
     */
    private static final Comparator<CSSPageRuleImpl> pageRuleOrder = Comparator.comparingInt((CSSPageRuleImpl r) -> ((CSSMarginOrDeclarationImpl)r
            .getStyle()).getPropertyIterator().hasNext() ? 1 : 0)
            .thenComparing(r -> r.getSourceInfo().getOrigin())
            .thenComparingInt(r -> ((CSSStyleDeclarationImpl) r
                    .getStyle()).getStylePriority())
            .thenComparing(r -> r.getSelectorSpecificity())
            .thenComparingInt(r -> importantCount(r.getFirstChild()))
            .thenComparingInt(r -> r.getStyle().getLength())
            .thenComparing(r -> r, declarationOrder).reversed();

    /**
     * Like pageRuleOrder but without a specificity key; reversed, so the greatest key comes first.
     */
    private static final Comparator<CSSMarginRuleImpl> marginRuleOrder = Comparator.comparingInt((CSSMarginRuleImpl r) -> r
            .getStyle().getLength() > 0 ? 1 : 0)
            .thenComparing(r -> r.getSourceInfo().getOrigin())
            .thenComparingInt(r -> r.getStyle().getStylePriority())
            .thenComparingInt(r -> importantCount(r.getFirstChild()))
            .thenComparingInt(r -> r.getStyle().getLength())
            .thenComparing(r -> r, declarationOrder).reversed();

    /**
     * Counts descend and ties sort by name ascending: A 10, B 30, C 10 are written as B, A, C.
     */
    private static final Comparator<Map.Entry<String, Integer>> fontOrder = Comparator.comparingInt((Map.Entry<String, Integer> e) -> e
            .getValue()).reversed()
            .thenComparing(e -> e.getKey());

    /**
     * Returns -1 for anything that is not a CSSStyleDeclarationImpl, ranking such rules below a
     * declaration with no !important entries.
     */
    private static int importantCount(AbstractCSSNode declaration) {
        if (!(declaration instanceof CSSStyleDeclarationImpl)) {
            return -1;
        }
        int result = 0;
        Iterator<PropertyInterface> it = ((CSSStyleDeclarationImpl) declaration).getPropertyIterator();
        while (it.hasNext()) {
            if (it.next().isImportant()) {
                result++;
            }
        }
        return result;
    }

    /**
     * Text-bearing inline boxes count their own fragments, or the box itself when not split;
     * inline formatting contexts also count every item on every line, following getParentInfo
     * within a line.
     */
    private Map<String, Integer> collectFonts(BlockBox parent, Map<String, Integer> fonts) throws IOException {
        if (parent.isInline() && parent.isTextFormattingContext()) {
            // collect suitable text
            if (((InlineBox) parent).isLineSplitted()) {
                BaseFragment fragment = ((InlineBox) parent).getFirstFragment();
                while (fragment != null) {
                    fonts = collectFont(fragment, fonts);
                    fragment = fragment.getParentBox();
                }
            } else {
                fonts = collectFont((BoxLayoutInfo) (InlineBox) parent, fonts);
            }
        }
        if (parent.isInlineFormattingContext()) {
            LineBox line = parent.getInlineFormattingData().getFirstLine();
            while (line != null) {
                BoxLayoutInfo info = line.getFirstChild();
                while (info != null) {
                    fonts = collectFont(info, fonts);
                    info = info.getParentInfo();
                }
                line = line.getNextLine();
            }
        }
        return fonts;
    }

    private Map<String, Integer> collectFont(BoxLayoutInfo info, Map<String, Integer> fonts) throws IOException {
        // Delegate fragments are unwrapped down to the fragment that actually holds text and
        // style.
        while (info instanceof InlineDelegateFragment) {
            info = ((InlineDelegateFragment) info).getSubFragment();
        }

        String text = StringUtils.toStringOrEmpty(info.getText());
        if (text.length() > 0) {
            // ICU counts code points, so a surrogate pair adds one character, not two.
            int charCount = UCharacter.codePointCount(text, 0, text.length());
            TextFont key = info.getTextStyle();
            // Without a text style the inline info's font is used; a fragment with neither is not
            // counted.
            if (key == null) {
                key = info.getInlineInfo().getFont();
            }
            if (key != null) {
                if (fonts == null) {
                    fonts = new HashMap<>();
                }
                String name = key.getName();
                Integer oldCount = fonts.get(name);
                // Counts are summed per font name across fragments: 5 then 7 characters in the
                // same font give 12. The map is created only when the first font is counted.
                fonts.put(name, charCount + (oldCount != null ? oldCount : 0));
            }
        }
        return fonts;
    }

    /**
     * Combines the transforms of the box and all its ancestors, outermost first; returns null when
     * none has a matrix or the product is the identity.
     */
    private AffineTransform transformFor(BlockBox box, float left, float bottom) throws IOException {
        AffineTransform transform = null;

        // collect ancestors from top down
        BlockBox ancestor = box;
        List<BlockBox> transformStack = new LinkedList<>();
        // The box itself is included, so its own transform applies as well.
        do {
            transformStack.add(ancestor);
            ancestor = ancestor.getParent();
        } while (ancestor != null);
        Collections.reverse(transformStack);

        for (BlockBox entry : transformStack) {
            if (entry.getTransformData() != null && entry.getTransformData()
                    .getMatrix() != null) {
                if (transform == null) {
                    transform = new AffineTransform();
                    // The first matrix found starts with a translation by minus the rect origin;
                    // the matching translate after the loop wraps all matrices between the two
                    // shifts.
                    transform.translate(-left, -bottom);
                }
                transform.concatenate(entry.getTransformData()
                        .getMatrix());
            }
        }
        if (transform != null) {
            // undo the initial translation, drop identity transforms
            transform.translate(left, bottom);
            // An identity result is dropped, so writeRect writes no transform key for it.
            if (transform.isIdentity()) {
                transform = null;
            }
        }
        return transform;
    }

    /**
     * Returns null when rect equals the previously written rectangle, so only rectangles that add
     * information are written.
     */
    private BoxRect nonRedundantRect(BoxRect rect, BoxRect smaller) {
        return rect != null && smaller != null && smaller.equals(rect) ? null : rect;
    }

    /**
     * Writes one object of diagnostic fields keyed with group codes 01 to 04 plus a letter;
     * fragment classes continue the 02 group, so the first fragment's class is keyed 02c.
     */
    private void writeDebugInfo(BlockBox box, Collection<BoxLayoutInfo> fragments) throws IOException {
        writer.beginObject();
        writeOptionalValue("01a", "id", box.getId());
        writeOptionalValue("01b", "node", box.getNode());
        writeOptionalValue("01c", "pseudo", box.getPseudoElement());
        writeOptionalValue("02a", "boxClass", box.getClass()
                .getSimpleName());
        writeOptionalValue("02b", "formatterClass", box.getFormatter()
                .getClass()
                .getSimpleName());
        if (fragments != null) {
            int num = 1;
            for (BoxLayoutInfo info : fragments) {
                writeOptionalValue("02" + (char) ('b' + num), "fragment_" + num + "_Class", info.getClass()
                        .getSimpleName());
                num++;
            }
        }
        writeReflectionFlags(box, null, 0);
        if (fragments != null) {
            int num = 1;
            for (BoxLayoutInfo info : fragments) {
                writeReflectionFlags(info, "fragment_" + num + "_", num);
                num++;
            }
        }

        writeOptionalValue("04a", "nodeValue", box.getNode() != null ? box.getNode()
                .getNodeValue() : null);
        writeOptionalValue("04b", "viewCharSequence", box.getChildCount() < 1 ? box.getViewCharSequence() : null);

        if (fragments != null) {
            int num = 1;
            for (BoxLayoutInfo info : fragments) {
                writeOptionalValue("04" + (char) ('b' + num), "fragment_" + num + "_Text", info.getText());
                num++;
            }
        }

        writer.endObject();
    }

    /**
     * Calls each public no-argument has* or is* method on the target, keeping names that return
     * Boolean.TRUE: is* names go to is, has*Data names to hasData with both affixes removed, other
     * has* names to hasOther. Exceptions are logged and the method is skipped.
     */
    private void writeReflectionFlags(Object target, String label, int fragIdx) throws IOException {
        if (target == null) {
            return;
        }
        TreeSet<String> data = new TreeSet<>();
        TreeSet<String> has = new TreeSet<>();
        TreeSet<String> is = new TreeSet<>();
        for (Method method : target.getClass().getMethods()) {
            try {
                if ((method.getParameterCount() == 0 && (method.getName().startsWith("has") || method.getName().startsWith("is")))) {
                    if (Boolean.TRUE.equals(method.invoke(target))) {
                        String name = method.getName();
                        if (method.getName().startsWith("is")) {
                            is.add(name.substring(2));
                        } else {
                            if (name.endsWith("Data")) {
                                data.add(name.substring(3, name.length() - 4));
                            } else {
                                has.add(name.substring(3));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                layout.getLog().throwable(ex, "roInternal reflection excpetion", true);
            }
        }
        String tag = StringUtils.toStringOrEmpty(label);
        // Each fragment index shifts the letters by three, so index 0 uses 03a to 03c and index 1
        // uses 03d to 03f.
        writeOptionalValue("03" + (char) ('a' + 3 * fragIdx), tag + "hasData", data);
        writeOptionalValue("03" + (char) ('b' + 3 * fragIdx), tag + "hasOther", has);
        writeOptionalValue("03" + (char) ('c' + 3 * fragIdx), tag + "is", is);
    }

    /**
     * Skips null values, empty strings, empty collections and values whose text is empty;
     * iterables are joined with ", ", and the key is group, two underscores, then name.
     */
    private void writeOptionalValue(String group, String name, Object value) throws IOException {
        if (value == null) {
            return;
        }
        if (value instanceof CharSequence && ((CharSequence) value).length() < 1) {
            return;
        }
        if (value instanceof Collection && ((Collection) value).isEmpty()) {
            return;
        }
        if (value instanceof Iterable) {
            value = StringUtils.join(", ", (Iterable<?>) value);
        }
        String text = String.valueOf(value);
        if (text.isEmpty()) {
            return;
        }
        writer.name(group + "__" + name);
        writer.value(text);
    }

    /**
     * Holds what writeNamedValue compares to decide whether a raw value equals the root's value
     * for the same property.
     */
    private static final class ComputedValue {

        public CSSValueImpl value;
        public boolean important;
        public SourceInfo source;
        public boolean relevant;

        public ComputedValue(CSSValueImpl value, boolean important, SourceInfo source, boolean relevant) {
            super();
            this.value = value;
            this.important = important;
            this.source = source;
            this.relevant = relevant;
        }


        /**
         * Compares importance, relevance, the value object and the source info, all of which must
         * match for a property to be dropped.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ComputedValue other = (ComputedValue) obj;
            if (important != other.important)
                return false;
            if (relevant != other.relevant)
                return false;
            if (!Objects.equals(value, other.value))
                return false;
            if (!Objects.equals(source, other.source))
                return false;
            return true;
        }


    }

}
