/*
 * Builds the two lookup tables used to check CSS values: one pairing each property with the
 * grammar its value must match, and one pairing each function name with the grammar of its
 * arguments. initDataMap files every entry through addPropertyValidatable. Each grammar is
 * assembled from the combinators and grammar constants statically imported from
 * InitializerConstants. Its closing entries read validators of properties registered earlier back
 * out of the map under construction, so statement order inside that method matters.
 * initFunctionMap walks the function enumeration and wraps each operator supplied by
 * CssPropertyValidator in a GrammarValidator; both methods build a new map on every call and keep
 * no reference to it.
 */
package com.dallator.css.data.generated;

import com.dallator.css.CssProperty;
import com.dallator.css.data.validator.CssFunction;
import com.dallator.css.data.validator.CssPropertyData;
import com.dallator.css.data.validator.GrammarValidator;
import com.dallator.css.grammar.FunctionDefinition;
import com.dallator.css.properties.CssPropertyValidator;

import java.util.EnumMap;
import java.util.HashMap;

import static com.dallator.css.data.validator.InitializerConstants.*;

/**
 * Holds no state; its members are the static initDataMap and initFunctionMap builders.
 */
public final class Initializer
{
  /**
   * Each entry is a CssPropertyData built from five arguments: the property, its grammar, a flag,
   * an optional array of other properties, and a second flag. The first flag is true on every
   * entry in this method that passes an array, and also on ALL, which passes null. The result is
   * an EnumMap, so iterating it follows the declaration order of CssProperty, not the order of
   * registration below.
   */
  public static final EnumMap<CssProperty,CssPropertyData> initDataMap()
  {
    EnumMap<CssProperty,CssPropertyData> map;
    // EnumMap needs the enum's Class object at construction because generic type arguments are
    // erased at run time. It keeps its entries in an array indexed by ordinal and rejects a null
    // key, which is why every CssPropertyData passed in must carry a property.
    map=new EnumMap<CssProperty,CssPropertyData>(CssProperty.class);
    // identifier(text) yields the grammar for one literal keyword, so every keyword in this method
    // is spelled out through its own identifier call. Here four such keywords are the alternatives
    // of a single xor. The standard ALIGN_CONTENT further down is far richer; this RO_ variant
    // offers only these four.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ALIGN_CONTENT,xor(
identifier("normal"),identifier("start"),identifier("center"),identifier("end")),false,null,false));
    // AUTO, NONE, STRING and the other upper-case bare names are grammar constants from
    // InitializerConstants shared by many entries. Editing one of those constants changes the
    // accepted values of every property that lists it, not just this one.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ALT_TEXT,xor(
AUTO,NONE,STRING),false,null,false));
    // The same three-way xor pattern, a keyword constant against IDENTIFIER or STRING, recurs
    // throughout this table. It shows how a property takes either a fixed keyword or a free-form
    // name or text.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANCHOR,xor(
NONE,IDENTIFIER,STRING),false,null,false));
    // The grammar is a juxtaposition of five parts in a fixed order: a STRING, a qm-wrapped
    // LENGTH_NN, a qm-wrapped group that opens with LITERAL_SLASH, a qm-wrapped COLOR, and a cross
    // over FAMILY_NAME. The array names the five RO_ANCHOR_MARKER_* properties registered directly
    // after it, so each part can also be checked on its own.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANCHOR_MARKER,juxtaposition(
STRING,qm(LENGTH_NN),qm(juxtaposition(LITERAL_SLASH,LENGTH,qm(LENGTH))),qm(COLOR),cross(FAMILY_NAME)
),true,new CssProperty[]{CssProperty.RO_ANCHOR_MARKER_COLOR,CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY,CssProperty.RO_ANCHOR_MARKER_FONT_SIZE,CssProperty.RO_ANCHOR_MARKER_POSITION,CssProperty.RO_ANCHOR_MARKER_SYMBOL},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANCHOR_MARKER_COLOR,COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY,FAMILY_NAME,false,null,false));
    // This entry offers the same size alternatives as the FONT_SIZE entry further down, plus AUTO.
    // It has to spell them out, because FONT_SIZE is only put into the map later, and map.get at
    // this point would return null.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE,xor(
AUTO,ABSOLUTE_SIZE,RELATIVE_SIZE,LENGTH_NN,PERCENTAGE_NN),false,null,false));
    // curly receives a sub-grammar and the counts 1 and 2, so one or two LENGTH values form the
    // alternative to AUTO. The same curly(…,1,2) shape appears in the size entries and in many
    // paired logical shorthands below.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANCHOR_MARKER_POSITION,xor(
AUTO,curly(LENGTH,1,2)),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANCHOR_MARKER_SYMBOL,xor(
NONE,AUTO,STRING),false,null,false));
    // Two keywords under xor is the simplest multi-choice form in this method. Many boolean-like
    // RO_ properties, such as the bookmark and insertion toggles, follow this pattern with their
    // own keyword pairs.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ANONYMOUS_CAPTIONED_SIZING,xor(
identifier("same"),identifier("confined")),false,null,false));
    // RO_ART_SIZE, RO_CROP_SIZE and RO_MEDIA_SIZE share a layout: NONE, one or two LENGTH_NN
    // values, or a PAGE_SIZE joined by or with an orientation keyword. They differ in their extra
    // keywords. This one adds media, trim and crop, RO_CROP_SIZE adds media, trim and art, and
    // RO_MEDIA_SIZE adds AUTO in their place.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ART_SIZE,xor(
NONE,curly(LENGTH_NN,1,2),or(PAGE_SIZE,xor(identifier("portrait"),identifier("landscape"))),identifier("media"),identifier("trim"),identifier("crop")),false,null,false));
    // function("content") makes a call of the named function one of the alternatives, so the
    // plus-built run may mix STRING values and content() calls. RO_COMMENT_CONTENT, RO_KEYWORDS,
    // RO_SUBJECT and RO_TITLE repeat this exact grammar inline rather than sharing one object.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_AUTHOR,xor(
NONE,plus(xor(STRING,function("content")))),false,null,false));
    // and joins two parts. The first is AUTO, STRING or URL, repeating RO_BARCODE_CONTENT. The
    // second is an IDENTIFIER, a qm-wrapped IDENTIFIER and a qm-wrapped number, string or length,
    // repeating RO_BARCODE_TYPE. Both are written out again because those two entries are
    // registered further down, where map.get could reach them. The array names them together with
    // RO_REPLACEDELEMENT.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE,and(
xor(AUTO,STRING,URL),juxtaposition(IDENTIFIER,qm(IDENTIFIER),qm(xor(INTEGER_SP,STRING,LENGTH_NN)))),true,new CssProperty[]{CssProperty.RO_BARCODE_CONTENT,CssProperty.RO_BARCODE_TYPE,CssProperty.RO_REPLACEDELEMENT},false));
    // A keyword list under xor with NONE at the end; the order of alternatives inside an xor has
    // no bearing on which keywords are listed. Each keyword is passed as a separate identifier
    // call.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_CHECKDIGIT_MODE,xor(
identifier("mod10"),identifier("mod1010"),identifier("mod11"),identifier("mod1110"),identifier("mod43"),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_COLOR,xor(
COLOR,identifier("current-color")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_COMPOSITE_CONTENT,STRING,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_COMPOSITE_TYPE,juxtaposition(
IDENTIFIER,qm(IDENTIFIER)),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_CONTENT,xor(
AUTO,STRING,URL),false,null,false));
    // RO_QRCODE_ERRORCORRECTIONLEVEL further down lists the same four letter keywords, L, M, Q and
    // H. It lacks the AUTO and INTEGER_NN branches offered here, and it sets the last flag to true
    // where this entry sets false.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_ECC_LEVEL,xor(
AUTO,INTEGER_NN,identifier("L"),identifier("M"),identifier("Q"),identifier("H")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_ENCODING,xor(
identifier("eci"),identifier("hibc"),identifier("gs1"),AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_HUMAN_READABLE_AFFIX,xor(
NONE,juxtaposition(STRING,qm(STRING))),false,null,false));
    // The or node pairs a vertical group (top, bottom) with a horizontal group (left, center,
    // right), and the whole is an alternative to NONE. The keyword center exists only in the
    // horizontal group.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_HUMAN_READABLE_POSITION,xor(
or(xor(identifier("top"),identifier("bottom")),xor(identifier("left"),identifier("center"),identifier("right"))),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_READER_INITIALIZATION,xor(
identifier("enabled"),identifier("disabled")),false,null,false));
    // Within the non-AUTO branch, or combines one or two INTEGER_SP values with a LENGTH or
    // PERCENTAGE choice. This is one of the few RO_ sizes that accepts unrestricted LENGTH rather
    // than LENGTH_NN.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_SIZE,xor(
AUTO,or(curly(INTEGER_SP,1,2),xor(LENGTH,PERCENTAGE))),false,null,false));
    // The juxtaposition always starts with an INTEGER_SP and follows it with a qm-wrapped
    // STRING-or-INTEGER_SP choice, all as the alternative to NONE.
    // RO_BARCODE_STRUCTURED_APPEND_POSITION, registered next, offers only the single integer.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_STRUCTURED_APPEND,xor(
NONE,juxtaposition(INTEGER_SP,qm(xor(STRING,INTEGER_SP)))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_STRUCTURED_APPEND_POSITION,xor(
NONE,INTEGER_SP),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_TYPE,juxtaposition(
IDENTIFIER,qm(IDENTIFIER),qm(xor(INTEGER_SP,STRING,LENGTH_NN))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BOOKMARKS_ENABLED,xor(
identifier("true"),identifier("false")),false,null,false));
    // The four RO_BORDER_* logical sides and the four standard BORDER_* sides registered next
    // share one grammar, an or over BORDER_WIDTH, BORDER_STYLE and COLOR. Each names its own
    // COLOR, STYLE and WIDTH companions in the array. Unlike the physical BORDER_TOP group further
    // down, these pass true as the last argument.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_START,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.RO_BORDER_INLINE_START_COLOR,CssProperty.RO_BORDER_INLINE_START_STYLE,CssProperty.RO_BORDER_INLINE_START_WIDTH},true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_END,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.RO_BORDER_INLINE_END_COLOR,CssProperty.RO_BORDER_INLINE_END_STYLE,CssProperty.RO_BORDER_INLINE_END_WIDTH},true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_START,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.RO_BORDER_BLOCK_START_COLOR,CssProperty.RO_BORDER_BLOCK_START_STYLE,CssProperty.RO_BORDER_BLOCK_START_WIDTH},true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_END,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.RO_BORDER_BLOCK_END_COLOR,CssProperty.RO_BORDER_BLOCK_END_STYLE,CssProperty.RO_BORDER_BLOCK_END_WIDTH},true));
    // The standard logical sides repeat the RO_ entries above with the same grammar and flags.
    // BORDER_BLOCK and BORDER_INLINE further down list these side entries in their arrays instead
    // of the individual color, style and width properties.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_START,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_INLINE_START_COLOR,CssProperty.BORDER_INLINE_START_STYLE,CssProperty.BORDER_INLINE_START_WIDTH},true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_END,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_INLINE_END_COLOR,CssProperty.BORDER_INLINE_END_STYLE,CssProperty.BORDER_INLINE_END_WIDTH},true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_START,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_BLOCK_START_COLOR,CssProperty.BORDER_BLOCK_START_STYLE,CssProperty.BORDER_BLOCK_START_WIDTH},true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_END,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_BLOCK_END_COLOR,CssProperty.BORDER_BLOCK_END_STYLE,CssProperty.BORDER_BLOCK_END_WIDTH},true));
    // Every logical side color, style and width entry from here on uses one bare grammar constant
    // as its whole grammar, with no wrapping combinator. Each passes no array and sets the last
    // flag to true, like the side entries above.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_START_COLOR,
