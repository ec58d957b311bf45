/*
 * Keeps the application's displayed name, code name, build version and platform, plus the start
 * mode and the JavaScript switch, as bean properties whose setters fire a change event only when
 * the value changes. The constructor reads the version from a build.info resource and the platform
 * from the os.name system property, then registers six actions under fixed names. Each action
 * takes its icon from the Application's icon pool in its constructor and delegates its work to
 * Application, so that pool must exist before this module is built.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.pdfreactor.engine.build.BuildMarker;
import com.dallator.security.SecurityContext;
import com.dallator.util.TextResource;
import com.dallator.util.action.ActionPool;
import com.dallator.util.action.BasicAction;
import com.dallator.util.action.ToggleAction;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.Converter;
import com.dallator.util.beans.IndexConverter;
import com.dallator.xml.tools.marthainspector.gui.AboutDialog;

import java.awt.event.ActionEvent;

/**
 * Holds application-wide bean properties and its own action pool. Application imports that pool
 * under the "dallator.mi.application." prefix.
 */
public class ApplicationModule extends BeanObject {
	/**
	 * Application.loadStartDocument compares against these; the converter below labels indexes 0,
	 * 1 and 2 as Normal, Home Page and Last URL.
	 */
	public static final int START_MODE_NORMAL = 0;
	public static final int START_MODE_HOME_PAGE = 1;
	public static final int START_MODE_LAST_URL = 2;

	public static final String ACTION_ABOUT = "about";
	public static final String ACTION_JAVA_SCRIPT = "java-script";
	public static final String ACTION_JAVA_SCRIPT_CONSOLE = "java-script-console";
	public static final String ACTION_MANUAL = "manual";
	public static final String ACTION_OPTIONS = "options";
	public static final String ACTION_QUIT = "quit";
	public static final String ACTION_SYSTEM_CONSOLE = "system-console";
	public static final String ACTION_LOG_VIEWER = "log-viewer";

	/**
	 * Package-private back reference that the inner action classes use for icons, windows and
	 * quitting.
	 */
	Application application;
	private ActionPool actionPool;
	private String applicationName;
	private String applicationCodeName;
	private String applicationVersion;
	private String platform;

	private int startMode;
	private Converter startModeConverter;
	private boolean javaScriptEnabled;

	public ApplicationModule(Application application) {
		this.actionPool = new ActionPool();
		this.applicationName = "Martha Inspector";
		this.applicationCodeName = "Martha Inspector";
		this.startMode = START_MODE_NORMAL;
		this.startModeConverter = new IndexConverter(new String[] { "Normal", "Home Page",
				"Last URL" });

		// Must be assigned before the actions are created, because their constructors read the
		// icon pool through this field.
		this.application = application;
		setApplicationVersion(loadBuildInfo());
		setPlatform(System.getProperty("os.name"));

		this.actionPool.addAction(ACTION_ABOUT, new AboutAction());
		this.actionPool.addAction(ACTION_JAVA_SCRIPT, new JavaScriptAction());
		this.actionPool.addAction(ACTION_OPTIONS, new SettingsAction());
		this.actionPool.addAction(ACTION_QUIT, new QuitAction());
		this.actionPool.addAction(ACTION_SYSTEM_CONSOLE, new SystemConsoleAction());
		// Registered under a literal equal to ACTION_LOG_VIEWER.
		this.actionPool.addAction("log-viewer", new LogViewerAction());
	}

	public void setApplicationName(String name) {
		if (name != this.applicationName) {
			String oldValue = this.applicationName;

			this.applicationName = name;

			firePropertyChange("applicationName", oldValue, name);
		}
	}

	public String getApplicationName() {
		return this.applicationName;
	}

	public void setApplicationCodeName(String name) {
		if (name != this.applicationCodeName) {
			String oldValue = this.applicationCodeName;

			this.applicationCodeName = name;

			firePropertyChange("applicationCodeName", oldValue, name);
		}
	}

	public String getApplicationCodeName() {
		return this.applicationCodeName;
	}

