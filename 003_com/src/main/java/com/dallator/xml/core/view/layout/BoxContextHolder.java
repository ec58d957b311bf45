/*
 * Gives layout helpers one shared entry point to a ViewRoot. A holder keeps the ViewRoot it was
 * built with, and each final getter forwards to one ViewRoot accessor on every call without
 * keeping a copy of its own. Subclasses such as StyleResolver chain these getters, for example
 * reading the styled document and then its style relations, instead of carrying each collaborator
 * themselves. Because the getters are final, a subclass cannot swap in a different collaborator.
 * Several getter names differ from the ViewRoot accessor they call, so the accessor named in the
 * body decides what is returned.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.dom.declarations.ValueFactoryImpl;
import com.dallator.util.Log;
import com.dallator.util.awt.PixelSnapper;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CSSStyledDocument;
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
import com.dallator.xml.core.view.caret.CaretPositioner;
import com.dallator.xml.core.view.caret.CompositeHighlighter;
import com.dallator.xml.core.view.counter.PageCounterManager;
import com.dallator.xml.core.view.stringset.StringSetManager;
import com.dallator.xml.core.view.counterstyle.CounterStyleRegistry;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.effect.ViewPainter;
import com.dallator.xml.core.view.events.EventDispatcher;
import com.dallator.xml.core.view.events.HitIndex;
import com.dallator.xml.core.view.events.LayoutUpdater;
import com.dallator.xml.core.view.pagefloat.FloatLayouter;
import com.dallator.xml.core.view.grid.GridTemplateResolver;
import com.dallator.xml.core.view.layout.hover.HoverManager;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.layout.hover.ReplacedElementHover;
import com.dallator.xml.core.view.image.GradientFactory;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.liststyle.ListItemLayout;
import com.dallator.xml.core.view.events2.MarkerPainter;
import com.dallator.xml.core.view.page.BreakIndicatorPainter;
import com.dallator.xml.core.view.page.ColorSwatchPainter;
import com.dallator.xml.core.view.page.ContinuationSearch;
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

public class BoxContextHolder {
    
    /**
     * The only state of a holder. It is set once in the constructor and never reassigned, so a
     * holder stays bound to one ViewRoot for its whole life.
     */
    private final ViewRoot context;
    
    /**
     * Constructor.
     */
    public BoxContextHolder(ViewRoot context) {
        // Null is rejected here with NullPointerException, so passing null fails at construction
        // rather than at the first getter, and none of the getters needs its own null check.
        this.context = Objects.requireNonNull(context);
    }
    
    /**
     * Gives subclasses the ViewRoot itself for anything the getters below do not expose.
     */
    public final ViewRoot getContext() {
        return this.context;
    }

    /**
     * Despite its name, this returns the CSSStyledDocument from ViewRoot.getModel(). StyleResolver
     * uses it for style relations, computed element styles and page styles.
     */
    public final CSSStyledDocument getLayoutContext() {
        return context.getModel();
    }

    /**
     * Returns the ValueFactoryImpl that ViewRoot keeps as its settings. ContentWrapper reaches the
     * same accessor through a box's ViewRoot when it re-parses content text.
     */
    public final ValueFactoryImpl getCssEngine() {
        return context.getSettings();
    }

    /**
     * Comes from ViewRoot.getDocument(), a separate accessor from the getModel() call behind
     * getLayoutContext.
     */
    public final PSVIDocumentImplExt getDocument() {
        return context.getDocument();
    }

    public final Log getLog() {
        return context.getLog();
    }

    public final LengthFactory getLengthFactory() {
        return context.getLengthFactory();
    }

    public final HitIndex getHitIndex() {
        return context.getHitIndex();
    }

    public final StyleResolver getStyleResolver() {
        return context.getStyleResolver();
    }

    public final BoxTreeBuilder getBoxTreeBuilder() {
        return context.getBoxTreeBuilder();
    }

    public final FormatterFactory getFormatterFactory() {
        return context.getFormatterFactory();
    }

    public final HoverManager getHoverManager() {
        return context.getHoverManager();
    }

    public final HrefGroup getHrefGroup() {
        return context.getHrefGroup();
    }

    public final CounterReferenceResolver getCounterReferenceResolver() {
        return context.getCounterReferenceResolver();
    }

    public final TargetTextResolver getTargetTextResolver() {
        return context.getTargetTextResolver();
    }

    public final ReplacedElementHover getReplacedElementHover() {
        return context.getReplacedElementHover();
    }

    public final HitTester getHitTester() {
        return context.getHitTester();
    }

    public final InlineWhiteSpaceCollapser getInlineWhiteSpaceCollapser() {
        return context.getInlineWhiteSpaceCollapser();
    }

    public final FontContext getFontContext() {
        return context.getFontContext();
    }

    public final FontFaceRegistry getFontFaceRegistry() {
        return context.getFontFaceRegistry();
    }

    /**
     * The return type is FlowLayout even though the name speaks of lengths. It forwards to
     * ViewRoot.getLengthResolver().
     */
    public final FlowLayout getLengthResolver() {
        return context.getLengthResolver();
    }

    public final FlexAlignmentResolver getFlexAlignmentResolver() {
        return context.getFlexAlignmentResolver();
    }

    public final ContentWidthCalculator getContentWidthCalculator() {
        return context.getContentWidthCalculator();
    }

    public final PagePositioner getPagePositioner() {
        return context.getPagePositioner();
    }

    /**
     * StyleResolver calls this to resolve the style of boxes with an mm pseudo.
     */
    public final GeneratedContent getGeneratedContent() {
        return context.getGeneratedContent();
    }

    public final ReplacedElementFactory getReplacedElementFactory() {
        return context.getReplacedElementFactory();
    }

    public final LayoutObserverList getLayoutObserver() {
        return context.getLayoutObserver();
    }

    public final LayoutEngine getLayoutEngine() {
        return context.getLayoutEngine();
    }

    public final FragmentBreaker getFragmentBreaker() {
        return context.getFragmentBreaker();
    }

    public final com.dallator.xml.core.view.hyphenation.HyphenationProperties getHyphenationProperties() {
        return context.getHyphenationProperties();
    }

    /**
     * BoxPosition reaches the same ViewRoot accessor through its box to compute a point when the
     * caller gives none.
     */
    public final CaretPositioner getCaretPositioner() {
        return context.getCaretPositioner();
    }

    public final CompositeHighlighter getCompositeHighlighter() {
        return context.getCompositeHighlighter();
    }

    public final BubbleStyleSheet getBubbleStyleSheet() {
        return context.getBubbleStyleSheet();
    }

    public final BubbleRenderer getBubbleRenderer() {
        return context.getBubbleRenderer();
    }

    public final RangeFactory getRangeFactory() {
        return context.getRangeFactory();
    }

    public final BoxLocator getBoxLocator() {
        return context.getBoxLocator();
    }

    public final TextHelper getTextHelper() {
        return context.getTextHelper();
    }

    public final ListItemLayout getListItemLayout() {
        return context.getListItemLayout();
    }

    public final TableBorderPainter getTableBorderPainter() {
        return context.getTableBorderPainter();
    }

    public final GridTemplateResolver getGridTemplateResolver() {
        return context.getGridTemplateResolver();
    }

    public final RunningElementResolver getRunningElementResolver() {
        return context.getRunningElementResolver();
    }

    public final FlowRegionResolver getFlowRegionResolver() {
        return context.getFlowRegionResolver();
    }

    public final FloatLayouter getFloatLayouter() {
        return context.getFloatLayouter();
    }

    public final com.dallator.xml.core.view.page.FootnoteLayout getFootnoteLayout() {
        return context.getFootnoteLayout();
    }

    public final SidenoteFloatHandler getSidenoteFloatHandler() {
        return context.getSidenoteFloatHandler();
    }

    public final ContinuationSearch getContinuationSearch() {
        return context.getContinuationSearch();
    }

    public final CounterStyleRegistry getCounterStyleRegistry() {
        return context.getCounterStyleRegistry();
    }

    public final ContentRefManager getContentRefManager() {
        return context.getContentRefManager();
    }

    public final PageCounterManager getPageCounterManager() {
        return context.getPageCounterManager();
    }

    public final StringSetManager getStringSetManager() {
        return context.getStringSetManager();
    }

    public final CommentListHolder getCommentListHolder() {
        return context.getCommentListHolder();
    }

    public final EditDisplayFormatter getEditDisplayFormatter() {
        return context.getEditDisplayFormatter();
    }

    public final WhitespaceRules getWhitespaceRules() {
        return context.getWhitespaceRules();
    }

    public final MarkerPainter getMarkerPainter() {
        return context.getMarkerPainter();
    }

    public final PixelSnapper getPixelSnapper() {
        return context.getPixelSnapper();
    }

    public final GradientFactory getGradientFactory() {
        return context.getGradientFactory();
    }

    public final ShapeFactory getShapeFactory() {
        return context.getShapeFactory();
    }

    public final BorderPainter getBorderPainter() {
        return context.getBorderPainter();
    }

    public final BackgroundPainter getBackgroundPainter() {
        return context.getBackgroundPainter();
    }

    public final DecoratedTextLayout getDecoratedTextLayout() {
        return context.getDecoratedTextLayout();
    }

    /**
     * The static BoxFlags readers reach BoxFlags through a box's ViewRoot via this same
     * getBoxFlags() accessor. A setCommentEnd call on that instance therefore changes the flags it
     * computes afterwards.
     */
    public final BoxFlags getBoxFlags() {
        return context.getBoxFlags();
    }

    /**
     * Forwards to ViewRoot.getNotifiers(); the ViewPainter returned here comes from that accessor.
     */
    public final ViewPainter getViewPainter() {
        return context.getNotifiers();
    }

    public final ColorSwatchPainter getColorSwatchPainter() {
        return context.getColorSwatchPainter();
    }

    public final BreakIndicatorPainter getBreakIndicatorPainter() {
        return context.getBreakIndicatorPainter();
    }

    public final LayoutUpdater getLayoutUpdater() {
        return context.getLayoutUpdater();
    }

    public final EventDispatcher getEventDispatcher() {
        return context.getEventDispatcher();
    }

    /**
     * Returns the ViewRoot's BoxListenerList, whose fireChange hands a FlagBits to every
     * registered BoxListener. This getter only forwards and creates nothing.
     */
    public final BoxListenerList getBoxListenerList() {
        return context.getBoxListenerList();
    }

    /**
     * Returns the ViewRoot's RectangleListenerList. Like the box listener getter, it only
     * forwards.
     */
    public final RectangleListenerList getRectangleListenerList() {
        return context.getRectangleListenerList();
    }

    
}
