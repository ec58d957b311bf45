package com.dallator.edf.references;

import com.dallator.editor.IdManager;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.editop.ElementFormattingOperation2;
import com.dallator.edf.editop.InsertionOperation2;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.editop.RestrictionSets;
import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class implements the cross reference insertion operation.
 */
public class CrossReferenceInsertion extends PositionedEditOperation {

	/**
	 * The type is checked by ReferenceToolkit.isValidCrossRefHyperlinkType before any edit runs.
	 */
	private int referenceType = 1;
	private FormatValue format;
	private Range range;
	private boolean insertBefore;
	private Element insertedElement;

	private CaretRange startRange;
	private CaretRange endRange;
	private XMLEditorKit insertEditorKit;
	private IdManager idManager;
	private ReferenceToolkit referenceToolkit;
	private ElementFormattingOperation2 insertionEdit;
	private InsertionOperation2 wrapInsertEdit;
	private ArrayList undoLists;


	/**
	 * Default constructor.
	 */
	public CrossReferenceInsertion() {
		this (null);
	}

	/**
	 * Constructor
	 * @param editorKit The XMLEditorKit used.
	 */
	public CrossReferenceInsertion(XMLEditorKit editorKit) {
		super(editorKit, "Cross Reference Insertion");
	}

	/**
	 * Sets the operation type for the crosssreference to create.
	 * @param type The reference type.
	 */
	public void setReferenceType(int type) {
		referenceType = type;
	}

	/**
	 * Returns the operation type for the crosssreference to create.
	 * @return int
	 */
	public int getReferenceType() {
		return referenceType;
	}

	/**
	 * Sets the additional formatting desription.
	 * @param format The <CODE>FormatValue</CODE> to use or null.
	 */
	public void setFormat(FormatValue format) {
		this.format = format;
	}

	/**
	 * Returns the additional formatting description.
	 * @return FormatValue
	 */
	public FormatValue getFormat() {
		return format;
	}

	/**
	 * Sets the range to wrap.
	 * @param range A Range not null.
	 */
	public void setRange(Range range) {
		this.range = range;
	}

	/**
	 * Returns the wrapped range.
	 * @return The wrapped range.
	 */
	public Range getRange() {
		return range;
	}

	/**
	 * Sets the insert before flag that is passed on to the insertion.
	 * @param value The flag value.
	 */
	@Override
	public void setInsertBefore(boolean value) {
		insertBefore = value;
	}

	/**
	 * Returns the insert before flag.
	 * @return boolean
	 */
	@Override
	public boolean isInsertBefore() {
		return insertBefore;
	}

