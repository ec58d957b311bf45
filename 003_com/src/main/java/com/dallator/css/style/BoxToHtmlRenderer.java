/*
 * Converts a laid-out box tree into an HTML DOM, giving each block box a styled element and
 * handing inline content to an InlineBoxBuilder. Entry starts at renderRoot or renderDocument.
 * createBoxElement then recurses through renderBoxContent, renderFormattingContext and
 * renderChildren, appending each returned element to its parent. The shared BoxStyleBuilder
 * produces the inline style text. The renderer also keeps a stack of stacking-context level lists
 * to derive each element's z-index. A pending list-item marker is carried from a list box to the
 * next inline text it renders. Many protected hooks are empty here, so subclasses decide which
 * extra classes, ids and bounds are written.
 */
package com.dallator.css.style;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.resources.CssResourceUtil;
import com.dallator.viewer.constants.ClassNames;
import com.dallator.util.Escaper;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.layout.ColumnRuleStyle;
import com.dallator.xml.core.view.css.regions.RegionFormatter;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableColumn;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.table2.TrackList;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Abstract base for box-to-HTML rendering; the style builder in layout must be assigned before any
 * render method runs, because every render path calls into it.
 */
public abstract class BoxToHtmlRenderer {

    /**
     * Builds CSS text for boxes, pages, margins and offsets; reset before each root render and
     * notified once for each element style that is written.
     */
    protected BoxStyleBuilder layout;

    /**
     * Wraps the Logger given to the constructor; render failures caught below are reported here
     * instead of aborting the render.
     */
    final public Log           log              = new Log();
    /**
     * Supplies the full-screen flag and effective title that decide how image sources are
     * resolved.
     */
    private ViewerPreferences  uriResolver      = new ViewerPreferences();
    /**
     * Marker taken from a list box and held until the next inline text rendering consumes it; null
     * means no marker is pending.
     */
    private ListItemMarker     listItemMarker   = null;
    /**
     * Stack of [negative levels, positive levels] pairs, one pair per enclosing stacking context,
     * with the innermost at the head; each list is sorted ascending and holds no duplicates.
     */
    private final LinkedList<ArrayList<Integer>[]> stackingLevels   = new LinkedList<ArrayList<Integer>[]>();

    protected static final String SOURCE_PREFIX    = "source_";

    /**
     * Per-call rendering options passed down the box recursion; createBoxElement always starts
     * with lastInLine false.
     */
    protected static class RenderFlags {

        /**
         * leadingEdge and trailingEdge are forwarded to child rendering and to the inline builder
         * for each line.
         */
        public boolean leadingEdge = false;
        public boolean trailingEdge = false;
        /**
         * Read only by addTrailingClasses, which adds the last-in-line class when it is set.
         */
        public boolean lastInLine = false;
        /**
         * When true, children are inserted before the container's existing element children
         * instead of after them.
         */
        public boolean prepend = false;

        public RenderFlags() {
        }

        public RenderFlags (boolean leadingEdge, boolean trailingEdge) {
            this.leadingEdge = leadingEdge;
            this.trailingEdge = trailingEdge;
        }

        public RenderFlags (boolean leadingEdge, boolean trailingEdge, boolean lastInLine, boolean prepend) {
            this(leadingEdge, trailingEdge);
            this.lastInLine = lastInLine;
            this.prepend = prepend;
        }
    }

    /**
     * Hook for placing an element at a rectangle; does nothing in this class.
     */
    protected void applyBounds(HTMLElementImpl div, Rectangle bounds) {}

    /**
     * Seeds the stacking stack with an empty pair so createBoxElement can read the head even when
     * it is outside every stacking context.
     */
    public BoxToHtmlRenderer(Logger logger) {
        this.log.setLogger(logger);
        stackingLevels.addFirst(new ArrayList[]{new ArrayList<Integer>(), new ArrayList<Integer>()});
    }

    public BoxStyleBuilder getLayout() {
        return layout;
    }

    /**
     * Delegates to buildDocumentRoot; the clip argument plays no part in the result.
     */
    public HTMLElementImpl renderRoot(BlockBox layoutBox, int clip) {
        return buildDocumentRoot(layoutBox);
    }

    /**
     * Builds a fresh html/body document and renders the box as the only child of body, returning
     * that element, or null when layoutBox is null and body stays empty.
     */
    private HTMLElementImpl buildDocumentRoot(BlockBox layoutBox) {
        Document document = new HTMLDocumentImpl();
        Node element = document.appendChild(document.createElement("html"));
        HTMLElementImpl body = (HTMLElementImpl)element.appendChild(document.createElement("body"));
        // Clears the style builder's state so that nothing from an earlier render carries into
        // this document.
        layout.reset();
        if(layoutBox != null) {
            HTMLElementImpl root = createBoxElement(layoutBox, 0, 0, false, false, body, false);
            body.appendChild(root);
        }
        // Returns null when createBoxElement produced no element, for example for an inline-block
        // root.
        return (HTMLElementImpl) body.getFirstElementChild();
    }

    /**
     * Creates only the root element in a new document, with root style flagged true;
     * buildBoxElement uses body just for its owner document and does not append the result, nor
     * does it render children.
     */
    public HTMLElementImpl renderDocument(BlockBox rootBox) {
        Document document = new HTMLDocumentImpl();
        Node html = document.appendChild(document.createElement("html"));
        HTMLElementImpl body = (HTMLElementImpl)html.appendChild(document.createElement("body"));

        CssStyleBuilder style = layout.buildBoxStyleWithFlag(rootBox, 0, 0, true);

        return buildBoxElement(rootBox, tagNameFor(rootBox), style, new RenderFlags(), 0,  null, body);
    }

    /**
     * Unpacks the flags into renderChildren; lastInLine is not passed on.
     */
    private void renderChildrenWithFlags(BlockBox box, int xOffset, int yOffset, RenderFlags flags, HTMLElementImpl div) {
        this.renderChildren(box, xOffset, yOffset, flags.leadingEdge, flags.trailingEdge, div, flags.prepend);
    }

    /**
     * Renders each child box in sibling order and attaches the elements created. Inline children
     * add their content to div directly and return null, so nothing more is attached for them.
     */
    private void renderChildren(BlockBox box, int xOffset, int yOffset, boolean isLeadingEdge, boolean isTrailingEdge, HTMLElementImpl div, boolean prepend) {
        BlockBox currentChild = box.getFirstChild();
        Element elemToInsertBefore = null;
        // Counted once before the loop, so children added during this call do not change where
        // later children go.
        int preexistingChildren = prepend ? div.getChildElementCount() : 0;

        while(currentChild != null) {
            HTMLElementImpl childDiv = this.createBoxElement(currentChild, xOffset, yOffset, isLeadingEdge, isTrailingEdge, div, prepend);
            if(childDiv != null) {
                // Every prepended child goes before the element that was first when the loop
                // started, which keeps child order. With existing [X] and children A, B the result
                // is [A, B, X]; with no earlier children, children are appended.
                if(prepend && preexistingChildren > 0) {
                    if(elemToInsertBefore == null) {
                        elemToInsertBefore = div.getFirstElementChild();
                    }
                    div.insertBefore(childDiv, elemToInsertBefore);
                } else {
                    div.appendChild(childDiv);
                }
            }
            currentChild = currentChild.getNextSibling();
        }
    }

