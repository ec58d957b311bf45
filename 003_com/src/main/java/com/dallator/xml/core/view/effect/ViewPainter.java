package com.dallator.xml.core.view.effect;

import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.util.CopyOnWriteList;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.PixelSnapper;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.PaintHandler;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.BoxFlags;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.background.BackgroundLayers;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderSide;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.CornerClipper;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.changebar.ChangeBarGeometry;
import com.dallator.xml.core.view.b.column.ColumnRulePainter;
import com.dallator.xml.core.view.b.column.ColumnStyle;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.decoration.DecorationLayout;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.table.FastTableRenderer;
import com.dallator.xml.core.view.font.VisibilityState;
import com.dallator.xml.core.view.layout.hover.ReplacedElementHover;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.AttributedTextBuilder;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.InlineTextFragment;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.marker.AnchorMarker;
import com.dallator.xml.core.view.page.ContinuousContainer;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementStyle;
import com.dallator.xml.core.view.table2.BorderPaintList;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A ViewPainter renders the boxes of a <code>ViewRoot</code> to an
 * application supplied graphics (Graphics2D instance).
 * <p/>
 * <p>{@link #paintRoot(Graphics2D)} paints the continuous container,
 * {@link #paintPageAt(int, Graphics2D)} paints a single page.
 */
public final class ViewPainter extends BoxContextHolder {
  private static final String INTERPOLATION_WARNING = "Rendering hint 'INTERPOLATION' was null when painting a bubble line. Reset to default.";
  // fully transparent
  private static final Color TRANSPARENT = new Color(0, 0, 0, 0);
  private final PixelSnapper unitConverter;
  private final ColumnRulePainter listPainter = new ColumnRulePainter();
  private CopyOnWriteList<Painter> bubbles;
  private CopyOnWriteList<LinePainter> lines;
  private ErrorReporter errorReporter;
  private FragmentPainter drawer;
  private FastTableRenderer replacedPainter;
  private boolean highlightEnabled;
  private EffectRenderer clipCache;
  private boolean ignoreClip;

  public ViewPainter(final ViewRoot context) {
    super(context);
    unitConverter = context.getPixelSnapper();
  }

  /**
   * If set to 'true', text is additionally clipped to its own bounds when
   * the current clip is not rectilinear.
   */
  public void setHighlightEnabled(final boolean highlightEnabled) {
    this.highlightEnabled = highlightEnabled;
  }

  /**
   * Returns whether the additional text clipping is enabled.
   */
  public boolean getHighlightEnabled() {
    return highlightEnabled;
  }

  /**
   * Returns 'true' if boxes are painted without testing them against the clip.
   */
  public boolean getIgnoreClip() {
    return ignoreClip;
  }

  /**
   * Set 'true' to paint boxes without testing them against the clip.
   */
  public void setIgnoreClip(final boolean ignoreClip) {
    this.ignoreClip = ignoreClip;
  }

	/**
	 * Provides access to the clip cache that is used to paint effect layers
	 * like box shadows. It is created lazily.
	 *
	 * @return the clip cache for this ViewPainter
	 */
  public EffectRenderer getClipCache() {
    if (clipCache == null)
      clipCache = new EffectRenderer(this, false);
    return clipCache;
  }

  public void setClipCache(EffectRenderer clipCache) {
    this.clipCache = clipCache;
  }

  /**
   * Adds the <code>bubble</code> to this painter.  If the <code>bubble</code>
   * is an instance of <code>LinePainter</code>, then it is
   * also added as a line.
   *
   * @param bubble the <code>Painter</code> instance to add to this painter
   */
  public void addBubble(Painter bubble) {
    if (bubble != null) {
      // A LinePainter goes into both lists. Both lists are created lazily, so either may still be
      // null.
      if (bubble instanceof LinePainter) {
        if (lines == null)
          lines = new CopyOnWriteList<>();
        lines.add((LinePainter) bubble);
      }
      if (bubbles == null)
        bubbles = new CopyOnWriteList<>();
      bubbles.add(bubble);
      switch (bubble.getScope()) {
        case ALL:
          getContext().getReplacedHover().attach(bubble);
          break;
        // This scope switches the hover support to visible-only before attaching. Other scopes are
        // not attached at all.
        case BOOKMARKS_ENABLED:
          ReplacedElementHover hover2 = getContext().getReplacedHover();
          hover2.setVisibleOnly(true);
          hover2.attach(bubble);
          break;
      }
    }
  }

  /**
   * Removes the <code>bubble</code> from this painter.  If the
   * <code>bubble</code> is also an instance of <code>LinePainter</code>,
   * then it is also removed (if present) from the list of lines.
   *
   * @param bubble the <code>Painter</code> instance to remove from this
   *               painter
   */
  public void removeBubble(Painter bubble) {
    if (bubble != null) {
      if (bubble instanceof LinePainter) {
        if (lines != null)
          lines.remove((LinePainter) bubble);
      }
      if (bubbles != null)
        bubbles.remove(bubble);

      switch (bubble.getScope()) {
        case ALL:
          getContext().getReplacedHover().detach(bubble);
          break;
        // Removal mirrors addBubble, including setting visible-only again.
        case BOOKMARKS_ENABLED:
          ReplacedElementHover hover2 = getContext().getReplacedHover();
          hover2.setVisibleOnly(true);
          hover2.detach(bubble);
          break;
      }
    }
  }

  /**
   * Returns the collection of bubbles this painter has for rendering.  The
   * return value can be <code>null</code>.
   *
   * @return the collection of bubbles this painter has for rendering
   */
  public final CopyOnWriteList<Painter> getBubbles() {
    return bubbles;
  }

  private void paintBubbles(LayoutBox box, Graphics2D g2d) {
    if (bubbles != null)
      bubbles.forEach(box, g2d, (painter, element, g) -> painter.paintContent(element, g));
  }

  private void paintBubblesOverlay(LayoutBox box, Graphics2D g2d) {
    if (bubbles != null)
      bubbles.forEach(box, g2d, (painter, element, g) -> painter.paintOverlay(element, g));
  }

  void paintLines(LayoutBox box, Graphics2D g2d) {
    if (lines != null)
      lines.forEach(box, g2d, (line, element, g) -> line.paintLine(element, g));
  }

  void paintLinesOverlay(LayoutBox box, Graphics2D g2d) {
    if (lines != null)
      lines.forEach(box, g2d, (line, element, g) -> line.paintLineOverlay(element, g));
  }


  /**
   * Returns the error reporter for this view painter.  It will be lazily
   * created.
   *
   * @return the error reporter that errors during painting are reported to
   */
  public ErrorReporter getErrorReporter() {
    if (errorReporter == null)
      errorReporter = new ErrorReporter();
    return errorReporter;
  }

  /**
   * Sets the new error reporter that errors during painting are reported to.
   *
   * @param reporter the new error reporter
   */
  public void setErrorReporter(ErrorReporter reporter) {
    errorReporter = reporter;
  }

  /**
   * Returns the drawer for this view painter.  It will be lazily created.
   *
   * @return the drawer for this view painter
   */
  public FragmentPainter getDrawer() {
    if (drawer == null)
      drawer = new FragmentPainter();
    return drawer;
  }

  /**
   * Sets the new drawer for this view painter.
   *
   * @param drawer the new drawer
   */
  public void setDrawer(FragmentPainter drawer) {
    this.drawer = drawer;
  }

  /**
   * Returns the replaced painter for this view painter.  The replaced painter
   * is instanceof <code>FastTableRenderer</code> and will be lazily created.
   *
   * @return the replaced painter that is used to paint fast table boxes
   */
  public FastTableRenderer getReplacedPainter() {
    if (replacedPainter == null)
      replacedPainter = new FastTableRenderer();
    return replacedPainter;
  }

  /**
   * Sets the new replaced painter used to paint
   * {@link FastTableBox}es.
   *
   * @param painter the new painter for fast table boxes
   */
  public void setReplacedPainter(FastTableRenderer painter) {
    replacedPainter = painter;
  }

  /**
   * Renders the continuous container of the context, if there is one, to
   * the <code>graphics2d</code> device.
   *
   * @param graphics2d the graphics to use for rendering
   */
  public void paintRoot(Graphics2D graphics2d) {
    final ContinuousContainer container = getContext().getContinuousContainer();
    if (container != null) {
      // A copy is painted on and then disposed, so the caller's clip and transform stay unchanged.
      Graphics2D g = (Graphics2D) graphics2d.create();
      paintSubtree(container, container, g);
      g.dispose();
    }
  }

  /**
   * Renders the page for the <code>pageIndex</code> as stored in the layout
   * context.  If there is no page for the <code>pageIndex</code>, then
   * nothing is painted.
   *
   * @param pageIndex  the index number for the page to render as stored in the
   *                   layout context
   * @param graphics2d the graphics to use for rendering
   */
  public void paintPageAt(int pageIndex, Graphics2D graphics2d) {
    PageBox page = getContext().getPageAt(pageIndex);
    if (page != null)
      paintPage(page, graphics2d);
  }

  /**
   * Renders the <code>page</code> to the <code>graphics2d</code> device.
   *
   * @param page       the page to render
   * @param graphics2d the graphics to use for rendering
   */
  public void paintPage(PageBox page, Graphics2D graphics2d) {
    Graphics2D g = (Graphics2D) graphics2d.create();
    // an unclipped page is clipped to its bleed area, otherwise to its page area
    if( !page.isClipped() ) {
      g.clip(page.getBleedArea());
    } else {
      g.clip(page.getPageArea2());
    }
    if (needsPainting(page, graphics2d))
      paintSubtree(page, page, g);
    g.dispose();

    // The page marks and the debug areas are painted on a separate copy clipped to the page area,
    // whether or not the page itself needed painting.
    if (page.hasFloats() || getContext().isShowFloatAreas()) {
      Graphics2D g2 = (Graphics2D) graphics2d.create();
      g2.clip(page.getPageArea2());
      page.paintMarks(g2);
      page.paintPageBreaks(g2);
      g2.dispose();
    }
  }

  private LayerCollection collectLayers(LayoutBox root) {
    LayerCollection c = new LayerCollection();

    final VisitMode mode;
    // inline roots without own stacking context and out-of-flow roots skip
    // positioned and stacking-context descendants
    if ((root.isInline() && !root.createsStackingContext()) || isOutOfFlow(root))
      mode = VisitMode.NO_ABS_AND_CREATE;
    else
      mode = VisitMode.ALL;
    collectLayersInto(c, root, mode);

    // Floats and both z-index lists are sorted with LayerOrder. Inline content and zero z-index
    // boxes keep tree order.
    if (c.floats != null)
      c.floats.sort(LayerOrder.INSTANCE);
    if (c.negativeZ != null)
      c.negativeZ.sort(LayerOrder.INSTANCE);
    if (c.positiveZ != null)
      c.positiveZ.sort(LayerOrder.INSTANCE);

    return c;
  }

  private void collectLayersInto(LayerCollection c, LayoutBox root, VisitMode mode) {
    for (LayoutBox n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
      final VisitAction action = mode.actionFor(n);
      if (action == VisitAction.ITERATE) {
        collectLayersInto(c, n, mode);
      } else if (action == VisitAction.PROCESS) {
        if (n.createsStackingContext()) {
          int zIndex = n.getZIndex();
          if (zIndex < 0)
            c.negativeZ(n);
          else if (zIndex > 0)
            c.positiveZ(n);
          else
            c.zeroZ(n);
        } else if (isOutOfFlow(n)) {
          // non-positioned inline-flow blocks and textual boxes are painted with the inline content
          if (!n.isPositioned() && (n.isInlineFlowBlock() || n.isTextual()))
            c.inlineContent(n);
          else if (!n.isPositioned() && n.isFloated())
            c.floats(n);
          else
            c.zeroZ(n);
          // The positioned and stacking-context descendants of an out-of-flow box are gathered
          // here for the enclosing root. When that box is later painted as its own root,
          // collectLayers uses NO_ABS_AND_CREATE, so they are not painted twice.
          if (mode != VisitMode.NO_ABS_AND_CREATE)
            collectLayersInto(c, n, VisitMode.ONLY_ABS_AND_CREATE);

        } else if (n.isInline()) {
          c.inlineContent(n);
          if (mode != VisitMode.NO_ABS_AND_CREATE)
            collectLayersInto(c, n, VisitMode.ONLY_ABS_AND_CREATE);

        } else {
          // In-flow block descendants contribute their layers to the current root, in tree order,
          // with the same mode.
          collectLayersInto(c, n, mode);
        }
      }
    }

  }

  /**
   * A box that creates a stacking context never counts as out-of-flow. Positioned and floated
   * boxes that avoid paint reordering stay in normal child order.
   */
  private boolean isOutOfFlow(LayoutBox layoutBox) {
    return (
        ((layoutBox.isPositioned() && !layoutBox.avoidsPaintReordering())
            || (layoutBox.isFloated() && !layoutBox.avoidsPaintReordering())
            || layoutBox.isPageFloat()
            || layoutBox.isInlineFlowBlock()
            || layoutBox.isTextual())
        && !layoutBox.createsStackingContext());
  }

  /**
   * The descendants of a painting root, sorted into the layers they are painted in. A list is
   * created when its first box comes.
   */
  private static final class LayerCollection {
    ArrayList<LayoutBox> negativeZ;
    ArrayList<LayoutBox> floats;
    ArrayList<LayoutBox> inlineContent;
    ArrayList<LayoutBox> zeroZ;
    ArrayList<LayoutBox> positiveZ;

    void negativeZ(LayoutBox box) {
      negativeZ = add(negativeZ, box);
    }

    void floats(LayoutBox box) {
      floats = add(floats, box);
    }

    void inlineContent(LayoutBox box) {
      inlineContent = add(inlineContent, box);
    }

    void zeroZ(LayoutBox box) {
      zeroZ = add(zeroZ, box);
    }

    void positiveZ(LayoutBox box) {
      positiveZ = add(positiveZ, box);
    }

    private static ArrayList<LayoutBox> add(ArrayList<LayoutBox> list, LayoutBox box) {
      if (list == null)
        list = new ArrayList<>();
      list.add(box);
      return list;
    }
  }

  private enum VisitAction {
    PROCESS, ITERATE, SKIP
  }

  /**
   * ALL processes every child. NO_ABS_AND_CREATE leaves out positioned and stacking-context boxes
   * and their subtrees. ONLY_ABS_AND_CREATE descends through all other boxes and processes only
   * positioned and stacking-context boxes.
   */
  private enum VisitMode {
    ALL {
      @Override
      public VisitAction actionFor(LayoutBox n) {
        return VisitAction.PROCESS;
      }
    },

    NO_ABS_AND_CREATE {
      @Override
      public VisitAction actionFor(LayoutBox n) {
        return isAbsOrCreate(n) ? VisitAction.SKIP : VisitAction.PROCESS;
      }
    },

    ONLY_ABS_AND_CREATE {
      @Override
      public VisitAction actionFor(LayoutBox n) {
        return isAbsOrCreate(n) ? VisitAction.PROCESS : VisitAction.ITERATE;
      }
    };

    public abstract VisitAction actionFor(LayoutBox n);

    protected final boolean isAbsOrCreate(LayoutBox n) {
      return (n.isPositioned() && !n.avoidsPaintReordering())
          || n.createsStackingContext();
    }

  }

  /**
   * Collects, from the source's parent up to but excluding the terminator, every ancestor that has
   * a transform, a clip, a clip path or an alignment scale. Returns null when none applies, which
   * lets the caller skip saving and restoring graphics state. If the terminator is not an
   * ancestor, the walk ends at the root and no terminator entry is added.
   */
  private ArrayList<ShadowGeometry> collectClipChain(LayoutBox source, LayoutBox terminator) {
    ArrayList<ShadowGeometry> chain = null;
    LayoutBox b = source.getParent();
    LayoutBox src = null;
    while ((b != null) && (b != terminator)) {
      final AffineTransform transform = b.getTransform();
      final FloatRect clipBounds = b.getClipBounds();
      final Shape clipShape = b.getClipShape();
      final Shape clipPath = b.getClipPathShape();
      final AffineTransform align = createAlignTransform(b);
      Shape explicitClip = null;
      if (clipShape != null) {
        // The source's parent box is looked up once, on the first ancestor that has a clip shape.
        if (src == null)
          src = source.getParentBox();
        // the clip shape is skipped for boxes inside the source's parent box (its containing block)
        if (!(src.isAncestorOf(b)))
          explicitClip = clipShape;
      }
      if ((transform != null) || (clipBounds != null)
          || (explicitClip != null) || (clipPath != null)
          || (align != null)) {
        if (chain == null)
          chain = new ArrayList<>();
        chain.add(new ShadowGeometry(transform, clipBounds, explicitClip,
            clipPath, align));
      }
      b = b.getParent();
    }
    if (b != null) {
      // the alignment transform of the terminator still applies
      final AffineTransform align = createAlignTransform(b);
      if (align != null) {
        if (chain == null)
          chain = new ArrayList<>();
        chain.add(new ShadowGeometry(null, null, null, null, align));
      }
    }
    return chain;
  }

  /**
   * Only a scaled inline formatting context with a visible first line gets a transform; everything
   * else returns null. The origin is the content start edge, which is the left edge for ltr and
   * the right edge otherwise. With scale 0.5 around (100, 50), the point (200, 50) maps to (150,
   * 50). STRETCH keeps the vertical scale at 1.
   */
  private AffineTransform createAlignTransform(LayoutBox b) {
    if (b.hasInlineFormatting()) {
      final LineContext ictx = b.getInlineFormattingData();
      final LineBox firstLine = ictx.findVisibleEdge(true);
      if (ictx.isScaled() && (firstLine != null)) {
        double x0 = b.getContentX();
        if (!b.isDirectionLtr())
          x0 += b.getContentWidth();
        double y0 = 0;
        boolean stretch = false;
        switch (b.getIdentValueOrInitial(CssProperty.ALIGN_CONTENT)) {
          case START:
          case FLEX_START:
          case SPACE_BETWEEN:
            y0 = b.getContentY();
            break;
          case END:
          case FLEX_END:
            y0 = b.getContentY() + b.getContentHeight();
            break;
          case CENTER:
          case SPACE_AROUND:
          case SPACE_EVENLY:
            y0 = b.getContentY() + (b.getContentHeight() / 2.0F);
            break;
          case STRETCH:
            stretch = true;
            break;
          default:
            // otherwise the baseline of the first line
            y0 = firstLine.getTopEdge() + firstLine.getBaseline();
        }
        final double sx = ictx.getScale();
        final double sy = stretch ? 1 : sx;
        // scale around (x0, y0)
        final AffineTransform align = AffineTransform.getTranslateInstance(x0, y0);
        align.concatenate(AffineTransform.getScaleInstance(sx, sy));
        align.concatenate(AffineTransform.getTranslateInstance(-x0, -y0));
        return align;
      }
    }
    return null;
  }

  /**
   * The chain holds the nearest ancestor first, so it is applied from the end, outermost ancestor
   * first. Returns false on a non-invertible transform, and the caller then skips the box. Entries
   * before the failing one have already been applied, so the caller must restore clip and
   * transform either way.
   */
  private boolean applyClipChain(ArrayList<ShadowGeometry> chain, Graphics2D g2d) {
    for (int i = chain.size() - 1; i >= 0; i--) {
      ShadowGeometry geometry = chain.get(i);
      if ((geometry.matrix != null) && (!geometry.matrix.isIdentity())) {
        try {
          // The inverse is discarded; it only tests that the matrix is not singular before it is
          // applied to the graphics.
          geometry.matrix.createInverse();
        } catch (NoninvertibleTransformException ex) {
          return false;
        }
        g2d.transform(geometry.matrix);
      }
      if (geometry.bounds != null)
        g2d.clip(geometry.bounds);
      if (geometry.shape != null)
        g2d.clip(geometry.shape);
      if (geometry.clipShape != null)
        g2d.clip(geometry.clipShape);
      if (geometry.transform != null)
        g2d.transform(geometry.transform);
    }
    return true;
  }

  private void paintSubtree(LayoutBox root, LayoutBox source, Graphics2D graphics2d) {
    paintNode(root, source, graphics2d, false);
  }

  public void paint(LayoutBox root, Graphics2D graphics2d) {
    paintNode(root, root, graphics2d, false);
  }

  void paintNode(LayoutBox root, LayoutBox source, Graphics2D graphics2d, boolean cloneRoot) {
    // A paint group overlay may render the whole box as one effect. When it does, nothing else of
    // the box is painted. cloneRoot bypasses this check.
    if (!cloneRoot) {
      final BoxEffect groupLayer = root.getPaintGroupOverlay();
      if (groupLayer != null) {
        final EffectRenderer clipCache = getClipCache();
        if (clipCache.paintEffect(graphics2d, groupLayer))
          return;
      }
    }

    AffineTransform transform = root.getTransform();
    AffineTransform previous = null;
    // A non-invertible transform would collapse the box, so the box and its subtree are skipped
    // entirely.
    if ((transform != null) && (!transform.isIdentity())) {
      try {
        transform.createInverse();
      } catch (NoninvertibleTransformException ex) {
        return;
      }
      previous = graphics2d.getTransform();
      graphics2d.transform(transform);
    }

    paintBubbles(root, graphics2d);

    Shape oldClip = null;
    FloatRect fc = root.getClipBounds();
    Shape explicitClip = root.getClipPathShape();
    // currentClipFor is called before clipping, so that the saved shape can be restored
    // afterwards, even when the graphics had no clip yet.
    if ((fc != null) || (explicitClip != null)) {
      // clip to the clip bounds and the clip path of the box
      oldClip = currentClipFor(graphics2d, root);
      if (fc != null)
        graphics2d.clip(fc);
      if (explicitClip != null)
        graphics2d.clip(explicitClip);
    }

    boolean needsPainting = needsPainting(root, graphics2d);
    TableBox table = root.isTable() ? (TableBox) root : null;
    // With collapsed borders, the table background, then each cell background, then the collapsed
    // border list are painted here. paintOwnContentAlt skips the backgrounds for these boxes so
    // they are not painted twice.
    if ((table != null) && (needsPainting) && (table.isBorderCollapse())) {
      paintBoxBackground(root, graphics2d);
      for (TableRow row = table.getFirstCell(false); row != null;
           row = row.nextRow(false)) {
        for (TableCell2 cell = row.getFirstCell(); cell != null;
             cell = cell.getNextCell())
          paintBoxBackground(cell, graphics2d);
      }
      final PaintHandler handler = getContext().getPaintHandler();
      if (handler != null)
        handler.paintContent("Layout", root, graphics2d);
      final BorderPaintList borders = table.getLayoutInfo();
      if (borders != null)
        borders.paint(graphics2d);
      if (handler != null)
        handler.paintPage(graphics2d);
    }

    // paint the background and borders of this box
    if (needsPainting)
      paintBoxDecorations(root, graphics2d);

    Shape oldClipShape = null;
    Shape clipShape = root.getClipShape();
    if (clipShape != null) {
      oldClipShape = currentClipFor(graphics2d, root);
      graphics2d.clip(clipShape);
    }

    paintLines(root, graphics2d);

    paintContent(root, source, graphics2d);

    paintLinesOverlay(root, graphics2d);

    BubbleLine lineBox = root.getLineBox();
    if (lineBox != null) {
      // Ellipsis dots are drawn only when the bubble line layout offset is negative.
      if (lineBox.getLayoutOffset() < 0)
        paintEllipsisDots(graphics2d, root);
    }

    // restore old clipping shape
    restoreClip(oldClipShape, graphics2d);
    // and old clipping rectangle
    restoreClip(oldClip, graphics2d);

    // Change bars are painted after the clips are restored but before the transform is reset, so
    // they are transformed but not clipped by the box.
    paintDecorations(root, graphics2d);

    if (previous != null)
      graphics2d.setTransform(previous);

    // Overlay bubbles are painted in the parent's coordinate space, after the box transform is
    // undone.
    paintBubblesOverlay(root, graphics2d);
  }

  // paints the content of the box: replaced content, text or the children in painting order
  private void paintContent(LayoutBox root, LayoutBox source, Graphics2D g2d) {
    if (root.isReplacedElement()) {
      paintReplaced(root, g2d);
      AnchorMarker marker = root.getAnchorMarkerData();
      if ((marker != null) && (marker.isAcceptedByFilter()))
        paintCaption(marker, g2d);
    } else if (root.isTextBox()) {
      paintText((InlineTextBox) root, g2d);

    } else {
      if (root.isMultiColumn())
        paintColumnRules(root, g2d);
      final AnchorMarker mDMarker = root.getAnchorMarkerData();
      if ((mDMarker != null) && (mDMarker.isAcceptedByFilter()))
        paintCaption(mDMarker, g2d);
      // paint children in certain z-order
      if (root == source) {
        // Only a box painted as its own root collects layers. The groups are painted in this
        // order: in-flow children, floats, inline content, zero z-index, negative z-index,
        // positive z-index.
        LayerCollection collected = collectLayers(root);
        paintChildren(root, source, g2d);
        if (collected.floats != null)
          paintTransformedGroup(collected.floats, source, g2d);
        if (collected.inlineContent != null)
          paintTransformedGroup(collected.inlineContent, source, g2d);
        if (collected.zeroZ != null)
          paintTransformedGroup(collected.zeroZ, source, g2d);
        if (collected.negativeZ != null)
          paintTransformedGroup(collected.negativeZ, source, g2d);
        if (collected.positiveZ != null)
          paintTransformedGroup(collected.positiveZ, source, g2d);
      } else {
        // children of other roots are painted in simple child order
        paintChildren(root, source, g2d);
      }

      // Change bars of the lines are painted once per page, column or continuous container by
      // paintDecorations, which collects the bars of every box in it.
    }
  }

  /**
   * Paints the boxes of the <code>group</code> in their order, each with the
   * transforms and clips of its ancestors up to <code>source</code>.
   *
   * @param group      the collection of boxes to paint
   * @param source     the box the painting started at
   * @param graphics2d the graphics to paint the boxes on
   */
  private void paintTransformedGroup(Collection<LayoutBox> group, LayoutBox source, Graphics2D graphics2d) {
    for (LayoutBox n : group) {
      ArrayList<ShadowGeometry> chain = collectClipChain(n, source);
      Shape clip = null;
      AffineTransform o = null;
      boolean canPaint = true;
      // Without a chain, the graphics are neither saved nor restored for this box.
      if (chain != null) {
        o = graphics2d.getTransform();
        clip = currentClipFor(graphics2d, source);
        canPaint = applyClipChain(chain, graphics2d);
      }

      if (canPaint)
        paintSubtree(n, n, graphics2d);

      // restore old clip and transform
      if ((o != null) && (!o.equals(graphics2d.getTransform())))
        graphics2d.setTransform(o);

      // Restoration also runs when the chain was refused, because earlier chain entries may
      // already have changed the clip or transform.
      restoreClip(clip, graphics2d);
    }

  }

  /**
   * Children skipped here are painted only through the layer lists of the root that collected
   * them.
   */
  private void paintChildren(LayoutBox root, LayoutBox source, Graphics2D g2d) {
    for (LayoutBox c = root.getFirstChild(); c != null;
         c = c.getNextSibling()) {
      // stacking contexts and out-of-flow boxes are painted separately
      if (c.createsStackingContext() || isOutOfFlow(c))
        continue;

      // inline boxes are painted with the inline content
      if (c.isInline())
        continue;

      paintSubtree(c, source, g2d);
    }
  }

  /**
   * Paints the borders and backgrounds of the box, for split inline boxes
   * per fragment.
   *
   * @param root   the view box to be painted
   * @param graphics2d the graphics to paint the box on
   */
  private void paintBoxDecorations(LayoutBox root, Graphics2D graphics2d) {
    if (root.isInline()) {
      // Every inline box reaching here is cast to InlineTextBox.
      final InlineTextBox box = (InlineTextBox) root;
      if (box.isLineSplitted()) {
        AbstractLayoutBox fragment = box.getFirstFragment();
        LinkedHashMap<com.dallator.xml.core.view.inline.LayoutBox, PaintShapes> splitPaints = null;
        // The per-fragment shapes are computed once for all fragments, and only when the box has
        // paint effects.
        if (box.hasPaintEffects())
          splitPaints = PaintShapes.buildShapes(box, true);
        while (fragment != null) {
          paintInlineFragments(root, graphics2d, fragment, splitPaints);
          fragment = fragment.getNextFragment();
        }
      } else {
        paintOwnContentAlt(root, graphics2d);
      }
    } else {
      paintOwnContentAlt(root, graphics2d);

      if (root.isBreakable()) {
        LayoutBox bl = root;
        // The bubble line is drawn only on the first part of a box, so it is not repeated on
        // continuations.
        if ((bl.getLineBox() != null)
            && (root.getPreviousPart() == null))
          paintBubbleLine(graphics2d, bl);
      }
    }
  }

  private void paintOwnContentAlt(LayoutBox root, Graphics2D graphics2d) {
    if (root.hasPaintEffects()) {
      TableBox grid = null;
      if (root.isTableCell())
        grid = ((TableCell2) root).getTableGrid();
      else if (root.isTable()) {
        grid = (TableBox) root;
      }
      // collapsed table borders and backgrounds are painted with the table
      boolean paintBackground = (grid == null) || (!grid.isBorderCollapse());

      if (paintBackground)
        paintBox(root, graphics2d, root.getPaintBounds(), root.getCachedPaint(), root.createBackgroundPaint(), null);

      // Fast tables and collapsible spaces are painted only for boxes with paint effects.
      if (root.isFastTable()) {
        getReplacedPainter().paint(graphics2d, (FastTableBox) root);
      }

      if (root.isCollapsibleSpace()) {
        getCompositeHighlighter().paintBackground(root, graphics2d);
      }
    }
  }


  /**
   * Paints a single inline fragment.
   *
   * @param root    the box to paint
   * @param graphics2d    the graphics to paint the box on
   * @param fragment      the fragment to paint
   * @param splitPaints the background and border shapes per fragment, may be <code>null</code>
   */
  private void paintInlineFragments(LayoutBox root, Graphics2D graphics2d,
      AbstractLayoutBox fragment,
      Map<com.dallator.xml.core.view.inline.LayoutBox, PaintShapes> splitPaints) {
    final InlineTextBox ib = fragment.getOwner();
    if (ib.hasPaintEffects() && (splitPaints != null)) {
      PaintShapes shapes = splitPaints.get(fragment);
      BackgroundLayers background = null;
      if (shapes != null)
        background = getBackgroundPainter().createBackground(ib, shapes, fragment);
      paintBox(root, graphics2d, ib.getPaintBounds(), shapes, background, fragment);
    }

    // Only text fragments paint text here, and only when visible. Line painters run around each
    // fragment's text.
    if (fragment instanceof InlineTextFragment) {
      final FloatRect bd = fragment.getContentRectCopy();
      float x = bd.x;
      float y = bd.y;
      if ((fragment.getText() != null) && isVisibleRect(ib, x, y, fragment.getWidth(), fragment.getHeight(), graphics2d)) {
        paintLines(root, graphics2d);
        paintText(ib, graphics2d, fragment, x, y, false);
        paintLinesOverlay(root, graphics2d);
      }
    }
  }

  /**
   * Paints the borders and background of the box.
   *
   * @param root   the view box to be painted
   * @param graphics2d the graphics to paint the box on
   */
  private void paintBoxBackground(LayoutBox root, Graphics2D graphics2d) {
    if (root.hasPaintEffects()) {
      paintBox(root, graphics2d, root.getPaintBounds(), root.getCachedPaint(), root.createBackgroundPaint(), null);
    }
  }


  /**
   * Paints box shadows, background, border and outline layers.
   *
   * @param root      the view box to paint backgrounds and borders
   * @param graphics2d      the graphics to use for paint
   * @param bounds    the bounds for which backgrounds and borders need to be
   *                  painted
   * @param paintLayers      the background and border shapes for this box
   * @param background the background layers for this box
   * @param fragment  the inline box fragment or <code>null</code> if not used
   */
  void paintBox(LayoutBox root, Graphics2D graphics2d,
                Rectangle2D bounds, PaintShapes paintLayers, BackgroundLayers background, AbstractLayoutBox fragment) {
    // Shadows and backgrounds are drawn only when the bounds hit the clip. The shadow requested
    // with false is painted beneath the background, and the one requested with true above it.
    if (isVisibleIn(root, bounds, graphics2d)) {

      // A split inline box takes its shadows from the fragment, so no shadow is drawn when
      // fragment is null.
      if ((root.isInline()) && ((InlineTextBox) root).isLineSplitted()) {
        if (fragment != null) {
          BoxShadowEffect boxShadow = fragment.getPaintGroupLayer(false);
          if (boxShadow != null)
            getClipCache().paintEffect(graphics2d, boxShadow);
        }
      } else {
        final BoxShadowEffect boxShadow = root.getPaintGroupLayer(false);
        if (boxShadow != null)
          getClipCache().paintEffect(graphics2d, boxShadow);
      }
      // A box marked as the same element as its parent paints no background of its own.
      if (!root.isSameElementAsParent()) {
        paintBackground(root, graphics2d, background);

        // A page or the continuous container also paints the background of its next box, if that
        // box has one.
        if (root.isPage() || root.isContinuous()) {
          LayoutBox nextBox = getContext().getNextBox((Container2) root);
          if (nextBox != null) {
            final BackgroundLayers backgroundLayers = nextBox.createBackgroundPaint();
            if (backgroundLayers != null)
              paintBackground(nextBox, graphics2d, backgroundLayers);
          }
        }
      }
      if ((root.isInline()) && ((InlineTextBox) root).isLineSplitted()) {
        if (fragment != null) {
          BoxShadowEffect boxShadow = fragment.getPaintGroupLayer(true);
          if (boxShadow != null)
            getClipCache().paintEffect(graphics2d, boxShadow);
        }
      } else {
        final BoxShadowEffect boxShadow = root.getPaintGroupLayer(true);
        if (boxShadow != null)
          getClipCache().paintEffect(graphics2d, boxShadow);
      }

      if ((paintLayers != null) && (paintLayers.hasShapes())) {
        // there is a background or border available
        final PaintHandler h = getContext().getPaintHandler();
        if (h != null)
          h.paintContent("Layout", null, graphics2d);

        // A border that runs out of memory is skipped with a warning, so the rest of the page
        // still paints.
        try {
          paintLayers.paint(graphics2d);
        } catch (OutOfMemoryError e) {
          getLog().warn("Border consumes too much memory and will be ignored." +
              ViewUtils.describeView(root));
        }
        if (h != null)
          h.paintPage(graphics2d);
      }
    }

    // The outline is tested outside the visibility check above, because it can extend past the
    // paint bounds. paintBorderLayout tests its own bounds.
    if (root.hasOutline()) {
      // Fragments get an outline only when they have paint layers; unsplit boxes, with a null
      // fragment, always get one.
      if ((paintLayers != null) || (fragment == null)) {
        paintBorderLayout(root, fragment, graphics2d, paintLayers);
      }
    }

    // paint a background in the spacing
    if (root.isTableRow()) {
      final Color bg = root.getBackgroundColorValue();
      if (bg != null)
        paintUnderline((TableRow) root, graphics2d, bg);
    }

    // Only the last part of an anonymous block container gets the trailing border line.
    if (root.isAnonymous() && (root.isBlockContainer())
        && (root.getNextPart() == null)
        && isVisibleIn(root, root.getMarginRectangle(), graphics2d))
      // the colour of a highlight in a block state (3, 4 or 5), as tested by hasPaintEffects
      paintBorderLine(root, graphics2d, root.resolveColor(LayoutBox.SUPPORTED_VALUES));
  }

  private void paintBackground(LayoutBox root, Graphics2D graphics2d, BackgroundLayers paintLayers) {
    if (paintLayers != null) {
      final PaintHandler h = getContext().getPaintHandler();
      if (h != null)
        h.paintContent("Background", root, graphics2d);
      paintLayers.paint(graphics2d);
      if (h != null)
        h.paintPage(graphics2d);
    }
  }

  private void paintBorderLayout(LayoutBox root, AbstractLayoutBox fragment, Graphics2D graphics2d,
                                 PaintShapes paintLayers) {

    if (!root.hasOutline())
      return;

    // if paint layers are given, their border box is the base of the outline bounds
    FloatRect outlineBounds = root.computeOutlineBounds((paintLayers != null) ? new FloatRect(paintLayers.getBorderBox().getBounds2D()) : null);
    // The outline has the same width on all four sides. When clipping corners exist, their radii
    // grow by the outline width plus the outline offset.
    if (!isVisibleIn(root, outlineBounds, graphics2d))
      return;

    final PaintHandler h = getContext().getPaintHandler();
    if (h != null)
      h.paintContent("Layout", null, graphics2d);

    float outlineWidth = root.getOutlineWidth();

    // set border styles
    BorderStyles outlineStyles = new BorderStyles();
    outlineStyles.setAll(root.getOutlineStyle());

    // set border colors
    BorderColors outlineColors = new BorderColors();
    outlineColors.setAll(root.getOutlineColor());

    final PaintStyle props = new  PaintStyle();

    props.bounds = outlineBounds;
    props.topOffset = outlineWidth;
    props.rightOffset = outlineWidth;
    props.bottomOffset = outlineWidth;
    props.leftOffset = outlineWidth;
    props.borders = outlineStyles;
    props.outline = outlineColors;

    final BorderSide outlineSide = root.getOutlineData();
    if ((paintLayers != null) && (paintLayers.getClipping() != null)) {
      props.shape = new CornerClipper();
      props.shape.copyFrom(paintLayers.getClipping());
      props.shape.adjustRadii(outlineWidth + outlineSide.endWidth.value);
    } else {
      if (root.getBorderRadii() != null) {
        props.metrics = root.getBorderRadii();
      }
    }

    props.transform = getContext().getViewTransform();

    final PaintShapes paintLayers2 = getBorderPainter().buildBorder(props);
    if (paintLayers2 != null)
      paintLayers2.paint(graphics2d);

    if (h != null)
      h.paintPage(graphics2d);
  }

  private void paintDecorations(LayoutBox root, Graphics2D graphics2d) {
    if (BoxFlags.isSecondFlag(root)) {
      // For multi-column boxes, only columns that have change bars are painted. Pages and the
      // continuous container paint their own.
      if (root.isMultiColumn()) {
        for (LayoutBox child = root.getFirstChild(); child != null;
             child = child.getNextSibling())
        {
          if (child.isColumn() && BoxFlags.isSecondFlag(child))
            paintDecorationsOf((Container2) child, graphics2d);
        }
      } else if (root.isPage() || root.isContinuous()) {
        paintDecorationsOf((Container2) root, graphics2d);
      }
    }
  }

  private void paintDecorationsOf(Container2 page, Graphics2D graphics2d) {
    ChangeBarGeometry[] list = page.getNestedLayout().getGeometries();
    if (list.length > 0) {
      final PaintHandler h = getContext().getPaintHandler();
      if (h != null)
        h.paintContent("Layout", null, graphics2d);
      for (ChangeBarGeometry geometry : list) {
        geometry.paint(page, graphics2d);
      }
      if (h != null)
        h.paintPage(graphics2d);
    }
  }

  /**
   * Paints the text of a box that is not split into fragments.
   *
   * @param root   the view box containing the text to be painted
   * @param graphics2d the graphics to paint the box on
   */
  private void paintText(InlineTextBox root, Graphics2D graphics2d) {
    final TextProperties part = root.getPseudoContent();
    // Split boxes have their text painted per fragment in paintInlineFragments, so nothing is
    // painted here for them.
    if (root.isLineSplitted())
      return;
    if ((part.getText() == null) || (part.getText().length() <= 0))
      return;
    final float x = root.getContentX();
    final float y = root.getContentY();
    if (isVisibleRect(root, x, y, root.getContentWidth(), root.getContentHeight(), graphics2d))
      // the box itself is the fragment to paint
      paintText(root, graphics2d, root, x, y, false);
  }

  /** Whether the view's text settings place glyphs with fractional metrics. */
  private boolean isFractionalMetricsEnabled() {
    com.dallator.xml.core.view.css.decoration.FractionalMetricsDetector detector = getContext().getFractionalMetricsCache();
    return (detector != null) && detector.isFractionalMetrics();
  }

  void paintText(InlineTextBox rootBox, Graphics2D graphics2d, com.dallator.xml.core.view.inline.LayoutBox fragment,
      float x, float y, boolean calledInsideClippingRect) {

    // When true, the font layer effect is not consulted and the text is always painted directly.
    // When false and the effect paints, the method returns without drawing the text.
    if (!calledInsideClippingRect) {
      BoxShadow fontLayer = fragment.getSelectionLayer();
      if ((fontLayer != null) && getClipCache().paintEffect(graphics2d, fontLayer))
        return;
    }

    AttributedTextBuilder builder = fragment.getOffsetMapping();
    LineBox lineBox = fragment.getLineBreakState();
    if ((builder != null) && (lineBox != null)) {
      AttributedString txt = builder.getAttributedString();
      if (txt != null) {
        com.dallator.xml.core.view.inline.LayoutBox outerBox = ViewUtils.getOuterWrapper(fragment);
        com.dallator.xml.core.view.inline.LayoutBox innerBox = ViewUtils.getInnerWrapper(fragment);
        final TextProperties part = rootBox.getPseudoContent();
        final DecorationLayout tt = getDecoratedTextLayout().createLayoutState();
        tt.setText(txt);
        tt.setContext(getContext().getFontRenderContext(), getContext().getViewTransform());
        tt.setBaseline(part.getYPos());
        // x and y are the fragment's content origin, which already holds its offsets on the line
        tt.setX(x);
        tt.setY(y);
        // Each decoration is moved to the line baseline (top edge plus baseline) only when the box
        // itself is not baseline aligned but its decoration source is. Otherwise the layout's own
        // position is kept.
        if ((rootBox.getTextMetricsOrCreate().hasUnderlineElement())
            && (!isBaselineAligned(rootBox)) && isBaselineAligned(rootBox.getTextMetricsOrCreate().getUnderlineElement())) {
          tt.setUnderline(lineBox.getTopEdge() + lineBox.getBaseline());
        }
        if ((rootBox.getTextMetricsOrCreate().hasOverlineElement())
            && (!isBaselineAligned(rootBox)) && isBaselineAligned(rootBox.getTextMetricsOrCreate().getOverlineElement())) {
          tt.setOverline(lineBox.getTopEdge() + lineBox.getBaseline());
        }
        if ((rootBox.getTextMetricsOrCreate().hasLineThroughElement())
            && (!isBaselineAligned(rootBox)) && isBaselineAligned(rootBox.getTextMetricsOrCreate().getLineThroughElement())) {
          tt.setLineThrough(lineBox.getTopEdge() + lineBox.getBaseline());
        }

        // Either bound is NaN when the fragment it is taken from has no line box.
        float left = computeLeft(fragment, outerBox);
        float right = computeRight(fragment, outerBox);

        tt.setLeft(left);
        tt.setRight(right);
        tt.setTop(lineBox.getTopEdge());
        tt.setBottom(lineBox.getBottomEdge());
        final boolean ba = fragment.isRemoveLastWs();
        tt.setHasLeft(true);
        tt.setHasNeighbours((outerBox != null) || (!ba));
        tt.setRemoveLastWhitespace(ba);
        tt.setJoinedStart(bothUnderlined(innerBox, fragment));
        tt.setJoinedStartAlt(bothUnderlined(fragment, outerBox));
        tt.setJoinedEnd(bothOverlined(innerBox, fragment));
        tt.setJoinedEndAlt(bothOverlined(fragment, outerBox));
        // Fractional metrics apply to rtl fragments when text settings are enabled. Hyphenation
        // can enable them below as well.
        tt.setFractionalMetrics(!fragment.isLtrDirection() && isFractionalMetricsEnabled());
        // with a non-rectilinear clip the text is additionally clipped to its own bounds
        Shape clip = null;
        if (highlightEnabled && !GraphicsUtil.isRectilinear(currentClipFor(graphics2d, rootBox), graphics2d.getTransform())) {
          clip = currentClipFor(graphics2d, rootBox);
          // The text clip grows by a quarter of the letter spacing on each side. Letter spacing 8
          // widens the bounds by 2 per side, 4 in total.
          double delta = rootBox.getPseudoContent().getLetterSpacing() / 4.0;
          Rectangle2D bounds = tt.getBounds();
          Shape newClip = new Rectangle2D.Double(bounds.getX() - delta, bounds.getY() - delta,
              bounds.getWidth() + (2.0 * delta), bounds.getHeight() + (2.0 * delta));
          // under shearing, use the device space bounds of the text clip
          if ((graphics2d.getTransform().getShearX() != 0.0) || (graphics2d.getTransform().getShearY() != 0.0)) {
            // Under shear, the clip becomes the device-space bounding box, mapped back to user
            // space, so the sheared glyphs stay inside the rectangle.
            try {
              AffineTransform tinvert = graphics2d.getTransform().createInverse();
              newClip = graphics2d.getTransform().createTransformedShape(newClip);
              newClip = newClip.getBounds2D();
              newClip = tinvert.createTransformedShape(newClip);
            } catch (NoninvertibleTransformException ex) {
              // keep the untransformed clip
            }
          }
          graphics2d.clip(newClip);
        }
        // paint the text
        RenderingHints h = null;
        final boolean hb = rootBox.getTextMetricsOrCreate().needsComplexLayout(fragment.getText(), fragment.getLocale());
        final boolean ss = rootBox.getTextMetricsOrCreate().isVisualOnly();
        final VisibilityState visibility = rootBox.getTextMetricsOrCreate().getSynthesis();
        final boolean st = !(visibility.isVisible());
        // Rendering hints are saved only when one of them will change, and they are restored in
        // full after painting.
        if (hb || ss || st) {
          h = graphics2d.getRenderingHints();
        }
        if (hb) {
          graphics2d.setRenderingHint(RenderingHintKeys.BOOLEAN_KEY_ONE, true);
          graphics2d.setRenderingHint(RenderingHintKeys.BOOLEAN_KEY_TWO, (fragment != null) && (fragment.isLtrDirection() == false));
          if (isFractionalMetricsEnabled())
            tt.setFractionalMetrics(true);

        }
        tt.setHyphenate(hb);
        if (ss) {
          graphics2d.setRenderingHint(RenderingHintKeys.BOOLEAN_KEY_THREE, true);
          // Every paintContent call on the paint handler is matched by a paintPage call
          // afterwards; keep them paired.
          final PaintHandler handler = getContext().getPaintHandler();
          if (handler != null)
            handler.paintContent("Layout", null, graphics2d);
        }
        if (st) {
          graphics2d.setRenderingHint(RenderingHintKeys.COLOR_MODE_KEY, visibility);
        }
        tt.paint(graphics2d);
        if (ss) {
          final PaintHandler handler = getContext().getPaintHandler();
          if (handler != null)
            handler.paintPage(graphics2d);
        }
        if (h != null) {
          graphics2d.setRenderingHints(h);
        }
        if (clip != null) {
          graphics2d.setClip(clip);
        }
      }
    }

    // with a paint handler, a space is drawn after the last fragment of a line
    if (getContext().getPaintHandler() != null)
		{
			// A space is drawn only after the last fragment of a line that neither drops trailing
			// whitespace nor adds a hyphen, and whose line has a left box or whose block continues in a next part.
			if ((fragment.getNextBox() == null) && !fragment.isRemoveLastWs() && !fragment.isAddHyphen() && (lineBox != null) && ((lineBox.getLeftBox() != null) || lineBox.getBlock().hasPrevTwin()))
			{
				String text = fragment.getText();
				// The emptiness test comes first, so charAt never reads from an empty string.
				if (TextUtils.isEmpty((CharSequence) text) || InlineWhiteSpaceCollapser.isWhiteSpaceChar(text.charAt(text.length() - 1)))
				{
					RenderableFont boxFont = fragment.getOwner().getFontMetrics();
					boxFont.applyFont(graphics2d);
					boxFont.drawString(graphics2d, " ", x + fragment.getWidth(), y);
				}
			}
		}
  }

  /**
   * A non-inline box always counts as baseline aligned. An inline box is walked up through its
   * inline parents while vertical-align is baseline, and the answer is the vertical-align of the
   * box where the walk stops.
   */
  private boolean isBaselineAligned(LayoutBox underlineSource) {
    if (!underlineSource.isInline()) {
      return true;
    }
    InlineTextBox box = (InlineTextBox) underlineSource;
    while (box.getVerticalAlign() == CssKeyword.BASELINE && box.getParent().isInline()) {
      box = (InlineTextBox) box.getParent();
    }
    return box.getVerticalAlign() == CssKeyword.BASELINE;
  }

  /**
   * The outer wrapper's end edge is used only when both the fragment and the wrapper are not ltr.
   * Otherwise the fragment's own start edge is used.
   */
  private float computeLeft(com.dallator.xml.core.view.inline.LayoutBox fragment, com.dallator.xml.core.view.inline.LayoutBox outerWrapper) {
    if (outerWrapper != null && !fragment.isLtrDirection() && !outerWrapper.isLtrDirection()) {
      return computeOuterBottom(outerWrapper);
    } else {
      return computeOuterTop(fragment);
    }
  }

  /**
   * The outer wrapper's start edge is used only when both the fragment and the wrapper are ltr.
   * Otherwise the fragment's own end edge is used.
   */
  private float computeRight(com.dallator.xml.core.view.inline.LayoutBox fragment, com.dallator.xml.core.view.inline.LayoutBox outerWrapper) {
    if (outerWrapper != null && fragment.isLtrDirection() && outerWrapper.isLtrDirection()) {
      return computeOuterTop(outerWrapper);
    } else {
      return computeOuterBottom(fragment);
    }
  }

  /**
   * The line box y position plus the horizontal offset. For 10 and 5 this gives 15, and
   * computeOuterBottom with width 20 gives 35.
   */
  private float computeOuterTop(com.dallator.xml.core.view.inline.LayoutBox other) {
    LineBox lineBox = other.getLineBreakState();
    if (lineBox != null) {
      return lineBox.getYPos() + other.getHorizontalOffset();
    } else {
      return Float.NaN;
    }
  }

  private float computeOuterBottom(com.dallator.xml.core.view.inline.LayoutBox innerWrapper) {
    LineBox lineBox = innerWrapper.getLineBreakState();
    if (lineBox != null) {
      return lineBox.getYPos() + innerWrapper.getHorizontalOffset() + innerWrapper.getWidth();
    } else {
      return Float.NaN;
    }
  }

  private boolean bothUnderlined(com.dallator.xml.core.view.inline.LayoutBox fragment1, com.dallator.xml.core.view.inline.LayoutBox fragment2) {
    return fragment1 != null && fragment2 != null && fragment1.getOwner().getTextMetricsOrCreate().hasUnderlineElement() && fragment2.getOwner().getTextMetricsOrCreate().hasUnderlineElement();
  }

  private boolean bothOverlined(com.dallator.xml.core.view.inline.LayoutBox fragment1, com.dallator.xml.core.view.inline.LayoutBox fragment2) {
    return fragment1 != null && fragment2 != null && fragment1.getOwner().getTextMetricsOrCreate().hasOverlineElement() && fragment2.getOwner().getTextMetricsOrCreate().hasOverlineElement();
  }

  private void paintCaption(AnchorMarker data, Graphics2D graphics2d) {
    final String caption = data.getMarkerString();
    if (caption == null)
      return;
    if (!isVisibleIn(data.getBox(), data.getPaddedBounds(), graphics2d))
      return;


    if (caption.length() > 0) {
      AttributedString tf = data.getAttributedText();
      final float x = data.getX();
      final float y = data.getY();
      // The clip is replaced by the padded bounds while the caption paints and is set back
      // afterwards. An empty caption paints nothing.
      final Shape c2 = currentClipFor(graphics2d, data.getBox());
      graphics2d.setClip(data.getPaddedBounds());

      final DecorationLayout tt = getDecoratedTextLayout().createLayoutState();
      tt.setText(tf);
      tt.setContext(getContext().getFontRenderContext(), getContext().getViewTransform());
      tt.setX(x);
      tt.setY(y);
      tt.paint(graphics2d);
      graphics2d.setClip(c2);

    }

  }

  /**
   * Paints rules between the columns that are in the boxes of this multi
   * column.
   *
   * @param root   the view box for this multi column
   * @param graphics2d the graphics to paint the box on
   */
  private void paintColumnRules(LayoutBox root, Graphics2D graphics2d) {
    final ColumnStyle style = root.getMultiColumnData();
    if (style.hasVisibleRule()) {
      ArrayList<MultiColumnFormatter.ColumnRule> list = style.getColumnSpans();
      if (list != null) {
        final PaintHandler h = getContext().getPaintHandler();
        if (h != null)
          h.paintContent("Layout", null, graphics2d);

        // The shared rule painter is fully reconfigured on every call, so no setting carries over
        // from another multi-column box. Without a rule length, the thickness is 0.
        listPainter.setRuleColor(style.getRuleColor());
        listPainter.setRuleStyle(style.getRuleStyle());
        listPainter.setThickness((style.getRule() != null) ?
            style.getRule().value : 0);
        listPainter.setLength(style.getRuleWidth());
        for (int i = 0; i < list.size(); i++) {
          MultiColumnFormatter.ColumnRule cb = list.get(i);
          listPainter.paint(root, cb.getX(), cb.getY(), cb.getShift(), graphics2d);
        }

        if (h != null)
          h.paintPage(graphics2d);
      }
    }

  }

  /**
   * Paints a transparent tab after the margin box of the table row.
   *
   * @param root   the table row
   * @param graphics2d the graphics to paint the row on
   * @param bg the background color of the row
   */
  private void paintUnderline(TableRow root, Graphics2D graphics2d, Color bg) {
    LayoutBox cursor = root.getTableGrid();
    if (cursor != null) {
      // A tab is laid out with the row's style but a transparent foreground. Only the styling is
      // visible, just past the table's right margin, with the bottom kept one unit inside the row.
      final AttributedString tf = new AttributedString(TextUtils.TAB_STRING);
      tf.addAttribute(TextAttribute.FONT, root.getFontMetrics().getFont());
      getCompositeHighlighter().applyToText(tf, root, null);

      // the text itself stays transparent
      tf.addAttribute(TextAttribute.FOREGROUND, TRANSPARENT);

      final DecorationLayout tt = getDecoratedTextLayout().createLayoutState();
      tt.setText(tf);
      tt.setContext(getContext().getFontRenderContext(), getContext().getViewTransform());
      final FloatRect mb = root.getMarginRectangle();
      tt.setX(mb.x + mb.width + cursor.getMarginRightValue());
      tt.setY(mb.y + (mb.height / 2));
      tt.setTop(mb.y);
      tt.setBottom(mb.y + mb.height - 1);
      tt.paint(graphics2d);
    }
  }

  /**
   * Fills the space from the end of an empty trailing inline child to the margin box end, less the
   * left padding. Nothing is drawn when that width is negative.
   */
  private void paintBorderLine(LayoutBox root, Graphics2D graphics2d, Color borderColor) {
    LayoutBox box = root.getLastChild();
    if ((box != null) && (box.isInline()) && (!box.hasContent()) && ColorUtils.isVisible(borderColor)) {
      final InlineTextBox parent = (InlineTextBox) box;

      float marginOuterX = 0;
      float marginOuterY = 0;
      float marginOuterWidth = 0;
      float marginOuterHeight = 0;
      float various = root.getPaddingLeft();

      LineBox lineBox;
      if (parent.isLineSplitted()) {
        final AbstractLayoutBox lastFragment = parent.getLastFragment();
        marginOuterX = root.getPositionX() + root.getMarginLeftValue() +
            lastFragment.getHorizontalOffset() + lastFragment.getWidth() + various;
        marginOuterWidth = root.getHorizontalOffset() + root.getOuterWidth() -
            (lastFragment.getHorizontalOffset() + lastFragment.getWidth()) - various;
        lineBox = lastFragment.getLineBreakState();

        if (lineBox == null) {
          marginOuterY = root.getPositionY() + root.getMarginTopValue() +
              parent.getPositionY() + lastFragment.getVerticalOffset();
          marginOuterHeight = lastFragment.getHeight();
        }

      } else {
        marginOuterX = parent.getHorizontalOffset() + parent.getOuterWidth() +
            root.getMarginBoxX() + various;
        marginOuterWidth = root.getMarginBoxWidth() - (parent.getHorizontalOffset() +
            parent.getOuterWidth()) - various;

        lineBox = parent.getLineBreakState();

        if (lineBox == null) {
          marginOuterY = parent.getPositionY();
          marginOuterHeight = parent.getOuterHeight();
          if (marginOuterHeight == 0)
            marginOuterHeight = root.getPaddingRectangle().height;
        }
      }

      if (lineBox != null) {
        // the height is at least the line box height of the text
        marginOuterY = root.getMarginBoxY() + lineBox.getYPos() + root.getPaddingTop();
        marginOuterHeight = lineBox.getHeight();
        // The height is raised to the text's line-box height when that, plus the leading offset,
        // is taller than the line box.
        float extraHeight = parent.getVerticalOffset() + TextHelper.lineHeight(parent) - marginOuterHeight;
        if (extraHeight > 0)
          marginOuterHeight += extraHeight;
      }

      if (marginOuterWidth < 0)
        return;
      // Widths and heights below 2 are raised to 2, so a thin or empty strip stays visible after
      // snapping.
      marginOuterHeight = Math.max(2, marginOuterHeight);
      marginOuterWidth = Math.max(2, marginOuterWidth);
      AffineTransform z = getContext().getViewTransform();
      graphics2d.setColor(borderColor);
      graphics2d.fill(new Rectangle2D.Float(unitConverter
          .roundX(marginOuterX, z), unitConverter.roundY(
          marginOuterY, z), unitConverter.snapWidth(
          marginOuterWidth, z),
          unitConverter.snapHeight(
              marginOuterHeight, z)));
    }

  }

  private void paintReplaced(LayoutBox root, Graphics2D graphics2d) {
    if (!root.isVisible())
      return;
    final ReplacedElementFactory factory = getReplacedElementFactory();
    final FloatRect box = factory.getContainingBox(root);
    if (isVisibleIn(root, box, graphics2d)) {
      // Clip, translation and scale go to a copy, which the finally block disposes, so the
      // caller's graphics stay unchanged.
      Graphics2D g2d = (Graphics2D) graphics2d.create();
      final ReplacedElement element = root.getReplacedElement();
      final ReplacedElementStyle style = root.getReplacedElementData();
      // Only boxed or non-self-sizing elements are clipped to their box and the content clip.
      if (root.isBoxedElement() || !factory.isSelfSizing(element)) {
        g2d.clip(box);
        final PaintShapes holder = root.getCachedPaint();
        if (holder != null)
          g2d.clip(holder.getContentBox());
      }
      g2d.translate(box.x, box.y);

      final float origWidth = element.getIntrinsicWidth();
      final float origHeight = element.getIntrinsicHeight();
      // image placeholders without an image are not scaled
      boolean unscaled = true;
      if (((element instanceof ImageReplacedElement) &&
          (!((ImageReplacedElement) element).hasImage()))) {
        unscaled = false;
      }

      // A zero intrinsic dimension would divide by zero in the scale, so such content is painted
      // unscaled at the box origin.
      if ((origWidth != 0) && (origHeight != 0) && unscaled) {
        FloatRect rect = fitReplaced(box, style, origWidth, origHeight);
        float off = 0;
        // The content heights of later twins are added up and subtracted, so a continuation
        // shows the part below what was already painted. With two later twins of 100 each, the
        // content is shifted up by 200.
        LayoutBox next = root.getFollowingTwin();
        while (next != null) {
          off += next.getContentHeight();
          next = next.getFollowingTwin();
        }
        // The graphics are already translated to the box origin, so only the offset relative to
        // the box is applied.
        g2d.translate(rect.x - box.x, rect.y - box.y - off);
        if ((rect.width != 0) && (rect.height != 0)) {
          // Twin-replaced content uses the width ratio on both axes, which keeps the aspect ratio
          // across twins.
          g2d.scale((double) rect.width / origWidth, (root.isTwinReplaced() ? (double) rect.width / origWidth : (double) rect.height / origHeight));
        }
      }
      g2d.setColor(root.getBackgroundColor());
      // A failing element is reported through the error reporter. Painting continues, and the
      // overlay below is still drawn.
      try {
        element.paint(g2d);
      } catch (Exception ex) {
        getErrorReporter().reportError(ex, root,
            "Unable to paint replaced element content." +
                ViewUtils.describeView(root));
      } finally {
        g2d.dispose();
      }
      getCompositeHighlighter().paintBackgroundBlock(root, graphics2d);
    }
  }

  /**
   * Returns the content bounds of this replaced element.
   *
   * @param root the root box to get content bounds of
   * @return the new rectangle representing the bounds for the <code>box</code>
   */
  public static FloatRect getReplacedBounds(LayoutBox root) {
    final FloatRect cb = root.getLayoutContext().getReplacedElementFactory().getContainingBox(root);
    final ReplacedElement element = root.getReplacedElement();
    return fitReplaced(cb, root.getReplacedElementData(),
        element.getIntrinsicWidth(), element.getIntrinsicHeight());
  }

  /**
   * Returns a rectangle for the position and size rules for this replaced
   * element, such as object position and object fit.
   *
   * @param box  the box to fill inside
   * @param data the replaced style to apply
   * @param sw   the source width
   * @param sh   the source height
   * @return a rectangle for the source dimensions <code>sw</code> and
   *         <code>sh</code>
   */
  public static FloatRect fitReplaced(FloatRect box,
                                      ReplacedElementStyle data, float sw, float sh) {
    // Intrinsic sizes are converted to pixels first, so they can be compared with the box, which
    // is already in pixels.
    ViewRoot context = data.getElement().getRootContext();
    sw = context.toPixels(sw);
    sh = context.toPixels(sh);

    final CssKeyword objectFit = data.getObjectFit();
    // For fill and every other keyword, the given box instance itself is returned, not a copy, so
    // callers must not modify the result.
    FloatRect result = box;
    if ((objectFit == CssKeyword.COVER) ||
        (objectFit == CssKeyword.CONTAIN)) {
      result = fitCover(box, data, sw, sh);
    }
    else if (objectFit == CssKeyword.NONE) {
      result = fitNone(box, data, sw, sh);
    }
    else if (objectFit == CssKeyword.SCALE_DOWN) {
      // SCALE_DOWN shrinks, via the CONTAIN path, only when either dimension exceeds the box.
      // Otherwise the content keeps its natural size, so it is never enlarged.
      boolean widthBiggerThan = sw > box.width;
      boolean heightBiggerThan = sh > box.height;
      if (widthBiggerThan || heightBiggerThan) {
        result = fitCover(box, data, sw, sh);
      } else {
        result = fitNone(box, data, sw, sh);
      }
    }

    return result;

  }

  private static FloatRect fitCover(FloatRect box, ReplacedElementStyle data, float sw,
                                    float sh) {
    float ratio = sw / sh;
    float left = box.width - sw;
    float right = box.height - sh;
    float x = 0, y = 0;
    float w = 0, h = 0;

    // COVER and CONTAIN share one formula, and the XOR picks the branch. With box 200x100 and
    // source 100x100: ratio 1, left 100, right 0, and 100 < 0 is false. CONTAIN takes the else
    // branch and yields 100x100, fitting the height. COVER takes the first branch and yields
    // 200x200, filling the width. SCALE_DOWN arrives here with objectFit not COVER, so it always
    // behaves like CONTAIN.
    if (((data.getObjectFit() == CssKeyword.COVER) ^
        (left < (right * ratio)))) {
      w = sw + left;
      h = sh + (left / ratio);
      x = offsetForPosition(box.x, box.width, w, data.getHorizontalPosition());
      y = offsetForPosition(box.y, box.height, h, data.getVerticalPosition());
    } else {
      h = sh + right;
      w = sw + (right * ratio);
      x = offsetForPosition(box.x, box.width, w, data.getHorizontalPosition());
      y = offsetForPosition(box.y, box.height, h, data.getVerticalPosition());
    }
    return new FloatRect(x, y, w, h);
  }

  private static FloatRect fitNone(FloatRect box, ReplacedElementStyle data, float sw,
      float sh) {
    float x = offsetForPosition(box.x, box.width, sw, data.getHorizontalPosition());
    float y = offsetForPosition(box.y, box.height, sh, data.getVerticalPosition());
    return new FloatRect(x, y, sw, sh);
  }

  /**
   * Returns the start coordinate of a span of size w inside spanWidth. A percentage is resolved
   * against the free space, spanWidth - w. A percent-like value multiplies the free space
   * directly: start 0, span 200, w 100, value 0.5 gives 50. Any other value is an absolute offset
   * from start, and a negative free space moves the content before start.
   */
  private static float offsetForPosition(float start, float spanWidth, float w, LengthValue position) {
    final float result;
    if (position.isPercentage())
      result = start + position.resolve(spanWidth - w);
    else if (position.isPercentLike())
      result = start + ((spanWidth - w) * position.value);
    else
      result = start + position.value;
    return result;
  }

  /**
   * startX holds the end y coordinate and startY the end x coordinate, and they are used that way
   * below. thickness is 6 units in pixels, and the tail starts two thicknesses left of the anchor.
   */
  private void paintBubbleLine(Graphics2D graphics2d, LayoutBox bl) {
    BubbleLine bubbleLine = bl.getLineBox();
    float width = bubbleLine.getBubbleTarget().value;
    Color paint = bubbleLine.getColor();
    if ((width > 0) && (paint != null)) {
      final float lineX = bubbleLine.getAnchorX();
      final float endY = bubbleLine.getAnchorY();
      final float startY = bubbleLine.getEndX();
      final float startX = bubbleLine.getEndY();
      final float thickness = getContext().toPixels(6.0F);
      final AffineTransform z = getContext().getViewTransform();
      // The width is snapped in device space and converted back for the stroke. corr shifts the
      // line by half a pixel so that the snapped stroke covers whole pixels.
      width = unitConverter.applyRounding(width, PixelSnapper.ZERO_SNAP, true, true, z);
      float offset = unitConverter.untransformValue(width, true, true, z);
      float corr = unitConverter.halfPixelOffset(width);
      graphics2d.setColor(paint);
      Stroke st = graphics2d.getStroke();
      final boolean dashed = bubbleLine.isDashed();
      graphics2d.setStroke(getBubbleRenderer().strokeFor(offset));

      // Pure stroke control stops the renderer from normalizing the already snapped coordinates.
      final Object z1 = graphics2d.getRenderingHint(RenderingHints.KEY_STROKE_CONTROL);
      graphics2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
          RenderingHints.VALUE_STROKE_PURE);
      Line2D.Float l2 = bubbleLine.getTailLine();
      // bicubic interpolation only when scaled down
      final Object z2 = graphics2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
      if ((z == null) || (z.getScaleX() >= 1))
        graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      else
        graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                    RenderingHints.VALUE_INTERPOLATION_BICUBIC);

      l2.setLine(lineX - (thickness * 2), startX, lineX, endY + thickness);
      unitConverter.snapLine(l2, true, z);
      l2.y1 += corr;
      l2.y2 += corr;
      unitConverter.untransformLine(l2, true, z);
      Paint lastPaint = null;
      if (dashed) {
        lastPaint = graphics2d.getPaint();
        BufferedImage pattern = getBubbleRenderer().getBubbleImage(paint, offset);
        TexturePaint t = new TexturePaint(pattern,
            new Rectangle2D.Double(lineX - (thickness * 2), startX, pattern.getWidth(), offset));
        graphics2d.setPaint(t);
        // the pattern runs horizontally, so a horizontal line of the same length is drawn rotated
        final double deltaY = l2.getY2() - l2.getY1();
        final double deltaX = l2.getX2() - l2.getX1();
        final double hypo = Math.sqrt(Math.pow(deltaY, 2) + Math.pow(deltaX, 2));
        Line2D.Double toRotate = new Line2D.Double(l2.getX1(), l2.getY1(), l2.getX1() + hypo, l2.getY1());
        // A vertical tail, where deltaX is 0, gets angle 0. The pivot is moved by half the stroke
        // width, up or down depending on the sign of the angle.
        double a = (deltaX != 0) ? Math.atan(deltaY / deltaX) : 0;
        final AffineTransform saved = graphics2d.getTransform();
        graphics2d.rotate(a, l2.getX1(), l2.getY1() + ((a < 0) ? (double) (offset / 2f) : (-offset / 2f)));
        graphics2d.draw(toRotate);
        graphics2d.setTransform(saved);
      } else {
        graphics2d.draw(l2);
      }
      l2 = bubbleLine.getBodyLine();
      // The body line runs horizontally from the tail start to the end x. When dashed, it reuses
      // the texture paint set for the tail.
      l2.setLine(lineX - (thickness * 2), startX, startY, startX);
      unitConverter.snapLine(l2, true, z);
      l2.y1 += corr;
      l2.y2 += corr;
      unitConverter.untransformLine(l2, true, z);
      graphics2d.draw(l2);
      if (lastPaint != null)
        graphics2d.setPaint(lastPaint);
      if (st != null) {
        graphics2d.setStroke(st);
      }
      // A missing interpolation hint cannot be restored, so nearest neighbour is set and a single
      // warning is logged.
      if (z2 != null) {
        graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, z2);
      } else {
        getLog().warnNonRepeating( INTERPOLATION_WARNING );
        graphics2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      }
      if (z1 != null)
        graphics2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, z1);
      //paint arrowhead
      if (bubbleLine.getLineEnd() == BubbleLine.LineEnd.BUBBLE_END_ARROW) {
        final float s = getContext().toPixels(6.0F);
        // An upward orientation gets a filled arrow; any other gets an outlined one.
        if (bubbleLine.isOrientationUp())
          ArrowPainter.getInstance().fillArrow(graphics2d, startY - (s / 2f), startX - 1, s, s, paint);
        else
          ArrowPainter.getInstance().drawArrow(graphics2d, startY - (s / 2f), startX - 1, s, s, paint);
      }
    }
  }

  private void paintEllipsisDots(Graphics2D graphics2d, LayoutBox root) {
    FloatRect bounds = root.getPaddingRectangle();
    // A 28x8 block at the bottom right of the padding box, moved by the line offset. Three 4x4
    // dots at x+4, x+12 and x+20, with y+2, leave 4-unit gaps and centre the dots vertically,
    // since 2+4+2 = 8.
    float x = bounds.x + bounds.width - 28.0F;
    float y = bounds.y + bounds.height + BubbleLine.lineOffsetOf(root) - 8.0F;
    // background box of 28 x 8 with three black dots
    graphics2d.setColor(root.getEffectiveBackgroundColor());
    Rectangle2D.Float tiny = new Rectangle2D.Float();
    tiny.setRect(x, y, 28.0F, 8.0F);
    graphics2d.fill(tiny);

    graphics2d.setColor(Color.BLACK);
    float tinyY = y + 2.0F;

    tiny.setRect(x + 4.0F, tinyY, 4.0F, 4.0F);
    graphics2d.fill(tiny);
    tiny.setRect(x + 12.0F, tinyY, 4.0F, 4.0F);
    graphics2d.fill(tiny);
    tiny.setRect(x + 20.0F, tinyY, 4.0F, 4.0F);
    graphics2d.fill(tiny);
  }

  private boolean needsPainting(LayoutBox root, Graphics2D g2d) {
    if (!root.isVisible())
      return false;
    if (ignoreClip)
      return true;
    // Split inline boxes always pass, because each fragment is tested on its own later.
    if ((root.isInline()) && ((InlineTextBox) root).isLineSplitted())
      return true;
    return isVisibleIn(root, root.getPaintBounds(), g2d);
  }

  private boolean isVisibleIn(LayoutBox box, Rectangle2D r, Graphics2D g2d) {
    return (r != null) && isVisibleRect(box, r.getX(), r.getY(), r.getWidth(), r.getHeight(), g2d);
  }

  private boolean isVisibleRect(LayoutBox box, double x, double y, double w, double h, Graphics2D g2d) {
    // in paginated output, boxes with the paint group flag are tested via their page
    if (getContext().isPaginated() && box.hasPaintGroupFlag())
      box = box.getPage();
    // Coordinates are rounded to ints, and width and height are at least 1. A 0.3-wide box is
    // tested as 1 wide, so zero-size boxes still hit the clip. After the page substitution, the
    // page's visibility is tested.
    return box.isVisible() && (ignoreClip || g2d.hitClip((int) Math.round(x), (int) Math.round(y),
        (int) Math.round(Math.max(w, 1)), (int) Math.round(Math.max(h, 1))));
  }

  /**
   * When the graphics have no clip, the page's bleed or page area, or the view area, is installed
   * and returned, so there is always a shape to restore.
   */
  private Shape currentClipFor(Graphics2D g2d, LayoutBox box) {
    Shape clip = g2d.getClip();
    if (clip == null) {
      if (getContext().isPaginated()) {
        if ((!box.getPage().isClipped()))
          clip = box.getPage().getBleedArea();
        else
          clip = box.getPage().getPageArea2();
      } else {
        clip = box.getContinuousContainer().getRectangle();
      }
      g2d.clip(clip);
    }
    return clip;
  }

  private void restoreClip(Shape oldClip, Graphics2D g2d) {
    if (oldClip != null) {
      // Null means nothing was saved. An equal clip is not set again.
      if ((!oldClip.equals(g2d.getClip())))
        g2d.setClip(oldClip);
    }
  }

  public static class ErrorReporter {

    public void reportError(Throwable ex, LayoutBox box, String message) {
      box.getLog().throwable(ex, message);
    }

    /**
     * Reports the error <code>ex</code> that occurred for the
     * <code>box</code> to the log of the box.
     *
     * @param ex       the error that occurred
     * @param box      the box involved in the error
     * @param message  the message to log
     * @param hasFatal flag passed on to the log
     * @see #reportError(Throwable, LayoutBox , String)
     */
    public void reportErrorWithFlag(Throwable ex, LayoutBox box, String message, boolean hasFatal) {
      box.getLog().throwable(ex, message, hasFatal);
    }

  }

  public static class FragmentPainter {

    public void paintFragment(ImageContent content, LayoutBox box, Graphics2D graphics2d,
                              float x, float y, float width, float height) {
      content.paint(graphics2d, x, y, width, height);
    }

  }

}
