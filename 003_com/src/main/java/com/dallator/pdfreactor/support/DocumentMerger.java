/*
 * Combines a base PDF held in mergeBytes with merge sources given as byte arrays or URL strings.
 * It either copies chosen page ranges into one new PDF (merge) or stamps the pages of one document
 * onto the pages of the other (overlay). The constructor turns the arguments into MergeSource
 * entries. configure must run before merge or overlay, because both read document, pageOptions,
 * mergeBytes, mode and layout. Document number 0 means mergeBytes and numbers 1..n mean the
 * sources, resolved by loadSource. Load failures go to reportLoadFailure, and pageOffset holds the
 * page count of the last result.
 */
package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.DocWriter;
import com.dallator.lowagie.text.Document;
import com.dallator.lowagie.text.DocumentException;
import com.dallator.lowagie.text.Rectangle;
import com.dallator.lowagie.text.pdf.BadPdfFormatException;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfCopy;
import com.dallator.lowagie.text.pdf.PdfImportedPage;
import com.dallator.lowagie.text.pdf.PdfName;
import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.lowagie.text.pdf.PdfSmartCopy;
import com.dallator.lowagie.text.pdf.PdfStamper;
import com.dallator.lowagie.text.pdf.SimpleBookmark;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.Exceptions.PdfMergeException;
import com.dallator.pdfreactor.annotation.conformance.ConformanceLevel;
import com.dallator.pdfreactor.conversion.LicenseManager;
import com.dallator.pdfreactor.overlay.Diagnostics;
import com.dallator.security.SecurityContext;
import com.dallator.util.IoUtils;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.model.style.StyleResolver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Merges or overlays a list of source documents with a PDF document
 */
public class DocumentMerger {
	
	/**
	 * Passed to Diagnostics.buildReference together with a 1-based number to name byte-array
	 * sources and failed merge ranges in log messages.
	 */
	private static final String[] defaultKeys={"mergeDocuments",Configuration.Resource.class.getSimpleName().toLowerCase()};

	/**
	 * Set by configure; merge and overlay read its page layout and pass it to metadata filling, so
	 * it must not be null when they run.
	 */
	private StyleResolver document;
	private ConversionSettings options;
	/**
	 * The base PDF, addressed as document number 0; overlay returns it unchanged when no merge
	 * source can be read.
	 */
	private byte[] mergeBytes;

	/**
	 * In default merges 1 puts the sources before mergeBytes and 2 after it; in overlay 3 draws on
	 * the over content and any other value on the under content; overlay may flip 3 and 4, and the
	 * flipped value stays in the field.
	 */
	private int mode = 0;
	/**
	 * In overlay 0 pairs page i with underlay page i, values above 0 step pageNo cyclically, and 3
	 * also limits the result to the shorter document.
	 */
	private int layout = 0;

	/**
	 * Created lazily; holds references already logged so each failing reference is warned about
	 * once.
	 */
	private Set<String> warnedSources;
	private final Log log;
	private final URLStreamHandler urlHandler;

	/**
	 * Reset at the start of merge and recomputed by overlay; read by getPageOffset and passed to
	 * applyOpenAction.
	 */
	private int pageOffset = 0;
	/**
	 * Page box name handed to getBoxSize when sizing pages that overlay inserts.
	 */
	private final String boxType = "trim";
	private LicenseManager pageOptions = null;

	/**
	 * Null when no constructor argument could be turned into a source.
	 */
	private MergeSource[] sources;

	/**
	 * Reader for document 0, opened on first use by loadSource and then reused.
	 */
	private PdfReader cachedReader = null;	
	
	/**
	 * One input document held either as bytes or as a URL; name is the reference used in error
	 * reports, and reader is set only when openReader is told to keep it.
	 */
	private static class MergeSource {
		private final String name;
		private final URL url;
		private final BiConsumer<String, Exception> errorHandler;
		private byte[] data;
		private PdfReader reader;

