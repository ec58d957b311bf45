package com.dallator.xml.core.view.css.highlight;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.StyledText;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.text.AttributedString;
import java.util.ArrayList;

import org.w3c.dom.ranges.Range;

/**
 * A set of range styles.
 * The order of application for paintBackground, paintBorderBox
 * and applyToText is list order: First in the list, first rendered.
 * The order of application for getStyleColor, getBackgroundColor,
 * getOutlineColor, and so on is reverse list order: The first
 * style to return a non-null value wins, so entries earlier in
 * the list are more basic.
 */
public final class RangeStyleSet {

	private final ViewRoot owner;
	private final ArrayList<RangeStyle> styles = new ArrayList<>();
	
	public RangeStyleSet( ViewRoot owner ) {
		this.owner = owner;
	}
	
	public void addFirst( RangeStyle style ) {
		add(style, true);
	}

	public void addLast( RangeStyle style ) {
		add(style, false);
	}
	
	/**
	 * A style already owned by this set is left unchanged; one owned by another root is first
	 * removed there.
	 */
	private void add( RangeStyle style, boolean effectsFirst ) {
		ViewRoot old = style.getLayoutBox();
		if ( old != owner ) {
			if ( old != null ) {
				old.getStyleRangeManager().remove(style);
			}
			if ( effectsFirst ) {
				// Inserting at the front shifts every slot, so all later styles are re-attached
				// and restyled.
				styles.add(0, style);
				style.attach(owner, 0);
				int size = styles.size();
				for ( int i = 1; i < size; i++ ) {
					styles.get(i).attach(owner, i);
				}
			} else {
				styles.add(style);
				style.attach(owner, styles.size() - 1);
			}
		}
	}
	
	/**
	 * The style's slot is used as its list index, so this relies on it belonging to this set.
	 */
	public void remove( RangeStyle style ) {
		int slot = style.getRangeSlot();
		styles.remove(slot);
		style.attach(null, -1);
		int len = styles.size();
		for ( int i = slot; i < len; i++ ) {
			styles.get(i).attach(owner, i);
		}
	}
	
	public void applyStyles( BlockBox box ) {
		int l = styles.size();
		for ( int i = 0; i < l; i++ ) {
			styles.get(i).applyStyle(box);
		}
	}
	
	public void applyToText( AttributedString layoutText, BlockBox box, Range spanRange ) {
		int l = styles.size();
		for ( int i = 0; i < l; i++ ) {
			styles.get(i).applyToText(layoutText, box, spanRange);
		}
	}

	public void applyToLines( StyledText lines, BlockBox box ) {
		int l = styles.size();
		for ( int i = 0; i < l; i++ ) {
			styles.get(i).applyToLines(lines, box);
		}
	}
	
	public Color getBackgroundColor( BlockBox box ) {
		for ( int i = styles.size() - 1; i >= 0; i-- ) {
			Color color = styles.get(i).getBackgroundColor2(box);
			if ( color != null ) {
				return color;
			}
		}
		return null;
	}
	
	public Color getStyleColor( BlockBox box, short[] relations ) {
		for ( int i = styles.size() - 1; i >= 0; i-- ) {
			Color color = styles.get(i).getStyleColorFor(box, relations);
			if ( color != null ) {
				return color;
			}
		}
		return null;
	}
	
	/**
	 * Only a positive width counts as a result; 0 or less falls through to earlier styles.
	 */
	public float getExtraWidth( BlockBox box ) {
		float width;
		for ( int i = styles.size() - 1; i >= 0; i-- ) {
			width = styles.get(i).getExtraWidth(box);
			if ( width > 0.0f ) {
				return width;
			}
		}
		return 0.0f;
	}
	
	/**
	 * Mode 1 is the default, so any other value from a later style overrides it.
	 */
	public short getMode( BlockBox box ) {
		short style;
		for ( int i = styles.size() - 1; i >= 0; i-- ) {
			style = styles.get(i).getMode(box);
			if ( style != 1 ) {
				return style;
			}
		}
		return 1;
	}
	
	/**
	 * The style color of the box's ranges, whatever their relation to the box; the last style
	 * with a color wins.
	 */
	public Color getColor( BlockBox box ) {
		for ( int i = styles.size() - 1; i >= 0; i-- ) {
			Color color = styles.get(i).getStyleColor(box);
			if ( color != null ) {
				return color;
			}
		}
		return null;
	}

	public Color getOutlineColor( BlockBox box ) {
		for ( int i = styles.size() - 1; i >= 0; i-- ) {
			Color color = styles.get(i).getOutlineColor(box);
			if ( color != null ) {
				return color;
			}
		}
		return null;
	}

	public void paintBorderBox( BlockBox box, Graphics2D g ) {
		int l = styles.size();
		for ( int i = 0; i < l; i++ ) {
			styles.get(i).paintBorderBox(g, box);
		}
	}
	
	public void paintBackground( BlockBox box, Graphics2D g ) {
		int l = styles.size();
		for ( int i = 0; i < l; i++ ) {
			styles.get(i).paintBackground(g, box);
		}
	}

}
