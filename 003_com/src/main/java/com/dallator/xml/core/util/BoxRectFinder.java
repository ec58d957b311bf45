package com.dallator.xml.core.util;

import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.RangeUtils;
import com.dallator.util.dom.RangeWalker;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.CaretPosition;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.InlineDelegateFormatter;
import com.dallator.xml.core.view.css.p.TextModel;
import com.dallator.xml.replacedElements.InnerXHTMLReplacedElement;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Finds the view-space rectangles of layout boxes, DOM nodes, DOM ranges, character ranges and
 * pages. Each rectangle array is ordered padding, content, border, margin, float.
 */
public class BoxRectFinder
{
	//~ Instance fields --------------------------------------------------------

	public ViewRoot view;

	//~ Constructors -----------------------------------------------------------

	public BoxRectFinder(ViewRoot view)
	{
		this.view = view;
	}
	
	//~ Methods ----------------------------------------------------------------
	
	public List<NodeBoxKey> getBoxRects(BlockBox box)
	{
		// Includes boxes that are neither inline nor tiled into fragments.
		return collectBoxRects(box, true);		
	}
	
	/**
	 * Returns one key per inline fragment if the box is tiled, otherwise one key for the whole
	 * box. Returns null for a null box, and for a block box when includeScrolledNodes is false.
	 */
	private List<NodeBoxKey> collectBoxRects(BlockBox box, boolean includeScrolledNodes)
	{
		if (box != null)
		{
			// inline elements may be broken into tiled fragments
			if (box.isInline())
			{
				List<NodeBoxKey> fragmentRects = collectInlineRects((InlineBox)box);
				
				// successfully collected inline rect?
				if (fragmentRects != null)
					return fragmentRects;
			}
			
			// block box or tiling failed, just use node rect
			if (includeScrolledNodes || box.isInline())
			{
				// Fallback when the box is a block or yielded no fragments: the whole box becomes
				// a single key.
				Rectangle[] rects = getBoxBounds(box);
				int pageIndex = getPageIndex(box);
				return singletonRectList(new NodeBoxKey(box.getNode(), getPseudoClassNames2(box), rects, pageIndex));
			}
		}
		return null;
	}
	
	private List<NodeBoxKey> collectInlineRects(InlineBox box)
	{
		// Inline delegate formatting contexts start at their formatter's leading fragment; other
		// boxes start at their first fragment.
		if (box != null && box.isInlineDelegateFormattingContext() || box.isLineSplitted())
		{
			List<NodeBoxKey> rects = null;
			
			// get first fragment
			BoxLayoutInfo fragment = null;
			
			if (box.isInlineDelegateFormattingContext())
			{
				InlineDelegateFormatter formatter = (InlineDelegateFormatter)box.getFormatter();
				fragment = formatter.getFirstContent();
			}
			else
				fragment = box.getFirstFragment();
			
			if (fragment != null)
			{
				// The walk stops at the first fragment that belongs to a different inline box.
				InlineBox boundaryBox = fragment.getInlineInfo();
				rects = new ArrayList<NodeBoxKey>();
				
				// process fragments
				do
				{
					// create and add node rectangle
					NodeBoxKey boxKey = createFragmentRect(fragment);
					
					// add rect to resulting list
					if (boxKey != null)
						rects.add(boxKey);
					
					// retrieve next fragment; stop once it belongs to another box
					if (fragment.getParentInfo() != null)
					{
						if (isFragmentInBox(fragment.getParentInfo(), boundaryBox))
							fragment = fragment.getParentInfo();
						else
							fragment = null;
					}
					else
						if (fragment.getFloatInfo().getNextLine() != null)
						{
							// When a fragment chain ends, it may continue in the next float info's
							// head fragment.
							BoxLayoutInfo nextFragment = fragment.getFloatInfo().getNextLine().getFirstChild();
	
							// make sure there's another fragment available for the original box
							// (otherwise, we are in an outer inline box)
							if (isFragmentInBox(nextFragment, boundaryBox))
								fragment = nextFragment;
							else
								fragment = null;
						}
						else
							fragment = null;
				}
				while (fragment != null);
				
				// An empty list is reported as null so the caller falls back to the whole box
				// rect.
				return rects.isEmpty() ? null : rects;	// always return list if we tiled multiple rects
			}
		}
		return null;
	}

