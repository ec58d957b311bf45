package com.dallator.edf.editop;

import com.dallator.edf.caret.SelectionDescriptor;

import javax.swing.ListModel;

/**
 * This interface describes a list of selected elements.
 */
public interface ElementList extends ListModel {

	/**
	 * Returns an additional info about which parts of which elements have been selected.
	 */
	public SelectionDescriptor getSelectionDescriptor();
}
