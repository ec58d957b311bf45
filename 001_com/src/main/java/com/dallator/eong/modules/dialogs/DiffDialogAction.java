/*
 * Menu action that opens a modal DiffListDialog over the editor for the toolkit's current diff
 * manager. Clicking it does nothing while getDiffManager returns null.
 */
package com.dallator.eong.modules.dialogs;

import com.dallator.edf.diffmodule.compare.DiffManager;
import com.dallator.edf.diffmodule.compare.DiffToolkit;
import com.dallator.eong.Editor;
import com.dallator.eong.dialog.DiffListDialog;

import java.awt.event.ActionEvent;

public class DiffDialogAction extends DiffToolkit.DiffAction {
	private Editor editor;
	public DiffDialogAction(String s, boolean enabled, String diffUrl, DiffToolkit diffToolkit, Editor editor) {
		super(s, enabled, diffToolkit, diffUrl);
		this.editor = editor;
	}
	protected void actionPerformedImpl(ActionEvent e) {
		DiffManager diffManager = getDiffManager();
		// A null manager means no diff is available, so the dialog is not shown.
		if (diffManager != null) {
			new DiffListDialog(editor, true, diffManager).setVisible(true);
		}
	}
}
