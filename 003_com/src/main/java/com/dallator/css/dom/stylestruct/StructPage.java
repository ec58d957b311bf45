/*
 * Computes the page-size properties SIZE, RO_MEDIA_SIZE, RO_ART_SIZE and RO_CROP_SIZE for one
 * element's style data. computeProperty routes each of them to resolvePageSize, which turns a
 * specified value into a computed (width, height) pair. A named-size keyword code is replaced by
 * width and height constants from CSSPageRuleImpl, and relative lengths are resolved to absolute
 * ones. For SIZE only, an unusable dimension falls back to the A4 constants. A keyword code in the
 * height slot makes the pair be stored swapped, and the art and crop sizes pass through
 * normalizeSize before the same resolver.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.NonOMProperty;
import com.dallator.css.dom.PropertyInterface;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StructPage extends AbstractStyleStruct {

  /**
   * This list is the single source for the four handled properties: it is passed to the super
   * constructor and returned by iterateProperties.
   */
  private static final List< CssProperty > pageProperties =
      Arrays.asList( CssProperty.SIZE, CssProperty.RO_MEDIA_SIZE, CssProperty.RO_ART_SIZE, CssProperty.RO_CROP_SIZE );

  public StructPage( ComputedStyleData ownerData ) {
    super( ownerData, pageProperties );
  }

  @Override
  public StyleStructToolkit.StyleStructType getType() {
    return StyleStructToolkit.StyleStructType.PAGE;
  }

  @Override
  public EnumSet< AbstractStyleStruct.ChangeHint > changeStyles( AbstractStyleStruct newStyleStruct ) {
    return null;
  }

  @Override
  protected Iterator< CssProperty > iterateProperties() {
    return pageProperties.iterator();
  }

  @Override
  protected void computeProperty( CssProperty cssProperty,
                                  ComputedStyleData.SharedComputationData sharedData,
                                  ComputedCSSStyleDeclaration parentStyle ) {
    switch ( cssProperty ) {
      // SIZE and RO_MEDIA_SIZE go straight to the shared resolver, while the art and crop sizes
      // get the normalizeSize step first.
      case SIZE:
      case RO_MEDIA_SIZE:
        resolvePageSize( cssProperty, sharedData );
        break;
      case RO_ART_SIZE:
      case RO_CROP_SIZE:
        normalizeSize( cssProperty, sharedData );
        break;
      default:
        break;
    }
  }

  /**
   * Stores a single specified value as computed value, then resolves it like a page size.
   */
  private void normalizeSize( CssProperty cssProperty,
                              ComputedStyleData.SharedComputationData sharedData ) {
    // A property with no specified entry is left alone, and resolvePageSize is never reached for
    // it.
    NonOMProperty prop = getProperty( cssProperty );
    if ( prop == null ) {
      return;
    }
    CSSValueImpl value = prop.getValue();
    // Only a value whose CSS value type is 1 and which is not keyword code 1 is written back
    // through setProperty; every other value keeps its current entry. Resolution follows either
    // way, so art and crop sizes get the same keyword, relative-length and orientation handling as
    // SIZE, but never the A4 fallback, which is tied to SIZE.
    if ( !value.isNumericalStringValue( (short) 1 ) && value.getCssValueType() == 1 ) {
      setProperty( cssProperty, value );
    }
    resolvePageSize( cssProperty, sharedData );
  }

  /**
   * Resolves the property's current value into a computed (width, height) pair and stores it with
   * setProperty. If nothing was resolved, it returns without touching the property. pageSizeFound
   * records whether any branch produced a new pair.
   */
  private void resolvePageSize( CssProperty cssProperty,
                                ComputedStyleData.SharedComputationData sharedData ) {
    PropertyInterface prop = getProperty( cssProperty );
    if ( prop == null ) {
      return;
    }
    CSSValueImpl value = prop.getValue();
    // Keyword codes 2 and 1 are kept as specified and are never expanded into a pair.
    if ( value.isNumericalStringValue( (short) 2 ) || value.isNumericalStringValue( (short) 1 ) ) {
      return;
    }
    boolean portrait;
    CSSValueImpl width, height;
    // A value of CSS value type 2 is read as a list whose item 0 is the width and item 1 is the
    // height. Any other value serves as both dimensions, so a single relative length is resolved
    // once for each slot and stored as a pair of two equal lengths.
    if ( value.getCssValueType() == 2 ) {
      height = (CSSValueImpl)value.item( 1 );
      width = (CSSValueImpl)value.item( 0 );
    } else {
      width = height = value;
    }
    // Orientation is read from the original height slot before the switch can overwrite height, so
    // this order matters. With items (345, 377), width maps to the A4 constants, portrait is
    // false, and the pair is stored as (A4 height, A4 width).
    portrait = !height.isNumericalStringValue( (short) 377 );
    boolean pageSizeFound = true;
    // Each recognised code replaces both dimensions with the width and height constants of one
    // named size in CSSPageRuleImpl, discarding whatever the height slot held. The codes span 339
    // to 375 and 543 to 560, and the cases are not listed in numeric order.
    switch ( width.getNumericalStringValue() ) {
      case 339: {
        width = CSSPageRuleImpl.VALUE_A10_WIDTH;
        height = CSSPageRuleImpl.VALUE_A10_HEIGHT;
        break;
      }
      case 340: {
        width = CSSPageRuleImpl.VALUE_A9_WIDTH;
        height = CSSPageRuleImpl.VALUE_A9_HEIGHT;
        break;
      }
      case 341: {
        width = CSSPageRuleImpl.VALUE_A8_WIDTH;
        height = CSSPageRuleImpl.VALUE_A8_HEIGHT;
        break;
      }
      case 342: {
        width = CSSPageRuleImpl.VALUE_A7_WIDTH;
        height = CSSPageRuleImpl.VALUE_A7_HEIGHT;
        break;
      }
      case 343: {
        width = CSSPageRuleImpl.VALUE_A6_WIDTH;
        height = CSSPageRuleImpl.VALUE_A6_HEIGHT;
        break;
      }
      case 344: {
        width = CSSPageRuleImpl.VALUE_A5_WIDTH;
        height = CSSPageRuleImpl.VALUE_A5_HEIGHT;
        break;
      }
      case 345: {
        width = CSSPageRuleImpl.VALUE_A4_WIDTH;
        height = CSSPageRuleImpl.VALUE_A4_HEIGHT;
        break;
      }
      case 346: {
        width = CSSPageRuleImpl.VALUE_A3_WIDTH;
        height = CSSPageRuleImpl.VALUE_A3_HEIGHT;
        break;
      }
      case 347: {
        width = CSSPageRuleImpl.VALUE_A2_WIDTH;
        height = CSSPageRuleImpl.VALUE_A2_HEIGHT;
        break;
      }
      case 348: {
        width = CSSPageRuleImpl.VALUE_A1_WIDTH;
        height = CSSPageRuleImpl.VALUE_A1_HEIGHT;
        break;
      }
      case 349: {
        width = CSSPageRuleImpl.VALUE_A0_WIDTH;
        height = CSSPageRuleImpl.VALUE_A0_HEIGHT;
        break;
      }
      case 350: {
        width = CSSPageRuleImpl.VALUE_B10_WIDTH;
        height = CSSPageRuleImpl.VALUE_B10_HEIGHT;
        break;
      }
      case 351: {
        width = CSSPageRuleImpl.VALUE_B9_WIDTH;
        height = CSSPageRuleImpl.VALUE_B9_HEIGHT;
        break;
      }
      case 352: {
        width = CSSPageRuleImpl.VALUE_B8_WIDTH;
        height = CSSPageRuleImpl.VALUE_B8_HEIGHT;
        break;
      }
      case 353: {
        width = CSSPageRuleImpl.VALUE_B7_WIDTH;
        height = CSSPageRuleImpl.VALUE_B7_HEIGHT;
        break;
      }
      case 354: {
        width = CSSPageRuleImpl.VALUE_B6_WIDTH;
        height = CSSPageRuleImpl.VALUE_B6_HEIGHT;
        break;
      }
      case 355: {
        width = CSSPageRuleImpl.VALUE_B5_WIDTH;
        height = CSSPageRuleImpl.VALUE_B5_HEIGHT;
        break;
      }
      case 356: {
        width = CSSPageRuleImpl.VALUE_B4_WIDTH;
        height = CSSPageRuleImpl.VALUE_B4_HEIGHT;
        break;
      }
      case 357: {
        width = CSSPageRuleImpl.VALUE_B3_WIDTH;
        height = CSSPageRuleImpl.VALUE_B3_HEIGHT;
        break;
      }
      case 358: {
        width = CSSPageRuleImpl.VALUE_B2_WIDTH;
        height = CSSPageRuleImpl.VALUE_B2_HEIGHT;
        break;
      }
      case 359: {
        width = CSSPageRuleImpl.VALUE_B1_WIDTH;
        height = CSSPageRuleImpl.VALUE_B1_HEIGHT;
        break;
      }
      case 360: {
        width = CSSPageRuleImpl.VALUE_C10_WIDTH;
        height = CSSPageRuleImpl.VALUE_C10_HEIGHT;
        break;
      }
      case 361: {
        width = CSSPageRuleImpl.VALUE_C9_WIDTH;
        height = CSSPageRuleImpl.VALUE_C9_HEIGHT;
        break;
      }
      case 362: {
        width = CSSPageRuleImpl.VALUE_C8_WIDTH;
        height = CSSPageRuleImpl.VALUE_C8_HEIGHT;
        break;
      }
      case 363: {
        width = CSSPageRuleImpl.VALUE_C7_WIDTH;
        height = CSSPageRuleImpl.VALUE_C7_HEIGHT;
        break;
      }
      case 364: {
        width = CSSPageRuleImpl.VALUE_C6_WIDTH;
        height = CSSPageRuleImpl.VALUE_C6_HEIGHT;
        break;
      }
      case 365: {
        width = CSSPageRuleImpl.VALUE_C5_WIDTH;
        height = CSSPageRuleImpl.VALUE_C5_HEIGHT;
        break;
      }
      case 366: {
        width = CSSPageRuleImpl.VALUE_C4_WIDTH;
        height = CSSPageRuleImpl.VALUE_C4_HEIGHT;
        break;
      }
      case 367: {
        width = CSSPageRuleImpl.VALUE_C3_WIDTH;
        height = CSSPageRuleImpl.VALUE_C3_HEIGHT;
        break;
      }
      case 368: {
        width = CSSPageRuleImpl.VALUE_C2_WIDTH;
        height = CSSPageRuleImpl.VALUE_C2_HEIGHT;
        break;
      }
      case 369: {
        width = CSSPageRuleImpl.VALUE_C1_WIDTH;
        height = CSSPageRuleImpl.VALUE_C1_HEIGHT;
        break;
      }
      case 552: {
        width = CSSPageRuleImpl.VALUE_SRA8_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA8_HEIGHT;
        break;
      }
      case 553: {
        width = CSSPageRuleImpl.VALUE_SRA7_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA7_HEIGHT;
        break;
      }
      case 554: {
        width = CSSPageRuleImpl.VALUE_SRA6_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA6_HEIGHT;
        break;
      }
      case 555: {
        width = CSSPageRuleImpl.VALUE_SRA5_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA5_HEIGHT;
        break;
      }
      case 556: {
        width = CSSPageRuleImpl.VALUE_SRA4_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA4_HEIGHT;
        break;
      }
      case 557: {
        width = CSSPageRuleImpl.VALUE_SRA3_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA3_HEIGHT;
        break;
      }
      case 558: {
        width = CSSPageRuleImpl.VALUE_SRA2_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA2_HEIGHT;
        break;
      }
      case 559: {
        width = CSSPageRuleImpl.VALUE_SRA1_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA1_HEIGHT;
        break;
      }
      case 560: {
        width = CSSPageRuleImpl.VALUE_SRA0_WIDTH;
        height = CSSPageRuleImpl.VALUE_SRA0_HEIGHT;
        break;
      }
      case 543: {
        width = CSSPageRuleImpl.VALUE_RA8_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA8_HEIGHT;
        break;
      }
      case 544: {
        width = CSSPageRuleImpl.VALUE_RA7_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA7_HEIGHT;
        break;
      }
      case 545: {
        width = CSSPageRuleImpl.VALUE_RA6_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA6_HEIGHT;
        break;
      }
      case 546: {
        width = CSSPageRuleImpl.VALUE_RA5_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA5_HEIGHT;
        break;
      }
      case 547: {
        width = CSSPageRuleImpl.VALUE_RA4_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA4_HEIGHT;
        break;
      }
      case 548: {
        width = CSSPageRuleImpl.VALUE_RA3_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA3_HEIGHT;
        break;
      }
      case 549: {
        width = CSSPageRuleImpl.VALUE_RA2_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA2_HEIGHT;
        break;
      }
      case 550: {
        width = CSSPageRuleImpl.VALUE_RA1_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA1_HEIGHT;
        break;
      }
      case 551: {
        width = CSSPageRuleImpl.VALUE_RA0_WIDTH;
        height = CSSPageRuleImpl.VALUE_RA0_HEIGHT;
        break;
      }
      case 374: {
        width = CSSPageRuleImpl.VALUE_EXECUTIVE_WIDTH;
        height = CSSPageRuleImpl.VALUE_EXECUTIVE_HEIGHT;
        break;
      }
      case 375: {
        width = CSSPageRuleImpl.VALUE_BROADSHEET_WIDTH;
        height = CSSPageRuleImpl.VALUE_BROADSHEET_HEIGHT;
        break;
      }
      case 370: {
        width = CSSPageRuleImpl.VALUE_LETTER_WIDTH;
        height = CSSPageRuleImpl.VALUE_LETTER_HEIGHT;
        break;
      }
      case 371: {
        width = CSSPageRuleImpl.VALUE_LEGAL_WIDTH;
        height = CSSPageRuleImpl.VALUE_LEGAL_HEIGHT;
        break;
      }
      case 372: {
        width = CSSPageRuleImpl.VALUE_LEDGER_WIDTH;
        height = CSSPageRuleImpl.VALUE_LEDGER_HEIGHT;
        break;
      }
      case 373: {
        width = CSSPageRuleImpl.VALUE_INVOICE_WIDTH;
        height = CSSPageRuleImpl.VALUE_INVOICE_HEIGHT;
        break;
      }
      // No code matched, so pageSizeFound stays false unless a dimension is rewritten below.
      default: {
        pageSizeFound = false;
        // Relative lengths are resolved with a resolver given the owner's style declaration and
        // relative units container. The six slots that StructText fills with font and line-height
        // values are passed as null here.
        if ( width.isRelativeLength() ) {
          width =
              width.getAbsoluteLengthValue(
                      new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver( getOwnerStyleData().getOwnerStyleDeclaration(),
                          null, null, null, null,
                          null, null, getOwnerStyleData().getRelativeUnitsContainer() ) );
          pageSizeFound = true;
        }
        // Height is checked separately from width, so in a pair where only height is relative,
        // only height is resolved and width is kept as it was.
        if ( height.isRelativeLength() ) {
          height =
              height.getAbsoluteLengthValue(
                      new ComputedCSSStyleDeclaration.StyleDeclarationRelativeResolver( getOwnerStyleData().getOwnerStyleDeclaration(),
                          null, null, null, null,
                          null, null, getOwnerStyleData().getRelativeUnitsContainer() ) );
          pageSizeFound = true;
        }
        // Fall back to A4 if a dimension is unresolved or too small
        if ( cssProperty==CssProperty.SIZE &&
            ( isUnresolvedLength( width ) || isUnresolvedLength( height ) ) ) {
          // This fallback applies only to SIZE and replaces both dimensions even if only one was
          // unusable. For example, an absolute width of 0.5 in unit 7 makes isUnresolvedLength
          // true, so the whole pair becomes A4, even when the height was fine.
          width = CSSPageRuleImpl.VALUE_A4_WIDTH;
          height = CSSPageRuleImpl.VALUE_A4_HEIGHT;
          pageSizeFound = true;
        }
        break;
      }
    }
    // Nothing is stored when no branch applied, so the specified form is kept, including the
    // single-value form. This happens for SIZE with absolute dimensions of at least 1 in unit 7,
    // and for the other three properties when neither dimension is relative.
    if ( pageSizeFound ) {
      CSSValueImpl computedValue;
      // The new list value is built from the two dimensions, swapped when portrait is false.
      if ( portrait ) {
        computedValue = new CSSValueImpl( width, height );
      } else {
        computedValue = new CSSValueImpl( height, width );
      }
      setProperty( cssProperty, computedValue );
    }
  }

  /**
   * Returns false for calc() so those values are kept. Returns true for anything that is neither
   * calc() nor an absolute length, and for absolute lengths whose value in unit 7 is under 1, such
   * as 0 or 0.5.
   */
  private boolean isUnresolvedLength( CSSValueImpl dim ) {
    if ( dim.isCalcFunction() ) {
      return false;
    } else if ( dim.isAbsoluteLength() ) {
      return dim.getFloatValue( (short) 7 ) < 1;
    } else {
      return true;
    }
  }

}
