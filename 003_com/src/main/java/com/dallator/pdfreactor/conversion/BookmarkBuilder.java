/*
 * Collects bookmark entries while boxes are painted and turns them into a nested PDF outline tree.
 * paintContent reads each box's bookmark-level and bookmark-label styles, builds a destination
 * from the page transform and inserts an entry into a pending list sorted by page and tree order.
 * paintOverlay or an explicit flushBookmarks call then creates the outlines in that order. Nesting
 * is driven by outlineStack, whose slot N holds the latest outline of level N and slot 0 the
 * document's root outline, so each entry attaches to the most recent shallower outline flushed
 * before it.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDestination;
import com.dallator.lowagie.text.pdf.PdfOutline;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.util.CollectionUtils;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LayoutComparators;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public class BookmarkBuilder implements Painter {

    /**
     * Pending bookmark whose natural order is page index first, then tree order of its box within
     * the same page.
     */
    private static class BookmarkEntry implements Comparable<BookmarkEntry> {
        private final String label;
        private final PdfDestination destination;
        private final LayoutBox node;
        private final int level;
        private final int order;

        public BookmarkEntry(String label, int level, PdfDestination destination, LayoutBox node) {
            this.label = label;
            this.level = level;
            this.destination = destination;
            this.node = node;
            // Computed once at creation: the model's page index for the page number
            // ViewUtils.getNextPageNumber reports for the box.
            this.order = node.getLayoutContext().getModel().toPageIndex(ViewUtils.getNextPageNumber(node));
        }

        @Override
        public int compareTo(BookmarkEntry other) {
            if (order == other.order) {
                // Tree order can only be compared for boxes still attached; on the same page, a
                // detached box compares equal to any other box.
                if (!node.isDetached() && !other.node.isDetached()) {
                    return LayoutComparators.treeDepthOrder.compare(node, other.node);
                }

                else {
                    return 0;
                }
            }

            else {
                return order - other.order;
            }
        }
    }

    /**
     * Initial value of bookmark-label, evaluated as generated content when a box gives no label of
     * its own.
     */
    private static final ComputedValue bookmarkLabelProperty = InitialValues2.getInitialValue(CssProperty.BOOKMARK_LABEL);

  /**
   * The PDF content providing the root outline and the writer.
   */
  private PdfContentByte content = null;

  /**
   * The stack for constructing the bookmark tree.
   */
  private ArrayList<PdfOutline> outlineStack = null;

  private PdfOutline rootOutline = null;

  private List<BookmarkEntry> pendingBookmarks;
  /**
   * Set once a page box index differs from the running counter; it makes paintOverlay skip
   * flushing and makes new destinations carry the current page reference.
   */
  private boolean pageChanged = false;
  /**
   * Counts page boxes seen while pageChanged is false.
   */
  private int pageCounter = 0;

  /**
   * Create a new BookmarkBuilder
   * 
   * @param content
   *          the PDF content whose root outline receives the bookmarks
   */
  public BookmarkBuilder(PdfContentByte content) {
    this.content = content;
    outlineStack = new ArrayList<PdfOutline>();
    rootOutline = content.getRootOutline();
  }

  /**
   * Get scope of the component
   * 
   * @return Scope
   */
  @Override
  public Painter.PaintScope getScope() {
    return PaintScope.BOOKMARKS_ENABLED;
  }

  /**
   * Paint at content level
   * 
   * @param node
   * @param graphics
   */
  @Override
  public void paintContent(LayoutBox node, Graphics2D graphics) {
    // check whether page has changed
    if (!pageChanged && node.isPage2()) {
      // For each page box seen while no change is recorded, pageCounter is compared with the
      // model's page index for the box's sibling position and then incremented; the first mismatch
      // sets pageChanged, and nothing here resets it. E.g. counter 0 against index 0 keeps it
      // false, counter 1 against index 3 sets it true.
      pageChanged = pageCounter++ != node.getLayoutContext().getModel().toPageIndex(node.getSiblingIndex());
    }

    if (graphics instanceof PdfGraphics2D) {
      // Bookmarks are only collected when painting to PDF graphics, because the destination needs
      // that page transform.
      addBookmark(node, PdfPaintUtils.getPageTransform((PdfGraphics2D) graphics));
    }
  }

  /**
   * Paint at overlay level
   * 
   * @param node
   * @param graphics
   */
  @Override
  public void paintOverlay(LayoutBox node, Graphics2D graphics) {
    // Pending entries are written when a page box is painted at overlay level, but only while no
    // page change has been detected; otherwise they wait for an explicit flushBookmarks call.
    if (!pageChanged && node.isPage2()) {
      flushBookmarks();
    }
  }

  /**
   * Creates outlines for all pending bookmarks.
   */
  public void flushBookmarks() {
    if (CollectionUtils.isNullOrEmpty(pendingBookmarks)) {
      return;
    }

    for (BookmarkEntry entry : pendingBookmarks) {
      createOutline(entry);
    }
    // Clearing after writing means a later flush does not create the same outlines again.
    pendingBookmarks.clear();
  }

  private void addBookmark(LayoutBox node, AffineTransform transform) {
    try {
      CascadedStyle cascadedStyle = node.getBoxInfo();
      int level = -1;
      ComputedValue bookmarkLevel = cascadedStyle.getValue(CssProperty.BOOKMARK_LEVEL);
      // An absent or none bookmark-level means the box is not a bookmark.
      if (!CssValues.isNotNone(bookmarkLevel)) {
        return;
      }

      // Only the first item of a list value is used.
      if (bookmarkLevel.isValueList()) {
        bookmarkLevel = bookmarkLevel.getItemAt(0);
      }
      if (bookmarkLevel != null) {
        if (bookmarkLevel.isIdentValue(CssKeyword.NONE)) {
          level = 0;
        } else if (bookmarkLevel.isInteger()) {
          level = getBookmarkLevel(bookmarkLevel);
        }
      }

      // Level 0 from none, -1 from a non-integer or fractional value, and negative whole numbers
      // all stop here.
      if (level < 1) {
        return;
      }

      String label = getBookmarkLabel(cascadedStyle, node);
      if (label != null) {
        // An empty label creates no bookmark.
        if (label.length() > 0) {
          PdfDestination destination = createDestination(node, transform);
          BookmarkEntry entry = new BookmarkEntry(label, level, destination, node);
          if (pendingBookmarks == null) {
            pendingBookmarks = new ArrayList<BookmarkEntry>();
          }
          // Sorted insertion through BookmarkEntry.compareTo orders entries by page index, then
          // tree order, whatever order the boxes are painted in.
          CollectionUtils.insertSorted(pendingBookmarks, entry);
        }
      }
    } catch (Exception e) {
      // Any failure is logged with the box description and drops only this box's bookmark;
      // painting goes on.
      node.getLayoutContext().getLog().throwable(e, "[Bookmark] Unable to create bookmark." + ViewUtils.describeView(node));
    }
  }

  /**
   * Gets the bookmark level (integer).
   * 
   * @param level
   *          the computed value for bookmark level CSS property
   * 
   * @return the level number, -1 if it cannot be retrieved
   */
  private int getBookmarkLevel(ComputedValue level) {
    float fval = level.getFloatValue(CssUnit.INTEGER);
    int ival;
    // Accepts only whole numbers: 3.0 gives 3, 2.5 gives -1. Negative whole values pass through
    // and are rejected by the caller's level check.
    if (Math.abs(fval) - Math.floor(Math.abs(fval)) == 0) {
      ival = (int) Math.floor(fval);
    } else {
      return -1;
    }
    return ival;
  }

  /**
   * Gets the bookmark label.
   * 
   * @param cascadedStyle
   *          the cascaded style
   * 
   * @param node
   *          the current layoutbox
   * 
   * @return the bookmark label as string, null if it cannot be retrieved
   */
  private String getBookmarkLabel(CascadedStyle cascadedStyle, LayoutBox node) throws Exception {
    ComputedValue label = cascadedStyle.getValue(CssProperty.BOOKMARK_LABEL);
    if (CssValues.isNotNone(label)) {
      StringBuilder sb = new StringBuilder();
      if (label.isValueList()) {
        // Each list item's content is appended in order and per-item results are not checked, so a
        // list can yield an empty string, which the caller drops.
        for (int i = 0; i < label.getItemCount(); i++) {
          ComputedValue item = label.getItemAt(i);
          CssValues.applyContentItem(item, sb, node, null);
        }
      } else if (CssValues.applyContentItem(label, sb, node, null) == CssValues.ContentResult.NONE) {
        return null;
      }
      return sb.toString();
    } else {
      // Without a bookmark-label value, the property's initial value is evaluated as generated
      // content against this box and its nearest element ancestor.
      return CssValues.generatedContent(bookmarkLabelProperty, node, node.findElementAncestor(), null, null);
    }
  }

  /**
   * Create outline
   * 
   * @param entry
   */
  private void createOutline(BookmarkEntry entry) {
    int recentLevel = -1;
    ComputedValue state;
    // A level-1 entry or an empty stack restarts the tree at the root outline, so slot 0 holds the
    // root and the parent search below stops there at the latest.
    if (outlineStack.isEmpty() || entry.level == 1) {
      outlineStack.clear();
      outlineStack.add(rootOutline);
    }
    // The parent is the nearest shallower slot holding an outline; e.g. with stack [root, A] and
    // level 3, min(3,2)-1 = 1 picks A, and null slots left by skipped levels are walked past
    // toward the root.
    recentLevel = Math.min(entry.level, outlineStack.size()) - 1;
    while (recentLevel > 0 && outlineStack.get(recentLevel) == null) {
      recentLevel--;
    }

    // Deeper slots from earlier branches are dropped and missing ones padded with null, so the
    // stack ends with level+1 slots and the new outline goes at index level; e.g. [root, A] for
    // level 3 becomes [root, A, null, null].
    while (outlineStack.size() > entry.level + 1) {
      outlineStack.remove(outlineStack.size() - 1);
    }
    while (outlineStack.size() <= entry.level) {
      outlineStack.add(null);
    }

    boolean wasExpanded = true;
    state = entry.node.getCssValue(CssProperty.BOOKMARK_STATE);
    // Outlines start open unless bookmark-state is closed.
    if (state != null) {
      wasExpanded = !state.isIdentValue(CssKeyword.CLOSED);
    }
    try {
      // The new outline is a child of the chosen parent and becomes the parent candidate for
      // deeper entries that follow.
      outlineStack.set(entry.level, new PdfOutline(outlineStack.get(recentLevel), entry.destination, entry.label, wasExpanded));
    } catch (PdfXConformanceException pdfe) {
      // A PDF/X conformance failure is handed to the layout context as a terminating exception
      // instead of being thrown; the slot keeps its previous content.
      entry.node.getLayoutContext().setTerminatingException(new PDFreactorPDFConformanceException(pdfe));
    }
  }

  /**
   * Creates the destination object for the target, adding the current page if the page has changed.
   * 
   * @param target
   * @param pageTransform
   *          the transform to be applied before adding any offset
   * @return the destination object
   */
  private PdfDestination createDestination(LayoutBox target, AffineTransform pageTransform) {
    PdfDestination destination = HyperlinkAnnotator.createDestination(content, target, pageTransform);
    // After a page change the writer's current page reference is added to the destination.
    if (pageChanged) {
      int currentPage = content.getPdfWriter().getCurrentPageNumber();
      destination.addPage(content.getPdfWriter().getPageReference(currentPage));
    }
    return destination;
  }

}
