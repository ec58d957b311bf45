package com.dallator.edf.dom;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.AbstractAdjustment;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Provides support for text insertion.
 */
public class TextInsertion extends AbstractInsertion {

	// ========== Instance Variables ==========

	private String text;

	private boolean performed;
	private BoundaryContainer nodeRange;

	Node container;
	int offset;
	int length;

	private Adjustment adjustment;


	// ========== Methods ==========

	/**
	 * Constructor with no editor kit. The editor kit must be set before
	 * executing the edit operation.
	 */
	public TextInsertion() {
		this(null);
	}

	/**
	 * Constructor with editor kit.
	 * @param editorKit the editor kit controlling this operation.
	 */
	public TextInsertion(XMLEditorKit editorKit) {
		super(editorKit, "Text Insertion");
	}

	/** Sets the text to insert. The insertion position is defined by the
	 * position of this editor operation.
	 * @param text the text to insert. */
	public void setText(String text) {
		this.text = text;
	}

	/** Returns the text to insert.
	 * @return the text to insert. */
	public String getText() {
		return text;
	}

	/** True if the operation was successfully performed.
	 * @return true if the operation was successfully performed. */
	public boolean hasBeenPerformed() {
		return performed;
	}

	/** Returns the range of nodes introduced by this insertion.
	 * @return the range of newly introduced nodes, or null if the operation
	 * has not been performed. */
	public BoundaryContainer getNodeRange() {
		// Returns a copy, so callers cannot change the stored range.
		if (nodeRange != null)
			return new BoundaryContainer(nodeRange);
		else
			return null;
	}

	public void performEditOperation() {
	   resetState();
	   try {
	      BoundaryPoint position = getPosition();
	      if (position == null || !position.isValid() || text == null) return;
	      container = position.getContainer();
	      if (!(container instanceof CharacterData)) return;
	      offset = position.getOffset();
	      length = text.length();
	      // An offset equal to the length is allowed, since text may be added at the end.
	      if (offset < 0 || offset > container.getNodeValue().length() ||
	          length <= 0) return;
	      XMLEditorKit editorKit = getEditorKit();
	      if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(container.getParentNode(),
	                                         true,
	                                         RestrictionSet.NOT_EDITABLE)) {
	         // Boundaries are moved before insertData so they are compared with the text as it was
	         // before the insert.
	         ensureAdjustment();
	         adjustment.check(getBoundaryContainerList());
	         ((CharacterData) container).insertData(offset, text);
	         ensureNodeRange();
	         // The new text covers offset to offset + length in the same node.
	         nodeRange.setStart(container, offset);
	         nodeRange.setEnd(container, offset + length);
	         performed = true;
	      }
	   } finally {
	      clearContainer();
	   }
	}

	public boolean canBePerformed() {
		BoundaryPoint position = getPosition();
		if ((position == null) || !position.isValid() || (text == null)) {
			return false;
		}
		Node container = position.getContainer();
		if (!(container instanceof CharacterData)) {
			return false;
		}
		int offset = position.getOffset();
		int length = text.length();
		if ((offset < 0) || (offset > container.getNodeValue().length())
				|| (length == 0)) {
			return false;
		}
		XMLEditorKit editorKit = getEditorKit();
		return (getIgnoreReadOnly() || !editorKit.isRestrictedNode(container
				.getParentNode(), true, RestrictionSet.NOT_EDITABLE));
	}

	private final void resetState() {
		nodeRange = null;
		performed = false;
	}

	private final void clearContainer() {
		container = null;
	}

	private final void ensureAdjustment() {
		if (adjustment == null)
			adjustment = new Adjustment();
	}

	private final void ensureNodeRange() {
		if (nodeRange == null)
			nodeRange = new BoundaryContainer();
	}


	/**
	 * Adjusts boundaries affected by the inserted text.
	 */
	final class Adjustment extends AbstractAdjustment {
		protected void adjust() {
			if (getContainer() != container) return;
			int o = getOffset();
			// Boundaries after the insertion point shift by the inserted length; a boundary
			// exactly at the point shifts only when it faces forward.
			if (o > offset || o == offset && isForwards())
				setOffset(o + length);
		}

		/**
		 * An adjustment direction of 1 forces forward, any other non-zero value forces backward,
		 * and 0 uses the boundary's own direction.
		 */
		protected boolean isForwards() {
			int dir = getAdjustmentDirection();
			return dir == 0 ? super.isForwards() : dir == 1;
		}
	}

}
