/*
 * Builds, once at class initialization, a fixed set of ComponentOperator grammar pieces that
 * describe the accepted forms of CSS property values. Small static factories wrap a value type,
 * operator, keyword, literal or CssFunction in a leaf operator, and combinators nest those leaves
 * into SequenceOperator, ChoiceMatcher, AlternationOperator, UnorderedMatcher and Multiplier
 * trees. The public static final fields are built in textual order and many reuse earlier fields,
 * so the result is one shared graph of operator instances rather than independent trees. Only
 * construction happens in this class; no method here reads input.
 */
package com.dallator.css.grammar;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.ColorSpaces2;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.grid.NamedGridValidator;

import java.util.EnumSet;

/**
 * Grammar components
 */
public class ValueGrammar {

  /**
   * Wraps a ValueType in a new TypeMatcher, and each call builds a fresh instance, so two fields
   * built from the same type (identifier and identifierType, for example) are distinct objects.
   */
  public static ComponentOperator ofType( ValueType valueType ) {
    return new TypeMatcher( valueType );
  }


  /**
   * Builds an OperatorMatcher for one operator type; commaOperator and slashOperator are the
   * shared instances built this way.
   */
  public static ComponentOperator ofOperator( CssValueExt.OperatorType type ) {
    return new OperatorMatcher( type );
  }


  /**
   * Takes raw text, unlike ofKeyword; genericFontFamily, shapeKeyword and the grid size fields
   * feed it literal strings or the toString of a CssKeyword.
   */
  public static ComponentOperator ofLiteral( String literal ) {
    return new IdentifierOperator( literal );
  }


  /**
   * Uses the same IdentifierOperator class as ofLiteral but hands it the CssKeyword constant
   * itself, through its keyword constructor.
   */
  public static ComponentOperator ofKeyword( CssKeyword keyword ) {
    return new IdentifierOperator( keyword );
  }


  /**
   * Builds a ValueTypeDetector from the CssFunction alone; namedKeywordArray and colorArray call
   * this overload once per function.
   */
  public static ComponentOperator ofNamedKeyword( CssFunction function ) {
    return new ValueTypeDetector( function );
  }


  /**
   * Same detector class as the one-argument form, but it also receives an argument operator.
   */
  public static ComponentOperator ofNamedKeyword( CssFunction function, ComponentOperator argument ) {
    return new ValueTypeDetector( function, argument );
  }


  /**
   * Components go into the SequenceOperator in the order given, and the fields below depend on
   * that order, for example the position pair before the slash-and-size part in
   * backgroundShorthand.
   */
  public static ComponentOperator ofSequence( ComponentOperator... components ) {
    return new SequenceOperator( components );
  }


  /**
   * This varargs form builds an UnorderedMatcher and passes no repeat bounds, unlike the
   * single-argument zeroOrMore, which builds a Multiplier. Java picks the fixed-arity overload for
   * exactly one argument and this one for two or more, so the two-argument calls in gridSpanValue
   * land here.
   */
  public static ComponentOperator zeroOrMore( ComponentOperator... components ) {
    return new UnorderedMatcher( components );
  }


  /**
   * Builds a ChoiceMatcher over the components; edgeSides, columnSide, targetCounterFunction and
   * the background shorthands use it, while most keyword lists use alternatives instead.
   */
  public static ComponentOperator ofChoice( ComponentOperator... components ) {
    return new ChoiceMatcher( components );
  }


  /**
   * Builds an AlternationOperator; the varargs parameter also accepts a prebuilt array, as
   * colorValue and colorKeyword pass from colorArray and namedKeywordArray.
   */
  public static ComponentOperator alternatives( ComponentOperator... components ) {
    return new AlternationOperator( components );
  }


  /**
   * Minimum 0 with Integer.MAX_VALUE, the largest int, as the upper bound, so the count is capped
   * only by that value and the component may be absent.
   */
  public static ComponentOperator zeroOrMore( ComponentOperator component ) {
    return Multiplier.create( component, 0, Integer.MAX_VALUE );
  }


  /**
   * A Multiplier with bounds 0 and 1.
   */
  public static ComponentOperator optional( ComponentOperator component ) {
    return Multiplier.create( component, 0, 1 );
  }


  /**
   * Passes commaOperator as separator with a minimum of 1. The static field is read at call time,
   * so a call from a field initializer placed above commaOperator would pass null.
   */
  public static ComponentOperator commaList( ComponentOperator component ) {
    return Multiplier.createWithSeparator( component, 1, Integer.MAX_VALUE, commaOperator );
  }


  /**
   * Bounds 1 and Integer.MAX_VALUE; stringOrIdentifier, counterValue, templateAreas and the grid
   * track lists use it.
   */
  public static ComponentOperator oneOrMore( ComponentOperator component ) {
    return Multiplier.create( component, 1, Integer.MAX_VALUE );
  }


  /**
   * Min and max are both count, so exactly(lengthOrPercentage, 2) in radialGradientSize asks the
   * Multiplier for two values and no other number.
   */
  public static ComponentOperator exactly( ComponentOperator component, int count ) {
    return Multiplier.create( component, count, count );
  }


  /**
   * The bounds go to Multiplier.create as given; this method does not compare min and max or check
   * their sign.
   */
  public static ComponentOperator between( ComponentOperator component, int min, int max ) {
    return Multiplier.create( component, min, max );
  }


