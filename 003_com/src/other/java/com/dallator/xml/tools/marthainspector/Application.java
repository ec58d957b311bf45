/*
 * Builds the inspector's components in the constructor and wires them into a running application
 * when start is called with a Config. Construction makes the icon pool, managers, windows and
 * modules in a fixed order inside one catch-all block. start then fires startup phase events,
 * loads settings and property pages, creates the windows, imports each component's actions into
 * one shared ActionPool under fixed prefixes, loads the stored configuration, and finally builds
 * menus and toolbars and shows the main frame. Getters expose the components to the rest of the
 * program, and quit closes the document, saves the configuration and exits the JVM.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.StringUtil;
import com.dallator.util.action.ActionImporter;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanProperty;
import com.dallator.util.beans.PropertyMap;
import com.dallator.util.swing.LookAndFeelManager;
import com.dallator.xml.tools.marthainspector.gui.CSSSourceView;
import com.dallator.xml.tools.marthainspector.gui.GuiPool;
import com.dallator.xml.tools.marthainspector.gui.GrammarPoolViewer;
import com.dallator.xml.tools.marthainspector.gui.LogViewer;
import com.dallator.xml.tools.marthainspector.gui.MainFrame;
import com.dallator.xml.tools.marthainspector.gui.MultiView;
import com.dallator.xml.tools.marthainspector.gui.OptionsDialog;
import com.dallator.xml.tools.marthainspector.gui.StatusBar;
import com.dallator.xml.tools.marthainspector.gui.SystemConsole;
import com.dallator.xml.tools.marthainspector.gui.WysiwygView;
import com.dallator.xml.tools.marthainspector.gui.XMLSourceView;

import java.net.URL;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

public class Application extends BeanObject {
	/**
	 * Resolved once when the class loads; initialize hands its string form to GuiPool.load as the
	 * property page definitions.
	 */
	private static final URL web = SecurityContext.trusted().getResource(Application.class, "propertiesPages.xml");
	
	// General things
	private ActionPool actionPool;
	
	// Startup configuration
	private Config config;

	// properties
	private PropertyManager propertyManager;

	private GuiPool guiPool;
	// Main application icon
	private ImageIcon mainIcon;

	/**
	 * Notified in registration order by fireStartupEvent, with phase 0 and then phase 1, during
	 * initialize.
	 */
	private Vector<StartupListener> startupListeners;

	// Main window
	private MainFrame mainFrame;

	// Application Module
	private ApplicationModule applicationModule;

	private OptionsDialog optionsDialog;

	private BeanProperty stateProperty;
	private BeanProperty documentProperty;
	private BeanProperty viewProperty;
	private BeanProperty zoomProperty;
	private BeanProperty pageProperty;
	private BeanProperty scaleProperty;
	private BeanProperty layoutProperty;

	// Internal components and utilities
	private IconPool iconPool;
	/**
	 * Package-private, unlike the other components, so classes in this package can reach the two
	 * managers directly.
	 */
	XMLSourceManager xmlSourceManager;
	XMLContainerManager xmlContainerManager;
	private LanguageManager languageManager;
	private LookAndFeelManager lafManager;
	private ConfigStore configStore;
	private UIConfig uiConfig;
	private GrammarPool grammarPool;

	// Debug console
	private SystemConsole systemConsole;

	// Log viewer
	private LogViewer logViewer;

	// GrammarPool viewer
	private GrammarPoolViewer grammarPoolViewer;

	private PDFreactorModule pdfReactorModule;

	/**
	 * Defaults to true; only setFilterDocument changes it.
	 */
	private boolean filterDocument = true;
	private AppLogger mainLogger;

	/**
	 * The action pool, property manager, GUI pool and main logger are created before the try, so
	 * they exist even when a later step throws; any field after a failing step stays null, and the
	 * constructor still returns normally.
	 */
	public Application() {
		this.startupListeners = new Vector<>();

		this.actionPool = new ActionPool();
		this.propertyManager = new PropertyManager(this);
		this.guiPool = new GuiPool();

		this.mainLogger = new AppLogger("Logger");

		try {
			// Init the pre-init parts
			preInit();

			// Create a logger
			Logger defaultLogger = Logger.getAnonymousLogger();
			// The anonymous logger gets its own console handler at level ALL and does not pass
			// records to parent handlers, so each record is printed once; it becomes the property
			// binder's logger below.
			defaultLogger.setLevel(Level.ALL);
			defaultLogger.setUseParentHandlers(false);
			ConsoleHandler consoleHandler = new ConsoleHandler();
			consoleHandler.setLevel(Level.ALL);
			defaultLogger.addHandler(consoleHandler);

			this.lafManager = new LookAndFeelManager();
			// Set before any window is constructed so that new components start in the system look
			// and feel.
			this.lafManager.setLookAndFeel(this.lafManager.getSystemClassName());

			this.propertyManager.getBinder().setLogger(defaultLogger);
			this.iconPool = new IconPool(128);
			// Icons must be loaded before ApplicationModule is built, because its action
			// constructors fetch icons from this pool.
			loadIcons();

			this.languageManager = new LanguageManager();

			// Create document managers
			this.xmlSourceManager = new XMLSourceManager(this);
			// The container manager is created before DocumentChangeHandler, which feeds it
			// source-manager state changes, is attached.
			this.xmlContainerManager = new XMLContainerManager(this);

			// Connect them
			this.xmlSourceManager.addDocumentListener(new DocumentChangeHandler());

			// Create the main frame
			this.mainFrame = new MainFrame(this);

			// Create application module
			this.applicationModule = new ApplicationModule(this);

			// Create system console
			this.systemConsole = new SystemConsole(this);

			// Create log viewer
			this.logViewer = new LogViewer(this);

			// Create the grammar pool viewer
			this.grammarPoolViewer = new GrammarPoolViewer(this);

			this.configStore = new ConfigStore(128, this.propertyManager);

			// Create uiConfig to load actions
			this.uiConfig = new UIConfig(this);

			// Create the grammar pool
			this.grammarPool = new GrammarPool(this);

			// Create the PDFreactor module
			this.pdfReactorModule = new PDFreactorModule(this);

			// These four windows are registered with the look-and-feel manager now; the options
			// dialog is added only when it is first created.
			this.lafManager.addComponent(this.mainFrame);
			this.lafManager.addComponent(this.systemConsole);
			this.lafManager.addComponent(this.logViewer);
			this.lafManager.addComponent(this.grammarPoolViewer);

		} catch (Throwable e) {
			// Any Throwable, errors included, is printed and swallowed here.
			e.printStackTrace();
		}
	}

	/**
	 * Call once after construction; the config must be set before initialize, because the UI
	 * settings, the start document and the configuration name are read from it.
	 */
	public void start(Config config) {
		this.config = config;
		initialize();
	}

	private void initialize() {
		// Startup phase 0: before the windows are built
		fireStartupEvent(0);

		// Apply UI settings
		this.uiConfig.apply(this.config.getUISettings());

		// Property manager setup follows the UI settings and comes before the PDFreactor module's
		// initProperties call on it.
		this.propertyManager.setUp();

		this.pdfReactorModule.initProperties(this.propertyManager);

		// Load the property pages
		try {
			// A failure to load the property pages is only printed; startup continues with the
			// windows.
			this.guiPool.load(web.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Build the main window
		this.mainFrame.create();

		// Build the system console
		this.systemConsole.create();

		// Wire up the log viewer
		this.logViewer.setLogger(this.mainLogger);
		// The log viewer receives the main logger before it initializes.
		this.logViewer.initialize();

		// Wire up the grammar pool viewer
		this.grammarPoolViewer.initialize();

		// Startup phase 1: windows are built
		fireStartupEvent(1);

		// Register all actions under their prefixes in the global action pool
		new ActionImporter("dallator.mi.application.", this.getApplicationModule().getActions(), this.actionPool);
		new ActionImporter("dallator.mi.documentManager.", this.getXMLContainerManager().getActions(),
				this.actionPool);
		new ActionImporter("dallator.mi.MainFrame.Wysiwyg.", this.getWysiwygView().getActions(), this.actionPool);
		new ActionImporter("dallator.mi.MainFrame.Wysiwyg.MultiView.", this.getWysiwygView().getMultiView()
				.getActions(), this.actionPool);
		new ActionImporter("dallator.mi.MainFrame.StatusBar.", this.getMainFrame().getStatusBar().getActions(),
				this.actionPool);
		// The primary and secondary view components each have their own editor-kit action pool;
		// separate prefixes keep the two sets distinct in the shared pool.
		new ActionImporter("dallator.mi.MainFrame.Wysiwyg.PrimaryXMLComponent.", this.getMultiView()
				.getViewPanel1().getViewPanel().getEditorKit().getActionPool(), this.actionPool);
		new ActionImporter("dallator.mi.MainFrame.Wysiwyg.SecondaryXMLComponent.", this.getMultiView()
				.getViewPanel2().getViewPanel().getEditorKit().getActionPool(), this.actionPool);
		new ActionImporter("dallator.mi.PDFreactor.", this.getPDFreactorModule().getActions(),
				this.actionPool);

		// UIConfig gets the pool only after every import above, so the menus and toolbars built
		// below can refer to any imported action.
		this.uiConfig.setActions(this.actionPool);
		this.uiConfig.setProperties(this.propertyManager);
		// The config store is initialized only after actions and properties are connected, and
		// before a configuration is loaded into it.
		this.configStore.initialize();

		applyStartupDocumentConfig();

		this.mainFrame.setJMenuBar(this.uiConfig.createMenuBar());
		this.mainFrame.addToolBar(this.uiConfig.createToolBar("toolbar1"));
		this.mainFrame.addToolBar(this.uiConfig.createToolBar("toolbar2"));
		// The main frame becomes visible only as the last step, after its menu bar and both
		// toolbars are attached.
		this.mainFrame.setVisible(true);
	}

	private void loadIcons() {
		this.iconPool.loadIcon("about.gif");
		this.iconPool.loadIcon("arrowDown.gif");
		this.iconPool.loadIcon("back.gif");
		this.iconPool.loadIcon("back.png");
		this.iconPool.loadIcon("bold.gif");
		this.iconPool.loadIcon("cancel.gif");
		this.iconPool.loadIcon("cleanupOff.gif");
		this.iconPool.loadIcon("cleanupOn.gif");
		this.iconPool.loadIcon("closeDocument.gif");
		this.iconPool.loadIcon("continuous.gif");
		this.iconPool.loadIcon("copy.gif");
		this.iconPool.loadIcon("customize.gif");
		this.iconPool.loadIcon("cut.gif");
		this.iconPool.loadIcon("decrease.gif");
		this.iconPool.loadIcon("defaultValue.gif");
		this.iconPool.loadIcon("delete.gif");
		this.iconPool.loadIcon("dpi.gif");
		this.iconPool.loadIcon("elementMarker.gif");
		this.iconPool.loadIcon("empty.gif");
		this.iconPool.loadIcon("enterPage.gif");
		this.iconPool.loadIcon("enterSize.gif");
		this.iconPool.loadIcon("forward.gif");
		this.iconPool.loadIcon("forward.png");
		this.iconPool.loadIcon("fractionalMetrics.gif");
		this.iconPool.loadIcon("graphicAntialiasing.gif");
		this.iconPool.loadIcon("homePage.gif");
		this.iconPool.loadIcon("imageAntialiasing.gif");
		this.iconPool.loadIcon("insertPageBreak.gif");
		this.iconPool.loadIcon("italic.gif");
		this.iconPool.loadIcon("javascript.png");
		this.iconPool.loadIcon("memoryCleaner.gif");
		this.iconPool.loadIcon("minus.png");
		this.iconPool.loadIcon("no.png");
		this.iconPool.loadIcon("plus.png");
		this.iconPool.loadIcon("primaryView.gif");
		this.iconPool.loadIcon("noTool.gif");
		this.iconPool.loadIcon("browsingTool.gif");
		this.iconPool.loadIcon("editingTool.gif");
		this.iconPool.loadIcon("scrollingTool.gif");
		this.iconPool.loadIcon("rectangleTool.gif");
		this.iconPool.loadIcon("secondaryView.gif");
		this.iconPool.loadIcon("bothView.gif");
		this.iconPool.loadIcon("textAntialiasing.gif");

		this.iconPool.loadIcon("newDocument.gif");
		this.iconPool.loadIcon("openDocument.gif");
		this.iconPool.loadIcon("saveDocument.gif");
		this.iconPool.loadIcon("print.gif");
		this.iconPool.loadIcon("printPreview.gif");
		this.iconPool.loadIcon("undo.gif");
		this.iconPool.loadIcon("redo.gif");
		this.iconPool.loadIcon("paste.gif");
		this.iconPool.loadIcon("underline.gif");
		this.iconPool.loadIcon("strikeThrough.gif");
		this.iconPool.loadIcon("subscript.gif");
		this.iconPool.loadIcon("superscript.gif");
		this.iconPool.loadIcon("image.gif");
		this.iconPool.loadIcon("link.gif");
		this.iconPool.loadIcon("hr.gif");
		this.iconPool.loadIcon("tablewizard.gif");
		this.iconPool.loadIcon("errorBig.gif");
		this.iconPool.loadIcon("single.gif");
		this.iconPool.loadIcon("double.gif");

		this.iconPool.loadIcon("first.gif");
		this.iconPool.loadIcon("previous.gif");
		this.iconPool.loadIcon("next.gif");
		this.iconPool.loadIcon("last.gif");

		this.iconPool.loadIcon("increase.gif");

		this.iconPool.loadIcon("xml.png");
		this.iconPool.loadIcon("xhtml.png");
		this.iconPool.loadIcon("html5.png");

		this.iconPool.loadIcon("error.gif");
		this.iconPool.loadIcon("warning.gif");
		this.iconPool.loadIcon("info.gif");
		this.iconPool.loadIcon("summary.gif");

		this.iconPool.loadIcon("createPdf.gif");
		this.iconPool.loadIcon("loadUrl.gif");
		this.iconPool.loadIcon("bookmark.gif");

		this.iconPool.loadIcon("help.gif");
		this.iconPool.loadIcon("quit.gif");

		this.iconPool.loadIcon("options.gif");

		this.iconPool.loadIcon("heading.gif");

		this.iconPool.loadIcon("documentStructure.gif");

		this.iconPool.loadIcon("refresh.gif");
		this.iconPool.loadIcon("reload.gif");

		this.iconPool.loadIcon("systemConsole.gif");

		this.iconPool.loadIcon("grammarPoolViewer.gif");
		this.iconPool.loadIcon("dallator16x16.gif");
		this.iconPool.loadIcon("statusBar.gif");

		this.iconPool.loadIcon("handCursor1.gif");
		this.iconPool.loadIcon("handCursor2.gif");
		this.iconPool.loadIcon("selectLeftCursor.gif");
		this.iconPool.loadIcon("selectRightCursor.gif");
		this.iconPool.loadIcon("selectUpCursor.gif");
		this.iconPool.loadIcon("selectDownCursor.gif");

		this.iconPool.loadIcon("pdfPageBoxes.gif");

		// Sets the main icon only when none is set yet; because preInit runs before this, a
		// subclass can call setMainIcon there to keep its own icon.
		if (this.mainIcon == null) {
			this.mainIcon = this.iconPool.getIcon("dallator16x16.gif");
		}
	}

	// Return the application's property map
	public PropertyMap getPropertyMap() {
		return this.propertyManager;
	}

	public GuiPool getGuiPool() {
		return this.guiPool;
	}

	/**
	 * A non-empty start document is used as the name of the configuration to load; otherwise the
	 * default configuration is loaded. saveConfig matches this by storing the default only when no
	 * start document was given.
	 */
	private void applyStartupDocumentConfig() {
		String startDocument = this.config.getStartDocument();

		if (StringUtil.isNotEmpty((CharSequence) startDocument)) {
			// User intentionally passed a startup document
			this.configStore.load(startDocument);
		} else {
			this.configStore.load(ConfigStore.DEFAULT_CONFIG_NAME);
		}

	}

	/**
	 * Chooses by start mode: 1 loads the home page, 2 loads the last URL, and any other value, 0
	 * included, loads the first configured start document; a null or empty list loads nothing.
	 */
	public void loadStartDocument() {
		int startMode = this.applicationModule.getStartMode();
		if (startMode == ApplicationModule.START_MODE_HOME_PAGE) {
			this.xmlSourceManager.loadHomePage();
		} else if (startMode == ApplicationModule.START_MODE_LAST_URL) {
			this.xmlSourceManager.loadLastURL();
		} else {
			// First startup document wins
			String[] startDocuments = this.config.getStartDocuments();
			if (startDocuments != null && startDocuments.length > 0) {
				this.xmlSourceManager.load(startDocuments[0], true);
			}
		}
	}

	public Config getConfig() {
		return this.config;
	}

	public IconPool getIconPool() {
		return this.iconPool;
	}

	public OptionsDialog getOptionsDialog() {
		ensureOptionsDialog();
		return this.optionsDialog;
	}

	/**
	 * Created on first request, owned by the main frame and registered with the look-and-feel
	 * manager; later calls reuse the same dialog.
	 */
	private void ensureOptionsDialog() {
		if (this.optionsDialog == null) {
			this.optionsDialog = new OptionsDialog(getMainFrame(), this);
			this.lafManager.addComponent(this.optionsDialog);
		}
	}

	public MainFrame getMainFrame() {
		return this.mainFrame;
	}

	/**
	 * These view getters walk through the main frame's panels on every call instead of caching the
	 * views.
	 */
	public MultiView getMultiView() {
		return this.mainFrame.getInspectPanel().getWysiwygView().getMultiView();
	}

	public WysiwygView getWysiwygView() {
		return this.mainFrame.getInspectPanel().getWysiwygView();
	}

	public StatusBar getStatusBar() {
		return this.mainFrame.getStatusBar();
	}

	public XMLSourceView getXMLSourceView() {
		return this.mainFrame.getInspectPanel().getXMLSourceView();
	}

	public CSSSourceView getCSSSourceView() {
		return this.mainFrame.getInspectPanel().getCSSSourceView();
	}

	public XMLSourceManager getXMLSourceManager() {
		return this.xmlSourceManager;
	}

	public XMLContainerManager getXMLContainerManager() {
		return this.xmlContainerManager;
	}

	public LanguageManager getLanguageManager() {
		return this.languageManager;
	}

	public LookAndFeelManager getLAFManager() {
		return this.lafManager;
	}

	public SystemConsole getSystemConsole() {
		return this.systemConsole;
	}

	public ApplicationModule getApplicationModule() {
		return this.applicationModule;
	}

	public PDFreactorModule getPDFreactorModule() {
		return this.pdfReactorModule;
	}

	public LogViewer getLogViewer() {
		return this.logViewer;
	}

	public GrammarPoolViewer getGrammarPoolViewer() {
		return this.grammarPoolViewer;
	}

	public ActionPool getActionPool() {
		return this.actionPool;
	}

	public UIConfig getUIConfig() {
		return this.uiConfig;
	}

	/**
	 * Returning the GrammarPool field as XMLGrammarPoolImpl compiles only because GrammarPool is a
	 * subtype of it.
	 */
	public XMLGrammarPoolImpl getGrammarPool() {
		return this.grammarPool;
	}

	/**
	 * Replaces the icon chosen by loadIcons when called after construction.
	 */
	public void setMainIcon(ImageIcon icon) {
		this.mainIcon = icon;
	}

	public ImageIcon getMainIcon() {
		return this.mainIcon;
	}

	public void setFilterDocument(boolean filterDocument) {
		this.filterDocument = filterDocument;
	}

	public final boolean getFilterDocument() {
		return this.filterDocument;
	}

	public AppLogger getMainLogger() {
		return this.mainLogger;
	}

	/**
	 * Hook for subclasses, called first in the constructor.
	 */
	protected void preInit() {

	}

	/**
	 * Closing the source and saving the configuration each have their own catch, so a failure in
	 * one does not stop the other, and System.exit(0) is reached in either case.
	 */
	public void quit() {
		try {
			this.xmlSourceManager.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		try {
			saveConfig();
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Goodbye
		System.exit(0);
	}

	/**
	 * Writes the default configuration only when no start document was given, so a run opened with
	 * its own configuration name does not overwrite the default one; failures are printed, not
	 * thrown.
	 */
	public void saveConfig() {
		try {
			// Only store configuration when no start document is given
			if (StringUtil.isEmpty((CharSequence) this.config.getStartDocument())) {
				this.configStore.store(ConfigStore.DEFAULT_CONFIG_NAME);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null is ignored; the same listener can be added twice and is then notified twice, while
	 * remove drops one occurrence.
	 */
	public void addStartupListener(StartupListener listener) {
		if (listener != null) {
			this.startupListeners.add(listener);
		}
	}

	public void removeStartupListener(StartupListener listener) {
		if (listener != null) {
			this.startupListeners.remove(listener);
		}
	}

	/**
	 * A listener that throws is printed and skipped, so the remaining listeners still receive the
	 * phase.
	 */
	private void fireStartupEvent(int type) {
		for (StartupListener listener : this.startupListeners) {
			try {
				listener.startupStateChanged(type);
			} catch (Throwable e) {
				// Keep the startup resilient
				e.printStackTrace();
			}
		}
	}

	// Keeps the container manager in sync with the loaded XML source
	private class DocumentChangeHandler implements DocumentListener {
		public DocumentChangeHandler() {
		}

		/**
		 * State 1 loads the source manager's current XML source into the container manager, state
		 * 4 closes the container manager, and all other states are ignored.
		 */
		public void documentStateChanged(DocumentStateEvent event) {
			switch (event.getState()) {
			case 1:
				Application.this.xmlContainerManager.load(Application.this.xmlSourceManager
						.getXMLSource());
				break;
			case 4:
				Application.this.xmlContainerManager.close();
				break;
			}
		}
	}

}
