package com.dallator.documentation;

import com.dallator.pdfreactor.api.Api;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A documented type of the API with its inline documentation and its properties.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Type {

	private String name;
	private Api api;
	private List<Documentation> inline = new ArrayList<Documentation>();
	private List<Property> properties = new ArrayList<Property>();

	public String getName() {
		return name;
	}

	public Api getApi() {
		return api;
	}

	public List<Documentation> getInline() {
		return inline;
	}

	public List<Property> getProperties() {
		return properties;
	}
}
