package com.dallator.css.parser.selectors;

import com.dallator.css.CSSConfiguration;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

import org.w3c.css.sac.LangCondition;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * The &quot;lang&quot; pseudo class condition.
 * It matches elements whose language, taken from the language attribute of
 * the element or its nearest ancestor, matches prefix and hyphen scheme.
 *
 */
public class LangConditionImpl
        extends ExtendedSelector
        implements LangCondition, Serializable
{

    public LangConditionImpl(String lang)
    {
        // the language to match
        this.language = lang;
    }    // LangConditionImpl(lang)

    @Override
    public short getConditionType()
    {
        return SAC_LANG_CONDITION;
    }    // getConditionType()

    @Override
    public String getLang()
    {
        return language;
    }    // getLang()

    /**
     * Get the specificity of the lang pseudo class - 0,1,0
     */
    @Override
    public final SpecificityImpl getSpecificity()
    {
        // 256 is the weight of a pseudo class, (0,1,0).
        return new SpecificityImpl(256);
    }    // getSpecificity()

    @Override
    public final boolean isAttributeSelector()
    {
        // True because a change to a language attribute can change the match.
        return true;
    }    // isAttributeSelector()

    private final static String localeToLanguageTag(Locale locale)
    {
        if (locale != null)
        {
            // get language code and add country code
            String country = null, lang = locale.getLanguage();
            // A locale with no language gives no tag, e.g. a locale with only a country yields
            // null.
            if (lang == null || lang.length() == 0)
                return null;
            StringBuffer buf = new StringBuffer(lang);
            // get country code and append to buffer
            if ((country = locale.getCountry()) != null && country.length() > 0)
                buf.append("-").append(country);
            // return the language tag
            return buf.toString();
        }
        // locale is null
        return null;
    }    // localeToLanguageTag(Locale)

    /**
     * Determine the language of the element from the language attribute
     * of the element or its nearest ancestor element that has one.
     * Returns the default language if there is none.
     */
    public final static String determineLanguage(Element element, CSSConfiguration config, String defaultLanguage)
    {
        if (element != null)
        {
            Node node = element;
            do
            {
                // The element's own attribute wins over those of its ancestors; the walk ends at
                // the first non-element parent.
                Attr attr = findLanguageAttribute((Element) node, config);
                if (attr != null)
                    return attr.getValue();
                node = node.getParentNode();
            }
            while (node != null && node.getNodeType() == Node.ELEMENT_NODE);
        }
        return defaultLanguage;
    }    // determineLanguage(Element, CSSConfiguration, String)

    private final static String determineLanguageOfNode(Node node, CSSConfiguration config, String defaultLanguage)
    {
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE)
            return determineLanguage((Element) node, config, defaultLanguage);
        else return defaultLanguage;
    }    // determineLanguageOfNode(Node, CSSConfiguration, String)

    private final static Attr findLanguageAttribute(Element element, CSSConfiguration config)
    {
        if (config == null)
            return element.getAttributeNode(DEFAULT_LANGUAGE_ATTRIBUTE_NAME);
        else if (element.hasAttributes())
        {
            // Without a configuration only "lang" is checked; with one, the last qualifying
            // attribute in map order is used.
            NamedNodeMap attrs = element.getAttributes();
            // search the attributes in reverse order
            for (int attrCount = attrs.getLength() - 1 ; attrCount >= 0 ; --attrCount)
            {
                Attr attr = (Attr) attrs.item(attrCount);
                if (config.isLanguageAttribute(attr))
                    return attr;
            }
        }
        return null;
    }    // findLanguageAttribute(Element, CSSConfiguration)

    /**
     * Language is determined by ancestors
     */
    @Override
    public final boolean coversNode(Element element, MutationEvent mutation,
            CSSConfiguration config, Map namespaces, String defaultLanguage)
    {
        // The baseURI argument is read as the default language here, so callers must pass the
        // language in that position.
        assert mutation == null || mutation.getType().hashCode() != ModificationData.ATTRIBUTE_CHANGED;
        String lang = determineLanguage(element, config, defaultLanguage);
        return matchesLanguage(lang);
    }    // coversNode(Element, MutationEvent, CSSConfiguration, Map, String)

    /**
     * Return true, if the given document language matches the language of this condition
     * as a hyphen-separated prefix.
     */
    private final boolean matchesLanguage(String docLang)
    {
        assert language != null;
        // language is the search value (resolved from this condition)
        return docLang != null && BeginHyphenAttributeConditionImpl.isPrefixWithHyphen(language, docLang, false);
    }    // matchesLanguage(String)

    @Override
    final int attributeChangeValue(MutationEvent attrEvent, CSSConfiguration config, Map namespaces, String defaultLanguage)
    {
        // if the lang attribute changed, compare
        if (config != null ? config.isLanguageAttribute(ModificationData.changedAttribute(attrEvent))
                : DEFAULT_LANGUAGE_ATTRIBUTE_NAME.equals(ModificationData.changedAttribute(attrEvent).getNodeName()))
        {
            short change = attrEvent.getAttrChange();
            // On addition the previous language is inherited from the parent; on removal the new
            // one is, since that is what applies without the attribute.
            String prevValue = change != MutationEvent.ADDITION ? attrEvent.getPrevValue()
                    : determineLanguageOfNode(ModificationData.attributeOwnerElement(attrEvent).getParentNode(), config, defaultLanguage);
            String newValue = change != MutationEvent.REMOVAL ? attrEvent.getNewValue()
                    : determineLanguageOfNode(ModificationData.attributeOwnerElement(attrEvent).getParentNode(), config, defaultLanguage);
            // The identity check only saves work; equal strings from different objects still go
            // through the comparison.
            if (prevValue == newValue)
                return 0;
            boolean prevMatched = matchesLanguage(prevValue), newMatches = matchesLanguage(newValue);
            return compareBooleans(prevMatched, newMatches);
        }
        else return 0;
    }    // attributeChangeValue(MutationEvent)

    @Override
    final void appendSelectorText(StringBuffer target)
    {
        target.append(":lang(").append(getLang())
                .append(')');
    }    // appendSelectorText(StringBuffer)

    public static final String DEFAULT_LANGUAGE_ATTRIBUTE_NAME = "lang";
    /** The declared language that should match, see {@link LangCondition}. */
    private String language;

}
