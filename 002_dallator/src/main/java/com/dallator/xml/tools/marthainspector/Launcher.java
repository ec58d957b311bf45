/*
 * Starts the inspector on the Swing event thread. launch queues a StartTask, which enables Escape
 * to close dialogs, turns the raw arguments into TextSettings, and starts an Application. It then
 * registers the image pools of both view panels with ImageResourceFactory and finally loads the
 * start document.
 */
package com.dallator.xml.tools.marthainspector;

import com.dallator.pdfreactor.image.ImageResourceFactory;
import com.dallator.util.awt.AwtUtils;

import javax.swing.SwingUtilities;

public class Launcher
{
    /**
     * Holds the arguments until run is called on the event dispatch thread.
     */
    public static class StartTask implements Runnable
    {
        private String[] arguments;

        public StartTask (final String[] pArguments)
        {
            arguments = pArguments;
        }

        @Override
        public void run ()
        {
            AwtUtils.enableEscapeToCloseDialogs (true);

            final TextSettings settings = new TextSettings ();
            settings.setValues (arguments);

            final Application application = new Application ();
            application.start (settings);

            // Runs after start and before loadStartDocument; the two calls register the image
            // pools of the first and second view panels.
            ImageResourceFactory.registerFactory (application.getMultiView ()
                                                                             .getViewPanel1 ()
                                                                             .getViewPanel ()
                                                                             .getViewRoot ()
                                                                             .getImagePool ());
            ImageResourceFactory.registerFactory (application.getMultiView ()
                                                                             .getViewPanel2 ()
                                                                             .getViewPanel ()
                                                                             .getViewRoot ()
                                                                             .getImagePool ());

            application.loadStartDocument ();
        }
    }

    public static void launch (String[] arguments)
    {
        // Returns at once; all start-up work happens later on the event dispatch thread.
        SwingUtilities.invokeLater (new StartTask (arguments));
    }
}
