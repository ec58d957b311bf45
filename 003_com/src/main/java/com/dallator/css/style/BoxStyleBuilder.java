/*
 * Converts laid-out page boxes, block boxes, line boxes, inline fragments and list markers into
 * CssStyleBuilder objects. These builders carry absolute offsets, sizes, backgrounds, borders,
 * outlines, fonts and transforms. Each public build method puts a fresh builder into the shared
 * style field, runs a sequence of private apply helpers that all write into that field, and
 * returns it, so build calls on one instance must not overlap and applyInheritedStyle works on
 * whatever the last build left there. Widths, heights and offsets come from a SegmentCache lookup
 * per box and axis when it has an entry, otherwise from the box geometry rounded to whole pixels.
 * Background images are emitted as a resolved url(), an embedded PNG data URI or gradient CSS, and
 * web fonts found by the font matcher are recorded in the resolver options.
 */
package com.dallator.css.style;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.viewer.registry.Options2;
import com.dallator.resources.CssResourceUtil;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.util.stylesheet.property.FontStyleProperty;
import com.dallator.util.stylesheet.property.FontWeightProperty;
import com.dallator.util.url.UrlUtils;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.util.FontEngine;
import com.dallator.xml.core.util.FontLoader;
import com.dallator.xml.core.util.FontRegistry;
import com.dallator.xml.core.util.UrlResource;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BackgroundLayer;
import com.dallator.xml.core.view.css.border.BackgroundPainter2;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderStyles;
import com.dallator.xml.core.view.css.boxes.MultiColumnFormatter;
import com.dallator.xml.core.view.css.gradient.LinearGradient;
import com.dallator.xml.core.view.css.gradient.RadialGradientDescriptor;
import com.dallator.xml.core.view.css.image.ImageCache;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;
import com.dallator.xml.core.view.css.image.RasterImage;
import com.dallator.xml.core.view.css.layout.ColumnRuleStyle;
import com.dallator.xml.core.view.css.layout.InlineFormattingData;
import com.dallator.xml.core.view.css.table2.BorderEdges;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.transform.ElementTransform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

/**
 * Subclasses must implement resolveResource, which turns a matched font face name into the
 * font-family text written into the style, and may override the empty element, block and font-face
 * hooks.
 */
public abstract class BoxStyleBuilder
{
    /**
     * z-index given to every floated box by applyFloat.
     */
    private static final int DEFAULT_FLAG = 1;
    protected final Log log = new Log();
    /**
     * Builder being filled right now; every build method replaces it, and all private apply
     * helpers write into it, so its contents are only valid until the next build call.
     */
    protected CssStyleBuilder style;
    /**
     * Optional per-box source of offset and size pairs consulted before box geometry; cleared by
     * reset().
     */
    private SegmentCache cache;
    /**
     * Only the two-argument constructor sets this; the lazy background-image path and
     * applyFontStyle dereference it, so those paths need that constructor.
     */
    protected BoxToHtmlRenderer context;

    public BoxStyleBuilder()
    {
        cache = new SegmentCache(null);
    }

    public BoxStyleBuilder(Logger logger, BoxToHtmlRenderer context)
    {
        cache = new SegmentCache(null);
        log.setLogger(logger);
        this.context = context;
    }

    /**
     * Sizes the style to the page margin box and drops a background color equal to Color.WHITE, so
     * white pages get no background color. Padding, border, radius, outline and the onElementStyle
     * hook are added only when the container is a page box.
     */
    public CssStyleBuilder buildPageBoxStyle(PageContainerBox page)
    {
        style = new CssStyleBuilder();

        applyWidth(page.getMarginBoxWidth());
        applyHeight(page.getMarginBoxHeight());
        applyBackground(page, Color.WHITE);
        if (page.isPageBox())
        {
            applyPadding(page, false);
            applyBorder(page);
            applyBorderRadius(page);
            applyOutline(page);
            onElementStyle(page);
        }

        return style;
    }

    /**
     * Display code 234 goes to inline-blocks and inline replaced elements, and code 231 to other
     * block views; any other box keeps the builder's default display. Unlike
     * buildBoxStyleWithFlag, this emits no background, border, outline, overflow or bubble
     * styling.
     */
    public CssStyleBuilder buildBoxStyle(BlockBox box, int offsetX, int offsetY)
    {
        style = new CssStyleBuilder();

        if (box.isInlineBlock() || (box.isInline() && box.isReplacedElement()))
        {
            style.setDisplay((short) 234);
        }
        else if (box.isBlockBoxView())
        {
            style.setDisplay((short) 231);
        }

        applyVisibility(box);

        // Size is written before the offset, and both read the same cache entries, so a cached box
        // gets its size and position from one source.
        setPaddingSize(box);
        setBorderOffset(box, offsetX, offsetY);
        applyFloat(box);
        // Inline boxes always get padding; other boxes only get it when the background clip or
        // origin already on this builder has code 186 or 187.
        applyPadding(box, box.isInline());

        if (box.isTransformableElement())
        {
            applyTransform(box);
        }
        return style;
    }

