package com.dallator.xml.core.view.layout;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.util.ClassNames;
import com.dallator.util.Log;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.layout.flex.FlexItemBox;
import com.dallator.xml.core.view.flex.FlexLine;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.floating.FloatFormatter;
import com.dallator.xml.core.view.layout.page.FootnoteBody;
import com.dallator.xml.core.view.layout.page.FootnoteCall;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.pagefloat.PageFloat;
import com.dallator.xml.core.view.pagefloat.PageFloatAnchor;
import com.dallator.xml.core.view.sidenote.Sidenote;
import com.dallator.xml.core.view.layout.sidenote.SidenoteLink;
import com.dallator.xml.core.view.layout.table.TableRowGroupBox;
import com.dallator.xml.core.view.layout.text.ReferencedRange;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.replacedElements.InnerXhtmlElement;
import org.w3c.dom.Node;

/**
 * Base box of the layout tree. Each box belongs to one ViewRoot and tracks its layout state
 * (LAYOUTED, NEED_LAYOUT, NEED_STYLE). Its natural order is LayoutComparators.forwardOrder.
 */
abstract public class StyledElement implements Comparable<StyledElement> {

  public static enum Overflow {
    VISIBLE,
    HIDDEN,
    CLIP,
    AUTO,
    SCROLL;
  }

  /**
   * Declaration order is the order of severity that updateLayoutState relies on.
   */
  private static enum LayoutState {
    LAYOUTED,NEED_LAYOUT,NEED_STYLE;
  }

  private final ViewRoot viewRoot;
  final private int boxId;
  private final int flags;

  private int boxFlags;

  private LayoutState layoutState = LayoutState.NEED_STYLE;

  ReferencedRange cachedStyle;

  final public boolean isMarginArea() {
    return (flags & BoxType2.MARGIN_AREA_BITS) != 0;
  }
  final public boolean isInlineContainer() {
    return (flags & BoxType2.INLINE_CONTAINER_BITS) != 0;
  }
  final public boolean isFragment() {
    return (flags & BoxType2.FRAGMENT_BITS) != 0;
  }
  final public boolean isNonMargin() {
    return (flags & BoxType2.NON_MARGIN_BITS) != 0;
  }
  final public boolean isGeneratedContent() {
    return hasRuleTableRowGroup() && ((TableRowGroupBox)this).isSpecialGroup();
  }
  final public boolean isBubbleArea() {
    return isPageMarginType(CSSMarginRuleImpl.PageMarginType.RO_AT_BUBBLE_AREA);
  }
  final public boolean isPageMarginType(CSSMarginRuleImpl.PageMarginType rgs) {
    return isPageMargin() && ((PageMarginBox)this).getPageMarginType() == rgs;
  }
  /**
   * These tests compare boxFlags with one type's bit, so they hold only when no other bit is set.
   * The group tests (flexOrGrid, textTypes, leafTypes) use a mask instead.
   */
  final public boolean isViewRoot2() {
    return boxFlags ==BoxType.VIEW_ROOT.bit;
  }
  public final boolean isPage() {
    return boxFlags ==BoxType.PAGE.bit;
  }
  final public boolean isUndividableContainer() {
    return boxFlags ==BoxType.UNDIVIDABLE_CONTAINER.bit;
  }
  public final boolean isPageFloat2() {
    return boxFlags ==BoxType.PAGE_FLOAT.bit;
  }
  public final boolean isSidenote() {
    return boxFlags ==BoxType.SIDENOTE.bit;
  }
  public final boolean isBlock2() {
    return boxFlags ==BoxType.BLOCK.bit;
  }
  public final boolean isTable2() {
    return boxFlags ==BoxType.TABLE.bit;
  }
  public final boolean isTableRowGroup() {
    return boxFlags ==BoxType.TABLE_ROW_GROUP.bit;
  }
  public final boolean isTableRow() {
    return boxFlags ==BoxType.TABLE_ROW.bit;
  }
  public final boolean isFastTable2() {
    return boxFlags ==BoxType.FAST_TABLE.bit;
  }
  public final boolean isFlex() {
    return boxFlags ==BoxType.FLEX.bit;
  }
  public final boolean isFlexContainer() {
    return boxFlags ==BoxType.FLEX.bit;
  }
  public final boolean isFlexOrGrid() {
    return (boxFlags & BoxType.flexOrGrid) !=0;
  }
  public final boolean isGrid() {
    return boxFlags ==BoxType.GRID.bit;
  }
  public final boolean isGridContainer() {
    return boxFlags ==BoxType.GRID.bit;
  }
  public final boolean isMultiColumn() {
    return boxFlags ==BoxType.MULTI_COLUMN.bit;
  }
  public final boolean isRegion() {
    return boxFlags ==BoxType.REGION.bit;
  }
  public final boolean isInline2() {
    return boxFlags ==BoxType.INLINE.bit;
  }
  public final boolean isInlineDelegate() {
    return boxFlags ==BoxType.INLINE_DELEGATE.bit;
  }
  public final boolean isTextType() {
    return (boxFlags & BoxType.textTypes) !=0;
  }
  public final boolean isGeneratedText() {
    return boxFlags ==BoxType.GENERATED_TEXT.bit;
  }
  public final boolean isEmpty() {
    return boxFlags ==BoxType.EMPTY.bit;
  }
  public final boolean isLeafType() {
    return (boxFlags & BoxType.leafTypes) !=0;
  }
  /**
   * Plain inline boxes (isInline2) are not included, only text types and inline delegates.
   */
  public final boolean isInlineLevel2() {
    return isTextType() || isInlineDelegate();
  }
  public final boolean isLayouted() {
    return getLayoutState() == LayoutState.LAYOUTED;
  }

