/*
 * Before each image fragment is painted, this class may replace the image of a LoadedImage
 * wrapping an ImageBox with a downscaled or recompressed version, and it sets that image's
 * interpolation. The settings come from a map built lazily the first time a box needs resampling.
 * To build it, every layout box after the root is walked. For each image content, the
 * ro-image-resampling, ro-image-recompression and image-rendering values of all boxes showing it
 * are merged, whether as a replaced element or as a background layer. When the view color space is
 * enabled, interpolation is always turned off.
 */
package com.dallator.pdfreactor.paint;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.Jpeg;
import com.dallator.pdfreactor.color.ColorHelper;
import com.dallator.pdfreactor.image.ImageBox;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.ImageCodecs;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.background.BackgroundImageLayout;
import com.dallator.xml.core.view.background.RoundedCornerFactory;
import com.dallator.xml.core.view.effect.ViewPainter;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.ImageHolder;
import com.dallator.xml.core.view.image.LoadedImage;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.HashMap;

/**
 * Resamples images to a predefined scale factor and compresses them using a
 * predefined method and quality.
 * 
 */
public class ImageResampler extends ViewPainter.FragmentPainter {

	/**
	 * Used when jpeg() gives no quality and when a box specifies no compression method.
	 */
	private final static float defaultJpegQuality = .8f;

	private static enum Compression {
		LOSSLESS, JPEG
	};

	private final ViewRoot renderer;
	private final boolean noResampling;

	private HashMap<ImageContent, ImageSettings> settingsCache = null;

	public ImageResampler(ViewRoot renderer) {
		this.renderer = renderer;
		// When true, interpolation is forced off and image-rendering no longer triggers
		// resampling.
		this.noResampling = ColorHelper.isViewColorSpaceEnabled(renderer);
	}

	@Override
	public void paintFragment(ImageContent content, LayoutBox box, Graphics2D g2d,
			float left, float top, float width, float height) {
		resampleImage(content, box);
		super.paintFragment(content, box, g2d, left, top, width, height);
	}

	/**
	 * Resamples and recompresses images that have been identified before.
	 * 
	 * @param content the image data to be resampled
	 * @param box the {@link LayoutBox} using the replaced element image.
	 */
	private void resampleImage(ImageContent content, LayoutBox box) {
		// Every LoadedImage wrapping an ImageBox first gets the default interpolation, even if no
		// settings exist for it.
		if (content instanceof LoadedImage
				&& ((LoadedImage) content).getWrapped() instanceof ImageBox) {
			((ImageBox) ((LoadedImage) content).getWrapped())
					.setInterpolation(Boolean.valueOf(!noResampling));
			if (settingsCache == null && !needsResampling(box))
				return;
		} else {
			return;
		}

		ImageSettings settings = settingsFor(content);
		if (settings == null)
			return;
		((ImageBox) ((LoadedImage) content).getWrapped())
				.setInterpolation(settings.interpolate);
		// The image is replaced when its settings are unconditional or its scale factor is below
		// 1. For example, with the default conditional JPEG the image stays as it is at factor
		// 1.0, but at factor 0.5 it is downscaled and JPEG-encoded at quality 0.8.
		if (!settings.conditional || settings.scaleFactor < 1) {
			Image image = ((ImageBox) ((LoadedImage) content).getWrapped())
					.getImage();
			// Images whose current bit depth is not 8 are left alone, and their cache entry is
			// kept.
			if (image != null && image.getBpc() != 8)
				return;
			try {
				Image original = ((ImageBox) ((LoadedImage) content).getWrapped())
						.getImageOrFallback();
				// A null result means the image could not be processed, and the current image is
				// kept. The mask is recompressed with the same settings, and the original mask is
				// kept if that fails.
				Image scaledImage = recompress(original, settings);
				if (scaledImage != null) {
					scaledImage.tagICC(original.getICCProfile());
					Image origMask = original.getImageMask();
					Image scaledMask = recompress(origMask, settings);
					if (scaledMask == null)
						scaledMask = origMask;
					scaledImage.setImageMask(scaledMask);
					image = scaledImage;
				}
			} catch (Exception e) {
				// keep the current image
			}
			// An 8-bit mask is rebuilt as a 1-component, 1-bit inverted mask. Any other bit depth,
			// or any failure, drops the mask, and a failure to drop it is ignored.
			if (ColorHelper.isImageMaskApplicableFor(image, renderer))
				try {
					if (image.getImageMask().getBpc() == 8) {
						int imageMaskWidth = Math.round(image.getImageMask().getWidth());
						int imageMaskHeight = Math.round(image.getImageMask().getHeight());
						Image mask = Image.getInstance(imageMaskWidth, imageMaskHeight, 1,
								1, ImageCodecs.convertToBytes(image.getImageMask().getRawData(),
										imageMaskWidth, imageMaskHeight, true));
						mask.setInverted(true);
						mask.makeMask();
						image.setImageMask(mask);
					} else {
						// remove broken mask
						image.setImageMask(null);
					}
				} catch (Exception e1) {
					try { // remove broken mask
						image.setImageMask(null);
					} catch (Exception e2) {
						// ignore whole image
					}
				}
			((ImageBox) ((LoadedImage) content).getWrapped())
					.setImage(image);
		}
		// The entry is removed after use, so later fragments of the same content find no settings
		// and receive only the default interpolation.
		settingsCache.remove(content);
	}

