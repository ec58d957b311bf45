package com.dallator.eong.autocorrect;

import com.dallator.edf.autocorrect.listener.AbstractTriggerListener;
import com.dallator.edf.autocorrect.listener.ExpressionCorrector;
import com.dallator.edf.autocorrect.listener.SentenceStartWordUppercaseCorrector;
import com.dallator.edf.autocorrect.listener.WordStartCapsLockCorrector;
import com.dallator.edf.references.HyperlinkCorrector;
import com.dallator.eong.Editor;
import com.dallator.eong.XHTMLEditorKitExt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AutoCorrectTriggers {
	
    public static final String EXPRESSION_TRIGGER_NAME = "Replace expression by another.";
    public static final String SENTENCE_START_TRIGGER_NAME = "Correct lower case words at sentence start.";
    public static final String CAPS_LOCK_TRIGGER_NAME = "COrrect two UPpercase LEtters at word start.";
    public static final String CELL_START_TRIGGER_NAME = "Correct lower case words at cell start.";
    public static final String HYPERLINK_TRIGGER_NAME = "Applies Auto Hyperlinking to typed hyperlinks";


	
    private HashMap listeners;
    private Editor editor = null;

	
    /**
     * Creates a new trigger manager.
     */
    public AutoCorrectTriggers() {
        listeners = new HashMap();
    }
    

    
    
    /**
     * Installs all known triggers.
     */
    public void install(XHTMLEditorKitExt itemEditorKit) {
        // The editor is stored before any trigger is built.
        editor = itemEditorKit.getEditor();

        // Registration sets each listener registered; enableAll afterwards switches all of them
        // on.
        register(HYPERLINK_TRIGGER_NAME, new HyperlinkCorrector(itemEditorKit));
        register(EXPRESSION_TRIGGER_NAME, new ExpressionCorrector(itemEditorKit, false)); 
        register(CAPS_LOCK_TRIGGER_NAME, new WordStartCapsLockCorrector(itemEditorKit));
        register(SENTENCE_START_TRIGGER_NAME, new SentenceStartWordUppercaseCorrector(itemEditorKit));
        register(CELL_START_TRIGGER_NAME, new CellStartWordCorrector(itemEditorKit));

        enableAll();
    }
    
    /**
     * Removes all known triggers from the manager and disables the remaining ones.
     */
    public void disableAll() {
        // Removed listeners are no longer in the map, so setAllEnabled below only reaches triggers
        // registered under other names.
        unregister(HYPERLINK_TRIGGER_NAME);
    	unregister(EXPRESSION_TRIGGER_NAME);
        unregister(CAPS_LOCK_TRIGGER_NAME);
        unregister(SENTENCE_START_TRIGGER_NAME);
        unregister(CELL_START_TRIGGER_NAME);
        setAllEnabled(false);
    }
    
    /**
     * Enables all triggers.
     */
    public void enableAll() {
        setAllEnabled(true);
    }
    
    /**
     * Sets the enable state of all registered triggers.
     */
    public void setAllEnabled(boolean enable) {
        Iterator listenerIterator = listeners.entrySet().iterator();
        while (listenerIterator.hasNext()) {
            Map.Entry entry = (Map.Entry)listenerIterator.next();
            AbstractTriggerListener listener = (AbstractTriggerListener)entry.getValue();
            listener.setEnabled(enable);
        }
    }
    
    /**
     * Sets the enable state of a registered trigger.
     * @param name the TRIGGER_NAME constant of the trigger to enable.
     */
    public void setListenerEnabled(String name, boolean enable) {
        // An unknown name gives null here, and the call below then throws.
        AbstractTriggerListener listener = getListener(name);
        listener.setEnabled(enable);
    }
    
    /**
     * Registers a new trigger.
     */
    public void register(String name, AbstractTriggerListener listener) {
        // Registering under an existing name replaces the old listener in the map without marking
        // it unregistered.
        listeners.put(name, listener);
        listener.setRegistered(true);
    }
    
    /**
     * Unregisters a trigger.
     * @param name the TRIGGER_NAME constant of the trigger to unregister.
     */
    public void unregister(String name) {
        AbstractTriggerListener listener = (AbstractTriggerListener)listeners.remove(name);
        if (listener != null) {
        	listener.setRegistered(false);
        }
    }
    
    /**
     * Returns a registered listener.
     * @return 	a previously registered listener with the specified name. May be null.
     */
    public AbstractTriggerListener getListener(String name) {
        return (AbstractTriggerListener)listeners.get(name);
    }
    
    /**
     * @return  all registered trigger names.
     */
    public Set getRegisteredNames() {
        // The returned set is the live key view of the map; it changes as triggers are registered
        // or removed.
        return listeners.keySet();
    }
}
