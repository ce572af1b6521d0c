/*
 * Keeps at most one hint sprite, set by show and cleared by hide. update animates it and paint
 * draws it on the bottom edge; the public enabled flag stops painting but not animation.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageOverlay {
    private static Sprite overlay;
    private static boolean visible;
    private static int overlayId;
    private static int overlayX;
    public static boolean enabled;

    static {
        enabled = true;
    }

    public static final void update(int delta) {
        if (visible && overlay != null) {
            overlay.update(delta);
        }
    }

    public static final void paint(Graphics g) {
        if (!enabled) {
            return;
        }
        if (!visible || overlay == null) {
            return;
        }
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        g.setClip(0, 0, sw, sh);
        // The hint is drawn at x = overlayX on the bottom edge (y = sh).
        overlay.draw(g, overlayX, sh);
    }

    public static final void hide() {
        visible = false;
        overlay = null;
    }

    public static final void show(int id, Sprite sprite) {
        // With sound mode 0, show does nothing and leaves any current hint in place.
        if (Platform.getSoundMode() == 0) {
            return;
        }
        // Repeating the visible id and sprite leaves the hint's position and sprite untouched.
        if (visible && id == overlayId && overlay == sprite) {
            return;
        }
        visible = true;
        overlayId = id;
        overlayX = Platform.getCanvas().getHintX(Platform.getString(id));
        overlay = sprite;
    }
}
