package com.dallator.xml.core.view.layout;


import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.UndividableFootnote;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.page.PageBoxLayout;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.core.view.table2.TableRowLayout;
import com.dallator.xml.core.view.table2.TableRowGroupLayout;
import com.dallator.xml.core.view.inline.TextWrapper;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.InlineDelegateFormatter;
import com.dallator.xml.core.view.inline.InlineLayout;
import com.dallator.xml.core.view.pagefloat.PageFloatPlacer;

import java.util.EnumMap;
import java.util.EnumSet;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Maps box types to the formatter types they support and accept as children, and creates or
 * resolves the formatter for a box. The static tables are built once and only read afterwards.
 */
public final class FormatterFactory extends BoxContextHolder {

    /**
     * Static map that defines which box types ({@link BoxType2}) support which formatter types ({@link BoxType}).
     */
    private static final EnumMap<BoxType2, EnumSet<BoxType>> boxToFormatters;

    /**
     * Static map that defines which formatter types ({@link BoxType}) support which box types ({@link BoxType2}).
     */
    private static final EnumMap<BoxType, EnumSet<BoxType2>> formatterToBoxes;

    /**
     * Static map that defines which box types ({@link BoxType2}) are accepted by which formatter types ({@link BoxType}).
     */
    private static final EnumMap<BoxType, EnumSet<BoxType2>> formatterToChildBoxes;

    /**
     * Static map that defines for each box type ({@link BoxType2}) the formatter types ({@link BoxType}) that accept it
     * as a child.
     */
    private static final EnumMap<BoxType2, EnumSet<BoxType>> boxToChildFormatters;

    /**
     * Static set that contains the formatter types ({@link BoxType}) that cannot have any children.
     */
    private static final EnumSet<BoxType> leafFormatterTypes;

