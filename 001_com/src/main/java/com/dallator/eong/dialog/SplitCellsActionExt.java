/*
 * Splits table cells using row and column counts read from the action command as a JSON array; the
 * action starts disabled.
 */
package com.dallator.eong.dialog;

import com.dallator.edf.tables.TableToolkit;
import com.dallator.edf.xhtml.XHTMLEditorKit;

import java.awt.event.ActionEvent;

import org.json.JSONArray;
import org.json.JSONException;

public class SplitCellsActionExt extends TableToolkit.SplitCellsAction {

	public SplitCellsActionExt(String name, XHTMLEditorKit xhtmlEditorKit, String xpath) {
		super(name, xhtmlEditorKit, xpath);
		setEnabled(false);
	}

	@Override
	public void getDataForSplit(ActionEvent ev) {
		int rowKeep = 1;
		int columnKeep = 1;
		JSONArray data = null;
		try {
			// optInt gives 0 for missing or non-numeric entries, so "[3]" yields 3 and 0;
			// unparseable text keeps 1 and 1.
			data = new JSONArray(ev.getActionCommand());
			rowKeep = data.optInt(0);
			columnKeep = data.optInt(1);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		splitCells(rowKeep, columnKeep, false);
	}

}
