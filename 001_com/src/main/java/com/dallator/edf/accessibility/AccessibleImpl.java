/*
 * Base class for the accessibility helpers that holds one editor component and hands out its
 * editor kit, caret, view character sequence and accessible context. Each of these falls back to
 * null when the component is null. The fireAccessibleEvent overloads let subclasses report a
 * property change on that context, but only when the old and new values differ and a context
 * exists.
 */
package com.dallator.edf.accessibility;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import javax.accessibility.AccessibleContext;

public class AccessibleImpl {

    /**
     * Set once by the constructor and may be null, so every accessor checks it before use.
     */
    private EditorComponent component;

    public AccessibleImpl(EditorComponent component) {
        this.component = component;
    }

    public EditorComponent getComponent() {
        return component;
    }

    public XMLEditorKit getEditorKit() {
        if (component != null) {
            return component.getEditorKit();
        } else {
            return null;
        }
    }

    public Caret getCaret() {
        if (component != null) {
            return component.getCaret();
        } else {
            return null;
        }
    }

    public ViewCharSequence getViewCharSequence() {
        if (component != null) {
            return component.getViewCharSequence();
        } else {
            return null;
        }
    }

    public AccessibleContext getAccessibleContext() {
        if (component != null) {
            return component.getAccessibleContext();
        } else {
            return null;
        }
    }

    public void fireAccessibleEvent(String propertyName, Object oldValue, Object newValue) {
        // Equality is decided by SystemToolkit.objectEquals, so equal old and new objects produce
        // no event.
        if (!SystemToolkit.objectEquals(newValue, oldValue)) {
            AccessibleContext context = getAccessibleContext();
            if (context != null) {
                context.firePropertyChange(propertyName, oldValue, newValue);
            }
        }
    }

    public void fireAccessibleEvent(String propertyName, boolean oldValue, boolean newValue) {
        // The primitive overloads follow the same rule, comparing with != before any context
        // lookup.
        if (newValue != oldValue) {
            AccessibleContext context = getAccessibleContext();
            if (context != null) {
                context.firePropertyChange(propertyName, oldValue, newValue);
            }
        }
    }

    public void fireAccessibleEvent(String propertyName, int oldValue, int newValue) {
        if (newValue != oldValue) {
            AccessibleContext context = getAccessibleContext();
            if (context != null) {
                // The values are boxed because AccessibleContext.firePropertyChange takes Object
                // values, so a move from 3 to 4 fires with Integer 3 and Integer 4.
                context.firePropertyChange(propertyName, new Integer(oldValue), new Integer(newValue));
            }
        }
    }

    public void fireAccessibleEvent(String propertyName, float oldValue, float newValue) {
        // Under float != an old and new value that are both NaN still count as different, so they
        // fire an event.
        if (newValue != oldValue) {
            AccessibleContext context = getAccessibleContext();
            if (context != null) {
                context.firePropertyChange(propertyName, new Float(oldValue), new Float(newValue));
            }
        }
    }

}
