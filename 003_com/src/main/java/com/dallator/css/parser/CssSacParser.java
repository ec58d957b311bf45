package com.dallator.css.parser;

import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.parser.CSSParserProblemException.ProblemType;
import com.dallator.css.parser.selectors.ConditionFactoryImpl;
import com.dallator.css.parser.selectors.NegativeConditionImpl;
import com.dallator.css.parser.selectors.PseudoClassConditionImpl;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.DocumentHandler;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SelectorList;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The SAC parser of CSS text: a tokenizer and a recursive-descent parser of the CSS 2.1/3 syntax
 * (rule sets, @charset, @import, @namespace, @media, @page with margin boxes, @font-face,
 * @supports, @counter-style, @-ro-preferences). It reports the content to the document handler
 * as SAC events; selectors are built through the selector and condition factories, values as
 * {@link LexicalUnitImpl} chains. The rules SAC has no event for are reported to an
 * {@link ExtendedDocumentHandler} when the handler is one.
 */
public class CssSacParser extends BaseParser implements CssTokenKinds {

	/**
	 * Events for the rules that SAC does not describe.
	 */
	public interface ExtendedDocumentHandler extends DocumentHandler {
		void charset(String encoding);

		void startMarginRule(String name, List<String> pseudoClasses);

		void endMarginRule(String name);

		void startSupports(String condition);

		void endSupports(String condition);

		void startCounterStyle(String name);

		void endCounterStyle(String name);

		void startPreferences();

		void endPreferences();
	}

	private List<Token> tokens;
	private int pos;
	private final Map<String, String> namespaces = new HashMap<>();
	private Element contextElement;
	private boolean allowPseudoElements = true;
	private boolean strictPseudoClasses;

	@Override
	protected Token createToken(int ofKind) {
		return new Token(ofKind);
	}

	public void setContextElement(Element contextElement) {
		this.contextElement = contextElement;
		conditionFactory = new ConditionFactoryImpl(false, contextElement);
	}

	/**
	 * With strict pseudo classes an unknown pseudo class name is an error.
	 */
	public void setStrictPseudoClasses(boolean strictPseudoClasses) {
		this.strictPseudoClasses = strictPseudoClasses;
	}

	public void setAllowPseudoElements(boolean allowPseudoElements) {
		this.allowPseudoElements = allowPseudoElements;
	}

	// -- SAC Parser -------------------------------------------------------------------------------

	@Override
	public void parseStyleSheet(InputSource source) throws CSSException, IOException {
		start(source);
		documentHandler.startDocument(source);
		styleSheet();
		documentHandler.endDocument(source);
	}

	@Override
	public void parseStyleSheet(String uri) throws CSSException, IOException {
		parseStyleSheet(new InputSource(uri));
	}

	@Override
	public void parseStyleDeclaration(InputSource source) throws CSSException, IOException {
		start(source);
		declarations(false);
	}

	@Override
	public void parseRule(InputSource source) throws CSSException, IOException {
		start(source);
		skipSpace();
		if (!at(tokenEof)) {
			rule(false);
		}
	}

	@Override
	public SelectorList parseSelectors(InputSource source) throws CSSException, IOException {
		start(source);
		try {
			skipSpace();
			SelectorList list = selectorList();
			skipSpace();
			if (!at(tokenEof)) {
				throw error("Unexpected token in selector");
			}
			return list;
		} catch (ParseException2 e) {
			reportError(e, "selector", current().image, pos, ProblemType.SELECTOR);
			return null;
		}
	}

	@Override
	public LexicalUnit parsePropertyValue(InputSource source) throws CSSException, IOException {
		start(source);
		try {
			skipSpace();
			LexicalUnitImpl value = expr();
			skipSpace();
			if (!at(tokenEof)) {
				throw error("Unexpected token in value");
			}
			return value;
		} catch (ParseException2 e) {
			reportError(e, "value", current().image, pos, ProblemType.VALUE);
			return null;
		}
	}

	/**
	 * The value of a custom property (see customValue).
	 */
	LexicalUnit parseCustomPropertyValue(InputSource source) throws IOException {
		start(source);
		skipSpace();
		return customValue();
	}

	@Override
	public boolean parsePriority(InputSource source) throws CSSException, IOException {
		start(source);
		skipSpace();
		return priority();
	}

	// -- input ------------------------------------------------------------------------------------

	private void start(InputSource source) throws IOException {
		inputSource = source;
		tokens = new Tokenizer(readText(source)).tokenize();
		pos = 0;
	}

