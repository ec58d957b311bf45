/*
 * Extends the editor's XML source view so its editable state is exposed as a bound
 * "contentEditable" bean property; refresh() is a no-op, so this view can be refreshed like the
 * others.
 */
package com.dallator.xml.tools.marthainspector.gui;

import com.dallator.util.beans.JavaBean;

public class XMLSourceView extends com.dallator.edf.sourceview.XMLSourceView implements JavaBean {
	private boolean contentEditable = true;

	public void refresh() {
	}

	public void setContentEditable(boolean b) {
		if (b != this.contentEditable) {
			this.setEditable(b);
			this.contentEditable = b;

			firePropertyChange("contentEditable", !contentEditable, contentEditable);
		}
	}

	public boolean isContentEditable() {
		return contentEditable;
	}
}