  /**
   * Sizes the array from set.size() and fills it in EnumSet iteration order, which is the enum's
   * declaration order, so the alternatives come out in that order; an empty set yields a
   * zero-length array.
   */
  private static ComponentOperator[] namedKeywordArray( EnumSet<CssFunction> set ) {
    ComponentOperator[] components = new ComponentOperator[set.size()];
    int i = 0;
    for ( CssFunction f : set ) {
      components[i] = ofNamedKeyword( f );
      i++;
    }
    return components;
  }


  /**
   * Reserves two leading slots, index 0 for the PRIMITIVE_COLOR type and index 1 for the RGB
   * function, then fills from index 2 with each entry of ColorSpaces2.colorSpaces. With three
   * color spaces the array has length 5 and they land at indexes 2, 3 and 4; the length and the
   * loop count agree because both come from the same collection.
   */
  private static ComponentOperator[] colorArray() {
    ComponentOperator[] components = new ComponentOperator[ColorSpaces2.colorSpaces.size() + 2];
    components[0] = ofType( ValueType.PRIMITIVE_COLOR );
    components[1] = ofNamedKeyword( CssFunction.RGB );
    int i = 2;
    for ( CssFunction f : ColorSpaces2.colorSpaces ) {
      components[i] = ofNamedKeyword( f );
      i++;
    }
    return components;
  }


  // Basic construction units

  public static final ComponentOperator commaOperator = ofOperator( CssValueExt.OperatorType.COMMA );
  /**
   * Static fields initialize top to bottom, so every field that names an earlier one must stay
   * below it; moving a field above something it uses would capture null.
   */
  public static final ComponentOperator slashOperator = ofOperator( CssValueExt.OperatorType.SLASH );


  // Value types

  public static final ComponentOperator absoluteSize = alternatives(
      ofKeyword( CssKeyword.XX_SMALL ),
      ofKeyword( CssKeyword.X_SMALL ),
      ofKeyword( CssKeyword.SMALL ),
      ofKeyword( CssKeyword.MEDIUM ),
      ofKeyword( CssKeyword.LARGE ),
      ofKeyword( CssKeyword.X_LARGE ),
      ofKeyword( CssKeyword.XX_LARGE )
      );

  /**
   * Combines plain NUMBER and PERCENTAGE, not their non-negative or spaced variants.
   */
  public static final ComponentOperator numberOrPercentage = alternatives(
      ofType( ValueType.NUMBER ),
      ofType( ValueType.PERCENTAGE )
      );

  public static final ComponentOperator angle = ofType( ValueType.ANGLE );

  public static final ComponentOperator backgroundAttachment = ofType( ValueType.BACKGROUND_ATTACHMENT );

  /**
   * Shared AUTO operator reused by intrinsicSize, gridTrackSize, gridSpanValue and several barcode
   * size options.
   */
  public static final ComponentOperator autoKeyword = ofKeyword( CssKeyword.AUTO );

  public static final ComponentOperator backgroundRepeat = ofType( ValueType.BACKGROUND_REPEAT );

  public static final ComponentOperator backgroundSingleSize = ofType( ValueType.BACKGROUND_SINGLE_SIZE );

  /**
   * The five box keywords, including the two RO_ prefixed page and bleed boxes.
   */
  public static final ComponentOperator boxType = alternatives(
      ofKeyword( CssKeyword.BORDER_BOX ),
      ofKeyword( CssKeyword.PADDING_BOX ),
      ofKeyword( CssKeyword.CONTENT_BOX ),
      ofKeyword( CssKeyword.RO_PAGE_BOX ),
      ofKeyword( CssKeyword.RO_BLEED_BOX )
      );

  /**
   * Lists the same five keywords as boxType but as a separate AlternationOperator instance; both
   * appear in each background shorthand.
   */
  public static final ComponentOperator boxTypeSet = alternatives(
      ofKeyword( CssKeyword.BORDER_BOX ),
      ofKeyword( CssKeyword.PADDING_BOX ),
      ofKeyword( CssKeyword.CONTENT_BOX ),
      ofKeyword( CssKeyword.RO_PAGE_BOX ),
      ofKeyword( CssKeyword.RO_BLEED_BOX )
      );

  public static final ComponentOperator borderStyle = ofType( ValueType.BORDER_STYLE );

  /**
   * Built from colorArray, so adding a CssFunction to ColorSpaces2.colorSpaces widens this
   * alternation, and colorStopList and backgroundShorthandWithColor with it.
   */
  public static final ComponentOperator colorValue = alternatives( colorArray() );

  public static final ComponentOperator imageFormat = alternatives(
      ofNamedKeyword( CssFunction.JPEG ),
      ofNamedKeyword( CssFunction.LOSSLESS )
      );

  public static final ComponentOperator counterKeyword = alternatives( ofNamedKeyword( CssFunction.COUNTER ),
                                                                       ofNamedKeyword( CssFunction.COUNTERS ) );

  /**
   * Either one STRING or a run of one or more IDENTIFIER values, the run counted by a Multiplier.
   */
  public static final ComponentOperator stringOrIdentifier = alternatives( ofType( ValueType.STRING ),
                                                                           oneOrMore( ofType( ValueType.IDENTIFIER ) ) );

  public static final ComponentOperator flexibleLength = ofType( ValueType.FLEXIBLE_LENGTH );

