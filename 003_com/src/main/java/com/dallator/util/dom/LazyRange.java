package com.dallator.util.dom;

import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.ranges.RangeException;

/**
 * A DOM range whose boundaries are either stored as container and offset,
 * or kept lazily relative to a neighbouring node, so that they follow
 * later changes to the DOM.
 * <p>
 * Operations that modify or copy content are delegated to a range
 * created by the owner document, see {@link #toDomRange()}.
 * </p>
 */
public class LazyRange extends AbstractDomRange {


	/**
	 * Boundary modes. Stored keeps the container and offset fields as given. The two lazy modes
	 * record which side of the boundary setStartLazy and setEndLazy took the anchor node from, and
	 * start and end use them with opposite sides. setStartMode and setEndMode accept only these
	 * values and ignore any other.
	 */
	public static final byte MODE_STORED = 0;
	public static final byte MODE_LAZY_BEFORE = 1;
	public static final byte MODE_LAZY_AFTER = 2;


	// kinds of anchor a lazy boundary is kept relative to
	private static final int LAZY_CHILD = 0;
	private static final int LAZY_ELEMENT = 1;
	/**
	 * LAZY_TEXT keeps a character count in the lazy offset field, measured either from the start
	 * or from the end of the data depending on the mode.
	 */
	private static final int LAZY_TEXT = 2;


  /**
   * Stored start boundary. The getters ignore these two fields while the start is lazy.
   * startContainer still holds the container that was current when the boundary went lazy, and
   * computeStartOffset reads it for LAZY_ELEMENT and LAZY_TEXT anchors.
   */
  private Node startContainer;
  private int startOffset;
  /**
   * Plays no part in positioning; the boundary getters and setters exchange it with DomPosition's
   * preferEnd flag.
   */
  private boolean startInclusive;

  /**
   * Lazy start state: mode, anchor kind, and for LAZY_TEXT a character distance, plus the anchor
   * node. It is only meaningful while startMode is not MODE_STORED, and startLazyOffset starts at
   * -1 until a LAZY_TEXT anchor sets it.
   */
  private byte startMode;
  private int startLazyKind;
  private int startLazyOffset;
  private Node startLazyNode;

  /**
   * Stored end boundary; while the end is lazy, endContainer keeps the container it was anchored
   * in.
   */
  private Node endContainer;
  private int endOffset;
  private boolean endInclusive;

  /**
   * Lazy end state, mirroring the start fields.
   */
  private byte endMode;
  private int endLazyKind;
  private int endLazyOffset;
  private Node endLazyNode;


  /**
   * Each constructor forces both boundaries into stored mode before calling any setter, because
   * the container and offset setters materialize a lazy boundary first. The value -1 marks each
   * lazy distance as not yet set.
   */
  public LazyRange() {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
	}

	public LazyRange(Node node) {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
  	selectNode(node);
	}

	public LazyRange(Node node, boolean contentsOnly) {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
		if(contentsOnly)
			selectNodeContents(node);
		else
			selectNode(node);
	}

	/**
	 * before and after set the inclusive flags of start and end; they do not make the boundaries
	 * lazy.
	 */
	public LazyRange(Node node, boolean before, boolean after) {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
  	selectNode(node);
  	setStartInclusive(before);
  	setEndInclusive(after);
	}

	public LazyRange(DomPosition start, DomPosition end) {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
  	setBoundaries(start, end);
	}

	public LazyRange(Node startContainer, int startOffset, Node endContainer, int endOffset) {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
  	setBounds(startContainer, startOffset, endContainer, endOffset);
	}

	/**
	 * Copies only containers and offsets, so both inclusive flags stay false.
	 */
	public LazyRange(Range range) {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
  	setFromRange(range);
	}

	/**
	 * Takes the source's currently computed boundaries and inclusive flags into stored mode, so
	 * the new range is a fixed snapshot even when the source is lazy.
	 */
	public LazyRange(LazyRange range) {
		super();
  	startMode = MODE_STORED;
  	startLazyOffset = -1;
  	endMode = MODE_STORED;
  	endLazyOffset = -1;
  	copyFrom(range);
	}


	public void setStartContainer(Node startContainer) {
		// Materializing first takes the start out of lazy mode; otherwise getStartContainer would
		// keep computing from the anchor and ignore this value. The offset keeps what the anchor
		// resolved to until setStartOffset overwrites it.
		materializeStart();
		this.startContainer = startContainer;
	}

	@Override
	public Node getStartContainer() {
		// A lazy start is recomputed from its anchor on every call, so it reflects DOM changes
		// made since setStartLazy.
		if (startMode != MODE_STORED)
			return computeStartNode();
		return startContainer;
	}

	public void setStartOffset(int startOffset) {
		materializeStart();
		this.startOffset = startOffset;
	}

	@Override
	public int getStartOffset() {
		if (startMode != MODE_STORED)
		  return computeStartOffset();
		return startOffset;
	}

  public void setStartInclusive(boolean startInclusive) {
  	this.startInclusive = startInclusive;
  }

  public boolean isStartInclusive() {
  	return startInclusive;
  }

  @Override
  public void setStart(Node container, int offset) {
  	// Container first, then offset; after this call the start is stored.
  	setStartContainer(container);
  	setStartOffset(offset);
  }

  /**
   * A null position leaves the start unchanged; the position's preferEnd flag becomes the
   * inclusive flag.
   */
  public void setStartBoundary(DomPosition start) {
  	if(start != null) {
      setStartContainer(start.getContainer());
      setStartOffset(start.getOffset());
      setStartInclusive(start.isPreferEnd());
  	}
  }

