/*
 * Backs an HTML meter element with six numeric properties: value, min, max, low, high and optimum.
 * Each is stored as a DOM attribute with setDoubleAttribute and read back through
 * Utils.parseDoubleAttribute with the same NaN, NaN, 0.0 and true arguments. Nothing here relates
 * the six values to each other, and labels come from an empty list.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * HTMLMeterElement
 */
public class HTMLMeterElementImpl extends HTMLElementImpl {
  /**
   * Creates the element.
   * 
   * @param document
   *          The document this element belongs to.
   * @param namespaceURI
   *          The element's NS URI.
   * @param qualifiedName
   *          The element's tag name.
   */
  public HTMLMeterElementImpl(HTMLDocumentImpl document, String namespaceURI, String qualifiedName) {
    super(document, namespaceURI, qualifiedName);
  }

  public void setValue(double value) {
    setDoubleAttribute("value", value);
  }

  public double getValue() {
    // Each getter re-parses the attribute text on every call; no parsed value is cached.
    return (Utils.parseDoubleAttribute(getAttribute("value"), Double.NaN, Double.NaN, 0.0, true));
  }

  public void setMin(double min) {
    setDoubleAttribute("min", min);
  }

  public double getMin() {
    return (Utils.parseDoubleAttribute(getAttribute("min"), Double.NaN, Double.NaN, 0.0, true));
  }

  public void setMax(double max) {
    setDoubleAttribute("max", max);
  }

  public double getMax() {
    return (Utils.parseDoubleAttribute(getAttribute("max"), Double.NaN, Double.NaN, 0.0, true));
  }

  public void setLow(double low) {
    setDoubleAttribute("low", low);
  }

  public double getLow() {
    return (Utils.parseDoubleAttribute(getAttribute("low"), Double.NaN, Double.NaN, 0.0, true));
  }

  public void setHigh(double high) {
    setDoubleAttribute("high", high);
  }

  public double getHigh() {
    return (Utils.parseDoubleAttribute(getAttribute("high"), Double.NaN, Double.NaN, 0.0, true));
  }

  public void setOptimum(double optimum) {
    setDoubleAttribute("optimum", optimum);
  }

  public double getOptimum() {
    return (Utils.parseDoubleAttribute(getAttribute("optimum"), Double.NaN, Double.NaN, 0.0, true));
  }

  public NodeList getLabels() {
    // A new anonymous list is built on each call; it has length 0 and item returns null for any
    // index.
    return new NodeList() {

      public int getLength() {
        return 0;
      }

      public Node item(int index) {
        return null;
      }

    };
  }

}
