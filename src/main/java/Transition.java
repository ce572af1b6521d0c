/*
 * Runs one timed black-border transition at a time. start arms it, and advance is called each
 * frame and returns the phase: 0 before any start, 1 while running, 2 once done. render draws from
 * the same shared fields. Opening grows a clear centred rectangle; a reversed run shrinks it and,
 * once time is up, covers the whole screen and reports done only on the following advance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen transition: black borders around a centred rectangle that opens
 * from the middle, or closes toward it when reversed.
 */
public final class Transition {
    private static int phase = 0;
    private static int total;
    private static int elapsed;
    private static Sprite target;
    private static int reverse;
    private static int finished;

    public static final void start(int reversed, int duration, Sprite source) {
        reverse = reversed;
        target = source;
        total = duration;
        phase = 1;
        elapsed = 0;
        finished = 0;
    }

    public static final int advance(int delta) {
        if (phase != 1) {
            return phase;
        }
        elapsed += delta;
        if (finished == 1) {
            phase = 2;
            return 2;
        }
        // elapsed is capped at total, so render's factor never passes 1024.
        if (elapsed >= total) {
            elapsed = total;
            if (reverse == 1) {
                finished = 1;
            } else {
                phase = 2;
            }
        }
        return phase;
    }

    public static final void render(Graphics g) {
        if (phase == 0) {
            return;
        }
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        g.setColor(0x010101);

        // Full cover once the final phase is reached.
        if (finished == 1) {
            g.fillRect(0, 0, sw, sh);
            return;
        }

        // Fixed-point scale factor (1024 == 100%).
        int factor = elapsed * 1024 / total;
        if (reverse == 1) {
            factor = 1024 - factor;
        }
        if (target != null) {
            // With a target sprite, the rectangle is sized from the sprite's data[2] and data[3]
            // and tripled.
            factor *= 3;
        }

        int cx = sw >> 1;
        int cy = sh >> 1;

        int fw = sw;
        int fh = sh;
        if (target != null) {
            fw = target.data[2];
            fh = target.data[3];
        }
        fw = fw * factor >> 10;
        fh = fh * factor >> 10;

        int left = cx - (fw >> 1);
        int top  = cy - (fh >> 1);

        if (target != null) {
            int s = factor << 10 >> 10;
            target.drawWithImage(g, null, 0, left, top, 0xFF808080, 0, s, s);
        }

        // Black out everything outside the reveal rectangle.
        if (top > 0) {
            g.fillRect(0, 0, sw, top);
        }
        if (top + fh < sh) {
            g.fillRect(0, top + fh, sw, sh - top - fh);
        }
        if (left > 0) {
            g.fillRect(0, 0, left, sh);
        }
        if (left + fw < sw) {
            g.fillRect(left + fw, 0, sw - left - fw, sh);
        }
    }
}
