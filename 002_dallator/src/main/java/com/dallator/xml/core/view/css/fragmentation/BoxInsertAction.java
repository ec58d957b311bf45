/*
 * Builds the chain of next fragments needed to place a box after a break. ensureNextTwin hands off
 * to findInsertionBox, which chooses a strategy by the kind of box. For ordinary in-flow boxes,
 * createWrapper splits the parent first, recursing upward until it reaches the view root or a
 * dedicated table splitter. linkNextTwin then clones the box into the parent's fragment when it
 * has no next twin yet. attachFragment finally splits the location before the given next box.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.ContainerBox;
import com.dallator.xml.core.view.css.FlowRegionBox;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.flow.FlowManager;

/**
 * Inserts a box after a break. It clones the given box and its ancestors
 * into next twins as required.
 */
class BoxInsertAction extends SplittableLayout {

  /**
   * Nested insert action used by createWrapper for ordinary parents. It is created lazily and
   * reused on later calls, so each ancestor level of a recursive insert holds its own instance.
   */
  private BoxInsertAction spareInsert;

  /**
   * Creates a new insert action for the given view root.
   * 
   * @param viewRoot The view root.
   */
  public BoxInsertAction(ViewRoot viewRoot) {
    super(viewRoot);
  }

  /**
   * Returns no split node; table boxes are not expected here.
   * 
   * @param source The node from where to start searching.
   * @return Always <code>null</code>.
   */
  @Override
  protected Box findSplitNode(Box source) {
    assert !source.isTableRowGroupBoxView();
    assert !source.isTableRowBoxView();
    assert !source.isTableCellBoxView();
    return null;
  }

  @Override
  protected Box ensureNextTwin(Box source, Box clone) {
    // The clone argument is ignored. The next twin is found or created by walking up from source
    // with the current break mode.
    return findInsertionBox(source, getBreakMode());
  }

  @Override
  protected void attachFragment(Box location,
                                Box next,
                                Box fragment) {
    // Nothing is attached when no insertion box was found, for example after findInsertionBox
    // reached a null box.
    if (fragment == null) {
      return;
    }
    // No split is made when the fragment is the location itself, such as the view root returned by
    // findInsertionBox, or when the location is a page box.
    if (location != fragment && !location.isPageBox())
    {
      splitBefore(location, next, fragment);
    }
  }

  private Box findInsertionBox(final Box box, short breakMode) {
    if (null == box) return null;
    assert !(box.isTableRowGroupBoxView()
             || box.isTableRowBoxView()
             || box.isTableCellBoxView() && box.isTableCellBoxView()
                                            && !((BoxView) box).isMultiColumnElement());
    // The view root ends the upward recursion. The multi-column test runs before the container and
    // table tests, so a box matching several of them takes the column path.
    if (box.isViewRoot()) {
      return box;
    } else if (((BoxView) box).isMultiColumnElement()) {
      return findColumnInsertion(box, breakMode);
    } else if (box.isUndividableContainerBox()) {
      return findContainerInsertion((ContainerBox) box, breakMode);
    } else if (box.isTableBoxSemantic()) {
      return findTableInsertion(box, breakMode);
    } else {
      return findDefaultInsertion(box, breakMode);
    }
  }

  private Box findColumnInsertion(final Box box, short breakMode) {
    // In break mode 3 or 0 the multi-column element itself receives the insert. Otherwise its
    // parent is split and the element gets a next twin in that parent's fragment, with mode 6
    // passed upward as mode 0.
    if (breakMode == 3 || breakMode == 0) {
      return box;
    } else
    {
      if (breakMode == 6) {
        breakMode = 0;
      }
      return linkNextTwin(box, createWrapper(box, breakMode));
    }
  }

  private ContainerBox findContainerInsertion(ContainerBox box, short breakMode) {
    ContainerBox fragment = box.getLastChildBox();
    // A new fragment is needed when the container has no last child box, when the context carries
    // a keep count or reason, when the column changed, or when a split is forced. Otherwise the
    // existing last child box is reused as the fragment.
    if (fragment == null
        || context != null && (context.hasKeepCount() || context.hasReason())
        || hasColumnChanged(box, fragment)
        || forcesSplit(box, fragment)) {
      // A region flow container takes its fragment from the flow manager: the region flow box
      // found for its first flow box, or a newly inserted one. Break modes 2 and 3 also split the
      // region's parent. Without a first flow box, fragment keeps the value found above, which may
      // be null.
      if (box.isRegionFlowContentBox()) {
        final FlowManager rm = box.getViewRoot().getRegionsManager();
        final BoxView firstFlow = rm.firstFlowBox((FlowRegionBox) box);
        if (firstFlow != null) {
          fragment = rm.findRegionFlowBox(firstFlow, true);
          if (null == fragment) {
            fragment = rm.insertFlowBox((FlowRegionBox) box, firstFlow);
          }
          switch (breakMode) {
          case 2:
          case 3:
            createWrapper(box.getParent(), breakMode);
            break;
          default:
            break;
          }
        }
      } else {
        // Other containers get a clone inserted right after themselves. A column box first
        // resolves its parent's insertion box recursively, so the clone lands in the parent's next
        // fragment rather than the current one.
        fragment = (ContainerBox) box.cloneBoxViewNode();
        BoxView parentNode = null;
        if (box.isColumnBox()) {
          parentNode = (BoxView) findInsertionBox(box.getParent(), breakMode);
        } else {
          parentNode = (BoxView) box.getParent();
        }
        parentNode.insertBefore(fragment, box.getNextSibling());
      }
      // A column fragment takes its column number from the context's keep count.
      if (context != null && fragment != null) {
        if (fragment.isColumnBox() && context.hasKeepCount()) {
          ((ColumnBox) fragment).setColumnNumber(context.getKeepCount());
        }
      }
    }
    // The whole fragment subtree is set to layout state 1, whether the fragment was reused or
    // newly made.
    if (fragment != null) {
      fragment.setLayoutStateInSubtree((short) 1);
    }
    return fragment;
  }