COLOR,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_END_COLOR,
COLOR,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_START_COLOR,
COLOR,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_END_COLOR,
COLOR,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_START_COLOR,
COLOR,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_END_COLOR,
COLOR,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_START_COLOR,
COLOR,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_END_COLOR,
COLOR,false,null,true));
    // Here the bare BORDER_STYLE is the grammar constant from InitializerConstants, not
    // CssProperty.BORDER_STYLE. The same name is used for both a property and a grammar in several
    // places, so the CssProperty prefix is what tells them apart.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_START_STYLE,
BORDER_STYLE,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_END_STYLE,
BORDER_STYLE,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_START_STYLE,
BORDER_STYLE,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_END_STYLE,
BORDER_STYLE,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_START_STYLE,
BORDER_STYLE,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_END_STYLE,
BORDER_STYLE,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_START_STYLE,
BORDER_STYLE,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_END_STYLE,
BORDER_STYLE,false,null,true));
    // BORDER_WIDTH here is likewise the grammar constant. The physical BORDER_TOP_WIDTH group
    // further down uses the same constant but passes false as the last flag.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_START_WIDTH,
BORDER_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_INLINE_END_WIDTH,
BORDER_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_START_WIDTH,
BORDER_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_BLOCK_END_WIDTH,
BORDER_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_START_WIDTH,
BORDER_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_END_WIDTH,
BORDER_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_START_WIDTH,
BORDER_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_END_WIDTH,
BORDER_WIDTH,false,null,true));
    // NONE is absent here. The three alternatives are non-negative-suffixed constants and AUTO, in
    // the order the xor lists them.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BORDER_LENGTH,xor(
PERCENTAGE_NN,LENGTH_NN,AUTO),false,null,false));
    // The RO_BUBBLE entries from here to RO_BUBBLE_POSITION all set the last flag to true. The
    // RO_CHANGE_BAR entries that follow set it to false.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BUBBLE,xor(
identifier("disable"),identifier("enable")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BUBBLE_LINE_COLOR,xor(
AUTO,COLOR),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BUBBLE_LINE_END,xor(
NONE,identifier("arrow")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BUBBLE_LINE_END_ORIENTATION,xor(
identifier("up"),identifier("down")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BUBBLE_LINE_STYLE,xor(
identifier("dashed"),identifier("solid")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BUBBLE_LINE_WIDTH,xor(
AUTO,LENGTH_NN),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BUBBLE_POSITION,xor(
AUTO,identifier("top"),identifier("bottom")),false,null,true));
    // The grammar nests two levels. or joins a side keyword group with a second group, and inside
    // that second group page and distribute-column are joined by or and offered as an alternative
    // to column. RO_CHANGE_BAR and RO_CHANGE_BAR_POSITION at the end of the method take this
    // validator back out of the map, so they accept exactly what is accepted here.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CHANGE_BAR_ALIGN,or(
xor(identifier("start"),identifier("end"),identifier("left"),identifier("right"),identifier("inside"),identifier("outside")),xor(or(identifier("page"),identifier("distribute-column")),identifier("column"))),false,null,false));
    // RO_CHANGE_BAR_COLOR permits NONE. RO_CHANGE_BAR later builds its color branch from the bare
    // COLOR constant rather than from this validator, so NONE is not offered as a color inside
    // that combined value.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CHANGE_BAR_COLOR,xor(
NONE,COLOR),false,null,false));
    // This offset validator is the one RO_CHANGE_BAR reads back for the first item of its
    // offset-and-width juxtaposition.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CHANGE_BAR_OFFSET,xor(
LENGTH,PERCENTAGE),false,null,false));
    // The whole grammar is the bare BORDER_WIDTH constant. RO_CHANGE_BAR reads it back as the
    // qm-wrapped second item after the offset.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CHANGE_BAR_WIDTH,BORDER_WIDTH
,false,null,false));
    // The eight RO_COLORBAR_* entries repeat one grammar: the keywords gradient-tint and
    // progressive-color, a plus-built run of COLOR values, or NONE. Each writes out its own calls,
    // so changing the grammar means editing all eight.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_TOP_LEFT,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_TOP_RIGHT,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_BOTTOM_LEFT,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_BOTTOM_RIGHT,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_LEFT_TOP,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_LEFT_BOTTOM,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_RIGHT_TOP,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLORBAR_RIGHT_BOTTOM,xor(
identifier("gradient-tint"),identifier("progressive-color"),plus(COLOR),NONE),false,null,false));
    // RO_COLUMN_BREAK_BEFORE and RO_COLUMN_BREAK_AFTER offer three keywords and set the last flag
    // to true. The standard BREAK_BEFORE and BREAK_AFTER further down list thirteen alternatives
    // and set it to false.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_BREAK_BEFORE,xor(
AUTO,identifier("always"),identifier("avoid")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_BREAK_AFTER,xor(
AUTO,identifier("always"),identifier("avoid")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_CLIP,xor(
NONE,AUTO),false,null,false));
    // The entries from RO_COLUMN_COUNT to RO_COLUMN_WIDTH match the standard COLUMN_* entries
    // further down in grammar, except that RO_COLUMN_GAP omits PERCENTAGE_NN. They differ in the
    // last flag, true here and false there.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_COUNT,xor(
INTEGER_SP,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_FILL,xor(
identifier("balance"),AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_GAP,xor(
LENGTH_NN,identifier("normal")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_RULE_COLOR,xor(
COLOR,NONE),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_RULE_STYLE,xor(
BORDER_STYLE,NONE),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_RULE_WIDTH,xor(
BORDER_WIDTH,PERCENTAGE,NONE),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_SPAN,xor(
NONE,identifier("all")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_WIDTH,xor(
LENGTH_NN,PERCENTAGE_NN,AUTO),false,null,true));
    // or joins a count branch (INTEGER_SP or AUTO) and a width branch (LENGTH_NN or AUTO). The
    // array names RO_COLUMN_COUNT and RO_COLUMN_WIDTH, whose own grammars include these branches.
    // The standard COLUMNS further down has the same shape for COLUMN_COUNT and COLUMN_WIDTH.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMNS,or(
xor(INTEGER_SP,AUTO),xor(LENGTH_NN,AUTO)),true,new CssProperty[]{CssProperty.RO_COLUMN_COUNT,CssProperty.RO_COLUMN_WIDTH},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMNSPAN,INTEGER_SP,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_COLOR,xor(
AUTO,COLOR),false,null,true));
    // This repeats the RO_AUTHOR grammar, NONE or a plus-built mix of STRING and content() calls,
    // but sets the last flag to true, as do the other RO_COMMENT_* entries around it.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_CONTENT,xor(
NONE,plus(xor(STRING,function("content")))),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_DATE,xor(
AUTO,STRING),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_DATEFORMAT,STRING,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_POSITION,xor(
AUTO,identifier("page-left"),identifier("page-right")),false,null,true));
    // RO_COMMENT_START and RO_COMMENT_END use the same shape as RO_BARCODE_HUMAN_READABLE_AFFIX:
    // NONE, or a STRING followed by a qm-wrapped STRING.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_START,xor(
NONE,juxtaposition(STRING,qm(STRING))),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_END,xor(
NONE,juxtaposition(STRING,qm(STRING))),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_STATE,xor(
identifier("open"),identifier("closed")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_STYLE,xor(
identifier("note"),identifier("highlight"),identifier("underline"),identifier("strikeout"),identifier("squiggly"),identifier("invisible")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COMMENT_TITLE,xor(
NONE,STRING),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CONTEXT,xor(
NONE,STRING),false,null,false));
    // cross over IDENTIFIER is the alternative to NONE. The add and remove entries have identical
    // grammars and both set the last flag to true.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CONTEXTACTION_ADD,xor(
cross(IDENTIFIER),NONE),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CONTEXTACTION_REMOVE,xor(
cross(IDENTIFIER),NONE),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CONTROLS,xor(
NONE,STRING),false,null,false));
    // RO_COUNTER_INCREMENT and RO_COUNTER_RESET share the shape NONE or a plus-built run of
    // IDENTIFIER groups, each with a qm-wrapped INTEGER. The standard COUNTER_INCREMENT has the
    // same grammar. The standard COUNTER_RESET additionally lets a reversed() call stand in place
    // of the identifier.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COUNTER_INCREMENT,xor(
NONE,plus(juxtaposition(IDENTIFIER,qm(INTEGER)))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COUNTER_RESET,xor(
NONE,plus(juxtaposition(IDENTIFIER,qm(INTEGER)))),false,null,false));
    // RO_COUNTER_SET adds a third, qm-wrapped item to each group: a choice among the -ro-less,
    // -ro-equal and -ro-greater functions. These are named through function just as content is
    // elsewhere.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COUNTER_SET,xor(
NONE,plus(juxtaposition(IDENTIFIER,qm(INTEGER),qm(xor(function("-ro-less"),function("-ro-equal"),function("-ro-greater")))))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CROP_SIZE,xor(
NONE,curly(LENGTH_NN,1,2),or(PAGE_SIZE,xor(identifier("portrait"),identifier("landscape"))),identifier("media"),identifier("trim"),identifier("art")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_DEFAULT_CONTEXT,xor(
NONE,STRING),false,null,false));
    // or joins three independent groups: a scope keyword (self, expand, page), a box keyword
    // including -ro-page-box, -ro-bleed-box and AUTO, and a LENGTH followed by a qm-wrapped
    // LENGTH.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_DESTINATION_AREA,or(
