package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

/**
 * A wrapper Class to merge data from any given {@link Transferable} Object with
 * a given dataMap to one {@link MappedTransferable}.
 * 
 */
public final class MappedTransferableWrapper implements MapSource {

	private final Transferable transferable;

	private final Map dataMap;
	
	/**
	 * Creates a new Instance.
	 * 
	 * @param transferable The original Transferable which data should be merged.
	 * @param dataMap The dataMap to show up in the dataMap accessor method.
	 */
	public MappedTransferableWrapper(Transferable transferable, Map dataMap) {
		this.transferable = transferable;
		this.dataMap = mergeMaps(transferable, dataMap);
	}
	
	/** @see java.awt.datatransfer.Transferable#getTransferData(DataFlavor) 
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		// Without a wrapped transferable the wrapper offers no flavors and no data, only its map.
		if (transferable != null) 
			return transferable.getTransferData(flavor);
		return null;
	}

	/** @see java.awt.datatransfer.Transferable#getTransferDataFlavors() 
	 */
	public DataFlavor[] getTransferDataFlavors() {
		if (transferable != null) 
			return transferable.getTransferDataFlavors();
		return null;
	}

	/** @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
	 */
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (transferable != null) 
			return transferable.isDataFlavorSupported(flavor);
		return false;
	}

	/** @see com.dallator.util.awt.MappedTransferable#getDataMap() 
	 */
	public Map getDataMap() {
		return dataMap;
	}

	/*
	 * Adds the given data to the source's data map, if it has one; otherwise the given data is used alone.
	 */
	private Map mergeMaps(Transferable sourceTransferable, Map rawData) {
		if (sourceTransferable instanceof MapSource) {
			Map curDataMap = ((MapSource)sourceTransferable).getDataMap();
			if (curDataMap != null) {
				if (rawData != null) {
					// The source's own map is modified in place, so the added entries also show up
					// in the wrapped transferable and in any other holder of that map.
					curDataMap.putAll(rawData);
				} 
				return curDataMap;
			}
		}
		// Without a mapped source, or if it has no map, the given map is used directly and may be
		// null.
		return rawData;
	}

}
