/*
 * Records, per origin box, an insertion-ordered set of boxes whose generated content depends on
 * it, and invalidates those dependents when a link is added, removed or released. The map is
 * created lazily on the first add and dropped entirely by clear, so each reader first checks for
 * null. Invalidation goes through ReferenceUtil.invalidate, which refreshes either generated text
 * or overflow.
 */
package com.dallator.xml.core.view.pseudocontent;

import com.dallator.xml.core.view.layout.LayoutBox;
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
   * Null until the first addDependent and again after clear; the linked collections keep insertion
   * order for keys and sets.
   */
  private Map<LayoutBox, Set<LayoutBox>> dependents;


  public void clear()
  {
    this.dependents = null;
  }


  public boolean isEmpty()
  {
    return this.dependents == null || this.dependents.isEmpty();
  }


  public Map<LayoutBox, Set<LayoutBox>> getDependents()
  {
    return this.dependents;
  }


  public boolean hasDependentsOf( final LayoutBox originator )
  {
    return this.dependents != null && this.dependents.containsKey( originator );
  }


  public void addDependent( final LayoutBox originator, final LayoutBox dependent )
  {
    // dList stays null when the map is new or empty, which forces a fresh set for the originator
    // below.
    Set<LayoutBox> dList = null;
    if ( this.dependents == null )
    {
      this.dependents = new LinkedHashMap<LayoutBox, Set<LayoutBox>>();
    }
    else if ( !this.dependents.isEmpty() )
    {
      dList = this.dependents.get( originator );
    }
    if ( dList == null )
    {
      dList = new LinkedHashSet<LayoutBox>();
      this.dependents.put( originator, dList );
    }
    dList.add( dependent );
    // The dependent is invalidated even when it was already in the set.
    ReferenceUtil.invalidate( dependent );
  }


  public void releaseFor( final LayoutBox stale )
  {
    if ( this.dependents != null && !this.dependents.isEmpty() )
    {
      if ( this.dependents.containsKey( stale ) )
      {
        // The whole entry is removed, so later releaseFor calls for the same box do nothing until
        // it is added again.
        final Set<LayoutBox> dependents = this.dependents.remove( stale );
        for ( final LayoutBox depBoxView : dependents )
        {
          ReferenceUtil.invalidate( depBoxView );
        }
      }
    }
  }


  public void removeDependent( final LayoutBox deadBox, final LayoutBox deadClient )
  {
    if ( this.dependents != null )
    {
      final Set<LayoutBox> dList = this.dependents.get( deadBox );
      if ( dList != null )
      {
        dList.remove( deadClient );
        ReferenceUtil.invalidate( deadClient );
        // Dropping an empty set makes hasDependentsOf false once an origin has no clients left.
        if ( dList.isEmpty() )
        {
          this.dependents.remove( deadBox );
        }
      }
    }
  }


  public void releaseRange( final ValueRange<?> minRange, final ValueRange<?> maxRange )
  {
    if ( this.dependents != null && !this.dependents.isEmpty() )
    {
      for ( final Map.Entry<LayoutBox, Set<LayoutBox>> entry : this.dependents.entrySet() )
      {
        final LayoutBox atomBox = entry.getKey();
        Set<LayoutBox> dList = null;
        // Skips an origin when compareByOrder of the min bound's node against it is positive, or
        // that of the max bound's node is negative; a null bound leaves that side open. Entries
        // are invalidated but never removed.
        if ( ( minRange != null ) && ( OrderedItemList.compareByOrder( minRange.getNode(), atomBox ) > 0 ) )
        {
          continue;
        }
        if ( ( maxRange != null ) && ( OrderedItemList.compareByOrder( maxRange.getNode(), atomBox ) < 0 ) )
        {
          continue;
        }
        dList = entry.getValue();
        if ( dList == null || dList.isEmpty() )
        {
          continue;
        }
        for ( final LayoutBox client : dList )
        {
          if ( client != null )
          {
            ReferenceUtil.invalidate( client );
          }
        }
      }
    }
  }


  public void releaseEverything()
  {
    if ( this.dependents != null && !this.dependents.isEmpty() )
    {
      for ( final Set<LayoutBox> clients : this.dependents.values() )
      {
        if ( clients == null )
        {
          continue;
        }
        for ( final LayoutBox client : clients )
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
