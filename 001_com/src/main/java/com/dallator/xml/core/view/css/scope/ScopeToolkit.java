/*
 * Static helpers shared by the scope code: resolving a counter's attribute name, reading an inline
 * box's CSS content value, releasing a collection of scopes and refreshing a box's display.
 */
package com.dallator.xml.core.view.css.scope;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Formatter;
import com.dallator.xml.core.view.css.GeneratedTextFormatter;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.crossreferences.CrossReferencesToolkit;

import java.util.Collection;
import java.util.Iterator;

public class ScopeToolkit {

    /**
     * Returns pName unchanged when it is non-null. Only a null name is resolved, from the
     * counter's start lexical unit with pRef as the reference box, so pCounter is used only in
     * that case.
     */
    public static String resolveAttrParameter(String pName, CounterImpl pCounter, BoxView pRef) {
        // The current name can be an attribute specifier?
        String attrName = pName;
        if (attrName == null) {
            attrName = CrossReferencesToolkit.getParameter(pCounter.getStartLexicalUnit(), pRef);
        }
        return attrName;
    }


    /**
     * Yields null for any node that is not a BoxView or is not inline. An inline BoxView is
     * assumed to be an InlineBoxView for the cast.
     */
    public static final CSSValueImpl determineContentValue(
            BoxViewNode pBox) {
        CSSValueImpl cssValue = null;
        if (pBox instanceof BoxView) {
            if (pBox.isInline()) {
                cssValue = ((InlineBoxView) pBox).getCSSContent();
            }
        }
        return cssValue;
    }


    /**
     * Releases each scope and then removes it through the iterator, so the collection ends empty;
     * given a map's values view, as pruneScopes passes, the map entries go too. Null or empty
     * input does nothing.
     */
    static void releaseScopes(Collection pScopes) {
        // Remove scopes?
        if ((pScopes != null) && !pScopes.isEmpty()) {
            for (Iterator scopeIter = pScopes.iterator(); scopeIter.hasNext();) {
                Scope s = (Scope) (scopeIter.next());
                s.release();
                scopeIter.remove();
            }
        }
    }


    /**
     * Generated-text boxes recompute their text in place; every other box is invalidated with flag
     * 1 instead.
     */
    public static void update(BoxViewNode pBox) {
        Formatter boxFrmrImpl = pBox.getFormatter();
        if (boxFrmrImpl.isGeneratedTextFormatter()) {
            ((GeneratedTextFormatter) boxFrmrImpl).updateTextValue();
        } else {
            pBox.invalidate((short) 1);
        }
    }

}
