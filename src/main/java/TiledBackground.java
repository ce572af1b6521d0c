/*
 * Holds one backdrop sprite, loaded by load and freed by release; paint repeats it across the
 * screen from a pixel offset and does nothing before load.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Tiled background: backdrop drawn as a repeating grid with a pixel offset.
 */
public final class TiledBackground {
    private static Sprite backdrop;

    public static final void load(int id) {
        backdrop = new Sprite(ImageCache.decodeFrame(id, true));
    }

    public static final void release() {
        if (backdrop != null) {
            backdrop.release();
            backdrop = null;
        }
    }

    public static final void paint(Graphics g, int dx, int dy) {
        if (backdrop == null) {
            return;
        }
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();

        int tw = backdrop.data[2];
        int th = backdrop.data[3];
        int ox = backdrop.data[0];
        int oy = backdrop.data[1];

        int startX = dx % tw;
        int startY = dy % th;
        // The remainder keeps the sign of dx, so a positive start is pulled back one tile to cover
        // the left edge: dx 10 with tile width 32 starts at -22.
        if (startX > 0) {
            startX -= tw;
        }
        if (startY > 0) {
            startY -= th;
        }
        for (int y = startY; y < sh; y += th) {
            for (int x = startX; x < sw; x += tw) {
                backdrop.draw(g, x + ox, y + oy);
            }
        }
    }
}