  /**
   * Invalidates this box and passes the change on. With siblings true the target state is
   * NEED_STYLE, otherwise NEED_LAYOUT. Nothing happens unless the state gets worse (LAYOUTED, then
   * NEED_LAYOUT, then NEED_STYLE), so a repeated or weaker call is a no-op. Propagation up the
   * tree stops at the first ancestor that is already at least as invalid. The parent flag tells
   * whether tree semantics continue upward.
   */
  private void updateLayoutState(final boolean siblings, final boolean parent) {
    final LayoutState maxState = siblings ? LayoutState.NEED_STYLE : LayoutState.NEED_LAYOUT;
    // Nur bei einer Verschlechterung des Zustands wird invalidiert und nach oben weitergegeben
    if (getLayoutState() == LayoutState.NEED_LAYOUT && maxState == LayoutState.NEED_STYLE || getLayoutState() == LayoutState.LAYOUTED && maxState != LayoutState.LAYOUTED) {
      getLayoutContext().statistics.invalidations++;
      invalidate();
      resetBoxState(maxState==LayoutState.NEED_STYLE);
      if (maxState == LayoutState.NEED_STYLE) {
        clearBoxInfo();
        clearFlag(BoxFlag.PAGE_NAME_COMPUTED);
      }
      // The state is set before any other box is touched. A call that comes back to this box,
      // through a sidenote owner or the parent, finds the new state and returns, so the cycle
      // ends.
      setLayoutState(maxState);

      if (isPageFloatAnchor()) {
        final PageFloat pageFloat = ((PageFloatAnchor)this).getPageFloat();
        if (pageFloat != null) {
          pageFloat.relocateToAnchor();
        }
      }
      if (isFlexItemBox()) {
        FlexItemBox flexbox = (FlexItemBox)this;
        if (flexbox.getContainerOfType(FlexItemBox.LayoutPhase.S6_LAYOUT_FINISHED)) {
          flexbox.resetLayout();
        }
      }
      if (getSidenoteOwnerData() != null) {
        final StyledElement owner = getSidenoteOwnerData().getParent();
        // The owner != this check keeps a box that is its own sidenote parent from invalidating
        // itself again.
        if (owner != null && owner != this) {
          if (maxState == LayoutState.NEED_LAYOUT) {
            owner.invalidateLayoutSelf();
          }
          else
          if (maxState == LayoutState.NEED_STYLE) {
            if (parent) {
              owner.invalidateStyleTree();
            }
            else {
              owner.invalidateStyleSelf();
            }
          }
        }
      }
      final StyledElement parentBox = getParent();
      if (parentBox != null) {
        // Precedence is (parent && generated && parent not view root) || NEED_LAYOUT. A generated
        // box under a tree-style call therefore only forces its parent to lay out again, unless
        // the parent is the view root.
        if (parent && isGenerated() && !parentBox.isViewRoot() || maxState == LayoutState.NEED_LAYOUT) {
          parentBox.invalidateLayoutSelf();
        }
        else
        if (maxState == LayoutState.NEED_STYLE) {
          if (parent) {
            parentBox.invalidateStyleTree();
          }
          else {
            parentBox.invalidateStyleSelf();
          }
        }
      }
      // A nested view root passes its invalidation to the owner box of its inner element in the
      // enclosing tree.
      if (isViewRoot()) {
        final InnerXhtmlElement innerElement = ((ViewRoot)this).getInnerElement();
        if (innerElement != null) {
          if (isStyleDependent()) {
            innerElement.getOwnerBox().invalidateStyleTree();
          }
          else {
            innerElement.getOwnerBox().invalidateLayoutSelf();
          }
        }
      }
    }
  }