    /**
     * With layoutOnly true, the method returns after display, visibility, size, offset and float,
     * skipping every painted property.
     */
    public CssStyleBuilder buildBoxStyleWithFlag(BlockBox box, int offsetX, int offsetY, boolean layoutOnly)
    {
        style = new CssStyleBuilder();
        if (box.isInlineBlock())
        {
            style.setDisplay((short) 234);
        }
        applyVisibility(box);

        setPaddingSize(box);
        setBorderOffset(box, offsetX, offsetY);
        applyFloat(box);

        if (layoutOnly)
            return style;
        // Background is applied before padding because applyPadding decides from the background
        // clip and origin that applyBackground writes.
        applyBackground(box, null);
        applyPadding(box, box.isInline());
        applyBorder(box);
        applyBorderRadius(box);
        applyOutline(box);
        applyClipOverflow(box);

        if (box.isTransformableElement())
        {
            applyTransform(box);
        }
        // Runs last so that a -ro-bubble box gets its padding and background written again after
        // everything else.
        applyBubbleStyle(box);

        return style;

    }

    /**
     * The cache lookup with true feeds width (and left in setBorderOffset), and the lookup with
     * false feeds height (and top); element 1 of each array is the size. Example: no cached entry
     * and a padding box 120.6 wide gives width 121.
     */
    private void setPaddingSize(BlockBox box)
    {
        BoxRect paddingBox = box.getPaddingBox();

        double[] role = cache.getValues(box, true);
        double width = (role != null) ? role[1] : roundToInt(paddingBox.getWidth());
        role = cache.getValues(box, false);
        double height = (role != null) ? role[1] : roundToInt(paddingBox.getHeight());
        style.setWidth(width);
        style.setHeight(height);
    }

    /**
     * Element 0 of the cached array is the offset; without one the border box corner is taken
     * relative to the caller's origin. Example: border box x 250.4 with offsetX 100 gives left
     * 150.
     */
    private void setBorderOffset(BlockBox box, int offsetX, int offsetY)
    {
        BoxRect borderBox = box.getBorderBox();
        double[] role = cache.getValues(box, true);
        double x = (role != null) ? role[0] : roundToInt(borderBox.getX() - offsetX);
        role = cache.getValues(box, false);
        double y = (role != null) ? role[0] : roundToInt(borderBox.getY() - offsetY);
        style.setLeft(x);
        style.setTop(y);
    }

    private void applyBubbleStyle(BlockBox box)
    {
        // The property is looked up by its raw name, and padding is forced here whatever the
        // background clip is.
        if (box.getCSSValue("-ro-bubble") != null)
        {
            applyPadding(box, true);
            applyBackground(box, null);
        }
    }

    private void applyFloat(BlockBox box)
    {
        if (box.isFloatedBox())
        {
            style.setZIndex(DEFAULT_FLAG);
        }
    }

    /**
     * Only the first line of a layout box without a previous twin is shifted by the text indent;
     * later lines and continued boxes get no indent. Example: content x 40, start indent 10,
     * offsetX 30 and a 16px indent give left 36.
     */
    public CssStyleBuilder buildLineBoxStyle(LineBox lineBox, int offsetX, int offsetY, double lineSpacing)
    {
        style = new CssStyleBuilder();
        float padding = 0;
        if ((lineBox.getPrevLine() == null) && !lineBox.getLayoutBox().hasPreviousTwin())
        {
            InlineFormattingData formattingData = lineBox.getLayoutBox().getInlineFormattingData();
            if (formattingData.getTextIndent() != null)
            {
                padding = formattingData.getTextIndentPx();
            }
        }
        applyOffset(lineBox.getContentX() + lineBox.getStartIndent() - offsetX + padding, lineBox.getContentY() - offsetY);
        applyWidth(lineBox.getWidth());
        applyHeight(lineBox.getHeight());
        style.setTextAlign(lineBox.getLineAlign());

        // Line height equals the line box height, and lineSpacing goes to font size with its
        // fraction kept because includeDecimals is false.
        applyBaseline(lineBox.getHeight());
        applyLineSpacing(lineSpacing, false);
        return style;
    }

    /**
     * Styles the inline part of a block-level layout; height subtracts the box's surrounding area,
     * so a height of 30 with 8 of surrounding area gives 22. Line height uses the full height, and
     * font size is the default font size truncated to an integer.
     */
    public CssStyleBuilder buildBlockLevelStyle(BoxLayoutInfo blockBox, int height, TextFont defaultFont, CSSStyleDeclarationImpl parentStyle, double lineSpacing)
    {
        style = new CssStyleBuilder();
        InlineBox box = blockBox.getInlineInfo();

        applyHeight(height - box.getSurroundingAreaHeight());
        applyMargin(box);
        applyPadding(box, true);
        applyBorder(box);
        applyBorderRadius(box);
        applyOutline(box);
        applyRelativePosition(box);
        // Transform is emitted here only for replaced elements.
        if (box.isTransformableElement() && box.isReplacedElement())
        {
            applyTransform(box);
        }
        applyBaseline(height);
        applyVerticalAlign(box);
        // Despite the helper name, this writes letter spacing taken from the box font data.
        applyFontSize(box);

        // parentStyle must be non-null here, because the font and variant helpers read properties
        // from it without a check.
        applyFontStyle(defaultFont, box.getViewRoot(), parentStyle);
        applyLineSpacing(defaultFont.getSize(), true);
        applyFontVariant(parentStyle);
        return style;
    }

