package com.dallator.pdfreactor.support;

import com.dallator.lowagie.text.pdf.PdfReader;
import com.dallator.pdfreactor.Exceptions.PdfMergeException;

import java.io.IOException;

/**
 * A page range of a PDF file that is merged with the rendered output.
 * <p>
 * When instances of this class are created, the {@link #firstPage} and
 * {@link #lastPage} values may lie outside of the document.
 * When {@link #open(DocumentMerger)} is called, those values are clamped to
 * actually existing pages within the document.
 * </p>
 * <p>
 * {@link #pageCount} is {@code -1} until {@link #open(DocumentMerger)}
 * is called, {@code 0} if no document could be loaded, or else the
 * actual (at least one) page count.
 * </p>
 */
public class PdfMergeRange {

  /**
   * The PDF document source, loaded by {@link #open(DocumentMerger)}.
   */
  private PdfReader reader;

  private int firstPage;
  private int lastPage;
  private final int documentIndex;

  /**
   * The number of pages this range contains.
   */
  private int pageCount;

  PdfMergeRange(int documentIndex, int firstPage, int lastPage) {
    this.pageCount = -1;
    this.documentIndex = documentIndex;
    this.firstPage = firstPage;
    this.lastPage = lastPage;
  }

  PdfMergeRange(int documentIndex, int page) {
    this(documentIndex, page, page);
  }

  PdfMergeRange(int documentIndex) {
    // Last page -1 means the last page of the document once it is opened.
    this(documentIndex, 1, -1);
  }

  boolean open(DocumentMerger merger) throws PdfMergeException {
    try {
      reader = merger.loadSource(this.documentIndex, false);
      if (reader == null) {
        this.pageCount = 0;
        return false;
      }

      firstPage = clampPage(firstPage);
      lastPage = clampPage(lastPage);
      // The order of first and last may be reversed; the count is the same either way, for example
      // pages 5 to 2 give 4.
      pageCount = Math.abs(lastPage - firstPage) + 1;
      return true;
    } catch (IOException ex) {
      throw new PdfMergeException("Could not load a merge PDF document: " + toString(), ex);
    }
  }

  private int clampPage(int page) {
    final int numberOfPages = reader.getNumberOfPages();
    if (page < 0) {
      // Negative page numbers count from the end, at least page 1. Pages larger than the document
      // are cut to the last page; zero is not raised to 1.
      page = Math.max(numberOfPages + page + 1, 1);
    }
    return Math.min(page, numberOfPages);
  }

  PdfReader getReader() {
    return reader;
  }

  int getFirstPage() {
    return firstPage;
  }

  int getLastPage() {
    return lastPage;
  }

  int getPageCount() {
    return pageCount;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() +
            "[ Document Index: " + documentIndex + "(" + firstPage + " - " + lastPage + ") ]";
  }
}
