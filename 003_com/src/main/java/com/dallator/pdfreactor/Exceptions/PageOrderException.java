package com.dallator.pdfreactor.Exceptions;

/**
 * PageOrderException is thrown if a page order expression cannot be parsed.
 */
public class PageOrderException extends ConversionException {

    private static final long serialVersionUID = -6989177499674816455L;


    /**
     * Factory method.
     * 
     * @param expression the expression used to order the pages
     * @param subExpression the sub-expression that raised the exception
     * @return a PageOrderException instance
     */
    public static PageOrderException create(final String expression, final String subExpression) {
        // A null detail leaves out the detail part of the message.
        return create(expression, subExpression, null);
    }


    /**
     * Factory method.
     * 
     * @param expression the expression used to order the pages
     * @param subExpression the sub-expression that raised the exception
     * @param detail a description of the problem
     * @return a PageOrderException instance
     */
    public static PageOrderException create(final String expression, final String subExpression, final String detail) {
        // For example "1,x" with sub-expression "x" and detail "bad token" gives: Unparsable page
        // order expression: bad token. Offending sub-expression: "x". Full expression: "1,x". With
        // both null it gives: Unparsable page order expression. Full expression: "1,x".
        final StringBuilder builder = new StringBuilder();
        builder.append("Unparsable page order expression");
        if (detail != null) {
            builder.append(": ");
            builder.append(detail);
        }
        if (subExpression != null) {
            builder.append(". Offending sub-expression: \"");
            builder.append(subExpression);
            builder.append("\"");
        }
        builder.append(". Full expression: \"");
        builder.append(expression);
        builder.append("\".");
        return new PageOrderException(builder.toString());
    }


    /**
     * Constructor
     * 
     * @param message the message
     */
    public PageOrderException(final String message) {
        super(message);
    }


    @Override
    public ExceptionType getType() {
        return ExceptionType.PAGE_ORDER;
    }
}
