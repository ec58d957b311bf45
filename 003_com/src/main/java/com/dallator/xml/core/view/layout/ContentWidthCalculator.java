/*
 * Computes min-content and max-content widths of layout boxes by walking the box tree. The public
 * entry points first map a box to the box it is measured by (the flow head for a region, then the
 * twin head). calculateWidth then applies the box's own width, min-width and max-width, asks
 * computeWidthByType for a content-based width, clamps the result and adds edges.
 * computeWidthByType dispatches on display type to measures for blocks, inline content, text,
 * replaced elements, flex, grid, tables and multi-column boxes, and the container measures call
 * calculateWidth again for each child. The preferMinimum flag picks min-content (true) or
 * max-content (false) throughout, and text results are cached on the text's properties.
 */
package com.dallator.xml.core.view.layout;


import com.ibm.icu.text.BreakIterator;
import com.dallator.css.CssKeyword;
import com.dallator.xml.core.view.flex.FlexContainerFlags;
import com.dallator.xml.core.view.flex.FlexFormattingContext;
import com.dallator.xml.core.view.flex.FlexItem;
import com.dallator.xml.core.view.floating.FloatBox;
import com.dallator.xml.core.view.font.FontResolver;
import com.dallator.xml.core.view.grid.GridItem;
import com.dallator.xml.core.view.grid.GridLayout;
import com.dallator.xml.core.view.hyphenation.HyphenationProperties;
import com.dallator.xml.core.view.inline.BlockBox;
import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.inline.LineContext;
import com.dallator.xml.core.view.inline.TextHelper;
import com.dallator.xml.core.view.inline.TextProperties;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;
import com.dallator.xml.core.view.table2.TableBox;
import com.dallator.xml.core.view.table2.TableLayout;

import java.util.StringTokenizer;

/**
 * Reaches the length resolver, replaced element factory, flow region resolver and hyphenation
 * properties through inherited getters and keeps no fields of its own.
 */
public final class ContentWidthCalculator extends BoxContextHolder {
	public ContentWidthCalculator(ViewRoot context) {
		super(context);
	}

	/**
	 * Goes straight to the type-specific content measure in min-content mode, so unlike
	 * getMinWidthWithinBox it applies neither the box's own width, min-width and max-width nor any
	 * of its edges.
	 */
	public float getMinContentWidth(LayoutBox element, float parentWidth, LayoutBox.BoxArea area) {
		element = resolveBox(element);
		return computeWidthByType(element, parentWidth, true);
	}

	/**
	 * Min-content width with the box's own sizing properties applied and the edges of the
	 * requested area added, computed by calculateWidth.
	 */
	public float getMinWidthWithinBox(LayoutBox element, float parentWidth, LayoutBox.BoxArea area) {
		element = resolveBox(element);
		return calculateWidth(element, parentWidth, true, true, area);
	}

	/**
	 * Max-content counterpart of getMinWidthWithinBox.
	 */
	public float getMaxContentWidth(LayoutBox element, float parentWidth, LayoutBox.BoxArea area) {
		element = resolveBox(element);
		return calculateWidth(element, parentWidth, false, true, area);
	}

	/**
	 * The available width serves as both the containing width and the proposed width, so the
	 * result is that width less edges, held between the box's min-content and max-content widths.
	 */
	public float getPreferredWidth(LayoutBox element, float availableWidth) {
		element = resolveBox(element);
		return clampWidth(element, availableWidth, availableWidth);
	}

	/**
	 * Shrink-to-fit: the proposed width minus horizontal edges is capped at the max-content width
	 * and then raised to the min-content width, so min wins if the two cross. Example: min 40, max
	 * 200, width 300 with 20 of edges gives 280, capped to 200; width 50 gives 30, raised to 40.
	 */
	public float clampWidth(LayoutBox element, float parentWidth, float width) {
		element = resolveBox(element);
		float min = getMinWidthWithinBox(element, parentWidth, LayoutBox.BoxArea.CONTENT_BOX);
		float max = getMaxContentWidth(element, parentWidth, LayoutBox.BoxArea.CONTENT_BOX);
		float paddedWidth = width - element.getHorizontalEdges(element.pickLength(parentWidth, element.isSizeDefinite(false, false)));
		return Math.max(min, Math.min(paddedWidth, max));
	}

	// regions are measured by the head of the flow they display
	private LayoutBox resolveBox(LayoutBox element) {
		if (element.isRegion()) {
			// If the region's flow has no start box, the region itself is measured.
			LayoutBox flowHead = getFlowRegionResolver().getFlowStart(element.getFlowFromName());
			if (flowHead != null) {
				element = flowHead;
			}
		}
		// Measurement starts at the first twin, so a box split into twins is measured from its
		// first piece.
		return element.getTwinHead();
	}