	/**
	 * True only if both are non-null and the fragment belongs to exactly this box.
	 */
	private boolean isFragmentInBox(BoxLayoutInfo fragment, BlockBox box)
	{
		if (fragment != null && box != null && fragment.getInlineInfo() == box)
			return true;
		else
			return false;
	}

	/**
	 * @param fragment
	 * @return rectangles of the whole fragment
	 */
	private NodeBoxKey createFragmentRect(BoxLayoutInfo fragment)
	{
		InlineBox box = fragment.getInlineInfo();
		
		int page = getPageIndex(box);
		
		Rectangle[] bounds = getFragmentBounds(fragment);
		
		NodeBoxKey fragmentKey = new NodeBoxKey(box.getNode(), getPseudoClassNames2(box), bounds, page);
		return fragmentKey;
	}
	
	/**
	 * @param fragment
	 * @return rectangles of the fragment's part inside the range, or null if it holds none of it
	 */
	private NodeBoxKey createFragmentRectClipped(BoxLayoutInfo fragment, int start, int end)
	{
		// A null result means the fragment holds no part of the offsets, so no key is made.
		Rectangle[] bounds = getFragmentBoundsClipped(fragment, start, end);
		if (bounds != null)
		{
			InlineBox box = fragment.getInlineInfo();		
			int page = getPageIndex(box);
			NodeBoxKey fragmentKey = new NodeBoxKey(box.getNode(), getPseudoClassNames2(box), bounds, page);
			return fragmentKey;
		}
		return null;
	}
	
	/**
	 * @param n DOM node
	 * @return rectangles of the node's boxes
	 */
	public List<NodeBoxKey> getNodeRects(Node n)
	{
		return getNodeRectsForPseudo(n, (String[])null);
	}
	
	/**
	 * @param n DOM node
	 * @return rectangles of the node's boxes, or of its matching pseudo element boxes
	 */
	public List<NodeBoxKey> getNodeRectsForPseudo(Node n, String...pseudoClassNames)
	{
		// One node may have several box views; the rects of all of them are concatenated. Returns
		// null if the node has no boxes.
		List<BlockBox> boxes = view.findBoxViews(n);
		
		if (boxes != null)
		{
			// collect rects for potentially multiple box views
			ArrayList<NodeBoxKey> rects = new ArrayList<NodeBoxKey>();
			
			for (BlockBox layoutBox : boxes)
			{
				// With no pseudo names this is the box itself.
				BlockBox box = findPseudoBox(layoutBox, pseudoClassNames);
				rects.addAll(getBoxRects(box));
			}
			
			return rects;
		}
		
		return null;
	}

	/**
	 * @return the generated box matching the pseudo class names, else the given box
	 */
	private BlockBox findPseudoBox(BlockBox layoutBox, String... pseudoClassNames)
	{
		// Generated boxes are searched first. Outside generated boxes are searched only when the
		// parent is itself an outside pseudo element.
		if (pseudoClassNames != null && pseudoClassNames.length > 0)
		{
			List<BlockBox> generatedBoxes = layoutBox.getGeneratedBoxes();
			if (generatedBoxes != null && !generatedBoxes.isEmpty())
			{
				// find pseudo element box
				PseudoClassCombination combo = PseudoClassCombination.create(pseudoClassNames);
				for (BlockBox mb : generatedBoxes)
				{
					if (mb.isDOMGeneratedPseudoElement(combo))
						return mb;
				}
			}
			
			// find pseudo element box (outside)
			if (layoutBox.getParent() != null && layoutBox.getParent().isDOMGeneratedOutsidePseudoElement())
			{
				List<BlockBox> outsideGeneratedBoxes = layoutBox.getOutsideGeneratedBoxes();
				if (outsideGeneratedBoxes != null && !outsideGeneratedBoxes.isEmpty())
				{
					// find pseudo element box
					PseudoClassCombination combo = PseudoClassCombination.create(pseudoClassNames);
					for (BlockBox mb : outsideGeneratedBoxes)
					{
						if (mb.isDOMGeneratedPseudoElement(combo))
							return mb;
					}
				}	
			}
		}

		return layoutBox;
	}
	
