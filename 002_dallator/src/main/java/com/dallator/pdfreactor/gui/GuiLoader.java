/*
 * Starts the preview desktop application. launch sets macOS system properties on the calling
 * thread, then queues StartupRunnable on the Swing event thread. That runnable sets the look and
 * feel, rebuilds a stale font cache, warms up the renderer, creates and starts the application,
 * configures the preview view's resolution, fonts, style sheet, comments and changes, and finally
 * loads the start document. DocumentScriptListener runs the loaded HTML document's scripts when
 * its view is initialized, keeps the resulting context on the application, and releases it when
 * the view closes. Any Throwable during startup is printed and skips the remaining steps.
 */
package com.dallator.pdfreactor.gui;

import com.dallator.edf.DocumentListener;
import com.dallator.edf.EditorComponent;
import com.dallator.pdfreactor.conversion.FontCacheManager;
import com.dallator.pdfreactor.conversion.FontRegistry;
import com.dallator.pdfreactor.conversion.ProgressListener;
import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.gui.support.Placeholder;
import com.dallator.pdfreactor.image.ImageResourceFactory;
import com.dallator.pdfreactor.render.FontCache;
import com.dallator.pdfreactor.resources.ResourceAnchor;
import com.dallator.util.action.ActionBinding;
import com.dallator.util.action.ActionPool;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.swing.LookAndFeelManager;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.security.SecureObjectFactory;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.util.FontMapper2;
import com.dallator.edf.UserAgentStyleSheet;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.edf.changes.ChangeConfig;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.comments.CommentConfig;
import com.dallator.edf.comments.CommentList;
import com.dallator.edf.comments.CommentListStyleRange;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.tools.marthainspector.Handler2;
import com.dallator.xml.tools.marthainspector.TextSettings;
import com.dallator.xml.tools.marthainspector.gui.EditorTabsView;
import com.dallator.xml.tools.marthainspector.gui.MultiView;
import com.dallator.xml.tools.marthainspector.gui.ViewPanel;

import java.awt.Window;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.SwingUtilities;

import org.xml.sax.InputSource;

public class GuiLoader
{
    public static void launch(String args[])
    {
        // Set before invokeLater, ahead of any Swing work, because the macOS look and feel reads
        // these properties when the toolkit starts.
        configureMacOsProperties();
        SwingUtilities.invokeLater(new StartupRunnable(args));
    }

    private static final void configureMacOsProperties()
    {
        System.setProperty("apple.laf.useScreenMenuBar","true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name","PDFreactor Preview");
    }

    private static final void enableFullScreen(Window window)
    {
        try
        {
            // Looked up by reflection so the code runs on platforms without the Apple extension;
            // any Throwable, such as ClassNotFoundException, is ignored.
            Class.forName("com.apple.eawt.FullScreenUtilities")
                 .getMethod("setWindowCanFullScreen",Window.class,boolean.class)
                 .invoke(null,window,true);
        }
        catch (Throwable t)
        {
            // ignore - full screen support is not available on this platform
        }
    }

    /**
     * Runs document scripts for the preview panel it is attached to, in a JavaScriptContext that
     * the application holds from afterViewInitialization until preViewClosing.
     */
    private static final class DocumentScriptListener implements DocumentListener
    {
            private final EditorComponent document;

            private final PDFreactorDemoApp application;

            public static final void attach(EditorComponent document, PDFreactorDemoApp application)
            {
                document.addDocumentListener(new DocumentScriptListener(document, application));
            }

            private DocumentScriptListener(EditorComponent document, PDFreactorDemoApp application)
            {
                super();
                this.document = document;
                this.application = application;
            }

            @Override
            public void afterViewInitialization()
            {
                // Nothing runs when the module has JavaScript disabled or the document is not an
                // HTMLDocumentImpl; the application's context then stays as it was.
                if (application.getApplicationModule().getJavaScriptEnabled())
                {
                    // The scripts run on the document alone: the script engine works on the layout root,
                    // the panel's root is the view.css one. Their context stays with the application
                    // (the JavaScript console evaluates in it) until the view closes.
                    if (document.getDocument() instanceof HTMLDocumentImpl)
                    {
                        HTMLDocumentImpl html = (HTMLDocumentImpl) document.getDocument();
                        // A separate layout ViewRoot for the scripts; it shares the panel's URL
                        // stream handler and logger, so script loads and messages go through the
                        // same channels.
                        com.dallator.xml.core.view.layout.ViewRoot scriptRoot = SecureObjectFactory.createViewRoot();
                        // Updates are suspended before the model is attached below.
                        scriptRoot.setUpdateSuspended(true);
                        scriptRoot.setUrlStreamHandler(document.getViewRoot().getURLStreamHandler());
                        scriptRoot.getLog().setLogger(document.getViewRoot().getLog().getLogger());
                        scriptRoot.setModel(new CSSStyledDocument(html));
                        // The window wraps the HTML document and is tied to the script root before
                        // the context is initialized with it.
                        WindowImpl window = WindowImpl.createBrowsingContent(html);
                        window.setViewRoot(scriptRoot);
                        JavaScriptContext context = new JavaScriptContext(false);
                        // Order matters: the context is initialized with the window, then the
                        // document's script elements are processed, then queued tasks are run.
                        context.init(window);
                        context.processElementsFromDocument(html, null);
                        context.processTaskQueue();
                        application.setJavaScriptContext(context);
                    }
                }
            }

