/*
 * Sorts a DOM node, or the direct children of a fragment, into one kind code by asking the kit's
 * table and list toolkits in a fixed priority order and then falling back to a tag-name test.
 * Table checks run first, then list checks, then the block test. A non-null node that fails all of
 * them is reported as INLINE, and only a null node gives NONE. The list and block helpers judge an
 * Element by itself and a DocumentFragment by whether any direct child qualifies; any other node
 * type fails them.
 */
package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.DomUtil;

import java.util.HashSet;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class BlockKindClassifier {
    /**
     * Kind codes are consecutive ints starting at NONE = 0, each one more than the constant before
     * it, so callers compare them by value.
     */
    public static final int NONE = 0;
    public static final int LEAF = NONE + 1;
    public static final int INLINE = LEAF + 1;
    public static final int ROOT = INLINE + 1;
    public static final int BLOCK = ROOT + 1;
    public static final int SECTION = BLOCK + 1;
    public static final int HEADING = SECTION + 1;
    public static final int LIST = HEADING + 1;
    public static final int LIST_ITEM = LIST + 1;
    public static final int TABLE = LIST_ITEM + 1;
    public static final int TABLE_ROW = TABLE + 1;
    public static final int TABLE_CELL = TABLE_ROW + 1;
    public static final int CAPTION = TABLE_CELL + 1;
    public static final int TABLE_GROUP = CAPTION + 1;

    /**
     * Lower-case tag names counted as block-level; built once when the class loads and afterwards
     * only read by isBlockElement.
     */
    private static final HashSet BLOCK_TAGS = createBlockTags();

    /**
     * Supplies the table, list and container toolkits, which are looked up again on every call
     * rather than cached.
     */
    private final XMLEditorKit kit;

    /**
     * Creates an instance of BlockKindClassifier
     */
    BlockKindClassifier(final XMLEditorKit kit) {
        this.kit = kit;
    }

    /**
     * The first passing test decides the kind, so order matters: captions win over rows, rows over
     * cells, and cells over row groups. For example, a node for which both containsTableRows and
     * containsTableCells are true is classified as TABLE_ROW.
     */
    public int classify(final Node node) {
        if (node != null) {
            final TableToolkit tables = kit.getTableToolkit();
            if (tables.containsTableCaptions(node))
                return CAPTION;
            else if (tables.containsTableRows(node))
                return TABLE_ROW;
            else if (tables.containsTableCells(node))
                return TABLE_CELL;
            else if (tables.containsTableHeaderGroupElements(node) || tables.containsTableRowGroupElements(node)
                    || tables.containsTableFooterGroupElements(node))
                return TABLE_GROUP;
            else {
                // The list toolkit is fetched only after every table test has failed.
                final ListToolkit lists = kit.getListToolkit();
                if (isListNode(lists, node))
                    return LIST;
                else if (containsListItem(lists, node))
                    return LIST_ITEM;
                else if (isBlockNode(node))
                    return BLOCK;
                else
                    return INLINE;
            }
        } else
            return NONE;
    }

    /**
     * Text, comment and other nodes that are neither elements nor fragments give false. An empty
     * fragment also gives false, because the loop body never runs.
     */
    private boolean isListNode(final ListToolkit lists, final Node node) {
        if (node != null) {
            if (node instanceof Element)
                return lists.isList(node);
            else if (node instanceof DocumentFragment)
                for (Node current = node.getFirstChild(); current != null; current = current.getNextSibling())
                    if (lists.isList(current))
                        return true;
        }

        return false;
    }

    /**
     * Same shape as isListNode but tests for list items. For a fragment only direct children are
     * examined, not deeper descendants.
     */
    private boolean containsListItem(final ListToolkit lists, final Node node) {
        if (node != null) {
            if (node instanceof Element)
                return lists.isListItem(node);
            else if (node instanceof DocumentFragment)
                for (Node current = node.getFirstChild(); current != null; current = current.getNextSibling())
                    if (lists.isListItem(current))
                        return true;
        }

        return false;
    }

    private boolean isBlockNode(final Node node) {
        if (node != null) {
            if (node instanceof Element)
                return isBlockElement(node);
            else if (node instanceof DocumentFragment) {
                // One block-level child is enough for the whole fragment to count as a block.
                for (Node current = node.getFirstChild(); current != null; current = current.getNextSibling())
                    if (isBlockElement(current))
                        return true;
            }
        }

        return false;
    }

    /**
     * Matches on the lower-cased element name, so "DIV" and "div" both count, or on the container
     * toolkit. The node-type check makes text children of a fragment fail before any name is read.
     */
    private boolean isBlockElement(final Node node) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE &&
            (BLOCK_TAGS.contains(DomUtil.getElementName(node).toLowerCase()) || kit.getContainerToolkit().isContainer(node));
    }


    /**
     * Entries must be lower case, because isBlockElement lower-cases names before the lookup.
     */
    private static HashSet createBlockTags() {
        final HashSet<String> tags = new HashSet<>();
        tags.add("address");
        tags.add("blockquote");
        tags.add("center");
        tags.add("del");
        tags.add("dir");
        tags.add("div");
        tags.add("dl");
        tags.add("fieldset");
        tags.add("form");
        tags.add("h1");
        tags.add("h2");
        tags.add("h3");
        tags.add("h4");
        tags.add("h5");
        tags.add("h6");
        tags.add("hr");
        tags.add("ins");
        tags.add("isindex");
        tags.add("li");
        tags.add("menu");
        tags.add("noframes");
        tags.add("noscript");
        tags.add("ol");
        tags.add("p");
        tags.add("pre");
        tags.add("table");
        tags.add("tbody");
        tags.add("td");
        tags.add("tfooter");
        tags.add("thead");
        tags.add("tr");
        tags.add("ul");

        return tags;
    }
}
