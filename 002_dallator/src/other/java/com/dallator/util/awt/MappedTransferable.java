/*
 * Wraps a Transferable with an attribute map, passing every flavor and data call to the wrapped
 * object and answering null, null or false when it is null.
 */
package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

public final class MappedTransferable implements MapTransferable {

	private final Transferable transferable;
	private final Map map;

	public MappedTransferable(Transferable transferable, Map map) {
		this.transferable = transferable;
		this.map = mergeMaps(transferable, map);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (transferable != null) {
			return transferable.getTransferData(flavor);
		} else {
			return null;
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		if (transferable != null) {
			return transferable.getTransferDataFlavors();
		} else {
			return null;
		}
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (transferable != null) {
			return transferable.isDataFlavorSupported(flavor);
		} else {
			return false;
		}
	}

	@Override
	public Map getAttributes() {
		return map;
	}

	/**
	 * If the wrapped object already has a non-null attribute map, the given entries are copied
	 * into that same map and it is returned. The given map therefore wins on duplicate keys, and
	 * the wrapped object's map is changed. Otherwise the given map is used as it is.
	 */
	private Map mergeMaps(Transferable transferable, Map map) {
		if (transferable instanceof MapTransferable) {
			Map mapTransferMap = ((MapTransferable) transferable).getAttributes();
			if (mapTransferMap != null) {
				if (map != null) {
					mapTransferMap.putAll(map);
				}
				return mapTransferMap;
			}
		}
		return map;
	}

}
