/*
 * Static entry points of a rendering web service. Each render method creates a new PDFreactor and
 * stops early if the client's major.minor version differs from the build version. Otherwise it
 * copies the request configuration onto the instance and renders from a URL, a byte array or a
 * string. It then fills a PDFreactorWebserviceResult with the output, error text, log, exceeding
 * content and page counts. The AsArray variants wrap each returned byte array in a
 * ByteArrayWrapper. Exceptions from configuring or rendering are not thrown to the caller; they
 * become an error and a log on the result, and the output is cleared.
 */
package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.legacy.PDFreactor;
import com.dallator.pdfreactor.PDFreactorSoap;
import com.dallator.pdfreactor.events.DefaultHandler;
import com.dallator.util.StringUtils;
import com.dallator.util.VersionInfo2;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PDFreactor Webservice layer.
 */
public class PDFreactorWebservice {

	/**
	 * Returns the library's name-with-version constant unchanged.
	 */
	public static String getPDFreactorIdentifier() {
		return PDFreactor.PDFREACTOR_NAME_WITH_VERSION;
	}

	/**
	 * Copies the configuration onto the renderer one setting at a time, and must run before the
	 * render call. The render methods call it inside their try block, so an exception from any
	 * setter is reported through handleError like a render failure. Because of the cast in the
	 * logging step, the renderer passed in must be a PDFreactor instance, as every caller here
	 * passes.
	 */
	private static void applyConfiguration(PDFreactorSoap pdfReactor,
			PDFreactorWebserviceConfiguration configuration) {

		Level logLevel = null;

		// Maps the integer level to java.util.logging: -1 FINEST, 0 FINER, 1 INFO, 2 WARNING, 3
		// SEVERE, 4 OFF. Any other value, for example 7, falls back to INFO.
		switch (configuration.getLogLevel()) {
		case -1:
			logLevel = Level.FINEST;
			break;
		case 0:
			logLevel = Level.FINER;
			break;
		case 1:
			logLevel = Level.INFO;
			break;
		case 2:
			logLevel = Level.WARNING;
			break;
		case 3:
			logLevel = Level.SEVERE;
			break;
		case 4:
			logLevel = Level.OFF;
			break;
		default:
			logLevel = Level.INFO;
		}

		// At OFF no logger is attached. Otherwise each call gets a fresh anonymous logger, and
		// parent handlers are disabled so records reach only the added DefaultHandler and not the
		// root logger's handlers as well.
		if (!logLevel.equals(Level.OFF)) {
			Logger logger = Logger.getAnonymousLogger();
			logger.setUseParentHandlers(false);
			logger.setLevel(logLevel);
			logger.addHandler(new DefaultHandler(true));

			((PDFreactor) pdfReactor).setLogger(logger);
		}

		if (configuration != null) {
			pdfReactor.setThrowLicenseExceptions(configuration
					.isThrowLicenseExceptions());

			pdfReactor.setLicenseKey(configuration.getLicenseKey());

			pdfReactor.setDisableFontRegistration(configuration
					.isDisableFontRegistration());

			pdfReactor.setDisableSystemFonts(configuration
					.isDisableSystemFonts());

			pdfReactor.setCacheFonts(configuration.isCacheFonts());

			// Path settings are forwarded only when non-null; for null the setter is not called at
			// all.
			if (configuration.getFontCachePath() != null) {
				pdfReactor.setFontCachePath(configuration.getFontCachePath());
			}

			if (configuration.getFontDirectory() != null) {
				pdfReactor.setFontDirectory(configuration.getFontDirectory());
			}

			// Extra font directories are added in array order; a null or empty array adds none.
			if ((configuration.getFontDirectories() != null)
					&& (configuration.getFontDirectories().length > 0)) {
				String[] fontDirectories = configuration.getFontDirectories();
				for (String fontDir : fontDirectories) {
					pdfReactor.addFontDirectory(fontDir);
				}
			}

			// Each font entry is registered with its source, family and bold and italic flags.
			// Aliases below use the same data type but go to addFontAlias instead.
			if ((configuration.getFonts() != null)
					&& (configuration.getFonts().length > 0)) {
				PDFreactorWebserviceFontData[] fonts = configuration.getFonts();
				for (PDFreactorWebserviceFontData font : fonts) {
					pdfReactor.addFont(font.getSource(), font.getFamily(),
							font.isBold(), font.isItalic());
				}
			}

			if ((configuration.getFontAliases() != null)
					&& (configuration.getFontAliases().length > 0)) {
				PDFreactorWebserviceFontData[] fontAliases = configuration
						.getFontAliases();
				for (PDFreactorWebserviceFontData alias : fontAliases) {
					pdfReactor.addFontAlias(alias.getSource(),
							alias.getFamily(), alias.isBold(),
							alias.isItalic());
				}
			}

			// The raw integer is passed to the renderer as well, separately from the
			// java.util.logging level chosen above.
			pdfReactor.setLogLevel(configuration.getLogLevel());

			pdfReactor.setLogExceedingContent(
					configuration.getLogExceedingContentAnalyze(),
					configuration.getLogExceedingContentAgainst());

			pdfReactor.setXSLTMode(configuration.isXSLTMode());
			pdfReactor.setBaseURL(configuration.getBaseURL());
			pdfReactor.setEncoding(configuration.getEncoding());

			pdfReactor.setProcessingPreferences(configuration
					.getProcessingPreferences());

			pdfReactor.setOutputFormat(configuration.getOutputFormat(),
					configuration.getOutputWidth(),
					configuration.getOutputHeight());

			pdfReactor.setContinuousOutput(
					configuration.getContinuousWidth(),
					configuration.getContinuousHeight());

			pdfReactor.setCleanupTool(configuration.getCleanupTool());

			pdfReactor.setDocumentType(configuration.getDocumentType());

			pdfReactor.setPostTransformationDocumentType(configuration
					.getPostTransformationDocumentType());

			// User style sheets, and integration style sheets after them, are added in array
			// order, each with content, media, title and URI.
			if ((configuration.getUserStyleSheets() != null)
					&& (configuration.getUserStyleSheets().length > 0)) {
				PDFreactorWebserviceStyleSheetData[] styleSheets = configuration
						.getUserStyleSheets();
				for (int i = 0; i < styleSheets.length; i++) {
					PDFreactorWebserviceStyleSheetData styleSheet = styleSheets[i];
					pdfReactor.addUserStyleSheet(styleSheet.getContent(),
							styleSheet.getMedia(), styleSheet.getTitle(),
							styleSheet.getURI());
				}
			}

			if ((configuration.getIntegrationStyleSheets() != null)
					&& (configuration.getIntegrationStyleSheets().length > 0)) {
				PDFreactorWebserviceStyleSheetData[] styleSheets = configuration
						.getIntegrationStyleSheets();
				for (int i = 0; i < styleSheets.length; i++) {
					PDFreactorWebserviceStyleSheetData styleSheet = styleSheets[i];
					pdfReactor.addIntegrationStyleSheet(styleSheet.getContent(),
							styleSheet.getMedia(), styleSheet.getTitle(), styleSheet.getURI());
				}
			}

			// XSLT style sheets carry only content and URI, and are added in array order.
			if ((configuration.getXSLTStyleSheets() != null)
					&& (configuration.getXSLTStyleSheets().length > 0)) {
				PDFreactorWebserviceXSLTStyleSheetData[] styleSheets = configuration
						.getXSLTStyleSheets();
				for (int i = 0; i < styleSheets.length; i++) {
					PDFreactorWebserviceXSLTStyleSheetData styleSheet = styleSheets[i];
					pdfReactor.addXSLTStyleSheet(styleSheet.getContent(), styleSheet.getURI());
				}
			}

			// Each script is passed with its content, URI and the isBeforeDocumentScripts flag.
			if ((configuration.getUserScripts() != null)
					&& (configuration.getUserScripts().length > 0)) {
				PDFreactorWebserviceScriptData[] scripts = configuration
						.getUserScripts();
				for (PDFreactorWebserviceScriptData script : scripts) {
					pdfReactor.addUserScript(script.getContent(),
							script.getURI(), script.isBeforeDocumentScripts());
				}
			}

			pdfReactor.setAuthor(configuration.getAuthor());
			pdfReactor.setCreator(configuration.getCreator());
			pdfReactor.setKeywords(configuration.getKeywords());
			pdfReactor.setTitle(configuration.getTitle());
			pdfReactor.setSubject(configuration.getSubject());
			
			// Each row is read as a pair, with entry 0 as the name and entry 1 as the value. A row
			// shorter than two entries throws ArrayIndexOutOfBoundsException, which the render
			// method records through handleError.
			String[][] customDocumentProperties = configuration.getCustomDocumentProperties();
			if(customDocumentProperties != null){
				for (int i = 0; i < customDocumentProperties.length; i++) {
					pdfReactor.addCustomDocumentProperty(customDocumentProperties[i][0], customDocumentProperties[i][1]);
				}
			}

			// Attachments are added one by one with data, URL, name and description; a null array
			// adds none.
			PDFreactorWebserviceAttachmentData[] attachments = configuration
					.getAttachments();
			if (attachments != null) {
				for (PDFreactorWebserviceAttachmentData attachment : attachments) {
					pdfReactor.addAttachment(attachment.getData(),
							attachment.getUrl(), attachment.getName(),
							attachment.getDescription());
				}
			}

			pdfReactor.setDocumentDefaultLanguage(configuration
					.getDocumentDefaultLanguage());

			pdfReactor.setFullCompression(configuration.isFullCompression());

			pdfReactor.setPrintDialogPrompt(configuration.isPrintDialogPrompt());
			pdfReactor.setViewerPreferences(configuration.getViewerPreferences());

			pdfReactor.setPixelsPerInch(configuration.getPixelsPerInch());
			pdfReactor.setPixelsPerInchShrinkToFit(configuration
					.isPixelsPerInchShrinkToFit());

			pdfReactor.setEncryption(configuration.getEncryption());

			// 0 means no encryption
			if (configuration.getEncryption() != 0) {
				// Passwords and permission flags are forwarded only when encryption is non-zero;
				// with 0 none of these setters run.
				pdfReactor.setOwnerPassword(configuration.getOwnerPassword());
				pdfReactor.setUserPassword(configuration.getUserPassword());

				pdfReactor.setAllowAnnotations(configuration
						.isAllowAnnotations());
				pdfReactor.setAllowAssembly(configuration.isAllowAssembly());
				pdfReactor.setAllowCopy(configuration.isAllowCopy());
				pdfReactor.setAllowDegradedPrinting(configuration
						.isAllowDegradedPrinting());
				pdfReactor.setAllowFillIn(configuration.isAllowFillIn());
				pdfReactor.setAllowModifyContents(configuration
						.isAllowModifyContents());
				pdfReactor.setAllowPrinting(configuration.isAllowPrinting());
				pdfReactor.setAllowScreenReaders(configuration
						.isAllowScreenReaders());
			}

			// Credentials are set only when both username and password are non-null, so a username
			// without a password is dropped.
			if ((configuration.getAuthenticationUsername() != null)
					&& (configuration.getAuthenticationPassword() != null)) {
				pdfReactor.setAuthenticationCredentials(
						configuration.getAuthenticationUsername(), configuration.getAuthenticationPassword());
			}

			
			// Request headers and cookies use the same two-column row layout as the custom
			// properties and are applied row by row.
			String[][] requestHeaderMap = configuration.getRequestHeaderMap();
			if (requestHeaderMap != null) {
				for (int i = 0; i < requestHeaderMap.length; i++) {
					pdfReactor.setRequestHeader(requestHeaderMap[i][0],
							requestHeaderMap[i][1]);
				}
			}
			
			String[][] cookies = configuration.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					pdfReactor.setCookie(cookies[i][0], cookies[i][1]);
				}
			}			

