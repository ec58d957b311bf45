/*
 * Holds an ordered, lazily created list of rules, and every add, insert and delete keeps each
 * rule's parent-list link and the change events in step. Adding sets the rule's parent list to
 * this list and fires an event. Deleting fires one event before removal and one after, and clears
 * the link in between. The prefix-to-href map is built on first request and cached. fireEvent
 * drops that cache whenever an event's source is this list or a rule, so any change through these
 * methods forces a rebuild.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.e.b_2;
import org.w3c.dom.e.n;
import org.w3c.dom.e.t;

public class CSSRuleListImpl extends AbstractCSSObjectList implements n, Serializable {
    private static final long serialVersion = -7914087129417235852L;

    private ArrayList rules = null;

    /**
     * Maps prefixes to namespaces.
     */
    private Map namespacePrefixMap = null;

    private AbstractCSSNode parent;


    public CSSRuleListImpl() {
    }

    public CSSRuleListImpl(final b_2 rule) {
        add(rule);
    }

    public final int getLength() {
        // A list that has never had a rule added reports 0, because the backing ArrayList is only
        // created on the first add or insert.
        return rules != null ? rules.size() : 0;
    }

    public final b_2 item(final int index) {
        // While no rule has been added this returns null for any index. Once the list exists, an
        // out-of-range index makes ArrayList.get throw IndexOutOfBoundsException.
        return rules != null ? (b_2) rules.get(index) : null;
    }

    public AbstractCSSNode getItem(int index) {
        return (AbstractCSSNode) item(index);
    }

    public int indexOf(AbstractCSSNode obj) {
        if (obj instanceof b_2)
            return rules != null ? rules.indexOf(obj) : -1;
        return -1;
    }

    public AbstractCSSNode getChild(int index) {
        // Unlike item, a bad index yields null here instead of an exception.
        if (index >= 0 && index < getChildCount())
            return (AbstractCSSNode) item(index);
        return null;
    }

    public int getChildCount() {
        return getLength();
    }


    public void add(final b_2 rule) {
        if (rules == null) {
            rules = new ArrayList(2);
        }
        rules.add(rule);
        ((AbstractCSSRule) rule).setParentList(this);
        fireEvent(new StyleChangeEvent((AbstractCSSRule) rule, (short) 4, this));
    }

    public void add(final CSSRuleListImpl toAdd) {
        if (toAdd != null && toAdd.rules != null) {
            // tell rules we are their parent
            ArrayList toAddArray = toAdd.rules;
            // The rules are reparented before being copied, but toAdd still holds the same rule
            // objects.
            for (int i = 0, len = toAddArray.size(); i < len; i++) {
                ((AbstractCSSRule) toAddArray.get(i)).setParentList(this);
            }
            if (rules == null) {
                // Copies the references into a new ArrayList, so later changes to toAdd's list do
                // not show up here.
                rules = new ArrayList(toAdd.rules);
            } else {
                rules.addAll((toAdd).rules);
            }
            // fire an event with this rulelist as source
            fireEvent(new StyleChangeEvent(this, (short) 1, null));
        }
    }

    public void insert(final b_2 rule, final int index) {
        if (rules == null) {
            rules = new ArrayList(2);
        }
        rules.add(index, rule);
        ((AbstractCSSRule) rule).setParentList(this);
        fireEvent(new StyleChangeEvent((AbstractCSSRule) rule, (short) 4, this));
    }

    public void delete(final int index) {
        if (rules != null) {
            final AbstractCSSRule rule = (AbstractCSSRule) rules.get(index);
            if (rule != null) {
                // The event before removal still sees the rule in the list and parented. The event
                // after removal sees it detached.
                fireEvent(new StyleChangeEvent(rule, (short) 8, this));
                rules.remove(index);
                rule.setParentList(null);
                fireEvent(new StyleChangeEvent(rule, (short) 9, this));
            }
        }
    }

    public void delete(final b_2 rule) {
        // The contains check keeps events from firing for a rule that is absent. remove(Object)
        // then takes out the first equal entry.
        if (rules != null && rule != null && rules.contains(rule)) {
            fireEvent(new StyleChangeEvent((AbstractCSSRule) rule, (short) 8, this));
            rules.remove(rule);
            ((AbstractCSSRule) rule).setParentList(null);
            fireEvent(new StyleChangeEvent((AbstractCSSRule) rule, (short) 9, this));
        }
    }

    public Map getNamespacePrefixMap() {
        if (namespacePrefixMap == null) {
            // An empty map is cached too, so a list with no namespace rules is scanned only once
            // until the next event.
            namespacePrefixMap = new HashMap(4);
            for (int i = 0, len = getLength(); i < len; i++) {
                b_2 rule = item(i);
                switch (rule.getType()) {
                    case 0:
                    case 2:
                    case 3:
                        break;
                    // Example: rules of types 0, 107 and 1, then a second 107. Only the first
                    // namespace rule lands in the map. The type-1 rule (the type CSSStyleRuleImpl
                    // reports) hits default and ends the scan.
                    case 107:
                        CSSNamespaceRuleImpl namespace = (CSSNamespaceRuleImpl) rule;
                        namespacePrefixMap.put(namespace.getPrefix(), namespace.getHref());
                        break;
                    default:
                        // namespaces, if present, are expected at the beginning of the stylesheet
                        i = len;
                        break;
                }
            }
        }
        // Callers get null instead of an empty map.
        return !namespacePrefixMap.isEmpty() ? namespacePrefixMap : null;
    }


    /**
     * Fires the given event. Events whose source is this list or a rule reset the cached namespace prefix map.
     * 
     * @param event
     *            event to fire
     */
    public void fireEvent(final StyleChangeEvent event) {
        if (event.getSource() == this || event.getSource() instanceof AbstractCSSRule) {
            namespacePrefixMap = null;
        }
        // The cache is cleared before listeners run, so a listener calling getNamespacePrefixMap
        // rebuilds from the list's current contents.
        super.fireEvent(event);
    }

    void appendCssText(final StringBuffer buf) {
        for (int i = 0, len = getLength(); i < len; i++) {
            ((AbstractCSSNode) item(i)).appendCssText(buf);
            // Every rule, including the last, is followed by CRLF. An empty list appends nothing.
            buf.append("\r\n");
        }
    }

    public AbstractCSSNode getParent() {
        return parent;
    }

    void setParent(AbstractCSSNode parent) {
        this.parent = parent;

        // Only a parent of type t makes every rule point its parent list back at this list. Other
        // parents are just stored.
        if (parent instanceof t) {
            int len = getLength();
            for (int i = 0; i < len; i++)
                ((AbstractCSSRule) item(i)).setParentList(this);
        }
    }

    public int getCSSOMType() {
        return 2;
    }

}
