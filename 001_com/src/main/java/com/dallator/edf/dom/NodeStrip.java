package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * This class performs a strip operation from the editing toolkit. It strips the
 * content of a node into neighbouring nodes of the node.
 */
public class NodeStrip extends AbstractSplit {

  /**
   * representation of the boundary point at which the split actually occured.
   */
  private BoundaryPoint splitBoundary;

  /**
   * Set only when performEditOperation ends with a result, and cleared again by resetState before
   * each run, so it describes the most recent call only.
   */
  private boolean performed;

  // just for performEditOperation()
  private XMLEditorKit editorKit;

  // cache
  private Adjustment adjustment;

  // buffers
  private DocumentFragment fragment;

  // variables
  Node container;    // defining the node to be stripped of its content

  /**
   * Cached before any child is moved; the range check and the adjustment both need the count as it
   * was before the strip.
   */
  int childCount;    // number of children of the node

  /**
   * Child index in the container; with insert-after, children from this index to the end move out,
   * otherwise children before it move out.
   */
  int offset;     // offset of the child where the split occurs

  /**
   * Cached so that Adjustment can redirect positions to the parent even though clearState drops
   * the reference after each run.
   */
  Node parentNode;   // the parent of the node

// construction ---------------------------------------------------------------
  /**
   * Constructs a <code>NodeStrip</code> object.
   */
  public NodeStrip() {
    this(null);
  }

  /**
   * Constructs a <code>NodeStrip</code> object.
   *
   * @param editorKit the editor kit used for this operation
   */
  public NodeStrip(XMLEditorKit editorKit) {
    super(editorKit, "Node Strip");
  }

// accessing ------------------------------------------------------------------
  /**
   * Returns a copy of the boundary point which is used for defining the
   * boundary position of the split.
   *
   * @return the boundary point used for the split or <code>null</code>
   */
  public BoundaryPoint getSplitBoundary() {
    if (splitBoundary != null) {
      return new BoundaryPoint(splitBoundary);
    }

    return null;
  }

