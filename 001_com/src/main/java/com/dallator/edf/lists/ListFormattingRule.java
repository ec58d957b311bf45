/*
 * Describes one automatic list formatting rule: optional conditions, and three ordered lists of
 * formats to apply to a list, its list item and the element. ListFormatting tests the conditions
 * when an element is added to or removed from a list. Every condition that is set must hold, and
 * at least one must be set. When a rule matches, its list formats are applied first, then its list
 * item formats, then its element formats, each group in the order it was added.
 */
package com.dallator.edf.lists;

import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatDescriptor;
import com.dallator.edf.format.FormatSet;
import com.dallator.edf.format.FormatTransition;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.NodeMatcher;

import java.util.ArrayList;

/**
 * Rule for automatic formatting of lists, list items and elements.
 */
public class ListFormattingRule {

    //++ Properties
    private FormatDescriptor listFormatDescriptor;
    /**
     * Tested with the element's existing list format and the requested one.
     */
    private FormatTransition listFormatTransition;
    /**
     * Matched against the list node as it stands after splitting or wrapping.
     */
    private NodeMatcher listCondition;
    /**
     * This and the list item transition never match when no list item format was requested.
     */
    private FormatDescriptor listItemFormatDescriptor;
    private FormatTransition listItemFormatTransition;
    /**
     * The element's current format for this set's descriptor must be a member of the set.
     */
    private FormatSet elementFormatSet;

    //++ State
    private ArrayList listFormatList;
    /**
     * The three format lists stay null until their first add; while null, the count getters return
     * 0 and the index getters return null.
     */
    private ArrayList listItemFormatList;
    private ArrayList elementFormatList;

    public void setListFormatDescriptor(FormatDescriptor listFormatDescriptor) {
        this.listFormatDescriptor = listFormatDescriptor;
    }

    public FormatDescriptor getListFormatDescriptor() {
        return listFormatDescriptor;
    }

    public void setListFormatTransition(FormatTransition listFormatTransition) {
        this.listFormatTransition = listFormatTransition;
    }

    public FormatTransition getListFormatTransition() {
        return listFormatTransition;
    }

    public void setListCondition(NodeMatcher listCondition) {
        this.listCondition = listCondition;
    }

    public NodeMatcher getListCondition() {
        return listCondition;
    }

    public void setListItemFormatDescriptor(FormatDescriptor listItemFormatDescriptor) {
        this.listItemFormatDescriptor = listItemFormatDescriptor;
    }

    public FormatDescriptor getListItemFormatDescriptor() {
        return listItemFormatDescriptor;
    }

    public void setListItemFormatTransition(FormatTransition listItemFormatTransition) {
        this.listItemFormatTransition = listItemFormatTransition;
    }

    public FormatTransition getListItemFormatTransition() {
        return listItemFormatTransition;
    }

    public void setElementFormatSet(FormatSet elementFormatSet) {
        this.elementFormatSet = elementFormatSet;
    }

    public FormatSet getElementFormatSet() {
        return elementFormatSet;
    }

    /**
     * Null formats are ignored; duplicates are kept and applied once for each occurrence.
     */
    public void addListFormat(Format format) {
        if (format != null) {
            if (listFormatList == null) {
                listFormatList = new ArrayList();
            }
            listFormatList.add(format);
        }
    }

    /**
     * Removes the first equal occurrence only, so a format added twice needs two removals.
     */
    public void removeListFormat(Format format) {
        if (format != null && listFormatList != null) {
            listFormatList.remove(format);
        }
    }

    public int getListFormatCount() {
        return listFormatList != null ? listFormatList.size() : 0;
    }

    /**
     * Once the list exists, an index outside 0 to count minus 1 throws IndexOutOfBoundsException.
     */
    public Format getListFormat(int index) {
        return listFormatList != null ? (Format) listFormatList.get(index) : null;
    }

    public void addListItemFormat(Format format) {
        if (format != null) {
            if (listItemFormatList == null) {
                listItemFormatList = new ArrayList();
            }
            listItemFormatList.add(format);
        }
    }

    public void removeListItemFormat(Format format) {
        if (format != null && listItemFormatList != null) {
            listItemFormatList.remove(format);
        }
    }

    public int getListItemFormatCount() {
        return listItemFormatList != null ? listItemFormatList.size() : 0;
    }

    public Format getListItemFormat(int index) {
        return listItemFormatList != null ? (Format) listItemFormatList.get(index) : null;
    }

    public void addElementFormat(Format format) {
        if (format != null) {
            if (elementFormatList == null) {
                elementFormatList = new ArrayList();
            }
            elementFormatList.add(format);
        }
    }

    public void removeElementFormat(Format format) {
        if (format != null && elementFormatList != null) {
            elementFormatList.remove(format);
        }
    }

    public int getElementFormatCount() {
        return elementFormatList != null ? elementFormatList.size() : 0;
    }

    public Format getElementFormat(int index) {
        return elementFormatList != null ? (Format) elementFormatList.get(index) : null;
    }

	/**
	 * Prints the simple class name followed by every condition and format list; unset fields
	 * appear as "null".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(SystemToolkit.getSimpleClassName(getClass()))
			.append("[")
			.append("listFormatDescriptor=")
			.append(listFormatDescriptor)
			.append(",")
			.append("listFormatTransition=")
			.append(listFormatTransition)
			.append(",")
			.append("listCondition=")
			.append(listCondition)
			.append(",")
			.append("listItemFormatDescriptor=")
			.append(listItemFormatDescriptor)
			.append(",")
			.append("listItemFormatTransition=")
			.append(listItemFormatTransition)
			.append(",")
			.append("elementFormatSet=")
			.append(elementFormatSet)
			.append(",")
			.append("listFormatList=")
			.append(listFormatList)
			.append(",")
			.append("listItemFormatList=")
			.append(listItemFormatList)
			.append(",")
			.append("elementFormatList=")
			.append(elementFormatList)
			.append("]");
		
		return buffer.toString();
		
	}
}
