package com.dallator.pdfreactor.conformance;

/**
 * The <code>Violation</code> value object encompasses violations of the PDF
 * specification which have been found in a certain location during
 * the conformance validation of a PDF document.
 *
 */
public class Violation implements Comparable<Violation> {
    private String message;
    private String ruleId;
    private String context;

    private int page;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getContext() {
        return context;
    }

    /**
     * Derives a one-based page from the context. For "root/document[0]/pages[4](12 0 obj PDPage)"
     * the text between "pages[" and the character before the first "(" is "4", giving page 5. Any
     * parse error sets -1. A context without "pages[" leaves page unchanged.
     */
    public void setContext(String context) {
        this.context = context;
        if (context != null && context.contains("pages[")) {
            try {
                page = Integer.parseInt(context.substring(
                        context.indexOf("pages[") + 6, context.indexOf("(") - 1)) + 1;
            } catch (Exception e) {
                page = -1;
            }
        }
    }

    /**
     * The affected page number.
     *
     * @return Page number (0 if the context names no page, -1 if it could not be parsed)
     */
    public int getPage() {
        return page;
    }

    @Override
    public String toString() {
        StringBuilder StringBuilder = new StringBuilder();
        StringBuilder.append("[");
        // Negative pages print as "Unknown page". Page 0 still prints as "Page 0".
        if (getPage() >= 0) {
            StringBuilder.append("Page ");
            StringBuilder.append(getPage());
        } else {
            StringBuilder.append("Unknown page");
        }
        StringBuilder.append("] ");
        StringBuilder.append("Violation of rule ");
        StringBuilder.append(getRuleId());
        StringBuilder.append(": ");
        StringBuilder.append(getMessage());
        return StringBuilder.toString();
    }

    @Override
    public int compareTo(Violation o) {
        // Sorts by page, then rule id. An equal page and rule id compare as 0, so a TreeSet keeps
        // only one of them.
        if (getPage() < o.getPage()) {
            return -1;
        } else if (getPage() > o.getPage()) {
            return 1;
        } else {
            return getRuleId().compareTo(o.getRuleId());
        }
    }
}
