/*
 * Rebuilds the font cache from the system fonts and reports progress to registered
 * StatusListeners. buildFontCache drives a FontCacheManager whose progress events reach the inner
 * FontCacheProgressListener. That listener formats a task label and forwards it through
 * notifyListeners.
 */
package com.dallator.pdfreactor.gui;

import com.dallator.pdfreactor.conversion.FontCacheManager;
import com.dallator.pdfreactor.conversion.ProgressListener;
import com.dallator.pdfreactor.conversion.TokenSpan;

import java.util.Vector;

public class FontCacheBuilder {

    private Vector<StatusListener> listeners = new Vector<StatusListener>();

    public void buildFontCache() {
        try {
            // Any failure while building is printed and the method returns normally, so callers
            // get no error signal.
            FontCacheManager manager = new FontCacheManager(false, true, null, "%system%", false);
            manager.registerFonts(new FontCacheProgressListener());
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Null listeners are ignored; the Vector accepts the same listener twice, and it is then
     * notified twice.
     */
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

    void notifyListeners(String task, String message) {
        if (!this.listeners.isEmpty()) {
            // Iterates over a snapshot, so a listener may add or remove listeners during its
            // callback; one listener throwing does not stop the others.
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

    final class FontCacheProgressListener implements ProgressListener {

        @Override
        public void onEvent(TokenSpan info) {
            // Percent is (file index + 1) * 100 / file count of the directory in integer
            // arithmetic; for example index 4 of 10 files gives 50.
            notifyListeners(
                "Creating Font Cache ("+
                (((info.getStartIndex() + 1) * 100)/ info.getEndIndex())+
                 "% of "+info.getName()+")",
                info.getValue()
            );
        }

    }

}
