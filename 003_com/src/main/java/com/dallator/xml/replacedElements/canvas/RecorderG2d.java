/*
 * Records Graphics2D calls as a list of replayable records and later replays them, in order, onto
 * another Graphics2D. Each overridden drawing or state method wraps its arguments in a small
 * Record object and appends it to one shared list; shapes, transforms and most images are copied
 * at that moment. The recorder itself tracks only the transform, the clip and the rendering hints,
 * so those getters answer, while most other getters return null. playBack first captures the
 * target's transform and clip: replayed setTransform calls are made relative to that transform,
 * and replayed setClip calls are kept inside that clip. Areas given to addClearClip are cut out of
 * clips set by setClip records that replay before the matching marker.
 */
package com.dallator.xml.replacedElements.canvas;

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
 * Use is record first, then playBack as often as needed; each playBack reruns the whole list from
 * the start and resets the clip-clearing index, so records are not consumed by replay.
 */
public class RecorderG2d extends Graphics2D {

   /**
    * One recorded call, whose play repeats it on the target. Static nested records see only their
    * own fields, while the three inner non-static records (ClearClip, SetClipShapeRecord,
    * SetTransformRecord) also read the recorder's playback state.
    */
   private static interface Record {
      void play(Graphics2D g2d);
   }

   /**
    * Calls in the order they were made; playBack walks it front to back, so state changes stay
    * before the draws they affect. Only clearFully removes entries.
    */
   private final LinkedList<Record>      records         = new LinkedList<Record>();

   /**
    * Areas passed to addClearClip, newest first because addClearClip uses addFirst; index i pairs
    * with index i of clipTransforms. Each area is in the recorder's user space as it was when the
    * area was added.
    */
   private LinkedList<Area>              clipAreas       = new LinkedList<Area>();
   /**
    * Copy of the recorder transform at the time the matching area was added, used to move that
    * area into recorder device space.
    */
   private LinkedList<AffineTransform>   clipTransforms  = new LinkedList<AffineTransform>();
   /**
    * Highest clipAreas index still subtracted during playback, with -1 meaning none. playBack sets
    * it to size - 1 and each ClearClip record lowers it by one, so the oldest area drops out
    * first.
    */
   private int                           clipIndex       = -1;

   /**
    * Marker for one addClearClip call. Trace with two calls, A then B: clipAreas is [B, A] and
    * clipIndex starts at 1. setClip records before the first marker lose A and B, those between
    * the markers lose only B (index 0), and those after the second marker lose nothing.
    */
   private final class ClearClip implements Record {

      public void play(final Graphics2D g2d) {
         clipIndex--;
      }
   }

   /**
    * The area is stored as passed, while the transform is copied so later rotate or translate
    * calls do not move it. Nothing is drawn here; the effect shows only when setClip records are
    * replayed.
    */
   public void addClearClip(final Area clipArea) {
      clipAreas.addFirst(clipArea);
      clipTransforms.addFirst(new AffineTransform(transform));
      records.add(new ClearClip());
   }

   /**
    * Drops every recorded call and cleared area. The current transform and clip are recorded
    * again, so that later calls draw as before.
    */
   public void clearFully() {
      // Read before anything is cleared, since getClip maps the tracked device-space clip back
      // through the current transform, which is still intact at this point.
      final Shape currentClip = getClip();
      records.clear();
      clipAreas.clear();
      clipTransforms.clear();
      // This becomes the first record, so every playback starts from the same matrix that later
      // calls are made under. The tracked transform keeps its value because setTransform copies
      // the same matrix back into it.
      setTransform(new AffineTransform(transform));
      // With no clip set, no clip is recorded and playback runs under the target's own clip.
      // Rendering hints, colour, font and stroke are not recorded again here, so after this call
      // playback uses whatever the target already has for them.
      if (currentClip != null) {
         setClip(currentClip);
      }
   }

   /**
    * Target transform captured at the start of playBack. SetTransformRecord prefixes it, and
    * SetClipShapeRecord uses it to bring cleared areas into device space. It is null until the
    * first playBack.
    */
   private AffineTransform playbackTransform = null;
   /**
    * The target's starting clip in device space, or null when the target had none; every replayed
    * setClip is narrowed back to it.
    */
   private Area             playbackClip     = null;

   public final void playBack(final Graphics2D g2d) {

      // Resetting here makes each playback start with all cleared areas active, which is what lets
      // one recording be replayed more than once.
      clipIndex = clipAreas.size() - 1;

      // Copied because the target's transform changes as records replay, while this base has to
      // stay fixed for the whole pass.
      playbackTransform = g2d.getTransform() == null ? new AffineTransform() : new AffineTransform(g2d.getTransform());
      // getClip is in the target's user space, and applying its transform gives device space,
      // which stays valid while replayed records change the target transform. Example: a target
      // translated by (10,0) with clip 0,0,50,50 gives the device area 10,0,50,50.
      playbackClip = g2d.getClip() == null ? null : new Area(g2d.getClip()).createTransformedArea(playbackTransform);

      // Each record acts on the target's current state, so the order matters: a SetColorRecord
      // replayed after a FillRectRecord does not colour that fill.
      for (final Record record : records) {
         record.play(g2d);
      }
   }

   /**
    * Reads the hints a fresh image graphics starts with, so the tracked hints begin with what a
    * real context reports. Any exception is swallowed, and an empty hint map is used instead.
    */
   private static final RenderingHints createDefaultHints() {
      RenderingHints hints = null;
      try {
         // The image's pixels are never used; only its graphics context is needed, and that
         // context is disposed right after its hints are read.
         final Graphics2D scratch = (Graphics2D) new BufferedImage(8, 8, BufferedImage.TYPE_4BYTE_ABGR).getGraphics();
         // Cloned so the hint map stays usable after the scratch context is disposed.
         hints = (RenderingHints) scratch.getRenderingHints().clone();
         scratch.dispose();
      }
      catch (final Exception e) {
      }
      if (hints == null) {
         hints = new RenderingHints(null);
      }
      return hints;
   }

