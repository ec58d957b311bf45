package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.DOMToolkit;

import java.util.HashSet;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is used to determine the types of elements or fragments on
 * the ancestor path.
 */
final class ElementInfo {
	
	// type
	public static final int TYPE_UNDEFINED = 0;
	public static final int TYPE_DOCUMENT_ROOT = 1;
	public static final int TYPE_INLINE = 2;
	public static final int TYPE_INLINE_ELEMENT = 3;
	public static final int TYPE_PARAGRAPH = 4;
	public static final int TYPE_EMPTY_BLOCK = 5;
	public static final int TYPE_CONTAINER = 6;
	public static final int TYPE_LIST = 7;
	public static final int TYPE_LIST_ITEM = 8;
	public static final int TYPE_TABLE = 9;
	public static final int TYPE_TABLE_ROW = 10;
	public static final int TYPE_TABLE_CELL = 11;
	public static final int TYPE_TABLE_CAPTION = 12;

	// members
	private static final HashSet blockTagNames = createBlockTagNames();
	private final XMLEditorKit editorKit;

	/**
	 * Derived constructor.
	 */
	ElementInfo(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
	}

	/**
	 * Determine the element type of a given node.
	 */
	public int getElementType(Node node) {
		if (node != null) {
			TableToolkit tableToolkit = editorKit.getTableToolkit();
			// The order of the checks sets the priority. A fragment with both captions and rows is
			// a caption, and the table checks come before the list and block checks.
			if (tableToolkit.containsTableCaptions(node))
				return TYPE_TABLE_CAPTION;
			else if (tableToolkit.containsTableRows(node))
				return TYPE_TABLE_ROW;
			else if (tableToolkit.containsTableCells(node))
				return TYPE_TABLE_CELL;
			else {
				ListToolkit listToolkit = editorKit.getListToolkit();
				if (containsList(listToolkit, node))
					return TYPE_LIST;
				else if (containsListItem(listToolkit, node))
					return TYPE_LIST_ITEM;
				else if (containsBlockElement(node))
					return TYPE_PARAGRAPH;
				else
					return TYPE_INLINE;
			}
		} else
			return TYPE_UNDEFINED;
	}

	/**
	 * Test whether a node contains a list.
	 */
	private boolean containsList(ListToolkit listToolkit, Node node) {
		if (node != null) {
			if (node instanceof Element)
				return listToolkit.isList(node);
			else if (node instanceof DocumentFragment) {
				// For a fragment, only the direct children are checked, and one matching child is
				// enough. Text or other nodes between them are skipped.
				Node child = node.getFirstChild();
				while (child != null) {
					if (listToolkit.isList(child))
						return true;
					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	/**
	 * Test whether a node contains a list item.
	 */
	private boolean containsListItem(ListToolkit listToolkit, Node node) {
		if (node != null) {
			if (node instanceof Element)
				return listToolkit.isListItem(node);
			else if (node instanceof DocumentFragment) {
				Node child = node.getFirstChild();
				while (child != null) {
					if (listToolkit.isListItem(child))
						return true;
					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	/**
	 * Test whether a node contains a block element. (PARAGRAPH)
	 */
	private boolean containsBlockElement(Node node) {
		if (node != null) {
			if (node instanceof Element)
				return isBlockElement(node);
			else if (node instanceof DocumentFragment) {
				Node child = node.getFirstChild();
				while (child != null) {
					if (isBlockElement(child))
						return true;
					child = child.getNextSibling();
				}
			}
		}
		return false;
	}

	/**
	 * Test whether a node is a block element. (PARAGRAPH)
	 */
	private boolean isBlockElement(Node node) {
		// The lookup lowercases the local name, so "DIV" and "div" are the same block tag. All
		// entries in the set must therefore be lowercase.
		return node != null && node.getNodeType() == Node.ELEMENT_NODE && blockTagNames.contains(DOMToolkit.getLocalName(node).toLowerCase());
	}

	/**
	 * This method is only called once to create a set of all HTML tags that
	 * are expected to represent a block element. (PARAGRAPH)
	 */
	private static HashSet createBlockTagNames() {
		// Static set, built once when the class loads and shared by all instances. Nothing here
		// changes it afterwards.
		HashSet set = new HashSet();
		
		set.add("address");
		set.add("blockquote");
		set.add("center");
		set.add("del");
		set.add("dir");
		set.add("div");
		set.add("dl");
		set.add("fieldset");
		set.add("form");
		set.add("h1");
		set.add("h2");
		set.add("h3");
		set.add("h4");
		set.add("h5");
		set.add("h6");
		set.add("hr");
		set.add("ins");
		set.add("isindex");
		set.add("li");
		set.add("menu");
		set.add("noframes");
		set.add("noscript");
		set.add("ol");
		set.add("p");
		set.add("pre");
		set.add("table");
		set.add("tbody");
		set.add("td");
		set.add("tfooter");
		set.add("thead");
		set.add("tr");
		set.add("ul");
		
		return set;
	}
}
