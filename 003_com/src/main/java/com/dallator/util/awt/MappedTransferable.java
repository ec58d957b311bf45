package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

/**
 * Implements a <CODE>Transferable</CODE> that is a proxy for another <CODE>
 * Transferable</CODE> and carries a data map, merged from the map of the
 * proxied transferable (if it provides one) and the map passed to the
 * constructor.
 */
public final class MappedTransferable
        implements MapSource {

    private final Transferable transferable;
    private final Map dataMap;

    /**
     * Create a new mapped <CODE>Transferable</CODE>.
     * @param transferable the transferable
     * @param dataMap the data map
     */
    public MappedTransferable(final Transferable transferable, final Map dataMap) {
        this.transferable = transferable;
        // If the proxied transferable is a MapSource with a non-null map, the constructor's
        // entries are written into that very map, so it is changed and the constructor's values
        // win on duplicate keys.
        this.dataMap = mergeMaps(transferable, dataMap);
    }

    @Override
    public Object getTransferData(final DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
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
            // Without a proxied transferable this returns null, not an empty array.
            return null;
        }
    }

    @Override
    public boolean isDataFlavorSupported(final DataFlavor flavor) {
        if (transferable != null) {
            return transferable.isDataFlavorSupported(flavor);
        } else {
            return false;
        }
    }

    @Override
    public Map getDataMap() {
        return dataMap;
    }

    private Map mergeMaps(final Transferable transferable, final Map dataMap) {
        // A proxied object that is not a MapSource, or that returns a null map, leaves the given
        // map in use as is, possibly null.
        if (transferable instanceof MapSource) {
            final Map result = ((MapSource) transferable).getDataMap();
            if (result != null) {
                if (dataMap != null) {
                    result.putAll(dataMap);
                }
                return result;
            } else {
                return dataMap;
            }
        }
        return dataMap;
    }
}