    /**
     * Styles an inline fragment at the given height, including background, margin, border,
     * outline, overflow, relative position and vertical alignment.
     */
    public CssStyleBuilder buildFragmentStyle(InlineDelegateFragment fragment, int height)
    {
        style = new CssStyleBuilder();
        InlineBox box = fragment.getInlineInfo();

        applyVisibility(box);
        applyHeight(height);
        applyBackground(box, null);
        applyMargin(box);
        // Padding is forced only when the fragment is floated; otherwise it depends on the
        // background clip and origin just written.
        applyPadding(box, fragment.isFloated());
        applyBorder(box);
        applyBorderRadius(box);
        applyOutline(box);
        applyClipOverflow(box);
        applyRelativePosition(box);
        applyVerticalAlign(box);
        if (box.isTransformableElement())
        {
            applyTransform(box);
        }
        return style;
    }

    /**
     * Creates no builder; it adds text-level properties to the one left by the last build call,
     * and does nothing when the layout has no view box. The segment argument is not written.
     */
    public void applyInheritedStyle(BoxLayoutInfo lineBox, BoxLayoutInfo parentLayout, CSSStyleDeclarationImpl parentStyle, CssStyleBuilder segment)
    {
        if (lineBox.getViewBox() != null)
        {

            // Decoration, foreground and background are read from the attributes at the iterator's
            // starting position only.
            AttributedCharacterIterator iterator = lineBox.getViewBox().getCurrentText().getIterator();
            applyTextDecoration(iterator);
            applyForegroundColor(iterator);
            applyBackgroundColor(iterator, parentLayout);
            applyFontVariant(parentStyle);
            applyTextTransform(parentStyle);
            applyRelativePosition(lineBox.getInlineInfo());
            onBlockStyle(lineBox.getInlineInfo());

        }
    }

    /**
     * Writes display code 234 into the given builder; the shared style field is left alone.
     */
    public void markRenderMode(CssStyleBuilder segment)
    {
        segment.setDisplay((short) 234);
    }

    /**
     * Places a list marker in its own column: left is the marker border x relative to the origin,
     * width is the marker box width minus the gap, text-align code is 164, and line height matches
     * the line.
     */
    public CssStyleBuilder buildFloatStyle(LineBox box, ListItemMarker item, int offsetX, int offsetY)
    {
        style = new CssStyleBuilder();
        applyOffset(item.getBorderX() - offsetX, box.getContentY() - offsetY);
        applyWidth(item.getMarkerBoxWidth() - item.getGap());
        applyHeight(box.getHeight());
        style.setTextAlign((short) 164);

        applyBaseline(box.getHeight());
        return style;
    }

    /**
     * Line height is forced to 0. Font family, size and variant are added only when a parent style
     * is given, because those helpers read from it.
     */
    public CssStyleBuilder buildMarkerStyle(LineBox box, ListItemMarker item, CSSStyleDeclarationImpl parentStyle)
    {
        style = new CssStyleBuilder();

        applyBaseline(0);
        applyLayerColor(item);
        if (parentStyle != null)
        {
            TextFont font = item.getFont();
            applyFontStyle(font, box.getLayoutBox().getViewRoot(), parentStyle);
            applyLineSpacing(font.getSize(), true);
            applyFontVariant(parentStyle);
        }
        return style;
    }

    private void applyLayerColor(ListItemMarker item)
    {
        style.setColor(item.getColor());
    }

    /**
     * Content-box size only, rounded; no offset is set.
     */
    public CssStyleBuilder buildContentStyle(BlockBox box)
    {
        style = new CssStyleBuilder();
        applyWidth(box.getContentBoxWidth());
        applyHeight(box.getContentBoxHeight());

        return style;
    }

    /**
     * Plain size box with rounded dimensions.
     */
    public CssStyleBuilder buildOffsetStyle(double width, double height)
    {
        style = new CssStyleBuilder();
        applyWidth(width);
        applyHeight(height);

        return style;
    }

    /**
     * Fixed declaration text forcing color and text-decoration to inherit, overriding other rules
     * with !important.
     */
    public String getInheritedColorRule()
    {
        return "color: inherit !important; text-decoration: inherit !important;";
    }

    /**
     * Renders a column rule as a zero-width box whose only border is on the left side. Width comes
     * from the rule length, with style and color from the rule. Height is the position's offsetY.
     * Example: a rule length of 1.6 gives a 2px left border.
     */
    public CssStyleBuilder buildPageMarginStyle(BlockBox margin, MultiColumnFormatter.ColumnPosition position, ColumnRuleStyle columnRuleStyle)
    {
        style = new CssStyleBuilder();
        applyOffset(position.getLeft() - margin.getMarginBoxX(), position.getTop() - margin.getMarginBoxY());
        applyWidth(0);
        applyHeight(position.getOffsetY());

        // Order is top, right, bottom, left, so only element 3, the left edge, is non-zero.
        double[] borderWidths = {0, 0, 0, roundToInt(columnRuleStyle.getColumnRuleLength().number)};
        style.setBorderWidths(borderWidths);

        BorderStyles borderStyles = new BorderStyles();
        borderStyles.setLeft(columnRuleStyle.getColumnRuleStyleValue());
        style.setBorderStyles(borderStyles);

        BorderColors borderColors = new BorderColors();
        borderColors.setLeftColor(columnRuleStyle.getColumnRuleColor());
        style.setBorderColors(borderColors);

        return style;
    }

