/*
 * Builds a fixed library of CSS value validators as static fields, composed from a few factory
 * methods. Leaf factories wrap a primitive value type, a delimiter, an identifier given by name or
 * numeric code, or a function name with an optional argument validator. Combinator factories
 * bundle several validators, and multiplier factories wrap one validator with a minimum and
 * maximum repeat count. Simple fields such as LENGTH or NONE are reused as building blocks for
 * composite grammars such as background layers, content lists, color stops and grid track lists.
 * All fields are built once, in declaration order, when the class is first initialized, and the
 * instances are shared by every user.
 */
package com.dallator.css.data.validator;

import com.dallator.css.dom.CSSFunctionConstants;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.grammar.ValueType;

public class InitializerConstants {

    public static CssValidator primitiveType(ValueType p) {
        return new CssPrimitiveTypeValidator(p);
    }

    public static CssValidator delimiter(CSSValueImpl.DelimiterType t) {
        return new CssLiteralValidator(t);
    }

    public static CssValidator identifier(String n) {
        return new CssIdentifierValidator(n);
    }

    /**
     * The fields below pass short literals with a cast because an int argument matches neither
     * overload: Java does not narrow int to short in a method call.
     */
    public static CssValidator identifier(short n) {
        return new CssIdentifierValidator(n);
    }

    public static CssValidator function(String n) {
        return new CssFunctionValidator(n);
    }

    /**
     * The second validator is passed along with the name; the grid fields use it with a
     * juxtaposition that mirrors the argument list, such as FIXED_BREADTH, comma, TRACK_BREADTH
     * inside minmax.
     */
    public static CssValidator function(String n, CssValidator v) {
        return new CssFunctionValidator(n, v);
    }

    // Combinators
    public static CssValidator juxtaposition(CssValidator... a) {
        // Each combinator takes varargs, so callers may pass separate validators or a prebuilt
        // array, as COLOR and GRADIENT do with xor.
        return new CombinatorJuxtaposition(a);
    }

    public static CssValidator and(CssValidator... a) {
        return new CombinatorDoubleAmpersand(a);
    }

    public static CssValidator or(CssValidator... a) {
        return new CombinatorDoubleBar(a);
    }

    public static CssValidator xor(CssValidator... a) {
        return new CombinatorSingleBar(a);
    }

    // multipliers
    public static CssValidator asterisk(CssValidator v) {
        // The multipliers differ only in the bounds given to ComponentMultiplier.create: asterisk
        // 0..Integer.MAX_VALUE, qm 0..1, plus 1..Integer.MAX_VALUE, and cross the same bounds as
        // plus with LITERAL_COMMA as an extra argument.
        return ComponentMultiplier.create(v, 0, Integer.MAX_VALUE);
    }

    public static CssValidator qm(CssValidator v) {
        return ComponentMultiplier.create(v, 0, 1);
    }

    public static CssValidator cross(CssValidator v) {
        // LITERAL_COMMA is read when cross runs, so a static field that calls cross must be
        // declared after LITERAL_COMMA, or null would be passed.
        return ComponentMultiplier.create(v, 1, Integer.MAX_VALUE, LITERAL_COMMA);
    }

    public static CssValidator plus(CssValidator v) {
        return ComponentMultiplier.create(v, 1, Integer.MAX_VALUE);
    }

    /**
     * With one bound the count is fixed: curly(v, 2) passes 2 as both minimum and maximum, which
     * SIZE uses for exactly two length-or-percentage values.
     */
    public static CssValidator curly(CssValidator v, int min) {
        return ComponentMultiplier.create(v, min, min);
    }

    public static CssValidator curly(CssValidator v, int min, int max) {
        return ComponentMultiplier.create(v, min, max);
    }

    /**
     * Static fields initialize top to bottom, so every field may only reference fields declared
     * above it; a reference to a later field would still be null and be baked into the composite.
     */
    public static final CssValidator LITERAL_COMMA = delimiter(CSSValueImpl.DelimiterType.COMMA);
    public static final CssValidator LITERAL_SLASH = delimiter(CSSValueImpl.DelimiterType.SLASH);

