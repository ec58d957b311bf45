/*
 * Sets up and tears down an editor hosted in an applet, and forwards the applet's own methods to
 * it. init starts a background thread that turns applet parameters into configuration, then builds
 * the locale strings, the JavaScript bridge, the main panel, the editor features and the document
 * manager, and creates the first document on the event dispatch thread. That step order matters,
 * because each step reads objects made by the one before it. While the editor runs, a caret
 * listener reports caret geometry and page numbers to JavaScript, a splash glass pane fades out,
 * and an optional timer auto-saves the document. User preferences are kept as a JSON file in the
 * data directory and merged when updated, and destroy releases every component on the event
 * dispatch thread and clears the fields.
 */
package com.dallator.eong;

import com.dallator.edf.EditorComponent;
import com.dallator.edf.XMLAction;
import com.dallator.edf.caret.CaretEvent;
import com.dallator.edf.caret.CaretListener;
import com.dallator.edf.comments.CommentList;
import com.dallator.eong.action.EditorActionRegistry;
import com.dallator.eong.api.APIWrapper;
import com.dallator.eong.autocorrect.AutoCorrectTriggers;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.eong.javascript.JavaScriptManager;
import com.dallator.eong.resources.DiffStyles;
import com.dallator.eong.reference.CrossReferenceManager;
import com.dallator.eong.repository.RepositoryManager;
import com.dallator.eong.styles.StyleSheetManager;
import com.dallator.eong.styletemplates.StyleTemplateHandler;
import com.dallator.eong.util.BrowserWorkarounds;
import com.dallator.util.BuildVersion;
import com.dallator.util.SystemToolkit;
import com.dallator.util.action.ActionToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.sourceloader.XMLContainer;

import java.applet.AppletContext;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Contains the main logic of the editor
 *
 */
public class Editor {

    public static final String DOCUMENT_MANAGER = "DocumentManager";

    /**
     * Product name written into the start-up log line in EditorLoader.run.
     */
    public static final String EONG_NAME = "edit-on NG";
    public static final String DALLATOR_EONG_NAME = "DallaTor edit-on NG";
    public static final String EONG_MAJOR_VERSION = "2";

    /**
     * The data directory is resolved once, as ".dallator/eong" under the user's home directory.
     */
    public static final File EONG_DATA_DIRECTORY = new File(SystemToolkit.getUserHome() + File.separatorChar + ".dallator" + File.separatorChar + "eong" + File.separatorChar);

    public final static boolean VERIFY_LICENSE_KEY = true;
    public static final int DEMO_MODE_TIMER = 300;


    /**
     * The editor main panel
     */
    private com.dallator.eong.MainPanel mainPanel;

    /**
     * Delegates to the main panel, so it can only be used after the loader thread has run
     * initMainPanel; until then mainPanel is null.
     */
    public JXMLComponentExt getXMLComponent() {
        return mainPanel.getXMLComponent();
    }

    /**
     * The XML container
     */
    private XMLContainer xmlContainer = null;

    public XMLContainer getXMLContainer() {
        return xmlContainer;
    }

    /**
     * The StyleTemplate handler
     */
    private StyleTemplateHandler styleTemplateHandler = null;

    /**
     * The Breadcrumb handler
     */
    private BreadCrumbHandler breadCrumbHandler;

    /**
     * The CrossReference handler
     */
    private CrossReferenceManager crossReferencesHandler;

    /**
     * The java script manager
     */
    private JavaScriptManager javaScriptManager = null;

    /**
     * The document manager
     */
    private DocumentManager documentManager = null;

    /**
     * The editor logger
     */
    private EditorLogger logger = null;

    /**
     * The editor configuration.
     */
    private EditorConfiguration editorConfiguration = null;

    /**
     * The API implementation.
     */
    public APIWrapper apiWrapper = null;

    /**
     * The JavaScript object name.
     */
    private String jsObjectName = "";

    /**
     * The locale properties.
     */
    public LocaleStrings localeCode = null;

    /**
     * The repository manager
     */

    private RepositoryManager repositoryManager = null;

    /**
     * Last page count and 1-based page number sent to JavaScript by CaretTracker; they are kept so
     * that updatePageCount is only called when one of them changes.
     */
    private int pageCount = 0;
    private int pageNumber = 0;

    /**
     * Applet is stopped or not.
     */
    private boolean stopped;

    /**
     * Created in initLocale and closed and cleared by EditorDestroyer.
     */
    BrowserWorkarounds browserWorkarounds = null;

    /**
     * Set at the end of EditorLoader.run; the splash fade does not start until it is true, so if
     * run() ends with a rethrown RuntimeException, the splash stays fully opaque.
     */
    private boolean editorLoaded = false;

    /**
     * Milliseconds between the splash's first paint and the start of its fade; it is compared
     * against a difference of System.currentTimeMillis values.
     */
    private int splashDelay = 1000;

