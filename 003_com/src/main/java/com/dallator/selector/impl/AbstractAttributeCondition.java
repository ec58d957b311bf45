package com.dallator.selector.impl;

import com.dallator.css.DomStyleHelper;
import com.dallator.css.parser.selectors.SelectorEvaluationToolkit;
import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.w3c.css.sac.AttributeCondition;

import java.io.Serializable;

import org.w3c.dom.Node;

/**
 * Attribute condition "[ns|name op value]"; subclasses change only the operator and the condition
 * type.
 */
public class AbstractAttributeCondition extends AbstractCondition implements AttributeCondition, CssSerializable,
        Serializable {

    private static final long serialVersionUID = 9035418830958954213L;

    private String localName;

    private final String namespaceUri;

    private boolean specified;

    private String value;

    protected final Boolean ignoreCase;
    
    public AbstractAttributeCondition(final String localName, final String namespaceUri, final String value, final boolean specified, 
            Boolean ignoreCase) {
        // Interned so namespace URIs can be compared by identity; null means no namespace was
        // given.
        this.namespaceUri = namespaceUri != null ? namespaceUri.intern() : null;
        setLocalName(localName);
        setValue(value);
        setSpecified(specified);
        this.ignoreCase = ignoreCase;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setSpecified(boolean specified) {
        this.specified = specified;
    }

    /**
     * The conditionType of this condition.
     */
    @Override
    public short getConditionType() {
        return SAC_ATTRIBUTE_CONDITION;
    }

    /**
     * Returns the namespace URI of the attribute.
     *
     * @return The namespace URI of the attribute or null if the namespace is not specified.
     */
    @Override
    public String getNamespaceURI() {
        return namespaceUri;
    }

    /**
     * Returns the local name of the attribute.
     *
     * @return The local name of the attribute.
     */
    @Override
    public String getLocalName() {
        return localName;
    }

    @Override
    public boolean getSpecified() {
        return specified;
    }

    /**
     * The attribute value, used in selector content like "[attr='value']" it is the part 'value'. If it is not set (if
     * the attribute string of the selector consists of a single attribute name only, like [attr]) the value will be
     * null.
     */
    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void appendCssText(StringBuilder result, CssWriter writer) {
        result.append("[");
        // The namespace URI itself is printed before the bar, e.g. namespace "ns", name "lang" and
        // value "en" in a suffix condition give [ns|lang$="en"].
        if (namespaceUri != null) {
            result.append(namespaceUri).append("|");
        }
        result.append(getLocalName());
        final String comparisonValue = getValue();
        // A null value prints just [name], which is a presence test.
        if (comparisonValue != null) {
            // A null writer falls back to double quotes.
            if (writer != null && writer.usesSingleQuotes()) {
                result.append(comparisonOperator()).append("'").append(comparisonValue).append("'");
            } else {
                result.append(comparisonOperator()).append("\"").append(comparisonValue).append("\"");
            }
        }
        result.append("]");
    }

    protected String comparisonOperator() {
        return "=";
    }

    @Override
    public SpecificityImpl specificity() {
        // Attribute selectors are on level B.
        return SpecificityImpl.SPECIFICITY_B;
    }

    @Override
    public boolean isIdLike() {
        return false;
    }

	/**
	 * An explicit case flag from the selector always wins; otherwise the node and style helper
	 * decide, starting from the given default.
	 */
	protected boolean isIgnoringCase(Node node, DomStyleHelper styleHelper,
			boolean defaultCaseSensitive) {
		if (ignoreCase != null) {
			return ignoreCase;
		} else {
			return !SelectorEvaluationToolkit.useCaseSensitive(node, styleHelper, defaultCaseSensitive);
		}
	}
}
