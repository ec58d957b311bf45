package com.dallator.pdfreactor.render;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDate;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.pdfreactor.graphics.CommentLayer;
import com.dallator.pdfreactor.graphics.PdfCommentAnnotation;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.pdfreactor.graphics.QuadShape;
import com.dallator.pdfreactor.graphics.ReactorGraphics;
import com.dallator.util.Log;
import com.dallator.xml.core.util.ColorConverter;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.BoxPainter2;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Renderer for Comments.
 * <p>
 * The Comment layers are processed in the following order:
 * <ol>
 * <li>The original fragment descendant hierarchy is traversed. Commentable boxes that carry no start/end marker, or both,
 * are processed by {@link #createAnnotation(BoxView, AffineTransform, com.dallator.pdfreactor.graphics.PdfCommentAnnotation)
 * createAnnotation}.
 * <li>For boxes that carry a comment start marker, Comment layers are created and stored internally so that
 * they can be retrieved in document order. Rectangles are collected into them within inline formatting contexts;
 * once a pending Comment layer is complete, its annotation is generated, added to the PDF and the layer is removed
 * from the cache.
 * <li>Once a page is closed, the annotations of the pending Comment layers whose end is known are generated and added
 * to the PDF, and their collected rectangles are cleared.
 * </ol>
 * 
 * This class also implements the {@link com.dallator.xml.core.view.css.paint.BoxPainter2 BoxPainter2} interface; 
 * as such, it can be used to perform the rendering directly during layout computation.
 * Rendering is done in {@link #paintForeground(BoxView, Graphics2D) paintForeground} which only accepts 
 * ReactorGraphics instances as graphics argument. The Comment rendering simply calls {@link #annotate(BoxView, AffineTransform) annotate}. 
 */
public class CommentRenderer implements BoxPainter2 {

  /**
   * PDF annotation print flag.
   */
  private static final int PRINT_FLAG = 1 << 2;

  private static final int POPUP_OFFSET_X = 180;

  private static final int POPUP_OFFSET_Y = 120;

  /**
   * Log for diagnostic messages.
   */
  private final Log log;

  private final PdfContentByte pdfContent;

  private final float scale;

  /**
   * Name passed as the last argument when creating text annotations.
   */
  private static final String DEFAULT_TITLE = "Comment";
  
  private final boolean debug;
  private final ColorConverter colorConverter;
  
  /**
   * Pending Comment layers for which annotations have not yet been generated, kept in document order.
   */
  private LinkedHashMap<CommentKey, CommentLayer> pendingComments = null;
  
  private static final class CommentKey {
    private String elementName;
    private String scope;
    
    public CommentKey(String elementName, String scope) {
      super();
      this.elementName = elementName;
      this.scope = scope;
    }

    public String getElementName() {
      return elementName;
    }

    public String getScope() {
      return scope;
    }

    @Override
    public boolean equals(Object obj) {
      if(obj instanceof CommentKey) {
        CommentKey other = (CommentKey) obj;
        return other.getElementName().equals(getElementName()) && other.getScope().equals(getScope());
      } else { 
        return false;
      }
    }
    
    @Override
    public int hashCode() {
      return elementName.hashCode() * 1000000 + scope.hashCode();
    }
    
    @Override
    public String toString() {
      return elementName + ", " + scope;
    }
  };
  
  public CommentRenderer(ViewRoot viewRoot, Logger logger, PdfContentByte pdfDirectContent, float scale, boolean debug) {
    super();
    this.log = new Log();
    this.log.setLogger(logger);
    this.pdfContent = pdfDirectContent;
    this.scale = scale;
    this.debug = debug;
    ColorConverter viewRootConverter = viewRoot.getColorConverter();
    if (!viewRootConverter.isEnabled() && viewRootConverter.getMode() != ColorConverter.MODE_NONE) {
      this.colorConverter = new ColorFactory();
    } else {
      this.colorConverter = viewRootConverter;
    }
    log.finer("Generating comments.");
  }

  // ///////////////////////////////////////////////////// 
  // BoxPainter2
  // ///////////////////////////////////////////////////// 

  @Override
  public void paintBackground(BoxView box, Graphics2D g) {
    // nop
  }

  /**
   * Annotations are generated in the foreground pass.
   */
  @Override
  public void paintForeground(BoxView box, Graphics2D g) {
    // get transform from box view graphics
    if (g instanceof ReactorGraphics) {
      annotate(box, PdfPaintUtil.createBasePageTransform((ReactorGraphics) g));
    }
  }

  @Override
  public BookmarkMode getBookmarkMode() {
    return BookmarkMode.ALL;
  }

  // ///////////////////////////////////////////////////// 
  // Main event dispatch
  // ///////////////////////////////////////////////////// 

  public void annotate(BoxView box, AffineTransform transform) {
    if (shouldAnnotate(box)) {
      createAnnotation(box, transform, PdfCommentAnnotation.create(box, colorConverter));
    } else {
      if (CommentLayer.hasStartComment(box)) {
        // We store the named start element here
        String commentStart = CommentLayer.getCommentStart(box);
        if (commentStart != null) {
          CommentLayer pending = CommentLayer.createComment(commentStart, box, null, colorConverter);
          if (box instanceof InlineBoxView) {
            getPendingComments().put(new CommentKey(commentStart, pending.getEndMarker()), pending);
          }
        }
      } else if (CommentLayer.hasEndComment(box)) {
        // put the named end element into the matching comment layer
        String commentStart = CommentLayer.getCommentStart(box);
        if (commentStart != null) {
          String commentEnd = CommentLayer.getCommentType(box);
          if (commentEnd != null) {
            CommentKey key = new CommentKey(commentStart, commentEnd);
            CommentLayer currentLayer = (CommentLayer) getPendingComments().get(key);
            if(currentLayer == null || !(box instanceof InlineBoxView)) {
              // Start element not found or this is not an inline box
              getPendingComments().remove(key);
            } else {
              currentLayer.setEndElement(box);
            }
          }
        }
      } else {
        if (box.isInlineFormattingContext()) {
          // collect the rectangles of the pending comments; the completed ones are flushed
          boolean flushed = false;
          for (CommentLayer commentLayer : new LinkedList<CommentLayer>(getPendingComments().values())) {
            if (CommentStyle.collectRectangles(commentLayer.getRectangles(), box, commentLayer.getStartElement(), commentLayer.getEndElement())) {
              final CommentKey key = new CommentKey(commentLayer.getStartMarker(), commentLayer.getEndMarker());
              flushPendingComment(key, transform, true);
              getPendingComments().remove(key);
              flushed = true;
            }
          }
          if (flushed) {
            return;
          }
        }
        if (box.isPageBox()) {
          // At page end, we flush the collected fragments of the pending comments whose end element is known.
          if (pendingComments != null) {
            for (CommentKey key : pendingComments.keySet()) {
              if (attachToSiblingComment(pendingComments.get(key))) {
                flushPendingComment(key, transform, false);
              }
            }
          }
        }
      }
    }
  }

  // ///////////////////////////////////////////////////// 
  // Annotations
  // ///////////////////////////////////////////////////// 

  private PdfAnnotation createAnnotation(final BoxView box, final AffineTransform transform, final PdfCommentAnnotation comment) {
    final QuadShape shape = new QuadShape(getBoundsOf(box), transform);
    PdfAnnotation annotation = null;
    if (shape.isRotated() && !isVisibleAnnotation(comment)) {
      if (isReplacedElement(box)) {
        // For fragmented inline boxes, the quad points of all fragments are used.
        annotation = createMarkupAnnotation(shape.getRectangle(), toQuadPoints(box, transform), comment);
      } else {
        // Otherwise the rotated bounding rectangle of the box is used.
        annotation = createMarkupAnnotation(shape.getRectangle(), shape.getCoordinates(), comment);
      }
    } else {
      // Without rotation, or for invisible/non-markup comments, a text annotation is created
      annotation = createTextAnnotation(shape.getRectangle(), comment.applyHighlight());
    }
    if (comment.isInvisible()) {
      annotation = applyNormalAppearance(annotation);
    }
    return annotation;
  }

  private PdfAnnotation createMarkupAnnotation(final Rectangle shape, final float[] quadPoints, final PdfCommentAnnotation comment) {
    return configureAnnotation(PdfAnnotation.createMarkup(pdfContent.getPdfWriter(), shape, comment.getContent(), comment.getMarkupType(), quadPoints), comment,
        shape);
  }

  private PdfAnnotation createTextAnnotation(final Rectangle shape, final PdfCommentAnnotation comment) {
    return configureAnnotation(
        PdfAnnotation.createText(pdfContent.getPdfWriter(), computePopupRectangle(comment, shape), comment.getTitle(), comment.getContent(), comment.isOpen(),
            DEFAULT_TITLE), comment, shape);
  }

  private PdfAnnotation flushPendingComment(CommentKey key, AffineTransform transform, boolean expunge) {
    CommentLayer commentLayer = pendingComments.get(key);
    List<Rectangle2D> rectangles = commentLayer.getRectangles();
    if (rectangles.size() == 0) {
      return null;
    }
    PdfAnnotation annotation = createMarkupAnnotation(new QuadShape(rectangles.get(0), transform).getRectangle(),
        QuadShape.flattenQuads(rectangles, transform), commentLayer);
    if (expunge) {
      pendingComments.remove(key);
    } else {
      pendingComments.get(key).getRectangles().clear();
    }
    return annotation;
  }

  private Rectangle computePopupRectangle(final PdfCommentAnnotation comment, final Rectangle shape) {
    final String position = comment.getPosition();
    final BoxView cssComment = comment.getBox();
    if (position != null && position.equalsIgnoreCase("page-left")) {
      // move popup text annotation to left edge of page
      return new Rectangle(5, shape.getTop(), 5, shape.getTop());
    } else if (position != null && position.equalsIgnoreCase("page-right")) {
      // move popup text annotation to right edge of page
      float pageWidth = cssComment.getPageBox().getMarginRectangle().width * scale;
      return new Rectangle(pageWidth - 25, shape.getTop(), pageWidth - 25, shape.getTop());
    } else {
      // move popup text annotation to right edge of content area
      float offset = cssComment.getMarginBoxWidth() * scale;
      return new Rectangle(shape.getLeft() + offset, shape.getTop(), shape.getLeft() + offset, shape.getTop());
    }
  }

  private boolean attachToSiblingComment(CommentLayer comment) {
    if (comment.getEndElement() != null) {
      return true;
    } else if (comment.getStartElement() != null) {
      // The Comment has not been closed yet; search the following boxes for a matching close element.
      final String commentStart = comment.getStartMarker();
      final String commentEnd = comment.getEndMarker();
      BoxView node = comment.getStartElement().getPageBox();
      for (BoxView next = (BoxView) node.getNextSibling(); next != null; next = (BoxView) next.iterateNextBoxViewNode()) {
        String start = CommentLayer.getCommentStart(next);
        String end  = CommentLayer.getCommentType(next);
        if (next.getElementNode() != null && start != null && commentStart.equals(start) && end != null && commentEnd.equals(end) && CommentLayer.hasEndComment(next)) {
          pendingComments.get(new CommentKey(commentStart, commentEnd)).setEndElement(next);
          return true;
        }
      } 
    }
    return false;
  }
  
  private void addAnnotation(PdfAnnotation annotation) {
    pdfContent.getPdfWriter().addAnnotation(annotation);
  }

  // ///////////////////////////////////////////////////// 
  // Helpers
  // ///////////////////////////////////////////////////// 

  private boolean shouldAnnotate(final BoxView box) {
    return PdfCommentAnnotation.isCommentable(box) && (!CommentLayer.hasEndComment(box) && !CommentLayer.hasStartComment(box) || CommentLayer.hasEndComment(box)
        && CommentLayer.hasStartComment(box));
  }

  private PdfAnnotation applyNormalAppearance(PdfAnnotation annotation) {
    annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, pdfContent.getPdfWriter().getDirectContent().createAppearance(0, 0));
    return annotation;
  }

  private float[] toQuadPoints(BoxView box, AffineTransform transform) {
    return QuadShape.flattenQuads(CommentStyle.getRectangles((InlineBoxView) box), transform);
  }

  private java.awt.Rectangle getBoundsOf(BoxView box) {
    if (isReplacedElement(box)) {
      return CommentStyle.getBoxRectangle(((InlineBoxView) box).findLastFragment());
    } else {
      return CommentStyle.getBoxRectangle(box);
    }
  }

  private boolean isReplacedElement(BoxView box) {
    return box instanceof InlineBoxView && ((InlineBoxView) box).isFragmented();
  }

  private boolean isVisibleAnnotation(final PdfCommentAnnotation comment) {
    return comment.isInvisible() || !comment.isMarkup();
  }

  private PdfAnnotation configureAnnotation(final PdfAnnotation star, final PdfCommentAnnotation comment, final Rectangle shape) {
    // common annotation configuration settings, for all annotation types
    if (comment.getOpacity() > 0) {
      star.put(PdfName.C, new PdfArray(comment.getRgbComponents()));
      star.put(PdfName.CA, new PdfNumber(comment.getOpacity()));
      star.put(PdfName.ca, new PdfNumber(comment.getOpacity()));
    } else {
      // no opacity: empty color array
      star.put(PdfName.C, new PdfArray(new float[0]));
    }
    star.put(PdfName.M, new PdfDate(comment.getDate()));
    if (comment.getTitle() != null) {
      star.put(PdfName.T, new PdfString(comment.getTitle(), "UnicodeBig"));
    }
    if (comment.getContent() != null) {
      // Generate a popup annotation with that bounds geometry
      final BoxView cssComment = comment.getBox();
      final float offset = cssComment.getPageBox().getMarginBoxWidth() * scale;
      final Rectangle bounds = new Rectangle(offset + POPUP_OFFSET_X, shape.getTop() - POPUP_OFFSET_Y, offset, shape.getTop());
      final PdfAnnotation popupAnnot = PdfAnnotation.createPopup(pdfContent.getPdfWriter(), bounds, comment.getTitle(), comment.isOpen());
      popupAnnot.setFlags(PRINT_FLAG);
      star.setPopup(popupAnnot);
      addAnnotation(popupAnnot);
    }
    star.setFlags(PRINT_FLAG);
    addAnnotation(star);
    return star;
  }
  
  private LinkedHashMap<CommentKey, CommentLayer> getPendingComments() {
    if(pendingComments == null) {
      pendingComments = new LinkedHashMap<CommentKey, CommentLayer>();
    }
    return pendingComments;
  }
}
