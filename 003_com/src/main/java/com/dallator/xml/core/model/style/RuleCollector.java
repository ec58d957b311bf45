/*
 * Flattens a tree of CSS objects (style sheets, rule lists, embedded rules, supports rules, page
 * and style rules) into one rule list in document order, leaving out what does not apply. Each
 * collect method takes the list built so far and returns the list to continue with; the list is
 * created on the first appended rule, so null goes in and comes out when nothing applies. Every
 * appended rule gets a global id equal to its position in that list, and a page rule's margin
 * rules follow it with the next ids. Disabled rules and sheets, sheets and embedded rules whose
 * media fail the test, and unsupported supports rules add nothing.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.AbstractCSSNode;
import com.dallator.css.dom.AbstractCSSObjectList;
import com.dallator.css.dom.AbstractCSSRule;
import com.dallator.css.dom.AbstractEmbeddedCSSRule;
import com.dallator.css.dom.CSSMarginOrDeclarationImpl;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSNonOMRuleListImpl;
import com.dallator.css.dom.CSSObject;
import com.dallator.css.dom.CSSPageRuleImpl;
import com.dallator.css.dom.CSSRuleListImpl;
import com.dallator.css.dom.CSSStyleRuleImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.MediaListImpl;
import com.dallator.css.dom.SupportsRule;

import java.util.Iterator;
import java.util.function.Predicate;

/**
 * Internal collector for the applicable rules.
 */
class RuleCollector
{
    /** Whether a media list of a sheet or an embedded rule matches, so that its rules apply. */
    private final Predicate<MediaListImpl> mediaTest;

    RuleCollector(final CSSStyledDocument context)
    {
        // The context is captured, so the document's media types and configuration are read each
        // time a media list is tested, not once here.
        this(media -> context.getMediaTypes().matchesConfig(media, context.getConfiguration()));
    }

    RuleCollector(final Predicate<MediaListImpl> mediaTest)
    {
        this.mediaTest = mediaTest;
    }

    public CSSNonOMRuleListImpl collectRules(final CSSObject object, final CSSNonOMRuleListImpl rules)
    {
        // The instanceof checks run top to bottom, so an object that is an instance of several of
        // these types is handled by the first branch that matches; the plain AbstractCSSRule
        // branch only catches rules that no earlier branch took.
        if (object instanceof CSSPageRuleImpl)
        {
            return collectPageRule((CSSPageRuleImpl) object, rules);
        }
        else if (object instanceof CSSStyleRuleImpl)
        {
            return collectStyleRule((CSSStyleRuleImpl) object, rules);
        }
        else if (object instanceof CSSStyleSheetImpl)
        {
            return collectStyleSheet((CSSStyleSheetImpl) object, rules);
        }
        else if (object instanceof SupportsRule)
        {
            return collectSupportsRule((SupportsRule)object, rules);
        }
        else if (object instanceof AbstractCSSObjectList)
        {
            return collectObjectList((AbstractCSSObjectList) object, rules);
        }
        else if (object instanceof AbstractEmbeddedCSSRule)
        {
            return collectEmbeddedRule((AbstractEmbeddedCSSRule) object, rules);
        }
        else if (object instanceof AbstractCSSRule) // not styled rule
        {
            return appendRule(rules, (AbstractCSSRule) object);
        }
        else // not relevant rule
        {
            return rules;
        }
    }

    private CSSNonOMRuleListImpl collectPageRule(final CSSPageRuleImpl rule, final CSSNonOMRuleListImpl rules)
    {
        if (!rule.getDisabled())
        {
            CSSNonOMRuleListImpl result = appendRule(rules, rule);
            // Ids continue from the page rule's own id: if the list held 3 rules, the page rule
            // gets 3, the length becomes 4, and two margin rules get 4 and 5, matching their
            // positions after add.
            int id = result.getLength();
            // incorporate margin rules with consecutive rule ids
            final Iterator iterator = ((CSSMarginOrDeclarationImpl)rule.getStyle()).getMarginIterator();
            while (iterator.hasNext())
            {
                final CSSMarginRuleImpl marginRule = (CSSMarginRuleImpl) iterator.next();
                marginRule.setGlobalRuleId(id++);
                result.add(marginRule);
            }

            return result;
        }
        else
        {
            return rules;
        }
    }

    private CSSNonOMRuleListImpl collectStyleRule(final CSSStyleRuleImpl rule, final CSSNonOMRuleListImpl rules)
    {
        if (!rule.getDisabled())
        {
            return appendRule(rules, rule);
        }
        else
        {
            return rules;
        }
    }

    private CSSNonOMRuleListImpl collectStyleSheet(final CSSStyleSheetImpl sheet, final CSSNonOMRuleListImpl rules)
    {
        if (sheet.getDisabled())
        {
            return rules;
        }

        // A disabled sheet is dropped before its media are tested at all.
        if (mediaTest.test((MediaListImpl) sheet.getMedia()))
        {
            return collectRules((CSSRuleListImpl) sheet.getCssRules(), rules);
        }
        else // not relevant sheet
        {
            return rules;
        }
    }

    private CSSNonOMRuleListImpl collectObjectList(final AbstractCSSObjectList objects, final CSSNonOMRuleListImpl rules)
    {
        final int length = objects.getLength();
        // The result is threaded through the loop so that the first rule found creates the list
        // and every later one appends to it; items that are not CSSObjects are skipped.
        CSSNonOMRuleListImpl result = rules;
        for (int i = 0; i < length; i++)
        {
            final AbstractCSSNode node = objects.getItem(i);
            if (node instanceof CSSObject)
            {
                result = collectRules((CSSObject) node, result);
            }
        }

        return result;
    }

    private CSSNonOMRuleListImpl collectEmbeddedRule(final AbstractEmbeddedCSSRule rule, final CSSNonOMRuleListImpl rules)
    {
        if (!rule.getDisabled())
        {
            final CSSObject object = rule.getCSSObject();
            // An embedded rule with no CSS object adds nothing, whatever its media.
            if ((object != null) && mediaTest.test((MediaListImpl) rule.getMedia()))
            {
                return collectRules(object, rules);
            }
        }

        return rules;
    }

    private CSSNonOMRuleListImpl collectSupportsRule(final SupportsRule rule, final CSSNonOMRuleListImpl rules)
    {
        if (rule.isSupported())
        {
            return collectRules((CSSRuleListImpl) rule.getCssRules(), rules);
        }
        else // not relevant rule
        {
            return rules;
        }
    }

    private CSSNonOMRuleListImpl appendRule(final CSSNonOMRuleListImpl rules, final AbstractCSSRule current)
    {
        // The first rule gets id 0; otherwise the id is the current length, which is the index the
        // rule takes once added.
        if (rules == null)
        {
            current.setGlobalRuleId(0);
            return new CSSNonOMRuleListImpl(current);
        }
        else
        {
            current.setGlobalRuleId(rules.getLength());
            rules.add(current);

            return rules;
        }
    }
}
