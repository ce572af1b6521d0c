import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * A stage as a player plays it from the main menu: shots, items and evolving, the tutorial tips,
 * the texts around a stage, results and failure, the pause menu, and the cheat code. Every stage
 * track is layout A or a sibling (tools/MakeData.java): a shot of power 341-580 holes out past two
 * pickups; a weak one barely moves the ball but still costs a shot (111 of 1000 energy).
 */
public class PlayJobsTest {
    /**
     * Entered key by key on the main menu through press(int...).
     */
    private static final int[] CHEAT = {'7', '8', '6', '3', '2', '2', '4', '3', '2', '8'};
    /** Powers of a shot that holes out on layout A and of one that barely moves the ball. */
    private static final int STRONG = 360, WEAK = 1;

    private Play play;

    @After
    public void stop() throws Exception {
        if (this.play != null) {
            this.play.stop();
        }
    }

    @Test
    public void playingAStageAimsShootsCollectsAndEvolves() throws Exception {
        toMap(false, true);
        openColumns(4); // chapter 1 done: form 1 unlocked, the cursor on stage 27
        playStage();
        assertEquals(2, screenState());
        int full = energyBar();
        int aim = aim();
        // Held for 300 ms so the aim turns over several frames.
        hold(Play.LEFT, 300);
        assertTrue("left turns the aim one way", aim() > aim);
        aim = aim();
        hold(Play.RIGHT, 300);
        assertTrue("right turns it back", aim() < aim);

        shoot(WEAK);
        // One shot costs 111: 1000 - 111 = 889.
        assertEquals(889, energy());
        int bar = energyBar();
        // 889 of 1000 is 88.9%, so the bar shrinks but stays above 80% of full.
        assertTrue("the HUD's energy bar shrinks: " + full + " -> " + bar, bar < full && bar > full * 8 / 10);

        play.press(Play.UP);
        assertEquals("up picks form 1", 1, play.statics("Progress", "form"));
        int x = ballX();
        // Charged and released by hand rather than through shoot(), which returns only once the
        // ball rests. This way the pickups can be watched while the ball rolls.
        charge(STRONG);
        assertEquals("charging", 1, mapState());
        keys().keyReleased(Play.FIRE);
        play.waitFor("a pickup", () -> (Integer) play.statics("EventLog", "itemCount") == 1);
        assertTrue("the ball rolls", ballX() > x);
        assertEquals("the item flies", 1, play.statics("EventLog", "writeIndex"));
        play.waitFor("the item at the counter", () -> (Integer) play.statics("EventLog", "shownCount") == 1);
        play.waitFor("both pickups", () -> (Integer) play.statics("EventLog", "itemCount") == 2);
        // Two shots at 111 each leave 778, and two pickups at 50 each add 100.
        assertEquals(778 + 100, energy());
        assertEquals("the evolve command is offered", 40, ((int[]) play.statics("Platform", "softKeys"))[0]);
        play.press(Play.SOFT_LEFT);
        assertEquals("evolving spends the items", 0, play.statics("EventLog", "itemCount"));
        assertEquals("the evolve animation plays", 1, play.call("IntroAnimation", "getState"));
    }

    @Test
    public void tutorialStagesTeachWithTips() throws Exception {
        toMap(false, false);
        playStage();
        // Each tip is checked as a screen state plus the string id of the text shown.
        assertTip(7, 65554);
        play.press(Play.SOFT_LEFT);
        assertTip(8, 65555);
        play.press(Play.FIRE);
        assertEquals(2, screenState());
        shoot(WEAK);
        assertTip(10, 65557); // the first stop
        play.press(Play.FIRE);
        shoot(STRONG);
        assertTip(9, 65556); // the end
        toMapAfterStage();
        assertEquals("stage 1 is next", 1, cursor());

        playStage();
        assertTip(11, 65558);
        play.press(Play.FIRE);
        play.press(Play.FIRE);
        assertTip(13, 65559); // a shot wants form 1
        play.press(Play.FIRE);
        play.press(Play.UP);
        assertTip(14, 65560);
        play.press(Play.FIRE);
        assertEquals(12, screenState());
        shoot(WEAK);
        assertTip(16, 65563); // the first stop frees play
        play.press(Play.FIRE);
        assertEquals(2, screenState());
        // Stage 1's course takes three shots: through two gaps, then into the goal.
        for (int power : new int[] {STRONG, 300, 250, 200, 150, 100, 60, STRONG, 250, 150, 100, 60}) {
            if (screenState() == 2) {
                shoot(power);
            }
        }
        assertTip(21, 65568);
        toMapAfterStage();

        playStage();
        assertTip(22, 65569);
    }

