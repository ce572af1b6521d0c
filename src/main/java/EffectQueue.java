/*
 * Keeps up to 30 short-lived animated effects, each with a type id, elapsed time, duration and
 * world position, and draws them with up to five shared sprites keyed by type. add builds the slot
 * table and sprite cache on first use, decodes a sprite the first time a type appears and takes
 * the first free slot. advance ages entries and frees finished ones, and draw partly re-orders
 * slots by y, then seeks each sprite to its entry's age. clearAll frees slots but keeps sprites,
 * while release also drops the sprites.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectQueue {

    /**
     * Each row is {type, elapsed, duration, x, y}; type -1 marks a free row.
     */
    private static int[][] slots;

    /**
     * ids[j] is the type whose sprite sits in sprites[j]; a null sprite marks an unused cache
     * slot.
     */
    private static int[] ids;
    private static Sprite[] sprites;

    public static final void init() {
        // Returning early lets add call this every time without wiping live effects.
        if (slots != null) return;
        slots = new int[30][5];
        for (int i = 0; i < 30; i++) {
            slots[i][0] = -1;
        }
    }

    public static final void advance(int dt) {
        if (slots == null) return;

        for (int i = 0; i < 30; i++) {
            int[] e;
            if ((e = slots[i])[0] != -1) {
                e[1] += dt;
                // An entry is freed once elapsed reaches its duration, e.g. duration 300 with dt
                // 40 ends on the eighth call (elapsed 320).
                if (e[1] >= e[2]) e[0] = -1;
            }
        }
    }

    public static final void draw(Graphics g, int cx, int cy) {
        if (slots == null) return;

        Sprite spr = null;

        // One bubble pass per frame moves rows with larger y and free rows toward the end, so over
        // successive frames lower effects are drawn later, on top.
        for (int i = 0; i < 29; i++) {
            int[] a = slots[i];
            int[] b = slots[i + 1];
            if (a[4] > b[4] || a[0] == -1) {
                slots[i] = b;
                slots[i + 1] = a;
            }
        }

        for (int i = 0; i < 30; i++) {
            int[] e;
            int type;
            if ((type = (e = slots[i])[0]) != -1) {
                for (int j = 0; j < 5; j++) {
                    if (ids[j] == type) {
                        spr = sprites[j];
                        break;
                    }
                }
                // The sprite is shared, so its animation position is set from this entry's own
                // elapsed time before each draw.
                spr.seek(e[1]);
                spr.draw(g, e[3] - cx, e[4] - cy);
            }
        }
    }

    public static final void add(int type, int x, int y) {
        init();

        if (sprites == null) {
            sprites = new Sprite[5];
            ids = new int[5];
        }

        int slot = 0;
        Sprite spr;
        while (true) {
            if (slot >= 5) {
                spr = null;
                break;
            }
            if (ids[slot] == type) {
                spr = sprites[slot];
                break;
            }
            if (sprites[slot] == null) {
                sprites[slot] = new Sprite(ImageCache.decodeFrame(type, true), false);
                ids[slot] = type;
                spr = sprites[slot];
                break;
            }
            slot++;
        }

        // If all 30 rows are busy, the effect is not added.
        for (int i = 0; i < 30; i++) {
            int[] e;
            if ((e = slots[i])[0] == -1) {
                e[0] = type;
                e[1] = 0;
                int totalDur = 0;
                int offset = 8;
                // Duration is the sum of the low 16 bits of each frame's time field, with the
                // frame count at data[4] and 6 shorts per frame from index 8; e.g. three frames of
                // 100 give 300.
                int n = spr.data[4];
                while (--n >= 0) {
                    totalDur += spr.data[offset] & 0xFFFF;
                    offset += 6;
                }
                e[2] = totalDur;
                e[3] = x;
                e[4] = y;
                return;
            }
        }
    }

    public static final void clearAll() {
        if (slots != null) {
            for (int i = 0; i < 30; i++) {
                slots[i][0] = -1;
            }
        }
    }

    public static final void release() {
        clearAll();
        if (sprites != null) {
            for (int i = 0; i < 5; i++) {
                if (sprites[i] != null) {
                    sprites[i].release();
                    sprites[i] = null;
                }
                ids[i] = 0;
            }
        }
    }
}