  /**
   * Matches six names as literal text through ofLiteral rather than through CssKeyword constants.
   */
  public static final ComponentOperator genericFontFamily = alternatives( ofLiteral( "serif" ),
                                                                 ofLiteral( "sans-serif" ),
                                                                 ofLiteral( "cursive" ),
                                                                 ofLiteral( "fantasy" ),
                                                                 ofLiteral( "monospace" ),
                                                                 ofLiteral( "system-ui" ) );

  /**
   * Built from ColorSpaces2.gradientTypes through namedKeywordArray, one detector per function in
   * enum order; imageOrNone takes it as its third alternative.
   */
  public static final ComponentOperator colorKeyword = alternatives( namedKeywordArray( ColorSpaces2.gradientTypes ) );

  public static final ComponentOperator identifier = ofType( ValueType.IDENTIFIER );

  /**
   * Each integer variant pairs the APPLICATIONVALUE function with one ValueType, so that function
   * is offered wherever INTEGER, INTEGER_NN or INTEGER_SP is.
   */
  public static final ComponentOperator integer = alternatives( ofNamedKeyword( CssFunction.APPLICATIONVALUE ),
                                                                ofType( ValueType.INTEGER ) );

  public static final ComponentOperator nonNegativeInteger = alternatives( ofNamedKeyword( CssFunction.APPLICATIONVALUE ),
                                                                       ofType( ValueType.INTEGER_NN ) );

  public static final ComponentOperator spacedInteger = alternatives( ofNamedKeyword( CssFunction.APPLICATIONVALUE ),
                                                                      ofType( ValueType.INTEGER_SP ) );

  public static final ComponentOperator leader = ofNamedKeyword( CssFunction.LEADER );

  /**
   * Plain, non-negative and spaced lengths are three separate ValueTypes, each in its own
   * TypeMatcher; the same plain, NN and SP split repeats for numbers, percentages, integers and
   * length-or-percentage.
   */
  public static final ComponentOperator length = ofType( ValueType.LENGTH );

  public static final ComponentOperator nonNegativeLength = ofType( ValueType.LENGTH_NN );

  public static final ComponentOperator spacedLength = ofType( ValueType.LENGTH_SP );

  /**
   * One ValueType covers both lengths and percentages here, unlike numberOrPercentage, which joins
   * two types through alternatives.
   */
  public static final ComponentOperator lengthOrPercentage = ofType( ValueType.LENGTH_OR_PERCENTAGE );

  public static final ComponentOperator nonNegativeLengthOrPercentage = ofType( ValueType.LENGTH_OR_PERCENTAGE_NN );

  public static final ComponentOperator spacedLengthOrPercentage = ofType( ValueType.LENGTH_OR_PERCENTAGE_SP );

  public static final ComponentOperator lineWidth =  ofType( ValueType.LINE_WIDTH );

  public static final ComponentOperator stringKeyword =  ofNamedKeyword( CssFunction.STRING );

  /**
   * Shared NONE operator, used by templateAreas and the QRCODE option of barcodeType.
   */
  public static final ComponentOperator noneKeyword = ofKeyword( CssKeyword.NONE );

  public static final ComponentOperator number = ofType( ValueType.NUMBER );

  public static final ComponentOperator nonNegativeNumber = ofType( ValueType.NUMBER_NN );

  public static final ComponentOperator spacedNumber = ofType( ValueType.NUMBER_SP );

  public static final ComponentOperator numericalFontWeight = ofType( ValueType.NUMERICAL_FONT_WEIGHT );

  /**
   * Same object as nonNegativeLengthOrPercentage, not a copy; nonNegativeExtent further down is a
   * third name for it.
   */
  public static final ComponentOperator nonNegativeSize = nonNegativeLengthOrPercentage;

  public static final ComponentOperator pageSize = ofType( ValueType.PAGE_SIZE );

  public static final ComponentOperator percentage = ofType( ValueType.PERCENTAGE );

  public static final ComponentOperator nonNegativePercentage = ofType( ValueType.PERCENTAGE_NN );

  public static final ComponentOperator spacedPercentage = ofType( ValueType.PERCENTAGE_SP );

  /**
   * A Multiplier of one or two BACKGROUND_SINGLE_POSITION values; position further down allows up
   * to four through its own TypeMatcher.
   */
  public static final ComponentOperator backgroundPositionPair =  between( ofType( ValueType.BACKGROUND_SINGLE_POSITION ), 1, 2 );

  public static final ComponentOperator quoteKeyword = alternatives(
      ofKeyword( CssKeyword.OPEN_QUOTE ),
      ofKeyword( CssKeyword.CLOSE_QUOTE ),
      ofKeyword( CssKeyword.NO_OPEN_QUOTE ),
      ofKeyword( CssKeyword.NO_CLOSE_QUOTE )
      );

  public static final ComponentOperator relativeSize = alternatives(
      ofKeyword( CssKeyword.LARGER ),
      ofKeyword( CssKeyword.SMALLER )
      );

  /**
   * One or two values through the shared backgroundRepeat instance.
   */
  public static final ComponentOperator backgroundRepeatPair =  between( backgroundRepeat, 1, 2 );

  public static final ComponentOperator resolution = ofType( ValueType.RESOLUTION );

  public static final ComponentOperator elementKeyword = ofNamedKeyword( CssFunction.ELEMENT );

