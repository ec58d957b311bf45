/*
 * Paints a tree of CSS layout boxes onto a Java2D Graphics2D, either the whole continuous view or
 * one page, by recursing through paintBoxInternal. For each box it applies the box's transform and
 * clips, then draws shadows, backgrounds, borders, outlines and selection fills. It then paints
 * the contents: replaced elements, text runs, list and anchor markers, and column rules. A
 * stacking root also sorts its descendants into buckets by stack level, float and inline status,
 * and paints the out-of-bucket boxes by replaying their ancestors' transforms and clips as a clip
 * chain. Registered hooks and view-root listeners are called before and after each box, and the
 * lazily created helpers (group painter, error handler, shape painter, fast-table painter) can be
 * swapped through their setters.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.css.CssProperty;
import com.dallator.util.ListenerList;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.PaintHelper;
import com.dallator.util.awt.PixelAligner;
import com.dallator.util.dom.LazyRange;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.ToggleIconPainter;
import com.dallator.xml.core.view.css.AnchorMarkerData;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.ContinuousBoxView;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.CssWhitespaceCursor;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.StyledText;
import com.dallator.xml.core.view.css.SubtreeTraitsManager;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BackgroundPainting;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderPainter;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.boxes.ColumnRule;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.boxgroup.InnerXhtmlBoxGroup;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.changebar.ChangeBarShape;
import com.dallator.xml.core.view.css.decoration.TextRun;
import com.dallator.xml.core.view.css.image.LoadedImage;
import com.dallator.xml.core.view.css.layout.ColumnRuleStyle;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementStyle;
import com.dallator.xml.core.view.css.table.FastTablePainter;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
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
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * Implements the painting features for most BlockBox instances. Delegates the
 * painting of additional features to other dedicated helper classes.
 */
public class BoxPainter
{
  /**
   * Reports throwables to the log of the box's view root.
   */
  public static class ErrorHandler2
  {
    /**
     * Forwards to the log of the box's view root. The box serves only to reach that log, so it
     * must not be null.
     */
    public void reportError(Throwable throwable, BlockBox source, String message)
    {
      source.getViewRoot().getLog().throwable(throwable, message);
    }

    /**
     * Same as the three-argument form, with the suppress flag passed to the log unchanged.
     */
    public void reportError(Throwable throwable, BlockBox source, String message, boolean suppress)
    {
      source.getViewRoot().getLog().throwable(throwable, message, suppress);
    }
  }

  /**
   * Handles the painting of images.
   */
  public static class ShapePainter
  {
    /**
     * Default image painting: the whole image is drawn scaled into the given rectangle. The box is
     * not used here, but an instance installed through setShapePainter receives it.
     */
    public void paintShape(LoadedImage image, BlockBox box, Graphics2D g, float x, float y, float width, float height)
    {
      image.draw(g, x, y, width, height);
    }
  }

  /**
   * Logged once through warningNonRepeating when paintBubble finds no interpolation hint to
   * restore.
   */
  private static final String INTERPOLATION_WARNING = "Rendering hint 'INTERPOLATION' was null when painting a bubble line. Reset to default.";

  /**
   * Zero alpha, used as the foreground of the row-selection pilcrow so the glyph itself paints
   * nothing visible.
   */
  private static final java.awt.Color TRANSPARENT = new java.awt.Color(0, 0, 0, 0);

  /**
   * Source of the log, tag creator, transforms, toolkits and listeners used throughout painting.
   */
  private final ViewRoot viewRoot;

  /**
   * Read once at construction. It snaps selection rectangles and bubble lines to the device pixel
   * grid of the view transform.
   */
  private final PixelAligner gridAlign;

  /**
   * Shared and mutable: paintMultiColumn sets its color, style, width and length before each
   * multi-column box, so values left from an earlier box do not carry over.
   */
  private final ColumnRule columnLayout = new ColumnRule();

  /**
   * Draws the anchor toggle icon at the border-box corner of anchor boxes.
   */
  private final ToggleIconPainter anchorHelper = new ToggleIconPainter();

  /**
   * Every registered hook; null until the first addPaintHook, so each fire method checks for null.
   */
  private ListenerList<PaintGroupPainter> paintHooks;

  /**
   * The subset of hooks that are also LayerPainter instances. They are called around a box's
   * contents and around each inline text run.
   */
  private ListenerList<LayerPainter> nodePaintHooks;

  private ErrorHandler2 errorHandler;

  private ShapePainter shapePainter;

  private FastTablePainter fastTablePainter;

  /**
   * Read by paintTextRun: when set and the current clip is not rectilinear, text is clipped to its
   * own enlarged bounds.
   */
  private boolean debugOutline;

  /**
   * Created lazily by getGroupPainter with this painter as its back reference.
   */
  private PaintGroupRenderer groupPainter;

  /**
   * Creates a new painter for the given ViewRoot instance.
   */
  public BoxPainter(ViewRoot viewRoot)
  {
    this.viewRoot = viewRoot;
    // The reference is kept, so a different aligner returned by the view root afterwards is not
    // seen by this painter.
    this.gridAlign = viewRoot.getGridAlign();
  }

  /**
   * Controls whether text is clipped to its bounds when the current clip is
   * not rectilinear.
   */
  public void setDebugOutline(boolean debugOutline)
  {
    this.debugOutline = debugOutline;
  }

  /**
   * Returns whether text is clipped to its bounds when the current clip is not
   * rectilinear.
   */
  public boolean isDebugOutline()
  {
    return debugOutline;
  }

  /**
   * Returns the current paint-group helper which paints the visual effects.
   */
  public PaintGroupRenderer getGroupPainter()
  {
    // Created on first use. A painter set earlier through setGroupPainter is kept, and setting
    // null makes the next call build a fresh default.
    if (groupPainter == null)
    {
      groupPainter = new PaintGroupRenderer(this, false);
    }
    return groupPainter;
  }

  /**
   * Replaces the paint-group helper.
   */
  public void setGroupPainter(PaintGroupRenderer painter)
  {
    this.groupPainter = painter;
  }