    @Test
    public void stageTextOnceThenChapterMessageAndAchievementsAfterTheStage() throws Exception {
        toMap(true, true);
        openColumns(3);
        assertEquals(23, cursor());
        play.press('1', Play.RIGHT, '1', '1', Play.LEFT, Play.LEFT); // the rest of chapter 1 but 24
        assertEquals(24, cursor());
        playStage();
        assertEquals(1, screenState());
        assertEquals(string(65573), talk());
        play.press(Play.FIRE);
        assertEquals(2, screenState());
        pause();
        // Restarting reopens the stage straight into play, and the stage text is not given again.
        play.choose(3); // restart
        play.waitCell(25);
        play.waitFor("the stage to open", () -> screenState() != 0);
        assertEquals("the text shows once", 2, screenState());

        shoot(STRONG);
        assertEquals(3, screenState());
        assertEquals("the chapter is done", string(141), talk());
        play.press(Play.FIRE);
        assertEquals(4, screenState());
        assertTrue(talk(), talk().contains(string(91)));
        play.press(Play.FIRE);
        assertEquals(5, screenState());
    }

    @Test
    public void finishingAStageShowsTheResultsAndGradesIt() throws Exception {
        toMap(false, true);
        openColumns(1);
        playStage();
        assertEquals(3, cursor());
        for (int n = 0; n < 4; n++) {
            shoot(WEAK);
        }
        shoot(STRONG);
        int left = energy();
        // 5 × 111 = 555 is spent and 2 × 50 = 100 is gained: 1000 - 555 + 100 = 545.
        assertEquals("five shots and two pickups", 1000 - 5 * 111 + 2 * 50, left);
        toDialog();
        assertEquals("the score is the energy left", left, play.statics("Dialogs", "score"));
        assertSame("grade 2", play.statics("Dialogs", "secondPanel"), play.statics("Dialogs", "currentPanel"));
        play.waitFor("the count", () -> (Integer) play.statics("Dialogs", "state") == 1);
        play.press(Play.FIRE);
        assertEquals("fire skips the count", 3, play.statics("Dialogs", "state"));
        play.waitCell(30);
        assertEquals("graded 2 on the map", (short) 2, play.call("LevelScreen", "getState", 3));
        assertEquals(left, ((int[]) play.statics("LevelScreen", "scores"))[3]);
    }

    @Test
    public void runningOutOfEnergyOffersRetryAndLeave() throws Exception {
        toMap(false, true);
        openColumns(1);
        playStage();
        // Nine weak shots spend 999 of the 1000, leaving 1; the tenth shot runs the energy out.
        for (int n = 0; n < 9; n++) {
            shoot(WEAK);
        }
        assertEquals(1, energy());
        assertEquals(2, screenState());
        shoot(WEAK);
        toDialog();
        assertEquals("the failure notice", 5, play.statics("Dialogs", "state"));
        assertEquals(string(86), play.statics("Dialogs", "warningText"));
        assertArrayEquals("retry and leave", new int[] {2, 7}, (int[]) play.statics("Platform", "softKeys"));
        play.press(Play.SOFT_LEFT);
        play.waitFor("the stage to restart", () -> energy() == 1000);
        play.waitFor("the stage to open", () -> screenState() == 2);
        assertEquals("retried in place", 25, play.cell());
        // The retry starts the shot count again from 0.
        assertEquals(0, Play.get(field(), "launchCount"));

        for (int n = 0; n < 10; n++) {
            shoot(WEAK);
        }
        toDialog();
        assertEquals(5, play.statics("Dialogs", "state"));
        play.press(Play.SOFT_RIGHT);
        play.waitCell(30);
        assertEquals("a lost stage stays unrated", (short) 0, play.call("LevelScreen", "getState", 3));
    }