    /**
     * Listener forwarding caret updates to JavaScript.
     */
    private com.dallator.edf.caret.CaretListener caretListener;
    /**
     * JSON loaded from the preferences file or set from JavaScript; it stays null when there is no
     * file, preferences are disabled, or the file could not be parsed.
     */
    private JSONObject userPreferences;
    /**
     * Set in initJavaScript; when true, saveUserPreferences and loadUserPreferences return without
     * touching the file.
     */
    private boolean preferencesDisabled;
    /**
     * Set when the preferences file holds malformed JSON; while it is true, setUserPreferences
     * parses its input but does not store it.
     */
    private boolean preferencesError;

    /**
     * Created before the first newDocument call and disposed of in EditorDestroyer.
     */
    private StyleSheetManager styleManager = null;

    /**
     * The splash screen glass pane
     */
    SplashScreen splashScreen = null;

    /**
     * Returns at once; all set-up work runs on the separate thread started here.
     */
    public void init() {


        Thread loaderThread = new Thread(new EditorLoader());

        loaderThread.start();
    }

    /**
     * Load UI & Configuration for the Applet
     */
    private class EditorLoader implements Runnable {


        /**
         * Each init step depends on the previous ones: initLocale sets the JavaScript object name
         * that initJavaScript passes to the manager, and initEditorFeatures reads the main panel
         * and the handlers that initLocale creates.
         */
        public void run() {
            try {
                // The logger comes first because applyParameters and every later step log through
                // it.
                logger = new EditorLogger();
                logger.info("Loading DallaTor " + EONG_NAME + " version " + new BuildVersion().toString());
                // Must exist before the first hasParameter call, since hasParameter records every
                // parameter it finds via editorConfiguration.addSection.
                editorConfiguration = new EditorConfiguration(Editor.this);

                // The CONFIG file is loaded before applyParameters, so the individual parameters
                // are applied after its values.
                if (hasParameter("CONFIG")) {
                    editorConfiguration.loadConfig(getParameter("CONFIG"));
                }

                // Page mode 0 gets a white background; any other mode uses the editor component's
                // default canvas colour.
                if (editorConfiguration.getPageMode() == 0) {
                    getContentPane().setBackground(Color.WHITE);
                } else {
                    getContentPane().setBackground(EditorComponent.CANVAS_BACKGROUND_DEFAULT_VALUE);
                }

                // loaded is static and shared by all Editor instances, so the splash is only shown
                // for the first editor that loads in this class's lifetime.
                if (!loaded) {
                    splashScreen = new Editor.SplashScreen();
                    applet.setGlassPane(splashScreen);
                    splashScreen.showSplash();
                }

                applyParameters();

                initLocale();

                initJavaScript();

                initMainPanel();

                initEditorFeatures();

                // One CommentList instance is given to both the comment style range and the
                // comment toolkit, so both work on the same comments.
                documentManager = new DocumentManager(Editor.this);
                CommentList list = documentManager.getComments();
                mainPanel.getXMLComponent().getCommentListStyleRange().setCommentList(list);
                mainPanel.getEditorKit().getCommentToolkit().setCommentList(list);

                styleManager = new StyleSheetManager(Editor.this);
                // The style sheet manager is created before newDocument, so the first document can
                // use it. It is laid out on the event dispatch thread, which paints and edits the same view.
                SwingUtilities.invokeAndWait(documentManager::newDocument);

                // JavaScript is told the editor is ready only after the first document exists;
                // actions are bound after that.
                javaScriptManager.call(jsObjectName + ".initializeJS", null);
                mainPanel.getActionPool().bindAllActions();

                if (editorConfiguration.isRequestFocusOnLoad()) {
                    getXMLComponent().requestFocus();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            loaded = true;
            editorLoaded = true;
            // The callback name was stored as a property by applyParameters; it is passed to
            // callEventHandler on the event dispatch thread.
            final String callback = getEditorConfiguration().getProperty("ONEDITORLOADED");
            if (callback != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        getJavaScriptManager().call(getJSObjectName() + ".callEventHandler", new Object[] { callback });
                    }
                });
            }
        }