	/**
	 * @param range DOM range
	 * @return all node rectangles that intersect the range
	 */
	public List<NodeBoxKey> getRangeRects(Range range)
	{
		// A collapsed range is measured only inside a text node, where start and end fall in the
		// same node.
		if (range != null && (!range.getCollapsed() || range.getStartContainer().getNodeType() == Node.TEXT_NODE))
		{
			List<NodeBoxKey> rangeRects = null;
			// Keeps boxes in walk order and drops boxes reached through more than one node.
			LinkedHashSet<BlockBox> boxes = new LinkedHashSet<BlockBox>();
			
			// find boxes that belong to elements in the range; result may contain duplicates
			RangeWalker walker = new RangeWalker(range);
			Node n = null;
			
			// include first node if we are in a text node (and hence start and end are the same)
			if (range.getStartContainer().getNodeType() == Node.TEXT_NODE)
			{
				// The walker may not return the start text node itself, so its boxes are added up
				// front.
				List<BlockBox> startBoxes = view.findBoxViews(range.getStartContainer());
				if (startBoxes != null)
					boxes.addAll(startBoxes);
			}

			while ((n = nextTextOrElementNode(range, walker)) != null)
			{
				List<BlockBox> nodeBoxes = view.findBoxViews(n);
				if (nodeBoxes != null)
					boxes.addAll(nodeBoxes);
			}

			if (boxes.size() > 0)
			{
				// filter duplicates and find rectangles
				LinkedHashSet<NodeBoxKey> boxRects = new LinkedHashSet<NodeBoxKey>();

				// Nodes other than the start container begin at 0; nodes other than the end
				// container run to their text length.
				int startOffset = 0;
				int endOffset = 0;
				for (Iterator<BlockBox> i = boxes.iterator(); i.hasNext();)
				{
					BlockBox box = i.next();

					// do we have to select only PART of the node?
					if (box.isInline())
					{
						// start container?
						startOffset = box.getNode().isSameNode(range.getStartContainer()) ? range.getStartOffset() : 0;
						// end container?
						endOffset = box.getNode().isSameNode(range.getEndContainer()) ? range.getEndOffset() : box
							.getTextContent().length();

						ArrayList<NodeBoxKey> rects = getInlineRangeRects((InlineBox)box, startOffset, endOffset);
						if (rects != null)
							boxRects.addAll(rects);
					}
					else
						boxRects.addAll(getBoxRects(box));
				}
			
				// The set removes equal keys before they are copied into the result list.
				rangeRects = new ArrayList<NodeBoxKey>(boxRects);
			}
			return rangeRects;
		}
		else
			return null;
	}
	
	/**
	 * @param pageIndex one-based page index
	 * @return page box rectangles and margin boxes
	 */
	public RectangleGroup getPageRects(int pageIndex)
	{
		if (view.isPagedMedia())
		{
			// The callers' index is one-based, the view's is zero-based: page 1 is getPage(0).
			PageBox page = view.getPage(pageIndex - 1);
			if (page != null)
			{
				// padding, content, border, and margin box
				Rectangle[] pageRects = new Rectangle[5];
				pageRects[2] = page.getBorderBox().toRectangle();
				pageRects[1] = page.getContentBox().toRectangle();
				pageRects[0] = page.getPaddingBox().toRectangle();
				pageRects[3] = page.getMarginBox().toRectangle();				
				pageRects[4] = null; // not used
				
				NodeBoxKey[] marginBoxes = new NodeBoxKey[16];
				
				// margin boxes
				BlockBox marker = page.getFirstChild();
				while (marker != null)
				{
					if (marker.isPageMarginBox())
					{
						MarginBox margin = (MarginBox)marker;
						short which = margin.getMarginCode();
						if (which != 578)
						{
							// can be null if empty
							marginBoxes[(which - 417) - 1] = firstRect(getBoxRects(margin));
						}
					}
					marker = marker.getNextSibling();
				}
				
				// Null if the page has no page number box rect.
				NodeBoxKey pageNumberBoxKey = firstRect(getBoxRects(page.getLastContentChild()));
				
				return new RectangleGroup(pageRects, pageNumberBoxKey, marginBoxes, page.getPageNumber());
			}
		}
		return null;
	}

