/*
 * Turns the boxes of a laid-out view into ElementLayoutInfo records, each holding five rectangles
 * and a page number. The five rectangles are padding (index 0), content (1), margin (2), border
 * (3) and line bounds (4). Lookups by node, DOM range or text-sequence offsets all end in
 * collectBoxes or boxesInRange. For inline boxes split over lines, these walk the fragments line
 * by line. For range lookups they trim each fragment's rectangles by measuring the text outside
 * the range. Boxes inside an inner XHTML element are shifted by the padding-box origin of that
 * element's context box, resolved through the owner page's own BoxLocator. pageAt builds the same
 * rectangle array for a page and collects its margin boxes.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.DomTextUtil;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.dom.RangeWalker;
import com.dallator.xml.core.view.layout.BoxPosition;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.inline.InlineDelegateFormatter;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.layout.text.TextSequence;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Computes {@link ElementLayoutInfo}s (box rectangles and page numbers) for
 * layout boxes, DOM nodes, DOM ranges and pages of a layout.
 */
public class BoxLocator {

	/**
	 * The view whose boxes and pages every lookup reads; it is read afresh on each call, so
	 * replacing it redirects later lookups.
	 */
	public ViewRoot layout;

	public BoxLocator(ViewRoot layout) {
		this.layout = layout;
	}

	/**
	 * pseudo is true, so a block box also yields one info; a null box yields null.
	 */
	public List<ElementLayoutInfo> boxesFor(LayoutBox box) {
		return collectBoxes(box, true);
	}

	/**
	 * An inline box first tries a per-fragment walk and falls back to one info for the whole box.
	 * With pseudo false, a non-inline box yields null, which boxesBetween uses to contribute only
	 * inline boxes.
	 */
	private List<ElementLayoutInfo> collectBoxes(LayoutBox box, boolean pseudo) {
		if (box != null) {
			if (box.isInline()) {
				// The cast relies on every inline box being an InlineTextBox.
				List<ElementLayoutInfo> fragments = inlineBoxes((InlineTextBox) box);
				if (fragments != null) {
					return fragments;
				}
			}

			if (pseudo || box.isInline()) {
				Rectangle[] rectangles = rectanglesOf(box);

				int pageNumber = pageIndex(box);

				return singletonList((new ElementLayoutInfo(box.getNode(), pseudoClassNames(box), rectangles, pageNumber)));

			}
		}
		return null;
	}

	private List<ElementLayoutInfo> inlineBoxes(InlineTextBox box) {
		ElementLayoutInfo tempResult;

		// Fragments are walked only for an inline delegate or a box split over lines; otherwise
		// null makes the caller report the box as a whole.
		if ((box != null) && (box.isInlineDelegate()) || (box.isLineSplitted())) {

			tempResult = null;

			com.dallator.xml.core.view.inline.LayoutBox startFragment;

			if (box.isInlineDelegate()) {
				startFragment = ((InlineDelegateFormatter) box.getLayoutNode()).getFirstFragment();
			} else {
				startFragment = box.getFirstFragment();
			}

			if (startFragment != null) {
				// The owner of the first fragment bounds the walk: it stops at the first fragment
				// that belongs to another box.
				InlineTextBox owner = startFragment.getOwner();
				List<ElementLayoutInfo> results = new ArrayList<ElementLayoutInfo>();
				for (com.dallator.xml.core.view.inline.LayoutBox current = startFragment; current != null;) {
					tempResult = boxOf(current);
					if (tempResult != null) {
						results.add(tempResult);
					}
					// Next comes the following box on the same line; at a line end, the walk
					// continues with the first box of the next line. A text split over three lines
					// thus gives three infos, one per line fragment.
					if (current.getNextLogicalBox() != null) {
						current = isChildOf(current.getNextLogicalBox(), owner) ? current.getNextLogicalBox() : null;
					} else if (current.getLineBreakState().getNextLine() != null) {
						com.dallator.xml.core.view.inline.LayoutBox next = current.getLineBreakState().getNextLine().getFirstBox();
						current = isChildOf(next, owner) ? next : null;
					} else {
						current = null;
					}
				}
				// An empty walk returns null so collectBoxes falls back to the single whole-box
				// info.
				return results.isEmpty() ? null : results;
			}
		}
		return null;
	}

