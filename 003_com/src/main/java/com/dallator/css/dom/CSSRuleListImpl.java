/*
 * Holds an ordered list of CSS rules and keeps each rule's parent-list link in step with its
 * membership. The backing ArrayList is created on first use, so an untouched list and an emptied
 * one both report length 0. Adding, inserting and deleting pass StyleChangeEvents to fireEvent.
 * fireEvent also drops the namespace prefix map that getNamespacePrefixMap caches. appendCssText
 * serializes the rules one per line.
 */
package com.dallator.css.dom;

import com.dallator.css.dom.event.StyleChangeEvent;
import com.dallator.w3c.dom.css.CSSRule;
import com.dallator.w3c.dom.css.CSSRuleList;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.xml.core.bom.script.proto.ProtoCSSRuleList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.DOMException;

public class CSSRuleListImpl extends AbstractCSSObjectList implements CSSRuleList, Serializable, ProtoCSSRuleList {

    private static final long serialVersionUID = -7914087129417235852L;

    /**
     * Null until the first rule arrives, so every reader checks for null before touching it.
     */
    private ArrayList<CSSRule> rules = null;
    /**
     * Lazily built cache for getNamespacePrefixMap, reset to null by fireEvent.
     */
    private Map<String,String> namespacePrefixMap = null;
    private AbstractCSSNode parentNode;


    public CSSRuleListImpl() {
    }

    public CSSRuleListImpl(CSSRule rule) {
        add(rule);
    }

    public final int getLength() {
        return (rules != null) ? rules.size() : 0;
    }

    public final CSSRule item(int index) {
        // When the list was never filled, any index yields null. Otherwise an out-of-range index
        // makes ArrayList.get throw, whereas getChild returns null.
        return (rules != null) ? rules.get(index) : null;
    }
    public AbstractCSSNode getItem(int index) {
        return (AbstractCSSNode)item(index);
    }

    public int indexOf(AbstractCSSNode node) {
        if (node instanceof CSSRule && rules != null) {
            // Lookup goes through equals via ArrayList.indexOf; nodes that are not rules give -1.
            return rules.indexOf((CSSRule)node);
        } else {
            return -1;
        }
    }

    public AbstractCSSNode getFirstChild() {
        return getChild(0);
    }

    public AbstractCSSNode getChild(int index) {
        if (index >= 0 && index < getChildCount()) {
            return (AbstractCSSNode)item(index);
        } else {
            return null;
        }
    }

    public int getChildCount() {
        return getLength();
    }

    public void add(CSSRule rule) {
        if (rules == null) {
            rules = new ArrayList<>(2);
        }
        rules.add(rule);
        ((AbstractCSSRule)rule).setParentList(this);
        // The parent list is set before the event, so listeners already see the rule attached.
        fireEvent(new StyleChangeEvent((AbstractCSSRule) rule, (short) 4, this));
    }

    public void add(CSSRuleListImpl ruleList) {
        if (ruleList != null && ruleList.rules != null) {
            ArrayList otherRules = ruleList.rules;
            int length = otherRules.size();
            // The other list's rules are re-pointed to this list but also remain in that list's
            // own ArrayList.
            for (int i=0; i<length; i++) {
                ((AbstractCSSRule)otherRules.get(i)).setParentList(this);
            }
            if (rules == null) {
                rules = new ArrayList<>(ruleList.rules);
            } else {
                rules.addAll(ruleList.rules);
            }
            // A single event covers the whole batch, with this list as source, which also clears
            // the namespace cache.
            fireEvent(new StyleChangeEvent(this, (short) 1, null));
        }
    }

