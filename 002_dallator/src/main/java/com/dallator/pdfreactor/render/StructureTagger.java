/*
 * Builds a tagged PDF structure tree while layout boxes are painted. For each box it picks a
 * structure type from an explicit CSS tag type, the kind of box and, in semantic mode, the HTML
 * element name. It then creates an element under the nearest tagged ancestor and wraps the painted
 * content in marked-content sequences. paintBackground opens a sequence, either as an artifact or
 * as content of the box's element, and paintForeground closes it, so the two must come in matching
 * pairs around each box; currentBox and hasTextContent carry the open sequence from one call to
 * the other. Results are cached per first twin, so all fragments of a split box share one element.
 * Annotations reported through the listener are queued per box and linked to the box's element
 * when its foreground is painted, and conformance failures go to the view root instead of being
 * thrown.
 */
package com.dallator.pdfreactor.render;

import com.dallator.pdfreactor.annotation.StructureElements;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDictionary;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfObject;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.lowagie.text.pdf.PdfStructureElement;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.util.Strings;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.ui.xhtml.BaseFormControl;
import com.dallator.xml.core.ui.xhtml.ButtonElement;
import com.dallator.xml.core.ui.xhtml.CheckBoxFormatter;
import com.dallator.xml.core.ui.xhtml.ElementButtonBase;
import com.dallator.xml.core.ui.xhtml.FormElementFormatter;
import com.dallator.xml.core.ui.xhtml.HiddenElement;
import com.dallator.xml.core.ui.xhtml.RadioButtonElement;
import com.dallator.xml.core.util.ContentPainter;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.FloatBox;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;
import com.dallator.xml.core.view.css.paint.BoxPainter2;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSValue;

/**
 * Acts as content painter, box painter and annotation listener at once, so one instance sees both
 * the painting callbacks and the annotation events and can join them.
 */
public class StructureTagger implements ContentPainter, BoxPainter2, AnnotationSupport.AnnotationListener {

    /**
     * Marked-content tag that drawPlainText uses to open every artifact sequence.
     */
    private static final PdfName artifactName = new PdfName("Artifact");
    private static final PdfName attachedName = new PdfName("Attached");
    private static final PdfName blockName = new PdfName("Block");
    /**
     * The short names cb, pb, rb and tv are the Role values that setFormFieldAttributes writes
     * into PrintField attributes.
     */
    private static final PdfName checkboxName = new PdfName("cb");
    private static final PdfName checkedName = new PdfName("checked");
    private static final PdfName colSpanName = new PdfName("ColSpan");
    private static final PdfName columnName = new PdfName("Column");
    private static final PdfName columnCountName = new PdfName("ColumnCount");
    private static final PdfName columnGapName = new PdfName("ColumnGap");
    private static final PdfName columnWidthsName = new PdfName("ColumnWidths");
    /**
     * Values of the checked entry for check boxes and radio buttons.
     */
    private static final PdfName onName = new PdfName("on");
    private static final PdfName offName = new PdfName("off");
    private static final PdfName descName = new PdfName("desc");
    private static final PdfName documentName = new PdfName("Document");
    private static final PdfName endName = new PdfName("End");
    private static final PdfName headersName = new PdfName("Headers");
    private static final PdfName inlineName = new PdfName("Inline");
    private static final PdfName layoutName = new PdfName("Layout");
    private static final PdfName listItemName = new PdfName("LI");
    private static final PdfName listName = new PdfName("List");
    private static final PdfName listNumberingName = new PdfName("ListNumbering");
    private static final PdfName pushButtonName = new PdfName("pb");
    private static final PdfName placementName = new PdfName("Placement");
    private static final PdfName printFieldName = new PdfName("PrintField");
    private static final PdfName radioButtonName = new PdfName("rb");
    private static final PdfName roleName = new PdfName("Role");
    private static final PdfName rowName = new PdfName("Row");
    private static final PdfName rowSpanName = new PdfName("RowSpan");
    private static final PdfName scopeName = new PdfName("Scope");
    private static final PdfName startName = new PdfName("Start");
    private static final PdfName structElemName = new PdfName("StructElem");
    private static final PdfName tableName = new PdfName("Table");
    private static final PdfName textName = new PdfName("tv");

    /**
     * Document element under the writer's structure tree root; page boxes and the view root
     * resolve to it, so it ends every parent search in findStructureElement.
     */
    private PdfStructureElement documentElement = null;
    private ViewRoot viewRoot = null;
    /**
     * Box whose artifact sequence is open; while it is set, paintBackground opens nothing for
     * nested boxes, so artifacts never nest.
     */
    private BoxView currentBox = null;
    /**
     * Set when paintBackground opened a content sequence for a text or replaced box, telling the
     * next paintForeground to close it.
     */
    private boolean hasTextContent = false;
    /**
     * Keyed by the first twin of a box, so every fragment of a split box maps to the same result.
     */
    private HashMap<BoxView, TagResult> tagsByBox = new HashMap<BoxView, TagResult>();
    /**
     * Level 1 adds stricter rules: a tag-name whitelist, untagged row groups and a Background role
     * rewritten to Layout.
     */
    private int pdfaLevel = 1;
    /**
     * Page height in device pixels, taken from the latest page box and used to flip the y axis in
     * BBox values.
     */
    private double pageHeight = 1;
    private boolean semanticTags = false;
    /**
     * Annotations waiting for their box's foreground, keyed by the box exactly as the listener
     * received it.
     */
    private HashMap<BoxView, LinkedList<PdfAnnotation>> annotationsByBox = new HashMap<BoxView, LinkedList<PdfAnnotation>>();
    /**
     * Decremented before each use, so the first object reference gets -1, the next -2, and so on.
     */
    private int objectRefCounter = 0;
    /**
     * Language returned for page boxes and the view root, and so the fallback when no tagged
     * ancestor carries Lang.
     */
    private String documentLanguage = null;
    // State for grouping the dt/dd entries of a definition list into LI elements
    private Node currentDefinitionList = null;
    /**
     * LI element shared by the consecutive dt and dd entries of the current list.
     */
    private PdfStructureElement currentListItem = null;
    /**
     * A new LI starts only when a term and a description are both pending and the entry kind
     * changes; dt, dt, dd, dt puts the first three in one LI and starts a new one at the last dt.
     */
    private boolean termPending = false;
    private boolean descriptionPending = false;
    private boolean isDescription = false;