	private Image recompress(Image currentImage, ImageSettings settings) {
		// if Image is uncompressed 8 bit and the color space is supported:
		// scale to the target factor
		// null if the image cannot be processed
		// raw output, unless JPEG is chosen and it is not a mask
		try {
			// Only raw, uncompressed 8-bit images can be processed; anything else gives null.
			if (!ImageBox.isRawUncompressed(currentImage)
					|| currentImage.getBpc() != 8)
				return null;
			// An embedded ICC profile takes precedence; otherwise the colorspace value 1, 3 or 4
			// selects gray, sRGB or the custom space.
			ColorSpace space = null;
			if (currentImage.getICCProfile() != null)
				space = new ICC_ColorSpace(currentImage.getICCProfile());
			else {
				switch (currentImage.getColorspace()) {
					case 1:
						space = ImageCodecs.GRAY;
						break;
					case 3:
						space = ImageCodecs.SRGB;
						break;
					case 4:
						space = ColorSpaces2.CUSTOM_SPACE;
						break;
					default:
						return null; // other color spaces are not handled
				}
			}
			BufferedImage bufferedImage = GraphicsUtil.createImageFromBytes(
					Math.round(currentImage.getWidth()), Math.round(currentImage
							.getHeight()), space, false, currentImage
							.getRawData());
			// The image is only ever downscaled. Lanczos is used when interpolating, and
			// nearest-neighbour for pixelated or crisp-edges rendering.
			if (settings.scaleFactor < 1.0) {
				bufferedImage = ImageCodecs.scaleUniform(bufferedImage,
						settings.scaleFactor, settings.interpolate.booleanValue()
								? GraphicsUtil.Interpolation.LANCZOS
								: GraphicsUtil.Interpolation.NEAREST_NEIGHTBOR);
			}
			Image pdf;
			// Masks are never JPEG-encoded; the raw output reads the pixels straight from the byte
			// buffer of the raster.
			if (settings.compression != Compression.JPEG
					|| currentImage.isMask()) {
				pdf = Image.getInstance(bufferedImage.getWidth(),
						bufferedImage.getHeight(), currentImage.getColorspace(),
						8, ((DataBufferByte) bufferedImage.getRaster().getDataBuffer())
								.getData());
			} else {
				pdf = new Jpeg(ImageCodecs.encodeJpeg(bufferedImage,
						settings.quality));
			}
			if (pdf != null && currentImage.isMask())
				pdf.makeMask();
			return pdf;
		} catch (Exception e) {
		}
		// Any exception also gives null, so the caller keeps the current image.
		return null;
	}