    static {
        EnumMap<BoxType2, EnumSet<BoxType>> formatters = new EnumMap(BoxType2.class);
        formatters.put(BoxType2.VIEW_ROOT, EnumSet.of(BoxType.VIEW_ROOT));
        formatters.put(BoxType2.PAGE, EnumSet.of(BoxType.PAGE));
        formatters.put(BoxType2.CONTINUOUS, EnumSet.of(BoxType.UNDIVIDABLE_CONTAINER));
        formatters.put(BoxType2.COLUMN, EnumSet.of(BoxType.UNDIVIDABLE_CONTAINER));
        formatters.put(BoxType2.REGION_FLOW_CONTENT, EnumSet.of(BoxType.UNDIVIDABLE_CONTAINER));
        formatters.put(BoxType2.SIDENOTE_AREA, EnumSet.of(BoxType.UNDIVIDABLE_CONTAINER));
        formatters.put(BoxType2.TABLE, EnumSet.of(BoxType.TABLE));
        formatters.put(BoxType2.TABLE_ROW_GROUP, EnumSet.of(BoxType.TABLE_ROW_GROUP));
        formatters.put(BoxType2.TABLE_ROW, EnumSet.of(BoxType.TABLE_ROW));
        formatters.put(BoxType2.FAST_TABLE, EnumSet.of(BoxType.FAST_TABLE));
        formatters.put(BoxType2.PAGE_FLOAT_ANCHOR, EnumSet.of(BoxType.PAGE_FLOAT));
        formatters.put(BoxType2.PAGE_FLOAT_AREA, EnumSet.of(BoxType.PAGE_FLOAT));
        formatters.put(BoxType2.INLINE, EnumSet.of(BoxType.BLOCK, BoxType.FLEX, BoxType.GRID, BoxType.MULTI_COLUMN,
                BoxType.REGION, BoxType.INLINE_DELEGATE, BoxType.TEXT, BoxType.GENERATED_TEXT,
                BoxType.REPLACED_ELEMENT, BoxType.EMPTY));
        formatters.put(BoxType2.BLOCK, EnumSet.of(BoxType.BLOCK, BoxType.FLEX, BoxType.GRID, BoxType.MULTI_COLUMN,
                BoxType.REGION, BoxType.INLINE, BoxType.REPLACED_ELEMENT));
        formatters.put(BoxType2.FLOATED, EnumSet.of(BoxType.BLOCK, BoxType.FLEX, BoxType.GRID, BoxType.MULTI_COLUMN,
                BoxType.REGION, BoxType.INLINE, BoxType.REPLACED_ELEMENT));
        formatters.put(BoxType2.PAGE_FLOAT, EnumSet.of(BoxType.BLOCK, BoxType.FLEX, BoxType.GRID, BoxType.MULTI_COLUMN,
                BoxType.REGION, BoxType.INLINE, BoxType.REPLACED_ELEMENT));
        formatters.put(BoxType2.TABLE_CELL, EnumSet.of(BoxType.BLOCK, BoxType.MULTI_COLUMN, BoxType.REGION));
        formatters.put(BoxType2.FLEX_ITEM, EnumSet.of(BoxType.BLOCK, BoxType.FLEX, BoxType.GRID, BoxType.MULTI_COLUMN, BoxType.INLINE, BoxType.REPLACED_ELEMENT));
        formatters.put(BoxType2.GRID_ITEM, EnumSet.of(BoxType.BLOCK, BoxType.FLEX, BoxType.GRID, BoxType.MULTI_COLUMN, BoxType.INLINE, BoxType.REPLACED_ELEMENT));
        formatters.put(BoxType2.PAGE_MARGIN, EnumSet.of(BoxType.BLOCK, BoxType.INLINE));
        formatters.put(BoxType2.FOOTNOTE_AREA, EnumSet.of(BoxType.BLOCK));
        formatters.put(BoxType2.CONTENT_CONTAINER, EnumSet.of(BoxType.BLOCK, BoxType.FLEX, BoxType.GRID, BoxType.SIDENOTE));
        boxToFormatters = formatters;

        EnumMap<BoxType, EnumSet<BoxType2>> boxes = new EnumMap(BoxType.class);
        // Each formatter type gets an empty set first, so supportsBox returns false for a
        // formatter that no box type lists instead of dereferencing null.
        for (BoxType boxType : BoxType.values()) {
            boxes.put(boxType, EnumSet.noneOf(BoxType2.class));
        }
        // Every BoxType2 constant needs an entry in the map above, even an empty one. A missing
        // entry makes formatters.get return null here, and class initialization fails with a
        // NullPointerException.
        for (BoxType2 type : BoxType2.values()) {
            for (BoxType formatter : formatters.get(type)) {
                boxes.get(formatter).add(type);
            }
        }
        formatterToBoxes = boxes;

        EnumMap<BoxType, EnumSet<BoxType2>> childFormatters = new EnumMap(BoxType.class);
        childFormatters.put(BoxType.VIEW_ROOT, EnumSet.of(BoxType2.CONTINUOUS, BoxType2.PAGE));
        childFormatters.put(BoxType.PAGE_FLOAT, EnumSet.of(BoxType2.PAGE_FLOAT));
        childFormatters.put(BoxType.TABLE, EnumSet.of(BoxType2.TABLE_ROW_GROUP));
        childFormatters.put(BoxType.TABLE_ROW_GROUP, EnumSet.of(BoxType2.TABLE_ROW));
        childFormatters.put(BoxType.TABLE_ROW, EnumSet.of(BoxType2.TABLE_CELL));
        childFormatters.put(BoxType.FAST_TABLE, EnumSet.noneOf(BoxType2.class));
        childFormatters.put(BoxType.MULTI_COLUMN, EnumSet.of(BoxType2.COLUMN));
        childFormatters.put(BoxType.TEXT, EnumSet.noneOf(BoxType2.class));
        childFormatters.put(BoxType.GENERATED_TEXT, EnumSet.noneOf(BoxType2.class));
        childFormatters.put(BoxType.REPLACED_ELEMENT, EnumSet.noneOf(BoxType2.class));
        childFormatters.put(BoxType.EMPTY, EnumSet.noneOf(BoxType2.class));
        childFormatters.put(BoxType.PAGE, EnumSet.of(BoxType2.BLOCK, BoxType2.FLOATED, BoxType2.PAGE_MARGIN, BoxType2.FOOTNOTE_AREA, BoxType2.SIDENOTE_AREA, BoxType2.PAGE_FLOAT_ANCHOR, BoxType2.PAGE_FLOAT_AREA));
        childFormatters.put(BoxType.UNDIVIDABLE_CONTAINER, EnumSet.of(BoxType2.CONTENT_CONTAINER, BoxType2.FOOTNOTE_AREA, BoxType2.PAGE_FLOAT_AREA));
        childFormatters.put(BoxType.BLOCK, EnumSet.of(BoxType2.CONTENT_CONTAINER, BoxType2.BLOCK, BoxType2.FLOATED, BoxType2.TABLE, BoxType2.FAST_TABLE, BoxType2.PAGE_FLOAT_ANCHOR));
        childFormatters.put(BoxType.FLEX, EnumSet.of(BoxType2.BLOCK, BoxType2.FLEX_ITEM));
        childFormatters.put(BoxType.GRID, EnumSet.of(BoxType2.BLOCK, BoxType2.GRID_ITEM));
        childFormatters.put(BoxType.REGION, EnumSet.of(BoxType2.REGION_FLOW_CONTENT, BoxType2.BLOCK, BoxType2.FLOATED));
        childFormatters.put(BoxType.INLINE, EnumSet.of(BoxType2.INLINE, BoxType2.BLOCK, BoxType2.FLOATED, BoxType2.PAGE_FLOAT_ANCHOR));
        childFormatters.put(BoxType.INLINE_DELEGATE, EnumSet.of(BoxType2.INLINE, BoxType2.BLOCK, BoxType2.FLOATED, BoxType2.PAGE_FLOAT_ANCHOR));
        childFormatters.put(BoxType.SIDENOTE, EnumSet.of(BoxType2.BLOCK));
        formatterToChildBoxes = childFormatters;

        // Each box type gets an empty set first, so acceptsFormatter returns false for a box type
        // that no formatter accepts as a child.
        EnumMap<BoxType2, EnumSet<BoxType>> childBoxes = new EnumMap(BoxType2.class);
        for (BoxType2 boxType : BoxType2.values()) {
            childBoxes.put(boxType, EnumSet.noneOf(BoxType.class));
        }
        // The same rule holds for the child map. Every BoxType must be put above, using
        // EnumSet.noneOf for formatters without children, or this loop throws during class
        // initialization.
        for (BoxType formatter : BoxType.values()) {
            for (BoxType2 boxType : childFormatters.get(formatter)) {
                childBoxes.get(boxType).add(formatter);
            }
        }
        boxToChildFormatters = childBoxes;

        // Leaf status is derived, not listed. A formatter is a leaf exactly when its child set
        // above is empty, so FAST_TABLE, TEXT, GENERATED_TEXT, REPLACED_ELEMENT and EMPTY are
        // leaves. Adding a child type to one of them silently makes it a non-leaf.
        EnumSet<BoxType> leafFormatters = EnumSet.noneOf(BoxType.class);
        for (BoxType formatter : BoxType.values()) {
            if (formatterToChildBoxes.get(formatter).isEmpty()) {
                leafFormatters.add(formatter);
            }
        }
        leafFormatterTypes = leafFormatters;
    }

