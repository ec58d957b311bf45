/*
 * Recognizes boxes whose 'content' value refers to a named string and extracts the names they
 * refer to, reading the content value through ScopeToolkit.determineContentValue. A single value
 * and each item of a value list are tested by the protected isUser overload.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.scope.AbstractUserToolkit;
import com.dallator.xml.core.view.css.scope.ScopeManager;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;

import org.w3c.b.b.p;

class UserToolkit extends AbstractUserToolkit {

    public UserToolkit(ScopeManager scopeManager) {
        super(scopeManager);
    }

    /**
     * Return true if <code>node</code> is the user of any named string entry. Only true for values of
     * property 'content'.
     */
    public boolean isUser(BoxViewNode node) {
        CSSValueImpl contentValue = ScopeToolkit.determineContentValue(node);
        if (contentValue != null) {
            if (contentValue.getCssValueType() == 1) { // primitive value
                return isUser(contentValue);
            } else if (contentValue.getCssValueType() == 2) { // value list
                boolean result = false;
                int numValues = contentValue.getLength();
                // Stops at the first item that qualifies; any other value type gives false.
                for (int i = 0; i < numValues && !result; i++) {
                    result = isUser((CSSValueImpl) contentValue.item(i));
                }
                return result;
            }
        }
        return false;
    }

    /**
     * Is 'value' a named string content value? 'value' is assumed to be not a value list.
     */
    protected boolean isUser(CSSValueImpl value) {
        // Only values of this primitive type whose string value is 'string', ignoring case, count
        // as users.
        if (value.getPrimitiveType() == 32767) {
            if ("string".equalsIgnoreCase(value.getStringValue())) {
                return true;
            }
        }
        return false;
    }

    public String[] getUserScopeNames(BoxViewNode node) {
        String[] scopeNames = null;
        CSSValueImpl contentValue = ScopeToolkit.determineContentValue(node);
        if (contentValue != null) {

            if (contentValue.getCssValueType() == 1) { // primitive value
                // A single value gives a one-slot array holding its first parameter, read without
                // an isUser check.
                scopeNames = new String[1];
                scopeNames[0] = getParameterString(contentValue);
            } else if (contentValue.getCssValueType() == 2) { // value list
                int numValues = contentValue.getLength();
                // The array has one slot per list item, and slots for items that are not named
                // string uses stay null, so a list of three with only the second a user gives
                // null, name, null. Callers must skip nulls, and the whole result is null when
                // there is no content value.
                scopeNames = new String[numValues];
                for (int i = 0; i < numValues; i++) {
                    CSSValueImpl v = (CSSValueImpl) contentValue.item(i);
                    if (isUser(v)) {
                        scopeNames[i] = getParameterString(v);
                    }
                }
            }
        }
        return scopeNames;
    }

    /**
     * Returns null when the value has no first parameter.
     */
    private String getParameterString(CSSValueImpl contentValue) {
        p parameter = contentValue.getParameter(0);
        if (parameter != null) {
            return parameter.getStringValue();
        }
        return null;
    }

}
