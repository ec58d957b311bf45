/*
 * Indexes, per flow name, the elements whose computed style pulls content from that flow, ordered
 * by document position. FlowManager supplies the key: flowNameOfElement when a node is tracked,
 * and flowNameFromStyle when a style changes. Both give a name only from -ro-flow-from. The two
 * listener classes returned by the factory methods feed addEntry and removeEntry on this cache.
 * previousFlowNode and nextFlowNode then step through one flow's list.
 */
package com.dallator.xml.core.view.css.flow;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.listener.CssIndexCache;
import com.dallator.xml.core.view.css.listener.NodeTrackingListener;
import com.dallator.xml.core.view.css.listener.StyleChangeListener2;

import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FlowCache extends CssIndexCache<String, Element>
{

	public FlowCache(FlowManager flowManager)
	{
		super(flowManager);
		// Compares elements as boundary points (parent node plus child index), so entries of a
		// flow are ranked in document order.
		setComparator(new Comparator<Element>()
		{

			@Override
			public int compare(Element e1, Element e2)
			{
				return BoundaryPoint
				.compare(new BoundaryPoint(e1.getParentNode(), DomUtil.getChildIndex(e1)), new BoundaryPoint(e2
						.getParentNode(), DomUtil.getChildIndex(e2)));
			}
		});

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dallator.xml.core.view.css.listener.CssIndexCache#createNodeListener
	 * ()
	 */
	@Override
	protected NodeTrackingListener<String, Element> createNodeListener()
	{
		return new ElementKeyStrategy(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dallator.xml.core.view.css.listener.CssIndexCache#createStyleListener
	 * ()
	 */
	@Override
	protected StyleChangeListener2<String, Element> createStyleListener()
	{
		return new ElementValueStrategy(this);
	}

	/**
	 * Returns the entry just before node. The result is null when the flow has no list, when node
	 * is first, or when node is absent: indexOf gives -1, so idx - 1 is -2. With entries [a, b,
	 * c], node b yields a.
	 */
	public Node previousFlowNode(String flowName, Node node)
	{
		List<Element> elements = getEntries(flowName);
		if (elements != null)
		{
			int idx = elements.indexOf(node);
			if (idx - 1 >= 0)
			{
				return elements.get(idx - 1);
			}
		}
		return null;
	}

	/**
	 * Returns the entry just after node, or null when node is last or the flow has no list. An
	 * absent node gives idx -1, so idx + 1 is 0 and the first entry comes back: with [a, b, c] and
	 * an untracked node, the result is a.
	 */
	public Node nextFlowNode(String flowName, Node node)
	{
		List<Element> elements = getEntries(flowName);
		if (elements != null)
		{
			int idx = elements.indexOf(node);
			if (idx + 1 < elements.size())
			{
				return elements.get(idx + 1);
			}
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dallator.xml.core.view.css.listener.CssIndexCache#toArray(java.util
	 * .List)
	 */
	@Override
	protected Element[] toArray(List<Element> list)
	{
		return list.toArray(new Element[list.size()]);
	}

	private class ElementKeyStrategy extends NodeTrackingListener<String, Element>
	{

		public ElementKeyStrategy(FlowCache owner)
		{
			super(owner);
		}

		@Override
		protected String createItem(Element element)
		{
			// Uses the element's own style, with no pseudo-element. The key is null when its
			// content value does not select a flow.
			return owner.getContext().flowNameOfElement(element, null);
		}

		@Override
		protected void onItemAdded(String flowName, Element element)
		{
			owner.addEntry(flowName, element);
		}

		@Override
		protected boolean removeItem(String flowName, Element element)
		{
			return owner.removeEntry(flowName, element);
		}

	}

	private class ElementValueStrategy extends StyleChangeListener2<String, Element>
	{

		public ElementValueStrategy(FlowCache owner)
		{
			super(owner);
		}

		@Override
		protected void onStyleAdded(String flowName, Element node)
		{
			owner.addEntry(flowName, node);

		}

		@Override
		protected void onStyleRemoved(String flowName, Element node)
		{
			owner.removeEntry(flowName, node);

		}

		@Override
		protected void onStyleUnchanged(String flowName, Element node)
		{
			// Removal runs before addition, so the element passes through addEntry afresh rather
			// than being added beside its old entry.
			onStyleRemoved(flowName, node);
			onStyleAdded(flowName, node);
		}

		@Override
		protected String extractStyle(ComputedCSSStyleDeclaration style)
		{
			return owner.getContext().flowNameFromStyle(style);
		}

	}

}