        /**
         * Copies each applet parameter that is present and non-empty into the configuration;
         * mostly one parameter maps to one setter, and the ON* callback parameters are stored as
         * properties under their own names.
         */
        private void applyParameters() {
            // Log level parameter
            if (hasParameter("LOGLEVEL")) {
                // The log level goes to both the configuration and the live logger, so it takes
                // effect for the rest of loading.
                editorConfiguration.setLogLevel(getParameter("LOGLEVEL"));
                logger.setLogLevel(getParameter("LOGLEVEL"));
            }

            if (hasParameter("TEMPLATEURL")) {
                editorConfiguration.setLoadUrl(getParameter("TEMPLATEURL"));
            }

            if (hasParameter("TEMPLATEURLBASEURL")) {
                System.out.println("Setting TEMPLATEURLBASEURL to: " + getParameter("TEMPLATEURLBASEURL"));
                editorConfiguration.setDocumentUrl(getParameter("TEMPLATEURLBASEURL"));
            }

            if (hasParameter("TEMPLATE")) {
                editorConfiguration.setSaveUrl(getParameter("TEMPLATE"));
            }

            if (hasParameter("DEFAULTBASEURL")) {
                editorConfiguration.setDefaultBaseUrl(getParameter("DEFAULTBASEURL"));
            }

            //CONTEXTMENUSTYLESHEET  optional
            if (hasParameter("CONTEXTMENUSTYLESHEET")) {
                editorConfiguration.setContextMenuStyleSheet(getParameter("CONTEXTMENUSTYLESHEET"));
            }

            //CROSSREFERENCESTYLESHEET  optional
            if (hasParameter("CROSSREFERENCESTYLESHEET")) {
                editorConfiguration.setSpecialCharacterText(getParameter("CROSSREFERENCESTYLESHEET"));
            }

            //INPLACETOOLBARSTYLESHEET  optional
            if (hasParameter("INPLACETOOLBARSTYLESHEET")) {
                editorConfiguration.setInplaceToolbarStyleSheet(getParameter("INPLACETOOLBARSTYLESHEET"));
            }

            //CROSSREFERENCESSTYLESHEET  optional
            if (hasParameter("CROSSREFERENCESSTYLESHEET")) {
                editorConfiguration.setSpecialCharacterText(getParameter("CROSSREFERENCESSTYLESHEET"));
            }

            //CUSTOMJAVAICON  optional
            if (hasParameter("CUSTOMJAVAICON")) {
                editorConfiguration.setCustomIconsUrl(getParameter("CUSTOMJAVAICON"));
            }

            //WIDTH  optional
            if (hasParameter("WIDTH")) {
                // A non-numeric WIDTH or HEIGHT makes Integer.parseInt throw
                // NumberFormatException, which run() rethrows, ending loading.
                editorConfiguration.setEditorWidth(Integer.parseInt(getParameter("WIDTH")));
            }
            //HEIGHT  optional
            if (hasParameter("HEIGHT")) {
                editorConfiguration.setEditorHeight(Integer.parseInt(getParameter("HEIGHT")));
            }

            //LICENSEKEY  optional
            if (hasParameter("LICENSEKEY")) {
                editorConfiguration.setLicenseFile(getParameter("LICENSEKEY"));
            }

            //CONTENTCACHING  optional
            if (hasParameter("CONTENTCACHING")) {
                // Boolean.valueOf yields true only for "true" in any letter case; any other text
                // gives false.
                editorConfiguration.setEmptyTextEnabled(Boolean.valueOf(getParameter("CONTENTCACHING")).booleanValue());
            }

            //ACTIONMAP  optional
            if (hasParameter("ACTIONMAP")) {
                editorConfiguration.setActionConfig(getParameter("ACTIONMAP"));
            }

            if (hasParameter("REPLACEIMAGESIZE")) {
                editorConfiguration.setTimeoutMillis(getParameter("REPLACEIMAGESIZE"));
            }

            // Add callback parameters
            if (hasParameter("ONCHARACTERCOUNTCHANGED")) {
                editorConfiguration.setProperty("ONCHARACTERCOUNTCHANGED", getParameter("ONCHARACTERCOUNTCHANGED"));
            }
            if (hasParameter("ONDOCUMENTLOADED")) {
                editorConfiguration.setProperty("ONDOCUMENTLOADED", getParameter("ONDOCUMENTLOADED"));
            }
            if (hasParameter("ONEDITORLOADED")) {
                editorConfiguration.setProperty("ONEDITORLOADED", getParameter("ONEDITORLOADED"));
            }
            if (hasParameter("ONPASTE")) {
                editorConfiguration.setProperty("ONPASTE", getParameter("ONPASTE"));
            }
            if (hasParameter("ONALLCHANGESACCEPTED")) {
                editorConfiguration.setProperty("ONALLCHANGESACCEPTED", getParameter("ONALLCHANGESACCEPTED"));
            }
            if (hasParameter("ONCHANGEACCEPTED")) {
                editorConfiguration.setProperty("ONCHANGEACCEPTED", getParameter("ONCHANGEACCEPTED"));
            }
            if (hasParameter("ONCOMPARISONMODEENDED")) {
                editorConfiguration.setProperty("ONCOMPARISONMODEENDED", getParameter("ONCOMPARISONMODEENDED"));
            }
            if (hasParameter("ONALLCHANGESREJECTED")) {
                editorConfiguration.setProperty("ONALLCHANGESREJECTED", getParameter("ONALLCHANGESREJECTED"));
            }
            if (hasParameter("ONCHANGEREJECTED")) {
                editorConfiguration.setProperty("ONCHANGEREJECTED", getParameter("ONCHANGEREJECTED"));
            }
            if (hasParameter("ONCOMPARISONMODESTARTED")) {
                editorConfiguration.setProperty("ONCOMPARISONMODESTARTED", getParameter("ONCOMPARISONMODESTARTED"));
            }
            if (hasParameter("ONCARETUPDATE")) {
                editorConfiguration.setProperty("ONCARETUPDATE", getParameter("ONCARETUPDATE"));
            }


            // Runs after all parameters, including LICENSEKEY, have been applied.
            editorConfiguration.initLicense();
        }