   /**
    * Built once when the class loads; each recorder clones it, so changing one recorder's hints
    * never reaches another.
    */
   private static final RenderingHints DEFAULT_HINTS    = createDefaultHints();

   /**
    * The recorder's current transform, changed in place by every transform method alongside its
    * record; the object is never replaced, so references to it stay valid.
    */
   private final AffineTransform       transform        = new AffineTransform();
   /**
    * Current clip in recorder device space, already multiplied by the transform, or null for none;
    * getClip maps it back. Holding it in device space keeps it fixed when the transform changes
    * later, as a real context does.
    */
   private Area                        clip             = null;
   /**
    * Tracked hints, kept only so getRenderingHint and getRenderingHints can answer; the target
    * receives hints solely through the recorded calls.
    */
   private final RenderingHints        hints            = (RenderingHints) DEFAULT_HINTS.clone();

   /**
    * Images are drawn into a new ARGB buffer when the call is recorded, so the recording keeps
    * their pixels even if the source image changes later. An image whose size is not yet known
    * reports -1; no buffer is made for it, and null is returned.
    */
   private static final BufferedImage toBufferedImage(final Image image) {
      if (image.getWidth(null) < 0 || image.getHeight(null) < 0) {
         return null;
      }
      // TYPE_4BYTE_ABGR keeps an alpha channel, so transparent pixels stay transparent when the
      // copy is replayed.
      final BufferedImage buffer = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
      final Graphics g = buffer.getGraphics();
      // The result of drawImage is not checked; the buffer holds whatever the source image yields
      // at this moment.
      g.drawImage(image, 0, 0, null);
      g.dispose();
      return buffer;
   }

   @Override
   public void setBackground(final Color color) {
      // Only recorded; the background is not tracked, so getBackground below still returns null
      // after this call.
      records.add(new SetBackgroundRecord(color));
   }

   private final static class SetBackgroundRecord implements Record {
      private final Color color;

      public SetBackgroundRecord(final Color color) {
         this.color = color;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setBackground(color);
      }
   }

   @Override
   public Color getBackground() {
      return null;
   }

   @Override
   public void clearRect(final int x, final int y, final int width, final int height) {
      // Replayed with the target's state at that point, so the area is cleared with the target's
      // background and transform as they are then, not as they are now.
      records.add(new ClearRectRecord(x, y, width, height));
   }