  public DomPosition getStartBoundary() {
  	// Returns a new DomPosition holding the start as computed now, so later DOM edits do not move
  	// it even if the start is lazy.
  	DomPosition pos = new DomPosition();
    pos.setContainer(getStartContainer());
    pos.setOffset(getStartOffset());
    pos.setPreferEnd(isStartInclusive());
  	return pos;
  }

  /**
   * Fills the caller's position instead of allocating one; null is ignored.
   */
  public void copyStartTo(DomPosition start) {
  	if(start != null) {
  		start.setContainer(getStartContainer());
      start.setOffset(getStartOffset());
      start.setPreferEnd(isStartInclusive());
  	}
  }

  public void setEndContainer(Node endContainer) {
  	// Same rule as setStartContainer: materialize so that this stored value is what
  	// getEndContainer returns.
  	materializeEnd();
  	this.endContainer = endContainer;
  }

  @Override
  public Node getEndContainer() {
		if (endMode != MODE_STORED)
			return computeEndNode();
		return endContainer;
  }

  public void setEndOffset(int endOffset) {
  	materializeEnd();
  	this.endOffset = endOffset;
  }

  @Override
  public int getEndOffset() {
		if (endMode != MODE_STORED)
		  return computeEndOffset();
		return endOffset;
  }

  public void setEndInclusive(boolean endInclusive) {
  	this.endInclusive = endInclusive;
  }

  public boolean isEndInclusive() {
  	return endInclusive;
  }

  @Override
  public void setEnd(Node container, int offset) {
    setEndContainer(container);
    setEndOffset(offset);
  }

  public void setEndBoundary(DomPosition end) {
  	if(end != null) {
      setEndContainer(end.getContainer());
      setEndOffset(end.getOffset());
      setEndInclusive(end.isPreferEnd());
  	}
  }

  public DomPosition getEndBoundary() {
  	DomPosition pos = new DomPosition();
    pos.setContainer(getEndContainer());
    pos.setOffset(getEndOffset());
    pos.setPreferEnd(isEndInclusive());
  	return pos;
  }

  public void copyEndTo(DomPosition end) {
  	if(end != null) {
  		end.setContainer(getEndContainer());
      end.setOffset(getEndOffset());
      end.setPreferEnd(isEndInclusive());
  	}
  }

  public DomPosition getBoundary(boolean start) {
  	if(start)
  		return getStartBoundary();
  	return getEndBoundary();
  }

  /**
   * Copies containers and offsets from a standard range into stored mode and leaves the inclusive
   * flags as they were. The delegated operations use this to pick up boundaries that the DOM range
   * adjusted.
   */
  public void setFromRange(Range range) {
  	if(range != null) {
      setStartContainer(range.getStartContainer());
      setStartOffset(range.getStartOffset());
      setEndContainer(range.getEndContainer());
      setEndOffset(range.getEndOffset());
  	}
  }

  /**
   * Writes the current computed boundaries into the given range, start before end; null is
   * ignored.
   */
  public void copyTo(Range range) {
  	if(range != null) {
      range.setStart(getStartContainer(), getStartOffset());
      range.setEnd(getEndContainer(), getEndOffset());
  	}
  }

  /**
   * Reads through the getters, so a lazy source is resolved before the result is stored; the
   * source's modes are not copied.
   */
  public void copyFrom(LazyRange range) {
  	if(range != null) {
  		setStartContainer(range.getStartContainer());
      setStartOffset(range.getStartOffset());
  		setStartInclusive(range.isStartInclusive());
  		setEndContainer(range.getEndContainer());
      setEndOffset(range.getEndOffset());
  		setEndInclusive(range.isEndInclusive());
  	}
  }

  public void setBoundaries(DomPosition start, DomPosition end) {
  	setStartBoundary(start);
  	setEndBoundary(end);
  }

  public void setBounds(Node startContainer, int startOffset, Node endContainer, int endOffset) {
  	setStartContainer(startContainer);
  	setStartOffset(startOffset);
  	setEndContainer(endContainer);
  	setEndOffset(endOffset);
  }

  /**
   * Leaves both boundaries stored with null containers and zero offsets, the exact state that
   * isUnset checks for.
   */
  public void reset() {
  	setStartContainer((Node)null);
  	setStartOffset(0);
  	setEndContainer((Node)null);
  	setEndOffset(0);
  }

  public boolean isUnset() {
  	return getStartContainer() == null && getStartOffset() == 0 && getEndContainer() == null && getEndOffset() == 0;
  }

  public boolean isValid() {
  	// Both containers must be set and each offset must lie in 0..nodeLength of its own container.
  	// Order and same-document are not checked here.
  	Node sc = getStartContainer();
  	if(sc != null) {
  		int ofs = getStartOffset();
  		if(ofs < 0 || ofs > DomPosition.nodeLength(sc))
  			return false;
  	} else
  		return false;
  	sc = getEndContainer();
  	if(sc != null) {
  		int ofs = getEndOffset();
  		if(ofs < 0 || ofs > DomPosition.nodeLength(sc))
  			return false;
  		return true;
  	} else
  		return false;
  }

  /**
   * @return the end offset minus the start offset
   */
  public int getLength2() {
  	// Plain offset difference with no container check: start 2 and end 5 give 3, and a reversed
  	// pair gives a negative value.
  	return getEndOffset() - getStartOffset();
  }