  /**
   * Returns whether this node strip has been performed.
   *
   * @return <code>true</code> if this node strip has been performed
   * successfully, <code>false</code> otherwise
   */
  public boolean hasBeenPerformed() {
    return performed;
  }

// editing --------------------------------------------------------------------
  /**
   * Performs this edit operation.
   */
  public void performEditOperation() {
    // Clears the results of an earlier run so that a failed run does not report an old split
    // boundary.
    resetState();

    try {
      editorKit = getEditorKit();

      // get the position
      BoundaryPoint position = getPosition();

      if (position != null) {
        this.container = position.getContainer();

        // remove contents until split boundary reached
        if ((this.container != null)
          && (this.container.getNodeType() == Node.ELEMENT_NODE)) {
          // cache values
          this.childCount = DOMToolkit.getChildCount(this.container);
          // A container without a parent cannot give up its children to siblings, so a null parent
          // makes the strip fail below.
          this.parentNode = this.container.getParentNode();
          this.offset = position.getOffset();

          // check offset to be between (or on borders)
          // being on borders is only allowed, if empty elements are allowed
          if (isPositionInRange()) {
            // check defining variables for null values
            // checking readonly status
            if ((this.parentNode != null)
              && (getIgnoreReadOnly()
              || !(editorKit.isRestrictedNode(this.parentNode, true, RestrictionSet.NOT_EDITABLE)
              || editorKit.isRestrictedNode(this.container, true, RestrictionSet.NOT_EDITABLE)))) {
              // adjust the boundary containers
              ensureAdjustment();
              // Positions are adjusted before any node moves, because Adjustment reads the split
              // index and child positions from the unchanged tree.
              adjustment.check(getBoundaryContainerList());

              // create fragment if necessary
              if (this.fragment == null) {
                this.fragment = this.container.getOwnerDocument()
                  .createDocumentFragment();
              } else {
                // check document if it has changed
                Document document = this.container.getOwnerDocument();

                // The reused fragment may belong to a document from an earlier run; appending
                // nodes of another document to it would fail, so a new one is made.
                if (this.fragment.getOwnerDocument() != document) {
                  this.fragment = document.createDocumentFragment();
                }
              }

              // create boundary point if necessary
              if (this.splitBoundary == null) {
                this.splitBoundary = new BoundaryPoint();
              }

              if (isInsertAfter()) {
                // strip all the contents after the split point
                Node lastChild = this.container.getChildNodes().item(offset);

                // A null item means the offset equals the child count, so nothing follows the
                // split point and only the boundary is set.
                if (lastChild != null) {
                  // fill the fragment
                  for (Node node = this.container.getLastChild();
                    node != null;) {
                    // get previous sibling before node is removed from its parent
                    Node previousSibling = node.getPreviousSibling();

                    // append node to the fragment
                    this.fragment.appendChild(node);

                    // The loop walks backwards from the last child and stops after the child at
                    // the offset, so the fragment holds those children in reverse order.
                    if (node == lastChild) {
                      break;
                    }

                    node = previousSibling;
                  }

                  // append the contents of the fragment after the current node
                  Node nextSibling = this.container.getNextSibling();

                  // Taking from the fragment's end and inserting each before the same reference
                  // node puts them back in document order; a null nextSibling appends at the end
                  // of the parent.
                  while (this.fragment.hasChildNodes()) {
                    this.parentNode.insertBefore(this.fragment.getLastChild(),
                      nextSibling);
                  }
                }

                // set boundary point
                this.splitBoundary.setAfter(this.container);
              } else {
                // strip all the contents before the split point
                // fill the fragment
                for (Node node = this.container.getChildNodes().item(offset
                  - 1); node != null;) {
                  // get previous sibling before node is removed from its parent
                  Node previousSibling = node.getPreviousSibling();

                  // append node to the fragment
                  this.fragment.appendChild(node);

                  // For offset 0 the start node is null and nothing moves; otherwise every child
                  // before the offset is collected, last one first.
                  node = previousSibling;
                }

                // insert the contents of the fragment before the current node
                while (this.fragment.hasChildNodes()) {
                  // Each node goes directly in front of the container, so taking from the
                  // fragment's end keeps the original order.
                  this.parentNode.insertBefore(this.fragment.getLastChild(),
                    this.container);
                }

                // set boundary point
                this.splitBoundary.setBefore(this.container);
              }

              // flag the operation as performed
              performed = true;
            }
          } else {
            // flag the operation as performed (nothing changed actually)
            // setting the split boundary accordingly
            if (this.splitBoundary == null) {
              this.splitBoundary = new BoundaryPoint();
            }

            // An offset on a border, 0 or childCount, is out of range only when empty elements are
            // not allowed; the strip then moves nothing and only the boundary is placed. Other
            // out-of-range offsets leave the boundary reset.
            if (this.offset == 0) {
              this.splitBoundary.setBefore(container);
            } else if (this.offset == this.childCount) {
              this.splitBoundary.setAfter(container);
            }

            // Marked as performed even when nothing moved, so callers can go on at the boundary.
            performed = true;
          }
        }
      }
    } finally {
      // clear state
      clearState();
    }
  }

  /**
   * Checks whether this operation can be performed.
   *
   * @return <code>true</code> if this operation can be performed,
   *         <code>false</code> else
   */
  public boolean canBePerformed() {
    // Only checks preconditions and moves nothing, but shares the cached fields, so state is reset
    // here too and released in the finally block.
    resetState();

    try {
      editorKit = getEditorKit();

      // get the position
      BoundaryPoint position = getPosition();

      if (position == null) {
        return false;
      }

      this.container = position.getContainer();

      // remove contents until split boundary reached
      if ((container != null)
        && (container.getNodeType() == Node.ELEMENT_NODE)) {
        // cache values
        this.parentNode = container.getParentNode();
        // The offset range is not checked here, so a true result does not guarantee that
        // performEditOperation moves any nodes.
        this.offset = position.getOffset();

        // check defining variables for null values
        // checking readonly status
        return ((parentNode != null)
          && (getIgnoreReadOnly()
          || !(editorKit.isRestrictedNode(parentNode, true, RestrictionSet.NOT_EDITABLE)
          || editorKit.isRestrictedNode(container, true, RestrictionSet.NOT_EDITABLE))));
      }

      // failed
      return false;
    } finally {
      // clear state
      clearState();
    }
  }

