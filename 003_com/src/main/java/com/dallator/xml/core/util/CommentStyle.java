/*
 * Resolves the settings of a comment annotation (content, title, date format, index, date and
 * color) from the RO_COMMENT_* CSS properties of one layout box. When a property is absent, each
 * setting falls back to the matching value of another CommentStyle. The constructor runs
 * resolveAll once, so all settings are fixed at construction except the highlight name and the
 * cached RGB components. Color text is parsed through the ColorContext's factory and converter,
 * with black used when parsing yields nothing. Static helpers compute the float rectangles a
 * comment covers, either by walking line boxes from a start text box to an end text box or by
 * taking underline-height rectangles from text fragments.
 */
package com.dallator.xml.core.util;

import java.text.SimpleDateFormat;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.DateTimeHelper;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.color.ColorContext;
import com.dallator.xml.core.color.ColorConverter;
import com.dallator.xml.core.color.ColorFactory;
import com.dallator.xml.core.view.inline.InlineDelegateFormatter;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LayoutBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;

import java.awt.Color;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Subclasses supply only resolveIndex; every other setting is resolved here from CSS or inherited
 * from the other style.
 */
public abstract class CommentStyle {

    /**
     * Used to parse the comment date when neither this box nor the other style sets a format; it
     * expects a literal T between date and time and is applied with an English locale.
     */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DEFAULT_HIGHLIGHT = CssKeyword.RO_COMMENT_HIGHLIGHT.toString();
    /**
     * One instance, created when the class loads, is returned by getDate for every comment that
     * resolved no date, so it holds the load-time moment.
     */
    private static final Calendar DEFAULT_CALENDAR = Calendar.getInstance();

    private final com.dallator.xml.core.view.layout.LayoutBox styleSource;
    private final ColorContext context;
    protected String content;
    private String title;
    private String dateFormat;
    private int index;
    private Calendar date;
    private Color color;
    /**
     * Names the color used by getRgbComponents and getTransparency2 when no comment color was
     * resolved; those methods set it to DEFAULT_HIGHLIGHT if it is still null.
     */
    protected String highlightName;
    /**
     * Filled on the first getRgbComponents call and returned unchanged afterwards.
     */
    protected float[] rgbComponents;

    protected CommentStyle(com.dallator.xml.core.view.layout.LayoutBox styleSource, ColorContext context) {
        this(styleSource, context, null);
    }

    protected CommentStyle(com.dallator.xml.core.view.layout.LayoutBox styleSource, ColorContext context, CommentStyle otherStyle) {
        // Gives the field a defined value before resolveAll calls the subclass's resolveIndex;
        // that hook runs inside this constructor, before any subclass field initializers.
        index = -1;
        this.styleSource = styleSource;
        this.context = context;
        resolveAll(otherStyle);
    }

    /**
     * The order matters: resolveDate reads the dateFormat field, so the format must be resolved
     * before the date. Each resolver takes its value from this box's CSS and otherwise from
     * otherStyle's getter.
     */
    protected void resolveAll(CommentStyle otherStyle) {
        content = resolveContent(otherStyle);
        title = resolveTitle(otherStyle);
        dateFormat = resolveDateFormat(otherStyle);
        index = resolveIndex(otherStyle);
        date = resolveDate(otherStyle);
        color = resolveColor(otherStyle);
    }

    protected abstract int resolveIndex(CommentStyle otherStyle);

    /**
     * Returns the raw CSS text of the computed value, or null when the box has no value for the
     * property.
     */
    protected static String readCssText(com.dallator.xml.core.view.layout.LayoutBox style, CssProperty property) {
        ComputedValue value = style.getCssValue(property);
        if (value == null) {
            return null;
        }
        return value.getCssText();
    }

    /**
     * Evaluates the property as generated content against the box, its element ancestor and its
     * box info; the resolvers treat a null result as not set.
     */
    protected static String readCssValue(com.dallator.xml.core.view.layout.LayoutBox style, CssProperty property) {
        return CssValues.generatedContent(null, style, style.findElementAncestor(), style.getBoxInfo(), property);
    }

    /**
     * A null CSS value inherits otherStyle's title, or stays null when there is no other style.
     */
    private String resolveTitle(CommentStyle otherStyle) {
        String s = readCssValue(styleSource, CssProperty.RO_COMMENT_TITLE);
        if (s == null) {
            return otherStyle != null ? otherStyle.getTitle() : null;
        }
 else {
            return s;
        }
    }