		public MergeSource(final String name, final byte[] data, final BiConsumer<String, Exception> errorHandler) {
			this.name = name;
			this.data = data;
			url = null;
			this.errorHandler = errorHandler;
		}
		public MergeSource(final String name, final URL url, final BiConsumer<String, Exception> errorHandler) {
			this.name = name;
			this.url = url;
			data = null;
			this.errorHandler = errorHandler;

		}

		/**
		 * byte[] inputs become sources directly, and String inputs are resolved as MERGE_DOCUMENT
		 * resources. A null resolution, an IOException or any other input type yields null, which
		 * createSources drops; on IOException the handler receives the input string.
		 */
		public static MergeSource fromInput(final Object input,
											final int num,
											final ConversionSettings options,
											final URLStreamHandler urlHandler,
											final BiConsumer<String, Exception> errorHandler) {
			if (input instanceof byte[]) {
				final byte[] bytes = (byte[]) input;
				// num is 0-based, so the first argument is named with number 1.
				return new MergeSource(Diagnostics.buildReference(num+1, defaultKeys), bytes, errorHandler);
			} else if (input instanceof String) {
				final String url = (String) input;
				final URL defaultUrl=null;
				URL resolvedURL=defaultUrl;
				try {
					resolvedURL = SecurityContext.untrusted()
							.withResourceType(ResourceType.MERGE_DOCUMENT)
							.newURL(options.getMediaType(), url, urlHandler);
					if (resolvedURL == null) {
						return null;
					}
					return new MergeSource(resolvedURL.toExternalForm(), resolvedURL, errorHandler);
				} catch (final IOException e) {
					if (errorHandler!=null) {
						errorHandler.accept(resolvedURL!=null ? resolvedURL.toExternalForm() : url, e);
					}
					return null;
				}
			}
			return null;
		}

		public String getName() {
			return name;
		}
		
		public PdfReader getReader() {
			return reader;
		}

		/**
		 * Returns a kept reader if there is one; otherwise it parses data or else the URL. An
		 * IOException goes to the handler and yields null; when the flag is true the new reader,
		 * even null, is stored and returned by later calls.
		 */
		public PdfReader openReader(final boolean autoClose) {
			if (reader != null) {
				return reader;
			}
			PdfReader newReader = null;
			try {
				if (data != null) {
					newReader = new PdfReader(data);
				} else if (url != null) {
					newReader = new PdfReader(url);
				}
			} catch (final IOException e) {
				if (errorHandler!=null) {
					errorHandler.accept(name, e);
				}
			}
			if (autoClose) {
				reader = newReader;
			}
			return newReader;
		}

		/**
		 * Returns the held array itself, otherwise reads the URL anew on each call; null on read
		 * failure or when neither is set.
		 */
		public byte[] readBytes() {
			if (data != null) {
				return data;
			} else if (url != null) {
				try {
					return IoUtils.readBytes(url);
				} catch (final IOException e) {
					if (errorHandler!=null) {
						errorHandler.accept(name, e);
					}
					return null;
				}
			}
			return null;
		}
		
		/**
		 * Drops both data and the kept reader; afterwards readBytes returns null for byte-array
		 * sources and rereads URL sources.
		 */
		public void getBookmarkMode() {
			data = null;
			reader = null;
		}
	}
	
	public DocumentMerger(final Object[] arguments, final ConversionSettings options, final Log log, final URLStreamHandler urlHandler) {
		this.log = log;
		this.urlHandler = urlHandler;
		this.options = options;
		// createSources reads the options and urlHandler fields, so both must be assigned first;
		// the arguments are then cleared on options.
		sources = createSources(arguments);
		options.setArguments((Object[]) null);
	}

	/**
	 * Replaces the options given to the constructor and stores the state that merge and overlay
	 * read.
	 */
	public void configure(final StyleResolver document,
				 		  final ConversionSettings options,
				 		  final LicenseManager pageOptions,
						  final byte[] mergeBytes,
						  final int mode,
						  final int layout) throws PdfMergeException {		
		this.document = document;
		this.options = options;
		this.pageOptions = pageOptions;
		this.mergeBytes = mergeBytes;
		this.mode = mode;
		this.layout = layout;
	}
	