    HTMLElementImpl appendTaggedElement(Node parentDiv, String htmltag, String taggedId) {
        return appendElementWithAttributes(parentDiv, htmltag, taggedId, null, null);
    }

    public HTMLElementImpl appendDivWithId(Node parentDiv, String taggedId) {
        return appendElementWithAttributes(parentDiv, "div", taggedId, null, null);
    }

    public HTMLElementImpl appendDivWithIdClassStyle(Node parentDiv, String taggedId, String className, String style) {
        return appendElementWithAttributes(parentDiv, "div", taggedId, className, style);
    }

    public HTMLElementImpl appendElementWithAttributes(Node parentDiv, String htmltag, String taggedId, String className, String style) {
        Document document = parentDiv.getOwnerDocument();
        HTMLElementImpl div = (HTMLElementImpl)document.createElement(htmltag);
        if(!StringUtils.isEmpty(taggedId)) {
            div.setId(taggedId);
        }
        if(className != null) {
            div.setClassName(className);
        }
        if(style != null) {
            div.setAttribute("style", style);
        }
        parentDiv.appendChild(div);

        return div;
    }

    /**
     * Renders one box. Block boxes get a new element that the caller must attach; inline boxes
     * write into parent and return null; inline-block boxes produce nothing and return null.
     */
    private HTMLElementImpl createBoxElement(BlockBox box, int xOffset, int yOffset, boolean isLeadingEdge, boolean isTrailingEdge, HTMLElementImpl parent, boolean prepend) {
        HTMLElementImpl childDiv = null;

        // The head pair belongs to the nearest enclosing stacking context; it is read before this
        // box pushes its own pair.
        ArrayList<Integer> stackingLevelsBelow = this.stackingLevels.getFirst()[0];
        ArrayList<Integer> stackingLevelsAbove = this.stackingLevels.getFirst()[1];
        int stackingZIndexes = 0;
        // With n negative levels below, 1..n are kept for them, so the base moves up by n+1. With
        // none, the base stays 0.
        if(!stackingLevelsBelow.isEmpty()) {
            stackingZIndexes = stackingLevelsBelow.size() + 1;
        }

        // Example with below [-5,-2] and above [1,4]: the base is 3; z=-5 gives 3+0-2=1; z=-2
        // gives 2; z=0 gives 5; z=4 gives 3+3+1=7.
        if(box.getEstablishesStackingContext()) {
            int z = box.getStackLevel();
            if(z < 0) {
                stackingZIndexes += stackingLevelsBelow.indexOf(z) - stackingLevelsBelow.size();
            } else if(z > 0) {
                // Positive levels sit above the slot for level 0, in ascending order.
                stackingZIndexes += 3 + stackingLevelsAbove.indexOf(z);
            } else {
                stackingZIndexes += 2;
            }
        } else {
            // A box that forms no context still sits above in-flow content: a positioned box takes
            // the level-0 slot (+2) and a float takes +1, so with below [-5,-2] they get 5 and 4.
            if(box.isPositioned()) {
                stackingZIndexes += 2;
            } else if(box.isFloatedBox()) {
                stackingZIndexes += 1;
            }
        }

        // Descendant levels are pushed only for this box's subtree and popped once it is rendered,
        // so sibling contexts never see each other's levels.
        if(box.getEstablishesStackingContext()) {
            TreeSet<Integer> bottomStackLevels = new TreeSet<Integer>();
            TreeSet<Integer> topStackLevels = new TreeSet<Integer>();
            this.collectStackingLevels(box, bottomStackLevels, topStackLevels);
            this.stackingLevels.addFirst(new ArrayList[]{new ArrayList<Integer>(bottomStackLevels), new ArrayList<Integer>(topStackLevels)});
        }

        // Style is built before the element exists; its width and height are reused below for the
        // empty-block placeholder.
        CssStyleBuilder style = layout.buildBoxStyleWithFlag(box, xOffset, yOffset, false);
        RenderFlags flags = new RenderFlags(isLeadingEdge, isTrailingEdge, false, prepend);

        // Only the first fragment of a box (no previous twin) can set a marker, and an unconsumed
        // marker is never overwritten.
        if(this.shouldWriteListMarker(box)) {
            this.listItemMarker = box.getListItemMarker();
        }

        // Inline-block boxes fall through with no element and no content.
        if(!box.isInlineBlock()) {
            // Inline content is written into the parent element, and the parent takes the id "i_"
            // plus this box's id, replacing any id it had.
            if(box.isInline()) {
                this.renderBoxContent(box, style, xOffset, yOffset, flags, parent);
                this.applySourceId(parent, box);
            } else {
                // No id generator is needed here, because block boxes get their id through
                // appendElementStyle rather than appendLink.
                BoxIdGenerator idInfo = null;
                childDiv = buildBoxElement(box, tagNameFor(box), style, flags, stackingZIndexes, idInfo, parent);
                applyElementAttributes(childDiv, box);
                this.renderBoxContent(box, style, xOffset, yOffset, flags, childDiv);
            }
        }

        // Pops exactly the pair pushed above; both checks must see the same flag or the stack goes
        // out of step.
        if(box.getEstablishesStackingContext()) {
            this.stackingLevels.removeFirst();
        }

        return childDiv;
    }

    protected void decorateBox(BlockBox box, HTMLElementImpl div, boolean startOfLine) {}

