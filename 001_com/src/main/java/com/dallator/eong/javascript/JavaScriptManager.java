package com.dallator.eong.javascript;

import com.dallator.eong.Editor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JApplet;

import netscape.javascript.JSObject;

/**
 * A manager for JavaScript calls.
 */
public class JavaScriptManager {

    /**
     * Created in init and cleared in release. While it is null, call submits nothing and returns
     * null.
     */
    private ExecutorService executor;
    private Editor editor;
    /**
     * release sets this to null, so tasks created after release carry a null context name.
     */
    private String contextName = "";
    private JSObject window;

    /**
     * Constructor.
     *
     * @param applet      The context container for the JavaScript calls.
     * @param editor      The editor that owns this manager.
     * @param contextName The context name for the JavaScript calls.
     */
    public JavaScriptManager(final JApplet applet, final Editor editor, final String contextName) {
        this.editor = editor;
        this.contextName = contextName;

        // JSObject.getWindow throws when the applet is not hosted in a browser page. window then
        // stays null and every task skips the JavaScript call but still completes.
        try {
            window = (JSObject) JSObject.class.getMethod("getWindow", java.applet.Applet.class).invoke(null, applet);
        } catch (Exception e) {
            //  assume not in a browser
        }
    }

    /**
     * Initiates the manager.
     */
    public void init() {
        try {
            // A single worker thread runs the submitted calls one at a time, in the order they
            // were submitted.
            executor = Executors.newSingleThreadExecutor();
        } catch (Exception e) {
            editor.getLogger().severe(e.getMessage());
        }
    }

    /**
     * Releases the manager and shuts down its executor.
     */
    public void release() {
        if (executor != null) {
            try {
                // shutdownNow interrupts a call that is running and drops the queued ones without
                // running them.
                executor.shutdownNow();
            } catch (Exception e) {
                editor.getLogger().severe(e.getMessage());
            }
            executor = null;
        }
        // After release, call still builds a task but returns null because the executor is gone.
        editor = null;
        window = null;
        contextName = null;
    }

    /**
     * Calls a specific JavaScript function.
     *
     * @param functionName The name of the function to call.
     * @param arguments    The arguments as a Map, Array or null.
     * @return The future result of the call or null if the manager is not initiated.
     */
    public Future<Object> call(String functionName, Object arguments) {
        // The task captures editor, window and context name at submit time, so a later release
        // does not change calls already queued.
        final JavaScriptCallTask task = new JavaScriptCallTask(editor, window, contextName, functionName, arguments);

        return executor != null ? executor.submit(task) : null;
    }

    /**
     * Performs a call to a JavaScript function by delegating to
     * {@link #performSynchronizedJavaScriptCall(String, Object)}. This method
     * cannot return a value.
     *
     * @param functionName The name of the function to call.
     * @param arguments    The arguments as a Map, Array or null.
     */

    public void performJavaScriptCall(String functionName, Object arguments) {
        // Only submits the call. Nothing waits for it and its result is discarded.
        performSynchronizedJavaScriptCall(functionName, arguments);
    }

    /**
     * Submits a call to a JavaScript function without waiting for its result.
     * This method cannot return a value.
     *
     * @param functionName The name of the function to call.
     * @param arguments    The arguments as a Map, Array or null.
     */
    public void performSynchronizedJavaScriptCall(String functionName, Object arguments) {
        // Failures show up only in the task's log output, because the returned Future is ignored.
        call(functionName, arguments);
    }
}
