/*
 * Finds boxes and inline content that lie outside the page area or their parent's content box
 * during painting. As a BoxPainter2 it draws nothing, and paintBackground checks each painted box
 * instead. A box directly under the view root sets the page number and, unless checks are relative
 * to the parent, the clip bounds that later boxes are compared with, so such a box must be painted
 * before its descendants. reportExceeding builds a description, serialized element and element
 * path, logs a warning and stores an ExceedingContent.
 */
package com.dallator.pdfreactor.exceedingcontent;

import com.dallator.css.dom.util.CSSUnitConversion;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineDelegateFragment;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.paint.BoxPainter2;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.load.XhtmlSerializer;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.css.CSSValue;

/**
 * <p>ExceedingContentDetector class.</p>
 *
 */
public class ExceedingContentDetector implements BoxPainter2 {

	/**
	 * Outer rectangle for checks when relativeToParent is false; it stays null until a direct
	 * child of the view root is painted.
	 */
	private java.awt.Rectangle clipBounds = null;

	private boolean contentBased = false;

	/**
	 * When true, boxes are checked against their parent's content bounds and clipBounds is never
	 * set.
	 */
	private boolean relativeToParent = false;

	private boolean isBox = false;

	private boolean forceCheck = false;

	/**
	 * One-based number of the last page box painted, 0 until one is seen.
	 */
	private int pageNumber = 0;

	private LinkedList<ExceedingContent> exceedings = new LinkedList<ExceedingContent>();
	
	/**
	 * <p>Constructor for ExceedingContentDetector.</p>
	 *
	 * @param contentBased a boolean.
	 * @param relativeToParent a boolean.
	 * @param isBox a boolean.
	 * @param forceCheck a boolean.
	 */
	public ExceedingContentDetector(boolean contentBased, boolean relativeToParent, boolean isBox, boolean forceCheck) {
		this.contentBased = contentBased;
		this.relativeToParent = relativeToParent;
		this.isBox = isBox;
		this.forceCheck = forceCheck;
	}
	
	/** {@inheritDoc} */
	public BookmarkMode getBookmarkMode() {
		return BookmarkMode.NONE;
	}

