package com.dallator.xml.core.view.css.tablelayout;

/**
 * Characteristics of the generated content for an element.
 */
public class GeneratedContentStyle {

    /**
     * Both flags default to false.
     */
    private boolean suppressed;
    private boolean required;
    /**
     * The prefix and suffix are null until set. Null means there is nothing to insert.
     */
    private String prefix = null;
    private String suffix = null;
    
    /**
     * @return <code>true</code> if the generated content is suppressed.
     */
    public boolean isSuppressed() {
        return suppressed;
    }
    
    /**
     * @return <code>true</code> if the generated content is required.
     */
    public boolean isRequired() {
        return required;    
    }

    /** A String to be inserted before the generated content. */
    public String getPrefix() {
        return prefix;
    }

    /** A String to be inserted after the generated content. */
    public String getSuffix() {
        return suffix;
    }

    /** @see #isSuppressed() */
    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /** @see #isRequired() */
    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
