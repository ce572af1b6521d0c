/*
 * Drives the game's Platform class through Play's reflection: it checks text lookup and
 * placeholder filling, writing, overwriting and deleting a record, a launch count that a record
 * keeps across starts, and key mapping with soft-key commands. Each test starts the game itself,
 * and the After method stops it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The facade's rules as the game uses them: text, records, the launch count, keys and commands. */
public class PlatformTest {
    private Play play;

    @After
    public void stop() throws Exception {
        // Null when the test threw before Play started the game.
        if (this.play != null) {
            this.play.stop();
        }
    }

    @Test
    public void formatFillsPlaceholdersOfTheLanguageFile() throws Exception {
        this.play = Play.fresh();
        String progress = (String) play.call("Platform", "getString", 129);
        String text = (String) play.call("Platform", "format", progress, new String[] {"3", "20"});
        assertTrue(text, text.contains("3") && text.contains("20") && !text.contains("{"));
        // Placeholders take arguments by index, so {1} takes b and {0} takes a. {2} has no
        // argument and comes out empty, giving b-a-.
        assertEquals("b-a-", play.call("Platform", "format", "{1}-{0}-{2}", new String[] {"a", "b"}));
        assertNull(play.call("Platform", "getString", -1));
    }

    @Test
    public void recordIsWrittenReadBackAndDeleted() throws Exception {
        this.play = Play.fresh();
        byte[] data = {3, 1, 4, 1, 5};
        play.call("Platform", "writeData", "evolutionsettings", data, 1);
        assertArrayEquals(data, (byte[]) play.call("Platform", "readData", "evolutionsettings"));
        play.call("Platform", "writeData", "evolutionsettings", new byte[] {9}, 1);
        assertArrayEquals(new byte[] {9}, (byte[]) play.call("Platform", "readData", "evolutionsettings"));
        // Writing null deletes the record, so reading it back gives null.
        play.call("Platform", "writeData", "evolutionsettings", null, 1);
        assertNull(play.call("Platform", "readData", "evolutionsettings"));
    }

    @Test
    public void launchesAreCountedAcrossStartsUpToTheCap() throws Exception {
        this.play = Play.fresh();
        // Stopping without wiping keeps the records, so the next start counts on from this one.
        play.stop();
        // The extra line replaces the JAD's Trial-Launches attribute. On this second start the
        // count reaches 2, still within that cap.
        this.play = Play.start("Trial-Launches: 2\n");
        Object trial = play.call("Platform", "getTrial");
        assertEquals(2, Play.get(trial, "launchCount"));
        assertEquals(0, Play.get(trial, "screenIndex"));
        play.stop();
        this.play = Play.start("Trial-Launches: 2\n");
        trial = play.call("Platform", "getTrial");
        // After the third start, record pc holds 3 in its first byte, one past the cap of 2.
        assertEquals(3, ((byte[]) play.call("Platform", "readData", "pc"))[0]);
        assertEquals("past the cap the expired page shows", 1, Play.get(trial, "screenIndex"));
    }

    @Test
    public void keysMapToGameActionsAndSoftKeysSendCommands() throws Exception {
        this.play = Play.fresh();
        assertEquals(50, play.call("Platform", "getGameAction", Play.UP));
        assertEquals(53, play.call("Platform", "getGameAction", Play.FIRE));
        assertEquals(52, play.call("Platform", "getGameAction", Play.LEFT));
        // Codes 55 and 35 come back unchanged, while the direction keys map to other values.
        assertEquals(55, play.call("Platform", "getGameAction", 55));
        assertEquals(35, play.call("Platform", "getGameAction", 35));
        play.toMainMenu();
        // The left soft key of the main menu is command 32, select: on "Options" it opens them.
        Object menu = Play.get(play.field("flow"), "frame");
        while ((Integer) Play.get(menu, "focusIndex") != 3) {
            play.press(Play.DOWN);
        }
        play.press(Play.SOFT_LEFT);
        play.waitCell(3);
        assertEquals(0, play.call("Platform", "getKeyKind", 0));
        play.press(Play.SOFT_RIGHT);
        // The right soft key leaves the options and returns to the main menu, cell 0.
        play.waitCell(0);
    }
}
