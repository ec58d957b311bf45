/*
 * Builds a StyleTemplate from one CSS style rule and the selector it matched, or returns null when
 * the rule does not describe a usable template. The "-ro-style-template" value supplies two
 * things. Its first item gives the name, either a string or the identifier default. Its second
 * item gives the type key, which StyleTemplateTools parses. The selector is walked into
 * TransformationSteps: an element name and namespace, class values added under a fixed key, and
 * attribute values to set. The group, contexts, toggle id and setter id come from further
 * "-ro-style-template-*" properties and are read only after the name, type and steps have passed
 * their checks.
 */
package com.dallator.edf.styletemplates;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.Property;
import com.dallator.css.parser.selectors.ClassConditionImpl;

import java.util.HashSet;
import java.util.Set;

import com.dallator.w3c.css.sac.SiblingSelector;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.ElementSelector;
import com.dallator.w3c.css.sac.CombinatorCondition;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.Condition;
import com.dallator.w3c.css.sac.ConditionalSelector;
import com.dallator.w3c.dom.css.CSSStyleRule;

/**
 * Parses CSS "-ro-style-template" declarations into StyleTemplate instances.
 */
public class CSSStyleTemplateCreator {

    /**
     * Creates a StyleTemplate from the style rule declarations and the given  selector.
     */ 
    public StyleTemplate create (CSSStyleRule rule, Selector selector) {
        // A missing or unusable "-ro-style-template" value ends here, before the selector is
        // looked at.
        String name=getTemplateName(rule);
        if (name==null) return null;
        boolean isDefaultAction=isDefaultAction(name);
        short type = getTemplateType(rule);
        // A zero type is tolerated only for the default action, which may be declared with the
        // single identifier and so has no type key.
        if (type==0 && !isDefaultAction) return null;
        String group=getTemplateGroup(rule);
        // Without "-ro-style-template-group", each template forms its own group keyed by its name.
        if (group==null) group=name;
        TransformationSteps steps = createSteps(selector);
        // A null result means the selector was null or held a condition type that is rejected.
        // Empty steps are accepted only for the default action.
        if (steps == null || ( ! isDefaultAction && ! steps.hasSteps())) return null;
        StyleTemplate result=new StyleTemplate(name, type, group, steps);
        applyTemplateOptions(result, rule);
        return result;
    }

    /**
     * Optional settings are applied to an already constructed template. Properties that are absent
     * leave the template's own defaults untouched.
     */
    private void applyTemplateOptions(StyleTemplate template, CSSStyleRule rule) {
        Set contextSet = getContextSet(rule);
        if (contextSet != null) template.setContexts(contextSet);

        // Both ids are read independently, so one rule may set a toggle id and a setter id at the
        // same time.
        String toggleId = getToggleOrSetterId(rule,true);
        if (toggleId!=null) template.setId(toggleId,true);
        toggleId = getToggleOrSetterId(rule,false);
        if (toggleId!=null) template.setId(toggleId,false);
    }

    /**
     * A null selector yields null, which create treats as a rejected rule.
     */
    private TransformationSteps createSteps(Selector selector) {
        if (selector!=null) {
            TransformationSteps steps = new TransformationSteps();
            return collectSteps(selector,selector.getSelectorType(),steps);
        }
        else return null;
    }


    /**
     * Walks the selector recursively into one shared steps object. For a conditional selector, its
     * simple part is handled before its condition. For descendant and child combinators, only the
     * right-hand simple selector is followed, so ancestors add nothing. For example, "div p.note"
     * yields element p plus the class note. Selector types not matched here leave the steps
     * unchanged.
     */
    private TransformationSteps collectSteps(final Selector selector, short type, final TransformationSteps steps) {
        if (steps != null) {
            if (SelectorToolkit.isConditionalSelector(selector)) {
                ConditionalSelector conditional = (ConditionalSelector)selector;
                Selector simpleSelector=conditional.getSimpleSelector();
                TransformationSteps currentSteps = collectSteps(simpleSelector,simpleSelector.getSelectorType(),steps);
                // The condition result replaces the steps, so a rejected condition turns the whole
                // walk into null.
                return collectConditionSteps(conditional.getCondition(), currentSteps);
            }
            else if (type==1 || type==4) {
                ElementSelector elementSelector=(ElementSelector)selector;
                // Element name and namespace are stored directly. A later element selector in the
                // same walk would overwrite them.
                steps.setElementName(elementSelector.getLocalName());
                steps.setElementNameSpace(elementSelector.getNamespaceURI()); 
            }
            else if (SelectorToolkit.isDescendentSelector(selector) || SelectorToolkit.isChildSelector(selector)) {
                return collectSteps(((DescendantSelector)selector).getSimpleSelector(),((DescendantSelector)selector).getSimpleSelector().getSelectorType(),steps);
            }
            else if (SelectorToolkit.isAdjacentSelector(selector)) {
                return collectSteps(((SiblingSelector)selector).getSelector(),type,steps);                                
            }
        }
        return steps;
    }

