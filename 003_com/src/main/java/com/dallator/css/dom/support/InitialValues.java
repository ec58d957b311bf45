/*
 * Builds constant initial and fallback values for CSS properties once, when the class loads, using
 * the plain value factory. They include font-size keyword lengths in points, common numbers, pixel
 * lengths, percentages and identifiers, and fixed groups of properties. allProperties is assembled
 * by concatenating those groups. The static block at the end then fills the border width-to-style
 * map and builds the inherited and positioned property sets. Static initializers run in textual
 * order, so each value must stay below the arrays it reads.
 */
package com.dallator.css.dom.support;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.ValueFactoryImpl;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

public class InitialValues extends CommonValues {

  /**
   * Four quoted strings forming two open/close pairs: double quotes for the outer level and single
   * quotes for the nested level.
   */
  public static final String quotesDefault = "'\"' '\"' \"'\" \"'\"";
  
  public static final float normalLineHeight = 1.2f;
  
  /**
   * A factor of about 0.8333. For example, the 12 of defaultFontSize times 5/6 gives 10.
   */
  public static final float smallFactor = 5.f / 6.f;
  
  public static final int defaultFontSize = 12;
  
  /**
   * Point sizes from xx-small to xx-large. Medium, at index 3, is 12, the same as defaultFontSize.
   */
  private static final float[] fontSizeKeywords = {6.75f, 7.5f, 9.75f, 12f, 13.5f, 18f, 24f};
  
  /**
   * Indices 0 to 6 into both fontSizeKeywords and fontSizeLengths. Each is the previous one plus
   * 1, so they stay contiguous and in step with the array order.
   */
  public static final int fontSizeXxSmallIndex = 0;
  public static final int fontSizeXSmallIndex = fontSizeXxSmallIndex + 1;
  public static final int fontSizeSmallIndex = fontSizeXSmallIndex + 1;
  public static final int fontSizeMediumIndex = fontSizeSmallIndex + 1;
  public static final int fontSizeLargeIndex = fontSizeMediumIndex + 1;
  public static final int fontSizeXLargeIndex = fontSizeLargeIndex + 1;
  public static final int fontSizeXxLargeIndex = fontSizeXLargeIndex + 1;
  
  /**
   * Each entry is a point length built from the size at the same index in fontSizeKeywords. That
   * array must be declared above this one, because static fields are read in textual order.
   */
  private static final ComputedValue[] fontSizeLengths =
      {ValueFactoryImpl.plainFactory.createDimension(fontSizeKeywords[fontSizeXxSmallIndex], CssUnit.PT),
       ValueFactoryImpl.plainFactory.createDimension(fontSizeKeywords[fontSizeXSmallIndex], CssUnit.PT),
       ValueFactoryImpl.plainFactory.createDimension(fontSizeKeywords[fontSizeSmallIndex], CssUnit.PT),
       ValueFactoryImpl.plainFactory.createDimension(fontSizeKeywords[fontSizeMediumIndex], CssUnit.PT),
       ValueFactoryImpl.plainFactory.createDimension(fontSizeKeywords[fontSizeLargeIndex], CssUnit.PT),
       ValueFactoryImpl.plainFactory.createDimension(fontSizeKeywords[fontSizeXLargeIndex], CssUnit.PT),
       ValueFactoryImpl.plainFactory.createDimension(fontSizeKeywords[fontSizeXxLargeIndex], CssUnit.PT)
       };
  
  /**
   * These named fields point at the same objects held in fontSizeLengths; they are not separate
   * values. For example, fontSizeLargeLength is 13.5pt.
   */
  public static final ComputedValue fontSizeXxSmallLength =
      fontSizeLengths[fontSizeXxSmallIndex];
  public static final ComputedValue fontSizeXSmallLength =
      fontSizeLengths[fontSizeXSmallIndex];
  public static final ComputedValue fontSizeSmallLength =
      fontSizeLengths[fontSizeSmallIndex];
  public static final ComputedValue fontSizeMediumLength =
      fontSizeLengths[fontSizeMediumIndex];
  public static final ComputedValue fontSizeLargeLength =
      fontSizeLengths[fontSizeLargeIndex];
  public static final ComputedValue fontSizeXLargeLength =
      fontSizeLengths[fontSizeXLargeIndex];
  public static final ComputedValue fontSizeXxLargeLength =
      fontSizeLengths[fontSizeXxLargeIndex];
  
