/*
 * Serializable holder pairing a list of font descriptions with a list of subdirectory name
 * strings. Both lists are stored and returned by reference, so a change made through a getter
 * shows in the cache itself.
 */
package com.dallator.pdfreactor.serializable;

import com.dallator.pdfreactor.conversion.FontCacheManager;
import com.dallator.xml.core.util.FontFace2;

import java.io.Serializable;
import java.util.LinkedList;

public class DirectoryFontCache implements Serializable {

	/**
	 * Tying the serial version to FontCacheManager.CACHE_VERSION means that changing that constant
	 * makes instances serialized under the old value fail to deserialize with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = FontCacheManager.CACHE_VERSION;

	private final LinkedList<String> subDirectories;

	private final LinkedList<FontFace2> fontDescriptions;

	public DirectoryFontCache(LinkedList<FontFace2> fontDescriptions, LinkedList<String> subDirectories) {
		super();
		this.fontDescriptions = fontDescriptions;
		this.subDirectories = subDirectories;
	}

	public LinkedList<String> getSubDirectories() {
		return subDirectories;
	}

	public LinkedList<FontFace2> getFontDescriptions() {
		return fontDescriptions;
	}

}
