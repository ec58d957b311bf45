package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.graphics.PdfPaintUtil;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.awt.Graphics2D;
import java.awt.image.RenderedImage;
import java.net.URL;

/**
 * Represents a loadable raster image.
 */
public class PdfImageResource implements LoadedImage {

	private final ViewRoot styleContext;

	private final URL url;

	private Image image;

	private final int width;

	private final int height;

	public PdfImageResource(final boolean keepDecoded, final URL url, final Image image, ViewRoot styleContext) {
		// Null means the color space conflicts and the exception is already set on styleContext.
		final Image checkedImage = checkColorSpace(styleContext, url, image);
		if (checkedImage == null) {
			// the image with a conflicting color space aborts the conversion
			this.styleContext = null;
			this.url = null;
			this.image = null;
			// Width and height of -1 also make loadImage return without reloading.
			this.width = -1;
			this.height = -1;
		} else {
			this.styleContext = styleContext;
			this.url = url;
			// With keepDecoded, the decoded image is dropped and loaded again from the URL when
			// first painted.
			this.image = keepDecoded ? null : checkedImage;
			this.width = Math.round(checkedImage.getWidth());
			this.height = Math.round(checkedImage.getHeight());
		}
	}

	@Override
	public boolean isOpaque() {
		return true;
	}

	@Override
	public boolean isDisplayable() {
		return true;
	}

	@Override
	public float getWidth2() {
		return width;
	}

	@Override
	public float getHeight2() {
		return height;
	}

	@Override
	public void draw(final Graphics2D g2, final float x, final float y, final float width, final float height) {
		if ((height <= 0) || (width <= 0)) {
			return;
		}
		if (g2 instanceof PdfGraphics2D) {
			try {
				final Image image = loadImage();
				final PdfContentByte content = ((PdfGraphics2D) g2).getContentByte();
				final double[] matrix = PdfPaintUtil.computePageMatrix(g2, content, x, y, width, height);
				// Resets the image alpha to fully opaque before adding the image.
				((PdfGraphics2D) g2).setOpacity(255, true);
				content.addImage(image, (float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4], (float) matrix[5]);
			} catch (PdfXConformanceException e) {
				// styleContext is null when the constructor rejected the image, so this call would
				// throw.
				styleContext.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + url + "\"", e));
			} catch (Exception e) {
				if (styleContext.getColorConverter().isIccEnabled()) {
					if ((e.getCause() != null) && (e.getCause() instanceof PdfXConformanceException)) {
						styleContext.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + url + "\"", e.getCause()));
					} else {
						styleContext.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + url + "\"", e));
					}
				}
			}
		} else {
			// not a PDF target: paint a placeholder instead of the image
			final Graphics2D imageGraphics = (Graphics2D) g2.create();
			imageGraphics.translate(x, y);
			ReplacedElementManager.paintPlaceholderBorder(imageGraphics, width, height, styleContext);
			imageGraphics.dispose();
		}
	}

	@Override
	public RenderedImage getRenderedImage() {
		// The image is kept only as the PDF writer's image object, which has no AWT raster form.
		return null;
	}

	private Image loadImage() {
		// Reloads only for an accepted image whose decoded copy was dropped.
		if ((url != null) && (width > 0) && (height > 0) && (image == null)) {
			try {
				image = Image.getInstance(url);
				// Original data is cleared and transparency is removed where forbidden, matching
				// what checkColorSpace does for the first decode.
				image.setOriginalData(null);
				if (!styleContext.getColorConverter().getAlphaEnabled()) {
					image.setTransparency(null);
					try {
						image.setImageMask(null);
					} catch (Throwable t) {
						// ignored
					}
				}
			} catch (Exception e) {
				image = null;
			}
		}
		// hand out the loaded image once, then keep only a copy without its data
		if ((image != null) && !(image instanceof StrippedImage)) {
			final Image oldImage = image;
			image = new StrippedImage(oldImage);
			return oldImage;
		}
		return image;
	}

	/**
	 * Removes the URL and original data from the specified image, drops its
	 * transparency where transparency is forbidden and, if color conversion is
	 * requested, checks its color space against the requested one. Returns
	 * <code>null</code> if the color space named by the image does not match,
	 * setting the exception on the {@link ViewRoot}.
	 * 
	 * @param styleContext
	 *            the {@link ViewRoot}
	 * @param url
	 *            the URL for the error message
	 * @param iTextImage
	 *            the image
	 * @return the image, or <code>null</code>
	 */
	private Image checkColorSpace(ViewRoot styleContext, URL url, Image iTextImage) {

		iTextImage.setUrl(null);
		iTextImage.setOriginalData(null);

		CssColorConverter converter = styleContext.getColorConverter();
		if (!styleContext.getColorConverter().getAlphaEnabled()) {
			iTextImage.setTransparency(null);
			try {
				iTextImage.setImageMask(null);
			} catch (Throwable t) {
				// ignored
			}
		}
		// if no color conversion is requested, the image can be used as it is
		if (converter.isIccEnabled()) {
			// color space named in the image's additional data
			String tempString = PdfPaintUtil.findMatchingString(iTextImage.getAdditional(), new String[] { "RGB", "CMYK", "Gray" });
			if (tempString != null) {
				// Accepts the image only if its CMYK and RGB markers both agree with the target
				// color space; Gray matches only when the target is neither.
				if (((converter.getColorMode() == 1) == (tempString.indexOf("CMYK") > -1)) && ((converter.getColorMode() == 0) == (tempString.indexOf("RGB") > -1))) {
					return iTextImage;
				}
				// Trims leading non-alphanumeric characters so the error message shows a clean
				// color space name.
				while (!(tempString.length() <= 0) && !Character.isLetterOrDigit(tempString.charAt(0))) {
					tempString = tempString.substring(1);
				}
				styleContext.setTerminatingException(new PDFreactorPDFConformanceException("Found image with illegal color space " + "\"" + tempString + "\"" + (url == null ? "" : ": " + url.toString())));
				return null;
			}
			// otherwise the image's own color space decides
			if ((converter.getColorMode() == 1) == (iTextImage.getColorspace() == 4)) {
				return iTextImage;
			}
			// Here the exception is set but the image is still returned, unlike the named mismatch
			// above.
			styleContext.setTerminatingException(new PDFreactorPDFConformanceException("Found image with illegal color space" + (url == null ? "" : ": " + url.toString())));
		}

		return iTextImage;
	}

	final static class StrippedImage extends Image {

		public StrippedImage(final Image image) {
            super(image);
            // Drops the data references the base class keeps, so the copy holds only the image's
            // metadata.
            originalData = null;
            rawData = null;
		}
	}

}
