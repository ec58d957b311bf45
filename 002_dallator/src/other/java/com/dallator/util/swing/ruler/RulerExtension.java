/*
 * A base class for painters plugged into a Ruler: the ruler sets this back-reference when the
 * extension is added or removed, and asks it for a preferred thickness.
 */
package com.dallator.util.swing.ruler;

import com.dallator.util.GeneralUtils;
import com.dallator.util.beans.BeanObject;

import java.awt.Graphics2D;

public abstract class RulerExtension extends BeanObject {

	public static final String RULER_PROPERTY = "ruler";

	private Ruler ruler;

	/**
	 * Package-private so only Ruler sets it. A ruler property change fires only when the value
	 * actually changes.
	 */
	final void setRuler(Ruler ruler) {
		if (!GeneralUtils.isEqual(ruler, this.ruler)) {
			Ruler oldRuler = this.ruler;
			this.ruler = ruler;
			firePropertyChange(RULER_PROPERTY, oldRuler, ruler);
		}
	}

	public final Ruler getRuler() {
		return ruler;
	}

	/**
	 * -1 means no preference; Ruler takes the largest non-negative answer among its extensions.
	 */
	public int getPreferredRulerSize() {
		return -1;
	}

	public abstract void paintExtension(Graphics2D g);
}
