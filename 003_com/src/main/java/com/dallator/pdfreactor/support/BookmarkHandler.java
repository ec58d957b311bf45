/*
 * Builds the PDF outline tree from boxes whose computed style carries a bookmark level, as they
 * are painted. Painting a box's background reads its level and label, builds a destination from
 * the page transform, and inserts a pending bookmark in sorted order. Painting a page box's
 * foreground flushes the pending list into PdfOutline nodes. A stack holding the latest outline
 * per level, based on the content byte's root outline, picks each new entry's parent. Once
 * pageChanged turns true nothing resets it, so later page boxes neither count nor flush, and
 * destinations also get the writer's current page.
 */
package com.dallator.pdfreactor.support;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDestination;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfOutline;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.util.CollectionUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssValueUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.util.InlineShapes;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.block.TextHelper;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;
import com.dallator.xml.core.view.css.traversal.BoxComparators;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

public class BookmarkHandler implements PaintGroupPainter {

  // ATTRIBUTES

  private PdfContentByte contentByte = null;
  /**
   * Index n holds the last outline created at level n and index 0 holds the root outline; null
   * marks a level with no entry under the current parent.
   */
  private ArrayList<PdfOutline> outlineStack = null;
  private PdfOutline rootOutline = null;
  /**
   * Created on the first collected bookmark, kept sorted by Bookmark.compareTo and emptied after
   * each flush.
   */
  private List<Bookmark> pendingBookmarks;
  private boolean pageChanged = false;
  /**
   * Counts page boxes seen by paintBackground only while pageChanged is still false.
   */
  private int pageCount = 0;


  // CONSTRUCTORS

  public BookmarkHandler(PdfContentByte contentByte) {
    this.contentByte = contentByte;
    outlineStack = new ArrayList<PdfOutline>();
    rootOutline = contentByte.getRootOutline();
  }


  // PUBLIC  METHODS

  @Override
  public PaintGroupPainter.BookmarkMode getBookmarkMode() {
    return BookmarkMode.BOOKMARKS_ENABLED;
  }

  @Override
  public void paintBackground(BlockBox box, Graphics2D g2d) {
    // For the first page box pageCount becomes 1, so 0 is compared with r of the box's index; any
    // mismatch sets pageChanged for good.
    if (!pageChanged && box.isPageBox()) {
      pageCount++;
      pageChanged = pageCount - 1 != box.getViewRoot().getCSSStyledDocument().r(box.getIndex());
    }
    // Only PdfGraphics2D supplies the page transform a destination needs, so painting to any other
    // Graphics2D collects nothing.
    if (g2d instanceof PdfGraphics2D) {
      collectBookmark(box, PdfUtil.getPageTransform((PdfGraphics2D) g2d));
    }
  }

  @Override
  public void paintForeground(BlockBox box, Graphics2D g2d) {
    if (!pageChanged && box.isPageBox()) {
      flushBookmarks();
    }
  }

  /**
   * Turns the pending bookmarks into outlines in their sorted order, then empties the list; it
   * does nothing when none are pending.
   */
  public void flushBookmarks() {
    if (!CollectionUtils.isEmpty(pendingBookmarks)) {
      for (Bookmark bookmark : pendingBookmarks) {
        addOutline(bookmark);
      }
      pendingBookmarks.clear();
    }
  }

  private void collectBookmark(BlockBox box, AffineTransform pt) {
    try {
      CSSStyleDeclarationImpl decl = box.getComputedStyle();

      // BOOKMARK-LEVEL
      CSSValueImpl levelCssValue = (CSSValueImpl) decl.getPropertyCSSValueSimple(CssProperty.BOOKMARK_LEVEL);
      // A box with no bookmark-level value never gets a bookmark.
      if (!CssValueUtil.hasValue(levelCssValue)) {
        return;
      }

      int level = -1;

      // For a value list only the first item decides the level.
      if (levelCssValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
        levelCssValue = (CSSValueImpl) levelCssValue.item(0);
      }

      if (levelCssValue != null && levelCssValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
        CSSPrimitiveValue primitiveCssValue = (CSSPrimitiveValue) levelCssValue;
        // A number goes through parseLevel, the ident "none" gives 0, and any other type leaves
        // -1; all but whole numbers of 1 or more are rejected below.
        switch (primitiveCssValue.getPrimitiveType()) {
          case CSSPrimitiveValue.CSS_NUMBER:
            level = parseLevel(primitiveCssValue);
            break;
          case CSSPrimitiveValue.CSS_IDENT:
            if (primitiveCssValue.getStringValue().equals("none")) {
              level = 0;
            }
            break;
        }
      }
      if (level < 1) {
        return;
      }

      String title = readLabel(decl, box);

      // Null means the label content resolved to NONE; an empty title is skipped just below as
      // well.
      if (title == null) {
        return;
      }

      if (title.length() > 0) {
        PdfDestination destination = createDestination(box, pt);
        Bookmark bookmark = new Bookmark(title, level, destination, box);
        if (pendingBookmarks == null) {
          pendingBookmarks = new ArrayList<Bookmark>();
        }
        // Sorted insertion keeps bookmarks ordered by page order and then by box order, whatever
        // order boxes were painted in.
        CollectionUtils.addSorted(pendingBookmarks, bookmark);
      }

    } catch (Exception e) {
      // Any failure only logs, so the box gets no bookmark and painting goes on.
      box.getViewRoot().getLog().throwable(e, "Unable to create bookmark");
    }
  }

