/*
 * Applies a format change to each item of a collection: for every item the editor kit reports its
 * current format, the format iterator turns that into the next format, and a sub-operation applies
 * it. Items may be DOM elements, blocks, or boundary containers whose single-node fragment is an
 * element; any other object is skipped. Element items and container items share one reused
 * ElementFormatting, and blocks share one BlockFormatting. Both get this operation's boundary
 * container list, recorder and read-only flag. Nothing happens unless the collection, format,
 * iterator and an editor kit are all present.
 */
package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.format.Format;
import com.dallator.edf.format.FormatIterator;
import com.dallator.util.dom.BoundaryContainer;

import java.util.Collection;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ElementIterationFormatting extends EditOperation {

	// members
	private Collection elementCollection;
	/**
	 * Passed with each item to the editor kit's format lookup; the looked-up format, not this one,
	 * goes to the iterator.
	 */
	private Format format;
	private FormatIterator formatIterator;
	/**
	 * Holds the kit only while performEditOperation runs and is null otherwise.
	 */
	private XMLEditorKit editorKit;
	/**
	 * Created on first use and reused for every element item and later run.
	 */
	private ElementFormatting elementFormatting;
	private BlockFormatting blockFormatting;

	public ElementIterationFormatting() {
		this(null);
	}

	public ElementIterationFormatting(XMLEditorKit editorKit) {
		super(editorKit, "Element Iteration Formatting");
	}

	// element collection

	public void setElementCollection(Collection elementCollection) {
		this.elementCollection = elementCollection;
	}

	public Collection getElementCollection() {
		return elementCollection;
	}

	// format

	public void setFormat(Format format) {
		this.format = format;
	}

	public Format getFormat() {
		return format;
	}

	// format iterator

	public void setFormatIterator(FormatIterator formatIterator) {
		this.formatIterator = formatIterator;
	}

	public FormatIterator getFormatIterator() {
		return formatIterator;
	}

	// EditOperation

	public void setEditorKit(XMLEditorKit editorKit) {
		// Also hands the kit to sub-operations that were already created.
		super.setEditorKit(editorKit);
		if (elementFormatting != null)
			elementFormatting.setEditorKit(editorKit);
		if (blockFormatting != null)
			blockFormatting.setEditorKit(editorKit);
	}

	public void performEditOperation() {
		prepare();
		try {
			editorKit = getEditorKit();
			if (elementCollection != null && format != null && formatIterator != null && editorKit != null) {
				ensureElementFormatting();
				// Element settings are copied once before the loop; block settings are copied per
				// block because that sub-operation may not exist yet.
				elementFormatting.setBoundaryContainerList(getBoundaryContainerList());
				elementFormatting.setRecorder(getRecorder());
				elementFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
				Iterator iterator = elementCollection.iterator();
				while (iterator.hasNext()) {
					Object object = iterator.next();
					if (object instanceof Element) {
						Element element = (Element)object;
						Format elementFormat = editorKit.getFormatForNode(element, format);
						// A null result from the iterator leaves this item unchanged.
						Format newFormat = formatIterator.next(elementFormat);
						if (newFormat != null) {
							elementFormatting.setElement(element);
							elementFormatting.setFormat(newFormat);
							elementFormatting.performEditOperation();
						}
					} else if (object instanceof Block) {
						Block block = (Block)object;
						Format blockFormat = editorKit.getFormatForBlock(block, format);
						Format newFormat = formatIterator.next(blockFormat);
						if (newFormat != null) {
							ensureBlockFormatting();
							blockFormatting.setBlock(block);
							blockFormatting.setFormat(newFormat);
							blockFormatting.setBoundaryContainerList(getBoundaryContainerList());
							blockFormatting.setRecorder(getRecorder());
							blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
							blockFormatting.performEditOperation();
						}
					} else if (object instanceof BoundaryContainer) {
						BoundaryContainer container = (BoundaryContainer)object;
						// Containers whose single fragment node is not an element are ignored.
						Node node = container.getSingleNodeFragmentNode();
						if (node instanceof Element) {
							Element element = (Element)node;
							Format elementFormat = editorKit.getFormatForNode(element, format);
							Format newFormat = formatIterator.next(elementFormat);
							if (newFormat != null) {
								elementFormatting.setElement(element);
								elementFormatting.setFormat(newFormat);
								elementFormatting.performEditOperation();
							}
						}
					}
				}
			}
		} finally {
			// Runs even if a sub-operation throws, so the kit reference never outlives the call.
			releaseEditorKit();
		}
	}

	protected CaretUpdate createDefaultCaretUpdate() {
		return new CaretContextInfo();
	}

	// private methods

	private void prepare() {

	}

	private void releaseEditorKit() {
		editorKit = null;
	}

	private void ensureElementFormatting() {
		if (elementFormatting == null)
			elementFormatting = new ElementFormatting(editorKit);
	}

	private void ensureBlockFormatting() {
		if (blockFormatting == null)
			blockFormatting = new BlockFormatting(editorKit);
	}
}