	private void setApplicationVersion(String version) {
		if (version != this.applicationVersion) {
			String oldValue = this.applicationVersion;

			this.applicationVersion = version;

			firePropertyChange("applicationVersion", oldValue, version);
		}
	}

	public String getApplicationVersion() {
		return this.applicationVersion;
	}

	private void setPlatform(String platform) {
		if (platform != this.platform) {
			String oldValue = this.platform;

			this.platform = platform;

			firePropertyChange("platform", oldValue, platform);
		}
	}

	public String getPlatform() {
		return this.platform;
	}

	public void setStartMode(int mode) {
		// There is no range check: a value outside 0 to 2 is stored as given, and
		// loadStartDocument treats it like normal mode.
		if (mode != this.startMode) {
			int oldValue = this.startMode;

			this.startMode = mode;

			firePropertyChange("startMode", oldValue, mode);
		}
	}

	public int getStartMode() {
		return this.startMode;
	}

	public Converter getStartModeConverter() {
		return this.startModeConverter;
	}

	/**
	 * Defaults to false; JavaScriptAction is bound to this property by name, so its toggle follows
	 * it.
	 */
	public void setJavaScriptEnabled(boolean enabled) {
		if (enabled != this.javaScriptEnabled) {
			boolean oldValue = this.javaScriptEnabled;

			this.javaScriptEnabled = enabled;

			firePropertyChange("javaScriptEnabled", oldValue, enabled);
		}
	}

	public boolean getJavaScriptEnabled() {
		return this.javaScriptEnabled;
	}

	public ActionPool getActions() {
		return this.actionPool;
	}

	// Show the about dialog
	public void showAboutDialog() {
		// Each call builds a new dialog owned by the main frame.
		AboutDialog dlg = new AboutDialog(application.getMainFrame(),
				application);
		dlg.setVisible(true);
	}

	// Build-Info
	private String loadBuildInfo() {
		// The resource is looked up relative to BuildMarker through SecurityContext.trusted(), and
		// its whole text becomes the version string.
		TextResource file = new TextResource(SecurityContext.trusted().getResource(BuildMarker.class, "build.info"));
		return file.toString();
	}

	private class AboutAction extends BasicAction {
		public AboutAction() {
			super("About");

			setIcon(application.getIconPool().getIcon("about.gif"));
		}

		public void actionPerformed(ActionEvent e) {
			showAboutDialog();
		}
	}

	/**
	 * Has no actionPerformed of its own; bindProperty ties its toggle state to javaScriptEnabled
	 * on this module.
	 */
	final class JavaScriptAction extends ToggleAction {
		public JavaScriptAction() {
			super("JavaScript");

			setIcon(application.getIconPool().getIcon("javascript.png"));

			setDescription("Use Java Script");

			bindProperty(ApplicationModule.this, "javaScriptEnabled");
		}
	}

	private class SettingsAction extends BasicAction {

		public SettingsAction() {
			super("Settings...");

			setIcon(application.getIconPool().getIcon("options.gif"));
		}

		public void actionPerformed(ActionEvent event) {
			// getOptionsDialog creates the dialog on first use, so the first click also builds it.
			application.getOptionsDialog().setVisible(true);
		}
	}

	private class QuitAction extends BasicAction {

		public QuitAction() {
			super("Quit");

			setIcon(application.getIconPool().getIcon("quit.gif"));
			setDescription("Quit Application");
		}

		public void actionPerformed(ActionEvent event) {
			// Application.quit closes the document, saves the configuration and then exits the
			// JVM.
			application.quit();
		}
	}

	private class SystemConsoleAction extends BasicAction {

		public SystemConsoleAction() {
			super("System Console");

			setIcon(application.getIconPool().getIcon("systemConsole.gif"));
		}

		public void actionPerformed(ActionEvent event) {
			application.getSystemConsole().setVisible(true);
		}
	}

	private class LogViewerAction extends BasicAction {

		public LogViewerAction() {
			super("Log Viewer");

			setIcon(application.getIconPool().getIcon("systemConsole.gif"));
		}

		public void actionPerformed(ActionEvent event) {
			application.getLogViewer().setVisible(true);
		}
	}
}