	/**
	 * Identity comparison; a null box or owner counts as not owned.
	 */
	private boolean isChildOf(com.dallator.xml.core.view.inline.LayoutBox box, LayoutBox owner) {
		return (box != null && owner != null && box.getOwner() == owner);
	}

	/**
	 * The page comes from the owner rather than the fragment, so all fragments of one box report
	 * the owner's page.
	 */
	private ElementLayoutInfo boxOf(com.dallator.xml.core.view.inline.LayoutBox fragment) {
		InlineTextBox owner = fragment.getOwner();
		int pageNumber = pageIndex(owner);
		Rectangle[] rectangles = rectanglesForBox(fragment);

		return new ElementLayoutInfo(owner.getNode(), pseudoClassNames(owner), rectangles, pageNumber);
	}

	/**
	 * Returns null when clippedRectangles finds that the fragment lies wholly outside the start to
	 * end offsets.
	 */
	private ElementLayoutInfo boxOfRange(com.dallator.xml.core.view.inline.LayoutBox fragment, int start, int end) {
		Rectangle[] rectangles = clippedRectangles(fragment, start, end);
		if (rectangles != null) {
			InlineTextBox owner = fragment.getOwner();
			int pageNumber = pageIndex(owner);
			return new ElementLayoutInfo(owner.getNode(), pseudoClassNames(owner), rectangles, pageNumber);
		}
		return null;
	}

	/**
	 * Returns the ElementLayoutInfo's of all LayoutBoxes associated with the
	 * given {@link Node}. If a {@link Node} splits into several boxes, for
	 * example a paragraph which is broken by a page break, the result contains
	 * the infos of all of them.
	 * 
	 * @param node
	 *            some {@link Node}
	 * @return list of {@link ElementLayoutInfo}'s of the LayoutBoxes connected
	 *         to the given {@link Node}, or null if there are none
	 */
	public List<ElementLayoutInfo> boxesForNode(Node node) {
		return boxesForNodeWithPseudo(node, (String[]) null);
	}

	/**
	 * Returns the ElementLayoutInfo's of all LayoutBoxes associated with the
	 * given {@link Node}. If a {@link Node} splits into several boxes, for
	 * example a paragraph which is broken by a page break, the result contains
	 * the infos of all of them.
	 * 
	 * This variant of {@link #boxesForNode(Node)} should be used when a
	 * matching pseudo-box is required instead of the real box.
	 * 
	 * @param node
	 *            some {@link Node}
	 * @param pseudoNames
	 *            the pseudo class names a matching pseudo-box must have
	 * @return list of {@link ElementLayoutInfo}'s of the LayoutBoxes connected
	 *         to the given {@link Node}, or null if there are none
	 */
	public List<ElementLayoutInfo> boxesForNodeWithPseudo(Node node, String... pseudoNames) {
		// Null means the layout knows no boxes for the node. Each box found may be swapped for a
		// matching pseudo box before it is converted.
		List<LayoutBox> boxes = layout.getBoxesForNode(node);
		if (boxes != null) {
			ArrayList<ElementLayoutInfo> rects = new ArrayList<>();
			for (LayoutBox lb : boxes) {
				rects.addAll(boxesFor(matchPseudoChild(lb, pseudoNames)));
			}

			return rects;
		}
		return null;
	}

	/**
	 * Siblings are searched first, then the box's owned pseudo boxes when its parent has a wrapper
	 * pseudo; the first match wins. Without names or without a match, the box itself is returned.
	 */
	private LayoutBox matchPseudoChild(LayoutBox box, String... pseudoNames) {
		if (pseudoNames != null && pseudoNames.length > 0) {
			List<LayoutBox> siblings = box.getSiblingBoxes();
			if (siblings != null && !siblings.isEmpty()) {
				PseudoClassCombination test = PseudoClassCombination.create(pseudoNames);
				for (LayoutBox child : siblings) {
					if (child.hasPseudo(test)) {
						return child;
					}
				}
			}
			if (box.getParent() != null && box.getParent().hasWrapperPseudo()) {
				List<LayoutBox> children = box.getOwnedPseudoBoxes();
				if (children != null && !children.isEmpty()) {
					PseudoClassCombination test = PseudoClassCombination.create(pseudoNames);
					for (LayoutBox child : children) {
						if (child.hasPseudo(test)) {
							return child;
						}
					}
				}
			}
		}
		return box;
	}