  /**
   * Adds a paint hook. Depending on its bookmark mode, it is also registered at
   * the inner XHTML box group.
   */
  public void addPaintHook(PaintGroupPainter hook)
  {
    // A null hook is ignored without error.
    if (hook != null)
    {
      // A LayerPainter goes into both lists, so it receives the layer callbacks as well as the
      // background and foreground callbacks.
      if (hook instanceof LayerPainter)
      {
        if (nodePaintHooks == null)
        {
          nodePaintHooks = new ListenerList<>();
        }
        nodePaintHooks.add((LayerPainter) hook);
      }
      if (paintHooks == null)
      {
        paintHooks = new ListenerList<>();
      }
      paintHooks.add(hook);
      // The bookmark mode decides whether the hook is also handed to the inner XHTML box group.
      // ALL registers it as is, BOOKMARKS_ENABLED first switches the group to bookmarks-only, and
      // any other mode registers nothing. The cast requires the view root to hold a group of that
      // type under GROUP_KEY.
      switch (hook.getBookmarkMode())
      {
        case ALL:
          ((InnerXhtmlBoxGroup) viewRoot
            .getBoxGroup(InnerXhtmlBoxGroup.GROUP_KEY))
            .paintBefore(hook);
          break;
        case BOOKMARKS_ENABLED:
          InnerXhtmlBoxGroup boxGroup = (InnerXhtmlBoxGroup) viewRoot
            .getBoxGroup(InnerXhtmlBoxGroup.GROUP_KEY);
          boxGroup.setBookmarksOnly(true);
          boxGroup.paintBefore(hook);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Removes the given paint hook.
   */
  public void removePaintHook(PaintGroupPainter hook)
  {
    // Removing a hook that was never added is harmless for the two lists, since
    // ListenerList.remove is called only when the list exists.
    if (hook != null)
    {
      if (hook instanceof LayerPainter)
      {
        if (nodePaintHooks != null)
        {
          nodePaintHooks.remove((LayerPainter) hook);
        }
      }
      if (paintHooks != null)
      {
        paintHooks.remove(hook);
      }
      // Mirrors the switch in addPaintHook and calls paintAfter on the inner XHTML box group for
      // the same two modes.
      switch (hook.getBookmarkMode())
      {
        case ALL:
          ((InnerXhtmlBoxGroup) viewRoot
            .getBoxGroup(InnerXhtmlBoxGroup.GROUP_KEY)).paintAfter(hook);
          break;
        case BOOKMARKS_ENABLED:
          InnerXhtmlBoxGroup boxGroup = (InnerXhtmlBoxGroup) viewRoot
            .getBoxGroup(InnerXhtmlBoxGroup.GROUP_KEY);
          boxGroup.setBookmarksOnly(true);
          boxGroup.paintAfter(hook);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Returns the live list, not a copy, or null if no hook was ever added.
   */
  public final ListenerList<PaintGroupPainter> getPaintHooks()
  {
    return paintHooks;
  }

  /**
   * Calls paintBackground of each hook with the box. paintBoxInternal calls this after the box
   * transform is applied and before anything of the box is drawn.
   */
  private void paintBeforeHooks(BlockBox target, Graphics2D g)
  {
    if (paintHooks != null)
    {
      paintHooks.fireEvent(target, g,
        (hook, box, g2) -> ((PaintGroupPainter) hook).paintBackground((BlockBox) box, (Graphics2D) g2));
    }
  }

  /**
   * Calls paintForeground of each hook. paintBoxInternal calls it last, after the box transform
   * has been restored.
   */
  private void paintAfterHooks(BlockBox target, Graphics2D g)
  {
    if (paintHooks != null)
    {
      paintHooks.fireEvent(target, g,
        (hook, box, g2) -> ((PaintGroupPainter) hook).paintForeground((BlockBox) box, (Graphics2D) g2));
    }
  }

  /**
   * Calls paintUnder on each LayerPainter. paintBoxInternal uses it just before a box's contents,
   * and paintInlineBox uses it just before a text fragment.
   */
  void paintNodeBeforeHooks(BlockBox target, Graphics2D g)
  {
    if (nodePaintHooks != null)
    {
      nodePaintHooks.fireEvent(target, g,
        (hook, box, g2) -> ((LayerPainter) hook).paintUnder((BlockBox) box, (Graphics2D) g2));
    }
  }

  /**
   * Counterpart of paintNodeBeforeHooks, calling paintOver right after the contents or text run.
   */
  void paintNodeAfterHooks(BlockBox target, Graphics2D g)
  {
    if (nodePaintHooks != null)
    {
      nodePaintHooks.fireEvent(target, g,
        (hook, box, g2) -> ((LayerPainter) hook).paintOver((BlockBox) box, (Graphics2D) g2));
    }
  }

  /**
   * Returns the error handler that captures throwables from the replaced
   * element paint provider. Provides a default instance.
   */
  public ErrorHandler2 getErrorHandler()
  {
    // Created on first use, so setErrorHandler(null) makes the next call return a new default.
    if (errorHandler == null)
    {
      errorHandler = new ErrorHandler2();
    }
    return errorHandler;
  }

  /**
   * Sets the error handler.
   *
   * @param errorHandler may be null
   */
  public void setErrorHandler(ErrorHandler2 errorHandler)
  {
    this.errorHandler = errorHandler;
  }

  /**
   * Returns the image painter. Provides a default instance.
   */
  public ShapePainter getShapePainter()
  {
    if (shapePainter == null)
    {
      shapePainter = new ShapePainter();
    }
    return shapePainter;
  }

  /**
   * Injects an application-specific image painter.
   */
  public void setShapePainter(ShapePainter shapePainter)
  {
    this.shapePainter = shapePainter;
  }

  /**
   * Returns the painter helper for fast tables. Provides a default instance if
   * necessary.
   */
  public FastTablePainter getFastTablePainter()
  {
    if (fastTablePainter == null)
    {
      fastTablePainter = new FastTablePainter();
    }
    return fastTablePainter;
  }

  /**
   * Sets the new painter helper for fast tables.
   */
  public void setFastTablePainter(FastTablePainter fastTablePainter)
  {
    this.fastTablePainter = fastTablePainter;
  }

  /**
   * Paints the Continuous Box View instance of this document.
   */
  public void paintContinuousBox(Graphics2D g)
  {
    // Nothing is painted when the view root has no continuous box. The box is its own stacking
    // root, and painting goes into a copy so clips and transforms applied inside cannot leak into
    // g.
    ContinuousBoxView continuousBox = viewRoot.getContinuousBox();
    if (continuousBox != null)
    {
      Graphics2D copy = (Graphics2D) g.create();
      paintBox(continuousBox, continuousBox, copy);
      copy.dispose();
    }
  }

  /**
   * Produces the graphics representation of the given page.
   */
  public void paintPage(int pageIndex, Graphics2D g)
  {
    // An index with no page yields null and paints nothing.
    PageBox page = viewRoot.getPage(pageIndex);
    if (page != null)
    {
      paintPageBox(page, g);
    }
  }

  /**
   * Produces the graphics representation of the given page.
   */
  public void paintPageBox(PageBox page, Graphics2D g)
  {
    // Content is clipped to the bleed bounds on a copy. The visibility test uses the original g,
    // so it checks the page against the caller's clip rather than the bleed clip.
    Graphics2D copy = (Graphics2D) g.create();
    copy.clip(page.getBleedBounds());
    if (isPaintVisible(page, g))
    {
      paintBox(page, page, copy);
    }
    copy.dispose();
    
    // PDF page boxes are painted only if wanted.
    if (viewRoot.getShowPDFPageBoxes() || page.hasMarks())
    {
      // Page boxes and marks use a second copy clipped to the sheet bounds instead of the bleed
      // bounds, and are drawn after and over the content.
      Graphics2D boxes = (Graphics2D) g.create();
      boxes.clip(page.getSheetBounds());
      page.paintPageBox(boxes, viewRoot.getTagCreator());
      page.paintMarks(boxes, viewRoot.getTagCreator());
      boxes.dispose();
    }
  }

  /**
   * Collects the positioned descendants (to be painted later) and arranges them
   * in buckets depending on their Z index and type.
   */
  private PaintLayers buildPaintLists(BlockBox box)
  {
    // Inline boxes without their own stacking context, and boxes painted out of flow, use
    // NO_ABS_AND_CREATE. Their positioned and stacking descendants are skipped here, because the
    // stacking root above them collects those. Every other root uses ALL.
    PaintLayers layers = new PaintLayers();
    PaintMode mode;
    if (box.isInline() && !box.getEstablishesStackingContext()
      || isPaintedOutOfFlow(box))
    {
      mode = PaintMode.NO_ABS_AND_CREATE;
    }
    else
    {
      mode = PaintMode.ALL;
    }
    collectPaintLists(layers, box, mode);
    return layers;
  }

  /**
   * Fills the buckets with their intended descendants.
   * <p>
   * Descendants of boxes painted out of flow are examined again for positioned
   * or stacked boxes, since these may have a different Z index than their
   * ancestor.
   *
   * @param box  the starting point of the examination
   * @param mode determines the expected type of descendants
   */
  private void collectPaintLists(PaintLayers layers, BlockBox box,
    PaintMode mode)
  {
    for (BlockBox child = box.getFirstChild(); child != null; child = child
      .getNextSibling())
    {
      // The mode decides per child whether it is classified, only searched through, or skipped
      // together with its subtree.
      PaintStep step = mode.selectStep(child);
      if (step == PaintStep.ITERATE)
      {
        // This subtree is only partly in the wanted group, and its deeper
        // descendants must be evaluated.
        collectPaintLists(layers, child, mode);
      }
      else if (step == PaintStep.PROCESS)
      {
        // Stacking contexts are bucketed by the sign of their stack level and not searched
        // further, because painting them as roots collects their own descendants. For example,
        // level -2 goes to the negative bucket, 0 to zero and 5 to positive.
        if (child.getEstablishesStackingContext())
        {
          int stackLevel = child.getStackLevel();
          if (stackLevel < 0)
          {
            layers.addNegative(child);
          }
          else if (stackLevel > 0)
          {
            layers.addPositive(child);
          }
          else
          {
            layers.addZero(child);
          }
        }
        else if (isPaintedOutOfFlow(child))
        {
          // Out-of-flow boxes without a stacking context: non-positioned independent inlines, flex
          // items and grid items go to the inline bucket, non-positioned floats go to the float
          // bucket, and the rest, positioned ones included, go to the zero bucket.
          if (!child.isPositioned()
            && (child.isIndependentInline() || child.isFlexItem()
            || child.isGridItem()))
          {
            layers.addInline(child);
          }
          else if (!child.isPositioned() && child.isFloatedBox())
          {
            layers.addFloat(child);
          }
          else
          {
            layers.addZero(child);
          }
          // The child will sort only its non-positioned descendants as its own root, so this root
          // searches inside it for positioned or stacking boxes. In NO_ABS_AND_CREATE mode such
          // boxes are excluded, so the search is skipped.
          if (mode != PaintMode.NO_ABS_AND_CREATE)
          {
            collectPaintLists(layers, child, PaintMode.ONLY_ABS_AND_CREATE);
          }
        }
        else if (child.isInline())
        {
          // Inline children are painted through the inline bucket, which paintContents draws after
          // the in-flow block children and floats.
          layers.addInline(child);
          if (mode != PaintMode.NO_ABS_AND_CREATE)
          {
            collectPaintLists(layers, child, PaintMode.ONLY_ABS_AND_CREATE);
          }
        }
        else
        {
          // Plain in-flow block children are painted by paintNonStackingChildren, so only their
          // descendants are searched, in the same mode.
          collectPaintLists(layers, child, mode);
        }
      }
    }
  }

  /**
   * Returns whether the box is painted apart from the normal flow of its
   * parent without establishing a stacking context.
   */
  private boolean isPaintedOutOfFlow(BlockBox box)
  {
    // Positioned and floated boxes count only when paint reordering is not avoided. Page floats,
    // independent inlines, flex items and grid items always count. A box that establishes a
    // stacking context never counts, because it is bucketed by stack level instead.
    return (box.isPositioned() && !box.isPaintReorderingAvoid()
      || box.isFloatedBox() && !box.isPaintReorderingAvoid() || box.isPageFloat()
      || box.isIndependentInline() || box.isFlexItem() || box.isGridItem())
      && !box.getEstablishesStackingContext();
  }

  /**
   * PROCESS classifies the child, ITERATE searches only its children, and SKIP drops the child and
   * its whole subtree.
   */
  private enum PaintStep
  {
    PROCESS, ITERATE, SKIP
  }

  /**
   * Strategy for which children collectPaintLists classifies at each level.
   */
  private enum PaintMode
  {
    ALL
    {
      @Override
      public PaintStep selectStep(BlockBox box)
      {
        return PaintStep.PROCESS;
      }
    },
    /**
     * Used for inline or out-of-flow roots: positioned and stacking children are dropped with
     * their subtrees, and all others are classified.
     */
    NO_ABS_AND_CREATE
    {
      @Override
      public PaintStep selectStep(BlockBox box)
      {
        return (!isStackingOrPositioned(box)) ? PaintStep.PROCESS
          : PaintStep.SKIP;
      }
    },
    /**
     * Used when searching inside an already bucketed box: positioned or stacking descendants are
     * classified, and every other box is looked through without being collected.
     */
    ONLY_ABS_AND_CREATE
    {
      @Override
      public PaintStep selectStep(BlockBox box)
      {
        return isStackingOrPositioned(box) ? PaintStep.PROCESS
          : PaintStep.ITERATE;
      }
    };

    abstract public PaintStep selectStep(BlockBox box);

    /**
     * A positioned box whose paint reordering is avoided counts only if it also establishes a
     * stacking context.
     */
    protected final boolean isStackingOrPositioned(BlockBox box)
    {
      return box.isPositioned() && !box.isPaintReorderingAvoid()
        || box.getEstablishesStackingContext();
    }
  }

  /**
   * Collects the transforms and clips of the ancestors of the given box up to
   * the scope box, innermost first.
   *
   * @param box   the box to be painted
   * @param scope the box whose painting paints the given box
   * @return the steps, or null if there are none
   */
  private ArrayList<ClipStep> computeClipChain(BlockBox box, BlockBox scope)
  {
    ArrayList<ClipStep> chain = null;
    // The walk starts at the box's parent, because the box's own transform and clips are applied
    // by paintBoxInternal when the box is painted.
    BlockBox parent = box.getParent();
    BlockBox boundary = null;
    while (parent != null && parent != scope)
    {
      AffineTransform transform = parent.getTransformationMatrix();
      BoxRect boxClip = parent.determineBoxClip();
      Shape contentClip = parent.determineContentClip();
      Shape clipPath = parent.getClipPathShape();
      AffineTransform lineTransform = computeInlineTransform(parent);
      // The containing block is looked up lazily, at most once per call, and only when some
      // ancestor actually has a content clip.
      if (contentClip != null)
      {
        // The content clip of an ancestor inside the box's containing block
        // does not apply to the box.
        if (boundary == null)
        {
          boundary = box.getContainingBlockBox();
        }

        // An ancestor lying inside the box's containing block does not clip the box. So a
        // positioned box escapes the content clips of wrappers between itself and its containing
        // block, while clips at or above that block still apply.
        if (parent.isDescendantOf(boundary))
        {
          contentClip = null;
        }
      }

      // Ancestors contributing nothing are left out, so the chain stays null when no ancestor up
      // to the scope transforms or clips.
      if (transform != null || boxClip != null || contentClip != null
        || clipPath != null || lineTransform != null)
      {
        if (chain == null)
        {
          chain = new ArrayList<>();
        }
        chain.add(
          new ClipStep(transform, boxClip, contentClip, clipPath, lineTransform));
      }
      parent = parent.getParent();
    }

    // The parent is non-null here only if the walk stopped at the scope. If the scope is not an
    // ancestor, the walk runs past the tree root and the scope's inline scaling is not added.
    if (parent != null)
    {
      // Also applies the inline scaling of the scope box itself.
      AffineTransform lineTransform = computeInlineTransform(parent);
      if (lineTransform != null)
      {
        if (chain == null)
        {
          chain = new ArrayList<>();
        }
        chain.add(new ClipStep(null, null, null, null, lineTransform));
      }
    }
    // The chain runs innermost ancestor first. applyClips walks it backwards so the outermost
    // ancestor's step is applied first.
    return chain;
  }

  /**
   * Computes the scaling transform of inline-aligned content of the given box
   * around its alignment point.
   *
   * @return the transform, or null if the box has no such scaling
   */
  private AffineTransform computeInlineTransform(BlockBox box)
  {
    // A transform exists only when the inline content was shrunk and at least one line exists;
    // otherwise null is returned and no step is added.
    if (box.hasInlineFormattingData())
    {
      InlineFormattingData inlineData = box.getInlineFormattingData();
      LineBox lineBox = inlineData.getLastLine();
      if (inlineData.isShrunk() && lineBox != null)
      {
        // The fixed point's x is the start edge of the content box: the left edge for
        // left-to-right, the right edge otherwise.
        double x = box.getContentBoxX();
        if (!box.isLeftToRightDirection())
        {
          x += box.getContentBoxWidth();
        }
        double y = 0.0;
        boolean keepVerticalScale = false;
        // Each group of align-content codes puts the fixed point's y at the middle, the top or the
        // bottom of the content box. One code keeps the vertical scale at 1 with y left at 0, and
        // any other value uses the last line's baseline offset plus its descent.
        switch (box.getCSSNumericalStringValue(CssProperty.ALIGN_CONTENT))
        {
          case 167:
          case 457:
          case 459:
            y = box.getContentBoxY() + box.getContentBoxHeight() / 2.0F;
            break;
          case 378:
          case 454:
          case 458:
            y = box.getContentBoxY();
            break;
          case 379:
          case 453:
            y = box.getContentBoxY() + box.getContentBoxHeight();
            break;
          case 460:
            // scales horizontally only
            keepVerticalScale = true;
            break;
          default:
            y = lineBox.getBaselineOffset() + lineBox.getDescent();
            break;
        }
        // Translating to the fixed point, scaling and translating back scales about that point.
        // For example, scale 0.8 with x=100 and y=50 maps (200, 50) to (180, 50) and leaves (100,
        // 50) in place.
        double scale = inlineData.getTextScale();
        AffineTransform m = AffineTransform.getTranslateInstance(x, y);
        m.concatenate(AffineTransform.getScaleInstance(scale,
          keepVerticalScale ? 1.0 : scale));
        m.concatenate(AffineTransform.getTranslateInstance(-x, -y));
        return m;
      }
    }
    return null;
  }

  /**
   * This method applies the paint shrink chain to the graphics context.
   *
   * @param chain the non-null chain as reported by
   *              #computeClipChain(BlockBox,BlockBox).
   * @param g     the context to be adjusted
   * @return false if a transform step cannot be inverted
   */
  private boolean applyClips(ArrayList<ClipStep> chain, Graphics2D g)
  {
    // Each step applies its inline scaling first, then the box clip, content clip and clip path,
    // and finally the ancestor's transform, so deeper steps work in the space the outer steps set
    // up.
    for (int i = chain.size() - 1; i >= 0; i--)
    {
      ClipStep step = chain.get(i);
      if (step.inlineTransform != null && !step.inlineTransform.isIdentity())
      {
        try
        {
          // The inverse is computed only to test invertibility. A singular scale, such as a text
          // scale of 0, aborts with g already partly changed, and paintTransformedChildren
          // restores the saved transform and clip.
          step.inlineTransform.createInverse();
        }
        catch (NoninvertibleTransformException e)
        {
          // The painting would be useless in this case.
          return false;
        }
        g.transform(step.inlineTransform);
      }
      if (step.boxClip != null)
      {
        g.clip(step.boxClip);
      }
      if (step.contentClip != null)
      {
        g.clip(step.contentClip);
      }
      if (step.clipPath != null)
      {
        g.clip(step.clipPath);
      }
      if (step.transform != null)
      {
        g.transform(step.transform);
      }
    }
    return true;
  }

  /**
   * Paints the box and its descendants.
   *
   * @param root the root of the current stacking context
   */
  private void paintBox(BlockBox box, BlockBox root, Graphics2D g)
  {
    paintBoxInternal(box, root, g, false);
  }
  /**
   * Paints the box and its descendants. Unless isIncomplete is set, the box's
   * paint group is painted instead if the group painter handles it.
   */
  void paintBoxInternal(BlockBox box, BlockBox root, Graphics2D g, boolean isIncomplete)
  {
    // A box whose paint group the group painter accepts is painted entirely by that painter, and
    // the method returns. If paintGroup returns false, painting falls through to the direct path
    // below. Passing true forces the direct path.
    if (!isIncomplete)
    {
      PaintGroup boxingGroup = box.getBoxViewPaintGroup();
      if (boxingGroup != null && getGroupPainter().paintGroup(g, boxingGroup))
      {
        return;
      }
    }
    AffineTransform matrix = box.getTransformationMatrix();
    AffineTransform transform = null;
    // An identity matrix is not applied and leaves the saved transform null, so nothing needs
    // restoring at the end.
    if (matrix != null && !matrix.isIdentity())
    {
      // Boxes with a non-invertible transform are not painted.
      try
      {
        matrix.createInverse();
      }
      catch (NoninvertibleTransformException e)
      {
        // Returning here comes before any listener or hook is called, so none of them hears about
        // a box with a singular transform.
        return;
      }
      // The transform saved here is restored near the end, after the post-paint listeners but
      // before paintAfterHooks. So foreground hooks run in the parent's coordinate space.
      transform = g.getTransform();
      g.transform(matrix);
    }
    // The root's paint listeners (e.g. the editor's string painter settings) are told of each box
    // painted, before and after it.
    viewRoot.firePrePaintListeners(box, g);
    paintBeforeHooks(box, g);
    Shape boxClip = null;
    BoxRect boxClipRect = box.determineBoxClip();
    Shape pathClip = box.getClipPathShape();
    // ensureClip returns the clip in force before this box, first installing a page or view clip
    // if there was none. restoreClip later returns to it, undoing both the box clip and the clip
    // path.
    if (boxClipRect != null || pathClip != null)
    {
      boxClip = ensureClip(g, box);
      if (boxClipRect != null)
      {
        g.clip(boxClipRect);
      }
      if (pathClip != null)
      {
        g.clip(pathClip);
      }
    }
    TableBox table = (box.isTable()) ? (TableBox) box : null;
    // With collapsed borders, the table's background is painted first, then every cell's row by
    // row, and the shared border grid is drawn once on top inside a Layout tag pair.
    // paintBoxBackground skips these boxes' own decorations, so the backgrounds are not painted
    // twice.
    if (table != null && table.hasCollapsedBorders())
    {
      paintTableBackground(box, g);
      TableRowBox2 row = table.getFirstRow(false);
      while (row != null)
      {
        TableCellBox cell = row.getFirstCell();
        while (cell != null)
        {
          paintTableBackground(cell, g);
          cell = cell.getNextCell();
        }
        row = row.getNextRow(false);
      }
      com.dallator.xml.core.util.BoxPainter tagger = viewRoot.getTagCreator();
      if (tagger != null)
      {
        tagger.drawMarker("Layout", box, g);
      }
      com.dallator.xml.core.view.css.table2.BorderPainter cb = table.getCollapsedBorders();
      if (cb != null)
      {
        cb.paint(g);
      }
      if (tagger != null)
      {
        tagger.drawPage(g);
      }
    }
    // The visibility test guards only the box's own decorations. Contents and descendants are
    // still painted, because they may overflow into the visible area.
    if (isPaintVisible(box, g))
    {
      paintBoxByType(box, g);
    }
    // resolve clip for contentbox
    Shape contentClip = null;
    // The content clip is set after the decorations, so borders and backgrounds are not cut by it,
    // but it applies to the contents, the layer hooks and the overflow dots.
    Shape cBoxClipRect = box.determineContentClip();
    if (cBoxClipRect != null)
    {
      contentClip = ensureClip(g, box);
      g.clip(cBoxClipRect);
    }
    paintNodeBeforeHooks(box, g);
    paintContents(box, root, g);
    paintNodeAfterHooks(box, g);
    
    BubbleData bubble = box.getBubbleData();
    // The overflow dots are drawn only for a negative bubble weight, still under the content clip.
    if (bubble != null && bubble.getWeight() < 0.0f)
    {
      paintOverflowDots(g, box);
    }
    // The clips are restored in reverse order: first back to the state before the content clip,
    // then to the state before the box clip and clip path.
    restoreClip(contentClip, g);
    restoreClip(boxClip, g);
    // Change bars are painted after the clips are lifted, so they can lie outside the box, but
    // still inside the box's transform.
    paintPageOrColumns(box, g);
    viewRoot.firePostPaintListeners(box, g);
    if (transform != null)
    {
      g.setTransform(transform);
    }
    paintAfterHooks(box, g);
  }

  /**
   * Paints the interior of the given BlockBox instance.
   *
   * @param root the root of the current stacking context
   */
  private void paintContents(BlockBox box, BlockBox root, Graphics2D g)
  {
    // A box is painted as exactly one of three kinds: a replaced element with its anchor marker, a
    // text box, or a container with markers and children.
    if (box.isReplacedElement())
    {
      paintReplacedElement(box, g);
      AnchorMarkerData markerData = box.getAnchorMarkerData();
      if (markerData != null && markerData.hasContent())
      {
        paintAnchorMarker(markerData, g);
      }
    }
    else if (box.isTextFormattingContext())
    {
      paintText(box, g);
    }
    else
    {
      if (box.isMultiColumnFormattingContext())
      {
        paintMultiColumn(box, g);
      }
      ListItemMarker marker = box.getListItemMarker();
      if (marker != null)
      {
        paintListMarker(box, marker, g);
      }
      AnchorMarkerData markerData = box.getAnchorMarkerData();
      if (markerData != null && markerData.hasContent())
      {
        paintAnchorMarker(markerData, g);
      }
      // Only a stacking root sorts its descendants. The order is negative stack levels, in-flow
      // block children, floats, inline-level boxes, level zero and positioned boxes, then positive
      // levels, so later groups paint over earlier ones. A non-root box paints its in-flow block
      // children only, and the rest are painted by its root.
      if (box == root)
      {
        PaintLayers layers = buildPaintLists(box);
        if (layers.negativeLayers != null)
        {
          paintTransformedChildren(layers.negativeLayers, root, g);
        }
        paintNonStackingChildren(box, root, g);
        if (layers.floatLayers != null)
        {
          paintTransformedChildren(layers.floatLayers, root, g);
        }
        if (layers.inlineLayers != null)
        {
          paintTransformedChildren(layers.inlineLayers, root, g);
        }
        if (layers.zeroLayers != null)
        {
          paintTransformedChildren(layers.zeroLayers, root, g);
        }
        if (layers.positiveLayers != null)
        {
          paintTransformedChildren(layers.positiveLayers, root, g);
        }
      }
      else
      {
        paintNonStackingChildren(box, root, g);
      }
      // The editable overlay text layout is drawn over the children, and only when overlay text is
      // enabled for an inline formatting context with editable content.
      if (viewRoot.isEnableOverlayText()
        && box.isInlineFormattingContext()
        && box.hasEditableContent())
      {
        box.getInlineFormattingData().getTextLayout().paint(g);
      }
    }
  }

  /**
   * Paints the given boxes, each with the transforms and clips of its
   * ancestors up to the root.
   */
  private void paintTransformedChildren(Collection<BlockBox> subgroup,
    BlockBox root, Graphics2D g)
  {
    for (BlockBox current : subgroup)
    {
      ArrayList<ClipStep> clip = computeClipChain(current, root);
      AffineTransform saved = null;
      Shape savedSelection = null;
      boolean ok = true;
      // The transform and clip are saved only when a chain exists, so a box with no transforming
      // or clipping ancestors paints straight into g. ensureClip may install a page or view clip
      // on g when it had none, and that shape is what gets restored.
      if (clip != null)
      {
        saved = g.getTransform();
        savedSelection = ensureClip(g, root);
        ok = applyClips(clip, g);
      }
      if (ok)
      {
        // Passing the box as its own root makes it sort its own out-of-flow descendants. It is
        // painted only if every inline scaling in its chain could be inverted.
        paintBox(current, current, g);
      }
      // Comparing with the current transform avoids a needless setTransform when painting left it
      // unchanged.
      if (saved != null && !saved.equals(g.getTransform()))
      {
        g.setTransform(saved);
      }
      restoreClip(savedSelection, g);
    }
  }

  private void paintNonStackingChildren(BlockBox box, BlockBox root,
    Graphics2D g)
  {
    // Paints, in document order and with the same root, exactly the children that
    // collectPaintLists does not put in a bucket: in-flow, non-inline boxes without a stacking
    // context.
    BlockBox child = box.getFirstChild();
    while (child != null)
    {
      if (!child.getEstablishesStackingContext() && !isPaintedOutOfFlow(child)
        && !child.isInline())
      {
        paintBox(child, root, g);
      }
      child = child.getNextSibling();
    }
  }

  private void paintBoxByType(BlockBox box, Graphics2D g)
  {
    // Block-level boxes paint their background, then bubble lines, then the break-style overlay.
    // Inline boxes split over lines paint per fragment, and unsplit inline boxes paint their
    // background like a block.
    if (!box.isInline())
    {
      paintBoxBackground(box, g);
      
      if (box.isBlockBoxView())
      {
        BlockBox bBox = box;
        BubbleData bubble = bBox.getBubbleData();
        // Only a box without a previous twin draws the bubble, so it appears once for a chain of
        // twins.
        if (bubble != null && !box.hasPreviousAnyTwin())
        {
          paintBubble(g, bBox);
        }
      }
      if (viewRoot.isEnableOverlayText() && box.hasBreakStyles())
      {
        viewRoot.getBreakPainter().paint(g, box);
      }
    }
    else
    {
      InlineBox ibox = (InlineBox) box;
      if (ibox.isLineSplitted())
      {
        InlineBox target = ibox;
        BaseFragment fragment = target.getFirstFragment();
        // Each fragment gets its own decorations and, for text fragments, its text run.
        while (fragment != null)
        {
          paintInlineBox(box, g, fragment);
          fragment = fragment.getParentBox();
        }
      }
      else
      {
        paintBoxBackground(box, g);
      }
    }
  }

  private void paintBoxBackground(BlockBox box, Graphics2D g)
  {
    // Boxes that need no box painting skip all three steps: decorations, the fast-table grid and
    // the empty-caret border.
    if (box.needsBoxPainting())
    {
      boolean paintDecor = true;
      TableBox table = null;
      if (box.isTableCell())
      {
        table = ((TableCellBox) box).getTable();
      }
      else if (box.isTable())
      {
        table = (TableBox) box;
      }
      // A cell of a table with collapsed borders, or such a table itself, gets its decorations
      // from paintTableBackground in paintBoxInternal instead.
      if (table != null && table.hasCollapsedBorders())
      {
        // painted together with the collapsed borders of the table
        paintDecor = false;
      }
      if (paintDecor)
      {
        paintBoxDecorations(box, g, box.getRepaintRectangle(), box.getBorder(),
          box.createBackground(), null);
      }
      // The fast-table painter runs only when the box is a fast-table context and its data has
      // been built.
      if (box.isFastTableFormattingContext()
        && box.getFastTableData() != null)
      {
        getFastTablePainter().paint(g, box);
      }
      if (box.isEmptyCaretBlockElement())
      {
        viewRoot.getStyleRangeManager().paintBorderBox(box, g);
      }
    }
  }

  private void paintInlineBox(BlockBox parent, Graphics2D g,
    BoxLayoutInfo child)
  {
    // A fragment's border and background are built from that fragment's geometry, so each line
    // piece of a split inline gets its own edges.
    InlineBox ibox = child.getInlineInfo();
    // Backgrounds
    if (ibox.needsBoxPainting())
    {
      BorderPainter border = BorderPainter.create(child);
      BackgroundPainting background = viewRoot.getBackgroundFactory().build(
        ibox, border, child);
      paintBoxDecorations(parent, g, ibox.getRepaintRectangle(), border,
        background, child);
    }
    // Text
    if (child instanceof InlineTextFragment)
    {
      BoxRect gridBox = child.getContentBox();
      float x = gridBox.x;
      float y = gridBox.y;
      String text = child.getText();
      if (text != null)
      {
        // Visibility is tested on the fragment's content-box origin and its inline width and
        // height, so off-screen line pieces are skipped.
        if (isAreaVisible(ibox, x, y, child.getInlineWidth(),
          child.getInlineHeight(), g))
        {
          paintNodeBeforeHooks(parent, g);
          paintTextRun(ibox, g, child, x, y, false);
          paintNodeAfterHooks(parent, g);
        }
      }
    }
  }

  void paintBoxDecorations(BlockBox box, Graphics2D g,
    Rectangle rect, BorderPainter border, BackgroundPainting background,
    BoxLayoutInfo fragment)
  {
    // The visibility test covers shadows, backgrounds and borders only. Outline, anchor icon and
    // selection fills below run regardless and do their own checks.
    if (isRectVisible(box, rect, g))
    {
      // The shadow group fetched with false is painted before the background, and the one fetched
      // with true after it. For a line-split inline, the fragment's groups are used, and with no
      // fragment none is painted.
      if (box.isInline() && ((InlineBox) box).isLineSplitted())
      {
        if (fragment != null)
        {
          BoxShadowPainter shadow = fragment.getBoxShadowPaintGroup(false);
          if (shadow != null)
          {
            getGroupPainter().paintGroup(g, shadow);
          }
        }
      }
      else
      {
        BoxShadowPainter shadow = box.getBoxShadowPaintGroup(false);
        if (shadow != null)
        {
          getGroupPainter().paintGroup(g, shadow);
        }
      }
      // A canvas element's background is not painted on the element itself. Instead a page or
      // continuous box paints the canvas element's background right after its own.
      if (!box.isCanvasElement())
      {
        paintBackgroundImage(box, g, background);
        if (box.isPageBox() || box.isContinuousBox())
        {
          BlockBox ibox2 = box.getViewRoot().determineCanvasElement(
            (PageContainerBox) box);
          if (ibox2 != null)
          {
            background = ibox2.createBackground();
            if (background != null)
            {
              paintBackgroundImage(ibox2, g, background);
            }
          }
        }
      }
      if (box.isInline() && ((InlineBox) box).isLineSplitted())
      {
        if (fragment != null)
        {
          BoxShadowPainter shadow = fragment.getBoxShadowPaintGroup(true);
          if (shadow != null)
          {
            getGroupPainter().paintGroup(g, shadow);
          }
        }
      }
      else
      {
        BoxShadowPainter shadow = box.getBoxShadowPaintGroup(true);
        if (shadow != null)
        {
          getGroupPainter().paintGroup(g, shadow);
        }
      }
      if (border != null && border.hasSegments())
      {
        com.dallator.xml.core.util.BoxPainter tagger = viewRoot
          .getTagCreator();
        if (tagger != null)
        {
          tagger.drawMarker("Layout", null, g);
        }
        // An OutOfMemoryError while drawing the border drops only that border with a warning. The
        // tag pair is still closed afterwards.
        try
        {
          border.paint(g);
        }
        catch (java.lang.OutOfMemoryError oome)
        {
          viewRoot.getLog().warning(
            "Border consumes too much memory and will be ignored");
        }
        if (tagger != null)
        {
          tagger.drawPage(g);
        }
      }
    }
    if (box.hasOutline())
    {
      paintOutline(box, fragment, g);
    }
    // anchors/bookmarks
    if (viewRoot.isAnchorsEnabled() && box.isAnchor())
    {
      // The icon is sized by one core pixel of the view root, so it follows the view's scaling.
      anchorHelper.paint(g,
        box.getBorderBoxX(),
        box.getBorderBoxY(),
        viewRoot.getCorePixel(1.0F));
    }
    // selection colors
    if (box.isTableRow())
    {
      Color rowSelection = box.styleRangeSelectedBackgroundColor();
      if (rowSelection != null)
      {
        paintRowSelection((TableRowBox2) box, g, rowSelection);
      }
    }
    // The end-of-line selection fill is drawn only for the last twin of a block inline formatting
    // context whose border box is visible.
    if (box.isBlock() && box.isInlineFormattingContext()
      && box.getNextAnyTwin() == null
      && isRectVisible(box, box.getBorderBox(), g))
    {
      paintInlineSelection(box, g,
        box.styleRangeSelectedBackgroundColor(BlockBox.ENDS_WITH_STATES));
    }
  }

  /**
   * Paints the given background, tagged as background.
   */
  private void paintBackgroundImage(BlockBox ibox, Graphics2D g,
    BackgroundPainting background)
  {
    if (background != null)
    {
      com.dallator.xml.core.util.BoxPainter tagger = viewRoot
        .getTagCreator();
      if (tagger != null)
      {
        tagger.drawMarker("Background", ibox, g);
      }
      background.paint(g);
      if (tagger != null)
      {
        tagger.drawPage(g);
      }
    }
  }

  /**
   * Paints the outline of the box, or of the given fragment of it.
   */
  private void paintOutline(BlockBox box, BoxLayoutInfo fragment, Graphics2D g)
  {
    // For a fragment, the outline rectangle is computed from the fragment's border box, otherwise
    // from the box's own. All four sides share one width, style and color, and the border is built
    // with the view transform.
    BoxRect outline = box.computeOutlineRectangle(
      (fragment != null) ? fragment.getBorderBox() : null);
    if (isRectVisible(box, outline, g))
    {

      com.dallator.xml.core.util.BoxPainter tagger = viewRoot.getTagCreator();
      if (tagger != null)
      {
        tagger.drawMarker("Layout", null, g);
      }
      float w = box.getUsedOutlineWidth();
      BorderStyles styles = new BorderStyles();
      styles.setAll(box.getUsedOutlineStyle());
      BorderColors colors = new BorderColors();
      colors.setAll(box.getUsedOutlineColor());
      BorderParams params = new BorderParams();
      params.borderBox = outline;
      params.borderTop = w;
      params.borderBottom = w;
      params.borderLeft = w;
      params.borderRight = w;
      params.styles = styles;
      params.colors = colors;
      params.transform = viewRoot.getTransform();
      BorderPainter border = viewRoot.getBorderFactory().render(params);
      if (border != null)
      {
        border.paint(g);
      }
      if (tagger != null)
      {
        tagger.drawPage(g);
      }
    }
  }

  private void paintRowSelection(TableRowBox2 boxFrag, Graphics2D g,
    Color selectionColor)
  {
    BlockBox lbox = boxFrag;
    if (lbox != null)
    {
      // A single pilcrow with a transparent foreground is styled by the style range manager and
      // painted, so only the styling applied to it shows, not the glyph.
      AttributedString highlightedText = new AttributedString(
        StringUtils.PILCROW);
      highlightedText.addAttribute(TextAttribute.FONT, boxFrag.getFont());
      LazyRange range = new LazyRange();
      range.selectTail(boxFrag.getNodeOrAnonymousNode());
      viewRoot.getStyleRangeManager().applyToText(highlightedText, boxFrag,
        null);
      highlightedText.addAttribute(TextAttribute.FOREGROUND, TRANSPARENT);
      TextRun textRun = viewRoot.getTextToolkit().createState();
      textRun.setText(highlightedText);
      textRun.setRenderingState(viewRoot.getFontRenderContext(),
        viewRoot.getTransform());

      BoxRect selectionrect = boxFrag.getBorderBox();
      textRun.setFontSize(
        selectionrect.x + selectionrect.width + lbox.getBorderRightWidth());
      textRun.setBaseSize(selectionrect.y + selectionrect.height / 2);
      textRun.setAscentOverride(selectionrect.y);
      textRun.setDescentOverride(
        selectionrect.y + selectionrect.height - 1);
      textRun.paint(g);
    }
  }

  /**
   * Fills the selection color from the end of the last inline child to the end
   * of the box.
   */
  private void paintInlineSelection(BlockBox parent, Graphics2D g,
    Color selection)
  {

    BlockBox child = parent.getLastChild();
    if (child != null && child.isInline() && !child.isGeneratedContent())
    {
      // Nothing is drawn for an invisible selection color, or when the last child is missing, not
      // inline or generated content.
      if (PaintHelper.isVisible(selection))
      {
        float offX =0;
        float offY =0;
        float picture_w = 0;
        float picture_h = 0;
        float indentW = parent.getPaddingLeft();
        LineBox finfo = null;
        InlineBox ibox = (InlineBox) child;
        if (ibox.isLineSplitted())
        {
          BaseFragment fragment = ibox.getLastFragment();
          // For a split inline, the fill starts after the end of its last fragment plus the
          // parent's left padding. For example, margin box x 0, left margin 10, fragment x 40 and
          // width 60, and padding 5 give offX 115; with a margin box width of 300 and a box offset
          // of 0, the width is 300 - 100 - 5 = 195.
          offX = parent.getMarginBoxX() + parent.getMarginLeft()
            + fragment.getXPos() + fragment.getInlineWidth() + indentW;
          picture_w = parent.getBoxOffsetX() + parent.getMarginBoxWidth()
            - (fragment.getXPos() + fragment.getInlineWidth()) - indentW;
          finfo = fragment.getFloatInfo();
          if (finfo == null)
          {
            offY = parent.getMarginBoxY() + parent.getMarginTop()
              + ibox.getMarginBoxY() + fragment.getBaselineOffset();
            picture_h = fragment.getInlineHeight();
          }
        }
        else
        {
          // For an unsplit inline, the fill starts after the inline's right margin edge plus the
          // left padding and runs to the parent's border-box width.
          float sRight = ibox.getBoxOffsetX() + ibox.getMarginBoxWidth();
          offX = parent.getBorderBoxX() + sRight + indentW;
          picture_w = parent.getBorderBoxWidth() - sRight - indentW;
          finfo = ibox.getFloatInfo();
          if (finfo == null)
          {
            offY = ibox.getMarginBoxY();
            picture_h = ibox.getMarginBoxHeight();
            // A zero-height inline falls back to the parent's padding-box height.
            if (picture_h == 0)
            {
              picture_h = parent.getPaddingBox().height;
            }
          }
        }
        // When a line box is known, its y position relative to the parent's border and padding
        // gives the top, and its height gives the extent. For example, baseline 14, underline
        // offset 3 and height 16 give hd 1, so the height becomes 17.
        if (finfo != null)
        {
          offY = parent.getBorderBoxY() + finfo.getYPos()
            + parent.getPaddingTop();
          picture_h = finfo.getHeight();
          // extends the height so that the underline stays visible
          float hd = ibox.getBaseline()
            + ibox.getFontData().getUnderlineOffset() - picture_h;
          if (hd > 0)
          {
            picture_h += hd;
          }
        }

        // A negative width means the inline content already reaches past the parent's edge, so
        // nothing is filled. Otherwise both sides are raised to at least 2 units.
        if (picture_w < 0)
        {
          return;
        }
        picture_h = Math.max(2.0f, picture_h);
        picture_w = Math.max(2.0f,
          picture_w);
        // The rectangle is snapped to the device grid of the view transform. The color set on g is
        // not restored.
        AffineTransform tfm = viewRoot.getTransform();
        g.setColor(selection);
        g.fill(
          new Rectangle2D.Float(
            gridAlign.snapX(offX, tfm),
            gridAlign.snapY(offY, tfm),
            gridAlign.snapWidth(picture_w, tfm),
            gridAlign.snapHeight(picture_h,
              tfm)));
      }
    }
  }

  private void paintOverflowDots(Graphics2D g, BlockBox box)
  {
    // A 28 by 8 patch at the padding box's bottom-right, moved by the bubble weight, is filled
    // with the background color. Then three 4 by 4 black squares are drawn at offsets 4, 12 and
    // 20, 2 below its top. For example, padding box 0,0,200,100 with weightOf -10 puts the patch
    // at (172, 82).
    float surfW = 28;
    float surfH = 8;
    BoxRect padBox = box.getPaddingBox();
    float offX = padBox.x + padBox.width - surfW;
    float offY = padBox.y + padBox.height
      + BubbleData.weightOf(box) - surfH;
    g.setColor(box.getUsedBackgroundColor());
    Rectangle2D.Float rect = new Rectangle2D.Float();
    rect.setRect(offX, offY, surfW, surfH);
    g.fill(rect);
    g.setColor(Color.BLACK);
    offY += 2;
    rect.setRect(offX + 4, offY, 4, 4);
    g.fill(rect);
    rect.setRect(offX + 12, offY, 4, 4);
    g.fill(rect);
    rect.setRect(offX + 20, offY, 4, 4);
    g.fill(rect);
  }

  /**
   * Returns whether the visible box's repaint rectangle hits the current clip.
   * Inline boxes with fragments always count as visible.
   */
  private boolean isPaintVisible(BlockBox box, Graphics2D g)
  {
    if (!box.isVisible())
    {
      return false;
    }
    if (box.isInline() && ((InlineBox) box).isLineSplitted())
    {
      return true;
    }

    Rectangle2D rect = box.getRepaintRectangle();
    return isRectVisible(box, rect, g);
  }

  private boolean isRectVisible(BlockBox box, Rectangle2D rect, Graphics2D g)
  {
    // A null rectangle counts as not visible.
    return (rect != null && isAreaVisible(box, rect.getX(), rect.getY(),
      rect.getWidth(), rect.getHeight(), g));
  }

  private boolean isAreaVisible(BlockBox box, double x, double y, double w,
    double h, Graphics2D g)
  {
    try
    {
      // In paged media, a paint group root is tested against its page box's visibility, but with
      // the given rectangle. Width and height are raised to 1, so zero-size areas still hit a clip
      // they touch; for example, x 10.4 and width 0.2 test (10, y, 1, h). Any exception counts as
      // visible, so content is painted rather than dropped.
      if (box.getViewRoot().isPagedMedia() && box.isConstitutesPaintGroupRoot())
      {
        box = box.getPageBox();
      }
      return (box.isVisible() && g.hitClip(
        (int) Math.round(x),
        (int) Math.round(y),
        (int) Math.round(Math.max(w, 1d)),
        (int) Math.round(Math.max(h, 1d))));
    }
    catch (Exception e)
    {
      return true;
    }
  }

  /**
   * Returns the current clip. If there is none, clips to the page area or the
   * continuous box and returns that shape.
   */
  private Shape ensureClip(Graphics2D g, BlockBox ibox)
  {
    // With no clip on g, g is clipped here to the page's bleed bounds or the continuous box's
    // margin box. Callers that later restore the returned shape therefore keep that clip instead
    // of going back to none.
    Shape boxClip = g.getClip();
    if (boxClip == null)
    {
      if (ibox.getViewRoot().isPagedMedia())
      {
        boxClip = ibox.getPageBox().getBleedBounds();
      }
      else
      {
        boxClip = ibox.getContinuousBox().getMarginBox();
      }
      g.clip(boxClip);
    }
    return boxClip;
  }

  private void restoreClip(Shape clip, Graphics2D g)
  {
    // Null means nothing was saved. An equal clip skips setClip.
    if (clip != null && !clip.equals(g.getClip()))
    {
      g.setClip(clip);
    }
  }

  private void paintTableBackground(BlockBox box, Graphics2D g)
  {
    // Used only for collapsed-border tables and their cells. Unlike paintBoxBackground, it does
    // not skip decorations for those tables.
    if (box.needsBoxPainting())
    {
      paintBoxDecorations(box, g, box.getRepaintRectangle(), box.getBorder(),
        box.createBackground(), null);
    }
  }

  private void paintPageOrColumns(BlockBox box, Graphics2D g)
  {
    // Change bars are drawn only for boxes with the change-bar trait: each column box with the
    // trait for a multi-column box, or the page or continuous box itself. Other boxes draw none.
    if (SubtreeTraitsManager.hasChangeBarTrait(box))
    {
      if (box.isMultiColumnFormattingContext())
      {
        BlockBox column = box.getFirstChild();
        while (column != null)
        {
          if (column.isColumnBox()
            && SubtreeTraitsManager.hasChangeBarTrait(column))
          {
            paintDecorations((PageContainerBox) column, g);
          }
          column = column.getNextSibling();
        }
      }
      else if (box.isPageBox() || box.isContinuousBox())
      {
        paintDecorations((PageContainerBox) box, g);
      }
    }
  }

  /**
   * Paints the change bar shapes of the given page or column.
   */
  private void paintDecorations(PageContainerBox pageo, Graphics2D g)
  {
    // Each shape paints itself against the page or column it belongs to.
    ChangeBarShape[] infos = pageo.getFloatInfo().getShapes();
    for (ChangeBarShape info : infos)
    {
      info.paint(pageo, g);
    }
  }

  private void paintText(BlockBox child, Graphics2D g)
  {
    // Only unsplit text boxes paint here. Line-split ones are painted per fragment from
    // paintBoxByType. Null or empty layout text paints nothing.
    InlineBox ibox = (InlineBox) child;
    TextStyle text = ibox.getTextData();
    if (!ibox.isLineSplitted())
    {
      if (text.getLayoutText() != null && text.getLayoutText().length() > 0)
      {
        float x = child.getContentBoxX();
        float y = child.getContentBoxY();
        if (isAreaVisible(ibox, x, y, child.getContentBoxWidth(),
          child.getContentBoxHeight(), g))
        {
          // The text box itself serves as the fragment, positioned at its content-box origin.
          paintTextRun(child, g, ibox, x, y, false);
        }
      }
    }
  }

  /**
   * Paints the text of the given fragment at the given content position.
   * Unless noUnival is set, the fragment's text shadow group is painted
   * instead if the group painter handles it.
   */
  void paintTextRun(BlockBox box, Graphics2D g, BoxLayoutInfo fragment,
    float x, float y, boolean noUnival)
  {
    // Unless noUnival is set, a text-shadow group that the group painter accepts replaces the
    // direct drawing entirely, including the trailing tagging space.
    if (!noUnival)
    {
      TextShadowPainter shadow = fragment.getLayoutInfo();
      if (shadow != null && getGroupPainter().paintGroup(g, shadow))
      {
        return;
      }
    }
    StyledText textBox = fragment.getViewBox();
    LineBox flow = fragment.getFloatInfo();
    // Text is drawn only when the fragment has both a view box and a line box and current text
    // exists. The tagging step further down does not depend on this.
    if (textBox != null && flow != null)
    {
      AttributedString selection = textBox.getCurrentText();
      if (selection != null)
      {
        BoxLayoutInfo prev = skipPreviousWrappers(
          fragment);
        BoxLayoutInfo next = skipNextWrappers(fragment);
        TextStyle text = box.getTextData();
        TextRun textRun = viewRoot.getTextToolkit().createState();
        textRun.setText(selection);
        textRun.setRenderingState(viewRoot.getFontRenderContext(),
          viewRoot.getTransform());
        textRun.setBaseSize((float) text.getPrimarySize());
        textRun.setFontSize(x + fragment.getLeading());
        textRun.setBaseSize(y + fragment.getBaseline());
        // When a decoration comes from an ancestor that starts an inline run but this box does
        // not, the run gets the line box's baseline offset plus descent for that decoration.
        if (box.getFontData().hasUnderline()
          && !startsInlineRun(box) && startsInlineRun(
          box.getFontData().getUnderlineAncestor()))
        {
          textRun.setLeftOffset(flow.getBaselineOffset() + flow.getDescent());
        }
        if (box.getFontData().hasOverline()
          && !startsInlineRun(box) && startsInlineRun(
          box.getFontData().getOverlineAncestor()))
        {
          textRun.setLineOffset(flow.getBaselineOffset() + flow.getDescent());
        }
        if (box.getFontData().hasLineThrough()
          && !startsInlineRun(box)
          && startsInlineRun(box.getFontData().getLineThroughAncestor()))
        {
          textRun.setExtraWidth(flow.getBaselineOffset() + flow.getDescent());
        }
        // Both horizontal limits come from the fragment and its preceding fragment. They are NaN
        // when the needed fragment has no line box.
        textRun.setLetterSpacing(computeTextTop(fragment, prev));
        textRun.setWordSpacing(computeTextBottom(fragment, prev));
        // The text background (a selection) covers the line box: its top and its last pixel row.
        textRun.setAscentOverride(flow.getContentY());
        textRun.setDescentOverride(flow.getBottomY() - 1);
        // The remaining flags depend on whether neighbouring fragments exist and share underline
        // or overline with this one, on the break-after flag, and on bidi being enabled for a
        // right-to-left fragment.
        boolean isVertical = fragment.isBreakAfter();
        textRun.setUnderline(true);
        textRun.setOverline(prev != null || !isVertical);
        textRun.setRightToLeft(isVertical);
        textRun.setStrikethrough(bothHaveUnderline(next, fragment));
        textRun.setSecondaryUnderline(bothHaveUnderline(fragment, prev));
        textRun.setLigatures(bothHaveOverline(next, fragment));
        textRun.setKerning(bothHaveOverline(fragment, prev));
        textRun.setBold(!fragment.isLeftToRightTextDirection()
          && viewRoot.getBidiProcessor()
            .isBidiEnabled());
        Shape textClip = null;
        // Both ensureClip calls return the same clip. textClip keeps it, so the clip can be reset
        // once the run is painted.
        if (debugOutline
          && !AwtUtils.isRectilinear(ensureClip(g, box), g.getTransform()))
        {
          // clips the text to its bounds, enlarged by a quarter of the line
          // thickness
          textClip = ensureClip(g, box);
          double thickness = box.getFontData().getLineThickness()
            / 4.0d;
          Rectangle2D rect = textRun.getBounds();
          Shape enclosingBox = new Rectangle2D.Double(rect.getX() - thickness,
            rect.getY() - thickness,
            rect.getWidth() + 2 * thickness,
            rect.getHeight() + 2 * thickness);
          // for sheared transforms, uses the bounds in device space
          if (g.getTransform().getShearX() != 0d
            || g.getTransform().getShearY() != 0)
          {
            // Mapping the rectangle to device space, taking its axis-aligned bounds and mapping
            // back gives a user-space shape that covers the sheared text. If the transform cannot
            // be inverted, the plain rectangle is used.
            AffineTransform inverse;
            try
            {
              inverse = g.getTransform().createInverse();
              enclosingBox = g.getTransform().createTransformedShape(
                enclosingBox);
              enclosingBox = enclosingBox.getBounds2D();
              enclosingBox = inverse.createTransformedShape(enclosingBox);
            }
            catch (NoninvertibleTransformException e)
            {
            }
          }
          g.clip(enclosingBox);
        }
        RenderingHints hint = null;
        // For complex text, the whole hint set is saved, two custom hints are set for this run,
        // and the set is restored wholesale afterwards.
        boolean needHint = box.getFontData().isComplexText(fragment.getText());
        if (needHint)
        {
          hint = g.getRenderingHints();
          g.setRenderingHint(RenderingHintKeys.booleanKey,true);
          g.setRenderingHint(RenderingHintKeys.flagKey,
            fragment != null && !fragment.isLeftToRightTextDirection());
        }
        textRun.setSmallCaps(needHint);
        textRun.paint(g);
        if (hint != null)
        {
          g.setRenderingHints(hint);
        }
        if (textClip != null)
        {
          g.setClip(textClip);
        }
      }
    }
    // With a tag creator, a space is drawn right after a fragment that has no parent info, does
    // not break or end a page, and is followed by another line or twin, unless its text already
    // ends in ASCII whitespace. For example, "foo" gets a space at x + leading + width, while "foo
    // " gets none.
    if (viewRoot.getTagCreator() != null && fragment.getParentInfo() == null
      && !fragment.isBreakAfter() && !fragment.isPageEnd())
    {
      boolean skip = false;
      if (flow != null)
      {
        if (flow.getNextLine() != null || flow.getLayoutBox().hasNextTwin())
        {
          // a trailing space separates the words for the tagged output
          String str = fragment.getText();
          if (!StringUtils.isEmpty(str))
          {
            skip = CssWhitespaceCursor
              .isAsciiWhitespace(str.charAt(str.length() - 1));
          }
          if (!skip)
          {
            InlineBox inline = fragment.getInlineInfo();
            // The fragment's font is applied to g and is not restored afterwards.
            inline.getFont().applyTo(g);
            g.drawString(" ", x + fragment.getLeading() + fragment.getInlineWidth(),
              y + fragment.getBaseline());
          }
        }
      }
    }
  }

  private boolean startsInlineRun(BlockBox box)
  {
    // Non-inline boxes always count as run starts.
    if (!box.isInline())
    {
      return true;
    }
    InlineBox ibox = (InlineBox) box;
    // The climb stops at a box whose vertical-align code differs or whose parent is not inline.
    // The result is true only when the box and each inline ancestor it climbs through have code
    // 395.
    while (ibox.getVerticalAlign() == 395
      && ibox.getParent().isInline())
    {
      ibox = (InlineBox) ibox.getParent();
    }
    return ibox.getVerticalAlign() == 395;
  }

  /**
   * Returns the previous fragment, skipping delegating wrapper fragments.
   */
  private BoxLayoutInfo skipPreviousWrappers(BoxLayoutInfo child)
  {
    // Nested delegate wrappers are unwrapped down to the innermost sub-fragment, and null stays
    // null.
    BoxLayoutInfo res = child.getParentInfo();
    if (res != null)
    {
      while (res instanceof InlineDelegateFragment)
      {
        res = ((InlineDelegateFragment) res).getSubFragment();
      }
    }
    return res;
  }

  /**
   * Returns the next fragment in the line, skipping delegating wrapper
   * fragments.
   */
  private BoxLayoutInfo skipNextWrappers(BoxLayoutInfo child)
  {
    // The fragment must have a line box, since getFloatInfo is used without a check. The result is
    // unwrapped like in skipPreviousWrappers.
    BoxLayoutInfo res = child.getFloatInfo().findPreviousChild(child);
    if (res != null)
    {
      while (res instanceof InlineDelegateFragment)
      {
        res = ((InlineDelegateFragment) res).getSubFragment();
      }
    }
    return res;
  }

  /**
   * Returns the end of the previous fragment if both fragments are right to
   * left, else the start of the fragment.
   */
  private float computeTextTop(BoxLayoutInfo fragment, BoxLayoutInfo prev)
  {
    // For example, when both fragments are right-to-left, the value is the previous fragment's end
    // offset; otherwise it is this fragment's start offset.
    if (prev != null && !fragment.isLeftToRightTextDirection()
      && !prev.isLeftToRightTextDirection())
    {
      return computeDescentOffset(prev);
    }
    else
    {
      return computeAscentOffset(fragment);
    }
  }

  /**
   * Returns the start of the previous fragment if both fragments are left to
   * right, else the end of the fragment.
   */
  private float computeTextBottom(BoxLayoutInfo fragment, BoxLayoutInfo prev)
  {
    if (prev != null && fragment.isLeftToRightTextDirection()
      && prev.isLeftToRightTextDirection())
    {
      return computeAscentOffset(prev);
    }
    else
    {
      return computeDescentOffset(fragment);
    }
  }

  /**
   * Start offset of the fragment on its line: line content x plus fragment x. For example, 20 + 35
   * = 55. The result is NaN without a line box.
   */
  private float computeAscentOffset(BoxLayoutInfo fragment)
  {
    float dy = Float.NaN;
    LineBox info = fragment.getFloatInfo();
    if (info != null)
    {
      dy = info.getContentX() + fragment.getXPos();
    }
    return dy;
  }

  /**
   * End offset of the fragment: start offset plus inline width. For example, 55 + 40 = 95. The
   * result is NaN without a line box.
   */
  private float computeDescentOffset(BoxLayoutInfo fragment)
  {
    float dy = Float.NaN;
    LineBox info = fragment.getFloatInfo();
    if (info != null)
    {
      dy = info.getContentX() + fragment.getXPos()
        + fragment.getInlineWidth();
    }
    return dy;
  }

  /**
   * Null-safe: a missing fragment on either side yields false.
   */
  private boolean bothHaveUnderline(BoxLayoutInfo child,
    BoxLayoutInfo child2)
  {
    return (child != null && child2 != null && child.getInlineInfo()
      .getFontData().hasUnderline()
      && child2.getInlineInfo().getFontData().hasUnderline());
  }

  private boolean bothHaveOverline(BoxLayoutInfo child,
    BoxLayoutInfo child2)
  {
    return (child != null && child2 != null && child.getInlineInfo()
      .getFontData().hasOverline()
      && child2.getInlineInfo().getFontData().hasOverline());
  }

  private void paintListMarker(BlockBox parent, ListItemMarker marker,
    Graphics2D g)
  {
    com.dallator.xml.core.util.BoxPainter tagger = viewRoot.getTagCreator();
    if (marker != null && parent.getFirstTwin() == parent)
    { // only for the first fragment
      // With a tag creator, drawsBox chooses the tagging. If it returns true, the marker is tagged
      // as a label and a body tag follows it; otherwise it is wrapped in a Layout marker. If
      // drawGenerated returns false, neither the closing drawPage nor the body tag is issued.
      boolean isStructure = (tagger != null);
      boolean isInside = isStructure && tagger.drawsBox(parent, g);
      if (isStructure)
      {
        if (isInside)
        {
          isStructure = tagger.drawGenerated("Lbl", parent, false, true, g);
        }
        else
        {
          tagger.drawMarker("Layout", parent, g);
        }
      }
      paintMarkerText(marker, g);
      if (isStructure)
      {
        tagger.drawPage(g);
        if (isInside)
        {
          tagger.drawGenerated("LBody", parent, true, false, g);
        }
      }
    }
  }

  private void paintMarkerText(ListItemMarker marker, Graphics2D g)
  {
    BlockBox mark_owner = marker.getLayoutBox();
    String text = marker.getText();
    // Null text or a marker rectangle outside the clip paints nothing. A marker with a size paints
    // its image in the marker rectangle instead of text.
    if (text == null)
    {
      return;
    }
    if (!isRectVisible(mark_owner, marker.getRect(), g))
    {
      return;
    }
    if (marker.hasSize())
    {
      float x0 = marker.getX();
      float y0 = marker.getY();
      float width = marker.getWidth();
      float baseLine = marker.getHeight();
      marker.getImage().paint(g, x0, y0, width, baseLine);
    }
    else if (text.length() > 0)
    {
      Color color = marker.getColor();
      TextFont font = marker.getFont();
      boolean symbolicMark = false;
      if (text.length() > 1)
      { // cuts off trailing characters the font cannot display
        // At least one character is always kept. For example, "3." with a font lacking '.' becomes
        // "3" and sets symbolicMark, so a dot is filled after the text instead.
        int len = text.length();
        while (len > 1 && !font.canDisplayChar(text.charAt(len - 1)))
        {
          len--;
        }
        if (len != text.length())
        {
          // a cut-off trailing period is painted as a dot
          symbolicMark = text.endsWith(".");
          text = text.substring(0, len);
        }
      }
      AttributedString preparation = new AttributedString(text);
      preparation.addAttribute(TextAttribute.FOREGROUND, color);
      preparation.addAttribute(TextAttribute.FONT, font);
      LazyRange nodeRange = null;
      // Style ranges are applied over a range holding the marker owner's node, or with a null
      // range when it has none.
      nodeRange = createNodeRange(mark_owner);
      viewRoot.getStyleRangeManager().applyToText(preparation, mark_owner,
        nodeRange);
      TextRun textRun = viewRoot.getTextToolkit().createState();
      textRun.setText(preparation);
      textRun.setRenderingState(viewRoot.getFontRenderContext(),
        viewRoot.getTransform());
      float x0 = marker.getX();
      float y0 = marker.getY();
      textRun.setFontSize(x0);
      textRun.setBaseSize(y0 + marker.getAscent3());
      textRun.setWordSpacing(x0 + marker.getWidth() + marker.getGap());
      textRun.setOverline(true);
      textRun.setSecondaryUnderline(true);
      textRun.setRightToLeft(true);
      textRun.setKerning(true);
      textRun.setItalic(true);
      // When a line box is found, the run is bounded by its content top and its last pixel row, as
      // for normal text runs.
      LineBox data = marker.findFormattingData(false);
      if (data != null)
      {
        textRun.setAscentOverride(data.getContentY());
        textRun.setDescentOverride(data.getBottomY() - 1);
      }
      textRun.paint(g);
      if (symbolicMark)
      {
        g.setColor(color);
        // The dot diameter is a tenth of the font size. For example, size 12 gives a 1.2 wide
        // circle at x0 + width + 1.2, with its top 1.2 above the baseline.
        double span = font.getSize2D() / 10.0;
        g.fill(new Ellipse2D.Double(x0 + marker.getWidth() + span,
          y0 + marker.getAscent3() - span, span, span));
      }
    }
  }

  private LazyRange createNodeRange(BlockBox ibox)
  {
    // The range is null when the box has neither a node nor an anonymous node.
    LazyRange nodeRange;
    Node from = ibox.getNodeOrAnonymousNode();
    if (from != null)
    {
      nodeRange = new LazyRange();
      nodeRange.selectSingleNode(from);
    }
    else
    {
      nodeRange = null;
    }
    return nodeRange;
  }
  
  private void paintAnchorMarker(AnchorMarkerData boxFrag, Graphics2D g)
  {
    String text = boxFrag.getText();
    // Null text, or bounds outside the clip, paints nothing.
    if (text == null)
    {
      return;
    }
    if (!isRectVisible(boxFrag.getOwner(), boxFrag.getBounds(), g))
    {
      return;
    }
    
    if (text.length() > 0)
    {
      AttributedString preparation = boxFrag.getAttributedText();
      float x0 = boxFrag.getX();
      float y0 = boxFrag.getY();
      // The clip is replaced by the marker bounds rather than intersected with them, and is
      // afterwards reset to the clip returned by ensureClip.
      Shape clip = ensureClip(g, boxFrag.getOwner());
      g.setClip(boxFrag.getBounds());
      TextRun textRun = viewRoot.getTextToolkit().createState();
      textRun.setText(preparation);
      textRun.setRenderingState(viewRoot.getFontRenderContext(),
          viewRoot.getTransform());
      textRun.setFontSize(x0);
      textRun.setBaseSize(y0);
      textRun.paint(g);
      g.setClip(clip);
    }
  }

  private void paintMultiColumn(BlockBox ibox, Graphics2D g)
  {
    ColumnRuleStyle data = ibox.getMultiColumnData();
    // Rules are drawn only when the multi-column data is visible and has a rule list. Each column
    // position gets one rule from the shared columnLayout, and the whole set sits inside one
    // Layout tag pair.
    if (data.isVisible())
    {
      ArrayList list = data.getColumnRuleList();
      if (list != null)
      {
        com.dallator.xml.core.util.BoxPainter tagger = viewRoot
          .getTagCreator();
        if (tagger != null)
        {
          tagger.drawMarker("Layout", null, g);
        }
        columnLayout.setRuleColor(data.getColumnRuleColor());
        columnLayout.setRuleStyle(data.getColumnRuleStyleValue());
        columnLayout.setRuleWidth(
          data.getColumnRuleWidth());
        columnLayout.setRuleLength(data.getColumnRuleLength().number);
        for (int i = 0; i < list.size(); i++)
        {
          MultiColumnFormatter.ColumnPosition pos = (MultiColumnFormatter.ColumnPosition) list.get(i);
          columnLayout.paintRule(ibox, pos.getLeft(), pos.getTop(),
            pos.getOffsetY(), g);
        }
        if (tagger != null)
        {
          tagger.drawPage(g);
        }
      }
    }
  }

  /**
   * Draws the connecting lines of the box's bubble, and an arrow at their end
   * if requested.
   */
  private void paintBubble(Graphics2D g, BlockBox ibox)
  {
    BubbleData bid = ibox.getBubbleData();
    float lineWidth = bid.getLineWidth().number;
    Color backColor = bid.getColor();
    // Nothing is drawn without a positive line width and a color.
    if (lineWidth > 0f && backColor != null)
    {
      float maxx = bid.getBorderBoxX();
      float lowy = bid.getBorderBoxY();
      float lwx = bid.getOriginX();
      float lwy = bid.getOriginY();
      float tv_offsetX = viewRoot.getCorePixel(6.0f);
      AffineTransform transform = viewRoot.getTransform();
      // The width is floored to whole device pixels and converted back to user units, and
      // lineOffset is derived from the device width. For example, a width of 1.6 at scale 1 floors
      // to 1 pixel.
      float deviceLineWidth = gridAlign.toDeviceCoordinate(lineWidth,
        PixelAligner.FLOOR, true, true, transform);
      float strokeWidth = gridAlign.toUserCoordinate(deviceLineWidth, true,
        true, transform);
      float lineOffset = gridAlign.strokeOffset(deviceLineWidth);
      g.setColor(backColor);
      // The stroke, stroke-control hint, interpolation hint and paint are saved and restored
      // below. The color is left set.
      Stroke backStroke = g.getStroke();
      boolean haveStyle = bid.isStyled();
      g.setStroke(viewRoot.getBubblesModule().getStroke(strokeWidth));
      Object backRenderingHint = g.getRenderingHint(
        RenderingHints.KEY_STROKE_CONTROL);
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
        RenderingHints.VALUE_STROKE_PURE);
      Line2D.Float horizon = bid.getHorizontalLine();
      Object backHint = g
        .getRenderingHint(RenderingHints.KEY_INTERPOLATION);
      // Bicubic interpolation is used when the view scales down (scale x below 1, or NaN), and
      // nearest neighbour otherwise or when there is no transform.
      if (transform != null && !(transform.getScaleX() >= 1.0))
      {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      }
      else
      {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      }
      // The first line runs from (maxx - 2 * offset, lwy) to (maxx, lowy + offset). It is snapped
      // to the device grid, shifted by lineOffset and mapped back to user space.
      horizon.setLine(maxx - tv_offsetX * 2, lwy, maxx,
        lowy + tv_offsetX);
      gridAlign.snapLine(horizon, true, transform);
      horizon.y1 += lineOffset;
      horizon.y2 += lineOffset;
      gridAlign.toUserLine(horizon, true, transform);
      Paint backPaint = null;
      if (haveStyle)
      {
        // draws the styled line as a rotated horizontal line with a texture
        backPaint = g.getPaint();
        BufferedImage img = viewRoot.getBubblesModule()
          .getBubbleImage(backColor, strokeWidth);

        g.setPaint(new TexturePaint(img, new Rectangle2D.Double(
          maxx - tv_offsetX * 2, lwy,
          img.getWidth(), strokeWidth)));

        // The rotation angle comes from the line's slope. For example, dx 12 and dy 5 give length
        // 13 and an angle of about 0.395 rad, while dx 0 gives angle 0. The pivot moves half a
        // stroke up or down depending on the angle's sign.
        double y = horizon.getY2() - horizon.getY1();
        double x = horizon.getX2() - horizon.getX1();
        double rotate_width = Math.sqrt(Math.pow(y, 2) + Math.pow(x, 2));
        Line2D.Double rotate = new Line2D.Double(horizon.getX1(),
          horizon.getY1(), horizon.getX1() + rotate_width, horizon.getY1());
        double theta = x != 0 ? Math.atan(y / x) : 0;
        AffineTransform tf = g.getTransform();
        double corrY = horizon.getY1()
          + (theta < 0 ? (double) (strokeWidth / 2.0F) : -strokeWidth / 2.0F);
        g.rotate(theta, horizon.getX1(), corrY);
        g.draw(rotate);
        g.setTransform(tf);
      }
      else
      {
        g.draw(horizon);
      }
      Line2D.Float vertikal = bid.getVerticalLine();
      // The second line runs horizontally from the first line's start to the bubble origin,
      // snapped and shifted the same way.
      vertikal.setLine(maxx - tv_offsetX * 2, lwy, lwx, lwy);
      gridAlign.snapLine(vertikal, true, transform);
      vertikal.y1 += lineOffset;
      vertikal.y2 += lineOffset;
      gridAlign.toUserLine(vertikal, true, transform);
      g.draw(vertikal);
      if (backPaint != null)
      {
        g.setPaint(backPaint);
      }
      if (backStroke != null)
      {
        g.setStroke(backStroke);
      }
      // A missing saved interpolation hint is logged once and replaced by nearest neighbour rather
      // than left at the value set above.
      if (backHint != null)
      {
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, backHint);
      }
      else
      {
        viewRoot.getLog()
          .warningNonRepeating(INTERPOLATION_WARNING);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
      }
      if (backRenderingHint != null)
      {
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
          backRenderingHint);

      }
      // The arrow is a triangle 6 core pixels wide centred on the origin x, pointing up or down
      // according to isUp.
      if (bid.getEndType() == BubbleData.BubbleEnd.BUBBLE_END_ARROW)
      {
        float offset = viewRoot.getCorePixel(6.0f);
        if (bid.isUp())
        {
          PaintHelper.getInstance().fillUpTriangle(g, lwx - offset / 2,
            lwy - 1, offset, offset, backColor);
        }
        else
        {
          PaintHelper.getInstance().fillDownTriangle(g, lwx - offset / 2,
            lwy - 1, offset, offset, backColor);
        }
      }
    }
  }

  private void paintReplacedElement(BlockBox box, Graphics2D g)
  {
    if (!box.isVisible())
    {
      return;
    }
    ReplacedElementManager replacedManager = viewRoot
      .getReplacedElementToolkit();
    BoxRect adjustedReplaced = replacedManager.getReplacedBox(box);
    if (!isRectVisible(box, adjustedReplaced, g))
    {
      return;
    }
    Graphics2D copy = (Graphics2D) g.create();
    ReplacedElement replaced = box.getReplacedElement();
    ReplacedElementStyle rbd = box.getOrCreateReplacedElementData();
    // The content is clipped to the replaced box, and to the border shape if there is one, unless
    // it is inner XHTML or SVG without overflow clipping.
    if (box.clipOverflow() || !replacedManager.isInnerXhtmlOrSvg(replaced))
    {
      copy.clip(adjustedReplaced);
      BorderPainter border = box.getBorder();
      if (border != null)
      {
        copy.clip(border.getBorderShape());
      }
    }
    // The origin moves to the replaced box's corner, so the element paints in its own coordinates.
    copy.translate(adjustedReplaced.x, adjustedReplaced.y);
    float wi = replaced.getIntrinsicWidth();
    float he = replaced.getIntrinsicHeight();
    boolean imageOK = !(replaced instanceof ImageReplacedElement)
      || ((ImageReplacedElement) replaced).hasImage();
    // With a zero intrinsic size or a missing image, no fitting or scaling happens, and the
    // content paints unscaled at the box origin.
    if (!(wi == 0 || he == 0 || !imageOK))
    {
      BoxRect fitted = fitReplacedBox(adjustedReplaced, rbd, wi,
        he);
      // content of previous twins is shifted out at the top
      float off = 0;
      // The offset sums the content heights of all previous twins. For example, twins of 300 and
      // 200 shift this piece up by 500, so it shows the part after them.
      BlockBox ibox2 = box.getPreviousTwin();
      while (ibox2 != null)
      {
        off += ibox2.getContentBoxHeight();
        ibox2 = ibox2.getPreviousTwin();
      }
      copy.translate(fitted.x - adjustedReplaced.x,
        (fitted.y - adjustedReplaced.y) - off);
      if (fitted.width != 0 && fitted.height != 0)
      {
        // The scale maps intrinsic size to fitted size. With twins, both axes use the width ratio:
        // intrinsic 100x400 fitted to 200x300 gives 2 by 2, against 2 by 0.75 without twins.
        double wZoom = (double) fitted.width / wi;
        double hZoom = box.hasTwin()
          ? (double) fitted.width / wi
          : (double) fitted.height / he;
        copy.scale(wZoom, hZoom);
      }
    }
    copy.setColor(box.getColor());
    try
    {
      // Failures are reported through the error handler, and the copy is disposed in every case.
      // The style-range background is then painted on the original g.
      replaced.paintContent(copy);
    }
    catch (Exception e)
    {
      getErrorHandler().reportError(e, box,
        "Unable to paint replaced element content");
    }
    finally
    {
      copy.dispose();
    }
    viewRoot.getStyleRangeManager().paintBackground(box, g);
  }

  /**
   * Returns the box's replaced element's content area, in model coordinates.
   */
  public static BoxRect computeReplacedBox(BlockBox box)
  {
    // Uses the same fitting as paintReplacedElement, but without the twin offset.
    BoxRect bounds = box.getViewRoot().getReplacedElementToolkit()
      .getReplacedBox(box);
    ReplacedElement boxFrag = box.getReplacedElement();
    return fitReplacedBox(bounds, box.getOrCreateReplacedElementData(),
      boxFrag.getIntrinsicWidth(), boxFrag.getIntrinsicHeight());
  }

  public static BoxRect fitReplacedBox(BoxRect bounds,
    ReplacedElementStyle data, float wi, float he)
  {
    ViewRoot viewRoot = data.getBox().getViewRoot();
    // Intrinsic sizes are converted to core pixels first. Two codes use proportional fitting, one
    // uses the intrinsic size, and one chooses between them. Any other value returns the bounds
    // unchanged, so the content fills them.
    float viWi = viewRoot.getCorePixel(wi);
    float viHe = viewRoot.getCorePixel(he);
    switch (data.getObjectFit())
    {
      case 190:
      case 191:
      {
        return fitReplacedContain(bounds, data, viWi, viHe);
      }
      case 1:
      {
        return fitReplacedExact(bounds, data, viWi, viHe);
      }
      case 443:
      {
        // shrinks only if the content does not fit
        if (viWi > bounds.width || viHe > bounds.height)
        {
          return fitReplacedContain(bounds, data, viWi, viHe);
        }
        return fitReplacedExact(bounds, data, viWi, viHe);
      }
      default:
      {
        break;
      }
    }
    return bounds;
  }

  private static BoxRect fitReplacedContain(BoxRect bounds,
    ReplacedElementStyle data, float wi, float he)
  {
    // q is the intrinsic width-to-height ratio. The width gap is used when it is not smaller than
    // the height gap times q; code 190 inverts this choice. For example, bounds 200x100 and
    // intrinsic 50x50 give 100x100 under 191 and 200x200 under 190.
    float qWIne = wi / he;
    float insetW = bounds.width - wi, insetH = bounds.height - he;
    // scales proportionally to fill either the width or the height
    if ((data.getObjectFit() == 190)
      ^ (insetW < insetH * qWIne))
    {
      he += insetW / qWIne;
      wi += insetW;
      return new BoxRect(
        resolvePosition(
          bounds.x,
          bounds.width,
          wi,
          data.getHorizontalPosition()),
        resolvePosition(
          bounds.y,
          bounds.height,
          he,
          data.getVerticalPosition()),
        wi,
        he);
    }
    else
    {
      he += insetH;
      wi += insetH * qWIne;
      return new BoxRect(
        resolvePosition(
          bounds.x,
          bounds.width,
          wi,
          data.getHorizontalPosition()),
        resolvePosition(
          bounds.y,
          bounds.height,
          he,
          data.getVerticalPosition()),
        wi,
        he);
    }
  }

  private static BoxRect fitReplacedExact(BoxRect bounds,
    ReplacedElementStyle data, float wi, float he)
  {
    // Keeps the intrinsic size and only positions it inside the bounds.
    return new BoxRect(
      resolvePosition(bounds.x, bounds.width, wi, data.getHorizontalPosition()),
      resolvePosition(bounds.y, bounds.height, he, data.getVerticalPosition()),
      wi,
      he);
  }

  private static float resolvePosition(float pos, float len, float wi,
    CssValue position)
  {
    // A calc value is resolved against the free space. A percentage multiplies the free space by
    // number, so 0.5 with length 200 and size 100 adds 50. Any other value adds number as a plain
    // offset.
    if (position.isCalc())
    {
      return pos + position.resolve(len - wi);
    }
    if (position.isPercentOrCalc())
    {
      return pos + (len - wi) * position.number;
    }
    return pos + position.number;
  }

  /**
   * One ancestor's transform and clips on the way from a painted box up to its paint scope, as
   * computeClipChain collects them and applyClips applies them.
   */
  private static final class ClipStep
  {
    /**
     * Applied last in a step, after the clips of that step.
     */
    final AffineTransform transform;
    final BoxRect boxClip;
    final Shape contentClip;
    final Shape clipPath;
    /**
     * Applied first in a step, before the clips.
     */
    final AffineTransform inlineTransform;

    ClipStep(AffineTransform transform, BoxRect boxClip, Shape contentClip, Shape clipPath,
      AffineTransform inlineTransform)
    {
      this.transform = transform;
      this.boxClip = boxClip;
      this.contentClip = contentClip;
      this.clipPath = clipPath;
      this.inlineTransform = inlineTransform;
    }
  }

}
