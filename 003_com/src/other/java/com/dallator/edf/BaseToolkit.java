package com.dallator.edf;

import com.dallator.edf.caret.Caret;
import com.dallator.util.Log;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.PropertyBinding;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base class for toolkits. This class introduces api
 * managing the active {@link EditorComponent}.
 */
public class BaseToolkit extends BeanObject {

    /** Property name for the active editor component. */
    public static final String COMPONENT_PROPERTY = "component";


    /**
     * Null is accepted; then no log binding or component listener is set up, the component stays
     * null and getCaret returns null.
     */
    private final XMLEditorKit editorKit;
    private EditorComponent component;

    private Log log = new Log();


    public BaseToolkit(XMLEditorKit editorKit) {
        this.editorKit = editorKit;
        if (editorKit != null) {
            new PropertyBinding(log, "logger", editorKit.getLog(), "logger", 2);
            // The initial sync runs before the listener is added, so the component is current from
            // construction on.
            syncComponent();
            editorKit.addPropertyChangeListener(
                    COMPONENT_PROPERTY, new ComponentChangeListener());
        }
    }

    /** Returns the associated editor kit. */
    public final XMLEditorKit getEditorKit() {
        return editorKit;
    }

    /** Returns the log instance of this toolkit. */
    public Log getLog() {
        return log;
    }

    final void syncComponent() {
        setComponent(editorKit.getComponent());
    }

    /**
     * Fires a change event only when the reference differs, so repeated syncs with the same
     * component stay silent.
     */
    private final void setComponent(EditorComponent component) {
        if (component != this.component) {
            EditorComponent old = this.component;
            this.component = component;
            firePropertyChange(COMPONENT_PROPERTY, old, this.component);
        }
    }

    /**
     * Returns the active {@link EditorComponent} instance of
     * the associated {@link XMLEditorKit}.
     */
    public final EditorComponent getComponent() {
        return component;
    }

    /**
     * Returns the active {@link Caret} instance of the
     * associated {@link XMLEditorKit}.
     */
    public final Caret getCaret() {
        return (editorKit != null ? editorKit.getCaret() : null);
    }


    /**
     * Re-reads the component from the editor kit on each change, ignoring the event's values.
     */
    final class ComponentChangeListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            syncComponent();
        }
    }
}