    /**
     * Sets Lang on both the tree root and the Document element, so a null lang leaves both without
     * a language.
     */
    public StructureTagger(BoxView box, PdfContentByte content, String lang, boolean semantic, int level) {
        super();

        try {
            setLanguage(content.getPdfWriter().getStructureTreeRoot(), lang);
            documentElement = new PdfStructureElement(content.getPdfWriter().getStructureTreeRoot(), StructureTagger.documentName);
            setLanguage(this.documentElement, lang);
            this.setStructElemType(documentElement);
            this.viewRoot = box.getViewRoot();
            this.pdfaLevel = level;
            this.semanticTags = semantic;
            this.documentLanguage = lang;
        } catch (PdfXConformanceException pdfaError) {
            // Conformance failures are handed to the view root as terminating exceptions instead
            // of being thrown.
            this.setTerminatingError(pdfaError);
        }
    }

    /**
     * Opens the marked content of the box, either as an artifact or as tagged content.
     */
    @Override
    public void paintBackground(BoxView box, Graphics2D content) {
        // Any Graphics2D other than the PDF one is ignored; every painting callback here has the
        // same guard.
        if (!(content instanceof PdfGraphics2D)) {
            return;
        }
        try {
            if (box.isPageBox()) {
                // Boxes painted after this page box use its padding height to flip their BBox
                // coordinates.
                this.pageHeight = box.getPaddingRectangle().getHeight();
            }
            // Inside an open artifact, descendants open nothing, so their drawing stays within
            // that single artifact sequence.
            if (this.currentBox == null) {
                TagResult tag = this.getTagCached(box, content.getTransform());
                // Only newTag sets a role, so a role marks the box as a Layout or Pagination
                // artifact; remembering the box lets its own foreground close the sequence.
                if (tag.getRole() != null) {
                    this.drawPlainText(tag.getRole(), box, content);
                    this.currentBox = box;
                } else if (box.isContentText() || box.isContentReplacedElementContent()) {
                    this.drawBlock(box, content);
                    this.hasTextContent = true;
                }
            }
        } catch (PdfXConformanceException pdfaError) {
            this.setTerminatingError(pdfaError);
        }
    }

    /**
     * Closes the marked content opened for the box and attaches its pending annotations.
     */
    @Override
    public void paintForeground(BoxView box, Graphics2D content) {
        if (!(content instanceof PdfGraphics2D)) {
            return;
        }
        try {
            // Closes either the content sequence of a text or replaced box, or the artifact
            // sequence when this is the artifact box itself; a nested box's foreground inside an
            // artifact does not match, so the artifact stays open.
            if (this.hasTextContent || this.currentBox == box) {
                this.drawFrame(content);
                this.currentBox = null;
                this.hasTextContent = false;
            }
            // Removed in any case, so queued annotations are attached at most once; when the box
            // is inside an artifact or has no element they are dropped.
            LinkedList<PdfAnnotation> annotations = this.annotationsByBox.remove(box);
            if (annotations != null && this.currentBox == null) {
                TagResult tag = this.getTagCached(box, content.getTransform());
                PdfStructureElement taggedElement = tag.getElement();
                if (taggedElement != null) {
                    for (int a = 0; a < annotations.size(); a++) {
                        // Each annotation is linked to the element with the next negative
                        // reference number.
                        StructureElements.addObjectReference(taggedElement, annotations.get(a), --this.objectRefCounter);
                    }
                }
            }
        } catch (PdfXConformanceException pdfaError) {
            this.setTerminatingError(pdfaError);
        }
    }

    /**
     * Drops all state and sets the maps to null, so the instance must not paint or receive
     * annotations afterwards.
     */
    public void reset() {
        this.documentElement = null;
        this.viewRoot = null;
        this.currentBox = null;
        this.tagsByBox = null;
        this.annotationsByBox = null;
        this.currentDefinitionList = null;
        this.currentListItem = null;
    }

    /**
     * Decides in order: page and root go to the Document element, margin boxes with children
     * become Pagination artifacts, a null name leaves the box untagged, an empty name makes it a
     * Layout artifact, and any other name creates a new element.
     */
    private TagResult findTag(BoxView box, AffineTransform upTransform) {
        String tagName;
        if (box.isPageBox() || box.isViewRoot()) {
            return new TagResult(this.documentElement, null);
        }
        // Margin boxes without children fall through to normal tag-name resolution.
        if (box.isPageMarginBox()) {
            if (box.hasChildren()) {
                return this.newTag("Pagination");
            }
        }
        tagName = this.tagNameFor(box, false);
        if (tagName == null) {
            // With neither an element nor a role, the box opens no sequence, and
            // findStructureElement passes through it to its ancestors.
            return new TagResult(null, null);
        }
        if (tagName.length() == 0) {
            return this.newTag("Layout");
        }
        return this.createTag(box, tagName, upTransform);
    }