    /**
     * Translates a selector condition into steps. A null steps argument skips the switch and
     * passes null straight back. Condition types 6 and 7 also return null, which makes create
     * reject the rule. Unlisted condition types leave the steps as they are.
     */
    private TransformationSteps collectConditionSteps(Condition condition, TransformationSteps steps) {
        if (steps != null) switch (condition.getConditionType()) {
        case 0: {
            // Both halves of a combinator condition are handled in order. If the first returns
            // null, the second receives null and so returns null too.
            TransformationSteps currentSteps = collectConditionSteps(((CombinatorCondition)condition).getFirstCondition(),steps);
            return collectConditionSteps(((CombinatorCondition)condition).getSecondCondition(),currentSteps);
        }
        case 9 : {
            // A class condition becomes an "add" step under the fixed key
            // "-ro-class-attribute-identifier" rather than a real attribute name.
            steps.addAddAttributeValue("-ro-class-attribute-identifier",((ClassConditionImpl)condition).getValue());
            break;
        }
        case 4 :  {
            String  value = ((com.dallator.w3c.css.sac.AttributeCondition)condition).getValue();
            // An attribute condition without a value sets the attribute to an empty string. For
            // example, [lang] gives lang = "".
            steps.addSetAttributeValue(((com.dallator.w3c.css.sac.AttributeCondition)condition).getLocalName(),(value!=null)?value:"");
            break;
        }
        case 6: {
            return null;
        }
        case 7:  {
            return null;
        }
        }
        return steps;
        }
    
    /**
     * With two or more items, the first decides the name: the identifier default maps to the
     * default-action name, a string is used as is, and any other identifier gives null. A single
     * value is accepted only as the identifier default. So `"Heading" "para"` gives Heading,
     * `default` gives the default action, and a lone `"Heading"` gives null.
     */
    private String getTemplateName(CSSStyleRule rule) {
        CSSStyleDeclarationImpl declaration = (CSSStyleDeclarationImpl)rule.getStyle();
        Property p_tmpl = (Property)declaration.getPropertyDeclaration("-ro-style-template");
        if (p_tmpl!=null) {  
            CSSValueImpl cssValue=p_tmpl.getValue();
            if (cssValue.getLength()>1) {
                cssValue = (CSSValueImpl)cssValue.item(0);
                // 21: identifier value
                if (cssValue.getPrimitiveType() == 21) {
                    if (cssValue.getStringValue().equals("default")) return "ro-style-template-default-action";
                }
                else if (cssValue.isString()) {
                    return cssValue.getStringValue();
                }
            }            
            else if (cssValue.getPrimitiveType()==21 && cssValue.getStringValue().equals("default")) {
                return "ro-style-template-default-action";
            }
        }
        return null;
    }

    /**
     * The key comes from the second item, so a single-value declaration passes null to
     * parseTypeString.
     */
    private short getTemplateType(CSSStyleRule rule) {
        String typeName = getTemplateKey(rule);
        return StyleTemplateTools.parseTypeString(typeName);
    }

    private String getTemplateGroup(CSSStyleRule rule) {
        return getPropertyString(rule, "-ro-style-template-group");
    }

    /**
     * A multi-item value collects only its string items, and the result stays null if none are
     * strings. A single string becomes a one-element set. For example, `"table" "list"` gives
     * {table, list}.
     */
    private  Set getContextSet(CSSStyleRule rule) {
        CSSStyleDeclarationImpl declaration = (CSSStyleDeclarationImpl)rule.getStyle();
        Property p_tmpl = (Property)declaration.getPropertyDeclaration("-ro-style-template-context");
        if (p_tmpl!=null) {
            CSSValueImpl pimp = p_tmpl.getValue();
            int length = pimp.getLength();
            if (length>1) {
                Set set=null;
                for (int i=0;i<length;i++) {
                    CSSValueImpl cssValue = (CSSValueImpl)pimp.item(i);
                    if (cssValue!=null && cssValue.isString()) {
                        if (set==null) set=new HashSet();
                        set.add(cssValue.getStringValue());
                    }
                }
                return set;
            }
            else if (pimp.isString()) {
                Set set=new HashSet();
                set.add(pimp.getStringValue());
                return set;
            }
        }
        return null;
    }

    private String getToggleOrSetterId(CSSStyleRule rule, boolean isToggleID) {
        if (isToggleID) return getPropertyString(rule, "-ro-style-template-toggle-id");
        else return getPropertyString(rule, "-ro-style-template-setter-id");
    }

    /**
     * Reads the second item of a multi-item "-ro-style-template" value when it is a string.
     * Otherwise it gives null.
     */
    private String getTemplateKey(CSSStyleRule rule) {
        CSSStyleDeclarationImpl declaration = (CSSStyleDeclarationImpl)rule.getStyle();
        Property p_tmpl = (Property)declaration.getPropertyDeclaration("-ro-style-template");
        if (p_tmpl!=null) {  
            CSSValueImpl cssValue=p_tmpl.getValue();
            if (cssValue.getLength()>1) {
                cssValue = (CSSValueImpl)cssValue.item(1);
                if (cssValue!=null && cssValue.isString()) 
                    return cssValue.getStringValue();
            }
        }
        return null;
    }
        
    /**
     * Returns the first item of a list when that item is a string, or a single value when it is a
     * string. Identifiers and other value kinds yield null.
     */
    private String getPropertyString(CSSStyleRule rule, String propString) {
        CSSStyleDeclarationImpl declaration = (CSSStyleDeclarationImpl)rule.getStyle();
        Property p_tmpl = (Property)declaration.getPropertyDeclaration(propString);
        if (p_tmpl!=null) {  
            CSSValueImpl cssValue=p_tmpl.getValue();
            if (cssValue.getLength()>1) {
                cssValue = (CSSValueImpl)cssValue.item(0);
                if (cssValue!=null && cssValue.isString()) 
                    return cssValue.getStringValue();
            }
            else if (cssValue.isString()) {
                return cssValue.getStringValue();
            }
        }
        return null;
    }


    /**
     * Recognises the internal name that getTemplateName substitutes for the identifier default.
     */
    private boolean isDefaultAction(String name) {
        if (name.equals("ro-style-template-default-action")) return true;
        return false;
    }

}
