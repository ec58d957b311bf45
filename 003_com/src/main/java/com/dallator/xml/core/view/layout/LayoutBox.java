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
import com.dallator.xml.core.view.layout.column.MultiColumnLayout;
import com.dallator.xml.core.view.flow.NamedElement;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.layout.hover.HoverTarget;
import com.dallator.xml.core.view.inline.TextProperties;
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
  private int siblingIndex = -1;
  private LayoutBox primaryPrevious;
  private LayoutBox primaryNext;
  private BoxList primaryList;
  private LayoutBox secondaryPrevious;
  private LayoutBox secondaryNext;
  private BoxList secondaryList;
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
    flags = boxType.typeFlags;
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
      layoutContext.getFormatter().addBox(this);
    }
  }

  /**
   * Keys marked shared are stored on the twin head, so all twins see one value. A null write past
   * the current array end stores nothing and returns null, because an absent slot already reads as
   * null. Otherwise the array grows straight to key.slot entries, which must exceed the key's
   * ordinal.
   */
  protected final <V> V setProperty(LayoutDataKey key, V value) {
    LayoutBox box = key.shared ? getTwinHead2() : this;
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
    LayoutBox box = key.shared ? getTwinHead2() : this;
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
    MultiColumnLayout.ColumnRule rule = computeMultiColumn();
    if (rule != null) {
      setProperty(LayoutDataKey.MULTI_COLUMN_COUNT, rule.count);
      setProperty(LayoutDataKey.MULTI_COLUMN_WIDTH, rule.width);
    }
    setProperty(LayoutDataKey.FLOW_FROM_NAME, getFilterManager().resolveFlowFrom(this));
    setProperty(LayoutDataKey.FLOW_INTO_DEFINITION, getFilterManager().resolveFlowInto(this));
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
    FormatterFactory viewport = getViewport();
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
      if (getShapeManager().resolveShape(this, content) != null) {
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

  private MultiColumnLayout.ColumnRule computeMultiColumn() {
    if (!FormatterFactory.supportsFormatter(getBoxType(), BoxType.MULTI_COLUMN)) {
      return null;
    }
    CssKeyword display = getViewport().computeDisplay(this);
    if (!getViewport().isBlockLikeBox(this, display, true)) {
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
            ? getCounters().toLength(columnWidth)
            : null;
    // A negative column width is treated as auto.
    if (width != null && width.value < 0) {
      width = null;
    }
    // A rule exists only for more than one column or an explicit width. A single auto-width column
    // returns null and stores nothing.
    if (count > 1 || width != null) {
      return new MultiColumnLayout.ColumnRule(count, width);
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
    return isInline() && (featureFlags & BoxType.blockContainerTypes) != 0;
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
}