	/**
	 * Merge documents into a single PDF.
	 * If no ranges are given, the merge documents are placed before or after
	 * the document from mergeBytes, depending on the mode.
	 *
	 * @param mergeRanges to select (merge), or null
	 * @return merged byte[] PDF sequence
	 */
	public byte[] merge(final PdfMergeRange[] mergeRanges) throws IOException, DocumentException, PdfMergeException {
		//Only Encryption is possible, if owner password is available
		if (options.getDpi() != 0 && StringUtils.isEmpty(options.getEncoding())) {
			throw new PdfMergeException("When merging into an encrypted PDF, the owner password must be specified.");
		}
		// Without explicit ranges, createDefaultEntries derives them from mode and the number of
		// sources.
		final PdfMergeRange[] entries = mergeRanges==null ? createDefaultEntries() : mergeRanges;
		// Reset so bookmark shifts and the open action count only pages written by this call.
		pageOffset = 0;
		final List outlines = new ArrayList();
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final Document doc = new Document();
		final PdfCopy copy = createSmartCopy(doc, baos);
		// Conformance exceptions from metadata filling are ignored here, while any other failure
		// aborts the merge.
		try {
			new PdfRenderer().fillPdfMetadata(options, document, pageOptions, ConformanceLevel.DEFAULT_LEVEL);
		} catch (final PDFreactorPDFConformanceException e) {
		} catch(final Exception e) {
			throw new PdfMergeException("Could not merge documents.");
		}
		PdfRenderer.applyDocumentSettings(doc, copy, options, pageOptions, log, document.getPageLayout(), ConformanceLevel.DEFAULT_LEVEL);
		// Opened after the document settings are applied and before any page is copied.
		doc.open();
		int idx=0;
		for (final PdfMergeRange mergeRange:entries) {
			// 1-based position of the range, used to name it in the failure report.
			final int num=++idx;
			boolean opened = false;
			try {
				// A range that fails to open is logged and skipped, and the loop goes on with the
				// next one.
				opened = mergeRange.open(this);
			} catch(final PdfMergeException e) {
				reportLoadFailure(Diagnostics.buildReference(num, defaultKeys),e);
			}
			if (opened) {
				// Named destinations are turned into explicit ones before bookmarks are read, so
				// the copied bookmarks still point to pages.
				mergeRange.getReader().consolidateNamedDestinations();
				List bookmarks = SimpleBookmark.getBookmark(mergeRange.getReader());
				if (bookmarks != null) {
					// Bookmarks outside firstPage..lastPage are removed. For example, a range 3-5
					// written at pageOffset 10 gets a shift of 10 - 2 = 8, so its page 3 becomes
					// output page 11.
					if (mergeRange.getFirstPage() > 1) {
						SimpleBookmark.eliminatePages(bookmarks, new int[]{1, mergeRange.getFirstPage() - 1});
					}
					if (mergeRange.getLastPage() < mergeRange.getReader().getNumberOfPages()) {
						SimpleBookmark.eliminatePages(bookmarks, new int[]{mergeRange.getLastPage() + 1, mergeRange.getReader().getNumberOfPages()});
					}
					final int bookmarkShift = pageOffset - Math.max(mergeRange.getFirstPage() - 1, 0);
					if(bookmarkShift!=0) {
						SimpleBookmark.shiftPageNumbers(bookmarks, bookmarkShift, null);
					}
					outlines.addAll(bookmarks);
				}
				// Advanced before copying, so the next range's bookmark shift starts after this
				// range's pages.
				pageOffset += mergeRange.getPageCount();
				// Ascending range, clamped to 0 below and to the reader's page count above.
				if (mergeRange.getFirstPage() <= mergeRange.getLastPage()) {
					int firstPage = Math.max(mergeRange.getFirstPage(), 0);
					final int lastPage = Math.min(mergeRange.getLastPage(), mergeRange.getReader().getNumberOfPages());
					while (firstPage <= lastPage) {
						final PdfImportedPage page = copy.getImportedPage(mergeRange.getReader(), firstPage++);
						copy.addPage(page);
						}
				} else {
					// Descending range: first 5 and last 2 copy pages 5, 4, 3, 2 in that order.
					int firstPage = Math.min(mergeRange.getFirstPage(), mergeRange.getReader().getNumberOfPages());
					final int lastPage = Math.max(mergeRange.getLastPage(), 0);
					while (firstPage >= lastPage) {
						final PdfImportedPage page = copy.getImportedPage(mergeRange.getReader(), firstPage--);
						copy.addPage(page);	
					}
				}
				// Each reader is closed once its pages are copied.
				mergeRange.getReader().close();
			}
		}
		if (!outlines.isEmpty()) {
			copy.setOutlines(outlines);
		}
		// The open action receives the total number of pages written.
		PdfRenderer.applyOpenAction(copy, options, pageOptions, document.getPageLayout(), ConformanceLevel.DEFAULT_LEVEL, pageOffset);		
		copy.close();
		doc.close();			
		return baos.toByteArray();
	}

