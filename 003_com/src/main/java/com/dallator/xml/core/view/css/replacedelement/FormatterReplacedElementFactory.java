/*
 * Maps formatter class names to new replaced elements, one of several factories that
 * ReplacedElementManager asks in turn for a box. The box's replaced-element class name selects the
 * element, and null tells the caller to try the next factory. Several formatter names can share
 * one element type.
 */
package com.dallator.xml.core.view.css.replacedelement;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;
import com.dallator.xml.replacedElements.InnerXHTMLURLReplacedElement;
import com.dallator.xml.replacedElements.LeftBracketReplacedElement;
import com.dallator.xml.replacedElements.LegacyBarcodeReplacedElement;
import com.dallator.xml.replacedElements.MathMLReplacedElement;
import com.dallator.xml.replacedElements.QrCodeReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;
import com.dallator.xml.replacedElements.RightBracketReplacedElement;
import com.dallator.xml.replacedElements.SVGReplacedElement;

final class FormatterReplacedElementFactory implements ReplacedElementFactory {

	@Override
	public ReplacedElement createReplacedElement(BlockBox box) {
		String className = box.getReplacedElementClass();
		// Only names ending in "Formatter" reach the switch, and any other name falls to null. The
		// name must be non-null, which ReplacedElementManager checks before it asks any factory.
		if (className.endsWith("Formatter")) {
			switch (className) {
			case "com.dallator.xml.formatters.LeftBracketFormatter":
				return new LeftBracketReplacedElement();
			case "com.dallator.xml.formatters.RightBracketFormatter":
				return new RightBracketReplacedElement();
			case "com.dallator.xml.formatters.InnerXHTMLFormatter":
				return new InnerXHTMLReplacedElement();
			case "com.dallator.xml.formatters.InnerXHTMLURLFormatter":
				return new InnerXHTMLURLReplacedElement();
			// Both SVG formatter names produce the same SVGReplacedElement.
			case "com.dallator.xml.formatters.SVGImageFormatter":
			case "com.dallator.xml.formatters.SVGFormatter":
				return new SVGReplacedElement();
			case "com.dallator.xml.formatters.MathMLFormatter":
				return new MathMLReplacedElement();
			case "com.dallator.xml.formatters.QrCodeFormatter":
				return new QrCodeReplacedElement();
			case "com.dallator.xml.formatters.BarcodeFormatter":
				return new LegacyBarcodeReplacedElement();
			// The three image formatter names all map to BoxImageElement.
			case "com.dallator.xml.formatters.ImageFormatter":
			case "com.dallator.xml.formatters.GeneratedImageFormatter":
			case "com.dallator.xml.formatters.PDFImageFormatter":
				return new BoxImageElement();
			default:
				break;
			}
		}
		// Null means this factory does not handle the name, so the manager goes on to its next
		// factory.
		return null;
	}
}
