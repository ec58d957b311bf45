/*
 * Computes inset properties and clip for one element's style data. Logical insets are merged into
 * physical sides, using sharedData.isRtl() for the inline axis. The physical sides go through
 * computeInset, which resolves relative lengths and replaces non-length values with VALUE_AUTO.
 * For position code 336 it also makes one side of each opposite pair the negation of the other. A
 * clip of primitive type 24 is resolved to absolute lengths.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StructPosition extends AbstractStyleStruct {

  /**
   * Physical sides are listed TOP, RIGHT, BOTTOM, LEFT, so RIGHT and TOP come before LEFT and
   * BOTTOM, the two sides that trigger the pairing step in computeInset.
   */
  private static final List< CssProperty > positionProperties =
      Arrays.asList( CssProperty.INSET_BLOCK_START, CssProperty.INSET_BLOCK_END,
                     CssProperty.INSET_INLINE_START, CssProperty.INSET_INLINE_END,
                     CssProperty.CLIP,
                     CssProperty.TOP, CssProperty.RIGHT, CssProperty.BOTTOM, CssProperty.LEFT );

  public StructPosition( ComputedStyleData ownerData ) {
    super( ownerData, positionProperties );
  }

  @Override
  public StyleStructToolkit.StyleStructType getType() {
    return StyleStructToolkit.StyleStructType.POSITION;
  }

  @Override
  public EnumSet< AbstractStyleStruct.ChangeHint > changeStyles( AbstractStyleStruct newStyleStruct ) {
    return null;
  }

  @Override
  protected Iterator< CssProperty > iterateProperties() {
    return positionProperties.iterator();
  }

  @Override
  protected void computeProperty( CssProperty cssProperty,
                                  ComputedStyleData.SharedComputationData sharedData,
                                  ComputedCSSStyleDeclaration parentStyle ) {
    switch ( cssProperty ) {
      case CLIP:
        computeClip( sharedData, parentStyle );
        break;
      case INSET_BLOCK_START:
        mergeProperty( cssProperty, CssProperty.TOP );
        break;
      case INSET_BLOCK_END:
        mergeProperty( cssProperty, CssProperty.BOTTOM );
        break;
      case INSET_INLINE_START:
        mergeProperty( cssProperty, sharedData.isRtl() ? CssProperty.RIGHT : CssProperty.LEFT );
        break;
      case INSET_INLINE_END:
        mergeProperty( cssProperty, sharedData.isRtl() ? CssProperty.LEFT : CssProperty.RIGHT );
        break;
      case TOP:
      case RIGHT:
      case BOTTOM:
      case LEFT:
        computeInset( cssProperty, sharedData, parentStyle );
        break;
      default:
        break;
    }
  }

  private void computeInset( CssProperty propCode,
                             ComputedStyleData.SharedComputationData sharedData,
                             ComputedCSSStyleDeclaration parentStyle ) {
    // Position codes 335 and 338 skip all inset computation, leaving the specified values in
    // place.
    if ( sharedData.getPositionValue() == 335 ||
        sharedData.getPositionValue() == 338 ) {
      return;
    }
    // getProperty is dereferenced without a null check, so every physical side must have an entry
    // when this runs. Values of primitive type 2, keyword code 2 and calc() skip the rewrite that
    // follows.
    CSSValueImpl width = getProperty( propCode ).getValue();
    if ( ( width.getPrimitiveType() != 2 )
        &&
        ( width.getNumericalStringValue() != 2 )
        &&
        !width.isCalcFunction() ) {
      if ( width.isLength() ) {
        if ( width.isRelativeLength() ) {
          width = width.getAbsoluteLengthValue( createRelativeResolver( sharedData ) );
          setProperty( propCode, width );
        }
      } else {
        setProperty( propCode, CSSStyleDeclarationImplStatics.VALUE_AUTO );
      }
    }
    // For position code 336, the pairing runs once per axis, when LEFT or BOTTOM is computed. It
    // reads the partner side from its current entry.
    if ( sharedData.getPositionValue() == 336 &&
        ( propCode == CssProperty.LEFT || propCode == CssProperty.BOTTOM ) ) {
      if ( propCode == CssProperty.LEFT ) {
        CSSValueImpl left = getProperty( CssProperty.LEFT ).getValue();
        CSSValueImpl right = getProperty( CssProperty.RIGHT ).getValue();
        // Example for the horizontal pair: left 10px with right as code 2 sets right to -10px.
        // Left 10px with right 5px also sets right to -10px, unless DIRECTION is keyword code 226,
        // in which case left becomes -5px.
        if ( left.isNumericalStringValue( (short) 2 ) &&
             right.isNumericalStringValue( (short) 2 ) ) {
          // Both insets unset: both become 0
          setProperty( CssProperty.LEFT, ComputedCSSStyleDeclarationStatics.VALUE_0 );
          setProperty( CssProperty.RIGHT, ComputedCSSStyleDeclarationStatics.VALUE_0 );
        } else if ( !left.isNumericalStringValue( (short) 2 ) &&
            ( right.isNumericalStringValue( (short) 2 ) ||
              !getOwnerStyleData().getProperty( CssProperty.DIRECTION, false )
                  .isNumericalStringValue( (short) 226 ) ) ) {
          // Right becomes the negated left inset
          setProperty( CssProperty.RIGHT, left.getScaledValue(-1) );
        } else {
          // Left becomes the negated right inset
          setProperty( CssProperty.LEFT, right.getScaledValue(-1) );
        }
      } else { // propCode == BOTTOM
        CSSValueImpl top = getProperty( CssProperty.TOP ).getValue();
        CSSValueImpl bottom = getProperty( CssProperty.BOTTOM ).getValue();
        // The vertical pair ignores DIRECTION. A top that is not code 2 always wins, so top 4px
        // with bottom 9px gives bottom -4px; bottom sets top only when top is code 2.
        if ( top.isNumericalStringValue( (short) 2 ) ) {
          if ( bottom.isNumericalStringValue( (short) 2 ) ) {
            // Both insets unset: both become 0
            setProperty( CssProperty.TOP, ComputedCSSStyleDeclarationStatics.VALUE_0 );
            setProperty( CssProperty.BOTTOM, ComputedCSSStyleDeclarationStatics.VALUE_0 );
          } else {
            setProperty( CssProperty.TOP, bottom.getScaledValue( -1 ) );
          }
        } else {
          setProperty( CssProperty.BOTTOM, top.getScaledValue( -1 ) );
        }
      }
    }
  }

  private void computeClip( ComputedStyleData.SharedComputationData sharedData,
                            ComputedCSSStyleDeclaration parentStyle ) {
    // getValue is called on the CLIP entry without a null check. Only primitive type 24 is
    // rewritten, using the same relative resolver as the insets.
    CSSValueImpl clip = getProperty( CssProperty.CLIP ).getValue();
    if ( clip.getPrimitiveType() == 24 ) {
      setProperty( CssProperty.CLIP, clip.getAbsoluteLengthValue( createRelativeResolver( sharedData ) ) );
    }
  }

}
