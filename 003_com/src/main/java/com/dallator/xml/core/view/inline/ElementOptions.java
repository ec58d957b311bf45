package com.dallator.xml.core.view.inline;

/**
 * Options to alter the behavior of an element.
 */
public class ElementOptions {

    /**
     * Setters store values as given without validation, so null may be set to clear a string, and
     * callers must handle null from any string getter.
     */
    private boolean strict;

    private boolean hidden;

    private String language;

    private String encoding;

    private String namespace;

    private String source;

    /**
     * Both flags start false and all four strings start null.
     */
    public ElementOptions() {
        this.language = null;
        this.encoding = null;
        this.namespace = null;
        this.source = null;
    }

    /**
     * @return the strict
     */
    public boolean isStrict() {
        return this.strict;
    }

    /**
     * @return the hidden
     */
    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @return the namespace
     */
    public String getNamespace() {
        return namespace;
    }

    /**
     * @param strict the strict to set
     */
    public void setStrict(final boolean strict) {
        this.strict = strict;
    }

    /**
     * @param hidden the hidden to set
     */
    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @param language the language to set
     */
    public void setLanguage(final String language) {
        this.language = language;
    }

    /**
     * @param namespace the namespace to set
     */
    public void setNamespace(final String namespace) {
        this.namespace = namespace;
    }

    /**
     * @return the encoding
     */
    public String getEncoding() {
        return this.encoding;
    }

    /**
     * @param encoding the encoding to set
     */
    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /**
     * @return the source
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source the source to set
     */
    public void setSource(String source) {
        this.source = source;
    }
}
