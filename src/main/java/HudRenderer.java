/*
 * Draws the in-game HUD in three optional parts: an energy bar centred at the top, a counter panel
 * whose position, digits and item markers live in EventLog, and a power bar near the bottom.
 * Partial fills come from narrowing the clip before drawing a full-width fill frame, so draw saves
 * the caller's clip first and restores it at the end. The sprites and the offset, width and tick
 * fields below are read by draw and must be set before it runs.
 */
import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
    static Sprite sprite;
    static int offsetX;
    static int barWidth;
    /**
     * Each markX/markStep pair places one row of ticks: an offset from the centre x and the span
     * the row covers. Ticks sit at i * step / tickCount for i from 1 to tickCount - 1, so none
     * falls on the ends; with step 60 and tickCount 4 they land at 15, 30 and 45.
     */
    static int markX1;
    static int markStep1;
    static int markX2;
    static int markStep2;
    static int markX3;
    static int markStep3;
    static Sprite powerBarSprite;
    static int tickCount;

    /** Source rect of the current frame (x, y, w, h). */
    static final int[] frameRect(Sprite s) {
        short[] d = s.data;
        int f = s.getDataOffset();
        // When the current frame entry starts with 0, the rect is the whole sprite, taken from
        // data[2] and data[3] at origin 0, 0.
        if (d[f] == 0) {
            return new int[] {0, 0, s.data[2], s.data[3]};
        }
        return new int[] {d[f + 2], d[f + 3], d[f + 4], d[f + 5]};
    }

    /**
     * Values of energy and power are fixed-point fractions where 1024 is full. The sentinel
     * 0xFFFFD8F1 hides that bar.
     */
    public static final void draw(Graphics g, int energy, int tier, int power) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // The energy bar is hidden on early stages 0 and 1, as well as whenever the caller passes
        // the sentinel.
        boolean tutorialHud = LevelScreen.isEarlyStage()
                && LevelScreen.getCurrentStage() <= 1;
        if (!tutorialHud && energy != 0xFFFFD8F1) {
            int sw = Platform.getWidth();
            int sh = Platform.getHeight();
            int x  = sw >> 1;
            int y  = sh >> 6;
            // The clip is widened to the whole screen because the incoming clip may be smaller;
            // the caller's clip is put back at the end.
            g.setClip(0, 0, sw, sh);
            sprite.setFrame(0);
            sprite.draw(g, x, y);

            int bx = x + offsetX;
            // With barWidth 200 and energy 512, the clip is 100 pixels wide, so frame tier shows only
            // up to the fill level.
            int bw = barWidth * energy >> 10;
            g.setClip(bx, 0, bw, sh);
            sprite.setFrame(tier);
            sprite.draw(g, x, y);

            g.setClip(0, 0, sw, sh);
            sprite.setFrame(5);
            sprite.draw(g, x, y);

            if (tier != 4) {
                sprite.setFrame(6);
                int mx = x + markX1;
                for (int i = 1; i < tickCount; i++) {
                    sprite.draw(g, mx + i * markStep1 / tickCount, y);
                }
                mx = x + markX2;
                for (int i = 1; i < tickCount; i++) {
                    sprite.draw(g, mx + i * markStep2 / tickCount, y);
                }
                mx = x + markX3;
                for (int i = 1; i < tickCount; i++) {
                    sprite.draw(g, mx + i * markStep3 / tickCount, y);
                }
            }
            // Frame 7 caps the fill at its right edge, bx + bw, and frame tier + 7 is drawn last,
            // over everything else.
            sprite.setFrame(7);
            sprite.draw(g, bx + bw, y);
            sprite.setFrame(tier + 7);
            sprite.draw(g, x, y);
        }

        // Counter panel with digits and markers (skipped on stage 0 of the early stages).
        boolean stageTally = LevelScreen.isEarlyStage()
                && LevelScreen.getCurrentStage() == 0;
        if (!stageTally) {
            int sw = Platform.getWidth();
            int sh = Platform.getHeight();
            // The panel is anchored at one thirty-second of the width on the bottom edge. targetX
            // and targetY add half of data[2] and data[3] to the anchor minus data[0] and data[1];
            // with panelX 10, data[0] 4 and data[2] 40, that gives 26.
            int x      = sw >> 5;
            EventLog.panelX = x;
            EventLog.panelY = sh;
            EventLog.targetX = EventLog.panelX - EventLog.counterPanel.data[0]
                    + (EventLog.counterPanel.data[2] >> 1);
            EventLog.targetY = EventLog.panelY - EventLog.counterPanel.data[1]
                    + (EventLog.counterPanel.data[3] >> 1);
            EventLog.counterPanel.draw(g, EventLog.panelX, EventLog.panelY);

            // Totals under 10 use one digit at digitOffsets[0]; larger ones use rows 1 and 2 for tens
            // and ones. Totals of 100 or more would ask for a frame over 9.
            if (EventLog.shownCount < 10) {
                EventLog.digitSprite.setFrame(EventLog.shownCount);
                int[] row = EventLog.digitOffsets[0];
                EventLog.digitSprite.draw(g,
                        EventLog.panelX + row[0], EventLog.panelY + row[1]);
            } else {
                int tens = EventLog.shownCount / 10;
                int ones = EventLog.shownCount % 10;
                EventLog.digitSprite.setFrame(tens);
                int[] row = EventLog.digitOffsets[1];
                EventLog.digitSprite.draw(g,
                        EventLog.panelX + row[0], EventLog.panelY + row[1]);
                EventLog.digitSprite.setFrame(ones);
                row = EventLog.digitOffsets[2];
                EventLog.digitSprite.draw(g,
                        EventLog.panelX + row[0], EventLog.panelY + row[1]);
            }
            // Items are drawn from writeIndex - 1 down to 0, so entry 0 is drawn last and ends up
            // on top.
            for (int i = EventLog.writeIndex - 1; i >= 0; i--) {
                EventLog.itemSprite.draw(g, EventLog.itemX[i], EventLog.itemY[i]);
            }
        }
        // Bottom bar, clipped to the power fraction.
        if (power != 0xFFFFD8F1) {
            int sw = Platform.getWidth();
            int sh = Platform.getHeight();
            int x  = sw >> 1;
            int y  = sh >> 5;
            // The fill clip starts at x - data[0] and is data[2] * power / 1024 wide; data[2] 120
            // and power 256 show 30 pixels. The bar sits sh / 32 above the bottom edge.
            int bw = powerBarSprite.data[2];
            int dx = powerBarSprite.data[0];
            powerBarSprite.setFrame(0);
            powerBarSprite.draw(g, x, sh - y);
            g.setClip(x - dx, 0, bw * power >> 10, sh);
            powerBarSprite.setFrame(1);
            powerBarSprite.draw(g, x, sh - y);
            g.setClip(0, 0, sw, sh);
            powerBarSprite.setFrame(2);
            powerBarSprite.draw(g, x, sh - y);
        }
        g.setClip(cx, cy, cw, ch);
    }
}
