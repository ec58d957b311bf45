/*
 * Checks, during a paint pass that draws nothing, whether boxes or their inline fragments lie
 * outside a confining rectangle, and records each case. Calls for top-level boxes, whose parent is
 * the layout context, update the shared containerBounds and pageNumber. Later calls for
 * descendants are measured against the values set by the most recent such call. The constructor
 * flags choose which rectangles are compared: block margin boxes, line fragments, or, in replaced
 * mode, parent content areas. Each hit is logged as a warning and kept for getExceedingContents.
 */
package com.dallator.pdfreactor.contentobserver;

import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.util.FloatTolerance;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.inline.LayoutBox;
import com.dallator.xml.core.view.inline.LineBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.text.TextSequence;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.core.view.effect.Painter;
import com.dallator.xml.htmlmodel.XhtmlSerializer;

import java.awt.Graphics2D;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Paint pass that checks whether the paintContent-method is called for boxes exceeding their parent container.
 */
public class ExceedingContentObserver implements Painter {
	/**
	 * Used only to turn the nearest element ancestor of an exceeding box into the XHTML context of
	 * its report.
	 */
	private static final XhtmlSerializer nodePathResolver = new XhtmlSerializer();
	/*
	 * Suffix removed from class name to display the name of an replaced element.
	 */
	private static final String replacedElementSuffix = "ReplacedElement";
	/**
	 * The outer content area that confines the inner content.
	 */
	private FloatRect containerBounds = null;
	/**
	 * Number of the processed page PageBox.
	 */
	private int pageNumber = 0;
	/**
	 * List of detected exceeding content.
	 */
	private LinkedList<ExceedingContent> exceedingContents = new LinkedList<ExceedingContent>();
	/**
	 * When true, top-level bounds use the content rectangle rather than the full rectangle, and
	 * page-margin and sidenote boxes are limited by their padding areas.
	 */
	private boolean inlineContent;
	/**
	 * When true, block boxes are measured against their parent's content area and inline fragments
	 * against their own box's content rectangle; containerBounds is then not updated.
	 */
	private boolean replacedMode;
	/**
	 * true, if boxes of block elements should be detected.
	 */
	private boolean boxMode;
	/**
	 * Without it, box-mode checks apply only to statically positioned boxes.
	 */
	private boolean checkText;

	public ExceedingContentObserver(boolean inlineContent, boolean replacedMode, boolean boxMode, boolean checkText) {
		this.inlineContent = inlineContent;
		this.replacedMode = replacedMode;
		this.boxMode = boxMode;
		this.checkText = checkText;
	}