  /**
   * Sets the state directly, with no invalidate(), no state reset and no propagation to the
   * parent.
   */
  final public void invalidateStyle() {
    setLayoutState(LayoutState.NEED_STYLE);
  }

  /**
   * Unlike invalidateLayoutSelf, this sets the state directly and can lower it from NEED_STYLE to
   * NEED_LAYOUT. It never propagates to the parent.
   */
  final public void invalidateLayout() {
    if (isStyleDependent()) {
      detachFromContext();
    }
    setLayoutState(LayoutState.NEED_LAYOUT);
  }

  /**
   * The context is told only on a real change, so boxStateChanged fires once per transition to
   * LAYOUTED.
   */
  final public void markLayouted() {
    if (!isLayouted()) {
      detachFromContext();
    }
    setLayoutState(LayoutState.LAYOUTED);
    invalidate();

    final FloatFormatter fer = getFloatFormatter();
    if (fer != null) {
      fer.reset();
    }
    updateTreeIndex();
  }

  /**
   * Reports the change to the view root and empties the cached style; the cache object itself is
   * kept.
   */
  private void detachFromContext() {
    getLayoutContext().boxStateChanged(this);
    if (cachedStyle != null) {
      cachedStyle.clear();
    }
  }

  final public void invalidateStyleTree() {
    updateLayoutState(true, true);
  }

  final public void invalidateStyleSelf() {
    updateLayoutState(true, false);
  }

  /**
   * The children's calls also reach this box, which is already NEED_STYLE, so they stop there and
   * the walk stays linear.
   */
  final public void invalidateStyleRecursive() {
    invalidateStyleTree();
    StyledElement next = getFirstChild();
    while (next != null) {
      next.invalidateStyleRecursive();
      next = next.getNextSibling();
    }
  }

  /**
   * A depth of 1, 0 or less invalidates only this box; a depth of 2 adds the direct children.
   */
  final public void invalidateStyleDepth(final int depth) {
    invalidateStyleTree();
    if (depth > 1) {
      final int childDepth = depth - 1;
      StyledElement next = getFirstChild();
      while (next != null) {
        next.invalidateStyleDepth(childDepth);
        next = next.getNextSibling();
      }
    }
  }

