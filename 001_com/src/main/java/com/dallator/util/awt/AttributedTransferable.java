package com.dallator.util.awt;

import java.awt.datatransfer.Transferable;
import java.util.Map;

/**
 * Contains a <code>Transferable</code>, that allows to attach arbitrary
 * attributes.
 */
public interface AttributedTransferable extends Transferable {

    /**
     * Returns a collection of transfer properties.
     *
     * @return transfer properties (may be null)
     */
    Map getTransferProperties();
}