    /**
     * A null box is skipped; for a relatively positioned box all four offsets are rounded and
     * written together with position relative.
     */
    private void applyRelativePosition(BlockBox box)
    {
        if (box != null && box.isRelativelyPositioned())
        {
            style.setPosition("relative");
            style.setLeft(roundToInt(box.getLeft()));
            style.setTop(roundToInt(box.getTop()));
            style.setRight(roundToInt(box.getRight()));
            style.setBottom(roundToInt(box.getBottom()));
        }
    }

    private void applyVisibility(BlockBox box)
    {
        style.setVisible(box.isVisible());
    }

    private void applyClipOverflow(BlockBox box)
    {
        // Code 331 when the box clips its overflow, 330 otherwise.
        style.setOverflow(box.clipOverflow() ? (short) 331 : (short) 330);
    }

    private void applyWidth(double width)
    {
        style.setWidth(roundToInt(width));
    }

    /**
     * Math.round rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives -2; the
     * long result is narrowed to int.
     */
    public static int roundToInt(double value)
    {
        return (int) Math.round(value);
    }

    private void applyHeight(double height)
    {
        style.setHeight(roundToInt(height));
    }

    private void applyOffset(double x, double y)
    {
        style.setLeft(roundToInt(x));
        style.setTop(roundToInt(y));
    }

    protected void onBlockStyle(InlineBox inlineBox)
    {

    }

    protected void onElementStyle(BlockBox box)
    {

    }

    /**
     * The vertical-align value is dereferenced unchecked, so the box must always have one; code
     * 395 is not written, and any other code is copied.
     */
    private void applyVerticalAlign(BlockBox box)
    {
        CSSValueImpl valign = box.getCSSValue(CssProperty.VERTICAL_ALIGN);
        if (valign.getNumericalStringValue() != 395)
        {
            style.setVerticalAlign(valign.getNumericalStringValue());
        }
    }

    /**
     * The background color goes through filterColor, so transparent colors and a color equal to
     * exclude are left unset. For a value list only item 0, the first layer, is turned into an
     * image.
     */
    private void applyBackground(BlockBox box, Color exclude)
    {
        style.setBackgroundColor(filterColor(box.getUsedBackgroundColor(), exclude));
        CSSValueImpl backgroundImage = box.getCSSValue(CssProperty.BACKGROUND_IMAGE);
        CSSValueImpl sourcePage = box.getCSSValue(CssProperty.RO_SOURCE_PAGE);
        if (backgroundImage != null)
        {
            if (backgroundImage.isValueList())
            {
                CSSValueImpl valueImpl = (CSSValueImpl) backgroundImage.item(0);
                applyBackgroundImage(box, valueImpl, sourcePage);
            } else if (backgroundImage.isPrimitiveValue())
            {
                applyBackgroundImage(box, backgroundImage, sourcePage);
            }
            // Repeat and size are written only when the image helper produced an image string.
            if (style.getBackgroundImage() != null)
            {
                style.setBackgroundRepeat(box.getCSSValue(CssProperty.BACKGROUND_REPEAT).toString());
                BackgroundPainter2 backgroundPainter = box.getBackgroundLayerList();
                if (backgroundPainter != null && backgroundPainter.getLayerCount() > 0)
                {
                    BackgroundLayer layer = backgroundPainter.getLayer(0);
                    if (layer != null && layer.getImage() != null)
                    {
                        // The layer is laid out before its size values and image dimensions are
                        // read.
                        layer.layout(null);
                        ViewRoot viewRoot = layer.getOwner().getViewRoot();
                        // Each dimension uses the layer's explicit size converted to CSS pixels,
                        // or else the image's natural size; a size is emitted only when both are
                        // positive.
                        int width = (int) (layer.getSizeWidth() != null ? viewRoot.getCssPixel(layer.getSizeWidthValue()) : layer.getImage().getWidth());
                        int height = (int) (layer.getSizeHeight() != null ? viewRoot.getCssPixel(layer.getSizeHeightValue()) : layer.getImage().getHeight());
                        if (width > 0 && height > 0)
                        {
                            style.setBackgroundSize(width + "px " + height + "px");
                        }
                    }
                }
            }
        }

        // Position, origin and clip are written when there is an image value or a visible color.
        if (backgroundImage != null || style.getBackgroundColor() != null)
        {
            boolean painterPos = false;
            if (box.isPageBox())
            {
                BackgroundPainter2 backgroundPainter = box.getBackgroundLayerList();
                if (backgroundPainter != null && backgroundPainter.getLayerCount() > 0)
                {
                    BackgroundLayer layer = backgroundPainter.getLayer(0);
                    if (layer.getImage() != null)
                    {
                        BoxRect background;
                        // For a page box with a layer image, the position is measured from the
                        // margin box to the layer's reference box, or to the margin box itself
                        // when the clip box code is 179, plus the layer's position offsets.
                        // Example: reference x 20, margin x 0 and an offset of 5 give left 25px.
                        if (layer.getClipBox() != 179)
                        {
                            background = layer.getReferenceBox(null);
                        }
                        else
                        {
                            background = box.getMarginBox();
                        }
                        BoxRect margin = box.getMarginBox();
                        float left = (background.x - margin.x) + layer.getPositionXOffset();
                        float top = (background.y - margin.y) + layer.getPositionYOffset();
                        style.setBackgroundPosition(roundToInt(left) + "px " + roundToInt(top) + "px");
                        painterPos = true;
                    }
                }
            }
            if (!painterPos)
            {
                style.setBackgroundPosition(box.getCSSValue(CssProperty.BACKGROUND_POSITION).toString());
            }
            short backgroundOrigin = box.getCSSNumericalStringValue(CssProperty.BACKGROUND_ORIGIN);
            // Origin code 186 is not written; clip is always copied.
            if (backgroundOrigin != 186)
                style.setBackgroundOrigin(backgroundOrigin);
            style.setBackgroundClip(box.getCSSNumericalStringValue(CssProperty.BACKGROUND_CLIP));
        }
    }