	/**
	 * Core measure, with -1 marking an unset min, max or width. Keywords that need the opposite
	 * mode (min-width: max-content while measuring min-content, width or max-width: min-content
	 * while measuring max-content) are measured by a nested call with finalCompute false. That
	 * call skips these keyword branches, which stops the recursion after one level and leaves such
	 * keywords unset inside it.
	 */
	private float calculateWidth(LayoutBox element, float parentWidth, boolean preferMinimum, boolean finalCompute, LayoutBox.BoxArea area) {
		boolean definiteParent = element.isSizeDefinite(false, false);
		float explicitMin = -1.0F;
		float explicitMax = -1.0F;
		float explicitWidth = -1.0F;

		// Text, positioned, table and replaced boxes skip their own width properties here;
		// replaced boxes apply theirs inside getReplacedWidth.
		if (!element.isTextBox() && !element.isPositioned2() && !element.isTable() && !element.isReplacedElement()) {
			LengthValue minWidth = element.getMinWidthLength();
			if (minWidth.isMaxContent()) {
				if (preferMinimum && finalCompute) {
					explicitMin = calculateWidth(element, parentWidth, false, false, LayoutBox.BoxArea.CONTENT_BOX);
				}
			} else {
				// The last argument -1 equals the unset marker, so a min-width the resolver cannot
				// resolve is treated as unset.
				explicitMin = getLengthResolver().resolveLength(element, minWidth, parentWidth, definiteParent, false, -1.0F);
			}

			LengthValue maxWidth = element.getMaxWidthLength();
			if (maxWidth.isMinContent()) {
				if (!preferMinimum && finalCompute) {
					explicitMax = calculateWidth(element, parentWidth, true, false, LayoutBox.BoxArea.CONTENT_BOX);
				}
			} else {
				explicitMax = getLengthResolver().resolveLength(element, maxWidth, parentWidth, definiteParent, false, -1.0F);
			}

			LengthValue widthLength = element.getWidthLength();
			if (widthLength.isMinContent()) {
				if (!preferMinimum && finalCompute) {
					explicitWidth = calculateWidth(element, parentWidth, true, false, LayoutBox.BoxArea.CONTENT_BOX);
				}
			} else if (widthLength.isMaxContent()) {
				if (preferMinimum && finalCompute) {
					explicitWidth = calculateWidth(element, parentWidth, false, false, LayoutBox.BoxArea.CONTENT_BOX);
				}
			} else {
				explicitWidth = getLengthResolver().resolveLength(element, widthLength, parentWidth, definiteParent, false, -1.0F);
			}

			// In a row flex container a zero flex factor pins the width to the basis: with
			// flex-grow 0 a smaller width is raised to the basis, with flex-shrink 0 a larger one
			// is lowered to it. Both apply only when the basis resolves (NaN fallback) and a width
			// is set. Example: width 80, basis 120, grow 0 gives 120.
			if (element.isFlexItemBox() && !element.getParent().getFlexData().isColumn()) {
				FlexItem flexItem = (FlexItem) element;
				float flexBasis = getLengthResolver().resolveLength(flexItem, flexItem.getEffectiveBasis(false, false), parentWidth, definiteParent, false, Float.NaN);
				if (!Float.isNaN(flexBasis) && explicitWidth >= 0.0F) {
					if (flexItem.getFlexGrow() == 0.0F && explicitWidth < flexBasis) {
						explicitWidth = flexBasis;
					}
					if (flexItem.getFlexShrink() == 0.0F && explicitWidth > flexBasis) {
						explicitWidth = flexBasis;
					}
				}
			}

			// Min-content mode lets min-width override a smaller width; max-content mode lets
			// max-width cap a larger one, and a region with no width takes its max-width.
			if (preferMinimum) {
				if (explicitMin > -1.0F && explicitWidth > -1.0F && explicitWidth < explicitMin) {
					explicitWidth = explicitMin;
				}
			} else {
				if (explicitMax > -1.0F && (explicitWidth > explicitMax || explicitWidth < 0.0F && element.isRegion())) {
					explicitWidth = explicitMax;
				}
			}
		}

		// Which width wins depends on the kind: tables always use the content measure, grids use
		// it when no width is set or isSizeDetermined holds, and other boxes only when no width is
		// set.
		float computed = computeWidthByType(element, parentWidth, preferMinimum);
		if (element.isGrid()) {
			if (explicitWidth < 0.0F || isSizeDetermined(element)) {
				explicitWidth = computed;
			}
		} else if (element.isTable()) {
			explicitWidth = computed;
		} else {
			if (explicitWidth < 0.0F) {
				explicitWidth = computed;
			}
		}

		// Clamping comes after the content choice so min and max also bound a content-based width.
		explicitWidth = clampToRange(explicitWidth, explicitMin, explicitMax);
		// Adds the non-border edges of the requested area; children are measured with MARGIN_BOX
		// so their margins count toward the parent's width.
		return explicitWidth + element.getEdgeSizeWithoutBorder(area, element.pickLength(parentWidth, definiteParent));
	}

	/**
	 * Only a non-negative width is clamped, and only against non-negative bounds, so -1 means no
	 * bound. Max is applied before min, so min wins on conflict: width 50, min 80, max 60 gives
	 * 60, then 80.
	 */
	private float clampToRange(float width, float minimum, float maximum) {
		if (width >= 0.0F) {
			if (maximum >= 0.0F && width > maximum) {
				width = maximum;
			}

			if (minimum >= 0.0F && width < minimum) {
				width = minimum;
			}
		}

		return width;
	}

	/**
	 * True when width is auto or a sizing keyword, or when the box's auto size is not definite; a
	 * grid then takes its content measure instead of a resolved width.
	 */
	private boolean isSizeDetermined(LayoutBox element) {
		LengthValue widthLength = element.getWidthLength();
		return widthLength.isAuto() || widthLength.isMinContent() || widthLength.isMaxContent() || widthLength.isFitContent() || !element.isAutoSizeDefinite(false);
	}

	/**
	 * Unknown display types fall back to block measurement; a block that wraps a table is measured
	 * by getFloatWidth from its captions and table container.
	 */
	private float computeWidthByType(LayoutBox element, float parentWidth, boolean preferMinimum) {
		switch (element.getDisplayType()) {
			case EMPTY:
				return 0.0F;
			case TABLE:
				return getTableWidth((TableBox) element, parentWidth, preferMinimum);
			case MULTI_COLUMN:
				return getMultiColumnWidth(element, parentWidth, preferMinimum);
			case BLOCK:
				if (element.isAnyTableWrapper()) {
					return getFloatWidth(element, parentWidth, preferMinimum);
				}
				return getBlockWidth(element, parentWidth, preferMinimum);
			case REPLACED_ELEMENT:
				return getReplacedWidth(element, parentWidth, preferMinimum);
			case TEXT:
			case GENERATED_TEXT:
				return getTextWidth((InlineTextBox) element, parentWidth, preferMinimum);
			case FLEX:
				return getFlexWidth(element, parentWidth, preferMinimum);
			case INLINE:
			case INLINE_DELEGATE:
				return getInlineWidth(element, parentWidth, preferMinimum);

			case FAST_TABLE:
				return getFastTableWidth(element, parentWidth, preferMinimum);
			case GRID:
				return getRatioWidth(element, parentWidth, preferMinimum);

			default:
				return getBlockWidth(element, parentWidth, preferMinimum);
		}
	}

