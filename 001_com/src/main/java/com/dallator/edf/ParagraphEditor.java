/*
 * Paints editing markers over a paragraph box when the component's marker display is on: a
 * paragraph sign after the last inline text of the box, and a direction-dependent arrow at each
 * forced br break inside it. update() recomputes both, first collecting the break boxes in
 * document order and then placing the paragraph sign from the geometry of the last text box.
 * paint() only reads the fields that update() leaves behind. Marker colour comes from a
 * change-tracking annotator when one matches, otherwise from the text or view colour, and the
 * paragraph sign is clipped to an enclosing table cell or caption.
 */
package com.dallator.edf;

import com.dallator.edf.changes.ChangeCollector;
import com.dallator.edf.changes.ChangeList;
import com.dallator.edf.changes.ChangeListStyleRange;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.util.StringToolkit;
import com.dallator.util.awt.StringPainter;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.annotate.Annotator;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Node;

public class ParagraphEditor extends BoxViewEditor {

	/**
	 * Used when the box font cannot display a marker string. Only its family is kept in that case,
	 * because fontForText derives it with the box font's style and size.
	 */
	private static final Font fallbackFont = new Font("Serif", Font.PLAIN, 20);
	
	private static String paragraphSymbol = StringToolkit.STRING_PARAGRAPH_SYMBOL;
	
	/**
	 * Drawn at forced breaks in left-to-right boxes; rtlBreakMarker is the right-to-left
	 * counterpart, and isRightToLeft chooses between them for each box.
	 */
	private static String ltrBreakMarker = StringToolkit.createString(8626);
	
	private static String rtlBreakMarker = StringToolkit.createString(8627);

	/**
	 * True when the box has no next twin, so a box split into several twins shows the paragraph
	 * sign only on its last one.
	 */
	private boolean atBlockEnd;

	/**
	 * Drawing origin of the paragraph sign, with markerY on the text baseline, in the coordinates
	 * of the margin box; set by computeMarkerPosition.
	 */
	private int markerX;

	private int markerY;

	private AttributedString paragraphMarker;
	
	private boolean rightToLeft;
	
	/**
	 * Padding box of the nearest table cell or caption at or above this box, or null; paint clips
	 * only the paragraph sign to it.
	 */
	private Rectangle clipRectangle;
	
	/**
	 * Forced break boxes in document order. The list is created lazily on the first break found,
	 * so it stays null for a paragraph that has never had one.
	 */
	private ArrayList lineBreaks;
	
	public ParagraphEditor(InputHandler inputHandler, BlockBox element) {
		super(element, inputHandler);
	}
	
	public void init() {
		super.init();
	}

	public void update() {
		super.update();
		// Markers are recomputed after the superclass update, so they use the box geometry as it
		// stands once that call returns.
		refreshMarkers();
	}
	
	public void release() {
		this.clipRectangle = null;
		super.release();
	}

	private void refreshMarkers() {
		collectLineBreaks();
		computeMarkerPosition();
	}
	