    /**
     * Sets at most one background image string on the builder. Lazy first-layer images become a
     * CSS url resolved against the stylesheet, url values are loaded and embedded as PNG, and
     * gradient functions become gradient CSS.
     */
    private void applyBackgroundImage(BlockBox box, CSSValueImpl value, CSSValueImpl sourcePage)
    {
        BackgroundPainter2 backgroundPainter = box.getBackgroundLayerList();
        if (backgroundPainter != null && backgroundPainter.getLayerCount() > 0)
        {
            BackgroundLayer backgroundLayer = backgroundPainter.getLayer(0);
            if (backgroundLayer.getImage() != null && backgroundLayer.getImage().getImage() instanceof LazyImage)
            {
                try
                {
                    // fontFace is true when the value has an owning stylesheet, whose href then
                    // serves as the base for resolving the url text.
                    boolean fontFace = value.getStyleSheet() != null;
                    String href = fontFace ? value.getStyleSheet().getHref() : null;
                    String key = CssResourceUtil.resolveCssUrl(href, value.getCssText(), context.getUriResolver().isFullScreen());
                    style.setBackgroundImage(key);
                } catch (MalformedURLException e)
                {
                    e.printStackTrace();
                } catch (IOException e)
                {
                    e.printStackTrace();
                } catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
                // Returning here keeps the lazy-image case out of the loading path below, even
                // when resolution threw and no image was set.
                return;
            }
        }

        if (value.isURI())
        {
            LexicalUnit lexicalUnit = value.getFirstLexicalUnit();
            if (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_URI)
            {
                ImageCache pool = box.getViewRoot().getImagePool();
                URL imageURL = null;
                LazyImage entry = null;
                try
                {
                    try
                    {
                        // The URI is first parsed on its own. If that fails, the finally block
                        // retries it relative to the stylesheet href; the retry only runs while
                        // imageURL is still null.
                        imageURL = SecurityContext.trusted().newURL(lexicalUnit.getStringValue());
                    } catch (MalformedURLException e)
                    {
                        log.throwable(e, "Loading background-image failed");
                    } finally
                    {
                        if (imageURL == null && value.getStyleSheet() != null)
                        {
                            imageURL = SecurityContext.trusted().newURL(value.getStyleSheet().getHref(), lexicalUnit.getStringValue());
                        }
                    }
                    // A failure of the relative retry is caught by the outer handler and leaves
                    // entry null.
                    if (imageURL != null)
                    {
                        entry = pool.getEntry(imageURL.toString());
                    }
                } catch (Exception e)
                {
                    log.throwable(e, "Adding background-image failed");
                }
                java.awt.Image image = null;
                if (entry != null)
                {
                    LoadedImage loadedImage = entry.resolve();
                    if (loadedImage instanceof RasterImage)
                    {
                        image = ((RasterImage) loadedImage).getImage();
                    }
                }
                // The pool loads the image directly when there is no cache entry or the entry did
                // not resolve to a raster image.
                if (image == null)
                {
                    if (imageURL != null)
                    {
                        image = pool.loadImage(null, imageURL.toString());
                    }
                }
                if (image != null)
                {
                    // The loaded image is re-encoded as PNG and inlined, so the output does not
                    // depend on the source URL being reachable.
                    String dataURL = UrlUtils.toDataUriWithType(encodeImagePng(image), "image/png");
                    style.setBackgroundImage("url(" + dataURL + ")");
                }
                else if (lexicalUnit.getStringValue() != null)
                {
                    // When no image could be loaded and the URI string is non-null, the plain
                    // url() is emitted instead of an embedded PNG.
                    style.setBackgroundImage("url(" + lexicalUnit.getStringValue() + ")");
                }
            }
        } else
        {
            int primitiveType = value.getPrimitiveType();
            // function values such as gradients
            if (primitiveType == 32767)
            {
                // Only gradient function names, in plain, -ro- prefixed and repeating forms
                // compared case-insensitively, produce CSS; any other function leaves the image
                // unset.
                String functionName = value.getFunctionName();
                if (functionName != null)
                {
                    if (functionName.equalsIgnoreCase("-ro-linear-gradient") || functionName.equalsIgnoreCase("-ro-repeating-linear-gradient") ||
                            functionName.equalsIgnoreCase("linear-gradient") || functionName.equalsIgnoreCase("repeating-linear-gradient"))
                    {
                        // The image factory result is cast to the linear or radial gradient type
                        // that matches the function name.
                        LinearGradient gradient = (LinearGradient) box.getViewRoot().getImageFactory().createGradient(box, value);
                        style.linearGradientToCss(gradient);
                    } else if (functionName.equalsIgnoreCase("-ro-radial-gradient") || functionName.equalsIgnoreCase("-ro-repeating-radial-gradient") ||
                            functionName.equalsIgnoreCase("radial-gradient") || functionName.equalsIgnoreCase("repeating-radial-gradient"))
                    {
                        RadialGradientDescriptor gradient = (RadialGradientDescriptor) box.getViewRoot().getImageFactory().createGradient(box, value);
                        style.radialGradientToCss(gradient);
                    }
                }
            }
        }
    }

