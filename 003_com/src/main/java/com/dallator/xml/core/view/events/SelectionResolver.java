/*
 * Computes DOM positions at the start or end of a container's laid-out content, and pairs them
 * into selection ranges. resolveAnchor descends from the container's first child box along edge
 * children, stepping over content-bearing siblings, table row groups and cells with twins, to
 * reach a starting box. resolvePosition then climbs or walks siblings from that box and turns the
 * chosen box into a DomPosition inside or beside a node. Edge tests compare twin links with those
 * of the parent or with a generated parent's neighbouring containers. All methods are static and
 * keep no state.
 */
package com.dallator.xml.core.view.events;

import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.DomRange;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.caret.CaretPositioner;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableRow;

import org.w3c.dom.Node;

/**
 * {@link SelectionResolver} resolves the DOM positions at the first and last
 * edge of the content of a {@link Container2}.
 */
public final class SelectionResolver {

  /**
   * Resolves a {@link DomRange} from the first to the last edge position of the
   * given page box.
   */
  public static DomRange resolveRange(PageBox context, boolean forward) {
    // The anchor uses the first edge and the focus the last. Either one missing makes the whole
    // range null.
    DomPosition anchor = resolvePosition(context, forward, true);
    if (anchor == null) {
      return null;
    }
    
    DomPosition focus = resolvePosition(context, forward, false);
    if (focus == null) {
      return null;
    }
    
    return new DomRange(anchor, focus);
  }

  /**
   * Resolves for any given {@link Container2} the position at its first
   * or last edge. It starts by resolving the anchor box.
   */
  public static DomPosition resolvePosition(Container2 context, boolean forward, boolean first) {
    // The first flag, not forward, is what steers resolveAnchor's descent.
    LayoutBox item = resolveAnchor(context, first);
    if (item == null) {
      return null;
    }
    
    if (forward && !isEdge(item, first) && !item.isTableRow2()) {
      // Climbs while the parent is not an edge, but never past the direct child of the context.
      while (!isEdge(item.getParent(), first) && item.getParent() != context) {
        item = item.getParent();
      }
      
      Node elem = item.findNode();
      // The root element of an HTML document is redirected to a position inside its body.
      if (NodeUtils.isRootElement(elem) && elem.getOwnerDocument() instanceof HTMLDocument) {
        return DomPosition.inside(((HTMLDocument) elem.getOwnerDocument()).getBody(), first, true);
      } else if (elem.getOwnerDocument() instanceof HTMLDocument && elem == ((HTMLDocument)elem.getOwnerDocument()).getBody()) {
        
        
        // For the body, the position is placed beside the DOM node of the body box's edge child,
        // with the side flag negated.
        return DomPosition.beside(item.getEdgeChild(first).findNode(), !first);
      }
      return DomPosition.beside(elem, !first);
    } else {
      // Boxes with an mm pseudo are left for their nearest parent without one.
      while (item.hasMmPseudo()) {
        item = item.getParent();
      }
      
      // Walks toward the edge while the box has content or an mm pseudo, stopping at the last
      // available sibling.
      while (item.hasContent() || item.hasMmPseudo()) {
        LayoutBox next = item.getSibling(first);
        if (next == null) {
          break;
        }
        item = next;
      }
      if (item.isReplacedElement()) {
        return DomPosition.inside(item.getElement(), first, true);
      } else if (item.isInline2() && getMetrics(item, first) != null && getBounds(item, first) != null) {
        return createRange(item, first);
      } else if (!item.isTableCell() && item.getNode() != null && !item.isPseudoContent() || item.hasContent()
          || getEdgeChild(item.findNode(), first) == null) {
        if (item.isTableRow2() && item.hasChildren()) {
          // A non-empty table row resolves beside its edge cell's element, not inside the row.
          return DomPosition.beside(((TableRow) item).getEdgeCell(first).getElement(), !first);
        }
        return DomPosition.inside(item.findNode(), first, true);
      } else {
        // Otherwise the position goes inside the node's first or last DOM child.
        return DomPosition.inside(getEdgeChild(item.findNode(), first), first, true);
      }
    }
  }

