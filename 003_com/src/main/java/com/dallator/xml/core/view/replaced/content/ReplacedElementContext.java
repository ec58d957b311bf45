package com.dallator.xml.core.view.replaced.content;

import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceIo;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodePath;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.LoadedImage;

import java.awt.Frame;
import java.awt.Graphics2D;
import java.io.IOException;
import java.net.MalformedURLException;

import org.w3c.dom.Element;

/**
 * The context of the replaced element provided to the ReplacedContent factory.
 */
public class ReplacedElementContext {

  /**
   * Not final because setOuterHtml can put a different element in its place.
   */
  private Element element;

  private ViewRoot context;

  /**
   * A new context is built on each content reload.
   */
  ReplacedElementContext(Element abstractElement, ViewRoot context) {
    this.element = abstractElement;
    this.context = context;
  }

  /**
   * Returns the Dom object of the custom element.
   *
   * @return abstract element.
   */
  public Element getElement() {
    return element;
  }

  /**
   * Return the outer html of the underlying element or null if not in custom context.
   *
   * @return the element outer html.
   */
  public String getOuterHtml() {
    // Elements that are not HTMLElementImpl have no outer HTML here, so null is returned.
    if (element instanceof HTMLElementImpl) {
      return ((HTMLElementImpl) element).getOuterHTML();
    }
    return null;
  }

  /**
   * Set the outer html for the underlying element if in custom context.
   *
   * @param outerHTML outer html to be set in for the underlying element.
   */
  public void setOuterHtml(String outerHTML) {
    if (element instanceof HTMLElementImpl) {
      // The path is taken before the markup is replaced. Resolving it then finds the element now
      // standing at that spot, instead of keeping the replaced node.
      NodePath path = new NodePath(element);
      org.w3c.dom.Document document = element.getOwnerDocument();
      ((HTMLElementImpl) element).setOuterHTML(outerHTML);
      org.w3c.dom.Node located = path.resolveNode(document);
      element = located instanceof Element ? (Element) located : null;
    }
  }

  /**
   * Get the content of a resource from a given relativeUrl that could be local to the markup or not.
   *
   * @param relativeUrl relative url of the resource.
   * @return url content.
   * @throws MalformedURLException if resolving resource URL fails.
   * @throws IOException if fetching resource fails.
   */
  public byte[] fetchUrl(String relativeUrl) throws MalformedURLException, IOException {
    // The relative URL is resolved against the element's base URI. Errors while resolving or
    // reading are passed on to the caller.
    return ResourceIo.readUrlBytes(SecurityContext.trusted().newURL(element.getBaseURI(), relativeUrl));
  }

  /**
   * Utility method to convert a byte array to base64 string.
   *
   * @param url the data to convert to a base64 String.
   * @return base 64 text.
   */
  public String toBase64(byte[] url) {
    return TextUtils.base64Encode(url);
  }

  /**
   * Create a data URI string.
   *
   * @param base64Url data of the resource, encoded to base64 by this method.
   * @param mimeType mime type of the resource, "image/png" if null.
   * @return the data uri string to use as the "src" attribute.
   */
  public String toDataUri(byte[] base64Url, String mimeType) {
    // For example, bytes {1, 2, 3} with a null mime type give "data:image/png;base64,AQID".
    return "data:" + (mimeType != null ? mimeType: "image/png") + ";base64," + toBase64(base64Url);
  }

  /**
   * Create a replaced content from the byte content provided.
   * <p/>
   * Current implementation returns null when unrecognizable content or if content is null.
   *
   * @param content content.
   * @return replaced content.
   */
  public ReplacedContent createContent(byte[] content) {
    // Returns null both for null content and for bytes that LoadedImage cannot turn into an image.
    if (content != null) {
      LoadedImage img = new LoadedImage(content, context.getImagePool().getDecoders(), true, context, false);
      if (img.getWrapped() != null) {
        return new ContentAdapter(img);
      }
    }
    return null;
  }

  /**
   * Returns the focused java awt frame, otherwise the first one, if any.
   *
   * @return frame if any.
   */
  public Frame findActiveFrame() {
    // The first pass prefers a frame that owns focus. The second pass takes any frame. Returns
    // null when the application has no frames.
    Frame[] frames = Frame.getFrames();
    for (final Frame frame : frames) {
      if (frame.getFocusOwner() != null) {
        return frame;
      }
    }
    // Otherwise first non null frame
    for (Frame frame : frames) {
      if (frame != null) {
        return frame;
      }
    }
    return null;
  }

  /**
   * Exposes a loaded image as ReplacedContent. It draws at the origin at its own size, and the
   * caller does any scaling.
   */
  private final static class ContentAdapter implements ReplacedContent {

    private final ImageContent content;

    private ContentAdapter(ImageContent content) {
      this.content = content;
    }

    @Override
    public float getIntrinsicWidth() {
      return content.getWidth();
    }

    @Override
    public float getIntrinsicHeight() {
      return content.getHeight();
    }

    @Override
    public void draw(Graphics2D graphics) {
      content.paint(graphics, 0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }
  }
}
