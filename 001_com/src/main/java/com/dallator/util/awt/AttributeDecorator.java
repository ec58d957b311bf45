/*
 * Wraps a Transferable so it carries a property map. Data and flavor queries are forwarded to the
 * wrapped object, and answer null or false when it is null. getTransferProperties returns the map
 * built once in the constructor.
 */
package com.dallator.util.awt;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.Map;

public final class AttributeDecorator implements AttributedTransferable {
  private final Transferable transferable;
  private final Map transferProperties;


  public AttributeDecorator(Transferable src, Map properties) {
    transferable = src;
    transferProperties = mergeProperties(src, properties);
  }

  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
    if (transferable != null) {
      return transferable.getTransferData(flavor);
    } else {
      return null;
    }
  }

  public DataFlavor[] getTransferDataFlavors() {
    if (transferable != null) {
      return transferable.getTransferDataFlavors();
    } else {
      return null;
    }
  }

  public boolean isDataFlavorSupported(DataFlavor flavor) {
    if (transferable != null) {
      return transferable.isDataFlavorSupported(flavor);
    } else {
      return false;
    }
  }

  public Map getTransferProperties() {
    return transferProperties;
  }

  private Map mergeProperties(Transferable src, Map properties) {
    if (src instanceof AttributedTransferable) {
      Map targetProperties = ((AttributedTransferable) src).getTransferProperties();
      if (targetProperties != null) {
        if (properties != null) {
          // Merges into the source's own map, so the source sees the new entries and the given
          // properties override existing keys; that same map object is returned.
          targetProperties.putAll(properties);
        }
        return targetProperties;
      } else {
        return properties;
      }
    } else {
      return properties;
    }
  }
}
