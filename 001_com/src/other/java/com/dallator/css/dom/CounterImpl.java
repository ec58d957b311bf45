/*
 * Holds the parts of a CSS counter or counters function read from a lexical-unit chain and prints
 * them back in that function form.
 */
package com.dallator.css.dom;

import com.dallator.css.parser.LexicalUnitImpl;

import java.io.Serializable;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.css.Counter;

public class CounterImpl implements Counter, Serializable {
	private static final long serialVersionUID = -165854763436894960L;

	private String identifier;
    private String listStyle;
    private short listStyleType;
    private LexicalUnit startLexicalUnit;
    private String separator;

    /**
     * Reads the identifier from the first unit, then skips one unit before each further value it
     * reads. With counters true, the separator comes after the first skipped unit and the list
     * style after the next. When counters is true and any unit follows the identifier, a separator
     * unit must follow that one. Without a list style, listStyle stays null and listStyleType
     * stays 0.
     */
    public CounterImpl(boolean counters, LexicalUnit lu) {
        startLexicalUnit = lu;
        identifier = lu.getStringValue();
        lu = lu.getNextLexicalUnit();
        if (counters && (lu != null)) {
            LexicalUnit sep = lu.getNextLexicalUnit();
            separator = sep.getStringValue();
            lu = sep.getNextLexicalUnit();
        }
        if (lu != null) {
            LexicalUnit lulu = lu.getNextLexicalUnit();
            if (lulu != null) {
                listStyle = lulu.getStringValue();
                listStyleType = ((LexicalUnitImpl)lulu).getStringNumericalValue();
            }
        } 
    }

    // =========================================================================

    public String getIdentifier() {
        return identifier;
    }

    public LexicalUnit getStartLexicalUnit() {
        return startLexicalUnit;
    }

    public String getListStyle() {
        return listStyle;
    }

    public short getListStyleType() {
        return listStyleType;
    }

    public String getSeparator() {
        return separator;
    }
	
    // ==========================================================================

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A non-null separator both selects counters( and is written quoted. Example: identifier
        // c, separator . and style s give counters(c, ".", s).
        if (separator == null) {
            sb.append("counter(");
        }
        else {
            sb.append("counters(");
        }
        sb.append(identifier);
        if (separator != null) {
            sb.append(", \"").append(separator).append("\"");
        }
        if (listStyle != null) {
            sb.append(", ").append(listStyle);
        }
        sb.append(")");
        return sb.toString();
    }

}
