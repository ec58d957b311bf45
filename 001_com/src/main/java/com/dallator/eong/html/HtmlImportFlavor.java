package com.dallator.eong.html;

import com.dallator.edf.DocumentFilter;
import com.dallator.edf.transfer.FormatRuleImportFilter;
import com.dallator.edf.transfer.ImportFilter;
import com.dallator.edf.transfer.ImportParam;
import com.dallator.edf.transfer.ImportResult;
import com.dallator.edf.xhtml.HTMLImportFlavor;
import com.dallator.eong.host.LocaleStrings;
import com.dallator.util.text.XMLSource;
import com.dallator.xml.sourceloader.XMLContainer;
import com.dallator.xml.sourceloader.XMLProcessor;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class HtmlImportFlavor extends HTMLImportFlavor
{
	public static final boolean ALLOW_SCRIPTS = false;

	public static final boolean ALLOW_STYLES = true;

	private FormatRuleImportFilter formatFilter;
	private OfficePasteFilter officeFilter;

	private XMLProcessor processor;
	private boolean keepFormatting;
	private boolean cleanStyles = ALLOW_STYLES;
	private boolean active = true;

	/**
	 * Creates an Import/Export flavor with the given MIME type.
	 * 
	 * @param presentableName
	 * @param mimeType
	 */
	public HtmlImportFlavor(String presentableName, String mimeType)
	{
		super(presentableName, mimeType);
		setFormatSettings(createDefaultSettings((LocaleStrings) null));
	}

	/**
	 * Creates an Import/Export flavor with the given MIME type.
	 * 
	 * @param presentableName
	 * @param mimeType
	 */
	public HtmlImportFlavor(String presentableName, String mimeType, PasteFilterConfig inSettings)
	{
		super(presentableName, mimeType);
		setFormatSettings(inSettings);
	}

	protected ImportFilter createImportFilter(String inClassName)
	{
		if (inClassName.equalsIgnoreCase("com.dallator.edf.DocumentFilter"))
		{
			DocumentFilter docFilter = new com.dallator.edf.DocumentFilter();
			docFilter.setStandardNodeConversionEnabled(false);
			return docFilter;
		}
		if (inClassName.equalsIgnoreCase("com.dallator.edf.xhtml.MSWordHTMLImportFilter"))
		{
			officeFilter = new OfficePasteFilter();
			return officeFilter;
		}
		return super.createImportFilter(inClassName);
	}

	/**
	 * Replaces the format filter with one built from the given settings.
	 */
	public void setFormatSettings(PasteFilterConfig inSettings)
	{

		if (formatFilter != null)
		{
			removeImportFilter(formatFilter);
			formatFilter = null;
		}
		if (inSettings != null)
		{
			formatFilter = new FormatRuleImportFilter();
			formatFilter.setFormatRuleList(inSettings.getRules());
			addImportFilter(formatFilter);
		}
	}

	/**
	 * Sets the document mode of the import; in fragment mode the HTML fragment is extracted.
	 */
	public void setImportMode(String documentMode)
	{
		setExtractHTMLFragment(com.dallator.eong.EditorConfiguration.DOCUMENT_MODE_FRAGMENT.equals(documentMode));
	}

	/**
	 * While the flavor is inactive, its paste filters (office and format rules) are not applied,
	 * so that a whole document is imported as it is.
	 */
	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void setCleanStyles(boolean inCleanStyles)
	{
		cleanStyles = inCleanStyles;
		setFormatSettings(createDefaultSettings((LocaleStrings) null));
	}

	public void setKeepFormatting(boolean inKeepFormatting)
	{
		keepFormatting = inKeepFormatting;
		setFormatSettings(createDefaultSettings((LocaleStrings) null));
	}

	/**
	 * Creates the default paste filter configuration.
	 */
	public DefaultPasteFilterConfig createDefaultSettings(LocaleStrings inResBundle)
	{
		DefaultPasteFilterConfig settings = new DefaultPasteFilterConfig();
		if (inResBundle != null)
		{
			settings.setName(inResBundle.getLocaleCode("L_PASTE_FILTER_STANDARD_NAME"));
			settings.setDescription(inResBundle.getLocaleCode("L_PASTE_FILTER_STANDARD_DESCRIPTION"));
		}
		settings.setConvertAnchors(keepFormatting);
		settings.setKeepIds(cleanStyles);
		settings.setKeepScripts(ALLOW_SCRIPTS);
		settings.setKeepLanguage(cleanStyles);
		settings.setKeepPositioning(cleanStyles);
		return settings;
	}

	/**
	 * Creates the structure paste filter configuration.
	 */
	public HtmlFormatOptions createStructureSettings(LocaleStrings inResBundle)
	{
		HtmlFormatOptions settings = new HtmlFormatOptions(com.dallator.eong.html.PasteFilterConfig.MODE_STRUCTURED);
		if (inResBundle != null)
		{
			settings.setName(inResBundle.getLocaleCode("L_PASTE_FILTER_STRUCTURE_NAME"));
			settings.setDescription(inResBundle.getLocaleCode("L_PASTE_FILTER_STRUCTURE_DESCRIPTION"));
		}
		settings.setKeepClass(false);
		settings.setKeepId(false);
		settings.setKeepLang(false);
		settings.setKeepKnownFormats(false);
		settings.setConvertDeprecated(false);
		settings.setConvertDiscrepancy((short) 1);
		settings.setKeepFormattedTextElements(false);
		settings.setKeepSemanticTextElements(true);
		settings.setKeepAnchorElements(true);
		return settings;
	}

	/**
	 * Parses the document into an XMLContainer.
	 * 
	 * @param source
	 *          document source
	 * @param p
	 *          import parameters
	 * @return the document
	 * @throws IOException
	 *           if an I/O error occurs
	 * @throws SAXException
	 *           if a parsing error occurs
	 * @throws TransformerException
	 *           if a transformation error occurs
	 */
	@SuppressWarnings("deprecation")
	protected XMLContainer parseDocument(XMLSource source, ImportParam p) throws IOException, SAXException, TransformerException
	{
		ensureProcessor();
		return processor.process(source);
	}

	/**
	 * Ensures an XML Processor instance.
	 */
	private final void ensureProcessor()
	{
		if (processor == null)
		{
			processor = new XMLProcessor();
			processor.setDocumentType(2);
			processor.setCleanup(3);
		}
	}

	protected boolean applyImportFilter(ImportFilter inFilter, ImportParam inParam, ImportResult inResult)
	{
		if (!active && (inFilter == officeFilter || inFilter == formatFilter))
		{
			return false;
		}
		if (inResult.getDataFlavor().getMimeType().startsWith("text/ro-html") && inFilter == officeFilter)
		{
			return false;
		}
		return super.applyImportFilter(inFilter, inParam, inResult);
	}

}
