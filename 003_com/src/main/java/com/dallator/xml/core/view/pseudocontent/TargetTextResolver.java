/*
 * Groups generated-text boxes that have a pending update by the fragment ids named in their
 * target-text functions. ReferenceResolver walks the content items.
 */
package com.dallator.xml.core.view.pseudocontent;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.hover.HoverManager;
import com.dallator.xml.core.view.inline.ContentGenerator;

public final class TargetTextResolver extends ReferenceResolver
{

  public TargetTextResolver( final HoverManager parent )
  {
    super( parent );
  }


  @Override
  protected boolean accepts( final ContentGenerator generator )
  {
    // Boxes whose generator has no pending update are left out of this group.
    return generator.hasPendingUpdate();
  }


  /*
   * Extracts the string key part from the given item
   * 
   * @return The key part, if item has a function value; null otherwise.
   */
  @Override
  protected String resolveRef( final ComputedValue item, final LayoutBox origins )
  {
    // Only target-text items count. The first parameter, if it is a non-empty string or URI, is
    // reduced to an id, and resolveReference encodes the id only for URIs.
    if ( ( item != null ) && item.isFunction( CssFunction.TARGET_TEXT ) )
    {
      final ComputedValue fParams = item.getFunctionParams();
      if ( fParams == null )
      {
        return null;
      }
      final ComputedValue cv = fParams.getItemAt( 0 );
      if ( cv.isString() || cv.isURI() )
      {
        final String source = cv.getStringValue();
        if ( ( source != null ) && ( source.length() > 0 ) )
        {
          return ReferenceUtil.resolveReference( origins, source, cv.isURI() );
        }
      }
    }
    return null;
  }

}
