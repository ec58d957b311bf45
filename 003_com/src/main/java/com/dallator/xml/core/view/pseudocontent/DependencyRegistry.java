package com.dallator.xml.core.view.pseudocontent;

import com.dallator.xml.core.view.layout.StyledElement;
import com.dallator.xml.core.view.scope.OrderedItemList;
import com.dallator.xml.core.view.scope.ValueRange;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the boxes that depend on the content of other (origin) boxes.
 */
public final class DependencyRegistry
{
  /**
   * Maps each origin box to the boxes that depend on it. Linked collections keep invalidation in
   * registration order. The map is created lazily and set back to null by clear().
   */
  private Map<StyledElement, Set<StyledElement>> dependents;


  public void clear()
  {
    this.dependents = null;
  }


  public boolean isEmpty()
  {
    return this.dependents == null || this.dependents.isEmpty();
  }


  /**
   * May return null. Gives the live map, not a copy.
   */
  public Map<StyledElement, Set<StyledElement>> getDependents()
  {
    return this.dependents;
  }


  public boolean hasDependentsOf( final StyledElement originator )
  {
    return this.dependents != null && this.dependents.containsKey( originator );
  }


  /**
   * Adding the same pair twice keeps one entry, but the dependent is invalidated on every call.
   */
  public void addDependent( final StyledElement originator, final StyledElement dependent )
  {
    Set<StyledElement> dList = null;
    if ( this.dependents == null )
    {
      this.dependents = new LinkedHashMap<StyledElement, Set<StyledElement>>();
    }
    else if ( !this.dependents.isEmpty() )
    {
      dList = this.dependents.get( originator );
    }
    if ( dList == null )
    {
      dList = new LinkedHashSet<StyledElement>();
      this.dependents.put( originator, dList );
    }
    dList.add( dependent );
    ReferenceUtil.invalidate( dependent );
  }


  /**
   * Drops the whole entry for the origin and invalidates each of its dependents once.
   */
  public void releaseFor( final StyledElement stale )
  {
    if ( this.dependents != null && !this.dependents.isEmpty() )
    {
      if ( this.dependents.containsKey( stale ) )
      {
        final Set<StyledElement> dependents = this.dependents.remove( stale );
        for ( final StyledElement depBoxView : dependents )
        {
          ReferenceUtil.invalidate( depBoxView );
        }
      }
    }
  }


  /**
   * Drops one pair and removes the origin once its set is empty, which keeps hasDependentsOf()
   * accurate. deadClient is invalidated whenever the origin has a set.
   */
  public void removeDependent( final StyledElement deadBox, final StyledElement deadClient )
  {
    if ( this.dependents != null )
    {
      final Set<StyledElement> dList = this.dependents.get( deadBox );
      if ( dList != null )
      {
        dList.remove( deadClient );
        ReferenceUtil.invalidate( deadClient );
        if ( dList.isEmpty() )
        {
          this.dependents.remove( deadBox );
        }
      }
    }
  }


  /**
   * Invalidates dependents of origins lying between the bounds in document order; a null bound
   * leaves that side open. Entries are kept. When compare(min, origin) > 0 the origin comes before
   * min and is skipped.
   */
  public void releaseRange( final ValueRange<?> minRange, final ValueRange<?> maxRange )
  {
    if ( this.dependents != null && !this.dependents.isEmpty() )
    {
      for ( final Map.Entry<StyledElement, Set<StyledElement>> entry : this.dependents.entrySet() )
      {
        final StyledElement atomBox = entry.getKey();
        Set<StyledElement> dList = null;
        if ( ( minRange != null ) && ( OrderedItemList.compare( minRange.getNode(), atomBox ) > 0 ) )
        {
          continue;
        }
        if ( ( maxRange != null ) && ( OrderedItemList.compare( maxRange.getNode(), atomBox ) < 0 ) )
        {
          continue;
        }
        dList = entry.getValue();
        if ( dList == null || dList.isEmpty() )
        {
          continue;
        }
        for ( final StyledElement client : dList )
        {
          if ( client != null )
          {
            ReferenceUtil.invalidate( client );
          }
        }
      }
    }
  }


  /**
   * Invalidates every dependent without removing any entries.
   */
  public void releaseEverything()
  {
    if ( this.dependents != null && !this.dependents.isEmpty() )
    {
      for ( final Set<StyledElement> clients : this.dependents.values() )
      {
        if ( clients == null )
        {
          continue;
        }
        for ( final StyledElement client : clients )
        {
          if ( client != null )
          {
            ReferenceUtil.invalidate( client );
          }
        }
      }
    }
  }
}
