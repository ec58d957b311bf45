/*
 * Starts the desktop preview application: main sets two system properties and hands the rest of
 * startup to AppStarter on the Swing event thread. AppStarter sets the look and feel and shows a
 * splash screen, renders a tiny document once into a discarding stream, and builds the application
 * window. It then registers icons and actions and starts the application with the command-line
 * arguments and bundled config files. Only after that does it tune the preview panel, fonts,
 * comments and change tracking, and then load the start document. Two listeners on the preview
 * panel react to each newly set document: one runs its scripts and one applies its stored zoom and
 * scroll settings.
 */
package com.dallator.pdfreactor.gui;

import com.dallator.edf.DocumentListener;
import com.dallator.edf.EditorComponent;
import com.dallator.pdfreactor.core.BaseFontMapper;
import com.dallator.pdfreactor.core.CachingFontMapper;
import com.dallator.pdfreactor.core.CoreConstants;
import com.dallator.pdfreactor.core.FontConfiguration;
import com.dallator.pdfreactor.core.FontConfigurator;
import com.dallator.pdfreactor.core.FontLoader;
import com.dallator.pdfreactor.core.FontSettings;
import com.dallator.pdfreactor.core.css.CssResources;
import com.dallator.pdfreactor.fonts.FontMatcherSetup;
import com.dallator.pdfreactor.gui.icons.ImageResources;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.util.StringUtil;
import com.dallator.util.ObjectUtils;
import com.dallator.util.action.ActionConfigurator;
import com.dallator.util.action.ActionRegistry;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.swing.LookAndFeelManager;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.bom.script.JsSettings;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;
import com.dallator.xml.core.model.meta.DocumentViewSettings;
import com.dallator.xml.core.model.meta.MediaAcceptor;
import com.dallator.xml.core.util.FontMapper;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.changes.ChangeList;
import com.dallator.xml.core.view.changes.CoreChangeList;
import com.dallator.xml.core.view.comments.CommentList;
import com.dallator.xml.core.view.comments.CommentManager;
import com.dallator.xml.core.view.comments.CoreCommentList;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.tools.marthainspector.Application;
import com.dallator.xml.tools.marthainspector.ApplicationModule;
import com.dallator.xml.tools.marthainspector.StartupConfiguration;
import com.dallator.xml.tools.marthainspector.StartupProgressListener;
import com.dallator.xml.tools.marthainspector.gui.InspectPanel;
import com.dallator.xml.tools.marthainspector.gui.MultiView;
import com.dallator.xml.tools.marthainspector.gui.ViewPanel;

import java.awt.RenderingHints;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.xml.sax.InputSource;

/**
 * Launches the PDFreactor Preview application.
 */
public class GuiLoader {

	public static void main(String[] args) {
		configureSystemProperties();
		// The rest of startup creates Swing components, so it is queued on the event dispatch
		// thread instead of running on the main thread.
		SwingUtilities.invokeLater(new AppStarter(args));
	}

	private static final void configureSystemProperties() {
		// Set in main, before AppStarter runs, so they are in place before any window is created.
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name", "PDFreactor Preview");
	}

	private static final void enableFullScreen(Window window) {
		// The class is looked up by reflection so the code runs where it is absent; LinkageError
		// is caught as well, because a missing or incompatible class can surface that way instead
		// of as an Exception.
		try {
			Class.forName("com.apple.eawt.FullScreenUtilities")
					.getMethod("setWindowCanFullScreen", Window.class, boolean.class)
					.invoke(null, window, true);
		} catch (Exception e) {
			// full screen support is optional
		} catch (LinkageError e) {
			// full screen support is optional
		}
	}

	private static class AppStarter implements Runnable {

		/**
		 * Command-line arguments, passed on unchanged to the StartupConfiguration.
		 */
		private String[] arguments = null;

		public AppStarter(String[] arguments) {
			this.arguments = arguments;
		}

		/**
		 * Discards every byte; it receives the output of the warm-up render.
		 */
		private class NullOutputStream extends OutputStream {

			@Override
			public void write(int b) throws IOException {
				// nop
			}
		}

		private class StartupListener implements StartupProgressListener {

