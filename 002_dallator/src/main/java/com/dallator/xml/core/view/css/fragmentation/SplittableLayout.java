/*
 * Framework for splitting a box into a next twin. performLayout keeps an existing twin when it
 * passes the container and column tests; otherwise it finds a split node and creates a twin there.
 * Subclasses decide in attachFragment how content reaches the twin, using splitBefore with
 * insertionNode as the first node to move. findSplitNode tries, in order: the last page or column
 * box with a matching name or number, the next sibling of another undividable parent, the parent's
 * next twin, and a new wrapper from WrapperNodeLayout.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.ContainerBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;

abstract class SplittableLayout extends ConfigurableLayout {

  protected Box insertionNode;

  public SplittableLayout(ViewRoot root) {
    super(root);
  }

  @Override
  public final void performLayout() {
    // Stored in the field so subclasses and getTwin see the twin after execute.
    twin = node.getNextTwin();
    // ensureNextTwin repeats this test on the same node, so a twin is created at most once per
    // call.
    if ((twin == null) || !sharesContainer(node, twin) || this.hasColumnChanged(node, twin) || forcesSplit(node, twin)) {
      Box splitNode = findSplitNode(node);
      twin = ensureNextTwin(node, splitNode);
    }
    attachFragment(node, insertionNode, twin);
  }

  /**
   * Checks, whether two boxes reside in different columns.
   *
   * @param b1 the first box to compare
   * @param b2 the second box to compare
   *
   * @return true, if the two boxes reside in different columns.
   */
  protected final boolean hasColumnChanged(Box b1, Box b2) {
    // A box outside any column counts as not having changed column.
    ColumnBox col1 = b1.getColumnBox();
    ColumnBox col2 = b2.getColumnBox();
    if ((col1 == null) || (col2 == null)) {
      return false;
    }
    return col1.getColumnNumber() != col2.getColumnNumber();
  }

  /**
   * Always false, so only the container and column tests decide whether a new twin is made.
   */
  protected final boolean forcesSplit(Box source, Box twin) {
    return false;
  }

  protected Box findSplitNode(Box source) {
    Box parent = source.getParent();
    // A page or column parent returns its last child box only when the page name or column number
    // matches; on a mismatch the code falls through to the twin lookup below.
    if (parent.isUndividableContainerBox() && (parent.getNextSibling() != null)) {
      if (parent.isPageBox()) {
        PageBox page = (PageBox) parent;
        PageBox last = (PageBox) page.getLastChildBox();
        if (page.getPageName2().equals(last.getPageName2())) {
          return last;
        }

      } else if (parent.isColumnBox()) {
        ColumnBox col = (ColumnBox) parent;
        ColumnBox last = (ColumnBox) col.getLastChildBox();
        if (col.getColumnNumber() == last.getColumnNumber()) {
          return last;
        }

      } else {
        return parent.getNextSibling();
      }
    }

    if (parent.hasNextTwin()) {
      return parent.getNextTwin();
    } else {
      return createWrapperNode(source);
    }
  }

  /**
   * Runs a WrapperNodeLayout placed right after source in its parent and returns the twin that
   * layout produced.
   */
  private Box createWrapperNode(Box source) {
    Box parent = source.getParent();
    WrapperNodeLayout wrapper = new WrapperNodeLayout(getViewRoot());
    wrapper.setParent(parent);
    wrapper.setNextSibling(source.getNextSibling());
    wrapper.setBreakMode(getBreakMode());
    wrapper.setContext(context);
    wrapper.execute();
    return wrapper.getTwin();
  }

  protected Box ensureNextTwin(Box source, Box splitNode) {
    Box twin = source.getNextTwin();
    if ((twin == null) || !sharesContainer(source, twin) || hasColumnChanged(source, twin) || forcesSplit(source, twin)) {
      // VirtualCell builds the twin with deferral off, and the twin is then inserted in document
      // order under splitNode.
      VirtualCell op = new VirtualCell(getViewRoot());
      op.setSource(source);
      op.setDeferred(false);
      op.setContext(context);
      op.execute();
      twin = op.getResult();

      splitNode.insertInDomOrder(twin, false);
    }

    return twin;
  }

  protected abstract void attachFragment(Box source, Box node, Box twin);

  /**
   * True when the last child box of b1's undividable container is b2's undividable container. Both
   * containers must be non-null.
   */
  protected boolean sharesContainer(Box b1, Box b2) {
    ContainerBox undivCon1 = b1.getUndividableContainer((short) 0);
    ContainerBox undivCon2 = b2.getUndividableContainer((short) 0);

    return (undivCon1.getLastChildBox() == undivCon2);
  }

  /**
   * Marks source as split and hands node, through source's last child, to SplitTailLayout with the
   * twin. A null node leaves source untouched.
   */
  protected final void splitBefore(Box source, Box node, Box twin) {
    assert( (node == null) || (node.getParent() == source));
    assert(source.getParent() != null);

    if (node != null) {
      source.setHasBeenSplitted(true);
      SplitTailLayout remover = new SplitTailLayout(twin, node, node.getParent().getLastChild());
      remover.execute();
    }
  }

  public Box getTwin() {
    return twin;
  }
}
