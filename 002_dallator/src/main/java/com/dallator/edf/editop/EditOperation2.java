package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.util.Strings;

import org.w3c.dom.ranges.Range;

/**
 * Base class for operations that create a {@link RangeScanner} and
 * describe ranges for reporting purposes.
 */
public abstract class EditOperation2 {

  /**
   * The editor kit used to describe ranges.
   */
  private XMLEditorKit editorKit;

  /**
   * The operation name.
   */
  private String name;

  /**
   * Creates a new operation for the given editor kit and operation name.
   * 
   * @param editorKit
   *          the editor kit to perform this operation on.
   * @param name
   *          the operation name.
   */
  public EditOperation2(XMLEditorKit editorKit, String name) {
    this.editorKit = editorKit;
    this.name = name;
  }

  /**
   * Creates the result object of this operation.
   */
  public abstract RangeScanner createChange();

  /**
   * Gets the operation name.
   * 
   * @return the operation name.
   */
  public String getName() {
    return name;
  }

  /**
   * Returns a textual description for the nodes within the given range for
   * reporting purposes.
   * 
   * @param obj
   *          the object to get a description for.
   * @return a textual description of the object's type and content if
   *         applicable.
   */
  public String describe(Object obj) {

    // Non-range objects, and ranges with neither content nor name, are described as "Unknown
    // Element".
    if (obj instanceof Range) {
      Range range = (Range) obj;

      // Return presentable content if available.
      String content = editorKit.getPresentableContent(range);
      // Presentable content is preferred to the element name, and empty strings count as missing.
      if (Strings.isNotEmpty(content))
        return content;

      // Return otherwise presentable name.
      String name = editorKit.getPresentableName(range);
      if (Strings.isNotEmpty(name))
        return name;
    }

    return "Unknown Element";
  }

}