	public List<ElementLayoutInfo> boxesForRange(Range range) {

		// A collapsed range is accepted only when it starts in a text node, so a caret inside text
		// still gets boxes while a collapsed range between elements gives null.
		if ((range != null) && ((!range.getCollapsed()) || (range.getStartContainer().getNodeType() == Node.TEXT_NODE))) {
			List<ElementLayoutInfo> res;
			// The LinkedHashSet keeps the order boxes were found in and drops a box reached twice,
			// for example the start text node added below and again from the walker.
			LinkedHashSet<LayoutBox> tmp = new LinkedHashSet<LayoutBox>();

			RangeWalker scw = new RangeWalker(range);

			Node n;
			if (range.getStartContainer().getNodeType() == Node.TEXT_NODE) {
				tmp.addAll(layout.getBoxesForNode(range.getStartContainer()));
			}

			// Only non-blank text nodes and the topmost elements wholly inside the range are
			// visited.
			while ((n = nextTextOrElementNode(range, scw)) != null) {
				tmp.addAll(layout.getBoxesForNode(n));
			}

			if (tmp.size() > 0) {
				LinkedHashSet<ElementLayoutInfo> rtmp = new LinkedHashSet<ElementLayoutInfo>();

				for (LayoutBox lb : tmp) {
					if (lb.isInline()) {
						// The start container is clipped from the range start offset and the end
						// container up to the range end offset; other text is taken whole.
						// Example: a range from offset 3 in text A to offset 5 in text B measures
						// A from 3 to its length, B from 0 to 5, and any text between from 0 to
						// its length.
						int start = lb.getNode() == range.getStartContainer() ? range.getStartOffset() : 0;
						int end = lb.getNode() == range.getEndContainer() ? range.getEndOffset() : NodeUtils
								.getTextContentOrEmpty(lb.getNode()).length();

						List<ElementLayoutInfo> cb = boxesInRange((InlineTextBox) lb, start, end);
						if (cb != null) {
							rtmp.addAll(cb);
						}
					} else {
						// Non-inline boxes are reported unclipped.
						rtmp.addAll(boxesFor(lb));
					}
				}

				res = new ArrayList<ElementLayoutInfo>(rtmp);
			} else {
				return null;
			}

			return res;
		}
		return null;

	}

	/**
	 * pageNo is one-based while getPageAt is zero-based. Null is returned for an unpaged layout or
	 * a missing page. page[4] stays null because a page has no line bounds.
	 */
	public PageMargins pageAt(int pageNo) {
		Rectangle page[];
		ElementLayoutInfo layoutBox;
		Map<CSSMarginRuleImpl.PageMarginType, ElementLayoutInfo> pageMargins;
		if (layout.hasPages()) {
			PageBox pageBox = layout.getPageAt(pageNo - 1);
			if (pageBox != null) {
				page = new Rectangle[5];
				page[2] = toRectangle(pageBox.getMarginRectangle());
				page[1] = toRectangle(pageBox.getContentRectangle());
				page[0] = toRectangle(pageBox.getPaddingRectangle());
				page[3] = toRectangle(pageBox.getRectangle());

				page[4] = null;
				pageMargins = new HashMap<CSSMarginRuleImpl.PageMarginType, ElementLayoutInfo>();

				for (LayoutBox currentBox = pageBox.getFirstChild(); currentBox != null; currentBox = currentBox
						.getNextSibling()) {
					if (currentBox.isPageMargin()) {
						PageMarginBox pageMarginBox = (PageMarginBox) currentBox;
						CSSMarginRuleImpl.PageMarginType pageMarginType = pageMarginBox.getPageMarginType();
						// The bubble-area margin type is left out of the map. A later margin box
						// of the same type replaces an earlier one.
						if (pageMarginType != CSSMarginRuleImpl.PageMarginType.RO_AT_BUBBLE_AREA) {
							pageMargins.put(pageMarginType, firstBox(boxesFor(pageMarginBox)));
						}
					}
				}
				// The info of the page's first child box, which is null if that box yields none.
				layoutBox = firstBox(boxesFor(pageBox.getFirstChildBox()));
				return new PageMargins(page, layoutBox, pageMargins, pageBox.getPageNumber());
			}
		}
		return null;
	}

