/*
 * Drives background spell checking on the ticks of a Swing Timer. On each tick, up to
 * getWordsPerCheck() times, the word at the start of the first pending range is located with
 * SpellCheckWordLocator and its range is passed to addRange. Word-finished events from the editor
 * go through the same locate-and-add step. start fills the two UncheckedRangeList entries and
 * registers the trigger listener, and clear unregisters it. setRunning switches the timer and the
 * listener on or off together.
 */
package com.dallator.edf.spellcheck;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.WordFinishedTriggerListener;
import com.dallator.edf.autocorrect.word.WordEvent;
import com.dallator.util.dom.CaretRange;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.w3c.dom.ranges.Range;

public class SpellCheckTicker extends RangeTable {

    /**
     * Index into entries for the list returned by getFirstChecker.
     */
    final static short FIRST_CHECKER_INDEX = 0;

	/**
	 * Index into entries for the list returned by getSecondChecker.
	 */
	final static short SECOND_CHECKER_INDEX = 1;
	
    private Timer timer;

    private SpellChecker spellChecker = null;

    private SpellCheckWordLocator wordChecker = null;

    /**
     * True only while actionPerformed runs its word loop, so isActive also reports a tick that is
     * in progress.
     */
    private boolean checking = false;

    private SpellCheckTriggerListener triggerListener = null;

    protected SpellCheckTicker(SpellChecker spellChecker) {
        this.spellChecker = spellChecker;
        // The intervals are read only here, so later changes to them on the SpellChecker have no
        // effect on this timer. Swing Timer delays are in milliseconds: with the defaults, ticks
        // are 35 ms apart after a 500 ms initial delay.
        timer = new Timer(spellChecker.getCheckInterval(), createActionListener());
        timer.setInitialDelay(spellChecker.getInitialCheckInterval());
        wordChecker = new SpellCheckWordLocator(spellChecker);
        triggerListener = new SpellCheckTriggerListener(spellChecker.getEditorKit());
    }

    protected CheckActionListener createActionListener() {
        return new CheckActionListener();
    }

    void start() {
        // Each call replaces entries with two new lists before the trigger listener is registered.
        createCheckers();
        // register the listener
        triggerListener.setRegistered(true);
    }

    void createCheckers() {
        if (spellChecker != null) {
            entries = new UncheckedRangeList[2];
            entries[0] = new UncheckedRangeList(spellChecker);
            entries[1] = new UncheckedRangeList(spellChecker);
			entries[1].setDocumentRange(entries[1].getDocumentRange());
        }
    }

    @Override
    void clear() {
        // un-register the listener
        triggerListener.setRegistered(false);
        super.clear();
    }

    void restartTimer() {
        timer.restart();
    }

    /**
     * When the timer is stopped, checks a single word from the first pending range and restarts
     * the timer.
     */
    void toggle() {
        // A running timer is only stopped. A stopped timer first processes one word from the first
        // pending range and is then started, so the next tick comes after the initial delay.
        if (timer.isRunning()) {
            timer.stop();
        } else {
            CaretRange firstRng = getFirstRange();
            if (firstRng != null) {
                SpellCheckWordLocator.WordLocation word = wordChecker.locateWord(firstRng.getStartPoint());
                addRange(word.getWordRange());
            }
            timer.start();
        }
    }

    void setRunning(boolean running) {
        // This method acts only when the requested state differs from the timer's state. Starting
        // does not mark the checker as running; the next tick does that.
        if (!timer.isRunning() && running) {
            timer.start();
            // enable the trigger listener
            triggerListener.setEnabled(true);
        } else if (timer.isRunning() && !running) {
            timer.stop();
            // disable the trigger listener
            triggerListener.setEnabled(false);
            // remove the status info
            spellChecker.setBackgroundCheckerRunning(false);
        }
    }

    boolean isActive() {
        // Returns true if the timer is running or a tick is partway through its word loop.
        return timer.isRunning() || checking;
    }

    // overridden for ensuring that the timer is stopped, while
    // the range is being added
    public void checkRange(Range newRange, short checkerIndex) {
        // The timer and the trigger listener stay off while the range is added, and both are
        // switched on afterwards, even if the timer was stopped before this call.
        setRunning(false);
        super.checkRange(newRange, checkerIndex);
        setRunning(true);
    }

    protected class CheckActionListener implements ActionListener {

        
    	@Override
    	public void actionPerformed(ActionEvent event) {
            // nothing to check: stop the timer
            if (!hasPendingWords()) {
                // disable the timer
                setRunning(false);
                // signal, that there is nothing to do on GUI state
                spellChecker.setBackgroundCheckerRunning(false);
                return;
            }

            CaretRange firstRng = getFirstRange();

            if (firstRng == null) {
            	// signal, that there is nothing to do on GUI state
                spellChecker.setBackgroundCheckerRunning(false);
                return;
            }
            // signal, that there could be something to do
            spellChecker.setBackgroundCheckerRunning(true);

            // Example with wordsPerCheck 30: i takes the values 0 to 29. After the 30th word, ++i
            // gives 30, which is not below 30, so no further range is fetched and the loop ends. A
            // null from getFirstRange ends the loop earlier. A value of 0 or less skips the loop.
            checking = true;
            int i = 0;
            short wpc = spellChecker.getWordsPerCheck();
            // check at most wpc words per tick
            while (firstRng != null && i < wpc) {
                try {
                    SpellCheckWordLocator.WordLocation word = wordChecker.locateWord(firstRng.getStartPoint());
                    addRange(word.getWordRange());
                } catch (Exception ex) {
                    XMLEditorKit kit = spellChecker.getEditorKit();
                    if (kit != null) {
                        kit.getLog().throwable(ex);
                    }
                } finally {
                    if (++i < wpc) {
                        firstRng = getFirstRange();
                    }
                }
            }
            checking = false;
        }

        private boolean hasPendingWords() {
            // Returns false as soon as it meets a null list, even if an earlier list has pending
            // ranges. Otherwise it returns true when any list is non-empty. For example,
            // [non-empty, null] gives false.
            boolean pending = false;
            for (int i = 0; i < entries.length; i++) {
                UncheckedRangeList current = entries[i];
                if (current == null) {
                    return false;
                }
                if (!current.isEmpty()) {
                    pending = true;
                }
            }
            return pending;
        }
    }

	private class SpellCheckTriggerListener extends WordFinishedTriggerListener {

        /**
         * @param kit
         */
        public SpellCheckTriggerListener(XMLEditorKit kit) {
            super(kit);
        }

     	@Override
     	public void handleEvent(WordEvent kitEvent) {
		
			// Handles a word-finished event: the word is located at the event position and its
			// range is passed to addRange, without waiting for a tick.
			SpellCheckWordLocator.WordLocation loc = wordChecker.locateWord(kitEvent.getPosition());
			
			addRange(loc.getWordRange());
			
		}

        @Override
        public boolean isConsuming() {
            return false;
        }
    }

	UncheckedRangeList getFirstChecker() {
		// Valid only after createCheckers has filled entries.
		return entries[FIRST_CHECKER_INDEX];
	}
	
	UncheckedRangeList getSecondChecker() {
		return entries[SECOND_CHECKER_INDEX];
	}

}
