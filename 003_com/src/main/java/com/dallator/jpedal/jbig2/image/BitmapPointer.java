package com.dallator.jpedal.jbig2.image;

public class BitmapPointer {
    /** the x coordinate of the pixel which will be returned next */
    private int x ;
    /** the y coordinate of the pixel which will be returned next */
    private int y ;
    /** the width of the image */
    private int width ;
    /** the height of the image */
    private int height ;
    private int bits ;
    /** offset of the current row in the bitmap data */
    private int count ;
    /** True if it is allowed to return a bit. for example, if the pointer is outside of the bitmap, there is no output */
    private boolean output ;
    /** the bitmap */
    private JBIG2Bitmap bitmap ;

    public BitmapPointer(JBIG2Bitmap bitmap) {
        this.bitmap = bitmap;
        this.height = bitmap.getHeight();
        this.width = bitmap.getWidth();
    }

    public void setPointer(int x, int y) {
        this.x = x ;
        this.y = y ;
        output = true ;
        // A negative x is allowed here: nextPixel returns 0 until x reaches 0, so a row can start
        // left of the bitmap.
        if (y < 0 || y >= height || x >= width) {
            output = false ;
        }
        // Index of the row start in bit data: width 10 and y 3 give 30.
        count = y * width ;
    }

    /**
     * Returns the next bit. This method checks, if it is allowed to return the
     * bit. For example, if the border of the bitmap is already reached, the
     * pointer returns 0.
     * @return the next bit
     */
    public int nextPixel() {
        if (!output) return 0 ;
        // x still advances outside the bitmap, so later calls stay aligned with the row.
        if (x < 0 || x >= width) {
            x++ ;
            return 0 ;
        }

        // Reads bit count + x, then moves to the next column.
        return (bitmap.data.get(count + x++)) ? 1 : 0 ;
    }
}
