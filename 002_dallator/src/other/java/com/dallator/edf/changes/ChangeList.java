/*
 * Change list for the editor that adds a property list and a change handler on top of
 * CoreChangeList. Both constructors build the property list, which rejects a null list.
 */
package com.dallator.edf.changes;

import com.dallator.edf.caret.CaretSelection;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.dom.SectionConfig;
import com.dallator.xml.core.view.changes.CoreChangeList;

public class ChangeList extends CoreChangeList implements SelectionListModel {
	private ChangeHandler changeHandler;

	private final ChangePropertyList propertyList;

	public ChangeList() {
		super();
		propertyList = new ChangePropertyList(this);
	}

	public ChangeList(SectionConfig sectionConfig) {
		super(sectionConfig);
		propertyList = new ChangePropertyList(this);
	}

	final ChangeHandler getChangeHandler() {
		// The handler is created on first request and then reused.
		if (changeHandler == null) {
			changeHandler = new ChangeHandler(this);
		}
		return changeHandler;
	}

	public final ChangePropertyList getPropertyList() {
		return this.propertyList;
	}

	// Required by SelectionListModel
	@Override
	public CaretSelection getSelectionDescriptor() {
		// This list supplies no caret selection, so callers always get null.
		return null;
	}
}