    /**
     * Static method that returns whether the given box type {@link BoxType2} supports the given formatter type {@link BoxType}.
     *
     * @param boxType the box type
     * @param formatterType the formatter type
     * @return {@code true} if the formatter type is supported by the box type. {@code false} otherwise
     */
    public static boolean supportsFormatter(BoxType2 boxType, BoxType formatterType) {
        // Every BoxType2 has an entry after class initialization. A null argument makes get return
        // null and throws NullPointerException.
        return boxToFormatters.get(boxType).contains(formatterType);
    }

    /**
     * Static method that returns whether the given formatter type {@link BoxType} supports the given box type {@link BoxType2}.
     *
     * @param formatterType the formatter type
     * @param boxType the box type
     * @return {@code true} if the box type is supported by the formatter type. {@code false} otherwise
     */
    public static boolean supportsBox(BoxType formatterType, BoxType2 boxType) {
        return formatterToBoxes.get(formatterType).contains(boxType);
    }

    /**
     * Static method that returns whether the given formatter type {@link BoxType} accepts the given box type {@link BoxType2}.
     *
     * @param formatterType the formatter type
     * @param type the child box type
     * @return {@code true} if the child box type is supported by the formatter type. {@code false} otherwise
     */
    public static boolean acceptsBox(BoxType formatterType, BoxType2 type) {
        return formatterToChildBoxes.get(formatterType).contains(type);
    }

    /**
     * Static method that returns whether a box of the given box type {@link BoxType2} may be a child of the given
     * formatter type {@link BoxType}.
     *
     * @param type the child box type
     * @param childLayoutType the parent formatter type
     * @return {@code true} if the box type is accepted as child by the formatter type. {@code false} otherwise
     */
    public static boolean acceptsFormatter(BoxType2 type, BoxType childLayoutType) {
        return boxToChildFormatters.get(type).contains(childLayoutType);
    }

    /**
     * Static method that returns whether the formatting context of the given formatter type {@link BoxType} cannot have
     * any child boxes.
     *
     * @param formatterType the formatter type
     * @return {@code true} if the formatter cannot have any children. {@code false} otherwise
     */
    public static boolean isLeaf(BoxType formatterType) {
        return leafFormatterTypes.contains(formatterType);
    }

    public FormatterFactory(ViewRoot centralSpaceManager) {
        super(centralSpaceManager);
    }