        /**
         * LocaleStrings must exist before setJavaLocale, which loads the locale into it.
         */
        private void initLocale() {
            localeCode = new LocaleStrings(Editor.this);

            if (hasParameter("LOCALE")) {
                setJavaLocale(getParameter("LOCALE"));
            }

            // Sets the JavaScript object name that initJavaScript uses to build the
            // JavaScriptManager and that prefixes every JavaScript call.
            if (hasParameter("JSOBJECT")) {
                setJSObjectName(getParameter("JSOBJECT"));
            }

            // create local data directory if not present
            createDataDirectory();
            // create browser workarounds
            browserWorkarounds = new BrowserWorkarounds(Editor.this);

            styleTemplateHandler = new StyleTemplateHandler(Editor.this);

            crossReferencesHandler = new CrossReferenceManager();

            // Without the document palette, breadCrumbHandler stays null, and so does
            // getBreadCrumbHandler's result.
            if (editorConfiguration.isDocumentPaletteEnabled()) {
                breadCrumbHandler = new BreadCrumbHandler();
            }

        }

        private void initJavaScript() {

            // The AutoSaver is not stored; its constructor starts autoSaveTimer, which keeps it as
            // its listener.
            if (editorConfiguration.isAutoSaveEnabled()) {
                new AutoSaver(editorConfiguration.getAutoSaveMethod(),
                        editorConfiguration.getAutoSaveDestination(),
                        editorConfiguration.getAutoSaveInterval());
            }

            logger.fine("Creating JavaScriptManager...");
            javaScriptManager = new JavaScriptManager(applet, Editor.this, jsObjectName);
            javaScriptManager.init();
            logger.fine("JavaScriptManager created.");

            // load user preferences.
            if (editorConfiguration.isUserPreferencesEnabled()) {
                loadUserPreferences();
                preferencesDisabled = false;
            } else {
                preferencesDisabled = true;
            }

            // The toolbar receives the preferences as JSON text, or an empty string when none are
            // loaded.
            String up = "";
            if (getUserPreferences() != null) {
                up = getUserPreferences().toString();
            }
            javaScriptManager.call(jsObjectName + ".initializeToolbar", up);
        }

        /**
         * The panel is added to the applet and validate lays it out at once.
         */
        private void initMainPanel() {
            mainPanel = new com.dallator.eong.MainPanel(Editor.this);
            mainPanel.addPropertyChangeListener("sourceViewEnabled",
                    new NoOpPropertyListener());
            mainPanel.init();
            applet.add(mainPanel);
            applet.validate();
        }