  final public void invalidateLayoutSelf() {
    updateLayoutState(false, true);
  }

  final public void invalidateLayoutRecursive() {
    invalidateLayoutSelf();
    StyledElement child = getFirstChild();
    while (child != null) {
      child.invalidateLayoutRecursive();
      child = child.getNextSibling();
    }
  }

  final public void invalidateLayoutDepth(final int depth) {
    invalidateLayoutSelf();
    if (depth > 1) {
      final int childDepth = depth - 1;

      StyledElement child = getFirstChild();
      while (child != null) {
        child.invalidateLayoutDepth(childDepth);
        child = child.getNextSibling();
      }
    }
  }

  /**
   * Calls every ancestor explicitly. This also reaches ancestors above one that was already
   * invalid, where updateLayoutState alone would stop.
   */
  final public void invalidateLayoutUpward() {
    StyledElement next = this;
    do {
      next.invalidateLayoutSelf();
      next = next.getParent();
    } while (next != null);
  }

  /**
   * Acts only when this box is in a worse state than its parent, and raises the parent to match
   * this box's own state.
   */
  final public void invalidateNeighbour() {
    final StyledElement parent = getParent();
    if (parent != null) {
      final boolean needStyleUpdate = isStyleDependent() && !parent.isStyleDependent();
      final boolean needLayoutUpdate = !isLayouted() && parent.isLayouted();
      if (needStyleUpdate || needLayoutUpdate) {
        if (isGenerated() && !parent.isViewRoot() || getLayoutState() == LayoutState.NEED_LAYOUT) {
          parent.invalidateLayoutSelf();
        }
        else
        if (getLayoutState() == LayoutState.NEED_STYLE) {
          parent.invalidateStyleTree();
        }
      }
    }
  }

  private void setLayoutState(final LayoutState st) {
    layoutState = st;
  }

  private LayoutState getLayoutState() {
    return layoutState;
  }

  public final void setHasBeenSplit(final boolean split) {
    setFlagValue(BoxFlag.HAS_BEEN_SPLIT, split);
  }

  public final boolean hasBeenSplit() {
    return hasFlag(BoxFlag.HAS_BEEN_SPLIT);
  }

