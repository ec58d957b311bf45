/*
 * Bridges the inherited HTMLEntities tables to EntityConverter, giving a character's entity name
 * and an entity name's character.
 */
package com.dallator.xml.html;

import com.dallator.cyberneko.html.HTMLEntities;
import com.dallator.xml.core.model.dom.save.EntityConverter;

final class HtmlEntityConverter extends HTMLEntities implements EntityConverter
{

    // PUBLIC METHODS
    public String charToString(char c)
    {
        return get(c);
    }

    public char stringToChar(String entityName)
    {
        return (char) get(entityName);
    }

}
