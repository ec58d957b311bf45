/*
 * Turns a box's computed string-set property into a map from name to assembled text, and exposes
 * the map's keys as this holder's names. The constructor first asks the view root's
 * NamedStringManager for the node names to ignore, then parses, because the self and first-letter
 * keywords read element text through that list. Parsing walks the values left to right. An
 * identifier with no open name starts a name. Strings, the keywords self, first-letter, before and
 * after, and counters append to the open buffer. A further identifier stores the open pair and
 * starts a new one, and none stores an empty string.
 */
package com.dallator.xml.core.view.css.scope.namedStrings;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeHelper;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;

public class StringSetData extends ScopeNameHolder {
    /**
     * Null when string-set yields no pair. A repeated name keeps only its last text, because put
     * overwrites.
     */
    private Map<String,String> values;
	
	/**
	 * Stays null when there is no view root or manager, and is passed unchanged to
	 * DomUtil.getElementText.
	 */
	private String[] ignoredNodes = null;

    public StringSetData(BoxView boxview) {
        ViewRoot viewRoot = boxview.getViewRoot();
        if (viewRoot != null) {
            final NamedStringManager namedStringManager = viewRoot.getNamedStringManager();
            if (namedStringManager != null) {
                this.ignoredNodes = namedStringManager.getIgnoredNodes();
            }
        }
        // Must run after ignoredNodes is assigned, since parsing reads it.
        this.values = parseStringSet(boxview);
        names = keysArray(values);
    }
	
    /**
     * Parse the string-set property of the given box.
     *
     * @param box The box to scan.
     * @return The parsed values as a map.
     */
    private HashMap<String,String> parseStringSet(final Box box) {
        HashMap<String,String> map = null;

        final CSSValueImpl cssStringSet = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValueSimple("string-set");
        final int len = cssStringSet.getLength();
        // An empty string-set returns a null map.
        if (len > 0) {
            final Element elem = box.getElementNode();
            String name = null;
            StringBuffer sb = new StringBuffer();

            for (int idx = 0; idx < len; idx++) {
                final CSSValueImpl cssValue = (CSSValueImpl) cssStringSet.item(idx);
                // we can only handle leaves
                if (cssValue.getChildCount() == 0) {
                    // string or identifier value
                    if (cssValue.isString()) {
                        final String data = cssValue.getStringValue();
                        switch (cssValue.getPrimitiveType()) {
                            case CSSPrimitiveValue.CSS_IDENT:
                                if (name != null) {
                                    // none stores "" and closes the name, so later values are
                                    // dropped until a new identifier appears. For "a none b 'x'",
                                    // the result is a="" and b="x".
                                    if (data.equals("none")) {
                                        if (map == null)
                                            map = new HashMap<String,String>();
                                        map.put(name, "");
                                        name = null;
                                        sb = new StringBuffer("");
                                    } else if (data.equals("self")) {
                                        sb.append(DomUtil.getElementText(elem, ignoredNodes));
                                    } else if (data.equals("first-letter")) {
                                        final String text = DomUtil.getElementText(elem, ignoredNodes);
                                        // Empty or missing element text appends nothing.
                                        if (text != null && text.length() > 0)
                                            sb.append(text.charAt(0));
                                    } else if (data.equals("before")) {
                                        sb.append(pseudoContent(box, true));
                                    } else if (data.equals("after")) {
                                        sb.append(pseudoContent(box, false));
                                    } else {
                                        // Any other identifier closes the open pair with its
                                        // buffer and opens a new name. For "title 'A' chapter
                                        // 'B'", the result is title="A" and chapter="B".
                                        if (map == null)
                                            map = new HashMap<String,String>();
                                        map.put(name, sb.toString());
                                        name = cssValue.getStringValue();
                                        sb = new StringBuffer("");
                                    }
                                } else {
                                    // With no open name, any identifier becomes the name,
                                    // including words like self.
                                    name = cssValue.getStringValue();
                                    sb = new StringBuffer("");
                                }
                                break;
                            default:
                                // Strings that appear before any name are dropped.
                                if (name != null)
                                    sb.append(cssValue.getStringValue());
                        }
                    } else {
                        if (name != null) {
                            // Among non-string leaves, only counters add text; every other type is
                            // ignored.
                            switch (cssValue.getPrimitiveType()) {
                                case CSSPrimitiveValue.CSS_COUNTER:
                                	final CounterImpl counter = (CounterImpl) cssValue.getCounterValue();
                                    sb.append(counterText(box, counter));
                                    break;
                            }
                        }
                    }
                }
            }
            // store the last built value
            if (name != null) {
                // Stores the last pair, which no following identifier has closed.
                if (map == null)
                    map = new HashMap<String,String>();
                map.put(name, sb.toString());
            }
        }

        return map;
    }
	