	/**
	 * In min-content mode the widest child wins. In max-content mode consecutive floats add up in
	 * floatingWidth, a breakable child that clears floats closes that run, and in-flow children
	 * compete by their own width. Example: floats of 100 and 150 followed by a 200-wide block give
	 * max(250, 200) = 250.
	 */
	private float getBlockWidth(LayoutBox element, float parentWidth, boolean preferMinimum) {
		float maxWidth = 0.0F;
		float floatingWidth = 0.0F;
		float availableWidth = getAvailableWidth(element, parentWidth, element.isSizeDefinite(false, false));
		LayoutBox parent = element;
		LayoutBox child = parent.getFirstChild();

		while (true) {
			if (child != null) {
				// Absolutely positioned children take no space, and only a first twin is measured,
				// so a child split into twins is counted once.
				if (!child.isAbsolutelyPositioned() && child.isFirstTwin()) {
					float childWidth = calculateWidth(child, availableWidth, preferMinimum, true, LayoutBox.BoxArea.MARGIN_BOX);
					if (preferMinimum) {
						maxWidth = Math.max(maxWidth, childWidth);
					} else {
						// Clearing ends the current float run before this child, so floats on
						// either side of it are not summed together.
						if (child.isBreakable() && ((BlockBox) child).clearsFloat()) {
							maxWidth = Math.max(maxWidth, floatingWidth);
							floatingWidth = 0.0F;
						}

						if (child.isFloated()) {
							floatingWidth += childWidth;
						} else {
							maxWidth = Math.max(maxWidth, childWidth);
						}
					}
				}

				child = child.getNextSibling();
			} else {
				// continue with the children of the next twin, if any
				do {
					// When a twin's children run out, the scan moves to the next twin
					// (getNextTwin) and goes on with its children. The result is returned only
					// when no later twin is left. A twin without children leaves child null, so
					// the loop steps on again.
					if (parent == null || child != null) {
						if (child == null) {
							if (!preferMinimum) {
								// The last float run is compared here because no clearing child
								// closed it.
								maxWidth = Math.max(maxWidth, floatingWidth);
							}

							return maxWidth;
						}
						break;
					}

					parent = parent.getNextTwin();
					if (parent != null) {
						child = parent.getFirstChild();
					}
				} while (true);
			}
		}
	}

	/**
	 * One column's width times the column count plus the gaps between columns: 120 per column, 3
	 * columns and gap 10 give 3*120 + 2*10 = 380. A single-column box keeps the block width.
	 */
	private float getMultiColumnWidth(LayoutBox element, float contentWidth, boolean preferMinimum) {
		float blockWidth = getBlockWidth(element, contentWidth, preferMinimum);
		if (!element.isSingleColumn()) {
			int columnCount = element.getColumnCount();
			blockWidth = blockWidth * (float) columnCount + (float) (columnCount - 1) * element.getGapBefore(contentWidth);
		}

		return blockWidth;
	}

