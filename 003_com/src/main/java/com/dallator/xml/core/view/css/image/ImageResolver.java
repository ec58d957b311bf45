/*
 * Turns CSS image values into drawable objects for a box. resolve loads a URL or function value
 * into a CssImage, reusing and unloading any previous instance. createGradient builds linear or
 * radial gradient descriptors from gradient functions by copying the parameters into an array and
 * handing them to the matching parser, which fills the descriptor.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.ResourceType;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.gradient.GradientDescriptor;
import com.dallator.xml.core.view.css.gradient.LinearGradient;
import com.dallator.xml.core.view.css.gradient.LinearGradientParser;
import com.dallator.xml.core.view.css.gradient.RadialGradientDescriptor;
import com.dallator.xml.core.view.css.gradient.RadialGradientParser;

import java.net.MalformedURLException;

public class ImageResolver {

  private final ViewRoot settings;

  public ImageResolver(ViewRoot viewSettings) {
    settings = viewSettings;
  }

  /**
   * Only loadable destinations and function values are loaded, and the image is returned only if
   * it ends up with a non-null image. A malformed URL is logged as a resource warning and, like
   * any other value that is not loaded, leaves the passed image unloaded and returns null.
   */
  public CssImage resolve(BlockBox box, CssImage image, CSSValueImpl srcUrl, boolean isImage, CssImage.RenderContext renderContext) {
    if (srcUrl.isLoadableDestination() || srcUrl.isFunction()) {
      try {
        // A fresh CssImage is made only when none is passed; an existing one is emptied before it
        // is reloaded.
        if (image == null) {
          image = new CssImage(box, renderContext);
        } else {
          image.unload();
        }
        image.load(srcUrl, isImage);
        return image.getImage() != null ? image : null;
      } catch (MalformedURLException e) {
        settings.getLog().resourceWarning(ResourceType.IMAGE, "Image URL %%url%% is invalid", srcUrl.toString(), e);
      }
    }
    if (image != null) {
      image.unload();
    }
    return null;
  }

  /**
   * Each gradient kind accepts its name with or without the -ro- prefix. Null input, non-function
   * values, unknown names or empty parameters give null.
   */
  public GradientDescriptor createGradient(BlockBox box, CSSValueImpl srcUrl) {
    GradientDescriptor result = null;
    if (srcUrl != null && srcUrl.isFunction()) {
      String functionName = srcUrl.getFunctionName();
      CSSValueImpl functionParams = srcUrl.getFunctionParams();
      if (functionName != null && functionParams != null && functionParams.getLength() > 0) {
        if (functionName.equals("-ro-linear-gradient") || functionName.equals("linear-gradient")) {
          result = createLinearGradient(box, functionParams, false);
        } else if (functionName.equals("-ro-radial-gradient") || functionName.equals("radial-gradient")) {
          result = createRadialGradient(box, functionParams, false);
        } else if (functionName.equals("-ro-repeating-linear-gradient") || functionName.equals("repeating-linear-gradient")) {
          result = createLinearGradient(box, functionParams, true);
        } else if (functionName.equals("-ro-repeating-radial-gradient") || functionName.equals("repeating-radial-gradient")) {
          result = createRadialGradient(box, functionParams, true);
        }
      }
    }
    return result;
  }

  /**
   * The gradient is returned only when parsing from index 0 reports a positive result; otherwise
   * the partly filled descriptor is dropped.
   */
  private LinearGradient createLinearGradient(BlockBox box, CSSValueImpl func, boolean isRepeating) {
    CSSValueImpl[] items = toArray(func);
    if (items != null) {
      LinearGradient result = new LinearGradient();
      result.setRepeating(isRepeating);
      LinearGradientParser gradientParser = new LinearGradientParser(items, box, result);
      if (gradientParser.parseLinear(0) > 0) {
        return result;
      }
    }
    return null;
  }

  /**
   * Works like the linear case, using the radial parser.
   */
  private RadialGradientDescriptor createRadialGradient(BlockBox box, CSSValueImpl func, boolean isRepeating) {
    CSSValueImpl[] items = toArray(func);
    if (items != null) {
      RadialGradientDescriptor result = new RadialGradientDescriptor();
      result.setRepeating(isRepeating);
      RadialGradientParser gradientParser = new RadialGradientParser(items, box, result);
      if (gradientParser.parseRadial(0) > 0) {
        return result;
      }
    }
    return null;
  }

  /**
   * Null or empty lists give null, which both gradient builders treat as failure.
   */
  private CSSValueImpl[] toArray(CSSValueImpl list) {
    if (list != null) {
      int length = list.getLength();
      if (length > 0) {
        CSSValueImpl[] result = new CSSValueImpl[length];
        for (int i = 0; i < length; i++) {
          result[i] = (CSSValueImpl) list.item(i);
        }
        return result;
      }
    }
    return null;
  }
}
