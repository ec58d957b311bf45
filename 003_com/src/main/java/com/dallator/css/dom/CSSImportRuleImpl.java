/*
 * Represents an @import rule that holds an href and a media list and loads the imported style
 * sheet as soon as it is built. Loading resolves the href against the including sheet's href. It
 * walks up the including sheets to refuse a URL one of them already has, and gives up past a fixed
 * nesting depth; loadFailed then stops any later attempt. getStyleSheet, getCSSObject and
 * getFirstChild all go through that one cached load.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.css.parser.CssParser;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.dom.css.CSSImportRule;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleSheet;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;

import org.w3c.dom.DOMException;

public class CSSImportRuleImpl extends AbstractEmbeddedCSSRule implements CSSImportRule, Serializable {

	private static final long		serialVersionUID	= -7074793763692417742L;

	private CSSStyleSheetImpl		importedSheet		= null;
	private String					href				= null;
	/**
	 * Set on any failed load; together with a non-null importedSheet, it makes loadStyleSheet
	 * return at once on later calls.
	 */
	private boolean					loadFailed			= false;

	public CSSImportRuleImpl(CSSStyleSheetImpl parentSheet, CSSRule parentRule, String href, MediaListImpl mediaList) {
		super(parentSheet, parentRule, mediaList);
		this.href = href;
		loadStyleSheet();
	}

	@Override
	public short getType() {
		return 3;
	}

	@Override
	void appendCssText(StringBuilder text) {
		// With href "a.css" and an empty media list, this writes "@import url(a.css);".
		text.append("@import url(");
		text.append(getHref()).append(')');
		if (getMedia().getLength() > 0) {
			text.append(' ').append(getMedia().getMediaText());
		}
		text.append(';');
	}

	@Override
	public void setCssText(String text) throws DOMException {
		CSSImportRuleImpl tmpRule = (CSSImportRuleImpl) parseRule(text, 6);
		this.href = tmpRule.href;
		// The temporary rule already loaded its sheet in its constructor, so this returns that
		// cached sheet, or null after a failure, without loading again.
		this.importedSheet = tmpRule.loadStyleSheet();
		this.loadFailed = tmpRule.loadFailed;
		fireEvent(new StyleChangeEvent(this, (short) 1, null));
	}

	@Override
	public String getHref() {
		return href;
	}

	CSSStyleSheetImpl loadStyleSheet() {
		if (importedSheet == null && !loadFailed) {
			CssParser parser = createParser();
			// Checked before any URL is resolved, so an over-deep chain fails with only the
			// nesting warning.
			if (isNestingTooDeep()) {
				loadFailed = true;
				if (parser.getErrorHandler() != null) {
					parser.getErrorHandler().warning(new CSSParseException("Style sheet (import rule) %%url%% could not be loaded: excessive nesting depth", this.getHref(), -1, -1, null));
				}
				return null;
			}
			URL resolvedURL;
			try {
				resolvedURL = resolveUrl(href, parser.getURLStreamHandler());
				if (resolvedURL != null) {
					importedSheet = (CSSStyleSheetImpl) parser.parseStyleSheet(parser.createInputSource(resolvedURL.toString()), null, this) ;
				} else {
					// A null URL means an including sheet already has this file; this fails
					// without a warning.
					loadFailed = true;
				}
			} catch (Exception e) {
				// A malformed URL lands here, for example a relative href when no including sheet
				// has an href, since new URL(null, "a.css") has no protocol.
				loadFailed = true;
				if (parser.getErrorHandler() != null) {
					parser.getErrorHandler().warning(new CSSParseException("Style sheet (import rule) %%url%% could not be loaded", this.getHref(), -1, -1, e));
				}
			}
		}
		return importedSheet;
	}

	private boolean isNestingTooDeep() {
		int depth = 0;
		CSSRule rule = this;
		while (rule != null && rule.getParentStyleSheet() != null) {
			// The check reads depth before the increment, so it first succeeds on the 34th step up
			// the chain, when 33 > 32.
			if (depth++ > 32) {
				return true;
			}
			rule = rule.getParentStyleSheet().getOwnerRule();
		}
		return false;
	}

	// Returns null if the resolved URL is one of the including style sheets
	private URL resolveUrl(String url, URLStreamHandler streamHandler) throws MalformedURLException {
		CSSStyleSheetImpl parentSheet = this.parentSheet;
		final URL baseURL;
		final URL resolvedURL;
		URL parentURL = buildUrl(parentSheet, streamHandler);
		baseURL = new URL(parentURL, href, streamHandler);
		resolvedURL = baseURL;
		// Walks up the including sheets, skipping those without an href; reaching the top without
		// a sameFile match returns the resolved URL.
		while (parentURL == null || !parentURL.sameFile(baseURL)) {
			parentSheet = (CSSStyleSheetImpl) parentSheet.getParentStyleSheet();
			if (parentSheet == null) {
				return resolvedURL;
			}
			parentURL = buildUrl(parentSheet, streamHandler);
		}
		return null;
	}

	private static final URL buildUrl(CSSStyleSheetImpl parentSheet, URLStreamHandler streamHandler) throws MalformedURLException {
		String parentHref = parentSheet.getHref();
		if (parentHref != null) {
			return new URL(null, parentHref, streamHandler);
		} else {
			return null;
		}
	}

	@Override
	public CSSStyleSheet getStyleSheet() {
		return loadStyleSheet();
	}

	@Override
	public CSSObject getCSSObject() {
		return loadStyleSheet();
	}

	@Override
	public AbstractCSSNode getFirstChild() {
		AbstractCSSNode firstChild = super.getFirstChild();
		if(firstChild != null) {
			return firstChild;	
		}
		return (AbstractCSSNode) getStyleSheet();

	}

}
