/*
 * Tracks, for each flow name, the elements that act as regions for that flow, meaning those whose
 * computed style yields a flow-from name through the view. Entries are ordered by document
 * position. RegionsManager steps through getEntries by index to find the previous and next region
 * of a flow, so this order defines the region chain. A node listener loads names as nodes attach
 * or detach, and a style listener moves elements when their computed style changes.
 */
package com.dallator.xml.core.view.css.regions;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.dom.DomPosition;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.view.css.listeners.NodeChangeListener;
import com.dallator.xml.core.view.css.listeners.StyleChangeListener2;
import com.dallator.xml.core.view.css.listeners.StyleListenerRegistry;

import java.util.Comparator;
import java.util.List;

import org.w3c.dom.Element;

public class FlowElementIndex extends StyleListenerRegistry<String, Element> {

    public FlowElementIndex(RegionsManager owner) {
        super(owner);
        // Builds a DOM position from each element's parent and child index, and lets
        // DomPosition.compare decide their order.
        setComparator(new Comparator<Element>() {
            @Override
            public int compare(Element o1, Element o2) {
                return DomPosition.compare(new DomPosition(o1.getParentNode(), NodeUtils.getIndex(o1)),
                                           new DomPosition(o2.getParentNode(), NodeUtils.getIndex(o2)));
            }

        });
    }

    @Override
    protected NodeChangeListener<String, Element> createNodeListener() {
        return new NameLoader(this);
    }

    @Override
    protected StyleChangeListener2<String, Element> createStyleListener() {
        return new NameUpdater(this);
    }

    @Override
    protected Element[] toArray(List<Element> ents) {
        return ents.toArray(new Element[ents.size()]);
    }

    private class NameLoader extends NodeChangeListener<String, Element> {

        public NameLoader(FlowElementIndex owner) {
            super(owner);
        }

        @Override
        protected String findInfo(Element element) {
            // A null pseudo-element means the element's own style is read; the result is null when
            // the style names no flow to read from.
            return owner.getView().flowNameFor(element, null);
        }

        @Override
        protected void attachTo(String value, Element element) {
            owner.add(value, element);
        }

        @Override
        protected boolean detachFrom(String value, Element element) {
            // Returns whatever the registry's remove reports, so callers see whether an entry was
            // dropped.
            return owner.remove(value, element);
        }
    }

    private class NameUpdater extends StyleChangeListener2<String, Element> {

        public NameUpdater(FlowElementIndex owner) {
            super(owner);
        }

        @Override
        protected void addStyle(String value, Element element) {
            owner.add(value, element);
        }

        @Override
        protected void removeStyle(String value, Element element) {
            owner.remove(value, element);
        }

        @Override
        protected void changeStyle(String value, Element element) {
            removeStyle(value, element);
            addStyle(value, element);
        }

        @Override
        protected String computeValue(ComputedCSSStyleDeclaration style) {
            return owner.getView().flowNameFrom(style);
        }
    }

}
