package com.dallator.css.parser;

import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.CSSCharsetRuleImpl;
import com.dallator.css.dom.CSSFontFaceRuleImpl;
import com.dallator.css.dom.CSSImportRuleImpl;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSMediaRuleImpl;
import com.dallator.css.dom.CSSNamespaceRuleImpl;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.CSSUnknownRuleImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterStyleRule;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.dom.RoPreferencesRuleImpl;
import com.dallator.css.dom.SupportsRule;
import com.dallator.css.dom2.CssFeatureManager;
import com.dallator.css.dom2.InputSourceFactory;
import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.css.properties.CssPropertyValidator.ValidationMode;
import com.dallator.util.Log;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ErrorHandler;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.css.sac.SACMediaList;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.css.CSSValue;

import java.io.IOException;
import java.net.URLStreamHandler;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Parses CSS text into the style sheet object model: style sheets, rules, declaration blocks,
 * values and selector lists. The text is read by {@link CssSacParser}, whose SAC events build the
 * objects here; declarations are checked with {@link CssPropertyValidator} in the validation mode
 * set, and a rejected declaration is reported as a warning and dropped.
 */
public class CssParser {

	/**
	 * A position in the parsed text.
	 */
	public static final class SourceLocation {
		public final int line;
		public final int column;

		public SourceLocation(int line, int column) {
			this.line = line;
			this.column = column;
		}
	}

	private final boolean domSelectors;
	private ErrorHandler errorHandler;
	private Log log;
	private ValidationMode validationMode = ValidationMode.defaultMode;
	private URLStreamHandler urlStreamHandler;
	private InputSourceFactory inputSourceFactory;
	private boolean sourceInfoEnabled;
	private CssFeatureManager cssFeatureManager;
	private Element contextElement;
	private boolean internal;

	public CssParser() {
		this(false);
	}

	/**
	 * @param domSelectors true for selectors of the DOM selector API: no pseudo-elements, and an
	 *        unknown pseudo-class is an error.
	 */
	public CssParser(boolean domSelectors) {
		this.domSelectors = domSelectors;
	}

	// -- configuration ----------------------------------------------------------------------------

