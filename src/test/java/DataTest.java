/*
 * JUnit tests that start the game in MicroEmulator through the Play helper, reach into game
 * classes by name and reflection, and check both the shipped resources and scripted play. One test
 * reads every resource file through the game's decoders and loaders. One builds an indexed image
 * by hand to see how encodePng treats stored checksums. One loads all 100 tracks while collecting
 * exceptions the host logs. Two drive the menus, aiming and shots to the goal, with and without
 * the cheat code. Each test keeps its Play in the play field so that stop can shut it down
 * afterwards.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/** The shipped data read through the game's code, and the play-field rules on a shipped track. */
public class DataTest {
    private Play play;

    @After
    public void stop() throws Exception {
        if (this.play != null) {
            this.play.stop();
        }
    }

    private Object call(String type, String method, Object... args) throws Exception {
        return this.play.call(type, method, args);
    }

    private Object stat(String type, String field) {
        return this.play.statics(type, field);
    }

    /** Calls an instance method of a game object. */
    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Searches only methods declared on the object's own class and calls the first one found
        // with that name and argument count.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new AssertionError("no method " + name);
    }

    @Test
    public void everyResourceIsPresentAndDecodes() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        int sprites = 0;
        // Each file name is the resource id in hex. Packs 0x23 to 0x2E are decoded as frame sets,
        // except 0x230003, which is read below as an image.
        for (String name : new File("src/main/resources/d").list()) {
            int id = Integer.parseInt(name, 16);
            if (id >> 16 >= 0x23 && id >> 16 <= 0x2E && id != 0x230003) {
                short[] set = (short[]) call("ImageCache", "decodeFrame", id, true);
                // The test reads entry 4 of a set as its frame count and entry 8 + 6f as the
                // duration of frame f, and requires both to be at least 1.
                assertTrue(name, set[4] >= 1);
                for (int f = 0; f < set[4]; f++) {
                    assertTrue(name + " frame " + f + " lasts", set[8 + 6 * f] >= 1);
                }
                sprites++;
            }
        }
        assertTrue(sprites >= 364);
        for (int id : new int[] {0x020000, 0x1F000C, 0x1F000D}) {
            assertNotNull(Integer.toHexString(id), call("Platform", "getImage", id));
        }
        assertTrue(((Image) call("ImageCache", "loadImage", 0x230003, 0, 1024)).getWidth() > 0);
        int[][] palettes = (int[][]) stat("ImageCache", "palettes");
        // Resource 0xF80001 holds four bytes per palette, so its length divided by 4 must match
        // the number of palettes loaded.
        assertEquals(((byte[]) call("Platform", "readBytes", 0xF80001)).length / 4, palettes.length);
        for (int[] palette : palettes) {
            assertTrue(palette.length >= 1 && palette.length <= 256);
        }
        // The link grid: a column per link, each naming a label, a title, a badge and an icon.
        DataInputStream grid = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) call("Platform", "readBytes", 0x1F000E)));
        // The grid starts with a one-byte link count, then four ints per link. There must be at
        // least as many links as "!.!"-separated entries in setting 5.
        int links = grid.readByte();
        assertTrue(links >= ((String) call("Platform", "getStringValue", 5)).split("!\\.!").length);
        for (int i = 0; i < links; i++) {
            for (int k = 0; k < 4; k++) {
                int id = grid.readInt();
                // The first two ints are string ids that must resolve; the last two are image ids
                // that are -1 or load.
                assertTrue(k < 2 ? call("Platform", "getString", id) != null : id == -1 || call("Platform", "getImage", id) != null);
            }
        }
        for (int id : new int[] {0x060000, 0x070000, 0x070001, 0x080000, 0x090000, 0x0A0000, 0x0B0000, 0x0C0000}) {
            byte[] sound = (byte[]) call("Platform", "readBytes", id);
            assertNotNull(Integer.toHexString(id), sound);
            // Each sound must start with a WAV (RIFF) or MIDI (MThd) header.
            assertTrue(new String(sound, 0, 4, "ISO-8859-1").matches("RIFF|MThd"));
        }
    }

    @Test
    public void indexedImagesCarryTheirOwnChecksums() throws Exception {
        // No shipped image is indexed (all sprites draw shapes; 230003 names a PNG), so one is built
        // through the game's encoder: 4 x 2 pixels of palette 0, index 0 (transparent) and 1 (white).
        this.play = Play.fresh();
        int[] palette = ((int[][]) stat("ImageCache", "palettes"))[0];
        // Two rows of four palette indexes. Each scan line gets the PNG filter byte 0 in front,
        // which makes 10 bytes.
        byte[] pixels = {0, 1, 1, 0, 1, 0, 0, 1};
        ByteArrayOutputStream scan = new ByteArrayOutputStream();
        for (int row = 0; row < 2; row++) {
            scan.write(0);
            scan.write(pixels, row * 4, 4);
        }
        Adler32 adler = new Adler32();
        adler.update(scan.toByteArray());
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // The chunk type IDAT, zlib header 78 01, then one final stored deflate block: length 10
        // little-endian and its ones' complement, followed by the 10 scan bytes and their
        // Adler-32.
        idat.write(new byte[] {'I', 'D', 'A', 'T', 0x78, 0x01, 1, 10, 0, (byte) 0xF5, (byte) 0xFF});
        idat.write(scan.toByteArray());
        java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(18);
        // data is 18 bytes: the short 4 at 0, the Adler-32 at 2, the chunk CRC at 6 and the eight
        // pixels at 10; bytes 2 to 5 also close the IDAT data.
        data.putShort((short) 4).putInt((int) adler.getValue());
        idat.write(data.array(), 2, 4);
        CRC32 crc = new CRC32();
        // The CRC covers the chunk type and its data, as PNG requires.
        crc.update(idat.toByteArray());
        data.putInt((int) crc.getValue()).put(pixels);
        byte[] png = (byte[]) call("ImageCache", "encodePng", palette, data.array(), 4, 2, -1, 10, 0, 1024);
        Image image = Image.createImage(png, 0, png.length);
        int[] argb = new int[8];
        image.getRGB(argb, 0, 4, 0, 0, 4, 2);
        // Index 1 must come out opaque white and index 0 fully transparent.
        assertEquals(0xFFFFFFFF, argb[1]);
        assertEquals(0, argb[0] >>> 24);
        assertEquals(0xFFFFFFFF, argb[7]);
        // At scale 1 the stored adler32 and CRC32 are copied as they are, so they must be right ...
        byte[] zeroed = data.array().clone();
        // Zeroing bytes 2 to 9 clears both stored checksums.
        java.util.Arrays.fill(zeroed, 2, 10, (byte) 0);
        png = (byte[]) call("ImageCache", "encodePng", palette, zeroed, 4, 2, -1, 10, 0, 1024);
        // The last 20 bytes of a PNG are the Adler-32, the IDAT CRC and the 12-byte IEND chunk, so
        // the first eight read here are the two copied zeros.
        assertEquals(0, java.nio.ByteBuffer.wrap(png, png.length - 20, 8).getLong());
        // ... while a scaled image gets them computed.
        png = (byte[]) call("ImageCache", "encodePng", palette, zeroed, 4, 2, -1, 10, 0, 2048);
        image = Image.createImage(png, 0, png.length);
        assertEquals(8, image.getWidth());
    }

    @Test
    public void everyTrackIsReadWithoutError() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        Object field = Play.get(play.field("screen"), "playField");
        // evolutionIds is read as a static of the screen's class and must list 100 tracks, one per
        // stage.
        int[] tracks = (int[]) Play.get(play.field("screen").getClass(), "evolutionIds");
        assertEquals(100, tracks.length);
        // The game's printStackTrace goes to the host's log ("MIDlet caught").
        java.util.List<Throwable> errors = new java.util.ArrayList<>();
        // Collects every throwable the emulator logs, which is where the game's caught exceptions
        // end up.
        LoggerAppender log = event -> {
            if (event.getThrowable() != null) {
                errors.add(event.getThrowable());
            }
        };
        Logger.addAppender(log);
        try {
            for (int stage = 0; stage < 100; stage++) {
                // Each track is configured with its stage number counted from 1 and then loaded;
                // any exception logged during this fails the stage.
                invoke(field, "configure", tracks[stage], true, stage + 1);
                invoke(field, "onEvent", 1);
                invoke(field, "onEvent", 2);
                invoke(field, "loadLevel");
                assertEquals("stage " + stage, "[]", errors.toString());
                // Besides loading cleanly, each track must give a kart class of at least 1, a
                // difficulty of at most 3 and a kart of type 1, which is taken as the goal.
                assertTrue("stage " + stage, (Integer) Play.get(field, "kartClass") >= 1 && (Integer) Play.get(field, "difficulty") <= 3);
                assertNotNull("a goal on stage " + stage, invoke(field, "findKartOfType", 1));
            }
        } finally {
            // Removed in finally, so a failed stage does not leave the appender on the shared
            // logger.
            Logger.removeAppender(log);
        }
    }

    /** A field of the play field (state, fuel, launchCount = shots, chargePower = power). */
    private int map(String name) {
        return (Integer) Play.get(Play.get(play.field("screen"), "playField"), name);
    }

    private int state() {
        return (Integer) Play.get(play.field("screen"), "state");
    }

    /** A talk box or the results wait for fire. */
    private boolean talking() {
        int state = state();
        // State 5 counts as talking only while Dialogs is below state 3; states 0, 2 and 6 never
        // count.
        return state != 0 && state != 2 && state != 6 && (state != 5 || (Integer) stat("Dialogs", "state") < 3);
    }

    /** Presses fire on talk boxes until the check holds. */
    private void talkUntil(String what, Play.Check check) throws Exception {
        play.waitFor(what, () -> {
            // Fire is pressed only on cell 25 while a box waits, at most once per poll, and the
            // check is evaluated after it.
            if (play.cell() == 25 && talking()) {
                play.press(Play.FIRE);
            }
            return check.holds();
        });
    }

    /** From the main menu through the intro and the tips question (tips off) to the path view. */
    private void toPathView() throws Exception {
        // Item 2 of the main menu starts the game. Cell 31 is skipped with the right soft key, and
        // on cell 13 item 1 is chosen, turning tips off.
        play.choose(2);
        play.waitFor("the stage map", () -> {
            int cell = play.cell();
            if (cell == 31) {
                play.press(Play.SOFT_RIGHT);
            } else if (cell == 13) {
                play.choose(1);
            }
            return cell == 30 && (Integer) stat("LevelScreen", "mode") == 4;
        });
        play.press(Play.FIRE);
        play.waitFor("the path view", () -> (Integer) stat("LevelScreen", "mode") == 8);
    }

    private void toAiming() throws Exception {
        // && binds first: either the screen is in state 2 with the play field in state 0, or
        // Dialogs has reached state 5, which the energy test uses to stop shooting.
        talkUntil("aiming", () -> state() == 2 && map("state") == 0 || (Integer) stat("Dialogs", "state") == 5);
    }

    private void hold(int key, String what, Play.Check until) throws Exception {
        // Goes to the emulator's display directly, so the key stays down across frames until the
        // check holds and is then released.
        DisplayAccess display = MIDletBridge.getMIDletAccess(play.midlet).getDisplayAccess();
        display.keyPressed(key);
        play.waitFor(what, until);
        display.keyReleased(key);
    }

    /** Holds fire until the power reaches the value, lets go and waits for the launch. */
    private void shoot(int power) throws Exception {
        // launchCount is read before charging, so the wait ends on this shot's launch.
        int shots = map("launchCount");
        hold(Play.FIRE, "power " + power, () -> map("chargePower") >= power);
        play.waitFor("the shot", () -> map("launchCount") > shots);
    }

    @Test
    public void aShotCollectsItemsAndReachesTheGoal() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        toPathView();
        // The save record before play; the end of the test compares against it to show the stage
        // result was written.
        byte[] saved = (byte[]) call("Platform", "readData", "evolutiondata");
        play.press(Play.FIRE);
        play.waitCell(25);
        assertEquals(0, call("LevelScreen", "getCurrentStage"));
        toAiming();
        play.press(Play.FIRE);
        // A tap of fire followed by a wait: the field must still be aiming, with full fuel.
        Thread.sleep(300);
        assertEquals("a release within 150 ms cancels", 0, map("state"));
        assertEquals(1000, map("fuel"));
        // Track A: the goal 15 tiles ahead, two pickups on the way; power 341-580 holes out.
        shoot(400);
        // 1000 / 9 gives 111 in integer arithmetic, so one shot leaves 889.
        assertEquals("a shot costs 1000 / (3 * class 3)", 889, map("fuel"));
        play.waitFor("the goal", () -> map("state") == 9);
        assertEquals(2, stat("EventLog", "itemCount"));
        // Fuel gained after the shot; with two pickups of 50 it must be at least 100 and a
        // multiple of 10.
        int gained = map("fuel") - 889;
        assertTrue("each pickup gives 50, each bounce 10: " + gained, gained >= 100 && gained % 10 == 0);
        talkUntil("the map", () -> play.cell() == 30);
        assertEquals((short) 1, call("LevelScreen", "getState", 0));
        assertTrue("stage 1 opens", ((boolean[]) stat("LevelScreen", "opened"))[1]);
        assertEquals(2, ((int[]) stat("Config", "progress"))[16]);
        assertFalse("saved after the stage", java.util.Arrays.equals(saved, (byte[]) call("Platform", "readData", "evolutiondata")));
    }

    @Test
    public void weakShotsRunOutOfEnergyAndTheCheatReachesTheGoal() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        // The cheat code, typed on the main menu as keypad digits.
        play.press(55, 56, 54, 51, 50, 50, 52, 51, 50, 56);
        assertTrue((Boolean) Play.get(play.field("screen"), "cheatActive"));
        toPathView();
        // Cheat key 2 on the path view wins the column's stages up to the last: stage 2 opens.
        play.press(50);
        // Moves right until the path view points at stage 2.
        while ((Integer) stat("LevelScreen", "pathIndex") < 2) {
            play.press(Play.RIGHT);
        }
        play.press(Play.FIRE);
        play.waitCell(25);
        assertEquals(2, call("LevelScreen", "getCurrentStage"));
        toAiming();
        Object aim = play.statics("IsoMap", "aimKart");
        int angle = (Integer) Play.get(aim, "angle");
        // Aims left only until the angle changes.
        hold(Play.LEFT, "aiming left", () -> (Integer) Play.get(aim, "angle") != angle);
        int shots = 0;
        // Shots at power 20 repeat until Dialogs reaches state 5, the end of energy.
        for (; (Integer) stat("Dialogs", "state") != 5; toAiming()) {
            shoot(20);
            shots++;
        }
        // Nine shots cost 999 and leave 1; the tenth takes the fuel below zero.
        assertEquals("9 shots of 111 leave 1", 10, shots);
        assertTrue(map("fuel") <= 0);
        talkUntil("the failure notice", () -> state() == 5);
        // Commands 2 and 7 sit on the left and right soft keys of the failure notice.
        assertArrayEquals("retry, leave", new int[] {2, 7}, (int[]) stat("Platform", "softKeys"));
        play.press(Play.FIRE);
        // Fire sends the left command, and the stage restarts with full fuel.
        play.waitFor("the retry", () -> map("fuel") == 1000);
        toAiming();
        // Holding '#' (35) with the cheat active must bring the field to state 9, the goal.
        hold(35, "the goal", () -> map("state") == 9);
        talkUntil("the map", () -> play.cell() == 30);
        // Stage 2 must be marked won, and the first stage of chapter 1 unlocked.
        assertEquals((short) 1, call("LevelScreen", "getState", 2));
        assertTrue("chapter 1 opens", ((boolean[][]) stat("LevelScreen", "unlocked"))[1][0]);
    }
}
