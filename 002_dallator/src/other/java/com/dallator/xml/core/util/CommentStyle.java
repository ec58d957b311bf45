/*
 * Resolves the comment settings of a box view from its computed style: content, title, date
 * format, date and color, plus a layer that each subclass computes. Each of the five settings is
 * taken from an optional parent style when the view leaves it unset. Resolution runs once in the
 * constructor. Color accessors fall back to a color parsed from a key, the highlight class by
 * default. Static helpers turn inline boxes into screen rectangles, either per box, per fragment
 * or per line between two inline views.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.DateParser;
import com.dallator.util.StringUtils;
import com.dallator.util.css.CssUtil;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.floating.InlineFormatter2;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class CommentStyle {

	protected static final String COMMENT_PREFIX = "-ro-comment-";

	public static final String CONTENT_PROPERTY				= COMMENT_PREFIX + "content";

	public static final String TITLE_PROPERTY				= COMMENT_PREFIX + "title";
	public static final String DATE_PROPERTY				= COMMENT_PREFIX + "date";
	public static final String COLOR_PROPERTY				= COMMENT_PREFIX + "color";
	public static final String DATE_FORMAT_PROPERTY			= COMMENT_PREFIX + "dateformat";
	public static final String STYLE_PROPERTY    			= COMMENT_PREFIX + "style";

	public static final String NONE_VALUE					= "none";
	public static final String CURRENT_COLOR_VALUE			= "currentColor";

	public static final String DEFAULT_DATE_FORMAT			= "yyyy-MM-dd'T'HH:mm:ss";

	public static final String HIGHLIGHT_CLASS				= "ro-comment-highlight";

	/**
	 * One calendar shared by every instance: getDate returns this object when no date was resolved.
	 */
	private static final Calendar DEFAULT_CALENDAR = Calendar.getInstance();

	/**
	 * Scales baseline plus underline offset into the underline rectangle height: baseline 16 and
	 * offset 1 give 17 × 1.1764705 ≈ 19.99999, which rounds to 20.
	 */
	private static final float SCALE_FACTOR = 1.1764705F;

	private final BoxView	view;
	private final FormatContext formatContext;

	private String content;
	private String title;
	private String dateFormat;
	private int layer = -1;
	private Calendar date;
	private Color color;

	/**
	 * Fallback color key parsed by getDefaultColor. rgbComponents holds the first getRgbComponents
	 * result and is never cleared, so a later setColorKey or resolveFrom does not change it.
	 */
	protected String colorKey;
	protected float[] rgbComponents;

	protected CommentStyle(BoxView view, FormatContext formatContext) {
	    this(view, formatContext, null);
	}

	/**
	 * Because resolveFrom runs here, the subclass's computeLayer is called before the subclass
	 * constructor body and its field initializers have run.
	 */
	protected CommentStyle(BoxView view, FormatContext formatContext, CommentStyle parent) {
		this.view = view;
		this.formatContext = formatContext;
		resolveFrom(parent);
	}

	/**
	 * dateFormat must be resolved before the date, because resolveDate builds its parser from that
	 * field.
	 */
	protected void resolveFrom(CommentStyle parent) {
		content = resolveContent(parent);
		title = resolveTitle(parent);
		dateFormat = resolveDateFormat(parent);
		layer = computeLayer(parent);
		date = resolveDate(parent);
		color = resolveColor(parent);
	}

	protected FormatContext getFormatContext() {
		return formatContext;
	}

	protected abstract int computeLayer(CommentStyle parent);

	protected static String getPropertyText(BoxView box, String propertyName) {
	    CSSValueImpl value = (CSSValueImpl)box.getComputedStyle().getPropertyCSSValueSimple(propertyName);
	    if (value == null) {
	    	return null;
	    }
	    return value.getCssText();
	}

	protected static String getPropertyValue(BoxView box, String propertyName) {
	    return CssUtil.getPropertyText(box.getComputedStyle(), propertyName, new short[0]);
	}


	private String resolveTitle(CommentStyle parent) {
		String title = getPropertyValue(view, TITLE_PROPERTY);
		if (title == null) {
	    	if (parent != null) {
	    		return parent.getTitle();
	    	}
			else
			{
				return null;
			}
		}
		else
		{
			return title;
		}
	}

	private String resolveDateFormat(CommentStyle parent) {
		String dateFormat = getPropertyValue(view, DATE_FORMAT_PROPERTY);
		if (dateFormat == null) {
	    	if (parent != null) {
	    		return parent.getDateFormat();
	    	}
			else
			{
				return DEFAULT_DATE_FORMAT;
			}
		}
		else
		{
			return dateFormat;
		}
	}

	private String resolveContent(CommentStyle parent) {
		String content = getPropertyValue(view, CONTENT_PROPERTY);
		if (content == null) {
	    	if (parent != null) {
	    		return parent.getContent();
	    	}
			else
			{
				return null;
			}
		}
		else
		{
			return content;
		}
	}

	/**
	 * A non-empty string is parsed and the parent is not consulted, so a string that fails to
	 * parse gives null rather than the inherited date. A missing or empty string inherits
	 * parent.getDate(), which is DEFAULT_CALENDAR when the parent had no date, so the child then
	 * stores that shared calendar.
	 */
	private Calendar resolveDate(CommentStyle parent) {
		String dateString = getPropertyValue(view, DATE_PROPERTY);
		Date date = null;

		if (!StringUtils.isEmpty((CharSequence) dateString)) {
			SimpleDateFormat dateFormatter = null;
			// An invalid pattern leaves dateFormatter null, and that null is passed on to
			// DateParser.parseDate.
			try {
				dateFormatter = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
			}
			catch (Exception ex)
			{
			}
			date = DateParser.parseDate(dateString, null, dateFormatter);
		}
		else if (parent != null) {
			return parent.getDate();
		}

		if (date != null)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			return calendar;
		}
		else
		{
			return null;
		}
	}

	/**
	 * An unset color inherits the parent's color, which may be null. A set value is parsed by the
	 * format context, with currentColor first replaced by the text of the view's own color
	 * property.
	 */
	private Color resolveColor(CommentStyle parent) {
		String colorText = getPropertyText(view, COLOR_PROPERTY);

		if (colorText == null) {
			if (parent != null) {
				return parent.getColor();
			}
			else
			{
				return null;
			}
		}
		else
		{
			if (colorText.equals(CURRENT_COLOR_VALUE)) {
				colorText = getPropertyText(view, "color");
			}
		}

		return getFormatContext().parseColor(colorText);
	}

	/**
	 * Looks only at the view's own content and title properties, not at values a parent style
	 * would supply.
	 */
	public static boolean hasComment(BoxView view) {
		if (view == null) {
			return false;
		}
		else
		{
			String content = getPropertyValue(view, CONTENT_PROPERTY);
			String title = getPropertyValue(view, TITLE_PROPERTY);

			return (content != null) || (title != null);
		}
	}

	public BoxView getView() {
		return view;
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

	public Calendar getDate() {
		if (date == null)
		{
			return DEFAULT_CALENDAR;
		}
		else
		{
			return date;
		}
	}

	public int getLayer() {
		return layer;
	}

	public Color getColor() {
		return color;
	}

	public void setColorKey(String colorKey) {
		this.colorKey = colorKey;
	}

	protected Color getDefaultColor()	{
		return getFormatContext().parseColor(colorKey);
	}

	/**
	 * With no resolved color, colorKey defaults to HIGHLIGHT_CLASS and its parsed color is used.
	 * The components, three floats between 0 and 1, are computed on the first call only.
	 */
	public float[] getRgbComponents() {
		Color color = getColor();
		if (color == null) {
			if (colorKey == null) {
				colorKey = HIGHLIGHT_CLASS;
			}
			color = getDefaultColor();
		}

		if (rgbComponents == null) {
			rgbComponents = color.getRGBColorComponents(null);
		}

		return rgbComponents;
	}

	/**
	 * java.awt.Transparency defines OPAQUE 1, BITMASK 2 and TRANSLUCENT 3, so this yields 1, 0 or
	 * -1; an opaque color gives 1.
	 */
	public int getOpacity() {
		Color color = getColor();
		if (color == null) {
			if (colorKey == null) {
				colorKey = HIGHLIGHT_CLASS;
			}
			color = getDefaultColor();
		}
		return 2 - color.getTransparency();
	}

	/**
	 * Adds one rectangle per line box. It starts at the line of boxView1's first placed box, or at
	 * the context's first line when boxView1 is null or belongs elsewhere, and steps by
	 * getPreviousLine until the line holding boxView2's end box. Returns true once that line is
	 * added. Returns false when an end box is missing or the lines run out, as always happens when
	 * boxView2 is null.
	 */
	public static boolean collectRectangles(List<Rectangle> rectangles, BoxView formattingContext, InlineBoxView boxView1, InlineBoxView boxView2) {
		BoxModel firstBox = null;
		int xOffset = 0;
		int lastpaintRight = 0;
		LineBox currentLine = null;

		if (boxView1 != null && formattingContext == boxView1.getInlineFormattingContext()) {
			BoxModel startBox = findInlineBox(boxView1, false);
			if (startBox == null) {
				startBox = findInlineBox(boxView1, true);
				if (startBox == null) {
					return false;
				}
				xOffset += startBox.getWidth();
			}
			currentLine = startBox.getMargins();
			xOffset += startBox.getLeft();
		}
		else
		{
			currentLine = formattingContext.getInlineData().getFirstLine();
		}

		// When both views lie in this context but boxView2 has no last box and boxView1 no first
		// box, true is returned with nothing added.
		if (boxView2 != null && formattingContext == boxView2.getInlineFormattingContext()
				&& findInlineBox(boxView2, true) == null && boxView1 != null && findInlineBox(boxView1, false) == null) {
			return true;
		}

		if (currentLine == null) {
			return false;
		}

		while (currentLine != null) {
			int xPos = currentLine.getWidth2();
			if (currentLine.findFirstItem() != null)
			{
				xPos -= currentLine.findFirstItem().getLeft()+currentLine.findFirstItem().getWidth();
			}

			BoxModel lastBox = null;
			boolean foundMatchingBox = false;
			if (boxView2 != null) {
				// The end is boxView2's last box searched backwards, else its first box searched
				// forwards; the fallback is flagged so that the rectangle then stops at that box's
				// left edge.
				lastBox = findInlineBox(boxView2, true);
				if (lastBox == null) {
					lastBox = findInlineBox(boxView2, false);
					if (lastBox == null) {
						return false;
					}
					foundMatchingBox = true;
				}
			}

			if (lastBox != null && currentLine == lastBox.getMargins()) {
				xPos = currentLine.getWidth2()-lastBox.getLeft()-(foundMatchingBox?0:lastBox.getWidth());
			}

			// Example: contentX 10, width2 200, start box at left 30 (xOffset 30), end box at left
			// 80 with width 40. Then xPos = 200 - 80 - 40 = 80, so x = 40 and width = 200 - 30 -
			// 80 = 90, spanning 40 to 130. xOffset is then reset, so only the first line is
			// shifted.
			Rectangle r = new Rectangle(currentLine.getContentX()+xOffset, currentLine.getContentY(), currentLine.getWidth2() - xOffset - xPos, currentLine.getHeight());
			xOffset = 0;

			rectangles.add(r);
			if (lastBox != null && currentLine == lastBox.getMargins()) {
				return true;
			}
			currentLine = currentLine.getPreviousLine();
		}

		return false;
	}

	public static List<Rectangle> getRectangles(InlineBoxView boxView) {
		List<Rectangle> rectangles = new LinkedList<Rectangle>();
		if (boxView.isFragmented()) {
			for (InlineFragment fragment = boxView.getFirstFragment(); fragment != null; fragment = fragment.getWrappedFragment()) {
				rectangles.add(getUnderlineRectangle(fragment));
			}
		}
		else
		{
			rectangles.add(boxView.getContentRectangle());
		}

		return rectangles;
	}

	/**
	 * x, y and width come from the content rectangle, with x shifted by xOffset. The height uses
	 * the rounded underline offset of the font of the view returned by getComputedStyle3, measured
	 * on an empty string.
	 */
	public static Rectangle getUnderlineRectangle(BoxModel inlineBox, int xOffset) {
		BoxView contentBox = inlineBox.getComputedStyle3();
		int nCommentDescent = Math.round(contentBox.getFont().getLineMetrics("", contentBox.getViewRoot().getFontRenderContext()).getUnderlineOffset());

		int commentBoxY = inlineBox.getContentRectangle().y;
		int commentBoxX = inlineBox.getContentRectangle().x+xOffset;
		int commentBoxWidth = inlineBox.getContentRectangle().width;
		int commentBoxHeight = Math.round((inlineBox.getBaseline()+nCommentDescent)*SCALE_FACTOR);

		return new Rectangle(commentBoxX, commentBoxY, commentBoxWidth, commentBoxHeight);
	}

	public static Rectangle getUnderlineRectangle(BoxModel inlineBox) {
		return getUnderlineRectangle(inlineBox, 0);
	}

	/**
	 * For a BoxModel, returns the underline of its first placed box, or of its last one shifted
	 * right by that box's width; with neither it retries on the parent. Other views give their
	 * content rectangle.
	 */
	public static Rectangle getBoxRectangle(BoxView boxView) {
		if (boxView instanceof BoxModel) {
			BoxModel paintBox;
			int xOffset = 0;

			paintBox = findInlineBox(boxView, false);
			if (paintBox == null) {
				paintBox = findInlineBox(boxView, true);
				if (paintBox == null)
				{
					return getBoxRectangle((BoxView)boxView.getParent());
				}
				xOffset += paintBox.getWidth();
			}

		    return getUnderlineRectangle(paintBox, xOffset);
		}
		else
		{
			return boxView.getContentRectangle();
		}
	}

	/**
	 * Only inline box views yield a box: a content delegate's containing box from its
	 * InlineFormatter2, else the last or first fragment as endBox says, else the view itself.
	 */
	private static BoxModel findInlineBox(BoxView boxView, boolean endBox) {
		if (boxView.isInlineBoxView()) {
			InlineBoxView inlineBoxView = (InlineBoxView)boxView;
			BoxModel inlineBox;
			if (inlineBoxView.isContentInlineDelegate()) {
				inlineBox = ((InlineFormatter2)inlineBoxView.getFormatter()).getContainingBox();
			}
			else
			{
				if (inlineBoxView.isFragmented()) {
					if (endBox) {
						inlineBox = inlineBoxView.findLastFragment();
					}
					else
					{
						inlineBox = inlineBoxView.getFirstFragment();
					}
				}
				else
				{
					inlineBox = inlineBoxView;
				}
			}

			LineBox margins = inlineBox.getMargins();
			// A box not on any line is replaced by searching the previous node (endBox) or the
			// next node. That recursive call returns either null or a placed box, so this loop
			// ends after one step.
			while (margins == null) {
				if (endBox) {
					inlineBox = findInlineBox((BoxView)inlineBoxView.iteratePreviousBoxViewNode(), endBox);
				}
				else
				{
					inlineBox = findInlineBox((BoxView)inlineBoxView.iterateNextBoxViewNode(), endBox);
				}
				if (inlineBox == null)
				{
					return null;
				}
				margins = inlineBox.getMargins();
			}

			return inlineBox;
		}
		else
		{
			return null;
		}
	}

}