    /**
     * Short codes are handed to identifier(short) unchanged and are kept as they stand.
     */
    public static final CssValidator ABSOLUTE_SIZE = xor(identifier((short) 253), identifier((short) 252), identifier((short) 251), identifier((short) 201), identifier((short) 254), identifier((short) 255), identifier((short) 256));
    public static final CssValidator ALPHAVALUE = xor(primitiveType(ValueType.NUMBER), primitiveType(ValueType.PERCENTAGE));
    public static final CssValidator ANGLE = primitiveType(ValueType.ANGLE);
    public static final CssValidator ATTACHMENT = primitiveType(ValueType.BACKGROUND_ATTACHMENT);
    public static final CssValidator AUTO = identifier((short) 2);
    public static final CssValidator BACKGROUND_REPEAT = primitiveType(ValueType.BACKGROUND_REPEAT);
    public static final CssValidator BACKGROUND_SINGLE_SIZE = primitiveType(ValueType.BACKGROUND_SINGLE_SIZE);
    public static final CssValidator BOX = xor(identifier((short) 185), identifier((short) 186), identifier((short) 187), identifier((short) 575), identifier((short) 576));
    public static final CssValidator BORDER_STYLE = primitiveType(ValueType.BORDER_STYLE);
    /**
     * The alternatives come from colorValidators, so their order is the primitive color, then rgb,
     * then each name in CSSFunctionConstants.COLOR_FUNCTION_NAMES.
     */
    public static final CssValidator COLOR = xor(colorValidators());
    public static final CssValidator COMPRESSION_FUNCTION = xor(function("jpeg"), function("lossless"));
    public static final CssValidator COUNTER = xor(function("counter"), function("counters"));
    public static final CssValidator EVENT = xor(identifier("open"), identifier("close"), identifier("before-save"), identifier("after-save"), identifier("before-print"), identifier("after-print"));
    /**
     * One alternative is a single string; the other wraps the identifier type in plus, so it needs
     * at least one identifier.
     */
    public static final CssValidator FAMILY_NAME = xor(primitiveType(ValueType.STRING), plus(primitiveType(ValueType.IDENTIFIER)));
    public static final CssValidator FLEXIBLE_LENGTH = primitiveType(ValueType.FLEXIBLE_LENGTH);
    public static final CssValidator GENERIC_FAMILY = xor(identifier("serif"), identifier("sans-serif"), identifier("cursive"), identifier("fantasy"), identifier("monospace"), identifier("system-ui"));
    public static final CssValidator GRADIENT = xor(functionValidators(CSSFunctionConstants.GRADIENT_FUNCTION_NAMES));
    public static final CssValidator IDENTIFIER = primitiveType(ValueType.IDENTIFIER);
    /**
     * All three integer variants share the applicationvalue function as an alternative, and
     * INTEGER and INTEGER_SP carry it into GRID_LINE and the repeat functions.
     */
    public static final CssValidator INTEGER = xor(function("applicationvalue"), primitiveType(ValueType.INTEGER));
    public static final CssValidator INTEGER_NN = xor(function("applicationvalue"), primitiveType(ValueType.INTEGER_NN));
    public static final CssValidator INTEGER_SP = xor(function("applicationvalue"), primitiveType(ValueType.INTEGER_SP));
    public static final CssValidator LEADER = function("leader");
    public static final CssValidator LENGTH = primitiveType(ValueType.LENGTH);
    public static final CssValidator LENGTH_NN = primitiveType(ValueType.LENGTH_NN);
    public static final CssValidator LENGTH_SP = primitiveType(ValueType.LENGTH_SP);
    public static final CssValidator LENGTH_OR_PERCENTAGE = primitiveType(ValueType.LENGTH_OR_PERCENTAGE);
    public static final CssValidator LENGTH_OR_PERCENTAGE_NN = primitiveType(ValueType.LENGTH_OR_PERCENTAGE_NN);
    public static final CssValidator LENGTH_OR_PERCENTAGE_SP = primitiveType(ValueType.LENGTH_OR_PERCENTAGE_SP);
    public static final CssValidator LINE_WIDTH = primitiveType(ValueType.LINE_WIDTH);
    public static final CssValidator LIST_STYLE_TYPE = primitiveType(ValueType.LIST_STYLE_TYPE);
    public static final CssValidator NAMED_STRING = function("string");
    public static final CssValidator NONE = identifier((short) 1);
    public static final CssValidator NUMBER = primitiveType(ValueType.NUMBER);
    public static final CssValidator NUMBER_NN = primitiveType(ValueType.NUMBER_NN);
    public static final CssValidator NUMBER_SP = primitiveType(ValueType.NUMBER_SP);
    public static final CssValidator NUMERICAL_FONT_WEIGHT = primitiveType(ValueType.NUMERICAL_FONT_WEIGHT);
    /**
     * Alias fields such as this one, BORDER_WIDTH, STRING, LINE_STYLE and FIXED_BREADTH hold the
     * same instance as the field they name.
     */
    public static final CssValidator PADDING_WIDTH = LENGTH_OR_PERCENTAGE_NN;
    public static final CssValidator PAGE_SIZE = primitiveType(ValueType.PAGE_SIZE);
    public static final CssValidator PERCENTAGE = primitiveType(ValueType.PERCENTAGE);
    public static final CssValidator PERCENTAGE_NN = primitiveType(ValueType.PERCENTAGE_NN);
    public static final CssValidator PERCENTAGE_SP = primitiveType(ValueType.PERCENTAGE_SP);
    public static final CssValidator POSITION = curly(primitiveType(ValueType.BACKGROUND_SINGLE_POSITION), 1, 2);
    public static final CssValidator QUOTE = xor(identifier((short) 204), identifier((short) 205), identifier((short) 206), identifier((short) 207));
    public static final CssValidator RELATIVE_SIZE = xor(identifier((short) 258), identifier((short) 257));
    public static final CssValidator REPEAT_STYLE = curly(BACKGROUND_REPEAT, 1, 2);
    public static final CssValidator RESOLUTION = primitiveType(ValueType.RESOLUTION);
    public static final CssValidator RUNNING_ELEMENT = function("element");
    public static final CssValidator RUNNING_DOCUMENT = xor(function("xhtml"), function("xhtmlurl"));
    public static final CssValidator SHAPE = xor(identifier("circle"), identifier("ellipse"), function("rect"));
    /**
     * The outer or bundles two xor groups, each choosing one of two identifier codes.
     */
    public static final CssValidator SIDE_OR_CORNER = or(xor(identifier((short) 166), identifier((short) 164)), xor(identifier((short) 163), identifier((short) 165)));
    public static final CssValidator PRIMITIVE_STRING = primitiveType(ValueType.STRING);
    public static final CssValidator TRANSFORM_FUNCTION = xor(function("matrix"), function("translate"), function("translateX"), function("translateY"), function("scale"), function("scaleX"), function("scaleY"), function("rotate"), function("skew"), function("skewX"), function("skewY"));
    public static final CssValidator TARGET_TEXT = function("target-text");
    public static final CssValidator TYPE = xor(identifier("inline"), identifier("inline-element"), identifier("empty-block"), identifier("paragraph"), identifier("container"), identifier("table"), identifier("table-row"), identifier("table-cell"), identifier("table-caption"), identifier("list"), identifier("document"));
    public static final CssValidator URI = primitiveType(ValueType.URI);
    public static final CssValidator URL = xor(function("url"), function("local"), primitiveType(ValueType.URI));
    public static final CssValidator ZERO = primitiveType(ValueType.ZERO);

