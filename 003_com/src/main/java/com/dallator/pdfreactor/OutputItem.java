package com.dallator.pdfreactor;

import com.dallator.pdfreactor.events.Callback;

import java.io.OutputStream;

/**
 * One result of a conversion. getIndex() is zero-based and getItemNumber() is one-based, so the
 * item number is always the index plus 1. Without an argument, getPaddedItemNumber() pads to the
 * digit count of getItemCount(): 12 items give "01" to "12", while 9 items give "1" to "9". The
 * stream from getOutputStream() is closed by the conversion unless setKeepOpen(true) was called.
 */
public interface OutputItem {

    /**
     * Returns the {@link OutputStream} that was created to write the output for
     * this item into.
     *
     * @return The {@link OutputStream} used to write the output.
     */
    OutputStream getOutputStream();


    /**
     * Returns the index of this item in the list of output results. For example,
     * if this result is the 6th page in a document, the index would be 5.
     *
     * @return The index of the item in the convert group.
     */
    int getIndex();


    /**
     * Returns the file extension which can be used to persist the result, e.g.
     * "pdf", "png", "log". The extension is not prefixed with a dot.
     *
     * @return The file extension appropriate for the result.
     */
    String getFileExtension();


    /**
     * Returns the number of this item in the list of all results, starting with 1,
     * padded with leading zeros.
     *
     * @param minDigits
     *         The minimum length of the string. If the number has less
     *         digits, the result will be padded with leading zeros.
     * @return The item number formatted as a string, e.g. "05" for the 5th page.
     */
    String getPaddedItemNumber(int minDigits);


    /**
     * Returns the number of this item in the list of all results, starting with 1. The
     * number will be padded with leading zeros if the total number of items in the group
     * consists of more than 1 digit. For example, if there are 2 items, the first one will
     * be numbered "1", but if there are 12 items, the first one will be numbered "01".
     *
     * @return The item number formatted as a string.
     */
    String getPaddedItemNumber();


    /**
     * Returns the number of this item in the list of all results, starting with 1. For
     * example, the index of the 5th item is 4, and the {@code getItemNumber()} call
     * returns 5.
     *
     * @return The item number.
     */
    int getItemNumber();


    /**
     * Returns the total number of items in the group to which this item belongs. For example,
     * for the page result with the index 5 (the 6th page) of a document with 10 pages,
     * the {@code getItemCount()} call will return 10.
     *
     * @return The number of items in the convert group.
     */
    int getItemCount();


    /**
     * Specifies whether the item's stream should be closed by the API, or whether it is
     * kept open. If {@code true}, the output {@link OutputStream} will not be closed
     * automatically by the conversion process.
     *
     * @param keepOpen Whether to keep the stream open, or close it.
     * @see #getOutputStream()
     */
    void setKeepOpen(boolean keepOpen);


    /**
     * Returns whether the item's stream is kept open.
     *
     * @return {@code true}, if the {@link OutputStream} is not closed by the conversion
     * process.
     * @see #getOutputStream()
     */
    boolean isKeepOpen();


    /**
     * Sets a callback for this {@link OutputItem}.
     *
     * @param callback The {@link Callback} to be notified in the conversion process.
     * @see Callback
     */
    void setCallback(Callback callback);


    /**
     * Retrieves the group in which this item belongs.
     *
     * @return The group identifier to which this item belongs.
     * @see OutputItemGroup
     */
    OutputItemGroup getGroup();

}
