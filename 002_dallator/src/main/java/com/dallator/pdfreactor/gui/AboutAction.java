/*
 * Swing action labelled "About" whose icon comes from the application's icon pool. Each time it
 * fires it builds a new AboutDialog over the application's main frame and shows it.
 */
package com.dallator.pdfreactor.gui;

import com.dallator.util.action.StateAction;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.event.ActionEvent;

/**
 * An action to open the About dialog.
 */
public class AboutAction extends StateAction {

	private Application application = null;

	public AboutAction(Application application) {
		super("About");
		this.application = application;
		setLongDescription("Opens the about dialog");
		// The application must be non-null here, because its icon pool is read while the action is
		// being constructed.
		setSmallIcon(this.application.getIconPool().getIcon("about.gif"));
		this.application = application;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		AboutDialog dialog = new AboutDialog(application.getMainFrame(),
				application);
		dialog.setVisible(true);
	}
}
