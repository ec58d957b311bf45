/*
 * Applies one list format to each element of a selection by running a single shared ListFormatting
 * once per element. performEditOperation takes the element list and format from the superclass,
 * widens a lone caret at the start of a list item to the first elements of all items in that list,
 * and then formats the elements from the last to the first.
 */
package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.SelectionDescriptor;
import com.dallator.edf.editop.ElementList;
import com.dallator.edf.editop.FormattingOperation;
import com.dallator.edf.format.Format;
import com.dallator.util.beans.ListProperty;
import com.dallator.util.dom.BoundaryContainer;

import javax.swing.ListModel;

import org.w3c.dom.Node;

public class ListFormattingOperation extends FormattingOperation {

	private ListFormatting listFormatting;

	/**
	 * Create new list formatting edit operation.
	 */
	public ListFormattingOperation() {
		this(null);
	}

	/**
	 * Create new list formatting edit operation for the given
	 * <code>XMLEditorKit</code>.
	 * 
	 * @param editorKit
	 *            an XML editor kit
	 */
	public ListFormattingOperation(XMLEditorKit editorKit) {
		super(editorKit, "List Formatting");
	}

	/**
	 * Set the active editor kit for this edit operation.
	 * 
	 * @param editorKit
	 *            the XML editor kit
	 */
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		if (listFormatting != null) {
			listFormatting.setEditorKit(editorKit);
		}
	}

	/**
	 * Creates the ListFormatting on demand so callers can set options such as the list item format
	 * or level decrease beforehand; those options persist, because each run sets only the list
	 * format, the read-only flag and the boundary-container list.
	 */
	public ListFormatting getListFormatting() {
		ensureListFormatting();
		return listFormatting;
	}

	public void performEditOperation() {
		beginOperation();
		try {
			ElementList elementList = getElementList();
			Format format = getFormat();
            if (elementList != null && format != null) {
                    // A caret at the start of a list item formats all items of its list
                    applyFormatToElements(format, expandToListItems(elementList, format));
            }
		} finally {
			endOperation();
		}
	}

    /**
     * Widens the selection only for a caret with no range list and exactly one element that begins
     * a list item of a list, and only for a valid format. Example: a caret at the start of the
     * second item of a three-item list yields the first elements of all three items. When no item
     * has a first element, the original list is returned.
     */
    private ListModel expandToListItems(ElementList elementList, Format format) {
        SelectionDescriptor selectionDescriptor = elementList.getSelectionDescriptor();
        if (selectionDescriptor != null
            && selectionDescriptor.hasDot()
            && !selectionDescriptor.hasRangeList()
            && elementList.getSize() == 1) {
            ListToolkit listToolkit = getListToolkit();
            BoundaryContainer element = (BoundaryContainer) elementList.getElementAt(0);
            Node listItem = listToolkit.getListItemForElement(element);
            Node list = listToolkit.getListForListItem(listItem);
            if (listItem != null && list != null
                && element.equals(listToolkit.getFirstElement(listItem))
                && format.isValid()) {
                ListProperty listProperty = new ListProperty();
                for (Node itemNode = listToolkit.getFirstListItem(list); itemNode != null; itemNode = listToolkit.getNextListItem(itemNode)) {
                    BoundaryContainer firstElement = listToolkit.getFirstElement(itemNode);
                    if (firstElement != null) {
                        listProperty.add(firstElement);
                    }
                } 
                if (!listProperty.isEmpty()) {
                    return listProperty;
                }
            }
        }
        return elementList;
    }

	private void applyFormatToElements(Format format, ListModel elementList) {
        int count = elementList.getSize();
        if (count > 0) {
            ensureListFormatting();
            listFormatting.setListFormat(format);
            listFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
            listFormatting.setBoundaryContainerList(getBoundaryContainerList());
            // Elements are formatted from the last index to the first, reusing the same
            // ListFormatting for each one.
            for (int i = count - 1; i >= 0; i--) {
                BoundaryContainer element = (BoundaryContainer) elementList.getElementAt(i);
                listFormatting.setElement(element);
                listFormatting.performEditOperation();
            }
		}
	}

	private void beginOperation() {
	}

	private void endOperation() {
	}

	private void ensureListFormatting() {
		if (listFormatting == null) {
			// Takes the kit current at creation; later kit changes reach it through setEditorKit.
			listFormatting = new ListFormatting(getEditorKit());
		}
	}

}
