/*
 * Turns a page order string from the conversion settings into a list of 1-based page numbers and,
 * in some cases, a list of ranges for merged documents. The constructor parses at once, so the
 * getters only return results afterwards; with no order string both stay null. Fixed keywords
 * (REVERSE, EVEN, ODD, BOOKLET, BOOKLET_RTL) are expanded by arithmetic. Any other string is read
 * as comma-separated sections of pages, ranges and repeats, each with an optional document prefix,
 * in a syntax chosen by SyntaxMatchers. An invalid section raises PageOrderException, and an order
 * that selects no page raises EmptyPDFException.
 */
package com.dallator.pdfreactor.support;

import com.dallator.pdfreactor.Exceptions.EmptyPDFException;
import com.dallator.pdfreactor.Exceptions.PageOrderException;
import com.dallator.pdfreactor.Exceptions.PdfMergeException;
import com.dallator.util.CollectionUtils;
import com.dallator.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PageOrder {

    /**
     * Kept in regex form because they go to String.split and into patterns, so "*" and "." are
     * escaped.
     */
    private static final String STAR_SEPARATOR = "\\*";
    private static final String DOT_RANGE_SEPARATOR = "\\.\\.";
    private static final String DASH_SEPARATOR = "-";
    private static final String COMMA_SEPARATOR = ",";

    private final String order;
    /**
     * Compared with 5 to decide whether merge ranges are kept.
     */
    private final int level;
    private final Log log;

    /**
     * Not final: the booklet orders pad it up to a multiple of four.
     */
    private int pageCount;
    /**
     * 1-based page numbers of the main document only; -1 marks a blank padding page in booklet
     * orders.
     */
    private int[] pageOrder;
    private DocumentMerger source;
    /**
     * Every parsed section with its document id; set only when a section names another document
     * and level is 5, otherwise null.
     */
    private PdfMergeRange[] pageRanges;

    /**
     * source may be null; every document prefix then refers to the main document.
     */
    public PageOrder(final ConversionSettings settings, final DocumentMerger source, final int pageCount, final Log log)
        throws PageOrderException, EmptyPDFException, PdfMergeException {
        this.order = settings.getFileName();
        this.level = settings.getThreads();
        this.pageCount = pageCount;
        this.log = log;
        this.source = source;
        if (order != null) {
            parseOrder();
        }
    }

    public int[] getPageOrder() {
        return pageOrder;
    }

    public PdfMergeRange[] getPageRanges() {
        return pageRanges;
    }

    private void parseOrder()
        throws PageOrderException, EmptyPDFException, PdfMergeException {
        // Example: 4 pages give 4, 3, 2, 1.
        if (order.equalsIgnoreCase("REVERSE")) {
            pageOrder = new int[pageCount];
            for (int i = 0; i < pageCount; i++) {
                pageOrder[pageCount - i - 1] = i + 1;
            }
        } else if (order.equalsIgnoreCase("EVEN")) {
            final ArrayList<Integer> pageOrderList = new ArrayList<Integer>();
            for (int i = 2; i <= pageCount; i += 2) {
                pageOrderList.add(i);
            }
            pageOrder = CollectionUtils.toIntArray(pageOrderList);
        } else if (order.equalsIgnoreCase("ODD")) {
            final ArrayList<Integer> pageOrderList = new ArrayList<Integer>();
            for (int i = 1; i <= pageCount; i += 2) {
                pageOrderList.add(i);
            }
            pageOrder = CollectionUtils.toIntArray(pageOrderList);
        } else if (order.equalsIgnoreCase("BOOKLET")) {
            final int realPageCount = pageCount;
            // Pads to a multiple of four: 6 becomes 6 + (4 − 2) % 4 = 8, while 8 stays 8 + 4 % 4 =
            // 8.
            pageCount += (4 - (pageCount % 4)) % 4;
            pageOrder = new int[pageCount];
            // Each sheet takes four slots: last, first, second, second-to-last. j counts up from
            // the front and k down from the back until they meet, and any slot beyond the real
            // count becomes -1. For 6 pages: -1, 1, 2, -1, 6, 3, 4, 5.
            for (int i = 0, j = 1, k = pageCount; j < k; i += 4) {
                pageOrder[i] = (k > realPageCount) ? -1 : k;
                k--;
                if (j > realPageCount) {
                    pageOrder[i + 1] = -1;
                } else {
                    pageOrder[i + 1] = (j);
                }
                if (++j > realPageCount) {
                    pageOrder[i + 2] = -1;
                } else {
                    pageOrder[i + 2] = (j);
                }
                ++j;
                if (k > realPageCount) {
                    pageOrder[i + 3] = -1;
                } else {
                    pageOrder[i + 3] = k;
                }
                k--;
            }
        } else if (order.equalsIgnoreCase("BOOKLET_RTL")) {
            final int realPageCount = pageCount;
            pageCount += (4 - (pageCount % 4)) % 4;
            pageOrder = new int[pageCount];
            // Same pairing, filled from the array's end backwards, so the sheets come out in
            // reverse: 6 pages give 5, 4, 3, 6, -1, 2, 1, -1.
            for (int i = pageCount - 1, j = 1, k = pageCount; j < k; i -= 4) {
                pageOrder[i] = (k > realPageCount) ? -1 : k;
                k--;
                if (j > realPageCount) {
                    pageOrder[i - 1] = -1;
                } else {
                    pageOrder[i - 1] = j;
                }
                if (++j > realPageCount) {
                    pageOrder[i - 2] = -1;
                } else {
                    pageOrder[i - 2] = j;
                }
                ++j;
                if (k > realPageCount) {
                    pageOrder[i - 3] = -1;
                } else {
                    pageOrder[i - 3] = k;
                }
                k--;
            }
        } else {

            // Whitespace is removed and every a or A becomes "1..-1", meaning first to last page.
            // The syntax choice below looks at the original string, not at these rewritten
            // sections.
            final String[] sections = order.replaceAll("\\s+", "").replaceAll("[aA]", "1..-1").split(COMMA_SEPARATOR);
            final SyntaxMatchers matchers = SyntaxMatchers.create(order, log);

            final List<Integer> order = new LinkedList<Integer>();
            final List<PdfMergeRange> pageRangeList = new LinkedList<PdfMergeRange>();

            // out records whether any section named a document other than 0; tempPageCount is the
            // page count the current section is resolved against.
            boolean out = false;
            int tempPageCount, pos = 0;
            tempPageCount = pageCount;
            for (int section = 0; section < sections.length; section++) {
                String pages = sections[section];
                // The matchers see the whole section, prefix included; only the splits below use
                // the stripped part.
                matchers.setInput(pages);
                int documentId;
                // A prefix "n:" selects a document. 0, or any prefix when there is no source,
                // means the main document; for another document a range is opened on source to
                // learn its page count.
                if (pages.contains(":")) {
                    String[] parts = pages.split(":");
                    if ("0".equals(parts[0]) || source == null) {
                        documentId = 0;
                        // total page count does not change if document is not merged
                        pages = parts[1];
                        tempPageCount = pageCount;
                    } else {
                        out = true;
                        documentId = Integer.parseInt(parts[0]);
                        pages = parts[1];
                        final PdfMergeRange range = new PdfMergeRange(documentId);
                        range.open(source);
                        tempPageCount = range.getPageCount();
                    }
                } else {
                    tempPageCount = pageCount;
                    documentId = 0;
                    // total page count does not change if document is not merged
                }

                // Range "a..b", where negative ends count from the end via resolvePage. An end
                // past the count is clamped: with 10 pages "8..15" gives 8, 9, 10. "5..2" gives 5,
                // 4, 3, 2 and "4..4" gives just 4. An end that resolves to 0, or both ends beyond
                // the count, fails.
                if (matchers.rangeMatcher().matches()) {
                    String[] parts = pages.split(matchers.rangeSeparator());
                    int start = resolvePage(Integer.parseInt(parts[0]), tempPageCount);
                    int end = resolvePage(Integer.parseInt(parts[1]), tempPageCount);
                    if (start <= 0 || end <= 0 || (start > tempPageCount && end > tempPageCount)) {
                        fail(pages, "Invalid range");
                    } else {
                        if (start > tempPageCount) {
                            start = tempPageCount;
                        }
                        if (end > tempPageCount) {
                            end = tempPageCount;
                        }
                        // Pages of other documents go only into the range list, never into
                        // pageOrder.
                        if ((documentId == 0)) {
                            if (start < end) {
                                for (int i = 0; i < end - start + 1; i++) {
                                    order.add(start + i);
                                }
                            } else {
                                for (int i = 0; i < start - end + 1; i++) {
                                    order.add((start - i));
                                }
                            }
                        }
                        pageRangeList.add(new PdfMergeRange(documentId, start, end));
                    }
                } else if (matchers.factorMatcher().matches()) {
                    String[] parts = pages.split(matchers.factorSeparator());
                    int page = resolvePage(Integer.parseInt(parts[0]), tempPageCount);
                    int factor = resolvePage(Integer.parseInt(parts[1]), tempPageCount);
                    if ((page <= 0 || page > tempPageCount) && factor > 0) {
                        checkPageNumber(page);
                    } else if (factor <= 0) {
                        fail(factor + "", "Factor must be positive");
                    } else {
                        for (int i = 0; i < factor; i++) {
                            if (documentId == 0) {
                                order.add(page);
                            }
                            pageRangeList.add(new PdfMergeRange(documentId, page));
                        }
                    }
                } else if (matchers.pageMatcher().matches()) {
                    final int page = resolvePage(Integer.parseInt(pages), tempPageCount);
                    if (page <= 0 || page > tempPageCount) {
                        checkPageNumber(page);
                    } else {
                        if (documentId == 0) {
                            order.add(page);
                        }
                        pageRangeList.add(new PdfMergeRange(documentId, page));
                    }
                } else {
                    // A section matching none of the patterns fails without a message.
                    fail(pages, null);
                }
            }
            pageOrder = CollectionUtils.toIntArray(order);
            if (out && (level == 5)) {
                pageRanges = pageRangeList.toArray(new PdfMergeRange[pageRangeList.size()]);
            } else {
                pageRanges = null;
            }

            // An order that selects no page of the main document, for example only "2:1..3"
            // sections, fails if the document has pages.
            if ((pageOrder.length == 0) && (pageCount > 0)) {
                failEmpty();
            }
        }

        if (pageOrder.length > 0) {
            logPageOrder();
        }
    }

    /**
     * The message depends only on page against the main page count: beyond it gives "too big", 0
     * gives "non-zero", and any other value gets no message.
     */
    private void checkPageNumber(final int page)
        throws PageOrderException {
        String message = null;
        if (page > pageCount) {
            message = "Page number too big";
        } else if (page == 0) {
            message = "Page number must be non-zero";
        }
        fail(page + "", message);
    }

    /**
     * Always throws, so whichever branch calls it ends the parse.
     */
    private void fail(final String invalidSection, final String message)
        throws PageOrderException {
        throw PageOrderException.create(order, invalidSection, message);
    }

    private void failEmpty()
        throws EmptyPDFException {
        throw EmptyPDFException.create(order);
    }

    private void logPageOrder() {
        final StringBuilder pageOrderLogString = new StringBuilder();
        pageOrderLogString.append("New page order: ");
        final int[] pageOrder = this.pageOrder;
        for (int i = 0; i < pageOrder.length; i++) {
            if (i > 0) {
                pageOrderLogString.append(", ");
            }
            pageOrderLogString.append(pageOrder[i]);
        }
        pageOrderLogString.append(".");
        log.finest(pageOrderLogString.toString());
    }

    /**
     * Positive pages pass through unchanged, and negative ones count back from the end: with 10
     * pages, -1 gives 10 and -10 gives 1. -11, or 0, gives 0, which callers reject.
     */
    private int resolvePage(int page, int pageCount) {
        if (page > 0) {
            return page;
        } else {
            if ((page < 0) && ((pageCount + page) >= 0)) {
                return pageCount + 1 + page;
            }
        }
        return 0;
    }

    /**
     * setInput must be called for each section before the matcher getters, which then match that
     * section. parseOrder tries range, factor and page in that order, each as a full match.
     */
    private abstract static class SyntaxMatchers {

        public abstract void setInput(String input);

        public abstract Matcher rangeMatcher();

        public abstract String rangeSeparator();

        public String factorSeparator() {
            return STAR_SEPARATOR;
        }

        public abstract Matcher factorMatcher();

        public abstract Matcher pageMatcher();

        public static SyntaxMatchers create(final String pageOrder, final Log log) {
            // A digit, optional spaces, a dash and a digit anywhere in the order select the legacy
            // syntax, with a warning. So "1-3" is legacy but "1..-3" is not, since there the dash
            // follows a dot.
            if (pageOrder.matches(".*\\d\\s*-\\s*\\d.*")) {
                log.warning("Old page order syntax is deprecated and does not support all features. Use \"..\" instead of \"-\" to indicate ranges. The old syntax may be removed in future versions.");
                return new LegacySyntax();
            }
            return new CurrentSyntax();
        }

    }

    /**
     * Plain non-negative numbers only, with "-" for ranges; no document prefix and no negative
     * pages.
     */
    private static class LegacySyntax extends SyntaxMatchers {

        private static final Pattern DASH_RANGE_PATTERN = Pattern.compile("\\d+[" + DASH_SEPARATOR + "]\\d+");
        private static final Pattern STAR_FACTOR_PATTERN = Pattern.compile("\\d+[" + STAR_SEPARATOR + "]\\d+");
        private static final Pattern SINGLE_PAGE_PATTERN = Pattern.compile("\\d+");

        private Matcher rangeMatcher;
        private Matcher factorMatcher;
        private Matcher pageMatcher;

        @Override
        public void setInput(final String input) {
            rangeMatcher = DASH_RANGE_PATTERN.matcher(input);
            factorMatcher = STAR_FACTOR_PATTERN.matcher(input);
            pageMatcher = SINGLE_PAGE_PATTERN.matcher(input);
        }

        @Override
        public Matcher rangeMatcher() {
            return rangeMatcher;
        }

        @Override
        public Matcher factorMatcher() {
            return factorMatcher;
        }

        @Override
        public Matcher pageMatcher() {
            return pageMatcher;
        }

        @Override
        public String rangeSeparator() {
            return DASH_SEPARATOR;
        }

    }

    /**
     * Each pattern allows an optional "n:" document prefix and an optional minus on each number,
     * with ".." for ranges.
     */
    private static class CurrentSyntax extends SyntaxMatchers {

        private static final Pattern DOT_RANGE_PATTERN = Pattern.compile("(\\d+:)?-?\\d+" + DOT_RANGE_SEPARATOR + "-?\\d+");
        private static final Pattern STAR_FACTOR_PATTERN2 = Pattern.compile("(\\d+:)?-?\\d+[" + STAR_SEPARATOR + "]-?\\d+");
        private static final Pattern SINGLE_PAGE_PATTERN2 = Pattern.compile("(\\d+:)?-?\\d+");

        private Matcher rangeMatcher2;
        private Matcher factorMatcher2;
        private Matcher pageMatcher2;

        @Override
        public void setInput(final String input) {
            rangeMatcher2 = DOT_RANGE_PATTERN.matcher(input);
            factorMatcher2 = STAR_FACTOR_PATTERN2.matcher(input);
            pageMatcher2 = SINGLE_PAGE_PATTERN2.matcher(input);
        }

        @Override
        public Matcher rangeMatcher() {
            return rangeMatcher2;
        }

        @Override
        public Matcher factorMatcher() {
            return factorMatcher2;
        }

        @Override
        public Matcher pageMatcher() {
            return pageMatcher2;
        }

        @Override
        public String rangeSeparator() {
            return DOT_RANGE_SEPARATOR;
        }

    }

}