	/**
	 * With two sources, mode 1 gives ranges 1, 2, 0 and mode 2 gives 0, 1, 2; any other mode gives
	 * only 0. The loop increments inside its body, so the numbers run from 1 to n.
	 */
	private PdfMergeRange[] createDefaultEntries() throws IOException {
		final List<PdfMergeRange> created = new ArrayList<PdfMergeRange>();
		
		//add merge documents before the document from mergeBytes
		if (mode == 1) {
			for (int docNumber = 0; docNumber < sources.length; ) {
				created.add(new PdfMergeRange(++docNumber));
			}
		}
		
		//the document from mergeBytes is always included
		created.add(new PdfMergeRange(0));
		
		//add merge documents after the document from mergeBytes
		if (mode == 2) {
			for (int docNumber = 0; docNumber < sources.length;) {
				created.add(new PdfMergeRange(++docNumber));
			}
		}
				
		//return constructed PdfMergeRanges
		return created.toArray(new PdfMergeRange[created.size()]);
	}

	/**
	 * Overlays the concatenated merge documents and the document from mergeBytes page by page.
	 *
	 * @return the overlaid PDF, or mergeBytes if there are no merge documents
	 * @throws DocumentException
	 * @throws IOException
	 */
	public byte[] overlay() throws IOException, DocumentException, PdfMergeException {
		// The concatenation of all sources; null when there are no sources or none could be read,
		// and any read error becomes a PdfMergeException.
		PdfReader overlayReader = readMergeDocument();
		if (overlayReader == null) {
			return mergeBytes;
		}
		// pageReader keeps the base reader after a possible swap, for its info dictionary.
		PdfReader underlayReader = openMergeDocument();
		PdfReader pageReader = underlayReader;
		underlayReader.consolidateNamedDestinations();
		
		int numUnderlayPages = underlayReader.getNumberOfPages();
		int numOverlayPages = overlayReader.getNumberOfPages();
		// True when the base document has more pages than the concatenated sources.
		boolean mergableOverlay = numUnderlayPages > numOverlayPages;
	
		//Remove document level metadata
		overlayReader.getCatalog().remove(PdfName.METADATA);
		
		// The document with more pages becomes the stamped one and the other supplies imported
		// pages. mode is toggled so the stacking stays as requested: under mode 3 the base is
		// drawn over the sources, and after the swap the sources are drawn under the base.
		if (mergableOverlay) {
			//switch variables and overlay-mode toggles
			underlayReader = overlayReader;
			overlayReader = pageReader;
			
			final int pages = numUnderlayPages;
			numUnderlayPages = numOverlayPages;
			numOverlayPages = pages;
			
			if (mode == 3) {
				mode = 4;
			} else {
				mode = 3;
			}
		}
	
		ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
		
		// For example 5 and 3 pages select "1-3", so the stamped output has only the shorter
		// length.
		if (layout == 3) {
			int smallerDocument = Math.min(numOverlayPages, numUnderlayPages);
			overlayReader.selectPages("1-" + smallerDocument);
		}
		PdfStamper stamp = new PdfStamper(overlayReader, resultBytes);
		// The base document's info dictionary is carried into the result.
		HashMap info = pageReader.getInfo();
		if (info != null) {
			stamp.setMoreInfo(info);
		}
		// Unlike merge, only conformance exceptions are caught here; other failures propagate.
		try {
			new PdfRenderer().fillPdfMetadata(options, document, pageOptions, ConformanceLevel.DEFAULT_LEVEL);
		} catch (final PDFreactorPDFConformanceException e) {
		}		
		PdfRenderer.applyDocumentSettings(null, stamp.getWriter(), options, pageOptions, log, document.getPageLayout(), ConformanceLevel.DEFAULT_LEVEL);
		PdfContentByte content = null;
		PdfImportedPage page = null;
		
		// Number of pages processed: the shorter length for layout 3, otherwise the longer one.
		if (layout == 3) {
			pageOffset = Math.min(numUnderlayPages, numOverlayPages);
		} else {
			pageOffset = numUnderlayPages >= numOverlayPages ? numUnderlayPages : numOverlayPages;
		}
		
		// Index of the imported page; for layout above 0 it wraps to 1 after numUnderlayPages,
		// giving 1, 2, 1, 2, 1 for two underlay pages over five.
		int pageNo = 1;
		for (int i = 1; i < pageOffset+1; i++) {
			if (layout > 0) {
				if (pageNo == numUnderlayPages+1) {
					pageNo = 1;
				}
				
				if (pageNo <= numUnderlayPages+1) {
						
						if (mode == 3) {
							content = stamp.getOverContent(i);
						} else {
							content = stamp.getUnderContent(i);
						}
						if(i==2 && pageOptions.isTrial() ){
							page = stamp.getImportedPage(underlayReader, pageNo);
						} else if (i < numUnderlayPages || layout == 2) {
							page = stamp.getImportedPage(underlayReader, pageNo);
						} else {
							//past the last underlay page, use the last one
							page = stamp.getImportedPage(underlayReader, numUnderlayPages);
						}
				} else {
						if (mode == 3) {
							content = stamp.getOverContent(i);
						} else {
							content = stamp.getUnderContent(i);
						}
						if (i < numUnderlayPages || layout == 2) {
							page = stamp.getImportedPage(underlayReader, pageNo);
						} else {
							//select last page
							page = stamp.getImportedPage(underlayReader, underlayReader.getNumberOfPages());
						}
				}
				if (i%numUnderlayPages == 2 && pageOptions.isTrial()) {
					stamp.insertPage(2, stamp.getReader().getBoxSize(i,boxType));
					stamp.getOverContent(2).addTemplate(page, 0, 0);
				} else if (i>numOverlayPages) {
					stamp.insertPage(i, underlayReader.getBoxSize(i,boxType));
					stamp.getOverContent(i).addTemplate(page, 0, 0);
				} else {
					// Otherwise the page is drawn on the over or under content chosen above.
					content.addTemplate(page, 0, 0);
				}
			} else {
				// Layout 0 pairs page i with underlay page i; past the underlay's end, the last
				// underlay page is reused and the content targets page numUnderlayPages.
				if (i < numUnderlayPages + 1) {
					if (mode == 3) {
						content = stamp.getOverContent(i);
					} else {
						content = stamp.getUnderContent(i);
					}
					page = stamp.getImportedPage(underlayReader, i);
				} else {
					if (mode == 3) {
						content = stamp.getOverContent(numUnderlayPages);
					} else {
						content = stamp.getUnderContent(numUnderlayPages);
					}
					page = stamp.getImportedPage(underlayReader, numUnderlayPages);
				}
				if (i==2 && pageOptions.isTrial()) {
					stamp.insertPage(2, stamp.getReader().getBoxSize(i-1,boxType));
					stamp.getOverContent(2).addTemplate(page, 0, 0);
				} else if (i>numOverlayPages) {
					final Rectangle rect = underlayReader.getBoxSize(numUnderlayPages,boxType);
					if (pageOptions.isTrial()) {
						stamp.insertPage(i+1, rect);
					} else {
						stamp.insertPage(i, rect);
					}
					if (pageOptions.isTrial()) {
						stamp.getOverContent(i+1).addTemplate(page, 0, 0);
					} else {
						stamp.getOverContent(i).addTemplate(page, 0, 0);
					}
				} else {
					content.addTemplate(page, 0, 0);
				}			
			}
			pageNo++;
		}
		List bookmarks =SimpleBookmark.getBookmark(mergableOverlay ? underlayReader : overlayReader);
		final List newBookmarks = new ArrayList();
		if(bookmarks!=null) {
			bookmarks.addAll(newBookmarks);
		}
		if (!newBookmarks.isEmpty()) {
			stamp.setOutlines(newBookmarks);
		}
		PdfRenderer.applyOpenAction(stamp.getWriter(), options, pageOptions, document.getPageLayout(), ConformanceLevel.DEFAULT_LEVEL, pageOffset);
		underlayReader.close();
		overlayReader.close();
		stamp.close();
		return resultBytes.toByteArray();
	}

