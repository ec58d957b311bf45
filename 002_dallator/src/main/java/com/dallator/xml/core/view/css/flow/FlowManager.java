/*
 * Coordinates CSS flows for one view root. The entry cache indexes elements that send content into
 * a flow through -ro-flow-into. The flow cache indexes elements that take it through
 * -ro-flow-from, in document order. The query methods find neighbouring entries and boxes of a
 * region, a height limit, or whether any box-creating entry remains, and the parsing methods
 * supply the caches' keys. Caches and tree listener take effect only after install; the listener
 * then invalidates flows or continues layout as region boxes are added or removed.
 */
package com.dallator.xml.core.view.css.flow;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.FlowRegionBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.dispatch.CssRuleListener;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

public class FlowManager
{
	private ViewRoot pageModel;

	private FlowEntryCache entryCache;

	private FlowCache flowCache;

	private CssRuleListener treeListener;

	/**
	 * Both caches get this manager as their context but stay detached until install.
	 */
	public FlowManager(ViewRoot root)
	{
		this.pageModel = root;
		this.entryCache = new FlowEntryCache(this);
		this.flowCache = new FlowCache(this);
		this.treeListener = new FlowTreeListener();
	}

	public void install()
	{
		// uninstall runs first, so each install begins by removing the previous registration; the
		// caches are attached before the listener is added.
		uninstall();
		entryCache.attach();
		flowCache.attach();
		pageModel.getTreeStructureManager().addListener(treeListener);
	}

	/**
	 * Removes the flow support.
	 */
	public void uninstall()
	{
		// The listener is removed before the caches detach, reversing the order used by install.
		pageModel.getTreeStructureManager().removeListener(treeListener);
		flowCache.detach();
		entryCache.detach();
	}

	/**
	 * Invalidates every box view of every element that pulls from the named flow. An unknown name,
	 * or an element without views, does nothing.
	 */
	public void invalidateFlow(String name)
	{
		List<Element> entries = getFlowCache().getEntries(name);
		if (entries != null)
		{
			for (Element elt : entries)
			{
				List<BoxView> eltViews = pageModel.findBoxViewNodes(elt);
				if (eltViews != null)
				{
					for (BoxView view : eltViews)
					{
						view.invalidate((short) 2);
					}
				}

			}
		}

	}

	public final String flowNameOf(BoxView box)
	{
		return flowNameFromStyle(box.getComputedStyle());
	}

	public final String flowNameOfElement(Element e, String pe)
	{
		return flowNameFromStyle((CSSStyleDeclarationImpl) pageModel.getComputedStyle(e, pe));
	}

	public final String flowNameFromStyle(CSSStyleDeclarationImpl style)
	{
		// -ro-flow-from only applies while 'content' holds one of these keywords
		CSSValueImpl v = (CSSValueImpl) style.getPropertyCSSValueSimple("content");
		// When content is neither keyword, the result is null even if -ro-flow-from is set.
		if (v.isNumericalStringValue((short) 1)
				|| v.isNumericalStringValue((short) 4))
		{
			return flowNameFromValue((CSSValueImpl) style.getPropertyCSSValueSimple("-ro-flow-from"));
		} else
		{
			return null;
		}
	}

	/**
	 * Accepts only an identifier other than the keyword with code 1. Any other value, or a missing
	 * one, gives null.
	 */
	private final String flowNameFromValue(CSSValueImpl propertyCSSValueSimple)
	{
		if (propertyCSSValueSimple != null
			&& propertyCSSValueSimple.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT
			&& propertyCSSValueSimple
			.getNumericalStringValue() != 1)
		{
			return propertyCSSValueSimple.getStringValue();
		} else
		{
			return null;
		}
	}

	public final String[] flowNamesOf(Element e)
	{
		return flowIntoNames((CSSStyleDeclarationImpl) pageModel.getComputedStyle(e, null));
	}

	public final String[] flowIntoNames(CSSStyleDeclarationImpl element)
	{
		CSSValueImpl v = (CSSValueImpl) element.getPropertyCSSValueSimple("-ro-flow-into");
		return parseFlowNames(v);
	}

	/**
	 * Produces {name, mode} or null. With two or more list items, the first identifier is the name
	 * and the second is the mode if it is an identifier, else element; further items are ignored.
	 * "foo content" gives {foo, content}, "foo 3" gives {foo, element}, and a first item equal to
	 * the excluded keyword gives null.
	 */
	public final String[] parseFlowNames(CSSValueImpl v)
	{
		if (v != null)
		{
			if (v.isValueList() && v.getLength() >= 2)
			{
				CSSValueImpl v1 = (CSSValueImpl) v.item(0);
				if (v1.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT
					&& v1.getNumericalStringValue() != 1)
				{
					CSSValueImpl v2 = (CSSValueImpl) v.item(1);
					if (v2.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT)
					{
						return new String[] { v1.getStringValue(), v2.getStringValue() };
					} else
					{
						return new String[] { v1.getStringValue(), "element" };
					}
				}
			} else
			{
				if (v.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT
					&& v.getNumericalStringValue() != 1)
				{
					// a single flow name defaults to the element mode
					return new String[] { v.getStringValue(), "element" };
				}
			}
		}
		return null;
	}