  private int parseLevel(CSSPrimitiveValue levelCssValue) {
    float levelFloatValue = levelCssValue.getFloatValue(CSSPrimitiveValue.CSS_NUMBER);
    // Only whole numbers are valid levels
    if ((Math.abs(levelFloatValue) - Math.floor(Math.abs(levelFloatValue))) == 0) {
      // 3.0 gives 3 and -2.0 gives -2, which collectBookmark later rejects; 2.5 has a fractional
      // part and gives -1.
      return (int) Math.floor(levelFloatValue);
    }
    return -1;
  }

  private String readLabel(CSSStyleDeclarationImpl decl, BlockBox box) throws Exception {
    CSSValueImpl labelCssValue = (CSSValueImpl) decl.getPropertyCSSValueSimple(CssProperty.BOOKMARK_LABEL);
    if (CssValueUtil.hasValue(labelCssValue)) {
      StringBuilder stringBuilder = new StringBuilder();
      // List items are concatenated and their results ignored; only a single value whose content
      // is NONE suppresses the bookmark.
      if (labelCssValue.isValueList()) {
        for (int i = 0; i < labelCssValue.getLength(); i++) {
          CssValueUtil.appendContent((CSSValueImpl) labelCssValue.item(i), stringBuilder, box, null);
        }
      } else {
        CssValueUtil.ContentResult result = CssValueUtil.appendContent(labelCssValue, stringBuilder, box, null);
        if (result == CssValueUtil.ContentResult.NONE) {
          return null; // return null to avoid adding the bookmark
        }
      }
      return stringBuilder.toString();
    } else {
      // Without a label the title is the node's text with whitespace normalized and soft hyphens
      // removed.
      String title = StringUtils.normalizeWhitespace(NodeUtils.getTextContent(box.getNode()));
      title = TextHelper.removeSoftHyphens(title, true);
      return title;
    }
  }

  private void addOutline(Bookmark bookmark) {
    // An empty stack or a level-1 bookmark resets the stack to just the root.
    if (outlineStack.isEmpty() || bookmark.level == 1) {
      // Entering or re-entering top level
      outlineStack.clear();
      outlineStack.add(rootOutline);
    }
    // Example: stack [root, A] and a level-3 bookmark gives min(3, 2) - 1 = 1, so A is the parent;
    // the stack is padded to [root, A, null, null] and the outline lands at index 3.
    int parentIndex = Math.min(bookmark.level, outlineStack.size()) - 1;
    // Walks up past null levels so a bookmark under a skipped level attaches to the nearest
    // existing ancestor; index 0 always holds the root.
    while (parentIndex > 0 && outlineStack.get(parentIndex) == null) {
      parentIndex--;
    }
    // Drops deeper levels so later entries cannot attach under children of an earlier sibling.
    while (outlineStack.size() > bookmark.level + 1) {
      outlineStack.remove(outlineStack.size() - 1);
    }
    while (outlineStack.size() <= bookmark.level) {
      outlineStack.add(null);
    }
    // Outlines start open; only the ident "closed" in bookmark-state closes one.
    boolean isOpen = true;
    CSSStyleDeclarationImpl markedDecl = bookmark.box.getComputedStyle();
    CSSValueImpl state = (CSSValueImpl) markedDecl.getPropertyCSSValueSimple(CssProperty.BOOKMARK_STATE);
    if (state != null && state.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE) {
      CSSPrimitiveValue cssPrimitiveValue = (CSSPrimitiveValue) state;
      if (cssPrimitiveValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT) {
        isOpen = !"closed".equals(cssPrimitiveValue.getStringValue());
      }
    }
    try {
      outlineStack.set(bookmark.level, new PdfOutline(outlineStack.get(parentIndex), bookmark.destination, bookmark.title, isOpen));
    } catch (PdfXConformanceException e) {
      // A conformance failure is not rethrown; it is stored on the view root as its terminating
      // exception.
      bookmark.box.getViewRoot().setTerminatingException(new PDFreactorPDFConformanceException(e));
    }
  }

  private PdfDestination createDestination(BlockBox box, AffineTransform pt) {
    PdfDestination destination = HyperlinkAnnotator.createDestination(contentByte, box, pt);
    // After pageChanged, every destination also gets a reference to the writer's current page
    // number.
    if (pageChanged) {
      destination.addPage(contentByte.getPdfWriter().getPageReference(contentByte.getPdfWriter().getCurrentPageNumber()));
    }
    return destination;
  }

  private static class Bookmark implements Comparable<Bookmark> {
    private final String title;
    private final PdfDestination destination;
    private final BlockBox box;
    private final int level;
    private final int pageOrder;

    public Bookmark(String title, int level, PdfDestination destination, BlockBox box) {
      this.title = title;
      this.level = level;
      this.destination = destination;
      this.box = box;
      // pageOrder, the first sort key, is r of the box's page count.
      this.pageOrder = box.getViewRoot().getCSSStyledDocument().r(InlineShapes.getPageCount(box));
    }

    @Override
    public int compareTo(Bookmark bookmark) {
      if (pageOrder != bookmark.pageOrder) {
        return pageOrder - bookmark.pageOrder;
      }
      // With equal page order, boxes compare in view-root order, or as equal if either lacks a
      // view root.
      if (box.getViewRoot() != null && bookmark.box.getViewRoot() != null) {
        return BoxComparators.viewRootComparator.compare(box, bookmark.box);
      }
      return 0;
    }
  }

}
