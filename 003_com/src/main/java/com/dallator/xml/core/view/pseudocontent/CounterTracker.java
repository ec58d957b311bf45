/*
 * Keeps counter-style dependents in step with target-counter, target-counters and the read-only
 * counter-offset function as boxes enter or leave the href and resolver groups. For each matching
 * reference box it reads counter names from a box's content and looks up each counter's range in
 * the page counter manager. It then adds, releases or removes dependents on that range's counter
 * style.
 */
package com.dallator.xml.core.view.pseudocontent;

import com.dallator.css.CssFunction;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.counter.CounterRange;
import com.dallator.xml.core.view.counter.PageCounterManager;

import java.util.Collection;
import java.util.Objects;

public final class CounterTracker extends ReferenceTracker
{

  private final PageCounterManager counterManager;


  public CounterTracker( final PageCounterManager counterManager )
  {
    this.counterManager = Objects.requireNonNull( counterManager );
  }


  @Override
  protected void onReferencesAdded( final LayoutBox targetBox, final String[] referenceKeys, final boolean applies )
  {
    // Boxes registered in the resolver under the given keys; a null collection means there is
    // nothing to update.
    final Collection<LayoutBox> boxes = this.resolver.boxesForKeys( referenceKeys );
    if ( boxes == null )
    {
      return;
    }
    for ( final LayoutBox ref : boxes )
    {
      final String[] styleNames = this.collectRefs( ref );
      if ( styleNames == null )
      {
        continue;
      }
      for ( int i = 0; i < styleNames.length; i++ )
      {
        if ( styleNames[i] == null )
        {
          continue;
        }
        // Here the scope is looked up at the target box, while the removal path looks it up at
        // each reference box; a missing scope skips that name.
        final CounterRange scope = this.counterManager.getScope( targetBox, styleNames[i] );
        if ( scope != null )
        {
          if ( applies )
          {
            scope.getCounterStyle().addDependent( targetBox, ref );
          }
          else
            scope.getCounterStyle().releaseFor( targetBox );
        }
      }
    }
  }


  @Override
  protected void onReferencesRemoved( final LayoutBox box, final String[] referenceKeys, final boolean stale )
  {
    final Collection<LayoutBox> boxes = this.owner.boxesForKeys( referenceKeys );
    if ( boxes == null )
    {
      return;
    }
    // Counter names come from the removed box itself, so they are read once, before the loop over
    // the matching boxes.
    final String[] styleNames = this.collectRefs( box );
    if ( styleNames == null )
    {
      return;
    }
    for ( final LayoutBox ref : boxes )
    {
      for ( int i = 0; i < styleNames.length; i++ )
      {
        if ( styleNames[i] == null )
        {
          continue;
        }
        final CounterRange scope = this.counterManager.getScope( ref, styleNames[i] );
        if ( scope != null )
        {
          if ( stale )
            scope.getCounterStyle().addDependent( ref, box );
          else
            scope.getCounterStyle().removeDependent( ref, box );
        }
      }
    }
  }


  @Override
  protected boolean isTargetFunction( final CssFunction functionType )
  {
    return ( functionType == CssFunction.TARGET_COUNTER ) || ( functionType == CssFunction.TARGET_COUNTERS ) || ( functionType == CssFunction.RO_TARGET_COUNTER_OFFSET );
  }

}
