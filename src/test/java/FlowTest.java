/*
 * Runs the game as a player would, through the Play helper and MicroEmulator's bridge. Tests press
 * keys, wait on the number of the cell shown, then read private state to check what the screen
 * offers. That state includes the flow's menu frame, the saved settings record, the sound mode,
 * the last music id and the tips flag. Tests that check what persists stop the Play and start it
 * again with Play.start(null). Each test leaves the game running for the @After hook to stop.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The start flow as a player runs it: splashes, loading, first-run questions, options, music, quit. */
public class FlowTest {
    private Play play;

    @After
    public void stop() throws Exception {
        // play is null when a test fails before starting one, or after exitQuitsTheGame, which has
        // already quit.
        if (this.play != null) {
            this.play.stop();
        }
    }

    /** The title the menu shown draws. */
    private String title() {
        // The first line of the shown menu's title.
        return ((String[]) Play.get(menu(), "titleLines"))[0];
    }

    /** The option the item of the menu shown has selected (the On/Off the player sees). */
    private int option(int item) {
        // 0 is the item's first choice.
        return ((int[]) Play.get(menu(), "itemSelectedIndex"))[item];
    }

    private Object menu() {
        // Read on every call, since the flow's frame changes with each cell.
        return Play.get(play.field("flow"), "frame");
    }

    private String text(int id) throws Exception {
        return (String) play.call("Platform", "getString", id);
    }

    private int music() {
        return (Integer) Play.get(play.field("screen"), "lastMusic");
    }

    private byte[] settings() throws Exception {
        // Byte 0 of this record holds the chosen language, 1 after picking German.
        return (byte[]) play.call("Platform", "readData", "evolutionsettings");
    }

    /** Fires through the splashes up to the first cell after them. */
    private int pastSplashes() throws Exception {
        // Polls up to 500 times at 20 ms. It keeps going while nothing is shown (a negative cell)
        // or a cell of 17 or above is shown, firing on those to skip the splashes.
        for (int n = 0; n < 500 && (play.cell() < 0 || play.cell() >= 17); n++) {
            if (play.cell() >= 17) {
                play.press(Play.FIRE);
            }
            Thread.sleep(20);
        }
        return play.cell();
    }

    /** Milliseconds the cell stays on screen without a key. */
    private long shown(int cell) throws Exception {
        // Timing starts only once the cell is on screen, so start-up time is not counted.
        play.waitCell(cell);
        long start = System.currentTimeMillis();
        play.waitFor("leaving " + cell, () -> play.cell() != cell);
        return System.currentTimeMillis() - start;
    }

