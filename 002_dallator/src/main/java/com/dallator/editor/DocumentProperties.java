package com.dallator.editor;

import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * Simple value holder for ComponentHost referenced objects. The stored values are passed
 * to the owner's styled document whenever its document listener receives the begin event.
 */
public final class DocumentProperties {

    /** Simple value holding for document specific attributes. */
    HashMap<String, Object> properties;
    /** Document editor level owner of this level attributes. */
    final ComponentHost owner; 
    
    /** 
     * Constructs and registers a properties object to the given ComponentHost.
     */
    public DocumentProperties(ComponentHost owner) {
        this.owner = owner;
        // Every new instance registers a listener with the owner, and nothing here removes it.
        owner.addDocumentListener(new PropertyFlushListener());
    }

    public ComponentHost getOwner() {
        return owner;
    }
    
    public void setProperty(String key, Object value) {
        if (key != null) {
            if (properties == null) {
                properties = new HashMap<String, Object>();
            }
            // Null keys are ignored, while null values are stored.
            properties.put(key, value);
        }
    }

    /**
     * Updates this DocumentProperties object to contain all the property objects in a given 
     * DocumentProperties container. 
     */
    public void copyFrom(DocumentProperties other) {
        if (other != null) {
            // The other object's entries are merged in, overwriting keys that are already present;
            // keys found only here are kept.
            HashMap<String, Object> otherProperties = other.properties;
            if (otherProperties != null) {
                for (Iterator iterator = otherProperties.entrySet().iterator(); iterator.hasNext();) {
                    Entry entry = (Entry) iterator.next();
                    setProperty((String) entry.getKey(), entry.getValue());
                }
            }
        }
    }
    
    public Object getProperty(String key) {
        if (properties != null && key != null) {
            return properties.get(key);
        }
        return null;
    }

    public Object removeProperty(String key) {
        if (properties != null && key != null) {
            Object property = properties.remove(key); 
            // The map goes back to null once it is empty, so a null map means there are no
            // properties.
            if(properties.isEmpty()) {
                properties = null;
            }
            return property;
        }
        return null;
    }

    /** Passes all stored properties to the owner's styled document on begin. */
    final class PropertyFlushListener implements Lifecycle {
        
        @Override
        public void begin() {
            if(properties != null) {
                // The styled document is assumed to be an AbstractStyleResolver; otherwise the
                // cast fails.
                ComputedStyleView context = owner.getStyledDocument();
                for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();) {
                    Entry entry = (Entry) iterator.next();
                    ((AbstractStyleResolver) context).setProperty((String) entry.getKey(), entry.getValue());
                }
            }
        }
        
        @Override
        public void end() { }

        @Override
        public void suspend() { }

        @Override
        public void resume() { }
    }
}
