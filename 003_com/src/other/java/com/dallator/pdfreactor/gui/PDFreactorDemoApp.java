/*
 * Main window of the preview application; it opens maximized, and its preInit hook calls
 * setFilterDocument(false).
 */
package com.dallator.pdfreactor.gui;

import com.dallator.util.awt.AwtUtils;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.Frame;

/**
 * PDFreactor demo application.
 */
public class PDFreactorDemoApp extends Application {

	/**
	 * Initializes this PDFreactorDemoApp.
	 */
	public PDFreactorDemoApp() {
		super();
		// Centered bounds at two thirds of the screen are set first; MAXIMIZED_BOTH is then OR-ed
		// in, keeping the other state bits.
		getMainFrame().setBounds(AwtUtils
				.getCenteredBounds(.666666666666666666666666666666666666f));

		getMainFrame().setExtendedState(getMainFrame().getExtendedState()
				| Frame.MAXIMIZED_BOTH);
	}

	@Override
	protected void preInit() {
		setFilterDocument(false);
	}

}
