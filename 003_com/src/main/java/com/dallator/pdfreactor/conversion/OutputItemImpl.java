package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.Exceptions.OutputException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.OutputItem;
import com.dallator.pdfreactor.OutputItemGroup;
import com.dallator.pdfreactor.events.Callback;
import com.dallator.pdfreactor.events.OutputStreamProvider;
import com.dallator.util.TextUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Internal Implementation of the {@link OutputItem}.
 *
 */
public class OutputItemImpl implements OutputItem {
	private final int index;
	private final int itemNumber;
	private final int itemCount;
	private final String fileExtension;
	private final OutputItemGroup group;
	private OutputStream outputStream;
	private BufferedOutputStream bufferedStream;
	private boolean keepOpen = false;
	private Callback callback = null;
	private boolean inCallback = false;

	/*
	 * A BufferedOutputStream, which may prevent closing of the wrapped 
	 * OutputStream.
	 */
	class KeepOpenOutputStream extends BufferedOutputStream {

		/** Whether to keep the underlying stream open */
		boolean keepOpen = false;

		/**
		 * The keepOpen flag is fixed here. close() then either closes the wrapped stream or only
		 * flushes it, leaving the wrapped stream open.
		 */
		KeepOpenOutputStream(OutputStream outputStream, int bufferSize, boolean keepOpen) {
			super(outputStream, bufferSize);
			this.keepOpen = keepOpen;
		}

		@Override
		public void close() throws IOException {
			if (this.keepOpen) {
				super.flush();
			} else {
				super.close();
			}
		}
	}

	/**
	 * Creates a new OutputItem.
	 * 
	 * @param streamProvider Provider to supply {@link OutputStream}s to write to.
	 * @param index Index in group.
	 * @param itemNumber The item number of the output item.
	 * @param itemCount The total count of output items.
	 * @param fileExtension Intended file extension of this output item.
	 * @param group The group this output item belongs to.
	 * @throws PDFreactorException if the provider fails or returns no OutputStream
	 */
	public OutputItemImpl(OutputStreamProvider streamProvider, int index, int itemNumber, int itemCount, String fileExtension, OutputItemGroup group) throws PDFreactorException {
		this.index = index;
		this.itemNumber = itemNumber;
		this.itemCount = itemCount;
		this.fileExtension = fileExtension;
		this.group = group;
		
		OutputStream out = null;
		BufferedOutputStream bstream = null;
		try {
			// The provider receives this item before the streams are set. It may read the index,
			// numbers, extension and group, but getOutputStream() still returns null.
			out = streamProvider.provide(this);
		} catch (Exception e) {
			// Any provider failure is rethrown as an OutputException that keeps the cause.
			throw new OutputException("cannot create OutputStream (" + e.getMessage() + ")", e);
		}
		if (out != null) {
			// 1 MiB buffer
			bstream = new KeepOpenOutputStream(out, 1048576, isKeepOpen());
		} else {
			throw new OutputException("passed function returns null OutputStream");
		}
		// Streams are assigned only after a non-null stream was obtained, so a constructed item
		// always has both.
		setBufferedStream(bstream);
		setOutputStream(out);
	}

	boolean isInCallback() {
		return this.inCallback;
	}

	void setInCallback(boolean inCallback) {
		this.inCallback = inCallback;
	}

	/**
	 * A missing callback is a no-op. Exceptions from the callback are wrapped. The inCallback flag
	 * is not set here; the caller must set it around this call.
	 */
	void invokeCallback() throws PDFreactorException {
		if (callback != null) {
			try {
				callback.call(this);
			} catch (Exception e) {
				throw new OutputException("Callback Exception:" + (e!=null?" ("+e.getMessage()+")":""), e);
			}
		}
	}

	BufferedOutputStream getBufferedStream() {
		return bufferedStream;
	}

	public void setBufferedStream(BufferedOutputStream outputStream) throws PDFreactorException {
		if (outputStream == null) {
			throw new OutputException("Provided OutputStream is null.");
		}
		this.bufferedStream = outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		// The stream must not change while a callback runs. The same rule applies to replacing the
		// callback itself.
		if (isInCallback()) {
			throw new IllegalStateException("Cannot set OutputStream inside a Callback.");
		}
		this.outputStream = outputStream;
	}

	/** {@inheritDoc} */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	/** {@inheritDoc} */
	public String getFileExtension() {
		return fileExtension;
	}

	/** {@inheritDoc} */
	public String getPaddedItemNumber(int maxDigits) {
		return TextUtils.pad(Integer.toString(itemNumber), maxDigits, '0', true);
	}

	/** {@inheritDoc} */
	public String getPaddedItemNumber() {
		// The width is the digit count of itemCount, so item 7 of 120 is padded to three
		// characters.
		return TextUtils.pad(Integer.toString(itemNumber), String.valueOf(itemCount).length(), '0', true);
	}

	/** {@inheritDoc} */
	public int getIndex() {
		return index;
	}

	/** {@inheritDoc} */
	public int getItemNumber() {
		return itemNumber;
	}

	/** {@inheritDoc} */
	public int getItemCount() {
		return itemCount;
	}

	/** {@inheritDoc} */
	public void setKeepOpen(boolean value) {
		this.keepOpen = value;
	}

	/** {@inheritDoc} */
	public boolean isKeepOpen() {
		return keepOpen;
	}

	/** {@inheritDoc} */
	public void setCallback(Callback callback) {
		if (isInCallback()) {
			throw new IllegalStateException("Cannot set a Callback inside a Callback.");
		}
		this.callback = callback;
	}

	/** {@inheritDoc} */
	public OutputItemGroup getGroup() {
		return group;
	}
}
