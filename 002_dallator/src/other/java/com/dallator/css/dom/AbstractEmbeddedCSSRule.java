/*
 * Base for rules that wrap one inner CSSObject and apply it only under a media list. Each query
 * returns the accumulator untouched when the rule is disabled. Otherwise it asks the subclass for
 * the inner object through getCSSObject and forwards the query only if that object exists and the
 * media list accepts the given configuration and filter. Forwarding passes the accumulator in and
 * returns whatever the inner object hands back, so a rejected medium leaves the result as it came.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.MediaList;

/**
 * A base implementation for CSS DOM rules that embed either a
 * <code>CSSStyleDeclaration</code> or a <code>CSSRuleSet</code>. These comprise
 * the <code>CSSStyleRule</code> and the <code>CSSMediaRule</code> rule types.
 *
 */
public abstract class AbstractEmbeddedCSSRule extends AbstractCSSRule
		implements CSSObject, Serializable {

	/** The MediaList */
	MediaListImpl media;

	/**
	 * The media list given here is the one every query tests before forwarding.
	 */
	public AbstractEmbeddedCSSRule(
			CSSStyleSheetImpl parentStyleSheetImpl,
			CSSRule parentRule,
			MediaListImpl media
	) {
		super(parentStyleSheetImpl, parentRule);
		this.media = media;
	}

	/**
	 * This is the inner object the queries forward to. Returning null makes every query give back
	 * its accumulator unchanged.
	 */
	abstract CSSObject getCSSObject();

	public MediaList getMedia() {
		return media;
	}

	/**
	 * The base parses the text and throws unless the result is a rule of the same type. Only the
	 * media list is copied here, so a subclass still takes its own content from the returned rule.
	 */
	CSSRule parseRuleText(String text, int errorCode) throws DOMException {
		AbstractEmbeddedCSSRule rule = (AbstractEmbeddedCSSRule)super.parseRuleText(
				text,
				errorCode
		);
		media = rule.media;
		return rule;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getApplyingRules
	 */
	public CSSNonOMRuleListImpl getApplyingRules(
			CSSNonOMRuleListImpl rules,
			CSSConfiguration configuration,
			MediaAcceptor filter
	) {
		// The disabled flag is checked before the media list, so a disabled rule skips the media
		// test entirely.
		if (getDisabled()) {
			return rules;
		}
		CSSObject object = getCSSObject();
		// The null check on the inner object comes first, so the media list is consulted only when
		// there is something to forward to.
		if (object != null && media.isCoveredMediaType(configuration, filter)) {
			rules = object.getApplyingRules(rules, configuration, filter);
		}
		return rules;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getStyle
	 */
	public ComputedCSSStyleDeclaration getStyle(
			ComputedCSSStyleDeclaration style,
			Element targetElement,
			PseudoClassCombination targetElementPseudoClasses,
			CSSConfiguration configuration,
			MediaAcceptor filter,
			String medium
	) {
		if (getDisabled()) {
			return style;
		}
		CSSObject object = getCSSObject();
		if (object != null && media.isCoveredMediaType(configuration, filter)) {
			style = object.getStyle(
					style,
					targetElement,
					targetElementPseudoClasses,
					configuration,
					filter,
					medium
			);
		}
		return style;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getPageStyles
	 */
	public Map getPageStyles(
			Map selectors,
			CSSConfiguration configuration,
			MediaAcceptor filter
	) {
		if (getDisabled()) {
			return selectors;
		}
		CSSObject object = getCSSObject();
		if (object != null && media.isCoveredMediaType(configuration, filter)) {
			selectors = object.getPageStyles(selectors, configuration, filter);
		}
		return selectors;
	}

	/**
	 * @see com.dallator.css.dom.CSSObject#getFontFaceStyles
	 */
	public Map<String, ComputedCSSStyleDeclaration> getFontFaceStyles(Map<String, ComputedCSSStyleDeclaration> selectors, CSSConfiguration configuration, MediaAcceptor mediaAcceptor) {
		if (getDisabled()) {
			return selectors;
		}
		CSSObject object = getCSSObject();
		if (object != null && media.isCoveredMediaType(configuration, mediaAcceptor)) {
			selectors = object.getFontFaceStyles(selectors, configuration, mediaAcceptor);
		}
		return selectors;
	}


}
