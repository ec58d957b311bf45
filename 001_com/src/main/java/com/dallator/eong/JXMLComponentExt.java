/*
 * Extends the base editor component with the editor's own features: font aliasing, tooltips, a
 * context menu, spell checking, a thesaurus, wheel zoom and scrolling, and a dimmed view. The
 * constructor reads the editor configuration once to choose engine names and languages. It then
 * starts a background thread that downloads and unpacks dictionary archives into versioned cache
 * folders before installing the engines. Mouse and property listeners are inner classes that share
 * the editor, config, context menu and toolbar fields. Callers must construct the component first
 * and then call init(container), which sets up the thesaurus and, when enabled, the inplace
 * toolbar.
 */
package com.dallator.eong;

import com.dallator.edf.ContextTrigger;
import com.dallator.edf.ContextTriggerEvent;
import com.dallator.edf.ContextTriggerListener;
import com.dallator.edf.EditorComponent;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.edf.references.BookmarkToolTipHandler;
import com.dallator.edf.references.HyperlinkToolTipHandler;
import com.dallator.edf.sourceview.JEditTextArea;
import com.dallator.edf.tooltip.ToolTipHandlerList;
import com.dallator.eong.action.KeyBinder;
import com.dallator.eong.autocorrect.JsonAutoCorrectEngine;
import com.dallator.eong.inplacetoolbar.InplaceToolbar;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.eong.styles.StyleSheetManager;
import com.dallator.eong.thesaurus.Thesaurus;
import com.dallator.eong.thesaurus.ThesaurusLookup;
import com.dallator.eong.util.EditorUtilities;
import com.dallator.eong.util.ResourceLoader;
import com.dallator.eong.util.ui.ContextMenu;
import com.dallator.util.SystemToolkit;
import com.dallator.util.awt.AWTToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.hyphenation.FopHyphenationProvider;
import com.dallator.xml.sourceloader.XMLContainer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * An extended component, that supports a few more Eong-specific features
 * 
 */
public class JXMLComponentExt extends EditorComponent {

    /**
     * Owning editor; supplies configuration, logger, code base, JavaScript access and the focus
     * target used by the listeners below.
     */
    private Editor editor = null; 
    
    /**
     * Turns the registered Shift+F10 accelerators into context events for this component.
     */
    private ContextTrigger contextTrigger = new ContextTrigger();

    private ContextMenu contextMenu = null;
    
    private InplaceToolbar inplaceToolbar = null;    
    
    /**
     * Editor configuration captured in the constructor; read by the dictionary loaders, the scroll
     * overrides and paintComponent.
     */
    private EditorConfiguration config;
    
    private Thesaurus thesaurus = new Thesaurus(this); 
    
    /**
     * Engine names and languages start at these defaults and are replaced in the constructor only
     * by non-empty configured values.
     */
    private String spellCheckDictionary = "wintertree";
    private String thesaurusDictionary = "wintertree";
    private String spellCheckLanguage = Locale.getDefault().getLanguage();
    private String thesaurusLanguage = Locale.getDefault().getLanguage();
    
    /**
     * Stays null until loadThesaurusEngine installs an engine on the background thread.
     */
    private ThesaurusLookup thesaurusEngine = NO_THESAURUS_ENGINE;
    
    public static final String SHOW_SEMANTIC_ELEMENTS_PROPERTY = "showSemanticElements";
    
    public static final boolean DEFAULT_FLAG = false;
	
    public static final ThesaurusLookup NO_THESAURUS_ENGINE = null;

	
    /**
     * Starts true, so the first setshowSemanticElements(true) call changes nothing and fires no
     * event.
     */
    private boolean semanticElementsShown = true;
    
    /* Key bindings */
    private KeyBinder keyBinder = null;
    
