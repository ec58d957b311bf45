package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewBoundary;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

import org.w3c.dom.Node;

/**
 * <p>ViewRootCharSequence is a container for ViewCharSequences of each
 * PageBox.</p>
 */
public class ViewRootCharSequence extends BoxViewSuperCharSequence {

  private String cachedString = null;

  public ViewRootCharSequence(ViewRoot rootNode) {
    super(rootNode);
  }

  /**
   * Validates the view root before the sequence itself is brought up to date.
   */
  void ensureUpToDate() {
        final ViewRoot viewRoot = (ViewRoot) getNode();

        try {
            // A failure in internal validation is logged, not passed on, and validate() runs in
            // every case before the sequence refreshes.
            viewRoot.validateInternal();
        } catch (final Exception e) {
            viewRoot.logException(e, null);
        } finally {
            viewRoot.validate();
        }

        super.ensureUpToDate();
    }

    private int findPageIndexForPoint(BoundaryPoint boundary) {

        final ViewRoot root = (ViewRoot) getNode();
        assert root != null;
        assert root.isPagedMedia();

        BoxViewNode node = null;

        if(boundary instanceof BoxViewBoundary) {
            node = ((BoxViewBoundary) boundary).getView();
        }

        // A boundary that is not a view boundary, or whose view is detached, is resolved from its
        // DOM container, walking up through parents until a view node is found.
        if(node == null || node.getViewRoot() == null) {
            Node domNode = boundary.getContainer();
            node = null;

            if(domNode != null) {

                // Look for view node for dom.
                // Some dom nodes have no associated view node,
                // then the parent nodes are tried.
                do {
                    final List nodes = root.findBoxViewNodes(domNode);
                    if(nodes != null) {
                        if(nodes.size() > 1) {
                            for (int i = 0; i < nodes.size(); i++) {
                                final BoxViewNode testNode = (BoxViewNode) nodes.get(i);
                                BoxViewNode lastDescendant = ((BoxView) testNode)
                                        .getLastDescendant();
                                final BoundaryPoint endBoundaryPoint = ((BoxView) lastDescendant)
                                        .getEndBoundaryPoint();
                                final short comparison = BoundaryPoint
                                        .compareBoundaryPoints(boundary,
                                                endBoundaryPoint);

                                // When a DOM node has several views, the first view ending at or
                                // after the point is picked; a point after the end of every view
                                // falls to the last one.
                                if(comparison < 1
                                        || (i == nodes.size() - 1 && comparison == 1)) {
                                    node = testNode;
                                    break;
                                }
                            }
                        }

                        if(node == null) {
                            node = (BoxViewNode) nodes.get(0);
                        }
                    } else {
                        node = root.findBoxViewNode(domNode);
                    }

                    domNode = domNode.getParentNode();
                } while(node == null && domNode != null);
            }
        }

        // The view root itself has no page box, so it maps to -32768.
        if(node != null && !node.isViewRoot()) {
            return getRootIndexForPoint(boundary, node.getPageBox());
        } else {
            return -32768;
        }
    }

    private int indexOfSequence(ViewCharSequence sequence) {
        ensureUpToDate();
        superSequence.ensureOffsets();
        for (int i = 0; i < superSequence.sequenceCount; i++) {
            if(superSequence.children[i] == sequence) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the index this point maps to in the sequence of all pages.
     * @param boundary the boundary point to be converted
     * @param pageBox the page box containing the point
     * @return the index or -32768 if the page box is not part of this sequence
     */
    private int getRootIndexForPoint(BoundaryPoint boundary, PageBox pageBox) {
        if(pageBox != null && boundary != null) {
            final ViewCharSequence seq = pageBox.getViewCharSequence();
            int sequenceIndex = indexOfSequence(seq);
            if(sequenceIndex >= 0) {
                final int index = seq.getFirstIndexForBoundaryPoint(boundary);
                // A -32768 from the page sequence is passed through, not added to the page offset.
                if(index == -32768) {
                    return -32768;
                }
                return superSequence.getChildStartOffset(sequenceIndex) + index;
            }
        }
        return -32768;
    }

    /**
     * Returns the index for a BoundaryPoint within the root. For paged media
     * the index is computed from the PageBox containing <var>boundary</var>.
     *
     * @param boundary
     * @return -32768 or the index of the point
     */
    public int getFirstIndexForBoundaryPoint(BoundaryPoint boundary) {
        if (boundary == null) {
            return -32768;
        }

        final BoxViewNode node = getNode();
        assert node != null;
        assert node.isViewRoot();

        // Paged media has to be resolved through the page holding the point; continuous media goes
        // through the superclass.
        if(node != null && ((ViewRoot) node).isPagedMedia()) {
            ensureUpToDate();
            return findPageIndexForPoint(boundary);
        } else {
            return super.getFirstIndexForBoundaryPoint(boundary);
        }
    }

    public void invalidate() {
        cachedString = null;
        super.invalidate();
    }

    char getCharAt(int index, int rightToLeftIndex) {
        // Reads from the cached string when toString has already built it, and otherwise asks the
        // children.
        return (cachedString != null)
                ? cachedString.charAt(index)
                : super.getCharAt(index, rightToLeftIndex);
    }

  public String toString() {
    if (this.cachedString==null) {
        this.cachedString = super.toString();
    }
    return cachedString;
  }
}
