/*
 * Models a meter element whose six numeric properties are stored as double attributes and parsed
 * back on each read, and whose labels list is always empty.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.xml.core.javascript.html.HTMLMeterElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLMeterElementImpl extends HTMLElementImpl implements HTMLMeterElement {
	public HTMLMeterElementImpl(HTMLDocumentImpl ownerDocument,
			String namespaceURI, String qualifiedName) {
		super(ownerDocument, namespaceURI, qualifiedName);
	}
	
	public void setValue(double value) {
		setDoubleAttribute("value", value);
	}
	
	public double getValue() {
		return Utils.parseDoubleAttribute(getAttribute("value"), Double.NaN, Double.NaN, 0, true);
	}	
	
	public void setMin(double value) {
		setDoubleAttribute("min", value);
	}
	
	public double getMin() {
		return Utils.parseDoubleAttribute(getAttribute("min"), Double.NaN, Double.NaN, 0, true);
	}
	
	public void setMax(double value) {
		setDoubleAttribute("max", value);
	}
	
	public double getMax() {
		// The other five getters pass 0 as the fourth argument, but getMax passes 1, so max is
		// parsed with a different argument than value, min, low, high and optimum.
		return Utils.parseDoubleAttribute(getAttribute("max"), Double.NaN, Double.NaN, 1, true);
	}
	
	public void setLow(double value) {
		setDoubleAttribute("low", value);
	}
	
	public double getLow() {
		return Utils.parseDoubleAttribute(getAttribute("low"), Double.NaN, Double.NaN, 0, true);
	}
	
	public void setHigh(double value) {
		setDoubleAttribute("high", value);
	}
	
	public double getHigh() {
		return Utils.parseDoubleAttribute(getAttribute("high"), Double.NaN, Double.NaN, 0, true);
	}
	
	public void setOptimum(double value) {
		setDoubleAttribute("optimum", value);
	}
	
	public double getOptimum() {
		return Utils.parseDoubleAttribute(getAttribute("optimum"), Double.NaN, Double.NaN, 0, true);
	}
	
	public NodeList getLabels() {
		// A new empty list is built on each call: getLength returns 0, and item returns null for
		// any index.
		return new NodeList() {
			@Override
			public int getLength() {
				return 0;
			}

			@Override
			public Node item(int index) {
				return null;
			}
		};
	}


}
