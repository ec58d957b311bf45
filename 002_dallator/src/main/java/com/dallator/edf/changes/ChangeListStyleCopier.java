/*
 * Copies the change-tracking setup of a printable document's source editor onto its layout editor,
 * with all work done in the constructor. If the source style range holds a change list, a new
 * change list is built from its change config, bound to the document copy, and installed on the
 * target style range and, when present, on the layout editor kit's change toolkit. A source
 * user-agent stylesheet with a URL is recreated for the layout editor's CSS renderer. The
 * insertion, deletion and change display modes and the remaining styles are then copied from the
 * source range.
 */
package com.dallator.edf.changes;

import com.dallator.editor.PrintableDocument;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.xml.core.util.UserAgentStyleSheet;
import com.dallator.xml.core.view.changes.CoreChangeList;
import com.dallator.xml.load.ProcessingResult;

import java.net.URL;

/**
 * Class that copies the ChangeList style from the source editor to the layout
 * editor in PrintableDocument.
 */
public final class ChangeListStyleCopier {

	private final PrintableDocument document;

	public ChangeListStyleCopier(PrintableDocument document) {
		this.document = document;

		XMLDocumentView sourceEditor = document.getSourceEditor();
		XMLDocumentView layoutEditor = document.getLayoutEditor();
		ProcessingResult newLayoutEditorDocument = document.getDocumentCopy();

		// update the change style settings on the layout editor
		ChangeListStyleRange sourceStyle = sourceEditor.getChangeListStyleRange();
		ChangeListStyleRange targetStyle = layoutEditor.getChangeListStyleRange();

		// create a copy of the change list for this document
		CoreChangeList coreChangeList = sourceStyle.getChangeList();
		if (coreChangeList != null) {
			ChangeList changeList = new ChangeList();
			// Only the change config is carried over, and the new list is bound to the copied
			// document, so changes tracked in the layout editor refer to the copy, not to the
			// source document.
			changeList.setSectionConfig(coreChangeList.getChangeConfig());
			changeList.setDocument(newLayoutEditorDocument.getDocument());
			targetStyle.setChangeList(changeList);

			XMLEditorKit editorKit = layoutEditor.getEditorKit();
			// Without an editor kit the new list is held only by the target style range.
			if (editorKit != null) {
				editorKit.getChangeToolkit().setChangeList(changeList);
			}
		}

		UserAgentStyleSheet sourceStyleSheet = sourceStyle.getUserAgentStyleSheet();

		if (sourceStyleSheet != null) {
			URL url = sourceStyleSheet.getURL();
			if (url != null) {
				// A new stylesheet tied to the layout editor's renderer is built, and only the URL
				// is taken from the source; a source sheet without a URL leaves the target's sheet
				// unchanged.
				UserAgentStyleSheet stylesheet = new UserAgentStyleSheet(layoutEditor.getCSSRenderer());
				stylesheet.setURL(url);
				targetStyle.setUserAgentStyleSheet(stylesheet);
			}
		}

		targetStyle.setInsertionDisplayMode(sourceStyle.getInsertionDisplayMode());
		targetStyle.setDeletionDisplayMode(sourceStyle.getDeletionDisplayMode());
		targetStyle.setChangeDisplayMode(sourceStyle.getChangeDisplayMode());
		targetStyle.setAllStyles(sourceStyle);
	}
}