	public boolean isElementFlow(String[] strings)
	{
		return strings != null && strings.length == 2 && strings[1].equals("element");
	}

	public boolean isContentFlow(String[] strings)
	{
		return strings != null && strings.length == 2 && strings[1].equals("content");
	}

	/**
	 * True only for element mode. Content mode or a missing value gives false.
	 */
	public boolean isFlowInto(CSSStyleDeclarationImpl style)
	{
		CSSValueImpl v = (CSSValueImpl) style.getPropertyCSSValueSimple("-ro-flow-into");
		return isElementFlow(parseFlowNames(v));
	}

	public boolean isFirstInFlow(String flowName, Node node)
	{
		List<Element> entries = getFlowCache().getEntries(flowName);
		// A flow with no entries counts any node as first; otherwise only identity with entry 0
		// counts.
		return entries == null || entries.size() == 0 || entries.get(0) == node;
	}

	/**
	 * Test if all nodes of flow are already rendered.
	 * Skips empty nodes as they do not create boxes
	 * 
	 */
	public boolean isFlowExhausted(String flowName, Node from)
	{
		int count = 0;
		Node n = from;
		// Each step moves to the entry that precedes the current node in the flow cache, and the
		// loop stops at the first node for which the view factory creates boxes. If from is not in
		// the cache, the first step gives null, so the flow counts as exhausted.
		while ((n = nextFlowNodeOf(flowName, n)) != null)
		{
			if (pageModel.getViewFactory().createsBoxes(n, pageModel.getCSSStyledDocument(), false))
			{
				return false;
			}
		}
		return true;
	}

	public Node nextFlowNodeOf(String flowName, Node from)
	{
		// Delegates to flowCache.previousFlowNode, so the result is the entry before from in
		// document order.
		return flowCache.previousFlowNode(flowName, from);
	}

	public BoxView nextFlowBox(FlowRegionBox flowRegion)
	{
		BoxView element = (BoxView) flowRegion.getParent();
		Node node = element.getNode();
		List<BoxView> elementFlowBoxes = null;
		// Walks to earlier entries of the parent's flow-from list until one has box views or the
		// list runs out. The last of those views that is not generated content is returned, or
		// null if all are generated.
		do
		{
			node = flowCache.previousFlowNode(element.getFlowFromName(), node);

			elementFlowBoxes = pageModel.findBoxViewNodes(node);
		} while (elementFlowBoxes == null && node != null);
		if (elementFlowBoxes != null)
		{
			for (int i = elementFlowBoxes.size() - 1; i >= 0; i--)
			{
				BoxView result = elementFlowBoxes.get(i);
				if (!result.isGeneratedContent())
				{
					return result;
				}
			}
		}
		return null;
	}

	public Node previousFlowNodeOf(String flowName, Node node)
	{
		// Delegates to flowCache.nextFlowNode, so the result is the entry after node in document
		// order.
		return flowCache.nextFlowNode(flowName, node);
	}

	public int flowHeightLimit(FlowRegionBox flowRegion)
	{
		BoxView element = (BoxView) flowRegion.getParent();
		Node node = element.getNode();
		String flowName = element.getFlowFromName();
		// Only the first box of the entry following the region's parent matters. A non-auto
		// max-height wins, then a non-auto height, and auto for both gives Integer.MAX_VALUE. With
		// no following entry or no box the limit is 0. Example: max-height auto and height 300
		// give 300.
		Node nextNode = flowCache.nextFlowNode(flowName, node);
		if (nextNode != null)
		{
			List<BoxView> elements = pageModel.findBoxViewNodes(nextNode);
			BoxView elt = elements == null ? null : elements.get(0);
			if (elt != null)
			{
				int maxHeight = Integer.MAX_VALUE;
				CssLength maxHeightLength = elt.getMaxHeightValue();
				if (maxHeightLength == null || maxHeightLength.isAuto())
				{
					CssLength heightLength = elt.getHeightComputedValue();
					if (heightLength.isAuto())
					{
						return maxHeight;
					} else
					{
						maxHeight = heightLength.getIntValue();
					}
				} else
				{
					maxHeight = maxHeightLength.getIntValue();
				}
				if (maxHeight > Integer.MAX_VALUE)
				{
					maxHeight = Integer.MAX_VALUE;
				}
				return maxHeight;
			}
		}
		return 0;
	}

	public BoxView firstFlowBox(FlowRegionBox flowRegion)
	{
		BoxView element = (BoxView) flowRegion.getParent();
		Node node = element.getNode();
		List<BoxView> elementFlowBoxes = null;
		// Mirror of nextFlowBox: walks to later entries until one has views, then returns the
		// first view that is not generated content.
		do
		{
			node = flowCache.nextFlowNode(element.getFlowFromName(), node);

			elementFlowBoxes = pageModel.findBoxViewNodes(node);
		} while (elementFlowBoxes == null && node != null);
		if (elementFlowBoxes != null)
		{
			for (int i = 0; i < elementFlowBoxes.size(); i++)
			{
				BoxView result = elementFlowBoxes.get(i);
				if (!result.isGeneratedContent())
				{
					return result;
				}
			}
		}
		return null;
	}

