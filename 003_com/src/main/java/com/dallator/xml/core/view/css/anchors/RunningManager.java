/*
 * Resolves CSS running elements for page margin boxes. It reads position: running(name) from
 * element styles and content: element(name, selector) from margin boxes, and hands the bookkeeping
 * to the AnchorRegistry it creates. findElement asks the registry which registered element a
 * margin box should show. onPageChanged restyles margin boxes when a tracked element moves to
 * another page, and refreshMarginBoxes re-invalidates scoped generated content inside matching
 * margin boxes.
 */
package com.dallator.xml.core.view.css.anchors;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.CollectionUtils;
import com.dallator.util.StringUtils;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.MarginBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.ScopeUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

public class RunningManager {


  public static final int MODE_NONE = 0;
  public static final int MODE_ALL = 1;

  private ViewRoot context;
  private AnchorRegistry registry;

  public RunningManager(ViewRoot context) {
    this.context = context;
    registry = new AnchorRegistry(this);
  }

  /**
   * Calls reset before attach, so each refresh starts from a detached registry.
   */
  public void refresh() {
    reset();
    registry.attach();
  }

  public void reset() {
    registry.detach();
  }

  /**
   * spec is the pair from getElementSpec. A null spec or a missing linked entry gives null.
   */
  public Element findElement(MarginBox marginBox, String[] spec) {
    if (spec != null) {
      RunningEntry entry = registry.getLink(marginBox, spec);
      return (entry != null) ? entry.getElement() : null;
    }
    return null;
  }

  public Element getElement(MarginBox marginBox) {
    String[] spec = getElementSpec(marginBox);
    return findElement(marginBox, spec);
  }

  /**
   * Returns {name, selector} for a content value whose primitive type is 32767 and whose string
   * value is element. The name must be a non-empty identifier or the result is null; a missing or
   * non-identifier selector defaults to first. For element(header, last) the result is {header,
   * last}, and for element(header) it is {header, first}.
   */
  public String[] getElementSpec(MarginBox marginBox) {
    CSSValueImpl value = getContentValue(marginBox);
    LexicalUnit elementIdent;
    if (value != null && value.getPrimitiveType() == 32767 && value.getStringValue().equals("element")) {
      //element("name" [, initial|start|first|last|first-except] )
      elementIdent= value.getParameter(0);
    } else {
      return null;
      //no element("name")
    }

    String name = getIdentifier(elementIdent);
    if (name == null) {
      return null;
    }

    LexicalUnit typeIdent = value.getParameter(1);
    String type = getIdentifier(typeIdent);
    return new String[]{name, (type != null) ? type : "first"};
  }

  public boolean hasRunningElement(BlockBox box) {
    if (box != null) {
      // Climbs from the box itself to the nearest page margin box ancestor, so boxes nested inside
      // a margin box answer for that margin box.
      while (box != null && !box.isPageMarginBox()) {
        box = box.getParent();
      }
      if (box != null) {
        return registry.matchesBox(box);
      }
    }
    return false;
  }

  public boolean isElementSpecified(BlockBox box) {
    if (box != null) {
      while (box != null && !box.isPageMarginBox()) {
        box = box.getParent();
      }
      if (box != null) {
        String[] spec = getElementSpec((MarginBox) box);
        return spec != null;
      }
    }
    return false;
  }

  public boolean isTracked(BlockBox box) {
    return registry.getUsageMap().hasBox(box);
  }

  public void onPageChanged(BlockBox box) {
    // Compares each usage attached to the box with its entry's cached page. When they differ, the
    // group's margin boxes between the old and new pages are restyled before the cache is
    // refreshed. Example: a cached page of 3 and a box now on page 5 give invalidateRange(3, 5).
    ElementAnchorMap elementUsageMap = registry.getUsageMap();
    if (!registry.hasAnchors()) {
      return;
    }

    List users = elementUsageMap.getAnchors(box);
    if (users == null) {
      return;
    }

    // check page number for each usage
    for (Iterator iterator = users.iterator(); iterator.hasNext(); ) {
      ElementAnchorListener.AnchoredElement usage = (ElementAnchorListener.AnchoredElement) iterator.next();

      RunningEntry entry = registry.findLink(usage.getAnchorName(), usage.getElement());
      if (entry != null) {
        int before = entry.getPageNumber();
        // Expects the box to be on a page; a null page box throws here.
        int after = box.getPageBox().getPageNumber();
        if (before != after) {
          RunningGroup group = entry.getGroup();

          group.invalidateRange(before, after);

          entry.updatePageNumber();
        }
      }

    }
  }

