package com.dallator.edf.changes;

import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.BoundaryRelation;
import com.dallator.util.dom.NodeRange;
import com.dallator.util.dom.MarkMatcher;
import com.dallator.util.dom.HandlerList;

/**
 * Settings for ChangeCollector: which range relation selects changes, what is returned for each,
 * and filters that exclude changes.
 */
public class ChangeCollectorConfig
{
	/** Constant indicating that the return type of the {@code ChangeCollectorConfig} is undefined. */
	public static final int RETURN_TYPE_UNDEFINED = 0;
	/** Constant indicating that collected change {@link NodeRange sections} are returned. */
	public static final int RETURN_TYPE_SECTION = 1;
	/** Constant indicating that start nodes of collected change {@link NodeRange sections} are returned. */
	public static final int RETURN_TYPE_SECTION_START_NODE = 2;
	/** Constant indicating that end nodes of collected change {@link NodeRange sections} are returned. */
	public static final int RETURN_TYPE_SECTION_END_NODE = 3;
	/** Constant indicating that start and end nodes of collected change {@link NodeRange sections} are returned. */
	public static final int RETURN_TYPE_SECTION_NODES = 4;
	/** Constant indicating that authors of collected change {@link NodeRange sections} are returned. */
	public static final int RETURN_TYPE_AUTHOR = 5;
	/** Constant indicating that dates of collected change {@link NodeRange sections} are returned. */
	public static final int RETURN_TYPE_DATE = 6;
	/** Constant indicating that types of collected change {@link NodeRange sections} are returned. */
	public static final int RETURN_TYPE_TYPE = 7;

	private BoundaryRelation rangeRelation = BoundaryRelation.PRECEDING;
	private int returnType = RETURN_TYPE_UNDEFINED; // undefined: the collector falls back to the default config
	/** List of section handlers invoked for each change section; a section for which
	 *  they return {@code true} is filtered out. */
	private HandlerList changeFilters;

	// ==================================================
	// INIT
	// ==================================================

	public ChangeCollectorConfig()
	{
	}

	/**
	 * Copies the filter entries into a new list, so adding or removing filters on the copy does
	 * not affect the source.
	 */
	public ChangeCollectorConfig( ChangeCollectorConfig source )
	{
		setRangeRelation( source.getRangeRelation() );
		setReturnType( source.getReturnType() );

		for ( int i = 0, entryCount = source.getChangeFilterCount(); i < entryCount; i++ )
		{
			addChangeFilter( source.getChangeFilter( i ) );
		}
	}

	// ==================================================
	// PROPERTIES
	// ==================================================

	public final void setRangeRelation( BoundaryRelation relation )
	{
		rangeRelation = relation;
	}

	public final BoundaryRelation getRangeRelation()
	{
		return rangeRelation;
	}

	/** Sets the requested return type. The constants {@code RETURN_TYPE_XXX}
	  * must be used.
	  * @exception IllegalArgumentException if the parameter is not a valid return
	  * type. (The parameter is lesser than {@code RETURN_TYPE_UNDEFINED} or greater
	  * than {@code RETURN_TYPE_TYPE}) */
	public final void setReturnType( int returnType )
	{
		// Accepts 0 to 7, the RETURN_TYPE_UNDEFINED through RETURN_TYPE_TYPE constants.
		if ( returnType < 0 || returnType > 7 )
			throw new IllegalArgumentException( "Invalid return type: " + returnType );

		this.returnType = returnType;
	}

	public final int getReturnType()
	{
		return returnType;
	}

	/** Adds a section handler to the list of change filters. */
	public final boolean addChangeFilter( MarkMatcher changeFilter )
	{
		if ( changeFilter != null )
		{
			if ( changeFilters == null ) changeFilters = new HandlerList();

			return changeFilters.addHandler( changeFilter );
		}
		else
		{
			return false;
		}
	}

	public final boolean removeChangeFilter( MarkMatcher changeFilter )
	{
		return changeFilters != null ? changeFilters.removeHandler( changeFilter ) : false;
	}

	/** Removes all change filters from this {@code ChangeCollectorConfig}. */
	public final boolean removeAllChangeFilters()
	{
		return changeFilters != null ? changeFilters.clearHandlers() : false;
	}

