/*
 * Reads clipboard data into a PasteContext for one family of data flavors, keeping an ordered list
 * of accepted flavors and an ordered list of Action2 handlers. transfer takes the Transferable
 * from an ImportRequest, picks a flavor, stores the data, flavor and this handler in a new
 * PasteContext, then runs preTransfer, postTransfer, each handler and doTransfer in that order.
 * The first stage that returns true ends the transfer with null. Subclasses must supply
 * preTransfer and doTransfer, and may override postTransfer and applyHandler.
 */
package com.dallator.edf.clipboard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;

public abstract class FlavorHandler {

  /** the ID of this FlavorHandler */
  private String key;

  /** the user-readable name of this FlavorHandler */
  private String title;

  /** the description of this FlavorHandler */
  private String description;

  /** the tooltip of this FlavorHandler */
  private String tooltip;

  /**
   * Accepted flavors in preference order; every method that adds one first checks
   * DataFlavor.equals, so each flavor appears at most once.
   */
  private ArrayList flavors = new ArrayList();
  /**
   * addHandler keeps duplicates, so a handler added twice runs twice, while the insert methods
   * refuse a handler already listed.
   */
  private ArrayList handlers = new ArrayList();

  /**
   * Create a named FlavorHandler.
   * @param key the internal key of the FlavorHandler
   * @param title the human-readable name of the FlavorHandler
   * @param description the description of the FlavorHandler
   * @param tooltip the tooltip for this FlavorHandler
   */
  public FlavorHandler(String key, String title, String description, String tooltip) {
    this.key = key;
    	this.title = title;
    this.description = description;
    this.tooltip = tooltip;
  }

  public final String getKey() {
    return key;
  }

  public String getTitle() {
    return title;
  }

  public void setDescription(String description) {
    this.description = description;
  }
  public String getDescription() {
    return description;
  }

  public void setTooltip(String tooltip) {
    this.tooltip = tooltip;
  }
  public String getTooltip() {
    return tooltip;
  }

  /**
   * Returns null when the string is null, cannot be parsed (the exception is printed and
   * swallowed) or names a flavor already registered, so null does not say which case occurred.
   */
  public DataFlavor createFlavor(String mimetype) {
    if (mimetype != null) {
      try {
        DataFlavor flavor = new DataFlavor(mimetype);
        if (flavors.contains(flavor)) {
          return null;
        } else {
          flavors.add(flavor);
          return flavor;
        }
      } catch (Throwable ex) {
        ex.printStackTrace();
      }
    }
    return null;
  }

  public void addFlavor(DataFlavor flavor) {
    if ((flavor != null) && !flavors.contains(flavor)) {
      flavors.add(flavor);
    }
  }
  public void removeFlavor(DataFlavor flavor) {
    if (flavor != null) {
      flavors.remove(flavor);
    }
  }
  /**
   * Inserts at the anchor's index: with [A, B], inserting X before B gives [A, X, B]. Returns
   * false for a null argument, a missing anchor or an X already listed.
   */
  public boolean insertFlavorBefore(DataFlavor flavor,
                                  DataFlavor anchor) {
    if ((flavor != null) && (anchor != null)) {
      int index = flavors.indexOf(anchor);
      if ((index != -1) && !flavors.contains(flavor)) {
        flavors.add(index, flavor);
        return true;
      }
    }
    return false;
  }
  /**
   * Same checks, but inserts at index + 1: with [A, B], inserting X after B uses index 2 and gives
   * [A, B, X].
   */
  public boolean insertFlavorAfter(DataFlavor flavor,
                                  DataFlavor anchor) {
    if ((flavor != null) && (anchor != null)) {
      int index = flavors.indexOf(anchor);
      if ((index != -1) && !flavors.contains(flavor)) {
        flavors.add(index + 1, flavor);
        return true;
      }
    }
    return false;
  }
  public int flavorCount() {
    return flavors.size();
  }
  public DataFlavor getFlavor(int index) {
    return (DataFlavor)flavors.get(index);
  }

