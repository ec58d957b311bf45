/*
 * Tracks, for each named flow, the elements whose content flows into it. Entries are keyed by the
 * first item of the flow-into pair and hold a FlowTarget built from the element and the second
 * item. A node listener reads the pair from an element's computed style through the view's
 * flowIntoOf as nodes are attached or detached. A style listener reads it from a changed computed
 * style through flowIntoFrom. Both listeners add and remove entries in this registry.
 */
package com.dallator.xml.core.view.css.regions;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.listeners.NodeChangeListener;
import com.dallator.xml.core.view.css.listeners.StyleChangeListener2;
import com.dallator.xml.core.view.css.listeners.StyleListenerRegistry;

import java.util.List;

import org.w3c.dom.Element;

public class FlowContentIndex extends StyleListenerRegistry<String[], FlowTarget> {

    public FlowContentIndex(RegionsManager owner) {
        super(owner);
    }

    @Override
    protected NodeChangeListener<String[], FlowTarget> createNodeListener() {
        return new FlowContentLoader(this);
    }

    @Override
    protected StyleChangeListener2<String[], FlowTarget> createStyleListener() {
        return new FlowContentUpdater(this);
    }

    @Override
    protected FlowTarget[] toArray(List<FlowTarget> ents) {
        // Sizes the target array to the list, so toArray fills it rather than allocating another.
        return ents.toArray(new FlowTarget[ents.size()]);
    }

    private class FlowContentLoader extends NodeChangeListener<String[], FlowTarget> {

        public FlowContentLoader(FlowContentIndex owner) {
            super(owner);
        }

        @Override
        protected String[] findInfo(Element element) {
            String[] value = owner.getView().flowIntoOf(element);
            return value != null ? value : null;
        }

        @Override
        protected void attachTo(String[] value, Element element) {
            // The second item only sets FlowTarget's content flag, which is true just for
            // "content".
            owner.add(value[0], new FlowTarget(element, value[1]));
        }

        @Override
        protected boolean detachFrom(String[] value, Element element) {
            if (value.length == 2) {
                // Removal finds the stored entry through FlowTarget.equals, which needs the same
                // element instance and the same content flag.
                return owner.remove(value[0], new FlowTarget(element, value[1]));
            }
            return false;
        }
    }

    private class FlowContentUpdater extends StyleChangeListener2<String[], FlowTarget> {

        public FlowContentUpdater(FlowContentIndex owner) {
            super(owner);
        }

        @Override
        protected void addStyle(String[] value, Element element) {
            owner.add(value[0], new FlowTarget(element, value[1]));
        }

        @Override
        protected void removeStyle(String[] value, Element element) {
            if (value.length == 2) {
                owner.remove(value[0], new FlowTarget(element, value[1]));
            }
        }

        @Override
        protected void changeStyle(String[] value, Element element) {
            // A change is handled as removing the target and then adding it again, using the same
            // value and element.
            removeStyle(value, element);
            addStyle(value, element);
        }

        @Override
        protected String[] computeValue(ComputedCSSStyleDeclaration computedStyle) {
            return owner.getView().flowIntoFrom(computedStyle);
        }
    }

}