  public void setInclusive(boolean start, boolean end) {
  	setStartInclusive(start);
  	setEndInclusive(end);
  }

	/**
	 * Works on the stored fields directly, not through the lazy getters. Each offset is clamped to
	 * 0..nodeLength, and set to 0 when its container is null; for example, a start offset of 9 in
	 * a 5-character text node becomes 5 and -3 becomes 0. Then a missing start collapses onto the
	 * end, and a missing end or a different owner document collapses onto the start. A reversed
	 * pair is swapped.
	 */
	public void normalize() {
		// ensure sane offsets
		if (startOffset >= 0 && startContainer != null) {
			if (startOffset > 0) {
				int length = DomPosition.nodeLength(startContainer);
				if (length < startOffset)
					startOffset = length;
			}
		} else {
			startOffset = 0;
		}

		if (endOffset < 0 | endContainer == null) {
			endOffset = 0;
		} else if (endOffset > 0) {
			int length = DomPosition.nodeLength(endContainer);
			if (length < endOffset)
				endOffset = length;
		}
		
		// ensure valid start position
		if(startContainer == null)
			collapse(false);
		else if(endContainer == null || NodeUtils.getOwnerDocumentOrSelf(startContainer) != NodeUtils.getOwnerDocumentOrSelf(endContainer))
			collapse(true);
		
		// ensure proper order
		else if(comparePoints() == -1)
			swapEnds();
	}
	
	
	/**
	 * Compares the end point against the start point via DomPosition.compare; callers treat -1 as
	 * the end lying before the start.
	 */
	private short comparePoints() {
		return DomPosition.compare(
				getEndContainer(),
				getEndOffset(),
				getStartContainer(),
				getStartOffset());
	}
	
	
	/**
	 * Exchanges only the stored containers and offsets; modes, lazy anchors and inclusive flags
	 * stay with their side.
	 */
	private void swapEnds() {
		Node c = startContainer;
		int o = startOffset;
		startContainer = endContainer;
		startOffset = endOffset;
		endContainer = c;
		endOffset = o;
	}
	
	
	/**
	 * Normalizes this range and creates an equivalent range
	 * through the owner document.
	 *
	 * @return the created range, or <b>null</b> if none could be created
	 */
	public Range toDomRange() {
		// Normalizing can rewrite this range itself by clamping, collapsing or swapping, so every
		// operation delegated through here may change this range's boundaries before it runs.
		normalize();

		final Node startNode = getStartContainer();
		final Node endNode = getEndContainer();
		if (startNode != null && endNode != null) {
			final Document doc = NodeUtils.getOwnerDocumentOrSelf(startNode);
			// Ranges are created through the DocumentRange interface; a document that does not
			// implement it gives null.
			if (!(doc instanceof DocumentRange)) {
				return null;
			}
			final Range range = ((DocumentRange) doc).createRange();
			if (range != null) {
				range.setStart(startNode, getStartOffset());
				range.setEnd(endNode, getEndOffset());
				return range;
			}
		}
		return null;
	}

  @Override
  public void detach() throws DOMException {
  	// nothing to do
  }

  @Override
  public DocumentFragment cloneContents() throws DOMException {
  	final Range range = toDomRange();
  	final DocumentFragment frag = range.cloneContents();
  	range.detach();
  	return frag;
  }

  @Override
  public Range cloneRange() throws DOMException {
  	// The clone is a stored-mode snapshot made by the copy constructor.
  	return new LazyRange(this);
  }

  @Override
  public void collapse(boolean toStart) throws DOMException {
  	// The boundary that moves becomes stored; the other keeps its mode.
  	if (toStart) {
  		setEndContainer(getStartContainer());
  		setEndOffset(getStartOffset());
  	} else {
  		setStartContainer(getEndContainer());
  		setStartOffset(getEndOffset());
  	}
  }

  @Override
  public short compareBoundaryPoints(short how, Range sourceRange) throws DOMException {
  	final Range range = toDomRange();
  	final short result = range.compareBoundaryPoints(how, sourceRange);
  	range.detach();
  	return result;
  }

  @Override
  public void deleteContents() throws DOMException {
  	final Range range = toDomRange();
  	range.deleteContents();
  	// The DOM range adjusts its boundaries during deletion; copying them back stores them, so any
  	// lazy boundary becomes stored here.
  	setFromRange(range);
  	range.detach();
  }

  @Override
  public DocumentFragment extractContents() throws DOMException {
  	final Range range = toDomRange();
  	final DocumentFragment result = range.extractContents();
  	// Same write-back of the adjusted boundaries as in deleteContents, done before detaching.
  	setFromRange(range);
  	range.detach();
  	return result;
  }

  @Override
  public void insertNode(Node newNode) throws DOMException, RangeException {
  	final Range range = toDomRange();
  	range.insertNode(newNode);
  	setFromRange(range);
  	range.detach();
  }

  @Override
  public void selectNode(Node refNode) throws RangeException, DOMException {
  	if (refNode == null) // throw exception?
    	return;
  	// A node without a parent cannot be selected as a whole; as with null, the range is left
  	// unchanged.
  	final Node parent = refNode.getParentNode();
  	if (parent == null) // throw exception?
  		return;
  	
  	// Example: for the third child of a parent, index 2 gives start (parent, 2) and end (parent,
  	// 3).
  	final int index = NodeUtils.getIndex(refNode);
  	setStartContainer(parent);
  	setStartOffset(index);
  	setEndContainer(parent);
  	setEndOffset(index + 1);
  }

