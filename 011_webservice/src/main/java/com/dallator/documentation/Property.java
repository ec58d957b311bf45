package com.dallator.documentation;

import com.dallator.pdfreactor.api.Api;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A documented property (or constant) of a type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Property {

	private String name;
	private Api api;
	private boolean hidden;
	private boolean deprecated;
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

	public List<Documentation> getInline() {
		return inline;
	}
}
