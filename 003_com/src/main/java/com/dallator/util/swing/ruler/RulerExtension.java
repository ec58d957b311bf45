package com.dallator.util.swing.ruler;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.SystemUtils;

import java.awt.Graphics2D;

/**
 * Base class for painters that draw extra labels onto a Ruler. A ruler owns the extension once
 * added; the ruler reference is set only by the ruler itself, through the package-private setter.
 */
public abstract class RulerExtension extends BeanObject {
	//
	////////////////////////////////////////////////////////////////////////////
	//                          Constants
	////////////////////////////////////////////////////////////////////////////

	/**
	 * The property id for the ruler property.
	 */
	public static final String RULER_PROPERTY = "ruler";

	////////////////////////////////////////////////////////////////////////////
	//                          Members
	////////////////////////////////////////////////////////////////////////////

	/** The ruler this extension is attached to. */
	private Ruler ruler;

	//
	////////////////////////////////////////////////////////////////////////////
	//                          Methods
	////////////////////////////////////////////////////////////////////////////

	/**
	 * Set the ruler for this extension.
	 * @param ruler The ruler
	 * @see #getRuler
	 */
	final void setRuler(Ruler ruler) {
		// Only a real change fires the event, so re-attaching to the same ruler notifies no
		// listener.
		if (!SystemUtils.areEqual(ruler, this.ruler)) {
			Ruler oldRuler = this.ruler;
			this.ruler = ruler;
			firePropertyChange(RULER_PROPERTY, oldRuler, ruler);
		}
	}

	/**
	 * Get the ruler for this extension.
	 * @return The ruler
	 * @see #setRuler
	 */
	public final Ruler getRuler() {
		return ruler;
	}

	/**
	 * Return the size of the extension. This will be the thickness (height or width,
	 * depending on the orientation of the ruler) of the ruler.
	 * @return The size or -1 if unknown
	 */
	public int getPreferredRulerSize() {
		// -1 means the extension has no size preference; the ruler then falls back to its own
		// ruler size unless another extension reports one.
		return -1;
	}

	/**
	 * Paint the extension onto the ruler.
	 * @param g The graphic context
	 */
	public abstract void paintExtension(Graphics2D g);
}
