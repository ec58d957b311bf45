package com.dallator.eong.thesaurus;

import com.eltefen.Dictionary;
import com.eltefen.StoreGroup;
import com.eltefen.Thesaurus2;
import com.eltefen.ThesaurusFile;
import com.eltefen.ThesaurusSettings;
import com.b.d.t;
import com.dallator.eong.JXMLComponentExt;
import com.dallator.eong.util.ResourceLoader;
import com.dallator.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * Thesaurus lookup backed by a thesaurus store group.
 */
public class ThesaurusEngine implements ThesaurusLookup {

    /**
     * The log.
     */
    private Log log = new Log();

    /**
     * The settings map
     */
    private HashMap<String, Object> settings;

    /**
     * Current component.
     */
    private JXMLComponentExt component = null;

    /**
     * The main storegroup to access
     */
    private StoreGroup dictionary = null;

    /**
     * Default language is local language as default.
     */
    private String defaultLanguage = Locale.getDefault().getLanguage();

    /**
     * Current loaded language is no language per default.
     */
    private String currentLanguage = "";

    /**
     * Set to null if auto language check is disabled, otherwise contains the requested language.
     */
    private String requestedLanguage = null;

    private static final String cacheName = "wintertree";

    /**
     * Creates a new thesaurus multiplexer with installed languages.
     *
     * @param settings     The settings.
     * @param component    The component.
     */
    public ThesaurusEngine(HashMap<String, Object> settings, JXMLComponentExt component) {
    	this.settings = settings;
    	this.component = component;

	    try {
		    // This call runs before the store group is created and is kept ahead of every other
		    // step.
		    ThesaurusSettings.setLimit(1134187097);

	        // create the storegroup instance
	        dictionary = new StoreGroup();

	        // get properties
	        Object properties = settings.get("propertiesurl");
	        Properties props = loadProperties(properties);

	        Dictionary mainThesaurus;
	        ThesaurusFile userThesaurus;

		    String basePath = (String)settings.get("default_basepath");
		    // Without a base path the main thesaurus is read from the properties URL and the user
		    // thesaurus starts empty; with one, both are files under that path.
		    if (basePath == null) {
			    URL thesaurusUrl = new URL(props.getProperty("MainThesaurusFile"));
			    mainThesaurus = new Dictionary(ResourceLoader.openStream(thesaurusUrl, true, null));
			    userThesaurus = new ThesaurusFile();
		    } else {
			    mainThesaurus = new Dictionary(basePath + props.getProperty("MainThesaurusFile"));
			    userThesaurus = new ThesaurusFile(basePath + props.getProperty("UserThesaurusFile"));
		    }

	        // assemble the storegroup list
	        Thesaurus2[] dicts = new Thesaurus2[2];
	        dicts[0] = mainThesaurus;
	        dicts[1] = userThesaurus;

	        // assign the list to the storegroup
	        dictionary.setStores(dicts);

	        // finally remember the loaded language
	        currentLanguage = (String)settings.get("current_language");
	    } catch (Exception e) {
	        String targetLanguage = (String)settings.get("current_language");

	        log.throwable(e);
	    }
    }

    /**
     * returns a vector of synonyms for the specified word in the given language
     */
    @Override
    public Vector getSuggestions(String word, String language) {
	if (isLoaded()) {
	    try {
	        if (!ensureLanguage(language, true, true)) {
			return null;
	        }

		// build the top level result array vector holding the categories
		Vector ret = new Vector();

		// lookup synonym categories
		Enumeration cats = dictionary.getCategoriesOf(word);

		// run through all the categories and add them
		while (cats.hasMoreElements()) {
		    String category = (String) cats.nextElement();

		    // build the vector holding the synonyms of the current category
		    Vector catnams = new Vector();

		    // add category as first element to it
		    catnams.add(0, category);

		    // lookup synonyms for this category
		    Enumeration syns = dictionary.getSynonyms(category);

		    // run through the synonyms and add them
		    while (syns.hasMoreElements()) {
		        catnams.addElement((String) syns.nextElement());
		    }

		    // add category array to result vector
		    ret.addElement(catnams);
		}
		return ret;
	    } catch (Exception e) {
	        log.throwable(e);
		// Lookup failures are logged and rethrown unchecked, so callers must catch them.
		throw new RuntimeException("Unable to retrieve suggestions.", e);
	    }
	} else {
	    return null;
	}
    }