    /**
     * Draws the image into a new ARGB buffer so any AWT Image can be written by ImageIO; returns
     * null if writing fails. Width and height are read with a null observer, so they must already
     * be known, since an unknown size reports -1.
     */
    private byte[] encodeImagePng(Image imageToEncode)
    {
        BufferedImage bufferedImage = new BufferedImage(imageToEncode.getWidth(null), imageToEncode.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = bufferedImage.createGraphics();
        g2.drawImage(imageToEncode, 0, 0, imageToEncode.getWidth(null), imageToEncode.getHeight(null), null);
        g2.dispose();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(bufferedImage, "png", baos);
            return baos.toByteArray();
        } catch (IOException e)
        {
            log.throwable(e, "Retrieving image bytes failed");
        }
        return null;
    }

    private void applyPadding(BlockBox box, boolean firstChild)
    {
        // Padding is written when forced by the caller, or when the builder's background clip or
        // origin has code 186 or 187; otherwise none is emitted.
        if (firstChild || style.getBackgroundClip() == 186 ||
                style.getBackgroundClip() == 187 ||
                style.getBackgroundOrigin() == 186 ||
                style.getBackgroundOrigin() == 187)
        {
            style.setPadding(toBoxValues(
                    box.getPaddingTop(),
                    box.getPaddingBottom(),
                    box.getPaddingLeft(),
                    box.getPaddingRight(), false));
        }
    }

    /**
     * Margins are rounded but not clamped, so negative margins pass through, e.g. -3.4 gives -3.
     */
    private void applyMargin(BlockBox box)
    {
        style.setMargin(toBoxValues(
                box.getMarginTop(),
                box.getMarginBottom(),
                box.getMarginLeft(),
                box.getMarginRight(), false));
    }

    /**
     * Cells of tables with collapsed borders take widths and styles from the table border model's
     * corners and return early. Tables with collapsed borders get no border at all, and every
     * other box uses its own widths, styles and filtered colors.
     */
    private void applyBorder(BlockBox box)
    {
        if (box.isTableCell())
        {
            TableCellBox cell = (TableCellBox) box;
            TableBox table = cell.getTable();

            if (table.hasCollapsedBorders())
            {
                BorderEdges edges = table.getBorderModel().getCellCorners(cell);

                boolean isFirstInRow = cell.isLastColumn();
                boolean isLastColumn = cell.isLastInRow();
                // The left and right width slots are filled only under the two cell position
                // flags, and are otherwise 0; top and bottom are always clamped from the corners.
                double[] borderWidths = {
                        clampToPixel(edges.topWidth),
                        isFirstInRow ? clampToPixel(edges.leftWidth) : 0,
                        isLastColumn ? clampToPixel(edges.rightWidth) : 0,
                        clampToPixel(edges.bottomWidth)
                };
                style.setBorderWidths(borderWidths);

                BorderStyles borderStyles = new BorderStyles();
                borderStyles.setTop(edges.topStyle);
                borderStyles.setLeft(edges.bottomStyle);
                if (isFirstInRow)
                {
                    borderStyles.setRight(edges.leftStyle);
                }
                if (isLastColumn)
                {
                    borderStyles.setBottom(edges.rightStyle);
                }
                // In this branch the box's border colors are passed through unfiltered.
                style.setBorderStyles(borderStyles);
                style.setBorderColors(box.getBorderColors());
                return;
            }
        } else if (box.isTable())
        {
            if (((TableBox) box).hasCollapsedBorders())
            {
                return;
            }
        }

        // Widths use clampToPixel, so 0.6 gives 0 while 1.4 gives 1 and 2.5 gives 3.
        style.setBorderWidths(toBoxValues(
                box.getBorderTopWidth(),
                box.getBorderBottomWidth(),
                box.getBorderLeftWidth(),
                box.getBorderRightWidth(), true));
        style.setBorderStyles(box.getBorderStyles());
        // A null color set leaves all four sides null, and transparent side colors are dropped
        // individually.
        BorderColors colors = box.getBorderColors();
        BorderColors styleBorders = new BorderColors();
        styleBorders.setTopColor(filterColor(colors != null ? colors.getTopColor() : null, null));
        styleBorders.setLeftColor(filterColor(colors != null ? colors.getLeftColor() : null, null));
        styleBorders.setRightColor(filterColor(colors != null ? colors.getRightColor() : null, null));
        styleBorders.setBottomColor(filterColor(colors != null ? colors.getBottomColor() : null, null));
        style.setBorderColors(styleBorders);
    }

    /**
     * Every radius is rounded to whole pixels in the same shape; the radii array needs at least
     * one row because row 0 sets the inner length.
     */
    private void applyBorderRadius(BlockBox box)
    {
        if (box.getBorderRadii() != null)
        {
            float[][] radii = box.getBorderRadii().getRadii();
            double[][] round = new double[radii.length][radii[0].length];
            for (int i = 0; i < radii.length; i++)
            {
                for (int j = 0; j < radii[i].length; j++)
                {
                    round[i][j] = roundToInt(radii[i][j]);
                }
            }
            style.setBorderRadii(round);
        }
    }