xor(identifier("self"),identifier("expand"),identifier("page")),xor(identifier("content-box"),identifier("padding-box"),identifier("border-box"),identifier("margin-box"),identifier("-ro-page-box"),identifier("-ro-bleed-box"),AUTO),juxtaposition(LENGTH,qm(LENGTH))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_EDITABLE,xor(
identifier("true"),identifier("false"),identifier("no-deletion")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_EDITABLE_INSIDE,xor(
identifier("true"),identifier("false"),identifier("no-deletion")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_FLOAT_OFFSET,xor(
LENGTH,PERCENTAGE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_FLOAT_REFERENCE,xor(
AUTO,identifier("inline"),identifier("column"),identifier("region"),identifier("page")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_FLOW_FROM,xor(
NONE,IDENTIFIER),false,null,false));
    // The IDENTIFIER is followed by a qm-wrapped choice of element or content. NONE is the only
    // other alternative, so a bare keyword other than none is parsed as the identifier branch.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_FLOW_INTO,xor(
NONE,juxtaposition(IDENTIFIER,qm(xor(identifier("element"),identifier("content"))))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_FONT_EMBEDDING_TYPE,xor(
identifier("subset"),identifier("all"),NONE),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_FORMATTING_COHESION,xor(
identifier("normal"),identifier("high")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_FORMELEMENT_NAME,xor(
NONE,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_GLYPH_LAYOUT_MODE,xor(
AUTO,identifier("speed"),identifier("quality")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_GRAMMAR_CHECK,xor(
AUTO,NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_HEIGHT,xor(
AUTO,NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ID,IDENTIFIER,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_IMAGE_CLIP_PATH,xor(
identifier("from-image"),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_IMAGE_HEIGHT,xor(
LENGTH_NN,NONE),false,null,false));
    // ANGLE appears twice: alone as an alternative, and as the qm-wrapped first item of a
    // juxtaposition that ends in the flip keyword. from-image and NONE are the remaining
    // alternatives.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_IMAGE_ORIENTATION,xor(
identifier("from-image"),NONE,ANGLE,juxtaposition(qm(ANGLE),identifier("flip"))),false,null,false));
    // COMPRESSION_FUNCTION is a shared constant, followed by a qm-wrapped conditional keyword; the
    // whole juxtaposition is the alternative to AUTO.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_IMAGE_RECOMPRESSION,xor(
AUTO,juxtaposition(COMPRESSION_FUNCTION,qm(identifier("conditional")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_IMAGE_RESAMPLING,xor(
NONE,RESOLUTION),false,null,false));
    // and joins the resolution part with a qm-wrapped snap keyword. The resolution part is itself
    // an or of from-image and RESOLUTION, so the structure has or nested inside and.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_IMAGE_RESOLUTION,and(
or(identifier("from-image"),RESOLUTION),qm(identifier("snap"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_IMAGE_WIDTH,xor(
LENGTH_NN,NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_KEYWORDS,xor(
NONE,plus(xor(STRING,function("content")))),false,null,false));
    // The juxtaposition has two qm-wrapped parts. The first is normal joined by or with a cross
    // over one-or-two-STRING groups; the second opens with LITERAL_SLASH and repeats that cross.
    // LITERAL_SLASH is also the separator in BORDER_RADIUS, GRID_AREA and GRID_TEMPLATE.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_LINE_BREAK_OPPORTUNITY,juxtaposition(
qm(or(identifier("normal"),cross(curly(STRING,1,2)))),qm(juxtaposition(LITERAL_SLASH,cross(curly(STRING,1,2))))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_LINE_GRID,xor(
identifier("match-parent"),identifier("create")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_LINE_SNAP,xor(
NONE,identifier("baseline"),identifier("contain")),false,null,false));
    // plus(STRING) is the third alternative beside AUTO and NONE. RO_SOURCE uses a similar pattern
    // with URL in place of AUTO.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_LINK,xor(
AUTO,NONE,plus(STRING)),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_LINK_AREA,xor(
identifier("all"),identifier("all-block"),identifier("content"),identifier("content-block"),identifier("block")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_LISTITEM_VALUE,xor(
INTEGER,AUTO),false,null,false));
    // The four RO_MARGIN_* logical sides and the four standard MARGIN_* sides that follow all
    // accept LENGTH, PERCENTAGE or AUTO with the last flag true. The physical MARGIN_TOP group
    // further down has the same grammar with the flag false.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MARGIN_INLINE_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MARGIN_INLINE_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MARGIN_BLOCK_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MARGIN_BLOCK_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_INLINE_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_INLINE_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_BLOCK_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_BLOCK_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    // The array here names the standard MARKS property, registered further down, rather than any
    // RO_MARKS_* entry. MARKS offers crop, cross and -ro-bleed, while this grammar offers trim,
    // bleed and registration.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MARKS,xor(
NONE,or(identifier("trim"),identifier("bleed"),identifier("registration"))),true,new CssProperty[]{CssProperty.MARKS},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MARKS_COLOR,COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MARKS_WIDTH,xor(
NONE,LENGTH_NN),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_MEDIA_SIZE,xor(
NONE,curly(LENGTH_NN,1,2),AUTO,or(PAGE_SIZE,xor(identifier("portrait"),identifier("landscape")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_NIMBU_HANDLES_DISABLE,xor(
AUTO,NONE,identifier("all"),plus(xor(identifier("crop"),identifier("freescale"),identifier("resize")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_NIMBU_IMAGE_SRC,xor(
AUTO,identifier("convert"),identifier("keep")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_OBJECT_SLICE,xor(
NONE,AUTO,identifier("avoid")),false,null,false));
    // The RO_OFFSET_* logical entries and the INSET_* entries that follow share the LENGTH,
    // PERCENTAGE or AUTO grammar with the last flag true. INSET_BLOCK and INSET_INLINE further
    // down list the INSET_* pairs in their arrays.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_OFFSET_INLINE_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_OFFSET_INLINE_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_OFFSET_BLOCK_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_OFFSET_BLOCK_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INSET_INLINE_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INSET_INLINE_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INSET_BLOCK_START,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INSET_BLOCK_END,xor(
LENGTH,PERCENTAGE,AUTO),false,null,true));
    // or joins a box keyword choice with LENGTH_NN, so a box keyword and a length can be combined
    // under one value.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_OVERFLOW_CLIP_MARGIN,or(
xor(identifier("content-box"),identifier("padding-box"),identifier("border-box")),LENGTH_NN),false,null,false));
    // The PADDING_WIDTH constant is the whole grammar of every logical padding side here. It is
    // also shared by PADDING, PADDING_BLOCK, PADDING_INLINE and the physical PADDING_TOP to
    // PADDING_LEFT entries, so one change to the constant reaches all of them.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PADDING_INLINE_START,PADDING_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PADDING_INLINE_END,PADDING_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PADDING_BLOCK_START,PADDING_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PADDING_BLOCK_END,PADDING_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_INLINE_START,PADDING_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_INLINE_END,PADDING_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_BLOCK_START,PADDING_WIDTH,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_BLOCK_END,PADDING_WIDTH,false,null,true));
    // RO_PADDING_START does not use PADDING_WIDTH. It spells out PERCENTAGE_NN or LENGTH_NN
    // directly and sets the last flag to false.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PADDING_START,xor(
PERCENTAGE_NN,LENGTH_NN),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PAINT_REORDERING,xor(
identifier("normal"),identifier("avoid")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PASSDOWN_STYLES,xor(
AUTO,identifier("all"),identifier("stylesheets-only"),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_ATTACHMENT_DESCRIPTION,xor(
NONE,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_ATTACHMENT_LOCATION,xor(
identifier("element"),identifier("document")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_ATTACHMENT_NAME,xor(
NONE,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_ATTACHMENT_URL,xor(
NONE,URL,STRING),false,null,false));
    // The array points at BOOKMARK_LEVEL and RO_BOOKMARK_LEVEL, both registered later with the
    // same NONE-or-INTEGER_SP grammar. Only enum constants go into the array, so naming entries
    // not yet in the map is fine here, unlike the map.get calls at the end of the method.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_BOOKMARK_LEVEL,xor(
NONE,INTEGER_SP),true,new CssProperty[]{CssProperty.BOOKMARK_LEVEL,CssProperty.RO_BOOKMARK_LEVEL},false));
    // The flag keywords sit inside an or, which is itself the alternative to NONE. The same
    // pattern of xor over NONE and an or of keywords is used by RO_MARKS and MARKS.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_FORM_FIELD_FLAGS,xor(
NONE,or(identifier("multi-line"),identifier("no-export"),identifier("no-scroll"),identifier("read-only"),identifier("required"),identifier("rich-text"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_FORM_FIELD_MAXLENGTH,xor(
NONE,INTEGER_NN),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_FORMAT,xor(
NONE,identifier("pdf"),identifier("legacy")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_OVERPRINT,xor(
AUTO,NONE,identifier("mode0"),identifier("mode1")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_OVERPRINT_CONTENT,xor(
AUTO,NONE,identifier("mode0"),identifier("mode1")),false,null,false));
    // curly wraps the entire xor, so the counts 1 and 2 apply to the choice as a whole. One or two
    // of the listed keywords, NONE included, make up the value.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_PAGE_ROTATION,curly(xor(
NONE,identifier("left"),identifier("right"),identifier("start"),identifier("end"),identifier("inside"),identifier("outside"),identifier("bottom")),1,2),false,null,false));
    // The juxtaposition starts with NONE or all. A qm-wrapped group follows it, made of the
    // keyword except and a cross over STRING.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_SIGNATURE_FIELD_LOCK,juxtaposition(
xor(NONE,identifier("all")),qm(juxtaposition(identifier("except"),cross(STRING)))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_SIGNATURE_FIELD_NAME,xor(
NONE,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_TAG_ACTUAL_TEXT,xor(
NONE,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_TAG_TABLE_SUMMARY,xor(
NONE,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PDF_TAG_TYPE,xor(
AUTO,NONE,identifier("artifact"),STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_POSITION_CHARACTERS,xor(
identifier("normal"),identifier("glyph"),identifier("string"),identifier("illegal")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_POSITION_ORIGIN,xor(
identifier("normal"),BOX),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_POSTER,xor(
NONE,URL,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PREVENT_INSERTIONS_AFTER,xor(
identifier("true"),identifier("false")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PREVENT_INSERTIONS_BEFORE,xor(
identifier("true"),identifier("false")),false,null,false));
    // RO_PRIORITY takes the bare NUMBER constant as its whole grammar and sets the last flag to
    // true.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_PRIORITY,NUMBER,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_QRCODE_ERRORCORRECTIONLEVEL,xor(
identifier("L"),identifier("M"),identifier("Q"),identifier("H")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_QRCODE_FORCEDCOLORS,xor(
identifier("normal"),NONE),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_QRCODE_QUALITY,xor(
identifier("normal"),identifier("high")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_QRCODE_QUIETZONESIZE,INTEGER_NN,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_RADIOBUTTONELEMENT_GROUP,xor(
NONE,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_RASTERIZATION,xor(
identifier("fallback"),identifier("avoid"),identifier("always")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_RASTERIZATION_MAX_SIZE,xor(
AUTO,NONE,NUMBER_SP),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_RASTERIZATION_SUPERSAMPLING,INTEGER_SP,false,null,false));
    // RO_REPLACEDELEMENT is one of the three properties the RO_BARCODE array names. Besides NONE
    // and STRING, its keywords are image, barcode, qrcode, embedded-svg and embedded-mathml.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_REPLACEDELEMENT,xor(
NONE,identifier("image"),identifier("barcode"),identifier("qrcode"),identifier("embedded-svg"),identifier("embedded-mathml"),STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ROUNDING_MODE,xor(
identifier("round"),identifier("floor")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_ROWSPAN,INTEGER_SP,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SCALE_CONTENT,xor(
NONE,AUTO,PERCENTAGE_SP),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SEAMLESS,xor(
NONE,identifier("seamless")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SOURCE,xor(
NONE,URL,plus(STRING)),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SOURCE_AREA,xor(
AUTO,STRING),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SOURCE_PAGE,INTEGER,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SPAN,INTEGER_SP,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SPELLCHECK,xor(
AUTO,NONE,identifier("step-over")),false,null,true));
    // identifier("default") occurs twice: once inside the or alongside STRING and TYPE, and once
    // as a top-level alternative beside NONE.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_STYLE_TEMPLATE,xor(
NONE,or(xor(STRING,identifier("default")),TYPE),identifier("default")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_STYLE_TEMPLATE_CONTEXT,xor(
identifier("document"),NONE,STRING),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_STYLE_TEMPLATE_GROUP,xor(
identifier("template-name"),STRING),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_STYLE_TEMPLATE_NOT_CONTEXT,xor(
NONE,identifier("document"),STRING),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_STYLE_TEMPLATE_TOGGLE_ID,xor(
NONE,STRING),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_STYLE_TEMPLATE_SETTER_ID,xor(
NONE,STRING),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_SUBJECT,xor(
NONE,plus(xor(STRING,function("content")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TAB_SIZE,INTEGER_NN,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TARGET_CANDIDATE,or(
NONE,identifier("all"),identifier("counter"),identifier("text")),false,null,false));
    // Each cross item is two STRING values followed by a qm-wrapped or of two keyword groups. The
    // first group is source, white-space, text-transform, shaped and hybrid-layout; the second is
    // strict, ignore-case, ignore-variants, regex and transliterate. NONE is the only other
    // alternative.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TEXT_REPLACE,xor(
NONE,cross(juxtaposition(STRING,STRING,qm(or(xor(identifier("source"),identifier("white-space"),identifier("text-transform"),identifier("shaped"),identifier("hybrid-layout")),xor(identifier("strict"),identifier("ignore-case"),identifier("ignore-variants"),identifier("regex"),identifier("transliterate"))))))),false,null,false));
    // function("property") is the one non-string alternative here; no keyword constant is offered.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TEXTLAYER_CONTENT,xor(
STRING,function("property")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TITLE,xor(
NONE,plus(xor(STRING,function("content")))),false,null,false));
    // plus over the shared TRANSFORM_FUNCTION constant is the alternative to NONE. The standard
    // TRANSFORM entry further down uses the identical grammar.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TRANSFORM,xor(
NONE,plus(TRANSFORM_FUNCTION)),false,null,false));
    // This origin grammar has two branches, a horizontal-then-vertical juxtaposition or a single
    // value. The standard TRANSFORM_ORIGIN further down adds a third branch, an and of two keyword
    // groups, and lists its alternatives in a different order.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TRANSFORM_ORIGIN,xor(