	/**
	 * @param startIndex
	 * @param endIndex
	 * @return rectangles of all boxes between the two character positions
	 */
	public ArrayList<NodeBoxKey> getCharRangeRects(final int startIndex, final int endIndex)
	{
		TextModel model = view.getViewCharSequence();
		
		CaretPosition startPosition = model.startBoxPoint(startIndex);
		CaretPosition endPosition = model.startBoxPoint(endIndex);
		
		ArrayList<NodeBoxKey> rects = new ArrayList<NodeBoxKey>();
		
		BlockBox beginBox = startPosition.getBox();
		BlockBox finalBox = endPosition.getBox();
		
		// Both positions are in the same box: only the span between the two local indexes is
		// taken.
		if (beginBox == finalBox)
		{
			if (beginBox.isTextFormattingContext())
			{
				// The global caret index is converted to a char offset, then to an index local to
				// this box.
				int beginIndex = beginBox.getViewCharSequence().indexOfPoint(beginBox.getViewRoot().getViewCharSequence().startPoint(startPosition.getIndex()));
				int finalIndex = finalBox.getViewCharSequence().indexOfPoint(finalBox.getViewRoot().getViewCharSequence().startPoint(endPosition.getIndex()));

				addAllRects(rects, getInlineRangeRects((InlineBox)beginBox, beginIndex, finalIndex));
			}
			else
				addAllRects(rects, collectBoxRects(beginBox, false));
			
			return rects;
		}
		
		if (beginBox.isTextFormattingContext())
		{
			int beginIndex = beginBox.getViewCharSequence().indexOfPoint(beginBox.getViewRoot().getViewCharSequence().startPoint(startPosition.getIndex()));
			// The first box is taken from the start index to its end.
			int finalIndex = beginBox.getViewCharSequence().length();
			
			addAllRects(rects, getInlineRangeRects((InlineBox)beginBox, beginIndex, finalIndex));
		}
		else
			addAllRects(rects, collectBoxRects(beginBox, false));
		
		if (beginBox != finalBox)
		{
			// Every box strictly between the begin and end boxes is added whole; block boxes are
			// skipped since includeScrolledNodes is false.
			BlockBox next = beginBox.iterateNextBoxView();
			while (next != null && next != finalBox)
			{
				addAllRects(rects, collectBoxRects(next, false));
				
				next = next.iterateNextBoxView();
			}
		}
		
		if (finalBox.isTextFormattingContext())
		{
			// The last box is taken from its start to the end index.
			int beginIndex = 0;
			int finalIndex = finalBox.getViewCharSequence().indexOfPoint(finalBox.getViewRoot().getViewCharSequence().startPoint(endPosition.getIndex()));
			
			addAllRects(rects, getInlineRangeRects((InlineBox)finalBox, beginIndex, finalIndex));
		}
		else
			addAllRects(rects, collectBoxRects(finalBox, false));
		
		return rects;
	}
	
	private void addAllRects(List<NodeBoxKey> target, List<NodeBoxKey> source)
	{
		if (source != null)
			target.addAll(source);
	}
	
	private void addRect(List<NodeBoxKey> target, NodeBoxKey source)
	{
		if (source != null)
			target.add(source);
	}

	/**
	 * @param box
	 * @param startOffset
	 * @param endOffset
	 * @return rectangles of the box's fragments inside the offsets, or null if there are none
	 */
	public ArrayList<NodeBoxKey> getInlineRangeRects(InlineBox box, int startOffset, int endOffset)
	{
		ArrayList<NodeBoxKey> boxRects = null;

		// Each fragment is clipped on its own, following float continuations; the walk stops when
		// a fragment belongs to another box.
		if (box.isLineSplitted())
		{
			BoxLayoutInfo frag = box.getFirstFragment();
			
			// "clip" each box individually
			while (frag != null && frag.getInlineInfo() == box)
			{
				NodeBoxKey clippedRect = createFragmentRectClipped(frag, startOffset, endOffset);
				
				if (boxRects == null && clippedRect != null)
					boxRects = new ArrayList<NodeBoxKey>();
				
				addRect(boxRects, clippedRect);
				
				if (frag.getParentInfo() == null && frag.getFloatInfo().getNextLine() != null)
					frag = frag.getFloatInfo().getNextLine().getFirstChild();
				else
					frag = frag.getParentInfo();
					
			}
		}
		else
		{				
			// An unfragmented box is clipped as one fragment, so the list may be empty but is
			// never null here.
			boxRects = new ArrayList<NodeBoxKey>();
			addRect(boxRects, createFragmentRectClipped(box, startOffset, endOffset));
		}

		return boxRects;
	}
	//~ Methods ----------------------------------------------------------------
	
	private String[] getPseudoClassNames2(BlockBox box)
	{
		return box.getPseudoElement() != null ? box.getPseudoElement().getPseudoClassNames() : null;
	}

