/*
 * Base for layouts that take an input box in source and leave their output in result, which the
 * caller reads after execute.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class LayoutBase extends Layout {

  protected Box source;

  protected Box result;


  public LayoutBase(ViewRoot root) {
    super(root);
  }

  @Override
  protected void onInit() {
  }

}
