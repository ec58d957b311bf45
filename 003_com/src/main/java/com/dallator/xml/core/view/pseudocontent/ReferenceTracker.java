/*
 * Base for listeners that turn group membership changes into dependency updates for target
 * functions in generated content. attach binds an href group and a reference resolver at most once
 * each and registers one listener on each. detach unregisters both listeners and nulls the fields,
 * so a later attach can bind new groups. Events from the href group go to onReferencesAdded and
 * events from the resolver go to onReferencesRemoved, each with the event's adding flag.
 * Subclasses choose which CSS functions count through isTargetFunction, and collectRefs reads the
 * names.
 */
package com.dallator.xml.core.view.pseudocontent;

import com.dallator.css.CssFunction;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.hover.HrefGroup;
import com.dallator.xml.core.view.layout.hover.KeyedGroup;

public abstract class ReferenceTracker
{

  protected ReferenceResolver resolver;
  protected HrefGroup owner;
  /**
   * The two listener instances differ only by the primary flag, which picks both the expected
   * event source and the callback.
   */
  private final KeyedGroup.GroupListener ownerListener = new ChangeListener2( true );
  private final KeyedGroup.GroupListener resolverListener = new ChangeListener2( false );


  public void attach( final HrefGroup parent, final ReferenceResolver hoverBounds )
  {
    // A group that is already bound is kept; a second attach without a detach ignores the new
    // argument.
    if ( this.owner == null )
    {
      this.owner = parent;
      this.owner.addGroupListener( this.ownerListener );
    }
    if ( this.resolver == null )
    {
      this.resolver = hoverBounds;
      this.resolver.addGroupListener( this.resolverListener );
    }
  }


  public void detach()
  {
    if ( this.owner != null )
    {
      this.owner.removeGroupListener( this.ownerListener );
      this.owner = null;
    }
    if ( this.resolver != null )
    {
      this.resolver.removeGroupListener( this.resolverListener );
      this.resolver = null;
    }
  }


  protected String[] collectRefs( final LayoutBox box )
  {
    final LayoutBox defaultBox = box.findBoxWithContent();
    if ( defaultBox == null )
    {
      return null;
    }
    final ComputedValue content = defaultBox.getCssValue( CssProperty.CONTENT );
    // One slot per content item, left null for items that are not matching target functions, so
    // callers must skip nulls.
    final int count = content.getItemCount();
    final String keys[] = new String[count];
    for ( int i = 0; i < count; i++ )
    {
      final ComputedValue item = content.getItemAt( i );
      keys[i] = this.extractTargetName( item );
    }
    return keys;
  }


  protected abstract void onReferencesAdded( final LayoutBox box, final String[] referenceKeys, final boolean applies );


  protected abstract void onReferencesRemoved( final LayoutBox box, final String[] referenceKeys, final boolean stale );


  /**
   * Extracts the value that flows after target-counter( or similar function
   * like target-counters and target-text.
   *
   * @param item A content item.
   * @return The counter identification of the destination element(s), if item
   *         represents an element reference; null otherwise.
   */
  protected String extractTargetName( final ComputedValue item )
  {
    if ( item.isFunction() )
    {
      final CssFunction fType = item.getFunctionType();
      if ( fType != null )
      {
        if ( this.isTargetFunction( fType ) )
        {
          final ComputedValue fParams = item.getFunctionParams();
          // Requires more than two parameter items and the comma operator on the item at index 1;
          // only an identifier at index 2 is returned, and any other value gives null.
          if ( ( fParams.getItemCount() > 2 ) && ( fParams.getItemAt( 1 ).getOperator() == CssValueExt.OperatorType.COMMA ) )
          {
            final ComputedValue cv = fParams.getItemAt( 2 );
            return cv.isIdent() ? cv.getStringValue() : null;
          }
        }
      }
    }
    return null;
  }


  protected abstract boolean isTargetFunction( final CssFunction fType );

  final class ChangeListener2 implements KeyedGroup.GroupListener
  {

    private final boolean primary;


    public ChangeListener2( final boolean primary )
    {
      this.primary = primary;
    }


    @Override
    public void onEvent( final KeyedGroup.GroupEvent evt )
    {
      final KeyedGroup source = evt.getSource();
      // Events from any group other than the one this listener serves are ignored.
      if ( this.primary ? ReferenceTracker.this.owner.equals( source ) : ReferenceTracker.this.resolver.equals( source ) )
      {
        final LayoutBox box = evt.getBoxView();
        final String[] keys = evt.getKeys();
        if ( this.primary )
          ReferenceTracker.this.onReferencesAdded( box, keys, evt.isAdding() );
        else
          ReferenceTracker.this.onReferencesRemoved( box, keys, evt.isAdding() );
      }
    }

  }


}
