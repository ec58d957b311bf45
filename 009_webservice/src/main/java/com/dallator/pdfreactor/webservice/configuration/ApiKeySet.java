/*
 * Holds API keys, each with an optional value, in a map keyed by the key string; the map is
 * created lazily by the first addKey call, so every reader treats a null map as empty. addKey
 * skips null, empty and already present keys, so the first value given for a key wins, and merge
 * relies on that by feeding the other set's entries through addKey.
 */
package com.dallator.pdfreactor.webservice.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiKeySet {
	private Map<String, ApiKey> keys;

	public boolean containsKey(String key) {
		if (key != null && keys != null) {
			// Compares against each stored ApiKey's own key rather than the map keys; addKey
			// stores both as the same string.
			return keys.values().stream().anyMatch(k -> key.equals(k.getKey()));
		} else {
			return false;
		}
	}
	
	public void addKey(String key, String value) {
		if (keys == null) {
			keys = new HashMap<>();
		}
		if (key != null && key.length() > 0 && !keys.containsKey(key)) {
			keys.put(key, new ApiKey(key, value));
		}
	}
	
	public boolean isEmpty() {
		return keys == null || keys.isEmpty();
	}
	
	public ApiKeySet merge(ApiKeySet other) {
		if (other != null && !other.isEmpty()) {
			for (Map.Entry<String,ApiKey> entry: other.keys.entrySet()) {
				addKey(entry.getValue().getKey(), entry.getValue().getValue());
			}
		}
		return this;
	}
	
	@Override
	public String toString() {
		if (isEmpty()) {
			// Renders as "[]" when nothing is stored.
			return Collections.EMPTY_SET.toString();
		} else {
			return keys.values().toString();
		}
	}

	public List<String> getKeys() {
		if (keys == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(keys.keySet());
	}

	public static class ApiKey {
		private final String key;
		private final String value;

		public ApiKey(String key) {
			this(key, null);
		}

		public ApiKey(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		@Override
		public boolean equals(Object o) {
			if (o != null && o instanceof ApiKey) {
				return getKey().equals(((ApiKey) o).getKey());
			} else {
				return false;
			}
		}

		@Override
		public String toString() {
			// Prints "key" or "key:value", e.g. key a with value b gives "a:b".
			return getKey() + ((getValue() != null && getValue().length() > 0) ? ":"+getValue() : "");
		}
	}
}
