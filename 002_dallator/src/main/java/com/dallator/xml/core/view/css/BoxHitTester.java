package com.dallator.xml.core.view.css;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Finds the box at the given coordinates from a set of boxes.
 */
public final class BoxHitTester
{
  /**
   * A reference to the root box of the view hierarchy.
   */
  private final ViewRoot root;

  /**
   * Creates a hit tester for locating boxes in the given root.
   * @param root
   */
  public BoxHitTester(ViewRoot root)
  {
    this.root = root;
  }

  /**
   * Determines the box containing the coordinates given with <code>(x, y)</code>.
   * @param x
   * @param y
   * @return The deepest box containing the given point, preferring floated
   * boxes of the same depth, or <code>null</code> if no such box can be found.
   */
  public BoxView findBoxAt(int x, int y)
  {
    // The cast holds because collectAt only ever creates an ArrayList when no list is given.
    ArrayList<BoxView> list = (ArrayList<BoxView>)collectBoxesAt(x, y, null);
    if (list != null) {

      int size = list.size();
      BoxView found = null;
      // Starting below any depth means the first box seen is always taken.
      int maxDepth = -1;
      for (int i = size - 1; i >= 0; i--) {

        // The list is scanned from its end to its beginning.
        BoxView current = list.get(i);
        int depth = current.getNodeDepth();
        // Scanning from the end, a later box only wins at the same depth if it is floated, so
        // among equal-depth non-floated boxes the one nearest the start of the list is kept.
        if (depth > maxDepth || (depth == maxDepth && current.isFloatedBoxView())) {
          found = current;
          maxDepth = depth;
        }
      }
      return found;
    }
    // Reached when no box, not even the root, contains the point.
    return null;
  }

  /**
   * Returns a list of boxes containing the given coordinates.
   * @param x
   * @param y
   * @param list The optional list of boxes to add to and return.
   * @return The list, or that new created one, filled with boxes starting
   * from the root box and boxes that do not contain the point skipped.
   */
  public Collection collectBoxesAt(int x, int y, Collection list)
  {
    // A caller-supplied list is appended to in the root-first depth-first order of the walk.
    return collectAt(this.root, x, y, list);
  }

  /**
   * Collects all boxes that contain the point <code>(x, y)</code>.
   * @param box
   * @param x
   * @param y
   * @param list
   * @return The list, or <code>null</code> if nothing was collected.
   */
  private Collection collectAt(BoxView box, int x, int y, Collection list)
  {
    // A box outside the point is not added, but its children are still searched unless it is a
    // page box.
    boolean inside = box.contains(x, y);
    if (inside) {
      // The list is created lazily on the first hit and passed down so all levels share it.
      if (list == null) list = new ArrayList();
      list.add(box);
    }
    // And now for all children of the box ...
    if (!box.isPageBox() || inside) {

      // Do not descend into a page not containing the point.
      for (BoxView child = (BoxView) box.getFirstChild(); child != null;
        child = (BoxView) child.getNextSibling())
        list = collectAt(child, x, y, list);
    }
    // Stays null until some box contains the point, so callers must handle a null result.
    return list;
  }

  /**
   * Returns a list of boxes intersecting with the given rectangle.
   * @param x
   * @param y
   * @param width
   * @param height
   * @param list The (optional) list of boxes to add to and return.
   * @return The list, or that new created one, filled with boxes starting
   * from the root box and boxes that do not intersect with the rectangle skipped.
   */
  public Collection collectBoxesIntersecting(
    int x, int y, int width, int height, Collection list)
  {
    return collectIntersecting(root, x, y, width, height, list);
  }

  /*
   * Collects all boxes that intersect with the rectangle given by
   * <code>x</code>, <code>y</code>, <code>width</code> and <code>height</code>.
   */
  private Collection collectIntersecting(Box root,
    int x, int y, int width, int height, Collection list)
  {
    // Only the page box check limits descent, so non-page boxes are always walked into.
    boolean inside = ((BoxView)root).intersects(x, y, width, height);
    if (inside) {
      if (list == null) list = new ArrayList();
      list.add(root);
    }
    // And now for all children of the root box ...
    if (!root.isPageBox() || inside) {

      // Do not descend into a page not intersecting with the rectangle.
      for (Box child = root.getFirstChild(); child != null;
        child = child.getNextSibling())
        list = collectIntersecting(child, x, y, width, height, list);
    }
    return list;
  }

}
