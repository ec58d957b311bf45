/*
 * Splits a tracked change section in two at the caret, as an undoable caret edit. doEdit creates a
 * second section with the same author, date and type and an id derived from the original, then
 * moves and inserts the section markers with a NodeInsertion and a ContentOperation that share one
 * collected item list. Which half becomes the new section depends on whether a newline insert was
 * requested. setSection must be called first. When no section is set, there is no change list, or
 * the caret lies outside the section, nothing changes and the result getters return null.
 */
package com.dallator.edf.changes;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.edf.nodeedit.NodeInsertion;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

final class SplitChangeEdit
		extends CaretEditOperation {

	// sections to be modified
	private Section section;

	// sections resulting from the split
	private Section splitSection;
	/**
	 * After a newline split, otherSection is the original section and activeSection is the new
	 * one. Otherwise both splitSection and otherSection hold the new section, and activeSection
	 * stays the original.
	 */
	private Section otherSection;
	private Section activeSection;

	/**
	 * Holds the caret target after a split: just after the original end marker for a newline
	 * split, just before the original start marker otherwise.
	 */
	private BoundaryPoint boundary;

	// fields set at operation start
	private XMLEditorKit editorKit;

	// fields used for insert edit operation

	private ArrayList<Object> collected;
	/**
	 * Both helpers are created on the first split and reused later, so a new editor kit must be
	 * passed on to them.
	 */
	private NodeInsertion insertion;
	private ContentOperation contentOp;

	public SplitChangeEdit() {
		this(null);
	}

	/**
	 * Constructor.
	 */
	public SplitChangeEdit(XMLEditorKit editorKit) {
		super(editorKit, "Change Split");
	}

	/**
	 * Sets the section to be splitted.
	 * <p>
	 * This method has to be called to initialize the edit operation!
	 */
	public void setSection(Section s) {
		this.section = s;
	}

	public Section getSection() {
		return section;
	}

	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (insertion != null) {
			insertion.setEditorKit(editorKit);
		}
		if (contentOp != null) {
			contentOp.setEditorKit(editorKit);
		}
	}

	public Section getSplitSection() {
		return splitSection;
	}

	public Section getOtherSection() {
		return otherSection;
	}

	public Section getActiveSection() {
		return activeSection;
	}

	@Override
	public BoundaryPoint computeTargetPosition() {
		// Returns a copy, so callers cannot move the stored boundary. The result is null when the
		// last run did not split.
		return (boundary != null) ? new BoundaryPoint(boundary) : null;
	}

	@Override
	public void doEdit() {

		// Results are cleared first, so a run that does not split cannot report the sections of an
		// earlier run.
		clearSplitFields();

		try {
			editorKit = getEditorKit();

			ChangeList changeList = editorKit.getChangeToolkit().getChangeList();
			if (changeList != null) {
				ChangeConfig config = changeList.getChangeConfig();
				ChangeHandler changeHandler = changeList.getChangeHandler();

				BoundaryPoint position = getPosition();
				boolean newline = getInsertNewline();

				if ((section != null) && section.contains(position, false, false)) {

					// split the section
					Node startNode = section.getStartNode();
					Node endNode = section.getEndNode();

					// The new section copies author, date and type from the original and gets an
					// id derived from the original's id.
					Section newSection = changeHandler.createSection(
							config.getAuthor(section),
							changeHandler.deriveId(
									config.getId(section)),
							config.getDateValue(section),
							config.getTypeValue(section));
					Node newStartNode = newSection.getStartNode();
					Node newEndNode = newSection.getEndNode();

					prepareCollected();

					// Newline split: the new start marker goes to the caret and the new end marker
					// to the original end marker. The original end marker is then run through the
					// content operation and inserted again at the caret's container and offset.
					if (newline) {
						ensureInsertion();
						insertion.setSilent(isSilent());
						insertion.setNode(newStartNode);
						insertion.setPosition(position);
						insertion.setInsertMode(2);
						insertion.doEdit();
						collected.add(position);
						insertion.setNode(newEndNode);
						insertion.setPositionAtNode(endNode, true);
						insertion.doEdit();
						ensureContentOp();
						contentOp.setSilent(isSilent());
						contentOp.setTargetNode(endNode);
						contentOp.doEdit();
						insertion.setNode(endNode);
						insertion.setContainerOffset(position.getContainer(), position.getOffset());
						insertion.setInsertMode(1);
						insertion.doEdit();
						splitSection = newSection;
						otherSection = section;
						activeSection = newSection;
						// mergeStyle must follow the assignment of splitSection, because it reads
						// that section's id.
						mergeStyle(config, changeList);
						boundary = new BoundaryPoint();
						boundary.setAfterNode(endNode);
					} else {
						ensureInsertion();
						insertion.setSilent(isSilent());
						insertion.setNode(newEndNode);
						insertion.setPosition(position);
						insertion.setInsertMode(1);
						insertion.doEdit();
						collected.add(position);
						insertion.setNode(newStartNode);
						insertion.setPositionAtNode(startNode, false);
						insertion.doEdit();
						ensureContentOp();
						contentOp.setSilent(isSilent());
						contentOp.setTargetNode(startNode);
						contentOp.doEdit();
						insertion.setNode(startNode);
						insertion.setContainerOffset(position.getContainer(), position.getOffset());
						insertion.setInsertMode(2);
						insertion.doEdit();
						splitSection = newSection;
						otherSection = newSection;
						activeSection = section;
						mergeStyle(config, changeList);
						boundary = new BoundaryPoint();
						boundary.setBeforeNode(startNode);
					}

				}
			}
		} finally {
			// Runs even if an edit throws. It drops the kit reference and the collected items but
			// keeps the result fields.
			resetState();
		}
	}

	// copies the properties of a formatting change to the newly created section
	private void mergeStyle(ChangeConfig config, ChangeList changeList) {
		String changeType = config.getTypeValue(section);
		// Only the two formatting change types carry property entries. For them, the original
		// section's entry is merged under the split section's id, so both halves keep the
		// formatting.
		if ((changeType != null)
				&& (changeType.equals("ro-edf-inline-formatting") || changeType.equals("ro-edf-block-formatting"))) {
			ChangePropertyList propertyList = changeList.getPropertyList();
			ChangeEntryList entry = propertyList.getProperty(section);
			String splitId = config.getId(splitSection);
			if ((entry != null) && (splitId != null)) {
				propertyList.mergeProperties(splitId, entry);
			}
		}
	}

	private void clearSplitFields() {
		splitSection = null;
		otherSection = null;
		activeSection = null;
		boundary = null;
	}

	private void resetState() {
		editorKit = null;
		if (collected != null) {
			collected.clear(); // free items
		}
	}

	private void prepareCollected() {
		if (collected == null) {
			collected = new ArrayList<Object>();
		} else {
			collected.clear();
		}
		// The operation's item list is added as a single element, not one entry per item. The
		// caret position is appended later during the split.
		List<Object> iems = getItems();
		if (iems != null) {
			collected.add(iems);
		}
	}

	private void ensureInsertion() {
		if (insertion == null) {
			// collected is created before this runs and is only cleared afterwards, never
			// replaced, so the helpers keep sharing the same list.
			insertion = new NodeInsertion(editorKit);
			insertion.setItems(collected);
		}
	}

	private void ensureContentOp() {
		if (contentOp == null) {
			contentOp = new ContentOperation(editorKit);
			contentOp.setItems(collected);
		}
	}
}
