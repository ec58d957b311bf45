package com.dallator.xml.html;

import com.dallator.text.entities.EntityTable;
import com.dallator.xml.core.model.dom.save.EntityConverter;

/**
 * Maps characters to HTML entity names and back through the inherited table.
 */
final class HtmlEntityConverter extends EntityTable implements EntityConverter
{

    // PUBLIC METHODS
    public String charToString(char c)
    {
        return toEntityName(c);
    }

    public char stringToChar(String entityName)
    {
        // Code points above U+FFFF are truncated by the char cast.
        return (char) toCodePoint(entityName);
    }

}