    /** Main menu, Play, skips the intro slides and answers a tips question with Yes, to the map. */
    private void toMap() throws Exception {
        play.toMainMenu();
        play.choose(2);
        // Up to 200 polls at 50 ms. On cell 31 it presses the right soft key, on cell 13 fire, and
        // on any other cell it only waits.
        for (int n = 0; n < 200 && play.cell() != 30; n++) {
            int cell = play.cell();
            if (cell == 31) {
                play.press(Play.SOFT_RIGHT);
            } else if (cell == 13) {
                play.press(Play.FIRE);
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void splashesTimeOutAfterThreeAndFiveSecondsOrSkipOnAKey() throws Exception {
        play = Play.fresh();
        long first = shown(17);
        // Three seconds are accepted between 2.5 and 4.5.
        assertTrue("splash 1 shown " + first + " ms", first > 2500 && first < 4500);
        play.waitCell(18);
        long start = System.currentTimeMillis();
        play.press(Play.FIRE);
        play.waitCell(7);
        assertTrue("fire skips splash 2", System.currentTimeMillis() - start < 1500);
        play.stop();
        play = Play.start(null);
        play.waitCell(17);
        start = System.currentTimeMillis();
        play.press(Play.FIRE);
        play.waitCell(18);
        assertTrue("fire skips splash 1", System.currentTimeMillis() - start < 1500);
        // Splash 2 is timed on the second run, since the first skipped it with fire.
        long second = shown(18);
        assertTrue("splash 2 shown " + second + " ms", second > 4500 && second < 6500);
    }

    @Test
    public void progressScreenShowsWhileACellLoadsThenTheCell() throws Exception {
        play = Play.fresh();
        toMap();
        Object flow = play.field("flow");
        Method percent = flow.getClass().getDeclaredMethod("getPercent");
        // getPercent is private, so it is opened for reflection once and called repeatedly.
        percent.setAccessible(true);
        DisplayAccess display = MIDletBridge.getMIDletAccess(play.midlet).getDisplayAccess();
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        for (long next = 0; play.cell() != 25 && System.currentTimeMillis() < end;) {
            // The bar is sampled only while cell 25 is loading. Checking loadingCell again after
            // the read drops a value taken just as loading ended.
            if ((Integer) play.field("loadingCell") == 25) {
                int p = (Integer) percent.invoke(flow);
                boolean still = (Integer) play.field("loadingCell") == 25;
                // Only changes are kept, so the list shows each step the bar took.
                if (still && (seen.isEmpty() || seen.get(seen.size() - 1) != p)) {
                    seen.add(p);
                }
            } else if (System.currentTimeMillis() > next) {
                // Fire opens the chapter, then plays its first stage; the press must not block.
                display.keyPressed(Play.FIRE);
                display.keyReleased(Play.FIRE);
                // Fire is sent at most every 300 ms while nothing is loading.
                next = System.currentTimeMillis() + 300;
            }
        }
        assertEquals(25, play.cell());
        // At least three distinct values, the first below half, must show a bar that moved while
        // loading.
        assertTrue("bar values " + seen, seen.size() >= 3 && seen.get(0) >= 0 && seen.get(0) < 50);
        for (int i = 1; i < seen.size(); i++) {
            assertTrue("bar rises " + seen, seen.get(i) >= seen.get(i - 1) && seen.get(i) <= 100);
        }
        assertEquals("every step counted: the bar ends full", Play.get(flow, "totalTime"), Play.get(flow, "elapsed"));
    }

    @Test
    public void firstRunLanguageListPreviewsPicksAndIsNotAskedAgain() throws Exception {
        play = Play.fresh();
        assertEquals(7, pastSplashes());
        assertEquals("Choose language", text(30));
        play.press(Play.DOWN);
        // Text 30 is read from the live string table, so a language change appears there at once.
        assertEquals("moving down previews German", "Sprache wählen", text(30));
        play.press(Play.FIRE);
        play.waitCell(6);
        assertEquals("Ton einschalten?", title());
        assertEquals("saved language", 1, settings()[0]);
        play.stop();
        play = Play.start(null);
        // With a language saved, the second run goes straight to the sound question, cell 6.
        assertEquals("no language list on the next start", 6, pastSplashes());
        assertEquals("Ton einschalten?", title());
    }

    @Test
    public void optionsLanguageMenuSwitchesTextsAndReturnsToOptions() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(3);
        play.waitCell(3);
        assertEquals("Options", title());
        // Options item 4 opens the language menu, cell 8, and its item 1 picks German.
        play.choose(4);
        play.waitCell(8);
        play.choose(1);
        play.waitCell(3);
        assertEquals("Optionen", title());
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        // Item 2 of the main menu, the one choose(2) opens elsewhere, now reads in German.
        assertEquals("Spielen", ((String[][]) Play.get(menu(), "itemLinesText"))[2][0]);
    }

    @Test
    public void soundOptionTogglesMute() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(3);
        play.waitCell(3);
        assertEquals("sound on", 0, option(0));
        play.choose(0);
        assertEquals("shows Off", 1, option(0));
        // Muting gives sound mode 3 and unmuting gives 0.
        assertEquals(3, play.call("Platform", "getSoundMode"));
        play.choose(0);
        assertEquals("shows On", 0, option(0));
        assertEquals(0, play.call("Platform", "getSoundMode"));
    }

    @Test
    public void soundQuestionIsAskedOnEveryStart() throws Exception {
        play = Play.fresh();
        pastSplashes();
        // Fire on the language list takes its first choice, English, on to the sound question.
        play.press(Play.FIRE);
        play.waitCell(6);
        assertEquals("Enable sound?", title());
        play.choose(1);
        assertEquals("No mutes", 3, play.call("Platform", "getSoundMode"));
        play.toMainMenu();
        play.choose(3);
        play.waitCell(3);
        assertEquals("options show sound Off", 1, option(0));
        play.stop();
        play = Play.start(null);
        // The sound question is cell 6 again, since language alone skips the list.
        assertEquals("asked again", 6, pastSplashes());
        play.choose(0);
        assertEquals("Yes unmutes", 0, play.call("Platform", "getSoundMode"));
    }

    @Test
    public void eachScreenPlaysItsMusic() throws Exception {
        play = Play.fresh();
        play.waitCell(17);
        // -1 means no music has been started for the screen.
        assertEquals("no music on the splash", -1, music());
        pastSplashes();
        play.press(Play.FIRE);
        play.waitCell(6);
        assertEquals("none on the sound question", -1, music());
        play.toMainMenu();
        assertEquals("menu music", 0x60000, music());
        play.choose(3);
        play.waitCell(3);
        assertEquals("none in options", -1, music());
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        assertEquals("menu music again", 0x60000, music());
        toMap();
        assertEquals("chapter 1 music on the map", 0x70001, music());
    }

    @Test
    public void tipsOptionTurnsStageTipsOnAndOff() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(3);
        play.waitCell(3);
        // Item 3 of the options is stage tips, with 0 showing Off.
        assertEquals("tips off", 0, option(3));
        play.choose(3);
        assertEquals("shows On", 1, option(3));
        assertTrue(tipsOn());
        play.choose(3);
        assertEquals("shows Off", 0, option(3));
        assertFalse(tipsOn());
    }

