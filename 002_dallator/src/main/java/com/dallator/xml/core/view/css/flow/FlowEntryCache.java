/*
 * Indexes, per flow name, the elements that feed content into that flow, stored as FlowEntry
 * values carrying element or content mode. Keys are two-string arrays {flow name, mode} built by
 * FlowManager.parseFlowNames from -ro-flow-into, for either a tracked element or a changed style.
 * The listener classes store each key as a new FlowEntry under key[0]. Removal builds another
 * FlowEntry and relies on FlowEntry.equals, which compares element identity and mode, to match the
 * stored one.
 */
package com.dallator.xml.core.view.css.flow;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.listener.CssIndexCache;
import com.dallator.xml.core.view.css.listener.NodeTrackingListener;
import com.dallator.xml.core.view.css.listener.StyleChangeListener2;

import java.util.List;

import org.w3c.dom.Element;

public class FlowEntryCache extends CssIndexCache<String[], FlowEntry>
{

	public FlowEntryCache(FlowManager flowManager)
	{
		super(flowManager);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dallator.xml.core.view.css.listener.CssIndexCache#createNodeListener
	 * ()
	 */
	@Override
	protected NodeTrackingListener<String[], FlowEntry> createNodeListener()
	{
		return new FlowEntryKeyStrategy(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dallator.xml.core.view.css.listener.CssIndexCache#createStyleListener
	 * ()
	 */
	@Override
	protected StyleChangeListener2<String[], FlowEntry> createStyleListener()
	{
		return new FlowEntryValueStrategy(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.dallator.xml.core.view.css.listener.CssIndexCache#toArray(java.util
	 * .List)
	 */
	@Override
	protected FlowEntry[] toArray(List<FlowEntry> list)
	{
		return list.toArray(new FlowEntry[list.size()]);
	}

	private class FlowEntryKeyStrategy extends NodeTrackingListener<String[], FlowEntry>
	{

		public FlowEntryKeyStrategy(FlowEntryCache owner)
		{
			super(owner);
		}

		@Override
		protected String[] createItem(Element element)
		{
			String[] result = owner.getContext().flowNamesOf(element);
			return result != null ? result : null;
		}

		@Override
		protected void onItemAdded(String[] name, Element node)
		{
			// Reads both slots without a length check, relying on parseFlowNames, which returns
			// exactly two strings or null. For "foo content" the entry goes under foo with
			// isContent true.
			owner.addEntry(name[0], new FlowEntry(node, name[1]));
		}

		@Override
		protected boolean removeItem(String[] name, Element node)
		{
			// A key of any other length is reported as not removed, and the cache is left
			// untouched.
			return name.length == 2 ? owner.removeEntry(name[0], new FlowEntry(node,
					name[1])) : false;
		}
	}

	private class FlowEntryValueStrategy extends StyleChangeListener2<String[], FlowEntry>
	{

		public FlowEntryValueStrategy(FlowEntryCache owner)
		{
			super(owner);
		}

		@Override
		protected void onStyleAdded(String[] name, Element node)
		{
			owner.addEntry(name[0], new FlowEntry(node, name[1]));

		}

		@Override
		protected void onStyleRemoved(String[] name, Element node)
		{
			// Same length guard as removeItem: a key that is not a pair removes nothing.
			if (name.length == 2)
			{
				owner.removeEntry(name[0], new FlowEntry(node, name[1]));
			}
		}

		@Override
		protected void onStyleUnchanged(String[] name, Element node)
		{
			// Rebuilds the entry from the current key. A mode other than content, for example
			// element, gives a FlowEntry whose isContent is false.
			onStyleRemoved(name, node);
			onStyleAdded(name, node);
		}

		@Override
		protected String[] extractStyle(ComputedCSSStyleDeclaration style)
		{
			return owner.getContext().flowIntoNames(style);
		}

	}
}
