/*
 * Records Graphics2D calls instead of drawing them, so they can be replayed later onto a real
 * Graphics2D. Each state change or drawing call is appended, in order, as a small Record object,
 * and playBack replays the whole list, in that order, onto a target graphics. While recording, the
 * instance also tracks its own transform, its clip (held as a device-space Area) and its rendering
 * hints, so getTransform, getClip and getRenderingHint answer as the recorded calls would leave
 * them. Most other getters return null. On replay, setTransform and setClip are adjusted so the
 * recording sits inside the target's transform and clip as they were when playBack began.
 * addClearClip pushes a region and the current transform onto parallel stacks, and each replayed
 * setClip subtracts the regions whose ClearClip marker has not yet been replayed.
 */
package com.dallator.dom.html.canvas;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.RenderingHints.Key;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Graphics2D that records drawing calls so they can be played back onto another Graphics2D.
 */
public class RecorderG2d extends Graphics2D {


    /**
     * A list of all draw commands that have been sent to this graphics object.
     */
    private final LinkedList<Record> records = new LinkedList<Record>();

    /**
     * Stack of clear-clip regions added through addClearClip
     */
    private LinkedList<Area> clipStack = new LinkedList<Area>();
    
    /**
     * Parallel to clipStack: entry i is a copy of the transform that was in force when clear
     * region i was added, so that region, given in user space, can later be carried into device
     * space. Both stacks grow at the front, so index 0 always holds the most recent entry and the
     * highest index holds the oldest.
     */
    private LinkedList<AffineTransform> transformStack = new LinkedList<AffineTransform>();

    /**
     * For playback, index of clip top to apply as playback occurs so we clip with the correct clips
     * No clip needed if this is -1. 
     */
    private int clipIndex = -1;
    
    /**
     * Transform in net effect at time playback began
     */
    private AffineTransform playbackTransform = null;
    /**
     * Clip in net effect at time playback began
     */
    private Area playbackClip = null;

    /**
     * Hints shared as the starting point for every instance, read once from a platform Graphics2D.
     * Each instance clones it, so per-instance hint changes never reach this shared copy.
     */
    private static final RenderingHints defaultHints = createDefaultHints();

    /**
     * Running user-to-device transform, starting as identity. Every transform call updates it as
     * it records, so clip, setClip, getClip and addClearClip always use the transform in force at
     * that point in the recording.
     */
    private final AffineTransform transform = new AffineTransform();

    /**
     * Current clip in device space (already multiplied by transform), or null for no clip. Keeping
     * it in device space means later rotate, scale or translate calls leave the effective clip
     * where it was, which is the Graphics2D behaviour getClip has to reproduce.
     */
    private Area clip = null;

    /**
     * Hint map read by getRenderingHint and getRenderingHints. setRenderingHint, setRenderingHints
     * and addRenderingHints update it as well as recording, so queries see their effect before any
     * playback.
     */
    private final RenderingHints renderingHints = (RenderingHints) defaultHints.clone();

    /**
     * Adds a clear clip command to be drawn.
     * 
     * @param clearClip
     *            The clip to clear
     */
    public void addClearClip(final Area clearClip) {
        // The newest region goes to index 0. Playback starts clipIndex at the highest index (the
        // oldest region), and each replayed ClearClip lowers it by one.
        clipStack.addFirst(clearClip);
        // Stored as a copy because transform is changed in place by later rotate, scale, shear and
        // translate calls, while this entry must keep the value in force now.
        transformStack.addFirst(new AffineTransform(transform));
        // Where this marker sits among the records decides which setClip records subtract the
        // region: only those recorded before it. Example: regions A then B are added, so clipStack
        // is [B, A]. A setClip recorded before both markers subtracts A and B, one recorded
        // between them subtracts only B, and one recorded after both subtracts nothing.
        records.add(new ClearClip());
    }

    /**
     * Replays all of the draw commands sent to this graphics object onto the given graphics.
     * 
     * @param graphics
     *            The Graphics2D to replay onto
     */
    public final void playBack(final Graphics2D graphics) {
        // Reset on every call, so the same recording can be played back more than once. With no
        // clear regions this is -1, and SetClipRecord skips subtraction. clipIndex,
        // playbackTransform and playbackClip are instance fields shared with the inner records, so
        // two playBack calls on one recorder must not overlap.
        clipIndex = clipStack.size() - 1;
        // Snapshot of the target's transform before any record runs. SetTransformRecord and
        // SetClipRecord use it to place recorded absolute values inside this starting transform. A
        // null transform is treated as identity.
        playbackTransform = graphics.getTransform() == null ? new AffineTransform()
                : new AffineTransform(graphics.getTransform());
        // getClip returns user space, so the starting clip is carried by the starting transform
        // into device space. Each replayed setClip later maps it back through whatever transform
        // is current and intersects with it. Null means the target had no clip.
        playbackClip = graphics.getClip() != null ? new Area(graphics.getClip()).createTransformedArea(playbackTransform) : null;
        // Order matters: state records such as color, transform and clip change the target for
        // every later drawing record, just as the original calls did for the caller.
        for (Record record : records) {
            record.play(graphics);
        }
    }

