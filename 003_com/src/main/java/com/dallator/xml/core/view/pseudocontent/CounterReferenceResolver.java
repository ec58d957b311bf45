package com.dallator.xml.core.view.pseudocontent;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.hover.HoverManager;
import com.dallator.xml.core.view.inline.ContentGenerator;

/**
 * A special reference resolver to track counter reference to support dynamic
 * :before/:after content.
 */
public final class CounterReferenceResolver extends ReferenceResolver
{

  public CounterReferenceResolver( final HoverManager hoverManager )
  {
    super( hoverManager );
  }


  /**
   * Only generators holding stored text take part in counter tracking.
   */
  @Override
  protected boolean accepts( final ContentGenerator generator )
  {
    return generator.hasStoredText();
  }


  /**
   * Extracts the string key part from the given item
   *
   * @return The key part, if item has a function value; null otherwise.
   */
  @Override
  protected String resolveRef( final ComputedValue item, final LayoutBox origins )
  {
    // Handles the same three functions as CounterTracker. The first parameter is the reference,
    // given as a string or url().
    if ( ( item != null ) && item.isFunction() )
    {
      final CssFunction fType = item.getFunctionType();
      // Counter reference
      if ( ( fType == CssFunction.TARGET_COUNTERS ) || ( fType == CssFunction.TARGET_COUNTER ) || ( fType == CssFunction.RO_TARGET_COUNTER_OFFSET ) )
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
            // Only url() values are normalized; string references are kept as written.
            return ReferenceUtil.resolveReference( origins, source, cv.isURI() );
          }
        }
      }
    }
    return null;
  }

}