    /**
     * Sets current language. Handles explicit requests by disabling auto lookup.
     */
    public boolean trySetLanguage(String language) {
	    try {
            if (language == null) {
                // A null request clears the explicit language, re-enabling automatic switching,
                // and falls back to the default language.
                requestedLanguage = language;
                switchLanguage(defaultLanguage);
                return true;
            }

            if (!isSupportedLanguage(language)) {
                return false;
            }
            // explicit requests override auto language detection
            requestedLanguage = language;
            switchLanguage(language);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
    		log.throwable(e);
    		return false;
        }
    }

    @Override
    public boolean setLanguage(String language) {
	    return trySetLanguage(language);
    }


    /**
     * Returns the available top category names.
     */
    @Override
    public Enumeration getCategories(String word, String language) {
	    if (isLoaded()) {
            try {
                if (!ensureLanguage(language, true, true)) {
                    return null;
                }

                // lookup synonym categories for the data subset
                return dictionary.getCategoriesOf(word);
            } catch (Exception e) {
            log.throwable(e);
            throw new RuntimeException("Unable to retrieve category names.", e);
            }
        }
        return null;
    }

    /**
     * Returns the antonym of a word.
     */
    @Override
    public String getAntonym(String word, String language) {
        if (isLoaded()) {
            try {
                if (!ensureLanguage(language, true, true)) {
                    return null;
                }
                return dictionary.getAntonym(word);
            } catch (Exception e) {
                log.throwable(e);
                throw new RuntimeException("Unable to retrieve category antonym.", e);
            }
        }
        return null;
    }

    /**
     * Returns the synomnyms of a category.
     */
    @Override
    public Enumeration getSynonyms(String synoCategoryName, String language) {
        if (isLoaded()) {
            try {
    	        if (!ensureLanguage(language, true, true)) {
    		    return null;
    	    }
    	    return dictionary.getSynonyms(synoCategoryName);
    	} catch (Exception e) {
            log.throwable(e);
    	    throw new RuntimeException("Unable to retrieve synonyms.", e);
    	}
        } else {
            return null;
        }
    }

    // Module specific help routines, not part of the interface

    /**
     * Loads the properties from url or file.
     */
    private Properties loadProperties(Object propertiesResource) {
	    try {
	        Properties props = new Properties();
	        InputStream propStream = null;
	        if (propertiesResource instanceof URL) {
		    propStream = ResourceLoader.openStream(((URL)propertiesResource), true, null);
	        } else {
		    propStream = new FileInputStream((String)propertiesResource);
	        }
	        props.load(propStream);
	        propStream.close();
            t.b(560681561);
	        return props;
	    } catch(Exception e) {
	        log.throwable(e);
	    }
	    return null;
    }

