import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The rules the menus rest on: ListMenu focus and options, text wrapping, the trial gate, the link pages. */
public class MenuRulesTest {
    /** The last URL the game asked the host to open (the headless host reports it). */
    private static volatile String requested;

    static {
        // Any message holding "http" counts, and the URL runs from there to the end. The field is
        // volatile so the polling in waitFor sees a write made on another thread.
        Message.addListener((level, title, text, error) -> {
            if (text != null && text.contains("http")) {
                requested = text.substring(text.indexOf("http"));
            }
        });
    }

    private Play play;

    @After
    public void stop() throws Exception {
        // A quitting app is not stopped a second time.
        if (this.play != null && !(Boolean) Play.get(play.midlet, "quitting")) {
            this.play.stop();
        }
    }

    private Object menu() {
        return Play.get(play.field("flow"), "frame");
    }

    private int focus() {
        return (Integer) Play.get(menu(), "focusIndex");
    }

    private int[] softKeys() {
        return (int[]) play.statics("Platform", "softKeys");
    }

    /** An item's text as shown: its lines joined by spaces. */
    private static String text(Object page, int item) {
        return String.join(" ", ((String[][]) Play.get(page, "itemLinesText"))[item]);
    }

    private String trialText() throws Exception {
        return text(Play.get(play.call("Platform", "getTrial"), "currentScreen"), 1);
    }

    /** Passes the start screens up to the trial page (cell 22) and waits for it. */
    private Object trialPage() throws Exception {
        // This loop has no time limit and only stops once cell 22 is reached.
        while (play.cell() != 22) {
            play.press(Play.FIRE);
        }
        Object trial = play.call("Platform", "getTrial");
        play.waitFor("the trial page", () -> Play.get(trial, "currentScreen") != null);
        return trial;
    }

    /** Main menu item 0 to the buy page (cell 24). */
    private void buyPage() throws Exception {
        play.choose(0);
        play.waitCell(24);
        // The right soft key is set only after the cell changes, so the wait is on it.
        play.waitFor("the buy page", () -> softKeys()[1] != -1);
    }

    /**
     * Wraps at exactly the width of fits, so fits is the longest first line that can be kept.
     */
    private String[] wrap(String text, Object font, String fits) throws Exception {
        // A system font loses two pixels of the width.
        int width = ((Font) Play.get(font, "javaFont")).stringWidth(fits) + 2;
        return (String[]) play.call("ListMenu", "wrapText", text, font, width);
    }

