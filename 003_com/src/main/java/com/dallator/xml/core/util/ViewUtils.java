/*
 * Static helpers over layout boxes: page numbers, a bracketed text description of a box, paint
 * shapes, and moves to neighbouring boxes. describeView builds its text in steps that share one
 * StringBuilder. Each step adds a space only when something already follows the opening " [",
 * which is two characters long.
 */
package com.dallator.xml.core.util;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.SourceInfo;
import com.dallator.css.dom.declarations.DeclaredValue;
import com.dallator.security.SecurityContext;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.url.UrlUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

import java.awt.Shape;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Element;

public class ViewUtils {

  private ViewUtils() {
  }

  public static int getNextPageNumber(LayoutBox layoutBox) {
    return findPageNumber(layoutBox, 1);
  }

  public static int getPreviousPageNumber(LayoutBox layoutBox) {
    return findPageNumber(layoutBox, -1);
  }

  /**
   * Uses the box's own page when it has one. For content inside an inner XHTML element, it asks
   * that element's page context with default 1; otherwise it returns the default. So
   * getPreviousPageNumber gives -1 for a box with neither, which describeView leaves out.
   */
  private static int findPageNumber(LayoutBox layoutBox, int defaultNumber) {
    PageBox pageArea = layoutBox.getPageArea();
    if (pageArea != null) {
      return pageArea.getPageNumber();
    }

    InnerXhtmlElement innerElement = layoutBox.getLayoutContext().getInnerElement();
    if (innerElement != null) {
      return getNextPageNumber(innerElement.getPageContext());
    }

    return defaultNumber;
  }

  public static String describeView(LayoutBox box) {
    if (box == null) {
      return "";
    }
    StringBuilder details = new StringBuilder(64);
    details.append(" [");
    // Only positive numbers are written; page 3, for example, gives " [p3".
    int pageNumber = getPreviousPageNumber(box);
    if (pageNumber > 0) {
      details.append("p").append
          (pageNumber);
    }
    Element elem = box.findElementAncestor();
    if (elem != null) {
      if (details.length() > 2) {
        details.append(" ");
      }
      // The single name of the pseudo-element, if any, is passed as the label for the element's
      // location.
      NodeUtils.appendLocationWithLabel(elem, box.getPseudoCombination() != null
          ? box.getPseudoCombination().getSingleName() : null, details);
    } else if (box.isPageMarginContent()) {
      if (details.length() > 2) {
        details.append(" ");
      }
      // Page-margin content with no element ancestor is named by its margin type after "@".
      details.append("@").append(box.getPageMarginContent(true).getTypeName());
    }
    appendDetails(box, details);
    details.append("]");
    return details.toString();
  }

  private static void appendDetails(LayoutBox box, StringBuilder details) {
    appendCssSource(box, details);
    // For content inside a page margin but not the margin box itself, the margin's own content
    // source follows the word "inside".
    if (box.isPageMarginContent() && !box.isPageMargin()) {
      if (details.length() > 2) {
        details.append(" ");
      }
      details.append("inside");
      appendCssSource(box.getPageMarginContent(false), details);
    }
  }

  private static void appendCssSource(LayoutBox box, StringBuilder details) {
    // Only boxes with a pseudo-class and page-margin boxes are described here; others add nothing.
    if (!(box.hasAnyPseudoClass() || box.isPageMargin())) {
      return;
    }
    SourceInfo source = getContentSource(box);

    if (source == null) {
      return;
    }

    if (details.length() > 2) {
      details.append(" ");
    }
    // "CSS" is written as soon as a content source exists, even when no identifier or line
    // follows.
    details.append("CSS");

    String id = source.getIdentifier();

    // The identifier is shown only when it is non-empty and differs from the box's base URI.
    final boolean hasId = !TextUtils.isEmpty(id) && !Objects.equals(id, box.getBaseURI());

    final boolean hasLine = source.getStartLineDoc() > -1;
    if (!(hasId || hasLine)) {
      return;
    }

    // The identifier is made relative to the base URI, and stays absolute if either URL does not
    // parse. A full entry reads like " CSS style.css ln12,5", where -1 marks an unknown line or
    // column.
    if (hasId) {
      try {
        id = UrlUtils.relativeUrl(SecurityContext.inert().newURL(id),
            SecurityContext.inert().newURL(box.getBaseURI()));
      } catch (MalformedURLException ignored) {
        // ignore
      }
      details.append(" ").append(id);
    }
    if (hasLine) {
      details.append(" ").append("ln").append(source.getStartLineDoc());
      if (source.getStartColDoc() > -1) {
        details.append(",").append(source.getStartColDoc());
      }
    }
  }

