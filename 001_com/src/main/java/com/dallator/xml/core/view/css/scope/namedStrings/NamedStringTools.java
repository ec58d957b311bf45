/*
 * Evaluates a box's computed 'string-set' property into a map from each named string to its text.
 * getNamedStringEntries walks the property's values in order, taking a leading identifier as a
 * name and joining the strings, counters and the special identifiers self, first-letter, before
 * and after that follow it into that name's value. getGeneratedContentText and
 * getGeneratedTextFromElement collect the text for before and after from the box's generated
 * boxes, and getCounterText formats counters through the view root's CounterManager. The class
 * holds no state, so one instance can serve every box.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.TextFormatter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeToolkit;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

class NamedStringTools {

    public NamedStringTools() {
        // NOP
    }

    /**
     * Return a map with the scope names and scope values contained in a 'string-set' property
     * of <code>node</code>. Returns <code>null</code> if there are no 'string-set' values.
     * 
     * @param node a node {@link BoxViewNode node} for that the scope values will be returned
     * @return a map with the scope names and scope values contained in a 'string-set' property
     *         of <code>node</code>
     */
    public HashMap getNamedStringEntries(BoxViewNode node) {
        HashMap entries = null;
        CSSValueImpl stringProp = (CSSValueImpl) node.getComputedStyle().getPropertyCSSValueSimple("string-set");
        int numStringEntries = stringProp.getLength();
        if (numStringEntries > 0) {
            entries = new HashMap();
            // The pending pair is currentScopeName and scopeValue, and it is written to the map
            // only when the next name starts or the list ends. Example: values header, self,
            // footer, "Page ", counter(page) give header mapped to the element text and footer
            // mapped to "Page " followed by the formatted counter. A repeated name overwrites its
            // earlier entry, since the map keeps the last put.
            String currentScopeName = null;
            StringBuffer scopeValue = null;

            Element element = node.getElementNode();

            // Walk through the values of the 'string-set' property, i.e. scope names and scope values
            for (int valueIndex = 0; valueIndex < numStringEntries; valueIndex++) {
                CSSValueImpl value = (CSSValueImpl) stringProp.item(valueIndex);
                // Values that have child values are skipped entirely; only leaf values contribute.
                if (value.getChildCount() == 0) {
                    if (value.isString()) { // Identifiers and strings
                        String v = value.getStringValue();
                        switch (value.getPrimitiveType()) {
                            case 21: // identifier
                                // Check current scope name
                                if (currentScopeName != null) {
                                    // Expand special value contents
                                    if (v.equals("self")) {
                                        // self appends the element's whole text content.
                                        scopeValue.append(DOMToolkit.getTextContent(element));
                                    } else if (v.equals("first-letter")) {
                                        String textContent = DOMToolkit.getTextContent(element);
                                        if (textContent != null && textContent.length() > 0) {
                                            // Only the first character is kept; empty or missing
                                            // text adds nothing.
                                            scopeValue.append(textContent.charAt(0));
                                        }
                                        // No content: ignore
                                    } else if (v.equals("before")) {
                                        // Text of the before-generated boxes of this box, or of
                                        // its parent when this box is itself generated content.
                                        String beforeContentText = getGeneratedContentText(node, true);
                                        scopeValue.append(beforeContentText);
                                    } else if (v.equals("after")) {
                                        String afterContentText = getGeneratedContentText(node, false);
                                        scopeValue.append(afterContentText);

                                        // 'none': current scope gets an empty value
                                    } else if (v.equals("none")) {
                                        // none records an empty value at once and clears the
                                        // pending name, so the values after it are dropped until
                                        // the next identifier, which the outer else branch turns
                                        // into a new name.
                                        entries.put(currentScopeName, ""); // Current scope gets no value
                                        scopeValue = new StringBuffer("");
                                        currentScopeName = null; // Ignore all other values until next scope name

                                        // Any other identifier starts a new scope
                                    } else { // A new scope name
                                        if (currentScopeName != null) {
                                            // Push out previous scope
                                            entries.put(currentScopeName, scopeValue.toString());
                                        }
                                        scopeValue = new StringBuffer("");
                                        currentScopeName = value.getStringValue();
                                    }

                                    // No current scope name: start a new scope
                                } else {
                                    if (currentScopeName != null) {
                                        // Push out previous scope
                                        entries.put(currentScopeName, scopeValue.toString());
                                    }
                                    scopeValue = new StringBuffer("");
                                    // The first identifier of the list always becomes a name, even
                                    // one of the special words handled above.
                                    currentScopeName = value.getStringValue();
                                }
                                break;

                            default:
                                // Other string values are appended to the current scope value
                                if (currentScopeName != null) {
                                    // String values other than identifiers are appended as they
                                    // are; without a pending name they are dropped.
                                    scopeValue.append(value.getStringValue());
                                }
                                break;
                        }
                    } else if (currentScopeName != null) { // Numeric, dimension etc. values
                        if (scopeValue != null) {
                            String v;
                            // Only counter values contribute; other numeric and dimension values
                            // are ignored.
                            switch (value.getPrimitiveType()) {
                                case 23: // counter
                                    v = getCounterText(node, (CounterImpl) value.getCounterValue());
                                    scopeValue.append(v);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } // for property values

            // Push out current name and value
            if (currentScopeName != null) {
                // The last pending pair has no following name to close it, so it is stored here.
                entries.put(currentScopeName, scopeValue.toString());
            }

        }
        return entries;
    }

    /**
     * Returns the joined text of the before boxes (atBeginning true) or the after boxes generated
     * for the node's element; page and page margin boxes have none and yield the empty string.
     */
    private String getGeneratedContentText(BoxViewNode node, boolean atBeginning) {
        if (node.isPageMarginBox() || node.isPageBox()) {
            return "";
        } else {
            Element element = node.getElementNode();
            if (element != null) {
                BoxViewNode generatedNode = null;
                if (node.isGeneratedContent()) { // Reference a generated box
                    // A generated box asking for its own kind of content gets an empty string, so
                    // a before box reading before does not include itself; otherwise the lookup
                    // moves to the parent, whose generated boxes are read.
                    if ((node.isDOMBeforeGeneratedContent() && atBeginning) || (node.isDOMAfterGeneratedContent() && !atBeginning)) {
                        return "";
                    } else {
                        generatedNode = node.getParent();
                    }
                } else {
                    generatedNode = node;
                }

                List blocks = null;
                if (atBeginning) {
                    blocks = generatedNode.getBeforeGeneratedBoxes();
                } else {
                    blocks = generatedNode.getAfterGeneratedBoxes();
                }

                if (blocks != null) {
                    StringBuffer result = new StringBuffer();
                    int numGeneratedBlocks = blocks.size();
                    for (int i = 0; i < numGeneratedBlocks; i++) {
                        BoxViewNode generatedBlock = (BoxViewNode) blocks.get(i);
                        // Each box adds text only if it was generated for this same element, as
                        // checked by getGeneratedTextFromElement.
                        result.append(getGeneratedTextFromElement(generatedBlock, element));
                    }

                    return result.toString();
                }

            }
            return "";

        }

    }

    /**
     * Gives the text of one generated box when it is generated content for element. An inline box
     * with a generated text formatter yields its view text, and a block yields the joined text of
     * its direct inline children that have such formatters. Every other case, including an inline
     * box with empty text, gives the empty string.
     */
    private String getGeneratedTextFromElement(BoxViewNode generatedBlock, Element element) {
        if (generatedBlock != null && generatedBlock.isGeneratedContent()) {
            Element genBox = generatedBlock.getElementNode();
            if (genBox != null && genBox.equals(element)) {
                if (generatedBlock.isInline()) {
                    if (generatedBlock.getFormatter().isGeneratedTextFormatter()) {
                        String text = ((TextFormatter) generatedBlock.getFormatter()).getViewTextContent();
                        if (text != null && text.length() > 0) {
                            return text;
                        }
                    }
                } else if (generatedBlock.isBlock()) {
                    BoxViewNode child = generatedBlock.getFirstChild();
                    StringBuffer result = new StringBuffer();
                    // Only direct children are visited; deeper descendants are not searched.
                    while (child != null) {
                        if (child.isInline() && child.getFormatter().isGeneratedTextFormatter()) {
                            // Only inline children with a generated text formatter contribute
                            // text.
                            String text = ((TextFormatter) child.getFormatter()).getViewTextContent();
                            if (text != null && text.length() > 0) {
                                result.append(text);
                            }
                        }
                        child = child.getNextSibling();
                    }
                    return result.toString();
                }
            }
        }
        return "";
    }

    /**
     * Formats a counter reference as text for the box, and gives "0" when there is no view root.
     * The identifier is first passed through ScopeToolkit.resolveAttrParameter with the node's
     * nearest non-anonymous box.
     */
    private String getCounterText(BoxViewNode node, CounterImpl counterValue) {
        ViewRoot viewRoot = node.getViewRoot();
        if (viewRoot == null) {
            return "0";
        }
        String identifier = counterValue.getIdentifier();
        identifier = ScopeToolkit.resolveAttrParameter(identifier, counterValue, (BoxView) node.getNonAnonymousBox());

        String separator = counterValue.getSeparator();
        short listStyleType = counterValue.getListStyleType();

        int counterValueNumber;
        if (identifier != null) {
            CounterManager counterManager = viewRoot.getCounterManager();
            if (separator == null || separator.length() == 0) { // 'counter(identifier, style)'
                if (identifier.equals("pages")) {
                    // The name pages reads the total page count instead of a value in effect at
                    // the box.
                    counterValueNumber = counterManager.getTotalPagesCounter();
                } else {
                    counterValueNumber = counterManager.getValueRaw(node, identifier);
                }
                // Either number is formatted in the counter's list style type.
                return counterManager.styleCounter(counterValueNumber, listStyleType);
            } else {
                if (identifier.equals("pages")) {
                    // With a separator, pages is not looked up: control falls through and the
                    // plain text "0" is returned.
                    counterValueNumber = 0;
                } else {
                    // 'separator', if present, and 'list-style-type', if present
                    return counterManager.getValuesStyled(node, identifier, separator, listStyleType);



                }

            }
        } else {
            // A counter with no identifier after resolution also yields "0".
            counterValueNumber = 0;
        }

        return Integer.toString(counterValueNumber);


    }

}