  public void addHandler(Action2 handler) {
    if (handler != null) {
      handlers.add(handler);
    }
  }
  public void removeHandler(Action2 handler) {
    if (handler != null) {
      handlers.remove(handler);
    }
  }
  public boolean insertHandlerBefore(Action2 handler,
                                     Action2 anchor) {
    if ((handler != null) && (anchor != null)) {
      int index = handlers.indexOf(anchor);
      if ((index != -1) && !handlers.contains(handler)) {
        handlers.add(index, handler);
        return true;
      }
    }
    return false;
  }
  public boolean insertHandlerAfter(Action2 handler,
                                    Action2 anchor) {
    if ((handler != null) && (anchor != null)) {
      int index = handlers.indexOf(anchor);
      if ((index != -1) && !handlers.contains(handler)) {
        handlers.add(index + 1, handler);
        return true;
      }
    }
    return false;
  }
  public int handlerCount() {
    return handlers.size();
  }
  public Action2 getHandler(int index) {
    return (Action2)handlers.get(index);
  }

  public boolean supportsFlavor(DataFlavor flavor) {
    return (flavor != null) ? (FlavorUtils.findFlavor(flavor,
                                                      flavors,
                                                      false) != null) : false;
  }

  /**
   * transfer makes the same FlavorUtils.findBestFlavor call to choose the flavor it reads, so a
   * true result means transfer will read data.
   */
  public boolean supportsTransferable(Transferable transferable) {
    return (FlavorUtils.findBestFlavor(flavors,
                                       transferable,
                                       false) != null);
  }

  /**
   * Returns null when a stage stops processing and the filled context otherwise. With no
   * transferable or no matching flavor it returns a fresh, unfilled PasteContext, so callers must
   * tell null (stopped) from empty (nothing read).
   */
  public PasteContext transfer(ImportRequest project) {
    PasteContext item = new PasteContext();
    Transferable transferable = project.getTransferable();
    if (transferable != null) {
      DataFlavor flavor = FlavorUtils.findBestFlavor(flavors,
                                                     transferable,
                                                     false);
      if (flavor != null) {
        try {
          Object data = transferable.getTransferData(flavor);
          // The context is filled before any stage runs, so every hook and handler can read the
          // data and flavor.
          item.setKit(this);
          item.setFlavor(flavor);
          item.setData(data);
          // The first stage to return true skips all later stages.
          if (preTransfer(project, item)) {
            return null;
          }
          if (postTransfer(project, item)) {
            return null;
          }
          if (runHandlers(project, item)) {
            return null;
          }
          if (doTransfer(project, item)) {
            return null;
          }
        } catch (IOException ex) {
          // Read failures are rethrown unchecked, so transfer declares no checked exceptions.
          throw new RuntimeException(ex);
        } catch (UnsupportedFlavorException ex) {
          throw new RuntimeException(ex);
        }
      }
    }
    return item;
  }

  protected abstract boolean preTransfer(ImportRequest project,
                                             PasteContext item);
  /**
   * Default never stops processing; it runs before the handlers and doTransfer.
   */
  protected boolean postTransfer(ImportRequest project,
                                               PasteContext item) {
    return false;
  }
  /**
   * Stops at the first handler whose applyTo returns true, so later handlers never see the
   * context.
   */
  private boolean runHandlers(ImportRequest project,
                                          PasteContext item) {
    int count = handlers.size();
    for (int i=0; i<count; i++) {
      Action2 handler = (Action2)handlers.get(i);
      if (applyHandler(handler, project, item)) {
        return true;
      }
    }
    return false;
  }
  /**
   * Every handler call goes through here, so a subclass can override how each one is applied.
   */
  protected boolean applyHandler(Action2 handler,
                                             ImportRequest project,
                                             PasteContext item) {
    return handler.applyTo(project, item);
  }
  protected abstract boolean doTransfer(ImportRequest project,
                                          PasteContext item);

}
