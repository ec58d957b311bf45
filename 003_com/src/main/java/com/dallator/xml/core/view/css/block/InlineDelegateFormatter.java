/*
 * Makes an inline box that holds block-level or mixed children take part in line breaking by
 * handing each line request to its children and wrapping the child's fragment in a fragment of its
 * own. The box registers this formatter as its line splitter; reset must run before breakAt,
 * because reset caches the enclosing inline formatter that child selection relies on. breakAt
 * walks the children one after another and carries on into the box's next twin when a page break
 * creates one. The leading and trailing space methods measure the neighbouring content so the
 * caller can decide where a line may end.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.floats2.FloatFormatter;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.LayoutTask;

public class InlineDelegateFormatter extends BaseFormatter implements Paginatable {
  
  /**
   * First and last fragments this box has produced since the last reset; lastContent being null
   * means no line has been produced yet.
   */
  private InlineDelegateFragment firstContent;
  private InlineDelegateFragment lastContent;

  /**
   * Child currently being broken into lines; it can also point into the next twin once the content
   * continues there.
   */
  private BlockBox nextChild;

  /**
   * Set by reset from the nearest inline formatting context; selectNextChild depends on it.
   */
  private InlineFormatter inlineFormatter;
  
  
  public InlineDelegateFormatter(InlineBox inlineBox) {
    super(inlineBox);

    inlineBox.setLineSplitter(this);
  }

  
  @Override
  public FormatterType getType() {
    return FormatterType.INLINE_DELEGATE;
  }

  
  /**
   * Walks up from the box itself until it reaches a box that is an inline formatting context, so
   * such a box must exist in the ancestry.
   */
  private InlineFormatter getInlineFormattingContext() {
    BlockBox current = getBox();
    
    while (!current.isInlineFormattingContext()) {
      current = current.getParent();
    }
    
    return (InlineFormatter)current.getFormatter();
  }
  
  /**
   * The parameter is not used; the size comes only from the fragments already produced. For
   * example, fragments 10 and 15 wide and 12 and 14 high give a content size of 25 by 14.
   */
  @Override
  public void layout(float availibleWidth) {
    InlineBox box = (InlineBox)getBox();
    box.getViewRoot().getLog().finer("Layout called in InlineDelegateFormatter"); // $NON-NLS-1$
    
    float width = 0;
    float height = 0;

    BoxLayoutInfo bloxBoxLayout = box.getFirstFragment();
    while (bloxBoxLayout != null) {
      width += bloxBoxLayout.getInlineWidthWithWordSpacing();
      height = Math.max(height, bloxBoxLayout.getInlineHeight());
      
      bloxBoxLayout = bloxBoxLayout.getParentInfo();
    }

    box.updateContentWidth(width);
    box.updateContentHeight(height);
  }


  @Override
  public void reset() {
    InlineBox box = (InlineBox)getBox();
    
    // Only the outermost delegating box invalidates floats, so nested delegating inlines do not
    // repeat the work.
    if (getBox().getParent() != null && getBox().getParent().getFormatter().getType() != FormatterType.INLINE_DELEGATE) {
      FloatFormatter floatFormatter = box.getFloatFormatter();
      if (floatFormatter != null) {
        floatFormatter.invalidateFloats(box, box.getContainingBlock().width, box.getLastConsumedHeight());
      }
    }

    inlineFormatter = getInlineFormattingContext();
    
    box.setLineSplitted(false);
    box.setLastFragment((BaseFragment)null);
    firstContent = lastContent = null;
    
    BlockBox firstChild = box.getFirstNormalFlowChild();
    if (firstChild != null && firstChild.isInline()) {
      ((InlineBox) firstChild).resetFragments();
    }
  }


  @Override
  public BaseFragment getTextData() {
    return new InlineDelegateFragment((InlineBox)getBox());
  }

  
  /**
   * A break before this box is allowed unless its first normal-flow child is an inline box that is
   * not absolutely positioned.
   */
  @Override
  public boolean canSplitBefore() {
    BlockBox firstChild = ((InlineBox)getBox()).getFirstNormalFlowChild();
    return firstChild == null || !firstChild.isInline() || ((InlineBox)firstChild).isAbsolute();
  }

  
  @Override
  public boolean canSplitAfter() {
    BlockBox lastChild = ((InlineBox)getBox()).getLastNormalFlowChild();
    return lastChild == null || !lastChild.isInline() || ((InlineBox)lastChild).canBreakAfter();
  }


  @Override
  public float getLeadingSpace(float availibleWidth) {
    InlineBox box = (InlineBox) getBox();
    
    BlockBox firstChild = box.getFirstNormalFlowChild();
    if (firstChild != null && firstChild.isInline()) {
      return ((InlineBox) firstChild).measureWidthBefore(availibleWidth);
    } else {
      return box.measurePreviousWidth(availibleWidth);
    }
  }

  
  /**
   * A negative result means the trailing space is not known yet; -1 is returned when there is no
   * child at all.
   */
  @Override
  public float getTrailingSpace(float availibleWidth) {
    InlineBox box = (InlineBox) getBox();
    
    InlineBox nextSibling = null;
    
    // No line produced yet: the trailing space is taken from the first child, which is laid out
    // first when its lines cannot be split.
    if (lastContent == null) {
      BlockBox firstChild = getBox().getFirstNormalFlowChild();
      if (firstChild != null) {
        if (firstChild.isLineSplittable()) {
          return ((InlineBox) firstChild).scaleValue(availibleWidth);
        } else {
          getCSSLayouter2().layoutBox(firstChild, firstChild.getLayoutWidth());
          return firstChild.getMarginBoxWidth();
        }
      } else {
        return -1f;
      }
    }
    
    float result = lastContent.getSubFragment().scaleValue(availibleWidth);

    // A negative value from the sub-fragment means it could not decide, so the width of the
    // content that follows is measured instead.
    if (result >= 0) {
      // Trailing space calculated, return.
      return result;
    }
    
    // Get the next sibling, or else the next twin.
    nextSibling = (InlineBox) box.getNextNormalFlowSibling();
    
    if (nextSibling == null) {
      nextSibling = (InlineBox) box.getNextTwin();
    }
    
    // Nothing follows, so the negative value goes back to the caller.
    if (nextSibling == null) {
      return result;
    }

    if (!nextSibling.getFormatter().isDelegating()) {
      getCSSLayouter2().layoutBox(nextSibling, nextSibling.getLayoutWidth());
      return nextSibling.getMarginBoxWidth();
    } else {
      return nextSibling.measureWidthBefore(availibleWidth);
    }
  }


  /**
   * Returns the next line fragment for this box, or null when no more content fits or remains. On
   * the first call it starts at the first child, skipping floats and anchors; after that it
   * continues the last sub-fragment.
   */
  @Override
  public BoxLayoutInfo breakAt(float availibleWidth, boolean splittable, int trailingSpace, byte lineOffset) {
    InlineBox box = (InlineBox)getBox();
    BoxLayoutInfo inlineContent = null;
    if (lastContent == null) {
      this.nextChild = selectNextChild(box.getFirstChild());
      if (this.nextChild != null && this.nextChild.isInline() && nextChild.isNormalFlow()) {
        inlineContent = ((InlineBox) nextChild).layoutLine(availibleWidth, splittable, trailingSpace, lineOffset);
      }
    } else {
      inlineContent = lastContent.getSubFragment().derive(availibleWidth, splittable, trailingSpace, lineOffset);
    }

    // Keeps moving to later children until one yields content. When the children run out, a twin
    // fragment is created, its layout task is run, and the search continues with the twin's first
    // normal-flow child.
    while (this.nextChild != null && inlineContent == null) {
      // Get the next child from the current inline box.
      BlockBox tmpNextChild = this.nextChild;
      this.nextChild = selectNextChild(this.nextChild.getNextSibling());
      if (this.nextChild == null) {
        BreakTwins breakPositionInfo = getBox().getViewRoot().getPaginationToolkit().createFragment(null, box);
        if (breakPositionInfo != null) {
          this.nextChild = box.getNextTwin();
          this.nextChild = this.nextChild.getFirstNormalFlowChild();
          
              LayoutTask layoutTask = new LayoutTask(box.getViewRoot());
              layoutTask.setPositionInfo(breakPositionInfo);
              layoutTask.run();
          
          // Fall back to the previous child if the twin's first child got detached.
          if (this.nextChild != null && this.nextChild.getParent() == null) {
            this.nextChild = tmpNextChild;
          }
          
        }
        
        // Nothing remains even after the twin step, so the last fragment is marked detached to end
        // this box's sequence.
        if (this.nextChild == null) {
          if (lastContent != null) {
            lastContent.markDetached();
          }
          return null;
        }
      }
      
      if (nextChild.isInline()) {
        inlineContent = ((InlineBox) this.nextChild).layoutLine(availibleWidth, splittable, trailingSpace, lineOffset);
      }
    }
    
    if (inlineContent == null) {
      return null;
    }

    // The new fragment of this box wraps the child's fragment unless both are the same object.
    InlineDelegateFragment content = (InlineDelegateFragment) box.appendFragment();
    if (content != inlineContent) {
      content.setSubFragment(inlineContent);
    }
    // The fragment is marked detached only when the child has finished and no normal-flow sibling
    // follows it.
    if (inlineContent.isAtEnd() && (nextChild == null || nextChild.getNextNormalFlowSibling() == null)) {
      content.markDetached();
    }
    
    if (firstContent == null) {
      firstContent = content;
    }
    lastContent = content;
    return content;
  }

  
  /**
   * Skips floats and anchors through the cached inline formatter, so inlineFormatter must be set
   * by reset first.
   */
  private final BlockBox selectNextChild(BlockBox child) {
    return inlineFormatter.skipFloatsAndAnchors(child);
  }
  
  
  @Override
  public boolean isDelegating() {
    return true;
  }

  
  public InlineDelegateFragment getFirstContent() {
    return firstContent;
  }
}
