package com.dallator.edf.spellcheck;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.Caret;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * The <code>SpellChecker</code> represents a spell checker
 * with all relevant settings and toolkit functionality.
 *
 */
public class SpellChecker extends BeanObject {

	////////////////////////////////////////////////////////////////////////////////
	//                                        static data                         //
	////////////////////////////////////////////////////////////////////////////////

	static final String SPELLCHECK_CSS_PROPERTY = "-ro-spellcheck";
	static final String CSS_VALUE_NONE = "none";
	static final String CSS_VALUE_AUTO = "auto";

	public static final String SPELLCHECKER_ENABLED_PROPERTY_NAME = "spellCheckerEnabled";
	public static final boolean SPELLCHECKER_ENABLED_DEFAULT_VALUE = false;

	/**
	 * Int property, returns short.
	 */
	public static final String BACKGROUNDCHECK_WORDS_PER_CHECK = "backgroundCheckWordsPerCheck";
	public static final short BACKGROUNDCHECK_WORDS_PER_CHECK_DEFAULT_VALUE = 30; // words per time

	/**
	 * Int property
	 */
	public static final String BACKGROUNDCHECK_INTERVAL = "backgroundCheckerInterval";
	public static final short BACKGROUNDCHECK_INTERVAL_DEFAULT_VALUE = 35;

	/**
	 * Time Between document modification and start of spell check.
	 */
	public static final String BACKGROUNDCHECK_INITIAL_INTERVAL = "backgroundCheckerInitialInterval";
	public static final short BACKGROUNDCHECK_INTERVAL_INITIAL_DEFAULT_VALUE = 500;

	/**
	 * boolean property
	 */
	public static final String BACKGROUNDCHECK_RUNNING = "backgroundCheckerRunning";
	public static final boolean BACKGROUNDCHECK_RUNNING_DEFAULT_VALUE = false;

	/**
	 * Set of characters that will be include in a spell check.
	 */
	public static final String EXTEND_CHARACTERS = "extendCharacters";
	public static final char[] EXTEND_CHARACTERS_DEFAULT_VALUE = {'.'};


	////////////////////////////////////////////////////////////////////////////////
	//                                         fields                             //
	////////////////////////////////////////////////////////////////////////////////

	private boolean enabled = SPELLCHECKER_ENABLED_DEFAULT_VALUE;
	short wordsPerCheck = BACKGROUNDCHECK_WORDS_PER_CHECK_DEFAULT_VALUE;
	short initialCheckInterval = BACKGROUNDCHECK_INTERVAL_INITIAL_DEFAULT_VALUE;
	short checkInterval = BACKGROUNDCHECK_INTERVAL_DEFAULT_VALUE;
	boolean backgroundCheckerRunning = BACKGROUNDCHECK_RUNNING_DEFAULT_VALUE;

	private EditorComponent component = null;
	private SpellCheckTicker ticker = null;
	private SpellCheckMenuItemBuilder menuItemBuilder = null;
	private SpellCheckerToolkit toolkit = null;
	private MisspelledMarkerHandler misspelledMarkerHandler;
	private ArrayList reSpellCheckListeners = null;
	private boolean initialized = false;
	private char[] extendCharactersValue = EXTEND_CHARACTERS_DEFAULT_VALUE;
	private ReSpellCheckListener noneStyleListener;
	private ReSpellCheckListener languageListener;

	////////////////////////////////////////////////////////////////////////////////
	//                                       construction                         //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * creates a <code>SpellChecker</code> instance, with the specified
	 * component.
	 *
	 * @param component the <code>EditorComponent</code> instance.
	 */
	public SpellChecker(EditorComponent component) {
		// A null component is tolerated here; init() then returns early and nothing else is
		// created.
		this.component = component;
		this.menuItemBuilder = new SpellCheckMenuItemBuilder(this);
		this.reSpellCheckListeners = new ArrayList();
	}