            @Override
            public void preViewInitialization()
            {
            }

            @Override
            public void preViewClosing()
            {
                // A context exists only if afterViewInitialization ran scripts, so the null check
                // covers disabled JavaScript and non-HTML documents.
                if (application.getJavaScriptContext() != null)
                {
                    application.getJavaScriptContext().release();
                    application.setJavaScriptContext(null);
                }
            }

            @Override
            public void afterViewClosing()
            {
            }
        }

    private static class StartupRunnable implements Runnable
    {
        /**
         * The raw command-line arguments, passed on to TextSettings in run.
         */
        private String[] arguments = null;

        public StartupRunnable(String[] args)
        {
            super();
            arguments = args;
        }

        /**
         * Writes to the install4j launcher Controller through reflection, so startup works without
         * that library; if the class or method is missing, the message is dropped.
         */
        public void showInstallerMessage(String message)
        {
            try
            {
                Class<?> controllerClass = Class.forName("com.install4j.api.launcher.Controller");
                Method writeMessageMethod = controllerClass.getMethod("writeMessage", String.class);
                writeMessageMethod.invoke(null, message);
            }
            catch (Exception x)
            {
                // ignore - if this class does not exist, then the Message will not be written.
            }
        }
        
        @Override
        public void run()
        {
            try
            {
                AwtUtils.enableEscapeToCloseDialogs(true);

                // A failure to apply the system look and feel is printed, and startup continues
                // with whatever look and feel is current.
                LookAndFeelManager manager = new LookAndFeelManager();
                try
                {
                    manager.setLafByClassName(manager.getSystemClassName());
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }

                // A stale cache is rebuilt through FontCacheDialog before any view is created.
                if (FontCacheManager.isCacheStale())
                 new FontCacheDialog(null).setVisible(true);
                 
                showInstallerMessage("Loading components");
                
                // Renders a minimal document first; errors there never stop startup.
                renderTestDocument();
                
                PDFreactorDemoApp application = new PDFreactorDemoApp();
                enableFullScreen(application.getMainFrame());
                // Attached before the start document is loaded at the end of run, so its first
                // view initialization already runs scripts.
                DocumentScriptListener.attach(application.getMultiView().getViewPanel1().getViewPanel(), application);
                application.setConverter(true);
                application.addStartupListener(new StartupStepListener());
                
                // The resource URL string serves as the icon pool key: the icon is loaded once,
                // then fetched by the same string.
                String mainIconName = UrlUtil.findResource(Placeholder.class,"mainIcon.png").toString();
                application.getIconPool().loadUrlIcon(mainIconName);
                application.setMainIcon(application.getIconPool().getIcon(mainIconName));

                String buildFontCacheIconName = UrlUtil.findResource(Placeholder.class,"buildFontCache.gif").toString();
                application.getIconPool().loadUrlIcon(buildFontCacheIconName);

                ActionPool actionMap = new ActionPool();
                actionMap.putAction("about-application", new AboutAction(application));
                actionMap.putAction("build-font-cache", new BuildFontCacheAction(application, application.getIconPool().getIcon(buildFontCacheIconName)));

                // Binds the two local actions to the application's action pool using the given key
                // prefix.
                new ActionBinding("dallator.PDFreactor.gui.", actionMap, application.getActionPool());
                
                // start receives the command-line arguments plus the URLs of config.xml and
                // uiconfig.xml found next to this class.
                TextSettings history = new TextSettings();
                history.setValues(arguments);
                history.setName(UrlUtil.findResource(GuiLoader.class, "config.xml").toString());
                history.setDescription(UrlUtil.findResource(GuiLoader.class, "uiconfig.xml").toString());
                application.start(history);

                // -- editor configuration -------------------------------------------------------

                EditorTabsView editorTabs = application.getMainFrame().getInspectPanel();
                editorTabs.setWysiwygTitle("PDF Preview");
                editorTabs.setXmlSourceTitle("Source");
                MultiView multiView = editorTabs.getWysiwygView().getMultiView();
                // edit panel #1 -- source code
                multiView.getEditPanel1().setCaption(null);

                multiView.getViewPanel1().getViewPanel().setCSSPixelResolution(96);
                multiView.getViewPanel1().getViewPanel().setOutputDeviceResolution(2400);

                // view panel #1 -- CSS visual formatting
                application.getMultiView().getViewPanel1().getViewPanel().setZoomMode(3);
                ViewPanel viewPanel = application.getMultiView().getViewPanel1().getViewPanel();
                ViewRoot viewRoot = viewPanel.getViewRoot();

                // Local font lookups go through a FontCache built on the view root's own stream
                // handler and logger.
                configureFontMatcher(viewRoot);
                viewRoot.setFontFallbackEnabled(true);
                // createFontMapper may throw; the exception reaches the catch in run, so every
                // later step, including loading the start document, is skipped.
                viewRoot.setFontMapper(createFontMapper());

                // Registers the image factories on this view root's image pool.
                ImageResourceFactory.registerFactory(viewRoot.getImagePool());

                new UserAgentStyleSheet(application.getMultiView().getViewPanel1().getViewPanel(), UrlUtil.findResource(ResourceAnchor.class,
                        "pdfreactor-xhtml.css"));

                // Comments and changes are shown by the panel's own ranges, which hold its user agent sheets.
                final CommentListStyleRange commentRange = viewPanel.getCommentListStyleRange();
                // A new comment list with the default section configuration is attached to the
                // panel's existing comment range; the change list below is set up the same way.
                final CommentList commentList = new CommentList();
                commentList.setSectionConfig(CommentConfig.DEFAULT_CONFIG);
                commentRange.setCommentList(commentList);
                commentRange.setDisplayMode(1);

                ChangeList changeList = new ChangeList();
                changeList.setSectionConfig(ChangeConfig.DEFAULT_CONFIG);
                viewPanel.getChangeListStyleRange().setChangeList(changeList);
                // The editor's range always shows insertions and deletions (display mode combination 3).

                application.getXMLContainerManager().setCleanup(getCleanupMode());
                // Sets the last source URL to the bundled samples page that getSampleUrl resolves.
                application.getXMLSourceManager().setLastUrl(getSampleUrl());

                // Runs last, after the view is fully configured, so the first document is shown
                // with these settings.
                application.loadStartDocument();
            }
            catch (Throwable t)
            {
               t.printStackTrace();
            }
        }

