/*
 * Exposes a Bitmap to script code as a flat RGBA byte array with four entries per pixel,
 * addressing the bitmap as rows of width times pixelSize pixels. In expanded mode, which pixelSize
 * 1 also forces, each array entry is the bitmap byte at the same index. Otherwise each logical
 * pixel stands for a pixelSize-square block, so a write fills the block and a read averages it.
 * The inner array class reads the outer fields, so its length and indexing follow the
 * constructor's choice.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.replacedElements.canvas.Bitmap;

final class ImageDataImpl implements ImageData {

    private static final int CHANNEL_COUNT = 4;

    private final Bitmap bitmap;

    private final int logicalWidth;
    private final int logicalHeight;
    private final int pixelSize;
    private final boolean expanded;

    private final Uint8ClampedArrayImpl data;
    private final int dataLength;

    public ImageDataImpl(int width, int height, int pixelSize, boolean expanded) {
        this.bitmap = new Bitmap();
        bitmap.setWidth(width);
        bitmap.setHeight(height);
        bitmap.setPixelSize(pixelSize);
        this.data = new Uint8ClampedArrayImpl();
        // pixelSize 1 is treated as expanded because direct indexing then gives the same bytes
        // without the block loops.
        this.expanded = (expanded | pixelSize == 1);
        this.logicalWidth = this.expanded ? (width * pixelSize) : width;
        this.logicalHeight = this.expanded ? (height * pixelSize) : height;
        this.pixelSize = pixelSize;
        // Must come after the logical sizes are set, since getWidth and getHeight return them.
        this.dataLength = getWidth() * getHeight() * CHANNEL_COUNT;
    }

    /**
     * Copies only the size and mode; the new instance gets its own Bitmap and no pixel values are
     * copied.
     */
    public ImageDataImpl(ImageDataImpl other) {
        this(other.getBitmap().getWidth(), other.getBitmap().getHeight(), other.getBitmap().getPixelSize(), other.isExpanded());
    }

    @Override
    public int getWidth() {
        return logicalWidth;
    }

    @Override
    public int getHeight() {
        return logicalHeight;
    }

    @Override
    public Uint8ClampedArray getData() {
        return data;
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    boolean isExpanded() {
        return expanded;
    }

    private final class Uint8ClampedArrayImpl implements Uint8ClampedArray {

        @Override
        public int getLength() {
            return dataLength;
        }

        @HideFromJs
        @Override
        public void set(int pIndex, int value) {
            if (expanded) {
                bitmap.set(pIndex, value);
            } else {
                int index = toBitmapIndex(pIndex);
                for (int y = 0; y < pixelSize; y++) {
                    for (int x = 0; x < pixelSize; x++) {
                        bitmap.set(index + x * CHANNEL_COUNT + y * logicalWidth * pixelSize * CHANNEL_COUNT, value);
                    }
                }
            }
        }

        @HideFromJs
        @Override
        public int get(int pIndex) {
            if (expanded) {
                return bitmap.get(pIndex);
            } else {
                int index = toBitmapIndex(pIndex);
                long sum = 0;
                for (int y = 0; y < pixelSize; y++) {
                    for (int x = 0; x < pixelSize; x++) {
                        sum += bitmap.get(index + x * CHANNEL_COUNT + y * logicalWidth * pixelSize * CHANNEL_COUNT);
                    }
                }
                // Rounds the block average: channel values 10, 11, 11 and 11 give 43 / 4 = 10.75,
                // read as 11.
                return (int) Math.round(1.0 * sum / (pixelSize * pixelSize));
            }
        }

        /**
         * With width 2 and pixelSize 2, entry 9 is channel 1 of logical pixel (0, 1). Its block
         * starts at bitmap pixel row 2 of a 4-pixel-wide row, giving (0 + 8) * 4 + 1 = 33.
         */
        private int toBitmapIndex(int pIndex) {
            int channel = pIndex % CHANNEL_COUNT;
            pIndex /= CHANNEL_COUNT;
            int x = pIndex % logicalWidth;
            int y = pIndex / logicalWidth;
            x *= pixelSize;
            y *= pixelSize * (logicalWidth * pixelSize);
            return (x + y) * CHANNEL_COUNT + channel;
        }

    }

}
