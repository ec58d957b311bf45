/*
 * Cleans office-generated markup in a pasted document in three fixed steps. Lists are converted
 * first, then the office filter runs with the component's editor kit, then anchor ids are
 * converted.
 */
package com.dallator.eong.html;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.edf.xhtml.MSOfficeFilter;
import com.dallator.edf.xhtml.MSOfficeListConverter;
import com.dallator.eong.AnchorIdConverter;

import org.w3c.dom.Document;

public class OfficePasteFilter implements ImportFilter
{
	/**
	 * Created on the first filter call and reused on every later one.
	 */
	private AnchorIdConverter officeCleaner;

	public boolean filterImportDocument(ImportParam inParam, ImportResult inResult)
	{
		Document doc = inResult.getDocument();
		XMLEditorKit kit = inParam.getComponent().getEditorKit();

		if (officeCleaner == null)
		{
			officeCleaner = new AnchorIdConverter();
		}

		// No new document is set on the result, so each step works on the same Document object
		// taken from it.
		new MSOfficeListConverter().convert(doc);

		new MSOfficeFilter().filter(doc, kit);
		officeCleaner.convertDocument(doc, kit);

		return false;
	}

}