    /**
     * Returns null for untagged boxes, an empty string for layout artifacts, or a structure type
     * name; an explicit -ro-pdf-tag-type wins over all automatic rules. forCaption is true while
     * resolving captioned content for its anonymous container, so the captioned-content exclusion
     * below does not reject it.
     */
    private String tagNameFor(BoxView box, boolean forCaption) {
        CSSValueImpl tagType = box.getCSSValue("-ro-pdf-tag-type");
        if (tagType != null) {
            // A numerical value of 1 leaves the box untagged.
            if (tagType.getNumericalStringValue() == 1) {
                return null;
            }
            String tagName = tagType.getStringValue();
            // An empty or auto value falls through to automatic detection.
            if (!Strings.isEmpty(tagName) && !tagName.equalsIgnoreCase("auto")) {
                if (tagName.equalsIgnoreCase("artifact") || tagName.equalsIgnoreCase("artefact")) {
                    // An empty name marks the box as a layout artifact
                    return "";
                }
                // The name is reported as a conformance error under level 1 but is still returned,
                // so the element is created with it.
                if (this.pdfaLevel == 1 && !pdfaTagNames.contains(tagName)) {
                    this.reportConformanceError("The tag \"" + tagName + "\" is not legal in PDF/A-1a");
                }
                return tagName;
            }
        }
        // Untagged boxes: captioned content (its type goes on the anonymous container instead),
        // column boxes, row groups under level 1, the box of the document element, and body in
        // semantic mode.
        if ((!forCaption && box.isCaptionedContent()) || box.isColumnBox() || (this.pdfaLevel == 1 && box.isTableRowGroup()) || (box.getNode() != null && box.getNode() == box.getNode().getOwnerDocument().getDocumentElement()) || (this.semanticTags && box.getNode() != null && box.getNode().getNodeType() == Node.ELEMENT_NODE && box.getNode().getNodeName().equalsIgnoreCase("body"))) {
            return null;
        }

        // An anonymous caption container takes the type of the captioned content it wraps,
        // searching the children of each twin until one is found, so its caption sibling becomes a
        // child of, for example, a Table.
        BoxView captionBox = null;
        if (box.isAnonymousCaptionContainer()) {
            BoxView currentTwin = (BoxView) box.getFirstTwin();
            while (currentTwin != null && (captionBox == null || !captionBox.isCaptionedContent())) {
                BoxView currentBox = (BoxView) currentTwin.getFirstChild();
                while (currentBox != null && !currentBox.isCaptionedContent()) {
                    currentBox = (BoxView) currentBox.getNextSibling();
                }
                captionBox = currentBox;
                currentTwin = (BoxView) currentTwin.getNextTwin();
            }
            if (captionBox != null) {
                // forCaption is true so the captioned box is not rejected by the exclusion rule
                // above.
                return this.tagNameFor(captionBox, true);
            }
        }
        // Form controls become Form, elements whose name contains math in any case become Formula,
        // and all other replaced elements become Figure.
        if (box.isReplacedElement()) {
            if (box.getReplacedElement() instanceof FormElementFormatter) {
                return "Form";
            }
            if ((box.getElementNode() != null && box.getElementNode().getNodeName() != null && box.getElementNode().getNodeName().toLowerCase().indexOf("math") > -1)) {
                return "Formula";
            }
            return "Figure";
        }
        // Generated content that is neither inline nor block falls through to the rules below.
        if (box.isGeneratedContent()) {
            if (box.isInline()) {
                return "Span";
            } else if (box.isBlock()) {
                return "NonStruct";
            }
        }
        if (box.isTableBoxSemantic()) {
            return "Table";
        }
        if (box.isTableRow()) {
            return "TR";
        }
        if (box.isTableCell()) {
            // A cell whose grandparent is a header group is TH; in semantic mode th elements also
            // become TH anywhere.
            if (((BoxView) box.getParent().getParent()).isTableHeaderGroup()) {
                return "TH";
            } else if (this.semanticTags && box.getNode() != null && box.getNode().getNodeType() == Node.ELEMENT_NODE && box.getNode().getNodeName().equalsIgnoreCase("th")) {
                return "TH";
            }
            return "TD";
        }
        // Any other child of an anonymous caption container is the caption itself.
        if (((BoxView) box.getParent()).isAnonymousCaptionContainer() && !box.isCaptionedContent()) {
            return "Caption";
        }
        // Only the first header group among the children of the table's first twin becomes THead;
        // any other header group, including those in later fragments of the table, is a Layout
        // artifact.
        if (box.isTableHeaderGroup()) {
            BoxView cur0 = (BoxView) box.getParent().getFirstTwin().getFirstChild();
            while (cur0 != null && !cur0.isTableHeaderGroup()) {
                cur0 = (BoxView) cur0.getNextSibling();
            }
            if (cur0 == box) {
                return "THead";
            } else {
                return "";
            }
        }
        if (box.isTableFooterGroup()) {
            // Searches backwards from the last twin's last child, so only the final footer group
            // becomes TFoot and the others become artifacts.
            BoxView cur0 = (BoxView) box.getParent().getLastTwin().getLastChild();
            while (cur0 != null && !cur0.isTableFooterGroup()) {
                cur0 = (BoxView) cur0.getPreviousSibling();
            }
            if (cur0 == box) {
                return "TFoot";
            } else {
                return "";
            }
        }
        if (box.isTableRowGroupBoxView()) {
            return "TBody";
        }
        // A box with a marker is a list item, and a box whose first child has a marker is a list,
        // so a list is recognized from its first item only.
        if (box.getListItemMarker() != null) {
            return "LI";
        }
        if (box.getChildCount() > 0 && ((BoxView) box.getFirstChild()).getListItemMarker() != null) {
            return "L";
        }
        // Any non-empty -ro-link value marks the box as a Link.
        if (box.getCSSValue("-ro-link") != null && !Strings.isEmpty(box.getCSSValue("-ro-link").getCssText())) {
            return "Link";
        }
        // Element names are compared without regard to case; progress and figure both map to
        // Figure, and dl, dt and dd map to L, Lbl and LBody.
        if (this.semanticTags && box.getNode() != null && box.getNode().getNodeType() == Node.ELEMENT_NODE) {
            String elementName = box.getNode().getNodeName();
            if (elementName.equalsIgnoreCase("p")) {
                return "P";
            }
            if (elementName.equalsIgnoreCase("h1")) {
                return "H1";
            }
            if (elementName.equalsIgnoreCase("h2")) {
                return "H2";
            }
            if (elementName.equalsIgnoreCase("h3")) {
                return "H3";
            }
            if (elementName.equalsIgnoreCase("h4")) {
                return "H4";
            }
            if (elementName.equalsIgnoreCase("h5")) {
                return "H5";
            }
            if (elementName.equalsIgnoreCase("h6")) {
                return "H6";
            }
            if (elementName.equalsIgnoreCase("dl")) {
                return "L";
            }
            if (elementName.equalsIgnoreCase("dt")) {
                return "Lbl";
            }
            if (elementName.equalsIgnoreCase("dd")) {
                return "LBody";
            }
            if (elementName.equalsIgnoreCase("blockquote")) {
                return "BlockQuote";
            }
            if (elementName.equalsIgnoreCase("cite")) {
                return "BibEntry";
            }
            if (elementName.equalsIgnoreCase("q")) {
                return "Quote";
            }
            if (elementName.equalsIgnoreCase("code")) {
                return "Code";
            }
            if (elementName.equalsIgnoreCase("article")) {
                return "Art";
            }
            if (elementName.equalsIgnoreCase("section")) {
                return "Sect";
            }
            if (elementName.equalsIgnoreCase("ruby")) {
                return "Ruby";
            }
            if (elementName.equalsIgnoreCase("rp")) {
                return "RP";
            }
            if (elementName.equalsIgnoreCase("rt")) {
                return "RT";
            }
            if (elementName.equalsIgnoreCase("progress")) {
                return "Figure";
            }
            if (elementName.equalsIgnoreCase("figure")) {
                return "Figure";
            }
            if (elementName.equalsIgnoreCase("figcaption")) {
                return "Caption";
            }
        }
        // As a fallback a named block is Div, an anonymous block with siblings is NonStruct, and
        // an anonymous only child is untagged so its content goes to the parent.
        if (box.isBlock()) {
            if (!box.isAnonymous()) {
                return "Div";
            }
            if (box.getNextSibling() != null || box.getPreviousSibling() != null) {
                return "NonStruct";
            }
            return null;
        }
        // Inline element boxes with content become Span; empty or non-element inline boxes are
        // untagged.
        if (box instanceof BoxModel) {
            if (box.getNode() != null && box.getNode().getNodeType() == Node.ELEMENT_NODE && !box.isContentEmpty()) {
                return "Span";
            }
            return null;
        }
        // Any box no rule matched is logged as a warning and left untagged.
        box.getViewRoot().getLog().warning(box.getFormatter() + " could not be matched to a structure element type");
        return null;
    }

