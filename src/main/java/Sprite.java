/*
 * Plays and draws animated sprites described by packed short arrays, one array per sequence. Each
 * frame record holds a duration, a blend color and an offset to a command list of images, lines,
 * rectangles, ellipses and polygons. update advances the frame clock and draw renders the current
 * frame; when the blended color is not neutral, the frame goes through a shared RotatingImage and
 * is tinted. Building a sprite from frame arrays, or copying it with copyTo, raises their
 * ImageCache use counts and release lowers them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

   /**
    * Ticks spent in the current frame.
    */
   private int frameTime;

   private int loopMode;

   /**
    * Remaining passes through the sequence; -1 never counts down, and 0 means finished and holding
    * the last frame.
    */
   private int repeatsLeft;

   short frames[][];

   int frameIndex;

   private boolean looping;

   /**
    * Current sequence: shorts 0 and 1 are the pivot, 2 and 3 the size, 4 the frame count; per
    * frame, the command offset, duration and two color halves sit at 7, 8, 9 and 10 plus six times
    * the frame index.
    */
   short data[];

   /**
    * All sprites share one pooled RotatingImage; cachedData and cachedIndex name the sequence and
    * frame last rendered into it, so redrawing that frame skips the render.
    */
   private static Vector framePool;

   private static short cachedData[];

   private static int cachedIndex;

   /**
    * Loop mode -2 lets setFrame decide from the sequence header whether to play once or repeat.
    */
   private Sprite(short frames[][]) {
      this.setFrames(frames, -2);
   }

   public Sprite(short[] src) {
      this(new short[][] { src });
   }

   public Sprite(short[][] frames, boolean repeat) {
      this.setFrames(frames, repeat ? -1 : 1);
   }

   public Sprite(short[] data, boolean repeat) {
      this(new short[][] { data }, repeat);
   }

   public Sprite() {
   }

   private void setFrames(short[][] frames, int loopMode) {
      this.frames = frames;
      int i = frames.length;

      while(--i >= 0) {
         ImageCache.addUseCount(frames[i], 1);
      }

      this.setSequence(0, loopMode, true);
   }

   public final void copyTo(Sprite other) {
      other.setFrames(this.frames, this.loopMode);
   }

   public final int getDataOffset() {
      return this.data[7 + this.frameIndex * 6] & 32767;
   }

   public final void update(int deltaTicks) {
      int duration = this.data[8 + this.frameIndex * 6] & '\uffff';

      // Leftover time carries into the next frame unless the looping flag is set, which drops it.
      for(this.frameTime += deltaTicks; this.frameTime >= duration; duration = this.data[8 + this.frameIndex * 6] & '\uffff') {
         this.frameTime -= duration;
         if (this.looping) {
            this.frameTime = 0;
         }

         short frameCount = this.data[4];
         ++this.frameIndex;
         // After the last frame a positive count is spent; at 0 the sprite holds the last frame
         // one tick before its end, so later updates keep landing here and isFinished stays true.
         if (this.frameIndex >= frameCount) {
            if (this.repeatsLeft > 0) {
               --this.repeatsLeft;
            }

            this.frameIndex = 0;
            if (this.repeatsLeft == 0) {
               this.frameIndex = frameCount - 1;
               this.frameTime = duration - 1;
               return;
            }
         }
      }

   }

   /**
    * Draws the current frame through the shared RotatingImage, tinted with argb at the given
    * scales.
    */
   public final void drawWithImage(Graphics g, Image sourceImage, int sourceRegion, int dstX, int dstY, int argb, int anchor, int scaleX, int scaleY) {
      // a fully transparent tint draws nothing
      if ((argb & -16777216) != 0) {
         short[] data = this.data;
         short w = this.data[2];
         short h = this.data[3];
         int pivotX = this.data[0];
         int pivotY = this.data[1];
         boolean sameFrame = data == cachedData && cachedIndex == this.frameIndex;
         Image template = null;
         short frameFlags = 0;
         int cursor = this.data[7 + this.frameIndex * 6] & 32767;
         // Skips the count of five-short records ahead of the command list, leaving cursor on the
         // command count.
         cursor += this.data[cursor] * 5 + 1;
         // A frame of exactly one image command uses that image as the source, with its offset
         // folded into the pivot and its flip flags kept, instead of being rendered.
         if (this.data[cursor] == 1 && this.data[cursor + 1] == 1) {
            pivotX -= this.data[cursor + 2];
            pivotY -= this.data[cursor + 3];
            short imgIdx = this.data[cursor + 4];
            template = ImageCache.images.elementAt(imgIdx);
            frameFlags = this.data[cursor + 5];
         }

         RotatingImage r;
         if (framePool != null && 0 < framePool.size()) {
            r = (RotatingImage)framePool.elementAt(0);
         } else {
            if (framePool == null) {
               framePool = new Vector();
            }

            r = new RotatingImage();
            framePool.addElement(r);
            GameMidlet.instance.resetTiming();
         }

         // A resize that returns true invalidates the cache, so the frame is rendered again.
         if (template == null && r.resize(w, h, pivotX, pivotY, !sameFrame)) {
            cachedData = null;
            cachedIndex = -1;
            sameFrame = false;
         } else if (template != null) {
            boolean rebased = r.resize(template.getWidth(), template.getHeight(), pivotX, pivotY, false);
            r.source = template;
            if (rebased) {
               cachedData = null;
               cachedIndex = -1;
               sameFrame = false;
            }
         }

         if (!sameFrame) {
            if (template == null) {
               this.drawFrame(r.graphics, pivotX, pivotY, true);
            }

            cachedData = data;
            cachedIndex = this.frameIndex;
         }

         // Tint and flip are reapplied only when the frame or tint changed; rotation returns to 0
         // whenever anything is stale.
         boolean upToDate = sameFrame && r.tint == argb;
         if (upToDate) {
            upToDate = r.angle == 0;
         } else {
            r.applyTint(argb);
            // The tint reloads a one-image frame from its template, so the mirroring follows it.
            r.flip(frameFlags);
         }

         if (!upToDate) {
            r.setRotation(0);
         }

         r.scaleX = scaleX;
         r.scaleY = scaleY;
         r.draw(g, null, 0, dstX, dstY);
      }

   }

   public final void draw(Graphics g, int x, int y) {
      this.drawFrame(g, x, y, false);
   }

   private void drawFrame(Graphics g, int x, int y, boolean opaque) {
      if (!opaque) {
         short[] data = this.data;
         // At the end of the sequence the next frame wraps to 0, or stays current once repeats are
         // spent, so a held sprite keeps its final color.
         int nextFrame = this.frameIndex + 1;
         if (nextFrame == data[4]) {
            nextFrame = 0;
            if (this.repeatsLeft == 0) {
               nextFrame = this.frameIndex;
            }
         }

         // blend this frame's tint towards the next frame's tint over the frame duration
         int color = (data[9 + this.frameIndex * 6] & '\uffff') << 16 | data[10 + this.frameIndex * 6] & '\uffff';
         int nextOffset = nextFrame * 6;
         int nextColor = (data[nextOffset + 9] & '\uffff') << 16 | data[nextOffset + 10] & '\uffff';
         int tint;
         if (color == nextColor) {
            tint = color;
         } else {
            int duration = data[8 + this.frameIndex * 6] & '\uffff';
            int remaining = duration - this.frameTime;
            // For example alpha going from 255 to 0 over a 100-tick frame at frameTime 25 gives
            // (255*75 + 0*25)/100 = 191.
            tint = ((color >>> 24) * remaining + (nextColor >>> 24) * this.frameTime) / duration << 24
                  | ((color >> 16 & 255) * remaining + (nextColor >> 16 & 255) * this.frameTime) / duration << 16
                  | ((color >> 8 & 255) * remaining + (nextColor >> 8 & 255) * this.frameTime) / duration << 8
                  | ((color & 255) * remaining + (nextColor & 255) * this.frameTime) / duration;
         }

         // 0xFF808080 is the neutral tint; anything else goes through the tinted path
         if (tint != -8355712) {
            this.drawWithImage(g, null, 0, x, y, tint, 0, 1024, 1024);
            return;
         }
      }

      short[] data = this.data;
      int x2 = x - data[0];
      int y2 = y - data[1];
      int cursor = data[7 + this.frameIndex * 6] & 32767;
      cursor += data[cursor] * 5 + 1;
      // Each command type advances the cursor by its exact field count; a mismatch misreads every
      // later command.
      int commandCount = data[cursor++];

      while(--commandCount >= 0) {
         short type = data[cursor++];
         if (type == 1) {
            int dstX2 = x2 + data[cursor++];
            int dstY2 = y2 + data[cursor++];
            Image image = ImageCache.images.elementAt(data[cursor++]);
            short flags = data[cursor++];
            // Bit 0 maps to TRANS_MIRROR (2) and bit 1 to TRANS_MIRROR_ROT180 (1); both bits
            // together give TRANS_ROT180.
            if (flags != 0) {
               int transform = 0;
               if ((flags & 1) != 0) {
                  transform = 2;
               }

               if ((flags & 2) != 0) {
                  transform |= 1;
               }

               g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, dstX2, dstY2, Graphics.TOP | Graphics.LEFT);
            } else {
               g.drawImage(image, dstX2, dstY2, Graphics.TOP | Graphics.LEFT);
            }
         } else {
            // Non-image commands start with a color split into high and low shorts.
            g.setColor(data[cursor++] << 16 | data[cursor++] & '\uffff');
            if (type == 4) {
               g.drawLine(x2 + data[cursor++], y2 + data[cursor++], x2 + data[cursor++], y2 + data[cursor++]);
            } else if (type == 3) {
               g.drawRect(x2 + data[cursor++], y2 + data[cursor++], data[cursor++], data[cursor++]);
            } else if (type == 2) {
               g.fillRect(x2 + data[cursor++], y2 + data[cursor++], data[cursor++], data[cursor++]);
            } else if (type == 5) {
               ImageCache.fillEllipse(g, x2 + data[cursor++], y2 + data[cursor++], data[cursor++], data[cursor++]);
            } else {
               // Polygon points take six shorts each.
               short pointCount = data[cursor++];
               ImageCache.fillPolygon(g, x2, y2, data, cursor, pointCount);
               cursor += pointCount * 6;
            }
         }
      }
   }

   public final void setSequence(int seq, int loopMode, boolean looping) {
      this.data = this.frames[seq];
      this.loopMode = loopMode;
      this.looping = looping;
      this.setFrame(0);
   }

   public final int getSequence() {
      int seq;
      // Compares array references, so data must be one of frames.
      for(seq = 0; this.data != this.frames[seq]; ++seq) {
      }

      return seq;
   }

   public final void setFrame(int frame) {
      this.frameIndex = frame;
      this.repeatsLeft = this.loopMode;
      // -2 reads header short 5: 0 plays once, any other value loops forever.
      if (this.loopMode == -2) {
         this.repeatsLeft = -1;
         if (this.data[5] == 0) {
            this.repeatsLeft = 1;
         }
      }

      this.frameTime = 0;
   }

   public final boolean isFinished() {
      return this.repeatsLeft == 0;
   }

   /**
    * Lowers the counts raised by setFrames and lets the cache evict; clearing frames makes repeat
    * calls do nothing and isPlaying false.
    */
   public final void release() {
      if (this.frames != null) {
         int i = this.frames.length;

         while(--i >= 0) {
            ImageCache.addUseCount(this.frames[i], -1);
         }

         ImageCache.evictUnused();
         this.frames = null;
      }

   }

   /**
    * Durations 100 and 50 with elapsed 170 pass both frames, wrap and land on frame 0; the
    * remainder is dropped because setFrame zeroes frameTime.
    */
   public final void seek(int elapsed) {
      short count = this.data[4];

      // wraps around the sequence until the remaining time falls inside a frame
      while (true) {
         int offset = 8;

         for(int i = 0; i < count; ++i) {
            int dur = this.data[offset] & '\uffff';
            offset += 6;
            if (elapsed < dur) {
               this.setFrame(i);
               return;
            }

            elapsed -= dur;
         }
      }
   }

   public final boolean isPlaying() {
      return this.frames != null;
   }

   /**
    * Restarts sequence 0 forever or once, with leftover frame time carried into the next frame.
    */
   public final void setRepeat(boolean repeat) {
      this.setSequence(0, repeat ? -1 : 1, false);
   }
}
