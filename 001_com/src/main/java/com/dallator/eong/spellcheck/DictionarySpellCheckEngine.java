/*
 * Checks spelling, builds suggestions and learns or unlearns words through a per-language object
 * held in dictionary. The constructor builds a first dictionary from the "propertiesurl" setting,
 * then sets and activates the default language. Each later check, suggestion or word change first
 * calls ensureLanguage, which resolves the requested language or a parent prefix and swaps in a
 * dictionary from a small access-ordered cache. Every switch attaches a per-language user word
 * file, creating it when absent. While switchLanguage has set currentLanguageOverride, the
 * language passed to each call is ignored.
 */
package com.dallator.eong.spellcheck;

import com.b.d.ab;
import com.b.d.bb;
import com.b.d.k;
import com.b.d.p;
import com.b.d.t;
import com.b.d.u;
import com.b.d.v;
import com.dallator.edf.spellcheck.SpellCheckEngine;
import com.dallator.eong.Editor;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.util.ResourceLoader;
import com.dallator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

public class DictionarySpellCheckEngine implements SpellCheckEngine {

	public static final File DICT_DIRECTORY = new File(Editor.EONG_DATA_DIRECTORY.toString() + File.separatorChar + "dict" + File.separatorChar);
	private static final String DICTIONARY_ID = "wintertree";

	/**
	 * Access-ordered (third argument true), so iteration starts at the least recently read or
	 * stored language, which getDictionary evicts first; the 5 only sizes the table and does not
	 * limit entries.
	 */
	private LinkedHashMap<String, ab> dictionaryCache;
	/**
	 * Replaced by the "cachecapacity" setting; a non-numeric value throws before dictionary is
	 * assigned, so the engine stays not ready.
	 */
	private int cacheCapacity;

	private String userDictPath = null;
	private Log log = null;
	private String defaultLanguage = null;
	private String currentLanguageOverride = null;
	
	private String activeLanguage = null;
	private ab dictionary;
	private int suggestionCount = 10;
	private k suggestionStrategy = new p();

	private HashMap settings;
	private JXMLComponentExt component;
	
	public DictionarySpellCheckEngine(HashMap settings, JXMLComponentExt component) {
		log=new Log();
		dictionaryCache = new LinkedHashMap<String, ab>(5, .75F, true);		
		cacheCapacity = 2;
		
		this.settings = settings;
		this.component = component;
		try {
			if (settings.get("cachecapacity") != null) {
				cacheCapacity = Integer.parseInt(settings.get("cachecapacity").toString());
			}
			
			dictionary = new ab(
							loadProperties(settings.get("propertiesurl")),
							(String)null,
							(String)null,
							(String)settings.get("default_basepath"),
							(String)settings.get("default_basepath")
						);
		
			// get and register the correct dict for the current language
			setDefaultLanguage((String) settings.get("current_language"));
			// Must run before the user dictionary step below, whose file name uses the
			// activeLanguage set here.
			activateLanguage(getDefaultLanguage());
			
			// adds user dictionaries
			addUserDictionary(settings.get("default_basepath").toString());

		} catch (Exception ex) {
			String currentLanguage = (String) settings.get("current_language");
			log.throwable(ex);
		}
	}
	