    /**
     * Carries only a role and no element, which paintBackground treats as an artifact.
     */
    private TagResult newTag(String tag) {
        return new TagResult(null, tag);
    }

    /**
     * Starts with the box's own first twin only if its tag is already cached, so a call made while
     * that tag is still being created does not recurse into it; otherwise it walks up the parents,
     * resolving and caching each, until one has an element.
     */
    private PdfStructureElement findStructureElement(BoxView box, AffineTransform upTransform) {
        PdfStructureElement returnValue = null;
        BoxView currentBox = (BoxView) box.getFirstTwin();
        if (this.tagsByBox.containsKey(currentBox)) {
            returnValue = this.getTagCached(currentBox, upTransform).getElement();
        }
        while (returnValue == null) {
            currentBox = (BoxView) currentBox.getParent();
            returnValue = this.getTagCached(currentBox, upTransform).getElement();
        }
        return returnValue;
    }

    /**
     * Resolves against the first twin so all fragments share one result; the tag, and thus its
     * structure element, is created on first request and reused afterwards.
     */
    private TagResult getTagCached(BoxView box, AffineTransform upTransform) {
        BoxView currentBox = (BoxView) box.getFirstTwin();
        if (!this.tagsByBox.containsKey(currentBox)) {
            TagResult tagResult = this.findTag(currentBox, upTransform);
            this.tagsByBox.put(currentBox, tagResult);
            return tagResult;
        }
        return this.tagsByBox.get(currentBox);
    }