juxtaposition(xor(PERCENTAGE,LENGTH,identifier("left"),identifier("center"),identifier("right")),xor(PERCENTAGE,LENGTH,identifier("top"),identifier("center"),identifier("bottom"))),xor(PERCENTAGE,LENGTH,identifier("left"),identifier("center"),identifier("right"),identifier("top"),identifier("bottom"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TRUNCATE_MARGIN_AFTER_BREAK,xor(
NONE,AUTO,identifier("always")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_VERTICAL_ALIGN,xor(
AUTO,identifier("baseline")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_WIDTH,xor(
AUTO,NONE),false,null,false));
    // The cross runs over an and of INTEGER with a STRING-or-IDENTIFIER choice. PAD further down
    // uses the same and without the cross. Both set the last flag to true, as do FALLBACK,
    // NEGATIVE, PREFIX, RANGE, SRC, SUFFIX, SYMBOLS and SYSTEM.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ADDITIVE_SYMBOLS,cross(and(
INTEGER,xor(STRING,IDENTIFIER))),false,null,true));
    // The baseline and positional branches are juxtapositions whose first item is a qm-wrapped
    // keyword choice, first or last, or safe or unsafe. PLACE_CONTENT at the end of the method
    // reads this validator back and pairs it with the JUSTIFY_CONTENT one.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ALIGN_CONTENT,xor(
identifier("normal"),juxtaposition(qm(xor(identifier("first"),identifier("last"))),identifier("baseline")),identifier("stretch"),identifier("space-between"),identifier("space-around"),identifier("space-evenly"),juxtaposition(qm(xor(identifier("safe"),identifier("unsafe"))),xor(identifier("start"),identifier("center"),identifier("end"),identifier("flex-start"),identifier("flex-end")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ALIGN_ITEMS,xor(
identifier("normal"),identifier("stretch"),juxtaposition(qm(xor(identifier("first"),identifier("last"))),identifier("baseline")),juxtaposition(qm(xor(identifier("safe"),identifier("unsafe"))),xor(identifier("center"),identifier("start"),identifier("end"),identifier("self-start"),identifier("self-end"),identifier("flex-start"),identifier("flex-end")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ALIGN_SELF,xor(
AUTO,identifier("normal"),identifier("stretch"),juxtaposition(qm(xor(identifier("first"),identifier("last"))),identifier("baseline")),juxtaposition(qm(xor(identifier("safe"),identifier("unsafe"))),xor(identifier("center"),identifier("start"),identifier("end"),identifier("self-start"),identifier("self-end"),identifier("flex-start"),identifier("flex-end")))),false,null,false));
    // ALL is the only entry in this method that passes true with a null array. Code reading
    // CssPropertyData cannot take that flag as a guarantee that the array is non-null.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ALL,xor(
identifier("initial"),identifier("inherit"),identifier("unset")),true,null,false));
    // The asterisk repeats BG_LAYER units that each end in LITERAL_COMMA, so the separating comma
    // is part of every leading layer. The last layer comes from the distinct FINAL_BG_LAYER
    // constant inside qm. The array lists the eight BACKGROUND_* properties registered right after
    // it.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND,juxtaposition(
asterisk(juxtaposition(BG_LAYER,LITERAL_COMMA)),qm(FINAL_BG_LAYER)),true,new CssProperty[]{CssProperty.BACKGROUND_ATTACHMENT,CssProperty.BACKGROUND_CLIP,CssProperty.BACKGROUND_COLOR,CssProperty.BACKGROUND_IMAGE,CssProperty.BACKGROUND_ORIGIN,CssProperty.BACKGROUND_POSITION,CssProperty.BACKGROUND_REPEAT,CssProperty.BACKGROUND_SIZE},false));
    // Each background longhand from here to BACKGROUND_SIZE wraps its item grammar in cross,
    // except BACKGROUND_COLOR, which takes the bare COLOR constant.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_ATTACHMENT,cross(
ATTACHMENT),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_CLIP,cross(xor(identifier("border-box"),identifier("padding-box"),identifier("content-box"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_COLOR,
COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_IMAGE,cross(
BG_IMAGE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_ORIGIN,cross(
BOX),false,null,false));
    // The cross covers three forms: a single keyword or length-percentage, a
    // horizontal-then-vertical pair in sequence, and an and of two groups. Each of those groups is
    // center, or a side keyword followed by a qm-wrapped offset. It is written inline rather than
    // through the POSITION constant that OBJECT_POSITION uses.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_POSITION,cross(xor(xor(identifier("left"),identifier("center"),identifier("right"),identifier("top"),identifier("bottom"),xor(LENGTH,PERCENTAGE)),juxtaposition(xor(identifier("left"),identifier("center"),identifier("right"),xor(LENGTH,PERCENTAGE)),xor(identifier("top"),identifier("center"),identifier("bottom"),xor(LENGTH,PERCENTAGE))),and(xor(identifier("center"),juxtaposition(xor(identifier("left"),identifier("right")),qm(xor(LENGTH,PERCENTAGE)))),xor(identifier("center"),juxtaposition(xor(identifier("top"),identifier("bottom")),qm(xor(LENGTH,PERCENTAGE))))))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_REPEAT,cross(
REPEAT_STYLE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BACKGROUND_SIZE,cross(
BG_SIZE),false,null,false));
    // BLEED and RO_BLEED_WIDTH, registered next, share the grammar AUTO, NONE or LENGTH.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BLEED,xor(
AUTO,NONE,LENGTH),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BLEED_WIDTH,xor(
AUTO,NONE,LENGTH),false,null,false));
    // Each standard bookmark entry from here on is followed by an RO_ twin with an identical
    // grammar written out again. A change to BOOKMARK_LABEL, BOOKMARK_LEVEL or BOOKMARK_STATE
    // needs the same edit in its twin.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BOOKMARK_LABEL,plus(xor(
STRING,NAMED_STRING,QUOTE,function("counter"),function("counters"),function("content"),function("target-text"),function("target-counters"),function("target-counter"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BOOKMARK_LABEL,plus(xor(
STRING,NAMED_STRING,QUOTE,function("counter"),function("counters"),function("content"),function("target-text"),function("target-counters"),function("target-counter"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BOOKMARK_LEVEL,xor(
NONE,INTEGER_SP),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BOOKMARK_LEVEL,xor(
NONE,INTEGER_SP),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BOOKMARK_STATE,xor(
identifier("open"),identifier("closed")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BOOKMARK_STATE,xor(
identifier("open"),identifier("closed")),false,null,false));
    // BORDER uses the LINE_WIDTH and LINE_STYLE constants, where the side shorthands use
    // BORDER_WIDTH and BORDER_STYLE. Its array lists all twelve physical color, style and width
    // properties, three per side.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER,or(
LINE_WIDTH,LINE_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_COLOR,CssProperty.BORDER_BOTTOM_STYLE,CssProperty.BORDER_BOTTOM_WIDTH,CssProperty.BORDER_LEFT_COLOR,CssProperty.BORDER_LEFT_STYLE,CssProperty.BORDER_LEFT_WIDTH,CssProperty.BORDER_RIGHT_COLOR,CssProperty.BORDER_RIGHT_STYLE,CssProperty.BORDER_RIGHT_WIDTH,CssProperty.BORDER_TOP_COLOR,CssProperty.BORDER_TOP_STYLE,CssProperty.BORDER_TOP_WIDTH},false));
    // The array lists the logical side shorthands BORDER_BLOCK_END and BORDER_BLOCK_START, not
    // their color, style and width parts; BORDER_INLINE does the same for its sides.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_BLOCK_END,CssProperty.BORDER_BLOCK_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_INLINE_END,CssProperty.BORDER_INLINE_START},false));
    // BORDER_BLOCK_COLOR, BORDER_BLOCK_STYLE and BORDER_BLOCK_WIDTH name the physical BOTTOM and
    // TOP properties in their arrays. The matching INLINE entries name the logical INLINE_END and
    // INLINE_START ones. MARGIN_BLOCK and PADDING_BLOCK follow the same physical pattern.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_COLOR,curly(
COLOR,1,2),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_COLOR,CssProperty.BORDER_TOP_COLOR},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_COLOR,curly(
COLOR,1,2),true,new CssProperty[]{CssProperty.BORDER_INLINE_END_COLOR,CssProperty.BORDER_INLINE_START_COLOR},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_STYLE,curly(
BORDER_STYLE,1,2),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_STYLE,CssProperty.BORDER_TOP_STYLE},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_STYLE,curly(
BORDER_STYLE,1,2),true,new CssProperty[]{CssProperty.BORDER_INLINE_END_STYLE,CssProperty.BORDER_INLINE_START_STYLE},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BLOCK_WIDTH,curly(
BORDER_WIDTH,1,2),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_WIDTH,CssProperty.BORDER_TOP_WIDTH},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_INLINE_WIDTH,curly(
BORDER_WIDTH,1,2),true,new CssProperty[]{CssProperty.BORDER_INLINE_END_WIDTH,CssProperty.BORDER_INLINE_START_WIDTH},false));
    // Each corner radius takes curly over a LENGTH_NN-or-PERCENTAGE_NN choice with counts 1 and 2.
    // The logical BORDER_START_START_RADIUS group further down repeats this grammar.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BOTTOM_LEFT_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_TOP_LEFT_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_TOP_RIGHT_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_COLLAPSE,xor(
identifier("collapse"),identifier("separate")),false,null,false));
    // curly with counts 1 and 4 matches the CSS rule that one to four values distribute over the
    // four sides. BORDER_STYLE, BORDER_WIDTH, MARGIN and PADDING use the same shape, each with a
    // four-side array.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_COLOR,curly(
