/*
 * Holds one editor's settings: JSON text passed to loadConfig, or an object passed to setConfig,
 * is stored and then copied by applyConfig into typed fields, which the rest of the program reads
 * through getters. Spell-checker and thesaurus settings become nested maps of engine name to
 * language to a small map of dictionary path and version, and the default-language lookups pick
 * the first engine and language in configuration order. Each configuration section is parsed in
 * its own try block, so a bad section logs an error and leaves the other sections applied.
 * Applying a second configuration only changes what it names; every other field keeps its earlier
 * value. License checking runs separately through initLicense, which can prepare a timer that
 * later disables the editor and replaces its content with a notice panel.
 */
package com.dallator.eong;

import com.dallator.eong.dialog.InfoDialog;
import com.dallator.eong.license.LicenseKey;
import com.dallator.util.url.URLManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorConfiguration {


	/**
	 * Wrapped around a section key by logParseError; for the key "thesaurus" the logged text is
	 * Failed to parse config: Section ["thesaurus"].
	 */
	private static final String SECTION_ERROR_PREFIX = "Failed to parse config: Section [\"";
	private static final String SECTION_ERROR_SUFFIX = "\"].";

	/**
	 * Configuration keys are all lower case and are looked up exactly as written, since JSONObject
	 * keys are case-sensitive.
	 */
	private static final String KEY_AUTO_ADD_STYLE_TEMPLATE_ACTIONS = "autoadddefaultstyletemplateactions";

	private static final String KEY_DEFAULT_FONT = "defaultfont";

	private static final String KEY_ENABLE_FONT_FALLBACK = "enablefontfallback";

	/**
	 * Only the values "fragment" and "document" are recognised under this key; applyConfig turns
	 * them into the DOCUMENT_MODE_* constants below.
	 */
	private static final String KEY_DOCUMENT_MODE = "documentmode";
	private static final String VALUE_FRAGMENT = "fragment";
	private static final String VALUE_DOCUMENT = "document";

	private static final String KEY_ENABLE_IN_PLACE_TOOLBAR = "enableinplacetoolbar";

	private static final String KEY_ENABLE_USER_PREFERENCES = "enableuserpreferences";

	private static final String KEY_PAGE_MODE = "pagemode";

	private static final String KEY_NUMERIC_CHARACTER_REFERENCES = "numericcharacterreferences";

	private static final String KEY_SHOW_MARKERS = "showmarkers";

	private static final String KEY_SHOW_TABLE_GRID = "showtablegrid";

	private static final String KEY_SHOW_CONTAINER_GRID = "showcontainergrid";

	private static final String KEY_ZOOM_MODE = "zoommode";

	private static final String KEY_AUTO_CORRECT = "autocorrect";
	private static final String KEY_CORRECTORS = "correctors";

	private static final String KEY_AUTO_HYPERLINKING = "autohyperlinking";

	private static final String KEY_CELL_START_UPPERCASE = "cellstartuppercase";
	private static final String KEY_EXPRESSION_REPLACER = "expressionreplacer";

	private static final String KEY_SENTENCE_START_UPPERCASE = "sentencestartuppercase";
	private static final String KEY_WORD_START_CAPS_LOCK = "wordstartcapslock";

	private static final String KEY_CHARACTER_COUNTER = "charactercounter";

	private static final String KEY_FILE_MANAGEMENT = "filemanagement";
	private static final String KEY_CONVERT = "convert";
	private static final String KEY_MAX_SIZE = "maxsize";
	private static final String KEY_ON_CONVERT_FINISHED = "onconvertfinished";

	private static final String KEY_PRESET_SYMBOLS = "presetsymbols";
	private static final String KEY_SPELL_CHECKER = "spellchecker";
	private static final String KEY_THESAURUS = "thesaurus";

	private static final String KEY_BACKGROUND_COLOR = "backgroundcolor";
	private static final String KEY_FONT_FAMILY = "fontfamily";
	private static final String KEY_FONT_SIZE = "fontsize";
	private static final String KEY_FOREGROUND_COLOR = "foregroundcolor";
	private static final String KEY_SOURCE_VIEW = "sourceview";

	private static final String KEY_AUTO_SAVE = "autosave";
	private static final String KEY_DESTINATION = "destination";
	private static final String KEY_INTERVAL = "interval";
	private static final String KEY_METHOD = "method";

	private static final String KEY_STYLE_TEMPLATE_PROVIDERS = "styletemplateproviders";
	private static final String KEY_AUTHOR_SHEET = "authorsheet";
	private static final String KEY_USER_SHEET = "usersheet";

	private static final String KEY_ENABLED = "enabled";

	private static final String KEY_LANGUAGES = "languages";

	private static final String KEY_ENGINE = "engine";

	private static final String KEY_DICTIONARY = "dictionary";

	private static final String KEY_LANGUAGE = "language";

	private static final String KEY_OPTIONS = "options";

	private static final String KEY_VERSION = "version";

	private static final String KEY_AUTOMATIC_CANVAS_SIZE = "automaticcanvassize";

	private static final String KEY_CACHE_CAPACITY = "cachecapacity";

	private static final String KEY_DEFAULT_LANGUAGE = "defaultlanguage";

	private static final String KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES = "enabledefaultparagraphstyles";

	private static final String KEY_ENABLE_STYLE_TEMPLATE_PANEL = "enablestyletemplatepanel";

	private static final String KEY_ENABLE_PAGE_COUNT_AREA = "enablepagecountarea";

	private static final String KEY_ENABLE_DOCUMENT_PALETTE = "enabledocumentpalette";

	private static final String KEY_OEM_SERVLET_PATH = "oemservletpath";

	private static final String KEY_PRESET_CORRECTIONS = "presetcorrections";

	private static final String KEY_REQUEST_FOCUS_ON_LOAD = "requestfocusonload";

	private static final String KEY_FILTER = "filter";
	private static final String KEY_ANCHOR_NAME = "anchorname";

	private static final String KEY_FONT_SETTINGS = "fontsettings";
	private static final String KEY_USE_SYSTEM_FONTS = "usesystemfonts";
	private static final String KEY_FONT_LIST = "fontlist";
	private static final String KEY_FAMILY = "family";
	private static final String KEY_DISPLAY_NAME = "displayname";

	private static final String KEY_SPECIAL_CHARACTER_DIALOG = "specialcharacterdialog";
	private static final String KEY_UNICODE_BLOCKS = "unicodeblocks";
	private static final String KEY_CUSTOM_CHARACTERS = "customcharacters";

	/**
	 * Stripped from colour values in the sourceview section, so "#FF0000" is stored as "FF0000".
	 */
	private static final String HASH_PREFIX = "#";

	public static final String PARAM_BASE_URL = "base-url";

	public static final String LOG_LEVEL_INFO = "INFO";

	public static final String PARAM_LOAD_URL = "load-url";

	/**
	 * These are the values held in documentMode, distinct from the "fragment" and "document"
	 * strings that appear in the JSON.
	 */
	public static final String DOCUMENT_MODE_FRAGMENT = "document-mode-fragment";
	public static final String DOCUMENT_MODE_DOCUMENT = "document-mode-document";

	public static final String DOCUMENT_MODE_DEFAULT = DOCUMENT_MODE_DOCUMENT;

	public static final String KEY_CONTAINER_ELEMENTS = "containerelements";

	public static final String EVENT_CHARACTER_COUNT_CHANGED = "ONCHARACTERCOUNTCHANGED";
	public static final String EVENT_DOCUMENT_LOADED = "ONDOCUMENTLOADED";
	public static final String EVENT_EDITOR_LOADED = "ONEDITORLOADED";
	public static final String EVENT_PASTE = "ONPASTE";

	public static final String EVENT_CHANGE_ACCEPTED = "ONCHANGEACCEPTED";
	public static final String EVENT_CHANGE_REJECTED = "ONCHANGEREJECTED";
	public static final String EVENT_COMPARISON_MODE_STARTED = "ONCOMPARISONMODESTARTED";
	public static final String EVENT_COMPARISON_MODE_ENDED = "ONCOMPARISONMODEENDED";
	public static final String EVENT_ALL_CHANGES_ACCEPTED = "ONALLCHANGESACCEPTED";
	public static final String EVENT_ALL_CHANGES_REJECTED = "ONALLCHANGESREJECTED";

	public static final String EVENT_CARET_UPDATE = "ONCARETUPDATE";


	private Editor editor = null;

	/**
	 * Starts as an empty object, so getConfig and getConfigKey have something to return before any
	 * configuration is loaded.
	 */
	private JSONObject config = new JSONObject();

	/**
	 * Engine name to a map of language to {"dictionary", "version"}. Each engine's map also holds
	 * a "cachecapacity" entry whose value is a plain String or null. Insertion order is kept, so
	 * the first engine in the configuration is the one getFirstSpellEngine returns.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>> spellCheckers = new LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>>();

	/**
	 * Same layout as spellCheckers, but with no cache capacity entry.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>> thesauri = new LinkedHashMap<String, LinkedHashMap<String, HashMap<String, String>>>();

	/**
	 * Used by getResolvedBaseUrl only when baseUrl is null.
	 */
	private String defaultBaseUrl = null;

	/**
	 * Takes priority over defaultBaseUrl when the base URL is resolved.
	 */
	private String baseUrl = null;

	private String logLevel = LOG_LEVEL_INFO;

	private String loadUrl = null;

	private String documentUrl = null;

	private String saveUrl = null;

	/**
	 * Null means the empty-text feature is off; setEmptyTextEnabled switches between null and a
	 * string, and setEmptyText changes the string only while it is on.
	 */
	private String emptyText;

	private String documentMode = DOCUMENT_MODE_DEFAULT;

	private JSONObject actionConfig = null;

	private boolean persistChanges = true;

	private String defaultFont = "";

	private boolean fontFallbackEnabled = true;

	private String userName = "";

	private String userId = "";

	private String sessionId = "";

	private boolean showRuler = false;

	private boolean containerGrid = false;

	private boolean showTableGrid = false;

	private boolean showMarkers = false;

	private boolean showFooter = false;

	/**
	 * 0 by default, 1 for "singlesided", 2 for "doublesided"; see setPageMode.
	 */
	private int pageMode = 0;

	/**
	 * 1 stands for inline comments and 2 for bubbles; every other input to setCommentMode also
	 * gives 1.
	 */
	private int commentMode = 1;

	private boolean autoSpellCheck = true;

	private boolean readOnly = false;

	private boolean useAuthorSheets = true;

	private boolean useUserSheets = false;

	private String licenseFile = null;

	private LicenseKey license = null;

	private String rootPath = "";

	private String fallbackText = "";

	/**
	 * Set to false only by the demo timer's action; there is no public setter.
	 */
	private boolean interactive = true;

	/**
	 * Read and written through setEditorWidth and getEditorWidth.
	 */
	private int thumbnailSize = 0;

	/**
	 * Read and written through setEditorHeight and getEditorHeight.
	 */
	private int scale = 0;

	private boolean automaticCanvasSize = false;

	private boolean pageCountAreaEnabled = false;

	private boolean inPlaceToolbarEnabled = false;

	private boolean userPreferencesEnabled = true;

	private boolean requestFocusOnLoad = true;

	/**
	 * 30000 milliseconds, which is 30 seconds, until setTimeoutMillis parses a new value.
	 */
	private long timeoutMillis = 30000;

	private int fontSize = 12;

	private String fontFamily = "Courier New";

	/**
	 * Both colours are kept as hex digits without a leading '#'.
	 */
	private String backgroundColor = "FFFFFF";

	private String foregroundColor = "000000";

	private Timer timer;

	private boolean autoSaveEnabled = false;

	private String autoSaveMethod = "";

	private String autoSaveDestination = "";

	/**
	 * Replaced only by a positive interval; see setAutoSaveInterval.
	 */
	private int autoSaveInterval = 10;

	private boolean autoCorrectEnabled = false;

	private boolean sentenceStartUppercase = true;

	private boolean cellStartUppercase = true;

	private boolean wordStartCapsLock = true;

	private boolean autoHyperlinking = true;

	private boolean expressionReplacer = true;

	private boolean autoAddDefaultStyleTemplateActions = true;

	private String specialCharacterText = "";

	/**
	 * Stays null until the configuration has a presetsymbols array.
	 */
	private char[] presetSymbols = null;

	private String defaultLanguage = null;

	private boolean defaultParagraphStylesEnabled = true;

	private boolean styleTemplatePanelEnabled = false;

	private boolean documentPaletteEnabled = false;

	private int zoomMode = 0;

	private boolean numericCharacterReferences = false;

	private boolean characterCounterEnabled = false;

	private boolean sourceViewEnabled = true;

	/**
	 * Free-form name/value pairs set at run time; applyConfig never touches them.
	 */
	private HashMap<String, String> properties = new HashMap<String, String>();

	private JSONObject presetCorrections = null;

	private boolean anchorName = false;

	private String[] containerElements;

	/**
	 * applyConfig adds to this set and never clears it, so blocks from an earlier configuration
	 * stay when a new one is applied.
	 */
	private HashSet<String> unicodeBlocks = new HashSet<String>();

	private JSONArray customCharacters = null;

	/**
	 * Stays null until a filemanagement entry with a non-null "convert" value is parsed.
	 */
	private HashMap<String, String> fileManagementSettings = null;

	/**
	 * Font family mapped to display name, built from fontsettings.fontlist; stays null unless such
	 * a list is given.
	 */
	private HashMap<String, String> fontMappings = null;

	private boolean useSystemFonts = false;

	/**
	 * Section key mapped to either a parsed JSONObject or the raw string, whichever addSection
	 * could produce.
	 */
	JSONObject sections = new JSONObject();

	/**
	 * Tries to parse the section as a JSON object first; if that fails, the raw text is stored
	 * instead. A null section is ignored, and an existing entry under the same key is replaced.
	 */
	void addSection(String key, String section) {
		if (null != section) {
			try {
				sections.put(key, new JSONObject(section));
			} catch (JSONException ex) {
				try {
					sections.put(key, section);
				} catch (JSONException ex2) {
				}
			}
		}
	}

	public JSONObject getSections() {
		return sections;
	}

	/**
	 * applyConfig runs straight away, so the typed getters reflect the new object as soon as this
	 * returns.
	 */
	public void setConfig(JSONObject config) {
		this.config = config;
		applyConfig();
	}

	public JSONObject getConfig() {
		return config;
	}

	/**
	 * Returns the configuration as JSON text, the form that loadConfig reads back; the content
	 * cache keeps it with the document.
	 */
	public String getConfigKey() {
		return config.toString();
	}

	public EditorConfiguration(Editor editor) {
		this.editor = editor;
	}

	/**
	 * On a parse error the stack trace is printed and the previous configuration and fields stay
	 * as they were.
	 */
	public void loadConfig(String configString) {
		// One character is cut from each end when the text starts with '(', so "({"a":1})" becomes
		// {"a":1}; the last character is removed whatever it is.
		if (configString.startsWith("(")) {
			configString = configString.substring(1, configString.length() - 1);
		}

		JSONObject oConfig = null;
		try {
			// The HTML entity &#39; is turned back into an apostrophe before parsing, so single
			// quotes escaped for HTML still reach the parser as quotes.
			configString = configString.replaceAll("&#39;", "\'");
			oConfig = new JSONObject(configString);
			this.setConfig(oConfig);

			// Logged after setConfig, so a parse failure logs nothing here; toString(4) indents
			// the JSON by four spaces.
			editor.getLogger().finest(oConfig.toString(4));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Drops the reference after stopping, so a second call finds null and does nothing.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	public void setDefaultBaseUrl(String defaultBaseURL) {
		editor.getLogger().config("defaultBaseURL set to " + defaultBaseURL);
		this.defaultBaseUrl = defaultBaseURL;
	}

	public String getResolvedBaseUrl() {
		if (baseUrl != null) {
			try {
				return new URL(editor.getCodeBase(), baseUrl).toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return baseUrl;
			}
		} else if (defaultBaseUrl != null) {
			try {
				return new URL(editor.getCodeBase(), defaultBaseUrl).toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return defaultBaseUrl;
			}
		}

		return editor.getCodeBase().toString();
	}

	public boolean isCharacterCounterEnabled() {
		return characterCounterEnabled;
	}

	public boolean isSourceViewEnabled() {
		return sourceViewEnabled;
	}

	public boolean isDefaultParagraphStylesEnabled() {
		return defaultParagraphStylesEnabled;
	}

	public void setDefaultParagraphStylesEnabled(boolean b) {
		this.defaultParagraphStylesEnabled = b;
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public void removeProperty(String name) {
		if (properties.containsKey(name)) {
			properties.remove(name);
		}
	}

	public String getProperty(String name) {
		if (properties.containsKey(name)) {
			return properties.get(name);
		} else {
			return null;
		}
	}

	public void setCharacterCounterEnabled(boolean b) {
		characterCounterEnabled = b;
	}

	public void setSourceViewEnabled(boolean b) {
		sourceViewEnabled = b;
	}

	public String getDefaultBaseUrl() {
		return defaultBaseUrl;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public boolean isNumericCharacterReferences() {
		return numericCharacterReferences;
	}

	public void setNumericCharacterReferences(boolean numCharRefs) {
		this.numericCharacterReferences = numCharRefs;
	}

	public void setBaseUrl(String baseURL) {
		this.baseUrl = baseURL;
	}

	public void setLogLevel(String logLevel) {
		editor.getLogger().config("LogLevel set to " + logLevel);
		this.logLevel = logLevel;
	}

	/**
	 * Installs the manager as the view root's URL stream handler; getUrlManager reads it back from
	 * there rather than from a field of this class.
	 */
	public void setUrlManager(URLManager urlManager) {
		editor.getXMLComponent().getViewRoot().setURLStreamHandler(urlManager);
	}

	/**
	 * The view root starts with the engine's default handler; until a URLManager is set there is
	 * none, and null is returned.
	 */
	public URLManager getUrlManager() {
		URLStreamHandler handler = editor.getXMLComponent().getViewRoot().getURLStreamHandler();
		return handler instanceof URLManager ? (URLManager) handler : null;
	}

	/**
	 * Turning it off discards the text. Turning it on keeps any existing text, or starts from ""
	 * when there was none.
	 */
	void setEmptyTextEnabled(boolean b) {
		if (!b) {
			emptyText = null;
		} else if (null == emptyText) {
			emptyText = "";
		}
	}

	/**
	 * Ignored while the feature is off, because the null check runs first; when it is on, a null
	 * argument is stored as "".
	 */
	public void setEmptyText(String emptyText) {

		if (null == this.emptyText) {
			return;
		}

		if (null == emptyText) {
			emptyText = "";
		}

		this.emptyText = emptyText;
	}

	String getEmptyText() {
		return emptyText;
	}

	public void setDocumentUrl(String documentUrl) {
		this.documentUrl = documentUrl;
	}

	public void setLoadUrl(String loadUrl) {
		this.loadUrl = loadUrl;
	}

	/**
	 * Returns the value stored by setDocumentUrl.
	 */
	public String getStartEncoding() {
		return documentUrl;
	}

	/**
	 * Returns the value stored by setLoadUrl.
	 */
	public String getStartURL() {
		return loadUrl;
	}

	public void setSaveUrl(String saveUrl) {
		this.saveUrl = saveUrl;
	}

	/**
	 * Returns the value stored by setSaveUrl.
	 */
	public String getStartDocument() {
		return saveUrl;
	}

	public void setDocumentMode(String documentMode) {
		this.documentMode = documentMode;
	}

	public String getDocumentMode() {
		return documentMode;
	}

	/**
	 * getSpellLanguages never returns null, so an unknown engine falls through to an empty map and
	 * this returns null. The same holds for a language or dictionary key that is missing.
	 */
	public String getSpellDictionary(String engineName, String language) {
		if ((getSpellLanguages(engineName) != null)
				&& (getSpellLanguages(engineName).get(language) != null)
				&& (getSpellLanguages(engineName).get(language)
						.get(KEY_DICTIONARY) != null)) {
			return getSpellLanguages(engineName).get(language)
					.get(KEY_DICTIONARY);
		}
		return null;
	}

	public String getThesaurusDictionary(String engineName, String language) {
		if ((getThesaurusLanguages(engineName) != null)
				&& (getThesaurusLanguages(engineName).get(language) != null)
				&& (getThesaurusLanguages(engineName).get(language).get(
						KEY_DICTIONARY) != null)) {
			return getThesaurusLanguages(engineName).get(language).get(
					KEY_DICTIONARY);
		}
		return null;
	}

	/**
	 * Stores the given map itself under the engine name and replaces any earlier entry for that
	 * name; applyConfig passes clones here.
	 */
	public void putSpellChecker(
			String spellChecker,
			LinkedHashMap<String, HashMap<String, String>> languageAndDictionary) {
		this.spellCheckers.put(spellChecker, languageAndDictionary);
	}

	public void putThesaurus(
			String thesaurus,
			LinkedHashMap<String, HashMap<String, String>> languageAndDictionary) {
		this.thesauri.put(thesaurus, languageAndDictionary);
	}

	/**
	 * Same lookup as getSpellDictionary, but for the "version" entry.
	 */
	public String getSpellVersion(String engineName, String language) {
		if ((getSpellLanguages(engineName) != null)
				&& (getSpellLanguages(engineName).get(language) != null)
				&& (getSpellLanguages(engineName).get(language).get(KEY_VERSION) != null)) {
			return getSpellLanguages(engineName).get(language).get(KEY_VERSION);
		}
		return null;
	}

	public String getThesaurusVersion(String engineName, String language) {
		if ((getThesaurusLanguages(engineName) != null)
				&& (getThesaurusLanguages(engineName).get(language) != null)
				&& (getThesaurusLanguages(engineName).get(language).get(
						KEY_VERSION) != null)) {
			return getThesaurusLanguages(engineName).get(language).get(
					KEY_VERSION);
		}
		return null;
	}

	/**
	 * For a known engine this is the stored map, so changes made by the caller change the
	 * configuration. For an unknown engine a new empty map is returned and nothing is stored.
	 */
	public LinkedHashMap<String, HashMap<String, String>> getSpellLanguages(
			String engineName) {
		if (this.spellCheckers.get(engineName) != null) {
			return this.spellCheckers.get(engineName);
		}
		return new LinkedHashMap<String, HashMap<String, String>>();
	}

	public LinkedHashMap<String, HashMap<String, String>> getThesaurusLanguages(
			String engineName) {
		if (this.thesauri.get(engineName) != null) {
			return this.thesauri.get(engineName);
		}
		return new LinkedHashMap<String, HashMap<String, String>>();
	}

	/**
	 * Returns the first key in insertion order, which is the first engine registered, or null when
	 * there is none.
	 */
	public String getFirstSpellEngine() {
		Iterator<String> it = this.spellCheckers.keySet().iterator();
		if (it.hasNext()) {
			return it.next();
		}
		return null;
	}

	public String getFirstThesaurusEngine() {
		Iterator<String> it = this.thesauri.keySet().iterator();
		if (it.hasNext()) {
			return it.next();
		}
		return null;
	}

	/**
	 * Returns a language only when the first engine has a map. A non-empty defaultLanguage wins
	 * even if that engine has no dictionary for it; otherwise the engine's first key is used. With
	 * no engines, getFirstSpellEngine gives null and the map lookup for null gives null. Example:
	 * languages en and de with an empty defaultLanguage gives "en".
	 */
	public String getDefaultSpellLanguage() {
		LinkedHashMap<String, HashMap<String, String>> defaultDictionaries = this.spellCheckers
				.get(getFirstSpellEngine());
		if (defaultDictionaries != null) {
			if ((getDefaultLanguage() != null)
					&& (getDefaultLanguage().length() > 0)) {
				return getDefaultLanguage();
			} else {
				Iterator<String> it = defaultDictionaries.keySet().iterator();
				if (it.hasNext()) {
					return it.next();
				}
			}
		}
		return null;
	}

	/**
	 * Same rules as getDefaultSpellLanguage, applied to the first thesaurus engine.
	 */
	public String getDefaultThesaurusLanguage() {
		LinkedHashMap<String, HashMap<String, String>> defaultDictionaries = this.thesauri
				.get(getFirstThesaurusEngine());
		if (defaultDictionaries != null) {
			if ((getDefaultLanguage() != null)
					&& (getDefaultLanguage().length() > 0)) {
				return getDefaultLanguage();
			} else {
				Iterator<String> it = defaultDictionaries.keySet().iterator();
				if (it.hasNext()) {
					return it.next();
				}
			}
		}
		return null;
	}

	public String getDefaultLanguage() {
		return this.defaultLanguage;
	}

	public void setDefaultLanguage(String language) {
		this.defaultLanguage = language;
	}

	public boolean isAutoAddDefaultStyleTemplateActions() {
		return autoAddDefaultStyleTemplateActions;
	}

	/**
	 * Uses the same parenthesis stripping as loadConfig. If parsing fails, a severe message is
	 * logged and the previous actionConfig is kept.
	 */
	public void setActionConfig(String actionConfig) {
		if (actionConfig.startsWith("(")) {
			actionConfig = actionConfig.substring(1, actionConfig.length() - 1);
		}

		try {
			this.actionConfig = new JSONObject(actionConfig);
		} catch (JSONException e) {
			e.printStackTrace();
			this.editor.getLogger().severe(
					"The ActionConfig is not a valid JSONObject.");
		}
	}

	public void setAutomaticCanvasSize(boolean automaticcanvassize) {
		this.automaticCanvasSize = automaticcanvassize;
	}

	public boolean isAutomaticCanvasSize() {
		return this.automaticCanvasSize;
	}

	public void setInPlaceToolbarEnabled(boolean b) {
		this.inPlaceToolbarEnabled = b;
	}

	public void setAutoAddDefaultStyleTemplateActions(
			boolean autoAddStyleTemplates) {
		this.autoAddDefaultStyleTemplateActions = autoAddStyleTemplates;
	}

	public boolean isInPlaceToolbarEnabled() {
		return this.inPlaceToolbarEnabled;
	}

	public void setUserPreferencesEnabled(boolean b) {
		this.userPreferencesEnabled = b;
	}

	public boolean isUserPreferencesEnabled() {
		return this.userPreferencesEnabled;
	}

	public JSONObject getActionConfig() {
		return this.actionConfig;
	}

	public boolean isPersistChanges() {
		return persistChanges;
	}

	/**
	 * Stores its argument in the userName field; getContextMenuStyleSheet returns it.
	 */
	public void setContextMenuStyleSheet(String userName) {
		this.userName = userName;
	}

	public String getContextMenuStyleSheet() {
		return userName;
	}

	public String[] getContainerElements() {
		return containerElements;
	}

	public void setContainerElements(String[] containerElements) {
		this.containerElements = containerElements;
	}

	public HashSet<String> getUnicodeBlocks() {
		return unicodeBlocks;
	}

	public void setUnicodeBlocks(HashSet<String> unicodeBlocks) {
		this.unicodeBlocks = unicodeBlocks;
	}

	public JSONArray getCustomCharacters() {
		return customCharacters;
	}

	public void setCustomCharacters(JSONArray customCharacters) {
		this.customCharacters = customCharacters;
	}

	public void setSpecialCharacterText(String specialCharacterText) {
		this.specialCharacterText = specialCharacterText;
	}

	public String getSpecialCharacterText() {
		return this.specialCharacterText;
	}

	/**
	 * Stores its argument in the userId field; getInplaceToolbarStyleSheet returns it.
	 */
	public void setInplaceToolbarStyleSheet(String userId) {
		this.userId = userId;
	}

	public String getInplaceToolbarStyleSheet() {
		return userId;
	}

	/**
	 * Stores its argument in the sessionId field; getCustomIconsUrl returns it.
	 */
	public void setCustomIconsUrl(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCustomIconsUrl() {
		return sessionId;
	}

	public void setPersistChanges(boolean persistChanges) {
		this.persistChanges = persistChanges;
	}

	public void setDefaultFont(String defaultFont) {
		this.defaultFont = defaultFont;
	}

	public void setEditorWidth(int thumbnailSize) {
		this.thumbnailSize = thumbnailSize;
	}

	public void setEditorHeight(int scale) {
		this.scale = scale;
	}

	public int getEditorWidth() {
		return this.thumbnailSize;
	}

	public int getEditorHeight() {
		return this.scale;
	}

	public void setAutoCorrectEnabled(boolean b) {
		this.autoCorrectEnabled = b;
	}

	public boolean isAutoCorrectEnabled() {
		return this.autoCorrectEnabled;
	}

	public void setAutoHyperlinking(boolean autoHyperlinking) {
		this.autoHyperlinking = autoHyperlinking;
	}

	public boolean isAutoHyperlinking() {
		return autoHyperlinking;
	}

	public void setCellStartUppercase(boolean capUppercase) {
		this.cellStartUppercase = capUppercase;
	}

	public boolean isCellStartUppercase() {
		return cellStartUppercase;
	}

	public void setExpressionReplacer(boolean expressionReplacer) {
		this.expressionReplacer = expressionReplacer;
	}

	public boolean isExpressionReplacer() {
		return expressionReplacer;
	}

	public void setSentenceStartUppercase(boolean capUppercase) {
		sentenceStartUppercase = capUppercase;
	}

	public boolean isSentenceStartUppercase() {
		return sentenceStartUppercase;
	}

	public void setWordStartCapsLock(boolean wordStartCapsLock) {
		this.wordStartCapsLock = wordStartCapsLock;
	}

	public boolean isWordStartCapsLock() {
		return wordStartCapsLock;
	}

	public String getDefaultFont() {
		return defaultFont;
	}

	public void setContainerGrid(boolean containerGrid) {
		this.containerGrid = containerGrid;
	}

	public boolean isContainerGrid() {
		return containerGrid;
	}

	public void setShowTableGrid(boolean showTableGrid) {
		this.showTableGrid = showTableGrid;
	}

	public boolean isShowTableGrid() {
		return showTableGrid;
	}

	public void setShowMarkers(boolean showMarkers) {
		this.showMarkers = showMarkers;
	}

	public void setShowFooter(boolean showFooter) {
		this.showFooter = showFooter;
	}

	public boolean isShowMarkers() {
		return showMarkers;
	}

	public boolean isShowFooter() {
		return showFooter;
	}

	/**
	 * The comparison ignores case, so "SingleSided" gives 1, and any unrecognised text gives 0. A
	 * null argument throws before any field changes.
	 */
	public void setPageMode(String pageMode) {
		if (pageMode.equalsIgnoreCase("singlesided")) {
			this.pageMode = 1;
		} else if (pageMode.equalsIgnoreCase("doublesided")) {
			this.pageMode = 2;
		} else {
			this.pageMode = 0;
		}
	}

	public int getPageMode() {
		return pageMode;
	}

	/**
	 * "windowwidth" gives 1 and "windowheight" gives 2, ignoring case. Any other text is parsed as
	 * an integer, so "150" gives 150, and anything unparsable gives 0. A numeric "1" or "2"
	 * therefore stores the same code as the named modes.
	 */
	public void setZoomMode(String zoomMode) {
		if (zoomMode.equalsIgnoreCase("windowwidth")) {
			this.zoomMode = 1;
		} else if (zoomMode.equalsIgnoreCase("windowheight")) {
			this.zoomMode = 2;
		} else {
			try {
				this.zoomMode = Integer.parseInt(zoomMode);
			} catch (Exception e) {
				this.zoomMode = 0;
			}
		}
	}

	public int getZoomMode() {
		return zoomMode;
	}

	public long getTimeoutMillis() {
		return timeoutMillis;
	}

	/**
	 * Long.parseLong throws NumberFormatException for text that is not a whole number, and the
	 * field then keeps its old value.
	 */
	public void setTimeoutMillis(String timeoutMillis) {
		this.timeoutMillis = Long.parseLong(timeoutMillis);
	}

	public void setCommentMode(String commentMode) {
		if (commentMode.equalsIgnoreCase("bubbles")) {
			this.commentMode = 2;
		} else if (commentMode.equalsIgnoreCase("inline")) {
			this.commentMode = 1;
		} else {
			this.commentMode = 1;
		}
	}

	public int getCommentMode() {
		return commentMode;
	}

	public boolean isAutoSpellCheck() {
		return autoSpellCheck;
	}

	/**
	 * Reads the license object, which is only set by initLicense, so that method has to run first.
	 */
	public boolean isLicensed() {
		return getLicense().isVersionTracked();
	}

	public boolean isUseAuthorSheets() {
		return useAuthorSheets;
	}

	public boolean isUseUserSheets() {
		return useUserSheets;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setAutoSpellCheck(boolean autoSpellCheck) {
		this.autoSpellCheck = autoSpellCheck;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setLicenseFile(String licenseFile) {
		this.licenseFile = licenseFile;
	}

	public String getLicenseFile() {
		return licenseFile;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontFamily() {
		return fontFamily;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setForegroundColor(String foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	public String getForegroundColor() {
		return foregroundColor;
	}

	public void setPresetCorrections(JSONObject presetCorrections) {
		this.presetCorrections = presetCorrections;
	}

	public JSONObject getPresetCorrections() {
		return presetCorrections;
	}

	/**
	 * The file name defaults to licensekey.xml. Only license state 3 counts as licensed; any other
	 * state logs the license status and a demo-mode warning, then prepares the demo timer.
	 */
	public void initLicense() {
		if (licenseFile == null)
			licenseFile = "licensekey.xml";
		this.license = new LicenseKey(getLicenseFile(), editor);
		boolean isLicensed = this.license.getState() == 3;
		if (!isLicensed) {
			editor.getLogger().warning(this.license.getStatusMessage());
			editor.getLogger().warning(
					"edit-on NG will enter demo mode in 300 seconds.");
			startDemoTimer();
		}
	}

	public LicenseKey getLicense() {
		return license;
	}

	public Timer getTimer() {
		return this.timer;
	}

	/**
	 * Builds the demo timer and stores it in the timer field, replacing any earlier reference. The
	 * extra log lines only appear when no license object exists yet.
	 */
	public void startDemoTimer() {
		if (license == null) {
			editor.getLogger().info("No license key was set.");
			editor.getLogger().info(
					"edit-on NG will enter demo mode in 300 seconds.");
		}

		System.currentTimeMillis();
		ActionListener taskPerformer = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Stopping first makes the action run once even though a Swing Timer repeats by
				// default. A Swing Timer runs its action on the event dispatch thread, so the UI
				// changes below happen there.
				EditorConfiguration.this.timer.stop();
				EditorConfiguration.this.setInteractive(false);
				EditorConfiguration.this.editor.getXMLComponent()
						.setEnabled(false);
				// The notice panel is given a preferred size of 500 by 200 pixels.
				Dimension d = new Dimension();
				d.width = 500;
				d.height = 200;

				JPanel scrollPaneBackground = new JPanel();
				scrollPaneBackground.setLayout(new BoxLayout(
						scrollPaneBackground, BoxLayout.Y_AXIS));
				scrollPaneBackground.setBorder(new EmptyBorder(1, 1, 1, 1));
				scrollPaneBackground.setBackground(Color.GRAY);
				scrollPaneBackground.setOpaque(true);
				JScrollPane jsp = new JScrollPane(scrollPaneBackground,
						JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

				// Everything in the content pane is removed before the scroll pane is added, so
				// only the notice is left visible.
				EditorConfiguration.this.editor.getContentPane()
						.removeAll();
				EditorConfiguration.this.editor.getContentPane().add(jsp);
				InfoDialog dialog = new InfoDialog(
						EditorConfiguration.this.editor, false, true);
				Container container = dialog.getContentPane();
				container.setPreferredSize(d);
				scrollPaneBackground.add(container);

				// The XML component and the document are closed after the notice is in place, and
				// validate then lays out the changed content pane.
				EditorConfiguration.this.editor.getXMLComponent().close();
				EditorConfiguration.this.editor.getDocumentManager()
						.close2();
				EditorConfiguration.this.editor.getContentPane()
						.validate();
			}
		};
		// A delay of 300000 milliseconds is the 300 seconds given in the log warnings.
		timer = new Timer(300000, taskPerformer);
	}

	private void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	public boolean isInteractive() {
		return interactive;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	private void setAutoSaveEnabled(boolean b) {
		this.autoSaveEnabled = b;
	}

	public boolean isAutoSaveEnabled() {
		return autoSaveEnabled;
	}

	private void setFontFallbackEnabled(boolean enablefontfallback) {
		this.fontFallbackEnabled = enablefontfallback;
	}

	public boolean isFontFallbackEnabled() {
		return fontFallbackEnabled;
	}

	public boolean isPageCountAreaEnabled() {
		return pageCountAreaEnabled;
	}

	public void setPageCountAreaEnabled(boolean b) {
		this.pageCountAreaEnabled = b;
	}

	private void setAutoSaveMethod(String method) {
		this.autoSaveMethod = method;
	}

	public String getAutoSaveMethod() {
		return autoSaveMethod;
	}

	private void setAutoSaveDestination(String destination) {
		this.autoSaveDestination = destination;
	}

	public String getAutoSaveDestination() {
		return autoSaveDestination;
	}

	/**
	 * Zero or negative intervals are ignored, so 0 keeps the default of 10.
	 */
	private void setAutoSaveInterval(int interval) {
		if (interval > 0)
			autoSaveInterval = interval;
	}

	public int getAutoSaveInterval() {
		return autoSaveInterval;
	}

	public void setPresetSymbols(char[] presetSymbols) {
		this.presetSymbols = presetSymbols;
	}

	public char[] getPresetSymbols() {
		return presetSymbols;
	}

	public boolean isRequestFocusOnLoad() {
		return this.requestFocusOnLoad;
	}

	public void setRequestFocusOnLoad(boolean b) {
		this.requestFocusOnLoad = b;
	}

	public void setStyleTemplatePanelEnabled(boolean b) {
		this.styleTemplatePanelEnabled = b;
	}

	public boolean isStyleTemplatePanelEnabled() {
		return this.styleTemplatePanelEnabled;
	}

	public void setDocumentPaletteEnabled(boolean b) {
		this.documentPaletteEnabled = b;
	}

	public boolean isDocumentPaletteEnabled() {
		return this.documentPaletteEnabled;
	}

	public void setAnchorName(boolean anchorName) {
		this.anchorName = anchorName;
	}

	public boolean isAnchorName() {
		return anchorName;
	}

	public void setUseSystemFonts(boolean useSystemFonts) {
		this.useSystemFonts = useSystemFonts;
	}

	public boolean isUseSystemFonts() {
		return useSystemFonts;
	}

	public HashMap<String, String> getFontMappings() {
		return this.fontMappings;
	}

	public void setFontMappings(HashMap<String, String> mappings) {
		this.fontMappings = mappings;
	}

	public HashMap<String, String> getFileManagementSettings() {
		return fileManagementSettings;
	}

	/**
	 * Each block checks its key with isNull, which treats both a missing key and a JSON null as
	 * absent. An exception logs the section name and abandons the rest of that block, but setters
	 * already called inside it keep their effect. Values read with getString and
	 * Boolean.parseBoolean count as true only for "true", ignoring case; any other text gives
	 * false.
	 */
	private void applyConfig() {
		JSONObject oConfig = this.getConfig();

		try {
			if (!oConfig.isNull(KEY_DEFAULT_LANGUAGE)) {
				this.setDefaultLanguage(oConfig.getString(KEY_DEFAULT_LANGUAGE));
			}
		} catch (Exception e) {
			logParseError(KEY_DEFAULT_LANGUAGE);
		}

		try {
			if (!oConfig.isNull(KEY_SPELL_CHECKER)) {
				JSONArray spellcheckers = oConfig
						.getJSONArray(KEY_SPELL_CHECKER);
				// This map is created once, outside the engine loop, and emptied for each engine, so
				// each engine's clone holds only its own languages.
				LinkedHashMap<String, HashMap<String, String>> spellcheckerLanguages = new LinkedHashMap<String, HashMap<String, String>>();

				// Engines are registered in array order, and a later engine with the same name
				// replaces an earlier one.
				for (int i = 0; i < spellcheckers.length(); i++) {
					spellcheckerLanguages.clear();
					String spellCheckerEngine = spellcheckers.getJSONObject(i)
							.getJSONObject(KEY_OPTIONS).getString(KEY_ENGINE);

					// When there is no cache capacity the value stays null and is still stored
					// under the "cachecapacity" key.
					String cacheCapacity = null;
					if (spellcheckers.getJSONObject(i)
							.getJSONObject(KEY_OPTIONS).has(KEY_CACHE_CAPACITY)) {
						cacheCapacity = spellcheckers.getJSONObject(i)
								.getJSONObject(KEY_OPTIONS)
								.getString(KEY_CACHE_CAPACITY);
					}

					JSONArray languages = spellcheckers.getJSONObject(i)
							.getJSONArray(KEY_LANGUAGES);

					// One entry map is reused for all of an engine's languages; the clone taken at
					// each put gives each language its own copy. Dictionary and version are
					// required: getString throws when either is missing, which abandons the
					// section, while engines registered before that point stay.
					HashMap<String, String> dictionaryEntry = null;
					dictionaryEntry = new HashMap<String, String>();

					for (int j = 0; j < languages.length(); j++) {
						String language = null;
						if (languages.getJSONObject(j).has(KEY_LANGUAGE)) {
							language = (languages.getJSONObject(j)
									.getString(KEY_LANGUAGE));
						}
						String pathToDictionary = languages.getJSONObject(j)
								.getString(KEY_DICTIONARY);
						dictionaryEntry.put(KEY_DICTIONARY, pathToDictionary);

						String version = languages.getJSONObject(j).getString(
								KEY_VERSION);
						dictionaryEntry.put(KEY_VERSION, version);

						// A language with no name is keyed by its index, so an unnamed third entry
						// becomes "language2".
						if (language == null) {
							language = "language" + String.valueOf(j);
						}
						spellcheckerLanguages.put(language,
								(HashMap<String, String>) dictionaryEntry
										.clone());
					}

					// the cache capacity is stored as a plain string among the language entries
					((LinkedHashMap) spellcheckerLanguages).put(KEY_CACHE_CAPACITY, cacheCapacity);
					// The stored value is a shallow clone, so later puts into
					// spellcheckerLanguages do not show up under engines that were registered
					// earlier.
					this.putSpellChecker(spellCheckerEngine,
							(LinkedHashMap<String, HashMap<String, String>>) spellcheckerLanguages
									.clone());
				}
			}
		} catch (Exception e) {
			logParseError(KEY_SPELL_CHECKER);
		}

		try {
			if (!oConfig.isNull(KEY_PRESET_SYMBOLS)) {
				JSONArray presetSymbolsJsonArray = oConfig
						.getJSONArray(KEY_PRESET_SYMBOLS);

				this.presetSymbols = new char[presetSymbolsJsonArray
						.length()];
				for (int i = 0; i < presetSymbolsJsonArray.length(); i++) {
					String decimalString = presetSymbolsJsonArray.getString(i);
					int decimal = Integer.parseInt(decimalString);
					char character = (char) decimal;

					this.presetSymbols[i] = character;
				}
			}
		} catch (Exception e) {
			logParseError(KEY_PRESET_SYMBOLS);
		}

		try {
			if (!oConfig.isNull(KEY_SPECIAL_CHARACTER_DIALOG)) {
				JSONObject specialCharacterDialogJsonObject = oConfig
						.getJSONObject(KEY_SPECIAL_CHARACTER_DIALOG);

				// Blocks are added to the existing set as strings, without being checked or
				// converted.
				if (!specialCharacterDialogJsonObject.isNull(KEY_UNICODE_BLOCKS)) {
					JSONArray unicodeBlocksJsonArray = specialCharacterDialogJsonObject
							.getJSONArray(KEY_UNICODE_BLOCKS);

					for (int i = 0; i < unicodeBlocksJsonArray.length(); i++) {
						String unicodeBlockHexString = unicodeBlocksJsonArray.getString(i);
						this.unicodeBlocks.add(unicodeBlockHexString);
					}
				}

				// The array is kept as the JSONArray itself and is not copied.
				if (!specialCharacterDialogJsonObject.isNull(KEY_CUSTOM_CHARACTERS)) {
					this.customCharacters = specialCharacterDialogJsonObject
							.getJSONArray(KEY_CUSTOM_CHARACTERS);
				}
			}
		} catch (Exception e) {
			logParseError(KEY_SPECIAL_CHARACTER_DIALOG);
		}

		try {
			if (!oConfig.isNull(KEY_CONTAINER_ELEMENTS)) {
				JSONArray containerElementsJsonArray = oConfig
						.getJSONArray(KEY_CONTAINER_ELEMENTS);

				// A new array replaces any earlier one; an entry that is not a string ends the
				// section with the later slots left null.
				this.containerElements = new String[containerElementsJsonArray.length()];
				for (int i = 0; i < containerElementsJsonArray.length(); i++) {
					this.containerElements[i] = containerElementsJsonArray.getString(i);
				}
			}
		} catch (Exception e) {
			logParseError(KEY_CONTAINER_ELEMENTS);
		}

		try {
			if (!oConfig.isNull(KEY_THESAURUS)) {
				JSONArray thesauruses = oConfig
						.getJSONArray(KEY_THESAURUS);
				LinkedHashMap<String, HashMap<String, String>> thesaurusLanguages = new LinkedHashMap<String, HashMap<String, String>>();

				// As with spell checkers, thesaurusLanguages is emptied for each engine, so each
				// engine's clone holds only its own languages.
				// Unlike spell checkers, a missing "language" key fails this whole section.
				for (int i = 0; i < thesauruses.length(); i++) {
					thesaurusLanguages.clear();
					String thesaurusEngine = thesauruses.getJSONObject(i)
							.getJSONObject(KEY_OPTIONS).getString(KEY_ENGINE);

					JSONArray languages = thesauruses.getJSONObject(i)
							.getJSONArray(KEY_LANGUAGES);

					for (int j = 0; j < languages.length(); j++) {

						// Here getString throws when a language has no name, so the whole
						// thesaurus section stops; engines registered before that point remain.
						String language = languages.getJSONObject(j)
								.getString(KEY_LANGUAGE);
						String pathToDictionary = languages.getJSONObject(j)
								.getString(KEY_DICTIONARY);

						HashMap<String, String> dictionaryEntry = new HashMap<String, String>();
						dictionaryEntry.put(KEY_DICTIONARY, pathToDictionary);

						String version = languages.getJSONObject(j).getString(
								KEY_VERSION);
						dictionaryEntry.put(KEY_VERSION, version);

						thesaurusLanguages.put(language,
								(HashMap<String, String>) dictionaryEntry
										.clone());
					}

					this.putThesaurus(thesaurusEngine,
							(LinkedHashMap<String, HashMap<String, String>>) thesaurusLanguages
									.clone());
				}
			}
		} catch (Exception e) {
			logParseError(KEY_THESAURUS);
		}

		try {
			if (!oConfig.isNull(KEY_FILE_MANAGEMENT)) {
				// The repository manager receives the whole configuration object. The same
				// filemanagement key is read again further down for the conversion settings.
				editor.getRepositoryManager().loadConfiguration(oConfig);
			}
		} catch (Exception e) {
			logParseError(KEY_FILE_MANAGEMENT);
		}

		try {
			if (!oConfig.isNull(KEY_DOCUMENT_MODE)) {
				// Any other value leaves documentMode as it was.
				if (oConfig.getString(KEY_DOCUMENT_MODE).equals(
						VALUE_FRAGMENT)) {
					this.setDocumentMode(DOCUMENT_MODE_FRAGMENT);
				} else if (oConfig.getString(KEY_DOCUMENT_MODE).equals(
						VALUE_DOCUMENT)) {
					this.setDocumentMode(DOCUMENT_MODE_DOCUMENT);
				}
			}
		} catch (Exception e) {
			logParseError(KEY_DOCUMENT_MODE);
		}

		try {
			if (!oConfig.isNull(KEY_DEFAULT_FONT)) {
				this.setDefaultFont(oConfig.getString(KEY_DEFAULT_FONT));
			}
		} catch (Exception e) {
			logParseError(KEY_DEFAULT_FONT);
		}

		try {
			if (!oConfig.isNull(KEY_ENABLE_FONT_FALLBACK)) {
				this.editor
						.getLogger()
						.config("Enable font fall back set to: "
								+ oConfig
										.getString(KEY_ENABLE_FONT_FALLBACK));
				setFontFallbackEnabled(Boolean.parseBoolean(oConfig
						.getString(KEY_ENABLE_FONT_FALLBACK)));
			}
		} catch (Exception e) {
			logParseError(KEY_ENABLE_FONT_FALLBACK);
		}

		try {
			if (!oConfig.isNull(KEY_AUTO_ADD_STYLE_TEMPLATE_ACTIONS)) {
				setAutoAddDefaultStyleTemplateActions(Boolean.parseBoolean(oConfig
						.getString(KEY_AUTO_ADD_STYLE_TEMPLATE_ACTIONS)));
			}
		} catch (Exception e) {
			logParseError(KEY_AUTO_ADD_STYLE_TEMPLATE_ACTIONS);
		}

		try {
			if (!oConfig.isNull(KEY_AUTO_CORRECT)) {
				JSONObject autoCorrectJsonObject = oConfig
						.getJSONObject(KEY_AUTO_CORRECT);

				// The autocorrect sub-keys are tested with has(), not isNull, so they are looked
				// at whenever present.
				if (autoCorrectJsonObject.has(KEY_ENABLED)) {
					this.setAutoCorrectEnabled(Boolean.parseBoolean(autoCorrectJsonObject
							.getString(KEY_ENABLED)));
				}

				if (autoCorrectJsonObject.has(KEY_CORRECTORS)) {
					JSONObject autoCorrectorsJsonObject = autoCorrectJsonObject
							.getJSONObject(KEY_CORRECTORS);

					if (autoCorrectorsJsonObject.has(KEY_AUTO_HYPERLINKING)) {
						this.setAutoHyperlinking(Boolean
								.parseBoolean(autoCorrectorsJsonObject
										.getString(KEY_AUTO_HYPERLINKING)));
					}
					if (autoCorrectorsJsonObject.has(KEY_CELL_START_UPPERCASE)) {
						this.setCellStartUppercase(Boolean
								.parseBoolean(autoCorrectorsJsonObject
										.getString(KEY_CELL_START_UPPERCASE)));
					}
					if (autoCorrectorsJsonObject.has(KEY_EXPRESSION_REPLACER)) {
						this.setExpressionReplacer(Boolean
								.parseBoolean(autoCorrectorsJsonObject
										.getString(KEY_EXPRESSION_REPLACER)));
					}
					if (autoCorrectorsJsonObject
							.has(KEY_SENTENCE_START_UPPERCASE)) {
						this.setSentenceStartUppercase(Boolean
								.parseBoolean(autoCorrectorsJsonObject
										.getString(KEY_SENTENCE_START_UPPERCASE)));
					}
					if (autoCorrectorsJsonObject.has(KEY_WORD_START_CAPS_LOCK)) {
						this.setWordStartCapsLock(Boolean.parseBoolean(autoCorrectorsJsonObject
								.getString(KEY_WORD_START_CAPS_LOCK)));
					}
				}

				// The preset corrections object is stored as given and is not validated here.
				if (autoCorrectJsonObject.has(KEY_PRESET_CORRECTIONS)) {
					setPresetCorrections(autoCorrectJsonObject
							.getJSONObject(KEY_PRESET_CORRECTIONS));
				}
			}
		} catch (Exception e) {
			logParseError(KEY_AUTO_CORRECT);
		}

		try {
			if (!oConfig.isNull(KEY_CHARACTER_COUNTER)) {
				JSONObject characterCounterJsonObject = oConfig
						.getJSONObject(KEY_CHARACTER_COUNTER);

				if (!characterCounterJsonObject.isNull(KEY_ENABLED)) {
					this.editor
							.getLogger()
							.config("Document counter set to: "
									+ characterCounterJsonObject.getString(KEY_ENABLED));
					setCharacterCounterEnabled(Boolean
							.parseBoolean(characterCounterJsonObject.getString(KEY_ENABLED)));
				}
			}
		} catch (Exception e) {
			logParseError(KEY_CHARACTER_COUNTER);
		}

		try {
			if (!oConfig.isNull(KEY_SHOW_CONTAINER_GRID)) {
				this.editor
						.getLogger()
						.config("Container grid set to: "
								+ oConfig.getString(KEY_SHOW_CONTAINER_GRID));
				setContainerGrid(Boolean.parseBoolean(oConfig
						.getString(KEY_SHOW_CONTAINER_GRID)));
			}
		} catch (Exception e) {
			logParseError(KEY_SHOW_CONTAINER_GRID);
		}

		try {
			if (!oConfig.isNull(KEY_SHOW_TABLE_GRID)) {
				this.editor.getLogger().config(
						"Table grid set to: "
								+ oConfig.getString(KEY_SHOW_TABLE_GRID));
				setShowTableGrid(Boolean.parseBoolean(oConfig
						.getString(KEY_SHOW_TABLE_GRID)));
			}
		} catch (Exception e) {
			logParseError(KEY_SHOW_TABLE_GRID);
		}

		try {
			if (!oConfig.isNull(KEY_SHOW_MARKERS)) {
				this.editor.getLogger().config(
						"Markers set to: "
								+ oConfig.getString(KEY_SHOW_MARKERS));
				setShowMarkers(Boolean.parseBoolean(oConfig
						.getString(KEY_SHOW_MARKERS)));
			}
		} catch (Exception e) {
			logParseError(KEY_SHOW_MARKERS);
		}

		try {
			if (!oConfig.isNull(KEY_PAGE_MODE)) {
				this.editor.getLogger().config(
						"Page mode set to: "
								+ oConfig.getString(KEY_PAGE_MODE));
				setPageMode(oConfig.getString(KEY_PAGE_MODE));
			}
		} catch (Exception e) {
			logParseError(KEY_PAGE_MODE);
		}

		try {
			if (!oConfig.isNull(KEY_ZOOM_MODE)) {
				this.editor.getLogger().config(
						"Zoom mode set to: "
								+ oConfig.getString(KEY_ZOOM_MODE));
				setZoomMode(oConfig.getString(KEY_ZOOM_MODE));
			}
		} catch (Exception e) {
			logParseError(KEY_ZOOM_MODE);
		}

		try {
			if (!oConfig.isNull(KEY_STYLE_TEMPLATE_PROVIDERS)) {
				JSONObject styleTemplateProvidersJsonObject = oConfig
						.getJSONObject(KEY_STYLE_TEMPLATE_PROVIDERS);

				// Unlike most flags, these two are written straight to their fields without going
				// through a setter.
				if (!styleTemplateProvidersJsonObject.isNull(KEY_AUTHOR_SHEET)) {
					this.editor.getLogger().config(
							"Style template source authorsheet set to: "
									+ styleTemplateProvidersJsonObject
											.getString(KEY_AUTHOR_SHEET));
					this.useAuthorSheets = Boolean
							.parseBoolean(styleTemplateProvidersJsonObject
									.getString(KEY_AUTHOR_SHEET));
				}
				if (!styleTemplateProvidersJsonObject.isNull(KEY_USER_SHEET)) {
					this.editor.getLogger().config(
							"Style template source usersheet set to: "
									+ styleTemplateProvidersJsonObject
											.getString(KEY_USER_SHEET));
					this.useUserSheets = Boolean
							.parseBoolean(styleTemplateProvidersJsonObject
									.getString(KEY_USER_SHEET));
				}
			}
		} catch (Exception e) {
			logParseError(KEY_STYLE_TEMPLATE_PROVIDERS);
		}

		try {
			if (!oConfig.isNull(KEY_OEM_SERVLET_PATH)) {
				this.editor.getLogger().config(
						"oemservletpath set to: "
								+ oConfig.getString(KEY_OEM_SERVLET_PATH));
				setRootPath(oConfig.getString(KEY_OEM_SERVLET_PATH));
			}
		} catch (Exception e) {
			logParseError(KEY_OEM_SERVLET_PATH);
		}

		try {
			if (!oConfig.isNull(KEY_AUTOMATIC_CANVAS_SIZE)) {
				this.editor.getLogger()
						.config(oConfig.getString(KEY_AUTOMATIC_CANVAS_SIZE));
				setAutomaticCanvasSize(Boolean.parseBoolean(oConfig
						.getString(KEY_AUTOMATIC_CANVAS_SIZE)));
			}
		} catch (Exception e) {
			logParseError(KEY_AUTOMATIC_CANVAS_SIZE);
		}

		try {
			if (!oConfig.isNull(KEY_NUMERIC_CHARACTER_REFERENCES)) {
				editor.getLogger().config(
						oConfig.getString(KEY_NUMERIC_CHARACTER_REFERENCES));
				setNumericCharacterReferences(Boolean.parseBoolean(oConfig
						.getString(KEY_NUMERIC_CHARACTER_REFERENCES)));
			}
		} catch (Exception e) {
			logParseError(KEY_NUMERIC_CHARACTER_REFERENCES);
		}

		try {
			if (!oConfig.isNull(KEY_ENABLE_IN_PLACE_TOOLBAR)) {
				editor.getLogger()
						.config(oConfig.getString(KEY_ENABLE_IN_PLACE_TOOLBAR));
				setInPlaceToolbarEnabled(Boolean.parseBoolean(oConfig
						.getString(KEY_ENABLE_IN_PLACE_TOOLBAR)));
			}
		} catch (Exception e) {
			logParseError(KEY_ENABLE_IN_PLACE_TOOLBAR);
		}

		try {
			if (!oConfig.isNull(KEY_ENABLE_USER_PREFERENCES)) {
				editor.getLogger().config(
						oConfig.getString(KEY_ENABLE_USER_PREFERENCES));
				setUserPreferencesEnabled(Boolean.parseBoolean(oConfig
						.getString(KEY_ENABLE_USER_PREFERENCES)));
			}
		} catch (Exception e) {
			logParseError(KEY_ENABLE_USER_PREFERENCES);
		}

		try {
			if (!oConfig.isNull(KEY_REQUEST_FOCUS_ON_LOAD)) {
				editor.getLogger()
						.config(oConfig.getString(KEY_REQUEST_FOCUS_ON_LOAD));
				setRequestFocusOnLoad(Boolean.parseBoolean(oConfig
						.getString(KEY_REQUEST_FOCUS_ON_LOAD)));
			}
		} catch (Exception e) {
			logParseError(KEY_REQUEST_FOCUS_ON_LOAD);
		}

		try {
			if (!oConfig.isNull(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES)) {
				editor.getLogger().config(
						oConfig.getString(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES));
				setDefaultParagraphStylesEnabled(Boolean.parseBoolean(oConfig
						.getString(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES)));
			}
		} catch (Exception e) {
			logParseError(KEY_ENABLE_DEFAULT_PARAGRAPH_STYLES);
		}

		try {
			if (!oConfig.isNull(KEY_ENABLE_STYLE_TEMPLATE_PANEL)) {
				editor.getLogger().config(
						oConfig.getString(KEY_ENABLE_STYLE_TEMPLATE_PANEL));
				setStyleTemplatePanelEnabled(Boolean.parseBoolean(oConfig
						.getString(KEY_ENABLE_STYLE_TEMPLATE_PANEL)));
			}
		} catch (Exception e) {
			logParseError(KEY_ENABLE_STYLE_TEMPLATE_PANEL);
		}

		try {
			if (!oConfig.isNull(KEY_ENABLE_PAGE_COUNT_AREA)) {
				editor.getLogger().config(
						oConfig.getString(KEY_ENABLE_PAGE_COUNT_AREA));
				setPageCountAreaEnabled(Boolean.parseBoolean(oConfig
						.getString(KEY_ENABLE_PAGE_COUNT_AREA)));
			}
		} catch (Exception e) {
			logParseError(KEY_ENABLE_PAGE_COUNT_AREA);
		}

		try {
			if (!oConfig.isNull(KEY_ENABLE_DOCUMENT_PALETTE)) {
				editor.getLogger().config(
						oConfig.getString(KEY_ENABLE_DOCUMENT_PALETTE));
				setDocumentPaletteEnabled(Boolean.parseBoolean(oConfig
						.getString(KEY_ENABLE_DOCUMENT_PALETTE)));
			}
		} catch (Exception e) {
			logParseError(KEY_ENABLE_DOCUMENT_PALETTE);
		}

		try {
			if (!oConfig.isNull(KEY_SOURCE_VIEW)) {
				this.editor.getLogger().config(
						oConfig.getString(KEY_SOURCE_VIEW));

				JSONObject sourceViewJsonObject = oConfig.getJSONObject(KEY_SOURCE_VIEW);

				if (!sourceViewJsonObject.isNull(KEY_ENABLED)) {
					this.setSourceViewEnabled(Boolean.parseBoolean(sourceViewJsonObject.getString(KEY_ENABLED)));
				}

				// The font size is read as a string and parsed, so a non-numeric value ends the
				// section and the later colour keys are skipped.
				if (!sourceViewJsonObject.isNull(KEY_FONT_SIZE)) {
					this.setFontSize(Integer.parseInt(sourceViewJsonObject.getString(KEY_FONT_SIZE)));
				}

				if (!sourceViewJsonObject.isNull(KEY_FONT_FAMILY)) {
					this.setFontFamily(sourceViewJsonObject.getString(KEY_FONT_FAMILY));
				}

				if (!sourceViewJsonObject.isNull(KEY_BACKGROUND_COLOR)) {
					String color = sourceViewJsonObject.getString(KEY_BACKGROUND_COLOR);
					// Everything up to and including the first '#' is dropped, so "#00FF00" is
					// stored as "00FF00".
					if (color.indexOf(HASH_PREFIX) != -1) {
						color = color.substring(color.indexOf(HASH_PREFIX) + 1);
					}
					this.setBackgroundColor(color);
				}

				if (!sourceViewJsonObject.isNull(KEY_FOREGROUND_COLOR)) {
					String color = sourceViewJsonObject.getString(KEY_FOREGROUND_COLOR);
					if (color.indexOf(HASH_PREFIX) != -1) {
						color = color.substring(color.indexOf(HASH_PREFIX) + 1);
					}
					this.setForegroundColor(color);
				}
			}
		} catch (Exception e) {
			logParseError(KEY_SOURCE_VIEW);
		}

		try {
			if (!oConfig.isNull(KEY_AUTO_SAVE)) {
				this.editor.getLogger().config(
						oConfig.getString(KEY_AUTO_SAVE));
				JSONObject mainJsonObject = oConfig.getJSONObject(KEY_AUTO_SAVE);

				if (!mainJsonObject.isNull(KEY_ENABLED)) {
					// getBoolean accepts a JSON boolean or the strings "true" and "false" ignoring
					// case; any other value throws and ends the section, unlike the parseBoolean
					// reads used elsewhere.
					this.setAutoSaveEnabled(mainJsonObject.getBoolean(KEY_ENABLED));
				}
				if (!mainJsonObject.isNull(KEY_METHOD)) {
					this.setAutoSaveMethod(mainJsonObject.getString(KEY_METHOD));
				}
				if (!mainJsonObject.isNull(KEY_DESTINATION)) {
					this.setAutoSaveDestination(mainJsonObject.getString(KEY_DESTINATION));
				}
				if (!mainJsonObject.isNull(KEY_INTERVAL)) {
					// getInt fails on non-numeric values, and setAutoSaveInterval then drops any
					// value that is not positive.
					this.setAutoSaveInterval(mainJsonObject.getInt(KEY_INTERVAL));
				}
			}
		} catch (Exception e) {
			logParseError(KEY_AUTO_SAVE);
		}

		try {
			if (!oConfig.isNull(KEY_FILTER)) {
				this.editor.getLogger().config(
						oConfig.getString(KEY_FILTER));
				JSONObject filterJsonObject = oConfig.getJSONObject(KEY_FILTER);

				if (!filterJsonObject.isNull(KEY_ANCHOR_NAME)) {
					this.setAnchorName(filterJsonObject.getBoolean(KEY_ANCHOR_NAME));
				}
			}
		} catch (Exception e) {
			logParseError(KEY_FILTER);
		}

		try {
			if (!oConfig.isNull(KEY_FILE_MANAGEMENT)) {
				JSONArray filemanagement = oConfig.getJSONArray(KEY_FILE_MANAGEMENT);
				HashMap<String, String> filemanagementSettings = new HashMap<String, String>();
				JSONObject currentObject;
				// Only the first entry with a non-null "convert" value is used, and the loop stops
				// there. If no entry has one, fileManagementSettings keeps its previous value.
				for (int i = 0; i < filemanagement.length(); i++) {
					if (!(currentObject = filemanagement.getJSONObject(i)).isNull(KEY_CONVERT)) {
						// These conversions keep nothing. Integer.valueOf throws for a missing or
						// non-integer maxsize, which ends the section before the settings map is
						// published.
						Integer.valueOf(currentObject.getString(KEY_MAX_SIZE));
						Boolean.valueOf(currentObject.getString(KEY_CONVERT));

						filemanagementSettings.put(KEY_MAX_SIZE, currentObject.getString(KEY_MAX_SIZE));
						// onconvertfinished is optional and is only stored when it is present and
						// not null.
						if (!currentObject.isNull(KEY_ON_CONVERT_FINISHED)) {
							filemanagementSettings.put(KEY_ON_CONVERT_FINISHED, currentObject.getString(KEY_ON_CONVERT_FINISHED));
						}
						filemanagementSettings.put(KEY_CONVERT, currentObject.getString(KEY_CONVERT));
						fileManagementSettings = filemanagementSettings;
						break;
					}
				}
			}
		} catch (Exception e) {
			logParseError(KEY_FILE_MANAGEMENT);
		}

		try {
			if (!oConfig.isNull(KEY_FONT_SETTINGS)) {
				JSONObject fontSettings = oConfig.getJSONObject(KEY_FONT_SETTINGS);
				HashMap<String, String> fontSettingsNew = new HashMap<String, String>();
				// optBoolean gives false for a missing or non-boolean value, so system fonts are
				// turned on only by a true value, and the font list is then skipped entirely.
				// Nothing here ever sets useSystemFonts back to false.
				if (fontSettings.optBoolean(KEY_USE_SYSTEM_FONTS) && fontSettings.getBoolean(KEY_USE_SYSTEM_FONTS)) {
					setUseSystemFonts(true);
				} else if (fontSettings.optJSONArray(KEY_FONT_LIST) != null) {
					JSONArray fontList = fontSettings.optJSONArray(KEY_FONT_LIST);
					JSONObject entry;
					for (int i = 0; i < fontList.length(); i++) {
						// Entries without a family are skipped, and a repeated family keeps its
						// last display name. A missing display name throws before setFontMappings
						// runs, so the earlier mappings stay.
						if (!(entry = fontList.getJSONObject(i)).isNull(KEY_FAMILY)) {
							String.valueOf(entry.getString(KEY_FAMILY));
							String.valueOf(entry.getString(KEY_DISPLAY_NAME));
							fontSettingsNew.put(entry.getString(KEY_FAMILY), entry.getString(KEY_DISPLAY_NAME));
						}
					}
					setFontMappings(fontSettingsNew);
				}
			}
		} catch (Exception e) {
			logParseError(KEY_FONT_SETTINGS);
		}
	}

	/**
	 * Logs at severe level only; the exception itself is not recorded.
	 */
	private void logParseError(String key) {
		this.editor.getLogger().severe(
				SECTION_ERROR_PREFIX + key + SECTION_ERROR_SUFFIX);
	}

}
