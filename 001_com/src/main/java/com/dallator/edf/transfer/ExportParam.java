package com.dallator.edf.transfer;

import com.dallator.edf.EditorComponent;
import com.dallator.util.dom.BoundaryContainer;

import org.w3c.dom.Document;

/**
 * Mutable parameter block; release clears all references once the export finishes.
 */
public class ExportParam
{
  private EditorComponent component;
  private Document document;
  /**
   * Selected ranges to export; may be null until set.
   */
  private BoundaryContainer[] ranges;

  /**
   * Assigns a new rich text editor component to this parameter block.
   *
   * @param component The component.
   */
  public void setComponent(EditorComponent component)
  {
    this.component = component;
  }

  /**
   * Retrieves the current component assigned to this parameter block.
   *
   * @return The component.
   */
  public EditorComponent getComponent()
  {
    return component;
  }

  /**
   * Assigns a new source document to this parameter block.
   *
   * @param document The document.
   */
  public void setDocument(Document document)
  {
    this.document = document;
  }

  /**
   * Returns the current source document.
   *
   * @return The document.
   */
  public Document getDocument()
  {
    return document;
  }

  /**
   * Assigns a new list of selected ranges.
   *
   * @param ranges The list of selected ranges.
   */
  public void setRanges(BoundaryContainer[] ranges)
  {
    this.ranges = ranges;
  }

  /**
   * Retrieves the current list of ranges.
   *
   * @return The list of ranges.
   */
  public BoundaryContainer[] getRanges()
  {
    return ranges;
  }

  /**
   * Removes any references to internal objects.
   */
  public void release()
  {
    component = null;
    document = null;
    ranges = null;
  }
}