    /**
     * Asks a platform Graphics2D on a small ABGR image for its hints, so getRenderingHint returns
     * realistic values even before any hint is set on a recorder.
     */
    private final static RenderingHints createDefaultHints() {
        RenderingHints hints = null;
        try {
            // Any small image is enough here; only the hints of its graphics are read, and that
            // graphics is disposed straight away.
            final BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_4BYTE_ABGR);
            final Graphics2D g = (Graphics2D) image.getGraphics();
            // Cloned so that disposing the temporary graphics cannot affect the map that is kept.
            hints = (RenderingHints) g.getRenderingHints().clone();
            g.dispose();
        } catch (Exception acceptable) {
        }
        // Falls back to an empty map if anything in the try block threw, so defaultHints is never
        // null and the per-instance clone always succeeds.
        if (hints == null) {
            hints = new RenderingHints(null);
        }
        return hints;
    }

    /**
     * Copies the image's current pixels into a new ABGR image, so the record holds a snapshot that
     * later changes to the source cannot alter. Sizes are read with a null observer. An image
     * whose size is not yet known reports -1, and the BufferedImage constructor rejects a size
     * that is not positive with IllegalArgumentException, so that call ends before anything is
     * recorded.
     */
    private static BufferedImage toBufferedImage(Image image) {
        BufferedImage bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bi.getGraphics();
        // Drawn at 0,0 at the source's own size, so the copy's pixel coordinates match the
        // source's, which the scaled drawImage records rely on for their sx and sy values.
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return bi;
    }


    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setBackground(java.awt.Color)
     */
    @Override
    public void setBackground(final Color color) {
        // Only recorded. getBackground does not reflect it, because no local background is
        // tracked.
        records.add(new SetBackgroundRecord(color));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getBackground()
     */
    @Override
    public Color getBackground() {
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#clearRect(int, int, int, int)
     */
    @Override
    public void clearRect(final int x, final int y, final int width, final int height) {
        // Replayed on the target, which fills with its background color at that moment, including
        // any color set by an earlier SetBackgroundRecord.
        records.add(new ClearRectRecord(x, y, width, height));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setClip(java.awt.Shape)
     */
    @Override
    public void setClip(final Shape clip) {
        // The shape is copied into a Path2D so later changes to the caller's shape cannot alter
        // the record. Null is recorded as null, which on replay removes the clip before the
        // target's starting clip is applied again.
        final Path2D.Double shape = clip == null ? null : new Path2D.Double(clip);
        records.add(new SetClipRecord(shape));
        // Clips are specified in "user" space.
        this.clip = shape == null ? null : new Area(shape).createTransformedArea(transform);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setClip(int, int, int, int)
     */
    @Override
    public void setClip(final int x, final int y, final int width, final int height) {
        // Delegates so the rectangle goes through the same copy, record and device-space update as
        // any other shape.
        setClip(new Rectangle(x, y, width, height));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getClip()
     */
    @Override
    public Shape getClip() {
        // Clips are returned in "user" space.
        if (clip == null) {
            return null;
        }
        // A fresh Area, so the caller can neither change the stored device-space clip nor see
        // later in-place intersections.
        Area clipArea = new Area(clip);
        try {
            // Maps the device-space clip back through the current transform. Example: after
            // setClip(0,0,50,50) under translate(10,0), the stored device clip starts at x=10.
            // Calling getClip after a further translate(5,0) returns a rectangle starting at x=-5.
            // If the inverse cannot be built, the area is returned in device space.
            clipArea = clipArea.createTransformedArea(transform.createInverse());
        } catch (Exception acceptable) {
            // a non-invertible transform leaves the clip untransformed
        }
        return clipArea;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#clip(java.awt.Shape)
     */
    @Override
    public void clip(final Shape s) {
        // Copied so the recorded shape is fixed at call time.
        final Path2D.Double shape = new Path2D.Double(s);
        // Replayed as a plain clip on the target, without the clear-region subtraction or
        // starting-clip intersection that SetClipRecord applies.
        records.add(new ClipRecord(shape));
        final Area clipArea = new Area(shape);
        // Moved into device space with the transform in force now, matching how clip is stored.
        clipArea.transform(transform);
        // With no clip yet, the new area becomes the clip. Otherwise it narrows the clip in place,
        // which is possible because setClip, clip and clipRect always store freshly built Area
        // objects and getClip only returns copies.
        if (clip == null) {
            clip = clipArea;
        } else {
            clip.intersect(clipArea);
        }

    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getClipBounds()
     */
    @Override
    public Rectangle getClipBounds() {
        // Not supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getClipBounds(java.awt.Rectangle)
     */
    @Override
    public Rectangle getClipBounds(final Rectangle r) {
        // Not supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getClipRect()
     */
    @Override
    public Rectangle getClipRect() {
        // Not supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#clipRect(int, int, int, int)
     */
    @Override
    public void clipRect(final int x, final int y, final int width, final int height) {
        // Same record-then-update pattern as clip(Shape), applied to the rectangle x, y, width,
        // height.
        records.add(new ClipRectRecord(x, y, width, height));
        // Built as a double-precision rectangle so a rotating or fractional transform can carry it
        // to non-integer device coordinates without rounding.
        final Area clipArea = new Area(new Rectangle2D.Double(x, y, width, height));
        clipArea.transform(transform);
        if (clip == null) {
            clip = clipArea;
        } else {
            clip.intersect(clipArea);
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setColor(java.awt.Color)
     */
    @Override
    public void setColor(final Color color) {
        // Color is only recorded and reaches only the target. Drawing records replayed after it
        // use it there.
        records.add(new SetColorRecord(color));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getColor()
     */
    @Override
    public Color getColor() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setComposite(java.awt.Composite)
     */
    @Override
    public void setComposite(final Composite comp) {
        // Recorded for the target only. Nothing local changes, and getComposite stays null.
        records.add(new SetCompositeRecord(comp));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getComposite()
     */
    @Override
    public Composite getComposite() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#copyArea(int, int, int, int, int, int)
     */
    @Override
    public void copyArea(final int x, final int y, final int width, final int height, final int dx, final int dy) {
        // Replayed against the target's pixels at that point in playback, so it copies whatever
        // the earlier records drew there, not anything the recorder holds.
        records.add(new CopyAreaRecord(x, y, width, height, dx, dy));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#create()
     */
    @Override
    public Graphics create() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#create(int, int, int, int)
     */
    @Override
    public Graphics create(final int x, final int y, final int width, final int height) {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getDeviceConfiguration()
     */
    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#dispose()
     */
    @Override
    public void dispose() {
        // Recorded, not acted on. The recorder keeps accepting calls, and the target is disposed
        // only when this record is reached during playback.
        records.add(new DisposeRecord());
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#draw(java.awt.Shape)
     */
    @Override
    public void draw(final Shape s) {
    	
        // Copied into a Path2D so the recorded outline cannot change after the call, whatever
        // Shape type the caller passed.
        final Path2D.Double shape = new Path2D.Double(s);
        records.add(new DrawRecord(shape));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#draw3DRect(int, int, int, int, boolean)
     */
    @Override
    public void draw3DRect(final int x, final int y, final int width, final int height, final boolean raised) {
        // Primitive calls like this one store only their arguments. The target's current color,
        // stroke, transform and clip at replay decide how they appear.
        records.add(new Draw3DRectRecord(x, y, width, height, raised));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawArc(int, int, int, int, int, int)
     */
    @Override
    public void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        records.add(new DrawArcRecord(x, y, width, height, startAngle, arcAngle));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawBytes(byte[], int, int, int, int)
     */
    @Override
    public void drawBytes(final byte[] data, final int offset, final int length, final int x, final int y) {
        // The array is kept by reference, not copied, so the bytes drawn on replay are those in
        // the array at playback time.
        records.add(new DrawBytesRecord(data, offset, length, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawChars(char[], int, int, int, int)
     */
    @Override
    public void drawChars(final char[] data, final int offset, final int length, final int x, final int y) {
        // Same as drawBytes: the char array is kept by reference and read only at playback.
        records.add(new DrawCharsRecord(data, offset, length, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawGlyphVector(java.awt.font.GlyphVector, float, float)
     */
    @Override
    public void drawGlyphVector(final GlyphVector glyphVector, final float x, final float y) {
        // The glyph vector is kept by reference and is drawn with the target's font state at
        // replay.
        records.add(new DrawGlyphVectorRecord(glyphVector, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation converts Image objects to BufferedImage objects.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, java.awt.geom.AffineTransform, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage(final Image img, final AffineTransform xform, final ImageObserver obs) {
        // Snapshots the image and copies the transform, since both may change after this call
        // returns.
        BufferedImage bufferedImage = toBufferedImage(img);
        AffineTransform transform = new AffineTransform(xform);
        records.add(new DrawImageTransformRecord(bufferedImage, transform, obs));
        // Reports success at once because the pixel copy is already complete. The observer is kept
        // only to be passed to the target on replay.
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation copies the image into a new BufferedImage.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.image.BufferedImage, java.awt.image.BufferedImageOp, int, int)
     */
    @Override
    public void drawImage(final BufferedImage img, final BufferedImageOp op, final int x, final int y) {
        // A BufferedImage input is still copied, so later pixel changes to img do not show up in
        // playback. The op is kept by reference and applied on the target at replay.
        BufferedImage bufferedImage = toBufferedImage(img);
        records.add(new DrawImageOpRecord(bufferedImage, op, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation converts Image objects to BufferedImage objects.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage(final Image img, final int x, final int y, final ImageObserver observer) {
        // Snapshot first; the record then replays the same overload with the copy.
        BufferedImage bufferedImage = toBufferedImage(img);
        records.add(new DrawImageAtRecord(bufferedImage, x, y, observer));
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation converts Image objects to BufferedImage objects.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage(final Image img, final int x, final int y, final Color bgcolor, final ImageObserver observer) {
        // The background color fills transparent pixels on the target at replay. The snapshot
        // keeps the source's alpha, since it is ABGR.
        BufferedImage bufferedImage = toBufferedImage(img);
        records.add(new DrawImageBackgroundRecord(bufferedImage, x, y, bgcolor, observer));
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation converts Image objects to BufferedImage objects.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage(final Image img, final int x, final int y, final int width, final int height, final ImageObserver observer) {
        BufferedImage bufferedImage = toBufferedImage(img);
        // Scaling to width and height happens on the target during replay, from the
        // full-resolution snapshot.
        records.add(new DrawImageSizedRecord(bufferedImage, x, y, width, height, observer));
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation converts Image objects to BufferedImage objects.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, java.awt.Color, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage(final Image img, final int x, final int y, final int width, final int height, final Color bgcolor,
            final ImageObserver observer) {
        // Combines the sized and background variants. Only the image is copied; the other
        // arguments are values or references kept as given.
        BufferedImage bufferedImage = toBufferedImage(img);
        records.add(new DrawImageSizedBackgroundRecord(bufferedImage, x, y, width, height, bgcolor, observer));
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation converts Image objects to BufferedImage objects.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage(final Image img, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1,
            final int sx2, final int sy2, final ImageObserver observer) {
        BufferedImage bufferedImage = toBufferedImage(img);
        // Source and destination corners are stored as given. The snapshot has the source's exact
        // size and origin, so sx1..sy2 still select the same pixels.
        records.add(new DrawImageScaledRecord(bufferedImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer));
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * This implementation converts Image objects to BufferedImage objects.
     * 
     * @see java.awt.Graphics2D#drawImage(java.awt.Image, int, int, int, int, int, int, int, int, java.awt.Color,
     *      java.awt.image.ImageObserver)
     */
    @Override
    public boolean drawImage(final Image img, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1,
            final int sx2, final int sy2, final Color bgcolor, final ImageObserver observer) {
        BufferedImage bufferedImage = toBufferedImage(img);
        // Same as the scaled variant, with the background color passed through to the target at
        // replay.
        records.add(new DrawImageScaledBackgroundRecord(bufferedImage, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer));
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawLine(int, int, int, int)
     */
    @Override
    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        // Stored as four ints and replayed with the same int overload, so no rounding or
        // conversion takes place.
        records.add(new DrawLineRecord(x1, y1, x2, y2));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawOval(int, int, int, int)
     */
    @Override
    public void drawOval(final int x, final int y, final int width, final int height) {
        records.add(new DrawOvalRecord(x, y, width, height));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawPolygon(java.awt.Polygon)
     */
    @Override
    public void drawPolygon(final Polygon p) {
        // A new Polygon is built from the polygon's point arrays and count, rather than storing p
        // itself, so the record does not hold the caller's Polygon object.
        final Polygon polygon = new Polygon(p.xpoints, p.ypoints, p.npoints);
        records.add(new DrawPolygonRecord(polygon));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawPolygon(int[], int[], int)
     */
    @Override
    public void drawPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        // Unlike drawPolygon(Polygon), the point arrays are kept by reference, so changes to them
        // before playback change what is drawn.
        records.add(new DrawPolygonArraysRecord(xPoints, yPoints, nPoints));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawPolyline(int[], int[], int)
     */
    @Override
    public void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
        // Point arrays kept by reference, as in drawPolygon(int[], int[], int).
        records.add(new DrawPolylineRecord(xPoints, yPoints, nPoints));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawRect(int, int, int, int)
     */
    @Override
    public void drawRect(final int x, final int y, final int width, final int height) {
        records.add(new DrawRectRecord(x, y, width, height));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawRenderableImage(java.awt.image.renderable.RenderableImage,
     *      java.awt.geom.AffineTransform)
     */
    @Override
    public void drawRenderableImage(final RenderableImage img, final AffineTransform xform) {
        // The transform is copied. The renderable image itself is kept by reference and rendered
        // only when the record is replayed.
        AffineTransform transform = new AffineTransform(xform);
        records.add(new DrawRenderableImageRecord(img, transform));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawRenderedImage(java.awt.image.RenderedImage, java.awt.geom.AffineTransform)
     */
    @Override
    public void drawRenderedImage(final RenderedImage img, final AffineTransform xform) {
        // Transform copied. The rendered image is kept by reference, so its pixels at playback
        // time are what the target draws.
        AffineTransform transform = new AffineTransform(xform);
        records.add(new DrawRenderedImageRecord(img, transform));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        records.add(new DrawRoundRectRecord(x, y, width, height, arcWidth, arcHeight));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator, int, int)
     */
    @Override
    public void drawString(final AttributedCharacterIterator iterator, final int x, final int y) {
        // The iterator is stored as passed and read only when the record is replayed on the
        // target.
        records.add(new DrawStringIteratorIntRecord(iterator, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawString(java.text.AttributedCharacterIterator, float, float)
     */
    @Override
    public void drawString(final AttributedCharacterIterator iterator, final float x, final float y) {
        records.add(new DrawStringIteratorFloatRecord(iterator, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawString(java.lang.String, int, int)
     */
    @Override
    public void drawString(final String str, final int x, final int y) {
        records.add(new DrawStringStringIntRecord(str, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#drawString(java.lang.String, float, float)
     */
    @Override
    public void drawString(final String str, final float x, final float y) {
        records.add(new DrawStringStringFloatRecord(str, x, y));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fill(java.awt.Shape)
     */
    @Override
    public void fill(final Shape s) {
        // Copied into a Path2D like draw(Shape), so later mutation of s does not affect the fill.
        final Path2D.Double shape = new Path2D.Double(s);
        records.add(new FillRecord(shape));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fill3DRect(int, int, int, int, boolean)
     */
    @Override
    public void fill3DRect(final int x, final int y, final int width, final int height, final boolean raised) {
        records.add(new Fill3DRectRecord(x, y, width, height, raised));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fillArc(int, int, int, int, int, int)
     */
    @Override
    public void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        records.add(new FillArcRecord(x, y, width, height, startAngle, arcAngle));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fillOval(int, int, int, int)
     */
    @Override
    public void fillOval(final int x, final int y, final int width, final int height) {
        records.add(new FillOvalRecord(x, y, width, height));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fillPolygon(java.awt.Polygon)
     */
    @Override
    public void fillPolygon(final Polygon p) {
        // Rebuilt from the point arrays and count, mirroring drawPolygon(Polygon).
        final Polygon polygon = new Polygon(p.xpoints, p.ypoints, p.npoints);
        records.add(new FillPolygonRecord(polygon));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fillPolygon(int[], int[], int)
     */
    @Override
    public void fillPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        // Point arrays kept by reference, so they are read at playback time.
        records.add(new FillPolygonArraysRecord(xPoints, yPoints, nPoints));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fillRect(int, int, int, int)
     */
    @Override
    public void fillRect(final int x, final int y, final int width, final int height) {
        records.add(new FillRectRecord(x, y, width, height));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#fillRoundRect(int, int, int, int, int, int)
     */
    @Override
    public void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        records.add(new FillRoundRectRecord(x, y, width, height, arcWidth, arcHeight));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#finalize()
     */
    @Override
    public void finalize() {
        // Recorded like any other call. Replaying it invokes finalize on the target.
        records.add(new FinalizeRecord());
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setFont(java.awt.Font)
     */
    @Override
    public void setFont(final Font font) {
        records.add(new SetFontRecord(font));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getFont()
     */
    @Override
    public Font getFont() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getFontMetrics()
     */
    @Override
    public FontMetrics getFontMetrics() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getFontMetrics(java.awt.Font)
     */
    @Override
    public FontMetrics getFontMetrics(final Font f) {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getFontRenderContext()
     */
    @Override
    public FontRenderContext getFontRenderContext() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#hit(java.awt.Rectangle, java.awt.Shape, boolean)
     */
    @Override
    public boolean hit(final Rectangle rect, final Shape s, final boolean onStroke) {
        // Both inputs are copied, so the recorded hit test is fixed at call time.
        final Rectangle rectangle = new Rectangle(rect);
        final Path2D.Double shape = new Path2D.Double(s);
        records.add(new HitRecord(rectangle, shape, onStroke));
        // The answer is not computed here: true is always returned, and the result of the test
        // replayed on the target is discarded.
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#hitClip(int, int, int, int)
     */
    @Override
    public boolean hitClip(final int x, final int y, final int width, final int height) {
        // Returns true without testing against the tracked clip. The replayed call's answer is
        // also discarded.
        records.add(new HitClipRecord(x, y, width, height));
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setPaint(java.awt.Paint)
     */
    @Override
    public void setPaint(final Paint paint) {
        // Paint is kept by reference and only reaches the target. getPaint stays null.
        records.add(new SetPaintRecord(paint));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getPaint()
     */
    @Override
    public Paint getPaint() {
        // Not Supported
        return null;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setPaintMode()
     */
    @Override
    public void setPaintMode() {
        records.add(new SetPaintModeRecord());
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setRenderingHint(java.awt.RenderingHints.Key, java.lang.Object)
     */
    @Override
    public void setRenderingHint(final Key hintKey, final Object hintValue) {
        // Recorded for the target and also stored locally, so getRenderingHint sees the new value
        // right away.
        records.add(new SetRenderingHintRecord(hintKey, hintValue));
        renderingHints.put(hintKey, hintValue);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getRenderingHint(java.awt.RenderingHints.Key)
     */
    @Override
    public Object getRenderingHint(final Key hintKey) {
        // Answers from the local map, which starts from the platform defaults cloned in the field
        // initializer.
        return renderingHints.get(hintKey);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setRenderingHints(java.util.Map)
     */
    @Override
    public void setRenderingHints(final Map<?, ?> hints) {
        // Clears and refills the local map, the same replacement the target performs when the
        // record is replayed.
        records.add(new SetRenderingHintsRecord(hints));
        renderingHints.clear();
        renderingHints.putAll(hints);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getRenderingHints()
     */
    @Override
    public RenderingHints getRenderingHints() {
        // Returns this instance's own map, not a copy. Changes made through it are seen by
        // getRenderingHint but are not recorded for playback.
        return renderingHints;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#addRenderingHints(java.util.Map)
     */
    @Override
    public void addRenderingHints(final Map<?, ?> hints) {
        records.add(new AddRenderingHintsRecord(hints));
        // Merges into the local map without clearing it, the same way the replayed call merges
        // into the target's hints.
        renderingHints.putAll(hints);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#rotate(double)
     */
    @Override
    public void rotate(final double theta) {
        // The local transform changes exactly as the target's will on replay, keeping the clip
        // conversions done during recording in step with playback.
        records.add(new RotateRecord(theta));
        transform.rotate(theta);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#rotate(double, double, double)
     */
    @Override
    public void rotate(final double theta, final double x, final double y) {
        // Rotation about x,y in current user space, applied both locally and, through the record,
        // to the target.
        records.add(new RotateAboutRecord(theta, x, y));
        transform.rotate(theta, x, y);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#scale(double, double)
     */
    @Override
    public void scale(final double sx, final double sy) {
        // Scale is tracked locally as well, so a later clip or addClearClip is converted with the
        // scaled transform.
        records.add(new ScaleRecord(sx, sy));
        transform.scale(sx, sy);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#shear(double, double)
     */
    @Override
    public void shear(final double shx, final double shy) {
        records.add(new ShearRecord(shx, shy));
        // Local shear kept in step with the record for the same clip conversions.
        transform.shear(shx, shy);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setStroke(java.awt.Stroke)
     */
    @Override
    public void setStroke(final Stroke s) {
        records.add(new SetStrokeRecord(s));
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getStroke()
     */
    @Override
    public Stroke getStroke() {
        // Not Supported
        return null;
    }

    /**
     * Reports only the class name and the record count, for example RecorderG2d[3] after three
     * recorded calls.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + records.size() + "]";
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setTransform(java.awt.geom.AffineTransform)
     */
    @Override
    public void setTransform(final AffineTransform t) {
        // Copied once. The record keeps this copy, and the local setTransform copies its values,
        // so later changes to t affect neither.
        final AffineTransform affineTransform = new AffineTransform(t);
        records.add(new SetTransformRecord(affineTransform));
        // Locally the transform is absolute. On replay, SetTransformRecord puts it after the
        // target's starting transform instead.
        transform.setTransform(affineTransform);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#getTransform()
     */
    @Override
    public AffineTransform getTransform() {
        // A copy, so callers cannot change the tracked transform without a recorded call.
        return new AffineTransform(transform);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#transform(java.awt.geom.AffineTransform)
     */
    @Override
    public void transform(final AffineTransform t) {
        final AffineTransform affineTransform = new AffineTransform(t);
        records.add(new TransformRecord(affineTransform));
        // concatenate applies t before the existing transform, the same order Graphics2D.transform
        // uses, so local and target transforms stay equal relative to their starting points.
        transform.concatenate(affineTransform);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#translate(int, int)
     */
    @Override
    public void translate(final int x, final int y) {
        // The int overload is recorded separately so replay calls the same overload the caller
        // used.
        records.add(new TranslateIntRecord(x, y));
        transform.translate(x, y);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#translate(double, double)
     */
    @Override
    public void translate(final double tx, final double ty) {
        // The double overload gets its own record for the same reason as the int one.
        records.add(new TranslateDoubleRecord(tx, ty));
        transform.translate(tx, ty);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.awt.Graphics2D#setXORMode(java.awt.Color)
     */
    @Override
    public void setXORMode(final Color c1) {
        // XOR mode is only recorded. A later setPaintMode record switches the target back during
        // playback.
        records.add(new SetXorModeRecord(c1));
    }

    /**
     * Replays setXORMode with the color captured at record time.
     */
    private static final class SetXorModeRecord implements Record {

        private final Color color;

        public SetXorModeRecord(final Color color) {
            this.color = color;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setXORMode(color);
        }
    }

    /**
     * Replays a fractional translation using the double overload.
     */
    private static final class TranslateDoubleRecord implements Record {

        private final double tx;
        private final double ty;

        public TranslateDoubleRecord(final double tx, final double ty) {
            this.tx = tx;
            this.ty = ty;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.translate(tx, ty);
        }
    }

    /**
     * Replays an integer translation using the int overload.
     */
    private static final class TranslateIntRecord implements Record {

        private final int x;
        private final int y;

        public TranslateIntRecord(final int x, final int y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.translate(x, y);
        }
    }

    /**
     * Concatenates onto the target's current transform, which already includes the starting
     * transform, so it needs no access to playback state and can be static.
     */
    private static final class TransformRecord implements Record {

        private final AffineTransform transform;

        public TransformRecord(final AffineTransform transform) {
            this.transform = transform;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.transform(transform);
        }
    }

    /**
     * An inner class rather than static, because replay reads playbackTransform from the enclosing
     * recorder.
     */
    private final class SetTransformRecord implements Record {

        private final AffineTransform transform;

        public SetTransformRecord(final AffineTransform transform) {
            this.transform = transform;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            // Starts from the target's transform as it was when playBack began, not its current
            // one, so a recorded setTransform resets to the same base each time. Example: the
            // target starts at translate(100,50) and the recording called setTransform(scale 2).
            // The target gets translate(100,50) then scale 2, so user point (10,10) lands at
            // device (120,70).
            AffineTransform newTransform = new AffineTransform(playbackTransform);
            newTransform.concatenate(transform);
            // The target's transform is replaced outright, discarding any recorded rotate, scale
            // or translate replayed before this record, as the original setTransform did for the
            // recorder.
            graphics.setTransform(newTransform);
        }
    }

    /**
     * Stroke kept by reference and set on the target at replay.
     */
    private static final class SetStrokeRecord implements Record {

        private final Stroke stroke;

        public SetStrokeRecord(final Stroke stroke) {
            this.stroke = stroke;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setStroke(stroke);
        }
    }

    /**
     * Replays a shear on the target's current transform.
     */
    private static final class ShearRecord implements Record {

        private final double shx;
        private final double shy;

        public ShearRecord(final double shx, final double shy) {
            this.shx = shx;
            this.shy = shy;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.shear(shx, shy);
        }
    }

    /**
     * Replays a scale on the target's current transform.
     */
    private static final class ScaleRecord implements Record {

        private final double sx;
        private final double sy;

        public ScaleRecord(final double sx, final double sy) {
            this.sx = sx;
            this.sy = sy;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.scale(sx, sy);
        }
    }

    /**
     * Replays a rotation about a point given in the target's user space at replay.
     */
    private static final class RotateAboutRecord implements Record {

        private final double theta;
        private final double x;
        private final double y;

        public RotateAboutRecord(final double theta, final double x, final double y) {
            this.theta = theta;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.rotate(theta, x, y);
        }
    }

    /**
     * Replays a rotation about the origin of the target's current user space.
     */
    private static final class RotateRecord implements Record {

        private final double theta;

        public RotateRecord(final double theta) {
            this.theta = theta;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.rotate(theta);
        }
    }

    /**
     * The map is kept by reference, so changes the caller makes to it before playback reach the
     * target when this record merges it in.
     */
    private static final class AddRenderingHintsRecord implements Record {

        private final Map<?, ?> hints;

        public AddRenderingHintsRecord(final Map<?, ?> hints) {
            this.hints = hints;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.addRenderingHints(hints);
        }
    }

    /**
     * Map kept by reference like AddRenderingHintsRecord. On replay it replaces all of the
     * target's hints.
     */
    private static final class SetRenderingHintsRecord implements Record {

        private final Map<?, ?> hints;

        public SetRenderingHintsRecord(final Map<?, ?> hints) {
            this.hints = hints;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setRenderingHints(hints);
        }
    }

    /**
     * Replays a single hint on the target. The local map was already updated at record time.
     */
    private static final class SetRenderingHintRecord implements Record {

        private final Key hintKey;
        private final Object hintValue;

        public SetRenderingHintRecord(final Key hintKey, final Object hintValue) {
            this.hintKey = hintKey;
            this.hintValue = hintValue;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setRenderingHint(hintKey, hintValue);
        }
    }

    /**
     * Carries no arguments. Replaying it returns the target to normal paint mode after any XOR
     * mode.
     */
    private static final class SetPaintModeRecord implements Record {

        public SetPaintModeRecord() {
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setPaintMode();
        }
    }

    /**
     * Paint kept by reference and set on the target at replay.
     */
    private static final class SetPaintRecord implements Record {

        private final Paint paint;

        public SetPaintRecord(final Paint paint) {
            this.paint = paint;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setPaint(paint);
        }
    }

    /**
     * Replays hitClip on the target only for completeness. Its boolean answer is dropped.
     */
    private static final class HitClipRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public HitClipRecord(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.hitClip(x, y, width, height);
        }
    }

    /**
     * Holds the copied rectangle and shape from hit(). The target's answer on replay is dropped.
     */
    private static final class HitRecord implements Record {

        private final Rectangle rectangle;
        private final Shape shape;
        private final boolean onStroke;

        public HitRecord(final Rectangle rectangle, final Shape shape, final boolean onStroke) {
            this.rectangle = rectangle;
            this.shape = shape;
            this.onStroke = onStroke;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.hit(rectangle, shape, onStroke);
        }
    }

    /**
     * Font kept by reference and set on the target, affecting later replayed text records.
     */
    private static final class SetFontRecord implements Record {

        private final Font font;

        public SetFontRecord(final Font font) {
            this.font = font;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setFont(font);
        }
    }

    /**
     * Carries no arguments. Replaying it calls finalize on the target.
     */
    private static final class FinalizeRecord implements Record {

        public FinalizeRecord() {
            // intentionally empty
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.finalize();
        }
    }

    /**
     * Replays fillRoundRect with the arguments captured at record time.
     */
    private static final class FillRoundRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int arcWidth;
        private final int arcHeight;

        public FillRoundRectRecord(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.arcWidth = arcWidth;
            this.arcHeight = arcHeight;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    /**
     * Replays fillRect in the target's user space at replay time.
     */
    private static final class FillRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public FillRectRecord(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fillRect(x, y, width, height);
        }
    }

    /**
     * Holds the caller's own point arrays, so the polygon filled is built from their contents at
     * playback time.
     */
    private static final class FillPolygonArraysRecord implements Record {

        private final int[] xPoints;
        private final int[] yPoints;
        private final int nPoints;

        public FillPolygonArraysRecord(final int[] xPoints, final int[] yPoints, final int nPoints) {
            this.xPoints = xPoints;
            this.yPoints = yPoints;
            this.nPoints = nPoints;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fillPolygon(xPoints, yPoints, nPoints);
        }
    }

    /**
     * Holds the Polygon rebuilt in fillPolygon(Polygon).
     */
    private static final class FillPolygonRecord implements Record {

        private final Polygon polygon;

        public FillPolygonRecord(final Polygon polygon) {
            this.polygon = polygon;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fillPolygon(polygon);
        }
    }

    /**
     * Replays fillOval with the captured bounding box.
     */
    private static final class FillOvalRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public FillOvalRecord(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fillOval(x, y, width, height);
        }
    }

    /**
     * Replays fillArc. The angles are passed through unchanged, in degrees as Graphics2D uses
     * them.
     */
    private static final class FillArcRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int startAngle;
        private final int arcAngle;

        public FillArcRecord(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.startAngle = startAngle;
            this.arcAngle = arcAngle;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fillArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /**
     * Replays fill3DRect, whose shading comes from the target's color at replay.
     */
    private static final class Fill3DRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final boolean raised;

        public Fill3DRectRecord(final int x, final int y, final int width, final int height, final boolean raised) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.raised = raised;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fill3DRect(x, y, width, height, raised);
        }
    }

    /**
     * Holds the Path2D copy made in fill(Shape).
     */
    private static final class FillRecord implements Record {

        private final Shape shape;

        public FillRecord(final Shape shape) {
            this.shape = shape;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.fill(shape);
        }
    }

    /**
     * Replays text at float coordinates with the target's font at replay. Strings are immutable,
     * so no copy is needed.
     */
    private static final class DrawStringStringFloatRecord implements Record {

        private final String str;
        private final float x;
        private final float y;

        public DrawStringStringFloatRecord(final String str, final float x, final float y) {
            this.str = str;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawString(str, x, y);
        }
    }

    /**
     * Int-coordinate text variant, kept separate so the same overload is called on replay.
     */
    private static final class DrawStringStringIntRecord implements Record {

        private final String str;
        private final int x;
        private final int y;

        public DrawStringStringIntRecord(final String str, final int x, final int y) {
            this.str = str;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawString(str, x, y);
        }
    }

    /**
     * Holds the iterator passed to the float drawString. It is first read during replay.
     */
    private static final class DrawStringIteratorFloatRecord implements Record {

        private final AttributedCharacterIterator iterator;
        private final float x;
        private final float y;

        public DrawStringIteratorFloatRecord(final AttributedCharacterIterator iterator, final float x, final float y) {
            this.iterator = iterator;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawString(iterator, x, y);
        }
    }

    /**
     * Int-coordinate variant of the iterator text record.
     */
    private static final class DrawStringIteratorIntRecord implements Record {

        private final AttributedCharacterIterator iterator;
        private final int x;
        private final int y;

        public DrawStringIteratorIntRecord(final AttributedCharacterIterator iterator, final int x, final int y) {
            this.iterator = iterator;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawString(iterator, x, y);
        }
    }

    /**
     * Replays drawRoundRect with the captured corner arcs.
     */
    private static final class DrawRoundRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int arcWidth;
        private final int arcHeight;

        public DrawRoundRectRecord(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.arcWidth = arcWidth;
            this.arcHeight = arcHeight;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    /**
     * Holds the rendered image by reference together with the copied transform.
     */
    private static final class DrawRenderedImageRecord implements Record {

        private final RenderedImage image;
        private final AffineTransform transform;

        public DrawRenderedImageRecord(final RenderedImage image, final AffineTransform transform) {
            this.image = image;
            this.transform = transform;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawRenderedImage(image, transform);
        }
    }

    /**
     * Holds the renderable image by reference together with the copied transform. The target
     * renders it at replay.
     */
    private static final class DrawRenderableImageRecord implements Record {

        private final RenderableImage image;
        private final AffineTransform transform;

        public DrawRenderableImageRecord(final RenderableImage image, final AffineTransform transform) {
            this.image = image;
            this.transform = transform;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawRenderableImage(image, transform);
        }
    }

    /**
     * Replays drawRect with the captured bounds.
     */
    private static final class DrawRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public DrawRectRecord(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * Holds the caller's point arrays by reference for drawPolyline.
     */
    private static final class DrawPolylineRecord implements Record {

        private final int[] xPoints;
        private final int[] yPoints;
        private final int nPoints;

        public DrawPolylineRecord(final int[] xPoints, final int[] yPoints, final int nPoints) {
            this.xPoints = xPoints;
            this.yPoints = yPoints;
            this.nPoints = nPoints;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawPolyline(xPoints, yPoints, nPoints);
        }
    }

    /**
     * Holds the caller's point arrays by reference for drawPolygon.
     */
    private static final class DrawPolygonArraysRecord implements Record {

        private final int[] xPoints;
        private final int[] yPoints;
        private final int nPoints;

        public DrawPolygonArraysRecord(final int[] xPoints, final int[] yPoints, final int nPoints) {
            this.xPoints = xPoints;
            this.yPoints = yPoints;
            this.nPoints = nPoints;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawPolygon(xPoints, yPoints, nPoints);
        }
    }

    /**
     * Holds the Polygon rebuilt in drawPolygon(Polygon).
     */
    private static final class DrawPolygonRecord implements Record {

        private final Polygon polygon;

        public DrawPolygonRecord(final Polygon polygon) {
            this.polygon = polygon;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawPolygon(polygon);
        }
    }

    /**
     * Replays drawOval with the captured bounding box.
     */
    private static final class DrawOvalRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public DrawOvalRecord(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawOval(x, y, width, height);
        }
    }

    /**
     * Replays drawLine between the two captured end points.
     */
    private static final class DrawLineRecord implements Record {

        private final int x1;
        private final int y1;
        private final int x2;
        private final int y2;

        public DrawLineRecord(final int x1, final int y1, final int x2, final int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawLine(x1, y1, x2, y2);
        }
    }

    /**
     * The image field always holds the BufferedImage snapshot, typed as Image only to match the
     * drawImage overload it replays.
     */
    private static final class DrawImageScaledBackgroundRecord implements Record {

        private final Image image;
        private final int dx1;
        private final int dy1;
        private final int dx2;
        private final int dy2;
        private final int sx1;
        private final int sy1;
        private final int sx2;
        private final int sy2;
        private final Color bgcolor;
        private final ImageObserver observer;

        public DrawImageScaledBackgroundRecord(final Image image, final int dx1, final int dy1, final int dx2, final int dy2,
                final int sx1, final int sy1, final int sx2, final int sy2, final Color bgcolor, final ImageObserver observer) {
            this.image = image;
            this.dx1 = dx1;
            this.dy1 = dy1;
            this.dx2 = dx2;
            this.dy2 = dy2;
            this.sx1 = sx1;
            this.sy1 = sy1;
            this.sx2 = sx2;
            this.sy2 = sy2;
            this.bgcolor = bgcolor;
            this.observer = observer;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
        }
    }

    /**
     * Scaled copy of the snapshot without a background color.
     */
    private static final class DrawImageScaledRecord implements Record {

        private final Image image;
        private final int dx1;
        private final int dy1;
        private final int dx2;
        private final int dy2;
        private final int sx1;
        private final int sy1;
        private final int sx2;
        private final int sy2;
        private final ImageObserver observer;

        public DrawImageScaledRecord(final Image image, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1,
                final int sy1, final int sx2, final int sy2, final ImageObserver observer) {
            this.image = image;
            this.dx1 = dx1;
            this.dy1 = dy1;
            this.dx2 = dx2;
            this.dy2 = dy2;
            this.sx1 = sx1;
            this.sy1 = sy1;
            this.sx2 = sx2;
            this.sy2 = sy2;
            this.observer = observer;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
        }
    }

    /**
     * Sized draw of the snapshot with a background color.
     */
    private static final class DrawImageSizedBackgroundRecord implements Record {

        private final Image image;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final Color bgcolor;
        private final ImageObserver observer;

        public DrawImageSizedBackgroundRecord(final Image image, final int x, final int y, final int width, final int height,
                final Color bgcolor, final ImageObserver observer) {
            this.image = image;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.bgcolor = bgcolor;
            this.observer = observer;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, x, y, width, height, bgcolor, observer);
        }
    }

    /**
     * Sized draw of the snapshot. The target does the scaling.
     */
    private static final class DrawImageSizedRecord implements Record {

        private final Image image;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final ImageObserver observer;

        public DrawImageSizedRecord(final Image image, final int x, final int y, final int width, final int height,
                final ImageObserver observer) {
            this.image = image;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.observer = observer;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, x, y, width, height, observer);
        }
    }

    /**
     * Unscaled draw of the snapshot with a background color.
     */
    private static final class DrawImageBackgroundRecord implements Record {

        private final Image image;
        private final int x;
        private final int y;
        private final Color bgcolor;
        private final ImageObserver observer;

        public DrawImageBackgroundRecord(final Image image, final int x, final int y, final Color bgcolor,
                final ImageObserver observer) {
            this.image = image;
            this.x = x;
            this.y = y;
            this.bgcolor = bgcolor;
            this.observer = observer;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, x, y, bgcolor, observer);
        }
    }

    /**
     * Unscaled draw of the snapshot at x,y.
     */
    private static final class DrawImageAtRecord implements Record {

        private final Image image;
        private final int x;
        private final int y;
        private final ImageObserver observer;

        public DrawImageAtRecord(final Image image, final int x, final int y, final ImageObserver observer) {
            this.image = image;
            this.x = x;
            this.y = y;
            this.observer = observer;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, x, y, observer);
        }
    }

    /**
     * The only image record typed as BufferedImage, because the op overload of drawImage requires
     * one.
     */
    private static final class DrawImageOpRecord implements Record {

        private final BufferedImage image;
        private final BufferedImageOp op;
        private final int x;
        private final int y;

        public DrawImageOpRecord(final BufferedImage image, final BufferedImageOp op, final int x, final int y) {
            this.image = image;
            this.op = op;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, op, x, y);
        }
    }

    /**
     * Holds the snapshot, the copied transform and the caller's observer for the transform
     * overload.
     */
    private static final class DrawImageTransformRecord implements Record {

        private final Image image;
        private final AffineTransform transform;
        private final ImageObserver observer;

        public DrawImageTransformRecord(final Image image, final AffineTransform transform, final ImageObserver observer) {
            this.image = image;
            this.transform = transform;
            this.observer = observer;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawImage(image, transform, observer);
        }
    }

    /**
     * Holds the caller's glyph vector by reference. It is drawn at x,y with the target's state at
     * replay.
     */
    private static final class DrawGlyphVectorRecord implements Record {

        private final GlyphVector glyphVector;
        private final float x;
        private final float y;

        public DrawGlyphVectorRecord(final GlyphVector glyphVector, final float x, final float y) {
            this.glyphVector = glyphVector;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawGlyphVector(glyphVector, x, y);
        }
    }

    /**
     * Holds the caller's char array by reference, with offset and length applied at replay.
     */
    private static final class DrawCharsRecord implements Record {

        private final char[] data;
        private final int offset;
        private final int length;
        private final int x;
        private final int y;

        public DrawCharsRecord(final char[] data, final int offset, final int length, final int x, final int y) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawChars(data, offset, length, x, y);
        }
    }

    /**
     * Holds the caller's byte array by reference, with offset and length applied at replay.
     */
    private static final class DrawBytesRecord implements Record {

        private final byte[] data;
        private final int offset;
        private final int length;
        private final int x;
        private final int y;

        public DrawBytesRecord(final byte[] data, final int offset, final int length, final int x, final int y) {
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.x = x;
            this.y = y;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawBytes(data, offset, length, x, y);
        }
    }

    /**
     * Replays drawArc. The angles are passed through unchanged.
     */
    private static final class DrawArcRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int startAngle;
        private final int arcAngle;

        public DrawArcRecord(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.startAngle = startAngle;
            this.arcAngle = arcAngle;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    /**
     * Replays draw3DRect, whose shading comes from the target's color at replay.
     */
    private static final class Draw3DRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final boolean raised;

        public Draw3DRectRecord(final int x, final int y, final int width, final int height, final boolean raised) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.raised = raised;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.draw3DRect(x, y, width, height, raised);
        }
    }

    /**
     * Holds the Path2D copy made in draw(Shape).
     */
    private static final class DrawRecord implements Record {

        private final Shape shape;

        public DrawRecord(final Shape shape) {
            this.shape = shape;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.draw(shape);
        }
    }

    /**
     * Carries no arguments. Replaying it disposes the target at this point in the sequence.
     */
    private static final class DisposeRecord implements Record {

        public DisposeRecord() {
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.dispose();
        }
    }

    /***
     * Replays a copyArea call with the recorded area and offsets.
     */
    private static final class CopyAreaRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int dx;
        private final int dy;

        public CopyAreaRecord(final int x, final int y, final int width, final int height, final int dx, final int dy) {

            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            // Operates on the target's pixels as playback has left them so far.
            graphics.copyArea(x, y, width, height, dx, dy);
        }
    }

    /**
     * Composite kept by reference and set on the target at replay.
     */
    private static final class SetCompositeRecord implements Record {

        private final Composite composite;

        public SetCompositeRecord(final Composite composite) {
            this.composite = composite;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setComposite(composite);
        }
    }

    /**
     * Replays setColor. Color objects are immutable, so holding the reference is enough.
     */
    private static final class SetColorRecord implements Record {

        private final Color color;

        public SetColorRecord(final Color color) {
            this.color = color;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setColor(color);
        }
    }

    /**
     * Replays clipRect directly, intersecting with the target's current clip.
     */
    private static final class ClipRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public ClipRectRecord(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;

            this.width = width;
            this.height = height;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.clipRect(x, y, width, height);
        }
    }

    /**
     * Replays clip with the Path2D copy, intersecting with the target's current clip.
     */
    private static final class ClipRecord implements Record {

        private final Shape shape;

        public ClipRecord(final Shape shape) {
            this.shape = shape;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.clip(shape);
        }
    }

    /**
     * An inner class, because replay reads clipIndex, clipStack, transformStack, playbackTransform
     * and playbackClip from the enclosing recorder.
     */
    private final class SetClipRecord implements Record {

        private final Shape clipShape;

        public SetClipRecord(final Shape clipShape) {
			this.clipShape = clipShape;
        }

        @Override
        public final void play(final Graphics2D graphics) {
        	// Starts from the recorded user-space shape. Null skips the subtraction below and, on
        	// the target, removes the clip before the starting clip is applied again.
        	Shape shape = clipShape;
        	// Subtraction runs only when at least one clear region is still active (clipIndex of 0
        	// or more) and there is a shape to subtract from.
        	if (clipIndex > -1 && shape != null) {
                Area area = new Area(shape);
                // a subtracted region must also obey the net effects of the current transform
                // of the playback graphics instance.
                for (int index = clipIndex; index > -1; index--) {
					// Walks from the oldest still-active region (clipIndex) down to the newest
					// (index 0). Subtracting one region after another removes their union, so the
					// walking order does not change the result.
					Shape clipShape = clipStack.get(index);
					// First step: from the user space in force at addClearClip to recorder device
					// space.
					clipShape = transformStack.get(index).createTransformedShape(clipShape);
					// Second step: into the target's device space through its starting transform.
					clipShape = playbackTransform.createTransformedShape(clipShape);
					try {
						// Last step: into the target's current user space, the space setClip
						// expects, because replayed transform records may have changed it. If the
						// inverse fails, the region stays in device space.
						clipShape = graphics.getTransform().createInverse().createTransformedShape(clipShape);
					} catch (Exception acceptable) {
						// a non-invertible transform keeps the shape in playback space
					}
        			// Removing the region means later drawing under this clip cannot touch it.
        			area.subtract(new Area(clipShape));
                }
                // An Area is a Shape, so the reduced region goes straight to setClip.
                shape = area;
            }
        	// setClip replaces the target's clip outright, so on its own it could reach beyond the
        	// clip the target had when playback began.
        	graphics.setClip(shape);
        	// Narrows the result back to that starting clip. Example: the target starts with
        	// device clip 0,0,100,100 and the recording calls setClip(-50,-50,400,400) under
        	// identity. The target's clip ends as 0,0,100,100.
        	if (playbackClip != null) {
        		try {
	        		// A copy, since Area.transform changes the area in place and playbackClip is
	        		// reused by every SetClipRecord in the playback.
	        		Area area = new Area(playbackClip);
	    			// From device space back to the target's current user space. A non-invertible
	    			// transform throws, and the intersection is skipped.
	    			area.transform(graphics.getTransform().createInverse());
	    			graphics.clip(area);
        		} catch (Exception acceptable) {
        			// if transforms not set correctly, fail silently
        		}
        	}
        }
    }

    /**
     * Replays clearRect with the target's background color at replay time.
     */
    private static final class ClearRectRecord implements Record {

        private final int x;
        private final int y;
        private final int width;
        private final int height;

        public ClearRectRecord(final int x, final int y, final int width, final int height) {
            this.x = x;
            this.y = y;

            this.width = width;
            this.height = height;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.clearRect(x, y, width, height);
        }
    }

    /**
     * Replays setBackground, which affects later replayed clearRect records.
     */
    private static final class SetBackgroundRecord implements Record {

        private final Color color;

        public SetBackgroundRecord(final Color color) {
            this.color = color;
        }

        @Override
        public final void play(final Graphics2D graphics) {
            graphics.setBackground(color);
        }
    }

    /**
     * One replay step. Each implementation passes its captured arguments to the matching
     * Graphics2D call on the target, or adjusts playback state.
     */
    private interface Record {
        void play(Graphics2D graphics);
    }

    /**
     * A marker that draws nothing. Replaying it drops the oldest still-active clear region from
     * every setClip replayed after it.
     */
    private final class ClearClip implements Record {
    	
    	@Override
    	public void play(Graphics2D graphics) {
    		// Moves clipIndex from the oldest entry toward index 0. Markers are replayed in the
    		// order regions were added, while clipStack grows at the front, so each decrement
    		// drops exactly that marker's own region.
    		clipIndex--;
    	}
    }
    
}
