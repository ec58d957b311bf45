/*
 * Computes VERTICAL_ALIGN for one element's style data, turning a relative length or percentage
 * into an absolute length. It does this through a StyleDeclarationRelativeResolver filled from the
 * shared font and line-height values. Any other value keeps its specified form, as does any value
 * met while the line-height is not a length or percentage.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StructText extends AbstractStyleStruct {

  /**
   * VERTICAL_ALIGN is the only property, so computeProperty's default branch has nothing to handle
   * for this list.
   */
  private static final List< CssProperty > textProperties = Arrays.asList( CssProperty.VERTICAL_ALIGN );

  public StructText( ComputedStyleData ownerData ) {
    super( ownerData, textProperties );
  }

  @Override
  public StyleStructToolkit.StyleStructType getType() {
    return StyleStructToolkit.StyleStructType.TEXT;
  }

  @Override
  public EnumSet< AbstractStyleStruct.ChangeHint > changeStyles( AbstractStyleStruct newStyleStruct ) {
    return null;
  }

  @Override
  protected Iterator< CssProperty > iterateProperties() {
    return textProperties.iterator();
  }

  @Override
  protected void computeProperty( CssProperty cssProperty,
                                  ComputedStyleData.SharedComputationData sharedData,
                                  ComputedCSSStyleDeclaration parentStyle ) {
    switch ( cssProperty ) {
      // Only VERTICAL_ALIGN is acted on. computeVerticalAlign reads the property itself, so
      // cssProperty is not passed on.
      case VERTICAL_ALIGN:
        computeVerticalAlign( sharedData );
        break;
      default:
        break;
    }
  }

  private void computeVerticalAlign( ComputedStyleData.SharedComputationData sharedData ) {
    // getValue is called without a null check, so a VERTICAL_ALIGN entry must exist when this
    // runs.
    CSSValueImpl verticalAlign = getProperty( CssProperty.VERTICAL_ALIGN ).getValue();
    if ( verticalAlign.isRelativeLengthOrPercentage() ) {
      // Relative length or percentage, so the line-height is needed to resolve it
      if ( sharedData.getLineHeightValue().isLengthOrPercentage() ) {
        // Percentages resolve against the element's own line-height
        if ( verticalAlign.isPercentage() ) {
          // For a percentage, the line-height value is passed in the slot where the other branch
          // passes the font size. Line-height is also passed in its usual last slot, so both slots
          // hold the same value.
          setProperty( CssProperty.VERTICAL_ALIGN,
                       verticalAlign.getAbsoluteLengthValue( new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver( getOwnerStyleData().getOwnerStyleDeclaration(),
                                                                                                   sharedData.getFontFamilyValue(),
                                                                                                   sharedData.getLineHeightValue(),
                                                                                                   sharedData.getFontWeightValue(),
                                                                                                   sharedData.getFontStyleValue(),
                                                                                                   sharedData.getFontStretchValue(),
                                                                                                   sharedData.getLineHeightValue(), getOwnerStyleData().getRelativeUnitsContainer() ) ) );
        } else {
          // Relative lengths that are not percentages get the font size in that slot. Font family,
          // weight, style, stretch and line-height are passed the same way as for percentages, and
          // the result replaces the specified value.
          setProperty( CssProperty.VERTICAL_ALIGN,
                       verticalAlign.getAbsoluteLengthValue( new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver( getOwnerStyleData().getOwnerStyleDeclaration(),
                                                                                                   sharedData.getFontFamilyValue(),
                                                                                                   sharedData.getFontSizeValue(),
                                                                                                   sharedData.getFontWeightValue(),
                                                                                                   sharedData.getFontStyleValue(),
                                                                                                   sharedData.getFontStretchValue(),
                                                                                                   sharedData.getLineHeightValue(),getOwnerStyleData().getRelativeUnitsContainer() ) ) );
        }
      }
    }
  }

}
