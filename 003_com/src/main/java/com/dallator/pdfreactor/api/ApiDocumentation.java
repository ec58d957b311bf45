/*
 * Holds a description text plus an ordered list of parameter name and text entries. The list is
 * filled either from alternating varargs in the constructor or by later addParameterDocumentation
 * calls. ArgumentType uses it to describe the fields of a complex argument.
 */
package com.dallator.pdfreactor.api;

import java.util.LinkedList;
import java.util.List;

public class ApiDocumentation {

	public final String doc;

	/**
	 * Public and mutable, kept in insertion order; getParameterDocumentation hands out this same
	 * list rather than a copy.
	 */
	public final List<ApiParameterDocumentation> apiParameterDocumentation = new LinkedList<ApiParameterDocumentation>();

	public ApiDocumentation(String doc) {
		this.doc = doc;
	}

	public ApiDocumentation(final String doc, final String... parameterPairs) {
		this.doc = doc;
		// Reads the varargs as name, text pairs: ("d", "a", "A", "b") adds only a, because the odd
		// trailing "b" has no partner and is dropped.
		for (int i = 0; i < parameterPairs.length; i += 2) {
			if (parameterPairs.length > i + 1) {
				addParameterDocumentation(parameterPairs[i], parameterPairs[i + 1]);
			}
		}
	}

	public void addParameterDocumentation(final String name, final String documentation) {
		apiParameterDocumentation.add(new ApiParameterDocumentation(name, documentation));
	}

	public List<ApiParameterDocumentation> getParameterDocumentation() {
		return apiParameterDocumentation;
	}

	public static class ApiParameterDocumentation {
		final String name;
		final String documentation;

		public ApiParameterDocumentation(final String name, final String documentation) {
			this.name = name;
			this.documentation = documentation;
		}

		public String getName() {
			return name;
		}

		public String getDocumentation() {
			return documentation;
		}
	}
}