	/** {@inheritDoc} */
	public void paintBackground(BoxView boxView, Graphics2D graphics) {
		// Direct children of the view root only update state; every other box except page margin
		// boxes is checked.
		if (boxView.getParent() == boxView.getViewRoot()) {
			if (!relativeToParent) {
				if (!contentBased) {
					clipBounds = boxView.getMarginRectangle();
				} else {
					clipBounds = boxView.getContentRectangle();
				}
				
				/*
				 * Use the viewport width instead, if it is smaller than the width of the clip bounds.
				 */
				if (!boxView.isPageBox() &&
					boxView.getViewRoot().getViewport() != null &&
					boxView.getViewRoot().getViewport().getWidth() > 0 &&
					boxView.getViewRoot().getViewport().getWidth() < clipBounds.getWidth()) {
					
					// The replacement keeps the height but sits at 0,0: a viewport 800 wide
					// against clip bounds 1000 by 1200 gives Rectangle(0, 0, 800, 1200).
					clipBounds = new java.awt.Rectangle((int) java.lang.Math.round(boxView.getViewRoot().getViewport().getWidth()), (int) java.lang.Math.round(clipBounds.getHeight()));
				} 

			}
			if (boxView.isPageBox()) {
				// Adds 1 to the index, so index 0 is reported as page 1.
				pageNumber = boxView.getIndex() + 1;
			}
		} else if (!boxView.isPageMarginBox()) {
			java.awt.Rectangle checkRect = null;
			java.awt.Rectangle contentRect = null;
			// A block box is checked only with isBox set, and only if relativeToParent is set or
			// it has a background image, a non-transparent background colour or a visible border,
			// and also only if forceCheck is set or its position value equals 308.
			if (isBox && !boxView.isInlineBoxView() && (relativeToParent || boxView.hasBackgroundImage() || ((boxView.getBackgroundColor() != null && boxView.getBackgroundColor().getAlpha() > 0) || (boxView.getBorderStyles() != null && boxView.getBorderStyles().hasVisibleBorder()))) && (forceCheck || boxView.getPositionValue() == 308)) {
				if (!relativeToParent) {
					checkRect = clipBounds;
					contentRect = boxView.getBorderRectangle(); 
				} else {
					checkRect = ((BoxView) boxView.getParent()).getContentBounds();
					// In relative mode the horizontal extent comes from the margin rectangle and
					// the vertical extent from the border rectangle.
					contentRect = new java.awt.Rectangle(boxView.getMarginRectangle().x, boxView.getBorderRectangle().y, boxView.getMarginRectangle().width, boxView.getBorderRectangle().height);
				}
				reportExceeding(contentRect, checkRect, null, boxView);
			}
			if (boxView.isContentInline()) {
				// Every box on every line of inline content is checked; in relative mode a box
				// spans its margin width and its line metrics' top and height, against this box's
				// content bounds.
				LineBox lineBox = boxView.getInlineData().getFirstLine();
				while (lineBox != null) {
					BoxModel boxModel = lineBox.getFirstBox();
					while (boxModel != null) {
						if (!relativeToParent) {
							checkRect = this.clipBounds;
							contentRect = boxModel.getContentRectangle();
						} else {
							checkRect = boxView.getContentBounds();
							contentRect = new java.awt.Rectangle(boxModel.getMarginRectangle().x, boxModel.getLineMetrics().getTop(), boxModel.getMarginRectangle().width, boxModel.getLineMetrics().getHeight());
						}
						reportExceeding(contentRect, checkRect, boxModel, boxView);
						boxModel = boxModel.getNextBox();
					}
					lineBox = lineBox.getNextLine();
				}
			}			
		}
	}

