/*
 * Builds and repairs the box tree that lays out a DOM document. buildRootBox makes a page or
 * continuous root and recurses through buildBox, which tries, in order, a footnote call, a
 * page-float wrapper, an outside generated box, a replaced element, a table wrapper, a fast table
 * and a plain box. createBox gives each new box its style, parent and optional formatter.
 * createPseudoBoxes and addRunningElement add pseudo-element and generated-content children, and
 * normalizeBox then repairs the result. Repair removes empty boxes, wraps stray children in
 * anonymous boxes suited to the parent's formatter type, merges adjacent anonymous runs and checks
 * every child against the static CHILD_RULES table. Page helpers add margin boxes, footnote areas
 * and page-float areas, and copyBox and copyTree clone boxes with fresh formatters.
 */
package com.dallator.xml.core.view.css;

import com.ibm.icu.lang.UCharacter;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSMarginOrDeclarationImpl;
import com.dallator.css.dom.ComputedCSSMarginRuleImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.stylesheet.property.DisplayProperty;
import com.dallator.util.stylesheet.property.FloatProperty;
import com.dallator.util.stylesheet.property.ReplacedElementResolver;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.changes.CoreChangeList;
import com.dallator.xml.core.view.changes.CoreChangeListStyleRange;
import com.dallator.xml.core.view.css.FirstLetterSupport.PseudoElementRule;
import com.dallator.xml.core.view.css.BlockBox.BoxType;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.table.FastTableBox;
import com.dallator.xml.core.view.css.floats.PageFloat;
import com.dallator.xml.core.view.css.floats.PageFloatAnchor;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.flex.FlexItem;
import com.dallator.xml.core.view.css.grid.GridItemBox;
import com.dallator.xml.core.view.css.regions.FlowTarget;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;
import com.dallator.xml.core.view.css.regions.RegionsManager;
import com.dallator.xml.core.view.css.table2.BoxSection;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Apart from the two static rule tables, the only state is the view root passed in, so every build
 * or repair result depends on the arguments and on what that view root returns.
 */
public class BoxKind {


  /**
   * Keys of the map inside LayoutOptions; there is a single key, so an options object holds at
   * most one setting.
   */
  public static enum FootnoteOption {
    FOOTNOTES
  }

  /**
   * The one value that isFootnotesSuppressed looks for under the FOOTNOTES key.
   */
  public static enum FootnoteMode {
    SUPPRESS
  }


  /**
   * Options with footnote calls suppressed. createFootnote and addMarginBox pass them down, so
   * footnote elements met while building a footnote body or margin content do not produce new
   * calls.
   */
  public static final LayoutOptions DEFAULT_OPTIONS =
          new LayoutOptions(FootnoteOption.FOOTNOTES, FootnoteMode.SUPPRESS);


  /**
   * Margin box codes tried as a group by addPageMargins; the group's result is an OR over all
   * codes, and only when none of them adds a box is the single code 417 tried instead.
   */
  private static final short[] FLOAT_DISPLAY_CODES = new short[]{ 418, 419, 420, 421, 422 };

  /**
   * Second group of margin box codes; addPageMargins tries each of them and ignores whether any
   * was added.
   */
  private static final short[] TABLE_CAPTION_CODES = new short[]{ 423, 424, 425 };

  /**
   * Third group of margin box codes, tried like the previous group with no fallback code.
   */
  private static final short[] ROW_GROUP_CODES = new short[]{ 426, 427, 428 };

  /**
   * Fourth group of margin box codes; when none of them yields a box, addPageMargins tries the
   * single code 429.
   */
  private static final short[] MARGIN_BOX_CODES = new short[]{ 430, 431, 432, 433, 434 };


  // allowed child box types per parent box type
  private static final EnumMap<BoxType, EnumSet<BoxType>> CHILD_RULES;

  // allowed parent box types per child box type (inverse of CHILD_RULES)
  private static final EnumMap<BoxType, EnumSet<BoxType>> PARENT_RULES;


  /**
   * Looks the parent type up in CHILD_RULES; normalizeBox calls this for every child and throws
   * when it returns false, so a new parent/child pairing must be added to the static table first.
   */
  public static boolean isValidChild(BoxType parent, BoxType child) {
    return CHILD_RULES.get(parent).contains(child);
  }


  /**
   * Same check seen from the child: reads PARENT_RULES, which the static block builds as the exact
   * inverse of CHILD_RULES, so both methods always agree.
   */
  public static boolean isValidParent(BoxType child, BoxType parent) {
    return PARENT_RULES.get(child).contains(parent);
  }


  /**
   * View root shared by every box this builder creates: it supplies the styled document, managers,
   * formatter factory and media mode, and receives the root box.
   */
  private final ViewRoot context;


  public BoxKind(ViewRoot context) {
    this.context = context;
  }


  /**
   * Returns a box built for node under parent but does not append it, except where a helper
   * appends on its own; the caller appends. Null, non-renderable nodes or a null parent give null.
   */
  public BlockBox buildBox(Node node, BlockBox parent, LayoutOptions options) {
    if (isRenderable(node) && parent != null) {
      // A node whose declared float equals code 412 is never laid out in place; at most a call box
      // is made for it here.
      if (FloatProperty.matchesDeclaredValue(context.getCSSStyledDocument().getNodeStyle(node), (short) 412)) {
        // Calls are skipped inside page margin content and when options suppress footnotes; a null
        // options object counts as not suppressing. In both skipped cases the node produces no
        // box.
        if (!parent.isPageMarginContent() && (options == null || !options.isFootnotesSuppressed())) {
          // Built without a formatter so that addRunningElement can first fill the call box from
          // its CONTENT property; the formatter is created afterwards and the box is then
          // normalized.
          BlockBox child = createBox(parent, node, FirstLetterSupport.footnoteCallCombination, null, null, false, false);
          if (child != null) {
            addRunningElement(child, options);
            child.createFormatter();
            normalizeBox(child);
            return child;
          }
          // When the call pseudo-element gets no box (for example when isHidden finds no generated
          // content), a bare inline call box with a one-code-point text content is returned
          // instead.
          return createFootnoteCallText(node, parent);
        }
        return null;
      }
      // Each later step runs only when the previous one returned null, so a node that floats to a
      // page float never reaches the outside generated box or table checks.
      BlockBox wrapper = createFloatWrapper(node, parent, options);
      if (wrapper != null) {
        return wrapper;
      }
      wrapper = createGeneratedBox(node, parent, options);
      if (wrapper != null) {
        return wrapper;
      }
      // Final path with RO_DISPLAY, not CSS defaults, and the same options.
      return createTableOrFallbackBox(node, parent, options, false);
    }
    return null;
  }


  /**
   * Builds through createTableOrFallbackBox only, skipping the footnote, page-float and outside
   * generated box checks that buildBox makes first. Null options are passed, so footnote calls are
   * not suppressed.
   */
  public BlockBox createBoxIfVisible(Node node, BlockBox parent) {
    if (isRenderable(node) && parent != null) {
      return createTableOrFallbackBox(node, parent, null, false);
    }
    return null;
  }


  /**
   * Tries, in order, a replaced element, a table wrapper with its children, a fast table and then
   * a plain box with its children. The first non-null box wins; useCssDefaults switches display
   * lookups from RO_DISPLAY to DISPLAY and skips the named-flow check in createBox.
   */
  private BlockBox createTableOrFallbackBox(Node node, BlockBox parent, LayoutOptions options, boolean useCssDefaults) {
    BlockBox box = createReplacedElementBox(node, parent, options, useCssDefaults);
    if (box != null) {
      return box;
    }

    BlockBox wrapper = createTableWrapper(node, parent, useCssDefaults);
    if (wrapper != null) {
      // Children go into the wrapper first; only then can getCaptionedContent tell whether an
      // inner table already exists.
      addChildBoxes(node, wrapper, options);
      if (wrapper.getCaptionedContent() == null) {
        // No table came from the children, so an anonymous regular TableBox is made and inserted
        // before the first child for which isTableCaption(false) holds. When no child qualifies,
        // the anchor is null, as in the insertBefore call with null in addMarginBox.
        BlockBox anon = createAnonymousWrapper(wrapper, null, true);
        wrapper.insertBefore(anon, wrapper.getFirstChildWithCondition(child -> {
          return child.isTableCaption(false);
        }));
      }
      return wrapper;
    }

    wrapper = createFastTableBox(node, parent, options, useCssDefaults);
    if (wrapper != null) {
      return wrapper;
    }

    // A plain box created with its formatter, so addChildBoxes can test the formatter-based
    // context checks on it.
    box = createBox(parent, node, null, null, null, true, useCssDefaults);
    if (box != null) {
      addChildBoxes(node, box, options);
      return box;
    }

    // The node itself makes no box (for example with display code 1), but its pseudo-element boxes
    // are still created and inserted straight into parent in DOM order. Null is still returned, so
    // the caller appends nothing more.
    if (node != null) {
      createPseudoBoxes(node, parent, true, options, FirstLetterSupport.generalRules);
    }

    return null;
  }


  /**
   * Handles nodes that FirstLetterSupport.isRoOutside accepts. A bearer box of the outside
   * combination receives the before pseudo boxes, the node's own box and the after pseudo boxes,
   * in that order, and is then given a formatter and normalized. It returns null when either the
   * bearer or the inner box is not created.
   */
  private BlockBox createGeneratedBox(Node node, BlockBox parent, LayoutOptions options) {
    BlockBox box = null;
    if (node != null && parent != null) {
      if (FirstLetterSupport.isRoOutside(context.getCSSStyledDocument(), node)) {
        BlockBox topBearer = createBox(parent, node, FirstLetterSupport.roOutsideCombination, null, null, false, false);
        BlockBox inner = null;
        if (topBearer != null) {
          // The inner box is built with the bearer as parent so its styles and flow check see the
          // bearer; it is appended only after the before pseudo boxes.
          inner = createTableOrFallbackBox(node, topBearer, options, false);
          if (inner != null) {
            applyPseudoStyles(node, topBearer, options, FirstLetterSupport.roOutsideBeforeRules);
            topBearer.appendChild(inner);
            box = topBearer;
            applyPseudoStyles(node, box, options, FirstLetterSupport.roOutsideAfterRules);
            box.createFormatter();
            normalizeBox(box);
          }
        }
      }
    }
    return box;
  }


