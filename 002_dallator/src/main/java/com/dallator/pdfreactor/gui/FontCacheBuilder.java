package com.dallator.pdfreactor.gui;

import com.dallator.pdfreactor.render.FontCacheManager;
import com.dallator.pdfreactor.render.FontInfo;
import com.dallator.pdfreactor.render.Listener;

import java.util.Vector;

public class FontCacheBuilder {

    private Vector<StatusListener> listeners = new Vector<StatusListener>();

    /**
     * Errors are printed and swallowed, so callers get no signal that the build failed.
     */
    public void buildFontCache() {
        try {
            FontCacheManager manager = new FontCacheManager(false, true, null, "%system%", false);
            manager.registerFonts(new FontCacheProgressListener());
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    public void addListener(StatusListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public void removeListener(StatusListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Notifies a snapshot copy, so listeners added or removed during a callback do not disturb
     * this round. One listener's exception does not stop the others.
     */
    void notifyListeners(String task, String message) {
        if (!this.listeners.isEmpty()) {
            StatusListener[] listeners = this.listeners.toArray(new StatusListener[]{});
            for (int i = 0; i < listeners.length; i++) {
                try {
                    listeners[i].onStatus(task, message);
                }
                catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }
    }

    final class FontCacheProgressListener implements Listener {

        @Override
        public void handleEvent(FontInfo info) {
            // Percent is (weight + 1) * 100 / style in integer arithmetic; for example weight 4
            // and style 10 give 50. A style of 0 throws ArithmeticException.
            notifyListeners(
                "Creating Font Cache ("+
                (((info.getWeight() + 1) * 100)/ info.getStyle())+
                 "% of "+info.getFamily()+")",
                info.getPath()
            );
        }

    }

}
