/*
 * Keeps media names in insertion order in a growable list and renders them as a comma-separated
 * string.
 */
package com.dallator.css.parser;

import java.util.ArrayList;

import org.w3c.css.sac.SACMediaList;

public class SACMediaListImpl
	implements SACMediaList {

	private ArrayList items;

	public SACMediaListImpl() {
		items = new ArrayList(10);
	}

	public int getLength() {
		return items.size();
	}

	public String item(int _index) {
		// An index outside 0 to getLength()-1 throws IndexOutOfBoundsException from the list.
		return (String)items.get(_index);
	}

    public void add(String mediaName) {
        items.add(mediaName);
    }

    public String toString() {
    	StringBuffer result = new StringBuffer();
    	int length = getLength();
    	for (int i=0; i<length; i++) {
    		result.append(item(i));
    		// The separator goes only between names, so "screen" and "print" give "screen, print",
    		// and an empty list gives "".
    		if (i<length-1)
    			result.append(", ");
    	}
    	return result.toString();
    }
}
