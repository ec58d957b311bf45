/*
 * Resolves CSS region flows: readFlowName finds the named flow an element's box reads from, and
 * parseFlowInto finds the flow an element is sent into. Two RunningIndex maps hold these by flow
 * name and are built lazily on the first getFlowGroup or getFlowIntoGroup call. That build walks
 * the document element's subtree and does not descend into hidden elements. The DOM callbacks
 * patch an index only after it is built, and clearIndex drops both maps so the next lookup
 * rebuilds them. Region navigation searches a name's group for elements whose boxes findFlowEntry
 * accepts.
 */
package com.dallator.xml.core.view.flow;

import com.dallator.css.CssProperty;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FormatterFactory;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.running.RunningGroup;
import com.dallator.xml.core.view.running.RunningIndex;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class FlowRegionResolver extends BoxContextHolder
{
	/**
	 * Elements whose computed style yields a flow-from name, grouped by that name.
	 */
	private final RunningIndex<Element> flowElements = new RunningIndex<>();

	/**
	 * While false, DOM callbacks skip this index, because the next lookup builds it from the
	 * current tree.
	 */
	private boolean flowsIndexed;

	/**
	 * NamedElement entries for elements with a usable flow-into value, grouped by flow name.
	 */
	private final RunningIndex<NamedElement> flowIntoIndex = new RunningIndex<>();

	private boolean flowIntoIndexed;

	public FlowRegionResolver(ViewRoot cntxt)
	{
		super( cntxt );
	}

	public void invalidate()
	{
		clearIndex();
	}

	public void clearIndex()
	{
		flowsIndexed = false;
		flowElements.clear();
		flowIntoIndexed = false;
		flowIntoIndex.clear();
	}

	/**
	 * Returns null unless the box type supports REGION, the box has an element and no pseudo
	 * class, a flow name is found, and its computed display counts as block-like.
	 */
	public String getFlowName( LayoutBox box )
	{
		if ( !FormatterFactory.supportsBox( BoxType.REGION, box.getBoxType() ) )
			return null;
		if ( box.getElement() == null || box.hasAnyPseudoClass() )
			return null;

		String flowName = readFlowName( box.getBoxInfo() );
		if ( flowName == null )
			return null;

		CssKeyword display = getFormatterFactory().computeDisplay( box );
		if ( !getFormatterFactory().isBlockLikeBox( box, display, false ) )
			return null;

		return flowName;
	}

	public String getFlowNameFor( Element elm, CascadedStyle style )
	{
		return elm == null || style == null? null : readFlowName( style );
	}

	public String getFlowNameOf( Element elm )
	{
		return elm != null ? readFlowName( getLayoutContext().getComputedStyle2( elm ) ) : null;
	}

	/**
	 * A flow name counts only when content is none or normal; a flow-from of none, a non-ident
	 * value or an empty string also yields null.
	 */
	private String readFlowName( CascadedStyle style )
	{
		ComputedValue value = style.getValue( CssProperty.CONTENT );
		if ( !(value.isIdentValue( CssKeyword.NONE ) || value.isIdentValue( CssKeyword.NORMAL )) )
			return null;

		value = style.getValue( CssProperty.RO_FLOW_FROM );
		if ( value == null || !value.isIdent() || value.isIdentValue( CssKeyword.NONE ) )
			return null;

		String result = value.getStringValue();
		return result != null && !result.isEmpty() ? result : null;
	}

	public NamedElement getFlowInto( LayoutBox box )
	{
		if ( box == null )
			return null;

		Element elm = box.getElement();
		if ( elm == null || box.hasAnyPseudoClass() )
			return null;

		return getFlowIntoFor( elm, box.getBoxInfo() );
	}

	public boolean isFlowTarget( Node node )
	{
		if ( node == null || node.getNodeType() != Node.ELEMENT_NODE )
			return false;

		NamedElement namedElm = getFlowIntoOf( (Element)node );
		return namedElm != null && !namedElm.isNotContent();
	}

	public NamedElement getFlowIntoOf( Element elm )
	{
		if (elm == null) return null;
		return getFlowIntoFor( elm, getLayoutContext().getComputedStyle2( elm ) );
	}

	public NamedElement getFlowIntoFor( Element elm, CascadedStyle style )
	{
		if ( elm == null || style == null )
			return null;

		ComputedValue value = style.getValue( CssProperty.RO_FLOW_INTO );
		return parseFlowInto( elm, value );
	}

	/**
	 * One item needs a usable ident, e.g. "article" gives NamedElement(elm, "article", false).
	 * With two items the second must be content (true) or element (false). Any other item count or
	 * keyword gives null.
	 */
	private NamedElement parseFlowInto( Element elm, ComputedValue value )
	{
		int count = value.getItemCount();
		if ( count == 1 )
		{
			String id = readFlowIdent( value.getItemAt( 0 ) );
			return id != null ? new NamedElement( elm, id, false ) : null;
		}
		else if ( count == 2 )
		{
			String id = readFlowIdent( value.getItemAt( 0 ) );
			if ( id == null )
				return null;

			value = value.getItemAt( 1 );
			if ( !value.isIdent() )
				return null;

			if ( value.isIdentValue( CssKeyword.CONTENT ) )
				return new NamedElement( elm, id, true );
			else if ( value.isIdentValue( CssKeyword.ELEMENT ) )
				return new NamedElement( elm, id, false );
		}
		return null;
	}

	private String readFlowIdent( ComputedValue value )
	{
		if ( value == null || !value.isIdent() )
			return null;
		CssKeyword keyword = value.getIdentValue();
		// CSS-wide and reserved keywords are never taken as flow names.
		if ( keyword == CssKeyword.NONE || keyword == CssKeyword.INHERIT || keyword == CssKeyword.DEFAULT
			|| keyword == CssKeyword.AUTO || keyword == CssKeyword.INITIAL )
			return null;
		String result = value.getStringValue();
		return result != null && !result.isEmpty() ? result : null;
	}

	/**
	 * True when the region's element is in its flow's group and getFlowRegionBefore finds no entry
	 * for that name and element.
	 */
	public boolean hasFlowEntry( LayoutBox reg )
	{
		if ( reg == null || !reg.isRegion() )
			return false;
		String name = reg.getFlowFromName();
		if ( name == null || name.isEmpty() )
			return false;
		Element elm = reg.getElement();
		if ( elm == null )
			return false;

		RunningGroup<Element> group = getFlowGroup( name );
		return group != null && group.contains( elm ) && getFlowRegionBefore( name, elm ) == null;
	}

	public boolean hasFlowName( LayoutBox box )
	{
		if ( box == null || !box.isRegion() || box.getElement() == null )
			return false;
		String name = box.getFlowFromName();
		return name != null && !name.isEmpty();
	}

	// --------------------------------------------------
	// region flow box utils
	// --------------------------------------------------

	public LayoutBox getRegionParent( RegionBox reg )
	{
		return reg != null ? reg.getParent() : null;
	}

	public RegionBox getFlowOwner( LayoutBox container )
	{
		// Returns the first child whose isRegionFlowContent holds, cast to RegionBox, or null when
		// there is none.
		return container != null? (RegionBox)container.findFirstChild( child -> child.isRegionFlowContent() ) : null;
	}

	public LayoutBox getFlowOfRegion( RegionBox reg )
	{
		LayoutBox container = getRegionParent( reg );
		return container != null ? getFlowStart( container.getFlowFromName() ) : null;
	}

	public LayoutBox getPreviousRegion( RegionBox reg )
	{
		return findPreviousFlowRegion( getRegionParent( reg ) );
	}

	public LayoutBox findPreviousFlowRegion( LayoutBox container )
	{
		return container != null ? getFlowRegionAfter( container.getFlowFromName(), container.getElement() ) : null;
	}

	public LayoutBox getNextRegion( RegionBox reg )
	{
		return findNextFlowRegion( getRegionParent( reg ) );
	}

	public LayoutBox findNextFlowRegion( LayoutBox container )
	{
		return container != null ? getFlowRegionBefore( container.getFlowFromName(), container.getElement() ) : null;
	}

	public LayoutBox getFlowStart( String name )
	{
		RunningGroup<Element> group = getFlowGroup( name );
		// Returns the box of the first element in the group for which findFlowEntry finds a box.
		return group != null ? group.findFirst( elm -> findFlowEntry( elm ) ) : null;
	}

	public LayoutBox getFlowRegionAfter( String name, Element elm )
	{
		if ( elm == null )
			return null;

		RunningGroup<Element> group = getFlowGroup( name );
		return group != null ? group.findAfter( elm1 -> findFlowEntry( elm1 ), elm ) : null;
	}

	private LayoutBox getFlowRegionBefore( String name, Element elm )
	{
		if ( elm == null )
			return null;

		RunningGroup<Element> group = getFlowGroup( name );
		return group != null ? group.findBefore( elm1 -> findFlowEntry( elm1 ), elm ) : null;
	}

	/**
	 * Checks the element's boxes in list order. The first box without content is returned only if
	 * hasFlowName holds; otherwise the result is null, and later boxes are never examined.
	 */
	private LayoutBox findFlowEntry( Element elm )
	{
		List<LayoutBox> regions = getContext().getBoxes( elm );
		if ( regions != null )
			for ( int i = 0, n = regions.size(); i < n; i++ )
			{
				LayoutBox container = regions.get( i );
				// the first box without content decides
				if ( !container.hasContent() )
					return hasFlowName( container ) ? container : null;
			}

		return null;
	}

	/**
	 * Walks from box itself up through its ancestors, skipping boxes with no flow-from name; any
	 * ancestor naming reg's flow makes it true.
	 */
	public boolean isInFlow( LayoutBox box, LayoutBox reg )
	{
		if ( box == null || reg == null || !reg.isRegion() )
			return false;

		String name = reg.getFlowFromName();
		if ( name == null )
			return false;

		for ( LayoutBox parent = box; parent != null; parent = parent.getParent() )
		{
			String str = parent.getFlowFromName();
			if ( str == null )
				continue;
			if ( str.equals(name) )
				return true;
		}
		return false;
	}

	/**
	 * Skips leading children that isEmptyRegion accepts and returns null when every child is
	 * skipped.
	 */
	public LayoutBox findFirstContentSibling( LayoutBox parent )
	{
		LayoutBox next = parent.getFirstChild();
		while ( next != null && isEmptyRegion( next ) )
			next = next.getNextSibling();
		return next;
	}

	/**
	 * A box with leading content counts at once. Otherwise the loop follows first children while
	 * they are rendered and tests the first unrendered box it reaches; running out of children
	 * gives false.
	 */
	private boolean isEmptyRegion( LayoutBox reg )
	{
		if ( reg.hasLeadingContent() )
			return true;
		for ( ; reg != null && reg.isRendered(); reg = reg.getFirstChild() );
		return reg != null && reg.hasLeadingContent();
	}

	public ArrayList<NamedElement> getFlowEntries( String name )
	{
		RunningGroup<NamedElement> group = getFlowIntoGroup( name );
		return group != null ? group.values() : null;
	}

	/**
	 * A null or empty name returns null without building the index.
	 */
	private RunningGroup<Element> getFlowGroup( String name )
	{
		if ( name == null || name.isEmpty() )
			return null;

		if ( !flowsIndexed )
		{
			// Set before the walk, so a missing document element leaves an empty index that stays
			// until clearIndex.
			flowsIndexed = true;
			Element elm = getContext().getDocumentElement3();
			if ( elm != null )
				indexFlowElements( elm );
		}

		return flowElements.groupNamed( name );
	}

	/**
	 * Only the inserted subtree is indexed; before the first build, the lazy walk picks it up
	 * instead.
	 */
	public void onNodeInserted( Node node )
	{
		if ( !flowsIndexed || !(node instanceof Element) )
			return;
		indexFlowElements( (Element)node );
	}

	/**
	 * Drops the entries of parent and of every element now under it.
	 */
	public void onChildRemoved( Node parent, Node deadChild )
	{
		if ( !flowsIndexed || flowElements.isEmpty() || !(parent instanceof Element) )
			return;
		unindexFlowElements( (Element)parent );
	}

	/**
	 * Entries for the subtree are removed and then rebuilt from the current computed styles, so a
	 * still-matching element is listed once.
	 */
	public void onNodeRemoved( Node node )
	{
		if ( !flowsIndexed || !(node instanceof Element) )
			return;
		Element elm = (Element)node;
		if ( !flowElements.isEmpty() )
			unindexFlowElements( elm );
		indexFlowElements( elm );
	}

	/**
	 * Returns true if any element in the subtree was added. A hidden element can itself be added,
	 * but its children are not visited.
	 */
	private boolean indexFlowElements( Element elm )
	{
		boolean needUpdate = false;

		String flowName = getFlowNameOf( elm );
		if ( flowName != null )
		{
			flowElements.add( elm, flowName, elm );
			needUpdate = true;
		}

		if ( !elm.hasChildNodes() || getLayoutContext().isHidden( elm, false ) )
			return needUpdate;

		for ( Node child = elm.getFirstChild(); child != null; child = child.getNextSibling() )
			if ( child.getNodeType() == Node.ELEMENT_NODE )
				needUpdate |= indexFlowElements( (Element)child );

		return needUpdate;
	}

	private void unindexFlowElements( Element elm )
	{
		flowElements.remove( elm );
		for ( Node child = elm.getFirstChild(); child != null; child = child.getNextSibling() )
			if ( child.getNodeType() == Node.ELEMENT_NODE )
				unindexFlowElements( (Element)child );
	}

	/**
	 * Built on demand like getFlowGroup, but against the flow-into index.
	 */
	private RunningGroup<NamedElement> getFlowIntoGroup( String name )
	{
		if ( name == null || name.isEmpty() )
			return null;

		if ( !flowIntoIndexed )
		{
			flowIntoIndexed = true;
			Element elm = getContext().getDocumentElement3();
			if ( elm != null )
				indexFlowIntoElements( elm );
		}

		return flowIntoIndex.groupNamed( name );
	}

	public void onIntoNodeInserted( Node node )
	{
		if ( !flowIntoIndexed || !(node instanceof Element) )
			return;
		indexFlowIntoElements( (Element)node );
	}

	public void onIntoChildRemoved( Node parent, Node deadChild )
	{
		if ( !flowIntoIndexed || flowIntoIndex.isEmpty() || !(parent instanceof Element) )
			return;
		unindexFlowIntoElements( (Element)parent );
	}

	public void onIntoNodeRemoved( Node node )
	{
		if ( !flowIntoIndexed || !(node instanceof Element) )
			return;
		Element elm = (Element)node;
		// Removes the subtree's entries first, then re-adds them, mirroring onNodeRemoved.
		if ( !flowIntoIndex.isEmpty() )
			unindexFlowIntoElements( elm );
		indexFlowIntoElements( elm );
	}

	/**
	 * Adds the NamedElement under its flow name, then recurses into child elements unless the
	 * element is hidden or childless; returns whether anything was added.
	 */
	private boolean indexFlowIntoElements( Element elm )
	{
		boolean needUpdate = false;

		NamedElement namedElm = getFlowIntoOf( elm );
		if ( namedElm != null )
		{
			flowIntoIndex.add( elm, namedElm.getName(), namedElm );
			needUpdate = true;
		}

		if ( !elm.hasChildNodes() || getLayoutContext().isHidden( elm, false ) )
			return needUpdate;

		for ( Node child = elm.getFirstChild(); child != null; child = child.getNextSibling() )
			if ( child.getNodeType() == Node.ELEMENT_NODE )
				needUpdate |= indexFlowIntoElements( (Element)child );

		return needUpdate;
	}

	private void unindexFlowIntoElements( Element elm )
	{
		flowIntoIndex.remove( elm );
		for ( Node child = elm.getFirstChild(); child != null; child = child.getNextSibling() )
			if ( child.getNodeType() == Node.ELEMENT_NODE )
				unindexFlowIntoElements( (Element)child );
	}
}
