/*
 * Carries the inputs of one import: the target editor component, the transferable to read and an
 * untyped property map. ImportFlavor.transformTransferData reads the transferable and requires it
 * to be set before the call.
 */
package com.dallator.edf.transfer;

import com.dallator.edf.EditorComponent;

import java.awt.datatransfer.Transferable;
import java.util.Map;

/**
 * The import param defines common params necessary to import.
 *
 */
public class ImportParam {
    private EditorComponent component;
    private Transferable transferable;
    private Map properties;

    public void setComponent(EditorComponent component) {
        this.component = component;
    }

    public EditorComponent getComponent() {
        return component;
    }

    public void setTransferable(Transferable transferable) {
        this.transferable = transferable;
    }

    public Transferable getTransferable() {
        return transferable;
    }

    public void setProperties(Map properties) {
        this.properties = properties;
    }

    public Map getProperties() {
        return properties;
    }

    /**
     * Drops all three references; after this every getter returns null.
     */
    public void release() {
        component = null;
        transferable = null;
        properties = null;
    }
}
