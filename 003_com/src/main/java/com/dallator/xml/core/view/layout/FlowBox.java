/*
 * Base class for a layout flow that belongs to a LayoutBox host. It keeps the flow's split state:
 * whether it may be split, whether it is finished, and which split mode was chosen. trySplit
 * checks a break request, with its footnote, forced-break and start-of-content checks, before it
 * applies the request through the FragmentBreaker. It then marks layout invalid and records the
 * split mode, which setSplitMode turns into the splittable flag and the host's has-been-split
 * flag. Almost every other method forwards to a service held by the host's context. Subclasses
 * supply createLayout and setOffset.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.util.ClassNames;
import com.dallator.util.Log;
import com.dallator.util.awt.PixelSnapper;
import com.dallator.xml.core.util.BoxLocator;
import com.dallator.xml.core.util.BubbleStyleSheet;
import com.dallator.xml.core.util.FontContext;
import com.dallator.xml.core.util.FontFaceRegistry;
import com.dallator.xml.core.view.changes.EditDisplayFormatter;
import com.dallator.xml.core.view.comments.CommentListHolder;
import com.dallator.xml.core.view.background.BackgroundPainter;
import com.dallator.xml.core.view.background.BorderPainter;
import com.dallator.xml.core.view.background.ShapeFactory;
import com.dallator.xml.core.view.bubble.BubbleRenderer;
import com.dallator.xml.core.view.counterstyle.CounterStyleRegistry;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.effect.ViewPainter;
import com.dallator.xml.core.view.events.EventDispatcher;
import com.dallator.xml.core.view.events.HitIndex;
import com.dallator.xml.core.view.events.LayoutUpdater;
import com.dallator.xml.core.view.pagefloat.FloatLayouter;
import com.dallator.xml.core.view.counter.PageCounterManager;
import com.dallator.xml.core.view.stringset.StringSetManager;
import com.dallator.xml.core.view.grid.GridTemplateResolver;
import com.dallator.xml.core.view.caret.CaretPositioner;
import com.dallator.xml.core.view.caret.CompositeHighlighter;
import com.dallator.xml.core.view.layout.hover.HoverManager;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.layout.hover.ReplacedElementHover;
import com.dallator.xml.core.view.hyphenation.HyphenationProperties;
import com.dallator.xml.core.view.image.GradientFactory;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.liststyle.ListItemLayout;
import com.dallator.xml.core.view.events2.MarkerPainter;
import com.dallator.xml.core.view.page.BreakIndicatorPainter;
import com.dallator.xml.core.view.page.ColorSwatchPainter;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.ContinuationSearch;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.FootnoteLayout;
import com.dallator.xml.core.view.page.SplitType;
import com.dallator.xml.core.view.adoption.BreakRequest;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.xml.core.view.pseudocontent.ContentRefManager;
import com.dallator.xml.core.view.pseudocontent.CounterReferenceResolver;
import com.dallator.xml.core.view.pseudocontent.TargetTextResolver;
import com.dallator.xml.core.view.flow.FlowRegionResolver;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;
import com.dallator.xml.core.view.running.RunningElementResolver;
import com.dallator.xml.core.view.sidenote.SidenoteFloatHandler;
import com.dallator.xml.core.view.table2.TableBorderPainter;
import com.dallator.xml.core.view.layout.text.RangeFactory;

import java.util.Objects;

public abstract class FlowBox {
	/**
	 * Required to be non-null by the constructor, since every accessor and the split logic go
	 * through it.
	 */
	private final LayoutBox host;
	/**
	 * Starts as true. setSplitMode can turn it off for SPLIT_BEFORE.
	 */
	private boolean splittable = true;
	/**
	 * Only subclasses can change this; other code can only read it.
	 */
	private boolean finished;
	/**
	 * Starts as SPLIT_NONE and changes only through setSplitMode.
	 */
	private SplitType splitMode;

	public FlowBox(final LayoutBox host) {
		super();
		this.host= Objects.requireNonNull(host);
		splitMode= SplitType.SPLIT_NONE;
	}

	/**
	 * The unchecked cast trusts the caller's choice of B. A wrong choice fails with
	 * ClassCastException where the result is used, not in this method.
	 */
	@SuppressWarnings("unchecked")
	public final <B extends LayoutBox> B getHost() {
		return (B)host;
	}

	public final void setSplittable(final boolean splittable) {
		this.splittable= splittable;
	}

	public final boolean getSplittable() {
		return splittable;
	}

	protected final void setFinished(final boolean finished) {
		this.finished= finished;
	}

	public final boolean getFinished() {
		return finished;
	}

	/**
	 * SPLIT_BEFORE makes the flow unsplittable and clears the host's split flag. SPLIT_INSIDE
	 * makes it splittable and sets the flag. SPLIT_AFTER makes it splittable and clears the flag.
	 * Any other value, such as SPLIT_NONE, is stored without touching either flag.
	 */
	public final void setSplitMode(final SplitType splitMode) {
		this.splitMode = splitMode;
		switch (splitMode) {
		case SPLIT_BEFORE:
			setSplittable(false);
			host.setHasBeenSplit(false);
			break;
		case SPLIT_INSIDE:
			setSplittable(true);
			host.setHasBeenSplit(true);
			break;
		case SPLIT_AFTER:
			setSplittable(true);
			host.setHasBeenSplit(false);
			break;
		}
	}

	public final SplitType getSplitMode() {
		return splitMode;
	}

	abstract public BoxType createLayout();

	abstract public void setOffset(float origin);

	/**
	 * The width left in the host's region container after startOffset. For example, a max width of
	 * 500 and an offset of 120 give 380. With no container it returns Integer.MAX_VALUE, so the
	 * space counts as unbounded.
	 */
	public final float distanceToNext(float startOffset) {
		final Container2 regionContainer= host.getRegionContainer();
		return regionContainer==null ? 0x7fffffff : regionContainer.getMaxWidth2() - startOffset;
	}

	/**
	 * Returns true only when it has actually split the request's box. Every refusal returns false
	 * and leaves the layout and the split mode unchanged.
	 */
	protected final boolean trySplit(final LayoutBox startContainer, final BreakRequest request) {

		// check footnote containers

		if (request!=null && getFormatContext().isFootnoteLayoutEnabled()) {
			FlowType type= request.getContainer();
			for (Container2 container= startContainer.findRegionContainer(false); container!=null; container= container.findRegionContainer(false)) {
				if (container.isFootnoteContainer()) {
					return false;
				}
				else if (type==FlowType.NEXT || type==container.getBoxKind()) {
					break;
				}
				else if (type==FlowType.SECOND_NEXT) {
					type= FlowType.NEXT;
				}
			}
		}

		// check for forced flow break

		if (request==null || FragmentBreaker.forcesBreak(request.getBox(), request.getContainer())) {
			return false;
		}

		// check for implicated avoided splits

		final LayoutBox parent0= request.getBox();
		// The climb runs only when the box is not column or region-flow content, or when it is not
		// the first sibling.
		if (parent0!=null && ((!parent0.isColumn() && !parent0.isRegionFlowContent()) || !parent0.isFirstSibling())) {
			LayoutBox parent= parent0;
			// This climbs while the box starts its parent, either as the first visible child or,
			// for an anonymous box in a block, at the start of the flow. It stops at a generated
			// box. Reaching a generated ancestor after at least one step means the break would
			// fall at the very start of generated content, so the split is refused.
			while (!parent.isGenerated()
					&& ((parent.isAnonymous() && parent.getParent().isBlock2())
							? FragmentBreaker.isAtStartOfFlow(parent, false)
							: parent.isFirstVisibleChild())) {
				parent= parent.getParent();
			}
			if (parent!=parent0 && parent.isGenerated()) {
				return false;
			}

			// implement the requested split

			getFragmentBreaker().split(request);

			// declare this relayout dirty

			parent0.invalidateLayoutRecursive();

			// update split status

			if (startContainer==host.getFirstChild() || !host.hasContainerFlow()) {
				setSplitMode(SplitType.SPLIT_BEFORE);
			}
			else {
				setSplitMode(SplitType.SPLIT_INSIDE);
			}
			return true;
		}
		// Also reached when the request has no box.
		return false;
	}

	/**
	 * trySplit uses this context to check whether footnote layout is enabled.
	 */
	public final ViewRoot getFormatContext() {
		return host.getLayoutContext();
	}

	/**
	 * Goes through the host's layout context to its model's value context.
	 */
	public final ValueFactoryImpl getCssStyle() {
		return getFormatContext().getModel().getValueContext();
	}

	public final Log getLog() {
		return host.getLog();
	}

	/**
	 * These accessors keep no cache: each call asks the host again, so they return whatever the
	 * host's context holds at that moment.
	 */
	public final LengthFactory getLengthFactory() {
		return host.getContextLengthFactory();
	}

	/**
	 * Returns the host's getFormatter result, typed here as HitIndex.
	 */
	public final HitIndex getHitIndex() {
		return host.getFormatter();
	}

	public final StyleResolver getStyleResolver() {
		return host.getContextStyleResolver();
	}

	public final BoxTreeBuilder getBoxTreeBuilder() {
		return host.getContextBoxTreeBuilder();
	}

	public final FormatterFactory getFormatterFactory() {
		return host.getContextFormatterFactory();
	}

	public final HoverManager getHoverManager() {
		return host.getContextHoverManager();
	}

	public final HrefGroup getHrefGroup() {
		return host.getContextHrefGroup();
	}

	public final CounterReferenceResolver getCounterReferenceResolver() {
		return host.getContextCounterReferenceResolver();
	}

	public final TargetTextResolver getTargetTextResolver() {
		return host.getContextTargetTextResolver();
	}

	public final ReplacedElementHover getReplacedElementHover() {
		return host.getContextReplacedElementHover();
	}

	public final HitTester getHitTester() {
		return host.getContextHitTester();
	}

	public final InlineWhiteSpaceCollapser getInlineWhiteSpaceCollapser() {
		return host.getContextInlineWhiteSpaceCollapser();
	}

	public final FontContext getFontContext() {
		return host.getContextFontContext();
	}

	public final FontFaceRegistry getFontFaceRegistry() {
		return host.getContextFontFaceRegistry();
	}

	/**
	 * Returns the host's getEventBus result, typed here as FlowLayout.
	 */
	public final FlowLayout getFlowLayout() {
		return host.getEventBus();
	}

	public final FlexAlignmentResolver getFlexAlignmentResolver() {
		return host.getContextFlexAlignmentResolver();
	}

	public final ContentWidthCalculator getContentWidthCalculator() {
		return host.getContextContentWidthCalculator();
	}

	public final PagePositioner getPagePositioner() {
		return host.getContextPagePositioner();
	}

	public final GeneratedContent getGeneratedContent() {
		return host.getContextGeneratedContent();
	}

	public final ReplacedElementFactory getReplacedElementFactory() {
		return host.getContextReplacedElementFactory();
	}

	public final LayoutEngine getLayoutEngine() {
		return host.getContextLayoutEngine();
	}

	public final FragmentBreaker getFragmentBreaker() {
		return host.getContextFragmentBreaker();
	}

	public final HyphenationProperties getHyphenationProperties() {
		return host.getContextHyphenationProperties();
	}

	/**
	 * Returns the host's getColumnManager result, typed here as CaretPositioner.
	 */
	public final CaretPositioner getCaretPositioner() {
		return host.getColumnManager();
	}

	public final CompositeHighlighter getCompositeHighlighter() {
		return host.getContextCompositeHighlighter();
	}

	public final BubbleStyleSheet getBubbleStyleSheet() {
		return host.getContextBubbleStyleSheet();
	}

	public final BubbleRenderer getBubbleRenderer() {
		return host.getContextBubbleRenderer();
	}

	public final RangeFactory getRangeFactory() {
		return host.getContextRangeFactory();
	}

	public final BoxLocator getBoxLocator() {
		return host.getContextBoxLocator();
	}

	public final TextHelper getTextHelper() {
		return host.getContextTextHelper();
	}

	public final ListItemLayout getListItemLayout() {
		return host.getContextListItemLayout();
	}

	public final TableBorderPainter getTableBorderPainter() {
		return host.getContextTableBorderPainter();
	}

	public final GridTemplateResolver getGridTemplateResolver() {
		return host.getContextGridTemplateResolver();
	}

	public final RunningElementResolver getRunningElementResolver() {
		return host.getContextRunningElementResolver();
	}

	public final FlowRegionResolver getFlowRegionResolver() {
		return host.getContextFlowRegionResolver();
	}

	public final FloatLayouter getFloatLayouter() {
		return host.getContextFloatLayouter();
	}

	public final FootnoteLayout getFootnoteLayout() {
		return host.getContextFootnoteLayout();
	}

	public final SidenoteFloatHandler getSidenoteFloatHandler() {
		return host.getContextSidenoteFloatHandler();
	}

	public final ContinuationSearch getContinuationSearch() {
		return host.getContextContinuationSearch();
	}

	public final CounterStyleRegistry getCounterStyleRegistry() {
		return host.getContextCounterStyleRegistry();
	}

	public final ContentRefManager getContentRefManager() {
		return host.getContextContentRefManager();
	}

	public final PageCounterManager getPageCounterManager() {
		return host.getContextPageCounterManager();
	}

	public final StringSetManager getStringSetManager() {
		return host.getContextStringSetManager();
	}

	/**
	 * The comments and changes models come from the host's own model getters, not from the context
	 * getters.
	 */
	public final CommentListHolder getComments() {
		return host.getCommentsModel();
	}

	public final EditDisplayFormatter getChanges() {
		return host.getChangesModel();
	}

	public final WhitespaceRules getWhitespaceRules() {
		return host.getContextWhitespaceRules();
	}

	public final MarkerPainter getMarkerPainter() {
		return host.getContextMarkerPainter();
	}

	public final PixelSnapper getPixelSnapper() {
		return host.getContextPixelSnapper();
	}

	public final GradientFactory getGradientFactory() {
		return host.getContextGradientFactory();
	}

	public final ShapeFactory getShapeFactory() {
		return host.getContextShapeFactory();
	}

	public final BorderPainter getBorderPainter() {
		return host.getContextBorderPainter();
	}

	public final BackgroundPainter getBackgroundPainter() {
		return host.getContextBackgroundPainter();
	}

	public final DecoratedTextLayout getDecoratedTextLayout() {
		return host.getContextDecoratedTextLayout();
	}

	public final BoxFlags getBoxFlags() {
		return host.getContextBoxFlags();
	}

	/**
	 * Returns the host's getSectionManager result, typed here as ViewPainter.
	 */
	public final ViewPainter getViewPainter() {
		return host.getSectionManager();
	}

	public final ColorSwatchPainter getColorSwatchPainter() {
		return host.getContextColorSwatchPainter();
	}

	public final BreakIndicatorPainter getBreakIndicatorPainter() {
		return host.getContextBreakIndicatorPainter();
	}

	public final LayoutUpdater getLayoutUpdater() {
		return host.getContextLayoutUpdater();
	}

	public final EventDispatcher getEventDispatcher() {
		return host.getContextEventDispatcher();
	}

	public final BoxListenerList getBoxListenerList() {
		return host.getContextBoxListenerList();
	}

	public final RectangleListenerList getRectangleListenerList() {
		return host.getContextRectangleListenerList();
	}

	/**
	 * Prints the short class name followed by the host's own string in brackets.
	 */
	@Override
	public String toString() {
		return ClassNames.getShortName(getClass())+(host==null ? "null" : " ["+host.toString()+"]");
	}
}
