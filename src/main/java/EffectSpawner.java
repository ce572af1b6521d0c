/*
 * For the first 3000 ms after reset, spawns one effect per 40 ms of accumulated time at a random
 * screen position, ageing and drawing them through EffectQueue. init must run before update to
 * create the generator.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class EffectSpawner {

    private static Random rng;
    private static final int[] spawnTypes = { 2818052, 2818052, 2818052 };
    private static int spawnBudget;
    private static int elapsed;

    public static final void init() {
        rng = new Random();
    }

    public static final void dispose() {
        rng = null;
        EffectQueue.release();
    }

    public static final void reset() {
        EffectQueue.clearAll();
        spawnBudget = 0;
        elapsed = 0;
    }

    public static final void update(int dt) {
        EffectQueue.advance(dt);

        spawnBudget += dt;
        elapsed += dt;

        if (elapsed < 3000) {
            // Only whole 40 ms steps spawn and the rest carries over: dt 100 gives two spawns and
            // keeps 20.
            while (spawnBudget >= 40) {
                spawnBudget -= 40;

                int x = rng.nextInt(Platform.getWidth());
                int y = rng.nextInt(Platform.getHeight());

                int typeIdx = rng.nextInt(spawnTypes.length);

                EffectQueue.add(spawnTypes[typeIdx], x, y);
            }
        }
    }

    public static final void paint(Graphics g) {
        EffectQueue.draw(g, 0, 0);
    }
}
