/*
 * Adapts the HtmlEntities lookups to EntityMapper, turning a character into an entity name and an
 * entity name back into a char.
 */
package com.dallator.xml.htmlmodel;

import com.dallator.util.HtmlEntities;
import com.dallator.xml.core.model.dom.markup.EntityMapper;

final class EntityNameMapper implements EntityMapper {

    @Override
    public String entityFor(char c) {
        return HtmlEntities.charToName(c);
    }

    @Override
    public char charForEntity(String entity) {
        return (char)HtmlEntities.nameToCodePoint(entity);
    }

}