	public FlowRegionBox findRegionFlowBox(BoxView parent, boolean fromFirst)
	{
		if (parent != null)
		{
			// Starts at the first or last child, follows getNextSibling, and returns the first box
			// reporting isRegionFlowContentBox. A null parent or no such child gives null.
			BoxView box = fromFirst ? (BoxView) parent.getFirstChild() : (BoxView) parent.getLastChild();
			while (box != null)
			{
				if (box.isRegionFlowContentBox())
				{
					return (FlowRegionBox) box;
				}
				box = fromFirst ? (BoxView) box.getNextSibling() : (BoxView) box.getNextSibling();
			}

		}
		return null;
	}

	/**
	 * Adds a new flow box to the given parent at the next available position.
	 * 
	 * @param sourceFlowRegion The region box to clone.
	 * @param parent The parent box that will be inserted to.
	 * @return an equivalent flow region for parent.
	 */
	public FlowRegionBox insertFlowBox(FlowRegionBox sourceFlowRegion, BoxView parent)
	{
		// The clone goes before the first child that is not before-generated content. If every
		// child is such content, the reference child passed to insert is null.
		FlowRegionBox flowBox = (FlowRegionBox) sourceFlowRegion.cloneBoxViewNode();
		if (parent.hasChildren())
		{
			BoxView child = (BoxView) parent.getFirstChild();
			// skip the boxes generated before the content
			while (child != null && isBeforeGeneratedContent(child))
			{
				child = (BoxView) child.getNextSibling();
			}
			parent.insert(flowBox, child, true);
		} else
		{
			parent.appendChild(flowBox);
		}
		return flowBox;
	}

	private boolean isBeforeGeneratedContent(BoxView child)
	{
		// && binds tighter than ||, so an anonymous box counts only when its first child is
		// before-generated content. getFirstChild is reached only after isAnonymous is true.
		return child.isDOMBeforeGeneratedContent()
			|| child.isAnonymous()
			&& child.getFirstChild().isDOMBeforeGeneratedContent();
	}

	public List<FlowEntry> flowEntries(String name)
	{
		// A name that Strings.isEmpty rejects returns null without querying the entry cache.
		return !Strings.isEmpty((CharSequence) name) ? entryCache.getEntries(name)
			: null;
	}

	public ViewRoot getView()
	{
		return pageModel;
	}

	FlowCache getFlowCache()
	{
		return flowCache;
	}

	FlowEntryCache getEntryCache()
	{
		return entryCache;
	}

	/**
	 * Invalidates any boxes linked to the given flow.
	 */
	private class FlowTreeListener implements CssRuleListener
	{

		@Override
		public void onAdded(BoxView box)
		{
			// Adding a region box invalidates the boxes of every element pulling from the same
			// flow.
			if (box.isRegionBoxSemantic())
			{
				invalidateFlow(box.getFlowFromName());
			}
		}

		@Override
		public void onRemoved(BoxView box)
		{

			// the removed element is a flow container
			if (box.isRegionBoxSemantic())
			{
				FlowRegionBox regionBox = findRegionFlowBox(box, true);
				// the removed element has a flow region
				if (regionBox != null && regionBox.hasChildren())
				{
					// With no box-creating entry left before the removed node, later regions are
					// cleared; otherwise NextTwinLayout resumes layout from the region's first
					// descendant.
					if (isFlowExhausted(box.getFlowFromName(), box.getNode()))
					{
						// there is no more content to display
						invalidateFlowElements(box.getFlowFromName());
					} else
					{
						NextTwinLayout layout = new NextTwinLayout(pageModel);
						ColumnBoxContext ctx = new ColumnBoxContext(regionBox.getFirstDescendant());
						layout.setView(ctx);
						layout.execute();
					}
				}
			}
		}

		private void invalidateFlowElements(String flowName)
		{
			List<Element> entries = getFlowCache().getEntries(flowName);
			if (entries != null)
			{
				// The first entry keeps its boxes. Each later element has the region flow box of
				// its region views detached, and every one of its views is set to layout state 1.
				boolean first = true;
				for (Element node : entries)
				{
					if (!first)
					{
						List<BoxView> nodeViews = pageModel.findBoxViewNodes(node);
						if (nodeViews != null)
						{
							for (BoxView view : nodeViews)
							{
								if (view.isRegionBoxSemantic())
								{
									FlowRegionBox flowBox = findRegionFlowBox(view, true);
									if (flowBox != null)
									{
										flowBox.detachSingle();
									}
								}
								view.setLayoutState((short) 1);
							}
						}
					}
					first = false;
				}

			}
		}
	}

}
