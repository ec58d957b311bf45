/*
 * Meter element that keeps each numeric property in a same-named attribute. Setters write through
 * setDoubleAttribute, and getters parse the attribute again on each call through
 * Utils.parseDoubleValue. No value is cached, and each getter reads its own attribute without
 * regard to the others.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HTMLMeterElementImpl extends HTMLElementImpl {

    // ----------------------------------------------------------------------
    // Constructor

    public HTMLMeterElementImpl(HTMLDocumentImpl doc, String namespaceURI, String qualifiedName) {
        super(doc, namespaceURI, qualifiedName);
    }

    // #end constructor ---------------------------------------------------------

    // ----------------------------------------------------------------------
    // HTMLMeterElement implementation

    public void setValue(double value) {
        // Stores the number as given; none of the setters check it against min, max, low or high,
        // or reorder those bounds.
        setDoubleAttribute("value", value);
    }

    public double getValue() {
        // Every meter getter parses in the same way, with unbounded NaN limits and a 0.0 fallback,
        // except max, whose fallback is the usual default of 1.0.
        return Utils.parseDoubleValue(getAttribute("value"), Double.NaN, Double.NaN, 0.0, true);
    }

    public void setMin(double min) {
        setDoubleAttribute("min", min);
    }

    /**
     * Because each getter parses only its own attribute, no relation between min and max is
     * enforced. With a min attribute of "10" and no max attribute, getMin yields 10 while getMax
     * yields its 1.0 fallback, below min.
     */
    public double getMin() {
        return Utils.parseDoubleValue(getAttribute("min"), Double.NaN, Double.NaN, 0.0, true);
    }

    public void setMax(double max) {
        setDoubleAttribute("max", max);
    }

    public double getMax() {
        return Utils.parseDoubleValue(getAttribute("max"), Double.NaN, Double.NaN, 1.0, true);
    }

    public void setLow(double low) {
        setDoubleAttribute("low", low);
    }

    public double getLow() {
        return Utils.parseDoubleValue(getAttribute("low"), Double.NaN, Double.NaN, 0.0, true);
    }

    public void setHigh(double high) {
        setDoubleAttribute("high", high);
    }

    public double getHigh() {
        return Utils.parseDoubleValue(getAttribute("high"), Double.NaN, Double.NaN, 0.0, true);
    }

    public void setOptimum(double optimum) {
        setDoubleAttribute("optimum", optimum);
    }

    public double getOptimum() {
        return Utils.parseDoubleValue(getAttribute("optimum"), Double.NaN, Double.NaN, 0.0, true);
    }

    public NodeList getLabels() {
        return new NodeList() {
            public int getLength() {
                return 0;
            }
            public Node item(int index) {
                return null;
            }
        };
    }

    // #end HTMLMeterElement implementation -------------------------------------

}