    private void applyOutline(BlockBox box)
    {
        // Outline width is clamped like border widths, while the offset is copied as a raw number
        // when outline data exists.
        if (box.hasOutline())
        {
            style.setOutlineWidth(clampToPixel(box.getUsedOutlineWidth()));
            style.setOutlineStyle(box.getUsedOutlineStyle());
            style.setOutlineColor(box.getUsedOutlineColor());
            if (box.getOutlineData() != null)
            {
                style.setOutlineOffset(box.getOutlineData().end.number);
            }
        }
    }

    /**
     * Only transformed elements are handled. A list value is joined with single spaces, a single
     * value uses its CSS text, and an origin is written only when a transform string resulted.
     */
    private void applyTransform(BlockBox box)
    {
        if (box.isTransformedElement())
        {
            CSSValueImpl transform = box.getCSSValue(CssProperty.RO_TRANSFORM);
            if (transform != null)
            {
                if (transform.isValueList())
                {
                    String value = "";
                    for (int i = 0; i < transform.getLength(); i++)
                    {
                        value += transform.item(i).toString();
                        if (i < transform.getLength() - 1)
                        {
                            value += " ";
                        }
                    }
                    style.setTransform(value);
                } else
                {
                    style.setTransform(transform.getCssText());
                }
            }
            if (!StringUtils.isEmpty(style.getTransform()))
            {
                StringBuilder origin = new StringBuilder();
                ElementTransform data = box.getTransformData();
                // X then Y are appended, each ending in a space from formatLength, e.g. "50.0%
                // 10px ".
                if (data != null && data.getOriginX() != null)
                {
                    origin.append(formatLength(data.getOriginX()));
                }
                if (data != null && data.getOriginY() != null)
                {
                    origin.append(formatLength(data.getOriginY()));
                }
                if (origin.length() > 0)
                {
                    style.setTransformOrigin(origin.toString());
                }
            }
        }
    }

    /**
     * Percentages are stored as fractions and scaled by 100, so 0.5 gives "50.0% "; other lengths
     * are rounded, so 12.6 gives "13px ". The trailing space lets two values be concatenated
     * directly.
     */
    public static String formatLength(CssValue value)
    {
        if (value.isPercentage())
        {
            return (value.number * 100) + "% ";
        } else
        {
            return roundToInt(value.number) + "px ";
        }
    }

    /**
     * Writes line height as the rounded height.
     */
    private void applyBaseline(double height)
    {
        style.setLineHeight(roundToInt(height));
    }

    private void applyFontSize(BlockBox box)
    {
        // A letter spacing of 0 is written as is, and only non-zero values are converted to CSS
        // pixels.
        float fontSize = box.getFontData().getLetterSpacing();
        if (fontSize != 0)
        {
            fontSize = box.getViewRoot().getCssPixel(fontSize);
        }
        style.setLetterSpacing(fontSize);
    }

    /**
     * Both attributes give "underline line-through", and neither gives an empty string, which is
     * still written.
     */
    private void applyTextDecoration(AttributedCharacterIterator iterator)
    {
        StringBuilder builder = new StringBuilder();
        Object attribute = iterator.getAttribute(TextAttribute.UNDERLINE);
        if ((attribute != null) && attribute.equals(TextAttribute.UNDERLINE_ON))
        {
            builder.append("underline");
        }
        attribute = iterator.getAttribute(TextAttribute.STRIKETHROUGH);
        if ((attribute != null) && attribute.equals(TextAttribute.STRIKETHROUGH_ON))
        {
            if (builder.length() > 0)
            {
                builder.append(" ");
            }
            builder.append("line-through");
        }
        style.setTextDecoration(builder.toString());
    }

    private void applyForegroundColor(AttributedCharacterIterator iterator)
    {
        // Foreground is filtered, so a fully transparent or missing color leaves the color unset.
        style.setColor(filterColor((Color) iterator.getAttribute(TextAttribute.FOREGROUND), null));
    }

    /**
     * parentStyle must be non-null; the variant is written only when the declaration has one.
     */
    private void applyFontVariant(CSSStyleDeclarationImpl parentStyle)
    {
        CSSValueImpl value = (CSSValueImpl) parentStyle.getPropertyCSSValue(CssProperty.FONT_VARIANT.toString());
        if (value != null)
        {
            style.setFontVariant(value.getNumericalStringValue());
        }
    }

    private void applyTextTransform(CSSStyleDeclarationImpl parentStyle)
    {
        // Copies the text-transform string value only when the parent declaration has one.
        CSSValueImpl value = (CSSValueImpl) parentStyle.getPropertyCSSValue(CssProperty.TEXT_TRANSFORM.toString());
        if (value != null)
        {
            style.setTextTransform(value.getStringValue());
        }
    }

    /**
     * Maps a matched font face name to the font-family value placed in the style.
     */
    public abstract String resolveResource(String name);

