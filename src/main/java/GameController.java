import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Slide sequence: each slide shows a picture with a wrapped caption; the
 * sequence opens and closes with a screen transition.
 */
public final class GameController {
    /** Sprite ids of the slide pictures. */
    private static final int[] resourceIds = new int[] {
        2621441, 2555933, 2621447, 2621442, 2621449, 2555930
    };

    private static Sprite[] slideSprites;
    private static Sprite hudSprite;
    private static Sprite overlay;
    private static int titleOffsetY;
    private static int titleHeight;
    /** String ids of the slide captions. */
    private static final int[] stringIds = new int[] {
        65546, 65547, 65548, 65549, 65550, 65551
    };
    private static String[] labels;

    /**
     * States: 0 is the opening transition, 1 shows a slide, 2 is the 700 ms interlude, and 3 is
     * the closing transition.
     */
    private static int state;
    private static int stateTicks;
    private static int slideIndex;
    private static boolean pendingNext;
    private static boolean pendingExit;

    private static Font2 font;
    private static String[] lines;
    private static int textX;
    private static int textY;
    private static int panelX;
    private static int lineTop;
    private static int panelWidth;
    private static int panelHeight;
    private static int drawX;
    private static int drawY;

    /** Saved flag; cleared by restart() and set again by enable(). */
    private static boolean enabled = true;

    /**
     * Step 0 must run before layout can read titleOffsetY and titleHeight, and step 1 must
     * run before it wraps labels.
     */
    public static final void loadStep(int step, Font2 f) {
        font = f;
        switch (step) {
            case 0:
                ResourceCache cache = ResourceCache.getInstance();
                slideSprites = new Sprite[resourceIds.length];
                for (int i = 0; i < resourceIds.length; i++) {
                    slideSprites[i] = cache.getResource(resourceIds[i]);
                }
                hudSprite = cache.getResource(2621450);
                overlay = cache.getResource(2818065);

                hudSprite.setFrame(0);
                titleOffsetY = hudSprite.data[hudSprite.getDataOffset() + 3];
                titleHeight = hudSprite.data[hudSprite.getDataOffset() + 5];
                break;
            case 1:
                labels = new String[stringIds.length];
                for (int i = 0; i < stringIds.length; i++) {
                    labels[i] = Platform.getString(stringIds[i]);
                }
                break;
            case 2:
                TiledBackground.load(2949128);
                break;
        }
    }

    public static final void reset() {
        slideSprites = null;
        hudSprite = null;
        overlay = null;
        labels = null;
        TiledBackground.release();
    }

    public static final void restart() {
        stateTicks = 0;
        slideIndex = 0;
        pendingNext = false;
        pendingExit = false;
        switchState(0);
        // restart() calls layout through switchState(0), so labels and font must already be
        // set.
        enabled = false;
    }

    /** Enters the given state and resets its timer and key flags. */
    private static final void switchState(int next) {
        pendingNext = false;
        pendingExit = false;
        stateTicks = 0;
        state = next;
        // Platform.clearSoftKeys() runs on every change of state, before the new state's own setup.
        Platform.clearSoftKeys();
        switch (next) {
            case 0:
                Transition.start(0, 1100, null);
                layout();
                return;
            case 1:
                Platform.setSoftKey(12, 0);
                Platform.setSoftKey(14, 4);
                layout();
                return;
            case 2:
                overlay.seek(0);
                return;
            case 3:
                Transition.start(1, 1100, null);
                break;
        }
    }

    /** Returns -2 once the closing transition has finished, otherwise -1. */
    public static final int update(int delta) {
        stateTicks += delta;
        hudSprite.update(delta);
        switch (state) {
            case 0:
                if (Transition.advance(delta) == 2) {
                    switchState(1);
                }
                break;
            case 1:
                if (pendingNext) {
                    // After the last slide, going on closes the sequence instead of starting
                    // another interlude.
                    if (slideIndex < resourceIds.length - 1) {
                        switchState(2);
                        break;
                    }
                    switchState(3);
                    break;
                }
                if (pendingExit) {
                    switchState(3);
                }
                break;
            case 2:
                overlay.update(delta);
                if (stateTicks >= 700) {
                    // slideIndex moves forward only after the interlude, and layout in
                    // switchState(1) then wraps the new caption.
                    slideIndex++;
                    switchState(1);
                }
                break;
            case 3:
                if (Transition.advance(delta) == 2) {
                    return -2;
                }
                break;
        }
        return -1;
    }

    public static final void render(Graphics g) {
        TiledBackground.paint(g, 0, 0);
        switch (state) {
            case 0:
            case 3:
                // States 0 and 3 draw the slide under the transition borders.
                slideSprites[slideIndex].draw(g, drawX, drawY);
                hudSprite.draw(g, drawX, drawY);
                drawPanel(g);
                Transition.render(g);
                return;
            case 1:
                slideSprites[slideIndex].draw(g, drawX, drawY);
                hudSprite.draw(g, drawX, drawY);
                drawPanel(g);
                return;
            case 2:
                overlay.draw(g, drawX, drawY);
                hudSprite.draw(g, drawX, drawY);
                return;
        }
    }

    private static final void drawPanel(Graphics g) {
        NinePatchFrame.drawFrame(g, 2818066, panelX, lineTop, panelWidth, panelHeight);
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], textX, textY + i * font.getHeight(), 17);
        }
    }

    private static final void layout() {
        int sw = Platform.getWidth();
        int sh = Platform.getHeight();
        int x = sw >> 1;
        panelX = sw >> 6;
        panelWidth = sw - panelX - panelX;
        lines = ListMenu.wrapText(labels[slideIndex], font, panelWidth);
        panelHeight = lines.length * font.getHeight();
        // The empty space is split into thirds: one above the caption panel and one between the
        // panel and the picture. drawY is moved up by titleOffsetY so the picture's top lines up
        // there.
        int top = (sh - (titleHeight + panelHeight)) / 3;
        drawY = lineTop = top;
        textY = top;
        textX = x;
        drawX = x;
        drawY += panelHeight + top - titleOffsetY;
    }

    /** Key handling on a slide: continue to the next one, or skip to the end. */
    public static final void onKey(int key, int type) {
        if (state != 1) {
            return;
        }
        // Only state 1 takes keys. Key 12 released, or a press whose action is 53, moves on; key
        // 14 released skips to the end.
        if ((type == 3 && key == 12)
                || (type == 0 && Platform.getGameAction(key) == 53)) {
            pendingNext = true;
        } else if (type == 3 && key == 14) {
            pendingExit = true;
        }
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void loadState(DataInputStream dis) throws IOException {
        enabled = dis.readBoolean();
    }

    public static final void saveState(DataOutputStream dos) throws IOException {
        dos.writeBoolean(enabled);
    }

    public static final void enable() {
        enabled = true;
    }
}
