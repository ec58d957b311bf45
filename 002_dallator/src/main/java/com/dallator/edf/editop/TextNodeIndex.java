package com.dallator.edf.editop;

import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * TextNodeIndex builds an index of the text nodes of a range.
 * It allows to determine the offset position of a character given the
 * character data node and the offset within that character data node.
 * The index is built once on construction; if the text content has changed,
 * a new index must be built.
 */

public class TextNodeIndex {

    // ------------------------------------------------------------------------
    // Instance Variables
    // ------------------------------------------------------------------------

    private CaretRange sourceRange;
    private ArrayList nodes;
    private int offsets[];
    private String text;



    // ------------------------------------------------------------------------
    // Methods - Construction
    // ------------------------------------------------------------------------

    public TextNodeIndex(CaretRange range) {
        super();
        this.sourceRange = range;
        build();
    }


    /**
     * offsets[i] holds the end offset of node i in the concatenated text, e.g. nodes "ab" and
     * "cde" give text "abcde" and offsets {2, 5}.
     */
    private void build() {
        nodes = DomDisplayUtils.getTextNodes(sourceRange);
        offsets = new int[nodes.size()];
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < nodes.size(); i++) {
            Node nt = (Node) nodes.get(i);
            text.append(nt.getNodeValue());
            offsets[i] = text.length();
        }
        this.text = text.toString();
    }



    // ------------------------------------------------------------------------
    // Methods - Accessing
    // ------------------------------------------------------------------------

    /**
     * Returns the source text.
     *
     * @return String
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the end offsets. This array must not be modified.
     *
     * @return int[]
     */
    public int[] getOffsets() {
        return offsets;
    }

    /**
     * Returns the list of nodes. This list must not be modified.
     *
     * @return ArrayList
     */
    public ArrayList getNodes() {
        return nodes;
    }

    /**
     * Reports the text node where the given offset is contained.
     * The offset must be zero based.
     *
     * @param offset int
     *
     * @return Node or null if the offset is out of range
     */
    public Node nodeAt(int offset) {
        Node result;
        // An offset equal to the total length passes this check but matches no node, so it returns
        // null; empty text nodes are never returned.
        if ((offset >= 0) && (offsets.length > 0) && offset <= offsets[offsets.length - 1]) {
            int lastOffset = 0;
            int i = 0;
            while (i < offsets.length) {
                int endOffset = offsets[i];
                if ((offset >= lastOffset) && (offset < endOffset)) {
                    return (Node) nodes.get(i);
                }
                lastOffset = endOffset;
                i++;
            }
            result = null;
        }
        else {
            result = null;
        }
        return result;
    }

    /**
     * Returns the offset of a text node within the text;
     *
     * @param node CharacterData
     *
     * @return int or -1 if the node is not indexed
     */
    public int offsetOf(CharacterData node) {
        int result;
        // Uses equals through contains and indexOf; returns the start of the first matching node.
        if ((node != null) && nodes.contains(node)) {
            int index = nodes.indexOf(node);
            //the end offset of the preceding node is the start of this one
            result = (index > 0) ? offsets[index - 1] : 0;
        }
        else {
            result = -1;
        }
        return result;
    }

    /**
     * Returns the char before the given offset (offsets starts at 0).
     * The <code>extent</code> points at the position behind the sought char.
     * For example, for the text "hello" and extent = 1, the character 'h' is
     * returned.
     *
     * @param node CharacterData
     * @param extent int offset within the node
     *
     * @return String or null if position does not exist.
     */
    public String charBefore(CharacterData node, int extent) {
        String res;
        if (text.length() > 0) {
            // An unindexed node gives -1, so extent 1 yields offset 0 and null, while larger
            // extents index into the text as if from its start. The offset is not checked against
            // the end of the text.
            int offset = offsetOf(node) + extent;
            if (offset > 0) {
                char ch = text.charAt(offset - 1);
                res = ch + "";
            }
            else {
                res = null;
            }
        }
        else {
            res = null;
        }
        return res;
    }

    /**
     * Returns the char behind the given offset (offsets starts at 0).
     * The <code>extent</code> points at the position before the sought char.
     *
     * @param node CharacterData
     * @param extent int offset within the node
     *
     * @return String representation of the character or null
     */
    public String charAfter(CharacterData node, int extent) {
        String res;
        if (text.length() > 0) {
            // A negative offset from an unindexed node with extent 0 would throw here.
            int offset = offsetOf(node) + extent;
            if (offset < text.length()) {
                char ch = text.charAt(offset);
                res = ch + "";
            }
            else {
                res = null;
            }
        }
        else {
            res = null;
        }
        return res;
    }
}
