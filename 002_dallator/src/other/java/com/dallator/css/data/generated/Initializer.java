/*
 * Builds the two lookup tables the CSS validator works from: a HashMap from property name to
 * CssProperty and a HashMap from function name to CssFunction. Each entry pairs a name with a
 * value grammar built from the statically imported constants and helper calls of
 * InitializerConstants, such as xor, or, abreast and curly; property entries also carry an initial
 * value string, flags and, for shorthands, the names of their longhands. Entries near the end of
 * initDataMap read validators back out of the map they are filling through
 * dataMap.get(...).getValidator(), so those puts depend on earlier ones and statement order
 * matters. Property grammars name functions such as "counter" or "content" through function(...),
 * and those names also appear as keys in the table initFunctionMap returns. Both methods are
 * static, keep no state between calls and return a new map on each call.
 */
package com.dallator.css.data.generated;

import static com.dallator.css.data.validator.InitializerConstants.*;

import com.dallator.css.data.validator.CssFunction;
import com.dallator.css.data.validator.CssProperty;
import com.dallator.css.data.validator.CssValidator;

import java.util.HashMap;

/**
 * Generated initialization table for validator data.
 */
public final class Initializer {

	/**
	 * Fills and returns the property table by a straight run of put calls, one per property, with
	 * no branching or loops. The first part only uses shared constants and freshly built grammars;
	 * the last part, starting with -ro-column-rule, builds grammars from validators already stored
	 * in this same map. Each call creates a new HashMap and new CssProperty objects, so two
	 * callers never share a map, but they do share the static validator constants imported from
	 * InitializerConstants.
	 */
	public static final HashMap<String,CssProperty> initDataMap() {
		// A default-sized HashMap that grows by rehashing as the couple of hundred entries below
		// are added. HashMap.put replaces an existing mapping, so if the same name were put twice
		// only the later entry would survive, with no error.
		HashMap<String, CssProperty> dataMap = new java.util.HashMap<String, CssProperty>();
		// Each put uses the property name as key and passes the same name as the first constructor
		// argument, so a lookup by key and the name the CssProperty carries agree; keep both
		// strings in step when renaming. The remaining arguments are, in order, the value grammar,
		// the initial value as CSS text (null for shorthands), three booleans, an array of
		// longhand names or null, and a final boolean. Here the grammar is four fixed keywords and
		// the initial value "normal" is one of them.
		dataMap.put("-ro-align-content", new CssProperty(
			"-ro-align-content",
			xor(
				identifier("normal"),
				identifier("start"),
				identifier("center"),
				identifier("end")
			),
			"normal", false, false, false, null, false
		));
		// AUTO, NONE and STRING are static constants from InitializerConstants, so every entry
		// that names one of them refers to the same field, and a change to such a constant reaches
		// every property listed with it. Keywords without a constant are spelled with
		// identifier("..."), as in the entry above.
		dataMap.put("-ro-alt-text", new CssProperty(
			"-ro-alt-text",
			xor(
				AUTO,
				NONE,
				STRING
			),
			"auto", false, false, false, null, false
		));
		// IDENTIFIER is used here as a constant without any fixed text, unlike identifier("...")
		// which pins one keyword; the initial value "none" matches the NONE branch of the grammar.
		dataMap.put("-ro-anchor", new CssProperty(
			"-ro-anchor",
			xor(
				NONE,
				IDENTIFIER,
				STRING
			),
			"none", false, false, false, null, false
		));
		// -ro-anchor-marker is a shorthand: its initial value is null, its second boolean is true
		// and the String array names the five longhands, all of which are put directly below. The
		// array is in alphabetical order, not in the order the grammar lists its parts (string,
		// optional length, optional slash group, optional color, family names), so array slots do
		// not line up with grammar positions. The third boolean is true here, as on the other
		// color-bearing entries in this table.
		dataMap.put("-ro-anchor-marker", new CssProperty(
			"-ro-anchor-marker",
			abreast(
				" ", true, new CssValidator[]{
				STRING,
				qm(
					LENGTH
				),
				qm(
					abreast(
						"/", new CssValidator[]{
						abreast(
							" ", true, new CssValidator[]{
							LENGTH,
							qm(
								LENGTH
							)
						})
					})
				),
				qm(
					COLOR
				),
				cross(
					FAMILY_NAME
				)
			}),
			null, false, true, true, new String[]
							{
								"-ro-anchor-marker-color",
								
								"-ro-anchor-marker-font-family",
								
								"-ro-anchor-marker-font-size",
								
								"-ro-anchor-marker-position",
								
								"-ro-anchor-marker-symbol"
							}, 
						false
		));
		// The initial value "currentColor" is a CSS keyword written as plain text; the grammar is
		// the shared COLOR constant and the third boolean is set, matching the color-bearing
		// shorthand above that lists this property.
		dataMap.put("-ro-anchor-marker-color", new CssProperty(
			"-ro-anchor-marker-color",
			COLOR,
			"currentColor", false, false, true, null, false
		));
		// The Java literal "\"\"" is two double-quote characters, that is a quoted CSS string with
		// nothing between the quotes, not the empty Java string; it is the text offered as the
		// initial family name.
		dataMap.put("-ro-anchor-marker-font-family", new CssProperty(
			"-ro-anchor-marker-font-family",
			FAMILY_NAME,
			"\"\"", false, false, false, null, false
		));
		// Lists the same size forms as the standard font-size entry further down (absolute size,
		// relative size, length, percentage) and adds AUTO in front, which is also the initial
		// value.
		dataMap.put("-ro-anchor-marker-font-size", new CssProperty(
			"-ro-anchor-marker-font-size",
			xor(
				AUTO,
				ABSOLUTE_SIZE,
				RELATIVE_SIZE,
				LENGTH,
				PERCENTAGE
			),
			"auto", false, false, false, null, false
		));
		// curly is given LENGTH and the bounds 1 and 2; the same LENGTH, 1, 2 triple appears in
		// the page-size entries below, which take one or two lengths, and here it sits as the
		// alternative to AUTO.
		dataMap.put("-ro-anchor-marker-position", new CssProperty(
			"-ro-anchor-marker-position",
			xor(
				AUTO,
				curly(
					LENGTH,
					1,
					2
				)
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-anchor-marker-symbol", new CssProperty(
			"-ro-anchor-marker-symbol",
			xor(
				NONE,
				AUTO,
				STRING
			),
			"none", false, false, false, null, false
		));
		// The third alternative nests an or of PAGE_SIZE and an orientation xor, so a page size
		// and portrait or landscape can be combined in one value. The closing keywords name other
		// boxes: this entry lists media, trim and crop, while -ro-crop-size below lists media,
		// trim and art, so each box refers to the others and not to itself.
		dataMap.put("-ro-art-size", new CssProperty(
			"-ro-art-size",
			xor(
				NONE,
				curly(
					LENGTH,
					1,
					2
				),
				or(
					PAGE_SIZE,
					xor(
						identifier("portrait"),
						identifier("landscape")
					)
				),
				identifier("media"),
				identifier("trim"),
				identifier("crop")
			),
			"none", false, false, false, null, false
		));
		// Same shape as -ro-keywords, -ro-subject and -ro-title below: NONE or a plus over strings
		// and the content function. Each entry builds its own copy of the expression rather than
		// reusing one validator, so changing one of them leaves the others as they are.
		dataMap.put("-ro-author", new CssProperty(
			"-ro-author",
			xor(
				NONE,
				plus(
					xor(
						STRING,
						function(
							"content"
						)
					)
				)
			),
			"none", false, false, false, null, false
		));
		// A single length or NONE, with NONE as the initial value; the third boolean is false
		// since no color is involved.
		dataMap.put("-ro-bleed-width", new CssProperty(
			"-ro-bleed-width",
			xor(
				NONE,
				LENGTH
			),
			"none", false, false, false, null, false
		));
		// The grammar is a plus over content-building items, including several function(...) names
		// that are also keys of the function table built by initFunctionMap. The initial value
		// "content(text)" fits the grammar because the "content" entry in that function table
		// accepts identifier("text") among its alternatives.
		dataMap.put("-ro-bookmark-label", new CssProperty(
			"-ro-bookmark-label",
			plus(
				xor(
					STRING,
					NAMED_STRING,
					QUOTE,
					function(
						"counter"
					),
					function(
						"counters"
					),
					function(
						"content"
					),
					function(
						"target-text"
					),
					function(
						"target-counters"
					),
					function(
						"target-counter"
					)
				)
			),
			"content(text)", false, false, false, null, false
		));
		// -ro-pdf-bookmark-level further down is a shorthand whose only longhand is this property,
		// and both share the NONE-or-INTEGER grammar.
		dataMap.put("-ro-bookmark-level", new CssProperty(
			"-ro-bookmark-level",
			xor(
				NONE,
				INTEGER
			),
			"none", false, false, false, null, false
		));
		// State is held as two keywords rather than a Java boolean; the initial "open" is the
		// first alternative.
		dataMap.put("-ro-bookmark-state", new CssProperty(
			"-ro-bookmark-state",
			xor(
				identifier("open"),
				identifier("closed")
			),
			"open", false, false, false, null, false
		));
		// "true" and "false" here are CSS identifiers checked as text, not Java booleans, so the
		// initial value is the string "false".
		dataMap.put("-ro-bookmarks-enabled", new CssProperty(
			"-ro-bookmarks-enabled",
			xor(
				identifier("true"),
				identifier("false")
			),
			"false", false, false, false, null, false
		));
		// Logical border shorthand: the or lists width, style and color, and the array names the
		// three matching longhands, put further down in alphabetical order (color, style, width).
		// Unlike the physical border-top family below, the final boolean is true here, as it is on
		// all eight logical border-side shorthands and on their longhands.
		dataMap.put("-ro-border-inline-start", new CssProperty(
			"-ro-border-inline-start",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"-ro-border-inline-start-color",
								
								"-ro-border-inline-start-style",
								
								"-ro-border-inline-start-width"
							}, 
						true
		));
		// Mirror of -ro-border-inline-start with "end" in every name; only the strings differ, so
		// an edit to one of the four -ro- logical border shorthands usually has to be repeated on
		// the other three.
		dataMap.put("-ro-border-inline-end", new CssProperty(
			"-ro-border-inline-end",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"-ro-border-inline-end-color",
								
								"-ro-border-inline-end-style",
								
								"-ro-border-inline-end-width"
							}, 
						true
		));
		dataMap.put("-ro-border-block-start", new CssProperty(
			"-ro-border-block-start",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"-ro-border-block-start-color",
								
								"-ro-border-block-start-style",
								
								"-ro-border-block-start-width"
							}, 
						true
		));
		dataMap.put("-ro-border-block-end", new CssProperty(
			"-ro-border-block-end",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"-ro-border-block-end-color",
								
								"-ro-border-block-end-style",
								
								"-ro-border-block-end-width"
							}, 
						true
		));
		// The standard counterpart of -ro-border-inline-start, with identical grammar, flags and
		// longhand layout; the two sets of four entries are kept side by side so both spellings
		// validate the same values.
		dataMap.put("border-inline-start", new CssProperty(
			"border-inline-start",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-inline-start-color",
								
								"border-inline-start-style",
								
								"border-inline-start-width"
							}, 
						true
		));
		dataMap.put("border-inline-end", new CssProperty(
			"border-inline-end",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-inline-end-color",
								
								"border-inline-end-style",
								
								"border-inline-end-width"
							}, 
						true
		));
		// border-block further down lists this entry and border-block-end as its longhands, so
		// this shorthand is itself the target of another shorthand, two levels deep.
		dataMap.put("border-block-start", new CssProperty(
			"border-block-start",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-block-start-color",
								
								"border-block-start-style",
								
								"border-block-start-width"
							}, 
						true
		));
		dataMap.put("border-block-end", new CssProperty(
			"border-block-end",
			or(
				BORDER_WIDTH,
				
				BORDER_STYLE,
				
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-block-end-color",
								
								"border-block-end-style",
								
								"border-block-end-width"
							}, 
						true
		));
		// First of sixteen color longhands for the logical sides, eight with the -ro- prefix and
		// eight without; each takes COLOR with initial "currentColor", the third boolean set and
		// the final boolean true, whereas the physical border-top-color family further down keeps
		// the final boolean false.
		dataMap.put("-ro-border-inline-start-color", new CssProperty(
			"-ro-border-inline-start-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		dataMap.put("-ro-border-inline-end-color", new CssProperty(
			"-ro-border-inline-end-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		dataMap.put("-ro-border-block-start-color", new CssProperty(
			"-ro-border-block-start-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		dataMap.put("-ro-border-block-end-color", new CssProperty(
			"-ro-border-block-end-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		dataMap.put("border-inline-start-color", new CssProperty(
			"border-inline-start-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		dataMap.put("border-inline-end-color", new CssProperty(
			"border-inline-end-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		dataMap.put("border-block-start-color", new CssProperty(
			"border-block-start-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		dataMap.put("border-block-end-color", new CssProperty(
			"border-block-end-color",
			COLOR,
			"currentColor", false, false, true, null, true
		));
		// Logical style longhands take the shared BORDER_STYLE constant with initial "none"; the
		// eight entries differ only in name.
		dataMap.put("-ro-border-inline-start-style", new CssProperty(
			"-ro-border-inline-start-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-border-inline-end-style", new CssProperty(
			"-ro-border-inline-end-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-border-block-start-style", new CssProperty(
			"-ro-border-block-start-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-border-block-end-style", new CssProperty(
			"-ro-border-block-end-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		dataMap.put("border-inline-start-style", new CssProperty(
			"border-inline-start-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		dataMap.put("border-inline-end-style", new CssProperty(
			"border-inline-end-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		dataMap.put("border-block-start-style", new CssProperty(
			"border-block-start-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		dataMap.put("border-block-end-style", new CssProperty(
			"border-block-end-style",
			BORDER_STYLE,
			"none", false, false, false, null, true
		));
		// Logical width longhands take BORDER_WIDTH with initial "medium", the same constant and
		// initial value as the physical border-top-width family.
		dataMap.put("-ro-border-inline-start-width", new CssProperty(
			"-ro-border-inline-start-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		dataMap.put("-ro-border-inline-end-width", new CssProperty(
			"-ro-border-inline-end-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		dataMap.put("-ro-border-block-start-width", new CssProperty(
			"-ro-border-block-start-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		dataMap.put("-ro-border-block-end-width", new CssProperty(
			"-ro-border-block-end-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		dataMap.put("border-inline-start-width", new CssProperty(
			"border-inline-start-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		dataMap.put("border-inline-end-width", new CssProperty(
			"border-inline-end-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		dataMap.put("border-block-start-width", new CssProperty(
			"border-block-start-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		dataMap.put("border-block-end-width", new CssProperty(
			"border-block-end-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, true
		));
		// Accepts a percentage, a length or AUTO, and starts at "auto"; the order of alternatives
		// differs from the margin entries but all three forms are present.
		dataMap.put("-ro-border-length", new CssProperty(
			"-ro-border-length",
			xor(
				PERCENTAGE,
				LENGTH,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		// Start of the -ro-bubble group; the entries from here to -ro-bubble-position all set the
		// final boolean to true, and each offers a small keyword set whose first or default member
		// is also the initial value.
		dataMap.put("-ro-bubble", new CssProperty(
			"-ro-bubble",
			xor(
				identifier("disable"),
				identifier("enable")
			),
			"disable", false, false, false, null, true
		));
		// AUTO or a color, starting at "auto"; the third boolean is set because COLOR is one of
		// the alternatives.
		dataMap.put("-ro-bubble-line-color", new CssProperty(
			"-ro-bubble-line-color",
			xor(
				AUTO,
				COLOR
			),
			"auto", false, false, true, null, true
		));
		dataMap.put("-ro-bubble-line-end", new CssProperty(
			"-ro-bubble-line-end",
			xor(
				NONE,
				identifier("arrow")
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-bubble-line-end-orientation", new CssProperty(
			"-ro-bubble-line-end-orientation",
			xor(
				identifier("up"),
				identifier("down")
			),
			"down", false, false, false, null, true
		));
		dataMap.put("-ro-bubble-line-style", new CssProperty(
			"-ro-bubble-line-style",
			xor(
				identifier("dashed"),
				identifier("solid")
			),
			"dashed", false, false, false, null, true
		));
		dataMap.put("-ro-bubble-line-width", new CssProperty(
			"-ro-bubble-line-width",
			xor(
				AUTO,
				LENGTH
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("-ro-bubble-position", new CssProperty(
			"-ro-bubble-position",
			xor(
				AUTO,
				identifier("top"),
				identifier("bottom")
			),
			"auto", false, false, false, null, true
		));
		// First of eight colorbar entries with the same grammar: two fixed keywords, a plus over
		// colors, or NONE. The grammar is rebuilt for each corner and edge, so the eight
		// expressions are separate calls even though they read alike; the initial value "none" and
		// the set third boolean are the same on all eight.
		dataMap.put("-ro-colorbar-top-left", new CssProperty(
			"-ro-colorbar-top-left",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		dataMap.put("-ro-colorbar-top-right", new CssProperty(
			"-ro-colorbar-top-right",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		dataMap.put("-ro-colorbar-bottom-left", new CssProperty(
			"-ro-colorbar-bottom-left",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		dataMap.put("-ro-colorbar-bottom-right", new CssProperty(
			"-ro-colorbar-bottom-right",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		dataMap.put("-ro-colorbar-left-top", new CssProperty(
			"-ro-colorbar-left-top",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		dataMap.put("-ro-colorbar-left-bottom", new CssProperty(
			"-ro-colorbar-left-bottom",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		dataMap.put("-ro-colorbar-right-top", new CssProperty(
			"-ro-colorbar-right-top",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		dataMap.put("-ro-colorbar-right-bottom", new CssProperty(
			"-ro-colorbar-right-bottom",
			xor(
				identifier("gradient-tint"),
				identifier("progressive-color"),
				plus(
					COLOR
				),
				NONE
			),
			"none", false, false, true, null, false
		));
		// Column break keywords for the -ro- column set; the final boolean is true throughout
		// -ro-column-break-before to -ro-column-width, unlike the unprefixed column entries
		// further down.
		dataMap.put("-ro-column-break-before", new CssProperty(
			"-ro-column-break-before",
			xor(
				AUTO,
				identifier("always"),
				identifier("avoid")
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("-ro-column-break-after", new CssProperty(
			"-ro-column-break-after",
			xor(
				AUTO,
				identifier("always"),
				identifier("avoid")
			),
			"auto", false, false, false, null, true
		));
		// The longhand named by -ro-columns below; INTEGER or AUTO with initial "auto".
		dataMap.put("-ro-column-count", new CssProperty(
			"-ro-column-count",
			xor(
				INTEGER,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("-ro-column-fill", new CssProperty(
			"-ro-column-fill",
			xor(
				identifier("balance"),
				AUTO
			),
			"balance", false, false, false, null, true
		));
		dataMap.put("-ro-column-gap", new CssProperty(
			"-ro-column-gap",
			xor(
				LENGTH,
				identifier("normal")
			),
			"normal", false, false, false, null, true
		));
		// Rule color allows NONE as well as a color, yet the initial value is "currentColor",
		// which comes from the COLOR branch.
		dataMap.put("-ro-column-rule-color", new CssProperty(
			"-ro-column-rule-color",
			xor(
				COLOR,
				NONE
			),
			"currentColor", false, false, true, null, true
		));
		dataMap.put("-ro-column-rule-style", new CssProperty(
			"-ro-column-rule-style",
			xor(
				BORDER_STYLE,
				NONE
			),
			"none", false, false, false, null, true
		));
		// Width accepts BORDER_WIDTH, a percentage or NONE; the initial "medium" is a BORDER_WIDTH
		// keyword, the same as the border width longhands.
		dataMap.put("-ro-column-rule-width", new CssProperty(
			"-ro-column-rule-width",
			xor(
				BORDER_WIDTH,
				PERCENTAGE,
				NONE
			),
			"medium", false, false, false, null, true
		));
		dataMap.put("-ro-column-span", new CssProperty(
			"-ro-column-span",
			xor(
				NONE,
				identifier("all")
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-column-width", new CssProperty(
			"-ro-column-width",
			xor(
				LENGTH,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		// Shorthand over -ro-column-count and -ro-column-width, both put above. Its grammar is one
		// xor of INTEGER, LENGTH and AUTO, whereas the standard columns entry further down uses an
		// or of two xors; the third boolean is false because no color is involved.
		dataMap.put("-ro-columns", new CssProperty(
			"-ro-columns",
			xor(
				INTEGER,
				LENGTH,
				AUTO
			),
			null, false, true, false, new String[]
							{
								"-ro-column-count",
								
								"-ro-column-width"
							}, 
						false
		));
		// A bare INTEGER with initial "1"; -ro-rowspan and -ro-span below follow the same pattern.
		dataMap.put("-ro-columnspan", new CssProperty(
			"-ro-columnspan",
			INTEGER,
			"1", false, false, false, null, false
		));
		// AUTO or a color with initial "auto"; starts the -ro-comment group, in which every entry
		// down to -ro-comment-title sets the final boolean to true.
		dataMap.put("-ro-comment-color", new CssProperty(
			"-ro-comment-color",
			xor(
				AUTO,
				COLOR
			),
			"auto", false, false, true, null, true
		));
		// Same grammar as -ro-author: NONE or one or more strings and content(...) calls.
		dataMap.put("-ro-comment-content", new CssProperty(
			"-ro-comment-content",
			xor(
				NONE,
				plus(
					xor(
						STRING,
						function(
							"content"
						)
					)
				)
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-comment-date", new CssProperty(
			"-ro-comment-date",
			xor(
				AUTO,
				STRING
			),
			"auto", false, false, false, null, true
		));
		// Only a STRING is accepted, and the initial value is itself a double-quoted CSS string;
		// the backslashes before the single quotes are Java escapes, so the stored text contains
		// plain single quotes.
		dataMap.put("-ro-comment-dateformat", new CssProperty(
			"-ro-comment-dateformat",
			STRING,
			"\"yyyy-MM-dd\'T\'kk:mm:ss\"", false, false, false, null, true
		));
		dataMap.put("-ro-comment-position", new CssProperty(
			"-ro-comment-position",
			xor(
				AUTO,
				identifier("page-left"),
				identifier("page-right")
			),
			"auto", false, false, false, null, true
		));
		// abreast is given " ", true and two validators, a STRING followed by a qm-wrapped STRING;
		// -ro-comment-end below uses the identical expression.
		dataMap.put("-ro-comment-start", new CssProperty(
			"-ro-comment-start",
			xor(
				NONE,
				abreast(
					" ", true, new CssValidator[]{
					STRING,
					qm(
						STRING
					)
				})
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-comment-end", new CssProperty(
			"-ro-comment-end",
			xor(
				NONE,
				abreast(
					" ", true, new CssValidator[]{
					STRING,
					qm(
						STRING
					)
				})
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-comment-state", new CssProperty(
			"-ro-comment-state",
			xor(
				identifier("open"),
				identifier("closed")
			),
			"closed", false, false, false, null, true
		));
		// Six styles spelled as identifiers; the initial "note" is the first listed.
		dataMap.put("-ro-comment-style", new CssProperty(
			"-ro-comment-style",
			xor(
				identifier("note"),
				identifier("highlight"),
				identifier("underline"),
				identifier("strikeout"),
				identifier("squiggly"),
				identifier("invisible")
			),
			"note", false, false, false, null, true
		));
		dataMap.put("-ro-comment-title", new CssProperty(
			"-ro-comment-title",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-context", new CssProperty(
			"-ro-context",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		// cross wraps IDENTIFIER as the alternative to NONE; -ro-contextaction-remove below
		// repeats the same expression.
		dataMap.put("-ro-contextaction-add", new CssProperty(
			"-ro-contextaction-add",
			xor(
				cross(
					IDENTIFIER
				),
				NONE
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-contextaction-remove", new CssProperty(
			"-ro-contextaction-remove",
			xor(
				cross(
					IDENTIFIER
				),
				NONE
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-controls", new CssProperty(
			"-ro-controls",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		// NONE or a plus over pairs of an identifier and a qm-wrapped integer; the standard
		// counter-increment and counter-reset further down use the same grammar.
		dataMap.put("-ro-counter-increment", new CssProperty(
			"-ro-counter-increment",
			xor(
				NONE,
				plus(
					abreast(
						" ", true, new CssValidator[]{
						IDENTIFIER,
						qm(
							INTEGER
						)
					})
				)
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-counter-reset", new CssProperty(
			"-ro-counter-reset",
			xor(
				NONE,
				plus(
					abreast(
						" ", true, new CssValidator[]{
						IDENTIFIER,
						qm(
							INTEGER
						)
					})
				)
			),
			"none", false, false, false, null, false
		));
		// Extends the counter-reset shape with a third qm-wrapped part choosing among three
		// functions; "-ro-less", "-ro-equal" and "-ro-greater" are keys in the function table,
		// where each takes a single INTEGER.
		dataMap.put("-ro-counter-set", new CssProperty(
			"-ro-counter-set",
			xor(
				NONE,
				plus(
					abreast(
						" ", true, new CssValidator[]{
						IDENTIFIER,
						qm(
							INTEGER
						),
						qm(
							xor(
								function(
									"-ro-less"
								),
								function(
									"-ro-equal"
								),
								function(
									"-ro-greater"
								)
							)
						)
					})
				)
			),
			"none", false, false, false, null, false
		));
		// Parallel to -ro-art-size and -ro-media-size: none, one or two lengths, or a page size
		// with optional orientation, plus other box names. Only -ro-media-size adds AUTO.
		dataMap.put("-ro-crop-size", new CssProperty(
			"-ro-crop-size",
			xor(
				NONE,
				curly(
					LENGTH,
					1,
					2
				),
				or(
					PAGE_SIZE
					,
					xor(
						identifier("portrait"),
						identifier("landscape")
					)
				),
				identifier("media"),
				identifier("trim"),
				identifier("art")
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-default-context", new CssProperty(
			"-ro-default-context",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		// Besides "true" and "false" a third keyword "no-deletion" is accepted;
		// -ro-editable-inside below has the same keywords and initial "true".
		dataMap.put("-ro-editable", new CssProperty(
			"-ro-editable",
			xor(
				identifier("true"),
				identifier("false"),
				identifier("no-deletion")
			),
			"true", false, false, false, null, true
		));
		dataMap.put("-ro-editable-inside", new CssProperty(
			"-ro-editable-inside",
			xor(
				identifier("true"),
				identifier("false"),
				identifier("no-deletion")
			),
			"true", false, false, false, null, true
		));
		dataMap.put("-ro-flow-from", new CssProperty(
			"-ro-flow-from",
			xor(
				NONE,
				IDENTIFIER
			),
			"none", false, false, false, null, false
		));
		// NONE, or an identifier optionally followed by "element" or "content"; the matching
		// -ro-flow-from above takes only NONE or an identifier.
		dataMap.put("-ro-flow-into", new CssProperty(
			"-ro-flow-into",
			xor(
				NONE,
				abreast(
					" ", true, new CssValidator[]{
					IDENTIFIER,
					qm(
						xor(
							identifier("element"),
							identifier("content")
						)
					)
				})
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-font-embedding-type", new CssProperty(
			"-ro-font-embedding-type",
			xor(
				identifier("subset"),
				identifier("all"),
				NONE
			),
			"subset", false, false, false, null, true
		));
		dataMap.put("-ro-formatting-cohesion", new CssProperty(
			"-ro-formatting-cohesion",
			xor(
				identifier("normal"),
				identifier("high")
			),
			"normal", false, false, false, null, false
		));
		dataMap.put("-ro-formelement-name", new CssProperty(
			"-ro-formelement-name",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		// Lists AUTO among the alternatives but starts at "speed"; the first boolean is true on
		// this entry, as it is on CSS-inherited properties such as color and font-size further
		// down.
		dataMap.put("-ro-glyph-layout-mode", new CssProperty(
			"-ro-glyph-layout-mode",
			xor(
				AUTO,
				identifier("speed"),
				identifier("quality")
			),
			"speed", true, false, false, null, false
		));
		dataMap.put("-ro-grammar-check", new CssProperty(
			"-ro-grammar-check",
			xor(
				AUTO,
				NONE
			),
			"auto", false, false, false, null, false
		));
		// The initial "none" is the second alternative; -ro-width further down has the same
		// grammar and initial value.
		dataMap.put("-ro-height", new CssProperty(
			"-ro-height",
			xor(
				AUTO,
				NONE
			),
			"none", false, false, false, null, false
		));
		// The initial value is the empty Java string, not the quoted "\"\"" form used by
		// -ro-anchor-marker-font-family.
		dataMap.put("-ro-id", new CssProperty(
			"-ro-id",
			IDENTIFIER,
			"", false, false, false, null, true
		));
		dataMap.put("-ro-image-height", new CssProperty(
			"-ro-image-height",
			xor(
				LENGTH,
				NONE
			),
			"none", false, false, false, null, false
		));
		// AUTO, or COMPRESSION_FUNCTION optionally followed by the keyword "conditional"; the
		// initial value "auto" takes the first branch.
		dataMap.put("-ro-image-recompression", new CssProperty(
			"-ro-image-recompression",
			xor(
				AUTO,
				abreast(
					" ", true, new CssValidator[]{
					COMPRESSION_FUNCTION,
					qm(
						identifier("conditional")
					)
				})
			),
			"auto", false, false, false, null, false
		));
		// NONE or a RESOLUTION value; the initial "none" leaves the NONE branch selected.
		dataMap.put("-ro-image-resampling", new CssProperty(
			"-ro-image-resampling",
			xor(
				NONE,
				RESOLUTION
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-image-width", new CssProperty(
			"-ro-image-width",
			xor(
				LENGTH,
				NONE
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-keywords", new CssProperty(
			"-ro-keywords",
			xor(
				NONE,
				plus(
					xor(
						STRING,
						function(
							"content"
						)
					)
				)
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-line-grid", new CssProperty(
			"-ro-line-grid",
			xor(
				identifier("match-parent"),
				identifier("create")
			),
			"match-parent", false, false, false, null, false
		));
		// Another entry with the first boolean set and a keyword grammar; "none" is both the
		// initial value and an alternative.
		dataMap.put("-ro-line-snap", new CssProperty(
			"-ro-line-snap",
			xor(
				NONE,
				identifier("baseline"),
				identifier("contain")
			),
			"none", true, false, false, null, false
		));
		// AUTO, NONE or a plus over strings, with the final boolean true; the initial "auto" takes
		// the first branch.
		dataMap.put("-ro-link", new CssProperty(
			"-ro-link",
			xor(
				AUTO,
				NONE,
				plus(
					STRING
				)
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("-ro-link-area", new CssProperty(
			"-ro-link-area",
			xor(
				identifier("content"),
				identifier("block"),
				identifier("content-block")
			),
			"content", false, false, false, null, false
		));
		dataMap.put("-ro-listitem-value", new CssProperty(
			"-ro-listitem-value",
			xor(
				INTEGER,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		// First of eight logical margin entries, four prefixed and four standard, with the same
		// grammar as margin-top and the same initial "0"; they set the final boolean to true while
		// margin-top and its siblings keep it false.
		dataMap.put("-ro-margin-inline-start", new CssProperty(
			"-ro-margin-inline-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		dataMap.put("-ro-margin-inline-end", new CssProperty(
			"-ro-margin-inline-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		dataMap.put("-ro-margin-block-start", new CssProperty(
			"-ro-margin-block-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		dataMap.put("-ro-margin-block-end", new CssProperty(
			"-ro-margin-block-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		dataMap.put("margin-inline-start", new CssProperty(
			"margin-inline-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		dataMap.put("margin-inline-end", new CssProperty(
			"margin-inline-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		dataMap.put("margin-block-start", new CssProperty(
			"margin-block-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		dataMap.put("margin-block-end", new CssProperty(
			"margin-block-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, true
		));
		// NONE or an or over three mark keywords, so a value can combine several of trim, bleed
		// and registration, but NONE stands alone.
		dataMap.put("-ro-marks", new CssProperty(
			"-ro-marks",
			xor(
				NONE,
				or(
					identifier("trim"),
					identifier("bleed"),
					identifier("registration")
				)
			),
			"none", false, false, false, null, false
		));
		// The initial value is a cmyk(...) call with four comma-separated percentages; the "cmyk"
		// entry in the function table accepts a comma-led NUMBER-or-PERCENTAGE group with the
		// bounds 4 and 5, so four values fit.
		dataMap.put("-ro-marks-color", new CssProperty(
			"-ro-marks-color",
			COLOR,
			"cmyk(100%, 100%, 100%, 100%)", false, false, true, null, false
		));
		// The initial "0.5pt" is a length and so falls in the LENGTH branch, not the NONE branch
		// listed first.
		dataMap.put("-ro-marks-width", new CssProperty(
			"-ro-marks-width",
			xor(
				NONE,
				LENGTH
			),
			"0.5pt", false, false, false, null, false
		));
		// Same page-size shape as -ro-art-size and -ro-crop-size, with AUTO added and without the
		// box-name keywords.
		dataMap.put("-ro-media-size", new CssProperty(
			"-ro-media-size",
			xor(
				NONE,
				curly(
					LENGTH,
					1,
					2
				),
				AUTO,
				or(
					PAGE_SIZE
					,
					xor(
						identifier("portrait"),
						identifier("landscape")
					)
				)
			),
			"none", false, false, false, null, false
		));
		// AUTO, NONE, "all", or a plus over three handle keywords, so several of crop, freescale
		// and resize can be named together.
		dataMap.put("-ro-nimbu-handles-disable", new CssProperty(
			"-ro-nimbu-handles-disable",
			xor(
				AUTO,
				NONE,
				identifier("all"),
				plus(
					xor(
						identifier("crop"),
						identifier("freescale"),
						identifier("resize")
					)
				)
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-nimbu-image-src", new CssProperty(
			"-ro-nimbu-image-src",
			xor(
				AUTO,
				identifier("convert"),
				identifier("keep")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-object-slice", new CssProperty(
			"-ro-object-slice",
			xor(
				NONE,
				AUTO,
				identifier("avoid")
			),
			"none", false, false, false, null, false
		));
		// Logical offset entries use the grammar of left, right, top and bottom with initial
		// "auto"; the four -ro- entries and the four inset entries below differ only in name and
		// set the final boolean to true.
		dataMap.put("-ro-offset-inline-start", new CssProperty(
			"-ro-offset-inline-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("-ro-offset-inline-end", new CssProperty(
			"-ro-offset-inline-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("-ro-offset-block-start", new CssProperty(
			"-ro-offset-block-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("-ro-offset-block-end", new CssProperty(
			"-ro-offset-block-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		// Standard inset longhands, the targets of the inset-block and inset-inline shorthands
		// further down.
		dataMap.put("inset-inline-start", new CssProperty(
			"inset-inline-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("inset-inline-end", new CssProperty(
			"inset-inline-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("inset-block-start", new CssProperty(
			"inset-block-start",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("inset-block-end", new CssProperty(
			"inset-block-end",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, true
		));
		// Logical padding entries take the shared PADDING_WIDTH constant with initial "0", the
		// same as padding-top and its siblings.
		dataMap.put("-ro-padding-inline-start", new CssProperty(
			"-ro-padding-inline-start",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		dataMap.put("-ro-padding-inline-end", new CssProperty(
			"-ro-padding-inline-end",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		dataMap.put("-ro-padding-block-start", new CssProperty(
			"-ro-padding-block-start",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		dataMap.put("-ro-padding-block-end", new CssProperty(
			"-ro-padding-block-end",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		dataMap.put("padding-inline-start", new CssProperty(
			"padding-inline-start",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		dataMap.put("padding-inline-end", new CssProperty(
			"padding-inline-end",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		dataMap.put("padding-block-start", new CssProperty(
			"padding-block-start",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		dataMap.put("padding-block-end", new CssProperty(
			"padding-block-end",
			PADDING_WIDTH,
			"0", false, false, false, null, true
		));
		// Unlike the eight logical padding entries above, this one spells out a
		// percentage-or-length grammar instead of PADDING_WIDTH and keeps the final boolean false.
		dataMap.put("-ro-padding-start", new CssProperty(
			"-ro-padding-start",
			xor(
				PERCENTAGE,
				LENGTH
			),
			"0", false, false, false, null, false
		));
		// Four keywords with AUTO first; the initial "auto" is also the first alternative.
		dataMap.put("-ro-passdown-styles", new CssProperty(
			"-ro-passdown-styles",
			xor(
				AUTO,
				identifier("all"),
				identifier("stylesheets-only"),
				NONE
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-pdf-attachment-description", new CssProperty(
			"-ro-pdf-attachment-description",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-pdf-attachment-location", new CssProperty(
			"-ro-pdf-attachment-location",
			xor(
				identifier("element"),
				identifier("document")
			),
			"element", false, false, false, null, false
		));
		dataMap.put("-ro-pdf-attachment-name", new CssProperty(
			"-ro-pdf-attachment-name",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		// NONE, a URL or a STRING, so a location may be given either in url(...) form or as a
		// plain quoted string.
		dataMap.put("-ro-pdf-attachment-url", new CssProperty(
			"-ro-pdf-attachment-url",
			xor(
				NONE,
				URL,
				STRING
			),
			"none", false, false, false, null, false
		));
		// A shorthand with a single longhand, -ro-bookmark-level, put above with the same
		// NONE-or-INTEGER grammar; the initial value is null and the second boolean true, the same
		// markers the multi-longhand shorthands use.
		dataMap.put("-ro-pdf-bookmark-level", new CssProperty(
			"-ro-pdf-bookmark-level",
			xor(
				NONE,
				INTEGER
			),
			null, false, true, false, new String[]
							{
								"-ro-bookmark-level"
							}, 
						false
		));
		dataMap.put("-ro-pdf-format", new CssProperty(
			"-ro-pdf-format",
			xor(
				NONE,
				identifier("pdf"),
				identifier("legacy")
			),
			"none", false, false, false, null, false
		));
		// AUTO, NONE and two mode keywords; -ro-pdf-overprint-content below repeats the same list
		// and initial value.
		dataMap.put("-ro-pdf-overprint", new CssProperty(
			"-ro-pdf-overprint",
			xor(
				AUTO,
				NONE,
				identifier("mode0"),
				identifier("mode1")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-pdf-overprint-content", new CssProperty(
			"-ro-pdf-overprint-content",
			xor(
				AUTO,
				NONE,
				identifier("mode0"),
				identifier("mode1")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-pdf-tag-actual-text", new CssProperty(
			"-ro-pdf-tag-actual-text",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-pdf-tag-table-summary", new CssProperty(
			"-ro-pdf-tag-table-summary",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		// AUTO, NONE, the keyword "artifact", or any STRING; the initial "auto" takes the first
		// branch.
		dataMap.put("-ro-pdf-tag-type", new CssProperty(
			"-ro-pdf-tag-type",
			xor(
				AUTO,
				NONE,
				identifier("artifact"),
				STRING
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-position-characters", new CssProperty(
			"-ro-position-characters",
			xor(
				identifier("normal"),
				identifier("glyph"),
				identifier("string"),
				identifier("illegal")
			),
			"normal", false, false, false, null, false
		));
		dataMap.put("-ro-poster", new CssProperty(
			"-ro-poster",
			xor(
				NONE,
				URL,
				STRING
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-prevent-insertions-after", new CssProperty(
			"-ro-prevent-insertions-after",
			xor(
				identifier("true"),
				identifier("false")
			),
			"false", false, false, false, null, false
		));
		dataMap.put("-ro-prevent-insertions-before", new CssProperty(
			"-ro-prevent-insertions-before",
			xor(
				identifier("true"),
				identifier("false")
			),
			"false", false, false, false, null, false
		));
		// A bare NUMBER with initial "0"; the ro-priority entry near the end takes this entry's
		// validator by name, so this put must stay ahead of it.
		dataMap.put("-ro-priority", new CssProperty(
			"-ro-priority",
			NUMBER,
			"0", false, false, false, null, true
		));
		// Four single-letter identifiers with "L" as the initial value; the letters are matched as
		// identifiers like any other keyword.
		dataMap.put("-ro-qrcode-errorcorrectionlevel", new CssProperty(
			"-ro-qrcode-errorcorrectionlevel",
			xor(
				identifier("L"),
				identifier("M"),
				identifier("Q"),
				identifier("H")
			),
			"L", false, false, false, null, true
		));
		dataMap.put("-ro-qrcode-forcedcolors", new CssProperty(
			"-ro-qrcode-forcedcolors",
			xor(
				identifier("normal"),
				NONE
			),
			"normal", false, false, false, null, true
		));
		dataMap.put("-ro-qrcode-quality", new CssProperty(
			"-ro-qrcode-quality",
			xor(
				identifier("normal"),
				identifier("high")
			),
			"normal", false, false, false, null, true
		));
		// A bare INTEGER with initial "1"; the final boolean is true, as on the other -ro-qrcode
		// entries above.
		dataMap.put("-ro-qrcode-quietzonesize", new CssProperty(
			"-ro-qrcode-quietzonesize",
			INTEGER,
			"1", false, false, false, null, true
		));
		dataMap.put("-ro-radiobuttonelement-group", new CssProperty(
			"-ro-radiobuttonelement-group",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-rasterization", new CssProperty(
			"-ro-rasterization",
			xor(
				identifier("fallback"),
				identifier("avoid"),
				identifier("always")
			),
			"fallback", false, false, false, null, false
		));
		dataMap.put("-ro-rasterization-max-size", new CssProperty(
			"-ro-rasterization-max-size",
			xor(
				AUTO,
				NONE,
				NUMBER
			),
			"auto", false, false, false, null, false
		));
		// A bare INTEGER with initial "2"; nothing in the grammar restricts the range of the
		// integer.
		dataMap.put("-ro-rasterization-supersampling", new CssProperty(
			"-ro-rasterization-supersampling",
			INTEGER,
			"2", false, false, false, null, false
		));
		// Five fixed element kinds plus NONE, and STRING as a final alternative for any other
		// quoted name.
		dataMap.put("-ro-replacedelement", new CssProperty(
			"-ro-replacedelement",
			xor(
				NONE,
				identifier("image"),
				identifier("barcode"),
				identifier("qrcode"),
				identifier("embedded-svg"),
				identifier("embedded-mathml"),
				STRING
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-rounding-mode", new CssProperty(
			"-ro-rounding-mode",
			xor(
				identifier("round"),
				identifier("floor")
			),
			"floor", false, false, false, null, false
		));
		dataMap.put("-ro-rowspan", new CssProperty(
			"-ro-rowspan",
			INTEGER,
			"1", false, false, false, null, false
		));
		dataMap.put("-ro-scale-content", new CssProperty(
			"-ro-scale-content",
			xor(
				PERCENTAGE,
				AUTO,
				NONE
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-seamless", new CssProperty(
			"-ro-seamless",
			xor(
				NONE,
				identifier("seamless")
			),
			"none", false, false, false, null, true
		));
		// NONE, a URL, or a plus over strings, so several quoted sources can follow one another.
		dataMap.put("-ro-source", new CssProperty(
			"-ro-source",
			xor(
				NONE,
				URL,
				plus(
					STRING
				)
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-source-area", new CssProperty(
			"-ro-source-area",
			xor(
				AUTO,
				STRING
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-source-page", new CssProperty(
			"-ro-source-page",
			INTEGER,
			"1", false, false, false, null, false
		));
		dataMap.put("-ro-span", new CssProperty(
			"-ro-span",
			INTEGER,
			"1", false, false, false, null, false
		));
		dataMap.put("-ro-spellcheck", new CssProperty(
			"-ro-spellcheck",
			xor(
				AUTO,
				NONE,
				identifier("step-over")
			),
			"auto", false, false, false, null, true
		));
		// identifier("default") appears twice: once inside the or, where it can be combined with
		// TYPE, and once on its own as the last alternative.
		dataMap.put("-ro-style-template", new CssProperty(
			"-ro-style-template",
			xor(
				NONE,
				or(
					xor(
						STRING,
						identifier("default")
					),
					TYPE
				),
				identifier("default")
			),
			"none", false, false, false, null, true
		));
		// Three alternatives: the keyword "document", NONE, or a STRING; the initial "document" is
		// the first listed.
		dataMap.put("-ro-style-template-context", new CssProperty(
			"-ro-style-template-context",
			xor(
				identifier("document"),
				NONE,
				STRING
			),
			"document", false, false, false, null, true
		));
		dataMap.put("-ro-style-template-group", new CssProperty(
			"-ro-style-template-group",
			xor(
				identifier("template-name"),
				STRING
			),
			"template-name", false, false, false, null, true
		));
		dataMap.put("-ro-style-template-not-context", new CssProperty(
			"-ro-style-template-not-context",
			xor(
				NONE,
				identifier("document"),
				STRING
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-style-template-toggle-id", new CssProperty(
			"-ro-style-template-toggle-id",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-style-template-setter-id", new CssProperty(
			"-ro-style-template-setter-id",
			xor(
				NONE,
				STRING
			),
			"none", false, false, false, null, true
		));
		dataMap.put("-ro-subject", new CssProperty(
			"-ro-subject",
			xor(
				NONE,
				plus(
					xor(
						STRING,
						function(
							"content"
						)
					)
				)
			),
			"none", false, false, false, null, false
		));
		// A bare INTEGER with initial "8" and the first boolean set.
		dataMap.put("-ro-tab-size", new CssProperty(
			"-ro-tab-size",
			INTEGER,
			"8", true, false, false, null, false
		));
		// Unlike most keyword entries this uses or instead of xor, and NONE is one of the or's
		// members rather than a separate alternative.
		dataMap.put("-ro-target-candidate", new CssProperty(
			"-ro-target-candidate",
			or(
				NONE,
				identifier("all"),
				identifier("counter"),
				identifier("text")
			),
			"none", false, false, false, null, false
		));
		// NONE, or a cross over groups of two strings followed by a qm-wrapped or of two keyword
		// sets, so one group can carry keywords from both sets; the first boolean is set.
		dataMap.put("-ro-text-replace", new CssProperty(
			"-ro-text-replace",
			xor(
				NONE,
				cross(
					abreast(
						" ", true, new CssValidator[]{
						STRING,
						STRING,
						qm(
							or(
								xor(
									identifier("source"),
									identifier("white-space"),
									identifier("text-transform"),
									identifier("shaped"),
									identifier("hybrid-layout")
								),
								xor(
									identifier("strict"),
									identifier("ignore-case"),
									identifier("ignore-variants"),
									identifier("regex")
								)
							)
						)
					})
				)
			),
			"none", true, false, false, null, false
		));
		// The initial value "\" \"" is a quoted CSS string holding one space; the grammar takes a
		// STRING or a property(...) call.
		dataMap.put("-ro-textlayer-content", new CssProperty(
			"-ro-textlayer-content",
			xor(
				STRING,
				function(
					"property"
				)
			),
			"\" \"", false, false, false, null, false
		));
		dataMap.put("-ro-title", new CssProperty(
			"-ro-title",
			xor(
				NONE,
				plus(
					xor(
						STRING,
						function(
							"content"
						)
					)
				)
			),
			"none", false, false, false, null, false
		));
		dataMap.put("-ro-transform", new CssProperty(
			"-ro-transform",
			xor(
				NONE,
				plus(
					TRANSFORM_FUNCTION
				)
			),
			"none", false, false, false, null, false
		));
		// Two positions separated by a space, or one position keyword or value, with initial "50%
		// 50%"; the standard transform-origin entry further down uses and where this one uses
		// abreast.
		dataMap.put("-ro-transform-origin", new CssProperty(
			"-ro-transform-origin",
			xor(
				abreast(
					" ", true, new CssValidator[]{
					xor(
						PERCENTAGE,
						LENGTH,
						identifier("left"),
						identifier("center"),
						identifier("right")
					),
					xor(
						PERCENTAGE,
						LENGTH,
						identifier("top"),
						identifier("center"),
						identifier("bottom")
					)
				}),
				xor(
					PERCENTAGE,
					LENGTH,
					identifier("left"),
					identifier("center"),
					identifier("right"),
					identifier("top"),
					identifier("bottom")
				)
			),
			"50% 50%", false, false, false, null, false
		));
		dataMap.put("-ro-truncate-margin-after-break", new CssProperty(
			"-ro-truncate-margin-after-break",
			xor(
				NONE,
				AUTO,
				identifier("always")
			),
			"auto", true, false, false, null, false
		));
		dataMap.put("-ro-vertical-align", new CssProperty(
			"-ro-vertical-align",
			xor(
				AUTO,
				identifier("baseline")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("-ro-width", new CssProperty(
			"-ro-width",
			xor(
				AUTO,
				NONE
			),
			"none", false, false, false, null, false
		));
		// Nine alignment keywords including the flex-start and flex-end forms; place-content near
		// the end takes this entry's validator as its first part.
		dataMap.put("align-content", new CssProperty(
			"align-content",
			xor(
				identifier("normal"),
				identifier("space-between"),
				identifier("space-around"),
				
				identifier("stretch"),
				identifier("center"),
				identifier("start"),
				identifier("end"),
				identifier("flex-start"),
				identifier("flex-end")
			),
			"normal", false, false, false, null, false
		));
		// Ten keywords with initial "normal"; place-items near the end reuses this grammar.
		dataMap.put("align-items", new CssProperty(
			"align-items",
			xor(
				identifier("normal"),
				identifier("stretch"),
				identifier("baseline"),
				identifier("center"),
				identifier("start"),
				identifier("end"),
				identifier("self-start"),
				identifier("self-end"),
				identifier("flex-start"),
				identifier("flex-end")
			),
			"normal", false, false, false, null, false
		));
		// AUTO plus the align-items keywords; place-self near the end reuses this grammar.
		dataMap.put("align-self", new CssProperty(
			"align-self",
			xor(
				AUTO,
				identifier("normal"),
				
				identifier("stretch"),
				identifier("baseline"),
				identifier("center"),
				identifier("start"),
				identifier("end"),
				identifier("self-start"),
				identifier("self-end"),
				identifier("flex-start"),
				identifier("flex-end")
			),
			"auto", false, false, false, null, false
		));
		// Shorthand over eight background longhands, all put directly below. The grammar is an
		// asterisk over comma-led BG_LAYER groups followed by a qm-wrapped FINAL_BG_LAYER; unlike
		// the border shorthands, the third boolean is false although background-color is among the
		// longhands.
		dataMap.put("background", new CssProperty(
			"background",
			abreast(
				" ", true, new CssValidator[]{
				asterisk(
					abreast(
						",", true, new CssValidator[]{
						BG_LAYER
					})
				),
				qm(
					FINAL_BG_LAYER
				)
			}),
			null, false, true, false, new String[]
							{
								"background-attachment",
								
								"background-clip",
								
								"background-color",
								
								"background-image",
								"background-origin",
								
								"background-position",
								
								"background-repeat",
								
								"background-size"
							}, 
						false
		));
		// Each background longhand wraps its base validator in cross, so a list of attachments,
		// boxes, positions, repeats or sizes is accepted; the initial value is one item from that
		// base.
		dataMap.put("background-attachment", new CssProperty(
			"background-attachment",
			cross(
				ATTACHMENT
			),
			"scroll", false, false, false, null, false
		));
		dataMap.put("background-clip", new CssProperty(
			"background-clip",
			cross(
				xor(
					identifier("border-box"),
					identifier("padding-box"),
					identifier("content-box")
				)
			),
			"border-box", false, false, false, null, false
		));
		// The only background longhand without cross: a single COLOR with initial "transparent"
		// and the third boolean set.
		dataMap.put("background-color", new CssProperty(
			"background-color",
			COLOR,
			"transparent", false, false, true, null, false
		));
		dataMap.put("background-image", new CssProperty(
			"background-image",
			cross(
				BG_IMAGE
			),
			"none", false, false, false, null, false
		));
		dataMap.put("background-origin", new CssProperty(
			"background-origin",
			cross(
				BOX
			),
			"padding-box", false, false, false, null, false
		));
		dataMap.put("background-position", new CssProperty(
			"background-position",
			cross(
				POSITION
			),
			"0% 0%", false, false, false, null, false
		));
		dataMap.put("background-repeat", new CssProperty(
			"background-repeat",
			cross(
				REPEAT_STYLE
			),
			"repeat", false, false, false, null, false
		));
		dataMap.put("background-size", new CssProperty(
			"background-size",
			cross(
				BG_SIZE
			),
			"auto", false, false, false, null, false
		));
		// Physical border shorthand over twelve longhands, three per side, grouped by side in the
		// array (bottom, left, right, top). Its grammar uses LINE_WIDTH and LINE_STYLE, whereas
		// border-top and the other single-side shorthands use BORDER_WIDTH and BORDER_STYLE.
		dataMap.put("border", new CssProperty(
			"border",
			or(
				LINE_WIDTH
				,
				LINE_STYLE
				,
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-bottom-color",
								
								"border-bottom-style",
								
								"border-bottom-width",
								"border-left-color",
								
								"border-left-style",
								
								"border-left-width",
								"border-right-color",
								
								"border-right-style",
								
								"border-right-width",
								"border-top-color",
								
								"border-top-style",
								
								"border-top-width"
							}, 
						false
		));
		// The array names border-block-end and border-block-start, which are themselves shorthands
		// put above, so expanding this entry to color, style and width takes two steps.
		dataMap.put("border-block", new CssProperty(
			"border-block",
			or(
				BORDER_WIDTH
				,
				BORDER_STYLE
				,
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-block-end",
								
								"border-block-start"
							}, 
						false
		));
		dataMap.put("border-inline", new CssProperty(
			"border-inline",
			or(
				BORDER_WIDTH
				,
				BORDER_STYLE
				,
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-inline-end",
								
								"border-inline-start"
							}, 
						false
		));
		// curly over COLOR with the bounds 1 and 2; its longhands are the physical
		// border-bottom-color and border-top-color, whereas border-inline-color below names the
		// logical border-inline-end-color and border-inline-start-color.
		dataMap.put("border-block-color", new CssProperty(
			"border-block-color",
			curly(
				COLOR,
				1,
				2
			),
			null, false, true, true, new String[]
							{
								"border-bottom-color",
								
								"border-top-color"
							}, 
						false
		));
		dataMap.put("border-inline-color", new CssProperty(
			"border-inline-color",
			curly(
				COLOR,
				1,
				2
			),
			null, false, true, true, new String[]
							{
								"border-inline-end-color",
								
								"border-inline-start-color"
							}, 
						false
		));
		// Style shorthand with the bounds 1 and 2, pointing at physical top and bottom style
		// longhands; the third boolean is false since no color is involved.
		dataMap.put("border-block-style", new CssProperty(
			"border-block-style",
			curly(
				BORDER_STYLE,
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"border-bottom-style",
								
								"border-top-style"
							}, 
						false
		));
		dataMap.put("border-inline-style", new CssProperty(
			"border-inline-style",
			curly(
				BORDER_STYLE,
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"border-inline-end-style",
								
								"border-inline-start-style"
							}, 
						false
		));
		dataMap.put("border-block-width", new CssProperty(
			"border-block-width",
			curly(
				BORDER_WIDTH,
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"border-bottom-width",
								
								"border-top-width"
							}, 
						false
		));
		dataMap.put("border-inline-width", new CssProperty(
			"border-inline-width",
			curly(
				BORDER_WIDTH,
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"border-inline-end-width",
								
								"border-inline-start-width"
							}, 
						false
		));
		// curly over length or percentage with the bounds 1 and 2, as in CSS where a corner radius
		// takes one or two values; the same expression is repeated for every corner entry.
		dataMap.put("border-bottom-left-radius", new CssProperty(
			"border-bottom-left-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		dataMap.put("border-bottom-right-radius", new CssProperty(
			"border-bottom-right-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		dataMap.put("border-top-left-radius", new CssProperty(
			"border-top-left-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		dataMap.put("border-top-right-radius", new CssProperty(
			"border-top-right-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		// Two keywords with initial "separate" and the first boolean set, as on the other table
		// properties marked this way such as caption-side and empty-cells.
		dataMap.put("border-collapse", new CssProperty(
			"border-collapse",
			xor(
				identifier("collapse"),
				identifier("separate")
			),
			"separate", true, false, false, null, false
		));
		// curly over COLOR with the bounds 1 and 4, matching the one-to-four values CSS allows for
		// border-color. The four longhands are listed alphabetically (bottom, left, right, top),
		// not in the top, right, bottom, left order in which CSS assigns the values, so array
		// positions do not give the assignment.
		dataMap.put("border-color", new CssProperty(
			"border-color",
			curly(
				COLOR
				,
				1,
				4
			),
			null, false, true, true, new String[]
							{
								"border-bottom-color",
								
								"border-left-color",
								
								"border-right-color",
								
								"border-top-color"
							}, 
						false
		));
		// A first group of one to four radii, then a qm-wrapped group introduced by "/" with
		// another one to four; for border-radius: 4px / 2px the part before the slash fills the
		// first group and the part after fills the second.
		dataMap.put("border-radius", new CssProperty(
			"border-radius",
			abreast(
				" ", true, new CssValidator[]{
				curly(
					xor(
						LENGTH,
						PERCENTAGE
					),
					1,
					4
				),
				qm(
					abreast(
						"/", new CssValidator[]{
						curly(
							xor(
								LENGTH,
								PERCENTAGE
							),
							1,
							4
						)
					})
				)
			}),
			null, false, true, false, new String[]
							{
								"border-bottom-left-radius",
								
								"border-bottom-right-radius",
								
								"border-top-left-radius",
								
								"border-top-right-radius"
							}, 
						false
		));
		// Takes one length and an optional second one, but is not a shorthand: the initial value
		// is "0", the array is null and the second boolean false.
		dataMap.put("border-spacing", new CssProperty(
			"border-spacing",
			abreast(
				" ", true, new CssValidator[]{
				LENGTH,
				qm(
					LENGTH
				)
			}),
			"0", true, false, false, null, false
		));
		// Logical corner radii repeat the physical corner grammar exactly; the border-radius
		// shorthand above lists only the four physical corners.
		dataMap.put("border-start-start-radius", new CssProperty(
			"border-start-start-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		dataMap.put("border-start-end-radius", new CssProperty(
			"border-start-end-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		dataMap.put("border-end-start-radius", new CssProperty(
			"border-end-start-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		dataMap.put("border-end-end-radius", new CssProperty(
			"border-end-end-radius",
			curly(
				xor(
					LENGTH,
					PERCENTAGE
				),
				1,
				2
			),
			"0", false, false, false, null, false
		));
		// curly over BORDER_STYLE with the bounds 1 and 4; the array again lists bottom, left,
		// right, top alphabetically.
		dataMap.put("border-style", new CssProperty(
			"border-style",
			curly(
				BORDER_STYLE
				,
				1,
				4
			),
			null, false, true, false, new String[]
							{
								"border-bottom-style",
								
								"border-left-style",
								
								"border-right-style",
								
								"border-top-style"
							}, 
						false
		));
		// Single-side shorthand built from BORDER_WIDTH, BORDER_STYLE and COLOR in an or, with its
		// three longhands for the top side; the right, bottom and left entries below differ only
		// in the side name.
		dataMap.put("border-top", new CssProperty(
			"border-top",
			or(
				BORDER_WIDTH
				,
				BORDER_STYLE
				,
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-top-color",
								
								"border-top-style",
								
								"border-top-width"
							}, 
						false
		));
		dataMap.put("border-right", new CssProperty(
			"border-right",
			or(
				BORDER_WIDTH
				,
				BORDER_STYLE
				,
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-right-color",
								
								"border-right-style",
								
								"border-right-width"
							}, 
						false
		));
		dataMap.put("border-bottom", new CssProperty(
			"border-bottom",
			or(
				BORDER_WIDTH
				,
				BORDER_STYLE
				,
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-bottom-color",
								
								"border-bottom-style",
								
								"border-bottom-width"
							}, 
						false
		));
		dataMap.put("border-left", new CssProperty(
			"border-left",
			or(
				BORDER_WIDTH
				,
				BORDER_STYLE
				,
				COLOR
			),
			null, false, true, true, new String[]
							{
								"border-left-color",
								
								"border-left-style",
								
								"border-left-width"
							}, 
						false
		));
		// Physical color longhands take COLOR with initial "currentColor" and keep the final
		// boolean false, the reverse of the logical color longhands above.
		dataMap.put("border-top-color", new CssProperty(
			"border-top-color",
			COLOR,
			"currentColor", false, false, true, null, false
		));
		dataMap.put("border-right-color", new CssProperty(
			"border-right-color",
			COLOR,
			"currentColor", false, false, true, null, false
		));
		dataMap.put("border-bottom-color", new CssProperty(
			"border-bottom-color",
			COLOR,
			"currentColor", false, false, true, null, false
		));
		dataMap.put("border-left-color", new CssProperty(
			"border-left-color",
			COLOR,
			"currentColor", false, false, true, null, false
		));
		dataMap.put("border-top-style", new CssProperty(
			"border-top-style",
			BORDER_STYLE,
			"none", false, false, false, null, false
		));
		dataMap.put("border-right-style", new CssProperty(
			"border-right-style",
			BORDER_STYLE,
			"none", false, false, false, null, false
		));
		dataMap.put("border-bottom-style", new CssProperty(
			"border-bottom-style",
			BORDER_STYLE,
			"none", false, false, false, null, false
		));
		dataMap.put("border-left-style", new CssProperty(
			"border-left-style",
			BORDER_STYLE,
			"none", false, false, false, null, false
		));
		dataMap.put("border-top-width", new CssProperty(
			"border-top-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, false
		));
		dataMap.put("border-right-width", new CssProperty(
			"border-right-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, false
		));
		dataMap.put("border-bottom-width", new CssProperty(
			"border-bottom-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, false
		));
		dataMap.put("border-left-width", new CssProperty(
			"border-left-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, false
		));
		// curly over BORDER_WIDTH with the bounds 1 and 4 and the four width longhands, following
		// the same layout as border-color and border-style.
		dataMap.put("border-width", new CssProperty(
			"border-width",
			curly(
				BORDER_WIDTH
				,
				1,
				4
			),
			null, false, true, false, new String[]
							{
								"border-bottom-width",
								
								"border-left-width",
								
								"border-right-width",
								
								"border-top-width"
							}, 
						false
		));
		dataMap.put("bottom", new CssProperty(
			"bottom",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("box-decoration-break", new CssProperty(
			"box-decoration-break",
			xor(
				identifier("slice"),
				identifier("clone")
			),
			"slice", false, false, false, null, false
		));
		// NONE or a cross over shadows; each shadow is an and over a qm-wrapped "inset", two to
		// four lengths and a qm-wrapped color. The third boolean is set because COLOR appears
		// inside.
		dataMap.put("box-shadow", new CssProperty(
			"box-shadow",
			xor(
				NONE,
				cross(
					and(
						qm(
							identifier("inset")
						),
						curly(
							LENGTH,
							2,
							4
						),
						qm(
							COLOR
						)
					)
				)
			),
			"none", false, false, true, null, false
		));
		dataMap.put("box-sizing", new CssProperty(
			"box-sizing",
			xor(
				identifier("content-box"),
				identifier("border-box")
			),
			"content-box", false, false, false, null, false
		));
		// Thirteen break keywords with initial "auto"; page-break-before further down names this
		// property as its only longhand, and its five keywords (auto, always, avoid, left, right)
		// are all in this list.
		dataMap.put("break-before", new CssProperty(
			"break-before",
			xor(
				AUTO,
				identifier("always"),
				identifier("avoid"),
				identifier("left"),
				identifier("right"),
				identifier("verso"),
				identifier("recto"),
				identifier("page"),
				identifier("column"),
				identifier("region"),
				identifier("avoid-page"),
				identifier("avoid-column"),
				identifier("avoid-region")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("break-after", new CssProperty(
			"break-after",
			xor(
				AUTO,
				identifier("always"),
				identifier("avoid"),
				identifier("left"),
				identifier("right"),
				identifier("verso"),
				identifier("recto"),
				identifier("page"),
				identifier("column"),
				identifier("region"),
				identifier("avoid-page"),
				identifier("avoid-column"),
				identifier("avoid-region")
			),
			"auto", false, false, false, null, false
		));
		// Five keywords; the legacy page-break-inside entry further down maps to this property and
		// its two keywords, avoid and auto, are among them.
		dataMap.put("break-inside", new CssProperty(
			"break-inside",
			xor(
				AUTO,
				identifier("avoid"),
				identifier("avoid-page"),
				identifier("avoid-column"),
				identifier("avoid-region")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("caption-side", new CssProperty(
			"caption-side",
			xor(
				identifier("top"),
				identifier("bottom")
			),
			"top", true, false, false, null, false
		));
		// Accepts both the standard inline-start and inline-end and the -ro- prefixed spellings as
		// separate identifiers; float further down lists the same pairs.
		dataMap.put("clear", new CssProperty(
			"clear",
			xor(
				NONE,
				identifier("left"),
				identifier("right"),
				identifier("inline-start"),
				identifier("inline-end"),
				identifier("-ro-inline-start"),
				identifier("-ro-inline-end"),
				
				identifier("both")
			),
			"none", false, false, false, null, false
		));
		dataMap.put("clip", new CssProperty(
			"clip",
			xor(
				SHAPE,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		// COLOR with initial "black"; both the first boolean, set on CSS-inherited entries, and
		// the third, set on color-bearing entries, are true here.
		dataMap.put("color", new CssProperty(
			"color",
			COLOR,
			"black", true, false, true, null, false
		));
		dataMap.put("column-count", new CssProperty(
			"column-count",
			xor(
				INTEGER,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("column-fill", new CssProperty(
			"column-fill",
			xor(
				identifier("balance"),
				AUTO
			),
			"balance", false, false, false, null, false
		));
		dataMap.put("column-gap", new CssProperty(
			"column-gap",
			xor(
				LENGTH,
				PERCENTAGE,
				identifier("normal")
			),
			"normal", false, false, false, null, false
		));
		dataMap.put("column-rule-color", new CssProperty(
			"column-rule-color",
			xor(
				COLOR,
				NONE
			),
			"currentColor", false, false, true, null, false
		));
		dataMap.put("column-rule-style", new CssProperty(
			"column-rule-style",
			xor(
				BORDER_STYLE,
				NONE
			),
			"none", false, false, false, null, false
		));
		dataMap.put("column-rule-width", new CssProperty(
			"column-rule-width",
			xor(
				BORDER_WIDTH,
				PERCENTAGE,
				NONE
			),
			"medium", false, false, false, null, false
		));
		dataMap.put("column-span", new CssProperty(
			"column-span",
			xor(
				NONE,
				identifier("all")
			),
			"none", false, false, false, null, false
		));
		dataMap.put("column-width", new CssProperty(
			"column-width",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		// Shorthand over column-count and column-width: an or of two xors, one for the count and
		// one for the width, each allowing AUTO.
		dataMap.put("columns", new CssProperty(
			"columns",
			or(
				xor(
					INTEGER,
					AUTO
				),
				xor(
					LENGTH,
					AUTO
				)
			),
			null, false, true, false, new String[]
							{
								"column-count",
								
								"column-width"
							}, 
						false
		));
		// "normal", NONE, a running element or document value, or a content list: a plus over
		// strings, quotes and function calls, followed by a qm-wrapped -ro-section-description
		// call. Every function name in the list is a key of the function table built below.
		dataMap.put("content", new CssProperty(
			"content",
			xor(
				identifier("normal"),
				NONE,
				abreast(
					" ", true, new CssValidator[]{
					plus(
						xor(
							STRING,
							NAMED_STRING,
							URI,
							QUOTE,
							function(
								"counter"
							),
							function(
								"counters"
							),
							function(
								"content"
							),
							function(
								"target-text"
							),
							function(
								"target-counters"
							),
							function(
								"target-counter"
							),
							function(
								"leader"
							)
						)
					),
					qm(
						function(
							"-ro-section-description"
						)
					)
				}),
				RUNNING_ELEMENT,
				RUNNING_DOCUMENT
			),
			"normal", false, false, false, null, false
		));
		// Standard counter entries use the same identifier-plus-optional-integer pairs as
		// -ro-counter-increment and -ro-counter-reset above.
		dataMap.put("counter-increment", new CssProperty(
			"counter-increment",
			xor(
				NONE,
				plus(
					abreast(
						" ", true, new CssValidator[]{
						IDENTIFIER,
						qm(
							INTEGER
						)
					})
				)
			),
			"none", false, false, false, null, false
		));
		dataMap.put("counter-reset", new CssProperty(
			"counter-reset",
			xor(
				NONE,
				plus(
					abreast(
						" ", true, new CssValidator[]{
						IDENTIFIER,
						qm(
							INTEGER
						)
					})
				)
			),
			"none", false, false, false, null, false
		));
		// An asterisk over comma-led URI groups followed by exactly one keyword from the xor, so
		// any custom cursor images come first and one keyword must close the value; the first
		// boolean is set.
		dataMap.put("cursor", new CssProperty(
			"cursor",
			abreast(
				" ", true, new CssValidator[]{
				asterisk(
					abreast(
						",", true, new CssValidator[]{
						URI
					})
				),
				xor(
					AUTO,
					identifier("crosshair"),
					identifier("default"),
					identifier("pointer"),
					identifier("move"),
					identifier("e-resize"),
					identifier("ne-resize"),
					identifier("nw-resize"),
					identifier("n-resize"),
					identifier("se-resize"),
					identifier("sw-resize"),
					identifier("s-resize"),
					identifier("w-resize"),
					identifier("text"),
					identifier("wait"),
					identifier("help"),
					identifier("progress")
				)
			}),
			"auto", true, false, false, null, false
		));
		dataMap.put("direction", new CssProperty(
			"direction",
			xor(
				identifier("ltr"),
				identifier("rtl")
			),
			"ltr", true, false, false, null, false
		));
		// Keyword list ending in NONE, with initial "inline"; -ro-display near the end wraps this
		// entry's validator with an extra AUTO, so this put must precede it.
		dataMap.put("display", new CssProperty(
			"display",
			xor(
				identifier("inline"),
				identifier("block"),
				identifier("list-item"),
				identifier("inline-block"),
				identifier("table"),
				identifier("inline-table"),
				identifier("table-row-group"),
				identifier("table-column"),
				identifier("table-column-group"),
				identifier("table-header-group"),
				identifier("table-footer-group"),
				identifier("table-row"),
				identifier("table-cell"),
				identifier("table-caption"),
				
				identifier("flex"),
				identifier("inline-flex"),
				
				identifier("-ro-fast-table"),
				
				NONE
			),
			"inline", false, false, false, null, false
		));
		dataMap.put("empty-cells", new CssProperty(
			"empty-cells",
			xor(
				identifier("show"),
				identifier("hide")
			),
			"show", true, false, false, null, false
		));
		// A plus over FILTER_FUNCTION or NONE; blur, brightness, contrast and the other filter
		// names are keys in the function table.
		dataMap.put("filter", new CssProperty(
			"filter",
			xor(
				plus(
					FILTER_FUNCTION
				),
				NONE
			),
			"none", false, false, false, null, false
		));
		// Page side keywords plus AUTO, with the final boolean true; first-page-side-view below
		// repeats the same list.
		dataMap.put("first-page-side", new CssProperty(
			"first-page-side",
			xor(
				identifier("left"),
				identifier("right"),
				identifier("verso"),
				identifier("recto"),
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("first-page-side-view", new CssProperty(
			"first-page-side-view",
			xor(
				identifier("left"),
				identifier("right"),
				identifier("verso"),
				identifier("recto"),
				AUTO
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("flex-direction", new CssProperty(
			"flex-direction",
			xor(
				identifier("row"),
				identifier("row-reverse"),
				identifier("column"),
				identifier("column-reverse")
			),
			"row", false, false, false, null, false
		));
		// A bare NUMBER with initial "0"; flex near the end uses this validator as the first part
		// of its grow-shrink pair.
		dataMap.put("flex-grow", new CssProperty(
			"flex-grow",
			NUMBER,
			"0", false, false, false, null, false
		));
		dataMap.put("flex-shrink", new CssProperty(
			"flex-shrink",
			NUMBER,
			"1", false, false, false, null, false
		));
		dataMap.put("flex-wrap", new CssProperty(
			"flex-wrap",
			xor(
				identifier("nowrap"),
				identifier("wrap"),
				identifier("wrap-reverse")
			),
			"nowrap", false, false, false, null, false
		));
		// Besides the side keywords and NONE, "footnote" is a float value here.
		dataMap.put("float", new CssProperty(
			"float",
			xor(
				identifier("left"),
				identifier("right"),
				identifier("inline-start"),
				identifier("inline-end"),
				identifier("-ro-inline-start"),
				identifier("-ro-inline-end"),
				
				identifier("footnote"),
				NONE
			),
			"none", false, false, false, null, false
		));
		// A cross over family names and generic families with initial "serif"; font near the end
		// reuses this validator as its last, required part.
		dataMap.put("font-family", new CssProperty(
			"font-family",
			cross(
				xor(
					FAMILY_NAME,
					GENERIC_FAMILY
				)
			),
			"serif", true, false, false, null, false
		));
		// Size keywords, lengths and percentages with initial "medium"; font near the end reuses
		// this validator as its required size part.
		dataMap.put("font-size", new CssProperty(
			"font-size",
			xor(
				ABSOLUTE_SIZE,
				RELATIVE_SIZE,
				LENGTH,
				PERCENTAGE
			),
			"medium", true, false, false, null, false
		));
		dataMap.put("font-stretch", new CssProperty(
			"font-stretch",
			xor(
				identifier("normal"),
				identifier("ultra-condensed"),
				identifier("extra-condensed"),
				identifier("condensed"),
				identifier("semi-condensed"),
				identifier("semi-expanded"),
				identifier("expanded"),
				identifier("extra-expanded"),
				identifier("ultra-expanded")
			),
			"normal", true, false, false, null, false
		));
		dataMap.put("font-style", new CssProperty(
			"font-style",
			xor(
				identifier("normal"),
				identifier("italic"),
				identifier("oblique")
			),
			"normal", true, false, false, null, false
		));
		dataMap.put("font-variant", new CssProperty(
			"font-variant",
			xor(
				identifier("normal"),
				identifier("small-caps")
			),
			"normal", true, false, false, null, false
		));
		// Four keywords plus NUMERICAL_FONT_WEIGHT for numeric weights; font near the end includes
		// this validator among its optional leading parts.
		dataMap.put("font-weight", new CssProperty(
			"font-weight",
			xor(
				identifier("normal"),
				identifier("bold"),
				identifier("bolder"),
				identifier("lighter"),
				NUMERICAL_FONT_WEIGHT
			),
			"normal", true, false, false, null, false
		));
		// AUTO, length, percentage and the two intrinsic sizing keywords, with initial "auto";
		// width further down uses the same alternatives.
		dataMap.put("height", new CssProperty(
			"height",
			xor(
				AUTO,
				LENGTH,
				PERCENTAGE,
				
				identifier("min-content"),
				identifier("max-content")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("hyphenate-after", new CssProperty(
			"hyphenate-after",
			xor(
				INTEGER,
				AUTO
			),
			"auto", true, false, false, null, false
		));
		dataMap.put("hyphenate-before", new CssProperty(
			"hyphenate-before",
			xor(
				INTEGER,
				AUTO
			),
			"auto", true, false, false, null, false
		));
		dataMap.put("hyphenate-character", new CssProperty(
			"hyphenate-character",
			xor(
				STRING,
				AUTO
			),
			"auto", true, false, false, null, false
		));
		dataMap.put("hyphenate-resource", new CssProperty(
			"hyphenate-resource",
			xor(
				URL,
				AUTO
			),
			"auto", true, false, false, null, false
		));
		// NONE, "manual" or AUTO, but the initial value is "manual", not the first alternative.
		dataMap.put("hyphens", new CssProperty(
			"hyphens",
			xor(
				NONE,
				
				identifier("manual"),
				AUTO
			),
			"manual", true, false, false, null, false
		));
		dataMap.put("initial-page", new CssProperty(
			"initial-page",
			INTEGER,
			"1", false, false, false, null, true
		));
		// AUTO, a percentage or six fit keywords, with the final boolean true.
		dataMap.put("initial-zoom", new CssProperty(
			"initial-zoom",
			xor(
				AUTO,
				PERCENTAGE,
				identifier("fit-page"),
				identifier("fit-page-height"),
				identifier("fit-page-width"),
				identifier("fit-content"),
				identifier("fit-content-height"),
				identifier("fit-content-width")
			),
			"auto", false, false, false, null, true
		));
		// Shorthand with one or two values over inset-block-end and inset-block-start, both put
		// above among the logical offsets.
		dataMap.put("inset-block", new CssProperty(
			"inset-block",
			curly(
				xor(
					LENGTH,
					PERCENTAGE,
					AUTO
				),
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"inset-block-end",
								
								"inset-block-start"
							}, 
						false
		));
		dataMap.put("inset-inline", new CssProperty(
			"inset-inline",
			curly(
				xor(
					LENGTH,
					PERCENTAGE,
					AUTO
				),
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"inset-inline-end",
								
								"inset-inline-start"
							}, 
						false
		));
		dataMap.put("justify-content", new CssProperty(
			"justify-content",
			xor(
				identifier("normal"),
				
				identifier("flex-start"),
				identifier("flex-end"),
				identifier("center"),
				identifier("space-between"),
				identifier("space-around")
			),
			"normal", false, false, false, null, false
		));
		// The initial value "legacy" is the last alternative in the list, not the first.
		dataMap.put("justify-items", new CssProperty(
			"justify-items",
			xor(
				
				identifier("normal"),
				
				identifier("stretch"),
				
				identifier("center"),
				identifier("start"),
				identifier("end"),
				identifier("self-start"),
				identifier("self-end"),
				identifier("flex-start"),
				identifier("flex-end"),
				identifier("left"),
				identifier("right"),
				identifier("legacy")
			),
			"legacy", false, false, false, null, false
		));
		dataMap.put("justify-self", new CssProperty(
			"justify-self",
			xor(
				AUTO,
				
				identifier("normal"),
				
				identifier("stretch"),
				identifier("center"),
				identifier("start"),
				identifier("end"),
				identifier("self-start"),
				identifier("self-end"),
				identifier("left"),
				identifier("right")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("left", new CssProperty(
			"left",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("letter-spacing", new CssProperty(
			"letter-spacing",
			xor(
				identifier("normal"),
				LENGTH
			),
			"normal", true, false, false, null, false
		));
		// "normal", a number, a length or a percentage; font near the end reuses this validator in
		// its qm-wrapped "/" group, so in font: 12px/1.5 the "1.5" is checked here.
		dataMap.put("line-height", new CssProperty(
			"line-height",
			xor(
				identifier("normal"),
				NUMBER,
				LENGTH,
				PERCENTAGE
			),
			"normal", true, false, false, null, false
		));
		dataMap.put("list-style-image", new CssProperty(
			"list-style-image",
			xor(
				URI,
				NONE
			),
			"none", true, false, false, null, false
		));
		dataMap.put("list-style-position", new CssProperty(
			"list-style-position",
			xor(
				identifier("inside"),
				identifier("outside")
			),
			"outside", true, false, false, null, false
		));
		// The grammar offers COUNTER_STYLE or NONE, and the initial "disc" falls in the
		// COUNTER_STYLE branch.
		dataMap.put("list-style-type", new CssProperty(
			"list-style-type",
			xor(
				COUNTER_STYLE,
				NONE
			),
			"disc", true, false, false, null, false
		));
		// curly over length, percentage or AUTO with the bounds 1 and 4; as with border-color, the
		// array lists the four longhands alphabetically.
		dataMap.put("margin", new CssProperty(
			"margin",
			curly(
				xor(
					LENGTH,
					PERCENTAGE,
					AUTO
				),
				1,
				4
			),
			null, false, true, false, new String[]
							{
								"margin-bottom",
								
								"margin-left",
								
								"margin-right",
								
								"margin-top"
							}, 
						false
		));
		// One or two values over margin-bottom and margin-top, the physical longhands;
		// margin-inline below names the logical margin-inline-end and margin-inline-start instead.
		dataMap.put("margin-block", new CssProperty(
			"margin-block",
			curly(
				xor(
					LENGTH,
					PERCENTAGE,
					AUTO
				),
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"margin-bottom",
								
								"margin-top"
							}, 
						false
		));
		dataMap.put("margin-inline", new CssProperty(
			"margin-inline",
			curly(
				xor(
					LENGTH,
					PERCENTAGE,
					AUTO
				),
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"margin-inline-end",
								
								"margin-inline-start"
							}, 
						false
		));
		dataMap.put("margin-top", new CssProperty(
			"margin-top",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, false
		));
		dataMap.put("margin-right", new CssProperty(
			"margin-right",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, false
		));
		dataMap.put("margin-bottom", new CssProperty(
			"margin-bottom",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, false
		));
		dataMap.put("margin-left", new CssProperty(
			"margin-left",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"0", false, false, false, null, false
		));
		// NONE in place of AUTO, plus the length, percentage and intrinsic keywords;
		// max-block-size and max-inline-size near the end reuse max-width's validator.
		dataMap.put("max-height", new CssProperty(
			"max-height",
			xor(
				NONE,
				LENGTH,
				PERCENTAGE,
				
				identifier("min-content"),
				identifier("max-content")
			),
			"none", false, false, false, null, false
		));
		dataMap.put("max-width", new CssProperty(
			"max-width",
			xor(
				NONE,
				LENGTH,
				PERCENTAGE,
				
				identifier("min-content"),
				identifier("max-content")
			),
			"none", false, false, false, null, false
		));
		dataMap.put("min-height", new CssProperty(
			"min-height",
			xor(
				AUTO,
				LENGTH,
				PERCENTAGE,
				
				identifier("min-content"),
				identifier("max-content")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("min-width", new CssProperty(
			"min-width",
			xor(
				AUTO,
				LENGTH,
				PERCENTAGE,
				
				identifier("min-content"),
				identifier("max-content")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("object-fit", new CssProperty(
			"object-fit",
			xor(
				identifier("fill"),
				identifier("contain"),
				identifier("cover"),
				NONE,
				identifier("scale-down")
			),
			"fill", false, false, false, null, false
		));
		// The shared POSITION constant with initial "50% 50%", the same text as the
		// transform-origin initial values.
		dataMap.put("object-position", new CssProperty(
			"object-position",
			POSITION,
			"50% 50%", false, false, false, null, false
		));
		// The property uses ALPHAVALUE with initial "1"; the function table's separate "opacity"
		// entry has its own NULL, NUMBER or PERCENTAGE grammar.
		dataMap.put("opacity", new CssProperty(
			"opacity",
			ALPHAVALUE,
			"1", false, false, false, null, false
		));
		dataMap.put("order", new CssProperty(
			"order",
			INTEGER,
			"0", false, false, false, null, false
		));
		dataMap.put("orphans", new CssProperty(
			"orphans",
			INTEGER,
			"2", true, false, false, null, false
		));
		dataMap.put("outline-color", new CssProperty(
			"outline-color",
			COLOR,
			"currentColor", false, false, true, null, false
		));
		dataMap.put("outline-style", new CssProperty(
			"outline-style",
			BORDER_STYLE,
			"none", false, false, false, null, false
		));
		dataMap.put("outline-width", new CssProperty(
			"outline-width",
			BORDER_WIDTH,
			"medium", false, false, false, null, false
		));
		// Shorthand over overflow-x and overflow-y, using the same five keywords as those two
		// longhands below.
		dataMap.put("overflow", new CssProperty(
			"overflow",
			xor(
				identifier("visible"),
				identifier("hidden"),
				identifier("clip"),
				AUTO,
				identifier("scroll")
			),
			null, false, true, false, new String[]
							{
								"overflow-x",
								
								"overflow-y"
							}, 
						false
		));
		dataMap.put("overflow-wrap", new CssProperty(
			"overflow-wrap",
			xor(
				identifier("normal"),
				identifier("break-word"),
				identifier("anywhere")
			),
			"normal", true, false, false, null, false
		));
		dataMap.put("overflow-x", new CssProperty(
			"overflow-x",
			xor(
				identifier("visible"),
				identifier("hidden"),
				identifier("clip"),
				AUTO,
				identifier("scroll")
			),
			"visible", false, false, false, null, false
		));
		dataMap.put("overflow-y", new CssProperty(
			"overflow-y",
			xor(
				identifier("visible"),
				identifier("hidden"),
				identifier("clip"),
				AUTO,
				identifier("scroll")
			),
			"visible", false, false, false, null, false
		));
		// curly over PADDING_WIDTH with the bounds 1 and 4 and the four physical padding
		// longhands.
		dataMap.put("padding", new CssProperty(
			"padding",
			curly(
				PADDING_WIDTH
				,
				1,
				4
			),
			null, false, true, false, new String[]
							{
								"padding-bottom",
								
								"padding-left",
								
								"padding-right",
								
								"padding-top"
							}, 
						false
		));
		dataMap.put("padding-block", new CssProperty(
			"padding-block",
			curly(
				PADDING_WIDTH
				,
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"padding-bottom",
								
								"padding-top"
							}, 
						false
		));
		dataMap.put("padding-inline", new CssProperty(
			"padding-inline",
			curly(
				PADDING_WIDTH
				,
				1,
				2
			),
			null, false, true, false, new String[]
							{
								"padding-inline-end",
								
								"padding-inline-start"
							}, 
						false
		));
		dataMap.put("padding-top", new CssProperty(
			"padding-top",
			PADDING_WIDTH,
			"0", false, false, false, null, false
		));
		dataMap.put("padding-right", new CssProperty(
			"padding-right",
			PADDING_WIDTH,
			"0", false, false, false, null, false
		));
		dataMap.put("padding-bottom", new CssProperty(
			"padding-bottom",
			PADDING_WIDTH,
			"0", false, false, false, null, false
		));
		dataMap.put("padding-left", new CssProperty(
			"padding-left",
			PADDING_WIDTH,
			"0", false, false, false, null, false
		));
		dataMap.put("page", new CssProperty(
			"page",
			xor(
				AUTO,
				IDENTIFIER
			),
			"auto", false, false, false, null, false
		));
		// A legacy shorthand whose only longhand is break-before; its five keywords all appear in
		// break-before's grammar.
		dataMap.put("page-break-before", new CssProperty(
			"page-break-before",
			xor(
				AUTO,
				identifier("always"),
				identifier("avoid"),
				identifier("left"),
				identifier("right")
			),
			null, false, true, false, new String[]
							{
								"break-before"
							}, 
						false
		));
		dataMap.put("page-break-after", new CssProperty(
			"page-break-after",
			xor(
				AUTO,
				identifier("always"),
				identifier("avoid"),
				identifier("left"),
				identifier("right")
			),
			null, false, true, false, new String[]
							{
								"break-after"
							}, 
						false
		));
		dataMap.put("page-break-inside", new CssProperty(
			"page-break-inside",
			xor(
				identifier("avoid"),
				AUTO
			),
			null, false, true, false, new String[]
							{
								"break-inside"
							}, 
						false
		));
		// AUTO, or a count and a unit separated by a space: the first part is a number or one of
		// "single", "one", "two", the second one of four column or page words.
		dataMap.put("page-layout", new CssProperty(
			"page-layout",
			xor(
				AUTO,
				abreast(
					" ", true, new CssValidator[]{
					xor(
						NUMBER,
						identifier("single"),
						identifier("one"),
						identifier("two")
					),
					xor(
						identifier("column"),
						identifier("columns"),
						identifier("page"),
						identifier("pages")
					)
				})
			),
			"auto", false, false, false, null, true
		));
		dataMap.put("pages-counter-offset", new CssProperty(
			"pages-counter-offset",
			INTEGER,
			"0", false, false, false, null, true
		));
		// NONE, or a string and an EVENT followed by an asterisk over further comma-led
		// string-event pairs.
		dataMap.put("pdf-script-action", new CssProperty(
			"pdf-script-action",
			xor(
				NONE,
				abreast(
					" ", true, new CssValidator[]{
					STRING,
					EVENT,
					asterisk(
						abreast(
							",", new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								STRING,
								EVENT
							})
						})
					)
				})
			),
			"none", false, false, false, null, true
		));
		dataMap.put("pdf-shape-optimization", new CssProperty(
			"pdf-shape-optimization",
			xor(
				NONE,
				identifier("visual")
			),
			"visual", false, false, false, null, true
		));
		// Four position keywords and a running(...) call; the "running" function entry takes a
		// single IDENTIFIER.
		dataMap.put("position", new CssProperty(
			"position",
			xor(
				identifier("static"),
				identifier("relative"),
				identifier("absolute"),
				identifier("fixed"),
				function(
					"running"
				)
			),
			"static", false, false, false, null, false
		));
		dataMap.put("right", new CssProperty(
			"right",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		// AUTO, one or two lengths, or a page size with optional orientation; the -ro- page-size
		// entries above share this shape.
		dataMap.put("size", new CssProperty(
			"size",
			xor(
				AUTO,
				curly(
					LENGTH,
					1,
					2
				),
				or(
					PAGE_SIZE
					,
					xor(
						identifier("portrait"),
						identifier("landscape")
					)
				)
			),
			"auto", false, false, false, null, false
		));
		// A cross over sources, each either a URL with a qm-wrapped format(...) call or a
		// FONT_FACE_NAME; the initial value is the text "N/A" and the final boolean is true.
		dataMap.put("src", new CssProperty(
			"src",
			cross(
				xor(
					abreast(
						" ", true, new CssValidator[]{
						URL,
						qm(
							function(
								"format"
							)
						)
					}),
					FONT_FACE_NAME
				)
			),
			"N/A", false, false, false, null, true
		));
		// A cross over groups of an identifier and a plus of alternatives; the first alternative
		// is itself a plus over content items, so a plus sits directly inside a plus.
		dataMap.put("string-set", new CssProperty(
			"string-set",
			xor(
				cross(
					abreast(
						" ", true, new CssValidator[]{
						IDENTIFIER,
						plus(
							xor(
								plus(
									xor(
										STRING,
										QUOTE,
										function(
											"counter"
										),
										function(
											"counters"
										),
										function(
											"content"
										),
										function(
											"target-text"
										),
										function(
											"target-counters"
										),
										function(
											"target-counter"
										)
									)
								),
								identifier("self"),
								identifier("before"),
								identifier("after"),
								identifier("first-letter")
							)
						)
					})
				),
				NONE
			),
			"none", false, false, false, null, false
		));
		dataMap.put("table-layout", new CssProperty(
			"table-layout",
			xor(
				AUTO,
				identifier("fixed")
			),
			"auto", false, false, false, null, false
		));
		// Shorthand with the first and second booleans both set, expanding to text-align-all and
		// text-align-last. It accepts "justify-all", which does not appear among the
		// text-align-all keywords below.
		dataMap.put("text-align", new CssProperty(
			"text-align",
			xor(
				identifier("start"),
				identifier("end"),
				identifier("left"),
				identifier("right"),
				identifier("center"),
				identifier("justify"),
				identifier("match-parent"),
				identifier("justify-all")
			),
			null, true, true, false, new String[]
							{
								"text-align-all",
								
								"text-align-last"
							}, 
						false
		));
		dataMap.put("text-align-all", new CssProperty(
			"text-align-all",
			xor(
				identifier("start"),
				identifier("end"),
				identifier("left"),
				identifier("right"),
				identifier("center"),
				identifier("justify"),
				identifier("match-parent")
			),
			"start", true, false, false, null, false
		));
		dataMap.put("text-align-last", new CssProperty(
			"text-align-last",
			xor(
				AUTO,
				identifier("start"),
				identifier("end"),
				identifier("left"),
				identifier("right"),
				identifier("center"),
				identifier("justify")
			),
			"auto", true, false, false, null, false
		));
		// An or of three parts: line keywords (NONE or an or over four line kinds), a color, and a
		// style keyword; the third boolean is set because of COLOR.
		dataMap.put("text-decoration", new CssProperty(
			"text-decoration",
			or(
				xor(
					NONE,
					or(
						identifier("underline"),
						identifier("overline"),
						identifier("line-through"),
						identifier("blink")
					)
				),
				COLOR
				,
				xor(
					identifier("solid"),
					identifier("double"),
					identifier("dotted"),
					identifier("dashed"),
					identifier("wavy")
				)
			),
			"none", false, false, true, null, false
		));
		dataMap.put("text-indent", new CssProperty(
			"text-indent",
			xor(
				LENGTH,
				PERCENTAGE
			),
			"0", true, false, false, null, false
		));
		dataMap.put("text-overflow", new CssProperty(
			"text-overflow",
			xor(
				identifier("clip"),
				identifier("ellipsis")
			),
			"clip", false, false, false, null, false
		));
		// NONE or a cross over shadows, each an and of two or three lengths and a qm-wrapped
		// color; compared with box-shadow it has no "inset" and a smaller length count.
		dataMap.put("text-shadow", new CssProperty(
			"text-shadow",
			xor(
				NONE,
				cross(
					and(
						curly(
							LENGTH,
							2,
							3
						),
						qm(
							COLOR
						)
					)
				)
			),
			"none", true, false, true, null, false
		));
		dataMap.put("text-transform", new CssProperty(
			"text-transform",
			xor(
				identifier("capitalize"),
				identifier("uppercase"),
				identifier("lowercase"),
				NONE
			),
			"none", true, false, false, null, false
		));
		dataMap.put("top", new CssProperty(
			"top",
			xor(
				LENGTH,
				PERCENTAGE,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("transform", new CssProperty(
			"transform",
			xor(
				NONE,
				plus(
					TRANSFORM_FUNCTION
				)
			),
			"none", false, false, false, null, false
		));
		// Same alternatives as -ro-transform-origin above, but the two-part form uses and instead
		// of abreast.
		dataMap.put("transform-origin", new CssProperty(
			"transform-origin",
			xor(
				and(
					xor(
						PERCENTAGE,
						LENGTH,
						identifier("left"),
						identifier("center"),
						identifier("right")
					),
					xor(
						PERCENTAGE,
						LENGTH,
						identifier("top"),
						identifier("center"),
						identifier("bottom")
					)
				),
				xor(
					PERCENTAGE,
					LENGTH,
					identifier("left"),
					identifier("center"),
					identifier("right"),
					identifier("top"),
					identifier("bottom")
				)
			),
			"50% 50%", false, false, false, null, false
		));
		dataMap.put("unicode-bidi", new CssProperty(
			"unicode-bidi",
			xor(
				identifier("normal"),
				identifier("embed"),
				identifier("isolate"),
				identifier("bidi-override"),
				identifier("isolate-override"),
				identifier("plaintext")
			),
			"normal", false, false, false, null, false
		));
		dataMap.put("vertical-align", new CssProperty(
			"vertical-align",
			xor(
				identifier("baseline"),
				identifier("sub"),
				identifier("super"),
				identifier("top"),
				identifier("text-top"),
				identifier("middle"),
				identifier("bottom"),
				identifier("text-bottom"),
				PERCENTAGE,
				LENGTH
			),
			"baseline", false, false, false, null, false
		));
		dataMap.put("visibility", new CssProperty(
			"visibility",
			xor(
				identifier("visible"),
				identifier("hidden"),
				identifier("collapse")
			),
			"visible", true, false, false, null, false
		));
		dataMap.put("white-space", new CssProperty(
			"white-space",
			xor(
				identifier("normal"),
				identifier("pre"),
				identifier("nowrap"),
				identifier("pre-wrap"),
				identifier("pre-line")
			),
			"normal", true, false, false, null, false
		));
		dataMap.put("widows", new CssProperty(
			"widows",
			INTEGER,
			"2", true, false, false, null, false
		));
		// AUTO, length, percentage and the two intrinsic keywords; block-size, inline-size and
		// flex-basis near the end take this entry's validator, so it must be put before them.
		dataMap.put("width", new CssProperty(
			"width",
			xor(
				AUTO,
				LENGTH,
				PERCENTAGE,
				
				identifier("min-content"),
				identifier("max-content")
			),
			"auto", false, false, false, null, false
		));
		dataMap.put("word-spacing", new CssProperty(
			"word-spacing",
			xor(
				identifier("normal"),
				LENGTH,
				PERCENTAGE
			),
			"normal", true, false, false, null, false
		));
		// Shorthand-style alias whose only longhand is overflow-wrap; the three keywords match
		// overflow-wrap's list.
		dataMap.put("word-wrap", new CssProperty(
			"word-wrap",
			xor(
				identifier("normal"),
				identifier("break-word"),
				identifier("anywhere")
			),
			null, true, true, false, new String[]
							{
								"overflow-wrap"
							}, 
						false
		));
		dataMap.put("z-index", new CssProperty(
			"z-index",
			xor(
				INTEGER,
				AUTO
			),
			"auto", false, false, false, null, false
		));
		// From here on each grammar reuses validators of entries already in dataMap through
		// get(...).getValidator(). HashMap.get returns null for a key not yet put, and calling
		// getValidator on that null throws a NullPointerException, so these puts must stay after
		// the entries they name.
		dataMap.put("-ro-column-rule", new CssProperty(
			"-ro-column-rule",
			or(
				dataMap.get("column-rule-width").getValidator(),
				dataMap.get("column-rule-style").getValidator(),
				dataMap.get("column-rule-color").getValidator()
			),
			null, false, true, true, new String[]
							{
								"-ro-column-rule-color",
								
								"-ro-column-rule-style",
								
								"-ro-column-rule-width"
							}, 
						false
		));
		// Wraps display's whole validator in an xor with AUTO, so every display keyword is valid
		// here as well.
		dataMap.put("-ro-display", new CssProperty(
			"-ro-display",
			xor(
				AUTO,
				dataMap.get("display").getValidator()
			),
			"auto", false, false, false, null, false
		));
		// Takes text-align-last's validator as is, with the same initial "auto" and the first
		// boolean set.
		dataMap.put("-ro-text-align-last", new CssProperty(
			"-ro-text-align-last",
			dataMap.get("text-align-last").getValidator(),
			"auto", true, false, false, null, false
		));
		// Takes width's validator, so block-size accepts exactly what width accepts; the final
		// boolean is true here while it is false on width.
		dataMap.put("block-size", new CssProperty(
			"block-size",
			dataMap.get("width").getValidator(),
			"auto", false, false, false, null, true
		));
		dataMap.put("column-rule", new CssProperty(
			"column-rule",
			or(
				dataMap.get("column-rule-width").getValidator(),
				dataMap.get("column-rule-style").getValidator(),
				dataMap.get("column-rule-color").getValidator()
			),
			null, false, true, true, new String[]
							{
								"column-rule-color",
								
								"column-rule-style",
								
								"column-rule-width"
							}, 
						false
		));
		// Adds "content" in front of width's validator; flex below reads this entry by name, so
		// this put has to come before flex.
		dataMap.put("flex-basis", new CssProperty(
			"flex-basis",
			xor(
				identifier("content"),
				dataMap.get("width").getValidator()
			),
			"auto", false, false, false, null, false
		));
		// An or of flex-direction's and flex-wrap's validators, with those two as the longhands;
		// the first boolean is set on this entry.
		dataMap.put("flex-flow", new CssProperty(
			"flex-flow",
			or(
				dataMap.get("flex-direction").getValidator(),
				dataMap.get("flex-wrap").getValidator()
			),
			null, true, true, false, new String[]
							{
								"flex-direction",
								
								"flex-wrap"
							}, 
						false
		));
		// Assembled from seven earlier validators: a qm-wrapped or over style, variant, weight and
		// stretch, then the size, then a qm-wrapped "/" line-height group, then the family list.
		// In font: italic 12px/1.5 serif, "italic" matches the first group, "12px" the size,
		// "/1.5" the line-height group and "serif" the family.
		dataMap.put("font", new CssProperty(
			"font",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					or(
						dataMap.get("font-style").getValidator(),
						dataMap.get("font-variant").getValidator(),
						dataMap.get("font-weight").getValidator(),
						dataMap.get("font-stretch").getValidator()
					)
				),
				dataMap.get("font-size").getValidator(),
				qm(
					abreast(
						"/", new CssValidator[]{
						dataMap.get("line-height").getValidator()
					})
				),
				dataMap.get("font-family").getValidator()
			}),
			null, false, true, false, new String[]
							{
								"font-family",
								
								"font-size",
								
								"font-stretch",
								
								"font-style",
								
								"font-variant",
								
								"font-weight",
								
								"line-height"
							}, 
						false
		));
		dataMap.put("inline-size", new CssProperty(
			"inline-size",
			dataMap.get("width").getValidator(),
			"auto", false, false, false, null, true
		));
		// An or over the type, position and image validators, which lets the three parts appear
		// together; the first boolean is set as on the three longhands.
		dataMap.put("list-style", new CssProperty(
			"list-style",
			or(
				dataMap.get("list-style-type").getValidator(),
				dataMap.get("list-style-position").getValidator(),
				dataMap.get("list-style-image").getValidator()
			),
			null, true, true, false, new String[]
							{
								"list-style-image",
								
								"list-style-position",
								
								"list-style-type"
							}, 
						false
		));
		// Logical max and min sizes reuse max-width's and min-width's validators and set the final
		// boolean to true.
		dataMap.put("max-block-size", new CssProperty(
			"max-block-size",
			dataMap.get("max-width").getValidator(),
			"none", false, false, false, null, true
		));
		dataMap.put("max-inline-size", new CssProperty(
			"max-inline-size",
			dataMap.get("max-width").getValidator(),
			"none", false, false, false, null, true
		));
		dataMap.put("min-block-size", new CssProperty(
			"min-block-size",
			dataMap.get("min-width").getValidator(),
			"auto", false, false, false, null, true
		));
		dataMap.put("min-inline-size", new CssProperty(
			"min-inline-size",
			dataMap.get("min-width").getValidator(),
			"auto", false, false, false, null, true
		));
		// An or over the color, style and width validators of the outline longhands; the third
		// boolean is set because the color validator is among them.
		dataMap.put("outline", new CssProperty(
			"outline",
			or(
				dataMap.get("outline-color").getValidator(),
				dataMap.get("outline-style").getValidator(),
				dataMap.get("outline-width").getValidator()
			),
			null, false, true, true, new String[]
							{
								"outline-color",
								
								"outline-style",
								
								"outline-width"
							}, 
						false
		));
		// align-content's validator followed by a qm-wrapped justify-content validator;
		// place-items and place-self below follow the same pattern with their own pair.
		dataMap.put("place-content", new CssProperty(
			"place-content",
			abreast(
				" ", true, new CssValidator[]{
				dataMap.get("align-content").getValidator(),
				qm(
					dataMap.get("justify-content").getValidator()
				)
			}),
			null, false, true, false, new String[]
							{
								"align-content",
								
								"justify-content"
							}, 
						false
		));
		dataMap.put("place-items", new CssProperty(
			"place-items",
			abreast(
				" ", true, new CssValidator[]{
				dataMap.get("align-items").getValidator(),
				qm(
					dataMap.get("justify-items").getValidator()
				)
			}),
			null, false, true, false, new String[]
							{
								"align-items",
								
								"justify-items"
							}, 
						false
		));
		dataMap.put("place-self", new CssProperty(
			"place-self",
			abreast(
				" ", true, new CssValidator[]{
				dataMap.get("align-self").getValidator(),
				qm(
					dataMap.get("justify-self").getValidator()
				)
			}),
			null, false, true, false, new String[]
							{
								"align-self",
								
								"justify-self"
							}, 
						false
		));
		// An unprefixed name that takes -ro-priority's validator and repeats its initial "0" and
		// final boolean.
		dataMap.put("ro-priority", new CssProperty(
			"ro-priority",
			dataMap.get("-ro-priority").getValidator(),
			"0", false, false, false, null, true
		));
		// NONE, or an or between a grow-shrink pair and flex-basis's validator. It reads
		// flex-basis, flex-grow and flex-shrink from the map, all put earlier, so it has to stay
		// the last put in this method.
		dataMap.put("flex", new CssProperty(
			"flex",
			xor(
				NONE,
				or(
					abreast(
						" ", true, new CssValidator[]{
						dataMap.get("flex-grow").getValidator(),
						qm(
							dataMap.get("flex-shrink").getValidator()
						)
					}),
					dataMap.get("flex-basis").getValidator()
				)
			),
			null, false, true, false, new String[]
							{
								"flex-basis",
								
								"flex-grow",
								
								"flex-shrink"
							}, 
						false
		));
		// Hands the caller a plain mutable HashMap; nothing here keeps a reference, so later
		// changes by the caller affect only the caller's copy.
		return dataMap;
	}

	/**
	 * Generate the initial function data map.
	 * 
	 * @return the function map
	 */
	public static final HashMap<String, CssFunction> initFunctionMap() {
		// A separate, new map for functions; the key is the function name without parentheses and
		// the value holds the argument grammar.
		HashMap<String, CssFunction> dataMap = new HashMap<String, CssFunction>();
		// An identifier, a qm-wrapped second identifier, then a qm-wrapped comma-led identifier.
		dataMap.put("-ro-attr", new CssFunction(
			"-ro-attr",
			abreast(
				" ", true, new CssValidator[]{
				IDENTIFIER,
				qm(
					IDENTIFIER
				),
				qm(
					abreast(
						",", new CssValidator[]{
						IDENTIFIER
					})
				)
			})
		));
		dataMap.put("-ro-contextcolor", new CssFunction(
			"-ro-contextcolor",
			STRING
		));
		// -ro-equal, -ro-greater and -ro-less each take one INTEGER; they are the functions named
		// in the -ro-counter-set grammar.
		dataMap.put("-ro-equal", new CssFunction(
			"-ro-equal",
			INTEGER
		));
		dataMap.put("-ro-greater", new CssFunction(
			"-ro-greater",
			INTEGER
		));
		dataMap.put("-ro-less", new CssFunction(
			"-ro-less",
			INTEGER
		));
		dataMap.put("-ro-section-description", new CssFunction(
			"-ro-section-description",
			STRING
		));
		dataMap.put("applicationvalue", new CssFunction(
			"applicationvalue",
			STRING
		));
		// NULL is the first alternative, as in most filter entries below; the second is a length
		// with an optional comma-led second length.
		dataMap.put("blur", new CssFunction(
			"blur",
			xor(
				NULL,
				
				abreast(
					" ", true, new CssValidator[]{
					LENGTH,
					qm(
						abreast(
							",", new CssValidator[]{
							LENGTH
						})
					)
				})
			)
		));
		dataMap.put("brightness", new CssFunction(
			"brightness",
			xor(
				NULL,
				NUMBER,
				PERCENTAGE
			)
		));
		// A comma-led NUMBER-or-PERCENTAGE group inside curly with the bounds 4 and 5; the
		// -ro-marks-color initial value passes four percentages.
		dataMap.put("cmyk", new CssFunction(
			"cmyk",
			curly(
				abreast(
					",", new CssValidator[]{
					xor(
						NUMBER,
						PERCENTAGE
					)
				}),
				4,
				5
			)
		));
		// NULL or one of four keywords; "text" is the keyword the -ro-bookmark-label initial value
		// content(text) depends on.
		dataMap.put("content", new CssFunction(
			"content",
			xor(
				NULL,
				
				identifier("text"),
				identifier("before"),
				identifier("after"),
				identifier("first-letter")
			)
		));
		dataMap.put("contrast", new CssFunction(
			"contrast",
			xor(
				NULL,
				NUMBER,
				PERCENTAGE
			)
		));
		// counter takes an identifier and an optional comma-led style; counters below uses "," as
		// its own abreast separator and adds a required STRING between the identifier and the
		// style.
		dataMap.put("counter", new CssFunction(
			"counter",
			abreast(
				" ", true, new CssValidator[]{
				IDENTIFIER,
				qm(
					abreast(
						",", new CssValidator[]{
						xor(
							
							COUNTER_STYLE,
							NONE
						)
					})
				)
			})
		));
		dataMap.put("counters", new CssFunction(
			"counters",
			abreast(
				",", true, new CssValidator[]{
				IDENTIFIER,
				STRING,
				qm(
					abreast(
						",", new CssValidator[]{
						xor(
							
							COUNTER_STYLE,
							NONE
						)
					})
				)
			})
		));
		// An identifier with an optional comma-led position keyword; the "string" entry further
		// down uses the identical expression.
		dataMap.put("element", new CssFunction(
			"element",
			abreast(
				" ", true, new CssValidator[]{
				IDENTIFIER,
				qm(
					abreast(
						",", new CssValidator[]{
						xor(
							identifier("first"),
							identifier("start"),
							identifier("last"),
							identifier("first-except")
						)
					})
				)
			})
		));
		dataMap.put("format", new CssFunction(
			"format",
			STRING
		));
		// gray and grey below are two keys with the same grammar: a NUMBER and an optional
		// comma-led ALPHAVALUE.
		dataMap.put("gray", new CssFunction(
			"gray",
			abreast(
				" ", true, new CssValidator[]{
				NUMBER,
				qm(
					abreast(
						",", new CssValidator[]{
						ALPHAVALUE
					})
				)
			})
		));
		dataMap.put("grey", new CssFunction(
			"grey",
			abreast(
				" ", true, new CssValidator[]{
				NUMBER,
				qm(
					abreast(
						",", new CssValidator[]{
						ALPHAVALUE
					})
				)
			})
		));
		dataMap.put("grayscale", new CssFunction(
			"grayscale",
			xor(
				NULL,
				NUMBER,
				PERCENTAGE
			)
		));
		// A hue as NUMBER or ANGLE followed by two percentages, with "," given to abreast; hsla
		// below adds an ALPHAVALUE as the fourth part.
		dataMap.put("hsl", new CssFunction(
			"hsl",
			abreast(
				",", true, new CssValidator[]{
				xor(
					NUMBER,
					ANGLE
				),
				PERCENTAGE,
				PERCENTAGE
			})
		));
		dataMap.put("hsla", new CssFunction(
			"hsla",
			abreast(
				",", true, new CssValidator[]{
				xor(
					NUMBER,
					ANGLE
				),
				PERCENTAGE,
				PERCENTAGE,
				ALPHAVALUE
			})
		));
		dataMap.put("hue-rotate", new CssFunction(
			"hue-rotate",
			xor(
				NULL,
				ANGLE
			)
		));
		dataMap.put("invert", new CssFunction(
			"invert",
			xor(
				NULL,
				NUMBER,
				PERCENTAGE
			)
		));
		// One NUMBER or PERCENTAGE with no NULL alternative, unlike the filter functions.
		dataMap.put("jpeg", new CssFunction(
			"jpeg",
			xor(
				NUMBER,
				PERCENTAGE
			)
		));
		dataMap.put("leader", new CssFunction(
			"leader",
			xor(
				xor(
					identifier("dotted"),
					identifier("solid"),
					identifier("space")
				),
				STRING
			)
		));
		dataMap.put("local", new CssFunction(
			"local",
			STRING
		));
		// The only grammar is the NULL constant.
		dataMap.put("lossless", new CssFunction(
			"lossless",
			
			NULL
		));
		// One NUMBER followed by curly over a comma-led NUMBER with the bounds 5 and 5, so the
		// count is 1 + 5 = 6 numbers, the six values of a CSS matrix(...).
		dataMap.put("matrix", new CssFunction(
			"matrix",
			abreast(
				" ", true, new CssValidator[]{
				NUMBER,
				curly(
					abreast(
						",", new CssValidator[]{
						NUMBER
					}),
					5,
					5
				)
			})
		));
		dataMap.put("opacity", new CssFunction(
			"opacity",
			xor(
				NULL,
				NUMBER,
				PERCENTAGE
			)
		));
		// Exactly four parts given to a "," abreast, each a length or AUTO.
		dataMap.put("rect", new CssFunction(
			"rect",
			abreast(
				",", true, new CssValidator[]{
				xor(
					LENGTH,
					AUTO
				),
				xor(
					LENGTH,
					AUTO
				),
				xor(
					LENGTH,
					AUTO
				),
				xor(
					LENGTH,
					AUTO
				)
			})
		));
		// curly here gets a single bound, 3, around a comma-led integer-or-percentage group; rgba
		// below wraps the same expression and follows it with an ALPHAVALUE.
		dataMap.put("rgb", new CssFunction(
			"rgb",
			curly(
				abreast(
					",", new CssValidator[]{
					xor(
						INTEGER,
						PERCENTAGE
					)
				}),
				3
			)
		));
		dataMap.put("rgba", new CssFunction(
			"rgba",
			abreast(
				",", true, new CssValidator[]{
				curly(
					abreast(
						",", new CssValidator[]{
						xor(
							INTEGER,
							PERCENTAGE
						)
					}),
					3
				),
				ALPHAVALUE
			})
		));
		// An ANGLE, then a qm-wrapped comma-led pair of lengths.
		dataMap.put("rotate", new CssFunction(
			"rotate",
			abreast(
				" ", true, new CssValidator[]{
				ANGLE,
				qm(
					abreast(
						",", new CssValidator[]{
						abreast(
							",", true, new CssValidator[]{
							LENGTH,
							LENGTH
						})
					})
				)
			})
		));
		dataMap.put("running", new CssFunction(
			"running",
			IDENTIFIER
		));
		dataMap.put("saturate", new CssFunction(
			"saturate",
			xor(
				NULL,
				NUMBER,
				PERCENTAGE
			)
		));
		dataMap.put("scale", new CssFunction(
			"scale",
			abreast(
				" ", true, new CssValidator[]{
				NUMBER,
				qm(
					abreast(
						",", new CssValidator[]{
						NUMBER
					})
				)
			})
		));
		dataMap.put("scalex", new CssFunction(
			"scalex",
			NUMBER
		));
		dataMap.put("scaley", new CssFunction(
			"scaley",
			NUMBER
		));
		dataMap.put("sepia", new CssFunction(
			"sepia",
			xor(
				NULL,
				NUMBER,
				PERCENTAGE
			)
		));
		// skew accepts ANGLE or ZERO for each of up to two parts; skewx and skewy below take one
		// ANGLE-or-ZERO each.
		dataMap.put("skew", new CssFunction(
			"skew",
			abreast(
				" ", true, new CssValidator[]{
				xor(
					ANGLE,
					ZERO
				),
				qm(
					abreast(
						",", new CssValidator[]{
						xor(
							ANGLE,
							ZERO
						)
					})
				)
			})
		));
		dataMap.put("skewx", new CssFunction(
			"skewx",
			xor(
				ANGLE,
				ZERO
			)
		));
		dataMap.put("skewy", new CssFunction(
			"skewy",
			xor(
				ANGLE,
				ZERO
			)
		));
		dataMap.put("string", new CssFunction(
			"string",
			abreast(
				" ", true, new CssValidator[]{
				IDENTIFIER,
				qm(
					abreast(
						",", new CssValidator[]{
						xor(
							identifier("first"),
							identifier("start"),
							identifier("last"),
							identifier("first-except")
						)
					})
				)
			})
		));
		// A target as STRING or URL, a counter identifier and an optional comma-led COUNTER_STYLE;
		// target-counters below adds a required STRING after the identifier.
		dataMap.put("target-counter", new CssFunction(
			"target-counter",
			abreast(
				",", true, new CssValidator[]{
				xor(
					STRING,
					URL
				),
				IDENTIFIER,
				qm(
					abreast(
						",", new CssValidator[]{
						COUNTER_STYLE
					})
				)
			})
		));
		dataMap.put("target-counters", new CssFunction(
			"target-counters",
			abreast(
				",", true, new CssValidator[]{
				xor(
					STRING,
					URL
				),
				IDENTIFIER,
				STRING,
				qm(
					abreast(
						",", new CssValidator[]{
						COUNTER_STYLE
					})
				)
			})
		));
		// A target as STRING or URL with an optional comma-led keyword naming which part of the
		// target to use.
		dataMap.put("target-text", new CssFunction(
			"target-text",
			abreast(
				" ", true, new CssValidator[]{
				xor(
					STRING,
					URL
				),
				qm(
					abreast(
						",", new CssValidator[]{
						xor(
							identifier("content"),
							identifier("before"),
							identifier("after"),
							identifier("first-letter")
						)
					})
				)
			})
		));
		// translate takes one or two length-or-percentage values; translatex and translatey below
		// take exactly one.
		dataMap.put("translate", new CssFunction(
			"translate",
			abreast(
				" ", true, new CssValidator[]{
				xor(
					LENGTH,
					PERCENTAGE
				),
				qm(
					abreast(
						",", new CssValidator[]{
						xor(
							LENGTH,
							PERCENTAGE
						)
					})
				)
			})
		));
		dataMap.put("translatex", new CssFunction(
			"translatex",
			xor(
				LENGTH,
				PERCENTAGE
			)
		));
		dataMap.put("translatey", new CssFunction(
			"translatey",
			xor(
				LENGTH,
				PERCENTAGE
			)
		));
		// url(...) takes a STRING; xhtml and xhtmlurl below accept either a STRING or a url(...)
		// call.
		dataMap.put("url", new CssFunction(
			"url",
			STRING
		));
		// The only entry built with a null grammar instead of a validator or the NULL constant.
		dataMap.put("var", new CssFunction(
			"var",
			
			null
		));
		dataMap.put("xhtml", new CssFunction(
			"xhtml",
			xor(
				STRING,
				function(
					"url"
				)
			)
		));
		dataMap.put("xhtmlurl", new CssFunction(
			"xhtmlurl",
			xor(
				STRING,
				function(
					"url"
				)
			)
		));
		// An optional direction, an ANGLE or "to" with SIDE_OR_CORNER, then a cross over
		// COLOR_STOP; linear-gradient further down uses the same expression.
		dataMap.put("-ro-linear-gradient", new CssFunction(
			"-ro-linear-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					abreast(
						",", true, new CssValidator[]{
						xor(
							ANGLE,
							abreast(
								" ", true, new CssValidator[]{
								identifier("to"),
								SIDE_OR_CORNER
							})
						)
					})
				),
				cross(
					COLOR_STOP
				)
			})
		));
		// An optional shape part chosen from four forms (circle or length, ellipse or two
		// lengths/percentages, shape keyword with EXTENT_KEYWORD, or "at" with a position alone),
		// each with an optional "at" position. Then one COLOR_STOP and a plus over comma-led
		// COLOR_STOPs, which makes at least two stops required.
		dataMap.put("-ro-radial-gradient", new CssFunction(
			"-ro-radial-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					xor(
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("circle"),
									LENGTH
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("ellipse"),
									curly(
										xor(
											LENGTH,
											PERCENTAGE
										),
										2
									)
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									xor(
										identifier("circle"),
										identifier("ellipse")
									),
									EXTENT_KEYWORD
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								identifier("at"),
								POSITION
							})
						})
					)
				),
				COLOR_STOP,
				plus(
					abreast(
						",", new CssValidator[]{
						COLOR_STOP
					})
				)
			})
		));
		// Unlike -ro-linear-gradient, the stops are one COLOR_STOP followed by a plus over
		// comma-led stops instead of a cross over COLOR_STOP.
		dataMap.put("-ro-repeating-linear-gradient", new CssFunction(
			"-ro-repeating-linear-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					abreast(
						",", true, new CssValidator[]{
						xor(
							ANGLE,
							abreast(
								" ", true, new CssValidator[]{
								identifier("to"),
								SIDE_OR_CORNER
							})
						)
					})
				),
				COLOR_STOP,
				plus(
					abreast(
						",", new CssValidator[]{
						COLOR_STOP
					})
				)
			})
		));
		// Same grammar as -ro-radial-gradient; the four radial entries in this table repeat one
		// expression in full.
		dataMap.put("-ro-repeating-radial-gradient", new CssFunction(
			"-ro-repeating-radial-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					xor(
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("circle"),
									LENGTH
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("ellipse"),
									curly(
										xor(
											LENGTH,
											PERCENTAGE
										),
										2
									)
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									xor(
										identifier("circle"),
										identifier("ellipse")
									),
									EXTENT_KEYWORD
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								identifier("at"),
								POSITION
							})
						})
					)
				),
				COLOR_STOP,
				plus(
					abreast(
						",", new CssValidator[]{
						COLOR_STOP
					})
				)
			})
		));
		// A name as STRING or IDENTIFIER, a NUMBER and a COLOR, joined by ","; -ro-spot below has
		// the identical grammar.
		dataMap.put("-ro-separation", new CssFunction(
			"-ro-separation",
			abreast(
				",", true, new CssValidator[]{
				xor(
					STRING,
					IDENTIFIER
				),
				NUMBER,
				COLOR
			})
		));
		dataMap.put("-ro-spot", new CssFunction(
			"-ro-spot",
			abreast(
				",", true, new CssValidator[]{
				xor(
					STRING,
					IDENTIFIER
				),
				NUMBER,
				COLOR
			})
		));
		// An and of a qm-wrapped COLOR and two or three lengths, which keeps the color and the
		// lengths together as one shadow.
		dataMap.put("drop-shadow", new CssFunction(
			"drop-shadow",
			and(
				qm(
					
					COLOR
				),
				curly(
					LENGTH,
					2,
					3
				)
			)
		));
		// Same grammar as -ro-linear-gradient above.
		dataMap.put("linear-gradient", new CssFunction(
			"linear-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					abreast(
						",", true, new CssValidator[]{
						xor(
							ANGLE,
							abreast(
								" ", true, new CssValidator[]{
								identifier("to"),
								SIDE_OR_CORNER
							})
						)
					})
				),
				cross(
					COLOR_STOP
				)
			})
		));
		// Same grammar as -ro-radial-gradient above.
		dataMap.put("radial-gradient", new CssFunction(
			"radial-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					xor(
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("circle"),
									LENGTH
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("ellipse"),
									curly(
										xor(
											LENGTH,
											PERCENTAGE
										),
										2
									)
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									xor(
										identifier("circle"),
										identifier("ellipse")
									),
									EXTENT_KEYWORD
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								identifier("at"),
								POSITION
							})
						})
					)
				),
				COLOR_STOP,
				plus(
					abreast(
						",", new CssValidator[]{
						COLOR_STOP
					})
				)
			})
		));
		// Same grammar as -ro-repeating-linear-gradient.
		dataMap.put("repeating-linear-gradient", new CssFunction(
			"repeating-linear-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					abreast(
						",", true, new CssValidator[]{
						xor(
							ANGLE,
							abreast(
								" ", true, new CssValidator[]{
								identifier("to"),
								SIDE_OR_CORNER
							})
						)
					})
				),
				COLOR_STOP,
				plus(
					abreast(
						",", new CssValidator[]{
						COLOR_STOP
					})
				)
			})
		));
		// Same grammar as -ro-repeating-radial-gradient.
		dataMap.put("repeating-radial-gradient", new CssFunction(
			"repeating-radial-gradient",
			abreast(
				" ", true, new CssValidator[]{
				qm(
					xor(
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("circle"),
									LENGTH
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									identifier("ellipse"),
									curly(
										xor(
											LENGTH,
											PERCENTAGE
										),
										2
									)
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								or(
									xor(
										identifier("circle"),
										identifier("ellipse")
									),
									EXTENT_KEYWORD
								),
								qm(
									abreast(
										" ", true, new CssValidator[]{
										identifier("at"),
										POSITION
									})
								)
							})
						}),
						abreast(
							",", true, new CssValidator[]{
							abreast(
								" ", true, new CssValidator[]{
								identifier("at"),
								POSITION
							})
						})
					)
				),
				COLOR_STOP,
				plus(
					abreast(
						",", new CssValidator[]{
						COLOR_STOP
					})
				)
			})
		));
		// Returns the new function map to the caller; like initDataMap, nothing is cached between
		// calls.
		return dataMap;
	}
}