	/**
	 * @param box
	 * @return one-based page index; for nested views the one of the enclosing box
	 */
	private int getPageIndex(BlockBox box)
	{
		// A nested view has no page of its own, so it reports the page of the box that hosts it.
		InnerXHTMLReplacedElement replacedElement = box.getViewRoot().getViewRootWrapper();
		if (replacedElement != null)
		{
			List<NodeBoxKey> rects = replacedElement.getViewRoot().getViewInfoRetriever()
				.getBoxRects(replacedElement.getBoxView());
			if (rects != null)
				return rects.get(0).getKind();
		}
		PageBox page = box.getPageBox();
		// Boxes outside any page count as page 1.
		return page == null ? 1 : page.getPageNumber();
	}

	private Rectangle[] getBoxBounds(BlockBox box)
	{
		// padding, content, border, and margin box
		Rectangle[] boxRects = new Rectangle[5];
		boxRects[3] = box.getMarginBox().toRectangle();
		boxRects[2] = box.getBorderBox().toRectangle();
		boxRects[0] = box.getPaddingBox().toRectangle();
		boxRects[1] = box.getContentBox().toRectangle();
		if (box.isInline() && ((InlineBox)box).getFloatInfo() != null)
			boxRects[4] = ((InlineBox)box).getFloatInfo().getBounds().toRectangle();
		return offsetToRoot(boxRects, box);
	}
	
	/**
	 * collects the fragment's boxes, offset into the root view
	 * @param fragment
	 * @return the fragment's rectangles
	 */
	private Rectangle[] getFragmentBounds(BoxLayoutInfo fragment)
	{
		// padding, content, border, and margin box
		Rectangle[] fragmentRects = new Rectangle[5];
		fragmentRects[3] = fragment.getMarginBox().toRectangle();
		fragmentRects[2] = fragment.getBorderBox().toRectangle();
		fragmentRects[0] = fragment.getPaddingBox().toRectangle();
		fragmentRects[1] = fragment.getContentBox().toRectangle();
		fragmentRects[4] = fragment.getFloatInfo().getBounds().toRectangle();
		return offsetToRoot(fragmentRects, fragment.getInlineInfo());
	}

	/**
	 * get bounds that reflect a range of text inside an inline box
	 * @param fragment info
	 * @param startOffset start offset of range (local, no margins etc.)
	 * @param endOffset  end offset of range (local, no margins etc.)
	 * @return bounds of the range, or null if the fragment holds none of it
	 */
	private Rectangle[] getFragmentBoundsClipped(BoxLayoutInfo fragment, int startOffset, int endOffset)
	{
		Rectangle[] bounds = getFragmentBounds(fragment);
		
		// Visible fragments read the box text data; others read the fragment text.
		String text = fragment.isInlineBox() ? ((InlineBox)fragment).getTextData().getLayoutText() : fragment.getText();
		if (text != null)
		{
			int rangeStart = startOffset - fragment.getTextOffset();
			// Offsets become local to this fragment: startOffset 5 at node depth 3 gives
			// rangeStart 2.
			int rangeEnd = endOffset - fragment.getTextOffset();
			
			// anything in this fragment?
			if (rangeEnd > 0 && rangeStart < text.length())
			{
				// adjust start of box if we draw only inside text "body"
				if (rangeStart > 0)
				{
					// padding box
					float marginSize = bounds[1].x - bounds[0].x;
					// When the range starts inside the text, the left edges of the padding, border
					// and margin boxes are first pulled in to the content's left edge.
					bounds[0].x += marginSize;
					bounds[0].width -= marginSize;
					
					// border box
					marginSize = bounds[0].x - bounds[2].x;
					bounds[2].x += marginSize;
					bounds[2].width -= marginSize;
					
					// margin box
					marginSize = bounds[2].x - bounds[3].x;
					bounds[3].x += marginSize;
					bounds[3].width -= marginSize;

					// move start past text before range
					String textBeforeRange = text.substring(0, rangeStart);
					// Then all four boxes move right by the width of the text before the range.
					float textWidth = fragment.getInlineInfo().getFontData().getStringWidthFor(textBeforeRange, fragment.getTextStyle(), false);
					
					// content box
					bounds[1].x += textWidth;
					bounds[1].width -= textWidth;

					// padding box
					bounds[0].x += textWidth;
					bounds[0].width -= textWidth;
					
					// border box							
					bounds[2].x += textWidth;
					bounds[2].width -= textWidth;

					// margin box
					bounds[3].x += textWidth;
					bounds[3].width -= textWidth;
				}

				// adjust end of box if we draw only inside text "body"
				if (rangeEnd < text.length())
				{
					// margins
					float marginSize = bounds[0].width - bounds[1].width - (bounds[1].x - bounds[0].x);
					// When the range ends inside the text, the right edges of the outer boxes are
					// first pulled in to the content's right edge.
					bounds[0].width -= marginSize;
					
					marginSize = bounds[2].width -bounds[0].width - (bounds[0].x - bounds[2].x);
					bounds[2].width -= marginSize;

					marginSize = bounds[3].width -bounds[2].width - (bounds[2].x - bounds[3].x);
					bounds[3].width -= marginSize;

					// trim text after range
					int trimFront = 0;
					
					// trim away things like whitespace, soft hyphen
					if ((fragment.isBreakAfter() && text.endsWith(StringUtils.SPACE)) ||
						(fragment.isPageEnd() && text.endsWith(StringUtils.SOFT_HYPHEN)))
					{
						// A trailing space before a break, or a soft hyphen at a page end, is left
						// out of the trimmed width.
						++trimFront;
					}
					
					// All four boxes shrink by the width of the text after the range.
					String textAfterRange = text.substring(rangeEnd, text.length() - trimFront);
					float textWidth = fragment.getInlineInfo().getFontData().getStringWidthFor(textAfterRange, fragment.getTextStyle(), false);

					// content box
					bounds[1].width -= textWidth;

					// padding box
					bounds[0].width -= textWidth;
					
					// border box							
					bounds[2].width -= textWidth;

					// margin box
					bounds[3].width -= textWidth;
				}
			}
			else
				return null;
		}
		// Fragments without text keep their full bounds.
		return bounds;
	}
	
