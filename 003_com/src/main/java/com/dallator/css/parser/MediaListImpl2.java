/*
 * Keeps media names in insertion order, duplicates included, and renders them as one
 * comma-separated string.
 */
package com.dallator.css.parser;

import com.dallator.w3c.css.sac.SACMediaList;

import java.util.ArrayList;

public class MediaListImpl2 implements SACMediaList {

	private ArrayList items = new ArrayList(10);

	public int getLength() {
		return items.size();
	}

	public String item(int index) {
		return (String) items.get(index);
	}

	public void add(String medium) {
		items.add(medium);
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		int length = getLength();
		for (int i = 0; i < length; i++) {
			sb.append(item(i));
			// No separator is added after the last item, so "screen" then "print" gives "screen,
			// print", and an empty list gives "".
			if (i < length - 1) {
				sb.append(", ");
			}
		}
		return sb.toString();
	}

}