	/**
	 * Places the paragraph sign after the last inline text or replaced box. When no such box is
	 * found, every marker field keeps the value from the previous update.
	 */
	private void computeMarkerPosition() {
		BlockBox element = getBoxView();
		InlineBox lastText = findLastInlineText(element);
		if (lastText!=null) {
			Rectangle marginRect = null;
			int baseline = 0;
			// For text wrapped over several lines the last fragment is used, so the sign follows
			// the final line rather than the bounds of the whole box.
			if (lastText.isInline() && lastText.isLineSplitted()) {
				BoxLayoutInfo fragment = lastText.getLastFragment();
				marginRect = fragment.getMarginBox().toRectangle();
				baseline = Math.round(fragment.getBaseline());
			} else {
				marginRect = lastText.getMarginBox().toRectangle();
				baseline = Math.round(lastText.getBaseline());
			}
			if (marginRect!=null) {
				Font font = fontForText(lastText, paragraphSymbol);
				paragraphMarker = new AttributedString(paragraphSymbol);
				paragraphMarker.addAttribute(TextAttribute.FONT, font);
				applyForeground(paragraphMarker, lastText, true);
				rightToLeft = isRightToLeft(element);
				// Example: for a margin box at x=100 with width 40, left to right gives
				// markerX=141, one pixel past the text. Right to left with a 10-pixel sign gives
				// 100-1-10=89, so the sign ends just left of the text.
				if (rightToLeft) {
					markerX = marginRect.x - 1 - measureTextWidth(font, element, paragraphSymbol) + this.zeroWidthNbspOffset(lastText, marginRect);
				} else {
					markerX = marginRect.x + marginRect.width + 1 - this.zeroWidthNbspOffset(lastText, marginRect);
				}
				// When the last box is itself a forced break, its arrow already sits at that spot,
				// so the sign is moved one further arrow width outward.
				if (isLineBreak(lastText)) {
					String specralCharacter = rightToLeft ? rtlBreakMarker : ltrBreakMarker;
					Font specralFont = fontForText(lastText, specralCharacter);
					if (rightToLeft) {
						markerX -= measureTextWidth(specralFont, element, specralCharacter);						
					} else {
						markerX += measureTextWidth(specralFont, element, specralCharacter);						
					}
				}
				markerY = marginRect.y + baseline;
				BlockBox tableAncestor = findTableAncestor(getBoxView());
				if (tableAncestor!=null) {
					clipRectangle = tableAncestor.getPaddingBox().toRectangle();
				} else {
					clipRectangle = null;
				}
				atBlockEnd = !getBoxView().hasNextTwin();
			}
		}
	}

	private Font resolveFont(BlockBox element) {
		if (element!=null) {
			TextFont font = element.getFont();
			if (font!=null) {
				return font.getFont();
			}
		} 
		return null;
	}

	/**
	 * Returns the box font if it can show every character of text, which canDisplayUpTo reports as
	 * -1. Otherwise it returns the fallback family at the same style and size, or the plain
	 * fallback at size 20 when the box has no font.
	 */
	private Font fontForText(BlockBox element, String text) {
		Font font = resolveFont(element);
		if (font!=null) {
			if (font.canDisplayUpTo(text) == -1) {
				return font;
			}
			return fallbackFont.deriveFont(font.getStyle(), font.getSize2D());
		} else {
			return fallbackFont;
		}
	}
	
	/**
	 * Sets the marker colour in priority order: a change-tracking annotator first, then the colour
	 * of a text formatting box, then the view's override colour, then black. termAnnotation
	 * selects how the annotator is looked up.
	 */
	private void applyForeground(AttributedString string, InlineBox text, boolean termAnnotation) {
		if (text!=null) {
			Annotator annotator = this.findAnnotator(text, termAnnotation);
			if (annotator!=null) {
				annotator.annotate(string);
				return;
			} else {
				if (text.isTextFormattingContext()) {
					string.addAttribute(TextAttribute.FOREGROUND, text.getColor());
					return;
				}				
			} 
		}
		Color color = getComponent().getViewRoot().getOverrideColor();
		if (color==null) {
			color = Color.BLACK;
		}
		string.addAttribute(TextAttribute.FOREGROUND, color);
	}