    @Test
    public void pauseMenuResumesSavesAndRestarts() throws Exception {
        toMap(false, false);
        playStage();
        play.press(Play.SOFT_LEFT, Play.FIRE); // the two opening tips
        int start = ballX();
        shoot(250); // past a pickup, short of the goal
        play.press(Play.FIRE); // the first-stop tip
        int items = (Integer) play.statics("EventLog", "itemCount");
        assertTrue(items > 0);
        int x = ballX();

        pause();
        play.choose(0); // resume
        play.waitCell(25);
        assertEquals("no reload", x, ballX());
        // One weak shot spent 111, leaving 889, and each pickup added 50.
        assertEquals(889 + 50 * items, energy());
        assertEquals(2, screenState());

        pause();
        play.choose(4); // save
        // Saving leaves the pause menu (cell 9) open, so restart is chosen from it next.
        assertEquals(9, play.cell());
        play.choose(3); // restart
        play.waitCell(25);
        play.waitFor("the stage to open", () -> screenState() != 0);
        assertEquals(start, ballX());
        assertEquals(1000, energy());
        assertTip(7, 65554);

        play.stop();
        // A start without the wipe keeps the records, so the saved items come back.
        this.play = Play.start(null);
        assertEquals("the saved items are loaded", items, play.statics("EventLog", "itemCount"));
    }

    @Test
    public void cheatCodeOpensStagesAndEndsThemWithoutSaving() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        play.press(CHEAT);
        assertNotNull("the notice", Play.get(screen(), "overlay"));
        // Sleeps past the notice's two seconds.
        Thread.sleep(2100);
        assertNull("gone after 2 s", Play.get(screen(), "overlay"));
        toMapFromMenu(false);
        play.press('1');
        assertTrue("'1' opens the next stage", ((boolean[]) play.statics("LevelScreen", "opened"))[1]);
        play.press('1', '1', Play.SOFT_RIGHT, Play.FIRE);
        mapMode(8);
        assertEquals(3, cursor());
        playStage();

