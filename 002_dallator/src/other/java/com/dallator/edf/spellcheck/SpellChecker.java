/*
 * Coordinates background spell checking for one XMLDocumentView and exposes its settings as bean
 * properties that fire property change events. init creates three re-check listeners, a
 * SpellCheckTicker, the suggestion menu's checker, a text helper and a MisspellingTracker
 * registered with the view root, then applies the enabled flag. release tears these down, and init
 * calls release first when it runs again. applyState switches the tracker, the ticker's timer and
 * the listeners together. It switches them on only when the editor kit has a document and the
 * component provides a spell check engine, while switching them off needs no such check.
 */
package com.dallator.edf.spellcheck;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class SpellChecker extends BeanObject {

    /** css property name **/
    static final String SPELLCHECK_CSS_PROPERTY = "-ro-spellcheck";

    /** constants for css usage ******* */
    static final String VALUE_NONE = "none"; //$NON-NLS-1$

    static final String VALUE_AUTO = "auto"; //$NON-NLS-1$

    public static final String ENABLED_PROPERTY = "spellCheckerEnabled"; //$NON-NLS-1$

    public static final boolean DEFAULT_ENABLED = false;

    public static final String WORDS_PER_CHECK_PROPERTY = "backgroundCheckWordsPerCheck"; //$NON-NLS-1$

    /**
     * Upper bound on words processed in one timer tick; with the 35 ms default interval, that is
     * up to 30 words per tick.
     */
    public static final short DEFAULT_WORDS_PER_CHECK = 30;

    public static final String CHECK_INTERVAL_PROPERTY = "backgroundCheckerInterval"; //$NON-NLS-1$

    /**
     * Timer delay in milliseconds between ticks, passed to the Swing Timer when the ticker is
     * created.
     */
    public static final short DEFAULT_CHECK_INTERVAL = 35;

    public static final String INITIAL_CHECK_INTERVAL_PROPERTY = "backgroundCheckerInitialInterval"; //$NON-NLS-1$

    /**
     * Delay in milliseconds before the first tick after the timer starts.
     */
    public static final short DEFAULT_INITIAL_CHECK_INTERVAL = 500;

    public static final String RUNNING_PROPERTY = "backgroundCheckerRunning"; //$NON-NLS-1$

    public static final boolean DEFAULT_RUNNING = false;

    public static final String EXTEND_CHARACTERS_PROPERTY = "extendCharacters"; //$NON-NLS-1$

    /**
     * Shared default array; getExtendCharacters returns the stored array itself.
     */
    public static final char[] DEFAULT_EXTEND_CHARACTERS = {'.'};

    private boolean enabled = DEFAULT_ENABLED;

    short wordsPerCheck = DEFAULT_WORDS_PER_CHECK;

    short initialCheckInterval = DEFAULT_INITIAL_CHECK_INTERVAL;

    short checkInterval = DEFAULT_CHECK_INTERVAL;

    boolean backgroundCheckerRunning = DEFAULT_RUNNING;

    private XMLDocumentView component = null;

    private SpellCheckTicker ticker = null;

    private SpellSuggestionMenu menuItemBuilder = null;

    private SpellCheckTextHelper spellHandler = null;

    private MisspellingTracker markerHandler;

    /**
     * Holds every AbstractSpellCheckTask added through addReSpellCheckListener, so
     * setListenersEnabled can switch them all at once.
     */
    private ArrayList listeners = null;

    /**
     * Set at the end of a successful init and cleared by release. release returns early while it
     * is false, so it is harmless before init or when called twice.
     */
    private boolean initialized = false;

    private char[] extendCharacters = DEFAULT_EXTEND_CHARACTERS;

    private AbstractSpellCheckTask spellingListener;

    private AbstractSpellCheckTask wordListener;

    private AbstractSpellCheckTask dictionaryListener;

    /**
     * Constructor with DocumentView.
     */
    public SpellChecker(XMLDocumentView component) {
        super();
        this.component = component;
        // A single menu instance is created here and returned by both getMenuItemBuilder
        // overloads, with its current node reset on each call.
        menuItemBuilder = new SpellSuggestionMenu(this);
        listeners = new ArrayList();
    }

    public void init() {
        // Running init again tears down the previous listeners, ticker and tracker first, so
        // nothing is registered twice.
        if (initialized) {
            release();
        }
        // With no component, init does nothing and initialized stays false.
        if (component != null) {
            // create listeners
            spellingListener = new CssStyleWatcher();
            addReSpellCheckListener(spellingListener);
            wordListener = new LanguageAttributeListener();
            addReSpellCheckListener(wordListener);
            dictionaryListener = new ChangeListWatcher();
            addReSpellCheckListener(dictionaryListener);

            ticker = createSpellCheckTicker();
            // The ticker is started only when checking is enabled and an engine exists; otherwise
            // applyEnabled starts it later.
            if (enabled && isSpellCheckAvailable()) {
                ticker.start();
            }

            menuItemBuilder.initChecker();
            spellHandler = new SpellCheckTextHelper(this);

            markerHandler = new MisspellingTracker(this);
            markerHandler.setComponent(component);
            ViewRoot root = component.getViewRoot();
            if (root != null) {
                root.setMisspelledMarkerHandler(markerHandler);
            }
            // With enabled false this switches everything off; with true it depends on the engine
            // check inside applyState.
            applyState(enabled);
            initialized = true;
        }
    }

    public void release() {
        if (!initialized)
            return;
        // Switched off first so the timer and the listeners stop before their references are
        // dropped.
        applyState(false);
        // remove listeners
        removeReSpellCheckListener(spellingListener);
        spellingListener = null;
        removeReSpellCheckListener(wordListener);
        wordListener = null;
        removeReSpellCheckListener(dictionaryListener);
        dictionaryListener = null;
        // null the references
        if (ticker != null) {
            // clear unregisters the ticker's trigger listener before the ticker is discarded.
            ticker.clear();
            ticker = null;
        }
        spellHandler = null;
        if (markerHandler != null) {
            markerHandler.dispose();
            markerHandler = null;
        }
        ViewRoot root = component.getViewRoot();
        if (root != null) {
            root.setMisspelledMarkerHandler(null);
        }
        initialized = false;
    }

    protected SpellCheckTicker createSpellCheckTicker() {
        return new SpellCheckTicker(this);
    }

    private void applyEnabled(boolean enabled) {
        boolean old = this.enabled;
        this.enabled = enabled;
        // The change event fires before the ticker and handlers are switched, so listeners see the
        // new flag while the old state is still in place.
        firePropertyChange(ENABLED_PROPERTY, old, this.enabled);
        if (enabled) {
            // it's senseless, if we can't get a spellcheck engine
            if (isSpellCheckAvailable()) {
                // start rebuilds the pending-range lists and registers the trigger listener;
                // applyState(true) then starts the timer through setRunning.
                if (ticker != null) {
                    ticker.start();
                }
                applyState(true);
            }
        } else {
            if (ticker != null) {
                ticker.clear();
            }
            applyState(false);
        }

    }

    public void addReSpellCheckListener(AbstractSpellCheckTask listener) {
        listeners.add(listener);
        listener.setSpellChecker(this);
        // A listener added while checking is disabled starts inactive, and becomes active only
        // when applyState(true) runs later.
        listener.setActive(isEnabled());
    }

    public void removeReSpellCheckListener(AbstractSpellCheckTask listener) {
        listener.setActive(false);
        listener.setSpellChecker(null);
        listeners.remove(listener);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isBackgroundCheckerRunning() {
        return backgroundCheckerRunning;
    }

    /**
     * Find out, if we can compute spell check.
     * 
     * @return boolean
     */
    private boolean isSpellCheckAvailable() {
        XMLEditorKit docView = getEditorKit();
        // Returns false when there is no kit, the kit has no document, or the kit's component has
        // no spell check engine.
        return ((docView != null) ? (docView.getDocument() != null && docView.getComponent().getSpellCheckEngine() != null)
                : false);
    }

    public short getCheckInterval() {
        return checkInterval;
    }

    public short getInitialCheckInterval() {
        return initialCheckInterval;
    }

    public short getWordsPerCheck() {
        return wordsPerCheck;
    }

    public SpellCheckTicker getTicker() {
        return ticker;
    }

    /**
     * Every caller shares the same menu instance, and this call sets its current node, replacing
     * what an earlier caller set.
     */
    public SpellSuggestionMenu getMenuItemBuilder(BoundaryPoint node) {
        menuItemBuilder.setCurrentNode(node);
        return menuItemBuilder;
    }

    public SpellSuggestionMenu getMenuItemBuilder() {
        menuItemBuilder.setCurrentNode(null);
        return menuItemBuilder;
    }

    SpellCheckTextHelper getSpellHandler() {
        return spellHandler;
    }

    IgnoredWordMarker getPlaceholderHandler() {
         return null;
    }

    MisspellingTracker getMarkerHandler() {
        return markerHandler;
    }

    MisspellingTracker getMisspelledHandler() {
        // Returns the same tracker as getMarkerHandler.
        return markerHandler;
    }

    public char[] getExtendCharacters() {
        return extendCharacters;
    }

    // package access methods

    /**
     * Accessor for the spell check engine of the component.
     */
    SpellCheckEngine getSpellCheckEngine() {
        return component.getSpellCheckEngine();
    }

    /**
     * Safe method for accessing EditorKit.
     * 
     * @return com.dallator.editor.XMLEditorKit
     */
    public XMLEditorKit getEditorKit() {
        if (component != null) {
            return component.getEditorKit();
        } else {
            return null;
        }
    }

    /**
     * Safe method for ViewCharSequence. This is a shortcut method to easily access ViewCharSequence from SpellCheck classes.
     */
    public ViewCharSequence getViewCharSequence() {
        if (component != null) {
            return component.getViewCharSequence();
        } else {
            return null;
        }
    }

    String getElementSpellcheckValue(Element element) {
        // Returns the language that the style resolver reports for the element. The cast throws
        // ClassCastException if the styled document is not an AbstractStyleResolver.
        return ((com.dallator.xml.core.model.style.AbstractStyleResolver) component.getStyledDocument()).getLanguageOfElement(element);
    }

    String getNodeSpellcheckValue(Node node) {
        final String propertyName = "-ro-spellcheck";

        PropertyInterface sc;
        // Looks up the property with inheritance, so a value declared on an ancestor also applies
        // to the node. The method returns null when the property has no declaration or no value.
        sc = component.getViewRoot().getCSSStyledDocument().getStyleDeclaration(node).getPropertyDeclarationInherited(propertyName);

        if (sc != null) {
            CSSValueImpl value = sc.getValue();
            if (value != null) {
                return value.toString();
            }
        }
        return null;
    }

    // bean stuff
    public void setEnabled(boolean enabled) {
        // Nothing happens, and no event fires, when the value is unchanged.
        if (isEnabled() != enabled) {
            applyEnabled(enabled);
        }
    }

    private void setListenersEnabled(boolean active) {
        int aSize = listeners.size();
        for (int i = 0; i < aSize; i++) {
            AbstractSpellCheckTask current = (AbstractSpellCheckTask) listeners.get(i);
            current.setActive(active);
        }
    }

    public void setCheckInterval(short checkInterval) {
        // The new value is stored but not passed to an existing ticker's timer, which keeps the
        // interval it read at creation; it applies to the ticker built by the next init. The same
        // holds for setInitialCheckInterval.
        firePropertyChange(CHECK_INTERVAL_PROPERTY, this.checkInterval, checkInterval);
        this.checkInterval = checkInterval;
    }

    public void setInitialCheckInterval(short initialCheckInterval) {
        firePropertyChange(INITIAL_CHECK_INTERVAL_PROPERTY, this.initialCheckInterval, initialCheckInterval);
        this.initialCheckInterval = initialCheckInterval;
    }

    public void setWordsPerCheck(short wordsPerCheck) {
        firePropertyChange(WORDS_PER_CHECK_PROPERTY, this.wordsPerCheck, wordsPerCheck);
        // Read again on every tick, so this value applies to a running ticker from its next tick
        // on.
        this.wordsPerCheck = wordsPerCheck;
    }

    private void applyState(boolean active) {
        if (active) {
            // check for spell check engine is needed,
            // because otherwise it'll be senseless
            if (isSpellCheckAvailable()) {
                // enable handler
                setMarkerHandlerEnabled(active);
                // enable ticker
                setTickerEnabled(active);
                // enable listeners
                setListenersEnabled(active);
            }
        } else {
            // disable handler
            setMarkerHandlerEnabled(active);
            // disable ticker
            setTickerEnabled(active);
            // disable listeners
            setListenersEnabled(active);
        }
    }

    void setBackgroundCheckerRunning(boolean backgroundCheckerRunning) {
        // Called from the ticker to report whether background work is pending; the event fires
        // before the field changes.
        firePropertyChange(RUNNING_PROPERTY, this.backgroundCheckerRunning, backgroundCheckerRunning);
        this.backgroundCheckerRunning = backgroundCheckerRunning;
    }

    void setMarkerHandlerEnabled(boolean active) {
        if (markerHandler != null) {
            markerHandler.setActive(active);
        }
    }

    private void setTickerEnabled(boolean active) {
        if (ticker != null) {
            ticker.setRunning(active);
        }
    }

    public void setExtendCharacters(char[] extendCharacters) {
        // The given array is stored as is, so later changes to it by the caller change the
        // characters in use.
        firePropertyChange(EXTEND_CHARACTERS_PROPERTY, this.extendCharacters, extendCharacters);
        this.extendCharacters = extendCharacters;
    }
    

    public void removeAllMisspelledMarker() {
        if (markerHandler != null) {
            markerHandler.removeAllMarkers();
        }
    }
    

    public void removeAllWrongMarker() {
        // Removes the same markers as removeAllMisspelledMarker.
        removeAllMisspelledMarker();
    }

    public void revalidateMisspelledMarker(String lngAttr, String beforeWord) {
        if (markerHandler != null) {
            markerHandler.removeMatches(lngAttr, beforeWord);
        }
    }
    /**
     * Select this range. If the range is selected already, it is not applied again to the selection, because such selection change would
     * reset the typing attributes.
     * 
     * @param range
     *  
     */
    void selectIfNeeded(Range range) {
        Caret caret = component.getCaret();
        // Compares with the current selection first, because selecting an equal range again would
        // reset the typing attributes.
        if (!caret.getSelection().equalsRange(range)) {
            caret.select(range);
        }
    }

}
