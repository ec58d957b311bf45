/*
 * Maps target-text references into the registry of its ContentRefManager. Href-group events add or
 * release dependencies of the event box. Resolver events add or remove the event box as a
 * dependent of each matching href box.
 */
package com.dallator.xml.core.view.pseudocontent;

import com.dallator.css.CssFunction;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.util.Collection;
import java.util.Objects;

public final class TextTargetTracker extends ReferenceTracker
{

  /**
   * Kept apart from the inherited owner field, which holds the href group rather than the manager.
   */
  private final ContentRefManager owner2;


  public TextTargetTracker( final ContentRefManager owner )
  {
    this.owner2 = Objects.requireNonNull( owner );
  }


  @Override
  protected boolean isTargetFunction( final CssFunction functionType )
  {
    return functionType == CssFunction.TARGET_TEXT;
  }


  @Override
  protected void onReferencesAdded( final LayoutBox targetBox, final String[] referenceKeys, final boolean applies )
  {
    final Collection<LayoutBox> boxes = this.resolver.boxesForKeys( referenceKeys );
    if ( boxes == null )
    {
      return;
    }
    for ( final LayoutBox ref : boxes )
    {
      // When applies is false, the whole entry of the target box is released once per matching
      // box; each repeat after the first does nothing.
      if ( applies )
      {
        // New content
        this.owner2.getDependencies().addDependent( targetBox, ref );
      }
      else
      {
        // Stale content.
        this.owner2.getDependencies().releaseFor( targetBox );
      }
    }
  }


  @Override
  protected void onReferencesRemoved( final LayoutBox targetBox, final String[] referenceKeys, final boolean stale )
  {
    final Collection<LayoutBox> boxes = this.owner.boxesForKeys( referenceKeys );
    if ( boxes == null )
    {
      return;
    }
    for ( final LayoutBox ref : boxes )
    {
      if ( stale )
      {
        // New content
        this.owner2.getDependencies().addDependent( ref, targetBox );
      }
      else
        // Stale content.
        this.owner2.getDependencies().removeDependent( ref, targetBox );
    }
  }

}
