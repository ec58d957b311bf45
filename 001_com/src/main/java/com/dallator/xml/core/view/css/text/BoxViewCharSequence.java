/*
 * Ties a text sequence to one box view node through a weak reference, so the sequence does not
 * keep the node reachable, and pushes invalidation up to the parent node's sequence.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class BoxViewCharSequence extends AbstractViewCharSequence
{
  private Reference nodeReference = null;

  public BoxViewCharSequence( BoxViewNode node )
  {
    nodeReference = new WeakReference( node );
  }

  /**
   * Returns null when the node has been collected or is no longer attached to a view root.
   */
  final BoxViewNode getNode()
  {
    BoxViewNode result = (BoxViewNode) nodeReference.get();

    if ( ( result != null ) && ( result.getViewRoot() == null ) )
    {
      result = null;
    }

    return result;
  }

  final BoxView getView()
  {
    BoxViewNode node = getNode();
    assert ( node != null );

    // The view root is not handed out as a BoxView, so callers get null for it as well as for a
    // lost node.
    if ( ( node == null ) || node.isViewRoot() ) 
      return null;
    else
      return (BoxView) node;
  }

  final BoundaryPoint boundaryPointLogical( boolean start, boolean breakable )
  {
    BoundaryPoint result = null;

    BoxView view = getView();

    if ( view != null )
    {
      result = view.getBoundaryPointLogical( start, breakable );
    }

    return result;
  }

  public void invalidate()
  {
    BoxViewNode node = getNode();
    assert( node != null );

    BoxViewNode parentNode = ( node != null ) ? node.getParent() : null;
    // The parent is read before super.invalidate() and then asked to invalidate its own sequence,
    // so a change climbs toward the root.
    super.invalidate();

    if ( parentNode != null )
    {
      parentNode.invalidateViewCharSequence();
    }
  }
}