	/**
	 * Edges are compared strictly, so touching edges are not reported; inner maxX 110 against
	 * outer maxX 100 sets only exceedingRight.
	 */
	private void reportExceeding(java.awt.Rectangle inner, java.awt.Rectangle outter, BoxModel model, BoxView box) {
		boolean exceedingLeft = inner.getMinX() < outter.getMinX();
		boolean exceedingTop = inner.getMinY() < outter.getMinY();
		boolean exceedingRight = inner.getMaxX() > outter.getMaxX();
		boolean exceedingBottom = inner.getMaxY() > outter.getMaxY();
		
		if (exceedingLeft || exceedingTop || exceedingRight || exceedingBottom) {
			String description = null;
			if (model != null) {
				/*
				 * Special handling for InlineDelegateFragment
				 */
				while (model instanceof InlineDelegateFragment) {
					model = ((InlineDelegateFragment) model).getDelegate();
				}
				
				description = model.getText();
				if (description == null && model.getOwnerView().isContentReplacedElementContent()) {
					// For replaced content without text, the formatter's class name loses its
					// package and the length of "Formatter": "class a.b.ImageFormatter" gives
					// "Image".
					description = model.getOwnerView().getFormatter().getClass().toString();
					description = description.substring(description.lastIndexOf(".") + 1, description.length() - "Formatter".length());
					
					CSSValue source = model.getOwnerView().getComputedStyle().getPropertyCSSValueSimple("-ro-source");
					// -ro-source is preferred over the CSS content value; a non-empty css text is
					// appended in brackets.
					if (source == null) source = model.getOwnerView().getCSSContent(); 
					if (source != null && !Strings.isEmpty((CharSequence) source.getCssText())) {
						description += "[" + source.getCssText() + "]";
					}
				}
				if (model.getOwnerView().isGeneratedContent()) {
					description = "GenerateContent[" + description + "]";
				}
			} else {
				// With no inline model the whole box exceeds, so its own trimmed text, or "[no
				// text]", describes it.
				ViewCharSequence viewCharSequence = box.getViewCharSequence();
				if (viewCharSequence != null) {
					description = "Text content: \"" + viewCharSequence.toString().trim() + "\"";
				} else {
					description = "[no text]";
				}
			}
			
			String html = null;
			int[] path = null;
			Node element = box.getElementNode();
			if (element != null) {
				html = new XhtmlSerializer().serializeToString(element);
				
				LinkedList<Integer> list = new LinkedList<Integer>(); 
				Element rootElement = element.getOwnerDocument().getDocumentElement();
				// Walks up to, but not including, the document element; index counts element
				// siblings before the node, so the first element child gets 0 and other node types
				// are ignored.
				while (element != null && element != rootElement) {
					// search position in parents
					int index = -1;
					Node previous = element;
					while (previous != null) {
						if (previous.getNodeType() == Node.ELEMENT_NODE) {
							index++;
						}
						previous = previous.getPreviousSibling();
					}
					list.add(index);
					element = element.getParentNode();
				}

				// Convert to array
				path = new int[list.size()];
				// The list is leaf-first and is reversed here: a div that is the first element
				// child of body, body being the root's second element child, gives list [0, 1] and
				// path [1, 0].
				int i = list.size();
				for (int current : list) {
					path[--i] = current;
				}
			}
			
			StringBuffer buffer = new StringBuffer();
			if (isBox) {
				buffer.append("Box ");
			} else {
				buffer.append("Content ");
			}
			buffer.append("exceeding page ");
			buffer.append(pageNumber);
			// Directions follow the order right, bottom, left, top, as in "Box exceeding page 2
			// right bottom".
			if (exceedingRight) {
				buffer.append(" right");
			}
			if (exceedingBottom) {
				buffer.append(" bottom");
			}
			if (exceedingLeft) {
				buffer.append(" left");
			}
			if (exceedingTop) {
				buffer.append(" top");
			}

			buffer.append(formatSnippet(description, " : \"", "\""));
			BoxView pageBox = box.getPageBox();
			if (pageBox == null) {
				// No page box, so use the first page
				pageBox = (BoxView) box.getViewRoot().getFirstChild();
			}
			Rectangle pageBounds = pageBox.getMarginRectangle(); 
			// Each rectangle is written as left, top, right, bottom after conversion by
			// roundCoordinate.
			buffer.append(" - page[" + roundCoordinate(pageBounds.getX(), box.getViewRoot()) + ", " + roundCoordinate(pageBounds.getY(), box.getViewRoot()) + ", " + roundCoordinate(pageBounds.getX() + pageBounds.getWidth(), box.getViewRoot()) + ", " + roundCoordinate(pageBounds.getY() + pageBounds.getHeight(), box.getViewRoot()) + "]");
			buffer.append(" - outter[" + roundCoordinate(outter.getX(), box.getViewRoot()) + ", " + roundCoordinate(outter.getY(), box.getViewRoot()) + ", " + roundCoordinate(outter.getX() + outter.getWidth(), box.getViewRoot()) + ", " + roundCoordinate(outter.getY() + outter.getHeight(), box.getViewRoot()) + "]");
			buffer.append(" - inner[" + roundCoordinate(inner.getX(), box.getViewRoot()) + ", " + roundCoordinate(inner.getY(), box.getViewRoot()) + ", " + roundCoordinate(inner.getX() + inner.getWidth(), box.getViewRoot()) + ", " + roundCoordinate(inner.getY() + inner.getHeight(), box.getViewRoot()) + "]");
			buffer.append(formatSnippet(html, " - ", ""));

			buffer.append(formatSnippet(formatPath(path), " - path: ", ""));

			// The box flag is true exactly when no inline model was passed, that is for the block
			// box check.
			ExceedingContent exceedingContent = new ExceedingContent(
					pageNumber,
					exceedingRight,
					exceedingBottom,
					exceedingLeft,
					exceedingTop,
					description,
					model == null,
					html,
					path,
					roundCoordinate(pageBounds.getX(), box.getViewRoot()), 
					roundCoordinate(pageBounds.getY(), box.getViewRoot()), 
					roundCoordinate(pageBounds.getX() + pageBounds.getWidth(), box.getViewRoot()), 
					roundCoordinate(pageBounds.getY() + pageBounds.getHeight(), box.getViewRoot()),
					roundCoordinate(outter.getX(), box.getViewRoot()), 
					roundCoordinate(outter.getY(), box.getViewRoot()), 
					roundCoordinate(outter.getX() + outter.getWidth(), box.getViewRoot()), 
					roundCoordinate(outter.getY() + outter.getHeight(), box.getViewRoot()),
					roundCoordinate(inner.getX(), box.getViewRoot()), 
					roundCoordinate(inner.getY(), box.getViewRoot()), 
					roundCoordinate(inner.getX() + inner.getWidth(), box.getViewRoot()), 
					roundCoordinate(inner.getY() + inner.getHeight(), box.getViewRoot()),
					buffer.toString()
			);
			// Each finding is both logged with its summary and kept for getExceedingContents.
			box.getViewRoot().getLog().warning(exceedingContent.toString());
			exceedings.add(exceedingContent);
			
		}
	}
	