  /**
   * The value 0.0001, also used below as the smallest positive pixel length.
   */
  public static final float epsilon = 1.e-4f;
  
  /**
   * A tiny positive length of 0.0001px rather than zero.
   */
  public static final ComputedValue minimumLength =
      ValueFactoryImpl.plainFactory.createDimension(epsilon, CssUnit.PX);
  public static final ComputedValue zeroNumber =
      ValueFactoryImpl.plainFactory.createNumber(0);
  public static final ComputedValue oneNumber =
      ValueFactoryImpl.plainFactory.createNumber(1);
  /**
   * 400 and 700 are the numeric CSS font weights for normal and bold.
   */
  public static final ComputedValue normalWeight =
      ValueFactoryImpl.plainFactory.createNumber(400);
  public static final ComputedValue boldWeight =
      ValueFactoryImpl.plainFactory.createNumber(700);
  public static final ComputedValue onePixel =
      ValueFactoryImpl.plainFactory.createDimension(1, CssUnit.PX);
  public static final ComputedValue threePixels =
      ValueFactoryImpl.plainFactory.createDimension(3, CssUnit.PX);
  public static final ComputedValue fivePixels =
      ValueFactoryImpl.plainFactory.createDimension(5, CssUnit.PX);
  public static final ComputedValue zeroPercent =
      ValueFactoryImpl.plainFactory.createDimension(0, CssUnit.PERCENTAGE);
  public static final ComputedValue fiftyPercent =
      ValueFactoryImpl.plainFactory.createDimension(50, CssUnit.PERCENTAGE);
  public static final ComputedValue hundredPercent =
      ValueFactoryImpl.plainFactory.createDimension(100, CssUnit.PERCENTAGE);
  public static final ComputedValue centerIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.CENTER);
  public static final ComputedValue noneIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.NONE);
  public static final ComputedValue normalIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.NORMAL);
  public static final ComputedValue tableIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.TABLE);
  public static final ComputedValue blockIdent =
          ValueFactoryImpl.plainFactory.createIdent(CssKeyword.BLOCK);
  public static final ComputedValue leftIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.LEFT);
  public static final ComputedValue rightIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.RIGHT);
  public static final ComputedValue flexIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.FLEX);
  public static final ComputedValue gridIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.GRID);
  /**
   * A two-item value list made of REPEAT twice.
   */
  public static final ComputedValue repeatValueList =
      ValueFactoryImpl.plainFactory.createValueList(CssKeyword.REPEAT,
                                                    CssKeyword.REPEAT);
  public static final ComputedValue inlineIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.INLINE);
  public static final ComputedValue staticIdent =
	    ValueFactoryImpl.plainFactory.createIdent(CssKeyword.STATIC);

  public static final CssProperty[] sizeProperties =
      {CssProperty.HEIGHT, CssProperty.WIDTH};
  
  public static final ComputedValue autoIdent =
      ValueFactoryImpl.plainFactory.createIdent(CssKeyword.AUTO);

  /**
   * Numbered separately from the kind codes in CommonValues, and in a different order. Here Length
   * is 1, Percent 2, Number 3, Ident 4 and String 5. There, Number is 1, Ident 2, Length 3,
   * Percent 4 and String 5. The two sets cannot be swapped for each other.
   */
  public static final short kindDefault = 0;
  
  public static final short kindLength = kindDefault + 1;

  public static final short kindPercent = kindLength + 1;

  public static final short kindNumber = kindPercent + 1;
  
  public static final short kindIdent = kindNumber + 1;
  
  public static final short kindString = kindIdent + 1;
  
  /**
   * Sides in top, right, bottom, left order.
   */
  public static final CssProperty[] borderSideProperties = 
      {CssProperty.TOP, CssProperty.RIGHT, CssProperty.BOTTOM, CssProperty.LEFT};
  
  /**
   * Filled in the static block. It maps each border side width, and the outline width, to the
   * matching style property.
   */
  public static final HashMap<CssProperty, CssProperty> borderWidthToStyle =
      new HashMap<CssProperty, CssProperty>();
  
  /**
   * 1,000,000,000, which still fits in an int, whose limit is about 2.147 billion.
   */
  public static final int largeValue = 1000000000;
  
  public static final int thousand = 1000;

  public static final CssProperty[] backgroundProperties =
      {CssProperty.BACKGROUND_COLOR, CssProperty.BACKGROUND_IMAGE,
       CssProperty.BACKGROUND_REPEAT, CssProperty.BACKGROUND_ATTACHMENT,
       CssProperty.BACKGROUND_POSITION, CssProperty.BACKGROUND_CLIP,
       CssProperty.BACKGROUND_ORIGIN, CssProperty.BACKGROUND_SIZE};

  public static final CssProperty[] marginProperties =
      {CssProperty.MARGIN_LEFT, CssProperty.MARGIN_RIGHT, 
       CssProperty.MARGIN_TOP, CssProperty.MARGIN_BOTTOM};
  
  public static final CssProperty[] paddingProperties =
      {CssProperty.PADDING_LEFT, CssProperty.PADDING_RIGHT, 
       CssProperty.PADDING_TOP, CssProperty.PADDING_BOTTOM};
  
  /**
   * Holds sixteen longhands: color, style and width for each of the four sides, plus the four
   * corner radii.
   */
  public static final CssProperty[] borderProperties =
      {CssProperty.BORDER_LEFT_COLOR, CssProperty.BORDER_RIGHT_COLOR,
       CssProperty.BORDER_TOP_COLOR, CssProperty.BORDER_BOTTOM_COLOR,
       CssProperty.BORDER_LEFT_STYLE, CssProperty.BORDER_RIGHT_STYLE,
       CssProperty.BORDER_TOP_STYLE, CssProperty.BORDER_BOTTOM_STYLE,
       CssProperty.BORDER_LEFT_WIDTH, CssProperty.BORDER_RIGHT_WIDTH,
       CssProperty.BORDER_TOP_WIDTH, CssProperty.BORDER_BOTTOM_WIDTH,
       CssProperty.BORDER_TOP_LEFT_RADIUS, CssProperty.BORDER_TOP_RIGHT_RADIUS,
       CssProperty.BORDER_BOTTOM_LEFT_RADIUS, CssProperty.BORDER_BOTTOM_RIGHT_RADIUS};
  
  public static final CssProperty[] outlineProperties =
      {CssProperty.OUTLINE_COLOR, CssProperty.OUTLINE_STYLE, CssProperty.OUTLINE_WIDTH};
  
  public static final CssProperty[] fontProperties =
      {CssProperty.FONT_FAMILY, CssProperty.FONT_WEIGHT,
       CssProperty.FONT_STRETCH, CssProperty.FONT_STYLE,
       CssProperty.FONT_SIZE, CssProperty.FONT_VARIANT};
  
  public static final CssProperty[] textDecorationProperties =
      {CssProperty.TEXT_DECORATION_LINE, CssProperty.TEXT_DECORATION_STYLE,
    		CssProperty.TEXT_DECORATION_COLOR, CssProperty.TEXT_DECORATION_THICKNESS,
    		CssProperty.TEXT_UNDERLINE_POSITION, CssProperty.TEXT_UNDERLINE_OFFSET}; 
  
  /**
   * Joins the ten groups in argument order into 78 entries: 8 background, 4 margin, 4 padding, 16
   * border, 6 font, 6 text-decoration, 9 other longhands, 14 shorthands, 3 outline and 8 further
   * properties. No entry appears twice, and concatProperties would not remove duplicates. Every
   * group it reads is declared above it.
   */
  public static final CssProperty[] allProperties =
      concatProperties(backgroundProperties,
                       marginProperties, paddingProperties,
                       borderProperties, fontProperties,
    		  		   textDecorationProperties,
                       new CssProperty[] {CssProperty.COLOR,
                                          CssProperty.LETTER_SPACING,
                                          CssProperty.TEXT_TRANSFORM,
                                          CssProperty.WORD_SPACING,
                                          CssProperty.LINE_HEIGHT,
                                          CssProperty.FLOAT,
                                          CssProperty.VERTICAL_ALIGN,
                                          CssProperty.TEXT_SHADOW,
                                          CssProperty.BOX_SHADOW},
                       new CssProperty[] {CssProperty.BACKGROUND,
                                          CssProperty.MARGIN,
                                          CssProperty.PADDING,
                                          CssProperty.BORDER,
                                          CssProperty.BORDER_COLOR,
                                          CssProperty.BORDER_WIDTH,
                                          CssProperty.BORDER_STYLE,
                                          CssProperty.BORDER_TOP,
                                          CssProperty.BORDER_RIGHT,
                                          CssProperty.BORDER_BOTTOM,
                                          CssProperty.BORDER_LEFT,
                                          CssProperty.FONT,
                                          CssProperty.TEXT_DECORATION,
                                          CssProperty.OUTLINE},
                       outlineProperties, 
                       new CssProperty[] {CssProperty.CURSOR, 
                           CssProperty.TRANSFORM, CssProperty.TRANSFORM_ORIGIN,
                           CssProperty.VISIBILITY,
                           CssProperty.RO_LINE_SNAP,
                           CssProperty.SHAPE_OUTSIDE, CssProperty.SHAPE_MARGIN, CssProperty.SHAPE_IMAGE_THRESHOLD});

  /**
   * Declared final without a value, so it is assigned exactly once in the static block below.
   */
  public static final Set<CssProperty> inheritedProperties;
  
  public static final Set<CssProperty> positionedProperties;

  /**
   * Works in two passes. The first adds up the lengths to size the result; the second copies every
   * entry in argument order, duplicates included. For example, arrays of 2 and 3 give 5 entries. A
   * null array throws NullPointerException in the first loop.
   */
  private static CssProperty[] concatProperties(CssProperty[]... lists) {
    int count = 0;
    for (int list = 0; list < lists.length; list++) {
      count += lists[list].length;
    }
    CssProperty[] merged = new CssProperty[count];
    count = 0;
    for (int list = 0; list < lists.length; list++) {
      for (int i = 0; i < lists[list].length; i++) {
        merged[count++] = lists[list][i];
      }
    }
    return merged;
  }
  
  // Static initialization; needs to be last.
  static {
    // Each width property is paired with the style property of the same side, and the outline
    // width with the outline style.
    borderWidthToStyle.put(CssProperty.BORDER_TOP_WIDTH,
                           CssProperty.BORDER_TOP_STYLE);
    borderWidthToStyle.put(CssProperty.BORDER_RIGHT_WIDTH,
                           CssProperty.BORDER_RIGHT_STYLE);
    borderWidthToStyle.put(CssProperty.BORDER_BOTTOM_WIDTH,
                           CssProperty.BORDER_BOTTOM_STYLE);
    borderWidthToStyle.put(CssProperty.BORDER_LEFT_WIDTH,
                           CssProperty.BORDER_LEFT_STYLE);
    borderWidthToStyle.put(CssProperty.OUTLINE_WIDTH,
    		CssProperty.OUTLINE_STYLE);
    // Built as an EnumSet, so repeated properties collapse to one entry.
    EnumSet<CssProperty> iProperties = EnumSet.noneOf(CssProperty.class);
    iProperties.addAll(Arrays.asList(new CssProperty[] {CssProperty.UNICODE_BIDI,
                                                        CssProperty.DIRECTION,
                                                        CssProperty.CONTENT,
                                                        CssProperty.WHITE_SPACE,
                                                        CssProperty.TEXT_TRANSFORM,
                                                        CssProperty.TEXT_SHADOW,
                                                        CssProperty.LETTER_SPACING,
                                                        CssProperty.WORD_SPACING,
                                                        CssProperty.COLOR,
    	    										    CssProperty.HYPHENS,
    	    										    CssProperty.OVERFLOW_WRAP,
                                                        CssProperty.LINE_HEIGHT,
                                                        CssProperty.RO_PRIORITY,
                                                        CssProperty.RO_ID,
                                                        CssProperty.RO_PDF_TAG_TYPE,
                                                        CssProperty.FONT_SYNTHESIS_WEIGHT,
                                                        CssProperty.FONT_SYNTHESIS_STYLE,
                                                        }));
    // All six font longhands are added to the inherited set as well.
    iProperties.addAll(Arrays.asList(fontProperties));
    inheritedProperties = iProperties;
    
    EnumSet<CssProperty> pProperties = EnumSet.noneOf(CssProperty.class);
    pProperties.add(CssProperty.POSITION);
    pProperties.add(CssProperty.FLOAT);
    // Holds only POSITION and FLOAT.
    positionedProperties = pProperties;
  }
  
}