    /**
     * The parent is normally the element of the nearest tagged ancestor; in semantic mode dt and
     * dd children of a dl are placed in a synthesized LI instead.
     */
    private TagResult createTag(BoxView box, String tag, AffineTransform upTransform) {
        if (tag == null) {
            return new TagResult(null, null);
        }
        PdfStructureElement parent = null;
        parent = this.findStructureElement(box, upTransform);
        if (this.semanticTags) {
            Node boxNode = box.getNode();
            if (boxNode != null && (boxNode.getNodeName().equalsIgnoreCase("dt") || boxNode.getNodeName().equalsIgnoreCase("dd"))) {
                Node listNode = boxNode.getParentNode();
                if (listNode != null && listNode.getNodeName().equalsIgnoreCase("dl")) {
                    // A new LI starts when a different dl is entered, or when a term and a
                    // description are both pending and this entry's kind differs from the previous
                    // one, as in dt, dd, dt.
                    if (this.currentDefinitionList != listNode || (this.termPending && this.descriptionPending && this.isDescription != boxNode.getNodeName().equalsIgnoreCase("dd"))) {
                        this.currentDefinitionList = listNode;
                        // The LI is made a child of the nearest tagged ancestor, normally the
                        // element for the dl.
                        this.currentListItem = new PdfStructureElement(this.findStructureElement(box, upTransform), StructureTagger.listItemName);
                        this.setStructElemType(this.currentListItem);
                        this.termPending = false;
                        this.descriptionPending = false;
                    }
                    this.isDescription = boxNode.getNodeName().equalsIgnoreCase("dd");
                    if (this.isDescription) {
                        this.descriptionPending = true;
                    } else {
                        this.termPending = true;
                    }
                    parent = this.currentListItem;
                }
            }
        }
        // Each attribute helper below adds nothing when it does not apply to the box.
        PdfStructureElement element = new PdfStructureElement(parent, new PdfName(tag));
        this.setStructElemType(element);
        this.setInheritedLanguage(element, box);
        this.setElementId(element, box);
        this.setAlternateText(element, box);
        this.addLayoutAttributes(element, box, upTransform);
        this.addListAttributes(element, box);
        this.addPrintFieldAttributes(element, box);
        this.addTableAttributes(element, box);
        this.setExpansion(element, box);
        return new TagResult(element, null);
    }

    /**
     * In semantic mode the title of an abbr or acronym element becomes the E expansion entry; an
     * empty or missing title adds nothing.
     */
    private void setExpansion(PdfStructureElement element, BoxView box) {
        String expansionText = null;
        if (this.semanticTags) {
            Node boxNode = box.getNode();
            if (boxNode != null && boxNode.getNodeType() == Node.ELEMENT_NODE) {
                String tagName = boxNode.getNodeName();
                if (tagName != null && (tagName.equalsIgnoreCase("abbr") || tagName.equalsIgnoreCase("acronym"))) {
                    expansionText = ((Element) boxNode).getAttribute("title");
                }
            }
        }
        if (!Strings.isEmpty(expansionText)) {
            element.put(PdfName.E, new PdfString(expansionText));
        }
    }

    /**
     * Each attribute group goes into its own dictionary with owner O, appended to A only when the
     * group produced entries, so a dictionary holding only its owner is never added.
     */
    private void addLayoutAttributes(PdfStructureElement element, BoxView box, AffineTransform upTransform) {
        PdfDictionary attributes = new PdfDictionary();
        this.setBoundingBox(attributes, box, false, upTransform);
        this.setColumnAttributes(attributes, box);
        this.setPlacement(attributes, box);
        if (attributes.size() > 0) {
            attributes.put(PdfName.O, StructureTagger.layoutName);
            StructureElements.addToArray(element, PdfName.A, attributes);
        }
    }

    /**
     * List attributes appear only on boxes that setListNumbering recognizes as lists.
     */
    private void addListAttributes(PdfStructureElement element, BoxView box) {
        PdfDictionary attributes = new PdfDictionary();
        this.setListNumbering(attributes, box);
        if (attributes.size() > 0) {
            attributes.put(PdfName.O, StructureTagger.listName);
            StructureElements.addToArray(element, PdfName.A, attributes);
        }
    }

    /**
     * PrintField attributes appear only for form controls that setFormFieldAttributes does not
     * skip.
     */
    private void addPrintFieldAttributes(PdfStructureElement element, BoxView box) {
        PdfDictionary attributes = new PdfDictionary();
        this.setFormFieldAttributes(attributes, box);
        if (attributes.size() > 0) {
            attributes.put(PdfName.O, StructureTagger.printFieldName);
            StructureElements.addToArray(element, PdfName.A, attributes);
        }
    }

    /**
     * Table attributes appear only for table cells in semantic mode.
     */
    private void addTableAttributes(PdfStructureElement element, BoxView box) {
        PdfDictionary attributes = new PdfDictionary();
        this.setTableCellAttributes(attributes, box);
        if (attributes.size() > 0) {
            attributes.put(PdfName.O, StructureTagger.tableName);
            StructureElements.addToArray(element, PdfName.A, attributes);
        }
    }

    private void setLanguage(PdfDictionary structureTree, String lang) {
        if (lang != null) {
            structureTree.put(PdfName.LANG, new PdfString(lang));
        }
    }

    /**
     * Writes Lang only when the element's language differs from the nearest language found
     * upwards. With a document language of en, an element in en gets no Lang, while one in de gets
     * Lang de.
     */
    private void setInheritedLanguage(PdfDictionary element, BoxView box) {
        BoxView currentBox = (BoxView) box.getFirstTwin();
        AbstractStyleResolver styleDocument = (AbstractStyleResolver) currentBox.getViewRoot().getCSSStyledDocument();
        String lang = styleDocument.getLanguageOfElement(currentBox.getElementNode());
        if (lang != null) {
            String parentLang = null;
            do {
                currentBox = (BoxView) currentBox.getParent();
                parentLang = this.getLanguage(currentBox);
            } while (parentLang == null && currentBox != null);
            if (!lang.equals(parentLang)) {
                this.setLanguage(element, lang);
            }
        }
    }