	/**
	 * @return PdfReader instance of mergeBytes
	 * @throws IOException
	 */
	private PdfReader openMergeDocument() throws IOException {
		// Opens a new reader on each call, passing the bytes of options.getEncoding() to it;
		// loadSource caches the result for document 0.
		return new PdfReader(mergeBytes, DocWriter.getISOBytes(options.getEncoding()));
	}

	
	/**
	 * Concatenates the source PDF documents
	 *
	 * @param sources the merge documents
	 * @return the concatenated PDF, or null if none could be read
	 * @throws DocumentException
	 */
	private byte[] concatenate(final MergeSource[] sources) throws DocumentException {
		// Builds the result pairwise: A, then A+B, then (A+B)+C, each step written by a fresh
		// PdfSmartCopy. A source whose bytes are null leaves firstBytes null, so the next source
		// becomes the first.
		String firstReference = null;
		byte[] firstBytes = null;
		for (final MergeSource source : sources) {
			if (firstBytes == null) {
				firstReference = source.getName();
				firstBytes = source.readBytes();
				// Releases the held bytes and reader once the bytes have been read.
				source.getBookmarkMode();
			} else {
				final String secondReference = source.getName();
				final byte[] secondBytes = source.readBytes();
				source.getBookmarkMode();
				source.getBookmarkMode();
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final List newBookmarks = new ArrayList();
				int pagesOfFirst = 0;
				//Open reader, create PdfCopy, copy pages, shift outlines and add bookmarks
				final Document doc = new Document();
				final PdfCopy copy = createSmartCopy(doc, out);
				doc.open();
				try {
					// If the running document fails, it is reported and replaced by the second
					// source; the returned page count shifts the second source's bookmarks.
					pagesOfFirst=appendSource(firstReference, firstBytes, copy, newBookmarks, 0);
				} catch (BadPdfFormatException | IOException e) {
					reportLoadFailure(firstReference, e);
					firstReference=secondReference;
					firstBytes=secondBytes;
					continue;
				}					
				try {
					// If the second source fails, it is reported and skipped, and the running
					// result stays as it was.
					appendSource(secondReference, secondBytes, copy, newBookmarks, pagesOfFirst);
				} catch (BadPdfFormatException | IOException e) {
					reportLoadFailure(secondReference, e);
					continue;
				}					
				//Add the collected bookmarks
				if (!newBookmarks.isEmpty()) {
					copy.setOutlines(newBookmarks);
				}				
				copy.close();		
				doc.close();				
				firstBytes=out.toByteArray();
			}
		}
		return firstBytes;
	}

