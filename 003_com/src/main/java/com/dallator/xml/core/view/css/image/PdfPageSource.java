/*
 * Supplies the pages of a parsed PDF file as images. Sizes come from a chosen page box converted
 * from points to pixels, orientation comes from the inherited Rotate entry, and painting goes
 * through the PDF renderer. The current page, its dictionary from the page tree and its box are
 * cached, so loadPage or loadPageBox runs before any of those fields is read.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.sun.pdfview.PDFFile;
import com.dallator.sun.pdfview.PDFObject;
import com.dallator.sun.pdfview.PDFPage;
import com.dallator.sun.pdfview.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Objects;

public class PdfPageSource extends AbstractPageSource {

  /**
   * The renderer draws into a fixed 10000-unit square that paintPage scales to the target; a
   * target 200 px wide uses a scale of 0.02.
   */
  private static final int RENDER_SIZE = 10_000;
  private static final double RENDER_SCALE = RENDER_SIZE;

  private final PDFFile pdfFile;

  private PDFPage currentPage = null;

  private int currentIndex = -1;

  /**
   * Null when the page tree lookup fails; box lookups other than CropBox and the Rotate lookup
   * then fall back to their defaults.
   */
  private PDFObject pageDict = null;
  private Rectangle2D.Float pageBox = null;
  private String boxType = null;

  public PdfPageSource(PDFFile pdfFile) {
    this.pdfFile = pdfFile;
    clampPage(1);
  }

  private void loadPage(int pageNum) {
    pageNum = clampPage(pageNum);
    if (pageNum != currentIndex) {
      currentPage = pdfFile.getPage(pageNum, true);
      currentIndex = pageNum;
      try {
        pageDict = findPageObject(pdfFile.getRoot().getDictRef("Pages"), 0, pageNum);
      } catch (IOException e) {
        pageDict = null;
      }
      boxType = null;
    }
  }

  private void loadPageBox(int pageNum, String type) {
    loadPage(pageNum);
    // The box is recomputed only when the type differs from the cached boxType, which loadPage
    // resets on each new page.
    if (!Objects.equals(type, boxType)) {
      boxType = type;
      Rectangle2D shape = findPageBox(type);
        if (shape instanceof Rectangle2D.Float) {
          pageBox = (Rectangle2D.Float) shape;
        } else {
          pageBox = new Rectangle2D.Float((float)shape.getX(), (float)shape.getY(), (float)shape.getWidth(), (float)shape.getHeight());
        }
    }
  }

  @Override
  public float getPageWidth(int pageNum, String type) {
    loadPageBox(pageNum, type);
    // A box 612 pt wide gives 612 × 96 / 72 = 816 px.
    return pageBox.width * POINTS_TO_PIXELS;
  }

  @Override
  public float getPageHeight(int pageNum, String type) {
    loadPageBox(pageNum, type);
    return pageBox.height * POINTS_TO_PIXELS;
  }

  @Override
  public void paintPage(int pageNum, Graphics2D g, float x, float y, float width, float height, String type) {
    try {
      loadPageBox(pageNum, type);
      // Drawing goes through a copy, so the translate and scale leave the caller's graphics
      // unchanged.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.translate(x, y);
      g2.scale(width / RENDER_SCALE, height / RENDER_SCALE);
      PDFRenderer renderer = new PDFRenderer(
        currentPage,
        g2,
        new Rectangle(0, 0, RENDER_SIZE, RENDER_SIZE),
        pageBox,
        Color.WHITE
      );
      // Any failure while loading or rendering is swallowed, leaving the area unpainted or partly
      // painted.
      renderer.run();
    } catch (Exception ignore) {
    }
  }

  @Override
  public int getPageCount() {
    return pdfFile.getNumPages();
  }

  @Override
  public ImageOrientation getPageOrientation(int page) {
    loadPage(page);
    // A missing Rotate entry counts as 0, for which fromRotationCode returns null.
    int rotation = 0;
    try {
      if (pageDict != null) {
        PDFObject obj = findInheritedObject(pageDict, "Rotate");
        if (obj != null) {
          rotation = obj.getIntValue();
        }
      }
    } catch (IOException ignore) {
    }
    return ImageOrientation.fromRotationCode(rotation);
  }

  /**
   * Never returns null. The requested box comes first, normalised so that "trim" looks up
   * "TrimBox". Then come MediaBox, BleedBox, TrimBox, CropBox, ArtBox and the page bounding box,
   * and finally the page width and height from the origin.
   */
  private Rectangle2D findPageBox(String type) {
    String normalizedType = normalizeBoxType(type);
    // find in dict
    Rectangle2D result = findBox(normalizedType.substring(0, 1).toUpperCase() + normalizedType.substring(1).toLowerCase() + "Box");
    if (result != null) {
      return result;
    }
    // find default
    result = findBox("MediaBox");
    if (result != null) {
      return result;
    }
    // find real alternative
    result = findBox("BleedBox");
    if (result != null) {
      return result;
    }
    result = findBox("TrimBox");
    if (result != null) {
      return result;
    }
    result = findBox("CropBox");
    if (result != null) {
      return result;
    }
    result = findBox("ArtBox");
    if (result != null) {
      return result;
    }
    result = currentPage.getBBox();
    if (result != null) {
      return result;
    }
    return new Rectangle2D.Float(0, 0, currentPage.getWidth(), currentPage.getHeight());
  }

  private Rectangle2D findBox(String name) {
    // short cuts
    switch (name) {
      // The page object holds only its bounding box (the crop box, else the media box); the other
      // boxes are read from the page dictionary below.
      case "CropBox" : return currentPage.getBBox();
      // search in inheritance chain
    }
    try {
      if (pageDict != null) {
        PDFObject found = findInheritedObject(pageDict, name);
        if (found != null) {
          Rectangle2D rect = pdfFile.parseRect(found);
          // The corners may be given in any order; the rectangle is normalised to a positive size.
          if (rect != null) {
            rect.setFrameFromDiagonal(rect.getX(), rect.getY(), rect.getX() + rect.getWidth(), rect.getY() + rect.getHeight());
          }
          return rect;
        }
      }
    } catch (IOException ignore) {
    }
    return null;
  }

  /**
   * Looks for name in dict, then up the Parent chain, and returns the first match, or null at the
   * root.
   */
  private static PDFObject findInheritedObject(PDFObject dict, String name) throws IOException {
    PDFObject result = dict.getDictRef(name);
    if (result != null) {
      return result;
    }
    PDFObject parent = dict.getDictRef("Parent");
    if (parent != null) {
      return findInheritedObject(parent, name);
    }
    return null;
  }

  /**
   * Descends the Kids arrays, skipping whole subtrees by their Count, which is 1 for a leaf page.
   * With kids of count 3 and 5 and page 5, the first kid is skipped because 0 + 3 < 5, firstPage
   * becomes 3, and the second kid is searched. Returns null when there are no Kids or the page
   * lies past all of them.
   */
  private static PDFObject findPageObject(PDFObject pages, int firstPage, int page) throws IOException {
    PDFObject type = pages.getDictRef("Type");
    // stop in page description dicts
    if (type != null && type.getStringValue().equals("Page")) {
      return pages;
    }
    PDFObject kidsObj = pages.getDictRef("Kids");
    if (kidsObj != null) {
      PDFObject[] kids = kidsObj.getArray();
      for (PDFObject kid : kids) {
        // page count of a PDFPage is always 1
        int kidCount = 1;
        // kids may be nodes or pages
        PDFObject count = kid.getDictRef("Count");
        if (count != null) {
          kidCount = count.getIntValue();
        }
        if (firstPage + kidCount >= page) {
          // page is in kid, recurse
          return findPageObject(kid, firstPage, page);
        }
        firstPage += kidCount;
      }
    }
    return null;
  }
}