  public static final ComponentOperator xhtmlKeyword = alternatives( ofNamedKeyword( CssFunction.XHTML ),
                                                                     ofNamedKeyword( CssFunction.XHTMLURL ) );

  /**
   * Mixes a keyword constant, a raw literal and the RECT function in one alternation.
   */
  public static final ComponentOperator shapeKeyword = alternatives( ofKeyword( CssKeyword.CIRCLE ),
                                                                 ofLiteral( "ellipse" ),
                                                                 ofNamedKeyword( CssFunction.RECT ) );

  /**
   * ChoiceMatcher over two alternations, one for LEFT and RIGHT and one for TOP and BOTTOM.
   */
  public static final ComponentOperator edgeSides = ofChoice(
      alternatives( ofKeyword( CssKeyword.LEFT ), ofKeyword( CssKeyword.RIGHT ) ),
      alternatives( ofKeyword( CssKeyword.TOP ), ofKeyword( CssKeyword.BOTTOM ) )
  );

  public static final ComponentOperator stringType = ofType( ValueType.STRING );

  /**
   * Eleven transform functions, each detected through its CssFunction.
   */
  public static final ComponentOperator transformFunction = alternatives(
      ofNamedKeyword( CssFunction.MATRIX ),
      ofNamedKeyword( CssFunction.TRANSLATE ),
      ofNamedKeyword( CssFunction.TRANSLATEX ),
      ofNamedKeyword( CssFunction.TRANSLATEY ),
      ofNamedKeyword( CssFunction.SCALE ),
      ofNamedKeyword( CssFunction.SCALEX ),
      ofNamedKeyword( CssFunction.SCALEY ),
      ofNamedKeyword( CssFunction.ROTATE ),
      ofNamedKeyword( CssFunction.SKEW ),
      ofNamedKeyword( CssFunction.SKEWX ),
      ofNamedKeyword( CssFunction.SKEWY ));

  /**
   * counterValue builds its own TARGET_TEXT detector rather than reusing this one.
   */
  public static final ComponentOperator targetText = ofNamedKeyword( CssFunction.TARGET_TEXT );

  public static final ComponentOperator displayKeyword = alternatives(
      ofKeyword( CssKeyword.INLINE ),
      ofKeyword( CssKeyword.INLINE_ELEMENT ),
      ofKeyword( CssKeyword.EMPTY_BLOCK ),
      ofKeyword( CssKeyword.PARAGRAPH ),
      ofKeyword( CssKeyword.CONTAINER ),
      ofKeyword( CssKeyword.TABLE ),
      ofKeyword( CssKeyword.TABLE_ROW ),
      ofKeyword( CssKeyword.TABLE_CELL ),
      ofKeyword( CssKeyword.TABLE_CAPTION ),
      ofKeyword( CssKeyword.LIST ),
      ofKeyword( CssKeyword.DOCUMENT )
  );

  /**
   * urlOrUri builds its own URI TypeMatcher rather than reusing this instance.
   */
  public static final ComponentOperator uriType = ofType( ValueType.URI );

  /**
   * URL and LOCAL functions plus the bare URI type; imageOrUrl and filterFunction nest this whole
   * alternation.
   */
  public static final ComponentOperator urlOrUri = alternatives( ofNamedKeyword( CssFunction.URL ),
      ofNamedKeyword( CssFunction.LOCAL ),
      ofType( ValueType.URI ) );

  public static final ComponentOperator zero = ofType( ValueType.ZERO );

  /**
   * Alternation of 48 structure tag keywords; TABLE also appears in displayKeyword, as a separate
   * operator.
   */
  public static final ComponentOperator structureTagName = alternatives(
      ofKeyword( CssKeyword.PART ),
      ofKeyword( CssKeyword.ART ),
      ofKeyword( CssKeyword.SECT ),
      ofKeyword( CssKeyword.DIV ),
      ofKeyword( CssKeyword.BLOCKQUOTE ),
      ofKeyword( CssKeyword.CAPTION ),
      ofKeyword( CssKeyword.TOC ),
      ofKeyword( CssKeyword.TOCI ),
      ofKeyword( CssKeyword.INDEX ),
      ofKeyword( CssKeyword.NONSTRUCT ),
      ofKeyword( CssKeyword.PRIVATE ),
      ofKeyword( CssKeyword.H ),
      ofKeyword( CssKeyword.H1 ),
      ofKeyword( CssKeyword.H2 ),
      ofKeyword( CssKeyword.H3 ),
      ofKeyword( CssKeyword.H4 ),
      ofKeyword( CssKeyword.H5 ),
      ofKeyword( CssKeyword.H6 ),
      ofKeyword( CssKeyword.P ),
      ofKeyword( CssKeyword.L ),
      ofKeyword( CssKeyword.LI ),
      ofKeyword( CssKeyword.LBL ),
      ofKeyword( CssKeyword.LBODY ),
      ofKeyword( CssKeyword.TABLE ),
      ofKeyword( CssKeyword.TR ),
      ofKeyword( CssKeyword.TH ),
      ofKeyword( CssKeyword.TD ),
      ofKeyword( CssKeyword.THEAD ),
      ofKeyword( CssKeyword.TBODY ),
      ofKeyword( CssKeyword.TFOOT ),
      ofKeyword( CssKeyword.SPAN ),
      ofKeyword( CssKeyword.QUOTE ),
      ofKeyword( CssKeyword.NOTE ),
      ofKeyword( CssKeyword.REFERENCE ),
      ofKeyword( CssKeyword.BIBENTRY ),
      ofKeyword( CssKeyword.CODE ),
      ofKeyword( CssKeyword.LINK ),
      ofKeyword( CssKeyword.ANNOT ),
      ofKeyword( CssKeyword.RUBY ),
      ofKeyword( CssKeyword.RB ),
      ofKeyword( CssKeyword.RT ),
      ofKeyword( CssKeyword.RP ),
      ofKeyword( CssKeyword.WARICHU ),
      ofKeyword( CssKeyword.WT ),
      ofKeyword( CssKeyword.WP ),
      ofKeyword( CssKeyword.FIGURE ),
      ofKeyword( CssKeyword.FORMULA ),
      ofKeyword( CssKeyword.FORM )
      );