	////////////////////////////////////////////////////////////////////////////////
	//                                   initialization/ release                  //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * initializes this <code>SpellChecker</code> instance.
	 */
	public void init() {
		// Calling init() twice tears down the previous listeners, ticker and marker handler first,
		// so no second set is left registered.
		if (this.initialized) {
			release();
		}

		if (this.component == null) {
			return;
		}

		//------- ReSpellCheckListeners -----------------------

		this.noneStyleListener = new SpellCheckNoneStyleListener();
		// Each listener is told the current enabled state on registration, so these calls run
		// before enabled state is applied below.
		addReSpellCheckListener(this.noneStyleListener);

		this.languageListener = new LanguagePropertyListener();
		addReSpellCheckListener(this.languageListener);

		//---- Ticker ----------------------
		this.ticker = new SpellCheckTicker(this);

		// The ticker only starts when enabled and both a document and a spell check engine exist;
		// otherwise it is created but stays idle.
		if (this.enabled && isSpellCheckAvailable()) {
			this.ticker.start();
		}

		this.menuItemBuilder.initialize();
		this.toolkit = new SpellCheckerToolkit(this);

		this.misspelledMarkerHandler = new MisspelledMarkerHandler(this);

		// The marker handler is initialised before it is handed to the view root, so the view
		// never sees a handler without a component.
		this.misspelledMarkerHandler.init(this.component);
		ViewRoot viewRoot = this.component.getViewRoot();
		if (viewRoot != null) {
			viewRoot.setMisspelledMarkerHandler(this.misspelledMarkerHandler);
		}

		// Runs after every collaborator exists, so the DOM listener, ticker timer and listeners
		// all receive the same state.
		applyEnabledState(this.enabled);

		this.initialized = true;
	}


	/**
	 * Releases all allocated resources.
	 */
	public void release() {
		// Only an initialized checker has listeners and handlers to drop; this makes release()
		// safe to call repeatedly.
		if (!this.initialized) {
			return;
		}

		//------ this will turn everything off -------------

		applyEnabledState(false);

		//------- unregister listeners ---------------------

		removeReSpellCheckListener(this.noneStyleListener);
		this.noneStyleListener = null;

		// Removal first notifies the listener with false, so it switches itself off before losing
		// its spell checker reference.
		removeReSpellCheckListener(this.languageListener);
		this.languageListener = null;

		//------ ticker -------------

		if (this.ticker != null) {
			this.ticker.release();
			this.ticker = null;
		}

		//------- toolkit -------------

		this.toolkit = null;

		//------ misspelled marker and handler --------------

		if (this.misspelledMarkerHandler != null) {
			this.misspelledMarkerHandler.release();
			this.misspelledMarkerHandler = null;
		}

		// The component is assumed non-null here, which holds because init() only sets initialized
		// when a component exists.
		ViewRoot viewRoot = this.component.getViewRoot();
		if (viewRoot != null) {
			viewRoot.setMisspelledMarkerHandler(null);
		}

		this.initialized = false;
	}


	////////////////////////////////////////////////////////////////////////////////
	//                                       Logic                                //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * changes and puts values to their effect, handles all consequences.
	 *
	 * @param enabled
	 */
	private void applyEnabled(boolean enabled) {
		//----------- enable SpellChecker -------------------------
		boolean wasEnabled = this.enabled;
		// The field changes and the event fires even if no engine is available; the rest of the
		// state is only switched on when it is.
		this.enabled = enabled;
		firePropertyChange(SPELLCHECKER_ENABLED_PROPERTY_NAME,
							wasEnabled, this.enabled);

		//------ check if necessary components are available -----

		if (this.enabled) {
			// Without an editor kit, document or engine the flag stays true but the ticker, DOM
			// listener and listeners remain off.
			if (isSpellCheckAvailable()) {
				//---------------------
				if (this.ticker != null) {
					this.ticker.start();
				}

				applyEnabledState(true);
			}
		} else {
			if (this.ticker != null) {
				// Disabling releases the ticker rather than stopping its timer, while the ticker
				// reference itself is kept.
				this.ticker.release();
			}

			applyEnabledState(false);
		}

	}

