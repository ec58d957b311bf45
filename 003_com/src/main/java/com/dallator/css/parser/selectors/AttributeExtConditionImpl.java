/*
 * Shares the attribute storage and case handling of the base attribute condition and changes only
 * the text form. Each nested subclass supplies the operator that is placed before the equals sign.
 */
package com.dallator.css.parser.selectors;

/**
 * Base for attribute starts, ends and contains conditions.
 */
public abstract class AttributeExtConditionImpl extends AttributeConditionImpl {

    public AttributeExtConditionImpl(String namespaceUri, String localName, String value, Boolean caseInsensitive) {
        super(namespaceUri, localName, value, caseInsensitive);
    }

    @Override
    void appendTo(StringBuilder builder) {
        // Only the local name and value are written, not the namespace or case flag; a starts test
        // on href with value http gives [href^="http"], and a null value gives [href].
        builder.append('[').append(getLocalName());
        if (getValue() != null) {
            builder.append(getOperator()).append("=\"").append(getValue()).append('"');
        }
        builder.append(']');
    }

    /**
     * Returns the single operator character that appendTo writes before the equals sign.
     */
    protected abstract String getOperator();

    public static class AttributeStartsConditionImpl extends AttributeExtConditionImpl {
        public AttributeStartsConditionImpl(String namespaceUri, String localName, String value, Boolean caseInsensitive) {
            super(namespaceUri, localName, value, caseInsensitive);
        }

        @Override
        protected String getOperator() {
            return "^";
        }
    }

    public static class AttributeEndsConditionImpl extends AttributeExtConditionImpl {
        public AttributeEndsConditionImpl(String namespaceUri, String localName, String value, Boolean caseInsensitive) {
            super(namespaceUri, localName, value, caseInsensitive);
        }

        @Override
        protected String getOperator() {
            return "$";
        }
    }

    public static class AttributeContainsConditionImpl extends AttributeExtConditionImpl {
        public AttributeContainsConditionImpl(String namespaceUri, String localName, String value, Boolean caseInsensitive) {
            super(namespaceUri, localName, value, caseInsensitive);
        }

        @Override
        protected String getOperator() {
            return "*";
        }
    }

}
