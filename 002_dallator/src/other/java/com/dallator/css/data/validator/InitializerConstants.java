/*
 * Builds a shared set of CSS value validators as static constants, composed from factories that
 * wrap keyword identifiers, function names and numeric primitive-type codes in operator objects.
 * xor accepts the first alternative that matches. or lets each member match at most once, in any
 * order. abreast demands a fixed sequence joined by a separator, and the multiplicator helpers set
 * repetition bounds. Many constants nest earlier ones, so each must be declared after the
 * constants it uses.
 */
package com.dallator.css.data.validator;

public class InitializerConstants {

    /**
     * Each call builds a new validator, so constants never share keyword instances; "none" is
     * wrapped separately in NONE and in BG_IMAGE.
     */
    public final static CssValidator identifier(String name) {
	return new CssIdentifierValidator(name);
    }

    public final static CssValidator function(String name) {
	return new CssFunctionValidator(name);
    }

    /**
     * Accepts exactly one of the seven keywords; xor tries them in declaration order and stops at
     * the first hit.
     */
    public final static CssValidator ABSOLUTE_SIZE = xor(identifier("xx-small"), identifier("x-small"), identifier("small"), identifier("medium"), identifier("large"),
	    identifier("x-large"), identifier("xx-large"));

    /**
     * Uses the same primitive-type code as NUMBER, so the two constants accept the same tokens.
     */
    public final static CssValidator ALPHAVALUE = new CssPrimitiveTypeValidator(Short.valueOf((short) 32));

    public final static CssValidator ANGLE = new CssPrimitiveTypeValidator(Short.valueOf((short) 2));

    public final static CssValidator ATTACHMENT = new CssPrimitiveTypeValidator(Short.valueOf((short) 3));

    public final static CssValidator AUTO = identifier("auto");

    public final static CssValidator BACKGROUND_REPEAT = new CssPrimitiveTypeValidator(Short.valueOf((short) 4));

    public final static CssValidator BACKGROUND_SINGLE_SIZE = new CssPrimitiveTypeValidator(Short.valueOf((short) 6));

    public final static CssValidator BOX = xor(identifier("border-box"), identifier("padding-box"), identifier("content-box"), identifier("-ro-page-box"),
	    identifier("-ro-bleed-box"));

    public final static CssValidator BORDER_STYLE = new CssPrimitiveTypeValidator(Short.valueOf((short) 7));

    /**
     * The primitive code 36 is tried before every function alternative, since xor commits to the
     * first match.
     */
    public final static CssValidator COLOR = xor(new CssPrimitiveTypeValidator(Short.valueOf((short) 36)), function("cmyk"), function("rgba"), function("rgb"),
	    function("hsl"), function("hsla"), function("hwb"), function("gray"), function("grey"), function("-ro-spot"), function("-ro-contextcolor"));

    public final static CssValidator COMPRESSION_FUNCTION = xor(function("jpeg"), function("lossless"));

    public final static CssValidator COUNTER = xor(function("counter"), function("counters"));

    public final static CssValidator EVENT = xor(identifier("open"), identifier("close"), identifier("before-save"), identifier("after-save"),
	    identifier("before-print"), identifier("after-print"));

    /**
     * Either one token of code 41, shared with PRIMITIVE_STRING, or one or more space-separated
     * tokens of code 19, the IDENTIFIER code; a three-token name passes through plus with a match
     * count of 3.
     */
    public final static CssValidator FAMILY_NAME = xor(new CssPrimitiveTypeValidator(Short.valueOf((short) 41)), plus(new CssPrimitiveTypeValidator(Short.valueOf((short) 19))));

    public final static CssValidator GENERIC_FAMILY = xor(identifier("serif"), identifier("sans-serif"), identifier("cursive"), identifier("fantasy"), identifier("monospace"),
	    identifier("system-ui"));

    public final static CssValidator GRADIENT = xor(function("linear-gradient"), function("radial-gradient"), function("repeating-linear-gradient"),
	    function("repeating-radial-gradient"), function("-ro-linear-gradient"), function("-ro-radial-gradient"), function("-ro-repeating-linear-gradient"),
	    function("-ro-repeating-radial-gradient"));

    public final static CssValidator IDENTIFIER = new CssPrimitiveTypeValidator(Short.valueOf((short) 19));

    public final static CssValidator INTEGER = xor(function("applicationvalue"), new CssPrimitiveTypeValidator(Short.valueOf((short) 22)));

    public final static CssValidator LEADER = function("leader");

    public final static CssValidator LENGTH = new CssPrimitiveTypeValidator(Short.valueOf((short) 23));