COLOR,1,4),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_COLOR,CssProperty.BORDER_LEFT_COLOR,CssProperty.BORDER_RIGHT_COLOR,CssProperty.BORDER_TOP_COLOR},false));
    // One to four radii come first. A qm-wrapped group follows, opened by LITERAL_SLASH and
    // holding one to four more. This follows the CSS border-radius syntax, where the list after
    // the slash gives each corner's second radius. The array names the four physical corner
    // entries registered just above.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_RADIUS,juxtaposition(
curly(xor(LENGTH_NN,PERCENTAGE_NN),1,4),qm(juxtaposition(LITERAL_SLASH,curly(xor(LENGTH_NN,PERCENTAGE_NN),1,4)))),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_LEFT_RADIUS,CssProperty.BORDER_BOTTOM_RIGHT_RADIUS,CssProperty.BORDER_TOP_LEFT_RADIUS,CssProperty.BORDER_TOP_RIGHT_RADIUS},false));
    // A LENGTH_NN is followed by a qm-wrapped LENGTH_NN, and no array is passed. That pairing is
    // written as a juxtaposition, unlike the curly(…,1,2) form used for other paired values.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_SPACING,juxtaposition(
LENGTH_NN,qm(LENGTH_NN)),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_START_START_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_START_END_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_END_START_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_END_END_RADIUS,curly(
xor(LENGTH_NN,PERCENTAGE_NN),1,2),false,null,false));
    // CssProperty.BORDER_STYLE is the property, while the bare BORDER_STYLE passed to curly is the
    // grammar constant. The same property-constant pairing occurs with BORDER_WIDTH and COLOR.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_STYLE,curly(
BORDER_STYLE,1,4),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_STYLE,CssProperty.BORDER_LEFT_STYLE,CssProperty.BORDER_RIGHT_STYLE,CssProperty.BORDER_TOP_STYLE},false));
    // The four physical side shorthands share the logical sides' grammar and array layout, but set
    // the last flag to false.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_TOP,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_TOP_COLOR,CssProperty.BORDER_TOP_STYLE,CssProperty.BORDER_TOP_WIDTH},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_RIGHT,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_RIGHT_COLOR,CssProperty.BORDER_RIGHT_STYLE,CssProperty.BORDER_RIGHT_WIDTH},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BOTTOM,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_COLOR,CssProperty.BORDER_BOTTOM_STYLE,CssProperty.BORDER_BOTTOM_WIDTH},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_LEFT,or(
BORDER_WIDTH,BORDER_STYLE,COLOR),true,new CssProperty[]{CssProperty.BORDER_LEFT_COLOR,CssProperty.BORDER_LEFT_STYLE,CssProperty.BORDER_LEFT_WIDTH},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_TOP_COLOR,
COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_RIGHT_COLOR,
COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BOTTOM_COLOR,
COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_LEFT_COLOR,
COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_TOP_STYLE,
BORDER_STYLE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_RIGHT_STYLE,
BORDER_STYLE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BOTTOM_STYLE,
BORDER_STYLE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_LEFT_STYLE,
BORDER_STYLE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_TOP_WIDTH,
BORDER_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_RIGHT_WIDTH,
BORDER_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_BOTTOM_WIDTH,
BORDER_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_LEFT_WIDTH,
BORDER_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BORDER_WIDTH,curly(
BORDER_WIDTH,1,4),true,new CssProperty[]{CssProperty.BORDER_BOTTOM_WIDTH,CssProperty.BORDER_LEFT_WIDTH,CssProperty.BORDER_RIGHT_WIDTH,CssProperty.BORDER_TOP_WIDTH},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BOTTOM,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BOX_DECORATION_BREAK,xor(
identifier("slice"),identifier("clone")),false,null,false));
    // curly(LENGTH,2) passes a single count for the offset pair and is followed by a qm-wrapped
    // blur-and-spread group. The whole juxtaposition then sits in an and with a qm-wrapped inset
    // keyword and a qm-wrapped COLOR, inside a cross that is the alternative to NONE.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BOX_SHADOW,xor(
NONE,cross(and(qm(identifier("inset")),juxtaposition(curly(LENGTH,2),qm(juxtaposition(LENGTH_NN,qm(LENGTH)))),qm(COLOR)))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BOX_SIZING,xor(
identifier("content-box"),identifier("border-box")),false,null,false));
    // BREAK_BEFORE and BREAK_AFTER list the same thirteen alternatives. PAGE_BREAK_BEFORE and
    // PAGE_BREAK_AFTER further down accept five of them and name these entries in their arrays.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BREAK_BEFORE,xor(
AUTO,identifier("always"),identifier("avoid"),identifier("left"),identifier("right"),identifier("verso"),identifier("recto"),identifier("page"),identifier("column"),identifier("region"),identifier("avoid-page"),identifier("avoid-column"),identifier("avoid-region")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BREAK_AFTER,xor(
AUTO,identifier("always"),identifier("avoid"),identifier("left"),identifier("right"),identifier("verso"),identifier("recto"),identifier("page"),identifier("column"),identifier("region"),identifier("avoid-page"),identifier("avoid-column"),identifier("avoid-region")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BREAK_INSIDE,xor(
AUTO,identifier("avoid"),identifier("avoid-page"),identifier("avoid-column"),identifier("avoid-region")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.CAPTION_SIDE,xor(
identifier("top"),identifier("bottom")),false,null,false));
    // CLEAR shares the inline-start, inline-end and -ro- prefixed keywords with FLOAT. FLOAT
    // additionally offers -ro-top, -ro-bottom and footnote, and lacks both.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.CLEAR,xor(
NONE,identifier("left"),identifier("right"),identifier("inline-start"),identifier("inline-end"),identifier("-ro-inline-start"),identifier("-ro-inline-end"),identifier("both")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.CLIP,xor(
SHAPE,AUTO),false,null,false));
    // The shape functions inset, circle, ellipse and polygon are named through function. They are
    // joined by or with the box keyword choice, and URL and NONE are alternatives to that or.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.CLIP_PATH,xor(
URL,or(xor(function("inset"),function("circle"),function("ellipse"),function("polygon")),xor(identifier("border-box"),identifier("padding-box"),identifier("content-box"),identifier("margin-box"),identifier("fill-box"),identifier("stroke-box"),identifier("view-box"))),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLOR,
COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_COUNT,xor(
INTEGER_SP,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_FILL,xor(
identifier("balance"),AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_GAP,xor(
LENGTH_NN,PERCENTAGE_NN,identifier("normal")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_COLUMN_GAP,xor(
LENGTH_NN,PERCENTAGE_NN,identifier("normal")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_RULE_COLOR,xor(
COLOR,NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_RULE_STYLE,xor(
BORDER_STYLE,NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_RULE_WIDTH,xor(
BORDER_WIDTH,PERCENTAGE,NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_SPAN,xor(
NONE,identifier("all")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_WIDTH,xor(
LENGTH_NN,PERCENTAGE_NN,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMNS,or(
xor(INTEGER_SP,AUTO),xor(LENGTH_NN,AUTO)),true,new CssProperty[]{CssProperty.COLUMN_COUNT,CssProperty.COLUMN_WIDTH},false));
    // The main branch juxtaposes a plus-built run of content items with a qm-wrapped
    // -ro-section-description() call. The items include the -ro-counter-offset and
    // -ro-target-counter-offset functions besides the standard counters. normal, NONE,
    // RUNNING_ELEMENT and RUNNING_DOCUMENT are the other top-level alternatives.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.CONTENT,xor(
identifier("normal"),NONE,juxtaposition(plus(xor(STRING,NAMED_STRING,URI,QUOTE,function("counter"),function("-ro-counter-offset"),function("counters"),function("content"),function("target-text"),function("target-counters"),function("target-counter"),function("-ro-target-counter-offset"),function("leader"))),qm(function("-ro-section-description"))),RUNNING_ELEMENT,RUNNING_DOCUMENT),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COUNTER_INCREMENT,xor(
NONE,plus(juxtaposition(IDENTIFIER,qm(INTEGER)))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COUNTER_RESET,xor(
NONE,plus(juxtaposition(xor(IDENTIFIER,function("reversed")),qm(INTEGER)))),false,null,false));
    // Each URI in the leading asterisk run carries its own LITERAL_COMMA, the same device
    // BACKGROUND uses. The closing keyword choice is not wrapped in qm.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.CURSOR,juxtaposition(
asterisk(juxtaposition(URI,LITERAL_COMMA)),xor(AUTO,identifier("crosshair"),identifier("default"),identifier("pointer"),identifier("move"),identifier("e-resize"),identifier("ne-resize"),identifier("nw-resize"),identifier("n-resize"),identifier("se-resize"),identifier("sw-resize"),identifier("s-resize"),identifier("w-resize"),identifier("text"),identifier("wait"),identifier("help"),identifier("progress"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.DIRECTION,xor(
identifier("ltr"),identifier("rtl")),false,null,false));
    // -ro-fast-table is listed among the display keywords. RO_DISPLAY at the end of the method
    // reads this validator back and adds AUTO as a further alternative.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.DISPLAY,xor(
identifier("inline"),identifier("block"),identifier("list-item"),identifier("inline-block"),identifier("table"),identifier("inline-table"),identifier("table-row-group"),identifier("table-column"),identifier("table-column-group"),identifier("table-header-group"),identifier("table-footer-group"),identifier("table-row"),identifier("table-cell"),identifier("table-caption"),identifier("flex"),identifier("inline-flex"),identifier("grid"),identifier("inline-grid"),identifier("-ro-fast-table"),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.EMPTY_CELLS,xor(
identifier("show"),identifier("hide")),false,null,false));
    // FALLBACK takes the bare IDENTIFIER constant as its whole grammar and sets the last flag to
    // true.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FALLBACK,IDENTIFIER,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FILTER,xor(
plus(FILTER_FUNCTION),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FIRST_PAGE_SIDE,xor(
identifier("left"),identifier("right"),identifier("verso"),identifier("recto"),AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FIRST_PAGE_SIDE_VIEW,xor(
identifier("left"),identifier("right"),identifier("verso"),identifier("recto"),AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLEX_DIRECTION,xor(
identifier("row"),identifier("row-reverse"),identifier("column"),identifier("column-reverse")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLEX_GROW,NUMBER_NN,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLEX_SHRINK,NUMBER_NN,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLEX_WRAP,xor(
identifier("nowrap"),identifier("wrap"),identifier("wrap-reverse")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLOAT,xor(
NONE,identifier("left"),identifier("right"),identifier("inline-start"),identifier("inline-end"),identifier("-ro-inline-start"),identifier("-ro-inline-end"),identifier("-ro-top"),identifier("-ro-bottom"),identifier("footnote")),false,null,false));
    // RO_BARCODE_FONT_FAMILY and FONT later read this validator back. Changing the family grammar
    // here changes theirs too.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT_FAMILY,cross(xor(
FAMILY_NAME,GENERIC_FAMILY)),false,null,false));
    // RO_BARCODE_FONT_SIZE and FONT read this validator back. The inline copy in
    // RO_ANCHOR_MARKER_FONT_SIZE near the top does not follow changes made here.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT_SIZE,xor(
ABSOLUTE_SIZE,RELATIVE_SIZE,LENGTH_NN,PERCENTAGE_NN),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT_SIZE_ADJUST,xor(
NUMBER_NN,NONE,identifier("-ro-from-font")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT_STRETCH,xor(
identifier("normal"),identifier("ultra-condensed"),identifier("extra-condensed"),identifier("condensed"),identifier("semi-condensed"),identifier("semi-expanded"),identifier("expanded"),identifier("extra-expanded"),identifier("ultra-expanded")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT_STYLE,xor(
identifier("normal"),identifier("italic"),identifier("oblique")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT_VARIANT,xor(
identifier("normal"),identifier("small-caps")),false,null,false));
    // NUMERICAL_FONT_WEIGHT is a shared constant offered beside the four weight keywords. FONT
    // reads this whole validator back as one of its or members.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT_WEIGHT,xor(
identifier("normal"),identifier("bold"),identifier("bolder"),identifier("lighter"),NUMERICAL_FONT_WEIGHT),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FOOTNOTE_DISPLAY,xor(
identifier("block"),identifier("inline"),identifier("compact")),false,null,false));
    // A GRID_LINE is followed by curly over slash-prefixed GRID_LINE groups with counts 0 and 3,
    // so a single line alone matches the lower count. The array names the four row and column
    // start and end properties.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_AREA,juxtaposition(
