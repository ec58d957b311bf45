/*
 * Holds the image used by one box in one role (background, list marker, border, cursor or replaced
 * content) and reports its size either in CSS pixels or in the view root's core pixels. When the
 * image has no intrinsic width or height, a default that depends on the role is used, and every
 * size getter returns -1 while no image is set. load first asks the image factory for a gradient
 * and otherwise reads the URL through the view root's image pool. It then attaches a listener
 * whose callbacks either drop the image or queue a relayout or repaint on the Swing event thread.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.gradients.GradientDescriptor;
import com.dallator.xml.core.view.css.gradients.GradientImage;

import java.awt.Font;
import java.net.MalformedURLException;

import javax.swing.SwingUtilities;

public class ImageWrapper {

  public static final int CONTEXT_UNDEFINED           = 0;

  public static final int CONTEXT_BACKGROUND_IMAGE    = 1;

  public static final int CONTEXT_LIST_STYLE_IMAGE    = 2;

  public static final int CONTEXT_BORDER_IMAGE        = 3;

  public static final int CONTEXT_CURSOR              = 4;

  public static final int CONTEXT_REPLACED_ELEMENT    = 5;

  /**
   * Supplies the geometry, view root and base URI used for defaults, unit conversions and loading.
   */
  final BoxView boxView;

  /**
   * One of the CONTEXT_ constants; it selects the branch in each default-size method.
   */
  final int     context;

  Image         image;

  /**
   * Decides in RelayoutEvent between a full revalidation and a repaint only.
   */
  boolean       needsLayout;

  public ImageWrapper(final BoxView boxView, final int context) {
    this.boxView = boxView;
    this.context = context;
  }

  public BoxView getBoxView() {
    return boxView;
  }

  public int getContext() {
    return context;
  }

  public Image getImage() {
    return image;
  }

  /**
   * Intrinsic sizes are in CSS pixels and get converted, while the defaults come back already in
   * core pixels.
   */
  public int getCoreWidth() {
    if (image != null) {
      if (image.hasIntrinsicWidth()) {
        return toCorePixels(image.getIntrinsicWidth());
      } else {
        return getDefaultCoreWidth();
      }
    }
    return -1;
  }

  public int getCoreHeight() {
    if (image != null) {
      if (image.hasIntrinsicHeight()) {
        return toCorePixels(image.getIntrinsicHeight());
      } else {
        return getDefaultCoreHeight();
      }
    }
    return -1;
  }

  public int getCssWidth() {
    if (image != null) {
      if (image.hasIntrinsicWidth()) {
        return image.getIntrinsicWidth();
      } else {
        return getDefaultCssWidth();
      }
    }
    return -1;
  }

  public int getCssHeight() {
    if (image != null) {
      if (image.hasIntrinsicHeight()) {
        return image.getIntrinsicHeight();
      } else {
        return getDefaultCssHeight();
      }
    }
    return -1;
  }

  /**
   * Box sizes are used directly as core pixels, while the cursor and replaced-element defaults
   * (32x32 and 300x150 CSS pixels) are converted; an undefined context gives -1.
   */
  private int getDefaultCoreWidth() {
    switch (context) {
      case CONTEXT_BACKGROUND_IMAGE :
        return boxView.getPaddingBoxWidth();
      case CONTEXT_BORDER_IMAGE :
        return boxView.getBorderBoxWidth();
      case CONTEXT_LIST_STYLE_IMAGE :
        return getListMarkerSize();
      case CONTEXT_CURSOR :
        return toCorePixels(32);
      case CONTEXT_REPLACED_ELEMENT :
        return toCorePixels(300);
      default :
        return -1;
    }
  }

  /**
   * Mirror of the core-pixel version: box sizes are converted to CSS pixels and the fixed sizes
   * are returned unchanged.
   */
  private int getDefaultCssWidth() {
    switch (context) {
      case CONTEXT_BACKGROUND_IMAGE :
        return toCssPixels(boxView.getPaddingBoxWidth());
      case CONTEXT_BORDER_IMAGE :
        return toCssPixels(boxView.getBorderBoxWidth());
      case CONTEXT_LIST_STYLE_IMAGE :
        return toCssPixels(getListMarkerSize());
      case CONTEXT_CURSOR :
        return 32;
      case CONTEXT_REPLACED_ELEMENT :
        return 300;
      default :
        return -1;
    }
  }

  private int getDefaultCoreHeight() {
    switch (context) {
      case CONTEXT_BACKGROUND_IMAGE:
        return boxView.getPaddingBoxHeight();
      case CONTEXT_BORDER_IMAGE:
        return boxView.getBorderBoxHeight();
      case CONTEXT_LIST_STYLE_IMAGE:
        return getListMarkerSize();
      case CONTEXT_CURSOR :
        return toCorePixels(32);
      case CONTEXT_REPLACED_ELEMENT:
        return toCorePixels(150);
      default:
        return -1;
    }
  }

  private int getDefaultCssHeight() {
    switch (context) {
      case CONTEXT_BACKGROUND_IMAGE:
        return toCssPixels(boxView.getPaddingBoxHeight());
      case CONTEXT_BORDER_IMAGE:
        return toCssPixels(boxView.getBorderBoxHeight());
      case CONTEXT_LIST_STYLE_IMAGE:
        return toCssPixels(getListMarkerSize());
      case CONTEXT_CURSOR :
        return 32;
      case CONTEXT_REPLACED_ELEMENT:
        return 150;
      default:
        return -1;
    }
  }

  /**
   * Three quarters of the marker font size, e.g. a 16pt font gives round(12.0) = 12; without a
   * marker or a font it gives -1.
   */
  private int getListMarkerSize() {
    final ListItemMarker listItemMarker = boxView.getListItemMarker();
    if (listItemMarker != null) {
      final Font font = listItemMarker.getFont();
      if (font != null) {
        return Math.round(0.75f * font.getSize2D());
      }
    }
    return -1;
  }

  private int toCorePixels(int cssPixels) {
    // Math.round of the float result, e.g. 12.4 becomes 12 and 12.5 becomes 13.
    return Math.round(boxView.getViewRoot().getCorePixel(cssPixels));
  }

  private int toCssPixels(final int corePixels) {
    return Math.round(boxView.getViewRoot().getCssPixel(corePixels));
  }

  public void load(final CSSValueImpl value, boolean needsLayout) throws MalformedURLException {
    this.needsLayout = needsLayout;
    // Detaches the listener from the previous image first, so later callbacks from that image no
    // longer trigger work for this wrapper.
    unregister();

    // A gradient takes priority over a URL; if the value is neither, image stays null after the
    // unregister above.
    GradientDescriptor descriptor = boxView.getViewRoot().getImageFactory().createGradient(boxView, value);
    if (descriptor != null) {
      image = new GradientImage(boxView, descriptor);
    } else if (value.isLoadableDestination()) {
      final ViewRoot viewRoot = boxView.getViewRoot();
      final ImagePool imagePool = viewRoot.getImagePool();
      image = imagePool.readImage(boxView.getNodeOrAnonymousNode().getBaseURI(), value.getStringValue(), viewRoot.isSynchronousImageLoading());
      if (image != null) {
        ((ImageImpl)image).setLoadListener(new LoadListener());
      }
    }
  }

  public void unregister() {
    if (image != null) {
      if (image instanceof ImageImpl) {
        ((ImageImpl)image).setLoadListener(null);
      }
      image = null;
    }
  }

  final class LoadListener implements ImageLoadListener {
    /**
     * Only asynchronous loading queues work, deferred with invokeLater to the Swing event thread;
     * with synchronous loading nothing is scheduled.
     */
    @Override
    public void changed() {
      final ViewRoot viewRoot = boxView.getViewRoot();
      if (viewRoot != null && !viewRoot.isSynchronousImageLoading()) {
        SwingUtilities.invokeLater(new RelayoutEvent());
      }
    }
    /**
     * A failed load drops the image, so the size getters return -1 afterwards.
     */
    @Override
    public void aborted() {
      unregister();
    }
  }

  final class RelayoutEvent implements Runnable {
    @Override
    public void run() {
      // The image may have been unregistered between queuing and running, in which case nothing
      // happens.
      if (image != null) {
        try {
          if (needsLayout) {
            boxView.revalidate((short) 1);
            boxView.validate();
          } else {
            boxView.repaint();
          }
        } catch (final Exception e) {
          boxView.logException(e);
        } finally {
          // The root is validated even when updating the box throws, after the exception has been
          // logged.
          ViewRoot viewRoot = boxView.getViewRoot();
          if (viewRoot != null) {
            viewRoot.validate();
          }
        }
      }
    }
  }
}
