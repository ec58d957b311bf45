package com.dallator.xml.core.view.css;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.model.style.PseudoElementToolkit;
import com.dallator.xml.core.view.css.boxData.BoxData;
import com.dallator.xml.core.view.css.boxData.GeneratedTextData;
import com.dallator.xml.core.view.css.boxData.InlineData;
import com.dallator.xml.core.view.css.boxData.MultiColumnData;
import com.dallator.xml.core.view.css.boxData.ReplacedElementData;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.boxData.TextData;
import com.dallator.xml.core.view.css.boxData.ViewRootData;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeAfterOperation;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeOperation;
import com.dallator.xml.core.view.css.text.BoxViewCharSequence;
import com.dallator.xml.core.view.css.text.BoxViewSuperCharSequence;
import com.dallator.xml.core.view.css.text.GeneratedReplacedViewCharSequence;
import com.dallator.xml.core.view.css.text.TextFormatterCharSequence;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.core.view.css.text.ViewRootCharSequence;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public abstract class BoxViewNode implements Comparable {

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

    public static final short COLUMN_BOX_VIEW_TYPE = 10;
    
    public static final short CONTINUOUS_BOX_VIEW_TYPE = 11;
    
    public static final short LINE_BOX_VIEW_TYPE = 12;

    // scopes for the lookup of generated content boxes
    private static final short BEFORE_GENERATED_SCOPE = -1;
    private static final short BOTH_GENERATED_SCOPE = 0;
    private static final short AFTER_GENERATED_SCOPE = 1;
    
    /**
     * This is a corresponding DOM node
     */
    NodeImpl node;
    private int cachedDepth = -1;

    private final int boxId;

    ViewRoot viewRoot;

    BoxViewNode parent;

    BoxViewNode firstChild;

    BoxViewNode nextSibling;

    private BoxViewNode previousSibling;

    private BoxViewNode previousTwin;

    private BoxViewNode nextTwin;

    private BoxViewNode previousFraternalTwin;

    private BoxViewNode nextFraternalTwin;

    FloatedBoxView floatedBox;

    /**
     * How many children this node has
     */
    private int childCount;

    private short layoutState = 2;

    ComputedCSSStyleDeclaration computedStyle;

    /**
     * The relations this box has to the style ranges the corresponding DOM node participates in.
     */
    private short[] styleRangeRelations;

    /**
     * The style ranges this box has a relation to.
     */
    private Range[][] styleRangeRanges;

    private boolean splitted;

    /**
     * The char sequence that represents this view
     */
    BoxViewCharSequence viewCharSequence;



    /**
     * Creates a new instance of BoxViewNode with the given DOM node and view root.
     *
     * @param node the node for which to create the BoxViewNode
     * @param viewRoot the view root that this BoxViewNode belongs to
     */
    public BoxViewNode(final Node node, final ViewRoot viewRoot) {
        this.node = (NodeImpl) node;
        if (viewRoot != null) {
            this.viewRoot = viewRoot;
            boxId = viewRoot.nextBoxNumber();
            viewRoot.notifyBoxAdded(this);
        } else {
            boxId = 0;
        }
    }



    public String getLayoutStateMessage() {
        final StringBuffer buffer = new StringBuffer("[state: ");
        switch (getLayoutState()) {
            case 0:
                buffer.append("NORMAL");
                break;
            case 1:
                buffer.append("NEED_LAYOUT");
                break;
            case 2:
                buffer.append("NEED_STYLE");
                break;
            default:
                buffer.append("UNDEFINED STATE !!!");
                break;
        }
        buffer.append(']');
        return buffer.toString();
    }



    /**
     * @return this BoxViewNode's id
     */
    public int getId() {
        return boxId;
    }



    /**
     * This method returns the first child of this BoxViewNode.
     *
     * @return the first child of this BoxViewNode.
     */
    public final BoxViewNode getFirstChild() {
        return firstChild;
    }

    /**
     * @return the leading child that is in normal flow
     */
    public final BoxViewNode getFirstNormalFlowChild() {
        BoxViewNode child = getFirstChild();
        while (child != null && !child.isNormalFlow()) {
            child = child.getNextSibling();
        }

        return child;
    } // getFirstNormalFlowChild()



    /**
     * @return the trailing child that is in normal flow
     */
    public final BoxViewNode getLastNormalFlowChild() {
        BoxViewNode child = getLastChild();
        while (child != null && !child.isNormalFlow()) {
            child = child.getPreviousSibling();
        }

        return child;
    } // getLastNormalFlowChild()



    /**
     * This method returns the previous twin of this node. Twins are boxes generated by
     * the same DOM node.
     *
     * @return the previous twin of this node.
     * @see #hasPreviousTwin
     * @see #hasNextTwin
     */
    public final BoxViewNode getPreviousTwin() {
        return previousTwin;
    }

    /**
     * This method sets this node's previous twin. Twins are boxes generated by
     * the same DOM node.
     *
     * @param twin the node to be the previous twin of this node.
     * @see #getPreviousTwin
     * @see #hasPreviousTwin
     * @see #hasNextTwin
     */
    public final void setPreviousTwin(final BoxViewNode twin) {
        previousTwin = twin;
    }

    /**
     * This method returns true if this node has a previous twin.
     *
     * @return true if this node has a previous twin, false otherwise.
     * @see #getPreviousTwin
     * @see #setPreviousTwin
     */
    public final boolean hasPreviousTwin() {
        return previousTwin != null;
    }

    /**
     * This method returns the next twin of this node. Twins are boxes generated by
     * the same DOM node.
     *
     * @return the next twin of this node.
     * @see #setNextTwin
     * @see #hasPreviousTwin
     * @see #hasNextTwin
     */
    public final BoxViewNode getNextTwin() {
        return nextTwin;
    }

    /**
     * This method sets this node's next twin. Twins are boxes generated by
     * the same DOM node.
     *
     * @param twin the node that's gonna be set as next twin to this one.
     * @see #getNextTwin
     * @see #hasPreviousTwin
     * @see #hasNextTwin
     */
    public final void setNextTwin(final BoxViewNode twin) {
        nextTwin = twin;
    }

    /**
     * This method checks if this node has a next twin. Twins are boxes generated by
     * the same DOM node.
     *
     * @return true if this node has a next twin, false otherwise.
     * @see #getNextTwin
     * @see #setNextTwin
     * @see #hasPreviousTwin
     */
    public final boolean hasNextTwin() {
        return nextTwin != null;
    }

    /**
     * This method returns this node's previous fraternal twin.
     *
     * @return this node's previous fraternal twin.
     * @see #setPreviousFraternalTwin
     * @see #hasPreviousFraternalTwin
     * @see #getNextFraternalTwin
     */
    public final BoxViewNode getPreviousFraternalTwin() {
        return previousFraternalTwin;
    }

    /**
     * This method sets this node's previous fraternal twin.
     *
     * @param twin the node that's gonna be set as previous fraternal twin to this one.
     * @see #getPreviousFraternalTwin
     * @see #hasPreviousFraternalTwin
     * @see #getNextFraternalTwin
     */
    public final void setPreviousFraternalTwin(final BoxViewNode twin) {
        previousFraternalTwin = twin;
    }

    /**
     * This method checks if this node has a previous fraternal twin.
     *
     * @return true if this node has a previous fraternal twin, false otherwise.
     * @see #getPreviousFraternalTwin
     * @see #setPreviousFraternalTwin
     * @see #getNextFraternalTwin
     */
    public final boolean hasPreviousFraternalTwin() {
        return previousFraternalTwin != null;
    }

    /**
     * This method returns the previous twin of this node. If no previous twin is set,
     * the previous fraternal twin is returned.
     *
     * @return the previous twin of this node.
     */
    public final BoxViewNode getPreviousAnyTwin() {
        if (previousTwin != null) {
            assert previousFraternalTwin == null;
            return previousTwin;
        } else {
            return previousFraternalTwin;
        }
    }

    /**
     * This method checks if this node has at least a previous twin.
     *
     * @return true if this node has at least a previous twin, false otherwise.
     */
    public final boolean hasPreviousAnyTwin() {
        return previousTwin != null || previousFraternalTwin != null;
    }

    /**
     * This method returns this node's next fraternal twin.
     *
     * @return this node's next fraternal twin.
     * @see #setNextFraternalTwin
     * @see #hasNextFraternalTwin
     * @see #getPreviousFraternalTwin
     */
    public final BoxViewNode getNextFraternalTwin() {
        return nextFraternalTwin;
    }

    /**
     * This method sets this node's next fraternal twin.
     *
     * @param twin the node that's gonna be set as next fraternal twin to this one.
     * @see #getNextFraternalTwin
     * @see #hasNextFraternalTwin
     * @see #getPreviousFraternalTwin
     */
    public final void setNextFraternalTwin(final BoxViewNode twin) {
        nextFraternalTwin = twin;
    }

    /**
     * This method checks if this node has a next fraternal twin.
     *
     * @return true if this node has a next fraternal twin, false otherwise
     * @see #getNextFraternalTwin
     * @see #setNextFraternalTwin
     * @see #getPreviousFraternalTwin
     */
    public final boolean hasNextFraternalTwin() {
        return nextFraternalTwin != null;
    }

    /**
     * This method returns next twin of this node. If no next twin is set,
     * the next fraternal twin is returned.
     *
     * @return the next twin of this node.
     */
    public final BoxViewNode getNextAnyTwin() {
        if (nextTwin != null) {
            assert nextFraternalTwin == null;
            return nextTwin;
        } else {
            return nextFraternalTwin;
        }
    }

    /**
     * This method checks if this node has at least a next twin.
     *
     * @return true if this node has at least a next twin, false otherwise.
     */
    public final boolean hasNextAnyTwin() {
        return nextTwin != null || nextFraternalTwin != null;
    }

    /**
     * This method checks if this node has any normal twins.
     *
     * @return true if this node has normal twins, false otherwise.
     */
    public final boolean hasTwins() {
        return nextTwin != null || previousTwin != null;
    }

    /**
     * This method checks if this node has any fraternal twins.
     *
     * @return true if this node has fraternal twins, false otherwise.
     */
    public final boolean hasFraternalTwins() {
        return nextFraternalTwin != null || previousFraternalTwin != null;
    }

    /**
     * This method checks if this node has any kind of twins.
     *
     * @return true if this node has any kind of twins, false otherwise.
     */
    public final boolean hasAnyTwins() {
        return nextTwin != null || previousTwin != null
                || nextFraternalTwin != null || previousFraternalTwin != null;
    }

    /**
     * This method returns the first twin of this node.
     *
     * @return the first twin of this node
     */
    public final BoxViewNode getFirstTwin() {
        BoxViewNode result = this;
        while (result.previousTwin != null) {
            result = result.previousTwin;
        }

        return result;
    } // getFirstTwin()

    /**
     * This method returns the last twin of this node.
     *
     * @return the last twin of this node
     */
    public final BoxViewNode getLastTwin() {
        BoxViewNode result = this;
        while (result.nextTwin != null) {
            result = result.nextTwin;
        }

        return result;
    } // getLastTwin()

    /**
     * This method returns the first twin any kind of this node.
     *
     * @return the first twin of this node
     */
    public final BoxViewNode getFirstAnyTwin() {
        BoxViewNode result = this;
        while (result.hasPreviousAnyTwin()) {
            result = result.getPreviousAnyTwin();
        }

        return result;
    } // getFirstAnyTwin()

    /**
     * This method returns the last twin of any kind of this node.
     *
     * @return the last twin of this node.
     */
    public final BoxViewNode getLastAnyTwin() {
        BoxViewNode result = this;
        while (result.hasNextAnyTwin()) {
            result = result.getNextAnyTwin();
        }

        return result;
    } // getLastAnyTwin()

    /**
     * This method returns the next sibling of this BoxViewNode.
     *
     * @return the next sibling of this BoxViewNode.
     */
    public final BoxViewNode getNextSibling() {
        return nextSibling;
    }

    /**
     * This method returns the next sibling that is in normal flow.
     *
     * @return the next sibling in normal flow, could be null
     */
    public final BoxViewNode getNextNormalFlowSibling() {
        BoxViewNode brother = getNextSibling();
        while (brother != null && !brother.isNormalFlow()) {
            brother = brother.getNextSibling();
        }

        return brother;
    } // getNextNormalFlowSibling()

    /**
     * This method returns the next boxViewNode in the hierachy starting form this BoxViewNode.
     * If this BoxViewNode has children, the first of them is returned. Otherwise, if this node
     * has a next sibling, the sibling is returned, and if all this fails, get the next sibling
     * of the first parent that has one.
     *
     * @return the next BoxViewNode
     */
    public final BoxViewNode iterateNextBoxViewNode() {
        return hasChildren() ? firstChild : iterateNextBoxViewNodeSkipSubtree();
    }

    /**
     * This method navigates through this tree structure downwards. This means that it returns
     * (in order of preference):
     * <ul>
     *   <li>this node's next sibling (this is skipping this node's children),</li>
     *   <li>the next sibling of the first of this node's ancestors that has one.</li>
     * </ul>
     * If none of those exist, this method returns null.
     *
     * @return the next boxViewNode in the hierachy. May be null.
     */
    public final BoxViewNode iterateNextBoxViewNodeSkipSubtree() {
        if (nextSibling != null) {
            return nextSibling;
        } else {
            BoxViewNode n = getParent();
            while (n != null) {
                if (n.nextSibling != null) {
                    return n.nextSibling;
                }

                n = n.getParent();
            }

            return null;
        }
    }

    /**
     * This method returns this BoxViewNode's previous sibling.
     *
     * @return the previous sibling of this BoxViewNode.
     */
    public final BoxViewNode getPreviousSibling() {
        // A first child's previousSibling field points at the last child, so it is masked here;
        // callers never see the wrap-around link.
        return isFirstChild() ? null : previousSibling;
    }

    /**
     * This method returns the previous sibling that is in normal flow.
     *
     * @return the previous sibling in normal flow, could be null
     */
    public final BoxViewNode getPreviousNormalFlowSibling() {
        BoxViewNode brother;

        brother = getPreviousSibling();
        while (brother != null && !brother.isNormalFlow()) {
            brother = brother.getPreviousSibling();
        }

        return brother;
    } // getPreviousNormalFlowSibling()

    /**
     * This method returns this node's first leaf in the hierarchy. The leaf
     * is found by walking through the children and keeping the first one 
     * for every level. If this node has no children, it itself is returned.
     *
     * @return the first leaf in the hierarchy.
     * @see #getLastDescendant
     */
    public final BoxViewNode getFirstDescendant() {
        BoxViewNode result = getFirstChild();
        if (result != null) {
            while (result.getFirstChild() != null) {
                result = result.getFirstChild();
            }

            return result;
        } else {
            return this;
        }
    } // getFirstDescendant()

    /**
     * This method returns this node's last leaf in the hierarchy. The leaf
     * is found by walking through the children and keeping the last one 
     * for every level. If this node has no children, it itself is returned.
     *
     * @return the last leaf in the hierarchy.
     * @see #getFirstDescendant
     */
    public final BoxViewNode getLastDescendant() {
        BoxViewNode result = getLastChild();
        if (result != null) {
            while (result.getLastChild() != null) {
                result = result.getLastChild();
            }

            return result;
        } else {
            return this;
        }
    } // getLastDescendant()

    /**
     * This method navigates the viewing structure <b>UPWARDS</b>. This method is the reverse of
     * iterateNextBoxViewNode returning:
     * this node's previous sibling's last descendant or if the node has no previous
     * sibling, this node's parent, or null if there are no siblings or parents.
     *
     * @return the previous BoxViewNode in this viewing structure.
     */
    public final BoxViewNode iteratePreviousBoxViewNode() {
        return getPreviousSibling() != null ? getPreviousSibling().getLastDescendant()
                : getParent();
    }

    /**
     * This method returns the last child of this BoxViewNode.
     *
     * @return the last child of this BoxViewNode.
     */
    public final BoxViewNode getLastChild() {
        // The child list is circular in one direction only: the first child's previousSibling
        // holds the last child, while the last child's nextSibling stays null. That is why
        // getLastChild is constant time and why getPreviousSibling must hide the link for the
        // first child.
        return firstChild == null ? null : firstChild.previousSibling;
    }

    /**
     * @return the leading child or the trailing child depending on the parameter
     *
     * @param leading true for first child, false for last child
     */
    final BoxView getBoundaryChild(final boolean leading) {
        return (BoxView) (leading ? getFirstChild() : getLastChild());
    }

    /**
     * @return the leading child or the trailing child depending on the parameter
     *
     * @param leading true for first child, false for last child
     */
    final BoxView getBoundaryNormalFlowChild(final boolean leading) {
        return (BoxView) (leading ? getFirstNormalFlowChild() : getLastNormalFlowChild());
    }

    /**
     * @return the previousSibling or the nextSibling depending on the parameter
     *
     * @param leading true for previousSibling, false for nextSibling
     */
    final BoxView getAdjacentSibling(final boolean leading) {
        return (BoxView) (leading ? getPreviousSibling() : nextSibling);
    }

    /**
     * @return the previousNormalFlowSibling or the nextNormalFlowSibling depending on
     *         the parameter
     *
     * @param leading true for previous, false for next
     */
    final BoxView getAdjacentNormalFlowSibling(final boolean leading) {
        return (BoxView) (leading ? getPreviousNormalFlowSibling() : getNextNormalFlowSibling());
    }

    /**
     * @return the previousTwin or the nextTwin depending on
     *         the parameter
     *
     * @param leading true for previous, false for next
     */
    final BoxView getAdjacentTwin(final boolean leading) {
        return (BoxView) (leading ? getPreviousTwin() : getNextTwin());
    } // getAdjacentTwin()

    /**
     * @return the floatedBox
     */
    FloatedBoxView getFloatedBox() {
        return floatedBox;
    } // getFloatedBox()

    /**
     * Sets the floatedBox.
     * @param floatedBox The floatedBox to set
     */
    void setFloatedBox(final FloatedBoxView floatedBox) {
        this.floatedBox = floatedBox;
    } // setFloatedBox()

    /**
     * @return the first child that is in normal flow
     */
    final BoxView getFirstNormalFlowBoxView() {
        BoxViewNode child = getFirstBoxView();
        while (child != null && !child.isNormalFlow()) {
            child = child.getNextBoxView();
        }

        return (BoxView) child;
    } // getFirstNormalFlowBoxView()

    /**
     * @return the last child that is in normal flow
     */
    final BoxView getLastNormalFlowBoxView() {
        BoxViewNode child = getLastBoxView();
        while (child != null && !child.isNormalFlow()) {
            child = child.getPreviousBoxView();
        }

        return (BoxView) child;
    } // getLastNormalFlowBoxView()

    /**
     * @return the leading view child, containing the leading table captions
     */
    final BoxView getFirstBoxView() {
        BoxViewNode child = getFirstChild();
        while (child != null && child.isTableCaption()
                && ((BlockBoxView) child).isCaptionAtTop()) {
            child = child.getNextSibling();
        }

        if (child != null) {
            return (BoxView) child;
        } else {
            return BlockBoxView.findFirstCaption(this);
        }
    } // getFirstBoxView()

    /**
     * @return the trailing view child, containing the trailing table captions
     */
    final BoxView getLastBoxView() {
        final BlockBoxView lastCaption = BlockBoxView.findLastCaption(this);
        if (lastCaption != null) {
            return (BoxView) lastCaption;
        } else {
            BoxViewNode child = getLastChild();
            while (child != null && child.isTableCaption()
                    && ((BlockBoxView) child).isCaptionAtTop()) {
                child = child.getPreviousSibling();
            }

            return (BoxView) child;
        }
    } // getLastBoxView()

    /**
     * @return the next view sibling, containing next captions
     */
    final BoxView getNextBoxView() {
        BoxViewNode child;
        if (isTableCaption() && ((BlockBoxView) this).isCaptionAtTop()) {
            return ((BlockBoxView) this).getNextCaptionSibling();
        } else {
            child = getNextSibling();
            while (child != null && child.isTableCaption()
                    && ((BlockBoxView) child).isCaptionAtTop()) {
                child = child.getNextSibling();
            }
        }

        if (child != null) {
            return (BoxView) child;
        } else {
            return BlockBoxView.findFirstCaption(getParent());
        }
    } // getNextBoxView()

    /**
     * @return the previous view sibling, containing previous captions
     */
    final BoxView getPreviousBoxView() {
        BoxViewNode child;
        if (isTableCaption() && ((BlockBoxView) this).isCaptionAtTop()) {
            child = ((BlockBoxView) this).getPreviousCaptionSibling();
            if (child != null) {
                return (BoxView) child;
            } else {
                child = parent.getLastChild();
            }
        } else {
            child = getPreviousSibling();
        }

        while (child != null && child.isTableCaption()
                && ((BlockBoxView) child).isCaptionAtTop()) {
            child = child.getPreviousSibling();
        }

        return (BoxView) child;
    } // getPreviousBoxView()

    /**
     * @return the leading view child, containing the leading table captions or the trailing
     * one when requested
     *
     * @param leading true for the leading boxView, false for the trailing one
     */
    final BoxView getBoundaryBoxView(final boolean leading) {
        return leading ? getFirstBoxView() : getLastBoxView();
    }

    /**
     * @return the previousBoxView or the nextBoxView depending on
     *         the parameter
     *
     * @param leading true for previous, false for next
     */
    final BoxView getAdjacentBoxView(final boolean leading) {
        return leading ? getPreviousBoxView() : getNextBoxView();
    }

    /**
     * This method returns the child of this node at position 'index'.
     *
     * @return the child node of this node, or null if the index is out of range.
     */
    public BoxViewNode getChild(final int index) {
        // The walk starts from whichever end is closer. For example, with childCount 10, index 3
        // walks forward three steps, while index 7 walks back two steps from the last child.
        if (index >= 0 && index < childCount) {
            if (index < childCount / 2) {
                BoxViewNode tmp = getFirstChild();
                for (int i = 0; tmp != null && i < index; i++) {
                    tmp = tmp.getNextSibling();
                }

                return tmp;
            } else {
                BoxViewNode tmp = getLastChild();
                for (int i = childCount - 1; tmp != null && i > index; i--) {
                    tmp = tmp.getPreviousSibling();
                }

                return tmp;
            }
        } else {
            return null;
        }
    }



    /**
     * This method returns the number of children of this node.
     *
     * @return the number of children of this node.
     */
    public final int getChildCount() {
        return childCount;
    }



    /**
     * This method returns the index of the given child.
     *
     * @param childNode The child for which the index is to be returned.
     * @return The index of the given child or -1 if the node is not a child of this node.
     */
    public int indexOf(final BoxViewNode childNode) {
        if (childNode == null || childNode.parent != this) {
            return -1;
        } else {
            return childNode.getIndex();
        }
    }



    /**
     * This method returns this node's parent.
     *
     * @return this node's parent.
     */
    public final BoxViewNode getParent() {
        return parent;
    }
    
    /**
     * This method returns the first ancestor of this node that is not an anonymous wrapper
     * with less than two children.
     *
     * @return that ancestor, or null if this node does not have a parent yet.
     */
    public final BoxViewNode getNonFillerWithSingleChildParent() {
        if (this.parent != null) {
            BoxViewNode parent = this.parent;
            while (parent.isRedundantAnonymousWrapper()) {
                parent = parent.getParent();
            }
            return parent;
        } else {
            return null;
        }
    }



    /**
     * This method returns this node's index.
     *
     * @return this node's index in his sibling list. Returns 0 if this node has no parent.
     */
    public final int getIndex() {
        int result = 0;

        if (parent == null) {
            return 0;
        } else {
            // The last child is answered from childCount without walking, which relies on
            // childCount matching the linked list.
            if (isLastChild()) {
                return parent.getChildCount() - 1;
            } else {
                BoxViewNode node = parent.getFirstChild();
                if (node == this) {
                    return 0;
                } else {
                    // This loop assumes this node is in the parent's list. It stops on reaching
                    // this node, and it is given no bound.
                    while (node != this) {
                        node = node.getNextSibling();
                        result++;
                    }

                    return result;
                }
            }
        }
    }



    /**
     * This method returns the path for this node starting from the root down to this node.
     *
     * @return the path to this node as an array.
     * @see #getPath(BoxViewNode)
     */
    public final BoxViewNode[] getPath() {
        return getPath(null);
    }

    /**
     * This method returns the path for this node starting from a given ancestor of this
     * node down to this node.
     *
     * @param ancestor the node to use as the ancestor from which to start the path.
     *        The path won't include this ancestor node.
     * @return the path to this node as an array, or null if the given node is not an ancestor.
     * @see #getPath()
     */
    public final BoxViewNode[] getPath(final BoxViewNode ancestor) {
        final int distance = getDistance(ancestor);
        if (distance != -1) {
            final BoxViewNode[] path = new BoxViewNode[distance];
            BoxViewNode n = this;
            // The path is filled from the end, because the walk runs upward. For a distance of 3,
            // path[2] is this node, path[1] its parent and path[0] its grandparent; the ancestor
            // itself is not included.
            for (int i = distance - 1; i >= 0; i--) {
                path[i] = n;
                n = n.parent;
            }

            return path;
        } else {
            return null;
        }
    }



    /**
     * This method returns the distance between this node and a given ancestor node 
     * measured in parents.
     *
     * @param ancestor the ancestor up to which to compute the distance for this node.
     * @return the distance between this node and the given ancestor, or -1 if it is not an ancestor.
     */
    public final int getDistance(final BoxViewNode ancestor) {
        int result = 0;
        BoxViewNode n = this;
        // The walk stops at the root (n == null) or at the ancestor. With a null ancestor, the
        // distance counts every level up to and including the root, so getPath() holds all nodes
        // from the topmost one down to this node.
        while (n != null && n != ancestor) {
            n = n.parent;
            result++;
        }

        // For a null ancestor, n is null here, so the root path always succeeds. A non-null
        // ancestor that is never found gives -1.
        if (n == ancestor) {
            return result;
        }

        return -1;
    }



    /**
     * This method moves the sibling nodes from start to end (both included) into this node's
     * child list, before the given reference child.
     *
     * @param start The first node to move.
     * @param end The last node to move. If null, only start is moved.
     * @param refChild The child before which to insert, or null to append.
     */
    public void insertChildren(final BoxViewNode start, final BoxViewNode end,
            final BoxViewNode refChild) {
        if (start == null) {
            throw new RuntimeException("At least start node should be given.");
        } else if (end != null && start.parent != end.parent) {
            throw new RuntimeException(
                    "Can't create anonymous BoxView above nodes that aren't siblings.");
        } else if (end != null && start.getIndex() > end.getIndex()) {
            throw new RuntimeException("start node should be in front of end node.");
        } else if (refChild != null && refChild.parent == start.parent
                && refChild.getIndex() > start.getIndex()
                && (end == null || refChild.getIndex() < end.getIndex())) {
            throw new RuntimeException("refchild should not be between start and end");
        } else {
            BoxViewNode n = start;
            BoxViewNode nextSibling;
            BoxViewNode trailing = end != null ? end : start;

            // The next sibling is read before each move, because insertBefore resets the links of
            // the moved node. The range must be in forward order, or the walk runs past the end
            // and reaches null.
            while (n != trailing) {
                nextSibling = n.nextSibling;
                insertBefore(n, refChild);
                n = nextSibling;
            }

            insertBefore(n, refChild);
        }
    }

    /**
     * This method moves the sibling nodes from start to end (both included) to the end of
     * this node's child list.
     *
     * @param start The first node to move.
     * @param end The last node to move.
     *
     * @see #insertBefore(BoxViewNode, BoxViewNode)
     * @see #insertChildren(BoxViewNode, BoxViewNode, BoxViewNode)
     */
    public void appendChildren(final BoxViewNode start, final BoxViewNode end) {
        insertChildren(start, end, null);
    }

    /**
     * This method inserts a child at the end of this node's child list.
     *
     * @param child the child node to append.
     * @see #appendChildren(BoxViewNode, BoxViewNode)
     * @see #insertBefore(BoxViewNode, BoxViewNode)
     */
    public void appendChild(final BoxViewNode child) {
        insertBefore(child, null);
    }



    /**
     * This method removes this node from its parent and its siblings and, if requested, from its twins.
     * Please note that it doesn't do anything with its children.
     *
     * @return the removed node.
     *
     * @see #removeFromTree()
     */
    public BoxViewNode remove(final boolean detachTwins) {
        // A node inside a list always has a non-null previousSibling, because even a first or only
        // child points at the last child (itself when alone). A null previousSibling together with
        // a parent therefore means the node is not linked, and nothing is done.
        if (parent == null || previousSibling == null) {
            return this;
        } else {
            viewRoot.getTreeStructureManager().fireBoxRemovedEvent((BoxView) this);

            // For a first child the stored previousSibling is the last child; handing it to the
            // new first child keeps the wrap-around link intact. When this is the only child,
            // firstChild becomes null and nothing else needs updating.
            if (isFirstChild()) {
                parent.firstChild = nextSibling;
                if (nextSibling != null) {
                    nextSibling.previousSibling = previousSibling;
                }
            } else {
                // Removing the last child means the first child's wrap-around link must move to
                // the new last child.
                if (isLastChild()) {
                    parent.firstChild.previousSibling = previousSibling;
                }

                getPreviousSibling().nextSibling = nextSibling;
                if (nextSibling != null) {
                    nextSibling.previousSibling = previousSibling;
                    // If previousSibling were this node's own nextSibling, the list would point at
                    // itself and every forward walk would loop forever.
                    assert nextSibling.previousSibling != nextSibling; // check for infinite loops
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

            // The counter is decreased only on this path, so childCount stays equal to the number
            // of linked children; getChild and getIndex rely on that.
            parent.childCount--;
            // viewRoot is cleared along with the links, so a removed subtree root is no longer
            // tied to a view root until insertBefore sets it again.
            viewRoot = null;
            parent = null;
            previousSibling = null;
            nextSibling = null;

            return this;
        }
    }

    /**
     * This method removes this node from this tree structure and detaches it from its twins.
     *
     * @see #remove(boolean)
     */
    final void removeFromTree() {
        remove(true);
    }

    /**
     * This method inserts a new BoxViewNode in the view tree, either before or after a reference node.
     *
     * @param newNode the BoxViewNode to insert.
     * @param refNode the reference BoxViewNode. The inserting position is relative to this node.
     * @param before if true the new BoxViewNode is inserted before the refNode, otherwise it's inserted after.
     * @see #insertBefore(BoxViewNode, BoxViewNode)
     * @see #insertAfter(BoxViewNode, BoxViewNode)
     */
    public void insert(final BoxViewNode newNode, final BoxViewNode refNode, final boolean before) {
        if (before) {
            insertBefore(newNode, refNode);
        } else {
            insertAfter(newNode, refNode);
        }
    }

    /**
     * This method inserts a child in this node's child list. If no refChild is specified, the 
     * child is inserted at the end of this node's child list (otherwise before the refChild).
     *
     * @param newChild the new child to insert.
     * @param refChild the node in this node's child list before which to insert. If <code>null</code>,
     *        the child is inserted at the end of the child list.
     * @see #insertAfter(BoxViewNode, BoxViewNode)
     * @see #appendChild(BoxViewNode)
     */
    public void insertBefore(final BoxViewNode newChild, final BoxViewNode refChild) {
        if (newChild == null) {
            return;
        }
        if (newChild.parent != null) {
            // A node cannot become a child of one of its own descendants; without this check the
            // tree would turn into a cycle.
            if (isDescendantOf(newChild)) {
                throw new RuntimeException(
                        "Hierarchy Exception: Trying to insert own ancestor. "
                        + this + " is a descendant of " + newChild);
            }
            // The node is unlinked from its old parent but keeps its twin links; a box that moves
            // keeps its place in the twin chain.
            newChild.remove(false);
        }

        if (refChild == null) {
            if (firstChild == null) {
                firstChild = newChild;
                // The only child points back at itself, which keeps the rule that the first
                // child's previousSibling is the last child.
                firstChild.previousSibling = newChild;
            } else {
                BoxViewNode lastChild = getLastChild();

                // This branch is never taken while the list rule holds, because a non-null
                // firstChild always carries the last child in its previousSibling.
                if (lastChild == null) {
                    firstChild = newChild;
                } else {
                    lastChild.nextSibling = newChild;
                    newChild.previousSibling = lastChild;
                }

                // The new child is now the last one, so the first child's wrap-around link is
                // moved to it.
                firstChild.previousSibling = newChild;
            }
        } else {
            if (refChild.parent != this) {
                throw new RuntimeException(
                    this + " does not have a child " + refChild
                    + ". Trying to insert " + newChild + ".");
            }
            if (refChild.isFirstChild()) {
                firstChild = newChild;
            } else {
                refChild.getPreviousSibling().nextSibling = newChild;
            }

            // When refChild is the first child, this copies the wrap-around link (the last child)
            // into the new first child, so the rule still holds.
            newChild.previousSibling = refChild.previousSibling;
            newChild.nextSibling = refChild;
            refChild.previousSibling = newChild;
        }

        newChild.parent = this;
        newChild.viewRoot = viewRoot;
        childCount++;

        // Fired only after all links, parent, viewRoot and childCount are set, so listeners see a
        // consistent tree. The viewRoot of this node must be non-null at this point.
        viewRoot.getTreeStructureManager().fireBoxAddedEvent((BoxView) newChild);
    }

    /**
     * This method inserts a child in this node's child list after a given reference node.
     * If no new node or no reference node is specified, nothing is inserted.
     *
     * @param newNode the new child to insert.
     * @param refNode the node in this node's child list after which to insert.
     * @see #insertBefore(BoxViewNode, BoxViewNode)
     */
    public void insertAfter(final BoxViewNode newNode, final BoxViewNode refNode) {
        if (newNode != null && refNode != null) {
            insertBefore(newNode, refNode.getNextSibling());
        }
    }

    /**
     * When the box continues from a twin, only a text box can name a DOM position in the middle of
     * its node, taken from its view text start offset. Other continuing boxes give null, so the
     * caller falls back to another box.
     */
    private BoundaryPoint getLeadingBoundaryPoint(boolean twinAware) {
        if (node == null) {
            return null;
        }
        if (twinAware && hasPreviousAnyTwin()) {
            final Formatter formatter = getFormatter();
            if (formatter == null || !formatter.isTextFormatter()
                    || formatter instanceof GeneratedTextFormatter) {
                return null;
            } else {
                final TextFormatter textFormatter = (TextFormatter) formatter;
                int domTextStartOffset = textFormatter.convertViewToDomTextOffset(getTextData().getViewTextStartOffset());
                return new BoundaryPoint(node, domTextStartOffset);
            }
        }
        int offset = 0;
        // An ::after box belongs to the end of its element, so its position is the highest offset
        // in the node rather than 0.
        if (isDOMAfterGeneratedContent()) {
            offset = BoundaryPoint.getMaxOffset(node);
        }
        return new BoundaryPoint(node, offset);
    }

    private BoundaryPoint getTrailingBoundaryPoint(boolean twinAware) {
        if (node == null) {
            return null;
        }
        // A box that continues in a later twin has no trailing point of its own when twins are
        // taken into account.
        if (twinAware && hasNextAnyTwin()) {
            return null;
        }
        int offset = 0;
        if (isDOMAfterGeneratedContent()) {
            offset = BoundaryPoint.getMaxOffset(node);
        }
        return new BoundaryPoint(node, offset);
    }

    private final BoundaryPoint getBoundaryPointFor(boolean leading, boolean twinAware) {
        return leading ? getLeadingBoundaryPoint(twinAware)
                       : getTrailingBoundaryPoint(twinAware);
    }

    /**
     * If this box has no DOM point, the search moves through its own subtree: forward in document
     * order for the leading side, backward from the last descendant for the trailing side. It
     * returns null as soon as the walk leaves the subtree.
     */
    public BoundaryPoint getComparisonBoundaryPoint(boolean leading, boolean twinAware) {
        boolean first = true;
        BoundaryPoint bp;

        BoxViewNode child = this;
        bp = child.getBoundaryPointFor(leading, twinAware);
        while (bp == null) {
            if (leading) {
                child = child.iterateNextBoxViewNode();
            } else {
                // The first backward steps go down through the last children, so the subtree is
                // entered from its end. A childless box steps straight to the previous node; that
                // node lies outside the subtree, so the walk ends with null.
                if (first) {
                    if (child.hasChildren()) {
                        child = child.getLastChild();
                    } else {
                        first = false;
                        child = child.iteratePreviousBoxViewNode();
                    }
                } else {
                    child = child.iteratePreviousBoxViewNode();
                }
            }
            if (child == null || !child.isDescendantOf(this)) {
                return null;
            }

            bp = child.getBoundaryPointFor(leading, twinAware);
        }

        return bp;
    }

    /**
     * The order of preference is the leading point with twins, then the trailing point with twins,
     * then the leading point without twins. The last one always finds a point if any box in the
     * subtree has a DOM node.
     */
    private final BoundaryPoint getComparisonPoint() {
        BoundaryPoint boundaryPoint = getComparisonBoundaryPoint(true, true);
        if (boundaryPoint != null) {
            return boundaryPoint;
        }
        boundaryPoint = getComparisonBoundaryPoint(false, true);
        if (boundaryPoint != null) {
            return boundaryPoint;
        }
        boundaryPoint = getComparisonBoundaryPoint(true, false);
        if (boundaryPoint != null) {
            return boundaryPoint;
        }

        return null; //cannot get valid comparison point
    }

    public final short compareBoxDomOrder(final BoxViewNode box) {
        final BoundaryPoint thisPoint = getComparisonPoint();
        if (thisPoint != null) {
            final BoundaryPoint boxPoint = box.getComparisonPoint();
            if (boxPoint != null) {
                return BoundaryPoint.compareBoundaryPoints(thisPoint, boxPoint);
            }
        }
        // -32768 is Short.MIN_VALUE and means "cannot compare". It differs from the results -1, 0
        // and 1, and insertInDomOrder only acts on an exact -1.
        return -32768;
    }

    public int compareTo(Object obj) {
        BoxViewNode thisNode = this;
        BoxViewNode otherNode = (BoxViewNode) obj;
        if (otherNode == thisNode) {
            return 0;
        }
        // Siblings skip straight to the sibling scan. Otherwise the code first rules out an
        // ancestor relation, in which case the ancestor sorts first, then brings both nodes to the
        // same depth and climbs until their parents match.
        BoxViewNode thisParent = thisNode.parent;
        BoxViewNode otherParent = otherNode.parent;
        if (thisParent == otherParent) {
            /* nothing */
        } else {
            // diff ends as the depth of otherNode minus the depth of thisNode. For example, depths
            // 5 and 3 give +2, and otherNode climbs two levels.
            int diff = 0;
            BoxViewNode n = otherParent;
            while (n != null) {
                if (n == thisNode) {
                    return -1;
                }

                n = n.parent;
                diff++;
            }

            n = thisParent;
            while (n != null) {
                if (n == otherNode) {
                    return 1;
                }

                n = n.parent;
                diff--;
            }

            while (diff < 0) {
                thisNode = thisNode.parent;
                diff++;
            }

            while (diff > 0) {
                otherNode = otherNode.parent;
                diff--;
            }

            thisParent = thisNode.parent;
            otherParent = otherNode.parent;
            // This loop assumes both nodes share a root; for nodes in separate trees it would step
            // past null.
            while (thisParent != otherParent) {
                thisNode = thisParent;
                otherNode = otherParent;
                thisParent = thisParent.parent;
                otherParent = otherParent.parent;
            }
        }

        // Once both nodes are children of the same parent, scanning forward from otherNode tells
        // which comes first. If thisNode follows otherNode the result is 1, otherwise -1.
        for (BoxViewNode sibling = otherNode.nextSibling; sibling != null;
                    sibling = sibling.nextSibling) {
            if (sibling == thisNode) {
                return 1;
            }
        }

        return -1;
    }

    public final void insertInDomOrder(final BoxViewNode newBoxView,
            boolean checkTwins) {
        if (newBoxView == null) {
            return;
        }
        BoxViewNode child;
        BoxViewNode ip; //insertParent
        BoxViewNode refChild = null;
        BoxViewNode insertSibling = null;

        // The new box is unlinked from its old place first, so it is never compared against
        // itself. Its twin links are kept.
        newBoxView.remove(false);
        BoxViewNode parent = this;

        do {
            // a multi-column container holds its content in column boxes
            if (parent.getFormatter() != null
                    && parent.getFormatter().isMultiColumnFormatter()) {
                parent = parent.getFirstChild();
            }

            child = parent.getFirstChild();
            // skip the page-margin-boxes placed before the content
            while (child != null && child.isPageMarginBox()
                    && ((PageMarginBox) child).isPageMarginBeforeContentBox()) {
                child = child.getNextSibling();
            }
            // refChild is taken from the first container only, so if nothing comes before the new
            // box, it is placed ahead of the first content child, after any page margin boxes that
            // lead the content.
            if (parent == this) {
                refChild = child;
            }
            //find last child which is before new box in dom order
            while (child != null) {
                if (!child.isPageMarginBox() && !child.isPageNoteBox()) {
                    // The kept sibling is the one latest in DOM order among all children that come
                    // before the new box, found across all columns and, when checkTwins is set,
                    // all twins of this box.
                    if (child.compareBoxDomOrder(newBoxView) == -1) {
                        if (insertSibling == null) {
                            insertSibling = child;
                            refChild = null;
                        } else if (child.compareBoxDomOrder(insertSibling) >= 0) {
                            insertSibling = child;
                            refChild = null;
                        }
                    }
                }
                child = child.getNextSibling();
                // go to next column
                if (parent.isColumnBox() && child == null) {
                    final BoxViewNode nextColumn = parent.getNextSibling();
                    if (nextColumn != null) {
                        parent = nextColumn;
                        child = parent.getFirstChild();
                    }
                }
            }
            if (!checkTwins) {
                break;
            }
            parent = parent.getNextAnyTwin();
        } while (parent != null);

        if (insertSibling != null) {
            // an anonymous sibling that ends after the new box gets the new box inside it
            if (insertSibling.node == null) {
                final BoundaryPoint insertSiblingBoundaryPoint = insertSibling.getComparisonBoundaryPoint(false, true);
                if (insertSiblingBoundaryPoint != null) {
                    final BoundaryPoint newBoxViewBoundaryPoint = newBoxView.getComparisonPoint();
                    if (newBoxViewBoundaryPoint != null
                        && BoundaryPoint.compareBoundaryPoints(insertSiblingBoundaryPoint, newBoxViewBoundaryPoint) == 1) {
                        insertSibling.insertInDomOrder(newBoxView, checkTwins);
                        if (!newBoxView.isLastChild()) {
                            getViewRoot().getPaginationToolkit().moveBoxToParent(newBoxView);
                            return;
                        }
                    }
                }
            }

            ip = insertSibling.getParent();
            refChild = insertSibling.getNextSibling();
        } else {
            ip = this;
        }

        ip.insertBefore(newBoxView, refChild);
        // restyle the page if its used page name differs from the page name of the box
        if (newBoxView.isBlockBoxView() && !newBoxView.isAnonymous()) {
            final PageBox pageBox = newBoxView.getPageBox();
            if (pageBox != null) {
                final String paginatedName = pageBox.getUsedPageName();
                final String rulePageName = ((BlockBoxView) newBoxView).getPageName();
                if (!SystemToolkit
                        .objectEquals(paginatedName, rulePageName)) {
                    pageBox.setLayoutState(com.dallator.xml.core.view.UpdateLevel.NEED_STYLE);
                }
            }
        }
    }

    public final void splitViewTreeBefore(final short type) {
        final SplitViewTreeBeforeOperation operation = new SplitViewTreeBeforeOperation(getViewRoot());
        operation.setBox(this);
        operation.setContainerType(type);
        operation.perform();
    }

    public final void splitViewTreeAfter(final short type) {
        final SplitViewTreeAfterOperation operation = new SplitViewTreeAfterOperation(getViewRoot());
        operation.setBox(this);
        operation.setContainerType(type);
        operation.perform();
    }

    public BoxViewNode getCommonAncestorView(final BoxViewNode box) {
        if (box == null) {
            return null;
        }

        BoxViewNode result = this;
        // The deeper node climbs first until both are at the same depth, then both climb together.
        // For example, depths 4 and 2 give depth 2, so this node climbs two levels. The result is
        // null when the trees are separate.
        int depth = getTreeDepth() - box.getTreeDepth();
        BoxViewNode tmp1 = this;
        BoxViewNode tmp2 = box;
        while (depth < 0) {
            tmp2 = tmp2.parent;
            depth++;
        }
        while (depth > 0) {
            tmp1 = tmp1.parent;
            depth--;
        }
        while (tmp1 != null && tmp1 != tmp2) {
            tmp1 = tmp1.parent;
            tmp2 = tmp2.parent;
        }

        result = tmp1;

        return result;
    }



    /**
     * This method checks if this node is renderable.
     *
     * @return true if this node is renderable, false otherwise.
     */
    abstract boolean isRenderable();



    /**
     * This method computes and update the absolute position of this node in the viewing space.
     *
     * @see #computeAbsolutePositionInSubtree
     */
    public abstract void computeAbsolutePosition();



    /**
     * This method calls computeAbsolutePosition for all nodes in this node's subtree.
     * 
     * @see #computeAbsolutePosition
     */
    public final void computeAbsolutePositionInSubtree() {
        computeAbsolutePosition();
        BoxViewNode child = firstChild;
        while (child != null) {
            child.computeAbsolutePositionInSubtree();
            child = child.getNextSibling();
        }
    }



    /**
     * This method checks if the given point is contained in this node.
     *
     * @param x the x coordinate of the point.
     * @param y the y coordinate of the point.
     * @return true if the point is contained in this node, false otherwise.
     */
    public abstract boolean contains(int x, int y);



    /**
     * This method checks if the given rectangle intersects with this node.
     *
     * @param x the x coordinate of the rectangle.
     * @param y the y coordinate of the rectangle.
     * @param width the width of the rectangle.
     * @param height the height of the rectangle.
     * @return true if this node intersects with the given rectangles, false otherwise.
     */
    public abstract boolean intersects(int x, int y, int width, int height);



    /**
     * This method checks if the given rectangle intersects with this node.
     *
     * @param rect the rectangle to check for intersection with this node.
     * @return true if this node intersects with the given rectangle, false otherwise.
     */
    public boolean intersects(final Rectangle rect) {
        return intersects(rect.x, rect.y, rect.width, rect.height);
    }



    /**
     * Computes the squared distance to a given point in view coordinates.
     *
     * @param x the x coordinate of the point.
     * @param y the y coordinate of the point.
     * @return the squared distance from the point to this node's paint rectangle.
     * @see #getPaintRectangle()
     * @see BoxViewBoundary#squaredDistanceToRectangle(int, int, Rectangle)
     */
    final double distanceTo(final int x, final int y) {
        return BoxViewBoundary.squaredDistanceToRectangle(x, y, getPaintRectangle());
    }



    /**
     * This method seeks for the boxViewNode corresponding to the given DOM node by first checking itself then 
     * performing a recursive search in this node's children.
     *
     * @param dnode the DOM node to which the returned boxViewNode corresponds.
     * @return the boxViewNode corresponding to the given DOM node or null if none is found.
     */
    public BoxViewNode findBoxViewNode(final Node dnode) {
        BoxViewNode result;

        if (dnode == null) {
            return null;
        } else if (dnode == node) {
            result = this;
        } else {
            result = findDescendantBoxViewNode(dnode);
        }

        return result;
    }



    private BoxViewNode findDescendantBoxViewNode(final Node node) {
        BoxViewNode child = firstChild;
        BoxViewNode result = null;

        while (child != null) {
            if (child.node == node) {
                result = child;
                break;
            }

            result = child.findDescendantBoxViewNode(node);

            if (result != null) {
                break;
            }

            child = child.nextSibling;
        }

        return result;
    }

    BoxViewNode findChildBoxViewNode(final Node node) {
        BoxViewNode child = firstChild;
        BoxViewNode result = null;

        while (child != null) {
            if (child.node == node) {
                result = child;
                break;
            }

            child = child.nextSibling;
        }

        return result;
    }


    /**
     * This method computes and returns the depth of this node in the viewing structure tree.
     *
     * @return the depth of this node in the viewing structure tree.
     */
    final int getTreeDepth() {
        int depth = 0;
        BoxViewNode vn = parent;

        while (vn != null) {
            vn = vn.parent;
            depth++;
        }

        return depth;
    }

    abstract BoxViewBoundary getBoxViewBoundary(int x, int y);


    /**
     * This method checks if this node is inlinelevel content. If content can be formatted inlinelevel
     * quality isn't decided by contained children but by formatter used.
     *
     * @return true if this node is inlinelevel content, false otherwise.
     */
    final boolean isInlineLevelContent() {
        // The formatter must not be null when this is called.
        return !isGeneratedContent() && (getFormatter().isInlineFormatter()
                || (isInlineFormattedBlock() && !isViewRoot()));
    }


    /**
     * This method returns the boxViewNode in this node's subtree that is closest to the given coordinate.
     * The search is possibly deep in this node's subtree.
     *
     * @param x the x coordinate of the point.
     * @param y the y coordinate of the point.
     * @return the closest box, null if none is found.
     * @see #contains
     * @see #findBoxViewNode
     */
    BoxViewNode getBoxViewNodeAt(final int x, final int y) {
        BoxView child = (BoxView) getFirstChild();
        BoxViewNode nodeAt = null;

        BoxViewNode result = null;
        double distance = Double.NaN;

        while (child != null) {
            // An inline-level child is a hit candidate as a whole. Other children are searched for
            // their own closest descendant, and the child is visited again after that; the check
            // child != nodeAt ends the loop for the inline case.
            if (child != nodeAt && child.isInlineLevelContent()) {
                nodeAt = child;
            } else {
                nodeAt = child.getBoxViewNodeAt(x, y);
                assert nodeAt != child;
            }

            if (nodeAt != null) {
                if (result == null) {
                    result = nodeAt;
                } else {
                    // The distance of the first candidate is only computed once a second candidate
                    // appears, so a single hit never costs a distance calculation.
                    if (Double.isNaN(distance)) {
                        distance = result.distanceTo(x, y);
                    }
                    double otherDistance = nodeAt.distanceTo(x, y);
                    if (otherDistance < distance) {
                        result = nodeAt;
                        distance = otherDistance;
                    }
                }
            }

            // Only the inline case leaves nodeAt equal to child, and in that case the loop moves
            // on. Because of the assert above, the recursive case never matches child, so it moves
            // on as well.
            if (child != nodeAt) {
                child = (BoxView) child.getNextSibling();
            }
        }

        return result;
    }





    /**
     * This method checks if this node is the first child of its parent.
     *
     * @return true if this node is the first child of its parent, false otherwise.
     */
    public final boolean isFirstChild() {
        return parent != null && parent.firstChild == this;
    }

    /**
     * This method checks if this node is the last child of its parent.
     *
     * @return true if this node is the last child of its parent, false otherwise.
     */
    public final boolean isLastChild() {
        return nextSibling == null;
    }



    /**
     * This method returns <code>true</code> if this node has at least one children, false otherwise.
     *
     * @return <code>true</code> if this node has at least one children, false otherwise.
     */
    public final boolean hasChildren() {
        return childCount != 0;
    }



    /**
     * This method checks if the given node is one of the ancestors of this node.
     *
     * @param ancestor the node to check for being an ancestor of this node.
     * @return true if the given node is one of the ancestors of this node.
     */
    public final boolean isDescendantOf(final BoxViewNode ancestor) {
		// A childless node cannot be anyone's ancestor, so the walk up the parents is skipped. A
		// null ancestor always yields false; it never stands for the root.
		if(ancestor == null || ! ancestor.hasChildren()){
			return false;
		}
        BoxViewNode p = parent;

        while (p != null) {
            if (p == ancestor) {
                return true;
            }
            p = p.parent;
        }

        return false;
    }



    /**
     * This method checks if this node is the transitive outmost view in the given direction or not.
     *
     * @param side the side of the container that is checked.
     * @param atStart true to check the leading side, false for the trailing one.
     * @return true if this node is the outmost box at the given side.
     * @see PageBox
     * @see ContinuousBox
     * @see ViewRoot
     */
    public final boolean isOutMostBox(final short side, final boolean atStart) {
        // Here the side numbers follow the assert further down: column boxes bound sides 0 and 3,
        // page boxes side 2, and continuous boxes side 1. The recursion stops at one of these
        // containers, the view root, or an absolutely positioned box.
        if (isColumnBox() && (side == 3 || side == 0)) {
            return true;
        } else if (isPageBox() || isContinuousBox()) {
            return true;
        } else if (isTableCell()) {
            // a cell's outmostness depends on the outmostness of its table row
            return getParent().isOutMostBox(side, atStart);
        } else if (isTableRowGroup()) {
            TableRowGroupBoxView trg = (TableRowGroupBoxView) this;
            if (atStart) {
                return (trg.isTableHeaderGroup()
                            || (trg.isNormalRowGroup() && trg.getTableFormatter().getFirstNormalGroup() == this))
                            && getParent().isOutMostBox(side, atStart);
            } else {
                return (trg.isTableFooterGroup()
                            || (trg.isNormalRowGroup() && trg.getTableFormatter().getLastNormalGroup() == this))
                            && getParent().isOutMostBox(side, atStart);
            }
        } else if (isViewRoot()) {
            return true;
        } else if (isFloatedBoxView()) {
            FloatedBoxView floatedBox = (FloatedBoxView) this;
            if (atStart) {
                // A float is at the leading edge only while its top is at 0 or above in its float
                // bounds.
                return floatedBox.floatBounds.y <= 0 && getParent().isOutMostBox(side, true);
            } else {
                return getParent().isOutMostBox(side, false);
            }
        } else if (isAbsolutePositioned()) {
            return true;
        } else {
            assert side == 0
                || (side == 3 && !isColumnBox())
                || (side == 2 && !isPageBox())
                || (side == 1 && !isContinuousBox());
            // Every other box is outermost only if its parent is, and if it is also the first (or
            // last) in-flow child of that parent.
            return getParent().isOutMostBox(side, atStart)
                    && (atStart ? isFirstNormalFlowChild() : isLastNormalFlowChild());
        }
    }

    public boolean isFirstNormalFlowChild() {
        return isNormalFlow() && getParent() != null
               && getParent().getFirstNormalFlowChild() == this;
    }

    public boolean isLastNormalFlowChild() {
        return getParent().getLastNormalFlowChild() == this;
    }

    public final ViewRoot getViewRoot() {
        return viewRoot;
    }

    /**
     * This method returns the DOM node that this box node corresponds to.
     * Please note that no nodes in the ancestor hierarchy are checked.
     *
     * @return the DOM node that this box node corresponds to.
     * @see #getNodeOrAnonymousNode()
     */
    public final Node getNode() {
        return node;
    }

    /**
     * This method returns either the DOM node that this box node corresponds to or, if it doesn't
     * correspond to any node, the first node found in its ancestor hierarchy.
     *
     * @return the DOM node that this box or it's parents correspond to.
     */
    public final Node getNodeOrAnonymousNode() {
        if (node != null) {
            return node;
        } else {
            BoxViewNode anc = getParent();
            while (anc != null) {
                Node n = anc.getNode();
                if (n != null) {
                    return n;
                }
                anc = anc.getParent();
            }
            return null;
        }
    }

    /**
     * This method returns this node's answer for a call to getNode() or the first ancestor answer (from this
     * node, walking up the ancestor hierarchy) if this node's answer is not an Element node.
     *
     * @return an Element node or null if no ancestor is an Element node
     */
    public final Element getElementNode() {
        if (DOMToolkit.isElementNode(node)) {
            return (Element) node;
        } else {
            BoxViewNode anc = getParent();
            while (anc != null) {
                Node n = anc.getNode();
                if (DOMToolkit.isElementNode(n)) {
                    return (Element) n;
                }
                anc = anc.getParent();
            }
            return null;
        }
    }

    public final Element getGeneratedContentSourceElement() {
       if (isDOMGeneratedContent()) {
            return getElementNode();
       }
       return null;
    }

    public final int getNodeDepth() {
        // A negative value means "not computed yet". The depth is computed once and cached for the
        // lifetime of the box, so moving the box does not refresh it.
        if (cachedDepth < 0) {
            if (node != null) {
                cachedDepth = DOMToolkit.getNodeDepth(node);
            } else {
                // use depth of the node represented by this one's parent
                cachedDepth = parent.getNodeDepth();
            }

            // A depth of 0 or less is replaced by the parent's depth plus one, so a box always
            // ends up deeper than its parent.
            if (cachedDepth <= 0 && parent != null) {
                cachedDepth = parent.getNodeDepth() + 1;
            }
        }

        return cachedDepth;
    }

    public PseudoClassCombination getPseudoElement() {
        return null;
    }

    public final BoxViewNode getNonAnonymousBox() {
        if (!isAnonymous()) {
            return this;
        }
        BoxViewNode parentNode = getParent();
        while (parentNode != null && parentNode.isAnonymous()) {
            parentNode = parentNode.getParent();
        }
        return parentNode;
    }

    /**
     * This method returns this node's box rectangle.
     *
     * @return this node's box rectangle.
     * @see #getPaintRectangle
     */
    abstract Rectangle getBoxRectangle();



    /**
     * This method returns the box that forms this node's containing block.
     *
     * @return this node's containing block box.
     */
    public abstract BoxViewNode getContainingBlockBox();

    /**
     * This method returns this node's first PageBox parent if a page box exists or <code>null</code> otherwise.
     *
     * @return this node's first PageBox parent.
     */
    public final PageBox getPageBox() {
        if (viewRoot != null && viewRoot.pagedMedia) {
            if (isPageBox()) {
                return (PageBox) this;
            } else {
                BoxViewNode result = this.getParent();
                while (result != null && !result.isPageBox()) {
                    result = result.getParent();
                }

                return (PageBox) result;
            }
        } else {
            return null;
        }
    }

    /**
     * This method returns the ContinuousBox of the view root if the media is not paged
     * or null otherwise.
     *
     * @return the ContinuousBox.
     */
    public final ContinuousBox getContinuousBox() {
        if (!viewRoot.isPagedMedia()) {
            return (ContinuousBox) viewRoot.getFirstChild();
        } else {
            return null;
        }
    } // getContinuousBox()

    /**
     * This method returns this node's first ColumnBox parent. If <i>this</i> is a ColumnBox itself,
     * it is returned. Available only if a viewroot is set.
     *
     * @return this node's first ColumnBox parent.
     */
    public final ColumnBox getColumnBox() {
        return findColumnBox(true);
    }

    /**
     * This method returns this node's first containing columnBox parent, that means the first columnbox parent
     * at least one step up in the tree view.
     * Available only if a viewroot is set.
     *
     * @return this node's first containing columnBox parent.
     */
    public final ColumnBox getContainingColumnBox() {
        return findColumnBox(false);
    }



    private final ColumnBox findColumnBox(final boolean inclusive) {
        if (viewRoot == null) {
            return null;
        } else if (inclusive && isColumnBox()) {
            return (ColumnBox) this;
        } else {
            BoxViewNode result = parent;
            while (result != null && !result.isColumnBox()) {
                result = result.parent;
            }

            return (ColumnBox) result;
        }
    }



    private final UndividableContainerBox findUndividableContainer() {
        if (viewRoot == null) {
            return null;
        } else if (isUndividableContainerBox()) {
            return (UndividableContainerBox) this;
        } else {
            BoxViewNode result = parent;
            while (result != null && !result.isUndividableContainerBox()) {
                result = result.parent;
            }

            return (UndividableContainerBox) result;
        }
    }

    /**
     * This method finds a container box that may not be split. Supported container types are:
     * untyped (0), continuous (1), page (2) and column (3).
     *
     * @param containerType column, page, continuous mode or untyped container
     * @return this node's container of the given type, or <code>null</code> if none is found.
     */
    public final UndividableContainerBox getUndividableContainer(final short containerType) {
        UndividableContainerBox result;

        switch (containerType) {
            case 0:
                result = findUndividableContainer();
                break;
            case 1:
                result = getContinuousBox();
                break;
            case 2:
                result = getPageBox();
                break;
            case 3:
                result = getColumnBox();
                break;
            default:
                result = null;
        }

        return result;
    }

    abstract Rectangle getPaintRectangle();

    public abstract Edge getPaddingEdge();



    /**
     * This method sets the relations of this boxviewnode to style ranges.
     *
     * @param theStyleRangeRelations The styleRangeRelations to set.
     * @see #styleRangeRelations
     */
    public void setStyleRangeRelations(final short[] theStyleRangeRelations) {
        this.styleRangeRelations = theStyleRangeRelations;
    }

    /**
     * This method returns the relations of this boxviewnode to style ranges.
     *
     * @return The relations to the style ranges.
     * @see #styleRangeRelations
     */
    public short[] getStyleRangeRelations() {
        return this.styleRangeRelations;
    }


    /**
     * This method sets the style ranges that this boxviewnode has a relation to.
     *
     * @param theStyleRangeRanges An array filled with style range data, or 'null'.
     */
    public void setStyleRangeRanges(final Range[][] theStyleRangeRanges) {
        this.styleRangeRanges = theStyleRangeRanges;
    }

    /**
     * This method returns the style ranges the boxviewnode has a link with.
     * @return An array filled with style range data, or null.
     */
    public Range[][] getStyleRangeRanges() {
        return this.styleRangeRanges;
    } // getStyleRangeRanges()



    /**
     * This method returns true if this node is ready for receiving a style update, i.e. if the
     * layout state is NEED_STYLE and the view root has not been aborted.
     *
     * @return true if this node is ready for receiving a style update, false otherwise.
     */
    final boolean isReadyForStyleUpdate() {
        return getLayoutState() == 2
                && (viewRoot == null || !viewRoot.isAborted());
    }



    /**
     * This method updates the style of this box.
     */
    abstract void updateBoxStyle();



    /**
     * This method updates this tree's style. If this node depends on its parent's style, the
     * update starts at the topmost such ancestor that is ready for a style update.
     */
    public final void updateStyle() {
        if (isReadyForStyleUpdate()) {
            BoxViewNode child = this;
            // Boxes that take their style from their parent start the update at the topmost
            // ancestor that is also waiting for style, so the parent's style is computed before
            // the child's.
            while (child.needsParentStyle() && child.getParent() != null
                    && child.getParent().isReadyForStyleUpdate()) {
                child = child.getParent();
            }
            child.applyStyleRecursively();
        }
    }

    public final boolean needsParentStyle() {
        return isAnonymous() || isCaptionedContent() || isPageMarginBox() || isPageNoteBox();
    }

    /**
     * The order matters: the cached font and computed style are cleared before updateBoxStyle
     * recomputes them, and the children are handled after this box, so they inherit fresh values.
     * The box then drops from NEED_STYLE (2) to NEED_LAYOUT (1), which makes it no longer ready
     * for a style update.
     */
    private final void applyStyleRecursively() {
        if (isBoxView()) {
            getBoxData().setFont(null);
        }
        resetComputedStyle();
        updateBoxStyle();
        if (getFormatter() != null) {
            getFormatter().updateListItemMarker();
        }
        viewRoot.getStyleRangeManager().updateBoxView((BoxView) this);
        if (!isViewRoot()) {
            viewRoot.getBoxListManager().checkBoxMemberships(this);
        }

        for (BoxViewNode child = firstChild; child != null; child = child.nextSibling) {
            if (child.isReadyForStyleUpdate()) {
                child.applyStyleRecursively();
            }
        }

        updateLayoutState((short) 1);
    }



    /**
     * This method invalidates this node's size and position and does the same for all its ancestor
     * up to the view root which is repainted.
     */
    public abstract void relayout();



    /**
     * This method invalidates this node's size and position and does the same for all its ancestor
     * up to the given index (excluded).
     *
     * @param ancestorIndex the index of the BoxViewNode in this node's hierarchy up to
     *        which to relayout.
     *
     * @see #relayout(int, int)
     */
    public abstract void relayout(int ancestorIndex);



    /**
     * This method updates the position of all children of this node and if the given relayout
     * depth allows it calls relayout on the parent node but with the distance decremented.
     *
     * @param depth the number of times to go up the structure tree and recompute positions.
     * @param ancestorIndex the index of the BoxViewNode in this node's hierarchy up to
     *        which to relayout.
     */
    public abstract void relayout(int depth, int ancestorIndex);



    /**
     * This method invalidates the rectangle defined by x, y, width and height with this node and all the
     * BoxViewNodes above that.
     *
     * @param x the x coordinate of the rectangle to invalidate.
     * @param y the y coordinate of the rectangle to invalidate.
     * @param width the width of the rectangle to invalidate.
     * @param height the height of the rectangle to invalidate.
     */
    abstract void relayoutBounds(int x, int y, int width, int height);



    /**
     * This method repaints this node.
     */
    public abstract void repaint();



    /**
     * This method paints this node with the given graphics.
     */
    public abstract void paint(Graphics2D graphics);



    /**
     * This method returns this node's border edge.
     *
     * @return the border edge of this node.
     * @see #getMarginEdge
     * @see #getPaddingEdge
     */
    public abstract Edge getBorderEdge();



    /**
     * This method returns this node's margin edge.
     *
     * @return The margin edge of this node.
     * @see #getBorderEdge
     * @see #getPaddingEdge
     */
    public abstract Edge getMarginEdge();

    /**
     * This method checks if contained content is anonymous to its parent formatting context.
     *
     * @return true if contained content is anonymous, false if this is rooted to a DOM node.
     */
    public abstract boolean isAnonymous();

    /**
     * This method checks if this box is anonymously derived from a block referenced by a table caption
     *
     * @return true if this is the anonymous container box of a caption referenced block,
     * false for all other boxes
     */
    abstract boolean isAnonymousCaptionContainer();

    /**
     * This method checks if this contains other block formatted content that is derived from a
     * DOM element with display property caption.
     *
     * @return true if this is captioned content
     */
    abstract boolean isCaptionedContent();

    /**
     * This method checks if this node is editable or not.
     *
     * @return true if <code>this</code> is an editable view node.
     * @see #hasEditableContent
     */
    public final boolean isEditable() {
        if (isViewRoot()) {
            return true;
        }

        if (isBlock()) {
            if (!isAnonymous() || isAnonymousCaptionContainer()) {
                return true;
            }
            // else check if one of the children is editable
        } else if (isInline()) {
            if (isGeneratedContent() || ((BoxView) this).isAnonymousReplacedElement()) {
                return getParent() != null && getParent().isInline();
            } // else check if one of the children is editable
        }

        // or direct contained text is editable
        return hasEditableContent();
    } // isEditable()

    /**
     * This method checks if this node or one of its children contains editable content.
     *
     * @return true if this node's subtree contains editable content.
     * @see #isEditable()
     */
    public final boolean hasEditableContent() {
        if (isGeneratedContent()) {
            return false;
        }

        if (hasChildren()) {
            for (BoxViewNode child = getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.isEditable()) {
                    return true;
                }
            }

            return false;
        } else {
            if (((BoxView) this).isAnonymousReplacedElement()) {
                return false;
            } else {
                final Formatter formatter = getFormatter();
                if (formatter.isEmptyFormatter()) {
                    return false;
                } else {
                    return true;
                }
            }
        }
    } // hasEditableContent()

    /**
     * This method checks if this node has been created from DOM generated content or paged generated content.
     *
     * @return true if this node is generated content, false otherwise.
     */
    public final boolean isGeneratedContent() {
        return isDOMGeneratedContent() || isPagedGeneratedContent();
    }

    /**
     * This method checks if this node has been created from style generated content for paged media or not.
     *
     * @return true if this node is or is directly contained by a page margin box or page note box,
     * false otherwise
     */
    public final boolean isPagedGeneratedContent() {
        return isPageMarginBox() || isPageNoteBox()
                || (getParent() != null && (getParent().isPageMarginBox() || getParent().isPageNoteBox()));
    }

    /**
     * This method checks whether a pseudo-element has been set for this node.
     *
     * @return true if this node has a pseudo-element, false otherwise.
     */
    public final boolean isDOMGeneratedContent() {
        return getPseudoElement() != null;
    } // isDOMGeneratedContent()



    /**
     * This method checks whether this node's pseudo-element type
     * is either '::before' or '::footnote-marker'.
     *
     * @return true if this node is generated content placed before the content of its element.
     */
    public final boolean isDOMBeforeGeneratedContent() {
        return isDOMGeneratedBeforePseudoElement() || isDOMGeneratedFootnoteMarkerPseudoElement();
    }

    public final boolean isDOMAfterGeneratedContent() {
        return isDOMGeneratedAfterPseudoElement();
    }



    /**
     * This method checks whether this node's pseudo-element type is '::before'.
     *
     * @return true if this node is the corresponding view object of a ::before generated one.
     */
    public final boolean isDOMGeneratedBeforePseudoElement() {
        final PseudoClassCombination pseudoElement = getPseudoElement();
        return pseudoElement != null && pseudoElement.equals(PseudoElementToolkit.BEFORE_PSEUDO_CLASS);
    }

    /**
     * This method checks whether this node's pseudo-element type is 'footnote-marker'.
     *
     * @return true if this node is the corresponding view object of a ::footnote-marker
     * generated one.
     */
    public final boolean isDOMGeneratedFootnoteMarkerPseudoElement() {
        final PseudoClassCombination pseudoElement = getPseudoElement();
        return pseudoElement != null && pseudoElement.equals(PseudoElementToolkit.FOOTNOTE_MARKER_PSEUDO_CLASS);
    }

    /**
     * This method checks whether this node's pseudo-element type is 'footnote-call'.
     *
     * @return true if this node is the corresponding view object of a ::footnote-call
     * generated one.
     */
    public final boolean isDOMGeneratedFootnoteCallPseudoElement() {
        final PseudoClassCombination pseudoElement = getPseudoElement();
        return pseudoElement != null && pseudoElement.equals(PseudoElementToolkit.FOOTNOTE_CALL_PSEUDO_CLASS);
    }



    /**
     * This method checks whether this node's pseudo-element type is '::after'.
     *
     * @return true if this node is the corresponding view object of a ::after generated one.
     */
    public final boolean isDOMGeneratedAfterPseudoElement() {
        final PseudoClassCombination pseudoElement = getPseudoElement();
        return pseudoElement != null && pseudoElement.equals(PseudoElementToolkit.AFTER_PSEUDO_CLASS);
    }

    public List getBeforeGeneratedBoxes() {
        return getGeneratedBoxesBoxes(BEFORE_GENERATED_SCOPE);
    }

    public List getAfterGeneratedBoxes() {
        return getGeneratedBoxesBoxes(AFTER_GENERATED_SCOPE);
    }

    public List getGeneratedBoxes() {
        return getGeneratedBoxesBoxes(BOTH_GENERATED_SCOPE);
    }

    /**
     * The scope is -1 for before, 0 for both and 1 for after; any other value gives null. Before
     * boxes are collected from the first of this node's boxes and after boxes from the last, with
     * the before boxes placed ahead of the after boxes.
     */
    protected List getGeneratedBoxesBoxes(final short scope) {
        if (viewRoot == null || scope < BEFORE_GENERATED_SCOPE || scope > AFTER_GENERATED_SCOPE) {
            return null;
        }
        List l = viewRoot.findBoxViewNodes(node);
        if (l == null) {
            if (isBlock()) {
                l = getGeneratedSiblingBoxes(scope);
            }
            if (l == null) {
                l = new ArrayList();
                l.add(this);
            }
        }
        if (!l.isEmpty()) {
            ArrayList siblings = new ArrayList();

            if (scope < AFTER_GENERATED_SCOPE) {
                BoxViewNode child = ((BoxViewNode) l.get(0)).getFirstChild();
                // Generated boxes may sit inside an anonymous wrapper, so the search goes one
                // level down into it.
                if (child != null && child.isAnonymous() && !child.isGeneratedContent()) {
                    child = child.getFirstChild();
                }
                while (child != null && child.isDOMBeforeGeneratedContent()) {
                    siblings.add(child);
                    child = child.getNextSibling();
                }
            }
            if (scope > BEFORE_GENERATED_SCOPE) {
                BoxViewNode bvn = (BoxViewNode) l.get(l.size() - 1);
                int ofs = siblings.size();
                BoxViewNode child = bvn.getLastChild();
                if (child != null && child.isAnonymous() && !child.isGeneratedContent()) {
                    child = child.getLastChild();
                }
                while (child != null && child.isDOMAfterGeneratedContent()) {
                    // The after boxes are collected backward, so each one is inserted at the same
                    // index to keep them in document order.
                    siblings.add(ofs, child);
                    child = child.getPreviousSibling();
                }
            }
            return siblings;
        } else {
            return null;
        }
    }

    protected boolean hasDOMBeforeGeneratedContent() {
        List gc = getBeforeGeneratedBoxes();
        return gc == null ? false : !gc.isEmpty();
    }

    protected boolean hasDOMAfterGeneratedContent() {
        List gc = getAfterGeneratedBoxes();
        return gc == null ? false : !gc.isEmpty();
    }

    protected boolean hasNormalFlowContent() {
        return getFirstNormalFlowChild() != null;
    }

    protected BoxViewNode getGeneratingBox() {
        Element e = getGeneratedContentSourceElement();
        if (e != null) {
            List l = viewRoot.findBoxViewNodes(e);
            if (l != null && !l.isEmpty()) {
                for (int i = 0; i < l.size(); i++) {
                    BoxViewNode bvn = (BoxViewNode) l.get(i);
                    if (!bvn.isDOMGeneratedContent() && !bvn.isAnonymousCaptionContainer()) {
                        return bvn.getFirstAnyTwin();
                    }
                }
            }
        }
        return null;
    }

    private List getGeneratedSiblingBoxes(final short scope) {
        BoxViewNode genNode = getGeneratingBox();
        if (genNode != null) {
            ArrayList siblings = new ArrayList();

            if (scope < AFTER_GENERATED_SCOPE) {
                BoxViewNode sibling = genNode.getPreviousSibling();
                while (sibling != null && sibling.isDOMBeforeGeneratedContent()) {
                    Element e = sibling.getElementNode();
                    // The walk stops at the first generated box that belongs to another element.
                    if (e == null || !node.equals(e)) {
                        sibling = null;
                    } else {
                        siblings.add(0, sibling);
                        sibling = sibling.getPreviousSibling();
                    }
                }
            }

            if (scope > BEFORE_GENERATED_SCOPE) {
                BoxViewNode sibling = genNode.getNextSibling();
                while (sibling != null && sibling.isDOMAfterGeneratedContent()) {
                    Element e = sibling.getElementNode();
                    if (e == null || !node.equals(e)) {
                        sibling = null;
                    } else {
                        siblings.add(sibling);
                        sibling = sibling.getNextSibling();
                    }
                }
            }

            return siblings;
        } else {
            return null;
        }
    }

    private BoxViewNode findDomOwnerBox() {
        BoxViewNode owner = null;

        // walk the siblings that belong to the same element
        BoxViewNode sibling = null;
        boolean before = isDOMBeforeGeneratedContent();
        boolean after = isDOMAfterGeneratedContent();
        if (before || after) {
            if (before) {
                sibling = getNextSibling();
            } else if (after) {
                sibling = getPreviousSibling();
            }

            // The walk goes away from the generated box, toward the element's own boxes, and stops
            // at the first non-generated box of the same node or at any box of another node.
            while (sibling != null && owner == null) {
                Element e;

                e = sibling.getElementNode();
                if (e != null && e == node) {
                    if (!sibling.isDOMGeneratedContent()) {
                        owner = sibling;
                    }

                    if (before) {
                        sibling = sibling.getNextSibling();
                    } else if (after) {
                        sibling = sibling.getPreviousSibling();
                    }
                } else {
                    sibling = null;
                }
            }
        }

        return owner;
    }


    /**
     * This method returns the ComputedCSSStyleDeclaration instance defining the box styling properties
     * of this BoxViewNode. This method lazily initialises the computedStyle property on first access by
     * calling the determineComputedStyle method.
     *
     * @return the ComputedCSSStyleDeclaration instance defining the box styling properties
     * of this BoxViewNode.
     * @see #computedStyle
     * @see #determineComputedStyle
     */
    public final ComputedCSSStyleDeclaration getComputedStyle() {
        if (computedStyle == null) {
            computedStyle = determineComputedStyle();
        }

        return computedStyle;
    }



    /**
     * This method computes and returns the ComputedCSSStyleDeclaration instance defining the 
     * value of the various style properties applying to this BoxViewNode.
     *
     * @return the ComputedCSSStyleDeclaration instance defining the style properties applying to this BoxViewNode.
     * @see #getComputedStyle
     * @see #resetComputedStyle
     */
    abstract ComputedCSSStyleDeclaration determineComputedStyle();



    /**
     * This method resets the computedStyle property by setting it to <code>null</code>.
     *
     * @see #determineComputedStyle
     * @see #computedStyle
     * @see #getComputedStyle
     */
    public final void resetComputedStyle() {
        computedStyle = null;
    }



    /**
     * This method returns this node's x position in the viewing space.
     *
     * @return the x position of this node.
     */
    public abstract int getX();



    /**
     * This method returns this node's y position in the viewing space.
     *
     * @return the y position of this node.
     */
    public abstract int getY();



    /**
     * This method returns this node's width.
     *
     * @return this node's width.
     */
    public abstract int getWidth();



    /**
     * This method returns this node's height.
     *
     * @return this node's height.
     */
    public abstract int getHeight();



    /**
     * This method converts a given horizontal value into a horizontal offset.
     *
     * @param horizontal the horizontal value to convert.
     * @return the corresponding horizontal offset.
     * @see #getVerticalOffset
     */
    abstract int getHorizontalOffset(int horizontal);



    /**
     * This method converts a given vertical value into a vertical offset.
     *
     * @param vertical the vertical value to convert.
     * @return the corresponding vertical offset.
     * @see #getHorizontalOffset
     */
    abstract int getVerticalOffset(int vertical);



    /**
     * This method returns y + height.
     *
     * @return y + height.
     */
    public abstract int getBottom();

    abstract int getRight();

    abstract Rectangle getLayoutBounds();

    abstract int computeMinWidth(int containerWidth);

    abstract boolean isPositionComputed();

    abstract int getContentHeight2();



    /**
     * This method returns this boxviewnode's formatter.
     *
     * @return this boxviewnode's formatter.
     */
    public abstract Formatter getFormatter();

    /**
     * This method returns the box data computed for this box view.
     *
     * @return the BoxData object.
     */
    public abstract BoxData getBoxData();
    
    /**
     * This method returns the inline data computed for this box view.
     *
     * @return the InlineData object.
     */
    public abstract InlineData getInlineData();

    /**
     * This method returns the multi column data computed for this box view.
     *
     * @return the MultiColumnData object.
     */
    public abstract MultiColumnData getMultiColumnData();

    /**
     * This method returns the replaced element data object of this box view.
     *
     * @return the ReplacedElementData object.
     */
    public abstract ReplacedElementData getReplacedElementData();
    
    /**
     * This method returns the table data computed for this box view.
     *
     * @return the TableData object.
     */
    public abstract TableData getTableData();
    
    /**
     * This method returns the text data computed for this box view.
     *
     * @return the TextData object.
     */
    public abstract TextData getTextData();

    /**
     * This method returns generated text data for this box view.
     *
     * @return the GeneratedTextData object.
     */
    public abstract GeneratedTextData getGeneratedTextData();

    /**
     * This method returns the ViewRoot data computed for this box view.
     *
     * @return the ViewRootData object.
     */
    public abstract ViewRootData getViewRootData();

    /**
     * This method checks if this BoxViewNode is an instance of the BoxView class.
     * Here we use a property to avoid instanceof checks.
     *
     * @return true if this BoxViewNode is an instance of BoxView, false otherwise.
     * @see BoxView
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
     * This method returns this node's type. This method uses a set of static final short defined at the top
     * of this class.
     *
     * @return this node's type as a short.
     */
    public abstract short getBoxViewType();



    /**
     * This method checks if this node is a ColumnBox.
     *
     * @return true if this node is a ColumnBox, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isColumnBox() {
        return getBoxViewType() == COLUMN_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node is a PageBox.
     *
     * @return true if this node is a PageBox, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isPageBox() {
        return getBoxViewType() == PAGE_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node is a ContinuousBox.
     *
     * @return true if this node is a ContinuousBox, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isContinuousBox() {
        return getBoxViewType() == CONTINUOUS_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node is a LineBox.
     *
     * @return true if this node is a LineBox, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isLineBox() {
        return getBoxViewType() == LINE_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node is a PageNoteBox.
     *
     * @return true if this node is a PageNoteBox, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isPageNoteBox() {
        return getBoxViewType() == PAGE_NOTE_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node is a PageMarginBox.
     *
     * @return true if this node is a PageMarginBox, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isPageMarginBox() {
        return getBoxViewType() == PAGE_MARGIN_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node is the viewroot.
     *
     * @return true if this node is the viewroot, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isViewRoot() {
        return getBoxViewType() == VIEWROOT_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node is a inline BoxViewNode.
     *
     * @return true if this node is an inline view, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isInline() {
        return getBoxViewType() == INLINE_BOX_VIEW_TYPE;
    }



    /**
     * This method checks if this node is a block BoxViewNode.
     *
     * @return true if this node is a block view, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isBlock() {
        return getBoxViewType() == BLOCK_BOX_VIEW_TYPE;
    }



    /**
     * This method checks if this node is a float BoxViewNode.
     *
     * @return true if this node is a float view, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isFloat() {
        return getBoxViewType() == FLOATED_BOX_VIEW_TYPE;
    }



    /**
     * This method checks if this node is a table row group view.
     *
     * @return true if this node is a table row group, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isTableRowGroup() {
        return getBoxViewType() == TABLE_ROW_GROUP_BOX_VIEW_TYPE;
    }



    /**
     * This method checks if this node is a table row view.
     *
     * @return true if this node is a table row, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isTableRow() {
        return getBoxViewType() == TABLE_ROW_BOX_VIEW_TYPE;
    }



    /**
     * This method checks if this node is a table cell view.
     *
     * @return true if this node is a table cell, false otherwise.
     * @see #getBoxViewType
     */
    public final boolean isTableCell() {
        return getBoxViewType() == TABLE_CELL_BOX_VIEW_TYPE;
    }

    /**
     * This method checks if this node belongs to a table caption (block boxView)
     *
     * @return true if this node is a table caption block, false otherwise.
     * @see #getBoxViewType
     */
    public boolean isTableCaption() {
        return false;
    }

    /**
     * This method checks if this node is a table part (TableRowGroup, TableRow or TableCell).
     *
     * @return true if this node is a table part, false otherwise.
     */
    public final boolean requiresTable() {
        return isTableCellBoxView() || isTableRowBoxView() || isTableRowGroupBoxView();
    }


    /**
     * This method checks if this node is a replaced element.
     *
     * @return true if this node is a replaced element, false otherwise.
     * @see BoxView#isReplacedElement
     */
    public boolean isReplacedElement() {
        return false;
    } // isReplacedElement()

    /**
     * This method checks if the formatter used for this box also splits
     * line content between different box views.
     *
     * @return true if line splitting is supported for the contained text.
     * @see com.dallator.xml.core.view.css.Formatter#supportsLineSplitting
     */
    public final boolean isLineSplittable() {
        Formatter formatter = getFormatter();
        return formatter != null && formatter.supportsLineSplitting();
    } // isLineSplittable()



    /**
     * This method translates the given CSS numerical value into a corresponding short value.
     *
     * @param stringValue the string value of the CSS numerical value to translate.
     * @return a short corresponding to the given value.
     */
    public abstract short getCSSNumericalStringValue(String stringValue);



    /**
     * This method checks whether this node is positioned absolutely or not.
     *
     * @return true if this node is absolute positioned, false otherwise.
     * @see #isNormalFlow
     */
    public abstract boolean isAbsolutePositioned();



    /**
     * This method checks whether this node is in the normal flow or not.
     *
     * @return true if this node is in the normal flow, false otherwise.
     * @see #isAbsolutePositioned
     */
    public abstract boolean isNormalFlow();

    /**
     * This method returns the <code>float</code> css property of this box view.
     *
     * @return the float type of this box.
     */
    public abstract short getFloatType(boolean computed);

    /**
     * This method returns true if this box is able to define a page-name
     *
     * @return true if this box view formatter is an InlineFormatter
     */
    public final boolean isPageNameGiving() {
        return getFormatter().isInlineFormatter();
    }


    public abstract int getBaseline();


    /**
     * This method invalidates this BoxViewNode as a consequence of a change in one of its child.
     *
     * @param reason a constant defining why this BoxViewNode is invalid.
     */
    public void revalidate(final short reason) {
        invalidate(reason);
    }



    /**
     * This method invalidates this BoxViewNode as a consequence of the given state value.
     *
     * @param state the state for which the invalidate is occurring.
     */
    public abstract void invalidate(final short state);



    /**
     * This method invalidates this BoxViewNode in consequence of the given state.
     *
     * @param state the invalidation state.
     */
    abstract void invalidateInternal(final short state);



    /**
     * This method validate this BoxViewNode setting its state to be upto date.
     */
    public abstract void validate();



    /**
     * This method returns this BoxViewNode's layout state
     * (0: NORMAL, 1: NEED_LAYOUT, 2: NEED_STYLE).
     *
     * @return this BoxViewNode's layout state.
     */
    public final short getLayoutState() {
        return layoutState;
    }



    /**
     * This method raises this BoxViewNode's layout state to the given state if the current
     * state is lower.
     *
     * @param state the new layout state.
     */
    public void setLayoutState(final short state) {
        // States above 2 are not defined, as getLayoutStateMessage shows.
        assert state <= 2;

        // only higher states are set
        if (layoutState < state) {
            // Needing style implies the cached computed style is stale, so it is dropped now and
            // rebuilt lazily by getComputedStyle.
            if (state == 2) {
                resetComputedStyle();
            }

            layoutState = state;

            if (layoutState <= 2 && layoutState >= 1) {
                // if we need to layout our children - we need to layout the wrapper node
                if (isViewRoot()) {
                    final InnerXHTMLReplacedElement wrapper = ((ViewRoot) this).getViewRootWrapper();
                    if (wrapper != null) {
                        wrapper.setWrapperLayoutState();
                    }
                }
            }
        }
    }

    final void updateLayoutState(final short state) {
        // Lowering the state, for example after layout, tells the view root that the box changed
        // and invalidates its char sequence.
        if (state < layoutState) {
            invalidateLayoutInfo();
        }
        layoutState = state;
    }

    public final void setLayoutStateInSubtree(final short state) {
        setLayoutState(state);
        BoxView child = (BoxView) getFirstChild();
        while (child != null) {
            child.setLayoutStateInSubtree(state);
            child = (BoxView) child.getNextSibling();
        }
    }

    final void setLayoutStateOnChildren(final short state) {
        BoxView child = (BoxView) getFirstChild();
        while (child != null) {
            child.setLayoutState(state);
            child = (BoxView) child.getNextSibling();
        }
    }

    public final void setLayoutStateInSubtree(final short state, final int depth) {
        setLayoutState(state);
        // depth -1 means the whole subtree. A depth of 1 sets this node only, and 2 includes its
        // children.
        if (depth > 1 || depth == -1) {
            int childDepth = depth == -1 ? depth : depth - 1;
            BoxView child = (BoxView) getFirstChild();
            while (child != null) {
                child.setLayoutStateInSubtree(state, childDepth);
                child = (BoxView) child.getNextSibling();
            }
        }
    }

    final void invalidateLayoutInfo() {
        viewRoot.notifyBoxChanged(this);
        if (viewCharSequence != null) {
            viewCharSequence.invalidate();
        }
    }

    final void notifyBoxChanged() {
        viewRoot.notifyBoxMoved(this);
    }

    final boolean isInlineFormattedBlock() {
        if (isBlock() && (!isAnonymous() || isAnonymousCaptionContainer()) && !isViewRoot()
                && getFormatter().isInlineFormatter()
                && !isGeneratedContent()
                && (!hasChildren() || !hasEditableContent())) {
            return true;
        } else {
            return false;
        }
    } // isInlineFormattedBlock

    public ViewCharSequence getViewCharSequence() {
        // The sequence is built once and kept until resetViewCharSequence clears it. Page margin
        // and page note boxes always get null.
        if (viewCharSequence == null) {
            if (isViewRoot()) {
                viewCharSequence = new ViewRootCharSequence((ViewRoot) this);
            } else if (isPageMarginBox() || isPageNoteBox()) {
                // page margin boxes and page note boxes get no char sequence
            } else if (isInlineFormattedBlock()) {
                viewCharSequence = new GeneratedReplacedViewCharSequence(this);
            } else if (!hasEditableContent()) {
                if (isEditable() && isNormalFlow()) {
                    viewCharSequence = new GeneratedReplacedViewCharSequence(this);
                }
            } else if (!hasChildren()) {
                assert !isViewRoot();
                final Formatter formatter = getFormatter();
                if (formatter.isTextFormatter()) {
                    viewCharSequence = new TextFormatterCharSequence(this);
                } else if (isReplacedElement() && isNormalFlow()) {
                    viewCharSequence = new GeneratedReplacedViewCharSequence(this);
                } else if (isBlock() && formatter.isInlineFormatter()
                        && isInlineFormattedBlock()) {
                    viewCharSequence = new GeneratedReplacedViewCharSequence(this);
                }
                assert viewCharSequence == null || !(viewCharSequence instanceof BoxViewSuperCharSequence)
                    || isInlineFormattedBlock();
            } else {
                viewCharSequence = new BoxViewSuperCharSequence(this);
            }
        }

        return viewCharSequence;
    } // getViewCharSequence()

    final void resetViewCharSequence() {
        // A detached box keeps its sequence; otherwise the sequence is dropped and the parent's
        // sequence is invalidated, since the parent's sequence includes this box's text.
        if (parent != null) {
            viewCharSequence = null;
            parent.invalidateViewCharSequence();
        }
    } // resetViewCharSequence()

    public final void invalidateViewCharSequence() {
        if (viewCharSequence != null) {
            viewCharSequence.invalidate();
        }
    } // invalidateViewCharSequence()

    private final BoxView findBlockAncestor() {
        BoxViewNode n = this;
        while (n != null) {
            Formatter f = n.getFormatter();
            if (f != null && f.isBlockFormatter()) {
                return (BoxView) n;
            }
            n = n.parent;
        }
        return null;
    } // findBlockAncestor()

    final boolean isInBlockFormattingContextWith(final BoxViewNode next) {
        BoxView commonBlockAncestor = getCommonBlockAncestor(next);
        if (commonBlockAncestor == null) {
           return false;
        }
        Formatter formatter = commonBlockAncestor.getFormatter();
        return formatter != null && formatter.isBlockFormatter();
    } // isInBlockFormattingContextWith()

    BoxView getCommonBlockAncestor(final BoxViewNode next) {
        BoxViewNode ancestorView = getCommonAncestorView(next);
        if (ancestorView.isViewRoot()) {
            return null;
        } else {
            return ancestorView.findBlockAncestor();
        }
    }

    public final FloatedBoxView getFloatAncestor(final short type) {
        BoxViewNode n = parent;
        while (n != null) {
            if (n.isFloatedBoxView() && ((FloatedBoxView) n).getFloatType(true) == type) {
                return (FloatedBoxView) n;
            }
            n = n.parent;
        }
        return null;
    } // getFloatAncestor()

    /**
     * This method releases the resources of this box, detaches a redundant anonymous parent
     * wrapper and removes this box from the view-tree, detaching it from its twins.
     * It does not detach its children.
     */
    public final void detachSingle() {
        // A view root is let through, but for it parent is read next; if its parent is null, the
        // call fails there.
        if (getParent() != null || isViewRoot()) {
            releaseResources();
            // The redundant wrapper is detached before this box is removed, because the check uses
            // the wrapper's child count while this box is still inside it.
            if (parent.isRedundantAnonymousWrapper()) {
                parent.detachSingle();
            }
            removeFromTree();
        }
    }
    
    /**
     * Checks if this box is just an anonymous wrapper box for at most a single child.
     * @return <code>true</code> if this box is just an anonymous wrapper box for at most a single child.
     */
    private boolean isRedundantAnonymousWrapper() {
        // A column box is never treated as a redundant wrapper, even when it is anonymous and
        // holds fewer than two children.
        return !isColumnBox() && isAnonymous() && getChildCount() < 2;
    }

    void detachAllTwins() {
        BoxViewNode twin = getFirstAnyTwin();
        // The next twin is read before detaching, because detaching clears the twin links of the
        // box.
        do {
            BoxViewNode nextTwin = twin.getNextAnyTwin();
            twin.detachSingle();
            twin = nextTwin;
        } while (twin != null);
    }

    abstract void releaseResources();

    abstract void clearLayoutCache();

    abstract void releaseLayoutCache();

    public abstract void setGroups(HashSet groups);

    public abstract HashSet getGroups();

    public void logException(Throwable th) {
        if (viewRoot != null) {
            viewRoot.logException(th, null);
        }
    } // logException()

    public BoxViewNode cloneBoxViewNode() {
        return createClone();
    } // cloneBoxViewNode()

    BoxViewNode createClone() {
        throw new UnsupportedOperationException("Could not create a clone of " + SystemToolkit.getSimpleClassName(getClass()));
    } // createClone()

    public final boolean isInsideLayoutedUndividableContainer(final short type) {
        return viewRoot.isCurrentLayoutedContainer(getUndividableContainer(type));
    } // isInsideLayoutedUndividableContainer()

    /**
     * This method checks if the box has been splitted, it means if the UndividableContainerBox
     * of the given container type is not the one currently layouted.
     *
     * @param type column, page, continuous mode or untyped container
     * @return true if the box has been splitted
     */
    public final boolean hasBeenSplitted(final short type) {
        final UndividableContainerBox undividableContainerBox = getUndividableContainer(type);
        return undividableContainerBox != null && !viewRoot.isCurrentLayoutedContainer(undividableContainerBox);
    }

    public final String getTextContentDOMGeneratedBeforeElement() {
        return getGeneratedTextContent(this, true);
    } // getTextContentDOMGeneratedBeforeElement()

    public final String getTextContent() {
        if (node != null) {
            return DOMToolkit.getTextContent(node);
        } else {
            return null;
        }
    } // getTextContent()

    public final String getTextContentDOMGeneratedAfterElement() {
        return getGeneratedTextContent(this, false);
    } // getTextContentDOMGeneratedAfterElement()

    private String getGeneratedTextContent(final BoxViewNode node, final boolean before) {
        List c;
        StringBuffer sb = null;

        if (before) {
            c = node.getBeforeGeneratedBoxes();
        } else {
            c = node.getAfterGeneratedBoxes();
        }
        if (c != null) {
            for (int i = 0; i < c.size(); i++) {
                BoxViewNode bvn = (BoxViewNode) c.get(i);
                if (bvn.getFormatter().isTextFormatter()) {
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    sb.append(((TextFormatter) bvn.getFormatter()).getViewTextContent());
                } else {
                    if (bvn.hasChildren()) {
                        // A non-text generated box contributes the text of its descendants; the
                        // buffer can stay null when none is found, which gives null rather than
                        // "".
                        sb = appendGeneratedText(bvn.getFirstChild(), before, sb);
                    }
                }
            }
        }

        if (sb == null) {
            return null;
        } else {
            return sb.toString();
        }
    } // getGeneratedTextContent()

    private StringBuffer appendGeneratedText(final BoxViewNode bvn, final boolean before, StringBuffer sb) {
        if (bvn == null) {
            return sb;
        } else {
            Formatter f = bvn.getFormatter();
            if (f.isTextFormatter()) {
                BoxViewNode gen = bvn;
                if (sb == null) {
                    sb = new StringBuffer();
                }
                // The text siblings of the first text box are appended only when they are
                // generated content of the requested side.
                while (gen != null) {
                    if ((before && gen.isDOMBeforeGeneratedContent())
                            || (!before && gen.isDOMAfterGeneratedContent())) {
                        f = gen.getFormatter();
                        if (f.isTextFormatter()) {
                            sb.append(((TextFormatter) f).getViewTextContent());
                        }
                    }
                    gen = gen.getNextSibling();
                }
            } else {
                BoxViewNode gen = bvn;
                while (gen != null) {
                    if (gen.hasChildren()) {
                        sb = appendGeneratedText(gen.getFirstChild(), before, sb);
                    }
                    gen = gen.getNextSibling();
                }
            }
        }
        return sb;
    } // appendGeneratedText()

    public String toString() {
        String content = "null";
        final StringBuffer sb = new StringBuffer(SystemToolkit.getSimpleClassName(getClass()));
        if (getNode() != null) {
            // Line breaks are collapsed so the description stays on one line.
            content = getNode().toString().replaceAll("[\r\n]+", " ");
        }
        sb.append(" > ").append(content);
        if (isDOMGeneratedContent()) {
            sb.append(':').append(getPseudoElement().toString());
        }
        sb.append(" [id: ").append(boxId).append(']');
        return sb.toString();
    } // toString()

    public boolean isPageContainer() {
        return isViewRoot();
    } // isPageContainer()

    public boolean isColumnContainer() {
        return getFormatter().isMultiColumnFormatter();
    }

    public void setHasBeenSplitted(boolean splitted) {
        this.splitted = splitted;
    } // setHasBeenSplitted()

    public boolean hasBeenSplitted() {
        return splitted;
    } // hasBeenSplitted()
    
}
