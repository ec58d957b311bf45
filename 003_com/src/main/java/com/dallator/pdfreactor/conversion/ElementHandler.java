package com.dallator.pdfreactor.conversion;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.LinkedList;

public interface ElementHandler {
  /**
   * Mutable per-element state. indices and positions stay null until assigned, and both flags
   * start false.
   */
  public static class ElementState {
    public final ViewRoot element;
    public int[] indices = null;
    public boolean stopped = false;
    public boolean finished = false;
    public LinkedList<Integer> positions = null;

    public ElementState(ViewRoot element) {
      this.element = element;
    }
  }

  void process2(ElementState state);
  
  void processElement(ViewRoot element, ConversionSettings settings, AbstractConverter converter);
}
