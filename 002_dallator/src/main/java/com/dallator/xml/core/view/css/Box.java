/*
 * Defines the abstract node type of the CSS layout tree. Each box holds a DOM node, a parent, a
 * child list, two kinds of twin chains, a layout state and a lazily built computed style. Children
 * form a list through firstChild and nextSibling, and the first child's previousSibling holds the
 * last child. insertBefore and remove relink siblings and keep childCount and the view root's tree
 * structure manager in step. Layout state runs 0 normal, 1 needs layout, 2 needs style:
 * setLayoutState raises it and carries it up the ancestors, while updateStyle lowers it to 1 by
 * restyling downward.
 */
package com.dallator.xml.core.view.css;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.tablelayout.ColumnStyle;
import com.dallator.xml.core.view.css.tablelayout.GeneratedContentStyle;
import com.dallator.xml.core.view.css.tablelayout.Placement;
import com.dallator.xml.core.view.css.tablelayout.TableLayout;
import com.dallator.xml.core.view.css.tablelayout.TextBlockStyle;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;
import com.dallator.xml.core.view.css.text.WeakViewSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.traverse.NodeFilter2;
import com.dallator.xml.core.view.css.scope.ScopeProvider;
import com.dallator.xml.core.view.css.floating.BoxLayouter2;
import com.dallator.xml.core.view.css.floating.TextContent;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The abstract base class for all <em>CSS Boxes</em> which are used as the
 * nodes of the layout tree.
 */
public abstract class Box implements Comparable<Box> {

    /**
     * Values returned by getBoxViewType and compared by the type tests further down. isOutMostBox
     * and getUndividableContainer use their own separate container codes 0 to 4, not these values.
     */
    public static final short UNKNOWN_BOX_VIEW_TYPE = -1;
    public static final short VIEWROOT_BOX_VIEW_TYPE = 0;
    public static final short INLINE_BOX_VIEW_TYPE = 1;
    public static final short BLOCK_BOX_VIEW_TYPE = 2;
    public static final short FLOATED_BOX_VIEW_TYPE = 3;
    public static final short TABLE_ROW_GROUP_BOX_VIEW_TYPE = 4;
    public static final short TABLE_ROW_BOX_VIEW_TYPE = 5;
    public static final short TABLE_CELL_BOX_VIEW_TYPE = 6;
    public static final short PAGE_BOX_VIEW_TYPE = 7;
    public static final short PAGE_MARGIN_BOX_VIEW_TYPE = 8;
    public static final short PAGE_NOTE_BOX_VIEW_TYPE = 9;
    public static final short REGION_FLOW_CONTENT_BOX_VIEW_TYPE = 10;
    public static final short COLUMN_BOX_VIEW_TYPE = 11;
    public static final short CONTINUOUS_BOX_VIEW_TYPE = 12;
    public static final short LINE_BOX_VIEW_TYPE = 13;
    /**
     * Layout states stored in layoutState. The needs-style state 2 has no named constant and is
     * written as a literal, for example in getLayoutStateMessage, needsStyle and insertInDomOrder.
     */
    private final static short NO_LAYOUT_STATE = -1;
    private final static short NORMAL_LAYOUT_STATE = 0;
    private final static short NEED_LAYOUT_STATE = 1;
    /**
     * A reference to the DOM node, on which this <em>CSS Box</em> is based on.
     */
    NodeImpl node;
    /**
     * Cache for getNodeDepth; -1 means it has not been computed yet.
     */
    private int nodeDepth = -1;
    /**
     * An id number assigned by the view root; 0 for boxes created without one.
     */
    private final int boxId;
    /**
     * A reference to the ViewRoot of this Box. Not set for detached trees.
     */
    ViewRoot viewRoot;
    /**
     * The parent Box of this Box. Might be null for the viewRoot or a detached tree.
     * Don't set manually.
     */
    private Box parentBox;
    /**
     * A reference to the first child of this Box.
     * Don't set manually.
     */
    Box firstChild;
    /**
     * A reference to the next sibling of this Box.
     * Don't set manually.
     */
    Box nextSibling;
    /**
     * A reference to the previous sibling of this Box. The first child
     * references the last child here.
     * Don't set manually.
     */
    private Box previousSibling;
    /**
     * A reference to the previous Twin of this Box.
     * Don't set manually.
     */
    private Box previousTwin;
    /**
     * A reference to the next Twin of this Box.
     * Don't set manually.
     */
    private Box nextTwin;
    /**
     * A reference to the previous Fraternal Twin of this Box.
     * Don't set manually.
     */
    private Box previousFraternalTwin;
    /**
     * A reference to the next Fraternal Twin of this Box.
     * Don't set manually.
     */
    private Box nextFraternalTwin;
    /**
     * Set by package code through setRelatedFootnote and only read back here.
     */
    private FloatBox relatedFootnote;
    /**
     * The number of direct children of this Box.
     */
    private int childCount;
    /**
     * 0 = normal, 1 = needs layout, 2 = needs style.
     */
    private short layoutState = 2;
    /**
     * Built lazily by getComputedStyle through createComputedStyle. It is cleared by
     * resetComputedStyle and by setLayoutState when a box is raised to needs-style, so the next
     * read builds a new declaration.
     */
    private ComputedCSSStyleDeclaration computedStyle;
    private short[] styleRangeRelations;
    /**
     * Read and written only through setHasBeenSplitted and the no-argument hasBeenSplitted. The
     * hasBeenSplitted(short) overload does not consult it and asks the layouter about the
     * enclosing container instead.
     */
    private boolean hasBeenSplitted;
    /**
     * Created on demand by getViewCharSequence. It is invalidated when the layout state is
     * actually lowered and dropped by clearViewCharSequence.
     */
    WeakViewSequence viewCharSequence;
    /**
     * Created on demand by getScopeData and cleared whenever setComputedStyle installs a new
     * style.
     */
    private ScopeProvider scopeData;

    /**
     * Registering with the view root gives the box its id from nextLayoutIndex. A box built
     * without a view root keeps id 0 and is not registered. The node is cast to NodeImpl, so the
     * DOM node must be of that implementation or null.
     */
    public Box(Node domNode, ViewRoot viewRoot) {
        this.node = (NodeImpl) domNode;
        if (viewRoot != null) {
            this.viewRoot = viewRoot;
            this.boxId = viewRoot.nextLayoutIndex();
            viewRoot.registerBox(this);
        } else {
            boxId = 0;
        }
    }

    /**
     * Builds a debug label, for example "[state: NEED_LAYOUT]" for state 1. Any value outside 0 to
     * 2 is reported as an undefined state.
     */
    public String getLayoutStateMessage() {
        StringBuffer buffer = new StringBuffer("[state: ");
        switch (getLayoutState()) {
            case NORMAL_LAYOUT_STATE: {
                buffer.append("NORMAL");
                break;
            }
            case NEED_LAYOUT_STATE: {
                buffer.append("NEED_LAYOUT");
                break;
            }
            case 2: {
                buffer.append("NEED_STYLE");
                break;
            }
            default: {
                buffer.append("UNDEFINED STATE !!!");
            }
        }
        return buffer.append(']').toString();
    }

    /**
     * Returns the identifier assigned to this box by its view root.
     * @return The box identifier.
     */
    public int getId() {
        return boxId;
    }

    public final Box getFirstChild() {
        return firstChild;
    }

    /**
     * Skips children whose isNormalFlow is false, walking forward from the first child. Returns
     * null when no child qualifies or there are no children.
     */
    public final Box getFirstNormalFlowChild() {
        Box child = getFirstChild();
        while (child != null && !child.isNormalFlow()) {
            child = child.getNextSibling();
        }
        return child;
    }

    /**
     * Mirror of getFirstNormalFlowChild, walking backward from the last child.
     */
    public final Box getLastNormalFlowChild() {
        Box child = getLastChild();
        while (child != null && !child.isNormalFlow()) {
            child = child.getPreviousSibling();
        }
        return child;
    }

    public final Box getPreviousTwin() {
        return previousTwin;
    }

    /**
     * Twin setters change only this side of the link. The caller must set the matching link on the
     * other box, as remove(true) does when it splices a box out of the chain.
     */
    public final void setPreviousTwin(Box previous) {
        previousTwin = previous;
    }

    public final boolean hasPreviousTwin() {
        return previousTwin != null;
    }

    public final Box getNextTwin() {
        return nextTwin;
    }

    public final void setNextTwin(Box next) {
        nextTwin = next;
    }

    public final boolean hasNextTwin() {
        return nextTwin != null;
    }

    public final Box getPreviousFraternalTwin() {
        return previousFraternalTwin;
    }

    public final void setPreviousFraternalTwin(Box previousFraternalTwin) {
        this.previousFraternalTwin = previousFraternalTwin;
    }

    public final boolean hasPreviousFraternalTwin() {
        return previousFraternalTwin != null;
    }

    /**
     * Prefers the plain twin link over the fraternal one. The assert states that a box is not
     * expected to have both kinds of previous link at the same time.
     */
    public final Box getPreviousAnyTwin() {
        if (previousTwin != null) {
            assert previousFraternalTwin == null;
            return previousTwin;
        }
        return previousFraternalTwin;
    }

    public final boolean hasPreviousAnyTwin() {
        return previousTwin != null || previousFraternalTwin != null;
    }

    public final Box getNextFraternalTwin() {
        return nextFraternalTwin;
    }

    public final void setNextFraternalTwin(Box nextFraternalTwin) {
        this.nextFraternalTwin = nextFraternalTwin;
    }

    public final boolean hasNextFraternalTwin() {
        return nextFraternalTwin != null;
    }

    /**
     * Same rule as getPreviousAnyTwin, on the following side.
     */
    public final Box getNextAnyTwin() {
        if (nextTwin != null) {
            assert nextFraternalTwin == null;
            return nextTwin;
        }
        return nextFraternalTwin;
    }

    public final boolean hasNextAnyTwin() {
        return nextTwin != null || nextFraternalTwin != null;
    }

    /**
     * Counts only plain twin links; hasAnyTwins counts both kinds.
     */
    public final boolean hasTwins() {
        return nextTwin != null || previousTwin != null;
    }

    public final boolean hasFraternalTwins() {
        return nextFraternalTwin != null || previousFraternalTwin != null;
    }

    public final boolean hasAnyTwins() {
        return nextTwin != null || previousTwin != null
                || nextFraternalTwin != null || previousFraternalTwin != null;
    }

    /**
     * Follows only plain twin links, so the walk stops where the chain continues through a
     * fraternal link. getFirstAnyTwin crosses both kinds.
     */
    public final Box getFirstTwin() {
        Box twin = this;
        while (twin.previousTwin != null) {
            twin = twin.previousTwin;
        }
        return twin;
    }

    public final Box getLastTwin() {
        Box twin = this;
        while (twin.nextTwin != null) {
            twin = twin.nextTwin;
        }
        return twin;
    }

    /**
     * Walks back step by step through getPreviousAnyTwin, which may mix plain and fraternal links.
     * Returns this box when it has no predecessor.
     */
    public final Box getFirstAnyTwin() {
        Box twin = this;
        while (twin.hasPreviousAnyTwin()) {
            twin = twin.getPreviousAnyTwin();
        }
        return twin;
    }

    public final Box getLastAnyTwin() {
        Box twin = this;
        while (twin.hasNextAnyTwin()) {
            twin = twin.getNextAnyTwin();
        }
        return twin;
    }