	String readText(InputSource source) throws IOException {
		Reader reader = source.getCharacterStream();
		if (reader == null) {
			InputStream stream = source.getByteStream();
			if (stream == null && source.getURI() != null) {
				stream = new URL(null, source.getURI(), urlStreamHandler).openStream();
			}
			if (stream == null) {
				throw new IOException("The input source holds neither a reader, a stream nor a URI");
			}
			String encoding = source.getEncoding();
			reader = new InputStreamReader(stream, encoding != null ? java.nio.charset.Charset.forName(encoding) : StandardCharsets.UTF_8);
		}
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[8192];
		int read;
		try {
			while ((read = reader.read(buffer)) > 0) {
				text.append(buffer, 0, read);
			}
		} finally {
			reader.close();
		}
		// A byte order mark is not part of the style sheet.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text.deleteCharAt(0);
		}
		return text.toString();
	}

	// -- token access -----------------------------------------------------------------------------

	private Token current() {
		return tokens.get(pos);
	}

	private boolean at(int kind) {
		return current().kind == kind;
	}

	private boolean atDelim(String image) {
		Token t = current();
		return t.kind != tokenString && t.kind != tokenWhitespace && image.equals(t.image);
	}

	private Token next() {
		Token t = tokens.get(pos);
		if (t.kind != tokenEof) {
			pos++;
		}
		return t;
	}

	private void skipSpace() {
		while (at(tokenWhitespace)) {
			pos++;
		}
	}

	private ParseException2 error(String message) {
		ParseException2 e = new ParseException2(message + " \"" + current().image + "\"", pos > 0 ? tokens.get(pos - 1) : null);
		e.currentToken = current();
		return e;
	}

	private void expect(int kind, String what) throws ParseException2 {
		if (!at(kind)) {
			throw error("Expected " + what + " but found");
		}
		next();
	}

	/**
	 * Skips to the end of the current statement: past the next ";" or past the block that
	 * follows, keeping the nesting of brackets. Stops before a "}" that closes an enclosing
	 * block.
	 */
	private void skipStatement() {
		int depth = 0;
		while (!at(tokenEof)) {
			Token t = current();
			if (t.kind == tokenLbrace || t.kind == tokenLbracket || t.kind == tokenLparen || t.kind == tokenFunction) {
				depth++;
			} else if (t.kind == tokenRbrace || t.kind == tokenRbracket || t.kind == tokenRparen) {
				if (depth == 0) {
					if (t.kind == tokenRbrace) {
						return;
					}
				} else {
					depth--;
					if (depth == 0 && t.kind == tokenRbrace) {
						next();
						return;
					}
				}
			} else if (t.kind == tokenSemicolon && depth == 0) {
				next();
				return;
			}
			next();
		}
	}

	/**
	 * Skips a declaration: up to and past the next ";" at this level, or up to a closing "}".
	 */
	private void skipDeclaration() {
		int depth = 0;
		while (!at(tokenEof)) {
			Token t = current();
			if (t.kind == tokenLbrace || t.kind == tokenLbracket || t.kind == tokenLparen || t.kind == tokenFunction) {
				depth++;
			} else if (t.kind == tokenRbrace || t.kind == tokenRbracket || t.kind == tokenRparen) {
				if (depth == 0) {
					if (t.kind == tokenRbrace) {
						return;
					}
				} else {
					depth--;
				}
			} else if (t.kind == tokenSemicolon && depth == 0) {
				next();
				return;
			}
			next();
		}
	}

	// -- style sheet and rules --------------------------------------------------------------------

	private void styleSheet() {
		while (true) {
			while (at(tokenWhitespace) || at(tokenCdo) || at(tokenCdc)) {
				next();
			}
			if (at(tokenEof)) {
				return;
			}
			if (at(tokenRbrace)) {
				// A stray closing brace is dropped.
				reportWarning(error("Unexpected"), "style sheet", current().image, pos, ProblemType.STYLE_SHEET);
				next();
				continue;
			}
			rule(true);
		}
	}

	/**
	 * One rule: an at-rule or a rule set. Errors are reported and the rule is skipped.
	 */
	private void rule(boolean topLevel) {
		int startPos = pos;
		try {
			if (at(tokenAtKeyword)) {
				atRule(topLevel);
			} else {
				ruleSet();
			}
		} catch (ParseException2 e) {
			reportError(e, "rule", current().image, startPos, ProblemType.RULE);
			skipStatement();
		}
	}

	private void atRule(boolean topLevel) throws ParseException2 {
		String name = next().image.substring(1).toLowerCase();
		skipSpace();
		switch (name) {
			case "charset": {
				Token encoding = current();
				expect(tokenString, "a string");
				skipSpace();
				expect(tokenSemicolon, "\";\"");
				if (documentHandler instanceof ExtendedDocumentHandler) {
					((ExtendedDocumentHandler) documentHandler).charset(encoding.image);
				}
				break;
			}
			case "import": {
				String uri = uri();
				skipSpace();
				SACMediaListImpl media = mediaQueryList(tokenSemicolon);
				expectEndOfStatement();
				documentHandler.importStyle(uri, media, null);
				break;
			}
			case "namespace": {
				String prefix = null;
				if (at(tokenIdent)) {
					prefix = next().image;
					skipSpace();
				}
				String uri = uri();
				skipSpace();
				expectEndOfStatement();
				namespaces.put(prefix == null ? "" : prefix, uri);
				documentHandler.namespaceDeclaration(prefix, uri);
				break;
			}
			case "media": {
				SACMediaListImpl media = mediaQueryList(tokenLbrace);
				expect(tokenLbrace, "\"{\"");
				documentHandler.startMedia(media);
				ruleBlock();
				documentHandler.endMedia(media);
				break;
			}
			case "page":
				page();
				break;
			case "font-face":
				expect(tokenLbrace, "\"{\"");
				documentHandler.startFontFace();
				declarations(true);
				documentHandler.endFontFace();
				break;
			case "supports":
			case "counter-style":
			case "-ro-preferences":
				if (!(documentHandler instanceof ExtendedDocumentHandler)) {
					ignoreAtRule(name);
					break;
				}
				ExtendedDocumentHandler handler = (ExtendedDocumentHandler) documentHandler;
				if (name.equals("supports")) {
					String condition = textUpTo(tokenLbrace);
					expect(tokenLbrace, "\"{\"");
					handler.startSupports(condition);
					ruleBlock();
					handler.endSupports(condition);
				} else if (name.equals("counter-style")) {
					if (!at(tokenIdent)) {
						throw error("Expected a name but found");
					}
					String counterName = next().image;
					skipSpace();
					expect(tokenLbrace, "\"{\"");
					handler.startCounterStyle(counterName);
					declarations(true);
					handler.endCounterStyle(counterName);
				} else {
					expect(tokenLbrace, "\"{\"");
					handler.startPreferences();
					declarations(true);
					handler.endPreferences();
				}
				break;
			default:
				ignoreAtRule(name);
		}
	}

	/**
	 * A string, url(...) or url("...").
	 */
	private String uri() throws ParseException2 {
		if (at(tokenString) || at(tokenUrl)) {
			return next().image;
		}
		if (at(tokenFunction) && current().image.equalsIgnoreCase("url(")) {
			next();
			skipSpace();
			Token t = current();
			expect(tokenString, "a string");
			skipSpace();
			expect(tokenRparen, "\")\"");
			return t.image;
		}
		throw error("Expected a URL but found");
	}

	private void expectEndOfStatement() throws ParseException2 {
		if (at(tokenSemicolon)) {
			next();
		} else if (!at(tokenEof)) {
			throw error("Expected \";\" but found");
		}
	}

	private void ignoreAtRule(String name) {
		int start = pos;
		skipStatement();
		StringBuilder text = new StringBuilder("@").append(name).append(' ');
		for (int i = start; i < pos; i++) {
			text.append(tokens.get(i).image);
		}
		documentHandler.ignorableAtRule(text.toString().trim());
	}

	/**
	 * The nested rules of a block, after its "{", up to and past its "}".
	 */
	private void ruleBlock() {
		while (true) {
			while (at(tokenWhitespace) || at(tokenSemicolon)) {
				next();
			}
			if (at(tokenEof)) {
				return;
			}
			if (at(tokenRbrace)) {
				next();
				return;
			}
			rule(false);
		}
	}

	private void ruleSet() throws ParseException2 {
		SelectorList selectors = selectorList();
		skipSpace();
		expect(tokenLbrace, "\"{\"");
		documentHandler.startSelector(selectors);
		declarations(true);
		documentHandler.endSelector(selectors);
	}

	private void page() throws ParseException2 {
		String name = null;
		StringBuilder pseudo = null;
		if (at(tokenIdent)) {
			name = next().image;
		}
		while (at(tokenColon)) {
			next();
			if (!at(tokenIdent) && !at(tokenFunction)) {
				throw error("Expected a page pseudo class but found");
			}
			String part = next().image;
			if (part.endsWith("(")) {
				part += textUpTo(tokenRparen) + ")";
				expect(tokenRparen, "\")\"");
			}
			pseudo = pseudo == null ? new StringBuilder(part) : pseudo.append(':').append(part);
		}
		skipSpace();
		expect(tokenLbrace, "\"{\"");
		String pseudoPage = pseudo == null ? null : pseudo.toString();
		documentHandler.startPage(name, pseudoPage);
		while (true) {
			declarationList();
			if (at(tokenAtKeyword) && documentHandler instanceof ExtendedDocumentHandler) {
				String margin = next().image.substring(1).toLowerCase();
				List<String> marginPseudo = null;
				while (at(tokenColon)) {
					next();
					if (!at(tokenIdent)) {
						throw error("Expected a page side pseudo class but found");
					}
					if (marginPseudo == null) {
						marginPseudo = new ArrayList<>();
					}
					marginPseudo.add(next().image.toLowerCase());
				}
				skipSpace();
				ExtendedDocumentHandler handler = (ExtendedDocumentHandler) documentHandler;
				if (at(tokenLbrace)) {
					next();
					handler.startMarginRule(margin, marginPseudo);
					declarations(true);
					handler.endMarginRule(margin);
				} else {
					skipStatement();
				}
			} else if (at(tokenAtKeyword)) {
				next();
				skipStatement();
			} else {
				if (at(tokenRbrace)) {
					next();
				}
				break;
			}
		}
		documentHandler.endPage(name, pseudoPage);
	}

	/**
	 * The text of the tokens up to (not including) the given kind at this nesting level.
	 */
	private String textUpTo(int kind) {
		StringBuilder text = new StringBuilder();
		int depth = 0;
		while (!at(tokenEof) && !(depth == 0 && at(kind))) {
			Token t = next();
			if (t.kind == tokenLparen || t.kind == tokenFunction) {
				depth++;
			} else if (t.kind == tokenRparen) {
				depth--;
			}
			text.append(t.kind == tokenString ? quote(t.image) : t.kind == tokenUrl ? "url(" + quote(t.image) + ")" : t.image);
		}
		return text.toString().trim();
	}

	private static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	// -- media queries ----------------------------------------------------------------------------

	/**
	 * The comma separated media queries up to the given token kind, each in a normalized text
	 * form ("screen and (min-width: 100px)").
	 */
	private SACMediaListImpl mediaQueryList(int endKind) {
		SACMediaListImpl media = new SACMediaListImpl();
		StringBuilder query = new StringBuilder();
		int depth = 0;
		while (!at(tokenEof) && !(depth == 0 && (at(endKind) || at(tokenSemicolon) || at(tokenLbrace)))) {
			Token t = next();
			if (t.kind == tokenComma && depth == 0) {
				addQuery(media, query);
				continue;
			}
			if (t.kind == tokenLparen || t.kind == tokenFunction) {
				depth++;
			} else if (t.kind == tokenRparen) {
				depth--;
			}
			if (t.kind == tokenWhitespace) {
				if (query.length() > 0 && query.charAt(query.length() - 1) != ' ' && query.charAt(query.length() - 1) != '(') {
					query.append(' ');
				}
			} else if (t.kind == tokenRparen && query.length() > 0 && query.charAt(query.length() - 1) == ' ') {
				query.setCharAt(query.length() - 1, ')');
			} else if (t.kind == tokenColon) {
				if (query.length() > 0 && query.charAt(query.length() - 1) == ' ') {
					query.setLength(query.length() - 1);
				}
				query.append(": ");
				skipSpace();
			} else {
				query.append(t.kind == tokenIdent ? t.image.toLowerCase() : t.image);
			}
		}
		addQuery(media, query);
		return media;
	}

	private static void addQuery(SACMediaListImpl media, StringBuilder query) {
		String q = query.toString().trim();
		if (!q.isEmpty()) {
			media.add(q);
		}
		query.setLength(0);
	}

	// -- declarations -----------------------------------------------------------------------------

	/**
	 * Declarations up to and past the closing "}" of the block (or the end of input).
	 */
	private void declarations(boolean inBlock) {
		declarationList();
		while (at(tokenAtKeyword)) {
			// Nested at-rules in a declaration block are not supported: they are skipped.
			next();
			skipStatement();
			declarationList();
		}
		if (at(tokenRbrace)) {
			if (inBlock) {
				next();
			} else {
				reportWarning(error("Unexpected"), "declaration", current().image, pos, ProblemType.DECLARATION);
			}
		}
	}

	/**
	 * Declarations up to a "}", an at-keyword or the end of input.
	 */
	private void declarationList() {
		while (true) {
			while (at(tokenWhitespace) || at(tokenSemicolon)) {
				next();
			}
			if (at(tokenEof) || at(tokenRbrace) || at(tokenAtKeyword)) {
				return;
			}
			int startPos = pos;
			try {
				declaration();
			} catch (ParseException2 e) {
				reportError(e, "declaration", current().image, startPos, ProblemType.DECLARATION);
				skipDeclaration();
			}
		}
	}

	private void declaration() throws ParseException2 {
		if (!at(tokenIdent)) {
			throw error("Expected a property name but found");
		}
		String name = next().image;
		skipSpace();
		expect(tokenColon, "\":\"");
		skipSpace();
		LexicalUnitImpl value;
		if (name.startsWith("--")) {
			value = customValue();
		} else {
			value = expr();
		}
		boolean important = priority();
		skipSpace();
		if (!at(tokenSemicolon) && !at(tokenRbrace) && !at(tokenEof)) {
			throw error("Unexpected token in declaration");
		}
		if (value == null) {
			throw error("Missing value of property " + name + " before");
		}
		documentHandler.property(name, value, important);
	}

	private boolean priority() {
		if (atDelim("!")) {
			int mark = pos;
			next();
			skipSpace();
			if (at(tokenIdent) && current().image.equalsIgnoreCase("important")) {
				next();
				return true;
			}
			pos = mark;
		}
		return false;
	}

	/**
	 * The value of a custom property: parsed as a value where its tokens form one, so that var()
	 * substitutes it as such; else its tokens kept as one string unit.
	 */
	private LexicalUnitImpl customValue() {
		int mark = pos;
		try {
			LexicalUnitImpl value = expr();
			if (value != null && (at(tokenEof) || at(tokenSemicolon) || at(tokenRbrace) || atDelim("!"))) {
				return value;
			}
		} catch (ParseException2 e) {
			// not a value: kept as text below
		}
		pos = mark;
		StringBuilder text = new StringBuilder();
		int depth = 0;
		while (!at(tokenEof)) {
			if (depth == 0 && (at(tokenSemicolon) || at(tokenRbrace) || atDelim("!"))) {
				break;
			}
			Token t = next();
			if (t.kind == tokenLparen || t.kind == tokenFunction || t.kind == tokenLbrace || t.kind == tokenLbracket) {
				depth++;
			} else if (t.kind == tokenRparen || t.kind == tokenRbrace || t.kind == tokenRbracket) {
				depth--;
			}
			text.append(t.kind == tokenString ? quote(t.image) : t.kind == tokenUrl ? "url(" + quote(t.image) + ")" : t.kind == tokenWhitespace ? " " : t.image);
		}
		return LexicalUnitImpl.createString(null, text.toString().trim());
	}

	// -- values -----------------------------------------------------------------------------------

	private boolean atValueEnd() {
		return at(tokenEof) || at(tokenSemicolon) || at(tokenRbrace) || at(tokenRparen) || at(tokenRbracket) || atDelim("!");
	}

	/**
	 * A value: terms separated by white space, "," or "/" (and, in functions, the arithmetic
	 * operators).
	 */
	LexicalUnitImpl expr() throws ParseException2 {
		LexicalUnitImpl first = null;
		LexicalUnitImpl last = null;
		while (true) {
			skipSpace();
			if (atValueEnd()) {
				break;
			}
			LexicalUnitImpl unit;
			if (at(tokenComma)) {
				next();
				unit = LexicalUnitImpl.createComma(null);
			} else if (at(tokenSlash)) {
				next();
				unit = LexicalUnitImpl.createDivide(null);
			} else if (at(tokenStar)) {
				next();
				unit = LexicalUnitImpl.createMultiply(null);
			} else if ((at(tokenPlus) || at(tokenMinus)) && pos + 1 < tokens.size() && tokens.get(pos + 1).kind == tokenWhitespace) {
				unit = next().kind == tokenPlus ? LexicalUnitImpl.createAdd(null) : LexicalUnitImpl.createSubtract(null);
			} else {
				unit = term();
			}
			if (first == null) {
				first = unit;
			} else {
				last.linkNext(unit);
			}
			last = unit;
		}
		return first;
	}

	private LexicalUnitImpl term() throws ParseException2 {
		char sign = ' ';
		if ((at(tokenPlus) || at(tokenMinus)) && pos + 1 < tokens.size()) {
			int k = tokens.get(pos + 1).kind;
			if (k == tokenNumber || k == tokenPercentage || k == tokenDimen) {
				sign = next().image.charAt(0);
			}
		}
		Token t = current();
		switch (t.kind) {
			case tokenNumber:
				next();
				return LexicalUnitImpl.parseNumber(null, sign, t.image);
			case tokenPercentage:
				next();
				return LexicalUnitImpl.createUnitValue(null, signed(sign, number(t.image.substring(0, t.image.length() - 1))), CssUnit.PERCENTAGE);
			case tokenDimen: {
				next();
				int split = numberLength(t.image);
				float value = signed(sign, number(t.image.substring(0, split)));
				String unitText = t.image.substring(split);
				CssUnit unit = CssUnits.unitByName(unitText, false);
				return unit != null ? LexicalUnitImpl.createUnitValue(null, value, unit) : LexicalUnitImpl.createDimension(null, value, unitText);
			}
			case tokenString:
				next();
				return LexicalUnitImpl.createString(null, t.image);
			case tokenUrl:
				next();
				return LexicalUnitImpl.createURI(null, t.image);
			case tokenIdent:
				next();
				if (t.image.equalsIgnoreCase("inherit")) {
					return new LexicalUnitImpl(null, LexicalUnit.SAC_INHERIT, "inherit");
				}
				return LexicalUnitImpl.createIdent(null, t.image);
			case tokenHash:
				next();
				return hexColor(t.image.substring(1));
			case tokenUnicodeRange:
				next();
				return new LexicalUnitImpl(null, LexicalUnit.SAC_UNICODERANGE, t.image);
			case tokenFunction:
				return function();
			case tokenLparen: {
				next();
				LexicalUnitImpl inner = expr();
				skipSpace();
				expect(tokenRparen, "\")\"");
				if (inner == null) {
					throw error("Empty parentheses before");
				}
				return LexicalUnitImpl.wrapParenthesized(inner);
			}
			case tokenLbracket: {
				next();
				LexicalUnitImpl inner = expr();
				skipSpace();
				expect(tokenRbracket, "\"]\"");
				return LexicalUnitImpl.createBracketList(null, inner);
			}
			default:
				throw error("Unexpected token in value");
		}
	}

	private LexicalUnitImpl function() throws ParseException2 {
		String name = next().image;
		name = name.substring(0, name.length() - 1);
		LexicalUnitImpl params = expr();
		skipSpace();
		expect(tokenRparen, "\")\"");
		switch (name.toLowerCase()) {
			case "url":
				if (params != null && params.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE && params.getNextLexicalUnit() == null) {
					return LexicalUnitImpl.createURI(null, params.getStringValue());
				}
				return LexicalUnitImpl.createFunction(null, name, params);
			case "rgb":
				return LexicalUnitImpl.createRgb(null, params);
			case "counter":
				return LexicalUnitImpl.createCounter(null, params);
			case "counters":
				return LexicalUnitImpl.createCounters(null, params);
			case "attr":
				return LexicalUnitImpl.createAttr(null, params);
			case "rect":
				return LexicalUnitImpl.createRect(null, params);
			default:
				return LexicalUnitImpl.createFunction(null, name, params);
		}
	}

	/**
	 * "#rgb", "#rgba", "#rrggbb" and "#rrggbbaa" as an rgb() unit with comma separated
	 * components (the alpha as a number from 0 to 1).
	 */
	private LexicalUnitImpl hexColor(String hex) throws ParseException2 {
		int n = hex.length();
		if ((n != 3 && n != 4 && n != 6 && n != 8) || !hex.matches("[0-9a-fA-F]+")) {
			throw error("Invalid color");
		}
		int step = n <= 4 ? 1 : 2;
		LexicalUnitImpl first = null;
		LexicalUnitImpl last = null;
		for (int i = 0; i < n; i += step) {
			int v = Integer.parseInt(hex.substring(i, i + step), 16);
			if (step == 1) {
				v = v * 17;
			}
			if (last != null) {
				last = last.linkNext(LexicalUnitImpl.createComma(null));
			}
			LexicalUnitImpl component = i / step == 3 ? LexicalUnitImpl.createReal(null, v / 255f) : LexicalUnitImpl.createInteger(null, v);
			if (first == null) {
				first = component;
				last = component;
			} else {
				last = last.linkNext(component);
			}
		}
		return LexicalUnitImpl.createRgb(null, first);
	}

	private static float signed(char sign, float value) {
		return sign == '-' ? -value : value;
	}

	private static float number(String text) throws ParseException2 {
		try {
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			throw new ParseException2("Number could not be parsed: " + text);
		}
	}

	/**
	 * The length of the number at the start of a dimension token ("1.5e2px" → 5).
	 */
	private static int numberLength(String s) {
		int i = 0;
		int n = s.length();
		while (i < n && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
			i++;
		}
		if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')
				&& (Character.isDigit(s.charAt(i + 1)) || ((s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-') && i + 2 < n && Character.isDigit(s.charAt(i + 2))))) {
			i += 2;
			while (i < n && Character.isDigit(s.charAt(i))) {
				i++;
			}
		}
		return i;
	}

	// -- selectors --------------------------------------------------------------------------------

	SelectorList selectorList() throws ParseException2 {
		SelectorListImpl list = new SelectorListImpl(allowPseudoElements);
		while (true) {
			skipSpace();
			list.add(selector());
			skipSpace();
			if (!at(tokenComma)) {
				return list;
			}
			next();
		}
	}

	private Selector selector() throws ParseException2 {
		Selector selector = compoundSelector();
		while (true) {
			boolean space = at(tokenWhitespace);
			skipSpace();
			char combinator;
			if (at(tokenGreater)) {
				combinator = '>';
			} else if (at(tokenPlus)) {
				combinator = '+';
			} else if (at(tokenTilde)) {
				combinator = '~';
			} else if (space && startsCompound()) {
				combinator = ' ';
			} else {
				return selector;
			}
			if (combinator != ' ') {
				next();
				skipSpace();
			}
			SimpleSelector right = compoundSelector();
			switch (combinator) {
				case '>':
					selector = selectorFactory.createChildSelector(selector, right);
					break;
				case '+':
					selector = selectorFactory.createDirectAdjacentSelector(org.w3c.dom.Node.ELEMENT_NODE, selector, right);
					break;
				case '~':
					selector = selectorFactory.createGeneralSiblingSelector(org.w3c.dom.Node.ELEMENT_NODE, selector, right);
					break;
				default:
					selector = selectorFactory.createDescendantSelector(selector, right);
			}
		}
	}

	private boolean startsCompound() {
		Token t = current();
		return t.kind == tokenIdent || t.kind == tokenStar || t.kind == tokenHash || t.kind == tokenDot || t.kind == tokenLbracket
				|| t.kind == tokenColon || t.kind == tokenPipe;
	}

	private SimpleSelector compoundSelector() throws ParseException2 {
		SimpleSelector element = null;
		if (at(tokenIdent) || at(tokenStar) || at(tokenPipe)) {
			element = typeSelector();
		}
		Condition condition = null;
		while (true) {
			Condition c;
			if (at(tokenHash)) {
				c = conditionFactory.createIdCondition(next().image.substring(1));
			} else if (at(tokenDot)) {
				next();
				if (!at(tokenIdent)) {
					throw error("Expected a class name but found");
				}
				c = conditionFactory.createClassCondition(null, next().image);
			} else if (at(tokenLbracket)) {
				c = attributeCondition();
			} else if (at(tokenColon)) {
				c = pseudoCondition();
			} else {
				break;
			}
			condition = condition == null ? c : conditionFactory.createAndCondition(condition, c);
		}
		if (element == null && condition == null) {
			throw error("Expected a selector but found");
		}
		if (element == null) {
			element = selectorFactory.createElementSelector(null, null);
		}
		return condition == null ? element : selectorFactory.createConditionalSelector(element, condition);
	}

	private SimpleSelector typeSelector() throws ParseException2 {
		String namespace = namespaces.get("");
		String name;
		if (at(tokenPipe)) {
			next();
			namespace = "";
			name = elementName();
		} else {
			name = elementName();
			if (at(tokenPipe) && pos + 1 < tokens.size() && (tokens.get(pos + 1).kind == tokenIdent || tokens.get(pos + 1).kind == tokenStar)) {
				next();
				namespace = name == null ? null : namespaces.get(name);
				if (name != null && namespace == null) {
					throw error("Undeclared namespace prefix " + name + " before");
				}
				name = elementName();
			}
		}
		return selectorFactory.createElementSelector(namespace, name);
	}

	private String elementName() throws ParseException2 {
		if (at(tokenStar)) {
			next();
			return null;
		}
		if (at(tokenIdent)) {
			return next().image;
		}
		throw error("Expected an element name but found");
	}

	private Condition attributeCondition() throws ParseException2 {
		next();
		skipSpace();
		String namespace = null;
		if (!at(tokenIdent)) {
			throw error("Expected an attribute name but found");
		}
		String name = next().image;
		if (at(tokenPipe) && pos + 1 < tokens.size() && tokens.get(pos + 1).kind == tokenIdent) {
			next();
			namespace = namespaces.get(name);
			name = next().image;
		}
		skipSpace();
		if (at(tokenRbracket)) {
			next();
			return conditionFactory.createAttributeCondition(name, namespace, false, null);
		}
		int op = current().kind;
		if (op != tokenEquals && op != tokenIncludes && op != tokenDashmatch && op != tokenPrefixmatch && op != tokenSuffixmatch && op != tokenSubstringmatch) {
			throw error("Expected an attribute operator but found");
		}
		next();
		skipSpace();
		if (!at(tokenIdent) && !at(tokenString)) {
			throw error("Expected an attribute value but found");
		}
		String value = next().image;
		skipSpace();
		Boolean caseInsensitive = null;
		if (at(tokenIdent) && (current().image.equalsIgnoreCase("i") || current().image.equalsIgnoreCase("s"))) {
			caseInsensitive = next().image.equalsIgnoreCase("i");
			skipSpace();
		}
		expect(tokenRbracket, "\"]\"");
		switch (op) {
			case tokenIncludes:
				return conditionFactory.createOneOfAttributeCondition(name, namespace, true, value, caseInsensitive);
			case tokenDashmatch:
				return conditionFactory.createBeginHyphenAttributeCondition(name, namespace, true, value, caseInsensitive);
			case tokenPrefixmatch:
				return conditionFactory.createAttributeStartsCondition(name, namespace, true, value, caseInsensitive);
			case tokenSuffixmatch:
				return conditionFactory.createAttributeEndsCondition(name, namespace, true, value, caseInsensitive);
			case tokenSubstringmatch:
				return conditionFactory.createAttributeContainsCondition(name, namespace, true, value, caseInsensitive);
			default:
				return conditionFactory.createAttributeCondition(name, namespace, true, value, caseInsensitive);
		}
	}

	private Condition pseudoCondition() throws ParseException2 {
		next();
		if (at(tokenColon)) {
			// "::before" and ":before" name the same pseudo-element.
			next();
		}
		if (at(tokenIdent)) {
			String name = next().image;
			return strictPseudoClasses ? new PseudoClassConditionImpl(name, null, true, false, contextElement) : conditionFactory.createPseudoClassCondition(null, name);
		}
		if (!at(tokenFunction)) {
			throw error("Expected a pseudo class but found");
		}
		String name = next().image;
		name = name.substring(0, name.length() - 1).toLowerCase();
		skipSpace();
		Condition result;
		switch (name) {
			case "not":
				result = new NegativeConditionImpl(selectorList());
				break;
			case "is":
				result = conditionFactory.createIsCondition(selectorList());
				break;
			case "where":
				result = conditionFactory.createWhereCondition(selectorList());
				break;
			case "matches":
			case "-webkit-any":
			case "-moz-any":
				result = conditionFactory.createMatchesCondition(selectorList());
				break;
			case "lang":
				result = conditionFactory.createLangCondition(textUpTo(tokenRparen));
				break;
			default:
				result = new PseudoClassConditionImpl(name, textUpTo(tokenRparen), strictPseudoClasses, false, contextElement);
		}
		skipSpace();
		expect(tokenRparen, "\")\"");
		return result;
	}

	// -- tokenizer --------------------------------------------------------------------------------

	/**
	 * Splits CSS text into tokens after the CSS syntax: comments are dropped, escapes resolved in
	 * names and strings, strings and url() contents given without their quotes.
	 */
	private static final class Tokenizer {
		private final String s;
		private final int n;
		private int i;
		private int line = 1;
		private int column = 1;
		private final List<Token> out = new ArrayList<>();

		Tokenizer(String text) {
			s = text;
			n = text.length();
		}

		List<Token> tokenize() {
			while (i < n) {
				int startLine = line;
				int startColumn = column;
				int kind;
				String image;
				char c = s.charAt(i);
				if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
					int end = s.indexOf("*/", i + 2);
					advanceTo(end < 0 ? n : end + 2);
					continue;
				}
				if (isSpace(c)) {
					int start = i;
					while (i < n && isSpace(s.charAt(i))) {
						advance();
					}
					kind = tokenWhitespace;
					image = s.substring(start, i);
				} else if (c == '"' || c == '\'') {
					kind = tokenString;
					image = string(c);
				} else if (s.startsWith("<!--", i)) {
					advanceTo(i + 4);
					kind = tokenCdo;
					image = "<!--";
				} else if (s.startsWith("-->", i)) {
					advanceTo(i + 3);
					kind = tokenCdc;
					image = "-->";
				} else if (isDigit(c) || (c == '.' && i + 1 < n && isDigit(s.charAt(i + 1)))) {
					int start = i;
					skipNumber();
					if (i < n && s.charAt(i) == '%') {
						advance();
						kind = tokenPercentage;
						image = s.substring(start, i);
					} else if (startsName(i)) {
						String unit = name();
						kind = tokenDimen;
						image = s.substring(start, start + numberLength(s.substring(start, i))) + unit;
					} else {
						kind = tokenNumber;
						image = s.substring(start, i);
					}
				} else if ((c == 'u' || c == 'U') && i + 2 < n && s.charAt(i + 1) == '+' && (isHex(s.charAt(i + 2)) || s.charAt(i + 2) == '?')) {
					int start = i;
					advanceTo(i + 2);
					while (i < n && (isHex(s.charAt(i)) || s.charAt(i) == '?' || s.charAt(i) == '-')) {
						advance();
					}
					kind = tokenUnicodeRange;
					image = s.substring(start, i);
				} else if (startsName(i)) {
					String name = name();
					if (i < n && s.charAt(i) == '(') {
						advance();
						if (name.equalsIgnoreCase("url") && !nextIsQuote()) {
							kind = tokenUrl;
							image = url();
						} else {
							kind = tokenFunction;
							image = name + "(";
						}
					} else {
						kind = tokenIdent;
						image = name;
					}
				} else if (c == '@' && startsName(i + 1)) {
					advance();
					kind = tokenAtKeyword;
					image = "@" + name();
				} else if (c == '#' && i + 1 < n && (isNameChar(s.charAt(i + 1)) || s.charAt(i + 1) == '\\')) {
					advance();
					kind = tokenHash;
					image = "#" + name();
				} else if (i + 1 < n && s.charAt(i + 1) == '=' && "~|^$*".indexOf(c) >= 0) {
					advanceTo(i + 2);
					kind = c == '~' ? tokenIncludes : c == '|' ? tokenDashmatch : c == '^' ? tokenPrefixmatch : c == '$' ? tokenSuffixmatch : tokenSubstringmatch;
					image = c + "=";
				} else {
					advance();
					image = String.valueOf(c);
					kind = delimiterKind(c);
				}
				Token t = new Token(kind, image);
				t.beginLine = startLine;
				t.beginColumn = startColumn;
				t.endLine = line;
				t.endColumn = column - 1;
				out.add(t);
			}
			Token eof = new Token(tokenEof, "<EOF>");
			eof.beginLine = eof.endLine = line;
			eof.beginColumn = eof.endColumn = column;
			out.add(eof);
			for (int k = 0; k + 1 < out.size(); k++) {
				out.get(k).next = out.get(k + 1);
			}
			return out;
		}

		private static int delimiterKind(char c) {
			switch (c) {
				case '{': return tokenLbrace;
				case '}': return tokenRbrace;
				case ',': return tokenComma;
				case '.': return tokenDot;
				case ';': return tokenSemicolon;
				case ':': return tokenColon;
				case '*': return tokenStar;
				case '/': return tokenSlash;
				case '+': return tokenPlus;
				case '-': return tokenMinus;
				case '=': return tokenEquals;
				case '>': return tokenGreater;
				case '[': return tokenLbracket;
				case ']': return tokenRbracket;
				case '|': return tokenPipe;
				case '(': return tokenLparen;
				case ')': return tokenRparen;
				case '~': return tokenTilde;
				case '?': return tokenQuestionMark;
				default: return tokenUnknown;
			}
		}

		private void advance() {
			if (s.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
			i++;
		}

		private void advanceTo(int end) {
			while (i < end) {
				advance();
			}
		}

		private static boolean isSpace(char c) {
			return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
		}

		private static boolean isDigit(char c) {
			return c >= '0' && c <= '9';
		}

		private static boolean isHex(char c) {
			return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
		}

		private static boolean isNameStart(char c) {
			return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c >= 0x80;
		}

		private static boolean isNameChar(char c) {
			return isNameStart(c) || isDigit(c) || c == '-';
		}

		private boolean isEscape(int at) {
			return at + 1 < n && s.charAt(at) == '\\' && s.charAt(at + 1) != '\n' && s.charAt(at + 1) != '\r' && s.charAt(at + 1) != '\f';
		}

		/**
		 * Whether an identifier starts here: a name start, an escape, or "-" followed by either
		 * or by another "-".
		 */
		private boolean startsName(int at) {
			if (at >= n) {
				return false;
			}
			char c = s.charAt(at);
			if (c == '-') {
				return at + 1 < n && (isNameStart(s.charAt(at + 1)) || s.charAt(at + 1) == '-' || isEscape(at + 1));
			}
			return isNameStart(c) || isEscape(at);
		}

		private void skipNumber() {
			while (i < n && isDigit(s.charAt(i))) {
				advance();
			}
			if (i + 1 < n && s.charAt(i) == '.' && isDigit(s.charAt(i + 1))) {
				advance();
				while (i < n && isDigit(s.charAt(i))) {
					advance();
				}
			}
			if (i + 1 < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
				char d = s.charAt(i + 1);
				if (isDigit(d) || ((d == '+' || d == '-') && i + 2 < n && isDigit(s.charAt(i + 2)))) {
					advanceTo(i + 2);
					while (i < n && isDigit(s.charAt(i))) {
						advance();
					}
				}
			}
		}

		private String name() {
			StringBuilder b = new StringBuilder();
			while (i < n) {
				char c = s.charAt(i);
				if (isNameChar(c)) {
					b.append(c);
					advance();
				} else if (isEscape(i)) {
					b.append(escape());
				} else {
					break;
				}
			}
			return b.toString();
		}

		/**
		 * An escape after its backslash: up to six hex digits and one white space, or any other
		 * character as itself.
		 */
		private String escape() {
			advance();
			char c = s.charAt(i);
			if (isHex(c)) {
				int start = i;
				while (i < n && i - start < 6 && isHex(s.charAt(i))) {
					advance();
				}
				int cp = Integer.parseInt(s.substring(start, i), 16);
				if (i < n && isSpace(s.charAt(i))) {
					if (s.charAt(i) == '\r' && i + 1 < n && s.charAt(i + 1) == '\n') {
						advance();
					}
					advance();
				}
				if (cp == 0 || cp > Character.MAX_CODE_POINT || (cp >= 0xD800 && cp <= 0xDFFF)) {
					cp = 0xFFFD;
				}
				return new String(Character.toChars(cp));
			}
			advance();
			return String.valueOf(c);
		}

		private String string(char quote) {
			advance();
			StringBuilder b = new StringBuilder();
			while (i < n) {
				char c = s.charAt(i);
				if (c == quote) {
					advance();
					break;
				}
				if (c == '\n') {
					// An unterminated string ends at the line end.
					break;
				}
				if (c == '\\') {
					if (i + 1 < n && (s.charAt(i + 1) == '\n' || s.charAt(i + 1) == '\r' || s.charAt(i + 1) == '\f')) {
						advance();
						if (s.charAt(i) == '\r' && i + 1 < n && s.charAt(i + 1) == '\n') {
							advance();
						}
						advance();
						continue;
					}
					if (i + 1 >= n) {
						advance();
						break;
					}
					b.append(escape());
					continue;
				}
				b.append(c);
				advance();
			}
			return b.toString();
		}

		private boolean nextIsQuote() {
			int k = i;
			while (k < n && isSpace(s.charAt(k))) {
				k++;
			}
			return k < n && (s.charAt(k) == '"' || s.charAt(k) == '\'');
		}

		/**
		 * The content of an unquoted url(), after "url(", up to and past its ")".
		 */
		private String url() {
			while (i < n && isSpace(s.charAt(i))) {
				advance();
			}
			StringBuilder b = new StringBuilder();
			while (i < n && s.charAt(i) != ')') {
				if (isEscape(i)) {
					b.append(escape());
				} else {
					b.append(s.charAt(i));
					advance();
				}
			}
			if (i < n) {
				advance();
			}
			return b.toString().trim();
		}
	}
}