  /**
   * Nests the whole structureTagName alternation as its first alternative, then a STRING and eight
   * further keywords.
   */
  public static final ComponentOperator structureElement = alternatives(
      structureTagName,
      ofType( ValueType.STRING ),
      ofKeyword( CssKeyword.ARTIFACT ),
      ofKeyword( CssKeyword.NONE ),
      ofKeyword( CssKeyword.SIMPLE ),
      ofKeyword( CssKeyword.SIMPLE_BLOCK ),
      ofKeyword( CssKeyword.SIMPLE_BLOCK_STRICT ),
      ofKeyword( CssKeyword.SIMPLE_INLINE ),
      ofKeyword( CssKeyword.TABLE_STRUCT ),
      ofKeyword( CssKeyword.LIST_STRUCT )
      );

  public static final ComponentOperator imageOrUrl = alternatives( ofType( ValueType.IMAGE ), urlOrUri );

  /**
   * Depends on imageOrUrl and colorKeyword, both declared above; its NONE is a fresh keyword
   * operator, not the shared noneKeyword.
   */
  public static final ComponentOperator imageOrNone = alternatives( ofKeyword( CssKeyword.NONE ), imageOrUrl, colorKeyword );

  public static final ComponentOperator backgroundSingleSizePair =  between( backgroundSingleSize, 1, 2 );

  /**
   * ChoiceMatcher of six parts; the size pair appears only inside the optional sequence after
   * slashOperator, and that sequence itself follows the position pair.
   */
  public static final ComponentOperator backgroundShorthand = ofChoice( imageOrNone,
      ofSequence(
          backgroundPositionPair,
          optional( ofSequence( slashOperator, backgroundSingleSizePair ) ) ),
      backgroundRepeatPair,
      backgroundAttachment,
      boxType,
      boxTypeSet );

  /**
   * Same instance as lineWidth.
   */
  public static final ComponentOperator borderWidth = lineWidth;

  /**
   * A second IDENTIFIER TypeMatcher, separate from identifier above.
   */
  public static final ComponentOperator identifierType = ofType( ValueType.IDENTIFIER );

  /**
   * Either the IDENTIFIER type or the SYMBOLS function.
   */
  public static final ComponentOperator symbolsValue = alternatives( identifierType,
                                                                     ofNamedKeyword( CssFunction.SYMBOLS ) );

  /** One or more strings or content generating functions */
  public static final ComponentOperator counterValue = oneOrMore(
      alternatives(
          ValueGrammar.stringType,
          ofNamedKeyword( CssFunction.COUNTER ),
          ofNamedKeyword( CssFunction.COUNTERS ),
          ofNamedKeyword( CssFunction.CONTENT ),
          ofNamedKeyword( CssFunction.TARGET_TEXT ),
          ofNamedKeyword( CssFunction.TARGET_COUNTERS ),
          ofNamedKeyword( CssFunction.TARGET_COUNTER ),
          ofNamedKeyword( CssFunction.LEADER ),
          ofNamedKeyword( CssFunction.RO_COUNTER_OFFSET ),
          ofNamedKeyword( CssFunction.RO_TARGET_COUNTER_OFFSET )));

  /**
   * Same instance as stringType, used by the MAXICODE option in barcodeType.
   */
  public static final ComponentOperator stringMatcher = stringType;

  /**
   * One colorValue followed by zero to two lengthOrPercentage values.
   */
  public static final ComponentOperator colorStopList = ofSequence( colorValue, between( lengthOrPercentage, 0, 2 ) );

  /**
   * Two extent keywords come from CssKeyword and the two corner ones are raw literals.
   */
  public static final ComponentOperator radialExtentKeyword = alternatives(
      ofKeyword( CssKeyword.CLOSEST_SIDE ),
      ofKeyword( CssKeyword.FARTHEST_SIDE ),
      ofLiteral( "closest-corner" ),
      ofLiteral( "farthest-corner" ));

  /**
   * urlOrUri first, then ten filter functions.
   */
  public static final ComponentOperator filterFunction = alternatives(
      urlOrUri,
      ofNamedKeyword( CssFunction.GRAYSCALE ),
      ofNamedKeyword( CssFunction.SEPIA ),
      ofNamedKeyword( CssFunction.SATURATE ),
      ofNamedKeyword( CssFunction.HUE_ROTATE ),
      ofNamedKeyword( CssFunction.INVERT ),
      ofNamedKeyword( CssFunction.OPACITY ),
      ofNamedKeyword( CssFunction.BRIGHTNESS ),
      ofNamedKeyword( CssFunction.CONTRAST ),
      ofNamedKeyword( CssFunction.BLUR ),
      ofNamedKeyword( CssFunction.DROP_SHADOW ));

