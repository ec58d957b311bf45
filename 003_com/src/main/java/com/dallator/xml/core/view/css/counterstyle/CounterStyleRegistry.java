/*
 * Holds the known counter styles and formats counter numbers with them. A built-in set is built
 * once into the shared REGISTRY from a bundled CSS resource plus styles from CounterStyleFactory.
 * Each instance can also load the document's own @counter-style rules through load. Both paths
 * turn rules into CounterStyle objects, then link each style to its fallback and to the style it
 * extends, looking names up in the local map first and REGISTRY second, with DECIMAL used for
 * unknown names.
 */
package com.dallator.xml.core.view.css.counterstyle;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CounterStyleRule;
import com.dallator.css.parser.CssParser;
import com.dallator.security.SecurityContext;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ResourceType;
import com.dallator.util.StringUtils;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.resources.styles.ResourceAnchor;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CounterStyleRegistry {

	private static final String DEFAULT_RESOURCE = "CounterStyles.css";

	/**
	 * The document's own styles, set by load; null before load runs and when the document defines
	 * no styles of its own.
	 */
	private Map<String, CounterStyle> styles = null;

	/**
	 * Built-in styles shared by all instances, built during class initialisation; null if the
	 * resource cannot be read.
	 */
	public static final Map<String, CounterStyle> REGISTRY = loadStyles();

	/**
	 * Read from REGISTRY after it is built, since static fields initialise in declaration order.
	 */
	private static final CounterStyle DECIMAL = REGISTRY.get("decimal");

	/**
	 * Formats number for counter with given style
	 * 
	 * @param aOut
	 *            number holder
	 * @param aPeriod
	 *            whether a '.' is appended after the number
	 * @return false if value is to be ignored ('none')
	 */
	public boolean formatNumber(StringBuilder aOut, int aNumber, String aStyle, boolean aPeriod) {
		// Lookup order: the document's styles first, then a plain shortcut for a null or "decimal"
		// name, then REGISTRY, and finally DECIMAL for any unknown name. The shortcut writes the
		// number with Java's own digits and an optional period, without using any CounterStyle.
		CounterStyle counter = null;
		if ("none".equals(aStyle)) {
			return false;
		}
		if (!CollectionUtils.isEmpty(styles)) {
			counter = styles.get(aStyle);
		}
		if (counter == null) {
			if (aStyle == null || "decimal".equals(aStyle)) {
				aOut.append(aNumber);
				if (aPeriod) {
					aOut.append(".");
				}
				return true;
			}
			counter = REGISTRY.get(aStyle);
			if (counter == null) {
				counter = DECIMAL;
			}
		}
		counter.append(aOut, aNumber, aPeriod);
		return true;
	}

	/**
	 * Replaces any previously loaded document styles; fallbacks are linked here before extends.
	 */
	public void load(final StyleResolver aResolver) {
		styles = toStyles(aResolver.getCounterStyles());
		if (styles != null) {
			resolveFallbacks(styles);
			resolveExtends(styles);
		}
	}

	/**
	 * For each style that names a base and whose getExtended is still null, follows the extends
	 * chain and collects the styles in acc. An unknown name or a repeated style makes every
	 * collected style extend DECIMAL. A chain that ends at a style with no base goes to
	 * chainFallbacks instead: a extends b, b extends c gives acc [a, b, c], so b extends c and a
	 * extends b.
	 */
	private static void resolveExtends(final Map<String, CounterStyle> styles) {
		CounterStyle current = null;
		ArrayList<CounterStyle> acc = new ArrayList<CounterStyle>();
		Iterator<CounterStyle> iterator = styles.values().iterator();
		String name;

		while (iterator.hasNext()) {
			current = iterator.next();

			name = current.getExtendedName();

			if (current.getExtended() == null) {
				if (name != null) {
					acc.add(current);

					while (name != null) {
						// REGISTRY is still null while loadStyles runs, so lookups during that
						// first build use only the given map.
						if (REGISTRY == null) {
							current = styles.get(name);
						} else {
							current = styles.get(name);
							if (current == null) {
								current = REGISTRY.get(name);
							}
						}

						// unknown or cyclic extension: everything in the chain extends decimal
						if (current == null || acc.contains(current)) {
							setFallbacks(acc);
							break;
						}
						acc.add(current);
						name = current.getExtendedName();
						if (name == null) {
							chainFallbacks(acc);
						}
					}

					// acc is reused for every style, so it is emptied after each chain.
					acc.clear();
				}
			}
		}
	}

	private static void setFallbacks(ArrayList<CounterStyle> aAcc) {
		Iterator<CounterStyle> iterator = aAcc.iterator();

		while (iterator.hasNext()) {
			iterator.next().extend(DECIMAL);
		}
	}

	/**
	 * Sets each style's parent, the style that format falls back to, from its fallback name;
	 * styles without a fallback name are left unchanged.
	 */
	private static void resolveFallbacks(final Map<String, CounterStyle> styles) {
		CounterStyle current = null;
		String name = null;

		Iterator<CounterStyle> iterator = styles.values().iterator();

		while (iterator.hasNext()) {
			current = iterator.next();
			name = current.getFallbackName();

			if (name != null) {
				CounterStyle fallback;
				if (REGISTRY == null) {
					fallback = styles.get(name);
				} else {
					fallback = styles.get(name);
					if (fallback == null) {
						fallback = REGISTRY.get(name);
					}
				}
				if (fallback == null) {
					fallback = DECIMAL;
				}
				current.setParent(fallback);
			}
		}
	}

	/**
	 * @return null if only the default styles are defined
	 */
	private static Map<String, CounterStyle> toStyles(final Map<String, CounterStyleRule> aRules) {
		// Skips disc, decimal and none, compared by lower-cased style name, so rules cannot
		// redefine them through this path. Map keys are kept as given.
		CounterStyle style = null;
		Map<String, CounterStyle> result = new LinkedHashMap<String, CounterStyle>();
		Iterator<Map.Entry<String, CounterStyleRule>> iterator = aRules.entrySet().iterator();
		Map.Entry<String, CounterStyleRule> current = null;

		while (iterator.hasNext()) {
			current = iterator.next();
			current.getKey().toLowerCase();
			style = toStyle(current.getValue());
			String name = style.getName().toLowerCase();
			if (name.equals("disc") || name.equals("decimal") || name.equals("none")) {
				continue;
			}
			result.put(current.getKey(), style);
		}

		if (result.isEmpty()) {
			return null;
		}

		return result;
	}

	/**
	 * Adds the named styles from CounterStyleFactory, replacing any entry of the same name that
	 * came from the resource.
	 */
	private static void registerBuiltins(final Map<String, CounterStyle> styles) {

		putBuiltin(styles, "disc");

		putBuiltin(styles, "decimal");

		putBuiltin(styles, "ethiopic-numeric");

		putBuiltin(styles, "simp-chinese-formal");
		putBuiltin(styles, "simp-chinese-informal");
		putBuiltin(styles, "trad-chinese-formal");
		putBuiltin(styles, "trad-chinese-informal");

		putBuiltin(styles, "-ro-spelled-out-de");
		putBuiltin(styles, "-ro-spelled-out-en-ordinal");
		putBuiltin(styles, "-ro-spelled-out-en");
		putBuiltin(styles, "-ro-spelled-out-fr");
	}

	private static final void putBuiltin(Map<String, CounterStyle> aStyles, String aName) {
		aStyles.put(aName, CounterStyleFactory.getCounterStyle(aName));
	}

	/**
	 * Copies only the descriptors listed below, from the rule's first child when that child is a
	 * declaration; otherwise the property map stays empty.
	 */
	private static CounterStyle toStyle(CounterStyleRule aRule) {
		Map<CssProperty, CSSValue> result = new LinkedHashMap<CssProperty, CSSValue>();

		AbstractCSSNode value = aRule.getFirstChild();

		if (value instanceof CSSStyleDeclarationImpl) {
			CSSStyleDeclarationImpl declaration = (CSSStyleDeclarationImpl) value;

			copyProperty(result, declaration, CssProperty.SYSTEM);
			copyProperty(result, declaration, CssProperty.SYMBOLS);
			copyProperty(result, declaration, CssProperty.ADDITIVE_SYMBOLS);
			copyProperty(result, declaration, CssProperty.RANGE);
			copyProperty(result, declaration, CssProperty.PAD);
			copyProperty(result, declaration, CssProperty.NEGATIVE);
			copyProperty(result, declaration, CssProperty.PREFIX);
			copyProperty(result, declaration, CssProperty.SUFFIX);
			copyProperty(result, declaration, CssProperty.FALLBACK);
		}

		return new CounterStyle(aRule.getName(), result, DECIMAL);
	}

	private static final void copyProperty(Map<CssProperty, CSSValue> aTarget, CSSStyleDeclarationImpl aSource, CssProperty aProperty) {
		CSSValue result = aSource.getPropertyCSSValueSimple(aProperty);
		aTarget.put(aProperty, result);
	}

	private static Map<String, CounterStyle> loadStyles() {
		Map<String, CounterStyleRule> result = new LinkedHashMap<String, CounterStyleRule>();

		try {
			URL url = SecurityContext.trusted().withResourceType(ResourceType.INTERNAL).getResource(ResourceAnchor.class, DEFAULT_RESOURCE);
			InputSource stream = new InputSource(new InputStreamReader(url.openStream(), StringUtils.UTF8_CHARSET));
			CssParser parser = new CssParser();
			CSSRuleListImpl list = (CSSRuleListImpl) parser.parseStyleSheet(stream).getCssRules();
			int length = list.getChildCount();

			for (int i = 0; i < length; i++) {
				AbstractCSSNode node = list.getChild(i);
				// 3: CSS rule node, 9003: @counter-style rule
				if (node.getCSSOMType() == 3) {
					CSSRule rule = (CSSRule) node;
					if (rule.getType() == 9003) {
						CounterStyleRule counterStyle = (CounterStyleRule) node;
						result.put(counterStyle.getName(), counterStyle);
					}
				}
			}
			Map<String, CounterStyle> styles = toStyles(result);

			registerBuiltins(styles);
			resolveExtends(styles);
			resolveFallbacks(styles);
			return styles;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Walks the chain from its end so that each style extends the one after it; the last style in
	 * the chain is left as is.
	 */
	private static void chainFallbacks(List<CounterStyle> aAcc) {
		for (int i = aAcc.size() - 1; i > 0; i--) {
			CounterStyle predecessor = aAcc.get(i - 1);
			CounterStyle current = aAcc.get(i);

			predecessor.extend(current);
		}
	}

}