  @Override
  public void selectNodeContents(Node refNode) throws RangeException, DOMException {
  	if (refNode == null)  // throw exception?
    	return;
  	setStartContainer(refNode);
  	setStartOffset(0);
  	setEndContainer(refNode);
  	// Spans from offset 0 to DomPosition.nodeLength of the node itself.
  	setEndOffset(DomPosition.nodeLength(refNode));
  }

  @Override
  public void setEndAfter(Node refNode) throws RangeException, DOMException {
  	if (refNode == null) // throw exception?
    	return;
  	final Node parent = refNode.getParentNode();
  	if (parent == null) // throw exception?
  		return;
  	// Just after the node means its index plus one in the parent; the setters below use index or
  	// index + 1 the same way.
  	setEnd(parent, NodeUtils.getIndex(refNode) + 1);
  }

  @Override
  public void setEndBefore(Node refNode) throws RangeException, DOMException {
  	if (refNode == null) // throw exception?
    	return;
  	final Node parent = refNode.getParentNode();
  	if (parent == null) // throw exception?
  		return;
  	setEnd(parent, NodeUtils.getIndex(refNode));
  }

  @Override
  public void setStartAfter(Node refNode) throws RangeException, DOMException {
  	if (refNode == null) // throw exception?
    	return;
  	final Node parent = refNode.getParentNode();
  	if (parent == null) // throw exception?
  		return;
  	setStart(parent, NodeUtils.getIndex(refNode) + 1);
  }

  @Override
  public void setStartBefore(Node refNode) throws RangeException, DOMException {
  	if (refNode == null) // throw exception?
    	return;
  	final Node parent = refNode.getParentNode();
  	if (parent == null) // throw exception?
  		return;
  	setStart(parent, NodeUtils.getIndex(refNode));
  }

  @Override
  public void surroundContents(Node newParent) throws DOMException, RangeException {
  	final Range range = toDomRange();
  	range.surroundContents(newParent);
  	setFromRange(range);
  	range.detach();
  }

  public boolean intersects(DomPosition pos) {
  	// Delegates to RangeUtils.includesBoundaryPoint with this range and the position.
  	return RangeUtils.includesBoundaryPoint(this, pos);
  }

  public boolean isCollapsed() {
  	// Only the containers are compared: any two offsets in one non-null container count as
  	// collapsed here, for example (text, 1) to (text, 4).
  	final Node start = getStartContainer();
  	return start == getEndContainer() && start != null;
  }

	public Node getCollapsedNode() {
		if (isCollapsed())
			return getStartContainer();
		else
			return null;
	}

  public boolean isSingleText() {
  	final Node start = getStartContainer();
  	return (start == getEndContainer() && start != null && start.getNodeType() == Node.TEXT_NODE);
  }

  public boolean isSingleCharData() {
  	final Node start = getStartContainer();
  	if (start == getEndContainer() && start != null) {
  		// CDATA sections count as character data alongside text nodes; comments do not.
  		final short type = start.getNodeType();
  		return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
  	}
  	return false;
  }

	public boolean matchesText(String[] texts) {
		return matchesSelectedText(texts);
	}

  public Text getSingleText() {
  	if (isSingleText())
  		return (Text)getStartContainer();
  	return null;
  }

  public CharacterData getSingleCharData() {
  	if (isSingleCharData())
  		return (CharacterData)getStartContainer();
  	return null;
  }

  public String getSelectedText() {
  	final Text text = getSingleText();
  	// The offsets may be in either order. For example, data "abcdef" with start 4 and end 1 yields
  	// substring(1, 4), which is "bcd".
  	if (text != null) {
  		if (getStartOffset() > getEndOffset())
  			return text.getData().substring(getEndOffset(), getStartOffset());
  		else
  			return text.getData().substring(getStartOffset(), getEndOffset());
  	}
  	return null;
  }

  public String getSelectedData() {
  	final CharacterData data = getSingleCharData();
  	if (data != null) {
  		// Same order-independent slicing as getSelectedText, but for a text or CDATA container.
  		if (getStartOffset() > getEndOffset())
  			return data.getData().substring(getEndOffset(), getStartOffset());
  		else
  			return data.getData().substring(getStartOffset(), getEndOffset());
  	}
  	return null;
  }

  public boolean isSelectedText(String text) {
  	final String selected = getSelectedText();
  	// A null argument never matches, since equals(null) is false.
  	return selected != null && selected.equals(text);
  }

  public boolean isSelectedData(String data) {
  	final String selected = getSelectedData();
  	return selected != null && selected.equals(data);
  }

  public boolean matchesSelectedText(String[] texts) {
  	final String selected = getSelectedText();
  	if (selected != null) {
  		// texts must be non-null whenever a single text node is selected; the first equal entry
  		// returns true.
  		for (int i = 0; i < texts.length; i++)
  			if (selected.equals(texts[i]))
  				return true;
  	}
  	return false;
  }

  public boolean matchesSelectedData(String[] texts) {
  	final String selected = getSelectedData();
  	if (selected != null) {
  		for (int i = 0; i < texts.length; i++)
  			if (selected.equals(texts[i]))
  				return true;
  	}
  	return false;
  }

