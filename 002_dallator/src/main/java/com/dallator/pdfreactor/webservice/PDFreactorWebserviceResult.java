package com.dallator.pdfreactor.webservice;

import com.dallator.pdfreactor.contentobserver.ExceedingContent;

/**
 * This is the return object of the PDFreactor converter.
 *
 */
public class PDFreactorWebserviceResult {
    private byte[] pdf = null;
    private ByteArrayWrapper[] outputArray = null;
    private String error = null;
    private String log = null;
    private ExceedingContent[] exceedingContents = null;
    private int numberOfPages = 0;
    private int numberOfPagesPdf = 0;

    /**
     * Gets the created PDF document.
     * 
     * @return The created PDF document, or <code>null</code> if an error is set.
     */
    public byte[] getPDF() {
        if (hasErrorAndPdf()) {
            return null;
        } else {
            return pdf;
        }
    }

    /**
     * Sets the created PDF document.
     * 
     * @param pdf
     *            The created PDF document.
     */
    public void setPDF(final byte[] pdf) {
        this.pdf = pdf;
    }


    public ByteArrayWrapper[] getOutputArray() {
        return outputArray;
    }

    public void setOutputArray(final ByteArrayWrapper[] outputArray) {
        this.outputArray = outputArray;
    }

    /**
     * Gets the errors that occurred during conversion.
     * 
     * @return The errors that occurred during conversion.
     */
    public String getError() {
        return error;
    }

    /**
     * Sets the errors that occurred during conversion.
     * 
     * @param error
     *            The errors that occurred during conversion.
     */
    public void setError(final String error) {
        this.error = error;
    }

    /**
     * Gets the log messages.
     * 
     * @return The log messages.
     */
    public String getLog() {
        // When an error is set, the PDF bytes hold the log text.
        if (hasErrorAndPdf()) {
            try {
                return new String(pdf, "UTF-8");
            } catch (final Exception e) {
                // ignore.
            }
        }

        return log;
    }

    /**
     * Sets the log messages.
     * 
     * @param log
     *            The log messages.
     */
    public void setLog(final String log) {
        this.log = log;
    }

    public ExceedingContent[] getExceedingContents() {
        return exceedingContents;
    }

    public void setExceedingContents(final ExceedingContent[] exceedingContents) {
        this.exceedingContents = exceedingContents;
    }

    /**
     * Gets the total number of pages.
     * 
     * @return The total number of pages.
     */
    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * Sets the total number of pages.
     * 
     * @param numberOfPages
     *            The total number of pages.
     */
    public void setNumberOfPages(final int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    /**
     * Gets the number of PDF pages.
     * 
     * @return The number of PDF pages.
     */
    public int getNumberOfPagesPDF() {
        return numberOfPagesPdf;
    }

    /**
     * Sets the number of PDF pages.
     * 
     * @param numberOfPagesPdf
     *            The number of PDF pages.
     */
    public void setNumberOfPagesPDF(final int numberOfPagesPdf) {
        this.numberOfPagesPdf = numberOfPagesPdf;
    }

    private boolean hasErrorAndPdf() {
        return error != null && error.length() > 0 && pdf != null && pdf.length > 0;
    }
}