			pdfReactor.setJavaScriptMode(configuration.getJavaScriptMode());
			pdfReactor.setHTTPSMode(configuration.getHttpsMode());

			pdfReactor.setAddLinks(configuration.isAddLinks());
			pdfReactor.setAddBookmarks(configuration.isAddBookmarks());
			pdfReactor.setAddTags(configuration.isAddTags());
			pdfReactor.setAddPreviewImages(configuration.isAddPreviewImages());
			pdfReactor.setAddAttachments(configuration.isAddAttachments());
			pdfReactor.setAddComments(configuration.isAddComments());
			pdfReactor.setAddOverprint(configuration.isAddOverprint());

			pdfReactor.setAppendLog(configuration.isAppendLog());

			pdfReactor.setDisableFontEmbedding(configuration
					.isDisableFontEmbedding());

			pdfReactor.setFontFallback(configuration.getFontFallback());

			pdfReactor.setConformance(configuration.getConformance());
			
			pdfReactor.setDefaultColorSpace(configuration.getDefaultColorSpace());

			// Both output-intent sources share one identifier. If both a URL and profile data are
			// given, both setters run, URL first.
			if (configuration.getOutputIntentICCProfileURL() != null) {
				pdfReactor
						.setOutputIntentFromURL(configuration
								.getOutputIntentIdentifier(),
								configuration.getOutputIntentICCProfileURL());
			}
			if (configuration.getOutputIntentICCProfileData() != null) {
				pdfReactor.setOutputIntentFromByteArray(
						configuration.getOutputIntentIdentifier(),
						configuration.getOutputIntentICCProfileData());
			}

