package com.dallator.util.awt;

import java.awt.datatransfer.Transferable;
import java.util.Map;

/**
 * A transferable that carries a map of additional data besides its flavors.
 */
public interface MapSource extends Transferable {

    /**
     * @return the data map, may be <code>null</code>
     */
    Map getDataMap();
}
