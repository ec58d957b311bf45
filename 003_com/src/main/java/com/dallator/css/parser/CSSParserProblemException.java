/*
 * Carries parser error details, namely the offending token, the rule text, a position and a
 * ProblemType, on top of CSSParseException's URI, line and column. The static buildMessage
 * assembles a readable message from these parts and from the parser's ParseException2.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.CSSParseException;

import java.net.MalformedURLException;
import java.net.URL;

public class CSSParserProblemException extends CSSParseException {

	public static enum ProblemType { CUSTOM_PROPERTY, PRIORITY, VALUE, RULE, SELECTOR, DECLARATION, STYLE_SHEET, INPUT, BLOCK_SKIPPED, DECLARATION_SKIPPED, EOF, CHARSET, IMPORT, NAMESPACE_RULE, UNKNOWN };
	
	
	private String token;
	private String rule;
	private int position;
	private final ProblemType problemType;
	

	/**
	 * message, uri, line, column and except go to the superclass; the other values are kept here
	 * for the getters.
	 */
	public CSSParserProblemException(String message, String token, String uri, int lineNumber, int columnNumber, String rule, int position, ParseException2 except, ProblemType problemType) {
		super(message, uri, lineNumber, columnNumber, except);
		this.token = token;
		this.rule = rule;
		this.position = position;
		this.problemType = problemType;
	}

	public String getToken() {
		return token;
	}

	public int getPosition() {
		return position;
	}

	public String getRule() {
		return rule;
	}

	public ProblemType getProblemType() {
		return problemType;
	}

	/**
	 * Builds text of the form "CSS parser reports problem in X:\nParse error in resource
	 * "f"\nEncountered 'tok' at position P in rule 'R' at Line L, Column C. ". Each part is added
	 * only when its source value is present.
	 */
	static String buildMessage(ParseException2 except, String resourceName, String exceptionDescription, String rule, int position, ProblemType problemType) {
		StringBuffer sb = new StringBuffer();
		sb.append("CSS parser reports problem in ").append(exceptionDescription).append(":\n");
		sb.append("Parse error ");
		if(resourceName != null) {
			
			String fileName = resourceName;
			// For "file:/a/b/style.css", getFile gives "/a/b/style.css" and the index is 5, so
			// "style.css" is used. If the path has no slash the index is 0 and the whole path is
			// kept. A trailing slash makes the index equal the length, so the path stays as it is.
			// A name that is not a URL is printed unchanged.
			try {
				URL url = new URL(fileName);
				fileName = url.getFile();
				int index = fileName.lastIndexOf('/') + 1;
				if(index >= 0 && index < fileName.length()) {
					fileName = fileName.substring(index);
				}
			} catch(MalformedURLException e) {
				/* just use anything as description */
			}
			sb.append("in resource \"").append(fileName).append("\"\n");
		}
		
		// see what interesting information can be retrieved from exception
		if(except!= null) {
			Token currentToken = except.currentToken;
			sb.append("Encountered ");
			// The token reported is the one after currentToken, because that is where parsing
			// failed.
			if(currentToken != null && currentToken.next != null) {
				sb.append("'").append(currentToken.next.image).append("'");
			} else {
				sb.append("problem");
			}
			sb.append(" at position ").append(position).append(" in rule '").append(rule).append("'");
			// A negative endLine drops the line and column parts.
			if((currentToken !=null) && (currentToken.endLine >= 0)) {
				sb.append(" at Line ").append(currentToken.endLine);
				if(currentToken.endColumn >= 0) {
					sb.append(", Column ").append(currentToken.endColumn);
				}
			}
		}
		sb.append(". ");
		
		return sb.toString();
	}

}