	@Override
	public void paintContent(com.dallator.xml.core.view.layout.LayoutBox box, Graphics2D g) {
		// This call reports nothing for page float anchors, sidenote areas and, in replaced mode,
		// marker root blocks.
		if (box.isPageFloatAnchor() ||
				box.isSidenoteArea() ||
				(replacedMode && box.isMarkerRootBlock())) {
			return;
		}

		// A top-level box is not itself tested; it only sets the limit and page number used for
		// the descendants painted after it.
		if (box.getParent() == box.getLayoutContext()) {
			if (!replacedMode) {
				this.containerBounds = getContentBounds(box, inlineContent);
			}

			if (box.isPage2()) {
				pageNumber = ((PageBox) box).getPageNumber();
			}
		} else {
			FloatRect svgContent = null;
			// The condition is false only for margin-area boxes when replacedMode or inlineContent
			// is set; those take the top-level ancestor's full rectangle. Otherwise svgContent
			// stays null unless a special case below matches, keeping the default limit.
			if ((!replacedMode && !inlineContent) || !box.isMarginArea()) {
				if (!replacedMode && inlineContent && box.isPageMarginContent()) {
					svgContent = box.getPageMarginContent(false).getPaddingRectangle();
				}
				else if (replacedMode && box.isPageFloat()) {
					svgContent = getContentBounds(box, true);
				}
				else if (replacedMode && box.isFootnoteBody()) {
					svgContent = box.getSidenoteBox().getContentRectangle();
				}
				else if ((replacedMode || inlineContent) && box.isSidenoteOwner()) {
					com.dallator.xml.core.view.layout.LayoutBox parent = box.findSidenoteArea(false);
					svgContent = replacedMode ? parent.getContentRectangle() : parent.getPaddingRectangle();
				}
			} else {
				// bounds of the top-level ancestor
				svgContent = getContentBounds(box, false);
			}

			FloatRect content = null;
			FloatRect outerLine = null;

			// A box test needs box mode and a non-inline box; outside replaced mode it also needs
			// a background or a border style; and it needs checkText or a static position.
			if (boxMode && !box.isInline() && (replacedMode || box.hasBackground() || (box.getBorderStyles() != null && box.getBorderStyles().hasStyle())) && (checkText || box.isStaticPosition())) {
				if (!replacedMode) {
					content = containerBounds;
					outerLine = box.getMarginRectangle();
				}
				else {
					content = getFragmentBounds(box);
					// x and width come from getRectangle but y and height from the margin
					// rectangle, so horizontal margins are not counted in replaced mode.
					outerLine = new FloatRect(box.getRectangle().x, box.getMarginRectangle().y, box.getRectangle().width, box.getMarginRectangle().height);
				}
				if (svgContent != null) {
					content = svgContent;
				}
				reportExceedingContent(outerLine, content, null, box);
			}

			// Each fragment of each line is tested with its own border x and width but the whole
			// line's top and height, so it is checked as a band of that line.
			if (box.isInline2()) {
				if (!replacedMode) {
					content = containerBounds;
					if (svgContent != null) {
						content = svgContent;
					}
				} else {
					content = box.getContentRectangle();
				}

				LineContext inlineContext = box.getInlineFormattingData();
				for (LineBox line = inlineContext.getFirstBox(); line != null; line = line.getNextLine()) {

					float lineY = line.getTopEdge();
					float lineHeight = line.getHeight();
					for (LayoutBox fragment = line.getFirstBox(); fragment != null; fragment = fragment.getNextLogicalBox()) {

						outerLine = new FloatRect(fragment.getBorderRectCopy().x, lineY, fragment.getBorderRectCopy().width, lineHeight);
						// Only the width is scaled: a fragment 100 wide in a context with scale
						// 0.8 is tested as 80 wide.
						if (inlineContext.isScaled()) {
							outerLine.width *= inlineContext.getScale();
						}
						reportExceedingContent(outerLine, content, fragment, box);
					}
				}
			}
		}
	}

	/**
	 * Climbs to the ancestor whose parent is the view root and takes its full or content
	 * rectangle. For non-page boxes whose layout context has a positive default width narrower
	 * than that rectangle, a new rectangle is built from the default width and the existing
	 * height, e.g. 800 wide with default 600 gives 600.
	 */
	private static FloatRect getContentBounds(com.dallator.xml.core.view.layout.LayoutBox box, boolean inner) {
		FloatRect rectangle;
		if (!box.getParent().isViewRoot()) {
			box = box.findAncestor(box1 -> box1.getParent().isViewRoot());
		}

		if (!inner) {
			rectangle = box.getRectangle();
		} else {
			rectangle = box.getContentRectangle();
		}

		if (!box.isPage2() && box.getLayoutContext().getDefaultBounds() != null && box.getLayoutContext().getDefaultBounds().getWidth() > 0 && box.getLayoutContext().getDefaultBounds().getWidth() < rectangle.getWidth()) {
			rectangle = new FloatRect((float) box.getLayoutContext().getDefaultBounds().getWidth(), (float) rectangle.getHeight());
		}
		return rectangle;
	}

