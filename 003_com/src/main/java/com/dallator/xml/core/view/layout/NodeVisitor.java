/*
 * Callback for visiting layout boxes; each call passes the box and one of the TYPE_ split
 * constants.
 */
package com.dallator.xml.core.view.layout;

/**
 * Visitor interface.
 */
public interface NodeVisitor {
	
	static final int TYPE_START = 0;

	static final int TYPE_MIDDLE = 1;

	static final int TYPE_END = 2;
	
	static final int TYPE_ALL = 3;
	
	/**
	 * Visit node.
	 */
	void visit(int splitType, LayoutBox node);
	
}