	/**
	 * start and end are positions in the layout's text sequence. nodeBefore maps each to a box and
	 * an offset in its twin, which positionBefore and offsetOf turn into an offset within the
	 * box's own text. One box is clipped between both offsets. Otherwise the start box runs from
	 * its offset to its end, every box in flow between is added whole, and the end box runs from 0
	 * to its offset.
	 */
	public ArrayList<ElementLayoutInfo> boxesBetween(int start, int end) {
		TextSequence rtst = layout.getStyleInfo();
		BoxPosition from = rtst.nodeBefore(start);
		BoxPosition to = rtst.nodeBefore(end);

		ArrayList<ElementLayoutInfo> paragraphBounds = new ArrayList<ElementLayoutInfo>();

		LayoutBox startBox = from.getBox();
		LayoutBox endBox = to.getBox();

		if (startBox == endBox) {
			// ok one box
			if (startBox.isInlineText()) {
				int a = startBox.getStyleInfo().offsetOf(
						startBox.getLayoutContext().getStyleInfo().positionBefore(from.getTwinOffset()));
				int b = startBox.getStyleInfo().offsetOf(
						startBox.getLayoutContext().getStyleInfo().positionBefore(to.getTwinOffset()));
				addAllBoxes(paragraphBounds, boxesInRange((InlineTextBox) startBox, a, b));
			} else {
				addAllBoxes(paragraphBounds, collectBoxes(startBox, false));
			}
			return paragraphBounds;
		} else {
			// start
			if (startBox.isInlineText()) {
				int a = startBox.getStyleInfo().offsetOf(
						startBox.getLayoutContext().getStyleInfo().positionBefore(from.getTwinOffset()));
				int b = startBox.getStyleInfo().length();
				addAllBoxes(paragraphBounds, boxesInRange((InlineTextBox) startBox, a, b));
			} else {
				addAllBoxes(paragraphBounds, collectBoxes(startBox, false));
			}
			// middle
			if (startBox != endBox) {
				// If endBox is never reached, the walk goes on until findNextInFlow returns null.
				LayoutBox run = startBox.findNextInFlow();
				while (run != null && run != endBox) {
					addAllBoxes(paragraphBounds, collectBoxes(run, false));
					run = run.findNextInFlow();
				}
			}
			// end
			if (endBox.isInlineText()) {
				int a = 0;
				int b = endBox.getStyleInfo().offsetOf(
						endBox.getLayoutContext().getStyleInfo().positionBefore(to.getTwinOffset()));
				addAllBoxes(paragraphBounds, boxesInRange((InlineTextBox) endBox, a, b));
			} else {
				addAllBoxes(paragraphBounds, collectBoxes(endBox, false));
			}
		}
		return paragraphBounds;
	}

	private void addAllBoxes(List<ElementLayoutInfo> base, List<ElementLayoutInfo> cb) {
		if (cb != null) {
			base.addAll(cb);
		}
	}

	private void addBox(List<ElementLayoutInfo> base, ElementLayoutInfo box) {
		if (box != null) {
			base.add(box);
		}
	}

	/**
	 * A line-split box walks its fragments while they still belong to it and clips each one; the
	 * result stays null when no fragment overlaps. An unsplit box always gives a list, which may
	 * be empty.
	 */
	public ArrayList<ElementLayoutInfo> boxesInRange(InlineTextBox sourceBox, int start, int end) {

		com.dallator.xml.core.view.inline.LayoutBox box;
		ArrayList<ElementLayoutInfo> paragraphBounds = null;
		ElementLayoutInfo tempResult;

		if (sourceBox.isLineSplitted()) {
			box = sourceBox.getFirstFragment();
			while (box != null && box.getOwner() == sourceBox) {
				tempResult = boxOfRange(box, start, end);
				if (paragraphBounds == null && tempResult != null) {
					paragraphBounds = new ArrayList<ElementLayoutInfo>();
				}
				addBox(paragraphBounds, tempResult);

				// At a line end the walk moves to the first box of the next line; the owner check
				// in the loop ends it once that box belongs to another box.
				if (box.getNextLogicalBox() == null && box.getLineBreakState().getNextLine() != null) {
					box = box.getLineBreakState().getNextLine().getFirstBox();

				} else {
					box = box.getNextLogicalBox();
				}
			}
		} else {
			paragraphBounds = new ArrayList<ElementLayoutInfo>();
			addBox(paragraphBounds, boxOfRange(sourceBox, start, end));
		}
		return paragraphBounds;
	}

	// #########################################
	// private methods
	// #########################################

