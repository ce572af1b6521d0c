import javax.microedition.lcdui.Graphics;

public final class HudRenderer {
    static Sprite sprite;
    static int offsetX;
    static int barWidth;
    static int markX1;
    static int markStep1;
    static int markX2;
    static int markStep2;
    static int markX3;
    static int markStep3;
    static Sprite iconSprite;
    static int tickCount;

    /** Source rect of the current frame (x, y, w, h). */
    static final int[] frameRect(Sprite s) {
        short[] d = s.data;
        int f = s.getDataOffset();
        if (d[f] == 0) {
            return new int[] {0, 0, s.data[2], s.data[3]};
        }
        return new int[] {d[f + 2], d[f + 3], d[f + 4], d[f + 5]};
    }

    /**
     * Values of hp and energy are fixed-point fractions where 1024 is full. The sentinel
     * 0xFFFFD8F1 hides that bar.
     */
    public static final void draw(Graphics g, int hp, int tex, int energy) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        // The top bar is hidden on the first two early stages, and the counter panel only on stage
        // 0.
        boolean tutorialHud = LevelScreen.isEarlyStage()
                && LevelScreen.getCurrentStage() <= 1;
        if (!tutorialHud && hp != 0xFFFFD8F1) {
            int sw = Platform.getWidth();
            int sh = Platform.getHeight();
            int x  = sw >> 1;
            int y  = sh >> 6;
            g.setClip(0, 0, sw, sh);
            sprite.setFrame(0);
            sprite.draw(g, x, y);

            int bx = x + offsetX;
            // With barWidth 200 and hp 512, the clip is 100 pixels wide, so frame tex shows only
            // up to the fill level.
            int bw = barWidth * hp >> 10;
            g.setClip(bx, 0, bw, sh);
            sprite.setFrame(tex);
            sprite.draw(g, x, y);

            g.setClip(0, 0, sw, sh);
            sprite.setFrame(5);
            sprite.draw(g, x, y);

            // Frame 4 skips the tick marks. Each group draws tickCount - 1 marks that split its
            // step evenly, leaving out both ends.
            if (tex != 4) {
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
            sprite.setFrame(7);
            // The end cap sits at the right edge of the filled part.
            sprite.draw(g, bx + bw, y);
            sprite.setFrame(tex + 7);
            sprite.draw(g, x, y);
        }

        // Counter panel with digits and markers (skipped on stage 0 of the early stages).
        boolean stageTally = LevelScreen.isEarlyStage()
                && LevelScreen.getCurrentStage() == 0;
        if (!stageTally) {
            int sw = Platform.getWidth();
            int sh = Platform.getHeight();
            int x      = sw >> 5;
            // Panel placement is written into EventLog fields and then read back for every later
            // draw.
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
            // Entries are drawn newest first, from writeIndex - 1 down to 0.
            for (int i = EventLog.writeIndex - 1; i >= 0; i--) {
                EventLog.itemSprite.draw(g, EventLog.itemX[i], EventLog.itemY[i]);
            }
        }
        // Bottom bar, clipped to the energy fraction.
        if (energy != 0xFFFFD8F1) {
            int sw = Platform.getWidth();
            int sh = Platform.getHeight();
            int x  = sw >> 1;
            int y  = sh >> 5;
            int bw = iconSprite.data[2];
            int dx = iconSprite.data[0];
            iconSprite.setFrame(0);
            iconSprite.draw(g, x, sh - y);
            g.setClip(x - dx, 0, bw * energy >> 10, sh);
            iconSprite.setFrame(1);
            iconSprite.draw(g, x, sh - y);
            g.setClip(0, 0, sw, sh);
            iconSprite.setFrame(2);
            iconSprite.draw(g, x, sh - y);
        }
        // Every branch changes the clip, so the caller's clip is restored at the end.
        g.setClip(cx, cy, cw, ch);
    }
}
