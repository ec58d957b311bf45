/*
 * Contract for an auto-correction engine: it looks up the replacement for a word in a given
 * language, holds a current language, and learns or unlearns word-replacement pairs under
 * persistence flags.
 */
package com.dallator.edf.autocorrect;

import java.util.Map;

public abstract interface AutoCorrectEngine
{
	/**
	 * Distinct bits 1, 2 and 4, so persistence values can be OR-ed into one flags argument.
	 */
	public static final int  PERSISTANCE_APPLICATION_DICTIONARY = 1;

	public static final int PERSISTANCE_PERSONAL_DICTIONARY = 2;

	public static final int PERSISTANCE_TEMPORARY_SESSION_DICTIONARY = 4;

	public abstract String getAutoReplacementWord(CharSequence word, String language);

	public abstract boolean setLanguage(String language);

	public abstract String getLanguage();

	public abstract int allowsAutoCorrectionLearning();

	public abstract void learnAutoCorrection(String word, String replacement, String language, int persistenceFlags);

	public abstract void unlearnAutoCorrection(String word, String replacement, String language, int persistenceFlags);

	public abstract Map getAutoReplacements();
}