			// Each merge source is forwarded only when non-null, so several may be set on one
			// renderer.
			if(configuration.getMergeURL() != null) {
				pdfReactor.setMergeURL(configuration.getMergeURL());
			}
			if(configuration.getMergeURLs() != null) {
				pdfReactor.setMergeURLs(configuration.getMergeURLs());
			}

			if(configuration.getMergeByteArray() != null) {
				pdfReactor.setMergeByteArray(configuration.getMergeByteArray());
			}
			if(configuration.getMergeByteArrays() != null) {
				pdfReactor.setMergeByteArrays(configuration.getMergeByteArrays());
			}

			// A merge mode of zero counts as unset and leaves the renderer's setter uncalled.
			if (configuration.getMergeMode() != 0) {
				pdfReactor.setMergeMode(configuration.getMergeMode());
			}

			pdfReactor.setOverlayRepeat(configuration.getOverlayRepeat());
			
			if (configuration.getPageOrder() != null) {
				pdfReactor.setPageOrder(configuration.getPageOrder());
			}
			
			// The six pages-per-sheet values are always forwarded together in one call.
			pdfReactor.setPagesPerSheetProperties(
				configuration.getPagesPerSheetCols(),
				configuration.getPagesPerSheetRows(),
				configuration.getPagesPerSheetSheetSize(),
				configuration.getPagesPerSheetSheetMargin(),
				configuration.getPagesPerSheetSpacing(),
				configuration.getPagesPerSheetDirection());
	