  public boolean isSingleElement() {
  	final Node start = getStartContainer();
  	 // A shared container that is neither text nor CDATA, with offsets one apart in either
  	 // direction, selects exactly one child.
  	 if (start == getEndContainer() && start != null) {
			final short type = start.getNodeType();
  		return type != Node.TEXT_NODE && type != Node.CDATA_SECTION_NODE
  			&& Math.abs(getEndOffset() - getStartOffset()) == 1;
  	 }
  	 return false;
  }

  public Node getSingleElement() {
  	if (isSingleElement()) {
  		// Example: start 2 and end 3 give child 2. Start 3 and end 2 give diff -1, and child 2 is
  		// read from the end side.
  		final int diff = getEndOffset() - getStartOffset();
  		if (diff == 1)
  			return NodeUtils.getChildAt(getStartContainer(), getStartOffset());
  		if (diff == -1)
  			return NodeUtils.getChildAt(getEndContainer(), getEndOffset());
  	}
  	return null;
  }

	/**
	 * Produces the shape that isSingleNodeEnd recognizes: the start sits before the node in its
	 * parent, and the end is at offset 0 inside the node. A parentless node leaves the start
	 * unchanged.
	 */
	public void selectSingleNode(Node node) {
		setStartBefore(node);
		setEndContainer(node);
		setEndOffset(0);
	}

  public boolean isSingleNodeEnd() {
  	final Node end = getEndContainer();
  	if (end != null) {
  		Node endParent = end.getParentNode();
  		// Recognizes the shape made by selectSingleNode: the start is in the parent at the node's
  		// index, and the end is at offset 0 inside the node.
  		return endParent != null && endParent == getStartContainer()
  			&& getStartOffset() == NodeUtils.getIndex(end) && getEndOffset() == 0;
  	}
  	return false;
  }

  public Node getEndNode() {
  	if (isSingleNodeEnd())
  		return getEndContainer();
  	return null;
  }

	/**
	 * Mirror of selectSingleNode: the end sits after the node in its parent, and the start is at
	 * the node's own length inside it. This is the shape that isSingleNodeStart checks.
	 */
	public void selectTail(Node node) {
		setEndAfter(node);
		setStartContainer(node);
		setStartOffset(DomPosition.nodeLength(node));
	}

  public boolean isSingleNodeStart() {
  	final Node start = getStartContainer();
  	if (start != null) {
  		final Node startParent = start.getParentNode();
  		return startParent != null && startParent == getEndContainer()
  			&& getEndOffset() == NodeUtils.getIndex(start) + 1 && getStartOffset() == DomPosition.nodeLength(start);
  	}
  	return false;
  }

  public Node getStartNode() {
  	if (isSingleNodeStart())
  		return getStartContainer();
  	return null;
  }

  public Node getSelectedNode() {
  	return findSelectedNode();
  }

  public Node findSelectedNode() {
		// Tries the shapes in a fixed order and returns null if none fits. The order is: a single
		// text or CDATA container, one child between the offsets, the selectSingleNode shape, the
		// selectTail shape, and finally any shared container. Because of the first test, a text
		// container is returned whatever its offsets.
		Node node = getSingleCharData();
		if (node != null) {
			return node;
		}
		node = getSingleElement();
		if (node != null) {
  			return node;
  		}
		node = getEndNode();
  		if (node != null) {
  			return node;
  		}
		node = getStartNode();
  		if (node != null) {
  			return node;
  		}
  		return getCollapsedNode();
	}

	/**
	 * @return the boundary that comes first in document order
	 */
	public DomPosition getFirstBoundary() {
		// When comparePoints gives -1 the end precedes the start, so the end boundary is returned
		// as first.
		if(comparePoints() == -1)
			return getEndBoundary();
		return getStartBoundary();
	}

	/**
	 * @return the boundary that comes last in document order
	 */
	public DomPosition getLastBoundary() {
		if(comparePoints() == -1)
			return getStartBoundary();
		return getEndBoundary();
	}

	/**
	 * Makes both boundaries of this range lazy, so that they are
	 * kept relative to a neighbouring node instead of a fixed offset.
	 *
	 * @param value passed to {@link #setStartLazy(boolean)}
	 * and {@link #setEndLazy(boolean)}.
	 */
	public void setLazy(boolean value) {
		// Start and end read the flag with opposite sides; see setStartLazy and setEndLazy.
		setStartLazy(value);
		setEndLazy(value);
	}


	/**
	 * Resolves lazy boundaries into stored containers and offsets.
	 */
	public void materialize() {
		// Each side is handled on its own; a side that is already stored is left as it is.
		materializeStart();
		materializeEnd();
	}


	/**
	 * Returns, if this ranges boundaries are marked lazy.
	 * This equates to whether both boundaries of the range are marked lazy.
	 *
	 * @return <b>true</b>, if both boundaries are marked for being lazy.
	 *
	 * @see com.dallator.util.dom.LazyRange#isStartLazy()
	 * @see com.dallator.util.dom.LazyRange#isEndLazy()
	 */
	public boolean isLazy() {
		return isStartLazy() && isEndLazy();
	}


	public boolean isStartLazy() {
		return (startMode != MODE_STORED);
	}


	/**
	 * Choosing a lazy mode re-anchors from the current position; values other than the three mode
	 * constants are ignored.
	 */
	public void setStartMode(byte mode) {
  	switch (mode) {
		case MODE_STORED: {
			materializeStart();
  		break;
  	}
  	case MODE_LAZY_BEFORE: {
  		setStartLazy(true);
  		break;
  	}
  	case MODE_LAZY_AFTER: {
  		setStartLazy(false);
  		break;
  	}
  	}
	}