        play.press('1');
        assertEquals("'1' adds an item", 1, play.statics("EventLog", "itemCount"));
        play.waitFor("the item at the counter", () -> (Integer) play.statics("EventLog", "shownCount") == 1);
        int earned = (Integer) play.statics("MessageLog", "logCount");
        play.press('2', Play.FIRE); // fire closes the "no other form" tip that key 2 (up) shows
        assertEquals("'2' solves an achievement", earned + 1, play.statics("MessageLog", "logCount"));
        assertEquals(2, screenState());
        // '#' puts the ball in the goal, and map state 9 marks it there.
        play.press('#');
        play.waitFor("the ball in the goal", () -> mapState() == 9);
        toDialog();
        // With the cheat on, ending a stage writes no progress record.
        assertNull("nothing saved", play.call("Platform", "readData", "evolutiondata"));
    }

    // ------------------------------------------------------------------ helpers

    /** Closes the talk boxes after a stage (chapter message, achievements) up to the dialog. */
    private void toDialog() throws Exception {
        play.waitFor("the stage to end", () -> screenState() != 2);
        // States 3 and 4 are the talk boxes after a stage, each closed by fire; state 5 is the
        // results dialog.
        while (screenState() == 3 || screenState() == 4) {
            play.press(Play.FIRE);
        }
        assertEquals(5, screenState());
    }

    private void pause() throws Exception {
        play.press(Play.SOFT_RIGHT);
        play.waitCell(9);
    }

    private void assertTip(int state, int text) throws Exception {
        assertEquals(state, screenState());
        assertEquals(string(text), talk());
    }

    /** Closes the talk boxes and the results after a stage; returns on the map's path view. */
    private void toMapAfterStage() throws Exception {
        while (play.cell() == 25) {
            // Fire is not pressed in states 5 and 6, where it would skip the results count; the
            // loop only waits for the flow to leave cell 25.
            if (screenState() != 5 && screenState() != 6) {
                play.press(Play.FIRE);
            }
            Thread.sleep(50);
        }
        play.waitCell(30);
        mapMode(8);
    }

    /** From a fresh start to the stage map's path view; the cheat is entered on the main menu. */
    private void toMap(boolean tips, boolean cheat) throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        if (cheat) {
            play.press(CHEAT);
        }
        toMapFromMenu(tips);
    }

    /** Main menu, Play, the slides skipped, the tips question answered, the map's path view. */
    private void toMapFromMenu(boolean tips) throws Exception {
        play.choose(2);
        play.waitCell(31);
        // Soft right skips the slides only once the first slide shows.
        play.waitFor("a slide", () -> (Integer) play.statics("GameController", "state") == 1);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(13);
        // Item 0 answers yes to the tips question, and item 1 answers no.
        play.choose(tips ? 0 : 1);
        play.waitCell(30);
        // The map opens in mode 4, and fire moves it to the path view, mode 8.
        mapMode(4);
        play.press(Play.FIRE);
        mapMode(8);
    }

    private void mapMode(int mode) throws Exception {
        play.waitFor("map mode " + mode, () -> (Integer) play.statics("LevelScreen", "mode") == mode);
    }

    /** With the cheat on, '2' maxes the column the cursor is in; the next column opens. */
    private void openColumns(int count) throws Exception {
        for (int n = 0; n < count; n++) {
            play.press('2', Play.SOFT_RIGHT, Play.FIRE);
            mapMode(8);
        }
    }

    private int cursor() {
        // The stage number is the path's offset plus the cursor's index on the path.
        return (Integer) play.statics("LevelScreen", "pathOffset") + (Integer) play.statics("LevelScreen", "pathIndex");
    }

    /** Fire on the stage under the cursor; returns once its opening transition has run. */
    private void playStage() throws Exception {
        play.press(Play.FIRE);
        play.waitCell(25);
        play.waitFor("the stage to open", () -> screenState() != 0);
    }

    /** Presses fire and holds it until the power swinging up reaches the value given. */
    private void charge(int power) throws Exception {
        keys().keyPressed(Play.FIRE);
        // Returns after three seconds even if the power was never reached, so the shot is taken at
        // whatever the charge has.
        long end = System.currentTimeMillis() + 3000;
        while ((Integer) Play.get(field(), "chargePower") < power && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    /** Shoots with the power given; returns once the ball rests or the stage has ended. */
    private void shoot(int power) throws Exception {
        // The count before the shot. Waiting for it to grow shows the release was taken as a shot.
        int shots = (Integer) Play.get(field(), "launchCount");
        charge(power);
        keys().keyReleased(Play.FIRE);
        play.waitFor("the shot", () -> (Integer) Play.get(field(), "launchCount") > shots);
        // Map states 3 and 4 mean the ball is moving. Any state other than 0 once it stops means
        // the stage is ending.
        play.waitFor("the ball to stop", () -> mapState() != 4 && mapState() != 3);
        if (mapState() != 0) {
            play.waitFor("the stage to end", () -> screenState() != 2 && screenState() != 12);
        }
    }

    private void hold(int key, int millis) throws Exception {
        keys().keyPressed(key);
        Thread.sleep(millis);
        keys().keyReleased(key);
        Thread.sleep(100);
    }

    private DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(play.midlet).getDisplayAccess();
    }

    private Object screen() {
        return play.field("screen");
    }

    private int screenState() {
        return (Integer) Play.get(screen(), "state");
    }

    private Object field() {
        return Play.get(screen(), "playField");
    }

    private int mapState() {
        return (Integer) Play.get(field(), "state");
    }

    private int energy() {
        return (Integer) Play.get(field(), "fuel");
    }

    private int aim() {
        return (Integer) Play.get(play.statics("IsoMap", "aimKart"), "angle");
    }

    private int ballX() {
        return (Integer) Play.get(play.statics("IsoMap", "player"), "x");
    }

    private String talk() {
        return (String) play.statics("BattleScene", "text");
    }

    private String string(int id) throws Exception {
        return (String) play.call("Platform", "getString", id);
    }

    /** Paints the screen and counts the filled pixels of the energy bar at its top. */
    private int energyBar() throws Exception {
        // 176 × 220 is the size of the screen painted into.
        Image image = Image.createImage(176, 220);
        Object canvas = play.statics("Platform", "canvas");
        java.lang.reflect.Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] row = new int[176];
        // Reads one row of 176 pixels at y = 6.
        image.getRGB(row, 0, 176, 0, 6, 176, 1);
        int count = 0;
        for (int rgb : row) {
            // The mask drops the alpha byte before the colour is compared.
            count += (rgb & 0xFFFFFF) == 0x30C030 ? 1 : 0;
        }
        return count;
    }
}