    /**
     * Reads only tags already cached and never triggers tagging; untagged boxes or elements
     * without Lang return null so the caller keeps walking up.
     */
    private String getLanguage(BoxView startBox) {
        if (startBox == null || startBox.isPageBox() || startBox.isViewRoot()) {
            return this.documentLanguage;
        }
        TagResult startTag = this.tagsByBox.get(startBox);
        if (startTag != null) {
            PdfStructureElement startElement = startTag.getElement();
            if (startElement != null) {
                PdfObject langObject = startElement.get(PdfName.LANG);
                if (langObject != null) {
                    return langObject.toString();
                }
            }
        }
        return null;
    }

    /**
     * In semantic mode a non-empty id attribute becomes the element's ID.
     */
    private void setElementId(PdfStructureElement element, BoxView box) {
        if (this.semanticTags) {
            Node boxNode = box.getNode();
            if (boxNode != null && boxNode.getNodeType() == Node.ELEMENT_NODE) {
                String elementId = ((Element) boxNode).getAttribute("id");
                if (!Strings.isEmpty(elementId)) {
                    StructureElements.setId(element, elementId);
                }
            }
        }
    }

    /**
     * Precedence: the -ro-alt-text CSS text, then in semantic mode the alt attribute, then for
     * replaced elements a name derived from the implementation class, which also logs a warning.
     */
    private void setAlternateText(PdfDictionary element, BoxView box) {
        String altText = null;
        CSSValue altTextProperty = box.getCSSValue("-ro-alt-text");
        if (altTextProperty != null) {
            altText = altTextProperty.getCssText();
        }
        if (this.semanticTags && Strings.isEmpty(altText) && box.getNode() != null && box.getNode().getNodeType() == Node.ELEMENT_NODE) {
            altText = ((Element) box.getNode()).getAttribute("alt");
        }
        if (Strings.isEmpty(altText) && box.isReplacedElement()) {
            String replacedElementName = box.getReplacedElement().getClass().getSimpleName();
            // A class name ending in ReplacedElement has that suffix stripped to give the text;
            // any other class name yields Image.
            if (replacedElementName.endsWith("ReplacedElement")) {
                altText = replacedElementName.substring(0, replacedElementName.length() - "ReplacedElement".length());
            } else {
                altText = "Image";
            }
            box.getViewRoot().getLog().warning("No alternative text for " + altText);
        }
        if (!Strings.isEmpty(altText)) {
            element.put(PdfName.ALT, new PdfString(altText));
        }
    }

    /**
     * Structure elements of boxes split into twins get no BBox, since one rectangle cannot
     * describe all fragments; artifacts always get one.
     */
    private void setBoundingBox(PdfDictionary element, BoxView box, boolean isArtifact, AffineTransform upTransform) {
        if (!isArtifact && box.hasTwins()) {
            return;
        }
        Rectangle rect = box.getBorderRectangle();
        if (rect != null) {
            // Device pixels to PDF points, with the y axis flipped against the page height
            double resolution = box.getViewRoot().getOutputDeviceResolution();
            // Converts pixels to points and flips y against the page height. At 96 pixels per inch
            // on a 1056 pixel page, a rectangle with y from 100 to 196 gives a bottom of (1056 -
            // 196) * 0.75 = 645 and a top of (1056 - 100) * 0.75 = 717.
            element.put(PdfName.BBOX, new PdfArray(new float[]{
                (float) (rect.getMinX() * 72.0 / resolution),
                (float) ((this.pageHeight - rect.getMaxY()) * 72.0 / resolution),
                (float) (rect.getMaxX() * 72.0 / resolution),
                (float) ((this.pageHeight - rect.getMinY()) * 72.0 / resolution)}));
        }
    }

    /**
     * Column count, width and gap come from the multi-column formatter, with width and gap
     * converted to points; ColumnWidths is written as a single number.
     */
    private void setColumnAttributes(PdfDictionary element, BoxView box) {
        if (box.isMultiColumnElement()) {
            MultiColumnFormatter formatter = (MultiColumnFormatter) box.getFormatter();
            element.put(StructureTagger.columnCountName, new PdfNumber(formatter.getColumnCount()));
            element.put(StructureTagger.columnWidthsName, new PdfNumber(formatter.getColumnWidth() * 72f / box.getViewRoot().getOutputDeviceResolution()));
            element.put(StructureTagger.columnGapName, new PdfNumber(formatter.getColumnGap() * 72f / box.getViewRoot().getOutputDeviceResolution()));
        }
    }

    private void setPlacement(PdfDictionary element, BoxView box) {
        // For float type 1, a float on the side where the parent's text starts, left in
        // left-to-right or right in right-to-left, is Start, and any other float is End.
        if (box.getFloatType(false) == 1) {
            element.put(StructureTagger.placementName, ((FloatBox) box).isFloatLeft(false) == (((BoxView) box.getParent()).isLeftToRightDirection()) ? StructureTagger.startName : StructureTagger.endName);
        } else if (box.isInline()) {
            element.put(StructureTagger.placementName, StructureTagger.inlineName);
        } else if (box.isBlock()) {
            element.put(StructureTagger.placementName, StructureTagger.blockName);
        }
    }