	/**
	 * Looks for an annotator only when a change toolkit and a change list with content exist. For
	 * the paragraph sign the boundary is the tail of the inline formatting context's node; for a
	 * break marker it is the break's own node. Changes collected within that boundary pick the
	 * annotator, and null is returned when any step yields nothing.
	 */
	private Annotator findAnnotator(InlineBox text, boolean termAnnotation) {
		ChangeListStyleRange changeListStyleRange = this.getComponent().getChangeListStyleRange();
		ChangeToolkit toolkit = this.getComponent().getEditorKit().getChangeToolkit();
		if (changeListStyleRange!=null && toolkit!=null) {
			ChangeList changeList = changeListStyleRange.getChangeList();
			if (changeList!=null && changeList.hasContent()) {
				BoundaryContainer boundary = null;
				Node node;
				if (termAnnotation) {
					BlockBox context = text.getInlineFormattingContext();
					if (context!=null) {
						node = context.getNodeOrAnonymousNode();
						if (node!=null) {
							boundary = new BoundaryContainer();
							boundary.selectNodeTail(node);
						}
					}
				} else {
					node = text.getNodeOrAnonymousNode();
					if (node!=null) {
						boundary = new BoundaryContainer(node);
					}
				}
				ChangeCollector collector = toolkit.getChangeCollector();
				if (collector!=null) {
					Collection collection = collector.collect(boundary, false, null);
					if (collection!=null) {
						return changeListStyleRange.getAnnotatorByChange(changeListStyleRange.getChangeByChangeList((List)collection));					
					}
				}
			}
		}
		return null;
	}	
	
	private boolean isRightToLeft(BlockBox element) {
		if (element!=null) {
			return !element.isLeftToRightDirection();
		}
		return false;
	}

	/**
	 * Cancels the text width plus the one-pixel gap added in computeMarkerPosition. Left to right
	 * this puts the sign at the box's own x: width 6 gives x+6+1-7, which is x.
	 */
	private int zeroWidthNbspOffset(InlineBox text, Rectangle marginRect) {
        if (text != null && text.isTextFormattingContext() && isZeroWidthNbsp(text)) {
            return marginRect.width + 1;
        }
        return 0;
    }

	/**
	 * A text without characters, or (in edit mode) with one invisible space only, that stands
	 * alone on its line.
	 */
	private boolean isZeroWidthNbsp(InlineBox text) {
		String content = text.getText();
		int len = content != null ? content.length() : 0;
		// A single character from this set counts only in edit mode. In either case the box must
		// also be both the first and the last box on its line.
		if (len == 0 || len == 1 && text.getViewRoot().getEditModeManager() != null && "\u00A0\u202F\u2007\u180E".indexOf(content.charAt(0)) >= 0) {
			LineBox line = text.getFloatInfo();
			return line != null && line.getFirstInLine() == text && line.getLastInLine() == text;
		}
		return false;
	}

	/**
	 * Walks the subtree backwards, testing each box before its children: it descends to the last
	 * child, else moves to the previous sibling, else climbs until an ancestor below element has
	 * one. It returns the first inline, normal-flow box that has a formatter and is text or
	 * replaced; climbing back to element ends the walk with null.
	 */
	private InlineBox findLastInlineText(BlockBox element) {
		if (element!=null) {
			BlockBox current = element.getLastChild();
			while (current!=null && current!=element) {
				if (current.isInline() && current.isNormalFlow()) {
					if (current.getFormatter()!=null && (current.isTextFormattingContext() || current.isReplacedElement())) {
						return (InlineBox)current;
					}
				}
				if (current.hasChildren()) {
					current = current.getLastChild();
				} else if (current.getPreviousSibling()!=null) {
					current = current.getPreviousSibling();
				} else {
					current = current.getParent();
					while (current!=null && current!=element) {
						if (current.getPreviousSibling()!=null) {
							current = current.getPreviousSibling();
							break;
						} 
						current = current.getParent();
					}					
				}
			}			
		}
		return null;
	}
	
	/**
	 * Checks element itself first, then each parent in turn, and returns null when no table cell
	 * or caption lies on that path.
	 */
	private BlockBox findTableAncestor(BlockBox element) {
		if (element!=null) {
			BlockBox current = element;
			while (current!=null) {
				if (current.isTableCell() || current.isTableCaption()) {
					return current;
				}
				current = current.getParent();
			}						
		}
		return null;		
	}
	