	/** Returns the number of sections handlers in the list of section filters. */
	public final int getChangeFilterCount()
	{
		return changeFilters != null ? changeFilters.handlerCount() : 0;
	}

	/** Returns the section handler at the specified index. */
	public final MarkMatcher getChangeFilter( int index )
	{
		return changeFilters != null ? changeFilters.getHandler( index ) : null;
	}

	// ==================================================
	// OTHER
	// ==================================================

	/** Returns whether the specified {@code change} is filtered out by the change filters. */
	public final boolean filterChange( NodeRange change )
	{
		return changeFilters != null ? changeFilters.matches( change ) : false;
	}

	/** Returns whether the specified {@code object} is another {@code ChangeCollectorConfig} that has
	  * the same return type, range relation and change filters. */
	public boolean equals( Object object )
	{
		if ( object == this ) return true;

		if ( object instanceof ChangeCollectorConfig )
		{
			ChangeCollectorConfig other = (ChangeCollectorConfig) object;

			return other.returnType == returnType &&
				SystemToolkit.objectEquals( other.rangeRelation, rangeRelation ) &&
				SystemToolkit.objectEquals( other.changeFilters, changeFilters );
		}

		return false;
	}

	public int hashCode()
	{
		// Equal configs share return type, relation and filters, so this hash, built from the same
		// fields, stays consistent with equals.
		int hash = returnType * 9371;

		if ( rangeRelation != null ) hash += rangeRelation.hashCode();
		if ( changeFilters != null ) hash += changeFilters.hashCode();

		return hash;
	}

	/** Returns a copy of this ChangeCollectorConfig object. */
	public Object clone()
	{
		return new ChangeCollectorConfig( this );
	}

	public String toString()
	{
		StringBuffer buffer;

		buffer = new StringBuffer();
		buffer.append( SystemToolkit.getSimpleClassName( getClass() ) );
		buffer.append( "[rangeRelation=\"" );
		buffer.append( rangeRelation );
		buffer.append( "\",returnType=\"" );
		buffer.append( returnTypeName( returnType ) );
		buffer.append( "\",changeFilter=" );
		// With no filters nothing follows the equals sign.
		if ( changeFilters != null && changeFilters.handlerCount() > 0 ) buffer.append( changeFilters.toString() );
		buffer.append( "]" );

		return buffer.toString();
	}

	// ==================================================
	// CLASS
	// ==================================================

	/** Creates a ChangeCollectorConfig with {@link BoundaryRelation#INTERSECTION INTERSECTION} range relation
	  * and {@link #RETURN_TYPE_SECTION RETURN_TYPE_SECTION} return type. No change filters configured.
	  * This is the default config. */
	public static ChangeCollectorConfig createDefaultConfig()
	{
		ChangeCollectorConfig defaultConfig = new ChangeCollectorConfig();
		defaultConfig.setReturnType( RETURN_TYPE_SECTION );
		return defaultConfig;
	}

	/**
	 * Throws IllegalArgumentException for a type outside 0..7.
	 */
	public static ChangeCollectorConfig createReturnTypeConfig( int type )
	{
		ChangeCollectorConfig collectorConfig = new ChangeCollectorConfig();
		collectorConfig.setReturnType( type );
		return collectorConfig;
	}

	private static final String returnTypeName( int constant )
	{
		String value;

		switch ( constant )
		{
			case RETURN_TYPE_UNDEFINED: value = "UNDEFINED"; break;
			case RETURN_TYPE_SECTION: value = "SECTION"; break;
			case RETURN_TYPE_SECTION_START_NODE: value = "SECTION_START_NODE"; break;
			case RETURN_TYPE_SECTION_END_NODE: value = "SECTION_END_NODE"; break;
			case RETURN_TYPE_SECTION_NODES: value = "SECTION_NODES"; break;
			case RETURN_TYPE_AUTHOR: value = "AUTHOR"; break;
			case RETURN_TYPE_DATE: value = "DATE"; break;
			case RETURN_TYPE_TYPE: value = "TYPE"; break;
			// Unknown constants give null, printed as "null" by toString.
			default: value = null; break;
		}

		return value;
	}
}
