package com.dallator.edf.block;

import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatFactory;
import com.dallator.edf.format.FormatValue;

import org.w3c.dom.Element;

/**
 * The format resolver for block themes.
 * 
 */
public class BlockFormatResolver implements FormatFactory {

	/**
	 * Returns the format value for the specified node.
	 * 
	 * @param object
	 *           the object to get the format for.
	 * @param parent
	 *           the format descriptor.
	 * @return the format value or null if the object is not a block.
	 */
	@Override
	public FormatValue create(Object object, FormatBase parent) {
		if (object instanceof BlockRange) {
			BlockRange range = (BlockRange) object;
			if (range.isElementBoundary()) {
				return parent.createDefaultFormat();
			} else {
				Element element = range.getSingleElement();
				if (element != null && parent.matches(element)) {
					return parent.fromNode(element);
				} else {
					return parent.createDefaultFormat();
				}
			}
		} else {
			return null;
		}
	}
}
