package com.dallator.edf.caret;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * InactivePolicySynchronizer synchronizes a caret's inactive policy with a
 * window's active status.<br>
 * InactivePolicySynchronizer utilizes the {@link Caret#setInactivePolicy(int)} method
 * to change the caret's selection appearance.
 *
 */
public final class InactivePolicySynchronizer {

    // fields

    private Window window;
    /**
     * Null when constructed with a null window or caret, or after release; release is then a
     * no-op.
     */
    private WindowAdapterExt windowAdapter;


    // constructor(s)

    /**
     * Construct a synchronizer that updates the caret's inactive policy
     * whenever the window is activated or deactivated.
     * @param pWindow The window to attach the adapter to.
     * @param pCaret The caret to attach the adapter to.
     */
    public InactivePolicySynchronizer(Window pWindow, Caret pCaret) {
        if ((pWindow != null) && (pCaret != null)) {
            window = pWindow;
            windowAdapter = new WindowAdapterExt(pCaret);
            window.addWindowListener(windowAdapter);
        }
    }


    // uninstall adapter

    public void release() {
        if (windowAdapter != null) {
            window.removeWindowListener(windowAdapter);
            windowAdapter = null;
            window = null;
        }
    }


    // inner class WindowAdapterExt

    private final static class WindowAdapterExt
    extends WindowAdapter {


        // fields

        private final Caret caret;


        // constructor(s)

        public WindowAdapterExt(final Caret pCaret) {
            super();
            caret = pCaret;
        }


        // extend WindowAdapter

        public void windowActivated(WindowEvent pEvent) {
            // Policy 1 while the window is active and 0 while it is inactive.
            caret.setInactivePolicy(1);
        }

        public void windowDeactivated(WindowEvent pEvent) {
            caret.setInactivePolicy(0);
        }

    }

}
