/*
 * Holds application-level values (name, code name, version, platform, start mode and the script
 * switch) and the actions that open the About, script console, settings, system console and log
 * windows, toggle scripting or quit. Each setter fires a property-change event only when the value
 * changes, which lets property bindings and the bound script toggle follow it. The constructor
 * reads the version and the OS name and fills a private action pool that Application later binds
 * into its shared pool. Each action fetches its icon from the application's icon pool when it is
 * constructed, so that pool must be loaded first.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.pdfreactor.resources.Placeholder;
import com.dallator.util.VersionInfo2;
import com.dallator.util.action.ActionPool;
import com.dallator.util.action.BooleanBeanAction;
import com.dallator.util.action.StateAction;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.IndexedStrings;
import com.dallator.util.beans.ArrayFormat;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.tools.marthainspector.gui.AboutDialog;

import java.awt.event.ActionEvent;

public class ApplicationModule extends BeanObject {

    /**
     * Read by Application.loadStartDocument; the values 0 to 2 index the labels in
     * startModeConverter.
     */
    public static final int NORMAL_START_MODE = 0;
    public static final int HOME_PAGE_START_MODE = 1;
    public static final int LAST_URL_START_MODE = 2;

    /**
     * These keys get the "dallator.mi.application." prefix when Application binds them.
     * MANUAL_ACTION_KEY has no action put under it.
     */
    public static final String ABOUT_ACTION_KEY = "about";
    public static final String JAVA_SCRIPT_ACTION_KEY = "java-script";
    public static final String JAVA_SCRIPT_CONSOLE_ACTION_KEY = "java-script-console";
    public static final String MANUAL_ACTION_KEY = "manual";
    public static final String OPTIONS_ACTION_KEY = "options";
    public static final String QUIT_ACTION_KEY = "quit";
    public static final String SYSTEM_CONSOLE_ACTION_KEY = "system-console";
    public static final String LOG_VIEWER_ACTION_KEY = "log-viewer";

    /**
     * Back reference used by the actions to reach the frame, icon pool, consoles, dialogs and
     * quit.
     */
    Application application;

    private ActionPool actions = new ActionPool();

    private String applicationName = "Martha Inspector";

    private String applicationCodeName = "Martha Inspector";

    private String applicationVersion;
    private String platform;

    private int startMode = NORMAL_START_MODE;

    /**
     * Maps a start-mode index to its label: 0 is Normal, 1 Home Page, 2 Last URL, matching the
     * constants above.
     */
    private ArrayFormat startModeConverter =
            new ArrayFormat(new String[] {"Normal", "Home Page", "Last URL"});

    /**
     * Starts false, so initJavaScript does nothing until scripting is switched on.
     */
    private boolean javaScriptEnabled;

    /**
     * Creates a new ApplicationModule object.
     * 
     * @param application
     */
    public ApplicationModule(Application application) {
        this.application = application;

        // The version comes from the build info resource and the platform from the os.name system
        // property; both use private setters, so only this class changes them.
        setApplicationVersion(readBuildInfo());
        setPlatform(System.getProperty("os.name"));

        // The actions are built here, so the application's icon pool must already be loaded when
        // this constructor runs.
        actions.putAction(ABOUT_ACTION_KEY, new AboutAction());
        actions.putAction(JAVA_SCRIPT_ACTION_KEY, new JavaScriptAction());
        actions.putAction(JAVA_SCRIPT_CONSOLE_ACTION_KEY, new JavaScriptConsoleAction());
        actions.putAction(OPTIONS_ACTION_KEY, new SettingsAction());
        actions.putAction(QUIT_ACTION_KEY, new QuitAction());
        actions.putAction(SYSTEM_CONSOLE_ACTION_KEY, new SystemConsoleAction());
        actions.putAction(LOG_VIEWER_ACTION_KEY, new LogViewerAction());
    }

    public void setApplicationName(String applicationName) {
        // Strings are compared by reference, so an equal but separate string object still replaces
        // the value and fires an event, while passing the same instance again fires nothing.
        if (applicationName != this.applicationName) {
            String oldCodeName = this.applicationName;
            this.applicationName = applicationName;
            firePropertyChange("applicationName", oldCodeName, applicationName);
        }
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationCodeName(String applicationCodeName) {
        if (applicationCodeName != this.applicationCodeName) {
            String oldCodeName = this.applicationCodeName;
            this.applicationCodeName = applicationCodeName;
            firePropertyChange("applicationCodeName", oldCodeName, applicationCodeName);
        }
    }

    public String getApplicationCodeName() {
        return applicationCodeName;
    }

    private void setApplicationVersion(String applicationVersion) {
        if (applicationVersion != this.applicationVersion) {
            String oldComponentVersion = this.applicationVersion;
            this.applicationVersion = applicationVersion;
            firePropertyChange("applicationVersion", oldComponentVersion, applicationVersion);
        }
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    private void setPlatform(String platform) {
        if (platform != this.platform) {
            String oldPlatform = this.platform;
            this.platform = platform;
            firePropertyChange("platform", oldPlatform, platform);
        }
    }

    public String getPlatform() {
        return platform;
    }

    public void setStartMode(int startMode) {
        // The value is not range-checked; for example 5 is stored and makes loadStartDocument take
        // its settings-value path, as mode 0 does.
        if (startMode != this.startMode) {
            int oldStartMode = this.startMode;
            this.startMode = startMode;
            firePropertyChange("startMode", oldStartMode, startMode);
        }
    }

    public int getStartMode() {
        return startMode;
    }

    public IndexedStrings getStartModeConverter() {
        return startModeConverter;
    }

    /**
     * @param javaScriptEnabled
     *            The javaScriptEnabled to set.
     */
    public void setJavaScriptEnabled(boolean javaScriptEnabled) {
        // JavaScriptAction binds to this property by name, so the name passed to
        // firePropertyChange must stay "javaScriptEnabled".
        if (javaScriptEnabled != this.javaScriptEnabled) {
            boolean old = this.javaScriptEnabled;
            this.javaScriptEnabled = javaScriptEnabled;
            firePropertyChange("javaScriptEnabled", old, javaScriptEnabled);
        }
    }

    /**
     * @return Returns the javaScriptEnabled.
     */
    public boolean getJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public ActionPool getActions() {
        return actions;
    }

    /**
     * A new About dialog owned by the main frame is built on every call.
     */
    public void showAboutDialog() {
        new AboutDialog(application.getMainFrame(), application).setVisible(true);
    }

    private String readBuildInfo() {
        // The "build.info" resource beside the converter's resource anchor, as read by
        // VersionInfo2, becomes the version string.
        return new VersionInfo2(UrlUtil.findResource(Placeholder.class, "build.info")).toString();
    }

    /**
     * AboutAction
     */
    private class AboutAction extends StateAction {

        /**
         * Create a new AboutAction
         */
        public AboutAction() {
            super("About");

            setSmallIcon(application.getIconPool().getIcon("about.gif"));
        }

        /**
         * Show the about dialog.
         * 
         * @param event
         *            The ActionEvent
         */
        public void actionPerformed(ActionEvent event) {
            showAboutDialog();
        }
    }

    /**
     * JavaScriptAction
     */
    final class JavaScriptAction extends BooleanBeanAction {

        /**
         * Creates a new JavaScriptAction object.
         */
        public JavaScriptAction() {
            super("JavaScript");

            setSmallIcon(application.getIconPool().getIcon("javascript.png"));
            setLongDescription("Use Java Script");
            // The toggle is tied to this module's javaScriptEnabled property by name instead of
            // handling actionPerformed itself.
            bindProperty(ApplicationModule.this, "javaScriptEnabled");
        }
    }

    /**
     * JavaScriptConsoleAction
     */
    private class JavaScriptConsoleAction extends StateAction {

        /**
         * Creates a new JavaScriptConsoleAction object.
         */
        public JavaScriptConsoleAction() {
            super("Java Script Console");

            setSmallIcon(application.getIconPool().getIcon("javaScriptConsole.gif"));
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // Shows the console Application built in its constructor; no console is created here.
            application.getJavaScriptConsole().setVisible(true);
        }
    }

    /**
     * Action to show the settings dialog.
     */
    private class SettingsAction extends StateAction {

        /**
         * Creates a new SettingsAction object.
         */
        public SettingsAction() {
            super("Settings...");

            setSmallIcon(application.getIconPool().getIcon("options.gif"));
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // getOptionsDialog creates the dialog on first use and reuses it afterwards.
            application.getOptionsDialog().setVisible(true);
        }
    }

    /**
     * QuitAction
     */
    private class QuitAction extends StateAction {

        /**
         * Creates a new QuitAction object.
         */
        public QuitAction() {
            super("Quit");

            setSmallIcon(application.getIconPool().getIcon("quit.gif"));
            setLongDescription("Quit Application");
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            // quit ends the JVM, so nothing runs after this call.
            application.quit();
        }
    }

    /**
     * SystemConsoleAction
     */
    private class SystemConsoleAction extends StateAction {

        /**
         * Creates a new SystemConsoleAction object.
         */
        public SystemConsoleAction() {
            super("System Console");

            setSmallIcon(application.getIconPool().getIcon("systemConsole.gif"));
        }

        /*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent e) {
            application.getSystemConsole().setVisible(true);
        }
    }

    /**
     * LogViewerAction
     */
    private class LogViewerAction extends StateAction {

        /**
         * Creates a new LogViewerAction object.
         */
        public LogViewerAction() {
            super("Log Viewer");

            // Uses the same icon as the system console action.
            setSmallIcon(application.getIconPool().getIcon("systemConsole.gif"));
        }

        public void actionPerformed(ActionEvent e) {
            application.getLogViewer().setVisible(true);
        }
    }
}
