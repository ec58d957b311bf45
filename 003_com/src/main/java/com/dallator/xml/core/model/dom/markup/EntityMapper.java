/*
 * Declares a two-way mapping between a single character and its entity name.
 */
package com.dallator.xml.core.model.dom.markup;

public interface EntityMapper {

	String entityFor(char c);

	char charForEntity(String entity);
}
