/*
 * Receives layout events from a conversion: beginLayout gets a mutable LayoutContext for one
 * ViewRoot, and visitLayout gets the view together with its settings and conversion.
 */
package com.dallator.pdfreactor.support;

import com.dallator.xml.core.view.css.ViewRoot;

import java.util.LinkedList;

public interface RenderListener {

  void beginLayout(LayoutContext context);

  void visitLayout(ViewRoot viewRoot, ConversionSettings settings, ConversionBase conversion);

  static class LayoutContext {

    public final ViewRoot viewRoot;

    public int[] pageNumbers = null;

    public boolean dirty = false;

    public boolean finished = false;

    public LinkedList<Integer> pendingPages = null;

    public LayoutContext(final ViewRoot viewRoot) {
      this.viewRoot = viewRoot;
    }

  }

}