	/**
	 * Starts from the parent's content rectangle; for a table cell the height becomes the span of
	 * its rows, e.g. rowspan 2 with rows at content y 10 and 40, the second 25 high, gives 40 - 10
	 * + 25 = 55.
	 */
	private FloatRect getFragmentBounds(com.dallator.xml.core.view.layout.LayoutBox box) {
		com.dallator.xml.core.view.layout.LayoutBox parent = box.getParent();
		FloatRect fragmentBounds = parent.getContentRectangle();

		if (box.isTableCell()) {
			TableCell2 cell = (TableCell2) box;
			TableRow row = (TableRow) parent;
			float contentHeight = row.getContentHeight();
			TableRow lastRow = row;
			int spanRows = cell.getSpannedRowCount();
			// Steps forward spanRows - 1 rows, stopping early at the last row when the span runs
			// past it.
			while (spanRows > 1 && row.getNextRow() != null) {
				row = row.getNextRow();
				spanRows--;
			}
			if (row != null && row != lastRow) {
				contentHeight = row.getContentY() - lastRow.getContentY() + row.getContentHeight();
			}
			fragmentBounds.height = contentHeight;
		}

		return fragmentBounds;
	}

	@Override
	public void paintOverlay(com.dallator.xml.core.view.layout.LayoutBox box, Graphics2D g) {
	}

	@Override
	public PaintScope getScope() {
		return Painter.PaintScope.NONE;
	}