	/**
	 * Copies every page of bytes into copy, appends its bookmarks shifted by pageOffset, and
	 * returns the page count; the reader is closed in finally even when reading fails.
	 */
	private int appendSource(final String reference, final byte[] bytes, final PdfCopy copy, final List<Object> newBookmarks, final int pageOffset) throws BadPdfFormatException, IOException {
		PdfReader reader = null;
		int pages;
		try {
			reader = new PdfReader(bytes);
			reader.consolidateNamedDestinations();
			final Document newDocument = new Document();
			newDocument.open();
			pages = reader.getNumberOfPages();
			final List bookmarks = SimpleBookmark.getBookmark(reader);
			if (bookmarks!=null) {
				// For example, after a 4-page first document the second document's page-1 bookmark
				// moves to page 5.
				if (pageOffset>0) {
					SimpleBookmark.shiftPageNumbers(bookmarks, pageOffset, null);
				}
				newBookmarks.addAll(bookmarks);
			}

			int currentPage = 1;
			while (currentPage <= pages) {
				final PdfImportedPage page = copy.getImportedPage(reader, currentPage++);

				copy.addPage(page);
			}
		} finally {
			if (reader!=null) {
				reader.close();
			}
		}
		return pages;
	}
	
	private PdfReader readMergeDocument() throws PdfMergeException {
		try {
			final InputStream stream = toStream();
			if (stream == null) {
				return null;
			}
			return new PdfReader(stream);
		} catch(final Exception e) {
			throw new PdfMergeException("A merge PDF document can not be read.", e);
		}
	}