        /**
         * Needs mainPanel and the handlers created in initLocale, so it runs after initMainPanel.
         */
        private void initEditorFeatures() {

            apiWrapper = new APIWrapper(Editor.this);

            crossReferencesHandler.init(getMainPanel().getEditorKit());
            crossReferencesHandler.setErrorString(getLocaleCodeFromString("L_CROSS_REF_ERROR_STRING"));

            styleTemplateHandler.init();

            if (hasParameter("UICONFIG")) {
                String contextMenu = getParameter("UICONFIG");
                logger.config("Setting context menu from uiconfig");
                logger.finest(contextMenu);
                // Malformed UICONFIG JSON is logged and loading continues with the default context
                // menu.
                try {
                    mainPanel.getXMLComponent().getContextMenu().setContextMenuJSON(contextMenu);
                } catch (JSONException e) {
                    e.printStackTrace();
                    logger.severe("Could not set UIConfig.");
                }
            }

            caretListener = new CaretTracker();
            getXMLComponent().getCaret().addCaretListener(caretListener);

            AutoCorrectTriggers autoCorrectManager = getXHTMLEditorKitExt().getAutoCorrectManager();

            // Auto-correct listeners are switched by their description strings; when auto-correct
            // is off, every listener is disabled.
            if (editorConfiguration.isAutoCorrectEnabled()) {
                autoCorrectManager.setListenerEnabled("Applies Auto Hyperlinking to typed hyperlinks", editorConfiguration.isAutoHyperlinking());
                autoCorrectManager.setListenerEnabled("Correct lower case words at cell start.", editorConfiguration.isCellStartUppercase());
                autoCorrectManager.setListenerEnabled("Replace expression by another.", editorConfiguration.isExpressionReplacer());
                autoCorrectManager.setListenerEnabled("Correct lower case words at sentence start.", editorConfiguration.isSentenceStartUppercase());
                autoCorrectManager.setListenerEnabled("COrrect two UPpercase LEtters at word start.", editorConfiguration.isWordStartCapsLock());
            } else {
                autoCorrectManager.setAllEnabled(false);
            }

            // This is normally the first call of getRepositoryManager, which creates the manager
            // here.
            getRepositoryManager().registerUrlHandler();
        }


    }
    /**
     * Sends two independent updates to JavaScript on each caret move: the caret rectangle for an
     * automatic canvas size, and the current page and page count for the page count area.
     */
    private class CaretTracker implements CaretListener {

        public void caretUpdate(CaretEvent ce) {
            if (editorConfiguration.isAutomaticCanvasSize()) {

                int x = 0;
                int y = 0;
                int w = 0;
                int h = 0;

                // If reading the caret geometry fails, the rectangle is sent as four zeros.
                try {
                    x = ce.getCaret().getDotPosition().x;
                    y = ce.getCaret().getDotPosition().y;
                    w = ce.getCaret().getWidth();
                    h = ce.getCaret().getHeight();
                } catch (Exception e) {
                }
                JSONArray newValue = new JSONArray();
                newValue.put(x);
                newValue.put(y);
                newValue.put(w);
                newValue.put(h);

                getEditor().getJavaScriptManager().call(getEditor().getJSObjectName() + ".updateVirtualCaret", newValue);
            }

            if (editorConfiguration.isPageCountAreaEnabled()) {
                BlockBox view = ce.getCaret().getDotBoxView();
                if (view != null) {
                    ViewRoot vr = view.getViewRoot();
                    if (vr != null && vr.isPagedMedia()) {
                        if (view.getPageBox() != null) {

                            // Page box indexes start at 0, so index 2 in a 5-page document is
                            // reported as page 3 of 5 in the array [3, 5].
                            int n = view.getPageBox().getIndex() + 1;
                            int c = getXMLComponent().getPageCount();
                            if (c != pageCount || n != pageNumber) {
                                pageCount = c;
                                pageNumber = n;

                                JSONArray newValue = new JSONArray();
                                newValue.put(n);
                                newValue.put(c);

                                getEditor().getJavaScriptManager().call(getEditor().getJSObjectName() + ".updatePageCount", newValue);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * A transparent glass pane that sits top-level over the applet and fades out
     * once the editor has been loaded.
     */
    private class SplashScreen extends JComponent implements ActionListener {

        /**
         * Opacity of the splash image, from 1 (opaque) down to 0, at which point the pane is
         * hidden.
         */
        private float alpha = 1.0f;

        private long startTime = 0;
        private boolean started = false;
        private BufferedImage image = null;

        public SplashScreen() {
            image = loadSplashImage("splashscreen.png");
        }

        public void showSplash() {
            setVisible(true);
            // The 10 ms timer is stored in the outer splashTimer field, so both release and
            // EditorDestroyer can stop it.
            splashTimer = new Timer(10, this);
            splashTimer.start();

        }

        /**
         * Each tick repaints; the fade starts once the editor is loaded, the splash has been
         * painted once, and splashDelay has passed. Alpha then drops by 0.05 a tick, so it reaches
         * 0 after about 20 ticks, roughly 200 ms at the nominal 10 ms rate.
         */
        public void actionPerformed(ActionEvent ev) {

            if (editorLoaded) {
                if (started) {

                    if (System.currentTimeMillis() - startTime >= splashDelay) {
                        alpha -= 0.05f;
                        if (alpha <= 0f) {
                            if (splashTimer != null) {
                                splashTimer.stop();
                                splashTimer = null;
                            }
                            setVisible(false);
                        }
                    }
                }
            }
            repaint();
        }

        protected void paintComponent(Graphics g) {
            paintSplash(g, alpha);
        }


        /**
         * The first paint records startTime, which the delay in actionPerformed is measured from.
         */
        private void paintSplash(Graphics g, float alpha) {
            if (!started) {
                startTime = System.currentTimeMillis();
                started = true;
            }
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int w = image.getWidth();
            int h = image.getHeight();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // Scales the image to fit 90% of the pane without enlarging it, with a floor of 0.01.
            // For a 400x300 pane and a 500x200 image, min(360/500, 270/200) = 0.72.
            double zoom = Math.min(getWidth() * .9 / w, getHeight() * .9 / h);
            zoom = Math.min(zoom, 1.);
            zoom = Math.max(zoom, .01);

            g2.scale(zoom, zoom);
            // Positions are divided by zoom because the graphics is already scaled; with zoom 0.72
            // this gives x = 400/0.72/2 - 250 = 27, about 20 device pixels, which centres the
            // 360-pixel-wide image.
            g2.drawImage(image, (int) (getWidth() / zoom / 2 - w / 2), (int) (getHeight() / zoom / 2 - h / 2), null);
            g2.dispose();
        }

        /**
         * Loads the image as a resource relative to the DiffStyles class; any failure is swallowed
         * and null is returned.
         */
        private BufferedImage loadSplashImage(String name) {
            BufferedImage image = null;
            try {
                image = ImageIO.read(URLToolkit.getResource(DiffStyles.class, name));
            } catch (Exception e) {
            }
            return image;
        }

        /**
         * Stops the shared splash timer and drops the image reference.
         */
        public void release() {
            if (splashTimer != null) {
                splashTimer.stop();
                splashTimer = null;
            }
            if (image != null) {
                image = null;
            }
        }
    }

    /**
     * Listener that ignores property changes.
     */
    private class NoOpPropertyListener implements PropertyChangeListener {
        /**
         * Registered for "sourceViewEnabled" in initMainPanel.
         */
        public void propertyChange(PropertyChangeEvent ev) {
        }
    }

    /**
     * Periodically saves the document, either by a form post or to the file system.
     */
    private class AutoSaver implements ActionListener {

        String method = "";
        String url = "";

        /**
         * The interval is given in seconds, so 60 becomes a 60000 ms Swing timer; that timer fires
         * actionPerformed on the event dispatch thread.
         */
        AutoSaver(String method, String url, int seconds) {
            this.method = method;
            this.url = url;
            autoSaveTimer = new Timer(seconds * 1000, this);
            autoSaveTimer.start();
        }

        public void actionPerformed(ActionEvent e) {
            send();
        }


        /**
         * The method is matched ignoring case; values other than "post" and "filesystem" make each
         * tick do nothing.
         */
        private void send() {

            if (method.equalsIgnoreCase("post")) {
                BufferedInputStream input = null;
                try {
                    // A relative url is resolved against the applet's code base.
                    URL sendUrl = new URL(getCodeBase(), url);
                    URLConnection connection = sendUrl.openConnection();

                    // get the form data parameters
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                    String content = getDocumentManager().getSerializedText();
                    String encoding = getDocumentManager().getXmlSource().getEncoding();

                    StringBuffer data;
                    // The document's declared encoding is used to URL-encode the content; when it
                    // is null, the one-argument URLEncoder.encode uses the platform default
                    // charset.
                    if (encoding != null) {
                        data = new
                                StringBuffer("HTMLDATA=").append(URLEncoder.encode(content, encoding));
                    } else {
                        data =
                                new StringBuffer("HTMLDATA=").append(URLEncoder.encode(content));
                    }
                    // encode and write to a buffer first, so the content length is known
                    OutputStreamWriter osw = new OutputStreamWriter(baos);

                    osw.write(data.toString());
                    osw.flush();

                    // Content-Length is the byte size of the buffered form body, known only
                    // because the body was written to baos first.
                    String contentLength = String.valueOf(baos.size());
                    StringBuffer contentType = new StringBuffer("application/x-www-form-urlencoded");
                    if (encoding != null) {
                        contentType.append("; ").append("charset=").append(encoding);
                    }

                    connection.setRequestProperty("Content-Type", contentType.toString());
                    connection.setRequestProperty("Content-Length", contentLength);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);

                    baos.writeTo(connection.getOutputStream());

                    // Get answer

                    input = new BufferedInputStream(connection.getInputStream());

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (null != input) {
                        try {
                            input.close();
                        } catch (IOException ioException) {
                            ioException.printStackTrace();
                        }
                    }
                }


            } else if (method.equalsIgnoreCase("filesystem")) {
                // Here url is a file path; each tick overwrites the whole file with the serialized
                // document in the platform default charset.
                File file = new File(url);
                try {
                    FileWriter writer = new FileWriter(file);
                    writer.write(getDocumentManager().getSerializedText());
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * The system look and feel is set before any Swing component is built; a failure is printed
     * and the default stays in place.
     */
    public Editor(Main applet) {

        try {
            UIManager.setLookAndFeel
                    (UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.applet = applet;

    }


    /**
     * stopped is toggled by start and stop and only read here.
     */
    public boolean isStopped() {
        return stopped;
    }

    public void start() {
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    /**
     * Runs the teardown on the event dispatch thread and waits for it; interruption or a failure
     * inside it is only printed.
     */
    public void destroy() {

        try {
            SwingUtilities.invokeAndWait(new EditorDestroyer());
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private class EditorDestroyer implements Runnable {
        /**
         * The content cache is saved first, while the document manager still exists.
         */
        public void run() {
            ContentCache.save(Editor.this);
            // The splash pane is replaced with an empty component so the splash's resources can be
            // released.
            if (applet.getGlassPane() instanceof SplashScreen) {
                applet.setGlassPane(new Editor.PlaceholderGlassPane());
            }

            // Detaches actions from the text fields made by createXMLTextField.
            for (JTextField textField : textFields) {
                if (textField != null) {
                    textField.setAction(null);
                    textField = null;
                }
            }

            if (splashScreen != null) {
                splashScreen.release();
            }
            if (editorConfiguration != null) {
                editorConfiguration.stopTimer();
            }
            if (styleTemplateHandler != null) {
                styleTemplateHandler.release();
            }
            if (crossReferencesHandler != null) {
                crossReferencesHandler.release();
            }
            if (breadCrumbHandler != null) {
                breadCrumbHandler.release();
            }
            if (javaScriptManager != null) {
                javaScriptManager.release();
            }
            if (mainPanel != null) {
                mainPanel.close();
            }
            if (apiWrapper != null) {
                apiWrapper.release();
            }
            if (documentManager != null) {
                documentManager.close2();
                documentManager = null;
            }
            if (splashTimer != null) {
                splashTimer.stop();
                splashTimer = null;
            }
            if (autoSaveTimer != null) {
                autoSaveTimer.stop();
                autoSaveTimer = null;
            }
            if (styleManager != null) {
                styleManager.dispose();
                styleManager = null;
            }
            if (browserWorkarounds != null) {
                browserWorkarounds.close();
                browserWorkarounds = null;
            }
            // Fields are cleared after every release call above, because those calls read them.
            editorConfiguration = null;
            styleTemplateHandler = null;
            crossReferencesHandler = null;
            breadCrumbHandler = null;
            apiWrapper = null;
            javaScriptManager = null;
            mainPanel = null;
            splashScreen = null;
            userPreferences = null;
            localeCode = null;
            repositoryManager = null;
            logger = null;

            ((JComponent) getContentPane()).getActionMap().clear();
            ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
            // After this, every applet delegate except isActive throws NullPointerException.
            applet = null;
        }
    }

    /**
     * Empty component that replaces the splash glass pane during teardown.
     */
    private static class PlaceholderGlassPane extends Component {
    }


    /**
     * Lets inner classes reach the enclosing editor.
     */
    public Editor getEditor() {
        return this;
    }

    public EditorActionRegistry getActionPool() {
        return mainPanel.getActionPool();
    }

    public MainPanel getMainPanel() {
        return mainPanel;
    }

    public APIWrapper getAPIWrapper() {
        return apiWrapper;
    }

    public JavaScriptManager getJavaScriptManager() {
        return javaScriptManager;
    }

    public XHTMLEditorKitExt getXHTMLEditorKitExt() {
        return mainPanel.getEditorKit();
    }

    public Action getAction(String name) {
        return getActionPool().getAction(name);
    }

    /**
     * Returns null when no action has that name or the action is not an XMLAction.
     */
    public XMLAction getXMLAction(String name) {
        Action action = getActionPool().getAction(name);
        if (action instanceof XMLAction) {
            return (XMLAction) action;
        }
        return null;
    }

    public DocumentManager getDocumentManager() {
        return documentManager;
    }

    public BreadCrumbHandler getBreadCrumbHandler() {
        return breadCrumbHandler;
    }

    public StyleSheetManager getStyleManager() {
        return styleManager;
    }

    public StyleTemplateHandler getStyleTemplateHandler() {
        return styleTemplateHandler;
    }

    public CrossReferenceManager getCrossReferencesHandler() {
        return crossReferencesHandler;
    }


    /**
     * Created lazily on first request and cleared in EditorDestroyer.
     */
    public RepositoryManager getRepositoryManager() {
        if (null == repositoryManager) {
            repositoryManager = new RepositoryManager(this);
        }
        return repositoryManager;
    }

    public String getJSObjectName() {
        return jsObjectName;
    }

    public void setJSObjectName(String jsObjectName) {
        this.jsObjectName = jsObjectName;
    }

    public EditorConfiguration getEditorConfiguration() {
        return editorConfiguration;
    }

    public EditorLogger getLogger() {
        return logger;
    }

    public BrowserWorkarounds getBrowserWorkarounds() {
        return browserWorkarounds;
    }

    private ArrayList<JTextField> textFields = new ArrayList<JTextField>();

    /**
     * The field is bound to the named action, kept in step with its "StringState", and recorded so
     * teardown can detach the action.
     */
    public JTextField createXMLTextField(String actionKey) {
        XMLAction action = getXMLAction(actionKey);
        JTextField textField = new JTextField();
        textField.setAction(action);
        ActionToolkit.synchronize(action, "StringState", textField);
        textFields.add(textField);
        return textField;
    }

    public JSONObject getUserPreferences() {
        return userPreferences;
    }

    /**
     * Input wrapped in parentheses has its first and last characters removed, so "({\"a\":1})" is
     * parsed as {"a":1}. Parse errors are printed and leave the preferences unchanged.
     */
    public void setUserPreferences(String paramUserPreferences) {

        if (paramUserPreferences.startsWith("(")) {
            paramUserPreferences = paramUserPreferences.substring(1,paramUserPreferences.length()-1);
        }
        JSONObject newPreferences = null;
        try {
            newPreferences = new JSONObject(paramUserPreferences);
            if (!preferencesError) {

                // The first update replaces the preferences outright; later ones are merged key by
                // key and saved.
                if (userPreferences == null) {
                    userPreferences = newPreferences;
                    saveUserPreferences(userPreferences);
                } else {
                    // arrays are appended to existing ones, other values replace them
                    Iterator iterator = newPreferences.keys();
                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        Object value = newPreferences.get(key);
                        // For an existing {"a":[1]} and new {"a":[2],"b":3}, the result is
                        // {"a":[1,2],"b":3}.
                        if ((value instanceof JSONArray) && userPreferences.has(key)) {
                            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                                ((JSONArray) userPreferences.get(key)).put(((JSONArray) value).get(i));
                            }
                        } else {
                            userPreferences.put(key, value);
                        }
                    }

                    saveUserPreferences(userPreferences);
                    logger.finest(newPreferences.toString(4));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes an empty JSON object to the file and clears the in-memory preferences.
     */
    public void clearUserPreferences() {
        JSONObject emptyObject = new JSONObject();
        saveUserPreferences(emptyObject);
        userPreferences = null;
    }

    /**
     * This strips surrounding parentheses and turns "&#39;" into an apostrophe before loading the
     * locale.
     */
    public void setJavaLocale(String lng) {
        // Like setUserPreferences, input starting with "(" loses its first and last characters.
        if (lng.startsWith("(")){
            lng= lng.substring(1, lng.length()-1) ;
        }
        lng=lng.replaceAll("&#39;", "'");
        localeCode.loadLocale(lng);
    }

    public LocaleStrings getLocaleCode() {
        return localeCode;
    }

    /**
     * Looks up a localized string by key in the loaded locale.
     */
    public String getLocaleCodeFromString(String key) {
        return localeCode.getLocaleCode(key);
    }


    /**
     * A null or empty value counts as absent; each call that finds a value records it in the
     * configuration via addSection.
     */
    private boolean hasParameter(String parameter) {
        String paramValue = getParameter(parameter);
        boolean hasParameter = paramValue != null && paramValue.length() != 0;
        if (hasParameter) {
            editorConfiguration.addSection(parameter, paramValue);
        }
        return hasParameter;

    }

    /**
     * The no-argument doClick is routed to doClick(0), so the item fires without Swing's default
     * visible press delay.
     */
    private class JCheckBoxMenuItemExt extends JCheckBoxMenuItem {

        public JCheckBoxMenuItemExt(Action action) {
            super(action);
        }

        public void doClick() {
            doClick(0);
        }
    }

    /**
     * The item is bound to the named action and kept in step with its "SelectedState".
     */
    public JCheckBoxMenuItem createXMLCheckBoxMenuItem(String actionKey) {
        XMLAction action = getXMLAction(actionKey);
        JCheckBoxMenuItemExt checkBoxMenuItem = new JCheckBoxMenuItemExt(action);
        ActionToolkit.synchronize(action, "SelectedState", checkBoxMenuItem);
        return checkBoxMenuItem;
    }


    // #######################################################################################
    //
    // Applet delegation methods
    //
    // #######################################################################################

    private JApplet applet = null;


    public void add(JPanel panel, String method) {
        applet.add(panel, method);
    }


    /**
     * mkdirs also creates the missing ".dallator" parent directory. A failure is ignored.
     */
    private void createDataDirectory() {
        String separator = null;

        if (System.getProperty("file.separator") == null) {
            separator = "\\";
        }


        StringBuffer directory = new StringBuffer(EONG_DATA_DIRECTORY.getAbsolutePath());

        File dir = new File(directory.toString());

        if (!dir.exists()) {
            dir.mkdirs();
        }

    }

    /**
     * Returns early when preferences are disabled; otherwise it overwrites the file with the JSON
     * indented by 5 and silently drops any write error.
     */
    private void saveUserPreferences(JSONObject preferences) {
        File f = new File(EONG_DATA_DIRECTORY.toString() + File.separatorChar + "eong_user_preferences");
        if (preferencesDisabled){
            return;
        }
        PrintStream printStream;
        try {
            printStream = new PrintStream(new FileOutputStream(f));
            printStream.print(preferences.toString(5));
            printStream.close();
        } catch (Exception e) {

        }
    }

    /**
     * A missing file is not a JSONException, so preferencesError stays false and userPreferences
     * stays null; only malformed JSON sets preferencesError.
     */
    private void loadUserPreferences() {
        File f = new File(EONG_DATA_DIRECTORY.toString() + File.separatorChar + "eong_user_preferences");
        if (preferencesDisabled){
            return;
        }
        JSONTokener tokener = null;
        try {
            tokener = new JSONTokener(new BufferedReader(new FileReader(f)));
            userPreferences = new JSONObject(tokener);
            preferencesError = false;
        } catch (Exception e) {
             if (e instanceof JSONException){
                 preferencesError = true;
                 logger.warning("User preferences loading error, the feature will not be available.");
             }
        } finally{
            if (tokener != null) {
                try {
                    tokener.close();
                } catch (IOException e) {
                }
            }
        }
    }


    public void paint(Graphics g) {
        applet.paint(g);
    }

    /**
     * Checks applet for null, so it can be called after teardown has cleared the applet.
     */
    public boolean isActive() {
        return applet != null && applet.isActive();
    }

    public JApplet getApplet() {
        return applet;
    }

    public AppletContext getAppletContext() {
        return applet.getAppletContext();
    }

    public URL getCodeBase() {
        return applet.getCodeBase();
    }

    public Container getContentPane() {
        return applet.getContentPane();
    }

    public URL getDocumentBase() {
        return applet.getDocumentBase();
    }

    public int getHeight() {
        return applet.getHeight();
    }

    public Point getLocation() {
        return applet.getLocation();
    }

    public String getParameter(String parm) {
        return applet.getParameter(parm);
    }

    public Dimension getSize() {
        return applet.getSize();
    }

    public int getWidth() {
        return applet.getWidth();
    }

    /**
     * Returns null while the applet is not inside a window.
     */
    public Window getWindow() {
        return SwingUtilities.windowForComponent(applet);
    }

    public void setEnabled(boolean b) {
        applet.setEnabled(b);
    }

    public void setSize(int width, int height) {
        applet.setSize(width, height);
    }

    public void setSize(Dimension d) {
        applet.setSize(d);
    }

    /**
     * Editor has been loaded once or not.
     */
    private static boolean loaded = false;


    /**
     * Shared by SplashScreen and EditorDestroyer, and stopped by whichever reaches it first.
     */
    private Timer splashTimer = null;
    /**
     * Set by the AutoSaver constructor and stopped in EditorDestroyer.
     */
    private Timer autoSaveTimer = null;
}