    /**
     * With a matching web font face, the family is the resolved name, both hooks run, and a
     * binding is added to the resolver options only if that face is not listed yet, so each face
     * is recorded once. Otherwise the plain family is used, with weight code 263 and style code
     * 259 added when the font or the parent declaration is bold or italic.
     */
    public void applyFontStyle(TextFont font, ViewRoot viewRoot, CSSStyleDeclarationImpl parentStyle)
    {
        FontLoader matchingFontFace = findFontFace(font, viewRoot.getFontMatcher());
        if (matchingFontFace != null)
        {
            Options2 options = context.getUriResolver().getOptions();
            String fontFamily = resolveResource(matchingFontFace.getName());
            style.setFontFamily(fontFamily);

            onFontFaceResolved(viewRoot.getFontFaceManager(), matchingFontFace, font);
            onFontFaceCreated(viewRoot.getFontFaceManager(), matchingFontFace, font);

            if (!options.contains(matchingFontFace))
            {
                Options2.Binding fontEntry = new Options2.Binding(fontFamily, matchingFontFace, font);
                options.getEntries().add(fontEntry);
            }
        } else
        {
            style.setFontFamily(font.getFamily());
            if (font.isBold() || FontWeightProperty.isBold(parentStyle.getPropertyCSSValue(CssProperty.FONT_WEIGHT.toString())))
            {
                style.setFontWeight((short) 263);
            }
            if (font.isItalic() || FontStyleProperty.isItalicValue(parentStyle.getPropertyCSSValue(CssProperty.FONT_STYLE.toString())))
            {
                style.setFontStyle((short) 259);
            }
        }
    }

    /**
     * Empty hook called after a web font face is matched.
     */
    public void onFontFaceResolved(FontRegistry registry, FontLoader matchingFontFace, TextFont font)
    {
    }

    /**
     * Empty hook called right after onFontFaceResolved for the same face.
     */
    public void onFontFaceCreated(FontRegistry registry, FontLoader matchingFontFace, TextFont font)
    {
    }

    public void onColorResolved(TextFont font)
    {
    }


    /**
     * Returns null when the matcher has no web font loader. The font is first derived with
     * tracking 0, so the face lookup sees no tracking.
     */
    private FontLoader findFontFace(TextFont font, FontEngine fontMatcher)
    {
        FontLoader matchingFontFace = null;
        UrlResource urlResource = fontMatcher.getWebFontLoader();
        if (urlResource != null)
        {
            HashMap map = new HashMap();
            map.put(TextAttribute.TRACKING, 0.0f);
            matchingFontFace = urlResource.getFaceOf(font.deriveFont2(map));
        }
        return matchingFontFace;
    }

    /**
     * Writes font size. With includeDecimals true the value is truncated to an integer first, so
     * 12.9 gives 12; with false the fraction is kept.
     */
    private void applyLineSpacing(double v, boolean includeDecimals)
    {
        style.setFontSize(includeDecimals ? roundToInt((int) v) : v);
    }

    /**
     * The text background attribute wins. Without it, the fragment chain is walked through
     * getSubFragment, and each visible color overwrites the last, ending with the first
     * non-fragment layout. The innermost visible color is therefore the one kept.
     */
    private void applyBackgroundColor(AttributedCharacterIterator iterator, BoxLayoutInfo parentLayout)
    {
        style.setBackgroundColor(filterColor((Color) iterator.getAttribute(TextAttribute.BACKGROUND), null));
        if (style.getBackgroundColor() == null)
        {
            BoxLayoutInfo child = parentLayout;
            while (child instanceof InlineDelegateFragment)
            {
                Color color = filterColor(child.getInlineInfo().getUsedBackgroundColor(), null);
                if (color != null)
                {
                    style.setBackgroundColor(color);
                }
                child = ((InlineDelegateFragment) child).getSubFragment();
            }
            Color color = filterColor(child.getInlineInfo().getUsedBackgroundColor(), null);
            if (color != null)
            {
                style.setBackgroundColor(color);
            }
        }
    }

    /**
     * Returns null for a null color, a fully transparent one, or one equal to exclude; for
     * example, alpha 0 red gives null and opaque white with exclude Color.WHITE gives null.
     */
    private Color filterColor(Color color, Color exclude)
    {
        return (color != null && color.getAlpha() > 0 && (exclude == null || !color.equals(exclude))) ? color : null;
    }

    /**
     * Values below 1 become 0, so hairlines vanish; others round with a floor of 1, so 0.9 gives
     * 0, 1.2 gives 1 and 3.5 gives 4.
     */
    private double clampToPixel(float value)
    {
        return value < 1 ? 0 : Math.max(roundToInt(value), 1);
    }

    /**
     * Takes top, bottom, left, right but returns them in top, right, bottom, left order; preCache
     * true clamps each value with clampToPixel, while false only rounds it.
     */
    private double[] toBoxValues(float top, float bottom, float left, float right, boolean preCache)
    {
        double[] values = new double[4];
        values[0] = preCache ? clampToPixel(top) : roundToInt(top);
        values[1] = preCache ? clampToPixel(right) : roundToInt(right);
        values[2] = preCache ? clampToPixel(bottom) : roundToInt(bottom);
        values[3] = preCache ? clampToPixel(left) : roundToInt(left);
        return values;
    }

    public static final String stripQuotes(String string)
    {
        int len = string.length();
        int start = 0;
        // One leading and one trailing quote of either kind are removed independently, so they
        // need not match: "a' gives a. An empty string throws from charAt.
        switch (string.charAt(start))
        {
            case '\"':
            case '\'':
                start = start + 1;
        }

        switch (string.charAt(len - 1))
        {
            case '\"':
            case '\'':
                len -= 1;
        }
        if (start > 0 || len < string.length())
        {
            string = string.substring(start, len);
        }
        return string;
    }

    /**
     * Clears the cached offsets and sizes so that later builds fall back to box geometry until the
     * cache is filled again.
     */
    public void reset()
    {
        cache.clear();
    }
}