  public byte getStartMode() {
  	return startMode;
  }


	public boolean isEndLazy() {
		return (endMode != MODE_STORED);
	}


	public void setEndMode(byte mode) {
  	switch (mode) {
		case MODE_STORED: {
			materializeEnd();
  		break;
  	}
  	case MODE_LAZY_BEFORE: {
  		setEndLazy(true);
  		break;
  	}
  	case MODE_LAZY_AFTER: {
  		setEndLazy(false);
  		break;
  	}
  	}
	}


  public byte getEndMode() {
  	return endMode;
  }


	// anchors the start boundary to a child node, the container itself,
	// or a distance within character data
	public void setStartLazy(boolean before) {
		// An already lazy start is resolved first, so the new anchor is taken from the current
		// position. A null container leaves the start stored.
		if (startMode != MODE_STORED) {
			materializeStart();
		}
		if (startContainer != null) {
			// With before, the anchor is what follows the boundary: the child at the offset, or
			// the container itself when the offset is at or past its last child. Example: with
			// children a, b, c, offset 1 anchors b, so inserting a node before a later reads
			// offset 2. Offset 3 anchors the container and reads its child count.
			if (before) {
				startMode = MODE_LAZY_BEFORE;
				final short type = startContainer.getNodeType();
				switch (type) {
				case Node.ELEMENT_NODE:
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.ENTITY_REFERENCE_NODE: {
					final int count = NodeUtils.getChildCount(startContainer);
					if (startOffset < count) {
						startLazyKind = LAZY_CHILD;
						startLazyNode = NodeUtils.getChildAt(startContainer, startOffset);
					} else {
						startLazyKind = LAZY_ELEMENT;
						startLazyNode = startContainer;
					}
					break;
				}
				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
				case Node.CDATA_SECTION_NODE: {
					startLazyKind = LAZY_TEXT;
					startLazyNode = startContainer;
					// Stores the distance from the end of the data. At offset 6 in an 11-character
					// text this stores 5; after 3 characters are inserted at the front, the offset
					// reads 14 - 5 = 9.
					startLazyOffset = ((CharacterData) startContainer).getLength() - startOffset;
					break;
				}
				}
			} else {
				// Without before, the anchor is what precedes the boundary. That is the child at
				// offset - 1, read back as its index plus one, or the container with offset 0 when
				// the boundary is at its start. Character data keeps the distance from its start.
				startMode = MODE_LAZY_AFTER;
				final short type = startContainer.getNodeType();
				switch (type) {
				case Node.ELEMENT_NODE:
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.ENTITY_REFERENCE_NODE: {
					if (startOffset > 0) {
						startLazyKind = LAZY_CHILD;
						startLazyNode = NodeUtils.getChildAt(startContainer, startOffset - 1);
					} else {
						startLazyKind = LAZY_ELEMENT;
						startLazyNode = startContainer;
					}
					break;
				}
				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
				case Node.CDATA_SECTION_NODE: {
					startLazyKind = LAZY_TEXT;
					startLazyNode = startContainer;
					startLazyOffset = startOffset;
					break;
				}
				}
			}
		}
	}


	public void materializeStart() {
		// The container is written before the offset because computeStartOffset reads
		// startContainer for LAZY_ELEMENT and LAZY_TEXT. The mode is reset last because both
		// compute methods return null and 0 once the mode is stored.
		if (startMode != MODE_STORED) {
			startContainer = computeStartNode();
			startOffset = computeStartOffset();
			startMode = MODE_STORED;
		}
	}


	/**
	 * Both lazy modes resolve the same way. A child anchor yields its current parent, which is
	 * null once the child has been removed; the other kinds yield the anchor itself. A null anchor
	 * gives null.
	 */
	private Node computeStartNode() {
		Node node = null;
		if (startMode == MODE_LAZY_BEFORE) {
			if (startLazyNode != null) {
				switch (startLazyKind) {
				case LAZY_CHILD: {
					node = startLazyNode.getParentNode();
					break;
				}
				case LAZY_ELEMENT: {
					node = startLazyNode;
					break;
				}
				case LAZY_TEXT: {
					node = startLazyNode;
					break;
				}
				}
			}
		} else if (startMode == MODE_LAZY_AFTER) {
			if (startLazyNode != null) {
				switch (startLazyKind) {
				case LAZY_CHILD: {
					node = startLazyNode.getParentNode();
					break;
				}
				case LAZY_ELEMENT: {
					node = startLazyNode;
					break;
				}
				case LAZY_TEXT: {
					node = startLazyNode;
					break;
				}
				}
			}
		}
		return node;
	}


	/**
	 * Gives 0 when no case applies.
	 */
	private int computeStartOffset() {
		int offset = 0;
		if (startMode == MODE_LAZY_BEFORE) {
			switch (startLazyKind) {
			case LAZY_CHILD: {
				if (startLazyNode != null) {
					offset = NodeUtils.getIndex(startLazyNode);
				}
				break;
			}
			case LAZY_ELEMENT: {
				// Reads the child count of startContainer, which still holds the anchored
				// container, so the boundary follows the end of the container as children come and
				// go.
				offset = NodeUtils.getChildCount(startContainer);
				break;
			}
			case LAZY_TEXT: {
				if (startContainer != null) {
					final int count = ((CharacterData) startContainer).getLength();
					// Current length minus the stored distance from the end.
					offset = count - startLazyOffset;
				}
				break;
			}
			}
		} else if (startMode == MODE_LAZY_AFTER) {
			switch (startLazyKind) {
			case LAZY_CHILD: {
				if (startLazyNode != null) {
					// The position just after the anchor child.
					offset = NodeUtils.getIndex(startLazyNode) + 1;
				}
				break;
			}
			case LAZY_ELEMENT: {
				// offset is already zero
				break;
			}
			case LAZY_TEXT: {
				offset = startLazyOffset;
				break;
			}
			}
		}
		return offset;
	}


