package com.dallator.xml.core.view.image;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.view.gradient.GradientDescriptor;
import com.dallator.xml.core.view.gradient.GradientDirection;
import com.dallator.xml.core.view.gradient.LinearGradient;
import com.dallator.xml.core.view.gradient.RadialGradient;
import com.dallator.xml.core.view.gradient.RadialGradientParser;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;

import java.net.MalformedURLException;
import java.util.List;

/**
 * Turns CSS image values of boxes into images: gradient functions into gradient descriptors,
 * image values (URLs and functions) into images held for a box.
 */
public final class GradientFactory {

  private final ViewRoot root;

  public GradientFactory(ViewRoot root) {
    this.root = root;
  }

  /**
   * Loads the image value into the given holder, or a new one for the box when it is null. Returns
   * null, and unloads the holder, when the value is no image, its URL is invalid or nothing could
   * be loaded.
   */
  public ImageHolder resolveImage(LayoutBox box, ImageHolder holder, ComputedValue source, boolean needsRelayout,
      ImageHolder.ContextType context) {
    if (source != null && (source.isLoadableDestination() || source.isFunction())) {
      try {
        if (holder == null) {
          holder = new ImageHolder(box, context);
        } else {
          holder.unload();
        }
        holder.load(source, needsRelayout);
        return holder.getContent() != null ? holder : null;
      } catch (MalformedURLException e) {
        root.getLogger().resourceWarning(ResourceType.IMAGE, "Image URL %%url%% is invalid", source.toString(), e);
      }
    }
    if (holder != null) {
      holder.unload();
    }
    return null;
  }

  /**
   * @return the gradient of a (repeating) linear or radial gradient function, or null for any
   * other value and for a gradient whose parameters are not valid
   */
  public GradientDescriptor findGradient(LayoutBox box, ComputedValue value) {
    if (value == null || !value.isFunction()) {
      return null;
    }
    CssFunction type = value.getFunctionType();
    ComputedValue[] items = toArray(value.getFunctionParams());
    if (type == null || items == null) {
      return null;
    }
    switch (type) {
      case LINEAR_GRADIENT:
      case RO_LINEAR_GRADIENT:
        return createLinearGradient(box, items, false);
      case REPEATING_LINEAR_GRADIENT:
      case RO_REPEATING_LINEAR_GRADIENT:
        return createLinearGradient(box, items, true);
      case RADIAL_GRADIENT:
      case RO_RADIAL_GRADIENT:
        return createRadialGradient(box, items, false);
      case REPEATING_RADIAL_GRADIENT:
      case RO_REPEATING_RADIAL_GRADIENT:
        return createRadialGradient(box, items, true);
      default:
        return null;
    }
  }

  private static LinearGradient createLinearGradient(LayoutBox box, ComputedValue[] items, boolean repeating) {
    LinearGradient result = new LinearGradient();
    result.setRepeating(repeating);
    // nothing consumed means the parameters are no valid gradient
    return new GradientDirection(items, box, result).measure(0) > 0 ? result : null;
  }

  private static RadialGradient createRadialGradient(LayoutBox box, ComputedValue[] items, boolean repeating) {
    RadialGradient result = new RadialGradient();
    result.setRepeating(repeating);
    return new RadialGradientParser(items, box, result).parse(0) > 0 ? result : null;
  }

  /** The parameters without their separators, null when there are none. */
  private static ComputedValue[] toArray(ComputedValue params) {
    if (params == null) {
      return null;
    }
    List<CssValueExt> list = params.getValueList(true);
    if (list == null) {
      // a single value
      return new ComputedValue[] {params};
    }
    if (list.isEmpty()) {
      return null;
    }
    ComputedValue[] result = new ComputedValue[list.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (ComputedValue) list.get(i);
    }
    return result;
  }
}
