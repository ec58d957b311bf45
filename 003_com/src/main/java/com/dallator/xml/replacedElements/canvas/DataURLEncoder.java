/*
 * Turns a BufferedImage into a base64 data URL. The requested MIME type is lower-cased and kept
 * only if ImageIO has a writer for it, otherwise image/png is used. The image is encoded in memory
 * with the first matching ImageIO writer, and the bytes are base64-encoded into the URL. JPEG and
 * BMP output first drops alpha, and JPEG can take a quality value from the options.
 */
package com.dallator.xml.replacedElements.canvas;

import com.dallator.util.TextUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

final class DataURLEncoder {


    public DataURLEncoder() {
    }


    public String createDataURL(BufferedImage bufferedImage, String mimeType, Object[] options) {
        mimeType = normalizeMimeType(mimeType);
        byte[] rawData = encodeImage(bufferedImage, mimeType, options);
        // An empty byte array, as produced when no writer is found, and an empty encoding both
        // give null.
        if (rawData != null && rawData.length > 0) {
            String encoded = TextUtils.base64Encode(rawData);
            if (encoded != null && encoded.length() > 0) {
                return "data:" + mimeType + ";base64," + encoded;
            }
        }
        return null;
    }


    private String normalizeMimeType(String mimeType) {
        if (mimeType != null) {
            mimeType = mimeType.toLowerCase();
            // Matching is exact after lower-casing, e.g. IMAGE/JPEG becomes image/jpeg and is kept
            // if a JPEG writer is registered; a null or unknown type falls back to image/png.
            String[] typeList = ImageIO.getWriterMIMETypes();
            for (int i = 0; i < typeList.length; i++) {
                if (mimeType.equals(typeList[i])) {
                    return mimeType;
                }
            }
        }
        return "image/png";
    }


    private byte[] encodeImage(BufferedImage bufferedImage, String mimeType, Object[] options) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The finally block flushes the stream, and try-with-resources then closes it before
            // toByteArray reads the bytes.
            try (ImageOutputStream iois = ImageIO.createImageOutputStream(baos)) {
                ImageWriter writer = findImageWriter(mimeType);
                if (writer != null) {
                    try {
                        writer.setOutput(iois);
                        ImageWriteParam param = createWriteParam(writer, mimeType, options);
                        writer.write(null, toWritableImage(bufferedImage, mimeType), param);
                    } finally {
                        // Runs even if write fails; any IOException is then rethrown unchecked.
                        writer.dispose();
                        iois.flush();
                    }
                }
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    private ImageWriter findImageWriter(String mimeType) {
        Iterator<ImageWriter> iterator = ImageIO.getImageWritersByMIMEType(mimeType);
        return (iterator != null && iterator.hasNext()) ? iterator.next() : null;
    }


    private IIOImage toWritableImage(BufferedImage bufferedImage, String mimeType) {
        // These comparisons rely on normalizeMimeType having lower-cased the type.
        if (mimeType.equals("image/bmp") || mimeType.equals("image/jpeg")) {

            // remove alpha channel for incompatible MIME types
            BufferedImage simplifiedImage = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = simplifiedImage.createGraphics();
            g2.drawImage(bufferedImage, null, null);
            g2.dispose();

            return new IIOImage(simplifiedImage, null, null);
        }
        return new IIOImage(bufferedImage, null, null);
    }


    /**
     * A null param makes the writer use its defaults; only JPEG can get an explicit one.
     */
    private ImageWriteParam createWriteParam(ImageWriter writer, String mimeType, final Object... options) {
        if (mimeType.equals("image/jpeg")) {
            return createJpegWriteParam(writer, options);
        }
        return null;
    }


    private ImageWriteParam createJpegWriteParam(ImageWriter writer, Object... options) {
        // Quality applies only when options holds exactly one Double within 0..1, e.g. {0.8}.
        // Anything else, including a Float or an out-of-range value, gives null and the writer's
        // default quality.
        if (options != null && options.length == 1 && options[0] instanceof Double) {
            double quality = ((Double) options[0]).doubleValue();
            if (quality >= 0 && quality <= 1) {
                ImageWriteParam param = writer.getDefaultWriteParam();
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality((float) quality);
                return param;
            }
        }
        return null;
    }

}
