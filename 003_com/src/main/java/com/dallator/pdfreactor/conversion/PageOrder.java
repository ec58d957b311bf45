/*
 * Turns a page order specification into the sequence of output page numbers and, in ARRANGE merge
 * mode, an array of document ranges. The keywords REVERSE, EVEN, ODD, BOOKLET and BOOKLET_RTL
 * build fixed orders from pageCount. Any other text is split at commas, and each segment is tried
 * against a syntax object's range, factor and single matchers, in that order. The constructor does
 * all parsing, and the getters only return its results. A segment may carry a "n:" merge document
 * prefix; only document 0 segments feed pageNumbers, while every accepted segment goes into the
 * segments list.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.EmptyPDFException;
import com.dallator.pdfreactor.Exceptions.PageOrderException;
import com.dallator.pdfreactor.Exceptions.PdfMergeException;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageOrder {

	/**
	 * setInput must run before the matcher getters, which return null until then. create chooses
	 * the legacy syntax when the whole spec has a digit, optional whitespace, "-", optional
	 * whitespace and a digit anywhere, e.g. "1-3". "1..-1" does not qualify because a "." follows
	 * the digit.
	 */
	private static abstract class PageOrderSyntax {

		public abstract void setInput(String input);

		public abstract Matcher getRangeMatcher();

		public abstract String getRangeSeparator();

		public abstract Matcher getFactorMatcher();

		public String getFactorSeparator() {
			// Shared by both syntaxes; the value is an escaped regex, so it can be passed straight
			// to String.split.
			return factorSeparator;
		}

		public abstract Matcher getSingleMatcher();

		public static PageOrderSyntax create(String pageOrderSpec, Log log) {
			if (pageOrderSpec.matches(".*\\d\\s*-\\s*\\d.*")) {
				log.warn("Old page order syntax is deprecated and does not "
						+ "support all features. Use \"..\" instead of \"-\" "
						+ "to indicate ranges. The old syntax may be removed "
						+ "in future versions.");
				return new LegacyPageOrderSyntax();
			} else {
				return new RangePageOrderSyntax();
			}
		}
	}

	private static class LegacyPageOrderSyntax extends PageOrderSyntax {

		/**
		 * Legacy patterns accept only unsigned numbers with no document prefix, so "-1" or "2:3"
		 * match none of the three matchers and fail.
		 */
		private static final Pattern RANGE_PATTERN = Pattern.compile("\\d+["
				+ legacyRangeSeparator + "]\\d+");
		private static final Pattern FACTOR_PATTERN = Pattern.compile("\\d+["
				+ factorSeparator + "]\\d+");
		private static final Pattern SINGLE_PATTERN = Pattern.compile("\\d+");

		private Matcher rangeMatcher;
		private Matcher factorMatcher;
		private Matcher singleMatcher;

		@Override
		public void setInput(String input) {
			rangeMatcher = RANGE_PATTERN.matcher(input);
			factorMatcher = FACTOR_PATTERN.matcher(input);
			singleMatcher = SINGLE_PATTERN.matcher(input);
		}

		@Override
		public Matcher getRangeMatcher() {
			return rangeMatcher;
		}

		@Override
		public Matcher getFactorMatcher() {
			return factorMatcher;
		}

		@Override
		public Matcher getSingleMatcher() {
			return singleMatcher;
		}

		@Override
		public String getRangeSeparator() {
			return legacyRangeSeparator;
		}
	}

	private static class RangePageOrderSyntax extends PageOrderSyntax {

		// there could either be a negative integer, or an integer with positive
		// prefix, defining the merge document number
		private static final Pattern RANGE_PATTERN = Pattern
				.compile("(\\d+:)?-?\\d+" + rangeSeparator + "-?\\d+");
		/**
		 * Negative numbers are allowed on both sides of "*", and the factor also goes through
		 * resolvePage, so with 10 pages "2*-1" repeats page 2 ten times.
		 */
		private static final Pattern FACTOR_PATTERN = Pattern
				.compile("(\\d+:)?-?\\d+" + factorSeparator + "-?\\d+");
		private static final Pattern SINGLE_PATTERN = Pattern
				.compile("(\\d+:)?-?\\d+");

		private Matcher rangeMatcher;
		private Matcher factorMatcher;
		private Matcher singleMatcher;

		@Override
		public void setInput(String input) {
			rangeMatcher = RANGE_PATTERN.matcher(input);
			factorMatcher = FACTOR_PATTERN.matcher(input);
			singleMatcher = SINGLE_PATTERN.matcher(input);
		}

		@Override
		public Matcher getRangeMatcher() {
			return rangeMatcher;
		}

		@Override
		public Matcher getFactorMatcher() {
			return factorMatcher;
		}

		@Override
		public Matcher getSingleMatcher() {
			return singleMatcher;
		}

		@Override
		public String getRangeSeparator() {
			return rangeSeparator;
		}
	}

	/**
	 * These separators are regex fragments, used both inside the patterns and as String.split
	 * arguments.
	 */
	private static final String factorSeparator = "\\*";
	private static final String rangeSeparator = "\\.\\.";
	private static final String legacyRangeSeparator = "-";
	private static final String pageSeparator = ",";
	private final String pageOrderSpec;
	private final Configuration.MergeMode mergeMode;
	private final Log log;

	/**
	 * BOOKLET modes pad this up to a multiple of four, and throwInvalidPage compares against it.
	 */
	private int pageCount;
	private int[] pageNumbers;

	/**
	 * Stays null unless the comma syntax was parsed in ARRANGE merge mode.
	 */
	private PdfDocumentRange[] segments;

	private DocumentMerger documents;

	public PageOrder(ConversionSettings conversionSettings,
			DocumentMerger documents, int pageCount, Log log)
			throws PageOrderException, EmptyPDFException, PdfMergeException,
			IOException {
		pageOrderSpec = conversionSettings.getPageOrder();
		// mergeMode is null when there are no merge settings, which the ARRANGE check treats as
		// not arranging.
		mergeMode = conversionSettings.getMergeSettings() != null ? conversionSettings
				.getMergeSettings().getMode() : null;
		this.pageCount = pageCount;
		this.log = log;
		this.documents = documents;
		// With no spec, pageNumbers and segments both stay null.
		if (pageOrderSpec != null) {
			parse();
		}
	}

	public int[] getPageNumbers() {
		return pageNumbers;
	}

	public PdfDocumentRange[] getSegments() {
		return segments;
	}

	private void parse() throws PageOrderException, EmptyPDFException,
			PdfMergeException, IOException {
		if (pageOrderSpec.equalsIgnoreCase("REVERSE")) {
			pageNumbers = new int[pageCount];
			for (int i = 0; i < pageCount; i++) {
				// Fills from the back, e.g. 3 pages gives 3, 2, 1.
				pageNumbers[pageCount - i - 1] = i + 1;
			}
		} else if (pageOrderSpec.equalsIgnoreCase("EVEN")) {
			ArrayList<Integer> pages = new ArrayList<Integer>();
			for (int i = 2; i <= pageCount; i += 2) {
				pages.add(i);
			}
			pageNumbers = CollectionUtils.toIntArray(pages);
		} else if (pageOrderSpec.equalsIgnoreCase("ODD")) {
			ArrayList<Integer> pages = new ArrayList<Integer>();
			for (int i = 1; i <= pageCount; i += 2) {
				pages.add(i);
			}
			pageNumbers = CollectionUtils.toIntArray(pages);
		} else if (pageOrderSpec.equalsIgnoreCase("BOOKLET")) {
			final int originalPageCount = pageCount;
			// Rounds up to a multiple of four: 5 becomes 5 + (4 - 1) % 4 = 8, while 8 stays 8.
			pageCount += (4 - (pageCount % 4)) % 4;
			pageNumbers = new int[pageCount];
			// Each sheet takes four slots, two from the front and two from the back. For 8 pages
			// this gives 8, 1, 2, 7, 6, 3, 4, 5.
			for (int i = 0, j = 1, k = pageCount; j < k; i += 4, j++, k--) {
				pageNumbers[i + 0] = k;
				pageNumbers[i + 1] = j;
				j++;
				k--;
				pageNumbers[i + 2] = j;
				pageNumbers[i + 3] = k;
			}
			// Padding slots become -1 as blanks; with 5 original pages the 8 slots read -1, 1, 2,
			// -1, -1, 3, 4, 5.
			for (int i = 0; i < pageCount; i++) {
				if (pageNumbers[i] > originalPageCount) {
					pageNumbers[i] = -1;
				}
			}
		} else if (pageOrderSpec.equalsIgnoreCase("BOOKLET_RTL")) {
			final int originalPageCount = pageCount;
			pageCount += (4 - (pageCount % 4)) % 4;
			pageNumbers = new int[pageCount];
			// Mirror of BOOKLET; for 8 pages this gives 1, 8, 7, 2, 3, 6, 5, 4.
			for (int i = 0, j = 1, k = pageCount; j < k; i += 4, j++, k--) {
				pageNumbers[i + 0] = j;
				pageNumbers[i + 1] = k;
				k--;
				j++;
				pageNumbers[i + 2] = k;
				pageNumbers[i + 3] = j;
			}

			for (int i = 0; i < pageCount; i++) {
				if (pageNumbers[i] > originalPageCount) {
					pageNumbers[i] = -1;
				}
			}
		} else {
			// All whitespace is stripped before splitting, so "1 .. 3, 5" is read as "1..3" and
			// "5".
			String[] segments = pageOrderSpec.replaceAll("\\s+", "").split(
					pageSeparator);
			int documentNumber;
			int documentPageCount;

			PageOrderSyntax parser = PageOrderSyntax.create(pageOrderSpec, log);

			List<Integer> pageNumbersList = new LinkedList<>();
			List<PdfDocumentRange> segmentsList = new LinkedList<>();
			int pagesAddedToSegmentsList = 0;
			int originalPageCount = pageCount;
			for (int i = 0; i < segments.length; i++) {
				String segment = segments[i];
				// Every "a" or "A" becomes "1..-1", the full page range, so "2:A" selects all
				// pages of merge document 2.
				segment = segment.replaceAll("[aA]", "1..-1");
				String rawSegment = segment;
				// The matchers see the segment with its prefix, while the parsing below uses the
				// segment after the prefix is cut off.
				parser.setInput(segment);

				// extract merge document number, if defined, by splitting at
				// ":"
				if (segment.contains(":")) {
					String[] docmentNumberAndSegment = segment.split(":");
					// A "0" prefix means the conversion result itself, the same as no prefix.
					// Other numbers are one-based and index documents from zero.
					if (!"0".equals(docmentNumberAndSegment[0])) {
						documentNumber = Integer
								.parseInt(docmentNumberAndSegment[0]);
						if (documents != null) {
							segment = docmentNumberAndSegment[1];
							documentPageCount = documents
									.countPagesOf(documentNumber - 1);
						} else {
							documentPageCount = -1;
						}
						if (documentPageCount <= 0) {
							// Ignore document that does not exist
							log.warn("Ignoring page order segment \""
									+ segments[i]
									+ "\" because merge document #"
									+ documentNumber + " does not exist.");
							continue;
						}
					} else {
						segment = docmentNumberAndSegment[1];
						documentNumber = 0;
						documentPageCount = this.pageCount;
					}
				} else {
					documentNumber = 0;
					documentPageCount = this.pageCount;
				}

				// Both ends must be positive and at least one within the document; the other is
				// clamped. With 10 pages "8..15" becomes 8..10 and "12..15" fails. "-1..1" runs
				// descending 10 to 1.
				if (parser.getRangeMatcher().matches()) {
					String[] pages = segment
							.split(parser.getRangeSeparator());
					int page1 = resolvePage(Integer.parseInt(pages[0]),
							documentPageCount);
					int page2 = resolvePage(Integer.parseInt(pages[1]),
							documentPageCount);

					if (page1 > 0 && page2 > 0
							&& (page1 <= documentPageCount || page2 <= documentPageCount)) {
						if (page1 > documentPageCount) {
							page1 = documentPageCount;
						}
						if (page2 > documentPageCount) {
							page2 = documentPageCount;
						}
						if (documentNumber == 0) {
							// Equal ends take the descending loop and add the page once.
							if (page1 < page2) {
								for (int page = page1; page <= page2; page++) {
									pageNumbersList.add(page);
								}
							} else {
								for (int page = page1; page >= page2; page--) {
									pageNumbersList.add(page);
								}
							}
						}
						segmentsList.add(PdfDocumentRange.pageRange(
								documentNumber, page1, page2));
					} else {
						fail(segment, "Invalid range");
					}
				} else if (parser.getFactorMatcher().matches()) {
					String[] segmentData = segment.split(parser
							.getFactorSeparator());
					int page = resolvePage(Integer.parseInt(segmentData[0]),
							documentPageCount);
					int factor = resolvePage(Integer.parseInt(segmentData[1]),
							documentPageCount);
					// Both the page and the factor must be positive, and the page must be within
					// the document's page count.
					if (page > 0 && (page <= documentPageCount) && factor > 0) {
						if (documentNumber == 0) {
							for (int j = 0; j < factor; j++) {
								pageNumbersList.add(page);
							}
						}
						segmentsList.add(PdfDocumentRange.repeatedPage(
								documentNumber, page, factor));
					} else {
						if (factor <= 0) {
							// The message always includes the document number, even "0:".
							fail(documentNumber + ":" + segment, "Factor \""
									+ factor + "\" must be positive");
						} else {
							throwInvalidPage(page, documentNumber);
						}
					}
				} else if (parser.getSingleMatcher().matches()) {
					int page = resolvePage(Integer.parseInt(segment),
							documentPageCount);
					if (page > 0 && (page <= documentPageCount)) {
						if (documentNumber == 0) {
							pageNumbersList.add(page);
						}
						segmentsList.add(PdfDocumentRange.singlePage(
								documentNumber, page));
					} else {
						throwInvalidPage(page, documentNumber);
					}
				} else {
					// The rejected segment is reported after "A" replacement and with its prefix.
					fail(rawSegment, null);
				}
			} // all segments

			pageNumbers = CollectionUtils.toIntArray(pageNumbersList);

			if (mergeMode == Configuration.MergeMode.ARRANGE) {
				// When arranging merged documents, at least one page must come from the conversion
				// result itself.
				if (pageNumbers.length == 0 && pageCount > 0) {
					throw new PageOrderException(
							"PageOrder must include at least one page from the conversion result when merging documents.");
				}
				this.segments = segmentsList.toArray(new PdfDocumentRange[segmentsList.size()]);
			} else {
				this.segments = null;
			}
			// An empty result is an error only for a non-empty document; keyword modes skip this
			// check, so EVEN on one page yields an empty array.
			if (pageNumbers.length == 0 && pageCount > 0) {
				throwEmpty();
			}
		}
		if (pageNumbers.length > 0) {
			logPageOrder();
		}
	}

	/**
	 * Throws a PageOrderException describing an invalid page number.
	 */
	private void throwInvalidPage(int page, int documentNumber)
			throws PageOrderException {
		// Compares with this.pageCount, not the merge document's count. A page resolved to 0 gets
		// the non-zero reason, and otherwise the reason is passed as null.
		String reason = null;
		if (page > pageCount) {
			reason = "Page number too big";
		} else if (page == 0) {
			reason = "Page number must be non-zero";
		}
		fail((documentNumber > 0 ? documentNumber + ":" : "") + page, reason);
	}

	private void fail(String subSegment, String reason)
			throws PageOrderException {
		throw PageOrderException.create(pageOrderSpec, subSegment, reason);
	}

	private void throwEmpty() throws EmptyPDFException {
		throw EmptyPDFException.create(pageOrderSpec);
	}

	private void logPageOrder() {
		StringBuilder b = new StringBuilder();
		b.append("New page order: ");
		// E.g. "New page order: 3, 2, 1."; booklet blanks show as -1.
		for (int i = 0; i < pageNumbers.length; i++) {
			if (i > 0) {
				b.append(", ");
			}
			b.append(pageNumbers[i]);
		}
		b.append(".");
		log.trace(b.toString());
	}

	/**
	 * Negative numbers count from the end: with 10 pages -1 gives 10, -10 gives 1 and -11 gives 0.
	 * Zero gives 0, and positive values come back unchanged, so callers check the upper bound
	 * themselves.
	 */
	private int resolvePage(int page, int documentPageCount) {
		if (page > 0) {
			return page;
		} else if (page < 0 && documentPageCount + page >= 0) {
			// "+ 1" because -1 means last page
			return documentPageCount + 1 + page;
		} else {
			return 0;
		}
	}

}
