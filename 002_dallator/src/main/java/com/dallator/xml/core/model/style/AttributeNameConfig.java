/*
 * Holds the attribute names read for CSS matching, namely the language, class and style attributes
 * and the one returned as the id attribute, plus a case-sensitivity switch. Each setter notifies
 * configuration listeners through the inherited notifyConfigurationChanged, but only when the
 * value actually changes.
 */
package com.dallator.xml.core.model.style;

import com.dallator.util.ObjectUtils;

import org.w3c.dom.Node;

public class AttributeNameConfig extends BaseCSSConfiguration {
    /**
     * By default no id attribute name is configured.
     */
    public static final String defaultNullableAttributeName = null;
    public static final String defaultLanguageAttribute = "lang";
    public static final String defaultClassAttribute = "class";
    public static final String defaultStyleAttribute = "style";
    public static final boolean defaultCaseSensitive = true;


    private String languageAttributeName = defaultLanguageAttribute;
    private String nullableAttributeName = defaultNullableAttributeName;
    private String classAttributeName = defaultClassAttribute;
    private String styleAttributeName = defaultStyleAttribute;
    private boolean caseSensitive = defaultCaseSensitive;

    public void setLanguageAttributeName(String languageAttributeName) {
        // ObjectUtils.isEqual accepts null, so a name may be cleared, and re-setting an equal
        // value sends no notification.
        if (!ObjectUtils.isEqual(languageAttributeName, this.languageAttributeName)) {
            this.languageAttributeName = languageAttributeName;
            notifyConfigurationChanged();
        }
    }

    @Override
    public String getLanguageAttributeName() {
        return languageAttributeName;
    }

    public void setNullableAttributeName(String nullableAttributeName) {
        if (!ObjectUtils.isEqual(nullableAttributeName, this.nullableAttributeName)) {
            this.nullableAttributeName = nullableAttributeName;
            notifyConfigurationChanged();
        }
    }


    /**
     * The id attribute name is the value held in nullableAttributeName.
     */
    @Override
    public String getIdAttributeName() {
        return nullableAttributeName;
    }


    public void setClassAttributeName(String classAttributeName) {
        if (!ObjectUtils.isEqual(classAttributeName, this.classAttributeName)) {
            this.classAttributeName = classAttributeName;
            notifyConfigurationChanged();
        }
    }

    @Override
    public String getClassAttributeName() {
        return classAttributeName;
    }

    public void setStyleAttributeName(String styleAttributeName) {
        if (!ObjectUtils.isEqual(styleAttributeName, this.styleAttributeName)) {
            this.styleAttributeName = styleAttributeName;
            notifyConfigurationChanged();
        }
    }

    @Override
    public String getStyleAttributeName() {
        return styleAttributeName;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        if (caseSensitive != this.caseSensitive) {
            this.caseSensitive = caseSensitive;
            notifyConfigurationChanged();
        }
    }



    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    @Override
    public boolean useCaseSensitiveSelector(Node node) {
        return caseSensitive;
    }

}
