/*
 * Converts single characters to HTML entity names, and entity names back to characters, by
 * delegating both ways to HtmlEntities.
 */
package com.dallator.xml.htmlmodel;

import com.dallator.util.HtmlEntities;
import com.dallator.xml.core.model.dom.markup.EntityMapper;

final class EntityCodec implements EntityMapper {

    @Override
    public String entityFor(char c) {
        String ent= HtmlEntities.fullCharToName(c);
        return ent;
    }

    @Override
    public char charForEntity(final String entity) {
        // The narrowing cast keeps only the low 16 bits of the returned code point.
        final char c = (char) HtmlEntities.fullNameToCodePoint(entity);
        return c;
    }

}