    /**
     * Creates and styles the element for a box but does not attach it; domParent supplies only the
     * owner document. For inline or inline-block boxes idInfo must be non-null, since appendLink
     * reads its indices.
     */
    HTMLElementImpl buildBoxElement(BlockBox box, String htmltag, CssStyleBuilder style,
                                    RenderFlags flags, int stackingZIndexes, BoxIdGenerator idInfo, Node domParent) {
        final StringBuilder builder = new StringBuilder();
        final HTMLElementImpl div = (HTMLElementImpl)domParent.getOwnerDocument().createElement(htmltag);
        // Adds the box or page CSS text, and for boxes also tells the style builder an element
        // style is being written.
        this.appendBoxStyle(box, style, builder);
        // A computed z-index of 0 adds no declaration, so boxes with no stacking needs carry no
        // z-index.
        if(stackingZIndexes != 0) {
            builder.append(" z-index: " + stackingZIndexes);
        }
        div.setAttribute("style", builder.toString());

        // Page and continuous boxes are cast to PageContainerBox here and below, so only boxes of
        // that type may report either flag.
        ClassList classList = div.getClassList();
        // Block-level boxes get view, leaf and source classes, followed by formatting-context,
        // table and page-break classes.
        if(!box.isPageBox() && !box.isContinuousBox()) {
            if(!box.isInline() && !box.isInlineBlock()) {
                try {
                    this.addBoxClasses(box, style, flags, classList);
                } catch (Exception e) {
                    this.getLog().throwable(e, "Could not write box class");
                }
                // The cast is redundant; box is already a BlockBox.
                if(box.isTableFormattingContext() || box.isMultiColumnFormattingContext() || box.isBlockBoxView()) {
                    this.addMultiColumnClasses((BlockBox)box, classList);
                }
                if(box.isTableCell()) {
                    this.addTableCellClasses((TableCellBox)box, classList);
                } else if(box.isTableRow()) {
                    this.addTableRowClasses((TableRowBox2)box, classList);
                }
                // 333 and 409 force a page break, 334 avoids one
                switch(box.getBreakBefore()) {
                    case 333:
                    case 409:
                        classList.add(ClassNames.BREAK_PAGE_BEFORE_ALWAYS.toString());
                        break;
                    case 334:
                        classList.add(ClassNames.BREAK_PAGE_BEFORE_AVOID.toString());
                        break;
                    default:
                        break;
                }
                switch(box.getBreakAfter()) {
                    case 333:
                    case 409:
                        classList.add(ClassNames.BREAK_PAGE_AFTER_ALWAYS.toString());
                        break;
                    case 334:
                        classList.add(ClassNames.BREAK_PAGE_AFTER_AVOID.toString());
                        break;
                    default:
                        break;
                }
            } else {
                // Inline and inline-block boxes get fragment classes instead, and the box must be
                // an InlineBox for the cast below.
                this.addFragmentClass(classList);
                this.addLeadingClasses(flags, classList);
                this.resolveEditableClasses(box, flags, classList);
                this.addGeneratedContentClasses((InlineBox)box, classList);
                this.addTrailingClasses(flags, classList);
            }
        } else {
            // Page and continuous boxes are classed by element type, with a continuous marker
            // class added when needed.
            this.addPageClasses((PageContainerBox)box, classList);
        }

        // The hyperlink is computed once and used both for the class and for the href or title.
        String hyperlink = this.computeHyperlink(box);
        this.addHyperlinkClass(hyperlink, classList);
        this.addTransformClass(box, classList);

        // The id is built in a buffer and set only when non-empty, so no empty id attribute is
        // written.
        StringBuilder idBuilder = new StringBuilder();
        if(!box.isPageBox() && !box.isContinuousBox()) {
            if(!box.isInline() && !box.isInlineBlock()) {
                // With a null id, appendElementStyle writes a generated id made from the box id
                // with line and fragment indexes of -1.
                this.appendElementStyle(box, null, idBuilder);
            } else {
                // Inline fragments take an id that includes the line and fragment index carried in
                // idInfo.
                this.appendLink(idBuilder, box, idInfo);
            }
        } else {
            // Page ids read "page" plus the page index, for example "page3" for index 3.
            this.appendPageId((PageContainerBox)box, idBuilder);
        }
        if(!StringUtils.isEmpty(idBuilder)) {
            div.setId(idBuilder.toString());
        }

        // On an "a" element the link becomes href; on any other tag it is stored as title.
        this.setLinkTarget(div, hyperlink);
        // The anchor comes from the computed RO_ANCHOR property and is written as the name
        // attribute when it is non-empty.
        String anchor = this.getElementId(box);
        this.setName(div, anchor);
        if(!StringUtils.isEmpty(anchor)) {
            div.setAttribute("name", anchor);
        }

        // For tables, per-column positions (from computed widths) and widths are rounded to ints
        // and passed to applyColumnLayout, which does nothing in this class; any failure is logged
        // and the element is still returned.
        if(box.isTable()) {
            try {
                TrackList columns = ((TableBox)box).getSharedTableData().getColumnTrackList();
                int columnCount = columns.getTrackCount();
                ArrayList<Integer> columnPositions = new ArrayList<Integer>();
                ArrayList<Integer> columnWidths = new ArrayList<Integer>();
                for(int i = 0; i < columnCount; i++) {
                    TableColumn column = columns.getTrack(i);
                    columnPositions.add(Integer.valueOf(BoxStyleBuilder.roundToInt(column.getComputedWidth())));
                    columnWidths.add(Integer.valueOf(BoxStyleBuilder.roundToInt(column.getWidth())));
                }
                this.applyColumnLayout(div, columnPositions, columnWidths);
            } catch (Exception e) {
                this.getLog().throwable(e, "Serializing table column information failed");
            }
        }

        // Region-formatted boxes are passed to registerSourceNode, which is empty in this class.
        if(box.getFormatterType() == FormatterFactory.FormatterType.REGION) {
            this.registerSourceNode(div, box);
        }

        // Page boxes report their margin-box rectangle through applyBounds.
        if(box.isPageBox()) {
            this.addMarginBoxBounds(box, div);
        }
        return div;
    }

    /**
     * Writes the style text for a box into builder; both branches of the inner check do the same
     * work, and page or continuous boxes use the page style instead.
     */
    private void appendBoxStyle(BlockBox box, CssStyleBuilder style, StringBuilder builder) {
        // The onElementStyle call happens before the CSS text is appended, so the style builder is
        // told about an element each time its style is written.
        if (!box.isPageBox() && !box.isContinuousBox()) {
            if (box.isInline() || box.isInlineBlock()) {
                prepareLayout(box);
                appendCssText(style, builder);
            } else {
                prepareLayout(box);
                appendCssText(style, builder);

            }
        } else {
            appendPageStyle((PageContainerBox) box, builder);
        }
    }

    /**
     * Lets the style builder record that this box's element style is about to be written.
     */
    private void prepareLayout(BlockBox box) {
        layout.onElementStyle(box);
    }

