/*
 * Manages the footnote area of one page container. When a footnote-call pseudo element without a
 * footnote is laid out, it creates the footnote body, inserts it into the area in call order and
 * links call and body. It then re-lays out the area and stores the area's height in the container
 * as the footnote offset. Every removal path ends in detachFootnote, which unlinks both sides and
 * drops the area once it is empty. The area is only set through setFootnoteArea, so layoutFootnote
 * does nothing if ensureFootnoteArea leaves it null.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.UpdateLevel;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

public class FootnoteManager {

  private final PageContainerBox container;
  private FootnoteAreaBox footnoteArea;

  public FootnoteManager(PageContainerBox container) {
    this.container = container;
  }

  public void layoutFootnote(LineBox line, BlockBox generatedContent, float inlineOffset) {
    // A call that already has a footnote whose call now falls in another container makes that
    // other container prune the footnotes it no longer owns.
    if (generatedContent.getRelatedFootnote() != null) {
      PageContainerBox nextUndividableContainer = generatedContent.getRelatedFootnote().getNextUndividableContainer();
      if (nextUndividableContainer != null && nextUndividableContainer != container) {
        nextUndividableContainer.getLineBoxInfo().pruneForeignFootnotes();
      }
    }
    // Only a footnote-call pseudo element with no footnote yet gets a new footnote body.
    if (generatedContent.getRelatedFootnote() == null && generatedContent.isDOMGeneratedFootnoteCallPseudoElement()) {
      ViewRoot viewRoot = container.getViewRoot();
      if (footnoteArea == null) {
        viewRoot.getViewFactory().ensureFootnoteArea(container);
      }
      if (footnoteArea != null) {
        BlockBox footnote = viewRoot.getViewFactory().createFootnote(generatedContent.getNode(), footnoteArea);
        if (footnote != null) {
          // insert before the earliest footnote whose call comes after this one
          Iterator<BlockBox> footnoteCalls = collectFootnoteCalls().descendingIterator();
          BlockBox footnoteCall = footnoteCalls.hasNext() ? footnoteCalls.next() : null;
          BlockBox right = null;
          // Walks the footnotes from last to first while their call compares after this one, so
          // right ends as the earliest later footnote, or null to append. Example: with calls A
          // and C present, inserting B sets right to C, then stops at A.
          while (footnoteCall != null && footnoteCall.getFootnoteCall().compareTo(generatedContent) > 0) {
            right = footnoteCall;
            footnoteCall = footnoteCalls.hasNext() ? footnoteCalls.next() : null;
          }
          footnoteArea.insertBefore(footnote, right);
          linkFootnote(generatedContent, footnote);
          if (footnote.isInlineDelegateFormattingContext()) {
            footnote.changeFormatter(null);
          }
          footnoteArea.setLayoutState(UpdateLevel.NEED_LAYOUT);
          footnoteArea.changeFormatter(null);
          viewRoot.getViewFactory().prepareForLayout(footnoteArea);
          // The area is laid out at the content box origin with the container's width and zero
          // height, so its own content decides its height.
          viewRoot.getCSSLayouter().layoutBox(footnoteArea, container.getContentBoxX(), container.getContentBoxY(), container.getContentBoxWidth(), 0);
          container.setFootnoteOffset(footnoteArea.getMarginBoxHeight());
          updateFootnoteOffset(container.getContentBoxHeight());
        }
      }
    }
  }

  public void updateFootnoteOffset(float height) {
    if (footnoteArea != null) {
      // Pins the area to the bottom above the float area. Example: height 800, float area 50 and
      // area 120 give offset 630.
      footnoteArea.setBoxOffset(0, height - container.getFloatAreaHeight() - footnoteArea.getMarginBoxHeight());
    }
  }

  public void pruneForeignFootnotes() {
    if (footnoteArea != null) {
      // Matches are collected first, so the area is laid out once after every foreign footnote is
      // removed.
      List<BlockBox> foreignFootnotes = new LinkedList<>();
      forEachFootnoteCall(footnote -> {
        if (footnote.getFootnoteCall().getNextUndividableContainer() != container) {
          foreignFootnotes.add(footnote);
        }
      });
      if (!foreignFootnotes.isEmpty()) {
        removeFootnotes(foreignFootnotes.toArray(new BlockBox[foreignFootnotes.size()]));
      }
    }
  }


  public void clearFootnotes() {
    if (footnoteArea != null) {
      forEachFootnoteCall(footnote -> {
        detachFootnote(footnote, footnote.getFootnoteCall());
      });
    }
    container.setFootnoteOffset(0);
  }

  /**
   * Depth-first walk in area order. It descends into anonymous boxes with children and takes boxes
   * that have a call without descending into them. It climbs parents to find the next sibling and
   * stops on reaching the area.
   */
  private LinkedList<BlockBox> collectFootnoteCalls() {
    BlockBox next = footnoteArea.getFirstChild();
    LinkedList<BlockBox> footnoteCalls = new LinkedList<BlockBox>();
    while (next != null) {
      if (next.getFootnoteCall() != null) {
        footnoteCalls.add(next);
      } else if (next.isAnonymous() && next.hasChildren()) {
        next = next.getFirstChild();
        continue;
      }
      BlockBox sibling = next.getNextSibling();
      while (sibling == null) {
        next = next.getParent();
        if (next == footnoteArea) {
          break;
        }
        sibling = next.getNextSibling();
      }
      next = sibling;
    }
    return footnoteCalls;
  }

  public void forEachFootnoteCall(Consumer<BlockBox> action) {
    LinkedList<BlockBox> footnoteCalls = collectFootnoteCalls();
    for (BlockBox call : footnoteCalls) {
      action.accept(call);
    }
  }

  private void removeFootnotes(BlockBox... boxes) {
    for (BlockBox footnote : boxes) {
      detachFootnote(footnote, footnote.getFootnoteCall());
    }
    if (footnoteArea != null) {
      footnoteArea.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
      footnoteArea.getViewRoot().getCSSLayouter().layoutBox(footnoteArea, container.getContentBoxX(), container.getContentBoxY(), container.getContentBoxWidth(), 0);
      updateFootnoteOffset(container.getContentBoxHeight());
      container.setFootnoteOffset(footnoteArea.getMarginBoxHeight());
    }
  }

  /**
   * Each fragment's inline info is taken as a call, and only calls with a footnote are detached.
   * The area may become null along the way, hence the later check.
   */
  public void removeFootnotesOf(List<BoxLayoutInfo> fragments) {
    if (fragments != null && !fragments.isEmpty()) {
      int size = fragments.size();
      for (int i = 0; i < size; i++) {
        BlockBox footnoteCall = fragments.get(i).getInlineInfo();
        BlockBox relatedFootnote = footnoteCall.getRelatedFootnote();
        if (relatedFootnote != null) {
          detachFootnote(relatedFootnote, footnoteCall);
        }
      }
      if (footnoteArea != null) {
        footnoteArea.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
        footnoteArea.getViewRoot().getCSSLayouter().layoutBox(footnoteArea, container.getContentBoxX(), container.getContentBoxY(), container.getContentBoxWidth(), 0);
        updateFootnoteOffset(container.getContentBoxHeight());
        container.setFootnoteOffset(footnoteArea.getMarginBoxHeight());
      }
    }
  }

  private void detachFootnote(BlockBox footnote, BlockBox footnoteCall) {
    // Acts only on footnotes inside this area. Removing the last one detaches the area and resets
    // the offset to zero.
    if (footnote != null && footnoteArea != null && footnote.isDescendantOf(footnoteArea)) {
      footnote.setFootnoteCall(null);
      footnoteCall.setRelatedFootnote(null);
      footnoteCall.invalidate(UpdateLevel.NEED_LAYOUT);
      footnote.detachSingle();
      if (!footnoteArea.hasChildren()) {
        footnoteArea.detachSingle();
        footnoteArea = null;
        container.setFootnoteOffset(0);
      }
    }
  }

  public void setFootnoteArea(FootnoteAreaBox footnoteArea) {
    this.footnoteArea = footnoteArea;
  }

  public void release() {
    // Clearing first unlinks every call. The area is detached here only if it still exists.
    clearFootnotes();
    if (this.footnoteArea != null) {
      this.footnoteArea.detachSingle();
      this.footnoteArea = null;
    }
  }

  private void linkFootnote(BlockBox footnoteCall, BlockBox footnote) {
    footnote.setFootnoteCall(footnoteCall);
    footnoteCall.setRelatedFootnote(footnote);
  }
}
