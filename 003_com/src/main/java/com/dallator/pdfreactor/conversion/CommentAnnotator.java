/*
 * Turns comment markers in the laid-out box tree into PDF annotations while pages are painted.
 * paintOverlay passes each qualifying box to renderComment. A box with a start marker opens a
 * keyed CommentRange. A box with an end marker closes the range and emits a markup or text
 * annotation with an optional popup. Ranges and end boxes are kept in shared maps keyed by uid and
 * kind, so the start and the end can arrive in either order. At each page box, ranges that are
 * still open are closed on that page and reopened on the next page. Boxes without markers are
 * annotated directly or as a range spanning their same-page twins.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDate;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.pdfreactor.annotation.CommentAnnotation;
import com.dallator.pdfreactor.annotation.CommentRange;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.annotation.Quad;
import com.dallator.util.Log;
import com.dallator.util.css.CssValues;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.OutputColorConfig;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.BoxFlags;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class CommentAnnotator implements Painter {

  /**
   * 4 is the Print bit of the PDF annotation flags, set on every annotation and popup written
   * here.
   */
  private static final int ANNOTATION_FLAGS = 4;
  /**
   * Popup geometry in decorateAnnotation: the popup is 180 units wide, starting at the page's
   * outer width, and 120 units tall, hanging below the annotated area's top.
   */
  private static final int POPUP_OFFSET_X = 180;
  private static final int POPUP_OFFSET_Y = 120;
  private static final String COMMENT_TITLE = "Comment";

  /**
   * A box other than a page reaches renderComment only if at least one of these properties is not
   * none in its cascaded style.
   */
  private static final CssProperty[] COMMENT_CSS_PROPERTIES = {
      CssProperty.RO_COMMENT_STYLE,
      CssProperty.RO_COMMENT_CONTENT,
      CssProperty.RO_COMMENT_START,
      CssProperty.RO_COMMENT_END
  };

  private final Log log = new Log();

  private final PdfContentByte contentByte;

  private final float zoomFactor;

  private final ColorContext colorConfig;

  /**
   * Open ranges by key, created on first store; a LinkedHashMap so page boxes revisit open ranges
   * in the order their starts were stored.
   */
  private Map<CommentKey, CommentRange> commentsByKey = null;
  /**
   * End-marker boxes seen before their range was stored; renderCommentInfo takes the box from here
   * when the matching start arrives.
   */
  private Map<CommentKey, LayoutBox> endElementsByKey = null;
  /**
   * Start boxes already annotated, so a later twin fragment that resolves to the same start box is
   * skipped.
   */
  private Set<LayoutBox> visitedElements = new HashSet<>();

  public CommentAnnotator(ViewRoot viewRoot, Logger logger, PdfContentByte contentByte, float zoomFactor) {
    this.log.setLogger(logger);
    this.contentByte = contentByte;
    this.zoomFactor = zoomFactor;
    final OutputColorConfig options = viewRoot.getColorContext().getOptions();
    // The view root's color context is reused only when colors are left unconverted and the output
    // space is not sRGB; any other case gets a new ColorContext.
    if (!options.isConvertColors() && options.getOutputSpace() != ColorSpaces2.ColorSpaceType.SRGB) {
      this.colorConfig = viewRoot.getColorContext();
    } else {
      this.colorConfig = new ColorContext();
    }
    this.log.trace("[Comment] Generating comments.");
  }

  @Override
  public void paintContent(LayoutBox node, Graphics2D g) {
    // nothing to do
  }

  @Override
  public void paintOverlay(LayoutBox node, Graphics2D g) {
    // Pages always pass, so open ranges can be carried across page breaks. Other boxes pass only
    // if one of the comment properties is not none. Nothing is annotated while the view root's comment
    // support is disabled.
    if (g instanceof PdfGraphics2D && node.getCommentsModel().isEnabled()
        && (node.isPage() || hasCommentProperty(node))) {
      renderComment(node, PdfPaintUtils.getPageTransform((PdfGraphics2D) g));
    }
  }

  @Override
  public PaintScope getScope() {
    return PaintScope.ALL;
  }

  /**
   * Page boxes close and carry over open ranges. Marker boxes open or close keyed ranges. Any
   * other box is annotated on its own, either as a simple target or as a range keyed null that is
   * never stored.
   */
  public void renderComment(LayoutBox node, AffineTransform pageTransform) {

    if (node.isPage()) {

      if (hasStoredComments()) {

        // Iterates a copied list, so removing or re-storing entries inside the loop cannot disturb
        // the map's iteration.
        for (final Map.Entry<CommentKey, CommentRange> entry : getStoredEntries()) {

          final CommentRange c = entry.getValue();

          // A range with no end node is still open at this page's end; its end is taken from its
          // parent node or found by searching the page backwards for the matching end marker.
          if (c.getEndNode() == null) {

            LayoutBox endNode = c.getParentNode();
            if (endNode == null) {
              endNode = findEndElement((PageBox) node, entry.getKey());
            }

            if (endNode == null) {
              this.log.warn("[Comment] Could not create comment: No end element found for UID \""
                  + entry.getKey().getUid() + "\"." + ViewUtils.describeView(node));
              removeStoredComment(entry.getKey());
              continue;
            }

            // The page box itself becomes the end node, which makes the range's annotation cover
            // the part of the range that lies on this page.
            c.setEndNode(node);
            c.setParentNode(endNode);
            renderStoredComment(node, pageTransform, entry.getKey());
          }

          // For a page followed by another page, the range is reset and restarted at that next
          // page, then stored again under its key. A range whose end is on a later page is
          // therefore continued page by page.
          if (node.hasNextSibling()) {
            c.reset();
            c.setStartNode(node.getNextSibling());
            renderCommentInfo(node.getNextSibling(), pageTransform,  c);
          }

        }
      }

    } else {

      if (CommentRange.hasStartMarker(node)) {

        // A start marker without a uid creates nothing.
        final String uid = CommentRange.readUid(node);

        if (uid != null) {
          renderCommentInfo(node, pageTransform, CommentRange.create(uid, node, null, this.colorConfig));
        }

        return;

      } else if (CommentRange.hasEndMarker(node)) {

        // Without both a uid and a kind there is no key, and the end marker is ignored.
        final CommentKey key = createKey(node);

        if (key != null) {
          renderStoredComment(node, pageTransform, key);
        }

        return;

      } else if (isPageCommentTarget(node)) {
        // Simple targets get a single annotation built from the box's own comment style, with no
        // range or storage.
        createAnnotation(node, pageTransform, null);
      } else {
        // Inside an invisible region container that is not a page, walk on to the latest twin
        // on the same page. The walk stops at the first twin from another page.
        LayoutBox startNode = node;
        if(node.hasTwin()) {
          final Container2 container = node.getRegionContainer();
          if (container != null && !container.isPage() && !container.isVisibleBox()) {
            final PageBox page = node.getPageArea();
            while(startNode.hasNextTwin()) {
              if(startNode.getNextTwin().getPageArea() == page) {
                startNode = startNode.getNextTwin();
              } else {
                break;
              }
            }
          }
        } 

        // Example: a box split into twins A and B on page 1 and C on page 2. Painting A walks to B
        // and records B. When B is painted, its walk also ends at B, so the add fails and no
        // second annotation is made.
        if(!visitedElements.add(startNode)) {
          // node is part of markup that has already been processed
          return;
        }

        CommentRange c = CommentRange.create(node, startNode, this.colorConfig);
        renderPendingComment(node, c, null, pageTransform, false);
      }
    }
  }

  /**
   * Builds an annotation for one box; with a null comment, the annotation data comes from the box
   * via CommentAnnotation.create.
   */
  private PdfAnnotation createAnnotation(LayoutBox node, AffineTransform pageTransform, CommentAnnotation comment) {

    if (comment == null) {
      comment = CommentAnnotation.create(node, this.colorConfig);
    }

    final Quad quad = new Quad(getBounds(node), pageTransform);

    return createMarkupAnnotation(comment, quad, null);
  }

  /**
   * Closes range c at node and writes its annotation. When the line rectangles are collected, it
   * returns the markup annotation built from them. The fallback box annotation and a missing node
   * both yield null. With keep false the stored entry is removed. With keep true only its
   * collected rectangles are cleared, and keep is true only when a stored range exists.
   */
  private PdfAnnotation renderPendingComment(LayoutBox node, CommentRange c, CommentKey key, AffineTransform pageTransform, boolean keep) {
    PdfAnnotation result = null;

    if (c.getEndNode() == null && node != null) {
      c.setEndNode(node);
    }

    if (node == null || c.getEndNode() == null) {
      removeStoredComment(key);
    } else if (CommentStyle.addLineRects(c.getComments(), node.findNearestScrollBox(), c.getStartComment(), c.getEndComment())) {

      final List bounds = c.getComments();

      if (bounds.size() != 0) {
        result = createMarkupAnnotation(c, new Quad((Rectangle2D) bounds.get(0), pageTransform), Quad.toCoords(bounds, pageTransform));
      }
      if (keep) {
        getStoredComment(key).getComments().clear();
      } else {
        removeStoredComment(key);
      }


    } else {
      createAnnotation(node, pageTransform, c);
      removeStoredComment(key);
    }

    return result;
  }

  /**
   * With null coords, the quad's own four corners are used as the quad points.
   */
  private PdfAnnotation createMarkupAnnotation(CommentAnnotation comment, Quad quad, float[] coords) {

    if (coords == null) {
      coords = quad.getCoords();
    }

    // A markup annotation is made only for a skewed quad and a comment whose popup is not skipped;
    // every other case becomes a text note placed by computeAnnotationBounds.
    PdfAnnotation annot = quad.isSkewed() && !shouldSkipPopup(comment)
        ? createMarkupAnnotationAt(quad.getRect(), coords, comment)
        : createTextAnnotation(quad.getRect(), comment.asNote());
    

    if(comment.isInvisible()) {
      // Invisible comments get an empty 0 by 0 normal appearance stream, so nothing is drawn on
      // the page.
      annot = addNormalAppearance(annot);
    }

    this.log.trace("[Comment] Creating " + comment + "." + ViewUtils.describeView(comment.getStyleSource()));

    return annot;
  }

  private void renderStoredComment(LayoutBox node, AffineTransform pageTransform, CommentKey key) {
    final CommentRange c = getStoredComment(key);
    if (c != null) {
      // keep is true when the split box continues after the node (it has a next twin). The stored
      // range then survives with its collected bounds cleared, ready for later fragments.
      renderPendingComment(node, c, key, pageTransform, node.hasNextTwin());
    } else {
      storeEndElement(key, node);
    }
  }

  private void renderCommentInfo(LayoutBox node, AffineTransform pageTransform, CommentRange c) {

    if (c != null) {
      final CommentKey key = keyFor(c);
      storeComment(key, c);

      if (hasEndElement(key)) {
        renderPendingComment(removeEndElement(key), c, key, pageTransform, false);
      }
    }
  }

  private PdfAnnotation createMarkupAnnotationAt(Rectangle quadRect, float[] coords, CommentAnnotation comment) {
    return decorateAnnotation(PdfAnnotation.createMarkup(contentByte.getPdfWriter(), quadRect, comment.getContent(), comment.getType().getValue(), coords), comment, quadRect);
  }

  private PdfAnnotation createTextAnnotation(Rectangle annotationRect, CommentAnnotation comment) {
    return decorateAnnotation(PdfAnnotation.createText(contentByte.getPdfWriter(), computeAnnotationBounds(comment, annotationRect), comment.getTitle(), comment.getContent(), comment.isOpen(), COMMENT_TITLE), comment, annotationRect);
  }

  /**
   * Adds color, opacity, date, title and an optional popup to the annotation, then registers it
   * with the writer. The popup is registered before its parent.
   */
  private PdfAnnotation decorateAnnotation(PdfAnnotation annot, CommentAnnotation comment, Rectangle quadRect) {

    // A transparency of zero or less writes an empty color array, and no opacity entries are
    // written.
    if (comment.getTransparency2() > 0) {
      annot.put(PdfName.C, new PdfArray(comment.getRgbComponents()));
      annot.put(PdfName.CA, new PdfNumber(comment.getTransparency2()));
      annot.put(PdfName.ca, new PdfNumber(comment.getTransparency2()));
    } else {
      annot.put(PdfName.C, new PdfArray(new float[0]));
    }

    annot.put(PdfName.M, new PdfDate(comment.getDate()));

    if (comment.getTitle() != null) {
      // The title is written as UTF-16 big-endian text ("UnicodeBig"), so non-Latin titles
      // survive.
      annot.put(PdfName.T, new PdfString(comment.getTitle(), "UnicodeBig"));
    }

    if (comment.getContent() != null) {
      // Example: outer width 500, zoom 1, quad top 700 gives a popup rectangle from x 500 to 680
      // and y 580 to 700.
      final float width = comment.getStyleSource().getPageArea().getOuterWidth() * this.zoomFactor;
      final float left = quadRect.getTop();
      final float top = width + POPUP_OFFSET_X;
      final float right = quadRect.getTop() - POPUP_OFFSET_Y;
      final float bottom = left;

      final PdfAnnotation popup = PdfAnnotation.createPopup(contentByte.getPdfWriter(), new Rectangle(top, right, width, bottom),
          comment.getTitle(), comment.isOpen());

      popup.setFlags(ANNOTATION_FLAGS);
      annot.setPopup(popup);
      addAnnotation(popup);
    }

    annot.setFlags(ANNOTATION_FLAGS);
    addAnnotation(annot);
    return annot;
  }

  /**
   * Returns a zero-size rectangle marking where the text note sits. It is placed at the quad's
   * top, at a horizontal spot chosen by the case-insensitive position value. A null or unknown
   * position uses the default.
   */
  private Rectangle computeAnnotationBounds(CommentAnnotation comment, Rectangle quadRect) {
    final String position = comment.getPosition();
    final LayoutBox element = comment.getStyleSource();
    if (position != null && position.equalsIgnoreCase("page-left")) {
      // page-left pins the note 5 units from the page's left edge.
      final float width = 5;
      final float left = 5;
      final float top = quadRect.getTop();
      final float bottom = quadRect.getTop();
      return new Rectangle(width, top, left, bottom);
    } else if (position != null && position.equalsIgnoreCase("page-right")) {
      // Example for page-right: trim width 600 at zoom 1 puts the note at x 575, 25 units inside
      // the right trim edge.
      final float width = element.getPageArea().getTrimArea().width * this.zoomFactor;
      final float left = width - 25;
      final float top = width - 25;
      final float bottom = quadRect.getTop();
      final float right = quadRect.getTop();
      return new Rectangle(left, bottom, top, right);

    } else {
      // Example for the default case: quad left 100, outer width 200 and zoom 1.5 put the note at
      // x 400, just right of the box.
      final float width = element.getOuterWidth() * this.zoomFactor;
      final float left = quadRect.getLeft() + width;
      final float top = quadRect.getLeft() + width;
      final float bottom = quadRect.getTop();
      final float right = quadRect.getTop();
      return new Rectangle(left, bottom, top, right);
    }
  }

  private void addAnnotation(PdfAnnotation annot) {
    contentByte.getPdfWriter().addAnnotation(annot);
  }

  private boolean hasCommentProperty(LayoutBox node) {
    final CascadedStyle style = node.getBoxInfo();

    for(CssProperty p: COMMENT_CSS_PROPERTIES) {
      if (CssValues.isNotNone(style.getValue(p))) {
        return true;
      }
    }

    return false;
  }

  private boolean isPageCommentTarget(LayoutBox node) {
    // True for an anonymous box with no children, or an inline box with exactly one child that is
    // not split across lines.
    return (node.isAnonymous() && !node.hasChildren()) || (node.isInline() && node.getChildCount() == 1 && !((InlineTextBox) node).isLineSplitted());
  }

  private PdfAnnotation addNormalAppearance(PdfAnnotation annot) {
    annot.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, this.contentByte.getPdfWriter().getDirectContent().createAppearance(0, 0));
    return annot;
  }

  private FloatRect getBounds(LayoutBox node) {
    // check for line splitted inline elements
    if (isDelegatingElement(node)) {
      // A line-split inline is measured by its last fragment's underline rectangle rather than by
      // its whole box.
      return CommentStyle.underlineRect(((InlineTextBox)node).getLastFragment());
    } else {
      return CommentStyle.rectOf(node);
    }
  }

  private boolean isDelegatingElement(LayoutBox node) {
    return node != null && node.isInline() && ((InlineTextBox) node).isLineSplitted();
  }

  private boolean shouldSkipPopup(CommentAnnotation comment) {
    // Notes, invisible comments and comments that are neither text markup nor auto all get a text
    // note instead of markup.
    return comment.isNote() || comment.isInvisible() ||
            (!comment.isTextMarkup() && !comment.isAuto());
  }

  // Comment Storage

  private CommentRange getStoredComment(CommentKey key) {
    // Every storage helper tolerates a null key and a map that was never created.
    if (key != null && this.commentsByKey != null) {
      return this.commentsByKey.get(key);
    }
    return null;
  }

  private void removeStoredComment(CommentKey key) {
    if (key != null && this.commentsByKey != null) {
      this.commentsByKey.remove(key);
    }
  }

  private void storeComment(CommentKey key, CommentRange c) {
    if (key != null) {
      if (this.commentsByKey == null) {
        this.commentsByKey = new LinkedHashMap<CommentKey, CommentRange>();
      }

      this.commentsByKey.put(key, c);
    }
  }

  private boolean hasStoredComments() {
    return this.commentsByKey != null && this.commentsByKey.size() > 0;
  }

  private List<Map.Entry<CommentKey, CommentRange>> getStoredEntries() {
    if (this.commentsByKey != null) {
      // The copy is what lets renderComment remove and re-store entries while it loops.
      return this.commentsByKey.entrySet().stream().collect(Collectors.toList());
    } else {
      return Collections.emptyList();
    }
  }

  private void storeEndElement(CommentKey key, LayoutBox endNode) {

    if (this.endElementsByKey == null) {
      this.endElementsByKey = new HashMap<>();
    }
    this.endElementsByKey.put(key, endNode);
  }

  private LayoutBox removeEndElement(CommentKey key) {

    if (this.endElementsByKey != null) {
      return this.endElementsByKey.remove(key);
    }
    return null;
  }

  private boolean hasEndElement(CommentKey key) {

    return this.endElementsByKey != null && this.endElementsByKey.containsKey(key);
  }

  /**
   * Walks backwards from the page's last descendant via getLastChildOrPrevious. It stops at the
   * first box that has the fourth flag and an end marker whose key equals the given key, or it
   * returns null when the walk runs out.
   */
  private LayoutBox findEndElement(PageBox page, CommentAnnotator.CommentKey key) {

    LayoutBox endNode = page.getLastChildOrPrevious();

    while (endNode != null) {
      if (BoxFlags.isFourthFlag(endNode) && CommentRange.hasEndMarker(endNode)) {
        final CommentKey endKey = createKey(endNode);
        if (endKey != null && endKey.equals(key)) {
          break;
        }
      }
      endNode = endNode.getLastChildOrPrevious();
    }

    return endNode;
  }

  private CommentKey createKey(LayoutBox node) {

    final String uid = CommentRange.readUid(node);
    if (uid != null) {
      final String kind = CommentRange.readKind(node);
      if (kind != null) {
        return new CommentKey(uid, kind);
      }
    }
    return null;
  }

  private CommentKey keyFor(CommentRange c) {
    return new CommentKey(c.getUid(), c.getKind());
  }

  /**
   * Identifies a range by uid plus kind (kept as tag); the same uid with a different kind is a
   * separate range.
   */
  private static final class CommentKey {

    private String uid;
    private String tag;

    public CommentKey(String uid, String tag) {
      this.uid = uid;
      this.tag = tag;
    }

    public String getUid() {
      return this.uid;
    }

    public String getTag() {
      return tag;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof CommentKey) {
        CommentKey other = (CommentKey) o;
        return other.getUid().equals(getUid()) && other.getTag().equals(getTag());
      }
      return false;
    }

    @Override
    public int hashCode() {
      // Consistent with equals because both fields feed it; int overflow in the multiplication
      // only wraps, which is harmless for hashing.
      return this.uid.hashCode() * 1_000_000 + this.tag.hashCode();
    }

    @Override
    public String toString() {
      return this.uid + ", " + this.tag;
    }
  }

}
