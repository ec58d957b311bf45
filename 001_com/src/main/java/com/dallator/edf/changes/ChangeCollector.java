/*
 * Gathers the tracked changes lying in one or more ranges and returns them, or one property of
 * each, as a collection. collect and find store the call's settings in instance fields, let the
 * change list iterate with a ChangeHandlerImpl matcher, and reset those fields in a finally block.
 * The matcher drops changes the config's filters reject, maps each remaining change by the
 * resolved return type and adds each value once. Because call state sits in fields shared with the
 * inner handler, one collector serves one collect or find at a time.
 */
package com.dallator.edf.changes;

import com.dallator.util.dom.Collector;
import com.dallator.util.dom.RangeLocation;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.xml.sourceloader.XHTMLToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import com.dallator.w3c.dom.html.HTMLDocument;
import org.w3c.dom.ranges.Range;

public class ChangeCollector extends Collector
{
	/**
	 * Supplies range relation and return type when a call passes no config or one whose return
	 * type is undefined.
	 */
	private static final ChangeCollectorConfig defaultConfig = ChangeCollectorConfig.createDefaultConfig();
	final ChangeList changeList;
	ChangeCollectorConfig config;
	MarkMatcher handler;
	int returnType;
	ChangeConfig changeConfig;
	/**
	 * Target of the current call: the caller's collection, or an ArrayList created on the first
	 * accepted value; null between calls.
	 */
	Collection results;
	/**
	 * Tracks only what the current call added, so duplicates within a call are dropped but entries
	 * already in a caller's uncleared collection are not checked.
	 */
	HashSet seenObjects;
	boolean singleResult;

	// ==================================================
	// INIT
	// ==================================================

	public ChangeCollector( ChangeList changeList )
	{
		if ( changeList == null ) throw new IllegalArgumentException( "changeList may not be null" );
		this.changeList = changeList;
	}

	// ==================================================
	// PROPERTIES
	// ==================================================

	public final ChangeList getChangeList()
	{
		return changeList;
	}

	// ==================================================
	// COLLECTOR
	// ==================================================

	public Collection collect( Range range, boolean includeBoundary, Collection resultCollection, boolean clearResultCollection,  Object collectorConfig )
	{
		// Clearing comes before iteration, so with clearResultCollection the caller's collection
		// ends up holding only this call's results.
		if ( clearResultCollection && resultCollection != null ) resultCollection.clear();

		try
		{
			results = resultCollection;

			if ( changeList != null )
			{
				config = (ChangeCollectorConfig) collectorConfig;
				init();
				changeList.iterate( range, handler, includeBoundary, RangeLocation.BEFORE_AFTER, resolveRangeRelation() );
			}

			// Null when no collection was passed and nothing was added.
			return results;
		}
		finally
		{
			reset();
		}
	}

	public Collection collect( Range[] rangeList, boolean includeBoundary, Collection resultCollection, boolean clearResultCollection,  Object collectorConfig )
	{
		if ( clearResultCollection && resultCollection != null ) resultCollection.clear();

		try
		{
			results = resultCollection;

			if ( changeList != null )
			{
				config = (ChangeCollectorConfig) collectorConfig;
				init();
				changeList.iterate( rangeList, handler, includeBoundary, RangeLocation.BEFORE_AFTER, resolveRangeRelation() );
			}

			return results;
		}
		finally
		{
			reset();
		}
	}

	public Object find( Range range, boolean includeBoundary, Object collectorConfig )
	{
		try
		{
			if ( changeList == null ) return null;

			// With singleResult set, the matcher answers true for each accepted change instead of
			// false.
			singleResult = true;
			config = (ChangeCollectorConfig) collectorConfig;
			init();
			changeList.iterate( range, handler, includeBoundary, RangeLocation.BEFORE_AFTER, resolveRangeRelation() );

			// results starts null after the last reset, so any value found sits in a fresh
			// ArrayList and the first one is returned.
			return results == null ? null : ( (ArrayList) results ).get( 0 );
		}
		finally
		{
			singleResult = false;
			reset();
		}
	}

	public Object find( Range[] rangeList, boolean includeBoundary, Object collectorConfig )
	{
		try
		{
			if ( changeList == null ) return null;

			singleResult = true;
			config = (ChangeCollectorConfig) collectorConfig;
			init();
			changeList.iterate( rangeList, handler, includeBoundary, RangeLocation.BEFORE_AFTER, resolveRangeRelation() );

			return results == null ? null : ( (ArrayList) results ).get( 0 );
		}
		finally
		{
			singleResult = false;
			reset();
		}
	}

	public Node getDocumentRoot()
	{
		Document document;

		if ( changeList != null && ( document = changeList.getDocument() ) != null )
		{
			// An HTML document uses its body as root; any other document uses its document
			// element.
			return document instanceof HTMLDocument ? XHTMLToolkit.getBody( document ) : document.getDocumentElement();
		}

		return null;
	}

	// ==================================================
	// OTHER
	// ==================================================

	private void init()
	{
		if ( handler == null ) handler = new ChangeHandlerImpl();
		returnType = resolveReturnType();
		changeConfig = (ChangeConfig) changeList.getSectionConfig();
	}

	private void reset()
	{
		config = null;
		results = null;
		changeConfig = null;
		if ( seenObjects != null ) seenObjects.clear();
	}

	private BoundaryRelation resolveRangeRelation()
	{
		return config != null ? config.getRangeRelation() : defaultConfig.getRangeRelation();
	}

	private int resolveReturnType()
	{
		int returnType;

		// No config, or one left at RETURN_TYPE_UNDEFINED, falls back to the default config's
		// return type, RETURN_TYPE_SECTION.
		return config != null && ( returnType = config.getReturnType() ) != ChangeCollectorConfig.RETURN_TYPE_UNDEFINED
			? returnType : defaultConfig.getReturnType();
	}

	// ==================================================
	// INNER CLASSES
	// ==================================================

	final class ChangeHandlerImpl implements MarkMatcher
	{
		public boolean matches( NodeRange change )
		{
			// A change the config's filters reject returns false before anything is added.
			if ( config != null && config.filterChange( change ) ) return false;

			// A return type outside these cases adds nothing.
			switch ( returnType )
			{
				case ChangeCollectorConfig.RETURN_TYPE_SECTION: addResult( change ); break;
				case ChangeCollectorConfig.RETURN_TYPE_SECTION_START_NODE: addResult( change.getStart() ); break;
				case ChangeCollectorConfig.RETURN_TYPE_SECTION_END_NODE: addResult( change.getEnd() ); break;
				// Start and end both go in; if they are equal the set keeps one copy.
				case ChangeCollectorConfig.RETURN_TYPE_SECTION_NODES: addResult( change.getStart() ); addResult( change.getEnd() ); break;
				case ChangeCollectorConfig.RETURN_TYPE_AUTHOR: addResult( changeConfig.getAuthor( change ) ); break;
				case ChangeCollectorConfig.RETURN_TYPE_DATE: addResult( changeConfig.getDate( change ) ); break;
				case ChangeCollectorConfig.RETURN_TYPE_TYPE: addResult( changeConfig.getType( change ) ); break;
			}

			return singleResult;
		}

		private void addResult( Object object )
		{
			if ( seenObjects == null ) seenObjects = new HashSet();

			// HashSet.add returns false for a value already seen, so three changes by one author
			// under RETURN_TYPE_AUTHOR yield that author once.
			if ( seenObjects.add( object ) )
			{
				if ( results == null ) results = new ArrayList();
				results.add( object );
			}
		}
	}
}
