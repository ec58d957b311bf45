package com.dallator.css.parser;

import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.css.sac.CSSParseException;

/** *
 * This exception is raised when an unrecoverable error occurs while
 * parsing a CSS style sheet. <br>*/

public class CSSParseExceptionImpl extends CSSParseException  {

	private String production;
	private String offendingRule;
	private int offendingPosition;
	
	/**
	 * Constructor for general CSSParseExceptionImpls.
	 * @param message error message
	 * @param production the parser's production when the exception was thrown
	 * @param uri uri of stylesheet
	 * @param line line number
	 * @param column column number
	 * @param offendingRule the originating rule containing the syntatic error
	 * @param position the position of the rule that caused the exception
	 * @param e undelying exception
	 */
    public CSSParseExceptionImpl(String message, String production,  
    		String uri, int line, int column,
			String offendingRule, int position, ParseException e) {
    	// The message is passed through unchanged, so callers build it first, typically with
    	// buildMessage.
    	super(message, uri, line, column, e);
    	this.production = production;
        this.offendingRule = offendingRule;
        this.offendingPosition = position;
    }


	public String getProduction() {
		return production;
	}
	public int getOffendingPosition() {
		return offendingPosition;
	}
	public String getOffendingRule() {
		return offendingRule;
	}
	
    /**
     * Inner method to build Exception message from a ParseException.
     * @param e
     * @param stylesheetURI
     * @param production
     * @param text 
     * @param position
     * @return the message string.
     */
    static String buildMessage(ParseException e, 
    		String stylesheetURI, 
    		String production, 
      		String text, 
      		int position
    		) {
        StringBuffer message = new StringBuffer();
        
        // A null production or text is printed as "null" by StringBuffer.
        message.append("CSSParser exception in ")
	   	  .append(production)
	   	  .append(":\n");
		message.append("Parse error ");
       
        // write stylesheet uri
        if (stylesheetURI != null) {
        	String uri = stylesheetURI;
        	// A string that is not a URL stays as given, since the exception is ignored.
        	try { //abbreviate url
        		uri = new URL(uri).getFile();
        		// lastIndexOf returns -1 when there is no slash, giving start 0 and keeping the
        		// whole path.
        		int start = uri.lastIndexOf('/') + 1;
        		// A path ending in '/' gives start equal to the length; the full path is then kept
        		// instead of an empty name.
        		if (start >= 0 && start < uri.length()) {
        			uri = uri.substring(start);
        		}
        	} catch (MalformedURLException unimportant) {               	
        	}
			message.append("in resource \"").append(uri).append("\"\n");
		}
        if (e != null) {
    	        // Reads currentToken.next, so e must carry a current token with a successor.
    	        Token t = e.currentToken;
        		message.append("Encountered '").append(t.next.image)    			  
        			   .append("' at position ").append(position)
        			   .append(" in rule '").append(text);   			  
        		message.append("' ");
        		// A negative line or column means it is unknown and is left out of the message.
        		if (e.currentToken.endLine >= 0) {
        			message.append( "at Line " ).append(e.currentToken.endLine);
        			if (e.currentToken.endColumn >= 0) {
            			message.append( ", Column " ).append(e.currentToken.endColumn);
            			}
        		}
        }
		message.append(". ");
	        return message.toString();
    }  

}
