/*
 * Decides whether an editing action may be enabled by checking the selected elements against the
 * editor kit's restrictions, on top of the size and handler checks inherited from
 * ElementListRequirement. The result is true as soon as one element passes. A node or range passes
 * when it is unrestricted under the current restriction set, and a fragment list passes when at
 * least one fragment is unrestricted. When a parent configuration is set, the element's
 * block-level parent must also be unrestricted. The value is recomputed whenever the list changes
 * and whenever the editor kit reports a new document.
 */
package com.dallator.edf.action;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.IntegerSet;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.NodeRange;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The ElementEditabilityRequirement determines the enabled state of an action
 * and enforces the user API found in the XMLEditorKit as well as additional
 * configuration options to determine whether an element or an array of element
 * can be edited or not.
 *
 * @see com.dallator.edf.action.ElementListRequirement
 * @see com.dallator.edf.XMLEditorKit
 */
public class ElementEditabilityRequirement extends ElementListRequirement {
	private XMLEditorKit editorKit;

	/**
	 * Created when an editor kit is first attached and moved from the old kit to the new one on
	 * each change. It is dropped when the kit is cleared, so it is registered with at most one kit
	 * at a time.
	 */
	private DocumentListener documentListener;

	private BlockLevelConfig parentConfig;

	/**
	 * Passed to every restriction query. Changing it or the parent configuration does not
	 * recompute the value by itself, so the new setting shows only at the next recompute.
	 */
	private RestrictionSet restrictionSet = RestrictionSet.NOT_EDITABLE;

	public ElementEditabilityRequirement() {
	}

	public ElementEditabilityRequirement(IntegerSet elementListSizeSet) {
		super(elementListSizeSet);
	}

	public void setEditorKit(XMLEditorKit editorKit) {
		// Kits are compared with objectEquals, so setting the same kit again neither re-registers
		// the listener nor fires a change.
		if (!SystemToolkit.objectEquals(editorKit, this.editorKit)) {
			XMLEditorKit oldEditorKit = this.editorKit;

			if (this.editorKit != null) {
				this.editorKit.removePropertyChangeListener(
					"document", documentListener);
			}

			this.editorKit = editorKit;

			if (this.editorKit != null) {
				if (documentListener == null) {
					documentListener = new DocumentListener();
				}

				this.editorKit.addPropertyChangeListener(
					"document", documentListener);
			}
			else {
				documentListener = null;
			}

			// The value is recomputed before the editorKit change fires, so listeners of that
			// event already see the updated value.
			updateBooleanValue();

			firePropertyChange("editorKit", oldEditorKit,
				editorKit);
		}
	}

	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	public void setParentConfig(BlockLevelConfig parentConfig) {
		this.parentConfig = parentConfig;
	}

	public BlockLevelConfig getParentConfig() {
		return parentConfig;
	}

	public void setRestrictionSet(RestrictionSet restrictionSet) {
		this.restrictionSet = restrictionSet;
	}

	public RestrictionSet getRestrictionSet() {
		return restrictionSet;
	}

	protected boolean determineBooleanValue() {
		// If the inherited size or handler check fails, none of the restriction queries below run.
		if (super.determineBooleanValue() == false) {
			return false;
		}

		ElementList elementList = getElementList();

		if ((elementList == null) || (editorKit == null)) {
			return false;
		}

		int size = elementList.getSize();
		BlockLevelIterator blockLevelIterator = editorKit.getBlockLevelIterator();

		for (int i = 0; i < size; i++) {
			Object elementAt = elementList.getElementAt(i);

			// Elements of any other type are skipped, so a list holding only such elements yields
			// false.
			if (elementAt instanceof Node == true) {
				if (editorKit.isRestrictedNode((Node)elementAt, false,
					restrictionSet) == false) {
					if (parentConfig == null) {
						return true;
					}

					if (editorKit.isRestrictedNode(
						blockLevelIterator.getParentNode((Node)elementAt,
							parentConfig), false, restrictionSet) == false) {
						return true;
					}
				}
			}
			else if (elementAt instanceof Range == true) {
				if (editorKit.isRestrictedElement((Range)elementAt, false,
					restrictionSet) == false) {
					if (parentConfig == null) {
						return true;
					}

					if (editorKit.isRestrictedNode(
						blockLevelIterator.getParentNode((Range)elementAt,
							parentConfig), false, restrictionSet) == false) {
						return true;
					}
				}
			}
			else if (elementAt instanceof BlockFragmentList == true) {
				if (hasEditableFragment((BlockFragmentList)elementAt) == true) {
					if (parentConfig == null) {
						return true;
					}

					if (editorKit.isRestrictedNode(
						blockLevelIterator.getParentNode(
							((BlockFragmentList)elementAt).getBlock(),
								parentConfig), false, restrictionSet) == false) {
						return true;
					}
				}
			}
			else if (elementAt instanceof NodeRange) {
				NodeRange section = (NodeRange)elementAt;

				if ((editorKit.isRestrictedNode(section.getStart(), false,
					restrictionSet) == false) &&
					(editorKit.isRestrictedNode(section.getEnd(), false,
					restrictionSet) == false)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean hasEditableFragment(BlockFragmentList fragmentList) {
		// Walks the fragments from last to first and stops at the first one whose fragment node is
		// unrestricted; an empty list gives false.
		for (int i = fragmentList.size() - 1; i >= 0; i--) {
			if (editorKit.isRestrictedNode(((BoundaryContainer)fragmentList.get(i)).
				determineFragmentNode(), false, restrictionSet) == false) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Recomputes the value when the kit fires a document property change, so the result follows
	 * the kit's current document.
	 */
	final class DocumentListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			updateBooleanValue();
		}
	}
}