	/**
	 * Test inner for intersection with outer and remember fragment if exceeding.
	 *
	 * @param inner    the rectangle that could exceed the outer rectangle
	 * @param outer    the outer rectangle
	 * @param fragment the LayoutBox that is tested, may be <code>null</code>
	 * @param box      com.dallator.xml.core.view.layout.LayoutBox that help to retrieve the according text context if not provided by <code>fragment</code>'s styleInfo()
	 */
	private void reportExceedingContent(FloatRect inner, FloatRect outer, LayoutBox fragment, com.dallator.xml.core.view.layout.LayoutBox box) {
		// Each edge is tested on its own with FloatTolerance, so differences within tolerance are
		// not reported; inner max x 210 against outer max x 200 sets only rightExceed.
		final boolean leftExceed = FloatTolerance.isLessThan((float) (inner.getMinX() - outer.getMinX()), 0.0F);
		final boolean topExceed = FloatTolerance.isLessThan((float) (inner.getMinY() - outer.getMinY()), 0.0F);
		final boolean rightExceed = FloatTolerance.isGreaterThan((float) (inner.getMaxX() - outer.getMaxX()), 0.0F);
		final boolean bottomExceed = FloatTolerance.isGreaterThan((float) (inner.getMaxY() - outer.getMaxY()), 0.0F);
		if (leftExceed || topExceed || rightExceed || bottomExceed) {
			String textContext = null;
			if (fragment != null) {
				textContext = describeContent(fragment).trim();
			}
			// Text falls back from the fragment's own text, to all fragments of the box's lines,
			// to the box's style info, and finally to "[no text]".
			if (TextUtils.isEmpty(textContext)) {
				if (box.isInline2()) {
					StringBuilder styleInfo = new StringBuilder();
					for (LineBox lineBox = box.getInlineFormattingData().getFirstBox(); lineBox != null; lineBox = lineBox.getNextLine()) {
						for (LayoutBox layoutBox = lineBox.getFirstBox(); layoutBox != null; layoutBox = layoutBox.getNextLogicalBox()) {
							styleInfo.append(describeContent(layoutBox));
						}
					}
					textContext = styleInfo.toString().trim();
				} else {
					TextSequence styleInfo = box.getStyleInfo();
					if (styleInfo != null) {
						textContext = "Text content: \"" + styleInfo.toString().trim() + "\"";
					}
				}
				if (TextUtils.isEmpty(textContext)) {
					textContext = "[no text]";
				}
			}
			// find first element (ancestor) of current box
			Node node = box.findElementAncestor();
			String xhtmlContext = null;
			int[] xhtmlContextPosition = null;
			if (node != null) {
				xhtmlContext = nodePathResolver.serialize(node);

				// get position of node inside the document
				LinkedList<Integer> trail = new LinkedList<>();
				Element documentElement = node.getOwnerDocument().getDocumentElement();
				while (node != null && node != documentElement) {
					int p = -1;
					Node tester = node;
					while (tester != null) {
						if (tester.getNodeType() == Node.ELEMENT_NODE) {
							p++;
						}
						tester = tester.getPreviousSibling();
					}
					trail.add(p);
					node = node.getParentNode();
				}
				xhtmlContextPosition = new int[trail.size()];
				int i = trail.size();
				for (int t : trail) {
					xhtmlContextPosition[--i] = t;
				}
			} else if (box.isPageMarginContent()) {
				// use om-text instead
				SourceInfo sourceInfo = ViewUtils.getContentSource(box.getPageMarginContent(true));
				if (sourceInfo != null) {
					xhtmlContext = sourceInfo.getOmText();
				}
			}

			// Exceeded edges are listed in the order right, bottom, left, top, followed by page,
			// outer and inner corners in millimetres.
			StringBuffer message = new StringBuffer(256);
			message.append("[Exceeding Content] ");
			if (boxMode) {
				message.append("Box ");
			} else {
				message.append("Content ");
			}
			message.append("exceeding page ");
			message.append(pageNumber);
			if (rightExceed) {
				message.append(" right");
			}
			if (bottomExceed) {
				message.append(" bottom");
			}
			if (leftExceed) {
				message.append(" left");
			}
			if (topExceed) {
				message.append(" top");
			}
			message.append(wrapText(textContext, " : \"", "\""));
			// Without a page area, the layout context's first child supplies the page rectangle.
			com.dallator.xml.core.view.layout.LayoutBox targetBox = box.getPageArea();
			if (targetBox == null) {
				targetBox = box.getLayoutContext().getFirstChild();
			}
			FloatRect page = targetBox.getRectangle();
			message.append(" - page[" + toMillimetres(page.getX(), box.getLayoutContext()) + ", " + toMillimetres(page.getY(), box.getLayoutContext()) + ", " + toMillimetres(page.getX() + page.getWidth(), box.getLayoutContext()) + ", " + toMillimetres(page.getY() + page.getHeight(), box.getLayoutContext()) + "]");
			message.append(" - outer[" + toMillimetres(outer.getX(), box.getLayoutContext()) + ", " + toMillimetres(outer.getY(), box.getLayoutContext()) + ", " + toMillimetres(outer.getX() + outer.getWidth(), box.getLayoutContext()) + ", " + toMillimetres(outer.getY() + outer.getHeight(), box.getLayoutContext()) + "]");
			message.append(" - inner[" + toMillimetres(inner.getX(), box.getLayoutContext()) + ", " + toMillimetres(inner.getY(), box.getLayoutContext()) + ", " + toMillimetres(inner.getX() + inner.getWidth(), box.getLayoutContext()) + ", " + toMillimetres(inner.getY() + inner.getHeight(), box.getLayoutContext()) + "]");
			message.append(" - location" + ViewUtils.describeView(box).trim());
			message.append(wrapText(xhtmlContext, " - ", ""));
			// The fragment == null flag marks hits found by the box test rather than by a line
			// fragment.
			ExceedingContent exceedingContent = new ExceedingContent(pageNumber, rightExceed, bottomExceed, leftExceed, topExceed, textContext, fragment == null, xhtmlContext, xhtmlContextPosition, toMillimetres(page.getX(), box.getLayoutContext()), toMillimetres(page.getY(), box.getLayoutContext()), toMillimetres(page.getX() + page.getWidth(), box.getLayoutContext()), toMillimetres(page.getY() + page.getHeight(), box.getLayoutContext()), toMillimetres(outer.getX(), box.getLayoutContext()), toMillimetres(outer.getY(), box.getLayoutContext()), toMillimetres(outer.getX() + outer.getWidth(), box.getLayoutContext()), toMillimetres(outer.getY() + outer.getHeight(), box.getLayoutContext()), toMillimetres(inner.getX(), box.getLayoutContext()), toMillimetres(inner.getY(), box.getLayoutContext()), toMillimetres(inner.getX() + inner.getWidth(), box.getLayoutContext()), toMillimetres(inner.getY() + inner.getHeight(), box.getLayoutContext()), message.toString());
			// Each hit is both logged as a warning and kept, so getExceedingContents returns every
			// reported case in order.
			box.getLayoutContext().getLog().warn(exceedingContent.toString());
			exceedingContents.add(exceedingContent);
		}
	}