    /**
     * Adds a box's content under parent: context-specific extras such as column rules and
     * placeholders come first, then the children through renderFormattingContext. Inline boxes
     * return right after their children, so they never reach renderFormattingContext.
     */
    private void renderBoxContent(BlockBox box, CssStyleBuilder style, int xOffset, int yOffset, RenderFlags flags, HTMLElementImpl parent) {
        if (!box.isPageBox() && !box.isContinuousBox()) {
            if (box.isInline()) {
                this.renderChildrenWithFlags(box, xOffset, yOffset, flags, parent);

                return;
            } else if (box.isTableFormattingContext()) {
                // renderTableLayout adds nothing in this class; table children are still rendered
                // by renderFormattingContext below.
                renderTableLayout((TableBox) box, style, flags, parent);
            } else if (box.isMultiColumnFormattingContext()) {
                this.renderMultiColumnBoxes((BlockBox)box, style, flags, parent);
            } else if(!(box.isBlockBoxView() || box.isFloatedBox() || box.isFootnoteArea()
                        || box.isPageFloatArea() || box.isPageMarginBox())) {
                // Remaining leaf-like blocks get a placeholder so they stay visible: rows, row
                // groups, column boxes and region flow content are skipped; an empty unknown-type
                // block gets a line placeholder; anything else gets a shading placeholder.
                if(box.isTableCell()) {
                    this.decorateTableCell((TableCellBox)box, parent);
                } else if(!(box.isTableRow() || box.isTableRowGroup()) && !box.isColumnBox()
                            && !box.isRegionFlowContentBox()) {
                    // The placeholder is sized from the width and height already computed in
                    // style.
                    if(this.isEmptyUnknownBlock(box)) {
                        this.appendLinePlaceholder(box, style.getWidth(), style.getHeight(), parent);
                    } else {
                        // Uses the same "1_<id>_0" id scheme as appendLinePlaceholder, so either
                        // placeholder for a box carries the same id.
                        this.applyShading(box, "1_"+box.getId()+"_0", parent);
                    }
                }
            }
        }

        // Reached by every non-inline box, including page, table and multi-column boxes, after any
        // extras above.
        renderFormattingContext(box, style, flags, parent);
    }

    private void appendCssText(CssStyleBuilder style, StringBuilder builder) {
        builder.append(style.build());
    }

    /**
     * Adds the view-box and leaf classes, then lets subclasses add source classes; style and flags
     * are not read here.
     */
    private void addBoxClasses(BlockBox box, CssStyleBuilder style, RenderFlags flags, ClassList classList) {
        this.addViewBoxClass(classList);
        this.addLeafClass(classList);
        this.addSourceClasses(box, classList);

    }

    /**
     * An empty or null id means a generated id; otherwise the given id is written verbatim.
     */
    protected void appendElementStyle(BlockBox box, String id, StringBuilder builder) {
        if(id == null || id.equals("")) {
            this.appendChild(builder, box,  -1, -1);
        } else {
            builder.append(id);
        }
    }

    private void renderTableLayout(TableBox box, CssStyleBuilder style, RenderFlags flags, HTMLElementImpl parent) {}

    /**
     * Draws column rules: one absolutely positioned div per rule position, with style from
     * buildPageMarginStyle and no id or class; a null list draws nothing.
     */
    private void renderMultiColumnBoxes(BlockBox box, CssStyleBuilder style, RenderFlags flags, HTMLElementImpl parent) {
        ColumnRuleStyle data = box.getMultiColumnData();
        ArrayList<MultiColumnFormatter.ColumnPosition> positions = data.getColumnRuleList();
        if(positions != null) {
            for(int i = 0; i < positions.size(); i++) {
                MultiColumnFormatter.ColumnPosition pos = positions.get(i);
                CssStyleBuilder pStyle = layout.buildPageMarginStyle(box, pos, data);
                appendDivWithIdClassStyle(parent, null, null, "position: absolute; "+pStyle.build());
            }
        }
    }

    /**
     * Adds classes for fragmented, positioned and region blocks; a positioned block or region with
     * no view text also gets its matching empty class.
     */
    protected void addMultiColumnClasses(BlockBox box, ClassList classList) {
        // A box that continues in a later fragment gets the prevent-marker class.
        if(box.hasNextTwin()) {
            this.addPreventMarkerClass(classList);
        }

        if(box.isAbsolutelyPositioned() || box.isRelativelyPositioned()) {
            classList.add(ClassNames.POSITIONED_BLOCK.toString());
            if(StringUtils.isEmpty(box.getViewCharSequence())) {
                classList.add(ClassNames.EMPTY_POSITIONED_BLOCK.toString());
            }
        }

        if(box.getFormatter() instanceof RegionFormatter) {
            classList.add(ClassNames.REGION.toString());
            if(StringUtils.isEmpty(box.getViewCharSequence())) {
                classList.add(ClassNames.EMPTY_REGION.toString());
            }
        }
    }

    /**
     * Writes ROW_BOX plus a numbered ROW_BOX class. The number is the row index minus the number
     * of split rows with a lower index: rows 1 and 2 split and rowIndex 5 gives ROW_BOX_3.
     */
    protected void addTableRowClasses(TableRowBox2 rowBox, ClassList classList) {
        classList.add(ClassNames.ROW_BOX.toString());
        int offset = 0;
        int rowNumber = rowBox.getRowIndex();

        // Scans every row of the shared table data, so the cost grows with table size for each row
        // rendered.
        for(TableRowBox2 row : rowBox.getTable().getSharedTableData().getRowBoxes()) {
            if(row.hasBeenSplit() && row.getRowIndex() < rowNumber) {
                ++offset;
            }
        }

        // Concatenation uses ClassNames' toString form, the same text the other add calls use.
        classList.add(ClassNames.ROW_BOX + "_" + (rowNumber - offset));
    }

    /**
     * A spanning cell reports its last covered column instead of its first. A cell starting at
     * column 2 with span 3 passes 4 to addColumnClass.
     */
    protected void addTableCellClasses(TableCellBox cellBox, ClassList classList) {
        int startCol = cellBox.getStartColumn();
        int colSpan = cellBox.getColumnSpan();
        if(colSpan > 1) {
            classList.add(ClassNames.COLSPAN.toString());
            startCol = startCol + colSpan - 1;
        }

        this.addColumnClass(classList, startCol);
        // Border-collapsed tables mark every cell so that cell borders can be styled differently.
        if(cellBox.getTable().getSharedTableData().isBorderCollapsed()) {
            classList.add(ClassNames.TABLE_BORDER_COLLAPSED.toString());
        }

    }

    private void decorateTableCell(TableCellBox cellBox, HTMLElementImpl parent) {}

    /**
     * Page boxes take their whole style from buildPageBoxStyle, with no z-index or element
     * notification.
     */
    private void appendPageStyle(PageContainerBox box, StringBuilder builder) {
        CssStyleBuilder pageStyle = layout.buildPageBoxStyle(box);
        builder.append(pageStyle.build());

    }

    /**
     * Continuous boxes reach this method as well, and only they get IS_CONTINUOUS.
     */
    private void addPageClasses(PageContainerBox box, ClassList classList) {
        this.addViewBoxClass(classList);
        addElementTypeClasses(box, classList);
        if(box.isContinuousBox()) {
            classList.add(ClassNames.IS_CONTINUOUS.toString());
        }

    }

    private void appendPageId(PageContainerBox box, StringBuilder builder) {
        builder.append("page");
        builder.append(box.getIndex());
    }

    /**
     * The bounds come from the margin box, not the content box.
     */
    private void addMarginBoxBounds(BlockBox box, HTMLElementImpl div) {
        Rectangle bounds = box.getMarginBox().getBounds();
        this.applyBounds(div, bounds);
    }

