package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Provides support for text deletion.
 */
public class TextDeletion extends EditOperation {

	// ========== Instance Variables ==========

	CharacterData text;
	int offset;
	int count;
	Node newParent;
	boolean insertAtStart;
	boolean ignoreStartDirection;
	boolean ignoreEndDirection;

	private boolean performed;
	Node extraction;
	private int length;

	private Adjustment adjustment;


	// ========== Methods ==========

	/**
	 * Constructor with no editor kit. The editor kit must be set before
	 * executing the edit operation.
	 */
	public TextDeletion() {
		this(null);
	}

	/**
	 * Constructor with editor kit.
	 * @param editorKit the editor kit controlling this operation.
	 */
	public TextDeletion(XMLEditorKit editorKit) {
		super(editorKit, "Text Deletion");
	}

	/** Sets text to delete data from.
	 * @param text the text node to delete data from. */
	public void setText(CharacterData text) {
		this.text = text;
	}

	/** Returns the text node to delete data from.
	 * @return the text node to delete data from. */
	public CharacterData getText() {
		return text;
	}

	/** Sets the offset to delete text at.
	 * @param offset the offset to delete text at.*/
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/** Returns the offset to delete text at. */
	public int getOffset() {
		return offset;
	}

	/** Sets the amount of data to delete.
	 * @param count the number of characters to delete. */
	public void setCount(int count) {
		this.count = count;
	}

	/** Returns the number of characters to delete. */
	public int getCount() {
		return count;
	}

	/** Sets the node in which to insert the extracted text. If null then
	 * the text is simply deleted.
	 * @param newParent the node in which to move the deleted data. */
	public void setNewParent(Node newParent) {
		this.newParent = newParent;
	}

	/** Returns the node in which to insert the extracted text. */
	public Node getNewParent() {
		return newParent;
	}

	/** Sets which side to insert the extracted text, if the new parent
	 * node is not null.
	 * @param insertAtStart true if the text should be extracted to the
	 * start of the specified parent node. */
	public void setInsertAtStart(boolean insertAtStart) {
		this.insertAtStart = insertAtStart;
	}

	/** Returns which side to insert the extracted text. */
	public boolean getInsertAtStart() {
		return insertAtStart;
	}

	/** Sets whether to ignore the directional component when testing the
	 * start offset of this boundary operation against a Boundary.
	 * @param ignoreStartDirection whether to ignore the direction component
	 * at the start offset. */
	public void setIgnoreStartDirection(boolean ignoreStartDirection) {
		this.ignoreStartDirection = ignoreStartDirection;
	}

	/** Returns whether to ignore the direction component at the start offset. */
	public boolean getIgnoreStartDirection() {
		return ignoreStartDirection;
	}

	/** Sets whether to ignore the directional component when testing the
	 * end offset of this boundary operation against a Boundary.
	 * @param ignoreEndDirection whether to ignore the direction component
	 * at the end offset. */
	public void setIgnoreEndDirection(boolean ignoreEndDirection) {
		this.ignoreEndDirection = ignoreEndDirection;
	}

	/** Returns whether to ignore the direction component at the end offset. */
	public boolean getIgnoreEndDirection() {
		return ignoreEndDirection;
	}

	/** True if the operation was successfully performed.
	 * @return true if the operation was successfully performed. */
	public boolean hasBeenPerformed() {
		return performed;
	}

	/** Returns the node that was created if the data was extracted.
	 * @return the node that was created if the data was extracted. */
	public Node getExtraction() {
		return extraction;
	}

	public void performEditOperation() {
		resetState();
		if (text == null || count <= 0) return;
		length = text.getLength();
		// An offset equal to the length is refused, since no character follows it.
		if (offset < 0 || offset >= length) return;
		XMLEditorKit editorKit = getEditorKit();
		if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(text.getParentNode(),
		                                   true,
		                                   RestrictionSet.NOT_EDITABLE)) {
			// Limits the count to the characters that exist; for example offset 3, count 10 and
			// length 5 deletes 2.
			count = Math.min(count, length - offset);
			if (newParent != null) {
				extraction = text.cloneNode(false);
				extraction.setNodeValue(text.getNodeValue()
				                                         .substring(offset,
				                                                    offset +
				                                                    count));
			}
			// Boundaries are adjusted before deleteData, while the old offsets still describe the
			// text.
			ensureAdjustment();
			adjustment.check(getBoundaryContainerList());
			text.deleteData(offset, count);
			if (newParent != null) {
				if (insertAtStart)
					newParent.insertBefore(extraction,
					                       newParent.getFirstChild());
				else
					newParent.appendChild(extraction);
			}
			performed = true;
		}
	}

	/**
	 * Runs the same checks as performEditOperation without changing anything; it still updates the
	 * cached length.
	 */
	public boolean canBePerformed() {
		if ((text == null) || (count <= 0)) {
			return false;
		}
		length = text.getLength();
		if ((offset < 0) || (offset >= length)) {
			return false;
		}
		XMLEditorKit editorKit = getEditorKit();
		return (getIgnoreReadOnly() || !editorKit.isRestrictedNode(text
				.getParentNode(), true, RestrictionSet.NOT_EDITABLE));
	}

	private final void resetState() {
		performed = false;
		extraction = null;
	}

	private final void ensureAdjustment() {
		if (adjustment == null)
			adjustment = new Adjustment();
	}


	/**
	 * Adjusts boundaries affected by the deleted text.
	 */
	final class Adjustment extends AbstractAdjustment {
		protected void adjust() {
			if (getContainer() != text) return;
			int o = getOffset();
			if (o < offset) return;
			int end = offset + count;
			// For example offset 2 and count 3: a boundary at 7 becomes 4.
			if (o > end) setOffset(o - count);
			else if (o == end) {
				if (newParent == null || !ignoreEndDirection && isForwards())
					setOffset(o - count);
				else
					setValues(extraction, count);
			} else if (o > offset) {
				if (newParent != null)
					setValues(extraction, o - offset);
				else
					setOffset(offset);
			} else {
				if (newParent != null && (ignoreStartDirection || isForwards()))
					setValues(extraction, 0);
			}
		}
	}

}