	/** Returns the settings for the given <code>content</code>. On first use
	 * the settings of all boxes showing images are collected.
	 */
	protected ImageSettings settingsFor(ImageContent content) {
		// The first call collects settings for the whole document in one pass.
		if (settingsCache == null)
			settingsCache = collectSettings();
		return settingsCache.get(content);
	}

	private HashMap<ImageContent, ImageSettings> collectSettings() {
		HashMap<ImageContent, ImageSettings> map = new HashMap<ImageContent, ImageSettings>();
		// Each box gets two checks: its replaced image, measured by the replaced bounds, and each
		// background layer below getIndex(), measured by the layer's size values.
		for (LayoutBox current = renderer.getNextNode(); current != null; current = current
				.getNextNode()) {
			ReplacedElement replacedElement = current
					.getReplacedElementImage();
			if (replacedElement instanceof ImageReplacedElement) {
				ImageContent content = ((ImageReplacedElement) replacedElement)
						.getImageData();
				if (content instanceof LoadedImage
						&& ((LoadedImage) content).getWrapped() != null) {
					addSettings(map, content, ViewPainter.getReplacedBounds(current), current);
				}
			}
			RoundedCornerFactory bgLayers = current.getBackgroundLayers();
			if (bgLayers != null)
				for (int i = 0; i < bgLayers.getIndex(); i++) {
					BackgroundImageLayout layer = bgLayers.getCorner(i);
					ImageHolder image = layer.getImage();
					if (image != null) {
						ImageContent content = image.getContent();
						if (content instanceof LoadedImage
								&& ((LoadedImage) content).getWrapped() != null) {
							addSettings(map, content, new FloatRect(layer
									.getSizeWidthValue(),
									layer.getSizeHeightValue()), current);
						}
					}
				}
		}
		return map;
	}

	private void addSettings(HashMap<ImageContent, ImageSettings> map,
			ImageContent key, FloatRect bounds, LayoutBox current) {
		// Keeps one ImageSettings per content and merges every box that shows that content into
		// it.
		if (map.containsKey(key))
			map.get(key).collect(current, key, bounds);
		else {
			ImageSettings settings = new ImageSettings();
			settings.collect(current, key, bounds);
			map.put(key, settings);
		}
	}

	/**
	 * Returns true for a resolution value for resampling, for a recompression value that is not
	 * auto or is a list ending in 'conditional', or for pixelated or crisp-edges rendering when
	 * resampling is allowed.
	 */
	private boolean needsResampling(LayoutBox box) {
		ComputedValue resolution = box
				.getCssValue(CssProperty.RO_IMAGE_RESAMPLING);
		if (resolution != null && resolution.isResolution())
			return true;
		ComputedValue inline = box
				.getCssValue(CssProperty.RO_IMAGE_RECOMPRESSION);
		if (inline != null && (inline.getIdentValue() != CssKeyword.AUTO
				|| (inline.isValueList() && inline.getItemAt(
						inline.getItemCount() - 1).isIdentValue(
						CssKeyword.CONDITIONAL))))
			return true;
		if (!noResampling) {
			ComputedValue interpolation = box
					.getCssValue(CssProperty.IMAGE_RENDERING);
			if (interpolation != null
					&& interpolation.isIdentValue(CssKeyword.PIXELATED, CssKeyword.CRISP_EDGES))
				return true;
		}
		return false;
	}

	/**
	 * Merges the settings of every box showing one image. Lossless beats JPEG, quality takes the
	 * maximum, 'conditional' is set if any box sets it, and interpolation is enabled if any box
	 * enables it.
	 */
	private class ImageSettings {

		private Compression compression = null;
		private float quality = -1f;
		private boolean conditional = false;
		private double scaleFactor = 0d;
		private Boolean interpolate = null;