    // Composites
    public static final CssValidator IMAGE = xor(primitiveType(ValueType.IMAGE), URL);
    /**
     * The first alternative uses code 1, the same argument NONE is built with.
     */
    public static final CssValidator BG_IMAGE = xor(identifier((short) 1), IMAGE, GRADIENT);
    public static final CssValidator BG_SIZE = curly(BACKGROUND_SINGLE_SIZE, 1, 2);
    /**
     * qm makes the slash-and-size pair optional, and the inner juxtaposition places it only after
     * POSITION.
     */
    public static final CssValidator BG_LAYER = or(BG_IMAGE, juxtaposition(POSITION, qm(juxtaposition(LITERAL_SLASH, BG_SIZE))), REPEAT_STYLE, ATTACHMENT, BOX, BOX);
    public static final CssValidator BORDER_WIDTH = LINE_WIDTH;
    /**
     * plus needs at least one item, and each item is a string or one of the listed functions.
     */
    public static final CssValidator CONTENT_LIST = plus(xor(PRIMITIVE_STRING, function("counter"), function("counters"), function("content"), function("target-text"), function("target-counters"), function("target-counter"), function("leader"), function("-ro-counter-offset"), function("-ro-target-counter-offset")));
    public static final CssValidator STRING = PRIMITIVE_STRING;
    public static final CssValidator COLOR_STOP = juxtaposition(COLOR, curly(LENGTH_OR_PERCENTAGE, 0, 2));
    public static final CssValidator EXTENT_KEYWORD = xor(identifier("closest-side"), identifier("farthest-side"), identifier("closest-corner"), identifier("farthest-corner"));
    public static final CssValidator FILTER_FUNCTION = xor(URL, function("grayscale"), function("sepia"), function("saturate"), function("hue-rotate"), function("invert"), function("opacity"), function("brightness"), function("contrast"), function("blur"), function("drop-shadow"));
    /**
     * Same parts as BG_LAYER, with COLOR added as the last alternative.
     */
    public static final CssValidator FINAL_BG_LAYER = or(BG_IMAGE, juxtaposition(POSITION, qm(juxtaposition(LITERAL_SLASH, BG_SIZE))), REPEAT_STYLE, ATTACHMENT, BOX, BOX, COLOR);
    public static final CssValidator FONT_FACE_NAME = primitiveType(ValueType.STRING);
    public static final CssValidator LINE_STYLE = BORDER_STYLE;
    /**
     * The middle alternative uses curly with one bound, so it takes exactly two
     * LENGTH_OR_PERCENTAGE values.
     */
    public static final CssValidator SIZE = xor(EXTENT_KEYWORD, curly(InitializerConstants.LENGTH_OR_PERCENTAGE, 2), LENGTH);
    public static final CssValidator TARGET_COUNTER = or(function("target-counter"), function("target-counters"), function("-ro-target-counter-offset"));

