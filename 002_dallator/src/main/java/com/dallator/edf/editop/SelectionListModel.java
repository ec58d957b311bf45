/*
 * A Swing ListModel that can also return a CaretSelection descriptor.
 */
package com.dallator.edf.editop;

import com.dallator.edf.caret.CaretSelection;

import javax.swing.ListModel;

public interface SelectionListModel extends ListModel {
	public CaretSelection getSelectionDescriptor();
}