	/**
	 * The file is basePath + activeLanguage + ".user.tlx", so basePath needs a trailing separator:
	 * "/d/" and "en_US" give "/d/en_US.user.tlx". A missing file is created with one header line.
	 * The bb is appended only if no bb in dictionary.d() equals it, and any failure is only
	 * printed.
	 */
	private void addUserDictionary(String basePath) {
		if(!DICT_DIRECTORY.exists()) {
			DICT_DIRECTORY.mkdir();
		}
		if(DICT_DIRECTORY.exists()) {
			try {
				String userDictFile = basePath + activeLanguage + ".user.tlx";
				File f = new File(userDictFile);
				if(!f.exists()) {
					FileWriter writer = new FileWriter(f);
					writer.write("#LID 30840");
					writer.close();
				}
				bb uDict = new bb(userDictFile);
				
				v[] dicts = dictionary.d();
				boolean have = false;
				for(int i=0; i<dicts.length; i++) {
					if(dicts[i] instanceof bb && !have) {
						have = ((bb)dicts[i]).equals(uDict);
					}
				}
				if(!have) {
					v[] n = new v[dicts.length+1];
					for(int i=0; i<dicts.length; i++) {
						n[i] = dicts[i];
					}
					// Appended last, which getUserDictionary relies on when h() is null.
					n[n.length-1] = uDict;
					dictionary.b(n);
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public String[] getSupportedLanguages() {
		// Copies the "languages" array so writes to the result do not reach the settings; null
		// when the setting is absent.
		String[] languages = (String[])settings.get("languages");
		if (languages != null) {
			String[] copy = new String[languages.length];
			if (languages.length > 0) {
				for (int i = 0; i < copy.length; i++) {
					copy[i] = languages[i];
				}
			}
			return copy;
		}
		return null;
	}

	@Override
	public boolean isMisspelledWord(String word, String language) {
		if (isReady()) {
			try {
				// dictionary is read only after ensureLanguage because the switch can replace it;
				// any non-zero result of c counts as misspelled, and failures are logged then
				// rethrown unchecked.
				if (ensureLanguage(language, true, true) && hasDictionary()) {
					return (dictionary.c(word) != 0);
				}
				return false;
			} catch (Exception ex) {
				log.throwable(ex);
				throw new RuntimeException("Unable to retrieve misspelled word", ex);
			}
		}
		return false;
	}

	@Override
	public int allowsWordLearning() {
		return 6;
	}

	@Override
	public void learnWord(String word, String language, int scope) {
		if (dictionary != null && word != null && word.length() > 0) {
			try {
				if (ensureLanguage(language, true, true)) {
					// Scope 2 goes to the user dictionary object; every other scope goes to
					// dictionary.j().
					if(scope == 2) {
						bb uDict = getUserDictionary();
						if(uDict != null) {
							 uDict.c(word);
						}
					} else {
						dictionary.j().c(word);
					}
				}
			} catch (Exception ex) {
				log.throwable(ex);
				throw new RuntimeException("Unable to learn word.", ex);
			}
		}
	}

	@Override
	public void unlearnWord(String word, String language, int scope) {
		removeWord(word, language, scope, true, true);
	}

	@Override
	public boolean hasSuggestions() {
		return true;
	}

	@Override
	public String[] getSuggestions(String word, String language) {
		if (isReady()) {
			try {
				if (ensureLanguage(language, true, true)) {
					// Entries are copied by index into an array sized by suggestions.d(); null
					// means not ready or no resolvable language.
					u suggestions = new u(16);
					dictionary.b(word, suggestionCount, suggestionStrategy, suggestions);
					String[] result = new String[suggestions.d()];
					for (int i = 0; i < suggestions.d(); i++) {
						result[i] = suggestions.b(i);						
					}
					return result;
				}
				return null;
			} catch (Exception ex) {
				log.throwable(ex);
				throw new RuntimeException("Unable to retrieve suggestions.", ex);
			}
		}
		return null;
	}

	@Override
	public int allowsSuggestionLearning() {
		return 0;
	}

	@Override
	public void learnSuggestion(String word, String language, String suggestion, int scope) {
	}

	@Override
	public void unlearnSuggestion(String word, String language, String suggestion, int scope) {
	}

	@Override
	public boolean setLanguage(String language) {
		return switchLanguage(language);
	}

	@Override
	public String getLanguage() {
		if (currentLanguageOverride != null) {
			return currentLanguageOverride;
		}
		return activeLanguage == null ? defaultLanguage : activeLanguage;
	}

	private Properties loadProperties(Object source) {
		try {
			Properties result = new Properties();
			// URL sources open through ResourceLoader; anything else is cast to String and read as
			// a file path. Any failure, including a source of another type, is logged and yields
			// null, which callers hand to the ab constructor.
			if (source instanceof URL) {
				result.load(ResourceLoader.openStream((URL)source, true, null));
			} else {
				result.load(new FileInputStream((String)source));
			}
			t.b(560681561);
		
			return result;
		} catch (Exception ex) {
			log.throwable(ex);
			return null;
		}
	}

	private void activateLanguage(String language) {
		// An already-active language is a no-op, and one without a "languages_url" entry leaves
		// all state unchanged; cache-saving failures are only logged.
		if(activeLanguage != null && activeLanguage.equals(language)) {
			return;
		}
		// Element 0 is the properties source and element 1 the base path for both dictionary and
		// user file.
		Object[] ld = (Object[])((HashMap)settings.get("languages_url")).get(language);
		if (ld != null) {
			String mime = (String)((HashMap)settings.get("languages_dict")).get(language);
			String cacheVersion = (String)((HashMap)settings.get("languages_version")).get(language);
			
			try {
				component.checkAndSaveCache("wintertree", language, mime, cacheVersion, true);
			} catch (Exception ex) {
				log.throwable(ex);
			}
			dictionary = getDictionary(language, ld, true);
			activeLanguage = language;
			
			// add user dictionary
			addUserDictionary(ld[1].toString());
		}
	}

	private boolean ensureLanguage(String language, boolean useOverride, boolean respectParents) throws IOException {
		// With an override set and useOverride true, the override's dictionary is already loaded,
		// so true returns without switching. Otherwise empty fails, while null or an unsupported
		// code goes to findParentLanguage: with languages {"en"}, "en-GB" resolves to "en" and
		// null to the default language.
		if (currentLanguageOverride == null || !useOverride) {			
			if (language != null && language.length() == 0) {
				language = null;
			} else if (!isSupportedLanguage(language)) {
				if (respectParents) {
					language = findParentLanguage(language);
				} else {
					language = null;
				}
			}
			if (language == null) {
				return false;
			}
			switchToLanguage(language, true);
		}
		return true;
	}

	/**
	 * Resolves the language and routes by scope as learnWord does, calling b where learnWord calls
	 * c.
	 */
	private void removeWord(String word, String language, int scope, boolean useOverride, boolean respectParents) {
		if (dictionary != null && word != null && word.length() > 0) {
			try {
				if (ensureLanguage(language, useOverride, respectParents)) {		
					if(scope == 2) {
						getUserDictionary().b(word);
					} else {						
						dictionary.j().b(word);
					}
				}
			} catch (Exception ex) {
				log.throwable(ex);
				throw new RuntimeException("Unable to unlearn word.", ex);
			}
		}		
	}

	//-- Private implementation ----------------------------------------------------------------------------------------

	private boolean isReady() {
		return dictionary != null;
	}

	private boolean isSupportedLanguage(String language) {
		// Exact, case-sensitive match; null and empty give false, and a non-empty language needs
		// the "languages" setting present.
		if (language != null) {
			String[] languages = (String[])settings.get("languages");
			if (language.length() > 0) {
				for (int i = 0; i < languages.length; i++) {
					if (language.equals(languages[i])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private String findParentLanguage(String language) {
		// Scans from the end so the longest prefix wins: with {"de", "de_CH"}, "de_CH-x" yields
		// "de_CH" before "de" is tried. Because i stays above 0, the empty prefix is never tested.
		// Null or empty input yields defaultLanguage, and no supported prefix yields null.
		if (language != null && language.length() > 0) {
			// try ever shorter prefixes cut at '_' or '-' separators
			for (int i = language.length() - 1; i > 0; i--) {
				char separator = language.charAt(i);
				if (separator == '_' || separator == '-') {
					String parent = language.substring(0, i);
					if (isSupportedLanguage(parent)) {
						return parent;
					}
				}
			}
			return null;
		}
		return defaultLanguage;
	}

	private void switchToLanguage(String language, boolean useCache) throws IOException {
		// isReady keeps a failed construction from ever switching; an empty or already-active
		// language also returns at once.
		if (language != null && language.length() > 0 && isReady() && !language.equals(activeLanguage)) {
			Object[] ld = (Object[])((HashMap)settings.get("languages_url")).get(language);
			if (ld != null) {
				String mime = (String)((HashMap)settings.get("languages_dict")).get(language);
				String cacheVersion = (String)((HashMap)settings.get("languages_version")).get(language);
				
				try {
					component.checkAndSaveCache("wintertree", language, mime, cacheVersion, true);
				} catch (Exception ex) {
					log.throwable(ex);
				}
				
				dictionary = getDictionary(language, ld, useCache);
				activeLanguage = language;
				
				// add user dictionary
				addUserDictionary(ld[1].toString());
			}
		}
	}

	private ab getDictionary(String language, Object[] ld, boolean useCache) {
		// A hit is returned, and the get marks it recently used. With capacity 2 holding "en" and
		// "de", and "en" read last, a miss on "fr" evicts "de"; with useCache false the new
		// dictionary is not stored.
		ab result = dictionaryCache.get(language);
		if (result == null) {
			result = new ab(
						loadProperties(ld[0]),
						(String)null,
						(String)null,
						(String)ld[1],
						(String)ld[1]
					);
			if (useCache) {
				if (dictionaryCache.size() >= cacheCapacity) {
					String key = dictionaryCache.keySet().iterator().next();
					dictionaryCache.remove(key);
				}				
				dictionaryCache.put(language, result);
			}
		}
		return result;
	}

	private boolean hasDictionary() {
		return dictionary != null;
	}
	
	private bb getUserDictionary() {
		// Prefers the first element of h(); otherwise takes the last element of d(), where
		// addUserDictionary appends, and casts it on the assumption that it is a bb.
		if(dictionary.h() != null) {
			return dictionary.h()[0];
		}
		v[] dicts = dictionary.d();
		return (bb)dicts[dicts.length-1];
	}

	public Log getLog() {
		return log;
	}

	public String getDefaultLanguage() {
		return defaultLanguage;
	}

	public String getCurrentLanguage() {
		return currentLanguageOverride;
	}

	public boolean setDefaultLanguage(String language) {
		if (language == null) {
			return false;
		}
		if (isSupportedLanguage(language)) {
			defaultLanguage = language;
			return true;
		}
		return false;
	}

	public boolean switchLanguage(String language) {
		try {
			// Null clears the override and returns to the default language; an unsupported
			// language returns false with the override untouched. If the switch throws, the
			// override set just before it stays in place while false is returned.
			if (language == null) {
				currentLanguageOverride = language;
				switchToLanguage(defaultLanguage, true);
				return true;
			} if (!isSupportedLanguage(language)) {
				return false;
			}
			currentLanguageOverride = language;
			switchToLanguage(currentLanguageOverride, true);
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			log.throwable(ex);
			return false;
		}
	}
}