  /**
   * Applies only when the node's RO_DISPLAY is code 579. The resulting wrapper holds, in order, an
   * optional box from the first element child, an anonymous FastTableBox styled from the node, and
   * an optional box from the last element child. Each of the two optional boxes is built only when
   * that child passes hasInlineDisplay.
   */
  private BlockBox createFastTableBox(Node node, BlockBox parent, LayoutOptions options, boolean useCssDefaults) {
    if (node != null && parent != null) {
      ComputedCSSStyleDeclaration nodeStyle = context.getCSSStyledDocument().getNodeStyle(node);
      short display = nodeStyle.getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).getNumericalStringValue();
      if (display == 579) {
        // The wrapper takes the parent's anonymous caption container style and the
        // fast-table-wrapper flag; isBlockLevel later treats only fast tables and captions as
        // block-level inside it.
        BlockBox wrapper = createBox(parent, node, null, parent.getComputedStyle().getAnonymousCaptionContainerStyle(nodeStyle, false), EnumSet.of(BoxFlag.IS_FAST_TABLE_WRAPPER), true, useCssDefaults);
        wrapper.setParent(parent);
        wrapper.preInitStyles();
        wrapper.createFormatter();
        Node capSibling = NodeUtils.getFirstElementChild(node);
        if (hasInlineDisplay(capSibling)) {
          BlockBox capBox = createTableOrFallbackBox(capSibling, wrapper, options, false);
          if (capBox != null) {
            wrapper.appendChild(capBox);
          }
        }
        wrapper.appendChild(createAnonymousWrapper(wrapper, nodeStyle, false));
        BlockBox dataBox = null;
        Node dataSibling = NodeUtils.getLastElementChild(node);
        if (hasInlineDisplay(dataSibling)) {
          dataBox = createTableOrFallbackBox(dataSibling, wrapper, options, false);
        }
        if (dataBox != null) {
          wrapper.appendChild(dataBox);
        }
        return wrapper;
      }
    }
    return null;
  }


  /**
   * True only for a renderable node whose RO_DISPLAY equals code 244; a null node is rejected by
   * isRenderable before any style lookup.
   */
  private boolean hasInlineDisplay(Node sibling) {
    return isRenderable(sibling) && context.getCSSStyledDocument().getStyle(sibling)
            .getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).isNumericalStringValue((short) 244);
  }


  /**
   * Used when ReplacedElementResolver finds a format class for the node. Without a matching pseudo
   * rule it returns one plain box with a formatter. Otherwise it returns a wrapper holding the
   * before pseudo boxes, a captioned content box and the after pseudo boxes, appended to parent
   * here and normalized. The node's DOM children are never built on this path, because
   * createTableOrFallbackBox returns this box at once.
   */
  private BlockBox createReplacedElementBox(Node node, BlockBox parent, LayoutOptions options, boolean useCssDefaults) {
    if (node != null && parent != null) {
      ComputedCSSStyleDeclaration nodeStyle = context.getCSSStyledDocument().getNodeStyle(node);

      if (ReplacedElementResolver.resolveFormatClass(nodeStyle, node, context.getLog()) != null) {
        // Any pseudo rule of the node that matches RO_DISPLAY forces the wrapper, so the generated
        // boxes have a block around the replaced content.
        if (FirstLetterSupport.matchesAnyRule(context.getCSSStyledDocument(), node, CssProperty.RO_DISPLAY)) {

          BlockBox box = createBox(parent, node, null, parent.getComputedStyle().getAnonymousCaptionContainerStyle(nodeStyle, true),
                  EnumSet.of(BoxFlag.IS_REPLACED_ELEMENT_WRAPPER), true, useCssDefaults);

          if (box != null) {
            parent.appendChild(box);
            applyPseudoStyles(node, box, options, FirstLetterSupport.beforeRulesWithLink);
            // The inner box carries IS_CAPTIONED_REPLACED_ELEMENT, which lets resolveBoxType make
            // it BLOCK when the formatter factory would create a block formatter for the node.
            BlockBox child = createBox(box, node, null, box.getComputedStyle().getCaptionedContentStyle(true),
                    EnumSet.of(BoxFlag.IS_CAPTIONED_REPLACED_ELEMENT), true, useCssDefaults);
            if (child != null) {
              box.appendChild(child);
            }
            applyPseudoStyles(node, box, options, FirstLetterSupport.afterRules);
            normalizeBox(box);
            return box;
          }
        }
        return createBox(parent, node, null, null, null, true, useCssDefaults);
      }
    }

    return null;
  }


  /**
   * Builds a flagged table wrapper for table-like display values; the caller then adds the node's
   * children and, when needed, an anonymous table inside it.
   */
  private BlockBox createTableWrapper(Node node, BlockBox parent, boolean useCssDefaults) {
    ComputedCSSStyleDeclaration nodeStyle = context.getCSSStyledDocument().getNodeStyle(node);
    short displayValue = nodeStyle.getPropertyDeclarationSimple(pickDisplayProperty(useCssDefaults)).getNumericalStringValue();
    if (DisplayProperty.isTableLike(displayValue)) {
      return createBox(parent, node, null, parent.getComputedStyle().getAnonymousCaptionContainerStyle(nodeStyle, false), EnumSet.of(BoxFlag.IS_TABLE_WRAPPER), true, useCssDefaults);
    }
    return null;
  }


  /**
   * The PageFloatAnchor is appended to parent before the node's box is built, so resolveBoxType
   * sees an anchor parent and returns PAGE_FLOAT; that is what makes the cast to PageFloat hold.
   * When no box results, the anchor is detached again and null is returned.
   */
  private BlockBox createFloatWrapper(Node node, BlockBox parent, LayoutOptions options) {
    BlockBox box = null;

    if (node != null && parent != null) {
      if (shouldFloat(context.getCSSStyledDocument().getNodeStyle(node), parent)) {
        box = newPageFloatAreaBox();
        parent.appendChild(box);
        PageFloat child = (PageFloat) createTableOrFallbackBox(node, box, options, false);
        if (child == null) {
          box.detachSingle();
          box = null;
        } else {
          // Styles and formatter are set up only after the child exists, so an anchor that is
          // about to be removed never gets them.
          box.preInitStyles();
          box.createFormatter();
          box.appendChild(child);
        }
      }
    }

    return box;
  }


  /**
   * Decides whether a float becomes a page float. Float codes 164 and 166 also set floatsPage,
   * then fall through with 538 and 539 to mark the box floating. The RO_FLOAT_REFERENCE code then
   * decides: 230 never floats, 409 floats only in paged media, 444 needs a multi-column ancestor,
   * and 445 needs a region flow content container. Any other reference floats only when floatsPage
   * is false and either the media is paged or the next undividable container is not continuous.
   * Example: float 164 with an unlisted reference gives false.
   */
  public boolean shouldFloat(ComputedCSSStyleDeclaration style, BlockBox parent) {
    CSSValueImpl floatValue = style.getPropertyCSSValueSimple(CssProperty.FLOAT);
    boolean shouldFloat = false;

    if (floatValue != null) {
      boolean floatsPage = false;
      // Deliberate fall-through: 164 and 166 set floatsPage and then share the shouldFloat
      // assignment with 538 and 539.
      switch (floatValue.getNumericalStringValue()) {
        case 164:
        case 166:
          floatsPage = true;
        case 538:
        case 539:
          shouldFloat = true;
          break;
        default:
          break;
      }

      if (shouldFloat) {
        floatValue = style.getPropertyCSSValueSimple(CssProperty.RO_FLOAT_REFERENCE);
        switch (floatValue.getNumericalStringValue()) {
          case 230:
            shouldFloat = false;
            break;
          case 409:
            shouldFloat = context.isPagedMedia();
            break;
          case 444:
            shouldFloat = parent.getAncestor(BlockBox::isMultiColumnFormattingContext, true) != null;
            break;
          case 445:
            shouldFloat = parent.getUndividableContainer(PageContainerBox.BreakType.REGION_FLOW_CONTENT) != null;
            break;
          default:
            shouldFloat = !floatsPage && (context.isPagedMedia() || !parent.getNextUndividableContainer().isContinuousBox());
            break;
        }
      }
    }

    return shouldFloat;
  }


  /**
   * Order matters: before pseudo boxes, then content, then after pseudo boxes, then normalizeBox.
   * Text, generated-text and empty formatting contexts get no DOM children. A named flow element
   * that is flow-into content gets none either, because its children are built where the flow is
   * placed.
   */
  private void addChildBoxes(Node node, BlockBox box, LayoutOptions options) {
    applyPseudoStyles(node, box, options, FirstLetterSupport.beforeRulesWithLink);

    if (!box.isTextFormattingContext() && !box.isGeneratedTextFormattingContext() && !box.isEmptyFormattingContext()) {
      if (!box.isNamedFlowElement() || !box.isFlowIntoContent()) {
        String flow = box.getFlowFromName();

        // A box that pulls in a named flow gets that flow's content instead of its own DOM
        // children.
        if (flow != null) {
          addFlowContent(flow, node, box, options);
        } else {
          for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Each built child is appended here; a null result means the child produced no box, or
            // its helper already placed its boxes.
            BlockBox childBox = this.buildBox(child, box, options);
            if (childBox != null) {
              box.appendChild(childBox);
            }
          }
        }
      }
    }

    applyPseudoStyles(node, box, options, FirstLetterSupport.afterRules);
    this.normalizeBox(box);
  }


  /**
   * Only the node that the regions manager reports as first in the flow builds the flow, so
   * several region elements naming one flow do not each repeat it. The content goes into a new
   * region flow box holding a content container. Nothing happens when canPlaceRegion refuses or
   * flowElements returns null.
   */
  private void addFlowContent(String flow, Node node, BlockBox parent, LayoutOptions options) {
    RegionsManager regionsManager = context.getRegionsManager();
    if (regionsManager.canPlaceRegion(flow, node)) {
      List<FlowTarget> flownContent = regionsManager.flowElements(flow);
      if (flownContent != null && regionsManager.isFirstInFlow(flow, node)) {
        RegionFlowContent regionBox = this.createRegionBox(parent.getPseudoElement());
        parent.appendChild(regionBox);
        regionBox.preInitStyles();
        regionBox.createFormatter();

        ContentContainerBox containerBox = this.newContentContainer();
        regionBox.appendChild(containerBox);
        containerBox.preInitStyles();
        containerBox.createFormatter();

        for(final FlowTarget flowElement : flownContent) {
          // A content target contributes its element's children; any other target contributes its
          // element as a whole.
          if (flowElement.isContent()) {
            for (Node child = flowElement.getElement().getFirstChild(); child != null; child = child.getNextSibling()) {
              BlockBox childBox = this.buildBox(child, containerBox, options);
              if (childBox != null) {
                containerBox.appendChild(childBox);
              }
            }
          } else {
            BlockBox childBox = this.buildBox(flowElement.getElement(), containerBox, options);
            if (childBox != null) {
              containerBox.appendChild(childBox);
            }
          }
        }

        // The container is normalized before the region box, and the region box only if it still
        // has a parent after that.
        this.normalizeBox(containerBox);
        if (regionBox.getParent() != null) {
          this.normalizeBox(regionBox);
        }
      }
    }
  }


  /**
   * Same as createPseudoBoxes, but new boxes are appended to parent rather than placed in DOM
   * order.
   */
  private void applyPseudoStyles(Node node, BlockBox parent, LayoutOptions options, PseudoElementRule[] rules) {
    createPseudoBoxes(node, parent, false, options, rules);
  }


  /**
   * Builds a box for each rule that matches the node, skipping those whose computed float is code
   * 412. Each box is placed in DOM order or appended, filled with generated content, given a
   * formatter and normalized. It returns the last box made, or the anonymous wrapper made for an
   * inline-block one, and null when no rule produced a box.
   */
  public BlockBox createPseudoBoxes(Node node, BlockBox parent, boolean inDomOrder, LayoutOptions options, PseudoElementRule[] rules) {
    BlockBox box = null;

    for(PseudoElementRule pseudoStyle : rules) {
      if (pseudoStyle.matches(this.context.getCSSStyledDocument(), node, CssProperty.RO_DISPLAY)) {
        ComputedCSSStyleDeclaration attrs = pseudoStyle.getComputedStyle(this.context.getCSSStyledDocument(), node);
        if (!FloatProperty.matchesDeclaredValue(attrs, (short) 412)) {
          PseudoClassCombination combination = pseudoStyle.getCombination();
          BlockBox pseudoBox = this.createBox(parent, node, combination, null, null, false, false);
          if (pseudoBox != null) {
            if (inDomOrder) {
              // The second argument is true only for the before and the outside-before rules.
              parent.insertInDomOrder(pseudoBox, pseudoStyle == FirstLetterSupport.beforeRule || pseudoStyle == FirstLetterSupport.roOutsideBeforeRule);
            } else {
              parent.appendChild(pseudoBox);
            }

            box = pseudoBox;
            // Replaced pseudo boxes keep their replaced content; CONTENT text is added only to the
            // others.
            if (!pseudoBox.isReplacedElement()) {
              this.addRunningElement(pseudoBox, options);
            }

            pseudoBox.createFormatter();
            if (!pseudoBox.isReplacedElement() && pseudoBox.getComputedStyle().hasPropertyIdentifierValue(CssProperty.RO_DISPLAY, CssKeyword.INLINE_BLOCK)) {
              // For a non-replaced inline-block pseudo box, all of its children are wrapped in one
              // anonymous box, and that wrapper is returned.
              box = wrapInAnonymousBox(pseudoBox.getFirstChild(), pseudoBox.getLastChild(), null);
            }

            this.normalizeBox(pseudoBox);
          }
        }
      }
    }

    return box;
  }


  /**
   * Fills a freshly created box from its CONTENT property; callers create the formatter
   * afterwards. A page margin box with a running element gets that element built with CSS defaults
   * and nothing else. Otherwise nothing is added when the style is null or content is none.
   */
  private void addRunningElement(BlockBox parent, LayoutOptions options) {
    if (parent != null) {
      if (parent.isPageMarginBox()) {
        MarginBox running = (MarginBox)parent;
        Element source = context.getRunningElementManager().getElement(running);
        if (source != null) {
          BlockBox box = createTableOrFallbackBox(source, parent, options, true);
          if (box != null) {
            parent.appendChild(box);
          }
          // Returns even when no box was built, so the margin box's CONTENT is ignored whenever a
          // running element exists.
          return;
        }
      }

      ComputedCSSStyleDeclaration style = parent.getComputedStyle();
      if (style != null && !style.hasPropertyIdentifierValue(CssProperty.CONTENT, CssKeyword.NONE)) {
        // Page margin boxes are treated as display code 230; codes 245/246 count as the flex group
        // and 247/248 as the grid group.
        short display = parent.isPageMarginBox() ? (short) 230 : style.getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).getNumericalStringValue();
        boolean flexDisplay = display == 245 || display == 246;
        boolean gridDisplay = display == 247 || display == 248;
        CSSValueImpl content = style.getPropertyDeclarationSimple(CssProperty.CONTENT).getValue();
        CSSValueImpl[] split = splitContentValues(content);
        if (!flexDisplay && !gridDisplay) {
          // One content part on an inline, non-inline-block box is set directly as the box's own
          // content. In every other case each part becomes its own inline child.
          if (split.length == 1 && parent.isInline() && !style.hasPropertyIdentifierValue(CssProperty.RO_DISPLAY, CssKeyword.INLINE_BLOCK)) {
            parent.setCSSContent(content);
            parent.preInitStyles();
          } else {
            for(int i = 0; i < split.length; ++i) {
              this.addTextContent(parent, split[i]);
            }
          }
        } else {
          // generated content of a flex or grid container goes into an item box
          BlockBox runningBox = gridDisplay ? this.newGridItemBox(null, parent.getPseudoElement()) : this.newFlexItemBox(null, parent.getPseudoElement());
          parent.appendChild(runningBox);
          runningBox.preInitStyles();
          runningBox.createFormatter();

          for(int i = 0; i < split.length; ++i) {
            this.addTextContent(runningBox, split[i]);
          }
        }
      }
    }
  }


  /**
   * Creates an inline box with no node, the parent's pseudo element and the given content. It is
   * appended before styles and formatter are initialised, so both see the parent.
   */
  private void addTextContent(BlockBox parent, CSSValueImpl content) {
    InlineBox child = this.newInlineBox(null, parent.getPseudoElement());
    child.setCSSContent(content);
    parent.appendChild(child);
    child.preInitStyles();
    child.createFormatter();
  }


  /**
   * Splits a list value (CSS value type 2) at units of lexical type 24 and at leader() functions.
   * The text between them is rebuilt into string values, with a space between two units except
   * around types 0, 4 and 24 and around leaders. Example: units [A, leader(x), B] give three
   * values: the text A, the leader, the text B. When no unit splits, the rebuilt text is discarded
   * and the original content is returned alone.
   */
  private CSSValueImpl[] splitContentValues(CSSValueImpl content) {
    if (content.getCssValueType() == 2) {
      List<CSSValueImpl> values = null;
      StringBuilder textContent = new StringBuilder();
      LexicalUnit current = content.getFirstLexicalUnit();

      // The outer loop runs once; it only lets the split result return early and break otherwise.
      while(true) {
        while(current != null) {
          if (current.getLexicalUnitType() != 24 && (current.getLexicalUnitType() != 41 || !current.getFunctionName().equals("leader"))) {
            ((LexicalUnitImpl)current).appendTo(textContent);
          } else {
            if (values == null) {
              values = new ArrayList<>();
            }

            if (textContent.length() > 0) {
              values.add(new CSSValueImpl(textContent.toString()));
              textContent.setLength(0);
            }

            values.add(new CSSValueImpl(current, true));
          }

          LexicalUnit previous = current;
          current = current.getNextLexicalUnit();
          if (current != null && current.getLexicalUnitType() != 0 && current.getLexicalUnitType() != 4 && current.getLexicalUnitType() != 24 && (current.getLexicalUnitType() != 41 || !current.getFunctionName().equals("leader")) && previous.getLexicalUnitType() != 24 && (previous.getLexicalUnitType() != 41 || !previous.getFunctionName().equals("leader")) && previous.getLexicalUnitType() != 4) {
            textContent.append(" ");
          }
        }

        if (values != null) {
          if (textContent.length() > 0) {
            values.add(new CSSValueImpl(textContent.toString()));
          }

          // Trailing text after the last split unit has already been added, so the array covers
          // every unit in order.
          return values.toArray(new CSSValueImpl[values.size()]);
        }
        break;
      }
    }

    return new CSSValueImpl[]{content};
  }


  /**
   * A fallback call box: an inline box of the footnote call combination whose content is the
   * one-code-point string made from 8203. Only its parent is set, so buildBox's caller must append
   * it.
   */
  private BlockBox createFootnoteCallText(Node node, BlockBox parent) {
    InlineBox child = this.newInlineBox(node, FirstLetterSupport.footnoteCallCombination);
    child.setCSSContent(new CSSValueImpl(LexicalUnitImpl.createString(null, StringUtils.codePointToString(8203))));
    child.setParent(parent);
    child.preInitStyles();
    child.createFormatter();
    return child;
  }


  /**
   * Builds the whole tree. A page root in paged media or a continuous root otherwise is appended
   * to the view root, the document element is built under it, and loose root children are moved
   * into the undividable child. Blocks are then moved into place and the view text is invalidated,
   * even when the document has no element.
   */
  public void buildRootBox() {
    BlockBox rootBox = this.createRootBox();
    if (rootBox != null) {
      this.context.appendChild(rootBox);
      Node documentElement = this.getDocumentElementNode();
      if (documentElement != null) {
        BlockBox firstChildBox = this.buildBox(documentElement, rootBox, null);
        if (firstChildBox != null) {
          rootBox.appendChild(firstChildBox);
          this.moveToUndividable((PageContainerBox) rootBox);
        }
      }

      this.context.moveBlocksToCorrectPlace();
      this.context.invalidateViewCharSequence();
    }
  }


  /**
   * Both branches create the formatter at once, before the root has a parent or children.
   */
  private BlockBox createRootBox() {
    BlockBox rootBox;
    if (this.context.isPagedMedia()) {
      rootBox = this.newPageBox();
      rootBox.createFormatter();
    } else {
      rootBox = this.newRootBox();
      rootBox.createFormatter();
    }

    return rootBox;
  }


  /**
   * The view root's node is expected to be a Document; its document element or null is returned.
   */
  private Node getDocumentElementNode() {
    Document document = (Document)this.context.getNode();
    return document != null ? document.getDocumentElement() : null;
  }


  /**
   * Adds the margin boxes whose rules have content, group by group, then the box for code 578.
   * Pages with the default initial style or a suppressed name get none. The page's first child is
   * read once, so every margin box placed before content lands before the same box, in the order
   * added.
   */
  public void addPageMargins(PageBox pageBox) {
    ComputedCSSStyleDeclaration pageStyle = pageBox.getComputedStyle();
    if (pageStyle != ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE && !pageBox.isNameSuppressed()) {
      ComputedCSSMarginOrDeclarationImpl margins = (ComputedCSSMarginOrDeclarationImpl)pageStyle;
      BlockBox anchor = pageBox.getFirstChild();
      if (!this.addMarginBoxes(pageBox, margins, FLOAT_DISPLAY_CODES, anchor)) {
        this.addMarginBox(pageBox, margins, (short) 417, anchor);
      }

      this.addMarginBoxes(pageBox, margins, TABLE_CAPTION_CODES, anchor);
      this.addMarginBoxes(pageBox, margins, ROW_GROUP_CODES, anchor);
      if (!this.addMarginBoxes(pageBox, margins, MARGIN_BOX_CODES, anchor)) {
        this.addMarginBox(pageBox, margins, (short) 429, anchor);
      }

      this.addMarginBox(pageBox, margins, (short) 578, anchor);
      this.context.moveBlocksToCorrectPlace();
    }
  }


  /**
   * A page box reads the computed style of its footnote margin rule. Any other container uses its
   * page style directly. An area is ensured only when a style exists and its content is not none.
   */
  public void addFootnoteBox(PageContainerBox box) {
    CSSStyleDeclarationImpl style = null;
    if (box.isPageBox()) {
      ComputedCSSStyleDeclaration pageStyle = box.getComputedStyle();
      if (pageStyle != ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE && !((PageBox)box).isNameSuppressed()) {
        CSSMarginRuleImpl margin = ((ComputedCSSMarginOrDeclarationImpl)pageStyle).getMarginRule("footnote");
        if (margin != null) {
          style = ((ComputedCSSMarginRuleImpl)margin).getComputedStyle();
        }
      }
    } else {
      style = (ComputedCSSStyleDeclaration) box.getPageStyle();
    }

    if (style != null && !style.hasPropertyIdentifierValue(CssProperty.CONTENT, CssKeyword.NONE)) {
      this.ensureFootnoteArea(box);
    }

  }


  /**
   * Creates a page-float area, inserts it in DOM order (not as a before box), then initialises
   * styles and a formatter, so its style sees its final parent.
   */
  public PageFloatArea createPageFloatArea(PageContainerBox parent) {
    PageFloatArea anchor = this.newPageFloatAnchorBox();
    parent.insertInDomOrder(anchor, false);
    anchor.preInitStyles();
    anchor.createFormatter();
    return anchor;
  }


  /**
   * Called when a page container's style is updated, after its footnote data was released (and a
   * page's margin boxes were detached): a page gets its margin boxes again, and the footnote area
   * is built again where the container's footnote style asks for one.
   */
  public void refreshPage(PageContainerBox box) {
    // Margin boxes exist only on pages, while the footnote check also applies to other page
    // containers.
    if (box.isPageBox()) {
      addPageMargins((PageBox) box);
    }
    addFootnoteBox(box);
  }


  /**
   * The page leaves every box group it was registered with (its margin boxes leave theirs when
   * they are detached).
   */
  public void unregisterPage(PageBox page) {
    context.getBoxListManager().removeBoxFromGroups(page);
  }


  /**
   * The footnote body: the footnote element's own box built for the footnote area (footnote calls
   * inside it are suppressed). The caller inserts it into the area.
   */
  public BlockBox createFootnote(Node node, FootnoteAreaBox area) {
    if (isRenderable(node) && area != null) {
      return createTableOrFallbackBox(node, area, DEFAULT_OPTIONS, false);
    }
    return null;
  }


  /**
   * Repairs the footnote area's children (anonymous wrappers for its new formatter) before it is
   * laid out.
   */
  public void prepareForLayout(FootnoteAreaBox area) {
    normalizeBox(area);
  }


  /**
   * A new page of the same kind as template, with its formatter and styles, not yet laid out.
   */
  public PageBox createPageBox(PageBox template) {
    return copyBox(template);
  }


  /**
   * Called by a box whose formatter was resolved again: its children are repaired for the
   * (possibly new) formatter. A box without a parent is not in the tree and is left alone.
   */
  public void onBoxChanged(BlockBox box) {
    if (box.getParent() != null) {
      normalizeBox(box);
    }
  }


  /**
   * Applies the scope managers (counters, named strings ...) to the inserted sibling boxes from
   * first to last and their subtrees; only the given manager when one is given. Managers whose
   * auto update is off keep their scopes empty and are skipped.
   */
  public void assignCounters(BlockBox first, BlockBox last, com.dallator.xml.core.view.css.scope.ScopeManager<?> only) {
    for (com.dallator.xml.core.view.css.scope.ScopeManager<?> manager : context.getScopeManagers()) {
      if ((only == null || manager == only) && manager.isAutoUpdateEnabled()) {
        manager.applyTo(first, last);
      }
    }
  }

  /**
   * Does nothing when the container already has a footnote area, so repeated calls are harmless. A
   * new area gets content from its CONTENT property before its formatter and is recorded in the
   * container's line box info.
   */
  public void ensureFootnoteArea(PageContainerBox pageBox) {
    if (pageBox.getFootnoteArea() == null) {
      FootnoteAreaBox box = newFootnoteCallBox();
      pageBox.insertInDomOrder(box, false);
      this.addRunningElement(box, null);
      box.preInitStyles();
      box.createFormatter();
      pageBox.getLineBoxInfo().setFootnoteArea(box);
    }

  }


  /**
   * Uses |= rather than ||, so every code in the group is tried even after one adds a box; the
   * result is true when at least one did.
   */
  private boolean addMarginBoxes(PageBox page, ComputedCSSMarginOrDeclarationImpl margins, short[] codes, BlockBox anchor) {
    boolean added = false;
    for(int index = 0; index < codes.length; ++index) {
      added |= this.addMarginBox(page, margins, codes[index], anchor);
    }

    return added;
  }


  /**
   * Looks up the margin rule named for the code. When it has content, a MarginBox is inserted
   * before the content anchor or at the end, as isPlacedBeforeContent decides. Styles are
   * initialised before addRunningElement reads them, and the formatter is created only after the
   * content exists.
   */
  private boolean addMarginBox(PageBox page, ComputedCSSMarginOrDeclarationImpl margins, short code, BlockBox anchor) {
    ComputedCSSMarginRuleImpl marginRule = (ComputedCSSMarginRuleImpl)margins.getMarginRule(CSSMarginRuleImpl.getMarginTypeString(code));
    if (this.hasMarginContent(marginRule)) {
      MarginBox box = newPageMarginBox(code);
      page.insertBefore(box, box.isPlacedBeforeContent() ? anchor : null);
      box.preInitStyles();
      this.addRunningElement(box, BoxKind.DEFAULT_OPTIONS);
      box.createFormatter();
      this.normalizeBox(box);
      return true;
    } else {
      return false;
    }
  }


  /**
   * A margin rule counts as having content when its CONTENT is not none, or when both WIDTH and
   * HEIGHT are lengths or percentages. Example: content none with width 2cm and height 1cm still
   * gives a box, but content none with an auto height does not. A null rule or null style gives
   * false.
   */
  private boolean hasMarginContent(ComputedCSSMarginRuleImpl rule) {
    if (rule != null) {
      CSSStyleDeclarationImpl style = rule.getComputedStyle();
      return style != null && (!style.hasPropertyIdentifierValue(CssProperty.CONTENT, CssKeyword.NONE) || style.getPropertyDeclarationSimple(CssProperty.WIDTH).getValue().isLengthOrPercentage() && style.getPropertyDeclarationSimple(CssProperty.HEIGHT).getValue().isLengthOrPercentage());
    } else {
      return false;
    }
  }


  /**
   * Creates a regular TableBox or a FastTableBox whose caption sibling node is the parent's node.
   * An explicit style replaces the computed one before styles are initialised; only the parent
   * reference is set, so the caller inserts it.
   */
  private BlockBox createAnonymousWrapper(BlockBox parent, ComputedCSSStyleDeclaration style, boolean regularTable) {
    BlockBox wrapper = regularTable ? this.createTableBox(null, null, parent.getNode()) : this.newFastTableBox(null, null, parent.getNode());
    wrapper.setParent(parent);
    if (style != null) {
      wrapper.setComputedStyle(style);
    }

    wrapper.preInitStyles();
    wrapper.createFormatter();
    return wrapper;
  }


  /**
   * Replaces a leading first-letter pseudo box with new text. The text goes inside a new float
   * box, or becomes a plain inline box, as the box's first child. The box must already have a
   * first child, and the value should be non-empty, since createTextBox returns null for null or
   * empty text.
   */
  public BlockBox insertGeneratedText(BlockBox box, String value, boolean isFloat) {
    if (box.getFirstChild().isFirstLetterPseudoElement()) {
      box.getFirstChild().detach();
    }

    BlockBox result;
    if (isFloat) {
      FloatBox floatBox = this.newFloatBox(null, FirstLetterSupport.firstLetterCombination);
      box.insertFirstChild(floatBox);
      floatBox.preInitStyles();
      floatBox.createFormatter();
      InlineBox textBox = this.createTextBox(value);
      floatBox.appendChild(textBox);
      textBox.preInitStyles();
      textBox.createFormatter();
      result = floatBox;
    } else {
      InlineBox textBox = this.createTextBox(value);
      box.insertFirstChild(textBox);
      textBox.preInitStyles();
      textBox.createFormatter();
      result = textBox;
    }

    return result;
  }


  /**
   * Gives an inline formatting box without content a placeholder for a change of its node: an
   * inline box of the change node flagged as a generated nbsp (its style takes a non-breaking space
   * as content), so the change still takes a line; the inline context records the forced break the
   * placeholder stands for (cleared again when the placeholder is detached).
   */
  public BlockBox createChangeBlock(BlockBox box, Node node) {
    InlineBox nbsp = this.newInlineBox(node, null);
    nbsp.setGeneratedNbsp(true);
    box.appendChild(nbsp);
    nbsp.preInitStyles();
    nbsp.createFormatter();
    box.getInlineFormattingData().setForcedBreak(true);
    return nbsp;
  }


  /**
   * Returns an inline box of the first-letter combination whose content is the given string, with
   * no parent, styles or formatter yet; null or empty text gives null.
   */
  public InlineBox createTextBox(String value) {
    if (value != null && !value.isEmpty()) {
      InlineBox box = this.newInlineBox(null, FirstLetterSupport.firstLetterCombination);
      box.setCSSContent(new CSSValueImpl(LexicalUnitImpl.createString(null, value)));
      return box;
    } else {
      return null;
    }
  }


  /**
   * Builds the marker pseudo box for node, inserts it in DOM order as a before box and records in
   * the inline formatting data that a marker exists. Its content is then filled before its
   * formatter is created. Nothing happens when the marker gets no box.
   */
  public void insertMarker(BlockBox parent, Node node) {
    BlockBox marker = this.createBox(parent, node, FirstLetterSupport.markerRule.getCombination(), null, null, false, false);
    if (marker != null) {
      marker.setMarker(true);
      parent.insertInDomOrder(marker, true);
      parent.getInlineFormattingData().setHasMarker(true);
      this.addRunningElement(marker, null);
      marker.createFormatter();
    }

  }


  public boolean shouldGenerateBoxFor(Node node, StyleResolver styleResolver) {
    return this.shouldGenerateBoxFlagged(node, styleResolver, true);
  }


  /**
   * Only elements (DOM node type 1) qualify. An element gets a box when its RO_DISPLAY is not code
   * 1 and it is not hidden. With includeRules, an element also qualifies when its marker or
   * footnote call rule matches, even with display code 1.
   */
  public boolean shouldGenerateBoxFlagged(Node node, StyleResolver styleResolver, boolean includeRules) {
    if (node.getNodeType() != 1) {
      return false;
    } else {
      PseudoClassCombination combination = null;
      // The combination is always null here, so isHidden takes its plain node path.
      ComputedCSSStyleDeclaration style = styleResolver.getStyleFor(node, combination);
      return style.getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).getNumericalStringValue() != 1 && !this.isHidden(node, combination, style) || includeRules && (FirstLetterSupport.markerRule.matches(styleResolver, node, CssProperty.RO_DISPLAY) || FirstLetterSupport.footnoteCallRule.matches(styleResolver, node, CssProperty.RO_DISPLAY));
    }
  }


  /**
   * For footnote call or marker pseudo elements, the box is hidden without generated content or
   * when the node's own float is not code 412. Outside pseudo elements are never hidden, and
   * change markers are shown on changed nodes. Other pseudo elements are hidden without generated
   * content, and plain nodes are hidden when the whitespace manager collapses them.
   */
  private boolean isHidden(Node node, PseudoClassCombination pseudoElement, ComputedCSSStyleDeclaration styleAttributes) {
    if (pseudoElement != null) {
      if (pseudoElement.equals(FirstLetterSupport.footnoteCallCombination) || pseudoElement.equals(FirstLetterSupport.footnoteMarkerCombination)) {
        return !FirstLetterSupport.hasGeneratedContent(styleAttributes, true) || !FloatProperty.matchesDeclaredValue(this.context.getCSSStyledDocument().getNodeStyle(node), (short) 412);
      }

      if (pseudoElement.equals(FirstLetterSupport.roOutsideCombination)) {
        return false;
      }

      if (pseudoElement.equals(FirstLetterSupport.CHANGE_MARKER) && this.isChangedNode(node)) {
        return false;
      }

      return !FirstLetterSupport.hasGeneratedContent(styleAttributes, false);
    } else {
      return this.context.getWhiteSpaceManager().isTextNodeCollapsed(node, CssProperty.RO_DISPLAY);
    }
  }


  /**
   * True only when a style range, its change list and that list's config all exist and the config
   * marks node as a start or end node.
   */
  private boolean isChangedNode(Node node) {
    CoreChangeListStyleRange listRange = this.context.getChangesManager().getStyleRange();
    if (listRange == null) {
      return false;
    } else {
      CoreChangeList list = listRange.getChangeList();
      if (list == null) {
        return false;
      } else {
        ChangeConfig config = list.getChangeConfig();
        return config == null ? false : config.isStartOrEndNode(node);
      }
    }
  }


  /**
   * Accepts only element, text and CDATA section nodes (DOM node types 1, 3 and 4); null and every
   * other type give false.
   */
  private boolean isRenderable(Node node) {
    if (node != null) {
      switch(node.getNodeType()) {
        case 1:
        case 3:
        case 4:
          return true;
      }
    }

    return false;
  }


  /**
   * Repairs one box after its children changed, and stops at once when removeEmptyBox removed it.
   * A text formatting context loses all its child boxes and gets its formatter reset. Children are
   * then wrapped by formatter type, and each remaining child is checked against CHILD_RULES. The
   * wrapping recurses through wrapInAnonymousBox, which normalizes every wrapper it creates.
   */
  public final void normalizeBox(BlockBox box) {
    if (!this.removeEmptyBox(box)) {
      if (box.isTextFormattingContext() && box.hasChildren()) {
        BlockBox child = box.getFirstChild();

        for(BlockBox next; child != null; child = next) {
          next = child.getNextSibling();
          child.detach();
        }

        // Passing null makes the box choose its formatter again, now that it has no children.
        box.changeFormatter(null);
      }

      // A multi-column box wraps non-column runs into columns; any other box gets its loose table
      // parts wrapped first.
      if (box.isMultiColumnFormattingContext()) {
        this.wrapColumns(box);
      } else {
        this.wrapTableChildren(box);
      }

      // Table wrappers are handled before the formatter switch, so their own formatter type is
      // never used for wrapping.
      if (box.isTableWrapper()) {
        this.wrapTableBoxes(box);
      } else {
        switch(box.getFormatterType()) {
          case BLOCK:
            this.wrapBlockChildren(box);
            break;
          case TABLE:
            this.wrapRowGroups(box);
            break;
          case TABLE_ROW_GROUP:
            this.wrapRows(box);
            break;
          case TABLE_ROW:
            this.wrapCells(box);
            break;
          case REGION:
            this.wrapRegionChildren(box);
            break;
          case INLINE:
            this.flattenAnonymous(box);
            break;
          case INLINE_DELEGATE:
            this.resolveBlockChildren(box);
            break;
          case UNDIVIDABLE_CONTAINER:
            this.moveToUndividable((PageContainerBox)box);
            break;
          case FLEX:
          case GRID:
            this.wrapGridItems(box);
            break;
          default:
            break;
        }
      }

      // Runs after all wrapping, so an IllegalArgumentException here means a build path produced a
      // pairing that no wrapping step repairs.
      for(BlockBox child = box.getFirstChild(); child != null; child = child.getNextSibling()) {
        if (!isValidChild(box.getBoxViewType(), child.getBoxViewType())) {
          throw new IllegalArgumentException("\"" + box.getBoxViewType() + "\" box does not support \"" + child.getBoxViewType() + "\" child boxes");
        }
      }

    }
  }


  /**
   * Returns true when the box was removed from the tree, after which the caller must not use it. A
   * box with children is kept unless it is an undividable container.
   */
  private boolean removeEmptyBox(BlockBox block) {
    if (block.hasChildren() && !block.isUndividableContainerBox()) {
      return false;
    } else {
      boolean removed = false;
      // A column chain is removed only when every column from this one on has at most one child,
      // an empty first non-anonymous child and no pending content.
      if (block.isColumnBox()) {
        ColumnBox box = (ColumnBox)block;

        for(removed = true; box != null; box = box.getNextColumn()) {
          if (box.getChildCount() > 1) {
            removed = false;
            break;
          }

          BlockBox region = box.getFirstNonAnonymousChild();
          if (region != null && region.hasChildren()) {
            removed = false;
            break;
          }

          if (box.hasPendingContent()) {
            removed = false;
            break;
          }
        }
      } else if (!block.hasChildren() && block.getNode() == null && !block.isPageMarginBox() && !block.isUndividableContainerBox() && !block.isFastTable()) {
        removed = true;
      }

      // Even a box kept so far is removed when the pagination toolkit reports it as an empty split
      // fragment.
      if (!removed && this.context.getPaginationToolkit().isEmptySplitFragment(block, false)) {
        removed = true;
      }

      if (removed) {
        block.removeAndAdjustParentFormatter(true);
      }

      return removed;
    }
  }


  /**
   * Gathers a page container's loose children into its first non-anonymous child; page-float areas
   * and footnote areas stay where they are. When there is no such child, all children are wrapped
   * in one anonymous box and the loop ends. Each moved child is invalidated for layout.
   */
  private void moveToUndividable(PageContainerBox box) {
    BlockBox undividable = box.getFirstNonAnonymousChild();
    BlockBox next;
    for(BlockBox child = box.getFirstChild(); child != null; child = next) {
      next = child.getNextSibling();
      if (!child.isPageFloatArea() && !child.isFootnoteArea() && child != undividable) {
        if (undividable == null) {
          undividable = wrapInAnonymousBox(box.getFirstChild(), box.getLastChild(), null);
          next = null;
        }

        undividable.appendChild(child);
        undividable.invalidate(UpdateLevel.NEED_LAYOUT);
      }
    }

  }


  /**
   * Wraps each maximal run of non-column children, and the loop resumes after the wrapper.
   * Example: [column, a, b, column] becomes [column, wrapper(a, b), column], the wrapper being a
   * new column with a content container (see wrapInAnonymousBox).
   */
  private void wrapColumns(BlockBox box) {
    BlockBox nextTable;
    for(BlockBox firstSibling = box.getFirstChild(); firstSibling != null; firstSibling = nextTable.getNextSibling()) {
      nextTable = firstSibling;
      BlockBox cursor;
      if (!firstSibling.isColumnBox()) {
        for(cursor = firstSibling.getNextSibling(); cursor != null && !cursor.isColumnBox(); cursor = cursor.getNextSibling()) {
          nextTable = cursor;
        }

        nextTable = wrapInAnonymousBox(firstSibling, nextTable, null);
      }
    }

  }


  /**
   * Makes every normal-flow child of a flex or grid container an item. Runs of text formatting
   * contexts are collected and wrapped together, and every other non-item is wrapped alone. An
   * out-of-flow child or an existing item ends the current run. Example: [text "a", block B, text
   * " "] becomes [item("a"), item(B)]; the trailing run is only whitespace and is detached.
   */
  private void wrapGridItems(BlockBox box) {
    BlockBox item = box.getFirstChild();
    List<BlockBox> inlineItems = new LinkedList<>();
    boolean gridLayout = box.isGridContainer();

    while(item != null) {
      BlockBox wrapper = null;
      boolean startNewRun = false;
      if (item.isNormalFlow() && !item.isFlexItem() && !item.isGridItem()) {
        if (item.isTextFormattingContext()) {
          inlineItems.add(item);
        } else {
          startNewRun = true;
          wrapper = gridLayout ? this.newGridItemBox((Node)null, (PseudoClassCombination)null) : this.newFlexItemBox((Node)null, (PseudoClassCombination)null);
        }
      } else {
        startNewRun = true;
      }

      if (startNewRun) {
        if (inlineItems.size() > 0) {
          BlockBox inlineWrapper = this.wrapInlineRun(inlineItems, gridLayout);
          if (inlineWrapper != null) {
            box.insertBefore(inlineWrapper, item);
            inlineWrapper.preInitStyles();
            inlineWrapper.createFormatter();
          }

          inlineItems.clear();
        }

        if (wrapper != null) {
          box.insertBefore(wrapper, item);
          wrapper.appendChild(item);
          wrapper.preInitStyles();
          wrapper.createFormatter();
          // Continuing from the wrapper skips the item just moved inside it.
          item = wrapper;
        }
      }

      item = item.getNextSibling();
    }

    if (inlineItems.size() > 0) {
      BlockBox inlineWrapper = this.wrapInlineRun(inlineItems, gridLayout);
      if (inlineWrapper != null) {
        box.insertBefore(inlineWrapper, (BlockBox)null);
        inlineWrapper.preInitStyles();
        inlineWrapper.createFormatter();
      }
    }

  }


  /**
   * Returns a new flex or grid item holding the run, or null after detaching the run when every
   * character is whitespace by UCharacter.isWhitespace. Items with null text count as whitespace.
   * The wrapper is not inserted; the caller inserts it and then sets up styles and formatter.
   */
  private BlockBox wrapInlineRun(List<BlockBox> inlineItems, boolean gridLayout) {
    boolean onlyWhitespace = true;

    scan:
    for (BlockBox inlineItem : inlineItems) {
      String text = inlineItem.getTextContent();
      if (text != null) {
        for(int i = 0; i < text.length(); ++i) {
          if (!UCharacter.isWhitespace(text.charAt(i))) {
            onlyWhitespace = false;
            break scan;
          }
        }
      }
    }

    BlockBox inlineWrapper;
    if (onlyWhitespace) {
      for (BlockBox inlineItem : inlineItems) {
        inlineItem.detach();
      }

      inlineWrapper = null;
    } else {
      inlineWrapper = gridLayout ? this.newGridItemBox((Node)null, (PseudoClassCombination)null) : this.newFlexItemBox((Node)null, (PseudoClassCombination)null);
      for (BlockBox inlineItem : inlineItems) {
        inlineWrapper.appendChild(inlineItem);
      }
    }

    return inlineWrapper;
  }


  /**
   * Outside table rows, row groups, tables and table wrappers, each run of table-internal, table
   * or caption children is wrapped in an anonymous box flagged IS_TABLE_WRAPPER. Example: [P, row,
   * row, Q] becomes [P, wrapper(row, row), Q]. Each step also tries to merge the current child
   * into its previous sibling.
   */
  private void wrapTableChildren(BlockBox box) {
    if (!box.isTableRow() && !box.isTableRowGroup() && !box.isTable() && !box.isTableWrapper()) {
      BlockBox child;
      for(child = box.getFirstChild(); child != null; child = this.mergeBlockRuns(box.getFormatterType(), child).getNextSibling()) {
        if (this.isTableInternalBox(child)) {
          BlockBox end = this.skipTableInternal(box, child);
          child = wrapInAnonymousBox(child, end, EnumSet.of(BoxFlag.IS_TABLE_WRAPPER));
        }
      }

    }
  }


  private boolean isTableInternalBox(BlockBox box) {
    return box.isTableInternal() || box.isTable() || box.isTableCaption();
  }


  /**
   * Returns the last sibling of the unbroken table-internal run that starts at firstOfPattern,
   * which is itself when the next sibling breaks the run.
   */
  private BlockBox skipTableInternal(BlockBox parent, BlockBox firstOfPattern) {
    BlockBox end = firstOfPattern;

    for(BlockBox next = firstOfPattern.getNextSibling(); next != null && this.isTableInternalBox(next); next = next.getNextSibling()) {
      end = next;
    }

    return end;
  }


  /**
   * Wraps each run of children that are not block-level into one anonymous box; the loop then
   * merges it into a previous anonymous block when canMerge allows. Example: [inline a, inline b,
   * block C] becomes [anon(a, b), C].
   */
  private void wrapBlockChildren(BlockBox box) {
    BlockBox child;
    for(child = box.getFirstChild(); child != null; child = this.mergeBlockRuns(box.getFormatterType(), child).getNextSibling()) {
      if (!this.isBlockLevel(box, child)) {
        BlockBox end = this.skipBlockLevel(box, child);
        child = wrapInAnonymousBox(child, end, null);
      }
    }

  }


  /**
   * Inside a fast table wrapper only fast tables and captions count as block-level; elsewhere
   * blocks and page-float anchors do.
   */
  private boolean isBlockLevel(BlockBox parent, BlockBox child) {
    return parent.isFastTableWrapper() ? child.isFastTable() || child.isTableCaption() : child.isBlock() || child.isPageFloatAnchor();
  }


  /**
   * Extends the run over normal-flow siblings that are not block-level; the wrapper then covers
   * every sibling between firstOfPattern and end.
   */
  private BlockBox skipBlockLevel(BlockBox parent, BlockBox firstOfPattern) {
    BlockBox end = firstOfPattern;
    BlockBox nextNormalFlow;
    for(nextNormalFlow = end.getNextNormalFlowSibling(); nextNormalFlow != null && !this.isBlockLevel(parent, nextNormalFlow); nextNormalFlow = nextNormalFlow.getNextNormalFlowSibling()) {
      end = nextNormalFlow;
    }

    // floated boxes directly following the run are taken in as well
    BlockBox next = end.getNextSibling();
    if (next != nextNormalFlow) {
      for(; next != null && next.isFloatedBox(); next = next.getNextSibling()) {
        end = next;
      }
    }

    return end;
  }


  /**
   * Captions are reordered first; then each run of children that is neither a table nor a caption
   * is wrapped into one anonymous box, which is a TableBox under a table wrapper.
   */
  private void wrapTableBoxes(BlockBox box) {
    this.reorderCaptions(box);

    for(BlockBox child = box.getFirstChild(); child != null; child = this.mergeBlockRuns(box.getFormatterType(), child).getNextSibling()) {
      if (!this.isTableLevel(child)) {
        BlockBox start = child;
        for(BlockBox next = child.getNextSibling(); next != null && !this.isTableLevel(next); next = next.getNextSibling()) {
          child = next;
        }
        child = wrapInAnonymousBox(start, child, null);
      }
    }

  }


  private boolean isTableLevel(BlockBox child) {
    return child.isTable() || child.isTableCaption();
  }


  /**
   * Children for which isTableCaption(true) holds move before the first child that fails it.
   * Children for which isTableCaption(false) holds move after the last child that fails it.
   * Example: [X, A, Y] with A passing the first test becomes [A, X, Y]. Boxes with a twin keep
   * their order.
   */
  private void reorderCaptions(BlockBox parent) {
    if (!parent.hasTwin()) {
      BlockBox firstNonTopCaption = parent.getFirstChildWithCondition((child) -> {
        return !child.isTableCaption(true);
      });
      BlockBox next;
      if (firstNonTopCaption != null) {
        for(BlockBox cursor = firstNonTopCaption.getNextSibling(); cursor != null; cursor = next) {
          next = cursor.getNextSibling();
          if (cursor.isTableCaption(true)) {
            parent.insertBefore(cursor, firstNonTopCaption);
          }
        }
      }

      BlockBox lastNonBottomCaption = parent.getLastChildWithCondition((child) -> {
        return !child.isTableCaption(false);
      });
      if (lastNonBottomCaption != null) {
        for(BlockBox cursor = lastNonBottomCaption.getPreviousSibling(); cursor != null; cursor = next) {
          next = cursor.getPreviousSibling();
          if (cursor.isTableCaption(false)) {
            parent.insertAfter(cursor, lastNonBottomCaption);
          }
        }
      }

    }
  }


  /**
   * Wraps each run of children that are not row groups into an anonymous body row group. The TABLE
   * formatter type lets mergeBlockRuns join it with an adjacent anonymous row group.
   */
  private void wrapRowGroups(BlockBox box) {
    BlockBox child = box.getFirstChild();

    while(child != null) {
      BlockBox end;
      BlockBox next;
      if (!child.isTableRowGroup()) {
        end = child;

        for(next = child.getNextSibling(); next != null && !next.isTableRowGroup(); next = next.getNextSibling()) {
          end = next;
        }

        child = wrapInAnonymousBox(child, end, null);
      }

      end = this.mergeBlockRuns(box.getFormatterType(), child);
      next = end.getNextSibling();
      child = next;
    }

  }


  /**
   * Wraps each run of children that are not rows into an anonymous row; sameKind never matches the
   * row-group formatter type, so no merging happens here.
   */
  private void wrapRows(BlockBox box) {
    BlockBox child = box.getFirstChild();

    while(child != null) {
      BlockBox end;
      BlockBox next;
      if (!child.isTableRow()) {
        end = child;

        for(next = child.getNextSibling(); next != null && !next.isTableRow(); next = next.getNextSibling()) {
          end = next;
        }

        child = wrapInAnonymousBox(child, end, null);
      }

      end = this.mergeBlockRuns(box.getFormatterType(), child);
      next = end.getNextSibling();
      child = next;
    }

  }


  /**
   * Wraps each run of children that are not cells into an anonymous cell; as with rows,
   * mergeBlockRuns never merges here.
   */
  private void wrapCells(BlockBox box) {
    BlockBox child = box.getFirstChild();

    while(child != null) {
      BlockBox end;
      BlockBox next;
      if (!child.isTableCell()) {
        end = child;

        for(next = child.getNextSibling(); next != null && !next.isTableCell(); next = next.getNextSibling()) {
          end = next;
        }

        child = wrapInAnonymousBox(child, end, null);
      }

      end = this.mergeBlockRuns(box.getFormatterType(), child);
      next = end.getNextSibling();
      child = next;
    }

  }


  /**
   * Wraps each child that is neither region flow content nor a block on its own, and merges it
   * into its previous sibling when this child and the previous one fall on the same side of DOM
   * generated content. The side flag changes only at DOM generated content, taking the value
   * isDOMBeforeGeneratedContent; otherwise the previous value carries over.
   */
  private void wrapRegionChildren(BlockBox box) {
    BlockBox block = box.getFirstChild();

    for(boolean previousWasBlock=true, currentIsBlock=true; block != null; currentIsBlock = block != null ? (block.isDOMGeneratedContent() ? block.isDOMBeforeGeneratedContent() : currentIsBlock) : currentIsBlock) {
      if (!block.isRegionFlowContentBox() && !block.isBlock()) {
        block = wrapInAnonymousBox(block, block, null);
        if (currentIsBlock == previousWasBlock) {
          block = this.mergeBlockRuns(FormatterType.BLOCK, block);
        }
      }
      previousWasBlock = currentIsBlock;
      block = block.getNextSibling();
    }

  }


  /**
   * Dissolves anonymous block wrappers inside an inline formatting box: their children move up
   * into the box and the wrapper is detached alone. Caption containers and first-letter boxes are
   * kept. Block children are then registered, and the formatter is reset when anything was
   * dissolved or an outside pseudo block is present.
   */
  private void flattenAnonymous(BlockBox inlineDelegate) {
    BlockBox block = inlineDelegate.getFirstNormalFlowChild();
    boolean madeChanges = false;

    while(block != null) {
      if (block.isAnonymous() && !block.isAnonymousCaptionContainer() && !block.isFirstLetterPseudoElement() && block.isBlock()) {
        BlockBox end = block.getLastChild();
        inlineDelegate.insertChildren(block.getFirstChild(), end, block);
        block.detachSingle();
        // the moved last child is examined again in the next pass
        block = end;
        madeChanges = true;
        continue;
      }
      if (block.isDOMGeneratedOutsidePseudoElement() && block.isBlockBoxView()) {
        madeChanges = true;
      }
      block = block.getNextNormalFlowSibling();
    }

    this.resolveBlockChildren(inlineDelegate);
    if (madeChanges) {
      inlineDelegate.changeFormatter(null);
    }

  }


  /**
   * Registers each normal-flow block child with the view root; a box that has no parent is
   * skipped.
   */
  private void resolveBlockChildren(BlockBox inlineDelegate) {
    if (inlineDelegate.getParent() != null) {
      BlockBox next;
      for(BlockBox child = inlineDelegate.getFirstChild(); child != null; child = next) {
        next = child.getNextSibling();
        if (child.isBlock() && child.isNormalFlow()) {
          ((BlockBoxView)child).registerWithViewRoot();
        }
      }
    }

  }


  /**
   * Wraps the sibling range start..end in one new box chosen from the parent's kind, checked in
   * this order: table wrapper, block formatting context, table, row group, row, multi-column,
   * region, then non-continuous. For multi-column and region parents the range goes one level
   * deeper, into a container inside a column or region box. The wrapper gets the flags, styles and
   * a formatter, is linked to the parent's twins, and is normalized, so wrapping can cascade.
   * Start and end with different parents throw a RuntimeException.
   */
  public BlockBox wrapInAnonymousBox(BlockBox start, BlockBox end, Set<BoxFlag> flags) {
    if (start.getParent() != end.getParent()) {
      throw new RuntimeException("Can't create anonymous BoxView above nodes that aren't siblings.");
    } else {
      BlockBox parent = start.getParent();
      PseudoClassCombination pseudoElement = parent.getPseudoElement();
      boolean partOfChain = false;
      BlockBox anon;
      if (parent.isTableWrapper()) {
        anon = this.createTableBox(null, pseudoElement, parent.getNode());
      } else if (parent.isBlockFormattingContext()) {
        anon = this.newBlockBox(null, pseudoElement);
      } else if (parent.isTable()) {
        anon = this.createTableRowGroupBox(null, pseudoElement, BoxSection.BODY);
      } else if (parent.isTableRowGroup()) {
        anon = this.newRowBox(null, pseudoElement);
      } else if (parent.isTableRow()) {
        anon = this.newCellBox(null, pseudoElement);
      } else if (parent.isMultiColumnFormattingContext()) {
        anon = this.newColumnBox();
        // The chain is inserted and filled here, so the common insertion step below is skipped for
        // it.
        parent.insertBefore(anon, start);
        ContentContainerBox block = this.newContentContainer();
        anon.appendChild(block);
        block.appendChildren(start, end);
        partOfChain = true;
        block.preInitStyles();
        block.createFormatter();
        this.normalizeBox(block);
      } else if (parent.isRegionFormattingContext()) {
        if (start.isDOMGeneratedContent()) {
          anon = this.newBlockBox(null, pseudoElement);
        } else {
          anon = this.createRegionBox(pseudoElement);
          parent.insertBefore(anon, start);
          BlockBox block = this.newBlockBox(null, pseudoElement);
          anon.appendChild(block);
          block.appendChildren(start, end);
          partOfChain = true;
          block.preInitStyles();
          block.createFormatter();
          this.normalizeBox(block);
        }
      } else if (!parent.isContinuousBox() && !parent.isColumnBox() && !parent.isRegionFlowContentBox()) {
        anon = this.newInlineBox(null, pseudoElement);
      } else {
        anon = this.newContentContainer();
      }

      if (!partOfChain) {
        parent.insertBefore(anon, start);
        anon.appendChildren(start, end);
      }

      if (flags != null) {
        for (BoxFlag flag : flags) {
          anon.setFlag(flag);
        }
      }

      anon.preInitStyles();
      anon.createFormatter();
      this.linkTwins(parent, anon);
      this.normalizeBox(anon);
      return anon;
    }
  }


  /**
   * Links the new child to the matching child of the parent's next twin, as its previous twin,
   * when the two can merge. When that fails, it tries the matching child of the parent's previous
   * twin, as its next twin. A parent without twins gets no links.
   */
  private void linkTwins(BlockBox oldParent, BlockBox newParent) {
    boolean noValidTwins = true;
    BlockBox nextTwin = oldParent.getNextTwin();
    BlockBox twinOfSubling;
    if (nextTwin != null) {
      twinOfSubling = findNextTwinChild(nextTwin, newParent);
      if (twinOfSubling != null && canMerge(oldParent.getFormatterType(), newParent, twinOfSubling)) {
        noValidTwins = false;
        twinOfSubling.insertPreviousTwin(newParent);
      }
    }

    if (noValidTwins) {
      twinOfSubling = oldParent.getPreviousTwin();
      if (twinOfSubling != null) {
        nextTwin = findPreviousTwinChild(twinOfSubling, newParent);
        if (nextTwin != null && canMerge(oldParent.getFormatterType(), newParent, nextTwin)) {
          nextTwin.insertNextTwin(newParent);
        }
      }
    }

  }


  /**
   * Finds the child of the next twin that continues child. A table under a table wrapper maps to
   * the twin's captioned content, and other children there map to nothing. A body row group maps
   * to its next sibling group, or else to the twin table's first section. A row maps to its next
   * sibling row, or else to the twin row group's first row. Anything else maps to the twin's first
   * child.
   */
  private BlockBox findNextTwinChild(BlockBox parentTwin, BlockBox child) {
    if (parentTwin.isTableWrapper()) {
      if (child.isTable()) {
        return parentTwin.getCaptionedContent();
      }

      return null;
    } else if (child.isTableRowGroup()) {
      RowGroupBox rowGroup = (RowGroupBox)child;
      if (!rowGroup.isBodyGroup()) {
        return null;
      } else {
        RowGroupBox nextChild = rowGroup.getSiblingGroup(true);
        if (nextChild != null) {
          return nextChild;
        } else if (!parentTwin.isTable()) {
          return null;
        } else {
          TableBox table = (TableBox)parentTwin;
          return table.getFirstSection();
        }
      }
    } else if (child.isTableRow()) {
      TableRowBox2 row = ((TableRowBox2) child).getNextSiblingRow();
      if (row != null) {
        return row;
      } else {
        RowGroupBox rowGroup = (RowGroupBox)parentTwin;
        return rowGroup.getFirstRow();
      }
    } else {
      return parentTwin.getFirstChild();
    }
  }


  /**
   * Mirror of findNextTwinChild toward the previous twin: previous sibling groups and rows, then
   * the last section, the last row or the last child.
   */
  private BlockBox findPreviousTwinChild(BlockBox parentTwin, BlockBox child) {
    if (parentTwin.isTableWrapper()) {
      if (child.isTable()) {
        return parentTwin.getCaptionedContent();
      }

      return null;
    } else if (child.isTableRowGroup()) {
      RowGroupBox rowGroup = (RowGroupBox)child;
      if (!rowGroup.isBodyGroup()) {
        return null;
      } else {
        RowGroupBox nextChild = rowGroup.getSiblingGroup(false);
        if (nextChild != null) {
          return nextChild;
        } else if (!parentTwin.isTable()) {
          return null;
        } else {
          TableBox table = (TableBox)parentTwin;
          return table.getLastSection();
        }
      }
    } else if (child.isTableRow()) {
      TableRowBox2 row = ((TableRowBox2) child).getPreviousSiblingRow();
      if (row != null) {
        return row;
      } else {
        RowGroupBox rowGroup = (RowGroupBox)parentTwin;
        return rowGroup.getLastRow();
      }
    } else {
      return parentTwin.getLastChild();
    }
  }


  /**
   * When the previous sibling can merge with firstBlock, all of firstBlock's children move to the
   * end of that sibling, firstBlock is detached and the sibling's formatter is reset. Example:
   * [anon(a), anon(b)] becomes [anon(a, b)]. It returns the box that now ends the run, so callers
   * resume after it.
   */
  private BlockBox mergeBlockRuns(FormatterType type, BlockBox firstBlock) {
    BlockBox previous = firstBlock.getPreviousSibling();
    if (canMerge(type, previous, firstBlock)) {
      while(firstBlock.hasChildren()) {
        previous.appendChild(firstBlock.getFirstChild());
      }

      firstBlock.detachSingle();
      previous.changeFormatter(null);
      return previous;
    } else {
      return firstBlock;
    }
  }


  /**
   * Both boxes must be of the same kind for the formatter type, neither may be an anonymous
   * caption container, and each must either have no node or be anonymous. A null first box never
   * merges.
   */
  private boolean canMerge(FormatterType type, BlockBox block1, BlockBox block2) {
    return block1 != null && this.sameKind(type, block1, block2) && !block1.isAnonymousCaptionContainer() && !block2.isAnonymousCaptionContainer() && (block2.getNode() == null || block2.isAnonymous()) && (block1.getNode() == null || block1.isAnonymous());
  }


  /**
   * Only BLOCK (two blocks) and TABLE (two row groups) formatter types allow merging; every other
   * type gives false.
   */
  private boolean sameKind(FormatterType type, BlockBox a, BlockBox b) {
    if (type == FormatterType.BLOCK) {
      return a.isBlock() && b.isBlock();
    } else if (type == FormatterType.TABLE) {
      return a.isTableRowGroup() && b.isTableRowGroup();
    } else {
      return false;
    }
  }


  /**
   * Copies the box and then, depth first, each child in order; the copies go through appendChild,
   * so the new tree keeps the source's child order.
   */
  public final <T extends BlockBox> T copyTree(T source) {
    BlockBox copy = this.copyBox(source);

    for(BlockBox child = source.getFirstChild(); child != null; child = child.getNextSibling()) {
      copy.appendChild(this.copyTree(child));
    }

    return (T)copy;
  }


  /**
   * The copy is a new box of the same type with a formatter typed after the source's, styles
   * initialised from the source and its layout state set to NEED_STYLE, so it is restyled before
   * layout. Children are not copied.
   */
  public final <T extends BlockBox> T copyBox(T source) {
    BlockBox copy = this.createBoxOfSameType(source);
    copy.setFormatter(context.getFormatterFactory().createTypedFormatter(source.getFormatter(), copy));
    copy.updateInlineMarkers(false);
    copy.preInitStyles(source);
    copy.setLayoutState(UpdateLevel.NEED_STYLE);
    return (T)copy;
  }


  /**
   * Any box type not listed here, for example a page margin or footnote area, throws
   * IllegalStateException.
   */
  private BlockBox createBoxOfSameType(BlockBox source) {
    switch(source.getBoxViewType()) {
      case PAGE:
        return this.newPageBox();
      case COLUMN:
        ColumnBox box = this.newColumnBox();
        box.setColumnIndex(((ColumnBox)source).getColumnIndex());
        return box;
      case REGION_FLOW_CONTENT:
        return this.createRegionBox(source.getPseudoElement());
      case CONTENT_CONTAINER:
        return this.newContentContainer();
      case INLINE:
        return this.newInlineBox(source.getNode(), source.getPseudoElement());
      case BLOCK:
        return this.newBlockBox(source.getNode(), source.getPseudoElement());
      case FLOATED:
        return this.newFloatBox(source.getNode(), source.getPseudoElement());
      case TABLE:
        return this.createTableBox(source.getNode(), source.getPseudoElement(), ((TableBox)source).getTableNode());
      case TABLE_ROW_GROUP:
        return this.createTableRowGroupBox(source.getNode(), source.getPseudoElement(), ((RowGroupBox)source).getGroupType());
      case TABLE_ROW:
        return this.newRowBox(source.getNode(), source.getPseudoElement());
      case TABLE_CELL:
        return this.newCellBox(source.getNode(), source.getPseudoElement());
      case FAST_TABLE:
        return this.newFastTableBox(source.getNode(), source.getPseudoElement(), ((FastTableBox)source).getTableNode());
      case FLEX_ITEM:
        return this.newFlexItemBox(source.getNode(), source.getPseudoElement());
      case GRID_ITEM:
        return this.newGridItemBox(source.getNode(), source.getPseudoElement());
      default:
        throw new IllegalStateException("invalid box type");
    }
  }


  /**
   * Returns a detached box: only its parent reference is set, and the caller inserts it. It
   * returns null when node is null, when the element belongs to a named flow other than the
   * enclosing region flow content, or when resolveBoxType yields no type. A given style is used
   * instead of the document style for node and pseudoElement.
   */
  private BlockBox createBox(BlockBox parent, Node node, PseudoClassCombination pseudoElement, ComputedCSSStyleDeclaration style, Set<BoxFlag> flags, boolean createFormatter, boolean cssDefaults) {
    if (node == null) {
      return null;
    } else {
      if (style == null) {
        style = this.context.getCSSStyledDocument().getStyle(node, pseudoElement);
      }

      if (!cssDefaults) {
        RegionsManager regionsManager = this.context.getRegionsManager();
        String[] flowName = regionsManager.flowIntoFrom(style);
        if (flowName != null && regionsManager.isElementFlow(flowName)) {
          RegionFlowContent regionFlowContent = parent.getRegionFlowContentBox();
          // Only the first flow name is compared. A flow element outside any region flow content
          // box gets no box here, because its content is built by addFlowContent.
          if (regionFlowContent == null || !flowName[0].equals(regionFlowContent.getFlowName())) {
            return null;
          }
        }
      }

      CssProperty displayProperty = this.pickDisplayProperty(cssDefaults);
      BoxType type = this.resolveBoxType(parent, node, pseudoElement, style, flags, displayProperty);
      if (type == null) {
        return null;
      } else {
        BlockBox box = this.instantiateBox(type, parent, node, pseudoElement, style);
        if (box == null) {
          return null;
        } else {
          if (flags != null) {
            for (BoxFlag flag : flags) {
              box.setFlag(flag);
            }
          }

          box.setComputedStyle(style);
          box.setParent(parent);
          box.preInitStyles();
          if (createFormatter) {
            box.createFormatter();
          }

          return box;
        }
      }
    }
  }


  /**
   * Display code 1 or a hidden box gives null. An element child of a flex or grid container with
   * position code 335 or 336 becomes an item of that container. A page-float anchor parent forces
   * PAGE_FLOAT, and the outside before/after pseudo elements are always BLOCK. Float codes give
   * FLOATED, and float 412 gives INLINE for footnote-display 230 and BLOCK otherwise. After that
   * the display code picks the type, with codes 241 and 242 giving no box.
   */
  private BoxType resolveBoxType(BlockBox parent, Node node, PseudoClassCombination pseudoElement, ComputedCSSStyleDeclaration style, Set<BoxFlag> flags, CssProperty displayProperty) {
    short display = style.getPropertyDeclarationSimple(displayProperty).getNumericalStringValue();
    if (display != 1 && !this.isHidden(node, pseudoElement, style)) {
      if ((parent.isFlexContainer() || parent.isGridContainer()) && node != null && node.getNodeType() == 1) {
        short position = style.getPropertyDeclarationSimple(CssProperty.POSITION).getNumericalStringValue();
        if (position == 335 || position == 336) {
          if (parent.isFlexContainer()) {
            return BoxType.FLEX_ITEM;
          }

          if (parent.isGridContainer()) {
            return BoxType.GRID_ITEM;
          }
        }
      }

      if (parent.isPageFloatAnchor()) {
        return BoxType.PAGE_FLOAT;
      } else if (pseudoElement != FirstLetterSupport.roOutsideBeforeCombination && pseudoElement != FirstLetterSupport.roOutsideAfterCombination) {
        CSSValueImpl cssfloat = style.getPropertyDeclarationSimple(CssProperty.FLOAT).getValue();
        switch(cssfloat.getNumericalStringValue()) {
          case 164:
          case 166:
          case 538:
          case 539:
            return BoxType.FLOATED;
          default:
            if (cssfloat.isNumericalStringValue((short) 412)) {
              switch(style.getPropertyDeclarationSimple(CssProperty.FOOTNOTE_DISPLAY).getValue().getNumericalStringValue()) {
                case 230:
                  return BoxType.INLINE;
                default:
                  return BoxType.BLOCK;
              }
            }
            switch(display) {
              case 231:
              case 232:
              case 235:
              case 244:
              case 245:
              case 247:
              case 579:
                return BoxType.BLOCK;
              case 233:
                return BoxType.INLINE;
              case 237:
              case 238:
              case 240:
                return BoxType.TABLE_ROW_GROUP;
              case 239:
                return BoxType.TABLE_ROW;
              case 241:
              case 242:
                return null;
              case 243:
                return BoxType.TABLE_CELL;
              default:
                // Unlisted display codes become INLINE, except that a captioned replaced element
                // becomes BLOCK when the formatter factory would create a block formatter for its
                // node.
                if (flags != null && flags.contains(BoxFlag.IS_CAPTIONED_REPLACED_ELEMENT) && this.context.getFormatterFactory().createsBlockFormatter(node)) {
                  return BoxType.BLOCK;
                } else {
                  return BoxType.INLINE;
                }
            }
        }
      } else {
        return BoxType.BLOCK;
      }
    } else {
      return null;
    }
  }


  /**
   * Maps a resolved type to a new box; only a page-float anchor parent reaches PAGE_FLOAT, which
   * makes the cast to PageFloatAnchor hold.
   */
  private BlockBox instantiateBox(BoxType type, BlockBox parent, Node node, PseudoClassCombination pseudoElement, ComputedCSSStyleDeclaration styleAttributes) {
    switch(type) {
      case INLINE:
        return this.newInlineBox(node, pseudoElement);
      case BLOCK:
        return this.newBlockBox(node, pseudoElement);
      case FLOATED:
        return this.newFloatBox(node, pseudoElement);
      case TABLE_ROW_GROUP:
        return this.createTableRowGroupBox(node, pseudoElement, this.getTableRowGroupType(styleAttributes));
      case TABLE_ROW:
        return this.newRowBox(node, pseudoElement);
      case TABLE_CELL:
        return this.newCellBox(node, pseudoElement);
      case FLEX_ITEM:
        return this.newFlexItemBox(node, pseudoElement);
      case GRID_ITEM:
        return this.newGridItemBox(node, pseudoElement);
      case PAGE_FLOAT:
        return this.newPageFloatBox(node, (PageFloatAnchor)parent, pseudoElement);
      default:
        throw new IllegalArgumentException("invalid box type: " + type);
    }
  }


  /**
   * Reads DISPLAY, not the property resolveBoxType used: code 237 gives a header group, 238 a
   * footer group, 240 a body group, and any other code null.
   */
  private BoxSection getTableRowGroupType(ComputedCSSStyleDeclaration styleAttributes) {
    switch(styleAttributes.getPropertyDeclarationSimple(CssProperty.DISPLAY).getNumericalStringValue()) {
      case 237:
        return BoxSection.HEADER;
      case 238:
        return BoxSection.FOOTER;
      case 240:
        return BoxSection.BODY;
      default:
        return null;
    }
  }


  /**
   * CSS defaults read DISPLAY; the normal path reads RO_DISPLAY.
   */
  private CssProperty pickDisplayProperty(boolean cssDefaults) {
    return cssDefaults ? CssProperty.DISPLAY : CssProperty.RO_DISPLAY;
  }


  private ContinuousBoxView newRootBox() {
    return new ContinuousBoxView(this.context);
  }


  private PageBox newPageBox() {
    return new PageBox(this.context);
  }


  private ColumnBox newColumnBox() {
    return new ColumnBox(this.context);
  }


  private RegionFlowContent createRegionBox(PseudoClassCombination pseudoElement) {
    return new RegionFlowContent(this.context, pseudoElement);
  }


  private ContentContainerBox newContentContainer() {
    return new ContentContainerBox(this.context);
  }


  private InlineBox newInlineBox(Node node, PseudoClassCombination pseudoElement) {
    return new InlineBox(node, this.context, pseudoElement);
  }


  private BlockBox newBlockBox(Node node, PseudoClassCombination pseudoElement) {
    return new BlockBoxView(node, this.context, pseudoElement);
  }


  private FloatBox newFloatBox(Node node, PseudoClassCombination pseudoElement) {
    return new FloatBox(node, this.context, pseudoElement);
  }


  private TableBox createTableBox(Node node, PseudoClassCombination pseudoElement, Node captionSibling) {
    return new TableBox(node, this.context, pseudoElement, captionSibling);
  }


  private RowGroupBox createTableRowGroupBox(Node node, PseudoClassCombination pseudoElement, BoxSection type) {
    return new RowGroupBox(node, this.context, pseudoElement, type);
  }


  private TableRowBox2 newRowBox(Node node, PseudoClassCombination pseudoElement) {
    return new TableRowBox2(node, this.context, pseudoElement);
  }


  private TableCellBox newCellBox(Node node, PseudoClassCombination pseudoElement) {
    return new TableCellBox(node, this.context, pseudoElement);
  }


  private FastTableBox newFastTableBox(Node node, PseudoClassCombination pseudoElement, Node captionSibling) {
    return new FastTableBox(node, this.context, pseudoElement, captionSibling);
  }


  private FlexItem newFlexItemBox(Node node, PseudoClassCombination pseudoElement) {
    return new FlexItem(node, this.context, pseudoElement);
  }


  private GridItemBox newGridItemBox(Node node, PseudoClassCombination pseudoElement) {
    return new GridItemBox(node, this.context, pseudoElement);
  }


  private MarginBox newPageMarginBox(short displayType) {
    return new MarginBox(this.context, displayType);
  }


  private FootnoteAreaBox newFootnoteCallBox() {
    return new FootnoteAreaBox(this.context);
  }


  private PageFloat newPageFloatBox(Node node, PageFloatAnchor parent, PseudoClassCombination pseudoElement) {
    return new PageFloat(node, this.context, parent, pseudoElement);
  }


  private PageFloatAnchor newPageFloatAreaBox() {
    return new PageFloatAnchor(this.context);
  }


  private PageFloatArea newPageFloatAnchorBox() {
    return new PageFloatArea(this.context);
  }


  /**
   * A small map of footnote settings consulted while building. buildBox treats a null
   * LayoutOptions the same as one without suppression.
   */
  public static class LayoutOptions {

    private final EnumMap<FootnoteOption, Object> options;


    public LayoutOptions(FootnoteOption option, Object value) {
      this.options = new EnumMap<FootnoteOption, Object>(FootnoteOption.class);
      options.put(option, value);
    }


    /**
     * Pairs options[i] with values[i]; values must be at least as long as options, and a repeated
     * key keeps its last value.
     */
    public LayoutOptions(FootnoteOption[] options, Object[] values) {
      this.options = new EnumMap<FootnoteOption, Object>(FootnoteOption.class);

      for (int i = 0; i < options.length; i++) {
        this.options.put(options[i], values[i]);
      }
    }


    /**
     * Copies the other object's map into a new one, so later puts on either object leave the other
     * unchanged.
     */
    public LayoutOptions(LayoutOptions layoutOptions) {
      this.options = new EnumMap<FootnoteOption, Object>(FootnoteOption.class);
      options.putAll(layoutOptions.options);
    }


    public boolean isFootnotesSuppressed() {
      return hasOption(FootnoteOption.FOOTNOTES, FootnoteMode.SUPPRESS);
    }


    /**
     * True only when the option is present with a non-null value equal to the given one; FOOTNOTES
     * mapped to null counts as not set.
     */
    private boolean hasOption(FootnoteOption option, Object value) {
      Object set = options.get(option);
      return set != null && set.equals(value);
    }

  }

  static {
    // Lists the allowed child types for each box type. The inverse loop below reads the entry of
    // every BoxType value, so each type needs an entry, even an empty one, or class initialization
    // fails.
    EnumMap<BoxType, EnumSet<BoxType>> rules = new EnumMap(BoxType.class);
    rules.put(BoxType.VIEW_ROOT, EnumSet.of(BoxType.CONTINUOUS, BoxType.PAGE));
    rules.put(BoxType.COLUMN, EnumSet.of(BoxType.CONTENT_CONTAINER, BoxType.FOOTNOTE_AREA, BoxType.PAGE_FLOAT_AREA));
    rules.put(BoxType.REGION_FLOW_CONTENT, EnumSet.of(BoxType.CONTENT_CONTAINER, BoxType.FOOTNOTE_AREA, BoxType.PAGE_FLOAT_AREA));
    rules.put(BoxType.TABLE, EnumSet.of(BoxType.TABLE_ROW_GROUP));
    rules.put(BoxType.TABLE_ROW_GROUP, EnumSet.of(BoxType.TABLE_ROW));
    rules.put(BoxType.TABLE_ROW, EnumSet.of(BoxType.TABLE_CELL));
    rules.put(BoxType.FAST_TABLE, EnumSet.noneOf(BoxType.class));
    rules.put(BoxType.PAGE_FLOAT_ANCHOR, EnumSet.of(BoxType.PAGE_FLOAT));
    rules.put(BoxType.PAGE_FLOAT_AREA, EnumSet.of(BoxType.PAGE_FLOAT));
    rules.put(BoxType.CONTINUOUS, EnumSet.of(BoxType.CONTENT_CONTAINER, BoxType.FOOTNOTE_AREA));
    rules.put(BoxType.PAGE, EnumSet.of(BoxType.BLOCK, BoxType.FLOATED, BoxType.PAGE_MARGIN, BoxType.FOOTNOTE_AREA, BoxType.PAGE_FLOAT_ANCHOR, BoxType.PAGE_FLOAT_AREA));
    rules.put(BoxType.CONTENT_CONTAINER, EnumSet.of(BoxType.BLOCK, BoxType.FLOATED, BoxType.PAGE_FLOAT_ANCHOR));
    rules.put(BoxType.INLINE, EnumSet.of(BoxType.COLUMN, BoxType.REGION_FLOW_CONTENT, BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED, BoxType.TABLE, BoxType.FLEX_ITEM, BoxType.GRID_ITEM, BoxType.PAGE_FLOAT_ANCHOR));
    rules.put(BoxType.BLOCK, EnumSet.of(BoxType.COLUMN, BoxType.REGION_FLOW_CONTENT, BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED, BoxType.TABLE, BoxType.FAST_TABLE, BoxType.FLEX_ITEM, BoxType.GRID_ITEM, BoxType.PAGE_FLOAT_ANCHOR));
    rules.put(BoxType.FLOATED, EnumSet.of(BoxType.COLUMN, BoxType.REGION_FLOW_CONTENT, BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED, BoxType.TABLE, BoxType.FAST_TABLE, BoxType.FLEX_ITEM, BoxType.GRID_ITEM, BoxType.PAGE_FLOAT_ANCHOR));
    rules.put(BoxType.TABLE_CELL, EnumSet.of(BoxType.COLUMN, BoxType.REGION_FLOW_CONTENT, BoxType.BLOCK, BoxType.FLOATED, BoxType.PAGE_FLOAT_ANCHOR));
    rules.put(BoxType.FLEX_ITEM, EnumSet.of(BoxType.COLUMN, BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED, BoxType.TABLE, BoxType.FLEX_ITEM, BoxType.GRID_ITEM, BoxType.PAGE_FLOAT_ANCHOR));
    rules.put(BoxType.GRID_ITEM, EnumSet.of(BoxType.COLUMN, BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED, BoxType.TABLE, BoxType.FLEX_ITEM, BoxType.GRID_ITEM, BoxType.PAGE_FLOAT_ANCHOR));
    rules.put(BoxType.PAGE_MARGIN, EnumSet.of(BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED));
    rules.put(BoxType.FOOTNOTE_AREA, EnumSet.of(BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED, BoxType.FLEX_ITEM, BoxType.GRID_ITEM));
    rules.put(BoxType.PAGE_FLOAT, EnumSet.of(BoxType.COLUMN, BoxType.REGION_FLOW_CONTENT, BoxType.INLINE, BoxType.BLOCK, BoxType.FLOATED, BoxType.TABLE, BoxType.FAST_TABLE, BoxType.FLEX_ITEM, BoxType.GRID_ITEM));
    CHILD_RULES = rules;

    // Builds PARENT_RULES by inverting the table: every type starts with an empty set, and each
    // listed child records its parent, so isValidParent(c, p) equals isValidChild(p, c).
    EnumMap<BoxType, EnumSet<BoxType>> testRules = new EnumMap(BoxType.class);
    BoxType[] allBoxTypes = BoxType.values();

    for (BoxType type : allBoxTypes) {
      testRules.put(type, EnumSet.noneOf(BoxType.class));
    }

    for (BoxType parent : BoxType.values()) {
      for (BoxType child : rules.get(parent)) {
        testRules.get(child).add(parent);
      }
    }

    PARENT_RULES = testRules;
  }

}
