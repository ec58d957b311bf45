package com.dallator.xml.core.javascript.objects.ro;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.util.CollectionUtils;
import com.dallator.util.css.CssValues;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.table2.RowGroupBox;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A description of the layout content in this view.
 */

public class Layout {

  private final ViewRoot view;

  public Layout(ViewRoot view) {
    this.view = view;
  }

  /**
   * Null element gives null. Otherwise the layout is brought up to date first, and only boxes
   * without a pseudo class are described, each with the page description of its own container.
   */
  public BoxDescription[] getBoxDescriptions(HTMLElement element) {
    // perform layout to ensure that correct boxes are returned
    if (element != null) {
      enableViewRootAutoUpdate();
      return createBoxDescriptions(view.getBoxes(element), null, false);
    }
    return null;
  }

  /**
   * A null list gives an empty array, never null. Only boxes whose hasAnyPseudoClass equals
   * pseudoContent are kept. A given pageDescription is shared by all boxes; null makes one per box
   * from its container.
   */
  BoxDescription[] createBoxDescriptions(List<LayoutBox> layoutBoxes, PageDescription pageDescription, boolean pseudoContent) {
    if (layoutBoxes == null) {
      return new BoxDescription[0];
    }
    List<BoxDescription> descriptions = new ArrayList<BoxDescription>();
    for (LayoutBox layoutBox : layoutBoxes) {
      if (layoutBox.hasAnyPseudoClass() != pseudoContent) {
        // only boxes matching the requested kind of content
        continue;
      }
      Container2 referenceContainer = getBoxFor(layoutBox);
      // A text box split across lines yields one description per fragment, all sharing one page
      // description.
      if (layoutBox.isInline() && ((InlineTextBox) layoutBox).isLineSplitted()) {
        // split box on each line
        // find first line having this box
        AbstractLayoutBox fragmentBox = ((InlineTextBox) layoutBox).getFirstFragment();
        // Without a given page description, the one of the box's own container is used.
        PageDescription lineDescription = pageDescription != null ? pageDescription : createPageDescription(referenceContainer, false);
        while (fragmentBox != null) {
          descriptions.add(new BoxDescription(layoutBox, fragmentBox.getMarginRect(), fragmentBox.getBorderRectCopy(), fragmentBox.getPaddedRect(), fragmentBox.getContentRectCopy(), referenceContainer, lineDescription, this));
          fragmentBox = fragmentBox.getNextFragment();
        }
      }
      else {
        descriptions.add(new BoxDescription(layoutBox, referenceContainer, pageDescription != null ? pageDescription : createPageDescription(referenceContainer, false), this));
      }
    }
    return descriptions.toArray(new BoxDescription[descriptions.size()]);
  }

  /**
   * Gets the description of the given page.
   * @param pageIndex starting with 0
   * @return the description
   * @throws DOMException INDEX_SIZE_ERR if the page index is not available in the layout
   * @see PageDescription
   */
  public PageDescription getPageDescription(int pageIndex) throws DOMException {
    return getPageDescriptionAt(pageIndex, true);
  }

  public int getNumberOfPages() {
    enableViewRootAutoUpdate();
    return view.getPageCount();
  }

  public void forceRelayout() {
    view.fullRelayout();
  }

  /**
   * Gets the displayed content of the given node using the given type.
   * The type may be prefixed with ":" or "::" and can be one of:
   * <ul>
   * <li>"before": the generated content before the node</li>
   * <li>"after": the generated content after the node</li>
   * <li>"text": the text of the boxes of the node</li>
   * <li>anything else: the concatenated text of all boxes of the node</li>
   * </ul>
   * @param element a node
   * @param type the type of content
   * @return the content, or null if the node has no boxes
   */

