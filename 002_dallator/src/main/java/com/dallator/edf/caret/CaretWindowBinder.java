package com.dallator.edf.caret;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Instances of his class will be attached to the window specified in the constructor. If the window looses focus then
 * we should also disable the caret for this window. If the window comes into focus, we should again enable the caret.
 * Thus, every window that requires Carets to be built, should create a new instance of this class. This instance should
 * then be triggered via the detach() call in case this window is about to be closed or be hidden.
 */
public final class CaretWindowBinder 
{
    /**
     * Both fields stay null when the constructor gets a null argument, so detach() then does
     * nothing.
     */
    private Window window;
    private CaretActivationListener listener;
    
    public CaretWindowBinder(Window window, Caret caret) 
    {
        if (window != null && caret != null) 
        {
            this.window = window;
            this.listener = new CaretActivationListener(caret);
            window.addWindowListener(listener);
        }
    }
    
    /**
     * Safe to call more than once: after the first call the listener is null.
     */
    public void detach() 
    {
        if (this.listener != null) 
        {
            this.window.removeWindowListener(listener);
            this.listener = null;
            this.window = null;
        }
    }

    private static final class CaretActivationListener extends WindowAdapter
    {
        private final Caret caret;
        
        public CaretActivationListener(Caret caret) 
        {
            this.caret = caret;
        }
        
        @Override
        public void windowActivated(WindowEvent e) 
        {
            // Policy 1 when the window gains focus and 0 when it loses focus, as the class comment
            // requires.
            caret.setInactivePolicy(1);
        }
        
        @Override
        public void windowDeactivated(WindowEvent e) 
        {
            caret.setInactivePolicy(0);
        }
    
    }

}