    /**
     * default constructor
     * @param editor The editor object of this component
     */
	public JXMLComponentExt(Editor editor) {
		super();
		this.editor = editor;
		// Font fallback is turned off on macOS and on everywhere else.
		getViewRoot().setFontFallbackEnabled(!SystemToolkit.isMac());

		/* Route log output to the editor's logger */
		getLog().setLogger(editor.getLogger());	

		// Set meta font mapping
		config = editor.getEditorConfiguration();
		// When fallback is enabled, common named fonts are mapped to the generic serif, sans-serif
		// and monospaced families.
		if (config.isFontFallbackEnabled()) {
			getViewRoot()
			.getFontMatcher().getFontConfig().setAlias("Times New Roman", "serif");
			getViewRoot()
			.getFontMatcher().getFontConfig().setAlias("Times", "serif");
			getViewRoot()
			.getFontMatcher().getFontConfig().setAlias("Arial", "sansserif");
			getViewRoot()
			.getFontMatcher().getFontConfig().setAlias("Helvetica", "sansserif");
			getViewRoot()
			.getFontMatcher().getFontConfig().setAlias("Courier New", "monospaced");
			getViewRoot()
			.getFontMatcher().getFontConfig().setAlias("Courier", "monospaced");
		}

		/*
		 * Add tool tips
		 */        
		ToolTipHandlerList tooltiphandlerlist = getToolTipHandlerList();
		// The hyperlink handler is added before the bookmark handler, so it comes first in the
		// list.
		tooltiphandlerlist.addToolTipHandler(new HyperlinkToolTipHandler(this));
		tooltiphandlerlist.addToolTipHandler(new BookmarkToolTipHandler(this));

		try {
			// A malformed default comment-styles URL is only printed, and bubbles then have no
			// user agent sheet.
			URL commentstylesurl = new URL(StyleSheetManager.defaultCommentStylesUrl);
			// Register the user agent style sheet for bubbles
			getBubbleManager().setUserAgentSheet(new UserAgentStyleSheet(this, commentstylesurl));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		// Bookmark image
		getCSSApplicationValues().putValue("com/dallator/eong/bookmark-image-url",
				"url('" + URLToolkit.getResource(DiffStyles.class, "bookmark.png") + "')");

		// Store selected spellcheck engine and thesaurus
		String spellEngine = config.getFirstSpellEngine();
		// Empty or null configuration values keep the field defaults; the same check is repeated
		// for each of the four settings.
		if (spellEngine != null && spellEngine.length() > 0) {
			spellCheckDictionary = spellEngine;
		}
		// This local variable shadows the thesaurusEngine field; it only selects the dictionary
		// name, and the field stays null here.
		String thesaurusEngine = config.getFirstThesaurusEngine();
		if (thesaurusEngine != null && thesaurusEngine.length() > 0) {
			thesaurusDictionary = thesaurusEngine;
		}

		String defaultSpellLanguage = config.getDefaultSpellLanguage();
		if (defaultSpellLanguage != null && defaultSpellLanguage.length() > 0) {
			spellCheckLanguage = defaultSpellLanguage;
		}
		String thesaurusLanguage = config.getDefaultThesaurusLanguage();
		if (thesaurusLanguage != null && thesaurusLanguage.length() > 0) {
			this.thesaurusLanguage = thesaurusLanguage;
		}
		
		setHyphenationEngine(new FopHyphenationProvider());
		// Shift+F10 opens the context menu, with or without Ctrl, Ctrl+Alt or Ctrl+Meta added.
		contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK));
		contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
		contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK));
		contextTrigger.addAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F10, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK | KeyEvent.META_MASK));
		
		// The trigger is bound to this component before its listener is added.
		contextTrigger.setComponent(this);
		
		contextTrigger.addTriggerListener(new ContextMenuTrigger());
		contextMenu = new ContextMenu(editor);
		
		inplaceToolbar = new InplaceToolbar();
		
		// The autoCorrectEngine	
		this.setAutoCorrectEngine(new JsonAutoCorrectEngine(config.getDefaultLanguage(), editor));

		// load dicts
		(new Thread(new Runnable() {
			// Loading runs off the constructing thread, so the component is usable while
			// dictionary archives download. Spell checking is loaded before the thesaurus.
			public void run() {
				loadSpellCheckEngine();
				loadThesaurusEngine();
		}
		}	)	).start();
		MouseHandler mouseHandler = new MouseHandler();
		addMouseListener(mouseHandler);
		addMouseWheelListener(mouseHandler);
		// Wheel events on the applet go through the delegate, which scrolls a focused source text
		// area or else hands the event to the same handler.
		editor.getApplet().addMouseWheelListener(new TextAreaWheelDelegate(mouseHandler));

		// Re-applies font metrics and resolution whenever the page mode property changes.
		addPropertyChangeListener("pageMode", new PageModeListener());
		keyBinder = new KeyBinder(this,editor);
	}

    public void init(XMLContainer container) {
    	// The container is initialised first, so the thesaurus and toolbar set up against a loaded
    	// component.
    	super.init(container);
    	thesaurus.init();
		
		// add inplace toolbar
		if (editor.getEditorConfiguration().isInPlaceToolbarEnabled()) {
			inplaceToolbar.init(editor);
		}
    }
    
	public ContextMenu getContextMenu ()	{
		return contextMenu;
	}
	
	public KeyBinder getKeyBinder() {		
		return keyBinder;
	}
   
	/** returns inplace toolbar object
	 * @return Returns the inplace toolbar object
	 */
	public InplaceToolbar getInplaceToolbar() {
		return inplaceToolbar;
	}
   
	/* (non-Javadoc)
	 * @see com.dallator.edf.EditorComponent#setPageMode(int)
	 */
	public void setPageMode(int value) {
		// Mode 0 uses a white canvas, and modes 1 and 2 use the default background. Any other
		// value leaves the background unchanged but is still passed on.
		if (value == 0) {
			setCanvasBackground(Color.WHITE);
		} else if (value == 1 || value == 2) {
			setCanvasBackground(CANVAS_BACKGROUND_DEFAULT_VALUE);
		}
        super.setPageMode(value);
	}
	
	/**
	 * Loads the dictionaries for the spell check engine;
	 * runs in a background thread
	 */
	private void loadSpellCheckEngine() {
		// download dictionary
		if (config.getSpellDictionary(spellCheckDictionary, spellCheckLanguage) != null) {
			try {
				checkAndSaveCache(spellCheckDictionary, spellCheckLanguage,
						config.getSpellDictionary(spellCheckDictionary, spellCheckLanguage),
						config.getSpellVersion(spellCheckDictionary, spellCheckLanguage), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		HashMap props = new HashMap();
		// The value is either a URL for a remote properties file or a local cache path string, as
		// chosen by getPropertiesUrl.
		props.put("propertiesurl", getPropertiesUrl(spellCheckDictionary, spellCheckLanguage, true));
		
		// Only the default engine name builds the per-language tables and installs an engine; for
		// any other name the props map is built and then discarded.
		if (spellCheckDictionary.equalsIgnoreCase("wintertree")) {		

			HashMap languages = config.getSpellLanguages("wintertree");
			HashMap languages_url = new HashMap();
			HashMap languages_dict = new HashMap();
			HashMap languages_version = new HashMap();
			// Sized for all keys, but the cachecapacity entry is a setting, not a language. The
			// array is trimmed to count afterwards; with three languages plus that key, four slots
			// shrink to three.
			String[] languages_string = new String[languages.keySet().size()];

			int count = 0;
			for (Iterator iter = languages.keySet().iterator(); iter.hasNext();) {
				String lg = (String) iter.next();
				if (lg.equalsIgnoreCase("cachecapacity")) {
					props.put("cachecapacity", (String)languages.get("cachecapacity"));
					continue;
				}
				// Each language maps to a pair of its properties location and its local base
				// folder, which is null when the dictionary is a properties URL.
				languages_url.put(lg, new Object[] {
						getPropertiesUrl("wintertree", lg, true), 
						getDefaultBasePath("wintertree", lg, true) });
				languages_dict.put(lg, config.getSpellDictionary("wintertree", lg));
				languages_version.put(lg, config.getSpellVersion("wintertree", lg));
				
				languages_string[count] = lg;
				
				count++;
			}
			languages_string = java.util.Arrays.copyOf(languages_string, count);
			props.put("languages_url", languages_url);
			props.put("languages", languages_string);
			props.put("languages_dict", languages_dict);
			props.put("languages_version", languages_version);
			props.put("default_basepath", getDefaultBasePath(spellCheckDictionary, spellCheckLanguage, true));
			props.put("current_language", spellCheckLanguage);
			setSpellCheckEngine(new com.dallator.eong.spellcheck.DictionarySpellCheckEngine(props, this));
			// The checker is enabled only after the new engine is set, so it never runs against a
			// missing engine.
			getSpellChecker().setEnabled(true);
		}
	}

	/**
	 * Mirrors loadSpellCheckEngine for the thesaurus, with no cachecapacity key; the language
	 * array is filled from every key, so it needs no trimming.
	 */
	private void loadThesaurusEngine() {
		// download dictionary
		if (config.getThesaurusDictionary(thesaurusDictionary, thesaurusLanguage) != null) {
			try {
				checkAndSaveCache(thesaurusDictionary, thesaurusLanguage,
						config.getThesaurusDictionary(thesaurusDictionary, thesaurusLanguage),
						config.getThesaurusVersion(thesaurusDictionary, thesaurusLanguage), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		HashMap props = new HashMap();
		props.put("propertiesurl", getPropertiesUrl(thesaurusDictionary, thesaurusLanguage, false));
		
		if (thesaurusDictionary.equalsIgnoreCase("wintertree")) {		

			LinkedHashMap languages = config.getThesaurusLanguages("wintertree");
			HashMap languages_url = new HashMap();
			HashMap languages_dict = new HashMap();
			HashMap languages_version = new HashMap();
			String[] languages_string = new String[languages.keySet().size()];

			int count = 0;
			for (Iterator iter = languages.keySet().iterator(); iter.hasNext();) {
				String lg = (String) iter.next();
				
				languages_url.put(lg, new Object[] {
						getPropertiesUrl("wintertree", lg, false), 
						getDefaultBasePath("wintertree", lg, false) });
				languages_dict.put(lg, config.getThesaurusDictionary("wintertree", lg));
				languages_version.put(lg, config.getThesaurusVersion("wintertree", lg));
				
				languages_string[count] = lg;
				
				count++;
			}
			props.put("languages_url", languages_url);
			props.put("languages", languages_string);
			props.put("languages_dict", languages_dict);
			props.put("languages_version", languages_version);
			props.put("default_basepath", getDefaultBasePath(thesaurusDictionary, thesaurusLanguage, false));
			props.put("current_language", thesaurusLanguage);
			// setThesaurusEngine also enables the thesaurus when the engine changes.
			setThesaurusEngine(new com.dallator.eong.thesaurus.ThesaurusEngine(props, this));
		}		
	}


	/**
	 * @return Returns the semanticElementsShown.
	 */
	public boolean getshowSemanticElements() {
		return semanticElementsShown;
	}
	
    public Thesaurus getThesaurus() {
        return thesaurus;
    }

	/**
	 * @param shown The semanticElementsShown to set.
	 */
	public void setshowSemanticElements(boolean shown) {
		// Repeated calls with the current value do nothing and fire no event. Without a style
		// manager only the flag changes and the event fires.
		if (shown != semanticElementsShown) {
			boolean wasShown = semanticElementsShown;
			semanticElementsShown = shown;
			if (editor.getStyleManager() != null) {
				if (shown) {
					editor.getStyleManager().addSemanticStyles(); 
				} else {
					editor.getStyleManager().removeSemanticStyles();
				}
			}
			firePropertyChange(SHOW_SEMANTIC_ELEMENTS_PROPERTY, wasShown, shown);
		}
	}
	
	public void setThesaurusEngine(ThesaurusLookup engine) {
		// The thesaurus is enabled only when a different engine arrives; passing the current
		// engine again changes nothing.
		if (!SystemToolkit.objectEquals(engine, thesaurusEngine)) {
			thesaurusEngine = engine;
			thesaurus.setEnabled(true);
		}
	}

	public ThesaurusLookup getThesaurusEngine() {
		return thesaurusEngine;
	}
	
	/**
	 * Downloads and extracts the dictionary archive
	 */
	public void checkAndSaveCache(String defaultDictionary, String defaultLanguage, String _url, String version, boolean isSpellCheck) throws Exception {

		String fulladdress = generateFullAddress(defaultDictionary, defaultLanguage, isSpellCheck);

		File f = new File(fulladdress);
		// A folder that exists and is not empty counts as a complete cache and skips the download.
		if (f.exists() && f.list().length > 0) {
			return;
		} else {
			f.mkdirs();
		}
		java.io.InputStream search = null;
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufOut = null;
		ZipEntry ze = null;
		ZipInputStream zin = null;
		try {
			search = ResourceLoader.openStream(new URL(editor.getCodeBase(), _url), true, null);
			bufferedInputStream = new BufferedInputStream(search);
			zin = new ZipInputStream(bufferedInputStream);
			int BUFFER = 2048;

			// Each entry is copied in chunks of 2048 bytes into a file named after the entry
			// inside the cache folder.
			while ((ze = zin.getNextEntry()) != null) {
				int count;
				byte data[] = new byte[BUFFER];

				File target = new File(fulladdress + ze.getName());
				// Entries whose resolved path falls outside the cache folder are skipped and not
				// written.
				if (!isInsideDirectory(f, target)) {
					continue;
				}
				FileOutputStream fos = new FileOutputStream(target);
				

				
				bufOut = new BufferedOutputStream(fos, BUFFER);
				while ((count = zin.read(data, 0, BUFFER)) != -1) {
					bufOut.write(data, 0, count);
				}
				bufOut.flush();
				fos.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
			try {
				bufOut.close();
			} catch (Exception ce) {
			}
			// Files already written are deleted after a failure, so the next call does not treat a
			// half-filled folder as a complete cache.
			File[] partial = f.listFiles();
			if (partial != null) {
				for (int i = 0; i < partial.length; i++) {
					partial[i].delete();
				}
			}
		} finally {
			
			try {
				search.close();
				bufferedInputStream.close();
				bufOut.close();
				zin.close();
			} catch (Exception e) {
			} 
		}

	}
	
	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator is
	 * appended so that a base of /data/dict does not match /data/dictX/file.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return target.getCanonicalPath().startsWith(basePath);
	}

	/**
	 * Builds the cache folder path as the data directory, then dict, then the archive base name
	 * with an optional _version suffix. For dict/en.zip at version 3 this gives DATA/dict/en_3/
	 * with the platform separator. It returns an empty string when no dictionary is configured for
	 * that kind.
	 */
	public String generateFullAddress(String news, String defaultLanguage, boolean isSpellCheck) {
		
		if ((config.getSpellDictionary(news, defaultLanguage) == null) && isSpellCheck) 
			return "";
		
		if ((config.getThesaurusDictionary(news, defaultLanguage) == null) && !isSpellCheck)
			return "";
		
		String sysdelim = System.getProperty("file.separator");
		if (sysdelim == null) sysdelim = "\\";
		StringBuffer fulladdr = new StringBuffer(Editor.EONG_DATA_DIRECTORY + sysdelim + "dict" + sysdelim);
		File f = new File(fulladdr.toString());
		// The parent dict folder is created here as a side effect, even before any download.
		if (!f.exists()) f.mkdirs();

		String url = (isSpellCheck) ? config.getSpellDictionary(news, defaultLanguage) : config.getThesaurusDictionary(news, defaultLanguage);
		
        int ssindex = url.lastIndexOf(sysdelim);
		// The last platform separator is looked for first, then the last slash, then the last
		// backslash, so both URL-style and Windows paths give the bare file name.
		if (ssindex == -1) ssindex = (url.lastIndexOf("/") == -1) ? url.lastIndexOf("\\") : url.lastIndexOf("/");
		
		// Keeps the text between that separator and the last dot, turning en_US.zip into en_US.
		url = url.substring(ssindex + 1, url.lastIndexOf("."));
		
		fulladdr.append(url);
		
		if (isSpellCheck && config.getSpellVersion(news, defaultLanguage) != null) {
			fulladdr.append("_").append(config.getSpellVersion(news, defaultLanguage));
		} else if (!isSpellCheck && config.getThesaurusVersion(news, defaultLanguage) != null) {
			fulladdr.append("_").append(config.getThesaurusVersion(news, defaultLanguage));		
		}
		
		fulladdr.append(sysdelim);
		return fulladdr.toString();
	}
    /**
     * Returns Object because the result is a URL for properties files and a String path for zip
     * archives. Any failure while building it gives null.
     */
    private Object getPropertiesUrl(String defaultDictionary, String defaultLanguage, boolean isSpellCheck) {
        try {

            String url = (isSpellCheck) ? config.getSpellDictionary(defaultDictionary, defaultLanguage)
                    : config.getThesaurusDictionary(defaultDictionary, defaultLanguage);

            // A name ending in properties is used as a remote file, resolved against the code
            // base.
            if (url != null && url.length() > 0 && url.endsWith("properties")) {
                return new URL(editor.getCodeBase(), url);
            }
            // no properties file, use standard zip file path
            if (url != null && url.length() > 0) {

                String sysdelim = System.getProperty("file.separator");
                if (sysdelim == null)
					sysdelim = "\\";
				url = (isSpellCheck) ? config.getSpellDictionary(defaultDictionary, defaultLanguage)
						: config.getThesaurusDictionary(defaultDictionary, defaultLanguage);
				
				int ssindex = url.lastIndexOf(sysdelim);
				if (ssindex == -1)
					ssindex = (url.lastIndexOf("/") == -1) ? url.lastIndexOf("\\") : url.lastIndexOf("/");

				url = url.substring(ssindex + 1, url.lastIndexOf("."));
                
				// For a zip archive the expected properties file lies inside its cache folder.
				// dict/en.zip at version 3 becomes DATA/dict/en_3/en.properties.
				return generateFullAddress(defaultDictionary, defaultLanguage, isSpellCheck) + url + ".properties";
            }
        } catch (Exception e) {
            return null;
        }
        
        return null;
    }

    /**
     * Returns the local cache folder for zip-based dictionaries, and null both for properties URLs
     * and when no dictionary is configured.
     */
    private String getDefaultBasePath(String defaultDictionary, String defaultLanguage,
            boolean isSpellCheck) {

        String url = (isSpellCheck) ? config.getSpellDictionary(defaultDictionary, defaultLanguage)
                : config.getThesaurusDictionary(defaultDictionary, defaultLanguage);

        if (url != null && url.length() > 0 && url.endsWith("properties")) {
            return null;
        }
        if ( url != null ) return generateFullAddress (defaultDictionary, defaultLanguage, isSpellCheck);
        return null;        
        
    }
    


	private class ContextMenuTrigger implements ContextTriggerListener {

		
		public void handleEvent(ContextTriggerEvent event) 
		{
			/*
			 * Build and show the menu later on the event dispatch thread.
			 */
			SwingUtilities.invokeLater(new Runnable() {

				public void run() 
				{
					// hide inplace toolbar
					inplaceToolbar.deactivateInplaceToolbar();
					
					contextMenu.createMenu();
					//fill menu with entries
					if (contextMenu.hasEntries()) 
					{
						// If we have entries, consume the event
						event.getInputEvent().consume();
						contextMenu.show(
							event.getComponent(),
							event.getX(),
							event.getY());
					}
				}
			});
		}
	}
	
	/**
	 * Asks the hosting page to scroll by calling scrollToHelper on the editor's script object with
	 * the pixel count and "up" or "down".
	 */
	private void scrollByJavaScript(int pixelTranslation, boolean up) {
		Object[] scrollParams = new Object[2];
		scrollParams[0] = pixelTranslation;
		scrollParams[1] = "down";
		if (up) {
			scrollParams[1] = "up";
		}
		editor.getJavaScriptManager().call(editor.getJSObjectName() + ".scrollToHelper", scrollParams);
	}
	
	
	public void scrollUnitUp(int currentPage, boolean showBubbles) {
		// With an automatically sized canvas, the page scrolls instead of the component. With a
		// unit increment of 16 and a count of 6, the script is asked to scroll 96 pixels up.
		if (!config.isAutomaticCanvasSize()) {
			super.scrollUnitUp(currentPage, showBubbles);
		} else {
			scrollByJavaScript(getUnitIncrementUp() * currentPage, true);
		}
	}
	
	public void scrollUnitDown(int currentPage, boolean showBubbles) {
		if (!config.isAutomaticCanvasSize()) {
			super.scrollUnitDown(currentPage, showBubbles);
		} else {
			scrollByJavaScript(getUnitIncrementDown() * currentPage, false);
		}
	}
	
	public void scrollBlockUp(int scrollAmount, boolean showBubbles) {
		if (!config.isAutomaticCanvasSize()) {
			super.scrollBlockUp(scrollAmount, showBubbles);
		} else {
			scrollByJavaScript(getBlockIncrementUp() * scrollAmount, true);
		}
	}

	public void scrollBlockDown(int scrollAmount, boolean showBubbles) {
		if (!config.isAutomaticCanvasSize()) {
			super.scrollBlockDown(scrollAmount, showBubbles);
		} else {
			scrollByJavaScript(getBlockIncrementDown() * scrollAmount, false);
		}
	}

	/**
	 * Handles focus on click and the three wheel modes: zoom around the pointer, stepwise zoom,
	 * and scrolling.
	 */
	private class MouseHandler extends MouseAdapter implements MouseWheelListener {

		/**
		 * Called by the AWT when a mouse button is pressed.
		 * Requests the focus for the component on a primary button press.
		 * @param event the mouse event
		 */
		public void mousePressed(MouseEvent event) {
			JXMLComponentExt xc;
			if ((null != editor) && (null != (xc = editor.getXMLComponent()))) {

				// Focus is requested only on an unconsumed primary button press on the editor's
				// current, initialised component when it lacks focus.
				if (((! xc.hasFocus()) && xc.isRequestFocusEnabled() && xc.isInitialized()
					&& (xc == event.getSource()) && (! event.isConsumed()) && (1 == event.getButton()))) {
					xc.requestFocus();
				}
			}
		}
		
		
		public void mouseWheelMoved(MouseWheelEvent e) {
			if (e.isShiftDown()) {
				// Shift pushed - Zoom by wheel
		    	final JViewport viewport = getViewport();
				if (viewport != null) {
					// The pointer is saved both in viewport and document coordinates before
					// zooming, so scrollToViewport can put the same document point back under the
					// pointer.
					Point bookmarkScreenPosition = SwingUtilities.convertPoint(JXMLComponentExt.this, e.getX(), e.getY(), viewport);
					
					Point2D.Double doclocation = JXMLComponentExt.this.getPoint(e.getX(), e.getY());
					float zoom;
					// Turning the wheel away from the user, which gives a negative rotation, zooms
					// in; turning it toward the user zooms out.
					if (e.getWheelRotation() < 0) {
						zoom = getNextZoom();
					} else {
						zoom = getPreviousZoom();
					}
					setZoom(zoom);
					
					JXMLComponentExt.this.setZoomModeByZoom();
					JXMLComponentExt.this.scrollToViewport(
							doclocation,
							bookmarkScreenPosition.x,
							bookmarkScreenPosition.y);
					e.consume();
				}
			} else if (AWTToolkit.isPrimaryKeyDown(e)) {
				// Primary modifier key pushed - Zoom by wheel
				if (e.getWheelRotation() < 0) {
					JXMLComponentExt.this.increaseZoom();
				} else {
					JXMLComponentExt.this.decreaseZoom();
				}
				e.consume();
			} else {
				// A zero rotation scrolls nothing and leaves the event unconsumed.
				final int wheelRotation = e.getWheelRotation();
				if (wheelRotation != 0) {
					switch (e.getScrollType()) {
						case MouseWheelEvent.WHEEL_UNIT_SCROLL:
							if (wheelRotation < 0) {
								// The amount is the platform scroll amount times the number of
								// notches. An amount of 3 with a rotation of -2 calls
								// scrollUnitUp(6).
								scrollUnitUp(e.getScrollAmount() * Math.abs(wheelRotation), true);
							} else {
								scrollUnitDown(e.getScrollAmount() * Math.abs(wheelRotation), true);
							}
							e.consume();
							break;
						case MouseWheelEvent.WHEEL_BLOCK_SCROLL:
							if (wheelRotation < 0) {
								scrollBlockUp(e.getScrollAmount() * Math.abs(wheelRotation), true);
							} else {
								scrollBlockDown(e.getScrollAmount() * Math.abs(wheelRotation), true);
							}
							e.consume();
							break;
					}
				}
	        }
		}
	}
	
	/**
	 * Lets wheel events reaching the applet scroll a focused source text area and otherwise behave
	 * like wheel events on this component.
	 */
	private class TextAreaWheelDelegate implements MouseWheelListener {

		MouseWheelListener delegate = null;
		
		public TextAreaWheelDelegate(MouseWheelListener delegate) {
			this.delegate = delegate;
		}
		
		public void mouseWheelMoved(MouseWheelEvent e) {
			if (editor.getMainPanel().getFocusTarget() instanceof JEditTextArea) {
				JEditTextArea textarea = (JEditTextArea) editor.getMainPanel().getFocusTarget();
				textarea.setFirstLine(Math.max(0, Math.min(textarea.getFirstLine() + e.getUnitsToScroll(), textarea.getLineCount() - textarea.getVisibleLines())));
				e.consume();
			} else {
				delegate.mouseWheelMoved(e);
			}
		}		
	}

	private class PageModeListener implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent evt) {
			// Page mode 0 turns fractional font metrics off and modes 1 and 2 turn them on; other
			// modes leave them unchanged, but resolution is applied in every case.
			switch (getPageMode()) {
				case 0 :
					setFractionalMetrics(false);
					break;
				case 1 :
				case 2 :
					setFractionalMetrics(true);
					break;
				default :
			}
			// Apply resolution setting
			EditorUtilities.applyResolution(JXMLComponentExt.this);
		}		
	}
	
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		// When changes are not saved, a 60 percent opaque white layer is painted over the whole
		// component, dimming the content. It is drawn on a copy of the graphics, so the caller's
		// colour is left unchanged.
		if (!config.isPersistChanges()) {
			Graphics graphics = g.create();
			graphics.setColor(new Color(1f, 1f, 1f, 0.6f));
			graphics.fillRect(0, 0, getWidth(), getHeight());
		}
	}

}