    public final Box getNextSibling() {
        return nextSibling;
    }

    /**
     * Same skipping rule as getFirstNormalFlowChild, applied to the following siblings.
     */
    public final Box getNextNormalFlowSibling() {
        Box sibling = getNextSibling();
        while (sibling != null && !sibling.isNormalFlow()) {
            sibling = sibling.getNextSibling();
        }
        return sibling;
    }

    /**
     * A first child's raw previousSibling points at the last child, so it is masked to null here.
     * A box without a parent returns its raw field, which remove has set to null.
     */
    public final Box getPreviousSibling() {
        return isFirstChild() ? null : previousSibling;
    }

    public final Box getPreviousNormalFlowSibling() {
        Box sibling = getPreviousSibling();
        while (sibling != null && !sibling.isNormalFlow()) {
            sibling = sibling.getPreviousSibling();

        }
        return sibling;
    }

    /**
     * Descends along first children to the deepest leftmost box. Returns this box itself when it
     * has no children.
     */
    public final Box getFirstDescendant() {
        Box firstDescendant = getFirstChild();
        if (firstDescendant != null) {
            Box firstDescendantChild = firstDescendant.getFirstChild();
            while (firstDescendantChild != null) {
                firstDescendant = firstDescendantChild;
                firstDescendantChild = firstDescendant.getFirstChild();
            }
            return firstDescendant;
        }
        return this;
    }

    /**
     * Descends along last children to the deepest rightmost box, or returns this box when it has
     * none. iteratePreviousBoxViewNode uses it to find the box just before a subtree.
     */
    public final Box getLastDescendant() {
        Box lastDescendant = getLastChild();
        if (lastDescendant != null) {
            Box lastDescendantChild = lastDescendant.getLastChild();
            while (lastDescendantChild != null) {
                lastDescendant = lastDescendantChild;
                lastDescendantChild = lastDescendant.getLastChild();
            }
            return lastDescendant;
        }
        return this;
    }

    /**
     * Uses the circular back link: the first child's previousSibling is the last child, so this
     * takes constant time.
     */
    public final Box getLastChild() {
        return firstChild == null ? null : firstChild.previousSibling;
    }

    /**
     * Casts to BoxView, so the child must be a BoxView. first=true gives the first child and false
     * the last.
     */
    public final BoxView getChild(boolean first) {
        return (BoxView) (first ? getFirstChild() : getLastChild());
    }

    final BoxView getNormalFlowChild(boolean first) {
        return (BoxView) (first ? getFirstNormalFlowChild() : getLastNormalFlowChild());
    }

    /**
     * previous=true gives the masked previous sibling, so a first child gets null rather than the
     * last child.
     */
    public final BoxView getSibling(boolean previous) {
        return (BoxView) (previous ? getPreviousSibling() : nextSibling);
    }

    final BoxView getNormalFlowSibling(boolean previous) {
        return (BoxView) (previous ? getPreviousNormalFlowSibling() : getNextNormalFlowSibling());
    }

    final BoxView getTwin(boolean previous) {
        return (BoxView) (previous ? getPreviousTwin() : getNextTwin());
    }

    /**
     * Traverses the tree using depth-order algorithm. Means first sub-boxes are
     * searched, then next sibling boxes. Returns if there are no more boxes to
     * traverse.
     *
     * @return it null, no more boxes are reachable from this box. Otherwise, the
     * next box.
     */
    public final Box iterateNextBoxViewNode() {
        Box next;
        // Pre-order step: a child comes first. With no children, the walk moves to the next
        // sibling of this box or of its closest ancestor that has one. The walk is not bounded to
        // a subtree, so callers that need a bound check ancestry themselves, as findDomPosition
        // does.
        if (hasChildren()) {
            next = firstChild;
        } else {
            next = iterateNextBoxViewNodeSkipSubtree();
        }
        return next;
    }