	/**
	 * adds the specified spell check listener.
	 * Listener will be called instantly with current enable status.
	 *
	 * @param l
	 */
	public void addReSpellCheckListener(ReSpellCheckListener l) {
		// Duplicates are not checked; adding the same listener twice makes it receive every
		// notification twice.
		this.reSpellCheckListeners.add(l);
		l.setSpellChecker(this);
		// The new listener is updated immediately, so it need not wait for the next state change.
		l.updateEnabled(isEnabled());
	}


	/**
	 * removes the specified ReSpellCheckListener.
	 * Listener will be notified before removal with enable = false.
	 *
	 * @param l the listener to remove
	 */
	public void removeReSpellCheckListener(ReSpellCheckListener l) {
		// update listeners
		l.updateEnabled(false);
		l.setSpellChecker(null);
		this.reSpellCheckListeners.remove(l);
	}

	/**
	 * returns if spell checking is enabled.
	 *
	 * @return true, if enabled; false otherwise.
	 */
	public boolean isEnabled() { 	return this.enabled; 	}

	/**
	 * checks if background checker is running.
	 *
	 * @return true, if background checker is running; false otherwise
	 */
	public boolean isBackgroundCheckerRunning() { return this.backgroundCheckerRunning; }

	/**
	 * returns if checking is possible in current situation.

	 * All prerequisites should be checked here.
	 */
	private boolean isSpellCheckAvailable() {
		XMLEditorKit editorKit = getEditorKit();
		if (editorKit == null) {
			return false;
		}

		// Both a document and an engine are required; either one missing makes spell checking
		// unavailable.
		return (editorKit.getDocument() != null) && (editorKit.getComponent().getSpellCheckEngine() != null);
	}

	/**
	 * returns the check interval.
	 *
	 * @return the interval
	 */
	public short getCheckInterval() { return this.checkInterval; }

	/**
	 * returns the initial check interval.
	 *
	 * @return the interval
	 */
	public short getInitialCheckInterval() { return this.initialCheckInterval; }

	/**
	 * returns the word per interval for check.
	 *
	 * @return words per interval
	 */
	public short getWordsPerCheck() { return this.wordsPerCheck; }

	/**
	 * returns the ticker responsible for activating the background checker,
	 * may return null.
	 *
	 * @return the ticker or null, if not initialized
	 */
	public SpellCheckTicker getTicker() { return this.ticker; }


	/**
	 * returns the <code>SpellCheckMenuItemBuilder</code> instance.
	 *
	 * @return a <code>SpellCheckMenuItemBuilder</code> instance.
	 */
	public SpellCheckMenuItemBuilder getMenuItemBuilder(BoundaryPoint caretDot) {
		// The shared builder is reused, so each call overwrites the caret position left by the
		// previous caller.
		this.menuItemBuilder.setCaretDot(caretDot);
		return this.menuItemBuilder;
	}

	/**
	 * returns the <code>SpellCheckMenuItemBuilder</code> instance.
	 *
	 * @return a <code>SpellCheckMenuItemBuilder</code> instance.
	 */
	public SpellCheckMenuItemBuilder getMenuItemBuilder() {
		// Clears any caret position a previous caller left on the shared builder.
		this.menuItemBuilder.setCaretDot(null);
		return this.menuItemBuilder;
	}

	/**
	 * returns the <code>SpellCheckerToolKit</code> instance.
	 *
	 * @return the <code>SpellCheckerToolKit</code> instance or null
	 */
	SpellCheckerToolkit getToolkit() { return this.toolkit; }


	/**
	 * returns the <code>IgnoreMarkerHandler</code> instance.
	 *
	 * @return a <code>IgnoreMarkerHandler</code> instance or null.
	 */
	IgnoreMarkerHandler getIgnoreMarkerHandler() { return null; }


	/**
	 * returns the <code>MisspelledMarkerHandler</code> instance.
	 *
	 * @return a <code>MisspelledMarkerHandler</code> instance or null.
	 */
	MisspelledMarkerHandler getMisspelledMarkerHandler() { return this.misspelledMarkerHandler; }