GRID_LINE,curly(juxtaposition(LITERAL_SLASH,GRID_LINE),0,3)),true,new CssProperty[]{CssProperty.GRID_COLUMN_END,CssProperty.GRID_COLUMN_START,CssProperty.GRID_ROW_END,CssProperty.GRID_ROW_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_AUTO_COLUMNS,plus(
TRACK_SIZE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_AUTO_FLOW,or(
xor(identifier("row"),identifier("column")),identifier("dense")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_AUTO_ROWS,plus(
TRACK_SIZE),false,null,false));
    // GRID_COLUMN and GRID_ROW each take a GRID_LINE followed by a qm-wrapped slash-and-GRID_LINE
    // group. Their arrays name just the matching start and end pair.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_COLUMN,juxtaposition(
GRID_LINE,qm(juxtaposition(LITERAL_SLASH,GRID_LINE))),true,new CssProperty[]{CssProperty.GRID_COLUMN_END,CssProperty.GRID_COLUMN_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_COLUMN_END,
GRID_LINE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_COLUMN_START,
GRID_LINE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_ROW,juxtaposition(
GRID_LINE,qm(juxtaposition(LITERAL_SLASH,GRID_LINE))),true,new CssProperty[]{CssProperty.GRID_ROW_END,CssProperty.GRID_ROW_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_ROW_END,
GRID_LINE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_ROW_START,
GRID_LINE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_TEMPLATE_AREAS,xor(
NONE,plus(STRING)),false,null,false));
    // GRID_TEMPLATE_COLUMNS and GRID_TEMPLATE_ROWS offer NONE, TRACK_LIST or AUTO_TRACK_LIST.
    // GRID_TEMPLATE and GRID read both validators back at the end of the method.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_TEMPLATE_COLUMNS,xor(
NONE,TRACK_LIST,AUTO_TRACK_LIST),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_TEMPLATE_ROWS,xor(
NONE,TRACK_LIST,AUTO_TRACK_LIST),false,null,false));
    // HEIGHT and WIDTH list the same five alternatives. The end of the method reads only WIDTH
    // back, for BLOCK_SIZE, INLINE_SIZE and FLEX_BASIS.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.HEIGHT,xor(
AUTO,LENGTH_NN,PERCENTAGE_NN,identifier("min-content"),identifier("max-content")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.HYPHENATE_AFTER,xor(
INTEGER_SP,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.HYPHENATE_BEFORE,xor(
INTEGER_SP,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.HYPHENATE_CHARACTER,xor(
STRING,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.HYPHENATE_RESOURCE,xor(
URL,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.HYPHENS,xor(
NONE,identifier("manual"),AUTO),false,null,false));
    // INITIAL_PAGE and INITIAL_ZOOM set the last flag to true. INITIAL_ZOOM offers PERCENTAGE_SP
    // and six fit-* keywords beside AUTO.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INITIAL_PAGE,INTEGER_SP,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INITIAL_ZOOM,xor(
AUTO,PERCENTAGE_SP,identifier("fit-page"),identifier("fit-page-height"),identifier("fit-page-width"),identifier("fit-content"),identifier("fit-content-height"),identifier("fit-content-width")),false,null,true));
    // INSET_BLOCK and INSET_INLINE take one or two LENGTH, PERCENTAGE or AUTO values. Their arrays
    // name the logical INSET_* pairs registered earlier beside the RO_OFFSET_* entries.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INSET_BLOCK,curly(
xor(LENGTH,PERCENTAGE,AUTO),1,2),true,new CssProperty[]{CssProperty.INSET_BLOCK_END,CssProperty.INSET_BLOCK_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INSET_INLINE,curly(
xor(LENGTH,PERCENTAGE,AUTO),1,2),true,new CssProperty[]{CssProperty.INSET_INLINE_END,CssProperty.INSET_INLINE_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ISOLATION,xor(
AUTO,identifier("isolate")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.JUSTIFY_CONTENT,xor(
identifier("normal"),identifier("stretch"),identifier("space-between"),identifier("space-around"),identifier("space-evenly"),juxtaposition(qm(xor(identifier("safe"),identifier("unsafe"))),xor(identifier("start"),identifier("center"),identifier("end"),identifier("flex-start"),identifier("flex-end"),identifier("left"),identifier("right")))),false,null,false));
    // legacy appears twice: alone, and inside an and with a left, right or center keyword. The
    // positional branch of this grammar also admits left and right.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.JUSTIFY_ITEMS,xor(
identifier("normal"),identifier("stretch"),juxtaposition(qm(xor(identifier("safe"),identifier("unsafe"))),xor(identifier("center"),identifier("start"),identifier("end"),identifier("self-start"),identifier("self-end"),identifier("flex-start"),identifier("flex-end"),identifier("left"),identifier("right"))),identifier("legacy"),and(identifier("legacy"),xor(identifier("left"),identifier("right"),identifier("center")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.JUSTIFY_SELF,xor(
AUTO,identifier("normal"),identifier("stretch"),juxtaposition(qm(xor(identifier("safe"),identifier("unsafe"))),xor(identifier("center"),identifier("start"),identifier("end"),identifier("self-start"),identifier("self-end"),identifier("left"),identifier("right")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.LEFT,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.LETTER_SPACING,xor(
identifier("normal"),LENGTH),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.LINE_HEIGHT,xor(
identifier("normal"),NUMBER_NN,LENGTH_NN,PERCENTAGE_NN),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.LIST_STYLE_IMAGE,xor(
URI,NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.LIST_STYLE_POSITION,xor(
identifier("inside"),identifier("outside")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.LIST_STYLE_TYPE,xor(
IDENTIFIER,NONE),false,null,false));
    // MARGIN lists the four physical sides in its array. MARGIN_BLOCK names MARGIN_BOTTOM and
    // MARGIN_TOP, while MARGIN_INLINE names the logical MARGIN_INLINE_* pair.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN,curly(
xor(LENGTH,PERCENTAGE,AUTO),1,4),true,new CssProperty[]{CssProperty.MARGIN_BOTTOM,CssProperty.MARGIN_LEFT,CssProperty.MARGIN_RIGHT,CssProperty.MARGIN_TOP},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_BLOCK,curly(
xor(LENGTH,PERCENTAGE,AUTO),1,2),true,new CssProperty[]{CssProperty.MARGIN_BOTTOM,CssProperty.MARGIN_TOP},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_INLINE,curly(
xor(LENGTH,PERCENTAGE,AUTO),1,2),true,new CssProperty[]{CssProperty.MARGIN_INLINE_END,CssProperty.MARGIN_INLINE_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_TOP,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_RIGHT,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_BOTTOM,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARGIN_LEFT,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MARKS,xor(
NONE,or(identifier("crop"),identifier("cross"),identifier("-ro-bleed"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MAX_HEIGHT,xor(
NONE,LENGTH_NN,PERCENTAGE_NN,identifier("min-content"),identifier("max-content")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MAX_WIDTH,xor(
NONE,LENGTH_NN,PERCENTAGE_NN,identifier("min-content"),identifier("max-content")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MIN_HEIGHT,xor(
AUTO,LENGTH_NN,PERCENTAGE_NN,identifier("min-content"),identifier("max-content")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MIN_WIDTH,xor(
AUTO,LENGTH_NN,PERCENTAGE_NN,identifier("min-content"),identifier("max-content")),false,null,false));
    // The sixteen blend keywords are listed one by one under a single xor; no shared constant
    // holds them.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MIX_BLEND_MODE,xor(
identifier("normal"),identifier("multiply"),identifier("screen"),identifier("overlay"),identifier("darken"),identifier("lighten"),identifier("color-dodge"),identifier("color-burn"),identifier("hard-light"),identifier("soft-light"),identifier("difference"),identifier("exclusion"),identifier("hue"),identifier("saturation"),identifier("color"),identifier("luminosity")),false,null,false));
    // NEGATIVE is a STRING-or-IDENTIFIER followed by a qm-wrapped STRING-or-IDENTIFIER, and it
    // sets the last flag to true.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.NEGATIVE,juxtaposition(
xor(STRING,IDENTIFIER),qm(xor(STRING,IDENTIFIER))),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OBJECT_FIT,xor(
identifier("fill"),identifier("contain"),identifier("cover"),NONE,identifier("scale-down")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OBJECT_POSITION,
POSITION,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OPACITY,
ALPHAVALUE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ORDER,
INTEGER,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ORPHANS,
INTEGER_NN,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OUTLINE_COLOR,
COLOR,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OUTLINE_OFFSET,
LENGTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OUTLINE_STYLE,
BORDER_STYLE,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OUTLINE_WIDTH,
BORDER_WIDTH,false,null,false));
    // OVERFLOW takes a single keyword from the same five that OVERFLOW_X and OVERFLOW_Y accept,
    // and names those two in its array. The grammar has no second position for a separate y value.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OVERFLOW,xor(
identifier("visible"),identifier("hidden"),identifier("clip"),AUTO,identifier("scroll")),true,new CssProperty[]{CssProperty.OVERFLOW_X,CssProperty.OVERFLOW_Y},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OVERFLOW_WRAP,xor(
identifier("normal"),identifier("break-word"),identifier("anywhere")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OVERFLOW_X,xor(
identifier("visible"),identifier("hidden"),identifier("clip"),AUTO,identifier("scroll")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OVERFLOW_Y,xor(
identifier("visible"),identifier("hidden"),identifier("clip"),AUTO,identifier("scroll")),false,null,false));
    // PAD is the and used inside ADDITIVE_SYMBOLS without the surrounding cross.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PAD,and(
INTEGER,xor(STRING,IDENTIFIER)),false,null,true));
    // PADDING, PADDING_BLOCK and PADDING_INLINE repeat the MARGIN, MARGIN_BLOCK and MARGIN_INLINE
    // layout with PADDING_WIDTH in place of the length, percentage or auto choice.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING,curly(
PADDING_WIDTH,1,4),true,new CssProperty[]{CssProperty.PADDING_BOTTOM,CssProperty.PADDING_LEFT,CssProperty.PADDING_RIGHT,CssProperty.PADDING_TOP},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_BLOCK,curly(
PADDING_WIDTH,1,2),true,new CssProperty[]{CssProperty.PADDING_BOTTOM,CssProperty.PADDING_TOP},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_INLINE,curly(
PADDING_WIDTH,1,2),true,new CssProperty[]{CssProperty.PADDING_INLINE_END,CssProperty.PADDING_INLINE_START},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_TOP,
PADDING_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_RIGHT,
PADDING_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_BOTTOM,
PADDING_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PADDING_LEFT,
PADDING_WIDTH,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PAGE,xor(
AUTO,IDENTIFIER),false,null,false));
    // The PAGE_BREAK_* entries pass true with a single-element array naming the matching BREAK_*
    // property. Their keyword lists are subsets of that property's alternatives.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PAGE_BREAK_BEFORE,xor(