    private String pseudoContent(Box currentBox, final boolean isBefore) {
        // Page and page margin boxes have no pseudo-element text, so they give "".
        if (currentBox.isPageMarginBox() || currentBox.isPageBox()) {
            return "";
        }
            
        final Element anElement = currentBox.getElementNode();
        if (anElement != null) {
            // A generated box reads its parent's generated lists instead. A before box asking for
            // before text, or an after box asking for after text, gives "".
            if (currentBox.isGeneratedContent()) {
                // no before content inside a before box, no after content inside an after box
                if ((currentBox.isDOMBeforeGeneratedContent() && isBefore) 
                        || (currentBox.isDOMAfterGeneratedContent() && !isBefore)) { 
                	return "";
				} else {
                    currentBox = currentBox.getParent();
                }
            }
            List contentBoxes = null;
            if (isBefore) {
                contentBoxes = currentBox.getBeforeGeneratedBoxes();
            } else {
                contentBoxes = currentBox.getAfterGeneratedBoxes();
            }
            if (contentBoxes != null) {
                final StringBuffer pseudoText = new StringBuffer();
                final int size = contentBoxes.size();
                for (int c = 0; c < size; c++) {
                    final Box aBox = (Box) contentBoxes.get(c);
                    // anElement is taken before the move to the parent, so collectText keeps only
                    // generated boxes of the original element.
                    pseudoText.append(collectText(aBox, anElement));
                }
                return pseudoText.toString();
            }
        }
        return "";
    }

    private String collectText(final Box box, final Element anElement) {
        // Only generated boxes of the same element count. An inline box gives its text only when
        // it holds generated text. A block joins the text of its direct inline children only, and
        // deeper descendants are not read.
        if (box != null && box.isGeneratedContent()) {
            final Element targetElem = box.getElementNode();
            if (targetElem != null && targetElem.equals(anElement)) {
                if (box.isInline()) {
                    if (box.isContentGeneratedText()) {
                        final String text = box.getTextData().getText();
                        if (text != null && text.length() > 0) {
                            return text;
                        }
                    }
                } else if (box.isBlock()) {
                    Box subBox = box.getFirstChild();
                    final StringBuffer b = new StringBuffer();
                    while (subBox != null) {
                        if (subBox.isInline()) {
                            final String text = subBox.getTextData().getText();
                            if (text != null && text.length() > 0) {
                                b.append(text);
                            }
                        }
                        subBox = subBox.getNextSibling();
                    }
                    return b.toString();
                }
            }
        }
        return "";
    }

    private String counterText(final Box box, final CounterImpl counter) {
        ViewRoot vr = box.getViewRoot();
        // Without a view root, the counter text is "0".
        if (vr == null)
            return "0";
        String identifier = ScopeHelper.resolveStringValue(counter.getIdentifier(), counter, (BoxView) box.getNonAnonymousBox());
        String separator = counter.getSeparator();
        short lst = counter.getListStyleType();
        int counterVal = 0;
        if (identifier != null) {
            final CounterManager cManager = vr.getCounterManager();
            // With no separator this is counter(). For "pages" it reads the total-pages counter,
            // otherwise the raw value at this box, and formats the result with the list style
            // type.
            if (separator == null || separator.length() == 0) {
                if (identifier.equals("pages")) {
                    counterVal = cManager.getTotalPagesCounter();
                } else {
                    counterVal = cManager.getValueRaw(box, identifier);
                }
                return cManager.styleCounter(counterVal, lst);
            } else {
                // counters()
                if (!identifier.equals("pages")) {
                    // counters() joins the nested values with the separator. "pages" given with a
                    // separator falls through and gives "0".
                    return cManager.getValuesStyled(box, identifier, separator, lst);
                }
            }
        }
        // Also reached when the identifier resolves to null, giving "0".
        return Integer.toString(counterVal);
    }
	
    private String[] keysArray(final Map<String,String> values) {
        // A null or empty map gives null names. Key order follows HashMap iteration, not the order
        // of the declaration.
        if (values != null && !values.isEmpty()) {
            final String[] val = new String[values.size()];
            int i = 0;
            for (final Iterator it = values.keySet().iterator(); it.hasNext(); i++) {
                val[i] = (String) it.next();
            }
            return val;
        }
        return null;
    }

    public Map<String,String> getValues() {
        return values;
    }
}
