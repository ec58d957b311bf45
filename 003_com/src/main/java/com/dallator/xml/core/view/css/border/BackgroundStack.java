/*
 * Keeps an ordered list of background layers for a box in step with its computed style. hasLayers
 * counts the image entries plus one color layer when the color is visible, grows or shrinks the
 * list to that count, and hands each layer its sub-lists of the background properties. Image
 * layers take the first indices and the color layer, when present, is last, which is what
 * getCurrentLayer returns. The style comes from the declaration given at construction or else the
 * owner's computed style, and a non-negative columnStart makes new layers column layers.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CSSValueImpl.CSSValueSubList;
import com.dallator.css.dom.CSSValueImpl.DelimiterType;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.awt.PaintHelper;
import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Color;
import java.util.ArrayList;

public class BackgroundStack implements BackgroundPainter2 {

	private BlockBox owner = null;
	private final ComputedCSSStyleDeclaration declaration;
	private ArrayList<BackgroundLayer> layers;
	/**
	 * Inclusive column range; -1 means the layers span the whole box.
	 */
	int columnStart = -1;
	int columnEnd = -1;

	public BackgroundStack(BlockBox owner) {
		this(owner, null);
	}

	private BackgroundStack(BlockBox owner, final ComputedCSSStyleDeclaration declaration) {
		super();
		this.owner = owner;
		this.declaration = declaration;
	}

	public BackgroundStack(BlockBox owner,
			ComputedCSSStyleDeclaration declaration, int columnStart) {
		this(owner, declaration);
		this.columnStart = columnStart;
		columnEnd = columnStart;
	}

	public BackgroundStack(BlockBox owner, ComputedCSSStyleDeclaration declaration,
			int columnStart, int columnEnd) {
		this(owner, declaration);
		this.columnStart = columnStart;
		// The end argument is exclusive and stored inclusive, so (2, 4) covers columns 2 and 3.
		this.columnEnd = columnEnd - 1;
	}

	@Override
	public BlockBox getSource() {
		return owner;
	}

	private ComputedCSSStyleDeclaration getDeclaration() {
		return declaration != null ? declaration : owner
				.getComputedStyle();
	}

	@Override
	public int getLayerCount() {
		return layers != null ? layers.size() : 0;
	}

	@Override
	public BackgroundLayer getLayer(int i) {
		return i >= 0 && i < getLayerCount() ? layers.get(i) : null;
	}

	@Override
	public BackgroundLayer getCurrentLayer() {
		return getLayerCount() > 0 ? getLayer(getLayerCount() - 1) : null;
	}

	/**
	 * Adds or removes layers at the end of the list until it holds newCount.
	 */
	protected void setLayerCount(int newCount) {
		int curCount = getLayerCount();
		if (newCount != curCount) {
			if (newCount > curCount) {
				int len = newCount - curCount;
				for (int i = 0; i < len; i++) {
					addLayer();
				}
			} else {
				int len = curCount - newCount;
				for (int i = 0; i < len; i++) {
					removeLayer();
				}
			}
		}
	}

	protected void addLayer() {
		if (layers == null) {
			layers = new ArrayList<BackgroundLayer>();
		}
		if (columnStart >= 0) {
			layers.add(new ColumnBackgroundLayer(owner, columnStart, columnEnd));
		} else {
			layers.add(new BackgroundLayer(owner));
		}
	}

	/**
	 * The removed layer is reset, which unloads its image; an emptied list is dropped to null.
	 */
	protected void removeLayer() {
		if (layers != null) {
			BackgroundLayer layer = layers.remove(layers.size() - 1);
			layer.reset();
			if (layers.isEmpty()) {
				layers = null;
			}
		}
	}

	/**
	 * Returns true when any layer received an image or a color to paint.
	 */
	@Override
	public boolean hasLayers() {
		final ComputedCSSStyleDeclaration declaration = getDeclaration();
		CSSValueImpl images[] = getImages(declaration);
		boolean changed = false;
		Color color = owner.parseColor(declaration
				.getPropertyCSSValueSimple(CssProperty.BACKGROUND_COLOR));
		boolean visibleColor = PaintHelper.isVisible(color);
		// With an invisible color, a replaced element falls back to its default background color;
		// other boxes get no color layer.
		if (! visibleColor && owner != null) {
			if (owner.isReplacedElement()) {
				color = owner.getReplacedElement().getDefaultBackgroundColor();
				visibleColor = PaintHelper.isVisible(color);
			} else {
				color = null;
			}
			visibleColor = PaintHelper.isVisible(color);
		}
		// E.g. two images and a visible color give three layers, with the color at index 2.
		int layerCount = visibleColor ? 1 : 0;
		if (images != null) {
			layerCount += images.length;
		}
		setLayerCount(layerCount);
		CSSValueSubList[] clips = null;
		if (images != null) {
			CornerRadii sizes[] = getSizes(declaration
					.getPropertyCSSValueSimple(CssProperty.BACKGROUND_SIZE),
					images.length);
			// When no size entry reports a radius, no image layer is applied.
			if (sizes != null) {
				CSSValueSubList[] attachments = getSubLists(
						declaration
								.getPropertyCSSValueSimple(CssProperty.BACKGROUND_ATTACHMENT),
						images.length);
				CSSValueSubList[] repeats = getSubLists(
						declaration
								.getPropertyCSSValueSimple(CssProperty.BACKGROUND_REPEAT),
						images.length);
				CSSValueSubList[] positions = getSubLists(
						declaration
								.getPropertyCSSValueSimple(CssProperty.BACKGROUND_POSITION),
						images.length);
				CSSValueSubList[] origins = getSubLists(
						declaration
								.getPropertyCSSValueSimple(CssProperty.BACKGROUND_ORIGIN),
						images.length);
				// Clips are fetched for every layer, the color one included, so its entry is at
				// index layerCount - 1.
				clips = getSubLists(
						declaration
								.getPropertyCSSValueSimple(CssProperty.BACKGROUND_CLIP),
						layerCount);
				for (int i = 0; i < images.length; i++) {
					BackgroundLayer layer = getLayer(i);
					if (layer.applyLayer(images[i], sizes[i], attachments[i],
							repeats[i], positions[i], origins[i], clips[i],
							null)) {
						changed = true;
					}
				}
			}
		}
		if (visibleColor) {
			if (clips == null) {
				clips = getSubLists(declaration
						.getPropertyCSSValueSimple(CssProperty.BACKGROUND_CLIP),
						layerCount);
			}
			BackgroundLayer layer = getLayer(layerCount - 1);
			changed |= layer.applyLayer(null, null, null, null, null, null,
					clips[layerCount - 1], color);
		}
		return changed;
	}

	protected CSSValueImpl[] getImages(ComputedCSSStyleDeclaration declaration) {
		CSSValueImpl bgImage = declaration
				.getPropertyCSSValueSimple(CssProperty.BACKGROUND_IMAGE);
		// A list is returned whole when at least one entry is an image, so non-image entries keep
		// their positions; otherwise null.
		if (bgImage.isValueList()) {
			int len = bgImage.getLength();
			CSSValueImpl[] list = new CSSValueImpl[len];
			boolean urlFound = false;
			for (int i = 0; i < len; i++) {
				CSSValueImpl current = (CSSValueImpl) bgImage.item(i);
				list[i] = current;
				urlFound |= isImageValue(current);
			}
			return urlFound ? list : null;
		} else if (isImageValue(bgImage)) {
			return new CSSValueImpl[] { bgImage };
		}
		return null;
	}

	/**
	 * Values whose numerical string value is 1 are not counted as images.
	 */
	protected boolean isImageValue(CSSValueImpl impl) {
		return impl != null && impl.getNumericalStringValue() != 1 && (impl.isLoadableDestination() || impl.isFunction());
	}

	/**
	 * With several layers, each comma-separated entry gets its own CornerRadii; a single layer
	 * wraps the whole value. Returns null if no entry reports a radius.
	 */
	protected CornerRadii[] getSizes(CSSValueImpl sizes, int layerCount) {
		boolean radiiFound = false;
		CornerRadii[] radii = new CornerRadii[layerCount];
		if (layerCount > 1) {
			for (int i = 0; i < layerCount; i++) {
				CSSValueSubList sizeNode = getSubList(sizes, i);
				CornerRadii currentSize = new CornerRadii(sizeNode.toArray());
				radii[i] = currentSize;
				radiiFound |= currentSize.hasRadius();
			}
		} else {
			CornerRadii currentSize = new CornerRadii(sizes);
			radii[0] = currentSize;
			radiiFound |= currentSize.hasRadius();
		}
		return radiiFound ? radii : null;
	}

	protected CSSValueSubList[] getSubLists(CSSValueImpl list, int layerCount) {
		CSSValueSubList[] subLists = new CSSValueSubList[layerCount];
		for (int i = 0; i < layerCount; i++) {
			subLists[i] = getSubList(list, i);
		}
		return subLists;
	}

	/**
	 * Indices past the list wrap around: with two comma entries, layer 2 uses entry 0. A non-list
	 * value becomes a single-item sub-list.
	 */
	protected CSSValueSubList getSubList(CSSValueImpl list, int index) {
		return list != null && list.isValueList() ? list.getSubList(index
				% list.getSubListCount(DelimiterType.COMMA),
				DelimiterType.COMMA) : list.getSingleItemSubList();
	}

	/**
	 * Resets each layer, unloading their images, and drops the list.
	 */
	@Override
	public void reset() {
		if (layers != null) {
			int count = layers.size();
			for (int i = 0; i < count; i++) {
				BackgroundLayer layer = layers.get(i);
				layer.reset();
			}
			layers = null;
		}
	}

}
