/*
 * Creates the condition objects the parser asks for, mapping each request onto the matching class
 * in this package. Attribute-style requests accept an optional case flag in extra overloads, and
 * the standard four-argument forms delegate to those overloads with null. The quirks mode and
 * context element given at construction are handed only to pseudo-class conditions built from a
 * name. Requests for kinds of condition this factory does not build are answered by throwing a
 * CSSException.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.CSSException;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionFactory;
import com.dallator.w3c.css.sac.ContentCondition;
import com.dallator.w3c.css.sac.LangCondition;
import com.dallator.w3c.css.sac.NegativeCondition;
import com.dallator.w3c.css.sac.PositionalCondition;
import com.dallator.w3c.css.sac.SelectorList;

import org.w3c.dom.Element;

/**
 * An implementation of the ConditionFactory interface creating
 * the selector condition objects.
 */
public class ConditionFactoryImpl implements ConditionFactory {

    /**
     * These are the defaults kept by the no-argument constructor: no quirks mode and no context
     * element.
     */
    private boolean quirksMode = false;
    private Element contextElement = null;

    public ConditionFactoryImpl() {

    }

    public ConditionFactoryImpl(boolean quirksMode, Element contextElement) {
        this.quirksMode = quirksMode;
        this.contextElement = contextElement;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CombinatorCondition createAndCondition(Condition first, Condition second) throws CSSException {
        // No check is made here; a condition that is not an ExtendedSelector fails inside the
        // AndConditionImpl constructor.
        return new AndConditionImpl(first, second);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CombinatorCondition createOrCondition(Condition first, Condition second) throws CSSException {
        // Or conditions are not built; this call always throws.
        throw new CSSException((short) 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NegativeCondition createNegativeCondition(Condition condition) throws CSSException {
        // Negation wraps only ExtendedSelector conditions, because the wrapper's constructor takes
        // that type; any other condition is rejected with a CSSException.
        if (condition instanceof ExtendedSelector) {
            return new NegativeConditionImpl((ExtendedSelector) condition);
        } else {
            throw new CSSException((short) 1);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PositionalCondition createPositionalCondition(int position, boolean typeNode, boolean type)
            throws CSSException {
        // Positional conditions are never built here; the call always throws.
        throw new CSSException((short) 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeCondition createAttributeCondition(String value1, String value2, boolean b, String value3) throws CSSException {
        // A null case flag leaves the flag unfixed, so the condition decides at match time from
        // the node and quirks mode.
        return createAttributeCondition(value1, value2, b, value3, null);
    }

    public AttributeCondition createAttributeCondition(String value1, String value2, boolean b, String value3, Boolean caseInsensitive) throws CSSException {
        // The first two arguments are swapped for the constructor: value1 is the local name,
        // value2 the namespace URI and value3 the value, so local name href, namespace null and
        // value x yield [href="x"].
        return new AttributeConditionImpl(value2, value1, value3, caseInsensitive);
    }

    /**
     * Uses the same argument mapping as createAttributeCondition; the starts, ends and contains
     * variants differ only in the subclass chosen.
     */
    public AttributeCondition createAttributeStartsCondition(String value1, String value2, boolean b, String value3, Boolean caseInsensitive) throws CSSException {
        return new AttributeExtConditionImpl.AttributeStartsConditionImpl(value2, value1, value3, caseInsensitive);
    }

    public AttributeCondition createAttributeEndsCondition(String value1, String value2, boolean b, String value3, Boolean caseInsensitive) throws CSSException {
        return new AttributeExtConditionImpl.AttributeEndsConditionImpl(value2, value1, value3, caseInsensitive);
    }

    public AttributeCondition createAttributeContainsCondition(String value1, String value2, boolean b, String value3, Boolean caseInsensitive) throws CSSException {
        return new AttributeExtConditionImpl.AttributeContainsConditionImpl(value2, value1, value3, caseInsensitive);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeCondition createIdCondition(String value) throws CSSException {
        return new IdConditionImpl(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LangCondition createLangCondition(String value) throws CSSException {
        return new LangConditionImpl(value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeCondition createOneOfAttributeCondition(String value1, String value2, boolean b, String value3)
            throws CSSException {
        return createOneOfAttributeCondition(value1, value2, b, value3, null);
    }

    public AttributeCondition createOneOfAttributeCondition(String value1, String value2, boolean b, String value3, Boolean caseInsensitive)
            throws CSSException {
        // Uses the same swapped order of namespace and local name as the other attribute creators.
        return new OneOfAttributeConditionImpl(value2, value1, value3, caseInsensitive);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeCondition createBeginHyphenAttributeCondition(String value1, String value2, boolean b, String value3)
            throws CSSException {
        return createBeginHyphenAttributeCondition(value1, value2, b, value3, null);
    }

    public AttributeCondition createBeginHyphenAttributeCondition(String value1, String value2, boolean b, String value3, Boolean caseInsensitive)
            throws CSSException {
        return new BeginHyphenAttributeConditionImpl(value2, value1, value3, caseInsensitive);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeCondition createClassCondition(String value1, String value2) throws CSSException {
        // Unlike the attribute creators, the arguments are passed in order: value1 is the
        // namespace and value2 the class name.
        return new ClassConditionImpl(value1, value2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AttributeCondition createPseudoClassCondition(String namespaceURI, String value)
            throws CSSException {
        // The condition is built from the name together with the factory's quirks mode and context
        // element.
        return new PseudoClassConditionImpl(value, quirksMode, contextElement);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Condition createOnlyChildCondition() throws CSSException {
        // Built by name as the only-child pseudo-class, through the constructor that takes no
        // quirks mode or context element.
        return new PseudoClassConditionImpl("only-child");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Condition createOnlyTypeCondition() throws CSSException {
        // Only-type and content conditions are never built; both calls always throw.
        throw new CSSException((short) 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ContentCondition createContentCondition(String data) throws CSSException {
        throw new CSSException((short) 1);
    }

    /**
     * Each of these three creators passes the whole selector list to one new condition object.
     */
    public IsConditionImpl createIsCondition(SelectorList selectors) {
        return new IsConditionImpl(selectors);
    }

    public WhereConditionImpl createWhereCondition(SelectorList selectors) {
        return new WhereConditionImpl(selectors);
    }

    public MatchesConditionImpl createMatchesCondition(SelectorList selectors) {
        return new MatchesConditionImpl(selectors);
    }
}
