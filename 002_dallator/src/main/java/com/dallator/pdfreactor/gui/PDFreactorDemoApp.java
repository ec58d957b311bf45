package com.dallator.pdfreactor.gui;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.Frame;

public class PDFreactorDemoApp extends Application {

	private JavaScriptContext javaScriptContext;
	
	public PDFreactorDemoApp()
    {
        super();
        // Starts at 2/3 of the scaled screen bounds and is then maximised; the bounds become the
        // size restored when the window is un-maximised.
        getMainFrame().setBounds(AwtUtils.getScreenBounds(2/3f));
        getMainFrame().setExtendedState(getMainFrame().getExtendedState()|Frame.MAXIMIZED_BOTH);
    }

	@Override
	public void initJavaScript() {
		// no JavaScript initialization for the Preview
	}

	/**
	 * The context in which the preview's document scripts ran (GuiLoader runs them when its view is
	 * initialized and releases the context when the view closes); the JavaScript console evaluates
	 * in it.
	 */
	@Override
	public JavaScriptContext getJavaScriptContext() {
		return javaScriptContext;
	}

	void setJavaScriptContext(JavaScriptContext javaScriptContext) {
		this.javaScriptContext = javaScriptContext;
	}

	/**
	 * Called by the Application base class during initialisation.
	 */
	@Override
	protected void preInit() {
		setFilterDocument(false); // Preview always shows the full document
	}

}