    private boolean tipsOn() {
        // TextTable's static loadAll flag follows the tips setting.
        return (Boolean) play.statics("TextTable", "loadAll");
    }

    @Test
    public void tipsQuestionIsAskedOnceOnTheFirstWayToTheMap() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(2);
        play.waitCell(31);
        // Up to 20 presses of the right soft key leave the intro slides.
        for (int n = 0; n < 20 && play.cell() == 31; n++) {
            play.press(Play.SOFT_RIGHT);
        }
        play.waitCell(13);
        assertEquals("Show stage tips?", title());
        play.choose(0);
        play.waitCell(30);
        assertTrue("Yes turns tips on", tipsOn());
        play.stop();
        play = Play.start(null);
        play.toMainMenu();
        play.choose(2);
        List<Integer> cells = new ArrayList<>();
        // Records each cell seen, 20 ms apart, so a failure lists the path taken to the map.
        while (play.cell() != 30 && cells.size() < 500) {
            cells.add(play.cell());
            Thread.sleep(20);
        }
        assertFalse("not asked again: " + cells, cells.contains(13));
    }

    @Test
    public void settingsAreSavedAndRestoredOnTheNextStart() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(3);
        play.waitCell(3);
        play.choose(3);
        play.choose(4);
        play.waitCell(8);
        play.choose(1);
        play.waitCell(3);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        // The record after German and tips On, read before the restart checks that both come back.
        assertEquals("[1, 0, 0, 0, 1]", Arrays.toString(settings()));
        play.stop();
        play = Play.start(null);
        play.toMainMenu();
        play.choose(3);
        play.waitCell(3);
        assertEquals("German kept", "Optionen", title());
        assertEquals("tips kept On", 1, option(3));
    }

    @Test
    public void aNewFlowMovesBeforeAnyCellIsShownAndStepsBackOnlyOverItsHistory() throws Exception {
        play = Play.fresh();
        // A flow is built directly with the game's screen, apart from the running one, to test its
        // moves alone.
        Object flow = play.type("TileLayer").getConstructor(int.class, play.type("EvolutionScreen"))
            .newInstance(0x030000, play.field("screen"));
        Play.invoke(flow, "apply", -3);
        // Stepping back three with no history changes nothing.
        assertEquals("nothing to step back to", 0, Play.get(flow, "historySize"));
        assertEquals("the start cell stays", 17, Play.get(flow, "currentTile"));
        // Code 25 + c moves to cell c; here no cell has been shown yet.
        Play.invoke(flow, "apply", 25);
        assertEquals(0, Play.get(flow, "currentTile"));
    }

    @Test
    public void exitQuitsTheGame() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(12);
        // Waits until the MIDlet's context is gone.
        play.waitFor("quit", () -> MIDletBridge.getMIDletContext(play.midlet) == null);
        assertEquals(true, Play.get(play.midlet, "quitting"));
        assertNotSame(play.midlet, MIDletBridge.getCurrentMIDlet());
        // Cleared so @After does not stop a game that has already quit.
        play = null;
    }
}
