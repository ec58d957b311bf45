/*
 * Builds and wires the inspector's main objects and drives start-up, script setup for the loaded
 * document, and shutdown. The constructor creates the logger, look and feel, icon cache, managers,
 * frame, consoles and viewers; start must then be called with the settings and runs startUp.
 * startUp notifies startup listeners with phase 0, loads UI and property configuration, builds the
 * windows, then notifies phase 1. It then binds each module's actions into one shared action pool
 * under key prefixes, loads the stored configuration and shows the frame. A source listener keeps
 * the container in step with the source manager, initJavaScript and releaseJavaScript set up and
 * tear down a script context for an HTML document, and quit closes the source, saves configuration
 * and exits the JVM.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.security.SecureObjectFactory;
import com.dallator.util.StringUtils;
import com.dallator.util.action.ActionBinding;
import com.dallator.util.action.ActionPool;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanPropertyRegistry;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.swing.LookAndFeelManager;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.tools.marthainspector.gui.CSSSourceView;
import com.dallator.xml.tools.marthainspector.gui.GrammarPoolViewer;
import com.dallator.xml.tools.marthainspector.gui.GuiPool;
import com.dallator.xml.tools.marthainspector.gui.JavaScriptConsole;
import com.dallator.xml.tools.marthainspector.gui.LogViewer;
import com.dallator.xml.tools.marthainspector.gui.MainFrame;
import com.dallator.xml.tools.marthainspector.gui.MultiView;
import com.dallator.xml.tools.marthainspector.gui.OptionsDialog;
import com.dallator.xml.tools.marthainspector.gui.StatusBar;
import com.dallator.xml.tools.marthainspector.gui.SystemConsole;
import com.dallator.xml.tools.marthainspector.gui.WysiwygView;
import com.dallator.xml.tools.marthainspector.gui.XMLSourceView;

import java.net.URL;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

public class Application extends BeanObject {

    /**
     * Registered on the source manager in the constructor. Event type 1 reloads the container from
     * the manager's current XML source, type 4 closes the container, and any other type is
     * ignored.
     */
    private class DocumentSourceListener implements DocumentListener2 {

        public DocumentSourceListener() {
        }

        /* (non-Javadoc)
        * @see com.dallator.xml.tools.marthainspector.DocumentListener2#onDocumentEvent(com.dallator.xml.tools.marthainspector.DocumentEvent2)
        */
        @Override
        public void onDocumentEvent(final DocumentEvent2 event) {
            switch (event.getType()) {
                case 1:
                    // The source is read back from xmlSourceManager when the event arrives rather
                    // than taken from the event, so the container gets whatever source the manager
                    // holds at that moment.
                    xmlContainerManager.load(xmlSourceManager.getXMLSource());
                    break;

                case 4:
                    xmlContainerManager.close();
                    break;
            }
        }
    }

    /**
     * Resolved once when the class loads, by looking the resource up next to this class; startUp
     * passes its string form to guiPool.load to build the property pages.
     */
    private static final URL propertiesPagesUrl = UrlUtil.findResource(Application.class, "propertiesPages.xml");

    /**
     * Created with 128 in the constructor and filled by loadIcons; actions and the main icon later
     * fetch images from it by file name.
     */
    private IconCache iconPool;

    private ApplicationModule applicationModule;

    private BeanConfig configStore;
    private UIConfigLoader uiConfig;
    private LanguageManager languageManager;
    private LookAndFeelManager lookAndFeelManager;

    private MainFrame mainFrame;

    private OptionsDialog optionsDialog;

    private SystemConsole systemConsole;

    private boolean converter;

    /**
     * The script context and the bindings below are created by initJavaScript, only when scripting
     * is enabled and the document is HTML, and releaseJavaScript unbinds and nulls them.
     */
    private JavaScriptContext javaScriptContext;
    private PropertyBinding applicationNameBinding;
    private PropertyBinding applicationCodeNameBinding;
    private PropertyBinding applicationVersionBinding;
    private PropertyBinding platformBinding;
    private PropertyBinding userAgentBinding;
    private PropertyBinding localeBinding;
    private PropertyBinding windowBoundsBinding;

    private JavaScriptConsole javaScriptConsole;

    private LogViewer logViewer;
    private GrammarPoolViewer grammarPoolViewer;

    /**
     * Package-visible so other classes in this package can reach them directly; the source manager
     * fires the document events that DocumentSourceListener turns into container loads and closes.
     */
    XMLSourceManager xmlSourceManager;
    XMLContainerManager xmlContainerManager;
    /**
     * Settings handed to start; null until then, and loadDefaultConfig, loadStartDocument and
     * saveConfig all read it.
     */
    private TextSettings config;
    private ObservableGrammarPool grammarPool;
    /**
     * Handlers called in registration order by notifyStartupListeners with a phase number; null
     * listeners are never added.
     */
    private Vector<Handler2> startupListeners = new Vector<Handler2>();
    private ImageIcon mainIcon;

    /**
     * Shared pool that every module's actions are bound into during startUp, each under its own
     * key prefix; uiConfig reads it to build the menu bar and tool bars.
     */
    private ActionPool actionPool = new ActionPool();

    /**
     * Built during field initialization, before the constructor body runs; the constructor
     * attaches the logger to its log and passes it to BeanConfig, and startUp binds its
     * properties.
     */
    private ApplicationSettingsBinder propertyMap = new ApplicationSettingsBinder(this);

    private GuiPool guiPool = new GuiPool();

    private LogHelper mainLogger = new LogHelper("Logger");

    private PDFreactorModule pdfreactorModule;

    private boolean filterDocument = true;

    /**
     * Creates a new Application object.
     */
    public Application() {
        // Any Throwable stops construction at the failing step and is only printed, so fields set
        // after that step stay null while the object is still returned to the caller.
        try {
            // Runs before any component exists so a subclass can act first; because it is called
            // from this constructor, a subclass's own field initializers have not run yet when it
            // executes.
            preInit();

            // An anonymous logger with its own console handler, both at Level.ALL and not
            // forwarding to parent handlers, so each record is printed once by this handler rather
            // than also through the root logger's handlers.
            Logger logger = Logger.getAnonymousLogger();
            logger.setLevel(Level.ALL);
            logger.setUseParentHandlers(false);
            ConsoleHandler handler = new ConsoleHandler();
            handler.setLevel(Level.ALL);
            logger.addHandler(handler);

            lookAndFeelManager = new LookAndFeelManager();
            // The platform look and feel is set before any window is built, so every component
            // created below starts with it.
            lookAndFeelManager.setLookAndFeel(lookAndFeelManager.getSystemClassName());

            propertyMap.getLog().setLogger(logger);

            iconPool = new IconCache(128);
            // Icons must be loaded before ApplicationModule is created, because its action
            // constructors fetch their icons from this pool.
            loadIcons();

            languageManager = new LanguageManager();

            xmlSourceManager = new XMLSourceManager(this);
            xmlContainerManager = new XMLContainerManager(this);
            // Registered before any document can load, so the container follows every source event
            // from the start.
            xmlSourceManager.addDocumentListener(new DocumentSourceListener());
            mainFrame = new MainFrame(this);
            applicationModule = new ApplicationModule(this);

            systemConsole = new SystemConsole(this);
            javaScriptConsole = new JavaScriptConsole(this);
            logViewer = new LogViewer(this);
            grammarPoolViewer = new GrammarPoolViewer(this);
            // The config store works over the property map; startUp loads its defaults and the
            // stored configuration, and saveConfig writes it back.
            configStore = new BeanConfig(128, propertyMap);
            uiConfig = new UIConfigLoader(this);
            grammarPool = new ObservableGrammarPool(this);

            pdfreactorModule = new PDFreactorModule(this);

            // Each window is registered so later look-and-feel changes reach it; the options
            // dialog is registered separately when it is first created.
            lookAndFeelManager.addComponent(mainFrame);
            lookAndFeelManager.addComponent(systemConsole);
            lookAndFeelManager.addComponent(javaScriptConsole);
            lookAndFeelManager.addComponent(logViewer);
            lookAndFeelManager.addComponent(grammarPoolViewer);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method start.
     *
     * @param config
     */
    public void start(TextSettings config) {
        // The settings are stored before startUp runs, because the UI configuration load and
        // loadDefaultConfig read them during start-up.
        this.config = config;
        startUp();
    }

    /**
     * Method startUp.
     */
    private void startUp() {

        // Phase 0 goes out before any configuration or window is created; phase 1 follows once the
        // windows are built but before the actions are bound.
        notifyStartupListeners(0);

        // Loads the UI definition named by the settings' description; the menu bar and tool bars
        // are built from it only at the end of startUp.
        uiConfig.loadConfig(config.getDescription());

        propertyMap.bindProperties();

        pdfreactorModule.initProperties(propertyMap);

        // A failure to load the property pages is printed and start-up continues without them.
        try {
            guiPool.load(propertiesPagesUrl.toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The frame is created before the action bindings below, which reach its wysiwyg view,
        // multi-view panels and status bar through mainFrame.
        mainFrame.create();

        systemConsole.create();

        javaScriptConsole.initUi();

        logViewer.addSource(mainLogger);
        logViewer.buildLayout();
        grammarPoolViewer.initUi();

        notifyStartupListeners(1);

        // bind actions
        new ActionBinding("dallator.mi.application.", getApplicationModule().getActions(),
                actionPool);
        // Each binding places one module's actions into actionPool under its own prefix, so equal
        // keys from different modules stay apart.
        new ActionBinding("dallator.mi.documentManager.", getXMLContainerManager()
                .getActions(), actionPool);
        new ActionBinding("dallator.mi.MainFrame.Wysiwyg.", getWysiwygView().getActions(),
                actionPool);
        new ActionBinding("dallator.mi.MainFrame.Wysiwyg.MultiView.", getWysiwygView()
                .getMultiView().getActions(), actionPool);
        new ActionBinding("dallator.mi.MainFrame.StatusBar.", getMainFrame().getStatusBar()
                .getActions(), actionPool);
        // The primary and secondary view panels each have their own editor-kit action pool; the
        // Primary and Secondary prefixes keep both sets reachable.
        new ActionBinding("dallator.mi.MainFrame.Wysiwyg.PrimaryXMLComponent.", getMultiView()
                .getViewPanel1().getViewPanel().getEditorKit().getActionPool(), actionPool);
        new ActionBinding("dallator.mi.MainFrame.Wysiwyg.SecondaryXMLComponent.", getMultiView()
                .getViewPanel2().getViewPanel().getEditorKit().getActionPool(), actionPool);
        new ActionBinding("dallator.mi.PDFreactor.", getPDFreactorModule().getActions(),
                actionPool);
        // hand actions and properties to the UI configuration
        uiConfig.setActionManager(actionPool);

        // The property map is also handed over so the UI configuration can convert values for the
        // bound properties.
        uiConfig.setConverterRegistry(propertyMap);

        // Defaults are loaded before the stored configuration chosen by loadDefaultConfig.
        configStore.loadDefaults();

        loadDefaultConfig();

        // The menu bar and both tool bars are built only after every action is in the pool they
        // read from.
        mainFrame.setJMenuBar(uiConfig.createMenuBar());
        mainFrame.addToolBar(uiConfig.createToolBar("toolbar1"));
        mainFrame.addToolBar(uiConfig.createToolBar("toolbar2"));

        // The frame is shown last, once menus, tool bars and configuration are in place.
        mainFrame.setVisible(true);
    }

    /**
     * Method loadIcons.
     */
    private void loadIcons() {
        // Each file is loaded into the cache under its name and fetched later with that same name,
        // so renaming a file here means renaming its getIcon callers too.
        iconPool.loadResourceIcon("about.gif");
        iconPool.loadResourceIcon("arrowDown.gif");
        iconPool.loadResourceIcon("back.gif");
        iconPool.loadResourceIcon("back.png");
        iconPool.loadResourceIcon("bold.gif");
        iconPool.loadResourceIcon("cancel.gif");
        iconPool.loadResourceIcon("cleanupOff.gif");
        iconPool.loadResourceIcon("cleanupOn.gif");
        iconPool.loadResourceIcon("closeDocument.gif");
        iconPool.loadResourceIcon("continuous.gif");
        iconPool.loadResourceIcon("copy.gif");
        iconPool.loadResourceIcon("customize.gif");
        iconPool.loadResourceIcon("cut.gif");
        iconPool.loadResourceIcon("decrease.gif");
        iconPool.loadResourceIcon("defaultValue.gif");
        iconPool.loadResourceIcon("delete.gif");
        iconPool.loadResourceIcon("dpi.gif");
        iconPool.loadResourceIcon("elementMarker.gif");
        iconPool.loadResourceIcon("empty.gif");
        iconPool.loadResourceIcon("enterPage.gif");
        iconPool.loadResourceIcon("enterSize.gif");
        iconPool.loadResourceIcon("forward.gif");
        iconPool.loadResourceIcon("forward.png");
        iconPool.loadResourceIcon("fractionalMetrics.gif");
        iconPool.loadResourceIcon("graphicAntialiasing.gif");
        iconPool.loadResourceIcon("homePage.gif");
        iconPool.loadResourceIcon("imageAntialiasing.gif");
        iconPool.loadResourceIcon("insertPageBreak.gif");
        iconPool.loadResourceIcon("italic.gif");
        iconPool.loadResourceIcon("javascript.png");
        iconPool.loadResourceIcon("memoryCleaner.gif");
        iconPool.loadResourceIcon("minus.png");
        iconPool.loadResourceIcon("no.png");
        iconPool.loadResourceIcon("plus.png");
        iconPool.loadResourceIcon("primaryView.gif");
        iconPool.loadResourceIcon("noTool.gif");
        iconPool.loadResourceIcon("browsingTool.gif");
        iconPool.loadResourceIcon("editingTool.gif");
        iconPool.loadResourceIcon("scrollingTool.gif");
        iconPool.loadResourceIcon("rectangleTool.gif");
        iconPool.loadResourceIcon("secondaryView.gif");
        iconPool.loadResourceIcon("bothView.gif");
        iconPool.loadResourceIcon("textAntialiasing.gif");

        iconPool.loadResourceIcon("newDocument.gif");
        iconPool.loadResourceIcon("openDocument.gif");
        iconPool.loadResourceIcon("saveDocument.gif");
        iconPool.loadResourceIcon("print.gif");
        iconPool.loadResourceIcon("printPreview.gif");
        iconPool.loadResourceIcon("undo.gif");
        iconPool.loadResourceIcon("redo.gif");
        iconPool.loadResourceIcon("paste.gif");
        iconPool.loadResourceIcon("underline.gif");
        iconPool.loadResourceIcon("strikeThrough.gif");
        iconPool.loadResourceIcon("subscript.gif");
        iconPool.loadResourceIcon("superscript.gif");
        iconPool.loadResourceIcon("image.gif");
        iconPool.loadResourceIcon("link.gif");
        iconPool.loadResourceIcon("hr.gif");
        iconPool.loadResourceIcon("tablewizard.gif");
        iconPool.loadResourceIcon("errorBig.gif");

        iconPool.loadResourceIcon("single.gif");
        iconPool.loadResourceIcon("double.gif");
        iconPool.loadResourceIcon("first.gif");
        iconPool.loadResourceIcon("previous.gif");
        iconPool.loadResourceIcon("next.gif");
        iconPool.loadResourceIcon("last.gif");
        iconPool.loadResourceIcon("increase.gif");
        iconPool.loadResourceIcon("xml.png");
        iconPool.loadResourceIcon("xhtml.png");
        iconPool.loadResourceIcon("html5.png");
        iconPool.loadResourceIcon("error.gif");
        iconPool.loadResourceIcon("warning.gif");
        iconPool.loadResourceIcon("info.gif");
        iconPool.loadResourceIcon("summary.gif");
        iconPool.loadResourceIcon("createPdf.gif");
        iconPool.loadResourceIcon("loadUrl.gif");
        iconPool.loadResourceIcon("bookmark.gif");
        iconPool.loadResourceIcon("help.gif");
        iconPool.loadResourceIcon("quit.gif");
        iconPool.loadResourceIcon("options.gif");
        iconPool.loadResourceIcon("heading.gif");

        iconPool.loadResourceIcon("documentStructure.gif");

        iconPool.loadResourceIcon("refresh.gif");
        iconPool.loadResourceIcon("reload.gif");

        // console views
        iconPool.loadResourceIcon("systemConsole.gif");
        iconPool.loadResourceIcon("javaScriptConsole.gif");
        iconPool.loadResourceIcon("grammarPoolViewer.gif");

        iconPool.loadResourceIcon("dallator16x16.gif");
        iconPool.loadResourceIcon("statusBar.gif");

        // mouse cursors
        iconPool.loadResourceIcon("handCursor1.gif");
        iconPool.loadResourceIcon("handCursor2.gif");
        iconPool.loadResourceIcon("selectLeftCursor.gif");
        iconPool.loadResourceIcon("selectRightCursor.gif");
        iconPool.loadResourceIcon("selectUpCursor.gif");
        iconPool.loadResourceIcon("selectDownCursor.gif");

        // pdf page boxes
        iconPool.loadResourceIcon("pdfPageBoxes.gif");

        // A main icon set earlier, for instance by a subclass in preInit, is kept; otherwise the
        // small logo loaded above becomes the main icon.
        if ((mainIcon == null)) {
            mainIcon = iconPool.getIcon("dallator16x16.gif");
        }
    }

    /**
     * Returns the propertyMap.
     *
     * @return BeanPropertyRegistry
     */
    public BeanPropertyRegistry getPropertyMap() {
        return propertyMap;
    }

    /**
     * Returns the guiPool.
     *
     * @return GuiPool
     */
    public GuiPool getGuiPool() {
        return guiPool;
    }

    /**
     * Method loadDefaultConfig.
     */
    private void loadDefaultConfig() {
        // A non-empty settings name selects the configuration to load; an empty name falls back to
        // BeanConfig.configUrl, the same location saveConfig writes to.
        String s = config.getName();
        if (StringUtils.isNotEmpty(s)) {
            configStore.load(s);
        } else {
            configStore.load(BeanConfig.configUrl);
        }
    }

    /**
     * Method loadStartDocument.
     */
    public void loadStartDocument() {
        // The start mode picks the first document: the home page, the last URL, or otherwise the
        // first settings value loaded with true as its second argument. For example, mode 0 with
        // values {"a.xml"} loads a.xml, and with no values nothing is loaded.
        int startMode = applicationModule.getStartMode();
        if (startMode == ApplicationModule.HOME_PAGE_START_MODE) {
            xmlSourceManager.loadHomePage();
        } else if (startMode == ApplicationModule.LAST_URL_START_MODE) {
            xmlSourceManager.loadLastURL();
        } else {
            String[] values = config.getValues();
            if ((values != null) && (values.length > 0)) {
                xmlSourceManager.load(values[0], true);
            }
        }
    }

    /**
     * Method getConfig.
     *
     * @return TextSettings
     */
    public TextSettings getConfig() {
        return config;
    }

    /**
     * Returns the iconPool.
     *
     * @return IconCache
     */
    public IconCache getIconPool() {
        return iconPool;
    }

    /**
     * Returns the optionsDialog.
     *
     * @return OptionsDialog
     */
    public OptionsDialog getOptionsDialog() {
        // Builds the dialog on the first request and returns the same instance afterwards.
        createOptionsDialog();
        return optionsDialog;
    }

    /**
     * Creates the dialog owned by the main frame only when none exists yet, and registers it for
     * look-and-feel changes at that one moment.
     */
    private void createOptionsDialog() {
        if (optionsDialog == null) {
            optionsDialog = new OptionsDialog(getMainFrame(), this);
            lookAndFeelManager.addComponent(optionsDialog);
        }
    }

    /**
     * Returns the mainFrame.
     *
     * @return MainFrame
     */
    public MainFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Returns the multiView.
     *
     * @return MultiView
     */
    public MultiView getMultiView() {
        // Looked up through the frame's inspect panel on each call rather than cached, so
        // mainFrame must exist.
        return mainFrame.getInspectPanel().getWysiwygView().getMultiView();
    }

    /**
     * Returns the wysiwygView.
     *
     * @return WysiwygView
     */
    public WysiwygView getWysiwygView() {
        return mainFrame.getInspectPanel().getWysiwygView();
    }

    /**
     * Returns the statusBar.
     *
     * @return StatusBar
     */
    public StatusBar getStatusBar() {
        return mainFrame.getStatusBar();
    }

    /**
     * Returns the XML source view.
     *
     * @return XMLSourceView
     */
    public XMLSourceView getXMLSourceView() {
        return mainFrame.getInspectPanel().getXmlSourceView();
    }

    /**
     * Returns the CSS source view.
     *
     * @return CSSSourceView
     */
    public CSSSourceView getCSSSourceView() {
        return mainFrame.getInspectPanel().getCssSourceView();
    }

    /**
     * Returns the xmlSourceManager.
     *
     * @return XMLSourceManager
     */
    public XMLSourceManager getXMLSourceManager() {
        return xmlSourceManager;
    }

    /**
     * Returns the xmlContainerManager.
     *
     * @return XMLContainerManager
     */
    public XMLContainerManager getXMLContainerManager() {
        return xmlContainerManager;
    }

    /**
     * Returns the languageManager.
     *
     * @return LanguageManager
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Returns the lookAndFeelManager.
     *
     * @return LookAndFeelManager
     */
    public LookAndFeelManager getLAFManager() {
        return lookAndFeelManager;
    }

    /**
     * Returns the systemConsole.
     *
     * @return SystemConsole
     */
    public SystemConsole getSystemConsole() {
        return systemConsole;
    }

    /**
     * Returns the applicationModule.
     *
     * @return ApplicationModule
     */
    public ApplicationModule getApplicationModule() {
        return applicationModule;
    }

    /**
     * Returns the javaScriptContext.
     *
     * @return JavaScriptContext
     */
    public JavaScriptContext getJavaScriptContext() {
        // Null unless initJavaScript has set up a context that releaseJavaScript has not cleared
        // since.
        return javaScriptContext;
    }

    /**
     * Returns the javaScriptConsole.
     *
     * @return JavaScriptConsole
     */
    public JavaScriptConsole getJavaScriptConsole() {
        return javaScriptConsole;
    }

    /**
     * Returns the pdfreactorModule.
     *
     * @return PDFreactorModule
     */
    public PDFreactorModule getPDFreactorModule() {
        return pdfreactorModule;
    }

    /**
     * @return Returns the logViewer.
     */
    public LogViewer getLogViewer() {
        return logViewer;
    }

    /**
     * @return Returns the grammarPoolViewer.
     */
    public GrammarPoolViewer getGrammarPoolViewer() {
        return grammarPoolViewer;
    }

    /**
     * Returns the actionPool.
     *
     * @return ActionPool
     */
    public ActionPool getActionPool() {
        return actionPool;
    }

    /**
     * Returns the uiConfig.
     *
     * @return UIConfigLoader
     */
    public UIConfigLoader getUIConfig() {
        return uiConfig;
    }

    /**
     * @return Returns the grammarPool.
     */
    public XMLGrammarPoolImpl getGrammarPool() {
        // Returns the observable pool typed as its XMLGrammarPoolImpl base.
        return grammarPool;
    }

    public void setMainIcon(final ImageIcon mainIcon) {
        this.mainIcon = mainIcon;
    }

    public ImageIcon getMainIcon() {
        return mainIcon;
    }

    public void setFilterDocument(final boolean filterDocument) {
        this.filterDocument = filterDocument;
    }

    public final boolean getFilterDocument() {
        return filterDocument;
    }

    /**
     * Returns the mainLogger.
     *
     * @return LogHelper
     */
    public LogHelper getMainLogger() {
        return mainLogger;
    }

    /**
     * Each step has its own catch, so a failure closing the source still lets the configuration be
     * saved, and neither failure prevents the exit with status 0.
     */
    public void quit() {
        try {
            xmlSourceManager.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        try {
            saveConfig();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        System.exit(0);
    }

    /**
     * Method saveConfig.
     */
    public void saveConfig() {
        // Saves only when the settings name is empty, and then to BeanConfig.configUrl; a
        // configuration loaded from a named source is not written back.
        try {
            if (StringUtils.isEmpty((CharSequence) config.getName())) {
                configStore.save(BeanConfig.configUrl);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Method addStartupListener.
     *
     * @param listener Handler2
     */
    public void addStartupListener(Handler2 listener) {
        // The same listener added twice is kept twice and called twice per phase.
        if (listener != null) {
            startupListeners.add(listener);
        }
    }

    /**
     * Method removeStartupListener.
     *
     * @param listener Handler2
     */
    public void removeStartupListener(Handler2 listener) {
        // Vector.remove drops only the first occurrence of a listener that was added more than
        // once.
        if (listener != null) {
            startupListeners.remove(listener);
        }
    }

    /**
     * Method notifyStartupListeners.
     *
     * @param phase int
     */
    private void notifyStartupListeners(int phase) {
        // Each handler runs in its own try, so one failing handler is printed and the remaining
        // handlers are still called for that phase.
        for (Iterator<Handler2> i = startupListeners.iterator(); i.hasNext(); ) {
            Handler2 handler = i.next();
            try {
                handler.handle(phase);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Method preInit.
     */
    protected void preInit() {
    }

    /**
     * Method setConverter.
     *
     * @param b
     */
    public void setConverter(boolean b) {
        // The built script window (WindowImpl) has no console or sandboxed mode to pass it to.
        converter = b;
    }

    /**
     * Method initJavaScript.
     */
    public void initJavaScript() {
        // Does nothing unless scripting is enabled and the container's document is an
        // HTMLDocumentImpl; everything created here is undone by releaseJavaScript.
        if (applicationModule.getJavaScriptEnabled()) {
            if (xmlContainerManager.getXMLContainer().getDocument() instanceof HTMLDocumentImpl) {
                // The new context is installed into the second edit panel's XHTML module before
                // its window is built.
                javaScriptContext = new JavaScriptContext(true);
                mainFrame.getInspectPanel().getWysiwygView().getMultiView().getEditPanel2().getViewPanel()
                        .getXHTMLModule().setScript(javaScriptContext);
                HTMLDocumentImpl document = (HTMLDocumentImpl) xmlContainerManager.getXMLContainer().getDocument();
                WindowImpl window = WindowImpl.createBrowsingContent(document);
                // The script window works on a layout root and the panels' root is the view.css
                // one, so the scripts get a root without layout, as on JsToolkit's no-layout path.
                com.dallator.xml.core.view.layout.ViewRoot scriptRoot = SecureObjectFactory.createViewRoot();
                scriptRoot.setUpdateSuspended(true);
                // The script root borrows the URL stream handler of the first view panel's root,
                // so scripts resolve URLs the same way that view does.
                scriptRoot.setUrlStreamHandler(getMainFrame().getInspectPanel().getWysiwygView().getMultiView()
                        .getViewPanel1().getViewPanel().getViewRoot().getURLStreamHandler());
                // The model is built over the same HTML document the container holds.
                scriptRoot.setModel(new CSSStyledDocument(document));
                window.setViewRoot(scriptRoot);
                // The context is initialized with the window only after the window has its view
                // root.
                javaScriptContext.init(window);

                // Each binding links a property of an application object to the navigator property
                // named alongside it, all with the mode value 1; releaseJavaScript unbinds each of
                // them.
                applicationNameBinding = new PropertyBinding(applicationModule, "applicationName",
                        javaScriptContext.getWindow().getNavigator(), "appName",
                        1);
                applicationCodeNameBinding = new PropertyBinding(applicationModule,
                        "applicationCodeName", javaScriptContext.getWindow().getNavigator(),
                        "appCodeName", 1);
                applicationVersionBinding = new PropertyBinding(applicationModule,
                        "applicationVersion", javaScriptContext.getWindow().getNavigator(),
                        "appVersion", 1);
                platformBinding = new PropertyBinding(applicationModule, "platform", javaScriptContext.getWindow().getNavigator(), "platform", 1);
                // The user agent comes from the source manager and the locale from the language
                // manager rather than from the application module.
                userAgentBinding = new PropertyBinding(xmlSourceManager, "userAgent", javaScriptContext.getWindow().getNavigator(), "userAgent", 1);
                localeBinding = new PropertyBinding(languageManager, "locale", javaScriptContext.getWindow().getNavigator(), "locale", 1);

                javaScriptContext.getWindow().setFrame(getMainFrame());
                // The window gets the main frame first, then its windowBounds is bound to the
                // frame's window properties with the mode value 3.
                windowBoundsBinding = new PropertyBinding(getMainFrame().getWindowProperties(), "bounds", javaScriptContext.getWindow(), "windowBounds", 3);

                // The document's elements are processed last, with null as the second argument,
                // once every binding exists.
                javaScriptContext.processElementsFromDocument(xmlContainerManager.getXMLContainer().getDocument(), null);
            }
        }
    }

    /**
     * Method releaseJavaScript.
     */
    public void releaseJavaScript() {
        // Only acts when a context exists: it unbinds all seven bindings, detaches the script from
        // the edit panel and the frame from the window, then releases the context. The steps share
        // one try, so a failure part-way is printed and leaves the fields after that step,
        // including javaScriptContext, as they were.
        if (javaScriptContext != null) {
            try {
                applicationNameBinding.unbind();
                applicationNameBinding = null;
                applicationCodeNameBinding.unbind();
                applicationCodeNameBinding = null;
                applicationVersionBinding.unbind();
                applicationVersionBinding = null;
                platformBinding.unbind();
                platformBinding = null;
                userAgentBinding.unbind();
                userAgentBinding = null;
                localeBinding.unbind();
                localeBinding = null;
                windowBoundsBinding.unbind();
                windowBoundsBinding = null;
                mainFrame.getInspectPanel().getWysiwygView().getMultiView().getEditPanel2().getViewPanel()
                        .getXHTMLModule().setScript((JavaScriptContext) null);
                javaScriptContext.getWindow().setFrame(null);
                javaScriptContext.release();
                javaScriptContext = null;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

}