    /**
     * Only semantic mode adds cell attributes, including the spans, which are written only when
     * greater than 1.
     */
    private void setTableCellAttributes(PdfDictionary element, BoxView box) {
        if (this.semanticTags && box.isTableCell()) {
            Node boxNode = box.getNode();
            if (boxNode != null && boxNode.getNodeType() == Node.ELEMENT_NODE) {
                String headersAttribute = ((Element) boxNode).getAttribute("headers");
                if (!Strings.isEmpty(headersAttribute)) {
                    // The headers attribute is split on single spaces, so h1 h2 gives a Headers
                    // array of two strings.
                    String[] headerArray = headersAttribute.split(" ");
                    ArrayList<PdfString> pdfHeaders = new ArrayList<PdfString>();
                    for (int h = 0; h < headerArray.length; h++) {
                        pdfHeaders.add(new PdfString(headerArray[h]));
                    }
                    element.put(StructureTagger.headersName, new PdfArray(pdfHeaders));
                }
                String scopeAttribute = ((Element) boxNode).getAttribute("scope");
                // scope row maps to Row, col or column maps to Column, and any other value adds no
                // Scope.
                if (scopeAttribute.equalsIgnoreCase("row")) {
                    element.put(StructureTagger.scopeName, StructureTagger.rowName);
                } else if (scopeAttribute.equalsIgnoreCase("col") || scopeAttribute.equalsIgnoreCase("column")) {
                    element.put(StructureTagger.scopeName, StructureTagger.columnName);
                }
            }
            int colSpan = ((TableCellBox) box).getColumnSpan();
            if (colSpan > 1) {
                element.put(StructureTagger.colSpanName, new PdfNumber(colSpan));
            }
            int rowSpan = ((TableCellBox) box).getRowSpan();
            if (rowSpan > 1) {
                element.put(StructureTagger.rowSpanName, new PdfNumber(rowSpan));
            }
        }
    }

    /**
     * Uses the same list test as tagNameFor, so only boxes tagged L from their first item get
     * ListNumbering; the list-style-type codes are mapped in groups, and any unlisted code becomes
     * Decimal.
     */
    private void setListNumbering(PdfDictionary listAttributes, BoxView box) {
        if (box.getChildCount() > 0 && ((BoxView) box.getFirstChild()).getListItemMarker() != null) {
            String listNumbering = "None";
            switch (box.getCSSNumericalStringValue("list-style-type")) {
                case 247:
                case 251:
                case 253: {
                    listNumbering = "Disc";
                    break;
                }
                case 248: {
                    listNumbering = "Circle";
                    break;
                }
                case 249:
                case 250:
                case 252: {
                    listNumbering = "Square";
                    break;
                }
                case 254: {
                    listNumbering = "LowerRoman";
                    break;
                }
                case 255: {
                    listNumbering = "UpperRoman";
                    break;
                }
                case 256:
                case 286:
                case 288: {
                    listNumbering = "LowerAlpha";
                    break;
                }
                case 257:
                case 287:
                case 289: {
                    listNumbering = "UpperAlpha";
                    break;
                }
                default: {
                    listNumbering = "Decimal";
                    break;
                }
            }
            listAttributes.put(StructureTagger.listNumberingName, new PdfName(listNumbering));
        }
    }

    /**
     * Skipped for non-form boxes, for controls whose -ro-pdf-format is pdf or pdf-nonunique, and
     * for hidden elements.
     */
    private void setFormFieldAttributes(PdfDictionary formAttributes, BoxView box) {
        if (!(box.getReplacedElement() instanceof FormElementFormatter)) {
            return;
        }
        String formatProperty = box.getComputedStyle().getPropertyValueSimple("-ro-pdf-format");
        if (formatProperty != null && (formatProperty.equalsIgnoreCase("pdf") || formatProperty.equalsIgnoreCase("pdf-nonunique"))) {
            return;
        }
        BaseFormControl element = ((FormElementFormatter) box.getReplacedElement()).getFormElement();
        PdfName roleStructureName = StructureTagger.textName;
        boolean hasState = false;
        boolean stateOn = false;
        // Role defaults to tv; check boxes and radio buttons also record their checked state,
        // while buttons become pb without a state. With no form element no Role is written, but a
        // label can still be added.
        if (element != null) {
            if (element instanceof HiddenElement) {
                return;
            }
            if (element instanceof CheckBoxFormatter) {
                roleStructureName = StructureTagger.checkboxName;
                stateOn = ((CheckBoxFormatter) element).isChecked();
                hasState = true;
            } else if (element instanceof RadioButtonElement) {
                roleStructureName = StructureTagger.radioButtonName;
                stateOn = ((RadioButtonElement) element).isChecked();
                hasState = true;
            } else if (element instanceof ElementButtonBase || element instanceof ButtonElement) {
                roleStructureName = StructureTagger.pushButtonName;
                stateOn = false;
                hasState = false;
            }
            formAttributes.put(StructureTagger.roleName, roleStructureName);
        }
        if (hasState) {
            formAttributes.put(StructureTagger.checkedName, stateOn ? StructureTagger.onName : StructureTagger.offName);
        }
        // The label text found for the control's node becomes the desc entry.
        String labelText = FormFieldRenderer.getLabelText(box.getNodeOrAnonymousNode());
        if (!Strings.isEmpty(labelText)) {
            formAttributes.put(StructureTagger.descName, new PdfString(labelText));
        }
    }

    private void setStructElemType(PdfDictionary elementDictionary) {
        elementDictionary.put(PdfName.TYPE, StructureTagger.structElemName);
    }

