/*
 * Maps each requested condition kind to the implementation in this package. Or, positional,
 * only-type and content conditions are refused by throwing u with SAC_NOT_SUPPORTED_ERR, and a
 * negation is built only around an ExtendedSelector.
 */
package com.dallator.css.parser.selectors;

import org.w3c.b.b.d;
import org.w3c.b.b.k;
import org.w3c.b.b.n;
import org.w3c.b.b.r;
import org.w3c.b.b.t;
import org.w3c.b.b.u;
import org.w3c.b.b.v;
import org.w3c.b.b.w;
import org.w3c.b.b.x;

public class ConditionFactoryImpl
    implements d
{
    public k createAndCondition(x first, x second)
        throws u
    {
        return new AndConditionImpl(first, second);
    }

    public k createOrCondition(x first, x second)
        throws u
    {
        throw new u(u.SAC_NOT_SUPPORTED_ERR);
    }

    /**
     * A condition of any other type is refused with SAC_NOT_SUPPORTED_ERR.
     */
    public r createNegativeCondition(x condition)
        throws u
    {
        if (condition instanceof ExtendedSelector)
        return new NegativeConditionImpl((ExtendedSelector) condition);
        else
        throw new u(u.SAC_NOT_SUPPORTED_ERR);
    }

    public n createPositionalCondition(int position, boolean of_type, boolean last)
        throws u
    {
        throw new u(u.SAC_NOT_SUPPORTED_ERR);
    }

    /**
     * The factory receives localName before namespaceURI, but the constructor takes namespaceURI
     * first. The specified flag is not passed on; the built condition's getSpecified always
     * returns true.
     */
    public v createAttributeCondition(
        String localName, String namespaceURI, boolean specified, String value)
        throws u
    {
        return new AttributeConditionImpl(namespaceURI, localName, value);
    }

    public v createIdCondition(String value)
        throws u
    {
        return new IdConditionImpl(value);
    }

    public t createLangCondition(String lang)
        throws u
    {
        return new LangConditionImpl(lang);
    }

    public v createOneOfAttributeCondition(
        String localName, String namespaceURI, boolean specified, String value)
        throws u
    {
        return new OneOfAttributeConditionImpl(namespaceURI, localName, value);
    }

    public v createBeginHyphenAttributeCondition(
        String localName, String namespaceURI, boolean specified, String value)
        throws u
    {
        return new BeginHyphenAttributeConditionImpl(namespaceURI, localName, value);
    }

    public v createClassCondition(String namespaceURI, String value)
        throws u
    {
        return new ClassConditionImpl(namespaceURI, value);
    }

    /**
     * namespaceURI is not passed on; only the value names the pseudo-class.
     */
    public v createPseudoClassCondition(String namespaceURI, String value)
        throws u
    {
        return new PseudoClassConditionImpl(value);
    }

    /**
     * Represented as a pseudo-class condition named only-child.
     */
    public x createOnlyChildCondition()
        throws u
    {
        return new PseudoClassConditionImpl("only-child");
    }

    public x createOnlyTypeCondition()
        throws u
    {
        throw new u(u.SAC_NOT_SUPPORTED_ERR);
    }

    public w createContentCondition(String data)
        throws u
    {
        throw new u(u.SAC_NOT_SUPPORTED_ERR);
    }
}