    public final static CssValidator LINE_WIDTH = new CssPrimitiveTypeValidator(Short.valueOf((short) 27));

    public final static CssValidator LIST_STYLE_TYPE = new CssPrimitiveTypeValidator(Short.valueOf((short) 26));

    public final static CssValidator NAMED_STRING = function("string");

    public final static CssValidator NONE = identifier("none");

    public final static CssValidator NULL = new CssPrimitiveTypeValidator(Short.valueOf((short) 31));

    public final static CssValidator NUMBER = new CssPrimitiveTypeValidator(Short.valueOf((short) 32));

    public final static CssValidator NUMERICAL_FONT_WEIGHT = new CssPrimitiveTypeValidator(Short.valueOf((short) 33));

    public final static CssValidator PADDING_WIDTH = new CssPrimitiveTypeValidator(Short.valueOf((short) 29));

    public final static CssValidator PAGE_SIZE = new CssPrimitiveTypeValidator(Short.valueOf((short) 34));

    public final static CssValidator PERCENTAGE = new CssPrimitiveTypeValidator(Short.valueOf((short) 35));

    /**
     * One or two tokens of code 5, separated by a space, the default separator of the
     * multiplicator constructor that curly uses.
     */
    public final static CssValidator POSITION = curly(new CssPrimitiveTypeValidator(Short.valueOf((short) 5)), 1, 2);

    public final static CssValidator QUOTE = xor(identifier("open-quote"), identifier("close-quote"), identifier("no-open-quote"), identifier("no-close-quote"));

    public final static CssValidator RELATIVE_SIZE = xor(identifier("larger"), identifier("smaller"));

    /**
     * Refers to BACKGROUND_REPEAT by simple name, so it must stay declared below it or the
     * compiler rejects the forward reference.
     */
    public final static CssValidator REPEAT_STYLE = curly(BACKGROUND_REPEAT, 1, 2);

    public final static CssValidator RESOLUTION = new CssPrimitiveTypeValidator(Short.valueOf((short) 40));

    public final static CssValidator RUNNING_ELEMENT = function("element");

    public final static CssValidator RUNNING_DOCUMENT = xor(function("xhtml"), function("xhtmlurl"));

    public final static CssValidator SHAPE = xor(identifier("circle"), identifier("ellipse"), function("rect"));

    /**
     * Takes one keyword from each xor group in either order, e.g. "top left"; the or-operator
     * drops a group once it has matched, so each group consumes at most one keyword.
     */
    public final static CssValidator SIDE_OR_CORNER = or(xor(identifier("left"), identifier("right")), xor(identifier("top"), identifier("bottom")));

    public final static CssValidator PRIMITIVE_STRING = new CssPrimitiveTypeValidator(Short.valueOf((short) 41));

    public final static CssValidator TRANSFORM_FUNCTION = xor(function("matrix"), function("translate"), function("translatex"), function("translatey"), function("scale"),
	    function("scalex"), function("scaley"), function("rotate"), function("skew"), function("skewx"), function("skewy"));

    public final static CssValidator TARGET_TEXT = function("target-text");

    public final static CssValidator TYPE = xor(identifier("inline"), identifier("inline-element"), identifier("empty-block"), identifier("paragraph"),
	    identifier("container"), identifier("table"), identifier("table-row"), identifier("table-cell"), identifier("table-caption"), identifier("list"),
	    identifier("document"));

    public final static CssValidator URI = new CssPrimitiveTypeValidator(Short.valueOf((short) 46));

    /**
     * The last branch uses code 46, the same code as URI.
     */
    public final static CssValidator URL = xor(function("url"), function("local"), new CssPrimitiveTypeValidator(Short.valueOf((short) 46)));

    public final static CssValidator ZERO = new CssPrimitiveTypeValidator(Short.valueOf((short) 49));

    /**
     * Builds on URL, so URL has to be initialised first.
     */
    public final static CssValidator IMAGE = xor(new CssPrimitiveTypeValidator(Short.valueOf((short) 20)), URL);

    public final static CssValidator BG_IMAGE = xor(identifier("none"), IMAGE, GRADIENT);

    public final static CssValidator BG_SIZE = curly(BACKGROUND_SINGLE_SIZE, 1, 2);

    /**
     * BOX is listed twice because the or-operator drops an entry after one match, so two separate
     * entries let two box keywords be consumed. The size is nested inside the position sequence,
     * so it can only follow a position and must be introduced by "/".
     */
    public final static CssValidator BG_LAYER = or(BG_IMAGE, abreast(" ", POSITION, qm(abreast("/", BG_SIZE))), REPEAT_STYLE, ATTACHMENT, BOX, BOX);

