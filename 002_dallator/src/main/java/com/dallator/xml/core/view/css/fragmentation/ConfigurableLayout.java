/*
 * Base for layouts that work on one node and carry a break mode, which defaults to 2, and a
 * PageBreakInfo context that subclasses hand on to the layouts they nest.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class ConfigurableLayout extends Layout {

  private short breakMode = 2;

  protected Box node;
  /**
   * Next twin of node; SplittableLayout.performLayout fills it in before attachFragment runs.
   */
  protected Box twin;
  protected PageBreakInfo context;


  public ConfigurableLayout(ViewRoot root) {
    super(root);
  }

  public short getBreakMode() {
    return breakMode;
  }

  public void setBreakMode(short breakMode) {
    this.breakMode = breakMode;
  }

  public void setContext(PageBreakInfo context) {
    this.context = context;
  }

  public PageBreakInfo getContext() {
    return context;
  }

  @Override
  protected void onInit() {
  }

}
