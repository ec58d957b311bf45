/*
 * Turns comment markup found while painting laid-out boxes into PDF annotations on the current
 * page. The painting pass calls paintForeground for each box. paintComments then writes a
 * self-contained markup box at once, or keeps an inline start marker in a pending map keyed by
 * icon name and style until its end marker is painted. When a page box is painted, pending
 * comments that continue past it have the rectangles gathered so far written out and cleared, so
 * one comment can yield a markup annotation on each page it spans. Every annotation, and any
 * popup, passes through decorate, which sets color, opacity, date and title and adds them to the
 * writer.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.PdfAnnotation;
import com.dallator.lowagie.text.pdf.PdfArray;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfDate;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfNumber;
import com.dallator.lowagie.text.pdf.PdfString;
import com.dallator.pdfreactor.annotation.AnnotationGeometry;
import com.dallator.pdfreactor.annotation.CommentAnnotation;
import com.dallator.pdfreactor.annotation.MarkupAnnotation;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.util.Log;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.CommentStyle;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.PaintGroupPainter;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * {@link CommentWriter} is an object that writes comments for a PDF page.
 * 
 * 
 */
public class CommentWriter implements PaintGroupPainter {

    // static

    private static final int ANNOTATION_FLAGS = 4;
    /**
     * Size of each popup: in decorate its rectangle spans POPUP_OFFSET_X horizontally and
     * POPUP_OFFSET_Y vertically from the anchor point (x, y).
     */
    private static final int POPUP_OFFSET_X = 180;
    private static final int POPUP_OFFSET_Y = 120;

    /**
     * Used only as the final argument of PdfAnnotation.createText; the annotation's title is taken
     * from the markup itself.
     */
    private static final String DEFAULT_TITLE = "Comment";
    
    // instance

    private final Log log = new Log();

    /**
     * Its writer receives every annotation and popup, and its writer's direct content supplies the
     * empty appearance for invisible comments.
     */
    private final PdfContentByte content;
    /**
     * Multiplies layout widths (page margin box width, page dimension, box margin width) to get
     * PDF coordinates for popup and icon positions.
     */
    private final float scaleFactor;
    /**
     * Handed to MarkupAnnotation and CommentAnnotation whenever they read colors; fixed once in
     * the constructor.
     */
    private final CssColorConverter colorConverter;

    /**
     * Comments whose start marker has been seen but whose end has not; created lazily by
     * getPendingMap. Insertion order is kept, so page-box flushing visits comments in the order
     * they started. An entry leaves when its end marker completes it, or when an end marker with
     * the same key finds nothing to complete.
     */
    private LinkedHashMap<CommentKey,CommentAnnotation> pendingComments = null;

    /**
     * Instantiate a new {@link CommentWriter} for the specified {@link ViewRoot} using the given {@link Logger} and write
     * to the given {@link PdfContentByte}, scaling with the given scaleFactor.
     * 
     * @param root
     *            an {@link ViewRoot} to write comments for.
     * @param logger
     *            a {@link Logger} to output log messages to.
     * @param content
     *            a {@link PdfContentByte} to write the comments to.
     * @param scaleFactor
     *            a factor to scale output with.
     */
    public CommentWriter(ViewRoot root, Logger logger, PdfContentByte content, float scaleFactor) {
        this.log.setLogger(logger);
        this.content = content;
        this.scaleFactor = scaleFactor;
        CssColorConverter converter = root.getColorConverter();
        if (converter.getAlphaEnabled() || converter.getColorMode() == 0) {
            this.colorConverter = converter;
        } else {
            // without alpha and with a non-zero color mode, comments use a converter of their own
            this.colorConverter = new PdfColorConverter();
        }
        this.log.finer("Generating comments.");
    }

    /**
     * Backgrounds carry no comments, so nothing is painted here.
     */
    @Override
    public void paintBackground(BlockBox box, Graphics2D g) {

    }

    /**
     * Only PDF output gets comments: the page transform can only be read from a PdfGraphics2D, so
     * any other Graphics2D target is skipped.
     */
    @Override
    public void paintForeground(BlockBox box, Graphics2D g) {
        if (g instanceof PdfGraphics2D) {
            paintComments(box, PdfUtil.getPageTransform((PdfGraphics2D)g));
        }
    }

    @Override
    public BookmarkMode getBookmarkMode() {
        return BookmarkMode.ALL;
    }

