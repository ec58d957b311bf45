/*
 * Paints a tree of CSS box views onto a Java2D Graphics2D, either as one continuous box or one
 * page at a time. Each box is painted in a fixed order: background callbacks of the registered
 * handlers, the box's own surface (background, border, outline, anchor marker, selection), overlay
 * callbacks, the content (replaced element, text or children), underlay callbacks, and finally
 * foreground callbacks. Children that are positioned, floated or establish a stacking context are
 * skipped in normal traversal. They are sorted into buckets and painted after the root box's
 * in-flow children, with their ancestors' transforms and clips replayed. The clipBounds and
 * usingHitClip fields carry the current clip state through the recursion so that
 * intersectsClipRect can skip boxes outside it, and every step that narrows or restores a
 * Graphics2D refreshes them.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.ObserverList;
import com.dallator.util.awt.ArrowPainter;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.dom.CaretRange;
import com.dallator.xml.core.util.ContentPainter;
import com.dallator.xml.core.util.MarkerPainter;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxPosition;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PositionEngine;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.UnboundedBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.Background;
import com.dallator.xml.core.view.css.border.BorderBoxSpec;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderRenderer;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.bubble.BubbleData;
import com.dallator.xml.core.view.css.columns.BorderPainter;
import com.dallator.xml.core.view.css.decoration.TextBlock;
import com.dallator.xml.core.view.css.floating.MultiColumnFormatter;
import com.dallator.xml.core.view.css.groups.InnerViewGroup;
import com.dallator.xml.core.view.css.raster.RasterizationHints;
import com.dallator.xml.core.view.css.replaced.ReplacedElementFactoryChain;
import com.dallator.xml.core.view.css.tablelayout.ColumnStyle;
import com.dallator.xml.core.view.css.tablelayout.TextStyle;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

public class BoxPainter {

  /** manages single box painting actions */
  final private static BackgroundPainter backgroundPainter = new BackgroundPainter();
  /**
   * Stateless adapters shared by all instances, together with backgroundPainter above. Each one
   * turns one ObserverList dispatch into a single call on a BoxPainter2 or OverlayBoxPainter.
   */
  final private static ForegroundPainter foregroundPainter = new ForegroundPainter();
  final private static OverlayPainter overlayPainter       = new OverlayPainter();
  final private static DecorationPainter decorationPainter = new DecorationPainter();

  /**
   * Supplies the pages, the continuous box, factories, logs, the tag creator and feature flags
   * used throughout painting.
   */
  private final ViewRoot              renderContext;
  /**
   * Reused for every multi-column box; paintColumnRules resets its color, style, border and width
   * before each use.
   */
  private final BorderPainter columnRuleRenderer;
  private final MarkerPainter anchorPainter;
  /**
   * Bounding rectangle of the current clip, set only through clipTo and updateClipBounds. When it
   * is null, intersectsClipRect treats every visible box as intersecting.
   */
  private       Rectangle      clipBounds;
  /**
   * True while painting inside a non-identity box transform. intersectsClipRect then uses
   * g2d.hitClip in the current user space instead of comparing against clipBounds, which may have
   * been captured in another coordinate space.
   */
  private       boolean        usingHitClip = false;
  /**
   * Handler for the main painting methods
   */
  private       ObserverList   mainHandlers;
  /**
   * handlers for overlay and underlay painting
   */
  private       ObserverList   overlayHandlers;
  /**
   * When true and the current clip is not a plain rectangle, paintTextFragment also clips each
   * text run to its own text shape.
   */
  private       boolean        textClipEnabled = false;


  /**
   * The handler lists stay null until addHandler creates them, which is why every dispatch method
   * checks for null.
   */
  public BoxPainter(ViewRoot renderContext) {
    this.columnRuleRenderer = new BorderPainter();
    this.anchorPainter = new MarkerPainter();
    this.renderContext = renderContext;
  }

  /**
   * Registers a painting callback, and null is ignored. An OverlayBoxPainter is added to both
   * overlayHandlers and mainHandlers; any other handler goes only into mainHandlers. Each list is
   * created on first use. Depending on the handler's bookmark mode, the inner view group is then
   * asked to paint it, either for all inner views or in bookmarks-only mode.
   */
  public void addHandler(BoxPainter2 handler) {
    if(handler != null) {
      if(handler instanceof OverlayBoxPainter) {
        if(overlayHandlers == null) {
          this.overlayHandlers = new ObserverList();
          // Binds the new list's "logger" property to the render context's "logger" property, so
          // dispatch problems are reported through the same log.
          new PropertyBinding(renderContext.getLog(), "logger", overlayHandlers.getLog(), "logger", 1);
        }
        overlayHandlers.add(handler);
      }
      if(mainHandlers == null) {
        this.mainHandlers = new ObserverList();
        new PropertyBinding(renderContext.getLog(), "logger", mainHandlers.getLog(), "logger", 1);
      }
      mainHandlers.add(handler);
      // Modes other than ALL and BOOKMARKS_ENABLED only register the handler and do not involve
      // the inner view group.
      switch(handler.getBookmarkMode()) {
        case ALL:
          InnerViewGroup group = (InnerViewGroup) renderContext.getBoxGroup(InnerViewGroup.NAME);
          group.paint(handler);
          break;

        case BOOKMARKS_ENABLED:
          group = (InnerViewGroup) renderContext.getBoxGroup(InnerViewGroup.NAME);
          group.setBookmarksOnly(true);
          group.paint(handler);
          break;

        default:
          break;
      }
    }
  }

  /**
   * Mirrors addHandler: removes the handler from whichever lists exist, then calls unpaint on the
   * inner view group according to the handler's bookmark mode. That mode should be the same as
   * when the handler was added, or the group's paint and unpaint calls will not match.
   */
  public void removeHandler(BoxPainter2 handler) {
    if(handler != null) {
      if(handler instanceof OverlayBoxPainter && overlayHandlers != null) {
        overlayHandlers.remove(handler);
      }
      if(mainHandlers != null) {
        mainHandlers.remove(handler);
      }

      switch(handler.getBookmarkMode()) {

        case ALL:
          InnerViewGroup group = (InnerViewGroup) renderContext.getBoxGroup(InnerViewGroup.NAME);
          group.unpaint(handler);
          break;

        case BOOKMARKS_ENABLED:

          group = (InnerViewGroup) renderContext.getBoxGroup(InnerViewGroup.NAME);
          group.setBookmarksOnly(true);
          group.unpaint(handler);
          break;

        default:
          break;
      }
    }
  }

  /**
   * @return the main handler list
   */
  public final ObserverList getMainHandlers() {
    // Null until the first handler has been added.
    return mainHandlers;
  }

  /**
   * Calls paintBackground on every main handler. paintBox does this before the box clip is
   * applied, but after the box's transform.
   */
  private void dispatchBackground(
      final BoxView box, final Graphics2D g) {
    if (mainHandlers != null) {
      mainHandlers.dispatchEventWithTwo(
          box, g, backgroundPainter);
    }
  }

  /**
   * Calls paintForeground on every main handler. paintBox calls it last, after all clip copies are
   * disposed and the transform is restored.
   */
  private void dispatchForeground(
      final BoxView box, final Graphics2D g) {
    if (mainHandlers != null) {
      mainHandlers.dispatchEventWithTwo(
          box, g, foregroundPainter);
    }
  }

  /**
   * Reaches only OverlayBoxPainter handlers. paintBox calls it inside the content clip, just
   * before the box content.
   */
  void dispatchOverlay(
      final BoxView box, final Graphics2D g) {
    if (overlayHandlers != null) {
      overlayHandlers.dispatchEventWithTwo(
          box, g, overlayPainter);
    }
  }

  /**
   * Despite its name, paintBox calls this after the box content, still inside the content clip.
   */
  void dispatchUnderlay(final BoxView box, final Graphics2D g) {
    if (overlayHandlers != null) {
      overlayHandlers.dispatchEventWithTwo(box, g, decorationPainter);
    }
  }

  /**
   * Paints the whole document as one unbounded box onto a copy of the caller's graphics, which is
   * disposed at the end so the caller's state is untouched. Nothing is painted when there is no
   * continuous box.
   */
  public void paintContinuousBox(final Graphics2D g2d) {
    final UnboundedBoxView box = renderContext.getContinuousBox();
    if (box != null) {
      final Graphics2D g = (Graphics2D) g2d.create();
      // Seeds the culling state from the caller's clip before any box is tested.
      updateClipBounds(g);
      final BoxView canvasOwner = renderContext.getCanvasElement();
      if (canvasOwner != null) {
        // The canvas element's background is painted here, first and across the clip, because
        // paintBorderAndBackground skips the background of the canvas element.
        paintBackgroundLayer(
            canvasOwner, g, canvasOwner.createBackground());
      }
      // The box is passed as its own root, so paintBoxContent collects and paints its out-of-flow
      // buckets.
      paintBox(box, box, g);
      g.dispose();
    }
  }

  /**
   * Paints one page in two passes, each on its own copy of the caller's graphics. Box content is
   * clipped to the bleed box, and page marks and debug boxes are clipped to the media box. An
   * unknown page number paints nothing.
   */
  public void paintPage(final int pageNumber, final Graphics2D g2d) {
    final PageBox box = renderContext.getPage(pageNumber);

    if (box == null) {
      return;
    }

    Graphics2D g = (Graphics2D) g2d.create();
    clipBounds = null;
    clipTo(g, box.getBleedBox());

    // The visibility test runs against the caller's graphics, but it uses clipBounds, which
    // already reflects the bleed-box clip.
    if (needsPaint(box, g2d)) {
      paintBox(box, box, g);
    }

    g.dispose();
    g = (Graphics2D) g2d.create();
    clipBounds = null;
    clipTo(g, box.getMediaBox());
    box.paintMarks(g, renderContext.getTagCreator());
    box.paintDebugBoxes(g, renderContext.getTagCreator());
    g.dispose();
  }

  /**
   * Starts bucketing with blockFlow false, so floats found during an out-of-flow scan are
   * bucketed.
   */
  private BoxBuckets collectBuckets(BoxView box, boolean inFlow) {
    BoxBuckets buckets = new BoxBuckets();
    bucketChildren(buckets, box, inFlow, false);
    return buckets;
  }

  /**
   * Walks the subtree below box and sorts out-of-flow descendants into buckets. In in-flow mode it
   * descends only through children that are neither positioned nor stacking contexts; floats
   * (float type 1) go to the background bucket without descent, and positioned or stacking
   * children are ignored. In out-of-flow mode a stacking-context child is bucketed by stack level
   * and not descended: level -1 goes through addSortedBox, level 2 through addMarginBox, and level
   * 0 through addForegroundBox. A positioned child is added as foreground and then scanned with
   * blockFlow true, which drops floats inside it.
   */
  public void bucketChildren(
      BoxBuckets buckets, BoxView box, boolean inFlow, boolean blockFlow) {
    BoxView child = (BoxView) box.getFirstChild();
    while (child != null) {

      if (inFlow) {
        if (!child.getEstablishesStackingContext() &&
            !child.isPositioned()) {
          // Float children are bucketed whole; their own descendants are painted later when
          // paintBoxes paints the float as a root.
          if (child.getFloatType(true) == 1) {
            buckets.addBackgroundBox(child);
          } else {
            bucketChildren(buckets, child, true, false);
          }
        }
      } else { // inFlow == false
        if (child.getEstablishesStackingContext()) {
          int stackLevel = child.getStackLevel();
          if (stackLevel < 0) {
            buckets.addSortedBox(child);
          } else if (stackLevel > 0) {
            buckets.addMarginBox(child);
          } else {
            buckets.addForegroundBox(child);
          }
        } else if (child.isPositioned()) {
          buckets.addForegroundBox(child);
          // Descendants of a positioned box are scanned in out-of-flow mode, so nested stacking
          // contexts are still collected for this root.
          bucketChildren(buckets, child, false, true);
        } else if (child.getFloatType(true) == 1) {
          // Floats below a positioned box are not bucketed here; they stay inside that positioned
          // box's own painting.
          if (!blockFlow) {
            buckets.addBackgroundBox(child);
          }
        } else {
          // Ordinary children are transparent to bucketing, so the same flags pass down to their
          // children.
          bucketChildren(buckets, child, inFlow, blockFlow);
        }
      }

      child = (BoxView) child.getNextSibling();
    }
  }

  /**
   * Walks from box's parent up to, but not including, rootBox, and records each ancestor that has
   * a transform, a box clip or an applicable content clip. The innermost ancestor comes first. It
   * returns null when no ancestor contributes anything, so paintBoxes can skip copying the
   * graphics. If rootBox is not an ancestor, the walk runs to the top of the tree.
   */
  private ArrayList<ClipState> collectClipChain(BoxView box, BoxView rootBox) {
    ArrayList<ClipState> list = null;
    BoxView parent = (BoxView) box.getParent();
    BoxView containingBlock = null;
    while (parent != null && parent != rootBox) {
      final AffineTransform transform = parent.getTransformationMatrix();
      final Rectangle bounds  = parent.determineBoxClip();
      Shape            clip   = parent.determineContentClip();
      if(clip != null) {
        // content clips of ancestors inside the containing block do not apply
        if(containingBlock == null) {
          // The containing block is looked up lazily, only once the first content clip is found,
          // and then reused for the rest of the walk.
          containingBlock = box.getContainingBlockBox();
        }
        // An ancestor lying inside the box's containing block does not clip the box, so its
        // content clip is dropped while its transform and box clip are still recorded.
        final boolean exclude = parent.isDescendantOf(containingBlock);
        if(exclude) {
          clip = null;
        }
      }
      if ( transform != null 
         || bounds != null
         || clip != null) {
        if (list == null) {
          list = new ArrayList<ClipState>();
        }
        
        list.add(new ClipState(transform, bounds, clip));
      }

      parent = (BoxView) parent.getParent();
    }
    return list;
  }

  /**
   * Replays a clip chain on a new graphics copy that the caller must dispose. Entries are applied
   * from the end of the list, the outermost ancestor first, so transforms compose in the same
   * order as during normal recursion. clipBounds is left as it was.
   */
  private Graphics2D applyClipChain(ArrayList<ClipState> clipChain, Graphics2D g2d) {
    Graphics2D clippedGraphics = (Graphics2D) g2d.create();
    for (int i = clipChain.size() - 1; i >= 0; i--) {
      ClipState clipState = clipChain.get(i);
      if(clipState.transform != null) {
        clippedGraphics.transform(clipState.transform);
      }
      if(clipState.bounds != null) {
        clippedGraphics.clip(clipState.bounds);
      }
      if(clipState.shape != null) {
        clippedGraphics.clip(clipState.shape);
      }
    }
    return clippedGraphics;
  }

  /**
   * Paints one box and everything beneath it. The box transform is applied directly to the passed
   * graphics and undone at the end with setTransform, while the box clip and content clip each
   * work on their own copy that is disposed on the way out. usingHitClip is saved and restored, so
   * nested transforms unwind correctly. The surface is culled by needsPaint, but overlay, content
   * and children are painted regardless, because descendants may extend beyond the box.
   */
  private void paintBox(BoxView box, BoxView rootBox, Graphics2D g2d) {
    final AffineTransform oldTransform;
    final AffineTransform newTransform = box.getTransformationMatrix();
    final boolean oldUsingHitClip = usingHitClip;

    if (newTransform != null && !newTransform.isIdentity()) {
      oldTransform = g2d.getTransform();
      g2d.transform(newTransform);
      // Once a transform is in effect, clip tests switch to hitClip for this box and its
      // descendants.
      usingHitClip = true;
    } else {
      oldTransform = null;
    }

    dispatchBackground(box, g2d);

    Graphics2D originalGraphics = null;

    Rectangle clip = box.determineBoxClip();
    if (clip != null) {
      originalGraphics = g2d;
      g2d = (Graphics2D) g2d.create();
      // clipTo also refreshes clipBounds, so the surface and children of this box are culled
      // against the narrower clip.
      clipTo(g2d, clip);
    }

    if (needsPaint(box, g2d)) {
      paintBoxElements(box, g2d);
    }

    Graphics2D contentClipGraphics = null;

    // The content clip is applied only after the surface, so the box's own background and border
    // are not cut by it, while overlays, content, underlays and the grip are.
    Shape contentClip = box.determineContentClip();
    if (contentClip != null) {
      contentClipGraphics = g2d;
      g2d = (Graphics2D) g2d.create();
      clipTo(g2d, contentClip);
    }

    dispatchOverlay(box, g2d);

    paintBoxContent(box, rootBox, g2d);

    dispatchUnderlay(box, g2d);

    BubbleData bubbleData = box.getBubbleData();
    if (bubbleData != null) {
      // The resize grip is drawn only for bubble boxes that have a position value.
      if (bubbleData.getPositionValue() != null) {
        paintGrip(g2d, box);
      }
    }

    if (contentClipGraphics != null) {
      g2d.dispose();
      g2d = contentClipGraphics;
      // Back on the box-clip graphics, clipBounds must describe that clip again, or later culling
      // would still use the narrower content clip.
      updateClipBounds(g2d);
    }

    if (originalGraphics != null) {
      g2d.dispose();
      g2d = originalGraphics;
    }

    if (oldTransform != null) {
      // g2d is again the original graphics that the transform was applied to, so restoring the
      // saved matrix undoes it for the caller.
      g2d.setTransform(oldTransform);
    }

    usingHitClip = oldUsingHitClip;

    if (originalGraphics != null) {
      // Refreshes the culling bounds for the original graphics after the box-clip copy is gone, so
      // following siblings are tested against the caller's clip.
      updateClipBounds(originalGraphics);
    }
    
    dispatchForeground(box, g2d);
  }

  /**
   * Chooses how to paint a box's inside: replaced elements and text boxes paint only their own
   * content, while other boxes paint column rules, a list marker and then children. Only when box
   * is the current root are its out-of-flow buckets collected and painted around the in-flow
   * children. For example, a root with children A (normal flow), B (stack level -1) and C (float)
   * paints B, then A, then C.
   */
  private void paintBoxContent(BoxView box, BoxView rootBox, Graphics2D g2d) {
    if (box.isReplacedElement()) {
      paintReplaced(box, g2d);
    } else if (box.isTextBoxSemantic()) {
      paintText(box, g2d);
    } else {
      if (box.isMultiColumnBoxSemantic()) {
        paintColumnRules(box, g2d);
      }

      ListItemMarker marker = box.getListItemMarker();
      if (marker != null) {
        paintListMarker(box, marker, g2d);
      }

      if (box == rootBox) {
        // The root is scanned in in-flow mode when it is positioned but neither a stacking context
        // nor a float; otherwise it is scanned in out-of-flow mode.
        boolean stackingContext =
          box.isPositioned() &&
          !box.getEstablishesStackingContext() &&
          box.getFloatType(true) != 1;
        BoxBuckets buckets = collectBuckets(box, stackingContext);

        if (buckets.sortedBoxes != null) {
          paintBoxes(buckets.sortedBoxes, rootBox, g2d);
        }

        paintChildren(box, rootBox, g2d);

        if (buckets.backgroundBoxes != null) {
          paintBoxes(buckets.backgroundBoxes, rootBox, g2d);
        }
        if (buckets.foregroundBoxes != null) {
          paintBoxes(buckets.foregroundBoxes, rootBox, g2d);
        }
        if (buckets.sortedMarginBoxes != null) {
          paintBoxes(buckets.sortedMarginBoxes, rootBox, g2d);
        }
      } else {
        // Non-root boxes paint only their in-flow children; their out-of-flow descendants are
        // reached through the root's buckets instead.
        paintChildren(box, rootBox, g2d);
      }
      // Editable text overlays are painted after the children, so they appear on top of them.
      if (renderContext.isEnableOverlayText() &&
          box.isInlineFormattingContext() &&
          box.hasEditableContent()) {
        box.getInlineData().getTextContainer().paint(g2d);
      }

    }
  }

  /**
   * Paints each bucketed box as its own root, on graphics with its ancestors' transforms and clips
   * up to rootBox replayed. The local g2d is swapped for the clipped copy and swapped back after
   * disposal, so each box starts from the caller's graphics.
   */
  private void paintBoxes(Collection<BoxView> boxes,
                          BoxView rootBox,
                          Graphics2D g2d) {
    for (BoxView box : boxes) {
      ArrayList<ClipState> clipChain = collectClipChain(box, rootBox);
      Graphics2D clippedGraphics = null;
      if (clipChain != null) {
        clippedGraphics = g2d;
        g2d = applyClipChain(clipChain, g2d);
      }
      paintBox(box, box, g2d);
      if (clippedGraphics != null) {
        g2d.dispose();
        g2d = clippedGraphics;
      }
    }
  }

  /**
   * Paints, in sibling order, only those direct children that are not positioned, not floats and
   * not stacking contexts. Here rootBox is the parent being traversed, and root2 is the real root
   * passed down so that nested calls do not collect buckets again.
   */
  private void paintChildren(final BoxView rootBox,
                             final BoxView root2,
                             final Graphics2D g2d) {

    BoxView child = (BoxView) rootBox.getFirstChild();
    while (child != null) {
      if ((!child.getEstablishesStackingContext() &&
          child.getFloatType(true) != 1) && !
          child.isPositioned()) {
        paintBox(child, root2, g2d);
      }
      child = (BoxView) child.getNextSibling();
    }
  }

  /**
   * Paints a box's surface. A fragmented inline box paints each fragment of its wrapped-fragment
   * chain separately, so borders and backgrounds follow line breaks. Block boxes also get their
   * bubble connector, only on the first twin, and the position engine's overlay when overlay text
   * is enabled.
   */
  private void paintBoxElements(final BoxView box, final Graphics2D g2d) {

    if (box.isInlineBoxView()) {
      InlineBoxView inlineBox = (InlineBoxView) box;

      if (inlineBox.isFragmented()) {
        InlineFragment fragment = inlineBox.getFirstFragment();
        while (fragment != null) {
          paintInlineBox(box, g2d, fragment);
          fragment = fragment.getWrappedFragment();
        }
      } else {
        paintBoxSurface(box, g2d);
      }
    } else {
      paintBoxSurface(box, g2d);

      if (box.isBlockBoxView()) {
        BlockBox blockBox = (BlockBox) box;
        if (blockBox.getBubbleData() != null && !box.hasPreviousAnyTwin()) {
          paintBubble(g2d, blockBox);
        }

        PositionEngine positionEngine = blockBox.getPositionEngine();
        if (positionEngine != null && renderContext.isEnableOverlayText()) {
          positionEngine.paint(g2d, box);
        }
      }
    }
  }

  /**
   * Change bars and the empty-caret block marker are painted only together with the border and
   * background, when the box needs box painting at all.
   */
  private void paintBoxSurface(BoxView box, Graphics2D g2d) {
    if (box.needsBoxPainting()) {
      paintBorderAndBackground(
          box, g2d, box.getBorderBounds(), box.getBorder(), box.createBackground());
      if (box.hasChangeBarData()) {
        box.getChangeBarData().paint(g2d);
      }
      if (box.isEmptyCaretBlockElement()) {
        renderContext.getStyleRangeManager().paintEmptyCaretBlock(box, g2d);
      }
    }
  }


  /**
   * Builds a border and background for one inline fragment from the computed style's border data.
   * The start edge style is forced to 1 when the fragment is not floated, and the end edge style
   * when isVisible2 is false. Text fragments are then painted at their content rectangle's origin
   * if they have text and their rectangle meets the clip. That happens even when the style needs
   * no box painting.
   */
  private void paintInlineBox(BoxView box, Graphics2D g2d, BoxModel fragment) {
    InlineBoxView computedStyle = fragment.getComputedStyle3();
    if (computedStyle.needsBoxPainting()) {
      BorderStyles styles  = new BorderStyles(computedStyle.getBorderStyles());
      if (!fragment.isFloated()) {
        styles.setStart((short) 1);
      }
      if (!fragment.isVisible2()) {
        styles.setEnd((short) 1);
      }
      BorderBoxSpec spec = new BorderBoxSpec(
          fragment.getBorderRectangle(),
          computedStyle.getBorderEdge(),
          computedStyle.getPaddingEdge(),
          styles,
          computedStyle.getBorderColors(),
          computedStyle.getBorderRadii(),
          null, false
      );

      BorderRenderer borderRenderer = renderContext
          .getBorderFactory()
          .createBorder(spec);
      Background background = renderContext
          .getBackgroundFactory()
          .createBackground(
              computedStyle,
              computedStyle.getUsedBackgroundColor(),
              borderRenderer,
              computedStyle,
              fragment
          );
      paintBorderAndBackground(
          box, g2d, fragment.getBorderRectangle(), borderRenderer, background);
    }
    if (fragment instanceof InlineTextFragment) {
      Rectangle r = fragment.getContentRectangle();
      int x = r.x;
      int y = r.y;
      if (fragment.getText() != null && intersectsClipRect(computedStyle, x, y, fragment.getWidth(), fragment.getHeight2(), g2d)) {
        paintTextFragment(computedStyle, g2d, fragment, x, y);
      }
    }

  }

  /**
   * Background and border are painted only when the origin rectangle meets the clip. The canvas
   * element's background is skipped here because paintContinuousBox paints it separately. Outline,
   * anchor marker and selection are always attempted; the outline and selection do their own clip
   * tests.
   */
  private void paintBorderAndBackground(final BoxView box,
                                        final Graphics2D g2d,
                                        final Rectangle origin,
                                        final BorderRenderer borderRenderer,
                                        final Background background) {
    if (intersectsClip(box, origin, g2d)) {


      if (!box.isCanvasElement()) {
        paintBackgroundLayer(box, g2d, background);
      }

      if (borderRenderer != null && borderRenderer.isPaintable()) {
        ContentPainter markerCreator = renderContext.getTagCreator();
        if (markerCreator != null) {
          // When a tag creator is present, it brackets the border drawing with a "Layout" text and
          // a closing frame.
          markerCreator.drawPlainText("Layout", null, g2d);
        }
        try {
          borderRenderer.paint(g2d);
        } catch (OutOfMemoryError e) {
          renderContext.getLog().warning("Border consumes too much memory and will be ignored");
        }
        if (markerCreator != null) {
          markerCreator.drawFrame(g2d);
        }
      }
    }

    if (box.hasOutline()) {
      paintOutline(box, g2d, origin);
    }

    if (renderContext.isAnchorsEnabled() && box.isAnchor()) {
      this.anchorPainter.paint(g2d, origin, renderContext.getCorePixel(1f));
    }

    paintSelection(box, g2d, origin);
  }

  /**
   * A null background paints nothing. Otherwise the background is bracketed by the tag creator's
   * "Background" text and frame when a tag creator exists.
   */
  private void paintBackgroundLayer(BoxView box, Graphics2D g2d, Background background) {
    if (background != null) {
      ContentPainter markerCreator = renderContext.getTagCreator();
      if (markerCreator != null) {
        markerCreator.drawPlainText("Background", box, g2d);
      }
      background.paint(g2d);
      if (markerCreator != null) {
        markerCreator.drawFrame(g2d);
      }
    }
  }

  /**
   * The outline rectangle is the border rectangle grown by the outline width on every side. For
   * example, origin (10, 20, 100, 50) with width 3 gives (7, 17, 106, 56). The rectangle uses the
   * length's value field, while the stroke width uses getUsedValue. The border spec has no padding
   * edge and no radii.
   */
  private void paintOutline(BoxView box, Graphics2D g2d, Rectangle origin) {
    CssLength outlineWidthLength = box.getUsedOutlineWidth();
    Rectangle outlineBounds =
        new Rectangle(
            origin.x - outlineWidthLength.value,
            origin.y - outlineWidthLength.value,
            origin.width + outlineWidthLength.value * 2,
            origin.height + outlineWidthLength.value * 2);
    if (intersectsClip(box, outlineBounds, g2d)) {
      ContentPainter markerCreator = renderContext.getTagCreator();
      if (markerCreator != null) {
        markerCreator.drawPlainText("Layout", null, g2d);
      }
      Edge outlineWidth = new Edge((short) -1);
      outlineWidth.setAll(outlineWidthLength.getUsedValue());

      BorderStyles outlineStyle = new BorderStyles();
      outlineStyle.setAll(box.getUsedOutlineStyle());
      BorderColors outlineColor = new BorderColors();
      outlineColor.setAll(box.getUsedOutlineColor());
      BorderBoxSpec outlineBoxSpec = new BorderBoxSpec(
          outlineBounds,
          outlineWidth,
          null,
          outlineStyle,
          outlineColor,
          null,
          null, false
      );
      BorderRenderer outlineRenderer = renderContext
          .getBorderFactory()
          .createBorder(outlineBoxSpec);
      if (outlineRenderer != null) {
        outlineRenderer.paint(g2d);
      }
      if (markerCreator != null) {
        markerCreator.drawFrame(g2d);
      }
    }
  }

  /**
   * Paints an unfragmented text box with a non-empty text key at its content-bounds origin.
   * Fragmented text boxes are instead painted fragment by fragment through paintInlineBox. The
   * cast assumes that every text-semantic box is an InlineBoxView.
   */
  private void paintText(BoxView box, Graphics2D g2d) {
    Rectangle bounds  = box.getBoxData().getContentBounds();
    InlineBoxView     inline = (InlineBoxView) box;
    TextStyle   model  = inline.getTextData();

    if (!inline.isFragmented() && model.getKey() != null && model.getKey().length() > 0) {
      if (intersectsClip(inline, bounds, g2d)) {
        paintTextFragment(box, g2d, inline, bounds.x, bounds.y);
      }
    }
  }

  /**
   * Configures the text block held by the box's text data and paints one run of text; nothing is
   * drawn without a position or attributed text. Because the block is shared, every property is
   * set again on each call, so no value from a previous fragment carries over. The fragment's line
   * box (getMargins) must be non-null here. The join flags tell the text block whether letter
   * spacing and the font flag continue across the boundary with the neighbouring fragments.
   */
  private void paintTextFragment(final BoxView box,
                                 final Graphics2D g2d,
                                 final BoxModel model, int x, int y) {
    BoxPosition position = model.getPosition();
    if (position != null) {
      AttributedString text = position.getAttributedText();
      if (text != null) {
        BoxModel precedingBox   = resolveParentBox(model);
        BoxModel followingBlock = resolveNextBox(model);

        final TextBlock paragraph = box.getTextData().getTextBlock();

        paragraph.setText(text.getIterator());
        paragraph.setFontRenderContext(
            renderContext.getPaintFontRenderContext()
        );
        // The horizontal origin is shifted by getScale, and the baseline is placed getBaseline
        // below the content top y.
        paragraph.setX(x + model.getScale());
        paragraph.setBaseline(y + model.getBaseline());
        paragraph.setStartX(
            computeStartX(model, precedingBox)
        );
        paragraph.setEndX(
            computeEndX(model, precedingBox)
        );
        paragraph.setLineTop(model.getMargins().getContentY());
        paragraph.setLineBottom(model.getMargins().getBottom());
        paragraph.setFragment(true);
        paragraph
            .setJoinPrevious(precedingBox != null || !
                model.isBlockLevel2()
            );
        paragraph.setSpacingJoinsNext(bothHaveCharSpacing(followingBlock, model));
        paragraph.setSpacingJoinsPrevious(bothHaveCharSpacing(model, precedingBox));
        paragraph.setFontJoinsNext(bothHaveFontFlag(followingBlock, model));
        paragraph.setFontJoinsPrevious(bothHaveFontFlag(model, precedingBox));

        // A rectangular clip is left as it is; a shaped clip is temporarily intersected with the
        // text outline and restored right after painting.
        if (textClipEnabled && !(g2d.getClip() instanceof Rectangle2D)) {
          Shape originalClip = g2d.getClip();
          g2d.clip(paragraph.getTextShape());
          paragraph.paint(g2d);
          g2d.setClip(originalClip);
        } else {
          paragraph.paint(g2d);
        }

      }
    }
  }

  /**
   * Returns the fragment's parent box after unwrapping any chain of delegate fragments to the
   * innermost sub-fragment. It returns null when there is no parent.
   */
  private BoxModel resolveParentBox(BoxModel fragment) {
    BoxModel precedingBox = fragment.getParentBox();
    if (precedingBox != null) {
      while (precedingBox instanceof InlineDelegateFragment) {
        precedingBox = ((InlineDelegateFragment) precedingBox).getSubFragment();
      }
    }
    return precedingBox;
  }

  /**
   * Asks the fragment's line box for the item returned by findItemBefore and unwraps delegate
   * fragments the same way. The line box must be non-null.
   */
  private BoxModel resolveNextBox(BoxModel model) {
    BoxModel followingBlock = model
        .getMargins()
        .findItemBefore(model);
    if (followingBlock != null) {
      while (followingBlock instanceof InlineDelegateFragment) {
        followingBlock = ((InlineDelegateFragment) followingBlock).getSubFragment();
      }
    }
    return followingBlock;
  }

  /**
   * Starts at the end of the preceding box when both are visible, so the runs join. For example, a
   * preceding box with line content x 10, left 40 and width 25 gives 75. If there is no preceding
   * box or either one is hidden, the fragment's own start is used.
   */
  private float computeStartX(BoxModel model, BoxModel precedingBox) {
    if (precedingBox == null || model.isHidden() || precedingBox.isHidden()) {
      return startOf(model);
    } else {
      return endOf(precedingBox);
    }
  }

  /**
   * Only when a preceding box exists and both are hidden does the run end at the preceding box's
   * start; otherwise it ends at the fragment's own right edge. For example, content x 10, left 80
   * and width 30 give 110 + 10 = 120.
   */
  private float computeEndX(BoxModel model, BoxModel precedingBox) {
    if (precedingBox != null && model.isHidden() && precedingBox.isHidden()) {
      return startOf(precedingBox);
    } else {
      return endOf(model);
    }
  }

  /**
   * Line content x plus the fragment's left offset, or NaN when the fragment has no line box.
   */
  private float startOf(BoxModel m) {
    LineBox ll = m.getMargins();
    return ll != null ? ll.getContentX() + m.getLeft() : Float.NaN;
  }

  /**
   * Same as startOf plus the fragment width, and also NaN without a line box.
   */
  private float endOf(BoxModel m) {
    LineBox ll = m.getMargins();
    return ll != null ? ll.getContentX() + m.getLeft() + m.getWidth() : Float.NaN;
  }

  /**
   * False when either side is null, so a missing neighbour never joins.
   */
  private boolean bothHaveCharSpacing(BoxModel first, BoxModel second) {
    return first != null && second != null && first.getComputedStyle3().getFontData().hasCharSpacing() && second
        .getComputedStyle3().getFontData().hasCharSpacing();
  }

  /**
   * Same null rule as bothHaveCharSpacing, applied to the font flag.
   */
  private boolean bothHaveFontFlag(BoxModel first, BoxModel second) {
    return first != null && second != null && first.getComputedStyle3().getFontData().hasFontFlag() && second
        .getComputedStyle3().getFontData().hasFontFlag();
  }

  /**
   * The marker is painted only on the first of a box's twins, so a split list item shows it once.
   * With a tag creator, the marker text is preceded by "Lbl" styled text, and then closed with a
   * frame and followed by "LBody" styled text.
   */
  private void paintListMarker(BoxView box, ListItemMarker marker, Graphics2D g2d) {
    ContentPainter markerCreator = renderContext.getTagCreator();
    if (marker != null && box.getFirstTwin() == box) {
      if (markerCreator != null) {
        markerCreator
            .drawStyledText(
                "Lbl", box, false, true, g2d);
      }
      paintMarkerText(marker, g2d);
      if (markerCreator != null) {
        markerCreator.drawFrame(g2d);
        markerCreator.drawStyledText(
            "LBody", box, true, false, g2d);
      }
    }
  }

  /**
   * Nothing is painted when the text is null or the marker bounds miss the clip. Image markers are
   * drawn through the rasterization hints into the marker rectangle. Text markers are drawn only
   * when the text is non-empty, with the marker color and font plus any style ranges covering the
   * owner's node. Unlike paintTextFragment, each call uses a fresh text block.
   */
  private void paintMarkerText(ListItemMarker marker, Graphics2D g2d) {
    final BoxView box  = marker.getOwnerBox();
    final String  text = marker.getText();

    if (text == null) {
      return;
    }

    if (!intersectsClip(box, marker.getBounds(), g2d)) {
      return;
    }

    if (marker.isImageMarker()) {
      RasterizationHints.paintWithHints(
          marker.getImage(),
          box, g2d,
          marker.getX(),
          marker.getY(),
          marker.getWidth(),
          marker.getHeight()
      );
    } else {
      if (text.length() > 0) {
        AttributedString textStr = new AttributedString(text);
        textStr.addAttribute(TextAttribute.FOREGROUND, marker.getColor());
        textStr.addAttribute(TextAttribute.FONT, marker.getFont());
        renderContext
            .getStyleRangeManager()
            .applyStyleRanges(textStr, box, createRangeFor(box));
        TextBlock p = renderContext
            .getTextToolkit().createTextBlock();

        p.setText(textStr.getIterator());
        p
            .setFontRenderContext(
                renderContext.getPaintFontRenderContext()
            );
        int startX = marker.getX();
        int startY = marker.getY();
        p.setX(startX);
        p.setBaseline(startY + marker.getBaselineOffset());
        // The run ends at the marker's right edge plus its gap. For example, x 5, width 12 and gap
        // 4 give an end x of 21.
        p.setEndX(startX + marker.getWidth() + marker.getGap());
        p.setJoinPrevious(true);
        p.setSpacingJoinsPrevious(true);
        p.setMarkerStart(true);
        p.setFontJoinsPrevious(true);
        p.setMarkerEnd(true);

        LineBox lb = marker.getLineBox(false);
        // Line top and bottom are set only when the marker has a line box; otherwise the text
        // block keeps its defaults.
        if (lb != null) {
          p.setLineTop(lb.getContentY());
          p.setLineBottom(lb.getBottom());
        }

        p.paint(g2d);
      }
    }

  }

  /**
   * Builds a caret range that selects the box's node, or returns null when the box has neither a
   * real nor an anonymous node.
   */
  private CaretRange createRangeFor(BoxView box) {
    Node nodeOrAnonymousNode = box.getNodeOrAnonymousNode();
    if (nodeOrAnonymousNode != null) {
      CaretRange range = new CaretRange();
      range.selectNode(nodeOrAnonymousNode);
      return range;
    } else {
      return null;
    }
  }

  /**
   * Draws one column rule per column segment, at the segment's x position from its top to its
   * bottom. The renderer is configured once per box and reused for every segment. The box must
   * provide multi-column data when it is multi-column semantic.
   */
  private void paintColumnRules(final BoxView box, final Graphics2D g2d) {
    ColumnStyle multiColumnData = box.getMultiColumnData();
    if (multiColumnData.hasColumnRules()) {
      ArrayList cols = multiColumnData.getColumnSegments();
      if (cols != null) {
        columnRuleRenderer.setColor(multiColumnData.getRuleColor());
        columnRuleRenderer.setStyle(multiColumnData.getRuleStyle());
        columnRuleRenderer.setBorder(multiColumnData.getRuleBorder());
        columnRuleRenderer.setWidth(multiColumnData.getRuleWidth());

        for (int colIdx = 0; colIdx < cols.size(); colIdx++) {
          MultiColumnFormatter.ColumnSegment columnSegment = (MultiColumnFormatter.ColumnSegment) cols.get(colIdx);
          columnRuleRenderer.paintBorder(
              box,
              columnSegment.getX(),
              columnSegment.getTop(),
              columnSegment.getBottom(),
              g2d
          );
        }
      }
    }

  }

  /**
   * Table rows with a selected-background color get a strip beside the row. Blocks with inline
   * content get the area after their last inline child filled, but only on their last twin (no
   * next twin), when the border bounds meet the clip.
   */
  private void paintSelection(BoxView box, Graphics2D g2d, Rectangle borderBounds) {
    if (box.isTableRow()) {
      Color rgb = box.styleRangeSelectedBackgroundColor();
      if (rgb != null) {
        paintRowSelection((TableRowBoxView) box, g2d, rgb);
      }
    }

    if (box.isBlock()) {
      if (box.isContentInline() && box.getNextAnyTwin() == null) {
        if (intersectsClip(box, borderBounds, g2d)) {
          paintInlineSelection(
              box,
              g2d,
              box.styleRangeSelectedBackgroundColor(BoxView.ENDS_WITH_STATES)
          );
        }
      }
    }
  }

  /**
   * Fills the space from the end of the parent's last inline child to the parent's right side with
   * the selection color. This happens only when that child is inline, not generated, and the color
   * is visible. Vertical placement comes from the line box when there is one, and otherwise from
   * the child's own position and height. A negative width paints nothing, and both sides are
   * raised to at least 2 pixels, so a width of 0 still paints a 2-pixel sliver.
   */
  private void paintInlineSelection(final BoxView parent,
                                    final Graphics2D g2d,
                                    final Color rgb) {
    BoxView last = (BoxView) parent.getLastChild();
    if (last != null) {
      if (last.isInline() && !last.isGeneratedContent()) {
        if (ArrowPainter.isVisibleColor(rgb)) {
          InlineBoxView inlineBoxView = (InlineBoxView) last;
          int lineTop = 0, h = 0, startX = 0, w = 0;
          LineBox lineMetrics = null;
          int rightSpace = parent.getPaddingEdge().left.value;
          if (inlineBoxView.isFragmented()) {
            InlineFragment lastFragment = inlineBoxView.findLastFragment();
            startX = parent.getX() + parent.getMarginLeftValue() + lastFragment.getLeft() + lastFragment
                .getWidth() + rightSpace;
            // The width is what remains to the parent's right after the fragment's end and the
            // left padding used as a gap.
            w = parent.getRight() - (lastFragment.getLeft() + lastFragment.getWidth()) - rightSpace;
            lineMetrics = lastFragment.getMargins();
            if (lineMetrics == null) {
              lineTop = parent.getY() + parent.getMarginTopValue() + inlineBoxView.getY() + lastFragment
                  .getBorderWidth();
              h = lastFragment.getHeight2();
            }
          } else {
            startX = parent.getBorderBounds().x + inlineBoxView.getRight() + rightSpace;
            w = parent.getBorderBounds().width - inlineBoxView.getRight() - rightSpace;
            lineMetrics = inlineBoxView.getMargins();
            if (lineMetrics == null) {
              lineTop = inlineBoxView.getY();
              h = inlineBoxView.getMarginBoxHeight();
              if (h == 0) {
                // An unfragmented child with zero margin-box height falls back to the parent's
                // padding-rectangle height.
                h = parent.getPaddingRectangle().height;
              }
            }
          }
          if (lineMetrics != null) {
            lineTop = parent.getBorderBounds().y + lineMetrics.getYPos() + parent.getPaddingEdge().top.value;
            h = lineMetrics.getHeight();
            if (!inlineBoxView.isFormatterNull()) {
              // Extends the height when the glyph descent reaches below the line. For example,
              // baseline 12, descent 4 and line height 14 give hdy 2, so h becomes 16.
              int hdy = inlineBoxView.getBaseline() + inlineBoxView.getFontData().getDescent() - h;
              if (hdy > 0) {
                h += hdy;
              }
            }
          }
          if (w < 0) {
            return;
          }
          h = Math.max(2, h);
          w = Math.max(2, w);
          g2d.setColor(rgb);
          g2d.fillRect(startX, lineTop, w, h);
        }
      }
    }
  }

  /**
   * Paints a fixed 10-pixel-wide strip just past the row's right border edge, moved further right
   * by the table's right border width. For example, a row at x 50 with width 200 and a table
   * border of 2 gives a strip from 252 to 262. Rows without a table paint nothing.
   */
  private void paintRowSelection(TableRowBoxView row, Graphics2D g2d, Color rgb) {
    BoxView table = row.getTable();
    if (table != null) {
      Rectangle bounds  = row.getBorderBounds();
      int       right   = bounds.x + bounds.width;
      final int padding = table.getBorderEdge().right.value;
      right += padding;
      final int top    = bounds.y;
      final int width  = 10;
      final int height = bounds.height;
      if (intersectsClipRect(row, right, top, width, height, g2d)) {
        g2d.setColor(rgb);
        g2d.fillRect(right, top, width, height);
      }

    }
  }

  /**
   * Paints a replaced element on a disposable graphics copy. Unless it is inner XHTML, the copy is
   * clipped to the origin rectangle and to the border's inner shape. The origin is then moved to
   * the rectangle, and intrinsic units are scaled to the content size: intrinsic 100x50 in a
   * 200x100 content box scales by 2 on both axes. A zero intrinsic dimension skips scaling.
   * Exceptions from the element are logged, and selection is painted afterwards on the unscaled
   * graphics.
   */
  private void paintReplaced(final BoxView box, final Graphics2D g2d) {
    if (!box.isVisible()) {
      return;
    }
    final ReplacedElementFactoryChain reElementToolkit = renderContext.getReplacedElementToolkit();
    final ReplacedElement reElement = box.getReplacedElement();
    final Rectangle rect = reElementToolkit.getOriginRectangle(box);
    if (intersectsClip(box, rect, g2d)) {
      final Graphics2D gg = (Graphics2D) g2d.create();
      if (!reElementToolkit.isInnerXHTML(reElement)) {
        gg.clipRect(rect.x, rect.y, rect.width, rect.height);

        final BorderRenderer border = box.getBorder();

        if (border != null) {
          gg.clip(border.getInnerShape());
        }
      }
      gg.translate(rect.x, rect.y);

      final int iw = reElement.getIntrinsicWidth();
      final int ih = reElement.getIntrinsicHeight();
      if (iw != 0 && ih != 0) {
        final double xFactor = (double) box.getBoxData().getContentWidth() / iw;
        final double yFactor = (double) box.getBoxData().getContentHeight() / ih;
        gg.scale(xFactor, yFactor);
      }

      gg.setColor(box.getColor());

      try {
        reElement.paintContent(gg);
      } catch (Exception e) {
        renderContext.logException(e);
      } finally {
        gg.dispose();
      }

      renderContext.getStyleRangeManager().paintReplacedSelection(box, g2d);

    }
  }

  /**
   * Draws a bubble's connector: a base line at the target's y from two arrow lengths left of the
   * origin to the target x, and a slanted line from that start point to just below the origin.
   * Nothing is drawn without a positive line width and a color. End style 1 adds an arrow head at
   * the target, pointing up when the orientation property reads "up" and down otherwise.
   */
  private void paintBubble(Graphics2D g2d, BoxView box) {

    BubbleData bubbleData = box.getBubbleData();

    int lineWidth = bubbleData.getLineWidth().value;
    Color color = bubbleData.getColor();
    if (lineWidth > 0 && color != null) {
      int ratio = 0;
      if (bubbleData.getEndStyle() == 1) {
        ratio = (int) renderContext.getCorePixel(6f);
      }
      int ox = bubbleData.getOriginX();
      int oy = bubbleData.getOriginY();
      int ax = bubbleData.getAbsoluteX();
      int ay = bubbleData.getAbsoluteY();
      // first draw target line

      float offset = lineWidth % 2 != 0 ? .5f : 0;
      int arrowLength = (int) renderContext.getCorePixel(6f);
      Stroke oldStroke = g2d.getStroke();
      g2d.setColor(color);
      g2d.setStroke(bubbleData.getStrokeBase());
      bubbleData.getBaseLine().setLine(ox - arrowLength * 2, ay - offset, ax, ay - offset);
      g2d.draw(bubbleData.getBaseLine());

      g2d.setStroke(bubbleData.getActiveStroke());
      bubbleData.getArrowLine().setLine(ox - arrowLength * 2, ay - offset, ox, oy + arrowLength - offset);
      g2d.draw(bubbleData.getArrowLine());

      // The previous stroke is restored before the arrow head, which ArrowPainter paints with its
      // own settings.
      g2d.setStroke(oldStroke);
      if (ratio > 0) {
        CSSValueImpl endStyle = box.getCSSValue("-ro-bubble-line-end-orientation");
        if (endStyle != null && "up".equalsIgnoreCase(endStyle.getCssText())) {
          ArrowPainter.getInstance().paintArrowUp(g2d, ax + .5f - ratio, ay - 1, ratio, ratio, color);
        } else {
          ArrowPainter.getInstance().paintArrowDown(g2d, ax + .5f - ratio, ay - 1, ratio, ratio, color);
        }
      }
    }
  }

  /**
   * Draws a 28x8 grip at the bottom-right of the padding box. The area is cleared with the box's
   * background color, then three 4x4 black squares are drawn at offsets 4, 12 and 20, two pixels
   * below the top of the strip. y1 holds the horizontal coordinate.
   */
  private void paintGrip(Graphics2D g2d, BoxView box) {
    Rectangle paddingBounds = box.getPaddingBounds();
    int y1 = paddingBounds.x + paddingBounds.width - 28;
    int y2 = paddingBounds.y + paddingBounds.height - 8;
    g2d.setColor(box.getBackgroundColor());
    g2d.fillRect(y1, y2, 28, 8);
    g2d.setColor(Color.BLACK);
    y2 += 2;
    g2d.fillRect(y1 + 4, y2, 4, 4);
    g2d.fillRect(y1 + 12, y2, 4, 4);
    g2d.fillRect(y1 + 20, y2, 4, 4);

  }

  /**
   * Decides whether the box surface is drawn. Invisible boxes never are, and fragmented inline
   * boxes always pass because their fragments are culled one by one. Other boxes are tested by
   * their repaint rectangle.
   */
  private boolean needsPaint(BoxView box, Graphics2D g2d) {
    if (!box.isVisible()) {
      return false;
    }

    if (box.isInlineBoxView()) {
      InlineBoxView inlineBox = (InlineBoxView) box;
      if (inlineBox.isFragmented()) {
        return true;
      }
    }

    return intersectsClip(box, box.getRepaintRectangle(), g2d);
  }

  /**
   * @return if box intersects clip-rectangle, which is needed for paint
   */
  private boolean intersectsClip(BoxView box, Rectangle bounds, Graphics2D g2d) {
    // A null rectangle counts as not intersecting.
    return bounds != null && intersectsClipRect(box, bounds.x, bounds.y, bounds.width, bounds.height, g2d);
  }

  /**
   * Invisible boxes never intersect. With no known clip every box does. Inside a transform the
   * test uses hitClip in the current user space; otherwise the rectangle is compared with
   * clipBounds. Any exception counts as an intersection, so painting errs on the side of drawing.
   */
  private boolean intersectsClipRect(
      BoxView box, int x, int y, int w, int h, Graphics2D g2d) {
    try {
      if (!box.isVisible()) {
        return false;
      } else if (clipBounds == null) {
        // clipBounds for recognizing whether a BoxView should be rendered, by
        // intersecting its bounds with the clipBounds
        return true;
      } else if (usingHitClip) {
        return g2d.hitClip(x, y, w, h);
      } else {
        return clipBounds.intersects(x, y, w, h);
      }
    } catch (Exception ignored) {
      return true;
    }
  }

  /**
   * Narrows the clip and refreshes clipBounds. Clipping a graphics directly without this call
   * would leave culling on stale bounds.
   */
  private void clipTo(final Graphics2D g2d, final Shape clip) {
    g2d.clip(clip);
    updateClipBounds(g2d);
  }

  private void updateClipBounds(final Graphics2D g2d) {
    // getClipBounds returns null when no clip is set, which turns culling off until a clip is
    // applied.
    clipBounds = g2d.getClipBounds();
  }

  /**
   * Dispatch adapter: calls paintBackground with the box as obj and the graphics as p1.
   */
  static final class BackgroundPainter implements ObserverList.TripleHandler {

    /** {@inheritDoc} */
    @Override
    public void handle(Object handler, Object obj, Object p1) {
      ((BoxPainter2) handler).paintBackground(
          (BoxView) obj, (Graphics2D) p1
      );
    }
  }

  /**
   * Dispatch adapter that calls paintForeground on a BoxPainter2.
   */
  static final class ForegroundPainter implements ObserverList.TripleHandler {

    /** {@inheritDoc} */
    @Override
    public void handle(Object handler, Object obj, Object p1) {
      ((BoxPainter2) handler).paintForeground(
          (BoxView) obj, (Graphics2D) p1
      );
    }
  }

  /**
   * Calls paintOverlay. The cast holds because addHandler puts only OverlayBoxPainter instances
   * into overlayHandlers.
   */
  static final class OverlayPainter implements ObserverList.TripleHandler {

    /** {@inheritDoc} */
    @Override
    public void handle(Object handler, Object obj, Object p1) {
      ((OverlayBoxPainter) handler).paintOverlay(
          (BoxView) obj, (Graphics2D) p1
      );
    }
  }

  /**
   * Calls paintUnderlay, with the same cast rule as OverlayPainter.
   */
  static final class DecorationPainter implements ObserverList.TripleHandler {

    /** {@inheritDoc} */
    @Override
    public void handle(Object handler, Object obj, Object p1) {
      ((OverlayBoxPainter) handler).paintUnderlay(
          (BoxView) obj, (Graphics2D) p1
      );
    }
  }


  /**
   * Takes effect from the next text run painted by paintTextFragment.
   */
  public void setTextClipEnabled(boolean textClipEnabled) {
    this.textClipEnabled = textClipEnabled;
  }
}