	/**
	 * moves the rectangles of a nested view by the position of its enclosing box
	 * @param rects
	 * @return the given rectangles
	 */
	private Rectangle[] offsetToRoot(Rectangle[] rects, BlockBox box)
	{
		InnerXHTMLReplacedElement replacedElement = box.getViewRoot().getViewRootWrapper();
		if (replacedElement != null)
		{
			List<NodeBoxKey> encl = replacedElement.getViewRoot().getViewInfoRetriever()
				.getBoxRects(replacedElement.getBoxView());
			if (null != encl)
			{
				/*
				 * offset current rectangles by rectangle of outer replaced box
				 */
				NodeBoxKey boxKey = encl.get(0);
				float xOffset = boxKey.getTopRect().x;
				float yOffset = boxKey.getTopRect().y;

				final int n = rects.length;
				// Rects are moved in the order margin, border, padding, content, float. Each is
				// shifted by the top-left of the enclosing box and rounded; null slots are
				// skipped.
				final int[] p = new int[n];
				p[0] = 3;
				p[1] = 2;
				p[2] = 0;
				p[3] = 1;
				p[4] = 4;
				for (int i = 0; i < n; ++i)
				{
					int q = p[i];
					if (rects[q] != null)
						rects[q].setLocation(Math.round(rects[q].x + xOffset), Math.round(rects[q].y + yOffset));
				}
			}
		}
		return rects;
	}
		
	private List<NodeBoxKey> singletonRectList(NodeBoxKey rect)
	{
		if (rect != null)
		{
			List<NodeBoxKey> list = new ArrayList<NodeBoxKey>();
			list.add(rect);
			return list;
		}
		else
			return null;
	}
		
	private NodeBoxKey firstRect(List<NodeBoxKey> rects)
	{
		// A non-null list is expected to hold at least one entry.
		return rects != null ? rects.get(0) : null;
	}
	
	/**
	 * @param range
	 * @param walker
	 * @return next non-blank text node or outermost element contained in the range
	 */
	private Node nextTextOrElementNode(Range range, RangeWalker walker)
	{
		Node n = null;
		do
		{
			// Skips blank text nodes, and elements not wholly inside the range or whose parent is
			// already inside it. Only the outermost contained elements are returned.
			n = walker.nextNode();
		}
		while (n != null
			&& (n.getNodeType() != Node.TEXT_NODE || n.getTextContent().trim().length() == 0)
			&& (n.getNodeType() != Node.ELEMENT_NODE || !RangeUtils.containsNode(range, n) || RangeUtils.containsNode(range, n.getParentNode())));
		return n;
	}	
}
