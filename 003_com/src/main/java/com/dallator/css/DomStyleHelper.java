package com.dallator.css;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This interface allows additional parties to inject additional style behavior into the cascading process.
 * 
 */
public interface DomStyleHelper {

    /**
     * This method is used to determine if the given attribute is an attribute holding style information. If the
     * attribute holds style information then true should be returned. A return value of false should be returned in
     * all other cases, meaning if the eval helper was not sure if the attribute holds style information or if does not
     * hold style information etc.
     * 
     * @param attribute the attribute to check
     * @return whether the given attribute holds style values or not.
     */
    boolean isStyleAttribute(Attr attribute);

    /**
     * Does the same as {@link #isStyleAttribute(Attr)} but for IDs.
     * 
     * @param attribute
     * @return
     */
    boolean isIdAttribute(Attr attribute);

    /**
     * Does the same as {@link #isStyleAttribute(Attr)} but for classes.
     * 
     * @param attribute
     * @return
     */
    boolean isClassAttribute(Attr attribute);

    /**
     * Does the same as {@link #isStyleAttribute(Attr)} but for language.
     * 
     * @param attribute
     * @return
     */
    boolean isLanguageAttribute(Attr attribute);

    /**
     * This method retrieves according to this eval helper the correct language. At the time of writing the language
     * that should be used for a certain element isn't always clear and should be selectable. This method allows this
     * selection by passing the current element and an inherited language to this helper and by letting this helper
     * decide which of the languages should be used. This method must not return null but always a valid language value.
     * 
     * @param element   the element to determine the language.
     * @param inherited if a parent already has a language. If the parent has no language then null is submitted.
     * @return the language that should be used for the given element
     */
    String getLanguage(Element element, String inherited);

    /**
     * Describes whether it should respect case for the entire node or not. If false is returned then
     * {@link #useCaseSensitiveSelectorName(Node)} or respectively
     * {@link #useCaseSensitiveSelectorValue(Node)} define the case sensitivity of the selector name or
     * selector value. If false is returned and the subsequent methods return false then the selector
     * will be handled as case insensitive.
     *
     * @param node
     * @return false if the selector should be handled as case insensitive or true if it is case sensitive
     */
    boolean useCaseSensitiveSelector(Node node);

    /**
     * A name is case sensitive. In most cases this means that the localorname must be exactly as in the xml
     * and matching is done case sensitive
     * <p>
     * This is only in effect if {@link #useCaseSensitiveSelector(Node)} returns true.
     *
     * @param node
     * @return true if the selector name should be handled case sensitive
     */
    boolean useCaseSensitiveSelectorName(Node node);

    /**
     * A value is case sensitive. In most cases this means that the selector should match every letter. This only
     * applies to selectors that use case sensitivity (=, |=, ^=, $=, *=).
     * <p>
     * This is only in effect if {@link #useCaseSensitiveSelector(Node)} returns true.
     *
     * @param node
     * @return true if the selector value should be handled case sensitive
     */
    boolean useCaseSensitiveSelectorValue(Node node);

}
