package com.dallator.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CollectionToolkit 
{
	@SuppressWarnings("unchecked")
	public static Iterator getClonedIterator(HashMap map) {
		try {
			HashMap cloned = (HashMap) map.clone();
			return cloned.keySet().iterator();
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Joins the items with the separator; a null list gives an empty string.
	 */
	public static String mergeToString(List<String> items, String separator) {
		return CollectionUtils.join(items, separator);
	}
}