    /**
     * The requested type must be listed for the box's BoxType2, or IllegalArgumentException is
     * thrown before any formatter is built. Each case casts the box to the class its formatter
     * expects. A box of another class fails with ClassCastException.
     */
    public FlowBox createFormatter(LayoutBox box, BoxType type) {
        if (!supportsFormatter(box.getBoxType(), type)) {
            throw new IllegalArgumentException("\"" + box.getBoxType() + "\" box does not support \"" + type + "\" formatter");
        }
        switch (type) {
            case VIEW_ROOT:
                return new PageLayout((ViewRoot) box);
            case PAGE:
                return new PageBoxLayout((PageBox) box);
            case UNDIVIDABLE_CONTAINER:
                return new UndividableFootnote((Container2) box);
            case TABLE:
                return new TableRowGroupLayout((com.dallator.xml.core.view.table2.TableBox) box);
            case TABLE_ROW_GROUP:
                return new com.dallator.xml.core.view.table2.TableRowGroupLayouter((com.dallator.xml.core.view.table2.RowGroupBox) box);
            case TABLE_ROW:
                return new TableRowLayout((TableRow) box);
            case FAST_TABLE:
                return new com.dallator.xml.core.view.table.TableLayout((FastTableBox) box);
            case PAGE_FLOAT:
                return new PageFloatPlacer(box);
            case BLOCK:
                return new com.dallator.xml.core.view.inline.BlockLayout(box);
            case FLEX:
                return new com.dallator.xml.core.view.flex.FlexFormattingContext(box);
            case GRID:
                return new com.dallator.xml.core.view.grid.GridLayout(box);
            case MULTI_COLUMN:
                return new com.dallator.xml.core.view.b.column.MultiColumnFormatter(box);
            case REGION:
                return new com.dallator.xml.core.view.flow.RegionLayout(box);
            case SIDENOTE:
                return new com.dallator.xml.core.view.sidenote.SidenoteAreaLayout((com.dallator.xml.core.view.page.TypedContainer) box);
            case INLINE:
                return new InlineLayout(box);
            case INLINE_DELEGATE:
                return new InlineDelegateFormatter((InlineTextBox) box);
            case TEXT:
                return new TextWrapper((InlineTextBox) box);
            case GENERATED_TEXT:
                return new com.dallator.xml.core.view.inline.ContentGenerator((InlineTextBox) box);
            case REPLACED_ELEMENT:
                return new com.dallator.xml.core.view.layout.replaced.ReplacedElementLayout(box);
            case EMPTY:
                return new EmptyLineBox((InlineTextBox) box);
        }
        // This is reached only for a BoxType without a case above, so every new formatter type
        // needs a case here as well as map entries.
        throw new IllegalArgumentException("invalid formatter type: " + type);
    }