   private final static class ClearRectRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.clearRect(x, y, width, height);
      }
   }

   /**
    * An inner class because play reads clipIndex, clipAreas, clipTransforms, playbackTransform and
    * playbackClip, all of which belong to the recorder.
    */
   private final class SetClipShapeRecord implements Record {
      private final Shape clip;

      public SetClipShapeRecord(final Shape clip) {
         this.clip = clip;
      }

      public final void play(final Graphics2D g2d) {
         Shape newClip = clip;
         // Cleared areas are subtracted only while some are still active and a clip is actually
         // being set; a recorded setClip(null) replays without them.
         if (clipIndex > -1 && clip != null) {
            // cut out the cleared clip areas that are still active
            newClip = new Area(clip);
            // Walks from the oldest active area (highest index) down to the newest; the
            // subtraction order does not change the resulting area.
            for (int i = clipIndex; i > -1; i--) {
               final Area clipArea = clipAreas.get(i);
               // Chain of spaces: the area's own user space, then recorder device space through
               // the transform saved with it, then target device space through playbackTransform,
               // then back into the target's current user space, where newClip lives. Example:
               // area 0,0,10,10 added under scale(2,2), a base of translate(5,5) and a current
               // target transform equal to the base give the device area 5,5,20,20 and the user
               // area 0,0,20,20.
               Shape shape = clipArea;
               shape = clipTransforms.get(i).createTransformedShape(shape);
               shape = playbackTransform.createTransformedShape(shape);
               // If the current target transform cannot be inverted, the exception is swallowed
               // and the shape is subtracted while still in target device space.
               try {
                  shape = g2d.getTransform().createInverse().createTransformedShape(shape);
               }
               catch (final Exception ex) {
               }
               ((Area) newClip).subtract(new Area(shape));
            }
         }
         // Replaces the target's clip outright, as Graphics2D.setClip does, which can reach past
         // the clip the target had before playback; the next step narrows it back.
         g2d.setClip(newClip);
         // Example: the target began with device clip 0,0,50,50 and the identity transform; a
         // recorded setClip(0,0,100,100) first sets the 100 square, then clip() cuts it down to
         // 0,0,50,50.
         if (playbackClip != null) {
            // playbackClip is in device space, so it is moved into the current user space before
            // clip(), which takes user coordinates. If the inverse fails, this narrowing is
            // skipped for this record.
            try {
               final Area area = new Area(playbackClip);
               area.transform(g2d.getTransform().createInverse());
               g2d.clip(area);
            }
            catch (final Exception ex) {
            }
         }
      }
   }

   @Override
   public void setClip(final Shape clip) {
      // Copied into a Path2D so later changes to the caller's shape do not alter the recording; a
      // null clip is recorded as null and clears the tracked clip.
      final Shape shape = clip == null ? null : new Path2D.Double(clip);
      records.add(new SetClipShapeRecord(shape));
      // Stored in device space: under scale(2,2), setClip(0,0,10,10) stores 0,0,20,20.
      this.clip = shape == null ? null : new Area(shape).createTransformedArea(transform);
   }

   @Override
   public void setClip(final int x, final int y, final int width, final int height) {
      // Delegates, so the rectangle is recorded and tracked along the same path as any other
      // shape.
      setClip(new Rectangle(x, y, width, height));
   }

   @Override
   public Shape getClip() {
      if (clip == null) {
         return null;
      }
      // Copied so the caller can change the returned area without touching the tracked clip.
      Area shape = new Area(clip);
      try {
         // Maps the clip back into current user space. If the transform changed after the clip was
         // set, for example translate(5,0) after a clip of 0,0,10,10 under identity, the result is
         // -5,0,10,10. If the transform cannot be inverted, the device-space copy is returned.
         shape = shape.createTransformedArea(transform.createInverse());
      }
      catch (final Exception ex) {
      }
      return shape;
   }

   /**
    * Replayed as a plain intersection with the target's current clip. Unlike SetClipShapeRecord it
    * does not subtract cleared areas or reapply the starting clip, since an intersection can only
    * narrow the clip.
    */
   private final static class ClipShapeRecord implements Record {
      private final Shape shape;

      public ClipShapeRecord(final Shape shape) {
         this.shape = shape;
      }

      public final void play(final Graphics2D g2d) {
         g2d.clip(shape);
      }
   }

   @Override
   public void clip(final Shape shape) {
      // Copied into a Path2D, as in setClip, so the record and the tracked clip do not depend on
      // the caller's shape object.
      final Shape path = new Path2D.Double(shape);
      records.add(new ClipShapeRecord(path));
      final Area area = new Area(path);
      // Moved into device space before it is combined, so it intersects correctly with a clip that
      // was set under a different transform.
      area.transform(transform);
      // With no clip yet, the new area becomes the clip; otherwise the tracked Area is intersected
      // in place. Example: a clip of 0,0,10,10 followed by a clip of 5,5,10,10 leaves 5,5,5,5.
      if (clip == null) {
         clip = area;
      }
      else {
         clip.intersect(area);
      }
   }

   @Override
   public Rectangle getClipBounds() {
      // Bounds are not derived from the tracked clip; all three bounds queries return null, even
      // when getClip has a value.
      return null;
   }

   @Override
   public Rectangle getClipBounds(final Rectangle r) {
      return null;
   }

   @Override
   public Rectangle getClipRect() {
      return null;
   }

   private final static class ClipRectRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.clipRect(x, y, width, height);
      }
   }

   @Override
   public void clipRect(final int x, final int y, final int width, final int height) {
      records.add(new ClipRectRecord(x, y, width, height));
      // The same device-space intersection as clip(Shape); the record keeps only the four ints and
      // replays them through the target's clipRect.
      final Area region = new Area(new Rectangle2D.Double(x, y, width, height));
      region.transform(transform);
      if (clip == null) {
         clip = region;
      }
      else {
         clip.intersect(region);
      }
   }

   private final static class SetColorRecord implements Record {
      private final Color color;

      public SetColorRecord(final Color color) {
         this.color = color;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setColor(color);
      }
   }

   @Override
   public void setColor(final Color color) {
      // The colour is only recorded; getColor returns null, so code that reads the colour back
      // gets nothing from this recorder.
      records.add(new SetColorRecord(color));
   }

   @Override
   public Color getColor() {
      return null;
   }

   private final static class SetCompositeRecord implements Record {
      private final Composite composite;

      public SetCompositeRecord(final Composite composite) {
         this.composite = composite;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setComposite(composite);
      }
   }

   @Override
   public void setComposite(final Composite comp) {
      // The composite is passed through to the target at its point in the sequence and is not
      // tracked, so getComposite returns null.
      records.add(new SetCompositeRecord(comp));
   }

   @Override
   public Composite getComposite() {
      return null;
   }

   private final static class CopyAreaRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.copyArea(x, y, width, height, dx, dy);
      }
   }

   @Override
   public void copyArea(final int x, final int y, final int width, final int height, final int dx, final int dy) {
      // Replayed against the target's pixels at that moment, so it copies what the target held
      // before playback plus whatever earlier records have drawn.
      records.add(new CopyAreaRecord(x, y, width, height, dx, dy));
   }

   @Override
   public Graphics create() {
      // No child context is made; callers of either create overload receive null.
      return null;
   }

   @Override
   public Graphics create(final int x, final int y, final int width, final int height) {
      return null;
   }

   @Override
   public GraphicsConfiguration getDeviceConfiguration() {
      return null;
   }

   private final static class DisposeRecord implements Record {
      public final void play(final Graphics2D g2d) {
         g2d.dispose();
      }
   }

   @Override
   public void dispose() {
      // Not acted on here, and the recorder keeps accepting calls. Replaying this record calls
      // dispose on the target at this point in the sequence.
      records.add(new DisposeRecord());
   }

   private final static class DrawShapeRecord implements Record {
      private final Shape shape;

      public DrawShapeRecord(final Shape shape) {
         this.shape = shape;
      }

      public final void play(final Graphics2D g2d) {
         g2d.draw(shape);
      }
   }

   @Override
   public void draw(Shape shape) {
      // The Path2D copy fixes the outline now, so the caller may reuse or change its shape
      // afterwards without affecting the record.
      shape = new Path2D.Double(shape);
      records.add(new DrawShapeRecord(shape));
   }

   private final static class Draw3DRectRecord implements Record {
      private final int     x;
      private final int     y;
      private final int     width;
      private final int     height;
      private final boolean raised;

      public Draw3DRectRecord(final int x, final int y, final int width, final int height, final boolean raised) {
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.raised = raised;
      }

      public final void play(final Graphics2D g2d) {
         g2d.draw3DRect(x, y, width, height, raised);
      }
   }

   @Override
   public void draw3DRect(final int x, final int y, final int width, final int height, final boolean raised) {
      records.add(new Draw3DRectRecord(x, y, width, height, raised));
   }

   private final static class DrawArcRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.drawArc(x, y, width, height, startAngle, arcAngle);
      }
   }

   @Override
   public void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
      records.add(new DrawArcRecord(x, y, width, height, startAngle, arcAngle));
   }

   private final static class DrawBytesRecord implements Record {
      private final byte[] bytes;
      private final int    offset;
      private final int    length;
      private final int    x;
      private final int    y;

      public DrawBytesRecord(final byte[] bytes, final int offset, final int length, final int x, final int y) {
         // The array is held as passed, not copied, so its contents at playback time are what get
         // drawn.
         this.bytes = bytes;
         this.offset = offset;
         this.length = length;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawBytes(bytes, offset, length, x, y);
      }
   }

   @Override
   public void drawBytes(final byte[] data, final int offset, final int length, final int x, final int y) {
      records.add(new DrawBytesRecord(data, offset, length, x, y));
   }

   private final static class DrawCharsRecord implements Record {
      private final char[] data;
      private final int    offset;
      private final int    length;
      private final int    x;
      private final int    y;

      public DrawCharsRecord(final char[] data, final int offset, final int length, final int x, final int y) {
         this.data = data;
         this.offset = offset;
         this.length = length;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawChars(data, offset, length, x, y);
      }
   }

   @Override
   public void drawChars(final char[] data, final int offset, final int length, final int x, final int y) {
      records.add(new DrawCharsRecord(data, offset, length, x, y));
   }

   private final static class DrawGlyphVectorRecord implements Record {
      private final GlyphVector vector;
      private final float       x;
      private final float       y;

      public DrawGlyphVectorRecord(final GlyphVector vector, final float x, final float y) {
         this.vector = vector;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawGlyphVector(vector, x, y);
      }
   }

   @Override
   public void drawGlyphVector(final GlyphVector vector, final float x, final float y) {
      records.add(new DrawGlyphVectorRecord(vector, x, y));
   }

   private final static class DrawImageTransformRecord implements Record {
      private final Image           image;
      private final AffineTransform transform;
      private final ImageObserver   observer;

      public DrawImageTransformRecord(final Image image, final AffineTransform transform, final ImageObserver observer) {
         this.image = image;
         this.transform = transform;
         this.observer = observer;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, transform, observer);
      }
   }

   @Override
   public boolean drawImage(Image image, final AffineTransform transform, final ImageObserver observer) {
      // A pixel snapshot is recorded in place of the caller's image. If the image size is not
      // known yet, nothing is recorded and false is returned.
      image = toBufferedImage(image);
      if (image == null) {
         return false;
      }
      // Copied so later changes to the caller's AffineTransform do not move the recorded image.
      final AffineTransform saved = new AffineTransform(transform);
      records.add(new DrawImageTransformRecord(image, saved, observer));
      return true;
   }

   private final static class DrawImageOpRecord implements Record {
      private final BufferedImage image;
      private final BufferedImageOp op;
      private final int            x;
      private final int            y;

      public DrawImageOpRecord(final BufferedImage image, final BufferedImageOp op, final int x, final int y) {
         this.image = image;
         this.op = op;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, op, x, y);
      }
   }

   @Override
   public void drawImage(BufferedImage image, final BufferedImageOp op, final int x, final int y) {
      // A BufferedImage reports its size directly, so a copy is made here; the op is stored as
      // passed and applied at playback.
      image = toBufferedImage(image);
      records.add(new DrawImageOpRecord(image, op, x, y));
   }

   private final static class DrawImagePositionRecord implements Record {
      private final Image         image;
      private final int           x;
      private final int           y;
      private final ImageObserver observer;

      public DrawImagePositionRecord(final Image image, final int x, final int y, final ImageObserver observer) {
         this.image = image;
         this.x = x;
         this.y = y;
         this.observer = observer;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, x, y, observer);
      }
   }

   @Override
   public boolean drawImage(Image image, final int x, final int y, final ImageObserver observer) {
      // The same snapshot rule as the other Image overloads: an image of known size is recorded as
      // a copy, and one of unknown size is skipped with false.
      image = toBufferedImage(image);
      if (image == null) {
         return false;
      }
      records.add(new DrawImagePositionRecord(image, x, y, observer));
      return true;
   }

   private final static class DrawImagePositionBgRecord implements Record {
      private final Image         image;
      private final int           x;
      private final int           y;
      private final Color         bgcolor;
      private final ImageObserver observer;

      public DrawImagePositionBgRecord(final Image image, final int x, final int y, final Color bgcolor, final ImageObserver observer) {
         this.image = image;
         this.x = x;
         this.y = y;
         this.bgcolor = bgcolor;
         this.observer = observer;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, x, y, bgcolor, observer);
      }
   }

   @Override
   public boolean drawImage(Image image, final int x, final int y, final Color bgcolor, final ImageObserver observer) {
      image = toBufferedImage(image);
      if (image == null) {
         return false;
      }
      records.add(new DrawImagePositionBgRecord(image, x, y, bgcolor, observer));
      return true;
   }

   private final static class DrawImageRectRecord implements Record {
      private final Image         image;
      private final int           x;
      private final int           y;
      private final int           width;
      private final int           height;
      private final ImageObserver observer;

      public DrawImageRectRecord(final Image image, final int x, final int y, final int width, final int height, final ImageObserver observer) {
         this.image = image;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.observer = observer;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, x, y, width, height, observer);
      }
   }

   @Override
   public boolean drawImage(Image image, final int x, final int y, final int width, final int height, final ImageObserver observer) {
      image = toBufferedImage(image);
      if (image == null) {
         return false;
      }
      records.add(new DrawImageRectRecord(image, x, y, width, height, observer));
      return true;
   }

   private final static class DrawImageRectBgRecord implements Record {
      private final Image         image;
      private final int           x;
      private final int           y;
      private final int           width;
      private final int           height;
      private final Color         bgcolor;
      private final ImageObserver observer;

      public DrawImageRectBgRecord(final Image image, final int x, final int y, final int width, final int height, final Color bgcolor, final ImageObserver observer) {
         this.image = image;
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.bgcolor = bgcolor;
         this.observer = observer;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, x, y, width, height, bgcolor, observer);
      }
   }

   @Override
   public boolean drawImage(Image image, final int x, final int y, final int width, final int height, final Color bgcolor, final ImageObserver observer) {
      image = toBufferedImage(image);
      if (image == null) {
         return false;
      }
      records.add(new DrawImageRectBgRecord(image, x, y, width, height, bgcolor, observer));
      return true;
   }

   private final static class DrawImageSourceRectRecord implements Record {
      private final Image         image;
      private final int           dx1;
      private final int           dy1;
      private final int           dx2;
      private final int           dy2;
      private final int           sx1;
      private final int           sy1;
      private final int           sx2;
      private final int           sy2;
      private final ImageObserver observer;

      public DrawImageSourceRectRecord(final Image image, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1, final int sx2, final int sy2, final ImageObserver observer) {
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

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
      }
   }

   /**
    * The source corners now refer to the copied buffer, which has the original's width and height,
    * so they pick out the same pixels as in the original.
    */
   @Override
   public boolean drawImage(Image image, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1, final int sx2, final int sy2, final ImageObserver observer) {
      image = toBufferedImage(image);
      if (image == null) {
         return false;
      }
      records.add(new DrawImageSourceRectRecord(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer));
      return true;
   }

   private final static class DrawImageSourceRectBgRecord implements Record {
      private final Image         image;
      private final int           dx1;
      private final int           dy1;
      private final int           dx2;
      private final int           dy2;
      private final int           sx1;
      private final int           sy1;
      private final int           sx2;
      private final int           sy2;
      private final Color         bgcolor;
      private final ImageObserver observer;

      public DrawImageSourceRectBgRecord(final Image image, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1, final int sx2, final int sy2, final Color bgcolor, final ImageObserver observer) {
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

      public final void play(final Graphics2D g2d) {
         g2d.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
      }
   }

   @Override
   public boolean drawImage(Image image, final int dx1, final int dy1, final int dx2, final int dy2, final int sx1, final int sy1, final int sx2, final int sy2, final Color bgcolor, final ImageObserver observer) {
      image = toBufferedImage(image);
      if (image == null) {
         return false;
      }
      records.add(new DrawImageSourceRectBgRecord(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer));
      return true;
   }

   private final static class DrawLineRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.drawLine(x1, y1, x2, y2);
      }
   }

   @Override
   public void drawLine(final int x1, final int y1, final int x2, final int y2) {
      records.add(new DrawLineRecord(x1, y1, x2, y2));
   }

   private final static class DrawOvalRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.drawOval(x, y, width, height);
      }
   }

   @Override
   public void drawOval(final int x, final int y, final int width, final int height) {
      records.add(new DrawOvalRecord(x, y, width, height));
   }

   private final static class DrawPolygonShapeRecord implements Record {
      private final Polygon shape;

      public DrawPolygonShapeRecord(final Polygon shape) {
         this.shape = shape;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawPolygon(shape);
      }
   }

   @Override
   public void drawPolygon(Polygon shape) {
      // A new Polygon built from the caller's point arrays and count is recorded in place of the
      // caller's object.
      shape = new Polygon(shape.xpoints, shape.ypoints, shape.npoints);
      records.add(new DrawPolygonShapeRecord(shape));
   }

   private final static class DrawPolygonCountRecord implements Record {
      private final int[] xPoints;
      private final int[] yPoints;
      private final int   nPoints;

      public DrawPolygonCountRecord(final int[] xPoints, final int[] yPoints, final int nPoints) {
         this.xPoints = xPoints;
         this.yPoints = yPoints;
         this.nPoints = nPoints;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawPolygon(xPoints, yPoints, nPoints);
      }
   }

   @Override
   public void drawPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
      // The point arrays are stored as passed; the values they hold at playback time are used.
      records.add(new DrawPolygonCountRecord(xPoints, yPoints, nPoints));
   }

   private final static class DrawPolylineRecord implements Record {
      private final int[] xPoints;
      private final int[] yPoints;
      private final int   nPoints;

      public DrawPolylineRecord(final int[] xPoints, final int[] yPoints, final int nPoints) {
         this.xPoints = xPoints;
         this.yPoints = yPoints;
         this.nPoints = nPoints;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawPolyline(xPoints, yPoints, nPoints);
      }
   }

   @Override
   public void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
      records.add(new DrawPolylineRecord(xPoints, yPoints, nPoints));
   }

   private final static class DrawRectRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.drawRect(x, y, width, height);
      }
   }

   @Override
   public void drawRect(final int x, final int y, final int width, final int height) {
      records.add(new DrawRectRecord(x, y, width, height));
   }

   private final static class DrawRenderableImageRecord implements Record {
      private final RenderableImage image;
      private final AffineTransform transform;

      public DrawRenderableImageRecord(final RenderableImage image, final AffineTransform transform) {
         this.image = image;
         this.transform = transform;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawRenderableImage(image, transform);
      }
   }

   @Override
   public void drawRenderableImage(final RenderableImage image, final AffineTransform transform) {
      // Only the transform is copied; the renderable image is stored as passed and is rendered by
      // the target during playback.
      final AffineTransform saved = new AffineTransform(transform);
      records.add(new DrawRenderableImageRecord(image, saved));
   }

   private final static class DrawRenderedImageRecord implements Record {
      private final RenderedImage   image;
      private final AffineTransform transform;

      public DrawRenderedImageRecord(final RenderedImage image, final AffineTransform transform) {
         this.image = image;
         this.transform = transform;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawRenderedImage(image, transform);
      }
   }

   @Override
   public void drawRenderedImage(final RenderedImage image, final AffineTransform transform) {
      // As above, only the transform is copied, and the rendered image is read when the record is
      // replayed.
      final AffineTransform saved = new AffineTransform(transform);
      records.add(new DrawRenderedImageRecord(image, saved));
   }

   private final static class DrawRoundRectRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
      }
   }

   @Override
   public void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
      records.add(new DrawRoundRectRecord(x, y, width, height, arcWidth, arcHeight));
   }

   private final static class DrawStringIteratorIntRecord implements Record {
      private final AttributedCharacterIterator iterator;
      private final int                         x;
      private final int                         y;

      public DrawStringIteratorIntRecord(final AttributedCharacterIterator iterator, final int x, final int y) {
         this.iterator = iterator;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawString(iterator, x, y);
      }
   }

   @Override
   public void drawString(final AttributedCharacterIterator iterator, final int x, final int y) {
      // The iterator is stored as passed and read again by the target during playback.
      records.add(new DrawStringIteratorIntRecord(iterator, x, y));
   }

   private final static class DrawStringIteratorFloatRecord implements Record {
      private final AttributedCharacterIterator iterator;
      private final float                       x;
      private final float                       y;

      public DrawStringIteratorFloatRecord(final AttributedCharacterIterator iterator, final float x, final float y) {
         this.iterator = iterator;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawString(iterator, x, y);
      }
   }

   @Override
   public void drawString(final AttributedCharacterIterator iterator, final float x, final float y) {
      records.add(new DrawStringIteratorFloatRecord(iterator, x, y));
   }

   private final static class DrawStringIntRecord implements Record {
      private final String str;
      private final int    x;
      private final int    y;

      public DrawStringIntRecord(final String str, final int x, final int y) {
         this.str = str;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawString(str, x, y);
      }
   }

   @Override
   public void drawString(final String str, final int x, final int y) {
      // Strings are immutable, so keeping the reference keeps the text exactly as passed.
      records.add(new DrawStringIntRecord(str, x, y));
   }

   private final static class DrawStringFloatRecord implements Record {
      private final String str;
      private final float  x;
      private final float  y;

      public DrawStringFloatRecord(final String str, final float x, final float y) {
         this.str = str;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.drawString(str, x, y);
      }
   }

   @Override
   public void drawString(final String str, final float x, final float y) {
      records.add(new DrawStringFloatRecord(str, x, y));
   }

   private final static class FillShapeRecord implements Record {
      private final Shape shape;

      public FillShapeRecord(final Shape shape) {
         this.shape = shape;
      }

      public final void play(final Graphics2D g2d) {
         g2d.fill(shape);
      }
   }

   @Override
   public void fill(Shape shape) {
      // Copied to a Path2D like draw, so the fill uses the geometry as it was at this call.
      shape = new Path2D.Double(shape);
      records.add(new FillShapeRecord(shape));
   }

   private final static class Fill3DRectRecord implements Record {
      private final int     x;
      private final int     y;
      private final int     width;
      private final int     height;
      private final boolean raised;

      public Fill3DRectRecord(final int x, final int y, final int width, final int height, final boolean raised) {
         this.x = x;
         this.y = y;
         this.width = width;
         this.height = height;
         this.raised = raised;
      }

      public final void play(final Graphics2D g2d) {
         g2d.fill3DRect(x, y, width, height, raised);
      }
   }

   @Override
   public void fill3DRect(final int x, final int y, final int width, final int height, final boolean raised) {
      records.add(new Fill3DRectRecord(x, y, width, height, raised));
   }

   private final static class FillArcRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.fillArc(x, y, width, height, startAngle, arcAngle);
      }
   }

   @Override
   public void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
      records.add(new FillArcRecord(x, y, width, height, startAngle, arcAngle));
   }

   private final static class FillOvalRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.fillOval(x, y, width, height);
      }
   }

   @Override
   public void fillOval(final int x, final int y, final int width, final int height) {
      records.add(new FillOvalRecord(x, y, width, height));
   }

   private final static class FillPolygonShapeRecord implements Record {
      private final Polygon shape;

      public FillPolygonShapeRecord(final Polygon shape) {
         this.shape = shape;
      }

      public final void play(final Graphics2D g2d) {
         g2d.fillPolygon(shape);
      }
   }

   @Override
   public void fillPolygon(Polygon shape) {
      shape = new Polygon(shape.xpoints, shape.ypoints, shape.npoints);
      records.add(new FillPolygonShapeRecord(shape));
   }

   private final static class FillPolygonCountRecord implements Record {
      private final int[] xPoints;
      private final int[] yPoints;
      private final int   nPoints;

      public FillPolygonCountRecord(final int[] xPoints, final int[] yPoints, final int nPoints) {
         this.xPoints = xPoints;
         this.yPoints = yPoints;
         this.nPoints = nPoints;
      }

      public final void play(final Graphics2D g2d) {
         g2d.fillPolygon(xPoints, yPoints, nPoints);
      }
   }

   @Override
   public void fillPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
      records.add(new FillPolygonCountRecord(xPoints, yPoints, nPoints));
   }

   private final static class FillRectRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.fillRect(x, y, width, height);
      }
   }

   @Override
   public void fillRect(final int x, final int y, final int width, final int height) {
      records.add(new FillRectRecord(x, y, width, height));
   }

   private final static class FillRoundRectRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
      }
   }

   @Override
   public void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
      records.add(new FillRoundRectRecord(x, y, width, height, arcWidth, arcHeight));
   }

   private final static class FinalizeRecord implements Record {
      public final void play(final Graphics2D g2d) {
         g2d.finalize();
      }
   }

   @Override
   public void finalize() {
      // Only appends a record; replaying it calls finalize on the target at that point in the
      // sequence.
      records.add(new FinalizeRecord());
   }

   private final static class SetFontRecord implements Record {
      private final Font font;

      public SetFontRecord(final Font font) {
         this.font = font;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setFont(font);
      }
   }

   @Override
   public void setFont(final Font font) {
      // The font is not tracked; getFont, both getFontMetrics overloads and getFontRenderContext
      // return null, so text cannot be measured through this recorder.
      records.add(new SetFontRecord(font));
   }

   @Override
   public Font getFont() {
      return null;
   }

   @Override
   public FontMetrics getFontMetrics() {
      return null;
   }

   @Override
   public FontMetrics getFontMetrics(final Font f) {
      return null;
   }

   @Override
   public FontRenderContext getFontRenderContext() {
      return null;
   }

   private final static class HitRecord implements Record {
      private final Rectangle rect;
      private final Shape     shape;
      private final boolean   onStroke;

      public HitRecord(final Rectangle rect, final Shape shape, final boolean onStroke) {
         this.rect = rect;
         this.shape = shape;
         this.onStroke = onStroke;
      }

      public final void play(final Graphics2D g2d) {
         g2d.hit(rect, shape, onStroke);
      }
   }

   @Override
   public boolean hit(Rectangle rect, Shape shape, final boolean onStroke) {
      // The arguments are copied so the record keeps them as they were at this call. This method
      // always returns true, and the target's answer during playback is discarded.
      rect = new Rectangle(rect);
      shape = new Path2D.Double(shape);
      records.add(new HitRecord(rect, shape, onStroke));
      return true;
   }

   private final static class HitClipRecord implements Record {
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

      public final void play(final Graphics2D g2d) {
         g2d.hitClip(x, y, width, height);
      }
   }

   @Override
   public boolean hitClip(final int x, final int y, final int width, final int height) {
      // Always returns true, so callers never skip a draw because of the clip test.
      records.add(new HitClipRecord(x, y, width, height));
      return true;
   }

   private final static class SetPaintRecord implements Record {
      private final Paint paint;

      public SetPaintRecord(final Paint paint) {
         this.paint = paint;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setPaint(paint);
      }
   }

   @Override
   public void setPaint(final Paint paint) {
      // Passed through to the target at its point in the sequence; the paint is not tracked, so
      // getPaint returns null.
      records.add(new SetPaintRecord(paint));
   }

   @Override
   public Paint getPaint() {
      return null;
   }

   private final static class SetPaintModeRecord implements Record {
      public final void play(final Graphics2D g2d) {
         g2d.setPaintMode();
      }
   }

   @Override
   public void setPaintMode() {
      records.add(new SetPaintModeRecord());
   }

   private final static class SetRenderingHintRecord implements Record {
      private final Key    key;
      private final Object value;

      public SetRenderingHintRecord(final Key key, final Object value) {
         this.key = key;
         this.value = value;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setRenderingHint(key, value);
      }
   }

   @Override
   public void setRenderingHint(final Key hintKey, final Object hintValue) {
      // Recorded for the target and also stored locally, so getRenderingHint can answer before any
      // playback.
      records.add(new SetRenderingHintRecord(hintKey, hintValue));
      hints.put(hintKey, hintValue);
   }

   @Override
   public Object getRenderingHint(final Key hintKey) {
      // Answers from the tracked hints, which start as the scratch-context defaults; a key that
      // was never set and is absent from those defaults gives null.
      return hints.get(hintKey);
   }

   private final static class SetRenderingHintsRecord implements Record {
      private final Map<?, ?> map;

      public SetRenderingHintsRecord(final Map<?, ?> map) {
         this.map = map;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setRenderingHints(map);
      }
   }

   @Override
   public void setRenderingHints(final Map<?, ?> hints) {
      records.add(new SetRenderingHintsRecord(hints));

      // Clears first, so the tracked hints match what setRenderingHints leaves on a real context;
      // the record holds the caller's map as passed.
      this.hints.clear();
      this.hints.putAll(hints);
   }

   @Override
   public RenderingHints getRenderingHints() {
      // This returns a copy, so a caller that changes it does not change the tracked hints.
      return (RenderingHints) hints.clone();
   }

   private final static class AddRenderingHintsRecord implements Record {
      private final Map<?, ?> map;

      public AddRenderingHintsRecord(final Map<?, ?> map) {
         this.map = map;
      }

      public final void play(final Graphics2D g2d) {
         g2d.addRenderingHints(map);
      }
   }

   @Override
   public void addRenderingHints(final Map<?, ?> hints) {
      records.add(new AddRenderingHintsRecord(hints));
      // Merges into the tracked hints; keys not in the map keep their existing values.
      this.hints.putAll(hints);
   }

   private final static class RotateRecord implements Record {
      private final double angle;

      public RotateRecord(final double angle) {
         this.angle = angle;
      }

      public final void play(final Graphics2D g2d) {
         g2d.rotate(angle);
      }
   }

   @Override
   public void rotate(final double theta) {
      records.add(new RotateRecord(theta));
      // Relative operations are recorded as they are and replay on top of whatever transform the
      // target then has, its starting transform included, so no playback base is needed for them.
      transform.rotate(theta);
   }

   private final static class RotatePointRecord implements Record {
      private final double theta;
      private final double x;
      private final double y;

      public RotatePointRecord(final double theta, final double x, final double y) {
         this.theta = theta;
         this.x = x;
         this.y = y;
      }

      public final void play(final Graphics2D g2d) {
         g2d.rotate(theta, x, y);
      }
   }

   @Override
   public void rotate(final double theta, final double x, final double y) {
      records.add(new RotatePointRecord(theta, x, y));
      // The tracked transform follows the same rotation about (x, y), keeping getTransform and the
      // device-space clip arithmetic in step with playback.
      transform.rotate(theta, x, y);
   }

   private final static class ScaleRecord implements Record {
      private final double scaleX;
      private final double scaleY;

      public ScaleRecord(final double scaleX, final double scaleY) {
         this.scaleX = scaleX;
         this.scaleY = scaleY;
      }

      public final void play(final Graphics2D g2d) {
         g2d.scale(scaleX, scaleY);
      }
   }

   @Override
   public void scale(final double scaleX, final double scaleY) {
      records.add(new ScaleRecord(scaleX, scaleY));
      // Tracked in step with the record; a clip set after this call is stored scaled into device
      // space.
      transform.scale(scaleX, scaleY);
   }

   private final static class ShearRecord implements Record {
      private final double shearX;
      private final double shearY;

      public ShearRecord(final double shearX, final double shearY) {
         this.shearX = shearX;
         this.shearY = shearY;
      }

      public final void play(final Graphics2D g2d) {
         g2d.shear(shearX, shearY);
      }
   }

   @Override
   public void shear(final double shearX, final double shearY) {
      records.add(new ShearRecord(shearX, shearY));
      transform.shear(shearX, shearY);
   }

   private final static class SetStrokeRecord implements Record {
      private final Stroke stroke;

      public SetStrokeRecord(final Stroke stroke) {
         this.stroke = stroke;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setStroke(stroke);
      }
   }

   @Override
   public void setStroke(final Stroke stroke) {
      records.add(new SetStrokeRecord(stroke));
   }

   @Override
   public Stroke getStroke() {
      return null;
   }

   @Override
   public String toString() {
      // Shows the class name and the record count, for example RecorderG2d[12].
      return getClass().getSimpleName() + '[' + records.size() + ']';
   }

   /**
    * An inner class because play reads playbackTransform, which playBack sets before any record
    * runs.
    */
   private final class SetTransformRecord implements Record {
      private final AffineTransform transform;

      public SetTransformRecord(final AffineTransform transform) {
         this.transform = transform;
      }

      public final void play(final Graphics2D g2d) {
         // setTransform is absolute, so replaying it unchanged would drop the target's starting
         // transform. Prefixing the base keeps recorded coordinates relative to it: with a base of
         // translate(100,50) and a recorded scale(2,2), the point (1,1) lands at device (102,52).
         final AffineTransform temp = new AffineTransform(playbackTransform);
         temp.concatenate(transform);
         g2d.setTransform(temp);
      }
   }

   @Override
   public void setTransform(final AffineTransform transform) {
      // Copied so a caller that keeps changing its AffineTransform does not alter the record or
      // the tracked transform.
      final AffineTransform saved = new AffineTransform(transform);
      records.add(new SetTransformRecord(saved));
      this.transform.setTransform(saved);
   }

   @Override
   public AffineTransform getTransform() {
      // Returns a copy of the recorder's own transform; changing it does nothing here, and the
      // value never includes any playback base.
      return new AffineTransform(transform);
   }

   private final static class TransformRecord implements Record {
      private final AffineTransform transform;

      public TransformRecord(final AffineTransform transform) {
         this.transform = transform;
      }

      public final void play(final Graphics2D g2d) {
         g2d.transform(transform);
      }
   }

   @Override
   public void transform(final AffineTransform transform) {
      final AffineTransform saved = new AffineTransform(transform);
      records.add(new TransformRecord(saved));
      // concatenate makes the new transform apply to points before the existing one, as
      // Graphics2D.transform does.
      this.transform.concatenate(saved);
   }

   private final static class TranslateIntRecord implements Record {
      private final int tx;
      private final int ty;

      public TranslateIntRecord(final int tx, final int ty) {
         this.tx = tx;
         this.ty = ty;
      }

      public final void play(final Graphics2D g2d) {
         g2d.translate(tx, ty);
      }
   }

   @Override
   public void translate(final int tx, final int ty) {
      records.add(new TranslateIntRecord(tx, ty));
      // Example: translate(10,0) followed by scale(2,2) tracks a matrix that maps (1,1) to (12,2).
      transform.translate(tx, ty);
   }

   private final static class TranslateDoubleRecord implements Record {
      private final double tx;
      private final double ty;

      public TranslateDoubleRecord(final double tx, final double ty) {
         this.tx = tx;
         this.ty = ty;
      }

      public final void play(final Graphics2D g2d) {
         g2d.translate(tx, ty);
      }
   }

   @Override
   public void translate(final double tx, final double ty) {
      records.add(new TranslateDoubleRecord(tx, ty));
      // The record stores doubles, so fractional offsets replay unchanged through the target's
      // double translate.
      transform.translate(tx, ty);
   }

   private final static class SetXORModeRecord implements Record {
      private final Color color;

      public SetXORModeRecord(final Color color) {
         this.color = color;
      }

      public final void play(final Graphics2D g2d) {
         g2d.setXORMode(color);
      }
   }

   @Override
   public void setXORMode(final Color c1) {
      // Recorded only; on the target the XOR mode holds from this point of playback until a
      // recorded setPaintMode is replayed.
      records.add(new SetXORModeRecord(c1));
   }
}
