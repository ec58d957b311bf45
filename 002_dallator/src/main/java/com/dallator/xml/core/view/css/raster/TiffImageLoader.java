/*
 * Decodes TIFF bytes into a LoadedImage by reading image directory 0 and wrapping it in an
 * ImageWrapper, returning null if decoding throws.
 */
package com.dallator.xml.core.view.css.raster;

import com.dallator.apache.xmlgraphics.image.codec.tiff.TIFFImage;
import com.dallator.apache.xmlgraphics.image.codec.util.MemoryCacheSeekableStream;
import com.dallator.xml.core.view.css.ViewRoot;

import java.io.ByteArrayInputStream;
import java.net.URL;

public class TiffImageLoader implements ImageDecoder
{

	public TiffImageLoader()
	{
	}

	@Override
	public LoadedImage load(final URL url, final byte[] bytes, final ViewRoot ownerPage)
	{
		try
		{
			// The decoder reads through a seekable stream over the in-memory bytes; null selects
			// default decode parameters.
			TIFFImage image = new TIFFImage(new MemoryCacheSeekableStream(new ByteArrayInputStream(bytes)), null, 0);
			return new ImageWrapper(image); 
		}
		catch (final Exception e)
		{
			// Any failure, including malformed bytes, yields null instead of an exception.
			return null;
		} // of try-catch
	}

}