    /**
     * Any non-conformance exception is wrapped, so the view root always receives the conformance
     * exception type.
     */
    private void setTerminatingError(Throwable pdfaError) {
        if (pdfaError instanceof PDFreactorPDFConformanceException) {
            this.viewRoot.setTerminatingException((PDFreactorPDFConformanceException) pdfaError);
        } else {
            this.viewRoot.setTerminatingException(new PDFreactorPDFConformanceException(pdfaError));
        }
    }

    private void reportConformanceError(String message) {
        this.setTerminatingError(new PDFreactorPDFConformanceException(message));
    }

    @Override
    public BoxPainter2.BookmarkMode getBookmarkMode() {
        // This painter contributes no bookmarks.
        return BoxPainter2.BookmarkMode.NONE;
    }

    /**
     * Holds either an element (tagged box), a role (artifact) or neither (untagged box).
     */
    private class TagResult {
        private PdfStructureElement element = null;
        private String role = null;

        public TagResult(PdfStructureElement element, String role) {
            super();
            this.element = element;
            this.role = role;
        }

        public PdfStructureElement getElement() {
            return this.element;
        }

        public String getRole() {
            return this.role;
        }
    }

    /**
     * Creates a new element for the box's first twin with the role as its structure type. It is
     * stored when replace is set or the box has no cached tag yet, and with mark set a sequence is
     * opened on the new element even when it was not stored.
     */
    @Override
    public void drawStyledText(String role, BoxView box, boolean replace, boolean mark, Graphics2D content) {
        if (!(content instanceof PdfGraphics2D)) {
            return;
        }
        BoxView currentBox = (BoxView) box.getFirstTwin();
        TagResult result = this.createTag(currentBox, role, content.getTransform());
        if (replace || !this.tagsByBox.containsKey(currentBox)) {
            this.tagsByBox.put(currentBox, result);
        }
        if (mark) {
            ((PdfGraphics2D) content).getContent().beginMarkedContentSequence(result.getElement());
        }
    }

    /**
     * Opens a content sequence for the nearest tagged element; drawFrame must close it.
     */
    @Override
    public void drawBlock(BoxView box, Graphics2D content) {
        if (!(content instanceof PdfGraphics2D)) {
            return;
        }
        ((PdfGraphics2D) content).getContent().beginMarkedContentSequence(this.findStructureElement(box, content.getTransform()));
    }

    /**
     * Opens an artifact sequence whose properties dictionary takes the role as its type; under
     * level 1 the Background role is written as Layout.
     */
    @Override
    public void drawPlainText(String role, BoxView box, Graphics2D content) {
        if (!(content instanceof PdfGraphics2D)) {
            return;
        }
        try {
            if (this.pdfaLevel == 1 && role.equals("Background")) {
                role = "Layout";
            }
            PdfDictionary properties = new PdfDictionary(new PdfName(role));
            if (box != null) {
                if (box instanceof MarginTypeBox) {
                    String typeName = ((MarginTypeBox) box).getMarginTypeName();
                    if (!Strings.isEmpty(typeName)) {
                        // The first hyphen-separated part is always attached, and the second only
                        // when the third is corner, so top-left-corner gives [top left] and
                        // top-center gives [top].
                        String[] parts = typeName.split("-");
                        PdfArray attached = new PdfArray();
                        attached.add(new PdfName(parts[0]));
                        if (parts.length > 2 && parts[2].equalsIgnoreCase("corner")) {
                            attached.add(new PdfName(parts[1]));
                        }
                        properties.put(StructureTagger.attachedName, attached);
                    }
                }
                // Artifacts always carry a BBox, even for boxes split into twins.
                this.setBoundingBox(properties, box, true, content.getTransform());
            }
            ((PdfGraphics2D) content).getContent().beginMarkedContentSequence(StructureTagger.artifactName, properties, true);
        } catch (PdfXConformanceException pdfaError) {
            this.setTerminatingError(pdfaError);
        }
    }

    /**
     * Ends the innermost open sequence, pairing with drawBlock, drawPlainText or a marked
     * drawStyledText.
     */
    @Override
    public void drawFrame(Graphics2D content) {
        if (!(content instanceof PdfGraphics2D)) {
            return;
        }
        ((PdfGraphics2D) content).getContent().endMarkedContentSequence();
    }

    /**
     * Only queues the annotation; paintForeground links it once the box's element is known.
     */
    @Override
    public void onAnnotationAdded(BoxView annotatedBox, PdfAnnotation annotation) {
        LinkedList<PdfAnnotation> annotations = this.annotationsByBox.get(annotatedBox);
        if (annotations == null) {
            annotations = new LinkedList<PdfAnnotation>();
            this.annotationsByBox.put(annotatedBox, annotations);
        }
        annotations.add(annotation);
    }


    /**
     * Names accepted under level 1; the lookup is case-sensitive, so a custom tag name must match
     * this spelling exactly.
     */
    private static HashSet<String> pdfaTagNames = new HashSet<String>(Arrays.asList(new String[]{
        "Part", "Art", "Sect", "Div", "BlockQuote", "Caption", "TOC", "TOCI", "Index", "NonStruct", "Private",
        "H", "H1", "H2", "H3", "H4", "H5", "H6",                     // Heading tags
        "P", "L", "LI", "Lbl", "LBody", "Table", "TR", "TH", "TD",   // Basic stuff
        "Span", "Quote", "Note", "Reference", "BibEntry", "Code", "Link", "Figure", "Formula", "Form"
    }));
}