    /**
     * Handles one box by its markers. A floating markup box is written at once. A start marker is
     * remembered (inline only) and ends the call. An end marker completes the matching pending
     * comment. A page box flushes pending comments that continue. An end marker can only match a
     * start painted earlier, so boxes must arrive in document order.
     */
    public void paintComments(final BlockBox box, final AffineTransform transform) {

        // markup without markers, or with both start and end marker, becomes an annotation right away
        if (isFloatingComment(box)) {
            MarkupAnnotation annotation = MarkupAnnotation.create(box, colorConverter);
            createAnnotation(box, transform, annotation);
        }

        else {

            if (CommentAnnotation.hasStartComment(box)) {
                String name = CommentAnnotation.readIconName(box);

                // A start without an icon name is dropped, and so is a non-inline start that has
                // one; either way the return below keeps the box from also being treated as an end
                // marker or a page box.
                if (name != null) {
                    // start annotation
                    CommentAnnotation commentAnnotiation = CommentAnnotation.create(name, box, null, colorConverter);

                    // inline starts are kept until their end marker is reached
                    if (box.isInline()) {
                        getPendingMap().put(new CommentKey(name, commentAnnotiation.getIconStyle()), commentAnnotiation);
                    }
                }

                return;
            }

            if (CommentAnnotation.hasEndMarker(box)) {
                String iconName = CommentAnnotation.readIconName(box);

                if (iconName != null) {
                    String iconStyle = CommentAnnotation.readIconStyle(box);
                    if (iconStyle != null) {
                        CommentKey key = new CommentKey(iconName, iconStyle);
                        // The key pairs icon name with icon style, so an end must repeat both
                        // values of its start; a different style leaves the start pending.
                        final CommentAnnotation anno = getPendingMap().get(key);

                        if (anno != null && box instanceof InlineBox) {
                            
                            // add a new comment entry
                            ((CommentAnnotation)anno).attachNode(box);

                            // collectLineRects fills the annotation's entries with line rectangles
                            // from the inline formatting context and reports whether they are
                            // complete. While they are not, the comment stays pending and can
                            // still be flushed at the next page box.
                            boolean isValidComment = CommentStyle.collectLineRects(anno.getEntries(), box
                                .getInlineFormattingContext(), anno.getOwnerView(), ((CommentAnnotation)anno)
                                .getCommentNode());

                            // once the collected rectangles are complete, the PDF annotation is created
                            if (isValidComment) {
                                emitPending(key, transform, true);
                                getPendingMap().remove(key);
                            }
                        } else {
                            // For an initial comment end this clears the map entry
                            getPendingMap().remove(key);
                        }
                    }
                }
            }

            // on a page box, emit the parts of pending comments that continue after it
            else if (box.isPageBox()) {

                // Stays null until the first start or end marker, and then there is nothing to
                // flush.
                if (pendingComments != null) {
                    for (Iterator<Map.Entry<CommentKey,CommentAnnotation>> it = pendingComments.entrySet().iterator(); it.hasNext();) {
                        Map.Entry<CommentKey,CommentAnnotation> entry = it.next();
                        // create=false only clears each comment's entries and does not remove its
                        // key, so the map is not changed structurally while this iterator walks
                        // it. The comment then keeps collecting rectangles for the following page.
                        if (hasContinuation(entry.getValue())) {
                            emitPending(entry.getKey(), transform, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bounds come from the box, or from the first fragment of a fragmented inline box, under the
     * page transform. Quad-based geometry for a visible markup becomes a markup annotation: its
     * quad points cover every fragment for a fragmented inline box, and otherwise are the
     * geometry's own quads. Anything else becomes a text (icon) annotation. decorate has already
     * added the annotation to the writer by the time it is returned.
     */
    private PdfAnnotation createAnnotation(final BlockBox box, final AffineTransform transform,
                                           final MarkupAnnotation annotation) {
        AnnotationGeometry geometry = new AnnotationGeometry(getBounds(box), transform);
        PdfAnnotation pdfAnnotation = null;
        if (geometry.isQuadBased() && !shouldAnnotate(annotation)) {
            if (isInlineComment(box)) {
                pdfAnnotation = createMarkup(geometry.getRectangle(), toQuadPoints(box, transform), annotation);
            } else {
                pdfAnnotation = createMarkup(geometry.getRectangle(), geometry.getQuadPoints(), annotation);
            }
        } else {
            pdfAnnotation = createTextAnnotation(geometry.getRectangle(), annotation.getTextAnnotation());
        }
        // A 0×0 normal appearance means nothing is drawn for an invisible comment while the
        // annotation itself is still written.
        if (annotation.isInvisible()) {
            pdfAnnotation = withAppearance(pdfAnnotation);
        }
        return pdfAnnotation;
    }

    private PdfAnnotation createMarkup(final Rectangle rectangle, final float[] quadPoints,
                                       final MarkupAnnotation annotation) {
        PdfAnnotation pdfAnnotation = PdfAnnotation.createMarkup(content.getPdfWriter(), rectangle, annotation.getContent(), annotation.getSubject(), quadPoints);
        return decorate(pdfAnnotation, annotation, rectangle);
    }

    /**
     * The icon sits at the point from computeBounds, not on the box; the box rectangle still goes
     * to decorate so the popup aligns with the box's top.
     */
    private PdfAnnotation createTextAnnotation(final Rectangle rectangle, final MarkupAnnotation annotation) {
        Rectangle bounds = computeBounds(annotation, rectangle);
        PdfAnnotation pdfAnnotation =
            PdfAnnotation.createText(content.getPdfWriter(), bounds, annotation.getTitle(), annotation.getContent(), annotation.isOpen(),
                          DEFAULT_TITLE);
        return decorate(pdfAnnotation, annotation, rectangle);
    }

    /**
     * Writes one markup annotation for a pending comment: the first collected rectangle gives the
     * annotation rectangle, and all of them give the quad points. With create true the comment is
     * finished and removed; with false only its entries are cleared, so it goes on into the next
     * page. Empty entries write nothing, return null and leave the map as it is. The key must be
     * present in pendingComments.
     */
    private PdfAnnotation emitPending(CommentKey key, AffineTransform transform, boolean create) {

        CommentAnnotation annotation = (pendingComments.get(key));
        List entries = annotation.getEntries();
        if (entries.size() == 0) {
            return null;
        }

        AnnotationGeometry geometry = new AnnotationGeometry((Rectangle2D)entries.get(0), transform);
        PdfAnnotation pdfAnnotation =
            createMarkup(geometry.getRectangle(), AnnotationGeometry.toQuadPoints(entries, transform),
                         annotation);
        if(create) {
            pendingComments.remove(key);
        } else {
            pendingComments.get(key).getEntries().clear();
        }
        return pdfAnnotation;
    }

    private PdfAnnotation decorate(final PdfAnnotation pdfAnnotation, final MarkupAnnotation annoation,
                                   final Rectangle bounds) {
        // C, CA and ca set the color and both opacities only for a positive opacity; otherwise an
        // empty C array, which PDF reads as no color.
        if (annoation.getOpacity() > 0) {
            pdfAnnotation.put(PdfName.C, new PdfArray(annoation.getColorComponents()));
            pdfAnnotation.put(PdfName.CA, new PdfNumber(annoation.getOpacity()));
            pdfAnnotation.put(PdfName.ca, new PdfNumber(annoation.getOpacity()));
        } else {
            pdfAnnotation.put(PdfName.C, new PdfArray(new float[] {}));
        }
        pdfAnnotation.put(PdfName.M, new PdfDate(annoation.getModificationDate()));
        if (annoation.getTitle() != null) {
            // "UnicodeBig" encodes the title as UTF-16 so any characters survive.
            pdfAnnotation.put(PdfName.T, new PdfString(annoation.getTitle(), "UnicodeBig"));
        }
        if (annoation.getContent() != null) {
            // the popup is placed at the margin box width of the page
            float x = annoation.getLayoutBox().getPageBox().getMarginBoxWidth() * scaleFactor;
            // Example: margin box width 500 at scale 0.75 gives x = 375; with a top of 700 the
            // popup corners are (555, 580) and (375, 700).
            float y = bounds.getTop();
            Rectangle popupRectangle = new Rectangle(x + POPUP_OFFSET_X, y - POPUP_OFFSET_Y, x, y);
            PdfAnnotation popupAnnotation = PdfAnnotation.createPopup(content.getPdfWriter(), popupRectangle, annoation.getTitle(), annoation.isOpen());
            popupAnnotation.setFlags(ANNOTATION_FLAGS);
            pdfAnnotation.setPopup(popupAnnotation);
            // The popup is added to the writer separately from, and before, the annotation that
            // owns it.
            addAnnotation2(popupAnnotation);
        }

        // 4 is the PDF Print annotation flag, so both annotation and popup appear when the page is
        // printed.
        pdfAnnotation.setFlags(ANNOTATION_FLAGS);

        addAnnotation2(pdfAnnotation);
        return pdfAnnotation;
    }

    /**
     * Returns a zero-size rectangle at the icon point, level with the top of rectangle.
     * "page-left" (any case) puts it 5 units from the left edge. "page-right" puts it 25 units in
     * from the scaled page width; a width of 600 at scale 1 gives x = 575. A missing or other
     * position shifts the rectangle's left by the scaled margin box width of the annotation's own
     * box.
     */
    private Rectangle computeBounds(MarkupAnnotation annotation, Rectangle rectangle) {
        Rectangle bounds;
        String iconPosition = annotation.getPosition();
        final BlockBox box = annotation.getLayoutBox();
        if (iconPosition != null && iconPosition.equalsIgnoreCase("page-left")) {
            float x = 5.0f;
            float y = rectangle.getTop();
            bounds = new Rectangle(x, y, x, y);
        } else if (iconPosition != null && iconPosition.equalsIgnoreCase("page-right")) {
            float x = box.getPageBox().getPageDimension().width * scaleFactor;
            bounds =
                new Rectangle(x - 25.0f, rectangle.getTop(),
                                       x - 25.0f, 
                                       rectangle.getTop());
        } 
        else {
            float x = box.getMarginBoxWidth() * scaleFactor;
            bounds = new Rectangle(rectangle.getLeft() + x, rectangle.getTop(), 
                                          rectangle.getLeft() + x,
                                          rectangle.getTop());
        }
        return bounds;
    }

    /**
     * Decides whether a pending comment is still open past the current page. An attached comment
     * node means yes. Otherwise boxes are walked, from the one after the owner's page box, for an
     * element with the same icon name and style that carries an end marker; the first match is
     * attached to the pending comment and counts as a continuation. With no owner view, or no
     * match, the result is false and the comment is not flushed.
     */
    private boolean hasContinuation(CommentAnnotation annotation) {
        if (annotation.getCommentNode() != null) {
            return true;
        }

        if (annotation.getOwnerView() != null) {
            String name = annotation.getIconName();
            String style = annotation.getIconStyle();

            // only search behind the owning box
            BlockBox current = annotation.getOwnerView().getPageBox().getNextSibling();
            while (current != null) {
                String curName = CommentAnnotation.readIconName(current);
                String curStyle = CommentAnnotation.readIconStyle(current);
                if (current.getElementNode() != null && curName != null && name.equals(curName)
                    && curStyle != null && style.equals(curStyle)
                    && CommentAnnotation.hasEndMarker(current)) {
                    ((CommentAnnotation)pendingComments.get(new CommentKey(name, style))).attachNode(current);
                    return true;
                }
                current = current.iterateNextBoxView();
            }
        }
        return false;
    }

    private void addAnnotation2(PdfAnnotation annotation) {
        content.getPdfWriter().addAnnotation(annotation);
    }

    /**
     * True for a markup box with neither marker or with both; a single marker means the comment
     * spans several boxes and goes through the pending map.
     */
    private boolean isFloatingComment(final BlockBox box) {
        return MarkupAnnotation.isMarkupBox(box) && (!CommentAnnotation.hasEndMarker(box) && !CommentAnnotation.hasStartComment(box)
                            || CommentAnnotation.hasEndMarker(box) && CommentAnnotation.hasStartComment(box));
    }

    private PdfAnnotation withAppearance(final PdfAnnotation annotation) {
        annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL,
                                 content.getPdfWriter().getDirectContent().createAppearance(0, 0));
        return annotation;
    }

    /**
     * One quad per rectangle of the fragmented inline box, so a comment wrapped over several lines
     * is marked line by line.
     */
    private float[] toQuadPoints(final BlockBox box, final AffineTransform transform) {
        return AnnotationGeometry.toQuadPoints(CommentStyle.getBoxRects((InlineBox)box), transform);
    }

    private BoxRect getBounds(BlockBox box) {
        if (isInlineComment(box)) {
            return CommentStyle.getBoundsRect(((InlineBox)box).getFirstFragment());
        }
        return CommentStyle.getBoundsRect(box);
    }

    private boolean isInlineComment(final BlockBox box) {
        // Only inline boxes split into fragments count; the cast assumes an inline box is an
        // InlineBox.
        return box != null && box.isInline() && ((InlineBox)box).isFragmented();
    }

    /**
     * Invisible or non-markup comments become text annotations instead of quad-based markup.
     */
    private boolean shouldAnnotate(final MarkupAnnotation annotation) {
        return annotation.isInvisible() || !annotation.isMarkup();
    }

    private LinkedHashMap<CommentKey,CommentAnnotation> getPendingMap() {
        if (pendingComments == null)
            pendingComments = new LinkedHashMap<CommentKey,CommentAnnotation>();
        return pendingComments;
    }

    // Key of a pending comment: icon name and icon style.

    private static final class CommentKey {
        /**
         * Both must be non-null, since equals and hashCode dereference them.
         */
        private String name;
        private String style;

        public CommentKey(String name, String style) {
            this.name = name;
            this.style = style;
        }

        public String getFirst() {
            return name;
        }

        public String getSecond() {
            return style;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof CommentKey) {
                CommentKey other = (CommentKey)obj;
                return other.getFirst().equals(getFirst()) && other.getSecond().equals(getSecond());
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Equal keys give equal hashes; the multiplication may overflow int, which only mixes
            // the bits and keeps the contract.
            return name.hashCode() * 1000000 + style.hashCode();
        }

        @Override
        public String toString() {
            return name + ", " + style;
        }
    }


}
