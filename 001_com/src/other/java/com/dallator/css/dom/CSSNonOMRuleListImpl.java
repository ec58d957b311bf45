package com.dallator.css.dom;

import com.dallator.css.dom.events.StyleChangeEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.e.b_2;
import org.w3c.dom.e.n;

/**
 * Implementation of a non ObjectModel RuleList for storing {@link CSSNonOMRule}s.
 */
public class CSSNonOMRuleListImpl extends AbstractCSSObjectList implements n, Serializable {
    
    private static final long serialVersionUID = -7914087129417235852L;
    /**
     * ArrayList containing the rules.
     */
    private ArrayList rules = null;
    /**
     * Map containing the namespace prefixes.
     */
    private Map namespacePrefixMap = null;

    /**
     * Default constructor.
     */
    public CSSNonOMRuleListImpl() {
        super();
    }

    
    /**
     * Constructor containing exactly one {@link CSSNonOMRule}.
     * @param rule CSSNonOMRule to be contained in this list.
     */
    public CSSNonOMRuleListImpl(b_2 rule) {
        super();
        add(rule);
    }

    /**
     * Constructor using a rule list as source.
     * @param list List to be copied.
     */
    public CSSNonOMRuleListImpl(CSSNonOMRuleListImpl list) {
        super();
        add(list);
    }

    /**
     * @see org.w3c.dom.e.n#getLength()
     */
    public int getLength() {
        // The backing list is created lazily, so a list that never received a rule reports zero
        // length instead of failing.
        return rules != null ? rules.size() : 0;
    }

    /**
     * @see org.w3c.dom.e.n#item(int)
     */
    public b_2 item(int index) {
        // With no backing list every index yields null; once rules exist, an index outside
        // 0..length-1 throws from the ArrayList.
        return rules != null ? (b_2) rules.get(index) : null;
    }

    public AbstractCSSNode getItem(int index) {
        return (AbstractCSSNode) item(index);
    }
    
    /**
     * Returns the index of a rule.
     * @param rule rule to be searched.
     * @return Index of the rule found, or <code>-1</code> if it is not part of the list.
     */
    int indexOfRule(b_2 rule) {
        // Like getLength and item, a list that never received a rule reports -1.
        return rules != null ? rules.indexOf(rule) : -1;
    }

    /**
     * Adds a {@link CSSRule} to the list of rules.
     * @param rule Rule to be added.
     */
    public void add(b_2 rule) {
        if (rules == null) {
            rules = new ArrayList(2);
        }
        rules.add(rule);
    }

    /**
     * Adds all {@link CSSNonOMRule}s from another {@link CSSRuleList}.
     * @param list {@link CSSNonOMRuleListImpl} to get the rules from.
     */
    public void add(CSSNonOMRuleListImpl list) {
        if (list != null && list.rules != null) {
            if (rules == null) {
                // Copies the other list's entries into a new ArrayList, so later changes to either
                // list do not affect the other.
                rules = new ArrayList(list.rules);
            } else {
                rules.addAll(list.rules);
            }
        }
    }

    /**
     * Inserts a rule at a given position into the list.
     * <b>At</b> means, that the rule is now at this position after insertion.
     * @param rule {@link CSSNonOMRule} to be inserted.
     * @param idx   Position to insert rule into.
     */
    public void insert(b_2 rule, int idx) {
        if (rules == null) {
            rules = new ArrayList(2);
        }
        rules.add(idx, rule);
    }

    /**
     * Deletes a {@link CSSNonOMRule} at a given position.
     * @param index Position of the rule to be deleted.
     */
    public void delete(int index) {
        if (rules != null) {
            rules.remove(index);
        }
    }

    /**
     * Deletes a {@link CSSNonOMRule} by itself.
     * @param rule CSSRule to be deleted.
     */
    public void delete(b_2 rule) {
        if (rules != null && rule != null) {
            rules.remove(rule);
        }
    }

    /**
     * Deletes <b>all</b> CSSNonOMRules of a {@link CSSNonOMRuleListImpl} from the
     * current instance.
     * @param list {@link CSSNonOMRuleListImpl} to get the rules to be deleted.
     */
    public void removeAll(CSSNonOMRuleListImpl list) {
        if (list != null) {
            int idx = list.getLength();
            // Walks the other list backwards and stops early once this list is empty; each pass
            // removes only the first equal rule, so duplicates here survive unless they repeat in
            // the other list.
            while (--idx >= 0 && this.getLength() > 0) {
                this.delete(list.item(idx));
            }
        }
    }
    
    /**
     * Removes all rules contained in this list.
     */
    public void clear() {
        if (rules != null) {
            rules.clear();
        }
    }
    
    /**
     * Returns the prefixes of the namespace rules at the start of the list,
     * mapped to their URIs. The result is cached.
     */
    public Map getNamespacePrefixMap() {
        // First, look to the cache
        if (namespacePrefixMap != null) {
            return namespacePrefixMap;
        }
        // Otherwise, construct the map
        namespacePrefixMap = new HashMap();
        int i = 0; 
        // The map only covers the leading run of rules; for types 107, 0, 2, 3, 107, 5 the last
        // 107 is not included.
        for (int l = getLength(); i < l; i++) {
            b_2 rule = item(i);
            switch (rule.getType()) {
		    case 107: {
	            CSSNamespaceRuleImpl ruleNamespace = (CSSNamespaceRuleImpl) rule;
	            // A later rule with the same prefix replaces the earlier entry.
	            namespacePrefixMap.put(ruleNamespace.getPrefix(), ruleNamespace.getHref());
	            break;
	        }
			// Types 0, 2 and 3 may appear between namespace rules without ending the scan.
			case 0:
			case 2:
			case 3:
				break;
	        default:
	            // any other rule ends the leading block of namespace rules
	            i = l;
	            break;
            }
        }
		return namespacePrefixMap;
    }
        
    public void fireEvent(StyleChangeEvent event) {
        // Only events raised by this list drop the cached prefix map; adding or deleting rules
        // directly does not, so callers must fire an event afterwards.
        if (event.getSource() == this) {
            namespacePrefixMap = null;
        }
    }
    
    void appendCssText(StringBuffer buffer) {
        for (int i = 0, l = getLength(); i < l; i++) {
            ((AbstractCSSNode) item(i)).appendCssText(buffer);
            // Every rule, including the last, is followed by a CRLF line break.
            buffer.append("\r\n");
        }
    }
    
    public AbstractCSSNode getParent() {
        return null;
    }
    
    void setParent(AbstractCSSNode parent) {
    }
    
    public AbstractCSSNode getFirstChild() {
        return null;
    }
    
    public AbstractCSSNode getLastChild() {
        // Always null, since this list exposes no child nodes.
        return getFirstChild();
    }

    public int getCSSOMType() {
        return -1;
    }

}