AUTO,identifier("always"),identifier("avoid"),identifier("left"),identifier("right")),true,new CssProperty[]{CssProperty.BREAK_BEFORE},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PAGE_BREAK_AFTER,xor(
AUTO,identifier("always"),identifier("avoid"),identifier("left"),identifier("right")),true,new CssProperty[]{CssProperty.BREAK_AFTER},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PAGE_BREAK_INSIDE,xor(
identifier("avoid"),AUTO),true,new CssProperty[]{CssProperty.BREAK_INSIDE},false));
    // The juxtaposition needs a count part (NUMBER or single, one, two) followed by a unit part
    // (column, columns, page, pages); AUTO is the other alternative.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PAGE_LAYOUT,xor(
AUTO,juxtaposition(xor(NUMBER,identifier("single"),identifier("one"),identifier("two")),xor(identifier("column"),identifier("columns"),identifier("page"),identifier("pages")))),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PAGES_COUNTER_OFFSET,
INTEGER,false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PDF_SCRIPT_ACTION,xor(
NONE,cross(juxtaposition(STRING,qm(EVENT)))),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PDF_SHAPE_OPTIMIZATION,xor(
NONE,identifier("visual")),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.POSITION,xor(
identifier("static"),identifier("relative"),identifier("absolute"),identifier("fixed"),function("running")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PREFIX,xor(
STRING,IDENTIFIER),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.QUOTES,xor(
AUTO,NONE,plus(juxtaposition(STRING,STRING))),false,null,false));
    // curly with the single count 2 makes each cross item a pair drawn from INTEGER and the
    // infinite keyword; AUTO is the alternative to the whole list.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RANGE,xor(
cross(curly(xor(INTEGER,identifier("infinite")),2)),AUTO),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RIGHT,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.ROW_GAP,xor(
LENGTH_NN,PERCENTAGE_NN,identifier("normal")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_ROW_GAP,xor(
LENGTH_NN,PERCENTAGE_NN,identifier("normal")),false,null,false));
    // SIZE matches RO_MEDIA_SIZE in shape, except that it has no NONE branch.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.SIZE,xor(
AUTO,curly(LENGTH_NN,1,2),or(PAGE_SIZE,xor(identifier("portrait"),identifier("landscape")))),false,null,false));
    // Each cross item is a URL followed by a qm-wrapped format() call, or a FONT_FACE_NAME. The
    // entry sets the last flag to true.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.SRC,cross(xor(
juxtaposition(URL,qm(function("format"))),FONT_FACE_NAME)),false,null,true));
    // Each cross item is an IDENTIFIER followed by a plus-built run. Every element of that run is
    // either a plus-built run of content values or one of the self, before, after and first-letter
    // keywords, so plus is nested inside plus.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.STRING_SET,xor(
cross(juxtaposition(IDENTIFIER,plus(xor(plus(xor(STRING,QUOTE,function("counter"),function("counters"),function("content"),function("target-text"),function("target-counters"),function("target-counter"))),identifier("self"),identifier("before"),identifier("after"),identifier("first-letter"))))),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.SUFFIX,xor(
STRING,IDENTIFIER),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.SYMBOLS,plus(xor(
STRING,IDENTIFIER)),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.SYSTEM,xor(
identifier("cyclic"),identifier("numeric"),identifier("alphabetic"),identifier("symbolic"),identifier("additive"),juxtaposition(identifier("fixed"),qm(INTEGER)),juxtaposition(identifier("extends"),IDENTIFIER)),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TABLE_LAYOUT,xor(
AUTO,identifier("fixed")),false,null,false));
    // justify-all is listed only here; TEXT_ALIGN_ALL, named in the array beside TEXT_ALIGN_LAST,
    // offers the other seven keywords. RO_TEXT_ALIGN_LAST at the end of the method reads the
    // TEXT_ALIGN_LAST validator back.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_ALIGN,xor(
identifier("start"),identifier("end"),identifier("left"),identifier("right"),identifier("center"),identifier("justify"),identifier("match-parent"),identifier("justify-all")),true,new CssProperty[]{CssProperty.TEXT_ALIGN_ALL,CssProperty.TEXT_ALIGN_LAST},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_ALIGN_ALL,xor(
identifier("start"),identifier("end"),identifier("left"),identifier("right"),identifier("center"),identifier("justify"),identifier("match-parent")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_ALIGN_LAST,xor(
AUTO,identifier("start"),identifier("end"),identifier("left"),identifier("right"),identifier("center"),identifier("justify")),false,null,false));
    // or joins three groups. The first is NONE or an or of four line keywords, the second is
    // COLOR, and the third is a choice of five styles. No array is passed, unlike the other
    // shorthand-shaped entries.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_DECORATION,or(
xor(NONE,or(identifier("underline"),identifier("overline"),identifier("line-through"),identifier("blink"))),COLOR,xor(identifier("solid"),identifier("double"),identifier("dotted"),identifier("dashed"),identifier("wavy"))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_INDENT,xor(
LENGTH,PERCENTAGE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_OVERFLOW,xor(
identifier("clip"),identifier("ellipsis"),identifier("-ro-scale-down")),false,null,false));
    // TEXT_SHADOW uses the BOX_SHADOW structure with a single qm-wrapped LENGTH_NN after the
    // offset pair. It has no inset keyword.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_SHADOW,xor(
NONE,cross(and(juxtaposition(curly(LENGTH,2),qm(LENGTH_NN)),qm(COLOR)))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TEXT_TRANSFORM,xor(
identifier("capitalize"),identifier("uppercase"),identifier("lowercase"),NONE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TOP,xor(
LENGTH,PERCENTAGE,AUTO),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TRANSFORM,xor(
NONE,plus(TRANSFORM_FUNCTION)),false,null,false));
    // The three branches are a single keyword or length-percentage, a horizontal-then-vertical
    // juxtaposition, and an and of two keyword groups. RO_TRANSFORM_ORIGIN near the middle of the
    // method lacks the third branch.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.TRANSFORM_ORIGIN,xor(
xor(identifier("left"),identifier("center"),identifier("right"),identifier("top"),identifier("bottom"),PERCENTAGE,LENGTH),juxtaposition(xor(identifier("left"),identifier("center"),identifier("right"),PERCENTAGE,LENGTH),xor(identifier("top"),identifier("center"),identifier("bottom"),PERCENTAGE,LENGTH)),and(xor(identifier("center"),identifier("left"),identifier("right")),xor(identifier("center"),identifier("top"),identifier("bottom")))),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.UNICODE_BIDI,xor(
identifier("normal"),identifier("embed"),identifier("isolate"),identifier("bidi-override"),identifier("isolate-override"),identifier("plaintext")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.VERTICAL_ALIGN,xor(
identifier("baseline"),identifier("sub"),identifier("super"),identifier("top"),identifier("text-top"),identifier("middle"),identifier("bottom"),identifier("text-bottom"),PERCENTAGE,LENGTH),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.VISIBILITY,xor(
identifier("visible"),identifier("hidden"),identifier("collapse")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.WHITE_SPACE,xor(
identifier("normal"),identifier("pre"),identifier("nowrap"),identifier("pre-wrap"),identifier("pre-line")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.WIDOWS,
INTEGER_NN,false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.WIDTH,xor(
AUTO,LENGTH_NN,PERCENTAGE_NN,identifier("min-content"),identifier("max-content")),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.WORD_SPACING,xor(
identifier("normal"),LENGTH,PERCENTAGE),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.WRITING_MODE,xor(
identifier("horizontal-tb"),identifier("vertical-rl"),identifier("vertical-lr")),false,null,false));
    // Z_INDEX accepts INTEGER or AUTO. It is the last entry built only from constants and keyword
    // helpers.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.Z_INDEX,xor(
INTEGER,AUTO),false,null,false));
    // The following entries reuse validators registered above, so they must stay after them.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_FONT_FAMILY,map.get(CssProperty.FONT_FAMILY).getValidator(),false,null,false));
    // map.get returns null for a property not yet registered, and calling getValidator on that
    // null throws NullPointerException and aborts the whole method. Every property read here must
    // therefore already have been put above.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_BARCODE_FONT_SIZE,map.get(CssProperty.FONT_SIZE).getValidator(),false,null,false));
    // The align, offset and width validators are read back and combined with COLOR under an or,
    // with the width qm-wrapped after the offset. The COLOR branch uses the bare constant, not the
    // RO_CHANGE_BAR_COLOR validator, which would also accept NONE. The array still lists all four
    // RO_CHANGE_BAR_* parts.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CHANGE_BAR,xor(
NONE,or(COLOR,map.get(CssProperty.RO_CHANGE_BAR_ALIGN).getValidator(),juxtaposition(map.get(CssProperty.RO_CHANGE_BAR_OFFSET).getValidator(),qm(map.get(CssProperty.RO_CHANGE_BAR_WIDTH).getValidator())))),true,new CssProperty[]{CssProperty.RO_CHANGE_BAR_ALIGN,CssProperty.RO_CHANGE_BAR_COLOR,CssProperty.RO_CHANGE_BAR_OFFSET,CssProperty.RO_CHANGE_BAR_WIDTH},false));
    // RO_CHANGE_BAR_POSITION accepts exactly what RO_CHANGE_BAR_ALIGN accepts. It passes true with
    // an array holding only that one property.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_CHANGE_BAR_POSITION,map.get(CssProperty.RO_CHANGE_BAR_ALIGN).getValidator(),true,new CssProperty[]{CssProperty.RO_CHANGE_BAR_ALIGN},false));
    // The standard COLUMN_RULE_* validators are used here, though the array names the
    // RO_COLUMN_RULE_* properties. Their grammars are the same as those RO_ entries above.
    // COLUMN_RULE, registered shortly after, combines the same three validators.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_COLUMN_RULE,or(
map.get(CssProperty.COLUMN_RULE_WIDTH).getValidator(),map.get(CssProperty.COLUMN_RULE_STYLE).getValidator(),map.get(CssProperty.COLUMN_RULE_COLOR).getValidator()),true,new CssProperty[]{CssProperty.RO_COLUMN_RULE_COLOR,CssProperty.RO_COLUMN_RULE_STYLE,CssProperty.RO_COLUMN_RULE_WIDTH},false));
    // AUTO is offered alongside the whole DISPLAY validator, so RO_DISPLAY accepts every DISPLAY
    // keyword and auto.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_DISPLAY,xor(
AUTO,map.get(CssProperty.DISPLAY).getValidator()),false,null,false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.RO_TEXT_ALIGN_LAST,map.get(CssProperty.TEXT_ALIGN_LAST).getValidator(),false,null,false));
    // BLOCK_SIZE and INLINE_SIZE take the WIDTH validator and set the last flag to true. MAX_* and
    // MIN_* block and inline sizes likewise take the MAX_WIDTH and MIN_WIDTH validators.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.BLOCK_SIZE,map.get(CssProperty.WIDTH).getValidator(),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.COLUMN_RULE,or(
