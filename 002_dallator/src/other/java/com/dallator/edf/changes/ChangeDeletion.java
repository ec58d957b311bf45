/*
 * Removes a tracked change by deleting the start and end nodes of its range. It then cleans up
 * inline elements and text in the span that lay between them, and finally drops the range's entry
 * from the property list. Three helper operations are created lazily, run silently and share one
 * items list. Unless silent, the operation refuses to run when either boundary node is restricted
 * for deletion. isSucceeded reports true only after every step has finished.
 */
package com.dallator.edf.changes;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.InlineElementCleanup;
import com.dallator.edf.inline.TextCleanup;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.Section;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public final class ChangeDeletion extends EditOperation {

  private Section range;
  private boolean succeeded;
  private ContentOperation nodeDeleter;
  private InlineElementCleanup inlineRemover;
  private TextCleanup textCleanup;
  private ArrayList<Object> rangeList;

  public ChangeDeletion() {
    this(null);
  }

  public ChangeDeletion(XMLEditorKit editorKit) {
    super(editorKit, "Change Deletion");
  }

  public void setRange(Section range) {
    this.range = range;
  }

  public Section getRange() {
    return range;
  }

  /**
   * Helpers that already exist are moved to the new kit; helpers not yet built read the kit when
   * they are created.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeDeleter != null) {
      nodeDeleter.setEditorKit(editorKit);
    }
    if (inlineRemover != null) {
      inlineRemover.setEditorKit(editorKit);
    }
    if (textCleanup != null) {
      textCleanup.setEditorKit(editorKit);
    }
  }

  public boolean isSucceeded() {
    return succeeded;
  }

  @Override
  public void doEdit() {
    resetSucceeded();
    try {
      if (range != null) {
        final XMLEditorKit editorKit = getEditorKit();
        Node start = range.getStartNode(), end = range.getEndNode();
        if (isSilent() || (!editorKit.isRestrictedNode(start, false, CssFlagMatcher.DELETE)
            && !editorKit.isRestrictedNode(end, false, CssFlagMatcher.DELETE))) {
          initRangeList();
          // Spans from just before the start node to just before the end node, and sits in the
          // shared items list while both nodes are deleted.
          CaretRange inner = new CaretRange();
          inner.setStartBefore(start);
          inner.setEndBefore(end);
          rangeList.add(inner);
          initNodeDeleter();
          nodeDeleter.setNode(end);
          nodeDeleter.doEdit();
          nodeDeleter.setNode(start);
          nodeDeleter.doEdit();
          // Removed by identity once the nodes are gone; the cleanup steps receive it through
          // setRange instead.
          GeneralUtils.removeByIdentity(rangeList, inner);
          initInlineRemover();
          inlineRemover.setRange(inner);
          inlineRemover.doEdit();
          initInlineStyleRemover();
          textCleanup.setRange(inner);
          textCleanup.doEdit();
          final ChangeList changeList = getChangeToolkit().getChangeList();
          changeList.getPropertyList().removeProperty(range);
          succeeded = true;
        }
      }
    } finally {
      // Runs even when a step throws, so no items or ranges stay referenced between runs, and
      // succeeded stays false in that case.
      clearRangeList();
    }
  }

  private void resetSucceeded() {
    succeeded = false;
  }

  private void clearRangeList() {
    if (rangeList != null) {
      rangeList.clear();
    }
  }

  /**
   * The list is cleared and reused rather than replaced, because each helper was given this same
   * list object when it was created.
   */
  private void initRangeList() {
    if (rangeList == null) {
      rangeList = new ArrayList<>();
    } else {
      rangeList.clear();
    }
    final List list = getItems();
    if (list != null) {
      rangeList.add(list);
    }
  }

  private void initNodeDeleter() {
    if (nodeDeleter == null) {
      nodeDeleter = new ContentOperation(getEditorKit());
      nodeDeleter.setItems(rangeList);
      nodeDeleter.setSilent(true);
    }
  }

  private void initInlineRemover() {
    if (inlineRemover == null) {
      inlineRemover = new InlineElementCleanup(getEditorKit());
      inlineRemover.setItems(rangeList);
      inlineRemover.setSilent(true);
    }
  }

  private void initInlineStyleRemover() {
    if (textCleanup == null) {
      textCleanup = new TextCleanup(getEditorKit());
      textCleanup.setItems(rangeList);
      textCleanup.setSilent(true);
    }
  }
}