	// anchors the end boundary to a child node, the container itself,
	// or a distance within character data
	public void setEndLazy(boolean after) {
		// Uses the same mode constants as the start, but with the sides swapped. after selects
		// MODE_LAZY_BEFORE and anchors what precedes the boundary; otherwise MODE_LAZY_AFTER
		// anchors what follows it.
		if (endMode != MODE_STORED) {
			materializeEnd();
		}
		if (endContainer != null) {
			if (after) {
				endMode = MODE_LAZY_BEFORE;
				final short type = endContainer.getNodeType();
				switch (type) {
				case Node.ELEMENT_NODE:
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.ENTITY_REFERENCE_NODE: {
					// Example: with children a, b, c, end offset 2 anchors b and reads back
					// index(b) + 1. Offset 0 anchors the container and reads 0.
					if (endOffset > 0) {
						endLazyNode = NodeUtils.getChildAt(endContainer, endOffset - 1);
						endLazyKind = LAZY_CHILD;
					} else {
						endLazyNode = endContainer;
						endLazyKind = LAZY_ELEMENT;
					}
					break;
				}
				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
				case Node.CDATA_SECTION_NODE: {
					endLazyKind = LAZY_TEXT;
					endLazyNode = endContainer;
					// The distance from the start of the data is kept as is.
					endLazyOffset = endOffset;
					break;
				}
				}
			} else {
				endMode = MODE_LAZY_AFTER;
				final short type = endContainer.getNodeType();
				switch (type) {
				case Node.ELEMENT_NODE:
				case Node.DOCUMENT_NODE:
				case Node.DOCUMENT_FRAGMENT_NODE:
				case Node.ENTITY_REFERENCE_NODE: {
					// Anchors the child at the offset and reads back its index. At or past the
					// last child it anchors the container and reads its child count.
					final int count = NodeUtils.getChildCount(endContainer);
					if (endOffset < count) {
						endLazyKind = LAZY_CHILD;
						endLazyNode = NodeUtils.getChildAt(endContainer, endOffset);
					} else {
						endLazyKind = LAZY_ELEMENT;
						endLazyNode = endContainer;
					}
					break;
				}
				case Node.TEXT_NODE:
				case Node.COMMENT_NODE:
				case Node.CDATA_SECTION_NODE: {
					endLazyKind = LAZY_TEXT;
					endLazyNode = endContainer;
					// Stores the distance from the end; for example, offset 4 in a 10-character
					// text stores 6.
					endLazyOffset = ((CharacterData) endContainer).getLength() - endOffset;
					break;
				}
				}
			}
		}
	}


	/**
	 * Same ordering rule as materializeStart: container, then offset, then mode.
	 */
	public void materializeEnd() {
		if (endMode != MODE_STORED) {
			endContainer = computeEndNode();
			endOffset = computeEndOffset();
			endMode = MODE_STORED;
		}
	}


	/**
	 * Mirror of computeStartNode for the end anchor.
	 */
	private Node computeEndNode() {
		Node node = null;
		if (endMode == MODE_LAZY_BEFORE) {
			if (endLazyNode != null) {
				switch (endLazyKind) {
				case LAZY_CHILD: {
					node = endLazyNode.getParentNode();
					break;
				}
				case LAZY_ELEMENT: {
					node = endLazyNode;
					break;
				}
				case LAZY_TEXT: {
					node = endLazyNode;
					break;
				}
				}
			}
		} else if (endMode == MODE_LAZY_AFTER) {
			if (endLazyNode != null) {
				switch (endLazyKind) {
				case LAZY_CHILD: {
					node = endLazyNode.getParentNode();
					break;
				}
				case LAZY_ELEMENT: {
					node = endLazyNode;
					break;
				}
				case LAZY_TEXT: {
					node = endLazyNode;
					break;
				}
				}
			}
		}
		return node;
	}


	/**
	 * Returns 0 when no case applies. LAZY_ELEMENT and LAZY_TEXT under MODE_LAZY_AFTER read
	 * endContainer, which still holds the anchored container.
	 */
	private int computeEndOffset() {
		int offset = 0;
		if (endMode == MODE_LAZY_BEFORE) {
			switch (endLazyKind) {
			case LAZY_CHILD: {
				if (endLazyNode != null) {
					offset = NodeUtils.getIndex(endLazyNode) + 1;
				}
				break;
			}
			case LAZY_ELEMENT: {
				offset = 0;
				break;
			}
			case LAZY_TEXT: {
				offset = endLazyOffset;
				break;
			}
			}
		} else if (endMode == MODE_LAZY_AFTER) {
			switch (endLazyKind) {
			case LAZY_CHILD: {
				if (endLazyNode != null) {
					offset = NodeUtils.getIndex(endLazyNode);
				}
				break;
			}
			case LAZY_ELEMENT: {
				if (endContainer != null) {
					offset = NodeUtils.getChildCount(endContainer);
				}
				break;
			}
			case LAZY_TEXT: {
				if (endContainer != null) {
					final int count = ((CharacterData) endContainer).getLength();
					offset = count - endLazyOffset;
				}
				break;
			}
			}
		}
		return offset;
	}