  public void refreshMarginBoxes(PageBox pageBox) {
    // Nothing is refreshed unless the named string manager reports users, even when running
    // elements exist.
    if (!context.getNamedStringManager().hasUsers()) {
      return;
    }
    // Visits only the page box's direct margin-box children, moving through the siblings that are
    // margin boxes.
    MarginBox marginBox = (MarginBox) pageBox.getFirstChildWithCondition(box -> box.isPageMarginBox());

    while (marginBox != null) {
      if (registry.matchesBox(marginBox)) {
        updateGeneratedContent(marginBox);
      }

      marginBox = (MarginBox) marginBox.getSiblingWithCondition(box -> box.isPageMarginBox(), false, false);
    }

  }

  /**
   * Recurses through the whole subtree, but invalidates only DOM-generated content boxes for which
   * the named string toolkit reports scopes.
   */
  private void updateGeneratedContent(BlockBox parent) {
    if (parent.isDOMGeneratedContent()) {
      if (context.getNamedStringManager().getUserToolkit().hasScopes(parent)) {
        ScopeUtils.invalidateNode(parent);
      }
    }
    for (BlockBox child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      updateGeneratedContent(child);
    }
  }

  public String getRunningName(Element element) {
    return getRunningName(((CSSStyleDeclarationImpl) context.getComputedStyle(element, null)));
  }

  /**
   * Reads the name from position: running(name). The value must have primitive type 32767, string
   * value running, and a non-empty identifier as its first parameter; anything else, including a
   * null style, gives null. For running(header) this returns header.
   */
  public String getRunningName(CSSStyleDeclarationImpl style) {
    if (style != null) {
      CSSValueImpl value = style.getPropertyCSSValueSimple(CssProperty.POSITION);
      if (value != null && value.getPrimitiveType() == 32767 && value.getStringValue().equals("running")) {
        LexicalUnit ident = value.getParameter(0);
        String name = getIdentifier(ident);
        if (name != null) {
          return name;
        }
      }
    }
    return null;
  }



  private String getIdentifier(LexicalUnit identifier) {

    if (isIdentifier(identifier)) {
      return (!StringUtils.isEmpty(identifier.getStringValue())) ? identifier.getStringValue() : null;
    }
    return null;
  }

  private boolean isIdentifier(LexicalUnit value) {
    return value != null && value.getLexicalUnitType() == LexicalUnit.SAC_IDENT;
  }

  /**
   * The box's own content value takes precedence, and the computed content property is used only
   * as a fallback.
   */
  private CSSValueImpl getContentValue(BlockBox box) {
    CSSValueImpl value = box.getCSSContent();
    if (value == null && box.getComputedStyle() != null) {
      value = (CSSValueImpl) box.getComputedStyle().getPropertyCSSValue(CssProperty.CONTENT);
    }
    return value;
  }

  AnchorRegistry getRegistry() {
    return registry;
  }

  ElementAnchorMap getGroups() {
    return registry.getUsageMap();
  }

  ViewRoot getContext() {
    return context;
  }

  PSVIDocumentImplExt getDocument() {
    return (PSVIDocumentImplExt) context.getDocument();
  }

  StyleResolver getStyledDocument() {
    return context.getCSSStyledDocument();
  }

  public boolean hasRunning() {
    return registry.hasAnchors();
  }

  /**
   * Gets the complete set of DOM elements that have applied, active anchors.
   *
   * @return A Set of active elements with Anchors, or <tt>null</tt> if there are no active anchors.
   */
  public Set<Element> getRunningElements() {
    // Only the last entry in document order of each group is included, so each group contributes
    // at most one element.
    Collection anchorset = registry.getAnchors();
    if (!CollectionUtils.isEmpty(anchorset)) {

      Set<Element> elements = null;
      for (Iterator anchors = anchorset.iterator(); anchors.hasNext(); ) {
        RunningGroup anchor = (RunningGroup) anchors.next();
        RunningEntry entry = anchor.getLastEntry();
        if (entry != null && entry.getElement() != null) {
          if (elements == null) {
            elements = new HashSet<Element>();
          }
          elements.add(entry.getElement());
        }
      }

      if (!CollectionUtils.isEmpty(elements)) {
        return elements;
      }

    }
    return null;
  }
}
