/*
 * Answers script queries about layout: the boxes generated for an element, the page count and page
 * geometry, and the rendered text of a node, a pseudo-element or a page margin box. Every query
 * reads the one ViewRoot given at construction, and array results are built through the
 * JavaScriptContext; getBoxDescriptions returns null when that context is missing. Most public
 * queries call enableAutoUpdate before reading the view. PageDescription calls back into this
 * provider, using buildBoxDescriptions for its margin boxes and getScriptContext for its script
 * objects.
 */
package com.dallator.xml.core.bom.publicjsapi;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.mozilla.javascript.NativeArray;
import com.dallator.util.css.CssValues;
import com.dallator.util.CollectionUtils;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.bom.script.ConsoleLoggable;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

@ConsoleLoggable(flattenOutput = true)
public class LayoutDataProvider
{
	private final ViewRoot layoutView;
	private final JavaScriptContext scriptContext;

	public LayoutDataProvider(ViewRoot layoutView, JavaScriptContext scriptContext)
	{
		this.layoutView = layoutView;
		this.scriptContext = scriptContext;
	}

	/**
	 * Returns null when the node or the script context is null; otherwise describes only the
	 * node's non-pseudo boxes.
	 */
	public NativeArray getBoxDescriptions(HTMLElement node)
	{
		if (node!=null && scriptContext!=null )
		{
			enableAutoUpdate();
			return buildBoxDescriptions(layoutView.getBoxes(node), null, false);
		}
		else
			return null;
	}

	/**
	 * Keeps only boxes whose hasAnyPseudoClass() equals isPseudoElement, so one call yields either
	 * the element's own boxes or its pseudo boxes, never a mix. A null list gives an empty script
	 * array. When pageDescription is null, one is built from each box's area; a caller that
	 * already has one, such as PageDescription for its margin boxes, passes it so it is reused.
	 */
	NativeArray buildBoxDescriptions(List<LayoutBox> layoutBoxes, PageDescription pageDescription, boolean isPseudoElement)
	{
		if (layoutBoxes==null)
			return scriptContext.newArray(new Object[0]);
		else
		{
			ArrayList<BoxDescription> result = new ArrayList<>();
			for (LayoutBox box:layoutBoxes)
			{
				if (box.hasAnyPseudoClass()==isPseudoElement)
				{
					Container2 area = selectRectangle(box);
					// A line-split inline text box yields one description per fragment. For
					// example, text wrapped over three lines gives three entries that share the
					// same box, area and page description, each with that fragment's own
					// rectangles.
					if (box.isInlineText() && ((InlineTextBox)box).isLineSplitted())
					{
						AbstractLayoutBox child = ((InlineTextBox) box).getFirstFragment();
						PageDescription desc = (pageDescription!=null ? pageDescription : createPageDescription(area.getPage(), false));
						while (child!=null)
						{
							result.add(new BoxDescription(box, child.getMarginRect(), child.getBorderRectCopy(), child.getPaddedRect(), child.getContentRectCopy(), area, desc, this));
							child = child.getNextFragment();
						}
					}
					else
					{
						result.add(new BoxDescription(box, scriptContext, area, pageDescription!=null ? pageDescription : createPageDescription(area, false), this));
					}
				}
			}
			return scriptContext.newArray(result.toArray(new BoxDescription[result.size()]));
		}
	}

	public PageDescription getPageDescription(int pagenum) throws DOMException
	{
		return getPageDescriptionAt(pagenum, true);
	}

	public int getNumberOfPages()
	{
		enableAutoUpdate();
		return layoutView.getPageCount();
	}

	public void forceRelayout()
	{
		layoutView.fullRelayout();
	}

	public String getContent(Node node, String pseudoElement)
	{
		enableAutoUpdate();
		List<LayoutBox> layoutBoxes = layoutView.getBoxes(node);
		if (CollectionUtils.isNullOrEmpty(layoutBoxes))
			return null;

		// Both colon forms are accepted: "::before" and ":before" both become "before", and a
		// value without a leading colon is left as is.
		if (pseudoElement!=null && pseudoElement.startsWith(":"))
		{
			if (pseudoElement.startsWith("::"))
				pseudoElement = pseudoElement.substring(2);
			else
				pseudoElement = pseudoElement.substring(1);
		}

		if (CssKeyword.BEFORE.toString().equalsIgnoreCase(pseudoElement))
			return CssValues.pseudoElementText(layoutBoxes.get(0), true);
		else if (CssKeyword.AFTER.toString().equalsIgnoreCase(pseudoElement))
			return CssValues.pseudoElementText(layoutBoxes.get(0), false);
		else if (CssKeyword.TEXT.toString().equalsIgnoreCase(pseudoElement))
		{
			if (layoutBoxes.size()==1)
				return extractText(layoutBoxes.get(0), node);
			else
			{
				// With several boxes, a header or footer row group repeated on each page would
				// give the same text several times. Climbing from the first box to a special row
				// group, or to the view root, decides which container's boxes are kept. A header
				// keeps the group's own container, a footer keeps the container of the last box,
				// and anything else leaves actual null, which keeps all boxes.
				LayoutBox box = layoutBoxes.get(0);
				// walk up to a repeated row group or to the root
				while ((!box.isTableRowGroup2() || !((RowGroupBox)box).isSpecialGroup()) && !box.isViewRoot())
					box = box.getParent();
				Container2 actual = null;
				if (box.isTableRowGroup2() && ((RowGroupBox)box).isHeaderGroup())
					actual = box.getContainer();
				else if (box.isTableRowGroup2() && ((RowGroupBox)box).isFooterGroup())
					actual = layoutBoxes.get(layoutBoxes.size()-1).getContainer();
				StringBuilder sb = new StringBuilder();
				for (LayoutBox b:layoutBoxes)
				{
					if (actual==null || actual==b.getContainer())
						sb.append(extractText(b, node));
				}
				return sb.toString();
			}
		}
		else
		{
			// Any other value, including null, joins the text of every box with no node filtered
			// out.
			StringBuilder sb = new StringBuilder();
			for (LayoutBox b:layoutBoxes)
				sb.append(extractText(b, null));
			return sb.toString();
		}
	}

