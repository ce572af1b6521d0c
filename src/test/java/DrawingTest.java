/*
 * Drives the running game through the Play helper and reaches its types (Sprite, ImageCache,
 * PathWalker, RotatingImage) by name through reflection. Each test starts from a fresh Play at the
 * main menu and stops it afterwards. ImageCache.decodeFrame turns an id into a short array. Tests
 * either read that array at fixed offsets or wrap it in a Sprite and draw it. Drawing results are
 * compared as sets of lit pixel offsets on black images, so an expected shape can be produced by
 * moving the plain one's offsets through a rotation or mirror.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the drawing rests on: sprite timing, frame decoding, the map's walkers, the tint and rotation buffer. */
public class DrawingTest {
    /** Digits 0-9 of the play screen: ten frames of 100 ms, looping; pivot (3, 4), 6 x 9. */
    private static final int DIGITS = 0x2B002A;
    /** A window frame: frames 2, 6 and 8 show frame 0 again. */
    private static final int NINE_PATCH = 0x28001A;
    /** Chapter 1's column 0 on the stage map: ten stages from (-56, -99) down to (-56, 99). */
    private static final int COLUMN = 0x240032;

    private Play play;

    /**
     * Every test begins at the main menu; the walker test's first choose(2) depends on starting
     * there.
     */
    @Before
    public void start() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
    }

    @After
    public void stop() throws Exception {
        this.play.stop();
    }

    private short[] decode(int id) throws Exception {
        // The array starts with pivot, bounds, frame count at index 4 and loop flag at index 5.
        // Frame i's entry is six shorts from index 6 + 6i, and its second short, index 7 + 6i, is
        // the offset of that frame's data.
        return (short[]) play.call("ImageCache", "decodeFrame", id, true);
    }

    private Object sprite(int id) throws Exception {
        // The (Object) cast makes the decoded array the single constructor argument.
        return type("Sprite").getConstructor(short[].class).newInstance((Object) decode(id));
    }

    private Class<?> type(String name) throws Exception {
        return play.type(name);
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        return Play.invoke(target, name, args);
    }

    private static int frame(Object sprite) {
        // Reads the Sprite's current frame straight from its field, unboxed from the reflected
        // Integer.
        return (Integer) Play.get(sprite, "frameIndex");
    }

    private static Image black(int w, int h) {
        // A new mutable image starts white, and its Graphics draws in black until a colour is set,
        // so this fill leaves every pixel black.
        Image image = Image.createImage(w, h);
        image.getGraphics().fillRect(0, 0, w, h);
        return image;
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // getRGB gives ARGB; dropping alpha lets tests compare colours such as 0x7F7F7F
            // whatever the alpha byte held.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The pixels that are not black, as "dx,dy" from (x, y). */
    private static Set<String> lit(Image image, int x, int y) {
        Set<String> set = new HashSet<>();
        int[] rgb = pixels(image);
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] != 0) {
                // Index i is column i % width and row i / width. In a 30-wide image, i = 466 is
                // (16, 15), so it is stored as "1,0" from (15, 15).
                set.add((i % image.getWidth() - x) + "," + (i / image.getWidth() - y));
            }
        }
        return set;
    }

    /**
     * Maps one offset to another, used as lambdas that rotate or mirror a lit set.
     */
    interface Move {
        int[] to(int dx, int dy);
    }

    private static Set<String> moved(Set<String> set, Move move) {
        Set<String> out = new HashSet<>();
        for (String s : set) {
            // Each entry is split back into its two integers, moved, and re-joined, so the result
            // compares directly with another lit set.
            int[] p = move.to(Integer.parseInt(s.split(",")[0]), Integer.parseInt(s.split(",")[1]));
            out.add(p[0] + "," + p[1]);
        }
        return out;
    }

    /** What the buffer draws at (15, 15) of a black image. */
    private static Set<String> drawn(Object buffer) throws Exception {
        // 30 by 30 around (15, 15) leaves room for the 6 by 9 frame turned or drawn at twice its
        // size.
        Image image = black(30, 30);
        call(buffer, "draw", image.getGraphics(), null, 0, 15, 15);
        return lit(image, 15, 15);
    }

    @Test
    public void spriteAdvancesFramesLoopsAndPlaysOncePassesToTheEnd() throws Exception {
        Object digits = sprite(DIGITS);
        // 99 ms is still 1 ms short of frame 0's 100 ms.
        call(digits, "update", 99);
        assertEquals(0, frame(digits));
        call(digits, "update", 1);
        assertEquals("a frame of 100 ms ends after 100 ms", 1, frame(digits));
        // From frame 1, 250 ms would reach frame 3 if the 50 ms left over after two frames were
        // kept; looping keeps none of it.
        call(digits, "update", 250);
        assertEquals("looping drops the time left over: one frame on", 2, frame(digits));
        // Eight more frames take 2 through 9, and the ninth... the eighth step wraps from 9 back
        // to 0: 2 + 8 = 10 frames of ten.
        for (int i = 0; i < 8; i++) {
            call(digits, "update", 100);
        }
        assertEquals("the set's loop byte makes it start again", 0, frame(digits));
        assertFalse((Boolean) call(digits, "isFinished"));

        call(digits, "setRepeat", false);
        // 250 ms from frame 0 crosses two 100 ms frames and keeps the 50 ms left for the next
        // update.
        call(digits, "update", 250);
        assertEquals("one pass carries the time over", 2, frame(digits));
        assertFalse((Boolean) call(digits, "isFinished"));
        // 1000 ms would run far past the tenth frame; a single pass stops on frame 9 and later
        // updates leave it there.
        call(digits, "update", 1000);
        assertEquals("the pass ends on the last frame", 9, frame(digits));
        assertTrue((Boolean) call(digits, "isFinished"));
        call(digits, "update", 500);
        assertEquals(9, frame(digits));

        call(digits, "setRepeat", true);
        // From frame 9, repeat wraps to frame 0 rather than carrying the rest of the 1050 ms.
        call(digits, "update", 1050);
        assertEquals("repeating wraps past the end", 0, frame(digits));
        assertFalse((Boolean) call(digits, "isFinished"));
    }

    @Test
    public void shortAndLongFormFrameSetsAndSharedFramesDecode() throws Exception {
        short[] map = decode(0x2B0015);
        assertArrayEquals("long form: 16-bit pivot and bounds", new short[] {0, 0, 1, 1, 1, 1}, Arrays.copyOf(map, 6));
        // map[7] is frame 0's data offset; the data starts with its entry count.
        int icons = map[7];
        assertArrayEquals("20 icon positions, 16-bit", new short[] {20, 0, -144, -108}, Arrays.copyOfRange(map, icons, icons + 4));
        // Entries are five shorts each after the count, so the twentieth starts at 1 + 19 * 5 =
        // 96.
        assertArrayEquals("the last one", new short[] {0, 144, 108}, Arrays.copyOfRange(map, icons + 96, icons + 99));
        short[] path = decode(COLUMN);
        assertArrayEquals("pivot, bounds, 2 frames, loop", new short[] {0, 0, 1, 1, 2, 1}, Arrays.copyOf(path, 6));
        assertArrayEquals("frame 0: 100 ms, tint FF808080 in two halves", new short[] {100, (short) 0xFF80, (short) 0x8080},
            Arrays.copyOfRange(path, 8, 11));
        int rects = path[7];
        assertArrayEquals("10 rects, the first: id 0, x and y signed", new short[] {10, 0, -56, -99},
            Arrays.copyOfRange(path, rects, rects + 4));
        // The fill layers follow the rect list: one count short plus 5 shorts for each of the 10
        // rects, 51 in all.
        int layers = rects + 1 + 5 * 10;
        assertArrayEquals("one fill layer: colour E0E0E0, x, y, w, and h 198 unsigned",
            new short[] {1, 2, (short) 0xFFE0, (short) 0xE0E0, -57, -99, 2, 198},
            Arrays.copyOfRange(path, layers, layers + 8));
        // Frame 1's entry begins at index 12, so its data offset sits at 13.
        int loop = path[13];
        // Two five-short entries after the count: the column's top stage and its bottom one.
        assertArrayEquals("frame 1: the walkers' loop", new short[] {2, 0, -56, -99, 0, 0, 0, -56, 99, 0, 0, 0},
            Arrays.copyOfRange(path, loop, loop + 12));

        short[] nine = decode(NINE_PATCH);
        // Index 4 holds the frame count.
        assertEquals(9, nine[4]);
        // Frame 2's offset is at 7 + 12 = 19. It holds frame 0's offset with bit 15 set, masked to
        // an unsigned value before comparing.
        assertEquals("frame 2 points at frame 0's data, marked shared", nine[7] | 0x8000, nine[7 + 2 * 6] & 0xFFFF);
        Object patch = sprite(NINE_PATCH);
        int[][] drawn = new int[3][];
        int[] frames = {0, 2, 1};
        // Frames 0, 2 and 1 are each drawn at (2, 2) on their own black image, so only the frame
        // choice differs.
        for (int i = 0; i < 3; i++) {
            Image image = black(20, 20);
            call(patch, "setFrame", frames[i]);
            call(patch, "draw", image.getGraphics(), 2, 2);
            drawn[i] = pixels(image);
        }
        assertArrayEquals("a shared frame draws its source", drawn[0], drawn[1]);
        assertFalse(Arrays.equals(drawn[0], drawn[2]));
        // Two decodes of -1 must give the very same array instance, not equal copies.
        assertSame("no data: the one empty frame", decode(-1), decode(-1));
    }

    @Test
    public void walkersFollowTheColumnPathAndGoRoundIt() throws Exception {
        // Play from the main menu; cell 31 is left with the right soft key and any other cell with
        // fire until the map, cell 30, shows.
        play.choose(2);
        while (play.cell() != 30) {
            play.press(play.cell() == 31 ? Play.SOFT_RIGHT : Play.FIRE);
        }
        // The map fills the static waypoints once it starts its walkers, so the test waits for
        // that before reading them.
        play.waitFor("the walkers", () -> play.statics("PathWalker", "waypoints") != null);
        int[][] path = (int[][]) play.statics("PathWalker", "waypoints");
        assertArrayEquals("chapter 0's column, first to last stage", new int[][] {{0, -44}, {0, 44}}, path);
        // The clone keeps a snapshot, since the game may update positionY in place.
        int[] y = ((int[]) play.statics("PathWalker", "positionY")).clone();
        Thread.sleep(300);
        int[] x = (int[]) play.statics("PathWalker", "positionX");
        int[] now = (int[]) play.statics("PathWalker", "positionY");
        for (int i = 0; i < 4; i++) {
            // After 300 ms each of the four walkers must still be on x = 0 and have a new y inside
            // the column's ±44.
            assertTrue("walker " + i + " moves along the column", x[i] == 0 && now[i] != y[i] && Math.abs(now[i]) <= 44);
        }
        // Leave the map: past the opening talk text (left soft key) to the chapter view's right soft key.
        int[] softKeys = (int[]) play.statics("Platform", "softKeys");
        while (play.cell() != 0) {
            play.press(softKeys[1] == 13 ? Play.SOFT_RIGHT : Play.SOFT_LEFT);
        }
        // Off the map the walkers are the test's: one walker at the first stage.
        int[] wx = {0};
        // These arrays replace PathWalker's statics, so every advance writes where the test can
        // read it.
        int[] wy = {-44};
        int[] seg = {0};
        Object[][] fields = {{"waypoints", path}, {"positionX", wx}, {"positionY", wy}, {"segmentIndex", seg}};
        for (Object[] f : fields) {
            Field field = type("PathWalker").getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        // The segment of 88 measures 85 (approxHypot); a step moves its share of the segment.
        play.call("PathWalker", "advance", 0, 10);
        // 88 * 10 / 85 is 10 in integer division, so the walker goes from -44 to -34.
        assertEquals(-44 + 88 * 10 / 85, wy[0]);
        assertEquals(0, seg[0]);
        play.call("PathWalker", "advance", 0, 80);
        // 10 + 80 = 90 of an 85 segment overruns by 5; on segment 1 that is 44 - 88 * 5 / 85 = 39.
        assertEquals("past the last point, 5 on along the way back to the first", 44 - 88 * 5 / 85, wy[0]);
        assertEquals(1, seg[0]);
        play.call("PathWalker", "advance", 0, 200);
        // 5 + 200 = 205: 80 back to the first point, 85 to the last, then 35 down, 44 - 3080 / 85
        // = 8.
        assertEquals("round the loop: past the first point, the last, then 35 on", 44 - 88 * 35 / 85, wy[0]);
        assertEquals(1, seg[0]);
        // A step of exactly the segment lands on its end point, which counts as reached.
        wy[0] = -44;
        seg[0] = 0;
        play.call("PathWalker", "advance", 0, 85);
        // After a step of exactly 85, a step of 0 must leave the walker at 44 and already on
        // segment 1.
        play.call("PathWalker", "advance", 0, 0);
        assertEquals(44, wy[0]);
        assertEquals(1, seg[0]);
    }

    @Test
    public void tintChangesTheColoursAndRotationAndFlipsMirrorTheFrame() throws Exception {
        Object digits = sprite(DIGITS);
        // Frame 7 of the digits set.
        call(digits, "setFrame", 7);
        // Tinted drawing: each channel moves by twice the tint's distance from 0x80; the key colour
        // around the frame stays transparent.
        Image image = black(40, 20);
        Graphics g = image.getGraphics();
        // Copies are drawn 10 pixels apart, so rgb[1 * 40 + 12] is the same frame pixel as rgb[1 *
        // 40 + 2]. With pivot (3, 4), the anchor (5, 5) puts the frame's top left at (2, 1).
        call(digits, "draw", g, 5, 5);
        call(digits, "drawWithImage", g, null, 0, 15, 5, 0xFF404040, 0, 1024, 1024);
        call(digits, "drawWithImage", g, null, 0, 25, 5, 0xFFC04080, 0, 1024, 1024);
        call(digits, "drawWithImage", g, null, 0, 35, 5, 0x00404040, 0, 1024, 1024);
        int[] rgb = pixels(image);
        assertEquals("the top left of the 7, white", 0xFFFFFF, rgb[1 * 40 + 2]);
        // A white channel of 0xFF plus 2 * (0x40 - 0x80) gives 255 - 128 = 0x7F.
        assertEquals("tint 404040", 0x7F7F7F, rgb[1 * 40 + 12]);
        // With tint C04080, red 0xFF + 128 stays at 0xFF, green falls to 0x7F and blue keeps 0xFF.
        assertEquals("tint C04080", 0xFF7FFF, rgb[1 * 40 + 22]);
        // Row 5, column 12 is offset (0, 4) inside the second copy, a key-colour pixel.
        assertEquals("the key colour", 0, rgb[5 * 40 + 12]);
        assertEquals("a fully transparent tint draws nothing", 0, rgb[1 * 40 + 32]);
        call(digits, "drawWithImage", g, null, 0, 15, 5, 0xFF808080, 0, 1024, 1024);
        assertEquals("a new tint on the same frame starts from its colours", 0xFFFFFF, pixels(image)[1 * 40 + 12]);

        // The buffer: the frame drawn in, then rotated about its anchor or mirrored in place.
        Image plain = black(30, 30);
        // The plain frame drawn at (15, 15) gives the reference shape for the buffer checks.
        call(digits, "draw", plain.getGraphics(), 15, 15);
        Set<String> shape = lit(plain, 15, 15);
        Object r = type("RotatingImage").getConstructor().newInstance();
        // The buffer is sized to the frame, 6 by 9 with pivot (3, 4), so drawing the frame at (3,
        // 4) fills it from its top-left corner.
        call(r, "resize", 6, 9, 3, 4, true);
        call(digits, "draw", Play.get(r, "graphics"), 3, 4);
        // A tint of 808080 moves no channel, so the buffer should match the plain draw.
        call(r, "applyTint", 0xFF808080);
        assertEquals(shape, drawn(r));
        // A full turn is 65536 here, so 32768 is half a turn. The quarter turn maps (dx, dy) to
        // (-dy, dx) because screen y runs downward.
        call(r, "setRotation", 32768);
        assertEquals("half a turn", moved(shape, (dx, dy) -> new int[] {-dx, -dy}), drawn(r));
        call(r, "setRotation", 16384);
        assertEquals("a quarter turn clockwise", moved(shape, (dx, dy) -> new int[] {-dy, dx}), drawn(r));
        call(r, "setRotation", 0);
        call(r, "flip", 1);
        // Column c has offset c - 3, and 5 - c has offset 2 - c, which is -1 - dx.
        Set<String> mirrored = moved(shape, (dx, dy) -> new int[] {-1 - dx, dy});
        assertEquals("rows mirrored: column c of 6 becomes 5 - c", mirrored, drawn(r));
        call(r, "flip", 1);
        assertEquals(shape, drawn(r));
        call(r, "flip", 2);
        // With pivot row 4 the middle of 9 rows, 8 - r has offset 4 - r, which is -dy.
        assertEquals("columns mirrored: row r of 9 becomes 8 - r", moved(shape, (dx, dy) -> new int[] {dx, -dy}), drawn(r));
        call(r, "flip", 3);
        // The flip flags combine as XOR: 2 then 3 leaves 1.
        assertEquals("both at once: back to rows mirrored only", mirrored, drawn(r));

        // Scaled: set upright again after a turn, the buffer is resampled from the upright frame.
        Play.set(r, "scaleX", 2048);
        // 1024 is the unit scale passed to drawWithImage above, so 2048 is twice the size on each
        // axis.
        Play.set(r, "scaleY", 2048);
        Set<String> big = drawn(r);
        call(r, "setRotation", 16384);
        drawn(r);
        call(r, "setRotation", 0);
        // The quarter turn in between must not leave a rotated buffer behind once the turn is set
        // back to 0.
        assertEquals("upright at twice the size again", big, drawn(r));
    }
}
