package com.dallator.edf.transfer;

/**
 * Base export flavor; subclasses override transformDocumentRanges to produce data.
 */
public abstract class ExportFlavor
{
  private String flavorId;
  private String mimeType;
  private String humanName;
  private String description;

  /**
   * Initializes a new instance of the <code>ExportFlavor</code> class.
   *
   * @param flavorId    The identifier of this flavor.
   * @param mimeType    The mime type.
   * @param humanName   The human readable name.
   * @param description The description.
   */
  public ExportFlavor(String flavorId, String mimeType, String humanName, String description)
  {
    super();
    this.flavorId = flavorId;
    this.mimeType = mimeType;
    this.humanName = humanName;
    this.description = description;
  }

  /**
   * Returns the identifier of this <code>ExportFlavor</code>.
   *
   * @return The identifier.
   */
  public final String getId()
  {
    // Final, so the id used for lookups cannot be redefined by subclasses.
    return flavorId;
  }

  /**
   * Gets the mime type of the document identified by this <code>ExportFlavor</code>.
   *
   * @return The mime type.
   */
  public String getMimeType()
  {
    return mimeType;
  }

  /**
   * Changes the human readable name of this <code>ExportFlavor</code>.
   *
   * @param name The human readable name.
   */
  public void setHumanPresentableName(String name)
  {
    this.humanName = name;
  }

  /**
   * Returns the human readable name.
   *
   * @return The human readable name.
   */
  public String getHumanPresentableName()
  {
    return humanName;
  }

  /**
   * Changes the description of this <code>ExportFlavor</code>.
   *
   * @param description The description.
   */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /**
   * Returns the internal description.
   *
   * @return The description.
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * Transforms the exported document ranges into transfer data.
   *
   * @param exportParam The export parameter.
   * @return The transfer data, <code>null</code> by default.
   */
  public Object transformDocumentRanges(ExportParam exportParam)
  {
    return null;
  }
}
