/*
 * Fixes the step order for subclasses: prepareNode then finishNode on source, then createResult
 * supplies result. performLayout is final, so subclasses provide only these three steps, and
 * source must be set before execute.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class TwoPhaseLayout extends LayoutBase {

  public TwoPhaseLayout(ViewRoot root) {
    super(root);
  }

  @Override
  public final void performLayout() {
    prepareNode(source);
    finishNode(source);
    result = createResult();
  }


  protected abstract void prepareNode(Box node);

  protected abstract void finishNode(Box node);

  protected abstract Box createResult();


  public Box getResult() {
    return result;
  }
}
