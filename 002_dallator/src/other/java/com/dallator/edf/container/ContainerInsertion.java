/*
 * Inserts a container element in one of two modes, chosen by whichever of setRange or the position
 * setter was called last, since each clears the other. Range mode wraps the range's contents in a
 * new element through NodeInjection. Then, if the kit has root block formats, it applies each
 * format's parent format to every block inside the new container. Point mode builds a container
 * holding a clone of the paragraph at the position and inserts it through NodeInsertion. The
 * element's name and attributes come from the given format or, failing that, from the container
 * toolkit's defaults. The new node, its block range and a success flag can be read afterwards.
 */
package com.dallator.edf.container;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.NodeInsertion;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.nodeedit.NodeInjection;
import com.dallator.edf.rootblock.RootBlockFormatting;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ContainerInsertion extends PositionedEditOperation {
		
	// -----------------------------------------------------------------
	// Variables
	// -----------------------------------------------------------------

	private Range range;
	private FormatValue format;

	private Node insertedNode;
	private Range insertedRange;
	private Range insertedBounds;
	private boolean inserted;

	private XMLEditorKit kit;
	private ContainerToolkit toolkit;

	private NodeInjection insertOp;
	private NodeInsertion wrapOp;
	private RootBlockFormatting rootBlockOp;

	
	// -----------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------
	
	public ContainerInsertion() {
		this(null);
	}
	
	public ContainerInsertion(XMLEditorKit editorKit) {
		super(editorKit, "Container Insertion");
	}


		
	// -----------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------
		
	@Override
	protected void setPositionValue(BoundaryPoint position) {
		// A position replaces any range, so doEdit takes the point path.
		this.range = null;
		super.setPositionValue(position);
	}
	
	public void setRange(Range range) {
		// The position is cleared, so a non-null range makes doEdit take the range path.
		super.setPositionValue(null);
		this.range = range;
	}
	
	public Range getRange() {
		return range;
	}
	
	public void setFormat(FormatValue format) {
		this.format = format;
	}
	
	public FormatValue getFormat() {
		return format;
	}
	
	public Node getInsertedNode() {
		return insertedNode;
	}
	
	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (insertOp!=null) insertOp.setEditorKit(editorKit);
		if (wrapOp!=null) wrapOp.setEditorKit(editorKit);
		if (rootBlockOp!=null) rootBlockOp.setEditorKit(editorKit);
	}
	
	
	// -----------------------------------------------------------------
	// Operation
	// -----------------------------------------------------------------
	
	public boolean isInserted() {
		return inserted;
	}
	
	@Override
	public CaretRange computeBlockRange() {
		// Returns a new CaretRange over the stored range, or null before a successful insert.
		return insertedRange!=null ? new CaretRange(insertedRange) : null;
	}

	@Override
	public CaretRange getBlockRangeOrDefault() {
		// Set only by the point path; after a range insert this stays null.
		return insertedBounds!=null ? new CaretRange(insertedBounds) : null;
	}


	@Override
	public void doEdit() {
		resetState();		
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			
			// A range takes precedence over a position.
			if (range!=null) {
				insertAroundRange(asRange(range));
			} else {
				insertAtPoint(getPositionValue());
			}

		} finally {
			releaseState();
		}
	}
	

	
	/**
	 * Unlike doEdit, this does not reset earlier results. In point mode it only checks that a
	 * position is set, with no restriction check.
	 */
	public boolean canInsert() {
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			if (range!=null) {
				return canInsertAround(asRange(range));			
			} else {				
				return getPositionValue()!=null;
			}
		} finally {
			releaseState();
		}
	}
	

		
	// -----------------------------------------------------------------
	// Private Helpers
	// -----------------------------------------------------------------
		
	private void insertAroundRange(Range range) {
		// A collapsed range has nothing to wrap, so it is rejected, as is any range
		// DomDisplayUtils.d rejects.
		if (!DomDisplayUtils.d(range) || range.getCollapsed()) return;

		Node parent = range.getStartContainer();
		// Only the range's start container is checked, with CssFlagMatcher.e, and only when not
		// silent.
		if (!isSilent() && kit.isRestrictedNode(parent, true, CssFlagMatcher.e)) return;
	
		Node container = createContainerElement(format, parent);
		if (container==null) return;
		
		ensureInsertOp();
		// The wrap runs silent, set when it was created, but follows this operation's caret
		// setting.
		insertOp.setCaretEnabled(isCaretEnabled());
		insertOp.selectRange(range);
		insertOp.setWrapper(container);
		insertOp.doEdit();

		insertedNode = container;
		// The reported block range spans the whole new container.
		insertedRange = new CaretRange(container);
		
		// Each block is visited once, and every root block format is applied to it. Example: 2
		// formats and 3 child blocks give 6 doEdit calls on rootBlockOp.
		int rootBlockCount = kit.getRootBlockFormatCount();
		if (rootBlockCount>0) {
			ensureRootBlockOp();
			rootBlockOp.setCaretEnabled(isCaretEnabled());
			
			BlockRangeFinder it = kit.getBlockLevelIterator();
			CaretRange block = it.findFirstChildBlock(container);
			while (block!=null) {
				rootBlockOp.setRootBlock(block);
				for (int i=0; i<rootBlockCount; i++) {
					FormatValue invokedFormat = kit.getRootBlockFormat(i);
					// The parent format of each root block format is applied, not the root block
					// format itself.
					rootBlockOp.setFormat(invokedFormat.getParentFormat());
					rootBlockOp.doEdit();
				}
				block = it.findNextBlock(block);
			}
		}
		// Success is set once the wrap has run, whether or not there were root block formats.
		inserted = true;
	}
	
	private boolean canInsertAround(Range range) {
		if (!DomDisplayUtils.d(range) || range.getCollapsed()) return false;
		
		Node parent = range.getStartContainer();
		if (!isSilent() && kit.isRestrictedNode(parent, true, CssFlagMatcher.e)) return false;

		return true;
	}

	private void insertAtPoint(BoundaryPoint position) {
		if (position==null) return;
		Node containerElement = createContainerAtPoint(format, position);
		if (containerElement==null) return;
				
		ensureWrapOp();
		wrapOp.setPosition(position);
		wrapOp.setTextNode(containerElement);
		wrapOp.setSilent(isSilent());
		wrapOp.setCaretEnabled(isCaretEnabled());
		wrapOp.selectRange(getSelectionRange());
		wrapOp.doEdit();

		// Success is judged by whether the insertion produced a block range. Without one, every
		// result field keeps its reset value.
		if (wrapOp.computeBlockRange()!=null) {
			insertedNode = containerElement;
			insertedRange = wrapOp.computeBlockRange();
			insertedBounds = wrapOp.getBlockRangeOrDefault();
			inserted = true;
		}
	}

	
	
	/**
	 * Builds the element in the context of the position's node and appends the cloned paragraph
	 * from the block at the position as its only child. Returns null if either the element or the
	 * clone is missing.
	 */
	private Node createContainerAtPoint(FormatValue invokedFormat, BoundaryPoint position) {
		Node container = createContainerElement(invokedFormat, position.getNode());
		if (container==null) return null;

		Node parentBlock = kit.getBlock(position);
		Node cloned = kit.cloneParagraph(parentBlock, null, true);
		if (cloned==null) return null;
		
		container.appendChild(cloned);
		return container;
	}

	
	private Range asRange(Range r) {
		return (Range)r;
	}

	private Node createContainerElement(FormatValue invokedFormat, Node parent) {
		// A null format falls back to the toolkit's default format, and a format with no name
		// falls back to the toolkit's default element name. Example: with a null format, the
		// element name comes from the default format, or from getDefaultContainerElement if that
		// format has no name.
		if (invokedFormat==null) {
			invokedFormat = toolkit.getDefaultContainerFormat();
		}
		String nodeName = invokedFormat.getName();
		if (nodeName==null) nodeName = toolkit.getDefaultContainerElement();
		
		Element element = kit.createElement(parent, nodeName);
		invokedFormat.applyToElement(element);
		return element;
	}

	
	/**
	 * Called only by doEdit, so results from a failed call never keep values from an earlier
	 * success.
	 */
	private void resetState() {
		this.insertedNode = null;
		this.insertedRange = null;
		this.insertedBounds = null;
		this.inserted = false;
	}
	
	private void releaseState() {
		this.kit = null;
		this.toolkit = null;
	}
	
	private void ensureInsertOp() {
		if (insertOp==null) {
			insertOp = new NodeInjection(kit);
			// NodeInjection is created silent, since this class has already made its own
			// restriction check on the range.
			insertOp.setSilent(true);
		}
	}
	
	private void ensureWrapOp() {
		if (wrapOp==null) {
			wrapOp = new NodeInsertion(kit);
		}
	}
	
	private void ensureRootBlockOp() {
		if (rootBlockOp==null) {
			rootBlockOp = new RootBlockFormatting(kit);
			rootBlockOp.setSilent(true);
		}
	}
	
}
