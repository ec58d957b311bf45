/*
 * Holds the SAC parser settings that a concrete subclass uses while parsing: the document and
 * error handlers, the selector and condition factories, the input source and a URL stream handler.
 * The report methods pass diagnostics to the error handler if one is set and silently drop them
 * otherwise. Each diagnostic is built from the token of the ParseException and the URI of the
 * current input source.
 */
package com.dallator.css.parser;

import com.dallator.css.parser.selectors.ConditionFactoryImpl;
import com.dallator.css.parser.selectors.SelectorFactoryImpl;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CSSParseException;
import com.dallator.w3c.css.sac.ConditionFactory;
import com.dallator.w3c.css.sac.DocumentHandler;
import com.dallator.w3c.css.sac.ErrorHandler;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.Parser;
import com.dallator.w3c.css.sac.SelectorFactory;

import java.net.URLStreamHandler;
import java.util.Locale;

/**
 * Base class for SAC parsers.
 */
public abstract class AbstractSACParser implements Parser {

	/**
	 * Lookahead token access that the subclass must supply.
	 */
	protected abstract Token getToken(int index);

	/**
	 * Supported CSS version info
	 * This implementation: "http://www.w3.org/TR/CSS21"
	 */
	@Override
	public String getParserVersion() {
		return "http://www.w3.org/TR/CSS21";
	}

	InputSource inputSource = null;

	private Locale locale = null;

	/**
	 * Set the locale to be used for parser diagnostics. This implementation: calling this method throws a CSSException SAC_NOT_SUPPORTED_ERR exception after(!) storing the locale. (locale is not used in this
	 * implementation)
	 * 
	 * @param locale
	 * @exception CSSException
	 */
	@Override
	public void setLocale(Locale locale) throws CSSException {
		// The locale is stored before the exception is thrown, so callers see the error even
		// though the value is kept.
		this.locale = locale;
		throw new CSSException(CSSException.SAC_NOT_SUPPORTED_ERR);
	}

	DocumentHandler documentHandler = null;

	private ErrorHandler errorHandler = null;

	SelectorFactoryImpl selectorFactory = new SelectorFactoryImpl();

	ConditionFactory conditionFactory = new ConditionFactoryImpl();

	URLStreamHandler urlStreamHandler = null;

	@Override
	public void setDocumentHandler(final DocumentHandler handler) {
		this.documentHandler = handler;
	}

	@Override
	public void setSelectorFactory(final SelectorFactory selectorfactory) {
		// Only SelectorFactoryImpl instances are accepted; any other factory fails the cast with a
		// ClassCastException.
		this.selectorFactory = (SelectorFactoryImpl) selectorfactory;
	}

	@Override
	public void setConditionFactory(final ConditionFactory conditionfactory) {
		this.conditionFactory = conditionfactory;
	}

	@Override
	public void setErrorHandler(ErrorHandler handler) {
		errorHandler = handler;
	}

	public void setURLStreamHandler(URLStreamHandler handler) {
		this.urlStreamHandler = handler;
	}

	void reportWarning(ParseException ex, String description, String errorToken, int columnNumber) {
		if (this.errorHandler != null) {
			this.errorHandler.warning(createParseException(ex, description, errorToken, columnNumber));
		}
	}

	void reportError(ParseException ex, String description, String errorToken, int columnNumber) {
		if (this.errorHandler != null) {
			this.errorHandler.error(createParseException(ex, description, errorToken, columnNumber));
		}
	}

	void reportFatalError(ParseException ex, String description, String errorToken, int columnNumber) {
		if (this.errorHandler != null) {
			this.errorHandler.fatalError(createParseException(ex, description, errorToken, columnNumber));
		}
	}

	private CSSParseException createParseException(ParseException ex, String description, String errorToken, int columnNumber) {
		final String theUri = inputSource != null ? inputSource.getURI() : null;

		// Line and column come from the end of the failing token, and are 0 when there is no
		// exception or token. The URI is null when no input source is set.
		return new CSSParseExceptionImpl(CSSParseExceptionImpl.buildMessage(ex, theUri, description, errorToken, columnNumber), description, theUri, ex == null || ex.currentToken == null ? 0
				: ex.currentToken.endLine, ex == null || ex.currentToken == null ? 0 : ex.currentToken.endColumn, errorToken, columnNumber, ex);
	}

}
