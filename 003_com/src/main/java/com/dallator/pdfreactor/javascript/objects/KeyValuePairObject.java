/*
 * Holds a single string key and string value, set directly or read from a script object's key and
 * value properties.
 */
package com.dallator.pdfreactor.javascript.objects;

import com.dallator.mozilla.javascript.NativeObject;

public class KeyValuePairObject extends AbstractJavaScriptObject {

	private static final String KEY_PROPERTY = "key";

	private static final String VALUE_PROPERTY = "value";

	private String key;

	private String value;

	public KeyValuePairObject() {
		super();
	}

	public KeyValuePairObject(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	/**
	 * Either property may be absent and then stays null; present values are stored in their string
	 * form.
	 */
	public KeyValuePairObject(NativeObject keyValuePairObject) {
		super();
		if (keyValuePairObject.containsKey(KEY_PROPERTY)) {
			setKey(keyValuePairObject.get(KEY_PROPERTY).toString());
		}
		if (keyValuePairObject.containsKey(VALUE_PROPERTY)) {
			setValue(keyValuePairObject.get(VALUE_PROPERTY).toString());
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
