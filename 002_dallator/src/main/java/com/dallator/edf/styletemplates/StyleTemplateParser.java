/*
 * Turns a CSS style rule and one of its selectors into a StyleTemplate, or returns null when the
 * rule does not describe one. parseRule reads an action name and a kind from the
 * -ro-style-template property, an optional group, and a TemplateAttributes key built by walking
 * the selector. It then copies optional context sets and control ids onto the template. A lang or
 * one-of-attribute condition anywhere in the selector turns the key into null, which rejects the
 * rule. The property readers accept a single value or a list and skip items that are not strings.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.parser.selectors.ClassConditionImpl;

import java.util.HashSet;
import java.util.Set;

import com.dallator.w3c.css.sac.AttributeCondition;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SiblingSelector;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSStyleRule;

public class StyleTemplateParser {

    public StyleTemplateParser() {
    }

    /**
     * Rules are rejected in this order: no action, then kind 0 on a rule that is not a defaults
     * rule, then a null key, then a key where neither defaults nor isMissingAttributes holds. For
     * example, -ro-style-template: "bold" "char" gives the action bold and the kind
     * StyleTemplateTools.typeCode("char"). With no group property, the group is also bold.
     */
    public StyleTemplate parseRule(CSSStyleRule rule, Selector selector) {
        String name = readTemplateAction(rule);

        if (name == null) {
            return null;
        }
        boolean defaults = isDefaultAction(name);

        short kind = readTemplateKind(rule);
        // reject templates without a kind, unless this is a defaults rule
        if (kind == 0 && !defaults) {
            return null;
        }

        String group = readTemplateGroup(rule);
        // make the group the same as the template itself if none was given -- this is treated
        // as a single-item "default" group
        if (group == null) {
            group = name;
        }

        // A null key means the selector was null or contained a lang or one-of-attribute
        // condition.
        TemplateAttributes attrs = buildSelectorKey(selector);

        if (attrs == null || (!(defaults || attrs.isMissingAttributes()))) {
            return null;
        }

        StyleTemplate template = new StyleTemplate(name, kind, group, attrs);

        applyRuleOptions(template, rule);

        return template;
    }

    /**
     * Each option is set only when its property yields a non-null value, so an absent property or
     * one without strings leaves the template untouched.
     */
    private void applyRuleOptions(StyleTemplate template, CSSStyleRule rule) {
        Set contexts = readStringSet(rule, "-ro-style-template-context");

        if (contexts != null) {
            template.setContexts(contexts);
        }

        Set notContexts = readStringSet(rule, "-ro-style-template-not-context");

        if (notContexts != null) {
            template.setNotContexts(notContexts);
        }

        // The toggle id and the setter id come from separate properties, and one template may
        // carry both.
        String toggleId = readControlId(rule, true);

        if (toggleId != null) {
            template.setId(toggleId, true);
        }

        String setterId = readControlId(rule, false);

        if (setterId != null) {
            template.setId(setterId, false);
        }
    }

    /**
     * The top-level call passes the selector's own type as the parent type, so a bare element or
     * any-node selector records its name directly.
     */
    private TemplateAttributes buildSelectorKey(Selector s) {
        if (s != null) {
            TemplateAttributes result = new TemplateAttributes();

            return collectSelectorKey(s, s.getSelectorType(), result);
        }
        return null;
    }

    /**
     * parentSelectorType, not the type of s, decides whether s is read as an element. Descendant,
     * child and sibling selectors pass on the type they received, so for a top-level descendant
     * selector the inner element is reached with the descendant type and records no name. Only the
     * simple part of a descendant or child selector and the getSelector part of a sibling selector
     * are visited, and a null attrs passes straight through.
     */
    private TemplateAttributes collectSelectorKey(Selector s, short parentSelectorType, TemplateAttributes attrs) {
        if (attrs != null) {
            if (SelectorTypes.isConditionalSelector(s)) {
                ConditionalSelector cond = (ConditionalSelector) s;
                Selector simple = cond.getSimpleSelector();

                // The base is collected with its own type, so for p.note the element p is recorded
                // before the class condition is added.
                TemplateAttributes child = collectSelectorKey(simple, simple.getSelectorType(), attrs);

                attrs = collectCondition(cond.getCondition(), child);
            } else {
                if (parentSelectorType == Selector.SAC_ELEMENT_NODE_SELECTOR
                        || parentSelectorType == Selector.SAC_ANY_NODE_SELECTOR) {
                    // The local name goes into the key's class attribute, alongside the namespace
                    // URI.
                    ElementSelector el = (ElementSelector) s;
                    attrs.setClassAttribute(el.getLocalName());
                    attrs.setNamespaceURI(el.getNamespaceURI());
                }
                else if (SelectorTypes.isPseudoSelector(s) || SelectorTypes.isDescendantSelector(s)) {
                    // Collect ourself using the parent's context:
                    DescendantSelector desc = (DescendantSelector) s;

                    return collectSelectorKey(desc.getSimpleSelector(), parentSelectorType, attrs);
                }
                else if (SelectorTypes.isSiblingSelector(s)) {
                    SiblingSelector sib = (SiblingSelector) s;

                    return collectSelectorKey(sib.getSelector(), parentSelectorType, attrs);
                }
            }
        }
        return attrs;
    }

    /**
     * Returns attrs after adding to it, or null to reject the key; once it is null, the null check
     * makes later AND halves return null too. Conditions not listed here, such as id or
     * pseudo-class, are ignored.
     */
    private TemplateAttributes collectCondition(Condition cond, TemplateAttributes attrs) {
        if (attrs != null) {
            switch (cond.getConditionType()) {
                case (Condition.SAC_AND_CONDITION) : {
                                                                    CombinatorCondition combo = (CombinatorCondition) cond;

                                                                    attrs = collectCondition(combo.getFirstCondition(), attrs);
                                                                    attrs = collectCondition(combo.getSecondCondition(), attrs);

                                                                    return attrs;
                                                                }
                case (Condition.SAC_CLASS_CONDITION) : {
                                                                    ClassConditionImpl aCond = (ClassConditionImpl) cond;
                                                                    // Each class condition adds one value under a fixed
                                                                    // key, so .a.b, an AND of two class conditions, adds
                                                                    // both a and b.
                                                                    attrs.addMultiAttribute("-ro-class-attribute-identifier", aCond.getValue());
                                                                    break;
                                                                }
                // Add the attribute with its value (empty if none given):
                case (Condition.SAC_ATTRIBUTE_CONDITION) : {
                                                                    AttributeCondition aCond = (AttributeCondition) cond;
                                                                    String value = aCond.getValue();

                                                                    if (value == null) {
                                                                        // A presence test such as [title] has no value and
                                                                        // is stored with the empty string.
                                                                        value = "";
                                                                    }
                                                                    attrs.putAttribute(aCond.getLocalName(), value);
                                                                    break;
                                                                }
                // lang and one-of-attribute conditions yield no template key
                case (Condition.SAC_LANG_CONDITION) :
                case (Condition.SAC_ONE_OF_ATTRIBUTE_CONDITION) : {
                                                                    return null;
                                                                }
                default :
                break;
            }
        }
        return attrs;
    }

    /**
     * For a list, only the first item counts: the identifier default maps to the defaults marker,
     * and a string is taken as the name. A single value is accepted only as the identifier
     * default. A lone string returns null, so a named template needs at least two values.
     */
    private String readTemplateAction(CSSStyleRule rule) {
        CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) rule.getStyle();
        Property prop = (Property)(style.getPropertyDeclaration("-ro-style-template"));

        if (prop != null) {
            CSSValueImpl arg = prop.getValue();

            if (arg.getLength() > 1) {
                arg =
                        (CSSValueImpl) (arg.item(0));
                // an identifier may only be the "default" keyword:
                if (arg.getPrimitiveType() ==
                        CSSPrimitiveValue.CSS_IDENT) {
                    if (arg.getStringValue().equals("default")) {
                        return "ro-style-template-default-action";
                    }
                } else {
                    if (arg.isString()) {
                        return arg.getStringValue();
                    }
                }
            } else {
                if (arg.getPrimitiveType() ==
                        CSSPrimitiveValue.CSS_IDENT && arg.getStringValue().equals("default")) {
                    return "ro-style-template-default-action";
                }
            }
        }
        return null;
    }

    /**
     * The kind comes from the second value of -ro-style-template. When there is no second string,
     * typeCode receives null and decides the result.
     */
    private short readTemplateKind(CSSStyleRule rule) {
        String str = readTemplateName(rule);
        return StyleTemplateTools.typeCode(str);
    }

    private String readTemplateGroup(CSSStyleRule rule) {
        return readStringProperty(rule, "-ro-style-template-group");
    }

    private boolean isDefaultAction(String action) {
        return action.equals("ro-style-template-default-action");
    }

    /**
     * A list keeps only its string items, so a list with no strings gives null rather than an
     * empty set. A single string gives a one-element set, and duplicates collapse in the HashSet:
     * "a" "b" "a" yields {a, b}.
     */
    private Set readStringSet(CSSStyleRule rule, String attr) {
        CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) rule.getStyle();
        Property prop = (Property)(style.getPropertyDeclaration(attr));

        if (prop != null) {
            CSSValueImpl arg = prop.getValue();
            int len = arg.getLength();

            if (len > 1) {
                HashSet result = null;

                for (int i = 0; i < len; i++) {
                    CSSValueImpl val = (CSSValueImpl)(arg.item(i));

                    if (val != null && val.isString()) {
                        if (result == null) {
                            result =
                            new HashSet();
                        }
                        result.add(val.getStringValue());
                    }
                }
                return result;
            } else if (arg.isString()) {
                HashSet result =
                new HashSet();

                result.add(arg.getStringValue());
                return result;
            }
        }
        return null;
    }

    /**
     * The flag only chooses which property is read.
     */
    private String readControlId(CSSStyleRule rule, boolean toggle) {
        if (toggle) {
            return readStringProperty(rule, "-ro-style-template-toggle-id");
        } else {
            return readStringProperty(rule, "-ro-style-template-setter-id");
        }
    }

    /**
     * Unlike readTemplateAction, this reads item 1 and returns null for a single value.
     */
    private String readTemplateName(CSSStyleRule rule) {
        CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) rule.getStyle();
        Property prop = (Property)(style.getPropertyDeclaration("-ro-style-template"));

        if (prop != null) {
            CSSValueImpl arg = prop.getValue();

            if (arg.getLength() > 1) {
                CSSValueImpl name = (CSSValueImpl)(arg.item(1));

                if (name == null || !name.isString()) {
                    return null;
                } else {
                    return name.getStringValue();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first item of a list when it is a string, or a lone string value; anything else,
     * including an absent property, gives null.
     */
    private String readStringProperty(CSSStyleRule rule, String attrName) {
        CSSStyleDeclarationImpl style = (CSSStyleDeclarationImpl) rule.getStyle();
        Property prop = (Property)(style.getPropertyDeclaration(attrName));

        if (prop != null) {
            CSSValueImpl arg = prop.getValue();

            if (arg.getLength() > 1) {
                CSSValueImpl name = (CSSValueImpl)(arg.item(0));

                if (name == null || !name.isString()) {
                    return null;
                } else {
                    return name.getStringValue();
                }
            } else if (arg.isString()) {
                return arg.getStringValue();
            }
        }
        return null;
    }
}