	private static PdfCopy createSmartCopy(final Document document, final OutputStream baos) throws DocumentException {
		return new PdfSmartCopy(document, baos);
	}

	/**
	 * Page count of the last merge or overlay; 0 before either ran.
	 */
	public int getPageOffset() {
		return pageOffset;
	}

	/**
	 * Sums the pages of sources 1..n. Unreadable sources are reported and skipped, and each reader
	 * is closed here, with a RuntimeException from close ignored.
	 */
	public int countPages() {
		int count=0;
		int docNumber=0;
		while (++docNumber<sources.length+1) {
			PdfReader pdfReader=null;
			try {
				pdfReader=loadSource(docNumber, true);
			} catch (final IOException e) {
				reportLoadFailure(Diagnostics.buildReference(docNumber, defaultKeys),e);
			}
			if (pdfReader!=null) {
				count+=pdfReader.getNumberOfPages();
				try {
					pdfReader.close();
				} catch (final RuntimeException e){
					//ignored
				}
			}
		}
		return count;
	}

	/**
	 * 0 returns the cached reader of mergeBytes, and 1..n return the kept reader of source num-1
	 * or open it. A num past the end, or any num above 0 when sources is null, gives null. The
	 * flag is inverted for openReader, so true opens without keeping the reader.
	 */
	PdfReader loadSource(final int num, final boolean autoClose) throws IOException {
		if (num>0
				&& (sources==null || num>sources.length)) {
			return null;
		}
		if (num==0) {
			//0 refers to the document from mergeBytes
			if (cachedReader==null) {
				cachedReader=openMergeDocument();
			}
			return cachedReader;
		} else if (sources[num-1].getReader()!=null) {			
			return sources[num-1].getReader();
		} else {
			final PdfReader pdfReader = sources[num-1].openReader(!autoClose);
			if (pdfReader!=null) {
				return pdfReader;
			}
		}
		return null;
	}

	/**
	 * Null when there are no sources or concatenation produced no bytes.
	 */
	private InputStream toStream() throws DocumentException {
		if (sources!=null) {
			final byte[] bytes = concatenate(sources);
			if (bytes!=null) {
				return new ByteArrayInputStream(bytes);
			}
		}
		return null;
	}
	
	/**
	 * num counts every argument, including dropped ones, so names follow argument positions;
	 * returns null when no argument yields a source.
	 */
	private MergeSource[] createSources(final Object[] arguments) {
		if (arguments!=null && arguments.length>0) {
			final List<MergeSource> result = new ArrayList<MergeSource>();
			int num = 0;
			for (Object argument : arguments) {
				final MergeSource mergeSource = MergeSource.fromInput(argument, num++, options, urlHandler, this::reportLoadFailure);
				if (mergeSource!=null) {
					result.add(mergeSource);
				}
			}
			if (result.size()>0) {
				return result.toArray(new MergeSource[result.size()]);
			}
		}
		return null;
	}

	/**
	 * Deduplicates by reference: a second failure with the same reference is not logged.
	 */
	private void reportLoadFailure(final String reference, final Exception e) {
		if (warnedSources == null) {
			warnedSources = new HashSet<>();
		}
		if (!warnedSources.contains(reference)) {
			log.resourceWarning(ResourceType.MERGE_DOCUMENT, "Merge document could not be loaded", reference, e);
			warnedSources.add(reference);
		}
	}

}
