package com.dallator.xml.core.view.layout;

import com.dallator.css.ColorSpaces2;
import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.ClassNames;
import com.dallator.util.css.CssValues;
import com.dallator.util.dom.DomRange;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.flow.NamedElement;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.layout.hover.HoverTarget;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.inline.FragmentBuilder;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementStyle;
import com.dallator.xml.core.view.scope.HandlerRegistry;
import com.dallator.xml.core.view.layout.text.ReferencedRange;
import com.dallator.xml.replacedElements.ReplacedElement;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import org.w3c.dom.Node;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.marker.AnchorMarker;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.grid.GridLayout3;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.liststyle.ListItemLayout;
import com.dallator.xml.core.view.page.PageMarginBox;
import com.dallator.xml.core.view.sidenote.SidenoteArea;
import com.dallator.xml.core.view.table2.RowGroupBox;
import com.dallator.xml.core.view.table2.TableCell2;
import com.dallator.xml.core.view.table2.TableRow;
import org.w3c.dom.Element;
import com.dallator.css.CssProperty;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.grid.GridLayout;
import com.dallator.xml.core.view.inline.LineBox;
import java.awt.Color;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.FunctionValue3;
import com.dallator.css.dom.support.InitialValues2;
import com.dallator.util.exceptions.DallaTorException;
import com.dallator.xml.core.color.SpotColor2;
import com.dallator.xml.core.model.style.DefaultStyleTables;
import com.dallator.xml.core.util.CursorUtil;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderRadii;
import com.dallator.xml.core.view.background.BorderSide;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.marker.OutlineShapes;
import com.dallator.xml.core.view.page.EdgeSpacing;
import com.dallator.xml.core.view.sidenote.Sidenote;
import com.dallator.xml.core.view.sidenote.SidenoteBox;
import com.dallator.xml.core.view.sidenote.SidenoteSpec;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableLayout;
import com.dallator.xml.core.view.transform.TransformProperties;
import com.dallator.css.CssUnit;
import com.dallator.util.FloatTolerance;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.dom.DomPosition;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.view.b.column.MultiColumnFormatter;
import com.dallator.xml.core.view.effect.BoxShadow;
import com.dallator.xml.core.view.effect.BoxShadowEffect;
import com.dallator.xml.core.view.inline.BoxLinkage;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.background.BackgroundImageLayout;
import com.dallator.xml.core.view.background.BackgroundLayers;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.background.RoundedCornerFactory;
import com.dallator.xml.core.view.changebar.ChangeBarSpec;
import com.dallator.xml.core.view.b.column.ColumnStyle;
import com.dallator.xml.core.view.effect.BoxEffect;
import com.dallator.xml.core.view.effect.EffectState;
import com.dallator.xml.core.view.table.FastTableBox;
import com.dallator.xml.core.view.table.TableColumns;
import com.dallator.xml.core.view.flex.FlexContainerFlags;
import com.dallator.xml.core.view.image.ImageHolder;
import com.dallator.xml.core.view.inline.ElementOptions;
import com.dallator.xml.core.view.marker.BasicShapeBuilder;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import com.dallator.xml.core.view.page.BoxLink;
import com.dallator.xml.core.view.page.FlowType;
import com.dallator.xml.core.view.page.FootnoteArea;
import com.dallator.xml.core.view.page.FootnoteHolder;
import com.dallator.xml.core.view.page.TypedContainer;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.page.ContinuousContainer;
import com.dallator.xml.core.view.flow.RegionBox;
import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.traversal.NodeFilter;
import com.dallator.xml.core.view.flex.FlexLine;
import com.dallator.xml.core.view.floating.FloatFormatter;
import com.dallator.xml.core.view.adoption.FragmentBreaker;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLHtmlElement;
import com.dallator.xml.core.view.flex.FlexFormattingContext;
import com.dallator.xml.core.view.grid.GridPlacement;
import com.dallator.xml.core.view.inline.LineSnapper;
import java.util.function.Function;
import java.util.function.Predicate;
import com.dallator.css.dom.CSSMarginRuleImpl;
import com.dallator.util.Log;
import com.dallator.xml.core.view.pagefloat.PageFloat;
import com.dallator.xml.core.view.pagefloat.PageFloatAnchor;
import com.dallator.xml.replacedElements.InnerXhtmlElement;

/**
 * Abstract base of the layout boxes. applyStyles copies computed CSS into per-box lengths, flags
 * and data entries. When a box continues in a twin, clearBorderWidths and resetBoxDecorations zero
 * the edges on the side where the box is split.
 */
public abstract class LayoutBox implements Comparable<LayoutBox> {

  public static final short[] CODES_4 = {4};
  public static final short[] CODES_3_4_5 = {3, 4, 5};
  public static final short[] CODES_1_2 = {1, 2};

  private final ViewRoot layoutContext;

  private final int boxId;
  private final int flags;

  private FlowBox formattingContext;
  private int featureFlags;
  private Object[] propertyValues = ClassNames.EMPTY_OBJECTS;
  private float[] floatValues = ClassNames.EMPTY_FLOATS;
  private long stateBits = BoxFlag.DEFAULT_BITS;
  Node domNode;
  private int orderIndex = -1;
  private final PseudoClassCombination pseudoCombination;
  private DomRange elementMetadata;
  private LayoutBox parent;
  private LayoutBox firstChild;
  private LayoutBox lastChild;
  private LayoutBox nextSibling;
  private LayoutBox previousSibling;
  private int childCount;
  // cached position among the siblings, -1 while unknown
  private int siblingIndex = -1;
  private LayoutBox primaryPrevious;
  private LayoutBox primaryNext;
  private BoxRange primaryList;
  private LayoutBox secondaryPrevious;
  private LayoutBox secondaryNext;
  private BoxRange secondaryList;
  private LayoutState layoutState = LayoutState.NEED_STYLE;
  private CascadedStyle boxInfo;
  private short[] cachedShortValues;
  ReferencedRange cachedStyle;
  private PositionType positionMode = PositionType.STATIC;
  private WritingMode writingMode = WritingMode.HORIZONTAL_TB;
  private int stackLevel;
  private Overflow overflow = Overflow.VISIBLE;
  private CssKeyword minWidth = null;
  private CssKeyword maxWidth = null;
  private CssKeyword breakBefore = CssKeyword.AUTO;
  private CssKeyword breakAfter = CssKeyword.AUTO;
  private CssKeyword breakInside = CssKeyword.AUTO;
  private float horizontalOffset;
  private float marginBottom;
  private float computedWidth;
  private float computedHeight;
  private float paddingTop;
  private float paddingBottom;
  private float paddingLeft;
  private float paddingRight;
  /**
   * borderTop and lastHeight hold the last content origin x and y used to detect movement.
   */
  private float borderTop;
  private float lastHeight;
  private float baseline;
  private float extraHeight;
  private Visibility visibility = Visibility.VISIBLE;
  private int styleBits;
  private CssKeyword fontWeight = CssKeyword.NORMAL;
  private Set<HoverTarget> floatingBoxes;
  private FontResolver lineBox;
  private TextProperties inlineContext;
  private PaintShapes cachedPaint;
  private Cursor cursor;
  /**
   * This is returned directly by getBounds3, so holders see every later updateBounds.
   */
  private final Rectangle bounds = new Rectangle();
  private HandlerRegistry bidiInfo;
  private int revision;

  public enum BoxArea {

    MARGIN_BOX,
    BORDER_BOX,
    PADDING_BOX,
    CONTENT_BOX

  }

  public enum PositionType {

    STATIC,
    RELATIVE,
    ABSOLUTE,
    FIXED

  }

  public enum Overflow {

    VISIBLE,
    HIDDEN,
    CLIP,
    AUTO,
    SCROLL

  }

  public enum Visibility {

    VISIBLE,
    HIDDEN,
    COLLAPSE

  }

  /**
   * getBoxType() runs before any field is assigned, so subclasses must answer it without their own
   * state. The view root always gets id 0. Other boxes take the pre-incremented counter, so the
   * first one gets 1.
   */
  public LayoutBox(ViewRoot layoutContext, Node domNode, PseudoClassCombination pseudoCombination) {
    BoxType2 boxType = getBoxType();
    flags = boxType.bit;
    this.domNode = domNode;
    this.pseudoCombination = pseudoCombination;
    if (isViewRoot()) {
      this.layoutContext = (ViewRoot) this;
      boxId = 0;
    } else {
      this.layoutContext = Objects.requireNonNull(layoutContext);
      boxId = ++layoutContext.boxCounter;
      layoutContext.registerBox(this);
      if (layoutContext.isBoxMapEnabled()) {
        // The id map is created lazily, only once a box registers while the map is enabled.
        if (layoutContext.boxesById == null) {
          layoutContext.boxesById = new HashMap<>();
        }
        layoutContext.boxesById.put(boxId, this);
      }
    }
    // At most one pseudo-element flag is set. Any other combination sets none.
    if (pseudoCombination != null) {
      if (pseudoCombination.equals(PseudoClassCombination.MARKER)) {
        setFlag(BoxFlag.HAS_MARKER_PSEUDO_ELEMENT);
      } else if (pseudoCombination.equals(PseudoClassCombination.RO_SIDENOTE_CALL)) {
        setFlag(BoxFlag.HAS_RO_SIDENOTE_CALL_PSEUDO_ELEMENT);
      } else if (pseudoCombination.equals(PseudoClassCombination.RO_BEFORE_BREAK)) {
        setFlag(BoxFlag.HAS_RO_BEFORE_BREAK_PSEUDO_ELEMENT);
      } else if (pseudoCombination.equals(PseudoClassCombination.RO_AFTER_BREAK)) {
        setFlag(BoxFlag.HAS_RO_AFTER_BREAK_PSEUDO_ELEMENT);
      }

    }
    // The view root is left out of every count, so these figures cover only the boxes below it.
    if (!isViewRoot()) {
      layoutContext.boxCount++;
      layoutContext.statistics.createdBoxes++;
      layoutContext.boxCountsByType[boxType.ordinal()]++;
      layoutContext.getFormatter().register(this);
    }
  }

  /**
   * Keys marked shared are stored on the twin head, so all twins see one value. A null write past
   * the current array end stores nothing and returns null, because an absent slot already reads as
   * null. Otherwise the array grows straight to key.slot entries, which must exceed the key's
   * ordinal.
   */
  protected final <V> V setProperty(LayoutDataKey key, V value) {
    LayoutBox box = key.shared ? getTwinHead() : this;
    int property = key.ordinal();
    if (property >= box.propertyValues.length) {
      if (value == null) {
        return null;
      }
      Object[] tmp = new Object[key.slot];
      System.arraycopy(box.propertyValues, 0, tmp, 0, box.propertyValues.length);
      box.propertyValues = tmp;
    }
    box.propertyValues[property] = value;
    return value;
  }

  /**
   * An index past the array end reads as null, the same as a slot that was never set.
   */
  protected final <V> V getProperty(LayoutDataKey key) {
    LayoutBox box = key.shared ? getTwinHead() : this;
    int property = key.ordinal();
    return (V) (property < box.propertyValues.length ? box.propertyValues[property] : null);
  }

  /**
   * A stored null counts as unset and yields key.defaultValue, so null cannot override a default.
   */
  protected final <V> V getPropertyOrDefault(LayoutDataKey key) {
    Object value = getProperty(key);
    return (V) (value != null ? value : key.defaultValue);
  }

  private void copyProperty(LayoutDataKey key, LayoutBox source) {
    setProperty(key, source.getProperty(key));
  }

  /**
   * This reads only this box's own array, even for shared keys. A null value returns early and
   * leaves the target untouched. The source slot is cleared after the hand-over so the value has
   * one owner. A TwinBox value has its box pointer moved to the target so it follows.
   */
  private void moveProperty(LayoutDataKey key, LayoutBox target) {
    int property = key.ordinal();
    if (property < propertyValues.length) {
      Object value = propertyValues[property];
      if (value == null) {
        return;
      }
      target.setProperty(key, value);
      propertyValues[property] = null;
      if (value instanceof TwinBox) {
        ((TwinBox)value).box = target;
      }
    }
  }

  protected final int propertyCount() {
    return propertyValues.length;
  }

  /**
   * Writing the default past the array end is skipped, because the getter already returns
   * property.defaultValue there.
   */
  protected final float setFloatProperty(LengthProperty property, float value) {
    int index = property.ordinal();
    if (index >= floatValues.length) {
      if (value == property.defaultValue) {
        return value;
      }
      float[] tmp = new float[property.group];
      System.arraycopy(floatValues, 0, tmp, 0, floatValues.length);
      // fill the newly added slots with their defaults
      for (int i = LengthProperty.firstIndex[floatValues.length]; i < tmp.length; i = LengthProperty.firstIndex[i + 1]) {
        tmp[i] = LengthProperty.defaults[i];
      }
      floatValues = tmp;
    }
    floatValues[index] = value;
    return value;
  }

  protected final float getFloatProperty(LengthProperty property) {
    int index = property.ordinal();
    return index < floatValues.length ? floatValues[index] : property.defaultValue;
  }

  protected final int propertyFloatCount() {
    return floatValues.length;
  }

  protected final void setFlag(BoxFlag flag) {
    stateBits |= flag.mask;
  }

  protected final void clearFlag(BoxFlag flag) {
    stateBits &= flag.clearMask;
  }

  protected final void setFlagValue(BoxFlag flag, boolean value) {
    if (value) {
      stateBits |= flag.mask;
    } else {
      stateBits &= flag.clearMask;
    }
  }

  protected final boolean hasFlag(BoxFlag flag) {
    return (stateBits & flag.mask) != 0;
  }

  // keeps this box's own bits and takes the inheritable bits from the source
  private void inheritFlags(LayoutBox source) {
    stateBits = stateBits & BoxFlag.OWN_BITS | source.stateBits & BoxFlag.INHERITED_BITS;
  }
  private static final boolean traceEnabled = false;

  public final void computeStyle() {
    // The content wrapper is applied first because computeReplacedElementType() reads
    // getContent().
    if (ContentWrapper.isWrappable(this)) {
      applyContentValue(ContentWrapper.create(this));
    }
    positionMode = computePositionType();
    writingMode = computeWritingMode();
    // The type is stored before the null check because getReplacedElementType() reads the stored
    // property.
    setProperty(LayoutDataKey.REPLACED_ELEMENT_TYPE, computeReplacedElementType());
    if (getReplacedElementType() != null) {
      setFlag(BoxFlag.IS_REPLACED_ELEMENT);
    }
    if (isBreakable2()) {
      setFlag(BoxFlag.IS_NORMAL_FLOW);
    }
    // Table-caption, caption-side and column-span flags are set only for in-flow blocks.
    boolean inFlowBlock = getBoxType() == BoxType2.BLOCK && isNormalFlow();
    if (inFlowBlock) {
      setFlag(BoxFlag.IS_IN_FLOW_BLOCK);
      if (hasIdentValue(com.dallator.css.CssProperty.RO_DISPLAY, CssKeyword.TABLE_CAPTION)) {
        setFlag(BoxFlag.IS_TABLE_CAPTION);
        if (hasIdentValue(com.dallator.css.CssProperty.CAPTION_SIDE, CssKeyword.BOTTOM)) {
          setFlag(BoxFlag.IS_CAPTION_SIDE_BOTTOM);
        }
      }
      if (hasIdentValue(com.dallator.css.CssProperty.COLUMN_SPAN, CssKeyword.ALL)) {
        setFlag(BoxFlag.IS_MULTI_COLUMN_SPAN);
      }
    }
    ColumnStyle.ColumnRule rule = computeMultiColumn();
    if (rule != null) {
      setProperty(LayoutDataKey.MULTI_COLUMN_COUNT, rule.count);
      setProperty(LayoutDataKey.MULTI_COLUMN_WIDTH, rule.width);
    }
    setProperty(LayoutDataKey.FLOW_FROM_NAME, getContextFlowRegionResolver().getFlowName(this));
    setProperty(LayoutDataKey.FLOW_INTO_DEFINITION, getContextFlowRegionResolver().getFlowInto(this));
    // This runs last so derived flags see every value set above.
    computeDerivedFlags();
  }

  /**
   * getPageName() may compute and cache the source's page name as a side effect.
   */
  public final void copyComputedStyle(LayoutBox source) {
    copyProperty(LayoutDataKey.CONTENT_VALUE, source);
    copyProperty(LayoutDataKey.CONTENT, source);
    copyProperty(LayoutDataKey.CONTENT_GROUP, source);
    copyProperty(LayoutDataKey.CONTENT_ITEM_INDEX, source);
    positionMode = source.positionMode;
    writingMode = source.writingMode;
    copyProperty(LayoutDataKey.REPLACED_ELEMENT_TYPE, source);
    copyProperty(LayoutDataKey.MULTI_COLUMN_COUNT, source);
    copyProperty(LayoutDataKey.MULTI_COLUMN_WIDTH, source);
    copyProperty(LayoutDataKey.FLOW_FROM_NAME, source);
    copyProperty(LayoutDataKey.FLOW_INTO_DEFINITION, source);
    setPageName(source.getPageName());
    copyStyleFrom(source);
  }

  public final void updateAlignment() {
    FormatterFactory viewport = getContextFormatterFactory();
    // The formatter is installed before the replaced element loads.
    setLayoutNode(viewport.createFormatter(this, viewport.resolveFormatterType(this)));
    ensureReplacedElementLoaded();
  }

  public final PseudoClassCombination getPseudoCombination() {
    return pseudoCombination;
  }

  public void computeDerivedFlags() {
    visibility = computeVisibility();
    fontWeight = computeUnicodeBidi();
    setFlagValue(BoxFlag.IS_DIRECTION_RTL, hasIdentValue(com.dallator.css.CssProperty.DIRECTION, CssKeyword.RTL));
    setFlagValue(BoxFlag.IS_BOX_SIZING_BOX, hasIdentValue(com.dallator.css.CssProperty.BOX_SIZING, CssKeyword.BORDER_BOX));
    setFlagValue(BoxFlag.IS_DECORATION_BREAK_CLONE, hasIdentValue(com.dallator.css.CssProperty.BOX_DECORATION_BREAK, CssKeyword.CLONE));
    if (isTable()) {
      setFlagValue(BoxFlag.IS_BORDER_COLLAPSE, hasIdentValue(com.dallator.css.CssProperty.BORDER_COLLAPSE, CssKeyword.COLLAPSE));
    }
    setFlagValue(BoxFlag.IS_STATIC_BLOCK_FORMATTING_CONTEXT_ROOT, isPositionedOrFloat(this));
  }

  public void copyStyleFrom(LayoutBox source) {
    visibility = source.visibility;
    fontWeight = source.fontWeight;
    inheritFlags(source);
  }

  public final boolean isStaticPosition() {
    return positionMode == PositionType.STATIC;
  }

  public final boolean isRelativePosition() {
    return positionMode == PositionType.RELATIVE;
  }

  public final boolean isOutOfFlow(boolean withWrapper) {
    // With a wrapper, a border-box answers for its layout parent. A missing parent counts as in
    // flow.
    if (withWrapper && isBorderBox()) {
      LayoutBox layoutParent = getLayoutParent();
      return layoutParent != null && layoutParent.isAbsolutelyPositioned();
    }
    return this.isAbsolutelyPositioned();
  }

  public final boolean isAbsolutelyPositioned() {
    return positionMode == PositionType.ABSOLUTE || positionMode == PositionType.FIXED;
  }

  public final boolean isFixedPosition() {
    return positionMode == PositionType.FIXED;
  }

  public final boolean isPositioned() {
    return positionMode != PositionType.STATIC;
  }

  /**
   * Only elements and page margins read position. Anonymous boxes are always static. Any keyword
   * other than relative, absolute or fixed also gives STATIC.
   */
  private PositionType computePositionType() {
    if (getElement() != null || isPageMargin()) {
      CssKeyword position = getIdentValue2(com.dallator.css.CssProperty.POSITION);
      if (position != null) {
        switch (position) {
          case RELATIVE:
            return PositionType.RELATIVE;
          case ABSOLUTE:
            return PositionType.ABSOLUTE;
          case FIXED:
            return PositionType.FIXED;
        }
      }
    }
    return PositionType.STATIC;
  }

  public final ValuePair getPositionOrigin() {
    return (ValuePair) getProperty(LayoutDataKey.POSITION_ORIGIN);
  }

  /**
   * Returns null for normal, for any non-ident or unknown item, or for a second item from the same
   * group. Missing parts default to PAGE and CONTENT_BOX. For example, "border-box" gives (PAGE,
   * BORDER_BOX), "column page" gives null, and an empty list gives (PAGE, CONTENT_BOX).
   */
  private ValuePair computePositionOrigin() {
    ComputedValue origin = getCssValue(com.dallator.css.CssProperty.RO_POSITION_ORIGIN);
    if (origin.isIdentValue(CssKeyword.NORMAL)) {
      return null;
    }
    CssKeyword orig1 = null;
    CssKeyword orig2 = null;
    for (int i = 0; i < origin.getItemCount(); i++) {
      ComputedValue item = origin.getItemAt(i);
      if (!item.isIdent()) {
        return null;
      }
      CssKeyword iv = item.getIdentValue();
      if (iv == null) {
        return null;
      }
      switch (iv) {
        case PAGE:
        case COLUMN:
          if (orig1 != null) {
            return null;
          }
          orig1 = iv;
          break;
        case CONTENT_BOX:
        case PADDING_BOX:
        case BORDER_BOX:
        case RO_PAGE_BOX:
        case RO_BLEED_BOX:
          if (orig2 != null) {
            return null;
          }
          orig2 = iv;
          break;
        default:
          return null;
      }
    }
    if (orig1 == null) {
      orig1 = CssKeyword.PAGE;
    }
    if (orig2 == null) {
      orig2 = CssKeyword.CONTENT_BOX;
    }
    return new ValuePair(orig1, orig2);
  }

  public final WritingMode getWritingMode() {
    return writingMode;
  }

  /**
   * Any writing-mode other than the two vertical ones maps to HORIZONTAL_TB.
   */
  private WritingMode computeWritingMode() {
    switch (getIdentValueOrInitial(com.dallator.css.CssProperty.WRITING_MODE)) {
      case VERTICAL_RL:
        return WritingMode.VERTICAL_RL;
      case VERTICAL_LR:
        return WritingMode.VERTICAL_LR;
      default:
        return WritingMode.HORIZONTAL_TB;
    }
  }

  /**
   * A box without a parent falls back to its own mode. The same fallback applies for the
   * containing box below.
   */
  public final WritingMode getInheritedWritingMode() {
    LayoutBox parent = getParent();
    return parent != null ? parent.getWritingMode() : getWritingMode();
  }

  public final WritingMode getContainingWritingMode() {
    LayoutBox container = getParentBox();
    return container != null ? container.getWritingMode() : getWritingMode();
  }

  public final String getReplacedElementType() {
    return (String) getProperty(LayoutDataKey.REPLACED_ELEMENT_TYPE);
  }

  private String computeReplacedElementType() {
    if (!FormatterFactory.supportsFormatter(getBoxType(), BoxType.REPLACED_ELEMENT)) {
      return null;
    }
    ComputedValue content = getContent();
    // Only a single-item content that is not none can make the box replaced here. A URI or a
    // gradient gives "image", and so does any content that resolves to a shape.
    if (content != null && content.getItemCount() == 1 && !content.isIdentValue(CssKeyword.NONE)) {
      if (content.isURI()) {
        return "image";
      }
      if (content.isFunction()) {
        CssFunction function = content.getFunctionType();
        if(function==CssFunction.XHTML){
          return "css-xhtml";
        }else if(function==CssFunction.XHTMLURL){
          return "css-xhtml-url";
        }else if (ColorSpaces2.isGradient(function)) {
          return "image";
        }
      }
      if (getContextListItemLayout().inheritedListImage(this, content) != null) {
        return "image";
      }
    }
    String type = ReplacedElementFactory.getReplacedType(getBoxInfo(), getElement(), getLog());
    // An empty type from the factory is treated as no replaced element.
    return type != null && !type.isEmpty() ? type : null;
  }

  public final boolean isReplacedElement() {
    return hasFlag(BoxFlag.IS_REPLACED_ELEMENT);
  }

  /**
   * Creates and stores the data on first use. Later calls return the same object.
   */
  public final ReplacedElementStyle getReplacedElementData() {
    ReplacedElementStyle data = peekReplacedElementData();
    return data != null ? data : setProperty(LayoutDataKey.REPLACED_ELEMENT_DATA, new ReplacedElementStyle(this));
  }

  public final ReplacedElementStyle peekReplacedElementData() {
    return getProperty(LayoutDataKey.REPLACED_ELEMENT_DATA);
  }

  private void clearReplacedElementData() {
    ReplacedElementStyle data = peekReplacedElementData();
    if (data != null) {
      // The data is reset before it is detached.
      data.reset();
      setProperty(LayoutDataKey.REPLACED_ELEMENT_DATA, null);
    }
  }

  public final ReplacedElement getReplacedElementImage() {
    ensureReplacedElementLoaded();
    ReplacedElementStyle data = peekReplacedElementData();
    return data != null ? data.getReplacedElement() : null;
  }

  private void ensureReplacedElementLoaded() {
    // On a failed load, only the image is released. The data object stays stored.
    if (getReplacedElementType() != null && !getReplacedElementData().loadReplacedElement()) {
      releaseReplacedElementData();
    }
  }

  private void releaseReplacedElementData() {
    ReplacedElementStyle data = peekReplacedElementData();
    if (data != null) {
      data.releaseReplacedElement();
    }
  }

  private void applyContentValue(ContentWrapper content) {
    if (content != null) {
      setProperty(LayoutDataKey.CONTENT_VALUE, content);
      if (content.getKind() == ContentWrapper.WrapKind.INLINE_SELF) {
        // INLINE_SELF uses the first item as the box content, so its item array must not be empty.
        setContent(content.getItems()[0]);
        if (hasMarkerPseudoElement()) {
          setFlag(BoxFlag.IS_MARKER_ITEM);
        }
      }
    }
  }

  public final ContentWrapper getContentValue() {
    return (ContentWrapper) getProperty(LayoutDataKey.CONTENT_VALUE);
  }

  public final void setContent(ComputedValue content) {
    setProperty(LayoutDataKey.CONTENT, content);
  }

  public final ComputedValue getContent() {
    return (ComputedValue) getProperty(LayoutDataKey.CONTENT);
  }

  public final boolean isContentItem() {
    return hasFlag(BoxFlag.IS_CONTENT_ITEM);
  }

  public final boolean sharesContentGroup(LayoutBox source) {
    if (!isContentItem() || source == null || !source.isContentItem()) {
      return false;
    }
    Object group = getProperty(LayoutDataKey.CONTENT_GROUP);
    // Groups are compared by identity. A box with no group never shares one.
    return group != null && group == source.getProperty(LayoutDataKey.CONTENT_GROUP);
  }

  public final int getContentItemIndex() {
    return (Integer) getPropertyOrDefault(LayoutDataKey.CONTENT_ITEM_INDEX);
  }

  /**
   * The auto name is stored as null plus PAGE_NAME_IS_AUTO, and getPageName() turns it back into
   * PageBox.autoName. PAGE_NAME_COMPUTED caches the result, including a null result, so
   * computePageName() runs at most once.
   */
  private void setPageName(String name) {
    boolean isAuto = false;
    if (name != null && name.equals(PageBox.autoName)) {
      name = null;
      isAuto = true;
    }
    setProperty(LayoutDataKey.PAGE_NAME, name);
    setFlagValue(BoxFlag.PAGE_NAME_IS_AUTO, isAuto);
    setFlag(BoxFlag.PAGE_NAME_COMPUTED);
  }

  public final String getPageName() {
    String name;
    if (!hasFlag(BoxFlag.PAGE_NAME_COMPUTED)) {
      name = computePageName();
      setPageName(name);
    } else {
      name = (String) getProperty(LayoutDataKey.PAGE_NAME);
    }
    if (name == null && hasFlag(BoxFlag.PAGE_NAME_IS_AUTO)) {
      name = PageBox.autoName;
    }
    return name;
  }

  /**
   * Returns null outside paged output and for boxes that cannot start a page. It also returns null
   * under a non-page parent that has no page name or that has overflow with a set height.
   */
  private String computePageName() {
    if (!getLayoutContext().isPaged()) {
      return null;
    }
    if (!isPageBreakCandidate()) {
      return null;
    }
    LayoutBox parent = getParent();
    if (parent != null && !parent.isPage2()
            && (parent.getPageName() == null
            || (parent.hasOverflow() && !parent.getHeightLength().isAuto()))) {
      return null;
    }
    LayoutBox root = this;
    // A table wrapper takes its page value from the table container, or from itself when there is
    // none.
    if (isAnyTableWrapper()) {
      root = getTableContainer();
      if (root == null) {
        root = this;
      }
    }
    CascadedStyle style = root.getBoxInfo();
    ComputedValue pageValue = null;
    // Walks up the cascaded styles and uses the first one that specifies page.
    while (style != null) {
      pageValue = style.getValueOrNull(com.dallator.css.CssProperty.PAGE);
      if (pageValue != null) {
        break;
      }
      style = style.getParent();
    }
    // Only a non-auto ident is used as a name. Everything else yields the auto string.
    if (pageValue != null && pageValue.isIdent() && CssValues.isNotAuto(pageValue)) {
      return pageValue.getStringValue();
    }
    return CssKeyword.AUTO.toString();
  }

  public final boolean isPageBreakCandidate() {
    return (isNormalFlow() && isAnonymous())
            || isFloated()
            || isTableRowGroup2()
            || isTableRow2()
            || isColumn();
  }

  public final int getColumnCount() {
    // An unset count falls back to the key's default.
    return (Integer) getPropertyOrDefault(LayoutDataKey.MULTI_COLUMN_COUNT);
  }

  public final boolean isSingleColumn() {
    // Any count of 1 or less, including 0 or a negative default, counts as single-column.
    return getColumnCount() <= 1;
  }

  public final LengthValue getColumnWidth() {
    return (LengthValue) getProperty(LayoutDataKey.MULTI_COLUMN_WIDTH);
  }

  private ColumnStyle.ColumnRule computeMultiColumn() {
    if (!FormatterFactory.supportsFormatter(getBoxType(), BoxType.MULTI_COLUMN)) {
      return null;
    }
    CssKeyword display = getContextFormatterFactory().computeDisplay(this);
    if (!getContextFormatterFactory().isBlockLikeBox(this, display, true)) {
      return null;
    }
    // The count is clamped to [1, 1000]. For example, 0 becomes 1 and 5000 becomes 1000.
    int count = getCssValue(com.dallator.css.CssProperty.COLUMN_COUNT).getIntegerValue(1);
    if (count < 1) {
      count = 1;
    } else if (count > 1000) {
      count = 1000;
    }
    ComputedValue columnWidth = getCssValue(com.dallator.css.CssProperty.COLUMN_WIDTH);
    LengthValue width = columnWidth != null && !columnWidth.isIdentValue(CssKeyword.AUTO)
            ? getContextLengthFactory().resolveValue(columnWidth)
            : null;
    // A negative column width is treated as auto.
    if (width != null && width.value < 0) {
      width = null;
    }
    // A rule exists only for more than one column or an explicit width. A single auto-width column
    // returns null and stores nothing.
    if (count > 1 || width != null) {
      return new ColumnStyle.ColumnRule(count, width);
    }
    return null;
  }

  public final boolean isMultiColumnSpan() {
    return hasFlag(BoxFlag.IS_MULTI_COLUMN_SPAN);
  }

  public final String getFlowFromName() {
    return (String) getProperty(LayoutDataKey.FLOW_FROM_NAME);
  }

  public final boolean isFlowIntoTarget() {
    NamedElement definition = getFlowIntoDefinition();
    return definition != null && definition.isContent();
  }

  public final NamedElement getFlowIntoDefinition() {
    return (NamedElement) getProperty(LayoutDataKey.FLOW_INTO_DEFINITION);
  }

  public final boolean hasBoxFlag() {
    return (featureFlags & BoxType.inlineTypes) != 0;
  }

  public final boolean isReplacedOrInlineFlow() {
    return isInline() && (isReplacedElement() || isInlineFlowBlock());
  }

  public final boolean isInlineFlowBlock() {
    return isInline() && (boxFlags & BoxType.blockContainerTypes) != 0;
  }

  public final boolean isFlowBlockCandidate() {
    return isInline() && isBlock2() && !isTableWrapper();
  }

  public final boolean isFloatingInFlow() {
    return isTableWrapper() && isInline();
  }

  public final boolean isAbsoluteInFlow() {
    return isFlex() && isInline();
  }

  public final boolean isFixedInFlow() {
    return isGrid() && isInline();
  }

  public final boolean hasBoxFlagD() {
    return (featureFlags & BoxType.blockOrInline) != 0;
  }

  private enum Edge {

    TOP,
    BOTTOM,
    CLASS_A;
  }

  private enum LayoutState {
    LAYOUTED,
    NEED_LAYOUT,
    NEED_STYLE
  }

  /**
   * Passed to resolveColor when checking for paint effects.
   */
  public static final short[] SUPPORTED_VALUES = {3, 4, 5};


  private int boxFlags;


  public final boolean isAnonymousBlock()
  {
    return isAnonymousBox() && hasBoxFlagD();
  }

  /**
   * Returns true if this box renders the same element as the box returned by the layout context.
   */
  public final boolean isSameElementAsParent()
  {
    Element element = getElement();
    if (element != null)
    {
      LayoutBox parent = getLayoutContext().progressListener();
      // This is an identity comparison. A box without an element never matches.
      return parent != null && parent.getElement() == element;
    }
    else
      return false;
  }


  /**
   * Returns the reference bounds of this box.
   * If amendCellHeight is set, the height is taken from an enclosing table structure where one applies.
   */
  public final FloatRect getBoundsForHeight(boolean amendCellHeight)
  {
    FloatRect forHeight = getBounds2();
    if (amendCellHeight)
    {
      // Only the height is replaced. x, y and width stay as returned by getBounds2().
      forHeight.height = resolveHeight(forHeight.height);
    }
    return forHeight;
  }

  private float resolveHeight(float result)
  {
    LayoutBox parent = getAdjustedParent(true);
    if (parent == null)
    {
      return result;
    }
    // Out-of-flow boxes take their height from the enclosing table structure, whichever of cell,
    // row, row group or table wrapper is the adjusted parent.
    if (isOutOfFlow(true))
    {
      if (parent.isTableCell())
      {
        TableCell2 cell = (TableCell2) parent;
        return cell.getSharedCellData().getHeight();
      }
      if (parent.isTableRow2())
      {
        TableRow row = (TableRow) parent;
        return row.getSharedRowData().getHeight();
      }
      if (parent.isTableRowGroup2())
      {
        RowGroupBox group = (RowGroupBox) parent;
        return group.getSharedGroupData().getHeight();
      }
      if (parent.isTableWrapper())
      {
        return parent.getTableGrid().getSharedData().getHeight();
      }
    }
    else if (parent.isTableCell())
    {
      TableCell2 cell = (TableCell2) parent;
      // In-flow boxes in a cell with a pixel height use the cell's available height when replaced
      // and the shared cell height otherwise. Without a pixel height, only a definite cell size
      // overrides the height.
      if (cell.getHeightLength().isPixel())
        if (isReplacedElement())
          return cell.getAvailableHeight();
        else
          return cell.getSharedCellData().getHeight();
      if (cell.isSizeDefinite(true, true))
      {
        return cell.getSharedCellData().getHeight();
      }
    }
    return result;
  }


  /**
   * Returns the reference rectangle used to lay out this box.
   */
  public final FloatRect getBounds2()
  {
    // The origin given for an absolutely positioned box in paged output is checked first. If no
    // column ancestor exists or the second value is unmatched, the break falls through to the
    // general rules below.
    if (isAbsolutelyPositioned() && getLayoutContext().isPaged())
    {
      ValuePair position = getPositionOrigin();
      if (position != null)
      {
        switch (position.getFirst())
        {
          case COLUMN :
            ColumnBox column = getColumnAncestor();
            if (column != null)
            {
              return column.getColumnRect(true);
            }
            break;
          case PAGE :
            switch (position.getSecond())
            {
              case CONTENT_BOX :
                return getPageArea().getContentRectangle();
              case PADDING_BOX :
                PageBox area = getPageArea();
                // The padding box is the trim area inset by each page margin plus the matching
                // start, end, before or after margin. The border box below insets by the page
                // margins alone.
                return area.getTrimArea().inset(area.getMarginTopValue() + area.getStartMargin(),
                                                area.getMarginBottomValue() + area.getEndMargin(),
                                                area.getMarginLeftValue() + area.getBeforeMargin(),
                                                area.getMarginRightValue() + area.getAfterMargin(),
                                                new FloatRect());
              case BORDER_BOX :
                area = getPageArea();
                return area.getTrimArea().inset(area.getMarginTopValue(),
                                                area.getMarginBottomValue(),
                                                area.getMarginLeftValue(),
                                                area.getMarginRightValue(),
                                                new FloatRect());
              case RO_PAGE_BOX :
                return getPageArea().getTrimArea();
              case RO_BLEED_BOX :
                return getPageArea().getBleedArea();
            }
            break;
        }
      }
    }
    // Border boxes share the reference rectangle of their layout parent.
    if (isBorderBox())
    {
      return getLayoutParent().getBounds2();
    }

    switch (getBoxType())
    {
      case PAGE :
        return getRectangle();

      case SIDENOTE_AREA :
        PageBox pageArea = getPageArea();
        boolean left = ((SidenoteArea) this).isLeft();
        FloatRect result = new FloatRect(0f, pageArea.getContentY(), 0f, pageArea.getContentHeight());
        if (left)
        {
          result.x = pageArea.getPositionX();
          result.width = pageArea.getMarginLeftValue();
        }
        else
        {
          // Example: positionX 0, outer width 600 and right margin 50 give a strip at x 550 with
          // width 50, spanning the page's content height.
          result.width = pageArea.getMarginRightValue();
          result.x = pageArea.getPositionX() + pageArea.getOuterWidth2() - result.width;
        }
        return result;
    }

    // Boxes without a parent use the default bounds of the layout context.
    LayoutBox layoutParent = getParent();
    if (layoutParent == null)
      return getLayoutContext().getDefaultBounds();
    switch (layoutParent.getBoxType())
    {
      case PAGE :
        if (isPageMargin())
        {
          return computePageBounds((PageBox) layoutParent);
        }
        return ((PageBox) layoutParent).getPaddingBox();

      case SIDENOTE_AREA :
        return layoutParent.fillContentRectangle(null);

      case VIEW_ROOT :
        return getLayoutContext().getDefaultBounds();

      case CONTINUOUS :
        return getLayoutContext().getDefaultBounds();

      case COLUMN :
        return ((ColumnBox) layoutParent).getColumnRect(false);

    }

    // In-flow boxes whose grandparent is a column are laid out in that column's rectangle.
    // Footnote areas are excluded.
    if (!layoutParent.isFootnoteArea() && !isAbsolutelyPositioned())
    {
      // columns handling
      LayoutBox column = layoutParent.getParent();
      if (column != null && column.isColumn())
      {
        return ((ColumnBox) column).getColumnRect(false);
      }
    }

    if (isAbsolutelyPositioned())
    {
      // Fixed-position boxes resolve against the continuous ancestor, other absolute ones against
      // the nearest block-level ancestor. If none is found, the paged or default fallback below
      // applies.
      LayoutBox ancestor = isFixedPosition() ? findNearestContinuous() : findNearestAncestor();
      if (ancestor != null)
        return computeShapeBounds(ancestor);
    }
    else
    {
      LayoutBox precedingBox = findPrecedingBox();
      if (precedingBox != null)
      {
        FloatRect rectangle = null;
        if (precedingBox.isStackingContext())
        {
          // use preceding parent bounds
          LayoutBox precedingParent = precedingBox.getParent();
          if (precedingParent != null)
          {
            rectangle = new FloatRect(precedingBox.getContentX(), precedingBox
                .getContentY(), precedingParent.getContentWidth(), precedingParent
                                          .getContentHeight());
          }
        }

        if (rectangle == null)
        {
          rectangle = precedingBox.getContentRectangle();
        }

        if (isBreakable())
        {
          float floatOffset = ((BlockBox) this).getFloatOffset();
          if (floatOffset > 0)
          {
            // The width is narrowed on a new FloatRect, so the rectangle obtained from
            // precedingBox is not altered. Example: width 500 with float offset 120 becomes 380.
            // Offsets of zero or less leave it unchanged.
            rectangle = new FloatRect(rectangle);
            rectangle.width -= floatOffset;
          }
        }
        else if (isGridItemBox() && precedingBox.isGridContainer())
        {
          GridLayout3 gridData = precedingBox.getGridData();
          if (gridData != null)
          {
            return gridData.computeRect((GridItem) this, null, true);
          }
        }
        else if (isColumn())
        {
          rectangle.width = ((ColumnBox) this).getExtraHeight2();
        }

        return rectangle;
      }
    }

    if (getLayoutContext().isPaged())
    {
      // This is the paged fallback when no preceding box is found: the page padding box. For
      // in-flow columns, the width is replaced by getExtraHeight2().
      FloatRect bounds = getPageArea().getPaddingBox();
      if (isColumn() && !isAbsolutelyPositioned())
      {
        bounds.width = ((ColumnBox) this).getExtraHeight2();
      }
      return bounds;
    }

    return getLayoutContext().getDefaultBounds();
  }

  public final LayoutBox getAdjustedParent(boolean forBounds)
  {
    LayoutBox parent = getParentBox();
    if (forBounds)
    {
      // For a border box one level is skipped. An absolutely positioned parent returns its own
      // parent box directly, bypassing the anonymous-box check below. A grid item parent is kept
      // as is.
      if (isBorderBox())
        if (parent.isAbsolutelyPositioned())
          return parent.getParentBox();
        else if (!parent.isGridItemBox())
          parent = parent.getParentBox();

      // Anonymous parents without an element are replaced by the nearest element box. Table
      // wrappers and border boxes are kept even when anonymous.
      if (parent == null || parent.getElement() != null || !parent.isAnonymous() || parent.isAnyTableWrapper() || parent.isBorderBox())
        return parent;

      LayoutBox elementAncestor = parent.findElementBox();
      if (elementAncestor != null)
        return elementAncestor;
    }
    return parent;
  }

  public final LayoutBox getParentBox()
  {
    switch (getBoxType())
    {
      case PAGE :
      case VIEW_ROOT :
      case CONTINUOUS :
        return getParent();
    }
    // cases are the ordinals of the position mode
    switch (positionMode.ordinal())
    {
      case 0 :
      case 1 :
        LayoutBox container = findPrecedingBox();
        if (container != null)
          return container;
        break;
      case 2 :
        container = findNearestAncestor();
        if (container != null)
          return container;
        // falls through to the next lookup
      case 3 :
        container = findNearestContinuous();
        if (container != null)
          return container;
        break;
    }
    return getContainer();
  }

  private LayoutBox findPrecedingBox()
  {
    return findAncestor(LayoutBox::isFloatingOrPositioned);
  }

  private LayoutBox findNearestAncestor()
  {
    LayoutBox parent = getParent();
    while (parent != null && !parent.isBlockLevel(hasLayoutContent()))
    {
      parent = parent.getParent();
    }
    return parent;
  }

  private LayoutBox findNearestContinuous()
  {
    return findAncestor(LayoutBox::isInlineLevel);
  }

  /**
   * The ancestor whose bounds form the containing block of this positioned box, as in getBounds2:
   * the continuous ancestor for fixed position, else the nearest block-level ancestor.
   */
  public final LayoutBox getContainingBox()
  {
    return isFixedPosition() ? findNearestContinuous() : findNearestAncestor();
  }

  /**
   * Returns true if the box type has one of the container type bits set, or if this box has a transform or is a column.
   */
  public final boolean isFloatingOrPositioned()
  {
    // Any container-type bit in boxFlags is enough. Otherwise only a transform or being a column
    // qualifies.
    if ((boxFlags & BoxType.containerTypes) != 0)
      return true;
    return hasTransform() || isColumn();
  }

  public final boolean isBlockLevel(boolean shaped)
  {
    // When shaped is true, a box with a shape never counts, whatever else applies. A paint group
    // counts only with an enabled layer on a box without the element flag.
    return (!shaped || !hasShape()) &&
           (isPositioned() || isRegionFlowContent() || hasTransform() ||
            hasPaintGroup() && getPaintGroupData().getShadow() != null && getPaintGroupData().isActive() && !isElementFlag() ||
            isPageMargin() || isFootnoteArea() || isSidenote());
  }

  public final boolean isInlineLevel()
  {
    // This is the same test as isBlockLevel without positioning, region flow content or the shape
    // exclusion.
    return hasTransform() ||
           (hasPaintGroup() && getPaintGroupData().getShadow() != null && getPaintGroupData().isActive() && !isElementFlag()) ||
           isPageMargin() || isFootnoteArea() || isSidenote();
  }

  private FloatRect computeShapeBounds(LayoutBox ancestor)
  {
    if (ancestor != null)
    {
      // A grid container with grid data computes the rectangle for this box. Without grid data,
      // the inline and padding rules below apply.
      if (ancestor.isGridContainer())
      {
        GridLayout3 gridData = ancestor.getGridData();
        if (gridData != null)
        {
          return gridData.computeRectFor(ancestor, this, null, true);
        }
      }
      if (ancestor.isInline() && ((InlineTextBox) ancestor).getFirstFragment() != null)
      {
        // union of the bounds of all fragments of the inline ancestor
        FloatRect result = null;
        AbstractLayoutBox fragment = ((InlineTextBox) ancestor).getFirstFragment();
        while (fragment != null)
        {
          com.dallator.xml.core.view.inline.LayoutBox inline = TextHelper.unwrap(fragment);
          LayoutBox offsets = ancestor.findNearestScrollBox();
          FloatRect offsetd = new FloatRect(
                  inline.getHorizontalOffset() + offsets.getContentX(),
                  inline.getVerticalOffset() + offsets.getContentY() + offsets.getContentOffsetY(),
                  inline.getWidth(),
                  inline.getHeight());
          if (result == null)
            result = offsetd;
          else
            result.add(offsetd);
          if (fragment.getNextLogicalBox() == null)
            break;
          else
            fragment = fragment.getNextFragment();
        }
        if (result != null)
          return result;
      }
      // This is the fallback for non-grid, non-inline ancestors, or for an inline one with no
      // fragments: the ancestor's padding rectangle.
      return ancestor.getPaddingRectangle();
    }
    return null;
  }


  private FloatRect computePageBounds(PageBox pageArea)
  {
    PageMarginBox marginBox = (PageMarginBox) this;
    FloatRect bounds;
    if (marginBox.isAbsolutelyPositioned())
    {
      // Absolutely positioned margin boxes start from the trim area shifted back by the page
      // offsets. Others are placed by the float manager. Both are then moved into page
      // coordinates. Example: trim x 0, horizontal offset 10 and positionX 100 give x 90.
      bounds = new FloatRect(pageArea.getTrimArea());
      bounds.x -= pageArea.getHorizontalOffset();
      bounds.y -= pageArea.getVerticalOffset();
    }
    else
    {
      bounds = getContextPagePositioner().computeMarginBoxArea(marginBox);
    }
    bounds.x += pageArea.getPositionX();
    bounds.y += pageArea.getPositionY();
    return bounds;
  }


  public final boolean isRendered()
  {
    if (getNode() != null)
      return false;

    return isStackingContext() || isVisibleContent() || isAbsolutelyPositioned2() || isReplacedOrMarker();
  }

  public final boolean isRenderedWithoutText()
  {
    if (getNode() != null)
      return false;

    return isStackingContext() || isAbsolutelyPositioned2() || isReplacedOrMarker();
  }

  public final boolean isNonPositioned()
  {
    return isStackingContext() || isAbsolutelyPositioned2();
  }


  /**
   * Returns true if this box has the box flag and either no node or a text node.
   */
  public final boolean isVisibleContent()
  {
    if (!hasBoxFlag())
      return false;

    // A box with the flag counts when it has no node, or when its node is a text or CDATA node.
    Node node = getNode();
    return node == null || NodeUtils.isTextOrCDATA(node);
  }

  public final boolean isStackingContext()
  {
    return isFloatPlaced() && isInline2();
  }

  public final boolean isFloatPlaced()
  {
    return getNode() == null && isBlock();
  }

  public final boolean isAbsolutelyPositioned2()
  {
    return isFixedPositioned() && isInline2();
  }

  public final boolean isFixedPositioned()
  {
    return getNode() == null && isTextual();
  }

  public final boolean isReplacedOrMarker()
  {
    return getNode() == null && (isPositioned2() || isTable() || isTableWrapper());
  }

  @SuppressWarnings("unchecked")
  public final <F extends FlowBox> F getLayoutNode()
  {
    return (F) formattingContext;
  }

  final void setLayoutNode(FlowBox layoutNode)
  {
    formattingContext = layoutNode;
    // The whole flag word is overwritten with the bit of the new layout type, so any other bit
    // held in boxFlags does not survive a change of layout node.
    boxFlags = layoutNode.createLayout().bit;
  }

  public final BoxType getDisplayType()
  {
    return formattingContext.createLayout();
  }

  public boolean refreshSubtree(boolean scheduleLayout)
  {
    boolean needsLayout = updateDisplayType(null, scheduleLayout);
    if (needsLayout && hasTwin())
    {
      // now update twin node(s), if any
      BoxType newFormatterType = getLayoutNode().createLayout();
      for (LayoutBox next = getPrevTwin2(); next != null; next = next.getPrevTwin2())
        next.updateDisplayType(newFormatterType, scheduleLayout);
      for (LayoutBox next = getNextTwin(); next != null; next = next.getNextTwin())
        next.updateDisplayType(newFormatterType, scheduleLayout);
    }
    return needsLayout;
  }

  private boolean updateDisplayType(BoxType type, boolean scheduleLayout)
  {
    if (isDetached())
      return false;

    // Box info is cleared before the formatter type is resolved, so resolution does not see values
    // from the previous layout.
    clearBoxInfo();

    FormatterFactory viewport = getContextFormatterFactory();
    BoxType newFormatterType = (type != null ? type : viewport.resolveFormatterType(this));
    boolean typeChanged = getLayoutNode().createLayout() != newFormatterType;
    if (typeChanged)
    {
      FlowBox newLayoutNode = viewport.createFormatter(this, newFormatterType);

      // The old layout node must be read before setLayoutNode replaces it, because the
      // text-to-inline check below asks it for its type and host.
      FlowBox layoutNode = getLayoutNode();
      // Replaced-element data is released while the old layout node is still installed and
      // reloaded only after the new one is set. Swapping this order would load or free data for
      // the wrong formatter type.
      releaseReplacedElementData();

      setLayoutNode(newLayoutNode);
      ensureReplacedElementLoaded();
      clearStyleInfo();

      // The old node must have been TEXT or GENERATED_TEXT and the new one INLINE or
      // INLINE_DELEGATE. In that case the text host's pseudo-content child is registered as an
      // inline, but only when the host has no previous twin.
      if ((layoutNode.createLayout() == BoxType.TEXT || layoutNode.createLayout() == BoxType.GENERATED_TEXT) &&
              (getLayoutNode().createLayout() == BoxType.INLINE || getLayoutNode().createLayout() == BoxType.INLINE_DELEGATE))
      {
        LayoutBox twinText = layoutNode.getHost();
        if (!twinText.hasPrevTwin())
        {
          getContextLayoutUpdater().relayoutFor(this, twinText.getPseudoContent().getChildNode(false));
        }
      }
      if (getLayoutNode().createLayout() == BoxType.TEXT)
      {
        getPseudoContent().invalidate();
      }
    }
    else if (getLayoutContext().getHoverManager().updateHover(this))
    {
      clearStyleInfo();
    }
    getContextBoxTreeBuilder().register(this);
    // Registration can detach the box. Detached boxes report the type change but skip rendering,
    // relayout scheduling and style finishing.
    if (isDetached())
    {
      return typeChanged;
    }

    if (typeChanged)
    {
      if (!isDeferred())
      {
        renderBox();
      }
      if (scheduleLayout)
      {
        getLayoutContext().scheduleRelayout(this);
      }
    }
    // Layout is invalidated even when the type did not change.
    invalidateLayoutSelf();
    finishStyleUpdate();
    return typeChanged;
  }


  public final void finishStyleUpdate()
  {
    // Text nodes are refreshed before the inline formatting data is finished.
    if (isInline() && isTextBox())
    {
      getPseudoContent().reset();
    }
    if (isInline2())
    {
      getInlineFormattingData().finish();
    }
  }

  /**
   * Returns true if this box is a list item.
   */
  public final boolean isListItem()
  {
    return hasFlag(BoxFlag.IS_LIST_ITEM);
  }

  /**
   * Returns true if this box is a ::marker pseudo element.
   */
  public final boolean hasMarkerPseudoElement()
  {
    return hasFlag(BoxFlag.HAS_MARKER_PSEUDO_ELEMENT);
  }

  /**
   * Returns true if this box holds the ::marker box of its list item.
   */
  public final boolean hasMarkerBox()
  {
    return hasFlag(BoxFlag.HAS_MARKER_BOX);
  }

  /**
   * Returns true if this is a list item marker box
   */
  public final boolean isMarkerRoot()
  {
    return hasFlag(BoxFlag.IS_MARKER_ROOT);
  }

  /**
   * Returns true if this is an anonymous marker root.
   */
  public final boolean isMarkerRootBlock()
  {
    return isMarkerRoot() && isAnonymous();
  }

  /**
   * Returns true if this is an inline marker root.
   */
  public final boolean isMarkerRootWithBlock()
  {
    return isMarkerRoot() && isInline();
  }

  /**
   * Returns true if this is a marker item.
   */
  public final boolean isMarkerItem()
  {
    return hasFlag(BoxFlag.IS_MARKER_ITEM);
  }

  public final boolean isNotSideMatchParent()
  {
    return !isMarkerSideMatchParent();
  }

  public final boolean isMarkerSideMatchParent()
  {
    return hasFlag(BoxFlag.IS_MARKER_SIDE_MATCH_PARENT);
  }

  public final ListItemLayout.MarkerKind getListItemMarkerType()
  {
    return getProperty(LayoutDataKey.LIST_ITEM_MARKER_TYPE);
  }

  public final LayoutBox getMarkerRootOfItem()
  {
    // Returns null when this box is not a marker item or has no marker root.
    LayoutBox markerRoot = getMarkerRootForItem();
    return markerRoot != null ? markerRoot.getMarkerItemOfRoot() : null;
  }

  public final LayoutBox getMarkerItemOfRoot()
  {
    return isMarkerRoot() ? getContextListItemLayout().findMarkerNeighbor(this) : null;
  }

  public final LayoutBox getMarkerRootOrItem()
  {
    return isMarkerRoot() ? this : isMarkerItem() ? getMarkerRootForItem() : null;
  }


  /**
   * Returns the marker root of this marker item: the box itself if it is a marker root,
   * else its parent if that is a marker root.
   */
  public final LayoutBox getMarkerRootForItem()
  {
    if (isMarkerItem())
    {
      if (isMarkerRoot())
        return this;
      LayoutBox container = getParent();
      return container != null && container.isMarkerRoot() ? container : null;
    }
    return null;
  }

  public final LayoutBox getListItemOwner()
  {
    return isListItem() ? getContextListItemLayout().findMarkerOwner(this) : null;
  }

  /**
   * Returns the owner of this list item if it is an anonymous marker root.
   */
  public final BlockBox getListMarker()
  {
    LayoutBox listItem = getListItemOwner();
    // Returns the owner only when it is an anonymous marker root. It is null for non-list items or
    // any other owner.
    return listItem != null && listItem.isMarkerRootBlock() ? (BlockBox) listItem : null;
  }

  /**
   * Returns the list marker text representation (if any)
   */
  public final String getMarkerText()
  {
    return isMarkerRoot() ? getContextListItemLayout().markerText(this) : null;
  }

  public final AnchorMarker getAnchorMarkerData()
  {
    return getProperty(LayoutDataKey.ANCHOR_MARKER_DATA);
  }

  private void clearAnchorMarkerData()
  {
    AnchorMarker markerData = getAnchorMarkerData();
    if (markerData != null)
    {
      // The marker data is detached before the property is cleared, so it is not left attached
      // after the box drops it.
      markerData.detach();
      setProperty(LayoutDataKey.ANCHOR_MARKER_DATA, null);
    }
  }

  /**
   * Returns true if the text marker of this box needs an update.
   */
  public final boolean needsTextMarkerUpdate()
  {
    return hasFlag(BoxFlag.NEEDS_TEXT_MARKER_UPDATE);
  }

  public final void setNeedsTextMarkerUpdate(boolean create)
  {
    setFlagValue(BoxFlag.NEEDS_TEXT_MARKER_UPDATE, create);
  }

  /**
   * Sets margin for the specified side.
   * Converts side to proper axis and edge, then calls setMarginForEdge
   */
  public final void setMarginForSide(LengthValue length, boolean side)
  {
    // Inline boxes map a side onto the horizontal axis: side true is the left edge in LTR and the
    // right edge in RTL. Block boxes map it onto the vertical axis, with true meaning top.
    if (isInline())
    {
      setMarginForEdge(length, false, isDirectionLtr() == side);
    }
    else
    {
      setMarginForEdge(length, true, side);
    }
  }

  /**
   * Returns the margin for the specified side.
   * Converts side to proper axis and edge, then calls getMarginForEdge
   */
  public final LengthValue getMarginForSide(boolean side)
  {
    if (isInline())
    {
      return getMarginForEdge(false, isDirectionLtr() == side);
    }

    return getMarginForEdge(true, side);
  }

  /**
   * Stores the specified margin for the specified edge and axis.
   *
   * @param vertical true means top/bottom, false means left/right
   * @param startEdge true means top/left edge, false means bottom/right edge
   */
  public final void setMarginForEdge(LengthValue length, boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      if (startEdge)
      {
        setMarginTop(length);
      }
      else
      {
        setMarginBottom(length);
      }
    }
    else
    {
      if (startEdge)
      {
        setMarginLeft(length);
      }
      else
      {
        setMarginRight(length);
      }
    }
  }

  /**
   * Returns the margin for the specified edge and axis.
   *
   * @param vertical true means top/bottom, false means left/right
   * @param startEdge true means top/left edge, false means bottom/right edge
   */
  public final LengthValue getMarginForEdge(boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      return startEdge ? getMarginTop() : getMarginBottom();
    }
    return startEdge ? getMarginLeft() : getMarginRight();
  }


  public final void setMarginTop(LengthValue margin)
  {
    // A null or zero margin clears the stored length and sets the numeric margin to 0, so
    // getMarginTop() then yields the default.
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_TOP_LENGTH, null);
      setMarginTop(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_TOP_LENGTH, margin);
    // Percent-like lengths are stored, but the numeric margin stays 0. Only the stored LengthValue
    // keeps the percentage.
    setMarginTop(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginTop()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_TOP_LENGTH);
  }

  public final void setMarginBottom(LengthValue margin)
  {
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_BOTTOM_LENGTH, null);
      setMarginBottom(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_BOTTOM_LENGTH, margin);
    setMarginBottom(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginBottom()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_BOTTOM_LENGTH);
  }

  public final void setMarginLeft(LengthValue margin)
  {
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_LEFT_LENGTH, null);
      setMarginLeft(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_LEFT_LENGTH, margin);
    setMarginLeft(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginLeft()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_LEFT_LENGTH);
  }

  public final void setMarginRight(LengthValue margin)
  {
    if (margin == null || margin.isZeroMargin())
    {
      setProperty(LayoutDataKey.MARGIN_RIGHT_LENGTH, null);
      setMarginRight(0f);
      return;
    }
    setProperty(LayoutDataKey.MARGIN_RIGHT_LENGTH, margin);
    setMarginRight(margin.isPercentLike() ? 0f : margin.value);
  }

  public final LengthValue getMarginRight()
  {
    return getPropertyOrDefault(LayoutDataKey.MARGIN_RIGHT_LENGTH);
  }

  public final boolean isNotNonBlock()
  {
    return !isPositioned2();
  }

  /**
   * Sets margin value for the given side.
   */
  public final void setMarginValueForSide(float value, boolean side)
  {
    if (isInline())
    {
      setMarginValueForEdge(false, isDirectionLtr() == side, value);
    }
    else
    {
      setMarginValueForEdge(true, side, value);
    }
  }

  public final float getMarginValueForSide(boolean side)
  {
    if (isInline())
    {
      return getMarginValueForEdge(false, isDirectionLtr() == side);
    }

    return getMarginValueForEdge(true, side);
  }

  public final void setMarginValueForEdge(boolean vertical, boolean startEdge, float value)
  {
    if (vertical)
    {
      if (startEdge)
      {
        setMarginTop(value);
      }
      else
      {
        setMarginBottom(value);
      }
    }
    else
    {
      if (startEdge)
      {
        setMarginLeft(value);
      }
      else
      {
        setMarginRight(value);
      }
    }
  }

  public final float getMarginValueForEdge(boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      return startEdge ? getMarginTopValue() : getMarginBottomValue();
    }
    else
    {
      return startEdge ? getMarginLeftValue() : getMarginRightValue();
    }
  }


  public final void setMarginTop(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_TOP, margin);
  }

  public final float getMarginTopValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_TOP);
  }

  public final void setMarginBottom(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_BOTTOM, margin);
  }

  public final float getMarginBottomValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_BOTTOM);
  }

  public final void setMarginLeft(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_LEFT, margin);
  }

  public final float getMarginLeftValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_LEFT);
  }

  public final void setMarginRight(float margin)
  {
    setFloatProperty(LengthProperty.MARGIN_RIGHT, margin);
  }

  public final float getMarginRightValue()
  {
    return getFloatProperty(LengthProperty.MARGIN_RIGHT);
  }

  /**
   * Sets border for the given side.
   */
  public final void setBorderForSide(LengthValue border, boolean side)
  {
    if (isInline())
    {
      setBorderForEdge(border, false, isDirectionLtr() == side);
    }
    else
    {
      setBorderForEdge(border, true, side);
    }
  }

  /**
   * Returns border for the specified side.
   */
  public final LengthValue getBorderForSide(boolean side)
  {
    if (isInline())
    {
      return getBorderForEdge(false, isDirectionLtr() == side);
    }
    return getBorderForEdge(true, side);
  }

  public final void setBorderForEdge(LengthValue border, boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      if (startEdge)
      {
        setBorderTop(border);
      }
      else
      {
        setBorderBottom(border);
      }
    }
    else
    {
      if (startEdge)
      {
        setBorderLeft(border);
      }
      else
      {
        setBorderRight(border);
      }
    }
  }

  public final LengthValue getBorderForEdge(boolean vertical, boolean startEdge)
  {
    if (vertical)
    {
      return startEdge ? getBorderTop() : getBorderBottom();
    }
    return startEdge ? getBorderLeft() : getBorderRight();
  }


  public final void setBorderTop(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_TOP_LENGTH, validLength(border));
  }

  public final LengthValue getBorderTop()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_TOP_LENGTH);
  }

  public final void setBorderBottom(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_BOTTOM_LENGTH, validLength(border));
  }

  public final LengthValue getBorderBottom()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_BOTTOM_LENGTH);
  }

  public final void setBorderLeft(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_LEFT_LENGTH, validLength(border));
  }

  public final LengthValue getBorderLeft()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_LEFT_LENGTH);
  }

  public final void setBorderRight(LengthValue border)
  {
    setProperty(LayoutDataKey.BORDER_RIGHT_LENGTH, validLength(border));
  }

  public final LengthValue getBorderRight()
  {
    return getPropertyOrDefault(LayoutDataKey.BORDER_RIGHT_LENGTH);
  }

    private int order;

    public final boolean isInFlowBlock() {
        return hasFlag(BoxFlag.IS_IN_FLOW_BLOCK);
    }

    public final boolean hasLayoutContent() {
        return getLineBox() != null;
    }

    public final boolean hasContainingBlock() {
        return getContainingBlock() != null;
    }

    /**
     * The nearest ancestor or self with a line box. The base getLineBox returns null, so only
     * subclasses that override it can qualify.
     */
    public final LayoutBox getContainingBlock() {
        return findAncestorOrSelf(LayoutBox::hasLayoutContent, true);
    }

    public BubbleLine getLineBox() {
        return null;
    }

    public boolean hasContinuationMarker() {
        return hasFlag(BoxFlag.HAS_CONTINUATION_MARKER_STYLE);
    }

    public boolean isReplaced2() {
        return false;
    }

    public final boolean isDirectionLtr() {
        return !hasFlag(BoxFlag.IS_DIRECTION_RTL);
    }

    public final CssKeyword getUnicodeBidi() {
        return fontWeight;
    }

    /**
     * Only the listed keywords survive, and anything else becomes NORMAL.
     */
    private CssKeyword computeUnicodeBidi() {
        final CssKeyword keyword = getIdentValueOrInitial(CssProperty.UNICODE_BIDI);
        switch (keyword) {
            case EMBED:
            case ISOLATE:
            case BIDI_OVERRIDE:
            case ISOLATE_OVERRIDE:
            case PLAINTEXT:
                return keyword;
            default:
                return CssKeyword.NORMAL;
        }
    }

    public boolean isLtrDirection() {
        return isDirectionLtr();
    }

    /**
     * @return {@code true} if the inline context should be treated as
     * RTL, {@code false} otherwise.
     */
    public final boolean isRtlContext() {
        if (isParentRtl2()) {
            // When isParentRtl2 holds, the primary parent's direction decides. Without a primary
            // parent the box falls back to its own direction.
            final LayoutBox parent = getPrimaryParent();
            if (parent != null) {
                return !parent.isDirectionLtr();
            }
        } else if (isFloated()) {
            // A floated box takes the RTL context of its floating parent, recursively.
            return getFloatingParent().isRtlContext();
        }

        return !isDirectionLtr();
    }

    /**
     * Whether the parent box is left-to-right; this box decides when there
     * is no parent or the parent is the view root.
     */
    public final boolean isParentRtl() {
        final LayoutBox parent = getParentBox();
        if (parent != null && !parent.isViewRoot()) {
            return parent.isDirectionLtr();
        }
        return isDirectionLtr();
    }

    public final boolean matchesDirection(final boolean rtl) {
        return rtl == isLtrDirection();
    }

    /**
     * Hidden and collapse both report false.
     */
    public final boolean isVisible() {
        return visibility == Visibility.VISIBLE;
    }

    /**
     * Any keyword other than hidden or collapse counts as visible.
     */
    private Visibility computeVisibility() {
        final CssKeyword keyword = getIdentValueOrInitial(CssProperty.VISIBILITY);
        switch (keyword) {
            case HIDDEN:
                return Visibility.HIDDEN;
            case COLLAPSE:
                return Visibility.COLLAPSE;
            default:
                return Visibility.VISIBLE;
        }
    }

    public final int getOrder() {
        return order;
    }

    protected final void setWidthLength(final LengthValue length) {
        // A null or auto width clears the stored length and the computed width. A percentage is
        // stored but computes to 0 until it is resolved later: 50% gives 0, while 120px gives 120.
        if ((length == null || length.isAutoWidth())) {
            setProperty(LayoutDataKey.WIDTH_LENGTH, (Object) null);
            setComputedWidth(0);
        } else {
            setProperty(LayoutDataKey.WIDTH_LENGTH, length);
            setComputedWidth(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getWidthLength() {
        return getPropertyOrDefault(LayoutDataKey.WIDTH_LENGTH);
    }

    public final void setComputedWidth(final float computedWidth) {
        this.computedWidth = computedWidth;
    }

    public final float getComputedWidth() {
        return computedWidth;
    }

    private boolean isEmptyBox() {
        return !isViewRoot2() && !isTableRow2() && !isTableRowGroup2();
    }

    protected final void setHeightLength(final LengthValue length) {
        if (length == null || length.isAutoHeight()) {
            setProperty(LayoutDataKey.HEIGHT_LENGTH, (Object) null);
            setComputedHeight(0);
        } else {
            setProperty(LayoutDataKey.HEIGHT_LENGTH, length);
            setComputedHeight(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getHeightLength() {
        final LengthValue length = getPropertyOrDefault(LayoutDataKey.HEIGHT_LENGTH);
        // The shared auto value is compared by identity and returned as it is.
        if (length == LengthValue.autoHeightValue) {
            return length;
        }

        // A flex item with a frozen main size reports an auto height, whatever length is stored.
        if (isFlexItemBox() && ((FlexItem) this).isMainFrozen(true)) {
            return LengthValue.autoHeightValue;
        }

        // A length for which isHeightResolvable holds is reported as auto, and any other stored
        // length is returned unchanged.
        return !isHeightResolvable(length) ? length : LengthValue.autoHeightValue;
    }

    public final void setComputedHeight(final float computedHeight) {
        this.computedHeight = computedHeight;
    }

    public final float getComputedHeight() {
        return computedHeight;
    }

    private boolean isNotInline() {
        return !isViewRoot2();
    }

    public final void setMinWidthLength(final LengthValue length) {
        if (length == null || length.isAutoMinWidth()) {
            setProperty(LayoutDataKey.MIN_WIDTH_LENGTH, (Object) null);
            setMinWidth(0);
        } else {
            setProperty(LayoutDataKey.MIN_WIDTH_LENGTH, length);
            setMinWidth(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getMinWidthLength() {
        return getPropertyOrDefault(LayoutDataKey.MIN_WIDTH_LENGTH);
    }

    public final void setMinWidth(final float minWidth) {
        setFloatProperty(LengthProperty.MIN_WIDTH, minWidth);
    }

    public final float getMinWidth() {
        return getFloatProperty(LengthProperty.MIN_WIDTH);
    }

    public final void setHasMaxWidth(final boolean hasMaxWidth) {
        setFlagValue(BoxFlag.HAS_MAX_WIDTH, hasMaxWidth);
    }

    public final boolean hasMaxWidth() {
        return hasFlag(BoxFlag.HAS_MAX_WIDTH);
    }

    public final void setMaxWidthLength(final LengthValue length) {
        // None clears the max width entirely. hasMaxWidth is set only for pixel lengths, so a
        // percentage maximum is stored with a max of 0 and the flag off.
        if (length == null || length.isNoneMaxWidth()) {
            setProperty(LayoutDataKey.MAX_WIDTH_LENGTH, (Object) null);
            setMaxWidth(0);
            setHasMaxWidth(false);
        } else {
            setProperty(LayoutDataKey.MAX_WIDTH_LENGTH, length);
            setMaxWidth(!length.isPercentLike() ? length.value : 0);
            setHasMaxWidth(length.isPixel());
        }
    }

    public final LengthValue getMaxWidthLength() {
        return getPropertyOrDefault(LayoutDataKey.MAX_WIDTH_LENGTH);
    }

    public final void setMaxWidth(final float maxWidth) {
        setFloatProperty(LengthProperty.MAX_WIDTH, maxWidth);
    }

    public final float getMaxWidth() {
        return getFloatProperty(LengthProperty.MAX_WIDTH);
    }

    public final void setMinHeightLength(final LengthValue length) {
        if (length == null || length.isAutoMinHeight()) {
            setProperty(LayoutDataKey.MIN_HEIGHT_LENGTH, (Object) null);
            setMinHeight(0);
        } else {
            setProperty(LayoutDataKey.MIN_HEIGHT_LENGTH, length);
            setMinHeight(!length.isPercentLike() ? length.value : 0);
        }
    }

    public final LengthValue getMinHeightLength() {
        final LengthValue length = getPropertyOrDefault(LayoutDataKey.MIN_HEIGHT_LENGTH);
        // Same pattern as getHeightLength, with the shared auto min-height value as the fallback.
        if (length == LengthValue.autoMinHeightValue) {
            return length;
        }

        return !isHeightResolvable(length) ? length : LengthValue.autoMinHeightValue;
    }

    public final void setMinHeight(final float minHeight) {
        setFloatProperty(LengthProperty.MIN_HEIGHT, minHeight);
    }

    public final float getMinHeight() {
        return getFloatProperty(LengthProperty.MIN_HEIGHT);
    }

    public final void setHasMaxHeight(final boolean hasMaxHeight) {
        setFlagValue(BoxFlag.HAS_MAX_HEIGHT, hasMaxHeight);
    }

    public final boolean hasMaxHeight() {
        return hasFlag(BoxFlag.HAS_MAX_HEIGHT);
    }

    /**
     * Same rules as for max width: none clears everything, and only a pixel value sets
     * hasMaxHeight.
     */
    public final void setMaxHeightLength(final LengthValue length) {
        if (length == null || length.isNoneMaxHeight()) {
            setProperty(LayoutDataKey.MAX_HEIGHT_LENGTH, (Object) null);
            setMaxHeight(0);
            setHasMaxHeight(false);
        } else {
            setProperty(LayoutDataKey.MAX_HEIGHT_LENGTH, length);
            setMaxHeight(!length.isPercentLike() ? length.value : 0);
            setHasMaxHeight(length.isPixel());
        }
    }

    public final LengthValue getMaxHeightLength() {
        final LengthValue length = getPropertyOrDefault(LayoutDataKey.MAX_HEIGHT_LENGTH);
        // Same pattern, with the shared none max-height value as the fallback.
        if (length == LengthValue.noneMaxHeightValue) {
            return length;
        }

        return !isHeightResolvable(length) ? length : LengthValue.noneMaxHeightValue;
    }

    public final void setMaxHeight(final float maxHeight) {
        setFloatProperty(LengthProperty.MAX_HEIGHT, maxHeight);
    }

    public final float getMaxHeight() {
        return getFloatProperty(LengthProperty.MAX_HEIGHT);
    }

    public final LengthValue getBlockLength(final boolean vertical) {
        return vertical ? getHeightLength() : getWidthLength();
    }

    public final LengthValue getInlineLength(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getWidthLength() : getHeightLength();
        }
        return vertical ? getHeightLength() : getWidthLength();
    }

    public final float getBlockValue(final boolean vertical) {
        return vertical ? getComputedHeight() : getComputedWidth();
    }

    public final float getInlineValue(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getComputedWidth() : getComputedHeight();
        }
        return vertical ? getComputedHeight() : getComputedWidth();
    }

    public final void setAxisValue(final float value, final boolean vertical) {
        if (vertical) {
            setComputedHeight(value);
        } else {
            setComputedWidth(value);
        }
    }

    public final LengthValue getBlockMinLength(final boolean vertical) {
        return vertical ? getMinHeightLength() : getMinWidthLength();
    }

    public final LengthValue getInlineMinLength(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMinWidthLength() : getMinHeightLength();
        }
        return vertical ? getMinHeightLength() : getMinWidthLength();
    }

    public final float getBlockMinValue(final boolean vertical) {
        return vertical ? getMinHeight() : getMinWidth();
    }

    public final float getInlineMinValue(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMinWidth() : getMinHeight();
        }
        return vertical ? getMinHeight() : getMinWidth();
    }

    public final LengthValue getBlockMaxLength(final boolean vertical) {
        return vertical ? getMaxHeightLength() : getMaxWidthLength();
    }

    public final LengthValue getInlineMaxLength(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMaxWidthLength() : getMaxHeightLength();
        }
        return vertical ? getMaxHeightLength() : getMaxWidthLength();
    }

    public final boolean hasBlockMax(final boolean vertical) {
        return vertical ? hasMaxHeight() : hasMaxWidth();
    }

    public final boolean hasInlineMax(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? hasMaxWidth() : hasMaxHeight();
        }
        return vertical ? hasMaxHeight() : hasMaxWidth();
    }

    public final float getBlockMaxValue(final boolean vertical) {
        return vertical ? getMaxHeight() : getMaxWidth();
    }

    public final float getInlineMaxValue(final boolean vertical) {
        if (getWritingMode().isHorizontal()) {
            return vertical ? getMaxWidth() : getMaxHeight();
        }
        return vertical ? getMaxHeight() : getMaxWidth();
    }

    /**
     * Definiteness is checked in a fixed order, and the first case that matches decides. Grid
     * items and border boxes inside grid items go first, then table cells and rows, caption-side
     * mismatches, absolute positioning, and finally the adjusted parent. Moving a case changes
     * which rule wins for boxes that match several.
     */
    public final boolean isSizeDefinite(final boolean yAxis, final boolean recursive) {
        if (isGridItemBox()) {
            return isResolvedInGrid((GridItem) this, yAxis, recursive);
        }

        if (isBorderBox()) {
            final LayoutBox parent = getParentBox();
            if (parent != null && parent.isGridItemBox()) {
                return isResolvedInGrid((GridItem) parent, yAxis, recursive);
            }
        }

        if (isTableCell() && recursive) {
            return ((TableCell2) this).getTableGrid().isDefiniteAlongAxis(yAxis);
        }

        if (isTableRow2() && recursive) {
            final RowGroupBox rowGroup = ((TableRow) this).getLayout();
            final LengthValue length = rowGroup.getHeightLength();
            if (length.isPixel()) {
                return true;
            }
            if (length.isPercentLike()) {
                return rowGroup.isSizeDefinite(yAxis, true);
            }
            return ((TableRow) this).getTableGrid().isDefiniteAlongAxis(yAxis);
        }

        if (isCaptionSideMismatch2()) {
            // In recursive mode a caption-side mismatch is never definite. In non-recursive mode
            // only the y axis counts as definite.
            return recursive ? false : yAxis;
        }

        // An absolutely positioned box is treated as definite on both axes, whatever its own
        // lengths are.
        if (isAbsolutelyPositioned()) {
            return true;
        }

        final LayoutBox parent = getAdjustedParent(true);
        if (parent == null) {
            // With no adjusted parent there is nothing to resolve against, so the size is
            // indefinite.
            return false;
        }

        if (parent.isTableCell()) {
            // Inside a table cell, a recursive y-axis query is definite when the cell has a pixel
            // height. Otherwise it depends on the table grid height being a pixel or a percentage.
            if (recursive && yAxis) {
                if (parent.getHeightLength().isPixel()) {
                    return true;
                }
                final LengthValue length = ((TableCell2) parent).getTableGrid().getHeightLength();
                return length.isPixel() || length.isPercentLike();
            }
            if (yAxis && !isEmptyBoxStretch()) {
                return true;
            }
        }

        // A flex item parent whose main size is frozen makes its children's sizes indefinite.
        if (parent.isFlexItemBox() && ((FlexItem) parent).isMainFrozen(recursive)) {
            return false;
        }

        // A column parent is skipped, and the column's own parent answers instead.
        if (parent.isColumn()) {
            return parent.getParent().isSizeDefiniteOn(yAxis, recursive);
        }

        return parent.isSizeDefiniteOn(yAxis, recursive);
    }

    /**
     * The y axis always counts as resolved for a grid item. The x axis depends on the grid's
     * current resolve pass: RESOLVE_COLUMNS_2 for recursive queries and RESOLVE_ROWS_2 otherwise.
     * An item whose parent is not a grid is never resolved.
     */
    public final boolean isResolvedInGrid(final GridItem item, final boolean yAxis, final boolean recursive) {
        if (yAxis) {
            return true;
        }

        final LayoutBox parent = item.getParent();
        if (parent != null && parent.isGrid()) {
            final GridLayout.ResolvePass pass = ((GridLayout) parent.getLayoutNode()).getResolvePass();
            return recursive ? pass == GridLayout.ResolvePass.RESOLVE_COLUMNS_2
                    : pass == GridLayout.ResolvePass.RESOLVE_ROWS_2;
        }

        return false;
    }

    public final boolean isSizeDefiniteOn(final boolean vertical, final boolean verticalRecursive) {
        return verticalRecursive ? isDefiniteAlongAxis(vertical) : isAutoSizeDefinite(vertical);
    }

    public final boolean isAutoSizeDefinite(final boolean size) {
        // On the x axis, table cells and tables are never definite here.
        if (!size && (isTableCell() || isTable())) {
            return false;
        }

        final LengthValue length = getWidthLength();
        if (length.isPixel()) {
            return true;
        }

        if (length.isPercentLike()) {
            return isSizeDefinite(size, false);
        }

        // An auto width walks up the ancestors until it reaches a container root, and the first
        // ancestor without an auto width decides. A pixel width gives true. A percentage asks that
        // ancestor non-recursively. Any other keyword gives the axis flag. If no container root is
        // found, box ends as null, which isFlexBasisDefinite treats as definite.
        if (length.isAuto()) {
            LayoutBox box = this;

            // A box that is itself a container root skips the walk and is judged directly.
            if (!box.isContainerRoot()) {
                box = box.getParent();

                while (box != null && !box.isContainerRoot()) {
                    final LengthValue next = box.getWidthLength();
                    if (next.isPixel()) {
                        return true;
                    }

                    if (next.isPercentLike()) {
                        return box.isSizeDefinite(size, false);
                    }

                    if (!next.isAuto()) {
                        return size;
                    }

                    box = box.getParent();
                }
            }

            return isFlexBasisDefinite(box, size);
        }

        // Normal, max-content and fit-content count as definite only on the y axis. Every other
        // length kind is indefinite.
        if (length.isNormal() || length.isMaxContent() || length.isFitContent()) {
            return size;
        }

        return false;
    }

    private boolean isFlexBasisDefinite(final LayoutBox containerRoot, final boolean yAxis) {
        // Running out of ancestors means the walk reached the top of the tree, which counts as
        // definite.
        if (containerRoot == null) {
            return true;
        }

        if (!yAxis && (containerRoot.isTableCell() || containerRoot.isTable())) {
            return false;
        }

        if (!containerRoot.getWidthLength().isAuto()) {
            return true;
        }

        // The && binds tighter than ||. This reads as "a float or page that is not region flow
        // content", or else the view root.
        if (containerRoot.isAnyFloatOrPage() && !containerRoot.isRegionFlowContent() || containerRoot.isViewRoot()) {
            return true;
        }

        if (containerRoot.isAbsolutelyPositioned()) {
            // An absolutely positioned root is definite on the y axis. Otherwise it needs an
            // explicit width or both left and right insets set.
            return yAxis || !containerRoot.getWidthLength().isAuto() || (!containerRoot.getLeftLength().isAuto() && !containerRoot.getRightLength().isAuto());
        }

        if (containerRoot.isInlineFlowBlock() || containerRoot.isFloated()) {
            return yAxis;
        }

        if (containerRoot.isFlexItemBox()) {
            final FlexItem item = (FlexItem) containerRoot;
            if (item.isHorizontal()) {
                // A horizontal flex item is definite when it is stretched inside a single-line
                // (nowrap) flex container whose auto size is definite. Otherwise it falls
                // back to the container check for the cross-size prelayout phase.
                if (item.getItemsAlignment() == FlexAlignmentResolver.AlignmentValue.STRETCH
                        && !item.getParent().getFlexData().isWrap()
                        && item.getParent().isAutoSizeDefinite(yAxis)) {
                    return true;
                }
                return item.getContainerOfType(FlexItem.LayoutPhase.S3_CROSS_SIZE_PRELAYOUT_SIZE);
            } else {
                return item.isSizeResolved(false);
            }
        } else if (containerRoot.isGridItemBox()) {
            return yAxis;
        } else {
            return containerRoot.isBlock2() || containerRoot.isInline()
                    || containerRoot.isFlex() || containerRoot.isGrid()
                    || containerRoot.isSidenote();
        }
    }

    /**
     * This query reads the height length whatever axis is passed. Pages are always definite, and a
     * pixel height is always definite.
     */
    public final boolean isDefiniteAlongAxis(final boolean vertical) {
        if (isPage2()) {
            return true;
        }

        final LengthValue length = getHeightLength();
        if (length.isPixel()) {
            return true;
        }

        if (length.isPercentLike()) {
            // A percentage height on a table cell, row or row group is indefinite for the x axis,
            // and also when the box stretches. Otherwise the percentage is definite only if the
            // containing size is, checked recursively.
            if (this.isPositioned2() && (!vertical || isEmptyBoxStretch())) {
                return false;
            }
            return isSizeDefinite(vertical, true);
        }

        if (isAbsolutelyPositioned()) {
            // The && binds tighter than ||: a non-auto height, or else both top and bottom insets
            // non-auto.
            return !getHeightLength().isAuto() || !getTopLength().isAuto() && !getBottomLength().isAuto();
        }

        if (length.isAuto()) {
            if (isFlexItemBox()) {
                final FlexItem item = (FlexItem) this;
                if (item.isHorizontal()) {
                    // A grid inside a horizontal flex item is definite once its size is resolved.
                    // While the grid is still laying out, it must report indefinite.
                    if (item.isGrid()) {
                        if (item.isSizeResolved(true)) {
                            return true;
                        }
                        final GridLayout grid = (GridLayout) item.getLayoutNode();
                        if (grid.isLayingOut()) {
                            return false;
                        }
                    }

                    // With flex-grow and flex-shrink both 0 and a pixel basis, the item keeps
                    // exactly its basis, so the size is fixed.
                    if (item.getFlexGrow() == 0 && item.getFlexShrink() == 0 && item.getEffectiveBasis(false, vertical).isPixel()) {
                        return true;
                    }

                    // In every other case the item needs some grow or shrink, a definite parent,
                    // and a resolved size.
                    if (!(item.getFlexGrow() > 0) && !(item.getFlexShrink() > 0) || !item.getParent().isDefiniteAlongAxis(vertical) || !item.isSizeResolved(true)) {
                        return false;
                    }
                    return true;
                }
                // A non-horizontal flex item that is not breakable is never definite.
                if (!item.isBreakable3()) {
                    return false;
                }

                if (!item.getParent().getFlexData().isWrap() && item.getParent().isDefiniteAlongAxis(vertical)) {
                    return true;
                }

                return item.isSizeResolved(true);
            } else {
                // A table counts as a grid item when its wrapper box is one, so wrapped tables
                // follow the grid rules below.
                GridItem gridItem = null;
                if (isGridItemBox()) {
                    gridItem = (GridItem) this;
                } else if (isTable()) {
                    final LayoutBox wrapper = getWrapperBox();
                    if (wrapper.isGridItemBox()) {
                        gridItem = (GridItem) wrapper;
                    }
                }

                if (gridItem != null) {
                    // A grid item that cannot stretch has no definite auto size. On the y axis it
                    // becomes definite once prelayout is over.
                    if (!gridItem.isStretchable()) {
                        return false;
                    }

                    if (vertical) {
                        return !gridItem.isPreLayout();
                    }
                    return gridItem.isSizeDefinite(false, true);
                }
            }
        }

        return false;
    }

    public final boolean isBoxSizingBorderBox() {
        return hasFlag(BoxFlag.IS_BOX_SIZING_BOX);
    }

    public final float toContentSize(final float size, final boolean vertical) {
        if (isBoxSizingBorderBox()) {
            // Under border-box sizing the offset is subtracted and the result is clamped at 0. A
            // size of 10 with an offset of 14 gives 0, not -4.
            return Math.max(size - getBoxSizingOffset(vertical), 0);
        }
        return size;
    }

    public final float toContentSizeAdjusted(final float size, final boolean vertical, final float margin) {
        if (isBoxSizingBorderBox()) {
            return Math.max(size - getPaddingAndBorder(vertical, margin), 0);
        }
        return size;
    }

    public final float getBoxSizingOffset(final boolean vertical) {
        if (vertical) {
            return getStartMargin() + getPaddingTop() + getPaddingBottom() + getEndMargin();
        }
        return getBeforeMargin() + getPaddingLeft() + getPaddingRight() + getAfterMargin();
    }

    /**
     * referenceLength is the base for percentage paddings. With a reference of 200, a 5% padding
     * resolves to 10.
     */
    public final float getPaddingAndBorder(final boolean vertical, final float referenceLength) {
        if (vertical) {
            return getStartMargin() + getPaddingTopLength().resolve(referenceLength) + getEndMargin() + getPaddingBottomLength().resolve(referenceLength);
        }
        return getBeforeMargin() + getPaddingLeftLength().resolve(referenceLength) + getAfterMargin() + getPaddingRightLength().resolve(referenceLength);
    }

    public final float getLayoutOffset() {
        // For a replaced element the offset is the outer height minus the image height. For
        // example, 60 minus 48 gives 12.
        if (isReplacedElement()) {
            return getOuterHeight() - getReplacedElementImage().getHeight();
        }

        if (isViewRoot()) {
            return 0;
        }

        if (isTableRow2()) {
            // Highest offset among the baseline-aligned cells of the row
            float baseline = 0;
            // If no cell is baseline-aligned the row offset stays 0.
            for (TableCell2 cell = ((TableRow) this).getFirstCell(); cell != null; cell = cell.getNextCell()) {
                if (cell.getResolvedAlignContent().isBaseline()) {
                    baseline = Math.max(baseline, cell.getLayoutOffset());
                }
            }
            return baseline;
        }

        return getTextMetricsOrCreate().getDefaultAscentWithLeading();
    }

    private float getLineBoxOffset() {
        // The line is taken from the nearest ancestor that is not inline-level, and only when that
        // ancestor is inline. Otherwise the offset is 0.
        final LayoutBox parent = findAncestor(box -> !box.isInlineLevel2());

        if (parent != null && parent.isInline()) {
            final LineBox line = parent.getInlineFormattingData().findVisibleEdge(true);
            if (line != null) {
                // The shift that puts this box's offset on the line's baseline. A baseline of 14
                // and an offset of 10 give 4.
                return line.getBaseline() - getLayoutOffset();
            }
        }

        return 0;
    }

    private void resolveAlignmentProperties() {
        // All six alignment values are resolved through the paginator and cached together. The
        // getters below return only these cached values.
        setProperty(LayoutDataKey.JUSTIFY_CONTENT, getLayoutContext().getContextFlexAlignmentResolver().resolveJustifyContent(this));
        setProperty(LayoutDataKey.ALIGN_CONTENT, getLayoutContext().getContextFlexAlignmentResolver().resolveAlignContent(this));
        setProperty(LayoutDataKey.JUSTIFY_SELF, getLayoutContext().getContextFlexAlignmentResolver().resolveJustifySelf(this));
        setProperty(LayoutDataKey.ALIGN_SELF, getLayoutContext().getContextFlexAlignmentResolver().resolveAlignSelf(this));
        setProperty(LayoutDataKey.JUSTIFY_ITEMS, getLayoutContext().getContextFlexAlignmentResolver().resolveJustifyItems(this));
        setProperty(LayoutDataKey.ALIGN_ITEMS, getLayoutContext().getContextFlexAlignmentResolver().resolveAlignItems(this));
    }

    final FlexAlignmentResolver.AlignmentValue getJustifyContent() {
        return getPropertyOrDefault(LayoutDataKey.JUSTIFY_CONTENT);
    }

    final FlexAlignmentResolver.AlignmentValue getAlignContent() {
        return getPropertyOrDefault(LayoutDataKey.ALIGN_CONTENT);
    }

    final FlexAlignmentResolver.AlignmentValue getJustifySelf() {
        return getPropertyOrDefault(LayoutDataKey.JUSTIFY_SELF);
    }

    final FlexAlignmentResolver.AlignmentValue getAlignSelf() {
        return getPropertyOrDefault(LayoutDataKey.ALIGN_SELF);
    }

    final FlexAlignmentResolver.AlignmentValue getJustifyItems() {
        return getPropertyOrDefault(LayoutDataKey.JUSTIFY_ITEMS);
    }

    final FlexAlignmentResolver.AlignmentValue getAlignItems() {
        return getPropertyOrDefault(LayoutDataKey.ALIGN_ITEMS);
    }

    public final FlexAlignmentResolver.AlignmentValue getResolvedJustifyContent() {
        return getContextFlexAlignmentResolver().resolveJustifySelfDefault(this);
    }

    public final FlexAlignmentResolver.AlignmentValue getResolvedAlignContent() {
        return getContextFlexAlignmentResolver().resolveVerticalAlign(this);
    }

    public final FlexAlignmentResolver.AlignmentValue getResolvedAlignment(final boolean block) {
        // Self alignment is used when the container's horizontal writing mode differs from the
        // requested axis, and items alignment is used otherwise.
        final boolean snap1 = getContainingWritingMode().isHorizontal();
        return (snap1 != block) ? getSelfAlignment() : getItemsAlignment();
    }

    public final FlexAlignmentResolver.AlignmentValue getSelfAlignment() {
        return getContextFlexAlignmentResolver().resolveAlignSelfCompat(this);
    }

    public final FlexAlignmentResolver.AlignmentValue getItemsAlignment() {
        return getContextFlexAlignmentResolver().resolveAlignItemsCompat(this);
    }

    /**
     * Whether both insets along the block axis are either auto or not auto.
     *
     * @return {@code true} if the block axis insets are symmetrical,
     * {@code false} otherwise.
     */
    public final boolean hasSymmetricInsetsBlock() {
        // The block axis is the opposite of the container's horizontal flag, so the inline check
        // below passes the flag as is.
        final boolean snap1 = !getContainingWritingMode().isHorizontal();
        final boolean snap2 = selectInsetLength(snap1, true).isAuto();
        final boolean snap3 = selectInsetLength(snap1, false).isAuto();
        return snap2 == snap3;
    }

    /**
     * Whether both insets along the inline axis are either auto or not auto.
     *
     * @return {@code true} if the inline axis insets are symmetrical,
     * {@code false} otherwise.
     */
    public final boolean hasSymmetricInsetsInline() {
        final boolean snap1 = getContainingWritingMode().isHorizontal();
        final boolean snap2 = selectInsetLength(snap1, true).isAuto();
        final boolean snap3 = selectInsetLength(snap1, false).isAuto();
        return snap2 == snap3;
    }

    public final boolean hasTextMetrics() {
        return lineBox != null;
    }

    /**
     * Created lazily on first use. hasTextMetrics and getFontMetrics never create it, and
     * getFontMetrics returns null until then.
     */
    public final FontResolver getTextMetricsOrCreate() {
        if (lineBox == null) {
            lineBox = new FontResolver(this);
        }
        return lineBox;
    }

    /**
     * Gets the current font metrics for this box.
     *
     * @return The font metrics for this box, or {@code null} if none exist.
     */
    public final RenderableFont getFontMetrics() {
        return lineBox != null ? lineBox.getFont() : null;
    }

    public final void setFontFallback(final boolean value) {
        // Stored inverted, so an unset flag means fallback is enabled.
        setFlagValue(BoxFlag.FONT_FALLBACK_DISABLED, !value);
    }

    public final boolean isFontFallbackEnabled() {
        return !hasFlag(BoxFlag.FONT_FALLBACK_DISABLED);
    }

    public final Color getTextDecorationColor() {
        final Color background = getLayoutContext().getContextColor();

        if (background != null) {
            return background;
        }

        final Color decoration = (Color) getProperty(LayoutDataKey.TEXT_DECORATION_COLOR);
        if (decoration != null) {
            return decoration;
        }

        return hasPseudoContent() ? getPseudoContent().getColor() : null;
    }

    public final CssKeyword getTextDecorationStyle() {
        return getPropertyOrDefault(LayoutDataKey.TEXT_DECORATION_STYLE);
    }

    public final float getTextDecorationThickness() {
        return getFloatProperty(LengthProperty.TEXT_DECORATION_THICKNESS);
    }

    private void computeTextDecoration() {
        setProperty(LayoutDataKey.TEXT_DECORATION_COLOR, computeTextDecorationColor());
        setProperty(LayoutDataKey.TEXT_DECORATION_STYLE, computeTextDecorationStyle());
        setFloatProperty(LengthProperty.TEXT_DECORATION_THICKNESS, computeTextDecorationThickness());
    }

    private Color computeTextDecorationColor() {
        final ComputedValue computedValue = getCssValue(CssProperty.TEXT_DECORATION_COLOR);
        // Currentcolor is stored as null rather than as a resolved color.
        if (!computedValue.isIdentValue(CssKeyword.CURRENTCOLOR)) {
            return computeColor(computedValue);
        }
        return null;
    }

    /**
     * Only double, dotted and dashed are kept. Every other style, including solid and wavy,
     * becomes null.
     */
    private CssKeyword computeTextDecorationStyle() {
        final CssKeyword value = getIdentValueOrInitial(CssProperty.TEXT_DECORATION_STYLE);
        switch (value) {
            case DOUBLE:
                return CssKeyword.DOUBLE;
            case DOTTED:
                return CssKeyword.DOTTED;
            case DASHED:
                return CssKeyword.DASHED;
        }
        return null;
    }

    private float computeTextDecorationThickness() {
        final ComputedValue textDecorationThickness = getCssValue(CssProperty.TEXT_DECORATION_THICKNESS);
        if (textDecorationThickness.isLengthOrPercentage() || textDecorationThickness.isCalcFunction()) {
            final LengthValue length = getContextLengthFactory().resolveValue(textDecorationThickness);
            if (length.isPixel()) {
                // The thickness is clamped to at least 0.1. A percentage resolves against the font
                // size, so 10% of 16 gives 1.6.
                return Math.max(length.value, 0.1F);
            }
            if (length.isPercentLike()) {
                return Math.max(length.resolve(getTextMetricsOrCreate().getFontSize()), 0.1F);
            }
        }
        // -1 marks any thickness that is neither a length, a percentage nor a calc, or that
        // resolves to something else.
        return -1;
    }

    public float getOuterHeightStart() {
        return getMarginTopValue() + getStartMargin() + getPaddingTop();
    }

    public float getOuterHeightEnd() {
        return getMarginBottomValue() + getEndMargin() + getPaddingBottom();
    }

    public float getOuterWidthStart() {
        return getMarginLeftValue() + getBeforeMargin() + getPaddingLeft();
    }

    public float getOuterWidthEnd() {
        return getMarginRightValue() + getAfterMargin() + getPaddingRight();
    }

    /**
     * Returns getOuterWidthStart() when the XOR is true, which happens for LTR with
     * reverseDirection true or RTL with reverseDirection false. For example, LTR with
     * reverseDirection false gives true ^ true = false, so the end value is returned.
     */
    public final float getEffectiveWidth(boolean reverseDirection) {
        return isDirectionLtr() ^ !reverseDirection ? getOuterWidthStart() : getOuterWidthEnd();
    }

    /**
     * This is the sum of the start and end values from getOuterWidthStart/End.
     */
    public final float getOuterWidth() {
        return getOuterWidthStart() + getOuterWidthEnd();
    }

    /**
     * This is the sum of getOuterHeightStart and getOuterHeightEnd.
     */
    public final float getOuterHeight2() {
        return getOuterHeightStart() + getOuterHeightEnd();
    }

    public final float getOuterExtent(boolean vertical) {
        return vertical ? getOuterHeight2() : getOuterWidth();
    }

    /**
     * Margins and paddings are resolved against containerSize so that percentages work, while
     * border widths are used as they are. For example, margin-left 10% in a 200 container adds 20.
     */
    public final float getHorizontalEdges(float containerSize) {
        return getMarginLeft().resolve(containerSize) + getBorderLeft().value
                + getPaddingLeftLength().resolve(containerSize)
                + getPaddingRightLength().resolve(containerSize)
                + getBorderRight().value
                + getMarginRight().resolve(containerSize);
    }

    public final float getVerticalEdges(float containerSize) {
        return getMarginTop().resolve(containerSize) + getBorderTop().value
                + getPaddingTopLength().resolve(containerSize)
                + getPaddingBottomLength().resolve(containerSize)
                + getBorderBottom().value
                + getMarginBottom().resolve(containerSize);
    }

    /**
     * Returns the total edge size outside the given area, where the area is the content box of a
     * box-sizing choice. MARGIN_BOX adds margins, border and padding, and CONTENT_BOX adds
     * nothing. A false verticalContext gives the horizontal sums.
     */
    public final float getEdgeSize(BoxArea edge, boolean verticalContext, float containerSize) {
        if (verticalContext) {
            switch (edge) {
                case MARGIN_BOX:
                    return getVerticalEdges(containerSize);
                case BORDER_BOX:
                    return getPaddingTopLength().resolve(containerSize)
                            + getPaddingBottomLength().resolve(containerSize)
                            + getBorderTop().value
                            + getBorderBottom().value;
                case PADDING_BOX:
                    return getPaddingTopLength().resolve(containerSize)
                            + getPaddingBottomLength().resolve(containerSize);
                case CONTENT_BOX:
                    return 0f;
                default:
                    // Only reachable if BoxArea gains a constant that this switch does not list.
                    throw new IllegalArgumentException("unknown edge type: " + edge);
            }
        }
        return getEdgeSizeWithoutBorder(edge, containerSize);
    }

    public final float getEdgeSizeWithoutBorder(BoxArea edge, float containerSize) {
        switch (edge) {
            case MARGIN_BOX:
                return getHorizontalEdges(containerSize);
            case BORDER_BOX:
                return getPaddingLeftLength().resolve(containerSize)
                        + getPaddingRightLength().resolve(containerSize)
                        + getBorderLeft().value
                        + getBorderRight().value;
            case PADDING_BOX:
                return getPaddingLeftLength().resolve(containerSize)
                        + getPaddingRightLength().resolve(containerSize);
            case CONTENT_BOX:
                return 0f;
            default:
                throw new IllegalArgumentException("unknown edge type: " + edge);
        }
    }

    /**
     * Only on a page box (isPage2) can useA switch to the tableFlag branch. Every other box
     * ignores useA, tableFlag and ifTrue and returns ifDefault when conditionA is set. For
     * example, a non-page box with conditionA false returns 0.
     */
    public float pickLengthIfFlagged(float ifDefault, boolean conditionA, float ifTrue, boolean tableFlag, boolean useA) {
        return (isPage2() ? useA : false)
                ? (tableFlag ? ifTrue : 0f)
                : (conditionA ? ifDefault : 0f);
    }

    public float pickLength(float preferred, boolean constraint) {
        return constraint ? preferred : 0f;
    }

    public final ComputedValue getCssProperty(String name) {
        return getBoxInfo().getCustomValue(name);
    }

    public final ComputedValue getCssValue(CssProperty prop) {
        return getBoxInfo().getValue(prop);
    }

    /**
     * A missing computed value yields defaultKeyword without calling into the value.
     */
    public final CssKeyword getIdentValueOrDefault(CssProperty prop, CssKeyword defaultKeyword) {
        ComputedValue value = getCssValue(prop);
        return value != null ? value.getIdentValue(defaultKeyword) : defaultKeyword;
    }

    /**
     * Falls back in order: the computed ident, then the property's initial ident, then null. A
     * non-ident computed value such as a length skips straight to the initial value.
     */
    public final CssKeyword getIdentValueOrInitial(CssProperty prop) {
        ComputedValue value = getCssValue(prop);
        if (value != null && value.isIdent()) {
            return value.getIdentValue();
        }
        ComputedValue initial = InitialValues2.getInitialValue(prop);
        if (initial != null && initial.isIdent()) {
            return initial.getIdentValue();
        }
        return null;
    }

    public final CssKeyword getIdentValue2(CssProperty prop) {
        ComputedValue value = getCssValue(prop);
        return value != null ? value.getIdentValue() : null;
    }

    /**
     * getIdentValue2 returns null for a missing value, so passing a null keyword also matches an
     * absent property.
     */
    public final boolean hasIdentValue(CssProperty prop, CssKeyword keyword) {
        return getIdentValue2(prop) == keyword;
    }

    /**
     * The layout context's color wins, and the pseudo content color is consulted only when it is
     * null.
     */
    public final Color getBackgroundColor() {
        Color c = getLayoutContext().getContextColor();
        if (c != null) {
            return c;
        }
        return hasPseudoContent() ? getPseudoContent().getColor() : null;
    }

    /**
     * For inherited properties, walks up the parents until a color resolves. It stops at the box
     * whose parent is the view root, so the view root itself is never asked. A non-inherited
     * property checks only this box. Every box reached must have a parent. If nothing resolves,
     * the default style table supplies the value.
     */
    public final Color getInheritedColor(CssProperty prop) {
        LayoutBox current = this;
        Color result;
        boolean inherit = false;
        // walks up the ancestors of inherited properties until a color resolves
        do {
            result = computeColor(current.getCssValue(prop));
            if (current.getParent().isViewRoot()) {
                break;
            }
            if (!inherit && result == null && prop.getInherited()) {
                inherit = true;
            }
            current = current.getParent();
        } while (result == null && inherit);

        if (result == null) {
            result = computeColor(DefaultStyleTables.resolve(prop));
        }
        return result;
    }

    /**
     * A DallaTorException is reported to the layout context when one exists, and null is
     * returned. Callers such as getInheritedColor then keep searching or fall back.
     */
    public final Color computeColor(CssValueExt value) {
        try {
            SpotColor2 spot = getLayoutContext()
                    .getColorContext()
                    .getColorFactory()
                    .parseValueInContext(value, this);
            return getLayoutContext().getColorContext().getColorConverter().cachedColor(spot);
        } catch (DallaTorException e) {
            ViewRoot ctx = getLayoutContext();
            if (ctx != null) {
                ctx.reportError(e);
            }
            return null;
        }
    }

    /**
     * Boxes with no element and none of these roles skip the hasVisual blocks of applyStyles. They
     * get only the border, text and cursor setup.
     */
    public final boolean hasVisualStyle() {
        return getElement() != null
                || isBorderBox()
                || isAnyTableWrapper()
                || isPageMargin()
                || isPage2()
                || isFootnoteArea()
                || isSidenoteArea()
                || isPageAreaBox()
                || isViewRoot();
    }

    /**
     * Sets every style-derived field of the box. Values that do not apply are explicitly set to
     * null rather than left alone, so a repeated call leaves no values from an earlier call. The
     * color manager is prepared before any color below is resolved.
     */
    protected void applyStyles() {
        getContextPageCounterManager().applyCounterReset(this);
        getTextMetricsOrCreate().resetFont();
        boolean hasVisual = hasVisualStyle();

        if (hasVisual) {
            overflow = computeOverflow();

            if (isAbsolutelyPositioned() && getLayoutContext().isPositionOriginEnabled()) {
                setProperty(LayoutDataKey.POSITION_ORIGIN, computePositionOrigin());
            }

            computeBreaks();
            setFlagValue(BoxFlag.HAS_CONTINUATION_MARKER_STYLE, isBlock2() && getContextContinuationSearch().isRunningDisplay(this));

            if (isPositioned()) {
                setTopLength(getPositionOffset(CssProperty.TOP));
                setBottomLength(getPositionOffset(CssProperty.BOTTOM));
                setLeftLength(getPositionOffset(CssProperty.LEFT));
                setRightLength(getPositionOffset(CssProperty.RIGHT));
            }

            // Width lengths are applied only for isEmptyBox. Other boxes get all three cleared.
            if (isEmptyBox()) {
                applyWidthConstraints();
            } else {
                setWidthLength(null);
                setMinWidthLength(null);
                setMaxWidthLength(null);
            }

            if (isNotInline()) {
                applyHeightConstraints();
            } else {
                setHeightLength(null);
                setMinHeightLength(null);
                setMaxHeightLength(null);
            }

            if (isNotNonBlock()) {
                setMarginTop(getMarginValue(CssProperty.MARGIN_TOP));
                setMarginBottom(getMarginValue(CssProperty.MARGIN_BOTTOM));
                setMarginLeft(getMarginValue(CssProperty.MARGIN_LEFT));
                setMarginRight(getMarginValue(CssProperty.MARGIN_RIGHT));
            }

            if (hasBorderStyles()) {
                setBorderTop(getBorderWidthValue(CssProperty.BORDER_TOP_WIDTH));
                setBorderBottom(getBorderWidthValue(CssProperty.BORDER_BOTTOM_WIDTH));
                setBorderLeft(getBorderWidthValue(CssProperty.BORDER_LEFT_WIDTH));
                setBorderRight(getBorderWidthValue(CssProperty.BORDER_RIGHT_WIDTH));
                ComputedValue borderLen = getCssValue(CssProperty.RO_BORDER_LENGTH);
                // A border length is kept only for length, percentage or calc values. Any keyword
                // clears it.
                if (borderLen.isLengthOrPercentage() || borderLen.isCalcFunction()) {
                    setProperty(LayoutDataKey.BORDER_LENGTH, getContextLengthFactory().resolveValue(borderLen));
                } else {
                    setProperty(LayoutDataKey.BORDER_LENGTH, null);
                }
            } else if (isCellWithBorderCollapse()) {
                // A cell of a collapsed table holds half of each of its borders: the table's
                // border list draws each border centred on the grid line between two cells.
                setBorderTop(getHalfBorderWidth(CssProperty.BORDER_TOP_WIDTH));
                setBorderBottom(getHalfBorderWidth(CssProperty.BORDER_BOTTOM_WIDTH));
                setBorderLeft(getHalfBorderWidth(CssProperty.BORDER_LEFT_WIDTH));
                setBorderRight(getHalfBorderWidth(CssProperty.BORDER_RIGHT_WIDTH));
            }

            if (isNonFloatingFlow()) {
                // Padding goes through the same conversion as border widths: an integer 0 or a
                // non-size value leaves the length null.
                setPaddingTopLength(getBorderWidthValue(CssProperty.PADDING_TOP));
                setPaddingBottomLength(getBorderWidthValue(CssProperty.PADDING_BOTTOM));
                setPaddingLeftLength(getBorderWidthValue(CssProperty.PADDING_LEFT));
                setPaddingRightLength(getBorderWidthValue(CssProperty.PADDING_RIGHT));
            }

            resolveAlignmentProperties();
            if (isTextual()) {
                // Only textual boxes read ORDER. A missing integer counts as 0.
                order = getCssValue(CssProperty.ORDER).getIntegerValue(0);
            }

            // Cleared first, then set only when the style is not none and a color resolves, so an
            // outline with no resolvable color stores no data. OUTLINE_WIDTH fills startWidth and
            // OUTLINE_OFFSET fills endWidth.
            setProperty(LayoutDataKey.OUTLINE_DATA, null);
            CssKeyword outlineStyle = getCssValue(CssProperty.OUTLINE_STYLE).getIdentValue();
            if (outlineStyle != null && outlineStyle != CssKeyword.NONE) {
                Color color = getInheritedColor(CssProperty.OUTLINE_COLOR);
                if (color != null) {
                    BorderSide data = setProperty(LayoutDataKey.OUTLINE_DATA, new BorderSide());
                    data.style = outlineStyle;
                    data.color = color;
                    data.startWidth = getContextLengthFactory().resolveDeclared(getBoxInfo(), CssProperty.OUTLINE_WIDTH);
                    data.endWidth = getContextLengthFactory().resolveDeclared(getBoxInfo(), CssProperty.OUTLINE_OFFSET);
                }
            }

            updateFirstLetterStyle(getContextGeneratedContent().findFirstLetterStyle(this));

            TransformProperties transformData = null;
            if (isRenderable()) {
                transformData = new TransformProperties();
                // A false result means there is nothing to apply, so the object is reset and null
                // is stored instead.
                if (!transformData.updateFromStyle(this, getBoxInfo())) {
                    transformData.reset();
                    transformData = null;
                }
            }
            setProperty(LayoutDataKey.TRANSFORM_DATA, transformData);

            computeTextDecoration();

            if (hasVisual && isAbsolutelyPositioned()) {
                ComputedValue clip = getCssValue(CssProperty.CLIP);
                if (clip.isFunction(CssFunction.RECT)) {
                    FunctionValue3.RectData rect = clip.getRectValue();
                    // An invalid rect clears all four clip sides together, so no partial clip is
                    // stored.
                    if (rect.isValid()) {
                        LengthFactory factory = getContextLengthFactory();
                        setClipTop(factory.resolveValue(rect.getTop()));
                        setClipBottom(factory.resolveValue(rect.getBottom()));
                        setClipLeft(factory.resolveValue(rect.getLeft()));
                        setClipRight(factory.resolveValue(rect.getRight()));
                    } else {
                        setProperty(LayoutDataKey.CLIP_TOP_LENGTH, null);
                        setProperty(LayoutDataKey.CLIP_BOTTOM_LENGTH, null);
                        setProperty(LayoutDataKey.CLIP_LEFT_LENGTH, null);
                        setProperty(LayoutDataKey.CLIP_RIGHT_LENGTH, null);
                    }
                }
            }

            setFlagValue(BoxFlag.PAINT_REORDERING_AVOID,
                    hasIdentValue(CssProperty.RO_PAINT_REORDERING, CssKeyword.AVOID));

            if (isFootnoteCall()) {
                // Footnote calls must be InlineTextBox instances, otherwise this cast throws.
                setProperty(LayoutDataKey.FOOTNOTE_REFERENCE, getLayoutContext()
                        .getContextFootnoteLayout()
                        .getFloatTarget((InlineTextBox) this));
            }
        }

        // Border styles and colors (always)
        BorderStyles styles = hasBorderStyles()
                ? BorderStyles.of(
                getIdentValueOrInitial(CssProperty.BORDER_TOP_STYLE),
                getIdentValueOrInitial(CssProperty.BORDER_BOTTOM_STYLE),
                getIdentValueOrInitial(CssProperty.BORDER_LEFT_STYLE),
                getIdentValueOrInitial(CssProperty.BORDER_RIGHT_STYLE)
        )
                : null;

        // Replaced elements always get a BorderStyles, so they also get border colors below.
        if (styles == null && isReplacedElement()) {
            styles = new BorderStyles();
        }

        // Boxes using collapsed borders are not given styles or colors here. Colors are computed
        // only when styles exist.
        if (!isCellWithBorderCollapse() && !isTableWithBorderCollapse()) {
            setProperty(LayoutDataKey.BORDER_STYLES, styles);
            setProperty(LayoutDataKey.BORDER_COLORS,
                    styles == null ? null : new BorderColors(
                            getInheritedColor(CssProperty.BORDER_TOP_COLOR),
                            getInheritedColor(CssProperty.BORDER_BOTTOM_COLOR),
                            getInheritedColor(CssProperty.BORDER_LEFT_COLOR),
                            getInheritedColor(CssProperty.BORDER_RIGHT_COLOR)
                    ));
        }

        setProperty(LayoutDataKey.BORDER_RADII, BorderRadii.parseCorners(
                getCssValue(CssProperty.BORDER_TOP_LEFT_RADIUS),
                getCssValue(CssProperty.BORDER_TOP_RIGHT_RADIUS),
                getCssValue(CssProperty.BORDER_BOTTOM_RIGHT_RADIUS),
                getCssValue(CssProperty.BORDER_BOTTOM_LEFT_RADIUS),
                getLayoutContext()
        ));

        // Must follow the radii parse above, because it zeroes corners on the radii just stored.
        clearBorderWidths();

        if (isInline2()) {
            LineContext flowData = getInlineFormattingData();
            flowData.updateAlignment();
            flowData.updateLastAlignment();
            flowData.updateIndent();
            flowData.resetAvailableWidth();
            flowData.updateOrphansWidows();
            flowData.updateScaleFlag();
        }

        if (isGridItemBox() || isAbsolutelyPositioned()) {
            getContextGridTemplateResolver().resolvePlacement(this, getAbsPosGridItemData());
        }

        if (isInline() || isReplacedElement()) {
            TextProperties textProps = getPseudoContent();
            textProps.loadColor();
            textProps.updateUnderlineOffset();
            textProps.updateUnderlinePosition();
            textProps.loadTextTransform();
            textProps.updateSpelling();
            textProps.loadHyphenation();
            textProps.loadWrapMode();
            textProps.loadReplaceRules();
        }

        setFlagValue(BoxFlag.BASELINE_GIRD_CREATOR, hasIdentValue(CssProperty.RO_LINE_GRID, CssKeyword.CREATE));
        // Cleared on every pass. Only the creator flag is derived from style here.
        setProperty(LayoutDataKey.BASELINE_GRID, null);

        cursor = CursorUtil.getCursor(getCssValue(CssProperty.CURSOR));

        if (isInline2()) {
            getInlineFormattingData().invalidateLines();
        }

        if (hasVisual) {
            updateZIndex();
            updateOpacity();

            if (isListItem()) {
                setFlagValue(BoxFlag.IS_MARKER_SIDE_MATCH_PARENT,
                        hasIdentValue(CssProperty.RO_MARKER_SIDE, CssKeyword.MATCH_PARENT));
            }

            setProperty(LayoutDataKey.PAINT_GROUP_DATA, null);
            // Opacity below 1, any filter, or a blend mode other than normal puts the box in an
            // isolated paint group.
            if (getOpacity() < 1f ||
                    getCssValue(CssProperty.FILTER).getIdentValue() != CssKeyword.NONE ||
                    getCssValue(CssProperty.MIX_BLEND_MODE).getIdentValue() != CssKeyword.NORMAL) {
                getPaintGroupData().setActive(true);
            }

            boolean hasBoxShadow = getCssValue(CssProperty.BOX_SHADOW).getIdentValue() != CssKeyword.NONE;
            setFlagValue(BoxFlag.HAS_BOX_SHADOW, hasBoxShadow);
            if (hasBoxShadow) {
                // Called only so that paint group data exists after the reset above. The return
                // value is not needed.
                getPaintGroupData();
            }

            setProperty(LayoutDataKey.CHANGE_BAR_DATA, createChangeBarData());

            // A sidenote call pseudo-element takes precedence. An avoid spec applies only to boxes
            // without owner data. Otherwise any existing sidenote content is dropped.
            if (hasSidenoteCallPseudoElement()) {
                setSidenoteData(new SidenoteBox(this));
            } else {
                ComputedValue avoidValue = getCssValue(CssProperty.RO_SIDENOTE_AVOID);
                if (avoidValue != null && !avoidValue.isIdentValue(CssKeyword.NONE)
                        && getSidenoteOwnerData() == null) {
                    setSidenoteData(new SidenoteSpec(this, avoidValue));
                } else {
                    if (getSidenoteContentData() != null) {
                        setSidenoteData((Sidenote) null);
                    }
                }
            }

            // Stays false unless the anchor marker accepts its style. In that case the marker data
            // is cleared below even when a shape exists.
            boolean shapeOrMarkerPresent = false;
            if (hasShape()) {
                OutlineShapes existing = (OutlineShapes) getProperty(LayoutDataKey.SHAPE_DATA);
                // Existing shape data is reused rather than replaced.
                if (existing == null) {
                    OutlineShapes shapes = setProperty(LayoutDataKey.SHAPE_DATA, new OutlineShapes(this));
                }
                ComputedValue symbolValue = getCssValue(CssProperty.RO_ANCHOR_MARKER_SYMBOL);
                if (CssValues.isNotNone(symbolValue)) {
                    AnchorMarker marker = getAnchorMarkerData();
                    if (marker == null) {
                        marker = setProperty(LayoutDataKey.ANCHOR_MARKER_DATA, new AnchorMarker(this));
                    }
                    shapeOrMarkerPresent = marker.applyStyle(symbolValue);
                }
            } else {
                setProperty(LayoutDataKey.SHAPE_DATA, null);
            }

            if (!shapeOrMarkerPresent) {
                clearAnchorMarkerData();
            }
        }
    }

    /**
     * Marker root blocks always size to max-content, whatever WIDTH says. Min and max widths are
     * dropped when the width is unconstrained.
     */
    private void applyWidthConstraints() {
        LengthValue width = isMarkerRootBlock()
                ? LengthValue.maxContentValue
                : getSizeLength(CssProperty.WIDTH);
        setWidthLength(width);

        if (!isWidthUnconstrained()) {
            setMinWidthLength(getSizeLength(CssProperty.MIN_WIDTH));
            setMaxWidthLength(getSizeLength(CssProperty.MAX_WIDTH));
        } else {
            setMinWidthLength(null);
            setMaxWidthLength(null);
        }
    }

    private void applyHeightConstraints() {
        LengthValue height = getLengthValue(CssProperty.HEIGHT);
        LengthValue minHeight = !isHeightUnconstrained()
                ? getLengthValue(CssProperty.MIN_HEIGHT)
                : null;
        LengthValue maxHeight = !isHeightUnconstrained()
                ? getLengthValue(CssProperty.MAX_HEIGHT)
                : null;

        boolean percentHeight = height != null && height.isPercentLike(),
                percentMin = minHeight != null && minHeight.isPercentLike(),
                percentMax = maxHeight != null && maxHeight.isPercentLike();

        // Percent heights on an in-flow box whose height can adjust are treated as auto. Each of
        // the three is nulled only if it is itself a percentage.
        if ((percentHeight || percentMin || percentMax)
                && !isOutOfFlow(true)
                && isHeightAdjustable()) {

            if (percentHeight) {
                height = null;
            }
            if (percentMin) {
                minHeight = null;
            }
            if (percentMax) {
                maxHeight = null;
            }
        }

        setHeightLength(height);
        setMinHeightLength(minHeight);
        setMaxHeightLength(maxHeight);
    }

    private LengthValue getSizeLength(CssProperty property) {
        ComputedValue val = getCssValue(property);
        CssKeyword ident = val.getIdentValue();
        // Besides plain sizes, this accepts the min-content, max-content and fit-content keywords.
        // auto and none give null.
        if (ident != CssKeyword.AUTO && ident != CssKeyword.NONE &&
                (StyleResolver.isNonNegativeLength(val) || ident == CssKeyword.MIN_CONTENT || ident == CssKeyword.MAX_CONTENT || ident == CssKeyword.FIT_CONTENT)) {
            return getContextLengthFactory().resolveValue(val);
        }
        return null;
    }

    private LengthValue getLengthValue(CssProperty property) {
        ComputedValue val = getCssValue(property);
        // Every ident is rejected here, so content keywords on heights yield null.
        return (!val.isIdent() && StyleResolver.isNonNegativeLength(val)) ? getContextLengthFactory().resolveValue(val) : null;
    }

    private LengthValue getPositionOffset(CssProperty property) {
        ComputedValue val = getCssValue(property);
        return (!val.isIdent() && StyleResolver.isLengthLike(val)) ? getContextLengthFactory().resolveValue(val) : null;
    }

    private LengthValue getMarginValue(CssProperty property) {
        ComputedValue val = getCssValue(property);
        // An integer 0 stores no length. auto is kept as a length so that it can be resolved
        // later, and other non-offset values give null.
        if ((val.isInteger() && val.getRawFloatValue() == 0f)
                || (!StyleResolver.isLengthLike(val) && val.getIdentValue() != CssKeyword.AUTO)) {
            return null;
        }
        return getContextLengthFactory().resolveValue(val);
    }

    private LengthValue getBorderWidthValue(CssProperty property) {
        ComputedValue val = getCssValue(property);
        if ((val.isInteger() && val.getRawFloatValue() == 0f) || !StyleResolver.isNonNegativeLength(val)) {
            return null;
        }
        return getContextLengthFactory().resolveValue(val);
    }

    private LengthValue getHalfBorderWidth(CssProperty property) {
        LengthValue width = getBorderWidthValue(property);
        return width != null ? LengthValue.ofPixels(width.value / 2f) : null;
    }

    public final boolean isWidthUnconstrained() {
        return isPositioned2();
    }

    public final boolean isHeightFlagged() {
        return isTable();
    }

    public final boolean isHeightUnconstrained() {
        return isPositioned2();
    }

    public final boolean isWidthFlagged() {
        return isTable();
    }

    /**
     * Textual boxes never adjust. Cells and rows adjust only when neither their row group nor the
     * table grid has a specified height. Other boxes need a parent that is not replaced, not the
     * view root and not a flex item, and a height that is not definite.
     */
    private boolean isHeightAdjustable() {
        if (isTextual()) {
            return false;
        } else if (isTableCell()) {
            RowGroupBox rowGroup = ((TableCell2) this).getRow();
            return !rowGroup.isHeightSpecified(true)
                    && !rowGroup.getTableGrid().isHeightSpecified(true);
        } else if (isTableRow2()) {
            RowGroupBox rowGroup = ((TableRow) this).getLayout();
            return !rowGroup.isHeightSpecified(true)
                    && !rowGroup.getTableGrid().isHeightSpecified(true);
        } else {
            LayoutBox parent = getAdjustedParent(true);

            return (parent == null || parent.isReplaced() || parent.isViewRoot() || parent.isFlexItemBox())
                    ? false
                    : !isSizeDefinite(true, true);
        }
    }

    /**
     * True when a percentage height is taken as auto. Non-percent heights never count, and with no
     * adjusted parent a percentage is auto. Otherwise it is auto when the height it is a percentage
     * of is not definite, unless a replaced element's parent has a content-sized height.
     */
    private boolean isHeightResolvable(LengthValue height) {
        if (!height.isPercentLike()) {
            return false;
        } else if (isGridItemBox()) {
            return isPreLayout();
        } else {
            LayoutBox parent = getAdjustedParent(true);
            if (parent == null) {
                return true;
            } else if (parent.isGridItemBox()) {
                return parent.isPreLayout();
            } else if (parent.isFlexItemBox()) {
                return ((FlexItem) parent).isMainFrozen(true)
                        || !parent.isMainSizeDefinite(true, true);
            } else {
                return !isSizeDefinite(true, true)
                        && (!isReplacedElement() || !parent.getHeightLength().isContentSized());
            }
        }
    }

    /**
     * Break clones always suppress decoration. A table cell in a collapsed-border table suppresses
     * it only when the shared layout exists and has borders.
     */
    public final boolean isSuppressedDecoration() {
        boolean isBreakClone = hasFlag(BoxFlag.IS_DECORATION_BREAK_CLONE);
        if (!isBreakClone && isTableCell()) {
            TableBox tableGrid = ((TableCell2) this).getTableGrid();
            if (tableGrid.isBorderCollapse()) {
                TableLayout layout = tableGrid.getSharedData();
                return layout != null && layout.hasBorders();
            }
            return false;
        }
        return isBreakClone;
    }

    public final boolean isDecorationBreakVisible() {
        return !isSuppressedDecoration();
    }

    /**
     * Zeroes padding, margin and (unless borders collapse) the border on the side where the box
     * continues into its previous twin. Inline boxes pick the corners to zero by direction, and block
     * boxes use a fixed pair.
     */
    public void clearBorderWidths() {
        if (hasPrevTwin() && isDecorationBreakVisible()) {
            if (!isCellWithBorderCollapse() && !isTableWithBorderCollapse()) {
                setBorderForSide(LengthValue.zeroValue, true);
            }
            setPaddingLengthFor(LengthValue.zeroValue, true);
            setMarginForSide(LengthValue.zeroValue, true);
            BorderRadii radii = getBorderRadii();
            if (radii != null) {
                if (isInline()) {
                    radii.setCorner(false, isDirectionLtr(),
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                } else {
                    radii.setCorner(true, true,
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                }
            }
        }
    }

    public void applyBoxDecorations() {
        // Generated boxes, page margins, footnote and page float areas never carry decoration
        // data.
        if (isSuppressedDecoration() || isGenerated() || isPageMargin()
                || isFootnoteArea() || isPageFloatArea()) {
            setProperty(LayoutDataKey.BOX_DECORATION_DATA, null);
        } else {
            LengthValue padding = getPaddingLength(false);
            // Collapsed borders count as zero here, so such boxes can drop their decoration data
            // entirely.
            LengthValue border = (isCellWithBorderCollapse() || isTableWithBorderCollapse())
                    ? LengthValue.zeroBorderValue
                    : getBorderForSide(false);
            LengthValue margin = getMarginForSide(false);
            BorderRadii radii = getBorderRadii();
            // When every edge is zero and there are no radii, no data is stored at all.
            if (padding.isZeroPadding() && border.isZeroBorder()
                    && margin.isZeroMargin() && radii == null) {
                setProperty(LayoutDataKey.BOX_DECORATION_DATA, null);
            } else {
                EdgeSpacing spacing = boxDecorationOrCreate();
                spacing.topStyle = padding;
                spacing.leftWidth = getPaddingValue(false);
                spacing.bottomStyle = border;
                spacing.leftStyle = margin;
                spacing.rightWidth = getMarginValueForSide(false);
                if (radii != null) {
                    // Inline boxes take the right corners in LTR and the left corners in RTL,
                    // while blocks take the bottom corners.
                    if (isInline()) {
                        if (isDirectionLtr()) {
                            spacing.rightStyle = radii.topRightX;
                            spacing.topLeftStyle = radii.topRightY;
                            spacing.topRightStyle = radii.bottomRightX;
                            spacing.bottomLeftStyle = radii.bottomRightY;
                        } else {
                            spacing.rightStyle = radii.topLeftX;
                            spacing.topLeftStyle = radii.topLeftY;
                            spacing.topRightStyle = radii.bottomLeftX;
                            spacing.bottomLeftStyle = radii.bottomLeftY;
                        }
                    } else {
                        spacing.rightStyle = radii.bottomLeftX;
                        spacing.topLeftStyle = radii.bottomLeftY;
                        spacing.topRightStyle = radii.bottomRightX;
                        spacing.bottomLeftStyle = radii.bottomRightY;
                    }
                }
            }
        }
    }

    /**
     * Mirrors clearBorderWidths for the side facing the next twin. It runs only when
     * decoration data exists. The radii flags are the opposite of those used there. A float is no
     * part of its box's height: a later part holding only a float's continuation leaves the box
     * closed on its page, and that later part closes nothing.
     */
    public void resetBoxDecorations() {
        if ((hasNextTwin() ? continuesInFlow() : hasPrevTwin() && holdsFloatsOnly(this)) && getBoxDecorationData() != null) {
            setPaddingLengthFor(LengthValue.zeroValue, false);
            if (!isCellWithBorderCollapse() && !isTableWithBorderCollapse()) {
                setBorderForSide(LengthValue.zeroValue, false);
            }
            setMarginForSide(LengthValue.zeroValue, false);
            BorderRadii radii = getBorderRadii();
            if (radii != null) {
                if (isInline()) {
                    radii.setCorner(false, !isDirectionLtr(),
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                } else {
                    radii.setCorner(true, false,
                            LengthValue.zeroValue, LengthValue.zeroValue,
                            LengthValue.zeroValue, LengthValue.zeroValue);
                }
            }
        }
    }

    /**
     * Whether the box goes on in a later part with in-flow content; a later part holding only a
     * float's continuation adds nothing to it.
     */
    public final boolean continuesInFlow() {
        return hasNextTwin() && !holdsFloatsOnly(getNextTwin());
    }

    // floats, or later parts of boxes that hold only floats
    private static boolean holdsFloatsOnly(LayoutBox part) {
        return part.hasChildren() && part.findFirstChild(child -> child.isNormalFlow() && !(child.hasPrevTwin() && holdsFloatsOnly(child))) == null;
    }

  private int columnIndex;

  /**
   * Stored edge data is copied into padding, border, margin and corners. Without stored data
   * nothing changes. The border is skipped when collapsed or inherited.
   */
  public final void applyBoxDecoration() {
    EdgeSpacing lineData = getBoxDecorationData();
    if (lineData != null) {
      if (lineData.topStyle != null) {
        setPaddingLengthFor(lineData.topStyle, false);
        setPaddingValue(lineData.leftWidth, false);
      }
      if (!isBorderCollapsed() && !isBorderInherited()) {
        setBorderForSide(lineData.bottomStyle, false);
      }
      if (lineData.leftStyle != null) {
        setMarginForSide(lineData.leftStyle, false);
        setMarginValueForSide(lineData.rightWidth, false);
      }
      BorderRadii corners = getBorderRadii();
      if (corners != null) {
        // Inline boxes pass their direction to the corners, while block boxes always pass the
        // fixed flags.
        if (isInline()) {
          corners.setCorner(false, !isDirectionLtr(), lineData.rightStyle, lineData.topLeftStyle, lineData.topRightStyle, lineData.bottomLeftStyle);
        } else {
          corners.setCorner(true, false, lineData.rightStyle, lineData.topLeftStyle, lineData.topRightStyle, lineData.bottomLeftStyle);
        }
      }
    }
  }

  /**
   * This creates and stores an EdgeSpacing on first access.
   */
  private EdgeSpacing boxDecorationOrCreate() {
    EdgeSpacing data = (EdgeSpacing)getProperty(LayoutDataKey.BOX_DECORATION_DATA);
    return data != null? data : setProperty(LayoutDataKey.BOX_DECORATION_DATA, new EdgeSpacing());
  }

  private EdgeSpacing getBoxDecorationData() {
    return (EdgeSpacing)getProperty(LayoutDataKey.BOX_DECORATION_DATA);
  }

  /**
   * A new style drops the first-letter context, which resets the old linker. Passing the current
   * style does nothing.
   */
  private void updateFirstLetterStyle(CascadedStyle newStyle) {
    if (newStyle != getFirstLetterStyle()) {
      setFirstLetterContext(null);
      setProperty(LayoutDataKey.FIRST_LETTER_STYLE, newStyle);
    }
  }


  public final CascadedStyle getFirstLetterStyle() {
    return (CascadedStyle)getProperty(LayoutDataKey.FIRST_LETTER_STYLE);
  }

  /**
   * Sets the first-letter context; a previously set context is reset.
   *
   * @param linker  the context
   */
  public final void setFirstLetterContext(BoxLinkage linker) {
    // The old linker is reset before it is replaced. Setting the same linker does nothing, and
    // null clears the context.
    BoxLinkage lastLinker = getFirstLetterContext();
    if (linker != lastLinker) {
      if (lastLinker != null) {
        lastLinker.reset();
      }
      setProperty(LayoutDataKey.FIRST_LETTER_CONTEXT, linker);
    }
  }


  public final BoxLinkage getFirstLetterContext() {
    return (BoxLinkage)getProperty(LayoutDataKey.FIRST_LETTER_CONTEXT);
  }

  /**
   * Only positioned, textual, page margin, footnote and sidenote boxes read z-index. All others
   * get 0 and no flag. An auto value leaves HAS_ZINDEX clear.
   */
  private void updateZIndex() {
    boolean hasZIndex = false;
    if (isPositioned() || isTextual() || isPageMargin() || isFootnoteArea() || isSidenoteArea()) {
      ComputedValue zIndex = getCssValue(CssProperty.Z_INDEX);
      hasZIndex = zIndex.getIdentValue() != CssKeyword.AUTO;
      columnIndex = zIndex.getIntegerValue(0);
    } else {
      columnIndex = 0;
    }
    setFlagValue(BoxFlag.HAS_ZINDEX, hasZIndex);
  }

  private boolean hasZIndex() {
    return hasFlag(BoxFlag.HAS_ZINDEX);
  }

  public final int getZIndex() {
    return columnIndex;
  }

  public final boolean createsStackingContext() {
    switch (getBoxType()) {
      case PAGE:
      case SIDENOTE_AREA:
      case CONTINUOUS:
      case PAGE_MARGIN:
      case FOOTNOTE_AREA:
      case PAGE_FLOAT_AREA:
        return true;
      case VIEW_ROOT:
        return false;
      default:
        // The transform counts only when PAINT_REORDERING_AVOID is clear. Opacity can be compared
        // exactly with 1 because updateOpacity clamps it.
        return isElementFlag()
                || hasZIndex()
                || (hasTransform() && !avoidsPaintReordering())
                || getOpacity() != 1
                || (hasPaintGroup() && getPaintGroupData().isActive())
                || hasIdentValue(CssProperty.ISOLATION, CssKeyword.ISOLATE);
    }
  }

  public final boolean avoidsPaintReordering() {
    return hasFlag(BoxFlag.PAINT_REORDERING_AVOID);
  }

  /**
   * In-flow block boxes use getParent. Inline, floated and absolutely positioned boxes use
   * getParentBox.
   */
  public final LayoutBox getLayoutParent2() {
    return !isInline() && !isFloated() && !isAbsolutelyPositioned() ? getParent() : getParentBox();
  }

  /**
   * A number is used as is and a percentage is divided by 100, so 50% gives 0.5. Other values give
   * 1. The result is clamped to 0..1, so 1.5 gives 1.
   */
  private void updateOpacity() {
    float opacity = 1;
    ComputedValue lv = getCssValue(CssProperty.OPACITY);
    if (lv.isNumber()) {
      opacity = lv.getFloatValue(CssUnit.NUMBER);
    } else if (lv.isPercentage()) {
      opacity = lv.getFloatValue(CssUnit.PERCENTAGE) / 100;
    }
    setFloatProperty(LengthProperty.OPACITY, Math.max(0, Math.min(1, opacity)));
  }

  public final float getOpacity() {
    return getFloatProperty(LengthProperty.OPACITY);
  }

  public final void setContainingBlockStart(float cbStartPos) {
    setFloatProperty(LengthProperty.CB_START_POS, cbStartPos);
  }

  public final float getContainingBlockStart() {
    return getFloatProperty(LengthProperty.CB_START_POS);
  }

  public final void setPercentageReferenceWidth(float percentageReferenceWidth) {
    setFloatProperty(LengthProperty.PERCENTAGE_REFERENCE_WIDTH, percentageReferenceWidth);
  }

  public final float percentageReferenceWidthOr(float defaultValue) {
    float percentageReferenceWidth = getFloatProperty(LengthProperty.PERCENTAGE_REFERENCE_WIDTH);
    // A negative stored width means unset. Zero counts as a valid reference width.
    return percentageReferenceWidth >= 0 ? percentageReferenceWidth : defaultValue;
  }

  public final void setHorizontalOffset(float horizontalOffset) {
    if (horizontalOffset != this.horizontalOffset) {
      this.horizontalOffset = horizontalOffset;
      invalidate();
    }
  }

  public final float getHorizontalOffset() {
    return horizontalOffset;
  }

  public final void setVerticalOffset(float verticalOffset) {
    // The vertical offset is held in marginBottom. The comparison is exact, and only a change
    // invalidates.
    if (verticalOffset != marginBottom) {
      marginBottom = verticalOffset;
      invalidate();
    }
  }

  public final float getVerticalOffset() {
    return marginBottom;
  }

  /**
   * This returns whether either offset changed, and invalidates at most once.
   */
  public final boolean setOffsets(float horizontalOffset, float verticalOffset) {
    if (horizontalOffset != this.horizontalOffset || verticalOffset != marginBottom) {
      this.horizontalOffset = horizontalOffset;
      marginBottom = verticalOffset;
      invalidate();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Invalidates this layout tree including all children.
   *
   * @see LayoutBox#invalidate()
   */
  public final void invalidateTree() {
    invalidate();
    for (LayoutBox layoutBox = getFirstChild(); layoutBox != null; layoutBox = layoutBox.getNextSibling()) {
      layoutBox.invalidateTree();
    }
  }

  private void invalidateChildren() {
    for (LayoutBox layoutBox = getFirstChild(); layoutBox != null; layoutBox = layoutBox.getNextSibling()) {
      layoutBox.invalidate();
    }
  }

  /**
   * Invalidates the computed absolute position and the shape of this box.
   */
  public final void invalidate() {
    // Clearing the flag makes the next layoutBox recompute this box. Children are not touched
    // here.
    setAbsolutePositionComputed(false);
    clearShape();
    if (hasInlineFormatting()) {
      getInlineFormattingData().clearCache();
    }
  }

  public final void updateLayoutTree() {
    // The walk is pre-order, so parents are placed before children. Boxes already computed return
    // early.
    layoutBox();
    for (LayoutBox layoutBox = getFirstChild(); layoutBox != null; layoutBox = layoutBox.getNextSibling()) {
      layoutBox.updateLayoutTree();
    }
  }

  /**
   * Computes the absolute position of this box, laying out the layout parent first if needed.
   */
  public final void layoutBox() {
    if (!needsLayout()) {
      return;
    }
    getOrCreateBackgroundLayers();
    if (!isFixedPosition()) {
      LayoutBox cb = getLayoutParent2();
      // The layout parent is laid out first because layoutContents reads its content origin and
      // content offset.
      if (cb != null && !cb.isAbsolutePositionComputed()) {
        cb.layoutBox();
      }
    }
    // The flag is set before anything else is positioned. A recursive call that reaches this box
    // again, through the layout parent or an anchor target, then stops in needsLayout. Fixed boxes
    // and boxes anchored by right or bottom are the exception: they repeat until the layout is
    // final.
    setAbsolutePositionComputed(true);
    float x = getPositionX();
    float y = getPositionY();
    // A line-split inline box is laid out per fragment instead of through layoutContents, and its
    // children are invalidated. The cast assumes every inline box is an InlineTextBox.
    if (isInline() && ((InlineTextBox)this).isLineSplitted()) {
      for (AbstractLayoutBox fragment = ((InlineTextBox)this).getFirstFragment(); fragment != null; fragment = fragment.getNextFragment()) {
        fragment.layoutBox();
      }
      invalidateChildren();
    } else {
      layoutContents();
    }
    // Line-split boxes always report a position change, because their fragments can move while the
    // box origin stays the same.
    if (x != getPositionX() || y != getPositionY() || (isInline() && ((InlineTextBox)this).isLineSplitted())) {
      getLayoutContext().onPositionChanged(this);
    }
    // The bounds are refreshed only after positioning, because computeOverflowBounds reads the new
    // rectangles.
    updateBounds();
    if (isInline() && getPseudoContent().getLazyBoxCache().hasRanges()) {
      // The range highlights are rendered again onto the fragments at their new places.
      getPseudoContent().getLazyBoxCache().render();
    }
    computeClipPath();
  }

  /**
   * Detached boxes are never laid out. Until the layout is final, fixed boxes and absolutely
   * positioned boxes with a non-auto right or bottom are laid out again on every call, even when
   * their position is already computed.
   */
  private boolean needsLayout() {
    if (isDetached()) {
      return false;
    } else if (!isAbsolutePositionComputed()) {
      return true;
    } else if (!getLayoutContext().isLayoutFinal()) {
      if (isFixedPosition()) {
        return true;
      } else if (isAbsolutelyPositioned() && (!getRightLength().isAuto() || !getBottomLength().isAuto())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Places this box at its absolute position and updates the state that depends on it.
   *
   * @see LayoutBox#layoutBox()
   */
  private void layoutContents() {
    float x = 0, y = 0;
    if (isAbsolutelyPositioned()) {
      FloatRect bounds = getBounds2();
      x = bounds.x;
      y = bounds.y;
      // Percentage insets resolve against the height for top and bottom and against the width for
      // left and right. For example, top 10% with a height of 400 gives 40.
      if (getTopLength().isPercentage()) {
        setTop(getTopLength().resolve(bounds.height));
      }
      if (getBottomLength().isPercentage()) {
        setBottom(getBottomLength().resolve(bounds.height));
      }
      if (getLeftLength().isPercentage()) {
        setLeft(getLeftLength().resolve(bounds.width));
      }
      if (getRightLength().isPercentage()) {
        setRight(getRightLength().resolve(bounds.width));
      }
      getEventBus().computeHeight(this, bounds.height, false, getHeightLength().isAuto());
      if (isReplacedElement() && getWidthLength().isAuto() && getHeightLength().isAuto()) {
        getEventBus().layoutReplaced(this);
      } else {
        // clamp the height to max-height and min-height
        if (hasMaxHeight() && getComputedHeight() > getMaxHeight()) {
          setComputedHeight(getMaxHeight());
          getEventBus().computeHeight(this, bounds.height, false, false);
        }
        if (getComputedHeight() < getMinHeight()) {
          setComputedHeight(getMinHeight());
          getEventBus().computeHeight(this, bounds.height, false, false);
        }
      }
      if (isReplaced2()) {
        y += getLineBoxOffset();
      } else if (hasSymmetricInsetsInline()) {
        y += getVerticalOffset();
      }
      if (hasSymmetricInsetsBlock()) {
        x += getHorizontalOffset();
      }
    } else {
      // In-flow boxes start at the content origin of their layout parent. A generated parent also
      // adds its float top, except for page float areas.
      LayoutBox layoutBox = getLayoutParent2();
      if (layoutBox != null) {
        x = layoutBox.getContentX();
        y = layoutBox.getContentY() + layoutBox.getContentOffsetY();
        if (layoutBox.isGenerated() && !isPageFloatArea()) {
          y += ((Container2)layoutBox).getFloatTop();
        }
      }
      if (isFloated() && isReplaced2()) {
        y += getLineBoxOffset();
      } else {
        y += getVerticalOffset();
      }
      x += getHorizontalOffset();
      if (isInline() && !isReplacedElement()) {
        y -= getOuterHeightStart();
      }
    }
    // Left and top are added for every positioned box, after the percentage insets above are
    // resolved.
    if (isPositioned()) {
      x += getLeft();
      y += getTop();
    }
    BubbleLine lineBox = getLineBox();
    if (lineBox != null) {
      x += lineBox.getGap();
      y += lineBox.getOffset();
    }
    setPosition(x, y);
    // Page areas are placed right after the page position is set and before the content origin is
    // read.
    if (isPage2()) {
      ((PageBox)this).positionAreas();
    }
    // Children are invalidated only when this box's content origin actually moves. Otherwise their
    // computed positions stay valid.
    x = getContentX();
    y = getContentY() + getContentOffsetY();
    // children depend on the content origin
    if (x != borderTop || y != lastHeight) {
      borderTop = x;
      lastHeight = y;
      invalidateChildren();
    }
    if (isInline2()) {
      for (LineBox lb = getInlineFormattingData().getFirstBox(); lb != null; lb = lb.getNextLine()) {
        lb.computeEdges();
      }
    }
    if (isReplacedElement()) {
      // A failure here is logged and does not stop the rest of the layout.
      try {
        getReplacedElementImage().computeAbsolute();
      } catch (final Exception exc) {
        getLog().throwable(exc, "Unable to compute absolute position of replaced element");
      }
    }
    // Radii resolve against the margin box: 10% on a 200 wide box gives 20. The results are stored
    // back as pixel lengths in place of the original values.
    BorderRadii radii = getBorderRadii();
    if (radii != null) {
      LengthFactory counters = getContextLengthFactory();
      float outerWidth = getMarginBoxWidth();
      float outerHeight = getMarginBoxHeight();
      radii.topLeftX = counters.ofPixels(radii.topLeftX.resolve(outerWidth));
      radii.topLeftY = counters.ofPixels(radii.topLeftY.resolve(outerHeight));
      radii.topRightX = counters.ofPixels(radii.topRightX.resolve(outerWidth));
      radii.topRightY = counters.ofPixels(radii.topRightY.resolve(outerHeight));
      radii.bottomRightX = counters.ofPixels(radii.bottomRightX.resolve(outerWidth));
      radii.bottomRightY = counters.ofPixels(radii.bottomRightY.resolve(outerHeight));
      radii.bottomLeftX = counters.ofPixels(radii.bottomLeftX.resolve(outerWidth));
      radii.bottomLeftY = counters.ofPixels(radii.bottomLeftY.resolve(outerHeight));
    }
    // Paint is rebuilt on every layout, after the position and radii above are final.
    cachedPaint = createPaint();
    TransformProperties transform = getTransformData();
    if (transform != null) {
      transform.updateMatrix(this);
    }
    if (lineBox != null) {
      lineBox.computePositions();
    }
    if (isMultiColumn()) {
      ((MultiColumnFormatter)getLayoutNode()).layoutColumns();
    }

    if (isInline()) {
      ((InlineTextBox)this).clearCachedPaint();
    }

    // The anchor target is laid out first so the marker can use its position. A null target is
    // still passed to the marker.
    AnchorMarker marker = getAnchorMarkerData();
    if (marker != null) {
      LayoutBox target = marker.findAnchorBox();
      if (target != null && !target.isAbsolutePositionComputed()) {
        target.layoutBox();
      }
      marker.layout(target);
    }
  }

  private void setAbsolutePositionComputed(boolean absolutePositionComputed) {
    setFlagValue(BoxFlag.ABSOLUTE_POSITION_COMPUTED, absolutePositionComputed);
  }

  private boolean isAbsolutePositionComputed() {
    return hasFlag(BoxFlag.ABSOLUTE_POSITION_COMPUTED);
  }

  /*--------------------------------------------------------------------------*/
  public final void setExtraWidth(float extraWidth) {
    // The tolerance check keeps tiny float differences from triggering a relayout. The value is
    // held in baseline.
    if (!FloatTolerance.isEqual(extraWidth, baseline)) {
      baseline = extraWidth;
      invalidateLayoutSelf();
    }
  }

  public final float getExtraWidth() {
    return baseline;
  }

  /*--------------------------------------------------------------------------*/
  public final void setExtraHeight(float extraHeight) {
    // Unlike setExtraWidth, this does not invalidate the layout.
    this.extraHeight = extraHeight;
  }

  public final float getExtraHeight() {
    return extraHeight;
  }

  /*--------------------------------------------------------------------------*/
  public final float getIntrinsicWidth() {
    return getContextPagePositioner().getIntrinsicWidth(this);
  }

  /*--------------------------------------------------------------------------*/
  final float getIntrinsicHeight() {
    return getContextPagePositioner().getIntrinsicHeight(this);
  }

  /*--------------------------------------------------------------------------*/
  public float getMinimumWidth() {
    return getContextPagePositioner().getMinimumWidth(this);
  }

  /**
   * Does painting this box produce anything?
   *
   * @return {@code true} if the box has paint, borders, backgrounds, shadows, outlines or similar effects
   */
  public final boolean hasPaintEffects() {
    // Before the first layout cachedPaint is null, so only the other checks apply. Inline, table
    // cell and table row boxes always report paint. Pages and continuous boxes report paint only
    // when they paint a background on the canvas (the root's or the body's).
    return (cachedPaint != null && cachedPaint.hasShapes())
            || (isInline() && ((InlineTextBox)this).isLineSplitted() && (hasNonDefaultBorder() || hasBoxShadow()))
            || (hasBackground() && !isSameElementAsParent())
            || isInline2()
            || isTableCell()
            || isTableRow2()
            || ((isPage2() || isContinuous()) && getLayoutContext().isOptimizedPainting())
            || CssValues.isNotNone(getCssValue(CssProperty.BOX_SHADOW))
            || (ColorUtils.isVisible(getOutlineColor()) && getOutlineWidth() > 0)
            || ColorUtils.isVisible(getOwnBackgroundColor())
            || hasExtraPaint()
            || isGenerated() && ((Container2)this).hasNestedLayout()
            || ColorUtils.isVisible(resolveColor(SUPPORTED_VALUES));
  }

  /*--------------------------------------------------------------------------*/
  public void repaint() {
    getContextRectangleListenerList().fireRectangleChange(getBounds3());
  }

  /*--------------------------------------------------------------------------*/
  public final Rectangle getBounds3() {
    return bounds;
  }

  private void updateBounds() {
    bounds.setBounds(computeOverflowBounds(true).getBounds());
  }

  /*--------------------------------------------------------------------------*/
  private FloatRect computeOverflowBounds(boolean full) {
    // A line-split box covers each fragment's border rectangle, inflated by the scaled 6 plus any
    // selection layer extent. A box split into zero fragments falls through to the general case.
    FloatRect bounds = new FloatRect();
    ViewRoot context = getLayoutContext();
    if (isInline() && ((InlineTextBox)this).isLineSplitted()) {
      AbstractLayoutBox fragment = ((InlineTextBox)this).getFirstFragment();
      if (fragment != null) {
        int inset = Math.round(context.scaleLength(6.0F));
        LineBox lineBreak = null;
        for (; fragment != null; fragment = fragment.getNextFragment()) {
          int totalInset = inset;
          BoxShadow layer = fragment.getSelectionLayer();
          if (layer != null) {
            totalInset += layer.getFilterOutset();
          }
          GraphicsUtil.addNonEmpty(bounds, GraphicsUtil.inflateRect(fragment.getBorderRectCopy(), totalInset));
          // the paint group layer is added once per line
          if (lineBreak != fragment.getLineBreakState()) {
            lineBreak = fragment.getLineBreakState();
            BoxShadowEffect shadow = fragment.getPaintGroupLayer(false);
            if (shadow != null) {
              GraphicsUtil.addNonEmpty(bounds, shadow.getBounds());
            }
          }
        }
        return bounds;
      }
    }
    if (isPage2()) {
      bounds.setRect(((PageBox)this).getBleedArea());
    } else if (!full && !isReplacedElement() && !hasBackground() && !hasNonDefaultBorder() && !CssValues.isNotNone(getCssValue(CssProperty.BOX_SHADOW))) {
      if (hasPseudoContent()) {
        bounds.setRect(GraphicsUtil.inflateRect(getMarginRectangle(), context.scaleLength(6.0F)));
      }
    } else {
      fillMarginRectangle(bounds);
    }
    if (getAnchorMarkerData() != null) {
      GraphicsUtil.addNonEmpty(bounds, getAnchorMarkerData().getPaddedBounds());
    }
    if (getOutlineWidth() > 0) {
      GraphicsUtil.addNonEmpty(bounds, getOutlineBounds());
    }
    BubbleLine bubble = getLineBox();
    if (bubble != null) {
      GraphicsUtil.addNonEmpty(bounds, bubble.getBounds());
    }
    if (hasLineBoxManager()) {
      getContextBreakIndicatorPainter().expandBounds(bounds, this);
    }
    return bounds;
  }

  public final DomPosition getStartPosition() {
    return getPosition(true);
  }

  public final DomPosition getEndPosition() {
    return getPosition(false);
  }

  /**
   * Entry point to find the DOM position of a box.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the position, or {@code null} if there is none
   */
  public final DomPosition getPosition(boolean start) {
    if (isVisibleBox() || isPage2()) {
      return null;
    } else if (hasAnyPseudoClass()) {
      return resolvePosition(start);
    } else if (isReplacedElement()) {
      return DomPosition.atNode(findNode(), !start);
    } else {
      return computePosition(start);
    }
  }

  /**
   * Returns the position of a pseudo box, or else the position at the node of this box.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the {@link DomPosition}
   */
  public final DomPosition getPositionDirect(boolean start) {
    // start is negated here, as in getPosition for replaced elements.
    return hasAnyPseudoClass() ? resolvePosition(start) : DomPosition.atNode(findNode(), !start);
  }

  /**
   * Resolves a position for boxes generated by a pseudo class.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the {@link DomPosition}, or {@code null} if no node is found
   */
  private DomPosition resolvePosition(boolean start) {
    // The position uses the first child box's node, or else the element ancestor. With neither,
    // the result is null. Cases not matched below fall through to a position at the node.
    LayoutBox boundary = findFirstChildBox();
    Node parentNode = boundary != null ? boundary.getNode() : findElementAncestor();
    if (parentNode == null) {
      return null;
    } else if (hasLeadingContent()) {
      if (boundary == null || hasOtherChild(boundary, this)) {
        return DomPosition.atContentEdge(parentNode, true, !start);
      } else if (boundary.isReplacedElement()) {
        return DomPosition.atLeadingEdge(parentNode);
      }
    } else if (hasTrailingContent()) {
      if (boundary == null || hasOtherChild(boundary, this)) {
        return DomPosition.atContentEdge(parentNode, false, start);
      } else if (boundary.isReplacedElement()) {
        return DomPosition.atTrailingEdge(parentNode);
      }
    }
    return DomPosition.atNode(parentNode, !start);
  }

  /**
   * This returns true on the first visible child other than ignored, and false when there are no
   * visible children.
   */
  private boolean hasOtherChild(LayoutBox boundary, LayoutBox ignored) {
    for (LayoutBox child = boundary.getFirstVisibleChild(); child != null; child = child.getNextVisibleSibling()) {
      if (child != ignored) {
        return true;
      }
    }
    return false;
  }

  /**
   * Computes a position for a box without pseudo class.
   *
   * @param start {@code true} for start position, {@code false} for end position
   * @return the {@link DomPosition}, or {@code null} if there is no node
   */
  private DomPosition computePosition(boolean start) {
    // regionChild keeps the last box with a node that follows region flow content along the edge
    // chain. When it yields no position, the normal lookup below runs.
    if (getLayoutContext().hasRegionFlows()) {
      // use the outermost box with a node below region flow content along the edge
      boolean inRegion = false;
      LayoutBox regionChild = null;
      for (LayoutBox current = this; current != null; current = current.getEdgeChild(start)) {
        if (current.isRegionFlowContent()) {
          inRegion = true;
        } else if (inRegion && current.getNode() != null) {
          inRegion = false;
          regionChild = current;
        }
      }
      if (regionChild != null) {
        DomPosition position = regionChild.computePosition(start);
        if (position != null) {
          return position;
        }
      }
    }
    Node result = null;
    int offset = 0;
    // This assumes getEdgeChild returns a box whenever hasChildren is true.
    if (hasChildren() && (getNode() == null || isLineBreakEdge(start))) {
      return getEdgeChild(start).getPositionDirect(start);
    } else if (isInline() && hasPseudoContent() && isLayouted()) {
      InlineTextBox textBox = (InlineTextBox)this;
      com.dallator.xml.core.view.inline.LayoutBox fragment;
      if (textBox.isLineSplitted()) {
        fragment = start ? textBox.getFirstFragment() : textBox.getLastFragment();
      } else {
        fragment = textBox;
      }
      result = getPseudoContent().getContentNode();
      offset = fragment.getStartOffset();
      // For the end position, the fragment's text length is added unless the box is in layout
      // order. The offset is then mapped to a DOM offset.
      if (!start && !textBox.isInLayoutOrder()) {
        offset += getColumnManager().getSpanLength(fragment);
      }
      offset = getPseudoContent().getOffsetMap().toDomOffset(offset);
    } else {
      if (isInline()) {
        LayoutBox target = getEdgeVisibleChild(start);
        if (target != null && target.hasAnyPseudoClass()) {
          return getPositionDirect(start);
        }
      }
      result = findNode();
      if (!isCollapsibleSpace()) {
        if (hasPseudoContent() && isLineBreakEdge(start)) {
          offset = start ? getPseudoContent().getStartOffset() : getPseudoContent().getEndOffset();
        } else {
          offset = start ? 0 : DomPosition.getLength(result);
        }
      } else {
        // position relative to the parent of the node
        offset = NodeUtils.getIndex(result);
        if (!start) {
          offset++;
        }
        result = result.getParentNode();
      }
    }
    return (result != null) ? new DomPosition(result, offset, start) : null;
  }

  private boolean isLineBreakEdge(boolean start) {
    return (start && hasPrevTwin()) || (!start && hasNextTwin());
  }

  /**
   * Every call reuses and overwrites the same DomRange instance, so a range returned earlier
   * changes along with it. The continuous case assumes a first child box exists.
   */
  public final DomRange createRange() {
    if (hasContent()) {
      ensureRange();
      elementMetadata.setStartBoundary(getStartPosition());
      elementMetadata.setEndBoundary(getEndPosition());
      return elementMetadata;
    } else if (hasPseudoContent()) {
      ensureRange();
      elementMetadata.selectNodeContents(getPseudoContent().getContentNode());
      return elementMetadata;
    } else if (isViewRoot() || isPage2() || isPageMargin() || isFootnoteArea() || isSidenoteArea()) {
      return null;
    } else if (isContinuous()) {
      LayoutBox firstChild = ((Container2)this).getFirstChildBox();
      return firstChild.createRange();
    } else {
      Node node = getNode();
      if (node != null) {
        ensureRange();
        elementMetadata.selectNode(node);
        return elementMetadata;
      } else if (!isBorderBox() && isInPaginationFlow()) {
        ensureRange();
        elementMetadata.setStartBoundary(getStartPosition());
        elementMetadata.setEndBoundary(getEndPosition());
        elementMetadata.normalize();
        return elementMetadata;
      } else {
        Element parentElement = findElementAncestor();
        if (parentElement != null) {
          ensureRange();
          elementMetadata.selectNode(parentElement);
          return elementMetadata;
        } else {
          return null;
        }
      }
    }
  }

  private void ensureRange() {
    if (elementMetadata == null) {
      elementMetadata = new DomRange();
    }
  }

  /**
   * Schedules a relayout of this box or marks it and its ancestors dirty.
   */
  public final void refreshOverflow() {
    // Only attached boxes that are already laid out are refreshed.
    if (isLayouted() && !isDetached()) {
      if (getLayoutContext().needsRelayout(this)) {
        scheduleRelayout();
      } else {
        markDirty(true);
      }
    }
  }

  /**
   * Marks this box and its ancestors dirty.
   *
   * @param scheduleLayout whether ancestors are to be marked even if not laid out
   */
  public final void markDirty(boolean scheduleLayout) {
    // With scheduleLayout set, an existing next box is marked dirty without scheduling, and
    // scheduling stops for the ancestors. Absolutely positioned boxes also stop it. Laid-out boxes
    // are invalidated and always propagate upward. Boxes not yet laid out propagate only while
    // scheduling is on. The walk ends at the view root or a detached box.
    if (!isDetached() && !isViewRoot()) {
      if (isInline() && hasPseudoContent()) {
        getPseudoContent().invalidate();
      }
      if (scheduleLayout) {
        if (getNextBox2() != null) {
          LayoutBox next = getNextBox2();
          if (next.isLayouted()) {
            next.markDirty(false);
          }
          scheduleLayout = false;
        } else if (isAbsolutelyPositioned()) {
          scheduleLayout = false;
        }
      }
      if (isLayouted()) {
        invalidateLayoutSelf();
        getParent().markDirty(scheduleLayout);
      } else if (scheduleLayout) {
        getParent().markDirty(scheduleLayout);
      }
    }
  }

  public final void scheduleRelayout() {
    getLayoutContext().scheduleRelayout(this);
  }

  /**
   * Computes the horizontal offset from this box to {@code target}.
   *
   * @param target the ancestor to stop at, or {@code null} for the whole chain of parents
   * @return the accumulated offset
   * @see #getSpacingTo(LayoutBox, boolean)
   */
  public final float getOffsetTo(LayoutBox target) {
    // The loop stops at target but still adds target's outer height start, though not its
    // horizontal offset. For example, an offset of 5 with target as the parent and an outer start
    // of 3 gives 8. The view root contributes nothing.
    float offset = 0;
    LayoutBox child = this;
    while (child != null && child != target) {
      if (!child.isViewRoot()) {
        offset += child.getHorizontalOffset();
      }
      LayoutBox parent = child.getParent();
      child = parent;
      if (parent != null && !parent.isViewRoot()) {
        offset += child.getOuterWidthStart();
      }
    }
    return offset;
  }

  /**
   * Computes the vertical spacing from this box to {@code ancestor}.
   *
   * @param ancestor   the ancestor to stop at, or {@code null} for the whole chain of parents
   * @param endFulfils whether the start spacing of this box itself is included
   * @return the accumulated spacing
   */
  public final float getSpacingTo(LayoutBox ancestor, boolean endFulfils) {
    // Each box below ancestor adds its outer width start and vertical offset, with this box's
    // start only when endFulfils is true. For example, with own start 2, offset 10 and one parent
    // with start 4 and offset 6, the result is 20, or 22 with endFulfils.
    float spacing = 0;
    LayoutBox parentBox = this;
    LayoutBox child = this;
    while (child != null && child != ancestor) {
      if (!child.isViewRoot()) {
        if (endFulfils || child != this) {
          spacing += child.getOuterHeightStart();
        }
        spacing += child.getVerticalOffset();
      }
      child = child.getParent();
    }
    return spacing;
  }

  /**
   * Returns the margin box height plus the spacing to {@code ancestorRef}.
   *
   * @param ancestorRef the ancestor to stop at
   * @see #getSpacingTo(LayoutBox, boolean)
   */
  public final float getEndOffsetFrom(final LayoutBox ancestorRef) {
    // This box's own start spacing is included because endFulfils is true.
    return getMarginBoxHeight()
            + getSpacingTo(ancestorRef, true);
  }

  public final static short[] colorPropertyIds = {1, 2};

  public final boolean isContainerRoot() {
    return establishesFormattingContext() || isInlineFlowBlock();
  }

  /**
   * Returns this box or the nearest ancestor box that is a container root,
   * or null if there is none.
   */
  public final LayoutBox findNearestRoot() {
    if (isContainerRoot())
      return this;
    for (LayoutBox current = getParent(); current != null; current = current
        .getParent())
      if (current.isContainerRoot())
        return current;
    return null;
  }

  /**
   * Finds and returns the nearest ancestor box that establishes a formatting context.
   */
  public final LayoutBox findFormattingRoot() {
    return findAncestor(LayoutBox::establishesFormattingContext);
  }

  /**
   * The children of a page-type parent always establish a formatting context. Boxes with
   * hasBoxFlagD() do so only when content alignment is not normal or their writing mode differs
   * from the containing one.
   */
  public final boolean establishesFormattingContext() {
    if (hasFlag(BoxFlag.IS_STATIC_BLOCK_FORMATTING_CONTEXT_ROOT))
      return true;
    if (isFlowBlockCandidate() || hasScrollOverflow() || isRegion())
      return true;

    if (getParent() != null && getParent().isPage2())
      return true;

    if (hasBoxFlagD()) {
      return !getJustifyContent().isNormal()
              || !getAlignContent().isNormal()
              || getWritingMode() != getContainingWritingMode();
    }
    return false;
  }

  private static boolean isPositionedOrFloat(LayoutBox box) {
    if ((box.flags & BoxType2.CONTAINER_BITS) != 0)
      return true;
    return box.isAbsolutelyPositioned() || box.isMarkerRootBlock()
            || box.isTableCaption() || box.isMultiColumnSpan();
  }

  public final LayoutBox findNearestScrollBox() {
    return findAncestor(LayoutBox::isInline2);
  }

  public final LayoutBox findScrollBoxWithin(boolean orSelf) {
    return findAncestorOrSelf(LayoutBox::isInline2, orSelf);
  }

  public final LayoutBox findNearest(boolean word, boolean boxStart) {
    return searchChildren(this, word, boxStart);
  }

  /**
   * This is a depth-first pre-order search for the first isInline2() box. The start box is tested
   * only when boxStart is true, and descendants always are. The word flag is inverted to pick the
   * edge child and sibling direction.
   */
  private LayoutBox searchChildren(LayoutBox box, boolean word, boolean boxStart) {
    if (boxStart)
      if (box.isInline2())
        return box;
    for (LayoutBox child = box.getEdgeChild(!word); child != null; child = child.getSibling(!word)) {
      LayoutBox next = searchChildren(child, word, true);
      if (next != null)
        return next;
    }
    return null;
  }

  /**
   * Styles are created on demand only for tables and table cells. Other boxes return null until
   * styles are set.
   */
  public final BorderStyles getBorderStyles() {
    BorderStyles style = getProperty(LayoutDataKey.BORDER_STYLES);
    if (style != null)
      return style;
    if (!isTableCell() && !isTable())
      return null;
    return setProperty(LayoutDataKey.BORDER_STYLES, new BorderStyles());
  }

  /**
   * Colours are created on demand only for tables and table cells. Other boxes return null until
   * colours are set.
   */
  public final BorderColors getBorderColors() {
    BorderColors colors = getProperty(LayoutDataKey.BORDER_COLORS);
    if (colors != null)
      return colors;
    if (!isTableCell() && !isTable())
      return null;
    return setProperty(LayoutDataKey.BORDER_COLORS, new BorderColors());
  }

  public final BorderRadii getBorderRadii() {
    return getProperty(LayoutDataKey.BORDER_RADII);
  }

  public final LengthValue getBorderLength() {
    return getProperty(LayoutDataKey.BORDER_LENGTH);
  }

  /**
   * A border counts only with a style, a visible colour and at least one non-zero side.
   */
  public final boolean hasNonDefaultBorder() {
    if (getBorderStyles() == null || !getBorderStyles().hasStyle() || getBorderColors() == null || !getBorderColors().hasVisibleColor())
      return false;
    return !getBorderTop().isZero()
            || !getBorderBottom().isZero()
            || !getBorderLeft().isZero()
            || !getBorderRight().isZero();
  }

  /**
   * A null result is not remembered, so boxes without border, background or radius rebuild on
   * every call.
   */
  public final PaintShapes getCachedPaint() {
    if (cachedPaint == null)
      cachedPaint = createPaint();
    return cachedPaint;
  }

  /**
   * The table cache is reset before the paint shapes are built from it.
   */
  protected PaintShapes createPaint() {
    if (isTable())
      ((TableBox)this).getSharedData().updateRowGroupBorders();

    PaintShapes paint = null;
    LayoutBox sibling = getLayoutContext().progressListener();
    // Page and continuous boxes get shapes even without border or background, but only while the
    // progress listener returns a box.
    if (hasNonDefaultBorder() || hasBackground() || getBorderRadii() != null && getBorderRadii().hasRadius() ||
        (isPage2() || isContinuous()) && sibling != null) {
      PaintStyle style = buildBoxInfo();
      boolean sameElement = sibling != null && sibling.getElement() == getElement();
      paint = getContextBorderPainter().buildBorder(style, sameElement);
    }
    return paint;
  }

  public PaintStyle buildBoxInfo() {
    FloatRect box = getMarginRectangle();
    box.height += BubbleLine.lineOffsetOf(this);
    PaintStyle style = new PaintStyle();
    style.showBackground = isTable() && ((TableBox)this).isBorderCollapse();
    style.bounds = box;
    style.topOffset = getStartMargin();
    style.rightOffset = getEndMargin();
    style.bottomOffset = getBeforeMargin();
    style.leftOffset = getAfterMargin();
    style.topInset = getPaddingTop();
    style.rightInset = getPaddingBottom();
    style.bottomInset = getPaddingLeft();
    style.leftInset = getPaddingRight();
    style.borders = getBorderStyles();
    style.outline = getBorderColors();
    style.metrics = getBorderRadii();
    LengthValue borderLength = getBorderLength();
    // -1 marks that no border length is set. Otherwise the length resolves against the margin-box
    // width.
    style.opacity = borderLength != null ? borderLength.resolve(box.width) : -1;
    style.hasClip = !isDirectionLtr();
    style.transform = getLayoutContext().getTransform2();
    return style;
  }

  /**
   * Returns <code>null</code> if not visible.
   */
  public final Color getOwnBackgroundColor() {
    if (isInline2() || isTableCell() || hasLayoutContent()) {
      Color own = getBackgroundColorValue();
      if (ColorUtils.isVisible(own))
        return own;
    }
    return null;
  }

  public final Color getBackgroundColorValue() {
    return resolveColor(colorPropertyIds);
  }

  public final Color resolveColor(short[] ids) {
    return getContextCompositeHighlighter().getColorFor(this, ids);
  }

  /**
   * A visible own colour wins. Otherwise the first non-null layer colour is returned, without the
   * visibility check that hasBackground uses.
   */
  public final Color getEffectiveBackgroundColor() {
    Color color = getOwnBackgroundColor();
    if (color != null)
      return color;
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null)
      for (int i = 0; i < background.getIndex(); i++) {
        Color backgroundColor = background.getCorner(i).getColor();
        if (backgroundColor != null)
          return backgroundColor;
      }
    return null;
  }

  /**
   * Returns <code>true</code> if this box has a visible own background color.
   */
  public final boolean hasBackgroundColor() {
    return getOwnBackgroundColor() != null;
  }

  public final RoundedCornerFactory getBackgroundLayers() {
    return (RoundedCornerFactory) getProperty(LayoutDataKey.BACKGROUND_LAYER_LIST);
  }

  /**
   * Only a clipped layer list is kept. An unclipped one is applied and dropped, so the property is
   * cleared and null is returned.
   */
  public final RoundedCornerFactory getOrCreateBackgroundLayers() {
    RoundedCornerFactory background = (RoundedCornerFactory) getProperty(LayoutDataKey.BACKGROUND_LAYER_LIST);
    if (background == null)
      background = RoundedCornerFactory.create(this);
    if (background != null && !background.isClipped()) {
      background.apply();
      background = null;
    }
    setProperty(LayoutDataKey.BACKGROUND_LAYER_LIST, background);
    return background;
  }

  /**
   * Releases and removes the background layer list.
   */
  public final void clearBackgroundLayers() {
    // The list is applied before the property is cleared. Nothing happens when no list is set.
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null) {
      background.apply();
      setProperty(LayoutDataKey.BACKGROUND_LAYER_LIST, (Object) null);
    }
  }

  public final boolean hasBackgroundImage() {
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null) {
      int count = background.getIndex();
      for (int i = 0; i < count; i++)
        if (background.getCorner(i).getImage() != null)
          return true;
    }
    return false;
  }

  /**
   * An image layer counts only when its image has content, and a colour layer only when the colour
   * is visible.
   */
  public final boolean hasBackground() {
    if (hasBackgroundColor())
      return true;
    RoundedCornerFactory background = getBackgroundLayers();
    if (background != null) {
      int count = background.getIndex();
      for (int i = 0; i < count; i++) {
        BackgroundImageLayout layer = background.getCorner(i);
        ImageHolder image = layer.getImage();
        if (image != null && image.getContent() != null)
          return true;
        if (ColorUtils.isVisible(layer.getColor()))
          return true;
      }
    }
    return false;
  }

  /**
   * This uses the cachedPaint field directly, not getCachedPaint(), so it passes null if the paint
   * has not been built yet. Table rows and row groups never get background layers here.
   */
  public final BackgroundLayers createBackgroundPaint() {
    if (hasBackground() && isNotTableRowPart())
      return getContextBackgroundPainter().createBackground(this, cachedPaint, null);
    return null;
  }

  private boolean isNotTableRowPart() {
    return !isTableRow2() && !isTableRowGroup2();
  }

  //----------  outline ---------------

  public final BorderSide getOutlineData() {
    return getProperty(LayoutDataKey.OUTLINE_DATA);
  }

  /**
   * All three parts are required. A zero width, a NONE style or a missing colour means no outline.
   */
  public final boolean hasOutline() {
    return getOutlineWidth() > 0 && getOutlineStyle() != CssKeyword.NONE && getOutlineColor() != null;
  }

  /**
   * The margin-manager value is used only for absolutely positioned boxes without layout content,
   * and only when it is positive; it is scaled. The fallback width from the outline data is
   * returned unscaled.
   */
  public final float getOutlineWidth() {
    if (isOutlineApplicable()) {
      float outlineWidth = getContextCompositeHighlighter().getBorderWidth(this);
      if (outlineWidth > 0)
        return getLayoutContext().scaleLength(outlineWidth);
    }
    BorderSide data = getOutlineData();
    return data != null ? data.startWidth.value : 0;
  }

  public final CssKeyword getOutlineStyle() {
    if (isOutlineApplicable()) {
      CssKeyword style = getContextCompositeHighlighter().getDecoration(this);
      if (style != CssKeyword.NONE)
        return style;
    }
    BorderSide data = getOutlineData();
    return data != null ? data.style : BorderSide.NONE;
  }

  public final Color getOutlineColor() {
    if (isOutlineApplicable()) {
      Color color = getContextCompositeHighlighter().getBorderColor(this);
      if (ColorUtils.isVisible(color))
        return color;
    }
    BorderSide data = getOutlineData();
    return data != null ? data.color : null;
  }

  public final FloatRect getOutlineBounds() {
    return computeOutlineBounds((FloatRect) null);
  }

  /**
   * The outline offset comes from the stored outline data, and the width may come from the margin
   * manager instead. A negative offset shrinks the rectangle by at most half its size, so it
   * collapses onto its centre instead of going negative. Example: w=100, h=40, width=2, offset=-30
   * gives x+28, y+18, width 44, height 4.
   */
  public final FloatRect computeOutlineBounds(FloatRect marginRect) {
    if (marginRect == null)
      marginRect = getMarginRectangle();
    BorderSide data = getOutlineData();
    // Without outline data the rectangle is returned as is, so a caller-supplied rectangle comes
    // back as the same object.
    if (data == null)
      return marginRect;
    float width = getOutlineWidth();
    float offset = data.endWidth.value;
    float w = marginRect.width;
    float h = marginRect.height + BubbleLine.lineOffsetOf(this);
    return new FloatRect(
            marginRect.x - width - Math.max(w / -2, offset),
            marginRect.y - width - Math.max(h / -2, offset),
            2 * width + Math.max(0, w + 2 * offset),
            2 * width + Math.max(0, h + 2 * offset)
    );
  }

  private boolean isOutlineApplicable() {
    return isAbsolutelyPositioned() && !hasLayoutContent();
  }

  /**
   * Returns <code>true</code> if a change-bar or a margin exclusion is set for this box.
   */
  /**
   * The change bars that this page, column or continuous container paints (ViewPainter's
   * paintDecorations), or null for other boxes and before any were collected.
   */
  public final com.dallator.xml.core.view.changebar.ChangeBarCollector getDecoration() {
    return this instanceof Container2 && ((Container2) this).hasNestedLayout() ? ((Container2) this).getNestedLayout() : null;
  }

  public final boolean hasChangeBar() {
    return getProperty(LayoutDataKey.CHANGE_BAR_DATA) != null;
  }

  /**
   * Returns the change-bar definition if set.
   */
  public final ChangeBarSpec getChangeBarData() {
    return getProperty(LayoutDataKey.CHANGE_BAR_DATA);
  }

  /**
   * A change-bar colour takes precedence. The exclusion is read only when the colour is missing or
   * none, and null is returned when both are.
   */
  private ChangeBarSpec createChangeBarData() {
    ComputedValue colors = getCssValue(CssProperty.RO_CHANGE_BAR_COLOR);
    if (colors != null && !colors.isIdentValue(CssKeyword.NONE))
      return new ChangeBarSpec(this, colors);
    ComputedValue values = getCssValue(CssProperty.RO_CHANGE_BAR_EXCLUSION);
    if (values != null && !values.isIdentValue(CssKeyword.NONE))
      return new ChangeBarSpec(this, null, values);
    return null;
  }

  /**
   * Calls on the view root are ignored, so its pending set is never replaced here.
   */
  public final void setPendingSet(Set<HoverTarget> set) {
    if (!isViewRoot())
      floatingBoxes = set;
  }

  public final Set<HoverTarget> getPendingSet() {
    return floatingBoxes;
  }

  //---------------- object extension properties ----------------

  public final boolean hasMultiColumn() {
    return getProperty(LayoutDataKey.MULTI_COLUMN_DATA) != null;
  }

  public final boolean hasInlineFormatting() {
    return getProperty(LayoutDataKey.INLINE_FORMATTING_DATA) != null;
  }

  public final LineContext getInlineFormattingData() {
    LineContext context = getProperty(LayoutDataKey.INLINE_FORMATTING_DATA);
    if (context != null)
      return context;
    return setProperty(LayoutDataKey.INLINE_FORMATTING_DATA, new LineContext(this));
  }

  public final ColumnStyle getMultiColumnData() {
    ColumnStyle styles = getProperty(LayoutDataKey.MULTI_COLUMN_DATA);
    if (styles != null)
      return styles;
    return setProperty(LayoutDataKey.MULTI_COLUMN_DATA, new ColumnStyle());
  }

  /**
   * Only the twin head stores the table data. Every other twin delegates to it, so all twins share
   * one instance.
   */
  public final TableColumns getFastTableData() {
    if (!isFastTable())
      return null;
    LayoutBox owner = getTwinHead();
    if (owner == this) {
      TableColumns table = getProperty(LayoutDataKey.FAST_TABLE_DATA);
      if (table != null)
        return table;
      return setProperty(LayoutDataKey.FAST_TABLE_DATA, new TableColumns((FastTableBox) this));
    }
    else
      return owner.getFastTableData();
  }

  public final boolean hasFlexData() {
    return getProperty(LayoutDataKey.FLEX_DATA) != null;
  }

  public final FlexContainerFlags getFlexData() {
    if (!isFlexContainer())
      return null;
    FlexContainerFlags flags = getProperty(LayoutDataKey.FLEX_DATA);
    if (flags != null)
      return flags;
    return setProperty(LayoutDataKey.FLEX_DATA, new FlexContainerFlags(this));
  }

  public final boolean hasPseudoContent() {
    return inlineContext != null;
  }

  public final TextProperties getPseudoContent() {
    if (inlineContext == null)
      inlineContext = new TextProperties(this);
    return inlineContext;
  }

  public final boolean hasGeneratedText() {
    return getProperty(LayoutDataKey.GENERATED_TEXT_DATA) != null;
  }

  public final ElementOptions getGeneratedTextData() {
    ElementOptions options = getProperty(LayoutDataKey.GENERATED_TEXT_DATA);
    if (options != null)
      return options;
    return setProperty(LayoutDataKey.GENERATED_TEXT_DATA, new ElementOptions());
  }

  /**
   * Returns {@code true} unless this box is an inline box that is neither replaced
   * nor an inline flow.
   */
  public final boolean isRenderable() {
    return !isInline() || isReplacedOrInlineFlow();
  }

  public final TransformProperties getTransformData() {
    return getProperty(LayoutDataKey.TRANSFORM_DATA);
  }

  public final boolean hasTransform() {
    TransformProperties transform = getTransformData();
    return transform != null && transform.hasTransform();
  }

  public AffineTransform getTransform() {
    TransformProperties transform = getTransformData();
    return transform != null ? transform.getMatrix() : null;
  }

  private EffectState getPaintGroupData() {
    EffectState state = getProperty(LayoutDataKey.PAINT_GROUP_DATA);
    if (state != null)
      return state;
    return setProperty(LayoutDataKey.PAINT_GROUP_DATA, new EffectState(this));
  }

  private boolean hasPaintGroup() {
    return getProperty(LayoutDataKey.PAINT_GROUP_DATA) != null;
  }

  /**
   * Bounds are cached only when paint group data exists. Otherwise they are recomputed from the
   * whole subtree on every call.
   */
  public final FloatRect getPaintBounds() {
    FloatRect bounds = null;
    if (hasPaintGroup())
      bounds = getPaintGroupData().getBounds();
    if (bounds == null) {
      bounds = computeOverflowBounds(false);
      BoxEffect layer = getPaintGroupLayer(false);
      if (layer != null)
        GraphicsUtil.addNonEmpty(bounds, layer.expandBounds(getMarginRectangle()));
      layer = getPaintGroupLayer(true);
      if (layer != null)
        GraphicsUtil.addNonEmpty(bounds, layer.expandBounds(getMarginRectangle()));
      for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling())
        GraphicsUtil.addNonEmpty(bounds, child.getPaintBounds());
      // Inline boxes that reach this point are cast to InlineTextBox, so this branch requires
      // every such inline box to be one.
      if (isTextBox()) {
        float small = getLayoutContext().scaleLength(6);
        if (isInline() && !((InlineTextBox) this).isLineSplitted()) {
          BoxShadow shadow = ((InlineTextBox) this).getSelectionLayer();
          if (shadow != null)
            small += getLayoutContext().scaleLength(shadow.getFilterOutset());
        }
        GraphicsUtil.inflateRect(bounds, small);
      }
      // The transform is applied before clipping, so the page bleed area or continuous container
      // clips the transformed bounding box.
      AffineTransform transform = getTransform();
      if (transform != null)
        bounds = new FloatRect(transform.createTransformedShape(bounds).getBounds2D());
      FloatRect outerBounds = getLayoutContext().isPaged() ? getPageArea().getBleedArea() : getContinuousContainer().getRectangle();
      bounds = bounds.intersectWith(outerBounds);
      // The overlay is expanded after clipping, so its outset is not cut back to the page or
      // container area. An empty result is left empty.
      if (!bounds.isEmpty()) {
        BoxEffect overlay = getPaintGroupOverlay();
        if (overlay != null)
          overlay.expandBounds(bounds);
      }
      if (hasPaintGroup())
        getPaintGroupData().setBounds(bounds);
    }
    return bounds;
  }

  /**
   * When needsPaintGroup() is true this creates the paint group data as a side effect. After that,
   * hasPaintGroup() is true and getPaintBounds starts caching.
   */
  public final BoxEffect getPaintGroupOverlay() {
    if (!hasPaintGroup() && !needsPaintGroup())
      return null;

    EffectState data = getPaintGroupData();
    return data.getShadow();
  }

  /**
   * A paint group is needed only for stacking-context boxes whose parent and grandparent are both
   * not the view root. A missing parent or grandparent counts as not the view root.
   */
  public boolean needsPaintGroup() {
    return BoxFlags.isFirstFlag(this) && createsStackingContext()
            && (getParent() == null || !getParent().isViewRoot() && (getParent().getParent() == null || !getParent()
            .getParent().isViewRoot()));
  }

  public BoxShadowEffect getPaintGroupLayer(boolean beforeContent) {
    return hasPaintGroup() ? getPaintGroupData().getEffect(beforeContent) : null;
  }

  public final boolean hasPaintGroupFlag() {
    return hasPaintGroup() && getPaintGroupData().isActive();
  }

  /**
   * Returns <code>true</code> if this box contains a <code>box-shadow</code>.
   */
  public final boolean hasBoxShadow() {
    return hasFlag(BoxFlag.HAS_BOX_SHADOW);
  }

  public final Cursor getCursor() {
    return cursor;
  }

  public final boolean hasClipTop() {
    return getClipTop() != null;
  }

  public final void setClipTop(float value) {
    setClipTop(getContextLengthFactory().ofPixels(value));
  }

  public final void setClipTop(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_TOP_LENGTH, value);
  }

  public final LengthValue getClipTop() {
    return getProperty(LayoutDataKey.CLIP_TOP_LENGTH);
  }

  /**
   * Requires the top clip to be set, since the value is read from the stored length without a null
   * check.
   */
  public final float getClipTopValue() {
    return getClipTop().value;
  }

  public final void setClipBottom(float value) {
    setClipBottom(getContextLengthFactory().ofPixels(value));
  }

  public final void setClipBottom(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_BOTTOM_LENGTH, value);
  }

  public final LengthValue getClipBottom() {
    return getProperty(LayoutDataKey.CLIP_BOTTOM_LENGTH);
  }

  public final float getClipBottomValue() {
    return getClipBottom().value;
  }

  public final void setClipLeft(float value) {
    setClipLeft(getContextLengthFactory().ofPixels(value));
  }

  public final void setClipLeft(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_LEFT_LENGTH, value);
  }

  public final LengthValue getClipLeft() {
    return getProperty(LayoutDataKey.CLIP_LEFT_LENGTH);
  }

  public final float getClipLeftValue() {
    return getClipLeft().value;
  }

  public final void setClipRight(float value) {
    setClipRight(getContextLengthFactory().ofPixels(value));
  }

  public final void setClipRight(LengthValue value) {
    setProperty(LayoutDataKey.CLIP_RIGHT_LENGTH, value);
  }

  public final LengthValue getClipRight() {
    return getProperty(LayoutDataKey.CLIP_RIGHT_LENGTH);
  }

  public final float getClipRightValue() {
    return getClipRight().value;
  }

  /**
   * Returns a clip rectangle or <code>null</code>.
   */
  public FloatRect getClipBounds() {
    // Only the top side is checked, so all four sides must be set together. Right and bottom are
    // offsets from the margin-box origin, not sizes. For example, left 10 and right 60 give a
    // width of 50.
    if (hasClipTop()) {
      float left = getClipLeftValue();
      float top = getClipTopValue();
      return new FloatRect(getMarginBoxX() + left, getMarginBoxY() + top,
              getClipRightValue() - left, getClipBottomValue() - top);
    }
    return null;
  }

  /**
   * An <code>java.awt.Shape</code> instance or <code>null</code>.
   */
  public final Shape getClipPathShape() {
    return (Shape) getProperty(LayoutDataKey.CLIP_PATH_SHAPE);
  }

  /**
   * A none value stores null, which removes any earlier shape.
   */
  private void computeClipPath() {
    ComputedValue svg = getCssValue(CssProperty.CLIP_PATH);
    Shape shape = CssValues.isNotNone(svg) ? BasicShapeBuilder.shapeFromValue(svg, this) : null;
    setProperty(LayoutDataKey.CLIP_PATH_SHAPE, shape);
  }

  /**
   * Returns {@code true} if the overflow of this box is clipped. A table box uses the
   * setting of its primary parent, a table wrapper never clips.
   */
  public final boolean isHiddenByOverflow() {
    if (isTableWrapper())
      return false;
    // A table takes the clipping of its primary parent, so overflow on the table box itself is not
    // consulted.
    return isTable() ? getPrimaryParent().isOverflowClipped() : isOverflowClipped();
  }

  private boolean isOverflowClipped() {
    // scroll clips only in continuous layout. In paged output a SCROLL box is not clipped, while
    // HIDDEN, CLIP and AUTO always clip.
    return overflow != Overflow.VISIBLE && (overflow != Overflow.SCROLL || !getLayoutContext().isPaged());
  }

  public final boolean hasOverflow() {
    return overflow != Overflow.VISIBLE;
  }

  public final boolean hasScrollOverflow() {
    // CLIP is excluded here, so overflow:clip does not make a box establish a formatting context,
    // while hidden, auto and scroll do.
    return overflow != Overflow.VISIBLE && overflow != Overflow.CLIP;
  }

  /**
   * Replaced elements, and boxes that are none of the listed kinds, stay VISIBLE without reading
   * overflow-x/overflow-y. A replaced element is the exception only when the rule manager allows
   * overflow for its image. If the two axes differ after normalising, the result is AUTO. For
   * example, x=hidden with y=visible gives AUTO on a block, but VISIBLE on a table.
   */
  private Overflow computeOverflow() {
    if ((isReplacedElement() || (!isBlock2() && !isInline2() && !isTable() && !isMultiColumn()
            && !isRegion() && !isFlagF()))
            && (!isReplacedElement() || !getContextReplacedElementFactory().isBoxedElement(getReplacedElementImage())))
      return Overflow.VISIBLE;
    CssKeyword overflowX = getIdentValueOrInitial(CssProperty.OVERFLOW_X);
    CssKeyword overflowY = getIdentValueOrInitial(CssProperty.OVERFLOW_Y);
    // any keyword other than hidden, scroll, clip or auto counts as visible
    switch (overflowX) {
      case HIDDEN:
      case SCROLL:
      case CLIP:
      case AUTO:
        break;
      default:
        overflowX = CssKeyword.VISIBLE;
        break;
    }
    switch (overflowY) {
      case HIDDEN:
      case SCROLL:
      case CLIP:
      case AUTO:
        break;
      default:
        overflowY = CssKeyword.VISIBLE;
        break;
    }
    // Tables and table wrappers keep only hidden. A table with one axis hidden and the other not
    // ends up VISIBLE on both axes.
    if (isTable() || isAnyTableWrapper()) {
      if (overflowX != CssKeyword.HIDDEN)
        overflowX = CssKeyword.VISIBLE;
      if (overflowY != CssKeyword.HIDDEN)
        overflowY = CssKeyword.VISIBLE;
      if (overflowX != overflowY) {
        overflowX = CssKeyword.VISIBLE;
        overflowY = CssKeyword.VISIBLE;
      }
    }
    if (overflowX == overflowY)
      switch (overflowX) {
        case HIDDEN:
          return Overflow.HIDDEN;
        case CLIP:
          return Overflow.CLIP;
        case SCROLL:
          return Overflow.SCROLL;
        case AUTO:
          return Overflow.AUTO;
        default:
          return Overflow.VISIBLE;
      }
    return Overflow.AUTO;
  }
    private LayoutBox previousInChain;
    private LayoutBox nextInChain;
    private LayoutBox nextTwin;
    private LayoutBox prevTwin;
    private BoxRange twinRange;

    /**
     * Links twin on this box's prevTwin side. The range's "first" is always the end with no
     * prevTwin and "last" the end with no nextTwin, so adding before the current first end makes
     * the new twin the first.
     */
    public final void addTwinBefore( LayoutBox twin ) {
        if( twin == null || !twin.isFirstTwin() || !isFirstTwin() )
            throw new IllegalArgumentException( "invalid fraternal twin box" );
        if( twin.nextTwin != null || twin.prevTwin != null )
            throw new IllegalArgumentException( "box has already fraternal twins" );

        if( twinRange == null ) {
            twinRange = new BoxRange();
            twinRange.first = twin;
            twinRange.last = this;
            twinRange.count = 2;
        } else if( prevTwin == null ) {
            twinRange.first = twin;
            twinRange.count++;
        } else
            twinRange.count++;

        twin.twinRange = twinRange;
        if( prevTwin != null ) {
            prevTwin.nextTwin = twin;
            twin.prevTwin = prevTwin;
        }
        twin.nextTwin = this;
        prevTwin = twin;
    }

    /**
     * Mirror of addTwinBefore: the new twin goes on the nextTwin side and becomes "last" when this
     * box was the last end. Both boxes must pass isFirstTwin and the new one must have no twin
     * links.
     */
    public final void addTwinAfter( LayoutBox twin ) {
        if( twin == null || !twin.isFirstTwin() || !isFirstTwin() )
            throw new IllegalArgumentException( "invalid fraternal twin box" );
        if( twin.nextTwin != null || twin.prevTwin != null )
            throw new IllegalArgumentException( "box has already fraternal twins" );

        if( twinRange == null ) {
            twinRange = new BoxRange();
            twinRange.first = this;
            twinRange.last = twin;
            twinRange.count = 2;
        } else if( nextTwin == null ) {
            twinRange.last = twin;
            twinRange.count++;
        } else
            twinRange.count++;

        twin.twinRange = twinRange;
        if( nextTwin != null ) {
            nextTwin.prevTwin = twin;
            twin.nextTwin = nextTwin;
        }
        twin.prevTwin = this;
        nextTwin = twin;
    }

    /**
     * The range object is shared by all twins. When only two remain, it is emptied and also taken
     * from the survivor, so a single box never keeps a range.
     */
    private void detachTwin() {
        if( prevTwin == null && nextTwin == null )
            return;

        if( twinRange.first == this ) {
            if( nextTwin.nextTwin != null ) {
                twinRange.first = nextTwin;
                twinRange.count--;
            } else {
                twinRange.first = null;
                twinRange.last = null;
                twinRange.count = 0;
                nextTwin.twinRange = null;
            }
        } else if( twinRange.last == this ) {
            if( prevTwin.prevTwin != null ) {
                twinRange.last = prevTwin;
                twinRange.count--;
            } else {
                twinRange.first = null;
                twinRange.last = null;
                twinRange.count = 0;
                prevTwin.twinRange = null;
            }
        } else
            twinRange.count--;
        twinRange = null;

        if( prevTwin != null )
            prevTwin.nextTwin = nextTwin;
        if( nextTwin != null )
            nextTwin.prevTwin = prevTwin;

        prevTwin = null;
        nextTwin = null;
    }

    /**
     * Hands from's place in the twin list and range to a box with no twin state; from must have at
     * least one twin.
     */
    private void transferTwin( LayoutBox from, LayoutBox to ) {
        if( from.twinRange == null
                || (from.nextTwin == null && from.prevTwin == null)
                || (to.twinRange != null || to.nextTwin != null || to.prevTwin != null) )
            throw new IllegalArgumentException( "invalid transfer boxes" );

        to.nextTwin = from.nextTwin;
        to.prevTwin = from.prevTwin;
        to.twinRange = from.twinRange;
        from.nextTwin = null;
        from.prevTwin = null;
        from.twinRange = null;

        if( to.twinRange.first == from )
            to.twinRange.first = to;
        if( to.twinRange.last == from )
            to.twinRange.last = to;
    }

    /**
     * Twin links are followed to the tail of the twin's chain.
     */
    public final <B extends LayoutBox> B getPrevTwin() {
        return prevTwin != null ? prevTwin.getChainTail() : null;
    }

    /**
     * The link is read from the chain head (the head of a later twin holds it).
     */
    public final <B extends LayoutBox> B getNextTwin() {
        return (B)getChainHead().nextTwin;
    }

    /**
     * Boxes in the same chain are not twins; twins share one range object on their chain heads.
     */
    public final boolean isTwinWith( LayoutBox twin ) {
        if( twin == null || twin == this || isInSameChain( twin ) )
            return false;
        BoxRange range = getChainHead().twinRange;
        return range != null && range == twin.getChainHead().twinRange;
    }

    public final <B extends LayoutBox> B getPreviousBox2() {
        return nextInChain != null ? (B)nextInChain : getPrevTwin();
    }

    public final <B extends LayoutBox> B getNextBox2() {
        return previousInChain != null ? (B)previousInChain : getNextTwin();
    }

    public final <B extends LayoutBox> B getTwinHead() {
        LayoutBox head = getChainHead();
        return head.twinRange != null ? (B)head.twinRange.first : (B)head;
    }

    public final <B extends LayoutBox> B getTwinTail() {
        final LayoutBox head = getChainHead();
        if( head.twinRange != null )
            return head.twinRange.last.getChainTail();
        return getChainTail();
    }

    /**
     * The first box of the chain this box belongs to, followed along the previous links.
     */
    public final <B extends LayoutBox> B getChainHead() {
        LayoutBox box = this;
        while( box.previousInChain != null )
            box = box.previousInChain;
        return (B)box;
    }

    /**
     * The last box of the chain this box belongs to, followed along the next links.
     */
    public final <B extends LayoutBox> B getChainTail() {
        LayoutBox box = this;
        while( box.nextInChain != null )
            box = box.nextInChain;
        return (B)box;
    }

    public final boolean isInSameChain( LayoutBox box ) {
        return box != null && getChainHead() == box.getChainHead();
    }

    /**
     * Pre-order successor: first child if any, otherwise the next box after this subtree.
     */
    public final LayoutBox findNextInFlow() {
        if( hasChildren() )
            return getFirstChild();

        return findNextOutsideSubtree();
    }

    public final LayoutBox findNextOutsideSubtree() {
        if( getNextSibling() != null )
            return getNextSibling();

        LayoutBox ancestor = getParent();
        while( ancestor != null ) {
            if( ancestor.getNextSibling() != null )
                return ancestor.getNextSibling();

            ancestor = ancestor.getParent();
        }

        return null;
    }

    /**
     * Reverse pre-order: the deepest last leaf of the previous sibling, otherwise the parent.
     */
    public final LayoutBox getPrecedingInOrder() {
        if( getPrevSibling() != null )
            return getPrevSibling().getLastLeaf();

        return getParent();
    }

    public final boolean isFootnoteFragmentationNone() {
        return hasFlag( BoxFlag.IS_FOOTNOTE_FRAGMENTATION_NONE );
    }

    private void resetFootnoteFragmentation() {
        setFlagValue( BoxFlag.IS_FOOTNOTE_FRAGMENTATION_NONE, getLayoutContext().getFootnoteLayout().isFragmentationOffFor( this ) );
    }

    /**
     * The context counter grows only when the flag is first set, so each call box is counted once.
     */
    public final void markFootnoteCall() {
        if( !hasFlag( BoxFlag.IS_FOOTNOTE_CALL ) ) {
            setFlag( BoxFlag.IS_FOOTNOTE_CALL );
            getLayoutContext().footnoteCallCount++;
        }
    }

    public final boolean isFootnoteCall() {
        return hasFlag( BoxFlag.IS_FOOTNOTE_CALL );
    }

    public final boolean isBodylessFootnoteCall() {
        return hasFlag( BoxFlag.IS_BODYLESS_FOOTNOTE_CALL );
    }

    /**
     * Whether footnote calls are searched in this box: the layout root counts the footnote calls
     * of its boxes (see markFootnoteCall), and while it holds none no box holds one.
     */
    public final boolean isFlagY() {
        return getLayoutContext().footnoteCallCount > 0;
    }

    public final CssKeyword getFootnoteReference() {
        return (CssKeyword)getPropertyOrDefault( LayoutDataKey.FOOTNOTE_REFERENCE );
    }

    public final void markFootnoteBody() {
        if( !hasFlag( BoxFlag.IS_FOOTNOTE_BODY ) )
            setFlag( BoxFlag.IS_FOOTNOTE_BODY );
    }

    /**
     * Only the first twin of a marked box counts as the body.
     */
    public final boolean isFootnoteBody() {
        return hasFlag( BoxFlag.IS_FOOTNOTE_BODY ) && isFirstTwin();
    }

    public final boolean isBodyOfFootnote() {
        return hasPrevTwin() && getChainHead().isFootnoteBody();
    }

    public final LayoutBox getFootnoteCallBox() {
        FootnoteHolder holder = (FootnoteHolder)getProperty( LayoutDataKey.FOOTNOTE_CALL_DATA );
        return holder != null ? holder.getOwnerBox() : null;
    }

    public final InlineTextBox getFootnoteBodyContent() {
        BoxLink link = (BoxLink)getProperty( LayoutDataKey.FOOTNOTE_BODY_DATA );
        return link != null ? link.getLayoutGroup() : null;
    }

    /**
     * Created on first use and keyed to the chain head, which must be an InlineTextBox.
     */
    public final FootnoteHolder getOrCreateFootnoteCallData() {
        FootnoteHolder footnoteData = (FootnoteHolder)getProperty( LayoutDataKey.FOOTNOTE_CALL_DATA );
        return footnoteData != null ? footnoteData : setProperty( LayoutDataKey.FOOTNOTE_CALL_DATA, new FootnoteHolder( (InlineTextBox)getChainHead() ) );
    }

    public final BoxLink getOrCreateFootnoteBodyData() {
        BoxLink footnoteData = (BoxLink)getProperty( LayoutDataKey.FOOTNOTE_BODY_DATA );
        return footnoteData != null ? footnoteData : setProperty( LayoutDataKey.FOOTNOTE_BODY_DATA, new BoxLink( getChainHead() ) );
    }

    public final boolean isFootnoteAreaFixed( boolean fixed ) {
        return isFootnoteArea() && ((FootnoteArea)this).isFixedHeight() == fixed;
    }

    public final boolean isFootnoteBlock() {
        if( isContentContainer() ) {
            TypedContainer.ContainerType type = ((TypedContainer)this).getContainerType2();
            return type == TypedContainer.ContainerType.FOOTNOTE_BLOCK
                    || type == TypedContainer.ContainerType.FOOTNOTE_FLEX
                    || type == TypedContainer.ContainerType.FOOTNOTE_GRID;
        }
        return false;
    }

    public final LayoutBox getOwnerBox() {
        return getContextFootnoteLayout().findFootnoteAnchor( this );
    }

    public final InlineTextBox getOwnerContent() {
        LayoutBox owner = getOwnerBox();
        return owner != null ? owner.getFootnoteBodyContent() : null;
    }

    public FootnoteArea getFootnoteArea() {
        return findFootnoteArea( false );
    }

    public final Container2 getFootnoteContainer() {
        FootnoteArea area = getFootnoteArea();
        return area != null ? area.getContainer() : null;
    }

    public final Container2 getCallFootnoteContainer() {
        return isFootnoteCall() ? getContextFootnoteLayout().getFootnoteFor( (InlineTextBox)this ) : null;
    }

    public final boolean hasSidenoteCallPseudoElement() {
        return hasFlag( BoxFlag.HAS_RO_SIDENOTE_CALL_PSEUDO_ELEMENT );
    }

    public final boolean isSidenoteOwner() {
        return getSidenoteOwnerData() != null && getSidenoteOwnerData().getParent() == this;
    }

    public final SidenoteBox getSidenoteOwnerData() {
        Sidenote value = (Sidenote)getChainHead().getProperty( LayoutDataKey.SIDENOTE_DATA );
        if( value instanceof SidenoteBox )
            return (SidenoteBox)value;
        return null;
    }

    public final SidenoteSpec getSidenoteContentData() {
        Sidenote value = (Sidenote)getProperty( LayoutDataKey.SIDENOTE_DATA );
        if( value instanceof SidenoteSpec )
            return (SidenoteSpec)value;
        return null;
    }

    /**
     * Owner data of type SidenoteBox lives on the chain head, any other data on this box; the two
     * getters read from the matching place.
     */
    public final void setSidenoteData( Sidenote data ) {
        if( data instanceof SidenoteBox )
            getChainHead().setProperty( LayoutDataKey.SIDENOTE_DATA, data );
        else
            setProperty( LayoutDataKey.SIDENOTE_DATA, data );
    }

    public final LayoutBox getParent() {
        return parent;
    }

    /**
     * Indices are cached lazily and the cached ones always form a run starting at the first child;
     * the last sibling is answered from the parent's child count without caching.
     */
    public final int getSiblingIndex() {
        if( siblingIndex != -1 )
            return siblingIndex;

        LayoutBox prev = getPrevSibling();
        if( prev == null ) {
            siblingIndex = 0;
            return 0;
        }
        LayoutBox stop = getNextSibling();
        if( stop == null )
            return getParent().getChildCount() - 1;

        // start numbering after the nearest preceding sibling with a known index
        int order;
        LayoutBox box;
        while( true )
            if( prev.siblingIndex != -1 ) {
                order = prev.siblingIndex;
                box = prev.getNextSibling();
                break;
            } else if( (prev = prev.getPrevSibling()) == null ) {
                order = -1;
                box = getParent().getFirstChild();
                break;
            }
        do {
            box.siblingIndex = ++order;
        } while( (box = box.getNextSibling()) != stop );
        return siblingIndex;
    }

    /**
     * Clears this box and the cached siblings after it. Stopping at the first unknown index is
     * enough because known indices never follow an unknown one.
     */
    private void resetSiblingIndex() {
        siblingIndex = -1;
        LayoutBox box = getNextSibling();
        while( box != null && box.siblingIndex != -1 ) {
            box.siblingIndex = -1;
            box = box.getNextSibling();
        }
    }

    /**
     * Assumes both boxes share a parent; neighbour and first/last checks answer without computing
     * indices. Only the sign of the result is meaningful.
     */
    public final int compareOrder( LayoutBox currentBox ) {
        if( currentBox == this )
            return 0;

        LayoutBox next = getNextSibling();
        if( next == currentBox )
            return -1;

        LayoutBox prev = getPrevSibling();
        if( prev == currentBox || next == null || currentBox.isFirstSibling() )
            return 1;
        if( prev == null || currentBox.isLastSibling() )
            return -1;

        return getSiblingIndex() - currentBox.getSiblingIndex();
    }

    /**
     * Same shortcuts as compareOrder but with the sign reversed: a following box gives a positive
     * result.
     */
    public final int compareTreeOrder( LayoutBox currentBox ) {
        if( currentBox == this )
            return 0;

        if( getNextSibling() == currentBox )
            return 1;

        if( getPrevSibling() == currentBox )
            return -1;

        return currentBox.getSiblingIndex() - getSiblingIndex();
    }

    /**
     * Example: a box with two children, one of which has three children, gives 2 + 3 + 1 = 6.
     */
    public final int countDescendantsInclusive() {
        return countSubtree( this ) + 1;
    }

    private static int countSubtree( LayoutBox currentBox ) {
        int count = currentBox.getChildCount();
        LayoutBox kid = currentBox.getFirstChild();
        while( kid != null ) {
            count += countSubtree( kid );
            kid = kid.getNextSibling();
        }
        return count;
    }

    public final void appendRange( LayoutBox first, LayoutBox last ) {
        moveRange( first, last, null );
    }

    /**
     * topBox moves the siblings from the first one through this box to the end of deepest;
     * otherwise this box through the last sibling go in front of deepest's first child.
     */
    public final void insertAdjacent( boolean topBox, LayoutBox deepest ) {
        if( topBox )
            deepest.moveRange( getParent().getFirstChild(), this, null );
        else
            deepest.moveRange( this, getParent().getLastChild(), deepest.getFirstChild() );
    }

    /**
     * Moves the same sibling runs out of the parent into the grandparent, just before the parent
     * or just after it.
     */
    public final void insertAdjacentToGrandparent( boolean topBox ) {
        if( topBox )
            getParent().getParent().moveRange( getParent().getFirstChild(), this, getParent() );
        else
            getParent().getParent().moveRange( this, getParent().getLastChild(), getParent().getNextSibling() );
    }

    /**
     * first and last must share a parent, and last must be reachable from first through next
     * siblings. If it is not, the boxes already moved stay moved when the exception is thrown.
     */
    public final void moveRange( LayoutBox first, LayoutBox last, LayoutBox ref ) {
        if( first == null )
            throw new IllegalArgumentException( "start box may not be null" );
        else if( last == null )
            throw new IllegalArgumentException( "end box may not be null" );
        else if( first.getParent() == null )
            throw new IllegalArgumentException( "start box not inside the tree" );
        else if( last.getParent() == null )
            throw new IllegalArgumentException( "end box not inside the tree" );
        else if( first.getParent() != last.getParent() )
            throw new IllegalArgumentException( "start and end box are no siblings" );

        LayoutBox node = first;
        do {
            // Read before insertChild relinks node into this box.
            LayoutBox next = node.getNextSibling();
            insertChild( node, ref );
            if( node == last )
                return;
            node = next;
        } while( node != null );
        throw new IllegalArgumentException( "invalid end node" );
    }

    public final void appendChild( LayoutBox child ) {
        insertChild( child, null );
    }

    public final void insertBetween( LayoutBox child, LayoutBox ref, boolean before ) {
        if( before )
            insertChild( child, ref );
        else
            insertAfter( child, ref );
    }

    /**
     * Does nothing when either argument is null; a ref without next sibling turns this into an
     * append.
     */
    public final void insertAfter( LayoutBox child, LayoutBox ref ) {
        if( child != null && ref != null )
            insertChild( child, ref.getNextSibling() );
    }

    public final void prependChild( LayoutBox child ) {
        insertChild( child, getFirstChild() );
    }

    /**
     * Parent and outermost box are captured before detaching, since detaching clears the parent
     * link.
     */
    public final void relayoutAncestors( boolean relayout ) {
        LayoutBox basePoint = getParent();
        LayoutBox outer = getOutermostBox();
        if( relayout )
            detachFromParent();
        else
            detachChain();

        // Falls back to the outermost box when the direct parent is itself detached.
        if( basePoint.isDetached() )
            basePoint = outer;

        if( !basePoint.isViewRoot() && !basePoint.isMultiColumn() ) {
            // Positioned boxes invalidate every ancestor up to the root instead of refreshing one
            // subtree.
            if( basePoint.isPositioned() ) {
                while( basePoint != null ) {
                    basePoint.invalidateLayoutSelf();
                    basePoint = basePoint.getParent();
                }
                return;
            }
            basePoint.refreshSubtree( false );
        }
    }

    /**
     * Climbs from the parent while each ancestor may be skipped with respect to this box; returns
     * null for a box without a parent.
     */
    public final LayoutBox getOutermostBox() {
        if( getParent() != null ) {
            LayoutBox outermost = getParent();
            while( outermost.canSkipAncestor( this ) )
                outermost = outermost.getParent();
            return outermost;
        }
        return null;
    }

    /**
     * A rendered box or pseudo wrapper with at most one child can be skipped. A pseudo wrapper
     * with more children can still be skipped when every other child has a pseudo class.
     */
    private boolean canSkipAncestor( LayoutBox box ) {
        boolean pseudoWrap = isPseudoWrapper();
        if( isRendered() || pseudoWrap ) {
            if( getChildCount() <= 1 )
                return true;
            if( pseudoWrap ) {
                LayoutBox kid = getFirstChild();
                while( kid != null ) {
                    if( kid.hasAnyPseudoClass() || kid == box )
                        kid = kid.getNextSibling();
                    else
                        return false;
                }
                return true;
            }
        }
        if( !hasTwin() && getNextTwin() != null && getPrevTwin() != null && getChildCount() <= 1 ) {
            LayoutBox parent1 = getParent();
            if( parent1 != null && parent1.isStackingContext() ) {
                LayoutBox next1 = parent1.getNextSibling();
                if( next1 != null && next1.isBreakable() && !next1.isStackingContext() ) {
                    LayoutBox prev1 = parent1.getPrevSibling();
                    return prev1 != null && prev1.isBreakable() && !prev1.isStackingContext();
                }
            }
        }
        return false;
    }

    /**
     * A child that still has a parent is unlinked there first, so a box is never in two child
     * lists. ref, if given, must be a child of this box.
     */
    public final void insertChild( LayoutBox child, LayoutBox ref ) {
        if( child == null )
            throw new IllegalArgumentException( "child box may not be null" );
        if( isDetached() || child.isDetached() )
            throw new IllegalStateException( "box is already detached" );
        if( child == this || child.isAncestorOf( this ) )
            throw new IllegalArgumentException( "child box may not be an ancestor" );

        if( child.getParent() != null )
            child.removeFromParent( false );

        getLayoutContext().treeChanges.modCount++;

        if( ref != null ) {
            if( ref.getParent() != this )
                throw new RuntimeException( "invalid reference child box" );

            if( ref == firstChild )
                firstChild = child;
            else
                ref.previousSibling.nextSibling = child;

            child.previousSibling = ref.previousSibling;
            child.nextSibling = ref;
            ref.previousSibling = child;
        } else if( firstChild == null ) {
            firstChild = child;
            lastChild = child;
        } else {
            lastChild.nextSibling = child;
            child.previousSibling = lastChild;
            lastChild = child;
        }

        childCount++;
        child.parent = this;
        // Runs after linking so the new child and every cached index after it are recomputed on
        // the next query.
        child.resetSiblingIndex();
        // The page-margin flag is copied onto the whole inserted subtree and cleared again on
        // removal.
        if( isPageMarginContent() )
            markPageMarginContent( child );
        // Called last, so the hook sees a fully linked tree.
        onChildAdded( child );
    }

    public final void removeFromParent( boolean fullDetach ) {
        if( parent == null )
            return;

        getLayoutContext().treeChanges.modCount++;
        // Must run while nextSibling is still linked, so the following siblings' cached indices
        // are dropped before the chain changes.
        resetSiblingIndex();

        if( nextSibling != null )
            nextSibling.previousSibling = previousSibling;
        else
            parent.lastChild = previousSibling;

        if( previousSibling != null ) {
            previousSibling.nextSibling = nextSibling;
            previousSibling = null;
        } else
            parent.firstChild = nextSibling;

        nextSibling = null;
        parent.childCount--;

        // Kept so the removal hook can still be told which parent lost the child after parent is
        // nulled.
        LayoutBox oldParent = parent;
        parent = null;

        if( oldParent.isPageMarginContent() )
            clearPageMarginContent( this );

        // Only a full detach also drops the twin links; a plain removal, as done when moving a
        // box, keeps them.
        if( fullDetach ) {
            removeTwin();
            detachTwin();
        }
        oldParent.onChildRemoved( this );
    }

    protected void onChildAdded( final LayoutBox child ) {
        //sub-class hook
    }

    protected void onChildRemoved( final LayoutBox child ) {
        //sub-class hook
    }

    public boolean isPageMarginContent() {
        return hasFlag( BoxFlag.IS_PAGE_MARGIN_CONTENT );
    }

    /**
     * Null unless this box carries the page-margin flag.
     */
    public final PageMarginBox getPageMarginContent( boolean parents ) {
        return isPageMarginContent() ? (PageMarginBox)findAncestorOrSelf( box -> box.isPageMargin(), parents ) : null;
    }

    private void markPageMarginContent( LayoutBox box ) {
        box.setFlag( BoxFlag.IS_PAGE_MARGIN_CONTENT );
        LayoutBox child = box.getFirstChild();
        while( child != null ) {
            markPageMarginContent( child );
            child = child.getNextSibling();
        }
    }

    private void clearPageMarginContent( LayoutBox box ) {
        box.clearFlag( BoxFlag.IS_PAGE_MARGIN_CONTENT );
        LayoutBox child = box.getFirstChild();
        while( child != null ) {
            clearPageMarginContent( child );
            child = child.getNextSibling();
        }
    }

    public final boolean isAtSide( FlowType target, boolean top ) {
        return isAtFlowBoundary( target, top ? Edge.TOP : Edge.BOTTOM );
    }

    public final boolean isAtSideClassA( FlowType target ) {
        return isAtFlowBoundary( target, Edge.CLASS_A );
    }

    /**
     * Checks whether the given edge of this box lies at the boundary of the given flow.
     */
    private final boolean isAtFlowBoundary(com.dallator.xml.core.view.page.FlowType flowType, Edge edge) {
        // A spanning column is not a boundary; only a non-spanning column ends the COLUMN and NEXT
        // flows.
        if (isColumn() && !((ColumnBox)this).isSpanning() && (flowType== com.dallator.xml.core.view.page.FlowType.COLUMN || flowType== com.dallator.xml.core.view.page.FlowType.NEXT)) {
            return true;
        }
        if (isRegionFlowContent() && (flowType== com.dallator.xml.core.view.page.FlowType.REGION_FLOW_CONTENT || flowType== com.dallator.xml.core.view.page.FlowType.NEXT)) {
            return true;
        }
        // Pages and continuous containers end every flow whatever its type, and they stop the
        // upward recursion.
        if (isPage2() || isContinuous()) {
            return true;
        }
        if (isFootnoteArea() && (flowType== com.dallator.xml.core.view.page.FlowType.FOOTNOTE_AREA || flowType== com.dallator.xml.core.view.page.FlowType.NEXT)) {
            return true;
        }
        // table cells defer to their parent
        if (isTableCell()) {
            return getParent().isAtFlowBoundary(flowType, edge);
        }
        if (isTableRowGroup2()) {
            com.dallator.xml.core.view.table2.RowGroupBox tableGroup=(com.dallator.xml.core.view.table2.RowGroupBox)this;
            // Any edge other than BOTTOM, CLASS_A included, is treated as the start of the table.
            // There, only a header group or the first body can touch the boundary; at the bottom,
            // only a footer group or the last body can.
            if (edge!=Edge.BOTTOM) {
                return (tableGroup.isHeaderGroup() || tableGroup.isFirstBody()) && getParent().isAtFlowBoundary(flowType, edge);
            }
            return (tableGroup.isFooterGroup() || tableGroup.isLastBody()) && getParent().isAtFlowBoundary(flowType, edge);
        }
        if (isViewRoot()) {
            return true;
        }

        if (isFloated()) {
            FloatBox float2 = (FloatBox) this;
            if (edge != Edge.BOTTOM) {
                // a float offset downwards is no longer at the top edge
                return float2.getVerticalOffset() <= 0.0F && getParent().isAtFlowBoundary(flowType, edge);
            }
            // The bottom edge of a float ignores its vertical offset and is decided by the parent
            // alone.
            return getParent().isAtFlowBoundary(flowType, Edge.BOTTOM);
        }
        if (isFlexItemBox()) {
            FlexItem flexItem = (FlexItem)this;
            // Only a single-line container with an assigned line is handled here, and the line's
            // top-edge flag is used for every edge. Multi-line containers and items without a line
            // fall through to the general rule below.
            if (!flexItem.getContainer2().getFlexData().isWrap() && flexItem.getLine() != null) {
                // single-line flex container
                return flexItem.getLine().isFirstLine() && getParent().isAtFlowBoundary(flowType, edge);
            }
        }

        // Absolutely positioned boxes always count as at the boundary without consulting the
        // parent, but only after the float and flex checks have passed.
        if (isAbsolutelyPositioned()) {
            return true;
        }
        // A box can be at the boundary only when its parent is. The recursion ends at a view root,
        // a page, a continuous container, or a matching column, region flow or footnote area.
        if (getParent().isAtFlowBoundary(flowType, edge)) {
            if (isFlexItemBox()) {
                // Flex items are judged by raw sibling position rather than by visible-child
                // position.
                return edge==Edge.BOTTOM ? isLastSibling() : isFirstSibling();
            }
            switch (edge) {
                case BOTTOM:
                    return isLastVisibleChild();

                // TOP falls through to the first-child and previous-sibling checks below, and so
                // does CLASS_A when the box is not an anonymous box inside a block.
                case TOP:
                    break;

                case CLASS_A:
                    if (isAnonymous() && getParent().isBlock2()) {
                        return com.dallator.xml.core.view.adoption.FragmentBreaker.isAtStartOfFlow(this, false);
                    }
                    break;

                default:
                    return false;
            }
            if (isFirstVisibleChild()) {
                return true;
            }
            // A block that is not the first visible child still starts at the boundary when it has
            // no visible previous sibling, or when that sibling carries a break after it.
            if (isBlock2()) {
                LayoutBox prev = getPrevVisibleSibling();
                if (prev==null || prev.hasBreakPseudoAt(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int sequenceIndex = -1;

    private BoxRange floatContext;

    private HandlerRegistry layoutData;

    public final Node getNode() {
        return domNode;
    }

    public final Element getElement() {
        return domNode != null && domNode.getNodeType() == Node.ELEMENT_NODE ? (Element) domNode : null;
    }

    public final Element getElementOrParent() {
        if (domNode != null) {
            switch (domNode.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return (Element)domNode;
                // Text and CDATA boxes report the parent of their DOM node, cast to Element.
                case Node.TEXT_NODE:
                case Node.CDATA_SECTION_NODE:
                    return (Element)domNode.getParentNode();
            }
        }
        return null;
    }

    public final Node findNode() {
        LayoutBox box=findAncestorOrSelf(candidate -> candidate.getNode()!=null, true);
        return box!=null ? box.getNode() : null;
    }

    public final Element findElementAncestor() {
        LayoutBox box=findAncestorOrSelf(candidate -> candidate.getElement()!=null, true);
        return box!=null ? box.getElement() : null;
    }

    public final LayoutBox findElementBox() {
        return findAncestorOrSelf(candidate -> candidate.getElement() != null, true);
    }

    public final Node findNodeByFilter(NodeFilter filter, boolean self, boolean stopNotAccepted) {
        // With self false the walk starts at the parent. FILTER_SKIP keeps walking up, and
        // FILTER_REJECT stops with null only when stopNotAccepted is set; otherwise it is treated
        // like FILTER_SKIP.
        LayoutBox box=self ? this : getParent();
        while (box!=null) {
            Node node=box.getNode();
            if (node!=null) {
                switch (filter.acceptNode(node)) {
                    case NodeFilter.FILTER_ACCEPT:
                        return node;
                    case NodeFilter.FILTER_REJECT:
                        if (stopNotAccepted) {
                            return null;
                        }
                }
            }
            box=box.getParent();
        }
        return null;
    }

    public final String getBaseURI() {
        Node node=findNode();
        return node!=null ? node.getBaseURI() : null;
    }

    public final String getListMarkerText() {
        Element element=findElementAncestor();
        if (element!=null) {
            // Returns the styled document's language for the nearest element, or null when there
            // is no element or no styled document.
            com.dallator.xml.core.model.style.CSSStyledDocument doc=getLayoutContext().getStyledDocument();
            return doc!=null ? doc.getLanguage(element) : null;
        }
        return null;
    }

    public final Element getBoxElement() {
        // Only pseudo-element boxes resolve an element here, and marker items take it from their
        // marker root.
        if (!hasAnyPseudoClass()) {
            return null;
        }
        return isMarkerItem() ? getMarkerRootForItem().findElementAncestor() : findElementAncestor();
    }

    public final boolean isElementFlag() {
        return NodeUtils.isRootElement(getElement());
    }

    public final boolean hasTagName(String tagName) {
        Element element=getElement();
        // Matches the local name, or the name, case-insensitively; false for a null tag or a box
        // without an element.
        return element!=null && tagName!=null ? tagName.equalsIgnoreCase(NodeUtils.getNodeLocalNameOrName(element)) : false;
    }

    public final int getTreeIndex() {
        // Computed once and cached; -1 means not yet computed. A box without a DOM node takes its
        // parent's index, and a result of 0 or less is raised to the parent's index + 1. For
        // example, with a parent index of 3 and a DOM depth of 0, the box gets 4. Without a node
        // or a parent the value stays -1 and is recomputed on every call.
        if (sequenceIndex<0) {
            if (domNode!=null) {
                sequenceIndex=NodeUtils.getDepth(domNode);
            } else if (getParent()!=null) {
                sequenceIndex=getParent().getTreeIndex();
            }
            if (sequenceIndex<=0 && getParent()!=null) {
                sequenceIndex = getParent().getTreeIndex()+1;
            }
        }
        return sequenceIndex;
    }

    public final void setNextEntry(LayoutBox layoutBox) {
        setProperty(LayoutDataKey.NODE_MAP_NEXT_ENTRY, (Object) layoutBox);
    }

    public final LayoutBox getNextEntry() {
        return getProperty(LayoutDataKey.NODE_MAP_NEXT_ENTRY);
    }

    public final void setPreviousEntry(LayoutBox layoutBox) {
        setProperty(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY, (Object) layoutBox);
    }

    public final LayoutBox getPreviousEntry() {
        return getProperty(LayoutDataKey.NODE_MAP_PREVIOUS_ENTRY);
    }

    public final PageBox getPageArea() {
        // Null in continuous mode; otherwise the nearest page, this box included.
        return getLayoutContext().isPaged() ? (PageBox)findAncestorOrSelf(candidate -> candidate.isPage2(), true) : null;
    }

    public final ContinuousContainer getContinuousContainer() {
        // Null in paged mode; otherwise the layout context's first child is taken as the
        // continuous container.
        return !getLayoutContext().isPaged() ? (ContinuousContainer)getLayoutContext().getFirstChild() : null;
    }

    public final Container2 getContainer() {
        return getLayoutContext().isPaged() ? getPageArea() : getContinuousContainer();
    }

    public final RegionBox getRegionFlowContainer() {
        return findRegionFlowContainer(true);
    }

    public final RegionBox getRegionFlowDescendant() {
        return findRegionFlowContainer(false);
    }

    private RegionBox findRegionFlowContainer(boolean self) {
        // The ancestor walk is skipped entirely when the layout has no region flows; with self
        // false this box itself is not tested.
        return getLayoutContext().hasRegionFlows() ? (RegionBox)findAncestorOrSelf(candidate -> candidate.isRegionFlowContent(), self) : null;
    }

    public final ColumnBox getColumnAncestor() {
        return findColumn(true);
    }

    public final ColumnBox getColumnDescendant() {
        return findColumn(false);
    }

    private ColumnBox findColumn(boolean self) {
        return (ColumnBox)findAncestorOrSelf(candidate -> candidate.isColumn(), self);
    }

    public final FootnoteArea findFootnoteArea(boolean self) {
        return (FootnoteArea)findAncestorOrSelf(candidate -> candidate.isFootnoteArea(), self);
    }

    public final SidenoteArea findSidenoteArea(boolean self) {
        return (SidenoteArea)findAncestorOrSelf(candidate -> candidate.isSidenoteArea(), self);
    }

    public final Container2 getRegionContainer() {
        return findRegionContainer(true);
    }

    public final Container2 findRegionContainer(boolean self) {
        // Any box with a content-area bit counts as a region container.
        return (Container2)findAncestorOrSelf(candidate -> candidate.isGenerated(), self);
    }

    public final Container2 getContainerOfKind(Container2.ContainerKind type) {
        // Every kind except PAGE and CONTINUOUS is searched from this box upward, and unhandled
        // kinds throw.
        switch(type) {
            case PAGE:
                return getPageArea();
            case CONTINUOUS:
                return getContinuousContainer();
            case COLUMN:
                return getColumnAncestor();
            case REGION_FLOW_CONTENT:
                return getRegionFlowContainer();
            case FOOTNOTE_AREA:
                return findFootnoteArea(true);
            case SIDENOTE_AREA:
                return findSidenoteArea(true);
            default:
                throw new IllegalStateException("invalid container type");
        }
    }

    public final boolean hasContainerFlow() {
        Container2 container=getRegionContainer();
        return container!=null && container.isInFlow2();
    }

    public final void setFlags(short[] cachedShortValues) {
        this.cachedShortValues=cachedShortValues;
    }

    public final short[] getFlags() {
        return cachedShortValues;
    }

    public final boolean isNeedingStyle() {
        return getLayoutState()==LayoutState.NEED_STYLE;
    }

    public final void layout() {
        // Only boxes waiting for style are processed, so calling this again on a styled box does
        // nothing.
        if (!isNeedingStyle()) {
            return;
        }

        // Checked before any state is reset, so an aborted layout leaves this box untouched.
        getLayoutContext().checkAborted();

        getTextMetricsOrCreate().resetFont();
        // Dropping the cached style makes the next getBoxInfo call resolve it again.
        clearBoxInfo();
        resetScrollOffset();
        applyStyles();

        // renderBox measures with the font reset above and reads style-derived data, so it must
        // follow applyStyles.
        renderBox();
        applyBoxDecorations();

        getContextCompositeHighlighter().updateAll(this);

        // The view root is never added to the display list.
        if (!isViewRoot()) {
            getContextHoverManager().updateHover(this);
        }

        invalidateLayout();

        // Children are laid out only after this box is fully styled, because a child's style is
        // resolved against its parent's (see getBoxInfo).
        layoutChildren();

        // Shared table data is finished once, on the first twin, after its children have been laid
        // out.
        if (isTable() && isFirstTwin()) {
            com.dallator.xml.core.view.table2.TableBox table=(com.dallator.xml.core.view.table2.TableBox)this;
            table.getSharedData().computeLayoutFlags();
            table.getSharedData().ensureGridBuilt();
            table.getSharedData().resetLayoutState();
        }
    }

    public final void layoutChildren() {
        // This is a pre-order depth-first walk; the next sibling is read only after the child's
        // layout has run.
        LayoutBox child=getFirstChild();
        while (child!=null) {
            child.layout();
            child=child.getNextSibling();
        }
    }

    private void renderBox() {
        initGapData();
        updateGridData();

        // Only the first matching branch runs, so a box that is both a flex container and
        // multi-column gets only the flex reset.
        if (isTextBox()) {
            FontResolver fm=getTextMetricsOrCreate();
            TextProperties units = getPseudoContent();
            units.resetText();
            // For text boxes the font's line spacing is stored through setScrollOffsetY.
            setScrollOffsetY(fm.getLineSpacing());
            units.setSpaceWidth(fm.measureTextWidth(" "));
            units.setTabWidth(fm.measureTextWidth("\t"));
            if (isGeneratedText()) {
                TextHelper.shapeText(this);
                // The text units are reset again after generated text has been shaped.
                units.resetText();
            }
        } else if (isFlexContainer()) {
            getFlexData().computeFlags();
        } else if (isMultiColumn()) {
            // calculate column width/count
            getMultiColumnData().applyStyle(this);
            // Column width and count are computed before footnote fragmentation is reset.
            resetFootnoteFragmentation();
        } else if (isReplacedElement()) {
            getReplacedElementData().updateStyle();
        } else if (isRegion()) {
            resetFootnoteFragmentation();
        }
    }

    public final boolean hasContent() {
        // True for pseudo-element boxes and for the structural areas accepted by isVisibleBox.
        return hasAnyPseudoClass() || isVisibleBox();
    }

    public final boolean isVisibleBox() {
        if (isPageMargin() || isFootnoteArea() || isSidenoteArea()) {
            return true;
        }
        if (isPageMarginContent()) {
            com.dallator.xml.core.view.page.PageMarginBox margin=(com.dallator.xml.core.view.page.PageMarginBox)findAncestorOrSelf(candidate -> candidate.isPageMargin(),false);
            // Page-margin content is visible unless its margin box holds running elements; with no
            // margin ancestor it is visible.
            return margin==null || !margin.isRunningElementContainer();
        }
        return false;
    }

    public final boolean hasAnyPseudoClass() {
        return getPseudoCombination()!=null;
    }

    /**
     * Returns true if this box is a ::before or ::after pseudo-element box.
     * @return true if this box is a ::before or ::after pseudo-element box
     */
    public final boolean hasEdgePseudo() {
        return hasPseudo(GeneratedContent.BEFORE) || hasPseudo(GeneratedContent.AFTER);
    }

    /**
     * Returns true if this box has a break before/after.
     * @return true if this box has a break pseudo before/after.
     */
    public final boolean hasBreakPseudo() {
        return hasBreakBefore() || hasBreakAfter();
    }

    public final boolean hasBreakPseudoAt(boolean begin) {
        // Asking about the beginning maps to the break after this box, so true checks the
        // after-break flag; isAtFlowBoundary calls this on the previous sibling.
        return begin ? hasBreakAfter() : hasBreakBefore();
    }

    public final boolean hasBreakBefore() {
        return hasFlag(BoxFlag.HAS_RO_BEFORE_BREAK_PSEUDO_ELEMENT);
    }

    public final boolean hasBreakAfter() {
        return hasFlag(BoxFlag.HAS_RO_AFTER_BREAK_PSEUDO_ELEMENT);
    }

    public final boolean hasLeadingContent() {
        return hasPrefixPseudo() || hasMarkerPseudo() || hasPseudo(GeneratedContent.BEFORE) || hasFootnoteMarkerPseudo() || hasFirstLetterPseudo() || hasPseudo(GeneratedContent.LINE_NUMBER);
    }

    public final boolean hasTrailingContent() {
        return hasFootnoteCallPseudo() || hasPseudo(GeneratedContent.AFTER);
    }

    public final boolean hasMarkerPseudo() {
        return hasPseudo(GeneratedContent.MARKER);
    }

    public final boolean hasLineNumberPseudo() {
        return hasPseudo(GeneratedContent.LINE_NUMBER);
    }

    public final boolean hasFirstLinePseudo() {
        return hasPseudo(GeneratedContent.FIRST_LINE);
    }

    public final boolean hasFootnoteMarkerPseudo() {
        return hasPseudo(GeneratedContent.FOOTNOTE_MARKER);
    }

    public final boolean isRoFootnoteArea() {
        return hasPseudo(PseudoClassCombination.RO_FOOTNOTE_AREA);
    }

    public final boolean hasFirstLetterPseudo() {
        return hasPseudo(GeneratedContent.FIRST_LETTER);
    }

    public final boolean hasFootnoteCallPseudo() {
        return hasPseudo(GeneratedContent.FOOTNOTE_CALL);
    }

    public final boolean hasPseudo(PseudoClassCombination combination) {
        PseudoClassCombination pcc=getPseudoCombination();
        // False for a box without a pseudo combination; otherwise the combination must match
        // exactly.
        return pcc!=null && pcc.equals(combination);
    }

    public final boolean hasWrapperPseudo() {
        return hasPseudo(GeneratedContent.WRAPPER);
    }

    /**
     * Returns the pseudo-element boxes before and after this box
     * @return the pseudo-element boxes before and after this box, or null if there are none
     */
    public final List<LayoutBox> getSiblingBoxes() {
        return collectAdjacentSiblings(true, true);
    }

    public final List<LayoutBox> getLeadingSiblings() {
        return collectAdjacentSiblings(true, false);
    }

    public final List<LayoutBox> getTrailingSiblings() {
        return collectAdjacentSiblings(false, true);
    }

    private List<LayoutBox> collectSiblings(boolean prepend, boolean follows) {
        if (isDetached() || isViewRoot() || isPage2() || isContinuous() || isPageMargin() || isFootnoteArea() || isSidenoteArea() || (!prepend && !follows)) {
            return null;
        }

        List<LayoutBox> list= getLayoutContext().getScopedBoxes(getNode(), com.dallator.xml.core.view.events.HitIndex.Scope.GC);
        if (list==null || list.isEmpty()) {
            return null;
        }

        ArrayList<LayoutBox> predecessors=null;
        if (prepend) {
            for (LayoutBox box : list) {
                if (box.hasLeadingContent()) {
                    if (predecessors == null) {
                        predecessors = new ArrayList<>();
                    }
                    predecessors.add(box);
                }
            }
            // keep the pseudo-element order
            if (predecessors != null && predecessors.size() > 1) {
                predecessors.sort(LayoutComparators.forwardOrder);
            }
        }

        ArrayList<LayoutBox> successors=null;
        if (follows) {
            for (LayoutBox box : list) {
                if (box.hasTrailingContent()) {
                    if (successors == null) {
                        successors = new ArrayList<>();
                    }
                    successors.add(box);
                }
            }
            // keep the pseudo-element order
            if (successors != null && successors.size() > 1) {
                successors.sort(LayoutComparators.forwardOrder);
            }
        }

        if (predecessors!=null && successors!=null) {
            predecessors.addAll(successors);
            return predecessors;
        }
        return predecessors!=null ? predecessors : successors;
    }

    private List<LayoutBox> collectAdjacentSiblings(boolean prepend, boolean follows) {
        // Structural areas never have pseudo siblings.
        if (isDetached() || isViewRoot() || isPage2() || isContinuous() || isPageMargin() ||
        isFootnoteArea() || isSidenoteArea()) {
            return null;
        }
        if (!prepend && !follows) {
            return null;
        }

        List<LayoutBox> data= getLayoutContext().getNodeBoxes(getNode());
        // An anonymous box with no boxes for its node falls back to the pseudo siblings around its
        // element's first box. A box with neither is treated as the only regular box.
        if (data == null && isAnonymous()) {
            data = collectPseudoSiblings(prepend, follows);
        }
        if (data==null) {
            data=new ArrayList<>();
            data.add(this);
        }
        // An empty list from collectPseudoSiblings ends here with null rather than falling back to
        // this box.
        if (data.isEmpty()) {
            return null;
        }

        ArrayList<LayoutBox> predecessors=new ArrayList<>();
        if (prepend) {
            boolean terminate=false;
            boolean stopped=false;
            // Pseudo boxes before the first regular box are passed over without being collected,
            // and each run of consecutive regular boxes adds its leading children. For example,
            // for [P1, R1, R2, P2] the leading children of R1 and R2 are collected and the scan
            // stops at P2.
            for (int i=0; i<data.size() && terminate==stopped; i++) {
                stopped=false;
                LayoutBox box = data.get(i);
                if (!box.hasLeadingContent() && !box.hasTrailingContent()) {
                    // collect the leading pseudo-element children of a regular box
                    LayoutBox child = box.getFirstChild();
                    if (child!=null) {
                        // An anonymous wrapper without content of its own is looked through one
                        // level.
                        if (child.isAnonymousWrapper() && !child.hasContent()) {
                            child=child.getFirstChild();
                        }
                        while (child != null && child.hasLeadingContent()) {
                            predecessors.add(child);
                            child = child.getNextSibling();
                        }
                    }
                    terminate = true;
                    stopped=true;
                }
                // a pseudo box after a regular box ends the scan
                if (terminate!=stopped) {
                    break;
                }
            }
        }

        if (follows) {
            boolean terminate=false;
            boolean stopped=false;
            // Trailing boxes are inserted at a fixed offset after the leading ones while walking
            // backwards, which keeps document order. Trailing children A then B are visited as B,
            // A and end up as [..., A, B].
            int offset=predecessors.size();
            for (int i=data.size()-1; i>=0 && terminate==stopped; i--) {
                stopped=false;
                LayoutBox box = data.get(i);
                if (!box.hasLeadingContent() && !box.hasTrailingContent()) {
                    // collect the trailing pseudo-element children of a regular box
                    LayoutBox child = box.getLastChild();
                    if (child!=null) {
                        if (child.isAnonymousWrapper() && !child.hasContent()) {
                            child=child.getLastChild();
                        }
                        while (child != null && child.hasTrailingContent()) {
                            predecessors.add(offset, child);
                            child = child.getPrevSibling();
                        }
                    }
                    terminate = true;
                    stopped = true;
                }
                // a pseudo box before a regular box ends the scan
                if (terminate!=stopped) {
                    break;
                }
            }
        }

        // Returns null, never an empty list, when nothing was found.
        return !predecessors.isEmpty() ? predecessors : null;
    }

    private List<LayoutBox> collectPseudoSiblings(boolean prepend, boolean follows) {
        LayoutBox box=findFirstChildBox();
        Element element=getElement();
        // Returns an empty list when the element's first box has no matching neighbours, and null
        // when there is no element or no first box.
        if (box!=null && element!=null) {
            ArrayList<LayoutBox> list=new ArrayList<>();
            if (prepend) {
                // Only neighbours with leading content that belong to the same element are taken,
                // and the walk stops at the first one that does not qualify. Inserting at index 0
                // while walking backwards keeps document order.
                for (LayoutBox child=box.getPrevSibling(); child!=null && child.hasLeadingContent() && child.findElementAncestor()==element; child=child.getPrevSibling()) {
                    list.add(0, child);
                }
            }
            if (follows) {
                for (LayoutBox child=box.getNextSibling(); child!=null && child.hasTrailingContent() && child.findElementAncestor()==element; child=child.getNextSibling()) {
                    list.add(child);
                }
            }
            return list;
        }
        return null;
    }

    public final List<LayoutBox> getOwnedPseudoBoxes() {
        LayoutBox parent=getParent();
        // Only children of a wrapper pseudo box have owned pseudo boxes. The list starts with the
        // wrapper itself, followed by its children that have content, in order.
        if (parent==null || !parent.hasWrapperPseudo()) {
            return null;
        }
        List<LayoutBox> list=new ArrayList<>();
        list.add(parent);
        LayoutBox child = parent.getFirstChild();
        while (child!=null) {
            if (child.hasContent()) {
                list.add(child);
            }

            child=child.getNextSibling();
        }
        return list;
    }

    /**
     * Finds the first box of the element of this pseudo-element box.
     * Pseudo-element boxes and table wrappers are skipped.
     * @return the first box of the element or null if none is found.
     */
    public final LayoutBox findFirstChildBox() {
        Element element=getBoxElement();
        if (element!=null) {
            List<LayoutBox> list = getLayoutContext().getNodeBoxes(element);
            if (list!=null) {
                for (int i = 0; i < list.size(); i++) {
                    LayoutBox box=list.get(i);
                    if (!box.hasAnyPseudoClass() && !box.isAnyTableWrapper()) {
                        // Returns the twin head of the first box that is neither a pseudo box nor
                        // a table wrapper.
                        return box.getTwinHead();
                    }
                }
             }
        }
        return null;
    }

    public final LayoutBox findBoxWithContent() {
        // Only generated text searches for a content-bearing ancestor; an element, a page margin
        // or a footnote area ends the search.
        if (!isGeneratedText()) {
            return null;
        }
        return findAncestorOrSelf(candidate -> {
            Element element = candidate.getElement();
            return element !=null || candidate.isPageMargin() || candidate.isFootnoteArea();
        }, true);
    }

    public final CascadedStyle getBoxInfo() {
        if (boxInfo==null) {
            // Resolved lazily against the parent's style, and each resolution is counted in the
            // layout statistics.
            getLayoutContext().statistics.styleResolutions++;
            boxInfo=getContextStyleResolver().resolveStyle(this, getParent());
        }
        return boxInfo;
    }

    /** @return whether no style could be resolved for the box */
    public final boolean hasNoStyle() {
        return getBoxInfo()==null;
    }

    public final void setBoxInfo(CascadedStyle info) {
        boxInfo=info;
        // Replacing the style invalidates any existing layout data.
        if (layoutData!=null) {
            layoutData.reset();
        }
    }

    private void clearBoxInfo() {
        boxInfo=null;
    }

    public final HandlerRegistry getLayoutData() {
        // Created on first access.
        if (layoutData==null) {
            layoutData=new HandlerRegistry(this);
        }
        return layoutData;
    }

    public abstract BoxType2 getBoxType();

    /**
     * Single-type tests compare flags to exactly one type bit, so they fail when any other bit is
     * set; the group tests below mask against a set of bits instead.
     */
    public final boolean isViewRoot() {
        return flags==BoxType2.VIEW_ROOT.bit;
    }

    public final boolean isContinuous() {
        return flags==BoxType2.CONTINUOUS.bit;
    }

    public final boolean isPage2() {
        return flags==BoxType2.PAGE.bit;
    }

    public final boolean isColumn() {
        return flags==BoxType2.COLUMN.bit;
    }

    public final boolean isRegionFlowContent() {
        return flags==BoxType2.REGION_FLOW_CONTENT.bit;
    }

    public final boolean isContentContainer() {
        return flags==BoxType2.CONTENT_CONTAINER.bit;
    }

    public final boolean isGenerated() {
        return (flags& BoxType2.CONTENT_AREA_BITS)!=0;
    }

    public final boolean isReplaced() {
        return (flags& BoxType2.PAGE_OR_CONTINUOUS_BITS)!=0;
    }

    public final boolean isInline() {
        return flags==BoxType2.INLINE.bit;
    }

    public final boolean isInlineBox() {
        return flags==BoxType2.INLINE.bit;
    }

    public final boolean isBlock() {
        return flags==BoxType2.BLOCK.bit;
    }

    public final boolean isBreakable() {
        return (flags& BoxType2.BLOCK_CONTAINER_BITS)!=0;
    }

    public final boolean isAnonymous() {
        return (flags& BoxType2.BLOCK_LEVEL_BITS)!=0;
    }

    public final boolean isAnonymousBox() {
        return (flags& BoxType2.BLOCK_LEVEL_BITS)!=0;
    }

    public final boolean isFloated() {
        return flags==BoxType2.FLOATED.bit;
    }

    public final boolean isTable() {
        return flags==BoxType2.TABLE.bit;
    }

    public final boolean isTableRowGroup2() {
        return flags==BoxType2.TABLE_ROW_GROUP.bit;
    }

    public final boolean isTableRow2() {
        return flags==BoxType2.TABLE_ROW.bit;
    }

    public final boolean isTableCell() {
        return flags==BoxType2.TABLE_CELL.bit;
    }

    public final boolean isTablePart() {
        return (flags& BoxType2.TABLE_PART_BITS)!=0;
    }

    public final boolean isFastTable() {
        return flags==BoxType2.FAST_TABLE.bit;
    }

    public final boolean isBorderBox() {
        return (flags& BoxType2.TABLE_BITS)!=0;
    }

    public final boolean isFlexItem() {
        return flags==BoxType2.FLEX_ITEM.bit;
    }

    public final boolean isFlexItemBox() {
        return flags==BoxType2.FLEX_ITEM.bit;
    }

    public final boolean isTextual() {
        return (flags& BoxType2.FLEX_OR_GRID_BITS)!=0;
    }

    public final boolean isGridItem() {
        return flags==BoxType2.GRID_ITEM.bit;
    }

    public final boolean isGridItemBox() {
        return flags==BoxType2.GRID_ITEM.bit;
    }

    public final boolean isPageMargin() {
        return flags==BoxType2.PAGE_MARGIN.bit;
    }

    public final boolean isFootnoteArea() {
        return flags==BoxType2.FOOTNOTE_AREA.bit;
    }

    public final boolean isPageFloat() {
        return flags==BoxType2.PAGE_FLOAT.bit;
    }

    public final boolean isPageFloatAnchor() {
        return flags==BoxType2.PAGE_FLOAT_ANCHOR.bit;
    }

    public final boolean isPageFloatArea() {
        return flags==BoxType2.PAGE_FLOAT_AREA.bit;
    }

    public final boolean isSidenoteArea() {
        return flags==BoxType2.SIDENOTE_AREA.bit;
    }

/**
 * Base box of the layout tree. Each box belongs to one ViewRoot and tracks its layout state
 * (LAYOUTED, NEED_LAYOUT, NEED_STYLE). Its natural order is LayoutComparators.forwardOrder.
 */
    /**
     * This caches the resolved break-before value; null means it must be recomputed. maxWidth
     * holds the matching break-after value.
     */
    /**
     * These stay AUTO until computeBreaks reads the CSS values.
     */
    private float scrollOffsetX;
    private float scrollOffsetY;
    private float positionX;
    private float positionY;

    /**
     * Return whether or not the element should be flowed.
     *
     * @return <code>true</code> if the element can be flowed
     */
    public final boolean isFlowable()
    {
        // This differs from isNonFloatingFlow only by also excluding grid items with the
        // isGridItemWithPvb flag.
        return !isGridItemWithPvb() && !isTableRow2() && !isTableRowGroup2() && !isGridWithPvb();
    }

    /**
     * Return the passed length if it is valid (exists, non zero and non negative).
     *
     * @param length The length to check.
     * @return The length if it is valid, null otherwise.
     */
    private LengthValue validLength(LengthValue length)
    {
        // A null length, a length isZeroBorder reports as zero, or a negative length all give
        // null. Callers therefore see either a usable length or nothing.
        if (length != null && !length.isZeroBorder() && length.value >= 0)
        {
            return length;
        } else
        {
            return null;
        }
    }

    /**
     * Get the one of the margins of this object. For inline elements the margins are mapped from
     * left right top bottom to respective logical margins dependent on the direction.
     *
     * @param isBefore if true return the margin before, if false return the margin after
     * @return The margin.
     */
    public final float getMarginSize(boolean isBefore)
    {
        // For inline boxes the logical side depends on direction. In left-to-right text "before"
        // selects the start side; in right-to-left text it selects the end side. Block boxes use
        // getMarginValue(true, isBefore) directly.
        if (isInline())
        {
            return getMarginValue(false, isDirectionLtr() == isBefore);
        } else
        {
            return getMarginValue(true, isBefore);
        }
    }

    /**
     * Get the one of the margins.
     *
     * @param isLogicalHorizontal if true, horizontal logical margins are needed, if false vertical ones.
     * @param isStart             return the logical start margin or not. For horizontal inline
     *                            margins, start is the left margin for the ltr flow.
     * @return The margin.
     */
    public final float getMarginValue(boolean isLogicalHorizontal, boolean isStart)
    {
        // This selects one of four sides. Logical horizontal picks start or end margin; otherwise
        // it picks before or after margin.
        return isLogicalHorizontal ? (isStart ? getStartMargin() : getEndMargin()) : (isStart ? getBeforeMargin() : getAfterMargin());
    }

    /**
     * Get the left or top margin of this object.
     *
     * @return The left or top margin.
     */
    public final float getStartMargin()
    {
        return getBorderTop().value;
    }

    /**
     * Get the right or bottom margin of this object.
     *
     * @return The right or bottom margin.
     */
    public final float getEndMargin()
    {
        return getBorderBottom().value;
    }

    public final float getBeforeMargin()
    {
        return getBorderLeft().value;
    }

    public final float getAfterMargin()
    {
        return getBorderRight().value;
    }

    /**
     * Set the length object for the padding. The padding may be given as percentage.
     *
     * @param isHorizontal true to set horizontal padding, false to set vertical padding.
     */
    public final void setPaddingLengthFor(LengthValue length, boolean isHorizontal)
    {
        // Search for start or end padding.
        if (isInline())
        {
            // This uses the same direction mapping as getMarginSize. For inline boxes,
            // right-to-left swaps start and end.
            applyPaddingLength(length, false, isDirectionLtr() == isHorizontal);
        } else
        {
            applyPaddingLength(length, true, isHorizontal);
        }
    }

    /**
     * Get length object for the horizontal or vertical padding. The padding may be given as percentage. For inline
     * elements the start and end padding is selected.
     *
     * @param isHorizontal True to get the horizontal padding, false to get the vertical padding.
     * @return The padding length object or {@code null} if not set.
     */
    public final LengthValue getPaddingLength(boolean isHorizontal)
    {
        // Search for start or end padding.
        if (isInline())
        {
            return selectPaddingLength(false, isDirectionLtr() == isHorizontal);
        } else
        {
            return selectPaddingLength(true, isHorizontal);
        }
    }

    /**
     * Apply one of the paddings.
     *
     * @param length              The padding constraint object.
     * @param isLogicalHorizontal Set the performed operation on the logical horizontal or vertical padding.
     * @param isStart             Set the performed operation on the logical start padding or the end padding accordingly.
     */
    public final void applyPaddingLength(LengthValue length, boolean isLogicalHorizontal, boolean isStart)
    {
        // Logical horizontal start and end map to the top and bottom padding. The other axis maps
        // to left and right.
        if (isLogicalHorizontal)
        {
            // Use logical padding.
            if (isStart)
            {
                setPaddingTopLength(length);
            } else
            {
                setPaddingBottomLength(length);
            }
        } else if (isStart)
        {
            setPaddingLeftLength(length);
        } else
        {
            setPaddingRightLength(length);
        }
    }

    /**
     * Select one of the paddings.
     *
     * @param isLogicalHorizontal Select the logical horizontal or vertical padding.
     * @param isStart             Select the logical start padding or the end padding accordingly.
     * @return The selected padding length object.
     */
    public final LengthValue selectPaddingLength(boolean isLogicalHorizontal, boolean isStart)
    {
        return isLogicalHorizontal ? (isStart ? getPaddingTopLength() : getPaddingBottomLength()) : (isStart ? getPaddingLeftLength() : getPaddingRightLength());
    }

    /**
     * Set the length object for top padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingTopLength(LengthValue length)
    {
        // Null, zero or negative lengths clear the stored length and reset the numeric padding to
        // 0. Percent-like lengths are kept as objects but contribute 0 to the float padding. For
        // example, 10px stores 10, while 5% stores 0.
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_TOP_LENGTH, length);
            setPaddingTop(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_TOP_LENGTH, null);
            setPaddingTop(0);
        }
    }

    /**
     * Get the length object for top padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingTopLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_TOP_LENGTH);
    }

    /**
     * Set the length object for bottom padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingBottomLength(LengthValue length)
    {
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_BOTTOM_LENGTH, length);
            setPaddingBottom(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_BOTTOM_LENGTH, null);
            setPaddingBottom(0);
        }
    }

    /**
     * Get the length object for bottom padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingBottomLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_BOTTOM_LENGTH);
    }

    /**
     * Set the length object for left padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingLeftLength(LengthValue length)
    {
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_LEFT_LENGTH, length);
            setPaddingLeft(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_LEFT_LENGTH, null);
            setPaddingLeft(0);
        }
    }

    /**
     * Get the length object for left padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingLeftLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_LEFT_LENGTH);
    }

    /**
     * Set the length object for right padding. The padding may be given as percentage.
     *
     * @param length The padding constraint object.
     */
    public final void setPaddingRightLength(LengthValue length)
    {
        if (length != null && !length.isZeroPadding() && length.value >= 0)
        {
            setProperty(LayoutDataKey.PADDING_RIGHT_LENGTH, length);
            setPaddingRight(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.PADDING_RIGHT_LENGTH, null);
            setPaddingRight(0);
        }
    }

    /**
     * Get the length object for right padding. The padding may be given as percentage.
     *
     * @return padding requirement or <code>null</code> if not set
     */
    public final LengthValue getPaddingRightLength()
    {
        return getPropertyOrDefault(LayoutDataKey.PADDING_RIGHT_LENGTH);
    }

    public final boolean isNonFloatingFlow()
    {
        return !isTableRow2() && !isTableRowGroup2() && !isGridWithPvb();
    }

    /**
     * Set the one of the padding of this object. For inline elements the paddings are mapped from
     * left right top bottom to respective logical padding dependent on the direction.
     *
     * @param isBefore if true set padding before, if false set the padding after.
     */
    public final void setPaddingValue(float value, boolean isBefore)
    {
        // Search for start or end padding.
        if (isInline())
        {
            applyPaddingValue(false, isDirectionLtr() == isBefore, value);
        } else
        {
            applyPaddingValue(true, isBefore, value);
        }
    }

    /**
     * Get the one of the padding of this object. For inline elements the paddings are mapped from
     * left right top bottom to respective logical padding dependent on the direction.
     *
     * @param isBefore if true return padding before, if false return the padding after.
     * @return The padding.
     */
    public final float getPaddingValue(boolean isBefore)
    {
        // Search for start or end padding.
        if (isInline())
        {
            return selectPaddingValue(false, isDirectionLtr() == isBefore);
        } else
        {
            return selectPaddingValue(true, isBefore);
        }
    }

    public final void applyPaddingValue(boolean isLogicalHorizontal, boolean isStart, float value)
    {
        if (isLogicalHorizontal)
        {
            // Use logical padding.
            if (isStart)
            {
                setPaddingTop(value);
            } else
            {
                setPaddingBottom(value);
            }
        } else if (isStart)
        {
            setPaddingLeft(value);
        } else
        {
            setPaddingRight(value);
        }
    }

    public final float selectPaddingValue(boolean isLogicalHorizontal, boolean isStart)
    {
        return isLogicalHorizontal ? (isStart ? getPaddingTop() : getPaddingBottom()) : (isStart ? getPaddingLeft() : getPaddingRight());
    }

    public final void setPaddingTop(float value)
    {
        setFloatProperty(LengthProperty.PADDING_TOP, value);
    }

    public final float getPaddingTop()
    {
        return getFloatProperty(LengthProperty.PADDING_TOP);
    }

    /**
     * Set padding-bottom
     *
     * @see #getPaddingBottom()
     */
    public final void setPaddingBottom(float value)
    {
        setFloatProperty(LengthProperty.PADDING_BOTTOM, value);
    }

    /**
     * Get padding-bottom.
     */
    public final float getPaddingBottom()
    {
        return getFloatProperty(LengthProperty.PADDING_BOTTOM);
    }

    public final void setPaddingLeft(float value)
    {
        setFloatProperty(LengthProperty.PADDING_LEFT, value);
    }

    public final float getPaddingLeft()
    {
        return getFloatProperty(LengthProperty.PADDING_LEFT);
    }

    public final void setPaddingRight(float value)
    {
        setFloatProperty(LengthProperty.PADDING_RIGHT, value);
    }

    public final float getPaddingRight()
    {
        return getFloatProperty(LengthProperty.PADDING_RIGHT);
    }

    public final float getPositionX()
    {
        return positionX;
    }

    public final float getPositionY()
    {
        return positionY;
    }

    /**
     * Compute the outer width of this view. For pages the page width is returned.
     *
     * @return the outer width of this view
     * @see #getOuterHeight
     */
    public final float getOuterWidth2()
    {
        // Pages report their page size instead of computed size plus getOuterWidth. Any element
        // for which isPage2() is true must be a PageBox for the cast to succeed.
        if (!isPage2())
        {
            return getComputedWidth() + getOuterWidth();
        } else
        {
            return ((PageBox) this).getPageWidth();
        }
    }

    public final float getOuterHeight()
    {
        if (!isPage2())
        {
            return getComputedHeight() + getOuterHeight2();
        } else
        {
            return ((PageBox) this).getPageHeight();
        }
    }

    /**
     * Return the bounding rectangle of the element.
     *
     * @return the bounding rectangle
     */
    public final FloatRect getRectangle()
    {
        return fillRectangle(null);
    }

    /**
     * Return the bounding rectangle of the element.
     *
     * @param rect the rectangle to fill or <code>null</code> to create a new one
     * @return the rectangle
     */
    public final FloatRect fillRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        // The bounding rectangle is positioned at the element's position, not at its margin box.
        rect.setRect(getPositionX(), getPositionY(), getOuterWidth2(), getOuterHeight());
        return rect;
    }

    /**
     * Set position of this view.
     *
     * @param x the horizontal position for the view
     * @param y the vertical position for the view
     */
    private void setPosition(float x, float y)
    {
        this.positionX = x;
        this.positionY = y;
    }

    public final float getMarginBoxX()
    {
        // For pages, the trim area's X offset and the side-note space are added. The Y counterpart
        // adds only the trim area offset.
        float x = getPositionX() + getMarginLeftValue();
        if (isPage2())
        {
            x += ((PageBox) this).getTrimAreaRef().getOffsetX() + ((PageBox) this).getSideNoteSpace(true);
        }
        return x;
    }

    public final float getMarginBoxY()
    {
        float y = getPositionY() + getMarginTopValue();
        if (isPage2())
        {
            y += ((PageBox) this).getTrimAreaRef().getOffsetY();
        }
        return y;
    }

    public final float getMarginBoxWidth()
    {
        // Width is the computed width plus the box-sizing offset for the horizontal axis. A page's
        // computed size is the sheet's (FlowLayout.finishLine), so its margins are taken off.
        return getComputedWidth() + getBoxSizingOffset(false) - (isPage2() ? getMarginLeftValue() + getMarginRightValue() : 0);
    }

    public final float getMarginBoxHeight()
    {
        return getComputedHeight() + getBoxSizingOffset(true) - (isPage2() ? getMarginTopValue() + getMarginBottomValue() : 0);
    }

    public final FloatRect getMarginRectangle()
    {
        return fillMarginRectangle(null);
    }

    public final FloatRect fillMarginRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        rect.setRect(getMarginBoxX(), getMarginBoxY(), getMarginBoxWidth(), getMarginBoxHeight());
        return rect;
    }

    public final float getOuterX()
    {
        // The padding box starts after the before margin horizontally and after the start margin
        // vertically, both measured from the margin box.
        return getMarginBoxX() + getBeforeMargin();
    }

    public final float getOuterY()
    {
        return getMarginBoxY() + getStartMargin();
    }

    public final float getPaddedWidth()
    {
        // For example, a computed width of 100 with left padding 5 and right padding 7 gives 112.
        return getComputedWidth() + getPaddingLeft() + getPaddingRight();
    }

    public final float getPaddedHeight()
    {
        return getComputedHeight() + getPaddingTop() + getPaddingBottom();
    }

    public final FloatRect getPaddingRectangle()
    {
        return fillPaddingRectangle(null);
    }

    public final FloatRect fillPaddingRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        rect.setRect(getOuterX(), getOuterY(), getPaddedWidth(), getPaddedHeight());
        return rect;
    }

    public final float getContentX()
    {
        // Content starts after the left padding. Content width equals the computed width, so
        // padding is not subtracted.
        return getOuterX() + getPaddingLeft();
    }

    public final float getContentY()
    {
        return getOuterY() + getPaddingTop();
    }

    public float getContentWidth()
    {
        return getComputedWidth();
    }

    public final float getContentHeight()
    {
        return getComputedHeight();
    }

    public final FloatRect getContentRectangle()
    {
        return fillContentRectangle(null);
    }

    public final FloatRect fillContentRectangle(FloatRect rect)
    {
        if (rect == null)
        {
            rect = new FloatRect();
        }
        rect.setRect(getContentX(), getContentY(), getContentWidth(), getContentHeight());
        return rect;
    }

    public final float getScrollOffsetX()
    {
        return scrollOffsetX;
    }

    public final float getScrollOffsetY()
    {
        return scrollOffsetY;
    }

    private void resetScrollOffset()
    {
        scrollOffsetX = 0;
        scrollOffsetY = 0;
    }

    /**
     * Store the horizontal offset and, if the event bus accepts it, apply it as computed width
     * clamped to the maximum and minimum width.
     *
     * @param horizontalScrollbar the horizontal offset
     */
    public final void setScrollOffsetX(float horizontalScrollbar)
    {
        // The offset is always stored. The computed width changes only when the event bus accepts
        // it.
        scrollOffsetX = horizontalScrollbar;
        if (getEventBus().acceptsWidth(this))
        {
            float width = horizontalScrollbar;
            // Clamping is skipped when the width is unconstrained or the height flag is set; then
            // the raw value is used.
            if (!isWidthUnconstrained() && !isHeightFlagged())
            {
                float max;
                if (hasMaxWidth() && width > (max = getMaxWidth()))
                {
                    width = max;
                }
                float min;
                // The minimum is applied after the maximum, so the minimum wins when they
                // conflict. For example, with max 100, min 150 and value 200, the result is 100
                // and then 150.
                if (width < (min = getMinWidth()))
                {
                    width = min;
                }
            }
            setComputedWidth(width);
        }
    }

    /**
     * Store the vertical offset and, if the event bus accepts it, apply it as computed height
     * clamped to the maximum and minimum height.
     *
     * @param verticalScrollbar the vertical offset
     */
    public final void setScrollOffsetY(float verticalScrollbar)
    {
        scrollOffsetY = verticalScrollbar;
        if (getEventBus().acceptsHeight(this))
        {
            float height = verticalScrollbar;
            // This mirrors setScrollOffsetX for the other axis. The skip condition checks
            // isHeightUnconstrained and isWidthFlagged.
            if (!isHeightUnconstrained() && !isWidthFlagged())
            {
                float max;
                if (hasMaxHeight() && height > (max = getMaxHeight()))
                {
                    height = max;
                }
                float min;
                if (height < (min = getMinHeight()))
                {
                    height = min;
                }
            }
            setComputedHeight(height);
        }
    }

    /**
     * Set a vertical shift for the content.
     *
     * @param shift the vertical content shift
     */
    public final void setContentOffsetY(float shift)
    {
        // Invalidation runs only when the shift changes. A NaN shift never compares equal, so it
        // invalidates on every call.
        if (shift != getContentOffsetY())
        {
            setFloatProperty(LengthProperty.CONTENT_OFFSET_Y, shift);
            invalidate();
        }
    }

    public final float getContentOffsetY()
    {
        return getFloatProperty(LengthProperty.CONTENT_OFFSET_Y);
    }

    /**
     * @param isHorizontal true if looking for horizontal length, false if looking for vertical length.
     * @param isStart      true if looking for the start length, false if looking for the end length.
     * @return the top, bottom, left or right length object.
     */
    public final LengthValue selectInsetLength(boolean isHorizontal, boolean isStart)
    {
        return isHorizontal ? (isStart ? getTopLength() : getBottomLength()) : (isStart ? getLeftLength() : getRightLength());
    }

    /**
     * Set the length object for top inset. The inset may be given as percentage.
     *
     * @param length The top constraint object.
     */
    public final void setTopLength(LengthValue length)
    {
        // Unlike padding, insets may be negative. Only null or auto offsets clear the stored
        // length and reset the numeric inset to 0.
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.TOP_LENGTH, length);
            setTop(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.TOP_LENGTH, null);
            setTop(0);
        }
    }

    /**
     * Get the length object for top inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getTopLength()
    {
        return getPropertyOrDefault(LayoutDataKey.TOP_LENGTH);
    }

    /**
     * Set the length object for bottom inset. The inset may be given as percentage.
     *
     * @param length The bottom constraint object.
     */
    public final void setBottomLength(LengthValue length)
    {
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.BOTTOM_LENGTH, length);
            setBottom(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.BOTTOM_LENGTH, null);
            setBottom(0);
        }
    }

    /**
     * Get the length object for bottom inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getBottomLength()
    {
        return getPropertyOrDefault(LayoutDataKey.BOTTOM_LENGTH);
    }

    /**
     * Set the length object for left inset. The inset may be given as percentage.
     *
     * @param length The left constraint object.
     */
    public final void setLeftLength(LengthValue length)
    {
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.LEFT_LENGTH, length);
            setLeft(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.LEFT_LENGTH, null);
            setLeft(0);
        }
    }

    /**
     * Get the length object for left inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getLeftLength()
    {
        return getPropertyOrDefault(LayoutDataKey.LEFT_LENGTH);
    }

    /**
     * Set the length object for right inset. The inset may be given as percentage.
     *
     * @param length The right constraint object.
     */
    public final void setRightLength(LengthValue length)
    {
        if (length != null && !length.isAutoOffset())
        {
            setProperty(LayoutDataKey.RIGHT_LENGTH, length);
            setRight(!length.isPercentLike() ? length.value : 0);
        } else
        {
            setProperty(LayoutDataKey.RIGHT_LENGTH, null);
            setRight(0);
        }
    }

    /**
     * Get the length object for right inset. The inset may be given as percentage.
     *
     * @return inset requirement or <code>null</code> if not set
     */
    public final LengthValue getRightLength()
    {
        return getPropertyOrDefault(LayoutDataKey.RIGHT_LENGTH);
    }

    public final void setTop(float value)
    {
        setFloatProperty(LengthProperty.TOP, value);
    }

    public final float getTop()
    {
        return getFloatProperty(LengthProperty.TOP);
    }

    public final void setBottom(float value)
    {
        setFloatProperty(LengthProperty.BOTTOM, value);
    }

    public final float getBottom()
    {
        return getFloatProperty(LengthProperty.BOTTOM);
    }

    public final void setLeft(float value)
    {
        setFloatProperty(LengthProperty.LEFT, value);
    }

    public final float getLeft()
    {
        return getFloatProperty(LengthProperty.LEFT);
    }

    public final void setRight(float value)
    {
        setFloatProperty(LengthProperty.RIGHT, value);
    }

    public final float getRight()
    {
        return getFloatProperty(LengthProperty.RIGHT);
    }

    /**
     * Check whether both insets of the given direction are auto.
     *
     * @return <code>true</code> if both are auto
     */
    final boolean isZeroInsetFor(boolean isVertical)
    {
        return isVertical ? isZeroVerticalInset() : isZeroHorizontalInset();
    }

    /**
     * Check whether the left and the right inset are both auto.
     *
     * @return <code>true</code> if both are auto
     */
    final boolean isZeroHorizontalInset()
    {
        return getLeftLength().isAuto() && getRightLength().isAuto();
    }

    /**
     * Check whether the top and the bottom inset are both auto.
     *
     * @return <code>true</code> if both are auto
     */
    final boolean isZeroVerticalInset()
    {
        return getTopLength().isAuto() && getBottomLength().isAuto();
    }

    /**
     * Return true if the margin box contains <code>(x,y)</code>.
     *
     * @param x the x-offset
     * @param y the y-offset
     * @return true if the given point is contained within the element
     */
    public boolean containsPoint(float x, float y)
    {
        float boxX = getMarginBoxX(), boxY = getMarginBoxY(), width = getMarginBoxWidth(), height = getMarginBoxHeight();
        // The box is half-open: left and top edges are inside, right and bottom edges are not. A
        // box at x=10 with width 20 contains x=10 but not x=30.
        return x >= boxX && y >= boxY && x < boxX + width && y < boxY + height;
    }

    /**
     * Return true if the element contains <code>(x,y)</code>. Shaped elements test their shapes,
     * page float areas test their children.
     *
     * @param x the x-offset
     * @param y the y-offset
     * @return true if the given point is contained within the element
     */
    public final boolean hitTest(int x, int y)
    {
        if (hasShape())
        {
            // The cheap margin-box test rejects points before any shape is examined.
            if (!containsPoint(x, y))
            {
                return false;
            }
            // With no shape data, computeShape does nothing and getShapes() returns null. The
            // result is then false.
            if (!isShapeComputed())
            {
                computeShape();
            }
            if (getShapes() != null)
            {
                for (Shape shape : getShapes())
                {
                    if (shape.contains(x, y))
                    {
                        return true;
                    }
                }
            }
        } else if (isPageFloatArea())
        {
            // Page float areas are hit only through their children; their own box is never tested.
            for (LayoutBox element = getFirstChild(); element != null; element = element.getNextSibling())
            {
                if (element.hitTest(x, y))
                {
                    return true;
                }
            }
        } else
        {
            return containsPoint(x, y);
        }
        return false;
    }

    /**
     * Return true if the margin box intersects <code>(x,y,width,height)</code>.
     *
     * @param x the x-offset of the rectangle
     * @param y the y-offset of the rectangle
     * @return true if the given rectangle intersects the element
     */
    public boolean intersectsRect(float x, float y, float width, float height)
    {
        float boxX = getMarginBoxX(), boxY = getMarginBoxY(), boxWidth = getMarginBoxWidth(), boxHeight = getMarginBoxHeight();
        // Boxes or rectangles with zero or negative width or height never intersect. Edges that
        // merely touch do not count either.
        return boxWidth > 0 && boxHeight > 0 && width > 0 && height > 0 &&
                (x + width) > boxX && (y + height) > boxY &&
                x < boxX + boxWidth && y < boxY + boxHeight;
    }

    public final OutlineShapes getShapeData()
    {
        return getProperty(LayoutDataKey.SHAPE_DATA);
    }

    public final boolean hasShape()
    {
        return NodeUtils.hasClass2(getElement(), "roShape");
    }

    public List<Shape> getShapes()
    {
        OutlineShapes data = getShapeData();
        return data != null ? data.getShapes() : null;
    }

    public Shape getShape()
    {
        OutlineShapes data = getShapeData();
        return data != null ? data.getShape() : null;
    }

    public boolean isShapeComputed()
    {
        OutlineShapes data = getShapeData();
        return data != null ? data.isDirty() : false;
    }

    private void clearShape()
    {
        OutlineShapes data = getShapeData();
        if (data != null)
        {
            data.invalidate();
        }
    }

    public void computeShape()
    {
        OutlineShapes data = getShapeData();
        if (data != null)
        {
            data.rebuildShapes();
        }
    }

    public final FloatFormatter getOrCreateFloatFormatter()
    {
        // The formatter lives on the formatting root, not on this element. If no root is found,
        // the result is null.
        LayoutBox root = establishesFormattingContext() ? this : findFormattingRoot();
        if (root == null)
        {
            return null;
        } else
        {
            FloatFormatter formatter = root.getFloatFormatter();
            if (formatter == null)
            {
                // The formatter is created lazily on the root, and the value returned by
                // setProperty is kept. Later calls for any element under the same root therefore
                // share one formatter.
                formatter = root.setProperty(LayoutDataKey.FLOAT_FORMATTER, new FloatFormatter(root));
            }
            return formatter;
        }
    }

    public final FloatFormatter getFloatFormatter()
    {
        return getProperty(LayoutDataKey.FLOAT_FORMATTER);
    }

    /**
     * Return <code>true</code> if this view intersects a line box or is blocked by floats.
     *
     * @param nextHeight the height to check against the floats
     * @return <code>true</code> if the view has to be placed again
     */
    public final boolean canPlaceFloat(float nextHeight)
    {
        return checkFloatPlacement(nextHeight, null);
    }

    /**
     * Return <code>true</code> if this view intersects a line box or is blocked by floats.
     * Absolutely positioned views always return <code>false</code>.
     *
     * @param nextHeight the height to check against the floats
     * @param formatter  the float formatter to use or <code>null</code> to look it up
     * @return <code>true</code> if the view has to be placed again
     */
    public final boolean checkFloatPlacement(float nextHeight, FloatFormatter formatter)
    {
        // Absolutely positioned boxes, or a disabled float check, always give false.
        if (!isAbsolutelyPositioned() && getLayoutContext().isFloatCheckEnabled())
        {
            // The line-box intersection test runs only after layout. The formatter is looked up at
            // most once and reused by the float-blocking test below.
            if (isLayouted())
            {
                if (formatter == null)
                {
                    formatter = getOrCreateFloatFormatter();
                }
                if (formatter != null && formatter.intersectsLineBox(this))
                {
                    return true;
                }
            }
            // Only inline boxes that are not floated are tested against floats. All other boxes
            // fall through to false.
            if (isInline2()
                    && !isFloated()
            )
            {
                if (formatter == null)
                {
                    formatter = getOrCreateFloatFormatter();
                }
                return formatter != null && formatter.isBlockedByFloat(this, nextHeight);
            }
        }
        return false;
    }

    /**
     * Return the resolved break before value for this view.
     *
     * @return the resolved break value
     */
    public CssKeyword getResolvedBreakBefore()
    {
        // minWidth holds the resolved break-before value and null means "not resolved yet".
        // resolveBreaks fills minWidth and maxWidth together, so the first call to either getter
        // caches both until clearResolvedBreaks runs.
        if (minWidth == null)
        {
            resolveBreaks();
        }
        return minWidth;
    }

    /**
     * Return the resolved break after value for this view.
     *
     * @return the resolved break value
     */
    public CssKeyword getResolvedBreakAfter()
    {
        if (maxWidth == null)
        {
            resolveBreaks();
        }
        return maxWidth;
    }

    /**
     * Resolve break values for this view.
     *
     * <p>The effective break before value is combined with the resolved break before value
     * of the first child, the effective break after value with the resolved break after
     * value of the last child.</p>
     */
    private void resolveBreaks()
    {
        // First of all, check whether or not this is a break relevant view.
        if (!isBreakApplicable())
        {
            // Boxes the break properties do not apply to resolve to AUTO at both ends without
            // looking at children, so breaks from descendants never pass up through them.
            minWidth = CssKeyword.AUTO;
            maxWidth = CssKeyword.AUTO;
            return;
        }
        // This refreshes breakBefore, breakAfter and breakInside before the effective values are
        // read below.
        if (needsBreakUpdate())
        {
            computeBreaks();
        }
        minWidth = getEffectiveBreakBefore();
        LayoutBox child = getFirstVisibleChild();
        if (child != null)
        {
            // If we have a block starting this box, resolve it recursively.
            CssKeyword breakBefore = null;
            // For a laid-out flex container with flex data, the first visible child is cast to
            // FlexItem, and the value comes from its line's getMinContent. Any other child type
            // here would throw ClassCastException.
            if (isFlexContainer() && isLayouted() && !getFlexData().isEmpty())
            {
                FlexLine line = ((FlexItem) child).getLine();
                if (line != null)
                {
                    breakBefore = line.getMinContent();
                }
            }
            // This is the fallback when no flex value was found. Tables take the first body row,
            // table wrappers take their grid, and all other boxes recurse into getFirstChild().
            // Each recursive call caches its own result.
            if (breakBefore == null)
            {
                if (isTable())
                {
                    LayoutBox firstRow = ((TableBox) this).getBodyFirstRow();
                    if (firstRow != null)
                    {
                        breakBefore = firstRow.getResolvedBreakBefore();
                    }
                } else if (isTableWrapper())
                {
                    TableBox grid = getTableGrid();
                    if (grid != null)
                    {
                        breakBefore = grid.getResolvedBreakBefore();
                    }
                } else
                {
                    breakBefore = getFirstChild().getResolvedBreakBefore();
                }
            }
            // A missing row or grid leaves null, so AUTO is substituted and strongerBreak always
            // gets a non-null child value.
            if (breakBefore == null)
            {
                breakBefore = CssKeyword.AUTO;
            }
            // The child's value is adjusted first, so a column or region break that this box's
            // parent absorbs counts as AUTO. The stronger of that and this box's own effective
            // break-before wins.
            minWidth = FragmentBreaker.strongerBreak(adjustBreakValue(breakBefore), minWidth);
        }
        maxWidth = getEffectiveBreakAfter();
        LayoutBox element = getLastVisibleChild();
        if (element != null)
        {
            // If we have a block finishing this box, resolve it recursively.
            CssKeyword breakAfter = null;
            // This mirrors the break-before path, using the last visible child and the line's
            // getMaxContent.
            if (isFlexContainer() && isLayouted() && !getFlexData().isEmpty())
            {
                FlexLine line = ((FlexItem) element).getLine();
                if (line != null)
                {
                    breakAfter = line.getMaxContent();
                }
            }
            if (breakAfter == null)
            {
                if (isTable())
                {
                    LayoutBox lastRow = ((TableBox) this).getBodyLastRow();
                    if (lastRow != null)
                    {
                        breakAfter = lastRow.getResolvedBreakAfter();
                    }
                } else if (isTableWrapper())
                {
                    TableBox grid = getTableGrid();
                    if (grid != null)
                    {
                        breakAfter = grid.getResolvedBreakAfter();
                    }
                } else
                {
                    breakAfter = getLastChild().getResolvedBreakAfter();
                }
            }
            if (breakAfter == null)
            {
                breakAfter = CssKeyword.AUTO;
            }
            // The last child's adjusted break-after is combined with this box's own effective
            // break-after. The stronger of the two is cached in maxWidth.
            maxWidth = FragmentBreaker.strongerBreak(adjustBreakValue(breakAfter), maxWidth);
        }
    }

    private CssKeyword adjustBreakValue(CssKeyword breakProposed)
    {
        // A null value passes through unchanged.
        if (breakProposed == null)
        {
            return null;
        }
        switch (breakProposed)
        {
            case COLUMN:
            case AVOID_COLUMN:
                // A column break coming from inside a box whose parent is a column becomes AUTO.
                // getParent() must be non-null for COLUMN, AVOID_COLUMN, REGION and AVOID_REGION
                // values.
                if (getParent().isColumn())
                {
                    return CssKeyword.AUTO;
                }
                break;

            case REGION:
            case AVOID_REGION:
                if (getParent().isRegionFlowContent())
                {
                    return CssKeyword.AUTO;
                }
                break;

            default:
                break;
        }
        return breakProposed;
    }

    /**
     * Clear resolved values to force next call to recompute them.
     */
    public void clearResolvedBreaks()
    {
        // Only the cached resolved values are cleared. breakBefore, breakAfter and breakInside
        // stay until computeBreaks runs again through needsBreakUpdate.
        minWidth = null;
        maxWidth = null;
    }

    /**
     * Compute and set CSS break values.
     */
    private void computeBreaks()
    {
        if (isBreakApplicable())
        {
            breakBefore = resolveBreakProperty(CssProperty.BREAK_BEFORE);
            breakAfter = resolveBreakProperty(CssProperty.BREAK_AFTER);
        } else
        {
            breakBefore = CssKeyword.AUTO;
            breakAfter = CssKeyword.AUTO;
        }
        // Unlike break-before and break-after, break-inside is read for inline boxes and table
        // cells too. Only pages, page margin content and footnote parts use AUTO.
        breakInside = isBreakInsideApplicable() ? getIdentValueOrInitial(CssProperty.BREAK_INSIDE) : CssKeyword.AUTO;
    }

    /**
     * Return whether or not the break properties apply to this box.
     *
     * @return <code>true</code> if applicable
     */
    private boolean isBreakApplicable()
    {
        // Inline boxes, table cells, pages, page margin content and footnote parts ignore
        // break-before and break-after.
        return !isInline() &&
                !isTableCell()
                && !isPage2()
                && !isPageMarginContent()
                && !isFootnoteArea()
                && !isFootnoteBody();
    }

    /**
     * Return whether or not the break-inside property applies to this box.
     *
     * @return <code>true</code> if applicable
     */
    private boolean isBreakInsideApplicable()
    {
        return !isPage2()
                && !isPageMarginContent()
                && !isFootnoteArea()
                && !isFootnoteBody();
    }

    private CssKeyword resolveBreakProperty(CssProperty property)
    {
        CssKeyword value = getIdentValueOrInitial(property);
        // RECTO and VERSO are mapped to RIGHT and LEFT here, so later code only ever sees LEFT or
        // RIGHT. In left-to-right documents recto is RIGHT and verso is LEFT; right-to-left swaps
        // them.
        if (value == CssKeyword.RECTO)
        {
            return getLayoutContext().getModel().isRtl() ? CssKeyword.LEFT : CssKeyword.RIGHT;
        } else if (value == CssKeyword.VERSO)
        {
            return getLayoutContext().getModel().isRtl() ? CssKeyword.RIGHT : CssKeyword.LEFT;
        }
        return value;
    }

    /**
     * This checks the raw computed values, not the effective ones. A break that getEffectiveBreak
     * would turn into AUTO still counts as explicit.
     */
    public final boolean hasExplicitBreak()
    {
        return breakBefore != CssKeyword.AUTO || breakAfter != CssKeyword.AUTO;
    }

    public final CssKeyword getBreakBefore()
    {
        return breakBefore;
    }

    public final CssKeyword getBreakAfter()
    {
        return breakAfter;
    }

    public final CssKeyword getEffectiveBreakBefore()
    {
        return getEffectiveBreak(breakBefore);
    }

    public final CssKeyword getEffectiveBreakAfter()
    {
        return getEffectiveBreak(breakAfter);
    }

    public final CssKeyword getEffectiveBreakInside()
    {
        return getEffectiveBreak(breakInside);
    }

    /**
     * Return the break value if a matching column, page or region container exists
     * outside of a footnote area, else auto.
     */
    private CssKeyword getEffectiveBreak(CssKeyword breakAny)
    {
        // breakAny must be non-null, or the switch throws NullPointerException. Any value whose
        // container is not found, or whose break kind is disabled, becomes AUTO.
        switch (breakAny)
        {
            case COLUMN:
            case AVOID_COLUMN:
                if (getLayoutContext().isColumnBreakEnabled())
                {
                    // The ancestor search stops at a footnote area, so a column outside a footnote
                    // does not count. A spanning column also gives AUTO.
                    ColumnBox column = (ColumnBox) findAncestorBefore(LayoutBox::isColumn, true, LayoutBox::isFootnoteArea);
                    if (column != null && !column.isSpanning())
                    {
                        return breakAny;
                    }
                }
                break;

            case PAGE:
            case AVOID_PAGE:
            case LEFT:
            case RIGHT:
                if (getLayoutContext().isPageBreakEnabled())
                {
                    LayoutBox page = findAncestorBefore(LayoutBox::isPage2, true, LayoutBox::isFootnoteArea);
                    if (page != null)
                    {
                        return breakAny;
                    }
                }
                break;

            case REGION:
            case AVOID_REGION:
                if (getLayoutContext().isRegionBreakEnabled())
                {
                    LayoutBox region = findAncestorBefore(LayoutBox::isRegionFlowContent, true, LayoutBox::isFootnoteArea);
                    if (region != null)
                    {
                        return breakAny;
                    }
                }
                break;

            case AVOID:
            case ALWAYS:
                {
                    // AVOID and ALWAYS are not gated by any enabled flag. Any page, column or
                    // region-flow ancestor below a footnote area keeps the value.
                    LayoutBox container = findAncestorBefore(b -> b.isPage2() || b.isColumn() || b.isRegionFlowContent(), true, LayoutBox::isFootnoteArea);
                    if (container != null)
                    {
                        return breakAny;
                    }
                }
                break;

            default:
                break;
        }
        return CssKeyword.AUTO;
    }

    public final boolean isNormalFlow()
    {
        return hasFlag(BoxFlag.IS_NORMAL_FLOW);
    }

    /**
     * Return whether or not the box has no page level bits set and is neither absolutely
     * positioned nor a marker root block.
     */
    private boolean isBreakable2()
    {
        // Any page-level bit makes the box non-breakable, whatever its positioning.
        if ((flags & BoxType2.PAGE_LEVEL_BITS) != 0)
        {
            return false;
        }
        return !isAbsolutelyPositioned() && !isMarkerRootBlock();
    }





  private BoxRange clearContext;


  private int depth;

  /**
   * Chooses which box supplies the clip geometry. The parent's is used when the parent is
   * continuous, or when it is a page whose first child box is this one. A body inside an html
   * element that does not clip itself uses the html element's parent. Returns null when overflow
   * does not hide content.
   */
  public Shape getClipShape()
  {
    if (isHiddenByOverflow())
    {
      if (getParent() != null)
      {
        if (getParent().isContinuous() || getParent().isPage2() && ((PageBox) getParent()).getFirstChildBox() == this)
        {
          return computeClipShape(getParent());
        }
        else if (getParent().getElement() instanceof HTMLHtmlElement && getElement() instanceof HTMLBodyElement && !getParent().isHiddenByOverflow())
        {
          return computeClipShape(getParent().getParent());
        }
      }
      return computeClipShape(this);
    }
    return null;
  }

  /**
   * Only CLIP reads the clip margin. Negative lengths and keywords other than the three box
   * keywords are ignored. Later items overwrite earlier ones. The defaults are the padding box and
   * a margin of 0.
   */
  private Shape computeClipShape(LayoutBox clipper)
  {
    CssKeyword clipPos = CssKeyword.PADDING_BOX;
    float clipMargin = 0.0f;
    if (overflow == Overflow.CLIP)
    {
      ComputedValue values = getCssValue(CssProperty.RO_OVERFLOW_CLIP_MARGIN);
      if (values != null)
      {
        for (int i = 0; i < values.getItemCount(); i++)
        {
          ComputedValue value = values.getItemAt(i);
          if (value.isAbsoluteLength())
          {
            float margin = value.getFloatValue(CssUnit.PX);
            if (margin >= 0)
            {
              clipMargin = margin;
            }
          }
          else if (value.isIdent())
          {
            CssKeyword pos = value.getIdentValue();
            if (pos != null)
            {
              switch (pos)
              {
              case BORDER_BOX:
              case CONTENT_BOX:
              case PADDING_BOX:
                clipPos = pos;
                break;

              default:
                break;
              }
            }
          }
        }
      }
    }
    BorderRadii radii = getBorderRadii();
    PaintShapes shapes = clipper.getCachedPaint();
    // Rounded corners are only honoured when the clipper has cached paint shapes with a clipping
    // entry. Otherwise a plain rectangle is returned.
    if (radii != null && radii.hasRadius() && shapes != null && shapes.getClipping() != null)
    {
      // With no margin the cached painted box shape can be reused as is.
      if (clipMargin == 0)
      {
        switch (clipPos)
        {
        case CONTENT_BOX:
          return shapes.getContentBox();
        case BORDER_BOX:
          return shapes.getBorderBox();
        default:
          return shapes.getPaddingBox();
        }
      }
      FloatRect clipper2;
      switch (clipPos)
      {
      case CONTENT_BOX:
        clipper2 = clipper.getContentRectangle();
        break;
      case BORDER_BOX:
        clipper2 = clipper.getRectangle();
        break;
      default:
        clipper2 = clipper.getPaddingRectangle();
      }
      // Corner coordinates of the box grown by the margin, with the bottom also lowered by the
      // line offset. Example: a 10,20 100x50 padding box with margin 5 and offset 0 gives 5,15 to
      // 115,75.
      return shapes.getClipping().buildShape(clipper2.x - clipMargin, clipper2.y - clipMargin, clipper2.x + clipper2.width + clipMargin, clipper2.y + clipper2.height + BubbleLine.lineOffsetOf(clipper) + clipMargin, getContextShapeFactory());
    }
    FloatRect clipper2;
    switch (clipPos)
    {
    case CONTENT_BOX:
      clipper2 = clipper.getContentRectangle();
      break;
    case BORDER_BOX:
      clipper2 = clipper.getRectangle();
      break;
    default:
      clipper2 = clipper.getPaddingRectangle();
    }
    // Plain rectangle grown by the margin on every side, with the line offset added as in the
    // rounded case.
    return GraphicsUtil.inflateRect(clipper2, clipMargin, clipMargin, clipMargin + BubbleLine.lineOffsetOf(clipper), clipMargin);
  }

  public final boolean isBaselineGridCreator()
  {
    return hasFlag(BoxFlag.BASELINE_GIRD_CREATOR);
  }

  /**
   * Created lazily; setProperty's result is returned, so the grid is stored on first use and
   * reused afterwards.
   */
  public final LineSnapper getBaselineGrid()
  {
    LineSnapper lineSnapper = (LineSnapper) getProperty(LayoutDataKey.BASELINE_GRID);
    return lineSnapper != null ? lineSnapper : setProperty(LayoutDataKey.BASELINE_GRID, new LineSnapper(this));
  }

  private void initGapData()
  {
    if (isMultiColumn() || isGapContainer())
    {
      setProperty(LayoutDataKey.GAP_DATA, GridGap.fromLayoutBox(this));
    }
  }

  public final float getGapBefore(float dimension)
  {
    return computeGap(true, dimension);
  }

  public final float getGapAfter(float dimension)
  {
    return computeGap(false, dimension);
  }

  /**
   * `true` reads the column gap and `false` the row gap. Pixel gaps are returned directly and
   * percentage-like gaps are resolved against `dimension`. Any other kind falls through to the
   * defaults.
   */
  private float computeGap(boolean beforeOrAfter, float dimension)
  {
    GridGap gapData = (GridGap)getProperty(LayoutDataKey.GAP_DATA);
    if (gapData != null)
    {
      LengthValue gap = beforeOrAfter ? gapData.getColumnGap() : gapData.getRowGap();
      if (gap.isPixel())
      {
        return gap.value;
      }
      else if (gap.isPercentLike())
      {
        return gap.resolve(dimension);
      }
    }
    // A multi-column column gap defaults to the font size, for example 16 for a 16px font.
    // Everything else defaults to 0.
    if (beforeOrAfter && isMultiColumn())
    {
      return this.getTextMetricsOrCreate().getFontSize();
    }
    return 0;
  }

  public final boolean isAnyTableWrapper()
  {
    return isTableWrapper() || isFastTableWrapper();
  }

  public final boolean isTableWrapper()
  {
    return hasFlag(BoxFlag.IS_TABLE_WRAPPER);
  }

  public final boolean isFastTableWrapper()
  {
    return hasFlag(BoxFlag.IS_FAST_TABLE_WRAPPER);
  }

  public final boolean hasFirstRow()
  {
    return isFastTable2() && ((FastTableBox) this).getFirstRow() != null;
  }

  public final LayoutBox getLayoutParent()
  {
    LayoutBox box = getPrimaryParent();
    return box != null ? box : getSecondaryParent();
  }

  public LayoutBox getPrimaryParent()
  {
    return isTable() ? getParent() : null;
  }

  public LayoutBox getSecondaryParent()
  {
    return isFastTable() ? getParent() : null;
  }

  public final LayoutBox getTableContainer()
  {
    TableBox tn = getTableGrid();
    return tn != null ? tn : getFastTableGrid();
  }

  public TableBox getTableGrid()
  {
    return isTableWrapper() ? (TableBox) findFirstChild(box -> box.isTable()) : null;
  }

  public FastTableBox getFastTableGrid()
  {
    return isFastTableWrapper() ? (FastTableBox) findFirstChild(box -> box.isFastTable()) : null;
  }

  public final LengthValue getEdgeSpacing(boolean first)
  {
    return first ? getStartSpacing() : getEndSpacing();
  }

  public final LengthValue getEndSpacing()
  {
    LayoutBox container = getTableContainer();
    return container != null ? container.getWidthLength() : LengthValue.autoWidthValue;
  }

  public final LengthValue getStartSpacing()
  {
    LayoutBox container = getTableContainer();
    return container != null ? container.getHeightLength() : LengthValue.autoHeightValue;
  }

  public final boolean isTableCaption()
  {
    return hasFlag(BoxFlag.IS_TABLE_CAPTION);
  }

  /**
   * True for a caption whose bottom-side flag differs from `last`. With `last` true this matches
   * captions that are not on the bottom side.
   */
  public final boolean isCaptionSideMismatch(boolean last)
  {
    return isTableCaption() && hasFlag(BoxFlag.IS_CAPTION_SIDE_BOTTOM) != last;
  }

  public LayoutBox findWrapperSibling(boolean last)
  {
    return isTableWrapper() ? findChild(box -> box.isCaptionSideMismatch(last), true) : null;
  }

  public LayoutBox findCaptionSibling(boolean last)
  {
    return isTableCaption() ? findSibling(box -> box.isCaptionSideMismatch(last), true) : null;
  }

  public final boolean isBorderCollapseTable()
  {
    return isTable() && ((TableBox) this).isBorderCollapse();
  }

  public final boolean isInBorderCollapseTable()
  {
    if (isTableCell())
    {
      TableBox table = ((TableCell2) this).getTableGrid();
      return table != null && table.isBorderCollapse();
    }
    return false;
  }

  public final boolean isCellInCollapsedRowsTable()
  {
    if (isTableCell())
    {
      TableBox table = ((TableCell2) this).getTableGrid();
      return table != null && table.isCollapsedRows();
    }
    return false;
  }

  public final boolean isFooterInCollapsedColumnsTable()
  {
    if (isTableRowGroup2())
    {
      if (((RowGroupBox) this).isFooterGroup())
      {
        TableBox table = ((RowGroupBox) this).getTableGrid();
        return table != null && table.isCollapsedColumns();
      }
    }
    return false;
  }

  public final boolean isInCollapsedRowsTable()
  {
    if (isPositioned2())
    {
      TableBox table = null;
      if (isTableCell())
      {
        table = ((TableCell2) this).getTableGrid();
      }
      else if (isTableRow2())
      {
        table = ((TableRow) this).getLayout().getTableGrid();
      }
      else if (isTableRowGroup2())
      {
        table = ((RowGroupBox) this).getTableGrid();
      }
      return table != null && table.isCollapsedRows();
    }
    return false;
  }

  public final void setPreLayout(boolean value)
  {
    setFlagValue(BoxFlag.IS_PRE_LAYOUT, value);
  }

  public final boolean isPreLayout()
  {
    return hasFlag(BoxFlag.IS_PRE_LAYOUT);
  }

  /**
   * Grid data lives only on the first twin, matching the shared-data rule of the twin chain. It is
   * created once and reused, but it is registered with the decoration manager on every call.
   */
  private void updateGridData()
  {
    if (isGridContainer() && isFirstTwin()) // only at first twin
    {
      GridLayout3 gridData = getGridData();
      if (gridData == null)
      {
        gridData = new GridLayout3(this);
        setProperty(LayoutDataKey.GRID_DATA, gridData);
      }
      getContextGridTemplateResolver().buildTemplate(this, gridData);
    }
  }

  public final GridLayout3 getGridData()
  {
    return (GridLayout3) getProperty(LayoutDataKey.GRID_DATA);
  }

  public GridPlacement getAbsPosGridItemData()
  {
    GridPlacement itemData = (GridPlacement) getProperty(LayoutDataKey.ABS_POS_GRID_ITEM_DATA);
    return itemData != null ? itemData : setProperty(LayoutDataKey.ABS_POS_GRID_ITEM_DATA, new GridPlacement(false));
  }

  public final boolean isPreLayoutGridItem()
  {
    return isGridItemBox() && isPreLayout();
  }

  public final boolean isInOverflowingColumns()
  {
    if (isColumn())
    {
      LayoutBox parent = getParent();
      return parent != null && ((MultiColumnFormatter) parent.getLayoutNode()).getOverflowing();
    }
    return false;
  }

  /**
   * Stores the spanner manager's index of this box, not a nesting depth.
   */
  private void updateTreeIndex()
  {
    depth = getContextBoxFlags().computeFlags(this);
  }

  final int getTreeIndex2()
  {
    return depth;
  }

  final void setTreeIndex(int depth)
  {
    this.depth = depth;
  }

  /**
   * Clears per-layout state so the next layout starts fresh. Grid and fast-table data are reset on
   * the first twin because that twin holds them.
   */
  protected void resetBoxState(boolean full)
  {
    if (hasPaintGroup())
    {
      getPaintGroupData().reset();
    }
    if (isGrid() && isFirstTwin())
    {
      ((GridLayout) getLayoutNode()).reset(full);
    }
    if (isFlex())
    {
      ((FlexFormattingContext) getLayoutNode()).clearBaselineCache();
    }
    if (isFastTable())
    {
      getLastTwin().setProperty(LayoutDataKey.FAST_TABLE_DATA, (Object) null);
    }
    if (isGenerated())
    {
      Container2 targetBox = (Container2) this;
      if (targetBox.hasNestedLayout())
      {
        targetBox.getNestedLayout().clear();
      }
    }
    // Drop the cached clip-path shape so it is rebuilt from the new geometry.
    setProperty(LayoutDataKey.CLIP_PATH_SHAPE, (Object) null);

    clearResolvedBreaks();
  }

  public final int getChildCount()
  {
    return childCount;
  }

  public final boolean hasChildren()
  {
    return childCount != 0;
  }

  public final LayoutBox getEdgeChild(boolean first)
  {
    return first ? getFirstChild() : getLastChild();
  }

  /**
   * Returns null when the index is outside 0..childCount-1.
   */
  public final LayoutBox getChildAt(int index)
  {
    if (index >= 0 && index < childCount)
    {
      // walk from the nearer end of the child list
      if (index < childCount / 2)
      {
        LayoutBox current = getFirstChild();
        while (index > 0)
        {
          current = current.getNextSibling();
          index--;
        }
        return current;
      }
      else
      {
        LayoutBox current = getLastChild();
        int last = childCount - 1;
        while (index < last)
        {
          current = current.getPrevSibling();
          index++;
        }
        return current;
      }
    }
    return null;
  }

  public final LayoutBox getFirstChild()
  {
    return firstChild;
  }

  public final LayoutBox getLastChild()
  {
    return lastChild;
  }

  public final LayoutBox findChild(Predicate<LayoutBox> filter, boolean startWithFirst)
  {
    return startWithFirst ? findFirstChild(filter) : findLastChild(filter);
  }

  public final <B extends LayoutBox> B findFirstChild(Predicate<LayoutBox> filter)
  {
    LayoutBox current = getFirstChild();
    while (current != null && !filter.test(current))
    {
      current = current.getNextSibling();
    }
    return (B) current;
  }

  public final <B extends LayoutBox> B findLastChild(Predicate<LayoutBox> filter)
  {
    LayoutBox current = getLastChild();
    while (current != null && !filter.test(current))
    {
      current = current.getPrevSibling();
    }
    return (B) current;
  }

  public final LayoutBox getEdgeVisibleChild(boolean first)
  {
    return first ? getFirstVisibleChild() : getLastVisibleChild();
  }

  public final LayoutBox getFirstVisibleChild()
  {
    return findFirstChild(box -> box.isNormalFlow());
  }

  public final LayoutBox getLastVisibleChild()
  {
    return findLastChild(box -> box.isNormalFlow());
  }

  /**
   * A box without children gives false even when `all` is set.
   */
  public final boolean matchesChildren(Predicate<LayoutBox> filter, boolean all)
  {
    if (!hasChildren())
    {
      return false;
    }
    if (all)
    {
      LayoutBox cand = getFirstChild();
      while (cand != null)
      {
        if (!filter.test(cand))
        {
          return false;
        }
        cand = cand.getNextSibling();
      }
      return true;
    }
    return findFirstChild(filter) != null;
  }

  public final boolean isFirstSibling()
  {
    return getPrevSibling() == null;
  }

  public final boolean isLastSibling()
  {
    return getNextSibling() == null;
  }

  public final boolean isFirstVisibleChild()
  {
    return isNormalFlow() && getParent() != null && getParent().getFirstVisibleChild() == this;
  }

  public final boolean isLastVisibleChild()
  {
    return isNormalFlow() && getParent() != null && getParent().getLastVisibleChild() == this;
  }

  public final boolean hasNextSibling()
  {
    return getNextSibling() != null;
  }

  public final boolean hasPrevSibling()
  {
    return getPrevSibling() != null;
  }

  public boolean isIsolated()
  {
    return !hasNextSibling() && !hasPrevSibling();
  }

  public final LayoutBox getSibling(boolean next)
  {
    return next ? getNextSibling() : getPrevSibling();
  }

  /**
   * @return the previous (or next) fragment of this box, in the preceding (or following)
   *         container; a container (Container2) answers its adjacent container
   */
  public <B extends LayoutBox> B getAdjacentContainer(boolean previous)
  {
    return previous ? getPrevTwin() : getNextTwin();
  }

  public final LayoutBox getNextSibling()
  {
    return nextSibling;
  }

  public final LayoutBox getPrevSibling()
  {
    return previousSibling;
  }

  public final <B extends LayoutBox> B findSibling(Predicate<LayoutBox> filter, boolean startWithNext)
  {
    return startWithNext ? findNextSibling(filter) : findPrevSibling(filter);
  }

  public final <B extends LayoutBox> B findNextSibling(Predicate<LayoutBox> filter)
  {
    LayoutBox current = getNextSibling();
    while (current != null && !filter.test(current))
    {
      current = current.getNextSibling();
    }
    return (B) current;
  }

  public final <B extends LayoutBox> B findPrevSibling(Predicate<LayoutBox> filter)
  {
    LayoutBox current = getPrevSibling();
    while (current != null && !filter.test(current))
    {
      current = current.getPrevSibling();
    }
    return (B) current;
  }

  final LayoutBox getVisibleSibling(boolean next)
  {
    return next ? getNextVisibleSibling() : getPrevVisibleSibling();
  }

  public final LayoutBox getNextVisibleSibling()
  {
    return findNextSibling(box -> box.isNormalFlow());
  }

  public final LayoutBox getPrevVisibleSibling()
  {
    return findPrevSibling(box -> box.isNormalFlow());
  }

  public final <B extends LayoutBox> B findAncestor(Predicate<LayoutBox> filter)
  {
    LayoutBox cand = getParent();
    while (cand != null && !filter.test(cand))
    {
      cand = cand.getParent();
    }
    return (B) cand;
  }

  public final <B extends LayoutBox> B findAncestorOrSelf(Predicate<LayoutBox> filter, boolean self)
  {
    LayoutBox cand = self ? this : getParent();
    while (cand != null && !filter.test(cand))
    {
      cand = cand.getParent();
    }
    return (B) cand;
  }

  /**
   * The stopper is only tested on candidates that fail the filter, so a box matching both is still
   * returned.
   */
  public final <B extends LayoutBox> B findAncestorBefore(Predicate<LayoutBox> filter, boolean self, Predicate<LayoutBox> stopper)
  {
    LayoutBox cand = self ? this : getParent();
    while (cand != null && !filter.test(cand))
    {
      if (stopper.test(cand))
      {
        return null;
      }
      cand = cand.getParent();
    }
    return (B) cand;
  }

  // returns the outermost matching box below stopBox
  public final <B extends LayoutBox> B findAncestorUntil(Predicate<LayoutBox> filter, LayoutBox stopBox)
  {
    // Starts at this box itself. stopBox and everything above it are excluded, and a null stopBox
    // searches up to the root.
    LayoutBox target = null;
    LayoutBox cand = this;
    while (cand != null && cand != stopBox)
    {
      if (filter.test(cand))
      {
        target = cand;
      }
      cand = cand.getParent();
    }
    return (B) target;
  }

  /**
   * The root comes first and this box last. Example: root, parent, this gives an array of length 3
   * with this at index 2.
   */
  public final LayoutBox[] getAncestorPath()
  {
    int len = 0;
    LayoutBox el = this;
    while (el != null)
    {
      el = el.getParent();
      len++;
    }
    LayoutBox[] path = new LayoutBox[len];
    el = this;
    for (int i = len - 1; i >= 0; i--)
    {
      path[i] = el;
      el = el.getParent();
    }
    return path;
  }

  public final LayoutBox getFirstLeaf()
  {
    return findLeaf(true);
  }

  public final LayoutBox getLastLeaf()
  {
    return findLeaf(false);
  }

  /**
   * Generated containers on the way down are passed through via their first child box and never
   * become the leaf themselves. A childless box is its own leaf.
   */
  public final LayoutBox findLeaf(boolean first)
  {
    LayoutBox leaf = getEdgeChild(first);
    if (leaf != null)
    {
      LayoutBox child = leaf.getEdgeChild(first);
      while (child != null)
      {
        if (child.isGenerated())
        {
          child = ((Container2) child).getFirstChildBox();
        }
        else
        {
          leaf = child;
          child = leaf.getEdgeChild(first);
        }
      }
      return leaf;
    }
    return this;
  }

  /**
   * Depth-first, pre-order search. With `first` false it starts at the last child and walks to
   * previous siblings, so it finds the last match in document order.
   */
  public final LayoutBox findDescendant(Predicate<LayoutBox> filter, boolean self, boolean first)
  {
    if (self && filter.test(this))
    {
      return this;
    }
    LayoutBox child = getEdgeChild(first);
    while (child != null)
    {
      LayoutBox desc = child.findDescendant(filter, true, first);
      if (desc != null)
      {
        return desc;
      }
      child = child.getSibling(first);
    }
    return null;
  }

  /**
   * Same walk as findDescendant, returning the first non-null value the function yields.
   */
  public final <R> R findDescendantValue(Function<LayoutBox, R> filterFunction, boolean self, boolean first)
  {
    if (self)
    {
      R value = filterFunction.apply(this);
      if (value != null)
      {
        return value;
      }
    }
    LayoutBox child = getEdgeChild(first);
    while (child != null)
    {
      R value = child.findDescendantValue(filterFunction, true, first);
      if (value != null)
      {
        return value;
      }
      child = child.getSibling(first);
    }
    return null;
  }

  /**
   * A childless ancestor returns false at once. A box is never its own descendant.
   */
  public final boolean isDescendantOf(LayoutBox ancestor)
  {
    if (ancestor != null && ancestor.hasChildren())
    {
      LayoutBox current = getParent();
      while (current != null)
      {
        if (current == ancestor)
        {
          return true;
        }
        current = current.getParent();
      }
    }
    return false;
  }

  /**
   * Links `twin` directly before this box in the twin chain. Throws if `twin` is already linked. A
   * new range keeps `twin`, the end without a previous twin, as first (see getTwinHead) and this box as
   * last, with a count of 2. The range's first entry moves only when this box was the first twin.
   */
  public final void addTwin(LayoutBox twin)
  {
    if (twin.nextTwin != null || twin.prevTwin != null)
    {
      throw new IllegalArgumentException("box has already twins");
    }
    if (twinRange == null)
    {
      twinRange = new BoxRange();
      twinRange.first = twin;
      twinRange.last = this;
      twinRange.count = 2;
    }
    else if (prevTwin == null)
    {
      twinRange.first = twin;
      twinRange.count++;
    }
    else
    {
      twinRange.count++;
    }
    twin.twinRange = twinRange;

    if (prevTwin != null)
    {
      prevTwin.nextTwin = twin;
      twin.prevTwin = prevTwin;
    }
    twin.nextTwin = this;
    prevTwin = twin;

    // Adding at the start keeps the rule that the first twin owns every shared key and the clear
    // context.
    if (twin.prevTwin == null)
    {
      // the new twin is the first one: it takes over the shared data
      LayoutDataKey[] sharedKeys = LayoutDataKey.sharedKeys;
      for (int i = 0; i<sharedKeys.length; i++)
      {
        moveProperty(sharedKeys[i], twin);
      }
      if (clearContext != null)
      {
        transferTwin(this, twin);
      }
    }
  }

  /**
   * Links `twin` directly after this box. Throws if `twin` is already linked. The first twin
   * stays the same, so shared data does not move.
   */
  public final void insertTwin(LayoutBox twin)
  {
    if (twin.nextTwin != null || twin.prevTwin != null)
    {
      throw new IllegalArgumentException("box has already twins");
    }
    if (twinRange == null)
    {
      twinRange = new BoxRange();
      twinRange.first = this;
      twinRange.last = twin;
      twinRange.count = 2;
    }
    else if (nextTwin == null)
    {
      twinRange.last = twin;
      twinRange.count++;
    }
    else
    {
      twinRange.count++;
    }
    twin.twinRange = twinRange;

    if (nextTwin != null)
    {
      nextTwin.prevTwin = twin;
      twin.nextTwin = nextTwin;
    }
    twin.prevTwin = this;
    nextTwin = twin;
  }

  /**
   * No-op for an unlinked box. When only two twins remain, removing either one clears the shared
   * range and detaches the survivor from it, so the survivor reports itself as first and last twin
   * with a count of 1.
   */
  private void removeTwin()
  {
    if (prevTwin == null && nextTwin == null)
    {
      return;
    }
    if (twinRange.first == this) // removing the first twin
    {
      if (nextTwin.nextTwin != null)
      {
        twinRange.first = nextTwin;
        twinRange.count--;
      }
      else
      {
        twinRange.last = null;
        twinRange.first = null;
        twinRange.count = 0;
        nextTwin.twinRange = null;
      }
    }
    else if (twinRange.last == this) // removing the last twin
    {
      if (prevTwin.prevTwin != null)
      {
        twinRange.last = prevTwin;
        twinRange.count--;
      }
      else
      {
        twinRange.last = null;
        twinRange.first = null;
        twinRange.count = 0;
        prevTwin.twinRange = null;
      }
    }
    else
    {
      twinRange.count--;
    }
    // Keep both neighbours before unlinking; `previous` tells afterwards whether this was the first
    // twin, and `next` receives the shared data.
    LayoutBox previous = prevTwin;
    LayoutBox next = nextTwin;
    twinRange = null;
    if (prevTwin != null)
    {
      prevTwin.nextTwin = nextTwin;
    }
    if (nextTwin != null)
    {
      nextTwin.prevTwin = prevTwin;
    }
    prevTwin = null;
    nextTwin = null;

    if (previous == null)
    {
      // the first twin was removed:
      // move all shared data to its successor, the new first twin
      LayoutDataKey[] sharedKeys = LayoutDataKey.sharedKeys;
      for (int i = 0; i<sharedKeys.length; i++)
      {
        moveProperty(sharedKeys[i], next);
      }
      if (clearContext != null)
      {
        transferTwin(this, next);
      }
    }
  }

  public final <B extends LayoutBox> B getTwin(boolean next)
  {
    return next ? (B) nextTwin : (B) prevTwin;
  }

  public final boolean hasTwin()
  {
    return nextTwin != null || prevTwin != null;
  }

  public final boolean isFirstTwin()
  {
    return prevTwin == null;
  }

  public final boolean isLastTwin()
  {
    return nextTwin == null;
  }

  public final <B extends LayoutBox> B getPrevTwin2()
  {
    return (B) prevTwin;
  }

  public final boolean hasPrevTwin()
  {
    return prevTwin != null;
  }

  public final <B extends LayoutBox> B getNextTwin2()
  {
    return (B) nextTwin;
  }

  public final boolean hasNextTwin()
  {
    return nextTwin != null;
  }

  /**
   * Without a twin range the box stands alone and is its own first and last twin.
   */
  public final <B extends LayoutBox> B getLastTwin()
  {
    return twinRange != null ? (B) twinRange.last : (B) this;
  }

  public final <B extends LayoutBox> B getFirstTwin()
  {
    return twinRange != null ? (B) twinRange.first : (B) this;
  }

  /**
   * A box without twins counts as a set of one.
   */
  public final int getTwinCount()
  {
    return twinRange != null ? twinRange.count : 1;
  }

  /**
   * False for the box itself, for null, and for boxes without a twin range.
   */
  public final boolean isSameTwinSet(LayoutBox box)
  {
    return twinRange != null && box != null && box.twinRange == twinRange && box != this;
  }

  /**
   * Declaration order is the order of severity that updateLayoutState relies on.
   */





  final public boolean isMarginArea() {
    return (flags & BoxType2.MARGIN_AREA_BITS) != 0;
  }
  final public boolean isInlineContainer() {
    return (flags & BoxType2.INLINE_CONTAINER_BITS) != 0;
  }
  final public boolean isFragment() {
    return (flags & BoxType2.FRAGMENT_BITS) != 0;
  }
  final public boolean isNonMargin() {
    return (flags & BoxType2.NON_MARGIN_BITS) != 0;
  }
  final public boolean isGeneratedContent() {
    return hasRuleTableRowGroup() && ((RowGroupBox)this).isSpecialGroup();
  }
  final public boolean isBubbleArea() {
    return isPageMarginType(CSSMarginRuleImpl.PageMarginType.RO_AT_BUBBLE_AREA);
  }
  final public boolean isPageMarginType(CSSMarginRuleImpl.PageMarginType rgs) {
    return isPageMargin() && ((PageMarginBox)this).getPageMarginType() == rgs;
  }
  /**
   * These tests compare boxFlags with one type's bit, so they hold only when no other bit is set.
   * The group tests (flexOrGrid, textTypes, leafTypes) use a mask instead.
   */
  final public boolean isViewRoot2() {
    return boxFlags ==BoxType.VIEW_ROOT.bit;
  }
  public final boolean isPage() {
    return boxFlags ==BoxType.PAGE.bit;
  }
  final public boolean isUndividableContainer() {
    return boxFlags ==BoxType.UNDIVIDABLE_CONTAINER.bit;
  }
  public final boolean isPageFloat2() {
    return boxFlags ==BoxType.PAGE_FLOAT.bit;
  }
  public final boolean isSidenote() {
    return boxFlags ==BoxType.SIDENOTE.bit;
  }
  public final boolean isBlock2() {
    return boxFlags ==BoxType.BLOCK.bit;
  }
  public final boolean isTable2() {
    return boxFlags ==BoxType.TABLE.bit;
  }
  public final boolean isTableRowGroup() {
    return boxFlags ==BoxType.TABLE_ROW_GROUP.bit;
  }
  public final boolean isTableRow() {
    return boxFlags ==BoxType.TABLE_ROW.bit;
  }
  public final boolean isFastTable2() {
    return boxFlags ==BoxType.FAST_TABLE.bit;
  }
  public final boolean isFlex() {
    return boxFlags ==BoxType.FLEX.bit;
  }
  public final boolean isFlexContainer() {
    return boxFlags ==BoxType.FLEX.bit;
  }
  public final boolean isFlexOrGrid() {
    return (boxFlags & BoxType.flexOrGrid) !=0;
  }
  public final boolean isGrid() {
    return boxFlags ==BoxType.GRID.bit;
  }
  public final boolean isGridContainer() {
    return boxFlags ==BoxType.GRID.bit;
  }
  /** A grid container: its grid areas size its absolutely positioned children. */
  public final boolean isSizingContext() {
    return isGridContainer();
  }
  /** A flex or grid container: it aligns the static position of its absolutely positioned children. */
  public final boolean isAlignmentContext() {
    return isFlexOrGrid();
  }
  public final boolean isMultiColumn() {
    return boxFlags ==BoxType.MULTI_COLUMN.bit;
  }
  public final boolean isRegion() {
    return boxFlags ==BoxType.REGION.bit;
  }
  public final boolean isInline2() {
    return boxFlags ==BoxType.INLINE.bit;
  }
  public final boolean isInlineDelegate() {
    return boxFlags ==BoxType.INLINE_DELEGATE.bit;
  }
  public final boolean isTextType() {
    return (boxFlags & BoxType.textTypes) !=0;
  }
  public final boolean isGeneratedText() {
    return boxFlags ==BoxType.GENERATED_TEXT.bit;
  }
  public final boolean isEmpty() {
    return boxFlags ==BoxType.EMPTY.bit;
  }
  public final boolean isLeafType() {
    return (boxFlags & BoxType.leafTypes) !=0;
  }
  /**
   * Plain inline boxes (isInline2) are not included, only text types and inline delegates.
   */
  public final boolean isInlineLevel2() {
    return isTextType() || isInlineDelegate();
  }
  public final boolean isLayouted() {
    return getLayoutState() == LayoutState.LAYOUTED;
  }

  /**
   * Invalidates this box and passes the change on. With siblings true the target state is
   * NEED_STYLE, otherwise NEED_LAYOUT. Nothing happens unless the state gets worse (LAYOUTED, then
   * NEED_LAYOUT, then NEED_STYLE), so a repeated or weaker call is a no-op. Propagation up the
   * tree stops at the first ancestor that is already at least as invalid. The parent flag tells
   * whether tree semantics continue upward.
   */
  private void updateLayoutState(final boolean siblings, final boolean parent) {
    final LayoutState maxState = siblings ? LayoutState.NEED_STYLE : LayoutState.NEED_LAYOUT;
    // Nur bei einer Verschlechterung des Zustands wird invalidiert und nach oben weitergegeben
    if (getLayoutState() == LayoutState.NEED_LAYOUT && maxState == LayoutState.NEED_STYLE || getLayoutState() == LayoutState.LAYOUTED && maxState != LayoutState.LAYOUTED) {
      getLayoutContext().statistics.invalidations++;
      invalidate();
      resetBoxState(maxState==LayoutState.NEED_STYLE);
      if (maxState == LayoutState.NEED_STYLE) {
        clearBoxInfo();
        clearFlag(BoxFlag.PAGE_NAME_COMPUTED);
      }
      // The state is set before any other box is touched. A call that comes back to this box,
      // through a sidenote owner or the parent, finds the new state and returns, so the cycle
      // ends.
      setLayoutState(maxState);

      if (isPageFloatAnchor()) {
        final PageFloat pageFloat = ((PageFloatAnchor)this).getPageFloat();
        if (pageFloat != null) {
          pageFloat.relocateToAnchor();
        }
      }
      if (isFlexItemBox()) {
        FlexItem flexbox = (FlexItem)this;
        if (flexbox.getContainerOfType(FlexItem.LayoutPhase.S6_LAYOUT_FINISHED)) {
          flexbox.resetLayout();
        }
      }
      if (getSidenoteOwnerData() != null) {
        final LayoutBox owner = getSidenoteOwnerData().getParent();
        // The owner != this check keeps a box that is its own sidenote parent from invalidating
        // itself again.
        if (owner != null && owner != this) {
          if (maxState == LayoutState.NEED_LAYOUT) {
            owner.invalidateLayoutSelf();
          }
          else
          if (maxState == LayoutState.NEED_STYLE) {
            if (parent) {
              owner.invalidateStyleTree();
            }
            else {
              owner.invalidateStyleSelf();
            }
          }
        }
      }
      final LayoutBox parentBox = getParent();
      if (parentBox != null) {
        // Precedence is (parent && generated && parent not view root) || NEED_LAYOUT. A generated
        // box under a tree-style call therefore only forces its parent to lay out again, unless
        // the parent is the view root.
        if (parent && isGenerated() && !parentBox.isViewRoot() || maxState == LayoutState.NEED_LAYOUT) {
          parentBox.invalidateLayoutSelf();
        }
        else
        if (maxState == LayoutState.NEED_STYLE) {
          if (parent) {
            parentBox.invalidateStyleTree();
          }
          else {
            parentBox.invalidateStyleSelf();
          }
        }
      }
      // A nested view root passes its invalidation to the owner box of its inner element in the
      // enclosing tree.
      if (isViewRoot()) {
        final InnerXhtmlElement innerElement = ((ViewRoot)this).getInnerElement();
        if (innerElement != null) {
          if (isStyleDependent()) {
            innerElement.getPageContext().invalidateStyleTree();
          }
          else {
            innerElement.getPageContext().invalidateLayoutSelf();
          }
        }
      }
    }
  }

  /**
   * Sets the state directly, with no invalidate(), no state reset and no propagation to the
   * parent.
   */
  final public void invalidateStyle() {
    setLayoutState(LayoutState.NEED_STYLE);
  }

  /**
   * Unlike invalidateLayoutSelf, this sets the state directly and can lower it from NEED_STYLE to
   * NEED_LAYOUT. It never propagates to the parent.
   */
  final public void invalidateLayout() {
    if (isStyleDependent()) {
      detachFromContext();
    }
    setLayoutState(LayoutState.NEED_LAYOUT);
  }

  /**
   * The context is told only on a real change, so the box is queued as an update candidate once
   * per transition to LAYOUTED.
   */
  final public void markLayouted() {
    if (!isLayouted()) {
      detachFromContext();
    }
    setLayoutState(LayoutState.LAYOUTED);
    invalidate();

    final FloatFormatter fer = getFloatFormatter();
    if (fer != null) {
      fer.reset();
    }
    updateTreeIndex();
  }

  /**
   * Reports the change to the view root and empties the cached style; the cache object itself is
   * kept.
   */
  private void detachFromContext() {
    getLayoutContext().getUpdateQueue().addCandidate(this);
    if (cachedStyle != null) {
      cachedStyle.clear();
    }
  }

  final public void invalidateStyleTree() {
    updateLayoutState(true, true);
  }

  final public void invalidateStyleSelf() {
    updateLayoutState(true, false);
  }

  /**
   * The children's calls also reach this box, which is already NEED_STYLE, so they stop there and
   * the walk stays linear.
   */
  final public void invalidateStyleRecursive() {
    invalidateStyleTree();
    LayoutBox next = getFirstChild();
    while (next != null) {
      next.invalidateStyleRecursive();
      next = next.getNextSibling();
    }
  }

  /**
   * A depth of 1, 0 or less invalidates only this box; a depth of 2 adds the direct children.
   */
  final public void invalidateStyleDepth(final int depth) {
    invalidateStyleTree();
    if (depth > 1) {
      final int childDepth = depth - 1;
      LayoutBox next = getFirstChild();
      while (next != null) {
        next.invalidateStyleDepth(childDepth);
        next = next.getNextSibling();
      }
    }
  }

  final public void invalidateLayoutSelf() {
    updateLayoutState(false, true);
  }

  final public void invalidateLayoutRecursive() {
    invalidateLayoutSelf();
    LayoutBox child = getFirstChild();
    while (child != null) {
      child.invalidateLayoutRecursive();
      child = child.getNextSibling();
    }
  }

  final public void invalidateLayoutDepth(final int depth) {
    invalidateLayoutSelf();
    if (depth > 1) {
      final int childDepth = depth - 1;

      LayoutBox child = getFirstChild();
      while (child != null) {
        child.invalidateLayoutDepth(childDepth);
        child = child.getNextSibling();
      }
    }
  }

  /**
   * Calls every ancestor explicitly. This also reaches ancestors above one that was already
   * invalid, where updateLayoutState alone would stop.
   */
  final public void invalidateLayoutUpward() {
    LayoutBox next = this;
    do {
      next.invalidateLayoutSelf();
      next = next.getParent();
    } while (next != null);
  }

  /**
   * Acts only when this box is in a worse state than its parent, and raises the parent to match
   * this box's own state.
   */
  final public void invalidateNeighbour() {
    final LayoutBox parent = getParent();
    if (parent != null) {
      final boolean needStyleUpdate = isStyleDependent() && !parent.isStyleDependent();
      final boolean needLayoutUpdate = !isLayouted() && parent.isLayouted();
      if (needStyleUpdate || needLayoutUpdate) {
        if (isGenerated() && !parent.isViewRoot() || getLayoutState() == LayoutState.NEED_LAYOUT) {
          parent.invalidateLayoutSelf();
        }
        else
        if (getLayoutState() == LayoutState.NEED_STYLE) {
          parent.invalidateStyleTree();
        }
      }
    }
  }

  private void setLayoutState(final LayoutState st) {
    layoutState = st;
  }

  private LayoutState getLayoutState() {
    return layoutState;
  }

  public final void setHasBeenSplit(final boolean split) {
    setFlagValue(BoxFlag.HAS_BEEN_SPLIT, split);
  }

  public final boolean hasBeenSplit() {
    return hasFlag(BoxFlag.HAS_BEEN_SPLIT);
  }

  /**
   * A continuation with a previous twin shares the style of its twin head. The range is created lazily
   * and cached until cleared.
   */
  public ReferencedRange getStyleInfo() {
    if (isContinuation() && hasPrevTwin()) {
      return getTwinHead().getStyleInfo();
    }
    if (isPageFloatAnchor()) {
      // Der Style eines Ankers liegt beim page-float
      return ((PageFloatAnchor) this).getPageFloat().getStyleInfo();
    }
    if (cachedStyle == null) {
      cachedStyle = getLayoutContext().getContextRangeFactory().createRange(this);
    }

    return cachedStyle;
  }

  public boolean hasStyleInfo() {
    if (isContinuation() && hasPrevTwin()) {
      return getTwinHead().hasStyleInfo();
    }
    return cachedStyle != null;
  }

  /**
   * The cache is dropped only for boxes with a parent; a parentless box keeps it. The parent's
   * range is then emptied but not dropped.
   */
  final public void clearStyleInfo() {
    if (isContinuation() && hasPrevTwin()) {
      getTwinHead().clearStyleInfo();
    }
    else
    if (getParent() != null) {
      cachedStyle = null;
      getParent().releaseStyleInfo();
    }
  }

  /**
   * Empties the cached range in place; hasStyleInfo() stays true afterwards.
   */
  final public void releaseStyleInfo() {
    if (isContinuation() && hasPrevTwin()) {
      getTwinHead().releaseStyleInfo();
    }
    else {
      if (cachedStyle != null) {
        cachedStyle.clear();
      }
    }
  }

  final public ViewRoot getLayoutContext() {
    return layoutContext;
  }

  final public com.dallator.css.dom.declarations.ValueFactoryImpl getSettings() {
    return layoutContext.getModel().getValueContext();
  }

  final public Log getLog() {
    return layoutContext.log;
  }

  final public LengthFactory getContextLengthFactory() {
    return layoutContext.lengthFactory;
  }

  final public com.dallator.xml.core.view.events.HitIndex getFormatter() {
    return layoutContext.hitIndex;
  }

  final public StyleResolver getContextStyleResolver() {
    return layoutContext.styleResolver;
  }

  final public BoxTreeBuilder getContextBoxTreeBuilder() {
    return layoutContext.boxTreeBuilder;
  }

  final public FormatterFactory getContextFormatterFactory() {
    return layoutContext.formatterFactory;
  }

  final public com.dallator.xml.core.view.layout.hover.HoverManager getContextHoverManager() {
    return layoutContext.hoverManager;
  }

  final public com.dallator.xml.core.view.layout.hover.HrefGroup getContextHrefGroup() {
    return layoutContext.hrefGroup;
  }

  final public com.dallator.xml.core.view.pseudocontent.CounterReferenceResolver getContextCounterReferenceResolver() {
    return layoutContext.counterReferenceResolver;
  }

  final public com.dallator.xml.core.view.pseudocontent.TargetTextResolver getContextTargetTextResolver() {
    return layoutContext.targetTextResolver;
  }

  final public com.dallator.xml.core.view.layout.hover.ReplacedElementHover getContextReplacedElementHover() {
    return layoutContext.replacedElementHover;
  }

  final public HitTester getContextHitTester() {
    return layoutContext.hitTester;
  }


  final public InlineWhiteSpaceCollapser getContextInlineWhiteSpaceCollapser() {
    return layoutContext.whiteSpaceCollapser;
  }


  final public com.dallator.xml.core.util.FontContext getContextFontContext() {
    return layoutContext.getFontContext();
  }

  final public com.dallator.xml.core.util.FontFaceRegistry getContextFontFaceRegistry() {
    return layoutContext.getFontFaceRegistry();
  }

  final public FlowLayout getEventBus() {
    return layoutContext.flowLayout;
  }

  final public FlexAlignmentResolver getContextFlexAlignmentResolver() {
    return layoutContext.flexAlignmentResolver;
  }


  final public ContentWidthCalculator getContextContentWidthCalculator() {
    return layoutContext.contentWidthCalculator;
  }

  final public PagePositioner getContextPagePositioner() {
    return layoutContext.pagePositioner;
  }

  final public GeneratedContent getContextGeneratedContent() {
    return layoutContext.generatedContent;
  }

  final public com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory getContextReplacedElementFactory() {
    return layoutContext.replacedElementFactory;
  }

  final public LayoutEngine getContextLayoutEngine() {
    return layoutContext.layoutEngine;
  }

  final public com.dallator.xml.core.view.adoption.FragmentBreaker getContextFragmentBreaker() {
    return layoutContext.fragmentBreaker;
  }

  final public com.dallator.xml.core.view.hyphenation.HyphenationProperties getContextHyphenationProperties() {
    return layoutContext.hyphenationProperties;
  }

  final public com.dallator.xml.core.view.caret.CaretPositioner getColumnManager() {
    return layoutContext.caretPositioner;
  }

  final public com.dallator.xml.core.view.caret.CompositeHighlighter getContextCompositeHighlighter() {
    return layoutContext.compositeHighlighter;
  }

  final public com.dallator.xml.core.util.BubbleStyleSheet getContextBubbleStyleSheet() {
    return layoutContext.getBubbleStyleSheet();
  }

  final public com.dallator.xml.core.view.bubble.BubbleRenderer getContextBubbleRenderer() {
    return layoutContext.bubbleRenderer;
  }


  final public com.dallator.xml.core.view.layout.text.RangeFactory getContextRangeFactory() {
    return layoutContext.rangeFactory;
  }
  final public com.dallator.xml.core.util.BoxLocator getContextBoxLocator() {
    return layoutContext.getBoxLocator();
  }

  final public TextHelper getContextTextHelper() {
    return layoutContext.textHelper;
  }

  final public com.dallator.xml.core.view.liststyle.ListItemLayout getContextListItemLayout() {
    return layoutContext.listItemLayout;
  }

  final public com.dallator.xml.core.view.table2.TableBorderPainter getContextTableBorderPainter() {
    return layoutContext.tableBorderPainter;
  }

  final public com.dallator.xml.core.view.grid.GridTemplateResolver getContextGridTemplateResolver() {
    return layoutContext.gridTemplateResolver;
  }

  final public com.dallator.xml.core.view.running.RunningElementResolver getContextRunningElementResolver() {
    return layoutContext.runningElementResolver;
  }

  final public com.dallator.xml.core.view.flow.FlowRegionResolver getContextFlowRegionResolver() {
    return layoutContext.flowRegionResolver;
  }

  final public com.dallator.xml.core.view.pagefloat.FloatLayouter getContextFloatLayouter() {
    return layoutContext.floatLayouter;
  }

  final public com.dallator.xml.core.view.page.FootnoteLayout getContextFootnoteLayout() {
    return layoutContext.footnoteLayout;
  }

  final public com.dallator.xml.core.view.sidenote.SidenoteFloatHandler getContextSidenoteFloatHandler() {
    return layoutContext.sidenoteFloatHandler;
  }

  final public com.dallator.xml.core.view.page.ContinuationSearch getContextContinuationSearch() {
    return layoutContext.continuationSearch;
  }

  final public com.dallator.xml.core.view.counterstyle.CounterStyleRegistry getContextCounterStyleRegistry() {
    return layoutContext.counterStyleRegistry;
  }

  final public com.dallator.xml.core.view.pseudocontent.ContentRefManager getContextContentRefManager() {
    return layoutContext.contentRefManager;
  }

  final public com.dallator.xml.core.view.counter.PageCounterManager getContextPageCounterManager() {
    return layoutContext.pageCounterManager;
  }

  final public com.dallator.xml.core.view.stringset.StringSetManager getContextStringSetManager() {
    return layoutContext.stringSetManager;
  }

  public final com.dallator.xml.core.view.comments.CommentListHolder getCommentsModel() {
    return layoutContext.getCommentListHolder();
  }

  public final com.dallator.xml.core.view.changes.EditDisplayFormatter getChangesModel() {
    return layoutContext.getEditDisplayFormatter();
  }

  final public WhitespaceRules getContextWhitespaceRules() {
    return layoutContext.whitespaceRules;
  }

  final public com.dallator.xml.core.view.events2.MarkerPainter getContextMarkerPainter() {
    return layoutContext.markerPainter;
  }

  final public com.dallator.util.awt.PixelSnapper getContextPixelSnapper() {
    return layoutContext.getPixelSnapper();
  }

  final public com.dallator.xml.core.view.image.GradientFactory getContextGradientFactory() {
    return layoutContext.gradientFactory;
  }

  final public com.dallator.xml.core.view.background.ShapeFactory getContextShapeFactory() {
    return layoutContext.shapeFactory;
  }

  final public com.dallator.xml.core.view.background.BorderPainter getContextBorderPainter() {
    return layoutContext.borderPainter;
  }

  final public com.dallator.xml.core.view.background.BackgroundPainter getContextBackgroundPainter() {
    return layoutContext.backgroundPainter;
  }

  final public com.dallator.xml.core.view.decoration.DecoratedTextLayout getContextDecoratedTextLayout() {
    return layoutContext.decoratedTextLayout;
  }

  final public BoxFlags getContextBoxFlags() {
    return layoutContext.boxFlags;
  }

  final public com.dallator.xml.core.view.effect.ViewPainter getSectionManager() {
    return layoutContext.viewPainter;
  }

  final public com.dallator.xml.core.view.page.ColorSwatchPainter getContextColorSwatchPainter() {
    return layoutContext.colorSwatchPainter;
  }

  final public com.dallator.xml.core.view.page.BreakIndicatorPainter getContextBreakIndicatorPainter() {
    return layoutContext.breakIndicatorPainter;
  }

  final public com.dallator.xml.core.view.events.LayoutUpdater getContextLayoutUpdater() {
    return layoutContext.layoutUpdater;
  }

  final public com.dallator.xml.core.view.events.EventDispatcher getContextEventDispatcher() {
    return layoutContext.eventDispatcher;
  }

  final public BoxListenerList getContextBoxListenerList() {
    return layoutContext.boxListeners;
  }

  final public RectangleListenerList getContextRectangleListenerList() {
    return layoutContext.rectangleListeners;
  }

  final public boolean isDetached() {
    return hasFlag(BoxFlag.IS_DETACHED);
  }

  /**
   * Walks from the twin tail back to the head, so every twin of the chain is detached.
   */
  final public void detachChain() {
    LayoutBox next = getTwinTail2();
    do {
      final LayoutBox nextTwin = next.getNextBox2();
      next.detachFromParent();
      next = nextTwin;
    } while (next != null);
  }


  /**
   * Climbs while the parent allows skipping it for this box. The highest such ancestor is detached
   * together with this box.
   */
  final public void detachFromParent() {
    LayoutBox next = this;
    while (next.getParent() != null && next.getParent().canSkipAncestor(this)) {
      next = next.getParent();
    }
    detachBox(next);
  }
  /**
   * Detaches el and its whole subtree. The IS_DETACHED check makes a second call a no-op, so the
   * counters below are never decremented twice for one box.
   */
  private static void detachBox(final LayoutBox el) {
    if (el.hasFlag(BoxFlag.IS_DETACHED)) {
      return;
    }
    // Kinder zuerst, vom letzten zum ersten
    LayoutBox child = el.getLastChild();
    while (child != null) {
      // The previous sibling is read before the recursive call, because detaching the child
      // unlinks it from its siblings.
      final LayoutBox previous = child.getPrevSibling();
      detachBox(child);
      child = previous;
    }

    // A view root has its children detached but is itself never unregistered, counted down or
    // flagged.
    if (el.isViewRoot()) {
      return;
    }
    final ViewRoot boxes = el.getLayoutContext();

    if (el.isGeneratedNbsp()) {
      final LayoutBox scrollBox = el.findNearestScrollBox();
      if (scrollBox != null) {
        scrollBox.getInlineFormattingData().setValid(false);
      }
    }

    if (el.isFlexItemBox()) {
      final FlexItem flexbox = (FlexItem)el;
      final FlexLine line = flexbox.getLine();
      if (line != null) {
        line.removeItem(flexbox);
      }
    }
    else
    if (el.isPageFloatAnchor()) {
      final PageFloatAnchor anchor = (PageFloatAnchor) el;
      final PageFloat pageFloat = anchor.getPageFloat();
      if (pageFloat != null) {
        pageFloat.setBubbleData((PageFloatAnchor) null);
        anchor.setPageFloat((PageFloat) null);
      }
    }
    else
    if (el.isPageFloat()) {
      final PageFloat pageFloat = (PageFloat)el;
      final PageFloatAnchor anchor = pageFloat.getAnchor();
      if (anchor != null) {
        anchor.setPageFloat((PageFloat) null);
        pageFloat.setBubbleData((PageFloatAnchor) null);
      }
    }
    else
    if (el.isFloated()) {
      final FloatFormatter parentFloatFormatter = el.getParent().getOrCreateFloatFormatter();
      if (parentFloatFormatter != null) {
        parentFloatFormatter.addLineBox((FloatBox)el);
      }
    }

    // Verknüpfung zwischen Fussnote und Fussnotenaufruf lösen
    if (!el.hasTwin()) {
      final BoxLink footnoteBody = (BoxLink)el.getProperty(LayoutDataKey.FOOTNOTE_BODY_DATA);
      if (footnoteBody != null) {
        final FootnoteHolder call = footnoteBody.getBoxLink();
        if (call != null) {
          call.setOwner(null);
          footnoteBody.setBoxLink(null);
        }
      }
    }
    if (!el.hasTwin()) {
      final FootnoteHolder call = (FootnoteHolder)el.getProperty(LayoutDataKey.FOOTNOTE_CALL_DATA);
      if (call != null) {
        final BoxLink footnoteBody = call.getOwner();
        if (footnoteBody != null) {
          footnoteBody.setBoxLink(null);
          call.setOwner(null);
        }
      }
    }

    // Eine zugeordnete Sidenote wird mit entfernt
    if (el.isSidenoteOwner()) {
      final SidenoteBox meta = el.getSidenoteOwnerData();
      if (meta != null) {
        final LayoutBox owner = meta.getParent();
        if (owner != null) {
          // Both links are cleared before owner.detachChain(). The owner's own detach then finds a
          // null parent and does not come back to this box.
          meta.setParent((LayoutBox) null);
          final SidenoteBox ownerMeta = owner.getSidenoteOwnerData();
          if (ownerMeta != null) {
            ownerMeta.setParent((LayoutBox) null);
          }
          owner.detachChain();
          owner.setSidenoteData((Sidenote)null);
        }
      }
    }

    if (el == boxes.currentBox) {
      boxes.currentBox = null;
    }
    if (boxes.boxesById != null) {
      boxes.boxesById.remove(Integer.valueOf(el.boxId));
    }
    boxes.unregisterBox(el);
    // the box leaves the scopes (counters, named strings) it entered
    boxes.getHoverManager().clearHover(el);

    el.setProperty(LayoutDataKey.FLOAT_FORMATTER, (Object)null);

    el.clearBackgroundLayers();
    el.clearAnchorMarkerData();
    el.clearStyleInfo();
    el.clearReplacedElementData();

    boxes.getFormatter().unregister(el);
    // Read before removeFromParent so that the footnote count is based on the state before
    // removal.
    final boolean hadTwin = el.hasTwin();
    el.removeFromParent(true);
    boxes.boxCount--;
    boxes.boxCountsByType[el.getBoxType().ordinal()]--;

    if (el.isFootnoteCall() && !hadTwin)
      boxes.footnoteCallCount--;

    // The flag is set last; a re-entrant call during the steps above would still run them.
    el.setFlag(BoxFlag.IS_DETACHED);
  }

  @Override
  public final int compareTo(final LayoutBox second) {
    return LayoutComparators.forwardOrder.compare(this, second);
  }

  public final int compareToByOrder(final LayoutBox second) {
    return LayoutComparators.documentOrder.compare(this, second);
  }

  public final int compareToByLayout(final LayoutBox second) {
    return com.dallator.xml.core.view.events.DocumentOrder.compare(this, second);
  }

  public final boolean isInFlow() {
    return getContextWhitespaceRules().isWhitespaceSignificant(this);
  }

  public final boolean isInPaginationFlow() {
    return getContextWhitespaceRules().isCollapsible(this);
  }

  /**
   * Only an anonymous inline box that has an element but no content can count. With children it
   * depends on the pagination flow, without children on the shape.
   */
  public final boolean isCollapsibleSpace() {
    if (getElement() != null && !hasContent() && isAnonymous() && isInline2()) {
      if (hasChildren()) {
        return !isInPaginationFlow();
      }
      return !hasShape();
    }
    return false;
  }

  public final boolean isGeneratedNbsp() {
    return hasFlag(BoxFlag.IS_GENERATED_NBSP);
  }

  public final int getBoxId() {
    return boxId;
  }
  public final boolean isBoxType(final int typeId) {
    return getBoxId() == typeId;
  }
  /**
   * An empty argument list gives false.
   */
  public final boolean isAnyBoxType(final int... boxIds) {
    for (final int boxId : boxIds) {
      if (isBoxType(boxId)) {
        return true;
      }
    }
    return false;
  }
  @Override
  public String toString() {
    String nodeText = "null";
    final StringBuilder builder = new StringBuilder(ClassNames.shortName(getClass()));
    if (isColumn() && ((ColumnBox)this).isSpanning()) {
      builder.append("(Spanner)");
    }
    final Node node = getNode();
    if (node != null) {
      // Line breaks are collapsed to one space so the output stays on one line. Without a node the
      // text is "null".
      nodeText = node.toString().replaceAll("[\r\n]+", " ");
    }
    if (!isContentContainer()) {
      builder.append(" > ").append(nodeText);
    }
    if(hasAnyPseudoClass()) {
      builder.append(':').append(getPseudoCombination().toString());
    }
    builder.append(" [id: ").append(boxId).append(']');
    return builder.toString();
  }

  // ---- names the layout passes use for the state above

  public final boolean isBlockContainer() {
    return (flags & BoxType2.BLOCK_CONTAINER_BITS) != 0;
  }

  public boolean isPageBox() {
    return isPage2();
  }

  public final boolean isPageMarginBox() {
    return isPageMargin();
  }

  public final boolean isTableBox() {
    return flags == BoxType2.TABLE.bit;
  }

  public final boolean isFloat() {
    return isFloated();
  }

  public final boolean isTextBox() {
    return isTextType();
  }

  public final boolean isInlineText() {
    return isTextType();
  }

  /** A run of text (tagged as its paragraph's content). */
  public final boolean isTextRun() {
    return isTextType();
  }

  /** A block container whose content is inline: tagged as a paragraph. */
  public final boolean isParagraph() {
    return isBlockContainer() && hasInlineChildren();
  }

  public final ReplacedElement getReplacedElement() {
    return isReplacedElement() ? getReplacedElementData().getReplacedElement() : null;
  }

  public final LengthValue getWidthValue() {
    return getWidthLength();
  }

  public final LengthValue getHeightValue() {
    return getHeightLength();
  }

  public final LengthValue getMinWidthValue() {
    return getMinWidthLength();
  }

  public final LengthValue getMaxWidthValue() {
    return getMaxWidthLength();
  }

  public final LengthValue getMinHeightValue() {
    return getMinHeightLength();
  }

  public final LengthValue getMaxHeightValue() {
    return getMaxHeightLength();
  }

  public final LengthValue getTopValue() {
    return getTopLength();
  }

  public final LengthValue getBottomValue() {
    return getBottomLength();
  }

  public final LengthValue getLeftValue() {
    return getLeftLength();
  }

  public final LengthValue getRightValue() {
    return getRightLength();
  }

  /** The inset on the given axis: left/right when horizontal, else top/bottom; start is left/top. */
  public final LengthValue getInsetValue(boolean horizontal, boolean start) {
    return horizontal ? (start ? getLeftValue() : getRightValue()) : (start ? getTopValue() : getBottomValue());
  }

  /** @return the content width */
  public float getWidth() {
    return getComputedWidth();
  }

  public final void setWidth(float width) {
    setComputedWidth(width);
  }

  /** @return the content height */
  public float getHeight() {
    return getComputedHeight();
  }

  public final void setHeight(float height) {
    setComputedHeight(height);
  }

  public final float getInnerWidth() {
    return getComputedWidth();
  }

  public final float getInnerHeight() {
    return getComputedHeight();
  }

  /** @return the left and right border and padding */
  public final float getHorizontalInsets() {
    return getBeforeMargin() + getPaddingLeft() + getAfterMargin() + getPaddingRight();
  }

  /** @return the top and bottom border and padding */
  public final float getVerticalInsets() {
    return getStartMargin() + getPaddingTop() + getEndMargin() + getPaddingBottom();
  }

  public final float getBorderBoxWidth() {
    return getComputedWidth() + getHorizontalInsets();
  }

  public final float getBorderBoxHeight() {
    return getComputedHeight() + getVerticalInsets();
  }

  public final boolean isLeftToRight() {
    return isDirectionLtr();
  }

  public final boolean isLtr() {
    return isDirectionLtr();
  }

  public final WritingMode getLayoutWritingMode() {
    return getWritingMode();
  }

  public final <B extends LayoutBox> B getFirstContinuation() {
    return getTwinHead();
  }

  public final <B extends LayoutBox> B getLastContinuation() {
    return getTwinTail();
  }

  public final <B extends LayoutBox> B getFollowingTwin() {
    return getNextTwin();
  }

  public final <B extends LayoutBox> B getPreviousTwin() {
    return getPrevTwin();
  }

  /**
   * @return whether this box continues a box split before it: that box is its previous twin (a split
   *         links the new part on the nextTwin side, see insertTwin)
   */
  public final boolean isContinuation() {
    return hasPrevTwin();
  }

  public final PageBox getPage() {
    return getPageArea();
  }

  /** @return the next box in tree order (pre-order) */
  public final LayoutBox getNextNode() {
    return findNextInFlow();
  }

  /** @return the next box in tree order after this box's subtree */
  public final LayoutBox findNextWithContent() {
    return findNextOutsideSubtree();
  }

  public final boolean isAncestorOf(LayoutBox box) {
    for (LayoutBox parent = box == null ? null : box.getParent(); parent != null; parent = parent.getParent()) {
      if (parent == this) {
        return true;
      }
    }
    return false;
  }

  public final boolean hasInlineChildren() {
    LayoutBox child = getFirstChild();
    return child != null && (child.isInline() || child.isInline2() || child.isTextType());
  }

  public final boolean hasBlockChildren() {
    return getFirstChild() != null && !hasInlineChildren();
  }

  /** @return whether the style of this box must be computed (again) before its layout */
  public final boolean isStyleDependent() {
    return isNeedingStyle();
  }

  public final boolean isStyleDirty() {
    return isNeedingStyle();
  }

  public final void setLaidOut(boolean laidOut) {
    if (laidOut) {
      setLayoutState(LayoutState.LAYOUTED);
    } else {
      invalidateLayoutSelf();
    }
  }

  public final void setDirty() {
    markDirty(false);
  }

  /** @return whether the box is a table cell, row or row group: the table sizes it, and margins do not apply to it */
  public final boolean isPositioned2() {
    return isTableCell() || isTableRow2() || isTableRowGroup2();
  }

  public final boolean isCellWithBorderCollapse() {
    return isInBorderCollapseTable();
  }

  public final boolean isTableWithBorderCollapse() {
    return isBorderCollapseTable();
  }

  public final boolean isHeightDefinite(boolean recursive) {
    return isSizeDefinite(true, recursive);
  }

  public final boolean isWidthDefinite(boolean recursive) {
    return isSizeDefinite(false, recursive);
  }

  public final void clearStyle() {
    clearStyleInfo();
  }

  /** @return whether this is an inline-level box that lays out its content as a block */
  public final boolean isInlineBlock() {
    return isInline() && isBlock2();
  }

  public final boolean isPageLevel() {
    return (flags & BoxType2.PAGE_LEVEL_BITS) != 0;
  }

  public final <B extends LayoutBox> B getTwinTail2() {
    return getTwinTail();
  }

  /*-- type and flag predicates --*/

  /** A page-level box whose content is laid out like a block in the flow of its page (floats, page floats, margin boxes). */
  public final boolean isPageFlowContent() {
    return isFloated() || isPageFloat() || isPageMargin() || isPageFloatAnchor();
  }

  /** The footnote area of a page. */
  public final boolean isPageArea() {
    return isFootnoteArea();
  }

  /** The area of a page that holds its page floats. */
  public final boolean isPageRegion() {
    return isPageFloatArea();
  }

  /** The box of the whole sheet, i.e. the root that holds the pages. */
  public final boolean isPageSheet() {
    return isViewRoot();
  }

  public final boolean isPageAreaBox() {
    return isPageFloatArea();
  }

  public final boolean isPageContainer() {
    return isPage2() || isContinuous();
  }

  public final boolean isPageContentArea() {
    return isContentContainer();
  }

  public final boolean isInMarginBox() {
    return isPageMarginContent();
  }

  public final boolean isViewport() {
    return isContinuous();
  }

  public final boolean isBlockBox() {
    return isBlock();
  }

  /** A block-level box in normal flow (a block that lays out over its containing block's width). */
  public boolean isBlockLevel() {
    return isInFlowBlock();
  }

  public final boolean isBlockOrReplaced() {
    return isBlockContainer() || isReplacedElement();
  }

  public final boolean isFlexLayoutItem() {
    return isFlexItem();
  }

  public final boolean isFlexOrGridItem() {
    return (flags & BoxType2.FLEX_OR_GRID_BITS) != 0;
  }

  /** An absolutely positioned box placed into the areas of its grid container. */
  public final boolean isGridAreaItem() {
    LayoutBox parent = getParent();
    return isAbsolutelyPositioned() && parent != null && parent.isGridContainer() && getProperty(LayoutDataKey.ABS_POS_GRID_ITEM_DATA) != null;
  }

  /** A grid item whose size is still being resolved by the grid's pre-layout. */
  public final boolean isGridItemWithPvb() {
    return isPreLayoutGridItem();
  }

  /** A grid container that is laid out in its pre-layout pass. */
  public final boolean isGridWithPvb() {
    return isGridContainer() && isPreLayout();
  }

  public final boolean isGapContainer() {
    return isFlexOrGrid();
  }

  public final boolean isTableGrid() {
    return isTable();
  }

  /** A box whose width the table's columns give (a table cell). */
  public final boolean isTableColumnBox() {
    return isTableCell();
  }

  public final boolean isRowGroup() {
    return isTableRowGroup2();
  }

  public final boolean hasRuleTableRowGroup() {
    return isTableRowGroup2();
  }

  public final boolean isAtomicInline() {
    return isReplacedOrInlineFlow();
  }

  public final boolean isInlineBlockBox() {
    return isInlineFlowBlock() && isBlock2();
  }

  public final boolean isInlineTable() {
    return isInline() && isTable2();
  }

  public final boolean isInlineNonReplaced() {
    return isInline() && !isReplacedElement() && !isInlineFlowBlock();
  }

  public final boolean isInlineTextBox() {
    return isTextBox();
  }

  /** Content that takes part in the inline formatting (neither floated nor out of flow). */
  public final boolean isInlineContent() {
    return isInline() && !isFloated() && !isOutOfFlow(false);
  }

  public final boolean isContainer() {
    return this instanceof Container2;
  }

  public final boolean isAnyFloatOrPage() {
    return isFloated() || isPageFloat() || isPage2() || isContinuous();
  }

  /** The box the float is placed in: the root of its float formatter, else its parent. */
  public final LayoutBox getFloatingParent() {
    FloatFormatter formatter = getOrCreateFloatFormatter();
    LayoutBox root = formatter != null ? formatter.getRoot() : null;
    return root != null && root != this ? root : getParentBox();
  }

  /** Whether the direction comes from the primary parent (a box continued in a second flow). */
  public final boolean isParentRtl2() {
    return getSecondaryParent() != null && getPrimaryParent() != null;
  }

  public final boolean isCaptionSideMismatch2() {
    return isTableCaption() && isCaptionSideMismatch(false);
  }

  /** A positioned box that stretches between its insets along the block axis. */
  public final boolean isEmptyBoxStretch() {
    return isAbsolutelyPositioned() && getHeightLength().isAuto() && !getTopLength().isAuto() && !getBottomLength().isAuto();
  }

  public final boolean isWrappedBox() {
    LayoutBox parent = getParent();
    return parent != null && parent.isAnyTableWrapper() && (isTable() || isFastTable());
  }

  public final boolean isWrappedTable() {
    return isWrappedBox();
  }

  /** The table wrapper of a wrapped table, else the box itself. */
  public final LayoutBox getWrapperBox() {
    return isWrappedBox() ? getParent() : this;
  }

  public final boolean isAnonymousWrapper() {
    return getNode() == null && !hasAnyPseudoClass() && (isAnyTableWrapper() || isBlock());
  }

  public final boolean isPseudoWrapper() {
    return hasWrapperPseudo();
  }

  public final boolean isAnonymousTableBox() {
    return getNode() == null && (isTablePart() || isAnyTableWrapper());
  }

  public final boolean isAnonymousParagraph() {
    return getNode() == null && isParagraph();
  }

  public final boolean isPseudoBox() {
    return hasAnyPseudoClass();
  }

  public final boolean isPseudoContent() {
    return hasAnyPseudoClass() && hasPseudoContent();
  }

  public final boolean isTextContent() {
    return isTextType() && getNode() != null;
  }

  public final boolean isTextUnavailable() {
    return !isTextType() || getNode() == null;
  }

  public final boolean isMarker() {
    return hasMarkerPseudo() || hasMarkerPseudoElement();
  }

  public final boolean isListLabel() {
    return hasMarkerPseudo();
  }

  public final boolean isNoteLabel() {
    return hasFootnoteMarkerPseudo() || hasFootnoteCallPseudo();
  }

  /** A footnote body placed as a page float (its callers take its anchor from the PageFloat). */
  public final boolean isFootnote() {
    return this instanceof PageFloat && isFootnoteBody();
  }

  public final boolean isBodyElement() {
    return getNode() instanceof HTMLBodyElement;
  }

  /** The box that holds the flow content of a region (see isRegion). */
  public final boolean isFlowRoot() {
    return isRegionFlowContent();
  }

  /** A block in the flow that establishes a formatting context (an absolutely positioned box is placed by its insets). */
  public final boolean isFlowRootBlock() {
    return isBlock() && !isAbsolutelyPositioned() && establishesFormattingContext();
  }

  public final boolean isRunningElement() {
    LayoutBox parent = getParent();
    return parent != null && parent.isPageMargin() && ((PageMarginBox) parent).isRunningElementContainer();
  }

  public final boolean hasMarginContent() {
    return isPageMargin() && hasChildren();
  }

  public final boolean isDecorative() {
    return hasMarkerPseudoElement() || isBubbleArea();
  }

  public final boolean isGeneratedArtifact() {
    return hasBreakPseudo() || hasLineNumberPseudo();
  }

  public final boolean isSpacer() {
    return getNode() == null && !hasAnyPseudoClass() && !hasChildren();
  }

  public final boolean isLineBreak() {
    Node node = getNode();
    return node instanceof Element && "br".equalsIgnoreCase(((Element) node).getLocalName() != null ? ((Element) node).getLocalName() : node.getNodeName());
  }

  public final boolean isHidden() {
    return !isVisible();
  }

  public final boolean isExcluded() {
    return isDetached() || !isRendered();
  }

  /** A flagged table row or group that is repeated on every page (its split parts are copies). */
  public final boolean isTwinReplaced() {
    return isReplacedElement() && hasTwin();
  }

  public final boolean isBoxedElement() {
    return isReplacedElement() && hasNonDefaultBorder();
  }

  /*-- pseudo-element shortcuts --*/

  /** A box generated for ::marker. */
  public final boolean hasMmPseudo() {
    return hasMarkerPseudo();
  }

  /** A ::before or ::after box. */
  public final boolean hasNmPseudo() {
    return hasEdgePseudo() || hasPseudo(GeneratedContent.RO_BEFORE_PSEUDO) || hasPseudo(GeneratedContent.RO_AFTER_PSEUDO);
  }

  /** A box generated for the sidenote call. */
  public final boolean hasHmPseudo() {
    return hasSidenoteCallPseudoElement();
  }

  /** A box generated for the footnote marker. */
  public final boolean hasUlPseudo() {
    return hasFootnoteMarkerPseudo();
  }

  /** A box generated for the footnote call. */
  public final boolean hasOlPseudo() {
    return hasFootnoteCallPseudo();
  }

  public final boolean hasPrefixPseudo() {
    return hasPseudo(GeneratedContent.RO_BEFORE_PSEUDO);
  }

  public final boolean hasOuterPseudo() {
    return hasPseudo(PseudoClassCombination.RO_OUTSIDE) || hasPseudo(GeneratedContent.OUTSIDE_PSEUDO)
        || hasPseudo(GeneratedContent.OUTSIDE_BEFORE_PSEUDO) || hasPseudo(GeneratedContent.OUTSIDE_AFTER_PSEUDO);
  }

  public final boolean hasOuterBeforePseudo() {
    return hasPseudo(GeneratedContent.OUTSIDE_BEFORE_PSEUDO) || hasPseudo(GeneratedContent.OUTSIDE_BEFORE_PLAIN_PSEUDO);
  }

  public final boolean hasBeforePseudo() {
    return hasPseudo(GeneratedContent.BEFORE);
  }

  public final boolean hasInnerBeforePseudo() {
    return hasPseudo(GeneratedContent.RO_BEFORE_PSEUDO);
  }

  public final boolean hasAfterPseudo() {
    return hasPseudo(GeneratedContent.AFTER);
  }

  public final PseudoClassCombination getPseudo() {
    return getPseudoCombination();
  }

  public final PseudoClassCombination getPseudoSelector() {
    return getPseudoCombination();
  }

  public final boolean hasGeneratedContent() {
    return hasGeneratedText() || hasPseudoContent() && hasAnyPseudoClass();
  }

  /*-- size and layout state --*/

  /** Whether the width was fixed by the formatting context (table parts, stretched flex/grid items), so min/max do not apply again. */
  public final boolean isWidthLocked() {
    return isTablePart() || isFlexItem() && ((FlexItem) this).isMainFrozen(false);
  }

  public final boolean isHeightLocked() {
    return isTableRow2() || isTableRowGroup2() || isFlexItem() && ((FlexItem) this).isMainFrozen(true);
  }

  /** Shrink-to-fit sizing: inline blocks, absolutely positioned boxes and table boxes. */
  public final boolean isShrinkWrapped() {
    return isInlineFlowBlock() || isTable() || isFastTable();
  }

  public final boolean usesFitContentWidth() {
    return getWidthLength().isAuto() || getWidthLength().isFitContent();
  }

  /** Boxes that fill the height of their containing block (page content areas). */
  public final boolean fillsContainingHeight() {
    return isGenerated() || isPageFloatArea();
  }

  /** The block-start offset of the box in its container. */
  public final float getBlockStartOffset() {
    return getVerticalOffset();
  }

  public final boolean isLayoutSuppressed() {
    return isDetached();
  }

  /** Clears the used sizes and edges before the box is laid out again; an in-flow page margin box keeps the size its page gave it. */
  public final void resetDimensions() {
    if (!isPageMargin() || isAbsolutelyPositioned()) {
      setComputedWidth(0);
      setComputedHeight(0);
    }
    setPaddingTop(0);
    setPaddingBottom(0);
    setPaddingLeft(0);
    setPaddingRight(0);
  }

  /** Page boxes and page areas take their padding from the page rules, not from the flow. */
  public final boolean ignoresPadding() {
    return isTableRow2() || isTableRowGroup2() || isAnyTableWrapper();
  }


  /** min-content limits the width when the specified width is min-content. */
  public final boolean isMinContentLimited() {
    return getWidthLength().isMinContent() || getMaxWidthLength().isMinContent();
  }

  public final void setContentOffset(float offset) {
    setContentOffsetY(offset);
  }

  public final FlexAlignmentResolver.AlignmentValue getContentAlignment() {
    return getResolvedAlignContent();
  }

  public final boolean isBaselineAligned() {
    return hasFlag(BoxFlag.BASE_LINE_ALIGNED);
  }

  public final float getBaselineOffset() {
    return baseline;
  }


  /** Percentages of the inline size resolve against the parent's size (flex and grid items do not). */
  public final boolean usesParentInlineSize() {
    return !isFlexOrGridItem() && !isAbsolutelyPositioned();
  }

  public final boolean usesParentBlockSize() {
    return !isFlexOrGridItem() && !isAbsolutelyPositioned() && isSizeDefinite(true, true);
  }

  /** A box that serves as the containing block of absolutely positioned descendants. */
  public final boolean isInsetReference() {
    return isPositioned() || hasTransform() || isViewRoot();
  }

  /** Content areas (pages, columns, regions) grow with their content. */
  public final boolean growsToContent() {
    return isGenerated() && !isPage2();
  }

  /** A content area is its own; any other box takes the page or continuous container it sits in. */
  public final Container2 getContentArea() {
    return isGenerated() ? (Container2) this : getContainer();
  }

  public final boolean stretchesByDefault() {
    return isBlockContainer() && !isTable() && !isReplacedElement();
  }

  public final boolean hasBaselineOverride() {
    return isReplacedElement() || hasOverflow();
  }

  public final boolean hasFixedHeight() {
    // a length, or a percentage of a definite height; an auto height is not fixed
    LengthValue height = getHeightLength();
    return height.isPixel() || height.isPercentLike() && isSizeDefinite(true, false);
  }

  public final float getFixedHeight() {
    return getHeightLength().isPixel() ? toContentSize(getHeightLength().value, true) : getComputedHeight();
  }

  public final LengthValue getHeightStyle() {
    return getHeightLength();
  }

  public final boolean isMainSizeDefinite(boolean vertical, boolean recursive) {
    return isSizeDefinite(vertical, recursive);
  }

  public final boolean isBorderCollapsed() {
    return isInBorderCollapseTable();
  }

  public final boolean isBorderInherited() {
    return isCellInCollapsedRowsTable();
  }

  public final boolean hasBorderStyles() {
    return !isTableRow2() && !isTableRowGroup2() && !isInBorderCollapseTable();
  }

  public final boolean isDeferred() {
    return isPreLayout();
  }

  public final boolean needsBreakUpdate() {
    return breakBefore == null || breakAfter == null || breakInside == null || isNeedingStyle();
  }

  public final boolean isFlagF() {
    return isFlexOrGrid();
  }

  /*-- static position of absolutely positioned boxes --*/

  /** The left offset, from the containing block, of the place where the box would stand in the flow. */
  public final float getStaticLeft() {
    return getContextPagePositioner().leftOffset(this);
  }

  public final float getStaticRight() {
    return getContextPagePositioner().rightOffset(this);
  }

  /** The top offset, from the containing block, of the place where the box would stand in the flow. */
  public final float getStaticTop() {
    return getContextPagePositioner().topOffset(this);
  }

  public final float getTopInset() {
    return getMarginTopValue() + getStartMargin() + getPaddingTop();
  }

  /*-- tree --*/

  public final LayoutBox getOuterBox() {
    return getParent();
  }

  public final LayoutBox getParentElement() {
    return getParent();
  }

  public final LayoutBox getFirstDescendant() {
    return getFirstChild();
  }

  /** The next box in document order, entering children first. */
  public final LayoutBox getNextDescendant() {
    LayoutBox child = getFirstChild();
    return child != null ? child : getNextAfterChildren();
  }

  /** The next box in document order after this box's subtree. */
  public final LayoutBox getNextAfterChildren() {
    for (LayoutBox box = this; box != null; box = box.getParent()) {
      LayoutBox next = box.getNextSibling();
      if (next != null) {
        return next;
      }
    }
    return null;
  }

  public final LayoutBox getNextAfterSubtree() {
    return getNextAfterChildren();
  }

  public final LayoutBox getLastChildOrPrevious() {
    LayoutBox last = getLastChild();
    return last != null ? last : getPrevSibling();
  }

  public final List<LayoutBox> getChildBoxes() {
    List<LayoutBox> list = new ArrayList<>(getChildCount());
    for (LayoutBox child = getFirstChild(); child != null; child = child.getNextSibling()) {
      list.add(child);
    }
    return list;
  }

  public final LayoutBox getFirstInlineChild() {
    return findFirstChild(child -> child.isInline());
  }

  public final LayoutBox getNextInline() {
    return findNextSibling(sibling -> sibling.isInline());
  }

  public final <B extends LayoutBox> B findFirst(Predicate<LayoutBox> filter) {
    return (B) findDescendant(filter, false, true);
  }

  public final LayoutBox findForward(Predicate<LayoutBox> filter) {
    return findNextSibling(filter);
  }

  public final LayoutBox findBackward(Predicate<LayoutBox> filter) {
    return findPrevSibling(filter);
  }

  public final <B extends LayoutBox> B findAncestorWithin(Predicate<LayoutBox> filter, LayoutBox stopBox) {
    return findAncestorUntil(filter, stopBox);
  }

  /**
   * The previous part of a box split over several containers. A split links its new, later part
   * on the nextTwin side (insertTwin), so the earlier part is the previous twin.
   */
  public final LayoutBox getPreviousPart() {
    return getPrevTwin();
  }

  public final LayoutBox getNextPart() {
    return getNextTwin();
  }

  public final LayoutBox getLastPart() {
    return getLastTwin();
  }

  public final Container2 getContainerOfType(Container2.ContainerKind kind) {
    return getContainerOfKind(kind);
  }

  /**
   * Whether the box stands at the top of its container of the given kind (nothing of the flow
   * before it there), so that a break before it would gain no room.
   */
  public final boolean isFirstIn(FlowType kind) {
    return isAtSide(kind, true);
  }

  public final PageBox getPageBox() {
    return getPageArea();
  }

  public LayoutBox getContainerBox() {
    return getContainingBox();
  }

  public final ViewRoot getRootContext() {
    return getLayoutContext();
  }

  public final LayoutBox getTopBox() {
    return findFormattingRoot();
  }

  public final LayoutBox getBody() {
    return getFootnoteCallBox();
  }

  public final LayoutBox getFootnoteAnchor() {
    return getFootnoteCallBox();
  }

  public final SidenoteArea getSidenoteBox() {
    return findSidenoteArea(false);
  }

  public final boolean hasCaption() {
    return getChildCount() > 0 && findFirstChild(child -> child.isTableCaption()) != null;
  }

  public final String getLanguage() {
    Element element = getElementOrParent();
    while (element != null) {
      String lang = element.getAttribute("lang");
      if (lang != null && !lang.isEmpty()) {
        return lang;
      }
      Node parentNode = element.getParentNode();
      element = parentNode instanceof Element ? (Element) parentNode : null;
    }
    return null;
  }

  /*-- geometry --*/

  /** The border box: the padding box grown by the border widths. */
  public final FloatRect getBorderRectangle() {
    FloatRect rect = new FloatRect();
    rect.setRect(getOuterX() - getBeforeMargin(), getOuterY() - getStartMargin(), getBorderBoxWidth(), getBorderBoxHeight());
    return rect;
  }

  public final FloatRect getBorderBounds() {
    return getBorderRectangle();
  }

  public final FloatRect getMarginBounds() {
    return getMarginRectangle();
  }

  public FloatRect getContentBounds() {
    return getContentRectangle();
  }

  public FloatRect getContentRectCopy() {
    return getContentRectangle();
  }

  public final FloatRect getBounds() {
    return getRectangle();
  }

  /** Paint outside the box's own decoration: a change bar, a bubble line or break indicators. */
  public final boolean hasExtraPaint() {
    return hasChangeBar() || getLineBox() != null || hasLineBoxManager();
  }

  /** Whether the break indicator painter draws for this box: it has a forced or avoided break. */
  public final boolean hasLineBoxManager() {
    return getLayoutContext().getBreakIndicatorPainter() != null && hasExplicitBreak();
  }

  /*-- text, lines and relayout (called by the layout updater) --*/

  public final boolean hasText() {
    return hasPseudoContent();
  }

  public final Node getContentNode() {
    return hasPseudoContent() ? getPseudoContent().getContentNode() : getNode();
  }

  /** The fragment builder of a text box (null for other boxes). */
  public final FragmentBuilder getTextWrapper() {
    return isTextBox() ? ((InlineTextBox) this).getRenderer() : null;
  }

  /** Drops the text read so far, so it is read from the DOM and broken again. */
  public final void rebuildText() {
    if (hasPseudoContent()) {
      getPseudoContent().reset();
    }
    invalidateLayoutSelf();
  }

  public final boolean hasLineLayout() {
    return hasInlineFormatting();
  }

  public final boolean hasLines() {
    return hasInlineFormatting() && getInlineFormattingData().getFirstBox() != null;
  }

  /** Drops the lines; with self true the box is laid out again, else only its neighbour relation is updated. */
  public final void invalidateLines(boolean self) {
    if (hasInlineFormatting()) {
      getInlineFormattingData().invalidateLines();
    }
    if (self) {
      invalidateLayoutSelf();
    } else {
      invalidateNeighbour();
    }
  }

  public final void markChanged(boolean scheduleLayout) {
    markDirty(scheduleLayout);
  }

  public final void scheduleLayout() {
    scheduleRelayout();
  }

  public final void invalidateDeep() {
    invalidateLayoutRecursive();
  }

  public final void refreshLayout() {
    updateLayoutTree();
  }

  /** Lays out again each part of the box, starting with the given one. */
  public final void refreshLayoutFrom(LayoutBox first) {
    for (LayoutBox part = first != null ? first : this; part != null; part = part.getPreviousTwin()) {
      part.updateLayoutTree();
    }
  }

  public final boolean hasDirtyDescendants() {
    return findDescendant(box -> !box.isLayouted(), false, true) != null;
  }

  public final void detach() {
    detachFromParent();
  }

  /**
   * With false the box's position counts as not yet computed: it is about to be placed in another
   * parent (a detached box could not be inserted there).
   */
  public final void setAttached(boolean attached) {
    setAbsolutePositionComputed(attached);
  }

  /** The box the position of this one depends on: its primary parent when it was moved out of its place. */
  public final LayoutBox getLinkedBox() {
    return getLayoutParent();
  }

  /** The box laid out from this one's content (the marker of a list item, the body of a footnote call). */
  public final LayoutBox getDependentBox() {
    if (isFootnoteCall()) {
      return getFootnoteBodyContent();
    }
    return isListItem() ? getListMarker() : null;
  }

  public final boolean allowsSidenotes() {
    return !isSidenoteArea() && !isFootnoteArea() && !isPageMargin();
  }

  public final void refreshReplacedContent() {
    if (isReplacedElement()) {
      clearReplacedElementData();
      invalidateLayoutSelf();
    }
  }

  /*-- inline layout of the box's lines --*/

  /** The float formatter the lines of this box are placed around (the one of its formatting root). */
  public final FloatFormatter getLineFloatFormatter() {
    return getOrCreateFloatFormatter();
  }

  /** Whether the box's content ended in this part (it was not split into a following part). */
  public final boolean isComplete() {
    return !hasBeenSplit();
  }

  /** Whether no later part follows this one: a split links the later part as nextTwin (see getPreviousPart). */
  public final boolean isFinalFragment() {
    return isLastTwin();
  }

  /** Whether a later part of the box (its nextTwin, see getPreviousPart) continues this one. */
  public final boolean hasContinuation() {
    return hasNextTwin();
  }

  /** The last child before the content merged back from the next twin, where the continuation starts. */
  public final LayoutBox getContinuationStart() {
    return getLastChild();
  }

  public final boolean hasTextIndent() {
    return hasInlineFormatting() && getInlineFormattingData().getIndentOrZero() != 0;
  }

  /**
   * Whether the box may break in a container of the given kind at any line, orphans and widows
   * aside: break-inside lets it, and it starts the container (it and each box around it come first
   * in their parent's flow), so moving it to the next container would give it no more room.
   */
  public final boolean allowsBreak(FlowType kind) {
    CssKeyword inside = getEffectiveBreakInside();
    if (inside == CssKeyword.AVOID) {
      return false;
    }
    if (inside == CssKeyword.AVOID_PAGE && kind == FlowType.PAGE
        || inside == CssKeyword.AVOID_COLUMN && kind == FlowType.COLUMN
        || inside == CssKeyword.AVOID_REGION && kind == FlowType.REGION_FLOW_CONTENT) {
      return false;
    }
    for (LayoutBox box = this; box != null && !box.isContainer() && !box.isViewRoot() && !box.isAbsolutelyPositioned(); box = box.getParent()) {
      if (!FragmentBreaker.isAtStartOfFlow(box, true)) {
        return false;
      }
    }
    return true;
  }

  public final boolean hasUnicodeBidi() {
    CssKeyword bidi = getUnicodeBidi();
    return bidi != null && bidi != CssKeyword.NORMAL;
  }

  /** A container whose content is text flow (content containers, regions and columns). */
  public final boolean isTextContainer() {
    return isContentContainer() || isRegionFlowContent() || isColumn();
  }

  /** The root containers of the text flow: pages and the continuous container. */
  public final boolean isTextRoot() {
    return isPage2() || isContinuous();
  }

  /** Containers in which no float is placed: page margin boxes, footnote and sidenote areas. */
  public final boolean suppressesFloats() {
    return isPageMargin() || isFootnoteArea() || isSidenoteArea();
  }

  /** Containers in which a float is never split: page floats and their area. */
  public final boolean suppressesFloatSplits() {
    return isPageFloat() || isPageFloatArea();
  }

  public final boolean hasPageFloats() {
    return this instanceof Container2 && ((Container2) this).hasPageFloatContent();
  }

  /** Whether a height is specified: a length, or with percentages true also a percentage. */
  public final boolean isHeightSpecified(boolean percentages) {
    LengthValue height = getHeightLength();
    if (height == null || height.isAuto() || height.isNone() || height.isContentSized()) {
      return false;
    }
    return percentages || !height.isPercentLike();
  }

  /*-- paint bounds and tagging --*/

  public final boolean hasInlineContent() {
    return hasInlineChildren();
  }

  public final boolean hasBorder() {
    return hasNonDefaultBorder();
  }

  public final boolean hasShadow() {
    return hasBoxShadow();
  }

  /** A box that was removed from the tree (its tagging results are dropped). */
  public final boolean isDiscarded() {
    return isDetached();
  }

  public final boolean hasTextDecoration() {
    return CssValues.isNotNone(getCssValue(CssProperty.TEXT_DECORATION_LINE));
  }

  /** Whether the style must be computed again before the box is used. */
  public final boolean needsRefresh() {
    return isNeedingStyle();
  }

  /** A child that ends the collapsing of white space across it: block-level, replaced or inline-block. */
  public final boolean blocksWhitespace() {
    return isBlockOrReplaced() || isInlineFlowBlock();
  }

  public final float getInlineWidth() {
    return getOuterWidth2();
  }

  /** Whether the box paints outside its own decoration (see hasExtraPaint), so its paint bounds grow. */
  public final boolean hasExtraPaintBounds() {
    return hasExtraPaint();
  }

  /** The last inline text box inside this box. */
  public final LayoutBox getLastInline() {
    return findDescendant(box -> box.isTextBox(), false, false);
  }

  /** A box that establishes its own formatting context is laid out beside floats, not over them. */
  public final boolean avoidsFloats() {
    return establishesFormattingContext();
  }

  /** A text box that shows some text. */
  public final boolean hasGlyphs() {
    if (!isTextBox() || !hasPseudoContent()) {
      return false;
    }
    String text = getPseudoContent().getText();
    return text != null && !text.isEmpty();
  }
}