	/**
	 * Converts a coordinate from CSS pixels to another unit and rounds it.
	 *
	 * @param a double.
	 * @param viewRoot a {@link com.dallator.xml.core.view.css.ViewRoot} object.
	 * @return a int.
	 */
	private final static int roundCoordinate(final double a, ViewRoot viewRoot) {
		// Units are passed as codes 5 and 7; Math.round on the float result gives the nearest int.
		return Math.round(CSSUnitConversion.convertUnit(viewRoot.getCssPixel((float) a), (short) 5, (short) 7));
	}
	
	/**
	 * <p>formatSnippet.</p>
	 *
	 * @param content a {@link java.lang.String} object.
	 * @param prefix a {@link java.lang.String} object.
	 * @param suffix a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	private final static String formatSnippet(String content, String prefix, String suffix) {
		if (!Strings.isEmpty((CharSequence) content)) {
			// Runs of line breaks become one space; text over 95 characters keeps its first 60 and
			// last 30 around " ... ", so a 200-character snippet becomes exactly 95.
			content = content.replaceAll("[\r\n]+", " ").trim();
			int length = 95;
			if (content.length() > length) {
				int start = 60;
				int end = 30;
				content = content.substring(0, start) + " ... " + content.substring(content.length() - end);
			}
			if (!Strings.isEmpty((CharSequence) content)) {
				return prefix + content + suffix;
			}
		}
		// Empty content drops the prefix and suffix too, so the summary gets no empty label.
		return "";
	}

	/**
	 * <p>formatPath.</p>
	 *
	 * @param path an array of int.
	 * @return a {@link java.lang.String} object.
	 */
	private final static String formatPath(final int[] path) {
		StringBuffer buffer = new StringBuffer();
		if (path != null && path.length > 0) {
			// Entries are joined with ", ": path [1, 0] gives "1, 0", and a null or empty path
			// gives an empty string.
			buffer.append(path[0]);
			for (int i = 1; i < path.length; i++) {
				buffer.append(", " + path[i]);
			}
		}
		return buffer.toString();
	}

	/** {@inheritDoc} */
	public void paintForeground(BoxView boxView, Graphics2D graphics) {
		// nothing to do
	}
	
	/**
	 * <p>Getter for the field exceedingContents.</p>
	 *
	 * @return an array of {@link com.dallator.pdfreactor.exceedingcontent.ExceedingContent} objects.
	 */
	public ExceedingContent[] getExceedingContents() {
		// Returns a new array of findings in the order reported; later findings do not appear in
		// an array already returned.
		ExceedingContent[] result = new ExceedingContent[exceedings.size()];
		return exceedings.toArray(result);
	}

}