	/**
	 * Uses the same traversal as findLastInlineText but runs forward, so breaks are stored in
	 * document order. On each call the list is emptied, not dropped.
	 */
	private void collectLineBreaks() {
		if (lineBreaks!=null) {
			lineBreaks.clear();
		}
		BlockBox element = getBoxView();
		BlockBox current = element.getFirstChild();
		while (current!=null && current!=element) {
			if (isLineBreak(current)) {
				if (lineBreaks==null) {
					lineBreaks = new ArrayList();
				}
				lineBreaks.add(current);
			}
			if (current.hasChildren()) {
				current = current.getFirstChild();
			} else if (current.getNextSibling()!=null) {
				current = current.getNextSibling();
			} else {
				current = current.getParent();
				while (current!=null && current!=element) {
					if (current.getNextSibling()!=null) {
						current = current.getNextSibling();
						break;
					} 
					current = current.getParent();						
				}					
			}
		}			
	}
	
	/**
	 * Paints the box first so that the markers lie on top. Clip, font and colour are saved and
	 * restored, and the clip is reset before the break arrows, so only the paragraph sign is
	 * confined to the table cell.
	 */
	public void paint(Graphics2D graphics) {
		super.paint(graphics);
		if (this.getInputHandler().getComponent().getShowMarkers()) {
			StringPainter painterSupport = this.getComponent().getViewRoot().getStringPainter();
			Rectangle oldClip = graphics.getClipBounds();
			Font oldFont = graphics.getFont();
			Color oldColor = graphics.getColor();
			if (clipRectangle!=null) {
				graphics.clipRect(clipRectangle.x, clipRectangle.y, clipRectangle.width, clipRectangle.height);
			}
			if (this.atBlockEnd && this.paragraphMarker!=null) {
				painterSupport.drawString(graphics, paragraphMarker.getIterator(), markerX, markerY);
			}
			graphics.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
			if (this.lineBreaks!=null) {
				int count = lineBreaks.size();
				for (int i=0; i<count; i++) {
					InlineBox text = (InlineBox)lineBreaks.get(i);
					boolean isRTL = isRightToLeft(text);
					String specralCharacter = isRTL ?rtlBreakMarker : ltrBreakMarker;
					
					Font font = this.fontForText(text, specralCharacter);
					
					AttributedString markerForLineBreak = new AttributedString(specralCharacter);
					markerForLineBreak.addAttribute(TextAttribute.FONT, font);
					this.applyForeground(markerForLineBreak, text, false);
					// Adds the selection background when the style range reports one for this
					// break.
					Color selectedBackground = text.styleRangeSelectedBackgroundColor();
					if (selectedBackground!=null) {
						markerForLineBreak.addAttribute(TextAttribute.BACKGROUND, selectedBackground);
					}
					// Right-to-left arrows are shifted left by their own width so that they end at
					// the break's x; left-to-right arrows start there.
					int x = Math.round(text.getMarginBoxX());
					if (isRTL) {
						x -= measureTextWidth(font, text, specralCharacter);
					}
					painterSupport.drawString(graphics, markerForLineBreak.getIterator(), x, Math.round(text.getMarginBoxY()+text.getBaseline()));					
				}				
			}
			graphics.setFont(oldFont);
			graphics.setColor(oldColor);						
		}
	}
	
	/**
	 * Requires both a br element name, in any case, and a forced break type on an InlineBox; a br
	 * laid out without a forced break is not counted.
	 */
	private boolean isLineBreak(BlockBox node) {
		Node domNode = node.getNode();
		if (domNode!=null && domNode.getNodeName().equalsIgnoreCase("br")) {
			if (node instanceof InlineBox && ((InlineBox)node).getBreakType() == BoxLayoutInfo.ForceMode.FORCED) {
				return true;
			}
		}		
		return false;
	}
	
	private int measureTextWidth(Font font, BlockBox context, String text) {
		// Returns the rounded string width in whole pixels, measured with the view root's font
		// render context.
		return (int)Math.round(font.getStringBounds(text, context.getViewRoot().getFontRenderContext()).getWidth());
	}
}