    /**
     * Returns the css text of the RO_ANCHOR property, or null when it is not set; the result feeds
     * both the name attribute and the choice of "a" in tagNameFor.
     */
    protected String getElementId(BlockBox box) {
        CSSValue value = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.RO_ANCHOR);
        return value != null?value.getCssText():null;
    }

    /**
     * Builds a placeholder line for an empty block: an outer line div sized to the box, holding
     * one fragment span that contains a single character reference.
     */
    private void appendLinePlaceholder(BlockBox box, double width, double height, HTMLElementImpl parent) {
        HTMLElementImpl outerDiv = this.appendDivWithId(parent, "1_" + box.getId() + "_0");
        addLineClasses(outerDiv.getClassList());
        outerDiv.setAttribute("style", layout.buildOffsetStyle(width, height).build());

        // The span id extends the line id with a fragment index, both 0 here, so the pair follows
        // the same box/line/fragment pattern as the text fragments.
        HTMLElementImpl spanDiv = this.appendTaggedElement(outerDiv, "span", "f_" + box.getId() + "_0_0");
        ClassList classList = spanDiv.getClassList();
        addFragmentClass(classList);
        classList.add(ClassNames.NONAVRIGHT.toString());
        spanDiv.setInnerHTML("&#65279;");
    }

    /**
     * True only when the element type is the unknown code, the box is a block and it has no
     * children; if the type cannot be found the failure is logged and false is returned.
     */
    private boolean isEmptyUnknownBlock(BlockBox box) {
        try {
            // The nested ternaries read as: the unknown type and isBlock and no children.
            return !CssResourceUtil.elementType(box).equals(ClassNames.ELEMENT_TYPE_UNKNOWN.getCode())?false:(!box.isBlock()?false:!box.hasChildren());
        } catch (Exception e) {
            this.getLog().throwable(e, "Determining empty unknown block element failed");
            return false;
        }
    }

    /**
     * Block and region contexts, and flex containers when isStandalone is true, render their
     * children at the padding box origin. Other context types are dispatched below, and an empty
     * formatting context renders nothing.
     */
    private void renderFormattingContext(BlockBox box, CssStyleBuilder style, RenderFlags flags, HTMLElementImpl parent) {
        if(!box.isEmptyFormattingContext()) {
            if(!box.isBlockFormattingContext() && !box.isRegionFormattingContext()
                    && !(this.isStandalone() && box.isFlexContainer())) {
                // Inline text is written first and child boxes are then prepended before it, so
                // child boxes end up ahead of the line fragments in parent.
                if(box.isInlineFormattingContext()) {
                    this.renderInlineText(box, parent, flags);
                    this.renderInlineWithPadding(box, parent, flags);
                } else if(box.isInlineDelegateFormattingContext()) {
                    this.renderBoxAtPadding(box, parent, flags);
                } else if(box.isMultiColumnFormattingContext()) {
                    this.renderBoxAtPadding(box, parent, flags);
                } else if(box.isPageFormattingContext()) {
                    // Page contexts position children at the margin-box origin rounded to the
                    // nearest pixel, while the padding-based paths below truncate.
                    this.renderBoxWithMargins(box, flags, parent);
                } else if(box.isReplacedElement()) {
                    // Replaced boxes render their replaced content, not child boxes.
                    this.renderReplacedBox(box, flags, parent);
                } else if(box.isTableFormattingContext()) {
                    this.renderBoxAtPadding(box, parent, flags);
                } else if(box.isTableRowGroupFormattingContext()) {
                    this.renderBoxAtPadding(box, parent, flags);
                } else if(box.isTableRowFormattingContext()) {
                    this.renderBoxAtPadding(box, parent, flags);
                } else if(box.isTextFormattingContext()) {
                    this.renderBoxAtPadding(box, parent, flags);
                }
            } else {
                this.renderBoxAtPadding(box, parent, flags);
            }

        }
    }

    /**
     * Offsets are cast, which truncates: a padding-box x of 12.7 becomes 12.
     */
    private void renderBoxAtPadding(BlockBox box, HTMLElementImpl div, RenderFlags flags) {
        int xOffset = (int)box.getPaddingBox().getX();
        int yOffset = (int)box.getPaddingBox().getY();
        this.renderChildrenWithFlags(box, xOffset, yOffset, flags, div);
    }

    /**
     * The content style, not the box style, is what appendReplacedElement receives as style.
     */
    void renderReplacedBox(BlockBox box, RenderFlags flags, HTMLElementImpl parent) {
        final CssStyleBuilder style = layout.buildContentStyle(box);
        this.appendReplacedElement(box, flags, style, parent);
    }

    /**
     * Adds the content of a replaced box to parent: inline SVG is copied, inner XHTML is rendered
     * recursively into a div, and other replaced elements become an img. A null or non-replaced
     * box adds nothing.
     */
    private void appendReplacedElement(BlockBox box, RenderFlags flags, CssStyleBuilder style, HTMLElementImpl parent) {
        if(box != null && box.isReplacedElement()) {
            Node domNode = box.getNode();
            // The tag name is compared without regard to case, so "svg" and "SVG" both match.
            if(domNode instanceof Element && domNode.getNodeName().equalsIgnoreCase("SVG")) {
                // inline SVG is copied without its positioning and size styles
                Node svgCopy = domNode.cloneNode(true);
                NodeUtils.removeStyleProperty(svgCopy, CssProperty.POSITION.toString());
                NodeUtils.removeStyleProperty(svgCopy, CssProperty.LEFT.toString());
                NodeUtils.removeStyleProperty(svgCopy, CssProperty.TOP.toString());
                NodeUtils.removeStyleProperty(svgCopy, CssProperty.WIDTH.toString());
                NodeUtils.removeStyleProperty(svgCopy, CssProperty.HEIGHT.toString());
                // The copy is imported so it belongs to the output document before it is appended,
                // and nothing else is added for the box.
                parent.appendChild(parent.getOwnerDocument().importNode(svgCopy, true));
                return;
            }
                // A box with no replaced element adds nothing.
                ReplacedElement replaced = box.getReplacedElement();
                if(replaced != null) {
                    boolean inner = replaced instanceof InnerXHTMLReplacedElement;
                    // 1 only when the inner view root exists and has a first child; an empty inner
                    // document adds nothing at all.
                    int hasInnerElements = inner && ((InnerXHTMLReplacedElement)replaced).getInnerViewRoot() != null &&
                                ((InnerXHTMLReplacedElement)replaced).getInnerViewRoot().getFirstChild() != null?1:0;
                    // The early return happens before any element is created, so an empty inner
                    // replaced element leaves no trace in parent.
                    if(inner && hasInnerElements == 0) {
                        return;
                    }

                    HTMLElementImpl element;
                    if(inner) {
                        // Inner XHTML content gets a div with no id; applySourceId below gives it
                        // one.
                        element = this.appendDivWithId(parent, (String) null);
                    } else {
                        element = appendTaggedElement(parent, "img", (String)null);
                        try {
                            // If source resolution fails the error is logged and the img is kept
                            // without a src.
                            element.setAttribute("src", resolveImageSource(replaced));
                        } catch (URISyntaxException | IOException e) {
                            this.getLog().throwable(e, "Could not load image from URL.");
                            e.printStackTrace();
                        }
                    }

                    // Sets the id to "i_" plus the box id, the same scheme used for inline boxes.
                    this.applySourceId(element, box);
                    Element element1 = (Element)box.getNode();
                    // The alt text is copied from the source element, so alt survives on the img.
                    if(element1 != null && element1.hasAttribute("alt")) {
                        element.setAttribute("alt", element1.getAttribute("alt"));
                    }

                    StringBuilder builder = new StringBuilder();
                    this.appendBoxStyle(box, style, builder);
                    if(inner) {
                        builder.append("; position: relative;");
                    }

                    // A non-zero baseline pulls the element down by that many CSS pixels, rounded:
                    // a baseline that converts to 7.6 css pixels writes "margin-bottom: -8px".
                    if(replaced.getBaseline() != 0.0F) {
                        builder.append("; margin-bottom: -" + Math.round(box.getViewRoot().getCssPixel(replaced.getBaseline())) + "px");
                    }

                    element.setAttribute("style", builder.toString());
                    ClassList classList = element.getClassList();
                    // Inline and inline-block replaced boxes do not get the view-box class.
                    if(!box.isInline() && !box.isInlineBlock()) {
                        this.addViewBoxClass(classList);
                    }

                    this.addImageClasses(classList);
                    // The replaced element's Java simple class name becomes a class.
                    this.addPageIdClass(replaced.getClass().getSimpleName(), classList);

                    // The inner document is rendered through createBoxElement starting from the
                    // first child of the inner root's first box; the wrapper element made there is
                    // dropped and only its children are kept.
                    if(inner) {
                        this.addIgnorePlaceClass(classList);
                        BlockBox rootBox = ((InnerXHTMLReplacedElement)replaced).getInnerViewRoot().getFirstChild();
                        HTMLElementImpl innerElement = createBoxElement(rootBox.getFirstChild(), 0, 0, false, false, element, false);
                        // The wrapper's descendants lose their ids, so inner-document ids do not
                        // clash with ids in the outer output.
                        stripIds(innerElement);
                        HTMLCollection children = innerElement.getChildren();
                        // Each appendChild moves the node out of innerElement, so taking the first
                        // child again walks every child until innerElement is empty.
                        for (Element child = innerElement.getFirstElementChild(); child != null; child = innerElement.getFirstElementChild())
                            element.appendChild(child);
                    }
                }
        }

    }

    /**
     * Removes the id from every descendant element at any depth, not from imgElem itself, and adds
     * the ignore-place class to each one.
     */
    private void stripIds(HTMLElementImpl imgElem) {
        HTMLCollection collection = imgElem.getChildren();

        // Ids are removed, not nodes, so the collection keeps its length while it is walked.
        for(int i = 0; i < collection.getLength(); ++i) {
            Node child = collection.item(i);
            if (child instanceof HTMLElementImpl) {
                HTMLElementImpl childElement = (HTMLElementImpl) child;
                childElement.removeAttribute("id");
                addIgnorePlaceClass(childElement.getClassList());
                stripIds(childElement);
            }
        }
    }

    /**
     * Positions page-context children at the margin-box origin; Math.round turns 12.5 into 13 and
     * 12.4 into 12.
     */
    private void renderBoxWithMargins(BlockBox box, RenderFlags flags, HTMLElementImpl parent) {
        float x = box.getMarginBoxX();
        float y = box.getMarginBoxY();
        this.renderChildrenWithFlags(box, Math.round(x), Math.round(y), flags, parent);
    }

    /**
     * Same padding-box offsets as renderBoxAtPadding, but insertion is forced to prepend whatever
     * flags.prepend says, so children go before the line fragments already written to parent.
     */
    private void renderInlineWithPadding(BlockBox box, HTMLElementImpl parent, RenderFlags flags) {
        int x = (int)box.getPaddingBox().getX();
        int y = (int)box.getPaddingBox().getY();
        boolean leadingEdge = flags.leadingEdge;
        boolean trailingEdge = flags.trailingEdge;
        boolean insertFirst = true;
        renderChildren(box, x, y, leadingEdge, trailingEdge, parent, insertFirst);
    }

    /**
     * Writes each line of an inline formatting context through a new InlineBoxBuilder, using the
     * padding-box origin as offset and a line index that starts at 0.
     */
    private void renderInlineText(BlockBox box, HTMLElementImpl parent, RenderFlags flags) {
        int xOffset = (int)box.getPaddingBox().getX();
        int yOffset = (int)box.getPaddingBox().getY();
        int boxID = box.getId();
        FontRenderContext frc = box.getViewRoot().getFontRenderContext();
        InlineBoxBuilder fragmentBuilder = new InlineBoxBuilder(this);
        // The pending marker goes to this builder and is then cleared, so only the first inline
        // text rendered after a list box receives it.
        fragmentBuilder.setMarker(this.listItemMarker);
        this.listItemMarker = null;

        int lineIndex = 0;
        // The index rises with each line, so the second line of a box is rendered with lineIndex
        // 1.
        for(LineBox line = box.getInlineFormattingData().getFirstLine(); line != null; line = line.getNextLine(), ++lineIndex) {
            fragmentBuilder.renderInline(line, xOffset, yOffset, boxID, lineIndex, frc, parent, flags.leadingEdge, flags.trailingEdge);
        }

    }

    /**
     * Gives the src for image replaced elements; other replaced types return null.
     */
    protected String resolveImageSource(ReplacedElement replaced) throws URISyntaxException, IOException {
        if(replaced instanceof ImageReplacedElement) {
            String fileName = ((ImageReplacedElement) replaced).getSource();
            // Data URIs are used as they are.
            if(CssResourceUtil.isDataUri(fileName)) {
                return fileName;
            } else {
                // In full-screen mode the file is embedded as a data URI with a MIME type taken
                // from the file name; otherwise it is turned into a local file path under the
                // effective title.
                return getUriResolver().isFullScreen()?CssResourceUtil.toDataUri(this.getUriResolver().getEffectiveTitle(), fileName, CssResourceUtil.imageMimeType(fileName)):
                        CssResourceUtil.toLocalFile(this.getUriResolver().getEffectiveTitle(), fileName).toString();
            }
        }
        return null;
    }

    /**
     * Chooses the tag: "div" by default, "span" for inline-block boxes, and for inline boxes "a"
     * when a link or anchor exists and the box is not replaced, otherwise "span". The inline check
     * runs last, so it decides for any box that is inline.
     */
    public String tagNameFor(BlockBox box) {
        String tag = "div";
        if(box.isInlineBlock()) {
            tag = "span";
        }

        if(box.isInline()) {

            final String anchor = getElementId(box);
            final boolean hasAnchor = !StringUtils.isEmpty(anchor);

            String hyperlink = computeHyperlink(box);
            boolean hasHyperlink = !StringUtils.isEmpty(hyperlink);
            if(hasHyperlink || hasAnchor) {
                if(!box.isReplacedElement()) {
                    tag = "a";
                } else {
                    tag = "span";
                }
            } else {
                tag = "span";
            }
        }

        return tag;
    }

    /**
     * The link is looked up by the styled document from the box's computed style, so boxes with no
     * link return whatever that lookup gives for no link, which callers test with isEmpty.
     */
    public String computeHyperlink(BlockBox box) {
        final ComputedCSSStyleDeclaration data = box.getComputedStyle();
        return box.getViewRoot().getCSSStyledDocument().getHyperlink(data);
    }

    /**
     * Only the first fragment of a box can supply a marker, and only when no earlier marker is
     * still pending.
     */
    private boolean shouldWriteListMarker(BlockBox box) {
        return this.listItemMarker == null && !box.hasPreviousTwin();
    }

    static String escapeXml(String xmlString) {
        return Escaper.XML.escape(xmlString);
    }

    /**
     * Adds a placeholder element for a non-empty box, using the box style at offset 0,0 followed
     * by 0.8 of the rounded content height; a height of 20 appends "16.0px;" because the int is
     * multiplied as a double.
     */
    protected void applyShading(BlockBox box, String taggedId, HTMLElementImpl parent) {
        CssStyleBuilder style = layout.buildBoxStyle(box, 0, 0);
        HTMLElementImpl placeholderElem = appendElementWithAttributes(parent, this.tagNameFor(box), taggedId,
                "viewPlaceholder "+ClassNames.EMPTY_ELEMENT, style.build()+
                        BoxStyleBuilder.roundToInt(box.getContentBoxHeight())*0.8+"px;");
        placeholderElem.setInnerHTML("&#10799;");
    }

    /**
     * Overwrites any id div already has.
     */
    protected void applySourceId(HTMLElementImpl div, BlockBox box) {
        div.setId("i_" + box.getId());
    }

    /**
     * When a subclass returns true, flex containers render their children like block contexts at
     * the padding origin.
     */
    protected boolean isStandalone() {
        return false;
    }

    /**
     * True when a link exists but the tag is not "a": ("span", "x") gives true and ("a", "x")
     * gives false.
     */
    boolean needsHyperlinkWrapper(String tag, String hyperlink) {
        return !StringUtils.isEmpty(hyperlink) && !tag.equals("a");
    }

    /**
     * The tooltip class is always added; the title is written only for a non-empty tooltip.
     */
    protected void setTooltip(String tooltip, HTMLElementImpl div) {
        div.getClassList().add("tooltip");
        if(!StringUtils.isEmpty(tooltip)) {
            // Escaped twice and then wrapped in a paragraph with class roHyperlink, all inside the
            // title attribute.
            tooltip = Escaper.XML.escape(Escaper.XML.escape(tooltip));
            div.setAttribute("title", "<p class=\'roHyperlink\'>" + tooltip + "</p>");
        }

    }

    /**
     * Joins every string array into one attribute value; a null list leaves the attribute unset.
     */
    protected void applyLineShifts(String attributeName, List<String[]> values, HTMLElementImpl element) {
        if(values != null && values != null) {
            StringBuilder builder = new StringBuilder();

            for(int i = 0; i < values.size(); ++i) {
                String[] strings = values.get(i);
                this.appendStyleEntry(strings, builder);
            }

            element.setAttribute(attributeName, builder.toString());
        }
    }


    /**
     * Each part is escaped twice, and parts are joined with | without a trailing separator.
     * applyLineShifts puts nothing between arrays, so [a, b] followed by [c] gives "a|bc".
     */
    protected void appendStyleEntry(String[] strings, StringBuilder builder) {
        for(int j = 0; j < strings.length; ++j) {
            String value = strings[j];
            value = Escaper.XML.escape(Escaper.XML.escape(value));
            builder.append(value);
            if(j != strings.length - 1) {
                builder.append("|");
            }
        }

    }

    /**
     * An empty link leaves the element unchanged.
     */
    protected void setLinkTarget(HTMLElementImpl div, String hyperlink) {
        if(!StringUtils.isEmpty(hyperlink)) {
            if(div.getNodeName().equals("a")) {
                div.setAttribute("href", hyperlink);
            } else {
                div.setAttribute("title", hyperlink);
            }
        }
    }

    protected void setName(HTMLElementImpl div, String name) {
        if(!StringUtils.isEmpty(name)) {
            div.setAttribute("name", name);
        }
    }

    protected void applyColumnLayout(HTMLElementImpl parent, ArrayList<Integer> columnData, ArrayList<Integer> gapData) {}

    protected void registerSourceNode(Node node, BlockBox box) {}

    /**
     * Adds the element-type class and, for tables, a cell-spacing class from the cellspacing
     * attribute; any failure is logged and the classes already added remain.
     */
    protected void addElementTypeClasses(BlockBox box, ClassList classList) {
        try {
            box.getBoxViewType();
            String classString = CssResourceUtil.elementType(box);
            classList.add(classString);
            Node domNode = box.getNode();
            if(domNode != null) {
                if(classString.equals(ClassNames.ELEMENT_TYPE_TABLE.getCode())) {
                    NamedNodeMap attributes = domNode.getAttributes();
                    if(attributes != null) {
                        Node cellspacing = attributes.getNamedItem("cellspacing");
                        if(cellspacing != null) {
                            // cellspacing="4" adds TABLE_CELL_SPACING followed by "_4"; a
                            // non-numeric value throws, the error is logged and no spacing class
                            // is added.
                            int value = Integer.parseInt(cellspacing.getNodeValue());
                            classList.add(ClassNames.TABLE_CELL_SPACING + "_" + value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            this.getLog().throwable(e, "Writing element class failed");
        }
    }

    protected void addImageClasses(ClassList classList) {
        classList.add(ClassNames.EMPTY_ELEMENT.toString());
    }

    protected void addPageIdClass(String className, ClassList list) {
        list.add(className);
    }

    void addHyperlinkClass(String hyperlink, ClassList classList) {
        if(!StringUtils.isEmpty(hyperlink)) {
            classList.add(ClassNames.HYPERLINK.toString());
        }

    }

    void addTransformClass(BlockBox box, ClassList classList) {
        if(box.isTransformedElement()) {
            classList.add(ClassNames.HAS_TRANSFORM.toString());
        }

    }

    protected void addSourceClasses(BlockBox box, ClassList list) {}

    protected void addLeafClass(ClassList classList) {
        classList.add(ClassNames.IS_LEAF.toString());
    }

    protected void addViewBoxClass(ClassList classList) {
        classList.add(ClassNames.VIEW_BOX.toString());
    }

    protected void addFragmentClass(ClassList classList) {
        classList.add(ClassNames.VIEW_FRAGMENT.toString());
    }

    protected void addLineClasses(ClassList classList) {
        classList.add(ClassNames.VIEW_LINE.toString());
    }

    protected void addColumnClass(ClassList classList, int colspan) {}

    protected void addTableClasses(TableBox table, ClassList classList) {}

    protected void addTextClasses(ClassList classList) {}

    protected void addLinkClasses(ClassList classList) {}

    protected void addPageClasses(ClassList classList) {}

    protected void addWordClasses(ClassList classList) {}

    protected void addLineContinuationClass(ClassList classList) {}

    protected void applyPageId(HTMLElementImpl div, String pageID) {}

    protected void addTrailingClasses(RenderFlags flags, ClassList classList) {
        this.addTrailingEdgeClass(flags.lastInLine, classList);
    }

    protected void addTrailingEdgeClass(boolean isLastInLine, ClassList classList) {
        if(isLastInLine) {
            classList.add(ClassNames.IS_LAST_IN_LINE.toString());
        }

    }

    protected void addRtlDirectionClass(ClassList classList) {}

    protected void addLtrDirectionClass(ClassList classList) {}

    protected void addBidiOverrideClass(ClassList classList) {}

    /**
     * A positioned box whose DOM node has class roShape gets an inner div that fills it, keeps its
     * rounded corners and clips overflow.
     */
    protected void applyElementAttributes(HTMLElementImpl div, BlockBox box) {
        // This runs before renderBoxContent, so the overflow container is the element's first
        // child and later content is appended after it.
        if((box.isAbsolutelyPositioned() || box.isRelativelyPositioned()) && NodeUtils.hasClass2(box.getNode(), "roShape")) {
            appendDivWithIdClassStyle(div, null, ClassNames.RO_SHAPE_OVERFLOW_CONTAINER.getCode(),
                    "width: 100%; height: 100%; border-radius: inherit; overflow: hidden; position: relative");
        }

    }

    protected void addPreventMarkerClass(ClassList classList) {
        classList.add(ClassNames.PREVENT_MARKER.toString());
    }

    protected void addHasMarkerClass(ClassList classList) {
        classList.add(ClassNames.HAS_MARKER.toString());
    }


    protected void addViewMarkerClasses(ClassList classList) {
        classList.add(ClassNames.VIEW_MARKER.toString(), ClassNames.SPELLCHECK.toString());
    }

    /**
     * Replaces the whole class attribute with exactly two classes separated by a space.
     */
    protected void processElement(Element element) {
        element.setAttribute("class", ClassNames.IGNOREPLACE + " " + ClassNames.LINE_TERMINATOR);
    }


    protected void addFormClasses(BoxLayoutInfo box, ClassList classList) {}

    /**
     * Generated-content classes are added only for DOM-generated content: before, after, or the
     * unknown class when neither pseudo-element applies.
     */
    protected void addInlineClasses(BoxLayoutInfo box, ClassList classList) {
        if(box.getInlineInfo() != null && box.getInlineInfo().isDOMGeneratedContent()) {
            if (box.getInlineInfo().isDOMGeneratedBeforePseudoElement()) {
                classList.add(ClassNames.GENERATED_CONTENT_BEFORE.toString());
            } else if (box.getInlineInfo().isDOMGeneratedAfterPseudoElement()) {
                classList.add(ClassNames.GENERATED_CONTENT_AFTER.toString());
            } else {
                classList.add(ClassNames.GENERATED_CONTENT_UNKOWN.toString());
            }
        }
    }


    protected boolean addEditableClass(boolean optional, ClassList classList) {
        return false;
    }

    protected void applyEditableStyle(BlockBox box, RenderFlags flags, ClassList classList) {}

    protected boolean resolveEditableClasses(BlockBox box, RenderFlags flags, ClassList classList) {
        return false;
    }

    protected void addLeadingClasses(RenderFlags flags, ClassList classList) {}

    protected void addLeadingEdgeClass(boolean hasFlow, ClassList classList) {}

    protected void addIgnorePlaceClass(ClassList classList) {}


    protected void addGeneratedContentClasses(InlineBox fragment, ClassList classList) {}

    protected void addOverflowClass(ClassList classList) {
        classList.add(ClassNames.OVERFLOW.toString());
    }


    protected void addCaretClasses(BoxLayoutInfo box, ClassList classList) {}


    /**
     * Gathers the non-zero stack levels of every descendant context inside this box. A child that
     * forms its own context is recorded but not entered, because its descendants belong to it.
     * Example: child contexts at -3, 2, 2 and -1 give below [-3, -1] and above [2].
     */
    private void collectStackingLevels(BlockBox box, TreeSet<Integer> bottomStackLevels, TreeSet<Integer> topStackLevels) {
        for(BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Level 0 contexts are not recorded; they share the fixed slot after the negative
            // levels.
            if(child.getEstablishesStackingContext()) {
                int Z = child.getStackLevel();
                if(Z < 0) {
                    bottomStackLevels.add(Z);
                } else if(Z > 0) {
                    topStackLevels.add(Z);
                }
            } else {
                // A child that forms no context is passed through, so contexts nested inside it
                // still count for this box.
                this.collectStackingLevels(child, bottomStackLevels, topStackLevels);
            }
        }
    }

    /**
     * Builds the id from this box's id and the line and fragment indexes held by info, so info
     * must be non-null.
     */
    protected void appendLink(StringBuilder builder, BlockBox box, BoxIdGenerator info) {
        final BoxIdGenerator localInfo = new BoxIdGenerator(box.getId(), info.getLineIndex(), info.getFragmentIndex(), this.log.getLogger());
        builder.append(localInfo.getId());
    }

    protected BoxIdGenerator createIdGenerator(int boxID, int lineIndex, int fragmentIndex) {
        return new BoxIdGenerator(boxID, lineIndex, fragmentIndex, this.log.getLogger());
    }

    /**
     * The id always uses -1 for line and fragment, so block ids differ from fragment ids made
     * through appendLink.
     */
    protected void appendChild(StringBuilder builder, BlockBox box, int lineIndex, int fragmentIndex) {
        final BoxIdGenerator localInfo = new BoxIdGenerator(box.getId(), -1, -1, this.log.getLogger());
        builder.append(localInfo.getId());
    }

    public Log getLog() {
        return this.log;
    }

    public Logger getLogger() {
        return this.log.getLogger();
    }

    public BoxStyleBuilder getLayoutContext() {
        return this.layout;
    }

    /**
     * Returns the shared preferences instance itself, so changes to it affect later image
     * resolution.
     */
    public ViewerPreferences getUriResolver() {
        return uriResolver;
    }
}