  /**
   * Finds the insertion node inside a node with table box semantic.
   * 
   * @param box The current element node.
   * @param breakMode The break mode to use.
   * @return The insertion node.
   */
  private Box findTableInsertion(final Box box, short breakMode) {
    Box fragment;
    // An out-of-flow table box links its parent into the grandparent's insertion box, and that
    // parent twin becomes the fragment for the box's own twin. An in-flow table box splits its
    // parent directly.
    if (getPaginationToolkit().isOutOfFlow(box)) {
      final Box parent = box.getParent();
      fragment = linkNextTwin(parent, findInsertionBox(parent.getParent(), breakMode));
    } else {
      fragment = createWrapper(box, breakMode);
    }
    return linkNextTwin(box, fragment);
  }

  private Box findDefaultInsertion(final Box box, short breakMode) {
    Box fragment;
    Box nextTwin = null;
    // An out-of-flow box does not split its parent. It uses the insertion box found for the parent
    // itself.
    if (getPaginationToolkit().isOutOfFlow(box)) {
      fragment = findInsertionBox(box.getParent(), breakMode);
    } else {
      fragment = createWrapper(box, breakMode);
    }
    return linkNextTwin(box, fragment);
  }

  private final Box linkNextTwin(final Box box, final Box fragment) {
    // A null on either side is returned as null, which propagates up through the recursive
    // finders.
    if (null == box || null == fragment) {
      return null;
    }
    Box nextTwin = box.getNextTwin();
    // Without a next twin, the box is cloned without fraternal links and the clone is placed in
    // the fragment in DOM order. An existing twin is moved into the fragment only when
    // sharesContainer reports false.
    if (nextTwin == null) {
      final BoxCloneAction cloneAction = new BoxCloneAction(getContext());
      cloneAction.setSource(box);
      cloneAction.setKeepFraternalTwin(false);
      cloneAction.setContext(context);
      cloneAction.run();
      nextTwin = cloneAction.getClone();
      fragment.insertInDomOrder(nextTwin, false);
    } else if (!sharesContainer(box, nextTwin)) {
      fragment.insertInDomOrder(nextTwin, false);
    }
    return nextTwin;
  }

  /**
   * Splits the parent of <code>node</code> before the node's next sibling.
   * 
   * @param node The node to layout.
   * @param mode The break mode to use.
   * @return The twin of <code>node</code>'s parent.
   */
  private Box createWrapper(final Box node, short mode) {
    // The parent's type picks the splitter: row groups, rows and cells each use their own layout,
    // and any other parent uses the nested insert action. The returned twin is the parent's next
    // fragment, into which the node's twin will be linked.
    if (node.getParent().isTableRowGroupBoxView()) {
      HeaderFooterRepeater repeater = new HeaderFooterRepeater(getContext());
      repeater.setNode((TableRowGroupBox) node.getParent());
      repeater.setInsertionNode((TableRowBoxView) node.getNextSibling());
      repeater.setBreakMode(mode);
      // Headers are not repeated for this split, unlike the row-group split in ColumnLayoutPass.
      repeater.setRepeatHeaders(false);
      repeater.setContext(context);
      repeater.run();
      return repeater.getTwin();
    } else if (node.getParent().isTableRowBoxView()) {
      final RowBreaker rowBreaker = new RowBreaker(getContext());
      rowBreaker.setRow((TableRowBoxView) node.getParent());
      rowBreaker.setBreakMode(mode);
      rowBreaker.setContext(context);
      rowBreaker.run();
      return rowBreaker.getTwin();
    } else if (node.getParent().isTableCellBoxView()) {
      final TableRowSplitLayout splitLayout = new TableRowSplitLayout(getContext());
      splitLayout.setNode((TableCellBox) node.getParent());
      splitLayout.setInsertionNode(node.getNextSibling());
      splitLayout.setBreakMode(mode);
      splitLayout.setContext(context);
      splitLayout.run();
      return splitLayout.getTwin();
    } else
    {
      if (null == spareInsert) spareInsert = new BoxInsertAction(getContext());
      spareInsert.setBox(node.getParent());
      spareInsert.setInsertedBox(node.getNextSibling());
      spareInsert.setBreakMode(mode);
      spareInsert.setContext(context);
      spareInsert.run();
      return spareInsert.getTwin();
    }
  }

  /**
   * The box to split lives in the inherited node field, and the box placed after the break lives
   * in insertionNode.
   */
  public Box getBox() {
    return node;
  }

  public void setBox(final Box box) {
    node = box;
  }

  public Box getInsertedBox() {
    return insertionNode;
  }

  public void setInsertedBox(final Box insertedBox) {
    insertionNode = insertedBox;
  }
}