	/**
	 * Starts from the intrinsic width (0 without one) and picks a width by which of width and
	 * height are auto; a percentage counts as auto when the size it refers to is not definite.
	 * min-width and max-width are resolved once, -1 when unset, and applied at the end.
	 */
	private float getReplacedWidth(LayoutBox element, float parentWidth, boolean preferMinimum) {
		ReplacedElementFactory replacedFactory = getReplacedElementFactory();
		boolean hasIntrinsicHeight = element.getReplacedElementImage().hasIntrinsicHeight();
		boolean hasIntrinsicWidth = element.getReplacedElementImage().hasIntrinsicWidth();
		boolean definiteParent = element.isSizeDefinite(false, false);
		boolean definiteZone = element.isSizeDefinite(false, true);

		LengthValue widthLength = element.getWidthLength();
		LengthValue heightLength = element.getHeightLength();
		float minWidth = getLengthResolver().resolveLength(element, element.getMinWidthLength(), parentWidth, definiteParent, false, -1.0F);
		float maxWidth = getLengthResolver().resolveLength(element, element.getMaxWidthLength(), parentWidth, definiteParent, false, -1.0F);
		float width = 0.0F;
		if (hasIntrinsicWidth) {
			width = replacedFactory.getIntrinsicWidth(element);
		}

		boolean widthAuto = widthLength.isAuto() || widthLength.isPercentLike() && !definiteParent;
		boolean heightAuto = heightLength.isAuto() || heightLength.isPercentLike() && !definiteZone;
		if (widthAuto) {
			if (heightAuto) {
				// With both auto and a fixed size, the intrinsic width and height (0 for a
				// dimension that is not fixed), the intrinsic ratio and the min and max bounds go
				// into constrainSize, and the width it settles on is used.
				if (replacedFactory.hasFixedSize(element)) {
					float offsetWidth = 0.0F;
					if (definiteZone) {
						// A NaN offset means no definite height reference was found, so percentage
						// heights are then treated as indefinite.
						offsetWidth = getOffsetWidth(element, Float.NaN);
						if (Float.isNaN(offsetWidth)) {
							definiteZone = false;
							offsetWidth = 0.0F;
						}
					}

					float minHeight = getLengthResolver().resolveLengthDetailed(element, element.getMinHeightLength(), parentWidth, definiteParent, offsetWidth, definiteZone, false, true, -1.0F);
					float maxHeight = getLengthResolver().resolveLengthDetailed(element, element.getMaxHeightLength(), parentWidth, definiteParent, offsetWidth, definiteZone, false, true, -1.0F);
					SizeConstraints constraints = new SizeConstraints();
					constraints.width = replacedFactory.hasFixedWidth(element) ? replacedFactory.getIntrinsicWidth(element) : 0.0F;
					constraints.height = replacedFactory.hasFixedHeight(element) ? replacedFactory.getIntrinsicHeight(element) : 0.0F;
					// Unset bounds become 0 minimums and maximums with the has-flag off, so
					// constrainSize sees no limit there.
					constraints.minWidth = minWidth != -1.0F ? minWidth : 0.0F;
					constraints.minHeight = minHeight != -1.0F ? minHeight : 0.0F;
					constraints.hasMaxWidth = maxWidth != -1.0F;
					constraints.maxWidth = maxWidth != -1.0F ? maxWidth : 0.0F;
					constraints.hasMaxHeight = maxHeight != -1.0F;
					constraints.maxHeight = maxHeight != -1.0F ? maxHeight : 0.0F;
					constraints.hasRatio = true;
					constraints.ratio = replacedFactory.getIntrinsicRatio(element);
					getLengthResolver().constrainSize(constraints);
					width = constraints.width;
				} else {
					// fallback width for replaced content without a usable intrinsic size
					width = 300.0F;
				}
			} else {
				// Width auto with a pixel or percentage height: the height is resolved (falling
				// back to the intrinsic height, or 0, when not finite), clamped by min-height and
				// max-height, and passed to aspectScale with the image to derive the width. Other
				// height kinds keep the intrinsic width.
				if (heightLength.isPixel() || heightLength.isPercentLike()) {
					float offsetWidth = 0.0F;
					if (definiteZone) {
						offsetWidth = getOffsetWidth(element, Float.NaN);
						if (Float.isNaN(offsetWidth)) {
							definiteZone = false;
							offsetWidth = 0.0F;
						}
					}

					float height = getLengthResolver().resolveLengthDetailed(element, heightLength, parentWidth, definiteParent, offsetWidth, definiteZone, false, true, Float.NaN);
					if (!Float.isFinite(height)) {
						height = hasIntrinsicHeight ? replacedFactory.getIntrinsicHeight(element) : 0.0F;
					}

					float minHeight = getLengthResolver().resolveLengthDetailed(element, element.getMinHeightLength(), parentWidth, definiteParent, offsetWidth, definiteZone, false, true, -1.0F);
					float maxHeight = getLengthResolver().resolveLengthDetailed(element, element.getMaxHeightLength(), parentWidth, definiteParent, offsetWidth, definiteZone, false, true, -1.0F);
					width = clampToRange(height, minHeight, maxHeight);
					width = getReplacedElementFactory().aspectScale(element.getReplacedElementImage(), width);
				}
			}
		} else if (widthLength.isPixel() || widthLength.isPercentLike()) {
			// A fixed or percentage width replaces the intrinsic width when it resolves; NaN
			// leaves the intrinsic width or 0.
			float computedWidth = getLengthResolver().resolveLength(element, widthLength, parentWidth, definiteParent, false, Float.NaN);
			if (!Float.isNaN(computedWidth)) {
				width = computedWidth;
			}
		}

		// A percentage width or max-width against an indefinite parent gives a min-content width
		// of 0.
		if (preferMinimum) {
			if ((widthLength.isPercentLike() || element.getMaxWidthLength().isPercentLike()) && !definiteParent) {
				return 0.0F;
			}
		} else {
			// In max-content mode a percentage width or min-width against an indefinite parent
			// returns the intrinsic width without clamping.
			if ((widthLength.isPercentLike() || element.getMinWidthLength().isPercentLike()) && hasIntrinsicWidth && !definiteParent) {
				return getReplacedElementFactory().getIntrinsicWidth(element);
			}
		}

		return clampToRange(width, minWidth, maxWidth);
	}

	/**
	 * Measures inline children as one line. Min-content mode takes the widest child, widened by
	 * carry when nowrap text continues into the next sibling. Max-content mode adds non-float
	 * children along the line, starts a new line at a generated newline and sums left and right
	 * floats separately. The result is the longest line plus the widest left run and the widest
	 * right run.
	 */
	private float getInlineWidth(LayoutBox element, float parentWidth, boolean preferMinimum) {
		float availableWidth = getAvailableWidth(element, parentWidth, element.isSizeDefinite(false, false));
		float totalWidth = 0.0F;
		float blockWidth = 0.0F;
		float carry = 0.0F;
		float floatLeftWidth = 0.0F;
		float floatRightWidth = 0.0F;
		float leftSum = 0.0F;
		float rightSum = 0.0F;
		LayoutBox parent = element.getTwinHead();
		LayoutBox child = parent.getFirstChild();

		while (true) {
			while (true) {
				if (child != null) {
					if (!child.isAbsolutelyPositioned() && !child.isMarkerRootBlock() && child.isFirstTwin()) {
						// carry is the width of a preceding nowrap piece. Example: adjacent nowrap
						// texts of 30 and 20: the first gives 30 and sets carry to 30, the second
						// gives 20 + 30 = 50, so the min-content width is 50.
						float childWidth = calculateWidth(child, availableWidth, preferMinimum, true, LayoutBox.BoxArea.MARGIN_BOX) + carry;
						if (preferMinimum) {
							totalWidth = Math.max(totalWidth, childWidth);
							// unbreakable text across siblings is measured as one piece
							carry = isNoWrapPair(child) ? childWidth : 0.0F;
						} else if (child.isFloated()) {
							boolean floatLeft = ((FloatBox) child).isLeft(true);
							CssKeyword clear = ((FloatBox) child).getClearing();
							// Clearing a side restarts that side's run, and each side keeps the
							// longest run it reached. Example: left floats of 50 and 70, then a 40
							// that clears left: leftSum reaches 120, restarts at 40, and
							// floatLeftWidth stays 120.
							if (clear == CssKeyword.LEFT || clear == CssKeyword.BOTH) {
								leftSum = 0.0F;
							}

							if (clear == CssKeyword.RIGHT || clear == CssKeyword.BOTH) {
								rightSum = 0.0F;
							}

							if (floatLeft) {
								leftSum += childWidth;
								floatLeftWidth = Math.max(floatLeftWidth, leftSum);
							} else {
								rightSum += childWidth;
								floatRightWidth = Math.max(floatRightWidth, rightSum);
							}
						} else if (childWidth != 0.0F) {
							totalWidth += childWidth;
						} else if (child.isInlineDelegate() && child.getChildCount() == 1 && child.getFirstChild().isInline() && child.getFirstChild().isGeneratedText() && child.getFirstChild().hasAnyPseudoClass() && "\n".equals(child.getFirstChild().getPseudoContent().getTextOverride())) {
							// generated line break starts a new line
							blockWidth = Math.max(blockWidth, totalWidth);
							totalWidth = 0.0F;
						}
					}

					child = child.getNextSibling();
				} else {
					do {
						if (parent == null || child != null) {
							if (child == null) {
								if (!preferMinimum) {
									// Both float widths are added to the longest line; min-content
									// mode returns the widest child alone.
									totalWidth = Math.max(totalWidth, blockWidth) + (floatLeftWidth + floatRightWidth);
								}

								return totalWidth;
							}
							break;
						}

						parent = parent.getNextTwin();
						if (parent != null) {
							child = parent.getFirstChild();
						}
					} while (true);
				}
			}
		}
	}

