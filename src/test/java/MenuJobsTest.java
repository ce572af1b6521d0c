/*
 * Drives the game's menu jobs end to end through Play and checks what each screen shows against
 * the game's own string table, read with Platform.getString. Each test starts the app, moves it
 * with key presses and menu choices, and waits on the current cell or on a static field, which st
 * reads by class and field name. Some tests stop and restart the app so they can check what was
 * saved between starts. The static listener feeds URL requests from the host into the shared
 * opened list, and the tests that assert on it clear it first. stop runs after each test and shuts
 * down the last Play instance unless the app has already closed.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * The jobs a player reaches from the main menu: the intro and ending slides, the stage map, the
 * form chooser, achievements, erasing progress, the link pages, the trial gate and saved progress.
 */
public class MenuJobsTest {
    /** URLs the headless host was asked to open by platformRequest. */
    private static final List<String> opened = new CopyOnWriteArrayList<>();

    static {
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("handle the following URL: ")) {
                opened.add(text.substring(text.indexOf("URL: ") + 5));
            }
        });
    }

    /**
     * Reassigned whenever a test restarts the app, so stop only sees the newest instance.
     */
    private Play play;

    @After
    public void stop() throws Exception {
        // A test that ends by closing the app leaves no MIDlet context, and stopping it again is
        // skipped.
        if (this.play != null && !closed()) {
            this.play.stop();
        }
    }

    @Test
    public void introSlidesShowOnceOnTheFirstGame() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(2);
        play.waitCell(31);
        slide("GameController", 0);
        assertEquals(string(65546), join(st("GameController", "lines")));
        play.press(Play.FIRE);
        slide("GameController", 1);
        assertEquals(string(65547), join(st("GameController", "lines")));
        play.press(Play.SOFT_RIGHT);
        play.waitCell(13);
        play.press(Play.FIRE);
        play.waitCell(30);
        play.stop();
        // A restart without extra settings keeps the saved data, so the same menu choice must now
        // go straight to cell 30, past the slides and the question.
        play = Play.start(null);
        play.toMainMenu();
        play.choose(2);
        // Any of the three cells ends the wait, so a wrong path fails on the assertion with its
        // message instead of timing out.
        play.waitFor("the next screen", () -> Arrays.asList(13, 30, 31).contains(play.cell()));
        assertEquals("seen slides and an answered question are saved", 30, play.cell());
    }

    @Test
    public void endingSlidesFollowAStageOnceAllAchievementsAreDone() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        // Each of the 20 achievements gets addProgress as many times as its requirement, so all
        // are done before the stage. A requirement of 10 means ten calls.
        int[] requirements = (int[]) st("Config", "requirements");
        for (int i = 0; i < 20; i++) {
            for (int n = 0; n < requirements[i]; n++) {
                play.call("Config", "addProgress", i);
            }
        }
        toMap();
        playFirstStage();
        play.waitCell(33);
        slide("GameScreen", 0);
        assertEquals(string(65552), join(st("GameScreen", "lines")));
        play.press(Play.FIRE);
        slide("GameScreen", 1);
        play.press(Play.FIRE);
        play.waitCell(30);
        playFirstStage();
        // The wait accepts both cells, so a second ending fails on the assertion rather than on a
        // timeout.
        play.waitFor("the next screen", () -> play.cell() == 30 || play.cell() == 33);
        assertEquals("the ending shows once", 30, play.cell());
    }

    @Test
    public void stageMapShowsChaptersPathsLockedStagesAndTheFinalStage() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        toMap();
        assertEquals(lines(string(132)), join(st("LevelScreen", "lines")));
        play.press(Play.LEFT);
        // LEFT from the first chapter (currentLevel 0) wraps to the last one, 4. RIGHT later wraps
        // back to 0.
        play.waitFor("chapter 5", () -> mode() == 4 && (Integer) st("LevelScreen", "currentLevel") == 4);
        assertEquals(lines(string(65545) + string(75)), join(st("LevelScreen", "lines")));
        play.press(Play.FIRE);
        mapMode(8);
        assertEquals(title(96) + string(82), info());
        play.press(Play.FIRE);
        // A refused press changes nothing that can be waited for, so the test sleeps and then
        // checks that the mode is still 8. A started stage would have left the path view.
        Thread.sleep(300);
        assertEquals("a locked stage does not play", 8, mode());
        play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT);
        assertEquals(title(99) + string(82), info());
        // One step past stage 99 reaches the final stage, which the map shows in mode 10 and not
        // 8.
        play.press(Play.RIGHT);
        mapMode(10);
        assertEquals(string(131) + string(81), info());
        play.press(Play.FIRE);
        Thread.sleep(300);
        assertEquals("the closed final stage does not play", 10, mode());
        play.press(Play.LEFT);
        mapMode(8);
        // The right soft key goes back one level, from the path view (8) to the chapter view (4).
        play.press(Play.SOFT_RIGHT);
        mapMode(4);
        play.press(Play.RIGHT);
        play.waitFor("chapter 1", () -> mode() == 4 && (Integer) st("LevelScreen", "currentLevel") == 0);
        play.press(Play.FIRE);
        mapMode(8);
        assertEquals(title(1) + "\\n" + string(78), info());
        play.press(Play.RIGHT);
        assertEquals(title(2) + string(81), info());
        play.press(Play.LEFT, Play.FIRE);
        // LEFT returns to stage 1, and FIRE starts it in cell 25, the cell playFirstStage watches
        // while a stage runs.
        play.waitCell(25);
    }

    @Test
    public void formChooserConfirmsOnlyUnlockedForms() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(6);
        play.waitCell(34);
        assertEquals(string(60), form());
        // The left and right soft key command codes. A -1 means that side has no command.
        assertArrayEquals(new int[] {0, 5}, softKeys());
        play.press(Play.RIGHT);
        assertEquals(string(61), form());
        assertArrayEquals("no Select on a locked form", new int[] {-1, 5}, softKeys());
        play.press(Play.FIRE);
        Thread.sleep(300);
        assertEquals(34, play.cell());
        // From the second form, two LEFTs go to the first form and then wrap to the last. RIGHT
        // then wraps back to the first, unlocked form, and FIRE confirms it and returns to cell 0.
        play.press(Play.LEFT, Play.LEFT);
        assertEquals(string(64), form());
        play.press(Play.RIGHT, Play.FIRE);
        play.waitCell(0);
        play.choose(6);
        play.waitCell(34);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
    }

    @Test
    public void achievementsShowProgressAndSolvedOnes() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        for (int n = 0; n < 3; n++) {
            play.call("Config", "addProgress", 0);
        }
        // One addProgress call solves achievement 3 here, which the solved-text assertion below
        // depends on.
        play.call("Config", "addProgress", 3);
        play.choose(5);
        play.waitCell(32);
        assertEquals(lines("1. " + string(87) + "\\n" + count(3, 10) + "\\n" + string(107)), achievement());
        // The icon colour of the unsolved first achievement, kept to compare with a solved one.
        int locked = icon();
        play.press(Play.RIGHT, Play.RIGHT, Play.RIGHT);
        assertEquals("a solved one has no count", lines("4. " + string(90) + "\\n" + string(110)), achievement());
        assertNotEquals("a solved one shows its own icon", locked, icon());
        // Four LEFTs from the fourth achievement pass the first and wrap to the last, numbered 20.
        play.press(Play.LEFT, Play.LEFT, Play.LEFT, Play.LEFT);
        assertTrue(achievement().startsWith("20. " + string(106)));
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
    }

    @Test
    public void eraseProgressClearsTheGameButKeepsSettings() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        play.choose(1);
        play.waitCell(20);
        // Opening the link pages and leaving them is what sets settings byte 3, the flag the erase
        // must leave untouched.
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        toMap();
        playFirstStage();
        play.waitCell(30);
        mapMode(8);
        assertNotNull(play.call("Platform", "readData", "evolutiondata"));
        play.press(Play.SOFT_RIGHT);
        mapMode(4);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        // Options (cell 3), then Erase progress (item 5) opens its confirmation (cell 4). Item 0
        // there confirms and goes back to options.
        play.choose(3);
        play.waitCell(3);
        play.choose(5);
        play.waitCell(4);
        play.choose(0);
        play.waitCell(3);
        assertNull(play.call("Platform", "readData", "evolutiondata"));
        assertEquals("links visited stays", 1, ((byte[]) play.call("Platform", "readData", "evolutionsettings"))[3]);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        // The links entry stays at item 7 after the erase, because settings survive it.
        assertTrue(shown(7));
        play.choose(5);
        play.waitCell(32);
        play.press(Play.LEFT, Play.LEFT);
        assertEquals("no result counted", lines("19. " + string(105) + "\\n" + string(125)), achievement());
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        // With progress erased, the intro slides run again (cell 31), and stage 2 is closed again.
        play.choose(2);
        play.waitCell(31);
        toMap();
        play.press(Play.FIRE);
        mapMode(8);
        play.press(Play.RIGHT);
        assertEquals(title(2) + string(81), info());
    }

    @Test
    public void moreGamesPagesOpenTheirLinks() throws Exception {
        opened.clear();
        play = Play.fresh();
        play.toMainMenu();
        assertTrue(shown(1));
        assertFalse(shown(7));
        play.choose(1);
        play.waitCell(20);
        // The first page exists only once the link pages are built, so this waits until current is
        // set.
        play.waitFor("the first page", () -> st("LinkMenu", "current") != null);
        play.press(Play.RIGHT);
        assertEquals(1, st("LinkMenu", "page"));
        // Page 1 is a nolink entry, so FIRE shows the notice page, and FIRE on the notice returns
        // to the same page object.
        play.press(Play.FIRE);
        play.waitFor("the nolink notice", () -> st("LinkMenu", "current") == st("LinkMenu", "noLinkPage"));
        assertEquals(string(65587), text(st("LinkMenu", "current")));
        play.press(Play.FIRE);
        play.waitFor("the page again", () -> st("LinkMenu", "current") == ((Object[]) st("LinkMenu", "pages"))[1]);
        play.press(Play.LEFT);
        // Page 0 has a real link: the left key (34) opens it and the right key (5) leaves.
        assertArrayEquals(new int[] {34, 5}, softKeys());
        play.press(Play.SOFT_LEFT);
        // The headless host takes the request and returns false: nothing to close, so the pages
        // close and the game goes on.
        play.waitFor("the request", () -> !opened.isEmpty());
        // The host receives the page URL with the tracking parameters appended.
        assertEquals(Arrays.asList("http://localhost:8080/more?page=1&aid=APP_ID&clk=0&car=0&lng=en"), opened);
        play.waitCell(0);
        assertFalse(closed());
        // Once the links are visited, item 1 is hidden and the same job is reached as item 7.
        assertFalse("the entry moved", shown(1));
        assertTrue(shown(7));
        play.choose(7);
        play.waitCell(21);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
    }

    @Test
    public void trialInfoCountsLaunchesAndTheMenuOffersTheFullGame() throws Exception {
        play = Play.fresh();
        // The first start reports 20 launches left and the restart reports 19. The counter stored
        // under "pc" reads 2 after these two starts.
        assertEquals(lines(string(65588) + "\\n" + string(65589).replace("{0}", "20")), toTrialPage());
        play.stop();
        play = Play.start(null);
        assertEquals(lines(string(65588) + "\\n" + string(65589).replace("{0}", "19")), toTrialPage());
        assertEquals(2, ((byte[]) play.call("Platform", "readData", "pc"))[0]);
        play.press(Play.SOFT_LEFT);
        play.waitCell(0);
        // Item 0 of the main menu is the full-game entry, whose first wrapped line is string 43.
        assertEquals(string(43), join(((Object[]) Play.get(mainMenu(), "itemLinesText"))[0]));
        play.choose(0);
        play.waitCell(24);
        assertEquals(lines(string(65594)), trialText());
        assertArrayEquals(new int[] {24, 5}, softKeys());
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
    }

    @Test
    public void trialPlayTimeRunsOutDuringPlay() throws Exception {
        play = Play.fresh();
        play.stop();
        // Caps trial play at 2 seconds, so a stage outlasts it and the trial page (cell 22) takes
        // over.
        play = Play.start("Trial-Seconds: 2\n");
        play.toMainMenu();
        toMap();
        play.press(Play.FIRE);
        mapMode(8);
        play.press(Play.FIRE);
        play.waitCell(25);
        // Timing starts only once cell 25 is reached, so loading is excluded. The 1900 ms bound
        // leaves 100 ms of slack against the 2 seconds.
        long start = System.currentTimeMillis();
        play.waitCell(22);
        assertTrue("two seconds of play, loading not counted", System.currentTimeMillis() - start > 1900);
        assertEquals(lines(string(65591) + "\\n" + string(65593)), toTrialPage());
        assertArrayEquals("buy or exit", new int[] {24, 6}, softKeys());
    }

    @Test
    public void expiredTrialOnlyBuysOrExits() throws Exception {
        opened.clear();
        play = Play.fresh();
        play.stop();
        // The fresh start counted one launch, so with a cap of 1 this start is already past it.
        play = Play.start("Trial-Launches: 1\n");
        assertEquals(lines(string(65590) + "\\n" + string(65593)), toTrialPage());
        // The left key buys: it requests the buy URL and closes the app.
        pressToClose(Play.SOFT_LEFT);
        assertEquals(Arrays.asList("http://localhost:8080/buy"), opened);
        play = Play.start("Trial-Launches: 1\n");
        toTrialPage();
        // The right key exits without a request, so opened still holds only the buy URL.
        pressToClose(Play.SOFT_RIGHT);
        assertEquals(1, opened.size());
    }

    @Test
    public void progressIsKeptAcrossStarts() throws Exception {
        play = Play.fresh();
        play.toMainMenu();
        toMap();
        playFirstStage();
        play.waitCell(30);
        mapMode(8);
        play.press(Play.SOFT_RIGHT);
        mapMode(4);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        List<String> shown = achievementAndStages();
        // Achievement 19 counts one result of 60, stage 2 is now open, and stage 1 shows string 77
        // once it has been played.
        assertEquals(Arrays.asList(lines("19. " + string(105) + "\\n" + count(1, 60) + "\\n" + string(125)), title(2) + "\\n" + string(78), title(1) + "\\n" + string(77)), shown);
        play.stop();
        play = Play.start(null);
        play.toMainMenu();
        // The same texts after a restart prove that progress was saved.
        assertEquals(shown, achievementAndStages());
    }

    // ------------------------------------------------------------------ helpers

    /** Achievement 19's text, then the map's first open stage and the one before. */
    private List<String> achievementAndStages() throws Exception {
        play.choose(5);
        play.waitCell(32);
        // Two LEFTs from the first achievement wrap to number 19.
        play.press(Play.LEFT, Play.LEFT);
        List<String> shown = new ArrayList<>(Arrays.asList(achievement()));
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
        toMap();
        play.press(Play.FIRE);
        mapMode(8);
        shown.add(info());
        play.press(Play.LEFT);
        shown.add(info());
        return shown;
    }

    /** From the main menu (or the way there) to the map's chapter view, passing slides and question. */
    private void toMap() throws Exception {
        if (play.cell() == 0) {
            play.choose(2);
        }
        // The predicate presses keys on each poll: SOFT_RIGHT skips running slides (state 1), and
        // FIRE answers the question in cell 13. It returns true once the map's cell 30 is reached.
        play.waitFor("the map", () -> {
            int cell = play.cell();
            if (cell == 31 && (Integer) st("GameController", "state") == 1) {
                play.press(Play.SOFT_RIGHT);
            } else if (cell == 13) {
                play.press(Play.FIRE);
            }
            return cell == 30;
        });
        mapMode(4);
    }

    /** Opens stage 1 in the map's path view and plays it to the end with full shots. */
    private void playFirstStage() throws Exception {
        if (mode() == 4) {
            play.press(Play.FIRE);
        }
        mapMode(8);
        // Up to five LEFTs bring the selection back to stage 1, whose info begins with its title
        // and a line break.
        for (int n = 0; n < 5 && !info().startsWith(title(1) + "\\n"); n++) {
            play.press(Play.LEFT);
        }
        play.press(Play.FIRE);
        play.waitCell(25);
        Object screen = play.field("screen");
        // Keys go straight through DisplayAccess so FIRE can be held instead of tapped.
        DisplayAccess keys = MIDletBridge.getMIDletAccess(play.midlet).getDisplayAccess();
        long end = System.currentTimeMillis() + 40000;
        // The loop ends when the stage leaves cell 25 or after 40 seconds.
        while (play.cell() == 25 && System.currentTimeMillis() < end) {
            int state = (Integer) Play.get(screen, "state");
            // In state 2 with lastMapState 0, FIRE is held for 900 ms, a long press. Any other
            // state except 0 gets a plain FIRE, and state 0 is left alone.
            if (state == 2 && (Integer) Play.get(screen, "lastMapState") == 0) {
                keys.keyPressed(Play.FIRE);
                Thread.sleep(900);
                keys.keyReleased(Play.FIRE);
            } else if (state != 0 && state != 2) {
                play.press(Play.FIRE);
            }
            Thread.sleep(200);
        }
    }

    private void slide(String slides, int index) throws Exception {
        // GameScreen counts its slides in frameIndex, GameController in slideIndex. Both must be
        // in state 1.
        play.waitFor("slide " + index, () -> (Integer) st(slides, "state") == 1 && (Integer) st(slides, slides.equals("GameScreen") ? "frameIndex" : "slideIndex") == index);
    }

    private void mapMode(int mode) throws Exception {
        play.waitFor("map mode " + mode, () -> mode() == mode);
    }

    private int mode() {
        return (Integer) st("LevelScreen", "mode");
    }

    /** The stage info text of the map. */
    private String info() {
        return (String) st("BattleScene", "text");
    }

    private String count(int done, int of) throws Exception {
        // Fills the two placeholders, so count(3, 10) puts 3 in {0} and 10 in {1}.
        return string(129).replace("{0}", "" + done).replace("{1}", "" + of);
    }

    private String title(int stage) throws Exception {
        return string(76).replace("{0}", "" + stage);
    }

    /** The text of the achievements panel, once the view has scrolled to the selection. */
    private String achievement() throws Exception {
        play.waitFor("the scroll", () -> {
            // The panel text is read only after scrollX and scrollY equal the stored position of
            // the selected achievement. Before that, the lines may still belong to the previous
            // one.
            int[] at = ((int[][]) st("Config", "positions"))[(Integer) st("Config", "selected")];
            return (Integer) st("Config", "scrollX") == at[0] && (Integer) st("Config", "scrollY") == at[1];
        });
        return join(st("Config", "lines"));
    }

    /** The colour in the middle of the selected achievement's icon. */
    private int icon() throws Exception {
        achievement();
        Object canvas = st("Platform", "canvas");
        // Paints the canvas into an off-screen image the size of the screen. The paint method is
        // reached by reflection, because it is not called from outside the canvas.
        Image image = Image.createImage((Integer) play.call("Platform", "getWidth"), (Integer) play.call("Platform", "getHeight"));
        java.lang.reflect.Method paint = canvas.getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        int[] pixel = new int[1];
        // Reads the single pixel at Config's target point.
        image.getRGB(pixel, 0, 1, (Integer) st("Config", "targetX"), (Integer) st("Config", "targetY"), 1, 1);
        return pixel[0];
    }

    /** The name of the form the chooser shows. */
    private String form() throws Exception {
        // The form name is found by indexing the chooser's values with the current form.
        return ((String[]) st("MenuScreen", "values"))[(Integer) play.call("Progress", "getForm")];
    }

    /** Passes the start screens up to the trial page and returns its text. */
    private String toTrialPage() throws Exception {
        play.waitFor("the trial page", () -> {
            // FIRE is pressed on each poll until cell 22, passing any start screens before it.
            if (play.cell() != 22) {
                play.press(Play.FIRE);
            }
            return play.cell() == 22;
        });
        return trialText();
    }

    private String trialText() throws Exception {
        Object trial = play.call("Platform", "getTrial");
        // The trial page's screen is built after the cell changes, so this waits for it to exist.
        play.waitFor("the page", () -> Play.get(trial, "currentScreen") != null);
        return text(Play.get(trial, "currentScreen"));
    }

    /** Presses a key that closes the app: there is no app left to release it to. */
    private void pressToClose(int key) throws Exception {
        // Only the press is sent. Once the app has closed, there is nothing left to receive a
        // release.
        MIDletBridge.getMIDletAccess(play.midlet).getDisplayAccess().keyPressed(key);
        play.waitFor("the app to close", this::closed);
    }

    private boolean shown(int item) {
        // Item types use -1 for a hidden item.
        return ((int[]) Play.get(mainMenu(), "itemTypes"))[item] != -1;
    }

    private Object mainMenu() {
        return Play.get(play.field("flow"), "frame");
    }

    private int[] softKeys() {
        // A copy, so a later change in the soft keys cannot alter a value that was already read.
        return ((int[]) st("Platform", "softKeys")).clone();
    }

    private boolean closed() {
        return MIDletBridge.getMIDletContext(play.midlet) == null;
    }

    private Object st(String className, String field) {
        return play.statics(className, field);
    }

    private String string(int id) throws Exception {
        return (String) play.call("Platform", "getString", id);
    }

    /** A text as a menu or panel shows it: its lines joined by spaces. */
    private static String lines(String text) {
        // Texts mark line breaks with a literal backslash-n. For example, "a\\nb" becomes "a b".
        return text.replace("\\n", " ").trim();
    }

    private static String join(Object lines) {
        return String.join(" ", (String[]) lines);
    }

    /** The text of a ListMenu's items, their wrapped lines joined by spaces. */
    private static String text(Object menu) {
        StringBuilder text = new StringBuilder();
        for (String[] lines : (String[][]) Play.get(menu, "itemLinesText")) {
            // Items with no lines are skipped. The leading space is trimmed at the end.
            if (lines != null) {
                text.append(' ').append(String.join(" ", lines));
            }
        }
        return text.toString().trim();
    }
}
