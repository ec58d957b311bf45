/*
 * Ties template loading to the editor kit's document. A listener on the kit's document property
 * activates the manager when a document appears and deactivates it when the document goes away.
 * Activation loads templates from the provider into the container and hands the kit to the tracker
 * factory, and deactivation resets the factory and empties both. In between, reloadStyleTemplates
 * repeats the load against the current document.
 */
package com.dallator.edf.styletemplates;

import com.dallator.editor.BaseToolkit;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

public class StyleTemplateManager extends BaseToolkit {
    /**
     * True only between activate and deactivate; reloadStyleTemplates does nothing while it is
     * false.
     */
    private boolean initialized;
    private StyleTemplateView provider;
    private TemplateContainer container;
    private StyleTemplateTools tools;
    private ContextTrackerFactory contextTrackerFactory;
    private String defaultActionName = "Default";

    /**
     * Creates the manager of the style templates of an editor kit.
     *
     * @param editorKit the kit holding itself.
     */
    public StyleTemplateManager(XMLEditorKit editorKit) {
        // The helpers are all created before the document listener is registered, so a document
        // event always finds them in place.
        super(editorKit);
        tools = new StyleTemplateTools(this);
        provider = new StyleSheetTemplates(this);
        container = new TemplateContainer(this);
        contextTrackerFactory = new ContextTrackerFactory();
        initialized = false;
        editorKit.addPropertyChangeListener("document", new DocumentChangeListener());
    }

    private void activate() {
        XMLEditorKit kit = getEditorKit();
        // Loads with clearOld true, then copies the provider's list into the container; the
        // factory receives the kit only afterwards.
        provider.applyTemplate(getComputedStyleView(), tools, true);
        container.addTemplates(provider.getTemplates());
        contextTrackerFactory.setEditorKit(kit);
        initialized = true;
    }

    private void deactivate() {
        // The factory cache is reset before templates are cleared, so cached trackers are already
        // gone when groups leave the kit.
        contextTrackerFactory.reset();
        provider.setReadOnly(true);
        container.clearTemplates();
        initialized = false;
    }

    public void reloadStyleTemplates(boolean clearOld) {
        if (initialized) {
            // The container is emptied before the provider reloads, so templates from the previous
            // load are removed, and their events fired, first.
            container.clearTemplates();
            provider.applyTemplate(getComputedStyleView(), tools, clearOld);
            container.addTemplates(provider.getTemplates());
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(GeneralUtils.getClassSimpleName(getClass()));
        buffer.append(" [");
        buffer.append(hashCode());
        buffer.append("]: ");
        List list = container.getTemplates();
        for (int i = 0; i < list.size(); i++) {
            buffer.append(list.get(i).toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    public StyleTemplateView getProvider() {
        return provider;
    }

    public TemplateContainer getContainer() {
        return container;
    }

    public StyleTemplateTools getTools() {
        return tools;
    }

    public ContextTrackerFactory getContextTrackerFactory() {
        return contextTrackerFactory;
    }

    public String getDefaultActionName() {
        return defaultActionName;
    }

    public void setDefaultActionName(String defaultActionName) {
        this.defaultActionName = defaultActionName;
    }

    ComputedStyleView getComputedStyleView() {
        // Reads the kit's styled document on each call rather than caching it.
        return getEditorKit().getStyledDocument();
    }

    private class DocumentChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
            Object oldDocument = propertyChangeEvent.getOldValue();
            Object newDocument = propertyChangeEvent.getNewValue();

            // Only transitions between no document and a document are handled; replacing one
            // document directly with another triggers neither branch.
            if (newDocument == null && oldDocument != null) {
                deactivate();
            } else if (oldDocument == null && newDocument != null) {
                activate();
            }
        }
    }
}
