package com.dallator.util;

import java.util.HashMap;
import java.util.Iterator;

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
}
