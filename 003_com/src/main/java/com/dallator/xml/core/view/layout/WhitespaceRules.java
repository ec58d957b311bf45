/*
 * Holds per-view-root whitespace settings and answers three questions: whether a box's whitespace
 * matters, whether a box can collapse, and whether a generated space box may be dropped. Switching
 * collapse mode pushes the flag to the inline whitespace collapser and invalidates a currently
 * valid layout, so the next pass applies it. The node filter and the fault-tolerance flag are
 * stored as given.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.layout.text.RangeFactory;

import java.util.function.Predicate;

import org.w3c.dom.Node;

/**
 * Rules for whitespace collapsing
 */
public final class WhitespaceRules extends BoxContextHolder {

    private boolean collapseWhitespace;
    private Predicate<Node> nodeFilter;
    /** Whether a painter that runs out of memory only warns and drops its output (false: it fails). */
    private boolean faultTolerant;

    public WhitespaceRules(ViewRoot context) {
        super(context);
    }

    public void setCollapseWhitespace(boolean collapseWhitespace) {
        // Only a real change touches the collapser and the layout; if the layout is already
        // invalid, it is left for its pending pass.
        if (collapseWhitespace != this.collapseWhitespace) {
            this.collapseWhitespace = collapseWhitespace;
            getInlineWhiteSpaceCollapser().setCollapseAll(collapseWhitespace);
            if (getContext().isLayoutValid()) {
                getContext().invalidateLayoutSelf();
            }
        }
    }

    public boolean getCollapseWhitespace() {
        return collapseWhitespace;
    }

    public void setNodeFilter(Predicate<Node> nodeFilter) {
        this.nodeFilter = nodeFilter;
    }

    public Predicate<Node> getNodeFilter() {
        return nodeFilter;
    }

    public void setFaultTolerant(boolean faultTolerant) {
        this.faultTolerant = faultTolerant;
    }

    public boolean isFaultTolerant() {
        return faultTolerant;
    }

    /**
     * The first decisive check wins: the view root always counts. A box with content is excluded
     * if it is absolutely positioned or its first child blocks whitespace, and it counts if it has
     * an edge pseudo but no child box. Otherwise the answer falls to the anonymous or inline
     * rules, and finally to isInPaginationFlow.
     */
    public boolean isWhitespaceSignificant(LayoutBox box) {
        if (box.isViewRoot()) return true;

        if (box.hasContent()) {
            if (box.isAbsolutelyPositioned()) return false;
            LayoutBox firstChild = box.findFirstChildBox();
            if (firstChild != null && firstChild.blocksWhitespace()) return false;
            if (box.hasEdgePseudo() && firstChild == null) return true;
        }

        if (box.isAnonymous()) {
            if (box.getElement() != null || box.isBorderBox() || box.hasGeneratedContent()) return true;
        } else if (box.isInline()) {
            // An inline box with content counts only when its parent is also inline, so a
            // parentless one gives false.
            if (box.hasContent()) return box.getParent() != null && box.getParent().isInline();
        }

        return box.isInPaginationFlow();
    }

    /**
     * Only boxes without content, block-level boxes or skippable boxes qualify. Any in-flow child,
     * or any block-level child in pagination flow, makes the box collapsible. Otherwise there must
     * be exactly two children, the first with the OPEN pseudo and the second with CLOSE. A
     * childless box qualifies when it is not empty.
     */
    public boolean isCollapsible(LayoutBox box) {
        if (!box.hasContent() || box.isBlockLevel() || RangeFactory.isSkippable(box)) {
            if (box.hasChildren()) {
                LayoutBox child = box.getFirstChild();
                // 0: nothing seen yet, 1: OPEN seen, 2: OPEN followed by CLOSE, -1: no match
                int state = 0;
                do {
                    if (child.isInFlow()) return true;
                    if (child.isBlockLevel()) {
                        if (child.isInPaginationFlow()) return true;
                        state = -1;
                    } else {
                        switch (state) {
                            case 0:
                                state = child.hasPseudo(GeneratedContent.OPEN) ? 1 : -1;
                                break;
                            case 1:
                                state = child.hasPseudo(GeneratedContent.CLOSE) ? 2 : -1;
                                break;
                            default:
                                state = -1;
                                break;
                        }
                    }
                    child = child.getNextSibling();
                } while (child != null);
                return state == 2;
            }
            return !box.isEmpty();
        }
        return false;
    }

    public boolean isRemovableSpace(InlineTextBox tb) {
        // Only generated no-break space boxes qualify, and only while collapsing is on; the text
        // is shaped before it is read.
        if (getCollapseWhitespace() && tb.isGeneratedNbsp()) {
            TextHelper.shapeText(tb);
            final String s = tb.getPseudoContent().getText();
            final int len = s.length();
            // The text must be empty or one of the four listed characters, and the box must both
            // start and end its line.
            if (len == 0 || (len == 1 && "\u00A0\u202F\u2007\u180E".indexOf(s.charAt(0)) >= 0)) {
                if (tb.isEndOfLine() && tb.isStartOfLine()) {
                    // With no filter, every such box is removable; a node that matches the filter
                    // keeps its space.
                    return nodeFilter == null || !nodeFilter.test(tb.getPseudoContent().getNode());
                }
            }

        }
        return false;
    }
}
