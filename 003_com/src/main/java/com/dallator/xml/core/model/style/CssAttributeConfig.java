/*
 * Keeps the attribute names that carry CSS meaning (language, id, class, style) and two flags for
 * case-sensitive selector matching. Each setter compares the new value with the current one and
 * calls notifyConfigurationChanged only when they differ, so setting the same value again notifies
 * nobody. The overridden getters and use… methods answer the base class's queries from these
 * fields.
 */
package com.dallator.xml.core.model.style;

import com.dallator.util.ClassNames;

import org.w3c.dom.Node;

/**
 * CSS Attribute Configuration defines the names of the attributes that have special CSS-related meaning.
 */
public class CssAttributeConfig extends AbstractCssModel
{
    /**
     * The id attribute name starts as null, so getIdAttributeName returns null until
     * setIdAttributeName is called with a name.
     */
    public static final String DEFAULT_ID_ATTRIBUTE = null;
    public static final String LANGUAGE_ATTRIBUTE = "lang";
    public static final String CLASS_ATTRIBUTE = "class";
    public static final String STYLE_ATTRIBUTE = "style";
    public static final boolean DEFAULT_CASE_SENSITIVE = true;

    private String languageAttributeName = LANGUAGE_ATTRIBUTE;

    private String idAttributeName = DEFAULT_ID_ATTRIBUTE;

    private String classAttributeName = CLASS_ATTRIBUTE;

    private String styleAttributeName = STYLE_ATTRIBUTE;

    private boolean caseSensitiveSelectorName = DEFAULT_CASE_SENSITIVE;

    private boolean caseSensitiveSelectorValue = DEFAULT_CASE_SENSITIVE;

    public void setLanguageAttributeName(String languageAttributeName)
    {
        // ClassNames.isEqual decides whether this is a real change; only a real change replaces
        // the field and fires notifyConfigurationChanged.
        if (!ClassNames.isEqual(languageAttributeName, this.languageAttributeName))
        {
            this.languageAttributeName = languageAttributeName;
            notifyConfigurationChanged();
        }
    }

    @Override
    public String getLanguageAttributeName()
    {
        return languageAttributeName;
    }

    public void setIdAttributeName(String idAttributeName)
    {
        if (!ClassNames.isEqual(idAttributeName, this.idAttributeName))
        {
            this.idAttributeName = idAttributeName;
            notifyConfigurationChanged();
        }
    }

    @Override
    public String getIdAttributeName()
    {
        return idAttributeName;
    }

    public void setClassAttributeName(String classAttributeName)
    {
        if (!ClassNames.isEqual(classAttributeName, this.classAttributeName))
        {
            this.classAttributeName = classAttributeName;
            notifyConfigurationChanged();
        }
    }

    @Override
    public String getClassAttributeName()
    {
        return classAttributeName;
    }

    public void setStyleAttributeName(String styleAttributeName)
    {
        if (!ClassNames.isEqual(styleAttributeName, this.styleAttributeName))
        {
            this.styleAttributeName = styleAttributeName;
            notifyConfigurationChanged();
        }
    }

    @Override
    public String getStyleAttributeName()
    {
        return styleAttributeName;
    }

    /**
     * Sets whether selector names are matched case-sensitively.
     */
    public void setCaseSensitiveSelectorName(boolean caseSensitiveSelectorName)
    {
        // Primitive booleans are compared directly; an unchanged flag sends no notification.
        if (caseSensitiveSelectorName != this.caseSensitiveSelectorName)
        {
            this.caseSensitiveSelectorName = caseSensitiveSelectorName;
            notifyConfigurationChanged();
        }
    }

    public boolean isCaseSensitiveSelectorName()
    {
        return caseSensitiveSelectorName;
    }

    /**
     * Sets whether selector values are matched case-sensitively.
     */
    public void setCaseSensitiveSelectorValue(boolean caseSensitiveSelectorValue)
    {
        if (caseSensitiveSelectorValue != this.caseSensitiveSelectorValue)
        {
            this.caseSensitiveSelectorValue = caseSensitiveSelectorValue;
            notifyConfigurationChanged();
        }
    }

    public boolean isCaseSensitiveSelectorValue()
    {
        return caseSensitiveSelectorValue;
    }

    /**
     * The node argument is not read: every node gets the same setting held in this object.
     */
    @Override
    public boolean useCaseSensitiveSelectorName(Node node)
    {
        return caseSensitiveSelectorName;
    }

    @Override
    public boolean useCaseSensitiveSelectorValue(Node node)
    {
        return caseSensitiveSelectorValue;
    }

    /**
     * The ctx argument is not read, and the result is the selector-value flag.
     */
    @Override
    public boolean useCaseSensitiveSelector(Node ctx)
    {
        return caseSensitiveSelectorValue;
    }
}