    /**
     * Without a CSS value the format comes from otherStyle, or is DATE_PATTERN when there is no
     * other style.
     */
    private String resolveDateFormat(CommentStyle otherStyle) {
        String s = readCssValue(styleSource, CssProperty.RO_COMMENT_DATEFORMAT);
        if (s == null) {
            return otherStyle != null ? otherStyle.getDateFormat() : DATE_PATTERN;
        }
 else {
            return s;
        }
    }

    /**
     * Same inheritance rule as the title: CSS first, then otherStyle, then null.
     */
    private String resolveContent(CommentStyle otherStyle) {
        String text = readCssValue(styleSource, CssProperty.RO_COMMENT_CONTENT);
        if (text == null) {
            return otherStyle != null ? otherStyle.getContent() : null;
        }
 else {
            return text;
        }
    }

    /**
     * A non-auto, non-empty date text is parsed with the already resolved dateFormat. An empty or
     * auto value inherits otherStyle's getDate, which is DEFAULT_CALENDAR when that style had
     * none. Without otherStyle, or when parsing gives null, the result is null and getDate
     * substitutes DEFAULT_CALENDAR later.
     */
    private Calendar resolveDate(CommentStyle otherStyle) {
        Date value = null;
        ComputedValue date = styleSource.getCssValue(CssProperty.RO_COMMENT_DATE);
        String text = CssValues.isNotAuto(date) ? CssValues.generatedContent(date, styleSource, styleSource.findElementAncestor(), styleSource.getBoxInfo(), null) : null;
        if (!TextUtils.isEmpty((CharSequence) text)) {
            SimpleDateFormat usedFormat = null;
            try {
                // An invalid pattern leaves usedFormat null, and only the known formats are tried.
                usedFormat = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
            } catch (Exception e) {
            }
            value = usedFormat != null ? DateTimeHelper.parseDate(text, null, usedFormat) : DateTimeHelper.parseDate(text, null);
        }
 else if (otherStyle != null) {
            return otherStyle.getDate();
        }
        if (value != null) {
            // each comment keeps its own calendar instance
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(value);
            return calendar;
        }
        return null;
    }

    /**
     * Only a value that CssValues.isNotAuto rejects inherits from otherStyle (or gives null
     * without one). Any other value is parsed from its CSS text, with black as the fallback for
     * unparsable text.
     */
    private Color resolveColor(CommentStyle otherStyle) {
        Color result = null;
        ComputedValue colorValue = styleSource.getCssValue(CssProperty.RO_COMMENT_COLOR);
        if (!CssValues.isNotAuto(colorValue)) {
            if (otherStyle != null) {
                result = otherStyle.getColor();
            }
        }
 else {
            String colorText = colorValue.getCssText();
            result = parseColor(colorText);
        }
        return result;
    }

    /**
     * True when the box generates comment content or a title; a date or color alone does not
     * count, and a null box has no comment.
     */
    public static boolean hasComment(com.dallator.xml.core.view.layout.LayoutBox style) {
        if (style == null) {
            return false;
        }
        String comment = readCssValue(style, CssProperty.RO_COMMENT_CONTENT);
        String title = readCssValue(style, CssProperty.RO_COMMENT_TITLE);
        return comment != null || title != null;
    }

    public com.dallator.xml.core.view.layout.LayoutBox getStyleSource() {
        return styleSource;
    }

    public ColorContext getContext() {
        return context;
    }

    public String getContent() {
        return content;
    }

