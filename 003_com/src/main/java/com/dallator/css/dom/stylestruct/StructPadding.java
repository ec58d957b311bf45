/*
 * Computes padding for one element's style data. Each of the four logical padding properties is
 * merged into a physical side: block start and end go to top and bottom, and the inline sides
 * depend on sharedData.isRtl(). The four physical sides need no work here. The property list also
 * fixes which properties the base class receives and the order in which iterateProperties yields
 * them.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StructPadding extends AbstractStyleStruct {

  /**
   * Logical entries come first. The same list is passed to the super constructor and returned by
   * iterateProperties, so both see the same eight properties.
   */
  private static final List< CssProperty > paddingProperties =
      Arrays.asList( CssProperty.PADDING_BLOCK_START, CssProperty.PADDING_BLOCK_END,
                     CssProperty.PADDING_INLINE_START, CssProperty.PADDING_INLINE_END, CssProperty.PADDING_TOP,
                     CssProperty.PADDING_RIGHT, CssProperty.PADDING_BOTTOM, CssProperty.PADDING_LEFT );

  public StructPadding( ComputedStyleData ownerData ) {
    super( ownerData, paddingProperties );
  }

  @Override
  public StyleStructToolkit.StyleStructType getType() {
    return StyleStructToolkit.StyleStructType.PADDING;
  }

  @Override
  public EnumSet< AbstractStyleStruct.ChangeHint > changeStyles( AbstractStyleStruct newStyleStruct ) {
    return null;
  }

  @Override
  protected Iterator< CssProperty > iterateProperties() {
    return paddingProperties.iterator();
  }

  @Override
  protected void computeProperty( CssProperty cssProperty,
                                  ComputedStyleData.SharedComputationData sharedData,
                                  ComputedCSSStyleDeclaration parentStyle ) {
    switch ( cssProperty ) {
      case PADDING_BLOCK_START:
        mergeProperty( cssProperty, CssProperty.PADDING_TOP );
        break;
      case PADDING_BLOCK_END:
        mergeProperty( cssProperty, CssProperty.PADDING_BOTTOM );
        break;
      case PADDING_INLINE_START:
        // Inline start follows direction: when isRtl() is true it merges into PADDING_RIGHT,
        // otherwise into PADDING_LEFT. Inline end takes the opposite side.
        mergeProperty( cssProperty, sharedData.isRtl() ? CssProperty.PADDING_RIGHT : CssProperty.PADDING_LEFT );
        break;
      case PADDING_INLINE_END:
        mergeProperty( cssProperty, sharedData.isRtl() ? CssProperty.PADDING_LEFT : CssProperty.PADDING_RIGHT );
        break;
      default:
        break;
    }
  }

}