			@Override
			public void stepStarted(int step) {
				// Only steps 0 and 1 produce a message; any other step is not reported.
				switch (step) {
				case 0:
					reportProgress("Loading resources");
					break;
				case 1:
					reportProgress("Loading settings");
					break;
				default:
					break;
				}
			}

		}

		public void reportProgress(String message) {
			try {
				// Calls a static writeMessage(String) on a launcher class by reflection; when that
				// class or method is not available, the exception is swallowed and the message is
				// simply dropped.
				Class.forName("com.install4j.api.launcher.Controller").getMethod("writeMessage", String.class).invoke(null, message);
			} catch (Exception e) {
				// nop
			}
		}

		@Override
		public void run() {
			try {
				AwtUtils.initialize(true);
				LookAndFeelManager lafManager = new LookAndFeelManager();
				try {
					lafManager.setLafByClassName(lafManager.getSystemClassName());
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (FontConfigurator.isSplashScreenEnabled()) {
					new SplashScreen(null).setVisible(true);
				}
				reportProgress("Loading components");

				// render a short document into a discarding stream
				renderBlankDocument();

				Application app = new PDFreactorDemoApp();
				enableFullScreen(app.getMainFrame());

				// Attached before loadStartDocument runs at the end of this method, so the start
				// document is covered as well.
				DocumentScriptListener.install(app.getMultiView().getViewPanel1().getViewPanel(), app.getApplicationModule());

				// zoom listener
				app.getMultiView().getViewPanel1().getViewPanel().addPropertyChangeListener("document", new ZoomListener());				

				if (ObjectUtils.isJavaVersionAtLeast(9) && ObjectUtils.isAntialiasingPreferred()) {
					app.getMultiView().getViewPanel1().getViewPanel().setTextAntialiasingValue(RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				}
				
				app.addStartupListener(new StartupListener());

				// *** Register Icon ***
				String mainIconLocation = UrlUtils.getResource(ImageResources.class, "mainIcon.png").toString();
				// Icons are keyed by their resource URL string, so the same string is used to
				// register the icon and to fetch it again.
				app.getIconPool().registerIcon(mainIconLocation);
				app.setMainIcon(app.getIconPool().getIcon(mainIconLocation));

				// *** Register some actions ***
				String buildFontCachePic= UrlUtils.getResource(ImageResources.class, "buildFontCache.gif").toString();
				app.getIconPool().registerIcon(buildFontCachePic);
				
				ActionRegistry actions = new ActionRegistry();
				actions.register("about-application", new AboutAction(app));
				actions.register("build-font-cache", new BuildFontCacheAction(app, app.getIconPool().getIcon(buildFontCachePic)));
				
				// Connects the registry's two actions with the application's action pool under the
				// given prefix.
				new ActionConfigurator(
						"dallator.PDFreactor.gui.",
						actions,
						app.getActionPool());

				StartupConfiguration config = new StartupConfiguration();
				config.setArguments(arguments);
				config.setConfigURL(UrlUtils.getResource(GuiLoader.class, "config.xml").toString());
				config.setUIConfigURL(UrlUtils.getResource(GuiLoader.class, "uiconfig.xml").toString());

				// The settings below are applied after start returns, and the start document is
				// loaded only at the end, once they are all in place.
				app.start(config);

				// Rename inspector window titles
				InspectPanel inspectPanel = app.getMainFrame().getInspectPanel();

				inspectPanel.setPreviewTitle("PDF Preview");
				inspectPanel.setSourceTitle("Source");

				MultiView multiView = inspectPanel.getViewContainer().getMultiView();
				multiView.getEditPanel1().setCaption(null);
				// CSS pixels and the output device use the same 96 dpi, so one CSS pixel maps to
				// one device pixel.
				multiView.getViewPanel1().getViewPanel().setCSSPixelResolution(96);
				multiView.getViewPanel1().getViewPanel().setOutputDeviceResolution(96);

				// setup view panel
				ViewPanel viewPanel = app.getMultiView().getViewPanel1().getViewPanel();
				viewPanel.setPageMode(-1);
				viewPanel.setZoomMode(3);
				// The preview accepts style rules for the listed media types, which include print
				// and paged but not screen.
				viewPanel.setMediaAcceptor(false, new MediaAcceptor(
						"print, paged, visual, bitmap, static, -ro-pdfreactor",
						false
						));

				ViewRoot viewRoot = viewPanel.getViewRoot();

				// fonts
				configureFontMatcher(viewRoot);
				viewRoot.setFontFallbackEnabled(true);
				viewRoot.setFontMapper(createFontMapper());
				// The font path is split on the platform path separator, e.g. "/a:/b" on Unix
				// gives ["/a", "/b"]. The cast expects the matcher's mapper to be a
				// CachingFontMapper, such as the one createFontMapper returns; otherwise startup
				// stops in the outer catch.
				viewRoot.getFontMatcher().getFontRegistry().setFontDirectories(Arrays.asList(
						((CachingFontMapper) viewRoot.getFontMatcher().getFontMapper()).getConfiguration().getFontPath().split(File.pathSeparator)));
				FontMatcherSetup.configure(viewRoot.getFontMatcher());
				viewRoot.getFontMatcher().setCacheEnabled(false);							
				// Fractional text metrics follow the same Java 9 check that is used for
				// antialiasing above.
				viewRoot.getTextToolkit().setFractionalMetrics(ObjectUtils.isJavaVersionAtLeast(9));
						
				// bidi functions are enabled on GUI Start
				BidiProcessor bidiProcessor = new BidiProcessor(true);
				viewRoot.setBidiProcessor(bidiProcessor);

				// Created only for its effect on the given view root; the object itself is not
				// kept.
				new UserAgentStyleSheet(
						app.getMultiView().getViewPanel1().getViewPanel().getViewRoot(),
						UrlUtils.getResource(CssResources.class, "pdfreactor-xhtml.css"));

				// CSS validation and support modes
				app.getXMLContainerManager().setCssValidationMode(CoreConstants.CSS_VALIDATION_MODE);
				app.getXMLContainerManager().setCssSupportMode(CoreConstants.CSS_SUPPORT_MODE);

				// comments
				CommentManager commentManager = viewRoot.getCommentManager();
				CoreCommentList commentList =
					new CoreCommentList();
				commentList.setSectionConfig(CommentList.SECTION_CONFIG);
				commentManager.getCommentDisplayBox().setCommentList(commentList);
				commentManager.getCommentDisplayBox().setDisplayMode(1);

				// changes
				CoreChangeList changeList =
					new CoreChangeList();
				changeList.setSectionConfig(ChangeList.SECTION_CONFIG);
				viewPanel.getChangeListStyleRange().setChangeList(changeList);
				viewPanel.getChangeListStyleRange().setDisplayModeCombination(
						3);

				app.getXMLContainerManager().setCleanup(getCleanupMode());

				app.getXMLSourceManager().setLastUrl(getStartUrl());
				app.loadStartDocument();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private int getCleanupMode() {
			// The switch maps 0, 1 and 2 to themselves and anything else to 2; with mode fixed at
			// 2, the result is 2.
			int mode = 2;
			switch (mode) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			default:
				return 2;
			}
		}

		private String getStartUrl() throws MalformedURLException {
			// Resolved against the application URL: "file:/opt/app/bin/" gives
			// "file:/opt/app/samples/index.html". Without a trailing slash the last segment is
			// dropped first, so "file:/opt/app/bin" gives "file:/opt/samples/index.html".
			return new URL(UrlUtils.getApplicationURL(), "../samples/index.html").toString();
		}

		private void renderBlankDocument() {
			PDFreactor pdfreactor = new PDFreactor();
			// render a very short document, the output is discarded
			String doc = HtmlDoctype.HTML_5.getHtml() + "\n"
					+ "<html lang=\"en-US\">\n"
					+ "<head>\n"
					+ "<title>Title</title>\n"
					+ "</head>\n"
					+ "<body>\n"
					+ "<p>Paragraph</p>\n"
					+ "</body>\n"
					+ "</html>";
			try {
				// Any Exception from this render is ignored, so it does not stop startup.
				pdfreactor.renderDocument(new InputSource(new StringReader(doc)),
						new NullOutputStream());
			} catch (Exception e) {
				// ignore
			}
		}

		private void configureFontMatcher(ViewRoot viewRoot) {
			// The font loader shares the view root's URL stream handler, base URL and logger.
			viewRoot.getFontMatcher().setFontLoader(new FontLoader(
				viewRoot.getURLStreamHandler(),
				NodeUtils.getBaseURL(viewRoot),
				viewRoot.getLog().getLogger(),
				true));
		}

		private FontMapper createFontMapper() throws FileNotFoundException, IOException {
			// configurable font mapper
			FontSettings fontSettings = new FontSettings();
			// FontSettings supplies the directories, aliases, default fonts, fallback fonts and
			// options. The configured mapper is then wrapped in a CachingFontMapper, which view
			// setup later relies on when it reads the font path.
			FontConfiguration fontMapper = new FontConfigurator(fontSettings.getFontDirectories(),
							fontSettings.getFontAliases(),
							fontSettings.getDefaultFonts(),
							fontSettings.getFallbackFonts(),
							fontSettings.getFontOptions()).configure((BaseFontMapper) null);// built without a base (null)
			return new CachingFontMapper(fontMapper, false, false);
		}
	}

	private static final class DocumentScriptListener implements DocumentListener {

		public static final void install(EditorComponent editor, ApplicationModule module) {
			editor.addDocumentListener(new DocumentScriptListener(editor, module));
		}

		private final EditorComponent editor;
		private final ApplicationModule module;

		private DocumentScriptListener(EditorComponent editor, ApplicationModule module) {
			this.editor = editor;
			this.module = module;
		}

		@Override
		public void documentLoaded() {
			// The module's setting is checked on every load, so changing it takes effect for the
			// next document without reinstalling the listener.
			if (module.getJavaScriptEnabled()) {
				JsToolkit.processJavaScript(editor.getViewRoot(), null, null, new JsSettings());
			}
		}

		@Override
		public void documentChanged() {
			// nop
		}

		@Override
		public void documentClosing() {
			// nop
		}

		@Override
		public void documentClosed() {
			// nop
		}
	}

	/**
	 * Applies the zoom and scroll settings of a newly set document.
	 */
	private static final class ZoomListener implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Ignores a cleared document (null new value) and events whose source is not an editor
			// component.
			if((evt.getNewValue() == null) || !(evt.getSource() instanceof EditorComponent)) {
				return;
			}

			EditorComponent doc = (EditorComponent)evt.getSource();
			DocumentViewSettings documentInfo = doc.getStyledDocument().getViewSettings();
			float zoom = documentInfo.getZoom();
			// An explicit positive zoom in the document's view settings wins; the zoom mode is
			// consulted only when the zoom is zero or less.
			if(zoom > 0) {
				doc.setZoom(zoom);
			}
			else {
				String strZoomMode = documentInfo.getZoomMode();
				int zoomMode = 0;
				if(!StringUtil.isEmpty((CharSequence) strZoomMode)) {
					// Trimmed and lower-cased first, so " Fit-Page-Width " becomes
					// "fit-page-width" and selects mode 1; the page and content variants map to
					// the same modes.
					strZoomMode = strZoomMode.trim().toLowerCase();
					if(strZoomMode.equals("fit-page")) {
						zoomMode = 3;
					}
					else if(strZoomMode.equals("fit-content")) {
						zoomMode = 3;
					}
					else if(strZoomMode.equals("fit-page-width")) {
						zoomMode = 1;
					}
					else if(strZoomMode.equals("fit-page-height")) {
						zoomMode = 2;
					}
					else if(strZoomMode.equals("fit-content-width")) {
						zoomMode = 1;
					}
					else if(strZoomMode.equals("fit-content-height")) {
						zoomMode = 2;
					}
				}
				// Zero means an empty or unrecognized mode, in which case the current zoom mode is
				// kept.
				if(zoomMode != 0) {
					doc.setZoomMode(zoomMode);
				}
			}

			int scrollPage = documentInfo.getScrollPage();
			// The stored page number counts from 1, while scrollToPage takes one less, e.g. 3
			// scrolls to index 2; a value of 1 or lower leaves the position alone.
			if(scrollPage > 1) {
				// validate the layout before scrolling to the page
				doc.getValidateRoot().validate();
				doc.scrollToPage(scrollPage - 1);
			}
		}

	}

}
