/*
 * Checks the game's static rules through reflection on a running MIDlet: achievement progress and
 * logging in Config and MessageLog, grading and unlocking in LevelScreen, forms in Progress, stage
 * texts that TextTable gives only once, and the saved record read back after a restart. The
 * helpers wrap Play's lookups. Most tests call the game's static methods directly, after the menus
 * have built the state those methods need.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** The rules the screens rest on: achievements, the stage map, the forms, stage texts, the saved progress. */
public class ScreenRulesTest {
    private Play play;

    @After
    public void stop() throws Exception {
        if (this.play != null) {
            this.play.stop();
        }
    }

    /**
     * Play takes the first declared method with this name and argument count, so overloads with
     * the same count can't be told apart.
     */
    private Object call(String type, String method, Object... args) throws Exception {
        return this.play.call(type, method, args);
    }

    private Object stat(String type, String field) {
        return this.play.statics(type, field);
    }

    /**
     * Only fields declared on that class itself are found; a missing one throws
     * NoSuchFieldException.
     */
    private void setStatic(String type, String name, Object value) throws Exception {
        Field f = this.play.type(type).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Counts the solved entries among indexes 0-19, the 20 achievements these tests assume.
     */
    private int solved() throws Exception {
        int n = 0;
        for (int i = 0; i < 20; i++) {
            n += (Boolean) call("Config", "isSolved", i) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void achievementsCountUpLogOnceAndOpenFormZero() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        // This is the live static array, so it shows later progress without being read again.
        int[] progress = (int[]) stat("Config", "progress");
        for (int i = 0; i < 9; i++) {
            call("Config", "addProgress", 0);
        }
        // The achievements screen shows the entry partly done: "9 of 10".
        play.choose(5);
        play.waitCell(32);
        String shown = String.join(" ", (String[]) stat("Config", "lines"));
        assertTrue(shown, shown.contains((String) call("Platform", "format", call("Platform", "getString", 129), new String[] {"9", "10"})));
        assertEquals(0, stat("MessageLog", "logCount"));
        // The eleventh step leaves entry 0 at its requirement of 10, and the entry is logged only
        // when it is reached.
        call("Config", "addProgress", 0);
        call("Config", "addProgress", 0);
        assertEquals("stops at the requirement", 10, progress[0]);
        assertEquals("logged once", 1, stat("MessageLog", "logCount"));
        // The expected log begins with the two characters backslash and n, then a dash and string
        // 87.
        assertEquals("\\n- " + call("Platform", "getString", 87), stat("MessageLog", "log"));
        // Solves one more unsolved entry: two solved, two log entries.
        call("Config", "unlockRandom");
        assertEquals(2, solved());
        assertEquals(2, stat("MessageLog", "logCount"));
        // Form 0 costs 9999 items until every achievement is done, then 5; the others 2, 3, 4, 4.
        assertEquals(9999, call("Progress", "getRankStep", 0));
        for (int i = 0; i < 20; i++) {
            // isComplete stays false until every one of the 20 is solved, and it is checked before
            // each step.
            while (!(Boolean) call("Config", "isSolved", i)) {
                assertFalse(i + " not done", (Boolean) call("Config", "isComplete"));
                call("Config", "addProgress", i);
            }
        }
        assertTrue((Boolean) call("Config", "isComplete"));
        assertEquals(20, stat("MessageLog", "logCount"));
        // With nothing left to solve, unlockRandom logs nothing more.
        call("Config", "unlockRandom");
        assertEquals("nothing left to solve", 20, stat("MessageLog", "logCount"));
        int[] steps = new int[5];
        for (int form = 0; form < 5; form++) {
            steps[form] = (Integer) call("Progress", "getRankStep", form);
        }
        assertArrayEquals(new int[] {5, 2, 3, 4, 4}, steps);
    }

    @Test
    public void stageMapGradesOpenStagesColumnsChaptersAndForms() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        play.choose(2);
        // The check also drives the menus: it skips the slides at cell 31 and answers the tips
        // question at cell 13. Because it is polled, a key may be pressed more than once.
        play.waitFor("the stage map", () -> {
            int cell = play.cell();
            if (cell == 31) {
                play.press(Play.SOFT_RIGHT);
            } else if (cell == 13) {
                play.choose(0);
            }
            return cell == 30 && (Integer) stat("LevelScreen", "mode") == 4;
        });
        boolean[] open = (boolean[]) stat("LevelScreen", "opened");
        boolean[][] columns = (boolean[][]) stat("LevelScreen", "unlocked");
        assertTrue("stage 0 open on a new game", open[0] && columns[0][0]);
        assertFalse(open[1] || columns[1][0]);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        short[] grades = (short[]) stat("LevelScreen", "states");
        int[] scores = (int[]) stat("LevelScreen", "scores");
        // Worked grades: 665 gives 2, 1 gives 3, 0 gives 0 and stays unrated, 666 gives 1. A lower
        // number is the better grade.
        assertEquals((short) 2, call("LevelScreen", "updateScore", 0, 665));
        assertTrue("any result opens the next stage of the column", open[1]);
        assertEquals((short) 3, call("LevelScreen", "updateScore", 1, 1));
        assertTrue(open[2]);
        assertEquals((short) 0, call("LevelScreen", "updateScore", 2, 0));
        assertEquals(0, grades[2]);
        assertEquals((short) 1, call("LevelScreen", "updateScore", 2, 666));
        assertFalse("a grade 3 keeps the next chapter shut", open[3]);
        // The returned grade is that of the new score, but the stored best of 665 and its grade 2
        // stay.
        assertEquals((short) 3, call("LevelScreen", "updateScore", 0, 100));
        assertEquals("a lower score changes nothing", 665, scores[0]);
        assertEquals(2, grades[0]);
        // Stages 0-2 are now graded 2, 2 and 1. No grade 3 is left, so chapter 1 opens at stage 3.
        assertEquals((short) 2, call("LevelScreen", "updateScore", 1, 333));
        assertTrue("every stage at grade 1-2 opens chapter 1", open[3] && columns[1][0]);
        assertEquals(1, ((int[]) stat("Config", "progress"))[3]);
        // Each score of 700 opens the next stage. Stage 12 also opens column 1's second entry, and
        // stage 26 ends chapter 1.
        for (int stage = 3; stage < 99; stage++) {
            assertFalse(stage + " opens the next in turn", open[stage + 1]);
            call("LevelScreen", "updateScore", stage, 700);
            assertTrue(open[stage + 1]);
            if (stage == 12) {
                assertTrue("the next column", columns[1][1]);
            } else if (stage == 26) {
                assertTrue("finishing chapter 1 unlocks form 1", (Boolean) call("Progress", "getFlag", 1));
                assertFalse((Boolean) call("Progress", "getFlag", 2));
                assertTrue(columns[2][0]);
                assertEquals(call("Platform", "getString", 141), call("LevelScreen", "getMessage"));
            }
        }
        for (int form = 1; form < 5; form++) {
            assertTrue("form " + form, (Boolean) call("Progress", "getFlag", form));
        }
        assertTrue("the final stage opens after the last chapter", open[99]);
        // The five solved entries come from this run of grading alone.
        assertEquals(5, solved());
    }

    @Test
    public void stageTextsAreGivenOnceAndOnlyFlaggedOnesWithTipsOff() throws Exception {
        this.play = Play.fresh();
        // With tips off, only the flagged stages give a text.
        java.util.List<Integer> flagged = texts();
        assertEquals(java.util.Arrays.asList(49, 51, 73, 75, 96, 99), flagged);
        // getText marks a text as given, so a second pass returns none.
        assertTrue("given once", texts().isEmpty());
        call("TextTable", "setLoadAll", true);
        java.util.List<Integer> rest = texts();
        // With setLoadAll on, 19 more stages give their text. Stages 0-2 are not among them, and
        // the six already given do not repeat.
        assertEquals(19, rest.size());
        assertFalse(rest.contains(0) || rest.contains(1) || rest.contains(2) || rest.contains(49));
        call("TextTable", "reset");
        // After reset, stage 3's text is string 134. Reading it here uses it up, so the next pass
        // finds 24 rather than 25.
        assertEquals(call("Platform", "getString", 134), call("TextTable", "getText", 3));
        assertEquals(24, texts().size());
    }

    /** The stages 0-99 whose text TextTable gives now. */
    private java.util.List<Integer> texts() throws Exception {
        java.util.List<Integer> stages = new java.util.ArrayList<>();
        for (int stage = 0; stage < 100; stage++) {
            if (call("TextTable", "getText", stage) != null) {
                stages.add(stage);
            }
        }
        return stages;
    }

    @Test
    public void progressRecordIsReadBackInTheOrderItWasWritten() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        for (int i = 0; i < 3; i++) {
            call("Config", "addProgress", 16);
        }
        call("LevelScreen", "ensureArrays");
        // A score of 700 grades stage 0 as 1 and opens stage 1; both are checked after the
        // restart.
        call("LevelScreen", "updateScore", 0, 700);
        call("Progress", "setFlag", 3);
        call("Progress", "setForm", 3);
        // Uses up stage 49's text, so after the reload it is null while stage 51's text remains.
        call("TextTable", "getText", 49);
        setStatic("EventLog", "itemCount", 7);
        // Leaving the intro slides saves the progress (onAction 31).
        play.choose(2);
        play.waitCell(31);
        // The check presses the right soft key on every poll until the tips question, cell 13,
        // shows.
        play.waitFor("the tips question", () -> {
            play.press(Play.SOFT_RIGHT);
            return play.cell() == 13;
        });
        byte[] record = (byte[]) call("Platform", "readData", "evolutiondata");
        assertEquals("flow.md §8", 1154, record.length);
        // The restart loads the game in a new class loader. Its statics therefore start empty, and
        // every value checked below comes from the record.
        ClassLoader before = play.midlet.getClass().getClassLoader();
        play.stop();
        this.play = Play.start(null);
        assertNotSame(before, play.midlet.getClass().getClassLoader());
        assertEquals(3, ((int[]) stat("Config", "progress"))[16]);
        assertEquals(1, ((short[]) stat("LevelScreen", "states"))[0]);
        assertTrue(((boolean[]) stat("LevelScreen", "opened"))[1]);
        assertTrue((Boolean) call("Progress", "getFlag", 3));
        assertFalse((Boolean) call("Progress", "getFlag", 2));
        assertEquals(3, call("Progress", "getForm"));
        assertNull("already shown", call("TextTable", "getText", 49));
        assertNotNull(call("TextTable", "getText", 51));
        assertEquals(7, stat("EventLog", "itemCount"));
        assertFalse("intro slides seen", (Boolean) call("GameController", "isEnabled"));
        assertTrue("tips question still pending", (Boolean) call("TextTable", "isEnabled"));
        // With the slides already seen, Play goes straight to the pending tips question at cell
        // 13.
        play.toMainMenu();
        play.choose(2);
        play.waitCell(13);
    }
}
