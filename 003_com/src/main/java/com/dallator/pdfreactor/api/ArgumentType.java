/*
 * Lists the complex argument kinds. Each kind has a type name, the ordered names of its fields and
 * optional documentation; NONE carries null for both name and field names.
 */
package com.dallator.pdfreactor.api;

public enum ArgumentType {
	NONE(null, null),
	/**
	 * Only this constant has documentation; the others go through the two-argument constructor,
	 * which sets it to null.
	 */
	KEY_VALUE_PAIR("KeyValuePair",
			new String[] { "key", "value" },
			new ApiDocumentation("<p>A simple key-value-pair containing two strings.</p>",
					"key", "The key",
					"value", "The value")),
	FONT("Font",  new String[] { "source", "family", "bold", "italic" }),
	RESOURCE("Resource", new String[] { "content", "uri" }),
	SCRIPT_RESOURCE("ScriptResource", new String[] { "content", "uri", "beforeDocumentScripts"}),
	MEDIA_FEATURE_VALUE("MediaFeatureValue", new String[] { "mediaFeature", "value" });

	private final String name;

	private final String[] parameterNames;

	private final ApiDocumentation documentation;

	ArgumentType(final String name, final String[] parameterNames) {
		this(name, parameterNames, null);
	}

	ArgumentType(final String name, final String[] parameterNames, final ApiDocumentation documentation) {
		this.name = name;
		this.parameterNames = parameterNames;
		this.documentation = documentation;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the enum's own array, so a change made by one caller is seen by every later caller.
	 */
	public String[] getParameterNames() {
		return parameterNames;
	}

	public ApiDocumentation getDocumentation() {
		return documentation;
	}
}
