/*
 * Describes a run of pages taken from one document, identified by its index, as first and last
 * page numbers plus a repetition count; the three static factories are the only way to build one.
 */
package com.dallator.pdfreactor.conversion;

public class PdfDocumentRange {

	private final int documentIndex;
	private int firstPageNum;
	private int lastPageNum;
	private int repetitions;

	private PdfDocumentRange(int documentIndex, int firstPageNum, int lastPageNum, int repetitions) {
		this.documentIndex = documentIndex;
		this.firstPageNum = firstPageNum;
		this.lastPageNum = lastPageNum;
		this.repetitions = repetitions;
	}

	/**
	 * A single page is stored as a range whose first and last page are equal, with one repetition.
	 */
	static PdfDocumentRange singlePage(int documentIndex, int pageNum) {
		return new PdfDocumentRange(documentIndex, pageNum, pageNum, 1);
	}

	static PdfDocumentRange pageRange(int documentIndex, int firstPageNum, int lastPageNum) {
		return new PdfDocumentRange(documentIndex, firstPageNum, lastPageNum, 1);
	}

	/**
	 * Same one-page range as singlePage, but emitted the given number of times.
	 */
	static PdfDocumentRange repeatedPage(int documentIndex, int pageNum, int repetitions) {
		return new PdfDocumentRange(documentIndex, pageNum, pageNum, repetitions);
	}

	int getFirstPageNum() {
		return this.firstPageNum;
	}

	int getLastPageNum() {
		return this.lastPageNum;
	}

	int getDocumentIndex() {
		return this.documentIndex;
	}

	int getRepetitions() {
		return this.repetitions;
	}

	@Override
	public String toString() {
		return "PdfDocumentRange [documentIndex=" + documentIndex + ", firstPageNum=" + firstPageNum + ", lastPageNum="
				+ lastPageNum + ", repetitions=" + repetitions + "]";
	}
}
