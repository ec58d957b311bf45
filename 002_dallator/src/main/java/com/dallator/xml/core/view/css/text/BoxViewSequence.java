/*
 * Presents the child boxes of one box as a single character sequence, backed by a CompositeRange
 * that is rebuilt lazily. Each accessor first calls ensureLoaded, which runs rebuild once after
 * construction or after invalidate, and then hands the call to the composite. rebuild walks the
 * children in sibling order, takes each child's own sequence, and inserts BoundarySequence entries
 * between children or after the last one where a break is needed. extraCount counts those
 * insertions so visibleLength can leave them out. When the children yield no point, carets fall
 * back to the box's own caret through caretFor.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.PageBox;

import java.util.ArrayList;

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Sequence over the child boxes of a box, with boundary sequences
 * inserted between them where needed.
 */
public class BoxViewSequence extends WeakViewSequence
{
  CompositeRange sequences = new CompositeRange();
  /**
   * Starts true so the first access builds the children.
   */
  private boolean stale = true;
  /**
   * Number of BoundarySequence entries added by the last rebuild; visibleLength subtracts it.
   */
  private int extraCount = 0;
  
  public BoxViewSequence(Box box)
  {
    super(box);
  }

  private void rebuild()
  {
    AbstractViewSequence[] oldChildren = sequences.children;
    Box viewRoot = viewRoot();
    int nodeCount = viewRoot != null ? viewRoot.getChildCount() : 0;
    // Slots of the reused array that still hold old entries
    int staleCount = sequences.count;
    int newCount = 0;
    extraCount = 0;
    // Children with no sequence of their own are skipped. With n children there are at most 2n
    // entries: n sequences, n - 1 separators and one trailing boundary. So an array of at least 2n
    // always fits them.
    if (nodeCount * 2 > 0)
      {
        int newChildLen = oldChildren == null ? 0
          : oldChildren.length;
        // The array is reused when its length lies between 2n and 4n; otherwise a new one of 3n is
        // made and nothing needs clearing. Example: n = 5 with an old length of 8 gives 8 < 10, so
        // a new array of 15 is allocated, while an old length of 12 is reused.
        if (newChildLen < nodeCount * 2 || newChildLen > nodeCount * 4)
          {
            newChildLen = 3 * nodeCount;
            oldChildren = new AbstractViewSequence[newChildLen];
            staleCount = 0;
          }
        
        Box child = viewRoot.getFirstChild();
        while (child != null)
          {
            AbstractViewSequence seq = (AbstractViewSequence)child.getViewCharSequence();
            if (seq != null)
              {
                if (newCount > 0)
                  {
                    // pendingBreak here is this sequence's own field, carried over from the
                    // previous child; it is cleared only when a separator is actually inserted.
                    AbstractViewSequence separator = createSeparator(child,
                      oldChildren[newCount - 1], seq, pendingBreak);
                    if (separator != null)
                      {
                        oldChildren[newCount++] = separator;
                        pendingBreak = false;
                      }
                  }

                oldChildren[newCount++] = seq;
                BoxView childView = (BoxView)child;
                
                // A boundary is added for a child that asks for a break after itself, or for an
                // absolutely positioned box that starts a block formatting context. For the last
                // child it is added at once, tied to the parent box; otherwise it becomes a
                // pending break before the next child. If no later child takes that break,
                // pendingBreak stays set on this sequence, which is the flag a parent's rebuild
                // reads as seq.pendingBreak.
                if (seq.pendingBreak || (childView.isBlockFormattingContext() && childView.isAbsolutePositioned()))
                  {
                    if (childView.isLastChild())
                      {
                        extraCount++;
                        oldChildren[newCount++] = new BoundarySequence(seq, (BoxView)childView.getParent());
                        pendingBreak = false;
                      }
                    else pendingBreak = true;
                  }
              }
            child = child.getNextSibling();
          }
      }
    
    // Clears entries left from a longer previous build, so the reused array holds nothing past
    // newCount.
    for (int i = newCount; i < staleCount; i++)
      {
        oldChildren[i] = null;
      }
    
    sequences.setChildren(oldChildren, newCount);
  }

  /**
   * Creates the boundary placed before a child, or null if none is needed:
   * inline children get one only when a break is pending, and page boxes
   * only when their page name box exists and has no previous twin.
   */
  private AbstractViewSequence createSeparator(Box boxView, AbstractViewSequence before,
    AbstractViewSequence after, boolean pendingBreak)
  {
    if (!pendingBreak && boxView.isInline()) return null;
    
    if (boxView.isPageBox())
      {
        BoxView pageType = ((PageBox)boxView).getPageNameBox();
        if (pageType == null || pageType.hasPreviousTwin()) return null;
      }
    
    // Counted here so that visibleLength leaves this boundary out.
    extraCount++;
    return new BoundarySequence(before, after);
  }
  