  /**
   * Here forward means the first edge. The descent always starts from the first child box.
   */
  public static LayoutBox resolveAnchor(Container2 context, boolean forward) {
    LayoutBox item = context.getFirstChildBox();
    if (item == null) {
      return null;
    }
    
    while (item.getEdgeChild(forward) != null) {
      item = item.getEdgeChild(forward);
      // Steps over content-bearing siblings but stays on the last one if no sibling remains.
      while (item.hasContent() && item.getSibling(forward) != null) {
        item = item.getSibling(forward);
      }
      
      if (item.isTableRowGroup2()) {
        item = skipToEdge(item, forward);
      }
      
      // If this cell or any later cell in the walk direction has a twin, the row containing them
      // is returned instead.
      if (item.isTableCell()) {
        LayoutBox item2 = item;
        do {
          if (item2.hasTwin()) {
            return item.getParent();
          }
        } while ((item2 = item2.getSibling(forward)) != null);
      }
      
      // A box with content ends the descent. Going forward returns the box itself, backward
      // returns its parent.
      if (item.hasContent()) {
        return forward ? item : item.getParent();
      }
    }
    if (item.isInline()) {
      if (!item.isReplacedElement() && (item.getSibling(!forward) == null || !item.getSibling(!forward).hasContent())) {
        // Any non-replaced inline leaf reaching here is cast to InlineTextBox, so other inline
        // types would fail the cast.
        return ((InlineTextBox) item).findNearestScrollBox();
      }
    }
    return item;
  }

  /**
   * Walks the sibling row groups in the given direction. The first header (forward) or footer
   * (backward) wins when the shared parent is not an edge, otherwise the last body group seen
   * wins, falling back to the start group. Forward over [header, body1, body2] with an edge parent
   * gives body2.
   */
  private static LayoutBox skipToEdge(LayoutBox item, boolean forward) {
    if (item != null && item.isTableRowGroup2()) {
      LayoutBox result = item;
      do {
        if (isLineEnd(item, forward) && !isEdge(item.getParent(), forward)) {
          result = item;
          break;
        } else if (((RowGroupBox) item).isBodyGroup()) {
          result = item;
        }
      } while ((item = item.getSibling(forward)) != null);
      return result;
    } else {
      return item;
    }
  }

  private static boolean isEdge(LayoutBox item, boolean forward) {
    // Forward maps to the trailing test, which looks at previous twins.
    return forward ? isTrailingEdge(item) : isLeadingEdge(item);
  }

  /**
   * A box is a leading edge when its next twin lives in the parent's next twin, or in the
   * next container of a generated parent.
   */
  private static boolean isLeadingEdge(LayoutBox item) {
    // Example: a box whose next twin sits in the parent's own next twin is leading.
    if (!item.hasNextTwin()) {
      return false;
    } else if (item.getNextTwin().getParent() == item.getParent().getNextTwin()) {
      return true;
    } else if (item.getParent().isGenerated() && ((Container2) item.getParent()).getNextContainer() == item.getNextTwin().getParent()) {
      return true;
    }
    return false;
  }

  /**
   * Mirror of isLeadingEdge, using previous twins and the previous container.
   */
  private static boolean isTrailingEdge(LayoutBox item) {
    if (!item.hasPrevTwin()) {
      return false;
    } else if (item.getPrevTwin2().getParent() == item.getParent().getPrevTwin2()) {
      return true;
    } else if (item.getParent().isGenerated() && ((Container2) item.getParent()).getPreviousContainer() == item.getPrevTwin2().getParent()) {
      return true;
    }
    return false;
  }

  private static boolean isLineEnd(LayoutBox item, boolean forward) {
    // Casts without checking, so the item must be a row group.
    return forward ? ((RowGroupBox) item).isHeaderGroup() : ((RowGroupBox) item).isFooterGroup();
  }

  private static LineBox getMetrics(LayoutBox item, boolean forward) {
    return forward ? item.getInlineFormattingData().getFirstBox() : item.getInlineFormattingData().getLastBox();
  }

  private static com.dallator.xml.core.view.inline.LayoutBox getBounds(LayoutBox item, boolean forward) {
    // Throws if the edge line box is null. The caller checks getMetrics before calling this.
    return forward ? item.getInlineFormattingData().getFirstBox().getFirstBox() : item.getInlineFormattingData().getLastBox().getLastBox();
  }

  private static DomPosition createRange(LayoutBox item, boolean forward) {
    CaretPositioner columnManager = item.getColumnManager();
    return forward ? columnManager.rangeAtStart(getBounds(item, forward)) : columnManager.rangeAtEnd(getBounds(item, forward));
  }

  private static Node getEdgeChild(Node elem, boolean first) {
    // Returns null for a node with no children, which resolvePosition relies on in its branch
    // test.
    return first ? elem.getFirstChild() : elem.getLastChild();
  }

}
