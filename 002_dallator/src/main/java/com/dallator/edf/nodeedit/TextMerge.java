/*
 * Merges two adjacent character data siblings into one. Forward, second is removed and its data
 * appended to first; backward, first is removed and its data placed at the start of second. Before
 * either node is removed, a SelectionTarget subclass is applied to the items to remap selection
 * boundaries onto the surviving node, using the package-private first, second and parent fields.
 * Nothing happens unless second directly follows first, they have a parent, and the parent passes
 * the EDIT restriction check or the run is silent.
 */
package com.dallator.edf.nodeedit;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.DirectionalEditOperation;
import com.dallator.edf.editop.RestrictionSets;
import com.dallator.edf.editop.SelectionTarget;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * TextMerge supports the <i>merge</i> of text between two <b>text</b>
 * <b>n</b><i>odes</i>.
 */
public class TextMerge extends DirectionalEditOperation {
    CharacterData first;
    CharacterData second;
    private boolean merged;

    /**
     * Set in doEdit and read by TextMergeEdit to catch boundaries that sit in the parent.
     */
    Node parent;
    private TextMergeEdit undoRecord;

    public TextMerge() {
        this(null);
    }

    /**
     * Creates a TextMerge.
     * 
     * @param kit
     *            the editor kit with which to associate this operation
     */
    public TextMerge(XMLEditorKit kit) {
        super(kit, "Text Merge");
    }

    /**
     * Specifies the first <b>text</b> <b>n</b><i>ode</i> with which to handle the
     * merge operation.
     */
    public void setFirst(CharacterData value) {
        first = value;
    }

    /**
     * Returns the first <b>text</b> <b>n</b><i>ode</i> with which to handle
     * the merge operation.
     */
    public CharacterData getFirst() {
        return first;
    }

    /**
     * Specifies the second <b>text</b> <b>n</b><i>ode</i>, which has to follow
     * <b>first</b> directly.
     */
    public void setSecond(CharacterData value) {
        second = value;
    }

    /**
     * Returns the second <b>text</b> <b>n</b><i>ode</i> of the merge
     * operation.
     */
    public CharacterData getSecond() {
        return second;
    }

    /**
     * Returns true if both nodes have been merged; false otherwise.
     */
    public boolean isMerged() {
        return merged;
    }

    @Override
    public void doEdit() {
        reset();

        if (first != null && second != null) {
            // Requires second to be first's immediate next sibling; otherwise merged stays false.
            if (first.getNextSibling() == second) {
                parent = first.getParentNode();

                XMLEditorKit kit = getEditorKit();

                if (parent != null) {
                    if (isSilent() || !kit.isRestrictedNode(parent, true, RestrictionSets.EDIT)) {
                        ensureUndoRecord();
                        // Applied before any DOM change.
                        undoRecord.applyTo(getItems());

                        if (isForward()) {
                            parent.removeChild(second);
                            first.appendData(second.getData());
                        } else {
                            parent.removeChild(first);
                            second.insertData(0, first.getData());
                        }
                        merged = true;
                    }
                }
            }
        }
    }

    private void reset() {
        merged = false;
    }

    private void ensureUndoRecord() {
        if (undoRecord == null) {
            undoRecord = new TextMergeEdit();
        }
    }

    final class TextMergeEdit extends SelectionTarget {
        private int startLength;
        private int cachedIndex;

        @Override
        public void applyTo(List changes) {
            // first's length before the merge; every shift below adds it. −2 marks the cached
            // sibling index as not yet computed in this pass.
            startLength = first.getLength();
            cachedIndex = -2;
            super.applyTo(changes);
        }

        @Override
        protected void processRange() {
            Node on = getContainer();

            if (isForward()) {
                if (on == second) {
                    // Example: first "ab" (startLength 2) and a boundary at (second, 1) give
                    // (first, 3).
                    setBoundary(first, startLength + getOffset());
                } else if (on == parent) {
                    int index = getOffset();
                    // Calling indexOfSecond here also fills cachedIndex before the else-if reads
                    // it. Parent offsets past second drop by one, since one child is removed.
                    if (index > indexOfSecond()) {
                        setOffset(index - 1);
                    } else if (index == cachedIndex) {
                        setBoundary(first, startLength);
                    }
                }

            } else {
                if (on == first) {
                    // Keeps the offset, because first's text goes at the start of second.
                    setBoundaryNode(second);
                } else if (on == second) {
                    // Example: startLength 2 and a boundary at (second, 1) give (second, 3).
                    setOffset(getOffset() + startLength);
                } else if (on == parent) {
                    int index = getOffset();
                    if (index > indexOfSecond()) {
                        setOffset(index - 1);
                    } else if (index == cachedIndex) {
                        // The point between the two nodes maps to just after the text moved over
                        // from first.
                        setBoundary(second, startLength);
                    }
                }
            }
        }

        private int indexOfSecond() {
            if (cachedIndex == -2) {
                cachedIndex = com.dallator.util.dom.DomUtil.indexOf(second);
            }
            return cachedIndex;
        }
    }
}