    /**
     * Caches them and switches language.
     */
    private void switchLanguage(String language) {
        // check if the language changed
 	    if (language == null || language.length() <= 0 || isLoaded() != true || currentLanguage.equals(language)) {
        	// we do not switch language so just return
            return;
        }

        // get array listing with the languages
        HashMap lanurls = (HashMap)settings.get("languages_url");

        // Each language entry holds the properties resource at index 0 and an optional base URL at
        // index 1; languages without an entry are ignored silently.
        Object[] loader = (Object[])lanurls.get(language);

        if (loader != null) {
            // get language filename
            HashMap languages = (HashMap)settings.get("languages_dict");
            String filename = (String)languages.get(language);

            // get language version
            HashMap versions = (HashMap)settings.get("languages_version");
            String version = (String) versions.get(language);

            // cache lookup procedure and caching
            try {
                // The cache is checked and saved before the new store group is built, and the old
                // store group is kept until the new one has loaded.
                component.checkAndSaveCache(cacheName, language, filename, version, false);
            	// create the storegroup instance
        	    StoreGroup group = new StoreGroup();

        	    Properties props = loadProperties(loader[0]);

                URL baseUrl = (URL)loader[1];

        	    Dictionary mainThesaurus;
        	    ThesaurusFile userThesaurus;

        	    if (baseUrl != null) {
        	        URL thesaurusUrl = new URL(baseUrl, props.getProperty("MainThesaurusFile"));

        			mainThesaurus = new Dictionary(ResourceLoader.openStream(thesaurusUrl, true, null));
        			userThesaurus = new ThesaurusFile();
        	    } else {
        			mainThesaurus = new Dictionary(props.getProperty("MainThesaurusFile"));
                    userThesaurus = new ThesaurusFile(props.getProperty("UserThesaurusFile"));
        	    }

        	    // assemble the storegroup list
        	    Thesaurus2[] dicts = new Thesaurus2[2];
        	    dicts[0] = mainThesaurus;
        	    dicts[1] = userThesaurus;

        	    // assign the list to the storegroup
        	    group.setStores(dicts);
        	    dictionary = group;

        	    // finally remember the loaded language
        	    currentLanguage = language;
    	    } catch(Exception e) {
                log.throwable(e);
                throw new RuntimeException("Unable to switch language.", e);
    	    }
        }
    }

    /**
     * Returns true if the dictionary is loaded.
     */
    private boolean isLoaded()
    {
	    return dictionary != null;
    }

    /**
     * Ensures that language is valid. Uses exact match or, if permanent is true, the prefix found by
     * findLanguagePrefix. Does nothing if fuzzy is true and a language was requested explicitly.
     * @return true if language was set, false if no language could be found.
     */
    private boolean ensureLanguage(String language, boolean fuzzy, boolean permanent) throws IOException {
        // Matching runs only when no language was requested explicitly or fuzzy matching is off.
        if (requestedLanguage == null || !fuzzy) {
            // use exact match
            if (!isSupportedLanguage(language)) {
                if (permanent) {
                    // An unsupported language falls back to its prefix, e.g. "en_US" becomes "en"
                    // if "en" is supported.
                    language = findLanguagePrefix(language);
                } else {
                    language = null;
                }
            }
            if (language == null) {
                return false;
            }
            switchLanguage(language);
        }
        return true;
    }

    /**
     * Returns if language is supported.
     */
    private boolean isSupportedLanguage(String language) {
        if (language != null) {
    		// get array listing with the languages
            String[] languages = (String[])settings.get("languages");

    		if (language.length() > 0) {
    		    for (int i = 0; i < languages.length; ++i) {
    			    if (language.equals(languages[i])) {
    			        return true;
    			    }
    		    }
    		}
       }
       return false;
    }

    /**
     * Returns the part of the language before the first '_' or '-' delimiter if
     * it is a supported language, or the default language for a null or empty language.
     */
    private String findLanguagePrefix(String language) {
        String result;

    	// A null or empty language maps to the default language, which is not itself checked for
    	// support.
    	if ((language != null && language.length() > 0) != true) {
    	    result = defaultLanguage;
    	    return result;
    	}

        result = null;

    	for(int i = 0; i < language.length(); i++) {
    	    // perform fuzzy lookup
    	    if(language.charAt(i) == '_' || language.charAt(i) == '-') {
    		    String prefix = language.substring(0, i);
    		    if (isSupportedLanguage(prefix)) {
    		        return prefix;
    		    }
    		    // Only the part before the first delimiter is tried; "de-CH-x" checks "de" alone.
    		    break;
    	    }
    	}

    	return result;
    }
}