  public static SourceInfo getContentSource(LayoutBox box) {
    DeclaredValue contentProp = box.getBoxInfo().getCascadedValue(CssProperty.CONTENT);
    // Returns null when content has no cascaded value or its value is none.
    if (contentProp == null || !CssValues.isNotNone(contentProp.getValue())) {
      return null;
    }
    return contentProp.getSourceInfo();
  }

  public static List<Shape> getShapes(LayoutBox box, boolean border) {
    LinkedHashMap<?, PaintShapes> shapes = PaintShapes.buildShapes(box, border);
 
    // With no paint shapes this falls back to the margin rectangle, and one shape gives its border
    // box. More shapes give every non-null border box in map order.
    if (shapes.isEmpty()) {
      return Collections.singletonList(box.getMarginRectangle());
    }

    if (shapes.size() == 1) {
      return Collections.singletonList(shapes.values().iterator().next().getBorderBox());
    }

    List<Shape> shapeList = new LinkedList<>();
    for (PaintShapes shape : shapes.values()) {
      if (shape == null) {
        continue;
      }
      shapeList.add(shape.getBorderBox());
    }
    return shapeList;
  }

  public static final LayoutBox getLayoutAncestor(LayoutBox box, boolean after) {
    // Without after, the result is the container box. With after, it is the last child, or failing
    // that the preceding box from findContainingBox.
    if (!after) {
      return box.getContainerBox();
    }
    return box.hasChildren() ? box.getLastChild() : findContainingBox(box);
  }
  
  public static LayoutBox getBlockAncestor(LayoutBox box, boolean start) {
    // Without start, the result is the next box with content; with start, it is the preceding box
    // from findContainingBox.
    if (!start) {
      return box.findNextWithContent();
    }
    return findContainingBox(box);
  }

  /**
   * Returns the previous sibling, else the previous sibling of the nearest ancestor that has one,
   * else null. A first child whose parent is also a first child returns the grandparent's previous
   * sibling, if it has one.
   */
  private static LayoutBox findContainingBox(LayoutBox layoutBox) {
    if (layoutBox.getPrevSibling() != null) {
      return layoutBox.getPrevSibling();
    }

    LayoutBox parent = layoutBox.getParent();
    while (parent != null) {
      if (parent.getPrevSibling() != null) {
        return parent.getPrevSibling();
      }
      parent = parent.getParent();
    }
    return null;
  }

  /**
   * Unwraps the box that follows the wrapper in logical order.
   */
  public static com.dallator.xml.core.view.inline.LayoutBox getOuterWrapper(com.dallator.xml.core.view.inline.LayoutBox wrapper) {
    return TextHelper.unwrap(wrapper.getNextLogicalBox());
  }

  public static com.dallator.xml.core.view.inline.LayoutBox getInnerWrapper(com.dallator.xml.core.view.inline.LayoutBox wrapper) {
    // The box before the wrapper on its line (the line links each box to the one after it).
    com.dallator.xml.core.view.inline.LineBox line = wrapper.getLineBreakState();
    // A wrapper on no line gives null.
    return line != null ? TextHelper.unwrap(line.getBoxBefore(wrapper)) : null;
  }

}