	/**
	 * Page numbers are zero-based and are checked by getPageLayoutAt, so an out-of-range number
	 * throws a DOMException. An unknown margin name, or a page without that margin box, gives
	 * null.
	 */
	public String getContent(int pagenumber, String pseudoElement)
	{
		PageBox pageBox = getPageLayoutAt(pagenumber, true);
		CSSMarginRuleImpl.PageMarginType pmType = CSSMarginRuleImpl.getMarginType(pseudoElement);
		if (pmType!=null)
		{
			PageMarginBox pmBox = pageBox.findMarginBox(pmType);
			if (pmBox!=null)
				return extractText(pmBox, null);
		}
		return null;
	}

	/*package*/JavaScriptContext getScriptContext()
	{
		return scriptContext;
	}

	private void enableAutoUpdate()
	{
		// The inner call turns auto update on for the view, and its return value is passed
		// straight to a second call on the same view.
		JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, layoutView), layoutView);
	}

	private Container2 selectRectangle(LayoutBox box)
	{
		enableAutoUpdate();
		// Paginated views describe boxes against their page area; other views use the continuous
		// container.
		return layoutView.isPaginated() ? box.getPageArea() : box.getContinuousContainer();
	}

	private PageDescription createPageDescription(Container2 rect, boolean doEnableAutoUpdate)
	{
		if (doEnableAutoUpdate)
			enableAutoUpdate();
		// A null rectangle falls back to the view's first container, so the description always
		// gets a rectangle.
		return rect==null ? new PageDescription(layoutView.getFirstContainer(), this) : new PageDescription(rect, this);
	}

	private PageBox getPageLayoutAt(int index, boolean doEnableAutoUpdate)
	{
		if (doEnableAutoUpdate)
			enableAutoUpdate();
		// Valid indexes run from 0 to pageCount-1; with 3 pages, an index of 3 or -1 throws
		// INDEX_SIZE_ERR.
		if (index<0 || index>=layoutView.getPageCount())
			throw new DOMException(DOMException.INDEX_SIZE_ERR, DOMMessageFormatter.formatMessage(DOMMessageFormatter.DOM_DOMAIN, "INDEX_SIZE_ERR", null));
		else
			return layoutView.getPageAt(index);
	}


	private PageDescription getPageDescriptionAt(int index, boolean doEnableAutoUpdate) throws DOMException
	{
		return createPageDescription(getPageLayoutAt(index, doEnableAutoUpdate), false);
	}

	/**
	 * Gives the visible text of a box tree. Any child box whose DOM node is filterOutThisDOMNode
	 * is skipped along with its subtree, and null skips nothing.
	 */
	private static String extractText(LayoutBox box, Node filterOutThisDOMNode)
	{
		// Invisible text and replaced elements are checked first, so they give "" instead of text or a
		// space.
		if (box==null || (!box.isVisible() && (box.isReplacedElement() || box.isTextBox())))
			return "";
		else if (box.isReplacedElement())
			return " ";
		else if (box.isTextBox())
			return box.getPseudoContent().getText();
		else
		{
			StringBuilder sb = new StringBuilder();
			LayoutBox child = box.getFirstChild();
			while (child!=null)
			{
				if (filterOutThisDOMNode==null || child.getNode()==null || child.getNode()!=filterOutThisDOMNode)
				{
					String s = extractText(child, filterOutThisDOMNode);
					// A space separates an in-flow block or inline-block child from the text
					// before it when neither side already has one. For example, "Hello" followed
					// by a block "World" gives "Hello World", not "HelloWorld". Out-of-flow and
					// inline children are joined directly.
					if ((child.isBlock() || child.isInlineBlock()) && !child.isOutOfFlow(false) && sb.length()>0 && sb.charAt(sb.length()-1)!=' ' && s.length()>0 && s.charAt(0)!=' ')
						sb.append(' ');
					sb.append(s);
				}
				child = child.getNextSibling();
			}
			return sb.toString();
		}
	}
}
