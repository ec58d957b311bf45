package com.dallator.xml.core.view.svg.bridge;

import com.dallator.apache.batik.css.engine.value.AbstractValue;
import com.dallator.w3c.css.sac.LexicalUnit;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The color hooks the bridge contexts implement: a parser that turns a color property's lexical
 * units into a value, and a value that yields its color through the document's color context.
 * Batik 1.17's AbstractColorManager has no such hooks, so Batik itself does not call them; they
 * serve the callers that resolve SVG colors through a bridge context.
 */
public final class CustomColors {

  private CustomColors() {
  }

  /** Parses a color property of an element (prop is the property name, e.g. "fill"). */
  public interface CustomColorParser {

    CustomColorValue parseColor(LexicalUnit value, Node element, String prop);
  }

  /** A CSS color value resolved on demand, with the given alpha, for an element. */
  public abstract static class CustomColorValue extends AbstractValue {

    public abstract Color getColor(float alpha, Element element);
  }
}
