/*
 * Holds one documented property as Jackson fills it from JSON, writing the private fields directly
 * since there are no setters, and skipping unknown keys; the getters only read.
 */
package com.dallator.documentation;

import com.dallator.pdfreactor.api.Api;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A documented property (or constant) of a type: its value types and whether it takes a list.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Property {

	private String name;
	private Api api;
	private boolean hidden;
	private boolean deprecated;
	private boolean array;
	/**
	 * A LinkedHashSet keeps the type names in the order read and drops repeated names.
	 */
	private Set<String> types = new LinkedHashSet<String>();
	/**
	 * Starts empty, so if the key is absent, callers get an empty list rather than null.
	 */
	private List<Documentation> inline = new ArrayList<Documentation>();

	public String getName() {
		return name;
	}

	public Api getApi() {
		return api;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public boolean isArray() {
		return array;
	}

	/**
	 * Returns the live set, so changes made by callers alter this property.
	 */
	public Set<String> getTypes() {
		return types;
	}

	public List<Documentation> getInline() {
		return inline;
	}
}