		/** Collect image settings scale factor and compression method for a box
		 * displaying them.
		 * 
		 * @param box the box using this image.
		 * @param imageData the image being displayed in the given box.
		 * @param bounds the size of the box including padding etc.
		 */
		public void collect(LayoutBox box, ImageContent imageData, FloatRect bounds) {
			CascadedStyle style = box.getBoxInfo();
			ComputedValue resolution = style
					.getValue(CssProperty.RO_IMAGE_RESAMPLING);
			// The factor starts at 0 and, once it reaches 1, is never lowered again. For example,
			// a 2000 px image shown at 500 px gives a density of 4, and 2dppx gives 2 / 4 = 0.5. A
			// second box showing it at 1000 px gives a density of 2, which is not above 2, so the
			// factor becomes 1.0.
			if (scaleFactor < 1) {
				if (resolution != null && resolution.isResolution()) {
					double resolutionDPPX = resolution.getFloatValue(CssUnit.DPPX);
					double scale = Math.max(imageData.getWidth()
							/ renderer.toPixels(bounds.width), imageData.getHeight()
							/ renderer.toPixels(bounds.height)); // intrinsic pixels per displayed unit
					// If the image is no denser than the target resolution, the factor becomes
					// 1.0, and downscaling is disabled for all boxes.
					if (scale > resolutionDPPX)
						scaleFactor = Math.max(scaleFactor, resolutionDPPX / scale);
					else
						scaleFactor = 1.0;
				} else {
					scaleFactor = 1.0;
				}
			}
			Compression compression = null;
			float quality = -1f;
			boolean conditional = false;
			ComputedValue recompression = style
					.getValue(CssProperty.RO_IMAGE_RECOMPRESSION);
			if (CssValues.isNotAuto(recompression)) {
				// Within one box, a later jpeg() or lossless() item overrides an earlier one.
				for (int i = 0; i < recompression.getItemCount(); i++) {
					ComputedValue param = recompression.getItemAt(i);
					if (param.isFunction(CssFunction.JPEG)) {
						compression = Compression.JPEG;
						quality = CssValues.floatOrDefault(param
								.getFunctionParams(), true, defaultJpegQuality);
					} else if (param.isFunction(CssFunction.LOSSLESS)) {
						compression = Compression.LOSSLESS;
						quality = -1f;
					} else if (param.isIdentValue(CssKeyword.CONDITIONAL)) {
						conditional = true;
					}
				}
			}
			// A box that names no method counts as conditional JPEG at the default quality.
			if (compression == null) {
				compression = Compression.JPEG;
				quality = defaultJpegQuality;
				conditional = true;
			}
			// The first box sets the method, and after that the only change allowed is from JPEG
			// to lossless.
			if (this.compression == null
					|| this.compression == Compression.JPEG
					&& compression == Compression.LOSSLESS) {
				// LOSSLESS wins over JPEG
				this.compression = compression;
			}
			// Lossless contributes -1, so it never lowers a JPEG quality; for example, 0.6 and 0.9
			// give 0.9.
			this.quality = Math.max(this.quality, quality);
			this.conditional = this.conditional || conditional;

			if (noResampling) {
				interpolate = false;
			} else {
				ComputedValue rendering = style
						.getValue(CssProperty.IMAGE_RENDERING);
				boolean render = rendering == null
						|| !rendering
								.isIdentValue(CssKeyword.PIXELATED, CssKeyword.CRISP_EDGES);
				// The first box decides. A later box that disagrees logs a warning and enables
				// interpolation.
				if (interpolate == null)
					interpolate = render;
				else if (interpolate != render) {
					try {
						renderer
								.getLog()
								.warnNonRepeating(
										"[IMAGE] 'image-rendering' is set to different values for instances the same image."
												+ " Interpolation has been enabled for all."
												+ ViewUtils
														.describeView(box),
										imageData.getClass() + "/" + imageData.hashCode());
					} catch (Exception e) {
						// A failure while logging is printed and does not stop collecting.
						e.printStackTrace(System.out);
					}
					interpolate = interpolate || render;
				}
			}
		}

		/**
		 * Omits the conditional flag and the interpolation setting.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(getClass().getSimpleName());
			sb.append("[ ");
			sb.append(compression);
			sb.append(" of ");
			sb.append(quality);
			sb.append(" quality; scale factor: ");
			sb.append(scaleFactor);
			sb.append("]");
			return sb.toString();
		}

	}

}