    public void insert(CSSRule rule, int index) {
        // Valid indexes run from 0 to the length inclusive; inserting at the length appends.
        if (index < 0) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Inserting rule failed: Index is negative: "+index);
        }
        if (index > getLength()) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Inserting rule failed: Index is greater than length: "+index+" > "+getLength());
        }
        if (rules == null) {
            rules = new ArrayList<>(2);
        }
        rules.add(index, rule);
        ((AbstractCSSRule) rule).setParentList(this);
        fireEvent(new StyleChangeEvent(((AbstractCSSRule)rule), (short) 4, this));
    }

    public void delete(int index) {
        if (index < 0) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Deleting rule failed: Index is negative: "+index);
        }
        if (index > getLength()) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Deleting rule failed: Index is greater than or equal to length: "+index+" >= "+getLength());
        }
        // A non-null rule is announced by one event before removal and another after it, and is
        // detached from this list in between. A null entry is removed without any event.
        if (rules != null) {
            AbstractCSSRule rule = (AbstractCSSRule)rules.get(index);
            if (rule != null) {
                fireEvent(new StyleChangeEvent(rule, (short) 8, this));
                rules.remove(index);
                rule.setParentList(null);
                fireEvent(new StyleChangeEvent(rule, (short) 9, this));
            } else if (rules.size() > index) {
                rules.remove(index);
            }
        }
    }

    public void delete(CSSRule rule) {
        // Membership and removal use equals. A null rule or one not held is ignored without
        // events.
        if (rules != null && rule != null && rules.contains(rule)) {
            fireEvent(new StyleChangeEvent((AbstractCSSRule)rule, (short) 8, this));
            rules.remove(rule);
            ((AbstractCSSRule)rule).setParentList(null);
            fireEvent(new StyleChangeEvent((AbstractCSSRule)rule, (short) 9, this));
        }
    }

    public Map<String,String> getNamespacePrefixMap() {
        if (namespacePrefixMap == null) {
            // Scans the rules in order and records prefix-to-href pairs from rules of type 107,
            // which are cast to CSSNamespaceRuleImpl. A later rule with the same prefix overwrites
            // the earlier one.
            namespacePrefixMap = new HashMap<>(4);
            for (int i=0, length=getLength(); i<length; i++) {
                final CSSRule rule = item(i);
                switch (rule.getType()) {
                case 107:
                    final CSSNamespaceRuleImpl namespaceRule = (CSSNamespaceRuleImpl) rule;
                    namespacePrefixMap.put(namespaceRule.getPrefix(), namespaceRule.getHref());
                    break;
                // these are the only rule types allowed in front of namespace rules
                case 0:
                case 2:
                case 3:
                    continue;
                // give up anywhere else
                default:
                    // Setting i to length ends the scan at the first rule of any type not listed
                    // above.
                    i = length;
                }
            }
        }
        // An empty result stays cached as an empty map, so repeated calls skip the rescan while
        // callers still receive null.
        return namespacePrefixMap.isEmpty() ? null : namespacePrefixMap;
    }

    public void fireEvent(StyleChangeEvent styleChangeEvent) {
        // Events whose source is this list itself, or that add or remove one of its rules, clear
        // the cached prefix map.
        if (styleChangeEvent.getSource() == this || styleChangeEvent.getRelatedNode() == this) {
            // The next getNamespacePrefixMap call then rebuilds the map from the current rules.
            namespacePrefixMap = null;
        }
        super.fireEvent(styleChangeEvent);
    }

    void appendCssText(StringBuilder buf) {
        for (int i=0, length=getLength(); i<length; i++) {
            ((AbstractCSSNode)item(i)).appendCssText(buf);
            // Every rule, including the last, is followed by CRLF.
            buf.append("\r\n");
        }
    }

    public int getCSSOMType() {
        return 2;
    }

    public AbstractCSSNode getParent() {
        return parentNode;
    }

    void setParent(AbstractCSSNode parent) {
        // Rules are re-pointed to this list only when the new parent is a CSSStyleSheet.
        parentNode = parent;
        if (parent instanceof CSSStyleSheet) {
            for (int i=0, length=getLength(); i<length; i++) {
                ((AbstractCSSRule)item(i)).setParentList(this);
            }
        }
    }

}