	/**
	 * True only when the text leaf reached from previous and the one reached from its next sibling
	 * both have white-space nowrap; a missing sibling or a non-inline box on either side gives
	 * false.
	 */
	private boolean isNoWrapPair(LayoutBox previous) {
		if (previous != null && previous.getNextSibling() != null) {
			InlineTextBox start = findTextLeaf(previous, false);
			if (start == null) {
				return false;
			} else {
				InlineTextBox end = findTextLeaf(previous.getNextSibling(), true);
				if (end == null) {
					return false;
				} else {
					return start.getWhiteSpace() == CssKeyword.NOWRAP && end.getWhiteSpace() == CssKeyword.NOWRAP;
				}
			}
		} else {
			return false;
		}
	}

	/**
	 * Descends through inline delegates that have children, taking the edge child selected by last
	 * at each step; returns the leaf reached when it is inline, otherwise null.
	 */
	private InlineTextBox findTextLeaf(LayoutBox element, boolean last) {
		if (element != null && element.isInline()) {
			while (element.isInlineDelegate() && element.hasChildren()) {
				element = element.getEdgeChild(last);
			}

			return element.isInline() ? (InlineTextBox) element : null;
		} else {
			return null;
		}
	}

	/**
	 * Min-content mode uses getTextLineWidth (widest unbreakable piece) and max-content mode uses
	 * getTextMinWidth (whole lines); each stores its result on the text's properties.
	 */
	private float getTextWidth(InlineTextBox text, float parentWidth, boolean preferMinimum) {
		return preferMinimum ? this.getTextLineWidth(text, parentWidth) : this.getTextMinWidth(text);
	}

	/**
	 * Measurement runs only while getWordSpacing() reports a negative value, and the method
	 * returns whatever getWordSpacing() reports after setCachedWidth. The text is shaped first,
	 * then split by white-space mode: nowrap text is one piece, pre text splits at line breaks,
	 * other text splits at break-iterator boundaries.
	 */
	private float getTextLineWidth(InlineTextBox text, float parentWidth) {
		TextProperties content = text.getPseudoContent();
		FontResolver resolver = text.getTextMetricsOrCreate();
		if (content.getWordSpacing() < 0.0F) {
			float maxWidth = 0.0F;
			content.setCachedWidth(0.0F);
			TextHelper.shapeText(text);

			boolean first = true;

			float textIndent = 0.0F;
			LayoutBox scrollBox = text.findNearestScrollBox();
			LineContext data = scrollBox.getInlineFormattingData();
			// The text indent counts only when this text is the first leaf of the nearest scroll
			// box, that box has an indent and it is the first twin; it is added once, to the
			// running maximum after the first piece.
			if (data.getIndent() != null && scrollBox.getFirstLeaf() == text && !scrollBox.hasPrevTwin()) {
				textIndent = data.getIndentWidth();
			}

			switch (text.getWhiteSpace()) {
				case NOWRAP: {
					maxWidth = this.getSegmentsWidth(text, content.getText(), this.hasTextSpacing(text)) + textIndent;
					break;
				}

				case PRE: {
					// \n, \r and \f delimit lines, and the widest line is kept.
					StringTokenizer st = new StringTokenizer(content.getText(), "\n\r\f", false);
					boolean hasTextSpacing = this.hasTextSpacing(text);

					while (st.hasMoreElements()) {
						float nextTTokenWidth = this.getSegmentsWidth(text, st.nextToken(), hasTextSpacing);
						if (nextTTokenWidth > maxWidth) {
							maxWidth = nextTTokenWidth;
						}

						if (first) {
							first = false;
							maxWidth += textIndent;
						}
					}

					break;
				}

				default: {
					boolean anywhereWrap = text.getPseudoContent().getWrapMode() == TextProperties.WrapMode.ANYWHERE;
					// Wrap mode anywhere breaks between characters; otherwise the text's own break
					// iterator supplies the boundaries.
					BreakIterator itr = anywhereWrap ? this.getContext().getCharacterBreakIterator() : text.getBreakIterator();
					String buffer = content.getText();
					itr.setText(buffer);

					int indexA = itr.first();
					int indexN = itr.next();

					HyphenationProperties hyphProps = this.getHyphenationProperties();

					while (indexN != -1) {
						// Each piece is trimmed so surrounding spaces don't count. If the iterator
						// yields "hello " and "world", trimming leaves "hello" and "world" and the
						// wider is kept.
						String fragment = buffer.substring(indexA, indexN).trim();
						float nextWidth = -1.0F;

						// A hyphenatable piece is measured by its widest hyphenation segment
						// instead of as a whole word.
						if (!anywhereWrap && hyphProps.isHyphenatable(text, fragment, false)) {
							nextWidth = hyphProps.maxSegmentWidth(fragment, text);
						}

						// nextWidth is still -1 when no hyphenation measure was taken or it
						// reported -1, so the plain font width is used.
						if (nextWidth == -1.0F) {
							nextWidth = resolver.getTextWidth(fragment);
						}

						if (nextWidth > maxWidth) {
							maxWidth = nextWidth;
						}

						if (first) {
							first = false;
							maxWidth += textIndent;
						}

						indexA = indexN;
						indexN = itr.next();
					}
				}
			}

			content.setCachedWidth(maxWidth);
		}

		return content.getWordSpacing();
	}