	/**
	 * @see com.dallator.edf.editop.EditOperation#setEditorKit(com.dallator.editor.XMLEditorKit)
	 */
	@Override
	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);

		if (insertionEdit != null) {
			insertionEdit.setEditorKit(kit);
		}
		if (wrapInsertEdit != null) {
			wrapInsertEdit.setEditorKit(kit);
		}
	}

	/**
	 * Retrieve the inserted element node.
	 * @return The inserted node.
	 */
	public Node getInsertedElement() {
		return insertedElement;
	}

	/**
	 * Retrieves the complete insertion range.
	 * @return A clone of the calculated <CODE>CaretRange</CODE> or null.
	 */
	@Override
	public CaretRange computeBlockRange() {
		// Both range getters return clones, so callers cannot change the stored results.
		if (startRange != null) {
			return (CaretRange) startRange.cloneRange();
        } else {
			return null;
		}
	}

	/**
	 * Retrieves the complete insertion range.
	 * @return A clone of the calculated <CODE>CaretRange</CODE> or null.
	 */
	@Override
	public CaretRange getBlockRangeOrDefault() {
		if (endRange != null) {
			return (CaretRange) endRange.cloneRange();
        } else {
			return null;
		}
	}

    /**
     * @see com.dallator.edf.editop.EditOperation#doEdit()
     */
    @Override
	public void doEdit() {
		// Results are cleared first, so a run that inserts nothing reports null instead of the
		// previous results.
		clearResults();
		try {
			if ( (ReferenceToolkit.isValidCrossRefHyperlinkType(referenceType)) &&
				 (range != null) ) {
				 insertEditorKit = getEditorKit();
				 idManager = insertEditorKit.getIdManager();
				 referenceToolkit = insertEditorKit.getReferenceToolkit();

				 BoundaryPoint bp = findInsertionPoint();
				 if (bp != null) {
					 Node node = bp.getContainer();
					 if (node != null) {
						 String id = null;
						 // When unique identifiers are on, the id is built from the given template
						 // string.
						 if (referenceToolkit.getCrossRefUniqueIdentifiesEnabled()) {
							 id = idManager.createIdForElement(range, "00000000-0000-0000-0000-000000000000", null);
						 }
						 else {
							 id = idManager.createIdForElement(range);
						 }
						 if (id != null) {
							 ElementPair elements = referenceToolkit.createCrossRefNodes(referenceType, id, node);
							 if (elements != null) {
								 // Format goes on the first element, but the element inserted at
								 // bp is the second one when it is set.
								 Element element = elements.getFirst(); 

								 if (format != null) {
									 format.applyToElement(element);
								 }

								 if (undoLists == null) {
									 undoLists = new ArrayList();
								 }

								 // Store undoList information to new edit operations
								 List items = getItems();
								 if (items != null) {
									 undoLists.add(items);
								 }
								 // The insertion point is stored after the undo items, inside the
								 // same list handed to the sub-operations.
								 undoLists.add(bp);

								 // A copy of bp is passed so the insertion cannot change the
								 // caret-derived point.
								 insertReference(id, elements.getNonNullElement(), 
										 element, new BoundaryPoint(bp));
							 }
						 }
					 }
				 }
			}
		}
		finally {
			releaseState();
		}
	}

	private BoundaryPoint findInsertionPoint() {
		BoundaryPoint bp = getPositionValue();
		if (bp != null) {
			return bp;
		}

		Caret caret = getCaret();
		if (caret != null) {
			return caret.getDot();
		}

		return null;
	}

	private void insertReference(String id, Element nodeToInsert,
								 Element hyperLinkParent,
								 BoundaryPoint bp) {

		// Unless silent, nothing is inserted where the container restricts insertion.
		if ( (id != null) && (nodeToInsert != null) && (hyperLinkParent != null) &&
			 (bp != null) &&
			 (isSilent() ||
			  (!this.insertEditorKit.isRestrictedNode(bp.getContainer(), true,
				RestrictionSets.INSERT))) ) {

			if (insertionEdit == null) {
				insertionEdit = new ElementFormattingOperation2(this.insertEditorKit);
				insertionEdit.setItems(undoLists);
				insertionEdit.setSilent(true);
			}
			// The target range gets the id first, then the reference node is inserted at bp.
			insertionEdit.setRange(range);
			insertionEdit.setFormat(idManager.createIdFormat(id));
			insertionEdit.doEdit();

			if (wrapInsertEdit == null) {
				wrapInsertEdit = new InsertionOperation2(this.insertEditorKit);
				wrapInsertEdit.setItems(undoLists);
			}
			wrapInsertEdit.setRecorder(getRecorder());
			wrapInsertEdit.setSilent(isSilent());
			wrapInsertEdit.setPosition(bp);
			wrapInsertEdit.setTextNode(nodeToInsert);
			wrapInsertEdit.setInsertBefore(insertBefore);
			wrapInsertEdit.doEdit();

			this.insertedElement = hyperLinkParent;
			// The results come from the insertion sub-operation and are only set on success.
			startRange = wrapInsertEdit.computeBlockRange();
			endRange = wrapInsertEdit.getBlockRangeOrDefault();
		}
	}

	private void clearResults() {
		insertedElement = null;
		startRange = null;
		endRange = null;
	}

	/**
	 * Per-run state is dropped and the undo list emptied; the sub-operations are kept for reuse.
	 */
	private void releaseState() {
		insertEditorKit = null;
		idManager = null;
		referenceToolkit = null;

		if (undoLists != null) {
			undoLists.clear();
		}
	}


}
