package com.dallator.xml.core.view.css.layout;

import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.paint.BoxShadowPainter;
import com.dallator.xml.core.view.css.paint.PaintGroup;

/**
 * Container that stores info for an isolated group.
 */
final public class IsolationState {

	/** The box this state is applied to. */
	private final BlockBox box;

	/** Clip box of this group. */
	private BoxRect clipBox = null;

	/** Special layer required? */
	private boolean layerRequired = false;

	/** Is this layer clipped? */
	private boolean clipped = false;

	/** Painter for isolated groups. */
	private PaintGroup isolationGroup = null;

	/** Lazily cached foreground layer painter of this layer. */
	private BoxShadowPainter foregroundLayer = null;

	/** Lazily cached background layer painter of this layer. */
	private BoxShadowPainter backgroundLayer = null;

	public IsolationState(BlockBox box) {
		this.box = box;
	}

	/**
	 * @return Painter for {@link BlockBox#getEstablishesIsolationGroup()
	 *         isolated groups} or current {@link #isLayerRequired() conditional
	 *         layer}, otherwise null.
	 */
	public PaintGroup getIsolationGroup() {
		// Created once when either condition holds and kept afterwards, even if the layer is no
		// longer required.
		if (isolationGroup == null
				&& (isLayerRequired() || box.getEstablishesIsolationGroup())) {
			isolationGroup = new PaintGroup(box);
		}
		return isolationGroup;
	}

	/**
	 * @return Lazily cached {@link BoxShadowPainter} or null.
	 */
	public BoxShadowPainter getLayer(boolean foreground) {
		if (foreground) {
			// Created only while clipped. A cached painter is still returned after clipping is
			// turned off. Returns null if none was ever created.
			if (foregroundLayer == null && clipped) {
				foregroundLayer = new BoxShadowPainter(box, foreground);
			}
			return foregroundLayer;
		} else {
			if (backgroundLayer == null && clipped) {
				backgroundLayer = new BoxShadowPainter(box, foreground);
			}
			return backgroundLayer;
		}
	}

	/**
	 * Clears the clip box and the cached paint of all painters.
	 */
	public void release() {
		// Painters are kept and only their cached paint is cleared, so later calls reuse them.
		setClipBox(null);

		if (isolationGroup != null) {
			isolationGroup.clearCachedPaint();
		}
		if (foregroundLayer != null) {
			foregroundLayer.clearCachedPaint();
		}
		if (backgroundLayer != null) {
			backgroundLayer.clearCachedPaint();
		}
	}

	public boolean isLayerRequired() {
		return layerRequired;
	}

	public void setLayerRequired(boolean layerRequired) {
		this.layerRequired = layerRequired;
	}

	public boolean isClipped() {
		return clipped;
	}

	public void setClipped(boolean clipped) {
		this.clipped = clipped;
	}

	public BoxRect getClipBox() {
		return clipBox;
	}

	public void setClipBox(BoxRect clipBox) {
		this.clipBox = clipBox;
	}

}