			pdfReactor.setPageOrder(configuration.getPageOrder());
			
			// Booklet settings are applied only when the enable flag is true; otherwise sheet
			// size, margin and RTL are ignored.
			if(configuration.isBookletModeEnabled()){
				pdfReactor.setBookletMode(configuration.getBookletSheetSize(), configuration.getBookletSheetMargin(), configuration.isBookletRTL());
			}
			
			// Signing parameters are forwarded in every case, with whatever values the
			// configuration holds, nulls included.
			pdfReactor.setSignPDF(configuration.getSignPdfKeystoreURL(), configuration.getSignPdfKeystoreAlias(), configuration.getSignPdfKeystorePassword(), configuration.getSignPdfKeystoreType(), configuration.getSignPdfSigningMode());
			
			if (configuration.isEnableDebugMode()) {
				pdfReactor.enableDebugMode();
			}
		}
	}

	/**
	 * Reads the outcome off the renderer after a render that returned. getNumberOfPages(true)
	 * fills numberOfPages and getNumberOfPages(false) fills numberOfPagesPDF.
	 */
	private static void populateResult(PDFreactor pdfReactor,
			PDFreactorWebserviceResult result) {
		result.setError(pdfReactor.getError());
		result.setLog(pdfReactor.getLog());
		result.setExceedingContents(pdfReactor.getExceedingContents());
		result.setNumberOfPages(pdfReactor.getNumberOfPages(true));
		result.setNumberOfPagesPDF(pdfReactor.getNumberOfPages(false));
	}

	/**
	 * Clears the output and prefers the renderer's own error text. e.toString() is used only when
	 * that text is null or empty, or when there is no renderer. The log is taken from the renderer
	 * if there is one, and the stack trace also goes to standard error.
	 */
	private static void handleError(Exception e, PDFreactor pdfReactor,
			PDFreactorWebserviceResult result) {
		final String log;
		final String error;
		result.setPDF(null);
		if (pdfReactor != null) {
			String error2 = pdfReactor.getError();
			if ((error2 != null) && (error2.length() > 0)) {
				error = error2;
			} else {
				error = e.toString();
			}
			log = pdfReactor.getLog();
		} else {
			error = e.toString();
			log = null;
		}
		result.setError(error);
		result.setLog(log);
		e.printStackTrace();
	}

	/**
	 * Renders a URL as PDF.
	 * 
	 * @param url
	 *            The URL to be rendered
	 * @param configuration
	 *            The PDFreactor configuration, see
	 *            {@link PDFreactorWebserviceConfiguration}
	 * @return Result of rendering process, including the PDF itself and the
	 *         log, see {@link PDFreactorWebserviceResult}
	 */
	public static PDFreactorWebserviceResult renderDocumentFromURL(String url,
			PDFreactorWebserviceConfiguration configuration) {
		// A new renderer per call means the configuration applied below belongs to this request's
		// instance alone. The version check runs before the try block, so on a mismatch nothing
		// from the configuration is applied.
		PDFreactorWebserviceResult result = new PDFreactorWebserviceResult();

		PDFreactor pdfReactor = new PDFreactor();

		if (checkVersion(pdfReactor, configuration, result)) {
			return result;
		}

		try {
			applyConfiguration(pdfReactor, configuration);
			result.setPDF(pdfReactor.renderDocumentFromURL(url));

			// Reached only when rendering returned; on an exception, handleError fills the result
			// instead.
			populateResult(pdfReactor, result);
		} catch (Exception e) {
			handleError(e, pdfReactor, result);
		}

		return result;
	}

	/**
	 * Renders an uploaded document as PDF.
	 * 
	 * @param document
	 *            The document to be rendered
	 * @param configuration
	 *            The PDFreactor configuration, see
	 *            {@link PDFreactorWebserviceConfiguration}
	 * @return Result of rendering process, including the PDF itself and the
	 *         log, see {@link PDFreactorWebserviceResult}
	 */
	public static PDFreactorWebserviceResult renderDocumentFromByteArray(
			byte[] document, PDFreactorWebserviceConfiguration configuration) {
		// Same sequence as renderDocumentFromURL, except that the document bytes are rendered.
		PDFreactorWebserviceResult result = new PDFreactorWebserviceResult();

		PDFreactor pdfReactor = new PDFreactor();

		if (checkVersion(pdfReactor, configuration, result)) {
			return result;
		}

		try {
			applyConfiguration(pdfReactor, configuration);
			result.setPDF(pdfReactor.renderDocumentFromByteArray(document));

			populateResult(pdfReactor, result);
		} catch (Exception e) {
			handleError(e, pdfReactor, result);
		}

		return result;
	}

	/**
	 * Renders a document, supplied as XML content.
	 * 
	 * @param xmlContent
	 *            The XML content to be rendered
	 * @param configuration
	 *            The PDFreactor configuration, see
	 *            {@link PDFreactorWebserviceConfiguration}
	 * @return Result of rendering process, including the PDF itself and the
	 *         log, see {@link PDFreactorWebserviceResult}
	 */
	public static PDFreactorWebserviceResult renderDocumentFromContent(
			String xmlContent, PDFreactorWebserviceConfiguration configuration) {
		// Same sequence as renderDocumentFromURL, except that the XML string is rendered.
		PDFreactorWebserviceResult result = new PDFreactorWebserviceResult();

		PDFreactor pdfReactor = new PDFreactor();

		if (checkVersion(pdfReactor, configuration, result)) {
			return result;
		}

		try {
			applyConfiguration(pdfReactor, configuration);
			result.setPDF(pdfReactor.renderDocumentFromContent(xmlContent));

			populateResult(pdfReactor, result);
		} catch (Exception e) {
			handleError(e, pdfReactor, result);
		}

		return result;
	}

	/**
	 * Renders a URL as separate pages.
	 * 
	 * @param url
	 *            The URL to be rendered
	 * @param configuration
	 *            The PDFreactor configuration, see
	 *            {@link PDFreactorWebserviceConfiguration}
	 * @return Result of rendering process, including the single rendered
	 *         pages and the log, see {@link PDFreactorWebserviceResult}
	 */
	public static PDFreactorWebserviceResult renderDocumentFromURLAsArray(
			String url, PDFreactorWebserviceConfiguration configuration) {
		PDFreactorWebserviceResult result = new PDFreactorWebserviceResult();

		PDFreactor pdfReactor = new PDFreactor();

		if (checkVersion(pdfReactor, configuration, result)) {
			return result;
		}

		try {
			applyConfiguration(pdfReactor, configuration);
			// The per-page arrays go into outputArray, and setPDF is not called on this path.
			result.setOutputArray(wrapByteArrays(pdfReactor
					.renderDocumentFromURLAsArray(url)));

			populateResult(pdfReactor, result);
		} catch (Exception e) {
			handleError(e, pdfReactor, result);
		}

		return result;
	}

	/**
	 * Renders an uploaded document as separate pages.
	 * 
	 * @param document
	 *            The document to be rendered
	 * @param configuration
	 *            The PDFreactor configuration, see
	 *            {@link PDFreactorWebserviceConfiguration}
	 * @return Result of rendering process, including the single rendered
	 *         pages and the log, see {@link PDFreactorWebserviceResult}
	 */
	public static PDFreactorWebserviceResult renderDocumentFromByteArrayAsArray(
			byte[] document, PDFreactorWebserviceConfiguration configuration) {
		// Same sequence as renderDocumentFromURLAsArray, rendering the document bytes into
		// per-page arrays.
		PDFreactorWebserviceResult result = new PDFreactorWebserviceResult();

		PDFreactor pdfReactor = new PDFreactor();

		if (checkVersion(pdfReactor, configuration, result)) {
			return result;
		}

		try {
			applyConfiguration(pdfReactor, configuration);
			result.setOutputArray(wrapByteArrays(pdfReactor
					.renderDocumentFromByteArrayAsArray(document)));

			populateResult(pdfReactor, result);
		} catch (Exception e) {
			handleError(e, pdfReactor, result);
		}

		return result;
	}

	/**
	 * Renders a document, supplied as XML content, as separate pages.
	 * 
	 * @param xmlContent
	 *            The XML content to be rendered
	 * @param configuration
	 *            The PDFreactor configuration, see
	 *            {@link PDFreactorWebserviceConfiguration}
	 * @return Result of rendering process, including the single rendered
	 *         pages and the log, see {@link PDFreactorWebserviceResult}
	 */
	public static PDFreactorWebserviceResult renderDocumentFromContentAsArray(
			String xmlContent, PDFreactorWebserviceConfiguration configuration) {
		// Same sequence as renderDocumentFromURLAsArray, rendering the XML string into per-page
		// arrays.
		PDFreactorWebserviceResult result = new PDFreactorWebserviceResult();

		PDFreactor pdfReactor = new PDFreactor();

		if (checkVersion(pdfReactor, configuration, result)) {
			return result;
		}

		try {
			applyConfiguration(pdfReactor, configuration);
			result.setOutputArray(wrapByteArrays(pdfReactor
					.renderDocumentFromContentAsArray(xmlContent)));

			populateResult(pdfReactor, result);
		} catch (Exception e) {
			handleError(e, pdfReactor, result);
		}

		return result;
	}


	/**
	 * Builds one wrapper per page in the same order, and a zero-length input gives a zero-length
	 * result. The wrappers keep references to the inner arrays rather than copies.
	 */
	private static ByteArrayWrapper[] wrapByteArrays(byte[][] byteArrays) {
		ByteArrayWrapper[] wrappers = new ByteArrayWrapper[byteArrays.length];
		for (int i = 0; i < byteArrays.length; i++) {
			wrappers[i] = new ByteArrayWrapper(byteArrays[i]);
		}
		return wrappers;
	}

	/**
	 * Returns true when the caller must stop. In that case the result already holds the mismatch
	 * message and the renderer's log, and its output is set to null.
	 */
	private static boolean checkVersion(PDFreactor pdfReactor, PDFreactorWebserviceConfiguration configuration, PDFreactorWebserviceResult result) {
		if (pdfReactor != null) {
			VersionInfo2 tc = PDFreactor.BUILD_VERSION;

			int clientMajor = 0;
			int clientMinor = 0;
			int serverMajor = tc.getMajor();
			int serverMinor = tc.getMinor();

			// The version is split at its first dot as major.minor, so "6.2" gives 6 and 2. A
			// null, empty or dot-less value leaves both at 0, which differs from the build version
			// unless that is 0.0.
			if (!StringUtils.isEmpty((CharSequence) configuration.getVersion())) {
				String version = configuration.getVersion();
				if (version.indexOf('.') > 0) {
					clientMajor = Integer.parseInt(version.substring(0, version.indexOf('.')));
					clientMinor = Integer.parseInt(version.substring(version.indexOf('.') + 1));
				}
			}

			if (clientMajor != serverMajor || clientMinor != serverMinor) {
				StringBuffer message = new StringBuffer();
				message.append("Version mismatch. ");
				message.append("Client version: ");
				// A client major of 0 means no usable version was sent, and the message reports it
				// as "< 6.0". For client "5.1" it reads "Client version: 5.1. Server version: "
				// followed by the build's major.minor.
				if (clientMajor > 0) {
					message.append(clientMajor);
					message.append(".");
					message.append(clientMinor);
					message.append(". ");
				} else {
					message.append("< 6.0. ");
				}
				message.append("Server version: ");
				message.append(serverMajor);
				message.append(".");
				message.append(serverMinor);
				message.append(". ");
				message.append("Please ensure matching versions.");

				// The result is filled completely here, so the caller can return it as it is.
				result.setError(message.toString());
				result.setLog(pdfReactor.getLog());
				result.setPDF(null);

				return true;
			}
		}

		return false;
	}
}