	/**
	 * Same caching scheme through getLineHeight() and setCachedMinWidth: measuring runs only while
	 * getLineHeight() is negative, and the stored value is rewritten on every call. Collapsing
	 * white space takes the widest line split at \n, \r and \f, with soft hyphens removed and the
	 * indent on the first line; otherwise the whole text is one line plus the indent. Both add
	 * getCjkWidth over the whole text.
	 */
	private float getTextMinWidth(InlineTextBox text) {
		TextProperties content = text.getPseudoContent();
		float minimum = content.getLineHeight();
		if (content.getLineHeight() < 0.0F) {
			TextHelper.shapeText(text);
			boolean hasSpacing = this.hasTextSpacing(text);
			LayoutBox scrollBox = text.findNearestScrollBox();
			LineContext data = scrollBox.getInlineFormattingData();
			float textIndent = 0.0F;
			if (data.getIndent() != null && scrollBox.getFirstLeaf() == text && !scrollBox.hasPrevTwin()) {
				textIndent = data.getIndentWidth();
			}

			if (text.isWhiteSpaceCollapsing()) {
				String str = content.getText();
				StringTokenizer st = new StringTokenizer(str, "\n\r\f", false);

				boolean first = true;
				float max = 0.0F;

				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					String removed = TextHelper.removeSoftHyphens(token, false);
					float size = this.getSegmentsWidth(text, removed, hasSpacing);
					if (first) {
						size += textIndent;
					}

					first = false;
					max = Math.max(max, size);
				}

				max += this.getCjkWidth(str, text);
				minimum = max;
			} else {
				String str = content.getText();
				minimum = this.getSegmentsWidth(text, str, hasSpacing) + textIndent + this.getCjkWidth(str, text);
			}
		}

