/*
 * Gathers the counter references a box uses, from two places: the inline content value of inline
 * boxes and the computed string-set property. Each CounterImpl is stored in counters and its name
 * in the inherited names array. All the work runs once in the constructor. A name list created on
 * first use is passed through collectCounterNames and turned into an array at the end. Both fields
 * stay null when nothing is found, and CounterScopeHandler reads getCounters to register the box
 * with each counter's scope.
 */
package com.dallator.xml.core.view.css.scope.counter;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.CounterImpl;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.scope.ScopeNameHolder;
import com.dallator.xml.core.view.css.scope.ScopeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the counter() and counters() values a box uses in inline content and string-set, with
 * their names exposed by getNames().
 */
public class CounterScopeData extends ScopeNameHolder {

    /**
     * References are kept in the order they are found. In the single-value path a reference is
     * added here even when its resolved name is null, and that name is then left out of names.
     */
    private List<CounterImpl> counters;

    public CounterScopeData(BlockBox box) {
        this.collectCounters(box);
    }

    public List<CounterImpl> getCounters() {
        return counters;
    }

    private void collectCounters(BlockBox box) {
        ComputedCSSStyleDeclaration computedStyle = box.getComputedStyle();
        List<String> counterNames = null;
        CSSValueImpl contentValue = null;
        // Only inline boxes have their content read, and the cast relies on isInline meaning the
        // box is an InlineBox.
        if (box.isInline()) {
            contentValue = ((InlineBox)box).getCSSContent();
        }

        if (contentValue != null) {
            int length;
            if (contentValue.getCssValueType() == 1 && this.isCounter(contentValue)) {
                counterNames = this.collectCounterNames(contentValue, counterNames);
            }

            // Each item of a list content value is tested, and only those of primitive type 23 are
            // collected.
            if (contentValue.getCssValueType() == 2) {
                length = contentValue.getLength();

                for(int i = 0; i < length; ++i) {
                    CSSValueImpl value = (CSSValueImpl)contentValue.item(i);
                    if (this.isCounter(value)) {
                        counterNames = this.collectCounterNames(value, counterNames);
                    }
                }
            }
        }

        CSSValueImpl value = computedStyle.getPropertyCSSValueSimple(CssProperty.STRING_SET);
        if (value != null) {
            int length;
            // A single string-set value ends collection at once, keeping only the names already
            // found in content.
            if (value.getCssValueType() == 1) {
                this.setCounterNames(counterNames);
                return;
            }

            if (value.getCssValueType() == 2) {
                length = value.getLength();

                for(int i = 0; i < length; ++i) {
                    CSSValueImpl counterValue = (CSSValueImpl)value.item(i);
                    if (this.isCounter(counterValue)) {
                        counterNames = this.collectCounterNames(counterValue, counterNames);
                    }
                }
            }
        }

        this.setCounterNames(counterNames);
    }

    private void setCounterNames(List<String> names) {
        if (names != null) {
            this.names = names.toArray(new String[names.size()]);
        } else {
            this.names = null;
        }

    }

    /**
     * Appends to the given name list, creating it and counters when absent, and returns it so the
     * caller keeps the possibly new reference. A single value of primitive type 32767 is skipped.
     * Otherwise its counter is recorded and its name resolved through ScopeUtils.defaultString. In
     * a list, each item of primitive type 23 is added with its raw identifier.
     */
    private List<String> collectCounterNames(CSSValueImpl counterValue, List<String> names) {
        CounterImpl counter;
        int len;
        if (counterValue.getCssValueType() == 1) {
            if(counterValue.getPrimitiveType() == 32767) {
                return names;
            }
            counter = (CounterImpl)counterValue.getCounterValue();
            if (this.counters == null) {
                this.counters = new ArrayList(1);
            }

            if (names == null) {
                names = new ArrayList(1);
            }

            this.counters.add(counter);
            String counterName = ScopeUtils.defaultString(counter.getIdentifier(), counter);
            if (counterName != null) {
                names.add(counterName);
            }
        } else if (counterValue.getCssValueType() == 2) {
            len = counterValue.getLength();
            if (this.counters == null) {
                this.counters = new ArrayList();
            }

            if (names == null) {
                names = new ArrayList();
            }

            for(int i = 0; i < len; ++i) {
                CSSValueImpl item = (CSSValueImpl)counterValue.item(i);
                if (this.isCounter(item) && counterValue.getPrimitiveType() != 32767) {
                    counter = (CounterImpl)item.getCounterValue();
                    this.counters.add(counter);
                    names.add(counter.getIdentifier());
                }
            }
        }

        return names;
    }

    /**
     * Counter references are recognised only by primitive type 23.
     */
    private boolean isCounter(CSSValueImpl value) {
        return value.getPrimitiveType() == 23;
    }
}