    /**
     * The order of checks decides the result. Fixed box types come first, then table wrappers,
     * replaced elements, flex, grid, region and multi-column, and only then the
     * block-versus-inline analysis. A box matching several of these gets the earliest one.
     */
    public BoxType resolveFormatterType(LayoutBox box) {
        switch (box.getBoxType()) {
            case VIEW_ROOT:
                return BoxType.VIEW_ROOT;
            case CONTINUOUS:
            case COLUMN:
            case REGION_FLOW_CONTENT:
            case SIDENOTE_AREA:
                return BoxType.UNDIVIDABLE_CONTAINER;
            case PAGE:
                return BoxType.PAGE;
            case TABLE:
                return BoxType.TABLE;
            case TABLE_ROW_GROUP:
                return BoxType.TABLE_ROW_GROUP;
            case TABLE_ROW:
                return BoxType.TABLE_ROW;
            case FAST_TABLE:
                return BoxType.FAST_TABLE;
            case FOOTNOTE_AREA:
                return BoxType.BLOCK;
            case CONTENT_CONTAINER:
                // A content container must be a TypedContainer. Container types not listed here
                // get BLOCK.
                switch (((com.dallator.xml.core.view.page.TypedContainer) box).getContainerType2()) {
                    case FOOTNOTE_BLOCK:
                        return BoxType.BLOCK;
                    case FOOTNOTE_FLEX:
                        return BoxType.FLEX;
                    case FOOTNOTE_GRID:
                        return BoxType.GRID;
                    case SIDENOTE:
                        return BoxType.SIDENOTE;
                    default:
                        return BoxType.BLOCK;
                }
            case PAGE_FLOAT_AREA:
            case PAGE_FLOAT_ANCHOR:
                return BoxType.PAGE_FLOAT;
        }
        // The table-wrapper test comes before the replaced-element test, so a wrapper is always
        // BLOCK.
        if (box.isAnyTableWrapper()) {
            return BoxType.BLOCK;
        }
        if (box.isReplacedElement()) {
            return BoxType.REPLACED_ELEMENT;
        }
        CssKeyword display = computeDisplay(box);
        if (display == CssKeyword.FLEX || display == CssKeyword.INLINE_FLEX) {
            return BoxType.FLEX;
        }
        if (display == CssKeyword.GRID || display == CssKeyword.INLINE_GRID) {
            return BoxType.GRID;
        }
        // A flow-from name wins over column settings, so a region box with columns is REGION, not
        // MULTI_COLUMN.
        if (box.getFlowFromName() != null) {
            return BoxType.REGION;
        }
        // Setting a column width alone is enough for MULTI_COLUMN, even when the box counts as
        // single-column.
        if (!box.isSingleColumn() || box.getColumnWidth() != null) {
            return BoxType.MULTI_COLUMN;
        }
        // A page margin box that is not a running-element container falls through to INLINE at the
        // end.
        if (box.isPageMargin()) {
            if (((PageMarginBox) box).isRunningElementContainer()) {
                return BoxType.BLOCK;
            }
        } else if (box.isPageFloat()) {
            if (hasBlockDescendant(box.getElement(), box, null)) {
                return BoxType.BLOCK;
            }
        } else if (box.isTableCell()) {
            return BoxType.BLOCK;
        } else {
            // Boxes that are neither textual, floated nor block must be inline. Any other kind
            // ends in the IllegalStateException below.
            if (!box.isTextual() && !box.isFloated() && !box.isBlock()) {
                if (box.isInline()) {
                    if (NodeUtils.isTextOrCDATA(box.getNode())) {
                        return BoxType.TEXT;
                    }
                    // The text-node test precedes this one, so a text node is TEXT even when its
                    // display is inline-block.
                    if (display == CssKeyword.INLINE_BLOCK) {
                        return BoxType.BLOCK;
                    }
                    if (box.getContent() != null) {
                        return BoxType.GENERATED_TEXT;
                    }
                    // A content value of kind INLINE_SELF does not force delegation and continues
                    // to the element checks.
                    if (box.getContentValue() != null && box.getContentValue().getKind() != ContentWrapper.WrapKind.INLINE_SELF) {
                        return BoxType.INLINE_DELEGATE;
                    }
                    org.w3c.dom.Element option = box.getElement();
                    // An inline box with no element and no content has nothing to format.
                    if (option == null) {
                        return BoxType.EMPTY;
                    }
                    if (box.hasNmPseudo()) {
                        // Passing true makes the check run in a mixed context, so table-part
                        // displays do not make this box a block.
                        if (isBlockContext(option, display, true)) {
                            return BoxType.BLOCK;
                        }
                        return BoxType.INLINE_DELEGATE;
                    } else if (box.isFootnoteCall() || matchesSpecialDisplay(option) || hasGeneratedChild(option, box)) {
                        // a footnote call holds only its ::footnote-call, its element's content is the body's
                        return BoxType.INLINE_DELEGATE;
                    }
                    // A single visible text child is formatted directly as TEXT. Two or more text
                    // runs need the delegate formatter, and none leaves the box EMPTY.
                    int count = countVisibleChildren(option, box);
                    if (count > 1) {
                        return BoxType.INLINE_DELEGATE;
                    }
                    if (count == 1) {
                        return BoxType.TEXT;
                    }
                    return BoxType.EMPTY;
                }
                throw new IllegalStateException("unknown formatting context");
            } else {
                // This branch handles textual, floated or block boxes. Without an element there is
                // nothing to scan, so the box is INLINE.
                org.w3c.dom.Element option = box.getElement();
                if (option == null) {
                    return BoxType.INLINE;
                } else if (box.hasAnyPseudoClass()) {
                    if (box.hasNmPseudo()) {
                        if (isBlockContext(option, display, false)) {
                            return BoxType.BLOCK;
                        }
                    }
                    return BoxType.INLINE;
                } else if (hasBlockDescendant(option, box, null)) {
                    return BoxType.BLOCK;
                }
            }
        }
        return BoxType.INLINE;
    }

