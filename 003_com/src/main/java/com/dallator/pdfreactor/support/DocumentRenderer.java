/*
 * Renders an input document page by page into serialized XML text. convert calls prepareConversion
 * first, then validateAndRender, which checks for a class loader and sets up debug logging before
 * handing off to renderPages. renderPages parses the document into the documentModel field,
 * applies metadata and style sheets, then builds and initializes a ViewRoot. It renders and
 * serializes each page in order through a DocumentWriter, and tears the layout down before
 * returning the finished text. The caller writes that text as UTF-8 bytes only when the sink is a
 * NullImageSink, and nothing else here uses the sink.
 */
package com.dallator.pdfreactor.support;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.conversion.LicenseManager;
import com.dallator.pdfreactor.util.PDFreactorLegacy;
import com.dallator.css.style.ViewerPreferences;
import com.dallator.render.image.writer.DocumentWriter;
import com.dallator.util.LocaleUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.xml.core.model.style.MediaConfiguration;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.html.DocumentSerializer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DocumentRenderer extends ConversionBase {
	
	@Override
	public void convert(final InputSource baseDocument, final ConversionSettings settings, final ImageSink sink)
			throws SAXException, IOException, TransformerException, PDFreactorException {
		prepareConversion(settings, baseDocument, true);

		String xmlText = validateAndRender(baseDocument, settings, sink);
		
		if (sink instanceof ImageSink.NullImageSink) {
			ImageSink.NullImageSink nullImageSink = (ImageSink.NullImageSink)sink;
			nullImageSink.getOutput().write(xmlText.getBytes(StringUtils.UTF8_CHARSET));
		}
	}
	
	/**
	 * Returns null, so this renderer supplies no license product type.
	 */
	@Override
	public LicenseManager.ProductType createLicenseFactory() {
		return null;
	}

	private String validateAndRender(final InputSource baseDocument, final ConversionSettings settings, final ImageSink sink)
			throws SAXException, IOException, TransformerException, PDFreactorException {

		// Fails early, before logging setup or parsing, when PdfRenderer2 was loaded by the
		// bootstrap loader, which is when getClassLoader returns null.
		if (PdfRenderer2.class.getClassLoader() == null) {
			log.severe("PDFreactor cannot access a class loader");
			throw new IOException("PDFreactor cannot access a class loader");
		}

		setupDebugLogging(settings);
		
		String xmlText = null;
		xmlText = renderPages(baseDocument, settings, sink);
		
		return xmlText;
	}

	private String renderPages(final InputSource baseDocument, final ConversionSettings settings, final ImageSink sink)
			throws SAXException, IOException, TransformerException, FileNotFoundException, PDFreactorException {
		// Each of these three values is replaced by what requireValue returns before parsing reads
		// them.
		baseDocument.setSystemId(requireValue(baseDocument.getSystemId(), log, "Input document URL"));
		baseDocument.setPublicId(requireValue(baseDocument.getPublicId(), log, "Input document URL"));
		settings.setMediaType(requireValue(settings.getMediaType(), log, "Base URL"));

		log.finer("Loading input document.");
		this.documentModel = parseDocument(baseDocument, settings.getMarginBottom(), settings.getMarginRight(), settings.isEncrypted(),
				settings.getCompressionLevel(), settings.getMediaType(), settings.getSources(), true, null, settings, false,
				(settings.getFontHinting() == null) ? false : settings.getFontHinting());
		this.documentModel.setLanguage(settings.getLanguage());
		// The boolean passed here is true when getTimeoutSeconds is below 1.
		applyMetadata(this.documentModel, (settings.getTimeoutSeconds() < 1L), settings);

		log.finer("Adding external style sheets.");
		applyStyleSheets(this.documentModel, settings);

		log.info("Initializing layout.");
		ViewRoot viewRoot = createViewRoot();
		attachViewRoot(viewRoot);
		viewRoot.setCSSStyledDocument(this.documentModel);
		applyViewSettings(viewRoot, settings);

		processScripts(viewRoot, settings);
		// View settings are applied a second time, after processScripts has run against the view.
		applyViewSettings(viewRoot, settings);

		loadFonts(viewRoot, settings, false);
		
		// Worked example: a getTimeoutSeconds of 720 gives w = 10, and a getId of 144 gives h = 2,
		// while a getId below 1 forces h = 1. The layout size and the viewport both receive the
		// same w and h, and the block is skipped when getTimeoutSeconds is 0 or less.
		if (settings.getTimeoutSeconds() > 0L) {
			float w = (float)settings.getTimeoutSeconds() / 72.0F;
			float h = (float)settings.getId() < 1.0F ? 1.0F : (float)settings.getId() / 72.0F;
			viewRoot.setLayoutSize(w, h);
			viewRoot.setViewport(new BoxRect(w, h));
		} 
		viewRoot.setBidiProcessor(new BidiProcessor(true));
		// The comment and changes managers get the DOM document before init, and init runs only
		// once per view.
		if (!viewRoot.isInitialized()) {
			viewRoot.setCSSStyledDocument(this.documentModel);
			Document document = (Document) this.documentModel.getDocument();
			viewRoot.getCommentManager().setDocument(document);
			viewRoot.getChangesManager().setDocument(document);
			viewRoot.init();
		}

		this.progressModel.advance(5);

		// currentPage records the number of page children present after initialization.
		this.currentPage = viewRoot.getChildCount();

		int[] pageIndices = new int[viewRoot.getChildCount()];
		log.finer("Getting first pagebox.");
		// pageIndices has the child count as its length, so both branches give the same page
		// count.
		int pageCount = settings.getFileName() == null ? viewRoot.getChildCount() : pageIndices.length;
		DocumentWriter documentWriter = new DocumentWriter(log.getLogger());
		ViewerPreferences viewerPreferences = documentWriter.preferences();
		viewerPreferences.setDocTitle(settings.getMediaType());
		viewerPreferences.setFallbackTitle(viewRoot.getNodeOrAnonymousNode().getBaseURI());
		viewerPreferences.setFullScreen(true);
		viewerPreferences.setAuthor(LocaleUtils.getDocumentLanguage(this.documentModel));
		fillPdfMetadata(settings, this.documentModel, this.license, null);
		viewerPreferences.setSubject(settings.getHeaderText());
		viewerPreferences.setKeywords(settings.getFooterText());
		viewerPreferences.setCreator(settings.getX());
		viewerPreferences.setProducer(settings.getWatermarkText());
		viewerPreferences.setDirection(ViewerPreferences.Direction.TTB);
		// The rotation preference receives the page count as its value.
		viewerPreferences.setRotation(pageCount);

		DocumentSerializer xmlSerializer = new DocumentSerializer();
		xmlSerializer.setEncoding("US-ASCII");
		StringBuilder xmlText = new StringBuilder();
		
		// Pages are rendered by index and serialized one by one, with each snippet appended in
		// page order.
		for (int i = 0; i < pageCount; ++i) {
			int currentIndex = i;
			log.finer(new StringBuffer("Rendering page ").append(currentIndex + 1).append(" of ").append(pageCount).toString());
			String xmlSnippet = xmlSerializer.serializeToString(documentWriter.renderPage(viewRoot.getPage(currentIndex), currentIndex));
			xmlText.append(xmlSnippet);
		}
		
		log.finer("Releasing layout.");
		// Debug content is attached before the view is released, and the managers and model are
		// cleared afterwards.
		attachDebugContent();
		viewRoot.release();
		viewRoot.getChangesManager().clear();
		viewRoot.getCommentManager().clear();
		this.documentModel.reset();
		
		return documentWriter.finish(xmlText.toString());
	}

	/**
	 * Fixes paged mode and a bitmap-oriented media list, then adds the configured features and
	 * media list from settings. It stores the date, time and build version as application
	 * properties. A single Date feeds both formatters, so the date and time strings describe the
	 * same instant, and style 2 (DateFormat.MEDIUM) is used with the default locale.
	 */
	private void applyMetadata(final StyleResolver resolver, final boolean timeUnlimited, final ConversionSettings settings) {
		resolver.setPageMode(StyleResolver.PageMode.PAGED);
		resolver.setMediaList(new MediaConfiguration("print, paged, visual, bitmap, static, -ro-pdfreactor", MediaFeature.OutputFormat.IMAGE));
		resolver.getMediaList().putFeatures(settings.getMappings());
		resolver.getMediaList().setMediaList(settings.getPlugins());

		Locale locale = Locale.getDefault();
		Date date = new Date();
		DateFormat dateFormat = DateFormat.getDateInstance(2, locale);
		DateFormat timeFormat = DateFormat.getTimeInstance(2, locale);
		resolver.putApplicationProperty("com/dallator/pdfreactor/date", dateFormat.format(date));
		resolver.putApplicationProperty("com/dallator/pdfreactor/time", timeFormat.format(date));
		resolver.putApplicationProperty("com/dallator/pdfreactor/version", PDFreactorLegacy.BUILD_VERSION.toString());
	}
}