	private String[] pseudoClassNames(LayoutBox box) {
		return (box.getPseudoCombination() != null) ? box.getPseudoCombination().getPseudoClassNames() : null;
	}

	/**
	 * A box inside an inner XHTML element reports the page of the first box of its context on the
	 * owner page. Otherwise it reports its own page area's number, or 1 when it has none, as in an
	 * unpaged layout.
	 */
	private int pageIndex(LayoutBox box) {
		InnerXhtmlElement xml = box.getLayoutContext().getInnerElement();
		if (xml != null) {
			List<ElementLayoutInfo> resolvedRegions = xml.getOwnerPage().getContextBoxLocator()
					.boxesFor(xml.getPageContext());
			if (resolvedRegions != null) {
				return resolvedRegions.get(0).getPageIndex();
			}
		}
		PageBox pageArea = box.getPageArea();
		return (pageArea != null) ? pageArea.getPageNumber() : 1;
	}

	private Rectangle[] rectanglesOf(LayoutBox box) {
		Rectangle[] res = new Rectangle[5];
		res[3] = toRectangle(box.getRectangle());
		res[2] = toRectangle(box.getMarginRectangle());
		res[0] = toRectangle(box.getPaddingRectangle());
		res[1] = toRectangle(box.getContentRectangle());
		// Only inline boxes with a line break state get line bounds; otherwise res[4] stays null.
		if (box.isInline() && ((InlineTextBox) box).getLineBreakState() != null) {
			res[4] = toRectangle(((InlineTextBox) box).getLineBreakState().getBounds());
		}
		return applyReplacedOffset(res, box);
	}

	private Rectangle[] rectanglesForBox(com.dallator.xml.core.view.inline.LayoutBox box) {
		Rectangle[] res = new Rectangle[5];
		res[3] = toRectangle(box.getBorderRectCopy());
		res[2] = toRectangle(box.getMarginRect());
		res[0] = toRectangle(box.getPaddedRect());
		res[1] = toRectangle(box.getContentRectCopy());
		// A fragment always has a line break state here, so its line bounds are always filled.
		res[4] = toRectangle(box.getLineBreakState().getBounds());
		return applyReplacedOffset(res, box.getOwner());
	}

	/**
	 * Offsets are turned into fragment-relative ones by subtracting its start offset. Example:
	 * start offset 10, text of 11 chars, range 12 to 16 gives cStart 2 and cEnd 6. The left edges
	 * move right by the width of the first 2 chars, and the right edges move left by the width of
	 * chars 6 onward. No overlap gives null, and empty text leaves the rectangles unclipped.
	 */
	private Rectangle[] clippedRectangles(com.dallator.xml.core.view.inline.LayoutBox box, int start, int end) {
		Rectangle[] res = rectanglesForBox(box);
		String text;
		if (box.isFragmentedStart()) {
			// A fragment that starts a split takes its text from the pseudo content filled by
			// consumeText.
			TextHelper.consumeText((InlineTextBox) box, false);
			text = ((InlineTextBox) box).getPseudoContent().getText();
		} else {
			text = box.getText();
		}
		if (text.length() > 0) {

			int cStart = start - box.getStartOffset();
			int cEnd = end - box.getStartOffset();

			if (cEnd <= 0 || cStart >= text.length()) {
				return null;
			}

			float width;
			if (cStart > 0) {
				// geometry must start behind substring "cStart";

				// non-content part in sum
				width = res[1].x - res[0].x;
				res[0].x = (int) (res[0].x + width);
				res[0].width = (int) (res[0].width - width);
				// non-content part in sum
				width = res[0].x - res[2].x;
				res[2].x = (int) (res[2].x + width);
				res[2].width = (int) (res[2].width - width);
				// non-content part in sum
				width = res[2].x - res[3].x;
				res[3].x = (int) (res[3].x + width);
				res[3].width = (int) (res[3].width - width);

				// content-part
				width = box.getOwner().getTextMetricsOrCreate().getTextWidthWith(text.substring(0, cStart), box.getLocale(),
						false);
				res[1].x = (int) (res[1].x + width);
				res[1].width = (int) (res[1].width - width);
				// content-part-sum part
				res[0].x = (int) (res[0].x + width);
				res[0].width = (int) (res[0].width - width);
				// margin
				res[2].x = (int) (res[2].x + width);
				res[2].width = (int) (res[2].width - width);
				// border
				res[3].x = (int) (res[3].x + width);
				res[3].width = (int) (res[3].width - width);
			}
			// if cEnd < text.length ? reduce text else pass borderbox direct
			if (cEnd < text.length()) {
				int debugWsPenalty = 0;

				// non-content part in sum
				width = res[0].width - res[1].width - (res[1].x - res[0].x);
				res[0].width = (int) (res[0].width - width);
				// margin part (top rect)
				width = res[2].width - res[0].width - (res[0].x - res[2].x);
				res[2].width = (int) (res[2].width - width);
				// border part (top rect)
				width = res[3].width - res[2].width - (res[2].x - res[3].x);
				res[3].width = (int) (res[3].width - width);

				// Because of operator precedence, a trailing space that will be removed, or any
				// added hyphen, drops the last character from the measured suffix.
				if (box.isRemoveLastWs() && text.endsWith(TextUtils.SPACE_STRING) || box.isAddHyphen()) {
					debugWsPenalty++;
				}
				// content-part
				String l = text.substring(cEnd, text.length() - debugWsPenalty);
				width = box.getOwner().getTextMetricsOrCreate().getTextWidthWith(l, box.getLocale(), false);
				res[1].width = (int) (res[1].width - width);
				// content part sum part
				res[0].width = (int) (res[0].width - width);
				// margin
				res[2].width = (int) (res[2].width - width);
				// border
				res[3].width = (int) (res[3].width - width);
			}

			res[4] = toRectangle(box.getLineBreakState().getBounds());

		}
		return res;
	}