	public void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	/**
	 * The handler that problems go to: the one set, else the log.
	 */
	public ErrorHandler getErrorHandler() {
		return errorHandler != null ? errorHandler : log;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	public CssParser setValidationMode(ValidationMode validationMode) {
		this.validationMode = validationMode;
		return this;
	}

	public CssParser withValidation(ValidationMode validationMode) {
		return setValidationMode(validationMode);
	}

	public void setURLStreamHandler(URLStreamHandler urlStreamHandler) {
		this.urlStreamHandler = urlStreamHandler;
	}

	public URLStreamHandler getURLStreamHandler() {
		return urlStreamHandler;
	}

	public void setEncodingHelper(InputSourceFactory inputSourceFactory) {
		this.inputSourceFactory = inputSourceFactory;
	}

	public void setSourceInfoEnabled(boolean sourceInfoEnabled) {
		this.sourceInfoEnabled = sourceInfoEnabled;
	}

	public boolean isSourceInfoEnabled() {
		return sourceInfoEnabled;
	}

	public void setCssFeatureManager(CssFeatureManager cssFeatureManager) {
		this.cssFeatureManager = cssFeatureManager;
	}

	public void setContextElement(Element contextElement) {
		this.contextElement = contextElement;
	}

	/**
	 * Internal (user agent) style sheets are trusted: their problems are not reported.
	 */
	public void setInternal(boolean internal) {
		this.internal = internal;
	}

	/**
	 * An input source for a URL, opened through the encoding helper when one is set (it detects
	 * the character set), else read by the parser with the URL stream handler.
	 */
	public InputSource createInputSource(String uri) throws IOException {
		return inputSourceFactory != null ? inputSourceFactory.createInputSource(uri, urlStreamHandler) : new InputSource(uri);
	}

	// -- parsing ----------------------------------------------------------------------------------

	public CSSStyleSheet parse(InputSource source) throws IOException {
		return parseStyleSheet(source, null, null);
	}

	public CSSStyleSheet parseStyleSheet(InputSource source) throws IOException {
		return parseStyleSheet(source, null, null);
	}

	/**
	 * Parses a style sheet owned by a node (a style element or link) or by an import rule.
	 */
	public CSSStyleSheet parseStyleSheet(InputSource source, Node ownerNode, CSSRule ownerRule) throws IOException {
		CSSStyleSheetImpl sheet = new CSSStyleSheetImpl(source.getTitle(), source.getMedia());
		sheet.setCSSOMParser(this);
		sheet.setSourceInfoEnabled(sourceInfoEnabled);
		if (ownerNode != null) {
			sheet.setOwnerNode(ownerNode);
		}
		if (ownerRule != null) {
			sheet.setOwnerRule(ownerRule);
			if (ownerRule.getParentStyleSheet() instanceof CSSStyleSheetImpl) {
				sheet.setParentStyleSheet((CSSStyleSheetImpl) ownerRule.getParentStyleSheet());
			}
		}
		if (source.getURI() != null) {
			sheet.setHref(source.getURI());
		}
		Builder builder = new Builder(sheet, null, (CSSRuleListImpl) sheet.getCssRules());
		createSacParser(builder).parseStyleSheet(source);
		return sheet;
	}

	/**
	 * Parses one rule for the given sheet and parent rule; null if the text holds none.
	 */
	public CSSRule parse(InputSource source, CSSStyleSheetImpl sheet, AbstractCSSRule parentRule) throws IOException {
		Builder builder = new Builder(sheet, parentRule, null);
		createSacParser(builder).parseRule(source);
		return builder.first;
	}

	public CSSRule parseRule(InputSource source) throws IOException {
		return parse(source, null, null);
	}

	public CSSRule parseRule(InputSource source, CSSStyleSheetImpl sheet) throws IOException {
		return parse(source, sheet, null);
	}

	public CSSStyleDeclaration parseStyleDeclaration(InputSource source) throws IOException {
		CSSStyleDeclarationImpl declaration = new CSSStyleDeclarationImpl();
		parseStyleDeclaration(declaration, source);
		return declaration;
	}

	/**
	 * Adds the declarations of the text to the given block.
	 */
	public void parseStyleDeclaration(CSSStyleDeclarationImpl declaration, InputSource source) throws IOException {
		Builder builder = new Builder(null, null, null);
		builder.declaration = declaration;
		createSacParser(builder).parseStyleDeclaration(source);
	}

	/**
	 * A value; null if the text is not one.
	 */
	public CSSValue parsePropertyValue(InputSource source) throws IOException {
		LexicalUnit unit = createSacParser(new Builder(null, null, null)).parsePropertyValue(source);
		return unit == null ? null : new CSSValueImpl(unit);
	}

	/**
	 * The value of a custom property: a value where its tokens form one, else its text as one string value.
	 */
	public CSSValue parseCustomPropertyValue(InputSource source) throws IOException {
		return new CSSValueImpl(createSacParser(new Builder(null, null, null)).parseCustomPropertyValue(source));
	}

	public SelectorList parseSelectorList(InputSource source) throws IOException {
		return createSacParser(new Builder(null, null, null)).parseSelectors(source);
	}

	private CssSacParser createSacParser(Builder builder) {
		CssSacParser parser = new CssSacParser();
		parser.setDocumentHandler(builder);
		parser.setUrlStreamHandler(urlStreamHandler);
		parser.setAllowPseudoElements(!domSelectors);
		parser.setStrictPseudoClasses(domSelectors);
		if (contextElement != null) {
			parser.setContextElement(contextElement);
		}
		if (!internal) {
			parser.setErrorHandler(getErrorHandler());
		}
		return parser;
	}

	private void warning(String message, InputSource source) {
		ErrorHandler handler = internal ? null : getErrorHandler();
		if (handler != null) {
			handler.warning(new CSSParseException(message, source != null ? source.getURI() : null, -1, -1));
		}
	}

	/**
	 * Whether a declaration passes the validation mode. With ALL every declaration does.
	 */
	private boolean isValid(String name, CSSValueImpl value) {
		if (validationMode == null || validationMode == ValidationMode.ALL) {
			return true;
		}
		return CssPropertyValidator.isSupportedValue(name, value, validationMode, cssFeatureManager);
	}

	/**
	 * Evaluates an &#64;supports condition: "(property: value)" holds when the declaration is
	 * valid; "not", "and" and "or" combine conditions in parentheses.
	 */
	boolean evaluateSupports(String condition) {
		String c = condition.trim();
		String lower = c.toLowerCase();
		if (lower.startsWith("not ") || lower.startsWith("not(")) {
			return !evaluateSupports(c.substring(3));
		}
		int depth = 0;
		for (int i = 0; i < c.length(); i++) {
			char ch = c.charAt(i);
			if (ch == '(') {
				depth++;
			} else if (ch == ')') {
				depth--;
			} else if (depth == 0 && Character.isWhitespace(ch)) {
				String rest = lower.substring(i).trim();
				if (rest.startsWith("and ") || rest.startsWith("and(")) {
					return evaluateSupports(c.substring(0, i)) && evaluateSupports(rest.substring(3));
				}
				if (rest.startsWith("or ") || rest.startsWith("or(")) {
					return evaluateSupports(c.substring(0, i)) || evaluateSupports(rest.substring(2));
				}
			}
		}
		if (c.startsWith("(") && c.endsWith(")")) {
			String inner = c.substring(1, c.length() - 1).trim();
			int colon = inner.indexOf(':');
			if (inner.startsWith("(") || colon < 0) {
				return !inner.startsWith("(") ? false : evaluateSupports(inner);
			}
			String name = inner.substring(0, colon).trim();
			String value = inner.substring(colon + 1).trim();
			return CssPropertyValidator.isValidDeclaration(name, value, validationMode == ValidationMode.ALL ? ValidationMode.fallbackMode : validationMode, cssFeatureManager);
		}
		return false;
	}

	/**
	 * Builds the object model from the SAC events: the rules go to the rule list of the
	 * innermost open rule (or to the given list), the declarations to the open block.
	 */
	private final class Builder implements CssSacParser.ExtendedDocumentHandler {
		private final CSSStyleSheetImpl sheet;
		private final AbstractCSSRule parentRule;
		private final CSSRuleListImpl topList;
		private final Deque<CSSRuleListImpl> lists = new ArrayDeque<>();
		private final Deque<AbstractCSSRule> openRules = new ArrayDeque<>();
		private InputSource source;
		CSSRule first;
		CSSStyleDeclarationImpl declaration;
		private CSSPageRuleImpl page;

		Builder(CSSStyleSheetImpl sheet, AbstractCSSRule parentRule, CSSRuleListImpl topList) {
			this.sheet = sheet;
			this.parentRule = parentRule;
			this.topList = topList;
		}

		private CSSRule parent() {
			return openRules.isEmpty() ? parentRule : openRules.peek();
		}

		private void add(AbstractCSSRule rule) {
			if (!lists.isEmpty()) {
				lists.peek().add(rule);
			} else if (topList != null) {
				topList.add(rule);
			}
			if (first == null && openRules.isEmpty()) {
				first = rule;
			}
		}

		private void open(AbstractCSSRule rule, CSSRuleListImpl nested) {
			add(rule);
			openRules.push(rule);
			if (nested != null) {
				lists.push(nested);
			}
		}

		private void close(boolean nested) {
			openRules.pop();
			if (nested) {
				lists.pop();
			}
			declaration = null;
		}

		@Override
		public void startDocument(InputSource source) throws CSSException {
			this.source = source;
		}

		@Override
		public void endDocument(InputSource source) throws CSSException {
		}

		@Override
		public void comment(String text) throws CSSException {
		}

		@Override
		public void ignorableAtRule(String atRule) throws CSSException {
			add(new CSSUnknownRuleImpl(sheet, parent(), atRule));
		}

		@Override
		public void charset(String encoding) {
			add(new CSSCharsetRuleImpl(sheet, parent(), encoding));
		}

		@Override
		public void namespaceDeclaration(String prefix, String uri) throws CSSException {
			add(new CSSNamespaceRuleImpl(sheet, parent(), prefix, uri));
		}

		@Override
		public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) throws CSSException {
			add(new CSSImportRuleImpl(sheet, parent(), uri, new MediaListImpl(media)));
		}

		@Override
		public void startMedia(SACMediaList media) throws CSSException {
			CSSMediaRuleImpl rule = new CSSMediaRuleImpl(sheet, parent(), new MediaListImpl(media));
			open(rule, (CSSRuleListImpl) rule.getCssRules());
		}

		@Override
		public void endMedia(SACMediaList media) throws CSSException {
			close(true);
		}

		@Override
		public void startSupports(String condition) {
			SupportsRule rule = new SupportsRule(sheet, parent(), evaluateSupports(condition), condition);
			open(rule, (CSSRuleListImpl) rule.getCssRules());
		}

		@Override
		public void endSupports(String condition) {
			close(true);
		}

		@Override
		public void startPage(String name, String pseudoPage) throws CSSException {
			// one entry for each pseudo class ("first:left" from the parser), none for a rule without one
			ArrayList<Object> pseudoPages = new ArrayList<>();
			if (pseudoPage != null) {
				pseudoPages.addAll(Arrays.asList(pseudoPage.split(":")));
			}
			page = new CSSPageRuleImpl(sheet, parent(), name, pseudoPages);
			open(page, null);
			declaration = (CSSStyleDeclarationImpl) page.getStyle();
		}

		@Override
		public void endPage(String name, String pseudoPage) throws CSSException {
			page = null;
			close(false);
		}

		@Override
		public void startMarginRule(String name, List<String> pseudoClasses) {
			if (page != null) {
				CSSMarginRuleImpl margin = new CSSMarginRuleImpl(sheet, page, name);
				margin.setPseudoClasses(pseudoClasses);
				page.addMarginRule(margin);
				declaration = margin.getStyle();
			}
		}

		@Override
		public void endMarginRule(String name) {
			declaration = page != null ? (CSSStyleDeclarationImpl) page.getStyle() : null;
		}

		@Override
		public void startFontFace() throws CSSException {
			CSSFontFaceRuleImpl rule = new CSSFontFaceRuleImpl(sheet, parent());
			open(rule, null);
			declaration = (CSSStyleDeclarationImpl) rule.getStyle();
		}

		@Override
		public void endFontFace() throws CSSException {
			close(false);
		}

		@Override
		public void startCounterStyle(String name) {
			CounterStyleRule rule = new CounterStyleRule(sheet, parent(), name);
			open(rule, null);
			declaration = rule.getStyle();
		}

		@Override
		public void endCounterStyle(String name) {
			close(false);
		}

		@Override
		public void startPreferences() {
			RoPreferencesRuleImpl rule = new RoPreferencesRuleImpl(sheet, parent());
			open(rule, null);
			declaration = (CSSStyleDeclarationImpl) rule.getStyle();
		}

		@Override
		public void endPreferences() {
			close(false);
		}

		@Override
		public void startSelector(SelectorList selectors) throws CSSException {
			CSSStyleRuleImpl rule = new CSSStyleRuleImpl(sheet, parent(), selectors);
			open(rule, null);
			declaration = (CSSStyleDeclarationImpl) rule.getStyle();
		}

		@Override
		public void endSelector(SelectorList selectors) throws CSSException {
			close(false);
		}

		@Override
		public void property(String name, LexicalUnit value, boolean important) throws CSSException {
			if (declaration == null) {
				return;
			}
			CSSValueImpl cssValue = new CSSValueImpl(value);
			if (!isValid(name, cssValue)) {
				warning("Invalid or unsupported declaration \"" + name + ": " + value + "\" ignored", source);
				return;
			}
			declaration.addProperty(new Property(name, cssValue, important));
		}
	}
}