    public String getTitle() {
        return title;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * Never returns null; every comment without its own date shares DEFAULT_CALENDAR.
     */
    public Calendar getDate() {
        if (date == null) {
            return DEFAULT_CALENDAR;
        }
 else {
            return date;
        }
    }

    public int getIndex() {
        return index;
    }

    public Color getColor() {
        return color;
    }

    public void setHighlightName(String highlightName) {
        this.highlightName = highlightName;
    }

    /**
     * Parses highlightName with the same black fallback that comment colors use.
     */
    protected Color getHighlightColor() {
        return parseColor(this.highlightName);
    }

    /**
     * Uses the comment color, or else the highlight color with the name defaulted to
     * DEFAULT_HIGHLIGHT. The RGB triple is cached on the first call, so later calls return the
     * same array even after setHighlightName.
     */
    public float[] getRgbComponents() {
        Color result = getColor();
        if (result == null) {
            if (highlightName == null) {
                highlightName = DEFAULT_HIGHLIGHT;
            }
            result = getHighlightColor();
        }
        if(rgbComponents==null) rgbComponents =  result.getRGBColorComponents(null);
        return rgbComponents;
    }

    /**
     * Returns 2 minus Color.getTransparency: OPAQUE (1) gives 1, BITMASK (2) gives 0 and
     * TRANSLUCENT (3) gives -1. Unlike getRgbComponents, this recomputes the color on each call.
     */
    public int getTransparency2() {
        Color result = getColor();
        if (result == null) {
            if (highlightName == null) {
                highlightName = DEFAULT_HIGHLIGHT;
            }
            result = getHighlightColor();
        }
        return 2-result.getTransparency();
    }
    
    /**
     * Parses in the context of this box and passes the result through the converter's cache; when
     * that returns null, the black keyword is parsed the same way instead.
     */
    private Color parseColor(String text) {
        ColorFactory factory = context.getColorFactory();
        ColorConverter handler = context.getColorConverter();
        Color result = handler.cachedColor(factory.parseStringInContext(text, styleSource));
        if (result == null) {
            result = handler.cachedColor(factory.parseStringInContext(CssKeyword.BLACK.toString(), styleSource));
        }
        return result;
    }
    /**
     * Multiplier applied to the underline height sum in underlineRect.
     */
    private static final float SCALE_FACTOR = 1.1764705F; 
    /**
     * Appends one rectangle per line box from start to end and returns true when the end's line is
     * reached, or when the guard below skips the walk. A null start begins at the style's first
     * line, and a null end runs through every reachable line and then returns false.
     */
    public static boolean addLineRects(List<FloatRect> rects, com.dallator.xml.core.view.layout.LayoutBox style, InlineTextBox start, InlineTextBox end) {
        if (start == null && end == null) {
            return false;
        }
        LineBox lb = null;
        float offset = 0;
        float overstep;
        LayoutBox last;
        // When start has no first fragment on a line, its last fragment is used and its width
        // added, so the rectangle begins after that box.
        if (start != null) {
            last = findFragmentBox(start, false);
            if (last == null) {
                last = findFragmentBox(start, true);
                if (last == null) {
                    return false;
                }
                offset += last.getWidth();
            }
            lb = last.getLineBreakState();
            overstep = 0.0F;
            // offset is now the x distance from the line's left edge; for example, a fragment at
            // 30 makes the first rectangle start at leftEdge + 30.
            offset += last.getHorizontalOffset();
        }
 else {
            last = null;
            lb = style.getInlineFormattingData().getFirstBox();
            overstep = 0.0F;
        }
        // The walk is skipped, returning true with nothing added, only when end lies in this
        // style's own scroll box, end has no last fragment on a line, and start has no first
        // fragment on a line.
        if (end == null || style != end.findNearestScrollBox() || findFragmentBox(end, true) != null || findFragmentBox(start, false) != null) {
            if (lb == null) {
                return false;
            }
            while (lb != null) {
                // By default a rectangle stops where the line's content ends: overstep is the
                // unused width after the line's last box.
                overstep = lb.getAvailableWidth();
                if (lb.getLastBox() != null) {
                    overstep -= lb.getLastBox().getHorizontalOffset() + lb.getLastBox().getWidth();
                }
                last = null;
                boolean usePrevious = false;
                // The end box is looked up on every line. Its last fragment is preferred; falling
                // back to its first fragment sets usePrevious, which makes the rectangle stop at
                // that fragment's start rather than its end.
                if (end != null) {
                    last = findFragmentBox(end, true);
                    if (last == null) {
                        last = findFragmentBox(end, false);
                        if (last == null) {
                            return false;
                        }
                        usePrevious = true;
                    }
                }
                // On the end's line the rectangle is cut at the end box. For example, available
                // width 200, start offset 30 and an end fragment at 120 with width 40 give
                // overstep 40 and a rectangle 130 wide at leftEdge + 30.
                if (end != null && last != null && lb == last.getLineBreakState()) {
                    overstep = lb.getAvailableWidth() - last.getHorizontalOffset() - (usePrevious ? 0.0F : last.getWidth());
                }
                FloatRect rect = new FloatRect(lb.getLeftEdge() + offset, lb.getTopEdge(), lb.getAvailableWidth() - offset - overstep, lb.getHeight());
                // Only the first line is indented by the start offset.
                offset = 0.0F;
                rects.add(rect);
                if (end != null && last != null && lb == last.getLineBreakState()) {
                    return true;
                }
                // Moves into following blocks through findNextLine; running out of lines before
                // the end's line returns false.
                lb = findNextLine(lb);
            }
            return false;
        }
        return true;
    }

    /**
     * Picks the fragment of an inline box that sits on a line: a delegate's first fragment, the
     * first or last fragment of a split box depending on last, or else the box itself. If that box
     * has no line, it recurses into the preceding box (last) or the next in-flow box (not last).
     * Null or non-inline input returns null.
     */
    private static LayoutBox findFragmentBox(com.dallator.xml.core.view.layout.LayoutBox style, boolean last) {
        if (style == null || !style.isInline()) {
            return null;
        }
        // Assumes every inline com.dallator.xml.core.view.layout.LayoutBox is an InlineTextBox.
        InlineTextBox tb = (InlineTextBox) style;
        LayoutBox box = null;
        if (tb.isInlineDelegate() && ((InlineDelegateFormatter) tb.getLayoutNode()).getFirstFragment() != null) {
            box = ((InlineDelegateFormatter) tb.getLayoutNode()).getFirstFragment();
        }
 else if (tb.isLineSplitted()) {
            if (last) {
                box = tb.getLastFragment();
            }
 else {
                box = tb.getFirstFragment();
            }
        }
 else {
            box = tb;
        }
        // The recursive result either already has a line or is null, so this loop body runs at
        // most once per call.
        for (LineBox lb = box.getLineBreakState(); lb == null; lb = box.getLineBreakState()) {
            if (last) {
                box = findFragmentBox(tb.getPrecedingInOrder(), last);
            }
 else {
                box = findFragmentBox(tb.findNextInFlow(), last);
            }
            if (box == null) {
                return null;
            }
        }
        return box;
    }

    /**
     * Returns the next line of the same block. Otherwise it scans the following in-flow boxes,
     * stopping at a page box or a visible box, for the first inline formatting context whose first
     * line holds at least one box, and returns null when there is none.
     */
    private static LineBox findNextLine(LineBox pred) {
        if (pred.getNextLine() != null) {
            return pred.getNextLine();
        }
        for (com.dallator.xml.core.view.layout.LayoutBox style = pred.getBlock().findNextInFlow(); style != null && !style.isPage2() && !style.isVisibleBox(); style = style.findNextInFlow()) {
            if (style.isInline2()) {
                LineContext ctx = style.getInlineFormattingData();
                if (ctx.getFirstBox() != null && ctx.getFirstBox().getFirstBox() != null) {
                    return ctx.getFirstBox();
                }
            }
        }
        return null;
    }

    /**
     * A split box gives one underline-height rectangle per fragment, in fragment order; an unsplit
     * box gives its content rectangle.
     */
    public static List<FloatRect> rectsOf(InlineTextBox box) {
        List<FloatRect> result = new LinkedList<>();
        if (box.isLineSplitted()) {
            for (AbstractLayoutBox frag = box.getFirstFragment(); frag != null; frag = frag.getNextFragment()) {
                result.add(underlineRect(frag));
            }
        }
 else {
            result.add(box.getContentRectangle());
        }
        return result;
    }

    /**
     * Spans the fragment's content width from its top y. The height is the owner's layout offset
     * plus the font's underline offset, multiplied by SCALE_FACTOR; xOffset shifts x, as when
     * rectOf passes a fragment's width to point past its end.
     */
    public static FloatRect underlineRect(LayoutBox box, float xOffset) {
        com.dallator.xml.core.view.layout.LayoutBox style = box.getOwner();
        // Line metrics of an empty string give the font's underline offset without depending on
        // any text.
        float fontOffset = style.getFontMetrics().getLineMetrics("", style.getLayoutContext().getFontRenderContext()).getUnderlineOffset();
        float baseY = box.getContentRectCopy().y;
        float x = box.getContentRectCopy().x + xOffset;
        float width = box.getContentRectCopy().width;
        float height = (style.getLayoutOffset() + fontOffset) * SCALE_FACTOR;
        return new FloatRect(x, baseY, width, height);
    }

    public static FloatRect underlineRect(LayoutBox box) {
        return underlineRect(box, 0.0F);
    }

    /**
     * An inline box anchors on its first fragment, or on its last fragment shifted by that
     * fragment's width; with neither, it retries with the parent box. Other boxes give their
     * content rectangle.
     */
    public static FloatRect rectOf(com.dallator.xml.core.view.layout.LayoutBox style) {
        if (style instanceof LayoutBox) {
            LayoutBox layoutBox = findFragmentBox(style, false);
            float offset = 0.0f;
            if (layoutBox == null) {
                layoutBox = findFragmentBox(style, true);
                if (layoutBox == null) {
                    return rectOf(style.getParent());
                }
                offset = layoutBox.getWidth();
            }
            return underlineRect(layoutBox, offset);
        }
        return style.getContentRectangle();
    }
}