  /**
   * Repeats backgroundShorthand's six parts with freshly built position and slash sequences and
   * adds colorValue as a seventh; an edit to one shorthand is not picked up by the other.
   */
  public static final ComponentOperator backgroundShorthandWithColor = ofChoice( imageOrNone,
      ofSequence(
          backgroundPositionPair,
          optional( ofSequence( slashOperator, backgroundSingleSizePair ) ) ),
      backgroundRepeatPair,
      backgroundAttachment,
      boxType,
      boxTypeSet,
      colorValue
  );

  /**
   * A separate STRING TypeMatcher, not the stringType instance.
   */
  public static final ComponentOperator stringToken = ofType( ValueType.STRING );

  /**
   * Same instance as borderStyle.
   */
  public static final ComponentOperator borderStyleType = borderStyle;

  /**
   * Three alternatives in this order: an extent keyword, exactly two lengthOrPercentage values, or
   * a single length.
   */
  public static final ComponentOperator radialGradientSize = alternatives( radialExtentKeyword, exactly( lengthOrPercentage, 2 ), length );

  /**
   * A ChoiceMatcher rather than alternatives over three target-counter functions.
   */
  public static final ComponentOperator targetCounterFunction = ofChoice(
      ofNamedKeyword( CssFunction.TARGET_COUNTER ),
      ofNamedKeyword( CssFunction.TARGET_COUNTERS ),
      ofNamedKeyword( CssFunction.RO_TARGET_COUNTER_OFFSET )
  );