  /**
   * A continuation with a next twin shares the style of its twin head. The range is created lazily
   * and cached until cleared.
   */
  public com.dallator.xml.core.view.layout.text.Range getStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      return getTwinHead2().getStyleInfo();
    }
    if (isPageFloatAnchor()) {
      // Der Style eines Ankers liegt beim page-float
      return ((PageFloatAnchor) this).getPageFloat().getStyleInfo();
    }
    if (cachedStyle == null) {
      cachedStyle = getLayoutContext().getStyleProvider().create(this);
    }

    return cachedStyle;
  }

  public boolean hasStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      return getTwinHead2().hasStyleInfo();
    }
    return cachedStyle != null;
  }

  /**
   * The cache is dropped only for boxes with a parent; a parentless box keeps it. The parent's
   * range is then emptied but not dropped.
   */
  final public void clearStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      getTwinHead2().clearStyleInfo();
    }
    else
    if (getParent() != null) {
      cachedStyle = null;
      getParent().releaseStyleInfo();
    }
  }

  /**
   * Empties the cached range in place; hasStyleInfo() stays true afterwards.
   */
  final public void releaseStyleInfo() {
    if (isContinuation() && hasNextTwin()) {
      getTwinHead2().releaseStyleInfo();
    }
    else {
      if (cachedStyle != null) {
        cachedStyle.clear();
      }
    }
  }

  final public ViewRoot getLayoutContext() {
    return viewRoot;
  }

  final public com.dallator.css.dom.declarations.ValueFactoryImpl getSettings() {
    return viewRoot.getModel().getValueFactory();
  }

  final public Log getLog() {
    return viewRoot.log;
  }

  final public LengthFactory getCounters() {
    return viewRoot.lengthFactory;
  }

  final public com.dallator.xml.core.view.events.HitIndex getFormatter() {
    return viewRoot.hitIndex;
  }

  final public StyleResolver getTextState() {
    return viewRoot.styleResolver;
  }

  final public BoxTreeBuilder getRegistry() {
    return viewRoot.boxTreeBuilder;
  }

  final public FormatterFactory getViewport() {
    return viewRoot.formatterFactory;
  }

  final public com.dallator.xml.core.view.layout.hover.HoverManager getDisplayList() {
    return viewRoot.hoverManager;
  }

  final public com.dallator.xml.core.view.layout.hover.HrefGroup getBorderCache() {
    return viewRoot.hrefGroup;
  }

  final public com.dallator.xml.core.view.pseudocontent.CounterReferenceResolver getPaintCache() {
    return viewRoot.counterReferenceResolver;
  }

  final public com.dallator.xml.core.view.pseudocontent.TargetTextResolver getFontCache() {
    return viewRoot.targetTextResolver;
  }

  final public com.dallator.xml.core.view.layout.hover.ReplacedElementHover getImageCache() {
    return viewRoot.replacedElementHover;
  }

  final public HitTester getPageNumbering() {
    return viewRoot.hitTester;
  }


  final public InlineWhiteSpaceCollapser getDocumentState() {
    return viewRoot.whiteSpaceCollapser;
  }


  final public com.dallator.xml.core.util.Geometry getGeometry() {
    return viewRoot.geometry;
  }

  final public com.dallator.xml.core.util.Units getUnits() {
    return viewRoot.units;
  }

  final public FlowLayout getEventBus() {
    return viewRoot.flowLayout;
  }

  final public FlexAlignmentResolver getPaginator() {
    return viewRoot.flexAlignmentResolver;
  }


  final public ContentWidthCalculator getSpacing() {
    return viewRoot.contentWidthCalculator;
  }

  final public PagePositioner getFloatManager() {
    return viewRoot.pagePositioner;
  }

  final public GeneratedContent getTableManager() {
    return viewRoot.generatedContent;
  }

  final public com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory getRuleManager() {
    return viewRoot.replacedElementFactory;
  }

  final public LayoutEngine getBreakManager() {
    return viewRoot.layoutEngine;
  }

  final public com.dallator.xml.core.view.adoption.FragmentBreaker getFootnoteManager() {
    return viewRoot.fragmentBreaker;
  }

  final public com.dallator.xml.core.view.hyphenation.HyphenationProperties getLineManager() {
    return viewRoot.hyphenationProperties;
  }

  final public com.dallator.xml.core.view.caret.CaretPositioner getColumnManager() {
    return viewRoot.caretPositioner;
  }

  final public com.dallator.xml.core.view.caret.CompositeHighlighter getMarginManager() {
    return viewRoot.compositeHighlighter;
  }

  final public com.dallator.xml.core.util.IdentifierManager getIdentifierManager() {
    return viewRoot.identifierManager;
  }

  final public com.dallator.xml.core.view.bubble.BubbleRenderer getBoxPool() {
    return viewRoot.bubbleRenderer;
  }


  final public com.dallator.xml.core.view.layout.text.RangeFactory getStyleProvider() {
    return viewRoot.rangeFactory;
  }
  final public com.dallator.xml.core.util.ResourceManager getResourceManager() {
    return viewRoot.resourceManager;
  }

  final public TextHelper getPageContext() {
    return viewRoot.textHelper;
  }

  final public com.dallator.xml.core.view.liststyle.ListItemLayout getShapeManager() {
    return viewRoot.listItemLayout;
  }

  final public com.dallator.xml.core.view.table2.TableBorderPainter getImageLoader() {
    return viewRoot.tableBorderPainter;
  }

  final public com.dallator.xml.core.view.grid.GridTemplateResolver getDecorationManager() {
    return viewRoot.gridTemplateResolver;
  }

  final public com.dallator.xml.core.view.running.RunningElementResolver getTransformManager() {
    return viewRoot.runningElementResolver;
  }

  final public com.dallator.xml.core.view.flow.FlowRegionResolver getFilterManager() {
    return viewRoot.flowRegionResolver;
  }

  final public com.dallator.xml.core.view.pagefloat.FloatLayouter getCursorManager() {
    return viewRoot.floatLayouter;
  }

  final public com.dallator.xml.core.view.page.FootnoteLayout getLinkManager() {
    return viewRoot.footnoteLayout;
  }

  final public com.dallator.xml.core.view.sidenote.SidenoteFloatHandler getMetaManager() {
    return viewRoot.sidenoteFloatHandler;
  }

  final public com.dallator.xml.core.view.page.ContinuationSearch getTextManager() {
    return viewRoot.continuationSearch;
  }

  final public com.dallator.xml.core.view.counterstyle.CounterStyleRegistry getOutlineManager() {
    return viewRoot.counterStyleRegistry;
  }

  final public com.dallator.xml.core.view.pseudocontent.ContentRefManager getBidiManager() {
    return viewRoot.contentRefManager;
  }

  final public com.dallator.xml.core.view.counter.PageCounterManager getColorManager() {
    return viewRoot.pageCounterManager;
  }

  final public com.dallator.xml.core.view.stringset.StringSetManager getCommentManager() {
    return viewRoot.stringSetManager;
  }

  public final com.dallator.xml.core.view.comments.CommentsModel getCommentsModel() {
    return viewRoot.commentsModel;
  }

  public final com.dallator.xml.core.view.changes.ChangesModel getChangesModel() {
    return viewRoot.changesModel;
  }

  final public WhitespaceRules getSelectionManager() {
    return viewRoot.whitespaceRules;
  }

  final public com.dallator.xml.core.view.events2.MarkerPainter getBackgroundManager() {
    return viewRoot.markerPainter;
  }

  final public com.dallator.util.awt.Renderer getRenderer2() {
    return viewRoot.renderer;
  }

  final public com.dallator.xml.core.view.image.GradientFactory getPositionManager() {
    return viewRoot.gradientFactory;
  }

  final public com.dallator.xml.core.view.background.ShapeFactory getSizeManager() {
    return viewRoot.shapeFactory;
  }

  final public com.dallator.xml.core.view.background.BorderPainter getVisibilityManager() {
    return viewRoot.borderPainter;
  }

  final public com.dallator.xml.core.view.background.BackgroundPainter getBorderManager() {
    return viewRoot.backgroundPainter;
  }

  final public com.dallator.xml.core.view.decoration.DecoratedTextLayout getOverflowManager() {
    return viewRoot.decoratedTextLayout;
  }

  final public BoxFlags getSpannerManager() {
    return viewRoot.boxFlags;
  }

  final public com.dallator.xml.core.view.effect.ViewPainter getSectionManager() {
    return viewRoot.viewPainter;
  }

  final public com.dallator.xml.core.view.page.ColorSwatchPainter getPageBreakManager() {
    return viewRoot.colorSwatchPainter;
  }

  final public com.dallator.xml.core.view.page.BreakIndicatorPainter getLineBoxManager() {
    return viewRoot.breakIndicatorPainter;
  }

  final public com.dallator.xml.core.view.events.LayoutUpdater getInlineManager() {
    return viewRoot.layoutUpdater;
  }

  final public com.dallator.xml.core.view.events.EventDispatcher getTextRunManager() {
    return viewRoot.eventDispatcher;
  }

  final public BoxListenerList getNodeManager() {
    return viewRoot.boxListeners;
  }

  final public RectangleListenerList getElementManager() {
    return viewRoot.rectangleListeners;
  }

  final public boolean isDetached() {
    return hasFlag(BoxFlag.IS_DETACHED);
  }

  /**
   * Walks from the twin tail back to the head, so every twin of the chain is detached.
   */
  final public void detachChain() {
    StyledElement next = getTwinTail2();
    do {
      final StyledElement nextTwin = next.getPreviousBox2();
      next.detachFromParent();
      next = nextTwin;
    } while (next != null);
  }


  /**
   * Climbs while the parent allows skipping it for this box. The highest such ancestor is detached
   * together with this box.
   */
  final public void detachFromParent() {
    StyledElement next = this;
    while (next.getParent() != null && next.getParent().canSkipAncestor(this)) {
      next = next.getParent();
    }
    detachBox(next);
  }
  /**
   * Detaches el and its whole subtree. The IS_DETACHED check makes a second call a no-op, so the
   * counters below are never decremented twice for one box.
   */
  private static void detachBox(final StyledElement el) {
    if (el.hasFlag(BoxFlag.IS_DETACHED)) {
      return;
    }
    // Kinder zuerst, vom letzten zum ersten
    StyledElement child = el.getLastChild();
    while (child != null) {
      // The previous sibling is read before the recursive call, because detaching the child
      // unlinks it from its siblings.
      final StyledElement previous = child.getPrevSibling();
      detachBox(child);
      child = previous;
    }

    // A view root has its children detached but is itself never unregistered, counted down or
    // flagged.
    if (el.isViewRoot()) {
      return;
    }
    final ViewRoot boxes = el.getLayoutContext();

    if (el.isGeneratedNbsp()) {
      final StyledElement scrollBox = el.findNearestScrollBox();
      if (scrollBox != null) {
        scrollBox.getInlineFormattingData().setValid(false);
      }
    }

    if (el.isFlexItemBox()) {
      final FlexItemBox flexbox = (FlexItemBox)el;
      final FlexLine line = flexbox.getLine();
      if (line != null) {
        line.removeItem(flexbox);
      }
    }
    else
    if (el.isPageFloatAnchor()) {
      final PageFloatAnchor anchor = (PageFloatAnchor) el;
      final PageFloat pageFloat = anchor.getPageFloat();
      if (pageFloat != null) {
        pageFloat.setBubbleData((PageFloatAnchor) null);
        anchor.setPageFloat((PageFloat) null);
      }
    }
    else
    if (el.isPageFloat()) {
      final PageFloat pageFloat = (PageFloat)el;
      final PageFloatAnchor anchor = pageFloat.getAnchor();
      if (anchor != null) {
        anchor.setPageFloat((PageFloat) null);
        pageFloat.setBubbleData((PageFloatAnchor) null);
      }
    }
    else
    if (el.isFloated()) {
      final FloatFormatter parentFloatFormatter = el.getParent().getOrCreateFloatFormatter();
      if (parentFloatFormatter != null) {
        parentFloatFormatter.addLineBox((FloatBox)el);
      }
    }

    // Verknüpfung zwischen Fussnote und Fussnotenaufruf lösen
    if (!el.hasTwin()) {
      final FootnoteBody footnoteBody = (FootnoteBody)el.getProperty(LayoutDataKey.FOOTNOTE_BODY_DATA);
      if (footnoteBody != null) {
        final FootnoteCall call = footnoteBody.getBoxLink();
        if (call != null) {
          call.setOwner(null);
          footnoteBody.setBoxLink(null);
        }
      }
    }
    if (!el.hasTwin()) {
      final FootnoteCall call = (FootnoteCall)el.getProperty(LayoutDataKey.FOOTNOTE_CALL_DATA);
      if (call != null) {
        final FootnoteBody footnoteBody = call.getOwner();
        if (footnoteBody != null) {
          footnoteBody.setBoxLink(null);
          call.setOwner(null);
        }
      }
    }

    // Eine zugeordnete Sidenote wird mit entfernt
    if (el.isSidenoteOwner()) {
      final SidenoteLink meta = el.getSidenoteOwnerData();
      if (meta != null) {
        final StyledElement owner = meta.getParent();
        if (owner != null) {
          // Both links are cleared before owner.detachChain(). The owner's own detach then finds a
          // null parent and does not come back to this box.
          meta.setParent((StyledElement) null);
          final SidenoteLink ownerMeta = owner.getSidenoteOwnerData();
          if (ownerMeta != null) {
            ownerMeta.setParent((StyledElement) null);
          }
          owner.detachChain();
          owner.setSidenoteData((Sidenote)null);
        }
      }
    }

    if (el == boxes.currentBox) {
      boxes.currentBox = null;
    }
    if (boxes.boxesById != null) {
      boxes.boxesById.remove(Integer.valueOf(el.boxId));
    }
    boxes.unregisterBox(el);

    el.setProperty(LayoutDataKey.FLOAT_FORMATTER, (Object)null);

    el.clearBackgroundLayers();
    el.clearAnchorMarkerData();
    el.clearStyleInfo();
    el.clearReplacedElementData();

    boxes.getFormatter().unregister(el);
    // Read before removeFromParent so that the footnote count is based on the state before
    // removal.
    final boolean hadTwin = el.hasTwin();
    el.removeFromParent(true);
    boxes.boxCount--;
    boxes.boxCountsByType[el.getBoxType().ordinal()]--;

    if (el.isFootnoteCall() && !hadTwin)
      boxes.footnoteCallCount--;

    // The flag is set last; a re-entrant call during the steps above would still run them.
    el.setFlag(BoxFlag.IS_DETACHED);
  }

  @Override
  public final int compareTo(final StyledElement second) {
    return LayoutComparators.forwardOrder.compare(this, second);
  }

  public final int compareToByOrder(final StyledElement second) {
    return LayoutComparators.documentOrder.compare(this, second);
  }

  public final int compareToByLayout(final StyledElement second) {
    return com.dallator.xml.core.view.events.DocumentOrder.compare(this, second);
  }

  public final boolean isInFlow() {
    return getSelectionManager().isWhitespaceSignificant(this);
  }

  public final boolean isInPaginationFlow() {
    return getSelectionManager().isCollapsible(this);
  }

  /**
   * Only an anonymous inline box that has an element but no content can count. With children it
   * depends on the pagination flow, without children on the shape.
   */
  public final boolean isCollapsibleSpace() {
    if (getElement() != null && !hasContent() && isAnonymous() && isInline2()) {
      if (hasChildren()) {
        return !isInPaginationFlow();
      }
      return !hasShape();
    }
    return false;
  }

  public final boolean isGeneratedNbsp() {
    return hasFlag(BoxFlag.IS_GENERATED_NBSP);
  }

  public final int getBoxId() {
    return boxId;
  }
  public final boolean isBoxType(final int typeId) {
    return getBoxId() == typeId;
  }
  /**
   * An empty argument list gives false.
   */
  public final boolean isAnyBoxType(final int... boxIds) {
    for (final int boxId : boxIds) {
      if (isBoxType(boxId)) {
        return true;
      }
    }
    return false;
  }
  @Override
  public String toString() {
    String nodeText = "null";
    final StringBuilder builder = new StringBuilder(ClassNames.shortName(getClass()));
    if (isColumn() && ((ColumnBox)this).isSpanning()) {
      builder.append("(Spanner)");
    }
    final Node node = getNode();
    if (node != null) {
      // Line breaks are collapsed to one space so the output stays on one line. Without a node the
      // text is "null".
      nodeText = node.toString().replaceAll("[\r\n]+", " ");
    }
    if (!isContentContainer()) {
      builder.append(" > ").append(nodeText);
    }
    if(hasAnyPseudoClass()) {
      builder.append(':').append(getPseudoCombination().toString());
    }
    builder.append(" [id: ").append(boxId).append(']');
    return builder.toString();
  }
}
