package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Implementation of the {@link Transferable} interface that provides string data
 * with a configurable mime type.
 *
 */
public class StringTransferable implements Transferable {
	
	/** The text to transfer. */
	private String text;
	
	/** The text's mime / sub type. */
	private String mimeType;
	
	/** The flavor of this transferable. */
	private DataFlavor flavor;

	/**
	 * Creates a new Instance with the given text and the default
	 * mime type "text/plain".
	 * 
	 * @param text The text.
	 */
	public StringTransferable(String text) {
		this(text, "text/plain");
	}
	
	/**
	 * Creates a new Instance with a given text and a given mime / sub 
	 * type.
	 * 
	 * @param text The text.
	 * @param mimeType The mime sub type.
	 */
	public StringTransferable(String text, String mimeType) {
		// Null text becomes an empty string, and a null or blank mime type falls back to
		// "text/plain", so the flavor is always built from a non-empty type.
		this.text = textOrEmpty(text);
		this.mimeType = validMimeType(mimeType);
	}
	
	/** @return The text. */
	public String getText() {
		return text;
	}
	
	/** @return The text's mime / sub type. */
	public String getMimeType() {
		return mimeType;
	}
	
	/** @see java.awt.datatransfer.Transferable#getTransferData(DataFlavor) */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (!isDataFlavorSupported(flavor)) {
			throw new UnsupportedFlavorException(flavor);
		} 
		return text;
	}

	/** @see java.awt.datatransfer.Transferable#getTransferDataFlavors() */
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{createFlavor()};
	}

	/** @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor) */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// The flavor is created lazily once and reused for comparisons, while
		// getTransferDataFlavors builds a new one on each call.
		if (flavor != null) {
			if (this.flavor == null) {
				this.flavor = createFlavor();
			}
			return this.flavor.equals(flavor);
		}
		return false;
	}
	
	private String textOrEmpty(String text) {
		if (text != null) {
			return text;
		}
		return "";
	}
	
	private String validMimeType(String mimeType) {
		if (mimeType != null) {
			String type = mimeType.trim();
			if (type.length() > 0) {
				return type;
			}
		}
		return "text/plain";
	}
	
	private DataFlavor createFlavor() {
		// The representation class is fixed to String to match getTransferData; the mime type is
		// also used as the human-readable name.
		return new DataFlavor(mimeType + "; class=java.lang.String", mimeType);		
	}
	
}