    @Test
    public void focusWrapsSkipsHiddenItemsAndFireSendsTheCodeOfTheItemReached() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        play.choose(3);
        play.waitCell(3);
        // Options: 0 Sound (option), 1 and 2 hidden, 3 Stage tips (option), 4 Language, 5 Erase progress.
        assertEquals(0, focus());
        play.press(Play.UP);
        assertEquals("up from the first item wraps to the last", 5, focus());
        play.press(Play.DOWN);
        assertEquals("down from the last item wraps to the first", 0, focus());
        play.press(Play.DOWN);
        assertEquals("hidden items are passed over", 3, focus());
        // UP from Stage tips passes the hidden items back to Sound.
        play.press(Play.UP);
        // Left, right and fire turn the option round and send its code 16, which sets the sound.
        int[] selected = (int[]) Play.get(menu(), "itemSelectedIndex");
        play.press(Play.LEFT);
        assertEquals("left from the first option wraps to the last", 1, selected[0]);
        assertNotEquals("Sound Off mutes", 0, play.call("Platform", "getSoundMode"));
        play.press(Play.RIGHT);
        assertEquals(0, selected[0]);
        assertEquals(0, play.call("Platform", "getSoundMode"));
        play.press(Play.FIRE);
        assertEquals(1, selected[0]);
        assertEquals(3, play.cell());
        // Fire on a plain item sends its code: Erase progress opens its confirmation menu.
        play.press(Play.UP);
        play.press(Play.FIRE);
        play.waitCell(4);
    }

    @Test
    public void scrollTextFocusesItsItemBelowAndOptionsPaintWhereOneListIsShorter() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        Object scroll = play.type("ListMenu").getConstructor().newInstance();
        Play.invoke(scroll, "init", 1, 2, 0);
        String text = "Line one of a long text. Line two. Line three. Line four. Line five. Line six.";
        Play.invoke(scroll, "setItem", 0, 1, text, null, 0);
        Play.invoke(scroll, "setItem", 1, 0, "Go on", null, 7);
        Play.invoke(scroll, "layout", 100, 80, false);
        assertEquals("the one selectable item has the focus", 1, Play.get(scroll, "focusIndex"));
        // The text item's row, less the scroll offset, must fall inside the viewport.
        int top = ((int[]) Play.get(scroll, "itemLayout"))[5] - (Integer) Play.get(scroll, "scrollOffset");
        assertTrue("the text scrolls to its item: row at " + top,
            top >= 0 && top < (Integer) Play.get(scroll, "viewportHeight"));

        // Two labels, one image: the second option has a label only.
        Object options = play.type("ListMenu").getConstructor().newInstance();
        Play.invoke(options, "init", 0, 1, 0);
        Image image = Image.createImage(8, 8);
        Play.invoke(options, "setItemWithOptions", 0, "Sound", null, new String[] {"On", "Off"}, new Image[] {image}, 16);
        Play.invoke(options, "layout", 200, 200, false);
        // RIGHT selects Off, which has no image. The paint below passes only if that slot does not
        // throw.
        Play.invoke(options, "handleKey", Play.RIGHT, 0);
        assertEquals(1, ((int[]) Play.get(options, "itemSelectedIndex"))[0]);
        Play.invoke(options, "paint", Image.createImage(200, 200).getGraphics());
    }

    @Test
    public void wrapTextBreaksAtBackslashNSpacesAndAfterDotsOrSlashes() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        Object font = play.statics("ListMenu", "defaultItemFont");
        // The literal backslash-n is a line break, and the marker itself is dropped.
        assertArrayEquals(new String[] {"Trial", "Launches: 3"},
            (String[]) play.call("ListMenu", "wrapText", "Trial\\nLaunches: 3", font, 170));
        assertArrayEquals("an empty text is one empty line", new String[] {""},
            (String[]) play.call("ListMenu", "wrapText", "", font, 170));
        String text = "Get the full version to play all stages without limits.";
        String[] lines = wrap(text, font, "Get the full version");
        assertEquals("Get the full version", lines[0]);
        assertEquals("lines break at spaces, which are dropped", text, String.join(" ", lines));
        String url = "http://localhost:8080/more?page=1";
        assertArrayEquals("without a space a line ends after the last / or . that fits",
            new String[] {"http://localhost:8080/", "more?page=1"}, wrap(url, font, "http://localhost:8080/mo"));
        assertArrayEquals("a / that does not fit stays on the next line",
            new String[] {"http://", "localhost:8080/", "more?page=1"}, wrap(url, font, "http://localhost:8080"));
        assertArrayEquals("with neither, a full line is cut", new String[] {"abcde", "fgh"}, wrap("abcdefgh", font, "abcde"));
    }

    @Test
    public void openTrialShowsItsInfoAndContinuesToTheMainMenu() throws Exception {
        this.play = Play.fresh();
        trialPage();
        assertEquals("You are playing the trial version. Launches left: 20", trialText());
        assertArrayEquals("continue on the left, nothing on the right", new int[] {1, -1}, softKeys());
        play.press(Play.SOFT_LEFT);
        play.waitCell(0);
        // Main menu item 0, the full game, opens the buy page: buy and continue.
        buyPage();
        assertArrayEquals(new int[] {24, 5}, softKeys());
        assertEquals("Select Buy to get the full version now.", trialText());
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
    }

    @Test
    public void expiredTrialOffersOnlyBuyAndExitAndBuyOpensTheTrialUrl() throws Exception {
        this.play = Play.fresh();
        play.stop();
        // The shipped start counted launch 1; with a cap of 1 this second launch is past it.
        this.play = Play.start("Trial-Launches: 1\n");
        // Screen index 1 is the expired page.
        assertEquals(1, Play.get(trialPage(), "screenIndex"));
        assertTrue(trialText(), trialText().startsWith("The trial has ended."));
        assertArrayEquals("buy on the left, exit on the right", new int[] {24, 6}, softKeys());
        requested = null;
        // Only the press: the app is gone before a release could reach it.
        MIDletBridge.getMIDletAccess(play.midlet).getDisplayAccess().keyPressed(Play.SOFT_LEFT);
        play.waitFor("the app to close", () -> (Boolean) Play.get(play.midlet, "quitting"));
        play.waitFor("the URL request", () -> requested != null);
        assertEquals("http://localhost:8080/buy", requested);
    }

    @Test
    public void nolinkTrialHasNoBuyCommandButKeepsItsMenuEntry() throws Exception {
        this.play = Play.fresh();
        play.stop();
        // With a nolink trial URL there is no buy command, and only exit remains.
        this.play = Play.start("Trial-URL: nolink\nTrial-Launches: 1\n");
        trialPage();
        assertArrayEquals("no buy command, exit on the right", new int[] {-1, 6}, softKeys());
        assertEquals("The trial has ended. Look for the full version in your provider's shop.", trialText());
        play.stop();
        // Within the cap the info page continues to the main menu, where item 0 still leads to the
        // buy page: without a link it shows the shop text and only continue (right).
        this.play = Play.start("Trial-URL: nolink\nTrial-Launches: 5\n");
        play.toMainMenu();
        assertEquals("Get full game", text(menu(), 0));
        buyPage();
        assertArrayEquals(new int[] {-1, 5}, softKeys());
        assertEquals("Look for the full version in your provider's shop.", trialText());
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
    }

    @Test
    public void linkPagesTurnWithWrapShowTheNoticeForNolinkAndOpenTheUrl() throws Exception {
        this.play = Play.fresh();
        play.toMainMenu();
        play.choose(1);
        play.waitCell(20);
        Object[] pages = (Object[]) play.statics("LinkMenu", "pages");
        // Left and right wrap over these two pages.
        assertEquals("the shipped Link-List has a URL and a nolink entry", 2, pages.length);
        assertEquals(0, play.statics("LinkMenu", "page"));
        play.press(Play.LEFT);
        assertEquals("left from the first page wraps to the last", 1, play.statics("LinkMenu", "page"));
        play.press(Play.RIGHT);
        assertEquals(0, play.statics("LinkMenu", "page"));
        play.press(Play.RIGHT);
        assertEquals(1, play.statics("LinkMenu", "page"));
        // The nolink page shows the notice instead of opening; OK returns to that page.
        play.press(Play.SOFT_LEFT);
        // A selection of -2 means the notice is shown.
        play.waitFor("the notice", () -> (Integer) play.statics("LinkMenu", "selection") == -2);
        assertEquals("This link is not available.",
            text(play.statics("LinkMenu", "noLinkPage"), 0));
        play.press(Play.SOFT_LEFT);
        play.waitFor("the page again", () -> (Integer) play.statics("LinkMenu", "selection") == 1);
        // Open on the link page asks the host for the URL with the tracking parameters, then goes back.
        play.press(Play.RIGHT);
        requested = null;
        play.press(Play.SOFT_LEFT);
        play.waitCell(0);
        play.waitFor("the URL request", () -> requested != null);
        assertEquals("http://localhost:8080/more?page=1&aid=APP_ID&clk=0&car=0&lng=en", requested);
        // The right soft key leaves the pages (now reached as item 7, the links being visited).
        play.choose(7);
        play.waitCell(21);
        play.press(Play.SOFT_RIGHT);
        play.waitCell(0);
    }

    @Test
    public void linkListEntriesKeepTheirParametersSkipNoneAndTurnEmptyIntoNolink() throws Exception {
        this.play = Play.fresh();
        play.stop();
        this.play = Play.start("Link-List: http://a/?lng=de!.!!.!none\nCarrier: Acme\n");
        assertEquals(Arrays.asList("http://a/?lng=de&aid=APP_ID&clk=0&car=Acme", "nolink", null),
            Arrays.asList((String[]) play.call("LinkMenu", "buildLinks")));
        play.toMainMenu();
        // A link without a badge image has one row, its label.
        play.call("LinkMenu", "setup", new int[] {44}, new int[] {-1}, new int[] {0x10032}, new int[] {-1},
            new String[] {"nolink"}, 240, 320);
        assertEquals(1, Play.get(((Object[]) play.statics("LinkMenu", "pages"))[0], "itemCount"));
        play.choose(1);
        play.waitCell(20);
        // The null entry makes no page, so three entries give two pages.
        assertEquals("no page for none", 2, ((Object[]) play.statics("LinkMenu", "pages")).length);
    }
}
