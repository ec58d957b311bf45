/*
 * Packs a context name, function name and arguments into one JSON array and hands it to the page's
 * EONG_callMethod function through the window object, running as a Callable. The result of that
 * call is returned, or null when there is no editor or window, the editor is stopped, or the call
 * throws. Calls whose function name ends in ".initializeJS" also pass the editor's API wrapper.
 */
package com.dallator.eong.javascript;

import com.dallator.eong.Editor;

import java.util.concurrent.Callable;

import netscape.javascript.JSObject;

import org.json.JSONArray;

class JavaScriptCallTask implements Callable<Object> {

    private final Editor editor;
    private final JSObject window;
    private final String contextName;
    private final String functionName;
    private final Object arguments;

    JavaScriptCallTask(Editor editor, JSObject window, String contextName, String functionName, Object arguments) {
        this.editor = editor;
        this.window = window;
        this.contextName = contextName;
        this.functionName = functionName;
        this.arguments = arguments;
    }

    @Override
    public Object call() throws Exception {
        Object returnValue = null;

        // A null editor skips both logging and the call, so the task returns null.
        if (editor != null) {
            editor.getLogger().finer("Started JSThread.");
            // Built before the try so the warning below can include the arguments that failed.
            final JSONArray argumentsJSON = buildArguments(contextName, functionName, arguments);
            try {
                returnValue = invokeMethod(functionName, argumentsJSON);
            } catch (Exception e) {
                // Failures are swallowed and the task returns null; once the editor is stopped
                // even the warning is dropped.
                if (editor != null && editor.isStopped() == false) {
                    editor.getLogger().warning(e.toString() + "with arguments: " + argumentsJSON);
                }
            }
            if (editor != null) {
                editor.getLogger().finer("Finished EONG_callMethod");
            }
        }

        return returnValue;
    }

    private Object invokeMethod(String functionName, JSONArray argumentsJSON) {
        Object returnValue = null;

        editor.getLogger().fine("Calling EONG_callMethod functionName: " + functionName);
        editor.getLogger().finest("Calling EONG_callMethod JSON: " + argumentsJSON);

        // Without a window the call is skipped and null is returned, so the logging still runs.
        if (window != null && editor.isStopped() == false) {
            // For example "Editor.initializeJS" sends two arguments, the JSON array and the API
            // wrapper; any other name sends only the array.
            if (functionName.toString().endsWith(".initializeJS")) {
                returnValue = window.call("EONG_callMethod", argumentsJSON, editor.getAPIWrapper());
            } else {
                returnValue = window.call("EONG_callMethod", argumentsJSON);
            }
        }

        editor.getLogger().finer("Called EONG_callMethod with functionName: " + functionName + "and returnValue: " + returnValue);

        return returnValue;
    }

    /**
     * Creates the JSON structure for the functionality arguments.
     *
     * @param contextName  The context name.
     * @param functionName The function name.
     * @param arguments    The arguments as a Map, Array or null.
     * @return An array of context name, function name and arguments.
     */
    private JSONArray buildArguments(String contextName, String functionName, Object arguments) {
        // The order context name, function name, arguments is what EONG_callMethod receives as its
        // first argument.
        JSONArray argumentsJSON = new JSONArray();
        argumentsJSON.put(contextName);
        argumentsJSON.put(functionName);
        argumentsJSON.put(arguments);

        return argumentsJSON;
    }
}