    /**
     * Reports whether the element, or a descendant reachable through block-flow elements, would
     * produce a block box. Nothing below a flow-into target is inspected. A null element yields
     * false. parentStyle may be null, in which case it is looked up.
     */
    private boolean hasBlockDescendant(org.w3c.dom.Element parent, LayoutBox box, CascadedStyle parentStyle) {
        if (parent != null) {
            if (matchesDisplayRule(parent)) {
                return true;
            } else if (parent.hasChildNodes() && !box.isFlowIntoTarget()) {
                if (parentStyle == null) {
                    parentStyle = getLayoutContext().getComputedStyle2(parent);
                }
                boolean parentInline = isInlineDisplay(parentStyle);
                Node child;
                // The first pass checks only direct children, so a block child is found without
                // recursing into any sibling subtree.
                for (child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        org.w3c.dom.Element element = (org.w3c.dom.Element) child;
                        CascadedStyle style = getLayoutContext().getComputedStyle2(element);
                        // In an inline parent the context counts as mixed, so table-part children
                        // do not count as blocks there.
                        if (isBlockDisplay(style, element, true, parentInline) || matchesDefaultRule(element)) {
                            return true;
                        }
                    }
                }
                // The second pass descends only into block-flow children. A block nested inside an
                // inline-block, float, absolutely positioned, replaced or display:none child is
                // not counted. Recursion depth follows the element depth.
                for (child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        org.w3c.dom.Element element = (org.w3c.dom.Element) child;
                        CascadedStyle style = getLayoutContext().getComputedStyle2(element);
                        // The child's style is passed down so the recursive call does not look it
                        // up again.
                        if (isBlockFlow(element, style) && hasBlockDescendant(element, box, style)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reports whether an element's content stays in the parent's block flow, which decides whether
     * the descendant scan may enter it. This test reads the declared display, not -ro-display.
     */
    private boolean isBlockFlow(org.w3c.dom.Element element, CascadedStyle style) {
        CssKeyword display = style.getValue(CssProperty.DISPLAY).getIdentValue();
        if (display == CssKeyword.NONE || display == CssKeyword.INLINE_BLOCK || display == CssKeyword.INLINE_TABLE
                || display == CssKeyword.INLINE_FLEX || display == CssKeyword.INLINE_GRID) {
            return false;
        }
        if (style.getValue(CssProperty.POSITION).getIdentValue() == CssKeyword.ABSOLUTE) {
            return false;
        }
        if (isFloated(style)) {
            return false;
        }
        return !com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory.hasReplacedType(style, element);
    }

    private boolean matchesSpecialDisplay(org.w3c.dom.Element element) {
        return element != null && GeneratedContent.matchesAnyRule(GeneratedContent.LIST_MARKER_RULES, getLayoutContext(), element, CssProperty.RO_DISPLAY);
    }

    private boolean hasGeneratedChild(org.w3c.dom.Element element, LayoutBox box) {
        if (element != null && element.hasChildNodes() && !box.isFlowIntoTarget()) {
            org.w3c.dom.Node child = element.getFirstChild();
            while (child != null) {
                if (getBoxTreeBuilder().isGenerated(child)) {
                    return true;
                }
                child = child.getNextSibling();
            }
        }
        return false;
    }

    /**
     * Counts displayed, unsuppressed text or CDATA children, capped at 2. Element children are
     * ignored. For example, text, <b>, text gives 2, and a single text beside elements gives 1.
     * The loop stops at the second hit.
     */
    private int countVisibleChildren(org.w3c.dom.Element element, LayoutBox element1) {
        if (element != null && element.hasChildNodes() && !element1.isFlowIntoTarget()) {
            org.w3c.dom.Node child = element.getFirstChild();
            if (child != null) {
                boolean text = false;
                do {
                    if (isDisplayedText(child) && !getInlineWhiteSpaceCollapser().isCollapsibleNode(child, CssProperty.RO_DISPLAY)) {
                        if (text) {
                            return 2;
                        }
                        text = true;
                    }
                    child = child.getNextSibling();
                } while (child != null);
                if (text) {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * A list-marker rule counts only when it declares a block -ro-display. Any matching break rule
     * counts on its own.
     */
    public boolean matchesDisplayRule(org.w3c.dom.Element element) {
        for (int i = 0, l = GeneratedContent.LIST_MARKER_RULES.length; i < l; i++) {
            GeneratedContent.GeneratedRule rule = GeneratedContent.LIST_MARKER_RULES[i];
            CascadedStyle style = rule.getRuleStyle(getLayoutContext(), element);
            if (rule.matchesContent(style, CssProperty.RO_DISPLAY) && isBlockDisplay(style, null, false, false)) {
                return true;
            }
        }
        return GeneratedContent.matchesAnyRule(GeneratedContent.BREAK_RULES, getLayoutContext(), element, CssProperty.RO_DISPLAY);
    }

    private boolean matchesDefaultRule(org.w3c.dom.Element element) {
        return GeneratedContent.hasOutsidePseudo(getLayoutContext(), element);
    }

    /**
     * A context is a block when the outer display is inline-block, when the element itself has a
     * block display, or when an outside rule declares a block -ro-display for it.
     */
    private boolean isBlockContext(org.w3c.dom.Element element, CssKeyword outerDisplay, boolean innerPseudo) {
        if (outerDisplay == CssKeyword.INLINE_BLOCK || isBlockElement(element, innerPseudo)) {
            return true;
        } else {
            for (GeneratedContent.GeneratedRule rule : GeneratedContent.OUTSIDE_RULES) {
                CascadedStyle style = rule.getRuleStyle(getLayoutContext(), element);
                if (rule.matchesContent(style, CssProperty.RO_DISPLAY) && isBlockDisplay(style, null, false, false)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the displayable text node for the given box. Generated text boxes have none. If the node of the box
     * itself is a text node, then it is returned. Otherwise the first direct child that is a displayable text node
     * (<code>display != none</code>) and is not suppressed is returned.
     * <p/>
     * If the node of the box is not itself a text node and has not got any displayable text node children, then no
     * parent elements are checked. Instead, <code>null</code> is returned.
     *
     * @param box the box for which the text node is returned
     * @return the displayable text node or {@code null}
     */
    public CharacterData getTextNode(InlineTextBox box) {
        if (box.isGeneratedText()) {
            return null;
        } else {
            org.w3c.dom.Node option = box.findNode();
            if (option != null) {
                if (NodeUtils.isTextOrCDATA(option)) {
                    return (CharacterData) option;
                } else {
                    // Only direct children are searched. The cast is valid because isDisplayedText
                    // accepts only text or CDATA nodes.
                    for (org.w3c.dom.Node child = option.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (isDisplayedText(child) && !getInlineWhiteSpaceCollapser().isCollapsibleData((CharacterData) child, box.getWhiteSpace(), CssProperty.RO_DISPLAY)) {
                            return (CharacterData) child;
                        }
                    }
                }
            }
            return null;
        }
    }

    /**
     * The exclusions are tested first. A replaced, table, flex or grid box is never block-like,
     * even when it is anonymous or a table cell. Textual boxes count only in a mixed context.
     */
    public boolean isBlockLikeBox(LayoutBox box, CssKeyword display, boolean mixedContext) {
        if (box.isReplacedElement()
                || display == CssKeyword.TABLE || display == CssKeyword.INLINE_TABLE
                || display == CssKeyword.FLEX || display == CssKeyword.INLINE_FLEX
                || display == CssKeyword.GRID || display == CssKeyword.INLINE_GRID) {
            return false;
        } else if (box.isAnonymous() || box.isTableCell() || display == CssKeyword.INLINE_BLOCK) {
            return true;
        }
        return mixedContext && box.isTextual();
    }

    private boolean isBlockElement(org.w3c.dom.Element element, boolean mixedContext) {
        CascadedStyle style = getLayoutContext().getComputedStyle2(element);
        return isBlockDisplay(style, element, false, mixedContext);
    }

    /**
     * Returns whether the given style denotes a block-like display within the given context.
     * <p/>
     * Specifically, the following conditions arise:
     * <ul>
     * <li>If the display is <code>block</code>, <code>table</code>, <code>list-item</code>, <code>flex</code> or
     * <code>grid</code>, and the float is <code>none</code>, and the position is not <code>absolute</code>
     * or <code>fixed</code>, then it is a block.
     * <li>If the display is as above and the float is <code>-ro-sidenote()</code>, {@code restrictSidenote} is
     * {@code true} and the element is not matched by the sidenote call rule, then it is a block.
     * <li>If the display is <code>table-cell, table-row, table-row-group, table-header-group, table-footer-group</code>
     * or <code>table-caption</code>, then it is a block only if the context is not mixed.
     * </ul>
     *
     * @param style the style
     * @param element the element or {@code null}
     * @param restrictSidenote {@code true} lets a <code>-ro-sidenote()</code> float count as block if the element is
     * not matched by the sidenote call rule, {@code false} never treats a float as block
     * @param mixedContext {@code true} denotes a mixed content scope in which table parts are not block elements
     * @return whether the given style denotes a block-like display
     */
    private boolean isBlockDisplay(CascadedStyle style, org.w3c.dom.Element element, boolean restrictSidenote, boolean mixedContext) {
        // Reads -ro-display. A missing identifier, such as a function value, means not a block.
        CssKeyword display = style.getValue(CssProperty.RO_DISPLAY).getIdentValue();
        if (display == null) {
            return false;
        }
        switch (display) {
            case TABLE_CELL:
            case TABLE_ROW:
            case TABLE_ROW_GROUP:
            case TABLE_HEADER_GROUP:
            case TABLE_FOOTER_GROUP:
            case TABLE_CAPTION:
                // Table parts are blocks only outside a mixed context, whatever their float or
                // position.
                return !mixedContext;
        }
        if (display == CssKeyword.BLOCK || display == CssKeyword.TABLE || display == CssKeyword.FLEX || display == CssKeyword.GRID || display == CssKeyword.LIST_ITEM) {
            ComputedValue floatValue = style.getValue(CssProperty.FLOAT);
            // A floated block-level display counts only as a -ro-sidenote() float, with
            // restrictSidenote set, a known element, and no match by the sidenote call rule. Every
            // other float is not a block.
            if (floatValue.getIdentValue() != CssKeyword.NONE) {
                return restrictSidenote && element != null
                        && floatValue.isFunction(CssFunction.RO_SIDENOTE)
                        && isBlockDisplayValue(display)
                        && !GeneratedContent.SIDENOTE_CALL_RULE.matches(getLayoutContext(), element, CssProperty.RO_DISPLAY);
            }
            // Fixed and absolute positioning take the box out of flow, so it is not a block here.
            CssKeyword position = style.getValue(CssProperty.POSITION).getIdentValue();
            return position != CssKeyword.FIXED && position != CssKeyword.ABSOLUTE;
        }
        return false;
    }

    public static boolean isBlockDisplayValue(CssKeyword display) {
        return display == CssKeyword.BLOCK || display == CssKeyword.TABLE || display == CssKeyword.FLEX || display == CssKeyword.GRID || display == CssKeyword.LIST_ITEM;
    }

    private boolean isFloated(CascadedStyle style) {
        return style.getValue(CssProperty.FLOAT).getIdentValue() != CssKeyword.NONE;
    }

    private boolean isInlineDisplay(CascadedStyle style) {
        return style.getValue(CssProperty.RO_DISPLAY).isIdentValue(CssKeyword.INLINE);
    }

    private boolean isDisplayedText(org.w3c.dom.Node node) {
        if (NodeUtils.isTextOrCDATA(node)) {
            return getLayoutContext().getComputedStyleOfText((CharacterData) node).getValue(CssProperty.RO_DISPLAY).getIdentValue() != CssKeyword.NONE;
        } else {
            return false;
        }
    }

    /**
     * Computes the display value used for formatting. If <code>-ro-display</code> is <code>none</code> for a box of
     * an element without pseudo class, the declared <code>display</code> is used instead when it is not
     * <code>none</code> and the box's style places it as a running element (whose <code>-ro-display</code> the
     * cascade sets to <code>none</code>). Page margin boxes are always inline.
     *
     * @param box the box to be formatted
     * @return the display value
     */
    public CssKeyword computeDisplay(LayoutBox box) {
        // A box without a -ro-display value is treated as INLINE.
        CssKeyword display = box.getIdentValueOrDefault(CssProperty.RO_DISPLAY, CssKeyword.INLINE);
        if (display == CssKeyword.NONE && box.getElement() != null && !box.hasAnyPseudoClass()) {
            final CssKeyword declaredDisplay = box.getIdentValueOrInitial(CssProperty.DISPLAY);
            if (declaredDisplay != CssKeyword.NONE) {
                // This early return skips the page-margin override below. A page margin box is
                // forced to INLINE only when this fallback does not apply.
                if (getRunningElementResolver().runningName(box.getBoxInfo()) != null) {
                    return declaredDisplay;
                }
            }
        }
        return box.isPageMargin() ? CssKeyword.INLINE : display;
    }

    /**
     * The result is a fresh formatter of the type the given formatter reports, not the given
     * instance. T must match the class createFormatter builds for that type, or the caller gets a
     * ClassCastException.
     */
    public final <T extends FlowBox> T castFormatter(T formatter, LayoutBox box) {
        return (T) createFormatter(box, formatter.createLayout());
    }

    /**
     * The text node a text box shows: the box's own node when it is text, else the displayed text
     * child of its element (an inline element with one visible text child is formatted as TEXT).
     */
    public CharacterData findCharacterData(InlineTextBox box) {
        Node node = box.getNode();
        if (NodeUtils.isTextOrCDATA(node)) {
            return (CharacterData) node;
        }
        if (node != null) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (isDisplayedText(child) && !getInlineWhiteSpaceCollapser().isCollapsibleNode(child, CssProperty.RO_DISPLAY)) {
                    return (CharacterData) child;
                }
            }
        }
        return null;
    }
}
