/*
 * Dispatches a color function value to a resolver registered under a name. The name is what
 * Strings.substringBetween finds between double quotes in the value's first parameter, and the
 * matching resolver then receives the whole value and the box view; with no map, no name or no
 * match the result is null.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.Strings;
import com.dallator.xml.core.view.css.BoxView;

import java.awt.Color;
import java.util.LinkedHashMap;

public class ColorFunctionRegistry implements ColorResolver
{
  private LinkedHashMap colorsByName;

  public void register(String namedColor, ColorResolver colorResolver)
  {
    if (colorResolver != null)
    {
      // The map is created on the first registration; a null resolver is ignored, and registering
      // a name again replaces the earlier resolver.
      if (colorsByName == null)
        colorsByName = new LinkedHashMap();

      colorsByName.put(namedColor, colorResolver);
    }
  }

  public void unregister(String namedColor)
  {
    if (colorsByName != null)
      colorsByName.remove(namedColor);
  }

  @Override
  public Color resolveColor(CSSValueImpl value, BoxView boxView)
  {
    if (colorsByName != null && !colorsByName.isEmpty())
    {
      String colorName = Strings.substringBetween(value.getParameterString(0), "\"", "\"");

      if (colorName != null)
      {
        Object colorResolver = colorsByName.get(colorName);

        if (colorResolver != null)
        {
          return ((ColorResolver)colorResolver).resolveColor(value, boxView);
        }
      }
    }

    return null;
  }
}
