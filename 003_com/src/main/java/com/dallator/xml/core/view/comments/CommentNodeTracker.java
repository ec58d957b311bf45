/*
 * Keeps a list-data listener attached to whichever comment list the style range currently holds,
 * and rebinds it whenever the range reports a new comment list. When comments are added, removed
 * or changed, it gathers the start and end nodes of the affected ranges into one insertion-ordered
 * set. It then asks the style resolver, reached through the host's style context, to dispatch
 * style changes for those nodes.
 */
package com.dallator.xml.core.view.comments;

import com.dallator.util.dom.NodeRange;
import com.dallator.util.swing.ElementListDataEvent;
import com.dallator.xml.core.model.style.StyleResolver;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.w3c.dom.Node;

/**
 * Follows the comment list of a style range and dispatches style changes
 * for the start and end nodes of comments that are added, removed or changed.
 */

final class CommentNodeTracker {

  /** The host to listen to. */
  private final CommentListHolder host;
  /** The parent style range which holds the comment model. */
  final CoreCommentListStyleRange styleRange;
  /** The bound comment model. */
  CoreCommentList commentList;

  /**
   * Set only while commentList is non-null; the same instance is kept so it can be removed from
   * that list on rebinding.
   */
  private CommentNodeTracker.CommentListDataListener commentListListener;

  /**
   * Constructs a new instance of this class which follows the
   * comment list of the given style range.
   */
  public CommentNodeTracker(
      CommentListHolder host, CoreCommentListStyleRange styleRange) {
    this.host = host;
    this.styleRange = styleRange;
    // The constructor does not call bindCommentList, so no list is tracked until this property
    // first fires.
    styleRange.addPropertyChangeListener(
        CoreCommentListStyleRange.PROPERTY_COMMENT_LIST,
        new CommentNodeTracker.CommentListPropertyListener());
  }

  void bindCommentList(CoreCommentList list) {
    // Identity check, so passing the already bound list again does nothing and the listener is
    // never added twice.
    if (list != this.commentList) {

      // Detach from the old list first so its later events no longer reach this tracker.
      if (this.commentList != null) {
        this.commentList.removeListDataListener(commentListListener);
        commentListListener = null;
      }

      this.commentList = list;

      if (this.commentList != null) {
        commentListListener =
            new CommentNodeTracker.CommentListDataListener();
        this.commentList.addListDataListener(commentListListener);
      }
    }
  }

  CoreCommentList getCommentList() {
    return commentList;
  }

  /**
   * Adds only the range's two end nodes, not the nodes between them; a LinkedHashSet drops
   * duplicates shared by several ranges and keeps first-insertion order.
   */
  Set<Node> collectNodes(NodeRange range, Set<Node> accumulator) {
    if (accumulator == null) {
      accumulator = new LinkedHashSet<Node>();
    }

    accumulator.add(range.getStart());
    accumulator.add(range.getEnd());

    return accumulator;
  }

  void applyNodes(Set<Node> nodesToAnnotate, StyleResolver styleResolver) {
    // A null or empty set dispatches nothing.
    if (nodesToAnnotate != null && !nodesToAnnotate.isEmpty()) {
      styleResolver.dispatchStyleChanges(nodesToAnnotate);
    }
  }

  StyleResolver getDocument() {
    return host.getStyleContext().getCSSStyledDocument();
  }

  final class CommentListPropertyListener
      implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      bindCommentList(styleRange.getCommentList());
    }
  }

  final class CommentListDataListener implements ListDataListener {

    @Override
    public void intervalAdded(ListDataEvent e) {
      StyleResolver styleResolver = getDocument();
      // Without a resolver the event is dropped and no styles are refreshed.
      if (styleResolver != null) {
        Set<Node> nodesToAnnotate =
            collectSectionNodes(e.getIndex0(), e.getIndex1(), null);
        applyNodes(nodesToAnnotate, styleResolver);
      }
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
      StyleResolver styleResolver = getDocument();
      if (styleResolver != null) {
        // Removed ranges are no longer in the list, so they are read from the event's elements;
        // the cast assumes every removal event is an ElementListDataEvent.
        Set<Node> nodesToAnnotate = collectListNodes((ElementListDataEvent) e,
            e.getIndex0(), e.getIndex1(), null);
        applyNodes(nodesToAnnotate, styleResolver);
      }
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
      StyleResolver styleResolver = getDocument();
      if (styleResolver != null) {
        // Merges old ranges from the event with current sections at the same indices; for index0=2
        // and index1=3 this yields at most eight nodes, fewer when they coincide.
        Set<Node> nodesToAnnotate = collectSectionNodes(e.getIndex0(), e.getIndex1(),
            collectListNodes((ElementListDataEvent) e, e.getIndex0(), e.getIndex1(), null));
        applyNodes(nodesToAnnotate, styleResolver);
      }
    }

    private Set<Node> collectSectionNodes(int startIndex, int endIndex, Set<Node> accumulator) {
      // Bounds are inclusive, matching ListDataEvent's index0..index1.
      for (int i = startIndex; i <= endIndex; i++) {
        accumulator = collectNodes(commentList.getSection(i), accumulator);
      }
      return accumulator;
    }

    private Set<Node> collectListNodes(
        ElementListDataEvent list, int startIndex, int endIndex, Set<Node> accumulator) {
      for (int i = startIndex; i <= endIndex; i++) {
        accumulator = collectNodes(
            (NodeRange) list.getElement(i), accumulator);
      }
      return accumulator;
    }
  }
}