  /**
   * Checks whether the cached position is between children.
   *
   * @return <code>true</code> if the position is allowed,
   *         <code>false</code> else
   */
  private boolean isPositionInRange() {
    // offset has to be between (including when empty elements are allowed)
    return isAllowEmptyElements()
      ? ((this.offset >= 0) && (this.offset <= this.childCount))
      : ((this.offset > 0) && (this.offset < this.childCount));
  }

  /**
   * Reset the state of this node strip.
   */
  private final void resetState() {
    // The boundary object is kept and cleared, not dropped, so the allocation is reused across
    // runs.
    this.performed = false;

    if (this.splitBoundary != null) {
      this.splitBoundary.setContainer(null);
      this.splitBoundary.setOffset(0);
    }
  }

  /**
   * Clears the state (which would prevent objects from being GCed or having to
   * a large state for only a small amount of data).
   */
  private final void clearState() {
    // just for performEditOperation()
    this.editorKit = null;

    // variables
    this.container = null;
    // childCount and offset stay, since they are primitive and hold no references to the document.
    this.parentNode = null;
  }

  /**
   * Ensures that an adjustment exists to adapt the boundary containers to the
   * strip.
   */
  private final void ensureAdjustment() {
    // One Adjustment is created lazily and reused; its check method resets the cached split index
    // on each run.
    if (adjustment == null) {
      adjustment = new Adjustment();
    }
  }

// classes --------------------------------------------------------------------
  /**
   * Adjusts boundary positions to the contents moved by the strip.
   */
  final class Adjustment extends AbstractAdjustment {

    /**
     * Cached index of the stripped node in its parent, -2 if not yet computed.
     */
    private int cachedIndex;

    /**
     * Checks and sets all values accordingly with the given container lists.
     *
     * @param theLists the container lists
     */
    public void check(List theLists) {
      // -2 marks the index as not computed; an index is never negative, so the marker cannot clash
      // with a real value.
      cachedIndex = -2;

      super.check(theLists);
    }

    /**
     * Working horse of the adjustment algorithm.
     */
    protected void adjust() {
      Node thisContainer = getContainer();

      // check whether adaption necessary at all
      if (NodeStrip.this.isInsertAfter()) {
        // Positions in the container at or past the offset go into the parent after it. Example:
        // split index 3, offset 2, a position at 4 becomes parent offset 3 + 1 + 2 = 6.
        if (thisContainer == container) {
          int thisOffset = getOffset();

          // A position exactly at the split point follows the moved content only when adjusting
          // forwards.
          if ((thisOffset > offset)
            || ((thisOffset == offset) && isForwards())) {
            setValues(parentNode, getSplitIndex() + 1 + (thisOffset - offset));
          }
        } else if (thisContainer == parentNode) {
          int thisIndex = getOffset();

          if (thisIndex > getSplitIndex()) {
            // Parent positions after the container shift by the number of moved children. Example:
            // childCount 5, offset 2, so shift by 3.
            setOffset(thisIndex + (childCount - offset));
          }
        }
      } else {
        if (thisContainer == container) {
          int thisOffset = getOffset();

          if ((thisOffset < offset) || ((thisOffset == offset) && !isForwards())) {
            // Moved children sit in front of the container, whose index rises by offset. Example:
            // split index 3, a position at 1 becomes parent offset 4.
            setValues(parentNode, thisOffset + getSplitIndex());
          } else {
            // Children that stay in the container lose the offset moved children before them.
            // Example: offset 2, position 5 becomes 3.
            setOffset(thisOffset - offset);
          }
        } else if (thisContainer == parentNode) {
          int thisIndex = getOffset();

          if (thisIndex > getSplitIndex()) {
            // Only indices after the container shift; the comparison uses the cached index from
            // before the move.
            setOffset(thisIndex + offset);
          }
        }
      }
    }

    /**
     * Returns the index of the split node. The index is cached for subsequent
     * calls.
     *
     * @return the index of the split node
     */
    private int getSplitIndex() {
      if (cachedIndex == -2) {
        // Computed once per check and before any node moves, so later calls see the index from the
        // unchanged tree.
        cachedIndex = DOMToolkit.indexOf(container);
      }

      return cachedIndex;
    }
  }
}