	/**
	 * Returns the unwrapped fragment's text; a replaced element without text is named after its
	 * image's class name, with source text added in brackets. Generated content is wrapped as
	 * GeneratedContent[div::before 'abc'].
	 */
	private String describeContent(LayoutBox fragment) {
		LayoutBox contentHolder = TextHelper.unwrap(fragment);

		String result = contentHolder.getText();
		if (result == null && contentHolder.getOwner().isReplacedElement()) {
			result = contentHolder.getOwner().getReplacedElementImage().getClass().getSimpleName();
			// A class named FooReplacedElement is shown as Foo.
			if (result.endsWith(replacedElementSuffix)) {
				result = result.substring(0, result.length() - replacedElementSuffix.length());
			}
			ComputedValue source = contentHolder.getOwner().getCssValue(CssProperty.RO_SOURCE);
			// When the RO_SOURCE property is none, the element's content value is used as its
			// source instead.
			if (!CssValues.isNotNone(source)) {
				source = contentHolder.getOwner().getContent();
			}

			if (CssValues.isNotNone(source) && !TextUtils.isEmpty(source.getCssText())) {
				result = result + "[" + source.getCssText() + "]";
			}
		}
		if (contentHolder.getOwner().hasContent()) {
			String pseudoContent = "";
			if (contentHolder.getOwner().getPseudoCombination() != null) {
				pseudoContent = contentHolder.getOwner().getPseudoCombination().getSingleName();

				if (!TextUtils.isEmpty(pseudoContent)) {
					Element tester = contentHolder.getOwner().findElementAncestor();
					if (tester != null) {
						pseudoContent = NodeUtils.getNodeLocalNameOrName(tester) + "::" + pseudoContent;
					}
				}
			} else if (contentHolder.getOwner().isPageMarginContent()) {
				pseudoContent = contentHolder.getOwner().getPageMarginContent(true).getTypeName();
			}
			// The trailing space separates the pseudo name from the quoted text; with no name
			// nothing is added.
			pseudoContent = !TextUtils.isEmpty(pseudoContent) ? pseudoContent.trim() + " " : "";
			result = "GeneratedContent[" + pseudoContent + "'" + result + "']";
		}

		return TextUtils.toStringOrEmpty(result);
	}

	/**
	 * Converts layout units to pixels through the view root, then pixels to millimetres, rounded
	 * to the nearest whole number.
	 */
	private static final int toMillimetres(double p, ViewRoot context) {
		return Math.round(UnitConverter.convertUnits(context.toPixels((float) p), CssUnit.PX, CssUnit.MM));
	}

	/**
	 * Line breaks collapse to single spaces. Text over 95 characters becomes its first 60, " ... "
	 * and its last 30, so 120 characters shrink to 95. Null or empty text gives an empty string
	 * without prefix or suffix.
	 */
	private static final String wrapText(String text, String prefix, String suffix) {
		if (!TextUtils.isEmpty(text)) {
			text = text.replaceAll("[\r\n]+", " ").trim();
			if (text.length() > 90 + 5) {
				text = text.substring(0, 60) + " ... " + text.substring(text.length() - 30);
			}
			if (!TextUtils.isEmpty(text)) {
				return prefix + text + suffix;
			}
		}
		return "";
	}

	/**
	 * Returns an array of the cases found so far, in detection order.
	 */
	public ExceedingContent[] getExceedingContents() {
		return exceedingContents.toArray(new ExceedingContent[exceedingContents.size()]);
	}
}
