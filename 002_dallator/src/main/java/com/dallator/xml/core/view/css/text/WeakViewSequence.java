/*
 * Base for sequences tied to a box, held only through a weak reference so the sequence does not
 * keep the box alive. viewRoot returns the box only while it is still reachable and attached to a
 * view root. caretFor uses it to find carets, and invalidate uses it to pass staleness up to the
 * parent box.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class WeakViewSequence extends AbstractViewSequence
{
  private final Reference viewRootRef;

  public WeakViewSequence(Box viewRoot)
  {
    super();
    this.viewRootRef = new WeakReference(viewRoot);
  }

  final Box viewRoot()
  {
    Box viewRoot = (Box)viewRootRef.get();
    // Boxes that are no longer attached to a view root are ignored.
    if (viewRoot == null || viewRoot.getViewRoot() == null) viewRoot = null;
    return viewRoot;
  }

  final BoxView boxView()
  {
    Box viewRoot = viewRoot();
    // The view root itself is not treated as a box view, so caretFor yields null for it.
    if (viewRoot == null || viewRoot.isViewRoot()) return null;
    return (BoxView)viewRoot;
  }
  
  final BoundaryPoint caretFor(boolean start, boolean toolkit)
  {
    BoundaryPoint bp = null;
    BoxView v = boxView();
    if (v != null)
      {
        bp = v.getViewRoot().getCaretToolkit().boundaryPointOf(v, start, toolkit);
      }
    return bp;
  }

  /** Flag self stale.
   * 
   * @see com.dallator.xml.core.view.css.text.ViewCharSequence#invalidate()
   */
  @Override
  public void invalidate()
  {
    // The parent's sequence is flagged stale as well.
    Box viewRoot = viewRoot();
    Box parent = viewRoot == null ? null : viewRoot.getParent();
    super.invalidate();
    // Passing staleness up the tree stops at a box with no parent.
    if (parent != null) parent.invalidateViewCharSequence();
  }

  @Override
  boolean isBlockLevel()
  {
    return viewRoot() != null && viewRoot().isBlockBoxView();
  }
}
