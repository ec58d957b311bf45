/*
 * Static helpers for CSS values. They map unit type codes to names, strip quotes, pull text out of
 * cascaded style values, build generated-content text from layout boxes for string, keyword,
 * content() and counter items, serialize computed values back to CSS text, and build selector
 * paths and attribute selectors from DOM nodes. applyContentItem is the main entry for generated
 * content: it hands content() items to generatedContent, which can in turn call pseudoElementText
 * and appendValueText. The only shared state is the public static media-list fields; every method
 * works only on its arguments.
 */
package com.dallator.util.css;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.FunctionValue3;
import com.dallator.css.parser.PositionedInputSource;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.util.CssSerializer;
import com.dallator.util.SystemUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.text.decode.TextDecoder;
import com.dallator.xml.core.model.dom.StyleElementCSSStyleSheet;
import com.dallator.xml.core.view.counter.PageCounterManager;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.CSSValueList;
import com.dallator.w3c.dom.css.ViewCSS;
import com.dallator.w3c.dom.stylesheets.MediaList;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLStreamHandler;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CssValues {

	/**
	 * Outcome of applyContentItem: NONE for the 'none' keyword, NEW_NAME for any keyword it does
	 * not handle, IGNORED for functions other than counter() and counters(), and ADDED for all
	 * other items, even when no text was appended.
	 */
	public enum ContentResult {
		NONE,
		NEW_NAME,
		ADDED,
		IGNORED;
	}

	/**
	 * These fields are not final, so reassigning one changes what every caller reading it sees;
	 * ALL_MEDIA and DEFAULT_MEDIA are separate empty instances.
	 */
	public static MediaList ALL_MEDIA = new MediaListImpl();

	/**
	 * Media names are given as one string, comma-separated here and in PRINT_MEDIA,
	 * space-separated in INTERACTIVE_MEDIA and PAGED_MEDIA.
	 */
	public static MediaList SCREEN_MEDIA = new MediaListImpl("screen, continuous, visual, audio, bitmap, interactive, static");

	public static MediaList PRINT_MEDIA = new MediaListImpl("print, paged, visual, bitmap, static");

	public static MediaList DEFAULT_MEDIA = new MediaListImpl();

	public static MediaList VISUAL_MEDIA = new MediaListImpl("visual");

	public static MediaList AURAL_MEDIA = new MediaListImpl("aural");

	public static MediaList INTERACTIVE_MEDIA = new MediaListImpl("visual interactive");

	public static MediaList PAGED_MEDIA = new MediaListImpl("visual paged");

	/**
	 * Returns null rather than throwing when CssUnits has no unit for the type code.
	 */
	public static String unitToString(short type) {
		CssUnit unit = CssUnits.unitByCssType(type);
		if (unit != null) {
			return unit.toString();
		}
		return null;
	}

	/**
	 * An empty name yields the NUMBER code and any name CssUnits does not know falls back to the
	 * PX code, so the result is never an unknown code; unitStr must not be null because length()
	 * is called first.
	 */
	public static short unitFromString(String unitStr) {
		if (unitStr.length() <= 0) {
			return CssUnit.NUMBER.getTypeCode();
		}
		CssUnit unit = CssUnits.unitByName(unitStr, false);
		if (unit == null) {
			unit = CssUnit.PX;
		}
		return unit.getTypeCode();
	}

	/**
	 * The listed codes return fixed names; any other code goes to CssUnits, and a code it does not
	 * know, say n, yields "UNSUPPORTED (n)".
	 */
	public static String unitTypeName(short unitType) {
		switch (unitType) {
			case 25:
				return "rgbcolor";
			case 22:
				return "attr";
			case 23:
				return "counter";
			case 21:
				return "ident";
			case 18:
				return "dimension";
			case 24:
				return "rect";
			case 19:
				return "string";
			case 20:
				return "uri";
			case CSSPrimitiveValue.CSS_UNKNOWN:
				return "unknown";
			default:
				CssUnit unit = CssUnits.unitByCssType(unitType);
				if (unit != null) {
					return unit.displayName();
				} else {
					return "UNSUPPORTED (" + unitType + ")";
				}
		}
	}

	/**
	 * The PositionedInputSource reads from the string, and its offset is set to the string length
	 * before it is returned.
	 */
	public static InputSource createInputSource(String value) {
		PositionedInputSource source = new PositionedInputSource(new StringReader(value));
		source.setOffset(value.length());
		return source;
	}

	/**
	 * A primitive matches only if its whole CSS text equals stringValue, so a list matches when
	 * any item, searched recursively through nested lists, does; for the list "bold italic" and
	 * "italic" the second item matches and true is returned.
	 */
	public static boolean valueContains(CSSValue value, String stringValue, boolean caseSensitive) {
		if (value == null) {
			return false;
		}

		switch (value.getCssValueType()) {
			case CSSValue.CSS_PRIMITIVE_VALUE:
				CSSPrimitiveValue pv = (CSSPrimitiveValue) value;
				return TextUtils.equalsNullSafe(pv.getCssText(), stringValue, caseSensitive);
			case CSSValue.CSS_VALUE_LIST:
				CSSValueList vl = (CSSValueList) value;
				int len = vl.getLength();
				for (int i = 0; i < len; ++i) {
					if (valueContains(vl.item(i), stringValue, caseSensitive)) {
						return true;
					}
				}
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Trims the given text and removes one leading and one trailing quotation mark.
	 *
	 * @param text the value text to trim and unquote.
	 * @return the trimmed and unquoted text, or an empty string if the text is null or blank.
	 */
	public static String trimAndUnquote(String text) {
		String result = TextUtils.toStringOrEmpty(text).trim();
		// Blank or null input stops here because unquote reads charAt(0) and needs at least one
		// character.
		if (result.length() < 1) {
			return "";
		}
		result = unquote(result);
		// Trimmed again because whitespace may sit inside the quotes: "' a '" becomes " a " after
		// unquote and then "a".
		return result.trim();
	}

	/**
	 * Strips at most one leading and one trailing quote independently, without checking that they
	 * match, so "'abc\"" becomes "abc"; text must be non-empty.
	 */
	public static String unquote(String text) {
		String result = text;
		char quote = text.charAt(0);
		if (quote == '"' || quote == '\'') {
			text = text.substring(1);
		}
		// A lone quote leaves nothing after the leading strip, so the original text held in result
		// is returned instead, e.g. "'" stays "'".
		if (text.length() < 1) {
			return result;
		}
		quote = text.charAt(text.length() - 1);
		if (quote == '"' || quote == '\'') {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}

	public static void parseSource(InputSource source, String css, URLStreamHandler streamHandler) throws IOException {
		TextDecoder.resolveStylesheetSource(source, streamHandler, css);
	}

	/**
	 * False for a null style, a null resolved value, or the keyword none.
	 */
	public static boolean hasNonNoneValue(CascadedStyle style, CssProperty property) {
		return style != null && isNotNone(style.getResolvedValue(property));
	}

	public static boolean isNotNone(CssValueExt value) {
		return isNotIdent(value, CssKeyword.NONE);
	}

	public static boolean isNotAuto(CssValueExt value) {
		return isNotIdent(value, CssKeyword.AUTO);
	}

	/**
	 * Returns false for null, so isNotNone(null) is false and callers treat a missing value like
	 * none.
	 */
	public static boolean isNotIdent(CssValueExt value, CssKeyword keyword) {
		return value != null && !value.isIdentValue(keyword);
	}

	/*
	 * Collapses the items of the given value to a string. content() functions
	 * are resolved against the target element and the before/after boxes of
	 * the source box, other items contribute their string value.
	 */

	public static String generatedContent(CssValueExt baseValue, LayoutBox source, Element targetElement, CascadedStyle style, CssProperty property) {
		// When no value is passed, the property's value from the style is used instead.
		if (baseValue == null && style != null && property != null) {
			baseValue = style.getValue(property);
		}
		if (baseValue == null) {
			return null;
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < baseValue.getItemCount(); ++i) {
			CssValueExt current = baseValue.getItemAt(i);
			if (current != null && current.isFunction(CssFunction.CONTENT)) {
				CssValueExt param = current.getFunctionParams();
				// Only the first parameter of content() is looked at; further parameters are
				// ignored.
				if (param != null) {
					param = param.getItemAt(0);
				}

				String generated = null;

				// No parameter, or the keyword text, takes the target element's whole text with
				// whitespace collapsed.
				if (param == null || param.isIdentValue(CssKeyword.TEXT)) {
					generated = TextUtils.collapseWhitespace(NodeUtils.getTextContentOrEmpty(targetElement));
				} else if (source != null && param.isIdentValue(CssKeyword.BEFORE)) {
					generated = TextUtils.collapseWhitespace(pseudoElementText(source, true));
				} else if (source != null && param.isIdentValue(CssKeyword.AFTER)) {
					generated = TextUtils.collapseWhitespace(pseudoElementText(source, false));
				} else if (param.isIdentValue(CssKeyword.FIRST_LETTER)) {
					// Takes the first character of the element text after
					// collapseWhitespaceOption; empty text leaves generated null, so nothing is
					// appended.
					String textWithoutWhitespace = TextUtils.collapseWhitespaceOption(NodeUtils.getTextContentOrEmpty(targetElement), true);
					if (!TextUtils.isEmpty(textWithoutWhitespace)) {
						generated = String.valueOf(textWithoutWhitespace.charAt(0));
					}
				}

				if (!TextUtils.isEmpty(generated)) {
					result.append(generated);
				}
			} else {
				// Items that are not content() add their string value to the same builder, so
				// "Chapter " followed by content() gives "Chapter Intro" when the element text is
				// "Intro".
				appendValueText(current, result, null);
			}
		}

		// An empty result yields null rather than "", and soft hyphens are removed from a
		// non-empty one.
		if (!TextUtils.isEmpty(result)) {
			return TextHelper.removeSoftHyphens(result.toString(), true);
		}

		return null;
	}

	/**
	 * Looks the value up by property name; a null style or an empty name yields null.
	 */
	public static String extractTextByName(CascadedStyle style, String propertyName, Predicate<CssValueExt> customValueHandler) {
		if (style == null || TextUtils.isEmpty(propertyName)) {
			return null;
		} else {
			return collectText(style.findValue(propertyName), customValueHandler);
		}
	}

	/**
	 * Same as extractTextByName but looks the value up by CssProperty.
	 */
	public static String extractTextByRef(CascadedStyle style, CssProperty property, Predicate<CssValueExt> customValueHandler) {
		if (style == null || property == null) {
			return null;
		} else {
			return collectText(style.getValue(property), customValueHandler);
		}
	}

	/**
	 * The builder is created lazily by appendValueText, so null is returned when the value is null
	 * or none or no item had text. Item texts are joined with no separator: a string "a" and an
	 * ident "b" give "ab".
	 */
	private static String collectText(CssValueExt value, Predicate<CssValueExt> customValueHandler) {
		if (!isNotNone(value)) {
			return null;
		}

		StringBuilder result = null;
		for (int i = 0; i < value.getItemCount(); ++i) {
			result = appendValueText(value.getItemAt(i), result, customValueHandler);
		}
		return TextUtils.isEmpty(result)
				? null
				: result.toString();
	}

	/**
	 * Returns value only when it is one of the candidates and not the default; otherwise the
	 * default. With value AUTO, default NONE and candidate AUTO the result is AUTO; with no
	 * candidates it is NONE.
	 */
	public static CssKeyword pickIdent(CssKeyword value, CssKeyword defaultValue, CssKeyword... candidates) {
		if (value == null || value == defaultValue) {
			return defaultValue;
		} else {
			for (CssKeyword candidate : candidates) {
				if (value == candidate) {
					return value;
				}
			}
			return defaultValue;
		}
	}

	/**
	 * Returns the builder, which is newly created when target was null and text was found, so
	 * callers must keep the returned reference.
	 */
	private static StringBuilder appendValueText(CssValueExt value, StringBuilder target, Predicate<CssValueExt> customValueHandler) {
		if (value == null) {
			return target;
		}

		try {
			// By operator precedence the test is (ident other than none) or string or accepted by
			// the handler; a handler is only asked about values that are neither.
			if (value.isIdent() && value.getIdentValue() != CssKeyword.NONE || value.isString() || (customValueHandler != null && customValueHandler.test(value))) {
				String str = value.getStringValue();
				if (!TextUtils.isEmpty(str)) {
					if (target == null) {
						target = new StringBuilder();
					}
					target.append(str);
				}
			}
		} catch (Exception e) {
			// Values without a string value are skipped
		}

		return target;
	}

	/**
	 * Gets the content text of a before/after anonymous block box.
	 *
	 * @param seed   a block box in the page layout tree.
	 * @param before if true, returns the before pseudo content otherwise after pseudo content.
	 * @return the content text of the before/after box.
	 */
	public static String pseudoElementText(LayoutBox seed, boolean before) {
		// Page-margin and page boxes have no pseudo-element text and give "".
		if (seed.isPageMargin() || seed.isPage2()) {
			return "";
		}

		Element element = seed.findElementAncestor();
		if (element != null) {
			LayoutBox parent;
			// A box with content looks at its parent's siblings, but gives "" for before when it
			// has leading content or for after when it has trailing content; a box without content
			// uses its own siblings.
			if (seed.hasContent()) {
				if (seed.hasLeadingContent() && before) {
					return "";
				}
				if (seed.hasTrailingContent() && !before) {
					return "";
				}
				parent = seed.getParent();
			} else {
				parent = seed;
			}
			List<LayoutBox> children = null;
			if (before) {
				children = parent.getLeadingSiblings();
			} else {
				children = parent.getTrailingSiblings();
			}
			if (children != null) {
				StringBuilder text = new StringBuilder();
				for (int i = 0, n = children.size(); i < n; ++i) {
					// textOfElement keeps only sibling boxes whose element ancestor equals the
					// seed's, so boxes of other elements add "".
					text.append(textOfElement(children.get(i), element));
				}
				return text.toString();
			}
		}

		return "";
	}

	/**
	 * Inline boxes contribute only their own generated text; other boxes with children contribute
	 * the generated text of their descendants; anything else gives "".
	 */
	private static String textOfElement(LayoutBox node, Element element) {
		if (node != null && node.hasContent()) {
			Element ancestor = node.findElementAncestor();
			if (ancestor != null && ancestor.equals(element)) {
				if (node.isInline()) {
					if (node.isGeneratedText()) {
						String text = node.getPseudoContent().getText();
						if (text != null && text.length() > 0) {
							return text;
						}
					}
				} else if (node.hasChildren()) {
					StringBuilder text = new StringBuilder();
					collectDescendantText(node, text);
					return text.toString();
				}
			}
		}

		return "";
	}

	/**
	 * Depth-first over the box tree, collecting only generated-text boxes; the children of a
	 * generated-text box are not visited.
	 */
	private static void collectDescendantText(LayoutBox node, StringBuilder target) {
		if (node.isGeneratedText()) {
			String text = node.getPseudoContent().getText();
			if (text != null && text.length() > 0) {
				target.append(text);
			}
		} else {
			for (LayoutBox child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				collectDescendantText(child, target);
			}
		}
	}

	/**
	 * Appends the text of the given content item to the StringBuilder passed.
	 * <p>
	 * If the item refers to the element of the source box, its text is taken without the given nodes.
	 *
	 * @param item        The contentItem.
	 * @param words       a builder to collect the text.
	 * @param source      The layout box representing the pseudo-element.
	 * @param excludeName the node names to exclude, if the value references the source node.
	 */
	public static ContentResult applyContentItem(ComputedValue item, StringBuilder words, LayoutBox source, String[] excludeName) {

		// source must be non-null; its nearest element ancestor is the element whose text self and
		// first-letter read.
		Element target = source.findElementAncestor();

		// Quoted strings are appended verbatim; keywords are matched by their string form against
		// the CssKeyword names.
		if (item.isStringOrIdent()) {
			String value = item.getStringValue();
			if (item.isIdent()) {
				if (value.equals(CssKeyword.NONE.toString())) {
					return ContentResult.NONE;
				} else if (value.equals(CssKeyword.SELF.toString())) {
					// self appends the element text without the nodes named in excludeName, with
					// whitespace collapsed and soft hyphens removed.
					words.append(TextHelper.removeSoftHyphens(TextUtils.collapseWhitespace(NodeUtils.getTextExcluding(target, excludeName)), true));
				} else if (value.equals(CssKeyword.FIRST_LETTER.toString())) {
					String excludedText = TextUtils.collapseWhitespaceOption(NodeUtils.getTextExcluding(target, excludeName), true);
					if (excludedText != null && excludedText.length() > 0) {
						words.append(excludedText.charAt(0));
					}
				} else if (value.equals(CssKeyword.BEFORE.toString())) {
					words.append(pseudoElementText(source, true));
				} else if (value.equals(CssKeyword.AFTER.toString())) {
					words.append(pseudoElementText(source, false));
				} else {
					// An unknown keyword appends nothing and reports NEW_NAME to the caller.
					return ContentResult.NEW_NAME;
				}
			} else {
				words.append(item.getStringValue());
			}
		} else if (item.isFunction(CssFunction.CONTENT)) {
			// content() is resolved by generatedContent, using the source box's info as the style.
			String content = generatedContent(item, source, target, source.getBoxInfo(), CssProperty.CONTENT);
			if (!TextUtils.isEmpty(content)) {
				words.append(content);
			}
		} else {
			CssFunction funcType = item.getFunctionType();
			if (funcType == CssFunction.COUNTER || funcType == CssFunction.COUNTERS) {
				appendCounter(words, source, item.getCounterValue());
			} else {
				return ContentResult.IGNORED;
			}
		}

		return ContentResult.ADDED;
	}

	/**
	 * Without a layout context the counter is written as "0".
	 */
	private static void appendCounter(StringBuilder words, LayoutBox source, FunctionValue3.CounterData counter) {
		ViewRoot view = source.getLayoutContext();

		if (view == null) {
			words.append("0");
			return;
		}

		String name = counter.getIdentifier();
		String separator = counter.getSeparator();

		if (name != null) {
			PageCounterManager counterManager = view.getPageCounterManager();
			// No separator means counter(): "pages" reads the total page count, any other name is
			// looked up for the source box, then the number is formatted in the counter style and
			// the box's direction.
			if (separator == null || separator.length() == 0) {
				int value;
				if (name.equals("pages")) {
					value = counterManager.getPageCount();
				} else {
					value = counterManager.getCounterOrRoot(source, name);
				}
				counterManager.appendCounterStyle(words, value, counter.getCounterStyleValue(), source.isDirectionLtr());
			} else {
				// With a separator, "pages" gives 0 and other names go to appendCounterText, which
				// writes the nested values joined by the separator.
				if (name.equals("pages")) {
					words.append(0);
				} else {
					// counters()
					counterManager.appendCounterText(words, source, name, separator, counter.getCounterStyleValue());
				}
			}
		} else {
			// A counter without a name is written as 0.
			words.append(0);
		}
	}

	public static final String formatFloat(float value) {
		return CssSerializer.formatFloat(value);
	}

	/**
	 * view must be non-null for lengths and colors, which are converted with its DPI and its color
	 * formatter.
	 */
	public static String valueToString(CssValueExt value, ViewRoot view, CssProperty property) {
		if (value.isAbsoluteLength()) {
			String formatted = formatFloat(value.getFloatValue(CssUnit.PX, view.getDpi()));
			// A zero length is written as a bare "0" only for properties the validator does not
			// treat as lengths; for length properties it becomes "0px".
			if ("0".equals(formatted) && !CssPropertyValidator.isLengthProperty(property)) {
				return formatted;
			}
			return formatted + "px";
		} else if (value.isColor()) {
			return view.getColorContext().getFormatter().toCssString(value, view);
		} else if (value.isFunction()) {
			CssValueExt params = value.getFunctionParams();
			int len = params != null ? params.getItemCount() : 0;

			StringBuilder converted = new StringBuilder();
			converted.append(value.getFunctionName());
			converted.append("(");

			boolean lastIsOperator = false;
			for (int i = 0; i < len; i++) {
				CssValueExt item = params.getItemAt(i);
				if (item.getOperator() == null) {
					// Non-operators have to be separated using spaces
					if (i > 0 && !lastIsOperator) {
						converted.append(" ");
					}
					lastIsOperator = false;
				} else {
					lastIsOperator = true;
				}
				converted.append(valueToString(item, view, property));
			}

			converted.append(")");
			return converted.toString();
		} else if (value.isAngle()) {
			// Angles are converted to degrees and resolutions to dppx before formatting.
			return formatFloat(value.getFloatValue(CssUnit.DEG)) + "deg";
		} else if (value.isResolution()) {
			return formatFloat(value.getFloatValue(CssUnit.DPPX)) + "dppx";
		} else if (value.isValueList()) {
			// Value lists use the same spacing rule as function parameters, without the name and
			// parentheses.
			int size = value.getItemCount();

			StringBuilder converted = new StringBuilder();
			boolean lastIsOperator = false;
			for (int i = 0; i < size; i++) {
				CssValueExt item = value.getItemAt(i);
				if (item.getOperator() == null) {
					// Non-operators have to be separated using spaces
					if (i > 0 && !lastIsOperator) {
						converted.append(" ");
					}
					lastIsOperator = false;
				} else {
					lastIsOperator = true;
				}
				converted.append(valueToString(item, view, property));
			}
			return converted.toString();
		} else {
			return value.getCssText();
		}
	}

	/**
	 * A null value returns the default without clamping; percentages are divided by 100 and
	 * numbers taken as they are, so 50% gives 0.5, and with validatePercentage set 150% gives 1.5
	 * clamped to 1.
	 */
	public static float floatOrDefault(CssValueExt value, boolean validatePercentage, float defaultValue) {
		float result = defaultValue;
		if (value != null) {
			if (value.isPercentage()) {
				result = value.getFloatValue(CssUnit.PERCENTAGE) / 100f;
			} else if (value.isNumber()) {
				result = value.getFloatValue(CssUnit.NUMBER);
			}
			// For any non-null value, including one that kept the default, the result passes
			// through SystemUtils.clamp with bounds 0 and 1.
			if (validatePercentage) {
				result = SystemUtils.clamp(result, 0f, 1f);
			}
		}
		return result;
	}

	/**
	 * Walks up the parents until a style sheet owned by an Element is found; null if none is.
	 */
	public static Element findOwnerElement(AbstractCSSNode node) {
		while (node != null) {
			if (node instanceof StyleElementCSSStyleSheet && ((StyleElementCSSStyleSheet) node).getOwnerNode() instanceof Element) {
				return (Element) ((StyleElementCSSStyleSheet) node).getOwnerNode();
			}

			node = node.getParent();
		}

		return null;
	}

	/**
	 * Builds a root-first chain of element names joined by ">" with no spaces, optionally adding
	 * "#id" and each class as ".name"; nodes that are not elements, such as text or the document,
	 * add nothing, and null is returned if there were no elements.
	 */
	public static String selectorPath(Node node, boolean inlcudeClassAndId) {
		LinkedList<String> elements = new LinkedList<>();

		while (node != null) {
			if (node.getNodeType() == 1) {
				StringBuilder element = new StringBuilder();

				element.append(node.getNodeName());

				if (inlcudeClassAndId) {
					Node idNode = node.getAttributes().getNamedItem("id");
					Node classNode = node.getAttributes().getNamedItem("class");

					if (idNode != null && TextUtils.isNotEmpty(idNode.getTextContent())) {
						String value = idNode.getTextContent().trim();
						if (value.length() > 0) {
							element.append("#");
							element.append(value);
						}
					}
					if (classNode != null && TextUtils.isNotEmpty(classNode.getTextContent())) {
						// Classes are split on single spaces, empty parts dropped and sorted
						// alphabetically, so class "b a" gives ".a.b".
						for (String value : Stream.of(classNode.getTextContent().split(" ")).filter(className -> TextUtils.isNotEmpty(className)).sorted(Comparator.comparing(String::toString)).collect(Collectors.toList())) {
							element.append(".");
							element.append(value);
						}
					}
				}

				// Check if selector has to differentiate between similar elements using nth-child() pseudo selector
				boolean nthChildNeeded = false;
				Node nextNode = node.getNextSibling();
				// nth-child is added only when another element sibling has the same name.
				if (node.getParentNode() != null) {
					Node siblingNode = node.getParentNode().getFirstChild();
					while (siblingNode != null) {
						if (node != siblingNode && siblingNode.getNodeType() == 1 && node.getNodeName().equals(siblingNode.getNodeName())) {
							nthChildNeeded = true;
							break;
						}
						siblingNode = siblingNode.getNextSibling();
					}
				}

				if (nthChildNeeded) {
					Node previousNode = node.getPreviousSibling();
					// The index counts all preceding element siblings, whatever their name, so for
					// p, div, p the second p gets :nth-child(3).
					int index = 0;
					while (previousNode != null) {
						if (previousNode.getNodeType() == 1) {
							index++;
						}
						previousNode = previousNode.getPreviousSibling();
					}
					element.append(":nth-child(").append(index + 1).append(")");
				}
				// addFirst puts ancestors before descendants because the walk goes upward.
				elements.addFirst(element.toString());
			}
			node = node.getParentNode();
		}

		return elements.isEmpty() ? null : String.join(">", elements);
	}

	/**
	 * An empty or null value gives a presence test such as "[lang]"; otherwise the value is
	 * quoted, e.g. "[lang='en']".
	 */
	public static String attributeSelector(String att, String value) {
		return "[" + att + (TextUtils.isEmpty(value) ? "" : ("=" + quoteString(value))) + "]";
	}

	/**
	 * Quotes the given string for use in CSS.
	 */
	public static String quoteString(String val) {
		// Single quotes are preferred and double quotes used when only a single quote occurs; if
		// both occur, single quotes are kept and each inner single quote is escaped, so it's "x"
		// becomes 'it\'s "x"'.
		if (!val.contains("'")) {
			return "'" + val + "'";
		}
		if (!val.contains("\"")) {
			return "\"" + val + "\"";
		}
		return "'" + val.replace("'", "\\'") + "'";
	}

	public static ComputedValue computedStyleOf(Node element, ViewCSS viewCSS, CssProperty property) {
		if (element == null || viewCSS == null) {
			return null;
		}

		// Text and other non-element nodes are replaced by their element or nearest element
		// ancestor.
		Element realElement = NodeUtils.getElementOrAncestor(element);
		if (realElement == null) {
			return null;
		}

		CSSStyleDeclaration style = viewCSS.getComputedStyle(realElement, null);

		// Only declarations that are CascadedStyle can yield a value; any other kind gives null.
		return (style != null && style instanceof CascadedStyle)
				? ((CascadedStyle) style).getValueOrNull(property)
				: null;

	}
}