        /**
         * Builds the font mapper from the converter's font registry: the font cache that Tools >
         * Build Font Cache writes, or a scan of the system fonts when it is not current. Reading
         * the registry can throw IO errors.
         */
        private FontMapper2 createFontMapper()
                throws FileNotFoundException, IOException {
            FontCacheManager fcm = new FontCacheManager(false, false, null, "%system%", false);
            FontRegistry registry = fcm.loadFontCache((ProgressListener) null);
            return new com.dallator.pdfreactor.conversion.FontMapper2(registry, fcm.consumeRegistered(), false);
        }

        /**
         * Maps startup steps 0 and 1 to installer messages; other steps show nothing.
         */
        private class StartupStepListener implements Handler2
        {
            @Override
            public void handle(int step)
            {
                switch (step)
                {
                    case 0 :
                        showInstallerMessage("Loading resources");
                        break;
                    case 1 :
                        showInstallerMessage("Loading settings");
                        break;
                    default :
                        break;
                }
            }
        }

        /**
         * Switches on the constant 2, so it always returns 2.
         */
        private int getCleanupMode()
        {
            switch (2)
            {
                case 0 :
                    return 0;
                case 1 :
                    return 1;
                case 2 :
                    return 2;
                default :
                    return 2;
            }
        }

        private String getSampleUrl()
                throws MalformedURLException
        {
            // Resolves against the class location: a location of file:/app/lib/ gives
            // file:/app/samples/index.html. A MalformedURLException here aborts the rest of run.
            return new URL(UrlUtil.getClassLocation(), "../samples/index.html").toString();
        }

        private void configureFontMatcher(ViewRoot viewRoot)
        {
            viewRoot.getFontMatcher()
                    .setLocalFontRegistry(new FontCache(viewRoot.getURLStreamHandler(), viewRoot.getLog().getLogger(), true));
        }

        /**
         * Renders a fixed minimal XHTML page to a discarding stream, so the converter's first use
         * happens before the application appears; any Throwable is ignored.
         */
        private void renderTestDocument() {
            final PDFreactor pdf = new PDFreactor();
            String html = 
              "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
              + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">"
              + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en-US\" lang=\"en-US\">"
              + "<head><title>Title</title></head>"
              + "<body><p>Paragraph</p></body>"
              + "</html>";
            InputSource is = new InputSource(new StringReader(html));
            try {
              pdf.renderDocument(is, new NullOutputStream());
            } catch (Throwable e) {
              // ignore: this is only a warm-up rendering
            }
        }

        /**
         * Accepts and drops every byte.
         */
        private class NullOutputStream extends OutputStream {
          @Override
          public void write(int b) throws IOException {
            // do nothing;
          }          
        }
    }
}