    /**
     * An alias of the same instance as LINE_WIDTH, not a copy.
     */
    public static final CssValidator BORDER_WIDTH = LINE_WIDTH;

    public final static CssValidator CONTENT_LIST = plus(xor(PRIMITIVE_STRING, function("counter"), function("counters"), function("content"), function("target-text"),
	    function("target-counters"), function("target-counter"), function("leader")));

    public final static CssValidator STRING = PRIMITIVE_STRING;

    /**
     * A color followed by an optional percentage or length, separated by a space; qm lets the
     * second part be absent.
     */
    public final static CssValidator COLOR_STOP = abreast(" ", COLOR, qm(xor(PERCENTAGE, LENGTH)));

    public final static CssValidator COUNTER_STYLE = LIST_STYLE_TYPE;

    public static final CssValidator EXTENT_KEYWORD = xor(identifier("closest-side"), identifier("farthest-side"), identifier("closest-corner"), identifier("farthest-corner"));

    public static final CssValidator FILTER_FUNCTION = xor(URL, function("grayscale"), function("sepia"), function("saturate"), function("hue-rotate"), function("invert"),
	    function("opacity"), function("brightness"), function("contrast"), function("blur"), function("drop-shadow"));

    /**
     * Same members as BG_LAYER plus COLOR.
     */
    public final static CssValidator FINAL_BG_LAYER = or(BG_IMAGE, abreast(" ", POSITION, qm(abreast("/", BG_SIZE))), REPEAT_STYLE, ATTACHMENT, BOX, BOX, COLOR);

    public final static CssValidator FONT_FACE_NAME = new CssPrimitiveTypeValidator(Short.valueOf((short) 41));

    public static final CssValidator LINE_STYLE = BORDER_STYLE;

    /**
     * Order matters here: for two lengths the pair alternative is tried before the single LENGTH;
     * a lone length fails curly's minimum of 2 and falls through to the last branch.
     */
    public final static CssValidator SIZE = xor(EXTENT_KEYWORD, curly(xor(LENGTH, PERCENTAGE), 2), LENGTH);

    public final static CssValidator TARGET_COUNTER = or(function("target-counter"), function("target-counters"));

    public final static CssValidator RADIGRAD = function("repeating-radial-gradient");

    /**
     * Methods to create constraints.
     */
    public static CssValidator abreast(String pattern, CssValidator... constraints) {
	// Only the first character of pattern becomes the separator; an empty pattern throws
	// StringIndexOutOfBoundsException.
	return new OperatorAbreast(pattern.charAt(0), constraints);
    }

    /**
     * changeOrder is passed as delimiterFirst, which only affects the delimiter check when at most
     * one validator is given.
     */
    public static CssValidator abreast(String pattern, boolean changeOrder, CssValidator... constraints) {
	return new OperatorAbreast(pattern.charAt(0), changeOrder, constraints);
    }

    public static CssValidator and(CssValidator... constraints) {
	return new OperatorAnd(constraints);
    }

    /**
     * Maps to OperatorOrAvoidAmbi rather than OperatorOr; each member can match at most once, in
     * any order.
     */
    public static CssValidator or(CssValidator... constraints) {
	return new OperatorOrAvoidAmbi(constraints);
    }

    public static CssValidator xor(CssValidator... constraints) {
	return new OperatorXor(constraints);
    }

    /**
     * Zero or more repetitions, the upper bound being Integer.MAX_VALUE.
     */
    public static CssValidator asterisk(CssValidator constraint) {
	return new OperatorMultiplicators(constraint, 0, Integer.MAX_VALUE);
    }

    public static CssValidator qm(CssValidator constraint) {
	return new OperatorMultiplicators(constraint, 0, 1);
    }

    /**
     * One or more repetitions separated by commas; every other multiplicator helper uses the space
     * separator.
     */
    public static CssValidator cross(CssValidator constraint) {
	return new OperatorMultiplicators(',', constraint, 1, Integer.MAX_VALUE);
    }

    public static CssValidator plus(CssValidator constraint) {
	return new OperatorMultiplicators(constraint, 1, Integer.MAX_VALUE);
    }

    /**
     * Requires count matches; e.g. curly(v, 2) rejects a single match and consumes no more than
     * two.
     */
    public static CssValidator curly(CssValidator constraint, int count) {
	return new OperatorMultiplicators(constraint, count, count);
    }

    public static CssValidator curly(CssValidator constraint, int minimum, int maximum) {
	return new OperatorMultiplicators(constraint, minimum, maximum);
    }

}
