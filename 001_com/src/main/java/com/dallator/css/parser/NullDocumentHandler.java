/*
 * Gives every SAC document callback an empty body, so a parser can send a whole event stream here
 * and nothing is recorded or returned; a subclass overrides just the events it cares about.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.DocumentHandler;
import com.dallator.w3c.css.sac.InputSource;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.w3c.css.sac.SACMediaList;
import com.dallator.w3c.css.sac.SelectorList;

/**
 * DocumentHandler that does nothing for every event, can be used as a base class.
 */
public class NullDocumentHandler
	implements DocumentHandler {

	/**
	 * No body throws, so although each method declares CSSException, this class itself never
	 * raises it; an overriding method may.
	 */
	public void startDocument(InputSource source) throws CSSException {}
    public void endDocument(InputSource source) throws CSSException {}
    public void comment(String comment)	throws CSSException {}
    public void ignorableAtRule(String atRule) throws CSSException {}
    public void namespaceDeclaration(String prefix, String uri)	throws CSSException {}
	public void importStyle(String uri, SACMediaList media, String defaultNamespaceURI) throws CSSException {}
    public void startMedia(SACMediaList media)	throws CSSException {}
    public void endMedia(SACMediaList media) throws CSSException {}
	public void startPage(String name, String pseudo_page) throws CSSException {}
	public void endPage(String name, String pseudo_page) throws CSSException {}
	public void startFontFace() throws CSSException {}
	public void endFontFace() throws CSSException {}
	/**
	 * startSelector and endSelector enclose the property calls of one rule, so an override that
	 * tracks the current rule needs both.
	 */
	public void startSelector(SelectorList selectors) throws CSSException {}
	public void endSelector(SelectorList selectors) throws CSSException {}
    public void property(String name, LexicalUnit value, boolean important) throws CSSException {}
}
