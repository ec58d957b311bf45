/*
 * Swing action labelled "Build Font Cache" that opens a FontCacheDialog with no owner frame. The
 * dialog itself starts the cache build when it opens and closes itself when the build ends.
 */
package com.dallator.pdfreactor.gui;

import com.dallator.util.action.StateAction;
import com.dallator.xml.tools.marthainspector.Application;

import java.awt.event.ActionEvent;

import javax.swing.ImageIcon;

public class BuildFontCacheAction extends StateAction {

	private Application application = null;

	public BuildFontCacheAction(Application application, ImageIcon icon) {
		super("Build Font Cache");

		setLongDescription("Builds the font cache");
		setSmallIcon(icon);
		this.application = application;
	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		final FontCacheDialog dialog = new FontCacheDialog(null);
		dialog.setVisible(true);
	}
}
