/*
 * Gives script code access to one ViewRoot: a Layout built from it on first request, a free-form
 * exports value, a way to end the conversion with a message, and access to a wrapper manager and
 * the provider's log. The ViewRoot is fixed at construction; the other fields start null and are
 * filled by their setters or, for the layout, on first use.
 */
package com.dallator.xml.core.javascript.objects.ro;

import com.dallator.util.Log;
import com.dallator.xml.core.bom.script.TerminatedByJavaScriptException;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;
import com.dallator.xml.core.view.layout.ViewRoot;

/**
 * Ro provides JavaScript access to the layout and to exported values.
 */
public class Ro
//=====================================================================================================================
{

    /**
     * Created on the first getLayout call and reused after that.
     */
    private Layout         layout;

    protected final ViewRoot     provider;

    protected ObjectBridge            wrapperManager;

    /**
     * Holds whatever was last passed to setExports; null until then.
     */
    private Object        exports;

    public Ro(ViewRoot Renderer)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // Only the provider is set here; layout, exports and wrapperManager start null.
        this.provider = Renderer;
    }

    public Layout getLayout()
    //-----------------------------------------------------------------------------------------------------------------
    {
        // The first call builds the Layout from the provider; later calls return that same
        // instance.
        if (layout == null) {
            layout = new Layout(provider);
        }
        return layout;
    }

    public Object getExports()
    //-----------------------------------------------------------------------------------------------------------------
    {
        return exports;
    }

    public void setExports(Object exports)
    //-----------------------------------------------------------------------------------------------------------------
    {
        this.exports = exports;
    }

    /**
     * Terminate conversion (from JavaScript).
     *
     * @param message
     *            termination reason
     */
    public void terminateConversion(String message)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // The message is wrapped in a TerminatedByJavaScriptException that the provider keeps for
        // the converter; the provider's layout is aborted.
        provider.setTerminatingException(new TerminatedByJavaScriptException(message));
        // The exception is stored before abort() is called, so it is already in place when the
        // abort runs.
        provider.abort();
    }

    @HideFromJs
    public Ro createSubProvider(ViewRoot subProvider)
    //-----------------------------------------------------------------------------------------------------------------
    {
        // The new Ro wraps only the given ViewRoot; it does not take over this object's layout,
        // exports or wrapper manager.
        return new Ro(subProvider);
    }

    @HideFromJs
    public Log getLog()
    //-----------------------------------------------------------------------------------------------------------------
    {
        return provider.getLog();
    }

    @HideFromJs
    public void setWrapperManager(ObjectBridge wrapperManager)
    //-----------------------------------------------------------------------------------------------------------------
    {
        this.wrapperManager = wrapperManager;
    }

    @HideFromJs
    public ObjectBridge getWrapperManager()
    //-----------------------------------------------------------------------------------------------------------------
    {
        return wrapperManager;
    }

    @HideFromJs
    public void afterProcessing()
    //-----------------------------------------------------------------------------------------------------------------
    {
        // Nothing
    }
}