    // Grid
    public static final CssValidator LINE_NAMES = primitiveType(ValueType.SQUARE_BRACKET_GROUP);
    public static final CssValidator OPTIONAL_LINE_NAMES = qm(LINE_NAMES);

    public static final CssValidator FIXED_BREADTH = LENGTH_OR_PERCENTAGE_NN;
    public static final CssValidator INFLEXIBLE_BREADTH = xor(LENGTH_OR_PERCENTAGE_NN, identifier("min-content"), identifier("max-content"), AUTO);
    public static final CssValidator TRACK_BREADTH = xor(LENGTH_OR_PERCENTAGE_NN, FLEXIBLE_LENGTH, identifier("min-content"), identifier("max-content"), AUTO);
    /**
     * Both minmax forms carry one fixed side: the first puts FIXED_BREADTH first, the second puts
     * it last after an INFLEXIBLE_BREADTH.
     */
    public static final CssValidator FIXED_SIZE = xor(FIXED_BREADTH, function("minmax", juxtaposition(FIXED_BREADTH, LITERAL_COMMA, TRACK_BREADTH)), function("minmax", juxtaposition(INFLEXIBLE_BREADTH, LITERAL_COMMA, FIXED_BREADTH)));
    public static final CssValidator TRACK_SIZE = xor(TRACK_BREADTH, function("minmax", juxtaposition(INFLEXIBLE_BREADTH, LITERAL_COMMA, TRACK_BREADTH)), function("fit-content", LENGTH_OR_PERCENTAGE_NN));
    /**
     * Arguments: a count from INTEGER_SP, a comma, one or more tracks each optionally preceded by
     * line names, then optional trailing line names.
     */
    public static final CssValidator TRACK_REPEAT = function("repeat", juxtaposition(INTEGER_SP, LITERAL_COMMA, plus(juxtaposition(OPTIONAL_LINE_NAMES, TRACK_SIZE)), OPTIONAL_LINE_NAMES));
    /**
     * Same shape as TRACK_REPEAT, but the count is auto-fill or auto-fit and each track must be a
     * FIXED_SIZE.
     */
    public static final CssValidator AUTO_REPEAT = function("repeat", juxtaposition(xor(identifier("auto-fill"), identifier("auto-fit")), LITERAL_COMMA, plus(juxtaposition(OPTIONAL_LINE_NAMES, FIXED_SIZE)), OPTIONAL_LINE_NAMES));
    public static final CssValidator FIXED_REPEAT = function("repeat", juxtaposition(INTEGER_SP, LITERAL_COMMA, plus(juxtaposition(OPTIONAL_LINE_NAMES, FIXED_SIZE)), OPTIONAL_LINE_NAMES));
    public static final CssValidator EXPLICIT_TRACK_LIST = juxtaposition(plus(juxtaposition(OPTIONAL_LINE_NAMES, TRACK_SIZE)), OPTIONAL_LINE_NAMES);
    /**
     * asterisk lets the leading sequence be empty, so this can consist only of optional line
     * names.
     */
    public static final CssValidator FIXED_AUTO_TRACK = juxtaposition(asterisk(juxtaposition(OPTIONAL_LINE_NAMES, xor(FIXED_SIZE, FIXED_REPEAT))), OPTIONAL_LINE_NAMES);
    /**
     * Exactly one AUTO_REPEAT sits between two FIXED_AUTO_TRACK parts, either of which can be
     * nearly empty.
     */
    public static final CssValidator AUTO_TRACK_LIST = juxtaposition(FIXED_AUTO_TRACK, AUTO_REPEAT, FIXED_AUTO_TRACK);
    public static final CssValidator TRACK_LIST = juxtaposition(plus(juxtaposition(OPTIONAL_LINE_NAMES, xor(TRACK_SIZE, TRACK_REPEAT))), OPTIONAL_LINE_NAMES);
    /**
     * Four alternatives: auto, a bare identifier, an integer combined with an optional identifier,
     * or span combined with a positive integer or an identifier.
     */
    public static final CssValidator GRID_LINE = xor(AUTO, IDENTIFIER, and(INTEGER, qm(IDENTIFIER)), and(identifier("span"), or(INTEGER_SP, IDENTIFIER)));


    /**
     * Builds one function validator per name, keeping the order of _function; an empty name array
     * yields an empty array and so an xor with no alternatives.
     */
    private static CssValidator[] functionValidators(String[] _function, String... _additional) {
        final CssValidator[] functions = new CssValidator[_function.length];
        for (int i = 0; i < _function.length; i++) {
            String k = _function[i];
            functions[i] = function(k);
        }
        return functions;
    }

    // primitive color, rgb() and then every other color function
    private static CssValidator[] colorValidators() {
        // Two slots are reserved before the names: with three color function names the array has
        // length 5, slots 0 and 1 hold the primitive color and rgb, and the names fill slots 2 to
        // 4 through the i + 2 offset.
        CssValidator[] tmp = new CssValidator[CSSFunctionConstants.COLOR_FUNCTION_NAMES.length + 2];
        tmp[0] = primitiveType(ValueType.PRIMITIVE_COLOR);
        tmp[1] = function("rgb");
        for (int i = 0; i < CSSFunctionConstants.COLOR_FUNCTION_NAMES.length; i++) {
            String s = CSSFunctionConstants.COLOR_FUNCTION_NAMES[i];
            tmp[i + 2] = function(s);
        }
        return tmp;
    }
}
