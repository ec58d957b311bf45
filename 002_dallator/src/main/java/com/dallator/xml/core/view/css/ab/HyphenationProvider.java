/*
 * Contract for hyphenating a word given a language code and a CSS resource. Hyphenation2 exposes
 * each break point and its surrounding texts by index, plus the point count.
 */
package com.dallator.xml.core.view.css.ab;

import org.w3c.dom.css.CSSValue;

public interface HyphenationProvider {

    public Hyphenation2 hyphenate(String language, CSSValue hyphenateResource, String word);
    
    public static interface Hyphenation2 {
    	public int getHyphenationPoint(int i);
    	public String getPreHyphenText(int i);
    	public String getPostHyphenText(int i);
    	public int getPointCount();
    }
}
