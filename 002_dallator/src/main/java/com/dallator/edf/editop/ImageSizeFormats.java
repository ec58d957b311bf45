package com.dallator.edf.editop;

import com.dallator.edf.format.AttributeFormat;
import com.dallator.edf.format.CssFormatConverter;
import com.dallator.edf.format.FormatBase;
import com.dallator.edf.format.FormatMapper;
import com.dallator.edf.format.FormatRule;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.format.PropertyFormat;
import com.dallator.util.dom.NodeUtils;

import java.util.List;

import org.w3c.dom.Node;

/**
 * Collects the formats used to set the width or height of a Node, with
 * special handling of images.
 */
public class ImageSizeFormats
{
  private boolean enabled = true;

  /**
   * Sets if image dimension formats should be used for images when
   * formatting their size.
   * 
   * @param enabled
   *          Will use image dimension formats if <code>true</code>.
   */
  public final void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Tests if image dimension formats are used for images when formatting
   * their size.
   * 
   * @return <code>true</code> if current setting will cause image dimension
   *         formats to be used, <code>false</code> otherwise.
   */
  public final boolean isEnabled()
  {
    return enabled;
  }

  /**
   * Collects the applicable width formats for the given value,
   * considering the properties of the Node to format.
   * 
   * @param element
   *          Node that will be formatted.
   * @param value
   *          Value to be set.
   * @param formats
   *          List to store the resulting FormatValues in.
   */
  public void addWidthFormats(Node element, String value, List formats)
  {
    if (element != null && value != null) {
      // With the image handling disabled, images are treated like any other node.
      if (enabled && isImage(element)) {
        addFormat(
          new FormatRule(
            new PropertyFormat("width"),
            new CssFormatConverter(
              new AttributeFormat("width"))),
          value,
          formats);
        addFormat(FormatRule.forTextAny("width"), value, formats);
      }
      else {
        addFormat(FormatRule.forText("width"), value, formats);
        addFormat(FormatRule.forPatternAnyValue("width"), value, formats);
      }
    }
  }

  /**
   * Collects the applicable height formats for the given value,
   * considering the properties of the Node to format.
   * 
   * @param element
   *          Node that will be formatted.
   * @param value
   *          Value to be set.
   * @param formats
   *          List to store the resulting FormatValues in.
   */
  public void addHeightFormats(Node element, String value, List formats)
  {
    if (element != null && value != null) {
      if (enabled && isImage(element)) {
        addFormat(
          new FormatRule(
            new PropertyFormat("height"),
            new CssFormatConverter(
              new AttributeFormat("height"))),
          value,
          formats);
        addFormat(FormatRule.forTextAny("height"), value, formats);
      }
      else {
        addFormat(FormatRule.forText("height"), value, formats);
        addFormat(FormatRule.forPatternAnyValue("height"), value, formats);
      }
    }
  }

  private boolean isImage(Node element)
  {
    // Compared without case, so "IMG" in HTML-style documents also counts as an image.
    String name = NodeUtils.getLocalName(element);
    return (name.equalsIgnoreCase("img"));
  }

  /**
   * Rules that yield no value are left out, so the list can grow by fewer entries than calls.
   */
  private void addFormat(FormatRule format, String value, List list)
  {
    FormatValue fValue = resolveFormat(format, value);
    if (fValue != null) {
      list.add(fValue);
    }
  }

  /**
   * Creates the FormatValue out of the given rule and input value.
   * 
   * @param format
   *          FormatRule to use as prototype.
   * @param value
   *          String to produce the FormatValue from.
   * @return FormatValue resulting from the given prototype and value input,
   *         <code>null</code> if the rule yields none.
   */
  private FormatValue resolveFormat(FormatRule format, String value)
  {
    if (format != null) {
      FormatBase matcher = format.getMatcher();
      if (matcher != null) {
        FormatMapper conv = format.getValueRule();
        if (conv != null) {
          // The value rule maps the matcher's result; the raw matcher result is returned only when
          // the rule has none.
          return conv.map(matcher.fromValue(value));
        }
        return matcher.fromValue(value);
      }
    }

    return null;
  }
}