		content.setCachedMinWidth(minimum);
		return minimum;
	}

	/**
	 * For justified text each break-iterator segment is measured alone and the widths are summed;
	 * otherwise the string is measured in one call.
	 */
	private float getSegmentsWidth(InlineTextBox text, String segment, boolean fixedSpacing) {
		if (fixedSpacing) {
			BreakIterator itr = text.getBreakIterator();
			itr.setText(segment);

			FontResolver metrics = text.getTextMetricsOrCreate();
			float width = 0.0F;
			int indexA = itr.first();
			int indexN = itr.next();

			while (indexN != -1) {
				float size = metrics.getTextWidth(segment.substring(indexA, indexN));
				width += size;
				indexA = indexN;
				indexN = itr.next();
			}

			return width;
		} else {
			return text.getTextMetricsOrCreate().getTextWidth(segment);
		}
	}

	/**
	 * Justification is read from the nearest scroll box's inline formatting data; no scroll box
	 * means not justified.
	 */
	private boolean hasTextSpacing(InlineTextBox text) {
		LayoutBox scrollBox = text.findNearestScrollBox();
		return scrollBox != null && scrollBox.getInlineFormattingData().isJustified();
	}

	/**
	 * Adds the font's word spacing once per space or no-break space. Example: three spaces with
	 * word spacing 2 add 6. Null or empty text, text without metrics yet, or zero word spacing add
	 * nothing.
	 */
	private float getCjkWidth(String text, InlineTextBox textBox) {
		if (text == null || text.isEmpty() || !textBox.hasTextMetrics()) {
			return 0.0F;
		} else {
			FontResolver fm = textBox.getTextMetricsOrCreate();
			float wordSpacing = fm.getWordSpacing();
			if (wordSpacing == 0.0F) {
				return 0.0F;
			} else {
				int spaceCount = 0;

				for (int i = 0; i < text.length(); ++i) {
					char ch = text.charAt(i);
					if (InlineWhiteSpaceCollapser.isSpaceOrNbsp(ch)) {
						++spaceCount;
					}
				}

				return (float) spaceCount * wordSpacing;
			}
		}
	}

	/**
	 * Measures a block that wraps a table. The table container comes from the twin head or,
	 * failing that, from its next twin. Captions are measured in both directions within the width
	 * left after this block's edges (floored at 0), the table in the requested mode against the
	 * full parentWidth, and the largest of the three is returned.
	 */
	private float getFloatWidth(LayoutBox element, float parentWidth, boolean preferMinimum) {
		LayoutBox twinHead = element.getTwinHead();

		LayoutBox tableParent = twinHead.getTableContainer();
		if (tableParent == null) {
			LayoutBox tableTail = twinHead.getNextTwin();
			if (tableTail != null) {
				tableParent = tableTail.getTableContainer();
			}
		}

		float availableWidth = Math.max(parentWidth - element.getHorizontalEdges(element.pickLength(parentWidth, element.isSizeDefinite(false, false))), 0.0F);
		float minChildrenWidth = this.getChildrenWidth(element, availableWidth, true);
		float maxChildrenWidth = this.getChildrenWidth(element, availableWidth, false);
		float minTableWidth = 0.0F;
		if (tableParent != null) {
			minTableWidth = this.calculateWidth(tableParent, parentWidth, preferMinimum, true, LayoutBox.BoxArea.MARGIN_BOX);
		}

		return Math.max(minTableWidth, Math.max(minChildrenWidth, maxChildrenWidth));
	}

	/**
	 * Walks caption boxes starting from the wrapper sibling of the twin head (use_min true) or the
	 * twin tail (false), passing use_min to each lookup. Each caption is measured in min-content
	 * mode unless its width is max-content; the widest is returned, 0 when there are none.
	 */
	public float getChildrenWidth(LayoutBox element, float parentWidth, boolean use_min) {
		float maxWidth = 0.0F;
		LayoutBox captionBox = (use_min ? element.getTwinHead() : element.getTwinTail()).findWrapperSibling(use_min);

		for (; captionBox != null; captionBox = captionBox.findCaptionSibling(use_min)) {
			float captionWidth = this.calculateWidth(captionBox, parentWidth, !captionBox.getWidthLength().isMaxContent(), true, LayoutBox.BoxArea.MARGIN_BOX);
			maxWidth = Math.max(captionWidth, maxWidth);
		}

		return maxWidth;
	}

	private float getTableWidth(TableBox container, float parentWidth, boolean preferMinimum) {
		TableLayout structure = container.getSharedData();
		// computeTableWidths must run before the min and max table widths are read from the shared
		// layout data.
		structure.computeTableWidths(parentWidth);
		return preferMinimum ? structure.getMinTableWidth() : structure.getMaxTableWidth();
	}

	private float getFastTableWidth(LayoutBox element, float parentWidth, boolean preferMinimum) {
		// No content measure: 0 for min-content and the whole parent width for max-content.
		return preferMinimum ? 0.0F : parentWidth;
	}

	/**
	 * Column containers give the widest item. Row containers are measured in two passes, except in
	 * min-content mode with wrapping, where the widest single item suffices. Items are measured
	 * with finalCompute false, so sizing keywords on them are not measured again.
	 */
	private float getFlexWidth(LayoutBox element, float parentWidth, boolean preferMinimum) {
		FlexContainerFlags flexData = element.getFlexData();
		float availableWidth = this.getAvailableWidth(element, parentWidth, element.isSizeDefinite(false, false));
		float result = 0.0F;
		if (flexData.isColumn()) {
			// Iteration advances through getFirstItemOnLine() until it returns null.
			for (FlexItem item = FlexFormattingContext.getFirstFlexItem(element); item != null; item = item.getFirstItemOnLine()) {
				float columnWidth = this.calculateWidth(item, availableWidth, preferMinimum, false, LayoutBox.BoxArea.MARGIN_BOX);
				result = Math.max(result, columnWidth);
			}
		} else {
			FlexItem item = FlexFormattingContext.getFirstFlexItem(element);
			float spacing = element.getGapBefore(0.0F);
			float extraWidth = 0.0F;
			float lineBreakWidth = 0.0F;
			int index = 0;
			boolean allowWrapping = preferMinimum && flexData.isWrap();
			// The arrays are sized by the child count and indexed in item order; they carry
			// first-pass data into the second pass.
			boolean[] growthFlags = new boolean[element.getChildCount()];
			float[] baseNominal = new float[element.getChildCount()];
			float[] outerExtras = new float[element.getChildCount()];

			// find the largest flex factor adjustment any item needs to reach its content size
			while (item != null) {
				float itemWidth = this.calculateWidth(item, availableWidth, preferMinimum, false, LayoutBox.BoxArea.MARGIN_BOX);
				if (allowWrapping) {
					lineBreakWidth = Math.max(lineBreakWidth, itemWidth);
				} else {
					float margin = item.getEdgeSizeWithoutBorder(LayoutBox.BoxArea.MARGIN_BOX, 0.0F);
					outerExtras[index] = margin;

					float basis = ((FlexFormattingContext) element.getLayoutNode()).getPreferredSize(item, preferMinimum ? FlexFormattingContext.SizingMode.MIN_CONTENT : FlexFormattingContext.SizingMode.MAX_CONTENT);
					baseNominal[index] = basis;

					// An item's excess or shortfall over basis plus margin is divided by its grow
					// factor (at least 1) or by shrink times basis (at least 1). The share with
					// the largest magnitude becomes extraWidth, one factor applied to every item.
					float remainder = itemWidth - (basis + margin);
					float weight;
					if (remainder >= 0.0F) {
						weight = Math.max(item.getFlexGrow(), 1.0F);
						growthFlags[index] = true;
					} else {
						weight = Math.max(item.getFlexShrink() * basis, 1.0F);
						growthFlags[index] = false;
					}

					float share = remainder / weight;
					if (Math.abs(extraWidth) < Math.abs(share)) {
						extraWidth = share;
					}
				}

				item = item.getFirstItemOnLine();
				++index;
			}

			if (allowWrapping) {
				result = lineBreakWidth;
			} else {
				item = FlexFormattingContext.getFirstFlexItem(element);

				// The second pass rebuilds each item from its basis with the shared factor, caps
				// at max-width, floors at the min size, and adds margins and gaps. Example: A
				// (width 150, basis 100, grow 1) gives share 50; B (width 80, basis 60, grow 2)
				// gives 10. extraWidth is 50, so A becomes 150, B 60 + 2*50 = 160, total 310 plus
				// one gap.
				for (int idx = 0; item != null; ++idx) {
					if (idx > 0) {
						result += spacing;
					}

					float targetSize;
					if (growthFlags[idx]) {
						targetSize = baseNominal[idx] + item.getFlexGrow() * extraWidth;
					} else {
						targetSize = baseNominal[idx] + item.getFlexShrink() * baseNominal[idx] * extraWidth;
					}

					if (item.hasMaxWidth()) {
						targetSize = Math.min(targetSize, item.getMaxWidth());
					}

					float minimumWidth;
					if (item.getMinWidthLength().isAuto()) {
						FlexFormattingContext parentContext = (FlexFormattingContext) item.getParent().getLayoutNode();
						// An auto min-width takes the container's computed minimum size for the
						// item.
						minimumWidth = parentContext.computeMinSize(item, true);
					} else {
						minimumWidth = item.getMinWidth();
					}

					result += Math.max(minimumWidth, targetSize) + outerExtras[idx];
					item = item.getFirstItemOnLine();
				}
			}
		}

		return result;
	}

	private float getRatioWidth(LayoutBox element, float parentWidth, boolean preferMinimum) {
		GridLayout grid = (GridLayout) element.getLayoutNode();
		// The grid's min and max content are computed with the value getOffsetWidth derives, using
		// 0 as its fallback.
		float offsetWidth = this.getOffsetWidth(element, 0.0F);
		return preferMinimum ? grid.getMinContent(parentWidth, offsetWidth) : grid.getMaxContent(parentWidth, offsetWidth);
	}

	/**
	 * Flex and grid items with a pixel width use that width as the space for children, and
	 * anonymous boxes use their width when it resolves. Every other case takes parentWidth minus
	 * horizontal edges, floored at 0: 500 with 40 of edges gives 460, 30 with 40 gives 0.
	 */
	private float getAvailableWidth(LayoutBox element, float parentWidth, boolean useContentBox) {
		if (element.isFlexItemBox()) {
			if (element.getWidthLength().isPixel()) {
				return this.getLengthResolver().resolveLength(element, element.getWidthLength(), parentWidth, useContentBox, false, 0.0F);
			}
		} else if (element.isGridItemBox()) {
			LengthValue width = element.getWidthLength();
			if (width.isPixel()) {
				return this.getLengthResolver().resolveLength(element, width, parentWidth, useContentBox, false, 0.0F);
			}
		} else {
			if (element.isAnonymousBox()) {
				float resolved = this.getLengthResolver().resolveLength(element, element.getWidthLength(), parentWidth, useContentBox, false, Float.NaN);
				if (!Float.isNaN(resolved)) {
					return resolved;
				}
			}
		}

		return Math.max(parentWidth - element.getHorizontalEdges(element.pickLength(parentWidth, useContentBox)), 0.0F);
	}

	/**
	 * Returns a grid item's inner size when isSizeDefinite(false, true) holds, otherwise what
	 * getResolvedWidth gives for the adjusted parent. parentWidth is the fallback, so callers
	 * passing NaN can tell that nothing definite was found.
	 */
	private float getOffsetWidth(LayoutBox element, float parentWidth) {
		if (element.isGridItemBox()) {
			GridItem item = (GridItem) element;
			return item.isSizeDefinite(false, true) ? item.getInnerSize() : parentWidth;
		} else {
			LayoutBox parent = element.getAdjustedParent(true);
			return parent != null ? this.getResolvedWidth(parent, parentWidth) : parentWidth;
		}
	}

	/**
	 * Resolves the box's height length: grid items use the stretched inner size less padding and
	 * border when height is auto, else the resolved height; table cells resolve a pixel height.
	 * Anonymous boxes, flex items, flow block candidates and absolutes in flow resolve a pixel
	 * height, or a percentage against an offset found by recursing through getOffsetWidth up the
	 * ancestors. Anything else returns the parentWidth fallback.
	 */
	private float getResolvedWidth(LayoutBox element, float parentWidth) {
		if (!element.isAnonymousBox() && !element.isFlexItemBox() && !element.isFlowBlockCandidate() && !element.isAbsoluteInFlow()) {
			if (element.isGridItemBox()) {
				GridItem item = (GridItem) element;
				boolean definiteWidth = item.isSizeDefinite(false, false);
				boolean definiteHeight = item.isSizeDefinite(false, true);
				float baseSize = definiteWidth ? item.getOuterSize() : 0.0F;
				float dynamicSize = definiteHeight ? item.getInnerSize() : 0.0F;
				LengthValue height = item.getHeightLength();
				if (height.isAuto()) {
					if (item.isStretchable()) {
						float sizeForEdges = item.pickLengthIfFlagged(baseSize, definiteWidth, dynamicSize, definiteHeight, true);
						float padding = item.getPaddingAndBorder(true, sizeForEdges);
						// Example: inner size 200 with 30 of padding and border gives 170; padding
						// larger than the size gives 0.
						return Math.max(0.0F, dynamicSize - padding);
					}
				} else {
					return this.getLengthResolver().resolveLengthDetailed(item, height, baseSize, definiteWidth, dynamicSize, definiteHeight, false, true, parentWidth);
				}
			} else {
				if (element.isTableCell()) {
					LengthValue height = element.getHeightLength();
					if (height.isPixel()) {
						return this.getLengthResolver().resolveLengthDetailed(element, height, 0.0F, false, 0.0F, false, false, true, parentWidth);
					}
				}
			}
		} else {
			LengthValue height = element.getHeightLength();
			if (height.isPixel()) {
				return this.getLengthResolver().resolveLengthDetailed(element, height, 0.0F, false, 0.0F, false, false, true, parentWidth);
			}

			if (height.isPercentLike()) {
				float parentPadding = this.getOffsetWidth(element, Float.NaN);
				if (!Float.isNaN(parentPadding)) {
					return this.getLengthResolver().resolveLengthDetailed(element, height, 0.0F, false, parentPadding, true, false, true, parentWidth);
				}
			}
		}

		return parentWidth;
	}
}
