package com.dallator.xml.core.util;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floating.InlineFormatter2;
import com.dallator.xml.core.view.css.text.ViewCharSequence;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class ViewInfoRetriever {

	/** Instance owner */
	public ViewRoot viewRoot;

	/**
	 * Creates a <code>ViewInfoRetriever</code> instance for the specified <code>viewRoot</code>.
	 * 
	 * @param viewRoot the <code>ViewRoot</code> that owns the <code>BoxView</code>s about
	 *            which information will be retrieved
	 */
	public ViewInfoRetriever(ViewRoot viewRoot) {
		this.viewRoot = viewRoot;
	}

	/**
	 * Returns the <code>TextLayoutKey</code> object(s) for the <code>BoxView</code>
	 * specified. For fragmented <i>inline boxes</i>, the return value can hold a
	 * number of <code>TextLayoutKey</code>s.
	 * 
	 * @param boxView the involved <code>BoxView</code>
	 * @return the <code>List</code> of involved <code>TextLayoutKey</code> objects
	 *         (one element if the specified box is of type <code>BoxView</code>,
	 *         maybe more for <code>InlineBoxView</code>s); or <code>null</code> if
	 *         the specified <code>boxView</code> is <code>null</code>.
	 */
	public List<TextLayoutKey> getBoxInfos(BoxView boxView) {
		return collectBoxInfos(boxView, true);
	}

	/**
	 * Shared by the public lookups and the range walk. With singleFragment false, a non-inline box
	 * yields null and so adds nothing to a range result; an inline box still falls back to one key
	 * for the whole box when it has no fragments.
	 */
	private List<TextLayoutKey> collectBoxInfos(BoxView boxView, boolean singleFragment) {
		if (boxView != null) {
			if (boxView.isInlineBoxView()) {
				List<TextLayoutKey> result = collectInlineInfos((InlineBoxView) boxView);
				if (result != null) {
					return result;
				}
			}
			if (singleFragment || boxView.isInlineBoxView()) { 
				return toList(new TextLayoutKey(boxView.getNode(), getPseudoClassNames2(boxView), getBoxRectangles(boxView), getPageIndex(boxView)));
			}
		}
		return (null);
	}

	/**
	 * Collects all <code>TextLayoutKey</code>-objects for the
	 * <code>{@link InlineBoxView}</code> specified and returns them. If the
	 * <code>{@link InlineBoxView}</code> has only one fragment, the
	 * <code>List</code> will have only one element.<br>
	 * 
	 * @param inlineBoxView the {@link InlineBoxView} for which the
	 *            <code>TextLayoutKey</code>s are requested
	 * @return a <code>List</code> containing all <code>TextLayoutKey</code>s in
	 *         layout order or <code>null</code> if the
	 *         <code>{@link InlineBoxView}</code> has no fragments.
	 */
	private List<TextLayoutKey> collectInlineInfos(InlineBoxView inlineBoxView) {
		// The operator precedence groups this as (non-null and delegate) or fragmented, so a null
		// argument still reaches isFragmented() and throws.
		if ((inlineBoxView != null) && inlineBoxView.isContentInlineDelegate() || inlineBoxView.isFragmented()) {
			InlineBoxView owningViewForFragment = null;
			List<TextLayoutKey> result = null;
			BoxModel fragment;

			if (inlineBoxView.isContentInlineDelegate()) {
				fragment = ((InlineFormatter2)inlineBoxView.getFormatter()).getDelegateFragment();
				if (fragment != null) {
					owningViewForFragment = fragment.getComputedStyle3();
				}
			} else {
				fragment = inlineBoxView.getFirstFragment(); 
				if (fragment != null) {
					owningViewForFragment = fragment.getComputedStyle3();
				}
			}
			
			// Fragments are followed upward through parent boxes, and at a line root on to the
			// first box of the next line. The walk stops at the first box whose computed style is
			// not the owning view.
			if (fragment != null) {
				TextLayoutKey currentInfo;
			
				result = new ArrayList<>();
				while (fragment != null) {
					currentInfo = createFragmentInfo(fragment);
					if (currentInfo != null) {
						result.add(currentInfo);
					}
					if (fragment.getParentBox() != null) {
						if (belongsTo(fragment.getParentBox(), owningViewForFragment)) {
							fragment = fragment.getParentBox();
						} else {
							fragment = null;
						}
					} else {
						if (fragment.getMargins().getNextLine() != null) {
							BoxModel nextFragment = fragment.getMargins().getNextLine().getFirstBox();
							if (belongsTo(nextFragment, owningViewForFragment)) {
								fragment = nextFragment;
							} else {
								fragment = null;
							}
						} else {
							fragment = null;
						}
					}
				}
				// An empty list is turned into null so that the caller falls back to a single
				// whole-box key.
				if (result.isEmpty()) {
					result = null;
				}
			}
			return result;
		} else {
			return null;
		}
	}

	private boolean belongsTo(BoxModel boxModel, BoxView boxView) {
		// A fragment belongs to a view only by identity of its computed style, and a null on
		// either side never matches.
		if ((boxModel != null) && (boxView != null) && (boxModel.getComputedStyle3() == boxView)) {
			return true;
		} else {
			return false;
		}
	}
	
	private TextLayoutKey createFragmentInfo(BoxModel fragment) {
		InlineBoxView renderedInlineView = fragment.getComputedStyle3();
		int pageIndex = getPageIndex(renderedInlineView);
		Rectangle[] rects = getFragmentRectangles(fragment);

		return new TextLayoutKey(renderedInlineView.getNode(), getPseudoClassNames2(renderedInlineView), rects, pageIndex);
	}

	/**
	 * Returns null when the fragment lies outside [startOffset, endOffset), so callers can skip
	 * it.
	 */
	private TextLayoutKey createFragmentRangeInfo(BoxModel fragment, int startOffset, int endOffset) {
		Rectangle[] rects = getFragmentRangeRectangles(fragment, startOffset, endOffset);

		if (rects != null) {
			InlineBoxView renderedInlineView = fragment.getComputedStyle3();
			int pageIndex = getPageIndex(renderedInlineView);
			return new TextLayoutKey(renderedInlineView.getNode(), getPseudoClassNames2(renderedInlineView), rects, pageIndex);
		} else {
			return null;
		}
	}

	/**
	 * Returns the <code>TextLayoutKey</code> object(s) for the node specified.
	 * In case of multiple fragments, all <code>TextLayoutKey</code>s are
	 * returned. If the node does not generate a <i>box</i>, <code>null</code>
	 * is returned.
	 * 
	 * @param node the <code>Node</code> for which the bounds are requested
	 * @return a <code>List</code> containing all <code>TextLayoutKey</code>s
	 *         of the <code>BoxView</code>s belonging to the specified
	 *         <code>Node</code> or <code>null</code> if there is no display
	 *         assigned.
	 * @see #getBoxInfos(BoxView)
	 */
	public List<TextLayoutKey> getNodeInfos(Node node) {
		return getPseudoNodeInfos(node, (String[])null);
	}

	/**
	 * Returns the <code>TextLayoutKey</code> object(s) for the pseudo-element
	 * specified. If no generated box matches the <code>pseudoClassNames</code>,
	 * the boxes of the <code>node</code> itself are used. In case of multiple
	 * fragments, all <code>TextLayoutKey</code>s are returned.
	 * 
	 * @param node the <code>Node</code> for which the bounds are requested
	 * @param pseudoClassNames the pseudo-element's name(s) (e.g.
	 *            <code>"first-line"</code>)
	 * @return a <code>List</code> containing all <code>TextLayoutKey</code>s of
	 *         the <code>BoxView</code>s belonging to the specified pseudo-
	 *         element or <code>null</code> if there is no display assigned
	 * @see #getBoxInfos(BoxView)
	 */
	public List<TextLayoutKey> getPseudoNodeInfos(Node node, String... pseudoClassNames) {
		// Each box of the node adds its keys in the order findBoxViewNodes returns them. addAll
		// throws when getBoxInfos returns null for a box.
		List<BoxView> boxViewList = viewRoot.findBoxViewNodes(node);

		if (boxViewList != null) {
			List<TextLayoutKey> result = new ArrayList<>();

			for (BoxView boxView : boxViewList) {
				boxView = findPseudoBox(boxView, pseudoClassNames);
				result.addAll(getBoxInfos(boxView));
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Generated boxes of the box itself are searched first, then outside-generated ones, but only
	 * when the parent is an outside pseudo-element. With no match, or with no names, the box
	 * itself is returned.
	 */
	private BoxView findPseudoBox(BoxView boxView, String... pseudoClassNames) {
		if ((pseudoClassNames != null) && (pseudoClassNames.length > 0)) {
			List<BoxView> generatedPseudoBoxes = boxView.getGeneratedBoxes();

			if ((generatedPseudoBoxes != null) && !generatedPseudoBoxes.isEmpty()) {
				PseudoClassCombination nameCombination = new PseudoClassCombination(pseudoClassNames);
				for (BoxView candidateBoxView : generatedPseudoBoxes) {
					if (candidateBoxView.isDOMGeneratedPseudoElement(nameCombination)) {
						return candidateBoxView;
					}
				}
			}

			if ((boxView.getParent() != null) && boxView.getParent().isDOMGeneratedOutsidePseudoElement()) {
				generatedPseudoBoxes = boxView.getOutsideGeneratedBoxes();
				if ((generatedPseudoBoxes != null) && !generatedPseudoBoxes.isEmpty()) {
					PseudoClassCombination nameCombination = new PseudoClassCombination(pseudoClassNames);
					for (BoxView candidateBoxView : generatedPseudoBoxes) {
						if (candidateBoxView.isDOMGeneratedPseudoElement(nameCombination)) {
							return candidateBoxView;
						}
					}
				}
			}
		}			
		return boxView;
	}

	/**
	 * Returns the <code>RectangleRegion</code> object for the <code>page number</code>
	 * (starting with 1) specified. It contains the rectangles for the
	 * <ul>
	 * <li>margin-box</li>
	 * <li>border-box</li>
	 * <li>padding-box</li>
	 * <li>content-box.</li>
	 * </ul>
	 * Also contained are the page's content and margin boxes as {@link TextLayoutKey}s.
	 * 
	 * @param pageNumber the number of the page for which the bounds are
	 *            requested
	 * @return a <code>RectangleRegion</code> for the {@link PageBox} specified
	 *         or <code>null</code> if there is no such page or no paged media
	 */
	public RectangleRegion getPageInfo(int pageNumber) {
		if (viewRoot.isPagedMedia()) {
			// The page number is 1-based, so the page 1 lookup uses index 0.
			PageBox pageBox = viewRoot.getPage(pageNumber - 1);             // pageNumber starts with 1 
	
			if (pageBox != null) {
				// The slot order matches getBoxRectangles: 0 padding, 1 content, 2 border, 3
				// margin, 4 unused.
				Rectangle[] regions = new Rectangle[5];
	
				regions[2] = pageBox.getBorderRectangle();
				regions[1] = pageBox.getContentRectangle();
				regions[0] = pageBox.getPaddingRectangle();
				regions[3] = pageBox.getMarginRectangle();
				regions[4] = null;
	
				TextLayoutKey[] marginBoxes = new TextLayoutKey[16];
				for (BoxView currentBox = (BoxView) pageBox.getFirstChild(); currentBox != null; currentBox = (BoxView) currentBox.getNextSibling()) {
					if (currentBox.isPageMarginBox()) {
						MarginTypeBox marginBox = (MarginTypeBox) currentBox;
						short marginType = marginBox.getMarginType();
	
						// the margin type selects the slot; type 452 has none
						if (marginType != 452) {
							// The slot is marginType - 384, so the margin types must fall in
							// 384..399 to fit the 16 slots.
							marginBoxes[marginType - 383 - 1] = firstInfo(getBoxInfos(marginBox));
						}
					}
				}
	
				TextLayoutKey content = firstInfo(getBoxInfos((BoxView) pageBox.getLastContentChild()));
				RectangleRegion result = new RectangleRegion(regions, content, marginBoxes, pageBox.getPageNumber());
				return result;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Returns the <code>TextLayoutKey</code> objects for the text range
	 * specified, from the box at the start position up to the box at the
	 * end position.
	 *
	 * @param start the start position of the range
	 * @param end the end position of the range
	 * @return the <code>List</code> containing the involved
	 *         <code>TextLayoutKey</code> objects
	 */
	public ArrayList<TextLayoutKey> getRangeInfos(int start, int end) {
		ViewCharSequence viewCharSequence = viewRoot.getViewCharSequence();
		// Both positions are resolved with startBoxAt, so the end is the box that starts at end.
		CaretPosition startPosition = viewCharSequence.startBoxAt(start);
		CaretPosition endPosition = viewCharSequence.startBoxAt(end);
		ArrayList<TextLayoutKey> result = new ArrayList<>();
		BoxView startBoxView = startPosition.getView();
		BoxView endBoxView = endPosition.getView();

		// When start and end are in one box, both offsets are local to that box. Otherwise the
		// start box runs from its offset to its length, the boxes in between are taken whole, and
		// the end box runs from 0 to its offset.
		if (startBoxView == endBoxView) {
			if (startBoxView.isContentText()) {
				// This maps the global adjacent offset to a point, and then to an offset inside
				// this box's own char sequence.
				int startOffset = startBoxView.getViewCharSequence().offsetOf(startBoxView.getViewRoot().getViewCharSequence().startPointAt(startPosition.getAdjacentOffset()));
				int endOffset = endBoxView.getViewCharSequence().offsetOf(endBoxView.getViewRoot().getViewCharSequence().startPointAt(endPosition.getAdjacentOffset()));
				addAllInfos(result, getInlineRangeInfos((InlineBoxView) startBoxView, startOffset, endOffset));
			} else {
				addAllInfos(result, collectBoxInfos(startBoxView, false));
			}
		} else {
			if (startBoxView.isContentText()) {
				int startOffset = startBoxView.getViewCharSequence().offsetOf(startBoxView.getViewRoot().getViewCharSequence().startPointAt(startPosition.getAdjacentOffset()));
				int endOffset = startBoxView.getViewCharSequence().length();
				addAllInfos(result, getInlineRangeInfos((InlineBoxView) startBoxView, startOffset, endOffset));
			} else {
				addAllInfos(result, collectBoxInfos(startBoxView, false));
			}

			if (startBoxView != endBoxView) {
				BoxView currentBoxView = (BoxView) startBoxView.iterateNextBoxViewNode();
				int offset = 0;
	
				while ((currentBoxView != null) && (currentBoxView != endBoxView)) {
					offset++;
					addAllInfos(result, collectBoxInfos(currentBoxView, false));
					currentBoxView = (BoxView) currentBoxView.iterateNextBoxViewNode();
				}
			}

			if (endBoxView.isContentText()) {
				int startOffset = 0;
				int endOffset = endBoxView.getViewCharSequence().offsetOf(endBoxView.getViewRoot().getViewCharSequence().startPointAt(endPosition.getAdjacentOffset()));
				addAllInfos(result, getInlineRangeInfos((InlineBoxView) endBoxView, startOffset, endOffset));
			} else {
				addAllInfos(result, collectBoxInfos(endBoxView, false));
			}			
		}
		return result;
	}

	// actually, something like Array.concat...
	private void addAllInfos(List<TextLayoutKey> target, List<TextLayoutKey> source) {
		if (source != null) {
			target.addAll(source);
		}
	}

	private void addInfo(List<TextLayoutKey> target, TextLayoutKey info) {
		if (info != null) {
			target.add(info);
		}
	}

	/**
	 * Returns the <code>TextLayoutKey</code> objects for the text range
	 * within a single <code>InlineBoxView</code> specified. For a fragmented
	 * view the result is <code>null</code> if no fragment lies in the range.
	 *
	 * @param inlineView the <code>InlineBoxView</code> from which the objects are requested
	 * @param start the start offset of the range
	 * @param end the end offset of the range
	 * @return the <code>List</code> containing the involved
	 *         <code>TextLayoutKey</code> objects
	 */
	public ArrayList<TextLayoutKey> getInlineRangeInfos(InlineBoxView inlineView, int start, int end) {
		ArrayList<TextLayoutKey> result = null;
		BoxModel fragment;

		if (inlineView.isFragmented()) {
			fragment = inlineView.getFirstFragment();
			// Only fragments whose computed style is this view are collected. The result stays
			// null if none of them overlaps the range.
			while ((fragment != null) && (fragment.getComputedStyle3() == inlineView)) {
				TextLayoutKey info = createFragmentRangeInfo(fragment, start, end);
				if ((result == null) && (info != null)) {
					result = new ArrayList<>();
				}
				addInfo(result, info);
				if (fragment.getParentBox() == null && fragment.getMargins().getNextLine() != null) {
					fragment = fragment.getMargins().getNextLine().getFirstBox();
				} else {
					fragment = fragment.getParentBox();
				}
			}
		} else {
			// An unfragmented view always yields a list, which may be empty.
			TextLayoutKey info = createFragmentRangeInfo(inlineView, start, end);
			result = new ArrayList<>();
			addInfo(result, info);
		}
		return result;
	}

	// helper methods
	
	private String[] getPseudoClassNames2(BoxView boxView) {
		return (boxView.getPseudoElement() != null) ? boxView.getPseudoElement().getPseudoClassNames() : null;
	}

	/**
	 * Inside a wrapped view root, the page is taken from the wrapper's box in the outer root.
	 * Otherwise it is the box's own page, or 1 when there is none.
	 */
	private int getPageIndex(BoxView boxView) {
		InnerXHTMLReplacedElement rootWrapper = boxView.getViewRoot().getViewRootWrapper();

		if (rootWrapper != null) {
			List<TextLayoutKey> doubles = rootWrapper.getViewRoot().getViewInfoRetriever().getBoxInfos(rootWrapper.getBoxView());
			if (doubles != null) {
				return doubles.get(0).getIndex();
			}
		}

		PageBox pageBox = boxView.getPageBox();
		
		return (pageBox != null) ? pageBox.getPageNumber() : 1;
	}

	// indices: 0 padding, 1 content, 2 border, 3 margin, 4 inner
	private Rectangle[] getBoxRectangles(BoxView boxView) {
		Rectangle[] rects = new Rectangle[5]; // m, b, p, c [ic]

		rects[3] = boxView.getMarginRectangle();
		rects[2] = boxView.getBorderRectangle();
		rects[0] = boxView.getPaddingRectangle();
		rects[1] = boxView.getContentRectangle();
		if (boxView.isInlineBoxView()) {
			rects[4] = ((InlineBoxView) boxView).getMargins().getBounds();
		} 
		return offsetToPage(rects, boxView);
	}

	private Rectangle[] getFragmentRectangles(BoxModel fragment) {
		Rectangle[] rects = new Rectangle[5]; // m, b, p, c, ic

		rects[3] = fragment.getMarginRectangle();
		rects[2] = fragment.getBorderRectangle();
		rects[0] = fragment.getPaddingRectangle();
		rects[1] = fragment.getContentRectangle();
		rects[4] = fragment.getMargins().getBounds();
		return offsetToPage(rects, fragment.getComputedStyle3());
	}

	private Rectangle[] getFragmentRangeRectangles(BoxModel fragment, int start, int end) {
		// The rectangles are copied from the fragment, already shifted to the page, and then
		// trimmed.
		Rectangle[] rects = getFragmentRectangles(fragment);
		String text;

		if (fragment.isInlineBoxView()) {
			text = ((InlineBoxView)fragment).getTextData().getCharacters();
		} else {
			text = fragment.getText();
		}
		if (text != null) {
			// getDepth is used as the fragment's start offset in the range's coordinates. For
			// example, with start 7 and depth 5, the cut is at 2 characters into the text.
			int relativeStart = start - fragment.getDepth();
			int relativeEnd = end - fragment.getDepth();

			// A fragment that does not overlap [start, end) produces no rectangles.
			if ((relativeEnd <= 0) || (relativeStart >= text.length())) {
				return null;
			}

			// A cut on the left first collapses the padding, border and margin left edges onto the
			// content edge, and then moves all four boxes right by the width of the skipped text.
			if (relativeStart > 0) {
				int padLeft = rects[1].x - rects[0].x;
				rects[0].x += padLeft;
				rects[0].width -= padLeft;
				int borderLeft = rects[0].x - rects[2].x;
				rects[2].x += borderLeft;
				rects[2].width -= borderLeft;
				int marginLeft = rects[2].x - rects[3].x;
				rects[3].x += marginLeft;
				rects[3].width -= marginLeft;
				int refX = fragment.getComputedStyle3().getFontData().getStringWidth(text.substring(0, relativeStart), fragment.getFont4(), false);
				rects[1].x += refX;
				rects[1].width -= refX;
				rects[0].x += refX;
				rects[0].width -= refX;
				rects[2].x += refX;
				rects[2].width -= refX;
				rects[3].x += refX;
				rects[3].width -= refX;
			}
			if (relativeEnd < text.length()) {
				// Each outer right edge is pulled in to the next inner box before the unselected
				// tail width is removed from all four boxes.
				int padRight = rects[0].width - rects[1].width - (rects[1].x - rects[0].x);
				rects[0].width -= padRight;
				int borderRight = rects[2].width - rects[0].width - (rects[0].x - rects[2].x);
				rects[2].width -= borderRight;
				int marginRight = rects[3].width - rects[2].width - (rects[2].x - rects[3].x);
				rects[3].width -= marginRight;

				int cutY = 0;
				
				// A trailing space on a block-level fragment, or a trailing soft hyphen on an
				// absolute one, is left out of the tail width.
				if ((fragment.isBlockLevel2() && text.endsWith(Strings.SPACE)) || (fragment.isAbsolute() && text.endsWith(Strings.SOFT_HYPHEN))) {
					cutY++;
				}
				String endText = text.substring(relativeEnd, text.length() - cutY);
				int refX = fragment.getComputedStyle3().getFontData().getStringWidth(endText, fragment.getFont4(), false);
	
				rects[1].width -= refX;
				rects[0].width -= refX;
				rects[2].width -= refX;
				rects[3].width -= refX;
			}
		}
		return rects;
	}

	/**
	 * This shifts every present rectangle by the padding-box origin of the wrapper box in the
	 * outer view root, so that nested content lands in outer page coordinates. The rectangles are
	 * changed in place.
	 */
	private Rectangle[] offsetToPage(Rectangle[] rects, BoxView origin) {
		InnerXHTMLReplacedElement rootWrapper = origin.getViewRoot().getViewRootWrapper();

		if (rootWrapper != null) {
			List<TextLayoutKey> doubles = rootWrapper.getViewRoot().getViewInfoRetriever().getBoxInfos(rootWrapper.getBoxView());
			if (doubles != null) {
				TextLayoutKey foster = doubles.get(0);
				int xOffset = foster.getPaddingBox().x;
				int yOffset = foster.getPaddingBox().y;

				int[] regions = new int[] { 3, 2, 0, 1, 4 }; 
				for (int region : regions) {
					if (rects[region] != null) {
						rects[region].setLocation(rects[region].x + xOffset, rects[region].y + yOffset);
					}
				}
			}
		}
		return rects;
	}

	// helper methods for single values
	private List<TextLayoutKey> toList(TextLayoutKey boxInfo) {
		if (boxInfo != null) {
			List<TextLayoutKey> result = new ArrayList<>();
			result.add(boxInfo);
			return result;
		} else {
			return null;
		}
	}

	private TextLayoutKey firstInfo(List<TextLayoutKey> info) {
		// This assumes that a non-null list is non-empty; getBoxInfos never returns an empty list.
		return (info != null) ? info.get(0) : null;
	}

}
