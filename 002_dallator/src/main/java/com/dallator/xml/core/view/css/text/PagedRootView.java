package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Sequence over the whole view root; in paged media, boundary points are located through the page
 * box that holds them, not through the child sequences.
 */
public class PagedRootView extends BoxViewSequence
{
  /**
   * Full text of this sequence, built on the first toString call and dropped by invalidate;
   * charAtRaw reads from it while it is set.
   */
  private String cachedText;
  
  public PagedRootView(ViewRoot viewRoot)
  {
    super(viewRoot);
  }

  /**
   * Validates the view root, logging any exception, before the
   * content is loaded.
   */
  @Override
  void ensureLoaded()
  {
    // validate runs in finally, so the root is validated even when validateInternal throws, and
    // loading then proceeds.
    ViewRoot root = (ViewRoot)viewRoot();
    try
      {
        root.validateInternal();
      }
    catch (Exception e)
      {
        root.logException(e);
      }
    finally
      {
        root.validate();
      }
    super.ensureLoaded();
  }
  
  /**
   * Returns the offset of the point in this sequence, or -32768 when no box with a page box can be
   * found for it.
   */
  private int locateBoxView(BoundaryPoint bp)
  {
    int offset = -32768;
    ViewRoot viewRoot = (ViewRoot)viewRoot();
    Box v = null;
    if (bp instanceof CaretPosition) v = ((CaretPosition)bp).getView();
    // A caret view detached from its view root is not used; the box is searched from the DOM
    // container instead.
    if (v == null || v.getViewRoot() == null)
      {
        v = null;
        Node n = bp.getContainer();
        if (n != null)
          {
            List boxes = null;
            /* Walk up from the closest enclosing node until a box is found. */
            do
              {
                // Each pass moves to the parent node, so text and other nodes without a box of
                // their own resolve to their nearest ancestor that has one.
                boxes = viewRoot.findBoxViewNodes(n);
                if (boxes != null)
                  {
                    /* If there is more than one box generated from a single node, try
                     * to pick the right one. */
                    if (boxes.size() > 1)
                      {
                        for (int i = 0; i < boxes.size(); i++)
                          {
                            Box vb = (Box)boxes.get(i);
                            /* Take the first box that does not end before the position;
                             * the last box also takes positions past its end. */
                            short comparison = BoundaryPoint.before(bp, ((BoxView)((BoxView)vb).getLastDescendant()).getEndBoundaryPoint());
                            // comparison is -1 or 0 when the point is before or at the end of this
                            // box's last descendant; 1 (after) is taken only for the last box.
                            if (comparison < 1 /* Before or At */
                                || (i == boxes.size() - 1
                                    && comparison == 1))
                              {
                                v = vb;
                                break;
                              }
                          }
                      }
                    // If we didn't make a choice above, just pick the first one.
                    if (v == null) v = (Box)boxes.get(0);
                  }
                else v = viewRoot.findBoxViewNode(n);
                n = n.getParentNode();
              }
            while (v == null && n != null);
          }
      }
    // The view root itself has no page box to resolve the point against.
    if (v != null && !v.isViewRoot())
      offset = computeOffset(bp, v.getPageBox());
    return offset;
  }
  
  /**
   * Translates a boundary point within a page box into an offset
   * of this sequence.
   * 
   * @return the absolute offset
   */
  private int computeOffset(BoundaryPoint bp, PageBox v)
  {
    // -32768 is returned when the page box is null or its sequence is not among the children of
    // this sequence.
    int offset = -32768;
    if (v != null && bp != null)
      {
        ViewCharSequence seq = v.getViewCharSequence();
        int index = indexOfSequence(seq);
        if (index >= 0)
          offset = sequences.startOffsetOf(index) + seq.offsetOf(bp);
      }
    return offset;
  }

  /**
   * @see com.dallator.xml.core.view.css.text.ViewCharSequence#offsetOf(com.dallator.util.dom.BoundaryPoint)
   */
  @Override
  public int offsetOf(BoundaryPoint bp)
  {
    if (bp == null) return -32768;
    ViewRoot viewRoot = (ViewRoot)viewRoot();
    if (viewRoot != null)
      {
        // Outside paged media the child sequences resolve the point directly.
        if (!viewRoot.isPagedMedia()) return super.offsetOf(bp);

        // The children must be built before the page sequences can be matched by identity in
        // indexOfSequence.
        ensureLoaded();
        return locateBoxView(bp);
      }
    else return super.offsetOf(bp);
  }

  private int indexOfSequence(ViewCharSequence testing)
  {
    ensureLoaded();
    // The children are compared by reference, so they must be current.
    sequences.refreshIfDirty();
    for (int i = 0; i < sequences.count; i++)
      {
        if (sequences.children[i] == testing) return i;
      }
    return -1;
  }

  /** 
   * Drops the cached text and flags this sequence stale.
   * 
   * @see com.dallator.xml.core.view.css.text.BoxViewSequence#invalidate()
   */
  @Override
  public void invalidate()
  {
    // The cache is dropped even when the superclass finds this sequence already stale and skips
    // its own work.
    cachedText = null;
    super.invalidate();
  }
  
  @Override
  char charAtRaw(int index, int ixLen)
  {
    char c;
    // The index is not checked against the cached text, so an out-of-range index throws
    // StringIndexOutOfBoundsException from String.charAt.
    if (cachedText != null) c = cachedText.charAt(index);
    else c = super.charAtRaw(index, ixLen);
    return c;
  }
  
  @Override
  public String toString()
  {
    if (cachedText == null) cachedText = super.toString();
    return cachedText;
  }

}