	/**
	 * returns the <code>MisspelledMarkerHandler</code> instance.
	 *
	 * @return a <code>MisspelledMarkerHandler</code> instance or null.
	 */
	MisspelledMarkerHandler getActiveMisspelledMarkerHandler() { return this.misspelledMarkerHandler; }

	/**
	 * returns an array holding all characters that will be included into spell checking.
	 *
	 * @return a char array
	 */
	public char[] getExtendCharacters() { return this.extendCharactersValue; }


	////////////////////////////////////////////////////////////////////////////////
	//                                   delegation / wrapping                    //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * returns the spell check engine from the text component.
	 * Convenience method.
	 *
	 * @return the <code>SpellCheckEngine</code> instance from the
	 *         text component or <code>null</code>.
	 */
	SpellCheckEngine getSpellCheckEngine2() {
		return this.component.getSpellCheckEngine();
	}

	/**
	 * returns the editor kit for the text component.
	 * Convenience method.
	 *
	 * @return the <code>XMLEditorKit</code> instance
	 *         or <code>null</code>, if component is not available.
	 */
	public XMLEditorKit getEditorKit() {
		return (this.component != null) ? this.component.getEditorKit()	: null;
	}

	/**
	 * returns a <code>ViewCharSequence</code> for the currently displayed root.
	 *
	 * @return a <code>ViewCharSequence</code> instance or <code>null</code>,
	 *          if component is not set.
	 */
	public ViewCharSequence getViewCharSequence() {
		return (this.component != null) ? this.component.getViewCharSequence() : null;
	}

	/**
	 * returns a language property from the XML document.
	 *
	 * @param element the element to start at
	 * @return the language of the element
	 */
	String getLanguage2(Element element) {
		return this.component.getStyledDocument().getLanguageOfElement(element);
	}


	/**
	 * Returns the value of the CSS property '-ro-spellcheck'.
	 *
	 * @param node the DOM node to get the CSS values for.
	 * @return the value of property '-ro-spellcheck' or <code>null</code> if it is not set.
	 */
	String getSpellCheckStyle(Node node) {
		String result = null;
		// Uses the inherited declaration, so a value set on an ancestor element applies to its
		// descendants.
		PropertyInterface property = component.getViewRoot().getCSSStyledDocument().getComputedStyle(node)
				.getPropertyDeclarationInherited(SPELLCHECK_CSS_PROPERTY);
		if (property != null) {
			CSSValueImpl propertyValue = property.getValue();
			if (propertyValue != null) {
				result = propertyValue.toString();
			}
		}
		return result;
	}

	////////////////////////////////////////////////////////////////////////////////
	//                                   utilities                                //
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * enables/disables spell checking.
	 *
	 * @param enabled if true, spell check will be enabled
	 */
	public void setEnabled(boolean enabled) {
		// Setting the current value again is a no-op and fires no property change.
		if (isEnabled() != enabled) {
			applyEnabled(enabled);
		}
	}

	/**
	 * notifies the registered listeners about a enable status change.
	 *
	 * @param enabled the current status
	 */
	private void notifyListeners(boolean enabled) {
		int size = this.reSpellCheckListeners.size();

		// The size is read once, so a listener added or removed during notification can make this
		// loop skip or overrun.
		for (int i = 0; i < size; i++) {
			((ReSpellCheckListener)this.reSpellCheckListeners.get(i)).updateEnabled(enabled);
		}
	}

	/**
	 * Fires a property change.
	 *
	 * @param interval
	 */
	public void setCheckInterval(short interval) {
		// The event carries the old value, so it is fired before the field is overwritten.
		firePropertyChange(BACKGROUNDCHECK_INTERVAL,
							this.checkInterval, interval);
		this.checkInterval = interval;
	}

	/**
	 * Fires a property change.
	 *
	 * @param interval the initial interval
	 */
	public void setInitialCheckInterval(short interval) {
		firePropertyChange(BACKGROUNDCHECK_INITIAL_INTERVAL,
							this.initialCheckInterval, interval);
		this.initialCheckInterval = interval;
	}

