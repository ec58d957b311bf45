import com.dallator.eong.Main;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Hosts the editor applet in a frame, as a browser's applet host does: hands it a stub with its
 * parameters (NAME=VALUE arguments, e.g. ACTIONMAP={} or CONFIG='{"numericcharacterreferences":"true"}') and with the current folder
 * as code and document base, then calls init and start; closing the frame calls stop and destroy.
 */
public class EditorFrame {

    public static void main(String[] args) throws Exception {
        Map<String, String> parameters = new HashMap<>();
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                parameters.put(arg.substring(0, eq).toUpperCase(), arg.substring(eq + 1));
            }
        }
        URL base = new File("").getAbsoluteFile().toURI().toURL();

        Main applet = new Main();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return parameters.get(name.toUpperCase()); }
            // No page hosts the applet, so there is no applet context (only the content cache asks for one).
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });

        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("Editor");
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    applet.stop();
                    applet.destroy();
                    System.exit(0);
                }
            });
            frame.add(applet);
            frame.setSize(1000, 700);
            frame.setVisible(true);
        });
        applet.init();
        applet.start();
    }
}