  /**
   * Each symbology is either a bare keyword or a sequence of its keyword and optional modifiers,
   * with each modifier set held inside its own keyword's sequence. DATABAR, DATABAR_EXPANDED,
   * MAXICODE and COMPOSITE take two optional parts in a row, the second a size or string. ITF14,
   * DP_LEITCODE and DP_IDENTCODE appear both on their own and as CODE2OF5 modifiers.
   */
  public static final ComponentOperator barcodeType = alternatives(
      ofSequence(
       ofKeyword( CssKeyword.QRCODE ),
       optional( alternatives(
           noneKeyword,
           ofKeyword( CssKeyword.SWISS ),
           ofKeyword( CssKeyword.UPN )
           ))),
      ofSequence(
       ofKeyword( CssKeyword.CODE128 ),
       optional( alternatives(
           ofKeyword( CssKeyword.CODE_SET_ABC ),
           ofKeyword( CssKeyword.CODE_SET_A ),
           ofKeyword( CssKeyword.CODE_SET_B ),
           ofKeyword( CssKeyword.CODE_SET_C ),
           ofKeyword( CssKeyword.CODE_SET_AB ),
           ofKeyword( CssKeyword.SUPRESS_MODE_C )
           ))),
      ofKeyword( CssKeyword.CODE32 ),
      ofKeyword( CssKeyword.CODE49 ),
      ofSequence(
       ofKeyword( CssKeyword.CODE11 ),
       optional( spacedInteger )
       ),
      ofSequence(
       ofKeyword( CssKeyword.CODE93 ),
       optional( spacedInteger )
       ),
      ofKeyword( CssKeyword.CODE16K ),
      ofKeyword( CssKeyword.DPD ),
      ofSequence(
       ofKeyword( CssKeyword.PDF417 ),
       optional( alternatives(
           ofKeyword( CssKeyword.NORMAL ),
           ofKeyword( CssKeyword.TRUNCATED ),
           ofSequence(
            ofKeyword( CssKeyword.MICRO ),
            optional( spacedInteger )
            )
           ))),
      ofKeyword( CssKeyword.AUSPOST ),
      ofKeyword( CssKeyword.AUSREPLY ),
      ofKeyword( CssKeyword.AUSROUTE ),
      ofKeyword( CssKeyword.AUSREDIRECT ),
      ofSequence(
       ofKeyword( CssKeyword.CODE39 ),
       optional( alternatives(
           ofKeyword( CssKeyword.NORMAL ),
           ofKeyword( CssKeyword.EXTENDED )
           ))),
      ofKeyword( CssKeyword.MSIPLESSEY ),
      ofKeyword( CssKeyword.PLESSEY ),
      ofSequence(
       ofKeyword( CssKeyword.CHANNELCODE ),
       optional( spacedInteger )
       ),
      ofKeyword( CssKeyword.CODABAR ),
      ofSequence(
       ofKeyword( CssKeyword.EAN_8 ),
       optional( alternatives( autoKeyword, nonNegativeLength ) )
       ),
      ofSequence(
       ofKeyword( CssKeyword.EAN_13 ),
       optional( alternatives( autoKeyword, nonNegativeLength ) )
       ),
      ofSequence(
       ofKeyword( CssKeyword.UPC_A ),
       optional( alternatives( autoKeyword, nonNegativeLength ) )
       ),
      ofSequence(
       ofKeyword( CssKeyword.UPC_E ),
       optional( alternatives( autoKeyword, nonNegativeLength ) )
       ),
      ofKeyword( CssKeyword.ADDON ),
      ofSequence(
       ofKeyword( CssKeyword.TELEPEN ),
       optional( alternatives(
           ofKeyword( CssKeyword.NORMAL ),
           ofKeyword( CssKeyword.NUMERIC )
           ))),
      ofSequence(
       ofKeyword( CssKeyword.DATABAR ),
       optional( alternatives(
               ofKeyword( CssKeyword.NORMAL ),
               ofKeyword( CssKeyword.STACKED ),
               ofKeyword( CssKeyword.OMNIDIRECTIONAL ),
               ofKeyword( CssKeyword.TRUNCATED ),
               ofKeyword( CssKeyword.OMNIDIRECTIONAL_STACKED ),
               ofKeyword( CssKeyword.EXPANDED ),
               ofKeyword( CssKeyword.EXPANDED_STACKED ),
               ofKeyword( CssKeyword.LIMITED) ) ),
       optional( alternatives( autoKeyword, nonNegativeLength ) )
       ),
      ofSequence(
          ofKeyword( CssKeyword.DATABAR_EXPANDED ),
          optional( alternatives(
              ofKeyword( CssKeyword.NORMAL ),
              ofKeyword( CssKeyword.STACKED )
          ) ),
          optional( alternatives( autoKeyword, spacedInteger ) )
      ),
      ofKeyword( CssKeyword.DATABAR_LIMITED ),
      ofKeyword( CssKeyword.KIXCODE ),
      ofKeyword( CssKeyword.JAPAN_POST ),
      ofKeyword( CssKeyword.ROYAL_MAIL ),
      ofKeyword( CssKeyword.KOREA_POST ),
      ofKeyword( CssKeyword.USPS_ONECODE ),
      ofKeyword( CssKeyword.USPS_PACKAGE ),
      ofSequence(
       ofKeyword( CssKeyword.POSTNET ),
       optional( alternatives(
           ofKeyword( CssKeyword.NORMAL ),
           ofKeyword( CssKeyword.PLANET )
       ))),
      ofKeyword( CssKeyword.PZN8 ),
      ofSequence(
       ofKeyword( CssKeyword.PHARMACODE ),
       optional( alternatives(
           ofKeyword( CssKeyword.ONETRACK ),
           ofKeyword( CssKeyword.TWOTRACK )
           ))),
      ofKeyword( CssKeyword.CODABLOCKF ),
      ofKeyword( CssKeyword.LOGMARS ),
      ofKeyword( CssKeyword.AZTEC_RUNES ),
      ofKeyword( CssKeyword.AZTEC_CODE ),
      ofSequence(
       ofKeyword( CssKeyword.DATA_MATRIX ),
       optional( alternatives(
           ofKeyword( CssKeyword.SQUARE ),
           ofKeyword( CssKeyword.RECTANGLE )
           ))),
      ofKeyword( CssKeyword.CODE_ONE ),
      ofKeyword( CssKeyword.GRID_MATRIX ),
      ofSequence(
       ofKeyword( CssKeyword.MAXICODE ),
       optional( alternatives(
               ofKeyword( CssKeyword.MODE_2 ),
               ofKeyword( CssKeyword.MODE_3 ),
               ofKeyword( CssKeyword.MODE_4 ),
               ofKeyword( CssKeyword.MODE_5 ),
               ofKeyword( CssKeyword.MODE_6 )
           )),
       optional( alternatives( autoKeyword, stringMatcher ) )),
      ofKeyword( CssKeyword.MICROQR ),
      ofSequence(
       ofKeyword( CssKeyword.CODE2OF5 ),
       optional( alternatives(
           ofKeyword( CssKeyword.MATRIX ),
           ofKeyword( CssKeyword.INDUSTRIAL ),
           ofKeyword( CssKeyword.IATA ),
           ofKeyword( CssKeyword.DATA_LOGIC ),
           ofSequence(
            ofKeyword( CssKeyword.INTERLEAVED ),
           optional( alternatives(
               ofKeyword( CssKeyword.DISABLED ),
               ofKeyword( CssKeyword.ENABLED )
               ))),
           ofKeyword( CssKeyword.ITF14 ),
           ofKeyword( CssKeyword.DP_LEITCODE ),
           ofKeyword( CssKeyword.DP_IDENTCODE )
           ))),
      ofKeyword( CssKeyword.ITF14 ),
      ofKeyword( CssKeyword.DP_LEITCODE ),
      ofKeyword( CssKeyword.DP_IDENTCODE ),
      ofKeyword( CssKeyword.NVE18 ),
      ofKeyword( CssKeyword.SSCC18 ),
      ofSequence(
       ofKeyword( CssKeyword.COMPOSITE ),
       optional( alternatives(
           ofKeyword( CssKeyword.CC_A ),
           ofKeyword( CssKeyword.CC_B ),
           ofKeyword( CssKeyword.CC_C )
       )),
       optional( alternatives( autoKeyword, nonNegativeLength ) )),
      ofKeyword( CssKeyword.RO_LEGACY )
  );

  // Grid module

  public static final ComponentOperator squareBracketGroup = ofType( ValueType.SQUARE_BRACKET_GROUP );

  /**
   * One optional wrapper shared by the grid sequences below, so a bracket group may come before
   * each track and once more after the last.
   */
  public static final ComponentOperator optionalBracketGroup = optional( squareBracketGroup );

  /**
   * Same instance as nonNegativeLengthOrPercentage.
   */
  public static final ComponentOperator nonNegativeExtent = nonNegativeLengthOrPercentage;

