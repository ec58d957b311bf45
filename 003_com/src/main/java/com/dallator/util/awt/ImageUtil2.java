package com.dallator.util.awt;

import com.dallator.util.CollectionUtils;
import com.dallator.util.awt.color.CmykColorSpace;

import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Static helpers for reading, choosing destination types, scaling and encoding images. Every call
 * into OptionalImageSupport is wrapped so that a missing optional library (Exception or
 * LinkageError) falls back to plain AWT or ImageIO behaviour or to null, instead of propagating.
 */
public class ImageUtil2
{
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  // STATIC FIELDS
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  public static final ColorSpace    sRGBSpace         = ColorSpace.getInstance(ColorSpace.CS_sRGB);
  public static final ColorSpace    grayColorSpace    = ColorSpace.getInstance(ColorSpace.CS_GRAY);
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  // STATIC PRIVATE FIELDS
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final ColorSpace   defaultColorSpace = CmykColorSpace.INSTANCE;
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  // LAZY HOLDERS
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final class IccSpaceHolder
  {
    /**
     * Null when the optional ICC space could not be created. isStandardSpace and chooseBestType
     * then compare against null, which no real color space equals.
     */
    static final ColorSpace iccSpace;

    /**
     * Holder idiom: the optional library is first touched when this class is initialised, and the
     * JVM runs this block at most once, so a failing load is not retried on later calls.
     */
    static
    {
      ColorSpace iccSpace2;

      try
      {
        iccSpace2 = OptionalImageSupport.getColorSpace();
      }
      catch(Exception | LinkageError error)
      {
        //No ICC color profile supported?
        //Remember the failure, so we don't try again
        iccSpace2 = null;
      }

      iccSpace = iccSpace2;
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final class NativeSupportHolder
  {
    /**
     * False both when the optional module reports no metadata support and when loading it throws.
     */
    static final boolean  nativeAvailable;

    /**
     * Initialised on the first call to isNativeAvailable only, so merely loading ImageUtil2 never
     * touches the optional module.
     */
    static
    {
      boolean nativeAvailable2;

      try
      {
        nativeAvailable2 = OptionalImageSupport.hasAbstractMetadata();
      }
      catch(Exception | LinkageError error)
      {
        //False indicates that metadata manipulation was not loaded correctly!
        nativeAvailable2 = false;
      }

      nativeAvailable = nativeAvailable2;
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  // STATIC METHODS
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  public static final boolean isNativeAvailable()
  {
    return NativeSupportHolder.nativeAvailable;
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Tests if the specified color space is a standard color space. Standard
   * color spaces are the default color space and the optional ICC color space.
   * 
   * @param cs the color space in question. If <code>null</code>, the methods
   * returns <code>true</code> (interpreted as color space is accepted!).
   * 
   * @return <code>true</code>, if the color space is regarded as a standard
   * color space, <code>false</code> otherwise.
   */
  public static final boolean isStandardSpace(ColorSpace cs)
  {
    // Identity comparison, not equals: only the exact shared instances count as standard. A null
    // argument counts as standard, so filterColorSpace maps it to null.
    return cs == null || cs == defaultColorSpace || cs == IccSpaceHolder.iccSpace;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Filters the color space, returning <code>null</code> for standard color
   * spaces and the color space itself otherwise. If <em>srgbRequested</em>
   * is <code>true</code>, the sRGB and gray color spaces are not accepted as
   * well!
   * 
   * @param cs the color space to filter.
   * @param srgbRequested flag specifying if sRGB and Gray are filtered out as well.
   * If this is <code>true</code> and one of the two color spaces is passed to
   * the method, the method returns <code>null</code>!
   * 
   * @return <code>null</code>, if the color space is filtered out, or the color
   * space itself otherwise.
   */
  public static final ColorSpace filterColorSpace(ColorSpace cs, boolean srgbRequested)
  {
    // Non-null only for a color space that is not standard and, when srgbRequested is true, is
    // also neither the shared sRGB nor the shared gray instance.
    return !isStandardSpace(cs) && (!srgbRequested || (cs != sRGBSpace && cs != grayColorSpace)) ? cs : null;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Given the raw content of a path metadata set in some image file, we might
   * want to extract a clip path out of it. This method applies all parsing
   * steps from bytes to Shape!
   * 
   * @param data the data to parse.
   * 
   * @return the shape represented by the data stored in some image metadata,
   * or <code>null</code>, if parsing is impossible for some reason, or if
   * native module is not available. In case native module is available, any
   * exception is ignored and <code>null</code> is returned.
   */
  public static final Shape parseShape(byte[] data)
  {
    Shape shape;
    
    //Read parsed shape, if possible
    if(isNativeAvailable())
    {
      try
      {
        shape = OptionalImageSupport.parseShape(data);
      }
      catch(Exception | LinkageError error)
      {
        shape = null;
      }
    }
    else
      shape = null;
    
    return shape;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Reads an image from raw bytes. An automatic lookup for a reader is
   * performed and reader is configured (using a standard ImageInputStream).
   * 
   * @param data the byte data to be decoded.
   * @param cmykRequested flag specifying if we generally want to retain any
   * CMYK format color model, if necessary.
   * 
   * @return a buffered image having an arbitrary format and an arbitrary color
   * space as defined by the data, or <code>null</code>, if reading fails.
   */
  public static final BufferedImage readImage(byte[] data, boolean cmykRequested)
  {
    return readImageWithReader(createReader(data), data, cmykRequested);
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Reads the first image using the given reader, which must already be
   * configured for input. A destination type is chosen first; if reading with
   * it fails, the image is read without any read param.
   * 
   * @param reader the reader to use, may be <code>null</code>.
   * @param data the byte data to be decoded.
   * @param cmykRequested flag specifying if we generally want to retain any
   * CMYK format color model, if necessary.
   * 
   * @return a buffered image having an arbitrary format and an arbitrary color
   * space as defined by the data, or <code>null</code>, if reading fails.
   */
  public static final BufferedImage readImageWithReader(ImageReader reader, byte[] data, boolean cmykRequested)
  {
    BufferedImage result;

    // A null reader, for example from createReader finding no decoder, yields null rather than an
    // exception.
    if(reader != null)
    {
      //Creating the image read param
      ImageReadParam readParam = buildReadParam(reader, cmykRequested);

      //Finally reading the image, if necessary using the read param
      if(readParam != null)
      {
        try
        {
          // Image index 0: only the first image of a multi-image file is decoded.
          result = reader.read(0, readParam);
        }
        catch(Exception | LinkageError error)
        {
          //OK, try naive reading
          try
          {
            // A chosen destination type may be rejected by the reader. Reading again with default
            // settings still gives a usable image in the reader's own format.
            result = reader.read(0, null);
          }
          catch(Exception | LinkageError e)
          {
            //Forget it, reader fails naturally...
            result = null;
          }
        }
      }
      else
      {
        try
        {
          result = reader.read(0, null);
        }
        catch(Exception | LinkageError e)
        {
          //Forget it, reader fails naturally...
          result = null;
        }
      }
    }
    else
      result = null;

    return result;
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Creates a new image reader given the raw data, or <code>null</code>, if
   * no reader is found. The optional TIFF, JPEG and WebP readers are tried
   * first, then the readers registered with ImageIO.
   * 
   * @param data the data in raw format.
   * 
   * @return the newly created image reader, configured for input, or
   * <code>null</code>, if no reader is found.
   */
  public static final ImageReader createReader(byte[] data)
  {
    // The memory-cached stream lets each reader SPI probe the header in canDecodeInput and reset,
    // so one stream serves every candidate and the final read.
    ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
    // findReader only probes the stream. The reader is bound to it afterwards, and only when one
    // was found.
    ImageReader reader = findReader(input);

    //In case we have some reader, initialize input
    if(reader != null)
      reader.setInput(input);

    return reader;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final ImageReader findReader(ImageInputStream input)
  {
    ImageReader reader;

    try
    {
      ImageReaderSpi readerSpi = OptionalImageSupport.getPrimaryImageReaderSpi();

      if(readerSpi.canDecodeInput(input))
      {
        reader = readerSpi.createReaderInstance();
        return reader;
      }
    }
    catch(Exception | LinkageError error)
    {
      //OK, not available, other readers will be tried
    }

    try
    {
      ImageReaderSpi readerSpi = OptionalImageSupport.getExtraImageReaderSpi();
      // The SPI is created outside the registry, so its registration callback is invoked by hand
      // before use.
      readerSpi.onRegistration(IIORegistry.getDefaultInstance(), ImageReaderSpi.class);

      if(readerSpi.canDecodeInput(input))
      {
        reader = readerSpi.createReaderInstance();
        return reader;
      }
    }
    catch(Exception | LinkageError error)
    {
      //OK, JPEG is not available, other readers will be tried
    }

    try
    {
      ImageReaderSpi readerSpi = OptionalImageSupport.getAlternateImageReaderSpi();
      readerSpi.onRegistration(IIORegistry.getDefaultInstance(), ImageReaderSpi.class);

      if(readerSpi.canDecodeInput(input))
      {
        reader = readerSpi.createReaderInstance();
        return reader;
      }
    }
    catch(Exception | LinkageError error)
    {
      //OK, WebP is not supported, naive reader will be tried
    }

    //No special treatment necessary, naive reader works
    Iterator<ImageReader> it = ImageIO.getImageReaders(input);
    // Null when no registered reader accepts the data.
    reader = it.hasNext() ? it.next() : null;

    return reader;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final ImageReadParam buildReadParam(ImageReader reader, boolean cmykRequested)
  {
    ImageReadParam readParam;

    try
    {
      //We set up a list of all possible types (normal types and default type), and choose
      //as preparation what could be a good result
      final ArrayList<ImageTypeSpecifier> specifiers = new ArrayList<ImageTypeSpecifier>(8);

      Iterator<ImageTypeSpecifier> iter = reader.getImageTypes(0);
      //Copy all image types into our list
      while(iter.hasNext())
        specifiers.add(iter.next());

      //In case we have a default image type, we add it as well to the set
      ImageTypeSpecifier defaultSpecifier = reader.getRawImageType(0);

      // The raw type is added only when it is not already among the listed types, so it is never
      // counted twice in later uniqueness checks.
      if(defaultSpecifier != null && !specifiers.contains(defaultSpecifier))
        specifiers.add(defaultSpecifier);

      //Choosing the best destination specifier, if there are any specifiers available
      ImageTypeSpecifier best = chooseBestType(specifiers, defaultSpecifier, cmykRequested);

      //Creating the image read param
      readParam = reader.getDefaultReadParam();
      // best may be null (fewer than two candidates). The reader then picks its own destination.
      readParam.setDestinationType(best);
    }
    catch(Exception | LinkageError error)
    {
      readParam = null;
    }

    return readParam;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final ImageTypeSpecifier chooseBestType(ArrayList<ImageTypeSpecifier> specifiers, ImageTypeSpecifier raw, boolean cmykRequested)
  {
    ImageTypeSpecifier best;

    //With less than two candidates, we won't choose a result here
    if(specifiers == null || specifiers.size() <= 1)
      best = null;
    else
    {
      // temp always holds matches of the current test only. It is cleared after every narrowing so
      // the next test starts empty.
      ArrayList<ImageTypeSpecifier> temp = new ArrayList<ImageTypeSpecifier>(specifiers.size());

      //First check: are we fine with CMYK?
      if(cmykRequested)
      {
        //Searching for CMYK type(s)
        for(ImageTypeSpecifier spec : specifiers)
          if(spec.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_CMYK)
            temp.add(spec);

        //If there is a unique result, we take this as final result
        if(temp.size() == 1)
          return temp.get(0);
        else
        {
          //In case we have at least one CMYK result we apply the result as filter
          //and choose from the remainder
          if(!temp.isEmpty())
          {
            specifiers.retainAll(temp);
            temp.clear();
          }
        }
      }
      
      //Next check: do we have an RGB color model?
      for(ImageTypeSpecifier spec : specifiers)
        if(spec.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB)
          temp.add(spec);

      //If there is a unique result, we take this as final result
      if(temp.size() == 1)
        return temp.get(0);
      else
      {
        //In case we have at least one matching result we apply the result as filter
        //and choose from the remainder
        if(!temp.isEmpty())
        {
          specifiers.retainAll(temp);
          temp.clear();
        }

        if(cmykRequested)
        {
          //Searching for ICC_ColorSpace
          for(ImageTypeSpecifier spec : specifiers)
            if(spec.getColorModel().getColorSpace() instanceof ICC_ColorSpace)
              temp.add(spec);

          //If there is a unique result, we take this as final result
          if(temp.size() == 1)
            return temp.get(0);
          else
          {
            //In case we have at least one matching result we apply the result as filter
            //and choose from the remainder
            if(!temp.isEmpty())
            {
              specifiers.retainAll(temp);
              temp.clear();
            }

            //With no other preference, take non sRGB and non ICC holder space
            for(ImageTypeSpecifier spec : specifiers)
            {
              // Prefers device or custom spaces over the sRGB and holder ICC spaces, keeping the
              // document's original color data when CMYK output is wanted.
              if(!spec.getColorModel().getColorSpace().isCS_sRGB() && spec.getColorModel().getColorSpace() != IccSpaceHolder.iccSpace)
                temp.add(spec);
            }

            //If there is a unique result, we take this as final result
            if(temp.size() == 1)
              return temp.get(0);
            else
            {
              //In case we have at least one matching result we apply the result as filter
              //and choose from the remainder
              if(!temp.isEmpty())
              {
                specifiers.retainAll(temp);
                temp.clear();
              }
            }
          }
        }
        else
        {
          //Next check: do we have a preference for sRGB?
          for(ImageTypeSpecifier spec : specifiers)
            if(spec.getColorModel().getColorSpace().isCS_sRGB())
              temp.add(spec);

          //If there is a unique result, we take this as final result
          if(temp.size() == 1)
            return temp.get(0);
          else
          {
            //In case we have at least one matching result we apply the result as filter
            //and choose from the remainder
            if(!temp.isEmpty())
            {
              specifiers.retainAll(temp);
              temp.clear();
            }
          }
        }
      }
      
      //Next check: do we have transparency?
      for(ImageTypeSpecifier spec : specifiers)
        if(spec.getColorModel().hasAlpha())
          temp.add(spec);

      //If there is a unique result, we take this as final result
      if(temp.size() == 1)
        return temp.get(0);
      else
      {
        //In case we have at least one matching result we apply the result as filter
        //and choose from the remainder
        if(!temp.isEmpty())
        {
          specifiers.retainAll(temp);
          temp.clear();
        }

        if(cmykRequested)
        {
          //Next check: do we have non-premultiplied transparency?
          for(ImageTypeSpecifier spec : specifiers)
            if(spec.getColorModel().hasAlpha() && !spec.getColorModel().isAlphaPremultiplied())
              temp.add(spec);

          //If there is a unique result, we take this as final result
          if(temp.size() == 1)
            return temp.get(0);
          else
          {
            //In case we have at least one matching result we apply the result as filter
            //and choose from the remainder
            if(!temp.isEmpty())
            {
              specifiers.retainAll(temp);
              temp.clear();
            }
          }
          
          //Next check: are we interleaved?
          for(ImageTypeSpecifier spec : specifiers)
            if((spec.getSampleModel() instanceof ComponentSampleModel) && CollectionUtils.isArithmeticSequence(((ComponentSampleModel) spec.getSampleModel()).getBankIndices(), -1, 0, 0))
              temp.add(spec);
  
          //If there is a unique result, we take this as final result
          if(temp.size() == 1)
            return temp.get(0);
          else
          {
            //In case we have at least one matching result we apply the result as filter
            //and choose from the remainder
            if(!temp.isEmpty())
            {
              specifiers.retainAll(temp);
              temp.clear();
            }
          }
          
          //Next check: do we have band order offsets?
          for(ImageTypeSpecifier spec : specifiers)
            if((spec.getSampleModel() instanceof ComponentSampleModel) && CollectionUtils.isArithmeticSequence(((ComponentSampleModel) spec.getSampleModel()).getBandOffsets(), -1, 0, 1))
              temp.add(spec);
  
          //If there is a unique result, we take this as final result
          if(temp.size() == 1)
            return temp.get(0);
          else
          {
            //In case we have at least one matching result we apply the result as filter
            //and choose from the remainder
            if(!temp.isEmpty())
            {
              specifiers.retainAll(temp);
              temp.clear();
            }
          }
        }
      }
      
      if(!cmykRequested)
      {
        //Next check: do we have a simple int RGB color model?
        for(ImageTypeSpecifier spec : specifiers)
          if(spec.getColorModel().equals(AwtUtils.selectColorModel(spec.getColorModel().hasAlpha())))
            temp.add(spec);
      
        //If there is a unique result, we take this as final result
        if(temp.size() == 1)
          return temp.get(0);
        else
        {
          //In case we have at least one matching type we apply the result as filter
          //and choose from the simpler remainder
          if(!temp.isEmpty())
          {
            specifiers.retainAll(temp);
            temp.clear();
          }
        }
      }

      //Next check: are all components either color or alpha components?
      for(ImageTypeSpecifier spec : specifiers)
        if(spec.getColorModel().getNumComponents() == countChannels(spec.getColorModel()))
          temp.add(spec);
      
      //If there is a unique result, we take this as final result
      if(temp.size() == 1)
        return temp.get(0);
      else
      {
        //In case we have at least one matching type we apply the result as filter
        //and choose from the simpler remainder
        if(!temp.isEmpty())
        {
          specifiers.retainAll(temp);
          temp.clear();
        }
      }

      //Is there any default type matching??
      for(ImageTypeSpecifier spec : specifiers)
        if(spec.equals(raw))
          temp.add(spec);

      //If there is a unique result, we take this as final result
      if(temp.size() == 1)
        return temp.get(0);
      else
      {
        //In case we have at least one matching result we apply the result as filter
        //and choose from the remainder
        if(!temp.isEmpty())
        {
          specifiers.retainAll(temp);
          temp.clear();
        }
      }


      //If we come here, we have no totally clear favorite among the image types, anyhow
      //we use the first available result now
      best = specifiers.get(0);
    }

    return best;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final int countChannels(ColorModel cm)
  {
    int comps = cm.getNumColorComponents();

    if(cm.hasAlpha())
      comps++;

    return comps;
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Wraps 8 bit gray bytes into an image, converts it with
   * {@link #filterToRgb(BufferedImage, boolean)} and returns the resulting bytes.
   */
  public static byte[] convertGrayBytes(byte[] gray, int w, int h, boolean srgb)
  {
      final ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, ComponentColorModel.OPAQUE, DataBuffer.TYPE_BYTE);
      final int[] ints = new int[1];
      final ComponentSampleModel csm = new ComponentSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, w, ints);
      final DataBufferByte grayDBB = new DataBufferByte(gray, gray.length);
      final WritableRaster raster = WritableRaster.createWritableRaster(csm, grayDBB, null);
      // The DataBufferByte wraps the caller's array, so the image shares gray.
      final BufferedImage bi = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
      final BufferedImage rgbBi = filterToRgb(bi, srgb);
      final byte[] rgb = ((DataBufferByte)rgbBi.getRaster().getDataBuffer()).getData();
      
      return rgb;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Converts a bitmap into a <code>BufferedImage.TYPE_BYTE_BINARY</code> image.
   * If <em>srgb</em> is <code>true</code> and the optional filter operation is
   * available, it is applied to an int RGB copy of the <em>source</em>;
   * otherwise the source is simply drawn into the result.
   */
  public static BufferedImage filterToRgb(BufferedImage source, boolean srgb)
  {
    BufferedImage result;
    final int w = source.getWidth();
    final int h = source.getHeight();

    BufferedImageOp bufferedImageOp;

    result = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);

    try
    {
      // The dither op is attempted only when srgb is true. Absence or failure to load falls back
      // to drawing.
      bufferedImageOp = srgb ? OptionalImageSupport.createDitherOp() : null;
    }
    catch(Exception | LinkageError error)
    {
      bufferedImageOp = null;
    }
    
    if(bufferedImageOp != null)
    {
      // The optional op is fed an int RGB or 3-byte BGR source so it sees a predictable layout.
      bufferedImageOp.filter(toIntRgb(source), result);
    }
    else
      AwtUtils.drawScaledImage(source, result);
    
    return result;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Encodes the image into JPEG format, preferring the optional JPEG writer and
   * falling back to the first JPEG writer registered with ImageIO.
   * 
   * @param image the image to be encoded.
   * @param quality the compression quality of the result image.
   * 
   * @return the encoded image data, or <code>null</code>, if encoding failed
   * for some reason.
   */
  public static final byte[] encodeJpeg(BufferedImage image, float quality)
  {
    ImageWriter jpegWriter;

    try
    {
      ImageWriterSpi jpegWriterSpi = OptionalImageSupport.getImageWriterSpi();
      jpegWriterSpi.onRegistration(IIORegistry.getDefaultInstance(), ImageWriterSpi.class);
      jpegWriter = jpegWriterSpi.createWriterInstance();
    }
    catch(Exception | LinkageError error)
    {
      // Fallback to ImageIO. next() throws NoSuchElementException when no JPEG writer is
      // registered; this is not caught here.
      jpegWriter = ImageIO.getImageWritersByFormatName("jpg").next();
    }

    ImageWriteParam params = jpegWriter.getDefaultWriteParam();
    // Explicit mode is required for setCompressionQuality to be accepted; the quality ranges from
    // 0 to 1.
    params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    params.setCompressionQuality(quality);

    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ImageOutputStream wrapper = new MemoryCacheImageOutputStream(data);
    jpegWriter.setOutput(wrapper);

    try
    {
      // Null metadata and thumbnails: only the pixels are written.
      jpegWriter.write(null, new IIOImage(image, null, null), params);
      wrapper.close();
    }
    catch(IOException ioe)
    {
      data = null;
    }

    // The stream is closed, and so flushed, before toByteArray.
    return data != null ? data.toByteArray() : null;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  public static final BufferedImage scaleUniform(BufferedImage image, double factor)
  {
    return scaleByFactors(image, factor, factor);
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  public static final BufferedImage scaleByFactors(BufferedImage image, double factorX, double factorY)
  {
    // Rounded target size: a 101 pixel width at factor 0.5 gives 51 (50.5 rounds up).
    return resizeImage(image, (int) Math.round(image.getWidth() * factorX), (int) Math.round(image.getHeight() * factorY));
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Resize an image, using a resample filter to update it.
   * 
   * @param image the image to be processed. Internally, a copy is made and discarded if necessary.
   * @param width the targeted width of the created image.
   * @param height the targeted height of the created image.
   * 
   * @return the processed image. In any case a newly created image is returned.
   */
  public static final BufferedImage resizeImage(BufferedImage image, int width, int height)
  {
    //Gray byte images are scaled as an RGB copy and converted back to gray afterwards
    BufferedImage rgbImage = grayToRgb(image);

    // Same color space and alpha as the source (after gray expansion), at the requested size.
    BufferedImage result = AwtUtils.createImage(width, height, rgbImage.getColorModel().getColorSpace(), rgbImage.getColorModel().hasAlpha(), null);

    try
    {
      BufferedImageOp op = OptionalImageSupport.createResampleOp(result.getWidth(), result.getHeight());
      op.filter(rgbImage, result);
    }
    catch(Exception | LinkageError error)
    {
      // Any failure of the optional resampler, including its absence, falls back to AWT drawing.
      AwtUtils.drawScaledImage(rgbImage, result);
    }

    // Identity check: grayToRgb returns the same object when no expansion happened, so only
    // expanded images are converted back.
    if(rgbImage != image)
    {
      //Converting back to gray
      BufferedImage grayImage = rgbToGray(result);

      result = grayImage;
    }
    
    return result;
  }
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Converts a single-band 8 bit gray image into a <code>BufferedImage.TYPE_3BYTE_BGR</code>
   * copy.
   * 
   * @param image the image to be processed.
   * 
   * @return the processed image, or the identical image, in case image is not a greyscale image, or is not having properly set up data.
   */
  private static final BufferedImage grayToRgb(BufferedImage image)
  {
    BufferedImage resizeImage = image;

    if(image.getColorModel().getNumComponents() == 1)
    {
      WritableRaster raster = image.getRaster();

      if(raster.getNumBands() == 1)
      {
        DataBuffer dataBuffer = raster.getDataBuffer();

        if(dataBuffer.getDataType() == DataBuffer.TYPE_BYTE)
        {
          byte[] data = ((DataBufferByte) dataBuffer).getData();

          // Only tightly packed data is expanded. For example, a 10×4 image needs exactly 40
          // bytes; padded rasters or subimages are returned unchanged.
          if(data.length == image.getWidth() * image.getHeight())
          {
            resizeImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
            byte[] bgr = ((DataBufferByte) resizeImage.getRaster().getDataBuffer()).getData();

            // A 3-byte BGR raster holds 3 bytes per pixel, so for 40 gray bytes it must hold 120.
            if(bgr.length != data.length * 3)
            {
              //This should never happen, we have a corrupt image, forget it!
              resizeImage = image;
            }
            else
            {
              int j = 0;

              for(int i = 0; i < data.length; i++)
              {
                // Copying the gray value into all three bytes keeps B, G and R equal, so rgbToGray
                // can read any one back.
                bgr[j++] = data[i];
                bgr[j++] = data[i];
                bgr[j++] = data[i];
              }
            }
          }
        }
      }
    }

    return resizeImage;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final BufferedImage rgbToGray(BufferedImage image)
  {
    // Assumes a 3-byte-per-pixel byte raster as produced by grayToRgb plus the resize. Another
    // layout breaks the cast or the stride.
    BufferedImage resizeImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
    byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
    byte[] gray = ((DataBufferByte) resizeImage.getRaster().getDataBuffer()).getData();

    //Just take the first byte of every 3 byte pixel...
    int j = 0;

    for(int i = 0; i < gray.length; i++)
    {
      gray[i] = data[j];

      j += 3;
    }

    return resizeImage;
  }

  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Creates image metadata using the optional image support.
   * 
   * @return the metadata, or <code>null</code>, if it cannot be created for some reason.
   */
  public static final IIOMetadata createMetadata(double x, double y)
  {
    try
    {
      return OptionalImageSupport.createMetadata(x, y);
    }
    catch(Exception | LinkageError error)
    {
      return null;
    }
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  /**
   * Attempts to do an indexed conversion using the optional image support.
   * All problems like loading the optional package are caught and handled gracefully.
   * 
   * @param image the image to process.
   * 
   * @return the indexed converted image, or the image itself in case conversion
   * cannot be done for some reason. Images not having an int RGB or 3 byte BGR
   * format are converted into int RGB before.
   */
  public static final BufferedImage convertWithNative(BufferedImage image)
  {
    BufferedImage indexed;

    try
    {
      // Non-RGB images are first copied to int RGB, so the optional converter sees only int RGB or
      // 3-byte BGR. On failure the original image, not the copy, is returned.
      indexed = OptionalImageSupport.createIndexedImage(toIntRgb(image));
    }
    catch(Exception | LinkageError error)
    {
      indexed = image;
    }

    return indexed;
  }
  
  //---------------------------------------------------------------------------------------------------------------------------------------------------------------
  private static final BufferedImage toIntRgb(BufferedImage raw)
  {
    BufferedImage image = raw;

    // Images already int RGB or 3-byte BGR are returned as the same object, not copied.
    if(image.getType() != BufferedImage.TYPE_INT_RGB && image.getType() != BufferedImage.TYPE_3BYTE_BGR)
    {
      BufferedImage temp = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      AwtUtils.drawScaledImage(image, temp);
      image = temp;
    }

    return image;
  }
}