  void ensureLoaded()
  {
    if (stale)
      {
        // stale is cleared only after rebuild returns, so a rebuild that throws is retried on the
        // next access.
        rebuild();
        stale = false;
      }
  }
  
  @Override
  public void invalidate()
  {
    // Only the change from fresh to stale notifies the parent, so repeated invalidations do not
    // walk up the box tree again.
    if (!stale)
      {
        stale = true;
        super.invalidate();
      }
  }

  @Override
  BoundaryPoint startPoint(int ix, boolean caret)
  {
    ensureLoaded();
    /* An empty sequence takes its point from the first child, else from the box. */
    if (ix == 0 && length() == 0)
      {
        BoundaryPoint bp = null;
        sequences.refreshIfDirty();
        if (sequences.count > 0)
          bp = sequences.children[0].startPoint(0, caret);

        if (bp != null) return bp;
        else return caretFor(true, caret);
      }

  
    // When the composite yields no point, the caret at the start of the box is used instead.
    BoundaryPoint bp = sequences.startPoint(ix, caret);
    if (bp != null) return bp;
    else return caretFor(true, caret);
  }
  
  @Override
  BoundaryPoint endPoint(int ix, boolean caret)
  {
    ensureLoaded();
    BoundaryPoint bp = sequences.endPoint(ix, caret);
    if (bp != null) return bp;
    else return caretFor(false, caret);
  }
  
  @Override
  public int offsetOf(BoundaryPoint bp)
  {
    // -32768 is this code's value for a point that cannot be located; it is returned for a null
    // point or a box no longer attached.
    int offset = -32768;
    if (bp != null && viewRoot() != null)
      {
        ensureLoaded();
        offset = sequences.offsetOf(bp);
      }        
    return offset;
  }

  @Override
  public void addAttributeRange(AbstractViewSequence.AttributeKey name, Object attr,
    int start, int len)
  {
    ensureLoaded();
    sequences.addAttributeRange(name, attr, start, len);
  }

  @Override
  public void removeAttributeRange(AbstractViewSequence.AttributeKey name, Object attr,
    int start, int len)
  {
    ensureLoaded();
    sequences.removeAttributeRange(name, attr, start, len);
  }

  @Override
  public void clearAttributes()
  {
    ensureLoaded();
    sequences.clearAttributes();
  }

  @Override
  char charAtRaw(int ix, int ixLen)
  {
    ensureLoaded();
    return sequences.charAtRaw(ix, ixLen);
  }

  @Override
  public int length()
  {
    ensureLoaded();
    return sequences.length();
  }
  
  /**
   * Length without the inserted boundary sequences.
   */
  @Override
  public int visibleLength()
  {
    ensureLoaded();
    return sequences.visibleLength() - extraCount;
  }

  @Override
  CSSStyleDeclaration styleAtRaw(int ix, int ixLen)
  {
    ensureLoaded();
    return sequences.styleAtRaw(ix, ixLen);
  }

  @Override
  public void appendTo(StringBuffer sb)
  {
    ensureLoaded();
    sequences.appendTo(sb);
  }

  @Override
  public void appendTo(StringBuffer sb, ArrayList cacheList)
  {
    ensureLoaded();
    sequences.appendTo(sb, cacheList);
  }

  @Override
  void appendRange(StringBuffer sb, int start, int end)
  {
    ensureLoaded();
    // An empty or reversed range appends nothing, and the full range takes the appendTo path
    // instead of slicing.
    if (start < end)
      {
        if (start == 0 && end == length())
          sequences.appendTo(sb);
        else sequences.appendRange(sb, start, end);
      }
  }

  @Override
  public String toString()
  {
    ensureLoaded();
    return sequences.toString();
  }

  @Override
  public AbstractViewSequence childAt(int zeroOnly)
  {
    // The composite is exposed as the only child, at index 0.
    return (zeroOnly == 0 ? sequences : null);
  }

  @Override
  public int childCount()
  {
    return (sequences != null) ? 1 : 0;
  }

  boolean isStale()
  {
    return stale;
  }

  int getExtraCount()
  {
    return extraCount;
  }

  /**
   * Block-level sequences without boundaries of their own cover their
   * whole visible length.
   */
  @Override
  public int[] boundaries(int ix)
  {
    ensureLoaded();
    int[] boundaries = sequences.boundaries(ix);
    // A block-level box whose children report no intervals is treated as one interval over all
    // visible characters. For example, a visible length of 7 gives {0, 7}, whatever boundaries
    // were inserted.
    if (boundaries == null && isBlockLevel())
      boundaries = new int[] { 0, visibleLength() };
    return boundaries;
  }

}