    /**
     * Traverses the tree using depth-order algorithm. But first, all sub-boxes
     * of the current box are ignored. Means the next sibling box is searched
     * and returend. If there are no more boxes reacheable, null is returned.
     *
     * @return null if no more boxes are reachable, otherwise the next sibling of
     * this box or of its nearest ancestor that has one.
     */
    public final Box iterateNextBoxViewNodeSkipSubtree() {
        // A box's own next sibling comes first. Otherwise the climb returns the first ancestor's
        // next sibling, and null once the root is passed.
        if (nextSibling != null) {
            return nextSibling;
        }
        Box next;
        Box parent = getParent();
        while (parent != null) {
            if (parent.nextSibling != null) {
                next = parent.nextSibling;
                return next;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Reverse pre-order step: the previous sibling's deepest last descendant comes just before
     * this box, and without a previous sibling the parent does. Example: for parent P with
     * children A (holding a1, a2) and B, stepping back from B gives a2, and from a1 gives A.
     */
    public final Box iteratePreviousBoxViewNode() {
        if (getPreviousSibling() != null) {
            return getPreviousSibling().getLastDescendant();
        }
        return getParent();
    }

    /**
     * Iterates the subtree of this box with a given node filter and stops at the
     * first box whose filter result differs from <code>stopvalue</code>.
     *
     * @param filter      the filter applied to the boxes.
     * @param includeSelf whether this box itself is tested first.
     * @param reverse     whether the subtree is walked from the last child backwards.
     * @param stopvalue   the filter result that lets the iteration continue.
     * @return <code>!stopvalue</code> if the iteration stopped at a box,
     * <code>stopvalue</code> otherwise.
     */
    public final boolean iterateSubTree(NodeFilter2 filter,
            boolean includeSelf,
            boolean reverse,
            boolean stopvalue) {
        // Uses XOR with stopvalue. With stopvalue true the walk continues while the filter accepts
        // and stops at the first rejected box. With stopvalue false it stops at the first accepted
        // box.
        if (includeSelf && (filter.accepts((BoxView) this) ^ stopvalue)) {
            return !stopvalue;
        }
        // reverse=false starts at the first child and moves to next siblings; reverse=true starts
        // at the last child and moves to previous siblings. In both directions a parent is tested
        // before its children.
        BoxView current = getChild(!reverse);

        while (current != null && current != this) {
            boolean accepts = filter.accepts(current);
            if (accepts ^ stopvalue) {
                return !stopvalue;
            }
            if (current.hasChildren()) {
                current = current.getChild(!reverse);
            } else {
                if (current.getSibling(reverse) != null) {
                    current = current.getSibling(reverse);
                } else {
                    // Climbs out of finished subtrees until a box below this one has a sibling in
                    // the walking direction. Reaching this box or null ends the outer loop.
                    current = (BoxView) current.getParent();
                    while (current != null && current != this) {
                        BoxView parent = current;
                        current = (BoxView) current.getParent();
                        BoxView sibling = parent.getSibling(reverse);
                        if (sibling != null) {
                            current = sibling;
                            break;
                        }
                    }
                }
            }
        }
        // Reached only when every visited box matched stopvalue.
        return stopvalue;
    }

    /**
     * Returns whatever setRelatedFootnote stored; null until it is set.
     */
    public FloatBox getRelatedFootnote() {
        return relatedFootnote;
    }

    void setRelatedFootnote(FloatBox footnote) {
        this.relatedFootnote = footnote;
    }

    /**
     * Walks children in layout order, where top captions are moved out of the child sequence.
     * Returns the first normal-flow box in that order, or null.
     */
    public final BoxView getTopLayoutedChild() {
        Box child = getFirstLayoutedChild();
        while (child != null && !child.isNormalFlow()) {
            child = child.getNextLayoutedSibling();
        }
        return (BoxView) child;
    }

    public final BoxView getBottomLayoutedChild() {
        Box child = getLastLayoutedChild();
        while (child != null && !child.isNormalFlow()) {
            child = child.getPreviousLayoutedSibling();
        }
        return (BoxView) child;
    }

    /**
     * Skips leading children that are top captions. If no other child is left, it falls back to
     * BlockBox.getCaptionBefore for this box. Each skipped child is cast to BlockBox.
     */
    public final BoxView getFirstLayoutedChild() {
        Box child = getFirstChild();
        while (child != null && child.isTableCaption()
                && ((BlockBox) child).isTopCaption()) {
            child = child.getNextSibling();
        }
        if (child != null) {
            return (BoxView) child;
        } else {
            return BlockBox.getCaptionBefore(this);
        }
    }

    /**
     * A caption returned by BlockBox.getCaptionAfter comes last in layout order, so it wins.
     * Otherwise the last child that is not a top caption is returned.
     */
    final BoxView getLastLayoutedChild() {
        BlockBox lastCaption = BlockBox.getCaptionAfter(this);
        if (lastCaption != null) {
            return (BoxView) lastCaption;
        }
        Box child = getLastChild();
        while (child != null && child.isTableCaption()
                && ((BlockBox) child).isTopCaption()) {
            child = child.getPreviousSibling();
        }
        return (BoxView) child;
    }

    /**
     * A top caption moves on through its own caption chain via getNextCaption. Other boxes skip
     * top-caption siblings. At the end of the list, the parent's caption-before result is
     * returned.
     */
    public final BoxView getNextLayoutedSibling() {
        if (isTableCaption()
                && ((BlockBox) this).isTopCaption()) {
            return ((BlockBox) this).getNextCaption();
        }
        Box sibling = getNextSibling();
        while (sibling != null && sibling.isTableCaption()
                && ((BlockBox) sibling).isTopCaption()) {
            sibling = sibling.getNextSibling();
        }
        if (sibling != null) {
            return (BoxView) sibling;
        } else {
            // return caption before
            return BlockBox.getCaptionBefore(getParent());
        }
    }

    /**
     * Inverse of getNextLayoutedSibling. A top caption without a previous caption steps back to
     * the parent's last child, which requires a parent. Trailing top captions are then skipped.
     */
    final BoxView getPreviousLayoutedSibling() {
        Box sibling;
        if (isTableCaption()
                && ((BlockBox) this).isTopCaption()) {
            BlockBox previousCaption = ((BlockBox) this).getPreviousCaption();
            if (previousCaption != null) {
                return (BoxView) previousCaption;
            }
            sibling = parentBox.getLastChild();
        } else {
            sibling = getPreviousSibling();
        }
        while (sibling != null && sibling.isTableCaption()
                && ((BlockBox) sibling).isTopCaption()) {
            sibling = sibling.getPreviousSibling();
        }
        return (BoxView) sibling;
    }

    final BoxView getEdgeLayoutedChild(boolean first) {
        return (first ? getFirstLayoutedChild() : getLastLayoutedChild());
    }

    final BoxView getAdjacentLayoutedSibling(boolean previous) {
        return (previous ? getPreviousLayoutedSibling() : getNextLayoutedSibling());
    }

    /**
     * Walks from whichever end is closer. Indexes below childCount/2 go forward from the first
     * child; the others go backward from the last. Example: with 5 children, index 1 takes one
     * forward step, and index 3 takes one backward step from index 4. Out-of-range indexes give
     * null.
     */
    public Box getChild(int index) {
        if (index < 0 || index >= childCount) {
            return null;
        }
        Box child;
        if (index < childCount / 2) {
            child = getFirstChild();
            int i = 0;
            while (child != null && i < index) {
                child = child.getNextSibling();
                i++;
            }
        } else {
            child = getLastChild();
            int i = childCount - 1;
            while (child != null && i > index) {
                child = child.getPreviousSibling();
                i--;
            }
        }
        return child;
    }

    public final int getChildCount() {
        return childCount;
    }

    /**
     * Returns -1 for null or for a box that is not a direct child of this box. Otherwise it
     * delegates to getIndex.
     */
    public int indexOf(Box box) {
        if (box != null && box.parentBox == this) {
            return box.getIndex();
        }
        return -1;
    }

    public final Box getParent() {
        return parentBox;
    }

    void setParent(Box parent) {
        this.parentBox = parent;
    }

    /**
     * Climbs past parents for which isDetachable is true and returns the first other ancestor.
     * That test covers anonymous non-column boxes with fewer than two children, or outside
     * pseudo-element boxes. Returns null for a box without a parent.
     */
    public final Box getNonFillerWithSingleChildParent() {
        if (this.parentBox != null) {
            Box p = this.parentBox;
            while (p.isDetachable()) {
                p = p.getParent();
            }
            return p;
        }
        return null;
    }

    /**
     * Calculates the index of this <code>Box</code> relative to its parent which
     * also maybe <code>null</code> if this <code>Box</code> is a root
     * box.
     * @return The index if the parent is not <code>null</code>; else
     *         zero.
     */
    public final int getIndex() {
        if (parentBox == null) {
            return 0; // root box
        }
        // The last child's index comes straight from childCount. Other children are counted
        // forward from the parent's first child.
        if (isLastChild()) {
            return parentBox.getChildCount() - 1;
        }

        Box current = parentBox.getFirstChild();
        // "current == null" is not possible
        if (current == this) {
            return 0;
        }

        int i = 0;
        while (current != this) {
            current = current.getNextSibling();
            i++;
            // "current == null" is not possible
        }
        return i;
    }

    /**
     * Returns the boxes from the root down to this <code>Box</code>.
     * @return All boxes on the parent chain of this <code>Box</code>, root first.
     */
    public final Box[]
            getPath() {
        return getPath(null);
    }

    /**
     * Builds the chain from just below ancestor down to this box, with this box last. The array
     * size comes from getDistance. Example: for C with parent B and grandparent A, getPath(A) is
     * [B, C] and getPath(null) is [A, B, C]. If ancestor is this box, the array is empty.
     */
    public final Box[] getPath(Box ancestor) {
        int size = this.getDistance(ancestor);
        if (size != -1) {
            // Only if the given ancestor is directly reachable from
            // this instance.
            // If null is passed as an ancestor this expression holds.
            Box[] path = new Box[size];
            Box current = this;
            for (int i = size - 1; i >= 0; i--) {
                path[i] = current;
                current = current.getParent();
            }
            return path;
        }

        return null;
    }

    /**
     * Counts parent steps from this box to ancestor, or returns -1 when ancestor is not on the
     * chain. With null it counts past the root, so the result is getBoxDepth() + 1; for the C of
     * getPath's example that is 3.
     */
    public final int getDistance(Box ancestor) {
        Box current = this;
        int size = 0;
        while (current != null && current != ancestor) {
            current = current.getParent();
            size++;
        }
        if (current == ancestor) {
            return size;
        }
        return -1;
    }
    
    /**
     * Moves the sibling range from <code>start</code> to <code>end</code>
     * (inclusive) into this box in front of <code>beforeChild</code>.
     *
     * @param start the first box of the range.
     * @param end the last box of the range. If null, only <code>start</code> is moved.
     * @param beforeChild the child in front of which the range is inserted. May be null.
     * If null, the range is appended at the end of this box.
     */
    public void insertChildren(Box start, Box end, Box beforeChild) {
        // All checks run before any relinking, so a rejected call leaves the tree unchanged.
        if (start == null) {
            throw new RuntimeException("At least start node should be given.");
        } else if (end != null && start.parentBox != end.parentBox) {
            throw new RuntimeException("Can't create anonymous BoxView above nodes that aren't siblings.");
        } else if (end != null && start.getIndex() > end.getIndex()) {
            throw new RuntimeException("start node should be in front of end node.");
        } else if (beforeChild != null && beforeChild.parentBox == start.parentBox && beforeChild.getIndex() > start.getIndex()
                && (end == null || beforeChild.getIndex() < end.getIndex())) {
            throw new RuntimeException("refchild should not be between start and end");
        }
        // A null end means a range of just start.
        Box child = start;
        if (end == null) {
            end = start;
        }
        Box next;
        // nextSibling is read before each move, because insertBefore takes the child out of its
        // old list and clears its links. The loop stops at end, which the final call then moves.
        for (; child != end; child = next) {
            next = child.nextSibling;
            insertBefore(child, beforeChild);
        }
        insertBefore(child, beforeChild);
    }

    /**
     * Appends a range of sibling boxes to this box.
     *
     * @param start A start  <code>Box</code> of a Box list
     * @param end An end  <code>Box</code> of a Box list
     * @see #insertChildren(Box,Box, Box)
     */
    public void appendChildren(Box start, Box end) {
        insertChildren(start, end, null);
    }
    
    //--------------------------------------------------------
    //------------ Adding of children and Boxes ---------------
    //-------------------------------------------------------- 
    
    /**
     * Appends the given box as the last child of this box.
     *
     * @param child A box to append to this box.
     */
    public void appendChild(Box child) {
        insertBefore(child, null);
    }

    /**
     * Unlinks this box from its parent's child list. A box without a parent or without a
     * previousSibling link is returned unchanged. With detachTwins true, the twin and fraternal
     * chains are spliced so the neighbours link to each other. With false those links stay;
     * insertBefore passes false, so a moved box keeps its twins.
     */
    public Box remove(boolean detachTwins) {
        if (this.parentBox != null && previousSibling != null) {
            // The tree structure manager is told before any link changes, while the box is still
            // in its old position.
            this.viewRoot.getTreeStructureManager().boxRemoved((BoxView) this);
            // When the first child is removed, the next child becomes first and takes over the
            // back link to the last child. If it was the only child, firstChild becomes null.
            if (isFirstChild()) {
                parentBox.firstChild = nextSibling;
                if (nextSibling != null) {
                    nextSibling.previousSibling = previousSibling;
                }
            } else {
                // When the last child is removed, the first child's back link moves to the new
                // last child. The previous sibling is then linked forward past this box, and the
                // next sibling backward.
                if (isLastChild()) {
                    parentBox.firstChild.previousSibling = previousSibling;
                }
                getPreviousSibling().nextSibling = nextSibling;
                if (nextSibling != null) {
                    this.nextSibling.previousSibling = previousSibling;
                    assert nextSibling.previousSibling != nextSibling;
                }
            }
            if (detachTwins) {
                if (previousTwin != null) {
                    previousTwin.nextTwin = nextTwin;
                }
                if (nextTwin != null) {
                    nextTwin.previousTwin = previousTwin;
                }
                previousTwin = null;
                nextTwin = null;
                if (previousFraternalTwin != null) {
                    previousFraternalTwin.nextFraternalTwin = nextFraternalTwin;
                }
                if (nextFraternalTwin != null) {
                    nextFraternalTwin.previousFraternalTwin = previousFraternalTwin;
                }
                previousFraternalTwin = null;
                nextFraternalTwin = null;
            }
            // The view root reference is cleared along with the links, so a removed box reports no
            // view root until it is inserted again.
            this.parentBox.childCount--;
            this.viewRoot = null;
            this.setParent(null);
            previousSibling = null;
            nextSibling = null;
            return this;
        }
        return this;
    }

    final void removeFromTree() {
        remove(true);
    }

    /**
     * backwards=true inserts in front of before. false inserts after it, and then a null before
     * makes insertAfter do nothing.
     */
    public void insert(Box child, Box before, boolean backwards) {
        if (backwards) {
            insertBefore(child, before);
        } else {
            insertAfter(child, before);
        }
    }

    /**
     * Inserts <code>child</code> in front of <code>before</code>, or appends it
     * if <code>before</code> is null. The child is removed from its former parent first.
     */
    public void insertBefore(Box child, Box before) {
        // A null child is ignored. A child already in a tree is first removed with remove(false),
        // which keeps its twin links. Inserting an ancestor of this box would create a cycle, so
        // it throws.
        if (child == null) {
            return;
        } else if (child.parentBox != null) {
            if (this.isDescendantOf(child)) {
                throw new RuntimeException("Hierarchy Exception: Trying to insert own ancestor. " + this + " is a descendant of " + child);
            }
            child.remove(false);
        }
        // Append. In an empty list the child becomes both first and last by pointing its
        // previousSibling at itself. Otherwise it links after the old last child and becomes the
        // new target of the first child's back link.
        if (before == null) {
            if (firstChild == null) {
                firstChild = child;
                firstChild.previousSibling = child;
            } else {
                Box lastChild = this.getLastChild();
                if (lastChild == null) {
                    firstChild = child;
                } else {
                    lastChild.nextSibling = child;
                    child.previousSibling = lastChild;
                }
                firstChild.previousSibling = child;
            }
        } else if (before.parentBox != this) {
            throw new RuntimeException(this + " does not have a child " + before + ". Trying to insert " + child + ".");
        } else {
            // The child takes over before's previousSibling. For a first child that value is the
            // back link to the last child, so the circular link is kept.
            if (before.isFirstChild()) {
                firstChild = child;
            } else {
                before.getPreviousSibling().nextSibling = child;
            }
            child.previousSibling = before.previousSibling;
            child.nextSibling = before;
            before.previousSibling = child;
        }
        // The child takes this box's view root. The manager is told only after the links are
        // complete, and this box must have a view root for that call.
        child.setParent(this);
        child.viewRoot = this.viewRoot;
        childCount++;
        this.viewRoot.getTreeStructureManager().boxAdded((BoxView) child);
    }

    /**
     * Inserts <code>child</code> directly after <code>after</code>.
     *
     * @param child A new child to insert.
     * @param after A <em>box</em> , after which the<code>child</code> should be.
     * @see #insertBefore(Box,Box)
     */
    public void insertAfter(Box child, Box after) {
        // A null after is ignored rather than treated as an append. When after is the last child,
        // its null next sibling turns the call into an append through insertBefore.
        if (child == null || after == null) {
            return;
        }
        insertBefore(child, after.getNextSibling());
    }

    /**
     * Gives this box's own DOM boundary point, or null. With twins honoured, a forward search
     * accepts a box that has a previous twin only if it is non-generated text, using an offset
     * from its text run. A backward search rejects any box that has a following twin. Otherwise
     * the point is at the node start, or after its content for after-generated content.
     */
    private BoundaryPoint getDomPosition(boolean after, boolean allowTwins) {
        if (node == null) {
            return null;
        }
        if (allowTwins) {
            if (after) {
                if (hasPreviousAnyTwin()) {
                    if (isContentText() && !isContentGeneratedText()) {
                        return new BoundaryPoint(node, getTextData().getRunInfo().toOffset(getTextData().getOrder()));
                    }
                    return null;
                }
            } else {
                if (hasNextAnyTwin()) {
                    return null;
                }
            }

        }
        return new BoundaryPoint(node, isDOMAfterGeneratedContent() ? BoundaryPoint.lengthOf(node) : 0);
    }

    /**
     * Finds the first box with a DOM position, starting at this box and staying inside its
     * subtree. The forward search uses pre-order. The backward search first descends along last
     * children, then walks reverse pre-order. Leaving the subtree or the tree gives null.
     */
    private BoundaryPoint findDomPosition(boolean after, boolean allowTwins) {
        boolean descend = true;
        Box current = this;
        BoundaryPoint position = current.getDomPosition(after, allowTwins);
        while (position == null) {
            if (after) {
                current = current.iterateNextBoxViewNode();
            } else if (descend) {
                if (current.hasChildren()) {
                    current = current.getLastChild();
                } else {
                    descend = false;
                    current = current.iteratePreviousBoxViewNode();
                }
            } else {
                current = current.iteratePreviousBoxViewNode();
            }
            if (current == null) {
                return null;
            }
            if (!current.isDescendantOf(this)) {
                return null;
            }
            position = current.getDomPosition(after, allowTwins);
        }
        return position;
    }

    /**
     * Tries three searches in a fixed order and returns the first hit. Returns null when no box in
     * the subtree can name a DOM position.
     */
    private BoundaryPoint findAnyDomPosition() {
        // Forward search, honouring twins
        BoundaryPoint p = findDomPosition(true, true);
        if (p != null) {
            return p;
        }
        // Then backward search, honouring twins
        p = findDomPosition(false, true);
        if (p != null) {
            return p;
        }
        // Then forward search ignoring twins
        p = findDomPosition(true, false);
        if (p != null) {
            return p;
        }
        return null;
    }

    /**
     * Returns BoundaryPoint.compare of the two positions, or -32768 (Short.MIN_VALUE) when either
     * box has no DOM position. insertInDomOrder tests for == -1 and >= 0, so that value passes
     * neither test.
     */
    public final short compareBoxDomOrder(Box box) {
        BoundaryPoint thisPosition = this.findAnyDomPosition();
        if (thisPosition != null) {
            BoundaryPoint otherPosition = box.findAnyDomPosition();
            if (otherPosition != null) {
                return BoundaryPoint.compare(thisPosition, otherPosition);
            }
        }
        return -32768;
    }

    /**
     * Compares the tree order of this <code>Box</code> and the given one.
     */
    @Override
    public int compareTo(final Box box) {
        // Orders boxes in tree order. An ancestor sorts before its descendants. Otherwise both
        // boxes are lifted to children of their lowest common ancestor and compared by sibling
        // order. Only -1, 0 or 1 is returned.
        Box self = this;
        Box other = box;
        if (other == self) {
            return 0; // Self comparison
        }

        Box parent1 = self.parentBox;
        Box parent2 = other.parentBox;
        // position ends as depth(other) minus depth(self): each parent of other adds one and each
        // parent of self subtracts one. Example: self at depth 3 and other at depth 5 give 2, so
        // other is lifted two levels before the joint climb.
        int position = 0; // Signed counter of hierarchy level difference
        if (parent1 != parent2) {
            // Different hierarchy level
            Box pp;
            // Check if one node is an ancestor of the other
            while ((pp = parent2) != null) {
                if (pp == self) {
                    return -1; // Node1 is an ancestor of node2
                }
                parent2 = parent2.parentBox;
                position++;
            }
            while ((pp = parent1) != null) {
                if (pp == other) {
                    return 1; // Node1 is a descendant of node2
                }
                parent1 = parent1.parentBox;
                position--;
            }

            // At this stage there is no parent/child relationship;
            // bring both nodes to the same depth
            while (position < 0) {
                self = self.parentBox;
                position++;
            }
            while (position > 0) {
                other = other.parentBox;
                position--;
            }

            parent1 = self.parentBox;
            parent2 = other.parentBox;
            // Both boxes are now at the same depth. They are lifted in step until they share a
            // parent; since neither is an ancestor of the other, they are then distinct siblings.
            while (parent1 != parent2) {
                self = parent1;
                other = parent2;
                parent1 = parent1.parentBox;
                parent2 = parent2.parentBox;
            }
            // Now, self and other are siblings
        }

        // They have a common parent, check their sequence order
        Box ns = other.nextSibling;
        // Scans forward from other. Meeting self means self comes later. If the scan ends without
        // meeting self, self lies before other.
        while (ns != null) {
            if (ns == self) {
                return 1; // Node1 follows node2
            }
            ns = ns.nextSibling;
        }

        return -1; // Must be before
    }

    /**
     * Inserts the Box specified into the current Box tree in document order
     */
    public final void insertInDomOrder(Box newBox, boolean checkTwins) {
        // Finds the child with the latest DOM position that still precedes newBox, among this
        // box's children and, with checkTwins, those of each following twin, and inserts newBox
        // right after it. When no child precedes newBox, it goes in front of the first child that
        // is not a leading baseline-relevant margin box. newBox is first removed from its place
        // with its twin links kept.
        if (newBox == null) {
            return;
        }
        newBox.remove(false);
        Box root = this;
        Box closestBox = null;
        Box box = root;
        Box nextBox = null;

        do {
            // First check if we are taking up space inside multi-column content box
            if (box.isContentColumns()) {
                box = box.getFirstChild();
            }

            // skip leading margin boxes
            Box child = box.getFirstChild();
            while (child != null && child.isPageMarginBox() && ((MarginTypeBox) child).isBaselineRelevant()) {
                child = child.getNextSibling();
            }

            // Only for the starting box is the first remaining child kept as the fallback
            // insertion point. Any later candidate clears it.
            if (box == root) {
                // Remember potential insertion point
                nextBox = child;
            }
            while (child != null) {
                // Margin and note boxes are never candidates. A candidate must precede newBox (-1)
                // and must not precede the current best, so the best ends as the latest preceding
                // child.
                if (!child.isPageMarginBox() && !child.isPageNoteBox()
                        && child.compareBoxDomOrder(newBox) == -1
                        && (closestBox == null
                                || child.compareBoxDomOrder(closestBox) >= 0)) {
                    nextBox = null;
                    closestBox = child;
                }
                child = child.getNextSibling();

                // Need to take twins in consideration in case of columns
                if (box.isColumnBox() && child == null) {
                    Box nextBoxSiblings = box.getNextSibling();
                    if (nextBoxSiblings != null) {
                        box = nextBoxSiblings;
                        child = box.getFirstChild();
                    }
                }
            }
            // Without checkTwins only one pass is made. With it, the scan repeats on each
            // following twin, plain or fraternal, of the box last scanned.
            box = checkTwins ? box.getNextAnyTwin() : null;
        } while (box != null);


        final Box parent;
        final Box next;
        if (closestBox != null) {
            // A best candidate without a DOM node may hold the right spot inside it. If a backward
            // position search from it lies after newBox's position, the insertion recurses into
            // that box. That result stands only when newBox did not end up as a last child there;
            // otherwise newBox is moved again below, to just after closestBox.
            if (closestBox.node == null) {
                BoundaryPoint p = closestBox.findDomPosition(false, true);
                if (p != null) {
                    BoundaryPoint y = newBox.findAnyDomPosition();
                    if (y != null) {
                        if (BoundaryPoint.compare(p, y) == 1) {
                            closestBox.insertInDomOrder(newBox, checkTwins);
                            if (!newBox.isLastChild()) {
                                // Only this early return schedules the box with the pagination
                                // toolkit; the normal path below does not.
                                getViewRoot().getPaginationToolkit().scheduleBox(newBox);
                                return;
                            }
                        }
                    }
                }
            }
            parent = closestBox.getParent();
            next = closestBox.getNextSibling();
        } else {
            parent = this;
            next = nextBox;
        }
        parent.insertBefore(newBox, next);
        // A non-anonymous block box whose page name differs from its page box's name raises that
        // page box to needs-style, which also raises the page box's ancestors.
        if (newBox.isBlockBoxView() && !newBox.isAnonymous()) {
            PageBox pBox = newBox.getPageBox();
            if (pBox != null && !GeneralUtils.isEqual(pBox.getPageName2(), ((BlockBox) newBox).getPageName())) {
                pBox.setLayoutState((short) 2);
            }
        }
    }

    //--------------------------------------------------------------------------
    //-- General BoxView utility methods and treewalkers
    //--------------------------------------------------------------------------
    /**
     * Find the lowest common ancestor of two <code>BoxView</code> nodes.
     */
    public final Box getCommonAncestorView(Box otherBox) {
        // Brings both boxes to equal depth with getAncestorCount, then lifts them together until
        // they meet. Example: this box at depth 4 and the other at depth 2 give a delta of 2, so
        // this box is lifted twice first. A box that is an ancestor of the other is returned
        // itself. Boxes in separate trees give null.
        if (otherBox == null) {
            return null;
        }
        Box thisBox = this;

        int thisAncestorCount = thisBox.getAncestorCount();
        int otherAncestorCount = otherBox.getAncestorCount();
        int ancestorDelta = thisAncestorCount - otherAncestorCount;
        while (ancestorDelta < 0) {
            otherBox = otherBox.parentBox;
            ancestorDelta++;
        }
        while (ancestorDelta > 0) {
            thisBox = thisBox.parentBox;
            ancestorDelta--;
        }
        while (thisBox != null && thisBox != otherBox) {
            thisBox = thisBox.parentBox;
            otherBox = otherBox.parentBox;
        }
        return thisBox;
    }

    abstract boolean isPreformatted();

    public abstract void computeAbsolutePosition();

    /**
     * Computes the absolute position of this Box in the current subtree
     */
    public final void computeAbsolutePositionInSubtree() {
        // Visits a parent before its children, so each child's computeAbsolutePosition runs after
        // its parent's has run.
        this.computeAbsolutePosition();
        Box child = firstChild;
        while (child != null) {
            child.computeAbsolutePositionInSubtree();
            child = child.getNextSibling();
        }
    }

    /**
     * Returns the distance of this <code>Box</code> to the root box.
     *
     * @return The ancestor count.
     */
    final int getAncestorCount() {
        // Number of ancestors: 0 for a root, the same value as getBoxDepth.
        int count = 0;
        Box parent = parentBox;
        while (parent != null) {
            parent = parent.parentBox;
            count++;
        }
        return count;
    }

    public final boolean isFirstChild() {
        // A box without a parent is never a first child. getPreviousSibling depends on this to
        // return the raw link for such a box.
        return parentBox != null && parentBox.firstChild == this;
    }

    /**
     * True for any box without a next sibling, so also for a root or a removed box.
     */
    public final boolean isLastChild() {
        return nextSibling == null;
    }

    public final boolean hasChildren() {
        return this.childCount != 0;
    }

    /**
     * Strict test: a box is not its own descendant. A box with no children has no descendants, so
     * the climb is skipped for it.
     */
    public final boolean isDescendantOf(Box box) {
        if (box == null || !box.hasChildren()) {
            return false;
        }
        Box parent = parentBox;
        while (parent != null) {
            if (parent == box) {
                return true;
            }
            parent = parent.parentBox;
        }
        return false;
    }

    /**
     * Tells whether this box lies at the start (byFirstChild) or end edge of its enclosing
     * container of the given type, using getUndividableContainer's codes. Page and continuous
     * boxes, the view root and absolutely positioned boxes end the climb as true. Cells defer to
     * their parent. Other boxes require an outermost parent and must be its first or last
     * normal-flow child.
     */
    public final boolean isOutMostBox(short containerType, boolean byFirstChild) {
        // A column box is the outer edge for code 3 (column) and code 0 (next undividable
        // container). A region flow content box is the outer edge for codes 4 and 0.
        if (isColumnBox() && (containerType == 3
                || containerType == 0)) {
            return true;
        }
        if (isRegionFlowContentBox() && (containerType == 4
                || containerType == 0)) {
            return true;
        }
        if (isPageBox() || isContinuousBox()) {
            return true;
        } else if (isTableCell()) {
            return getParent().isOutMostBox(containerType, byFirstChild);
        } else if (isTableRowGroup()) {
            // A row group lies at the top edge when it is a header group, or a body group equal to
            // the table data's first cell entry, and its parent lies there too. Footer groups and
            // the last cell entry play that role at the bottom.
            TableRowGroupBox rowGroup = (TableRowGroupBox) this;
            TableLayout tableData = rowGroup.getTableFormatter().getTableBox().getTableData();
            if (byFirstChild) {
                return (rowGroup.isTableHeaderGroup() || (rowGroup.isBodyGroup() && tableData.getFirstCell() == this))
                        && getParent().isOutMostBox(containerType, byFirstChild);
            } else {
                return (rowGroup.isTableFooterGroup() || (rowGroup.isBodyGroup() && tableData.getLastCell() == this))
                        && getParent().isOutMostBox(containerType, byFirstChild);
            }
        } else if (isViewRoot()) {
            return true;
        }

        // A float counts at the top edge only when its offset's y is at most 0. At the bottom it
        // simply defers to its parent.
        if (isFloatedBoxView()) {
            FloatBox floatBox = (FloatBox) this;
            if (byFirstChild) {
                return floatBox.getBoxOffset().y <= 0 && getParent().isOutMostBox(containerType, true);
            }
            return getParent().isOutMostBox(containerType, false);
        }

        if (isAbsolutePositioned()) {
            return true;
        }
        assert containerType == 0
                || containerType == 3 && !isColumnBox()
                || containerType == 4 && !isRegionFlowContentBox()
                || containerType == 2 && !isPageBox()
                || containerType == 1 && !isContinuousBox();
        // The assert above lists the allowed pairings of code and box type. For ordinary boxes the
        // parent must be outermost; a column box inside such a parent always qualifies.
        if (getParent().isOutMostBox(containerType, byFirstChild)) {
            if (byFirstChild) {
                return isColumnBox() ? true : isFirstNormalFlowChild();
            }
            return isColumnBox() ? true : isLastNormalFlowChild();
        }
        return false;
    }

    /**
     * A box outside the normal flow is never the first normal-flow child, and a box without a
     * parent is not either.
     */
    public boolean isFirstNormalFlowChild() {
        return isNormalFlow() && getParent() != null
                && getParent().getFirstNormalFlowChild() == this;
    }

    /**
     * Needs a parent. There is no own isNormalFlow test, but getLastNormalFlowChild only returns
     * normal-flow boxes.
     */
    public boolean isLastNormalFlowChild() {
        return getParent().getLastNormalFlowChild() == this;
    }

    //--------------------------------------------------------------------------
    //-- Fast Access To ViewRoot, DOM-Node, Elements
    //--------------------------------------------------------------------------
    /**
     * Returns the ViewRoot of this Box's tree. May be null if we are part of a
     * "detached" tree.
     *
     * @return Returns the viewRoot. Null for detachted trees.
     */
    public final ViewRoot getViewRoot() {
        return viewRoot;
    }

    public final Node getNode() {
        return node;
    }

    /**
     * A box without a node borrows the node of its nearest ancestor box that has one. Returns null
     * only when no box up the chain has a node.
     */
    public final Node getNodeOrAnonymousNode() {
        if (node != null) {
            return node;
        }
        Box next = getParent();
        while (next != null) {
            Node node = next.getNode();
            if (node != null) {
                return node;
            }
            next = next.getParent();
        }
        return null;
    }

    /**
     * Returns the nearest Element associated with this Box.
     * If not available, {@code null} is returned.
     * 
     * @return The nearest Element associated with this Box.
     */
    public final Element getElementNode() {
        // A non-element node is skipped just like a missing one, so a text box yields the element
        // of its nearest ancestor box.
        if (DomUtil.isElement(node)) {
            return (Element) node;
        }
        Box boxNode = getParent();
        while (boxNode != null) {
            Node domNode = boxNode.getNode();
            if (DomUtil.isElement(domNode)) {
                return (Element) domNode;
            }
            boxNode = boxNode.getParent();
        }
        return null;
    }

    /**
     * Returns the DOM element, that generated this DOM generated content.
     * @return The DOM element, that generated this DOM generated content,
     * or null if this box is not DOM generated content.
     */
    public final Element getGeneratedContentSourceElement() {
        // For a pseudo-element box, the nearest element found by getElementNode is taken as the
        // generating element.
        if (isDOMGeneratedContent()) {
            return getElementNode();
        }
        return null;
    }

    /**
     * The result is cached in nodeDepth. It takes the DOM depth of the node, or the parent's value
     * for a box without a node, which then needs a parent. A result of 0 or less is replaced by
     * the parent's depth plus one when a parent exists.
     */
    public final int getNodeDepth() {        
        if (nodeDepth < 0) {
            if (node != null) {
                nodeDepth = DomUtil.depthOf(node);
            } else {
                nodeDepth = this.parentBox.getNodeDepth();
            }
            if (nodeDepth <= 0 && parentBox != null) {
                nodeDepth = parentBox.getNodeDepth() + 1;
            }
        }
        return nodeDepth;
    }

    /**
     * Counts the boxes above this one: 0 for a root, 1 for its child.
     */
    public final int getBoxDepth() {
        int depth = -1;
        Box parent = this;
        while (parent != null) {
            depth++;
            parent = parent.getParent();
        }
        return depth;
    }

    public PseudoClassCombination getPseudoElement() {
        return null;
    }

    /**
     * Returns this box, or its closest non-anonymous ancestor, or null when every ancestor is
     * anonymous.
     */
    public final Box getNonAnonymousBox() {
        if (!isAnonymous()) {
            return this;
        }
        Box parent = getParent();
        while (parent != null && parent.isAnonymous()) {
            parent = parent.getParent();
        }
        return parent;
    }

    //--------------------------------------------------------------------------
    //-- Nearest BoxView Finders
    //--------------------------------------------------------------------------
    public final PageBox getPageBox() {
        // Gives null when there is no view root or the view root is not paged. Otherwise it
        // returns this box or the nearest page box ancestor, which may be null.
        if (viewRoot != null && viewRoot.pagedMedia) {
            if (isPageBox()) {
                return (PageBox) this;
            }
            Box parent = getParent();
            while (parent != null && !parent.isPageBox()) {
                parent = parent.getParent();
            }
            return (PageBox) parent;
        }
        return null;
    }

    /**
     * Returns the continuous box this box belongs to.
     *
     * @return the <code>UnboundedBoxView</code> or null, if the viewroot is paged.
     */
    public final UnboundedBoxView getContinuousBox() {
        // In continuous media, the view root's first child is taken as the continuous box. Needs a
        // view root.
        if (!viewRoot.isPagedMedia()) {
            return (UnboundedBoxView) viewRoot.getFirstChild();
        }
        return null;
    }

    public final FlowRegionBox getRegionFlowContentBox() {
        return findRegionFlowContentBox(true);
    }

    public final FlowRegionBox getContainingRegionFlowContentBox() {
        return findRegionFlowContentBox(false);
    }

    /**
     * includeSelf separates getRegionFlowContentBox, which may return this box, from
     * getContainingRegionFlowContentBox, which starts at the parent. A box without a view root
     * gets null.
     */
    private final FlowRegionBox findRegionFlowContentBox(boolean includeSelf) {
        if (viewRoot == null) {
            return null;
        }
        if (includeSelf && isRegionFlowContentBox()) {
            return (FlowRegionBox) this;
        }
        Box parent = parentBox;
        while (parent != null && !parent.isRegionFlowContentBox()) {
            parent = parent.parentBox;
        }
        return (FlowRegionBox) parent;
    }

    public final ColumnBox getColumnBox() {
        return findColumnBox(true);
    }

    public final ColumnBox getContainingColumnBox() {
        return findColumnBox(false);
    }

    /**
     * Same search as findRegionFlowContentBox, for column boxes.
     */
    private final ColumnBox findColumnBox(boolean includeSelf) {
        if (viewRoot == null) {
            return null;
        }
        if (includeSelf && isColumnBox()) {
            return (ColumnBox) this;
        }
        Box parent = parentBox;
        while (parent != null && !parent.isColumnBox()) {
            parent = parent.parentBox;
        }
        return (ColumnBox) parent;
    }

    /**
     * Includes this box itself, unlike the containing-box finders; null without a view root.
     */
    public final ContainerBox getNextUndividableContainer() {
        if (viewRoot == null) {
            return null;
        }
        if (this.isUndividableContainerBox()) {
            return (ContainerBox) this;
        }
        Box parent = parentBox;
        while (parent != null && !parent.isUndividableContainerBox()) {
            parent = parent.parentBox;
        }
        return (ContainerBox) parent;
    }

    /**
     * Container types: 0 next undividable container, 1 continuous box,
     * 2 page box, 3 column box, 4 region flow content box.
     */
    public final ContainerBox getUndividableContainer(short undividableContainerType) {
        switch (undividableContainerType) {
            case 0: {
                return getNextUndividableContainer();
            }
            case 1: {
                return getContinuousBox();
            }
            case 2: {
                return getPageBox();
            }
            case 3: {
                return getColumnBox();
            }
            case 4: {
                return getRegionFlowContentBox();
            }
            // Any unknown code yields null rather than an exception.
            default:
                return null;//illegal state
        }
    }
    //--------------------------------------------------------------------------
    //-- Layout and Position Information Handling
    //--------------------------------------------------------------------------
    public abstract Rectangle getContent();

    public abstract Edge getPaddingEdge();

    
    //--------------------------------------------------------------------------
    //-- Borders, Edges, Paddings, ...
    //--------------------------------------------------------------------------
    public final void setStyleRangeRelations(short[] relations) {
        styleRangeRelations = relations;
    }

    public final short[] getStyleRangeRelations() {
        return styleRangeRelations;
    }

    //--------------------------------------------------------------------------
    //--  Style, CSS, Properties and Computations.
    //--------------------------------------------------------------------------
    public final boolean needsStyle() {
        // A new box starts in state 2, so its first updateStyle computes its style.
        return getLayoutState() == 2;
    }

    abstract void updateBoxStyle();

    /**
     * Restyling starts at an ancestor reached by climbing while the current box delegates its
     * style and its parent also needs style. That box then restyles itself and each descendant
     * still marked as needing style. Delegating boxes are anonymous ones, captioned content, page
     * margin boxes and page note boxes.
     */
    public final void updateStyle() {
        if (needsStyle()) {
            Box parent = this;
            while (parent.isStyleDelegated() 
                    && parent.getParent() != null 
                    && parent.getParent().needsStyle()) {
                parent = parent.getParent();
            }
            parent.computeStyleRecursively();
        }
    }

    private boolean isStyleDelegated() {
        return isAnonymous() || isCaptionedContent() || isPageMarginBox() || isPageNoteBox();
    }

    /**
     * The font data and the cached computed style are reset before updateBoxStyle, so the next
     * getComputedStyle builds a new declaration. Formatter data is refreshed from the new style
     * before the style range and box list are updated.
     */
    private void computeStyleRecursively() {
        ((BoxView) this).getFontData().reset();
        resetComputedStyle();
        updateBoxStyle();
        updateFormatterData();
        this.getViewRoot().getStyleRangeManager().updateStyleRange((BoxView) this);
        if (!isViewRoot()) {
            viewRoot.getBoxListManager().updateBoxList(this);
        }
        // Lowers the box to needs-layout, not to normal. This notifies the view root and
        // invalidates the char sequence. Only children still needing style are visited, so
        // subtrees that are already styled are skipped.
        decreaseLayoutState(NEED_LAYOUT_STATE);
        Box child = getFirstChild();
        while (child != null) {
            if (child.needsStyle()) {
                child.computeStyleRecursively();
            }
            child = child.getNextSibling();
        }
    }

    /**
     * Picks one branch by kind. For text, the box height is the font's point size times the view
     * root's normal line-height value, rounded; for example 12 and 1.2 give 14.4, stored as 14.
     * The measured widths of a space and a tab are then passed to setText and setTransformed.
     */
    final void updateFormatterData() {
        if (isContentText()) {
            FontResolver fontData = ((BoxView) this).getFontData();
            TextStyle textData = this.getTextData();
            textData.reset();
            this.getBoxData().getBounds().height
                    = Math.round(fontData.getPointSize()
                    * getViewRoot().getLineHeightNormalValue());
            textData.setText(fontData.measureWidth(" "));
            textData.setTransformed(fontData.measureWidth("\t"));
            // Generated text has its content rebuilt by TextContent, and the text data is reset
            // again afterwards.
            if (isContentGeneratedText()) {
                TextContent.updateText((BoxView) this);
                textData.reset();
            }
        } else if (this.isTableBoxSemantic()) {
            this.getTableData().layout();
        } else if (this.isMultiColumnBoxSemantic()) {
            this.getMultiColumnData().load((BoxView) this);
        } else if (this.isReplacedElement()) {
            // An exception from a replaced element's style update is logged through the view root
            // and not rethrown, so the style pass carries on.
            try {
                ((BoxView) this).getReplacedElement().updateStyle();
            } catch (Exception x) {
                logException(x);
            }
        }
    }

    /**
     * Returns the edge of the border box.
     * @return The <code>BoxView's</code> border edge.
     */
    public abstract Edge getBorderEdge();

    /**
     * Returns the edge for the Margin Box
     * @return The <code>BoxView's</code> margin edge.
     */
    public abstract Edge getMarginEdge();

    public abstract boolean isAnonymous();

    public abstract boolean isAnonymousCaptionContainer();

    public abstract boolean isCaptionedContent();

    /**
     * Decided by a chain of cases. The view root is editable. Generated content is not when
     * absolutely positioned or when its generating box is a block container, but ro_before or
     * ro_after content without a generating box is. Real blocks, anonymous caption containers and
     * first-letter boxes are. Inline generated or anonymous replaced boxes follow whether their
     * parent is inline. Everything else falls back to hasEditableContent.
     */
    public final boolean isEditable() {
        if (isViewRoot()) {
            return true;
        }

        if (isGeneratedContent()) {
            if (isAbsolutePositioned()) {
                return false;
            }
            BoxView generatingBox = (BoxView) getGeneratingBox();
            if (generatingBox != null && generatingBox.isBlockContainerBox()) {
                return false;
            }
            if (isDOMROGeneratedContent() && (generatingBox == null)) {
                return true;
            }
        }

        if (isBlock()) {
            if (!isAnonymous()
                    || isAnonymousCaptionContainer()
                    || isFirstLetterPseudoElement()) {
                return true;
            }
        } else if (isInline()) {
            if (isGeneratedContent()
                    || ((BoxView) this).isAnonymousReplacedElement()) {
                return getParent() != null
                        ? getParent().isInline() : false;
            }
        }

        return hasEditableContent();
    }

    /**
     * Generated content other than an outside pseudo-element has none. With children, any editable
     * child makes it true, and the state machine also accepts exactly two children: an ro_after
     * box followed by an ro_before box. Without children, the box counts unless it is an anonymous
     * replaced element or has empty content.
     */
    public final boolean hasEditableContent() {
        if (isGeneratedContent() && !isDOMGeneratedOutsidePseudoElement()) {
            return false;
        }
        if (hasChildren()) {
            Box currentChild = getFirstChild();
            int generatedContentCode = 0;
            do {
                // isEditable may call back into hasEditableContent for the child, so this
                // recursion descends through the subtree.
                if (currentChild.isEditable()) {
                    return true;
                }

                switch (generatedContentCode) {
                    case 0: {
                        if (currentChild.isDOMGeneratedPseudoElement(PseudoElements.ro_after)) {
                            generatedContentCode = 1;
                        } else {
                            generatedContentCode = -1;
                        }
                        break;
                    }
                    case 1: {
                        if (currentChild.isDOMGeneratedPseudoElement(PseudoElements.ro_before)) {
                            generatedContentCode = 2;
                        } else {
                            generatedContentCode = -1;
                        }
                        break;
                    }
                    default: {
                        generatedContentCode = -1;
                    }
                }
                currentChild = currentChild.getNextSibling();
            } while (currentChild != null);
            if (generatedContentCode == 2) { // Got both pseudo elements
                return true;
            }
            return false;
        }
        return !((BoxView) this).isAnonymousReplacedElement() && !isContentEmpty();
    }

    public final boolean isGeneratedContent() {
        return isDOMGeneratedContent() || isPagedGeneratedContent();
    }

    /**
     * Margin and note boxes count themselves. A child of a note box always counts, and a child of
     * a margin box counts only when it has no DOM node.
     */
    public final boolean isPagedGeneratedContent() {
        if (isPageMarginBox() || isPageNoteBox()) {
            return true;
        }
        BoxView parent = (BoxView) getParent();
        if (parent != null) {
            return parent.isPageNoteBox()
                    || (parent.isPageMarginBox() && getNode() == null);
        }
        return false;
    }

    /**
     * False outside paged media. Otherwise true when this box or any ancestor is a page margin
     * box.
     */
    public final boolean isPageMarginContent() {
        if (!getViewRoot().isPagedMedia()) {
            return false;
        }
        Box current = this;
        while (current != null) {
            if (current.isPageMarginBox()) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * The base getPseudoElement returns null, so only subclasses that override it produce
     * DOM-generated content.
     */
    public final boolean isDOMGeneratedContent() {
        return getPseudoElement() != null;
    }

    public final boolean isDOMROGeneratedContent() {
        return isDOMGeneratedPseudoElement(PseudoElements.ro_before)
                || isDOMGeneratedPseudoElement(PseudoElements.ro_after);
    }

    /**
     * Groups the pseudo-elements placed in front of the content: before, ro_before,
     * footnote_marker and first_letter. getGeneratedBoxesOfType and getSiblingGeneratedBoxes use
     * this grouping.
     */
    public final boolean isDOMBeforeGeneratedContent() {
        return isDOMGeneratedBeforePseudoElement()
                || isDOMGeneratedPseudoElement(PseudoElements.ro_before)
                || isDOMGeneratedFootnoteMarkerPseudoElement()
                || isDOMGeneratedPseudoElement(PseudoElements.first_letter);
    }

    /**
     * After-side group: after and ro_after. getDomPosition uses it to place such a box's position
     * after the content of its node.
     */
    public final boolean isDOMAfterGeneratedContent() {
        return isDOMGeneratedAfterPseudoElement()
                || isDOMGeneratedPseudoElement(PseudoElements.ro_after);
    }

    public final boolean isDOMGeneratedBeforePseudoElement() {
        return isDOMGeneratedPseudoElement(PseudoElements.before);
    }

    public final boolean isFirstLetterPseudoElement() {
        return isDOMGeneratedPseudoElement(PseudoElements.first_letter);
    }

    public final boolean isDOMGeneratedFootnoteMarkerPseudoElement() {
        return isDOMGeneratedPseudoElement(PseudoElements.footnote_marker);
    }

    public final boolean isDOMGeneratedFootnoteCallPseudoElement() {
        return isDOMGeneratedPseudoElement(PseudoElements.footnote_call);
    }

    public final boolean isDOMGeneratedAfterPseudoElement() {
        return isDOMGeneratedPseudoElement(PseudoElements.after);
    }

    public final boolean isDOMGeneratedPseudoElement(
            PseudoClassCombination pseudoElement) {
        PseudoClassCombination element = getPseudoElement();
        // Compared with equals, so any equal combination matches, not only the same instance.
        return element != null
                && element.equals(pseudoElement);
    }

    public final boolean isDOMGeneratedOutsidePseudoElement() {
        PseudoClassCombination element = getPseudoElement();
        return element != null
                && element.equals(PseudoElements.outside);
    }

    /**
     * Type codes for getGeneratedBoxesOfType: -1 before, 1 after, 0 both.
     */
    public List getBeforeGeneratedBoxes() {
        return getGeneratedBoxesOfType((short) -1);
    }

    public List getAfterGeneratedBoxes() {
        return getGeneratedBoxesOfType((short) 1);
    }

    public List getGeneratedBoxes() {
        return getGeneratedBoxesOfType((short) 0);
    }

    /**
     * Answers only when the parent is an outside pseudo-element box. The list holds that parent
     * first, then its generated-content children in order. Otherwise null; a parent is required.
     */
    public List getOutsideGeneratedBoxes() {
        if (parentBox.isDOMGeneratedOutsidePseudoElement()) {
            List list = new ArrayList();
            list.add(parentBox);
            Box child = parentBox.getFirstChild();
            while (child != null) {
                if (child.isGeneratedContent()) {
                    list.add(child);
                }
                child = child.getNextSibling();
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * Returns the boxes generated for the DOM node of this box.
     * @param type -1 for content generated before, 1 for content generated after,
     * 0 for both.
     * @return A List containing the generated boxes, or null.
     */
    protected List getGeneratedBoxesOfType(short type) {
        // Looks up the boxes for this box's node in the view root. A block with none uses the
        // generated siblings of its generating box, and failing both this box alone is used.
        // Before-content comes from the first box's leading children and after-content from the
        // last box's trailing children, looking one level into a wrapping anonymous non-generated
        // box.
        if (viewRoot == null || type < -1
                || type > 1) {
            return null;
        }

        List generatingBoxes = viewRoot.findBoxViewNodes(node);
        if (generatingBoxes == null) {
            if (isBlock()) {
                generatingBoxes = getSiblingGeneratedBoxes(type);
            }
        }

        if (generatingBoxes == null) {
            generatingBoxes = new ArrayList();
            generatingBoxes.add(this);
        }

        // An empty lookup result gives null rather than an empty list.
        if (!generatingBoxes.isEmpty()) {
            ArrayList list = new ArrayList();
            if (type < 1) {
                Box child = ((Box) generatingBoxes.get(0)).getFirstChild();
                if (child != null && child.isAnonymous() && !child.isGeneratedContent()) {
                    child = child.getFirstChild();
                }

                while (child != null) {
                    if (child.isDOMBeforeGeneratedContent()) {
                        list.add(child);
                        child = child.getNextSibling();
                    } else {
                        break;
                    }
                }
            }

            if (type > -1) {
                Box parent = (Box) generatingBoxes.get(generatingBoxes.size() - 1);
                // After-boxes are met walking backward and each is inserted at the same position,
                // which leaves them in document order behind the before-boxes. Example: trailing
                // children X and Y are met as Y then X and stored as [..., X, Y].
                int insertPos = list.size();
                Box child = parent.getLastChild();
                if (child != null && child.isAnonymous() && !child.isGeneratedContent()) {
                    child = child.getLastChild();
                }

                while (child != null) {
                    if (child.isDOMAfterGeneratedContent()) {
                        list.add(insertPos, child);
                        child = child.getPreviousSibling();
                    } else {
                        break;
                    }
                }
            }
            return list;
        } else {
            return null;
        }
    }

    /**
     * Returns whether boxes were generated in front of the content of this box.
     */
    protected boolean hasBeforeGeneratedBoxes() {
        // A null list and an empty list both mean no boxes.
        List children = getBeforeGeneratedBoxes();
        return children == null ? false : !children.isEmpty();
    }

    /**
     * Returns whether boxes were generated after the content of this box.
     */
    protected boolean hasAfterGeneratedBoxes() {
        List children = getAfterGeneratedBoxes();
        return children == null ? false : !children.isEmpty();
    }

    protected boolean hasNormalFlowChildren() {
        return getFirstNormalFlowChild() != null;
    }

    /**
     * Returns the generated boxes that are siblings of the generating box and
     * were generated for the DOM node of this box.
     *
     * @param type -1 for boxes in front of the generating box, 1 for boxes behind it,
     * 0 for both.
     * @return the generated sibling boxes, or null if there is no generating box.
     */
    private List getSiblingGeneratedBoxes(short type) {
        // Collects generated boxes that sit right before (types -1, 0) or after (types 1, 0) the
        // generating box. The run stops at the first sibling of the wrong kind or whose nearest
        // element is not this box's node. Before-boxes are added at the front so the list keeps
        // document order.
        Box parent = getGeneratingBox();
        if (parent != null) {
            ArrayList generatedBoxes = new ArrayList();
            if (type < 1) {
                Box sibling = parent.getPreviousSibling();
                while (sibling != null && sibling.isDOMBeforeGeneratedContent()) {
                    Element generatingParent
                            = sibling.getElementNode();
                    if (generatingParent == null
                            || !node.equals(generatingParent)) {
                        sibling = null;
                    } else {
                        generatedBoxes
                                .add(0, sibling);
                        sibling = sibling.getPreviousSibling();
                    }
                }
            }
            if (type > -1) {
                Box sibling = parent.getNextSibling();
                while (sibling != null && sibling.isDOMAfterGeneratedContent()) {
                    Element generatingParent
                            = sibling.getElementNode();
                    if (generatingParent == null
                            || !node.equals(generatingParent)) {
                        sibling = null;
                    } else {
                        generatedBoxes
                                .add(sibling);
                        sibling = sibling.getNextSibling();
                    }
                }
            }
            return generatedBoxes;
        }
        return null;
    }

    /**
     * Returns the first box found for the source element that is neither generated content nor an
     * anonymous caption container, moved to the head of its twin chain. Null for boxes that are
     * not generated content or when no such box exists.
     */
    public final Box getGeneratingBox() {
        Element domGeneratingParent = getGeneratedContentSourceElement();
        if (domGeneratingParent != null) {
            List boxes = viewRoot.findBoxViewNodes(domGeneratingParent);
            if (boxes != null && !boxes.isEmpty()) {
                // Find generating box that is not generated content
                // and return its first twin.
                for (int i = 0; i < boxes.size(); i++) {
                    Box box = (Box) boxes.get(i);
                    if (!box.isDOMGeneratedContent()
                            && !box.isAnonymousCaptionContainer()) {
                        return box.getFirstAnyTwin();
                    }
                }
            }
        }
        return null;
    }

    public final ComputedCSSStyleDeclaration getComputedStyle() {
        if (computedStyle == null) {
            this.computedStyle = createComputedStyle();
        }
        return computedStyle;
    }

    /**
     * Installing a style directly also clears the scope data, so scopes built under the previous
     * style are dropped.
     */
    void setComputedStyle(ComputedCSSStyleDeclaration computedStyle) {
        this.computedStyle = computedStyle;
        if (scopeData != null) {
            scopeData.clear();
        }
    }

    /**
     * Creates the computed CSS for this box.
     */
    abstract ComputedCSSStyleDeclaration createComputedStyle();

    public final void resetComputedStyle() {
        this.computedStyle = null;
    }

    /**
     * The shared provider is built on the first call. Each later call runs
     * removeScope("NamedString") on it before returning it.
     */
    public ScopeProvider getScopeData() {
        if (scopeData == null) {
            scopeData = new ScopeProvider((BoxView) this);
        } else {
            scopeData.removeScope("NamedString");
        }
        return scopeData;
    }

    public abstract BoxLayouter2 getFormatter();

    /**
     * Returns the current connected Formatter's type.
     */
    public abstract short getFormatterType();

    public abstract Placement getBoxData();

    public abstract TextBlockStyle getInlineData();

    public abstract ColumnStyle getMultiColumnData();

    public abstract TableLayout getTableData();

    public abstract TextStyle getTextData();

    public abstract GeneratedContentStyle getGeneratedTextData();

    /**
     * Formatter type codes tested here: 0 none, 2 inline, 3 inline delegate, 4 empty, 5 block, 6
     * text, 7 table row groups, 8 table cells, 9 table rows, 10 page content, 11 columns, 12
     * region flow content, 13 root content, 15 generated text, 16 replaced element content.
     */
    public boolean isFormatterNull() {
        return getFormatterType() == 0;
    }

    public boolean isContentBlock() {
        return getFormatterType() == 5;
    }

    public boolean isContentEmpty() {
        return getFormatterType() == 4;
    }

    public boolean isContentGeneratedText() {
        return getFormatterType() == 15;
    }

    public boolean isContentInlineDelegate() {
        return getFormatterType() == 3;
    }

    public boolean isContentInline() {
        return getFormatterType() == 2;
    }

    public boolean isContentColumns() {
        return getFormatterType() == 11;
    }

    public boolean isContentRegionFlowContent() {
        return getFormatterType() == 12;
    }

    public boolean isContentPageContent() {
        return getFormatterType() == 10;
    }

    public boolean isContentReplacedElementContent() {
        return getFormatterType() == 16;
    }

    public boolean isContentTableRowGroups() {
        return getFormatterType() == 7;
    }

    public boolean isContentTableCells() {
        return getFormatterType() == 8;
    }

    public boolean isContentTableRows() {
        return getFormatterType() == 9;
    }

    /**
     * Text covers plain text (6) and generated text (15), so generated text is also text.
     */
    public boolean isContentText() {
        short type = getFormatterType();
        return type == 6
                || type == 15;
    }

    public boolean isContentRootContent() {
        return getFormatterType() == 13;
    }

    /**
     * Base answers for the class tests; a subclass overrides the one that applies to it.
     */
    public boolean isBoxView() {
        return false;
    }

    public boolean isBlockBoxView() {
        return false;
    }

    public boolean isFloatedBoxView() {
        return false;
    }

    public boolean isTableCellBoxView() {
        return false;
    }

    public boolean isInlineBoxView() {
        return false;
    }

    public boolean isTableRowBoxView() {
        return false;
    }

    public boolean isTableRowGroupBoxView() {
        return false;
    }

    public boolean isUndividableContainerBox() {
        return false;
    }

    /**
     * Same codes as isContentText.
     */
    public boolean isTextBoxSemantic() {
        short type = getFormatterType();
        return type == 6
                || type == 15;
    }

    public boolean isMultiColumnBoxSemantic() {
        return getFormatterType() == 11;
    }

    public boolean isRegionBoxSemantic() {
        return getFormatterType() == 12;
    }

    public boolean isTableBoxSemantic() {
        return getFormatterType() == 7;
    }

    /*
     ===================================================
     CSS BoxView Type and other Types Annotation Methods
     ===================================================
     */
    public abstract short getBoxViewType();

    /**
     * Each type test compares getBoxViewType with one constant, so a box answers true to at most
     * one of them.
     */
    public final boolean isRegionFlowContentBox() {
        return getBoxViewType() == REGION_FLOW_CONTENT_BOX_VIEW_TYPE;
    }

    public final boolean isColumnBox() {
        return getBoxViewType() == COLUMN_BOX_VIEW_TYPE;
    }

    /**
     * Returns, if this Box is representing a PageBox.
     */
    public final boolean isPageBox() {
        return getBoxViewType() == PAGE_BOX_VIEW_TYPE;
    }

    /**
     * Returns, whether this Box is a ContinuousBox.
     * @return True if this Box is the ContinuousBox, false otherwise
     */
    public final boolean isContinuousBox() {
        return getBoxViewType() == CONTINUOUS_BOX_VIEW_TYPE;
    }
    
    public final boolean isLineBox() {
        return getBoxViewType() == LINE_BOX_VIEW_TYPE;
    }

    public final boolean isPageNoteBox() {
        return getBoxViewType() == PAGE_NOTE_BOX_VIEW_TYPE;
    }

    public final boolean isPageMarginBox() {
        return getBoxViewType() == PAGE_MARGIN_BOX_VIEW_TYPE;
    }

    public final boolean isViewRoot() {
        return getBoxViewType() == VIEWROOT_BOX_VIEW_TYPE;
    }

    /**
     * Returns, whether this Box is an InlineBox.
     */
    public final boolean isInline() {
        return getBoxViewType() == INLINE_BOX_VIEW_TYPE;
    }

    /**
     * Returns, whether this Box is an BlockBox.
     */
    public final boolean isBlock() {
        return getBoxViewType() == BLOCK_BOX_VIEW_TYPE;
    }

    /**
     * Returns, whether this Box is an FloatBox.
     */
    public final boolean isFloat() {
        return getBoxViewType() == FLOATED_BOX_VIEW_TYPE;
    }

    /**
     * Returns, whether this Box is an RowGroupBox.
     */
    public final boolean isTableRowGroup() {
        return getBoxViewType() == TABLE_ROW_GROUP_BOX_VIEW_TYPE;
    }

    /**
     * Returns, whether this Box is an RowBox.
     */
    public final boolean isTableRow() {
        return getBoxViewType() == TABLE_ROW_BOX_VIEW_TYPE;
    }

    /**
     * Returns, whether this Box is an CellBox.
     */
    public final boolean isTableCell() {
        return getBoxViewType() == TABLE_CELL_BOX_VIEW_TYPE;
    }

    public boolean isTableCaption() {
        return false;
    }

    /**
     * Decided by the class tests, not by getBoxViewType.
     */
    public final boolean requiresTable() {
        return isTableCellBoxView()
                || isTableRowBoxView()
                || isTableRowGroupBoxView();
    }

    public boolean isReplacedElement() {
        return false;
    }

    /**
     * A box with formatter type 0 is never line-splittable; otherwise the formatter decides.
     */
    public final boolean isLineSplittable() {
        return !isFormatterNull()
                && getFormatter().isInlineDelegate();
    }    

    public abstract short getCSSNumericalStringValue(String property);

    public abstract boolean isAbsolutePositioned();

    public abstract boolean isNormalFlow();

    public abstract short getFloatType(boolean resolve);

    public abstract int getBaseline();

    //--------------------------------------------------------------------------
    //-- Internal Layout and Hierarchy State
    //--------------------------------------------------------------------------
    public void revalidate(short layoutState) {
        // In this class a revalidation is just an invalidation.
        invalidate(layoutState);
    }

    public abstract void invalidate(short layoutState);

    abstract void updateLayoutState(short requiredState);

    public abstract void validate();

    /**
     * @return The layout state of this box.
     */
    public final short getLayoutState() {
        return layoutState;
    }

    /**
     * Raises the layout state of this box and its ancestors; lower states are ignored.
     * @param layoutState
     */
    public final void setLayoutState(short layoutState) {
        // Only raises the state: an equal or lower value changes nothing. A raise calls
        // onLayoutStateChanged before the field changes and drops the computed style when the new
        // state is 2. It then raises the parent the same way, so the climb ends at the first
        // ancestor already at that state or higher. A view root raised to 1 or 2 also notifies its
        // wrapper element, if any.
        assert layoutState <= 2;
        if (this.layoutState < layoutState) { // Increasing layout state propagated vertical
            onLayoutStateChanged();
            if (layoutState == 2) {
                this.resetComputedStyle();
            }
            this.layoutState = layoutState;
            Box parent = this.getParent();
            if (parent != null) {
                parent.setLayoutState(this.layoutState);
            }
            if (this.layoutState <= 2
                    && this.layoutState >= NEED_LAYOUT_STATE && this.isViewRoot()) {
                InnerXHTMLReplacedElement wrapperElement = ((ViewRoot) this).getViewRootWrapper();
                if (wrapperElement != null) {
                    wrapperElement.setWrapperLayoutState();
                }
            }
        }
    }

    /**
     * Sets the given layout state. If it is lower than the current one, the view
     * root is notified and the view char sequence is invalidated.
     * @param layoutState
     */
    public final void decreaseLayoutState(short layoutState) {
        // Stores the given value whether it is lower or not. Only a real decrease notifies the
        // view root, which must exist, and invalidates the char sequence. Ancestors are not
        // touched.
        if (layoutState < this.layoutState) {
            this.viewRoot.onLayoutStateDecreased(this);
            if (viewCharSequence != null) {
                viewCharSequence.invalidate();
            }
        }
        this.layoutState = layoutState;
    }

    /**
     * Hook called from setLayoutState just before a raise takes effect; empty here.
     */
    protected void onLayoutStateChanged() {
    }

    /**
     * Sets the layout state for all nodes of the subtree rooted at this node.
     * @param layoutState
     */
    public final void setLayoutStateInSubtree(short layoutState) {
        // Each child's setLayoutState also climbs to its parent, but the parent already has this
        // state, so the climb stops at once.
        this.setLayoutState(layoutState);
        BoxView child = (BoxView) getFirstChild();
        while (child != null) {
            child.setLayoutStateInSubtree(layoutState);
            child = (BoxView) child.getNextSibling();
        }
    }

    final void setLayoutStateForChildren(short newState) {
        BoxView child = (BoxView) getFirstChild();
        while (child != null) {
            child.setLayoutState(newState);
            child = (BoxView) child.getNextSibling();
        }
    }

    /**
     * Sets the layout state for all nodes of the subtree rooted at this node up to
     * a given depth; -1 means unlimited.
     * @param layoutState
     * @param depth
     */
    public final void setLayoutStateInSubtree(short layoutState, int depth) {
        // depth counts levels including this box: 1 or 0 set only this box, 2 sets this box and
        // its children, and -1 sets the whole subtree.
        this.setLayoutState(layoutState);
        if (depth > 1 || depth == -1) {
            depth = (depth == -1) ? depth : depth - 1;
            BoxView child = (BoxView) getFirstChild();
            while (child != null) {
                child.setLayoutStateInSubtree(layoutState, depth);
                child = (BoxView) child.getNextSibling();
            }
        }
    }

    /**
     * True for a real block (non-anonymous, or an anonymous caption container or first-letter box)
     * that is not the view root or generated content, uses inline content, and has no children or
     * no editable content.
     */
    public final boolean isEmptyCaretBlockElement() {
        if (this.isBlock()
                && (!isAnonymous() || isAnonymousCaptionContainer() || isFirstLetterPseudoElement())
                && !this.isViewRoot()
                && this.isContentInline()
                && !this.isGeneratedContent()) {
            return !hasChildren() || !hasEditableContent();
        }
        return false;
    }

    /**
     * Built by the view root's sequence provider on first use and kept until clearViewCharSequence
     * drops it.
     */
    public ViewCharSequence getViewCharSequence() {
        if (viewCharSequence == null) {
            viewCharSequence = getViewRoot().getBoxSequenceProvider().createViewCharSequence((BoxView) this);
        }
        return viewCharSequence;
    }

    public boolean hasViewCharSequence() {
        return viewCharSequence != null;
    }

    /**
     * Acts only on a box with a parent: it drops this box's sequence and invalidates the parent's.
     */
    final void clearViewCharSequence() {
        if (parentBox != null) {
            viewCharSequence = null;
            parentBox.invalidateViewCharSequence();
        }
    }

    public final void invalidateViewCharSequence() {
        if (viewCharSequence != null) {
            viewCharSequence.invalidate();
        }
    }

    /**
     * Detaches this single box from the tree, together with anonymous parents
     * that are left without content.
     */
    public final void detachSingle() {
        // Acts on boxes in a tree and on the view root. detachFromViewRoot runs while the box is
        // still linked. Then a detachable parent is detached first, a generated nbsp box switches
        // off the inline data of its inline formatting context, and finally this box is removed
        // with its twin links spliced out.
        if (getParent() != null || isViewRoot()) {
            detachFromViewRoot();
            if (parentBox != null && parentBox.isDetachable()) {
                parentBox.detachSingle();
            }
            BoxView _this = (BoxView) this;
            if (_this.isGeneratedNbsp()
                    && _this.getInlineFormattingContext() != null) {
                _this.getInlineFormattingContext().getInlineData().setEnabled(false);
            }
            this.removeFromTree();
        }

    }

    /**
     * Checked while this box still counts toward the parent's childCount, so an anonymous parent
     * with a single child qualifies.
     */
    private boolean isDetachable() {
        return (!isColumnBox() && isAnonymous() && getChildCount() < 2)
                || isDOMGeneratedOutsidePseudoElement();
    }

    public void detach() {
        // Detaches every box of the twin chain, starting from its head. The next twin is read
        // before detachSingle runs, because remove(true) clears the links.
        Box twin = this.getFirstAnyTwin();
        do {
            Box nextTwin = twin.getNextAnyTwin();
            twin.detachSingle();
            twin = nextTwin;
        } while (twin != null);
    }

    abstract void detachFromViewRoot();

    abstract void resetPseudoLayout();

    abstract void resetLayoutData();

    public abstract void setGroups(HashSet groups);

    public abstract HashSet getGroups();

    // methods for handling the logging of exceptions
    public void logException(Throwable x) {
        // Exceptions are dropped when the box has no view root.
        if (viewRoot != null) {
            viewRoot.logException(x);
        }
    }

    /**
     * Return a copy of the current <code>CSSBox</code>.
     *
     * @return A copy of the current <code>CSSBox</code>.
     */
    public Box cloneBoxViewNode() {
        // Throws UnsupportedOperationException unless a subclass overrides createClone.
        return createClone();
    }

    /**
     * Create a copy of a Box. Not supported by this class.
     *
     * @return A copy of a CSS Box.
     */
    Box createClone() {
        Class clazz = getClass();
        throw new UnsupportedOperationException("Could not create a clone of "
                + GeneralUtils.getClassSimpleName(clazz));
    }

    public final boolean isInsideLayoutedUndividableContainer(
            short undividableContainerType) {
        // Asks the layouter whether the enclosing container of the given type is laid out. A null
        // container is passed on as it is.
        return viewRoot.getCSSLayouter().isLaidOut(
                getUndividableContainer(undividableContainerType));
    }

    public final boolean hasBeenSplitted(short undividableContainerType) {
        // True when an enclosing container of that type exists and is not yet laid out. The
        // hasBeenSplitted field is not consulted.
        ContainerBox container = getUndividableContainer(undividableContainerType);
        return container != null
                && !viewRoot.getCSSLayouter().isLaidOut(container);
    }

    public final String getTextContentDOMGeneratedBeforeElement() {
        return collectGeneratedText(this, true);
    }

    public final String getTextContent() {
        if (node != null) {
            return DomUtil.textContentOf(node);
        }
        return null;
    }

    public final String getTextContentDOMGeneratedAfterElement() {
        return collectGeneratedText(this, false);
    }

    /**
     * Joins the display text of the before or after generated boxes. Text boxes contribute
     * directly; other boxes are searched through their children by appendGeneratedText. Returns
     * null, not an empty string, when no text was found.
     */
    private String collectGeneratedText(Box owner, boolean before) {
        StringBuffer content = null;
        List nodes = before ? owner.getBeforeGeneratedBoxes()
                : owner.getAfterGeneratedBoxes();
        if (nodes != null) {
            for (int i = 0; i < nodes.size(); i++) {
                Box box = (Box) nodes.get(i);
                if (box.isContentText()) {
                    if (content == null) {
                        content = new StringBuffer();
                    }
                    content.append(box.getTextData().getTextForDisplay());
                } else if (box.hasChildren()) {
                    content = appendGeneratedText(box.getFirstChild(), before, content);
                }
            }
        }
        return content == null ? null : content.toString();
    }

    /**
     * If the first box of a sibling run is text, the whole run is treated as text, and only text
     * siblings of the requested side contribute. Otherwise each sibling with children is searched
     * recursively. The buffer is created on first use and returned, so the caller keeps the same
     * one.
     */
    private StringBuffer appendGeneratedText(Box box, boolean before, StringBuffer content) {
        if (box == null) {
            return content;
        }
        if (box.isContentText()) {
            if (content == null) {
                content = new StringBuffer();
            }
            Box current = box;
            while (current != null) {
                if ((before
                        && current.isDOMBeforeGeneratedContent())
                        || (!before && current.isDOMAfterGeneratedContent())) {
                    if (current.isContentText()) {
                        content.append(current.getTextData().getTextForDisplay());
                    }
                }
                current = current.getNextSibling();
            }
        } else {
            Box current = box;
            while (current != null) {
                if (current.hasChildren()) {
                    content
                            = appendGeneratedText(current.getFirstChild(), before, content);
                }
                current = current.getNextSibling();
            }
        }
        return content;
    }

    /**
     * Returns a string representation of the current <code>CSS Box</code>.
     * @return A string representation of the current <code>CSS Box</code>.
     */
    @Override
    public String toString() {
        // Example output: a column box numbered 2 with no node and id 7 gives "ColumnBox(2) > null
        // [id: 7]". Line breaks in the node text are folded to single spaces, and a pseudo-element
        // follows after a colon.
        String name = "null";
        StringBuffer result
                = new StringBuffer(GeneralUtils.getClassSimpleName(getClass()));
        if (this.isColumnBox()) {
            result.append("(");
            result.append(((ColumnBox) this).getColumnNumber());
            result.append(")");
        }
        if (this.getNode() != null) {
            name = this.getNode().toString().replaceAll("[\r\n]+", " ");
        }
        result.append(" > ").append(name);
        if (this.isDOMGeneratedContent()) {
            result.append(':').append(getPseudoElement().toString());
        }
        result.append(" [id: ").append(boxId).append(']');
        return result.toString();
    }

    public void setHasBeenSplitted(boolean hasBeenSplitted) {
        this.hasBeenSplitted = hasBeenSplitted;
    }

    public boolean hasBeenSplitted() {
        return hasBeenSplitted;
    }
}
