/*
 * Holds the attribute names and case-sensitivity flags that AbstractConfiguration's matching and
 * setter methods read through the abstract getters. Each setter changes its field only when the
 * new value differs from the stored one, and only then calls notifyChanged, so registered
 * listeners get one event per real change and none for a repeated value. The useCaseSensitive*
 * queries ignore their node argument and return the stored flags.
 */
package com.dallator.xml.core.model.style;

import com.dallator.util.SystemUtils;

import org.w3c.dom.Node;

public class DefaultAttributeNames extends AbstractConfiguration {
    
    /**
     * With no id attribute name, matchesAttribute returns false for every attribute, so
     * isIdAttribute depends on AttrImpl.isId alone until a name is set.
     */
    public static final String DEFAULT_ID_ATTRIBUTE = null;
    
    public static final String DEFAULT_LANGUAGE_ATTRIBUTE = "lang";
    
    public static final String DEFAULT_CLASS_ATTRIBUTE = "class";
    
    public static final String DEFAULT_STYLE_ATTRIBUTE = "style";
    
    /**
     * Both the selector-name and the selector-value flag start from this value.
     */
    public static final boolean DEFAULT_CASE_SENSITIVE = true;
    
    private String languageAttributeName = DEFAULT_LANGUAGE_ATTRIBUTE;

    private String idAttributeName = DEFAULT_ID_ATTRIBUTE;

    private String classAttributeName = DEFAULT_CLASS_ATTRIBUTE;

    private String styleAttributeName = DEFAULT_STYLE_ATTRIBUTE;

    private boolean caseSensitiveSelectorName = DEFAULT_CASE_SENSITIVE;
    
    private boolean caseSensitiveSelectorValue = DEFAULT_CASE_SENSITIVE;
    
    public void setLanguageAttributeName(String languageAttributeName) {
        // The comparison goes through SystemUtils.areEqual, so calling a setter with the name it
        // already holds fires no event; the same pattern applies to each name setter below.
        if (!SystemUtils.areEqual(languageAttributeName, this.languageAttributeName)) {
            this.languageAttributeName = languageAttributeName;
            notifyChanged();
        }
    }
    
    @Override
    public String getLanguageAttributeName(){
        return languageAttributeName;
    }
    
    public void setIdAttributeName(String idAttributeName) {
        if (!SystemUtils.areEqual(idAttributeName, this.idAttributeName)) {
            this.idAttributeName = idAttributeName;
            notifyChanged();
        }
    }
    
    @Override
    public String getIdAttributeName(){
        return idAttributeName;
    }
    
    public void setClassAttributeName(String classAttributeName) {
        if (!SystemUtils.areEqual(classAttributeName, this.classAttributeName)) {
            this.classAttributeName = classAttributeName;
            notifyChanged();
        }
    }
    
    @Override
    public String getClassAttributeName(){
        return classAttributeName;
    }
    
    public void setStyleAttributeName(String styleAttributeName) {
        if (!SystemUtils.areEqual(styleAttributeName, this.styleAttributeName)) {
            this.styleAttributeName = styleAttributeName;
            notifyChanged();
        }
    }
    
    @Override
    public String getStyleAttributeName(){
        return styleAttributeName;
    }
    
    public void setCaseSensitiveSelectorName(boolean caseSensitive) {
        // A plain boolean comparison: passing the current flag changes nothing and notifies no
        // one.
        if(caseSensitive != caseSensitiveSelectorName) {
            caseSensitiveSelectorName = caseSensitive;
            notifyChanged();
        }
    }
    
    public boolean isCaseSensitiveSelectorName(){
        return caseSensitiveSelectorName;
    }

    public void setCaseSensitiveSelectorValue(boolean caseSensitive) {
        if(caseSensitive != caseSensitiveSelectorValue) {
            caseSensitiveSelectorValue = caseSensitive;
            notifyChanged();
        }
        
    }

    public boolean isCaseSensitiveSelectorValue(){
        return caseSensitiveSelectorValue;
    }

    /**
     * {@inheritDoc}<br>
     * 
     * @param compared ignored parameter
     * @return The value of {@linkplain #isCaseSensitiveSelectorName() }
     */
    @Override
    public boolean useCaseSensitiveSelectorName(Node compared) {
        // The node is not consulted, so every element and attribute gets the same answer.
        return caseSensitiveSelectorName;
    }

    /**
     * {@inheritDoc}<br>
     * 
     * @param compared ignored parameter
     * @return The value of {@linkplain #isCaseSensitiveSelectorValue() }
     */
    @Override
    public boolean useCaseSensitiveSelectorValue(Node compared) {
        return caseSensitiveSelectorValue;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @param compared ignored parameter
     * @return The value of {@linkplain #isCaseSensitiveSelectorValue() }
     */
    @Override
    public boolean useCaseSensitiveSelector(Node compared) {
        // This returns the selector-value flag, as its doc states, so setCaseSensitiveSelectorName
        // has no effect on the result.
        return caseSensitiveSelectorValue;
    }
}