	/**
	 * Boxes inside an inner XHTML element are moved by the padding-box origin of the element's
	 * context box; null entries such as a missing line bound are skipped.
	 */
	private Rectangle[] applyReplacedOffset(Rectangle[] res, LayoutBox box) {
		// compute on real geometry offset (failsafe)

		InnerXhtmlElement xml = box.getLayoutContext().getInnerElement();
		if (xml != null) {
			List<ElementLayoutInfo> resolvedRegions = xml.getOwnerPage().getContextBoxLocator()
					.boxesFor(xml.getPageContext());
			if (resolvedRegions != null) {
				ElementLayoutInfo rr = resolvedRegions.get(0);
				float eX = rr.getPaddingBox().x;
				float eY = rr.getPaddingBox().y;

				for (int i : new int[] { 3, 2, 0, 1, 4 }) {
					if (res[i] != null) {
						// The float sum is rounded back to whole pixels; size is kept.
						res[i].setLocation(Math.round(res[i].x + eX), Math.round(res[i].y + eY));
					}
				}
			}
		}
		return res;
	}

	/**
	 * A null info gives null rather than an empty list, which callers treat as nothing found.
	 */
	private List<ElementLayoutInfo> singletonList(ElementLayoutInfo box) {
		if (box != null) {
			List<ElementLayoutInfo> res = new ArrayList<ElementLayoutInfo>();
			res.add(box);
			return res;
		}
		return null;
	}

	/**
	 * Assumes a non-null list has at least one entry.
	 */
	private ElementLayoutInfo firstBox(List<ElementLayoutInfo> list) {
		return (list != null) ? list.get(0) : null;
	}

	/**
	 * Skips nodes until a text node with non-whitespace content, or an element inside the range
	 * whose parent is not inside it, so only the topmost covered elements are returned.
	 */
	private Node nextTextOrElementNode(Range range, RangeWalker walker) {
		boolean extend = false;
		Node n;
		do {
			n = walker.nextNode();
		} while (n != null
				&& (!((n.getNodeType() == Node.TEXT_NODE && !n.getTextContent().trim().isEmpty()) || (extend = n
						.getNodeType() == Node.ELEMENT_NODE && DomTextUtil.isNodeWithinRange(range, n) && !DomTextUtil
						.isNodeWithinRange(range, n.getParentNode())))));
		return n;
	}

	/**
	 * Rounds the given float rectangle to an integer {@link Rectangle}.
	 */
	public static Rectangle toRectangle(FloatRect f) {
		// Each field is rounded on its own, so x 0.6 and width 10.4 become x 1 and width 10, and
		// the right edge can move by one pixel.
		int x = Math.round(f.x);
		int y = Math.round(f.y);
		int w = Math.round(f.width);
		int h = Math.round(f.height);
		return new Rectangle(x, y, w, h);
	}

}
