package com.dallator.pdfreactor.webservice.configuration;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * A simple class to store name value pairs while retaining their insertion order.
 * </p>
 */
public class NameValueList {

	/**
	 * <p>
	 * Name value pair.
	 * </p>
	 */
	public static class NameValuePair {
		private final String name;
		private final String value;

		public NameValuePair(String name) {
			this(name, null);
		}

		public NameValuePair(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}


	/**
	 * Stays null until the first add, so contains must treat a null list as empty.
	 */
	private List<NameValuePair> pairs;


	/**
	 * Returns false for a null name and for an empty list; matching is exact and case sensitive,
	 * and duplicates are allowed.
	 */
	public boolean contains(String entry) {
		if (entry == null || pairs == null) {
			return false;
		}
		for (NameValuePair pair : pairs) {
			if (entry.equals(pair.getName())) {
				return true;
			}
		}
		return false;
	}

	public void add(String name, String value) {
		if (pairs == null) {
			// A LinkedList keeps insertion order and makes appends cheap.
			pairs = new LinkedList<NameValuePair>();
		}
		pairs.add(new NameValuePair(name, value));
	}
}
