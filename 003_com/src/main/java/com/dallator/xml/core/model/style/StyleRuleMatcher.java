/*
 * Walks a tree of CSS objects (style sheets, @supports rules, embedded rules and object lists) and
 * either cascades the declarations of style rules that match one element into a CascadedStyle, or
 * gathers @page rules, counter styles by name, or font-face declarations keyed by family and
 * descriptors. Each public entry point dispatches on the runtime type to a private helper, and
 * container helpers feed each child back through an entry point, so recursion follows the nesting
 * of the sheets. Disabled objects, sheets and embedded rules whose media list does not match the
 * document configuration, and unsupported @supports rules are skipped together with everything
 * inside them. The accumulator may start as null, is created on the first hit and is threaded
 * through and returned, so callers must keep the returned value.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.AbstractCSSObjectList;
import com.dallator.css.dom.AbstractEmbeddedCSSRule;
import com.dallator.css.dom.CSSFontFaceRuleImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CounterStyleRule;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.SupportsRule;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.support.InitialValues;
import com.dallator.css.parser.selectors.ExtendedSimpleSelector;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class StyleRuleMatcher {

	/**
	 * The styled document supplies the selector evaluator, the media types, the configuration and
	 * the value context used by every helper.
	 */
	private final CSSStyledDocument context;

	public StyleRuleMatcher(CSSStyledDocument context) {
		this.context = context;
	}

	/**
	 * The first instanceof test that passes decides the helper, so a type that passes more than
	 * one test goes to the earlier branch. Any other object leaves result unchanged, which stays
	 * null if nothing has matched yet. The additionalPseudoClass selects which pseudo-class
	 * variant of the style is being built.
	 */
	public CascadedStyle matchObject(CSSObject cssObject, CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass) {
		if (cssObject instanceof CSSStyleRuleImpl) {
			result = matchStyleRule((CSSStyleRuleImpl)cssObject, result, element, additionalPseudoClass);
		} else if (cssObject instanceof SelectorBucket) {
			result = matchSelectorList((SelectorBucket)cssObject, result, element, additionalPseudoClass);
		} else if (cssObject instanceof CSSStyleSheetImpl) {
			result = matchStyleSheet((CSSStyleSheetImpl)cssObject, result, element, additionalPseudoClass);
		} else if (cssObject instanceof SupportsRule) {
			result = matchSupportsRule((SupportsRule)cssObject, result, element, additionalPseudoClass);
		} else if (cssObject instanceof AbstractCSSObjectList) {
			result = matchObjectList((AbstractCSSObjectList)cssObject, result, element, additionalPseudoClass);
		} else if (cssObject instanceof AbstractEmbeddedCSSRule) {
			result = matchEmbeddedRule((AbstractEmbeddedCSSRule)cssObject, result, element, additionalPseudoClass);
		}

		return result;
	}

	/**
	 * Cascades one rule's declaration for one of its selectors, but only when the selector's
	 * pseudo-class equals the requested one and the evaluator matches the element against the
	 * rule's namespace prefixes; otherwise result is returned untouched.
	 */
	private CascadedStyle matchSelector(final CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass, final CSSStyleRuleImpl cssStyleRule, final ExtendedSimpleSelector simpleSelector) {
		CascadedStyle newResult = result;
		final PseudoClassCombination pseudoClass = simpleSelector.getPseudoClass();
		// The identity test covers the case where both are null, so a call without a pseudo-class
		// only accepts selectors that have none; equals covers distinct but equal combinations.
		if ((additionalPseudoClass == pseudoClass || additionalPseudoClass != null && additionalPseudoClass.equals(pseudoClass))
			&&	context.getSelectorEvaluator().matches(simpleSelector, element, null, cssStyleRule.getNamespacePrefixMap())) {
			// Created only on the first match, so an element that no rule matches keeps a null
			// result. The new cascade is tagged with the requested pseudo-class.
			if (newResult == null)
				newResult = new CascadedStyle(context.getValueContext(), additionalPseudoClass);

			final CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl)cssStyleRule.getStyle();
			final short explicitPriority = style.getStylePriority();
			// The origin of the rule's sheet, the selector specificity and the declaration's own
			// priority are combined into one value, the origin counting first. The href of the
			// owning sheet goes along with the declarations.
			final SpecificityImpl specificity = SpecificityImpl.add(simpleSelector.getSpecificity(), explicitPriority);
			newResult.cascadeFromWithSelector(style, SpecificityImpl.withOrigin(specificity, CSSStyleRuleImpl.originRank(cssStyleRule)), cssStyleRule.getParentStyleSheet().getHref(), null);

			// Process first letter specially
			if (pseudoClass != null && pseudoClass.equals(PseudoClassCombination.FIRST_LETTER) && ((CSSStyleDeclarationImpl)cssStyleRule.getStyle()).containsOneOf(InitialValues.allProperties)) {
				newResult.setInherited(true);
			}
		}
		return newResult;
	}

	/**
	 * A disabled rule adds nothing. Each selector in the rule's list is tried on its own, so a
	 * rule with two selectors that both match cascades its declaration twice, each time with that
	 * selector's own specificity.
	 */
	private CascadedStyle matchStyleRule(CSSStyleRuleImpl cssStyleRule, CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass) {
		// First, see whether the selector matches the context. If so, copy the specified values
		// into the cascade.
		if (!cssStyleRule.getDisabled()) {
			final SelectorList selectorList = cssStyleRule.getSelectorList();
			final int selectorCount = selectorList.getLength();
			for (int i = 0; i < selectorCount; i++) {
				result = matchSelector(result, element, additionalPseudoClass, cssStyleRule, (ExtendedSimpleSelector)selectorList.item(i));
			}
		}
		return result;
	}

	/**
	 * A bucket can hold selectors from different rules, so the owning rule is found separately for
	 * each selector through its selector list.
	 */
	private CascadedStyle matchSelectorList(SelectorBucket selectorList, CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass) {
		final int selectorCount = selectorList.getLength();
		for (int i = 0; i < selectorCount; i++) {
			final ExtendedSimpleSelector simpleSelector = (ExtendedSimpleSelector)selectorList.item(i);
			final CSSStyleRuleImpl cssStyleRule = simpleSelector.getSelectorList().getParentRule();
			result = matchSelector(result, element, additionalPseudoClass, cssStyleRule, simpleSelector);
		}
		return result;
	}

	/**
	 * The media check uses the document configuration; a sheet that fails it is skipped with all
	 * of its rules, just like a disabled sheet.
	 */
	private CascadedStyle matchStyleSheet(CSSStyleSheetImpl cssStyleSheet, CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass) {
		if (!cssStyleSheet.getDisabled() && context.getMediaTypes().matchesConfig((MediaListImpl)cssStyleSheet.getMedia(), context.getConfiguration())) {
			result = matchObject((CSSRuleListImpl)cssStyleSheet.getCssRules(), result, element, additionalPseudoClass);
		}
		return result;
	}

	private CascadedStyle matchSupportsRule(SupportsRule cssSupportsRule, CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass) {
		if (cssSupportsRule.isSupported()) {
			result = matchObject((CSSRuleListImpl)cssSupportsRule.getCssRules(), result, element, additionalPseudoClass);
		}
		return result;
	}

	/**
	 * Items are visited in list order, so later rules cascade after earlier ones; items that are
	 * not CSSObjects are skipped.
	 */
	private CascadedStyle matchObjectList(AbstractCSSObjectList objectList, CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass) {
		final int ruleCount = objectList.getLength();
		for (int i = 0; i < ruleCount; i++) {
			final Object item = objectList.getItem(i);
			if (item instanceof CSSObject) {
				result = matchObject((CSSObject)item, result, element, additionalPseudoClass);
			}
		}
		return result;
	}

	/**
	 * An embedded rule with no CSS object, or whose media list does not match, contributes
	 * nothing.
	 */
	private CascadedStyle matchEmbeddedRule(AbstractEmbeddedCSSRule embeddedRule, CascadedStyle result, Element element, PseudoClassCombination additionalPseudoClass) {
		if (!embeddedRule.getDisabled()) {
			final CSSObject cssObject = embeddedRule.getCSSObject();
			if (cssObject != null && context.getMediaTypes().matchesConfig((MediaListImpl)embeddedRule.getMedia(), context.getConfiguration())) {
				result = matchObject(cssObject, result, element, additionalPseudoClass);
			}
		}
		return result;
	}

	public ArrayList<CSSPageRuleImpl> collectPageRules(CSSObject cssObject, ArrayList<CSSPageRuleImpl> result) {
		if (cssObject instanceof CSSPageRuleImpl) {
			result = collectPageRule((CSSPageRuleImpl)cssObject, result);
		} else if (cssObject instanceof CSSStyleSheetImpl) {
			result = collectPageRulesFromSheet((CSSStyleSheetImpl)cssObject, result);
		} else if (cssObject instanceof SupportsRule) {
			result = collectPageRulesFromSupports((SupportsRule)cssObject, result);
		} else if (cssObject instanceof AbstractCSSObjectList) {
			result = collectPageRulesFromList((AbstractCSSObjectList)cssObject, result);
		} else if (cssObject instanceof AbstractEmbeddedCSSRule) {
			result = collectPageRulesFromEmbedded((AbstractEmbeddedCSSRule)cssObject, result);
		}

		return result;
	}

	/**
	 * The list is created only when the first enabled page rule turns up.
	 */
	private ArrayList<CSSPageRuleImpl> collectPageRule(CSSPageRuleImpl pageRule, ArrayList<CSSPageRuleImpl> result) {
		if (pageRule.getDisabled()) {
			return result;
		}

		if (result == null)
			result = new ArrayList<CSSPageRuleImpl>();
		result.add(pageRule);
		return result;
	}

	private ArrayList<CSSPageRuleImpl> collectPageRulesFromList(AbstractCSSObjectList objectList, ArrayList<CSSPageRuleImpl> result) {
		final int ruleCount = objectList.getLength();
		for (int i = 0; i < ruleCount; i++) {
			final Object item = objectList.getItem(i);
			if (item instanceof CSSObject) {
				result = collectPageRules((CSSObject)item, result);
			}
		}
		return result;
	}

	/**
	 * Same gate as for style matching: disabled rule, missing object or non-matching media ends
	 * the walk here.
	 */
	private ArrayList<CSSPageRuleImpl> collectPageRulesFromEmbedded(AbstractEmbeddedCSSRule embeddedRule, ArrayList<CSSPageRuleImpl> result) {
		if (embeddedRule.getDisabled()) {
			return result;
		}

		final CSSObject cssObject = embeddedRule.getCSSObject();
		if (cssObject != null && context.getMediaTypes().matchesConfig((MediaListImpl)embeddedRule.getMedia(), context.getConfiguration())) {
			return collectPageRules(cssObject, result);
		}
		return result;
	}

	private ArrayList<CSSPageRuleImpl> collectPageRulesFromSheet(CSSStyleSheetImpl cssStyleSheet, ArrayList<CSSPageRuleImpl> result) {
		if (cssStyleSheet.getDisabled()) {
			return result;
		}

		if (context.getMediaTypes().matchesConfig((MediaListImpl)cssStyleSheet.getMedia(), context.getConfiguration())) {
			return collectPageRules((CSSRuleListImpl)cssStyleSheet.getCssRules(), result);
		}
		return result;
	}

	private ArrayList<CSSPageRuleImpl> collectPageRulesFromSupports(SupportsRule cssSupportsRule, ArrayList<CSSPageRuleImpl> result) {
		if (cssSupportsRule.isSupported()) {
			return collectPageRules((CSSRuleListImpl)cssSupportsRule.getCssRules(), result);
		}
		return result;
	}

	/**
	 * Gathers enabled counter-style rules by name, walking the same containers as the other
	 * collectors; null is returned when none is found.
	 */
	public Map<String, CounterStyleRule> collectCounterStyles(CSSObject cssObject, Map<String, CounterStyleRule> result) {
		if (cssObject instanceof CounterStyleRule) {
			result = collectCounterStyle((CounterStyleRule)cssObject, result);
		} else if (cssObject instanceof CSSStyleSheetImpl) {
			result = collectCounterStylesFromSheet((CSSStyleSheetImpl)cssObject, result);
		} else if (cssObject instanceof SupportsRule) {
			result = collectCounterStylesFromSupports((SupportsRule)cssObject, result);
		} else if (cssObject instanceof AbstractCSSObjectList) {
			result = collectCounterStylesFromList((AbstractCSSObjectList)cssObject, result);
		} else if (cssObject instanceof AbstractEmbeddedCSSRule) {
			result = collectCounterStylesFromEmbedded((AbstractEmbeddedCSSRule)cssObject, result);
		}

		return result;
	}

	/**
	 * The LinkedHashMap keeps names in the order first seen. A repeated name replaces the value
	 * but keeps its first position: rules named a, b, a give the order a, b with a mapped to the
	 * third rule.
	 */
	private Map<String, CounterStyleRule> collectCounterStyle(CounterStyleRule counterStyle, Map<String, CounterStyleRule> result) {
		if (counterStyle.getDisabled()) {
			return result;
		}

		if (result == null)
			result = new LinkedHashMap<String, CounterStyleRule>();
		result.put(counterStyle.getName(), counterStyle);
		return result;
	}

	private Map<String, CounterStyleRule> collectCounterStylesFromEmbedded(AbstractEmbeddedCSSRule embeddedRule, Map<String, CounterStyleRule> result) {
		if (embeddedRule.getDisabled()) {
			return result;
		}

		final CSSObject cssObject = embeddedRule.getCSSObject();
		if (cssObject != null && context.getMediaTypes().matchesConfig((MediaListImpl)embeddedRule.getMedia(), context.getConfiguration())) {
			return collectCounterStyles(cssObject, result);
		}
		return result;
	}

	private Map<String, CounterStyleRule> collectCounterStylesFromList(AbstractCSSObjectList objectList, Map<String, CounterStyleRule> result) {
		final int ruleCount = objectList.getLength();
		for (int i = 0; i < ruleCount; i++) {
			final Object item = objectList.getItem(i);
			if (item instanceof CSSObject) {
				result = collectCounterStyles((CSSObject)item, result);
			}
		}
		return result;
	}

	private Map<String, CounterStyleRule> collectCounterStylesFromSheet(CSSStyleSheetImpl cssStyleSheet, Map<String, CounterStyleRule> result) {
		if (cssStyleSheet.getDisabled()) {
			return result;
		}

		if (context.getMediaTypes().matchesConfig((MediaListImpl)cssStyleSheet.getMedia(), context.getConfiguration())) {
			return collectCounterStyles((CSSRuleListImpl)cssStyleSheet.getCssRules(), result);
		}
		return result;
	}

	private Map<String, CounterStyleRule> collectCounterStylesFromSupports(SupportsRule cssSupportsRule, Map<String, CounterStyleRule> result) {
		if (cssSupportsRule.isSupported()) {
			return collectCounterStyles((CSSRuleListImpl)cssSupportsRule.getCssRules(), result);
		}
		return result;
	}

	/**
	 * Unlike the other entry points, lists are tested first here and font-face rules last; other
	 * rule types are ignored.
	 */
	public Map<String, CascadedStyle> collectFontStyles(CSSObject cssObject, Map<String, CascadedStyle> result) {
		if (cssObject instanceof AbstractCSSObjectList) {
			result = collectFontStylesFromList((AbstractCSSObjectList)cssObject, result);
		} else if (cssObject instanceof AbstractEmbeddedCSSRule) {
			result = collectFontStylesFromEmbedded((AbstractEmbeddedCSSRule)cssObject, result);
		} else	if (cssObject instanceof CSSStyleSheetImpl) {
			result = collectFontStylesFromSheet((CSSStyleSheetImpl)cssObject, result);
		} else if (cssObject instanceof SupportsRule) {
			result = collectFontStylesFromSupports((SupportsRule)cssObject, result);
		} else if (cssObject instanceof CSSFontFaceRuleImpl) {
			result = collectFontFace((CSSFontFaceRuleImpl)cssObject, result);
		}
		return result;
	}

	/**
	 * Builds the key from the font family followed by weight, style and stretch in that order,
	 * each prefixed with a hyphen and only if declared. For example, family Foo with weight bold
	 * and style italic gives "Foo-bold-italic", while Foo with only stretch condensed gives
	 * "Foo-condensed". A null or empty family is returned as it is, and the descriptors are then
	 * not appended.
	 */
	private String fontFaceKey(CSSFontFaceRuleImpl fontFaceRule) {
		final CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl)fontFaceRule.getStyle();
		String key = style.getFontFamily();
		if (key != null && key.length() > 0) {
			final CSSValue fontWeight = style.getPropertyCSSValue(CssProperty.FONT_WEIGHT);
			if (fontWeight != null) {
				key += "-" + fontWeight.getCssText();
			}
			final CSSValue fontStyle = style.getPropertyCSSValue(CssProperty.FONT_STYLE);
			if (fontStyle!= null) {
				key += "-" + fontStyle.getCssText();
			}
			final CSSValue fontStretch = style.getPropertyCSSValue(CssProperty.FONT_STRETCH);
			if (fontStretch != null) {
				key += "-" + fontStretch.getCssText();
			}
		}
		return key;
	}

	private Map<String, CascadedStyle> collectFontStylesFromList(AbstractCSSObjectList objectList, Map<String, CascadedStyle> result) {
		final int ruleCount = objectList.getLength();
		for (int i = 0; i < ruleCount; i++) {
			final Object item = objectList.getItem(i);
			if (item instanceof CSSObject) {
				result = collectFontStyles((CSSObject)item, result);
			}
		}
		return result;
	}

	private Map<String, CascadedStyle> collectFontStylesFromEmbedded(AbstractEmbeddedCSSRule embeddedRule, Map<String, CascadedStyle> result) {
		if (embeddedRule.getDisabled()) {
			return result;
		}

		final CSSObject cssObject = embeddedRule.getCSSObject();
		if (cssObject != null && context.getMediaTypes().matchesConfig((MediaListImpl)embeddedRule.getMedia(), context.getConfiguration())) {
			return collectFontStyles(cssObject, result);
		}
		return result;
	}

	private Map<String, CascadedStyle> collectFontStylesFromSheet(CSSStyleSheetImpl cssStyleSheet, Map<String, CascadedStyle> result) {
		if (cssStyleSheet.getDisabled()) {
			return result;
		}

		if (context.getMediaTypes().matchesConfig((MediaListImpl)cssStyleSheet.getMedia(), context.getConfiguration())) {
			// Goes straight to the list helper rather than back through collectFontStyles.
			return collectFontStylesFromList((CSSRuleListImpl)cssStyleSheet.getCssRules(), result);
		}
		return result;
	}

	private Map<String, CascadedStyle> collectFontStylesFromSupports(SupportsRule cssSupportsRule, Map<String, CascadedStyle> result) {
		if (cssSupportsRule.isSupported()) {
			return collectFontStylesFromList((CSSRuleListImpl)cssSupportsRule.getCssRules(), result);
		}
		return result;
	}

	/**
	 * A disabled rule returns the map unchanged, possibly null, but an enabled rule always yields
	 * a non-null map, even when its key is empty and nothing is added.
	 */
	private Map<String, CascadedStyle> collectFontFace(CSSFontFaceRuleImpl fontFaceRule, Map<String, CascadedStyle> result) {
		if (fontFaceRule.getDisabled()) {
			return result;
		}

		if (result == null)
			result = new LinkedHashMap<String, CascadedStyle>();
		final String fontFaceKey = fontFaceKey(fontFaceRule);
		// Faces with a null or empty key are dropped. Faces that share a key are cascaded into the
		// same CascadedStyle, each with SPECIFICITY_NULL and the href of its owning sheet.
		if (fontFaceKey != null && fontFaceKey.length() > 0) {
			CascadedStyle cascade = result.get(fontFaceKey);
			if (cascade == null) {
				cascade = new CascadedStyle(context.getValueContext());
				result.put(fontFaceKey, cascade);
			}
			cascade.cascadeFromWithSelector((CSSStyleDeclarationImpl)fontFaceRule.getStyle(), SpecificityImpl.SPECIFICITY_NULL, fontFaceRule.getStyle().getParentRule().getParentStyleSheet().getHref(), null);
		}
		return result;
	}

}