  public String getContent(Node element, String type) {
    enableViewRootAutoUpdate();
    List<LayoutBox> layoutBoxes = view.getBoxes(element);
    // Returns null when the node has no boxes, before type is examined.
    if (CollectionUtils.isNullOrEmpty(layoutBoxes)) {
      return null;
    }
    // Strips one leading "::" or ":", so "::before", ":before" and "before" are equal; comparison
    // ignores case. A null type falls through to concatenation.
    if (type != null && type.startsWith(":")) {
      if (type.startsWith("::")) {
        type = type.substring(2);
      }
      else {
        type = type.substring(1);
      }
    }
    if (CssKeyword.BEFORE.toString().equalsIgnoreCase(type)) {
      // Before and after read only the first box.
      return CssValues.pseudoElementText(layoutBoxes.get(0), true);
    }
    else if (CssKeyword.AFTER.toString().equalsIgnoreCase(type)) {
      return CssValues.pseudoElementText(layoutBoxes.get(0), false);
    }
    else if (CssKeyword.TEXT.toString().equalsIgnoreCase(type)) {
      if (layoutBoxes.size() == 1) {
        return getTextContent(layoutBoxes.get(0), element);
      }
      else {
        // search outwards for a table header or footer group or a generated box
        LayoutBox headerOrFooter = layoutBoxes.get(0);
        Container2 displayedContainer = null;
        while ((!headerOrFooter.isTableRowGroup2() || !((RowGroupBox) headerOrFooter).isSpecialGroup()) && !headerOrFooter.isGenerated()) {
          headerOrFooter = headerOrFooter.getParent();
        }
        // a header uses the container of the first box, a footer the container of the last box
        if (headerOrFooter.isTableRowGroup2() && ((RowGroupBox) headerOrFooter).isHeaderGroup()) {
          displayedContainer = headerOrFooter.getRegionContainer();
        }
        else if (headerOrFooter.isTableRowGroup2() && ((RowGroupBox) headerOrFooter).isFooterGroup()) {
          displayedContainer = layoutBoxes.get(layoutBoxes.size() - 1).getRegionContainer();
        }

        StringBuilder result = new StringBuilder();
        for (LayoutBox layoutBox : layoutBoxes) {
          // When no header or footer container was found, every box contributes.
          if (displayedContainer != null && displayedContainer != layoutBox.getRegionContainer()) {
            continue;
          }
          result.append(getTextContent(layoutBox, element));
        }
        return result.toString();
      }
    }
    else {
      // concatenate text of all boxes
      StringBuilder result = new StringBuilder();
      for (LayoutBox layoutBox : layoutBoxes) {
        result.append(getTextContent(layoutBox, null));
      }
      return result.toString();

    }
  }

  public String getContent(int pageIndex, String type) {
    PageBox pageBox = getPage(pageIndex, true);
    // A page index outside the page count throws DOMException. An unknown margin type or a missing
    // margin box yields null.
    CSSMarginRuleImpl.PageMarginType marginType = CSSMarginRuleImpl.getMarginType(type);
    if (marginType != null) {
      PageMarginBox marginBox = pageBox.findMarginBox(marginType);
      if (marginBox != null) {
        return getTextContent(marginBox, null);
      }
    }
    return null;
  }

  private void enableViewRootAutoUpdate() {
    // switch auto update on and back to its previous state so that the layout is up to date
    JsToolkit.setViewRootAutoUpdate(JsToolkit.setViewRootAutoUpdate(true, view), view);
  }

  private Container2 getBoxFor(LayoutBox layoutBox) {
    enableViewRootAutoUpdate();
    if (view.isPaged()) {
      return layoutBox.getPageArea();
    }
    else {
      return layoutBox.getContinuousContainer();
    }
  }

  private PageDescription createPageDescription(Container2 container, boolean forceLayout) {
    if (forceLayout) {
      enableViewRootAutoUpdate();
    }
    // A null container falls back to the root container.
    if (container == null) {
      return new PageDescription(view.getFirstContainer(), this);
    }
    else {
      return new PageDescription(container, this);
    }
  }

  private PageBox getPage(int index, boolean forceLayout) {
    if (forceLayout) {
      enableViewRootAutoUpdate();
    }
    // Valid indices are 0 up to getPageCount minus 1; with 3 pages, index 3 throws.
    if (index >= 0 && index < view.getPageCount()) {
      return view.getPageAt(index);
    }
    throw new DOMException(DOMException.INDEX_SIZE_ERR, DOMMessageFormatter.formatMessage("http://www.w3.org/dom/DOMTR", "INDEX_SIZE_ERR", null));
  }

  private PageDescription getPageDescriptionAt(int index, boolean forceLayout) throws DOMException {
    return createPageDescription(getPage(index, forceLayout), false);
  }

  private static String getTextContent(LayoutBox layoutBox, Node n) {
    // Invisible replaced or pseudo boxes give an empty string, and a visible replaced element
    // counts as a single space.
    if (layoutBox == null || !layoutBox.isVisible() && (layoutBox.isReplacedElement() || layoutBox.hasPseudoContent())) {
      return "";
    }
    else {
      if (layoutBox.isReplacedElement()) {
        return " ";
      }
      else if (layoutBox.hasPseudoContent()) {
        return layoutBox.getPseudoContent().getText();
      }

      StringBuilder result = new StringBuilder();

      LayoutBox child = layoutBox.getFirstChild();
      while (child != null) {
        // When n is given, children that have content and belong to n itself are skipped.
        if (n == null || !child.hasContent() || child.getNode() != n) {
          String childText = getTextContent(child, n);
          // A space is added before an anonymous or block child that has no previous twin, only when
          // both sides are non-empty and neither has a space at the join. "foo" + "bar" gives "foo
          // bar"; "foo " + "bar" stays "foo bar".
          if ((child.isAnonymous() || child.isBlock2()) && child.getPrevTwin2() == null && result.length() > 0 && result.charAt(result.length() - 1) != ' ' && childText.length() > 0 && childText.charAt(0) != ' ') {
            // add space between different blocks for continued text only
            result.append(' ');
          }
          result.append(childText);
        }
        child = child.getNextSibling();
      }

      return result.toString();
    }
  }
}