	/**
	 * Fires a property change.
	 *
	 * @param wordsPerCheck
	 */
	public void setWordsPerCheck(short wordsPerCheck) {
		firePropertyChange(BACKGROUNDCHECK_WORDS_PER_CHECK,
							this.wordsPerCheck, wordsPerCheck);
		this.wordsPerCheck = wordsPerCheck;
	}

	/**
	 * Applies the specified enabled state background checking, listening to DOM Events, visual marker, etc.
	 *
	 * @param enabled if true spell check is enabled, otherwise disabled
	 */
	private void applyEnabledState(boolean enabled) {
		//--------------- check class state and status ---------------------------
		if (enabled) {
			// Enabling is skipped silently when no engine or document exists; disabling below
			// always runs unconditionally.
			if (isSpellCheckAvailable()) {
				// activate depended stuff
				setDOMListenerEnabled(enabled);
				setTickerEnabled(enabled);
				notifyListeners(enabled);
			}
		} else {
			// Disabling needs no prerequisites, so release() can always switch everything off.
			setDOMListenerEnabled(enabled);
			setTickerEnabled(enabled);
			notifyListeners(enabled);
		}
	}

	/**
	 * sets the running state of the background checker and fires a property change.
	 *
	 * @param enabled true, if the background checker is running
	 */
	void setBackgroundCheckerRunning(boolean enabled) {
		firePropertyChange(BACKGROUNDCHECK_RUNNING,
							this.backgroundCheckerRunning, enabled);
		this.backgroundCheckerRunning = enabled;
	}


	/**
	 * enables/disables the DOM listener to activate optional rechecking.
	 *
	 * @param enabled if true, the listener will be active
	 */
	void setDOMListenerEnabled(boolean enabled) {
		if (this.misspelledMarkerHandler != null) {
			this.misspelledMarkerHandler.setDOMListenerEnabled(enabled);
		}
	}


	/**
	 * sets the enabled status of background check ticker.
	 *
	 * @param enabled if true the ticker will be enabled; disabled otherwise
	 */
	private void setTickerEnabled(boolean enabled) {
		if (this.ticker != null) {
			this.ticker.setTimerEnabled(enabled);
		}
	}


	/**
	 * sets the characters to be included in a spell check.
	 *
	 * @param chars an array of characters
	 */
	public void setExtendCharacters(char[] chars) {
		// The array is stored as passed, so later changes to the caller's array affect the
		// characters used.
		firePropertyChange(EXTEND_CHARACTERS,
							this.extendCharactersValue, chars);
		this.extendCharactersValue = chars;
	}


	//-----------------------------------------------------------------------------

	/**
	 * removes all misspelled markers from the document.
	 */
	public void removeAllMisspelledMarker() {
		if (this.misspelledMarkerHandler != null) {
			this.misspelledMarkerHandler.removeAllMarker();
		}
	}


	/**
	 * Removes all wrong markers from the text component.
	 * Same as removeAllMisspelledMarker().
	 */
	public void removeAllWrongMarker() {
		removeAllMisspelledMarker();
	}


	/**
	 * Revalidates the misspelled markers which include the specified term.
	 *
	 * @param originalTerm the original term
	 * @param replacement the replacement term
	 */
	public void revalidateMisspelledMarker(String originalTerm, String replacement) {
		if (this.misspelledMarkerHandler != null) {
			this.misspelledMarkerHandler.revalidateMisspelledMarker(originalTerm, replacement);
		}
	}

	/**
	 * selects the passed range. If the range is the currently selected range in the caret nothing happens.
	 *
	 * @param range the range to select
	 */
	void selectRange(Range range) {
		Caret caret = component.getCaret();
		// Avoids re-selecting an equal range, which would otherwise trigger caret updates for no
		// change.
		if (!caret.getSelection().equals(range)) {
			caret.select(range);
		}
	}
}
