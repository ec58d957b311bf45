package com.dallator.xml.core.view.pseudocontent;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.hover.HoverManager;
import com.dallator.xml.core.view.layout.hover.KeyedGroup;
import com.dallator.xml.core.view.inline.ContentGenerator;

/**
 * A reference resolver specialized to track dynamic :before/:after content.
 */
public abstract class ReferenceResolver extends KeyedGroup
{

  public ReferenceResolver( final HoverManager hoverManager )
  {
    super( hoverManager );
  }


  /**
   * Only generated text with content whose generator the subclass accepts. The cast relies on
   * generated text boxes always holding a ContentGenerator.
   */
  @Override
  public boolean matches( final LayoutBox box )
  {
    return box.isGeneratedText() && box.hasContent() && this.accepts( (ContentGenerator) box.getLayoutNode() );
  }


  /**
   * Returns one key per content item, with null for items that are not references. Returns null
   * when no box has content or content is none.
   */
  @Override
  public String[] keysOf( final LayoutBox box )
  {
    final LayoutBox defaultBox = box.findBoxWithContent();
    if ( defaultBox != null )
    {
      final ComputedValue content = defaultBox.getCssValue( CssProperty.CONTENT );
      if ( CssValues.isNotNone( content ) )
      {
        final int count = content.getItemCount();
        // Key i belongs to content item i, so the positions line up with collectRefs().
        final String keys[] = new String[count];
        for ( int i = 0; i < count; i++ )
        {
          final ComputedValue item = content.getItemAt( i );
          keys[i] = this.resolveRef( item, box );
        }
        return keys;
      }
    }
    return null;
  }


  /**
   * Extracts the string key part from the given item
   *
   * @param item    An item whose value is function.
   * @return The key part, if item has a function value; null otherwise.
   */
  protected abstract String resolveRef( ComputedValue item, LayoutBox origins );


  /*
   * Check if the given layout node accepts and collects references.
   * 
   * @param generator the layoutNode
   * @return true, if accepted; false, otherwise
   */
  protected abstract boolean accepts( ContentGenerator generator );

}