map.get(CssProperty.COLUMN_RULE_WIDTH).getValidator(),map.get(CssProperty.COLUMN_RULE_STYLE).getValidator(),map.get(CssProperty.COLUMN_RULE_COLOR).getValidator()),true,new CssProperty[]{CssProperty.COLUMN_RULE_COLOR,CssProperty.COLUMN_RULE_STYLE,CssProperty.COLUMN_RULE_WIDTH},false));
    // FLEX_BASIS must stay ahead of FLEX, which reads this validator back as the second member of
    // its or.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLEX_BASIS,xor(
identifier("content"),map.get(CssProperty.WIDTH).getValidator()),false,null,false));
    // or over the FLEX_DIRECTION and FLEX_WRAP validators; the array names the same two
    // properties.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLEX_FLOW,or(
map.get(CssProperty.FLEX_DIRECTION).getValidator(),map.get(CssProperty.FLEX_WRAP).getValidator()),true,new CssProperty[]{CssProperty.FLEX_DIRECTION,CssProperty.FLEX_WRAP},false));
    // The order follows the CSS font shorthand. First comes a qm-wrapped or of style, variant,
    // weight and stretch, then the size, then a qm-wrapped slash-and-line-height group, then the
    // family list. Six validators come from FONT_* entries and one from LINE_HEIGHT; the array
    // lists all seven properties.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FONT,juxtaposition(
qm(or(map.get(CssProperty.FONT_STYLE).getValidator(),map.get(CssProperty.FONT_VARIANT).getValidator(),map.get(CssProperty.FONT_WEIGHT).getValidator(),map.get(CssProperty.FONT_STRETCH).getValidator())),map.get(CssProperty.FONT_SIZE).getValidator(),qm(juxtaposition(LITERAL_SLASH,map.get(CssProperty.LINE_HEIGHT).getValidator())),map.get(CssProperty.FONT_FAMILY).getValidator()),true,new CssProperty[]{CssProperty.FONT_FAMILY,CssProperty.FONT_SIZE,CssProperty.FONT_STRETCH,CssProperty.FONT_STYLE,CssProperty.FONT_VARIANT,CssProperty.FONT_WEIGHT,CssProperty.LINE_HEIGHT},false));
    // GAP and GRID_GAP both read ROW_GAP first and a qm-wrapped COLUMN_GAP second. GRID_GAP's
    // array names GRID_COLUMN_GAP and GRID_ROW_GAP, whose own grammars match the ones read here.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GAP,juxtaposition(
map.get(CssProperty.ROW_GAP).getValidator(),qm(map.get(CssProperty.COLUMN_GAP).getValidator())),true,new CssProperty[]{CssProperty.COLUMN_GAP,CssProperty.ROW_GAP},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_GAP,juxtaposition(
map.get(CssProperty.ROW_GAP).getValidator(),qm(map.get(CssProperty.COLUMN_GAP).getValidator())),true,new CssProperty[]{CssProperty.GRID_COLUMN_GAP,CssProperty.GRID_ROW_GAP},false));
    // Three alternatives are offered. The first is NONE. The second is the rows validator, a
    // LITERAL_SLASH and the columns validator. The third is a plus-built run of qm-wrapped line
    // names around a STRING and a qm-wrapped TRACK_SIZE, with a qm-wrapped slash and
    // EXPLICIT_TRACK_LIST after it. GRID reads this entry back, so GRID_TEMPLATE must come first.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID_TEMPLATE,xor(
NONE,juxtaposition(map.get(CssProperty.GRID_TEMPLATE_ROWS).getValidator(),LITERAL_SLASH,map.get(CssProperty.GRID_TEMPLATE_COLUMNS).getValidator()),juxtaposition(plus(juxtaposition(qm(LINE_NAMES),STRING,qm(TRACK_SIZE),qm(LINE_NAMES))),qm(juxtaposition(LITERAL_SLASH,EXPLICIT_TRACK_LIST)))),true,new CssProperty[]{CssProperty.GRID_TEMPLATE_AREAS,CssProperty.GRID_TEMPLATE_COLUMNS,CssProperty.GRID_TEMPLATE_ROWS},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.INLINE_SIZE,map.get(CssProperty.WIDTH).getValidator(),false,null,true));
    // or over the LIST_STYLE_TYPE, LIST_STYLE_POSITION and LIST_STYLE_IMAGE validators; the array
    // names the same three properties.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.LIST_STYLE,or(
map.get(CssProperty.LIST_STYLE_TYPE).getValidator(),map.get(CssProperty.LIST_STYLE_POSITION).getValidator(),map.get(CssProperty.LIST_STYLE_IMAGE).getValidator()),true,new CssProperty[]{CssProperty.LIST_STYLE_IMAGE,CssProperty.LIST_STYLE_POSITION,CssProperty.LIST_STYLE_TYPE},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MAX_BLOCK_SIZE,map.get(CssProperty.MAX_WIDTH).getValidator(),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MAX_INLINE_SIZE,map.get(CssProperty.MAX_WIDTH).getValidator(),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MIN_BLOCK_SIZE,map.get(CssProperty.MIN_WIDTH).getValidator(),false,null,true));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.MIN_INLINE_SIZE,map.get(CssProperty.MIN_WIDTH).getValidator(),false,null,true));
    // OUTLINE reads its three longhands back. OUTLINE_STYLE and OUTLINE_WIDTH hold the
    // BORDER_STYLE and BORDER_WIDTH constants, so they accept what the border sides accept.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.OUTLINE,or(
map.get(CssProperty.OUTLINE_COLOR).getValidator(),map.get(CssProperty.OUTLINE_STYLE).getValidator(),map.get(CssProperty.OUTLINE_WIDTH).getValidator()),true,new CssProperty[]{CssProperty.OUTLINE_COLOR,CssProperty.OUTLINE_STYLE,CssProperty.OUTLINE_WIDTH},false));
    // Each PLACE_* entry reads an ALIGN_* validator first and a qm-wrapped JUSTIFY_* validator
    // second, and names both properties in its array.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PLACE_CONTENT,juxtaposition(
map.get(CssProperty.ALIGN_CONTENT).getValidator(),qm(map.get(CssProperty.JUSTIFY_CONTENT).getValidator())),true,new CssProperty[]{CssProperty.ALIGN_CONTENT,CssProperty.JUSTIFY_CONTENT},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PLACE_ITEMS,juxtaposition(
map.get(CssProperty.ALIGN_ITEMS).getValidator(),qm(map.get(CssProperty.JUSTIFY_ITEMS).getValidator())),true,new CssProperty[]{CssProperty.ALIGN_ITEMS,CssProperty.JUSTIFY_ITEMS},false));
    addPropertyValidatable(map,new CssPropertyData(CssProperty.PLACE_SELF,juxtaposition(
map.get(CssProperty.ALIGN_SELF).getValidator(),qm(map.get(CssProperty.JUSTIFY_SELF).getValidator())),true,new CssProperty[]{CssProperty.ALIGN_SELF,CssProperty.JUSTIFY_SELF},false));
    // WORD_WRAP accepts exactly what OVERFLOW_WRAP accepts. Its single-element array names
    // OVERFLOW_WRAP.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.WORD_WRAP,map.get(CssProperty.OVERFLOW_WRAP).getValidator(),true,new CssProperty[]{CssProperty.OVERFLOW_WRAP},false));
    // or joins a grow-then-qm-wrapped-shrink juxtaposition with the FLEX_BASIS validator, and NONE
    // is the other alternative. The array names all three flex longhands.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.FLEX,xor(
NONE,or(juxtaposition(map.get(CssProperty.FLEX_GROW).getValidator(),qm(map.get(CssProperty.FLEX_SHRINK).getValidator())),map.get(CssProperty.FLEX_BASIS).getValidator())),true,new CssProperty[]{CssProperty.FLEX_BASIS,CssProperty.FLEX_GROW,CssProperty.FLEX_SHRINK},false));
    // The GRID_TEMPLATE validator is the first alternative. The other two pair explicit rows with
    // an auto-flow group and qm-wrapped auto columns, or an auto-flow group and qm-wrapped auto
    // rows with explicit columns. LITERAL_SLASH sits between the halves. The and of auto-flow and
    // qm-wrapped dense is written out twice.
    addPropertyValidatable(map,new CssPropertyData(CssProperty.GRID,xor(
map.get(CssProperty.GRID_TEMPLATE).getValidator(),juxtaposition(map.get(CssProperty.GRID_TEMPLATE_ROWS).getValidator(),LITERAL_SLASH,and(identifier("auto-flow"),qm(identifier("dense"))),qm(map.get(CssProperty.GRID_AUTO_COLUMNS).getValidator())),juxtaposition(and(identifier("auto-flow"),qm(identifier("dense"))),qm(map.get(CssProperty.GRID_AUTO_ROWS).getValidator()),LITERAL_SLASH,map.get(CssProperty.GRID_TEMPLATE_COLUMNS).getValidator())),true,new CssProperty[]{CssProperty.GRID_AUTO_COLUMNS,CssProperty.GRID_AUTO_FLOW,CssProperty.GRID_AUTO_ROWS,CssProperty.GRID_TEMPLATE_AREAS,CssProperty.GRID_TEMPLATE_COLUMNS,CssProperty.GRID_TEMPLATE_ROWS},false));
    // The caller receives the only reference to this map. A property never registered above has no
    // key, so map.get on it returns null.
    return map;
  }

  /**
   * Builds the table of the known functions by lower-case name, each with the grammar of its
   * parameters as the value-grammar engine registers it (any parameters where none is registered).
   */
  public static final HashMap<String,CssFunction> initFunctionMap()
  {
    // A plain HashMap keyed by lower-cased function name; its values are the validator-package
    // CssFunction objects, not the enum of the same simple name.
    HashMap<String,CssFunction> map=new HashMap<String,CssFunction>();
    // getValueTypeInfos supplies the function definitions as an EnumMap keyed by the enum
    // com.dallator.css.CssFunction. A function it holds no entry for gives null from the get
    // below.
    EnumMap<com.dallator.css.CssFunction,FunctionDefinition> definitions=CssPropertyValidator.getValueTypeInfos();
    // The loop visits every constant of com.dallator.css.CssFunction. That enum shares its simple
    // name with the imported value class, which is why it is written out in full.
    for (com.dallator.css.CssFunction function : com.dallator.css.CssFunction.values()) {
      // The key is the constant's toString, lower-cased. If two constants lower-case to the same
      // text, HashMap.put keeps the one visited later in declaration order.
      String name=function.toString().toLowerCase();
      // EnumMap.get returns null rather than throwing when the function has no definition, and the
      // next line relies on that.
      FunctionDefinition definition=definitions.get(function);
      // The conditional passes null to GrammarValidator instead of calling getOperator on a null
      // definition. The lower-cased name serves both as the map key and as the CssFunction's own
      // name.
      map.put(name,new CssFunction(name,new GrammarValidator(definition!=null ? definition.getOperator() : null)));
    }
    // Each enum constant contributes one put, so the map holds one entry per distinct lower-cased
    // name.
    return map;
  }

  /**
   * Every registration in initDataMap goes through here. The key is taken from the CssPropertyData
   * itself, so an entry cannot be filed under a property other than the one it carries.
   */
  private static void addPropertyValidatable(EnumMap<CssProperty,CssPropertyData> map,CssPropertyData data)
  {
    // EnumMap.put replaces any earlier entry for the same property, so registering a property
    // twice keeps only the later data. A null property throws NullPointerException.
    map.put(data.getProperty(),data);
  }
}
