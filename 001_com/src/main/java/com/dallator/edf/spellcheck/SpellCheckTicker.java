package com.dallator.edf.spellcheck;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.ranges.Range;

/**
 * Checks the document in the background: the ranges still to check are kept by priority
 * (<code>ReSpellCheckListener.PRIORITY_MAX</code> before <code>PRIORITY_MIN</code>), and on each
 * tick of a Swing timer up to <code>getWordsPerCheck</code> words of them are checked.
 */
public class SpellCheckTicker {

	private final SpellChecker spellChecker;

	private final SpellCheckPerformer performer;

	private final Timer timer;

	/** Unchecked ranges, indexed by priority. */
	private UncheckedRangesContainer[] containers = null;

	private boolean timerEnabled = true;

	public SpellCheckTicker(SpellChecker spellChecker) {
		this.spellChecker = spellChecker;
		this.performer = new SpellCheckPerformer(spellChecker);
		this.timer = new Timer(spellChecker.getCheckInterval(), new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				tick();
			}
		});
		this.timer.setInitialDelay(spellChecker.getInitialCheckInterval());
	}

	/**
	 * Starts checking the whole document.
	 */
	void start() {
		Range documentRange = getDocumentRange();
		containers = new UncheckedRangesContainer[2];
		containers[ReSpellCheckListener.PRIORITY_MIN] = new UncheckedRangesContainer(documentRange, documentRange);
		containers[ReSpellCheckListener.PRIORITY_MAX] = new UncheckedRangesContainer(null, documentRange);
		updateTimer();
	}

	/**
	 * Stops checking and drops the ranges still to check.
	 */
	void release() {
		timer.stop();
		containers = null;
		spellChecker.setBackgroundCheckerRunning(false);
	}

	void setTimerEnabled(boolean enabled) {
		timerEnabled = enabled;
		updateTimer();
	}

	/**
	 * Returns the range beyond which nothing is checked at that priority, or null before start.
	 */
	public Range getAllowedRange(short priority) {
		return containers != null ? containers[priority].getAllowedCheckRange() : null;
	}

	/**
	 * Marks a range as to be checked again, at the given priority.
	 */
	public void setUnchecked(Range range, short priority) {
		if (containers != null && range != null) {
			containers[priority].addRange(range);
			updateTimer();
		}
	}

	private void updateTimer() {
		boolean pending = containers != null
				&& !(containers[ReSpellCheckListener.PRIORITY_MAX].isEmpty() && containers[ReSpellCheckListener.PRIORITY_MIN].isEmpty());
		if (timerEnabled && pending) {
			if (!timer.isRunning()) {
				timer.start();
				spellChecker.setBackgroundCheckerRunning(true);
			}
		} else if (timer.isRunning()) {
			timer.stop();
			spellChecker.setBackgroundCheckerRunning(false);
		}
	}

	/**
	 * Checks the next words: each checked word is taken out of its range.
	 */
	void tick() {
		int words = Math.max(1, spellChecker.getWordsPerCheck());
		while (words > 0 && containers != null) {
			UncheckedRangesContainer container = !containers[ReSpellCheckListener.PRIORITY_MAX].isEmpty()
					? containers[ReSpellCheckListener.PRIORITY_MAX] : containers[ReSpellCheckListener.PRIORITY_MIN];
			Range range = container.nextRange();
			if (range == null) {
				break;
			}
			BoundaryPoint start = new BoundaryPoint(range.getStartContainer(), range.getStartOffset());
			BoundaryContainer word = performer.checkWordAt(start);
			words--;
			if (word != null && BoundaryPoint.compareBoundaryPoints(start, word.getEndBoundaryPoint()) == -1) {
				container.excludeRange(new BoundaryContainer(start, word.getEndBoundaryPoint()));
			} else {
				// nothing to check at the start: nextRange moves the start on
				container.excludeRange(new BoundaryContainer(start, start));
			}
		}
		updateTimer();
	}

	private Range getDocumentRange() {
		Document document = spellChecker.getEditorKit() != null ? spellChecker.getEditorKit().getDocument() : null;
		if (document == null || document.getDocumentElement() == null) {
			return null;
		}
		return BoundaryContainer.fromNodeContents(document.getDocumentElement());
	}
}
