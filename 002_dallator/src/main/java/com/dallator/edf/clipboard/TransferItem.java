package com.dallator.edf.clipboard;

/**
 * The base class for the "items" that describe clipboard content.
 * @see ExportProcessor
 */
public abstract class TransferItem {

  /** the internal id of this item */
  private String name;

  /** the mime type of this item */
  private String mimeType;

  /** the label of this item */
  private String label;

  /** The description of this item */
  private String description;

  /**
   * Create an item holding a specific type of data.
   * @param name the internal id of this item
   * @param mimeType the mime type of this item
   * @param label the label of this item
   * @param description the description of this item
   */
  public TransferItem(String name, String mimeType,
                         String label, String description) {
    this.name = name;
    // Must be a MIME type DataFlavor can parse, or building the bundle throws
    // IllegalArgumentException.
    this.mimeType = mimeType;
    // Used as the human-presentable name of the exported flavor.
    this.label = label;
    this.description = description;
  }


  /**
   * Get the ID of this item
   * @return the ID of this item
   */
  public final String getName() {
    return name;
  }
  /**
   * Get the mime type of this item
   * @return the mime type of this item
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * Update the label this item
   * @param label the label this item
   */
  public void setLabel(String label) {
    this.label = label;
  }
  /**
   * Get the label this item
   * @return the label this item
   */
  public String getLabel() {
    return label;
  }

  /**
   * Update the description of this item
   * @param description the description of this item
   */
  public void setDescription(String description) {
    this.description = description;
  }
  /**
   * Get the description of this item
   * @return the description of this item
   */
  public String getDescription() {
    return description;
  }

  /**
   * Default yields null, which makes TransferableData leave this item out of the bundle;
   * subclasses override to supply data.
   */
  public Object extractData(ExportContext context) {
    return null;
  }

}
