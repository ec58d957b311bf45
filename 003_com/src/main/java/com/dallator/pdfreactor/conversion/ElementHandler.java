package com.dallator.pdfreactor.conversion;

import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.LinkedList;

public interface ElementHandler {
  /**
   * Mutable state of one rendering pass: the pages to write (1-based), whether the pass is deferred
   * (skipped now), whether it is the last one, and the final page order. pages and pageOrder stay
   * null until assigned, and both flags start false.
   */
  public static class ElementState {
    public final ViewRoot viewRoot;
    public int[] pages = null;
    public boolean deferred = false;
    public boolean lastSegment = false;
    public LinkedList<Integer> pageOrder = null;

    public ElementState(ViewRoot viewRoot) {
      this.viewRoot = viewRoot;
    }
  }

  void process2(ElementState state);
  
  void processElement(ViewRoot element, ConversionSettings settings, AbstractConverter converter);
}
