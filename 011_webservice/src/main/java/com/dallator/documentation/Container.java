package com.dallator.documentation;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The API documentation as read from api-doc.json: the documented types and the types that hold
 * constants.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Container {

	private List<Type> types = new ArrayList<Type>();
	private List<Type> constants = new ArrayList<Type>();

	public List<Type> getTypes() {
		return types;
	}

	public List<Type> getConstants() {
		return constants;
	}
}
