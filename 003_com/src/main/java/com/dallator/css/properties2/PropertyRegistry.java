/*
 * Builds two lookup tables for a CSS value parser. The first maps property constants to
 * PropertyDefinition objects that hold each value grammar. The second maps function constants to
 * FunctionDefinition objects that hold each argument grammar. Grammars are built from combinators
 * and shared fragments statically imported from ValueGrammar. Each definition is stored through
 * one of two private register overloads, which key the map by the constant the definition reports.
 * buildPropertyMap fills its map top to bottom, and its closing shorthand entries read earlier
 * entries back out of the same map. buildFunctionMap makes no such reads, so its entries can be
 * reordered freely.
 */
package com.dallator.css.properties2;

import static com.dallator.css.grammar.ValueGrammar.*;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.grammar.FunctionDefinition;
import com.dallator.css.grammar.PropertyDefinition;
import com.dallator.css.grammar.ComponentOperator;

import java.util.EnumMap;

/**
 * Holds only static builders and helpers and keeps no state between calls. Each call builds a
 * fresh EnumMap and fresh definition objects. Fragments such as autoKeyword, colorValue or length
 * are static fields used without parentheses, so the same references appear in many definitions,
 * in both maps and across calls.
 */
public final class PropertyRegistry {

	/**
	 * Registers every property grammar into a new EnumMap. Order only matters for the entries near
	 * the end, which read grammars back through map.get(...).getOperator(). Each property read that
	 * way must already be registered, or get() returns null and getOperator() throws
	 * NullPointerException. EnumMap iterates in enum declaration order, so registration order
	 * never affects iteration. Registering the same constant twice silently keeps the later
	 * definition. The third constructor argument is true wherever a longhand array is passed. The
	 * last flag follows families: it is true for the single-side logical entries, the RO_BUBBLE_*,
	 * RO_COMMENT_* and RO_QRCODE_* groups and several descriptors, so keep new entries consistent
	 * with their neighbours.
	 */
	public static final EnumMap<CssProperty, PropertyDefinition> buildPropertyMap() {
		// Keyed by the CssProperty class. A constant that is never registered has no entry, so
		// looking it up returns null rather than a default grammar.
		EnumMap<CssProperty, PropertyDefinition> map = new EnumMap<>(CssProperty.class);

		// Every call below passes the same five arguments: the constant, its grammar, a boolean,
		// an optional longhand array and a second boolean. This entry offers only four single
		// keywords, far fewer than ALIGN_CONTENT further down, which adds baseline, distribution
		// and safe or unsafe forms.
		register(map, new PropertyDefinition(CssProperty.RO_ALIGN_CONTENT, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.START),
				ofKeyword(CssKeyword.CENTER),
				ofKeyword(CssKeyword.END)),
				false, null, false));

		// The value is one of three things: auto, none, or one string.
		register(map, new PropertyDefinition(CssProperty.RO_ALT_TEXT, alternatives(
				autoKeyword,
				noneKeyword,
				stringMatcher),
				false, null, false));

		// none is offered only as the whole value, outside the repeated group. The group then
		// takes identifiers and strings in any mix and count of at least one, for example two
		// strings followed by an identifier.
		register(map, new PropertyDefinition(CssProperty.RO_ANCHOR, alternatives(
				noneKeyword,
				oneOrMore(alternatives(
						identifier,
						stringMatcher))),
				false, null, false));

		// The grammar order matches the longhand array order: symbol string, optional size,
		// optional slash-led position, optional color, then a comma list of family names. For
		// example, "*" 8pt / 2pt 1pt red Arial assigns "*" to the symbol, 8pt to the size, the
		// slash pair to the position, red to the color and Arial to the family list. Only the
		// string and the family list are not wrapped in optional.
		register(map, new PropertyDefinition(CssProperty.RO_ANCHOR_MARKER, ofSequence(
				stringMatcher,
				optional(nonNegativeLength),
				optional(ofSequence(new ComponentOperator[] {
						slashOperator,
						length,
						optional(length)})),
				optional(colorValue),
				commaList(stringOrIdentifier)),
				true, new CssProperty[] {
						CssProperty.RO_ANCHOR_MARKER_SYMBOL,
						CssProperty.RO_ANCHOR_MARKER_FONT_SIZE,
						CssProperty.RO_ANCHOR_MARKER_POSITION,
						CssProperty.RO_ANCHOR_MARKER_COLOR,
						CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY
				}, false));

		// The color longhand accepts a bare colorValue, with no auto or none keyword, unlike
		// RO_BUBBLE_LINE_COLOR or RO_CHANGE_BAR_COLOR.
		register(map, new PropertyDefinition(CssProperty.RO_ANCHOR_MARKER_COLOR, colorValue, false, null, false));

		// This is the same shape as FONT_FAMILY further down, but it is written out separately.
		// Editing one grammar does not change the other.
		register(map, new PropertyDefinition(CssProperty.RO_ANCHOR_MARKER_FONT_FAMILY, commaList(alternatives(stringOrIdentifier, genericFontFamily)), false, null, false));

		// auto is added in front of the four forms that FONT_SIZE accepts. This longhand is wider
		// than the shorthand above, whose size slot takes only a non-negative length.
		register(map, new PropertyDefinition(CssProperty.RO_ANCHOR_MARKER_FONT_SIZE, alternatives(
				autoKeyword,
				absoluteSize,
				relativeSize,
				nonNegativeLength,
				nonNegativePercentage),
				false, null, false));

		// The value is auto, or one or two lengths through between with bounds 1 and 2. When set
		// directly, no slash is needed. Inside the RO_ANCHOR_MARKER shorthand, the same lengths
		// must follow a slashOperator.
		register(map, new PropertyDefinition(CssProperty.RO_ANCHOR_MARKER_POSITION, alternatives(
				autoKeyword,
				between(length, 1, 2)
		), false, null, false));

		// The value is none, auto or one string. The shorthand above takes only the string form in
		// its symbol slot.
		register(map, new PropertyDefinition(CssProperty.RO_ANCHOR_MARKER_SYMBOL, alternatives(
				noneKeyword,
				autoKeyword,
				stringMatcher
		), false, null, false));

		// Offers none, one or two non-negative lengths, a page size combined with an orientation
		// through ofChoice, or one of the MEDIA, TRIM and CROP box keywords. RO_CROP_SIZE offers
		// ART where this entry offers CROP. RO_MEDIA_SIZE adds auto and drops the box keywords.
		register(map, new PropertyDefinition(CssProperty.RO_ART_SIZE, alternatives(
				noneKeyword,
				between(nonNegativeLength, 1, 2),
				ofChoice(pageSize, alternatives(
						ofKeyword(CssKeyword.PORTRAIT),
						ofKeyword(CssKeyword.LANDSCAPE))),
				ofKeyword(CssKeyword.MEDIA),
				ofKeyword(CssKeyword.TRIM),
				ofKeyword(CssKeyword.CROP)),
				false, null, false));

		// The value is none or a run of strings and content() function calls in any order.
		// RO_KEYWORDS, RO_SUBJECT, RO_TITLE and RO_COMMENT_CONTENT repeat this exact shape, each
		// written out on its own.
		register(map, new PropertyDefinition(CssProperty.RO_AUTHOR, alternatives(
				noneKeyword,
				oneOrMore(alternatives(
						stringMatcher,
						ofNamedKeyword(CssFunction.CONTENT)))),
				false, null, false));

		// Six check-digit keywords plus none. auto is not among them, so a stylesheet must name a
		// mode or turn it off.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_CHECKDIGIT_MODE, alternatives(
				ofKeyword(CssKeyword.MOD10),
				ofKeyword(CssKeyword.MOD1010),
				ofKeyword(CssKeyword.MOD11),
				ofKeyword(CssKeyword.MOD1110),
				ofKeyword(CssKeyword.MOD43),
				ofKeyword(CssKeyword.CRC8),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_COLOR, colorValue, false, null, false));

		// The composite content is auto or a string. It does not accept the url form that
		// RO_BARCODE_CONTENT adds.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_COMPOSITE_CONTENT, alternatives(
				autoKeyword,
				stringMatcher
		), false, null, false));

		// DATABAR can take a variant keyword after it, and DATABAR_EXPANDED can take STACKED. So
		// an expanded stacked composite can be written either as DATABAR then EXPANDED_STACKED, or
		// as DATABAR_EXPANDED then STACKED.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_COMPOSITE_TYPE, alternatives(
				ofKeyword(CssKeyword.CODE128),
				ofSequence(new ComponentOperator[] {
						ofKeyword(CssKeyword.DATABAR),
						optional(alternatives(
								ofKeyword(CssKeyword.STACKED),
								ofKeyword(CssKeyword.OMNIDIRECTIONAL_STACKED),
								ofKeyword(CssKeyword.EXPANDED),
								ofKeyword(CssKeyword.EXPANDED_STACKED),
								ofKeyword(CssKeyword.LIMITED)))
				}),
				ofSequence(new ComponentOperator[] {
						ofKeyword(CssKeyword.DATABAR_EXPANDED),
						optional(ofKeyword(CssKeyword.STACKED))}),
				ofKeyword(CssKeyword.DATABAR_LIMITED),
				ofKeyword(CssKeyword.EAN_8),
				ofKeyword(CssKeyword.UPC_A),
				ofKeyword(CssKeyword.UPC_E)),
				false, null, false));

		// RO_BARCODE near the end reads this grammar back through map.get. It must stay registered
		// before that entry, and any change here also changes the content part of that shorthand.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_CONTENT, alternatives(
				autoKeyword,
				stringMatcher,
				urlOrUri
		), false, null, false));

		// Offers auto, a non-negative integer, or one of the four letter levels.
		// RO_QRCODE_ERRORCORRECTIONLEVEL offers only the four letters.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_ECC_LEVEL, alternatives(
				autoKeyword,
				nonNegativeInteger,
				ofKeyword(CssKeyword.L),
				ofKeyword(CssKeyword.M),
				ofKeyword(CssKeyword.Q),
				ofKeyword(CssKeyword.H)),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_ENCODING, alternatives(
				ofKeyword(CssKeyword.ECI),
				ofKeyword(CssKeyword.HIBC),
				ofKeyword(CssKeyword.GS1),
				autoKeyword),
				false, null, false));

		// The value is none, or one string followed optionally by a second string. For example,
		// "(" ")" fills both parts, while "*" fills only the first. RO_COMMENT_START and
		// RO_COMMENT_END use the same shape.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_HUMAN_READABLE_AFFIX, alternatives(
				noneKeyword,
				ofSequence(new ComponentOperator[] {
						stringMatcher,
						optional(stringMatcher)})
		), false, null, false));

		// ofChoice combines a vertical group (TOP, BOTTOM) with a horizontal group (LEFT, CENTER,
		// RIGHT). CENTER appears only in the horizontal group, so a value like bottom center draws
		// one keyword from each group. none stands outside the ofChoice.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_HUMAN_READABLE_POSITION, alternatives(
				ofChoice(
						alternatives(
								ofKeyword(CssKeyword.TOP),
								ofKeyword(CssKeyword.BOTTOM)),
						alternatives(
								ofKeyword(CssKeyword.LEFT),
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.RIGHT))),
				noneKeyword),
				false, null, false));

		// Same alternatives as LETTER_SPACING further down, but registered as its own grammar.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_LETTER_SPACING, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				length
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_READER_INITIALIZATION, alternatives(
				ofKeyword(CssKeyword.ENABLED),
				ofKeyword(CssKeyword.DISABLED)
		), false, null, false));

		// The value is auto, or an ofChoice between one or two spaced integers and a single length
		// or percentage. For example, 40 20 fills the integer group with two values, and 5mm fills
		// the other group.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_SIZE, alternatives(
				autoKeyword,
				ofChoice(between(spacedInteger, 1, 2), alternatives(
						length,
						percentage))),
				false, null, false));

		// The value is none, or a spaced integer that may be followed by either a string or a
		// second spaced integer, never both. For example, 2 4 and 2 "id" both fit.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_STRUCTURED_APPEND, alternatives(
				noneKeyword,
				ofSequence(new ComponentOperator[] {
						spacedInteger,
						optional(alternatives(
								stringMatcher,
								spacedInteger))})),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_STRUCTURED_APPEND_POSITION, alternatives(
				noneKeyword,
				spacedInteger
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_SYMBOL_WIDTH, alternatives(
				autoKeyword,
				nonNegativeLength),
				false, null, false));

		// barcodeType is a shared fragment from ValueGrammar. RO_BARCODE reads this entry back as
		// its second part, so it must stay registered before that shorthand.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_TYPE, barcodeType, false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BLEED_MARK_LENGTH, alternatives(
				autoKeyword,
				nonNegativeLength
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BLEED_MARK_OFFSET, nonNegativeLength, false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BOOKMARKS_ENABLED, alternatives(
				ofKeyword(CssKeyword.TRUE),
				ofKeyword(CssKeyword.FALSE)
		), false, null, false));

		// Each of the four RO_ logical side shorthands combines width, style and color through
		// ofChoice. Its longhand array lists width, style and color in the same order. The last
		// flag is true here, while BORDER_TOP and its physical siblings pass false.
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_START, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.RO_BORDER_INLINE_START_WIDTH,
				CssProperty.RO_BORDER_INLINE_START_STYLE,
				CssProperty.RO_BORDER_INLINE_START_COLOR
		}, true));

		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_END, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.RO_BORDER_INLINE_END_WIDTH,
				CssProperty.RO_BORDER_INLINE_END_STYLE,
				CssProperty.RO_BORDER_INLINE_END_COLOR
		}, true));

		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_START, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.RO_BORDER_BLOCK_START_WIDTH,
				CssProperty.RO_BORDER_BLOCK_START_STYLE,
				CssProperty.RO_BORDER_BLOCK_START_COLOR
		}, true));

		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_END, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.RO_BORDER_BLOCK_END_WIDTH,
				CssProperty.RO_BORDER_BLOCK_END_STYLE,
				CssProperty.RO_BORDER_BLOCK_END_COLOR
		}, true));

		// The four standard logical side shorthands from here on repeat the RO_ grammars exactly
		// but point at the standard longhands. BORDER_BLOCK and BORDER_INLINE further down list
		// the same standard longhands in pairs.
		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_START, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_INLINE_START_WIDTH,
				CssProperty.BORDER_INLINE_START_STYLE,
				CssProperty.BORDER_INLINE_START_COLOR
		}, true));

		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_END, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_INLINE_END_WIDTH,
				CssProperty.BORDER_INLINE_END_STYLE,
				CssProperty.BORDER_INLINE_END_COLOR
		}, true));

		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_START, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_BLOCK_START_WIDTH,
				CssProperty.BORDER_BLOCK_START_STYLE,
				CssProperty.BORDER_BLOCK_START_COLOR
		}, true));

		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_END, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_BLOCK_END_WIDTH,
				CssProperty.BORDER_BLOCK_END_STYLE,
				CssProperty.BORDER_BLOCK_END_COLOR
		}, true));

		// Eight logical color longhands follow, RO_ and standard, all bare colorValue with the
		// last flag true. The physical BORDER_TOP_COLOR group further down uses the same grammar
		// but passes false.
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_START_COLOR, colorValue, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_END_COLOR, colorValue, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_START_COLOR, colorValue, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_END_COLOR, colorValue, false, null, true));

		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_START_COLOR, colorValue, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_END_COLOR, colorValue, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_START_COLOR, colorValue, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_END_COLOR, colorValue, false, null, true));

		// The style longhands for all eight logical sides share borderStyle and the true flag,
		// mirroring the color block above.
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_START_STYLE, borderStyle, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_END_STYLE, borderStyle, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_START_STYLE, borderStyle, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_END_STYLE, borderStyle, false, null, true));

		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_START_STYLE, borderStyle, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_END_STYLE, borderStyle, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_START_STYLE, borderStyle, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_END_STYLE, borderStyle, false, null, true));

		// The width longhands use borderWidth. This is the same fragment that BORDER_WIDTH repeats
		// one to four times for the physical sides.
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_START_WIDTH, borderWidth, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_INLINE_END_WIDTH, borderWidth, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_START_WIDTH, borderWidth, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_BLOCK_END_WIDTH, borderWidth, false, null, true));

		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_START_WIDTH, borderWidth, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_END_WIDTH, borderWidth, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_START_WIDTH, borderWidth, false, null, true));
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_END_WIDTH, borderWidth, false, null, true));

		// Percentage is listed before length and auto. Order within alternatives matters only if
		// the matcher stops at the first alternative that fits, which this code does not show.
		register(map, new PropertyDefinition(CssProperty.RO_BORDER_LENGTH, alternatives(
				nonNegativePercentage,
				nonNegativeLength,
				autoKeyword
		), false, null, false));

		// Opens the RO_BUBBLE_ family. Every member down to RO_BUBBLE_POSITION passes true as the
		// last flag, and none has longhands.
		register(map, new PropertyDefinition(CssProperty.RO_BUBBLE, alternatives(
				ofKeyword(CssKeyword.DISABLE),
				ofKeyword(CssKeyword.ENABLE)
		), false, null, true));

		// The value is auto or a color. Unlike the bare-color longhands elsewhere, auto is
		// allowed.
		register(map, new PropertyDefinition(CssProperty.RO_BUBBLE_LINE_COLOR, alternatives(
				autoKeyword,
				colorValue
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_BUBBLE_LINE_END, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.ARROW)
		), false, null, true));

		// Only UP or DOWN. No auto keyword is offered, so any default comes from outside this
		// grammar.
		register(map, new PropertyDefinition(CssProperty.RO_BUBBLE_LINE_END_ORIENTATION, alternatives(
				ofKeyword(CssKeyword.UP),
				ofKeyword(CssKeyword.DOWN)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_BUBBLE_LINE_STYLE, alternatives(
				ofKeyword(CssKeyword.DASHED),
				ofKeyword(CssKeyword.SOLID)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_BUBBLE_LINE_WIDTH, alternatives(
				autoKeyword,
				nonNegativeLength
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_BUBBLE_POSITION, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.TOP),
				ofKeyword(CssKeyword.BOTTOM)
		), false, null, true));

		// ofChoice combines a side group of six keywords with a scope group. The scope group is
		// either COLUMN alone or an inner ofChoice of PAGE and DISTRIBUTE_COLUMN, so page
		// distribute-column can pair within one value. RO_CHANGE_BAR and RO_CHANGE_BAR_POSITION
		// both read this grammar back at the end.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR_ALIGN, ofChoice(
					alternatives(
						ofKeyword(CssKeyword.START),
						ofKeyword(CssKeyword.END),
						ofKeyword(CssKeyword.LEFT),
						ofKeyword(CssKeyword.RIGHT),
						ofKeyword(CssKeyword.INSIDE),
						ofKeyword(CssKeyword.OUTSIDE)),
					alternatives(
						ofChoice(
							ofKeyword(CssKeyword.PAGE),
							ofKeyword(CssKeyword.DISTRIBUTE_COLUMN)),
						ofKeyword(CssKeyword.COLUMN))),
				false, null, false));

		// Only none or a color. The color slot of RO_CHANGE_BAR accepts colorValue without none,
		// so none reaches this longhand only when it is set directly.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR_COLOR, alternatives(
				noneKeyword, colorValue),
				false, null, false));

		// The value is none, ALL, or a comma list of identifiers, for example a, b, c.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR_EXCLUSION, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.ALL),
				commaList(identifier)),
				false, null, false));

		// RO_CHANGE_BAR reads this back after its slashOperator. Changing these alternatives
		// changes what may follow the slash.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR_NAME, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		// RO_CHANGE_BAR reads this back as the first element of its offset-then-width sequence.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR_OFFSET, alternatives(
				length,
				percentage),
				false, null, false));

		// RO_CHANGE_BAR reads this back as the optional element after the offset. A width can
		// therefore appear in the shorthand only if an offset precedes it.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR_WIDTH, borderWidth, false, null, false));

		// One of the three longhands that RO_MARKS_OFFSET lists. The other two,
		// RO_CROP_MARK_OFFSET and RO_REGISTRATION_MARK_OFFSET, have the identical non-negative
		// length or percentage grammar.
		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_OFFSET, alternatives(
				nonNegativeLength,
				nonNegativePercentage),
				false, null, false));

		// The eight colorbar corner and edge entries down to RO_COLORBAR_RIGHT_BOTTOM have
		// identical alternatives. Each is written out in full, so all eight must be edited to keep
		// them in step.
		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_TOP_LEFT, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_TOP_RIGHT, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_BOTTOM_LEFT, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_BOTTOM_RIGHT, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_LEFT_TOP, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_LEFT_BOTTOM, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_RIGHT_TOP, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COLORBAR_RIGHT_BOTTOM, alternatives(
				ofKeyword(CssKeyword.GRADIENT_TINT),
				ofKeyword(CssKeyword.PROGRESSIVE_COLOR),
				oneOrMore(colorValue),
				noneKeyword),
				false, null, false));

		// The value is auto, ALWAYS or AVOID, with the last flag true. The standard BREAK_BEFORE
		// further down offers thirteen keywords and passes false.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_BREAK_BEFORE,
				alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ALWAYS),
						ofKeyword(CssKeyword.AVOID)),
				false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_BREAK_AFTER,
				alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ALWAYS),
						ofKeyword(CssKeyword.AVOID)),
				false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_CLIP, alternatives(
				noneKeyword,
				autoKeyword),
				false, null, false));

		// The value is a spaced integer or auto. This is the count longhand of RO_COLUMNS and is
		// registered with the true flag, while RO_COLUMNS itself passes false.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_COUNT, alternatives(
				spacedInteger,
				autoKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_FILL, alternatives(
				ofKeyword(CssKeyword.BALANCE),
				ofKeyword(CssKeyword.BALANCE_ALL),
				autoKeyword
		), false, null, true));

		// Non-negative length or NORMAL only. COLUMN_GAP further down also accepts a non-negative
		// percentage.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_GAP, alternatives(
				nonNegativeLength,
				ofKeyword(CssKeyword.NORMAL)
		), false, null, true));

		// The RO_ column rule longhands here repeat the grammars of COLUMN_RULE_COLOR,
		// COLUMN_RULE_STYLE and COLUMN_RULE_WIDTH but pass true. RO_COLUMN_RULE builds its grammar
		// from the standard entries and lists these RO_ ones as longhands.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_RULE_COLOR, alternatives(
				colorValue,
				noneKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_RULE_STYLE, alternatives(
				borderStyle,
				noneKeyword
		), false, null, true));

		// The value is a border width, a percentage or none. The percentage comes from the general
		// percentage fragment, not a non-negative one.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_RULE_WIDTH, alternatives(
				borderWidth,
				percentage,
				noneKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_SPAN, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.ALL)
		), false, null, true));

		// Allows a non-negative percentage. The width group in RO_COLUMNS below does not, so a
		// percentage reaches this longhand only when it is set directly.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_WIDTH, alternatives(
				nonNegativeLength,
				nonNegativePercentage,
				autoKeyword
		), false, null, true));

		// ofChoice combines a width group and a count group, each of which accepts auto. The array
		// lists width then count in that same order. For example, 12em 3 takes 12em from the first
		// group and 3 from the second. A lone auto fits either group.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMNS, ofChoice(
				alternatives(
						nonNegativeLength,
						autoKeyword),
				alternatives(
						spacedInteger,
						autoKeyword)),
				true,
				new CssProperty[] {
						CssProperty.RO_COLUMN_WIDTH,
						CssProperty.RO_COLUMN_COUNT
				}, false));

		// Column span takes spacedNumber, while RO_ROWSPAN further down takes nonNegativeNumber.
		// The two fragments come from ValueGrammar and may differ in what they admit.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMNSPAN, spacedNumber, false, null, false));

		// Opens the RO_COMMENT_ group. Each member down to RO_COMMENT_TITLE passes true as the
		// last flag.
		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_COLOR,
				alternatives(
						autoKeyword,
						colorValue),
				false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_CONTENT,
				alternatives(
						noneKeyword,
						oneOrMore(alternatives(
								stringMatcher,
								ofNamedKeyword(CssFunction.CONTENT)))),
				false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_DATE, alternatives(
				autoKeyword,
				stringMatcher
		), false, null, true));

		// The date format is a bare string with no none or auto fallback.
		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_DATEFORMAT, stringMatcher, false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_POSITION, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.PAGE_LEFT),
				ofKeyword(CssKeyword.PAGE_RIGHT)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_START, alternatives(
				noneKeyword,
				ofSequence(new ComponentOperator[] {
						stringMatcher,
						optional(stringMatcher)})
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_END, alternatives(
				noneKeyword,
				ofSequence(new ComponentOperator[] {
						stringMatcher,
						optional(stringMatcher)})
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_STATE, alternatives(
				ofKeyword(CssKeyword.OPEN),
				ofKeyword(CssKeyword.CLOSED)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_STYLE, alternatives(
				ofKeyword(CssKeyword.NOTE),
				ofKeyword(CssKeyword.HIGHLIGHT),
				ofKeyword(CssKeyword.UNDERLINE),
				ofKeyword(CssKeyword.STRIKEOUT),
				ofKeyword(CssKeyword.SQUIGGLY),
				ofKeyword(CssKeyword.INVISIBLE)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_COMMENT_TITLE, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_CONTEXT, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		// The value is a comma list of identifiers or none. RO_CONTEXTACTION_REMOVE below is
		// identical, and both pass true.
		register(map, new PropertyDefinition(CssProperty.RO_CONTEXTACTION_ADD, alternatives(
				commaList(identifier),
				noneKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_CONTEXTACTION_REMOVE, alternatives(
				commaList(identifier),
				noneKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_CONTROLS, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		// The value is none, or one or more identifier and optional integer pairs. For example, a
		// 2 b reads as a with 2, then b with no integer. RO_COUNTER_RESET below has the same
		// shape.
		register(map, new PropertyDefinition(CssProperty.RO_COUNTER_INCREMENT, alternatives(
				noneKeyword,
				oneOrMore(ofSequence(new ComponentOperator[] {
						identifier,
						optional(integer)}))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_COUNTER_RESET, alternatives(
				noneKeyword,
				oneOrMore(ofSequence(new ComponentOperator[] {
						identifier,
						optional(integer)}))),
				false, null, false));

		// Extends the pair shape with an optional trailing RO_LESS, RO_EQUAL or RO_GREATER
		// function call. buildFunctionMap gives each of these an integer argument.
		// RO_LISTITEM_VALUE names this property as its only longhand.
		register(map, new PropertyDefinition(CssProperty.RO_COUNTER_SET, alternatives(
						noneKeyword,
						oneOrMore(
								ofSequence(new ComponentOperator[] {
										identifier,
										optional(integer),
										optional(alternatives(
												ofNamedKeyword(CssFunction.RO_LESS),
												ofNamedKeyword(CssFunction.RO_EQUAL),
												ofNamedKeyword(CssFunction.RO_GREATER)))}))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_CROP_MARK_LENGTH, alternatives(
				autoKeyword,
				nonNegativeLength
		), false, null, false));

		// Listed as a longhand of RO_MARKS_OFFSET, whose grammar is identical to this one.
		register(map, new PropertyDefinition(CssProperty.RO_CROP_MARK_OFFSET, alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), false, null, false));

		// Identical to RO_ART_SIZE except that the last box keyword is ART instead of CROP.
		register(map, new PropertyDefinition(CssProperty.RO_CROP_SIZE,
				alternatives(
						noneKeyword,
						between(nonNegativeLength, 1, 2),
						ofChoice(pageSize, alternatives(
								ofKeyword(CssKeyword.PORTRAIT),
								ofKeyword(CssKeyword.LANDSCAPE))),
						ofKeyword(CssKeyword.MEDIA),
						ofKeyword(CssKeyword.TRIM),
						ofKeyword(CssKeyword.ART)),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_DEFAULT_CONTEXT, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		// ofChoice over three groups: an area keyword, a box keyword (auto included), and a
		// sequence of one length with an optional second length. For example, page border-box 2mm
		// 3mm uses all three groups.
		register(map, new PropertyDefinition(CssProperty.RO_DESTINATION_AREA,
				ofChoice(
						alternatives(
								ofKeyword(CssKeyword.SELF),
								ofKeyword(CssKeyword.EXPAND),
								ofKeyword(CssKeyword.PAGE)),
						alternatives(
								ofKeyword(CssKeyword.CONTENT_BOX),
								ofKeyword(CssKeyword.PADDING_BOX),
								ofKeyword(CssKeyword.BORDER_BOX),
								ofKeyword(CssKeyword.MARGIN_BOX),
								ofKeyword(CssKeyword.RO_PAGE_BOX),
								ofKeyword(CssKeyword.RO_BLEED_BOX),
								autoKeyword),
						ofSequence(new ComponentOperator[] {
								length,
								optional(length)})),
				false, null, false));

		// The value is TRUE, FALSE or NO_DELETION, with the last flag true. RO_EDITABLE_INSIDE
		// below repeats the alternatives.
		register(map, new PropertyDefinition(CssProperty.RO_EDITABLE, alternatives(
				ofKeyword(CssKeyword.TRUE),
				ofKeyword(CssKeyword.FALSE),
				ofKeyword(CssKeyword.NO_DELETION)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_EDITABLE_INSIDE, alternatives(
				ofKeyword(CssKeyword.TRUE),
				ofKeyword(CssKeyword.FALSE),
				ofKeyword(CssKeyword.NO_DELETION)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_FLOAT_OFFSET, alternatives(
				length,
				percentage
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_FLOAT_REFERENCE, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.INLINE),
				ofKeyword(CssKeyword.COLUMN),
				ofKeyword(CssKeyword.REGION),
				ofKeyword(CssKeyword.PAGE)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_FLOW_FROM, alternatives(
				noneKeyword,
				identifier
		), false, null, false));

		// The value is none, or an identifier followed optionally by ELEMENT or CONTENT, for
		// example chapter content.
		register(map, new PropertyDefinition(CssProperty.RO_FLOW_INTO, alternatives(
				noneKeyword,
				ofSequence(new ComponentOperator[] {
						identifier,
						optional(alternatives(
								ofKeyword(CssKeyword.ELEMENT),
								ofKeyword(CssKeyword.CONTENT)))})
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_FONT_EMBEDDING_TYPE, alternatives(
				ofKeyword(CssKeyword.SUBSET),
				ofKeyword(CssKeyword.ALL),
				noneKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_FOOTNOTE_FRAGMENTATION, alternatives(
				autoKeyword,
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_FORMATTING_COHESION, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.HIGH)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_FORMELEMENT_NAME, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_GLYPH_LAYOUT_MODE, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.SPEED),
				ofKeyword(CssKeyword.QUALITY)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_GRAMMAR_CHECK, alternatives(
				autoKeyword,
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_HEIGHT, alternatives(
				autoKeyword,
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_HYPHENATE_LIMIT_LINES, alternatives(
				ofKeyword(CssKeyword.NO_LIMIT),
				nonNegativeInteger
		), false, null, false));

		// The first longhand listed by HYPHENATE_LIMIT_CHARS. It takes integer here, while the
		// other two longhands of that shorthand take spacedInteger.
		register(map, new PropertyDefinition(CssProperty.RO_HYPHENATE_WORD_LENGTH, alternatives(
				autoKeyword,
				integer
		), false, null, false));

		// A bare identifier with the true flag. There is no none alternative, unlike RO_NIMBU_ID.
		register(map, new PropertyDefinition(CssProperty.RO_ID, identifier, false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_CLIP_PATH, alternatives(
				noneKeyword,
				autoKeyword,
				ofKeyword(CssKeyword.FROM_IMAGE)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_HEIGHT, alternatives(
				nonNegativeLength,
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_INTERACTIVITY, alternatives(
				autoKeyword,
				noneKeyword
		), false, null, false));

		// The value is FROM_IMAGE, none, a lone angle, or FLIP preceded by an optional angle. So
		// flip and 90deg flip both fit, and FLIP cannot come before the angle.
		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_ORIENTATION, alternatives(
				ofKeyword(CssKeyword.FROM_IMAGE),
				noneKeyword,
				angle,
				ofSequence(new ComponentOperator[] {
						optional(angle),
						ofKeyword(CssKeyword.FLIP)})),
				false, null, false));

		// The value is auto, or an imageFormat followed optionally by CONDITIONAL.
		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_RECOMPRESSION, alternatives(
				autoKeyword,
				ofSequence(new ComponentOperator[] {
						imageFormat,
						optional(ofKeyword(CssKeyword.CONDITIONAL))})),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_RESAMPLING, alternatives(
				noneKeyword,
				resolution
		), false, null, false));

		// FROM_IMAGE and/or a resolution through ofChoice, combined with an optional SNAP through
		// zeroOrMore.
		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_RESOLUTION,
				zeroOrMore(
						ofChoice(ofKeyword(CssKeyword.FROM_IMAGE), resolution),
						optional(ofKeyword(CssKeyword.SNAP))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_IMAGE_WIDTH, alternatives(
				nonNegativeLength,
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_KEYWORDS, alternatives(
				noneKeyword,
				oneOrMore(alternatives(
						stringMatcher,
						ofNamedKeyword(CssFunction.CONTENT)))),
				false, null, false));

		// ofChoice combines NORMAL with a sequence whose two parts are both optional. The first
		// part is a comma list of one or two strings. The second part is a slash followed by
		// another such list.
		register(map, new PropertyDefinition(CssProperty.RO_LINE_BREAK_OPPORTUNITY,
				ofChoice(
						ofKeyword(CssKeyword.NORMAL),
						ofSequence(new ComponentOperator[] {
								optional(commaList(between(stringMatcher, 1, 2))),
								optional(ofSequence(new ComponentOperator[] {
										slashOperator,
										commaList(between(stringMatcher, 1, 2))}))})),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_LINE_GRID, alternatives(
				ofKeyword(CssKeyword.MATCH_PARENT),
				ofKeyword(CssKeyword.CREATE)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_LINE_SNAP, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.BASELINE),
				ofKeyword(CssKeyword.CONTAIN)
		), false, null, false));

		// The value is auto, none, or one or more strings, with the true flag.
		register(map, new PropertyDefinition(CssProperty.RO_LINK, alternatives(
				autoKeyword,
				noneKeyword,
				oneOrMore(stringMatcher)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_LINK_AREA, alternatives(
				ofKeyword(CssKeyword.ALL),
				ofKeyword(CssKeyword.ALL_BLOCK),
				ofKeyword(CssKeyword.CONTENT),
				ofKeyword(CssKeyword.CONTENT_BLOCK),
				ofKeyword(CssKeyword.BLOCK)
		), false, null, false));

		// Its single longhand is RO_COUNTER_SET, whose grammar above is the identifier-pair form
		// and not this integer or auto form.
		register(map, new PropertyDefinition(CssProperty.RO_LISTITEM_VALUE, alternatives(
				integer,
				autoKeyword
		), true, new CssProperty[] { CssProperty.RO_COUNTER_SET }, false));
		// Eight logical margin entries, RO_ and standard, share length, percentage or auto and
		// pass true. MARGIN_BLOCK and MARGIN_INLINE further down list only the standard four as
		// longhands.
		register(map, new PropertyDefinition(CssProperty.RO_MARGIN_INLINE_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_MARGIN_INLINE_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_MARGIN_BLOCK_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_MARGIN_BLOCK_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.MARGIN_INLINE_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.MARGIN_INLINE_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.MARGIN_BLOCK_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.MARGIN_BLOCK_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_MARKER_SIDE, alternatives(
				ofKeyword(CssKeyword.MATCH_SELF),
				ofKeyword(CssKeyword.MATCH_PARENT)
		), false, null, false));

		// The value is none or any combination of TRIM, BLEED and REGISTRATION through ofChoice.
		// The only longhand is MARKS, which is registered further down with CROP, CROSS and
		// RO_BLEED.
		register(map, new PropertyDefinition(CssProperty.RO_MARKS, alternatives(
				noneKeyword,
				ofChoice(
						ofKeyword(CssKeyword.TRIM),
						ofKeyword(CssKeyword.BLEED),
						ofKeyword(CssKeyword.REGISTRATION))),
				true, new CssProperty[] { CssProperty.MARKS }, false));

		register(map, new PropertyDefinition(CssProperty.RO_MARKS_COLOR, colorValue, false, null, false));

		// A single offset value with three longhands: crop mark, registration mark and colorbar
		// offsets. All three are registered with this same non-negative length or percentage
		// grammar.
		register(map, new PropertyDefinition(CssProperty.RO_MARKS_OFFSET, alternatives(
				nonNegativeLength,
				nonNegativePercentage),
				true,
				new CssProperty[] {
						CssProperty.RO_CROP_MARK_OFFSET,
						CssProperty.RO_REGISTRATION_MARK_OFFSET,
						CssProperty.RO_COLORBAR_OFFSET
				}, false));

		register(map, new PropertyDefinition(CssProperty.RO_MARKS_WIDTH, alternatives(
				noneKeyword,
				nonNegativeLength
		), false, null, false));

		// Like RO_ART_SIZE and RO_CROP_SIZE, but auto takes the place of their MEDIA, TRIM and
		// CROP or ART box keywords.
		register(map, new PropertyDefinition(CssProperty.RO_MEDIA_SIZE,
				alternatives(
						noneKeyword,
						between(nonNegativeLength, 1, 2),
						autoKeyword,
						ofChoice(pageSize, alternatives(
								ofKeyword(CssKeyword.PORTRAIT),
								ofKeyword(CssKeyword.LANDSCAPE)))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NEXT_ELEMENT_TEMPLATE, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		// Seven RO_NIMBU_EVENT_ entries from here to MOUSEUP share none or an identifier and pass
		// false.
		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_EVENT_MOUSEDOWN, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_EVENT_MOUSEENTER, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_EVENT_MOUSELEAVE, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_EVENT_MOUSEMOVE, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_EVENT_MOUSEOUT, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_EVENT_MOUSEOVER, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_EVENT_MOUSEUP, alternatives(
				noneKeyword,
				identifier),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_FORM_LISTENER, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.TOGGLE),
				ofKeyword(CssKeyword.RADIO),
				ofKeyword(CssKeyword.CONSUME)
		), false, null, false));

		// The value is auto, none, ALL, or one or more of CROP, FREESCALE, RESIZE and TABLE. For
		// example, crop resize uses the repeated group, and ALL cannot be mixed into that group.
		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_HANDLES_DISABLE, alternatives(
				autoKeyword,
				noneKeyword,
				ofKeyword(CssKeyword.ALL),
				oneOrMore(alternatives(
						ofKeyword(CssKeyword.CROP),
						ofKeyword(CssKeyword.FREESCALE),
						ofKeyword(CssKeyword.RESIZE),
						ofKeyword(CssKeyword.TABLE)))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_ID, alternatives(
				noneKeyword,
				identifier
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_IMAGE_SRC, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.CONVERT),
				ofKeyword(CssKeyword.KEEP)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_NIMBU_PREFERRED_CARET_SIDE, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_OBJECT_SLICE, alternatives(
				noneKeyword,
				autoKeyword,
				ofKeyword(CssKeyword.AVOID)
		), false, null, false));

		// Eight offset and inset logical entries share length, percentage or auto with the true
		// flag. INSET_BLOCK and INSET_INLINE further down list the four INSET_ constants as their
		// longhands.
		register(map, new PropertyDefinition(CssProperty.RO_OFFSET_INLINE_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_OFFSET_INLINE_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_OFFSET_BLOCK_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_OFFSET_BLOCK_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.INSET_INLINE_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.INSET_INLINE_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.INSET_BLOCK_START, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));
		register(map, new PropertyDefinition(CssProperty.INSET_BLOCK_END, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, true));

		// ofChoice combines one of three box keywords with a non-negative length. For example,
		// padding-box 4px pairs them, and either may appear alone.
		register(map, new PropertyDefinition(CssProperty.RO_OVERFLOW_CLIP_MARGIN, ofChoice(
				alternatives(
						ofKeyword(CssKeyword.CONTENT_BOX),
						ofKeyword(CssKeyword.PADDING_BOX),
						ofKeyword(CssKeyword.BORDER_BOX)),
				nonNegativeLength),
				false, null, false));

		// Eight logical padding entries use the nonNegativeSize fragment, the same one PADDING
		// repeats one to four times for the physical sides.
		register(map, new PropertyDefinition(CssProperty.RO_PADDING_INLINE_START, nonNegativeSize, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_PADDING_INLINE_END, nonNegativeSize, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_PADDING_BLOCK_START, nonNegativeSize, false, null, true));
		register(map, new PropertyDefinition(CssProperty.RO_PADDING_BLOCK_END, nonNegativeSize, false, null, true));
		register(map, new PropertyDefinition(CssProperty.PADDING_INLINE_START, nonNegativeSize, false, null, true));
		register(map, new PropertyDefinition(CssProperty.PADDING_INLINE_END, nonNegativeSize, false, null, true));
		register(map, new PropertyDefinition(CssProperty.PADDING_BLOCK_START, nonNegativeSize, false, null, true));
		register(map, new PropertyDefinition(CssProperty.PADDING_BLOCK_END, nonNegativeSize, false, null, true));

		// This entry spells out non-negative percentage or length instead of reusing
		// nonNegativeSize like the logical padding entries above.
		register(map, new PropertyDefinition(CssProperty.RO_PADDING_START, alternatives(
				nonNegativePercentage,
				nonNegativeLength),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PAGE_CLIP, alternatives(
				ofKeyword(CssKeyword.BLEED),
				ofKeyword(CssKeyword.MEDIA)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PAINT_REORDERING, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.AVOID)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PASSDOWN_STYLES, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.ALL),
				ofKeyword(CssKeyword.STYLESHEETS_ONLY),
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_ATTACHMENT_DESCRIPTION, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_ATTACHMENT_LOCATION, alternatives(
				ofKeyword(CssKeyword.ELEMENT),
				ofKeyword(CssKeyword.DOCUMENT)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_ATTACHMENT_MIME_TYPE, alternatives(
				autoKeyword,
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_ATTACHMENT_NAME, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_ATTACHMENT_URL, alternatives(
				noneKeyword,
				urlOrUri,
				stringMatcher
		), false, null, false));

		// The value is none or a spaced integer. Its single longhand BOOKMARK_LEVEL is registered
		// further down with this same grammar.
		register(map, new PropertyDefinition(CssProperty.RO_PDF_BOOKMARK_LEVEL, alternatives(
				noneKeyword,
				spacedInteger
		), true, new CssProperty[] { CssProperty.BOOKMARK_LEVEL }, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_FORM_CHECK_TYPE, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.CHECK),
				ofKeyword(CssKeyword.CIRCLE),
				ofKeyword(CssKeyword.CROSS),
				ofKeyword(CssKeyword.DIAMOND),
				ofKeyword(CssKeyword.SQUARE),
				ofKeyword(CssKeyword.STAR)
		), false, null, false));

		// The value is none or a combination of up to six field-flag keywords through ofChoice,
		// for example read-only required.
		register(map, new PropertyDefinition(CssProperty.RO_PDF_FORM_FIELD_FLAGS, alternatives(
				noneKeyword,
				ofChoice(
						ofKeyword(CssKeyword.MULTI_LINE),
						ofKeyword(CssKeyword.NO_EXPORT),
						ofKeyword(CssKeyword.NO_SCROLL),
						ofKeyword(CssKeyword.READ_ONLY),
						ofKeyword(CssKeyword.REQUIRED),
						ofKeyword(CssKeyword.RICH_TEXT))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_FORM_FIELD_MAXLENGTH, alternatives(
				noneKeyword,
				nonNegativeInteger
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_FORMAT, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.PDF),
				ofKeyword(CssKeyword.LEGACY)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_OVERPRINT, alternatives(
				autoKeyword,
				noneKeyword,
				ofKeyword(CssKeyword.MODE0),
				ofKeyword(CssKeyword.MODE1)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_OVERPRINT_CONTENT, alternatives(
				autoKeyword,
				noneKeyword,
				ofKeyword(CssKeyword.MODE0),
				ofKeyword(CssKeyword.MODE1)
		), false, null, false));

		// between with bounds 1 and 2 wraps eight keywords, none among them. So a value is one
		// keyword, such as left, or two, such as inside bottom.
		register(map, new PropertyDefinition(CssProperty.RO_PDF_PAGE_ROTATION,
				between(alternatives(
						noneKeyword,
						ofKeyword(CssKeyword.LEFT),
						ofKeyword(CssKeyword.RIGHT),
						ofKeyword(CssKeyword.START),
						ofKeyword(CssKeyword.END),
						ofKeyword(CssKeyword.INSIDE),
						ofKeyword(CssKeyword.OUTSIDE),
						ofKeyword(CssKeyword.BOTTOM)),
						1, 2),
				false, null, false));

		// A required none or ALL, optionally followed by EXCEPT and a comma list of strings. For
		// example, all except "a", "b".
		register(map, new PropertyDefinition(CssProperty.RO_PDF_SIGNATURE_FIELD_LOCK, ofSequence(new ComponentOperator[] {
				alternatives(
						noneKeyword,
						ofKeyword(CssKeyword.ALL)),
				optional(ofSequence(new ComponentOperator[] {
						ofKeyword(CssKeyword.EXCEPT),
						commaList(stringMatcher)}))}),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_SIGNATURE_FIELD_NAME, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		// A comma list whose items are each one or more of auto, ARIA_NAME, ARIA_DESCRIPTION or a
		// string, or none alone. RO_PDF_TAG_ALT, RO_PDF_TAG_EXPANDED, RO_PDF_TAG_FORM_NAME and
		// RO_PDF_TAG_TABLE_SUMMARY repeat it exactly.
		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_ACTUAL_TEXT, alternatives(
				commaList(oneOrMore(alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ARIA_NAME),
						ofKeyword(CssKeyword.ARIA_DESCRIPTION),
						stringMatcher))),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_ALT, alternatives(
				commaList(oneOrMore(alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ARIA_NAME),
						ofKeyword(CssKeyword.ARIA_DESCRIPTION),
						stringMatcher))),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_EXPANDED, alternatives(
				commaList(oneOrMore(alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ARIA_NAME),
						ofKeyword(CssKeyword.ARIA_DESCRIPTION),
						stringMatcher))),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_FORM, alternatives(
				ofKeyword(CssKeyword.TEXT),
				ofKeyword(CssKeyword.BUTTON),
				ofKeyword(CssKeyword.RADIOBUTTON),
				ofKeyword(CssKeyword.CHECKBOX)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_FORM_CHECKED, alternatives(
				ofKeyword(CssKeyword.OFF),
				ofKeyword(CssKeyword.ON),
				ofKeyword(CssKeyword.NEUTRAL)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_FORM_NAME, alternatives(
				commaList(oneOrMore(alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ARIA_NAME),
						ofKeyword(CssKeyword.ARIA_DESCRIPTION),
						stringMatcher))),
				noneKeyword),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_HEADER_CELL_SCOPE, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.COLUMN),
				ofKeyword(CssKeyword.ROW)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_TABLE_SUMMARY, alternatives(
				commaList(oneOrMore(alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ARIA_NAME),
						ofKeyword(CssKeyword.ARIA_DESCRIPTION),
						stringMatcher))),
				noneKeyword),
				false, null, false));

		// The value is auto, one structureElement, or a comma list of exactly two structure
		// elements followed by an optional comma and a third element or auto.
		register(map, new PropertyDefinition(CssProperty.RO_PDF_TAG_TYPE, alternatives(
				autoKeyword,
				structureElement,
				ofSequence(new ComponentOperator[] {
						commaList(exactly(structureElement, 2)),
						optional(ofSequence(new ComponentOperator[] {commaOperator, alternatives(
								autoKeyword,
								structureElement)}))})
				),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PDF_TEXT_RENDERING, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.VISUAL_ONLY)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_POSITION_CHARACTERS, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.GLYPH),
				ofKeyword(CssKeyword.STRING),
				ofKeyword(CssKeyword.ILLEGAL)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_POSITION_ORIGIN, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofChoice(alternatives(
						ofKeyword(CssKeyword.PAGE),
						ofKeyword(CssKeyword.COLUMN)),
						boxType)),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_POSTER, alternatives(
				noneKeyword,
				urlOrUri,
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PREVENT_INSERTIONS_AFTER, alternatives(
				ofKeyword(CssKeyword.TRUE),
				ofKeyword(CssKeyword.FALSE)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_PREVENT_INSERTIONS_BEFORE, alternatives(
				ofKeyword(CssKeyword.TRUE),
				ofKeyword(CssKeyword.FALSE)
		), false, null, false));

		// A plain number with the true flag, like the other entries in that family.
		register(map, new PropertyDefinition(CssProperty.RO_PRIORITY, number, false, null, true));

		// Starts the RO_QRCODE_ group, whose four members all pass true. This level list is
		// stricter than RO_BARCODE_ECC_LEVEL, which also accepts auto and integers.
		register(map, new PropertyDefinition(CssProperty.RO_QRCODE_ERRORCORRECTIONLEVEL, alternatives(
				ofKeyword(CssKeyword.L),
				ofKeyword(CssKeyword.M),
				ofKeyword(CssKeyword.Q),
				ofKeyword(CssKeyword.H)
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_QRCODE_FORCEDCOLORS, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				noneKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_QRCODE_QUALITY, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.HIGH)
		), false, null, true));

		// The quiet zone is a non-negative integer with no keyword alternative.
		register(map, new PropertyDefinition(CssProperty.RO_QRCODE_QUIETZONESIZE, nonNegativeInteger, false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_RADIOBUTTONELEMENT_GROUP, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_RASTERIZATION, alternatives(
				ofKeyword(CssKeyword.FALLBACK),
				ofKeyword(CssKeyword.AVOID),
				ofKeyword(CssKeyword.ALWAYS)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_RASTERIZATION_MAX_SIZE, alternatives(
				autoKeyword,
				noneKeyword,
				spacedNumber
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_RASTERIZATION_SUPERSAMPLING, spacedInteger, false, null, false));

		// The third entry with the shared offset grammar, listed as a longhand of RO_MARKS_OFFSET.
		register(map, new PropertyDefinition(CssProperty.RO_REGISTRATION_MARK_OFFSET, alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_REGISTRATION_MARK_SIZE, nonNegativeLength, false, null, false));

		// none, thirteen replaced-element keywords, or any string. The string alternative means
		// values outside the keyword list still match. RO_BARCODE lists this property as its third
		// longhand even though the barcode grammar has no slot for it.
		register(map, new PropertyDefinition(CssProperty.RO_REPLACEDELEMENT, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.IMAGE),
				ofKeyword(CssKeyword.BARCODE),
				ofKeyword(CssKeyword.QRCODE),
				ofKeyword(CssKeyword.EMBEDDED_SVG),
				ofKeyword(CssKeyword.EMBEDDED_MATHML),
				ofKeyword(CssKeyword.HTML_FORM_CONTROL),
				ofKeyword(CssKeyword.HTML_CANVAS),
				ofKeyword(CssKeyword.HTML_IFRAME),
				ofKeyword(CssKeyword.HTML_AUDIO),
				ofKeyword(CssKeyword.HTML_VIDEO),
				ofKeyword(CssKeyword.HTML_OBJECT),
				ofKeyword(CssKeyword.HTML_EMBED),
				ofKeyword(CssKeyword.LEGACY_BARCODE),
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_ROUNDING_MODE, alternatives(
				ofKeyword(CssKeyword.ROUND),
				ofKeyword(CssKeyword.FLOOR)
		), false, null, false));

		// Row span takes nonNegativeNumber, while RO_COLUMNSPAN takes spacedNumber.
		register(map, new PropertyDefinition(CssProperty.RO_ROWSPAN, nonNegativeNumber, false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_SCALE_CONTENT, alternatives(
				noneKeyword,
				autoKeyword,
				spacedPercentage
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_SEAMLESS, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.SEAMLESS)
		), false, null, true));

		// Nested alternatives hold a lone START, END or STACK, or one of BASELINE, CONTAINER_START
		// and CONTAINER_END followed optionally by STRICT. STRICT is therefore allowed only after
		// the second group, for example baseline strict.
		register(map, new PropertyDefinition(CssProperty.RO_SIDENOTE_ALIGN, alternatives(
				alternatives(
						ofKeyword(CssKeyword.START),
						ofKeyword(CssKeyword.END),
						ofKeyword(CssKeyword.STACK)),
				ofSequence(new ComponentOperator[] {
						alternatives(
								ofKeyword(CssKeyword.BASELINE),
								ofKeyword(CssKeyword.CONTAINER_START),
								ofKeyword(CssKeyword.CONTAINER_END)),
						optional(ofKeyword(CssKeyword.STRICT))})),
				false, null, false));

		// The value is none, or an ofChoice of a box keyword and a column side or BOTH. For
		// example, margin-box both.
		register(map, new PropertyDefinition(CssProperty.RO_SIDENOTE_AVOID, alternatives(
				noneKeyword,
				ofChoice(
						alternatives(
								ofKeyword(CssKeyword.BORDER_BOX),
								ofKeyword(CssKeyword.PADDING_BOX),
								ofKeyword(CssKeyword.CONTENT_BOX),
								ofKeyword(CssKeyword.MARGIN_BOX)),
						alternatives(
								columnSide,
								ofKeyword(CssKeyword.BOTH)))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_SIDENOTE_OFFSET, alternatives(
				length,
				percentage
		), false, null, false));

		// The value is none, a url, or one or more strings.
		register(map, new PropertyDefinition(CssProperty.RO_SOURCE, alternatives(
				noneKeyword,
				urlOrUri,
				oneOrMore(stringMatcher)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_SOURCE_AREA, alternatives(
				autoKeyword,
				stringMatcher
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_SOURCE_PAGE, integer, false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_SPAN, spacedInteger, false, null, false));

		// auto, none or STEP_OVER, with the true flag.
		register(map, new PropertyDefinition(CssProperty.RO_SPELLCHECK, alternatives(
				autoKeyword,
				noneKeyword,
				ofKeyword(CssKeyword.STEP_OVER)
		), false, null, true));

		// DEFAULT can be written alone or inside the ofChoice with wildcardValue, where a string
		// may stand in its place. none stands only as the whole value.
		register(map, new PropertyDefinition(CssProperty.RO_STYLE_TEMPLATE,
				alternatives(
						noneKeyword,
						ofChoice(
								alternatives(
										stringMatcher,
										ofKeyword(CssKeyword.DEFAULT)),
								wildcardValue),
						ofKeyword(CssKeyword.DEFAULT)),
				false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_STYLE_TEMPLATE_CONTEXT, alternatives(
				ofKeyword(CssKeyword.DOCUMENT),
				noneKeyword,
				stringMatcher
		), false, null, true));

		// The value is TEMPLATE_NAME or a string. There is no none alternative, unlike the sibling
		// style-template entries.
		register(map, new PropertyDefinition(CssProperty.RO_STYLE_TEMPLATE_GROUP, alternatives(
				ofKeyword(CssKeyword.TEMPLATE_NAME),
				stringMatcher
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_STYLE_TEMPLATE_NOT_CONTEXT, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.DOCUMENT),
				stringMatcher
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_STYLE_TEMPLATE_TOGGLE_ID, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_STYLE_TEMPLATE_SETTER_ID, alternatives(
				noneKeyword,
				stringMatcher
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RO_SUBJECT, alternatives(
				noneKeyword,
				oneOrMore(alternatives(
						stringMatcher,
						ofNamedKeyword(CssFunction.CONTENT)
				))
				), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_TAB_SIZE, nonNegativeInteger, false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_TARGET_CANDIDATE, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.ALL),
				ofKeyword(CssKeyword.COUNTER),
				ofKeyword(CssKeyword.TEXT)
		), false, null, false));

		// Each comma-separated rule is two strings, then an optional ofChoice pairing one scope
		// keyword with one mode keyword. For example, "a" "b" source strict, or just "a" "b". none
		// stands only as the whole value.
		register(map, new PropertyDefinition(CssProperty.RO_TEXT_REPLACE,
				alternatives(
						noneKeyword,
						commaList(
								ofSequence(new ComponentOperator[] {
										stringMatcher,
										stringMatcher,
										optional(
												ofChoice(alternatives(
														ofKeyword(CssKeyword.SOURCE),
														ofKeyword(CssKeyword.WHITE_SPACE),
														ofKeyword(CssKeyword.TEXT_TRANSFORM),
														ofKeyword(CssKeyword.SHAPED),
														ofKeyword(CssKeyword.HYBRID_LAYOUT)),
														alternatives(
															ofKeyword(CssKeyword.STRICT),
															ofKeyword(CssKeyword.IGNORE_CASE),
															ofKeyword(CssKeyword.IGNORE_VARIANTS),
															ofKeyword(CssKeyword.REGEX),
															ofKeyword(CssKeyword.TRANSLITERATE))))
								}))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_TEXTLAYER_CONTENT, stringMatcher, false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_TITLE, alternatives(
				noneKeyword,
				oneOrMore(alternatives(
						stringMatcher,
						ofNamedKeyword(CssFunction.CONTENT)))),
				false, null, false));

		// Same shape as TRANSFORM further down, but registered separately, so the two grammars can
		// drift apart.
		register(map, new PropertyDefinition(CssProperty.RO_TRANSFORM, alternatives(
				noneKeyword,
				oneOrMore(transformFunction)
		), false, null, false));

		// Two values must be horizontal then vertical. One value may be any of the keywords, a
		// length or a percentage. Unlike TRANSFORM_ORIGIN, there is no zeroOrMore keyword form.
		register(map, new PropertyDefinition(CssProperty.RO_TRANSFORM_ORIGIN, alternatives(
				ofSequence(new ComponentOperator[] {
						alternatives(
								percentage,
								length,
								ofKeyword(CssKeyword.LEFT),
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.RIGHT)),
						alternatives(
								percentage,
								length,
								ofKeyword(CssKeyword.TOP),
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.BOTTOM))}),
				alternatives(
						percentage,
						length,
						ofKeyword(CssKeyword.LEFT),
						ofKeyword(CssKeyword.CENTER),
						ofKeyword(CssKeyword.RIGHT),
						ofKeyword(CssKeyword.TOP),
						ofKeyword(CssKeyword.BOTTOM))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_TRUNCATE_MARGIN_AFTER_BREAK, alternatives(
				noneKeyword,
				autoKeyword,
				ofKeyword(CssKeyword.ALWAYS)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_VERTICAL_ALIGN, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.BASELINE)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_WIDTH, alternatives(
				autoKeyword,
				noneKeyword),
				false, null, false));

		// A comma list in which each item joins a non-negative integer with a string or identifier
		// through zeroOrMore.
		register(map, new PropertyDefinition(CssProperty.ADDITIVE_SYMBOLS, commaList(
					zeroOrMore(nonNegativeInteger, alternatives(stringMatcher, identifier))
					), false, null, true));

		// PLACE_CONTENT reads this back as its required first part, paired with JUSTIFY_CONTENT.
		// The optional safe or unsafe keyword may only precede the position keyword in the last
		// sequence.
		register(map, new PropertyDefinition(CssProperty.ALIGN_CONTENT, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.FIRST),
								ofKeyword(CssKeyword.LAST))),
					ofKeyword(CssKeyword.BASELINE)}),
				ofKeyword(CssKeyword.STRETCH),
				ofKeyword(CssKeyword.SPACE_BETWEEN),
				ofKeyword(CssKeyword.SPACE_AROUND),
				ofKeyword(CssKeyword.SPACE_EVENLY),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.SAFE),
								ofKeyword(CssKeyword.UNSAFE))),
					alternatives(
						ofKeyword(CssKeyword.START),
						ofKeyword(CssKeyword.CENTER),
						ofKeyword(CssKeyword.END),
						ofKeyword(CssKeyword.FLEX_START),
						ofKeyword(CssKeyword.FLEX_END))})
				), false, null, false));

		// PLACE_ITEMS reads this back as its first part. It adds SELF_START and SELF_END to the
		// position list and has no space-distribution keywords, unlike ALIGN_CONTENT.
		register(map, new PropertyDefinition(CssProperty.ALIGN_ITEMS, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.STRETCH),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.FIRST),
								ofKeyword(CssKeyword.LAST))),
						ofKeyword(CssKeyword.BASELINE)}),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.SAFE),
								ofKeyword(CssKeyword.UNSAFE))),
						alternatives(
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.START),
								ofKeyword(CssKeyword.END),
								ofKeyword(CssKeyword.SELF_START),
								ofKeyword(CssKeyword.SELF_END),
								ofKeyword(CssKeyword.FLEX_START),
								ofKeyword(CssKeyword.FLEX_END))})
				), false, null, false));

		// ALIGN_ITEMS plus auto. PLACE_SELF reads it back as its first part.
		register(map, new PropertyDefinition(CssProperty.ALIGN_SELF, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.STRETCH),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.FIRST),
								ofKeyword(CssKeyword.LAST))),
						ofKeyword(CssKeyword.BASELINE)}),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.SAFE),
								ofKeyword(CssKeyword.UNSAFE))),
						alternatives(
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.START),
								ofKeyword(CssKeyword.END),
								ofKeyword(CssKeyword.SELF_START),
								ofKeyword(CssKeyword.SELF_END),
								ofKeyword(CssKeyword.FLEX_START),
								ofKeyword(CssKeyword.FLEX_END))})
				), false, null, false));

		// The three global keywords only. The third argument is true here without a longhand
		// array, which sets this apart from the other entries that pass true.
		register(map, new PropertyDefinition(CssProperty.ALL, alternatives(
				ofKeyword(CssKeyword.INITIAL),
				ofKeyword(CssKeyword.INHERIT),
				ofKeyword(CssKeyword.UNSET)
		), true, null, false));

		// Zero or more layers, each a backgroundShorthand followed by a comma, then an optional
		// final layer from backgroundShorthandWithColor. By this structure a color can appear only
		// in the last layer. zeroOrMore takes a single argument here, unlike its two-argument uses
		// elsewhere.
		register(map, new PropertyDefinition(CssProperty.BACKGROUND, ofSequence(new ComponentOperator[] {
				zeroOrMore(ofSequence(new ComponentOperator[] {backgroundShorthand, commaOperator})),
				optional(backgroundShorthandWithColor)
		}), true, new CssProperty[] {
				CssProperty.BACKGROUND_IMAGE,
				CssProperty.BACKGROUND_POSITION,
				CssProperty.BACKGROUND_SIZE,
				CssProperty.BACKGROUND_REPEAT,
				CssProperty.BACKGROUND_ORIGIN,
				CssProperty.BACKGROUND_CLIP,
				CssProperty.BACKGROUND_ATTACHMENT,
				CssProperty.BACKGROUND_COLOR
		}, false));

		// The attachment, clip, image and origin entries below each wrap their item grammar in
		// commaList. That lets each layer of BACKGROUND map to one list position.
		register(map, new PropertyDefinition(CssProperty.BACKGROUND_ATTACHMENT, commaList(
				backgroundAttachment
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BACKGROUND_CLIP, commaList(
				alternatives(
						ofKeyword(CssKeyword.BORDER_BOX),
						ofKeyword(CssKeyword.PADDING_BOX),
						ofKeyword(CssKeyword.CONTENT_BOX))
				), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BACKGROUND_COLOR, colorValue, false, null, false));

		// imageOrNone allows none per list position, so each layer can have its own image or none.
		register(map, new PropertyDefinition(CssProperty.BACKGROUND_IMAGE, commaList(
				imageOrNone
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BACKGROUND_ORIGIN, commaList(
				boxType
		), false, null, false));

		// Each list item is one value, an x-then-y pair, or two keyword parts with optional
		// offsets joined through zeroOrMore. "right 10px bottom 20px" uses the last form.
		register(map, new PropertyDefinition(CssProperty.BACKGROUND_POSITION, commaList(
				alternatives(
						alternatives(
							ofKeyword(CssKeyword.LEFT),
							ofKeyword(CssKeyword.CENTER),
							ofKeyword(CssKeyword.RIGHT),
							ofKeyword(CssKeyword.TOP),
							ofKeyword(CssKeyword.BOTTOM),
							alternatives(
									length,
									percentage)),
						ofSequence(new ComponentOperator[] {
							alternatives(
									ofKeyword(CssKeyword.LEFT),
									ofKeyword(CssKeyword.CENTER),
									ofKeyword(CssKeyword.RIGHT),
									alternatives(
											length,
											percentage)),
							alternatives(
									ofKeyword(CssKeyword.TOP),
									ofKeyword(CssKeyword.CENTER),
									ofKeyword(CssKeyword.BOTTOM),
									alternatives(
											length,
											percentage))}),
						zeroOrMore(
								alternatives(
										ofKeyword(CssKeyword.CENTER),
										ofSequence(new ComponentOperator[] {
												alternatives(
														ofKeyword(CssKeyword.LEFT),
														ofKeyword(CssKeyword.RIGHT)),
												optional(alternatives(
														length,
														percentage))})
										),
								alternatives(
										ofKeyword(CssKeyword.CENTER),
										ofSequence(new ComponentOperator[] {
												alternatives(
														ofKeyword(CssKeyword.TOP),
														ofKeyword(CssKeyword.BOTTOM)),
												optional(alternatives(
														length,
														percentage))})
				)))),
				false, null, false));

		// backgroundRepeatPair and backgroundSingleSizePair below are shared fragments. Their
		// inner forms live in ValueGrammar.
		register(map, new PropertyDefinition(CssProperty.BACKGROUND_REPEAT, commaList(
				backgroundRepeatPair
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BACKGROUND_SIZE, commaList(
				backgroundSingleSizePair
		), false, null, false));

		// BLEED and RO_BLEED_WIDTH below have identical alternatives: auto, none or a length, with
		// no percentage.
		register(map, new PropertyDefinition(CssProperty.BLEED, alternatives(
				autoKeyword,
				noneKeyword,
				length
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BLEED_WIDTH, alternatives(
				autoKeyword,
				noneKeyword,
				length
		), false, null, false));

		// One or more of nine items: strings, string and quote keywords, and six
		// content-generating functions. RO_BOOKMARK_LABEL below repeats the list verbatim.
		register(map, new PropertyDefinition(CssProperty.BOOKMARK_LABEL, oneOrMore(alternatives(
				stringMatcher,
				stringKeyword,
				quoteKeyword,
				ofNamedKeyword(CssFunction.COUNTER),
				ofNamedKeyword(CssFunction.COUNTERS),
				ofNamedKeyword(CssFunction.CONTENT),
				ofNamedKeyword(CssFunction.TARGET_TEXT),
				ofNamedKeyword(CssFunction.TARGET_COUNTERS),
				ofNamedKeyword(CssFunction.TARGET_COUNTER)
		)), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BOOKMARK_LABEL, oneOrMore(alternatives(
				stringMatcher,
				stringKeyword,
				quoteKeyword,
				ofNamedKeyword(CssFunction.COUNTER),
				ofNamedKeyword(CssFunction.COUNTERS),
				ofNamedKeyword(CssFunction.CONTENT),
				ofNamedKeyword(CssFunction.TARGET_TEXT),
				ofNamedKeyword(CssFunction.TARGET_COUNTERS),
				ofNamedKeyword(CssFunction.TARGET_COUNTER)
		)), false, null, false));

		// The target longhand of RO_PDF_BOOKMARK_LEVEL, which shares this grammar.
		// RO_BOOKMARK_LEVEL below is a third copy.
		register(map, new PropertyDefinition(CssProperty.BOOKMARK_LEVEL, alternatives(
				noneKeyword,
				spacedInteger
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BOOKMARK_LEVEL, alternatives(
				noneKeyword,
				spacedInteger
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BOOKMARK_STATE, alternatives(
				ofKeyword(CssKeyword.OPEN),
				ofKeyword(CssKeyword.CLOSED)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.RO_BOOKMARK_STATE, alternatives(
				ofKeyword(CssKeyword.OPEN),
				ofKeyword(CssKeyword.CLOSED)
		), false, null, false));

		// Uses lineWidth and borderStyleType, while the per-side shorthands use borderWidth and
		// borderStyle. The twelve longhands are grouped as width, then style, then color, each in
		// top, right, bottom, left order.
		register(map, new PropertyDefinition(CssProperty.BORDER, ofChoice(
				lineWidth,
				borderStyleType,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_TOP_WIDTH,
				CssProperty.BORDER_RIGHT_WIDTH,
				CssProperty.BORDER_BOTTOM_WIDTH,
				CssProperty.BORDER_LEFT_WIDTH,
				CssProperty.BORDER_TOP_STYLE,
				CssProperty.BORDER_RIGHT_STYLE,
				CssProperty.BORDER_BOTTOM_STYLE,
				CssProperty.BORDER_LEFT_STYLE,
				CssProperty.BORDER_TOP_COLOR,
				CssProperty.BORDER_RIGHT_COLOR,
				CssProperty.BORDER_BOTTOM_COLOR,
				CssProperty.BORDER_LEFT_COLOR
		}, false));

		// Six longhands in the order width, style, color, each for start then end. BORDER_INLINE
		// below follows the same pattern.
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_BLOCK_START_WIDTH,
				CssProperty.BORDER_BLOCK_END_WIDTH,
				CssProperty.BORDER_BLOCK_START_STYLE,
				CssProperty.BORDER_BLOCK_END_STYLE,
				CssProperty.BORDER_BLOCK_START_COLOR,
				CssProperty.BORDER_BLOCK_END_COLOR
		}, false));

		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_INLINE_START_WIDTH,
				CssProperty.BORDER_INLINE_END_WIDTH,
				CssProperty.BORDER_INLINE_START_STYLE,
				CssProperty.BORDER_INLINE_END_STYLE,
				CssProperty.BORDER_INLINE_START_COLOR,
				CssProperty.BORDER_INLINE_END_COLOR
		}, false));

		// One or two colors for two longhands, start then end. The style and width pairs below
		// follow the same one-or-two pattern.
		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_COLOR, between(colorValue, 1, 2), true, new CssProperty[] { CssProperty.BORDER_BLOCK_START_COLOR, CssProperty.BORDER_BLOCK_END_COLOR }, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_COLOR, between(colorValue, 1, 2), true, new CssProperty[] { CssProperty.BORDER_INLINE_START_COLOR, CssProperty.BORDER_INLINE_END_COLOR }, false));

		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_STYLE, between(borderStyle, 1, 2), true, new CssProperty[] { CssProperty.BORDER_BLOCK_START_STYLE, CssProperty.BORDER_BLOCK_END_STYLE }, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_STYLE, between(borderStyle, 1, 2), true, new CssProperty[] { CssProperty.BORDER_INLINE_START_STYLE, CssProperty.BORDER_INLINE_END_STYLE }, false));

		register(map, new PropertyDefinition(CssProperty.BORDER_BLOCK_WIDTH, between(borderWidth, 1, 2), true, new CssProperty[] { CssProperty.BORDER_BLOCK_START_WIDTH, CssProperty.BORDER_BLOCK_END_WIDTH }, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_INLINE_WIDTH, between(borderWidth, 1, 2), true, new CssProperty[] { CssProperty.BORDER_INLINE_START_WIDTH, CssProperty.BORDER_INLINE_END_WIDTH }, false));

		// Each physical corner takes one or two non-negative lengths or percentages. BORDER_RADIUS
		// lists these four corners as longhands.
		register(map, new PropertyDefinition(CssProperty.BORDER_BOTTOM_LEFT_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_TOP_LEFT_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_TOP_RIGHT_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BORDER_COLLAPSE, alternatives(
				ofKeyword(CssKeyword.COLLAPSE),
				ofKeyword(CssKeyword.SEPARATE)
		), false, null, false));

		// One to four colors through between with bounds 1 and 4. The array lists top, right,
		// bottom, left. For example, red blue supplies two values for four longhands.
		register(map, new PropertyDefinition(CssProperty.BORDER_COLOR, between(colorValue, 1, 4), true, new CssProperty[] {
				CssProperty.BORDER_TOP_COLOR,
				CssProperty.BORDER_RIGHT_COLOR,
				CssProperty.BORDER_BOTTOM_COLOR,
				CssProperty.BORDER_LEFT_COLOR
		}, false));
		// One to four radii, optionally followed by a slash and one to four more. At most nine
		// tokens including the slash, as in 1px 2px 3px 4px / 5px 6px 7px 8px. The longhands run
		// clockwise: top-left, top-right, bottom-right, bottom-left.
		register(map, new PropertyDefinition(CssProperty.BORDER_RADIUS, ofSequence(new ComponentOperator[] {
				between(alternatives(
						nonNegativeLength,
						nonNegativePercentage), 1, 4),
				optional(ofSequence(new ComponentOperator[] {
						slashOperator,
						between(alternatives(
								nonNegativeLength,
								nonNegativePercentage), 1, 4)
				}))
		}), true, new CssProperty[] {
				CssProperty.BORDER_TOP_LEFT_RADIUS,
				CssProperty.BORDER_TOP_RIGHT_RADIUS,
				CssProperty.BORDER_BOTTOM_RIGHT_RADIUS,
				CssProperty.BORDER_BOTTOM_LEFT_RADIUS
		}, false));
		// One or two non-negative lengths, with no longhands and a false third argument.
		register(map, new PropertyDefinition(CssProperty.BORDER_SPACING, ofSequence(new ComponentOperator[] {
				nonNegativeLength,
				optional(nonNegativeLength)
		}), false, null, false));

		// The four logical corner radii repeat the one-or-two shape of the physical corners but
		// are not listed as longhands of BORDER_RADIUS.
		register(map, new PropertyDefinition(CssProperty.BORDER_START_START_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_START_END_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_END_START_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_END_END_RADIUS, between(alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), 1, 2), false, null, false));

		// One to four border styles for the four physical sides, in top, right, bottom, left
		// order.
		register(map, new PropertyDefinition(CssProperty.BORDER_STYLE, between(borderStyle, 1, 4), true, new CssProperty[] {
				CssProperty.BORDER_TOP_STYLE,
				CssProperty.BORDER_RIGHT_STYLE,
				CssProperty.BORDER_BOTTOM_STYLE,
				CssProperty.BORDER_LEFT_STYLE
		}, false));
		// Each physical side shorthand combines width, style and color through ofChoice. Its three
		// longhands follow the same order as the ofChoice arguments.
		register(map, new PropertyDefinition(CssProperty.BORDER_TOP, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_TOP_WIDTH,
				CssProperty.BORDER_TOP_STYLE,
				CssProperty.BORDER_TOP_COLOR
		}, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_RIGHT, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_RIGHT_WIDTH,
				CssProperty.BORDER_RIGHT_STYLE,
				CssProperty.BORDER_RIGHT_COLOR
		}, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_BOTTOM, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_BOTTOM_WIDTH,
				CssProperty.BORDER_BOTTOM_STYLE,
				CssProperty.BORDER_BOTTOM_COLOR
		}, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_LEFT, ofChoice(
				borderWidth,
				borderStyle,
				colorValue
		), true, new CssProperty[] {
				CssProperty.BORDER_LEFT_WIDTH,
				CssProperty.BORDER_LEFT_STYLE,
				CssProperty.BORDER_LEFT_COLOR
		}, false));

		// The twelve physical side longhands share the plain fragments and pass false as the last
		// flag. BORDER, BORDER_COLOR, BORDER_STYLE, BORDER_WIDTH and the side shorthands all list
		// subsets of them.
		register(map, new PropertyDefinition(CssProperty.BORDER_TOP_COLOR, colorValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_RIGHT_COLOR, colorValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_BOTTOM_COLOR, colorValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_LEFT_COLOR, colorValue, false, null, false));

		register(map, new PropertyDefinition(CssProperty.BORDER_TOP_STYLE, borderStyle, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_RIGHT_STYLE, borderStyle, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_BOTTOM_STYLE, borderStyle, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_LEFT_STYLE, borderStyle, false, null, false));

		register(map, new PropertyDefinition(CssProperty.BORDER_TOP_WIDTH, borderWidth, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_RIGHT_WIDTH, borderWidth, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_BOTTOM_WIDTH, borderWidth, false, null, false));
		register(map, new PropertyDefinition(CssProperty.BORDER_LEFT_WIDTH, borderWidth, false, null, false));

		// One to four border widths for the physical sides, in top, right, bottom, left order.
		register(map, new PropertyDefinition(CssProperty.BORDER_WIDTH, between(borderWidth, 1, 4), true, new CssProperty[] {
				CssProperty.BORDER_TOP_WIDTH,
				CssProperty.BORDER_RIGHT_WIDTH,
				CssProperty.BORDER_BOTTOM_WIDTH,
				CssProperty.BORDER_LEFT_WIDTH
		}, false));

		register(map, new PropertyDefinition(CssProperty.BOTTOM, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BOX_DECORATION_BREAK, alternatives(
				ofKeyword(CssKeyword.SLICE),
				ofKeyword(CssKeyword.CLONE)
		), false, null, false));

		// Each comma item is zeroOrMore over an optional INSET, two lengths with an optional
		// non-negative blur and optional spread, and an optional color. For example, inset 2px 3px
		// 4px 1px red fills all five slots.
		register(map, new PropertyDefinition(CssProperty.BOX_SHADOW, alternatives(
				noneKeyword,
				commaList(
						zeroOrMore(
								optional(ofKeyword(CssKeyword.INSET)),
								ofSequence(new ComponentOperator[] {
										exactly(length, 2),
										optional(ofSequence(new ComponentOperator[] {
												nonNegativeLength,
												optional(length)}))}),
								optional(colorValue)))
				), false, null, false));

		register(map, new PropertyDefinition(CssProperty.BOX_SIZING, alternatives(
				ofKeyword(CssKeyword.CONTENT_BOX),
				ofKeyword(CssKeyword.BORDER_BOX)
		), false, null, false));

		// Thirteen single keywords. PAGE_BREAK_BEFORE maps onto this property with a five-keyword
		// subset. BREAK_AFTER below repeats the list for PAGE_BREAK_AFTER.
		register(map, new PropertyDefinition(CssProperty.BREAK_BEFORE,
				alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ALWAYS),
						ofKeyword(CssKeyword.AVOID),
						ofKeyword(CssKeyword.LEFT),
						ofKeyword(CssKeyword.RIGHT),
						ofKeyword(CssKeyword.VERSO),
						ofKeyword(CssKeyword.RECTO),
						ofKeyword(CssKeyword.PAGE),
						ofKeyword(CssKeyword.COLUMN),
						ofKeyword(CssKeyword.REGION),
						ofKeyword(CssKeyword.AVOID_PAGE),
						ofKeyword(CssKeyword.AVOID_COLUMN),
						ofKeyword(CssKeyword.AVOID_REGION)
				),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.BREAK_AFTER,
				alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.ALWAYS),
						ofKeyword(CssKeyword.AVOID),
						ofKeyword(CssKeyword.LEFT),
						ofKeyword(CssKeyword.RIGHT),
						ofKeyword(CssKeyword.VERSO),
						ofKeyword(CssKeyword.RECTO),
						ofKeyword(CssKeyword.PAGE),
						ofKeyword(CssKeyword.COLUMN),
						ofKeyword(CssKeyword.REGION),
						ofKeyword(CssKeyword.AVOID_PAGE),
						ofKeyword(CssKeyword.AVOID_COLUMN),
						ofKeyword(CssKeyword.AVOID_REGION)
				),
				false, null, false));

		// Five keywords. PAGE_BREAK_INSIDE maps onto this property with AVOID and auto only.
		register(map, new PropertyDefinition(CssProperty.BREAK_INSIDE, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.AVOID),
				ofKeyword(CssKeyword.AVOID_PAGE),
				ofKeyword(CssKeyword.AVOID_COLUMN),
				ofKeyword(CssKeyword.AVOID_REGION)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.CAPTION_SIDE, alternatives(
				ofKeyword(CssKeyword.TOP),
				ofKeyword(CssKeyword.BOTTOM)
		), false, null, false));

		// Accepts both the standard INLINE_START and INLINE_END keywords and their RO_ prefixed
		// variants as separate alternatives.
		register(map, new PropertyDefinition(CssProperty.CLEAR, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT),
				ofKeyword(CssKeyword.INLINE_START),
				ofKeyword(CssKeyword.INLINE_END),
				ofKeyword(CssKeyword.RO_INLINE_START),
				ofKeyword(CssKeyword.RO_INLINE_END),
				ofKeyword(CssKeyword.BOTH)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.CLIP, alternatives(
				shapeKeyword,
				autoKeyword
		), false, null, false));

		// A url, an ofChoice of a basic-shape function and a geometry-box keyword, or none. The
		// four shape functions named here are also registered with argument grammars in
		// buildFunctionMap.
		register(map, new PropertyDefinition(CssProperty.CLIP_PATH, alternatives(
				urlOrUri,
				ofChoice(
						alternatives(
								ofNamedKeyword(CssFunction.INSET),
								ofNamedKeyword(CssFunction.CIRCLE),
								ofNamedKeyword(CssFunction.ELLIPSE),
								ofNamedKeyword(CssFunction.POLYGON)),
						alternatives(
								ofKeyword(CssKeyword.BORDER_BOX),
								ofKeyword(CssKeyword.PADDING_BOX),
								ofKeyword(CssKeyword.CONTENT_BOX),
								ofKeyword(CssKeyword.MARGIN_BOX),
								ofKeyword(CssKeyword.FILL_BOX),
								ofKeyword(CssKeyword.STROKE_BOX),
								ofKeyword(CssKeyword.VIEW_BOX))),
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.COLOR, colorValue, false, null, false));
		// The count longhand of COLUMNS, with the same spaced integer or auto alternatives as the
		// count group in that shorthand.
		register(map, new PropertyDefinition(CssProperty.COLUMN_COUNT, alternatives(
				spacedInteger,
				autoKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.COLUMN_FILL, alternatives(
				ofKeyword(CssKeyword.BALANCE),
				ofKeyword(CssKeyword.BALANCE_ALL),
				autoKeyword
		), false, null, false));

		// GAP and GRID_GAP read this back as their optional second part. GRID_COLUMN_GAP below has
		// an identical grammar and is the one GRID_GAP lists as a longhand.
		register(map, new PropertyDefinition(CssProperty.COLUMN_GAP, alternatives(
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.NORMAL)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.GRID_COLUMN_GAP, alternatives(
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.NORMAL)
		), false, null, false));

		// COLUMN_RULE and RO_COLUMN_RULE both read this back through map.get, as do the style and
		// width entries below.
		register(map, new PropertyDefinition(CssProperty.COLUMN_RULE_COLOR, alternatives(
				colorValue,
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.COLUMN_RULE_STYLE, alternatives(
				borderStyle,
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.COLUMN_RULE_WIDTH, alternatives(
				borderWidth,
				percentage,
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.COLUMN_SPAN, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.ALL)
		), false, null, false));

		// Allows a non-negative percentage, while the width group in COLUMNS below takes only a
		// non-negative length or auto.
		register(map, new PropertyDefinition(CssProperty.COLUMN_WIDTH, alternatives(
				nonNegativeLength,
				nonNegativePercentage,
				autoKeyword
		), false, null, false));

		// Same structure as RO_COLUMNS, but its longhands are the standard column width and count.
		register(map, new PropertyDefinition(CssProperty.COLUMNS, ofChoice(
				alternatives(
						nonNegativeLength,
						autoKeyword),
				alternatives(
						spacedInteger,
						autoKeyword)),
				true,
				new CssProperty[] {
						CssProperty.COLUMN_WIDTH,
						CssProperty.COLUMN_COUNT
				}, false));

		// normal, none, elementKeyword, counterValue, or a run of one or more of fourteen content
		// items. The run may end with an RO_SECTION_DESCRIPTION function call, which cannot appear
		// earlier in the run.
		register(map, new PropertyDefinition(CssProperty.CONTENT, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				noneKeyword,
				ofSequence(new ComponentOperator[] {oneOrMore(alternatives(
						stringMatcher,
						stringKeyword,
						uriType,
						colorKeyword,
						quoteKeyword,
						ofNamedKeyword(CssFunction.COUNTER),
						ofNamedKeyword(CssFunction.RO_COUNTER_OFFSET),
						ofNamedKeyword(CssFunction.COUNTERS),
						ofNamedKeyword(CssFunction.CONTENT),
						ofNamedKeyword(CssFunction.TARGET_TEXT),
						ofNamedKeyword(CssFunction.TARGET_COUNTERS),
						ofNamedKeyword(CssFunction.TARGET_COUNTER),
						ofNamedKeyword(CssFunction.RO_TARGET_COUNTER_OFFSET),
						ofNamedKeyword(CssFunction.LEADER)
				)), optional(ofNamedKeyword(
						CssFunction.RO_SECTION_DESCRIPTION))}),
				elementKeyword,
				counterValue
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.COUNTER_INCREMENT, alternatives(
				noneKeyword,
				oneOrMore(ofSequence(new ComponentOperator[] {
						identifier,
						optional(integer)}))
				), false, null, false));

		// Each pair may start with a REVERSED function call instead of a bare identifier. REVERSED
		// has an identifier argument in buildFunctionMap, so reversed(items) 5 fits.
		register(map, new PropertyDefinition(CssProperty.COUNTER_RESET, alternatives(
				noneKeyword,
				oneOrMore(ofSequence(new ComponentOperator[] {
						alternatives(identifier, ofNamedKeyword(CssFunction.REVERSED)),
						optional(integer)}))
				), false, null, false));

		// A plain identifier and integer pair list, without the comparison functions that
		// RO_COUNTER_SET allows.
		register(map, new PropertyDefinition(CssProperty.COUNTER_SET, alternatives(
				noneKeyword,
				oneOrMore(ofSequence(new ComponentOperator[] {
						identifier,
						optional(integer)}))
				), false, null, false));

		// Zero or more uri-then-comma pairs, then one required keyword from seventeen. Every url
		// needs a trailing comma, so url(a.cur), pointer fits but url(a.cur) alone does not.
		register(map, new PropertyDefinition(CssProperty.CURSOR, ofSequence(new ComponentOperator[] {
				zeroOrMore(ofSequence(new ComponentOperator[] {
						uriType,
						commaOperator})),
				alternatives(
						autoKeyword,
						ofKeyword(CssKeyword.CROSSHAIR),
						ofKeyword(CssKeyword.DEFAULT),
						ofKeyword(CssKeyword.POINTER),
						ofKeyword(CssKeyword.MOVE),
						ofKeyword(CssKeyword.E_RESIZE),
						ofKeyword(CssKeyword.NE_RESIZE),
						ofKeyword(CssKeyword.NW_RESIZE),
						ofKeyword(CssKeyword.N_RESIZE),
						ofKeyword(CssKeyword.SE_RESIZE),
						ofKeyword(CssKeyword.SW_RESIZE),
						ofKeyword(CssKeyword.S_RESIZE),
						ofKeyword(CssKeyword.W_RESIZE),
						ofKeyword(CssKeyword.TEXT),
						ofKeyword(CssKeyword.WAIT),
						ofKeyword(CssKeyword.HELP),
						ofKeyword(CssKeyword.PROGRESS)
		)}), false, null, false));

		register(map, new PropertyDefinition(CssProperty.DIRECTION, alternatives(
				ofKeyword(CssKeyword.LTR),
				ofKeyword(CssKeyword.RTL)
		), false, null, false));

		// Twenty single-keyword alternatives, none among them. RO_DISPLAY reads this back and adds
		// auto in front.
		register(map, new PropertyDefinition(CssProperty.DISPLAY, alternatives(
				ofKeyword(CssKeyword.INLINE),
				ofKeyword(CssKeyword.BLOCK),
				ofKeyword(CssKeyword.LIST_ITEM),
				ofKeyword(CssKeyword.INLINE_BLOCK),
				ofKeyword(CssKeyword.TABLE),
				ofKeyword(CssKeyword.INLINE_TABLE),
				ofKeyword(CssKeyword.TABLE_ROW_GROUP),
				ofKeyword(CssKeyword.TABLE_COLUMN),
				ofKeyword(CssKeyword.TABLE_COLUMN_GROUP),
				ofKeyword(CssKeyword.TABLE_HEADER_GROUP),
				ofKeyword(CssKeyword.TABLE_FOOTER_GROUP),
				ofKeyword(CssKeyword.TABLE_ROW),
				ofKeyword(CssKeyword.TABLE_CELL),
				ofKeyword(CssKeyword.TABLE_CAPTION),
				ofKeyword(CssKeyword.FLEX),
				ofKeyword(CssKeyword.INLINE_FLEX),
				ofKeyword(CssKeyword.GRID),
				ofKeyword(CssKeyword.INLINE_GRID),
				ofKeyword(CssKeyword.RO_FAST_TABLE),
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.EMPTY_CELLS, alternatives(
				ofKeyword(CssKeyword.SHOW),
				ofKeyword(CssKeyword.HIDE)
		), false, null, false));

		// An identifier with the true flag. This starts a run of counter-style entries (FALLBACK,
		// NEGATIVE, PAD, PREFIX, RANGE, SUFFIX, SYMBOLS, SYSTEM and ADDITIVE_SYMBOLS) that all
		// pass true.
		register(map, new PropertyDefinition(CssProperty.FALLBACK, identifier, false, null, true));

		// One or more filterFunction fragments or none. The filter functions' own argument
		// grammars are registered in buildFunctionMap.
		register(map, new PropertyDefinition(CssProperty.FILTER, alternatives(
				oneOrMore(filterFunction),
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.FIRST_PAGE_SIDE, alternatives(
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT),
				ofKeyword(CssKeyword.VERSO),
				ofKeyword(CssKeyword.RECTO),
				autoKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.FIRST_PAGE_SIDE_VIEW, alternatives(
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT),
				ofKeyword(CssKeyword.VERSO),
				ofKeyword(CssKeyword.RECTO),
				autoKeyword
		), false, null, true));

		// FLEX_FLOW reads this back as the first of its ofChoice parts.
		register(map, new PropertyDefinition(CssProperty.FLEX_DIRECTION, alternatives(
				ofKeyword(CssKeyword.ROW),
				ofKeyword(CssKeyword.ROW_REVERSE),
				ofKeyword(CssKeyword.COLUMN),
				ofKeyword(CssKeyword.COLUMN_REVERSE)
		), false, null, false));

		// FLEX reads both of these back, grow required and shrink optional, inside its sequence.
		register(map, new PropertyDefinition(CssProperty.FLEX_GROW, nonNegativeNumber, false, null, false));
		register(map, new PropertyDefinition(CssProperty.FLEX_SHRINK, nonNegativeNumber, false, null, false));

		// FLEX_FLOW reads this back as the second of its ofChoice parts.
		register(map, new PropertyDefinition(CssProperty.FLEX_WRAP, alternatives(
				ofKeyword(CssKeyword.NOWRAP),
				ofKeyword(CssKeyword.WRAP),
				ofKeyword(CssKeyword.WRAP_REVERSE)
		), false, null, false));

		// Eleven alternatives, including the RO_SIDENOTE function call. That function takes an
		// optional columnSide argument in buildFunctionMap.
		register(map, new PropertyDefinition(CssProperty.FLOAT, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT),
				ofKeyword(CssKeyword.INLINE_START),
				ofKeyword(CssKeyword.INLINE_END),
				ofKeyword(CssKeyword.RO_INLINE_START),
				ofKeyword(CssKeyword.RO_INLINE_END),
				ofKeyword(CssKeyword.RO_TOP),
				ofKeyword(CssKeyword.RO_BOTTOM),
				ofKeyword(CssKeyword.FOOTNOTE),
				ofNamedKeyword(CssFunction.RO_SIDENOTE)
		), false, null, false));

		// FONT reads this back as its last element, and RO_BARCODE_FONT_FAMILY reuses it whole.
		register(map, new PropertyDefinition(CssProperty.FONT_FAMILY, commaList(
				alternatives(
					stringOrIdentifier,
					genericFontFamily)
		), false, null, false));
		// FONT reads this back as its required size element, and RO_BARCODE_FONT_SIZE reuses it
		// whole.
		register(map, new PropertyDefinition(CssProperty.FONT_SIZE, alternatives(
				absoluteSize,
				relativeSize,
				nonNegativeLength,
				nonNegativePercentage
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.FONT_SIZE_ADJUST, alternatives(
				nonNegativeNumber,
				noneKeyword,
				ofKeyword(CssKeyword.RO_FROM_FONT)
		), false, null, false));

		// Nine stretch keywords. FONT reads this back inside its optional leading ofChoice.
		register(map, new PropertyDefinition(CssProperty.FONT_STRETCH, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.ULTRA_CONDENSED),
				ofKeyword(CssKeyword.EXTRA_CONDENSED),
				ofKeyword(CssKeyword.CONDENSED),
				ofKeyword(CssKeyword.SEMI_CONDENSED),
				ofKeyword(CssKeyword.SEMI_EXPANDED),
				ofKeyword(CssKeyword.EXPANDED),
				ofKeyword(CssKeyword.EXTRA_EXPANDED),
				ofKeyword(CssKeyword.ULTRA_EXPANDED)
		), false, null, false));

		// FONT reads this back inside its leading ofChoice. OBLIQUE stands alone, with no angle
		// after it.
		register(map, new PropertyDefinition(CssProperty.FONT_STYLE, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.ITALIC),
				ofKeyword(CssKeyword.OBLIQUE)
		), false, null, false));

		// none or any combination of WEIGHT and STYLE. The longhands are listed weight first, then
		// style.
		register(map, new PropertyDefinition(CssProperty.FONT_SYNTHESIS, alternatives(
				noneKeyword,
				ofChoice(
						ofKeyword(CssKeyword.WEIGHT),
						ofKeyword(CssKeyword.STYLE))
		), true, new CssProperty[] {
				CssProperty.FONT_SYNTHESIS_WEIGHT,
				CssProperty.FONT_SYNTHESIS_STYLE
		}, false));

		register(map, new PropertyDefinition(CssProperty.FONT_SYNTHESIS_STYLE, alternatives(
				autoKeyword,
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.FONT_SYNTHESIS_WEIGHT, alternatives(
				autoKeyword,
				noneKeyword
		), false, null, false));

		// Only NORMAL or SMALL_CAPS. FONT reads this back inside its leading ofChoice.
		register(map, new PropertyDefinition(CssProperty.FONT_VARIANT, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.SMALL_CAPS)
		), false, null, false));

		// Four keywords or numericalFontWeight. FONT reads this back inside its leading ofChoice.
		register(map, new PropertyDefinition(CssProperty.FONT_WEIGHT, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.BOLD),
				ofKeyword(CssKeyword.BOLDER),
				ofKeyword(CssKeyword.LIGHTER),
				numericalFontWeight
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.FOOTNOTE_DISPLAY, alternatives(
				ofKeyword(CssKeyword.BLOCK),
				ofKeyword(CssKeyword.INLINE),
				ofKeyword(CssKeyword.COMPACT)
		), false, null, false));

		// One gridSpanValue, then zero to three slash-and-value pairs, giving one to four values.
		// For example, 1 / 2 / 3 / 4 is the first value plus three pairs. The longhands run
		// row-start, row-end, column-start, column-end.
		register(map, new PropertyDefinition(CssProperty.GRID_AREA, ofSequence(new ComponentOperator[] {
				gridSpanValue,
				between(ofSequence(new ComponentOperator[] {slashOperator, gridSpanValue}), 0, 3)
		}), true, new CssProperty[] {
				CssProperty.GRID_ROW_START,
				CssProperty.GRID_ROW_END,
				CssProperty.GRID_COLUMN_START,
				CssProperty.GRID_COLUMN_END
		}, false));
		// GRID reads this back as the optional tail of its second form.
		register(map, new PropertyDefinition(CssProperty.GRID_AUTO_COLUMNS, oneOrMore(trackSizeList), false, null, false));
		// ofChoice combines ROW or COLUMN with DENSE, so row dense and dense alone both fit.
		register(map, new PropertyDefinition(CssProperty.GRID_AUTO_FLOW, ofChoice(
				alternatives(
						ofKeyword(CssKeyword.ROW),
						ofKeyword(CssKeyword.COLUMN)),
				ofKeyword(CssKeyword.DENSE)),
				false, null, false));
		// GRID reads this back as the optional auto-rows part of its third form.
		register(map, new PropertyDefinition(CssProperty.GRID_AUTO_ROWS, oneOrMore(trackSizeList), false, null, false));
		// One grid line, optionally followed by a slash and a second line, for start then end.
		// GRID_ROW below is the row counterpart.
		register(map, new PropertyDefinition(CssProperty.GRID_COLUMN, ofSequence(new ComponentOperator[] {
				gridSpanValue,
				optional(ofSequence(new ComponentOperator[] {
						slashOperator,
						gridSpanValue}))
		}), true, new CssProperty[] {
				CssProperty.GRID_COLUMN_START,
				CssProperty.GRID_COLUMN_END
		}, false));
		register(map, new PropertyDefinition(CssProperty.GRID_COLUMN_END, gridSpanValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.GRID_COLUMN_START, gridSpanValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.GRID_ROW, ofSequence(new ComponentOperator[] {
				gridSpanValue,
				optional(ofSequence(new ComponentOperator[] {
						slashOperator,
						gridSpanValue}))
		}), true, new CssProperty[] {
				CssProperty.GRID_ROW_START,
				CssProperty.GRID_ROW_END
		}, false));
		register(map, new PropertyDefinition(CssProperty.GRID_ROW_END, gridSpanValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.GRID_ROW_START, gridSpanValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.GRID_TEMPLATE_AREAS, templateAreas, false, null, false));
		// The value is none, gridTrackRepeat or gridLineNames. GRID_TEMPLATE and GRID read this
		// back. GRID_TEMPLATE_ROWS below has the same alternatives.
		register(map, new PropertyDefinition(CssProperty.GRID_TEMPLATE_COLUMNS, alternatives(
				noneKeyword,
				gridTrackRepeat,
				gridLineNames),
				false, null, false));
		register(map, new PropertyDefinition(CssProperty.GRID_TEMPLATE_ROWS, alternatives(
				noneKeyword,
				gridTrackRepeat,
				gridLineNames),
				false, null, false));
		// Lacks FIT_CONTENT, which WIDTH has. The logical size entries at the end reuse WIDTH, not
		// this entry.
		register(map, new PropertyDefinition(CssProperty.HEIGHT, alternatives(
				autoKeyword,
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.MIN_CONTENT),
				ofKeyword(CssKeyword.MAX_CONTENT)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.HYPHENATE_AFTER, alternatives(
				spacedInteger,
				autoKeyword
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.HYPHENATE_BEFORE, alternatives(
				spacedInteger,
				autoKeyword
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.HYPHENATE_CHARACTER, alternatives(
				stringMatcher,
				autoKeyword
		), false, null, false));
		// One to three values, each auto or an integer, for word length, before and after in that
		// order. For example, 6 3 2 fills all three, while 6 fills only the first.
		register(map, new PropertyDefinition(CssProperty.HYPHENATE_LIMIT_CHARS, between(alternatives(
				autoKeyword,
				integer), 1, 3),
				true, new CssProperty[] {
						CssProperty.RO_HYPHENATE_WORD_LENGTH,
						CssProperty.HYPHENATE_BEFORE,
						CssProperty.HYPHENATE_AFTER
				}, false));
		register(map, new PropertyDefinition(CssProperty.HYPHENS, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.MANUAL),
				autoKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.IMAGE_RENDERING, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.SMOOTH),
				ofKeyword(CssKeyword.HIGH_QUALITY),
				ofKeyword(CssKeyword.PIXELATED),
				ofKeyword(CssKeyword.CRISP_EDGES)
		), false, null, false));

		// A spaced integer with the true flag, like INITIAL_ZOOM below.
		register(map, new PropertyDefinition(CssProperty.INITIAL_PAGE, spacedInteger, false, null, true));

		register(map, new PropertyDefinition(CssProperty.INITIAL_ZOOM, alternatives(
				autoKeyword,
				spacedPercentage,
				ofKeyword(CssKeyword.FIT_PAGE),
				ofKeyword(CssKeyword.FIT_PAGE_HEIGHT),
				ofKeyword(CssKeyword.FIT_PAGE_WIDTH),
				ofKeyword(CssKeyword.FIT_CONTENT),
				ofKeyword(CssKeyword.FIT_CONTENT_HEIGHT),
				ofKeyword(CssKeyword.FIT_CONTENT_WIDTH)
		), false, null, true));

		// One or two values of length, percentage or auto for the two INSET_BLOCK_ longhands,
		// start then end. INSET_INLINE below does the same for the inline axis.
		register(map, new PropertyDefinition(CssProperty.INSET_BLOCK, between(alternatives(
				length,
				percentage,
				autoKeyword
		), 1, 2), true, new CssProperty[] {
				CssProperty.INSET_BLOCK_START,
				CssProperty.INSET_BLOCK_END
		}, false));

		register(map, new PropertyDefinition(CssProperty.INSET_INLINE, between(alternatives(
				length,
				percentage,
				autoKeyword
		), 1, 2), true, new CssProperty[] {
				CssProperty.INSET_INLINE_START,
				CssProperty.INSET_INLINE_END
		}, false));

		register(map, new PropertyDefinition(CssProperty.ISOLATION, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.ISOLATE)
		), false, null, false));

		// PLACE_CONTENT reads this back as its optional second part. It adds LEFT and RIGHT to the
		// position list and has no baseline form, unlike ALIGN_CONTENT.
		register(map, new PropertyDefinition(CssProperty.JUSTIFY_CONTENT, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.STRETCH),
				ofKeyword(CssKeyword.SPACE_BETWEEN),
				ofKeyword(CssKeyword.SPACE_AROUND),
				ofKeyword(CssKeyword.SPACE_EVENLY),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.SAFE),
								ofKeyword(CssKeyword.UNSAFE))),
						alternatives(
								ofKeyword(CssKeyword.START),
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.END),
								ofKeyword(CssKeyword.FLEX_START),
								ofKeyword(CssKeyword.FLEX_END),
								ofKeyword(CssKeyword.LEFT),
								ofKeyword(CssKeyword.RIGHT))})
				), false, null, false));

		// LEGACY alone, or LEGACY joined with LEFT, RIGHT or CENTER through zeroOrMore. PLACE_ITEMS
		// reads this back.
		register(map, new PropertyDefinition(CssProperty.JUSTIFY_ITEMS, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.STRETCH),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.FIRST),
								ofKeyword(CssKeyword.LAST))),
						ofKeyword(CssKeyword.BASELINE)}),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.SAFE),
								ofKeyword(CssKeyword.UNSAFE))),
						alternatives(
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.START),
								ofKeyword(CssKeyword.END),
								ofKeyword(CssKeyword.SELF_START),
								ofKeyword(CssKeyword.SELF_END),
								ofKeyword(CssKeyword.FLEX_START),
								ofKeyword(CssKeyword.FLEX_END),
								ofKeyword(CssKeyword.LEFT),
								ofKeyword(CssKeyword.RIGHT)
				)}),
				ofKeyword(CssKeyword.LEGACY),
						zeroOrMore(ofKeyword(CssKeyword.LEGACY), alternatives(
							ofKeyword(CssKeyword.LEFT),
							ofKeyword(CssKeyword.RIGHT),
							ofKeyword(CssKeyword.CENTER)
			))
			), false, null, false));

		// Has the same alternatives as ALIGN_SELF, with LEFT and RIGHT added to the position list.
		// PLACE_SELF reads it back as its optional second part.
		register(map, new PropertyDefinition(CssProperty.JUSTIFY_SELF, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.STRETCH),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.FIRST),
								ofKeyword(CssKeyword.LAST))),
						ofKeyword(CssKeyword.BASELINE)}),
				ofSequence(new ComponentOperator[] {
						optional(alternatives(
								ofKeyword(CssKeyword.SAFE),
								ofKeyword(CssKeyword.UNSAFE))),
						alternatives(
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.START),
								ofKeyword(CssKeyword.END),
								ofKeyword(CssKeyword.SELF_START),
								ofKeyword(CssKeyword.SELF_END),
								ofKeyword(CssKeyword.FLEX_START),
								ofKeyword(CssKeyword.FLEX_END),
								ofKeyword(CssKeyword.LEFT),
								ofKeyword(CssKeyword.RIGHT)
						)})
				),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.LEFT, alternatives(
				length,
				percentage,
				autoKeyword), false, null, false));
		register(map, new PropertyDefinition(CssProperty.LETTER_SPACING, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				length
		), false, null, false));
		// FONT reads this back after its slashOperator, so in a value like 12px/1.5 the 1.5 is
		// checked against these four alternatives.
		register(map, new PropertyDefinition(CssProperty.LINE_HEIGHT, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				nonNegativeNumber,
				nonNegativeLength,
				nonNegativePercentage
		), false, null, false));

		// The value is uri, colorKeyword or none. LIST_STYLE reads this back along with the
		// position and type entries below.
		register(map, new PropertyDefinition(CssProperty.LIST_STYLE_IMAGE, alternatives(
				uriType,
				colorKeyword,
				noneKeyword
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.LIST_STYLE_POSITION, alternatives(
				ofKeyword(CssKeyword.INSIDE),
				ofKeyword(CssKeyword.OUTSIDE)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.LIST_STYLE_TYPE, alternatives(
				symbolsValue,
				stringMatcher,
				noneKeyword
		), false, null, false));

		// One to four values of length, percentage or auto, for the four physical sides in top,
		// right, bottom, left order.
		register(map, new PropertyDefinition(CssProperty.MARGIN, between(alternatives(
					length,
					percentage,
					autoKeyword
				), 1, 4), true, new CssProperty[] {
				CssProperty.MARGIN_TOP,
				CssProperty.MARGIN_RIGHT,
				CssProperty.MARGIN_BOTTOM,
				CssProperty.MARGIN_LEFT
		}, false));
		// One or two values for the standard logical block margins, start then end. MARGIN_INLINE
		// below mirrors it.
		register(map, new PropertyDefinition(CssProperty.MARGIN_BLOCK, between(alternatives(
				length,
				percentage,
				autoKeyword
		), 1, 2), true, new CssProperty[] {
				CssProperty.MARGIN_BLOCK_START,
				CssProperty.MARGIN_BLOCK_END
		}, false));
		register(map, new PropertyDefinition(CssProperty.MARGIN_INLINE, between(alternatives(
				length,
				percentage,
				autoKeyword
		), 1, 2), true, new CssProperty[] {
				CssProperty.MARGIN_INLINE_START,
				CssProperty.MARGIN_INLINE_END
		}, false));
		register(map, new PropertyDefinition(CssProperty.MARGIN_TOP, alternatives(
				length,
				percentage,
				autoKeyword), false, null, false));
		register(map, new PropertyDefinition(CssProperty.MARGIN_RIGHT, alternatives(
				length,
				percentage,
				autoKeyword), false, null, false));
		register(map, new PropertyDefinition(CssProperty.MARGIN_BOTTOM, alternatives(
				length,
				percentage,
				autoKeyword), false, null, false));
		register(map, new PropertyDefinition(CssProperty.MARGIN_LEFT, alternatives(
				length,
				percentage,
				autoKeyword), false, null, false));

		// none or any combination of CROP, CROSS and RO_BLEED. RO_MARKS names this property as its
		// only longhand.
		register(map, new PropertyDefinition(CssProperty.MARKS, alternatives(
				noneKeyword,
				ofChoice(
						ofKeyword(CssKeyword.CROP),
						ofKeyword(CssKeyword.CROSS),
						ofKeyword(CssKeyword.RO_BLEED))
		), false, null, false));

		// MAX_WIDTH below is read back by MAX_BLOCK_SIZE and MAX_INLINE_SIZE. This height entry is
		// not read back by anything.
		register(map, new PropertyDefinition(CssProperty.MAX_HEIGHT, alternatives(
				noneKeyword,
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.MIN_CONTENT),
				ofKeyword(CssKeyword.MAX_CONTENT)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.MAX_WIDTH, alternatives(
				noneKeyword,
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.MIN_CONTENT),
				ofKeyword(CssKeyword.MAX_CONTENT)
		), false, null, false));
		// MIN_WIDTH below is read back by MIN_BLOCK_SIZE and MIN_INLINE_SIZE.
		register(map, new PropertyDefinition(CssProperty.MIN_HEIGHT, alternatives(
				autoKeyword,
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.MIN_CONTENT),
				ofKeyword(CssKeyword.MAX_CONTENT)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.MIN_WIDTH, alternatives(
				autoKeyword,
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.MIN_CONTENT),
				ofKeyword(CssKeyword.MAX_CONTENT)
		), false, null, false));

		// Sixteen blend-mode keywords, each a single alternative.
		register(map, new PropertyDefinition(CssProperty.MIX_BLEND_MODE, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.MULTIPLY),
				ofKeyword(CssKeyword.SCREEN),
				ofKeyword(CssKeyword.OVERLAY),
				ofKeyword(CssKeyword.DARKEN),
				ofKeyword(CssKeyword.LIGHTEN),
				ofKeyword(CssKeyword.COLOR_DODGE),
				ofKeyword(CssKeyword.COLOR_BURN),
				ofKeyword(CssKeyword.HARD_LIGHT),
				ofKeyword(CssKeyword.SOFT_LIGHT),
				ofKeyword(CssKeyword.DIFFERENCE),
				ofKeyword(CssKeyword.EXCLUSION),
				ofKeyword(CssKeyword.HUE),
				ofKeyword(CssKeyword.SATURATION),
				ofKeyword(CssKeyword.COLOR),
				ofKeyword(CssKeyword.LUMINOSITY)
		), false, null, false));

		// One string or identifier, optionally followed by a second one, for example "(" ")".
		register(map, new PropertyDefinition(CssProperty.NEGATIVE, ofSequence(new ComponentOperator[] {
				alternatives(
						stringMatcher,
						identifier),
				optional(alternatives(
						stringMatcher,
						identifier)
				)
		}), false, null, true));

		register(map, new PropertyDefinition(CssProperty.OBJECT_FIT, alternatives(
				ofKeyword(CssKeyword.FILL),
				ofKeyword(CssKeyword.CONTAIN),
				ofKeyword(CssKeyword.COVER),
				noneKeyword,
				ofKeyword(CssKeyword.SCALE_DOWN)
		), false, null, false));
		// position is the same shared fragment that the radial gradient and circle-like functions
		// use after AT in buildFunctionMap.
		register(map, new PropertyDefinition(CssProperty.OBJECT_POSITION, position, false, null, false));
		register(map, new PropertyDefinition(CssProperty.OPACITY, numberOrPercentage, false, null, false));
		register(map, new PropertyDefinition(CssProperty.ORDER, integer, false, null, false));
		register(map, new PropertyDefinition(CssProperty.ORPHANS, nonNegativeInteger, false, null, false));

		// OUTLINE reads this back, together with the style and width entries below.
		register(map, new PropertyDefinition(CssProperty.OUTLINE_COLOR, colorValue, false, null, false));
		register(map, new PropertyDefinition(CssProperty.OUTLINE_OFFSET, length, false, null, false));
		register(map, new PropertyDefinition(CssProperty.OUTLINE_STYLE, borderStyle, false, null, false));
		register(map, new PropertyDefinition(CssProperty.OUTLINE_WIDTH, borderWidth, false, null, false));

		// Five keywords for the two axis longhands OVERFLOW_X and OVERFLOW_Y. Those two list the
		// same keywords in a different order.
		register(map, new PropertyDefinition(CssProperty.OVERFLOW, alternatives(
				ofKeyword(CssKeyword.VISIBLE),
				ofKeyword(CssKeyword.HIDDEN),
				ofKeyword(CssKeyword.CLIP),
				ofKeyword(CssKeyword.SCROLL),
				autoKeyword
		), true, new CssProperty[] {
				CssProperty.OVERFLOW_X,
				CssProperty.OVERFLOW_Y
		}, false));

		// WORD_WRAP reuses this grammar and names this property as its only longhand.
		register(map, new PropertyDefinition(CssProperty.OVERFLOW_WRAP, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.BREAK_WORD),
				ofKeyword(CssKeyword.ANYWHERE)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.OVERFLOW_X, alternatives(
				ofKeyword(CssKeyword.VISIBLE),
				ofKeyword(CssKeyword.HIDDEN),
				ofKeyword(CssKeyword.CLIP),
				autoKeyword,
				ofKeyword(CssKeyword.SCROLL)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.OVERFLOW_Y, alternatives(
				ofKeyword(CssKeyword.VISIBLE),
				ofKeyword(CssKeyword.HIDDEN),
				ofKeyword(CssKeyword.CLIP),
				autoKeyword,
				ofKeyword(CssKeyword.SCROLL)
		), false, null, false));

		// A non-negative integer joined with a string or identifier through zeroOrMore.
		register(map, new PropertyDefinition(CssProperty.PAD, zeroOrMore(
				nonNegativeInteger,
				alternatives(
						stringMatcher,
						identifier)
				), false, null, true));
		// One to four nonNegativeSize values for top, right, bottom, left. PADDING_BLOCK and
		// PADDING_INLINE below take one or two values for the standard logical sides.
		register(map, new PropertyDefinition(CssProperty.PADDING, between(nonNegativeSize, 1, 4), true, new CssProperty[] {
				CssProperty.PADDING_TOP,
				CssProperty.PADDING_RIGHT,
				CssProperty.PADDING_BOTTOM,
				CssProperty.PADDING_LEFT
		}, false));
		register(map, new PropertyDefinition(CssProperty.PADDING_BLOCK, between(nonNegativeSize, 1, 2), true, new CssProperty[] {
				CssProperty.PADDING_BLOCK_START,
				CssProperty.PADDING_BLOCK_END
		}, false));
		register(map, new PropertyDefinition(CssProperty.PADDING_INLINE, between(nonNegativeSize, 1, 2), true, new CssProperty[] {
				CssProperty.PADDING_INLINE_START,
				CssProperty.PADDING_INLINE_END
		}, false));
		register(map, new PropertyDefinition(CssProperty.PADDING_TOP, nonNegativeSize, false, null, false));
		register(map, new PropertyDefinition(CssProperty.PADDING_RIGHT, nonNegativeSize, false, null, false));
		register(map, new PropertyDefinition(CssProperty.PADDING_BOTTOM, nonNegativeSize, false, null, false));
		register(map, new PropertyDefinition(CssProperty.PADDING_LEFT, nonNegativeSize, false, null, false));

		register(map, new PropertyDefinition(CssProperty.PAGE, alternatives(
				autoKeyword,
				identifier
		), false, null, false));

		// Five keywords, all also present in BREAK_BEFORE, which is this entry's single longhand.
		// PAGE_BREAK_AFTER below follows the same pattern.
		register(map, new PropertyDefinition(CssProperty.PAGE_BREAK_BEFORE, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.ALWAYS),
				ofKeyword(CssKeyword.AVOID),
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT)
		), true, new CssProperty[] {
				CssProperty.BREAK_BEFORE
		}, false));

		register(map, new PropertyDefinition(CssProperty.PAGE_BREAK_AFTER, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.ALWAYS),
				ofKeyword(CssKeyword.AVOID),
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT)
		), true, new CssProperty[] {
				CssProperty.BREAK_AFTER
		}, false));

		register(map, new PropertyDefinition(CssProperty.PAGE_BREAK_INSIDE, alternatives(
				ofKeyword(CssKeyword.AVOID),
				autoKeyword
		), true, new CssProperty[] {
				CssProperty.BREAK_INSIDE
		}, false));

		// auto, or a count followed by a unit. The count is a number or SINGLE, ONE or TWO, and
		// the unit is COLUMN, COLUMNS, PAGE or PAGES. For example, two pages.
		register(map, new PropertyDefinition(CssProperty.PAGE_LAYOUT, alternatives(
				autoKeyword,
				ofSequence(new ComponentOperator[] {
						alternatives(
								number,
								ofKeyword(CssKeyword.SINGLE),
								ofKeyword(CssKeyword.ONE),
								ofKeyword(CssKeyword.TWO)),
						alternatives(
								ofKeyword(CssKeyword.COLUMN),
								ofKeyword(CssKeyword.COLUMNS),
								ofKeyword(CssKeyword.PAGE),
								ofKeyword(CssKeyword.PAGES))})
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.PAGES_COUNTER_OFFSET, integer, false, null, true));

		register(map, new PropertyDefinition(CssProperty.PDF_SHAPE_OPTIMIZATION, alternatives(
				noneKeyword,
				ofKeyword(CssKeyword.VISUAL)
		), false, null, true));

		// Four positioning keywords plus the RUNNING function call, which takes one identifier in
		// buildFunctionMap.
		register(map, new PropertyDefinition(CssProperty.POSITION, alternatives(
				ofKeyword(CssKeyword.STATIC),
				ofKeyword(CssKeyword.RELATIVE),
				ofKeyword(CssKeyword.ABSOLUTE),
				ofKeyword(CssKeyword.FIXED),
				ofNamedKeyword(CssFunction.RUNNING)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.PREFIX, alternatives(
				stringMatcher,
				identifier
		), false, null, true));

		// auto, none, or one or more pairs of strings. Four strings form two pairs, and three
		// strings do not fit.
		register(map, new PropertyDefinition(CssProperty.QUOTES, alternatives(
				autoKeyword,
				noneKeyword,
				oneOrMore(ofSequence(new ComponentOperator[] {
						stringMatcher,
						stringMatcher})
		)), false, null, false));

		// A comma list of exactly two bounds per item, each an integer or INFINITE, or auto alone.
		// For example, infinite 0, 10 20.
		register(map, new PropertyDefinition(CssProperty.RANGE, alternatives(
				commaList(
						exactly(alternatives(
								integer,
								ofKeyword(CssKeyword.INFINITE)
						), 2)),
				autoKeyword
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.RIGHT, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, false));

		// GAP and GRID_GAP read this back as their required first part. GRID_ROW_GAP below is the
		// identical copy that GRID_GAP lists as a longhand.
		register(map, new PropertyDefinition(CssProperty.ROW_GAP, alternatives(
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.NORMAL)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.GRID_ROW_GAP, alternatives(
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.NORMAL)
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.SHAPE_IMAGE_THRESHOLD, numberOrPercentage, false, null, false));
		register(map, new PropertyDefinition(CssProperty.SHAPE_MARGIN, alternatives(
				nonNegativeLength,
				nonNegativePercentage
		), false, null, false));

		// none, an ofChoice of a shape function and a box keyword, an image or url, colorKeyword,
		// or RO_SELF.
		register(map, new PropertyDefinition(CssProperty.SHAPE_OUTSIDE, alternatives(
				noneKeyword,
				ofChoice(
						alternatives(
								ofNamedKeyword(CssFunction.INSET),
								ofNamedKeyword(CssFunction.CIRCLE),
								ofNamedKeyword(CssFunction.ELLIPSE),
								ofNamedKeyword(CssFunction.POLYGON)),
						alternatives(
								ofKeyword(CssKeyword.BORDER_BOX),
								ofKeyword(CssKeyword.PADDING_BOX),
								ofKeyword(CssKeyword.CONTENT_BOX),
								ofKeyword(CssKeyword.MARGIN_BOX))),
				imageOrUrl,
				colorKeyword,
				ofKeyword(CssKeyword.RO_SELF)
		), false, null, false));

		// auto, one or two non-negative lengths, or a page size with an orientation through
		// ofChoice. The RO_ size entries build on this shape and add none and box keywords.
		register(map, new PropertyDefinition(CssProperty.SIZE, alternatives(
				autoKeyword,
				between(nonNegativeLength, 1, 2),
				ofChoice(pageSize, alternatives(
						ofKeyword(CssKeyword.PORTRAIT),
						ofKeyword(CssKeyword.LANDSCAPE)))
		), false, null, false));

		// A comma list whose items are a url with an optional FORMAT call, or a stringToken. For
		// example, url(a.woff) format("woff"), "b".
		register(map, new PropertyDefinition(CssProperty.SRC, commaList(
				alternatives(
						ofSequence(new ComponentOperator[] {
								urlOrUri,
								optional(ofNamedKeyword(CssFunction.FORMAT))}),
						stringToken)
		), false, null, true));
		// Each comma item is an identifier followed by one or more parts. A part is either a run
		// of strings, quotes and content functions, or one of SELF, BEFORE, AFTER and
		// FIRST_LETTER. none stands only as the whole value.
		register(map, new PropertyDefinition(CssProperty.STRING_SET, alternatives(
				commaList(
						ofSequence(new ComponentOperator[] {
								identifier,
								oneOrMore(alternatives(
										oneOrMore(alternatives(
												stringMatcher,
												quoteKeyword,
												ofNamedKeyword(CssFunction.COUNTER),
												ofNamedKeyword(CssFunction.COUNTERS),
												ofNamedKeyword(CssFunction.CONTENT),
												ofNamedKeyword(CssFunction.TARGET_TEXT),
												ofNamedKeyword(CssFunction.TARGET_COUNTERS),
												ofNamedKeyword(CssFunction.TARGET_COUNTER))),
										ofKeyword(CssKeyword.SELF),
										ofKeyword(CssKeyword.BEFORE),
										ofKeyword(CssKeyword.AFTER),
										ofKeyword(CssKeyword.FIRST_LETTER)))
				})),
				noneKeyword
		), false, null, false));

		register(map, new PropertyDefinition(CssProperty.SUFFIX, alternatives(
				stringMatcher,
				identifier
		), false, null, true));

		// One or more strings or identifiers in any mix, with the true flag.
		register(map, new PropertyDefinition(CssProperty.SYMBOLS, oneOrMore(alternatives(
				stringMatcher,
				identifier
		)), false, null, true));

		// Five single keywords, FIXED with an optional integer, or EXTENDS with a required
		// identifier. For example, fixed 3 or extends decimal.
		register(map, new PropertyDefinition(CssProperty.SYSTEM, alternatives(
				ofKeyword(CssKeyword.CYCLIC),
				ofKeyword(CssKeyword.NUMERIC),
				ofKeyword(CssKeyword.ALPHABETIC),
				ofKeyword(CssKeyword.SYMBOLIC),
				ofKeyword(CssKeyword.ADDITIVE),
				ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.FIXED), optional(integer)}),
				ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.EXTENDS), identifier})
		), false, null, true));

		register(map, new PropertyDefinition(CssProperty.TABLE_LAYOUT, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.FIXED)
		), false, null, false));

		// Includes JUSTIFY_ALL. Its two longhands are TEXT_ALIGN_ALL and TEXT_ALIGN_LAST, in that
		// order.
		register(map, new PropertyDefinition(CssProperty.TEXT_ALIGN, alternatives(
				ofKeyword(CssKeyword.START),
				ofKeyword(CssKeyword.END),
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT),
				ofKeyword(CssKeyword.CENTER),
				ofKeyword(CssKeyword.JUSTIFY),
				ofKeyword(CssKeyword.MATCH_PARENT),
				ofKeyword(CssKeyword.JUSTIFY_ALL)
		), true, new CssProperty[] {
				CssProperty.TEXT_ALIGN_ALL,
				CssProperty.TEXT_ALIGN_LAST
		}, false));
		// Lacks JUSTIFY_ALL and adds nothing beyond TEXT_ALIGN's remaining keywords.
		register(map, new PropertyDefinition(CssProperty.TEXT_ALIGN_ALL, alternatives(
				ofKeyword(CssKeyword.START),
				ofKeyword(CssKeyword.END),
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT),
				ofKeyword(CssKeyword.CENTER),
				ofKeyword(CssKeyword.JUSTIFY),
				ofKeyword(CssKeyword.MATCH_PARENT)
		), false, null, false));
		// Starts with auto. RO_TEXT_ALIGN_LAST reuses this grammar whole.
		register(map, new PropertyDefinition(CssProperty.TEXT_ALIGN_LAST, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.START),
				ofKeyword(CssKeyword.END),
				ofKeyword(CssKeyword.LEFT),
				ofKeyword(CssKeyword.RIGHT),
				ofKeyword(CssKeyword.CENTER),
				ofKeyword(CssKeyword.JUSTIFY)
		), false, null, false));
		// TEXT_DECORATION reads back this color entry and the line, style and thickness entries
		// below.
		register(map, new PropertyDefinition(CssProperty.TEXT_DECORATION_COLOR, colorValue, false, null, false));
		// none, or any combination of the four line keywords through ofChoice, for example
		// underline overline.
		register(map, new PropertyDefinition(CssProperty.TEXT_DECORATION_LINE, alternatives(
				noneKeyword,
				ofChoice(
						ofKeyword(CssKeyword.UNDERLINE),
						ofKeyword(CssKeyword.OVERLINE),
						ofKeyword(CssKeyword.LINE_THROUGH),
						ofKeyword(CssKeyword.BLINK))
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.TEXT_DECORATION_STYLE, alternatives(
				ofKeyword(CssKeyword.SOLID),
				ofKeyword(CssKeyword.DOUBLE),
				ofKeyword(CssKeyword.DOTTED),
				ofKeyword(CssKeyword.DASHED)
		), false, null, false));
		// auto, FROM_FONT, a length or a percentage. This is the only decoration part that accepts
		// numeric values.
		register(map, new PropertyDefinition(CssProperty.TEXT_DECORATION_THICKNESS, alternatives(
				autoKeyword,
				ofKeyword(CssKeyword.FROM_FONT),
				length,
				percentage
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.TEXT_INDENT, alternatives(
				length,
				percentage
		), false, null, false));
		// CLIP, ELLIPSIS, or the RO_SCALE_DOWN keyword.
		register(map, new PropertyDefinition(CssProperty.TEXT_OVERFLOW, alternatives(
				ofKeyword(CssKeyword.CLIP),
				ofKeyword(CssKeyword.ELLIPSIS),
				ofKeyword(CssKeyword.RO_SCALE_DOWN)
		), false, null, false));

		// Like BOX_SHADOW but without INSET or spread. Each comma item holds two lengths, an
		// optional non-negative blur and an optional color. For example, 1px 1px 2px gray.
		register(map, new PropertyDefinition(CssProperty.TEXT_SHADOW, alternatives(
				noneKeyword,
				commaList(
						zeroOrMore(
								ofSequence(new ComponentOperator[] {
										exactly(length, 2),
										optional(nonNegativeLength)}),
								optional(colorValue)))
				), false, null, false));
		register(map, new PropertyDefinition(CssProperty.TEXT_TRANSFORM, alternatives(
				ofKeyword(CssKeyword.CAPITALIZE),
				ofKeyword(CssKeyword.UPPERCASE),
				ofKeyword(CssKeyword.LOWERCASE),
				noneKeyword
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.TEXT_UNDERLINE_OFFSET, alternatives(
				autoKeyword,
				length,
				percentage
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.TEXT_UNDERLINE_POSITION, alternatives(
				autoKeyword,
				alternatives(
						ofKeyword(CssKeyword.FROM_FONT),
						ofKeyword(CssKeyword.UNDER))
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.TOP, alternatives(
				length,
				percentage,
				autoKeyword
		), false, null, false));
		// none or one or more transformFunction fragments. The transform functions' arguments are
		// registered in buildFunctionMap.
		register(map, new PropertyDefinition(CssProperty.TRANSFORM, alternatives(
				noneKeyword,
				oneOrMore(transformFunction)
		), false, null, false));
		// A single keyword, length or percentage; an x-then-y pair; or horizontal and vertical
		// keywords joined through zeroOrMore.
		register(map, new PropertyDefinition(CssProperty.TRANSFORM_ORIGIN, alternatives(
				alternatives(
						ofKeyword(CssKeyword.LEFT),
						ofKeyword(CssKeyword.CENTER),
						ofKeyword(CssKeyword.RIGHT),
						ofKeyword(CssKeyword.TOP),
						ofKeyword(CssKeyword.BOTTOM),
						percentage,
						length),
				ofSequence(new ComponentOperator[] {
						alternatives(
								ofKeyword(CssKeyword.LEFT),
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.RIGHT),
								percentage,
								length),
						alternatives(
								ofKeyword(CssKeyword.TOP),
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.BOTTOM),
								percentage,
								length)}),
				zeroOrMore(
						alternatives(
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.LEFT),
								ofKeyword(CssKeyword.RIGHT)
						),
						alternatives(
								ofKeyword(CssKeyword.CENTER),
								ofKeyword(CssKeyword.TOP),
								ofKeyword(CssKeyword.BOTTOM)
				))),
				false, null, false));

		register(map, new PropertyDefinition(CssProperty.UNICODE_BIDI, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.EMBED),
				ofKeyword(CssKeyword.ISOLATE),
				ofKeyword(CssKeyword.BIDI_OVERRIDE),
				ofKeyword(CssKeyword.ISOLATE_OVERRIDE),
				ofKeyword(CssKeyword.PLAINTEXT)
		), false, null, false));
		// Eight keywords plus percentage and length.
		register(map, new PropertyDefinition(CssProperty.VERTICAL_ALIGN, alternatives(
				ofKeyword(CssKeyword.BASELINE),
				ofKeyword(CssKeyword.SUB),
				ofKeyword(CssKeyword.SUPER),
				ofKeyword(CssKeyword.TOP),
				ofKeyword(CssKeyword.TEXT_TOP),
				ofKeyword(CssKeyword.MIDDLE),
				ofKeyword(CssKeyword.BOTTOM),
				ofKeyword(CssKeyword.TEXT_BOTTOM),
				percentage,
				length
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.VISIBILITY, alternatives(
				ofKeyword(CssKeyword.VISIBLE),
				ofKeyword(CssKeyword.HIDDEN),
				ofKeyword(CssKeyword.COLLAPSE)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.WHITE_SPACE, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				ofKeyword(CssKeyword.PRE),
				ofKeyword(CssKeyword.NOWRAP),
				ofKeyword(CssKeyword.PRE_WRAP),
				ofKeyword(CssKeyword.PRE_LINE)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.WIDOWS, nonNegativeInteger, false, null, false));

		// Includes FIT_CONTENT. BLOCK_SIZE, INLINE_SIZE and FLEX_BASIS all read this grammar back,
		// so editing it changes all three.
		register(map, new PropertyDefinition(CssProperty.WIDTH, alternatives(
				autoKeyword,
				nonNegativeLength,
				nonNegativePercentage,
				ofKeyword(CssKeyword.MIN_CONTENT),
				ofKeyword(CssKeyword.MAX_CONTENT),
				ofKeyword(CssKeyword.FIT_CONTENT)
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.WORD_SPACING, alternatives(
				ofKeyword(CssKeyword.NORMAL),
				length,
				percentage
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.WRITING_MODE, alternatives(
				ofKeyword(CssKeyword.HORIZONTAL_TB),
				ofKeyword(CssKeyword.VERTICAL_RL),
				ofKeyword(CssKeyword.VERTICAL_LR)
		), false, null, false));
		// An integer or auto.
		register(map, new PropertyDefinition(CssProperty.Z_INDEX, alternatives(
				integer,
				autoKeyword
		), false, null, false));

		// Shorthands below reuse the grammars of properties registered above.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE, zeroOrMore(
				map.get(CssProperty.RO_BARCODE_CONTENT).getOperator(),
				map.get(CssProperty.RO_BARCODE_TYPE).getOperator()
		), true, new CssProperty[] {
				CssProperty.RO_BARCODE_CONTENT,
				CssProperty.RO_BARCODE_TYPE,
				CssProperty.RO_REPLACEDELEMENT
		}, false));
		// Reuses FONT_FAMILY whole. The next line does the same with FONT_SIZE.
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_FONT_FAMILY, map.get(CssProperty.FONT_FAMILY).getOperator(), false, null, false));
		register(map, new PropertyDefinition(CssProperty.RO_BARCODE_FONT_SIZE, map.get(CssProperty.FONT_SIZE).getOperator(), false, null, false));

		// none, or an ofChoice of a color, the align grammar, and an offset with an optional
		// width, followed optionally by a slash and a name. For example, red page 2pt 1pt / rev1
		// fills color, align, offset, width and name.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR, alternatives(
				noneKeyword,
				ofSequence(new ComponentOperator[] {
						ofChoice(colorValue,
								map.get(CssProperty.RO_CHANGE_BAR_ALIGN).getOperator(),
								ofSequence(new ComponentOperator[] {map.get(CssProperty.RO_CHANGE_BAR_OFFSET).getOperator(), optional(map.get(CssProperty.RO_CHANGE_BAR_WIDTH).getOperator())})),
						optional(ofSequence(new ComponentOperator[] {
								slashOperator,
								map.get(CssProperty.RO_CHANGE_BAR_NAME).getOperator()
				}))})
		), true, new CssProperty[] {
				CssProperty.RO_CHANGE_BAR_COLOR,
				CssProperty.RO_CHANGE_BAR_ALIGN,
				CssProperty.RO_CHANGE_BAR_OFFSET,
				CssProperty.RO_CHANGE_BAR_WIDTH,
				CssProperty.RO_CHANGE_BAR_NAME
		}, false));
		// Reuses the align grammar whole and names RO_CHANGE_BAR_ALIGN as its only longhand.
		register(map, new PropertyDefinition(CssProperty.RO_CHANGE_BAR_POSITION, map.get(CssProperty.RO_CHANGE_BAR_ALIGN).getOperator(), true, new CssProperty[] {
				CssProperty.RO_CHANGE_BAR_ALIGN
		}, false));

		// Built from the standard COLUMN_RULE_ grammars but lists the RO_COLUMN_RULE_ longhands.
		// Those longhands have the same alternatives and differ only in the last flag.
		register(map, new PropertyDefinition(CssProperty.RO_COLUMN_RULE, ofChoice(
						map.get(CssProperty.COLUMN_RULE_WIDTH).getOperator(),
						map.get(CssProperty.COLUMN_RULE_STYLE).getOperator(),
						map.get(CssProperty.COLUMN_RULE_COLOR).getOperator()
				),
				true, new CssProperty[] {
						CssProperty.RO_COLUMN_RULE_WIDTH,
						CssProperty.RO_COLUMN_RULE_STYLE,
						CssProperty.RO_COLUMN_RULE_COLOR
				}, false));

		// auto followed by the whole DISPLAY grammar as a second alternative.
		register(map, new PropertyDefinition(CssProperty.RO_DISPLAY, alternatives(
				autoKeyword,
				map.get(CssProperty.DISPLAY).getOperator()
		), false, null, false));
		register(map, new PropertyDefinition(CssProperty.RO_TEXT_ALIGN_LAST, map.get(CssProperty.TEXT_ALIGN_LAST).getOperator(), false, null, false));

		// Reuses WIDTH rather than HEIGHT, so FIT_CONTENT is accepted here, with the true flag.
		register(map, new PropertyDefinition(CssProperty.BLOCK_SIZE, map.get(CssProperty.WIDTH).getOperator(), false, null, true));
		// Same ofChoice as RO_COLUMN_RULE but with the standard longhands, in width, style, color
		// order.
		register(map, new PropertyDefinition(CssProperty.COLUMN_RULE, ofChoice(
				map.get(CssProperty.COLUMN_RULE_WIDTH).getOperator(),
				map.get(CssProperty.COLUMN_RULE_STYLE).getOperator(),
				map.get(CssProperty.COLUMN_RULE_COLOR).getOperator()
		), true, new CssProperty[] {
				CssProperty.COLUMN_RULE_WIDTH,
				CssProperty.COLUMN_RULE_STYLE,
				CssProperty.COLUMN_RULE_COLOR
		}, false));

		// CONTENT or the whole WIDTH grammar. FLEX below reads this entry back, so it must stay
		// above FLEX.
		register(map, new PropertyDefinition(CssProperty.FLEX_BASIS, alternatives(
					ofKeyword(CssKeyword.CONTENT),
					map.get(CssProperty.WIDTH).getOperator()
				), false, null, false));

		// Direction and wrap combined through ofChoice, for example column wrap-reverse.
		register(map, new PropertyDefinition(CssProperty.FLEX_FLOW, ofChoice(
					map.get(CssProperty.FLEX_DIRECTION).getOperator(),
					map.get(CssProperty.FLEX_WRAP).getOperator()
				),
				true, new CssProperty[] {
						CssProperty.FLEX_DIRECTION,
						CssProperty.FLEX_WRAP
				}, false));
		// An optional ofChoice of style, variant, weight and stretch, then a required size, an
		// optional slash and line-height, and a required family. For example, italic bold 12px/1.5
		// serif. This is a varargs ofSequence call with no array.
		register(map, new PropertyDefinition(CssProperty.FONT, ofSequence(
						optional(ofChoice(
								map.get(CssProperty.FONT_STYLE).getOperator(),
								map.get(CssProperty.FONT_VARIANT).getOperator(),
								map.get(CssProperty.FONT_WEIGHT).getOperator(),
								map.get(CssProperty.FONT_STRETCH).getOperator())
						),
						map.get(CssProperty.FONT_SIZE).getOperator(),
						optional(ofSequence(new ComponentOperator[] {
								slashOperator,
								map.get(CssProperty.LINE_HEIGHT).getOperator()})),
						map.get(CssProperty.FONT_FAMILY).getOperator()
				), true, new CssProperty[] {
				CssProperty.FONT_STYLE,
				CssProperty.FONT_VARIANT,
				CssProperty.FONT_WEIGHT,
				CssProperty.FONT_STRETCH,
				CssProperty.FONT_SIZE,
				CssProperty.LINE_HEIGHT,
				CssProperty.FONT_FAMILY
		}, false));

		// A row gap, optionally followed by a column gap. For example, 10px 5% fills both, and
		// 10px alone fills only the row.
		register(map, new PropertyDefinition(CssProperty.GAP, ofSequence(new ComponentOperator[] {
				map.get(CssProperty.ROW_GAP).getOperator(),
				optional(map.get(CssProperty.COLUMN_GAP).getOperator())
		}), true, new CssProperty[] {
				CssProperty.ROW_GAP,
				CssProperty.COLUMN_GAP
		}, false));
		// Same grammar as GAP, read from ROW_GAP and COLUMN_GAP, but its longhands are
		// GRID_ROW_GAP and GRID_COLUMN_GAP. Those two have identical alternatives.
		register(map, new PropertyDefinition(CssProperty.GRID_GAP, ofSequence(new ComponentOperator[] {
				map.get(CssProperty.ROW_GAP).getOperator(),
				optional(map.get(CssProperty.COLUMN_GAP).getOperator())
		}), true, new CssProperty[] {
				CssProperty.GRID_ROW_GAP,
				CssProperty.GRID_COLUMN_GAP
		}, false));

		// none, rows then slash then columns, or an area form. The area form is one or more rows
		// of optional line names, a string, an optional track size and optional line names, then
		// optionally a slash and gridTrackList. GRID below reads this back.
		register(map, new PropertyDefinition(CssProperty.GRID_TEMPLATE, alternatives(
					noneKeyword,
					ofSequence(new ComponentOperator[] {
							map.get(CssProperty.GRID_TEMPLATE_ROWS).getOperator(),
							slashOperator,
							map.get(CssProperty.GRID_TEMPLATE_COLUMNS).getOperator()
						}),
					ofSequence(new ComponentOperator[] {
							oneOrMore(ofSequence(
									optional(squareBracketGroup),
									stringMatcher,
									optional(trackSizeList),
									optional(squareBracketGroup)
							)),
							optional(ofSequence(new ComponentOperator[] {
									slashOperator,
									gridTrackList
					}))})),
				true, new CssProperty[] {
						CssProperty.GRID_TEMPLATE_COLUMNS,
						CssProperty.GRID_TEMPLATE_ROWS,
						CssProperty.GRID_TEMPLATE_AREAS
				}, false));

		// Reuses WIDTH, like BLOCK_SIZE above, with the true flag.
		register(map, new PropertyDefinition(CssProperty.INLINE_SIZE, map.get(CssProperty.WIDTH).getOperator(), false, null, true));

		// Position, image and type combined through ofChoice, for example inside none square.
		register(map, new PropertyDefinition(CssProperty.LIST_STYLE,
				ofChoice(
						map.get(CssProperty.LIST_STYLE_POSITION).getOperator(),
						map.get(CssProperty.LIST_STYLE_IMAGE).getOperator(),
						map.get(CssProperty.LIST_STYLE_TYPE).getOperator()),
				true, new CssProperty[] {
						CssProperty.LIST_STYLE_POSITION,
						CssProperty.LIST_STYLE_IMAGE,
						CssProperty.LIST_STYLE_TYPE
				}, false));

		// Logical max and min sizes reuse MAX_WIDTH and MIN_WIDTH respectively and pass true.
		register(map, new PropertyDefinition(CssProperty.MAX_BLOCK_SIZE, map.get(CssProperty.MAX_WIDTH).getOperator(), false, null, true));
		register(map, new PropertyDefinition(CssProperty.MAX_INLINE_SIZE, map.get(CssProperty.MAX_WIDTH).getOperator(), false, null, true));
		register(map, new PropertyDefinition(CssProperty.MIN_BLOCK_SIZE, map.get(CssProperty.MIN_WIDTH).getOperator(), false, null, true));
		register(map, new PropertyDefinition(CssProperty.MIN_INLINE_SIZE, map.get(CssProperty.MIN_WIDTH).getOperator(), false, null, true));
		// Color, style and width combined through ofChoice. The longhands are listed in that same
		// order, which differs from the width-first order of the border shorthands.
		register(map, new PropertyDefinition(CssProperty.OUTLINE,
				ofChoice(
						map.get(CssProperty.OUTLINE_COLOR).getOperator(),
						map.get(CssProperty.OUTLINE_STYLE).getOperator(),
						map.get(CssProperty.OUTLINE_WIDTH).getOperator()),
				true, new CssProperty[] {
					CssProperty.OUTLINE_COLOR,
					CssProperty.OUTLINE_STYLE,
					CssProperty.OUTLINE_WIDTH
				}, false));

		// The align grammar, then optionally the justify grammar, for example center
		// space-between.
		register(map, new PropertyDefinition(CssProperty.PLACE_CONTENT, ofSequence(new ComponentOperator[] {
				map.get(CssProperty.ALIGN_CONTENT).getOperator(),
				optional(map.get(CssProperty.JUSTIFY_CONTENT).getOperator())
				}),
				true, new CssProperty[] {
					CssProperty.ALIGN_CONTENT,
					CssProperty.JUSTIFY_CONTENT
				}, false));
		// The align-items grammar, then optionally the justify-items grammar, including its LEGACY
		// forms.
		register(map, new PropertyDefinition(CssProperty.PLACE_ITEMS, ofSequence(new ComponentOperator[] {
				map.get(CssProperty.ALIGN_ITEMS).getOperator(),
				optional(map.get(CssProperty.JUSTIFY_ITEMS).getOperator())
				}),
				true, new CssProperty[] {
					CssProperty.ALIGN_ITEMS,
					CssProperty.JUSTIFY_ITEMS
				}, false));
		// The align-self grammar, then optionally the justify-self grammar.
		register(map, new PropertyDefinition(CssProperty.PLACE_SELF, ofSequence(new ComponentOperator[] {
				map.get(CssProperty.ALIGN_SELF).getOperator(),
				optional(map.get(CssProperty.JUSTIFY_SELF).getOperator())
				}),
				true, new CssProperty[] {
					CssProperty.ALIGN_SELF,
					CssProperty.JUSTIFY_SELF
				}, false));
		// Line, thickness, style and color combined through ofChoice. The longhands are listed in
		// that order, for example underline 2px dotted red.
		register(map, new PropertyDefinition(CssProperty.TEXT_DECORATION, ofChoice(
						map.get(CssProperty.TEXT_DECORATION_LINE).getOperator(),
						map.get(CssProperty.TEXT_DECORATION_THICKNESS).getOperator(),
						map.get(CssProperty.TEXT_DECORATION_STYLE).getOperator(),
						map.get(CssProperty.TEXT_DECORATION_COLOR).getOperator()),
				true, new CssProperty[] {
					CssProperty.TEXT_DECORATION_LINE,
					CssProperty.TEXT_DECORATION_THICKNESS,
					CssProperty.TEXT_DECORATION_STYLE,
					CssProperty.TEXT_DECORATION_COLOR
				}, false));
		// Reuses OVERFLOW_WRAP whole and names it as the only longhand.
		register(map, new PropertyDefinition(CssProperty.WORD_WRAP, map.get(CssProperty.OVERFLOW_WRAP).getOperator(), true, new CssProperty[] { CssProperty.OVERFLOW_WRAP }, false));

		// none, or an ofChoice of grow with optional shrink and the basis grammar. For example, 1
		// 0 auto: 1 is grow, 0 is shrink and auto comes from WIDTH through FLEX_BASIS.
		register(map, new PropertyDefinition(CssProperty.FLEX, alternatives(
				noneKeyword,
				ofChoice(
						ofSequence(new ComponentOperator[] {
								map.get(CssProperty.FLEX_GROW).getOperator(),
								optional(map.get(CssProperty.FLEX_SHRINK).getOperator())}),
						map.get(CssProperty.FLEX_BASIS).getOperator())
			),
			true, new CssProperty[] {
				CssProperty.FLEX_GROW,
				CssProperty.FLEX_SHRINK,
				CssProperty.FLEX_BASIS
			}, false));

		// Three forms: the whole GRID_TEMPLATE, rows then slash then auto-flow with optional dense
		// and optional auto columns, or the mirrored form with auto rows before the slash and
		// template columns after it.
		register(map, new PropertyDefinition(CssProperty.GRID, alternatives(
				map.get(CssProperty.GRID_TEMPLATE).getOperator(),
				ofSequence(
						map.get(CssProperty.GRID_TEMPLATE_ROWS).getOperator(),
						slashOperator,
						zeroOrMore(ofKeyword(CssKeyword.AUTO_FLOW), optional(ofKeyword(CssKeyword.DENSE))),
						optional(map.get(CssProperty.GRID_AUTO_COLUMNS).getOperator())
						),
				ofSequence(
						zeroOrMore(ofKeyword(CssKeyword.AUTO_FLOW), optional(ofKeyword(CssKeyword.DENSE))),
						optional(map.get(CssProperty.GRID_AUTO_ROWS).getOperator()),
						slashOperator,
						map.get(CssProperty.GRID_TEMPLATE_COLUMNS).getOperator()
						)
			), true, new CssProperty[] {
				CssProperty.GRID_TEMPLATE_ROWS,
				CssProperty.GRID_TEMPLATE_COLUMNS,
				CssProperty.GRID_TEMPLATE_AREAS,
				CssProperty.GRID_AUTO_ROWS,
				CssProperty.GRID_AUTO_COLUMNS,
				CssProperty.GRID_AUTO_FLOW
		}, false));

		// Returned without wrapping, so the caller receives a mutable EnumMap.
		return map;
	}

	/**
	 * None of these entries reads the map back, so their order does not matter. Registering one
	 * constant twice keeps the later definition, as EnumMap.put replaces the value.
	 */
	public static final EnumMap<CssFunction, FunctionDefinition> buildFunctionMap() {
		// Keyed by the CssFunction class. Unregistered functions have no entry, so a lookup
		// returns null.
		EnumMap<CssFunction, FunctionDefinition> map = new EnumMap<>(CssFunction.class);

		// An identifier or string, then optionally either a comma and an identifier or a bare
		// string.
		register(map, new FunctionDefinition(CssFunction.RO_ATTR_ANCESTOR, ofSequence(new ComponentOperator[] {
				alternatives(identifier, stringMatcher),
				optional(alternatives(
						ofSequence(new ComponentOperator[] {
								commaOperator,
								identifier}),
						stringMatcher))
				})));
		register(map, new FunctionDefinition(CssFunction.RO_CONTEXTCOLOR, stringMatcher));
		// Built with varargs ofSequence: identifier, comma, integer, then optionally a comma and
		// symbolsValue. For example, chapter, 2.
		register(map, new FunctionDefinition(CssFunction.RO_COUNTER_OFFSET, ofSequence(identifier, commaOperator, integer, optional(ofSequence(new ComponentOperator[] {commaOperator, symbolsValue})))));
		// RO_EQUAL, RO_GREATER and RO_LESS each take one integer. RO_COUNTER_SET uses them as its
		// optional comparison suffix.
		register(map, new FunctionDefinition(CssFunction.RO_EQUAL, integer));
		register(map, new FunctionDefinition(CssFunction.RO_GREATER, integer));
		register(map, new FunctionDefinition(CssFunction.RO_LESS, integer));
		// An optional angle or TO with edge sides followed by a comma, then a comma list of
		// colorStopList items. LINEAR_GRADIENT further down is identical.
		register(map, new FunctionDefinition(CssFunction.RO_LINEAR_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(ofSequence(new ComponentOperator[] {
						alternatives(
								angle,
								ofSequence(new ComponentOperator[] {
									ofKeyword(CssKeyword.TO),
									edgeSides})),
						commaOperator})),
				commaList(colorStopList)
		})));

		// An optional head from four forms, each ending in a comma, then one colorStopList and one
		// or more comma-led colorStopList items. So at least two stop items are required, for
		// example red, blue.
		register(map, new FunctionDefinition(CssFunction.RO_RADIAL_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(alternatives(
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.CIRCLE), nonNegativeLength),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.ELLIPSE), exactly(alternatives(nonNegativeLength, nonNegativePercentage), 2)),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(alternatives(
										ofKeyword(CssKeyword.CIRCLE),
										ofKeyword(CssKeyword.ELLIPSE)),
										radialExtentKeyword),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofKeyword(CssKeyword.AT),
								position,
								commaOperator
						}))),
				colorStopList,
				oneOrMore(ofSequence(new ComponentOperator[] {
						commaOperator,
						colorStopList
		}))})));
		// Unlike RO_LINEAR_GRADIENT, the stops are a colorStopList plus oneOrMore comma-led items,
		// so a single stop item does not fit.
		register(map, new FunctionDefinition(CssFunction.RO_REPEATING_LINEAR_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(ofSequence(new ComponentOperator[] {
						alternatives(
								angle,
								ofSequence(new ComponentOperator[] {
									ofKeyword(CssKeyword.TO),
									edgeSides})),
						commaOperator})),
				colorStopList,
				oneOrMore(ofSequence(new ComponentOperator[] {
						commaOperator,
						colorStopList}))
		})));
		// Same structure as RO_RADIAL_GRADIENT, repeated in full.
		register(map, new FunctionDefinition(CssFunction.RO_REPEATING_RADIAL_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(alternatives(
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.CIRCLE), nonNegativeLength),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.ELLIPSE), exactly(alternatives(nonNegativeLength, nonNegativePercentage), 2)),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(alternatives(
										ofKeyword(CssKeyword.CIRCLE),
										ofKeyword(CssKeyword.ELLIPSE)),
										radialExtentKeyword),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofKeyword(CssKeyword.AT),
								position,
								commaOperator
						}))),
				colorStopList,
				oneOrMore(ofSequence(new ComponentOperator[] {
						commaOperator,
						colorStopList
		}))})));
		// RO_SECTION_DESCRIPTION takes one string. CONTENT allows it only at the end of its item
		// run.
		register(map, new FunctionDefinition(CssFunction.RO_SECTION_DESCRIPTION, stringMatcher));
		// A name (string or identifier), an optional tint, a comma and a color. The tint follows a
		// comma in the first form and a space in the second. For example, "Spot1", 50%, red and
		// "Spot1" 50%, red. RO_SPOT below is identical.
		register(map, new FunctionDefinition(CssFunction.RO_SEPARATION, alternatives(
				ofSequence(
						alternatives(
								stringMatcher,
								identifier
						),
						optional(ofSequence(new ComponentOperator[] {
								commaOperator,
								numberOrPercentage
						})),
						commaOperator,
						colorValue
				),
				ofSequence(
						alternatives(
								stringMatcher,
								identifier
						),
						optional(numberOrPercentage),
						commaOperator,
						colorValue
				)
		)));
		register(map, new FunctionDefinition(CssFunction.RO_SPOT, alternatives(
				ofSequence(
						alternatives(
								stringMatcher,
								identifier
						),
						optional(ofSequence(new ComponentOperator[] {
								commaOperator,
								numberOrPercentage
						})),
						commaOperator,
						colorValue
				),
				ofSequence(
						alternatives(
								stringMatcher,
								identifier
						),
						optional(numberOrPercentage),
						commaOperator,
						colorValue
				)
		)));
		// The whole argument is optional, so an empty call matches, as does one with a columnSide
		// keyword.
		register(map, new FunctionDefinition(CssFunction.RO_SIDENOTE, optional(columnSide)));
		// TARGET_COUNTER's shape with a required comma and integer inserted before the optional
		// symbolsValue.
		register(map, new FunctionDefinition(CssFunction.RO_TARGET_COUNTER_OFFSET, ofSequence(
				alternatives(stringMatcher, urlOrUri),
				commaOperator,
				identifier,
				commaOperator,
				integer,
				optional(ofSequence(new ComponentOperator[] {commaOperator, symbolsValue}))
		)));
		register(map, new FunctionDefinition(CssFunction.ATTRBYUNIT, number));
		register(map, new FunctionDefinition(CssFunction.APPLICATIONVALUE, stringMatcher));
		// An identifier, an optional second identifier, then an optional comma and fallback
		// identifier. RO_ATTR below repeats it.
		register(map, new FunctionDefinition(CssFunction.ATTR, ofSequence(new ComponentOperator[] {
				identifier,
				optional(identifier),
				optional(
						ofSequence(new ComponentOperator[] {
								commaOperator,
								identifier}))
			})));
		register(map, new FunctionDefinition(CssFunction.RO_ATTR, ofSequence(new ComponentOperator[] {
				identifier,
				optional(identifier),
				optional(
						ofSequence(new ComponentOperator[] {
								commaOperator,
								identifier}))
			})));
		// Both lengths are optional, so an empty call, one length, or two lengths separated by a
		// comma all fit.
		register(map, new FunctionDefinition(CssFunction.BLUR, optional(ofSequence(new ComponentOperator[] {
				nonNegativeLength,
				optional(ofSequence(new ComponentOperator[] {commaOperator, nonNegativeLength}))
			}))));
		// An optional single non-negative number or percentage. CONTRAST, GRAYSCALE, INVERT, JPEG,
		// OPACITY, SATURATE and SEPIA share this shape.
		register(map, new FunctionDefinition(CssFunction.BRIGHTNESS, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
			))));

		// An optional radius or side keyword, then an optional AT with a position. The position
		// can be a keyword pair through ofChoice, a one-or-two-value pair, or zeroOrMore of edge
		// and offset pairs. For example, 50% at left 10px top 20px.
		register(map, new FunctionDefinition(CssFunction.CIRCLE, ofSequence(new ComponentOperator[] {
				optional(alternatives(
						alternatives(nonNegativeLength, nonNegativePercentage),
						ofKeyword(CssKeyword.CLOSEST_SIDE),
						ofKeyword(CssKeyword.FARTHEST_SIDE)
						)),
				optional(zeroOrMore(
						ofKeyword(CssKeyword.AT),
						alternatives(
								ofChoice(
										alternatives(
												ofKeyword(CssKeyword.LEFT),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.RIGHT)),
										alternatives(
												ofKeyword(CssKeyword.TOP),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.BOTTOM))),
								ofSequence(new ComponentOperator[] {
										alternatives(
												ofKeyword(CssKeyword.LEFT),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.RIGHT),
												alternatives(length, percentage)),
										optional(alternatives(
												ofKeyword(CssKeyword.TOP),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.BOTTOM),
												alternatives(length, percentage)))}),
								zeroOrMore(
										ofSequence(new ComponentOperator[] {
												alternatives(
														ofKeyword(CssKeyword.LEFT),
														ofKeyword(CssKeyword.RIGHT)),
												alternatives(length, percentage)}),
										ofSequence(new ComponentOperator[] {
												alternatives(
														ofKeyword(CssKeyword.TOP),
														ofKeyword(CssKeyword.BOTTOM)),
												alternatives(length, percentage)})))))
		})));

		// Either four or five comma-led number or percentage pairs, or exactly four
		// space-separated values with an optional slash alpha.
		register(map, new FunctionDefinition(CssFunction.CMYK, alternatives(
				between(ofSequence(new ComponentOperator[] {commaOperator, alternatives(number, percentage)}), 4, 5),
				ofSequence(new ComponentOperator[] {
						exactly(alternatives(number, percentage), 4),
						optional(ofSequence(new ComponentOperator[] {
								slashOperator,
								numberOrPercentage
				}))})
			)));
		// An optional single keyword: TEXT, BEFORE, AFTER or FIRST_LETTER.
		register(map, new FunctionDefinition(CssFunction.CONTENT, optional(alternatives(
				ofKeyword(CssKeyword.TEXT),
				ofKeyword(CssKeyword.BEFORE),
				ofKeyword(CssKeyword.AFTER),
				ofKeyword(CssKeyword.FIRST_LETTER))
			)));
		register(map, new FunctionDefinition(CssFunction.CONTRAST, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
			))));
		// An identifier, then optionally a comma and a symbolsValue.
		register(map, new FunctionDefinition(CssFunction.COUNTER, ofSequence(new ComponentOperator[] {
				identifier,
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						symbolsValue
				}))
			})));
		// An identifier, a comma, a separator string, then optionally a comma and a symbolsValue.
		// For example, item, ".".
		register(map, new FunctionDefinition(CssFunction.COUNTERS, ofSequence(
				identifier,
				commaOperator,
				stringMatcher,
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						symbolsValue
			})))));
		// An optional color joined through zeroOrMore with two lengths and an optional non-negative
		// blur.
		register(map, new FunctionDefinition(CssFunction.DROP_SHADOW, zeroOrMore(
				optional(colorValue),
				ofSequence(new ComponentOperator[] {
						exactly(length, 2),
						optional(nonNegativeLength)
				})
			)));
		// An identifier, then optionally a comma and one of four position keywords. STRING further
		// down adds RO_CONTINUOUS to this list.
		register(map, new FunctionDefinition(CssFunction.ELEMENT, ofSequence(new ComponentOperator[] {
				identifier,
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						alternatives(
								ofKeyword(CssKeyword.FIRST),
								ofKeyword(CssKeyword.START),
								ofKeyword(CssKeyword.LAST),
								ofKeyword(CssKeyword.FIRST_EXCEPT)
			)}))
		})));
		// CIRCLE's structure, except that the optional radius part is exactly two values. The
		// position section is the same.
		register(map, new FunctionDefinition(CssFunction.ELLIPSE, ofSequence(new ComponentOperator[] {
				optional(exactly(alternatives(
								alternatives(
										nonNegativeLength,
										nonNegativePercentage
										),
								ofKeyword(CssKeyword.CLOSEST_SIDE),
								ofKeyword(CssKeyword.FARTHEST_SIDE)),
						2)),
				optional(zeroOrMore(
						ofKeyword(CssKeyword.AT),
						alternatives(
								ofChoice(
										alternatives(
												ofKeyword(CssKeyword.LEFT),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.RIGHT)),
										alternatives(
												ofKeyword(CssKeyword.TOP),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.BOTTOM))),
								ofSequence(new ComponentOperator[] {
										alternatives(
												ofKeyword(CssKeyword.LEFT),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.RIGHT),
												alternatives(length, percentage)),
										optional(alternatives(
												ofKeyword(CssKeyword.TOP),
												ofKeyword(CssKeyword.CENTER),
												ofKeyword(CssKeyword.BOTTOM),
												alternatives(length, percentage)))}),
								zeroOrMore(
										ofSequence(new ComponentOperator[] {
												alternatives(
														ofKeyword(CssKeyword.LEFT),
														ofKeyword(CssKeyword.RIGHT)),
												alternatives(length, percentage)}),
										ofSequence(new ComponentOperator[] {
												alternatives(
														ofKeyword(CssKeyword.TOP),
														ofKeyword(CssKeyword.BOTTOM)),
												alternatives(length, percentage)})))))
		})));

		// One non-negative length or percentage.
		register(map, new FunctionDefinition(CssFunction.FIT_CONTENT, alternatives(
				nonNegativeLength,
				nonNegativePercentage
		)));
		register(map, new FunctionDefinition(CssFunction.FORMAT, stringMatcher));

		// A non-negative lightness, then an optional alpha led by either a comma or a slash. GREY
		// below is an identical copy.
		register(map, new FunctionDefinition(CssFunction.GRAY, alternatives(
				ofSequence(new ComponentOperator[] {
						alternatives(nonNegativeNumber, nonNegativePercentage),
						optional(ofSequence(new ComponentOperator[] {commaOperator, numberOrPercentage}))
				}),
				ofSequence(new ComponentOperator[] {
						alternatives(nonNegativeNumber, nonNegativePercentage),
						optional(ofSequence(new ComponentOperator[] {slashOperator, numberOrPercentage}))
				})
		)));
		register(map, new FunctionDefinition(CssFunction.GREY, alternatives(
				ofSequence(new ComponentOperator[] {
						alternatives(nonNegativeNumber, nonNegativePercentage),
						optional(ofSequence(new ComponentOperator[] {commaOperator, numberOrPercentage}))
				}),
				ofSequence(new ComponentOperator[] {
						alternatives(nonNegativeNumber, nonNegativePercentage),
						optional(ofSequence(new ComponentOperator[] {slashOperator, numberOrPercentage}))
				})
		)));
		register(map, new FunctionDefinition(CssFunction.GRAYSCALE, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
		))));
		// A hue (number or angle) and two percentages, either comma-separated with a comma alpha
		// or space-separated with a slash alpha. HSLA below repeats it.
		register(map, new FunctionDefinition(CssFunction.HSL, alternatives(
				ofSequence(
						alternatives(number, angle),
						commaOperator,
						percentage,
						commaOperator,
						percentage,
						optional(ofSequence(new ComponentOperator[] {commaOperator, numberOrPercentage}))
				),
				ofSequence(
						alternatives(number, angle),
						percentage,
						percentage,
						optional(ofSequence(new ComponentOperator[] {slashOperator, numberOrPercentage}))
				)
		)));
		register(map, new FunctionDefinition(CssFunction.HSLA, alternatives(
				ofSequence(
						alternatives(number, angle),
						commaOperator,
						percentage,
						commaOperator,
						percentage,
						optional(ofSequence(new ComponentOperator[] {commaOperator, numberOrPercentage}))
				),
				ofSequence(
						alternatives(number, angle),
						percentage,
						percentage,
						optional(ofSequence(new ComponentOperator[] {slashOperator, numberOrPercentage}))
				)
		)));
		// The angle is optional, so an empty call matches.
		register(map, new FunctionDefinition(CssFunction.HUE_ROTATE, optional(angle)));
		// Three channels, each allowing none, then an optional slash alpha that may also be none.
		register(map, new FunctionDefinition(CssFunction.HWB, ofSequence(
				alternatives(number, angle, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				optional(ofSequence(new ComponentOperator[] {slashOperator, alternatives(
						numberOrPercentage,
						noneKeyword
		)})))));
		// One to four length or percentage insets, then optionally ROUND with one to four radii
		// and an optional slash and second set. For example, 10px round 5px / 2px.
		register(map, new FunctionDefinition(CssFunction.INSET, ofSequence(new ComponentOperator[] {
				between(alternatives(
						length, percentage),
						1, 4
				),
				optional(ofSequence(new ComponentOperator[] {
							ofKeyword(CssKeyword.ROUND),
							ofSequence(new ComponentOperator[] {
									between(alternatives(nonNegativeLength, nonNegativePercentage), 1, 4),
									optional(ofSequence(new ComponentOperator[] {slashOperator, between(alternatives(nonNegativeLength, nonNegativePercentage), 1, 4)}))})
						}))
		})));
		register(map, new FunctionDefinition(CssFunction.INVERT, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
		))));
		register(map, new FunctionDefinition(CssFunction.JPEG, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
		))));
		// Three channels of percentage, number or none, with an optional slash alpha. LCH differs
		// only in its third channel, which adds angle. OKLAB and OKLCH repeat these two.
		register(map, new FunctionDefinition(CssFunction.LAB, ofSequence(
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				optional(ofSequence(new ComponentOperator[] {slashOperator, alternatives(
						numberOrPercentage,
						noneKeyword
		)})))));
		register(map, new FunctionDefinition(CssFunction.LCH, ofSequence(
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, angle, noneKeyword),
				optional(ofSequence(new ComponentOperator[] {slashOperator, alternatives(
						numberOrPercentage,
						noneKeyword
		)})))));
		// DOTTED, SOLID, SPACE, or a custom string.
		register(map, new FunctionDefinition(CssFunction.LEADER, alternatives(
				alternatives(
					ofKeyword(CssKeyword.DOTTED),
					ofKeyword(CssKeyword.SOLID),
					ofKeyword(CssKeyword.SPACE)),
				stringMatcher
			)));
		register(map, new FunctionDefinition(CssFunction.LINEAR_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(ofSequence(new ComponentOperator[] {
						alternatives(
								angle,
								ofSequence(new ComponentOperator[] {
									ofKeyword(CssKeyword.TO),
									edgeSides})),
						commaOperator})),
				commaList(colorStopList)
			})));
		register(map, new FunctionDefinition(CssFunction.LOCAL, stringMatcher));
		// Takes a plain number or percentage rather than the non-negative forms that JPEG uses.
		register(map, new FunctionDefinition(CssFunction.LOSSLESS, optional(alternatives(
				number,
				percentage
		))));
		// A number followed by exactly five comma-led numbers, as between has bounds 5 and 5. That
		// makes 1 + 5 = 6 numbers, for example 1, 0, 0, 1, 10, 20.
		register(map, new FunctionDefinition(CssFunction.MATRIX, ofSequence(new ComponentOperator[] {
				number,
				between(ofSequence(new ComponentOperator[] {commaOperator, number}), 5, 5)
			})));
		// Three sequences pairing a fixed or intrinsic minimum with a track size or fixed maximum,
		// separated by a comma.
		register(map, new FunctionDefinition(CssFunction.MINMAX, alternatives(
				ofSequence(new ComponentOperator[] {nonNegativeExtent, commaOperator, gridTrackSize}),
				ofSequence(new ComponentOperator[] {intrinsicSize, commaOperator, nonNegativeExtent}),
				ofSequence(new ComponentOperator[] {intrinsicSize, commaOperator, gridTrackSize})
			)));
		register(map, new FunctionDefinition(CssFunction.OKLAB, ofSequence(
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				optional(ofSequence(new ComponentOperator[] {slashOperator, alternatives(
						numberOrPercentage,
						noneKeyword
		)})))));
		register(map, new FunctionDefinition(CssFunction.OKLCH, ofSequence(
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, noneKeyword),
				alternatives(percentage, number, angle, noneKeyword),
				optional(ofSequence(new ComponentOperator[] {slashOperator, alternatives(
						numberOrPercentage,
						noneKeyword
		)})))));
		register(map, new FunctionDefinition(CssFunction.OPACITY, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
		))));
		// An optional fill rule followed by a comma, then a comma list of x and y pairs. For
		// example, evenodd, 0 0, 100% 0, 50% 100%.
		register(map, new FunctionDefinition(CssFunction.POLYGON, ofSequence(new ComponentOperator[] {
				optional(ofSequence(new ComponentOperator[] {
						alternatives(
								ofKeyword(CssKeyword.NONZERO),
								ofKeyword(CssKeyword.EVENODD)),
						commaOperator})),
				commaList(
					ofSequence(new ComponentOperator[] {
							alternatives(
									length, percentage),
							alternatives(
									length, percentage)
			}))})));
		// Same structure as RO_RADIAL_GRADIENT: an optional head ending in a comma, then at least
		// two stop items.
		register(map, new FunctionDefinition(CssFunction.RADIAL_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(alternatives(
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.CIRCLE), nonNegativeLength),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.ELLIPSE), exactly(alternatives(nonNegativeLength, nonNegativePercentage), 2)),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(alternatives(
										ofKeyword(CssKeyword.CIRCLE),
										ofKeyword(CssKeyword.ELLIPSE)),
										radialExtentKeyword),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofKeyword(CssKeyword.AT),
								position,
								commaOperator
						}))),
				colorStopList,
				oneOrMore(ofSequence(new ComponentOperator[] {
						commaOperator,
						colorStopList
		}))})));
		// Exactly four length or auto values separated by three commas.
		register(map, new FunctionDefinition(CssFunction.RECT, ofSequence(
				alternatives(
						length,
						autoKeyword),
				commaOperator,
				alternatives(
						length,
						autoKeyword
				),
				commaOperator,
				alternatives(
						length,
						autoKeyword
				),
				commaOperator,
				alternatives(
						length,
						autoKeyword
				)
			)));

		// Three forms. The first is a count with track sizes. The second is AUTO_FILL or AUTO_FIT
		// with fixed sizes. The third is a count with fixed sizes. Each allows line-name groups
		// before tracks and after the last one.
		register(map, new FunctionDefinition(CssFunction.REPEAT, alternatives(
				ofSequence(
						spacedInteger,
						commaOperator,
						oneOrMore(ofSequence(new ComponentOperator[] {
								optional(squareBracketGroup),
								trackSizeList
						})),
						optional(squareBracketGroup)
				),
				ofSequence(
						alternatives(
								ofKeyword(CssKeyword.AUTO_FILL),
								ofKeyword(CssKeyword.AUTO_FIT)),
						commaOperator,
						oneOrMore(ofSequence(new ComponentOperator[] {
								optional(squareBracketGroup),
								fixedSize
						})),
						optional(squareBracketGroup)
				),
				ofSequence(
						spacedInteger,
						commaOperator,
						oneOrMore(ofSequence(new ComponentOperator[] {
								optional(squareBracketGroup),
								fixedSize
						})),
						optional(squareBracketGroup)
					))));
		// At least two stop items, like RO_REPEATING_LINEAR_GRADIENT. LINEAR_GRADIENT uses
		// commaList instead.
		register(map, new FunctionDefinition(CssFunction.REPEATING_LINEAR_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(ofSequence(new ComponentOperator[] {
						alternatives(
								angle,
								ofSequence(new ComponentOperator[] {
									ofKeyword(CssKeyword.TO),
									edgeSides})),
						commaOperator})),
				colorStopList,
				oneOrMore(ofSequence(new ComponentOperator[] {
						commaOperator,
						colorStopList}))
			})));
		register(map, new FunctionDefinition(CssFunction.REPEATING_RADIAL_GRADIENT, ofSequence(new ComponentOperator[] {
				optional(alternatives(
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.CIRCLE), nonNegativeLength),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(ofKeyword(CssKeyword.ELLIPSE), exactly(alternatives(nonNegativeLength, nonNegativePercentage), 2)),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofChoice(alternatives(
										ofKeyword(CssKeyword.CIRCLE),
										ofKeyword(CssKeyword.ELLIPSE)),
										radialExtentKeyword),
								optional(ofSequence(new ComponentOperator[] {ofKeyword(CssKeyword.AT), position})),
								commaOperator
						}),
						ofSequence(new ComponentOperator[] {
								ofKeyword(CssKeyword.AT),
								position,
								commaOperator
						}))),
				colorStopList,
				oneOrMore(ofSequence(new ComponentOperator[] {
						commaOperator,
						colorStopList
		}))})));
		// A comma form with exactly three comma-led numbers or three comma-led percentages, or a
		// space form with three of either kind and a slash alpha. Numbers and percentages cannot
		// be mixed within one triple. RGBA below repeats this.
		register(map, new FunctionDefinition(CssFunction.RGB, alternatives(
				ofSequence(new ComponentOperator[] {
						alternatives(
								exactly(ofSequence(new ComponentOperator[] {commaOperator, number}), 3),
								exactly(ofSequence(new ComponentOperator[] {commaOperator, percentage}), 3)),
						optional(ofSequence(new ComponentOperator[] {commaOperator, numberOrPercentage}))
				}),
				ofSequence(new ComponentOperator[] {
						alternatives(
								exactly(number, 3),
								exactly(percentage, 3)
						),
						optional(ofSequence(new ComponentOperator[] {
								slashOperator,
								numberOrPercentage
		}))}))));

		register(map, new FunctionDefinition(CssFunction.RGBA, alternatives(
				ofSequence(new ComponentOperator[] {
						alternatives(
								exactly(ofSequence(new ComponentOperator[] {commaOperator, number}), 3),
								exactly(ofSequence(new ComponentOperator[] {commaOperator, percentage}), 3)),
						optional(ofSequence(new ComponentOperator[] {commaOperator, numberOrPercentage}))
				}),
				ofSequence(new ComponentOperator[] {
						alternatives(
								exactly(number, 3),
								exactly(percentage, 3)
						),
						optional(ofSequence(new ComponentOperator[] {
								slashOperator,
								numberOrPercentage
		}))}))));
		// An angle, optionally followed by two comma-led lengths, for example 45deg, 10px, 20px.
		register(map, new FunctionDefinition(CssFunction.ROTATE, ofSequence(new ComponentOperator[] {angle, optional(ofSequence(commaOperator, length, commaOperator, length))})));
		// REVERSED and RUNNING each take one identifier. COUNTER_RESET and POSITION use them.
		register(map, new FunctionDefinition(CssFunction.REVERSED, identifier));
		register(map, new FunctionDefinition(CssFunction.RUNNING, identifier));
		register(map, new FunctionDefinition(CssFunction.SATURATE, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
		))));
		// One number, optionally followed by a comma and a second number. SCALEX and SCALEY take
		// exactly one.
		register(map, new FunctionDefinition(CssFunction.SCALE, ofSequence(new ComponentOperator[] {number, optional(ofSequence(new ComponentOperator[] {commaOperator, number}))})));
		register(map, new FunctionDefinition(CssFunction.SCALEX, number));
		register(map, new FunctionDefinition(CssFunction.SCALEY, number));
		register(map, new FunctionDefinition(CssFunction.SEPIA, optional(alternatives(
				nonNegativeNumber,
				nonNegativePercentage
		))));
		// Each angle slot also accepts the zero fragment, so 0 can appear without a unit. SKEWX
		// and SKEWY below use the same pair.
		register(map, new FunctionDefinition(CssFunction.SKEW, ofSequence(new ComponentOperator[] {
				alternatives(angle, zero),
				optional(ofSequence(new ComponentOperator[] {
						commaOperator, alternatives(angle, zero)
		}))})));
		register(map, new FunctionDefinition(CssFunction.SKEWX, alternatives(angle, zero)));
		register(map, new FunctionDefinition(CssFunction.SKEWY, alternatives(angle, zero)));
		// Same shape as ELEMENT, with RO_CONTINUOUS added to the optional position keywords.
		register(map, new FunctionDefinition(CssFunction.STRING, ofSequence(new ComponentOperator[] {
				identifier,
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						alternatives(
								ofKeyword(CssKeyword.FIRST),
								ofKeyword(CssKeyword.START),
								ofKeyword(CssKeyword.LAST),
								ofKeyword(CssKeyword.FIRST_EXCEPT),
								ofKeyword(CssKeyword.RO_CONTINUOUS))
			}))})));

		// An optional system keyword from five, then one or more strings. ADDITIVE and EXTENDS,
		// which the SYSTEM property accepts, are not offered here.
		register(map, new FunctionDefinition(CssFunction.SYMBOLS, ofSequence(new ComponentOperator[] {
			optional(alternatives(
					ofKeyword(CssKeyword.CYCLIC),
					ofKeyword(CssKeyword.NUMERIC),
					ofKeyword(CssKeyword.ALPHABETIC),
					ofKeyword(CssKeyword.SYMBOLIC),
					ofKeyword(CssKeyword.FIXED))),
			oneOrMore(stringMatcher)})
		));

		// A string or url target, a comma, a counter identifier, then an optional comma and
		// symbolsValue.
		register(map, new FunctionDefinition(CssFunction.TARGET_COUNTER, ofSequence(
				alternatives(stringMatcher, urlOrUri),
				commaOperator,
				identifier,
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						symbolsValue
		})))));
		// Like TARGET_COUNTER, with a required comma and separator string inserted before the
		// optional symbolsValue.
		register(map, new FunctionDefinition(CssFunction.TARGET_COUNTERS, ofSequence(
				alternatives(stringMatcher, urlOrUri),
				commaOperator,
				identifier,
				commaOperator,
				stringMatcher,
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						symbolsValue
		})))));
		// A string or url target, then optionally a comma and one of four keywords. CONTENT stands
		// where the CONTENT function offers TEXT.
		register(map, new FunctionDefinition(CssFunction.TARGET_TEXT, ofSequence(new ComponentOperator[] {
				alternatives(stringMatcher, urlOrUri),
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
								alternatives(
										ofKeyword(CssKeyword.CONTENT),
										ofKeyword(CssKeyword.BEFORE),
										ofKeyword(CssKeyword.AFTER),
										ofKeyword(CssKeyword.FIRST_LETTER))
			}))})));

		// One length or percentage, optionally followed by a comma and a second one.
		register(map, new FunctionDefinition(CssFunction.TRANSLATE, ofSequence(new ComponentOperator[] {
				alternatives(
						length,
						percentage
				),
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						alternatives(
								length,
								percentage)
		}))})));

		register(map, new FunctionDefinition(CssFunction.TRANSLATEX, alternatives(
						length,
						percentage
				)));
		register(map, new FunctionDefinition(CssFunction.TRANSLATEY, alternatives(
						length,
						percentage
				)));

		register(map, new FunctionDefinition(CssFunction.URL, stringMatcher));

		// An identifier, then optionally a comma and a fallback identifier.
		register(map, new FunctionDefinition(CssFunction.VAR, ofSequence(new ComponentOperator[] {
				identifier,
				optional(ofSequence(new ComponentOperator[] {
						commaOperator,
						identifier
		}))})));

		// A string or url. XHTMLURL below is identical.
		register(map, new FunctionDefinition(CssFunction.XHTML, alternatives(
				stringMatcher,
				urlOrUri
		)));
		register(map, new FunctionDefinition(CssFunction.XHTMLURL, alternatives(
				stringMatcher,
				urlOrUri
		)));

		// Returned as the same mutable EnumMap the method built.
		return map;
	}

	/**
	 * The map key comes from definition.getFunction(), so a definition always lands under its own
	 * constant. EnumMap rejects null keys with NullPointerException, so a definition with no
	 * function fails here.
	 */
	private static final <V extends FunctionDefinition> void register(EnumMap<CssFunction, V> map, V definition) {
		map.put(definition.getFunction(), definition);
	}

	/**
	 * Mirrors the function overload but keys by getProperty(). The two overloads are told apart by
	 * the map's key type, which is fixed at each call site.
	 */
	private static final <V extends PropertyDefinition> void register(EnumMap<CssProperty, V> map, V definition) {
		map.put(definition.getProperty(), definition);
	}
}
