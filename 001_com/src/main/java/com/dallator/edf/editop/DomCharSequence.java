/*
 * Joins the values of all text nodes in a container into one string and maps offsets in that
 * string back to individual nodes. loadText runs once in the constructor, so later DOM edits are
 * not reflected. The previous and next character lookups turn a node-relative offset into a string
 * offset through getOffset.
 */
package com.dallator.edf.editop;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

public class DomCharSequence {

    private BoundaryContainer container;
    
    private ArrayList textNodes;

    // cumulative end offset of each text node within the text
    private int[] lengths;

    private String text;

    public DomCharSequence(BoundaryContainer inContainer) {
        container = inContainer;
        
        loadText();
    }

    /**
     * lengths holds running totals: nodes "ab" and "cde" give text "abcde" and lengths [2, 5].
     */
    private void loadText() {
        textNodes = RangeToolkit.getAllTextNodes(container);
        lengths = new int[textNodes.size()];
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < textNodes.size(); i++) {
            buffer.append(((Node)textNodes.get(i)).getNodeValue());
            lengths[i] = buffer.length();
        }

        text = buffer.toString();
    }

    public String getText() {
        return text;
    }

    public int[] getLengths() {
        return lengths;
    }
    
    public ArrayList getTextNodes() {
        return textNodes;
    }
    
    /**
     * Returns the node whose span, from the previous total up to but excluding its own, holds the
     * offset; with lengths [2, 5], offset 3 falls in 2 to 5 and maps to the second node.
     */
    public Node getNode(int inOffset) {
        if (lengths.length > 0 && inOffset >= 0 && inOffset <= lengths[lengths.length - 1]) {
            int start = 0;
            for (int i = 0; i < lengths.length; i++) {
                int len = lengths[i];
                if (inOffset >= start && inOffset < len) {
                    return (Node) textNodes.get(i);
                }
                start = len;
            }
        }

        return null;
    }

    /**
     * A node starts at the total of the node before it, or 0 for the first; with lengths [2, 5]
     * the second node starts at 2. A node not in the list gives -1.
     */
    public int getOffset(CharacterData inNode) {
        if (inNode != null && textNodes.contains(inNode)) {
            int nodeIndex = textNodes.indexOf(inNode);
            int offset = 0;
            if (nodeIndex > 0) {
                offset = lengths[nodeIndex - 1];
            }
            return offset;
        }
        
        return -1;
    }

    /**
     * inNode is expected to be one of the collected nodes; in "abcde", offset 1 in the second node
     * becomes 3 and yields "c". Null comes back for empty text or the very start.
     */
    public String getPreviousCharacter(CharacterData inNode, int inOffset) {
        if (text.length() > 0) {
            int offset = getOffset(inNode) + inOffset;

            if (offset > 0) {
                return "" + text.charAt(offset - 1);
            }
        }

        return null;
    }

    /**
     * Uses the same offset without stepping back, so offset 1 in the second node of "abcde" yields
     * "d"; null comes back at or past the end.
     */
    public String getNextCharacter(CharacterData inNode, int inOffset) {
        if (text.length() > 0) {
            int offset = getOffset(inNode) + inOffset;

            if (offset >= 0 && offset < text.length()) {
                return "" + text.charAt(offset);
            }
        }

        return null;
    }

}