  /**
   * MIN_CONTENT and MAX_CONTENT are matched as literals built from the keyword's toString, not
   * through ofKeyword, while auto uses the shared keyword operator.
   */
  public static final ComponentOperator intrinsicSize = alternatives( nonNegativeLengthOrPercentage,
                                                                  ofLiteral( CssKeyword.MIN_CONTENT.toString() ),
                                                                  ofLiteral( CssKeyword.MAX_CONTENT.toString() ),
                                                                  autoKeyword );

  /**
   * Holds intrinsicSize's four alternatives plus flexibleLength, rebuilt as its own alternation.
   */
  public static final ComponentOperator gridTrackSize = alternatives( nonNegativeLengthOrPercentage,
                                                                 flexibleLength,
                                                                 ofLiteral( CssKeyword.MIN_CONTENT.toString() ),
                                                                 ofLiteral( CssKeyword.MAX_CONTENT.toString() ),
                                                                 autoKeyword );

  public static final ComponentOperator minmaxFunction = alternatives( nonNegativeExtent, ofNamedKeyword( CssFunction.MINMAX ), ofNamedKeyword( CssFunction.MINMAX ) );

  /**
   * Nests gridTrackSize whole and adds the MINMAX and FIT_CONTENT functions.
   */
  public static final ComponentOperator trackSizeList = alternatives( gridTrackSize, ofNamedKeyword( CssFunction.MINMAX ), ofNamedKeyword( CssFunction.FIT_CONTENT ) );


  /**
   * repeatFunction, repeatValue and repeatCount each wrap REPEAT in their own ValueTypeDetector
   * and are used in different grid sequences.
   */
  public static final ComponentOperator repeatFunction = ofNamedKeyword( CssFunction.REPEAT );

  public static final ComponentOperator repeatValue = ofNamedKeyword( CssFunction.REPEAT );

  public static final ComponentOperator repeatCount = ofNamedKeyword( CssFunction.REPEAT );

  /**
   * One or more pairs of an optional bracket group and a track, then an optional trailing group;
   * for two tracks the shape is group, track, group, track, group, with every group optional.
   */
  public static final ComponentOperator gridTrackList = ofSequence( oneOrMore( ofSequence( optionalBracketGroup, trackSizeList ) ),
                                                                    optionalBracketGroup );

  /**
   * Like gridTrackList, but the single-argument zeroOrMore lets the run be empty and each track is
   * minmaxFunction or repeatCount.
   */
  public static final ComponentOperator gridTrackSpec = ofSequence( zeroOrMore( ofSequence(
      optionalBracketGroup,
      alternatives( minmaxFunction, repeatCount ) ) ),
                           optionalBracketGroup );

  /**
   * A REPEAT detector between two gridTrackSpec runs, with the same gridTrackSpec instance on both
   * sides.
   */
  public static final ComponentOperator gridLineNames = ofSequence( gridTrackSpec, repeatValue, gridTrackSpec );

  /**
   * Same shape as gridTrackList, except each track may also be the REPEAT function.
   */
  public static final ComponentOperator gridTrackRepeat = ofSequence(
      oneOrMore( ofSequence( optionalBracketGroup, alternatives( trackSizeList, repeatFunction ) ) ),
                           optionalBracketGroup
                           );

  /**
   * Four alternatives. Both two-argument zeroOrMore calls resolve to the varargs overload and
   * build UnorderedMatchers: one of integer and an optional identifier, one of the SPAN literal
   * and a ChoiceMatcher of spacedInteger or identifier.
   */
  public static final ComponentOperator gridSpanValue = alternatives( autoKeyword,
                                                                      identifier,
                                                                      zeroOrMore( integer, optional( identifier ) ),
                                                                      zeroOrMore( ofLiteral( CssKeyword.SPAN.toString() ),
                                                                                ofChoice( spacedInteger, identifier ) ) );

  /**
   * A NamedGridValidator used directly as a ComponentOperator; every other field comes from a
   * factory or aliases another field.
   */
  public static final ComponentOperator wildcardValue = new NamedGridValidator();

  /**
   * ChoiceMatcher of an eight-keyword alternation and the CLOSEST keyword.
   */
  public static final ComponentOperator columnSide = ofChoice(
      alternatives(
                    ofKeyword( CssKeyword.LEFT ),
                    ofKeyword( CssKeyword.RIGHT ),
                    ofKeyword( CssKeyword.START ),
                    ofKeyword( CssKeyword.END ),
                    ofKeyword( CssKeyword.INSIDE ),
                    ofKeyword( CssKeyword.OUTSIDE ),
                    ofKeyword( CssKeyword.RECTO ),
                    ofKeyword( CssKeyword.VERSO )
      ),
      ofKeyword( CssKeyword.CLOSEST )
   );


  /** One to four background position values, as in "left 10px top 20px". */
  public static final ComponentOperator position = between( ofType( ValueType.BACKGROUND_SINGLE_POSITION ), 1, 4 );

  /** A track size without flexible lengths, or minmax(). */
  public static final ComponentOperator fixedSize = alternatives( nonNegativeExtent, ofNamedKeyword( CssFunction.MINMAX ) );

  /** none, or one or more strings of area names. */
  public static final ComponentOperator templateAreas = alternatives( noneKeyword, oneOrMore( stringType ) );

}
