/*
 * Holds the settings that concrete CSS parsers share: the input source, the document and error
 * handlers, the selector and condition factories, and a URL stream handler. Callers set these
 * through the setters before parsing, and subclasses read the package-visible fields directly. A
 * subclass reports a problem through one of the three report methods, which builds a single
 * CSSParserProblemException and passes it to the error handler as a warning, error or fatal error.
 * If no error handler is set, the problem is dropped.
 */
package com.dallator.css.parser;

import com.dallator.css.parser.CSSParserProblemException.ProblemType;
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

public abstract class BaseParser implements Parser {

	InputSource inputSource = null;
	
	private ErrorHandler errorHandler = null;

	DocumentHandler documentHandler = null;

	private Locale locale = null;

	/**
	 * Both factories start as default instances, so a parser works even if the factory setters are
	 * never called.
	 */
	SelectorFactoryImpl selectorFactory = new SelectorFactoryImpl();

	ConditionFactoryImpl conditionFactory = new ConditionFactoryImpl();

	URLStreamHandler urlStreamHandler = null;

	public String getParserVersion() {
		return "http://www.w3.org/TR/CSS21";
	}

	public void setLocale(Locale locale) throws CSSException {
		this.locale = locale;
		// The locale is stored first, but the call then always throws SAC_NOT_SUPPORTED_ERR, so
		// callers must expect that exception.
		throw new CSSException(
				CSSException.SAC_NOT_SUPPORTED_ERR);
	}

	public void setDocumentHandler(DocumentHandler handler) {
		this.documentHandler = handler;
	}

	public void setSelectorFactory(SelectorFactory selectorFactory) {
		// Only a SelectorFactoryImpl passes this cast; any other SelectorFactory implementation
		// throws a ClassCastException here.
		this.selectorFactory = (SelectorFactoryImpl) selectorFactory;
	}

	public void setConditionFactory(ConditionFactory conditionFactory) {
		this.conditionFactory = (ConditionFactoryImpl) conditionFactory;
	}

	public void setErrorHandler(ErrorHandler hndlr) {
		this.errorHandler = hndlr;
	}

	public void setUrlStreamHandler(URLStreamHandler urlStreamHandler) {
		this.urlStreamHandler = urlStreamHandler;
	}

	/**
	 * Like reportError and reportFatalError, this does nothing until setErrorHandler has stored a
	 * non-null handler.
	 */
	void reportWarning(ParseException2 ex, String context, String value,
			int index, ProblemType problem) {
		if (errorHandler != null) {
			errorHandler.warning(createParseException(ex, context, value, index, problem));
		}
	}

	void reportError(ParseException2 ex, String context, String value,
			int index, ProblemType problem) {
		if (errorHandler != null) {
			errorHandler.error(createParseException(ex, context, value, index, problem));
		}
	}

	void reportFatalError(ParseException2 ex, String context,
			String value, int index, ProblemType problem) {
		if (errorHandler != null) {
			errorHandler.fatalError(createParseException(ex, context, value, index, problem));
		}
	}

	private CSSParseException createParseException(ParseException2 ex,
			String context, String value, int index, ProblemType problem) {
		// The URI is null until a subclass sets inputSource.
		String uri = inputSource == null ? null : inputSource.getURI();
		String message = CSSParserProblemException.buildMessage(ex, uri,
				context, value, index, problem);
		// The position is the end of the last token consumed before the problem; if there is no
		// exception or no current token, line and column are both 0.
		return new CSSParserProblemException
				(
					message,
					context,
					uri,
					ex == null || ex.currentToken == null ? 0
							: ex.currentToken.endLine,
					ex == null || ex.currentToken == null ? 0
							: ex.currentToken.endColumn, value, index, ex,
					problem);
	}

	protected abstract Token createToken(int ofKind);

}