	// static util methods


	/**
	 * Convenience method to create a LazyRange instance from
	 * the given node.
	 *
	 * @param node The node to create the range for.
	 *
	 * @return A LazyRange spanning the content of the node,
	 * or <b>null</b>, if 'node' was <b>null</b>.
	 *
	 * @see com.dallator.util.dom.LazyRange#selectNodeContents(org.w3c.dom.Node)
	 */
	public static final LazyRange forNodeContents(Node node) {
		if (node != null) {
			final LazyRange result = new LazyRange();
			result.selectNodeContents(node);
			return result;
		}
		return null;
	}


	/**
	 * Creates a LazyRange between the given boundary and
	 * one end of the given node's contents.
	 *
	 * @param node The node to use.
	 *
	 * @param boundary A position whose container lies within 'node'.
	 *
	 * @param startAtNodeStart <b>true</b> to span from the start of
	 * the node's contents to the boundary, <b>false</b> to span from
	 * the boundary to the end of the node's contents.
	 *
	 * @return The created range, or <b>null</b>, if an argument was
	 * <b>null</b> or the boundary does not lie within 'node'.
	 */
	public static final LazyRange fromBoundary(Node node, DomPosition boundary, boolean startAtNodeStart) {
		if (node != null && boundary != null) {
			Node start = boundary.getContainer();
			// Containment is decided by NodeUtils.isContainedIn with its flag set to true.
			if(NodeUtils.isContainedIn(start, node, true)) {
				final LazyRange result = new LazyRange();
				if(startAtNodeStart) {
					// Only the boundary side takes an inclusive flag, from its preferEnd; the node
					// side keeps false.
					result.setStart(node, 0);
					result.setEndBoundary(boundary);
				} else {
					result.setStartBoundary(boundary);
					result.setEnd(node, DomPosition.nodeLength(node));
				}
				return result;
			}
		}
		return null;
	}


	/**
	 * Static utility method to determine if any
	 * of the given ranges cover the given boundary point.
	 *
	 * @param ranges An array with the ranges to test the intersection for.
	 *
	 * @param boundary The boundary position to search.
	 *
	 * @return <b>true</b>, if any of the given ranges
	 * covers the given boundary point, <b>false</b> otherwise.
	 *
	 * @see com.dallator.util.dom.LazyRange#intersects(DomPosition)
	 */
	public static boolean anyContains(LazyRange[] ranges, DomPosition boundary) {
		if (ranges != null && boundary != null) {
			for (LazyRange range : ranges) {
				if (range != null && range.intersects(boundary))
					return true;
			}
		}
		return false;
	}


	/**
	 * Adjusts the inclusiveness flags of all given ranges.
	 *
	 * @param ranges The array of ranges to adjust.
	 *
	 * @param start The inclusiveness to set to the start boundary.
	 *
	 * @param end The inclusiveness to set to the end boundary.
	 *
	 * @see com.dallator.util.dom.LazyRange#setInclusive(boolean, boolean)
	 */
	public static void setAllInclusive(LazyRange[] ranges, boolean start, boolean end) {
		if (ranges != null) {
			for (LazyRange range : ranges) {
				if (range != null) {
					range.setStartInclusive(start);
					range.setEndInclusive(end);
				}
			}
		}
	}


	/**
	 * Static utility method to invoke
	 * {@link #setLazy(boolean)} on the given range.
	 *
	 * @param range The LazyRange to work with.
	 *
	 * @param value The value passed to {@link #setLazy(boolean)}.
	 *
	 * @see com.dallator.util.dom.LazyRange#setLazy(boolean)
	 */
	public static void setLazyFor(LazyRange range, boolean value) {
		if (range != null) {
			range.setLazy(value);
		}
	}


	/**
	 * Static utility method to invoke {@link #setLazy(boolean)}
	 * on all LazyRange instances in the given list.
	 *
	 * @param list The list of LazyRange instances.
	 *
	 * @param value The value passed to {@link #setLazy(boolean)}.
	 *
	 * @see com.dallator.util.dom.LazyRange#setLazy(boolean)
	 */
	public static void setLazyAll(List list, boolean value) {
		if (list != null) {
			// Elements that are not LazyRange instances, nulls included, are skipped.
			for (int i = 0, n = list.size(); i < n; i++) {
				Object obj = list.get(i);
				if (obj instanceof LazyRange) {
					((LazyRange)obj).setLazy(value);
				}
			}
		}
	}


	/**
	 * Static utility method to invoke
	 * {@link #materialize()} on the given range.
	 *
	 * @param range The LazyRange instance to
	 * un-lazy.
	 *
	 * @see com.dallator.util.dom.LazyRange#materialize()
	 */
	public static void materializeOne(LazyRange range) {
		if (range != null) {
			range.materialize();
		}
	}


	/**
	 * Convenience method to materialize all
	 * LazyRange instances in the given list.
	 *
	 * @param list The list of instances
	 * to set to static state.
	 *
	 * @see com.dallator.util.dom.LazyRange#materialize()
	 */
	public static void materializeAll(List list) {
		if (list != null) {
			// Elements that are not LazyRange instances, nulls included, are skipped.
			for (int i = 0, n = list.size(); i < n; i++) {
				Object obj = list.get(i);
				if (obj instanceof LazyRange) {
					((LazyRange)obj).materialize();
				}
			}
		}
	}


}
