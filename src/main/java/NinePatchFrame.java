/*
 * Draws a resizable frame from one nine-frame sprite: frames 0, 2, 6 and 8 are the corners, 1 and
 * 7 the top and bottom edges, 3 and 5 the sides, and 4 the tiled interior. Up to five decoded
 * sprites stay in parallel slot arrays keyed by frame code. The insets and tile steps are measured
 * only when the code differs from the last one drawn, and the caller's clip is restored before
 * returning.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Nine-patch style window frame built from a cached corner sprite.
 */
public final class NinePatchFrame {
    private static int[] slotCodes;
    private static Sprite[] slotSprites;
    private static int cachedKey;
    private static Sprite currentSprite;
    private static int insetLeft;
    private static int insetTop;
    private static int insetRight;
    private static int insetBottom;
    private static int stepX;
    private static int stepY;

    static {
        // Starting at -1 makes the first drawFrame call load and measure its sprite.
        cachedKey = -1;
        currentSprite = null;
    }

    public static void drawFrame(Graphics g, int frameCode, int x, int y, int w, int h) {
        if (frameCode != cachedKey) {
            if (slotSprites == null) {
                slotSprites = new Sprite[5];
                slotCodes = new int[5];
            }
            int i = 0;
            // This scans for a matching loaded slot or the first empty one. When all five slots
            // hold other codes, the last slot's sprite is released and replaced.
            while (i < 5 && (slotCodes[i] != frameCode || slotSprites[i] == null)) {
                if (slotSprites[i] == null || i == 4) {
                    if (slotSprites[i] != null) {
                        slotSprites[i].release();
                    }
                    slotSprites[i] = new Sprite(ImageCache.decodeFrame(frameCode, true), false);
                    slotCodes[i] = frameCode;
                    break;
                }
                i++;
            }
            // The scan either stopped on a loaded slot for this code or just filled one, and this
            // search picks the first slot holding the code.
            for (int j = 0; j < 5; j++) {
                if (slotCodes[j] == frameCode) {
                    currentSprite = slotSprites[j];
                    break;
                }
            }
            cachedKey = frameCode;
            // Left and top insets are the width and height of corner frame 0, right and bottom
            // come from corner frame 8, and the tiling step is the size of edge frame 1; readSize
            // gives entries 4 and 5 of the current frame.
            currentSprite.setFrame(0);
            int[] size = readSize(currentSprite);
            insetLeft = size[0];
            insetTop = size[1];
            currentSprite.setFrame(8);
            size = readSize(currentSprite);
            insetRight = size[0];
            insetBottom = size[1];
            currentSprite.setFrame(1);
            size = readSize(currentSprite);
            stepX = size[0];
            stepY = size[1];
        }
        if (currentSprite == null) {
            return;
        }
        int minW = insetLeft + insetRight;
        int minH = insetTop + insetBottom;
        // A frame narrower than both corners is skipped, while a too-short one is stretched to the
        // corner height.
        if (w < minW) {
            return;
        }
        if (h < minH) {
            h = minH;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();

        // Fill interior.
        g.setClip(x, y, w, h);
        currentSprite.setFrame(4);
        // Loops run while the position is <= the far inset, so the last tile can pass the edge and
        // the clip to x, y, w, h cuts it off. With x 0, w 100, insets 8 and step 16, tiles start
        // at 8, 24, 40, 56, 72 and 88.
        for (int yy = y + insetTop; yy <= y + h - insetBottom; yy += stepY) {
            for (int xx = x + insetLeft; xx <= x + w - insetRight; xx += stepX) {
                currentSprite.draw(g, xx, yy);
            }
        }

        // Corners.
        g.setClip(0, 0, sw, sh);
        currentSprite.setFrame(0);
        currentSprite.draw(g, x, y);
        currentSprite.setFrame(2);
        currentSprite.draw(g, x + w - insetRight, y);
        currentSprite.setFrame(6);
        currentSprite.draw(g, x, y + h - insetBottom);
        currentSprite.setFrame(8);
        currentSprite.draw(g, x + w - insetRight, y + h - insetBottom);

        // Top and bottom edges.
        g.setClip(x + insetLeft, 0, w - insetLeft - insetRight, sh);
        int bottomY = y + h - insetBottom;
        for (int px = x + insetLeft; px <= x + w - insetRight; px += stepX) {
            currentSprite.setFrame(1);
            currentSprite.draw(g, px, y);
            currentSprite.setFrame(7);
            currentSprite.draw(g, px, bottomY);
        }

        // Left and right edges.
        g.setClip(0, y + insetTop, sw, h - insetTop - insetBottom);
        int rightX = x + w - insetRight;
        for (int py = y + insetTop; py <= y + h - insetBottom; py += stepY) {
            currentSprite.setFrame(3);
            currentSprite.draw(g, x, py);
            currentSprite.setFrame(5);
            currentSprite.draw(g, rightX, py);
        }

        g.setClip(cx, cy, cw, ch);
    }

    private static final int[] readSize(Sprite s) {
        short[] d = s.data;
        int f = s.getDataOffset();
        int[] size = new int[2];
        size[0] = d[f + 4];
        size[1] = d[f + 5];
        return size;
    }
}
