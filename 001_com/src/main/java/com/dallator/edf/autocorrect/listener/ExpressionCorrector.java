/*
 * Replaces typed expressions with other text, drawing on two sources: the AutoCorrectEngine of the
 * editor's component, fetched lazily, and an internal map from original text to a per-language
 * replacement. Lookups ask the engine first and fall back to the internal map, where an exact
 * language entry beats the LANGUAGE_ANY entry. Adding tries to teach the engine and stores
 * internally only if the engine cannot give the pair back; removing clears both sources. Keys are
 * lower-cased unless case sensitivity is switched on.
 */
package com.dallator.edf.autocorrect.listener;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.AutoCorrectEngine;
import com.dallator.util.Log;

import java.util.HashMap;

public class ExpressionCorrector
	extends StringExpressionReplacer
{
	/**
	 * Language key under which a stored replacement applies to every language; lookups fall back
	 * to it.
	 */
	public static final String LANGUAGE_ANY = "";
	private AutoCorrectEngine engine;
	private HashMap storedReplacements;
	private Log log = null;
	/**
	 * When false, new pairs are no longer stored internally, but existing entries are still looked
	 * up and removed.
	 */
	private boolean internalStorageEnabled = true;
	/**
	 * true if replacement is case sensitive, otherwise false
	 */
	private boolean caseSensitive = false;
	private boolean keepFirstLetterUpperCase = true;

	public ExpressionCorrector(XMLEditorKit editorKit)
	{
		this(editorKit, true);
	}

	public ExpressionCorrector(XMLEditorKit editorKit, boolean useDefaultReplacements)
	{
		super(editorKit);

		// Resolved on first use by ensureEngine; while the component returns null, each call asks
		// again.
		this.engine = null;
		this.storedReplacements = new HashMap();

		// Internal storage is still enabled at this point, so the defaults always land in the
		// internal map under LANGUAGE_ANY.
		if (useDefaultReplacements)
		{
			addDefaultReplacements();
		}
	}

	private void ensureEngine()
	{
		if (engine == null)
		{
			engine = getEditorKit().getComponent().getAutoCorrectEngine();
		}
	}

	private void addDefaultReplacements()
	{
		storeReplacement("-->", "\u2192", LANGUAGE_ANY); //right arrow
		storeReplacement("<--", "\u2190", LANGUAGE_ANY); //left arrow
		storeReplacement("(c)", "\u00A9", LANGUAGE_ANY); //copyright sign
		storeReplacement("(r)", "\u00AE", LANGUAGE_ANY); //registered sign
		storeReplacement("(tm)", "\u2122", LANGUAGE_ANY); //trade mark sign
		storeReplacement(":-)", "\u263A", LANGUAGE_ANY); //smiley
	}

	public void addReplacement(String original, String replacement, String language, int flags)
	{
		ensureEngine();
		// Lower-casing here matches getReplacement, which lower-cases its key the same way; for
		// example, (TM) is stored as (tm).
		if (!caseSensitive)
		{
			original = original.toLowerCase();
		}

		String replacementTest = null;
		// The engine is used only when it reports a positive learning value; the pair is then read
		// back, and a null read-back or a RuntimeException leaves replacementTest null so the pair
		// is stored internally instead.
		if (this.engine != null && this.engine.allowsAutoCorrectionLearning() > 0)
		{
			try
			{
				learnReplacement(original, replacement, language, flags);
				replacementTest = lookupLearnedReplacement(original, language);
			}
			catch (RuntimeException e)
			{
				if (this.log != null)
				{
					this.log.throwable(e);
				}
			}
		}

		if (replacementTest == null)
		{
			storeReplacement(original, replacement, language);
		}
	}

	public void removeReplacement(String original, String replacement, String language, int flags)
	{
		ensureEngine();
		if (!caseSensitive)
		{
			original = original.toLowerCase();
		}

		if (this.engine != null && this.engine.allowsAutoCorrectionLearning() > 0)
		{
			try
			{
				unlearnReplacement(original, replacement, language, flags);
			}
			catch (RuntimeException e)
			{
				if (this.log != null)
				{
					this.log.throwable(e);
				}
			}
		}

		// Runs whether or not the engine unlearned, so the pair is gone from the internal map too.
		removeStoredReplacement(original, language);
	}

	private void learnReplacement(String original, String replacement, String language, int persistence)
	{
		this.engine.learnAutoCorrection(original, replacement, language, persistence);
	}

	private void unlearnReplacement(String original, String replacement, String language, int persistence)
	{
		this.engine.unlearnAutoCorrection(original, replacement, language, persistence);
	}

	private String lookupLearnedReplacement(String original, String language)
	{
		String result;

		result = this.engine.getAutoReplacementWord(original, language);

		return result;
	}

	private void storeReplacement(String original, String replacement, String language)
	{
		if (this.internalStorageEnabled)
		{
			HashMap languageReplacements = (HashMap) this.storedReplacements.get(original);

			if (languageReplacements == null)
			{
				languageReplacements = new HashMap();
				this.storedReplacements.put(original, languageReplacements);
			}

			languageReplacements.put(language, replacement);
		}
	}

	private void removeStoredReplacement(String original, String language)
	{
		HashMap languageReplacements = (HashMap) this.storedReplacements.get(original);

		if (languageReplacements == null)
		{
			return;
		}

		// Only the language entry goes; the inner map stays, possibly empty, and then yields null
		// on lookup.
		languageReplacements.remove(language);
	}

	private String findStoredReplacement(String original, String language)
	{
		String result;

		HashMap languageReplacements = (HashMap) this.storedReplacements.get(original);

		if (languageReplacements == null)
		{
			result = null;
		}
		else
		{
			result = (String) languageReplacements.get(language);
			if (result == null)
			{
				result = (String) languageReplacements.get(LANGUAGE_ANY);
			}
		}

		return result;
	}

	public void setLog(Log log)
	{
		this.log = log;
	}

	public void setCaseSensitive(boolean caseSensitive)
	{
		this.caseSensitive = caseSensitive;
	}

	public void setKeepFirstLetterUpperCase(boolean keepFirstLetterUpperCase)
	{
		this.keepFirstLetterUpperCase = keepFirstLetterUpperCase;
	}

	public void setInternalStorageEnabled(boolean internalStorageEnabled)
	{
		this.internalStorageEnabled = internalStorageEnabled;
	}

	public Log getLog()
	{
		return this.log;
	}

	public boolean isCaseSensitive()
	{
		return this.caseSensitive;
	}

	public boolean isKeepFirstLetterUpperCase()
	{
		return this.keepFirstLetterUpperCase;
	}

	public boolean isInternalStorageEnabled()
	{
		return this.internalStorageEnabled;
	}

	protected String getReplacement(String original, String language)
	{
		ensureEngine();
		// The lowered key serves the lookups, while original keeps its case for the capitalisation
		// check below.
		String replacementKey = original;
		if (!caseSensitive)
		{
			replacementKey = replacementKey.toLowerCase();
		}

		String result = null;
		if (this.engine != null)
		{
			try
			{
				result = lookupLearnedReplacement(replacementKey, language);
			}
			catch (RuntimeException e)
			{
				if (this.log != null)
				{
					this.log.throwable(e);
				}
			}
		}

		if (result == null)
		{
			result = findStoredReplacement(replacementKey, language);
		}

		// Example: Teh becomes key teh; if that maps to the, the capital T gives The. Both
		// original and result must be non-empty here.
		if (result != null && keepFirstLetterUpperCase && Character.isUpperCase(original.charAt(0)))
		{
			result = new StringBuffer().append(Character.toUpperCase(result.charAt(0))).append(result.substring(1)).toString();
		}

		return result;
	}

	public HashMap getReplacements()
	{
		ensureEngine();
		HashMap result = new HashMap();
		// Stored entries go in first, so an engine key equal to a stored key overwrites it; the
		// stored values are the shared inner language maps, not strings.
		result.putAll(this.storedReplacements);
		if (this.engine != null)
		{
			result.putAll(this.engine.getAutoReplacements());
		}
		return result;
	}
}
